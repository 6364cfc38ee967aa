package garrarix.share;

import ixletec.tguid.TGUID;
import ixletec.tguid.TGUIDUtil;

/**
 * A resource (Tguid: #type#owner#id, e.g. a schedule, a net disk folder, a department) that its
 * Owner shares to Share (a user account, a department "[deptid]" or a group "(name)") with the
 * rights Rightdetail ("r", "rw"...), from tStartTime to tEndTime (seconds, 0: no limit).
 */
public class ShareItem {
	public String m_id = "";
	public String Owner = "";
	public String Share = "";
	public String Tguid = "";
	public String ResourceType = "";
	public String Rightdetail = "r";
	public int tStartTime = 0;
	public int tEndTime = 0;

	/** the id of the shared resource inside its owner (the last part of the Tguid) */
	public String getID() {
		TGUID tguid = TGUIDUtil.parseTguid(Tguid);
		if (tguid == null) {
			return "";
		}
		return tguid.Id;
	}
}
