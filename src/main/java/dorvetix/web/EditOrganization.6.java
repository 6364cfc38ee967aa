package dorvetix.web;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import dorvetix.ajax.util.AjaxUtil;
import dorvetix.i18n.Resource;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import dorvetix.organization.Department;
import dorvetix.organization.Department_SortNo_Comparator;
import dorvetix.organization.Enterprise;
import dorvetix.organization.OrgMain;
import dorvetix.organization.OrgUser;
import dorvetix.organization.OrgUserList;
import dorvetix.security.SecAdmin;
import dorvetix.util.SysConts;
import dorvetix.util.UserAccount;
import dorvetix.util.Util;
import garrarix.share.ShareAdmin;
import garrarix.share.ShareSet;

public class EditOrganization {

	/**
	 * Returns the sub-departments of a department, or the top-level departments of an enterprise,
	 * as tree folders with user counts and quota totals. Without a login it is only allowed while
	 * public org-list selection is enabled.
	 */
	public static void getTreeOrgFolder(HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException {
		MailSession ms = WebUtil.getms(request, response);
		Resource resource = null;
		UserInfo userinfo = null;
		// Anonymous access requires both organization support and org-list selection during
		// registration. It uses the default resources.
		if (ms == null) {// 用户未登录
			if (!ServerConf.SYSTEM_ENABLE_ORGANIZATION
					|| !ServerConf.b_WM_REG_ALLOW_SELECT_ORGLIST) {
				AjaxUtil.ajaxFail(request, response, "info.nologin", null);
				return;
			}
			resource = MailMain.i18n_resmgr.getDefault(null);
		} else {
			resource = ms.resource;
			userinfo = ms.userinfo;
			if (userinfo == null) {
				AjaxUtil.ajaxFail(request, response, "info.nologin", null);
				return;
			}
		}

		String departmentid = request.getParameter("departmentid");
		departmentid = Util.formatRequest(departmentid, MailMain.s_os,
				SysConts.New_InCharSet);
		if (departmentid == null) {
			departmentid = "";
		}

		String manageable = request.getParameter("manageable");
		manageable = Util.formatRequest(manageable, MailMain.s_os,
				SysConts.New_InCharSet);
		boolean bManageable = Util.getBool4String(manageable);

		String enterpriseid = request.getParameter("enterpriseid");
		enterpriseid = Util.formatRequest(enterpriseid, MailMain.s_os,
				SysConts.New_InCharSet);
		if (enterpriseid == null) {
			enterpriseid = "";
		}

		OrgMain org = OrgMain.getOrgMain();
		Enterprise e = null;
		Department curD = null;
		if (!enterpriseid.equals("")) {
			e = org.findEnterprise(enterpriseid);
		}
		if (!departmentid.equals("")) {
			curD = org.findDepartment(departmentid);
		}

		// 判断用户是否是企业管理员
		boolean isEnterpriseManager = false;
		if (userinfo != null) {
			isEnterpriseManager = userinfo.account.isEnterpriseMananger();
		}

		ArrayList alDs = null;
		// alDs stays null without a session.
		if (userinfo != null) {
			alDs = userinfo.account.getManagedOrg_d();
		}

		String forScheduler = request.getParameter("forScheduler");
		String hasDepartment = request.getParameter("hasDepartment");
		String checkedOrg = request.getParameter("checkedOrg");
		if (checkedOrg == null) {
			checkedOrg = "";
		}
		// Turns the parameter's ISO-8859-1 bytes back into UTF-8 text. The fullids below are
		// compared against this result.
		checkedOrg = new String(checkedOrg.getBytes("ISO-8859-1"), "UTF-8");
		String[] checkedOrgArr = new String[0];
		// An empty checkedOrg splits to a single empty element.
		checkedOrgArr = checkedOrg.split(",");

		String bindDomain = "";
		JSONArray ja = new JSONArray();
		// Only lists something when the requested department has sub-departments, or when no
		// department resolved and the enterprise did. Otherwise "folderlist" is an empty array.
		if (((curD != null && curD.DepartmentList.size() > 0) || (curD == null && e != null))) {
			ArrayList DepartmentList = null;
			if (curD != null) {
				DepartmentList = curD.DepartmentList;
			} else {
				DepartmentList = e.DepartmentList;
				bindDomain = e.binddomain;
			}

			ShareSet ss = null;
			ShareSet ssUser = null;
			// Share filtering skips system admins, and also security admins while security is
			// enabled. Without a session no share set is loaded, so every department that isn't
			// manageable is skipped below.
			if (ServerConf.b_WM_ONLY_SHOW_SHARE_ORG
					&& (userinfo == null || !userinfo.account
							.isUserType(UserAccount.usertype_SYSTEMADMIN))
					&& (!SecAdmin.m_Sec.bEnable || (userinfo == null || !userinfo.account
							.isUserType(UserAccount.usertype_SECBM)))) {
				String shareto = null;
				if (userinfo != null){
					shareto = userinfo.getUseraccount_str();
				}
				if (shareto != null) {
					ss = ShareAdmin.getShare_ShareSet(shareto, "department",
							0, 0, null, null, null);
					ssUser = ShareAdmin.getShare_ShareSet(shareto,
							"department_user", 0, 0, null, null, null);
				}
			}

			try {
				// 排序
				Department_SortNo_Comparator ec = new Department_SortNo_Comparator();
				// Sorts the live sub-department list of the organization model in place, not a
				// copy.
				Collections.sort(DepartmentList, ec);

				long iMaxMailboxCurrentSize = 0L;
				int iMaxCurrentUsers = 0;
				Hashtable hsDepartmentUsers = null;
				OrgUserList oul = OrgUserList.getOrgUserList();
				for (Iterator it = DepartmentList.iterator(); it.hasNext();) {
					Department tempD = (Department) it.next();
					boolean bCanManageOrg = false;
					if ((userinfo != null && userinfo.account
							.isUserType(UserAccount.usertype_SYSTEMADMIN))
							|| (userinfo != null && userinfo.account
									.isUserType(UserAccount.usertype_SECBM))) {
						bCanManageOrg = true;
					} else if (userinfo != null
							&& userinfo.account
									.isUserType(UserAccount.usertype_DOMAINADMIN)) {
						if (userinfo != null
								&& userinfo.account
										.isUserType(UserAccount.usertype_DEPTADMIN)) {
							if (!userinfo.account.m_UserDepartments
									.belongtoDepartment(tempD)) {
								continue;
							}
							bCanManageOrg = true;
						} else {
							// bindDomain is only set when listing an enterprise's top level. When
							// browsing by department it stays empty and the domain check is
							// skipped.
							if (userinfo != null
									&& !"".equals(bindDomain)
									&& !bindDomain
											.equals(userinfo.domain
													.toLowerCase())) {
								continue;
							}
							bCanManageOrg = true;
						}
					} else if (bManageable) {
						if (userinfo != null) {
							if (userinfo.account
									.isEnterpriseMananger(tempD.m_Enterprise)) {
								bCanManageOrg = true;
							} else {
								if (!tempD.belongTo_or_pareantOf(alDs)) {
									continue;
								}
							}
						} else {
							// Callers without a session only reach this method when this flag was
							// already true at the top, so this check does not filter them.
							if (!ServerConf.b_WM_REG_ALLOW_SELECT_ORGLIST) {
								if (!tempD.belongTo_or_pareantOf(alDs)) {
									continue;
								}
							}
						}
					} else {// 级联控制时使用，用户只能查看自己所属部门，子部门
						if (ServerConf.b_WM_ONLY_SHOW_SUB_ORGLIST
								&& ms != null
								&& !ms.userinfo.account.m_UserDepartments
										.belongtoDepartment(tempD)) {
							continue;
						}
					}

					// A department that can't be managed is kept if it is shared as a department,
					// shared for its users, or is one of the user's own departments. If neither
					// share set exists, it is dropped.
					if (!bCanManageOrg
							&& ServerConf.b_WM_ONLY_SHOW_SHARE_ORG) {
						if (!(ss != null || ssUser != null)) {
							continue;
						}
						boolean bHasShare = false;
						if (ss != null) {
							if (ss.belongtoFullPath(tempD.getFullId())) {
								bHasShare = true;
							}
						}

						if (ssUser != null) {
							if (!bHasShare) {
								if (ssUser.belongtoFullPath(tempD.getFullId())) {
									bHasShare = true;
								}
							}
						}

						if (!bHasShare) {
							if (ms != null) {
								if (!ms.userinfo.account.m_UserDepartments
										.belongtoDepartment(tempD)) {
									continue;
								}
							}
						}
					}

					String sValue = Util.htmlspecialchars(tempD.getFullName(),
							false, false);
					String sId = Util.hash(sValue);
					sValue = "[" + sValue + "]";
					// The id is the hash of the escaped full name in brackets, the same text sent
					// as EmailAddress_x.
					sId = Util.hash(sValue);

					JSONObject jsonAddress = new JSONObject();

					// A fresh table per department. Its size becomes "currentusers".
					hsDepartmentUsers = new Hashtable();
					oul.getDepartmentUsersById_UserAccount(hsDepartmentUsers,
							tempD.getFullId(), true);
					Enumeration enumx = hsDepartmentUsers.elements();
					UserAccount tempAccount = null;

					iMaxMailboxCurrentSize = 0L;
					while (enumx.hasMoreElements()) {
						tempAccount = (UserAccount) enumx.nextElement();
						if (tempAccount.max_mailbox_size < 0) {// 无限大
							// -1 marks an unlimited mailbox. Once any user is unlimited, the total
							// stays -1 and later sizes are not added.
							iMaxMailboxCurrentSize = -1L;
						} else if (iMaxMailboxCurrentSize >= 0L) {
							// Each quota is divided by 1024 before summing, truncating per user:
							// 2048 and 1500 give 2 + 1 = 3.
							iMaxMailboxCurrentSize += (tempAccount.max_mailbox_size / 1024);
						}
					}

					jsonAddress.put("fullid", tempD.getFullId());
					// Top-level departments point to "/" + enterpriseid, for example "/e1", or "/"
					// when no enterprise id was sent.
					if (tempD.m_ParentDepartment != null)
						jsonAddress.put("parentfullid", tempD.m_ParentDepartment
								.getFullId());
					else
						jsonAddress.put("parentfullid", "/" + enterpriseid);
					jsonAddress.put("fullname", tempD.getFullName());
					jsonAddress.put("editable", false);
					jsonAddress.put("id", sId);
					jsonAddress.put("EmailAddress_x", sValue);
					jsonAddress.put("mailaddress", tempD.MailAddress);
					jsonAddress.put("Name", tempD.Name);
					jsonAddress.put("enterpriseid", enterpriseid);
					jsonAddress.put("maxmailboxsize",
							String.valueOf(tempD.iMaxMailboxSize));
					jsonAddress.put("currentmailboxsize",
							String.valueOf(iMaxMailboxCurrentSize));
					jsonAddress.put("currentusers",
							String.valueOf(hsDepartmentUsers.size()));
					jsonAddress.put("maxusers", String
							.valueOf(tempD.iMaxUsers));

					if (forScheduler != null) {
						jsonAddress.put("checkbox", false);
						// With hasDepartment "true", every node is checked. Otherwise only nodes
						// whose fullid appears in the comma-separated checkedOrg are checked.
						if (!"true".equals(hasDepartment)) {
							for (int k = 0; k < checkedOrgArr.length; k++) {
								if (checkedOrgArr[k].equals(tempD.getFullId())) {
									jsonAddress.put("checkbox", true);
								}
							}
						} else {
							jsonAddress.put("checkbox", true);
						}
					}

					boolean hasChildNodes = false;
					if (tempD.DepartmentList.size() > 0) {
						hasChildNodes = true;
					}

					jsonAddress.put("hasChildNodes", hasChildNodes);
					jsonAddress.put("hasChildFolder", hasChildNodes);

					ja.put(jsonAddress);
				}
			} catch (JSONException e1) {
				e1.printStackTrace();
				AjaxUtil.ajaxFail(request, response, null, null);
			}

		}

		// Reports success with whatever was collected, which is possibly nothing.
		Hashtable hsValues = new Hashtable();
		hsValues.put("folderlist", ja);
		AjaxUtil.ajaxSuccess(request, response, null, null, hsValues);
	}

	/**
	 * Returns the sub-departments of a department, or the top-level departments of an enterprise,
	 * followed by the users of the chosen department as leaf nodes. Requires a login.
	 */
	public static void getOrgTreeNodes(HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException {
		MailSession ms = WebUtil.getms(request, response);
		UserInfo userinfo = null;
		if (ms == null) {
			AjaxUtil.ajaxFail(request, response, "info.nologin", null);
			return;
		}
		userinfo = ms.userinfo;
		if (userinfo == null) {
			AjaxUtil.ajaxFail(request, response, "info.nologin", null);
			return;
		}

		String departmentid = request.getParameter("departmentid");
		departmentid = Util.formatRequest(departmentid, MailMain.s_os,
				SysConts.New_InCharSet);
		if (departmentid == null) {
			departmentid = "";
		}

		String enterpriseid = request.getParameter("enterpriseid");
		enterpriseid = Util.formatRequest(enterpriseid, MailMain.s_os,
				SysConts.New_InCharSet);
		if (enterpriseid == null) {
			enterpriseid = "";
		}

		OrgMain org = OrgMain.getOrgMain();
		Enterprise e = null;
		Department curD = null;
		if (!enterpriseid.equals("")) {
			e = org.findEnterprise(enterpriseid);
		}
		if (!departmentid.equals("")) {
			curD = org.findDepartment(departmentid);
		}
		String curDepId = "";
		String orgFullId = "";
		String curDepEmailaddress = "";
		if (curD != null) {
			curDepId = curD.Id;
			if (curD.MailAddress != null)
				curDepEmailaddress = curD.MailAddress;
			orgFullId = curD.getFullId();
		}

		String manageable = request.getParameter("manageable");
		// Unlike getTreeOrgFolder, a missing or empty value defaults to manageable.
		manageable = manageable != null && !"".equals(manageable) ? manageable
				: "true";
		boolean bManageable = Util.getBool4String(manageable);
		ArrayList alDs = null;
		// Non-managers are limited to the departments they belong to.
		if (bManageable) {
			if (userinfo.account.isOrganizationManager()) {
				alDs = userinfo.account.getManagedOrg_d();
			} else {
				// 非管理员：使用本人所属部门列表
				alDs = userinfo.account.m_UserDepartments.getDepartmentList();
			}
		}

		ArrayList al = new ArrayList();
		OrgUserList oul = OrgUserList.getOrgUserList();
		if (!"".equals(orgFullId))
			al = oul.getDepartmentUser(orgFullId);
		JSONObject jsonObj = new JSONObject();
		JSONArray ja = new JSONArray();
		JSONObject jsonAddress = null;
		int iIndex = 0;

		ShareSet ss = null;
		ShareSet ssUser = null;
		if (ServerConf.b_WM_ONLY_SHOW_SHARE_ORG
				&& (userinfo == null || !userinfo.account
						.isUserType(UserAccount.usertype_SYSTEMADMIN))
				&& (!SecAdmin.m_Sec.bEnable || (userinfo == null || !userinfo.account
						.isUserType(UserAccount.usertype_SECBM)))) {
			String shareto = null;
			if (userinfo != null){
				shareto = userinfo.getUseraccount_str();
			}
			if (shareto != null) {
				ss = ShareAdmin.getShare_ShareSet(shareto, "department", 0, 0,
						null, null, null);
				ssUser = ShareAdmin.getShare_ShareSet(shareto,
						"department_user", 0, 0, null, null, null);
			}
		}

		if (((curD != null && curD.DepartmentList.size() > 0) || (curD == null && e != null))) {
			ArrayList DepartmentList = null;
			if (curD != null) {
				DepartmentList = curD.DepartmentList;
			} else {
				DepartmentList = e.DepartmentList;
			}
			// 排序
			Department_SortNo_Comparator ec = new Department_SortNo_Comparator();
			Collections.sort(DepartmentList, ec);

			String bindDomain = "";
			try {
				for (int i = 0; i < DepartmentList.size(); i++) {
					Department tempD = (Department) DepartmentList.get(i);
					// Reset for each department so one without an enterprise skips the domain
					// check.
					bindDomain = "";
					if (tempD.m_Enterprise != null)
						bindDomain = tempD.m_Enterprise.binddomain;
					boolean bCanManageOrg = false;
					// Unlike getTreeOrgFolder, a security admin only counts while security is
					// enabled.
					if (userinfo.account
							.isUserType(UserAccount.usertype_SYSTEMADMIN)
							|| (SecAdmin.m_Sec.bEnable && userinfo.account
									.isUserType(UserAccount.usertype_SECBM))) {
						bCanManageOrg = true;
					} else if (userinfo.account
							.isUserType(UserAccount.usertype_DOMAINADMIN)) {
						if (userinfo != null
								&& !"".equals(bindDomain)
								&& !bindDomain.equals(userinfo.domain
										.toLowerCase())) {
							continue;
						}
						bCanManageOrg = true;
					} else if (bManageable) {
						if (userinfo != null) {
							if (userinfo.account
									.isEnterpriseMananger(tempD.m_Enterprise)) {
								bCanManageOrg = true;
							} else {
								if (!tempD.belongTo_or_pareantOf(alDs)) {
									continue;
								}
							}
						} else {
							if (!ServerConf.b_WM_REG_ALLOW_SELECT_ORGLIST) {
								if (!tempD.belongTo_or_pareantOf(alDs)) {
									continue;
								}
							}
						}
					} else {// 级联控制时使用，用户只能查看自己所属部门，子部门
						if (ServerConf.b_WM_ONLY_SHOW_SUB_ORGLIST
								&& !ms.userinfo.account.m_UserDepartments
										.belongtoDepartment(tempD)) {
							continue;
						}
					}

					if (!bCanManageOrg
							&& ServerConf.b_WM_ONLY_SHOW_SHARE_ORG) {
						if (!(ss != null || ssUser != null)) {
							continue;
						}
						boolean bHasShare = false;
						if (ss != null) {
							if (ss.belongtoFullPath(tempD.getFullId())) {
								bHasShare = true;
							}
						}

						if (ssUser != null) {
							if (!bHasShare) {
								if (ssUser.belongtoFullPath(tempD.getFullId())) {
									bHasShare = true;
								}
							}
						}

						if (!bHasShare) {
							if (!ms.userinfo.account.m_UserDepartments
									.belongtoDepartment(tempD)) {
								continue;
							}
						}
					}

					String sValue = Util.htmlspecialchars(tempD.getFullName(),
							false, false);
					String sId = Util.hash(sValue);
					sValue = "[" + sValue + "]";
					sId = Util.hash(sValue);

					jsonAddress = new JSONObject();

					String fullId = tempD.getFullId();

					jsonAddress.put("fullid", fullId);
					if (tempD.m_ParentDepartment != null)
						jsonAddress.put("parentfullid", tempD.m_ParentDepartment
								.getFullId());
					else
						jsonAddress.put("parentfullid", "/" + enterpriseid);
					jsonAddress.put("fullname", tempD.getFullName());
					jsonAddress.put("curDepId", curDepId);
					jsonAddress.put("curDepEmailaddress", curDepEmailaddress);
					jsonAddress.put("editable", false);
					jsonAddress.put("id", sId);
					jsonAddress.put("EmailAddress_x", sValue);
					jsonAddress.put("EmailAddress", sValue);
					jsonAddress.put("Name", tempD.Name);
					jsonAddress.put("enterpriseid", enterpriseid);

					// Always true because a department can hold users as leaf nodes.
					// hasChildFolder and hasChildFile carry the real counts.
					boolean hasChildNodes = true;
					jsonAddress.put("hasChildNodes", hasChildNodes);
					jsonAddress.put("hasChildFolder",
							tempD.DepartmentList.size() > 0);
					jsonAddress.put("hasChildFile", oul.getDepartmentUser(
							fullId).size());
					// iIndex is shared with the user loop, so users are appended after all
					// departments.
					ja.put(iIndex, jsonAddress);
					iIndex++;
				}
			} catch (JSONException e1) {
				e1.printStackTrace();
			}

		}

		UserAccount ua = null;
		OrgUser ou = null;
		String strUserName = "";
		try {
			for (int i = 0; i < al.size(); i++) {
				ou = (OrgUser) al.get(i);

				// Users are filtered by the same share rules. The per-user share is checked by
				// department and account.
				if (ServerConf.b_WM_ONLY_SHOW_SHARE_ORG) {
					if (!(ss != null || ssUser != null)) {
						continue;
					}
					boolean bHasShare = false;
					if (ss != null) {
						if (ss.belongtoFullPath(ou.DepartmentFullId)) {
							bHasShare = true;
						}
					}

					if (ssUser != null) {
						if (!bHasShare) {
							if (ssUser.belongtoFullPath_user(
									ou.DepartmentFullId, ou.UserAccount)) {
								bHasShare = true;
							}
						}
					}

					if (!bHasShare) {
						if (!ms.userinfo.account.m_UserDepartments
								.belongtoDepartment_fullid(ou.DepartmentFullId)) {
							continue;
						}
					}
				}
				ua = UserAccountAdmin.getUserAccount(ou.UserAccount);
				// Skips unknown accounts and those whose enable flag is not "true", compared
				// without case.
				if (ua != null 
						&& "true".equalsIgnoreCase(ua.enable)) {
					if (ua != null) {
						// Shows the first name, falling back to the account username when it is
						// empty.
						strUserName = "";
						if (ua.m_UserProfile != null) {
							strUserName = ua.m_UserProfile.first_name;
						}
						if ("".equals(strUserName) || strUserName == null) {
							strUserName = ua.username;
						}
					}
					// Users with showFlag off are left out of the tree.
					if (ou.showFlag) {
						jsonAddress = new JSONObject();
						jsonAddress.put("EmailAddress", ua.getEmailAddress());
						jsonAddress.put("fullid", ua.getEmailAddress());
						// curD is never null here, since al is only filled when a department
						// resolved and orgFullId was set from it.
						jsonAddress.put("parentfullid", curD.getFullId());
						jsonAddress.put("fullname", strUserName);
						jsonAddress.put("editable", false);
						jsonAddress.put("Name", strUserName);
						jsonAddress.put("enterpriseid", enterpriseid);

						boolean hasChildNodes = false;
						jsonAddress.put("hasChildNodes", false);
						jsonAddress.put("isFile", true);

						ja.put(iIndex, jsonAddress);
						iIndex++;
					}
				}
			}
			jsonObj.put("folderlist", ja);
			AjaxUtil.ajaxSuccess(request, response, "info.ajax.success", null,
					jsonObj);
		} catch (Exception e2) {
			e2.printStackTrace();
			AjaxUtil.ajaxFail(request, response, "info.ajax.fail", null);
		}
	}
}
