/*
 * Keeps a connection alive by sending "noop\r\n" and reading one reply line under the session's
 * login timeout. It returns 0 when the reply starts with '2', and 1 for any other reply or an
 * exception.
 */
package ixletec.jsonserver.client;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

import dorvetix.util.Util;

public class NoopRequest extends Request
{
	private Socket m_socket = null;
	private Session m_session = null;
	private String m_HeloString = null;
	public String m_result = null;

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
			String strNoop = "noop\r\n";

			OutputStream out = m_socket.getOutputStream();
			out.write(strNoop.getBytes());
			out.flush();

			byte[] bs = Util.readLine(in);

			if (bs[0] != '2')
				return 1;
		} catch (Exception e)
		{
			e.printStackTrace();
			return 1;
		}

		return 0;
	}
}
