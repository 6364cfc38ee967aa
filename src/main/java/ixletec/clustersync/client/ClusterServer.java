/*
 * Connection details for one peer cluster server, read by OtherClusterServers.
 */
package ixletec.clustersync.client;

/**
 *
 *用于记录集群，指向其他集群服务器的连接信息
 *
 * ***/


public class ClusterServer {
	public String m_ip = null;
	public int m_port = 0;
	public String m_username = "";
	public String m_password = "";
}
