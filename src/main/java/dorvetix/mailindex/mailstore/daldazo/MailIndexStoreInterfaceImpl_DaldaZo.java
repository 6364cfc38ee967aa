package dorvetix.mailindex.mailstore.daldazo;

import java.util.ArrayList;

import dorvetix.mailindex.mailstore.MailIndexStoreInterface;
import dorvetix.mailindex.mailstore.MailStoreUtil;
import dorvetix.mailstore.index.MSIndexItem;
import dorvetix.mime.Message;
import dorvetix.web.MailMain;

/**
 * The mail index kept by the DaldaZo index-store server, reached through DaldaZoUtil (which
 * AppStart initialises with the TSCLIENT_* settings). The server keeps the tables, counts and
 * saving itself.
 */
public class MailIndexStoreInterfaceImpl_DaldaZo implements MailIndexStoreInterface {

	private static void log(int iNum, Exception e) {
		if (MailMain.s_log != null)
			MailMain.s_log.log("0", 1, iNum, e);
	}

	public void init() {
	}

	/** the server makes a user's index on the first mail */
	public int createTable(int mailstoreid, String username, String domain) {
		return 0;
	}

	/** closes the user's index on the server */
	public int deleteTable(int mailstoreid, String username, String domain) {
		try {
			DaldaZoUtil.close(username + "@" + domain);
			return 0;
		} catch (Exception e) {
			log(7240, e);
			return -1;
		}
	}

	public int clearMsg(String username, String domain, String mbtype) {
		try {
			return DaldaZoUtil.delfoldermsg(username, domain, mbtype);
		} catch (Exception e) {
			log(7241, e);
			return -1;
		}
	}

	public int moveMsg(String username, String domain, String old_mbtype, String new_mbtype, String msgid) {
		try {
			return DaldaZoUtil.settag(username, domain, new String[] { msgid }, new_mbtype);
		} catch (Exception e) {
			log(7242, e);
			return -1;
		}
	}

	public int addIndexItem(String username, String domain, String mbtype, MSIndexItem msii) {
		if (msii == null)
			return 1;
		try {
			if (msii.m_sMbtype == null || msii.m_sMbtype.equals(""))
				msii.m_sMbtype = mbtype;
			return DaldaZoUtil.addmsg(username, domain, msii);
		} catch (Exception e) {
			log(7243, e);
			return -1;
		}
	}

	public int addIndexItem(String username, String domain, String mbtype, String msgid, Message msg) {
		if (msg == null)
			return 1;
		return addIndexItem(username, domain, mbtype, MailStoreUtil.Message2MSIndexItem(username, domain, mbtype, msgid, msg));
	}

	public int delIndexItem(String username, String domain, String mbtype, String msgid) {
		try {
			return DaldaZoUtil.delmsg(username, domain, new String[] { msgid }, mbtype);
		} catch (Exception e) {
			log(7244, e);
			return -1;
		}
	}

	public ArrayList getSimpleItemList(String username, String domain, String mbtype, int iFrom, int iItems, boolean bUp,
			int iSortType, String key, int iFlag) {
		return list(username, domain, mbtype, iFrom, iItems, bUp, iSortType, key, iFlag, false);
	}

	public ArrayList getItemList(String username, String domain, String mbtype, int iFrom, int iItems, boolean bUp,
			int iSortType, String key, int iFlag) {
		return list(username, domain, mbtype, iFrom, iItems, bUp, iSortType, key, iFlag, true);
	}

	private ArrayList list(String username, String domain, String mbtype, int iFrom, int iItems, boolean bUp,
			int iSortType, String key, int iFlag, boolean bWhole) {
		ArrayList al = null;
		try {
			al = DaldaZoUtil.getmsglist(username, domain, mbtype, null, iFrom, iItems, bUp, iSortType, key, iFlag, bWhole);
		} catch (Exception e) {
			log(7245, e);
		}
		return al == null ? new ArrayList() : al;
	}

	public MSIndexItem getMSIndexItem(String username, String domain, String mbtype, String msgid) {
		try {
			return DaldaZoUtil.getmsg(username, domain, msgid);
		} catch (Exception e) {
			log(7246, e);
			return null;
		}
	}

	public String getNextItemList(String username, String domain, String mbtype, String strCurId, boolean bUp,
			int iSortType, boolean bNext, int iFlag) {
		try {
			// the previous mail is the next one in the other direction
			String id = DaldaZoUtil.getnextmsgid(username, domain, mbtype, strCurId, bNext ? bUp : !bUp, iSortType,
					iFlag == 0 ? 1 : 0);
			return id == null || id.equals("") ? strCurId : id;
		} catch (Exception e) {
			log(7247, e);
			return strCurId;
		}
	}

	private int setflag(String username, String domain, String[] ids, int iFlag) {
		try {
			return DaldaZoUtil.setflag(username, domain, ids, iFlag);
		} catch (Exception e) {
			log(7248, e);
			return -1;
		}
	}

	public int setRead(String username, String domain, String mbtype, String[] ids) {
		return setflag(username, domain, ids, 1);
	}

	public int setUnread(String username, String domain, String mbtype, String[] ids) {
		return setflag(username, domain, ids, 0);
	}

	private int count(String username, String domain, String mbtype, int iFlag) {
		try {
			return DaldaZoUtil.getmsgnum(username, domain, mbtype, iFlag, null, 0, 0);
		} catch (Exception e) {
			log(7249, e);
			return 0;
		}
	}

	public int getNewmsg(String username, String domain, String mbtype) {
		return count(username, domain, mbtype, 0);
	}

	/** iFlag as the server takes it (0 new, 1 read, -3 not approved, -1 all) */
	public int getNewmsg(String username, String domain, String mbtype, int iFlag) {
		return count(username, domain, mbtype, iFlag);
	}

	public int getReadmsg(String username, String domain, String mbtype) {
		return count(username, domain, mbtype, 1);
	}

	public int getTotalmsg(String username, String domain, String mbtype) {
		return count(username, domain, mbtype, -1);
	}

	public int getTotalmsg(String username, String domain, String mbtype, int iFlag) {
		return count(username, domain, mbtype, iFlag);
	}

	/** the server counts itself; there is no stored count to set */
	public int setNewmsg(String username, String domain, String mbtype, int iNewMsg) {
		return 0;
	}

	public int setReadmsg(String username, String domain, String mbtype, int iReadMsg) {
		return 0;
	}

	/** the newest modify time of the folder's mails on the server */
	public long getLastModifytime(String username, String domain, String mbtype) {
		ArrayList al = list(username, domain, mbtype, -1, -1, true, 0, null, -1, false);
		long lRet = 0;
		for (int i = 0; i < al.size(); i++) {
			MSIndexItem msii = (MSIndexItem) al.get(i);
			if (msii.m_lModifyTime > lRet)
				lRet = msii.m_lModifyTime;
		}
		return lRet;
	}

	/** the server saves every change itself */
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
