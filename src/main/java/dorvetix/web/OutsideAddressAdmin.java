/*
 * Keeps, per user, a ranked list of addresses outside the user's domain that were reported as
 * written to. addOutsideAddress_hash parses the given addresses and raises each outside address's
 * count and last-use time. It then rewrites the file with the top entries. getOutsideAddress_hash
 * reads and ranks the same file and returns the matches as JSON. Both handlers hold the class lock
 * around the file, so one update's read-rank-write never interleaves with another in this JVM.
 */
package dorvetix.web;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

import dorvetix.ajax.util.AjaxUtil;
import dorvetix.util.FullMailAddress;
import dorvetix.util.MailCoder;
import dorvetix.util.SysConts;
import dorvetix.util.Util;

/**
 * The outside addresses (of other domains) a user writes to, counted per address, kept in the
 * user's directory in outsideaddress.txt, one "address TAB name TAB count TAB last time" a line.
 */
public class OutsideAddressAdmin {
	private static final String FILE_NAME = "outsideaddress.txt";
	/**
	 * Only the 1000 highest-ranked entries survive each rewrite; lower ones are dropped along with
	 * their counts.
	 */
	private static final int MAX_ENTRIES = 1000;

	/**
	 * count is the number of times the address was recorded, and time is the last of them in
	 * milliseconds.
	 */
	private static class Entry {
		String address;
		String name;
		int count;
		long time;
	}

	private static String getFile(UserInfo userinfo) {
		String path = userinfo.getUserPath();
		if (path == null) {
			return null;
		}
		return path + SysConts.FILE_SEPARATOR + FILE_NAME;
	}

	/** the entries of the file, key: lower-case address */
	private static Hashtable read(String file) {
		// A missing file gives an empty table. Lines with fewer than four tab-separated fields or
		// an empty address are skipped, and an unparsable time leaves 0. Lines whose addresses
		// differ only by case collapse into the last one read. A read error is printed, and the
		// entries read so far are returned.
		Hashtable hs = new Hashtable();
		if (file == null || !new File(file).exists()) {
			return hs;
		}
		try {
			java.io.BufferedReader br = new java.io.BufferedReader(new java.io.InputStreamReader(
					new java.io.FileInputStream(file), SysConts.New_FileCharSet));
			try {
				String line;
				while ((line = br.readLine()) != null) {
					String[] strs = line.split("\t");
					if (strs.length < 4 || strs[0].equals("")) {
						continue;
					}
					Entry e = new Entry();
					e.address = strs[0];
					e.name = strs[1];
					e.count = Util.getInt4String(strs[2]);
					try {
						e.time = Long.parseLong(strs[3]);
					}
					catch (NumberFormatException ex) {
					}
					hs.put(e.address.toLowerCase(), e);
				}
			}
			finally {
				br.close();
			}
		}
		catch (IOException e) {
			e.printStackTrace();
		}
		return hs;
	}

	private static ArrayList sorted(Hashtable hs) {
		ArrayList al = new ArrayList(hs.values());
		// Orders by count descending, then by last use descending. For example, entries (count 5,
		// time 10), (5, 30) and (2, 50) sort as (5,30), (5,10), (2,50).
		Collections.sort(al, new Comparator() {
			public int compare(Object o1, Object o2) {
				Entry e1 = (Entry) o1, e2 = (Entry) o2;
				if (e1.count != e2.count) {
					return e1.count > e2.count ? -1 : 1;
				}
				return e1.time > e2.time ? -1 : (e1.time == e2.time ? 0 : 1);
			}
		});
		return al;
	}

	/**
	 * Tabs and line breaks would break the one-line, tab-separated record, so they become spaces.
	 */
	private static String clean(String s) {
		return s == null ? "" : s.replace('\t', ' ').replace('\r', ' ').replace('\n', ' ');
	}

	/**
	 * Counts the addresses of parameter "addresses" (separated by "," or ";") that are outside
	 * the user's domain.
	 */
	public static void addOutsideAddress_hash(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		MailSession ms = WebUtil.getms(request, response);
		if (ms == null || ms.userinfo == null) {
			AjaxUtil.ajaxFail(request, response, "info.nologin", null);
			return;
		}
		String addresses = WebUtil.getParameter(request, true, "addresses");
		if (addresses == null || addresses.equals("")) {
			addresses = WebUtil.getParameter(request, true, "address");
		}
		String file = getFile(ms.userinfo);
		if (file == null) {
			AjaxUtil.ajaxFail(request, response, "info.ajax.fail", null);
			return;
		}
		String strLocal = "@" + (ms.userinfo.domain == null ? "" : ms.userinfo.domain.toLowerCase());
		synchronized (OutsideAddressAdmin.class) {
			Hashtable hs = read(file);
			String[] strs = addresses == null ? new String[0] : addresses.split("[,;]");
			long lNow = System.currentTimeMillis();
			for (int i = 0; i < strs.length; i++) {
				FullMailAddress fma = MailCoder.ParseMailFullAddress(strs[i].trim());
				// Addresses with no "@", or with "@" as the first character, are ignored.
				if (fma == null || fma.m_sAddress == null || fma.m_sAddress.indexOf("@") <= 0) {
					continue;
				}
				String addr = clean(fma.m_sAddress.trim());
				if (addr.toLowerCase().endsWith(strLocal)) {
					continue;
				}
				Entry e = (Entry) hs.get(addr.toLowerCase());
				if (e == null) {
					e = new Entry();
					e.address = addr;
					e.name = "";
					hs.put(addr.toLowerCase(), e);
				}
				// A non-empty display name replaces the stored one; an empty name keeps what was
				// stored.
				if (fma.m_sName != null && !fma.m_sName.trim().equals("")) {
					e.name = clean(fma.m_sName.trim());
				}
				e.count++;
				e.time = lNow;
			}
			ArrayList al = sorted(hs);
			StringBuffer sb = new StringBuffer();
			// Entries are written in ranked order, so the cut at MAX_ENTRIES keeps the most used.
			for (int i = 0; i < al.size() && i < MAX_ENTRIES; i++) {
				Entry e = (Entry) al.get(i);
				sb.append(e.address).append('\t').append(e.name).append('\t').append(e.count).append('\t').append(e.time).append("\r\n");
			}
			try {
				Util.lockWrite(file, sb.toString().getBytes(SysConts.New_FileCharSet));
			}
			catch (Exception e) {
				e.printStackTrace();
				// When the write fails, only the failure answer is sent and the success answer
				// below is skipped.
				AjaxUtil.ajaxFail(request, response, "info.ajax.fail", null);
				return;
			}
		}
		AjaxUtil.ajaxSuccess(request, response, new JSONObject());
	}

	/**
	 * The user's outside addresses, most used first: {"items":[{"address","name","count"}]};
	 * parameter "key" keeps those whose address or name contains it, "limit" the most answers.
	 */
	public static void getOutsideAddress_hash(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		MailSession ms = WebUtil.getms(request, response);
		if (ms == null || ms.userinfo == null) {
			AjaxUtil.ajaxFail(request, response, "info.nologin", null);
			return;
		}
		String key = WebUtil.getParameter(request, true, "key");
		key = key == null ? "" : key.trim().toLowerCase();
		int iLimit = Util.getInt4String(WebUtil.getParameter(request, true, "limit"));
		ArrayList al;
		// The lock keeps a read from seeing a file that an update in this JVM is half-way through
		// writing.
		synchronized (OutsideAddressAdmin.class) {
			al = sorted(read(getFile(ms.userinfo)));
		}
		try {
			JSONArray ja = new JSONArray();
			for (int i = 0; i < al.size(); i++) {
				Entry e = (Entry) al.get(i);
				// The key is matched case-insensitively as a substring of either the address or
				// the name.
				if (!key.equals("") && e.address.toLowerCase().indexOf(key) < 0 && e.name.toLowerCase().indexOf(key) < 0) {
					continue;
				}
				JSONObject jo = new JSONObject();
				jo.put("address", e.address);
				jo.put("name", e.name);
				jo.put("count", e.count);
				ja.put(jo);
				// A limit of 0 or less returns every match.
				if (iLimit > 0 && ja.length() >= iLimit) {
					break;
				}
			}
			JSONObject jo = new JSONObject();
			jo.put("items", ja);
			AjaxUtil.ajaxSuccess(request, response, jo);
		}
		catch (Exception e) {
			e.printStackTrace();
			AjaxUtil.ajaxFail(request, response, "info.ajax.fail", null);
		}
	}
}
