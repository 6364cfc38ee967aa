/*
 * Forwards a push message to a remote JSON command server through a CmdJsonHelp helper.
 * Configuration fills the public fields, and setAcceptType and match_accept_type decide which
 * message types this client handles. init builds the helper, and send issues a push command and
 * checks the retcode of the reply. init must run before send, because the helper is created only
 * there.
 */
package lantatia.client2;

import java.util.Hashtable;

import org.json.JSONArray;
import org.json.JSONObject;
import dorvetix.util.IntObj;
import dorvetix.web.MailMain;

import lantatia.PushMessage;

import ixletec.jsonserver.client.CmdJsonHelp;

public class JSONClient2 implements Client2Interface {
	public String m_serverip;
	public int m_port = 0;
	public int m_maxthreads = 0;
	public String m_username = null;
	public String m_password = null;
	private String m_accepttype = null;
	private CmdJsonHelp m_cjh = null;

	private boolean m_bInit = false;

	/**
	 * The helper is built once, so changes to server, port, credentials or thread count after the
	 * first call have no effect; a thread count of zero or less becomes 5.
	 */
	public int init() {
		if (m_maxthreads <= 0) {
			m_maxthreads = 5;
		}
		if (!m_bInit) {
			m_cjh = new CmdJsonHelp("lantatia_client2");
			m_cjh.setEnv(m_serverip, m_port, m_username, m_password,
					m_maxthreads, MailMain.s_log);
			m_bInit = true;
		}
		return 0;
	}

	Hashtable m_hsAcceptType = new Hashtable();

	/**
	 * Stores comma- or semicolon-separated types lowercased, so "Mail,SMS" adds mail and sms;
	 * repeated calls only add.
	 */
	public int setAcceptType(String accepttype) {
		if (accepttype == null) {
			return 0;
		}
		m_accepttype = accepttype;
		String[] strs = accepttype.split("[,;]");
		for (int i = 0; i < strs.length; i++) {
			m_hsAcceptType.put(strs[i].toLowerCase(), strs[i].toLowerCase());
		}
		return 0;
	}

	public boolean match_accept_type(String sMsgType) {
		if (sMsgType == null) {
			return false;
		}
		sMsgType = sMsgType.toLowerCase();
		if (m_hsAcceptType.containsKey(sMsgType)) {
			return true;
		}
		return false;
	}

	/**
	 * Returns 1 when the server gives no reply, a nonzero retcode, or an exception, which is logged.
	 * Returns 0 on success.
	 */
	public int send(String from, String to, PushMessage msg) {		
		if (to == null) {
			return 0;
		}
		try {
			JSONObject jsonParam = new JSONObject();
			IntObj ioRet = new IntObj();

			JSONArray jArr = new JSONArray();

			// The request carries the message JSON and the recipient, plus type and sender only
			// when non-empty; a null msg throws here and the outer catch returns 1.
			jsonParam.put("message", msg.m_jsonMessage);
			jsonParam.put("to", to);

			if (msg.m_MsgType != null && !msg.m_MsgType.equals("")) {
				jsonParam.put("type", msg.m_MsgType);
			}
			if (from != null && !from.equals("")) {
				jsonParam.put("from", from);
			}
			
			// msgid and content are read only for the log lines and stay null when absent.
			String msgid = null;
			try{
				msgid = msg.m_jsonMessage.getString("msgid");
			}catch(Exception e){
			}
			
			String content = null;
			try{
				content = msg.m_jsonMessage.getString("content");
			}catch(Exception e){
			}
			
			
			JSONObject jsonRet = m_cjh.execute("push", jsonParam, ioRet);
			if (jsonRet == null) {
				
				MailMain.s_log.log("0", 1, 19878, "fail to push by JsonClien2(from:"+from+" to:"+to+"msgid:"+msgid+" content:"+content+")");
				
				return 1;
			}
			// A reply without retcode makes getInt throw, which the outer catch turns into a
			// return of 1.
			int iRetCode = jsonRet.getInt("retcode");
			if (iRetCode != 0) {				
				MailMain.s_log.log("0", 1, 19879, "fail to push by JsonClien2(from:"+from+" to:"+to+"msgid:"+msgid+" content:"+content+" retcode:"+iRetCode+")");
				return 1;
			}
			MailMain.s_log.log("0", 2, 19880, "success to push by JsonClien2(from:"+from+" to:"+to+"msgid:"+msgid+" content:"+content+")");
		} catch (Exception e) {
			e.printStackTrace();
			MailMain.s_log.log("0", 1, 19881, e);
			return 1;
		}
		return 0;
	}

}
