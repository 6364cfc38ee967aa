package daldazo.api;

import java.util.ArrayList;

import ixletec.log.ILog;

/**
 * Pool of Sessions to the DaldaZo index-store server (modelled on
 * ixletec.jsonserver.client.JCSessionManager). getSession hands out an idle session or opens a new
 * one while fewer than the maximum are open, else waits for one to come back; returnSession puts
 * it back, or closes it when its last command failed.
 */
public class SessionManager
{
	private String m_IP = null;
	private int m_iPort = 0;
	/**
	 * In seconds. It also bounds how long getSession waits for a free session, with a floor of 5.
	 */
	private int m_iTimeout = 60;
	private String m_Username = null;
	private String m_Password = null;
	private int m_iMaxConn = 20;
	private int m_iCurConn = 0;
	private ILog m_log = null;
	private ArrayList m_alSession = new ArrayList();
	private Object m_objLock = new Object();
	private boolean m_bLogConnectError = true;

	/** timeout: seconds a command may wait for its reply. */
	public SessionManager(String ip, int port, int timeout, String username, String password, int iMaxConn, ILog log)
	{
		m_IP = ip;
		m_iPort = port;
		m_iTimeout = timeout;
		m_Username = username;
		m_Password = password;
		// A zero or negative maximum falls back to 20.
		if (iMaxConn <= 0)
			iMaxConn = 20;
		m_iMaxConn = iMaxConn;
		m_log = log;
	}

	public String getDesc()
	{
		return m_IP + ":" + m_iPort;
	}

	/**
	 * An open session, or null when the server cannot be reached or no session came free within
	 * the command timeout.
	 */
	public Session getSession()
	{
		// For example, a timeout of 2 waits up to 5 s, and a timeout of 60 waits up to 60 s.
		long lDeadline = System.currentTimeMillis() + Math.max(m_iTimeout, 5) * 1000L;
		synchronized (m_objLock)
		{
			// Waits only while nothing is idle and every slot is taken. A returned session, a
			// closed one or a failed open wakes it.
			while (m_alSession.size() == 0 && m_iCurConn >= m_iMaxConn)
			{
				long lWait = lDeadline - System.currentTimeMillis();
				if (lWait <= 0)
				{
					if (m_log != null)
						m_log.log("0", 1, 38772, "has not free daldazo session(" + getDesc() + ")");
					return null;
				}
				try
				{
					m_objLock.wait(lWait);
				}
				catch (InterruptedException e)
				{
					return null;
				}
			}
			if (m_alSession.size() > 0)
				return (Session) m_alSession.remove(0);
			// reserve the slot before connecting, so that concurrent callers stay under the limit
			m_iCurConn++;
		}
		// Opened outside the lock so that a slow connect does not block other callers.
		Session session = new Session(m_log);
		session.setTimeout(m_iTimeout);
		int iRet = session.open(m_IP, m_iPort, m_Username, m_Password, m_bLogConnectError);
		// only the first of a run of connect errors is logged
		m_bLogConnectError = (iRet == 0);
		if (iRet != 0)
		{
			synchronized (m_objLock)
			{
				// Gives back the reserved slot and wakes the waiters, who may now open their own
				// session.
				m_iCurConn--;
				m_objLock.notifyAll();
			}
			return null;
		}
		return session;
	}

	public void returnSession(Session session)
	{
		if (session == null)
			return;
		// A session whose last command failed is closed and its slot freed instead of being
		// pooled.
		if (session.m_iLastRet != 0)
		{
			session.close();
			synchronized (m_objLock)
			{
				m_iCurConn--;
				m_objLock.notifyAll();
			}
			return;
		}
		synchronized (m_objLock)
		{
			// Added at the end and taken from index 0, so idle sessions are handed out oldest
			// first.
			m_alSession.add(session);
			m_objLock.notifyAll();
		}
	}
}
