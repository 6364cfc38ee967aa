/*
 * Holds one service endpoint of a cluster node: the owning node id, server IP, service name, port,
 * and login name and password, as plain get/set pairs. The string getters turn null into an empty
 * string, so callers that serialise these values never see null. The two int fields read 0 until
 * they are set.
 */
package dorvetix.cluster;

public class NodeItemDetail {
	private int nodeId;
	private String serverIp;
	private String service;
	private int port;
	private String serverUserName;
	private String serverPassword;

	public int getNodeId() {
		return nodeId;
	}

	public void setNodeId(int nodeId) {
		this.nodeId = nodeId;
	}
	
	public String getServerIp() {
		// The field itself stays null. Only the getter substitutes "", and the other three string
		// getters do the same.
		if(serverIp == null) {
			return "";
		}
		return serverIp;
	}

	public void setServerIp(String serverIp) {
		this.serverIp = serverIp;
	}

	public String getService() {
		if(service == null) {
			return "";
		}
		return service;
	}

	public void setService(String service) {
		this.service = service;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public String getServerUserName() {
		if(serverUserName == null) {
			return "";
		}
		return serverUserName;
	}

	public void setServerUserName(String serverUserName) {
		this.serverUserName = serverUserName;
	}

	public String getServerPassword() {
		if(serverPassword == null) {
			return "";
		}
		return serverPassword;
	}
	
	public void setServerPassword(String serverPassword) {
		this.serverPassword = serverPassword;
	}
}
