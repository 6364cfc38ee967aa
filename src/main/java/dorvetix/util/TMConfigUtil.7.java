package dorvetix.util;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import brataren.util.TIConfig;

import dorvetix.ajax.util.AjaxUtil;
import dorvetix.distribute.NodeList;
import dorvetix.distribute.NodeUsers;
import dorvetix.job.SendMMS;
import dorvetix.job.SendMessageThread;
import org.json.JSONArray;
import org.json.JSONObject;
import dorvetix.networkcontrol.ControlItem;
import dorvetix.networkcontrol.ControlItemList;
import dorvetix.web.Domain;
import dorvetix.web.MailSession;
import dorvetix.web.MessageAdmin;
import dorvetix.web.NetworkControlAdmin;
import dorvetix.web.WebUtil;

public class TMConfigUtil
{    
    private static void getTSServerConf(HttpServletRequest request,HttpServletResponse response,TMConfig tmc)
    throws ServletException, IOException
    {
        JSONObject jo = new JSONObject();
        try
        {   
            JSONArray ja = new JSONArray(); 
            
            jo = new JSONObject();
            
            jo.put("TSSERVER_ENABLE",tmc.TSSERVER_ENABLE);
            jo.put("TSSERVER_ENABLE_DBCACHE",tmc.TSSERVER_ENABLE_DBCACHE);
            jo.put("TSSERVER_LISTEN_SIZE",tmc.TSSERVER_LISTEN_SIZE);
            jo.put("TSSERVER_SESSION_TIMEOUT",tmc.TSSERVER_SESSION_TIMEOUT);
            jo.put("TSSERVER_TIMEOUT",tmc.TSSERVER_TIMEOUT);
            jo.put("TSSERVER_MAX_THREADS",tmc.TSSERVER_MAX_THREADS);
            jo.put("TSSERVER_USERNAME",tmc.TSSERVER_USERNAME);
            jo.put("TSSERVER_PASSWORD",tmc.TSSERVER_PASSWORD);
            jo.put("TSSERVER_GTS_PATH",tmc.TSSERVER_GTS_PATH);
            jo.put("TSSERVER_ALLOW_IP",tmc.TSSERVER_ALLOW_IP);  
            jo.put("TSSERVER_CLUSTER_IPS",tmc.TSSERVER_CLUSTER_IPS);
            
            Hashtable hsValues = new Hashtable();
            hsValues.put("TSServerConf",jo);   
            
            AjaxUtil.ajaxSuccess(request, response, null, null, hsValues);
        }
        catch(Exception e)
        {}
    }
    
    private static void getTRServerConf(HttpServletRequest request,HttpServletResponse response,TMConfig tmc)
    throws ServletException, IOException
    {
        JSONObject jo = new JSONObject();
        try
        {   
            JSONArray ja = new JSONArray();
            
            jo = new JSONObject();
            
            jo.put("TRSERVER_ENABLE",tmc.TRSERVER_ENABLE);       
            jo.put("TRSERVER_LISTEN_SIZE",tmc.TRSERVER_LISTEN_SIZE);
            jo.put("TRSERVER_SESSION_TIMEOUT",tmc.TRSERVER_SESSION_TIMEOUT);
            jo.put("TRSERVER_TIMEOUT",tmc.TRSERVER_TIMEOUT);
            jo.put("TRSERVER_MAX_THREADS",tmc.TRSERVER_MAX_THREADS);
            jo.put("TRSERVER_USERNAME",tmc.TRSERVER_USERNAME);
            jo.put("TRSERVER_PASSWORD",tmc.TRSERVER_PASSWORD);         
            jo.put("TRSERVER_ALLOW_IP",tmc.TRSERVER_ALLOW_IP);      
            
            Hashtable hsValues = new Hashtable();
            hsValues.put("TRServerConf",jo);   
            
            AjaxUtil.ajaxSuccess(request, response, null, null, hsValues);
        }
        catch(Exception e)
        {}
    }
    
    private static void getTRClientConf(HttpServletRequest request,HttpServletResponse response,TMConfig tmc)
    throws ServletException, IOException
    {
        JSONObject jo = new JSONObject();
        try
        {   
            JSONArray ja = new JSONArray();
            
            jo = new JSONObject();
            
            jo.put("TRCLIENT_TYPE",tmc.TRCLIENT_TYPE);
            jo.put("TRCLIENT_SERVER_IP",tmc.TRCLIENT_SERVER_IP);
            jo.put("TRCLIENT_SERVER_PORT",tmc.TRCLIENT_SERVER_PORT);
            jo.put("TRCLIENT_SERVER_TIMEOUT",tmc.TRCLIENT_SERVER_TIMEOUT);        
            jo.put("TRCLIENT_THREAD_NUM",tmc.TRCLIENT_THREAD_NUM);
            jo.put("TRCLIENT_USERNAME",tmc.TRCLIENT_USERNAME);
            jo.put("TRCLIENT_PASSWORD",tmc.TRCLIENT_PASSWORD);     
            
            Hashtable hsValues = new Hashtable();
            hsValues.put("TRClientConf",jo);   
            
            AjaxUtil.ajaxSuccess(request, response, null, null, hsValues);
        }
        catch(Exception e)
        {}
    }
    
    private static void getSearchClientConf(HttpServletRequest request,HttpServletResponse response,TMConfig tmc)
    throws ServletException, IOException
    {
        JSONObject jo = new JSONObject();
        try
        {   
            JSONArray ja = new JSONArray();
            
            jo = new JSONObject();
            
            jo.put("SEARCHCLIENT_SERVER_IP",tmc.SEARCHCLIENT_SERVER_IP);
            jo.put("SEARCHCLIENT_SERVER_PORT",tmc.SEARCHCLIENT_SERVER_PORT);
            jo.put("SEARCHCLIENT_SERVER_TIMEOUT",tmc.SEARCHCLIENT_SERVER_TIMEOUT);
            jo.put("SEARCHCLIENT_THREAD_NUM",tmc.SEARCHCLIENT_THREAD_NUM); 
            jo.put("SEARCHCLIENT_USERNAME",tmc.SEARCHCLIENT_USERNAME);
            jo.put("SEARCHCLIENT_PASSWORD",tmc.SEARCHCLIENT_PASSWORD);
            
            Hashtable hsValues = new Hashtable();
            hsValues.put("SearchClientConf",jo);   
            
            AjaxUtil.ajaxSuccess(request, response, null, null, hsValues);
        }
        catch(Exception e)
        {}
    }
    
    private static void getSessionClientConf(HttpServletRequest request,HttpServletResponse response,TMConfig tmc)
    throws ServletException, IOException
    {
        JSONObject jo = new JSONObject();
        try
        {   
            JSONArray ja = new JSONArray();
            
            jo = new JSONObject();
            
            jo.put("SESSIONCLIENT_ENABLE",new Boolean(tmc.SESSIONCLIENT_ENABLE));      
            jo.put("SESSIONCLIENT_THREAD_NUM",new Integer(tmc.SESSIONCLIENT_THREAD_NUM)); 
            jo.put("SESSIONCLIENT_SERVER_IP",tmc.SESSIONCLIENT_SERVER_IP);
            jo.put("SESSIONCLIENT_SERVER_PORT",new Integer(tmc.SESSIONCLIENT_SERVER_PORT));
            jo.put("SESSIONCLIENT_SERVER_TIMEOUT",new Integer(tmc.SESSIONCLIENT_SERVER_TIMEOUT));
            jo.put("SESSIONCLIENT_USERNAME",tmc.SESSIONCLIENT_USERNAME);
            jo.put("SESSIONCLIENT_PASSWORD",tmc.SESSIONCLIENT_PASSWORD);  
            
            
            Hashtable hsValues = new Hashtable();
            hsValues.put("SessionClientConf",jo);   
            
            AjaxUtil.ajaxSuccess(request, response, null, null, hsValues);
        }
        catch(Exception e)
        {}
    }
    
    private static void getPushClient1(HttpServletRequest request,HttpServletResponse response,TMConfig tmc)
    throws ServletException, IOException
    {
        JSONObject jo = new JSONObject();
        try
        {   
            JSONArray ja = new JSONArray();
            
            jo = new JSONObject();
            
            jo.put("PUSHCLIENT1_ENABLE",new Boolean(tmc.PUSHCLIENT1_ENABLE));       
            jo.put("PUSHCLIENT1_THREAD_NUM",new Integer(tmc.PUSHCLIENT1_THREAD_NUM));
            jo.put("PUSHCLIENT1_SERVER_IP",tmc.PUSHCLIENT1_SERVER_IP);
            jo.put("PUSHCLIENT1_SERVER_PORT",new Integer(tmc.PUSHCLIENT1_SERVER_PORT));
            jo.put("PUSHCLIENT1_SERVER_TIMEOUT",new Integer(tmc.PUSHCLIENT1_SERVER_TIMEOUT));
            jo.put("PUSHCLIENT1_USERNAME",tmc.PUSHCLIENT1_USERNAME);
            jo.put("PUSHCLIENT1_PASSWORD",tmc.PUSHCLIENT1_PASSWORD);    
            
            
            Hashtable hsValues = new Hashtable();
            hsValues.put("PushClient1",jo);   
            
            AjaxUtil.ajaxSuccess(request, response, null, null, hsValues);
        }
        catch(Exception e)
        {}
    }
    
    private static void getIMPushClient1(HttpServletRequest request,HttpServletResponse response,TIConfig tmc)
    throws ServletException, IOException
    {
        JSONObject jo = new JSONObject();
        try
        {   
            JSONArray ja = new JSONArray();
            
            jo = new JSONObject();
            
            jo.put("PUSHCLIENT1_ENABLE",new Boolean(tmc.PUSHCLIENT1_ENABLE));       
            jo.put("PUSHCLIENT1_THREAD_NUM",new Integer(tmc.PUSHCLIENT1_THREAD_NUM));
            jo.put("PUSHCLIENT1_SERVER_IP",tmc.PUSHCLIENT1_SERVER_IP);
            jo.put("PUSHCLIENT1_SERVER_PORT",new Integer(tmc.PUSHCLIENT1_SERVER_PORT));
            jo.put("PUSHCLIENT1_SERVER_TIMEOUT",new Integer(tmc.PUSHCLIENT1_SERVER_TIMEOUT));
            jo.put("PUSHCLIENT1_USERNAME",tmc.PUSHCLIENT1_USERNAME);
            jo.put("PUSHCLIENT1_PASSWORD",tmc.PUSHCLIENT1_PASSWORD);    
            
            
            Hashtable hsValues = new Hashtable();
            hsValues.put("PushClient1",jo);   
            
            AjaxUtil.ajaxSuccess(request, response, null, null, hsValues);
        }
        catch(Exception e)
        {}
    }
    
    private static void getArchiveClientConf(HttpServletRequest request,HttpServletResponse response,TMConfig tmc)
    throws ServletException, IOException
    {
        JSONObject jo = new JSONObject();
        try
        {   
            JSONArray ja = new JSONArray();
            
            jo = new JSONObject();
            
            jo.put("ARCHIVECLIENT_SERVER_IP",tmc.ARCHIVECLIENT_SERVER_IP);
            jo.put("ARCHIVECLIENT_SERVER_PORT",tmc.ARCHIVECLIENT_SERVER_PORT);
            jo.put("ARCHIVECLIENT_SERVER_TIMEOUT",tmc.ARCHIVECLIENT_SERVER_TIMEOUT);
            jo.put("ARCHIVECLIENT_THREAD_NUM",tmc.ARCHIVECLIENT_THREAD_NUM);
            jo.put("ARCHIVECLIENT_USERNAME",tmc.ARCHIVECLIENT_USERNAME);
            jo.put("ARCHIVECLIENT_PASSWORD",tmc.ARCHIVECLIENT_PASSWORD);        
            
            Hashtable hsValues = new Hashtable();
            hsValues.put("ArchiveClientConf",jo);   
            
            AjaxUtil.ajaxSuccess(request, response, null, null, hsValues);
        }
        catch(Exception e)
        {}
    }
    
    private static void getLogClientConf(HttpServletRequest request,HttpServletResponse response,TMConfig tmc)
    throws ServletException, IOException
    {
        JSONObject jo = new JSONObject();
        try
        {   
            JSONArray ja = new JSONArray();
            
            jo = new JSONObject();
            
            jo.put("LOGCLIENT_ENABLE",new Boolean(tmc.LOGCLIENT_ENABLE));       
            jo.put("LOGCLIENT_THREAD_NUM",new Integer(tmc.LOGCLIENT_THREAD_NUM));
            jo.put("LOGCLIENT_SERVER_IP",tmc.LOGCLIENT_SERVER_IP);
            jo.put("LOGCLIENT_SERVER_PORT",new Integer(tmc.LOGCLIENT_SERVER_PORT));
            jo.put("LOGCLIENT_SERVER_TIMEOUT",new Integer(tmc.LOGCLIENT_SERVER_TIMEOUT));
            jo.put("LOGCLIENT_USERNAME",tmc.LOGCLIENT_USERNAME);
            jo.put("LOGCLIENT_PASSWORD",tmc.LOGCLIENT_PASSWORD);
            
            Hashtable hsValues = new Hashtable();
            hsValues.put("LogClientConf",jo);   
            
            AjaxUtil.ajaxSuccess(request, response, null, null, hsValues);
        }
        catch(Exception e)
        {}
    }
    
    private static void getIPConf(HttpServletRequest request,HttpServletResponse response,TMConfig tmc)
    throws ServletException, IOException
    {
        MailSession ms = WebUtil.getms(request, response);
                
        ArrayList alIP = Util.getAllIPAddresses();
        
        String strTemp = "";
        int k = 0;
        JSONObject jo = new JSONObject();	
        JSONArray ja = new JSONArray();
        JSONObject ipJson = null;
        try
        {		
            jo.put("ret_code", 0);	 	  	  	  	  	  	  	       	              
                                            
            for (k = 0; k < alIP.size(); k++)            
            {
            	ipJson = new JSONObject();
                strTemp = (String)alIP.get(k);
                
                ipJson.put("value", strTemp);
                
                if ("all".equals(strTemp))
                    ipJson.put("desc",ms.resource.getString("listener.allip"));
                else
                    ipJson.put("desc",strTemp);
                
                ja.put(k, ipJson);
            }
            
            jo.put("total", k);
            jo.put("ipList", ja);
            
            String strRet =  jo.toString();        
                
            response.getWriter().write(strRet);  
        }
        catch(Exception e)
        {}			
    }
    
    private static void getNetworkCondList(HttpServletRequest request,HttpServletResponse response,TMConfig tmc)
    throws ServletException, IOException
    {
        boolean bAjax = true;
        
        String controltype = WebUtil.getParameter(request, bAjax, "controltype"); 
        
        controltype = (controltype.equals(""))?"smtp":controltype;
            
        MailSession ms = WebUtil.getms(request, response);
        
        //网络控制条件
        ArrayList alCond = new ArrayList();
        String[] value = {"all", ms.resource.getString("networkcontrol.condtype.all")};
        alCond.add(value);
        
        if ("sendmail".equals(controltype))
            value = new String[]{"ip", ms.resource.getString("networkcontrol.condtype.remoteip")};
        else
            value = new String[]{"ip", ms.resource.getString("networkcontrol.condtype.ip")};
        alCond.add(value);
        
        if(!"pop3".equals(controltype) && !"imap4".equals(controltype))
        {
            value = new String[]{"from", ms.resource.getString("networkcontrol.condtype.from")};
            alCond.add(value);
            value = new String[]{"fromdomain", ms.resource.getString("networkcontrol.condtype.fromdomain")};
            alCond.add(value);
        }
        
        value = new String[]{"rcpt", ms.resource.getString("networkcontrol.condtype.rcpt")};
        alCond.add(value);
        value = new String[]{"rcptdomain", ms.resource.getString("networkcontrol.condtype.rcptdomain")};
        alCond.add(value);
        
        String[] arr = null;
        int k = 0;
        JSONObject jo = new JSONObject();	
        JSONArray ja = new JSONArray();
        JSONObject condJson = null;
        try
        {		
            jo.put("ret_code", 0);	 	  	  	  	  	  	  	       	              
                                            
            for (k = 0; k < alCond.size(); k++)            
            {
            	condJson = new JSONObject();
                arr = (String[])alCond.get(k);
                
                condJson.put("value", arr[0]);
                condJson.put("desc", arr[1]);
                
                ja.put(k, condJson);
            }
            
            jo.put("total", k);
            jo.put("networkCondList", ja);
            
            String strRet =  jo.toString();        
                
            response.getWriter().write(strRet);  
        }
        catch(Exception e)
        {}		
    }
    
    private static void saveNetworkCtrlConf(HttpServletRequest request,HttpServletResponse response,TMConfig tmc)
    throws ServletException, IOException
    {
        boolean bAjax = true;
        MailSession ms = WebUtil.getms(request, response);
        String strType = WebUtil.getParameter(request, bAjax, "_subtype");
        String id = WebUtil.getParameter(request, bAjax, "id");
        String controltype = WebUtil.getParameter(request, bAjax, "controltype");
        
        controltype = (controltype.equals(""))?"smtp":controltype;
        
        ControlItemList cil = NetworkControlAdmin.getControlItemList(controltype);
        
        if ("save".equals(strType))
        {
            ControlItem ci = cil.findId(id);
            String flag = "edit";
             
            if (ci == null)
            {
                flag = "add";
                ci = new ControlItem();
                ci.m_Index = cil.alControlItem.size() + 1;
                
                Date date = new Date();
                ci.m_Id = String.valueOf(date.getTime());
            }
            ci.m_ModifyTime = new Date();
            
            setValue(request, response, ms, ci);
            
            if (flag.equals("add"))
                cil.alControlItem.add(ci);
                           
        }
        else if ("del".equals(strType))
        {
            ControlItem ci = cil.findId(id);
             
            cil.alControlItem.remove(ci);
        }
        else if ("moveup".equals(strType))
        {
            cil.moveId(id, -1);
        }
        else if ("movedown".equals(strType))
        {
            cil.moveId(id, 1);
        }
        
        cil.save();
        AjaxUtil.ajaxSuccess(request, response, "info.sesuccess", null);
        return;
    }
    
    private static void setValue(HttpServletRequest request,HttpServletResponse response,MailSession ms,ControlItem ci)
    throws ServletException, IOException
    {
        boolean bAjax = true;
        
        String name = WebUtil.getParameter(request, bAjax, "name");

        ci.m_Name = name;
        
        String strTemp1 = WebUtil.getParameter(request, bAjax, "enable");
        
        if (strTemp1.equals("true"))
            ci.m_bEnable = true;
        else
            ci.m_bEnable = false;

        String condtype = WebUtil.getParameter(request, bAjax, "condtype");
        ci.m_CondType = condtype;
        
        strTemp1 = WebUtil.getParameter(request, bAjax, "include");
        
        if (strTemp1.equals("0"))
            ci.m_bInclude = false;
        else
            ci.m_bInclude = true;
        
        strTemp1 = WebUtil.getParameter(request, bAjax, "cond");
        ci.m_Cond = strTemp1;
        
        strTemp1 = WebUtil.getParameter(request, bAjax, "actiontype");
        ci.m_ActionType = strTemp1;
        
        strTemp1 = WebUtil.getParameter(request, bAjax, "action");
        ci.m_Action = strTemp1;
    }
    
    private static void getDomainList(HttpServletRequest request,HttpServletResponse response,TMConfig tmc)
    throws ServletException, IOException
    {
        Hashtable hsDomains = MessageAdmin.getAllDomainList();
                
        Enumeration xenum = hsDomains.elements();
                        
        Domain tempDomain = null;
        int k = 0;
        JSONObject jo = new JSONObject();	
        JSONArray ja = new JSONArray();
        JSONObject domainJson = null;
        try
        {		
            jo.put("ret_code", 0);	 	  	  	  	  	  	  	       	              
                                            
            while (xenum.hasMoreElements())
            {
                tempDomain = (Domain)xenum.nextElement();
                
                if (tempDomain != null)
                {
                    domainJson = new JSONObject();
                    domainJson.put("value", tempDomain.DomainName);
                    domainJson.put("desc", tempDomain.DomainName);

                    ja.put(k, domainJson);
                    k++;
                }
            }
            
            jo.put("total", k);
            jo.put("domainList", ja);
            
            String strRet =  jo.toString();        
                
            response.getWriter().write(strRet);  
        }
        catch(Exception e)
        {}
    }
    
    private static void testMessageSend(HttpServletRequest request,HttpServletResponse response)
    throws ServletException, IOException
    {
        boolean bAjax = true;
        
        String msgType = WebUtil.getParameter(request, bAjax, "msgType");
        String testmobile = WebUtil.getParameter(request, bAjax, "testmobile");
        String testcontent = WebUtil.getParameter(request, bAjax, "testcontent");
        String testsubject = WebUtil.getParameter(request, bAjax, "testsubject");
        
        int iRet = 0; 
        
        if("SMS".equals(msgType))
            iRet = SendMessageThread.testSMS(testmobile, testcontent); 
        else if ("MMS".equals(msgType))
            iRet = SendMMS.testMMS(testmobile, testsubject, testcontent);   
                
        JSONObject jo = new JSONObject();
        try
        {   
            jo = new JSONObject();            
            jo.put("ret_code", iRet);
            
            if(iRet==0)
               jo.put("ret_desc", "发送成功");
            else
                jo.put("ret_desc", "发送失败，失败代码为:"+iRet);
            
            Hashtable hsValues = new Hashtable();
            hsValues.put("sendMsgResult",jo);   
            
            AjaxUtil.ajaxSuccess(request, response, null, null, hsValues);
        }
        catch(Exception e)
        {}
    }
    
    private static void getDistributeNodeList(HttpServletRequest request,HttpServletResponse response,TMConfig tmc)
    throws ServletException, IOException
    {
        MailSession ms = WebUtil.getms(request, response);
        NodeList nodelist = new NodeList();
        nodelist.init();
        int startindex = Util.getInt4String(WebUtil.getParameter(request,true, "startindex"));
        int perpage = Util.getInt4String(WebUtil.getParameter(request,true, "perpage"));
        JSONObject jo = nodelist.find(ms,startindex,perpage);
        String strRet =  jo.toString();
        response.getWriter().write(strRet);      
    }

    private static void getDistributeNodeUserList(HttpServletRequest request,HttpServletResponse response,TMConfig tmc)
    throws ServletException, IOException
    {                
        MailSession ms = WebUtil.getms( request, response );                
        NodeUsers nodeusers = NodeUsers.getNodeUsers();           
        int startindex = Util.getInt4String(WebUtil.getParameter(request, true, "startindex"));
        int perpage = Util.getInt4String(WebUtil.getParameter(request,true, "perpage"));        
        String username = WebUtil.getParameter(request,true, "username");
        JSONObject jo = nodeusers.find(startindex,perpage,username);
        String strRet =  jo.toString();
        response.getWriter().write(strRet);    
    }
}
