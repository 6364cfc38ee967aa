/*
 * Worker threads block in waitWriter, take an account with getSearchWriter, and call doneWriter
 * after draining it. All three collections are guarded by m_llWaiting's monitor. Taking an account
 * moves it from m_hsQueued to m_hsWorking, so it is in at most one of them.
 */
package dorvetix.search.server;

import java.util.HashSet;
import java.util.LinkedList;

import dorvetix.web.UserInfo;

/**
 * Queue of accounts that have index actions waiting. An account is queued once, and is not queued
 * again while a WriterThread drains it; doneWriter frees it.
 */
public class SearchWriterAdmin
{
	private static LinkedList m_llWaiting = new LinkedList();

	private static HashSet m_hsQueued = new HashSet();

	private static HashSet m_hsWorking = new HashSet();

	public static void addWriter(UserInfo userinfo)
	{
		String account = userinfo.getUseraccount_str();
		synchronized (m_llWaiting)
		{
			// Duplicate adds are dropped here, both while the account waits and while it is being
			// worked.
			if (m_hsQueued.contains(account) || m_hsWorking.contains(account))
				return;
			SearchWriter sw = new SearchWriter();
			sw.m_Useraccount = account;
			sw.m_userinfo = userinfo;
			m_llWaiting.add(sw);
			m_hsQueued.add(account);
			m_llWaiting.notifyAll();
		}
	}

	public static void waitWriter() throws InterruptedException
	{
		synchronized (m_llWaiting)
		{
			// The loop rechecks after each wakeup. The lock is released between waitWriter and
			// getSearchWriter, so another worker may take the item first, and getSearchWriter can
			// then return null.
			while (m_llWaiting.isEmpty())
				m_llWaiting.wait();
		}
	}

	public static SearchWriter getSearchWriter()
	{
		synchronized (m_llWaiting)
		{
			if (m_llWaiting.isEmpty())
				return null;
			SearchWriter sw = (SearchWriter) m_llWaiting.removeFirst();
			m_hsQueued.remove(sw.m_Useraccount);
			m_hsWorking.add(sw.m_Useraccount);
			return sw;
		}
	}

	public static void doneWriter(String useraccount)
	{
		synchronized (m_llWaiting)
		{
			m_hsWorking.remove(useraccount);
		}
	}
}
