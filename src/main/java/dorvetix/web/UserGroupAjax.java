/*
 * Serves the AJAX requests of the user-group admin pages, each answering with a JSON object or an
 * AjaxUtil success/failure reply. Every public handler first fetches the MailSession and answers
 * info.nologin or info.loginfail when it or its UserInfo is missing. Group listings page through
 * UserAccountList, keep only accounts carrying a Group, and sum quota and usage totals, while add,
 * update and delete check canManage before doing any work. Member import takes two requests:
 * uploadUserGroupUsers parses uploaded CSV files into a session attribute keyed by group id, and
 * checkUploadFinished reads that attribute back later. getGroupUsers pages the member string of
 * one group, and dumpgroupusers writes that string to a file.
 */
package dorvetix.web;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;

import dorvetix.addressbook.FormatPair;
import dorvetix.ajax.util.AjaxUtil;
import dorvetix.io.ReadLineInput;
import org.json.JSONArray;
import org.json.JSONObject;
import dorvetix.security.SecAdmin;
import dorvetix.util.ByteBuffer;
import dorvetix.util.Group;
import dorvetix.util.LastAccess;
import dorvetix.util.LongObj;
import dorvetix.util.StringUtil;
import dorvetix.util.SysConts;
import dorvetix.util.TMConfig;
import dorvetix.util.UserAccount;
import dorvetix.util.UserAccountList;
import dorvetix.util.UserSpace;
import dorvetix.util.Util;

public class UserGroupAjax {
	/**
	 * Lists one page of group accounts with per-group quota and usage, plus running totals over
	 * the groups returned. The page comes from UserAccountList.init with type 1, start index, page
	 * size, sort, state and search arguments, and the entries are then filtered again here.
	 */
	public static void list(HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException {
		MailSession ms = WebUtil.getms(request, response);
		if(ms == null){
			//没有登录先去登录
			AjaxUtil.ajaxFail(request, response, "info.nologin", null);
		    return;
		}
		UserInfo userinfo = ms.userinfo;
		if(userinfo == null){
			AjaxUtil.ajaxFail(request, response, "info.loginfail", null);
		    return;
		}
		String subtype = request.getParameter("subtype");
		subtype = Util.formatRequest(subtype, MailMain.s_os,
				SysConts.New_InCharSet);

		String state = request.getParameter("state");
		state = Util.formatRequest(state, MailMain.s_os, SysConts.New_InCharSet);

		String searchfield = request.getParameter("searchfield");
		searchfield = Util.formatRequest(searchfield, MailMain.s_os,
				SysConts.New_InCharSet);

		String searchvalue = request.getParameter("searchvalue");
		searchvalue = Util.formatRequest(searchvalue, MailMain.s_os,
				SysConts.New_InCharSet);

		String curdomain = request.getParameter("curdomain");
		curdomain = Util.formatRequest(curdomain, MailMain.s_os,
				SysConts.New_InCharSet);
		String domain = request.getParameter("domain");
		domain = Util
				.formatRequest(domain, MailMain.s_os, SysConts.New_InCharSet);
		// A non-empty curdomain takes precedence over domain.
		if (!curdomain.equals(""))
			domain = curdomain;
		String strStartIndex = request.getParameter("startindex");
		int i_StartIndex = 0;
		// A missing or non-numeric startindex leaves 0, and the same holds for sort and
		// usersperpage below.
		try {
			i_StartIndex = Integer.parseInt(strStartIndex);
		} catch (Exception exp) {
		}

		String strSort = request.getParameter("sort");
		int i_Sort = 0;
		try {
			i_Sort = Integer.parseInt(strSort);
		} catch (Exception exp) {
		}
		String usersperpage = request.getParameter("usersperpage");
		int i_usersperpage = 0;
		try {
			i_usersperpage = Integer.parseInt(usersperpage);
		} catch (Exception exp) {
		}
		// Only a positive page size is taken. It is written into the shared
		// ServerConf.UsersPerPage, so it also governs later listings that pass no size.
		if (i_usersperpage > 0)
			ServerConf.UsersPerPage = i_usersperpage;

		String str_domain = domain;
		String strDefaultDomain = "";
		// A domain admin is always shown their own domain, whatever domain or curdomain the
		// request names.
		if (userinfo.account.isUserType(UserAccount.usertype_DOMAINADMIN)) {
			strDefaultDomain = userinfo.domain;
			str_domain = userinfo.domain;
		}

		String str_key = request.getParameter("key");
		str_key = Util.formatRequest(str_key, MailMain.s_os,
				SysConts.New_InCharSet);

		UserAccountList ual = new UserAccountList();
		// Failures of init are ignored, and the method then works with whatever alUserAccount
		// holds.
		try {
			ual.init(str_domain, 1, str_key, i_StartIndex,
					ServerConf.UsersPerPage, i_Sort, state, searchfield,
					searchvalue, null);
		} catch (Exception exp) {
		}
		UserSpace us = null;
		int iSize = ual.alUserAccount.size();
		// total reports the list's m_iTotalUser, not the number of items kept after the group and
		// state filters below, so it can exceed the length of items.
		long igUserNum = ual.m_iTotalUser;
		// The size and message totals use -1 to mean unlimited. Once any kept group has a limit of
		// 0 or less, the total becomes -1 and stays there, because further adds need it to be
		// non-negative. Example: limits 100 and 200 give 300, a following 0 sets -1, and a later
		// 50 is not added.
		long igmax_mailbox_size = 0;
		long igUsedSize = 0;
		long igmax_mailbox_msgs = 0;
		long igUsedMsg = 0;
		UserAccount ua;
		LastAccess la;
		String strUSPath; // 用户使用空间路径
		JSONObject jso;
		JSONObject jsonObj = new JSONObject();
		JSONArray ja = new JSONArray();
		try {
			for (int i = 0; i < iSize; i++) {
				jso = new JSONObject();
				// With an empty state every group passes. enable keeps accounts whose enable
				// equals true ignoring case, and disable keeps those whose enable equals false.
				// expired and notexpired test UserModule.isExpired, and an account with no
				// UserModule passes both of them. Any other state value rejects nothing.
				ua = (UserAccount) ual.alUserAccount.get(i);
				// skip accounts that fail the state filter or are not groups
				if (!(state.equals("")
						|| !((state.equals("enable") && !ua.enable.toLowerCase()
								.equals("true"))
						|| (state.equals("disable") && !ua.enable
								.toLowerCase().equals("false"))
						|| (state.equals("expired") && ua.m_UserModule != null && !ua.m_UserModule
								.isExpired()) || (state.equals("notexpired")
						&& ua.m_UserModule != null && ua.m_UserModule
						.isExpired())))
						|| ua.m_Group == null) {
					continue;
				}
				if (igmax_mailbox_size >= 0) {
					if (ua.max_mailbox_size > 0)
						igmax_mailbox_size += ua.max_mailbox_size;
					else {
						igmax_mailbox_size = -1;
					}
				}
				if (igmax_mailbox_msgs >= 0) {
					if (ua.max_mailbox_msgs > 0)
						igmax_mailbox_msgs += ua.max_mailbox_msgs;
					else {
						igmax_mailbox_msgs = -1;
					}
				}

				jso.put("name", ua.username);
				jso.put("domain", ua.m_domain);
				jso.put("firstName", ua.m_UserProfile.first_name);
				jso.put("department", ua.m_UserProfile.organization + "/"+ ua.m_UserProfile.department);
				// Used space is read from the usedspace file under each group's user path. Its
				// byte and message counts are added to the totals even after the limit total has
				// become -1.
				strUSPath = UserAccount.getSuitUserPath(ua.username,ua.m_domain)+ SysConts.FILE_SEPARATOR + "usedspace";
				us = UserAccountAdmin.getUserSpace(strUSPath);
				igUsedSize += us.iUsedSize_byte;
				igUsedMsg += us.iMsgNum;
				la = LastAccess.getLastAccess(ua);
				// Each cell pairs the limit with actual use: the size limit via k2m with the unit
				// text, then used bytes in parentheses; messages as limit(count); and last access
				// as time(type), with an empty time when none is recorded.
				jso.put("allocatedUsedSpace", Util.k2m(ua.max_mailbox_size)+ ms.resource.getString("common.m") + "("+Util.formatbytesString(us.iUsedSize_byte)+")");
				jso.put("allocatedUsedMsgs", ua.max_mailbox_msgs+"("+ us.iMsgNum + ")");
				jso.put("lastAccessTime", (la.m_dTime != null ? la.m_dTime.toLocaleString():"")+"("+ la.m_sType+")");
				jso.put("modifyTime", ua.ModifyTime.toLocaleString());
				jso.put("createTime",Util.getDateFromLong_str(ua.m_UserModule.createtime));
				jso.put("userMember", ua.m_Group.users);
				jso.put("realname", ua.m_Group.realname);
				ja.put(jso);
			}
			jsonObj.put("ret_code", 0);
			jsonObj.put("total", igUserNum);
			jsonObj.put("items", ja);
			// The size total is narrowed to int before k2m, so -1 passes through as -1.
			jsonObj.put("totalAllocatedUsedSpace", Util.k2m((int) igmax_mailbox_size)+ ms.resource.getString("common.m")
					+ "("+Util.formatbytesString(igUsedSize)+")");
			jsonObj.put("totalAllocatedUsedMsgs", igmax_mailbox_msgs + "("+igUsedMsg+")");
		} catch (Exception exp) {
			// If an entry throws, the catch only prints the error. The object is then written
			// without ret_code, items or totals, since all of these are put after the loop.
			exp.printStackTrace();
		}
		response.getWriter().write(jsonObj.toString());
	}
	
	/**
	 * Returns every domain from MessageAdmin.getAllDomainList as domainArr entries of the form
	 * {"domain": name}, for the new-group form. Hashtable enumeration order is unspecified, so the
	 * client sees no fixed order. Exceptions are swallowed and the object is written as far as it
	 * was built.
	 */
	public static void newUserGroup(HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException {
		MailSession ms = WebUtil.getms(request, response);
		if(ms == null){
			//没有登录先去登录
			AjaxUtil.ajaxFail(request, response, "info.nologin", null);
		    return;
		}
		UserInfo userinfo = ms.userinfo;
		if(userinfo == null){
			AjaxUtil.ajaxFail(request, response, "info.loginfail", null);
		    return;
		}
		JSONObject jsonObj = new JSONObject();
		JSONArray ja = new JSONArray();
		Hashtable hsDomains = MessageAdmin.getAllDomainList();
		Enumeration xenum = hsDomains.elements();
		Domain domain = null;
		try {
			while (xenum.hasMoreElements()) {
				domain = (Domain) xenum.nextElement();
				JSONObject jso = new JSONObject();
				jso.put("domain", domain.DomainName);
				ja.put(jso);
			}
			jsonObj.put("ret_code", 0);
			jsonObj.put("domainArr", ja);
		} catch (Exception exp) {
		}
		response.getWriter().write(jsonObj.toString());
	}
	/**
	 * Creates a group once canManage approves the raw domain parameter for the caller. The save
	 * itself happens in EditUserGroup.save.
	 */
	public static void add(HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException {
		MailSession ms = WebUtil.getms(request, response);
		if(ms == null){
			//没有登录先去登录
			AjaxUtil.ajaxFail(request, response, "info.nologin", null);
		    return;
		}
		UserInfo userinfo = ms.userinfo;
		if(userinfo == null){
			AjaxUtil.ajaxFail(request, response, "info.loginfail", null);
		    return;
		}
		if (!canManage(userinfo, request.getParameter("domain"))) {
			AjaxUtil.ajaxFail(request, response, "info.notright", null);
			return;
		}
		EditUserGroup.save(true, request, response);
	}
	/**
	 * Follows the same flow as add and is routed to EditUserGroup.save with the same true flag.
	 */
	public static void update(HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException {
		MailSession ms = WebUtil.getms(request, response);
		if(ms == null){
			//没有登录先去登录
			AjaxUtil.ajaxFail(request, response, "info.nologin", null);
		    return;
		}
		UserInfo userinfo = ms.userinfo;
		if(userinfo == null){
			AjaxUtil.ajaxFail(request, response, "info.loginfail", null);
		    return;
		}
		// a group edits its own settings (groupsetting); other changes are for the admins
		if (!"true".equals(request.getParameter("groupsetting")) && !canManage(userinfo, request.getParameter("domain"))) {
			AjaxUtil.ajaxFail(request, response, "info.notright", null);
			return;
		}
		EditUserGroup.save(true, request, response);
	}
	
	/** System and security admins manage every domain's groups, a domain admin those of the own domain. */
	static boolean canManage(UserInfo userinfo, String domain) {
		// The system admin and security admin type constants are summed and passed in a single
		// isUserType call.
		if (userinfo.account.isUserType(UserAccount.usertype_SYSTEMADMIN + UserAccount.usertype_SECBM))
			return true;
		// A domain admin matches when the domain equals their own after trimming, ignoring case.
		// For example, " Corp.com " matches corp.com, while a null domain is refused.
		return userinfo.account.isUserType(UserAccount.usertype_DOMAINADMIN) && domain != null
				&& domain.trim().equalsIgnoreCase(userinfo.domain);
	}

	/**
	 * Deletes the named groups in the given domain after checking that the caller may manage the
	 * domain part of every username. All checks run before any deletion, so one refused name stops
	 * the whole request.
	 */
	public static void delete(HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException {
		MailSession ms = WebUtil.getms(request, response);
		if(ms == null){
			//没有登录先去登录
			AjaxUtil.ajaxFail(request, response, "info.nologin", null);
		    return;
		}
		UserInfo userinfo = ms.userinfo;
		if(userinfo == null){
			AjaxUtil.ajaxFail(request, response, "info.loginfail", null);
		    return;
		}
		String domain = request.getParameter("domain");
		domain = Util.formatRequest(domain, MailMain.s_os, SysConts.New_InCharSet);
		String[] str_values = request.getParameterValues("username");
		for (int i = 0; str_values != null && i < str_values.length; i++) {
			// The domain checked is the text after the first '@', so sales@corp checks corp. A
			// name without '@' gives indexOf -1, and the whole name is then checked as a domain.
			if (!canManage(userinfo, str_values[i].substring(str_values[i].indexOf('@') + 1))) {
				AjaxUtil.ajaxFail(request, response, "info.notright", null);
				return;
			}
		}
		int delInfoCode = UserAccountAdmin.deleteUser(domain, str_values);

		// The deletion is logged under event 12050 whatever the result code.
		if (ServerConf.i_LOG_LANGUAGE != TMConfig.LOG_LANGUAGE_CHINESE)
			MailMain.s_log.log(ms.session_id, 2,
					12050, "删除用户组("
							+ Util.getStringForArray(str_values) + "@" + domain + ")");
		else
			MailMain.s_log.log(ms.session_id, 2,
					12050, "delete usergroup("
							+ Util.getStringForArray(str_values) + "@" + domain + ")");

		// A code of 0 answers delsuccess and 1 answers delfail. Any other code writes no reply.
		if (0 == delInfoCode) {
			AjaxUtil.ajaxSuccess(request, response, "delsuccess", null);
		} else if (1 == delInfoCode) {
			AjaxUtil.ajaxFail(request, response, "delfail", null);
		}
	}
	
	/**
	 * Returns one group account's full settings for the edit form: account flags, UserModule
	 * options, Group options, and quota, with the size converted by Util.k2m.
	 */
	public static void findByName(HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException {
		MailSession ms = WebUtil.getms(request, response);

		if(ms == null){
			//没有登录先去登录
			AjaxUtil.ajaxFail(request, response, "info.nologin", null);
		    return;
		}
		UserInfo userinfo = ms.userinfo;
		if(userinfo == null){
			AjaxUtil.ajaxFail(request, response, "info.loginfail", null);
		    return;
		}
		// With the security mode enabled only security admins pass. Otherwise the caller must be
		// one of the admin types or the group type.
		if (SecAdmin.m_Sec.bEnable
				&& !userinfo.account.isUserType(UserAccount.usertype_SECBM)){
			AjaxUtil.ajaxFail(request, response, "info.notright", null);
		    return;			
		}
		if (!userinfo.account.isUserType(UserAccount.usertype_SYSTEMADMIN
				+ UserAccount.usertype_SECBM
				+ UserAccount.usertype_DOMAINADMIN
				+ UserAccount.usertype_GROUP)) {
			AjaxUtil.ajaxFail(request, response, "info.notright", null);
		    return;
		}

		String strDomain = request.getParameter("domain");
		strDomain = Util.formatRequest(strDomain, MailMain.s_os,
				SysConts.New_InCharSet);
		String strUserName = request.getParameter("username");
		strUserName = Util.formatRequest(strUserName, MailMain.s_os,
				SysConts.New_InCharSet);
		UserAccount ua = null;
		// An empty domain or username leaves ua null, and the reply is then ret_code 0 with an
		// empty userGroup object.
		if (!strDomain.equals("") && !strUserName.equals("")) {
			ua = UserAccountAdmin.getUserAccount(strDomain, strUserName);
		}
		JSONObject jsonObj = new JSONObject();
		JSONObject jso = new JSONObject();
		try {
			if (ua != null){
				jso.put("username", ua.username);
				jso.put("domain", ua.m_domain);
				jso.put("first_name", ua.m_UserProfile.first_name);
				jso.put("password", ua.getPassword());
				// encodetype is md5 when the stored password starts with {md5}, and inner for
				// anything else.
				String encodetype = "inner";
				if(ua.getPassword().startsWith("{md5}"))
					encodetype = "md5";
				jso.put("encodetype", encodetype);
				jso.put("userPath", ua.getSuitUserPath());
				jso.put("enable", ua.enable);
				jso.put("enable_imap4", ua.enable_imap4);
				jso.put("enable_localdomain",ua.enable_localdomain);
				jso.put("enable_pop3",ua.enable_pop3);
				jso.put("enable_sms",ua.enable_sms);
				jso.put("enable_smtp",ua.enable_smtp);
				jso.put("enable_webaccess",ua.enable_webaccess);
				jso.put("beSystemAccount",ua.beSystemAccount);
				
				jso.put("enable_rcpt_localdomain",ua.m_UserModule.enable_rcpt_localdomain);
				jso.put("disable_pop3_delete",ua.m_UserModule.disable_pop3_delete);
				jso.put("save_client_sentmail",ua.m_UserModule.save_client_sentmail);
				jso.put("alias",ua.m_UserModule.alias);
				jso.put("bindnetwork",ua.m_UserModule.bindnetwork);
				jso.put("expiredtime",ua.m_UserModule.expiredtime);
				jso.put("sendmail_freq",ua.m_UserModule.sendmail_freq);
				jso.put("sendsms_freq",ua.m_UserModule.sendsms_freq);
				
				jso.put("receivecond", ua.m_Group.receivecond);
				jso.put("realname", ua.m_Group.realname);
				jso.put("subscribe", ua.m_Group.subscribe);
				jso.put("unsubscribe", ua.m_Group.unsubscribe);
				jso.put("needapprove", ua.m_Group.needapprove);
				jso.put("jointype", ua.m_Group.jointype);
				jso.put("visibletype", ua.m_Group.visibletype);
				jso.put("remaincopy", ua.m_Group.remaincopy);
				jso.put("replacercpt", ua.m_Group.replacercpt);
				jso.put("replacereplyto", ua.m_Group.replacereplyto);
				jso.put("xmppgroup", ua.m_Group.xmppgroup);
				jso.put("sharenetdisk", ua.m_Group.sharenetdisk);
				jso.put("users", ua.m_Group.users);
				jso.put("max_mailbox_size", Util.k2m(ua.max_mailbox_size));
				jso.put("max_mailbox_msgs", ua.max_mailbox_msgs);
				
				
			}
			// ret_code is put only after the fields, so when filling throws, the exception is
			// swallowed and the client receives an empty object.
			jsonObj.put("ret_code", 0);
			jsonObj.put("userGroup", jso);
		} catch (Exception exp) {

		}
		response.getWriter().write(jsonObj.toString());
	}
	
	public static void delUserGroupMember(HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException {
		MailSession ms = WebUtil.getms(request, response);
		if(ms == null){
			//没有登录先去登录
			AjaxUtil.ajaxFail(request, response, "info.nologin", null);
		    return;
		}
		UserInfo userinfo = ms.userinfo;
		if(userinfo == null){
			AjaxUtil.ajaxFail(request, response, "info.loginfail", null);
		    return;
		}
		
		String[] usergroupandmember = request.getParameterValues("usergroupandmember");
		String usergroup = "";
		String usergroupmember = "";
		try {
			for(int j=0;j<usergroupandmember.length;j++){
				// A value without @@ keeps the group and members from the previous value, or the
				// empty strings on the first pass.
				String[] usergroupandmemberarr = usergroupandmember[j].split("@@");
				if(usergroupandmemberarr.length>1){
					usergroup = usergroupandmemberarr[0];
					usergroupmember = usergroupandmemberarr[1];
				}
				UserAccount ua = UserAccountAdmin.getUserAccount(usergroup);
				if (ua != null) {
					if (ua.m_Group != null) {
						// The Group object is replaced by a fresh one loaded from group.xml in the
						// user path, so removals act on the stored member list. Accounts with no
						// Group are skipped.
						ua.m_Group = new Group();
						ua.m_Group.username = ua.username;
						ua.m_Group.domain = ua.m_domain;
						ua.m_Group.init(ua.getUserPath()+"group.xml");
						String[] userArr = usergroupmember.split(",|;");
						for (int i = 0; i < userArr.length; i++) {
							ua.m_Group.deleteUser(userArr[i]);
						}
					}else{
						continue;
					}
					// Only accounts that reach this point save and log. The reply is delsuccess
					// once all values are handled.
					ua.m_Group.saveExtendUsers();
					if (ServerConf.i_LOG_LANGUAGE != TMConfig.LOG_LANGUAGE_CHINESE)
						MailMain.s_log.log(ms.session_id, 2,
								12050, "删除用户组("
										+ usergroup + ")的成员:"+ usergroupmember);
					else
						MailMain.s_log.log(ms.session_id, 2,
								12050, "delete usermember("
										+ usergroupmember + ") for usergroup(" +
												usergroup +")");
				}
			}
			AjaxUtil.ajaxSuccess(request, response, "delsuccess", null);
		} catch (Exception exp) {
			// Any exception answers delfail, including the one raised when the parameter is absent
			// and the array is null. Groups saved before the exception stay changed.
			AjaxUtil.ajaxFail(request, response, "delfail", null);
			exp.printStackTrace();
		}
	}
	
	/**
	 * Parses each uploaded CSV named by fileName into a semicolon-joined address string and stores
	 * it in the session under userGroupUploadUser_ plus the group id. Each existing file
	 * overwrites that attribute, so the last one wins. A log entry is written for every name, even
	 * when its file is absent. No response body is written here; checkUploadFinished reads the
	 * result.
	 */
	public static void uploadUserGroupUsers(HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException {
		MailSession ms = WebUtil.getms(request, response);
		if(ms == null){
			//没有登录先去登录
			AjaxUtil.ajaxFail(request, response, "info.nologin", null);
		    return;
		}
		UserInfo userinfo = ms.userinfo;
		if(userinfo == null){
			AjaxUtil.ajaxFail(request, response, "info.loginfail", null);
		    return;
		}
		String userStr="";
		String strCharset = WebUtil.getParameter(request, true, "charset");
		String userGroupID = WebUtil.getParameter(request, true, "groupid");
		for(String fileName:WebUtil.getParameters(request, true,"fileName"))
		{
			// The upload location is derived from the session temp path and the hashed name.
			String fileRealPath = getAttachPathByFileName(ms.getTempPath(), fileName);
			File file = new File(fileRealPath);
			if (file.exists()) {
				userStr = readInputUsers(fileRealPath, strCharset);
				ms.setAttribute("userGroupUploadUser_"+userGroupID, userStr);
		    }
			if (ServerConf.i_LOG_LANGUAGE != TMConfig.LOG_LANGUAGE_CHINESE)
				MailMain.s_log.log(ms.session_id, 2,
								12750, ms.userinfo.getUid()+"对用户组("+userGroupID+")导入用户完成。");
			else
				MailMain.s_log.log(ms.session_id, 2,
						12750,ms.userinfo.getUid()+"import users for "+"("+userGroupID+")。");
		}
	}
	
	/**
	 * Polls for the result of uploadUserGroupUsers. org.json drops a key that is put with a null
	 * value, so before an upload both users and user_str are absent and only ret_code 0 is sent.
	 */
	public static void checkUploadFinished(HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException {
		MailSession ms = WebUtil.getms(request, response);
		if(ms == null){
			//没有登录先去登录
			AjaxUtil.ajaxFail(request, response, "info.nologin", null);
		    return;
		}
		UserInfo userinfo = ms.userinfo;
		if(userinfo == null){
			AjaxUtil.ajaxFail(request, response, "info.loginfail", null);
		    return;
		}
		JSONObject jsonObj = new JSONObject();
		try {
			String userGroupID = WebUtil.getParameter(request, true, "groupid");
			String users= (String)ms.getAttribute("userGroupUploadUser_"+userGroupID);
			if(users!=null) jsonObj.put("users", users);
			jsonObj.put("ret_code", 0);
			jsonObj.put("user_str", users);
		} catch (Exception exp) {
		}
		response.getWriter().write(jsonObj.toString());
	}
	
	/**
	 * 得到附件路径
	 * @param temPath 临时目录
	 * @param fileName 文件名称
	 * @return 文件路径
	 */
	private static String getAttachPathByFileName(String temPath, String fileName) {
		// Returns null when either argument is null. Otherwise the path is the temp path, attach
		// and the hashed name, joined with FILE_SEPARATOR.
		String path = null;
		if (temPath != null && fileName != null) {
			path = temPath + SysConts.FILE_SEPARATOR + "attach"
					+ SysConts.FILE_SEPARATOR
					+ Util.hash(fileName);
		}
		return path;
	}
	
	/**
	 * Collects email addresses from a delimited text file. The first line is the header, split on
	 * comma or semicolon, and columns whose header is exactly 电子邮件地址 or email supply the address.
	 * Each later row yields its address lowercased, trimmed, passed through supertrim with a
	 * double quote and appended with a trailing semicolon, giving for example a@x;b@y;. Rows with
	 * no address are skipped.
	 */
	public static String readInputUsers(String csvFile, String charset) {
		StringBuffer retStr = new StringBuffer();
		try {
			RandomAccessFile raf = new RandomAccessFile(csvFile, "r");

			String[] strsItems = null;
			boolean bSetOrg = false;

			LongObj lo = new LongObj();
			byte[] bs = null;
			String strTemp = "";
			byte[] temp_bs = new byte[1024];
			ByteBuffer bb = new ByteBuffer();
			int iRow = 0; // 行计数
			List<String> cs = new ArrayList<String>();
			while ((bs = ReadLineInput.ReadLine(raf, false, lo, bb, temp_bs)) != null) {
				strTemp = "";
				// An empty charset falls back to ServerConf.s_Default_Encoding.
				if (!"".equals(charset)) {
					strTemp = new String(bs, charset);
				} else {
					strTemp = new String(bs, ServerConf.s_Default_Encoding);
				}
				if (iRow == 0) {
					strsItems = strTemp.split("[,;]");
					iRow++;
					continue;
				}
				String[] tokenstrTemp = strTemp.split("[,;]");
				if(tokenstrTemp==null)
					continue;
				String name = "";
				String email = "";
				// Columns beyond the header's count are ignored. If several columns match, the
				// last one wins.
				for (int i = 0; i < tokenstrTemp.length; i++) {
					if (i < strsItems.length) {

						if (strsItems[i].equals("电子邮件地址")|| strsItems[i].equals("email")) {

							email = tokenstrTemp[i].toLowerCase();
							email = email == null ? "" : email;
							email = email.trim();
							email = StringUtil.supertrim(email, "\"");
						}

					}
				}
				if (email==null||email.equals(""))
					continue;
				else {
					retStr.append(email + ";");
				}
			}
			raf.close();
		} catch (Exception exp) {
			exp.printStackTrace();
		}
		return retStr.toString();
	}
	
	/**
	 * Writes the members of one group to outputfile, one per line with CRLF endings, under an
	 * email header line. Nothing is written when outputfile is null, when the account is not
	 * found, or when it has no Group or no member string.
	 */
	public static void dumpgroupusers(String outputfile, String charset, String useraccount) {
		if (outputfile == null)
			return;
		FormatPair fp = null;
		StringBuffer sbContent = new StringBuffer();
		sbContent.append("email\r\n");
		String strRet = sbContent.toString();
		strRet = StringUtil.supertrim(strRet, ",");
		sbContent.setLength(0);
		sbContent.append(strRet);
		UserAccount ua = UserAccountAdmin.getUserAccount(useraccount);
		if (ua != null) {
			if (ua.m_Group != null) {
				if (ua.m_Group.users != null){
					String users = ua.m_Group.users;
					String[] strsItems = null;
					// Empty entries between consecutive separators become blank lines, while
					// trailing empty entries are dropped by split.
					strsItems = users.split("[,;]");
					if (strsItems != null) {
						for (String str : strsItems) {
							sbContent.append(str + "\r\n");
						}
					}
					try {
						File f = new File(outputfile);
						// An existing file is deleted and recreated first, so the output replaces
						// the file rather than extending it.
						if (f.exists()) {
							f.delete();
						}
						f.createNewFile();
						Util.lockWrite(outputfile, sbContent, charset);
					} catch (Exception exp) {
						exp.printStackTrace();
					}
				} 
			} 
		} 
	}
	
	/**
	 * Pages the members of one group, optionally filtered by the groupuser substring. total counts
	 * every non-empty matching member, but only members with an index in [startindex,
	 * startindex+perpage) are looked up and returned, with sno = index+1. Example: startindex 10
	 * and perpage 5 return matches 10 to 14, numbered 11 to 15.
	 */
	public static void getGroupUsers(HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException {
		MailSession ms = WebUtil.getms(request, response);
		if(ms == null){
			//没有登录先去登录
			AjaxUtil.ajaxFail(request, response, "info.nologin", null);
		    return;
		}
		UserInfo userinfo = ms.userinfo;
		if(userinfo == null){
			AjaxUtil.ajaxFail(request, response, "info.loginfail", null);
		    return;
		}
		String domain = WebUtil.getParameter(request, true, "domain");
		String groupid = WebUtil.getParameter(request, true, "groupid");
		
		String userLike = WebUtil.getParameter(request, true, "groupuser");
		
		int istartindex = Util.getInt4String(WebUtil.getParameter(request, true,"startindex"));
		int iperpage = Util.getInt4String(WebUtil.getParameter(request, true,"perpage"));
		int iendindex = istartindex + iperpage;
		UserAccount ua = UserAccountAdmin.getUserAccount(groupid + "@"+ domain);
		Hashtable ht = new Hashtable();
		List gsArrList = new ArrayList();
		Hashtable usObj = null;
		try {
			int total = 0;
			if (ua != null) {
				if (ua.m_Group != null) {
					if (ua.m_Group.users != null){
						String users = ua.m_Group.users;
						String[] strsItems = null;
						users = (users == null ? "" : users);
						strsItems = users.split("[,;]");
						if (strsItems != null) {
							UserAccount groupUser = null;
							for (String userStr : strsItems) {
								if (!StringUtils.isEmpty(userStr)
										&& (StringUtils.isEmpty(userLike) || userStr
												.contains(userLike))) {
									if (total >= istartindex
											&& total < iendindex) {
										try {
											groupUser = UserAccountAdmin
													.getUserAccount(userStr);
											String deptname = null;
											// deptname falls back to the empty string when the
											// member has no account or no departments. A lookup
											// error drops just that member.
											if (groupUser != null
													&& groupUser.m_UserDepartments != null) {
												deptname = groupUser.m_UserDepartments
														.getDepartmentNames();
											}
											deptname = (deptname == null ? ""
													: deptname);
											usObj = new Hashtable();
											usObj.put("sno", total + 1);
											usObj.put("account", userStr);
											usObj.put("deptname", deptname);
											gsArrList.add(usObj);
										} catch (Exception exp) {
										}
									}
									total++;
								}
							}
							ht.put("items", gsArrList);
							Hashtable pager = new Hashtable();
							try {
								pager.put("total", total);
								// totalPages uses integer division, so 12 matches at 5 per page
								// gives 2.
								pager.put("totalPages", total / iperpage);
								pager.put("startindex", istartindex);
								pager.put("perpage", iperpage);
								ht.put("pager", pager);
							} catch (Exception exp) {
							}
						}
					}
				}
			}
			// When the group or its member string is missing, ht stays empty and is still sent as
			// a success.
			AjaxUtil.ajaxSuccess(request, response, "", "", ht);
		} catch (Exception exp) {
			exp.printStackTrace();
			AjaxUtil.ajaxFail(request, response, "info.serverinfofail", null);
		}
	}
	
	/**
	 * Produces the same listing as list, restricted to groups whose member string contains the
	 * account parameter. The match is a plain substring test, so an account can also match inside
	 * a longer address.
	 */
	public static void findGroupByUser(HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException {
		MailSession ms = WebUtil.getms(request, response);
		if(ms == null){
			//没有登录先去登录
			AjaxUtil.ajaxFail(request, response, "info.nologin", null);
		    return;
		}
		UserInfo userinfo = ms.userinfo;
		if(userinfo == null){
			AjaxUtil.ajaxFail(request, response, "info.loginfail", null);
		    return;
		}
		String subtype = request.getParameter("subtype");
		subtype = Util.formatRequest(subtype, MailMain.s_os,
				SysConts.New_InCharSet);

		String state = request.getParameter("state");
		state = Util.formatRequest(state, MailMain.s_os, SysConts.New_InCharSet);

		String searchfield = request.getParameter("searchfield");
		searchfield = Util.formatRequest(searchfield, MailMain.s_os,
				SysConts.New_InCharSet);

		String searchvalue = request.getParameter("searchvalue");
		searchvalue = Util.formatRequest(searchvalue, MailMain.s_os,
				SysConts.New_InCharSet);

		String curdomain = request.getParameter("curdomain");
		curdomain = Util.formatRequest(curdomain, MailMain.s_os,
				SysConts.New_InCharSet);
		String domain = request.getParameter("domain");
		domain = Util
				.formatRequest(domain, MailMain.s_os, SysConts.New_InCharSet);
		String saccount = WebUtil.getParameter(request, true, "account");
		if (!curdomain.equals(""))
			domain = curdomain;
		String strStartIndex = request.getParameter("startindex");
		int i_StartIndex = 0;
		try {
			i_StartIndex = Integer.parseInt(strStartIndex);
		} catch (Exception exp) {
		}

		String strSort = request.getParameter("sort");
		int i_Sort = 0;
		try {
			i_Sort = Integer.parseInt(strSort);
		} catch (Exception exp) {
		}
		String usersperpage = request.getParameter("usersperpage");
		int i_usersperpage = 0;
		try {
			i_usersperpage = Integer.parseInt(usersperpage);
		} catch (Exception exp) {
		}
		if (i_usersperpage > 0)
			ServerConf.UsersPerPage = i_usersperpage;

		String str_domain = domain;
		String strDefaultDomain = "";
		if (userinfo.account.isUserType(UserAccount.usertype_DOMAINADMIN)) {
			strDefaultDomain = userinfo.domain;
			str_domain = userinfo.domain;
		}

		String str_key = request.getParameter("key");
		str_key = Util.formatRequest(str_key, MailMain.s_os,
				SysConts.New_InCharSet);

		UserAccountList ual = new UserAccountList();
		try {
			ual.init(str_domain, 1, str_key, i_StartIndex,
					ServerConf.UsersPerPage, i_Sort, state, searchfield,
					searchvalue, null);
		} catch (Exception exp) {
		}
		UserSpace us = null;
		int iSize = ual.alUserAccount.size();
		// Unlike list, total here counts only the groups kept on this page, not the full result
		// set.
		long igUserNum = 0;
		long igmax_mailbox_size = 0;
		long igUsedSize = 0;
		long igmax_mailbox_msgs = 0;
		long igUsedMsg = 0;
		UserAccount ua;
		LastAccess la;
		String strUSPath; // 用户使用空间路径
		JSONObject jso;
		JSONObject jsonObj = new JSONObject();
		JSONArray ja = new JSONArray();
		try {
			for (int i = 0; i < iSize; i++) {
				jso = new JSONObject();
				ua = (UserAccount) ual.alUserAccount.get(i);
				// skip accounts that fail the state filter or are not groups
				if (!(state.equals("")
						|| !((state.equals("enable") && !ua.enable.toLowerCase()
								.equals("true"))
						|| (state.equals("disable") && !ua.enable
								.toLowerCase().equals("false"))
						|| (state.equals("expired") && ua.m_UserModule != null && !ua.m_UserModule
								.isExpired()) || (state.equals("notexpired")
						&& ua.m_UserModule != null && ua.m_UserModule
						.isExpired())))
						|| ua.m_Group == null) {
					continue;
				}
				if(ua.m_Group.users.indexOf(saccount)==-1){
					continue;
				}
				igUserNum++;
				if (igmax_mailbox_size >= 0) {
					if (ua.max_mailbox_size > 0)
						igmax_mailbox_size += ua.max_mailbox_size;
					else {
						igmax_mailbox_size = -1;
					}
				}
				if (igmax_mailbox_msgs >= 0) {
					if (ua.max_mailbox_msgs > 0)
						igmax_mailbox_msgs += ua.max_mailbox_msgs;
					else {
						igmax_mailbox_msgs = -1;
					}
				}

				jso.put("name", ua.username);
				jso.put("domain", ua.m_domain);
				jso.put("firstName", ua.m_UserProfile.first_name);
				jso.put("department", ua.m_UserProfile.organization + "/"+ ua.m_UserProfile.department);
				strUSPath = UserAccount.getSuitUserPath(ua.username,ua.m_domain)+ SysConts.FILE_SEPARATOR + "usedspace";
				us = UserAccountAdmin.getUserSpace(strUSPath);
				igUsedSize += us.iUsedSize_byte;
				igUsedMsg += us.iMsgNum;
				la = LastAccess.getLastAccess(ua);
				jso.put("allocatedUsedSpace", Util.k2m(ua.max_mailbox_size)+ ms.resource.getString("common.m") + "("+Util.formatbytesString(us.iUsedSize_byte)+")");
				jso.put("allocatedUsedMsgs", ua.max_mailbox_msgs+"("+ us.iMsgNum + ")");
				jso.put("lastAccessTime", (la.m_dTime != null ? la.m_dTime.toLocaleString():"")+"("+ la.m_sType+")");
				jso.put("modifyTime", ua.ModifyTime.toLocaleString());
				jso.put("createTime",Util.getDateFromLong_str(ua.m_UserModule.createtime));
				jso.put("userMember", ua.m_Group.users);
				jso.put("realname", ua.m_Group.realname);
				ja.put(jso);
			}
			jsonObj.put("ret_code", 0);
			jsonObj.put("total", igUserNum);
			jsonObj.put("items", ja);
			jsonObj.put("totalAllocatedUsedSpace", Util.k2m((int) igmax_mailbox_size)+ ms.resource.getString("common.m")
					+ "("+Util.formatbytesString(igUsedSize)+")");
			jsonObj.put("totalAllocatedUsedMsgs", igmax_mailbox_msgs + "("+igUsedMsg+")");
		} catch (Exception exp) {
			exp.printStackTrace();
		}
		response.getWriter().write(jsonObj.toString());
	}
}
