package daldazo.api;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

import dorvetix.util.Util;
import ixletec.log.ILog;

/**
 * One connection to the DaldaZo index-store server (JSON over TCP, like ixletec.jsonserver).
 * open() connects, reads the welcome line and signs in; commands then go through
 * CmdJson.execute or execute(Request, RetObject).
 */
public class Session
{
	/** Charset of the commands sent. */
	public final static String CMD_CHARSET = "UTF-8";

	public final static int STATE_INIT = 0;
	public final static int STATE_AUTH = 1;

	/**
	 * Only a successful LoginRequest sets STATE_AUTH. open resets the state.
	 */
	public int m_iState = STATE_INIT;

	/** Connect timeout and welcome read timeout, ms. */
	public int m_iConnectTimeout = 3000;
	/** Sign-in timeout, ms. */
	public int m_iLoginTimeout = 10000;
	/** Timeout waiting for a command's reply, ms. */
	public int m_iTimeout = 180000;

	/** Start time of the latest command. */
	public long m_lastExeCmd = 0;
	/** Name of the latest JSON command. */
	public String m_curCmd = "";
	/** Return code of the latest command; a nonzero code makes the pool drop the session. */
	public int m_iLastRet = 0;
	/** Prints the received replies. */
	public boolean m_bDebug = false;

	public String m_HeloString = null;
	public String m_Sid = "";

	private Socket m_socket = null;
	private String m_ip = null;
	private int m_port = 0;
	private String m_username = null;
	private String m_password = null;
	private ILog m_log = null;

	public Session(ILog log)
	{
		m_log = log;
		m_Sid = Util.getSNO();
	}

	/** Timeout of command replies in seconds; 0 or less means 180 seconds. */
	public void setTimeout(int iSecond)
	{
		// For example, 30 gives 30000 ms.
		if (iSecond > 0)
			m_iTimeout = iSecond * 1000;
		else
			m_iTimeout = 3 * 60 * 1000;
	}

	/**
	 * Connects and signs in.
	 * @return 0 success, 3 no welcome line, 4 sign-in refused, 8 connection failed
	 */
	public int open(String ip, int port, String username, String password, boolean bLogConnectError)
	{
		// A null or empty address means the local host.
		if (ip == null || ip.equals(""))
			ip = "127.0.0.1";
		m_ip = ip;
		m_port = port;
		m_username = username;
		m_password = password;
		m_iState = STATE_INIT;
		try
		{
			m_socket = new Socket();
			// One short timeout bounds both the connect and the welcome-line read. LoginRequest
			// later sets its own.
			m_socket.setSoTimeout(m_iConnectTimeout);
			m_socket.connect(new InetSocketAddress(m_ip, m_port), m_iConnectTimeout);
			InputStream in = m_socket.getInputStream();
			byte[] bs = Util.readLine(in);
			if (bs == null)
			{
				log(30124, "fail to read welcome from daldazo server(" + getIP() + ":" + getPort() + ")");
				onlyCloseNetwork();
				return 3;
			}
			m_HeloString = new String(bs, CMD_CHARSET);
			LoginRequest lr = new LoginRequest();
			// Run through execute, so m_lastExeCmd and m_iLastRet reflect the sign-in.
			int iRet = execute(lr, new RetObject());
			if (iRet != 0)
			{
				log(30123, "fail to login daldazo server(" + getIP() + ":" + getPort() + ") server ret:" + lr.m_HeloString);
				onlyCloseNetwork();
				return 4;
			}
			return 0;
		}
		catch (Exception e)
		{
			// With false, connect failures are not logged.
			if (bLogConnectError)
				log(18700, "fail to connect to daldazo server(" + m_ip + ":" + m_port + "): " + e);
			onlyCloseNetwork();
			return 8;
		}
	}

	/** Sends quit and closes the connection. */
	public void close()
	{
		// Errors while sending quit are ignored, and the socket is closed either way.
		try
		{
			if (m_socket != null)
			{
				OutputStream out = m_socket.getOutputStream();
				out.write("quit\r\n".getBytes());
				out.flush();
			}
		}
		catch (Exception e)
		{
		}
		onlyCloseNetwork();
	}

	/** Closes the connection without sending quit. */
	public int onlyCloseNetwork()
	{
		// May be called repeatedly. Afterwards getSocket returns null.
		try
		{
			if (m_socket != null)
				m_socket.close();
		}
		catch (Exception e)
		{
		}
		m_socket = null;
		return 0;
	}

	public int execute(Request request, RetObject objReturn)
	{
		// Records the start time before the request runs and the code after it. SessionManager
		// reads that code to decide whether to keep the session.
		m_lastExeCmd = System.currentTimeMillis();
		int iRet = request.execute(this, objReturn);
		m_iLastRet = iRet;
		return iRet;
	}

	public Socket getSocket()
	{
		return m_socket;
	}

	public String getIP()
	{
		return m_ip;
	}

	public int getPort()
	{
		return m_port;
	}

	public String getUsername()
	{
		return m_username;
	}

	public String getPassword()
	{
		return m_password;
	}

	private void log(int iBugNum, String msg)
	{
		// Without a logger, messages go to standard output.
		if (m_log != null)
			m_log.log("0", 1, iBugNum, msg);
		else
			System.out.println(msg);
	}
}
