/*
 * Sends one JSON command over a session's socket and reads back one JSON reply. execute stamps the
 * session's last-command time and current command. It then builds a request holding the command,
 * the session's credentials and any parameters, and writes a "cmdjson <length>" header line
 * followed by the UTF-8 body. getCommonJsonResult then reads the reply from the same stream.
 * Failures give a null result, with ioRet set to 2 if the request cannot be built, 3 if there are
 * no bytes, and 4 for a socket or reply error.
 */
package daldazo.api.cmdjson;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Date;

import org.json.JSONObject;
import org.json.JSONTokener;
import dorvetix.util.IntObj;
import dorvetix.util.Util;
import dorvetix.web.MailMain;

import daldazo.api.Session;

public class CmdJson 
{
	public static JSONObject execute(Session session,String cmd,JSONObject jsonParam,IntObj ioRet)
	{
		// A null session returns null at once and leaves ioRet untouched.
		if ( session == null )
			return null;
		session.m_lastExeCmd = System.currentTimeMillis();
		session.m_curCmd = cmd;
		byte[] bsJsonCmd = null;
		try
		{
			JSONObject jsonRequest = new JSONObject();
			jsonRequest.put("cmd", cmd);
			jsonRequest.put("login_user", session.getUsername());
			jsonRequest.put("login_password", session.getPassword());
			if ( jsonParam != null )
				jsonRequest.put("param", jsonParam);
			String strJsonCmd = jsonRequest.toString();
			bsJsonCmd = strJsonCmd.getBytes("UTF-8");
		}catch ( Exception e)
		{
			e.printStackTrace();
			ioRet.i = 2;
			return null;
		}
		if ( bsJsonCmd == null )
		{
			ioRet.i = 3;
			return null;
		}
		Socket socket = session.getSocket();
		try
		{
			socket.setSoTimeout(session.m_iTimeout);
			InputStream in = socket.getInputStream();
			// The header carries the byte length of the UTF-8 body rather than its character
			// count, so multibyte text is framed correctly; a 40-byte body gives "cmdjson 40\r\n".
			String strLogin = "cmdjson "+bsJsonCmd.length+"\r\n";
			OutputStream out = socket.getOutputStream();
			out.write(strLogin.getBytes());
			out.write(bsJsonCmd);
			out.flush();
			JSONObject jsonReturn = getCommonJsonResult(session,in);
			// fails into the catch block when no result or no retcode came back
			jsonReturn.getInt("retcode");
			return jsonReturn;
		}catch ( Exception e )
		{
			e.printStackTrace();
			ioRet.i = 4;
			// Any failure lands here, including a socket timeout, a null reply and a reply without
			// retcode.
			session.m_iLastRet = 10;
			return null;
		}
	}
	/**
	 * Expects a status line of at least three space-separated tokens: "200", then "resultjson",
	 * then a positive byte count, as in "200 resultjson 120", after which exactly 120 bytes are
	 * read and parsed. Any other status, too few tokens, a zero or negative length or an early end
	 * of stream returns null. A JSON array body fails the cast and throws into execute's catch.
	 */
	private static JSONObject getCommonJsonResult(Session session,InputStream in) throws Exception
	{
		byte[] bs = Util.readLine(in);
		if ( bs == null )
		{
			MailMain.s_log.log("0", 1, 14281, "fail to read line from daldazo server("+session.getIP()+":"+session.getPort()+")");
			System.out.println("fail to read line from daldazo server("+session.getIP()+":"+session.getPort()+")");
			return null;
		}
		String sReturn = new String(bs);
		String[] sReturnTokens = sReturn.split(" ");
		if ( sReturnTokens.length < 3 )
			return null;
		int iResult = Util.getInt4String(sReturnTokens[0]);
		int iResultLen = 0;
		if ( iResult == 200 )
		{
			if ( sReturnTokens[1].equals("resultjson") ) 
			{
				iResultLen = Util.getInt4String(sReturnTokens[2]);
				if ( iResultLen <= 0 )
					return null;
				// the buffer grows with the bytes actually received, not with the announced length
				ByteArrayOutputStream baosJson = new ByteArrayOutputStream(Math.min(iResultLen, 8192));
				// Each read is capped at 8192 bytes, so a 20000-byte reply takes at least three
				// reads.
				byte[] bsBuf = new byte[Math.min(iResultLen, 8192)];
				int iRead = 0;
				int iLeftLen = iResultLen;
				if ( session.m_bDebug )
					System.out.println("start debug recev:"+(new Date().toLocaleString()));
				// A short read just loops again; the loop ends when every announced byte has
				// arrived or read returns -1 at end of stream.
				while ( iLeftLen > 0 && (iRead = in.read(bsBuf,0,Math.min(bsBuf.length,iLeftLen))) >= 0 )
				{
					baosJson.write(bsBuf,0,iRead);
					iLeftLen -= iRead;
				}
				byte[] bsJson = baosJson.toByteArray();
				if ( session.m_bDebug )
				{
					System.out.println("end debug recev:"+(new Date().toLocaleString()));
					System.out.println("end debug recev:"+(new String(bsJson,"utf-8")));
				}
				// A nonzero remainder means the stream ended before the announced length.
				if ( iLeftLen != 0 )
					return null;
				JSONTokener jsonResultTokener = new JSONTokener(new String(bsJson, "utf-8"));
				return (JSONObject) jsonResultTokener.nextValue();
			}
		}
		return null;
	}
}
