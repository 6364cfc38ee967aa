/*
 * Keeps one client TCP connection to a line-based server and logs in on it. open connects, reads a
 * welcome line, then runs a LoginRequest through execute, and marks the session authorised only
 * when that returns 0. Each Request gets the session itself, so it can reach the socket, address
 * and stored credentials through the getters. close sends quit before closing, while
 * onlyCloseNetwork just drops the socket.
 */
package ixletec.jsonserver.client;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

import dorvetix.util.Util;

import ixletec.log.ILog;

public class Session {

	/**
	 * 发送的命令的字符集
	 */
	public final static String CMD_CHARSET = "UTF-8";

	/**
	 * 连接名称，用于标识连接用途
	 */
	public String m_Name = "";

	public final static int STATE_INIT = 0;

	public final static int STATE_AUTH = 1;

	public final static int STATE_LOGOUT = STATE_AUTH;

	/**
	 * Set to STATE_INIT once the socket connects and to STATE_AUTH only after login returns 0;
	 * neither close method changes it.
	 */
	public int m_iState = STATE_INIT;

	/**
	 * 连接超时
	 */
	public int m_iConnectTimeout = 3000;

	/**
	 * 连接时登录超时
	 */
	public int m_iLoginTimeout = 10000;

	/**
	 * 发命令等待返回超时
	 */
	public int m_iTimeout = 180000;

	/**
	 * Null until open runs, and set back to null when open fails or either close method runs.
	 */
	private Socket m_socket = null;

	private String m_ip = null;

	private int m_port = 9669;

	private String m_username = null;

	private String m_password = null;

	public String m_HeloString = null;

	private ILog m_log = null;

	/**
	 * 最近一次执行命令的时间
	 */
	public long m_lastExeCmd = 0;

	/**
	 * 最近一次执行命令的返回码
	 */
	public int m_iLastRet = 0;
	
	public String m_Sid = "";

	/**
	 * Session
	 * 
	 * @param name
	 *            字符串，用于标识该连接的用途,给这个连接起个名字
	 * @param log
	 *            日志输出对象
	 */
	public Session(String name, ILog log) {
		m_Name = name;
		m_log = log;
		m_Sid = Util.getSNO();
	}

	/**
	 * 设置读数据超时时间，秒
	 * 
	 * @param iSecond
	 */
	public void setTimeout(int iSecond) {
		// setTimeout(20) stores 20000 ms; zero or a negative value restores the 180000 ms default.
		// Only m_iTimeout changes; open never applies it to the socket.
		if (iSecond > 0) {
			m_iTimeout = iSecond * 1000;
		} else {
			m_iTimeout = 3 * 60 * 1000;
		}
	}

	/**
	 * 测试是否能连通这个服务器
	 * 
	 * @param ip
	 * @param port
	 * @return
	 */
	public static boolean testContect(String ip, int port) {
		// A null or empty ip falls back to the loopback address, as in open.
		if (ip == null) {
			ip = "127.0.0.1";
		}
		if (ip.equals("")) {
			ip = "127.0.0.1";
		}
		InetSocketAddress isa = new InetSocketAddress(ip, port);
		Socket socket = null;
		boolean bConnect = false;
		try {
			socket = new Socket();
			// 超时 ms
			socket.connect(isa, 50);
			bConnect = true;
		} catch (Exception e) {
		}
		try {
			if (socket != null) {
				socket.close();
			}
		} catch (Exception e) {
		}
		return bConnect;
	}

	/**
	 * 连接到服务器并做登录
	 * 
	 * @param ip
	 * @param port
	 * @param username
	 * @param password
	 * @param m_bLogConnectError
	 * @return 0 成功，3 读取欢迎信息失败，4 登录失败，8 连接失败
	 */
	public int open(String ip, int port, String username, String password,
			boolean m_bLogConnectError) {
		if (ip == null) {
			ip = "127.0.0.1";
		}
		if (ip.equals("")) {
			ip = "127.0.0.1";
		}
		m_ip = ip;
		m_port = port;
		m_username = username;
		m_password = password;
		InetSocketAddress isa = new InetSocketAddress(m_ip, m_port);
		try {
			m_socket = new Socket();
			// The read timeout set here is the 3000 ms connect timeout, so it bounds reading the
			// welcome line below.
			m_socket.setSoTimeout(m_iConnectTimeout);
			m_socket.connect(isa);
			m_iState = STATE_INIT;
			InputStream in = m_socket.getInputStream();
			// A null line means no welcome line arrived; open returns 3 and the state stays
			// STATE_INIT.
			byte[] bs = Util.readLine(in);
			if (bs == null) {
				if (m_log != null) {
					m_log.log("0", 1, 30124,
							"fail to login jsonserver(name:" + m_Name + " "
									+ getIP() + ":" + getPort() + ")");
				}
				System.out.println("fail to read welcome from jsonserver(name:"
						+ m_Name + " " + getIP() + ":" + getPort() + ")");
				return 3;
			}
			m_HeloString = new String(bs);
			LoginRequest lr = new LoginRequest();
			RetObject sbReturn = new RetObject();
			// The login goes through execute, so m_lastExeCmd and m_iLastRet also record it; a
			// nonzero code makes open return 4.
			int iRet = execute(lr, sbReturn);
			if (iRet != 0) {
				if (m_log != null) {
					m_log.log("0", 1, 30123,
							"fail to login jsonserver(name:" + m_Name + " "
									+ getIP() + ":" + getPort() + ")"
									+ " retcode:" + iRet + " server ret:"
									+ lr.m_HeloString);
				}
				System.out.println("fail to login jsonserver(name:" + m_Name
						+ " " + getIP() + ":" + getPort() + ")" + " retcode:"
						+ iRet + " server ret:" + lr.m_HeloString);
				return 4;
			}
			m_iState = STATE_AUTH;
			return 0;
		} catch (Exception e) {
			if (m_bLogConnectError) {
				System.out
						.println("fail to open socket connection(ixletec.jsonserver.client.Session)(name:"
								+ m_Name
								+ " "
								+ m_ip
								+ ":"
								+ m_port
								+ ")");
				e.printStackTrace();
				if (m_log != null) {
					m_log.log("0", 1, 18700, this,
							e);
				}
			}
			try {
				if (m_socket != null) {
					m_socket.close();
				}
				m_socket = null;
			} catch (Exception exp) {
			}
			return 8;
		}
	}

	/**
	 * close the connection to server
	 */
	public void close() {
		// getBytes uses the platform default charset, not CMD_CHARSET. Closing a socket's output
		// stream also closes the socket; if m_socket is null, the exception is printed and the
		// second block still runs.
		try {
			String strCmd = "quit\r\n";
			OutputStream out = m_socket.getOutputStream();
			out.write(strCmd.getBytes());
			out.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			if (m_socket != null) {
				m_socket.close();
			}
			m_socket = null;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 只关闭网络连接，不发送 quit 命令
	 */
	public int onlyCloseNetwork() {
		try {
			if (m_socket != null) {
				m_socket.close();
			}
			m_socket = null;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return 0;
	}

	/**
	 * 执行命令
	 * 
	 * @param request
	 * @param objReturn
	 * @return 返回码
	 */
	public int execute(Request request, RetObject objReturn) {
		// The time is taken before the request runs, so it marks when the last command started.
		m_lastExeCmd = System.currentTimeMillis();
		int iRet = request.execute(this, objReturn);
		m_iLastRet = iRet;
		return iRet;
	}

	public Socket getSocket() {
		return m_socket;
	}

	public String getIP() {
		return m_ip;
	}

	public int getPort() {
		return m_port;
	}

	public String getUsername() {
		return m_username;
	}

	public String getPassword() {
		return m_password;
	}

}
