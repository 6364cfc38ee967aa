/*
 * Holds the configured peer servers as ClusterServer entries; initConnect registers each one with
 * SyncClient in list order, so ExeSync can later sync to them.
 */
package ixletec.clustersync.client;

import java.util.ArrayList;

/**
 *
 *连接集群用到的主类
 *
 * ***/


public class OtherClusterServers {
	public ArrayList m_alClusterServer = new ArrayList();
	
	/**
	 * 初始化到集群的所有连接
	 * */
	public void initConnect(){
		int iSize = m_alClusterServer.size();
		for(int i = 0; i < iSize; i++){
			ClusterServer cs = (ClusterServer)m_alClusterServer.get(i);
			SyncClient.addClustServer(cs.m_ip, cs.m_port, cs.m_username, cs.m_password);
		}
	}
}
