/*
 * Scheduled job that, only when ActiveSync support is switched on, asks the ActiveSync database
 * client to delete contact sync-state records, passing a cutoff three months before now. It then
 * logs the outcome in the configured log language.
 */
package dorvetix.job;

import java.util.Calendar;

import dorvetix.activesync.activesyncDB.ActiveSyncDBClient;
import dorvetix.activesync.pojo.ContactState;
import dorvetix.job.intervaltrigger.TrigerAction;
import dorvetix.util.TMConfig;
import dorvetix.web.MailMain;
import dorvetix.web.ServerConf;

public class DeleteActiveSyncStateData extends TrigerAction {
	
	public DeleteActiveSyncStateData() {
		super("DeleteActiveSyncStateData", -1, -1, -1, 1, 1);
	}
	
	public void run() {
		if( !ServerConf.b_WM_RUN_EXCHANGE_ACTIVE_SYNC){
			return;
		}
		
		// 清理最新的通迅录之前三个月同步完毕的记录
		Calendar cal = Calendar.getInstance();
		cal.add(Calendar.MONTH, -3);			// 设置为三个月前
		ContactState contactState = new ContactState();
		// The cutoff reaches the database client as the modify_time, in epoch milliseconds, of an
		// otherwise empty ContactState that serves as the filter.
		contactState.setModify_time(cal.getTimeInMillis());	// 设置修改时间
		int flag = ActiveSyncDBClient.deleteSyncContactState(contactState);
		
		// Only a result of 0 counts as success; any other value is logged under code 11013.
		if( flag == 0 ){
			if( ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE )
				MailMain.s_log.log("0", 2, 11018, "成功清理过旧ActiveSync同步通讯录的DB数据");
			else
				MailMain.s_log.log("0", 2, 11018, "delete too old Active Sync Contact DB Data successfully!");
		}else{
			if( ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE )
				MailMain.s_log.log("0", 2, 11013, "失败清理过旧ActiveSync同步通讯录的DB数据");
			else
				MailMain.s_log.log("0", 2, 11013, "fail to delete too old Active Sync Contact DB Data");
		}
	}
}
