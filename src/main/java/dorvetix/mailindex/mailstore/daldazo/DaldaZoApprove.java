package dorvetix.mailindex.mailstore.daldazo;

import java.util.Date;

import org.json.JSONObject;

import daldazo.api.Session;
import daldazo.api.cmdjson.CmdJson;
import dorvetix.util.IntObj;

/**
 * The approve box on the DaldaZo index-store server.
 */
public class DaldaZoApprove {

	/**
	 * When the mail msgid of an approve box is to be approved by ("getapprovetime", answer
	 * "approvetime" in epoch seconds); null when the server does not know it.
	 */
	public static Date getApproveTime(String msgid) {
		if (msgid == null || DaldaZoUtil.m_SessionManager == null)
			return null;
		Session ses = DaldaZoUtil.m_SessionManager.getSession();
		if (ses == null)
			return null;
		JSONObject jsonRet = null;
		try {
			JSONObject jsonParam = new JSONObject();
			jsonParam.put("msgid", msgid);
			jsonRet = CmdJson.execute(ses, "getapprovetime", jsonParam, new IntObj());
		} catch (Exception e) {
			e.printStackTrace();
		}
		DaldaZoUtil.m_SessionManager.returnSession(ses);
		try {
			if (jsonRet == null || jsonRet.getInt("retcode") != 0 || !jsonRet.has("approvetime"))
				return null;
			long l = jsonRet.getLong("approvetime");
			return l > 0 ? new Date(l * 1000L) : null;
		} catch (Exception e) {
			return null;
		}
	}
}
