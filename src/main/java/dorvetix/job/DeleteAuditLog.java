/*
 * Scheduled job that deletes audit log entries older than a configured number of days, logging the
 * start and the outcome in the configured language. A zero or negative interval disables it.
 */
package dorvetix.job;

import dorvetix.job.intervaltrigger.TrigerAction;
import dorvetix.util.TMConfig;
import dorvetix.web.MailMain;
import dorvetix.web.ServerConf;

import ixletec.audit.AuditLogManager;

/**
* 清理过期审计日志定时任务
*/
public class DeleteAuditLog extends TrigerAction{
	
	public DeleteAuditLog() {
		super("DeleteAuditLog", -1, -1, -1, 1, 1);
	}
	
	public void run() {
		if(ServerConf.i_SYS_LOG_AUDIT_DELETE_INTERVAL <= 0){	//-1 不清理
			return;
		}
		boolean isChinese = (ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE);
		if( isChinese )
			MailMain.s_log.log("0", 2, 4389, "开始清理过期审计日志。。。");
		else
			MailMain.s_log.log("0", 2, 4389, "starting to clean up expired audit log...");
		
		// The interval is in days, and 1000L forces long arithmetic so large intervals don't
		// overflow int: 30 days gives 30 * 86,400,000 = 2,592,000,000 ms before now, which is
		// above the int maximum.
		long cleanBeforeTime =  System.currentTimeMillis() - (ServerConf.i_SYS_LOG_AUDIT_DELETE_INTERVAL) * 1000L * 3600 * 24;
		//清理cleanBeforeTime之前的审计日志
		AuditLogManager.getInstance(MailMain.s_log);
		// The getInstance call just before this is made with the server log and its return value
		// is ignored. The static clean call returns 0 on success; anything else logs failure code
		// 4390 at level 1.
		int executeStatus = AuditLogManager.cleanExprAuditByLong(cleanBeforeTime);
		//处理清理结果
		if(executeStatus==0){
			if( isChinese )
				MailMain.s_log.log("0", 2, 4389, "清理过期审计日志成功！");
			else
				MailMain.s_log.log("0", 2, 4389, "success to clean up expired audit log");
		}else{
			if( isChinese )
				MailMain.s_log.log("0", 1, 4390, "清理过期审计日志失败！");
			else
				MailMain.s_log.log("0", 1, 4390, "clean up expired audit log fail !");
		}
	}
}
