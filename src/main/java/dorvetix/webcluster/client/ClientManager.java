/*
 * Builds one CmdJsonHelp client for each peer address in the cluster address list. Every client
 * uses this server's own cluster port and the ClusterServer credentials. The notifier classes send
 * their messages through m_cjhs, which stays null when no addresses are configured.
 */
package dorvetix.webcluster.client;

import dorvetix.web.MailMain;
import dorvetix.web.ServerConf;
import dorvetix.webcluster.ClusterServer;

import ixletec.jsonserver.client.CmdJsonHelp;

public class ClientManager
{
    public static CmdJsonHelp[]  m_cjhs=null;
    public static void init()
    {             
        System.out.println("ClientManager.init"+MailMain.s_log.toString());
        if(ServerConf.s_WM_CLUSTER_IPS==null)
        {
//          IP PORT没配置不连接
            MailMain.s_log.log("", 4, 13230, "has not webcluster client");
            return ;            
        }
        System.out.println("ServerConf.s_WM_CLUSTER_IPS:"+ServerConf.s_WM_CLUSTER_IPS);
        // Addresses may be separated by ';' or ','; for example "a;b,c" gives three entries.
        // Trailing empty parts are dropped, so a value made only of separators such as ";;" yields
        // length 0.
        String[] strs=ServerConf.s_WM_CLUSTER_IPS.split("[;,]");
        int iSize=strs.length;
        if (iSize==0)
        {
//          IP PORT没配置不连接
            MailMain.s_log.log("0", 4, 13231, "has not webcluster client");
            return ;            
        }
        m_cjhs=new CmdJsonHelp[iSize];
        for( int i = 0; i<strs.length;i++)
        {
            MailMain.s_log.log("0", 2, 13232, "webcluster client(IP:"+strs[i]+
                " PORT:"+ServerConf.i_WM_CLUSTER_PORT+") init");
            // Each peer is reached on the local cluster port, so every node must listen on the
            // same port number.
            m_cjhs[i]=new CmdJsonHelp("WebCluster_client");
            m_cjhs[i].setEnv(strs[i], 
                ServerConf.i_WM_CLUSTER_PORT, 
                ClusterServer.m_username, ClusterServer.m_password,10, MailMain.s_log);
        }
    }    
}
