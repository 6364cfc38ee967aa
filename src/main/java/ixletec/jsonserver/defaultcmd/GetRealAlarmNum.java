/*
 * Answers getrealalarmnum with the current alarm count under "realalarmnum" and retcode 0. On an
 * exception the trace is printed, and the result may be null or incomplete.
 */
package ixletec.jsonserver.defaultcmd;

import dorvetix.alarm.SysAlarm;
import org.json.JSONObject;

import ixletec.jsonserver.JSONCommand;

/**
 * 获取告警数命令处理<br>
 * 
 */
public class GetRealAlarmNum implements JSONCommand {
	public static String m_CmdName = "getrealalarmnum";

	/**
	 * getrealalarmnum
	 */
	public JSONObject process(JSONObject jsonParam) {
		int iNum = 0;
		JSONObject jsonRet = null;
		try {
			iNum = SysAlarm.Singleton.getRealAlarmEventNum();
			jsonRet = new JSONObject();
			jsonRet.put("realalarmnum", iNum);
			jsonRet.put("retcode", 0);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return jsonRet;
	}

}
