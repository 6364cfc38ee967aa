/*
 * Tells each cluster peer that a user account has changed by sending a "user" command that holds
 * the account, an action and this server's run id. It sends from the caller's thread, because
 * notify calls each client in ClientManager.m_cjhs directly. It returns early when no cluster
 * addresses are configured.
 */
package dorvetix.webcluster.client;

import org.json.JSONObject;
import dorvetix.util.IntObj;
import dorvetix.web.MailMain;
import dorvetix.web.ServerConf;
import dorvetix.webcluster.ClusterServer;

/**
 * 负责通知集群用户变更
 *
 */
public class ClusterUserNotify
{
    /**
     * These public action values are meant to be passed as the action argument of notify.
     */
    public static String ActionType_add = "add";
    public static String ActionType_update = "update";
    public static String ActionType_delete = "delete";
    public static String ActionType_updategroupuser = "updategroupuser";
    public static void notify(String useraccount, String action) 
    {
        if(ServerConf.s_WM_CLUSTER_IPS==null) return ;
        if(ServerConf.s_WM_CLUSTER_IPS.equals("")) return ;
        String[] servers =ServerConf.s_WM_CLUSTER_IPS.split(";");
        try
        {
            JSONObject jsonParam = new JSONObject();
            jsonParam.put("useraccount", useraccount);
            jsonParam.put("action", action);
            jsonParam.put("serverrunid", ClusterServer.m_runid);
            IntObj ioRet = new IntObj();
            // Each peer's key is logged before sending. An exception from one peer is printed, and
            // the loop goes on to the next peer.
            for(int i=0;i<ClientManager.m_cjhs.length;i++)
            {
                try
                {
                    MailMain.s_log.log("0", 4, 187891, 
                        "ClusterUserNotify client-->server("
                        +ClientManager.m_cjhs[i].s_key
                        +") useraccount:"+useraccount);
                    ClientManager.m_cjhs[i].execute("user", jsonParam, ioRet);
                }
                catch( Exception e)
                {
                    e.printStackTrace();
                }
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }
}
