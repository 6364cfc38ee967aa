/*
 * Keeps one static list of JSON command connections to peer servers: addClustServer appends one
 * per peer, and sync sends an item's id, modification time and content to each connection in list
 * order as a synccluster command, whose parameter keys SyncClusterCmd reads on the receiving side.
 */
package ixletec.clustersync.client;

import java.util.ArrayList;

import org.json.JSONObject;
import dorvetix.util.IntObj;
import dorvetix.web.MailMain;

import ixletec.jsonserver.client.CmdJsonHelp;

/**
 *
 *用于同步时向集群的客户端
 *
 *
 * ***/


public class SyncClient {
	private static ArrayList m_alCjh = new ArrayList();
	
	/**
	 * 设置一个到集群的连接
	 * */
	public static void addClustServer(String ip, int port, String username, String password){
		// Entries with a null ip, username or password are dropped without logging; the port is
		// not checked.
		if(ip == null) return;
		if(username == null) return;
		if(password == null) return;
		
		CmdJsonHelp cjh = new CmdJsonHelp("SyncClient");
		
		try{
			cjh.setEnv(ip, port, username, password, 3, MailMain.s_log);
		}catch(Exception e){
			e.printStackTrace();
			cjh = null;
		}
		
		MailMain.s_log.log("0", 2, 12434, "init SyncClient client(" + ip + ":" + port);
		
		m_alCjh.add(cjh);
	}
	
	/**
	 * 对所有的集群连接执行同步
	 * */
	public static int sync(String syncid,long lModiTime, String sbContent){
		// Return values of sync_one are discarded, so callers always get 0; with no peers
		// registered nothing is sent.
		int iSize = m_alCjh.size();
		for(int i = 0; i < iSize; i++){
			CmdJsonHelp cjh = (CmdJsonHelp)m_alCjh.get(i);
			sync_one(cjh, syncid, lModiTime, sbContent);
		}
		
		return 0;
	}
	
	/**
	 * 对一个集群连接执行同步
	 * */
	private static int sync_one(CmdJsonHelp cjh, String syncid,long lModiTime, String sbContent){
		try{
			JSONObject jsonParam = new JSONObject();
			IntObj ioRet = new IntObj();
		
			jsonParam.put("syncid", syncid);
			jsonParam.put("moditime", lModiTime);
			jsonParam.put("content", sbContent.toString());
		
			JSONObject jsonRet = cjh.execute("synccluster", jsonParam, ioRet);
			if(jsonRet == null){
				MailMain.s_log.log("0", 1, 19435, "fail to sync to other cluster server(syncid:" + syncid + ")");
				return 1;
			}
			
			int iRetCode = jsonRet.getInt("retcode");
			// A null reply or a nonzero retcode counts as failure and returns 1; exceptions are
			// only printed and fall through to return 0.
			if(iRetCode != 0){
				MailMain.s_log.log("0", 1, 19436, "fail to sync to other cluster server(syncid:" + syncid + ")");
				return 1;
			}
		
			MailMain.s_log.log("0", 2, 19437, "success to sync to other cluster server(syncid:" + syncid + ")");
		}catch(Exception e){
			e.printStackTrace();
		}
		
		return 0;
	}
}
