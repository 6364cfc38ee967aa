/*
 * Answers getrealalarm with the current alarm list under "realalarmlist" and retcode 0. On an
 * exception the stack trace is printed, and the result may be null or lack retcode.
 */
package ixletec.jsonserver.defaultcmd;

import dorvetix.alarm.SysAlarm;
import org.json.JSONArray;
import org.json.JSONObject;

import ixletec.jsonserver.JSONCommand;

/**
 * getrealalarm处理
 * 
 */
public class GetRealAlarm implements JSONCommand {
	public static String m_CmdName = "getrealalarm";

	/**
	 * getrealalarm
	 */
	public JSONObject process(JSONObject jsonParam) {

		JSONArray jaEntrys = null;
		JSONObject jsonRet = null;
		try {
			jaEntrys = SysAlarm.Singleton.getRealAlarmEvent_json();
			jsonRet = new JSONObject();
			jsonRet.put("realalarmlist", jaEntrys);
			jsonRet.put("retcode", 0);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return jsonRet;
	}

}
