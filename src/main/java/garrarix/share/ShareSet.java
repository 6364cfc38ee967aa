package garrarix.share;

import java.util.LinkedHashMap;
import java.util.Set;

/**
 * Share items by their key (the share's own id), with the questions the organization pages ask
 * of shared departments.
 */
public class ShareSet {
	private LinkedHashMap m_hmItems = new LinkedHashMap();

	public void add(ShareItem si) {
		// A later item with the same m_id replaces the earlier one but keeps the earlier one's
		// position in the order.
		m_hmItems.put(si.m_id, si);
	}

	public Set keySet() {
		return m_hmItems.keySet();
	}

	public ShareItem getShareItem(String key) {
		return (ShareItem) m_hmItems.get(key);
	}

	private static boolean inPath(String fullPath, String deptId) {
		if (fullPath == null || deptId == null || deptId.equals("")) {
			return false;
		}
		// Whole path segments are compared, so id 1 never matches segment 12; e.g. "1/12/35" holds
		// 12 but not 3.
		String[] ids = fullPath.split("/");
		for (int i = 0; i < ids.length; i++) {
			if (deptId.equals(ids[i])) {
				return true;
			}
		}
		return false;
	}

	/** true when a shared department (item id) is the department of fullPath or one above it */
	public boolean belongtoFullPath(String fullPath) {
		java.util.Iterator it = m_hmItems.values().iterator();
		while (it.hasNext()) {
			ShareItem si = (ShareItem) it.next();
			String id = si.getID();
			// Ids that contain @@@ name one user of a department, so they are left to
			// belongtoFullPath_user.
			if (id.indexOf("@@@") == -1 && inPath(fullPath, id)) {
				return true;
			}
		}
		return false;
	}

	/** true when the user of that department (item id deptid@@@useraccount) is shared */
	public boolean belongtoFullPath_user(String fullPath, String useraccount) {
		if (useraccount == null) {
			return false;
		}
		java.util.Iterator it = m_hmItems.values().iterator();
		while (it.hasNext()) {
			ShareItem si = (ShareItem) it.next();
			String id = si.getID();
			int i = id.indexOf("@@@");
			// i <= 0 skips ids without @@@ as well as ids that begin with it, which have no
			// department part.
			if (i <= 0) {
				continue;
			}
			if (useraccount.equalsIgnoreCase(id.substring(i + 3)) && inPath(fullPath, id.substring(0, i))) {
				return true;
			}
		}
		return false;
	}
}
