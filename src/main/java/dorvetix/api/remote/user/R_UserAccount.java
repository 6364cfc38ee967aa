/*
 * Sends user-account and organization requests to a remote service and turns its replies into
 * return codes, strings or objects. Most public methods follow the same path: build an XML request
 * string, pass it to Env.executeRequest with the class name and action, decode the returned bytes
 * as UTF-8, then read the result. Calls that only need a status read it with
 * Env.parseGeneralResponse. Calls that need data open the reply with ConfParam and read keys under
 * "response.". Instance methods serialize the shared m_useraccount field, so it must be set before
 * calling them; the organization methods take plain arguments instead.
 */
package dorvetix.api.remote.user;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Vector;

import dorvetix.api.remote.Env;
import dorvetix.organization.Department;
import dorvetix.util.ByteBuffer;
import dorvetix.util.ConfParam;
import dorvetix.util.Param;
import dorvetix.util.UserAccount;
import dorvetix.util.UserProfile;
import dorvetix.util.Util;

/**
 * Holds one UserAccount for the instance-based encoders; all request senders are static and
 * receive either an instance or the individual fields they need.
 */
public class R_UserAccount {
	/**
	 * Sent as the <class> element and as the class argument of every executeRequest call here; it
	 * is static and not final, so reassigning it changes every later request.
	 */
	public static String 		m_classname =	"R_UserAccount";
	/**
	 * Read by encodeCreateUserAccount and encodeGetTotalMsgNum. The first returns null when this
	 * is null, which its callers turn into an error code. The second reads username and m_domain
	 * without a check, so it must be set before getTotalMsgNum.
	 */
	public UserAccount			m_useraccount	=	null;
	
	/**
	 * Action names go into the <action> element and the executeRequest action argument exactly as
	 * written, so their spelling and case are what reach the server.
	 */
	public static String		ACTION_CreateUserAccount	= "CreateUserAccount";
	public static String		ACTION_GetUserAccount		= "GetUserAccount";
	public static String		ACTION_GetUserInfo			= "GetUserInfo";
	public static String		ACTION_GetUserAccountList	= "GetUserAccountList";
	public static String		ACTION_DeleteUserAccount	= "DeleteUserAccount";
	public static String		ACTION_ChangeUserPassword	= "ChangeUserPassword";
	public static String		ACTION_GetNewMsgNum			= "GetNewMsgNum";
	public static String		ACTION_GetTotalMsgNum		= "GetTotalMsgNum";
	public static String		ACTION_Auth					= "Auth";
	public static String		ACTION_GetPassword			= "GetPassword";
	public static String		ACTION_ChangeProfile		= "ChangeProfile";
	
	/**
	 * These three values start with a lowercase "set", unlike the Unset counterparts below; the
	 * strings are sent unchanged.
	 */
	public static String		ACTION_SetUserOrganization_id 	= "setUserOrganization_id";
	public static String		ACTION_SetUserOrganization_name	= "setUserOrganization_name";
	public static String		ACTION_SetUserOrganization_departmentid	= "setUserOrganization_departmentid";
	
	public static String		ACTION_UnsetUserOrganization_id 	= "UnsetUserOrganization_id";
	public static String		ACTION_UnsetUserOrganization_name	= "UnsetUserOrganization_name";
	public static String		ACTION_UnsetUserOrganization_departmentid	= "UnsetUserOrganization_departmentid";
	
	/**
	 * Shared by the three setUserOrganization_sort_* variants; encodeSetUserOrganization_sort
	 * writes it into the XML whichever variant calls it.
	 */
	public static String		ACTION_SetUserOrganization_sort	= "SetUserOrganization_sort";
	/**
	 * Used both by reSetUserOrganization and clearUserOrgList, with two different request bodies.
	 */
	public static String		ACTION_ResetUserOrganization = "ResetUserOrganization";
	
	public static String		ACTION_AddUserGroupMember	= "AddUserGroupMember";
	public static String		ACTION_DelUserGroupMember	= "DelUserGroupMember";
	public static String		ACTION_GetUserGroupMember = "GetUserGroupMember";
	
	public static String		ACTION_GetUserOrgList = "GetUserOrgList";

	public static String		ACTION_ChangeUserName = "ChangeUserName";
	
	/**
	 * One-character profile field codes. The codes are case sensitive: "V" and "v" are different
	 * entries, as are "M"/"m" and "S"/"s".
	 */
	public static String		ACTION_PROFILE_FIRSTNAME 		= "A";
	public static String		ACTION_PROFILE_LASTNAME 		= "B";
	public static String		ACTION_PROFILE_ORGANIZATION		= "C";
	public static String		ACTION_PROFILE_DEPARTMENT		= "D";
	public static String		ACTION_PROFILE_ADDRESS			= "E";
	public static String		ACTION_PROFILE_CITY				= "F";
	public static String		ACTION_PROFILE_POSTALCODE		= "G";
	public static String		ACTION_PROFILE_TELEPHONE		= "H";
	public static String		ACTION_PROFILE_PROVINCE			= "I";
	public static String		ACTION_PROFILE_COUNTRY			= "J";
	public static String		ACTION_PROFILE_ITEMS			= "K";
	public static String		ACTION_PROFILE_MOBILE			= "L";
	public static String		Action_PROFILE_SORTNO			= "M";
	public static String		ACTION_PROFILE_ENABLE			= "1";
	public static String		ACTION_PROFILE_ENABLE_SMTP		= "2";
	public static String		ACTION_PROFILE_ENABLE_POP3		= "3";
	public static String		ACTION_PROFILE_ENABLE_IMAP4		= "4";
	public static String		ACTION_PROFILE_ENABLE_WEBACCESS	= "5";
	public static String		ACTION_PROFILE_ENABLE_LOCALMAIL	= "6";
	public static String		ACTION_PROFILE_ENABLE_RCPT_LOCALDOMAIN	= "7";
	public static String		ACTION_PROFILE_DISABLE_POP3_DELETE	= "8";
	public static String		ACTION_PROFILE_SAVE_CLIENT_SENTMAIL	= "9";
	public static String		ACTION_PROFILE_ENABLE_SMS	= "a";
	public static String		ACTION_PROFILE_ENABLE_MMS		= "b";
	public static String		ACTION_PROFILE_ALIAS			= "c";
	
	public static String		ACTION_PROFILE_EXPIREDTIME		= "d";
	public static String		ACTION_PROFILE_MAX_MAILBOX_SIZE		= "e";
	public static String		ACTION_PROFILE_MAX_MAILBOX_MSGS		= "f";
	
	public static String		ACTION_PROFILE_FM_ENABLE		= "g";
	public static String		ACTION_PROFILE_FM_SIZE		= "h";
	public static String		ACTION_PROFILE_FM_UPLOAD_SIZE		= "i";
	public static String		ACTION_PROFILE_WM_VIEWSRC		= "j";
	public static String		ACTION_PROFILE_SENDMAIL_FREQ		= "k";
	public static String		ACTION_PROFILE_SENDSMS_FREQ		= "l";
	public static String		ACTION_PROFILE_SENDMMS_FREQ		= "m";
	public static String		ACTION_PROFILE_MAX_SENDMAIL_SIZE		= "n";
	public static String		ACTION_PROFILE_WM_MAX_ATTACHMENT_SIZE		= "o";
	public static String		ACTION_PROFILE_DEFAULT_LANGUAGE		= "p";
	public static String		ACTION_PROFILE_DISABLE_CHANGEPWD		= "q";
	
	public static String		ACTION_PROFILE_DISABLE_PROFILE		= "x";
	public static String		ACTION_PROFILE_DISABLE_POP3AGENT		= "y";
	public static String		ACTION_PROFILE_DISABLE_AUTOFORWARD		= "z";
	public static String		ACTION_PROFILE_DISABLE_AUTOREPLY		= "w";
	public static String		ACTION_PROFILE_DISABLE_PUBLICADDRESSBOOK		= "s";
	public static String		ACTION_PROFILE_DISABLE_WEBMAIL_DELETE		= "v";
	
	public static String		ACTION_PROFILE_POSITION		= "~";
	public static String		ACTION_PROFILE_FAX		= "!";
	
	public static String		ACTION_PROFILE_DEFAULT_SAVEDRAFT		= "V";
	
	/**
	 * These codes share the same one-character space as the ACTION_PROFILE_ codes above, so a new
	 * code must not reuse any letter or symbol already assigned.
	 */
	public static String		ACTION_POP3_FORCE_DELETE =			"N";
	public static String		ACTION_CLEAN_MAIL_INTERVAL =			"O";
	public static String		ACTION_DN =			"P";
	public static String		ACTION_PROFILE_ENABLE_XMPP		= "Q";
	
	public static String		ACTION_PROFILE_DISABLE_PERSONALADDRESSBOOK		= "R";
	public static String		ACTION_PROFILE_DISABLE_NOTE		= "S";
	public static String		ACTION_ENABLE_MULTIPOP		= "T";
	public static String		ACTION_SEC_MAIL		= "U";
	/**
	 * Creates the account held by ua and returns a signed code. The encoder returns null when ua
	 * has no account, giving -1. A nonzero executeRequest result is returned unchanged. After
	 * that, the lowercased server result maps ok to 0 and the listed errors to -1 through -10. Any
	 * text not listed also returns 0. Example: "Exist" lowercases to "exist" and returns -2.
	 */
	public static int createUserAccount(Env env, R_UserAccount ua)
	{
		// The one-argument encoder writes no <actiontype> element.
		String strXml = ua.encodeCreateUserAccount(ACTION_CreateUserAccount);
		if (strXml == null)
			return -1;
		
		ByteBuffer bbReturn = new ByteBuffer();
		int iRet = env.executeRequest(strXml, m_classname, ACTION_CreateUserAccount, bbReturn);
		if (iRet != 0)
			return iRet;
		
		String strReturn = null;
		// UTF-8 is a charset every Java runtime supports. The empty catch still leaves strReturn
		// null if anything in this line throws, for example from getBuffer.
		try {strReturn = new String(bbReturn.getBuffer(),"utf-8");} catch (Exception e) {}
		
		// Only the general result word is used here, so any extra properties in the reply are
		// ignored.
		String strRes = Env.parseGeneralResponse(strReturn);
		// Each comparison lowercases first, so the match ignores case; the literals must keep
		// their exact letters, including spellings such as "usernameinvaild", because they are
		// compared character for character.
		if (strRes.toLowerCase().equals("ok"))
			return 0;
		if (strRes.toLowerCase().equals("moresize"))
			return -1;
		if (strRes.toLowerCase().equals("exist"))
			return -2;
		if (strRes.toLowerCase().equals("fail"))
			return -3;
		if (strRes.toLowerCase().equals("moreusers"))
			return -4;
		if (strRes.toLowerCase().equals("usernameinvaild"))
			return -5;
		if (strRes.toLowerCase().equals("domainnameinvaild"))
			return -6;
		if (strRes.toLowerCase().equals("moredomaingroups"))
			return -7;
		if (strRes.toLowerCase().equals("moredomainnetdisk"))
			return -8;
		if (strRes.toLowerCase().equals("moredomainnetdiskupload"))
			return -9;
		if (strRes.toLowerCase().equals("moredomainupload"))
			return -10;
		
		// Reached for any result text that none of the checks above recognizes, and reports it the
		// same way as "ok".
		return 0;
	}
	
	/**
	 * Sends the whole serialized account with the delete action, so the fields in ua are
	 * transmitted even though only the identity is looked up. Unlike createUserAccount, the server
	 * outcomes map to non-negative codes: ok 0, notexist 1, fail 2. Encode failure gives -1, and
	 * transport errors pass through.
	 */
	public static int deleteUserAccount(Env env, R_UserAccount ua)
	{
		String strXml = ua.encodeCreateUserAccount(ACTION_DeleteUserAccount);
		if (strXml == null)
			return -1;
		
		ByteBuffer bbReturn = new ByteBuffer();
		int iRet = env.executeRequest(strXml, m_classname, ACTION_DeleteUserAccount, bbReturn);
		if (iRet != 0)
			return iRet;
		
		String strReturn = null;
		try {strReturn = new String(bbReturn.getBuffer(),"utf-8");} catch (Exception e) {}
		
		String strRes = Env.parseGeneralResponse(strReturn);
		if (strRes.toLowerCase().equals("ok"))
			return 0;
		if (strRes.toLowerCase().equals("notexist"))
			return 1;
		if (strRes.toLowerCase().equals("fail"))
			return 2;
		
		return 0;
	}
	
	/**
	 * Sends the full account plus actiontype inside <actiontype>. Returns 0 for ok or any
	 * unrecognized result, and -1 both for a missing account and for "fail". A nonzero transport
	 * code is returned as is.
	 */
	public static int changeProfile(Env env, R_UserAccount ua, String actiontype)
	{
		String strXml = ua.encodeCreateUserAccount(ACTION_ChangeProfile, actiontype);
		if (strXml == null)
			return -1;
		
		ByteBuffer bbReturn = new ByteBuffer();
		int iRet = env.executeRequest(strXml, m_classname, ACTION_ChangeProfile, bbReturn);
		if (iRet != 0)
			return iRet;
		
		String strReturn = null;
		try {strReturn = new String(bbReturn.getBuffer(),"utf-8");} catch (Exception e) {}
		
		String strRes = Env.parseGeneralResponse(strReturn);
		if (strRes.toLowerCase().equals("ok"))
			return 0;
		if (strRes.toLowerCase().equals("fail"))
			return -1;
		
		return 0;
	}
	
	/**
	 * The new name is taken from ua.m_useraccount.newusername, which the encoder always writes as
	 * <newusername>. Results map usernamenotexist to -1, newusernameexist to -2,
	 * newusernameinvaild to -3 and fail to -4. A missing account also gives -1.
	 */
	public static int changeUserName(Env env, R_UserAccount ua, String actiontype)
	{
		String strXml = ua.encodeCreateUserAccount(ACTION_ChangeUserName, actiontype);
		if (strXml == null)
			return -1;
		
		ByteBuffer bbReturn = new ByteBuffer();
		int iRet = env.executeRequest(strXml, m_classname, ACTION_ChangeUserName, bbReturn);
		if (iRet != 0)
			return iRet;
		
		String strReturn = null;
		try {strReturn = new String(bbReturn.getBuffer(),"utf-8");} catch (Exception e) {}
		
		String strRes = Env.parseGeneralResponse(strReturn);
		if (strRes.toLowerCase().equals("ok"))
			return 0;
		if (strRes.toLowerCase().equals("usernamenotexist"))
			return -1;
		if (strRes.toLowerCase().equals("newusernameexist"))
			return -2;
		if (strRes.toLowerCase().equals("newusernameinvaild"))
			return -3;
		if (strRes.toLowerCase().equals("fail"))
			return -4;
		
		return 0;
	}
	
	/**
	 * Members come from m_useraccount.m_Group.users. The encoder writes <usermember> only when
	 * m_Group is non-null, so the group must be attached before calling. Results map notusergroup
	 * to -1, usernamenotexist to -2, usermemberinvaild to -3 and fail to -4.
	 */
	public static int addUserGroupMember(Env env, R_UserAccount ua, String actiontype)
	{
		String strXml = ua.encodeCreateUserAccount(ACTION_AddUserGroupMember, actiontype);
		if (strXml == null)
			return -1;
		
		ByteBuffer bbReturn = new ByteBuffer();
		int iRet = env.executeRequest(strXml, m_classname, ACTION_AddUserGroupMember, bbReturn);
		if (iRet != 0)
			return iRet;
		
		String strReturn = null;
		try {strReturn = new String(bbReturn.getBuffer(),"utf-8");} catch (Exception e) {}
		
		String strRes = Env.parseGeneralResponse(strReturn);
		if (strRes.toLowerCase().equals("ok"))
			return 0;
		if (strRes.toLowerCase().equals("notusergroup"))
			return -1;
		if (strRes.toLowerCase().equals("usernamenotexist"))
			return -2;
		if (strRes.toLowerCase().equals("usermemberinvaild"))
			return -3;
		if (strRes.toLowerCase().equals("fail"))
			return -4;
		
		return 0;
	}
	
	/**
	 * Builds the same request shape as addUserGroupMember with a different action, and maps the
	 * server results to the same codes.
	 */
	public static int delUserGroupMember(Env env, R_UserAccount ua, String actiontype)
	{
		String strXml = ua.encodeCreateUserAccount(ACTION_DelUserGroupMember, actiontype);;
		if (strXml == null)
			return -1;
		
		ByteBuffer bbReturn = new ByteBuffer();
		int iRet = env.executeRequest(strXml, m_classname, ACTION_DelUserGroupMember, bbReturn);
		if (iRet != 0)
			return iRet;
		
		String strReturn = null;
		try {strReturn = new String(bbReturn.getBuffer(),"utf-8");} catch (Exception e) {}
		
		String strRes = Env.parseGeneralResponse(strReturn);
		if (strRes.toLowerCase().equals("ok"))
			return 0;
		if (strRes.toLowerCase().equals("notusergroup"))
			return -1;
		if (strRes.toLowerCase().equals("usernamenotexist"))
			return -2;
		if (strRes.toLowerCase().equals("usermemberinvaild"))
			return -3;
		if (strRes.toLowerCase().equals("fail"))
			return -4;
		
		return 0;
	}
	
	/**
	 * Returns a string rather than an int. "-1" covers a missing account, a transport failure and
	 * usernamenotexist; "-2" means notusergroup. Any other result word is returned as received.
	 * Example: a reply whose general result is "a@x,b@x" returns that text unchanged.
	 */
	public static String getUserGroupMember(Env env, R_UserAccount ua, String actiontype)
	{
		String strXml = ua.encodeCreateUserAccount(ACTION_GetUserGroupMember, actiontype);;
		if (strXml == null)
			return "-1";
		
		ByteBuffer bbReturn = new ByteBuffer();
		int iRet = env.executeRequest(strXml, m_classname, ACTION_GetUserGroupMember, bbReturn);
		if (iRet != 0)
			return "-1";
		
		String strReturn = null;
		try {strReturn = new String(bbReturn.getBuffer(),"utf-8");} catch (Exception e) {}
		
		// The recognized error words are matched case-insensitively, but a passed-through result
		// keeps its original case.
		String returnStr = "";
		String strRes = Env.parseGeneralResponse(strReturn);
		if (strRes.toLowerCase().equals("usernamenotexist"))
			returnStr =  "-1";
		else if (strRes.toLowerCase().equals("notusergroup"))
			returnStr =  "-2";
		else
			returnStr = strRes;
		
		return returnStr;
	}
	
	/**
	 * The password sent is whatever m_useraccount.getPassword() returns at encode time, so the new
	 * password must be set on the account before this call. Results map fail to -1, and ok or any
	 * unrecognized word to 0.
	 */
	public static int changeUserPassword(Env env, R_UserAccount ua)
	{
		String strXml = ua.encodeCreateUserAccount(ACTION_ChangeUserPassword);
		if (strXml == null)
			return -1;
		
		ByteBuffer bbReturn = new ByteBuffer();
		int iRet = env.executeRequest(strXml, m_classname, ACTION_ChangeUserPassword, bbReturn);
		if (iRet != 0)
			return iRet;
		
		String strReturn = null;
		try {strReturn = new String(bbReturn.getBuffer(),"utf-8");} catch (Exception e) {}
		
		String strRes = Env.parseGeneralResponse(strReturn);
		if (strRes.toLowerCase().equals("ok"))
			return 0;
		if (strRes.toLowerCase().equals("fail"))
			return -1;
		
		return 0;
	}
	
	/**
	 * Returns the password string from response.property.password. Returns null on transport
	 * failure, when ConfParam.OpenString reports 1, or when the result is exactly "fail".
	 */
	public static String getPassword(Env env, String username, String domain)
	{
		String strRet = "";
		String strXml = encodeGetPassword(username, domain);
		if (strXml == null)
			return null;
		
		ByteBuffer bbReturn = new ByteBuffer();
		int iRet = env.executeRequest(strXml, m_classname, ACTION_GetPassword, bbReturn);
		if (iRet != 0)
			return null;
		
		String strReturn = null;
		try {strReturn = new String(bbReturn.getBuffer(),"utf-8");} catch (Exception e) {}
		
		// A ConfParam is used here instead of parseGeneralResponse because the password is a
		// property beside the result word.
		ConfParam tempCF = new ConfParam();
		if (tempCF.OpenString(strReturn) == 1)
			return null;
		
		strRet = tempCF.GetParamString_null("response.result");
		// This comparison is case sensitive, unlike the lowercased checks in the status methods,
		// so "FAIL" would fall through and read the password key.
		if (strRet.equals("fail"))
			return null;
		
		strRet = tempCF.GetParamString_null("response.property.password");
		
		return strRet;
	}
	
	/**
	 * Asks for the message count of one mailbox type, sending foldername as <mbtype> with the
	 * account's username and domain. Returns -1 on transport failure, unparseable reply or a
	 * "fail" result. Otherwise returns the parsed num.
	 */
	public static int getTotalMsgNum(Env env, R_UserAccount ua, String foldername)
	{
		String strXml = ua.encodeGetTotalMsgNum(ACTION_GetTotalMsgNum, foldername);
		if (strXml == null)
			return -1;
		
		ByteBuffer bbReturn = new ByteBuffer();
		int iRet = env.executeRequest(strXml, m_classname, ACTION_GetTotalMsgNum, bbReturn);
		if (iRet != 0)
			return -1;
		
		String strReturn = null;
		try {strReturn = new String(bbReturn.getBuffer(),"utf-8");} catch (Exception e) {}
		
		ConfParam tempCF = new ConfParam();
		if (tempCF.OpenString(strReturn) == 1)
			return -1;
		
		String strRes = tempCF.GetParamString("response.result");
		if (strRes.toLowerCase().equals("fail"))
			return -1;
		
		// The count defaults to 0 when num is missing or not an integer. Example: "12" returns 12,
		// "abc" returns 0, so a count of 0 can also mean the field was absent.
		String strNum = tempCF.GetParamString("response.property.num");
		iRet = 0;
		try {
			iRet = Integer.parseInt(strNum);
		} catch (Exception e) {;}
		
		return iRet;
	}
	
	/**
	 * Reports the new-message count the same way as getTotalMsgNum. However, it serializes the
	 * whole account through encodeCreateUserAccount instead of sending only username, domain and
	 * mailbox type.
	 */
	public static int getNewMsgNum(Env env, R_UserAccount ua)
	{
		String strXml = ua.encodeCreateUserAccount(ACTION_GetNewMsgNum);
		if (strXml == null)
			return -1;
		
		ByteBuffer bbReturn = new ByteBuffer();
		int iRet = env.executeRequest(strXml, m_classname, ACTION_GetNewMsgNum, bbReturn);
		if (iRet != 0)
			return -1;
		
		String strReturn = null;
		try {strReturn = new String(bbReturn.getBuffer(),"utf-8");} catch (Exception e) {}
		
		ConfParam tempCF = new ConfParam();
		if (tempCF.OpenString(strReturn) == 1)
			return -1;
		
		String strRes = tempCF.GetParamString("response.result");
		if (strRes.toLowerCase().equals("fail"))
			return -1;
		
		String strNum = tempCF.GetParamString("response.property.num");
		iRet = 0;
		try {
			iRet = Integer.parseInt(strNum);
		} catch (Exception e) {;}
		
		return iRet;
	}
	
	/**
	 * Fetches one account by name and domain and rebuilds a local UserAccount from the reply.
	 * Returns null on transport failure, unparseable reply, missing result, or any result other
	 * than exactly "ok".
	 */
	public static UserAccount getUserAccount(Env env, String username, String domain)
	{
		String strXml = encodeGetUserAccount(ACTION_GetUserAccount, username, domain);
		if (strXml == null)
			return null;
		
		ByteBuffer bbReturn = new ByteBuffer();
		int iRet = env.executeRequest(strXml, m_classname, ACTION_GetUserAccount, bbReturn);
		if (iRet != 0)
			return null;
		
		String strReturn = null;
		try {strReturn = new String(bbReturn.getBuffer(),"utf-8");} catch (Exception e) {}
		
		ConfParam tempCF = new ConfParam();
		if (tempCF.OpenString(strReturn) == 1)
			return null;
		
		String	result	=	tempCF.GetParamString("response.result");
		if (result == null)
			return null;
		if (!result.equals("ok"))
			return null;
		
		// Each field is filled from response.property.<name>; a key missing from the reply leaves
		// whatever GetParamString returns for it.
		UserAccount ua	=	new UserAccount();
		
		ua.username		=	tempCF.GetParamString("response.property.username");
		ua.setPassword_sys(tempCF.GetParamString("response.property.password"));
		// The type is set to usertype_USER locally and is not read from the reply.
		ua.usertype		=	UserAccount.usertype_USER;
		
		ua.m_domain		 =	tempCF.GetParamString("response.property.domain");
		// The profile is created with the already-read username and domain, so those two
		// assignments must stay above this line.
		ua.m_UserProfile= 	new UserProfile(ua.username,ua.m_domain);
		ua.m_UserProfile.first_name = 	tempCF.GetParamString("response.property.username");
		ua.m_UserProfile.first_name = 	tempCF.GetParamString("response.property.first_name");
		// Falls back to the username when the reply has no first_name, so the display name is
		// never left null by this step.
		if (ua.m_UserProfile.first_name == null)
			ua.m_UserProfile.first_name	=	ua.username;
		ua.m_UserProfile.last_name		=	tempCF.GetParamString("response.property.last_name");
		ua.m_UserProfile.organization	=	tempCF.GetParamString("response.property.organization");
		ua.m_UserProfile.department		=	tempCF.GetParamString("response.property.department");
		ua.m_UserProfile.address		=	tempCF.GetParamString("response.property.address");
		ua.m_UserProfile.city			=	tempCF.GetParamString("response.property.city");
		ua.m_UserProfile.postalcode		=	tempCF.GetParamString("response.property.postalcode");
		ua.m_UserProfile.position		=	tempCF.GetParamString("response.property.position");
		ua.m_UserProfile.fax			=	tempCF.GetParamString("response.property.fax");
		ua.m_UserProfile.telephone		=	tempCF.GetParamString("response.property.telephone");
		ua.m_UserProfile.state_province	=	tempCF.GetParamString("response.property.state_province");
		ua.m_UserProfile.country		=	tempCF.GetParamString("response.property.country");
		ua.m_UserProfile.mobile			=	tempCF.GetParamString("response.property.mobile");
		// A missing or non-numeric items value becomes 50. Example: "30" gives 30, "" gives 50.
		try { ua.m_UserProfile.items	=	Integer.parseInt(tempCF.GetParamString("response.property.items")); } catch (Exception ie) { ua.m_UserProfile.items	=	50; }
		
		ua.enable		=	tempCF.GetParamString("response.property.enable");
		ua.enable_smtp		=	tempCF.GetParamString("response.property.enable_smtp");
		ua.enable_pop3		=	tempCF.GetParamString("response.property.enable_pop3");
		ua.enable_imap4		=	tempCF.GetParamString("response.property.enable_imap4");
		ua.enable_webaccess	=	tempCF.GetParamString("response.property.enable_webaccess");
		ua.enable_localdomain	=	tempCF.GetParamString("response.property.enable_localdomain");
		
		// On a parse failure the empty catch leaves the value the new UserAccount already held,
		// rather than forcing a number.
		try { ua.max_mailbox_size	=	Integer.parseInt(tempCF.GetParamString("response.property.max_mailbox_size")); } catch (Exception ie) { }
		try { ua.max_mailbox_msgs	=	Integer.parseInt(tempCF.GetParamString("response.property.max_mailbox_msgs")); } catch (Exception ie) { }		
		return ua;
	}
	
	/**
	 * Resolves an alias in a domain to a username. Returns response.property.username only when
	 * the result is exactly "ok", and null for every failure path.
	 */
	public static String getUserInfo(Env env, String alias, String domain)
	{
		String strXml = encodeGetUserInfo(ACTION_GetUserInfo, alias, domain);
		if (strXml == null)
			return null;
		
		ByteBuffer bbReturn = new ByteBuffer();
		int iRet = env.executeRequest(strXml, m_classname, ACTION_GetUserInfo, bbReturn);
		if (iRet != 0)
			return null;
		
		String strReturn = null;
		try {strReturn = new String(bbReturn.getBuffer(),"utf-8");} catch (Exception e) {}
		
		ConfParam tempCF = new ConfParam();
		if (tempCF.OpenString(strReturn) == 1)
			return null;
		
		String	result	=	tempCF.GetParamString("response.result");
		if (result == null)
			return null;
		if (!result.equals("ok"))
			return null;
		
		return tempCF.GetParamString("response.property.username");
	}

	/**
	 * Lists all accounts of a domain. Returns null on any request or result failure, and otherwise
	 * a list holding one UserAccount per element of response.property.useraccount. An empty
	 * element list gives an empty ArrayList.
	 */
	public static ArrayList getUserAccountList(Env env, String domain)
	{
		String strXml = encodeGetUserAccountList(ACTION_GetUserAccountList, domain);
		if (strXml == null)
			return null;
		
		ByteBuffer bbReturn = new ByteBuffer();
		int iRet = env.executeRequest(strXml, m_classname, ACTION_GetUserAccountList, bbReturn);
		if (iRet != 0)
			return null;
		
		String strReturn = null;
		try {strReturn = new String(bbReturn.getBuffer(),"utf-8");} catch (Exception e) {}
		
		ConfParam tempCF = new ConfParam();
		if (tempCF.OpenString(strReturn) == 1)
			return null;
		
		String	result	=	tempCF.GetParamString("response.result");
		if (result == null)
			return null;
		if (!result.equals("ok"))
			return null;
		
		// Each element is cast to Param below, so the vector must hold only Param objects.
		Vector v	=	tempCF.GetParamVt("response.property.useraccount");
		Enumeration enumx = v.elements();
		
		ArrayList alRet = new ArrayList();
		while (enumx.hasMoreElements())
		{
			Param param	=	(Param)enumx.nextElement();
			
			// Mirrors the field-by-field rebuild in getUserAccount but reads sub-parameters of one
			// list element; a change to one mapping usually belongs in both.
			UserAccount ua	=	new UserAccount();
			
			ua.username		=	param.getSubParamString("username");
			ua.setPassword_sys(param.getSubParamString("password"));
			ua.usertype		=	UserAccount.usertype_USER;
			
			ua.m_domain		 =	param.getSubParamString("domain");
			ua.m_UserProfile= 	new UserProfile(ua.username,ua.m_domain);
			ua.m_UserProfile.first_name = 	param.getSubParamString("username");
			ua.m_UserProfile.first_name = 	param.getSubParamString("first_name");
			if (ua.m_UserProfile.first_name == null)
				ua.m_UserProfile.first_name	=	ua.username;
			ua.m_UserProfile.last_name		=	param.getSubParamString("last_name");
			ua.m_UserProfile.organization	=	param.getSubParamString("organization");
			ua.m_UserProfile.department		=	param.getSubParamString("department");
			ua.m_UserProfile.address		=	param.getSubParamString("address");
			ua.m_UserProfile.city			=	param.getSubParamString("city");
			ua.m_UserProfile.postalcode		=	param.getSubParamString("postalcode");
			ua.m_UserProfile.position		=	param.getSubParamString("position");
			ua.m_UserProfile.fax			=	param.getSubParamString("fax");
			ua.m_UserProfile.telephone		=	param.getSubParamString("telephone");
			ua.m_UserProfile.state_province	=	param.getSubParamString("state_province");
			ua.m_UserProfile.country		=	param.getSubParamString("country");
			ua.m_UserProfile.mobile			=	param.getSubParamString("mobile");
			// Same default as the single-account path: a missing or non-numeric items value
			// becomes 50.
			try { ua.m_UserProfile.items	=	Integer.parseInt(param.getSubParamString("items")); } catch (Exception ie) { ua.m_UserProfile.items	=	50; }
			
			ua.enable		 =	param.getSubParamString("enable");
			ua.enable_smtp		=	param.getSubParamString("enable_smtp");
			ua.enable_pop3		=	param.getSubParamString("enable_pop3");
			ua.enable_imap4		=	param.getSubParamString("enable_imap4");
			ua.enable_webaccess	=	param.getSubParamString("enable_webaccess");
			ua.enable_localdomain	=	 param.getSubParamString("enable_localdomain");
			
			try { ua.max_mailbox_size	=	Integer.parseInt(param.getSubParamString("max_mailbox_size")); } catch (Exception ie) { }
			try { ua.max_mailbox_msgs	=	Integer.parseInt(param.getSubParamString("max_mailbox_msgs")); } catch (Exception ie) { }
			
			// Accounts are added in the order the reply lists them.
			alRet.add(ua);
		}
		
		return alRet;
	}
	
	/**
	 * Every caller-supplied value passes through Util.htmlspecialchars before it is placed between
	 * tags. The class name and action come from constants and are appended without escaping.
	 */
	static private String encodeGetUserAccountList(String actionname, String domain)
	{
		StringBuffer sbXml = new StringBuffer();
		sbXml.append("<request>");
		sbXml.append("<class>")				.append(m_classname)	.append("</class>");
		sbXml.append("<action>")			.append(actionname)		.append("</action>");
		sbXml.append("<property>");
		sbXml.append("<domain>")			.append(Util.htmlspecialchars(domain, false, false))			.append("</domain>");
		sbXml.append("</property>");
		
		sbXml.append("</request>");
		
		return sbXml.toString();
	}
	
	/**
	 * Sends the alias under <alias>, not <username>, which is what lets getUserInfo look up by
	 * alias.
	 */
	static private String encodeGetUserInfo(String actionname, String alias, String domain)
	{
		StringBuffer sbXml = new StringBuffer();
		sbXml.append("<request>");
		sbXml.append("<class>")				.append(m_classname)	.append("</class>");
		sbXml.append("<action>")			.append(actionname)		.append("</action>");
		sbXml.append("<property>");
		sbXml.append("<alias>")				.append(Util.htmlspecialchars(alias, false, false))			.append("</alias>");
		sbXml.append("<domain>")			.append(Util.htmlspecialchars(domain, false, false))			.append("</domain>");
		sbXml.append("</property>");
		
		sbXml.append("</request>");
		
		return sbXml.toString();
	}
	
	/**
	 * Checks a username, domain and password against the server. Returns 0 when the result is
	 * anything but "fail", 1 when it is "fail" (any case), and -1 on transport failure or an
	 * unparseable reply. Example: a result of "ok" or an unknown word both return 0.
	 */
	public static int auth(Env env, String username, String domain, String password)
	{
		String strXml = encodeAuth(username, domain, password);
		// This branch returns 1, the same value as a rejected password.
		if (strXml == null)
			return 1;
		
		ByteBuffer bbReturn = new ByteBuffer();
		int iRet = env.executeRequest(strXml, m_classname, ACTION_Auth, bbReturn);
		if (iRet != 0)
			return -1;
		
		String strReturn = null;
		try {strReturn = new String(bbReturn.getBuffer(),"utf-8");} catch (Exception e) {}
		
		ConfParam tempCF = new ConfParam();
		if (tempCF.OpenString(strReturn) == 1)
			return -1;
		
		String strRes = tempCF.GetParamString("response.result");
		if (strRes.toLowerCase().equals("fail"))
			return 1;
		
		return 0;
	}
	
	static private String encodeGetPassword(String username, String domain)
	{
		StringBuffer sbXml = new StringBuffer();
		sbXml.append("<request>");
		sbXml.append("<class>")				.append(m_classname)	.append("</class>");
		sbXml.append("<action>")			.append(ACTION_GetPassword).append("</action>");
		sbXml.append("<property>");
		sbXml.append("<username>")			.append(Util.htmlspecialchars(username,false,false))				.append("</username>");
		sbXml.append("<domain>")			.append(Util.htmlspecialchars(domain,false,false))			.append("</domain>");
		sbXml.append("</property>");
		
		sbXml.append("</request>");
		
		return sbXml.toString();
	}
	
	/**
	 * The password is written into the XML body after escaping, alongside username and domain.
	 */
	static private String encodeAuth(String username, String domain, String password)
	{
		StringBuffer sbXml = new StringBuffer();
		sbXml.append("<request>");
		sbXml.append("<class>")				.append(m_classname)	.append("</class>");
		sbXml.append("<action>")			.append(ACTION_Auth)	.append("</action>");
		sbXml.append("<property>");
		sbXml.append("<username>")			.append(Util.htmlspecialchars(username,false,false))				.append("</username>");
		sbXml.append("<domain>")			.append(Util.htmlspecialchars(domain,false,false))			.append("</domain>");
		sbXml.append("<password>")			.append(Util.htmlspecialchars(password,false,false))		.append("</password>");
		sbXml.append("</property>");
		
		sbXml.append("</request>");
		
		return sbXml.toString();
	}
	
	/**
	 * Passing null means no <actiontype> element is written, which is the shape createUserAccount,
	 * deleteUserAccount and the message-count calls send.
	 */
	private String encodeCreateUserAccount(String actionname)
	{
		return encodeCreateUserAccount(actionname, null);
	}
	
	static private String encodeGetUserAccount(String actionname, String username, String domain)
	{
		StringBuffer sbXml = new StringBuffer();
		sbXml.append("<request>");
		sbXml.append("<class>")				.append(m_classname)	.append("</class>");
		sbXml.append("<action>")			.append(actionname)		.append("</action>");
		sbXml.append("<property>");
		sbXml.append("<username>")			.append(Util.htmlspecialchars(username,false,false))	.append("</username>");
		sbXml.append("<domain>")			.append(Util.htmlspecialchars(domain,false,false))			.append("</domain>");
		sbXml.append("</property>");
		
		sbXml.append("</request>");
		
		return sbXml.toString();
	}
	
	/**
	 * Sends only username, domain and mbtype; unlike encodeCreateUserAccount it has no null guard
	 * for m_useraccount.
	 */
	private String encodeGetTotalMsgNum(String actionname, String mbtype)
	{
		StringBuffer sbXml = new StringBuffer();
		sbXml.append("<request>");
		sbXml.append("<class>")			.append(m_classname)			.append("</class>");
		sbXml.append("<action>")		.append(actionname)				.append("</action>");
		sbXml.append("<property>");
		sbXml.append("<username>")		.append(Util.htmlspecialchars(m_useraccount.username, false, false))		.append("</username>");
		sbXml.append("<domain>")		.append(Util.htmlspecialchars(m_useraccount.m_domain, false, false))		.append("</domain>");
		sbXml.append("<mbtype>")		.append(Util.htmlspecialchars(mbtype, false, false))		.append("</mbtype>");
		sbXml.append("</property>");
		
		sbXml.append("</request>");
		
		return sbXml.toString();
	}
	
	/**
	 * Shared encoder for every instance-based action. It writes the identity and base flags every
	 * time, then the profile section only when m_UserProfile is non-null, then the module section
	 * only when m_UserModule is non-null. The server therefore receives only the sections the
	 * caller filled in.
	 */
	private String encodeCreateUserAccount(String actionname, String actiontype)
	{
		StringBuffer sbXml = new StringBuffer();
		
		// The null return here is what every caller reports as its encode-failure code, so no XML
		// is built without an account.
		if (m_useraccount == null)
			return (null);
		
		sbXml.append("<request>");
		sbXml.append("<class>")			.append(m_classname)			.append("</class>");
		sbXml.append("<action>")		.append(actionname)				.append("</action>");
		// Only the overloads that take actiontype add this element; a null actiontype omits it
		// entirely rather than writing an empty tag.
		if (actiontype != null)
			sbXml.append("<actiontype>")	.append(Util.htmlspecialchars(actiontype, false, false))		.append("</actiontype>");
		sbXml.append("<property>");
		sbXml.append("<username>")	.append(Util.htmlspecialchars(m_useraccount.username, false, false))	.append("</username>");
		// Written on every action, not only on rename, so it is sent even when newusername was
		// never set.
		sbXml.append("<newusername>")	.append(Util.htmlspecialchars(m_useraccount.newusername, false, false))	.append("</newusername>");
		if (m_useraccount.m_Group != null) {
			sbXml.append("<usermember>")	.append(Util.htmlspecialchars(m_useraccount.m_Group.users, false, false))	.append("</usermember>");
		}
		sbXml.append("<domain>")		.append(Util.htmlspecialchars(m_useraccount.m_domain, false, false))		.append("</domain>");
		sbXml.append("<password>")		.append(Util.htmlspecialchars(m_useraccount.getPassword(), false, false))	.append("</password>");
		// usertype and the numeric mailbox limits are appended directly with no escaping.
		sbXml.append("<usertype>")	    .append(m_useraccount.usertype)		.append("</usertype>");
		// String.valueOf turns a null reference into the text "null", so an unset flag is sent as
		// those four letters rather than as an empty element.
		sbXml.append("<enable>")	    .append(Util.htmlspecialchars(String.valueOf(m_useraccount.enable), false, false))		.append("</enable>");
		sbXml.append("<enable_smtp>")	.append(Util.htmlspecialchars(String.valueOf(m_useraccount.enable_smtp), false, false))	.append("</enable_smtp>");
		sbXml.append("<enable_pop3>")	.append(Util.htmlspecialchars(String.valueOf(m_useraccount.enable_pop3), false, false))	.append("</enable_pop3>");
		sbXml.append("<enable_imap4>")	.append(Util.htmlspecialchars(String.valueOf(m_useraccount.enable_imap4), false, false))	.append("</enable_imap4>");
		sbXml.append("<enable_sms>")	.append(Util.htmlspecialchars(String.valueOf(m_useraccount.enable_sms), false, false))	.append("</enable_sms>");
		sbXml.append("<enable_webaccess>")	.append(Util.htmlspecialchars(String.valueOf(m_useraccount.enable_webaccess), false, false))	.append("</enable_webaccess>");
		sbXml.append("<enable_localdomain>")	.append(Util.htmlspecialchars(String.valueOf(m_useraccount.enable_localdomain), false, false))	.append("</enable_localdomain>");
		sbXml.append("<max_mailbox_size>")	.append(m_useraccount.max_mailbox_size)	.append("</max_mailbox_size>");
		sbXml.append("<max_mailbox_msgs>")	.append(m_useraccount.max_mailbox_msgs)	.append("</max_mailbox_msgs>");
	
		if (m_useraccount.m_UserProfile != null)
		{
			sbXml.append("<first_name>")		.append(Util.htmlspecialchars(m_useraccount.m_UserProfile.first_name, false, false))		.append("</first_name>");
			sbXml.append("<last_name>")		.append(Util.htmlspecialchars(m_useraccount.m_UserProfile.last_name, false, false))			.append("</last_name>");
			sbXml.append("<organization>")	.append(Util.htmlspecialchars(m_useraccount.m_UserProfile.organization, false, false))		.append("</organization>");
			sbXml.append("<department>")		.append(Util.htmlspecialchars(m_useraccount.m_UserProfile.department, false, false))		.append("</department>");
			sbXml.append("<address>")			.append(Util.htmlspecialchars(m_useraccount.m_UserProfile.address, false, false))			.append("</address>");
			sbXml.append("<city>")			.append(Util.htmlspecialchars(m_useraccount.m_UserProfile.city, false, false))				.append("</city>");
			sbXml.append("<postalcode>")		.append(Util.htmlspecialchars(m_useraccount.m_UserProfile.postalcode, false, false))		.append("</postalcode>");
			sbXml.append("<position>")		.append(Util.htmlspecialchars(m_useraccount.m_UserProfile.position, false, false))		.append("</position>");
			sbXml.append("<fax>")					.append(Util.htmlspecialchars(m_useraccount.m_UserProfile.fax, false, false))				.append("</fax>");
			sbXml.append("<telephone>")	.append(Util.htmlspecialchars(m_useraccount.m_UserProfile.telephone, false, false))	.append("</telephone>");
			sbXml.append("<state_province>")	.append(Util.htmlspecialchars(m_useraccount.m_UserProfile.state_province, false, false))	.append("</state_province>");
			sbXml.append("<country>")			.append(Util.htmlspecialchars(m_useraccount.m_UserProfile.country, false, false))			.append("</country>");
			// iSortno is written as a plain number, and sec_email goes through String.valueOf, so
			// a null reference is sent as "null".
			sbXml.append("<sortno>")			.append(String.valueOf(m_useraccount.m_UserProfile.iSortno))			.append("</sortno>");
			sbXml.append("<sec_email>")			.append(Util.htmlspecialchars(String.valueOf(m_useraccount.m_UserProfile.sec_email), false, false))			.append("</sec_email>");
			
			// items is appended as a number; getUserAccount fills it with 50 when the server had
			// none, so an account read and then resent carries 50.
			sbXml.append("<items>")			.append(m_useraccount.m_UserProfile.items)		.append("</items>");
			sbXml.append("<mobile>")			.append(Util.htmlspecialchars(m_useraccount.m_UserProfile.mobile, false, false))			.append("</mobile>");
		}
		
		if (m_useraccount.m_UserModule != null)
		{
			// expiredtime, the send frequencies, language and alias are escaped; the sizes, limits
			// and flags in this block are appended unescaped as they stand.
			sbXml.append("<expiredtime>")			.append(Util.htmlspecialchars(m_useraccount.m_UserModule.expiredtime, false, false))			.append("</expiredtime>");
			sbXml.append("<fm_size>")			.append(m_useraccount.m_UserModule.fm_size)			.append("</fm_size>");
			sbXml.append("<fm_upload_size>")			.append(m_useraccount.m_UserModule.fm_upload_size)			.append("</fm_upload_size>");
			
			sbXml.append("<fm_enable>")			.append(m_useraccount.m_UserModule.fm_enable)			.append("</fm_enable>");
			sbXml.append("<wm_viewsrc>")	.append(m_useraccount.m_UserModule.wm_viewsrc)		.append("</wm_viewsrc>");
			sbXml.append("<sendmail_freq>")	.append(Util.htmlspecialchars(m_useraccount.m_UserModule.sendmail_freq, false, false))		.append("</sendmail_freq>");
			sbXml.append("<sendsms_freq>")	.append(Util.htmlspecialchars(m_useraccount.m_UserModule.sendsms_freq, false, false))		.append("</sendsms_freq>");
			sbXml.append("<sendmms_freq>")	.append(Util.htmlspecialchars(m_useraccount.m_UserModule.sendmms_freq, false, false))		.append("</sendmms_freq>");
			sbXml.append("<enable_mms>")	.append(m_useraccount.m_UserModule.enable_mms)	.append("</enable_mms>");
			sbXml.append("<enable_xmpp>")	.append(m_useraccount.m_UserModule.enable_xmpp)	.append("</enable_xmpp>");
			sbXml.append("<disable_pop3_delete>")				.append(m_useraccount.m_UserModule.disable_pop3_delete)			.append("</disable_pop3_delete>");
			sbXml.append("<enable_rcpt_localdomain>")				.append(m_useraccount.m_UserModule.enable_rcpt_localdomain)			.append("</enable_rcpt_localdomain>");
			sbXml.append("<save_client_sentmail>")				.append(m_useraccount.m_UserModule.save_client_sentmail)			.append("</save_client_sentmail>");
			sbXml.append("<wm_max_attachment_size>")				.append(m_useraccount.m_UserModule.wm_max_attachment_size)			.append("</wm_max_attachment_size>");
			sbXml.append("<max_sendmail_size>")				.append(m_useraccount.m_UserModule.max_sendmail_size)			.append("</max_sendmail_size>");
			
			sbXml.append("<default_language>")	.append(Util.htmlspecialchars(m_useraccount.m_UserModule.default_language, false, false))		.append("</default_language>");
			
			sbXml.append("<default_savedraft>")	.append(m_useraccount.m_UserModule.default_savedraft)		.append("</default_savedraft>");
			sbXml.append("<default_notification>")	.append(m_useraccount.m_UserModule.default_notification)		.append("</default_notification>");
			
			
			sbXml.append("<alias>")					.append(Util.htmlspecialchars(m_useraccount.m_UserModule.alias, false, false))		.append("</alias>");
			
			sbXml.append("<disable_changepwd>")			.append(m_useraccount.m_UserModule.disable_changepwd)			.append("</disable_changepwd>");
			sbXml.append("<disable_profile>")				.append(m_useraccount.m_UserModule.disable_profile)			.append("</disable_profile>");
			sbXml.append("<disable_pop3agent>")				.append(m_useraccount.m_UserModule.disable_pop3agent)			.append("</disable_pop3agent>");
			sbXml.append("<disable_autoforward>")				.append(m_useraccount.m_UserModule.disable_autoforward)			.append("</disable_autoforward>");
			sbXml.append("<disable_autoreply>")				.append(m_useraccount.m_UserModule.disable_autoreply)			.append("</disable_autoreply>");
			sbXml.append("<disable_publicaddressbook>")				.append(m_useraccount.m_UserModule.disable_publicaddressbook)			.append("</disable_publicaddressbook>");
			sbXml.append("<disable_personaladdressbook>")				.append(m_useraccount.m_UserModule.disable_personaladdressbook)			.append("</disable_personaladdressbook>");
			sbXml.append("<disable_note>")				.append(m_useraccount.m_UserModule.disable_note)			.append("</disable_note>");
			sbXml.append("<disable_relay>")				.append(m_useraccount.m_UserModule.disable_relay)			.append("</disable_relay>");
			sbXml.append("<disable_webmail_delete>")				.append(m_useraccount.m_UserModule.disable_webmail_delete)			.append("</disable_webmail_delete>");
			sbXml.append("<pop3_force_delete>")				.append(m_useraccount.m_UserModule.pop3_force_delete)			.append("</pop3_force_delete>");
			sbXml.append("<enable_multipop>")				.append(m_useraccount.m_UserModule.enable_multipop)			.append("</enable_multipop>");
			sbXml.append("<clean_mail_interval>")				.append(m_useraccount.m_UserModule.clean_mail_interval)			.append("</clean_mail_interval>");
			sbXml.append("<clean_mail_interval_send>")				.append(m_useraccount.m_UserModule.clean_mail_interval_send)			.append("</clean_mail_interval_send>");
			// DN, OU and ldap_dn are converted with String.valueOf before escaping, so a null
			// reference in any of them is sent as "null".
			sbXml.append("<DN>")				.append(Util.htmlspecialchars(String.valueOf(m_useraccount.m_UserModule.DN), false, false))			.append("</DN>");
			sbXml.append("<OU>")				.append(Util.htmlspecialchars(String.valueOf(m_useraccount.m_UserModule.OU), false, false))			.append("</OU>");
			sbXml.append("<ldap_dn>")				.append(Util.htmlspecialchars(String.valueOf(m_useraccount.m_UserModule.ldap_dn), false, false))			.append("</ldap_dn>");
			sbXml.append("<withdraw_flag>")				.append(m_useraccount.m_UserModule.withdraw_flag)			.append("</withdraw_flag>");
			sbXml.append("<disable_sendmail_bysmtp>")				.append(m_useraccount.m_UserModule.disable_sendmail_bysmtp)			.append("</disable_sendmail_bysmtp>");
			sbXml.append("<only_pop3_days>")				.append(m_useraccount.m_UserModule.only_pop3_days)			.append("</only_pop3_days>");
			sbXml.append("<disable_bulletin>")				.append(m_useraccount.m_UserModule.disable_bulletin)			.append("</disable_bulletin>");			
			sbXml.append("<enable_groupsend>")				.append(m_useraccount.m_UserModule.enable_groupsend)			.append("</enable_groupsend>");
			sbXml.append("<lf_upload_size>")				.append(m_useraccount.m_UserModule.lf_upload_size)			.append("</lf_upload_size>");
			sbXml.append("<lf_expired_ahead_awoke_days>")				.append(m_useraccount.m_UserModule.lf_expired_ahead_awoke_days)			.append("</lf_expired_ahead_awoke_days>");
		}
		
		sbXml.append("</property>");
		
		sbXml.append("</request>");
		
		return sbXml.toString();
	}
	
	
	/**
	 * Assigns a user to an organization by id with sort number 0, using the shared sort request
	 * with an empty enterprise name and type 0.
	 */
	public static int setUserOrganization_id(Env env, String domain, String username, String orgid) {
		return setUserOrganization_sort_byid(env, domain, username, orgid, 0);
	}
	
	/**
	 * Returns 1 if no request was built, 2 when executeRequest fails, 3 for a "fail" result, and 0
	 * for "ok" or any other result. The transport code itself is not passed back.
	 */
	public static int setUserOrganization_sort_byid(Env env, String domain, String username, String orgid, int iSortno)
	{
		// The request body names class "R_Organization", while executeRequest below still receives
		// m_classname as its class argument.
		String strXml = R_UserAccount.encodeSetUserOrganization_sort("",domain,username,orgid,iSortno,0);
		if (strXml == null)
			return 1;
		
		ByteBuffer bbReturn = new ByteBuffer();
		int iRet = env.executeRequest(strXml, m_classname, ACTION_SetUserOrganization_sort, bbReturn);
		if (iRet != 0)
			return 2;
		
		String strReturn = null;
		try {strReturn = new String(bbReturn.getBuffer(),"utf-8");} catch (Exception e) {}
		
		String strRes = Env.parseGeneralResponse(strReturn);
		if (strRes.toLowerCase().equals("ok"))
			return 0;
		if (strRes.toLowerCase().equals("fail"))
			return 3;
		
		return 0;
	}
	
	
	/**
	 * Type picks which identifier tag carries nameOrId: 0 writes <orgid>, 1 writes <uid>, 2 writes
	 * <fullname>. Any other type writes no identifier but still sends <type> and <sortno>.
	 * Example: type 1 with "u7" yields <type>1</type><uid>u7</uid>.
	 */
	static private String encodeSetUserOrganization_sort(String enterprisename,String domain,String username,String nameOrId, int iSortno, int type) {
		StringBuffer sbXml = new StringBuffer();
		sbXml.append("<request>");
		sbXml.append("<class>")				.append("R_Organization")	.append("</class>");
		sbXml.append("<action>")			.append(ACTION_SetUserOrganization_sort)		.append("</action>");
		sbXml.append("<property>");
		sbXml.append("<enterprisename>")				.append(Util.htmlspecialchars(enterprisename, false, false))			.append("</enterprisename>");
		sbXml.append("<username>")				.append(Util.htmlspecialchars(username, false, false))			.append("</username>");
		sbXml.append("<domain>")				.append(Util.htmlspecialchars(domain, false, false))			.append("</domain>");
		sbXml.append("<type>")					.append(type)			.append("</type>");
		if (type == 0)
			sbXml.append("<orgid>")					.append(Util.htmlspecialchars(nameOrId, false, false))			.append("</orgid>");
		else if (type == 1)
			sbXml.append("<uid>")					.append(Util.htmlspecialchars(nameOrId, false, false))			.append("</uid>");
		else if (type == 2)
			sbXml.append("<fullname>")					.append(Util.htmlspecialchars(nameOrId, false, false))			.append("</fullname>");
		
		sbXml.append("<sortno>")				.append(iSortno)		.append("</sortno>");
		sbXml.append("</property>");
		sbXml.append("</request>");
		return sbXml.toString();
	}
	
	/**
	 * Builds the reset request for class "R_Organization" with the organization given under a
	 * single <orgNameOrId> tag.
	 */
	static private String encodeResetUserOrganization(String domain,String username,String orgNameOrId) {
		StringBuffer sbXml = new StringBuffer();
		sbXml.append("<request>");
		sbXml.append("<class>")				.append("R_Organization")	.append("</class>");
		sbXml.append("<action>")			.append(ACTION_ResetUserOrganization)		.append("</action>");
		sbXml.append("<property>");
		sbXml.append("<username>")				.append(Util.htmlspecialchars(username, false, false))			.append("</username>");
		sbXml.append("<domain>")				.append(Util.htmlspecialchars(domain, false, false))			.append("</domain>");
		sbXml.append("<orgNameOrId>")				.append(Util.htmlspecialchars(orgNameOrId, false, false))			.append("</orgNameOrId>");
		sbXml.append("</property>");
		sbXml.append("</request>");
		return sbXml.toString();
	}
	
	/**
	 * Same flow and codes as setUserOrganization_sort_byid, but the department is named by uid
	 * (type 1) and the enterprise name is sent as given.
	 */
	public static int setUserOrganization_sort_byuid(Env env,String enterprisename, String domain, String username, String uid,int iSortno)
	{
		String strXml = R_UserAccount.encodeSetUserOrganization_sort(enterprisename,domain,username,uid,iSortno,1);
		if (strXml == null)
			return 1;
		
		ByteBuffer bbReturn = new ByteBuffer();
		int iRet = env.executeRequest(strXml, m_classname, ACTION_SetUserOrganization_sort, bbReturn);
		if (iRet != 0)
			return 2;
		
		String strReturn = null;
		try {strReturn = new String(bbReturn.getBuffer(),"utf-8");} catch (Exception e) {}
		
		String strRes = Env.parseGeneralResponse(strReturn);
		if (strRes.toLowerCase().equals("ok"))
			return 0;
		if (strRes.toLowerCase().equals("fail"))
			return 3;
		
		return 0;
	}
	
	 /**
	  * Same flow and codes again, naming the department by full name (type 2).
	  */
	 public static int setUserOrganization_sort_byfullname(Env env,String enterprisename, String domain, String username, String fullname,int iSortno)
	{
		String strXml = R_UserAccount.encodeSetUserOrganization_sort(enterprisename, domain, username,fullname, iSortno, 2);
		if (strXml == null)
			return 1;
		
		ByteBuffer bbReturn = new ByteBuffer();
		int iRet = env.executeRequest(strXml, m_classname, ACTION_SetUserOrganization_sort, bbReturn);
		if (iRet != 0)
			return 2;
		
		String strReturn = null;
		try {strReturn = new String(bbReturn.getBuffer(),"utf-8");} catch (Exception e) {}
		
		String strRes = Env.parseGeneralResponse(strReturn);
		if (strRes.toLowerCase().equals("ok"))
			return 0;
		if (strRes.toLowerCase().equals("fail"))
			return 3;
		
		return 0;
	}
	 
	 /**
	  * Uses the same 0/1/2/3 codes as the set methods and adds 4 for a "nodepartment" result; any
	  * other result returns 0.
	  */
	 public static int reSetUserOrganization(Env env,String domain, String username, String orgNameOrId)
	 {
		String strXml = R_UserAccount.encodeResetUserOrganization(domain, username,orgNameOrId);
		if (strXml == null)
			return 1;
		
		ByteBuffer bbReturn = new ByteBuffer();
		int iRet = env.executeRequest(strXml, m_classname, ACTION_ResetUserOrganization, bbReturn);
		if (iRet != 0)
			return 2;
		
		String strReturn = null;
		try {strReturn = new String(bbReturn.getBuffer(),"utf-8");} catch (Exception e) {}
		
		String strRes = Env.parseGeneralResponse(strReturn);
		if (strRes.toLowerCase().equals("ok"))
			return 0;
		if (strRes.toLowerCase().equals("fail"))
			return 3;
		
		if (strRes.toLowerCase().equals("nodepartment"))
			return 4;
		
		return 0;
	 }
	
	/**
	 * Writes the organization id under <orgid> together with a <sortno>, using this class's own
	 * class name rather than "R_Organization".
	 */
	static private String encodeSetUserOrganization_id(String domain, String username, String orgid, int iSortno)
	{
		StringBuffer sbXml = new StringBuffer();
		sbXml.append("<request>");
		sbXml.append("<class>")				.append(m_classname)	.append("</class>");
		sbXml.append("<action>")			.append(ACTION_SetUserOrganization_id)		.append("</action>");
		sbXml.append("<property>");
		sbXml.append("<domain>")				.append(Util.htmlspecialchars(domain, false, false))			.append("</domain>");
		sbXml.append("<username>")				.append(Util.htmlspecialchars(username, false, false))			.append("</username>");
		sbXml.append("<sortno>")				.append(iSortno)		.append("</sortno>");
		sbXml.append("<orgid>")					.append(Util.htmlspecialchars(orgid, false, false))		.append("</orgid>");
		sbXml.append("</property>");
		sbXml.append("</request>");
		
		return sbXml.toString();
	}
	
	/**
	 * Removes a user from an organization given by id. Returns 1 without a request, 2 on transport
	 * failure, 3 on "fail", and 0 for ok or anything else.
	 */
	public static int unsetUserOrganization_id(Env env, String domain, String username, String orgid)
	{
		String strXml = R_UserAccount.encodeUnsetUserOrganization_id(domain, username, orgid);
		if (strXml == null)
			return 1;
		
		ByteBuffer bbReturn = new ByteBuffer();
		int iRet = env.executeRequest(strXml, m_classname, ACTION_UnsetUserOrganization_id, bbReturn);
		if (iRet != 0)
			return 2;
		
		String strReturn = null;
		try {strReturn = new String(bbReturn.getBuffer(),"utf-8");} catch (Exception e) {}
		
		String strRes = Env.parseGeneralResponse(strReturn);
		if (strRes.toLowerCase().equals("ok"))
			return 0;
		if (strRes.toLowerCase().equals("fail"))
			return 3;
		
		return 0;
	}
	
	static private String encodeUnsetUserOrganization_id(String domain, String username, String orgid)
	{
		StringBuffer sbXml = new StringBuffer();
		sbXml.append("<request>");
		sbXml.append("<class>")				.append(m_classname)	.append("</class>");
		sbXml.append("<action>")			.append(ACTION_UnsetUserOrganization_id)		.append("</action>");
		sbXml.append("<property>");
		sbXml.append("<domain>")				.append(Util.htmlspecialchars(domain, false, false))			.append("</domain>");
		sbXml.append("<username>")				.append(Util.htmlspecialchars(username, false, false))			.append("</username>");
		sbXml.append("<orgid>")					.append(Util.htmlspecialchars(orgid, false, false))		.append("</orgid>");
		sbXml.append("</property>");
		sbXml.append("</request>");
		
		return sbXml.toString();
	}
	
	/**
	 * Convenience overload that always sends sort number 0.
	 */
	public static int setUserOrganization_name(Env env, String domain, String username, String orgname)
	{
		return setUserOrganization_name(env, domain, username, orgname, 0);
	}
	
	
	/**
	 * Assigns by organization name with an explicit sort number; results map the same way as
	 * unsetUserOrganization_id.
	 */
	public static int setUserOrganization_name(Env env, String domain, String username, String orgname, int iSortno)
	{
		String strXml = R_UserAccount.encodeSetUserOrganization_name(domain, username, orgname, iSortno);
		if (strXml == null)
			return 1;
		
		ByteBuffer bbReturn = new ByteBuffer();
		int iRet = env.executeRequest(strXml, m_classname, ACTION_SetUserOrganization_name, bbReturn);
		if (iRet != 0)
			return 2;
		
		String strReturn = null;
		try {strReturn = new String(bbReturn.getBuffer(),"utf-8");} catch (Exception e) {}
		
		String strRes = Env.parseGeneralResponse(strReturn);
		if (strRes.toLowerCase().equals("ok"))
			return 0;
		if (strRes.toLowerCase().equals("fail"))
			return 3;
		
		return 0;
	}
	
	/**
	 * Same layout as encodeSetUserOrganization_id, except the organization goes under <orgname>.
	 */
	static private String encodeSetUserOrganization_name(String domain, String username, String orgname, int iSort)
	{
		StringBuffer sbXml = new StringBuffer();
		sbXml.append("<request>");
		sbXml.append("<class>")				.append(m_classname)	.append("</class>");
		sbXml.append("<action>")			.append(ACTION_SetUserOrganization_name)		.append("</action>");
		sbXml.append("<property>");
		sbXml.append("<domain>")				.append(Util.htmlspecialchars(domain, false, false))			.append("</domain>");
		sbXml.append("<username>")				.append(Util.htmlspecialchars(username, false, false))			.append("</username>");
		sbXml.append("<sortno>")				.append(iSort)		.append("</sortno>");
		sbXml.append("<orgname>")					.append(Util.htmlspecialchars(orgname, false, false))		.append("</orgname>");
		sbXml.append("</property>");
		sbXml.append("</request>");
		
		return sbXml.toString();
	}
	
	 
	/**
	 * Removes a user from an organization named by orgname; no sort number is sent.
	 */
	public static int unsetUserOrganization_name(Env env, String domain, String username, String orgname)
	{
		String strXml = R_UserAccount.encodeUnsetUserOrganization_name(domain, username, orgname);
		if (strXml == null)
			return 1;
		
		ByteBuffer bbReturn = new ByteBuffer();
		int iRet = env.executeRequest(strXml, m_classname, ACTION_UnsetUserOrganization_name, bbReturn);
		if (iRet != 0)
			return 2;
		
		String strReturn = null;
		try {strReturn = new String(bbReturn.getBuffer(),"utf-8");} catch (Exception e) {}
		
		String strRes = Env.parseGeneralResponse(strReturn);
		if (strRes.toLowerCase().equals("ok"))
			return 0;
		if (strRes.toLowerCase().equals("fail"))
			return 3;
		
		return 0;
	}
	
	static private String encodeUnsetUserOrganization_name(String domain, String username, String orgname)
	{
		StringBuffer sbXml = new StringBuffer();
		sbXml.append("<request>");
		sbXml.append("<class>")				.append(m_classname)	.append("</class>");
		sbXml.append("<action>")			.append(ACTION_UnsetUserOrganization_name)		.append("</action>");
		sbXml.append("<property>");
		sbXml.append("<domain>")				.append(Util.htmlspecialchars(domain, false, false))			.append("</domain>");
		sbXml.append("<username>")				.append(Util.htmlspecialchars(username, false, false))			.append("</username>");
		sbXml.append("<orgname>")					.append(Util.htmlspecialchars(orgname, false, false))		.append("</orgname>");
		sbXml.append("</property>");
		sbXml.append("</request>");
		
		return sbXml.toString();
	}
	
	/**
	 * Convenience overload that always sends sort number 0.
	 */
	public static int setUserOrganization_departmentid(Env env, String domain, String username, String entpriseName, String departmentId)
	{
		return setUserOrganization_departmentid(env, domain, username, entpriseName, departmentId, 0);
	}
	
	/**
	 * Places a user in a department of a named enterprise. Returns 1 without a request, 2 on
	 * transport failure, 3 on "fail", and 0 otherwise.
	 */
	public static int setUserOrganization_departmentid(Env env, String domain, String username, String entpriseName, String departmentId, int iSortno)
	{
		String strXml = R_UserAccount.encodeSetUserOrganization_departmentid(domain, username, entpriseName, departmentId, iSortno);
		if (strXml == null)
			return 1;
		
		ByteBuffer bbReturn = new ByteBuffer();
		int iRet = env.executeRequest(strXml, m_classname, ACTION_SetUserOrganization_departmentid, bbReturn);
		if (iRet != 0)
			return 2;
		
		String strReturn = null;
		try {strReturn = new String(bbReturn.getBuffer(),"utf-8");} catch (Exception e) {}
		
		String strRes = Env.parseGeneralResponse(strReturn);
		if (strRes.toLowerCase().equals("ok"))
			return 0;
		if (strRes.toLowerCase().equals("fail"))
			return 3;
		
		return 0;
	}
	
	/**
	 * The enterprise goes under the tag <entprisename>, spelled this way in both the set and unset
	 * encoders, so the two requests use the same key.
	 */
	static private String encodeSetUserOrganization_departmentid(String domain, String username, String entpriseName, String departmentId, int iSortno)
	{
		StringBuffer sbXml = new StringBuffer();
		sbXml.append("<request>");
		sbXml.append("<class>")					.append(m_classname)	.append("</class>");
		sbXml.append("<action>")					.append(ACTION_SetUserOrganization_departmentid)		.append("</action>");
		sbXml.append("<property>");
		sbXml.append("<domain>")					.append(Util.htmlspecialchars(domain, false, false))			.append("</domain>");
		sbXml.append("<username>")					.append(Util.htmlspecialchars(username, false, false))			.append("</username>");
		sbXml.append("<sortno>")					.append(iSortno)				.append("</sortno>");
		sbXml.append("<entprisename>")					.append(Util.htmlspecialchars(entpriseName, false, false))		.append("</entprisename>");
		sbXml.append("<departmentid>")					.append(Util.htmlspecialchars(departmentId, false, false))		.append("</departmentid>");
		sbXml.append("</property>");
		sbXml.append("</request>");
		
		return sbXml.toString();
	}
	
	/**
	 * Removes a user from the given enterprise department with the same result codes as the set
	 * call.
	 */
	public static int unsetUserOrganization_departmentid(Env env, String domain, String username, String entpriseName, String departmentId)
	{
		String strXml = R_UserAccount.encodeUnsetUserOrganization_departmentid(domain, username, entpriseName, departmentId);
		if (strXml == null)
			return 1;
		
		ByteBuffer bbReturn = new ByteBuffer();
		int iRet = env.executeRequest(strXml, m_classname, ACTION_UnsetUserOrganization_departmentid, bbReturn);
		if (iRet != 0)
			return 2;
		
		String strReturn = null;
		try {strReturn = new String(bbReturn.getBuffer(),"utf-8");} catch (Exception e) {}
		
		String strRes = Env.parseGeneralResponse(strReturn);
		if (strRes.toLowerCase().equals("ok"))
			return 0;
		if (strRes.toLowerCase().equals("fail"))
			return 3;
		
		return 0;
	}
	
	static private String encodeUnsetUserOrganization_departmentid(String domain, String username, String entpriseName, String departmentId)
	{
		StringBuffer sbXml = new StringBuffer();
		sbXml.append("<request>");
		sbXml.append("<class>")				.append(m_classname)	.append("</class>");
		sbXml.append("<action>")			.append(ACTION_UnsetUserOrganization_departmentid)		.append("</action>");
		sbXml.append("<property>");
		sbXml.append("<domain>")				.append(Util.htmlspecialchars(domain, false, false))			.append("</domain>");
		sbXml.append("<username>")				.append(Util.htmlspecialchars(username, false, false))			.append("</username>");
		sbXml.append("<entprisename>")					.append(Util.htmlspecialchars(entpriseName, false, false))		.append("</entprisename>");
		sbXml.append("<departmentid>")					.append(Util.htmlspecialchars(departmentId, false, false))		.append("</departmentid>");
		sbXml.append("</property>");
		sbXml.append("</request>");
		
		return sbXml.toString();
	}
	
	
	 /**
	  * Lists the organizations of the account in ua as Department objects, taking Id from
	  * org_full_id and Desc from org_full_name. Each failure path returns the empty list instead
	  * of null, so callers cannot tell an error from a user with no organizations.
	  */
	 public static ArrayList getUserOrgList(Env env,R_UserAccount ua, String actiontype)
	{
		ArrayList alRet = new ArrayList();
		String strXml = ua.encodeCreateUserAccount(ACTION_GetUserOrgList, actiontype);
		
		
		if (strXml == null)
			return alRet;
		
		ByteBuffer bbReturn = new ByteBuffer();
		int iRet = env.executeRequest(strXml, m_classname, ACTION_GetUserOrgList, bbReturn);
		if (iRet != 0)
			return alRet;
		
		String strReturn = null;
		try {strReturn = new String(bbReturn.getBuffer(),"utf-8");} catch (Exception e) {}
		
		ConfParam tempCF = new ConfParam();
		if (tempCF.OpenString(strReturn) == 1)
			return alRet;
		
		String	result	=	tempCF.GetParamString("response.result");
		// The null test comes first, and "ok" is the receiver of equals, so a missing result
		// cannot throw here.
		if (result == null || !"ok".equals(result))
			return alRet;
		
		Vector v	=	tempCF.GetParamVt("response.property.userorglist");
		Enumeration enumx = v.elements();
		
		while (enumx.hasMoreElements())
		{
			Param param	=	(Param)enumx.nextElement();
			Department dept = new Department();
			dept.Id = param.getSubParamString("org_full_id");
			dept.Desc = param.getSubParamString("org_full_name");
			alRet.add(dept);
		}
		
		return alRet;
	}
	 
	 /**
	  * Clears a user's organization links. Result codes: 0 for ok, 2 when the reply cannot be
	  * parsed, 3 for usernotexist, 4 for fail or a missing result. Otherwise it keeps 1 if the
	  * request failed, or 0 if it succeeded.
	  */
	 public static int clearUserOrgList(Env env, String orgNameOrId, String domain, String username)
	 {
		 int iRet = 1;
		 // Sends type 0 with an empty department value, so the request carries an empty <orgid>
		 // and sort number 0.
		 String strXml = encodeSetUserOrganization(orgNameOrId, domain, username, "", 0, 0, ACTION_ResetUserOrganization);
		 
		 if (strXml == null)
			return 1;
		
		ByteBuffer bbReturn = new ByteBuffer();
		iRet = env.executeRequest(strXml, m_classname, ACTION_ResetUserOrganization, bbReturn);
		
		// A transport failure does not return here; the buffer is still parsed, and a recognized
		// result below replaces the 1. Example: executeRequest returns 5 and the reply says "ok",
		// giving 0.
		if (iRet != 0)
		{
			iRet = 1;
		}
		
		String strReturn = null;
		try {strReturn = new String(bbReturn.getBuffer(),"utf-8");} catch (Exception e) {}
		
		ConfParam tempCF = new ConfParam();
		if (tempCF.OpenString(strReturn) == 1)
			return 2;
		
		String	result	=	tempCF.GetParamString("response.result");
		// These checks run in order and the last match wins; they are exclusive, so at most one of
		// them sets iRet.
		if ("usernotexist".equals(result))
			iRet = 3;
		if (result == null)
			iRet = 4;
		if ("fail".equals(result))
			iRet = 4;
		if ("ok".equals(result))
			iRet = 0;
		
		return iRet;
	 }
	 
	 /**
	  * Like encodeSetUserOrganization_sort, but the action is a parameter, the class is
	  * m_classname, and the organization is sent under <orgNameOrId> in place of an enterprise
	  * name. The type picks the department tag the same way: 0 orgid, 1 uid, 2 fullname.
	  */
	 static private String encodeSetUserOrganization(String orgNameOrId, String domain, String username, String deptNameOrId, int type, int iSortno, String action)
	{
		StringBuffer sbXml = new StringBuffer();
		sbXml.append("<request>");
		sbXml.append("<class>")			.append(m_classname)					.append("</class>");
		sbXml.append("<action>")		.append(action)					.append("</action>");
		sbXml.append("<property>");
		sbXml.append("<username>")				.append(Util.htmlspecialchars(username, false, false))			.append("</username>");
		sbXml.append("<domain>")				.append(Util.htmlspecialchars(domain, false, false))			.append("</domain>");
		sbXml.append("<type>")					.append(type)			.append("</type>");
		sbXml.append("<orgNameOrId>")				.append(Util.htmlspecialchars(orgNameOrId, false, false))			.append("</orgNameOrId>");
		if (type == 0)
			sbXml.append("<orgid>")					.append(Util.htmlspecialchars(deptNameOrId, false, false))			.append("</orgid>");
		else if (type == 1)
			sbXml.append("<uid>")					.append(Util.htmlspecialchars(deptNameOrId, false, false))			.append("</uid>");
		else if (type == 2)
			sbXml.append("<fullname>")					.append(Util.htmlspecialchars(deptNameOrId, false, false))			.append("</fullname>");
		
		sbXml.append("<sortno>")				.append(iSortno)		.append("</sortno>");
		sbXml.append("</property>");
		sbXml.append("</request>");
		
		return sbXml.toString();
	}
}
