package dorvetix.addressbook.listaddress.mail;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;

import dorvetix.addressbook.listaddress.ListAddressAdmin;
import dorvetix.mime.Message;
import dorvetix.web.MailMain;
import dorvetix.web.MailSession;

/**
 * Sends, on a pool thread (AsyncExe), a mail whose real recipients hold mailing-list addresses
 * of the address book: each recipient LIST_PREFIX + address id is replaced by the members of
 * that list (ListAddressAdmin), then the mail goes to the spool as SendMail would send it.
 */
public class ProcessMail {
	/** how a mailing-list address appears among the real recipients: "listaddress:" + address id */
	public static final String LIST_PREFIX = "listaddress:";

	/**
	 * The real recipients of strRealTo (separated by "," or ";") with the list addresses
	 * expanded, each mail address once.
	 */
	public static String expandRealTo(String strRealTo) {
		if (strRealTo == null) {
			return "";
		}
		ArrayList alDone = new ArrayList();
		StringBuffer sb = new StringBuffer();
		// Empty parts, such as those from ",," or a trailing ";", are skipped.
		String[] strs = strRealTo.split("[,;]");
		for (int i = 0; i < strs.length; i++) {
			String s = strs[i].trim();
			if (s.equals("")) {
				continue;
			}
			if (s.startsWith(LIST_PREFIX)) {
				// A fresh table per list; only its keys are used as member addresses. Hashtable
				// order is unspecified, so member order in the result can vary.
				Hashtable hs = new Hashtable();
				ListAddressAdmin.extendListAddress(s.substring(LIST_PREFIX.length()).trim(), hs);
				Enumeration xenum = hs.keys();
				while (xenum.hasMoreElements()) {
					append(sb, alDone, (String) xenum.nextElement());
				}
			}
			else {
				append(sb, alDone, s);
			}
		}
		return sb.toString();
	}

	private static void append(StringBuffer sb, ArrayList alDone, String addr) {
		// Duplicates are found ignoring case; the first spelling is the one kept.
		String key = addr.toLowerCase();
		if (alDone.contains(key)) {
			return;
		}
		alDone.add(key);
		if (sb.length() > 0) {
			sb.append(",");
		}
		sb.append(addr);
	}

	/**
	 * Expands the list addresses of msg's real recipients and sends it (saving a copy to
	 * savePath when given).
	 */
	public void sendmail(Message msg, MailSession ms, String temppath, String savePath, String save_mbtype,
			Integer iMsgSendType, Boolean bUseHtml, String sendtype, String str_msgtid, String msgid_org,
			String message_id_org) {
		// Expansion happens before sending, so the spool only sees plain addresses.
		msg.setRealTo(expandRealTo(msg.m_cRealTo));
		String spoolpath = MailMain.s_config.getSpoolLocalPath();
		// Sends that share one session are serialized.
		synchronized (ms) {
			// iMsgSendType and bUseHtml are unboxed here, so a null value throws
			// NullPointerException.
			msg.SendMsg(ms, temppath, spoolpath, savePath, null, save_mbtype, ms.userinfo.domain,
					iMsgSendType.intValue(), bUseHtml.booleanValue(), sendtype, null, str_msgtid, msgid_org,
					message_id_org);
		}
	}
}
