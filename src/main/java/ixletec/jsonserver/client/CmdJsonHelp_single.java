/*
 * Runs each JSON command on a fresh connection. execute opens a Session, sends a LoginRequest,
 * sends the command in the cmdjson framing, then closes the connection. setEnv only stores the
 * server address and credentials, so it must be called before execute. No pool, alarm or registry
 * is involved, and a result is returned only when it carries a retcode field.
 */
package ixletec.jsonserver.client;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

import org.json.JSONObject;
import org.json.JSONTokener;
import dorvetix.util.IntObj;
import dorvetix.util.Util;

import ixletec.log.ILog;

public class CmdJsonHelp_single
{
	String m_Name = "";

	public CmdJsonHelp_single(String name)
	{
		m_Name = name;
	}

	String s_ServerIP = null;
	int s_ServerPort = 9999;
	String s_Login_Username = null;
	String s_Login_Password = null;
	ILog s_log = null;

	public int setEnv(String ServerIP, int ServerPort, //
			String Login_Username, String Login_Password, ILog log)
	{
		s_ServerIP = ServerIP;
		s_ServerPort = ServerPort;
		s_Login_Username = Login_Username;
		s_Login_Password = Login_Password;
		s_log = log;

		return 0;
	}

	public JSONObject execute(String cmd, JSONObject jsonParam, IntObj ioRet)
	{
		if (cmd == null)
		{
			if (s_log != null)
			{
				s_log.log("0", 1, 30980, "cmd is null");
			}
			ioRet.i = 2;
			return null;
		}

		Session ses = new Session(m_Name, s_log);
		// On a failed open the session is still closed, and ioRet.i is 2, the same as for a null
		// cmd.
		int iRet = ses.open(s_ServerIP, s_ServerPort, s_Login_Username, s_Login_Password, true);
		if (iRet != 0)
		{
			if (s_log != null)
			{
				s_log.log("0", 1, 30981, "fail to connect to jsonserver");
			}

			ses.close();
			ioRet.i = 2;
			return null;
		}
		LoginRequest lr = new LoginRequest();
		RetObject sbReturn = new RetObject();

		// The login result is not checked here. LoginRequest sets m_iState to 1 only on success,
		// and the static execute refuses any session not in that state with ioRet.i 1.
		iRet = ses.execute(lr, sbReturn);

		JSONObject jsonRet = null;
		try
		{
			jsonRet = execute(ses, cmd, jsonParam, ioRet);
		} catch (Exception e)
		{
			if (m_bLogException)
			{
				e.printStackTrace();
				m_bLogException = false;
			}
		}
		// Runs on every path after a successful open, including when the command fails.
		ses.close();

		return jsonRet;
	}

	/**
	 * Static, so shared across instances: the first exception of a failure run is printed, and the
	 * next success re-arms it.
	 */
	private static boolean m_bLogException = true;

	/**
	 * Uses the same request framing and ioRet codes as the pooled helper (1 not logged in, 2 build
	 * failure, 3 no bytes). Socket errors only return null and leave the session's m_iLastRet
	 * unchanged.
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
			socket.setSoTimeout(session.m_iTimeout);
			InputStream in = socket.getInputStream();

			String strCmd = "cmdjson " + bsJsonCmd.length + "\r\n";

			OutputStream out = socket.getOutputStream();
			out.write(strCmd.getBytes());
			out.write(bsJsonCmd);
			out.flush();

			JSONObject jsonReturn = getCommonJsonResult(in);
			// fails on a missing result or retcode
			jsonReturn.getInt("retcode");
			m_bLogException = true;

			return jsonReturn;

		} catch (Exception e)
		{
			if (m_bLogException)
			{
				e.printStackTrace();
				m_bLogException = false;
			}
		}

		return null;
	}

	/**
	 * Same header parsing: "200 resultjson 42" reads exactly 42 bytes of UTF-8 JSON. A "5" status,
	 * a short header, another code or token, a zero length or an early end of stream give null,
	 * and a negative length throws.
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
