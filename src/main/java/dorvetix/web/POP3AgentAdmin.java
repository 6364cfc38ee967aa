/*
 * Manages a user's POP3 collection accounts, which are kept in pop3agent.xml in the user's
 * directory. The lookups build a POP3AgentList from that file. The request handlers add or update
 * an agent, delete one or more agents, or return all of them as JSON. Edit and delete each require
 * a MailSession with user info, change the loaded list and save it once. They then reply either
 * through AjaxUtil or by forwarding to an info page, and the overloads without a flag take the
 * info-page path.
 */
package dorvetix.web;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import dorvetix.ajax.util.AjaxUtil;
import dorvetix.info.XInfo;
import org.json.JSONArray;
import org.json.JSONObject;
import dorvetix.util.POP3Agent;
import dorvetix.util.POP3AgentList;
import dorvetix.util.SysConts;
import dorvetix.util.UserAccount;
import dorvetix.util.Util;

public class POP3AgentAdmin
{
    /**
     * Resolves the user's directory from user name and domain and returns null when none is found.
     * Otherwise it returns a new list initialised from pop3agent.xml there, built again on each
     * call.
     */
    public static POP3AgentList getPOP3AgentList(String strDomain, String strUserName)
    {
        String strFile = "";
        
        String userPath = UserAccount.getSuitUserPath(strUserName,strDomain);
        if(userPath==null)
        {
            return null;
        }
        
        strFile = userPath + SysConts.FILE_SEPARATOR + "pop3agent.xml";
        
        POP3AgentList pal = new POP3AgentList();
            
        pal.init(strFile);
        
        return pal;
    }
    
    /**
     * Loads the list as getPOP3AgentList does and returns find's result for the id, or null when
     * the user directory cannot be resolved.
     */
    public static POP3Agent getPOP3Agent(String strDomain, String strUserName, String id)
    {
        String strFile = "";
        
        String userPath = UserAccount.getSuitUserPath(strUserName,strDomain);
        if(userPath==null)
        {
            return null;
        }
        
        strFile = userPath + SysConts.FILE_SEPARATOR + "pop3agent.xml";
                
        POP3AgentList pal = new POP3AgentList();
            
        pal.init(strFile);
        
        POP3Agent agent = pal.find(id);
        
        return agent;
    }
    
	/**
	 * Form entry point that runs the flagged edit with bAjax false, so the reply is an info page.
	 */
	public static void edit(HttpServletRequest request,HttpServletResponse response)throws ServletException,  IOException
	{
        edit(false,request,response);
    }
    
    public static void edit(boolean bAjax,HttpServletRequest request,HttpServletResponse response)throws ServletException,  IOException
	{
		// A session and its user info must both exist before the agent file is loaded. Each
		// failure replies with its own message key.
		MailSession ms = WebUtil.getms(request, response);
		if (ms == null)
		{
            if (bAjax)
            {
                AjaxUtil.ajaxFail(request, response, "info.nologin", null);
            }
            else
            {
                XInfo.gotoInfo(null, request, response, "info.nologin", null, 0);
            }

			return;
		}
		
		UserInfo userinfo = ms.userinfo;
		if (userinfo == null)
		{
			if (bAjax)
            {
                AjaxUtil.ajaxFail(request, response, "info.loginfail", null);
            }
            else
            {
                XInfo.gotoInfo(null, request, response, "info.loginfail", null, 0);
            }

			return;
		}
        
        // Every field is read raw and passed through Util.formatRequest with the platform value
        // and input charset, whichever reply mode is in use.
        String id = request.getParameter("id");
        id = Util.formatRequest(id, MailMain.s_os, SysConts.New_InCharSet);
        
		String server = request.getParameter("server");
		server = Util.formatRequest(server, MailMain.s_os, SysConts.New_InCharSet);
        
        String username = request.getParameter("username");
		username = Util.formatRequest(username, MailMain.s_os, SysConts.New_InCharSet);

		String password = request.getParameter("password");
		password = Util.formatRequest(password, MailMain.s_os, SysConts.New_InCharSet);
        
        String port = request.getParameter("port");
		port = Util.formatRequest(port, MailMain.s_os, SysConts.New_InCharSet);	
        	
        String removemessage = request.getParameter("removemessage");
		removemessage = Util.formatRequest(removemessage, MailMain.s_os, SysConts.New_InCharSet);
                		
		String ssl = request.getParameter("ssl");
		ssl = Util.formatRequest(ssl, MailMain.s_os, SysConts.New_InCharSet);
		
		String moveto = request.getParameter("moveto");
		moveto = Util.formatRequest(moveto, MailMain.s_os, SysConts.New_InCharSet);
				
		// The removemessage and ssl strings become booleans through Util.getBool4String before
		// they are stored on the agent.
		boolean bRemovemessage = Util.getBool4String(removemessage);
		boolean bSsl = Util.getBool4String(ssl);
		
        POP3AgentList pal = getPOP3AgentList(userinfo.domain,userinfo.getUid());
        
        POP3Agent agent = null;
        
        // If no entry has this id, a new agent is added with a millisecond-clock id, e.g. a clock
        // of 123456 gives "123456". Otherwise the found agent is updated in place and keeps its
        // id.
        agent = pal.find(id);
        
        if(agent==null)
        {
    		agent = new POP3Agent();
    		agent.server = server;	
    		agent.id = String.valueOf(System.currentTimeMillis());
    		agent.username = username;
    		agent.password = password;		
    		agent.moveto = moveto;	
    		agent.removemessage = bRemovemessage;				
    		agent.ssl = bSsl;
            
            // Any parse failure falls back to port 110. For example, "995" stores 995, while a
            // missing, empty or non-numeric value such as "abc" stores 110.
            try
            {
                agent.port = Integer.parseInt(port);
            }
            catch(Exception e)
            {
                agent.port = 110;
            }
    		
    		pal.alPOP3Agent.add(agent);
        }
        else
        {
            agent.server = server;
            agent.username = username;
    		agent.password = password;		
    		agent.removemessage = bRemovemessage;		
    		agent.moveto = moveto;	
    		agent.ssl = bSsl;
            // This uses the same fallback as for a new agent. An update with an unparsable port
            // therefore sets it to 110 rather than keeping the earlier value.
            try
            {
                agent.port = Integer.parseInt(port);
            }
            catch(Exception e)
            {
                agent.port = 110;
            }
        }
        
        // A single save persists the whole list, including the new or changed agent.
        pal.save();
        
        String returnUrl = "pop3agentlist.jsp";
        
        if (bAjax)
        {
            AjaxUtil.ajaxSuccess(request, response, "info.sesuccess", null);
        }
        else
        {
            // Only the page reply gets the style-path prefix, e.g. a style path "x/" gives
            // "x/pop3agentlist.jsp". The Ajax reply carries just the message key.
            returnUrl = ms.style_path + returnUrl;
            XInfo.gotoInfo(null, request, response, "info.sesuccess", returnUrl, 0);
        }
	}

    /**
     * Form entry point for delete that runs the flagged version with bAjax false.
     */
    public static void del(HttpServletRequest request,HttpServletResponse response)throws ServletException,  IOException
    {
        del(false,request,response);
    }
    
    public static void del(boolean bAjax,HttpServletRequest request,HttpServletResponse response)throws ServletException,  IOException
    {
        MailSession ms = WebUtil.getms(request, response);
        if (ms == null)
        {
            if (bAjax)
            {
                AjaxUtil.ajaxFail(request, response, "info.nologin", null);
            }
            else
            {
                XInfo.gotoInfo(null, request, response, "info.nologin", null, 0);
            }

            return;
        }

        UserInfo userinfo = ms.userinfo;
        if (userinfo == null)
        {
            if (bAjax)
            {
                AjaxUtil.ajaxFail(request, response, "info.loginfail", null);
            }
            else
            {
                XInfo.gotoInfo(null, request, response, "info.loginfail", null, 0);
            }

            return;
        }
        
        // The id is decoded with formatRequest only for non-Ajax requests; Ajax ids are used as
        // received.
        String id = request.getParameter("id");

		if (!bAjax)
        {
            id = Util.formatRequest(id, MailMain.s_os, SysConts.New_InCharSet);
        }
		
		// several ids may be passed, separated by ';'
		String[] ids = (id == null) ? new String[0] : id.split(";");
		
		// A null id gives an empty array, so nothing is loaded or saved, yet the success reply is
		// still sent. A non-null id always splits into at least one part. For example, "a;b" gives
		// "a" and "b", and "a;;b" also passes an empty string to del.
		if(ids != null && ids.length > 0)
		{
            // The list is loaded once, every listed id is removed, and one save follows, so a
            // batch needs one load and one save.
            POP3AgentList pal = getPOP3AgentList(userinfo.domain,userinfo.getUid());
			
			for(int i = 0; i < ids.length; i++)
			{
				pal.del(ids[i]);
			}
			
            pal.save();
		}

        if (bAjax)
        {
            AjaxUtil.ajaxSuccess(request, response, "info.delsuccess", null);
        }
        else
        {
            XInfo.gotoInfo(null, request, response, "info.delsuccess", null, 0);
        }
   }
   
   /**
    * Returns every agent of the session's user as JSON with ret_code 0, total, and pop3agentlist,
    * an array holding one object of stored fields per agent. Only the session is checked here;
    * user info is read from it directly.
    */
   public static void getPOP3AgentList_ajax(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
   {
       MailSession ms = WebUtil.getms(request, response);
		if (ms == null)
		{
            AjaxUtil.ajaxFail(request, response, "info.nologin", null);
            return;
		}
		
       POP3AgentList pgl = getPOP3AgentList(ms.userinfo.domain, ms.userinfo.getUid());
       
       POP3Agent tempPOP3Agent = null;
	   int iSize = pgl.alPOP3Agent.size();
       
       JSONObject jsonObj = new JSONObject();
	   
		try
		{
            jsonObj.put("ret_code", 0);
            
            JSONObject jsonPOP3Agent = null;
            
            JSONArray ja = new JSONArray();
            
            // iIndex stays at 0 and iCount grows once per agent, so the array holds all entries in
            // list order and total equals the list size. For example, three agents fill indexes 0,
            // 1 and 2 and give a total of 3.
            int iIndex = 0;
			int iCount = 0;
			for (int i = iIndex; i < iSize; i++)
			{
				tempPOP3Agent = (POP3Agent)pgl.alPOP3Agent.get(i);
						
				
                jsonPOP3Agent = new JSONObject();
                
                jsonPOP3Agent.put("id", tempPOP3Agent.id);		
                jsonPOP3Agent.put("username", tempPOP3Agent.username);	
                jsonPOP3Agent.put("server", tempPOP3Agent.server);
                jsonPOP3Agent.put("port", tempPOP3Agent.port);
                jsonPOP3Agent.put("password", tempPOP3Agent.password);
                jsonPOP3Agent.put("moveto", tempPOP3Agent.moveto);
                jsonPOP3Agent.put("removemessage", tempPOP3Agent.removemessage);
                jsonPOP3Agent.put("ssl", tempPOP3Agent.ssl);
                
                ja.put(iCount, jsonPOP3Agent);
                
                iCount++;
			}
			
            jsonObj.put("total", iCount);
            jsonObj.put("pop3agentlist", ja);
            
            String strRet = jsonObj.toString();
            
            // The JSON text is written straight to the response writer. If building or writing
            // throws, the catch below ends the method with no further output.
            response.getWriter().write(strRet);
		}
		catch(Exception e)
		{
		}
   }
}
