/*
 * Receiving side of cluster sync: looks up the item by syncid and applies the sent content and
 * modification time to it.
 */
package ixletec.clustersync.cmd;

import org.json.JSONObject;
import dorvetix.json.JSONUtil;

import ixletec.clustersync.ClusterSyncServer;
import ixletec.clustersync.SyncItem;
import ixletec.jsonserver.JSONCommand;

/**
 *
 *在集群间同步配置时，另一端会用到的命令
 *
 *
 * ***/


public class SyncClusterCmd implements JSONCommand{
	public JSONObject process(JSONObject jsonParam) {
		JSONObject jsonRet = null;
		
		try{
			String id = JSONUtil.getStringValue(jsonParam, "syncid");
			String content = JSONUtil.getStringValue(jsonParam, "content");
			long lModiTime = JSONUtil.getLongValue(jsonParam, "moditime");
			
			SyncItem si = ClusterSyncServer.m_config.findSyncItem(id);
			// An unknown syncid is ignored yet still answered with retcode 0; an exception leaves
			// jsonRet null, which the server answers with 525.
			if(si != null){
				si.syncContent(lModiTime,content);
			}
		
			jsonRet = new JSONObject();
			jsonRet.put("retcode", 0);
		}catch(Exception e){
			e.printStackTrace();
		}
		
		return jsonRet;
	}
}
