/*
 * Holds one cluster node's identity and API access settings, plus its server details keyed by
 * service name; the string getters return an empty string in place of null.
 */
package dorvetix.cluster;

import java.util.Hashtable;

public class NodeItem {
	private int nodeId;
	private String nodeName;
	private String apiUrl;
	private String apiUsername;
	private String apiPassword;
	/**
	 * Details are stored per service name, so adding a second detail with the same service
	 * replaces the first. Because this is a Hashtable, a null service name throws
	 * NullPointerException.
	 */
	private Hashtable m_hsNodeItemDetail = new Hashtable();

	public void addNodeItemDetail(NodeItemDetail nid) {
		m_hsNodeItemDetail.put(nid.getService(), nid);
	}

	/**
	 * Returns null when no detail has been added for that service.
	 */
	public NodeItemDetail getNodeItemDetail(String serviceName) {
		return (NodeItemDetail) m_hsNodeItemDetail.get(serviceName);
	}

	public int getNodeId() {
		return nodeId;
	}

	public void setNodeId(int nodeId) {
		this.nodeId = nodeId;
	}

	public String getNodeName() {
		if (nodeName == null)
			return "";
		else
			return nodeName;
	}

	public void setNodeName(String nodeName) {
		this.nodeName = nodeName;
	}

	public String getApiUrl() {
		if (apiUrl == null)
			return "";
		else
			return apiUrl;
	}

	public void setApiUrl(String apiUrl) {
		this.apiUrl = apiUrl;
	}

	public String getApiUsername() {
		if (apiUsername == null)
			return "";
		else
			return apiUsername;
	}

	public void setApiUsername(String apiUsername) {
		this.apiUsername = apiUsername;
	}

	public String getApiPassword() {
		if (apiPassword == null)
			return "";
		else
			return apiPassword;
	}

	public void setApiPassword(String apiPassword) {
		this.apiPassword = apiPassword;
	}
}
