/*
 * Serves one client connection of a line-based protocol: it sends a welcome line, then reads
 * commands split on single tabs or spaces until quit, a read failure, a rejected login or an
 * error. login, quit and noop are handled first; when a login username is configured, other
 * commands get 526 until login succeeds. cmdjson reads a length-prefixed JSON request, dispatches
 * its cmd to a JSONCommand registered on m_JSONServer and replies with a byte-counted JSON result;
 * any other word is looked up as a NormalCommand. Errors are reported as reply lines numbered 520
 * to 526.
 */
package ixletec.jsonserver;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketTimeoutException;

import org.json.JSONObject;
import org.json.JSONTokener;
import dorvetix.util.Util;

import ixletec.log.SessionIDAdmin;
import ixletec.socketserver.command.ProcessCommand;

/**
 *
 * 分析json命令
 *
 * ***/

/**
 * JSONServer针对json的主处理命令
 * */
public class ProcessCommand_JSONServer implements ProcessCommand{
	/**
	 * Set by JSONServer.init before the socket manager starts; supplies the welcome text,
	 * credentials, log and command tables.
	 */
	public JSONServer m_JSONServer = null;
	
	// 如果一个客户连接上来，那会调此函数。此函数即为程序的起点
	public void process(InputStream in, OutputStream out){
		// 生成Session ID, 开始服务
		SessionIDAdmin.createSessionID();
		
		try{
			// 欢迎
			if(m_JSONServer != null && m_JSONServer.m_Welcome != null){
				out.write((m_JSONServer.m_Welcome + "\r\n").getBytes());
			}else{
				out.write("Welcome to JSONServer\r\n".getBytes());
			}
			out.flush();
		}catch(Exception e){
			e.printStackTrace();
		}
		
		// 接收到的信息,由\r\n分割成多行
		byte[] bsRead = null;
		// Counts consecutive read timeouts; it is reset after every successful read, so the
		// eleventh timeout in a row ends the session.
		int iTimeoutTimes = 0;
		// 是否已通过login认证
		boolean bLoggedIn = false;
		// loop
		while(true){
			try{
				bsRead = Util.readLine(in);
			} catch (SocketTimeoutException e){
				iTimeoutTimes++;
				// 超时超过十次,则跳出
				if(iTimeoutTimes > 10)return;
				// 否则,继续循环
				else continue;
			} catch (Exception e){
				e.printStackTrace();
				return;
			}
			
			iTimeoutTimes = 0;
			
			// 如果接收内容为null,则也跳出
			if(bsRead == null){
				if(m_JSONServer.m_log != null) m_JSONServer.m_log.log(SessionIDAdmin.getSessionID(), 1, 29853, "network error,recv null from client(" + m_JSONServer.m_Welcome + ")");
				return;
			}
			
			// 某指令的出错处理
			try{
				// 将读取到的bsRead转化为String
				String strLine = new String(bsRead);
				// 如果为空，则跳过，继续循环
				if(strLine.equals("")) continue;
				
				// 使用tab或空格切割，得到命令
				String[] strCmds = strLine.split("[\\t ]");
				// 未找到命令，继续循环
				if(strCmds == null || strCmds.length == 0){
					// A line made only of tabs and spaces splits to an empty array, since split
					// drops trailing empty strings.
					continue;
				}
				
				// A leading space or tab makes this the empty string, which passes every check
				// below and is skipped near the end.
				String strCmd = strCmds[0];
				// ###################################################################
				// login命令
				if(strCmd != null){
					if(strCmd.equals("login")){
						// 解析命令
						String strUserName = null;
						if(strCmds.length > 1) strUserName = strCmds[1];
						String strPassword = null;
						if(strCmds.length > 2) strPassword = strCmds[2];
						
						// 如果没有username或password则返回错误并断开
						if(strUserName == null || strPassword == null){
								out.write(("521 fail to auth login\r\n").getBytes());
								if(m_JSONServer.m_log != null) m_JSONServer.m_log.log(SessionIDAdmin.getSessionID(), 1, 2986, "fail to auth login(" + m_JSONServer.m_Welcome + ")");
								return;
						}
						
						// 如果username或password与预计的不符，返回错误并断开
						if(!strUserName.equals(m_JSONServer.m_loginUsername) || !strPassword.equals(m_JSONServer.m_loginPassword)){
							// When no login username is configured, equals(null) is false, so
							// every login attempt lands here with 522.
							out.write(("522 fail to auth login\r\n").getBytes());
							if(m_JSONServer.m_log != null) m_JSONServer.m_log.log(SessionIDAdmin.getSessionID(), 1, 2985, "fail to auth login(" + m_JSONServer.m_Welcome + ")");
							return;
						}else{
							bLoggedIn = true;
							out.write(("200 login successfully\r\n").getBytes());
							continue;
						}
					}
				}
				// ###################################################################
				
				// ###################################################################
				// quit命令
				if(strCmd != null){
					if(strCmd.equals("quit")) return;
				}
				// ###################################################################
				
				
				// ###################################################################
				// noop命令
				if(strCmd != null){
					if(strCmd.equals("noop")){
						// 命令成功
						out.write("200 ok\r\n".getBytes());
						out.flush();
						continue;
					}
				}
				// ###################################################################
				
				// ###################################################################
				// 设置了登录用户名时，其他命令须先login
				if(strCmd != null && !strCmd.equals("")){
					// login, quit and noop are handled above, so they stay usable before
					// authentication; with no username configured nothing is gated.
					if(!bLoggedIn && m_JSONServer.m_loginUsername != null){
						out.write(("526 login required\r\n").getBytes());
						out.flush();
						if(m_JSONServer.m_log != null) m_JSONServer.m_log.log(SessionIDAdmin.getSessionID(), 1, 2987, "login required(" + m_JSONServer.m_Welcome + ")");
						continue;
					}
				}
				// ###################################################################
				
				// ###################################################################
				// cmdjson命令
				if(strCmd != null){
					if(strCmd.equals("cmdjson")){
						// 这里就是json命令
						String strLen = null;
						if(strCmds.length > 1) strLen = strCmds[1];
						// The second token gives the payload length in bytes; the JSON body
						// follows the command line on the same stream.
						int iLen = Util.getInt4String(strLen);
						
						ByteArrayOutputStream baosJson = new ByteArrayOutputStream();
						// The buffer is capped at 8192 bytes; a negative length makes this
						// allocation throw, which ends up in the 523 handler.
						byte[] bsBuf = new byte[Math.min(iLen, 8192)];
						int iRead = 0;
						int iAlreadRead = 0;
						int iOffset = 0;
						int iReadLen = iLen;
						while(true){
							// Each read asks for at most the remaining byte count, so this loop
							// never consumes bytes of the next command; for 20000 bytes the reads
							// request 8192, 8192, then 3616.
							iRead = in.read(bsBuf, 0, Math.min(iReadLen, bsBuf.length));
							if(iRead == -1){
								break;
							}
							baosJson.write(bsBuf, 0, iRead);
							
							iAlreadRead += iRead;
							if(iAlreadRead >= iLen){
								break;
							}
							
							iReadLen = iLen - iAlreadRead;
							iOffset = iAlreadRead;
						}
						
						//判断是否成功读取数据
						if(iAlreadRead != iLen){
							out.write("520 fail to read json data\r\n".getBytes());
							if(m_JSONServer.m_log != null) m_JSONServer.m_log.log(SessionIDAdmin.getSessionID(), 1, 2981, "fail to read json data(" + m_JSONServer.m_Welcome + ")");
							continue;
						}
						
						//获取json
						JSONTokener jsonRequestTokener = new JSONTokener(new String(baosJson.toByteArray(), "utf-8"));
						JSONObject jsonRequest = (JSONObject)jsonRequestTokener.nextValue();
						
						//获得命令名
						String strJsonCmd = jsonRequest.getString("cmd");
					
						//通过命令名获得处理类
						JSONCommand jsoncmd = m_JSONServer.getJSONCmd(strJsonCmd);
						if(jsoncmd == null){
							out.write(("524 fail to process cmd\r\n").getBytes());
							if(m_JSONServer.m_log != null){
								m_JSONServer.m_log.log(SessionIDAdmin.getSessionID(), 
										1, 2980, "fail to process cmd(" + strJsonCmd + ")" + "(" + m_JSONServer.m_Welcome + ")");
							}
							continue;
						}
						
						//获取参数
						JSONObject jsonParam = null;
						if(jsonRequest.has("param")){
							jsonParam = jsonRequest.getJSONObject("param");
						}
						
						//执行该json处理
						JSONObject jsonRet = jsoncmd.process(jsonParam);
						if(jsonRet != null){
							String strJson = jsonRet.toString();
							byte[] bsJsonRet = strJson.getBytes("utf-8");
							// The header carries the UTF-8 byte length, not the character count,
							// and the JSON follows with no line terminator, mirroring the request
							// framing.
							out.write(("200 resultjson " + bsJsonRet.length + "\r\n").getBytes());
							out.write(bsJsonRet);
							out.flush();
						}else{
							// A handler returning null, such as SyncClusterCmd after an exception,
							// gets 525.
							out.write(("525 fail to process cmd\r\n").getBytes());
							if(m_JSONServer.m_log != null){
								m_JSONServer.m_log.log(SessionIDAdmin.getSessionID(), 1, 2982, "fail to process cmd,process cmd(" + strJsonCmd + ")" + " return null" + "(" + m_JSONServer.m_Welcome + ")");
							}
						}
						continue;
					}
				//strCmd
				}
				
				// ###################################################################
				
				// ###################################################################
				// 空命令
				if(strCmd != null){
					if(strCmd.equals("")) continue;
				}
				// ###################################################################
				
				// ###################################################################
				// 普通命令
				if(strCmd != null){
					//得到命令处理类
					NormalCommand normalcmd = m_JSONServer.getNormalCmd(strCmd);				
					// An unknown plain command is only logged; the client receives no reply line.
					if(normalcmd == null){
						m_JSONServer.m_log.log(SessionIDAdmin.getSessionID(), 1, 29324, "can't find cmd process(" + strCmd + ")" + "(" + m_JSONServer.m_Welcome + ")");
					}else{
						// The handler gets the raw streams and all split words, so it may read or
						// write further data itself; its return code is ignored.
						normalcmd.process(in, out, strCmds);
					}
					
					continue;
				}
				// ###################################################################
			}catch(Exception e){
				// After the 523 reply control leaves the try and reaches the return below, so any
				// exception in a command ends the session.
				e.printStackTrace();
				try{
					out.write(("523 fail to process cmd\r\n").getBytes());
					if(m_JSONServer.m_log != null){
						m_JSONServer.m_log.log(SessionIDAdmin.getSessionID(), 1, 2983, "fail to process cmd(" + m_JSONServer.m_Welcome + ")");
					}
				}catch(Exception ee){
					if(m_JSONServer.m_log != null){
						m_JSONServer.m_log.log(SessionIDAdmin.getSessionID(), 1, 2984, ee);
					}
					return;
				}
			}
			// 某指令的出错处理结束
			return;
		}
	}
}
