/*
 * Starts a JSON command server on the configured cluster port and gives this process a run id so
 * it can recognise requests that it sent itself. Peer servers send three commands to it: "user",
 * "addressbooksearchdb" and "loginsid". start() must be called before isSameServer can match
 * anything, because m_runid is set only there, after the port check.
 */
package dorvetix.webcluster;

import dorvetix.util.Util;
import dorvetix.web.MailMain;
import dorvetix.web.ServerConf;
import dorvetix.webcluster.cmd.AddressBookSearchDBAction;
import dorvetix.webcluster.cmd.LoginSidAction;
import dorvetix.webcluster.cmd.UserAction;

import ixletec.jsonserver.JSONServer;

public class ClusterServer
{
    /**
     * The same username and password are also used by ClientManager for every outgoing peer
     * connection, so all nodes must be configured with the same pair.
     */
    public static String    m_username = "cluster";
    public static String    m_password = "CLUSTER_PASSWORD_PLACEHOLDER";
    /**
     * The outgoing notifiers send this value as "serverrunid" with each message.
     */
    public static String    m_runid = "";
    
    private static JSONServer m_jsonServer = null;
    public static void start()
    {
        // A port of 0 disables clustering: nothing is registered, and m_runid keeps its initial
        // value.
        if( ServerConf.i_WM_CLUSTER_PORT == 0 )
        {
            MailMain.s_log.log("0", 1, 178690, "WM_CLUSTER_PORT is 0,ClusterServer can't start");
            return;
        }
        //创建本服务器的id    
        m_runid =Util.getSNO();
        // All three handlers are added before init, so they are in place when the server starts
        // accepting commands.
        m_jsonServer = new JSONServer("webcluster JSONServer");
        UserAction jsonUserProcess = new UserAction();
        m_jsonServer.addJSONCmd("user", jsonUserProcess);
        AddressBookSearchDBAction  jsonAddressSearchDBProcess = new AddressBookSearchDBAction();
        m_jsonServer.addJSONCmd("addressbooksearchdb", jsonAddressSearchDBProcess);
        LoginSidAction jsonLoginSidAction = new LoginSidAction();
        m_jsonServer.addJSONCmd("loginsid", jsonLoginSidAction);
        try
        {
            MailMain.s_log.log("0", 2, 178691, "ClusterServer start at " + ServerConf.i_WM_CLUSTER_PORT);
            // Any failure here is only printed, so start() still returns normally even though the
            // server is not running.
            m_jsonServer.init(ServerConf.i_WM_CLUSTER_PORT, 10, "", 30, 
                MailMain.s_log,m_username,m_password);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }
    /**
     * 判断是否是本台服务器执行的请求
     */
    public static boolean isSameServer(String id)
    {
        // A null id is never treated as this server.
        if(id==null) return false;
        if(id.equals(m_runid))
            return true;
        else
            return false;
    }
}
