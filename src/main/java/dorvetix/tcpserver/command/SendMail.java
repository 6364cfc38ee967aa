/*
 * Handles the "sendmail" command: process queues "paramstr" with type "sendmail" and replies
 * success. sendMail checks that it has exactly two tab-separated fields and an '@' in the account,
 * then adds one to today's sent-mail count in KPIMonitor.
 */
package dorvetix.tcpserver.command;

import org.json.JSONObject;
import dorvetix.json.JSONUtil;
import dorvetix.monitor.KPIMonitor;
import dorvetix.tcpserver.MainServer;
import dorvetix.tcpserver.command.threadrun.ParamStrCmdObj;
import dorvetix.tcpserver.command.threadrun.TCPServerThreadRun;

import ixletec.jsonserver.JSONCommand;
import ixletec.jsonserver.JSONServerUtil;

public class SendMail implements JSONCommand
{
	/**
	 * 入参是: {"paramstr":"mailaccount\tMsgid"}
	 */
	@Override
	public JSONObject process(JSONObject jsonParam)
	{
		String paramstr = null;
		try
		{
			paramstr = JSONUtil.getStringValue(jsonParam, "paramstr");
			
			ParamStrCmdObj psco = new ParamStrCmdObj();
			psco.m_paramstr = paramstr;
			psco.m_type = "sendmail";
			
			TCPServerThreadRun ttr = new TCPServerThreadRun(psco);
			MainServer.m_ThreadPool.addThreadRun(ttr);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		
		return JSONServerUtil.getSuccessJson(0, null);
	}// end process
	
	public static void sendMail(String strParam)
	{
		if(strParam == null) return;
		
		String[] strs = strParam.split("\t");
		if(strs.length != 2) return;
		
		int iIndex = strs[0].indexOf("@");
		if(iIndex == -1) return;
		String strUserName = strs[0].substring(0, iIndex);
		String strDomain = strs[0].substring(iIndex+1);
		
		//更新监控表中的统计信息
		KPIMonitor.addTodaySendMailNum(1);
	}// endif sendMail
}
