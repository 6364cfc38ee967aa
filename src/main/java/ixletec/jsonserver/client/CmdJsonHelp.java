/*
 * Sends JSON commands to a server over a text protocol, using pooled sessions from a
 * JCSessionManager that setEnv creates, so setEnv must run before execute. Each request is a
 * "cmdjson <bytes>" line followed by a UTF-8 JSON body holding cmd and param. The reply is a "200
 * resultjson <bytes>" line followed by that many bytes of JSON. Pooled calls clear or raise a
 * system alarm keyed by name, IP and port, while the two alarm queries use a one-off session that
 * is closed after use. Each configured instance is also kept in a static table under that same
 * key.
 */
package ixletec.jsonserver.client;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Hashtable;

import dorvetix.alarm.SysAlarm;
import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import dorvetix.util.ExceptionUtil;
import dorvetix.util.IntObj;
import dorvetix.util.Util;

import ixletec.log.ILog;

public class CmdJsonHelp
{
	/**
	 * Static registry shared by all instances and filled by setEnv under s_key; a later instance
	 * with the same name, IP and port replaces the earlier entry.
	 */
	public static Hashtable m_ghsAllCmdJsonHelp = new Hashtable();
	public String s_key = "";

	String s_Name = "";

	public String getName()
	{
		return s_Name;
	}

	public CmdJsonHelp(String name)
	{
		s_Name = name;
	}

	/**
	 * Returns 0 before setEnv has created the session manager.
	 */
	public int getCurConns()
	{
		if (m_JCSessionManager == null)
			return 0;
		else
			return m_JCSessionManager.getCurConns();
	}

	String s_ServerIP = null;
	int s_ServerPort = 99999;
	String s_Login_Username = null;
	String s_Login_Password = null;
	ILog s_log = null;
	JCSessionManager m_JCSessionManager = null;

	public int setEnv(String ServerIP, int ServerPort, //
			String Login_Username, String Login_Password, int iMaxThreads, ILog log)
	{
		// A negative count becomes 10 here, and the manager turns 0 or 1 into 5, so inputs -3, 0
		// and 7 give limits of 10, 5 and 7.
		if (iMaxThreads < 0)
			iMaxThreads = 10;
		s_ServerIP = ServerIP;
		s_ServerPort = ServerPort;
		s_Login_Username = Login_Username;
		s_Login_Password = Login_Password;
		s_log = log;
		s_key = s_Name + "_" + s_ServerIP + "_" + s_ServerPort;
		m_ghsAllCmdJsonHelp.put(s_key, this);

		// The value 60 becomes the timeout the manager sets on each pooled session it opens.
		m_JCSessionManager = new JCSessionManager(s_Name, ServerIP, ServerPort, 60, Login_Username, Login_Password, iMaxThreads, log);
		return 0;
	}

	/**
	 * Shared by all instances and by the static execute: only the first exception in a run of
	 * failures is printed, and the next success re-arms printing.
	 */
	private static boolean m_bLogException = true;

	public JSONObject execute(String cmd, JSONObject jsonParam, IntObj ioRet)
	{
		// A null cmd sets ioRet.i to 2; the log text calls getDesc on the manager, so setEnv must
		// already have run.
		if (cmd == null)
		{
			if (s_log != null)
			{
				s_log.log("0", 1, 30980, "cmd is null(" + m_JCSessionManager.getDesc() + ")");
			}
			ioRet.i = 2;
			return null;
		}

		Session ses = m_JCSessionManager.getSession();
		if (ses == null)
		{
			if (s_log != null)
			{
				s_log.log("0", 1, 30942, "fail to get JSONSession(" + m_JCSessionManager.getDesc() + ")");
			}
			return null;
		}
		JSONObject jsonRet = null;
		try
		{
			jsonRet = execute(ses, cmd, jsonParam, ioRet);
			// The static execute marks a socket failure by setting m_iLastRet to 10 and returning
			// null; turning that into an exception sends it to the alarm branch below.
			if (ses.m_iLastRet == 10)
				throw new IOException("command failed(" + m_JCSessionManager.getDesc() + ")");
			// A success clears any alarm an earlier failure raised under the same name_IP_port
			// key.
			SysAlarm.Singleton.removeRealAlarmEvent(s_Name + "_" + s_ServerIP + "_" + s_ServerPort);
			m_bLogException = true;
		} catch (Exception e)
		{
			SysAlarm.Singleton.addRealAlarmEvent(s_Name + "_" + s_ServerIP + "_" + s_ServerPort, 201, ExceptionUtil.getStackTrace(e));
			if (m_bLogException)
			{
				e.printStackTrace();
				m_bLogException = false;
			}
		}
		// The session goes back to the manager after both outcomes; returnSession closes it
		// instead of pooling it when m_iLastRet is nonzero.
		m_JCSessionManager.returnSession(ses);

		return jsonRet;
	}

	/**
	 * The form that also names the caller's session id and call flag. The cmdjson request carries
	 * only cmd and param, so the two are not sent; the call is the same as execute(cmd, jsonParam,
	 * ioRet).
	 */
	public JSONObject execute(String cmd, String sessionid, String callflag, JSONObject jsonParam, IntObj ioRet)
	{
		return execute(cmd, jsonParam, ioRet);
	}

	public JSONArray getServerAllRealAlarm()
	{
		JSONArray jaRet = null;
		try
		{
			JSONObject jsonParam = new JSONObject();
			IntObj ioRet = new IntObj();

			// The standalone session is not counted in the manager's connection total, so it is
			// closed here rather than returned to the pool.
			Session ses = m_JCSessionManager.getAloneSession();
			if (ses == null)
				return null;

			JSONObject jsonRet = execute(ses, "getrealalarm", jsonParam, ioRet);

			ses.close();
			if (jsonRet == null)
				return jaRet;

			// A missing reply, a nonzero retcode or any exception, including a missing field, all
			// yield null.
			int iRetCode = jsonRet.getInt("retcode");
			if (iRetCode != 0)
				return jaRet;

			jaRet = jsonRet.getJSONArray("realalarmlist");

		} catch (Exception e)
		{
			e.printStackTrace();
		}

		return jaRet;
	}

	public int getServerRealAlarmNum()
	{
		int iRet = 0;
		try
		{
			JSONObject jsonParam = new JSONObject();
			IntObj ioRet = new IntObj();

			Session ses = m_JCSessionManager.getAloneSession();
			if (ses == null)
				return 0;

			JSONObject jsonRet = execute(ses, "getrealalarmnum", jsonParam, ioRet);

			ses.close();
			if (jsonRet == null)
				return 0;

			int iRetCode = jsonRet.getInt("retcode");
			if (iRetCode != 0)
				return 0;

			// Every failure path leaves the count at 0, so 0 can also mean the count could not be
			// read.
			iRet = jsonRet.getInt("realalarmnum");

		} catch (Exception e)
		{
			e.printStackTrace();
		}

		return iRet;
	}

	/**
	 * ioRet.i is set only on early exits: 1 when the session is not logged in, 2 when the request
	 * cannot be built, 3 when no bytes were produced. Socket errors instead set session.m_iLastRet
	 * to 10 and return null.
	 */
	public static JSONObject execute(Session session, String cmd, JSONObject jsonParam, IntObj ioRet)
	{
		// state 1: logged in
		if (session.m_iState != 1)
		{
			ioRet.i = 1;
			return null;
		}

		byte[] bsJsonCmd = null;
		try
		{
			JSONObject jsonRequest = new JSONObject();
			jsonRequest.put("cmd", cmd);
			jsonRequest.put("param", jsonParam);

			String strJsonCmd = jsonRequest.toString();
			bsJsonCmd = strJsonCmd.getBytes("UTF-8");

		} catch (Exception e)
		{
			e.printStackTrace();

			ioRet.i = 2;
			return null;
		}
		if (bsJsonCmd == null)
		{
			ioRet.i = 3;
			return null;
		}

		Socket socket = session.getSocket();
		try
		{
			// The session's timeout bounds both the header read and each body read in
			// getCommonJsonResult.
			socket.setSoTimeout(session.m_iTimeout);
			InputStream in = socket.getInputStream();

			// The length counts UTF-8 bytes, not characters, so a two-byte character in the body
			// adds 2 to it.
			String strLogin = "cmdjson " + bsJsonCmd.length + "\r\n";

			OutputStream out = socket.getOutputStream();
			out.write(strLogin.getBytes());
			out.write(bsJsonCmd);
			out.flush();

			JSONObject jsonReturn = getCommonJsonResult(in);
			m_bLogException = true;

			return jsonReturn;

		} catch (Exception e)
		{
			if (m_bLogException)
			{
				e.printStackTrace();
				m_bLogException = false;
			}
			session.m_iLastRet = 10;
		}

		return null;
	}

	/**
	 * Reads a header such as "200 resultjson 42", then exactly 42 body bytes, looping because read
	 * may return fewer bytes than asked. A header starting with "5", fewer than three tokens, a
	 * code other than 200, another second token, a zero length or an early end of stream give
	 * null; a negative length throws.
	 */
	private static JSONObject getCommonJsonResult(InputStream in) throws Exception
	{
		byte[] bs = Util.readLine(in);
		String sReturn = new String(bs);

		if (sReturn.startsWith("5"))
		{
			return null;
		}

		String[] sReturnTokens = sReturn.split(" ");
		if (sReturnTokens.length < 3)
		{
			return null;
		}

		int iResult = Util.getInt4String(sReturnTokens[0]);
		int iResultLen = 0;

		if (iResult == 200)
		{
			if (sReturnTokens[1].equals("resultjson"))
			{
				iResultLen = Util.getInt4String(sReturnTokens[2]);
				if (iResultLen == 0)
				{
					return null;
				}
				if (iResultLen < 0)
				{
					throw new IOException("invalid result length: " + iResultLen);
				}
				// The initial buffer is capped at 8192 bytes so a large declared length is not
				// allocated up front; it grows as data arrives.
				ByteArrayOutputStream bosJson = new ByteArrayOutputStream(Math.min(iResultLen, 8192));
				byte[] bsBuf = new byte[8192];
				int iRead = 0;
				int iLeftLen = iResultLen;

				while (iLeftLen > 0)
				{
					iRead = in.read(bsBuf, 0, Math.min(bsBuf.length, iLeftLen));
					if (iRead < 0) // -1
						break;
					bosJson.write(bsBuf, 0, iRead);
					iLeftLen -= iRead;
				}

				if (iLeftLen != 0)
				{
					return null;
				}

				byte[] bsJson = bosJson.toByteArray();
				JSONTokener jsonResultTokener = new JSONTokener(new String(bsJson, "utf-8"));
				// The cast throws ClassCastException when the body is a JSON array or another
				// non-object value.
				return (JSONObject) jsonResultTokener.nextValue();

			} else // Unknown
			{
				return null;
			}
		} else
		// failure
		{
			return null;
		}
	}
}
