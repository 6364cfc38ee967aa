/*
 * Handles each decoded request on a connection. The command line is split on tabs and spaces. The
 * built-in words login, quit, help, noop and cmdjson are handled here, and any other first word is
 * looked up in the server's normal-command table. Replies are text status lines written and
 * flushed straight to the channel. The connection's Session, attached by SocketServer when the
 * channel opens, records whether login succeeded. Commands whose needAuth is true are refused
 * until then. cmdjson routes the body's "cmd" to a registered JSONCommand, or else to the server's
 * default JSONCommand_Ext. Any exception while handling a request becomes a 523 reply.
 */
package ixletec.jsonserver.netty;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.util.Attribute;

import java.util.Enumeration;
import java.util.Hashtable;

import org.json.JSONObject;
import org.json.JSONTokener;

import ixletec.jsonserver.JSONCommand;
import ixletec.jsonserver.JSONCommand_Ext;
import ixletec.jsonserver.NormalCommand;
import ixletec.log.SessionIDAdmin;

public class CmdHandler extends ChannelInboundHandlerAdapter {
	/**
	 * The shared server that supplies the command tables, the credentials, the default JSON
	 * handler, the log and the name used in log text.
	 */
	private SocketServer m_server = null;

	public CmdHandler(SocketServer server) {
		this.m_server = server;
	}



	/**
	 * Every branch ends in a return, so exactly one branch answers a request, and each branch
	 * flushes its own reply.
	 */
	public void channelRead(ChannelHandlerContext ctx, Object msg) {
		// The Session is set in SocketServer's channel initializer before this handler is added,
		// so it is present for every read.
		Attribute<Session> attr = ctx.channel().attr(ServerUtil.session);
		Session session = attr.get();

		// The cast needs the stage ahead of this handler in the pipeline (CmdDecoder) to emit
		// CmdRequest objects.
		CmdRequest cq = (CmdRequest) msg;
		// Each single tab or space is a separator, so repeated spaces give empty tokens: "login
		// bob pw" splits to ["login","","bob","pw"], making the user name "" and the password
		// "bob".
		String[] strCmds = cq.m_cmd.split("[\\t ]");
		if (strCmds == null) {
			return;
		}
		if (strCmds.length == 0)
			return;
		String strCmd = strCmds[0];
		if (strCmd == null)
			return;

		try {

			if (strCmd.equals("login")) {
				String strUserName = null;
				if (strCmds.length > 1)
					strUserName = strCmds[1];
				String strPassword = null;
				if (strCmds.length > 2)
					strPassword = strCmds[2];
				// auth returns false when a token is missing, so a bare "login" also gets 521. A
				// failed login leaves m_state untouched and keeps the connection open, so an
				// earlier successful login still holds.
				if(m_server.auth(strUserName, strPassword)==false){
					ByteBuf outbuf2=ctx.alloc().buffer();
					outbuf2.writeBytes("521 fail to auth login\r\n".getBytes());
					ctx.channel().write(outbuf2);
				    ctx.channel().flush();
					if(m_server.getLog()!=null){
						m_server.getLog().log(
								SessionIDAdmin.getSessionID(),
								1,
								2986,
								new StringBuilder("fail to auth login(").append(
										m_server.getName()).append(")")
										.toString());
					}
					return;
				}
				// From here on, every needAuth command on this connection is allowed.
				session.m_state = Session.STATE_AUTH;
				ByteBuf outbuf=ctx.alloc().buffer();
				outbuf.writeBytes("200 login success\r\n".getBytes());
				ctx.channel().write(outbuf);
			    ctx.channel().flush();
				return;
			}
			if (strCmd.equals("quit")) {
				// Closes without sending any reply.
				ctx.channel().close();
				return;
			}
			
			if (strCmd.equals("help")) {
				// Lists the keys of both tables, each on its own line, in Hashtable enumeration
				// order, which is unspecified. The reply ends with "200 ok".
				Hashtable hsCmds = this.m_server.getNormalCmds();
				StringBuffer sbReturn = new StringBuffer();
				sbReturn.append("300 Noraml commands\r\n");
				Enumeration<String> enumCmd = hsCmds.keys();
				while (enumCmd.hasMoreElements()) {
					sbReturn.append(new StringBuilder(enumCmd.nextElement())
							.append("\r\n").toString());
				}
				sbReturn.append("300 Json commands\r\n");
				enumCmd=this.m_server.getJSONCmds().keys();
				while (enumCmd.hasMoreElements()) {
					sbReturn.append(new StringBuilder(enumCmd.nextElement())
							.append("\r\n").toString());
				}
				ByteBuf outbuf=ctx.alloc().buffer();
				outbuf.writeBytes(sbReturn.toString().getBytes());
				outbuf.writeBytes("200 ok\r\n".getBytes());
				ctx.channel().write(outbuf);
			    ctx.channel().flush();
				return;

			}
			
			if (strCmd.equals("noop")) {
				ByteBuf outbuf=ctx.alloc().buffer();
				outbuf.writeBytes("200 ok\r\n".getBytes());
				ctx.channel().write(outbuf);
			    ctx.channel().flush();
				return;
			}
			if (strCmd.equals("cmdjson")) {


				// The body is decoded as UTF-8. A body that is not a JSON object raises
				// ClassCastException, and a missing "cmd" raises JSONException. Both reach the
				// catch below and produce 523.
				JSONTokener jsonRequestTokener = new JSONTokener(new String(cq.m_data, "utf-8"));
				JSONObject jsonRequest = (JSONObject) jsonRequestTokener
						.nextValue();

				String strJsonCmd = jsonRequest.getString("cmd");
				// A registered JSONCommand takes precedence, and the default JSONCommand_Ext is
				// consulted only when no command is registered under that name.
				JSONCommand jsoncmd = this.m_server.getJSONCmd(strJsonCmd);
				if (jsoncmd == null) {
					JSONCommand_Ext jsoncmd_ext = this.m_server
							.getJSONCommand_Default();
					if (jsoncmd_ext != null) {
						// The login check comes before the optional fields are read, so an
						// unauthenticated caller gets 560 whatever the body holds.
						if (jsoncmd_ext.needAuth()
							&& (session.m_state != Session.STATE_AUTH)) {
							ByteBuf outbuf=ctx.alloc().buffer();
							outbuf.writeBytes("560 pls login first\r\n".getBytes());
							ctx.channel().write(outbuf);
						    ctx.channel().flush();
							return;
						}
						// "param", "sessionid" and "callflag" are each optional and are passed as
						// null when absent.
						JSONObject jsonParam = null;
						if (jsonRequest.has("param"))
							jsonParam = jsonRequest.getJSONObject("param");
						String strSessionid=null;
						if(jsonRequest.has("sessionid"))
							strSessionid=jsonRequest.getString("sessionid");
						String strCallFlag=null;
						if(jsonRequest.has("callflag"))
							strCallFlag=jsonRequest.getString("callflag");
						// The command name is passed through, so a single default handler can
						// serve any number of unregistered names.
						JSONObject jsonRet = jsoncmd_ext.process(strJsonCmd,strSessionid,strCallFlag,jsonParam);
						if (jsonRet != null) {
							String strJson = jsonRet.toString();
							byte[] bsJsonRet = strJson.getBytes("utf-8");
							ByteBuf outbuf=ctx.alloc().buffer();
							// The length in the header counts UTF-8 bytes, not characters. For
							// {"a":"é"}, which has 9 characters, the header reads "200 resultjson
							// 10" because é takes two bytes.
							outbuf.writeBytes(new StringBuilder(
											"200 resultjson ").append(
											bsJsonRet.length).append(
											"\r\n").toString().getBytes());
							outbuf.writeBytes(bsJsonRet);
							ctx.channel().write(outbuf);
						    ctx.channel().flush();
							return;
						} else {
							ByteBuf outbuf=ctx.alloc().buffer();
							outbuf.writeBytes("525 fail to process cmd\r\n".getBytes());
							ctx.channel().write(outbuf);
						    ctx.channel().flush();

							if(m_server.getLog()!=null){
								m_server.getLog().log(
										SessionIDAdmin.getSessionID(),
										1,
										2982,
										new StringBuilder(
												"fail to process cmd,process cmd(")
												.append(strJsonCmd).append(")")
												.append(" return null").append("(").append(m_server.getName()).append(")")
												.toString());
							}
							// Unlike the registered-command branch, a null result from the default
							// handler also closes the connection after the 525 reply.
							ctx.close();
							return;
						}

					} else {
						// No registered command and no default handler gives 524, and the
						// connection stays open.
						ByteBuf outbuf=ctx.alloc().buffer();
						outbuf.writeBytes("524 fail to process cmd\r\n".getBytes());
						ctx.channel().write(outbuf);
					    ctx.channel().flush();

						if(m_server.getLog()!=null){
							m_server.getLog().log(
								SessionIDAdmin.getSessionID(),
								1,
								2980,
								new StringBuilder("fail to process cmd(").append(
										strJsonCmd).append(")").append(
										"(").append(m_server.getName()).append(")").toString());					
						}

						return;
					}

				}

				// Reaching here means a registered JSONCommand was found.
				if (jsoncmd.needAuth()
						&& (session.m_state != Session.STATE_AUTH)) {
					ByteBuf outbuf=ctx.alloc().buffer();
					outbuf.writeBytes("560 pls login first\r\n".getBytes());
					ctx.channel().write(outbuf);
				    ctx.channel().flush();

					return;
				}
				JSONObject jsonParam = null;
				if (jsonRequest.has("param"))
					jsonParam = jsonRequest.getJSONObject("param");
				// A registered JSONCommand gets only "param". The session id and call flag are not
				// passed to it.
				JSONObject jsonRet = jsoncmd.process(jsonParam);
				if (jsonRet != null) {
					String strJson = jsonRet.toString();
					byte[] bsJsonRet = strJson.getBytes("utf-8");
					ByteBuf outbuf=ctx.alloc().buffer();
					outbuf.writeBytes(new StringBuilder("200 resultjson ")
							.append(bsJsonRet.length).append("\r\n")
							.toString().getBytes());
					outbuf.writeBytes(bsJsonRet);
					ctx.channel().write(outbuf);
				    ctx.channel().flush();
					return;
				} else {
					ByteBuf outbuf=ctx.alloc().buffer();
					outbuf.writeBytes("525 fail to process cmd\r\n".getBytes());
					ctx.channel().write(outbuf);
				    ctx.channel().flush();
					if(m_server.getLog()!=null){
						m_server.getLog().log(
							SessionIDAdmin.getSessionID(),
							1,
							2982,
							new StringBuilder("fail to process cmd,process cmd(")
									.append(strJsonCmd).append(")").append(
											" return null").append("(").append(m_server.getName()).append(")").toString());
					}
					return;
				}

			} else {
				// An empty first token, for example from a blank line or a leading space, is
				// dropped with no reply.
				if (strCmd != null) {
					if (strCmd.equals("")) {
						return;

					}
				}
				NormalCommand normalcmd = this.m_server.getNormalCmd(strCmd);
				if (normalcmd == null) {
					
					ByteBuf outbuf=ctx.alloc().buffer();
					outbuf.writeBytes(new StringBuilder("521 can't find cmd(")
							.append(strCmd).append(")\r\n").toString()
							.getBytes());
					ctx.channel().write(outbuf);
				    ctx.channel().flush();
				    if(m_server.getLog()!=null){
				    	m_server.getLog().log(
								SessionIDAdmin.getSessionID(),
								1,
								29324,
								new StringBuilder("can't find cmd process(")
										.append(strCmd).append(")").append(
												"(").append(m_server.getName()).append(")").toString());										
				    }
					return;
				}
				// Normal commands answer 561 when login is missing, where JSON commands answer
				// 560.
				if (normalcmd.needAuth()
						&& (session.m_state != Session.STATE_AUTH)) {
					ByteBuf outbuf=ctx.alloc().buffer();
					outbuf.writeBytes("561 pls login first\r\n".getBytes());
					ctx.channel().write(outbuf);
				    ctx.channel().flush();				    				
					return;
				}

				// The command gets every token, including the command word at index 0. It may send
				// output early through the stream, and whatever is still buffered is sent
				// afterwards.
				SSByteArrayoutputStream baos=new SSByteArrayoutputStream(ctx);
				normalcmd.process(baos,strCmds);
				ByteBuf outbuf=ctx.alloc().buffer();
				// Sends only the bytes still buffered in baos. Bytes already sent by its
				// write(byte[]) or flush are not sent again.
				outbuf.writeBytes(baos.toByteArray());
				ctx.channel().write(outbuf);
			    ctx.channel().flush();				    
				return;

			}

		} catch (Exception e) {
			// The connection stays open after the 523 reply, so the client can send further
			// requests.
			e.printStackTrace();
			try {
				
				ByteBuf outbuf=ctx.alloc().buffer();
				outbuf.writeBytes("523 fail to process cmd\r\n".getBytes());
				ctx.channel().write(outbuf);
			    ctx.channel().flush();	
			    if(m_server.getLog()!=null){
			    	m_server.getLog().log(
							SessionIDAdmin.getSessionID(),
							1,
							2983,
							new StringBuilder("fail to process cmd(")
									.append(m_server.getName()).append(")")
									.toString());					
			    }
			} catch (Exception ee) {
				// If even the error reply fails, the failure is only logged.
				if(m_server.getLog()!=null){
					m_server.getLog().log(SessionIDAdmin.getSessionID(), 1, 2984, ee);	
				}
			}
		}

	}



	/**
	 * Flushes any writes still pending once a batch of reads ends.
	 */
	public void channelReadComplete(ChannelHandlerContext ctx) {
		ctx.flush();
	}

	/**
	 * Any error that reaches the pipeline closes the connection, and no reply is sent.
	 */
	public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
		cause.printStackTrace();
		ctx.close();
		return;
	}

}
