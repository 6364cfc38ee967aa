package dorvetix.security;

import java.util.Hashtable;
import java.util.Vector;

import dorvetix.util.ConfParam;
import dorvetix.util.Param;
import dorvetix.util.SysConts;
import dorvetix.util.UserAccount;
import dorvetix.util.Util;
import dorvetix.web.MailMain;
import dorvetix.web.UserAccountAdmin;

/**
 * The security (secret level) mode, read from conf/sec.xml of the mail-server home:
 * <pre>
 * &lt;SEC&gt;
 *   &lt;SEC_ENABLE&gt;true&lt;/SEC_ENABLE&gt;
 *   &lt;SEC_STRICT&gt;false&lt;/SEC_STRICT&gt;
 *   &lt;SEC_CLASS&gt;&lt;ID&gt;1&lt;/ID&gt;&lt;NAME&gt;inner&lt;/NAME&gt;&lt;LEVEL&gt;1&lt;/LEVEL&gt;&lt;/SEC_CLASS&gt;
 *   ...
 * &lt;/SEC&gt;
 * </pre>
 * Without the file the mode is off. In strict mode only security administrators see what is
 * kept from the others (organization data and so on).
 */
public class SecAdmin {
	public static SecAdmin m_Sec = new SecAdmin();

	public boolean bEnable = false;

	private boolean bStrictSec = false;

	/** Sec_Class by strId. */
	public Hashtable hsSecClass = new Hashtable();

	/**
	 * Strict mode only counts while the mode as a whole is enabled.
	 */
	public boolean isStrictSec() {
		return bEnable && bStrictSec;
	}

	/**
	 * Fills a new instance and assigns m_Sec only at the end, so readers keep the old settings
	 * until the whole file is read. If the file is missing or does not open, an instance with the
	 * mode off replaces the old one.
	 */
	public static void init() {
		SecAdmin sec = new SecAdmin();
		String sFile = MailMain.s_config.getMailServerPath() + SysConts.FILE_SEPARATOR + "conf" + SysConts.FILE_SEPARATOR + "sec.xml";
		ConfParam cp = new ConfParam();
		if (cp.Open(sFile) == 0) {
			sec.bEnable = Util.getBool4String(cp.GetParamString("SEC.SEC_ENABLE"));
			sec.bStrictSec = Util.getBool4String(cp.GetParamString("SEC.SEC_STRICT"));
			Vector v = cp.GetParamVt("SEC.SEC_CLASS");
			for (int i = 0; v != null && i < v.size(); i++) {
				Param p = (Param) v.get(i);
				Sec_Class sc = new Sec_Class();
				sc.strId = sub(p, "ID");
				sc.strName = sub(p, "NAME");
				String sLevel = sub(p, "LEVEL");
				// An empty LEVEL falls back to the entry's position, counting from 1: the third
				// SEC_CLASS with no LEVEL gets level 3.
				sc.iLevel = sLevel.length() == 0 ? i + 1 : Util.getInt4String(sLevel);
				// Entries without ID are dropped. When an ID repeats, the later entry wins.
				if (sc.strId.length() > 0) {
					sec.hsSecClass.put(sc.strId, sc);
				}
			}
		}
		m_Sec = sec;
	}

	/**
	 * A missing sub-element reads as an empty string; values are trimmed.
	 */
	private static String sub(Param p, String name) {
		String s = p.getSubParamString(name);
		return s == null ? "" : s.trim();
	}

	/**
	 * True when one of the recipients (separated by ',' or ';') is a local user whose security
	 * class is lower than sec_class, i.e. the mail must not be sent to that user. Recipients of
	 * other servers and an unknown or empty sec_class pass.
	 */
	public static boolean checkSec_lower(String recipients, String sec_class) {
		// With the mode off, no recipients, or no class on the mail, nothing is blocked.
		if (!m_Sec.bEnable || recipients == null || sec_class == null || sec_class.length() == 0) {
			return false;
		}
		Sec_Class scMail = (Sec_Class) m_Sec.hsSecClass.get(sec_class);
		// A class id not listed in sec.xml blocks nothing.
		if (scMail == null) {
			return false;
		}
		String[] rcpts = recipients.split("[,;]");
		for (int i = 0; i < rcpts.length; i++) {
			String addr = rcpts[i].trim();
			// Takes the address out of a "Name <addr>" form. A bare address is used as it is.
			int iLt = addr.lastIndexOf('<');
			int iGt = addr.lastIndexOf('>');
			if (iLt >= 0 && iGt > iLt) {
				addr = addr.substring(iLt + 1, iGt).trim();
			}
			if (addr.length() == 0) {
				continue;
			}
			UserAccount ua = UserAccountAdmin.getUserAccount(addr);
			if (ua == null) {
				// Addresses that are not local users are not checked.
				continue;
			}
			// A user with no class, or a class missing from sec.xml, counts as level 0, so any
			// mail class with a positive level blocks them.
			int iUserLevel = 0;
			if (ua.m_UserModule != null && ua.m_UserModule.sec_class != null) {
				Sec_Class scUser = (Sec_Class) m_Sec.hsSecClass.get(ua.m_UserModule.sec_class);
				if (scUser != null) {
					iUserLevel = scUser.iLevel;
				}
			}
			// One recipient below the mail's level is enough to block the whole mail.
			if (iUserLevel < scMail.iLevel) {
				return true;
			}
		}
		return false;
	}
}
