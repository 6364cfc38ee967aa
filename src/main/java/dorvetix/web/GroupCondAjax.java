/*
 * Lets a web client list and edit the condition users stored for one user group. Each condition
 * user holds an id, a description and a list of field, judge and value conditions, and the group
 * is found as the account groupid@domain. Every handler first checks the session and its user info
 * and reads its request parameters. It then loads the list from a file under that account's user
 * path through GroupCondUsers.init, and either turns it into nested Hashtables for
 * AjaxUtil.ajaxSuccess or changes it and calls save. Conditions are shown through getFieldStr,
 * getJudgeStr and getValueDisplay, and each request builds its own GroupCondUsers, so no state is
 * kept between calls.
 */
package dorvetix.web;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import dorvetix.ajax.util.AjaxUtil;
import org.json.JSONObject;
import dorvetix.organization.Department;
import dorvetix.organization.Enterprise;
import dorvetix.organization.OrgMain;
import dorvetix.util.SysConts;
import dorvetix.util.UserAccount;
import dorvetix.util.group.GroupCond;
import dorvetix.util.group.GroupCondUser;
import dorvetix.util.group.GroupCondUsers;

/**
 * Holds only static handlers; the four that add or delete entries also require
 * UserGroupAjax.canManage for the domain, while the two read handlers check only the session.
 */
public class GroupCondAjax 
{
	/**
	 * Replies with items, a list of maps holding id, desc, sno and conds, where conds lists maps
	 * of id, field, value, judge and sno. For example, condition users with 3 and 1 conditions get
	 * sno 1 and 2, and their conds are numbered 1 to 3 and 1.
	 */
	public static void getGroupCondUsers(boolean bAjax,HttpServletRequest request,
				HttpServletResponse response) throws ServletException, IOException
	{
		// A missing session or missing user info ends the request with a failure key before any
		// parameter is read.
		MailSession ms = WebUtil.getms(request, response);
		if(ms == null)
		{
			 AjaxUtil.ajaxFail(request, response, "info.nologin", null);
			 return;
		}
		UserInfo userinfo = ms.userinfo;
		if(userinfo == null)
		{
			 AjaxUtil.ajaxFail(request, response, "info.loginfail", null);
			 return;
		}
		// Passes true as the flag to getParameter here instead of the bAjax argument.
		String domain = WebUtil.getParameter(request,true,"domain");
		String groupid = WebUtil.getParameter(request,true,"groupid");
		// The account key joins groupid and domain with "@"; a null result skips the loop below
		// and still answers success.
		UserAccount ua = UserAccountAdmin.getUserAccount(groupid+"@"+domain);
		Hashtable ht = new Hashtable();
		List userList = new ArrayList();
		Hashtable usObj = null;
		List condList = null;
		Hashtable condObj = null;
		try {
			if(ua != null)
			{
				String sfilePath = ua.getSuitUserPath();
				GroupCondUsers condUsers = new GroupCondUsers();
				// The stored list lives in the file GroupCondUsers.FILENAME inside the account's
				// suit user path.
				condUsers.init(sfilePath+SysConts.FILE_SEPARATOR+GroupCondUsers.FILENAME);
				int iSize = condUsers.alGroupCondUser.size();
				GroupCondUser condUser = null;
				GroupCond cond = null;
				int uNum = 0;
				int cNum = 0;
				for(int i=0;i<iSize;i++)
				{
					usObj = new Hashtable();
					uNum ++;
					// cNum is reset for each condition user, so condition numbering restarts at 1
					// for each of them.
					cNum = 0;
					condUser = (GroupCondUser)condUsers.alGroupCondUser.get(i);
					usObj.put("id", condUser.m_id);
					usObj.put("desc", condUser.m_desc);
					usObj.put("sno", uNum);
					int iCondSize = condUser.m_alGroupCond.size();
					condList = new ArrayList();
					for(int j=0;j<iCondSize;j++)
					{
						cNum ++;
						condObj = new Hashtable();
						cond = (GroupCond)condUser.m_alGroupCond.get(j);
						condObj.put("id", cond.m_id);
						condObj.put("field", getFieldStr(cond.m_field));
						condObj.put("value", getValueDisplay(cond.m_field,cond.m_value));
						condObj.put("judge", getJudgeStr(cond.m_judge));
						condObj.put("sno", cNum);
						condList.add(condObj);
					}
					usObj.put("conds", condList);
					userList.add(usObj);
				}
			}
			// Put outside the if, so an unknown account yields an empty items list rather than a
			// failure.
			ht.put("items", userList);
			AjaxUtil.ajaxSuccess(request, response,"", "",ht);
			
			
		} catch (Exception e) {
			e.printStackTrace();
			AjaxUtil.ajaxFail(request, response, "info.serverinfofail", null);
		}
	}
	
	/**
	 * Adds a condition user built from the id and desc parameters and saves the whole list; the
	 * reply carries only the success key, not the updated list.
	 */
	public static void saveGroupCondUser(boolean bAjax,HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException {
		
		MailSession ms = WebUtil.getms(request, response);
		if(ms == null)
		{
			 AjaxUtil.ajaxFail(request, response, "info.nologin", null);
			 return;
		}
		UserInfo userinfo = ms.userinfo;
		if(userinfo == null)
		{
			 AjaxUtil.ajaxFail(request, response, "info.loginfail", null);
			 return;
		}
		
		String domain = WebUtil.getParameter(request,bAjax,"domain");
		String groupid = WebUtil.getParameter(request,bAjax,"groupid");
		String sid = WebUtil.getParameter(request,bAjax,"id");
		String sdesc = WebUtil.getParameter(request,bAjax,"desc");
		// The permission check runs before the account is looked up or the file is touched, so a
		// refused request changes nothing.
		if(!UserGroupAjax.canManage(userinfo, domain))
		{
			 AjaxUtil.ajaxFail(request, response, "info.notright", null);
			 return;
		}
		UserAccount ua = UserAccountAdmin.getUserAccount(groupid+"@"+domain);
		try {
			// If no account matches, ua is null and this call throws inside the try, so the client
			// gets info.serverinfofail.
			String sfilePath = ua.getSuitUserPath();
			GroupCondUsers condUsers = new GroupCondUsers();
			GroupCondUser condUser = new GroupCondUser();
			condUser.m_desc = sdesc;
			condUser.m_id = sid;
			// init is called on the file before the entry is added and save is called, the same
			// order every mutating handler here follows.
			condUsers.init(sfilePath+SysConts.FILE_SEPARATOR+GroupCondUsers.FILENAME);
			condUsers.addGroupCondUser(condUser);
			condUsers.save();
			AjaxUtil.ajaxSuccess(request, response,"info.ajax.success", null);
		} catch (Exception e) {
			e.printStackTrace();
			AjaxUtil.ajaxFail(request, response, "info.serverinfofail", null);
		}
	}
	
	/**
	 * Appends one condition, built from the field, judge, value and id parameters, to the
	 * condition user condUserId, then replies with that user's full condition list.
	 */
	public static void saveGroupCond(boolean bAjax,HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException {
		
		MailSession ms = WebUtil.getms(request, response);
		if(ms == null)
		{
			 AjaxUtil.ajaxFail(request, response, "info.nologin", null);
			 return;
		}
		UserInfo userinfo = ms.userinfo;
		if(userinfo == null)
		{
			 AjaxUtil.ajaxFail(request, response, "info.loginfail", null);
			 return;
		}
		
		String domain = WebUtil.getParameter(request,bAjax,"domain");
		String groupid = WebUtil.getParameter(request,bAjax,"groupid");
		String sid = WebUtil.getParameter(request,bAjax,"id");
		String sfield = WebUtil.getParameter(request,bAjax,"field");
		String sjudge = WebUtil.getParameter(request,bAjax,"judge");
		String svalue = WebUtil.getParameter(request,bAjax,"value");
		String condUserId = WebUtil.getParameter(request,bAjax,"condUserId");
		if(!UserGroupAjax.canManage(userinfo, domain))
		{
			 AjaxUtil.ajaxFail(request, response, "info.notright", null);
			 return;
		}
		UserAccount ua = UserAccountAdmin.getUserAccount(groupid+"@"+domain);
		try {
			String sfilePath = ua.getSuitUserPath();
			GroupCondUsers condUsers = new GroupCondUsers();
			GroupCond cond = new GroupCond();
			cond.m_field = sfield;
			cond.m_id = sid;
			cond.m_judge = sjudge;
			cond.m_value = svalue;
			condUsers.init(sfilePath+SysConts.FILE_SEPARATOR+GroupCondUsers.FILENAME);
			GroupCondUser condUser = condUsers.getGroupCondUser(condUserId);
			condUser.addGroupCond(cond);
			condUsers.save();
			// The list is read after save, so the reply includes the condition just added,
			// numbered from 1 like the listing handler.
			int iCondSize = condUser.m_alGroupCond.size();
			Hashtable condObj = null;
			Hashtable ht = new Hashtable();
			List condList = new ArrayList();
			int cNum  = 0;
			for(int j=0;j<iCondSize;j++)
			{
				cNum ++;
				condObj = new Hashtable();
				cond = (GroupCond)condUser.m_alGroupCond.get(j);
				condObj.put("id", cond.m_id);
				condObj.put("field", getFieldStr(cond.m_field));
				condObj.put("value", getValueDisplay(cond.m_field,cond.m_value));
				condObj.put("judge", getJudgeStr(cond.m_judge));
				condObj.put("sno", cNum);
				condList.add(condObj);
			}
			ht.put("items", condList);
			AjaxUtil.ajaxSuccess(request, response,"info.ajax.success", null,ht);
		} catch (Exception e) {
			e.printStackTrace();
			AjaxUtil.ajaxFail(request, response, "info.serverinfofail", null);
		}
	}
	
	/**
	 * Deletes every condition user named in the comma-separated groupCondUserIds parameter and
	 * writes the file once.
	 */
	public static void delGroupCondUser(boolean bAjax,HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException {
		
		MailSession ms = WebUtil.getms(request, response);
		if(ms == null)
		{
			 AjaxUtil.ajaxFail(request, response, "info.nologin", null);
			 return;
		}
		UserInfo userinfo = ms.userinfo;
		if(userinfo == null)
		{
			 AjaxUtil.ajaxFail(request, response, "info.loginfail", null);
			 return;
		}
		
		String domain = WebUtil.getParameter(request,bAjax,"domain");
		String groupid = WebUtil.getParameter(request,bAjax,"groupid");
		String sid = WebUtil.getParameter(request,bAjax,"groupCondUserIds");
		if(!UserGroupAjax.canManage(userinfo, domain))
		{
			 AjaxUtil.ajaxFail(request, response, "info.notright", null);
			 return;
		}
		UserAccount ua = UserAccountAdmin.getUserAccount(groupid+"@"+domain);
		
		try {
			// Split uses String.split semantics: "a,b," gives the two ids a and b because trailing
			// empty strings are dropped, while "a,,b" passes an empty id in the middle.
			String[] ids = sid.split(",");
			int iSize = ids.length;
			
			String sfilePath = ua.getSuitUserPath();
			GroupCondUsers condUsers = new GroupCondUsers();
			condUsers.init(sfilePath+SysConts.FILE_SEPARATOR+GroupCondUsers.FILENAME);
			for(int i=0;i<iSize;i++)
			{
				condUsers.deleteGroupCondUser(ids[i]);
			}
			// One save after all deletions, so the file is written once per request whatever the
			// number of ids.
			condUsers.save();
			AjaxUtil.ajaxSuccess(request, response,"info.ajax.success", null);
		} catch (Exception e) {
			e.printStackTrace();
			AjaxUtil.ajaxFail(request, response, "info.serverinfofail", null);
		}	
	}
	
	/**
	 * Removes the conditions named in groupCondIds from the condition user condUserId, saves, and
	 * replies with the conditions left on that user.
	 */
	public static void delGroupCond(boolean bAjax,HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException {
		MailSession ms = WebUtil.getms(request, response);
		if(ms == null)
		{
			 AjaxUtil.ajaxFail(request, response, "info.nologin", null);
			 return;
		}
		UserInfo userinfo = ms.userinfo;
		if(userinfo == null)
		{
			 AjaxUtil.ajaxFail(request, response, "info.loginfail", null);
			 return;
		}
		
		String domain = WebUtil.getParameter(request,bAjax,"domain");
		String groupid = WebUtil.getParameter(request,bAjax,"groupid");
		String condUserId = WebUtil.getParameter(request,bAjax,"condUserId");
		String sid = WebUtil.getParameter(request,bAjax,"groupCondIds");
		if(!UserGroupAjax.canManage(userinfo, domain))
		{
			 AjaxUtil.ajaxFail(request, response, "info.notright", null);
			 return;
		}
		UserAccount ua = UserAccountAdmin.getUserAccount(groupid+"@"+domain);
		
		try {
			String[] ids = sid.split(",");
			int iSize = ids.length;
			
			String sfilePath = ua.getSuitUserPath();
			GroupCondUsers condUsers = new GroupCondUsers();
			condUsers.init(sfilePath+SysConts.FILE_SEPARATOR+GroupCondUsers.FILENAME);
			GroupCondUser condUser = condUsers.getGroupCondUser(condUserId);
			for(int i=0;i<iSize;i++)
			{
				condUser.deleteGroupCond(ids[i]);
			}
			condUsers.save();
			// Counted after the deletions, so deleting 2 of 4 conditions returns two items with
			// sno 1 and 2.
			int iCondSize = condUser.m_alGroupCond.size();
			GroupCond cond = null;
			Hashtable condObj = null;
			Hashtable ht = new Hashtable();
			List condList = new ArrayList();
			int cNum  = 0;
			for(int j=0;j<iCondSize;j++)
			{
				cNum ++;
				condObj = new Hashtable();
				cond = (GroupCond)condUser.m_alGroupCond.get(j);
				condObj.put("id", cond.m_id);
				condObj.put("field", getFieldStr(cond.m_field));
				condObj.put("value", getValueDisplay(cond.m_field,cond.m_value));
				condObj.put("judge", getJudgeStr(cond.m_judge));
				condObj.put("sno", cNum);
				condList.add(condObj);
			}
			ht.put("items", condList);
			AjaxUtil.ajaxSuccess(request, response,"info.ajax.success", null,ht);
		} catch (Exception e) {
			e.printStackTrace();
			AjaxUtil.ajaxFail(request, response, "info.serverinfofail", null);
		}	
	}
	
	/**
	 * Replies with the accounts that getAccountUsers reports for the condition user condUserId,
	 * each with a 1-based sno; it reads only and has no canManage check.
	 */
	public static void getGroupCondMatchUsers(boolean bAjax,HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException {
		MailSession ms = WebUtil.getms(request, response);
		if(ms == null)
		{
			 AjaxUtil.ajaxFail(request, response, "info.nologin", null);
			 return;
		}
		UserInfo userinfo = ms.userinfo;
		if(userinfo == null)
		{
			 AjaxUtil.ajaxFail(request, response, "info.loginfail", null);
			 return;
		}
		
		String domain = WebUtil.getParameter(request,bAjax,"domain");
		String groupid = WebUtil.getParameter(request,bAjax,"groupid");
		String condUserId = WebUtil.getParameter(request,bAjax,"condUserId");
		UserAccount ua = UserAccountAdmin.getUserAccount(groupid+"@"+domain);
		try {
			String sfilePath = ua.getSuitUserPath();
			GroupCondUsers condUsers = new GroupCondUsers();
			condUsers.init(sfilePath+SysConts.FILE_SEPARATOR+GroupCondUsers.FILENAME);
			GroupCondUser condUser = condUsers.getGroupCondUser(condUserId);
			List accounts = condUser.getAccountUsers();
			int iSize = accounts.size();
			Hashtable users = null;
			Hashtable ht = new Hashtable();
			List userList = new ArrayList();
			int cNum  = 0;
			for(int j=0;j<iSize;j++)
			{
				cNum ++;
				users = new Hashtable();
				// Each account entry is put into the map exactly as the list returns it.
				users.put("account", accounts.get(j));
				users.put("sno", cNum);
				userList.add(users);
			}
			ht.put("items", userList);
			AjaxUtil.ajaxSuccess(request, response,"info.ajax.success", null,ht);
		} catch (Exception e) {
			e.printStackTrace();
			AjaxUtil.ajaxFail(request, response, "info.serverinfofail", null);
		}
	}
	
	/**
	 * Turns a stored field code into a display label: "deptid" gives the department label, and any
	 * other value, null included, gives the position label.
	 */
	public static String getFieldStr(String field) {
		String sfield = "";
		if("deptid".equals(field)) {
			sfield = "部门";
		}else {
			sfield = "职位";
		}
		return sfield;
	}
	
	/**
	 * Maps the four judge codes equal, notequal, include and exclude to their labels; any other
	 * code, or null, yields an empty string.
	 */
	public static String getJudgeStr(String judge) {
		String sjudge = "";
		if("equal".equals(judge)) {
			sjudge = "等于";
		}else if("notequal".equals(judge)) {
			sjudge = "不等于";
		}else if("include".equals(judge)) {
			sjudge = "包含";
		}else if("exclude".equals(judge)) {
			sjudge = "不包含";
		}
		return sjudge;
	}
	
	// Resolves a department/enterprise id or a post id to its display name
	public static String getValueDisplay(String field,String value) {
		JSONObject post = null;
		String displayStr = "";
		try {
			// A department looked up by uid wins, then an enterprise with that id, and when
			// neither exists the raw value is shown.
			if("deptid".equals(field)) {
				OrgMain org = OrgMain.getOrgMain();
				Department dept = org.findDepartment_uid(value);
				if(dept == null) {
					Enterprise e = org.findEnterprise(value);
					if(e == null) {
						displayStr = value;
					}else {
						displayStr = e.Name;
					}
				}else {
					displayStr = dept.Name;
				}
				
			}else {
				// Any other field is treated as a post id and looked up in the post list from
				// MaintenanceAjax.getPostList.
				List postList = MaintenanceAjax.getPostList();
				for(int i=0;i<postList.size();i++)
				{
					post = (JSONObject)postList.get(i);
					// String.equals against the raw JSON value matches only when the stored id is
					// a String equal to value; the loop does not stop, so the last matching post's
					// name wins, and no match leaves an empty string.
					if(value.equals(post.get("id"))) {
						displayStr = post.getString("name");
					}
				}
			}
		}catch (Exception e) {
			e.printStackTrace();
		}
		return displayStr;
	}
}
