/*
 * Serves the cluster admin requests that list, add, update and delete cluster nodes and the
 * per-service detail rows under each node, and keeps a static in-memory node cache for service
 * lookups. Each request handler first requires a session and a logged-in user. It then reads its
 * parameters, writes a log line in the configured language, calls NodeDaoUtil, and answers either
 * as an AJAX result or by forwarding to an info page, as bAjax selects. The cache is filled only
 * by initCacheNodes and is not touched by the add and delete handlers here. The user-to-node
 * mapping is delegated to UserNodeManager.
 */
package dorvetix.cluster;

import java.io.IOException;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import dorvetix.ajax.util.AjaxUtil;
import dorvetix.info.XInfo;
import org.json.JSONArray;
import org.json.JSONObject;
import dorvetix.util.TMConfig;
import dorvetix.util.Util;
import dorvetix.web.MailMain;
import dorvetix.web.MailSession;
import dorvetix.web.ServerConf;
import dorvetix.web.UserInfo;
import dorvetix.web.WebUtil;

public class NodeManager {

	/**
	 * Returns one page of nodes together with the overall count. The DAO result map must carry the
	 * page under "nodes" and the unpaged count under "total".
	 */
	public static void getNodeList(boolean bAjax, HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException {
		// to check login			
		MailSession ms = WebUtil.getms(request, response);
		// There are two separate guards. No session gives info.nologin, and a session without user
		// info gives info.loginfail. Every handler repeats this pattern and returns before any DAO
		// call.
		if (ms == null) {	
			if(bAjax)
			{
				AjaxUtil.ajaxFail(request, response, "info.nologin", null);
			}else
			{
				XInfo.gotoInfo(null, request, response, "info.nologin", null, 0);
			}
			return;
		}

		UserInfo userinfo = ms.userinfo;
		if (userinfo == null) {		
			if(bAjax)
			{
				AjaxUtil.ajaxFail(request, response, "info.loginfail", null);
			}else
			{
				XInfo.gotoInfo(null, request, response, "info.loginfail", null, 0);
			}			
			return;
		}

		String startindex = WebUtil.getParameter(request, bAjax, "startindex");
		String perpage = WebUtil.getParameter(request, bAjax, "perpage");
		// Both paging values are read through WebUtil.getParameter, with bAjax choosing how the
		// request is read, and are then converted by Util.getInt4String before being passed
		// unchanged to selectNodeItem.
		int iStart = Util.getInt4String(startindex);
		int iPerPage = Util.getInt4String(perpage);
		Map result = NodeDaoUtil.selectNodeItem(iStart,iPerPage);
		List<NodeItem>  nodes = (List) result.get("nodes");
		// Unboxing throws NullPointerException if the map has no "total" entry, so the DAO must
		// always supply it.
		int iTotal = (Integer) result.get("total");

		// The log language follows ServerConf.i_LOG_LANGUAGE. Both branches log the same event
		// under the same id, so only the text differs.
		if (ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE) {
			MailMain.s_log.log(ms.session_id, 2, 1310121503, "获取集群节点列表成功 total = " + iTotal);
    	}else{
    		MailMain.s_log.log(ms.session_id, 2, 1310121503, "cluster node  list total = " + iTotal);
    	} 	
		
		Hashtable hsValues = new Hashtable();
		JSONObject jsonO = null;
		JSONArray jsonA = new JSONArray();
		// A null list still produces an empty items array next to the total, so the AJAX reply
		// carries both keys either way.
		if (nodes != null) {
			try {
				int iSize = nodes.size();
				NodeItem node = null;
				for (int i = 0; i < iSize; i++) {
					jsonO = new JSONObject();
					node = nodes.get(i);					
					// Each item exposes id, name, API URL, and API username and password exactly
					// as the DAO returned them.
					jsonO.put("nodeId", node.getNodeId());
					jsonO.put("nodeName", node.getNodeName());
					jsonO.put("apiUrl", node.getApiUrl());		
					jsonO.put("apiUsername", node.getApiUsername());
					jsonO.put("apiPassword", node.getApiPassword());
					jsonA.put(jsonO);
				}
    			
			} catch (Exception e) {
				// A JSON failure is only printed. Rows added before it are still sent, and the
				// reply still reports success.
				e.printStackTrace();
			}
		}
		
		hsValues.put("items", jsonA);
		hsValues.put("total", iTotal);
		if (bAjax) {
			AjaxUtil.ajaxSuccess(request, response, "info.ajax.success", null, hsValues);
		} else {
			// The page path forwards to a generic success page and does not use hsValues.
			XInfo.gotoInfo(null, request, response, "common.success", null, 0);
		}
	}
	
	/**
	 * Deletes every node whose id arrives in the repeated nodeId parameter, with one DAO call per
	 * id. Only the last call's return value decides the reply. If no ids are sent, iRet stays -1
	 * and the reply is a failure.
	 */
	public static void delNode(boolean bAjax, HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException {
		//to check login
		MailSession ms = WebUtil.getms(request, response);
		if (ms == null) {	
			if(bAjax)
			{
				AjaxUtil.ajaxFail(request, response, "info.nologin", null);
			}else
			{
				XInfo.gotoInfo(null, request, response, "info.nologin", null, 0);
			}
			return;
		}

		UserInfo userinfo = ms.userinfo;
		if (userinfo == null) {		
			if(bAjax)
			{
				AjaxUtil.ajaxFail(request, response, "info.loginfail", null);
			}else
			{
				XInfo.gotoInfo(null, request, response, "info.loginfail", null, 0);
			}			
			return;
		}
		
		// getParameterValues returns every value of the repeated parameter, or null when none is
		// sent.
		String [] nodeIds = request.getParameterValues("nodeId");

		if (ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE) {
			MailMain.s_log.log(ms.session_id, 2, 1310121505, "删除集群节点 ");
    	}else{
    		MailMain.s_log.log(ms.session_id, 2, 1310121505, "delete cluster node ");
    	}
		
		int iRet = -1;
		String nodeId = "";
		
		NodeItem node = null;
		if(nodeIds!=null){		
			for(int i=0; i< nodeIds.length; i++ ){
				node = new NodeItem();
				nodeId = nodeIds[i];
				node.setNodeId(Util.getInt4String(nodeId));
				iRet = NodeDaoUtil.delNode(node);
			}
		}

		if (iRet == 0) {
			if (bAjax) {
				AjaxUtil.ajaxSuccess(request, response, "info.ajax.success",
						null);
			} else {
				XInfo.gotoInfo(null, request, response, "common.success", null,
						0);
			}
		} else {
			if (bAjax) {
				AjaxUtil.ajaxFail(request, response, "info.ajax.fail", null);
			} else {
				XInfo.gotoInfo(null, request, response, "common.fail", null, 0);
			}
		}
	}
	
	/**
	 * Returns one page of the service rows of a single node. The DAO result map must hold the rows
	 * under "nodeDetails" and the count under "total".
	 */
	public static void getNodeDetailList(boolean bAjax, HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException {
		// to check login			
		MailSession ms = WebUtil.getms(request, response);
		if (ms == null) {		
			if(bAjax)
			{
				AjaxUtil.ajaxFail(request, response, "info.nologin", null);
			}else
			{
				XInfo.gotoInfo(null, request, response, "info.nologin", null, 0);
			}
			return;
		}

		UserInfo userinfo = ms.userinfo;
		if (userinfo == null) {		
			if(bAjax)
			{
				AjaxUtil.ajaxFail(request, response, "info.loginfail", null);
			}else
			{
				XInfo.gotoInfo(null, request, response, "info.loginfail", null, 0);
			}	
			return;
		}

		String startindex = WebUtil.getParameter(request, bAjax, "startindex");
		String perpage = WebUtil.getParameter(request, bAjax, "perpage");
		String nodeId = WebUtil.getParameter(request, bAjax, "nodeId");
		int iStart = Util.getInt4String(startindex);
		int iPerPage = Util.getInt4String(perpage);
		// iNodeId restricts the DAO query to that node's rows, and the raw text is what gets
		// logged.
		int iNodeId = Util.getInt4String(nodeId);
		
		Map result = NodeDaoUtil.selectNodeItemDetail(iStart,iPerPage,iNodeId);
		List<NodeItemDetail>  details = (List)result.get("nodeDetails");
		int total = (Integer)result.get("total");

		if (ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE) {
			MailMain.s_log.log(ms.session_id, 2, 1310121506, "获取集群节点 nodeId = " + nodeId + " 详细信息");
    	}else{
    		MailMain.s_log.log(ms.session_id, 2, 1310121506, "get cluster node detail nodeId = " + nodeId );
    	} 			
		
		Hashtable hsValues = new Hashtable();
		JSONObject jsonO = null;			
		JSONArray jsonA = new JSONArray();	
		try {	
			if (details != null) {						
				int iSize = details.size();	
				NodeItemDetail detail = null;
				for (int i = 0; i < iSize; i++) {
					detail = details.get(i);
					jsonO = new JSONObject();	
					jsonO.put("serverIp", detail.getServerIp());
					jsonO.put("service", detail.getService());
					// The port is written as a JSON number, while the other fields are strings.
					jsonO.put("port", detail.getPort());
					String username = detail.getServerUserName();
					if(username == null) {
						jsonO.put("serverUserName", "");
					} else {
						jsonO.put("serverUserName", username);
					}
					String password = detail.getServerPassword();
					if(password == null) {
						jsonO.put("serverPassword", "");
					} else {
						jsonO.put("serverPassword", password);
					}		
					jsonA.put(jsonO);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}		
		// As in getNodeList, items and total are always placed in hsValues, even when details is
		// null or building it failed part way.
		hsValues.put("items", jsonA);
		hsValues.put("total", total);
		if (bAjax) {
			AjaxUtil.ajaxSuccess(request, response, "info.ajax.success", null, hsValues);
		} else {
			XInfo.gotoInfo(null, request, response, "common.success", null, 0);
		}	    
	}
	
	public static void delNodeDetail(boolean bAjax, HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException {
		//to check login
		MailSession ms = WebUtil.getms(request, response);
		if (ms == null) {						
			if(bAjax)
			{
				AjaxUtil.ajaxFail(request, response, "info.nologin", null);
			}else
			{
				XInfo.gotoInfo(null, request, response, "info.nologin", null, 0);
			}
			return;
		}

		UserInfo userinfo = ms.userinfo;
		if (userinfo == null) {			
			if(bAjax)
			{
				AjaxUtil.ajaxFail(request, response, "info.loginfail", null);
			}else
			{
				XInfo.gotoInfo(null, request, response, "info.loginfail", null, 0);
			}	
			return;
		}
		
		String nodeId = request.getParameter("nodeId");
		String[] serverIp = request.getParameterValues("serverIp");
		int iNodeId = Util.getInt4String(nodeId);

		int iRet = -1;
		String ips = "";
		NodeItemDetail detail = null;

		if (ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE) {
			// Arrays.toString prints "null" when no serverIp was sent, so this log call cannot
			// fail on a missing parameter.
			MailMain.s_log.log(ms.session_id, 2, 1310121508, "删除集群节点 nodeId = " + nodeId+ " 详细信息 server=" + Arrays.toString(serverIp));
    	}else{
    		MailMain.s_log.log(ms.session_id, 2, 1310121508, "delete cluster node detail nodeId = " + nodeId + "server=" + Arrays.toString(serverIp) );
    	} 
		if (serverIp != null) {
			int index = -1;
			for(int i = 0; i < serverIp.length; i++) {
				ips = serverIp[i];
				detail = new NodeItemDetail();
				// The split is at the first comma, so everything after it goes to the port
				// conversion. A value without a comma is skipped without a DAO call and leaves
				// iRet unchanged.
				index = ips.indexOf(",");
				if(index > -1) {
					detail.setServerIp(ips.substring(0,index));
					detail.setPort(Util.getInt4String(ips.substring(index+1, ips.length())));
					detail.setNodeId(iNodeId);
					iRet = NodeDaoUtil.delNodeDetail(detail);	
				}				
			}
		}
		
		// Only the last DAO return value decides the reply. iRet stays -1, which means failure,
		// when nothing was sent or no value contained a comma.
		if (iRet == 0) {
			if (bAjax) {
				AjaxUtil.ajaxSuccess(request, response, "info.ajax.success",
						null);
			} else {
				XInfo.gotoInfo(null, request, response, "common.success", null,
						0);
			}
		} else {
			if (bAjax) {
				AjaxUtil.ajaxFail(request, response, "info.ajax.fail", null);
			} else {
				XInfo.gotoInfo(null, request, response, "common.fail", null, 0);
			}
		}
	}
	
	/**
	 * Inserts a node when subtype is "add" and updates it for any other value, including a missing
	 * subtype. This form reads the lower-case names nodeid, nodename and apiurl, unlike the nodeId
	 * used by the other handlers.
	 */
	public static void addNode(boolean bAjax, HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException {		
		MailSession ms = WebUtil.getms(request, response);
		if (ms == null) {		
			if(bAjax)
			{
				AjaxUtil.ajaxFail(request, response, "info.nologin", null);
			}else
			{
				XInfo.gotoInfo(null, request, response, "info.nologin", null, 0);
			}			
			return;
		}
		
		UserInfo userinfo = ms.userinfo;
		if (userinfo == null) {			
			if(bAjax)
			{
				AjaxUtil.ajaxFail(request, response, "info.loginfail", null);
			}else
			{
				XInfo.gotoInfo(null, request, response, "info.loginfail", null,0);
			}	
			return;
		}		
		
		String nodeId = WebUtil.getParameter(request, bAjax, "nodeid");
		String nodeName = WebUtil.getParameter(request, bAjax, "nodename");
		String apiUrl = WebUtil.getParameter(request, bAjax, "apiurl");
		String apiUserName = WebUtil.getParameter(request, bAjax, "apiUserName");
		String apiPassword = WebUtil.getParameter(request, bAjax, "apiPassword");
		String subType = WebUtil.getParameter(request, bAjax, "subtype");
		
		int iNodeId = Util.getInt4String(nodeId);
		NodeItem node = null;
		// The initial 0 never reaches the reply, because either insertNode or updateNode always
		// overwrites it.
		int iRet = 0;

		if (ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE) {
			MailMain.s_log.log(ms.session_id, 2, 1310121510, "添加集群节点 nodeId = " + nodeId);
    	}else{
    		MailMain.s_log.log(ms.session_id, 2, 1310121510, "add cluster node  nodeId = " + nodeId );
    	} 				
			node = new NodeItem();
			node.setNodeId(iNodeId);
			node.setNodeName(nodeName);
			node.setApiPassword(apiPassword);
			node.setApiUrl(apiUrl);
			node.setApiUsername(apiUserName);
			
			// equals is called on the literal, so a null subtype is simply not "add" and selects
			// the update branch.
			if("add".equals(subType)){
				iRet = NodeDaoUtil.insertNode(node);	
			} else {
				iRet = NodeDaoUtil.updateNode(node);	
			}
		
		if (iRet == 0) {
			if (bAjax) {
				AjaxUtil.ajaxSuccess(request, response, "info.ajax.success",
						null);
			} else {
				XInfo.gotoInfo(null, request, response, "common.success", null,
						0);
			}
		} else if(3 == iRet){
			if (bAjax) {
				AjaxUtil.ajaxFail(request, response, "info.clusterexist",
						null);
			} else {
				XInfo.gotoInfo(null, request, response, "common.fail", null,
						0);
			}
		}
		else {
			if (bAjax) {
				AjaxUtil.ajaxFail(request, response, "info.ajax.fail", null);
			} else {
				XInfo.gotoInfo(null, request, response, "common.fail", null, 0);
			}
		}
	}
	/**
	 * Uses the same add-or-update switch as addNode, applied to one service row of a node. The
	 * port text is converted to int before storing. The username and password pass through as
	 * received.
	 */
	public static void addNodeDetail(boolean bAjax, HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException {
		
		MailSession ms = WebUtil.getms(request, response);
		if (ms == null) {						
			if(bAjax)
			{
				AjaxUtil.ajaxFail(request, response, "info.nologin", null);
			}else
			{
				XInfo.gotoInfo(null, request, response, "info.nologin", null, 0);
			}
			return;
		}
		
		UserInfo userinfo = ms.userinfo;
		if (userinfo == null) {					
			if(bAjax)
			{
				AjaxUtil.ajaxFail(request, response, "info.loginfail", null);
			}else
			{
				XInfo.gotoInfo(null, request, response, "info.loginfail", null, 0);
			}	
			return;
		}	
		String serverIp = WebUtil.getParameter(request, bAjax, "serverIp");
		String nodeId = WebUtil.getParameter(request, bAjax, "nodeId");
		String service = WebUtil.getParameter(request, bAjax, "service");
		String port = WebUtil.getParameter(request, bAjax, "port");
		String subType = WebUtil.getParameter(request, bAjax, "subtype");
		String serverUserName = WebUtil.getParameter(request, bAjax, "serverUserName");
		String serverPassword = WebUtil.getParameter(request, bAjax, "serverPassword");
		
		int iNodeId = Util.getInt4String(nodeId);	
		int iPort = Util.getInt4String(port);	
		int iRet = 0;		
		
		if (ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE) {
			MailMain.s_log.log(ms.session_id, 2, 1310121512, "添加集群节点详细信息 nodeId = " + nodeId);
    	}else{
    		MailMain.s_log.log(ms.session_id, 2, 1310121512, "add cluster node detail  nodeId = " + nodeId );
    	}
		// Fields left unset keep their defaults, and the getters hand "" to the DAO for any null
		// string parameter.
		NodeItemDetail itemDetail = new NodeItemDetail();
		itemDetail.setNodeId(iNodeId);
		itemDetail.setPort(iPort);
		itemDetail.setServerIp(serverIp);
		itemDetail.setService(service);
		itemDetail.setServerUserName(serverUserName);
		itemDetail.setServerPassword(serverPassword);
		if("add".equals(subType)){
			iRet = NodeDaoUtil.insertNodeDetail(itemDetail);		
		} else {
			iRet = NodeDaoUtil.updateNodeDetail(itemDetail);	
		}
		
		if (iRet == 0) {
			if (bAjax) {
				AjaxUtil.ajaxSuccess(request, response, "info.ajax.success",
						null);
			} else {
				XInfo.gotoInfo(null, request, response, "common.success", null,
						0);
			}
		}else if(3 == iRet){
			if (bAjax) {
				AjaxUtil.ajaxFail(request, response, "info.clusterdetailexist",
						null);
			} else {
				XInfo.gotoInfo(null, request, response, "common.fail", null,
						0);
			}
		} else {
			if (bAjax) {
				AjaxUtil.ajaxFail(request, response, "info.ajax.fail", null);
			} else {
				XInfo.gotoInfo(null, request, response, "common.fail", null, 0);
			}
		}
	}

	/**
	 * Maps a node id, as a decimal string, to its NodeItem. Each single Hashtable call is
	 * synchronized, but the clear and reload in initCacheNodes are two steps. A lookup running
	 * between them can therefore find nothing.
	 */
	private static Hashtable m_hsCacheNodes = new Hashtable();
	
	/**
	 * Empties the cache, then refills it through NodeDaoUtil.loadAllNodes. It returns 0 whatever
	 * the load does.
	 */
	public static int initCacheNodes() {
		m_hsCacheNodes.clear();
		NodeDaoUtil.loadAllNodes(m_hsCacheNodes);
		return 0;
	}

	public static NodeItemDetail getNodeItemDetail(int iNodeid, String serviceName) {
		// The int id is turned into a string key with + "", so node 7 is looked up as "7".
		NodeItem ni = (NodeItem) m_hsCacheNodes.get(iNodeid + "");
		// Null means the node is not cached, which is also the result before initCacheNodes has
		// run.
		if (ni == null) {
			return null;
		}
		return ni.getNodeItemDetail(serviceName);
	}		
	
	//返回0，表示获取节点id失败
	public static int getUserNodeId(String username,String domain) {
		// The lookup and its per-account caching happen in UserNodeManager.
		return UserNodeManager.getClusternodeId(username, domain);
	}
}
