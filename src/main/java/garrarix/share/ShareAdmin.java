package garrarix.share;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Properties;

import dorvetix.organization.Department;
import dorvetix.organization.OrgMain;
import dorvetix.util.SysConts;
import dorvetix.util.UserAccount;
import dorvetix.util.Util;
import dorvetix.web.MailMain;
import dorvetix.web.UserAccountAdmin;

import ixletec.tguid.TGUID;
import ixletec.tguid.TGUIDUtil;

/**
 * The shares of resources (ShareItem), kept in conf/share.xml of the mail-server home (a Java
 * properties XML file: share.count and share.<n>.<field>). A share list as the pages send it is
 * "target|rights;target|rights" (rights "r" when left out); a target is a user account, a
 * department "[deptid]" or a group "(name)".
 */
public class ShareAdmin {
	/**
	 * All shares, loaded once and null until then. Read and changed only under m_lock.
	 */
	private static ArrayList m_alItems = null;
	private static final Object m_lock = new Object();

	private static String getFile() {
		return MailMain.s_config.getMailServerPath() + SysConts.FILE_SEPARATOR + "conf" + SysConts.FILE_SEPARATOR + "share.xml";
	}

	private static ArrayList items() {
		return items(false);
	}

	/** bStrict (to change the shares): a file that cannot be read throws, so that no save overwrites it; else it is read again next time */
	private static ArrayList items(boolean bStrict) {
		// Once loaded, the list is not read from the file again, so edits made to share.xml from
		// outside are not seen.
		if (m_alItems != null) {
			return m_alItems;
		}
		ArrayList al = new ArrayList();
		File f = new File(getFile());
		// A missing file gives an empty list, and that list is cached.
		if (f.exists()) {
			Properties p = new Properties();
			InputStream in = null;
			try {
				in = new FileInputStream(f);
				p.loadFromXML(in);
				// Entries are numbered 0..share.count-1. An entry without an id is dropped, and
				// the next save renumbers the rest.
				int iCount = Util.getInt4String(p.getProperty("share.count", "0"));
				for (int i = 0; i < iCount; i++) {
					String pre = "share." + i + ".";
					ShareItem si = new ShareItem();
					si.m_id = p.getProperty(pre + "id", "");
					si.Owner = p.getProperty(pre + "owner", "");
					si.Share = p.getProperty(pre + "share", "");
					si.Tguid = p.getProperty(pre + "tguid", "");
					si.ResourceType = p.getProperty(pre + "resourcetype", "");
					si.Rightdetail = p.getProperty(pre + "rightdetail", "r");
					si.tStartTime = Util.getInt4String(p.getProperty(pre + "starttime", "0"));
					si.tEndTime = Util.getInt4String(p.getProperty(pre + "endtime", "0"));
					if (!si.m_id.equals("")) {
						al.add(si);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				if (bStrict) {
					throw new RuntimeException("cannot load " + getFile(), e);
				}
				// The empty list is not cached, so the next call tries the file again.
				return al;
			} finally {
				try {
					if (in != null) {
						in.close();
					}
				} catch (Exception e) {
				}
			}
		}
		m_alItems = al;
		return m_alItems;
	}

	/**
	 * Rewrites the whole file from the cached list. Callers hold m_lock.
	 */
	private static void save() {
		Properties p = new Properties();
		ArrayList al = items();
		p.setProperty("share.count", String.valueOf(al.size()));
		for (int i = 0; i < al.size(); i++) {
			ShareItem si = (ShareItem) al.get(i);
			String pre = "share." + i + ".";
			p.setProperty(pre + "id", si.m_id);
			p.setProperty(pre + "owner", si.Owner);
			p.setProperty(pre + "share", si.Share);
			p.setProperty(pre + "tguid", si.Tguid);
			p.setProperty(pre + "resourcetype", si.ResourceType);
			p.setProperty(pre + "rightdetail", si.Rightdetail);
			p.setProperty(pre + "starttime", String.valueOf(si.tStartTime));
			p.setProperty(pre + "endtime", String.valueOf(si.tEndTime));
		}
		OutputStream out = null;
		try {
			out = new FileOutputStream(getFile());
			p.storeToXML(out, "shares", "UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (out != null) {
					out.close();
				}
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Sets the share list of the resource tguid of owner (the earlier shares of it are replaced);
	 * tStart/tEnd: the shared time in seconds (0: no limit); rightdetail: the rights of targets
	 * that name none (null: "r"). Returns 0, or 1 for a wrong tguid.
	 */
	public static int addShare(String owner, String shareList, String tguid, int tStart, int tEnd, String rightdetail, String reserved1,
			String reserved2) {
		TGUID tg = TGUIDUtil.parseTguid(tguid);
		if (tg == null || owner == null) {
			return 1;
		}
		if (rightdetail == null || rightdetail.equals("")) {
			rightdetail = "r";
		}
		synchronized (m_lock) {
			ArrayList al = items(true);
			// Backwards, so a removal leaves the unvisited indices valid. All earlier shares of
			// the resource go first, so a null or empty shareList ends every share of it.
			for (int i = al.size() - 1; i >= 0; i--) {
				if (tguid.equals(((ShareItem) al.get(i)).Tguid)) {
					al.remove(i);
				}
			}
			String[] targets = (shareList == null) ? new String[0] : shareList.split(";");
			for (int i = 0; i < targets.length; i++) {
				String target = targets[i].trim();
				String right = rightdetail;
				int iBar = target.indexOf("|");
				if (iBar != -1) {
					right = target.substring(iBar + 1).trim();
					target = target.substring(0, iBar).trim();
					if (right.equals("")) {
						right = rightdetail;
					}
				}
				if (target.equals("")) {
					continue;
				}
				ShareItem si = new ShareItem();
				// The _i suffix keeps the ids of one call apart even when getSNO returns the same
				// value.
				si.m_id = Util.getSNO() + "_" + i;
				si.Owner = owner.toLowerCase();
				// Accounts (they contain @) are stored in lower case; department and group names
				// keep their case.
				si.Share = target.indexOf("@") != -1 ? target.toLowerCase() : target;
				si.Tguid = tguid;
				si.ResourceType = tg.ResourceType;
				si.Rightdetail = right;
				si.tStartTime = tStart;
				si.tEndTime = tEnd;
				al.add(si);
			}
			save();
		}
		return 0;
	}

	/** ends the shares of tguid to the targets in share (separated by ;), or all its shares when share is empty */
	public static int delShare(String share, String tguid) {
		if (tguid == null || tguid.equals("")) {
			return 1;
		}
		synchronized (m_lock) {
			ArrayList al = items(true);
			// Only the target part before | is compared, ignoring case.
			boolean bAll = (share == null || share.trim().equals(""));
			String[] targets = bAll ? new String[0] : share.split(";");
			for (int i = al.size() - 1; i >= 0; i--) {
				ShareItem si = (ShareItem) al.get(i);
				if (!tguid.equals(si.Tguid)) {
					continue;
				}
				boolean bDel = bAll;
				for (int j = 0; j < targets.length && !bDel; j++) {
					String target = targets[j];
					if (target.indexOf("|") != -1) {
						target = target.substring(0, target.indexOf("|"));
					}
					bDel = si.Share.equalsIgnoreCase(target.trim());
				}
				if (bDel) {
					al.remove(i);
				}
			}
			// Saved even when nothing was removed.
			save();
		}
		return 0;
	}

	/** the shares of one resource */
	public static ArrayList getAllShare_tguid(String tguid) {
		ArrayList alRet = new ArrayList();
		if (tguid == null) {
			return alRet;
		}
		synchronized (m_lock) {
			ArrayList al = items();
			for (int i = 0; i < al.size(); i++) {
				ShareItem si = (ShareItem) al.get(i);
				if (tguid.equals(si.Tguid)) {
					alRet.add(si);
				}
			}
		}
		return alRet;
	}

	/** the shares of a type whose target is exactly shareto (all of the type when shareto is empty) */
	public static ArrayList getAllShareto(String shareto, String resourceType) {
		ArrayList alRet = new ArrayList();
		synchronized (m_lock) {
			ArrayList al = items();
			for (int i = 0; i < al.size(); i++) {
				ShareItem si = (ShareItem) al.get(i);
				if (resourceType != null && !resourceType.equals("") && !resourceType.equals(si.ResourceType)) {
					continue;
				}
				// shareto must equal the whole target, ignoring case; unlike getShare, department
				// membership is not followed here.
				if (shareto != null && !shareto.equals("") && !shareto.equalsIgnoreCase(si.Share)) {
					continue;
				}
				alRet.add(si);
			}
		}
		return alRet;
	}

	/** true when the share's target is the account, or a department the account is in */
	private static boolean isTarget(ShareItem si, String useraccount, UserAccount ua) {
		if (si.Share.equalsIgnoreCase(useraccount)) {
			return true;
		}
		if (ua != null && ua.m_UserDepartments != null && si.Share.startsWith("[") && si.Share.endsWith("]")) {
			String deptid = si.Share.substring(1, si.Share.length() - 1);
			// Only the last segment of a path target is looked up; e.g. [a/b/c] looks up
			// department c.
			if (deptid.lastIndexOf("/") != -1) {
				deptid = deptid.substring(deptid.lastIndexOf("/") + 1);
			}
			Department d = OrgMain.getOrgMain().findDepartment(deptid);
			return d != null && ua.m_UserDepartments.belongtoDepartment(d);
		}
		return false;
	}

	/**
	 * the shares of a type given to useraccount (directly or to a department of the account; all
	 * shares of the type when useraccount is null) that are valid in the time tStart..tEnd
	 * (seconds, 0: any time)
	 */
	public static ArrayList getShare(String useraccount, String resourceType, int tStart, int tEnd, String reserved1, String reserved2,
			String reserved3) {
		ArrayList alRet = new ArrayList();
		UserAccount ua = null;
		if (useraccount != null) {
			// Looked up outside the lock; it is only needed to resolve department targets.
			ua = UserAccountAdmin.getUserAccount(useraccount);
		}
		synchronized (m_lock) {
			ArrayList al = items();
			for (int i = 0; i < al.size(); i++) {
				ShareItem si = (ShareItem) al.get(i);
				// An empty resourceType matches only items of empty type here, whereas
				// getAllShareto treats empty as all.
				if (resourceType != null && !resourceType.equals(si.ResourceType)) {
					continue;
				}
				if (useraccount != null && !isTarget(si, useraccount, ua)) {
					continue;
				}
				// A share is dropped only when it starts after tEnd or ends before tStart, and 0
				// on either side means no limit. E.g. a share from 100 to 200 queried for 150..300
				// is kept.
				if (tEnd > 0 && si.tStartTime > 0 && si.tStartTime > tEnd) {
					continue;
				}
				if (tStart > 0 && si.tEndTime > 0 && si.tEndTime < tStart) {
					continue;
				}
				alRet.add(si);
			}
		}
		return alRet;
	}

	/**
	 * Items with the same m_id collapse into one in the set.
	 */
	public static ShareSet getShare_ShareSet(String useraccount, String resourceType, int tStart, int tEnd, String reserved1, String reserved2,
			String reserved3) {
		ArrayList al = getShare(useraccount, resourceType, tStart, tEnd, reserved1, reserved2, reserved3);
		ShareSet ss = new ShareSet();
		for (int i = 0; i < al.size(); i++) {
			ss.add((ShareItem) al.get(i));
		}
		return ss;
	}
}
