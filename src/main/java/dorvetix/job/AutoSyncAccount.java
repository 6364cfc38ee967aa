/*
 * Runs as a never-ending background thread that repeatedly calls the configured account
 * synchronizer, waiting the configured number of minutes between calls. While syncing is off or
 * has no synchronizer, it rechecks the settings every 100 seconds.
 */
package dorvetix.job;

import dorvetix.util.TMConfig;
import dorvetix.web.MailMain;
import dorvetix.web.ServerConf;

import ixletec.safethread.SafeThread;

/**
 * <p>Description: 自动同步帐户</p> 
 */
public class AutoSyncAccount  extends SafeThread {
    /** 
     * 运行触发的事件
     */
    public void run() {
	if(ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE) {
	     MailMain.s_log.log("0", 2, 1260,"开始同步账户进程");
	} else {
	    MailMain.s_log.log("0", 2, 1260,"start to SyncAccount thread");
	}
        while(true) 
        {
        	// Both the interval and the synchronizer object are read from ServerConf on each pass,
        	// so changes made at runtime take effect on the next loop.
        	if(ServerConf.m_SyncUserAccount_interval > 0 && ServerConf.m_SyncUserAccount != null)
        	{
        		ServerConf.m_SyncUserAccount.sync();
        		
        		try
        		{
        			// The interval is read again after sync; if it has dropped to zero by now, a
        			// 10 second wait is used instead.
        			if (ServerConf.m_SyncUserAccount_interval > 0) 
        			{
						// Minutes to milliseconds, e.g. 5 gives 300000; the long literals keep the
						// product from overflowing int.
						long lInterval = ServerConf.m_SyncUserAccount_interval * 1000L * 60L;
						
        			    Thread.sleep(lInterval);
        			    
        			}
        			else 
        			{
        				Thread.sleep(1000 * 10);
        			}
        		}
        		catch(Exception e){}
        		
        		continue;
        	}
        	
        	// Sync is off here, so the settings are polled again after 100 seconds.
        	try { Thread.sleep(100000); } catch(Exception e){}
        }
    }
}
