package dorvetix.job;

import java.io.File;

import dorvetix.web.MailMain;
import dorvetix.web.UserInfo;

/**
 * Bounds how many MakeIndexThread run at once (the search index thread number of the server
 * configuration): getThread waits for a free slot, starts the thread and takes the slot, the
 * thread gives it back with subCount.
 */
public class MakeIndexThreadPool
{
	private int	m_iCount	= 0;

	private int getMax()
	{
		int iMax = 0;
		try
		{
			iMax = MailMain.s_config.getMakeSearchIndexThreadNum();
		}
		catch (Exception e)
		{
		}
		return iMax > 0 ? iMax : 1;
	}

	public synchronized MakeIndexThread getThread(UserInfo userinfo, String tempBase, File tempfilepath)
	{
		while (m_iCount >= getMax())
		{
			try
			{
				wait(1000);
			}
			catch (InterruptedException e)
			{
				return null;
			}
		}
		m_iCount++;
		MakeIndexThread mit = new MakeIndexThread(this, userinfo, tempBase, tempfilepath, m_iCount);
		mit.start();
		return mit;
	}

	public synchronized void subCount()
	{
		if (m_iCount > 0)
			m_iCount--;
		notifyAll();
	}
}
