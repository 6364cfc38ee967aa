/*
 * Logs a session in by sending "login <username>\t<password>\r\n" and reading one reply line under
 * the session's login timeout. A reply starting with '2' sets the session state to 1 and returns
 * 0. Any other reply or an exception returns 1 and leaves the state unchanged.
 */
package ixletec.jsonserver.client;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

import dorvetix.util.Util;

public class LoginRequest extends Request
{
	private Socket m_socket = null;
	private Session m_session = null;
	public String m_HeloString = "";
	public String m_result = null;

	public LoginRequest()
	{

	}

	@Override
	public int execute(Session session, RetObject objReturn)
	{

		m_session = session;
		m_socket = session.getSocket();
		try
		{
			m_socket.getSoTimeout();
			m_socket.setSoTimeout(m_session.m_iLoginTimeout);
			InputStream in = m_socket.getInputStream();

			String strLogin = "login " + session.getUsername() + "\t" + session.getPassword() + "\r\n";

			OutputStream out = m_socket.getOutputStream();
			out.write(strLogin.getBytes());
			out.flush();

			byte[] bs = Util.readLine(in);
			m_HeloString = new String(bs);

			if (bs[0] != '2')
				return 1;

			// state 1: logged in
			session.m_iState = 1;

		} catch (Exception e)
		{
			e.printStackTrace();
			return 1;
		}
		return 0;
	}

}
