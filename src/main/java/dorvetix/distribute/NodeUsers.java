/*
 * Keeps one shared list of the accounts that live on other nodes, read from their XML file and
 * rebuilt whenever the file's modification time changes. Lookup by name and domain goes through a
 * lower-case hash index, while the ordered list serves paging, deletion by key and save. The
 * instance methods synchronize on the object, and getNodeUsers synchronizes on the class. A save
 * changes the file time, so the next getNodeUsers reads the file again into a new instance.
 */
package dorvetix.distribute;

import java.io.File;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import dorvetix.util.ConfParam;
import dorvetix.util.Param;
import dorvetix.util.SysConts;
import dorvetix.util.Util;
import dorvetix.web.MailMain;

/**
 * The accounts that live on other nodes, held in conf/distribute_users.xml of the mail-server
 * home: &lt;USERS&gt;&lt;USER&gt;&lt;IP/&gt;&lt;USERNAME/&gt;&lt;DOMAIN/&gt;&lt;/USER&gt;...&lt;/USERS&gt;.
 */
public class NodeUsers {
	private static NodeUsers s_nodeusers = null;

	/**
	 * Starts at -1; File.lastModified gives 0 for a missing file, so the two never match before
	 * the first build.
	 */
	private static long s_lModified = -1;

	/**
	 * The users in file order; htUsers indexes the same User objects.
	 */
	private ArrayList alUsers = new ArrayList();

	/** username@domain (lower case) -> User */
	private Hashtable htUsers = new Hashtable();

	private static String getFile() {
		return MailMain.s_config.getMailServerPath() + SysConts.FILE_SEPARATOR + "conf" + SysConts.FILE_SEPARATOR
			+ "distribute_users.xml";
	}

	/** The shared list, read again when the file has changed. */
	public static synchronized NodeUsers getNodeUsers() {
		long lModified = new File(getFile()).lastModified();
		// A missing file gives time 0, so an empty instance is built once and then kept until the
		// file appears.
		if (s_nodeusers == null || lModified != s_lModified) {
			// The new instance is filled completely before it is published, so callers never see a
			// half-read list.
			NodeUsers nu = new NodeUsers();
			nu.init();
			s_nodeusers = nu;
			s_lModified = lModified;
		}
		return s_nodeusers;
	}

	private void init() {
		ConfParam cp = new ConfParam();
		if (cp.Open(getFile()) != 0) {
			return;
		}
		Vector v = cp.GetParamVt("USERS.USER");
		for (int i = 0; v != null && i < v.size(); i++) {
			Param p = (Param) v.get(i);
			User user = new User();
			user.ip = NodeList.sub(p, "IP");
			user.username = NodeList.sub(p, "USERNAME").toLowerCase();
			user.domain = NodeList.sub(p, "DOMAIN").toLowerCase();
			// Entries without a username are skipped; an empty domain is allowed and gives a key
			// such as "bob@".
			if (user.username.length() > 0) {
				alUsers.add(user);
				// When username@domain repeats, both entries stay in alUsers, but the hash keeps
				// the later one.
				htUsers.put(user.username + "@" + user.domain, user);
			}
		}
	}

	public synchronized User findUser(String username, String domain) {
		if (username == null || domain == null) {
			return null;
		}
		return (User) htUsers.get(username.toLowerCase() + "@" + domain.toLowerCase());
	}

	/** Removes the users of these keys (ip|username|domain). */
	public synchronized void delete(String[] userkeys) {
		for (int k = 0; userkeys != null && k < userkeys.length; k++) {
			// The loop walks backwards so that removing index i does not shift the next entry to
			// be checked; keys must match the stored IP and lower-case name exactly.
			for (int i = alUsers.size() - 1; i >= 0; i--) {
				User user = (User) alUsers.get(i);
				if (user.getUserKey().equals(userkeys[k])) {
					alUsers.remove(i);
					htUsers.remove(user.username + "@" + user.domain);
				}
			}
		}
	}

	public synchronized void save() throws Exception {
		StringBuffer sb = new StringBuffer();
		sb.append("<?xml version=\"1.0\" encoding=\"" + SysConts.New_FileCharSet + "\"?>\r\n");
		sb.append("<USERS>\r\n");
		for (int i = 0; i < alUsers.size(); i++) {
			User user = (User) alUsers.get(i);
			sb.append("  <USER><IP>" + NodeList.esc(user.ip) + "</IP><USERNAME>" + NodeList.esc(user.username)
				+ "</USERNAME><DOMAIN>" + NodeList.esc(user.domain) + "</DOMAIN></USER>\r\n");
		}
		sb.append("</USERS>\r\n");
		if (!Util.lockWrite(getFile(), sb, SysConts.New_FileCharSet)) {
			throw new Exception("can't write " + getFile());
		}
	}

	/**
	 * One page of the users whose name contains username (all for ""), as
	 * {"ret_code":0,"total":n,"items":[{userkey,ip,username,domain}...]}.
	 */
	public synchronized JSONObject find(int startindex, int perpage, String username) {
		String sFind = username == null ? "" : username.trim().toLowerCase();
		ArrayList al = new ArrayList();
		for (int i = 0; i < alUsers.size(); i++) {
			User user = (User) alUsers.get(i);
			if (sFind.length() == 0 || (user.username + "@" + user.domain).indexOf(sFind) >= 0) {
				al.add(user);
			}
		}
		JSONObject jo = new JSONObject();
		try {
			JSONArray ja = new JSONArray();
			// Paging works as in NodeList.find, but counts over the matched users.
			int iEnd = perpage > 0 ? Math.min(al.size(), startindex + perpage) : al.size();
			for (int i = Math.max(0, startindex); i < iEnd; i++) {
				User user = (User) al.get(i);
				JSONObject ju = new JSONObject();
				ju.put("userkey", user.getUserKey());
				ju.put("ip", user.ip);
				ju.put("username", user.username);
				ju.put("domain", user.domain);
				ja.put(ju);
			}
			jo.put("ret_code", 0);
			jo.put("total", al.size());
			jo.put("items", ja);
		} catch (JSONException e) {
		}
		return jo;
	}
}
