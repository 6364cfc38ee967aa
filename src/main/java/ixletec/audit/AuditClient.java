/*
 * Sends audit records as JSON "log" commands to a remote log service through one shared
 * CmdJsonHelp. init must run first to build that helper from ServerConf. addAudit then fills one
 * JSON object per record and maps the reply's retcode to 0 or 1.
 */
package ixletec.audit;

import org.json.JSONObject;
import dorvetix.util.IntObj;
import dorvetix.web.MailMain;
import dorvetix.web.ServerConf;

import ixletec.jsonserver.client.CmdJsonHelp;

public class AuditClient
{
  static CmdJsonHelp m_cjh = null;

  public static void init()
  {
    m_cjh = new CmdJsonHelp("AuditClient");

    m_cjh.setEnv(ServerConf.s_LOGCLIENT_SERVER_IP, ServerConf.i_LOGCLIENT_SERVER_PORT, ServerConf.s_LOGCLIENT_USERNAME, ServerConf.s_LOGCLIENT_PASSWORD, ServerConf.i_LOGCLIENT_THREAD_NUM, MailMain.s_log);
  }

  public static int addAudit(String account, long time, String loginip, String type, String id, String sessionid, String content)
  {
    int iRet = 1;
    // With auditing switched off in ServerConf, nothing is sent and 1 is returned.
    if (!ServerConf.b_SYS_LOG_AUDIT) {
      return iRet;
    }
    try
    {
      JSONObject jsonParam = new JSONObject();
      IntObj ioRet = new IntObj();

      jsonParam.put("logtype", "audit");
      jsonParam.put("account", account);
      jsonParam.put("time", time);
      jsonParam.put("loginip", loginip);
      jsonParam.put("type", type);
      jsonParam.put("id", id);
      jsonParam.put("sessionid", sessionid);
      jsonParam.put("content", content);
      JSONObject jsonRet = m_cjh.execute("log", null, null, jsonParam, ioRet);
      if (jsonRet != null)
        iRet = jsonRet.getInt("retcode");
    }
    catch (Exception e) {
      e.printStackTrace();
    }
    // Only a reply whose retcode is 0 counts as success. A null reply, any other code, or a caught
    // exception yields 1.
    if (iRet == 0) {
      return 0;
    }
    return 1;
  }
}
