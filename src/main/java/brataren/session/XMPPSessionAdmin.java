package brataren.session;

import java.util.Hashtable;

import org.json.JSONArray;
import org.json.JSONObject;

import dorvetix.control.CtrlSessionAdmin;
import dorvetix.util.IntObj;

/**
 * The accounts signed in to the instant messaging server (XMPP client sessions), read again
 * from its control port by refreshXMPPSession (AutoGetXMPPSession does it every five seconds).
 */
public class XMPPSessionAdmin {
	/** useraccount -> JSONObject of its session as the server tells it */
	private static Hashtable m_hsSessions = new Hashtable();

	/**
	 * Builds a complete new table and swaps it in with one assignment, so readers see either the
	 * old table or the new one. With no control connection, or a reply whose retcode is not 0, the
	 * old table stays.
	 */
	public static void refreshXMPPSession() throws Exception {
		if (CtrlSessionAdmin.m_cjh_im == null) {
			return;
		}
		IntObj ioRet = new IntObj();
		JSONObject jsonRet = CtrlSessionAdmin.m_cjh_im.execute("xmpp_getsessions", null, null, new JSONObject(), ioRet);
		if (jsonRet == null || jsonRet.optInt("retcode", 1) != 0) {
			return;
		}
		Hashtable hs = new Hashtable();
		JSONArray ja = jsonRet.optJSONArray("sessions");
		if (ja != null) {
			for (int i = 0; i < ja.length(); i++) {
				JSONObject jo = ja.optJSONObject(i);
				if (jo != null && jo.optString("useraccount", "").length() > 0) {
					// Keys are lower-cased so that lookups ignore case. A later entry for the same
					// account replaces an earlier one.
					hs.put(jo.getString("useraccount").toLowerCase(), jo);
				}
			}
		}
		m_hsSessions = hs;
	}

}
