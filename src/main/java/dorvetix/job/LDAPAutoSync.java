/*
 * Thread that keeps syncing organisation users from LDAP with the configured default password. It
 * re-reads the sync interval on every pass.
 */
package dorvetix.job;

import dorvetix.ldap.ad.InputLDAP;
import dorvetix.util.TMConfig;
import dorvetix.web.MailMain;
import dorvetix.web.ServerConf;

import ixletec.safethread.SafeThread;

/**
 * 自动同步LDAP主线程。
 * 
 * 
 */
public class LDAPAutoSync extends SafeThread
{
	public LDAPAutoSync()
	{
	}

	public void run()
	{
		if (ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE)
			MailMain.s_log.log("0", 2, 12920, "开始同步LDAP进程");
		else
			MailMain.s_log.log("0", 2, 12920, "start to Sync LDAP Account thread");
		while (true)
		{
			// Because the interval is read on each pass, setting it to zero or below pauses
			// syncing without stopping the thread.
			if (ServerConf.i_LDAP_AUTO_SYNC_INTERVAL > 0) // 启动
			{
				InputLDAP.syncOrgUser(ServerConf.s_LDAP_AUTO_SYNC_DEFAULT_PASSWORD);
			}
			try
			{
				if (ServerConf.i_LDAP_AUTO_SYNC_INTERVAL > 0) // 实时修改时间
				{
					// The interval is in seconds: 300 gives 300,000 ms. While syncing is off, the
					// thread checks again every two minutes, and an interrupted sleep is ignored.
					long lInterval = ServerConf.i_LDAP_AUTO_SYNC_INTERVAL * 1000L;
					Thread.sleep(lInterval);
				} else Thread.sleep(2 * 60 * 1000);
			} catch (Exception e)
			{
			}
		}
	}
}
