/*
 * Loads the list of update stamps from conf/autoupdate.xml once, when an instance is built, and
 * keeps it in memory. getAutoUpdate looks an entry up by its exact file name. setUpdated stamps an
 * entry with the current time, adding the entry if it is missing, and then rewrites the whole file
 * from the in-memory list. HttpClientThread builds a fresh instance on each update pass, so every
 * pass starts from what is on disk.
 */
package dorvetix.autoupdate;

import java.util.ArrayList;
import java.util.Vector;

import dorvetix.util.ConfParam;
import dorvetix.util.Param;
import dorvetix.util.SysConts;
import dorvetix.util.Util;
import dorvetix.web.MailMain;

/**
 * The files of conf/ that the update server keeps up to date (spamfilter.xml, themelist.xml),
 * with the time of their last update, held in conf/autoupdate.xml:
 * &lt;AUTOUPDATE&gt;&lt;FILE&gt;&lt;NAME&gt;spamfilter.xml&lt;/NAME&gt;&lt;TIME&gt;ms&lt;/TIME&gt;&lt;/FILE&gt;...&lt;/AUTOUPDATE&gt;
 */
public class AutoUpdateList {
	/**
	 * HttpClientThread requests these names in this order and also uses them as the file names
	 * under the conf path.
	 */
	public static final String[] FILES = { "spamfilter.xml", "themelist.xml" };

	private ArrayList alAutoUpdate = new ArrayList();

	/**
	 * The path is rebuilt from MailMain.s_config on every call, so it follows the configured
	 * mail-server home.
	 */
	static String getConfPath() {
		return MailMain.s_config.getMailServerPath() + SysConts.FILE_SEPARATOR + "conf";
	}

	public AutoUpdateList() {
		ConfParam cp = new ConfParam();
		// Any nonzero result from Open leaves the list empty, so a later setUpdated writes a file
		// that holds only the entries it adds.
		if (cp.Open(getConfPath() + SysConts.FILE_SEPARATOR + "autoupdate.xml") != 0) {
			return;
		}
		Vector v = cp.GetParamVt("AUTOUPDATE.FILE");
		for (int i = 0; v != null && i < v.size(); i++) {
			Param p = (Param) v.get(i);
			AutoUpdate au = new AutoUpdate();
			String name = p.getSubParamString("NAME");
			String time = p.getSubParamString("TIME");
			au.filename = name == null ? "" : name.trim();
			try {
				// A TIME that is not a number, such as "abc", keeps lTime at 0, which
				// AutoUpdate.getDate reports as never updated.
				au.lTime = time == null ? 0 : Long.parseLong(time.trim());
			} catch (NumberFormatException e) {
			}
			// Entries with no NAME are dropped and are not written back.
			if (au.filename.length() > 0) {
				alAutoUpdate.add(au);
			}
		}
	}

	public AutoUpdate getAutoUpdate(String filename) {
		for (int i = 0; i < alAutoUpdate.size(); i++) {
			AutoUpdate au = (AutoUpdate) alAutoUpdate.get(i);
			// The match is exact and case-sensitive, and the first matching entry wins.
			if (au.filename.equals(filename)) {
				return au;
			}
		}
		return null;
	}

	/** Records that the file was updated now and writes the list. */
	synchronized void setUpdated(String filename) {
		AutoUpdate au = getAutoUpdate(filename);
		if (au == null) {
			au = new AutoUpdate();
			au.filename = filename;
			alAutoUpdate.add(au);
		}
		au.lTime = System.currentTimeMillis();
		StringBuffer sb = new StringBuffer();
		sb.append("<?xml version=\"1.0\" encoding=\"" + SysConts.New_FileCharSet + "\"?>\r\n");
		sb.append("<AUTOUPDATE>\r\n");
		// Every entry is written out again, not only the one just stamped.
		for (int i = 0; i < alAutoUpdate.size(); i++) {
			AutoUpdate a = (AutoUpdate) alAutoUpdate.get(i);
			sb.append("  <FILE><NAME>" + Util.htmlspecialchars(a.filename, false, false) + "</NAME><TIME>" + a.lTime + "</TIME></FILE>\r\n");
		}
		sb.append("</AUTOUPDATE>\r\n");
		Util.lockWrite(getConfPath() + SysConts.FILE_SEPARATOR + "autoupdate.xml", sb, SysConts.New_FileCharSet);
	}
}
