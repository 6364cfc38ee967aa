/*
 * Declares what a store of per-folder mail indexes has to offer. It covers creating and dropping a
 * user's index per mail store id, and adding, moving and deleting items. It also covers sorted
 * paging and lookup of items, read state and new/read/total counters, and save, beginSave and
 * commit calls for a folder. Two counting overloads have default bodies, so an implementation only
 * has to write the plain versions.
 */
package dorvetix.mailindex.mailstore;

import java.util.ArrayList;

import dorvetix.mailstore.index.MSIndexItem;
import dorvetix.mime.Message;

/**
 * A store of the per-folder mail index of each user. IndexGVars.mailIndexStore holds the
 * implementation that TMConfig.SYS_MAILINDEX selects.
 * iFlag/iNew in the list methods: 0 = only new (unread) mails, other = all mails.
 */
public interface MailIndexStoreInterface {

	public void init();

	public int createTable(int mailstoreid, String username, String domain);

	public int deleteTable(int mailstoreid, String username, String domain);

	public int clearMsg(String username, String domain, String mbtype);

	public int moveMsg(String username, String domain, String old_mbtype, String new_mbtype, String msgid);

	public int addIndexItem(String username, String domain, String mbtype, MSIndexItem msii);

	public int addIndexItem(String username, String domain, String mbtype, String msgid, Message msg);

	public int delIndexItem(String username, String domain, String mbtype, String msgid);

	public ArrayList getSimpleItemList(String username, String domain, String mbtype, int iFrom, int iItems, boolean bUp, int iSortType, String key, int iFlag);

	public ArrayList getItemList(String username, String domain, String mbtype, int iFrom, int iItems, boolean bUp, int iSortType, String key, int iFlag);

	public MSIndexItem getMSIndexItem(String username, String domain, String mbtype, String msgid);

	public String getNextItemList(String username, String domain, String mbtype, String strCurId, boolean bUp, int iSortType, boolean bNext, int iFlag);

	public int setRead(String username, String domain, String mbtype, String[] ids);

	public int setUnread(String username, String domain, String mbtype, String[] ids);

	public int getNewmsg(String username, String domain, String mbtype);

	/**
	 * iFlag selects a kind of mail (e.g. -3: not approved); stores that keep no such kind count
	 * the new mails.
	 */
	public default int getNewmsg(String username, String domain, String mbtype, int iFlag) {
		// Drops iFlag and gives the plain count of new mails.
		return getNewmsg(username, domain, mbtype);
	}

	public int getReadmsg(String username, String domain, String mbtype);

	public int getTotalmsg(String username, String domain, String mbtype);

	public default int getTotalmsg(String username, String domain, String mbtype, int iFlag) {
		// Drops iFlag and gives the plain total, so a store that keeps no kinds of mail needs only
		// the three-argument version.
		return getTotalmsg(username, domain, mbtype);
	}

	public int setNewmsg(String username, String domain, String mbtype, int iNewMsg);

	public int setReadmsg(String username, String domain, String mbtype, int iReadMsg);

	public long getLastModifytime(String username, String domain, String mbtype);

	public int save(String username, String domain, String mbtype);

	public int beginSave(String username, String domain, String mbtype);

	public int commit(String username, String domain, String mbtype, boolean bExeSave);
}
