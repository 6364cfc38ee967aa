/*
 * Called after the mail files of a folder have changed on disk, it brings each derived index into
 * line for a batch of mail ids: the configured mail index store, the cached MailIndex of the
 * folder, the spam and virus box lists, and the search service. The store is read from IndexGVars
 * on every call. Stores other than DaldaZo receive their changes between one beginSave and one
 * commit per call. For deletes, moves and flag changes, a DaldaZo store is reached through
 * DaldaZoUtil calls by id instead. Adds and deletes end by dropping the cached folder index, so
 * the next MailIndex read rebuilds it from the store and the files.
 */
package dorvetix.mailindex;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;

import dorvetix.mailindex.box.SpamboxDB;
import dorvetix.mailindex.mailstore.MailIndexStoreInterface;
import dorvetix.mailindex.mailstore.MailStoreUtil;
import dorvetix.mailindex.mailstore.daldazo.DaldaZoUtil;
import dorvetix.mailindex.mailstore.daldazo.MailIndexStoreInterfaceImpl_DaldaZo;
import dorvetix.mime.Message;
import dorvetix.search.MakeSearchIndexThreadPool;
import dorvetix.search.aloneserver.client.SearchClient;
import dorvetix.util.Folder;
import dorvetix.util.SysConts;
import dorvetix.web.UserInfo;

/**
 * Keeps the indexes (the folder index cache, the mail index store, the spam/virus box lists and
 * the search index) in step after mail files of a folder were added, deleted, moved or marked.
 */
public class IndexUtil {

	/**
	 * Joins the folder path and the file name, adding a separator only if the path lacks one.
	 * Returns null when the folder path is unknown, and callers then skip that mail.
	 */
	private static String msgFile(UserInfo userinfo, String mbtype, String msgid) {
		String path = Folder.getFloderPath(userinfo.domain, userinfo.getUid(), mbtype);
		if (path == null)
			return null;
		if (!path.endsWith(SysConts.FILE_SEPARATOR))
			path += SysConts.FILE_SEPARATOR;
		return path + msgid;
	}

	private static boolean isDaldaZo() {
		return IndexGVars.mailIndexStore instanceof MailIndexStoreInterfaceImpl_DaldaZo;
	}

	public static MailIndex getMailIndex(UserInfo userinfo, String mbtype, int iMailType) {
		return MailIndex.getMailIndex(userinfo.getUid(), userinfo.domain, mbtype, iMailType);
	}

	/**
	 * This overload and the next one default to updating the store, with no original user and no
	 * box list entry.
	 */
	public static void addMail(UserInfo userinfo, String mbtype, String[] msgids, int iMailType, boolean bUpdateSearch) {
		addMail(userinfo, mbtype, msgids, iMailType, bUpdateSearch, true);
	}

	public static void addMail(UserInfo userinfo, String mbtype, String[] msgids, int iMailType, boolean bUpdateSearch,
			boolean bUpdateMailIndex) {
		addMail(userinfo, mbtype, msgids, iMailType, bUpdateSearch, bUpdateMailIndex, null, null, false);
	}

	/**
	 * @param orgUsername, orgDomain the user a mail of the spam or virus box was meant for
	 * @param bBoxList also put the mails in the spam/virus box list
	 */
	public static void addMail(UserInfo userinfo, String mbtype, String[] msgids, int iMailType, boolean bUpdateSearch,
			boolean bUpdateMailIndex, String orgUsername, String orgDomain, boolean bBoxList) {
		if (userinfo == null || msgids == null)
			return;
		MailIndexStoreInterface store = IndexGVars.mailIndexStore;
		// Only normal mails reach the store, and all of them are written in one beginSave/commit
		// batch for the call.
		boolean bStore = bUpdateMailIndex && store != null && iMailType == MailIndex.MailType_NORMAL;
		if (bStore)
			store.beginSave(userinfo.getUid(), userinfo.domain, mbtype);
		for (int i = 0; i < msgids.length; i++) {
			// Empty ids, an unknown folder, missing files and unparsable files are skipped
			// silently; the commit and cache drop below still run.
			if (msgids[i] == null || msgids[i].equals(""))
				continue;
			String strFile = msgFile(userinfo, mbtype, msgids[i]);
			if (strFile == null)
				continue;
			File f = new File(strFile);
			if (!f.exists())
				continue;
			IndexItem ii = MailIndex.parse(f, mbtype);
			if (ii == null)
				continue;
			// The mail is stamped with the user it was meant for, so that box lists can show that
			// user.
			if (orgUsername != null) {
				ii.Username = orgUsername;
				ii.Domain = orgDomain;
				ii.UserAccount = orgUsername + "@" + orgDomain;
			}
			if (bStore)
				store.addIndexItem(userinfo.getUid(), userinfo.domain, mbtype,
						MailStoreUtil.IndexItem2MSIndexItem(userinfo.getUid(), userinfo.domain, mbtype, msgids[i], ii));
			// A spam box mail goes to SpamboxDB. A virus box mail goes to the server only with
			// DaldaZo, filed under the original user's "new" folder.
			if ((bBoxList && orgUsername != null) || iMailType == MailIndex.MailType_SPAMBOX) {
				if ("spambox".equals(mbtype)) {
					SpamboxDB.addIndexItem(userinfo, ii, orgUsername, orgDomain);
				} else if ("virusbox".equals(mbtype) && isDaldaZo()) {
					try {
						DaldaZoUtil.addvirusboxmsg(orgUsername, orgDomain,
								MailStoreUtil.IndexItem2MSIndexItem(orgUsername, orgDomain, "new", msgids[i], ii));
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
			if (bUpdateSearch && iMailType == MailIndex.MailType_NORMAL) {
				// A nonzero result from addDoc hands the user to MakeSearchIndexThreadPool.
				if (SearchClient.addDoc(userinfo.getUid(), userinfo.domain, mbtype, msgids[i]) != 0)
					MakeSearchIndexThreadPool.add(userinfo);
			}
		}
		if (bStore)
			store.commit(userinfo.getUid(), userinfo.domain, mbtype, true);
		// Forces the next read to rebuild the folder index, so it picks up the new items.
		MailIndex.removeCache(userinfo.getUseraccount_str(), mbtype);
	}

	public static void delMail(UserInfo userinfo, String mbtype, String[] msgids, int iMailType, boolean bUpdateSearch) {
		delMail(userinfo, mbtype, msgids, iMailType, bUpdateSearch, true);
	}

	public static void delMail(UserInfo userinfo, String mbtype, String[] msgids, int iMailType, boolean bUpdateSearch,
			boolean bUpdateMailIndex) {
		if (userinfo == null || msgids == null)
			return;
		MailIndexStoreInterface store = IndexGVars.mailIndexStore;
		// With DaldaZo the server deletes by id, whatever the mail type. Other stores are only
		// updated for normal mails.
		if (isDaldaZo()) {
			if (bUpdateMailIndex) {
				try {
					DaldaZoUtil.delmsg(userinfo.getUid(), userinfo.domain, msgids, mbtype);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} else if (bUpdateMailIndex && store != null && iMailType == MailIndex.MailType_NORMAL) {
			store.beginSave(userinfo.getUid(), userinfo.domain, mbtype);
			for (int i = 0; i < msgids.length; i++) {
				// Null ids are skipped here; the cache removal below ignores them on its own.
				if (msgids[i] != null)
					store.delIndexItem(userinfo.getUid(), userinfo.domain, mbtype, msgids[i]);
			}
			store.commit(userinfo.getUid(), userinfo.domain, mbtype, true);
		}
		// Spam box entries are removed even when the store is left alone.
		if ("spambox".equals(mbtype))
			SpamboxDB.deleteIndexItem(msgids);
		for (int i = 0; i < msgids.length; i++)
			MailIndex.delete_CacheMailItem(userinfo.getUseraccount_str(), mbtype, msgids[i]);
		MailIndex.removeCache(userinfo.getUseraccount_str(), mbtype);
		if (bUpdateSearch && iMailType == MailIndex.MailType_NORMAL) {
			// Ids are joined with ';' into one deleteDoc call, e.g. {"a", null, "b"} gives "a;b";
			// if every id is null, no call is made.
			StringBuffer sb = new StringBuffer();
			for (int i = 0; i < msgids.length; i++) {
				if (msgids[i] == null)
					continue;
				if (sb.length() > 0)
					sb.append(';');
				sb.append(msgids[i]);
			}
			if (sb.length() > 0)
				SearchClient.deleteDoc(userinfo.getUid(), userinfo.domain, mbtype, sb.toString());
		}
	}

	/**
	 * After the mail files were moved from org_mbtype to new_mbtype (same names).
	 */
	public static void moveMail(UserInfo userinfo, String org_mbtype, String new_mbtype, String[] msgids,
			int iMailType, boolean bUpdateSearch, boolean bUpdateMailIndex) {
		if (isDaldaZo() && bUpdateMailIndex) {
			// the server keeps the mail and only changes its folder
			try {
				DaldaZoUtil.settag(userinfo.getUid(), userinfo.domain, msgids, new_mbtype);
			} catch (Exception e) {
				e.printStackTrace();
			}
			// With the server already retagged, the delete and add below only touch the caches,
			// the box lists and the search index.
			bUpdateMailIndex = false;
		}
		// The delete runs first, against the old folder. The add then parses the files, so they
		// must already be in new_mbtype.
		delMail(userinfo, org_mbtype, msgids, iMailType, bUpdateSearch, bUpdateMailIndex);
		addMail(userinfo, new_mbtype, msgids, iMailType, bUpdateSearch, bUpdateMailIndex);
	}

	public static void setReadMail(UserInfo userinfo, String mbtype, String[] msgids, int iMailType) {
		setFlag(userinfo, mbtype, msgids, true);
	}

	public static void setUnreadMail(UserInfo userinfo, String mbtype, String[] msgids, int iMailType) {
		setFlag(userinfo, mbtype, msgids, false);
	}

	/**
	 * The read flag is the first byte of a maildir mail file; the index store and the cached
	 * folder index follow it.
	 */
	private static void setFlag(UserInfo userinfo, String mbtype, String[] msgids, boolean bRead) {
		if (userinfo == null || msgids == null)
			return;
		if (isDaldaZo()) {
			try {
				// DaldaZo is updated on the server, and the mail files below are still rewritten.
				DaldaZoUtil.setflag(userinfo.getUid(), userinfo.domain, msgids, bRead ? 1 : 0);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		for (int i = 0; i < msgids.length; i++) {
			String strFile = msgFile(userinfo, mbtype, msgids[i]);
			if (strFile == null || !new File(strFile).exists())
				continue;
			try {
				RandomAccessFile raf = new RandomAccessFile(strFile, "rw");
				try {
					raf.seek(0);
					int b = raf.read();
					// The byte is only overwritten when it already holds one of the two flag
					// values, so a file without a flag byte is left unchanged. An I/O error is
					// printed and the loop goes on to the cache update.
					if (b == Message.FLAG_READ || b == Message.FLAG_UNREAD) {
						raf.seek(0);
						raf.writeByte(bRead ? Message.FLAG_READ : Message.FLAG_UNREAD);
					}
				} finally {
					raf.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (bRead)
				MailIndex.setRead_CacheMailItem(userinfo.getUseraccount_str(), mbtype, msgids[i]);
			else
				MailIndex.setUnread_CacheMailItem(userinfo.getUseraccount_str(), mbtype, msgids[i]);
		}
		MailIndexStoreInterface store = IndexGVars.mailIndexStore;
		// The other stores receive the whole id array in one call.
		if (store != null && !isDaldaZo()) {
			if (bRead)
				store.setRead(userinfo.getUid(), userinfo.domain, mbtype, msgids);
			else
				store.setUnread(userinfo.getUid(), userinfo.domain, mbtype, msgids);
		}
		if ("spambox".equals(mbtype)) {
			if (bRead)
				SpamboxDB.setRead(msgids);
			else
				SpamboxDB.setUnread(msgids);
		}
	}

	/** a copy of the item, so a caller may change it without touching the cached index */
	public static IndexItem cloneIndexItem(IndexItem ii) {
		if (ii == null)
			return null;
		IndexItem iiNew = null;
		// An IndexItemEx stays an IndexItemEx and keeps its send fields.
		if (ii instanceof IndexItemEx) {
			IndexItemEx iiex = new IndexItemEx();
			iiex.m_iSend = ((IndexItemEx) ii).m_iSend;
			iiex.m_lResend = ((IndexItemEx) ii).m_lResend;
			iiNew = iiex;
		} else {
			iiNew = new IndexItem();
		}
		iiNew.UserAccount = ii.UserAccount;
		iiNew.Username = ii.Username;
		iiNew.Domain = ii.Domain;
		iiNew.m_sMailFileName = ii.m_sMailFileName;
		iiNew.m_lSize = ii.m_lSize;
		iiNew.m_lModifyTime = ii.m_lModifyTime;
		// Dates and header byte arrays are shared with the original, not copied, so changing them
		// in place would change the cached item too.
		iiNew.m_dMessageDate = ii.m_dMessageDate;
		iiNew.m_dReceviceDate = ii.m_dReceviceDate;
		iiNew.m_iMailFlag = ii.m_iMailFlag;
		iiNew.m_bHasAttach = ii.m_bHasAttach;
		iiNew.m_sSubject = ii.m_sSubject;
		iiNew.m_sFrom = ii.m_sFrom;
		iiNew.m_sTo = ii.m_sTo;
		Hashtable hs = ii.getOtherHeaders();
		Enumeration enumx = hs.keys();
		while (enumx.hasMoreElements()) {
			String key = (String) enumx.nextElement();
			// Keys go through setOtherHeader again, so they come out in lower case.
			iiNew.setOtherHeader(key, (byte[]) hs.get(key));
		}
		return iiNew;
	}

	/**
	 * When a mail of the approve box is to be approved by: the APPROVE_TIME kept with its index
	 * item, or null.
	 */
	public static Date getApproveTime(IndexItem ii) {
		if (ii == null)
			return null;
		// The lookup lowercases the name. The value is milliseconds written as text, e.g. "1000"
		// gives Date(1000); text that cannot be parsed gives null.
		byte[] bs = ii.getOtherHeader("APPROVE_TIME");
		if (bs == null)
			return null;
		try {
			return new Date(Long.parseLong(new String(bs).trim()));
		} catch (Exception e) {
			return null;
		}
	}
}
