/*
 * Serves the domain administration requests of the web console, each as a static handler that
 * replies through the response, either with JSON or through AjaxUtil. Every handler first resolves
 * the MailSession through WebUtil.getms and fails with info.nologin or info.loginfail when the
 * session or its user info is missing. Most handlers then require a system admin, SECBM, domain
 * admin or organization manager, and fail with info.notright otherwise. Listing reads domain
 * entries through DomainList. Saving, deleting, space reset and rebuilding are handed to
 * EditDomain, DomainAdmin, EditUserAccount and DomainList. In list, delete and findByName, users
 * who are not system admin or SECBM are narrowed to their own domain.
 */
package dorvetix.web;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import dorvetix.ajax.util.AjaxUtil;
import org.json.JSONArray;
import org.json.JSONObject;
import dorvetix.maildir.MaildirEntry;
import dorvetix.util.SysConts;
import dorvetix.util.UserAccount;
import dorvetix.util.Util;

/**
 * 域控制器
 * @see dorvetix.util.SysConts
 *
 */

public class DomainAjax {

	public static void list(HttpServletRequest request,HttpServletResponse response)throws ServletException, IOException {
		MailSession ms = WebUtil.getms(request, response);
		/* 判断是否登录 */
		if (ms == null) {
			AjaxUtil.ajaxFail(request, response, "info.nologin", null);
			return ;
		}
		/* 判断用户数据 */
		UserInfo userinfo = ms.userinfo;
		if (userinfo == null) {
			AjaxUtil.ajaxFail(request, response, "info.loginfail", null);
			return ;
		}
		
		// bAdmin marks the users who may see every domain in the list. isUserType receives the sum
		// of the system admin and SECBM constants, so the accepted types follow from how
		// UserAccount tests that combined value.
		boolean bAdmin = false;
		if (userinfo.account.isUserType(UserAccount.usertype_SYSTEMADMIN
				+ UserAccount.usertype_SECBM)) {
			bAdmin = true;
		}
		String str_key = request.getParameter("key");
		// The key is converted through Util.formatRequest with the server OS setting and the
		// inbound charset before it is used as the search filter.
		str_key = Util.formatRequest(str_key, MailMain.s_os, SysConts.New_InCharSet);
		
		// Each call builds a new DomainList, so every list request loads the entries afresh rather
		// than reusing an earlier result.
		List list = search(str_key);
		
		JSONObject jsonObj = new JSONObject();
		JSONArray ja = new JSONArray();
		
		Domain domain = null;
		int iDomainNum = 0;
		int igUsers = 0;
		int igtotal_mailbox_size = 0;
		int igUserNum = 0;
		/*
		 * 判断域文件中是否有数据，有则显示
		 */
		try {
			// Any exception raised in this block is caught below. The reply is then whatever
			// jsonObj holds at that point, so it may have no ret_code.
			for (int i = 0; i < list.size(); i++) {
				JSONObject jso = new JSONObject();
				domain = (Domain) list.get(i);
				
				// The root entry is skipped entirely, so it appears neither in the items nor in
				// any of the totals.
				if (domain.DomainName.equals("root"))
					continue;
				/*
				 * 判断当前用户权限
				 */
				if (!bAdmin && !userinfo.domain.equals(domain.DomainName))
					continue;
				
				/*
				 * 显示域名
				 */			
				jso.put("name", domain.DomainName);
				/*
				 * 显示邮箱账号数量
				 */
				jso.put("allocatedUsers", domain.iUsers);
				/*
				 * 显示创建时容量
				 */
				jso.put("allocatedSpace", Util.k2m(domain.total_mailbox_size));
				/*
				 * 显示使用中用户
				 */
				jso.put("usedUsers", domain.getUserNum());
				
				/*
				 * 显示默认域
				 */
				jso.put("isDefault", domain.bDefault);
				/*
				 * 显示修改时间
				 */
				jso.put("modifyTime",domain.ModifyTime.toLocaleString());
				
				// Totals add up only the domains that were emitted. For example, two visible
				// domains with iUsers 10 and 5 give totalAllocatedUsers 15 and total 2. The
				// mailbox sizes are summed in an int and converted once with Util.k2m at the end.
				ja.put(jso);
				igUsers += domain.iUsers;
				igtotal_mailbox_size += domain.total_mailbox_size;
				igUserNum += domain.getUserNum();				
				iDomainNum++;
			}
			
			/*
			 * 显示操作是否成功
			 */
			jsonObj.put("ret_code", 0);
			/*
			 * 显示域名总数
			 */
			jsonObj.put("total", iDomainNum);
			/*
			 * 将循环得到的对象放置到数组中
			 */
			jsonObj.put("items", ja);
			/*
			 * 显示已分配用户数量
			 */
			jsonObj.put("totalAllocatedUsers", igUsers);
			/*
			 * 显示分配到域内磁盘空间
			 */
			jsonObj.put("totalAllocatedSpace", Util.k2m(igtotal_mailbox_size));
			/*
			 * 显示已使用用户总数
			 */
			jsonObj.put("totalUsedUsers", igUserNum);
			
		} catch(Exception e){
			
		}
		response.getWriter().write(jsonObj.toString());	
	}

	/**
	 * Filters the domains found under the configured domains path by key through init4key, and
	 * returns that DomainList's alDomain list as it stands.
	 */
	private static List search(String key) {
		List list = null;
		String strDomainsPath = MailMain.s_config.getDomainsPath();
		DomainList dl = new DomainList();
		dl.init4key(strDomainsPath, key);
		list = dl.alDomain;
		return list;
	}	
	
	/**
	 * Feeds the new-domain form with the storage locations a domain may be placed in. It emits one
	 * object holding a domainPath per configured MaildirEntry, in configuration order, under
	 * domainPathArr.
	 */
	public static void newDomain(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		MailSession ms = WebUtil.getms(request, response);
		/* 判断是否登录 */
		if (ms == null) {
			AjaxUtil.ajaxFail(request, response, "info.nologin", null);
			return;
		}
		/* 判断用户数据 */
		UserInfo userinfo = ms.userinfo;
		if (userinfo == null) {
			AjaxUtil.ajaxFail(request, response, "info.loginfail", null);
			return;
		}
		
		if(!(userinfo.account.isUserType(UserAccount.usertype_SYSTEMADMIN + UserAccount.usertype_SECBM + UserAccount.usertype_DOMAINADMIN)) && !userinfo.account.isOrganizationManager()) {
			AjaxUtil.ajaxFail(request, response, "info.notright", null);
			return;
		}
		
		JSONObject jsonObj = new JSONObject();
		JSONArray ja = new JSONArray();		
		
		try {
			MaildirEntry[] mdes = null;
			mdes =MailMain.s_config.getMaildirEntrys();
			for (int i = 0; i < mdes.length; i++){
				JSONObject jso = new JSONObject();
				//将mdes[i].m_Path显示在DomainPath选择bar中
				jso.put("domainPath",mdes[i].m_Path);
				ja.put(jso);
			}
			
			jsonObj.put("ret_code", 0);
			jsonObj.put("domainPathArr", ja);
		} catch (Exception e) {

		}

		response.getWriter().write(jsonObj.toString());		
	}
	/*
	 * 添加域名
	 */
	public static void add(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		MailSession ms = WebUtil.getms(request, response);
		/* 判断是否登录 */
		if (ms == null) {
			AjaxUtil.ajaxFail(request, response, "info.nologin", null);
			return;
		}
		/* 判断用户数据 */
		UserInfo userinfo = ms.userinfo;
		if (userinfo == null) {
			AjaxUtil.ajaxFail(request, response, "info.loginfail", null);
			return;
		}
		
		if(!(userinfo.account.isUserType(UserAccount.usertype_SYSTEMADMIN + UserAccount.usertype_SECBM + UserAccount.usertype_DOMAINADMIN)) && !userinfo.account.isOrganizationManager()) {
			AjaxUtil.ajaxFail(request, response, "info.notright", null);
			return;
		}

		// After the gate this handler writes nothing itself, so the reply comes entirely from
		// EditDomain.save, which receives true as its first argument.
		EditDomain.save(true, request, response);
	}

	/*
	 * 邮箱所属域名修改接口
	 */
	public static void update(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		MailSession ms = WebUtil.getms(request, response);
		/* 判断是否登录 */
		if (ms == null) {
			AjaxUtil.ajaxFail(request, response, "info.nologin", null);
			return;
		}
		/* 判断用户数据 */
		UserInfo userinfo = ms.userinfo;
		if (userinfo == null) {
			AjaxUtil.ajaxFail(request, response, "info.loginfail", null);
			return;
		}

		if(!(userinfo.account.isUserType(UserAccount.usertype_SYSTEMADMIN + UserAccount.usertype_SECBM + UserAccount.usertype_DOMAINADMIN)) && !userinfo.account.isOrganizationManager()) {
			AjaxUtil.ajaxFail(request, response, "info.notright", null);
			return;
		}
		
		// Uses the same login and role gate as add, and delegates with the same arguments.
		EditDomain.save(true, request, response);
	}
		
	public static void delete(HttpServletRequest request,HttpServletResponse response) throws ServletException, IOException {
		MailSession ms = WebUtil.getms(request, response);
		/* 判断是否登录 */
		if (ms == null) {
			AjaxUtil.ajaxFail(request, response, "info.nologin", null);
			return;
		}
		/* 判断用户数据 */
		UserInfo userinfo = ms.userinfo;
		if (userinfo == null) {
			AjaxUtil.ajaxFail(request, response, "info.loginfail", null);
			return;
		}
		
		if(!(userinfo.account.isUserType(UserAccount.usertype_SYSTEMADMIN + UserAccount.usertype_SECBM + UserAccount.usertype_DOMAINADMIN)) && !userinfo.account.isOrganizationManager()) {
			AjaxUtil.ajaxFail(request, response, "info.notright", null);
			return;
		}
		
		// delInfoCode stays 0 when no domain parameter is sent. A request without domains
		// therefore gets the delsuccess reply without DomainAdmin being called.
		int delInfoCode = 0;
		String[] str_values = request.getParameterValues("domain");
		if (str_values != null) {
			// Users who are not system admin or SECBM may delete only their own domain. The whole
			// request is refused if any listed name differs from userinfo.domain, ignoring case.
			// For example, a domain admin of a.com who sends a.com and b.com is refused before
			// anything is deleted.
			if (!userinfo.account.isUserType(UserAccount.usertype_SYSTEMADMIN + UserAccount.usertype_SECBM)) {
				for (int i = 0; i < str_values.length; i++) {
					if (!userinfo.domain.equalsIgnoreCase(str_values[i])) {
						AjaxUtil.ajaxFail(request, response, "info.notright", null);
						return;
					}
				}
			}
			delInfoCode = DomainAdmin.delete(str_values);
		}
		
		// Codes 0, 1 and 2 from DomainAdmin.delete map to delsuccess, delfail and delnotfound. Any
		// other value ends the method without a reply being written here.
		if(delInfoCode == 0){
			AjaxUtil.ajaxSuccess(request, response, "delsuccess", null);
			return;
		}else if(delInfoCode == 1){
			AjaxUtil.ajaxFail(request, response, "delfail", null);
			return;
		}else if(delInfoCode == 2){
			AjaxUtil.ajaxFail(request, response, "delnotfound", null);
			return;
		}
	}
	
	public static void findByName(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		MailSession ms = WebUtil.getms(request, response);
		/* 判断是否登录 */
		if (ms == null) {
			AjaxUtil.ajaxFail(request, response, "info.nologin", null);
			return;
		}
		/* 判断用户数据 */
		UserInfo userinfo = ms.userinfo;
		if (userinfo == null) {
			AjaxUtil.ajaxFail(request, response, "info.loginfail", null);
			return;
		}
		
		if(!(userinfo.account.isUserType(UserAccount.usertype_SYSTEMADMIN + UserAccount.usertype_SECBM + UserAccount.usertype_DOMAINADMIN)) && !userinfo.account.isOrganizationManager()) {
			AjaxUtil.ajaxFail(request, response, "info.notright", null);
			return;
		}
		
		// The name is used as sent, with no formatRequest conversion like the one applied to the
		// list key. It is checked against the user's own domain, ignoring case, for users who are
		// not system admin or SECBM.
		String name = request.getParameter("name");		
		if (!userinfo.account.isUserType(UserAccount.usertype_SYSTEMADMIN + UserAccount.usertype_SECBM)
				&& !userinfo.domain.equalsIgnoreCase(name)) {
			AjaxUtil.ajaxFail(request, response, "info.notright", null);
			return;
		}
		// A null domain leaves jso empty. The reply is then ret_code 0 with an empty domain
		// object, not a failure.
		Domain domain = DomainAdmin.getDomain(name);
		
		JSONObject jsonObj = new JSONObject();
		JSONObject jso = new JSONObject();
		
		try {
			if(domain!=null){
				jso.put("name", domain.DomainName);				
				jso.put("users", domain.iUsers);
				// Mailbox sizes are converted with Util.k2m. total_fm_size, fm_upload_size and
				// wm_max_attachment_size are written exactly as stored.
				jso.put("allocatedSpace", Util.k2m(domain.total_mailbox_size));
				jso.put("usedUsers", domain.getUserNum());	
				
				jso.put("isDefault", domain.bDefault);				
				jso.put("modifyTime",domain.ModifyTime.toLocaleString());
				jso.put("daymails", domain.daymails);
				jso.put("default_savedraft", domain.default_savedraft);
				jso.put("ldap_user_prefix", domain.ldap_user_prefix);
				/* 关闭中继*/
				jso.put("disable_relay", domain.disable_relay);
				/* 存储域缺省样式*/
				jso.put("defaultStyle", domain.defaultStyle);
				/* 设为默认域*/
				jso.put("default", domain.bDefault);
				/* 支持短信发送功能*/
				jso.put("smsenable", domain.bSmsEnable);
				/* 是否启用新用户注册功能*/
				jso.put("enablereg", domain.bEnableReg);
				/* 是否禁止设置免打扰或通知设置*/
				jso.put("notesetdisable", domain.bNoteSetDisable);
				// createDate is written as yyyy-MM-dd text, and as an empty string when the domain
				// has no creation date.
				String tempCreateDate = "";
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
				if(domain.createDate != null) {
					tempCreateDate = sdf.format(domain.createDate);
				}
				jso.put("createDate", tempCreateDate);
				
				jso.put("enable_approve", domain.enable_approve);
				jso.put("enable_blacklist", domain.enable_blacklist);
				jso.put("enable_domain_addressbook", domain.enable_domain_addressbook);
				jso.put("enable_domain_mms", domain.enable_domain_mms);
				jso.put("enable_domain_netdisk", domain.enable_domain_netdisk);
				jso.put("enable_log", domain.enable_log);
				jso.put("enable_monitor", domain.enable_monitor);
				jso.put("enable_whitelist", domain.enable_whitelist);
				jso.put("enable_xmpp", domain.enable_xmpp);
				
				jso.put("enable", domain.enable);
				jso.put("enable_imap4", domain.enable_imap4);
				jso.put("enable_localdomain", domain.enable_localdomain);
				jso.put("enable_pop3", domain.enable_pop3);
				jso.put("enable_smtp", domain.enable_smtp);
				jso.put("enable_webaccess", domain.enable_webaccess);
				
				jso.put("enterpriseAddress", domain.enterpriseAddress);
				jso.put("enterpriseLinkman", domain.enterpriseLinkman);
				jso.put("enterpriseName", domain.enterpriseName);
				jso.put("enterprisePhone", domain.enterprisePhone);
				
				jso.put("fm_upload_size", domain.fm_upload_size);
				jso.put("domainPath", domain.getDomainPath());
				jso.put("helodomain", domain.HeloDomain);
				jso.put("htmlfootnote", domain.htmlfootnote);
				jso.put("state", domain.iState);
				jso.put("iUsers", domain.iUsers);
				
				// These four image location values are fixed strings and are not read from the
				// domain.
				jso.put("loginimgLocation", "login");
				jso.put("enterpriseimgLocation", "enterprise");
				jso.put("enterprise2imgLocation", "enterprise2");
				jso.put("traditionalimgLocation", "traditional");
				
				/* 限制群组总数量*/
				jso.put("max_groups", domain.max_groups);
				/* 邮箱最大邮件数量*/
				jso.put("max_mailbox_msgs", domain.max_mailbox_msgs);
				/* 邮箱最大容量*/
				jso.put("max_mailbox_size", Util.k2m(domain.max_mailbox_size));
				/* 邮件通知发送地址*/
				jso.put("noteaddress", domain.NoteAddress);
				/* 间隔多少小时*/
				jso.put("notetime", domain.NoteTime);
				/* 邮件发送频率*/
				jso.put("sendmail_freq", domain.sendmail_freq);
				/* 彩信发送频率*/
				jso.put("sendmms_freq", domain.sendmms_freq);
				/* 短信发送频率*/
				jso.put("sendsms_freq", domain.sendsms_freq);
				
				/* 邮件发送IP*/
				jso.put("smail_bind_ip", domain.smail_bind_ip);
				/* 是否开启DKIM */
				jso.put("DKIM_enable", domain.DKIM_enable);
				/* 指定DKIM Selector */
				jso.put("DKIM_Selector", domain.DKIM_Selector);
				/* DKIM 加密私钥 */
				jso.put("DKIM_PrivateKey", domain.DKIM_PrivateKey);
				/* 当前域名下网络磁盘总容量*/
				jso.put("total_fm_size", domain.total_fm_size);
				/* 当前域名下已分配磁盘空间总和*/
				jso.put("total_mailbox_size", Util.k2m(domain.total_mailbox_size));
				/* 存储邮件缺省配置-文本签名*/
				jso.put("txtfootnote", domain.txtfootnote);
				jso.put("usernum", domain.usernum);
				/* 网页邮件附件最大大小*/
				jso.put("wm_max_attachment_size", domain.wm_max_attachment_size);
				
			}
				
			jsonObj.put("ret_code", 0);
			jsonObj.put("domain", jso);
		} catch(Exception e){
			
		}
		response.getWriter().write(jsonObj.toString());	
	}
	
	public static void resetAllUserSpace(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		MailSession ms = WebUtil.getms(request, response);
		/* 判断是否登录 */
		if (ms == null) {
			AjaxUtil.ajaxFail(request, response, "info.nologin", null);
			return;
		}
		/* 判断用户数据 */
		UserInfo userinfo = ms.userinfo;
		if (userinfo == null) {
			AjaxUtil.ajaxFail(request, response, "info.loginfail", null);
			return;
		}
		
		if(!(userinfo.account.isUserType(UserAccount.usertype_SYSTEMADMIN + UserAccount.usertype_SECBM + UserAccount.usertype_DOMAINADMIN)) && !userinfo.account.isOrganizationManager()) {
			AjaxUtil.ajaxFail(request, response, "info.notright", null);
			return;
		}
		
		// Delegates to EditUserAccount.resetAllUserSpace once the login and role gate has passed.
		// Any reply after that comes from that method.
		EditUserAccount.resetAllUserSpace(request, response);
	}
	
	public static void cleanAllUserIndex(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		MailSession ms = WebUtil.getms(request, response);
		/* 判断是否登录 */
		if (ms == null) {
			AjaxUtil.ajaxFail(request, response, "info.nologin", null);
			return;
		}
		/* 判断用户数据 */
		UserInfo userinfo = ms.userinfo;
		if (userinfo == null) {
			AjaxUtil.ajaxFail(request, response, "info.loginfail", null);
			return;
		}

		// Delegates once the session and user info are present. This handler applies no role test
		// of its own.
		EditUserAccount.cleanAllUserIndex(request, response);
	}
		
	public static void findDomainByName(HttpServletRequest request, HttpServletResponse response){
		
	}
	
	public static void createDomainFromDir(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		MailSession ms = WebUtil.getms(request, response);
		/* 判断是否登录 */
		if (ms == null) {
			AjaxUtil.ajaxFail(request, response, "info.nologin", null);
			return;
		}
		/* 判断用户数据 */
		UserInfo userinfo = ms.userinfo;
		if (userinfo == null) {
			AjaxUtil.ajaxFail(request, response, "info.loginfail", null);
			return;
		}
		
		if(!(userinfo.account.isUserType(UserAccount.usertype_SYSTEMADMIN + UserAccount.usertype_SECBM + UserAccount.usertype_DOMAINADMIN)) && !userinfo.account.isOrganizationManager()) {
			AjaxUtil.ajaxFail(request, response, "info.notright", null);
			return;
		}
		
		// A fresh DomainList rebuilds the domains file from the directories through
		// CreateDomainsFileFromDir. Success is reported as soon as that call returns.
		DomainList dl = new DomainList();
		dl.CreateDomainsFileFromDir();
		
		AjaxUtil.ajaxSuccess(request, response, "info.createdomainfrompathsuccess", null);
	}
}
