/*
 * Answers remote API calls that report whether a user is online or the server is running, end
 * sessions, and log users in. Every method takes either a request string, parsed into a ConfParam
 * and answered with an XML response, or an HttpServletRequest, answered with a bare word. Each
 * reads its inputs as request.property.* values through RemoteApiUtil. Each then acts on shared
 * static state: the MailSession table in MailMain.s_sessionadmin, the sid table in SidLoginAdmin
 * and, for one login path, ClusterLoginSid. The login methods differ in how they check the user
 * and in whether they issue a sid or a MailSession.
 */
package dorvetix.api.remote.action;

import javax.servlet.http.HttpServletRequest;

import dorvetix.api.remote.RemoteAPIServer;
import dorvetix.api.remote.RemoteApiUtil;
import dorvetix.auth.SidLogin;
import dorvetix.auth.SidLoginAdmin;
import dorvetix.control.CtrlSessionAdmin;
import dorvetix.util.ConfParam;
import dorvetix.util.UserDN;
import dorvetix.util.Util;
import dorvetix.web.Logout;
import dorvetix.web.MailMain;
import dorvetix.web.MailSession;
import dorvetix.web.ServerConf;
import dorvetix.web.SessionAdmin;
import dorvetix.web.UserInfo;
import dorvetix.webcluster.client.ClusterLoginSid;

/**
 * Holds no fields of its own; every action is a static method that repeats the same input parsing
 * and chooses the output format the same way, so a change to that pattern must be made in each
 * method.
 */
public class R_Action_Server extends R_Action
{

	/**
	 * Reports "online" when findSessin finds a MailSession for the given username and domain,
	 * passing null as its third argument, and "offline" otherwise.
	 */
	public static String doIsOnline(Object objRequest)
	{
		Object objSource = null;

		// bXml starts true, so any input that is not an HttpServletRequest gets the XML form; if
		// the input is neither type, objSource stays null and is still passed to getValue.
		boolean bXml = true;
		if( objRequest instanceof String )
		{
			ConfParam tempCF = new ConfParam();
			// A result of 1 from OpenString means the string could not be parsed, and the method
			// returns null rather than a fail response, so callers must handle null.
			if( tempCF.OpenString((String)objRequest) == 1 )
			{
				return null;
			}
			objSource =  tempCF;
		}
		else if( objRequest instanceof HttpServletRequest )
		{
			objSource =  objRequest;
			bXml = false;
		}
		String username = RemoteApiUtil.getValue(objSource, "request.property.username");
		String domain = RemoteApiUtil.getValue(objSource, "request.property.domain");
		
		MailSession ms = MailMain.s_sessionadmin.findSessin(username, domain, null);
		String strReturn = "";
		if( ms != null )
		{
			if( bXml == true )
			{
				strReturn = "<response><result>online</result></response>";
			}
			else
			{
				strReturn = "online";
			}
		}
		else
		{
			if( bXml == true )
			{
				strReturn = "<response><result>offline</result></response>";
			}
			else
			{
				strReturn = "offline";
			}
		}
		return strReturn;
	}
	
	/**
	 * Reads no request properties; the input is parsed only to reject an unparseable string and to
	 * choose the output format.
	 */
	public static String doIsRunning(Object objRequest)
	{
		Object objSource = null;

		boolean bXml = true;
		if( objRequest instanceof String )
		{
			ConfParam tempCF = new ConfParam();
			if( tempCF.OpenString((String)objRequest) == 1 )
			{
				return null;
			}
			objSource =  tempCF;
		}
		else if( objRequest instanceof HttpServletRequest )
		{
			objSource =  objRequest;
			bXml = false;
		}
		// Running means the current connection count of CtrlSessionAdmin.m_cjh is above zero; a
		// count of 0 gives "norunning".
		boolean bConnectServer = (CtrlSessionAdmin.m_cjh.getCurConns() > 0);
		String strReturn = "";
		if( bConnectServer == true )
		{
			if( bXml == true )
			{
				strReturn = "<response><result>running</result></response>";
			}
			else
			{
				strReturn = "running";
			}
		}
		else
		{
			if( bXml == true )
			{
				strReturn = "<response><result>norunning</result></response>";
			}
			else
			{
				strReturn = "norunning";
			}
		}
		return strReturn;
	}

	/**
	 * Passes username and domain to Logout.forceLogout with a null first argument, and reports ok
	 * whether or not the user had a session.
	 */
	public static String doLogout(Object objRequest)
	{
		Object objSource = null;

		boolean bXml = true;
		if( objRequest instanceof String )
		{
			ConfParam tempCF = new ConfParam();
			if( tempCF.OpenString((String)objRequest) == 1 )
			{
				return null;
			}
			objSource =  tempCF;
		}
		else if( objRequest instanceof HttpServletRequest )
		{
			objSource =  objRequest;
			bXml = false;
		}
		String username = RemoteApiUtil.getValue(objSource, "request.property.username");
		String domain = RemoteApiUtil.getValue(objSource, "request.property.domain");
		
		Logout.forceLogout(null, username, domain);
		String strReturn = null;
		if( bXml == true )
		{
			strReturn = RemoteAPIServer.getGeneralOk();
		}
		else
		{
			strReturn = "ok";
		}
		return strReturn;
	}

	/**
	 * Ends one session by its id; an unknown id skips the logout but still reports ok.
	 */
	public static String doLogout_Session(Object objRequest)
	{
		Object objSource = null;

		boolean bXml = true;
		if( objRequest instanceof String )
		{
			ConfParam tempCF = new ConfParam();
			if( tempCF.OpenString((String)objRequest) == 1 )
			{
				return null;
			}
			objSource =  tempCF;
		}
		else if( objRequest instanceof HttpServletRequest )
		{
			objSource =  objRequest;
			bXml = false;
		}
		String sessionid = RemoteApiUtil.getValue(objSource, "request.property.sessionid");
		
		MailSession ms = MailMain.s_sessionadmin.getSession(sessionid);
		if( ms != null )
		{
			// The session is logged out before it is removed from the admin table, and removal
			// uses the session's own session_id field rather than the request value.
			ms.logOut( true );
			MailMain.s_sessionadmin.removeSession( ms.session_id);
		}
		
		String strReturn = null;
		if( bXml == true )
		{
			strReturn = RemoteAPIServer.getGeneralOk();
		}
		else
		{
			strReturn = "ok";
		}
		return strReturn;
	}
	
	/**
	 * Checks the password, then issues a sid stored only in SidLoginAdmin, with an expiry taken
	 * from the request timeout in seconds.
	 */
	public static String doLogin(Object objRequest)
	{
		Object objSource = null;

		boolean bXml = true;
		if( objRequest instanceof String )
		{
			ConfParam tempCF = new ConfParam();
			if( tempCF.OpenString((String)objRequest) == 1 )
			{
				return null;
			}
			objSource =  tempCF;
		}
		else if( objRequest instanceof HttpServletRequest )
		{
			objSource =  objRequest;
			bXml = false;
		}
		String username = RemoteApiUtil.getValue(objSource, "request.property.username");
		String domain = RemoteApiUtil.getValue(objSource, "request.property.domain");
		String password = RemoteApiUtil.getValue(objSource, "request.property.password");
		String timeout = RemoteApiUtil.getValue(objSource, "request.property.timeout");
		int iTimeout = Util.getInt4String(timeout);
		
		UserInfo userinfo = null;
		// If an external web authenticator is configured, a result of 0 from it counts as success
		// and the user info is built without a second password check; otherwise
		// MailMain.s_auth.auth checks the password, and a null result means failure.
		if(ServerConf.m_WebAuth != null)
		{
			int iRet = ServerConf.m_WebAuth.auth(username, domain, password);
			if(iRet == 0)
			{
				userinfo = MailMain.s_auth.createUserInfo(username, domain);
			}
		}
		else
		{
			userinfo = MailMain.s_auth.auth(username, password, domain);
		}
		
		String sid = null;
		if( userinfo != null )
		{
			SidLogin sl = new SidLogin();
			sl.domain = domain;
			sl.username = username;
			// The sid comes from SessionAdmin.getXSessionID and is kept in the local variable,
			// because that variable, not userinfo, later decides between ok and fail.
			sl.sid = SessionAdmin.getXSessionID();
			sid  = sl.sid;
	
			long lCur = System.currentTimeMillis();
			// The expiry is an absolute time in milliseconds; for example, a current time of
			// 1,000,000 ms and a timeout of "60" give 1,060,000.
			lCur += (iTimeout *1000);
			sl.ltimeout = lCur;
	
			SidLoginAdmin.putSidLogin(sl.sid, sl);
		}

		String strReturn = "";
		if( sid != null )
		{
			if( bXml == true )
			{
				strReturn = "<response><result>ok</result><property><sid>"+sid+"</sid></property></response>";
			}
			else
			{
				strReturn = "sid:"+sid;
			}
		}
		else
		{
			if( bXml == true )
			{
				strReturn = "<response><result>fail</result></response>";
			}
			else
			{
				strReturn = "fail";
			}
		}
		return strReturn;
	}
	
	/**
	 * Uses the same password check as doLogin but creates a MailSession instead of a sid and
	 * returns that session's id; the session timeout comes from MailMain.s_config, and no timeout
	 * is read from the request.
	 */
	public static String doLogin_Session(Object objRequest)
	{
		Object objSource = null;

		boolean bXml = true;
		if( objRequest instanceof String )
		{
			ConfParam tempCF = new ConfParam();
			if( tempCF.OpenString((String)objRequest) == 1 )
			{
				return null;
			}
			objSource =  tempCF;
		}
		else if( objRequest instanceof HttpServletRequest )
		{
			objSource =  objRequest;
			bXml = false;
		}
		String username = RemoteApiUtil.getValue(objSource, "request.property.username");
		String domain = RemoteApiUtil.getValue(objSource, "request.property.domain");
		String password = RemoteApiUtil.getValue(objSource, "request.property.password");
		
		UserInfo userinfo = null;
		if(ServerConf.m_WebAuth != null)
		{
			int iRet = ServerConf.m_WebAuth.auth(username, domain, password);
			if(iRet == 0)
			{
				userinfo = MailMain.s_auth.createUserInfo(username, domain);
			}
		}
		else
		{
			userinfo = MailMain.s_auth.auth(username, password, domain);
		}
		
		MailSession ms = null;
		if( userinfo != null )
		{
			ms = MailSession.makeSimpleSession(domain, username, MailMain.s_config.getSessionTimeout());
		}
		// The user info is attached only after makeSimpleSession succeeds; a null session from it
		// leads to the fail response below.
		if( ms != null )
		{
			ms.userinfo = userinfo;
		}
		
		String strReturn = "";
		if( ms != null )
		{
			if( bXml == true )
			{
				strReturn = "<response><result>ok</result><property><sessionid>"+ms.session_id+"</sessionid></property></response>";
			}
			else
			{
				strReturn = "sessionid:"+ms.session_id;
			}
		}
		else
		{
			if( bXml == true )
			{
				strReturn = "<response><result>fail</result></response>";
			}
			else
			{
				strReturn = "fail";
			}
		}
		return strReturn;
	}
	
	/**
	 * Reads no password: a sid is issued whenever createUserInfo returns user info for the given
	 * username and domain.
	 */
	public static String dogetLoginSid(Object objRequest)
	{
		Object objSource = null;

		boolean bXml = true;
		if( objRequest instanceof String )
		{
			ConfParam tempCF = new ConfParam();
			if( tempCF.OpenString((String)objRequest) == 1 )
			{
				return null;
			}
			objSource =  tempCF;
		}
		else if( objRequest instanceof HttpServletRequest )
		{
			objSource =  objRequest;
			bXml = false;
		}
		String username = RemoteApiUtil.getValue(objSource, "request.property.username");
		String domain = RemoteApiUtil.getValue(objSource, "request.property.domain");
		String timeout = RemoteApiUtil.getValue(objSource, "request.property.timeout");
		int iTimeout = Util.getInt4String(timeout);
		
		UserInfo userinfo = null;
		userinfo = MailMain.s_auth.createUserInfo(username, domain);
		
		String sid = null;
		if( userinfo != null )
		{
			SidLogin sl = new SidLogin();
			sl.domain = domain;
			sl.username = username;
			sl.sid = SessionAdmin.getXSessionID();
			sid  = sl.sid;
	
			long lCur = System.currentTimeMillis();
			lCur += (iTimeout *1000);
			sl.ltimeout = lCur;
	
			SidLoginAdmin.putSidLogin(sl.sid, sl);           //本地cache保存sid
			// Unlike the other sid logins, the sid is also written to ClusterLoginSid under the
			// username and domain, with the same absolute expiry boxed as a Long.
			ClusterLoginSid.setSid_s(username, domain, sid, new Long(lCur));       //集群cache保存sid
		}

		String strReturn = "";
		if( sid != null )
		{
			if( bXml == true )
			{
				strReturn = "<response><result>ok</result><property><sid>"+sid+"</sid></property></response>";
			}
			else
			{
				strReturn = "sid:"+sid;
			}
		}
		else
		{
			if( bXml == true )
			{
				strReturn = "<response><result>fail</result></response>";
			}
			else
			{
				strReturn = "fail";
			}
		}
		return strReturn;
	}
	
	/**
	 * Works like doLogin, except that the password is always checked by MailMain.s_auth.auth, even
	 * when ServerConf.m_WebAuth is set, and the sid goes only into SidLoginAdmin.
	 */
	public static String dogetLoginSidPwd(Object objRequest)
	{
		Object objSource = null;

		boolean bXml = true;
		if( objRequest instanceof String )
		{
			ConfParam tempCF = new ConfParam();
			if( tempCF.OpenString((String)objRequest) == 1 )
			{
				return null;
			}
			objSource =  tempCF;
		}
		else if( objRequest instanceof HttpServletRequest )
		{
			objSource =  objRequest;
			bXml = false;
		}
		String username = RemoteApiUtil.getValue(objSource, "request.property.username");
		String domain = RemoteApiUtil.getValue(objSource, "request.property.domain");
		String password = RemoteApiUtil.getValue(objSource, "request.property.password");
		String timeout = RemoteApiUtil.getValue(objSource, "request.property.timeout");
		int iTimeout = Util.getInt4String(timeout);
		
		UserInfo userinfo = null;
		userinfo = MailMain.s_auth.auth(username, password, domain);
		
		String sid = null;
		if( userinfo != null )
		{
			SidLogin sl = new SidLogin();
			sl.domain = domain;
			sl.username = username;
			sl.sid = SessionAdmin.getXSessionID();
			sid  = sl.sid;
	
			long lCur = System.currentTimeMillis();
			lCur += (iTimeout *1000);
			sl.ltimeout = lCur;
	
			SidLoginAdmin.putSidLogin(sl.sid, sl);
		}

		String strReturn = "";
		if( sid != null )
		{
			if( bXml == true )
			{
				strReturn = "<response><result>ok</result><property><sid>"+sid+"</sid></property></response>";
			}
			else
			{
				strReturn = "sid:"+sid;
			}
		}
		else
		{
			if( bXml == true )
			{
				strReturn = "<response><result>fail</result></response>";
			}
			else
			{
				strReturn = "fail";
			}
		}
		return strReturn;
	}
	
	/**
	 * Issues a sid from a DN without a password: the DN is mapped to an account, the account is
	 * split into username and domain, and createUserInfo must then succeed.
	 */
	public static String doLoginByDN(Object objRequest)
	{
		Object objSource = null;

		boolean bXml = true;
		if( objRequest instanceof String )
		{
			ConfParam tempCF = new ConfParam();
			if( tempCF.OpenString((String)objRequest) == 1 )
			{
				return null;
			}
			objSource =  tempCF;
		}
		else if( objRequest instanceof HttpServletRequest )
		{
			objSource =  objRequest;
			bXml = false;
		}
		String DN = RemoteApiUtil.getValue(objSource, "request.property.DN");
		String timeout = RemoteApiUtil.getValue(objSource, "request.property.timeout");
		int iTimeout = Util.getInt4String(timeout);
		
		String useraccount = UserDN.getUseraccount(DN);
		String strReturn = "";
		// If UserDN finds no account for the DN, the method returns fail at once, before any sid
		// is made.
		if(useraccount == null)
		{
			if( bXml == true )
			{
				strReturn = "<response><result>fail</result></response>";
			}
			else
			{
				strReturn = "fail";
			}
			return strReturn;
		}
		// The split result is read with the username at index 0 and the domain at index 1; a null
		// result also ends the method with fail.
		String[] usernamedomain = Util.getUsernameDomain(useraccount);
		if(usernamedomain == null)
		{
			if( bXml == true )
			{
				strReturn = "<response><result>fail</result></response>";
			}
			else
			{
				strReturn = "fail";
			}
			return strReturn;
		}
		String username = usernamedomain[0];
		String domain = usernamedomain[1];
		
		UserInfo userinfo = MailMain.s_auth.createUserInfo(username, domain);
		
		String sid = null;
		if( userinfo != null )
		{
			SidLogin sl = new SidLogin();
			sl.domain = domain;
			sl.username = username;
			sl.sid = SessionAdmin.getXSessionID();
			sid  = sl.sid;
	
			long lCur = System.currentTimeMillis();
			// The expiry is computed the same way as in the other sid logins, so a timeout of "30"
			// adds 30,000 ms to the current time.
			lCur += (iTimeout *1000);
			
			sl.ltimeout = lCur;
	
			SidLoginAdmin.putSidLogin(sl.sid, sl);
		}
		
		if( sid != null )
		{
			if( bXml == true )
			{
				strReturn = "<response><result>ok</result><property><sid>"+sid+"</sid></property></response>";
			}
			else
			{
				strReturn = "sid:"+sid;
			}
		}
		else
		{
			if( bXml == true )
			{
				strReturn = "<response><result>fail</result></response>";
			}
			else
			{
				strReturn = "fail";
			}
		}
		return strReturn;
	}
}
