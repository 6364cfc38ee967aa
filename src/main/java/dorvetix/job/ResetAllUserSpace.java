/*
 * Scheduled job that recomputes the used space of every user account and logs each account the
 * reset reports as failed. It then runs one user-space-low alert check, whether or not any reset
 * failed, so the check reads space figures produced after the reset.
 */
package dorvetix.job;

import java.util.List;

import dorvetix.job.intervaltrigger.TrigerAction;
import dorvetix.util.TMConfig;
import dorvetix.web.EditUserAccount;
import dorvetix.web.MailMain;
import dorvetix.web.ServerConf;

public class ResetAllUserSpace extends TrigerAction {
	
	public ResetAllUserSpace() {
		super("ResetAllUserSpace", -1, -1, -1, 2, 1);
	}
	
	public void run() {
		boolean isChinese = (ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE );
		if( isChinese )
			MailMain.s_log.log("0", 2, 15321, "开始重置所有用户的已用空间。。。");
		else
			MailMain.s_log.log("0", 2, 15321, "starting to reset all user space...");
		
		// 重置所有用户已用空间
		List<String> failList = EditUserAccount.iterateResetAllUserSpace();
		// 有失败
		if( failList.size() != 0 ){
			// Each failed account gets its own level-1 entry. The job then logs "finished" (15326)
			// rather than the success code 15324, so success is reported only when the list is
			// empty.
			for( String failAccount : failList ) {
				if( isChinese )
					MailMain.s_log.log("0", 1, 15325, "重置 [" + failAccount + "] 用户已用空间失败");
				else
					MailMain.s_log.log("0", 1, 15325, "reset [" + failAccount + "] user space fail");
			}
			
			if( isChinese )
				MailMain.s_log.log("0", 2, 15326, "重置所有用户已用空间工作完成");
			else
				MailMain.s_log.log("0", 2, 15326, "reset all user space job finished");
			
		}else{
			// 无失败写日志
			if( isChinese )
				MailMain.s_log.log("0", 2, 15324, "成功重置所有用户的已用空间");
			else
				MailMain.s_log.log("0", 2, 15324, "success reset all user space");
		}
		
		// 执行用户容量低警告提醒
		UserSpaceLowAlert.runWork();
	}
}
