/*
 * Queues per-user index add and delete requests for a pool of writer threads. The add and delete
 * methods append SearchAction entries to one static list under m_objLock and notify
 * SearchWriterAdmin for the user. WriterThread then drains that user's entries through
 * getSearchAction. Until init sets bRun, every request is dropped and 0 is returned. The
 * autoSS_Check instance wakes every five seconds and re-notifies the user at the head of the
 * queue, so leftover entries still get a writer.
 */
package dorvetix.search.server;

import java.util.ArrayList;

import dorvetix.pm.PMAdmin;
import dorvetix.pm.PMInterface;
import dorvetix.web.UserInfo;

import ixletec.lucene.IndexDoc;
import ixletec.lucene.IndexField;

/**
 * 索引写入任务队列，启动写入线程并定时唤醒待处理用户的写入
 *
 */
public class SearchServer extends Thread implements PMInterface
{
	public String PM()
	{
		return "SearchServer  xalSearchAction.size:" + alSearchAction.size();
	}

	/**
	 * Shared FIFO of pending SearchAction entries for all users; PM reads its size without the
	 * lock, and every other read or change holds m_objLock.
	 */
	private static ArrayList alSearchAction = new ArrayList();
	
	/**
	 * Registers one instance with PMAdmin so the queue size can be polled through PM().
	 */
	static
	{
		SearchServer swa = new SearchServer();
		PMAdmin.addPM(swa);
	
	}
	private static int m_threadsnum = 5;
	private static WriterThread[] m_threads = null;

	private static Object m_objLock = new Object();
	private static boolean bRun = false;
	/**
	 * Starts five WriterThreads and the autoSS_Check thread; a Thread can be started only once, so
	 * this runs once. Always returns 0.
	 */
	public static int init()
	{
		bRun = true;
		m_threads = new WriterThread[m_threadsnum];
		for (int i = 0; i < m_threadsnum; i++)
		{
			m_threads[i] = new WriterThread();
			m_threads[i].start();
		}
		autoSS_Check.start();
		return 0;
	}

	public void run()
	{
		while (true)
		{
			try
			{
				sleep(5000);
			}
			catch (Exception ex)
			{
			}
			synchronized (m_objLock)
			{
				if (alSearchAction.size() > 0)
				{
					SearchAction tempSa = (SearchAction) alSearchAction.get(0);
					if (tempSa != null)
						SearchWriterAdmin.addWriter(tempSa.m_userinfo);
				}
			}
		}
	}

	public static int addDoc(UserInfo userinfo, IndexDoc doc)
	{
		if (bRun == false)
			return 0;
		synchronized (m_objLock)
		{
			SearchAction sa = new SearchAction();
			sa.m_doc = doc;
			sa.m_iActionType = sa.ActionType_Add;
			sa.m_userinfo = userinfo;
			sa.m_Useraccount = userinfo.getUseraccount_str();
			alSearchAction.add(sa);

			SearchWriterAdmin.addWriter(userinfo);
			return 0;
		}
	}

	/**
	 * All documents are queued under a single lock hold, followed by one addWriter call; a null
	 * array queues nothing and returns 0.
	 */
	public static int addDocs(UserInfo userinfo, IndexDoc[] docs)
	{
		if (bRun == false)
			return 0;
		if (docs == null)
			return 0;
		synchronized (m_objLock)
		{
			for (int i = 0; i < docs.length; i++)
			{
				SearchAction sa = new SearchAction();
				sa.m_doc = docs[i];
				sa.m_iActionType = sa.ActionType_Add;
				sa.m_userinfo = userinfo;
				sa.m_Useraccount = userinfo.getUseraccount_str();
				alSearchAction.add(sa);
			}
			SearchWriterAdmin.addWriter(userinfo);
			return 0;
		}
	}

	public static int delTerm(UserInfo userinfo, IndexField f)
	{
		if (bRun == false)
			return 0;

		synchronized (m_objLock)
		{
			SearchAction sa = new SearchAction();
			IndexField[] terms = new IndexField[1];
			terms[0] = f;
			sa.m_fields = terms;
			sa.m_iActionType = sa.ActionType_Delete;
			sa.m_userinfo = userinfo;
			sa.m_Useraccount = userinfo.getUseraccount_str();
			alSearchAction.add(sa);
			SearchWriterAdmin.addWriter(userinfo);
			return 0;
		}
	}

	public static int delTerms(UserInfo userinfo, IndexField[] fs)
	{
		if (fs == null)
			return 0;
		if (bRun == false)
			return 0;
		synchronized (m_objLock)
		{
			SearchAction sa = new SearchAction();
			sa.m_fields = fs;
			sa.m_iActionType = sa.ActionType_Delete;
			sa.m_userinfo = userinfo;
			sa.m_Useraccount = userinfo.getUseraccount_str();
			alSearchAction.add(sa);
			SearchWriterAdmin.addWriter(userinfo);
			return 0;
		}
	}

	/**
	 * Removes and returns the earliest entry for the account, so each user's order is kept; null
	 * means none are left, which ends a WriterThread drain.
	 */
	public static SearchAction getSearchAction(String useraccount)
	{
		SearchAction sa = null;
		synchronized (m_objLock)
		{

			int iSize = alSearchAction.size();
			SearchAction tempSa = null;

			for (int i = 0; i < iSize; i++)
			{

				tempSa = (SearchAction) alSearchAction.get(i);
				if (tempSa.m_Useraccount.equals(useraccount))
				{
					sa = tempSa;
					alSearchAction.remove(i);
					break;

				}
			}
			return sa;
		}
	}

	static SearchServer autoSS_Check = new SearchServer();
}
