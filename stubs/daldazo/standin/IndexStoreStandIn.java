/*
 * Stand-in for the DaldaZo index-store server (the remote mail index and mail trace store that
 * dorvetix.mailindex.mailstore.daldazo.DaldaZoUtil, DaldaZoTrace and DaldaZoApprove reach through
 * daldazo.api; the real server is not to be had). It is the project's own JSON-over-TCP server
 * (ixletec.jsonserver.JSONServer: "login user\tpassword", "cmdjson <len>" + JSON) answering the
 * commands those callers send, with the index and the traces kept in memory: messages per account
 * ("user@domain", or the shared "@@spambox" / "@@virusbox"), each under its msgid with the fields
 * addmsg sent, read back under the names the callers parse (sender -> from, to -> rcpt,
 * messagelen -> size); a message file given with addmsg (msgfile) is read for what the caller left out. Lists
 * give the newest first for up=1 and are paged forward from an offset, as SpamboxDB and VirusBox convert for it.
 * Withdraw only takes the unread mail out of the recipients' index, not their mail files.
 * Run: java daldazo.standin.IndexStoreStandIn <port> <user> <password>
 */
package daldazo.standin;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import dorvetix.mailindex.IndexItemComparator;
import dorvetix.mailindex.mailstore.MailStoreUtil;
import dorvetix.mailstore.index.MSIndexItem;
import dorvetix.mime.Message;
import ixletec.jsonserver.JSONCommand;
import ixletec.jsonserver.JSONServer;

public class IndexStoreStandIn {
	public final JSONServer server = new JSONServer("200 DaldaZo index store stand-in ready");
	/** account -> msgid -> message */
	private final Map<String, LinkedHashMap<String, JSONObject>> boxes = new HashMap<String, LinkedHashMap<String, JSONObject>>();
	private final List<JSONObject> traces = new ArrayList<JSONObject>();

	public static void main(String[] args) throws Exception {
		new IndexStoreStandIn(Integer.parseInt(args[0]), args[1], args[2]);
	}

	public IndexStoreStandIn(int port, String user, String password) throws Exception {
		for (final String cmd : new String[] { "addmsg", "addspamboxmsg", "addvirusboxmsg", "getmsg", "getmsglist",
				"getspamboxmsglist", "getvirusboxmsglist", "getmsgnum", "getfoldersinfo", "getnextmsgid", "getmsgthreadnum",
				"getdistinctuseraccount_box", "setflag", "settag", "delmsg", "delfoldermsg", "patchdelmsg",
				"patchsetresendtime", "close", "dumpmt", "getruninfo", "getthreadtrace", "getapprovetime", "addtrace",
				"getlasttracetype", "gettracedetaillist", "gettracelist", "withdraw" })
			server.addJSONCmd(cmd, new JSONCommand() {
				public JSONObject process(JSONObject p) {
					synchronized (IndexStoreStandIn.this) {
						try {
							return run(cmd, p == null ? new JSONObject() : p);
						} catch (Exception e) {
							return new JSONObject().put("retcode", 9).put("retdesc", String.valueOf(e));
						}
					}
				}
			});
		server.init(port, 20, "127.0.0.1", 600, null, user, password);
	}

	private static long now() {
		return System.currentTimeMillis() / 1000L;
	}

	private LinkedHashMap<String, JSONObject> box(String account) {
		LinkedHashMap<String, JSONObject> m = boxes.get(account);
		if (m == null)
			boxes.put(account, m = new LinkedHashMap<String, JSONObject>());
		return m;
	}

	private static JSONObject ok() {
		return new JSONObject().put("retcode", 0);
	}

	private static String[] ids(Object o) {
		if (o instanceof JSONArray) {
			String[] s = new String[((JSONArray) o).length()];
			for (int i = 0; i < s.length; i++)
				s[i] = ((JSONArray) o).getString(i);
			return s;
		}
		return o == null ? new String[0] : o.toString().split(";");
	}

	/** flag as getmsgnum and the lists take it: -1 all, 0 unread, 1 read, else that flag */
	private static boolean flagMatches(JSONObject m, int flag) {
		int f = m.optInt("flag");
		return flag == -1 || (flag == 1 ? f != 0 : f == flag);
	}

	/** the messages of a box of the folder (null: any), of the flag, with key, within the receive times */
	private List<JSONObject> select(String account, String mbtype, int flag, JSONObject p) {
		String key = p.optString("key", "").trim().toLowerCase();
		List<JSONObject> l = new ArrayList<JSONObject>();
		for (JSONObject m : box(account).values()) {
			if (mbtype != null && !mbtype.equals("") && !mbtype.equals(m.optString("mbtype")))
				continue;
			if (!flagMatches(m, flag))
				continue;
			if (key.length() > 0 && !(m.optString("subject") + "\n" + m.optString("from") + "\n" + m.optString("rcpt"))
					.toLowerCase().contains(key))
				continue;
			if (!contains(m, "from", p.optString("mailfrom")) || !contains(m, "rcpt", p.optString("mailto"))
					|| !contains(m, "subject", p.optString("subject")))
				continue;
			long t = m.optLong("rcpttime");
			if ((p.has("startrcpttime") && t < p.getLong("startrcpttime")) || (p.has("endrcpttime") && t > p.getLong("endrcpttime")))
				continue;
			if (p.has("username") && !p.getString("username").equals(m.optString("username")))
				continue;
			if (p.has("domain") && !p.getString("domain").equals(m.optString("domain")))
				continue;
			l.add(m);
		}
		return l;
	}

	private static boolean contains(JSONObject m, String field, String s) {
		return s.equals("") || m.optString(field).toLowerCase().contains(s.toLowerCase());
	}

	/**
	 * sorted by 0 send time, 1 from, 2 to, 3 subject, 4 size, 5 receive time (as IndexItemComparator); up: the
	 * newest / last first, as the web list shows it and the other stores page it from their end
	 */
	private static void sort(List<JSONObject> l, final int sorttype, final boolean up) {
		Collections.sort(l, (a, b) -> {
			int r;
			switch (sorttype) {
			case IndexItemComparator.IndexItemComparator_FROM: r = a.optString("from").compareToIgnoreCase(b.optString("from")); break;
			case IndexItemComparator.IndexItemComparator_TO: r = a.optString("rcpt").compareToIgnoreCase(b.optString("rcpt")); break;
			case IndexItemComparator.IndexItemComparator_SUBJECT: r = a.optString("subject").compareToIgnoreCase(b.optString("subject")); break;
			case IndexItemComparator.IndexItemComparator_SIZE: r = Long.compare(a.optLong("size"), b.optLong("size")); break;
			case IndexItemComparator.IndexItemComparator_RECEVICEDATE: r = Long.compare(a.optLong("rcpttime"), b.optLong("rcpttime")); break;
			default: r = Long.compare(a.optLong("sendtime"), b.optLong("sendtime"));
			}
			if (r == 0)
				r = a.optString("msgid").compareToIgnoreCase(b.optString("msgid"));
			return up ? -r : r;
		});
	}

	private static JSONObject list(List<JSONObject> l, String listName) {
		JSONObject r = ok().put("items", l.size());
		r.put(listName, new JSONArray(l));
		return r;
	}

	/** what the caller left out is read from the stored mail file, as the server indexes a message file */
	private static void indexFile(JSONObject m, String file) throws Exception {
		if (!new java.io.File(file).isFile())
			return;
		Message msg = new Message(Message.MSG_MAILDIR);
		try {
			int iRet = msg.OpenProfile(file, false);
			if (iRet != 0 && iRet != 100)
				return;
			MSIndexItem ii = MailStoreUtil.Message2MSIndexItem(m.optString("username"), m.optString("domain"),
					m.optString("mbtype"), m.getString("msgid"), msg);
			if (m.optString("from").equals("") && ii.m_sFrom != null)
				m.put("from", ii.m_sFrom);
			if (m.optString("rcpt").equals("") && ii.m_sTo != null)
				m.put("rcpt", ii.m_sTo);
			if (m.optString("subject").equals("") && ii.m_sSubject != null)
				m.put("subject", ii.m_sSubject);
			if (m.optString("message_id").equals("") && ii.m_sMessage_id != null)
				m.put("message_id", ii.m_sMessage_id);
			if (m.optLong("sendtime") <= 0 && ii.m_dMessageDate != null)
				m.put("sendtime", ii.m_dMessageDate.getTime() / 1000L);
			boolean bAttach = !m.has("attach") && ii.m_MSAttachs != null;
			for (int i = 0; bAttach && i < ii.m_MSAttachs.length; i++)
				m.append("attach", new JSONObject().put("contenttype", ii.m_MSAttachs[i].ContentType)
						.put("contentsubtype", ii.m_MSAttachs[i].ContentSubType).put("filename", ii.m_MSAttachs[i].FileName)
						.put("dispositiontype", ii.m_MSAttachs[i].DispositionType).put("size", ii.m_MSAttachs[i].Size));
		} finally {
			msg.Close();
		}
	}

	private JSONObject run(String cmd, JSONObject p) throws Exception {
		String account = p.optString("useraccount");
		if (cmd.equals("addmsg") || cmd.equals("addspamboxmsg") || cmd.equals("addvirusboxmsg")) {
			if (p.optString("msgid").equals(""))
				return new JSONObject().put("retcode", 1).put("retdesc", "no msgid");
			JSONObject m = new JSONObject(p.toString());
			m.put("from", m.remove("sender")).put("rcpt", m.remove("to")).put("size", m.remove("messagelen"));
			JSONArray ja = m.optJSONArray("content");
			for (int i = 0; ja != null && i < ja.length(); i++)
				ja.getJSONObject(i).put("content", ja.getJSONObject(i).remove("filename"));
			if (!m.has("username") && account.indexOf('@') > 0) {
				m.put("username", account.substring(0, account.lastIndexOf('@')));
				m.put("domain", account.substring(account.lastIndexOf('@') + 1));
			}
			if (m.has("msgfile"))
				indexFile(m, m.getString("msgfile"));
			m.put("modifytime", now());
			if (!m.has("rcpttime"))
				m.put("rcpttime", now());
			box(account).put(m.getString("msgid"), m);
			return ok();
		}
		if (cmd.equals("getmsg")) {
			JSONObject m = box(account).get(p.optString("msgid"));
			return m == null ? new JSONObject().put("retcode", 1).put("retdesc", "no such message") : ok().put("msg", m);
		}
		if (cmd.equals("getmsglist") || cmd.equals("getspamboxmsglist") || cmd.equals("getvirusboxmsglist")) {
			if (!cmd.equals("getmsglist"))
				account = cmd.startsWith("getspam") ? "@@spambox" : "@@virusbox";
			// new 0: only unread mails, other: all
			List<JSONObject> l = select(account, p.optString("mbtype", null), p.optInt("new", -1) == 0 ? 0 : -1, p);
			sort(l, p.optInt("sorttype"), p.optInt("up", 1) == 1);
			if (!p.optString("msgid").equals("")) { // the list starts at that mail
				int i = 0;
				while (i < l.size() && !l.get(i).optString("msgid").equals(p.getString("msgid")))
					i++;
				l = l.subList(i, l.size());
			}
			// a page: "items" mails (negative: all) from offset "from" (negative: 0)
			int from = Math.min(Math.max(0, p.optInt("from", 0)), l.size()), items = p.optInt("items", -1);
			return list(l.subList(from, items < 0 ? l.size() : Math.min(l.size(), from + items)), "msglist");
		}
		if (cmd.equals("getmsgnum"))
			return ok().put("num", select(account, p.optString("mbtype", null), p.optInt("flag", -1), p).size());
		if (cmd.equals("getfoldersinfo")) {
			JSONArray folders = p.optJSONArray("folderlist"), out = new JSONArray();
			for (int i = 0; folders != null && i < folders.length(); i++) {
				String f = folders.getString(i);
				int total = select(account, f, -1, p).size(), unread = select(account, f, 0, p).size();
				out.put(new JSONObject().put("mbtype", f).put("new", unread).put("read", total - unread).put("total", total));
			}
			return ok().put("folderlist", out);
		}
		if (cmd.equals("getnextmsgid")) {
			List<JSONObject> l = select(account, p.optString("mbtype", null), p.optInt("new") == 1 ? 0 : -1, p);
			sort(l, p.optInt("sorttype"), p.optInt("up", 1) == 1);
			for (int i = 0; i + 1 < l.size(); i++)
				if (l.get(i).optString("msgid").equals(p.optString("msgid")))
					return ok().put("msgid", l.get(i + 1).getString("msgid"));
			return ok().put("msgid", "");
		}
		if (cmd.equals("getmsgthreadnum")) {
			String tid = p.optString("msgtid");
			JSONObject byId = box(account).get(p.optString("msgid"));
			if (tid.equals("") && byId != null)
				tid = byId.optString("msgtid");
			int n = 0;
			for (JSONObject m : box(account).values())
				if (!tid.equals("") && tid.equals(m.optString("msgtid")))
					n++;
			return ok().put("threadnum", n);
		}
		if (cmd.equals("getdistinctuseraccount_box")) {
			List<String> accounts = new ArrayList<String>();
			for (JSONObject m : select(account, null, -1, p)) {
				String a = m.optString("username") + "@" + m.optString("domain");
				if (!accounts.contains(a))
					accounts.add(a);
			}
			return ok().put("items", accounts.size()).put("useraccountlist", new JSONArray(accounts));
		}
		if (cmd.equals("setflag") || cmd.equals("settag") || cmd.equals("patchsetresendtime")) {
			for (String id : ids(p.opt("msgids"))) {
				JSONObject m = box(account).get(id);
				if (m == null)
					continue;
				if (cmd.equals("setflag"))
					m.put("flag", p.getInt("flag"));
				else if (cmd.equals("settag"))
					m.put("mbtype", p.getString("mbtype"));
				else
					m.put("resendtime", now());
				m.put("modifytime", now());
			}
			return ok();
		}
		if (cmd.equals("delmsg") || cmd.equals("patchdelmsg")) {
			String mbtype = p.optString("mbtype", null);
			for (String id : ids(p.opt("msgids"))) {
				JSONObject m = box(account).get(id);
				if (m != null && (mbtype == null || mbtype.equals(m.optString("mbtype"))))
					box(account).remove(id);
			}
			return ok();
		}
		if (cmd.equals("delfoldermsg")) {
			for (Iterator<JSONObject> it = box(account).values().iterator(); it.hasNext();)
				if (p.optString("mbtype").equals(it.next().optString("mbtype")))
					it.remove();
			return ok();
		}
		if (cmd.equals("close"))
			return ok(); // nothing to write out: the index lives in memory
		if (cmd.equals("dumpmt")) {
			JSONObject all = new JSONObject();
			for (String a : boxes.keySet())
				all.put(a, new JSONArray(boxes.get(a).values()));
			try (FileOutputStream out = new FileOutputStream(p.getString("filename"))) {
				out.write(all.toString(1).getBytes("UTF-8"));
			}
			return ok();
		}
		if (cmd.equals("getruninfo")) {
			int msgs = 0;
			for (LinkedHashMap<String, JSONObject> b : boxes.values())
				msgs += b.size();
			Runtime rt = Runtime.getRuntime();
			return ok().put("messagetotalstores", msgs).put("messagetotalconns", boxes.size()).put("tracetotalstores", traces.size())
					.put("runingthreads", Thread.activeCount()).put("idelthreads", 0).put("failqueuenum", 0).put("asyncqueuenum", 0)
					.put("totalcachesize", msgs).put("totalmsgcachesize", msgs)
					.put("dbusedmemory", (int) ((rt.totalMemory() - rt.freeMemory()) / 1024 / 1024)).put("version", "standin");
		}
		if (cmd.equals("getthreadtrace")) {
			List<Thread> threads = new ArrayList<Thread>(Thread.getAllStackTraces().keySet());
			JSONArray out = new JSONArray();
			int start = Math.max(0, p.optInt("startindex")), len = p.optInt("len", threads.size());
			for (int i = start; i < threads.size() && out.length() < len; i++) {
				Thread t = threads.get(i);
				if (p.has("threadname") && !t.getName().contains(p.getString("threadname")))
					continue;
				out.put(new JSONObject().put("threadname", t.getName()).put("threadid", String.valueOf(t.getId()))
						.put("tracenum", String.valueOf(t.getStackTrace().length)));
			}
			return ok().put("threadtracelist", out).put("curlen", out.length()).put("total", threads.size()).put("startindex", start);
		}
		if (cmd.equals("getapprovetime")) {
			for (LinkedHashMap<String, JSONObject> b : boxes.values()) {
				JSONObject m = b.get(p.optString("msgid"));
				if (m != null && m.has("approvetime"))
					return ok().put("approvetime", m.getLong("approvetime"));
			}
			return new JSONObject().put("retcode", 1).put("retdesc", "no approve time");
		}
		if (cmd.equals("addtrace")) {
			JSONObject t = new JSONObject(p.toString()).put("inserttime", now());
			traces.add(t);
			return ok();
		}
		if (cmd.equals("getlasttracetype") || cmd.equals("gettracedetaillist")) {
			List<JSONObject> l = new ArrayList<JSONObject>();
			for (JSONObject t : traces)
				if (account.equals(t.optString("useraccount")) && p.optString("message_id").equals(t.optString("message_id")))
					l.add(t);
			if (cmd.equals("gettracedetaillist"))
				return list(l, "tracedetaillist");
			return l.isEmpty() ? new JSONObject().put("retcode", 1) : ok().put("type", l.get(l.size() - 1).getInt("type"));
		}
		if (cmd.equals("gettracelist")) {
			// one row per message that the account sent (its first trace), newest first
			Map<String, JSONObject> first = new LinkedHashMap<String, JSONObject>();
			for (JSONObject t : traces) {
				long it = t.getLong("inserttime");
				if (!account.equals(t.optString("useraccount")) || first.containsKey(t.optString("message_id"))
						|| (p.optLong("startinserttime") > 0 && it < p.getLong("startinserttime"))
						|| (p.optLong("endinserttime") > 0 && it > p.getLong("endinserttime"))
						|| !contains(t, "subject", p.optString("subject")))
					continue;
				first.put(t.optString("message_id"), t);
			}
			List<JSONObject> l = new ArrayList<JSONObject>(first.values());
			Collections.reverse(l);
			int from = Math.max(0, p.optInt("from")), items = p.optInt("items", -1);
			List<JSONObject> page = l.subList(Math.min(from, l.size()), items < 0 ? l.size() : Math.min(l.size(), from + items));
			return list(page, "tracelist").put("total", l.size());
		}
		if (cmd.equals("withdraw")) {
			// the recipients' mails of that Message-ID that are still unread leave their index
			List<String> done = new ArrayList<String>();
			for (String rcpt : p.optString("rcpts").split("[,;\\s]+")) {
				if (rcpt.equals(""))
					continue;
				for (Iterator<JSONObject> it = box(rcpt.toLowerCase()).values().iterator(); it.hasNext();) {
					JSONObject m = it.next();
					if (p.optString("message_id").equals(m.optString("message_id")) && m.optInt("flag") == 0) {
						it.remove();
						if (!done.contains(rcpt))
							done.add(rcpt);
					}
				}
			}
			for (JSONObject t : traces)
				if (account.equals(t.optString("useraccount")) && p.optString("message_id").equals(t.optString("message_id")))
					t.put("withdrawtime", now());
			return ok().put("realwithdrawrcpts", String.join(";", done));
		}
		return null;
	}
}
