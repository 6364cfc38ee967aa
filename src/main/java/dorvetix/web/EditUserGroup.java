/*
 * Creates or updates a mail group account from a form post or an AJAX call. save checks the
 * session and login, then either builds a new UserAccount or loads an existing one, validates a
 * changed password, and calls setValue to copy request parameters onto the account and a fresh
 * Group. It then reconciles the shared AliasList for the group's alias, subscribe and unsubscribe
 * addresses, stopping on the first conflict. Finally it persists with makeUserAccount or
 * saveProfile, and only a return code of 0 saves the alias list, refreshes the group cache and
 * notifies the cluster. Each outcome is reported through AjaxUtil when bAjax is true, otherwise
 * through an XInfo page.
 */
package dorvetix.web;

import java.io.IOException;
import java.util.Date;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import dorvetix.ajax.util.AjaxUtil;
import dorvetix.alias.Alias;
import dorvetix.alias.AliasList;
import dorvetix.info.XInfo;
import dorvetix.util.Group;
import dorvetix.util.LastChangePassword;
import dorvetix.util.Password;
import dorvetix.util.SysConts;
import dorvetix.util.TMConfig;
import dorvetix.util.UserAccount;
import dorvetix.util.UserAddrBook;
import dorvetix.util.UserModule;
import dorvetix.util.UserProfile;
import dorvetix.util.Util;
import dorvetix.webcluster.client.ClusterUserNotify;

/**
 * Holds only static methods and no fields, so calls share no state apart from the static services
 * they touch.
 */
public class EditUserGroup {

	/**
	 * bAjax picks how every result is reported: a JSON-style reply via AjaxUtil, or a redirect to
	 * an info page via XInfo. Every early return follows such a report, so callers should write
	 * nothing to the response afterwards.
	 */
	public static void save(boolean bAjax,HttpServletRequest  request,HttpServletResponse response)throws ServletException, IOException{
		


		// A null session means the caller is not logged in, and there is no session to pass to
		// gotoInfo.
		MailSession ms = WebUtil.getms(request,response);

		if (ms==null) {
			if(bAjax) {
				AjaxUtil.ajaxFail(request, response, "info.nologin", null);
			}else{
				XInfo.gotoInfo(null,request,response,"info.nologin",null,0);
			}
			return ;
		}
		UserInfo	userinfo = ms.userinfo;
		// A session whose userinfo is null is treated as a failed login, not as a missing session.
		if (userinfo==null) {

			if(bAjax) {
				AjaxUtil.ajaxFail(request, response, "info.loginfail", null);
			}else{
				XInfo.gotoInfo(ms,request,response,"info.loginfail",null,0);
			}
			return ;
		}
		// subtype "new" creates a group; any other value edits an existing one.
		String	subtype = request.getParameter("subtype");
		subtype = Util.formatRequest(subtype,MailMain.s_os,SysConts.New_InCharSet);
		String	groupsetting = request.getParameter("groupsetting");
		groupsetting = Util.formatRequest(groupsetting,MailMain.s_os,SysConts.New_InCharSet);
		// Group-setting mode means the logged-in group edits its own settings through its session
		// account instead of an administrator editing any group.
		boolean bGroupsetting = false;
		if (groupsetting.equals("true")) {
			bGroupsetting = true;
		}

		String	username = request.getParameter("username");
		username = Util.formatRequest(username,MailMain.s_os,SysConts.New_InCharSet);
		// Username and domain are lowercased so the account, log entries, alias owners and the
		// return URL all use the lowercase form.
		username = username.toLowerCase();
		

		String	domain = request.getParameter("domain");
		domain = Util.formatRequest(domain,MailMain.s_os,SysConts.New_InCharSet);
		domain = domain.toLowerCase();

		UserAccount		ua=null;
		// The new account exists only in memory here and is written later by makeUserAccount.
		if (subtype.equals("new")){
			ua = new UserAccount();
			ua.username = username;
			ua.m_domain = domain;
			ua.m_UserProfile = new UserProfile(username,domain);
			ua.m_UserModule = new UserModule(username,domain);
			
			if (ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE) {
				MailMain.s_log.log("0",2,12012,"增加用户组("+ua.username+"@"+ua.m_domain+")");
			}
			else {
				MailMain.s_log.log("0",2,12012,"add usergroup("+ua.username+"@"+ua.m_domain+")");
			}
		}else{
			if (bGroupsetting) {
				// The session's own account object is edited in place, so changes are visible to
				// the session even if saving later fails.
				ua = userinfo.account;
			}else{
				// The loaded account's domain is overwritten with the lowercased request value
				// before use.
				ua = UserAccountAdmin.getUserAccount(domain,username);
				ua.m_domain = domain;
			}
			
	
			if (ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE) {
				MailMain.s_log.log("0",2,12013,"修改用户组("+ua.username+"@"+ua.m_domain+")");
			}
			else {
				MailMain.s_log.log("0",2,12013,"update usergroup("+ua.username+"@"+ua.m_domain+")");
			}
		}
		// The time is stamped on the in-memory account before any validation runs.
		ua.ModifyTime = new Date();

		String	password = request.getParameter("password");
		password = Util.formatRequest(password,MailMain.s_os,SysConts.New_InCharSet);
		
		// Password rules apply only outside group-setting mode and only when the submitted
		// password differs from the stored one; an unchanged password skips both checks.
		if (bGroupsetting== false && ua.isSamePassword(password)==false ) {

			// A minimum of 0 or less disables the length check; with a minimum of 8, a 5-character
			// password is rejected with info.passwordlenless.
			if (ServerConf.i_SEC_PASSWORD_MIN_LENGTH>0 && password.length()<ServerConf.i_SEC_PASSWORD_MIN_LENGTH) {
				if(bAjax){
					AjaxUtil.ajaxFail(request, response, "info.passwordlenless", null);
				}else{
					XInfo.gotoInfo(ms,request,response,"info.passwordlenless",null,0);
				}
				return ;
			}

			if (ServerConf.b_SEC_NEED_COMPLEX_PASSWORD) {
				// Any nonzero result from checkComplexity rejects the password; the username is
				// passed so the check can consider it.
				int iRet = Password.checkComplexity(username,password,ServerConf.i_SEC_PASSWORD_MIN_LENGTH);
				if (iRet != 0) {
					if(bAjax){
						AjaxUtil.ajaxFail(request, response, "info.passwordnotcomplex", null);
					}else{
						XInfo.gotoInfo(ms,request,response,"info.passwordnotcomplex",null,0);
					}
					return ;
				}
			}
			// Called with the session's userinfo, not with ua.
			LastChangePassword.lastChangePassword(userinfo);
		}

		// Must run before the alias checks below, since they read the alias, subscribe and
		// unsubscribe values that setValue stores on ua.
		setValue(request,response,ms,ua,bGroupsetting);

		AliasList al=null;
		al = AliasList.getAliasList();

		// A non-empty alias first removes this account's existing entries, then looks up the alias
		// owner. For a new group any owner is a conflict; for an edit only a different owner is.
		// For example, editing sales@x with alias team owned by hr@x fails with info.aliasexist.
		if (ua.m_UserModule.alias.equals("") == false)
		{
			al.clearAliasbyUseraccount(ua.getEmailAddress(),Alias.TYPE_ALIAS);
			// Without a type argument this removes every entry owned by the account, including
			// subscribe and unsubscribe ones, which the blocks below add back if still set.
			al.clearAliasbyUseraccount(ua.getEmailAddress());

			String tempUseraccount = null;
			tempUseraccount = al.getUseraccount(ua.m_UserModule.alias);

			if (subtype.equals("new")) {

				if (tempUseraccount != null) {

					if(bAjax){
						AjaxUtil.ajaxFail(request, response, "info.aliasexist", null);
					}else{
						XInfo.gotoInfo(ms,request,response,"info.aliasexist",null,0);
					}
					return ;
				}
			}else{
				
				if(tempUseraccount != null && !tempUseraccount.equals(ua.getEmailAddress()))
				{
					if(bAjax){
						AjaxUtil.ajaxFail(request, response, "info.aliasexist", null);
					}else{
						XInfo.gotoInfo(ms,request,response,"info.aliasexist",null,0);
					}
					return ;
				}			
			}
			// The alias is also rejected when testExist reports it as an existing account name.
			if (UserAccount.testExist(ua.m_UserModule.alias, true)) {
				if(bAjax){
					AjaxUtil.ajaxFail(request, response, "info.aliasexist", null);
				}else{
					XInfo.gotoInfo(ms,request,response,"info.aliasexist",null,0);
				}
				return ;
			}
			al.putAlias(ua.m_UserModule.alias,ua.getEmailAddress(),Alias.TYPE_ALIAS);
		}else
		{
			// An empty alias removes only the TYPE_ALIAS entries, leaving subscribe and
			// unsubscribe entries in place.
			al.clearAliasbyUseraccount(ua.getEmailAddress(),Alias.TYPE_ALIAS);
		}

		// Same three checks as the alias (current owner, new or edit rule, testExist), applied to
		// the subscribe address under TYPE_SUBSCRIBE.
		if (ua.m_Group.subscribe.equals("") == false)
		{
			al.clearAliasbyUseraccount(ua.getEmailAddress(),Alias.TYPE_SUBSCRIBE);

			String tempUseraccount = null;
			
			tempUseraccount = al.getUseraccount(ua.m_Group.subscribe);

			if (subtype.equals("new")) {
				
				if (tempUseraccount != null) {
					if(bAjax){
						AjaxUtil.ajaxFail(request, response, "info.subscribeexist", null);
					}else{
						XInfo.gotoInfo(ms,request,response,"info.subscribeexist",null,0);
					}
					return ;

				}

			}else{

				if(tempUseraccount != null && !tempUseraccount.equals(ua.getEmailAddress()))
				{
					if(bAjax){
						AjaxUtil.ajaxFail(request, response, "info.subscribeexist", null);
					}else{
						XInfo.gotoInfo(ms,request,response,"info.subscribeexist",null,0);
					}
					return ;
				}
			}
			if (UserAccount.testExist(ua.m_Group.subscribe, true))
			{
				if(bAjax){
					AjaxUtil.ajaxFail(request, response, "info.subscribeexist", null);
				}else{
					XInfo.gotoInfo(ms,request,response,"info.subscribeexist",null,0);
				}
				return ;
			}
			al.putAlias(ua.m_Group.subscribe,ua.getEmailAddress(),Alias.TYPE_SUBSCRIBE);
		}else
		{
			al.clearAliasbyUseraccount(ua.getEmailAddress(),Alias.TYPE_SUBSCRIBE);
		}
		
		// Same checks again for the unsubscribe address under TYPE_UNSUBSCRIBE, reported with
		// info.unsubscribeexist.
		if (ua.m_Group.unsubscribe.equals("") == false)
		{
			al.clearAliasbyUseraccount(ua.getEmailAddress(),Alias.TYPE_UNSUBSCRIBE);

			String tempUseraccount = null;
			tempUseraccount = al.getUseraccount(ua.m_Group.unsubscribe);

			if (subtype.equals("new")) {
				
				if (tempUseraccount != null) {
					if(bAjax){
						AjaxUtil.ajaxFail(request, response, "info.unsubscribeexist", null);
					}else{
						XInfo.gotoInfo(ms,request,response,"info.unsubscribeexist",null,0);
					}
					return ;
				}

			}else{

				if(tempUseraccount != null && !tempUseraccount.equals(ua.getEmailAddress()))
				{
					if(bAjax){
						AjaxUtil.ajaxFail(request, response, "info.unsubscribeexist", null);
					}else{
						XInfo.gotoInfo(ms,request,response,"info.unsubscribeexist",null,0);
					}
					return ;
				}
			}

			if (UserAccount.testExist(ua.m_Group.unsubscribe, true)) {
				if(bAjax){
					AjaxUtil.ajaxFail(request, response, "info.unsubscribeexist", null);
				}else{
					XInfo.gotoInfo(ms,request,response,"info.unsubscribeexist",null,0);
				}
				return ;
			}
			al.putAlias(ua.m_Group.unsubscribe,ua.getEmailAddress(),Alias.TYPE_UNSUBSCRIBE);
		}else
		{
			al.clearAliasbyUseraccount(ua.getEmailAddress(),Alias.TYPE_UNSUBSCRIBE);
		}


		try {
			int iRet=0;
			String errStr = "";
		
			// The two tables map return codes to message keys differently: code 2 means
			// info.userexist when creating but info.sufail when saving, and code 5 maps to an
			// empty key when saving. A code outside 0 to 8 throws an index exception, which the
			// catch below reports as info.sufail.
			if (subtype.equals("new")){
				// message keys indexed by the return code of makeUserAccount
				String	errStrAry[] = new String[] {
				"",
				"info.moresize",
				"info.userexist",
				"info.sufail",
				"info.moreusers",
				"info.moregroupusers",
				"info.morefmsize",
				"info.morefmuploadsize",
				"info.morewmmaxattachmentsize",
			};	
				// Creating uses the session's resource; a return of 0 means the account was
				// written.
				iRet = ua.makeUserAccount(ms.resource);
			
				errStr = errStrAry[iRet];
			}
			else{

				// message keys indexed by the return code of saveProfile
				String	errStrAry[] = new String[] {
				"",
				"info.moresize",
				"info.sufail",
				"info.moreusers",
				"info.moregroupusers",
				"",
				"info.morefmsize",
				"info.morefmuploadsize",
				"info.morewmmaxattachmentsize",
			};	

				// Existing accounts are saved with saveProfile and both flags false.
				iRet = ua.saveProfile(false,false);
				errStr = errStrAry[iRet];
			}

			// Only on success are the alias changes saved, the group cache refreshed and the
			// cluster told to reload this group address.
			if (iRet == 0) {
				if (al!= null) al.save();
				UserAddrBook.updateUserGroupCache();
				
		
				ClusterUserNotify.notify(ua.username+"@"+ua.m_domain,ClusterUserNotify.ActionType_updategroupuser);
				
				if(bAjax){
					AjaxUtil.ajaxSuccess(request, response, "info.sgasuccess", null);
				}else{
					// Self-editing groups return to groupsetting.jsp; administrators return to the
					// group list of the same domain under their style path.
					String	returnUrl = "";
					if (bGroupsetting ) {
						returnUrl = "groupsetting.jsp";
					}else{
						returnUrl = ms.style_path+"maintlistusergroup.jsp?domain="+domain;
					}
					XInfo.gotoInfo(ms,request,response,"info.sgasuccess",returnUrl,0);
				}
			}else{
				if(bAjax){
					AjaxUtil.ajaxFail(request, response, errStr, "");
				}else{
					XInfo.gotoInfo(ms,request,response,errStr,null,0);
				}
			}
		}
		catch(Exception e) {
			// Any exception during persistence or the success steps prints its trace and is
			// reported as info.sufail.
			e.printStackTrace();
			if(bAjax){
				AjaxUtil.ajaxFail(request, response, "info.sufail", "");
			}else{
				XInfo.gotoInfo(ms,request,response,"info.sufail",null,0);
			}
		}

	}

	
	/**
	 * Copies request parameters onto ua. Outside group-setting mode it also sets account-level
	 * fields such as type, name, password, service flags, quotas and module options; in both modes
	 * it replaces m_Group with a new Group built only from this request.
	 */
	private static void setValue(HttpServletRequest  request,HttpServletResponse response,MailSession ms,UserAccount ua,boolean bGroupsetting) throws ServletException, IOException {

		if (bGroupsetting== false){
			// Usertype "G" marks the account as a group.
			ua.usertype="G";

			
			String	first_name = WebUtil.getParameter(request,true,"first_name");
			ua.m_UserProfile.first_name = first_name ;

			
			// Re-reads the password and repeats the comparison made in save, so the encoding type
			// and password change only when a different password was sent.
			String password = request.getParameter("password");
			password = Util.formatRequest(password,MailMain.s_os,SysConts.New_InCharSet);
			if(ua.isSamePassword(password) == false)
			{
				String encodetype = request.getParameter("encodetype");
				encodetype = Util.formatRequest(encodetype,MailMain.s_os,SysConts.New_InCharSet);
				ua.m_EncodingType = encodetype;
				ua.setPassword_sys(password);
			}
	
			String	enable = request.getParameter("enable");
			enable = Util.formatRequest(enable,MailMain.s_os,SysConts.New_InCharSet);

			// Only the exact string "true" enables a flag; any other value, including "TRUE",
			// stores "false". These flags are kept as strings, not booleans.
			if ( enable.equals("true") ) {
				ua.enable = "true";
			}
			else{
				ua.enable = "false";
			}

			
			String	enable_smtp = request.getParameter("enable_smtp");
			enable_smtp = Util.formatRequest(enable_smtp,MailMain.s_os,SysConts.New_InCharSet);

			if ( enable_smtp.equals("true") ) {
				ua.enable_smtp = "true";
			}	else{
				ua.enable_smtp = "false";
			}

			
			String	enable_pop3 = request.getParameter("enable_pop3");
			enable_pop3 = Util.formatRequest(enable_pop3,MailMain.s_os,SysConts.New_InCharSet);

			if ( enable_pop3.equals("true") ) {
				ua.enable_pop3 = "true";
			}	else{
				ua.enable_pop3 = "false";
			}

			
			String	enable_imap4 = request.getParameter("enable_imap4");
			enable_imap4 = Util.formatRequest(enable_imap4,MailMain.s_os,SysConts.New_InCharSet);

			if ( enable_imap4.equals("true") ) {
				ua.enable_imap4 = "true";
			}	else{
				ua.enable_imap4 = "false";
			}


			
			String	enable_webaccess = request.getParameter("enable_webaccess");
			enable_webaccess = Util.formatRequest(enable_webaccess,MailMain.s_os,SysConts.New_InCharSet);

			if ( enable_webaccess.equals("true") ) {
				ua.enable_webaccess = "true";
			}	else{
				ua.enable_webaccess = "false";
			}

			
			String	enable_localdomain = request.getParameter("enable_localdomain");
			enable_localdomain = Util.formatRequest(enable_localdomain,MailMain.s_os,SysConts.New_InCharSet);

			if ( enable_localdomain.equals("true") ) {
				ua.enable_localdomain = "true";
			}	else{
				ua.enable_localdomain = "false";
			}

			// Parsed from the raw parameter without formatRequest, unlike most fields here.
			ua.m_UserModule.enable_rcpt_localdomain = Util.getBool4String(request.getParameter("enable_rcpt_localdomain"));
			
			String	max_mailbox_size = request.getParameter("max_mailbox_size");
			max_mailbox_size = Util.formatRequest(max_mailbox_size,MailMain.s_os,SysConts.New_InCharSet);
			try{
				// The entered number goes through Util.m2k before storage; a missing or
				// non-numeric value gives 0.
				ua.max_mailbox_size =	Util.m2k(Integer.parseInt(max_mailbox_size));
			}
			catch(Exception e){
				ua.max_mailbox_size = 0L;
			} 

			
			String	max_mailbox_msgs = request.getParameter("max_mailbox_msgs");
			max_mailbox_msgs = Util.formatRequest(max_mailbox_msgs,MailMain.s_os,SysConts.New_InCharSet);
			try{
				// A missing or non-integer value stores 0 messages.
				ua.max_mailbox_msgs =	Integer.parseInt(max_mailbox_msgs);
			}
			catch(Exception e){
				ua.max_mailbox_msgs = 0;
			} 



			String	sec_class = request.getParameter("sec_class");
			sec_class = Util.formatRequest(sec_class,MailMain.s_os,SysConts.New_InCharSet);
			ua.m_UserModule.sec_class = sec_class;

			String	sendmail_freq = request.getParameter("sendmail_freq");
			sendmail_freq = Util.formatRequest(sendmail_freq,MailMain.s_os,SysConts.New_InCharSet);
			ua.m_UserModule.sendmail_freq = sendmail_freq;


			String	sendsms_freq = request.getParameter("sendsms_freq");
			sendsms_freq = Util.formatRequest(sendsms_freq,MailMain.s_os,SysConts.New_InCharSet);
			ua.m_UserModule.sendsms_freq = sendsms_freq;

			String	sendmms_freq = request.getParameter("sendmms_freq");
			sendmms_freq = Util.formatRequest(sendmms_freq,MailMain.s_os,SysConts.New_InCharSet);
			ua.m_UserModule.sendmms_freq = sendmms_freq;
		
			String	expiredtime= request.getParameter("expiredtime");
			expiredtime = Util.formatRequest(expiredtime,MailMain.s_os,SysConts.New_InCharSet);
			ua.m_UserModule.expiredtime = expiredtime;
			// updateExpiredTime runs after expiredtime is assigned so it works from the new value.
			ua.m_UserModule.updateExpiredTime();


			
			// Read through WebUtil.getParameter with the true flag; save checks this value against
			// the alias list.
			String	alias = WebUtil.getParameter(request,true,"alias");
			ua.m_UserModule.alias = alias;

			String	DN = request.getParameter("DN");
			DN = Util.formatRequest(DN,MailMain.s_os,SysConts.New_InCharSet);
			ua.m_UserModule.DN = DN;

			String	bindnetwork = request.getParameter("bindnetwork");
			bindnetwork = Util.formatRequest(bindnetwork,MailMain.s_os,SysConts.New_InCharSet);
			ua.m_UserModule.bindnetwork = bindnetwork;


			String	disable_pop3_delete = request.getParameter("disable_pop3_delete");
			disable_pop3_delete = Util.formatRequest(disable_pop3_delete,MailMain.s_os,SysConts.New_InCharSet);
			// Unlike the account flags above, these module options are stored as booleans.
			if ( disable_pop3_delete.equals("true")) {
				ua.m_UserModule.disable_pop3_delete = true;
			}	else{
				ua.m_UserModule.disable_pop3_delete = false;
			}

			String	save_client_sentmail = request.getParameter("save_client_sentmail");
			save_client_sentmail = Util.formatRequest(save_client_sentmail,MailMain.s_os,SysConts.New_InCharSet);
			if ( save_client_sentmail.equals("true")) {
				ua.m_UserModule.save_client_sentmail = true;
			}	else{
				ua.m_UserModule.save_client_sentmail = false;
			}

		}

		


		
		// A new Group discards every earlier group setting, so fields left out of the request are
		// not carried over from the stored group.
		ua.m_Group = new Group();
		// The group file sits in the account's user path as group.xml, so username and domain must
		// already be set on ua.
		ua.m_Group.groupfile = ua.getUserPath()+"group.xml";
		ua.m_Group.username = ua.username;
		ua.m_Group.domain = ua.m_domain;

		
		String	realname = WebUtil.getParameter(request,true,"realname");
		ua.m_Group.realname = realname;

		String	receivecond = request.getParameter("receivecond");
		receivecond = Util.formatRequest(receivecond,MailMain.s_os,SysConts.New_InCharSet);
		ua.m_Group.receivecond = receivecond;

		String	remaincopy = request.getParameter("remaincopy");
		remaincopy = Util.formatRequest(remaincopy,MailMain.s_os,SysConts.New_InCharSet);

		if ( remaincopy.equals("true") ) {
			ua.m_Group.remaincopy = "true";
		}	else{
			ua.m_Group.remaincopy = "false";
		}

		String	needapprove = request.getParameter("needapprove");
		needapprove = Util.formatRequest(needapprove,MailMain.s_os,SysConts.New_InCharSet);

		if ( needapprove.equals("true") ) {
			ua.m_Group.needapprove = "true";
		}	else{
			ua.m_Group.needapprove = "false";
		}

		String	jointype = request.getParameter("jointype");
		jointype = Util.formatRequest(jointype,MailMain.s_os,SysConts.New_InCharSet);
		ua.m_Group.jointype = jointype;

		String	visibletype = request.getParameter("visibletype");
		visibletype = Util.formatRequest(visibletype,MailMain.s_os,SysConts.New_InCharSet);
		ua.m_Group.visibletype = visibletype ;

		String	replacercpt = request.getParameter("replacercpt");
		replacercpt = Util.formatRequest(replacercpt,MailMain.s_os,SysConts.New_InCharSet);

		// Same rule as the other flags: only the exact string "true" stores "true".
		if ( replacercpt.equals("true") ) 				{
			ua.m_Group.replacercpt = "true";
		}	else
		{
			ua.m_Group.replacercpt = "false";
		}

		String	replacereplyto= request.getParameter("replacereplyto");
		replacereplyto= Util.formatRequest(replacereplyto,MailMain.s_os,SysConts.New_InCharSet);

		if ( replacereplyto.equals("true") )	 		{
			ua.m_Group.replacereplyto = "true";
		}	else
		{
			ua.m_Group.replacereplyto = "false";
		}

		// Both options are parsed from raw parameters with getBool4String.
		ua.m_Group.xmppgroup = Util.getBool4String(request.getParameter("xmppgroup"));
		ua.m_Group.sharenetdisk = Util.getBool4String(request.getParameter("sharenetdisk"));
		
		String	users		= request.getParameter("users");
		users = Util.formatRequest(users,MailMain.s_os,SysConts.New_InCharSet);
		// The member list is stored as the submitted string, without parsing or validation here.
		ua.m_Group.users = users;

		String	subscribe = request.getParameter("subscribe");
		subscribe = Util.formatRequest(subscribe,MailMain.s_os,SysConts.New_InCharSet);
		// Subscribe and unsubscribe addresses are stored here and checked against the alias list
		// by save after this method returns.
		ua.m_Group.subscribe = subscribe ;

		String	unsubscribe = request.getParameter("unsubscribe");
		unsubscribe = Util.formatRequest(unsubscribe,MailMain.s_os,SysConts.New_InCharSet);
		ua.m_Group.unsubscribe = unsubscribe ;
		  
	}

}
