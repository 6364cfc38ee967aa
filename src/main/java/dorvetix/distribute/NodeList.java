/*
 * Loads the distributed-installation nodes from their XML file into alNodes, lets callers look
 * them up, remove them by IP or page through them as JSON, and writes the whole list back with
 * save. init rebuilds the list from disk, so edits made to alNodes since the last save are lost on
 * the next init. Passwords are decoded on load and encoded again on save, so alNodes holds them in
 * plain form, and find never sends them.
 */
package dorvetix.distribute;

import java.util.ArrayList;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import dorvetix.util.ConfParam;
import dorvetix.util.Param;
import dorvetix.util.Password;
import dorvetix.util.SysConts;
import dorvetix.util.Util;
import dorvetix.web.MailMain;
import dorvetix.web.MailSession;

/**
 * The nodes of the distributed installation, held in conf/distribute_nodes.xml of the
 * mail-server home:
 * <pre>
 * &lt;NODES&gt;&lt;NODE&gt;&lt;IP/&gt;&lt;PORT/&gt;&lt;PRIORITY/&gt;&lt;DESC/&gt;&lt;USERNAME/&gt;&lt;PASSWORD/&gt;&lt;ENABLE/&gt;&lt;SENDOUTSIDE/&gt;&lt;/NODE&gt;...&lt;/NODES&gt;
 * </pre>
 * The password is kept encoded with Password.encode.
 */
public class NodeList {
	/**
	 * Holds Node objects in file order; init replaces the whole list rather than adding to it.
	 */
	public ArrayList alNodes = new ArrayList();

	static String getFile() {
		return MailMain.s_config.getMailServerPath() + SysConts.FILE_SEPARATOR + "conf" + SysConts.FILE_SEPARATOR
			+ "distribute_nodes.xml";
	}

	/**
	 * The list is emptied first, so a file that cannot be opened leaves no nodes rather than the
	 * previous ones.
	 */
	public void init() {
		alNodes = new ArrayList();
		ConfParam cp = new ConfParam();
		if (cp.Open(getFile()) != 0) {
			return;
		}
		Vector v = cp.GetParamVt("NODES.NODE");
		for (int i = 0; v != null && i < v.size(); i++) {
			Param p = (Param) v.get(i);
			Node node = new Node();
			node.ip = sub(p, "IP");
			node.port = sub(p, "PORT");
			node.priority = sub(p, "PRIORITY");
			node.desc = sub(p, "DESC");
			node.username = sub(p, "USERNAME");
			node.password = Password.decode(sub(p, "PASSWORD"));
			// enable is normalised to exactly "true" or "false", however the file spells it.
			node.enable = Util.getBool4String(sub(p, "ENABLE")) ? "true" : "false";
			node.sendoutside = Util.getBool4String(sub(p, "SENDOUTSIDE"));
			// A node without an IP is dropped, because the IP is the key that findNode and delete
			// match on.
			if (node.ip.length() > 0) {
				alNodes.add(node);
			}
		}
	}

	/**
	 * Returns a missing child as "" and trims every value; NodeUsers uses this helper too.
	 */
	static String sub(Param p, String name) {
		String s = p.getSubParamString(name);
		return s == null ? "" : s.trim();
	}

	/**
	 * The argument is trimmed and compared exactly with the stored IPs, which sub already trimmed;
	 * the first match wins, and a null IP finds nothing.
	 */
	public Node findNode(String ip) {
		if (ip == null) {
			return null;
		}
		for (int i = 0; i < alNodes.size(); i++) {
			Node node = (Node) alNodes.get(i);
			if (node.ip.equals(ip.trim())) {
				return node;
			}
		}
		return null;
	}

	/**
	 * Unknown IPs are skipped, and each IP removes at most one node, the first that findNode
	 * returns.
	 */
	public void delete(String[] ips) {
		for (int k = 0; ips != null && k < ips.length; k++) {
			Node node = findNode(ips[k]);
			if (node != null) {
				alNodes.remove(node);
			}
		}
	}

	/**
	 * Rewrites the entire file from alNodes; sendoutside goes out as the literal true or false,
	 * and a failed lockWrite becomes an exception.
	 */
	public synchronized void save() throws Exception {
		StringBuffer sb = new StringBuffer();
		sb.append("<?xml version=\"1.0\" encoding=\"" + SysConts.New_FileCharSet + "\"?>\r\n");
		sb.append("<NODES>\r\n");
		for (int i = 0; i < alNodes.size(); i++) {
			Node node = (Node) alNodes.get(i);
			sb.append("  <NODE>\r\n");
			sb.append("    <IP>" + esc(node.ip) + "</IP>\r\n");
			sb.append("    <PORT>" + esc(node.port) + "</PORT>\r\n");
			sb.append("    <PRIORITY>" + esc(node.priority) + "</PRIORITY>\r\n");
			sb.append("    <DESC>" + esc(node.desc) + "</DESC>\r\n");
			sb.append("    <USERNAME>" + esc(node.username) + "</USERNAME>\r\n");
			sb.append("    <PASSWORD>" + esc(Password.encode(node.password)) + "</PASSWORD>\r\n");
			sb.append("    <ENABLE>" + esc(node.enable) + "</ENABLE>\r\n");
			sb.append("    <SENDOUTSIDE>" + node.sendoutside + "</SENDOUTSIDE>\r\n");
			sb.append("  </NODE>\r\n");
		}
		sb.append("</NODES>\r\n");
		if (!Util.lockWrite(getFile(), sb, SysConts.New_FileCharSet)) {
			throw new Exception("can't write " + getFile());
		}
	}

	/**
	 * Null becomes "", and other values are passed through Util.htmlspecialchars before being
	 * placed in the XML.
	 */
	static String esc(String s) {
		return Util.htmlspecialchars(s == null ? "" : s, false, false);
	}

	/**
	 * One page of the nodes (perpage 0 or less: all from startindex) as
	 * {"ret_code":0,"total":n,"items":[{ip,port,priority,desc,username,enable,sendoutside}...]}.
	 * The passwords are not sent.
	 */
	public JSONObject find(MailSession ms, int startindex, int perpage) {
		JSONObject jo = new JSONObject();
		try {
			JSONArray ja = new JSONArray();
			// With 25 nodes, startindex 20 and perpage 10, iEnd is min(25, 30) = 25, so items 20
			// to 24 are sent; with startindex -5 and perpage 10, iEnd is 5, so items 0 to 4 are
			// sent.
			int iEnd = perpage > 0 ? Math.min(alNodes.size(), startindex + perpage) : alNodes.size();
			for (int i = Math.max(0, startindex); i < iEnd; i++) {
				Node node = (Node) alNodes.get(i);
				JSONObject jn = new JSONObject();
				jn.put("ip", node.ip);
				jn.put("port", node.port);
				jn.put("priority", node.priority);
				jn.put("desc", node.desc);
				jn.put("username", node.username);
				jn.put("enable", node.enable);
				jn.put("sendoutside", node.sendoutside);
				ja.put(jn);
			}
			jo.put("ret_code", 0);
			jo.put("total", alNodes.size());
			jo.put("items", ja);
		} catch (JSONException e) {
		}
		return jo;
	}
}
