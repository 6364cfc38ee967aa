/*
 * Starts the mail server's background jobs once. Every job object is created as a static field
 * when the class loads. startAllJob starts them one by one, each in its own try, so a job that
 * fails to start is printed and the rest still start. It then calls startAllJob_mini, which starts
 * the interval trigger and the free-space check, launches an HttpClientThread and sets m_start.
 */
package dorvetix.job;

import dorvetix.antispam.report.SpamAbstractThread_min;
import dorvetix.autoupdate.HttpClientThread;
import dorvetix.job.intervaltrigger.IntervalTriger;
import dorvetix.web.ServerConf;

/**
 * 启动轮询的各任务
 * 
 * 
 */
public class JobManager
{
	private static SendDomainNote			sdn						= new SendDomainNote();
	// 发送信息平台
	private static SendMessage				m_sms					= new SendMessage();
	// 检查空间资源
	private static CheckFreeSpace			m_cfs					= new CheckFreeSpace();
	// 自动同步账号
	private static AutoSyncAccount			m_autosyncaccount		= new AutoSyncAccount();
	// 延迟投递信信件
	private static SendSomeTime				m_sendsometime			= new SendSomeTime();
	// 删除日志
	private static LogDelete				m_logdelete				= new LogDelete();
	// 删除postmaster收件箱邮件
	private static PostmasterInboxDelete	m_PostmasterInboxDelete	= new PostmasterInboxDelete();
	public static IntervalTriger	m_IntervalTriger	= new IntervalTriger(5);

	// 自动同步LDAP
	private static LDAPAutoSync				m_LDAPAutoSync			= new LDAPAutoSync();

	private static SpamAbstractThread_min	m_SATMin				= new SpamAbstractThread_min();

	/**
	 * Guards startAllJob, and both start methods set it. If startAllJob_mini is called on its own
	 * first, a later startAllJob starts nothing.
	 */
	private static boolean					m_start					= false;

	public static void startAllJob()
	{
		try
		{
			if (!m_start) // 第一次启动,全部启动
			{
				try
				{
					m_sms.start();
				} catch (Exception e5)
				{
					e5.printStackTrace();
				}
				try
				{
					m_SATMin.start();
				} catch (Exception e5)
				{
					e5.printStackTrace();
				}
				try
				{
					sdn.start();
				} catch (Exception e5)
				{
					e5.printStackTrace();
				}
				try
				{
					m_sendsometime.start();
				} catch (Exception e5)
				{
					e5.printStackTrace();
				}
				try
				{
					m_logdelete.start();
				} catch (Exception e5)
				{
					e5.printStackTrace();
				}
				try
				{
					m_autosyncaccount.start();
				} catch (Exception e5)
				{
					e5.printStackTrace();
				}
				try
				{
					m_PostmasterInboxDelete.start();
				} catch (Exception e5)
				{
					e5.printStackTrace();
				}
				// The LDAP sync thread is started only when the interval is positive at this
				// moment; changing it to a positive value later does not start the thread.
				if (ServerConf.i_LDAP_AUTO_SYNC_INTERVAL > 0) try
				// LDAP同步大于0启动
				{
					m_LDAPAutoSync.start();
				} catch (Exception e5)
				{
					e5.printStackTrace();
				}

				startAllJob_mini();

				(new HttpClientThread()).start();

				m_start = true;
			}
		} catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	public static void startAllJob_mini()
	{
		try
		{
			// setDaemon has to be called before start; as a daemon the trigger does not keep the
			// JVM running.
			m_IntervalTriger.setDaemon(true);
			m_IntervalTriger.start();
		} catch (Exception e)
		{
			e.printStackTrace();
		}
		try
		{
			m_cfs.start();
		} catch (Exception e5)
		{
			e5.printStackTrace();
		}

		m_start = true;
	}
}
