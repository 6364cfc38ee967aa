package dorvetix.mailindex;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;

import dorvetix.i18n.Resource;
import dorvetix.mailindex.mailstore.MailIndexStoreInterface;
import dorvetix.mailindex.mailstore.MailStoreUtil;
import dorvetix.mailindex.mailstore.daldazo.MailIndexStoreInterfaceImpl_DaldaZo;
import dorvetix.mailstore.index.MSIndexItem;
import dorvetix.mime.Message;
import dorvetix.util.Folder;

/**
 * The index of one maildir folder of a user: one IndexItem per mail file. The items come from
 * the mail index store (IndexGVars.mailIndexStore); the folder is checked against it, so that
 * files the store does not know are parsed and added, and items whose file is gone are removed.
 * The spam and virus boxes (and any folder when there is no store) are indexed by parsing the
 * files. Indexes are kept in a cache and checked again when the folder directory changes.
 */
public class MailIndex {
	public static final String MAILINDEXFILE_SUFFIX = ".mailindex";

	public static final int MailType_NORMAL = 0;
	public static final int MailType_SPAMBOX = 1;
	public static final int MailType_VIRUSBOX = 2;

	/** useraccount/folder -> MailIndex */
	private static Hashtable s_hsCache = new Hashtable();

	private String m_UserAccount = "";
	private String m_Username = "";
	private String m_Domain = "";
	private String m_Folder = "";
	private String m_FolderPath = "";
	private int m_iMailType = MailType_NORMAL;
	/**
	 * The folder directory's lastModified at build time, or 0 when there is no directory. A cached
	 * index is reused only while this still matches.
	 */
	private long m_lDirModified = -1;
	/** mail file name -> IndexItem */
	private Hashtable m_hsItems = new Hashtable();

	private MailIndex() {
	}

	private static String cacheKey(String useraccount, String folder) {
		return (useraccount == null ? "" : useraccount.toLowerCase()) + "/" + folder;
	}

	public static MailIndex getMailIndex(Resource resource, String useraccount, String folder, String folderPath,
			String indexFile, int iMailType) {
		return getMailIndex(resource, useraccount, folder, folderPath, indexFile, iMailType, false, null, false, true);
	}

	public static MailIndex getMailIndex(Resource resource, String useraccount, String folder, String folderPath,
			String indexFile, int iMailType, boolean bSave2Cache, boolean bNotCheckIndex2Files) {
		// bNotCheckIndex2Files true: with a store, only the store's items are used and the folder
		// files are not compared.
		return load(useraccount, folder, folderPath, iMailType, false, bSave2Cache, !bNotCheckIndex2Files);
	}

	/**
	 * @param bSearch, strQuery keep only the mails whose subject, sender or recipient contains
	 *            strQuery
	 * @param bForceCheck check the folder even if its directory did not change
	 */
	public static MailIndex getMailIndex(Resource resource, String useraccount, String folder, String folderPath,
			String indexFile, int iMailType, boolean bSearch, String strQuery, boolean bForceCheck, boolean bSave2Cache) {
		// A filtered index is never cached, so the cached one always holds the whole folder.
		MailIndex mi = load(useraccount, folder, folderPath, iMailType, bForceCheck, bSave2Cache && !bSearch, true);
		if (bSearch && strQuery != null && strQuery.trim().length() > 0)
			mi = mi.filter(strQuery.trim().toLowerCase());
		return mi;
	}

	public static MailIndex getMailIndex(String username, String domain, String folder, int iMailType) {
		String folderPath = Folder.getFloderPath(domain, username, folder);
		return load(username + "@" + domain, folder, folderPath, iMailType, false, true, true);
	}

	private MailIndex filter(String query) {
		MailIndex mi = new MailIndex();
		mi.m_UserAccount = m_UserAccount;
		mi.m_Username = m_Username;
		mi.m_Domain = m_Domain;
		mi.m_Folder = m_Folder;
		mi.m_FolderPath = m_FolderPath;
		mi.m_iMailType = m_iMailType;
		Enumeration enumx = m_hsItems.elements();
		while (enumx.hasMoreElements()) {
			IndexItem ii = (IndexItem) enumx.nextElement();
			if (contains(ii.m_sSubject, query) || contains(ii.m_sFrom, query) || contains(ii.m_sTo, query))
				mi.m_hsItems.put(ii.m_sMailFileName, ii);
		}
		return mi;
	}

	private static boolean contains(String s, String query) {
		return s != null && s.toLowerCase().indexOf(query) >= 0;
	}

	private static boolean useStore(int iMailType) {
		MailIndexStoreInterface store = IndexGVars.mailIndexStore;
		// With DaldaZo, folders are indexed by parsing their files, as the spam and virus boxes
		// are.
		return iMailType == MailType_NORMAL && store != null && !(store instanceof MailIndexStoreInterfaceImpl_DaldaZo);
	}

	private static MailIndex load(String useraccount, String folder, String folderPath, int iMailType,
			boolean bForceCheck, boolean bSave2Cache, boolean bCheckFiles) {
		String key = cacheKey(useraccount, folder);
		File fDir = folderPath == null ? null : new File(folderPath);
		long lDirModified = (fDir != null && fDir.isDirectory()) ? fDir.lastModified() : 0;
		MailIndex mi = (MailIndex) s_hsCache.get(key);
		// Writing the read flag byte into a mail file does not change the directory's time. That
		// is why the cached items are updated directly by setRead_CacheMailItem and
		// setUnread_CacheMailItem.
		if (mi != null && !bForceCheck && mi.m_lDirModified == lDirModified)
			return mi;
		MailIndex miNew = new MailIndex();
		miNew.m_UserAccount = useraccount;
		// The account is split at the last '@', e.g. "a@b@c" gives "a@b" and "c". With no '@', or
		// one at position 0, the whole account is the user name and the domain is empty.
		int iAt = useraccount == null ? -1 : useraccount.lastIndexOf('@');
		miNew.m_Username = iAt > 0 ? useraccount.substring(0, iAt) : useraccount;
		miNew.m_Domain = iAt > 0 ? useraccount.substring(iAt + 1) : "";
		miNew.m_Folder = folder;
		miNew.m_FolderPath = folderPath;
		miNew.m_iMailType = iMailType;
		miNew.m_lDirModified = lDirModified;
		// Builds of the same folder run one at a time. Any other code that locks the same interned
		// string shares this lock.
		synchronized (key.intern()) {
			// The old index is passed so unchanged files reuse their items instead of being parsed
			// again.
			miNew.build(mi, fDir, bCheckFiles);
		}
		// Without bSave2Cache, the new index is returned but the cache keeps the old one.
		if (bSave2Cache)
			s_hsCache.put(key, miNew);
		return miNew;
	}

	private static boolean isMailFile(File f) {
		if (!f.isFile())
			return false;
		String name = f.getName();
		if (name.startsWith("."))
			return false;
		// Index files, .bk and .tmp files and dot files are not mails.
		if (name.endsWith(MAILINDEXFILE_SUFFIX) || name.endsWith(".bk") || name.endsWith(".tmp"))
			return false;
		return true;
	}

	private void build(MailIndex miOld, File fDir, boolean bCheckFiles) {
		MailIndexStoreInterface store = IndexGVars.mailIndexStore;
		boolean bStore = useStore(m_iMailType);
		if (bStore) {
			ArrayList al = store.getItemList(m_Username, m_Domain, m_Folder, -1, -1, true, 0, null, -1);
			for (int i = 0; al != null && i < al.size(); i++) {
				Object o = al.get(i);
				// The store may return MSIndexItem or IndexItem objects; both become IndexItem.
				IndexItem ii = o instanceof MSIndexItem ? MailStoreUtil.MSIndexItem2IndexItem((MSIndexItem) o) : (IndexItem) o;
				if (ii != null && ii.m_sMailFileName != null)
					m_hsItems.put(ii.m_sMailFileName, ii);
			}
			// Without bCheckFiles, the store's items are returned as they are, even for files that
			// are gone. Without a store, the folder is always scanned.
			if (!bCheckFiles)
				return;
		}
		File[] fs = (fDir != null && fDir.isDirectory()) ? fDir.listFiles() : null;
		Hashtable hsFiles = new Hashtable();
		boolean bBegin = false;
		for (int i = 0; fs != null && i < fs.length; i++) {
			if (!isMailFile(fs[i]))
				continue;
			String name = fs[i].getName();
			hsFiles.put(name, name);
			if (m_hsItems.containsKey(name))
				continue;
			IndexItem ii = null;
			if (miOld != null) {
				IndexItem iiOld = (IndexItem) miOld.m_hsItems.get(name);
				// An old item is reused only when the file's modify time equals the one recorded
				// in the item.
				if (iiOld != null && iiOld.m_lModifyTime == fs[i].lastModified())
					ii = iiOld;
			}
			if (ii == null)
				ii = parse(fs[i], m_Folder);
			// A file that cannot be parsed is left out of the index but stays in hsFiles, and is
			// tried again at every build.
			if (ii == null)
				continue;
			m_hsItems.put(name, ii);
			if (bStore) {
				// beginSave is called only once something changes, and commit once at the end.
				if (!bBegin) {
					store.beginSave(m_Username, m_Domain, m_Folder);
					bBegin = true;
				}
				store.addIndexItem(m_Username, m_Domain, m_Folder,
						MailStoreUtil.IndexItem2MSIndexItem(m_Username, m_Domain, m_Folder, name, ii));
			}
		}
		// items whose file is gone
		ArrayList alGone = new ArrayList();
		Enumeration enumx = m_hsItems.keys();
		while (enumx.hasMoreElements()) {
			String name = (String) enumx.nextElement();
			// When the directory is missing or cannot be listed, hsFiles is empty and every item
			// counts as gone, in the store as well.
			if (!hsFiles.containsKey(name))
				alGone.add(name);
		}
		for (int i = 0; i < alGone.size(); i++) {
			String name = (String) alGone.get(i);
			m_hsItems.remove(name);
			if (bStore) {
				if (!bBegin) {
					store.beginSave(m_Username, m_Domain, m_Folder);
					bBegin = true;
				}
				store.delIndexItem(m_Username, m_Domain, m_Folder, name);
			}
		}
		if (bBegin)
			store.commit(m_Username, m_Domain, m_Folder, true);
	}

	/** the index item of a mail file of the folder, or null when it cannot be read */
	static IndexItem parse(File f, String folder) {
		int iFormat = Message.MSG_MAILDIR;
		// The send-sometime and approve boxes hold their mails in their own file formats.
		if (Folder.SOMETIME_BOX.equals(folder))
			iFormat = Message.MSG_SENDSOMETIME;
		else if (Folder.APPROVE_BOX.equals(folder))
			iFormat = Message.MSG_APPROVE;
		Message msg = new Message(iFormat);
		try {
			// the whole profile, not only the header: an attachment is found in the parts (100)
			int iRet = msg.OpenProfile(f.getPath(), false);
			// Any other return code means the file cannot be read.
			if (iRet != 0 && iRet != 100)
				return null;
			msg.m_iMsgid = f.getName();
			return MailStoreUtil.Message2IndexItem(f.getName(), msg, f);
		} catch (Exception e) {
			return null;
		} finally {
			try {
				// Close runs even after a failed open, and its errors are ignored.
				msg.Close();
			} catch (Exception e) {
			}
		}
	}

	private ArrayList sorted(boolean bUp, int iSortType, boolean bOnlyNew) {
		ArrayList al = new ArrayList();
		Enumeration enumx = m_hsItems.elements();
		while (enumx.hasMoreElements()) {
			IndexItem ii = (IndexItem) enumx.nextElement();
			// Flag 0 is unread.
			if (bOnlyNew && ii.m_iMailFlag != 0)
				continue;
			al.add(ii);
		}
		Collections.sort(al, new IndexItemComparator(bUp, iSortType));
		return al;
	}

	public ArrayList getItemList(int iFrom, int iItems, boolean bUp, int iSortType) {
		return getItemList(iFrom, iItems, bUp, iSortType, 1);
	}

	/**
	 * Walks back from position iFrom of the sorted list (iFrom &lt; 0 or past the end: the last)
	 * and gives up to iItems items (iItems &lt; 0: all).
	 * @param iFlag 0 only new mails, otherwise all
	 */
	public ArrayList getItemList(int iFrom, int iItems, boolean bUp, int iSortType, int iFlag) {
		ArrayList al = sorted(bUp, iSortType, iFlag == 0);
		ArrayList alRet = new ArrayList();
		int iLen = al.size();
		if (iLen == 0)
			return alRet;
		// The list is walked backwards. Example: 10 items, iFrom -1 and iItems 3 give positions 9,
		// 8 and 7.
		if (iFrom >= iLen || iFrom < 0)
			iFrom = iLen - 1;
		if (iItems < 0)
			iItems = iLen;
		for (int i = iFrom, p = 0; i >= 0 && p < iItems; i--, p++)
			alRet.add(al.get(i));
		return alRet;
	}

	/**
	 * From the mail msgid on (the first when not found): iItems &gt; 0 forward, iItems &lt; 0 back,
	 * in sorted order.
	 */
	public ArrayList getItemList_strMsgid(String msgid, int iItems, boolean bUp, int iSortType, int iFlag) {
		ArrayList al = sorted(bUp, iSortType, iFlag == 0);
		ArrayList alRet = new ArrayList();
		int iLen = al.size();
		int iFrom = 0;
		for (int i = 0; msgid != null && i < iLen; i++) {
			if (msgid.equals(((IndexItem) al.get(i)).m_sMailFileName)) {
				iFrom = i;
				break;
			}
		}
		// iItems 0 gives an empty list. Example: msgid at position 5 and iItems -3 give positions
		// 5, 4 and 3, returned as 3, 4 and 5.
		int iNum = iItems < 0 ? -iItems : iItems;
		int i = iFrom;
		while (i >= 0 && i < iLen && alRet.size() < iNum) {
			alRet.add(al.get(i));
			i += iItems > 0 ? 1 : -1;
		}
		if (iItems < 0)
			Collections.reverse(alRet);
		return alRet;
	}

	/** the new (unread) mails, sorted */
	public ArrayList getNewItemList(boolean bUp, int iSortType) {
		return sorted(bUp, iSortType, true);
	}

	/**
	 * The id of the mail after (bNext) or before the mail strCurId in the sorted list; with
	 * bOnlyNew the next unread one. strCurId itself when there is none.
	 */
	public String getNextItemList(String strCurId, boolean bUp, int iSortType, boolean bNext, boolean bOnlyNew) {
		// The list holds all mails, and bOnlyNew is checked only while stepping, so a read current
		// mail is still found.
		ArrayList al = sorted(bUp, iSortType, false);
		int iLen = al.size();
		for (int i = 0; i < iLen; i++) {
			if (!((IndexItem) al.get(i)).m_sMailFileName.equals(strCurId))
				continue;
			int iAdd = bNext ? 1 : -1;
			for (int k = i + iAdd; k >= 0 && k < iLen; k += iAdd) {
				IndexItem ii = (IndexItem) al.get(k);
				if (!bOnlyNew || ii.m_iMailFlag == 0)
					return ii.m_sMailFileName;
			}
			return strCurId;
		}
		return strCurId;
	}

	public IndexItem getItem(String msgid) {
		if (msgid == null)
			return null;
		return (IndexItem) m_hsItems.get(msgid);
	}

	public Enumeration getIndexItemEnum() {
		return m_hsItems.elements();
	}

	public int getMsgCount() {
		return m_hsItems.size();
	}

	public int getTotalmsg() {
		return m_hsItems.size();
	}

	public int getNewmsg() {
		int iNew = 0;
		Enumeration enumx = m_hsItems.elements();
		while (enumx.hasMoreElements()) {
			if (((IndexItem) enumx.nextElement()).m_iMailFlag == 0)
				iNew++;
		}
		return iNew;
	}

	public int getReadmsg() {
		return getTotalmsg() - getNewmsg();
	}

	private static MailIndex getCached(String useraccount, String folder) {
		return (MailIndex) s_hsCache.get(cacheKey(useraccount, folder));
	}

	/** drops a mail from the cached index of the folder */
	public static void delete_CacheMailItem(String useraccount, String folder, String msgid) {
		// These change only the cached index, and do nothing when the folder is not cached. The
		// file and the store are updated by IndexUtil.
		MailIndex mi = getCached(useraccount, folder);
		if (mi != null && msgid != null)
			mi.m_hsItems.remove(msgid);
	}

	/** marks a mail read in the cached index of the folder */
	public static void setRead_CacheMailItem(String useraccount, String folder, String msgid) {
		MailIndex mi = getCached(useraccount, folder);
		IndexItem ii = mi == null ? null : mi.getItem(msgid);
		if (ii != null)
			ii.m_iMailFlag = 1;
	}

	public static void setUnread_CacheMailItem(String useraccount, String folder, String msgid) {
		MailIndex mi = getCached(useraccount, folder);
		IndexItem ii = mi == null ? null : mi.getItem(msgid);
		if (ii != null)
			ii.m_iMailFlag = 0;
	}

	/** forgets the cached index of a folder (after the folder was changed) */
	public static void removeCache(String useraccount, String folder) {
		s_hsCache.remove(cacheKey(useraccount, folder));
	}
}
