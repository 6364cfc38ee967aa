/*
 * Keeps one shared list of virtual domains for the process, read from the XML file under the
 * mail-server home and read again whenever the file's modification time changes. init parses the
 * file, findDomain looks names up, and delete removes entries and writes the file through save.
 * Names are trimmed and lowercased on load.
 */
package dorvetix.virtual;

import java.io.File;
import java.util.ArrayList;
import java.util.Vector;

import dorvetix.util.ConfParam;
import dorvetix.util.Param;
import dorvetix.util.SysConts;
import dorvetix.util.Util;
import dorvetix.web.MailMain;

/**
 * The virtual domains of the server, held in conf/virtualdomains.xml of the mail-server home:
 * <pre>
 * &lt;VIRTUALDOMAINS&gt;
 *   &lt;DOMAIN&gt;&lt;VIRTUALNAME&gt;mail.example.org&lt;/VIRTUALNAME&gt;&lt;REALNAME&gt;example.com&lt;/REALNAME&gt;&lt;/DOMAIN&gt;
 * &lt;/VIRTUALDOMAINS&gt;
 * </pre>
 */
public class VirtualDomains {
	private static VirtualDomains s_vds = null;

	/**
	 * Modification time of the file when s_vds was built; -1 means nothing has been loaded yet.
	 */
	private static long s_lModified = -1;

	public ArrayList alDomains = new ArrayList();

	private static String getFile() {
		return MailMain.s_config.getMailServerPath() + SysConts.FILE_SEPARATOR + "conf" + SysConts.FILE_SEPARATOR
			+ "virtualdomains.xml";
	}

	/** The shared list, read again when the file has changed. */
	public static synchronized VirtualDomains getVirtualDomains() {
		// File.lastModified gives 0 for a missing file, so a missing file is cached as an empty
		// list and read again only once it appears.
		long lModified = new File(getFile()).lastModified();
		// Any change of time, earlier or later, triggers a reload.
		if (s_vds == null || lModified != s_lModified) {
			// The new list is built fully before it replaces s_vds, so callers holding the old
			// object keep a complete list.
			VirtualDomains vds = new VirtualDomains();
			vds.init();
			s_vds = vds;
			s_lModified = lModified;
		}
		return s_vds;
	}

	public void init() {
		alDomains = new ArrayList();
		ConfParam cp = new ConfParam();
		if (cp.Open(getFile()) != 0) {
			return;
		}
		Vector v = cp.GetParamVt("VIRTUALDOMAINS.DOMAIN");
		for (int i = 0; v != null && i < v.size(); i++) {
			Param p = (Param) v.get(i);
			VirtualDomain vd = new VirtualDomain();
			vd.virtualname = sub(p, "VIRTUALNAME").toLowerCase();
			vd.realname = sub(p, "REALNAME").toLowerCase();
			// Entries missing either name are dropped rather than stored half empty.
			if (vd.virtualname.length() > 0 && vd.realname.length() > 0) {
				alDomains.add(vd);
			}
		}
	}

	private static String sub(Param p, String name) {
		String s = p.getSubParamString(name);
		return s == null ? "" : s.trim();
	}

	/** The virtual domain of that name (case ignored), or null. */
	public VirtualDomain findDomain(String virtualname) {
		if (virtualname == null) {
			return null;
		}
		for (int i = 0; i < alDomains.size(); i++) {
			VirtualDomain vd = (VirtualDomain) alDomains.get(i);
			// The argument is trimmed like the stored names, which are already lowercase.
			if (vd.virtualname.equalsIgnoreCase(virtualname.trim())) {
				return vd;
			}
		}
		return null;
	}

	/** Removes the virtual domains of these names and writes the file. */
	public void delete(String[] virtualnames) {
		if (virtualnames == null) {
			return;
		}
		for (int k = 0; k < virtualnames.length; k++) {
			VirtualDomain vd = findDomain(virtualnames[k]);
			if (vd != null) {
				alDomains.remove(vd);
			}
		}
		// The file is written even when no name matched; its new time makes the next
		// getVirtualDomains read it again.
		save();
	}

	public synchronized void save() {
		StringBuffer sbContent = new StringBuffer();
		sbContent.append("<?xml version=\"1.0\" encoding=\"" + SysConts.New_FileCharSet + "\"?>\r\n");
		sbContent.append("<VIRTUALDOMAINS>\r\n");
		for (int i = 0; i < alDomains.size(); i++) {
			VirtualDomain vd = (VirtualDomain) alDomains.get(i);
			sbContent.append("  <DOMAIN>\r\n");
			sbContent.append("    <VIRTUALNAME>" + Util.htmlspecialchars(vd.virtualname, false, false) + "</VIRTUALNAME>\r\n");
			sbContent.append("    <REALNAME>" + Util.htmlspecialchars(vd.realname, false, false) + "</REALNAME>\r\n");
			sbContent.append("  </DOMAIN>\r\n");
		}
		sbContent.append("</VIRTUALDOMAINS>\r\n");
		Util.lockWrite(getFile(), sbContent, SysConts.New_FileCharSet);
	}
}
