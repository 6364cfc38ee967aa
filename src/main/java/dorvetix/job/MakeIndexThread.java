/*
 * Thread that waits 50 seconds and then calls subCount on the MakeIndexThreadPool it was created
 * with; run reads no other stored field.
 */
package dorvetix.job;

import java.io.File;

import dorvetix.web.UserInfo;

import ixletec.safethread.SafeThread;

/**
 * 索引线程:等待一段时间后释放线程池计数
 * 
 * 
 */
public class MakeIndexThread extends SafeThread
{
	private UserInfo				m_userinfo			= null;
	private String					m_tempBase			= null;
	private File					m_tempfilepath		= null;
	private MakeIndexThreadPool		m_tp				= null;
	private int						m_iCurThreadNum		= 0;

	public MakeIndexThread(MakeIndexThreadPool tp, UserInfo userinfo, String tempBase, File tempfilepath, int iThreadNum)
	{
		m_tp = tp;
		m_userinfo = userinfo;
		m_tempBase = tempBase;
		m_tempfilepath = tempfilepath;
		m_iCurThreadNum = iThreadNum;
	}

	public void run()
	{
		try
		{
			Thread.sleep(50000);
		} catch (Exception e)
		{
		}
		// This line is reached even when the sleep is interrupted, because that exception is
		// swallowed, so subCount is called once per run either way.
		m_tp.subCount();
	}
}
