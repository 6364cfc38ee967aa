/*
 * Runs a background loop that keeps calling ArchiveEngine.autoProcessDig, pausing between calls.
 * It first logs a start message and waits 30 seconds. Each error is logged with its stack trace
 * and never ends the loop. The loop has no exit.
 */
package dorvetix.archive;

import dorvetix.util.ExceptionUtil;
import dorvetix.util.TMConfig;
import dorvetix.web.MailMain;
import dorvetix.web.ServerConf;

import ixletec.safethread.SafeThread;

public class ArchiveThread extends SafeThread {

    public ArchiveThread() {
    	
    }

    @Override
    public void run() {
		if (ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE) {
			MailMain.s_ArchiveServerLog.log("0", 2, 0x500,
					"start to Archive thread");
		} else {
			MailMain.s_ArchiveServerLog.log("0", 2, 0x500, "开始启动归档进程");
		}
        // The interval is in seconds with a floor of 30. For example, a configured 10 becomes 30,
        // so each pause sleeps 30000 ms.
        int iInterval = ServerConf.ARCHIVE_INDEX_INTERVAL;
        if (iInterval < 30) {
             iInterval = 30;
        }
        try {
             Thread.sleep(30000); //睡眠30秒
        } catch (Exception ex) {}
        while (true) {
             try {
            	ArchiveEngine.autoProcessDig();
             } catch (Exception ex) {
         		if (ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE) {
        			MailMain.s_ArchiveServerLog.log("0", 1, 0x501, "Archive thread error:" + ExceptionUtil.getStackTrace(ex));
        		} else {
        			MailMain.s_ArchiveServerLog.log("0", 1, 0x501, "归档进程出现错误，错误原因:" + ExceptionUtil.getStackTrace(ex));
        		}
                 ex.printStackTrace();
             }
             try {
                 Thread.sleep(iInterval * 1000);
             } catch (Exception ex) {
                 ex.printStackTrace();
             }
        }
    }
}
