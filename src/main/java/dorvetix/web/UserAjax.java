/*
 * Serves the administration console's user-management AJAX calls. Each public static handler reads
 * request parameters, checks the MailSession and the caller's account type, and writes a JSON
 * reply either straight to the response writer or through AjaxUtil. Listing and lookup handlers
 * load accounts through UserAccountList.init and build JSON entries from each UserAccount's
 * profile and module settings, and they share getUaGroupArr for group-account lists. Renaming an
 * account runs through makeChangeUserAccount, which moves the mailbox directory first and then
 * rewrites the account record, the organization entry, the address books, the search index and the
 * group member lists, in that order. The login-statistics handlers turn row offsets into page
 * numbers before they query Statistics, then map the rows into items and a pager structure.
 */
package dorvetix.web;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import dorvetix.address.manager.impl.AddressFolderManagerImpl;
import dorvetix.address.manager.impl.OrgUserManagerImpl;
import dorvetix.addressbook.Address;
import dorvetix.addressbook.AddressList;
import dorvetix.addressbook.search.AddressBookBean;
import dorvetix.addressbook.search.AddressBookSearchDB;
import dorvetix.ajax.util.AjaxUtil;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import dorvetix.organization.Department;
import dorvetix.organization.OrgMain;
import dorvetix.organization.OrgUser;
import dorvetix.organization.OrgUserList;
import dorvetix.search.Engine;
import dorvetix.search.aloneserver.client.SearchClient;
import dorvetix.security.SecAdmin;
import dorvetix.status.Statistics;
import dorvetix.util.FullMailAddress;
import dorvetix.util.Group;
import dorvetix.util.LastAccess;
import dorvetix.util.MailCoder;
import dorvetix.util.SysConts;
import dorvetix.util.TMConfig;
import dorvetix.util.UserAccount;
import dorvetix.util.UserAccountList;
import dorvetix.util.UserAddrBook;
import dorvetix.util.UserModule;
import dorvetix.util.UserProfile;
import dorvetix.util.UserSpace;
import dorvetix.util.UserUtil;
import dorvetix.util.Util;
import dorvetix.webservice.user.WS_UserAdminServer;

/**
 * A holder of static handlers that keeps nothing between calls in the class itself, so anything
 * that persists goes through the account, organization, address-book and configuration objects it
 * calls.
 */
public class UserAjax {
	/**
	 * Returns one page of accounts as JSON, with quota and usage text for each user and running
	 * totals. The steps run in order: session checks, parameter decoding, optional organization
	 * scoping, the UserAccountList.init call, and finally in-memory filtering by state and
	 * usertype.
	 */
	public static void list(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException{
		boolean bAjax = true;
		MailSession ms = WebUtil.getms(request, response);
		// A missing session and missing user info each end the call with their own failure key
		// before any parameter is read; the same two-step guard opens every handler in this class.
		if (ms == null) {
			AjaxUtil.ajaxFail(request, response, "info.nologin", null);
			return;
		}
		UserInfo userinfo = ms.userinfo;
		if(userinfo == null){
			AjaxUtil.ajaxFail(request, response, "info.loginfail", null);
			return;
		}
		
		// Each plain text parameter goes through Util.formatRequest with the server's OS setting
		// and input charset before it is compared or passed on.
		String subtype = request.getParameter("subtype");		
		subtype = Util.formatRequest(subtype, MailMain.s_os, SysConts.New_InCharSet);
		
		String state = request.getParameter("state");		
		state = Util.formatRequest(state, MailMain.s_os, SysConts.New_InCharSet);
		
		String searchfield = request.getParameter("searchfield");		
		searchfield = Util.formatRequest(searchfield, MailMain.s_os, SysConts.New_InCharSet);
		
		String searchvalue = WebUtil.getParameter(request, true, "searchvalue");
		
		String departmentid = null;
		departmentid = WebUtil.getParameter(request, true, "departmentid");

		// Stays null unless a department is selected or the caller is an organization manager;
		// init receives null as the user table when neither applies.
		Hashtable hsUserList = null;
		if (!departmentid.equals("")){
			OrgMain orgmain = OrgMain.getOrgMain();
			hsUserList = orgmain.getOrgUserList(departmentid, true); 			
		}
		
		String curdomain = request.getParameter("curdomain");		
		curdomain = Util.formatRequest(curdomain, MailMain.s_os, SysConts.New_InCharSet);
		
		String domain = request.getParameter("domain");		
		domain = Util.formatRequest(domain, MailMain.s_os, SysConts.New_InCharSet);
		// A non-empty curdomain wins over domain; for domain administrators both are overridden
		// again below by the caller's own domain.
		if(!curdomain.equals("")){
			domain = curdomain;
		}
		
		String strStartIndex = request.getParameter("startindex");
		int i_StartIndex = Util.getInt4String(strStartIndex);
			
		String strSort = request.getParameter("sort");
		int i_Sort = Util.getInt4String(strSort);
		
		String usersperpage = request.getParameter("usersperpage");
		int i_usersperpage = Util.getInt4String(usersperpage);
		// A positive usersperpage value is written into the shared ServerConf.UsersPerPage field,
		// so it becomes the page size for this init call and for any later code that reads that
		// field; zero or a negative value leaves the field unchanged.
		if(i_usersperpage > 0){
			ServerConf.UsersPerPage = i_usersperpage;
		}
		
		String str_domain = domain;
		String strDefaultDomain = "";
		// Domain administrators are pinned to their own domain whatever the request asked for,
		// which is why str_domain, not domain, reaches init.
		if(userinfo.account.isUserType(UserAccount.usertype_DOMAINADMIN)){
			strDefaultDomain = userinfo.domain;
			str_domain = userinfo.domain;
		}
	
		String str_key = request.getParameter("key");		
		str_key = Util.formatRequest(str_key, MailMain.s_os, SysConts.New_InCharSet);
		
		String usertype = WebUtil.getParameter(request, bAjax, "usertype");

		UserAccountList ual = new UserAccountList();
		ual = new UserAccountList();
		// Organization managers with no department chosen are scoped to everything they manage.
		// The loop joins one id per managed department with ';', using the enterprise id for
		// enterprise managers and the department full id otherwise, so two departments of one
		// enterprise add that enterprise id twice.
		if(userinfo.account.isOrganizationManager() && "".equals(departmentid)){
			OrgMain org = OrgMain.getOrgMain();
			String orgids = "";
			ArrayList alDepartment = userinfo.account.getManagedOrg_d();
			Department dept = null;
			for (int i = 0; i < alDepartment.size(); i ++){
				dept = (Department)alDepartment.get(i);
				if (dept != null)
				{
					if(userinfo.account.isEnterpriseMananger())
						orgids += dept.m_Enterprise.Id + ";";
					else
						orgids += dept.getFullId() + ";";					
				}
			}
			// Drops the trailing separator, so 'd1;d2;' becomes 'd1;d2'. When nothing is managed,
			// orgids stays empty and getOrgUserList receives the empty string.
			if(orgids.length()>1){
				orgids = orgids.substring(0,orgids.length()-1);
			}
			hsUserList = org.getOrgUserList(orgids, true);
		}
		try{

			boolean init = true;
			// For callers that match the combined ORGADMIN and DEPTADMIN type check, an empty or
			// missing user table means init is skipped, so the reply lists no users instead of an
			// unscoped domain list.
			if(userinfo.account.isUserType(UserAccount.usertype_ORGADMIN+UserAccount.usertype_DEPTADMIN)){
				if(hsUserList==null || hsUserList.isEmpty()){
					init = false;
				}
			}
			// Any exception from init is swallowed; the loop then walks whatever alUserAccount
			// holds, and total still comes from m_iCurTotalUser.
			if(init){
				ual.init(str_domain,0,str_key,i_StartIndex,ServerConf.UsersPerPage,i_Sort,
						state,searchfield,searchvalue,hsUserList,userinfo,usertype);
			}
		}catch(Exception e){
		}

		UserAccount ua = null;
		UserSpace us = null;
		int iSize = ual.alUserAccount.size();
		long igUserNum = 0;
		long igmax_mailbox_size = 0;
		long igUsedSize = 0;
		long igmax_mailbox_msgs = 0;
		long igUsedMsg = 0;
		LastAccess la = null;
		JSONObject jsonObj=new JSONObject();
		JSONArray ja = new JSONArray();
		try
		{
			for(int i = 0 ; i < iSize ; i++){
				JSONObject jso = new JSONObject();
				ua = (UserAccount)ual.alUserAccount.get(i);
				// Filters the loaded page by state. Empty passes everyone; enable and disable
				// compare the enable text with true or false, ignoring case; expired and
				// notexpired let through accounts whose m_UserModule is null as well as those that
				// match isExpired.
				if(state.equals("")
						|| ((!state.equals("enable") || ua.enable.toLowerCase().equals("true"))
						&& (!state.equals("disable") || ua.enable.toLowerCase().equals("false"))
						&& (!state.equals("expired") || ua.m_UserModule == null || ua.m_UserModule.isExpired())
						&& (!state.equals("notexpired") || ua.m_UserModule == null || !ua.m_UserModule.isExpired())) ){

				// The usertype parameter narrows the list further. USER, DOMAINADMIN and
				// SYSTEMADMIN require that exact usertype string, ORGADMIN requires
				// isEnterpriseMananger, DEPTADMIN requires at least one managed department, and
				// any other value applies no type filter.
				if(UserAccount.usertype_USER.equalsIgnoreCase(usertype)){
					if(ua!=null && !ua.usertype.equals(UserAccount.usertype_USER)){
						continue;						
					}
				}else if(UserAccount.usertype_DOMAINADMIN.equalsIgnoreCase(usertype)){
					if(ua!=null && !ua.usertype.equals(UserAccount.usertype_DOMAINADMIN)){
						continue;						
					}
				}else if(UserAccount.usertype_SYSTEMADMIN.equalsIgnoreCase(usertype)){
					if(ua!=null && !ua.usertype.equals(UserAccount.usertype_SYSTEMADMIN)){
						continue;						
					}
				}else if(UserAccount.usertype_ORGADMIN.equalsIgnoreCase(usertype)){
					if(ua!=null && !ua.isEnterpriseMananger()){
						continue;						
					}
				}else if(UserAccount.usertype_DEPTADMIN.equalsIgnoreCase(usertype)){
					if(ua!=null){
						ArrayList managedDept = ua.getManagedOrg_d();
						if(managedDept==null || managedDept.size()<1){
							continue;
						}
					}				
				}
				
				// Callers that match the ORGADMIN and DEPTADMIN check never see domain
				// administrators in the list, even when init returned them.
				if(userinfo.account.isUserType(UserAccount.usertype_ORGADMIN+UserAccount.usertype_DEPTADMIN) && ua!=null && ua.isUserType(UserAccount.usertype_DOMAINADMIN) ){
					continue;
				}

				// igUserNum counts only entries that passed every filter, so it can be smaller
				// than the total reported from m_iCurTotalUser.
				igUserNum++;
				 // A quota total switches to -1 the first time an account has a zero or negative
				 // limit, and the >= 0 guard then keeps it there. For example, limits 100, 200, 0,
				 // 50 give 100, 300, -1, -1.
				 if(igmax_mailbox_size>=0){
					 if(ua.max_mailbox_size > 0){
						 igmax_mailbox_size += ua.max_mailbox_size;
					 }else{
						 igmax_mailbox_size = -1;
					 }
				 }
				 if(igmax_mailbox_msgs>=0){
					 if(ua.max_mailbox_msgs > 0){
						 igmax_mailbox_msgs += (long) ua.max_mailbox_msgs;
					 }else{
						 igmax_mailbox_msgs = -1;
					 }
				 }
				jso.put("name", ua.username);
				jso.put("domain", ua.m_domain);
				boolean isSystemUser = false;
				if(UserAccount.isSystemUser(ua.m_domain,ua.username)){
					isSystemUser = true;
				}
				jso.put("isSystemUser", isSystemUser);
				jso.put("firstName", ua.m_UserProfile.first_name);
				
		      if(ua.m_UserDepartments!=null){
				jso.put("department", ua.m_UserDepartments.getDepartmentNames());
		      }
				// Usage is read from a usedspace file under the account's suit path; its byte and
				// message counts feed both this entry and the running totals.
				String strUSPath = UserAccount.getSuitUserPath(ua.username,ua.m_domain)+SysConts.FILE_SEPARATOR+"usedspace"; 

				us = UserAccountAdmin.getUserSpace(strUSPath);
				igUsedSize = igUsedSize+us.iUsedSize_byte;
				igUsedMsg = igUsedMsg+us.iMsgNum;
		   		la = LastAccess.getLastAccess(ua);
		   		// Shows the allocated size in megabytes from Util.k2m with the localized unit,
		   		// then the formatted used bytes in parentheses; the message counts use the same
		   		// allocated(used) layout.
		   		jso.put("allocatedUsedSpace", Util.k2m(ua.max_mailbox_size) + ms.resource.getString("common.m") + "(" + Util.formatbytesString(us.iUsedSize_byte) + ")");
				jso.put("allocatedUsedMsgs", ua.max_mailbox_msgs + "(" + us.iMsgNum + ")");
				// Prints the localized last-access time when one is known and the access type in
				// parentheses; each part falls back to an empty string when there is no LastAccess
				// record or time.
				jso.put("lastAccessTime", (la!=null&&la.m_dTime!=null?Util.formatDateI18n(la.m_dTime,ms.lang):"") + "(" + (la!=null?la.m_sType:"") + ")");
				jso.put("modifyTime", Util.formatDateI18n(ua.ModifyTime, ms.lang));
				jso.put("createTime", Util.formatDateI18n(Util.getDateFromLong(ua.m_UserModule.createtime), ms.lang));
				jso.put("isExpired", ua.m_UserModule.isExpired());
				
				ja.put(jso);
				}
			}
			// total echoes the list's own count from init, while items holds only the filtered
			// entries. An exception while building leaves jsonObj partly filled, and whatever it
			// holds is still written.
			jsonObj.put("ret_code", 0);
			jsonObj.put("total", ual.m_iCurTotalUser);
			jsonObj.put("items", ja);
			jsonObj.put("igUserNum", igUserNum);
			// The total quota is cast to int before k2m, and -1 flows through when any counted
			// account had no positive limit.
			jsonObj.put("totalAllocatedUsedSpace", Util.k2m((int)igmax_mailbox_size) + ms.resource.getString("common.m") + "(" + Util.formatbytesString(igUsedSize) + ")");
			jsonObj.put("totalAllocatedUsedMsgs", igmax_mailbox_msgs + "(" + igUsedMsg + ")");
		} catch (Exception e) {
			e.printStackTrace();
		}
		response.getWriter().write(jsonObj.toString());	
	}
	
	/**
	 * Supplies the data for a new-user form: the domains the caller may use and the group accounts
	 * offered for membership. Failures are swallowed and the partly built object is still written.
	 */
	public static void newUser(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException{
		MailSession ms = WebUtil.getms(request, response);
		if (ms == null) {
			AjaxUtil.ajaxFail(request, response, "info.nologin", null);
			return;
		}
		UserInfo userinfo = ms.userinfo;
		if(userinfo == null){
			AjaxUtil.ajaxFail(request, response, "info.loginfail", null);
			return;
		}
		JSONObject jsonObj=new JSONObject();
		JSONArray ja = new JSONArray();
		JSONArray ja2 = new JSONArray();
		Hashtable hsDomains = MessageAdmin.getAllDomainList();
		Enumeration domainEnum = hsDomains.elements();
		Domain domain = null;
		try
		{	
			while (domainEnum.hasMoreElements())
			{
				domain = (Domain) domainEnum.nextElement();
				// Domain administrators see only their own domain, compared without regard to
				// case; everyone else gets every domain, in the table's enumeration order.
				if(userinfo.account.isUserType(UserAccount.usertype_DOMAINADMIN) && !userinfo.domain.equalsIgnoreCase(domain.DomainName)){
					continue;
				}
				JSONObject jso = new JSONObject();
				jso.put("domain", domain.DomainName);
				ja.put(jso);
			}
			UserAccountList ual = new UserAccountList();	
			// Group candidates come from the caller's domain for domain administrators and from
			// all domains otherwise, in a single page of up to 100000 entries.
			if(userinfo.account.isUserType(UserAccount.usertype_DOMAINADMIN)){
				ual.init(userinfo.domain,1,"",0,100000,0,null,null,null,null);
			}else{
				ual.init("",1,"",0,100000,0,null,null,null,null);
			}
			ja2 = getUaGroupArr(ual,null).getJSONArray("groups");
			jsonObj.put("ret_code", 0);
			jsonObj.put("domainArr", ja);
			jsonObj.put("uaGroupArr", ja2);
		} catch (Exception e) {
		}
		response.getWriter().write(jsonObj.toString());
	}
	
	/**
	 * Turns a loaded account list into group choices. Only accounts with a non-null m_Group become
	 * entries, each holding its address, an HTML-escaped display name and the group's real name.
	 * When curUserAccount is given, the 'group' value also collects the addresses of every group
	 * whose belongtome accepts it, separated by ';'; with null that value stays empty.
	 */
	private static JSONObject getUaGroupArr(UserAccountList ual,String curUserAccount){
		JSONArray ja = new JSONArray();
		UserAccount uaGroup = null;
		int iSize = ual.alUserAccount.size();
		String strUserAccount = "";
		String strUserShowName = "";
		String realName = "";
		JSONObject jsonObj=new JSONObject();
		try{
			JSONObject jso2 = null;
			String group = "";
			for(int i=0;i<iSize;i++){
				jso2 = new JSONObject();
				uaGroup = (UserAccount) ual.alUserAccount.get(i);
				strUserAccount = uaGroup.getEmailAddress();
				strUserShowName = "";
				if(uaGroup.m_Group!=null){
					realName = uaGroup.m_Group.realname;
					// The display name prefers the group's real name and falls back to the
					// profile's first name; either is followed by the address in angle brackets.
					if(uaGroup.m_Group.realname!=null && !uaGroup.m_Group.realname.equals("")){
						strUserShowName = uaGroup.m_Group.realname+" <"+uaGroup.getEmailAddress()+">";
					}else{
						strUserShowName = uaGroup.m_UserProfile.first_name+" <"+uaGroup.getEmailAddress()+">";
					}
					if(curUserAccount!=null && uaGroup.m_Group!=null && uaGroup.m_Group.belongtome(curUserAccount)){
						// Appending ';' and then stripping a leading one keeps separators off the
						// ends: a first match 'a' gives 'a', and a second match 'b' gives 'a;b'.
						group += ";"+strUserAccount;
						if(group.startsWith(";")){
							group=group.substring(1);
						}
					}
					jso2.put("account", strUserAccount);
					jso2.put("showName", Util.htmlspecialchars(strUserShowName, false, true));
					jso2.put("realName", realName);
					ja.put(jso2);
				}
			}
			jsonObj.put("groups", ja);
			jsonObj.put("group", group);
		}catch (Exception e){
			e.printStackTrace();
		}
		return jsonObj;
	}
	
	/**
	 * Creating an account is open to system, security and domain administrators and to
	 * organization managers; the save itself is handed to EditUserAccount.save with the same
	 * arguments that update uses.
	 */
	public static void add(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException{
		MailSession ms = WebUtil.getms(request, response);
		if (ms == null) {
			AjaxUtil.ajaxFail(request, response, "info.nologin", null);
			return;
		}
		UserInfo userinfo = ms.userinfo;
		if(userinfo == null){
			AjaxUtil.ajaxFail(request, response, "info.loginfail", null);
			return;
		}
		if(!userinfo.account.isUserType(UserAccount.usertype_SYSTEMADMIN+UserAccount.usertype_SECBM+UserAccount.usertype_DOMAINADMIN)&&!userinfo.account.isOrganizationManager()){
			AjaxUtil.ajaxFail(request, response, "info.notright", null);
			return;
		}
		EditUserAccount.save(true,request,response);
	}
	
	/**
	 * After the session checks, this hands the request to the same EditUserAccount.save call that
	 * add uses.
	 */
	public static void update(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException{
		MailSession ms = WebUtil.getms(request, response);
		if (ms == null) {
			AjaxUtil.ajaxFail(request, response, "info.nologin", null);
			return;
		}
		UserInfo userinfo = ms.userinfo;
		if(userinfo == null){
			AjaxUtil.ajaxFail(request, response, "info.loginfail", null);
			return;
		}
		EditUserAccount.save(true,request,response);
	}
	
	/**
	 * Deletes one or more accounts, named by repeated username parameters, in the given domain. It
	 * then logs the request and replies according to the result code from
	 * UserAccountAdmin.deleteUser.
	 */
	public static void delete(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException{
		MailSession ms = WebUtil.getms(request, response);
		if (ms == null) {
			AjaxUtil.ajaxFail(request, response, "info.nologin", null);
			return;
		}
		UserInfo userinfo = ms.userinfo;
		if(userinfo == null){
			AjaxUtil.ajaxFail(request, response, "info.loginfail", null);
			return;
		}
		if(!userinfo.account.isUserType(UserAccount.usertype_SYSTEMADMIN+UserAccount.usertype_SECBM+UserAccount.usertype_DOMAINADMIN)&&!userinfo.account.isOrganizationManager()){
			AjaxUtil.ajaxFail(request, response, "info.notright", null);
			return;
		}
		
		String domain = request.getParameter("domain");
		domain = Util.formatRequest(domain, MailMain.s_os, SysConts.New_InCharSet);
		
		String[] str_values = request.getParameterValues("username");
		// A domain administrator is refused as soon as one name carries an '@' followed by a
		// domain other than their own; names without '@' are not checked here.
		for(int i = 0; str_values != null && i < str_values.length; i++){
			int iIndex = str_values[i].indexOf("@");
			if(userinfo.account.isUserType(UserAccount.usertype_DOMAINADMIN) && iIndex != -1 && !userinfo.domain.equalsIgnoreCase(str_values[i].substring(iIndex+1))){
				AjaxUtil.ajaxFail(request, response, "info.notright", null);
				return;
			}
		}
		
		int delInfoCode = UserAccountAdmin.deleteUser(domain, str_values);
		
		// Picks one of two log texts by comparing the configured log language with
		// TMConfig.LOG_LANGUAGE_CHINESE; the entry lists every requested name joined with the
		// domain.
		if (ServerConf.i_LOG_LANGUAGE != TMConfig.LOG_LANGUAGE_CHINESE){
			MailMain.s_log.log(ms.session_id, 2, 12050, new StringBuilder("删除用户(").append(Util.getStringForArray(str_values)).append("@").append(domain).append(")").toString());//删除用户
		}
		else {
			MailMain.s_log.log(ms.session_id, 2, 12050, new StringBuilder("delete user(").append(Util.getStringForArray(str_values)).append("@").append(domain).append(")").toString());//删除用户
		}
		
		if(delInfoCode==0){
			AjaxUtil.ajaxSuccess(request, response ,"delsuccess", null);
		}else if(delInfoCode==1){
			AjaxUtil.ajaxFail(request, response, "delfail", null);
		}
	}
	
	/**
	 * Renames an account within its domain after permission and input checks. The work is done by
	 * makeChangeUserAccount, and its numeric result is mapped to a message key.
	 */
	public static void changeUserName(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException{
		MailSession ms = WebUtil.getms(request, response);
		if (ms == null) {
			AjaxUtil.ajaxFail(request, response, "info.nologin", null);
			return;
		}
		UserInfo userinfo = ms.userinfo;
		if(userinfo == null){
			AjaxUtil.ajaxFail(request, response, "info.loginfail", null);
			return;
		}
		if(!userinfo.account.isUserType(UserAccount.usertype_SYSTEMADMIN+UserAccount.usertype_SECBM+UserAccount.usertype_DOMAINADMIN)&&!userinfo.account.isOrganizationManager()){
			AjaxUtil.ajaxFail(request, response, "info.notright", null);
			return;
		}
		
		String domain = request.getParameter("domain");
		domain = Util.formatRequest(domain, MailMain.s_os, SysConts.New_InCharSet);

		String username = request.getParameter("username");
		username = Util.formatRequest(username, MailMain.s_os, SysConts.New_InCharSet);
		// Both names are lower-cased before they are compared, so a rename that changes only
		// letter case counts as the same name and is refused below.
		username = username.toLowerCase();
		
		String newusername = request.getParameter("newusername");
		newusername = Util.formatRequest(newusername, MailMain.s_os, SysConts.New_InCharSet);
		newusername = newusername.toLowerCase();
		
		// Domain administrators may rename only inside their own domain. The domain and the old
		// username must both pass isPathSegment, because makeChangeUserAccount uses them as
		// directory names.
		if((userinfo.account.isUserType(UserAccount.usertype_DOMAINADMIN) && !userinfo.domain.equalsIgnoreCase(domain))
				|| !WS_UserAdminServer.isPathSegment(domain) || !WS_UserAdminServer.isPathSegment(username)){
			AjaxUtil.ajaxFail(request, response, "info.notright", null);
			return;
		}
		
		if(newusername.equals("")){			
			if (ServerConf.i_LOG_LANGUAGE != TMConfig.LOG_LANGUAGE_CHINESE){
				MailMain.s_ApiLog.log("0", 4, 12053, "新用户名为空");//新用户名为空
			}
			else
			{
				MailMain.s_ApiLog.log("0", 4, 12053, "new useraccount is empty");
			}
			AjaxUtil.ajaxFail(request, response ,"info.sefail", null);
			return;
		}
		
		if(username.equals(newusername)){			
			if (ServerConf.i_LOG_LANGUAGE != TMConfig.LOG_LANGUAGE_CHINESE){
				MailMain.s_ApiLog.log("0", 4, 12054, new StringBuilder("新旧用户名相同(").append(username).append("@").append(domain).append(")").toString());//新旧用户名相同
			}
			else
			{
				MailMain.s_ApiLog.log("0", 4, 12054, new StringBuilder("useraccount username is same with old(").append(username).append("@").append(domain).append(")").toString());
			}
			AjaxUtil.ajaxFail(request, response ,"info.sefail", null);
			return;
		}
		
		// The log entry is written after the attempt, whatever its outcome.
		int iRet = makeChangeUserAccount(username,domain,newusername);
		if (ServerConf.i_LOG_LANGUAGE != TMConfig.LOG_LANGUAGE_CHINESE){
			MailMain.s_ApiLog.log("0", 4, 12050, new StringBuilder("修改用户名(").append(username).append("@").append(domain).append(")").toString());//修改用户名
		}
		else
		{
			MailMain.s_ApiLog.log("0", 4, 12050, new StringBuilder("change useraccount username(").append(username).append("@").append(domain).append(")").toString());
		}
				
		String strReturn = "";
		// Result codes are 0 for success, 1 for an invalid new name, 2 when the old account is
		// missing and 3 when the new name is taken. Codes of 4 or more come from save or rename
		// failures, and all of them share the generic failure key.
		if (iRet == 0) {			
			AjaxUtil.ajaxSuccess(request, response ,"info.suasuccess", null);
		} else if (iRet == 1) {			
			AjaxUtil.ajaxFail(request, response ,"info.sefail", null);
		} else if (iRet == 2) {
			AjaxUtil.ajaxFail(request, response ,"info.usernotexist", null);
		} else if (iRet == 3) {
			AjaxUtil.ajaxFail(request, response ,"info.newusernameexist", null);
		} else if (iRet >=4 ){
			AjaxUtil.ajaxFail(request, response ,"info.sefail", null);
		}
	}

	/**
	 * Performs a rename in a fixed order. It validates the new name, requires that the old mailbox
	 * directory exists and the new one does not, renames the directory, then loads and saves the
	 * account. Last, it updates the organization, address-book, search and group data that still
	 * hold the old address. Once the directory move and the account load succeed, those later
	 * updates run whatever saveProfile returned.
	 */
	private static int makeChangeUserAccount(String username,String domain,String newusername){
		if(null==newusername||null==username||null==domain){
			return 0;
		}
		newusername = newusername.toLowerCase();
		String strReturn = null;
		int iRet = 0;
		// Code 1 is returned before anything on disk is touched when checkNameVaild rejects the
		// new name.
		if(!Util.checkNameVaild(newusername))
		{
			iRet = 1;
	     return iRet;	
		}	
		
		//判断用户是否存在
		if(!UserAccountAdmin.existUserPath(domain, username))
		{						
			iRet = 2;
			return iRet;			
		}		
		if(UserAccountAdmin.existUserPath(domain,newusername))//新用户名的目录存在
		{						
			iRet = 3;
			return iRet;			
		}
		
		//修改用户目录名称
		String userDir=MailMain.s_config.getMailDirPath()+System.getProperty("file.separator")+domain;
		// Both paths sit under the mail directory and the domain, so the move is a single rename
		// of the user's folder to the new name.
		File file=new File(userDir+System.getProperty("file.separator")+username);

		File userFile=new File(userDir+System.getProperty("file.separator")+newusername);
		
		//使用java提供的File类中的renameTo()方法对其进行重命名
		try
		{
			// A failed first rename sets code 5, and the retry loop clears it to 0 only if a later
			// attempt succeeds. After three failed retries the method returns 5 with nothing else
			// changed.
			if(!file.renameTo(userFile)){
				iRet = 5;
				
				// retry the rename up to three times, two seconds apart
				int num=3;
				String lock = new String();
				synchronized(lock){
					while(num>0)
						{
							try
							{
								// Each pass sleeps before it retries, so three failures hold the
								// request for about six seconds.
								Thread.sleep(2000);
								num=num-1;
								if(file.renameTo(userFile)){
									iRet=0;
									break;
								}
							}
							catch(Exception ex)
							{
								ex.printStackTrace();
								continue;
							}
						}
					
					}
				}else iRet=0;		
		}
		catch(Exception e){
			e.printStackTrace();
			iRet = 5;
			return iRet;
		}
		
		if(iRet == 5){
			return iRet;
		}
						
		//修改用户基本信息
		UserAccount ua = null;
		// With ServerConf.i_AUTHTYPE equal to 0, the record is looked up by the old name and only
		// newusername is set. Otherwise it is looked up under the new name, which now matches the
		// moved directory, and both username and newusername are set.
		if (ServerConf.i_AUTHTYPE==0){
			
			ua = UserAccountAdmin.getUserAccount(domain, username);
			// If the record cannot be loaded, the directory is renamed back and 5 is returned, so
			// the mailbox returns to the old name when that reverse rename succeeds.
			if (ua == null){
				userFile.renameTo(file);
				return 5;
			}
			ua.newusername = newusername;
		}
		else
		{
			ua = UserAccountAdmin.getUserAccount(domain,newusername);
			if (ua == null){
				userFile.renameTo(file);
				return 5;
			}
			ua.newusername = newusername;
			ua.username = newusername;
		}
		try{
		  if ( ua != null)
		  {		   
		    // The result of saveProfile becomes the return code, and an exception here gives 4;
		    // the steps below run in either case.
		    iRet = ua.saveProfile(true,true);
		  }
		}catch (Exception e)
        {
	        e.printStackTrace();
	        iRet = 4;
        }
		
		OrgUserList oul = OrgUserList.getOrgUserList();
		// The organization entry is found by the account's department ids and the old address,
		// then given the new address. With the database data type only that entry is written;
		// otherwise the whole OrgUserList is saved, even when no entry was found.
		OrgUser ou = ua.m_UserDepartments != null ? oul.findOrgUser(ua.m_UserDepartments.getDepartmentIds(), username + "@" + domain) : null;
		if (ou != null){
			ou.UserAccount = newusername + "@" + domain;
		}
		if(AddressList.dataType != null && !"".equals(AddressList.dataType) && "database".equals(AddressList.dataType)){
			if (ou != null){
				OrgUserManagerImpl.getInstance().updataOrgUser(ou);
			}
		}else{
			oul.save();
		}
		// The old address is removed from the system address search index before the public and
		// domain address books are updated.
		AddressBookSearchDB.delete(username + "@" + domain,AddressBookBean.ADDRESS_TYPE_SYS);
		//修改公共地址薄关联数据
		Address addr = null;
		
		String dataType = AddressList.dataType;
		AddressList addrlist = UserAddrBook.getPublicAddresslist();
		if(addrlist != null){
			addr = addrlist.findAddress_email(username + "@" + domain);
		}
		// In the public address book, the matching entry takes the new address and is stored to
		// the database or the list file depending on the data type. Its search record is then
		// rebuilt, using the department name and sort number from the organization entry when one
		// exists.
		if (addr != null){
			addr.EmailAddress = newusername + "@" + domain;
			
			if (dataType.equals("database")){
				AddressFolderManagerImpl.getInstance().updateAddress(addr);
			}else{
				addrlist.save();
			}
			
			OrgMain org = OrgMain.getOrgMain();
			Department dept = ou != null ? org.findDepartment(ou.DepartmentFullId) : null;
			String deptName = "";
			if (dept != null){
				deptName = dept.getFullName();
			}
			int sortNo = 0;
			if (ou != null){
				sortNo = ou.SortNo;
			}
			AddressBookBean abb = new AddressBookBean();
			abb.type = AddressBookBean.ADDRESS_TYPE_SYS;
			abb.setUserAccount(addr.m_id);
			abb.setAccount(domain);
			abb.setName(addr.Name);
			abb.setAddress(addr.EmailAddress);
			abb.setSortno(sortNo);
			abb.setOrgname(deptName);
			AddressBookSearchDB.update(abb);
			
			// A second update call replaces the old address with the new one for the same entry
			// id; the list's page cache is then cleared so later reads see the change.
			AddressBookSearchDB.update(addr.m_id, username + "@" + domain, addr.EmailAddress, addr.EmailAddress,false);
			addrlist.cleanCachePage();
		}
		//修改域地址薄关联数据
		addrlist = new AddressList();
		addrlist.init(domain, null, "domain");
		addr = addrlist.findAddress_email(username + "@" + domain);
		if (addr != null){
			addr.EmailAddress = newusername + "@" + domain;
			
			if (dataType.equals("database")){
				AddressFolderManagerImpl.getInstance().updateAddress(addr);
			}else{
				addrlist.save();
			}
			
			AddressBookSearchDB.update(addr.m_id, username + "@" + domain, addr.EmailAddress, addr.EmailAddress,false);
			addrlist.cleanCachePage();
		}
		{
			UserAccountList ual = new UserAccountList();
			// Group accounts to scan come from the renamed account's domain when it is a domain
			// administrator, and from all domains otherwise. An init failure only prints the stack
			// trace and leaves the list as it was loaded.
			if(ua.isUserType(UserAccount.usertype_DOMAINADMIN)){
				try {
		        	ual.init(domain, 1, "", 0, 100000, 0, null, null, null, null);
	            } catch (Exception e) {
		            e.printStackTrace();
	            }
			}else{
				try {
		        	ual.init("", 1, "", 0, 100000, 0, null, null, null, null);
	            } catch (Exception e) {
		            e.printStackTrace();
	            }
			}
			UserAccount gua = null;
			for (int i=0; i<ual.alUserAccount.size(); i++){
				UserAccount uaGroup = (UserAccount)ual.alUserAccount.get(i);
	        	// Each account is reloaded so its current m_Group is used; only accounts that have
	        	// a group get their member list rewritten.
	        	gua = UserAccountAdmin.getUserAccount(uaGroup.m_domain, uaGroup.username);
	        	if(gua != null && gua.m_Group != null){
	        	  Group group = new Group();
	        	  group.users = gua.m_Group.users.replaceAll("(?<=^|[;,])\\s*" + java.util.regex.Pattern.quote(username + "@" + domain) + "\\s*(?=[;,]|$)", newusername + "@" + domain);
	        	  group.username = gua.username;
	        	  group.domain = gua.m_domain;
	        	  // saveExtendUsers stores a fresh Group that carries only the owner's name, the
	        	  // domain and the rewritten users.
	        	  group.saveExtendUsers();
	        	}
	        }
		}
        
        return iRet;
	}
	
	/**
	 * Returns every account's first name and address, loaded with init type 2 across all domains.
	 * A failing entry is skipped after its stack trace is printed, and if init or the write fails,
	 * no reply body is written at all.
	 */
	public static void getAllUserList_simple(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException{
		MailSession ms = WebUtil.getms(request, response);
		if (ms == null) {
			AjaxUtil.ajaxFail(request, response, "info.nologin", null);
			return;
		}
		if(ms.userinfo == null){
			AjaxUtil.ajaxFail(request, response, "info.loginfail", null);
			return;
		}
		UserAccountList ual = new UserAccountList();
		try {
        	ual.init("", 2, "", 0, 100000, 0, null, null, null, null);
            String firstname = null;
    		String useraccount = null;
    		
	        
	        List users = ual.alUserAccount;
	        UserAccount ua = null;
	        JSONObject jsonObj=new JSONObject();
	        JSONObject jso=new JSONObject();
	        JSONArray ja2 = new JSONArray();
	        if(users!=null){
	        	for (int i=0; i<users.size(); i++){
	        		try{
	        			ua = (UserAccount)users.get(i);
	        			jso = new JSONObject();
	        			firstname=ua.m_UserProfile.first_name;
	        			useraccount=ua.getEmailAddress();	        		     
	        			jso.put("firstname", firstname);
	        			jso.put("useraccount", useraccount);
	        			ja2.put(jso);
	        		}catch(Exception e){
	        			e.printStackTrace();
	        		}
	        	}
        	}
	        jsonObj.put("ret_code", 0);
	        jsonObj.put("users", ja2);
			response.getWriter().write(jsonObj.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
	}
	
	/**
	 * Loads one account's full settings, together with the caller's allowed domains and group
	 * choices. With the security module enabled only security administrators get through, and
	 * accounts that are only ordinary users are refused.
	 */
	public static void findByName(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException{
		MailSession ms = WebUtil.getms(request, response);
		if (ms == null) {
			AjaxUtil.ajaxFail(request, response, "info.nologin", null);
			return;
		}
		UserInfo userinfo = ms.userinfo;
		if(userinfo == null){
			AjaxUtil.ajaxFail(request, response, "info.loginfail", null);
			return;
		}
		if (SecAdmin.m_Sec.bEnable && !userinfo.account.isUserType(UserAccount.usertype_SECBM)){
			AjaxUtil.ajaxFail(request, response, "info.notright", null);
			return;
		}
		if(userinfo.account.isOnlyUserType(UserAccount.usertype_USER)){
			AjaxUtil.ajaxFail(request, response, "info.notright", null);
			return;
		}
		String strDomain = request.getParameter("domain");
		strDomain = Util.formatRequest(strDomain, MailMain.s_os, SysConts.New_InCharSet);
		
		String strUserName = request.getParameter("username");
		strUserName = Util.formatRequest(strUserName, MailMain.s_os, SysConts.New_InCharSet);
		
		UserAccount ua = null;
		// An account is looked up only when both domain and username are non-empty. Otherwise ua
		// stays null, and the reply carries an empty user object while the domain and group lists
		// are still filled.
		if(!strDomain.equals("") && !strUserName.equals("")){
			ua = UserAccountAdmin.getUserAccount(strDomain, strUserName);
		}
		UserAccountList ual = new UserAccountList();
		JSONObject jsonObj=new JSONObject();
		JSONObject jso=new JSONObject();
		JSONArray ja2 = new JSONArray();
		
		try
		{
			// The group candidate list is scoped as in newUser: the caller's own domain for domain
			// administrators, all domains otherwise.
			if(userinfo.account.isUserType(UserAccount.usertype_DOMAINADMIN)){
				ual.init(userinfo.domain,1,"",0,100000,0,null,null,null,null);
			}else{
				ual.init("",1,"",0,100000,0,null,null,null,null);
			}
			if(ua!=null){
				OrgUserList oul = OrgUserList.getOrgUserList();
				// Department membership is reloaded from OrgUserList by address, replacing
				// whatever m_UserDepartments held, before the department ids and names are read.
				if(oul != null){				    
				     ua.m_UserDepartments = oul.getUserDepartments(ua.getEmailAddress());
				}					
				if (ServerConf.SYSTEM_ENABLE_ORGANIZATION){
				     String strDepartmentId = "";
			         String strDepartmentName = "";
			         if(ua!=null){				    
			         	 if(ua.m_UserDepartments!=null){
					 strDepartmentId = ua.m_UserDepartments.getDepartmentIds();
					 strDepartmentName = ua.m_UserDepartments.getDepartmentNames();
				    	 }
				     }else if(userinfo.account.isOrganizationManager() && !userinfo.account.isUserType(UserAccount.usertype_SYSTEMADMIN) && !userinfo.account.isUserType(UserAccount.usertype_DOMAINADMIN)){
					strDepartmentId = userinfo.account.m_UserDepartments.getDepartmentIds();
					strDepartmentName = userinfo.account.m_UserDepartments.getDepartmentNames();
				     }
				     if (strDepartmentId != null && strDepartmentName != null){
					jso.put("departmentid", strDepartmentId);
					jso.put("departmentname", strDepartmentName);
				     }
				}

				jso.put("username", ua.username);
				jso.put("domain", ua.m_domain);
				jso.put("first_name", ua.m_UserProfile.first_name);
				// the stored password is not given out; the form's empty one keeps it
				jso.put("password", "");
				String encodetype = "inner";
				// encodetype reports only whether the stored value starts with the {md5} prefix,
				// so the reply shows the scheme without the value itself.
				if(ua.getPassword().startsWith("{md5}")){
				    encodetype = "md5";
				}
				jso.put("encodetype", encodetype);
				jso.put("userPath", ua.getSuitUserPath());
				jso.put("enable", ua.enable);
				jso.put("enable_imap4", ua.enable_imap4);
				jso.put("enable_localdomain", ua.enable_localdomain);
				jso.put("enable_pop3", ua.enable_pop3);
				jso.put("enable_sms", ua.enable_sms);
				jso.put("enable_mms", ua.m_UserModule.enable_mms);				
				jso.put("enable_smtp", ua.enable_smtp);
				jso.put("enable_webaccess", ua.enable_webaccess);				
				jso.put("beSystemAccount", ua.beSystemAccount);
				jso.put("enable_rcpt_localdomain", ua.m_UserModule.enable_rcpt_localdomain);
				jso.put("disable_pop3_delete", ua.m_UserModule.disable_pop3_delete);
				jso.put("default_savedraft", ua.m_UserModule.default_savedraft);
				jso.put("save_client_sentmail", ua.m_UserModule.save_client_sentmail);              
				jso.put("alias", ua.m_UserModule.alias);
				jso.put("bindnetwork", ua.m_UserModule.bindnetwork);
				jso.put("expiredtime", ua.m_UserModule.expiredtime);
				jso.put("sendmail_freq", ua.m_UserModule.sendmail_freq);
				jso.put("sendsms_freq", ua.m_UserModule.sendsms_freq);
				jso.put("sendmms_freq", ua.m_UserModule.sendmms_freq);
				jso.put("wm_viewsrc", ua.m_UserModule.wm_viewsrc);
				jso.put("fm_enable", ua.m_UserModule.fm_enable);								
				jso.put("pop3_force_delete", ua.m_UserModule.pop3_force_delete);
				jso.put("disable_changepwd", ua.m_UserModule.disable_changepwd);
				jso.put("disable_profile", ua.m_UserModule.disable_profile);
				jso.put("enable_editalias", ua.m_UserModule.enable_editalias);
				jso.put("disable_pop3agent", ua.m_UserModule.disable_pop3agent);			
				jso.put("enable_multipop", ua.m_UserModule.enable_multipop);
				jso.put("disable_autoforward", ua.m_UserModule.disable_autoforward);
				jso.put("disable_autoreply", ua.m_UserModule.disable_autoreply);
				jso.put("disable_publicaddressbook", ua.m_UserModule.disable_publicaddressbook);
				jso.put("disable_personaladdressbook", ua.m_UserModule.disable_personaladdressbook);
				jso.put("disable_bulletin", ua.m_UserModule.disable_bulletin);				
				jso.put("enable_groupsend", ua.m_UserModule.enable_groupsend);				
				jso.put("disable_note", ua.m_UserModule.disable_note);				
				jso.put("disable_relay", ua.m_UserModule.disable_relay);
				jso.put("disable_webmail_delete", ua.m_UserModule.disable_webmail_delete);
				jso.put("enable_view_archive", ua.m_UserModule.enable_view_archive);
				jso.put("only_view_self_archive", ua.m_UserModule.only_view_self_archive);				
				jso.put("enable_bookmark", ua.m_UserModule.enable_bookmark);
				jso.put("enable_scheduler", ua.m_UserModule.enable_scheduler);
				jso.put("oid", ua.m_UserModule.oid);
				jso.put("DN", ua.m_UserModule.DN);
				jso.put("OU", ua.m_UserModule.OU);
				jso.put("fm_size", ua.m_UserModule.fm_size);
				jso.put("fm_upload_size", ua.m_UserModule.fm_upload_size);
				jso.put("lf_upload_size", ua.m_UserModule.lf_upload_size);
				jso.put("max_rcpts", ua.m_UserModule.max_rcpts);
				// max_sendmail_size here and max_mailbox_size below pass through Util.k2m, while
				// the other size fields are sent as stored.
				jso.put("max_sendmail_size", Util.k2m(ua.m_UserModule.max_sendmail_size));
				jso.put("wm_max_attachment_size", ua.m_UserModule.wm_max_attachment_size);
				jso.put("clean_spamvirus_interval", ua.m_UserModule.clean_spamvirus_interval);
				jso.put("composer_autosave_interval", ua.m_UserModule.composer_autosave_interval);
				jso.put("composer_disable", ua.m_UserModule.composer_disable);
				jso.put("disable_fy", ua.m_UserModule.disable_fy);
				jso.put("clean_mail_interval", ua.m_UserModule.clean_mail_interval);
				jso.put("clean_mail_interval_send", ua.m_UserModule.clean_mail_interval_send);				
				jso.put("default_language", ua.m_UserModule.default_language);
				jso.put("default_composecharset", ua.m_UserModule.default_composecharset);
				jso.put("usertype", ua.usertype);
				jso.put("clusternodeid", ua.clusternodeid);
				// sec_class is included only when the security module is enabled.
				if (SecAdmin.m_Sec.bEnable){
					jso.put("sec_class", ua.m_UserModule.sec_class);
				}
				String curUserAccount = "";
				curUserAccount = ua.getEmailAddress();
				try{
					// Passing this account's address makes getUaGroupArr also return the
					// ';'-joined list of groups that contain it. The groups array itself is read
					// from a second call below, made with no account.
					JSONObject jsonGroup = getUaGroupArr(ual,curUserAccount);
					jso.put("group", jsonGroup.get("group"));
				}catch (Exception e) {
					e.printStackTrace();
				}
				
				jso.put("max_mailbox_size", Util.k2m(ua.max_mailbox_size));
				jso.put("max_mailbox_msgs", ua.max_mailbox_msgs);
				
				jso.put("telephone", ua.m_UserProfile.telephone);
				jso.put("mobile", ua.m_UserProfile.mobile);
				jso.put("fax", ua.m_UserProfile.fax);
				jso.put("postalcode", ua.m_UserProfile.postalcode);
				jso.put("country", ua.m_UserProfile.country);
				jso.put("state_province", ua.m_UserProfile.state_province);
				jso.put("city", ua.m_UserProfile.city);
				jso.put("organization", ua.m_UserProfile.organization);
				jso.put("department", ua.m_UserProfile.department); 				
				jso.put("position", ua.m_UserProfile.position); 			
				jso.put("sortno", ua.m_UserProfile.iSortno); 				
				jso.put("address", ua.m_UserProfile.address);
                jso.put("sec_email", ua.m_UserProfile.sec_email);
				
				jso.put("enable_xmpp", ua.m_UserModule.enable_xmpp);
				jso.put("xmpp_disable_sendmessage", ua.m_UserModule.xmpp_disable_sendmessage);
				jso.put("xmpp_send_file_size", ua.m_UserModule.xmpp_send_file_size);
				jso.put("xmpp_create_groupchat", ua.m_UserModule.xmpp_create_groupchat);
				jso.put("xmpp_enable_remotecontrol", ua.m_UserModule.xmpp_enable_remotecontrol);
				jso.put("xmpp_enable_videochat", ua.m_UserModule.xmpp_enable_videochat);
				jso.put("xmpp_enable_audeochat", ua.m_UserModule.xmpp_enable_audeochat);
				jso.put("xmpp_enable_offlinefile", ua.m_UserModule.xmpp_enable_offlinefile);
				jso.put("withdraw_flag", ua.m_UserModule.withdraw_flag);
				jso.put("disable_sendmail_bysmtp", ua.m_UserModule.disable_sendmail_bysmtp);
				jso.put("only_pop3_days", new Integer(ua.m_UserModule.only_pop3_days));
				jso.put("pop3_only_rcvfromtime", ua.m_UserModule.pop3_only_rcvfromtime);
				
				jso.put("ldap_dn", ua.m_UserModule.ldap_dn);
				jso.put("turbogate_mail_monitor", ua.m_UserModule.turbogate_mail_monitor);
				jso.put("turbogate_spam_manager", ua.m_UserModule.turbogate_spam_manager);
				jso.put("turbogate_approver", ua.m_UserModule.turbogate_approver);
				jso.put("turbogate_archive_manager", ua.m_UserModule.turbogate_archive_manager);
			
				ArrayList list = new ArrayList();
				// Organization administrators are read with the enterprise right, and everyone
				// else with the department right.
				if (ua.isUserType(UserAccount.usertype_ORGADMIN))
				{
					list = ua.getManagedOrgList(OrgUser.ManageRight_Str_ENTERPRISE);

				}
				else
				{
					list = ua.getManagedOrgList(OrgUser.ManageRight_Str_DEPARTMENT);
				}
				OrgMain org = OrgMain.getOrgMain();
				Department dept = null;
				String manageOrg = "";			
				// For organization administrators the text lists enterprise names as ';/Name'
				// followed by department full names as ';Name'; department administrators get only
				// the department part. The leading separator is cut off below, so enterprise E and
				// department D give '/E;D'.
				if (ua.isUserType(UserAccount.usertype_ORGADMIN) && (list != null && list.size() > 0))
				{
					for (int j = 0; j < list.size(); j++)
					{
						dept = org.findDepartment((String) list.get(j));
						if (dept != null)
						{
							manageOrg += new StringBuilder(";/").append(dept.m_Enterprise.Name).toString();
						}
					}
					list = ua.getManagedOrgList(OrgUser.ManageRight_Str_DEPARTMENT);
					if (list != null && list.size() > 0)
					{
						for (int j = 0; j < list.size(); j++)
						{
							dept = org.findDepartment((String) list.get(j));
							if (dept != null)
							{
								manageOrg += new StringBuilder(";").append(dept.getFullName()).toString();
							}
						}
					}						
			    }
				else if (ua.isUserType(UserAccount.usertype_DEPTADMIN) && (list != null && list.size() > 0))
				{
					for (int j = 0; j < list.size(); j++)
					{
						dept = org.findDepartment((String) list.get(j));
						if (dept != null)
						{
							manageOrg += new StringBuilder(";").append(dept.getFullName()).toString();
						}
					}
				}
				if(manageOrg.length()>1){
					manageOrg = manageOrg.substring(1);
				}
				jso.put("manageOrg", manageOrg);
				jso.put("realusertype", ua.getUserType());
			}
			try{
				JSONObject jsonGroup = getUaGroupArr(ual,null);
				ja2 = jsonGroup.getJSONArray("groups");
			}catch (Exception e) {
				e.printStackTrace();
			}
			// The domain list follows the same own-domain rule as newUser.
			Hashtable hsDomains = MessageAdmin.getAllDomainList();
			Enumeration domainEnum = hsDomains.elements();
			Domain domain = null;
			JSONArray ja = new JSONArray();
			JSONObject json = null;
			while (domainEnum.hasMoreElements())
			{
				domain = (Domain) domainEnum.nextElement();
				if(userinfo.account.isUserType(UserAccount.usertype_DOMAINADMIN) && !userinfo.domain.equalsIgnoreCase(domain.DomainName)){
					continue;
				}
				json = new JSONObject();
				json.put("domain", domain.DomainName);
				ja.put(json);
			}	
			jsonObj.put("ret_code", 0);
			jsonObj.put("user", jso);
			jsonObj.put("domainArr", ja);
			jsonObj.put("uaGroupArr", ja2);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The reply is written even after an exception, holding whatever keys were set before it.
		response.getWriter().write(jsonObj.toString());
	}
	
	/**
	 * Runs UserUtil.dumpTxtUser2UtilDB within the request and replies with the failure key if it
	 * throws, or with the success key otherwise.
	 */
	public static void rebuildUserUtil(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException{
		MailSession ms = WebUtil.getms(request, response);
		if (ms == null) {
			AjaxUtil.ajaxFail(request, response, "info.nologin", null);
			return;
		}
		UserInfo userinfo = ms.userinfo;
		if(userinfo == null){
			AjaxUtil.ajaxFail(request, response, "info.loginfail", null);
			return;
		}
		try {
	        UserUtil.dumpTxtUser2UtilDB();
        } catch (Exception e) {        	
        	AjaxUtil.ajaxFail(request, response, "info.rebuilduserutilfail", null);
            e.printStackTrace();
            return;
        }
		AjaxUtil.ajaxSuccess(request, response, "info.rebuilduserutilsus", null);			
	}
	
	public static void rebuildSearchIndex(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException{
		MailSession ms = WebUtil.getms(request, response);
		if (ms == null) {
			AjaxUtil.ajaxFail(request, response, "info.nologin", null);
			return;
		}
		UserInfo userinfo = ms.userinfo;
		if(userinfo == null){
			AjaxUtil.ajaxFail(request, response, "info.loginfail", null);
			return;
		}
		try{
			// When ServerConf.b_alone_search_server is set, the rebuild goes to SearchClient with
			// empty domain and user arguments; otherwise the local Engine rebuilds the indexes
			// inside this request.
			if (ServerConf.b_alone_search_server){
				SearchClient.rebuildUserSearchIndex("", "");
			}
			else
			{
		        //完全重建用户搜索索引				
		        Engine.makeAllUserSearchIndex(true,false);
			}			
        }catch (Exception e){
        	AjaxUtil.ajaxFail(request, response, "info.rebuildusersearchindexfail", null);
            e.printStackTrace();
            return;
        }
        AjaxUtil.ajaxSuccess(request, response, "info.rebuildusersearchindexsus", null);		
	}
	
	/**
	 * Reports webmail login counts per account for a date range and an optional account. The data
	 * is paged through Statistics.getWebmailLoginUserStatus and returned as items plus a pager
	 * block.
	 */
	public static void webLogin(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException{
		MailSession ms = WebUtil.getms(request, response);
		if (ms == null) {
			AjaxUtil.ajaxFail(request, response, "info.nologin", null);
			return;
		}
		UserInfo userinfo = ms.userinfo;
		if(userinfo == null){
			AjaxUtil.ajaxFail(request, response, "info.loginfail", null);
			return;
		}
		
		Hashtable ht = new Hashtable();
		List li = new ArrayList();
		Map map = null;
		String strTemp = "";
		
        String sStartDate = "";
        String sEndDate = "";
        String sUserAccount = "";
        String sStartPos = "0";
        String sPerPage = "50";
        String sTotal = ""; 
        
        // perpage defaults to 50 when it is absent or empty; startpos is read under two spellings,
        // and stattype defaults to byuser.
        sPerPage = request.getParameter("perpage");
        if((sPerPage == null) || ("".equals(sPerPage))){
        	sPerPage = "50";
        }
        
        sStartPos = request.getParameter("startpos");
        if(sStartPos == null){
        	sStartPos = request.getParameter("startPos");
        }
        if(sStartPos == null){
        	sStartPos = "0";
        }
        
        String sStatType = request.getParameter("stattype");
        sStatType = sStatType == null ? "byuser" : sStatType;
        String sPage = "0";
        
        if((sStartPos != null) && (!"".equals(sStartPos)))
        {
        	try
        	{
        		// Converts the row offset into a page number counted from 1: startpos 100 with
        		// perpage 50 gives 100/50 = 2, then 3. Any exception here falls back to page 1.
        		int tempValue = Util.getInt4String(sStartPos) / Util.getInt4String(sPerPage);
        		tempValue++;
        		sStartPos = String.valueOf(tempValue);
        	}
        	catch (Exception e)
        	{
        		sStartPos = "1";
        		e.printStackTrace();
        	}        	
        }
        
        sPage = request.getParameter("page");
        if((sPage == null) || ("".equals(sPage))){
        	sPage = "0";
        }
        
        String sHasNext = "0";
        String sPrvStartPos = "0";
        
        Hashtable hsStat = null;
        
        int iTotalPage = 0;
        
		sStartDate = request.getParameter("startdate");
		sEndDate = request.getParameter("enddate");                   
		sUserAccount = request.getParameter("useraccount");
        // Statistics receives the page number, not the offset. The table it returns supplies
        // hasnext, prvstartpos, totalpage, total and, under values, the vector of rows.
        hsStat = Statistics.getWebmailLoginUserStatus(ms, sStatType, sUserAccount, sStartDate, sEndDate, sStartPos, sPerPage, sPage);		
        if (hsStat != null)
        {
	        sHasNext = (String)hsStat.get("hasnext");//是否有下一页,1有下一页
	        sPrvStartPos = (String)hsStat.get("prvstartpos");
	        
	        String sTotalPage = (String)hsStat.get("totalpage");//总页数
	        sTotal = (String)hsStat.get("total");//总记录数
	        iTotalPage = Util.getInt4String(sTotalPage);
        }
        
		String showStartDate ="";
		    showStartDate = sStartDate;
		
		strTemp = null;
		Util.getInt4String(sPage);
		
        if (hsStat != null)
        {
            Vector vValues = (Vector) hsStat.get("values");
            if (vValues != null)
            {
                Enumeration xenum = vValues.elements();
    			String[] sVs = null;
    			int iSno = 1;
				// Each row is a String array whose first two cells become useraccount and
				// loginnumber; filterid numbers the rows from 1 within this page.
				while (xenum.hasMoreElements())
				{
					sVs = (String[]) xenum.nextElement();
					
					map = new Hashtable();
					map.put("filterid", String.valueOf(iSno));
					map.put("useraccount", Util.getShortShowAddr(sVs[0]));					
					map.put("loginnumber", Util.getShortShowAddr(sVs[1]));					
					
					li.add(map);
					map = null;
				    iSno ++;	
				}
				ht.put("items", li);
            }
        }	
		
		        
        Hashtable pager = new Hashtable();
        // The pager reports a page index counted from 0, so page 3 from the example above becomes
        // startindex 2.
        int iStart = Util.getInt4String(sStartPos);
        if(iStart>0)
        	iStart--;
        // If total or perpage is not a number, the pager keeps only the keys put before the
        // failure, and the reply is still sent as a success.
        try
        {
        	pager.put("total", Integer.valueOf(sTotal));
        	pager.put("totalPages",iTotalPage);
        	pager.put("startindex",iStart);
        	pager.put("msgsperpage",Integer.valueOf(sPerPage));
        }catch(Exception e){}
        
        ht.put("pager", pager);
        AjaxUtil.ajaxSuccess(request, response, "", "", ht);
	}
	
	/**
	 * Lists individual webmail login times through Statistics.getWebmailLoginUser, using the same
	 * paging scheme as webLogin, with logintime in place of loginnumber in each row.
	 */
	public static void webLoginDetail(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException{
		MailSession ms = WebUtil.getms(request, response);
		if (ms == null) {
			AjaxUtil.ajaxFail(request, response, "info.nologin", null);
			return;
		}
		UserInfo userinfo = ms.userinfo;
		if(userinfo == null){
			AjaxUtil.ajaxFail(request, response, "info.loginfail", null);
			return;
		}
		
		Hashtable ht = new Hashtable();
		List li = new ArrayList();
		Map map = null;
		String strTemp = "";
		
        String sStartDate = "";
        String sEndDate = "";
        String sUserAccount = "";
        String sStartPos = "0";
        String sStartPos2 = "";
        String sPerPage = "50";
        String sTotal = ""; 
        
        sPerPage = request.getParameter("perpage");
        if((sPerPage == null) || ("".equals(sPerPage))){
        	sPerPage = "50";
        }
        
        sStartPos = request.getParameter("startpos");
        if(sStartPos == null){
        	sStartPos = "0";
        }
        
        if((sStartPos != null) && (!"".equals(sStartPos)))
        {
        	try
        	{
        		// Applies the same offset-to-page conversion as webLogin, but with
        		// Integer.valueOf, so a non-numeric startpos or perpage throws and page 1 is used.
        		int tempValue = Integer.valueOf(sStartPos).intValue() / Integer.valueOf(sPerPage).intValue();
        		tempValue++;
        		sStartPos = String.valueOf(tempValue);
        	}
        	catch (Exception e)
        	{
        		sStartPos = "1";
        	}        	
        }
        
        String sPage = "0";
        sPage = request.getParameter("page");
        if((sPage == null) || ("".equals(sPage))){
        	sPage = "0";
        }
        
        
        String sHasNext = "0";
        String sPrvStartPos = "0";
        
        Hashtable hsStat = null;

        String sEdittype = request.getParameter("edittype");
        int iTotalPage = 0;
        
        sStartDate = request.getParameter("startdate");
		sEndDate = request.getParameter("enddate");                   
		sUserAccount = request.getParameter("useraccount");
        hsStat = Statistics.getWebmailLoginUser(ms, sUserAccount, sStartDate, sEndDate, sStartPos, sPerPage, sPage);		
        if (hsStat != null)
        {
        	// When statistics come back, their startpos replaces the computed page and is reported
        	// as startindex, without the decrement that webLogin applies.
        	sStartPos = (String)hsStat.get("startpos");
        	sHasNext = (String)hsStat.get("hasnext");//是否有下一页,1有下一页
	        sPrvStartPos = (String)hsStat.get("prvstartpos");

	        String sTotalPage = (String)hsStat.get("totalpage");//总页数
	        sTotal = (String)hsStat.get("total");//总记录数
	        iTotalPage = Util.getInt4String(sTotalPage);
        }
        
		String showStartDate ="";
		if (sEdittype != null){// edittype 不为空，代表点击 edit
			showStartDate = sStartDate;
		}else{
			showStartDate = Util.getCurDate();
		}        
		
        if (hsStat != null)
        {
            Vector vValues = (Vector) hsStat.get("values");
            if (vValues != null)
            {
                Enumeration xenum = vValues.elements();
    			String[] sVs = null;
    			int iSno = 1;
				while (xenum.hasMoreElements())
				{
					sVs = (String[]) xenum.nextElement();
					
					map = new Hashtable();
					map.put("filterid", String.valueOf(iSno));
					map.put("useraccount", Util.getShortShowAddr(sVs[0]));					
					map.put("logintime", Util.getShortShowAddr(sVs[1]));
					
					li.add(map);
					map = null;
				    iSno ++;	
				}
				ht.put("items", li);
            }
        }	
		
		        
        Hashtable pager = new Hashtable();
        
        try
        {
        	pager.put("total", Integer.valueOf(sTotal));
        	pager.put("totalPages",iTotalPage);
        	pager.put("startindex",Integer.valueOf(sStartPos));
        	pager.put("msgsperpage",Integer.valueOf(sPerPage));
        }catch (Exception e) {
        	e.printStackTrace();
        }
        
        ht.put("pager", pager);
        AjaxUtil.ajaxSuccess(request, response, "", "", ht);
	}
	
	/**
	 * Returns one account's contact profile. The useraccount parameter is parsed as a full mail
	 * address, the account is loaded by its bare address, and the profile fields plus department
	 * names go under the profile key.
	 */
	public static void getVCard(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException{
		MailSession ms = WebUtil.getms(request, response);
		if (ms == null) {
			AjaxUtil.ajaxFail(request, response, "info.nologin", null);
			return;
		}
		UserInfo userinfo = ms.userinfo;
		if(userinfo == null){
			AjaxUtil.ajaxFail(request, response, "info.loginfail", null);
			return;
		}
		String useraccount = WebUtil.getParameter(request, true, "useraccount");
		try{
			FullMailAddress fma = MailCoder.ParseMailFullAddress(useraccount);
			if(fma == null){
				AjaxUtil.ajaxFail(request, response, "info.organization.usernoexist", null);
				return;
			}
			UserAccount ua = UserAccountAdmin.getUserAccount(fma.m_sAddress);
			if(ua == null){
				AjaxUtil.ajaxFail(request, response, "info.organization.usernoexist", null);
				return;
			}
			
			UserModule um = ua.m_UserModule;
			UserProfile up = ua.m_UserProfile;
			JSONObject jo = new JSONObject();
			
			jo.put("first_name", up.first_name);
			jo.put("telephone", up.telephone);
			jo.put("postalcode", up.postalcode);
			jo.put("mobile", up.mobile);
			jo.put("address", up.address);
			jo.put("fax", up.fax);
			jo.put("country", up.country);
			jo.put("state_province", up.state_province);
			jo.put("city", up.city);
			jo.put("organization", up.organization);
			jo.put("department", up.department);			
			jo.put("position", up.position);
			
			// tdepartment joins the full names of every department the account belongs to with
			// ';', skipping null or empty names, so departments A and B give 'A;B'.
			ArrayList al = ua.getOrgUsers();
			String tdepartment = "";
			if(al != null){
				OrgMain om = OrgMain.getOrgMain();
				for(int i=0; i < al.size(); i++){
					OrgUser ou = (OrgUser)al.get(i);
					
					String strTemp = om.getDepartmentFullName(ou.DepartmentFullId);
					if((strTemp != null) && (!strTemp.equals(""))){
						if(tdepartment == null || tdepartment.equals("")){
							tdepartment = strTemp;
						}else{
							tdepartment += ";" + strTemp;
						}
					}
				}
			}
			jo.put("tdepartment", tdepartment);
			
			Hashtable hsValues = new Hashtable();
			hsValues.put("profile", jo);
			AjaxUtil.ajaxSuccess(request, response, null, null, hsValues);
		}catch (JSONException e) {
			AjaxUtil.ajaxFail(request, response, "info.organization.usernoexist", null);
		}
	}

}
