/*
 * Runs an hourly background check of free disk space and raises system alarms when space is low.
 * It raises alarm 100 when the log folder is below its configured size and alarm 101 when the
 * summed free space of all maildir roots is below its threshold. A threshold of zero or less turns
 * that check off, and an alarm already pending is not added again.
 */
package dorvetix.job;

import dorvetix.alarm.SysAlarm;
import dorvetix.maildir.MaildirEntry;
import dorvetix.util.IOUtil;
import dorvetix.web.MailMain;
import dorvetix.web.ServerConf;

import ixletec.safethread.SafeThread;

/** 
 * <p>Description: 检查可用空间</p> 
 */
public class CheckFreeSpace extends SafeThread {
    /** 
     * 运行触发的事件
     */
    public void run() {
        while(true) {
	    try {
	    	if (ServerConf.i_ALARM_LOGPATH_SIZE> 0) 
	        {
			String logPath = ServerConf.getLogPath();
			// The free size is in MB; -1 is treated as unknown and raises no alarm.
			int logPathFree = (int)IOUtil.getFreeSpaceMB(logPath);
			if (	logPathFree != -1
				&& logPathFree < ServerConf.i_ALARM_LOGPATH_SIZE 
				&& !SysAlarm.Singleton.hasAlarmEvent(100)) {
				
				long lCur = System.currentTimeMillis();
				lCur /= 1000;
				// The alarm text is the code, the current epoch seconds and a message, separated
				// by spaces.
				String strAlarm = "100 " +
										lCur + " " +
										"日志存储目录没有足够空间";
			    SysAlarm.Singleton.addAlarmEvent(strAlarm);
			}
			
	        }
	        
	        if (ServerConf.i_ALARM_MAILDIR_SIZE > 0) 
	        {
			// The total stays -1 until some root reports positive free space, so the alarm is not
			// raised when no size could be read.
			long lTotalFree = -1;
	        	
	        	MaildirEntry [] mdes=MailMain.s_config.getMaildirEntrys();
			for(int u=0;u<mdes.length;++u){
				String pathMaildir = mdes[u].m_Path;
				long lFree = IOUtil.getFreeSpaceMB(pathMaildir);
				
				// Only positive values are added, e.g. roots reporting 500, -1 and 300 give 800.
				if (lFree > 0) {
					if (lTotalFree < 0) lTotalFree = 0;
					lTotalFree += lFree;
				}
			}
		
		if (	lTotalFree > 0
			&& lTotalFree < ServerConf.i_ALARM_MAILDIR_SIZE
			&& !SysAlarm.Singleton.hasAlarmEvent(101)) {
			
			long lCur = System.currentTimeMillis();
			lCur /= 1000;
			
			String strAlarm = "101 " +
			lCur + " " +
			"邮件存储目录没有足够空间";
	    SysAlarm.Singleton.addAlarmEvent(strAlarm);
	}
			
    }
    
	    }
	    catch(Exception e) {
		e.printStackTrace();
	    }
	    
	    // The one hour sleep also follows a pass that failed with an exception.
	    try { Thread.sleep(60 * 60 * 1000); } catch(Exception e){}
        }
    }
}
