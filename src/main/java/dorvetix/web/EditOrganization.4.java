package dorvetix.web;

import java.io.IOException;
import java.util.ArrayList;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import dorvetix.address.manager.impl.OrgUserManagerImpl;
import dorvetix.addressbook.AddressList;
import dorvetix.addressbook.search.AddressBookBean;
import dorvetix.addressbook.search.AddressBookSearchDB;
import dorvetix.ajax.util.AjaxUtil;
import dorvetix.info.XInfo;
import dorvetix.organization.Department;
import dorvetix.organization.Enterprise;
import dorvetix.organization.OrgMain;
import dorvetix.organization.OrgUser;
import dorvetix.organization.OrgUserList;
import dorvetix.util.StringUtil;
import dorvetix.util.SysConts;
import dorvetix.util.TMConfig;
import dorvetix.util.UserAccount;
import dorvetix.util.Util;

import garrarix.model.RightPrincipal;

/**
 * Saves an organization user's settings (sort order, visibility and manage
 * right), writes the related log entries and address book record, and checks
 * whether a group-send right applies to a department.
 */
public class EditOrganization {
	public static void saveorguser(HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException {
		saveorguser(false, request, response);
	}

	public static void saveorguser(boolean bAjax, HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException {
		MailSession ms = WebUtil.getms(request, response);
		if (ms == null) {
			if (bAjax)
				AjaxUtil.ajaxFail(request, response, "info.nologin", null);
			else
				XInfo.gotoInfo(null, request, response, "info.nologin", null, 0);
			return;
		}
		String curenterpriseid = request.getParameter("curenterpriseid");
		curenterpriseid = Util.formatRequest(curenterpriseid, MailMain.s_os,
				SysConts.New_InCharSet);
		String curdepartmentid = request.getParameter("curdepartmentid");
		curdepartmentid = Util.formatRequest(curdepartmentid, MailMain.s_os,
				SysConts.New_InCharSet);
		String useraccount = request.getParameter("useraccount");
		useraccount = Util.formatRequest(useraccount, MailMain.s_os,
				SysConts.New_InCharSet);
		String manageright = request.getParameter("manageright");
		manageright = Util.formatRequest(manageright, MailMain.s_os,
				SysConts.New_InCharSet);
		String sortno = request.getParameter("sortno");
		sortno = Util.formatRequest(sortno, MailMain.s_os,
				SysConts.New_InCharSet);
		String showflag = request.getParameter("showflag");
		OrgUserList oul = OrgUserList.getOrgUserList();
		OrgUser ou = oul.findOrgUser(curdepartmentid, useraccount);
		if (ou == null) {
			if (bAjax)
				AjaxUtil.ajaxFail(request, response,
						"info.organization.usernoexist", null);
			else
				XInfo.gotoInfo(ms, request, response,
						"info.organization.usernoexist", null, 0);
			return;
		}
		ou.SortNo = Util.getInt4String(sortno);
		ou.showFlag = !Util.getBool4String(showflag);
		ou.setManageRight(manageright);
		if (AddressList.dataType == null || "".equals(AddressList.dataType)
				|| !"database".equals(AddressList.dataType)) {
			oul.save();
		} else
			OrgUserManagerImpl.getInstance().updataOrgUser(ou);
		OrgMain org = OrgMain.getOrgMain();
		Enterprise e = org.findEnterprise(curenterpriseid);
		Department dept = org.findDepartment(ou.DepartmentFullId);
		if (e == null) {
			if (bAjax)
				AjaxUtil.ajaxFail(request, response,
						"info.organization.enterprisenotexist", null);
			else
				XInfo.gotoInfo(null, request, response,
						"info.organization.enterprisenotexist", null, 0);
			return;
		}
		if (dept == null) {
			if (bAjax)
				AjaxUtil
						.ajaxFail(request, response,
								"info.organization.savedepartmentpatchnodepartment",
								null);
			else
				XInfo
						.gotoInfo(
								null,
								request,
								response,
								"info.organization.savedepartmentpatchnodepartment",
								null, 0);
			return;
		}
		if (manageright.equals(OrgUser.ManageRight_Str_DEPARTMENT)) {
			if (ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE) {
				MailMain.s_log.log("0", 2, 16900, new StringBuilder(
						String.valueOf(ms.userinfo.getUseraccount_str()))
						.append("设置用户 ").append(useraccount).append(" 为部门 ")
						.append(dept.getFullName()).append("的管理员").toString());
			} else {
				MailMain.s_log.log("0", 2, 16900, new StringBuilder("set ")
						.append(ms.userinfo.getUseraccount_str()).append("as manager for department:")
						.append(dept.getFullName()).toString());
			}
		} else if (manageright.equals(OrgUser.ManageRight_Str_ENTERPRISE)) {
			if (ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE) {
				MailMain.s_log.log("0", 2, 16900, new StringBuilder(
						String.valueOf(ms.userinfo.getUseraccount_str()))
						.append("设置用户 ").append(useraccount).append(" 为组织 ")
						.append(e.Name).append(" 的管理员").toString());
			} else {
				MailMain.s_log.log("0", 2, 16900, new StringBuilder("set ")
						.append(ms.userinfo.getUseraccount_str()).append(
								" as manager for organization:").append(e.Name)
						.toString());
			}
		}
		/**
		 * 组织人员和用户账号进行同步
		 */
		/** 获取组织人员对应的用户 */
		UserAccount ua = UserAccountAdmin.getUserAccount(useraccount);
		String absName = "";
		/** 获取用户真实姓名 */
		String first_name = ua.m_UserProfile.first_name;
		first_name = "".equals(first_name) ? ua.username : first_name;
		absName = first_name != null && first_name.equals("") ? useraccount
				: new StringBuilder("\"").append(first_name).append("\"")
						.append(" <").append(useraccount).append(">")
						.toString();

		/** 获取部门名称 */
		String deptName = "";
		if (dept != null)
			deptName = dept.getFullName();

		/** 获取序号 */
		int sortNo = 0;
		if (ou != null)
			sortNo = ou.SortNo;

		/** 封装收件人信息 */
		AddressBookBean abb = new AddressBookBean();
		abb.type = AddressBookBean.ADDRESS_TYPE_SYS;
		abb.setUserAccount(useraccount);
		abb.setAccount(Util.getDomain(useraccount));
		abb.setName(first_name);
		abb.setAddress(absName);
		abb.setSortno(sortNo);
		abb.setOrgname(deptName);

		/** 更新收件人信息 */
		AddressBookSearchDB.update(abb);
		if (bAjax)
			AjaxUtil.ajaxSuccess(request, response,
					"info.organization.saveorgusersus", null);
		else {
			String returnUrl = new StringBuilder(
					"dp_organization/orglist.jsp?departmentid=").append(
					curdepartmentid).append("&enterpriseid=").append(
					curenterpriseid).toString();
			if (ms.userinfo.account.isUserType(UserAccount.usertype_DOMAINADMIN))
				returnUrl = new StringBuilder(String.valueOf(ms.style_path))
						.append("org.jsp").toString();

			XInfo.gotoInfo(ms, request, response,
					"info.organization.saveorgusersus", returnUrl, 0);
		}
	}

	private static boolean canGroupSendToDept(MailSession ms, String deptId) {
		if (ServerConf.b_WM_CAN_ORG_SEND_GROUP)
			return true;
		if (ms != null) {
			ArrayList myRights = ms.getMyRights();
			if (myRights != null) {
				for (int i = 0; i < myRights.size(); i++) {
					RightPrincipal rp = (RightPrincipal) myRights.get(i);
					if (rp != null
							&& "webmail_addressbook_groupsend"
									.equals(rp.rightname)) {
						boolean hasNoParam = false;
						if (!StringUtils.isEmpty(rp.param1)) {
							hasNoParam = true;
							if (isChildDept(rp.param1, deptId))
								return true;
						}
						if (!StringUtils.isEmpty(rp.param2)) {
							hasNoParam = true;
							if (isChildDept(rp.param2, deptId))
								return true;
						}
						if (!StringUtils.isEmpty(rp.param3)) {
							hasNoParam = true;
							if (isChildDept(rp.param3, deptId))
								return true;
						}
						if (!StringUtils.isEmpty(rp.param4)) {
							hasNoParam = true;
							if (isChildDept(rp.param4, deptId))
								return true;
						}
						if (!StringUtils.isEmpty(rp.param5)) {
							hasNoParam = true;
							if (isChildDept(rp.param5, deptId))
								return true;
						}
						// a group-send right without any department restriction applies everywhere
						if (!hasNoParam)
							return true;
					}
				}

			}
		}
		return false;
	}

	private static boolean isChildDept(String parentDeptId, String childDeptId) {
		if (!StringUtils.isEmpty(parentDeptId)
				&& !StringUtils.isEmpty(childDeptId)) {
			parentDeptId = StringUtil.supertrim(parentDeptId, "[]");
			childDeptId = StringUtil.supertrim(childDeptId, "[]");
			if (childDeptId.startsWith(parentDeptId))
				return true;
		}
		return false;
	}

}
