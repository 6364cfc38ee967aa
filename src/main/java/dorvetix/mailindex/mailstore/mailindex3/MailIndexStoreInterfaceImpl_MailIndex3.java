package dorvetix.mailindex.mailstore.mailindex3;

import java.util.ArrayList;

import dorvetix.mailindex.IndexItem;
import dorvetix.mailindex.mailstore.IndexInMailStore;
import dorvetix.mailindex.mailstore.MailIndexStoreInterface;
import dorvetix.mailindex.mailstore.MailStoreUtil;
import dorvetix.mailstore.index.MSIndexItem;
import dorvetix.mime.Message;

/**
 * The mail index store kept in the mail store database (IndexInMailStore): one table per user,
 * written by the mail server when mail is delivered and by the web side. Counts are counted
 * from the rows and every change is written at once.
 */
public class MailIndexStoreInterfaceImpl_MailIndex3 implements MailIndexStoreInterface {

	private static String account(String username, String domain) {
		return username + "@" + domain;
	}

	public void init() {
		IndexInMailStore.init();
	}

	public int createTable(int mailstoreid, String username, String domain) {
		return IndexInMailStore.createIndexTable(mailstoreid, username, domain);
	}

	public int deleteTable(int mailstoreid, String username, String domain) {
		return IndexInMailStore.deleteIndexTable(mailstoreid, username, domain);
	}

	public int clearMsg(String username, String domain, String mbtype) {
		return IndexInMailStore.clearFolder(account(username, domain), mbtype) < 0 ? -1 : 0;
	}

	public int moveMsg(String username, String domain, String old_mbtype, String new_mbtype, String msgid) {
		return IndexInMailStore.moveItem(account(username, domain), old_mbtype, new_mbtype, msgid) < 0 ? -1 : 0;
	}

	public int addIndexItem(String username, String domain, String mbtype, MSIndexItem msii) {
		if (msii == null)
			return 1;
		IndexItem ii = MailStoreUtil.MSIndexItem2IndexItem(msii);
		String folder = (msii.m_sMbtype != null && !msii.m_sMbtype.equals("")) ? msii.m_sMbtype : mbtype;
		return IndexInMailStore.addItem(account(username, domain), folder, ii);
	}

	public int addIndexItem(String username, String domain, String mbtype, String msgid, Message msg) {
		if (msg == null)
			return 1;
		return addIndexItem(username, domain, mbtype, MailStoreUtil.Message2MSIndexItem(username, domain, mbtype, msgid, msg));
	}

	public int delIndexItem(String username, String domain, String mbtype, String msgid) {
		return IndexInMailStore.delItem(account(username, domain), mbtype, msgid) < 0 ? -1 : 0;
	}

	private ArrayList toMSIndexItems(String username, String domain, String mbtype, ArrayList al) {
		ArrayList alRet = new ArrayList();
		for (int i = 0; i < al.size(); i++) {
			IndexItem ii = (IndexItem) al.get(i);
			alRet.add(MailStoreUtil.IndexItem2MSIndexItem(username, domain, mbtype, ii.m_sMailFileName, ii));
		}
		return alRet;
	}

	public ArrayList getSimpleItemList(String username, String domain, String mbtype, int iFrom, int iItems, boolean bUp,
			int iSortType, String key, int iFlag) {
		return getItemList(username, domain, mbtype, iFrom, iItems, bUp, iSortType, key, iFlag);
	}

	public ArrayList getItemList(String username, String domain, String mbtype, int iFrom, int iItems, boolean bUp,
			int iSortType, String key, int iFlag) {
		ArrayList al = IndexInMailStore.getItemList(account(username, domain), mbtype, iFrom, iItems, bUp, iSortType, key, iFlag);
		return toMSIndexItems(username, domain, mbtype, al);
	}

	public MSIndexItem getMSIndexItem(String username, String domain, String mbtype, String msgid) {
		IndexItem ii = IndexInMailStore.getItem(account(username, domain), mbtype, msgid);
		if (ii == null)
			return null;
		return MailStoreUtil.IndexItem2MSIndexItem(username, domain, mbtype, msgid, ii);
	}

	public String getNextItemList(String username, String domain, String mbtype, String strCurId, boolean bUp,
			int iSortType, boolean bNext, int iFlag) {
		ArrayList al = IndexInMailStore.getSortedList(account(username, domain), mbtype, bUp, iSortType, null, 1);
		int iLen = al.size();
		for (int i = 0; i < iLen; i++) {
			if (!((IndexItem) al.get(i)).m_sMailFileName.equals(strCurId))
				continue;
			int iAdd = bNext ? 1 : -1;
			for (int k = i + iAdd; k >= 0 && k < iLen; k += iAdd) {
				IndexItem ii = (IndexItem) al.get(k);
				// iFlag 0: the next unread mail
				if (iFlag != 0 || ii.m_iMailFlag == 0)
					return ii.m_sMailFileName;
			}
			break;
		}
		return strCurId;
	}

	private int setFlag(String username, String domain, String mbtype, String[] ids, int iFlag) {
		if (ids == null)
			return 0;
		for (int i = 0; i < ids.length; i++) {
			if (ids[i] != null)
				IndexInMailStore.setFlag(account(username, domain), mbtype, ids[i], iFlag);
		}
		return 0;
	}

	public int setRead(String username, String domain, String mbtype, String[] ids) {
		return setFlag(username, domain, mbtype, ids, 1);
	}

	public int setUnread(String username, String domain, String mbtype, String[] ids) {
		return setFlag(username, domain, mbtype, ids, 0);
	}

	public int getNewmsg(String username, String domain, String mbtype) {
		return IndexInMailStore.getCount(account(username, domain), mbtype, 0);
	}

	public int getReadmsg(String username, String domain, String mbtype) {
		return IndexInMailStore.getCount(account(username, domain), mbtype, 1);
	}

	public int getTotalmsg(String username, String domain, String mbtype) {
		return IndexInMailStore.getCount(account(username, domain), mbtype, -1);
	}

	/** the counts are counted from the rows; there is no stored count to set */
	public int setNewmsg(String username, String domain, String mbtype, int iNewMsg) {
		return 0;
	}

	public int setReadmsg(String username, String domain, String mbtype, int iReadMsg) {
		return 0;
	}

	public long getLastModifytime(String username, String domain, String mbtype) {
		ArrayList al = IndexInMailStore.getSortedList(account(username, domain), mbtype, true, 0, null, 1);
		long lRet = 0;
		for (int i = 0; i < al.size(); i++) {
			IndexItem ii = (IndexItem) al.get(i);
			if (ii.m_lModifyTime > lRet)
				lRet = ii.m_lModifyTime;
		}
		return lRet;
	}

	/** every change is written at once */
	public int save(String username, String domain, String mbtype) {
		return 0;
	}

	public int beginSave(String username, String domain, String mbtype) {
		return 0;
	}

	public int commit(String username, String domain, String mbtype, boolean bExeSave) {
		return 0;
	}
}
