package daldazo.api;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

import dorvetix.util.Util;

/**
 * Signs the session in: sends "login &lt;user&gt;\t&lt;password&gt;\r\n" and expects a reply line
 * starting with '2'. Returns 0 and sets the session's state to STATE_AUTH on success, 1 otherwise.
 */
public class LoginRequest extends Request
{
	public String m_HeloString = "";

	public int execute(Session session, RetObject objReturn)
	{
		Socket socket = session.getSocket();
		try
		{
			// Replaces the shorter welcome-line timeout for the read of the sign-in reply.
			socket.setSoTimeout(session.m_iLoginTimeout);
			InputStream in = socket.getInputStream();
			// A tab separates the user from the password, so the user name must not contain a tab.
			String strLogin = "login " + session.getUsername() + "\t" + session.getPassword() + "\r\n";
			OutputStream out = socket.getOutputStream();
			out.write(strLogin.getBytes(Session.CMD_CHARSET));
			out.flush();
			byte[] bs = Util.readLine(in);
			if (bs == null || bs.length == 0)
				return 1;
			// The reply is kept even when it is a refusal, so Session.open can log it.
			m_HeloString = new String(bs, Session.CMD_CHARSET);
			if (bs[0] != '2')
				return 1;
			session.m_iState = Session.STATE_AUTH;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return 1;
		}
		return 0;
	}
}
