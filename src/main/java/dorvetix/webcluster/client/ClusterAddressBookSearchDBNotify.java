/*
 * Sends address-book changes to every cluster peer as "addressbooksearchdb" commands. Each static
 * *_s method returns at once when no cluster addresses are configured. Otherwise it packs its
 * arguments into an Object[] and hands a new instance, a method name and that array to
 * AsyncExe.exeObjectMethod. The matching instance method builds a JSONObject tagged with this
 * server's run id and sends it to each client in ClientManager.m_cjhs. Failures are swallowed
 * silently for each peer and for the whole send.
 */
package dorvetix.webcluster.client;

import dorvetix.addressbook.search.AddressBookBean;
import org.json.JSONObject;
import dorvetix.util.IntObj;
import dorvetix.web.ServerConf;
import dorvetix.webcluster.ClusterServer;

import ixletec.asyncexe.AsyncExe;

/**
 * 负责集群地址本更新
 *
 */
public class ClusterAddressBookSearchDBNotify
{
    /**
     * The seven values are stored in the same order as the parameters of the seven-argument
     * notify_update, which they must follow.
     */
    public static void notify_update_s(String useraccount, String action, 
        String addr_useraccount, 
        String addr_account,
        String addr_name, 
        String addr_address,
        boolean addr_bSysAccount) 
    {
        if(ServerConf.s_WM_CLUSTER_IPS==null) return ;
        if(ServerConf.s_WM_CLUSTER_IPS.equals("")) return ;
        Object[] objParams = new Object[7];
        objParams[0]=useraccount;
        objParams[1]=action;
        objParams[2]=addr_useraccount;
        objParams[3] = addr_account;
        objParams[4] = addr_name;
        objParams[5] = addr_address;
        // The primitive flag is boxed so that the array matches the Boolean parameter of the
        // instance method.
        objParams[6] = new Boolean( addr_bSysAccount);
        ClusterAddressBookSearchDBNotify cabsn = 
            new ClusterAddressBookSearchDBNotify();
        // The method is named by a string, so renaming notify_update also requires changing this
        // literal.
        AsyncExe.exeObjectMethod(cabsn, "notify_update", objParams);
    }
    /**
     * This overload sends a whole AddressBookBean; it dispatches to the three-argument
     * notify_update.
     */
    public static void notify_update_s(String useraccount, String action, AddressBookBean  sbb) 
    {
        if(ServerConf.s_WM_CLUSTER_IPS==null) return ;
        if(ServerConf.s_WM_CLUSTER_IPS.equals("")) return ;
        Object[] objParams = new Object[3];
        objParams[0]=useraccount;
        objParams[1]=action;
        objParams[2]=sbb;
        ClusterAddressBookSearchDBNotify cabsn = 
            new ClusterAddressBookSearchDBNotify();
        AsyncExe.exeObjectMethod(cabsn, "notify_update", objParams);
    }
    public static void notify_delete_s(String useraccount, String action, 
        String addr_useraccount, 
        int iType) 
    {
        if(ServerConf.s_WM_CLUSTER_IPS==null) return ;
        if(ServerConf.s_WM_CLUSTER_IPS.equals("")) return ;
        Object[] objParams = new Object[4];
        objParams[0]=useraccount;
        objParams[1]=action;
        objParams[2]=addr_useraccount;
        // The int is boxed to Integer to match the parameter type of notify_delete.
        objParams[3]= new Integer(iType);
        ClusterAddressBookSearchDBNotify cabsn = 
            new ClusterAddressBookSearchDBNotify();
        AsyncExe.exeObjectMethod(cabsn, "notify_delete", objParams);
    }
    /**
     * The cluster configuration is checked again here, so the method also returns harmlessly when
     * called directly rather than through notify_delete_s.
     */
    public void notify_delete(String useraccount, String action, 
        String addr_useraccount, 
        Integer iType)
    {
        if(ServerConf.s_WM_CLUSTER_IPS==null) return ;
        if(ServerConf.s_WM_CLUSTER_IPS.equals("")) return ;
        // A delete with no address user account sends nothing.
        if(addr_useraccount==null) return ;
        try{
            JSONObject jsonParam = new JSONObject();
            jsonParam.put("useraccount", useraccount);
            jsonParam.put("action", action);
            // This is the value that ClusterServer.isSameServer compares against.
            jsonParam.put("serverrunid", ClusterServer.m_runid);
            if(addr_useraccount!=null)
                jsonParam.put("addr_useraccount", addr_useraccount);
            jsonParam.put("addr_type", iType);
            // One IntObj is reused for every peer, and its value is not read afterwards.
            IntObj ioRet = new IntObj();
            // If m_cjhs is null, for example because the address list held only separators, the
            // resulting exception is caught by the outer catch and nothing is sent.
            for(int i=0;i<ClientManager.m_cjhs.length;i++)
            {
                try
                {
                    // An exception from one peer is ignored, and the remaining peers are still
                    // sent the message.
                    ClientManager.m_cjhs[i].execute("addressbooksearchdb", jsonParam, ioRet);
                }
                catch(Exception  e)
                {
                }
            }
        }catch(Exception e)
        {
        }
    }
    /**
     * Optional address fields are left out of the message when null; addr_bSysAccount is always
     * put.
     */
    public void notify_update(String useraccount, String action, 
        String addr_useraccount, 
        String addr_account,
        String addr_name, 
        String addr_address,
        Boolean addr_bSysAccount)
    {
        if(ServerConf.s_WM_CLUSTER_IPS==null) return ;
        if(ServerConf.s_WM_CLUSTER_IPS.equals("")) return ;
        if(addr_useraccount==null) return ;
        try{
            JSONObject jsonParam = new JSONObject();
            jsonParam.put("useraccount", useraccount);
            jsonParam.put("action", action);
            jsonParam.put("serverrunid", ClusterServer.m_runid);
            if(addr_useraccount!=null)
                jsonParam.put("addr_useraccount", addr_useraccount);
            if(addr_account != null)
                jsonParam.put("addr_account", addr_account);
            if(addr_name != null)
                jsonParam.put("addr_name", addr_name);
            if(addr_address != null)
                jsonParam.put("addr_address", addr_address);
            jsonParam.put("addr_bSysAccount", addr_bSysAccount);
            IntObj ioRet = new IntObj();
            for(int i=0;i<ClientManager.m_cjhs.length;i++)
            {
                try
                {
                    ClientManager.m_cjhs[i].execute("addressbooksearchdb", jsonParam, ioRet);
                }
                catch(Exception  e)
                {
                }
            }
        }catch(Exception e)
        {
        }
    }
    /**
     * Sends the bean's fields under keys prefixed with "sbb." rather than the addr_ keys of the
     * other overload.
     */
    public void notify_update(String useraccount, String action, AddressBookBean  sbb)
    {
        if(ServerConf.s_WM_CLUSTER_IPS==null) return ;
        if(ServerConf.s_WM_CLUSTER_IPS.equals("")) return ;
        if(sbb==null) return ;
        try{
            JSONObject jsonParam = new JSONObject();
            jsonParam.put("useraccount", useraccount);
            jsonParam.put("action", action);
            jsonParam.put("serverrunid", ClusterServer.m_runid);
            // This marks the message as the bean form, so its fields can be told apart from the
            // flat addr_ variant.
            jsonParam.put("paramtype", "abb");
            if(sbb.userAccount!=null)
                jsonParam.put("sbb.userAccount", sbb.userAccount);
            if(sbb.account != null)
                jsonParam.put("sbb.account", sbb.account);
            if(sbb.name != null)
                jsonParam.put("sbb.name",sbb.name );
            if(sbb.address != null)
                jsonParam.put("sbb.address", sbb.address);
            // bSysAccount, sortno and type are put without any null check.
            jsonParam.put("sbb.bSysAccount", sbb.bSysAccount);
            jsonParam.put("sbb.sortno", sbb.sortno);
            if(sbb.orgname != null)
                jsonParam.put("sbb.orgname", sbb.orgname);
            jsonParam.put("sbb.type", sbb.type);
            IntObj ioRet = new IntObj();
            for(int i=0;i<ClientManager.m_cjhs.length;i++)
            {
                try
                {
                    // Failures are ignored for each peer separately, as in the other notify
                    // methods.
                    ClientManager.m_cjhs[i].execute("addressbooksearchdb", jsonParam, ioRet);
                }
                catch(Exception  e)
                {
                }
            }
        }catch(Exception e)
        {
        }
    }    
}
