/*
 * Background thread that waits 30 seconds at start, then polls every configured sync item every 30
 * seconds and pushes each changed item's content to all peer servers through SyncClient.
 */
package ixletec.clustersync.client;

import dorvetix.web.MailMain;

import ixletec.clustersync.ClusterSyncServer;
import ixletec.clustersync.SyncItem;
import ixletec.safethread.SafeThread;

/**
 *
 *同步执行器,集群间配置同步服务主程序
 *
 * ***/


/**
 * 同步执行器
 * */
public class ExeSync extends SafeThread {
	public void run() {
		try{
			Thread.sleep(1000 * 30);
		}catch(Exception e){}
		
		while(true){
			// Exceptions are swallowed so one failed pass never stops the polling loop.
			try{
				syncSyncItems();
			}catch(Exception e){
			}
			
			try{
				Thread.sleep(1000 * 30);
			}catch(Exception e){}
		}
	}
	
	/**
	 * 遍例syncitem，同步就绪的item
	 * */
	private void syncSyncItems(){
		int iSize = ClusterSyncServer.m_config.m_alSyncs.size();
		for(int i = 0; i < iSize; i++){
			SyncItem si = (SyncItem)ClusterSyncServer.m_config.m_alSyncs.get(i);
			long lHasNewModiTime = si.getModiTime_new();
			
			// A positive time marks pending changes; zero or less skips the item.
			if(lHasNewModiTime > 0 ){
				MailMain.s_log.log("0", 1, 12453, "SyncItem(id:" + si.m_id + ") has be changed,will be sync to other servers");
				String content = si.getContent();
				SyncClient.sync(si.m_id, lHasNewModiTime, content);
			}
		}
	}
}
