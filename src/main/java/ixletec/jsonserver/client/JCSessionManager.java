/*
 * Keeps a bounded pool of sessions to one server. Idle sessions sit in a list, handed-out sessions
 * are tracked in a table by session id, and a connection count covers both. All three are guarded
 * by one lock whose notifyAll wakes callers waiting for a session. getSession hands out an idle
 * session or opens a new one under the limit, and returnSession pools it or closes it. A thread
 * started by the constructor sends noop requests to keep idle sessions alive.
 */
package ixletec.jsonserver.client;

import java.util.ArrayList;
import java.util.Hashtable;

import ixletec.log.ILog;

public class JCSessionManager
{
	public String getDesc()
	{
		return m_Name + " " + m_IP + ":" + m_iPort;
	}

	private String m_Name = "";
	private String m_IP = null;
	private int m_iPort = 9668;
	private int m_iTimeout = 60;
	private String m_Username = null;
	private String m_Password = null;
	private int m_iMaxConn = 9;
	private int m_iCurConn = 0;
	private ILog m_log = null;
	private ArrayList m_alSession = new ArrayList();
	private Hashtable m_hsSessionRunning = new Hashtable();
	private Object m_objLock = new Object();

	private NoopRequest m_NoopRequest = new NoopRequest();

	public int getCurConns()
	{
		return m_iCurConn;
	}

	public JCSessionManager(String name, String ip, int port, int timeout, String username, String password, int iMaxConn, ILog log)
	{
		m_Name = name;
		m_IP = ip;
		m_iPort = port;
		m_iTimeout = timeout;
		m_Username = username;
		m_Password = password;
		m_log = log;
		// Limits of 0 or 1 become 5, so the pool always allows at least two connections.
		if (iMaxConn <= 1)
			iMaxConn = 5;

		m_iMaxConn = iMaxConn;

		// The thread loops forever; nothing in this class stops it.
		Thread t = new Thread(new NoopThread());
		t.start();

	}

	class NoopThread implements Runnable
	{
		public void run()
		{
			try
			{
				// The first pass waits 10 seconds; later passes run about once per second.
				Thread.sleep(10 * 1000);
			} catch (Exception e)
			{
				e.printStackTrace();
			}
			for (;;)
			{
				try
				{
					synchronized (m_objLock)
					{
						int iSize = m_alSession.size();
						int iRuningSize = m_hsSessionRunning.size();
						// Resets the count to idle plus handed-out sessions each pass.
						m_iCurConn = iSize + iRuningSize;
					}

					// Passing false means only an idle session is borrowed and none is opened;
					// below the limit with no idle session, this gets null.
					Session session = getSession(false);
					if (session != null)
					{
						RetObject ro = new RetObject();
						long lCur = System.currentTimeMillis();
						// A noop is sent only when the session has been quiet for more than 5000
						// ms.
						if (lCur - session.m_lastExeCmd > 5000)
							session.execute(m_NoopRequest, ro);
						returnSession(session);
					}
				} catch (Exception e)
				{
					e.printStackTrace();
				}
				try
				{
					Thread.sleep(1 * 1000);
				} catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Only the first open in a retry sequence logs connect errors; the flag is set back to true
	 * when a session is handed out.
	 */
	boolean m_bLogConnectError = true;

	public Session getSession()
	{
		return getSession(true);
	}

	public Session getAloneSession()
	{
		// Opens a session with timeout 2 that is neither counted nor tracked by the pool; the
		// caller must close it.
		Session retSession = new Session(m_Name, m_log);
		retSession.setTimeout(2);
		int iRet = retSession.open(m_IP, m_iPort, m_Username, m_Password, m_bLogConnectError);
		if (iRet == 0)
			return retSession;
		retSession.close();
		return null;
	}

	/**
	 * Each pass takes the first idle session. If there is none and the limit is reached, it waits
	 * up to 5 s for a notify, then sleeps 300 ms and retries if the pool is still empty. Under the
	 * limit with bCanCreateNew, it reserves a slot under the lock and opens outside it. With a
	 * limit of 5, a count of 5 and an empty pool make callers wait, while a count of 3 lets the
	 * next caller open a fourth.
	 */
	public Session getSession(boolean bCanCreateNew)
	{
		Session retSession = null;
		boolean bCreate = false;
		int iNetworkError = 0;
		int iSleep = 0;
		for (;;)
		{
			bCreate = false;
			if (iSleep > 0)
			{
				try
				{
					Thread.sleep(iSleep);
					iSleep = 0;
				} catch (Exception e)
				{

				}
			}
			synchronized (m_objLock)
			{
				if (m_alSession.size() == 0)
				{
					if (m_iCurConn >= m_iMaxConn)
					{
						try
						{
							if (m_log != null)
								m_log.log("0", 1, 38772, "has not free session");
							m_objLock.wait(5 * 1000);
						} catch (Exception e)
						{
							e.printStackTrace();
						}

						if (m_alSession.size() == 0)
						{
							iSleep = 300;
							continue;
						}
						try
						{
							retSession = (Session) m_alSession.remove(0);
						} catch (Exception e)
						{
							e.printStackTrace();
						}
						if (retSession != null)
						{
							break;
						}

					} else
					{
						if (bCanCreateNew)
						{
							retSession = new Session(m_Name, m_log);
							bCreate = true;

							// The slot is reserved before the slow open so concurrent callers see
							// the raised count and stay within the limit.
							m_hsSessionRunning.put(retSession.m_Sid, retSession);
							m_iCurConn++;

						} else
						{
							break;
						}
					}
				} else
				{
					if (m_alSession.size() == 0)
					{
						iSleep = 300;
						continue;
					}

					try
					{
						retSession = (Session) m_alSession.remove(0);
					} catch (Exception e)
					{
						e.printStackTrace();
					}

					if (retSession != null)
					{
						break;
					}
				}
			}
			if (bCreate == false)
			{
				continue;
			}

			retSession.setTimeout(m_iTimeout);
			int iRet = retSession.open(m_IP, m_iPort, m_Username, m_Password, m_bLogConnectError);
			m_bLogConnectError = false;

			// An open result of 1 releases the slot and retries after 300 ms; the sixth such
			// failure returns null.
			if (iRet == 1 && m_iCurConn > 0)
			{
				synchronized (m_objLock)
				{
					m_hsSessionRunning.remove(retSession.m_Sid);
					m_iCurConn--;
				}
				retSession.onlyCloseNetwork();

				iNetworkError++;
				if (iNetworkError > 5)
					return null;
				else
				{
					try
					{
						Thread.sleep(300);
					} catch (Exception e)
					{
					}
					continue;
				}
			}
			// Any other nonzero open result releases the slot and returns null without retrying.
			if (iRet != 0)
			{
				if (m_log != null)
					m_log.log("0", 1, 13422, "fail to connect to jsonserver(" + m_IP + ":" + m_iPort //
							+ ")");
				synchronized (m_objLock)
				{
					m_hsSessionRunning.remove(retSession.m_Sid);
					m_iCurConn--;
				}
				retSession.onlyCloseNetwork();

				return null;
			}
			break;
		} // end for

		if (retSession != null)
		{
			m_hsSessionRunning.put(retSession.m_Sid, retSession);
		}

		m_bLogConnectError = true;
		return retSession;
	}

	/**
	 * A session with nonzero m_iLastRet is closed and its slot freed; any other goes back to the
	 * idle list. Both paths notify callers waiting in getSession.
	 */
	public void returnSession(Session session)
	{
		if (session.m_iLastRet != 0)
		{
			try
			{
				session.close();
			} catch (Exception e)
			{

			}
			m_hsSessionRunning.remove(session.m_Sid);

			if (m_log != null)
				m_log.log("0", 1, 387320, "JCSession returnSession close session(lastret:" + session.m_iLastRet + ")");
			synchronized (m_objLock)
			{
				m_objLock.notifyAll();
				m_iCurConn--;
			}

		} else
		{
			synchronized (m_objLock)
			{
				m_hsSessionRunning.remove(session.m_Sid);
				m_alSession.add(session);
				m_objLock.notifyAll();
			}
		}
	}
}
