/*
 * Sends a user's login session id and timeout to every cluster peer as a "loginsid" command with
 * action "set". setSid_s checks the cluster configuration and hands a new instance to
 * AsyncExe.exeObjectMethod, which calls setSid by name. setSid builds the message and sends it to
 * each client in ClientManager.m_cjhs. Unlike the address-book notifier, this class logs its
 * failures.
 */
package dorvetix.webcluster.client;

import org.json.JSONObject;
import dorvetix.util.IntObj;
import dorvetix.web.MailMain;
import dorvetix.web.ServerConf;
import dorvetix.webcluster.ClusterServer;

import ixletec.asyncexe.AsyncExe;

public class ClusterLoginSid
{
    /**
     * 由主服务器向各个服务器设置sid
     */
    public void setSid(String username,String domain,String sid, Long lTimeout)
    {
        if(ServerConf.s_WM_CLUSTER_IPS==null) return ;
        if(ServerConf.s_WM_CLUSTER_IPS.equals("")) return ;
        try
        {
            MailMain.s_log.log("0", 2, 17825,
                "LoginSidAction action: set sid useraccount" 
                + username + "@" + domain);
            JSONObject jsonParam = new JSONObject();
            jsonParam.put("username", username);
            jsonParam.put("domain", domain);
            jsonParam.put("sid", sid);
            jsonParam.put("timeout", lTimeout);
            jsonParam.put("action", "set");
            // The run id lets a receiving server tell whether the message came from itself.
            jsonParam.put("serverrunid", ClusterServer.m_runid);
            
            IntObj ioRet = new IntObj();
            // A failure for one peer is logged with code 17824 and the loop continues. A null
            // m_cjhs falls through to the outer catch and is logged with code 17823.
            for(int i=0;i<ClientManager.m_cjhs.length;i++)
            {
                try
                {
                    ClientManager.m_cjhs[i].execute("loginsid", jsonParam, ioRet);
                }
                catch(Exception e)
                {
                    e.printStackTrace();
                    MailMain.s_log.log("0", 1, 17824,e);
                }
            } 
        }
        catch(Exception e)
        {
            e.printStackTrace();
            MailMain.s_log.log("0", 1, 17823,e);
        }
    }
    /**
     * 由主服务器向各个服务器设置sid
     */
    public static void setSid_s(String username,String domain,String sid, Long lTimeout)
    {
        if(ServerConf.s_WM_CLUSTER_IPS==null) return ;
        if(ServerConf.s_WM_CLUSTER_IPS.equals("")) return ;
        Object[] objParams = new Object[4];
        objParams[0] = username;
        objParams[1] = domain;
        objParams[2] = sid;
        // The Long is passed unchanged so the argument matches setSid's Long parameter.
        objParams[3] = lTimeout;
        ClusterLoginSid cls = new ClusterLoginSid();
        // The literal "setSid" must stay in step with the instance method's name.
        AsyncExe.exeObjectMethod(cls, "setSid", objParams);
    }
}
