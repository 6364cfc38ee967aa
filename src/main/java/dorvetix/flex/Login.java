package dorvetix.flex;

import dorvetix.log.UserLog;
import dorvetix.util.LastAccess;
import dorvetix.util.TMConfig;
import dorvetix.virtual.VirtualDomain;
import dorvetix.virtual.VirtualDomains;
import dorvetix.web.Domain;
import dorvetix.web.DomainAdmin;
import dorvetix.web.MailMain;
import dorvetix.web.MailSession;
import dorvetix.web.ServerConf;
import dorvetix.web.SessionAdmin;
import dorvetix.web.UserInfo;

/**
 * Handles a Flex client login: resolves the domain, authenticates, and registers a new mail
 * session that is returned as a FlexSession, or null on failure.
 */
public class Login
{
	public FlexSession login(String username,String domainname,String password)
	{	
		//校验域是否存在
		Domain domain = DomainAdmin.getDomain(domainname);
		VirtualDomain vd = null;  
		// A name not found as a real domain is tried as a virtual domain alias, and the alias's
		// real name is used for auth and logging from then on.
		if( domain == null  )
		{
		     VirtualDomains vds = VirtualDomains.getVirtualDomains();
		     vd = vds.findDomain( domainname );
		     if(vd != null)
		     {
		    	 domain = DomainAdmin.getDomain(vd.realname);
		     }
		     if(domain!= null)
		     {
		    	 domainname = vd.realname;
		     }
		}
		// Only a found domain whose iState is not 1 is refused here; a still-null domain goes on
		// to auth.
		if(domain!=null&&domain.iState !=1)
		{
			return null;
		}
		UserInfo userinfo = null;
		
		userinfo = MailMain.s_auth.auth(username, password, domainname);
		if(userinfo == null)
		{
			return null;
		}
		
		if(userinfo.account!=null&&userinfo.account.m_UserModule!=null)
		{
			if(userinfo.account.m_UserModule.isExpired())
			{
				
				return null;
			}
		}
		
		// Stays null when the name matched a real domain directly.
		userinfo.m_VirtualDomain = vd;
	
		String cn = username + "@" + domainname;
        long l_time = System.currentTimeMillis();
        MailMain.s_auth.log(cn, l_time, "flex");
        
        String session_id = SessionAdmin.getXSessionID();
        
        // Any session already registered under this id is dropped, so the new session replaces it.
        if( MailMain.s_sessionadmin.hasSession( session_id ) )
            MailMain.s_sessionadmin.removeSession( session_id );
        
        MailSession ms = new MailSession(session_id,userinfo);
        ms.bAjax = false;
        ms.m_iLoginType = MailSession.LoginType_FLEX;
        ms.Remote_addr = "";
        ms.Header_user_agent = "FLEX";
        // Runs after Header_user_agent is set, because it reads that value.
        ms.checkAgentType();
        ms.encoding = "GBK";
        MailMain.s_sessionadmin.register( session_id, ms );
	            
	       
	    if(ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE)
	            MailMain.s_log.log(session_id, 2, 7001, username + "@" + domainname + "(flex) login success");
      
	   else   
		     MailMain.s_log.log(session_id, 2, 7001, username + "@" + domainname + "登录成功" );
	            
	    if(ServerConf.b_SYS_LOG_USERACTION)
	    {
	        	if(ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE)
	        		UserLog.log(userinfo, username + "@" + domainname + "登录成功");
	        	else
	        		UserLog.log(userinfo, username + "@" + domainname + "(flex) login success");
	    } 
	     
	    userinfo.ip = "";
        ms.m_Clientip = "";     
        LastAccess.lastAccess(userinfo);
        ms.lLoginTime = System.currentTimeMillis();
        FlexSession flexSession = new FlexSession();
        flexSession.sessionid = ms.session_id;
        flexSession.username = username;
        flexSession.domain = domainname;
        return flexSession;
	}
}
