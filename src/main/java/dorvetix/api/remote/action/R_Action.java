package dorvetix.api.remote.action;

import dorvetix.api.remote.Env;
import dorvetix.api.remote.RemoteApiUtil;
import dorvetix.util.ConfParam;

/**
 * Remote API client for sign-in actions (served by R_Action_Server).
 * Return codes: 0 ok, -1 no reply from the server, 3 fail; the session id or sid of a sign-in is
 * put into sbRet.
 */
public class R_Action
{
	public static String m_classname = "R_Action";

	public static String ACTION_Logout			= "Logout";
	public static String ACTION_Login			= "Login";
	public static String ACTION_Login_Session	= "Login_Session";
	/**
	 * The lower-case "g" still reaches doGetLoginSid, because the server matches method names
	 * ignoring case.
	 */
	public static String ACTION_GetLoginSid		= "getLoginSid";
	public static String ACTION_LoginByDN		= "LoginByDN";

	/** Signs the user out of every web session. */
	public static int Logout(Env env, String username, String domain)
	{
		return call(env, ACTION_Logout, new String[] { "username", username, "domain", domain }, null, null);
	}

	/** Checks the password and makes a sign-in sid valid for timeout seconds. */
	public static int login(Env env, String username, String domain, String password, int timeout, StringBuffer sbRet)
	{
		// The timeout is sent as decimal text, for example 600 becomes "600".
		return call(env, ACTION_Login, new String[] { "username", username, "domain", domain, "password", password,
			"timeout", String.valueOf(timeout) }, "sid", sbRet);
	}

	/** A sign-in sid valid for timeout seconds, without password (trusted caller). */
	public static int getLoginSid(Env env, String username, String domain, int timeout, StringBuffer sbRet)
	{
		return call(env, ACTION_GetLoginSid, new String[] { "username", username, "domain", domain,
			"timeout", String.valueOf(timeout) }, "sid", sbRet);
	}

	/** Checks the password and opens a web session on the server; sbRet gets its session id. */
	public static int login_Session(Env env, String username, String domain, String password, StringBuffer sbRet)
	{
		return call(env, ACTION_Login_Session, new String[] { "username", username, "domain", domain, "password", password },
			"sessionid", sbRet);
	}

	/** A sign-in sid for the account whose DN is given. */
	public static int loginByDN(Env env, String DN, int timeout, StringBuffer sbRet)
	{
		return call(env, ACTION_LoginByDN, new String[] { "DN", DN, "timeout", String.valueOf(timeout) }, "sid", sbRet);
	}

	/**
	 * retName is the response.property element that is copied into sbRet on success.
	 */
	private static int call(Env env, String action, String[] nameValues, String retName, StringBuffer sbRet)
	{
		String strXml = RemoteApiUtil.encodeRequest(m_classname, action, null, nameValues);
		ConfParam cp = RemoteApiUtil.executeRequest(env, m_classname, action, strXml);
		int iRet = RemoteApiUtil.getResultCode(cp);
		// The value is appended, not replacing what is there, and only on code 0. Callers should
		// pass an empty buffer.
		if (iRet == 0 && retName != null && sbRet != null)
			sbRet.append(cp.GetParamString("response.property." + retName));
		return iRet;
	}
}
