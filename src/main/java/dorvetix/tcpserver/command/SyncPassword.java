/*
 * Handles the "syncpassword" command. process queues "paramstr" with type "syncpassword" and
 * replies success. syncPassword treats the whole string as one account and logs it. It then checks
 * that the user exists and splits the account into user name and domain. It calls
 * ServerConf.m_SyncUserPassword with those parts when one is configured.
 */
package dorvetix.tcpserver.command;

import org.json.JSONObject;
import dorvetix.json.JSONUtil;
import dorvetix.tcpserver.MainServer;
import dorvetix.tcpserver.command.threadrun.ParamStrCmdObj;
import dorvetix.tcpserver.command.threadrun.TCPServerThreadRun;
import dorvetix.util.TMConfig;
import dorvetix.util.UserAccount;
import dorvetix.util.Util;
import dorvetix.web.MailMain;
import dorvetix.web.ServerConf;

import ixletec.jsonserver.JSONCommand;
import ixletec.jsonserver.JSONServerUtil;

/**
 * 同步用户密码
 */
public class SyncPassword implements JSONCommand
{
	/**
	 * 入参是: {"paramstr":"mailaccount"}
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
			psco.m_type = "syncpassword";
			
			TCPServerThreadRun ttr = new TCPServerThreadRun(psco);
			MainServer.m_ThreadPool.addThreadRun(ttr);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		
		return JSONServerUtil.getSuccessJson(0, null);
	}// end process
	
	/**
	 * 调用ServerConf.m_SyncUserPassword同步指定账号的密码
	 */
	public static void syncPassword(String strParam)
	{
		// The parameter is the account itself; it is not split on tabs.
		if(strParam == null) return;
		
		// The request is logged under code 1580 before the existence check, so requests for
		// unknown accounts are logged too.
		if(ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE)
		{
			MailMain.s_TcpServerServerLog.log("0", 2, 1580, "同步密码:" + strParam);
		}
		else
		{
			MailMain.s_TcpServerServerLog.log("0", 2, 1580, "sync password:" + strParam);
		}
		
		//先判断邮箱是否存在
		if(!UserAccount.existUser(strParam)) return;
		// Element 0 is passed as the user name and element 1 as the domain; a null result stops
		// here.
		String[] strsUsernameDomain = Util.getUsernameDomain(strParam);
		if(strsUsernameDomain == null) return;
		
		try
		{
			// With no synchroniser configured the call ends after logging, and a failing sync is
			// only printed.
			if(ServerConf.m_SyncUserPassword != null)
			{
				ServerConf.m_SyncUserPassword.sync(strsUsernameDomain[0], strsUsernameDomain[1]);
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}// endif syncPassword
}
