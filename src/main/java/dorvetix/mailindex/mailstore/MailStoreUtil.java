/*
 * Converts between three shapes of one mail: a folder index item (IndexItem), a mail store index
 * item (MSIndexItem) and a parsed Message. Message2MSIndexItem goes through Message2IndexItem and
 * then IndexItem2MSIndexItem. IndexItem and MSIndexItem hold extra headers as a table of raw byte
 * arrays, of which Message-ID, X-TM-DID, X-TX-TID and Thread-Index are also copied into
 * MSIndexItem fields of their own. The send/resend values of IndexItemEx survive the round trip
 * only when one of them is non-zero.
 */
package dorvetix.mailindex.mailstore;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;

import dorvetix.mailindex.IndexItem;
import dorvetix.mailindex.IndexItemEx;
import dorvetix.mailstore.index.MSIndexItem;
import dorvetix.mime.HeaderPair;
import dorvetix.mime.Message;
import dorvetix.util.Util;

/**
 * Conversions between the index item of a folder index (IndexItem), the item of a mail store
 * index (MSIndexItem) and a parsed mail (Message).
 */
public class MailStoreUtil {

	/** the headers kept in the index besides subject, from and to */
	public static final String[] OTHER_HEADERS = { "X-Priority", "X-TM-CommitType", "Message-ID", "X-TX-TID",
			"X-TM-DID", "X-TM-Spam-Type", "X-TM-Spam-Score", "X-Virus-Flag", "X-tm-spam-orgto", "Thread-Index" };

	public static MSIndexItem IndexItem2MSIndexItem(String username, String domain, String mbtype, String msgid,
			IndexItem ii) {
		// A null item gives null. An empty or null file name falls back to msgid.
		if (ii == null)
			return null;
		MSIndexItem msii = new MSIndexItem();
		msii.m_sUsername = username;
		msii.m_sDomain = domain;
		msii.m_sAccount = username + "@" + domain;
		msii.m_sMbtype = mbtype;
		msii.m_sMsgid = msgid;
		msii.m_sMailFileName = (ii.m_sMailFileName == null || ii.m_sMailFileName.equals("")) ? msgid : ii.m_sMailFileName;
		msii.m_sSubject = ii.m_sSubject;
		msii.m_sFrom = ii.m_sFrom;
		msii.m_sTo = ii.m_sTo;
		msii.m_lSize = ii.m_lSize;
		msii.m_lModifyTime = ii.m_lModifyTime;
		msii.m_dMessageDate = ii.m_dMessageDate;
		msii.m_dReceviceDate = ii.m_dReceviceDate;
		msii.m_iMailFlag = ii.m_iMailFlag;
		msii.m_bHasAttach = ii.m_bHasAttach;
		Hashtable hs = ii.getOtherHeaders();
		Enumeration enumx = hs.keys();
		while (enumx.hasMoreElements()) {
			String key = (String) enumx.nextElement();
			msii.m_hsOhterHeader.put(key, hs.get(key));
		}
		// str trims the header and keeps null when the header is absent.
		msii.m_sMessage_id = str(ii.getOtherHeader("Message-ID"));
		msii.m_sMsgDid = str(ii.getOtherHeader("X-TM-DID"));
		msii.m_sMsgTid = str(ii.getOtherHeader("X-TX-TID"));
		msii.m_sThread_Index = str(ii.getOtherHeader("Thread-Index"));
		if (ii instanceof IndexItemEx) {
			msii.m_iSend = ((IndexItemEx) ii).m_iSend;
			msii.m_lResend = ((IndexItemEx) ii).m_lResend;
		}
		return msii;
	}

	private static String str(byte[] bs) {
		if (bs == null)
			return null;
		// Decodes with the platform default charset.
		return new String(bs).trim();
	}

	public static IndexItem MSIndexItem2IndexItem(MSIndexItem msii) {
		if (msii == null)
			return null;
		IndexItem ii = null;
		// Builds an IndexItemEx only when send or resend is set, so an item with both at 0 comes
		// back as a plain IndexItem.
		if (msii.m_iSend != 0 || msii.m_lResend != 0) {
			IndexItemEx iiex = new IndexItemEx();
			iiex.m_iSend = msii.m_iSend;
			iiex.m_lResend = msii.m_lResend;
			ii = iiex;
		} else {
			ii = new IndexItem();
		}
		ii.UserAccount = msii.m_sAccount;
		ii.Username = msii.m_sUsername;
		ii.Domain = msii.m_sDomain;
		ii.m_sMailFileName = (msii.m_sMailFileName == null || msii.m_sMailFileName.equals("")) ? msii.m_sMsgid : msii.m_sMailFileName;
		ii.m_sSubject = msii.m_sSubject;
		ii.m_sFrom = msii.m_sFrom;
		ii.m_sTo = msii.m_sTo;
		ii.m_lSize = msii.m_lSize;
		ii.m_lModifyTime = msii.m_lModifyTime;
		ii.m_dMessageDate = msii.m_dMessageDate;
		ii.m_dReceviceDate = msii.m_dReceviceDate;
		ii.m_iMailFlag = msii.m_iMailFlag;
		ii.m_bHasAttach = msii.m_bHasAttach;
		if (msii.m_hsOhterHeader != null) {
			Enumeration enumx = msii.m_hsOhterHeader.keys();
			while (enumx.hasMoreElements()) {
				String key = (String) enumx.nextElement();
				Object o = msii.m_hsOhterHeader.get(key);
				// byte[] values are kept as they are, and other values are turned into bytes from
				// their toString with the default charset.
				if (o instanceof byte[])
					ii.setOtherHeader(key, (byte[]) o);
				else if (o != null)
					ii.setOtherHeader(key, o.toString().getBytes());
			}
		}
		// The separate fields fill a header only when the header table lacks it, so the table's
		// value wins.
		if (msii.m_sMessage_id != null && ii.getOtherHeader("Message-ID") == null)
			ii.setOtherHeader("Message-ID", msii.m_sMessage_id.getBytes());
		if (msii.m_sMsgDid != null && ii.getOtherHeader("X-TM-DID") == null)
			ii.setOtherHeader("X-TM-DID", msii.m_sMsgDid.getBytes());
		if (msii.m_sMsgTid != null && ii.getOtherHeader("X-TX-TID") == null)
			ii.setOtherHeader("X-TX-TID", msii.m_sMsgTid.getBytes());
		return ii;
	}

	/** a list of MSIndexItem as a list of IndexItem (null stays null) */
	public static ArrayList MSIndexItem2IndexItem(ArrayList al) {
		// Entries that are neither MSIndexItem nor IndexItem are left out of the result.
		if (al == null)
			return null;
		ArrayList alRet = new ArrayList();
		for (int i = 0; i < al.size(); i++) {
			Object o = al.get(i);
			if (o instanceof MSIndexItem)
				alRet.add(MSIndexItem2IndexItem((MSIndexItem) o));
			else if (o instanceof IndexItem)
				alRet.add(o);
		}
		return alRet;
	}

	/**
	 * The index item of a mail parsed with Message.OpenProfile (or opened otherwise).
	 */
	public static IndexItem Message2IndexItem(String msgid, Message msg, File f) {
		IndexItem ii = new IndexItem();
		ii.m_sMailFileName = msgid;
		// With a file, size and time come from it. Without one, the size is the message's own and
		// the time is the current time.
		ii.m_lSize = f != null ? f.length() : msg.m_lMsgSize;
		ii.m_lModifyTime = f != null ? f.lastModified() : System.currentTimeMillis();
		ii.m_dMessageDate = msg.m_MessageDate;
		ii.m_dReceviceDate = msg.m_ReceviceDate;
		ii.m_iMailFlag = msg.m_iMailFlag;
		ii.m_bHasAttach = msg.hasAttach();
		// No parsed headers means the mail is still being composed, so the values set on it are
		// used, and a missing message date becomes now.
		if (msg.m_MimePart == null || msg.m_MimePart.m_MimeHeader.m_pSL_HeaderPair.size() == 0) {
			// a mail being composed: the values set on it
			ii.m_sSubject = Util.nullToEmpty(msg.m_cSubject);
			ii.m_sFrom = Util.nullToEmpty(msg.m_cFrom);
			ii.m_sTo = Util.nullToEmpty(msg.m_cTo);
			if (ii.m_dMessageDate == null)
				ii.m_dMessageDate = new Date();
			return ii;
		}
		ii.m_sSubject = Util.nullToEmpty(msg.getSubject());
		ii.m_sFrom = Util.nullToEmpty(msg.getFrom());
		ii.m_sTo = Util.nullToEmpty(msg.getTo());
		for (int i = 0; i < OTHER_HEADERS.length; i++) {
			HeaderPair pHP = msg.m_MimePart.m_MimeHeader.FindHeaderPair(OTHER_HEADERS[i]);
			if (pHP != null)
				ii.setOtherHeader(OTHER_HEADERS[i], pHP.m_bsValue);
		}
		if (msg.m_iFormat == Message.MSG_APPROVE && msg.m_ApproveDate != null)
			ii.setOtherHeader("APPROVE_TIME", String.valueOf(msg.m_ApproveDate.getTime()).getBytes());
		return ii;
	}

	public static MSIndexItem Message2MSIndexItem(String username, String domain, String mbtype, String msgid,
			Message msg) {
		// Passing null leaves size and time at the message's size and now, until they are replaced
		// below when the message file exists.
		IndexItem ii = Message2IndexItem(msgid, msg, null);
		if (msg.m_MsgFileName != null && !msg.m_MsgFileName.equals("")) {
			File f = new File(msg.m_MsgFileName);
			if (f.exists()) {
				ii.m_lSize = f.length();
				ii.m_lModifyTime = f.lastModified();
			}
		}
		if (ii.m_dReceviceDate == null)
			ii.m_dReceviceDate = new Date();
		MSIndexItem msii = IndexItem2MSIndexItem(username, domain, mbtype, msgid, ii);
		msii.m_iMsguid = msg.m_iMsgUID;
		msii.m_MSAttachs = msg.getMSAttachs();
		return msii;
	}
}
