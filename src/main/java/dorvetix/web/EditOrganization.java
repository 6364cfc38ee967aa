/*
 * Serves the servlet and Ajax requests that create, edit, move and list enterprises, departments
 * and member users in the OrgMain tree and the OrgUserList membership list. Most handlers resolve
 * a MailSession and report failures through AjaxUtil when bAjax is true, or through an XInfo page
 * otherwise. They validate against the in-memory tree and change it. They then persist through
 * EnterpriseManagerImpl or OrgUserManagerImpl when AddressList.dataType is "database", or through
 * the lists' save methods otherwise. Enterprise and department addresses live in AliasList keyed
 * by full id. On an id change or a move, memberships are captured per target path, deleted, then
 * replayed by setDepartmentUser.
 */
package dorvetix.web;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import dorvetix.address.manager.impl.EnterpriseManagerImpl;
import dorvetix.address.manager.impl.OrgUserManagerImpl;
import dorvetix.addressbook.AddressList;
import dorvetix.ajax.util.AjaxUtil;
import dorvetix.alias.Alias;
import dorvetix.alias.AliasList;
import dorvetix.info.XInfo;
import dorvetix.organization.Department;
import dorvetix.organization.Enterprise;
import dorvetix.organization.OrgMain;
import dorvetix.organization.OrgUser;
import dorvetix.organization.OrgUserList;
import dorvetix.util.UserAccount;
import dorvetix.util.Util;
import dorvetix.ldap.LDAPUtil;
import dorvetix.organization.OrgUtil;
import java.util.Date;
import dorvetix.util.SysConts;
import org.apache.commons.lang.StringUtils;
import dorvetix.addressbook.search.AddressBookBean;
import dorvetix.addressbook.search.AddressBookSearchDB;
import dorvetix.util.StringUtil;
import dorvetix.util.TMConfig;
import garrarix.model.RightPrincipal;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONObject;
import dorvetix.organization.OrgUserCommonComparator;
import dorvetix.organization.OrgUser_UserName_Comparator;
import dorvetix.util.UserAddrBook;
import garrarix.share.ShareAdmin;
import garrarix.share.ShareSet;
import dorvetix.i18n.Resource;
import org.json.JSONException;
import dorvetix.organization.Department_SortNo_Comparator;
import dorvetix.security.SecAdmin;
import dorvetix.organization.Enterprise_SortNo_Comparator;
import dorvetix.util.UserProfile;
import garrarix.share.ShareItem;
import ixletec.tguid.TGUID;
import ixletec.tguid.TGUIDUtil;

/**
 * Handles the web requests that edit the organization structure.
 */
public class EditOrganization
{
    /**
     * Form entry point; it delegates to the bAjax variant with false, so results are shown on
     * XInfo pages rather than as Ajax replies.
     */
    public static void saveenterprise(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException
    {
        EditOrganization.saveenterprise(false, request, response);
    }

    /**
     * Creates an enterprise, or edits one when subtype is "edit". Every validation return happens
     * before the tree is touched. After that the enterprise is changed in memory, persisted, and
     * its alias rewritten. Finally, if newid differs from id, the memberships captured before the
     * rename are re-added with their manage rights.
     */
    public static void saveenterprise(boolean bAjax, HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException
    {
        // Without a session nothing is read. The reply form follows bAjax, and the page variant is
        // given a null session.
        MailSession ms = WebUtil.getms(request, response);
        if (ms == null)
        {
            if (bAjax)
                AjaxUtil.ajaxFail(request, response, "info.nologin", null);
            else
                XInfo.gotoInfo(null, request, response, "info.nologin", null, 0);
            return;
        }
        // 数据来源：为空为本地；值为database为数据库
        String dataType = AddressList.dataType;
        // Any subtype other than "edit" is treated as a create request in every branch below.
        String subtype = WebUtil.getParameter(request, bAjax, "subtype");
        String strId = WebUtil.getParameter(request, bAjax, "id");
        strId = strId.trim();
        // 如果为空，生成一个唯一的标识码
        if (strId.equals(""))
        {
            // A blank id is replaced by Util.getSNO, so the later lookups and a new Enterprise
            // both use that generated value.
            strId = Util.getSNO();
        }
        // newid is only acted on when it is non-empty and differs from id. That pair of conditions
        // gates the new-id clash check, the membership capture before renumbering and the replay
        // afterwards.
        String newStrId = WebUtil.getParameter(request, bAjax, "newid");
        newStrId = newStrId.trim();
        String strName = WebUtil.getParameter(request, bAjax, "name");
        strName = strName.trim();
        String strMaxusers = WebUtil.getParameter(request, bAjax, "maxusers");
        strMaxusers = strMaxusers.trim();
        // -1 stands for a blank field; any other text is passed to Util.getInt4String.
        int iMaxusers = -1;
        if (!strMaxusers.equals(""))
            iMaxusers = Util.getInt4String(strMaxusers);
        String strMaxmailboxsize = WebUtil.getParameter(request, bAjax, "maxmailboxsize");
        strMaxmailboxsize = strMaxmailboxsize.trim();
        // The same blank-means--1 rule is applied to the mailbox size.
        int iMaxmailboxsize = -1;
        if (!strMaxmailboxsize.equals(""))
            iMaxmailboxsize = Util.getInt4String(strMaxmailboxsize);
        // The remaining fields are trimmed as they are read. An empty mail address later means the
        // enterprise's alias is removed rather than checked.
        String strMailaddress = WebUtil.getParameter(request, bAjax, "mailaddress");
        strMailaddress = strMailaddress.trim();
        String receivecond = WebUtil.getParameter(request, bAjax, "receivecond");
        receivecond = receivecond.trim();
        String receivecond_xmpp = WebUtil.getParameter(request, bAjax, "receivecond_xmpp");
        receivecond_xmpp = receivecond_xmpp.trim();
        String sortno = WebUtil.getParameter(request, bAjax, "sortno");
        sortno = sortno.trim();
        String binddomain = WebUtil.getParameter(request, bAjax, "binddomain");
        binddomain = binddomain.trim();

        // An empty name is rejected before any lookup; the reply reuses the duplicate-name message
        // key.
        if (strName.equals(""))
        {
            if (bAjax)
                AjaxUtil.ajaxFail(request, response, "info.organization.enterprisenameexist", null);
            else
                XInfo.gotoInfo(ms, request, response, "info.organization.enterprisenameexist", null, 0);
            return;
        }
        // e holds the enterprise being edited, or null when none matches; on the create path it is
        // replaced by a fresh Enterprise.
        Enterprise e = null;
        OrgMain org = OrgMain.getOrgMain();
        // ht_dept maps parent full id plus "/" plus department id to that department's OrgUser
        // list. It is filled before the enterprise id changes, so the users can be re-added
        // afterwards.
        Hashtable ht_dept = new Hashtable();
        OrgUserList oul = OrgUserList.getOrgUserList();
        // childrenDept collects the departments under the enterprise whose memberships must be
        // carried over when the enterprise is renumbered.
        ArrayList childrenDept = new ArrayList();
        if (!strId.equals(""))
            e = org.findEnterprise(strId);
        // Edit: the name may only match the enterprise being edited. The comparison is by object
        // identity, so keeping the current name passes.
        if (subtype.equals("edit"))
        {
            Enterprise testE = org.findEnterprise_byName(strName);// 按名称查询合法性验证
            if (testE != null && testE != e)
            {
                if (bAjax)
                    AjaxUtil.ajaxFail(request, response, "info.organization.enterprisenameexist", null);
                else
                    XInfo.gotoInfo(ms, request, response, "info.organization.enterprisenameexist", null, 0);
                return;
            }
            // A changed id must not already belong to another enterprise. This failure also reuses
            // the duplicate-name message key.
            if (!"".equals(newStrId) && !newStrId.equals(strId))
            {
                // 检查编号是否存在
                testE = org.findEnterprise(newStrId);
                if (testE != null)
                {
                    if (bAjax)
                        AjaxUtil.ajaxFail(request, response, "info.organization.enterprisenameexist", null);
                    else
                        XInfo.gotoInfo(ms, request, response, "info.organization.enterprisenameexist", null, 0);
                    return;
                }
            }
        }
        else
        {
            // Create: any enterprise with the same name blocks the request.
            Enterprise testE = org.findEnterprise_byName(strName);
            if (testE != null)
            {
                if (bAjax)
                    AjaxUtil.ajaxFail(request, response, "info.organization.enterprisenameexist", null);
                else
                    XInfo.gotoInfo(ms, request, response, "info.organization.enterprisenameexist", null, 0);
                return;
            }
            // 企业编号验证
            if (dataType != null && !"".equals(dataType) && "database".equals(dataType))
            {
                // The id clash check on create only runs for database storage. In local storage
                // the submitted or generated id is not compared with existing enterprises before
                // it is added.
                testE = org.findEnterprise(strId);
                if (testE != null)
                {
                    if (bAjax)
                        AjaxUtil.ajaxFail(request, response, "info.organization.enterpriseidexist", null);
                    else
                        XInfo.gotoInfo(ms, request, response, "info.organization.enterpriseidexist", null, 0);
                    return;
                }
            }
        }
        // 判断邮件别名是否存在
        String orgMailAddress = null;
        if (e != null)
        {
            orgMailAddress = e.MailAddress;
        }
        if (strMailaddress != null)
        {
            strMailaddress = strMailaddress.trim();
        }
        AliasList al = null;
        String tempFullId = null;
        // The alias list is fetched up front, so the alias rewrite after persisting runs whenever
        // getAliasList returns a list.
        al = AliasList.getAliasList();
        // A non-empty address must not be owned by another alias holder or by an existing user
        // account; an empty one clears the current alias instead.
        if (strMailaddress != null && !strMailaddress.equals(""))
        {
            // 如果是新企业就不用判断了
            tempFullId = "";
            // For a new enterprise tempFullId stays empty, so any existing owner of the address
            // counts as a conflict.
            if (e != null)
            {
                tempFullId = e.getFullId();
            }
            // 查找别名
            String tempDepartmentId = al.getUseraccount(strMailaddress);
            // getUseraccount gives the full id that already owns the address, or null. Create: any
            // owner is a conflict. Edit: an owner is tolerated only when it is this enterprise's
            // own full id, so keeping the current address passes. In both cases the address is
            // then refused if it matches an existing user account.
            if (!subtype.equals("edit"))
            {
                // 新建
                if (tempDepartmentId != null)
                {
                    if (bAjax)
                        AjaxUtil.ajaxFail(request, response, "info.aliasexist", null);
                    else
                        XInfo.gotoInfo(ms, request, response, "info.aliasexist", null, 0);
                    return;
                }
            }
            else
            {
                // 编辑
                if (tempDepartmentId != null && !tempDepartmentId.equals(tempFullId))
                {
                    if (tempDepartmentId != null)
                    {
                        if (bAjax)
                            AjaxUtil.ajaxFail(request, response, "info.aliasexist", null);
                        else
                            XInfo.gotoInfo(ms, request, response, "info.aliasexist", null, 0);
                        return;
                    }
                }
            }
            // 查找用户帐号是否已经存在
            if (UserAccount.testExists(strMailaddress, true))
            {
                if (bAjax)
                    AjaxUtil.ajaxFail(request, response, "info.aliasexist", null);
                else
                    XInfo.gotoInfo(ms, request, response, "info.aliasexist", null, 0);
                return;
            }
        }
        else
        {
            // strMailaddress为空，清除原有别名
            if (e != null)
            {
                // 清除别名
                al.clearAliasbyUseraccount(e.getFullId());
                // Exceptions from saving the alias list are swallowed and the request continues.
                try
                {
                    al.save();
                }
                catch (Exception ex)
                {
                }
            }
        }
        // Edit path: fields are overwritten in place on the shared OrgMain object, so other
        // readers see them before anything is persisted.
        if (e != null)
        {
            e.Name = strName;
            // Memberships are keyed by department full id. On renumbering they must therefore be
            // captured and deleted under the old id before e.Id changes, then re-added afterwards.
            if (!"".equals(newStrId) && !newStrId.equals(strId))
            {
                // 记录下部门对应的用户
                ArrayList eDeptList = e.DepartmentList;
                // The list gets the top-level departments, plus whatever getChildrenDepartment
                // returns for each of them.
                childrenDept.addAll(eDeptList);
                for (int ei = 0; ei < eDeptList.size(); ei++)
                {
                    Department curD = (Department) eDeptList.get(ei);
                    childrenDept.addAll(curD.getChildrenDepartment());
                }
                if (childrenDept != null && childrenDept.size() > 0)
                {
                    for (int i = 0; i < childrenDept.size(); i++)
                    {
                        Department tmpDept = (Department) childrenDept.get(i);
                        if (tmpDept != null)
                        {
                            // The key prefix is the parent department's full id, or the
                            // enterprise's full id for a top-level department. Both are computed
                            // while the old enterprise id is still in place.
                            String tmpDept_pid = "";
                            if (tmpDept.m_ParentDepartment != null)
                            {
                                tmpDept_pid = tmpDept.m_ParentDepartment.getFullId();
                            }
                            else
                            {
                                tmpDept_pid = tmpDept.m_Enterprise.getFullId();
                            }
                            ArrayList userList = oul.getDepartmentUser(tmpDept.getFullId());
                            if (userList != null && userList.size() > 0)
                            {
                                // Departments without users are not recorded, so nothing is
                                // replayed for them.
                                ht_dept.put(tmpDept_pid + "/" + tmpDept.Id, userList);
                            }
                        }
                    }
                }
                // Removes the memberships under the old full id. This must run before the id
                // assignment, because that assignment changes what getFullId returns.
                oul.delUsers(e.getFullId());
                e.Id = newStrId;
            }

            // Limits, address, receive conditions, bound domain and sort number are replaced from
            // the form on every edit, so a blank limit resets it to -1.
            e.iMaxMailboxSize = iMaxmailboxsize;
            e.iMaxUsers = iMaxusers;
            e.MailAddress = strMailaddress;
            e.receivecond = receivecond;
            e.receivecond_xmpp = receivecond_xmpp;
            e.binddomain = binddomain;
            e.SortNo = Util.getInt4String(sortno);
        }
        else
        {
            // Create path: the new enterprise is built from the same fields an edit would set.
            e = new Enterprise();
            e.Id = strId;
            e.Name = strName;
            e.iMaxMailboxSize = iMaxmailboxsize;
            e.iMaxUsers = iMaxusers;
            e.MailAddress = strMailaddress;
            e.receivecond = receivecond;
            e.receivecond_xmpp = receivecond_xmpp;
            e.binddomain = binddomain;
            e.SortNo = Util.getInt4String(sortno);
            // 储存类型
            if (dataType != null && !"".equals(dataType))
            {
                // This block runs for any non-empty dataType, not only "database". The domain
                // comes from the session user when present, isLeaf is "Y", and pid "/" marks the
                // enterprise as a root node.
                if (ms.userinfo != null)
                {
                    e.domain = ms.userinfo.domain;
                }
                e.isLeaf = "Y";
                e.pid = "/";
            }
            // The enterprise enters the in-memory list before it is persisted, which is why the
            // database clash branch below has to take it out again.
            org.EnterpriseList.add(e);
        }
        // 储存类型为数据库时写入数据库，否则保存到本地
        if (dataType != null && !"".equals(dataType) && "database".equals(dataType))
        {
            int isExistById = 0;
            if (subtype.equals("edit"))
            {
                EnterpriseManagerImpl.getInstance().updateEnterprise(e);
            }
            else
            {
                // A positive result from addEnterprise is treated as an id clash. The in-memory
                // entry added above is removed by id and an error page is shown.
                isExistById = EnterpriseManagerImpl.getInstance().addEnterprise(e);
                if (isExistById > 0)
                {
                    org.delEnterprise_byId(strId);
                    XInfo.gotoInfo(ms, request, response, "info.organization.enterpriseidexist", null, 0);
                    return;
                }
            }
        }
        else
        {
            org.save();
        }
        // 判断别名是否变化
        if (al != null)
        {
            // The alias is rebuilt under the current full id, which after a renumbering is the new
            // one. It is cleared, then re-added when the enterprise has an address.
            tempFullId = e.getFullId();
            // 如果有别名，则加入别名，否则删除别名
            al.clearAliasbyUseraccount(tempFullId);
            if (!(e.MailAddress == null || e.MailAddress.trim().equals("")))
            {
                // Enterprise addresses are registered with the department alias type.
                al.putAlias(e.MailAddress, tempFullId, Alias.TYPE_DEPARTMENT);
            }
            // 保存别名
            try
            {
                al.save();
            }
            catch (Exception ex)
            {
            }
        }
        // 企业编号变化时，对部门及用户进行操作
        if (!"".equals(newStrId) && !newStrId.equals(strId))
        {
            Enumeration enumer = ht_dept.elements();
            String key = null;
            // 第一步：循环删除企业里所有用户与部门对应信息-完成
            // 第二步：循环添加部门新用户与部门对应信息(不包括管理用户)-完成
            // 第三步：循环添加部门新管理用户与部门对应信息
            Hashtable ht_right = new Hashtable();
            // Replays the memberships captured before renumbering. Manage rights are collected on
            // the way, because they can only be applied once the re-added records exist.
            Iterator it = ht_dept.keySet().iterator();
            while (it.hasNext())
            {
                key = (String) it.next();
                ArrayList ouList = (ArrayList) ht_dept.get(key);
                // The captured key is resolved with findDepartment_uid; when no department
                // matches, that key's users are not re-added.
                Department dept = org.findDepartment_uid(key);
                if (dept == null)
                {
                    continue;
                }
                for (int i = 0; i < ouList.size(); i++)
                {
                    OrgUser ou = (OrgUser) ouList.get(i);
                    if (ou != null)
                    {
                        // Each user is re-added under the resolved department's current full id,
                        // keeping its old sort number.
                        oul.addUsers(dept.getFullId(), ou.UserAccount, false, ou.SortNo);
                        // Only manage rights 1 and 2 are carried over: 1 becomes
                        // OrgUser.ManageRight_Str_ENTERPRISE and 2 becomes
                        // OrgUser.ManageRight_Str_DEPARTMENT. No right is reapplied for any other
                        // value.
                        if (ou.ManageRight == 1 || ou.ManageRight == 2)
                        {
                            // value holds the department full id, the user account and the right
                            // string, in that order, for the second pass.
                            String[] value = new String[3];
                            value[0] = dept.getFullId();
                            value[1] = ou.UserAccount;
                            if (ou.ManageRight == 1)
                                value[2] = OrgUser.ManageRight_Str_ENTERPRISE;
                            else
                                value[2] = OrgUser.ManageRight_Str_DEPARTMENT;
                            // Each entry is keyed with a fresh Util.getSNO value. The order in
                            // which a Hashtable yields its entries is unspecified, so rights are
                            // applied in no set order.
                            ht_right.put(Util.getSNO(), value);
                        }
                    }
                }
            }
            // Memberships are saved before rights are applied, because the rights pass looks each
            // record up again with findOrgUser.
            oul.save();
            // 重新处理ht_right数据
            enumer = ht_right.elements();
            while (enumer.hasMoreElements())
            {
                String[] value = (String[]) enumer.nextElement();
                // Entries are only used when they carry all three values.
                if (value != null && value.length > 2)
                {
                    OrgUser ou = oul.findOrgUser(value[0], value[1]);
                    if (ou != null)
                    {
                        ou.setManageRight(value[2]);
                    }
                    // Database storage updates the one OrgUser record; local storage saves the
                    // whole list again for each entry.
                    if (AddressList.dataType != null && !"".equals(AddressList.dataType)
                            && "database".equals(AddressList.dataType))
                    {
                        OrgUserManagerImpl.getInstance().updataOrgUser(ou);
                    }
                    else
                    {
                        oul.save();
                    }
                }
            }
        }
        // The success page links back to the organization list using the enterprise's current full
        // id, which reflects any renumbering.
        if (bAjax)
            AjaxUtil.ajaxSuccess(request, response, "info.saveenterprisesuccess", null);
        else
            XInfo.gotoInfo(ms, request, response, "info.saveenterprisesuccess", "dp_organization/orglist.jsp?enterpriseid="
                    + e.getFullId(), 0);
    }

    /**
     * Form entry point; delegates with bAjax false.
     */
    public static void savedepartment(HttpServletRequest request, HttpServletResponse response) throws ServletException,
            IOException
    {
        EditOrganization.savedepartment(false, request, response);
    }


	/**
	 * Creates a department, or edits one when subtype is "edit", under the enterprise given by
	 * enterpriseid and optionally under the department given by parentdepartmentid. It checks in
	 * turn: a name is present, the enterprise exists, then quota limits, the caller's manager
	 * right, duplicate name and duplicate id (edit and create run these in slightly different
	 * orders), then the alias. Only after that is the tree changed and persisted, aliases
	 * rewritten, memberships replayed on an id change, and LDAP updated.
	 */
	public static void savedepartment(boolean bAjax,HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		MailSession ms = WebUtil.getms(request, response);
		if (ms == null) {
			if (bAjax)
				AjaxUtil.ajaxFail(request, response, "info.nologin", null);
			else
				XInfo.gotoInfo(null, request, response, "info.nologin", null, 0);
			return;
		}
		String  dataType=AddressList.dataType;
		// Only the ids and the mailbox size are trimmed in this handler; the mail address is
		// trimmed later.
		String strEnterpriseId = WebUtil.getParameter(request, bAjax,
				"enterpriseid");
		strEnterpriseId = strEnterpriseId.trim();
		String subtype = WebUtil.getParameter(request, bAjax, "subtype");
		String parentdepartmentid = WebUtil.getParameter(request, bAjax,
				"parentdepartmentid");
		parentdepartmentid = parentdepartmentid.trim();
		
		String strId = WebUtil.getParameter(request, bAjax, "id");
		strId = strId.trim();
		// A blank id becomes a generated serial number, as in the enterprise handler.
		if (strId.equals("")) {
			strId = Util.getSNO();
		}
		String newStrId = WebUtil.getParameter(request, bAjax, "newid");
		newStrId = newStrId.trim();
		// The name, receive conditions, sort number, notshowxmpp and maxusers are used exactly as
		// read, without trimming.
		String strName = WebUtil.getParameter(request, bAjax, "name");
		String strMailaddress = WebUtil.getParameter(request, bAjax,
				"mailaddress");
		String receivecond = WebUtil.getParameter(request, bAjax, "receivecond");
		String receivecond_xmpp = WebUtil.getParameter(request, bAjax, "receivecond_xmpp");
		String sortno = WebUtil.getParameter(request, bAjax, "sortno");
		String notshowxmpp = WebUtil.getParameter(request, bAjax, "notshowxmpp");

		String strMaxusers = WebUtil.getParameter(request, bAjax, "maxusers");
		// -1 marks a blank user limit; the mailbox size below follows the same rule after
		// trimming.
		int iMaxusers = -1;
		if (!strMaxusers.equals("")) {
			iMaxusers = Util.getInt4String(strMaxusers);
		}
		
		String strMaxmailboxsize=WebUtil.getParameter(request,bAjax,"maxmailboxsize");
		strMaxmailboxsize=strMaxmailboxsize.trim();
		int iMaxmailboxsize=-1;
		if(!strMaxmailboxsize.equals("")){
			iMaxmailboxsize=Util.getInt4String(strMaxmailboxsize);
		}			

		// A blank name is refused with the duplicate-name message key. A name made only of spaces
		// is not blank here, since the name is not trimmed.
		if (strName.equals("")) {
			if (bAjax)
				AjaxUtil.ajaxFail(request, response,
						"info.organization.departmentnameexist", null);
			else
				XInfo.gotoInfo(ms, request, response,
						"info.organization.departmentnameexist", null, 0);
			return;
		}
		
		// oldDeptName carries the department's full name from before the save to the LDAP rename
		// at the end. For a new department it is finally set to the new full name, so both LDAP
		// arguments match.
		String oldDeptName="";
		
		Enterprise e = null;
		OrgMain org = OrgMain.getOrgMain();
		if (!strEnterpriseId.equals("")) {
			e = org.findEnterprise(strEnterpriseId);
		}
		// Every department must sit in an existing enterprise; later steps use e without further
		// checks.
		if (e == null) {
			if (bAjax)
				AjaxUtil.ajaxFail(request, response,
						"info.organization.enterprisenotexist", null);
			else
				XInfo.gotoInfo(ms, request, response,
						"info.organization.enterprisenotexist", null, 0);
			return;
		}		
						
		Department parentD = null, curD = null;
		// A parent id that is blank or not found leaves parentD null. The department is then
		// handled as a top-level department of the enterprise.
		if (!parentdepartmentid.equals("")) {
			parentD = org.findDepartment(parentdepartmentid);			
		}

		// curD is the department being edited, searched from parentD or, without a parent, from
		// the enterprise. null means no department with that id was found there.
		if (!strId.equals(""))
		{
			if (parentD != null)
				curD = parentD.findSubDepartment(strId);
			else
				curD = e.findSubDepartment(strId);
		}
		
		// ht_dept and childrenDept play the same roles as in the enterprise handler: captured
		// memberships keyed by parent full id plus "/" plus id, and the departments below the one
		// being renumbered.
		Hashtable ht_dept=new Hashtable();
		OrgUserList oul=OrgUserList.getOrgUserList();
		ArrayList childrenDept=new ArrayList();
		
		if (subtype.equals("edit"))
		{
			Department testD = null;
			
			// testD is looked up the same way as curD, so both refer to the department being
			// edited.
			if (parentD != null)
				testD = parentD.findSubDepartment(strId);
			else
				testD = e.findSubDepartment(strId);
			
			//----------check the OrgAllowed Information----------
			int iTestRet=0;
			// Quota check against the parent department. Judging by the messages, OrgUtil returns
			// 1 when the requested mailbox size exceeds what is allowed and 2 when the user limit
			// does; any other result passes. The department's own full id is passed as the last
			// argument; on create null is passed instead.
			if (parentD != null) {
				iTestRet=OrgUtil.checkOrgAllowedDept(parentD.getFullId(),iMaxmailboxsize,iMaxusers,testD.getFullId());
				if(iTestRet==1){
					//More than the Sub-department max.mailboxdisk restrictions set
					if (bAjax)
						AjaxUtil.ajaxFail(request, response,
								"info.organization.department.moresize", null);
					else
						XInfo.gotoInfo(ms, request, response,
								"info.organization.department.moresize", null, 0);
					return;				
				}else if(iTestRet==2){
					//More than the Sub-department max.user restrictions set
					if (bAjax)
						AjaxUtil.ajaxFail(request, response,
								"info.organization.department.moreusers", null);
					else
						XInfo.gotoInfo(ms, request, response,
								"info.organization.department.moreusers", null, 0);
					return;								
				}
			}else{
				// Without a parent department the same check runs against the enterprise's limits,
				// with the same 1 and 2 result codes.
				iTestRet=OrgUtil.checkOrgAllowedEnterprise(e.getFullId(),iMaxmailboxsize,iMaxusers,testD.getFullId());
				if(iTestRet==1){
					//More than the enterprise max.mailboxdisk restrictions set
					if (bAjax)
						AjaxUtil.ajaxFail(request, response,
								"info.organization.enterprise.moresize", null);
					else
						XInfo.gotoInfo(ms, request, response,
								"info.organization.enterprise.moresize", null, 0);
					return;				
				}else if(iTestRet==2){
					//More than the Sub-enterprise max.user restrictions set
					if (bAjax)
						AjaxUtil.ajaxFail(request, response,
								"info.organization.enterprise.moreusers", null);
					else
						XInfo.gotoInfo(ms, request, response,
								"info.organization.enterprise.moreusers", null, 0);
					return;								
				}				
			}		
	

			// A department administrator may only edit a department it manages.
			if (ms.userinfo.account.isUserType(UserAccount.usertype_DEPTADMIN))
			{
				if (!ms.userinfo.account.isDepartmentManager(testD))
				{
					if (bAjax)
						AjaxUtil.ajaxFail(request, response,
								"info.notright", null);
					else
						XInfo.gotoInfo(ms, request, response,
								"info.notright", null, 0);
					return;
				}					
			}
			
			
			// Names must be unique among siblings; finding the department itself under its own
			// name is allowed.
			Department nameD = (parentD != null) ? parentD.findSubDepartment_byName(strName) : e.findSubDepartment_byName(strName);
			if (nameD != null && nameD != curD) {
				if (bAjax)
					AjaxUtil.ajaxFail(request, response,
							"info.organization.departmentnameexist", null);
				else
					XInfo.gotoInfo(ms, request, response,
							"info.organization.departmentnameexist", null, 0);
				return;
			}
			
			// On an id change the new id must be free. Database storage searches the enterprise's
			// department list with findSubDepartment_byId; local storage searches the whole tree
			// with findDepartment_uid.
			if(!"".equals(newStrId)&&!newStrId.equals(strId)){								
				if(dataType!=null&&!"".equals(dataType)&& "database".equals(dataType)){
					boolean isExist=e.findSubDepartment_byId(e.DepartmentList,newStrId);
					if(isExist)
					{
						if (bAjax)
							AjaxUtil.ajaxFail(request, response,
									"info.organization.departmentidexist", null);
						else
							XInfo.gotoInfo(ms, request, response,
									"info.organization.departmentidexist", null, 0);
						return;
					}					
				}else{					
					Department newDept=org.findDepartment_uid(newStrId);
					if(newDept!=null){
						if (bAjax)
							AjaxUtil.ajaxFail(request, response,
									"info.organization.departmentidexist", null);
						else
							XInfo.gotoInfo(ms, request, response,
									"info.organization.departmentidexist", null, 0);
						return;
					}
				}
			}
		}else{
			// Create: a department administrator must manage the parent. With no parent,
			// isDepartmentManager is called with null and its answer decides.
			if (ms.userinfo.account.isUserType(UserAccount.usertype_DEPTADMIN))
			{
				if (!ms.userinfo.account.isDepartmentManager(parentD))
				{
					if (bAjax)
						AjaxUtil.ajaxFail(request, response,
								"info.notright", null);
					else
						XInfo.gotoInfo(ms, request, response,
								"info.notright", null, 0);
					return;
				}					
			}

			//not allow duplicate department name

			Department testD = null;
			// The sibling-name lookup is made here but only acted on after the quota checks, so a
			// quota failure is reported ahead of a duplicate name.
			if (parentD != null)
				testD=parentD.findSubDepartment_byName(strName);
			else
				testD=e.findSubDepartment_byName(strName);
			
			//----------check the OrgAllowed Information----------
			int iTestRet=0;
			if (parentD != null) {
				// null stands for a department that does not exist yet.
				iTestRet=OrgUtil.checkOrgAllowedDept(parentD.getFullId(),iMaxmailboxsize,iMaxusers,null);
				if(iTestRet==1){
					//More than the Sub-department max.mailboxdisk restrictions set
					if (bAjax)
						AjaxUtil.ajaxFail(request, response,
								"info.organization.department.moresize", null);
					else
						XInfo.gotoInfo(ms, request, response,
								"info.organization.department.moresize", null, 0);
					return;				
				}else if(iTestRet==2){
					//More than the Sub-department max.user restrictions set
					if (bAjax)
						AjaxUtil.ajaxFail(request, response,
								"info.organization.department.moreusers", null);
					else
						XInfo.gotoInfo(ms, request, response,
								"info.organization.department.moreusers", null, 0);
					return;								
				}
			}else{
				iTestRet=OrgUtil.checkOrgAllowedEnterprise(e.getFullId(),iMaxmailboxsize,iMaxusers,null);
				if(iTestRet==1){
					//More than the enterprise max.mailboxdisk restrictions set
					if (bAjax)
						AjaxUtil.ajaxFail(request, response,
								"info.organization.enterprise.moresize", null);
					else
						XInfo.gotoInfo(ms, request, response,
								"info.organization.enterprise.moresize", null, 0);
					return;				
				}else if(iTestRet==2){
					//More than the Sub-enterprise max.user restrictions set
					if (bAjax)
						AjaxUtil.ajaxFail(request, response,
								"info.organization.enterprise.moreusers", null);
					else
						XInfo.gotoInfo(ms, request, response,
								"info.organization.enterprise.moreusers", null, 0);
					return;								
				}				
			}	

			
			if (testD != null) {
				if (bAjax)
					AjaxUtil.ajaxFail(request, response,
							"info.organization.departmentnameexist", null);
				else
					XInfo.gotoInfo(ms, request, response,
							"info.organization.departmentnameexist", null, 0);
				return;
			}
			// The new id must be unused, checked the same two ways as for an id change on edit.
			if(dataType!=null&&!"".equals(dataType)&& "database".equals(dataType)){
				boolean isExist=e.findSubDepartment_byId(e.DepartmentList,strId);
				if(isExist){
					if (bAjax)
						AjaxUtil.ajaxFail(request, response,
								"info.organization.departmentidexist", null);
					else
						XInfo.gotoInfo(ms, request, response,
								"info.organization.departmentidexist", null, 0);
					return;
				}
			}else{
				Department newDept=org.findDepartment_uid(strId);
				if(newDept!=null){
					if (bAjax)
						AjaxUtil.ajaxFail(request, response,
								"info.organization.departmentidexist", null);
					else
						XInfo.gotoInfo(ms, request, response,
								"info.organization.departmentidexist", null, 0);
					return;
				}
			}
		}
			
		String orgMailAddress = null;
		if (curD != null) {
			orgMailAddress = curD.MailAddress;
		}
		
		// Only the address is trimmed; the alias checks below use the trimmed value.
		if (strMailaddress != null)
			strMailaddress = strMailaddress.trim();
		
		AliasList al = null;
		String tempFullId = null;
		al = AliasList.getAliasList();
		// The alias rules match the enterprise handler. A new department may not take an owned
		// address, an edited one may keep an address it already owns, and in both cases the
		// address may not be an existing user account.
		if (strMailaddress != null && !strMailaddress.equals("")) {
			tempFullId = "";
			// tempFullId stays empty when no department was found, so any owner of the address
			// counts as a clash.
			if (curD != null) {
				tempFullId = curD.getFullId();
			}
			String tempDepartmentId = al.getUseraccount(strMailaddress);
			if (!subtype.equals("edit") ) {
				if (tempDepartmentId != null) {
					if (bAjax)
						AjaxUtil.ajaxFail(request, response,
								"info.aliasexist", null);
					else
						XInfo.gotoInfo(ms, request, response,
								"info.aliasexist", null, 0);
					return;
				}
			} else if(tempDepartmentId != null && !tempDepartmentId.equals(tempFullId)
					&& tempDepartmentId != null ) {
				if (bAjax)
					AjaxUtil.ajaxFail(request, response, "info.aliasexist",
							null);
				else
					XInfo
							.gotoInfo(ms, request, response,
									"info.aliasexist", null, 0);
				return;
			}

			//not allow duplicate other user address
			if (UserAccount.testExists(strMailaddress, true)) {
				if (bAjax)
					AjaxUtil.ajaxFail(request, response, "info.aliasexist",
							null);
				else
					XInfo
							.gotoInfo(ms, request, response,
									"info.aliasexist", null, 0);
				return;
			}
		} else {
			// delete alias
			if (curD != null) {
				// A blank address removes the department's alias at once; errors while saving are
				// ignored.
				al.clearAliasbyUseraccount(curD.getFullId());
				try {al.save();}catch (Exception e1) {}
			}
		}
		

		// Edit path. curD_pid is computed before any id change, so the key uses the parent path as
		// it is now.
		if (curD != null)
		{
			String curD_pid="";
			if(curD.m_ParentDepartment!=null){
				curD_pid=curD.m_ParentDepartment.getFullId();
			}else{
				curD_pid=curD.m_Enterprise.getFullId();
			}
			// The full name is captured before the rename below, for the LDAP update.
			oldDeptName=curD.getFullName();
			curD.Name=strName;
			
			if(!"".equals(newStrId)&&!newStrId.equals(strId)){
				// childrenDept is replaced by whatever getChildrenDepartment returns for the
				// department being renumbered.
				childrenDept=curD.getChildrenDepartment();
				
				// The department's own users are keyed with the new id. Departments below it keep
				// their current Id, with a parent path that still contains the old id.
				ArrayList userList=oul.getDepartmentUser(curD.getFullId());
				if(userList!=null&&userList.size()>0){
					ht_dept.put(curD_pid+"/"+newStrId,userList);
				}
				
				if(childrenDept!=null&&childrenDept.size()>0){
					for(int i=0;i<childrenDept.size();i++){
						Department tmpDept=(Department)childrenDept.get(i);
						if(tmpDept!=null){
							String tmpDept_pid="";
							if(tmpDept.m_ParentDepartment!=null){
								tmpDept_pid=tmpDept.m_ParentDepartment.getFullId();
							}else{
								tmpDept_pid=tmpDept.m_Enterprise.getFullId();
							}					
							userList=oul.getDepartmentUser(tmpDept.getFullId());
							if(userList!=null&&userList.size()>0){
								// Empty departments are skipped, as in the enterprise handler.
								ht_dept.put(tmpDept_pid+"/"+tmpDept.Id,userList);
							}
						}
					}
				}			
				
				//delete org_user record
				oul.delUsers(curD.getFullId());
				
				// The id changes only after the memberships under the old full id have been
				// deleted, because getFullId depends on it.
				curD.Id=newStrId;
			}
			
			// Limits are replaced from the form; the fields shared with the create path are set
			// after both branches.
			curD.iMaxMailboxSize=iMaxmailboxsize;
			curD.iMaxUsers = iMaxusers;
		}

		else
		{
			// Create path: the department is linked to its enterprise here, and to its parent's or
			// enterprise's child list below.
			curD = new Department();
			curD.Id = strId;
			curD.Name = strName;
			curD.m_Enterprise = e;
			curD.iMaxMailboxSize=iMaxmailboxsize;
			curD.iMaxUsers = iMaxusers;

			// Database storage also records domain, leaf flag and pid. pid is the parent
			// department's Id or, at top level, the enterprise's Id.
			if(dataType!=null&&!"".equals(dataType)&& "database".equals(dataType)){
				if(ms.userinfo!=null){
					curD.domain=ms.userinfo.domain;
				}
				curD.isLeaf="Y";
				if (parentD != null){
					curD.pid=parentD.Id;
					oldDeptName=parentD.getFullName();
				}else{
					if(e!=null){
						curD.pid=e.Id;  
						oldDeptName="/"+e.Name;
					}
				}
			}
			
			// The department joins the in-memory tree before it is persisted. On a database id
			// clash it is removed again further down.
			if (parentD != null)
			{
				curD.m_ParentDepartment = parentD;
				parentD.DepartmentList.add(curD);
			}
			else
			{
				if (e != null)
					e.DepartmentList.add(curD);
			}
		}
		// These fields apply to both create and edit, so they are set once after the branches.
		curD.SortNo = Util.getInt4String(sortno);
		curD.MailAddress = strMailaddress;
		curD.receivecond = receivecond;
		curD.receivecond_xmpp = receivecond_xmpp;
        curD.notshowxmpp = Util.getBool4String(notshowxmpp);
		// Database storage adds or updates just this department; local storage saves the whole
		// tree.
		if(dataType!=null&&!"".equals(dataType)&& "database".equals(dataType)){
			if (subtype.trim().equals("edit"))
				EnterpriseManagerImpl.getInstance().updateDepartment(curD);
			else{
				int isExistById=EnterpriseManagerImpl.getInstance().addDepartment(curD);
				// A positive result from addDepartment is treated as an id already present in the
				// database.
				if(isExistById>0){
					// the id already exists in the database: undo the in-memory add
					e.delSubDepartment_byId(e.DepartmentList,strId,0);
					if (bAjax)
						AjaxUtil.ajaxFail(request, response,
								"info.organization.departmentidexist", null);
					else
						XInfo.gotoInfo(ms, request, response,
								"info.organization.departmentidexist", null, 0);	
					return;		
				}
			}
		}else{
			org.save();
		}
		
		// After a create, oldDeptName equals the new full name, so LDAP receives the same old and
		// new name.
		if (!subtype.equals("edit"))
		{
			oldDeptName=curD.getFullName();
		}
		
		// The alias is cleared under the current, possibly new, full id and re-added when an
		// address is set.
		if (al != null) {
			tempFullId = curD.getFullId();
			al.clearAliasbyUseraccount(tempFullId);
			if (curD.MailAddress != null
					&& !curD.MailAddress.trim().equals("")) {
				al.putAlias(curD.MailAddress, tempFullId, Alias.TYPE_DEPARTMENT);
			}
			try {al.save();}catch (Exception e1) {}
		}
		
		// Re-adds the users captured before the id change, under their new keys.
		if(!"".equals(newStrId)&&!newStrId.equals(strId)){			
			setDepartmentUser(ht_dept);			
		}
		
		//ldap change object
		if (ServerConf.i_AUTHTYPE == 4 && !ServerConf.b_LDAP_DISABLE_WRITE_LDAP)
		{
			// With auth type 4 and LDAP writes allowed, LDAP is given the old and new full names.
			LDAPUtil.saveOrg(oldDeptName, curD.getFullName());
		}
		
		// Ajax callers get the department's full id and plain id back in the reply values.
		if (bAjax)
		{
			Hashtable hsValues = new Hashtable();
			hsValues.put("fullId", curD.getFullId());
			hsValues.put("departmentId", curD.Id);
			AjaxUtil.ajaxSuccess(request, response,
					"info.savedepartmentsuccess", null, hsValues);
		}
		else
		{
			// Domain administrators go to the style's org.jsp when a style path is set; everyone
			// else returns to the organization list.
			String returnUrl = "dp_organization/orglist.jsp";
			if (ms.userinfo.account.isUserType(UserAccount.usertype_DOMAINADMIN))
			{
                				if (ms.style_path.equals(""))
						returnUrl = "dp_organization/orglist.jsp";
				else
					returnUrl = ms.style_path+ "org.jsp";
			}
			// Both the department and the enterprise full ids are appended, so the list page
			// reopens at the same place.
			returnUrl += "?departmentid=" + curD.getFullId()+"&enterpriseid="+e.getFullId();
			XInfo.gotoInfo(ms, request, response,
					"info.savedepartmentsuccess", returnUrl, 0);
		}
	}

	/**
	 * Form entry point; delegates with bAjax false.
	 */
	public static void savedepartmentpatch(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		savedepartmentpatch(false, request, response);
	}
	

	
	/**
	 * 编辑多个用户信息: 读取提交的部门设置并应用到该部门的所有用户
	 * @param bAjax 
	 * @param request 
	 * @param response 
	 * @throws ServletException
	 * @throws IOException 
	 */
	public static void savedepartmentpatch(boolean bAjax,
			HttpServletRequest request, HttpServletResponse response)  throws ServletException, IOException {
		// Applies a chosen set of account settings to every user of one department. Each setting
		// comes as a pair: a ck_ flag saying whether to change it, and the value to set. Only
		// flagged settings are written to the users.
		MailSession ms = WebUtil.getms(request, response);
		if (ms == null) {
			if (bAjax)
				AjaxUtil.ajaxFail(request, response, "info.nologin", null);
			else
				XInfo.gotoInfo(null, request, response, "info.nologin", null, 0);
			return;
		}
		////////////////////////////////////////////////////////////////////////////////
		//
		// 获取参数
		//
		// 
		String enterpriseid = request.getParameter("enterpriseid");//企业id
		// Each value is passed through Util.formatRequest with the server's OS and input charset
		// before use.
		enterpriseid = Util.formatRequest(enterpriseid, MailMain.s_os, SysConts.New_InCharSet);
		enterpriseid = enterpriseid.trim();
		String departmentid = request.getParameter("departmentid");//部门id
		departmentid = Util.formatRequest(departmentid, MailMain.s_os,
				SysConts.New_InCharSet);
		departmentid = departmentid.trim();
		String strMailaddress = request.getParameter("mailaddress");//用户邮箱地址
		strMailaddress = Util.formatRequest(strMailaddress, MailMain.s_os,
				SysConts.New_InCharSet);
		strMailaddress = strMailaddress.trim();
		
		String receivecond = request.getParameter("receivecond");//过滤邮件接受条件
		receivecond = Util.formatRequest(receivecond, MailMain.s_os, SysConts.New_InCharSet);
		receivecond = receivecond.trim();
		
		String receivecond_xmpp = request.getParameter("receivecond_xmpp");//过滤聊天接受条件
		receivecond_xmpp = Util.formatRequest(receivecond_xmpp, MailMain.s_os, SysConts.New_InCharSet);
		receivecond_xmpp = receivecond_xmpp.trim();
		
		//////////////////////////////////////////////////////////////////////
		//
		//获取不了部门ID，直接返回
		//
		//
		if (departmentid.equals("")) {
			// Without a department id nothing can be applied. The page variant still links back
			// using the submitted ids.
			if (bAjax) {
				AjaxUtil.ajaxFail(request, response,
						"info.organization.savedepartmentpatchnodepartment", null);
			} else {
				XInfo
						.gotoInfo(
								ms,
								request,
								response,
								"info.organization.savedepartmentpatchnodepartment",
								"dp_organization/orglist.jsp?departmentid="
										+ departmentid + "&enterpriseid="
										+ enterpriseid, 0);
			}
			return;
		}
		//////////////////////////////////////////////////////////////////////
		//
		//部门不存在，直接返回
		//
		//
		OrgMain orgmain = OrgMain.getOrgMain();//获取组织架构管理类.
		// The department must exist in the tree; otherwise the same message is used as for a
		// missing id.
		Department d = orgmain.findDepartment(departmentid);//获取部门对象
		if (d == null) {
			if (bAjax) {
				AjaxUtil.ajaxFail(request, response,
						"info.organization.savedepartmentpatchnodepartment", null);
			} else {
				XInfo
						.gotoInfo(
								ms,
								request,
								response,
								"info.organization.savedepartmentpatchnodepartment",
								"dp_organization/orglist.jsp?departmentid="
										+ departmentid + "&enterpriseid="
										+ enterpriseid, 0);
			}
			return;
		}
		
		//////////////////////////////////////////////////////////////////////
		//
		//是否启动用户基本属性
		//
		//
		
		boolean bCk_enable = Util.getBool4String(request.getParameter("ck_enable"));
		// Only the exact text "true" enables the setting; anything else, including a blank value,
		// becomes "false". Every string-valued flag below follows the same rule.
		String enable = request.getParameter("enable");
		enable = Util.formatRequest(enable, MailMain.s_os, SysConts.New_InCharSet);
		if (enable.equals("true"))
			enable = "true";
		else
			enable = "false";
		
		boolean bCk_enable_smtp = Util.getBool4String(request.getParameter("ck_enable_smtp"));
		String enable_smtp = request.getParameter("enable_smtp");
		enable_smtp = Util.formatRequest(enable_smtp, MailMain.s_os, SysConts.New_InCharSet);
		if (enable_smtp.equals("true"))
			enable_smtp = "true";
		else
			enable_smtp = "false";
		
		boolean bCk_enable_pop3 = Util.getBool4String(request.getParameter("ck_enable_pop3"));
		String enable_pop3 = request.getParameter("enable_pop3");
		enable_pop3 = Util.formatRequest(enable_pop3, MailMain.s_os, SysConts.New_InCharSet);
		if (enable_pop3.equals("true"))
			enable_pop3 = "true";
		else
			enable_pop3 = "false";
		
		boolean bCk_enable_imap4 = Util.getBool4String(request.getParameter("ck_enable_imap4"));
		String enable_imap4 = request.getParameter("enable_imap4");
		enable_imap4 = Util.formatRequest(enable_imap4, MailMain.s_os, SysConts.New_InCharSet);
		if (enable_imap4.equals("true"))
			enable_imap4 = "true";
		else
			enable_imap4 = "false";
		
		boolean bCk_enable_webaccess = Util.getBool4String(request.getParameter("ck_enable_webaccess"));
		String enable_webaccess = request.getParameter("enable_webaccess");
		enable_webaccess = Util.formatRequest(enable_webaccess, MailMain.s_os, SysConts.New_InCharSet);
		if (enable_webaccess.equals("true"))
			enable_webaccess = "true";
		else
			enable_webaccess = "false";
		
		boolean bCk_enable_localdomain = Util.getBool4String(request.getParameter("ck_enable_localdomain"));
		String enable_localdomain = request.getParameter("enable_localdomain");
		enable_localdomain = Util.formatRequest(enable_localdomain, MailMain.s_os, SysConts.New_InCharSet);
		if (enable_localdomain.equals("true"))
			enable_localdomain = "true";
		else
			enable_localdomain = "false";
		
		boolean bCk_enable_sms = Util.getBool4String(request.getParameter("ck_enable_sms"));
		String enable_sms = request.getParameter("enable_sms");
		enable_sms = Util.formatRequest(enable_sms, MailMain.s_os, SysConts.New_InCharSet);
		if (enable_sms.equals("true"))
			enable_sms = "true";
		else
			enable_sms = "false";
		
		//是否启动彩信设置
		boolean bCk_enable_mms = Util.getBool4String(request.getParameter("ck_enable_mms"));
		String enable_mms = request.getParameter("enable_mms");
		enable_mms = Util.formatRequest(enable_mms, MailMain.s_os, SysConts.New_InCharSet);
		// Module flags are kept as booleans, while the base account flags above stay strings.
		boolean benable_mms = false;
		if (enable_mms.equals("true"))
			benable_mms = true;
		else
			benable_mms = false;
		
		//是否启动XMPP设置
		boolean bCk_enable_xmpp = Util.getBool4String(request.getParameter("ck_enable_xmpp"));
		String enable_xmpp = request.getParameter("enable_xmpp");
		enable_xmpp = Util.formatRequest(enable_xmpp, MailMain.s_os, SysConts.New_InCharSet);
		boolean benable_xmpp = false;
		if (enable_xmpp.equals("true"))
			benable_xmpp = true;
		else
			benable_xmpp = false;
		
		//是否禁止发送消息(xmpp_disable_sendmessage)
		boolean bCk_xmpp_disable_sendmessage = Util.getBool4String(request.getParameter("ck_xmpp_disable_sendmessage"));
		String xmpp_disable_sendmessage = request.getParameter("xmpp_disable_sendmessage");
		xmpp_disable_sendmessage = Util.formatRequest(xmpp_disable_sendmessage, MailMain.s_os, SysConts.New_InCharSet);
		boolean bxmpp_disable_sendmessage = false;
		if (xmpp_disable_sendmessage.equals("true"))
			bxmpp_disable_sendmessage = true;
		else
			bxmpp_disable_sendmessage = false;
		
		//是否选择文件大小限制(xmpp_send_file_size)
		boolean bCk_xmpp_send_file_size = Util.getBool4String(request.getParameter("ck_xmpp_send_file_size"));
		String xmpp_send_file_size = request.getParameter("xmpp_send_file_size");
		xmpp_send_file_size = Util.formatRequest(xmpp_send_file_size, MailMain.s_os, SysConts.New_InCharSet);
		// Numeric settings are parsed with Util.getInt4String and applied only when their ck_ flag
		// is set.
		int ixmpp_send_file_size = Util.getInt4String(xmpp_send_file_size);
		
		//是否启动群聊功能(xmpp_create_groupchat)
		boolean bCk_xmpp_create_groupchat = Util.getBool4String(request.getParameter("ck_xmpp_create_groupchat"));
		String xmpp_create_groupchat = request.getParameter("xmpp_create_groupchat");
		// Several flags are read raw with Util.getBool4String, without Util.formatRequest.
		boolean bxmpp_create_groupchat = Util.getBool4String(xmpp_create_groupchat);
		
		//是否启动远程控制功能(xmpp_enable_remotecontrol)
		boolean bCk_xmpp_enable_remotecontrol = Util.getBool4String(request.getParameter("ck_xmpp_enable_remotecontrol"));
		String xmpp_enable_remotecontrol = request.getParameter("xmpp_enable_remotecontrol");
		boolean bxmpp_enable_remotecontrol = Util.getBool4String(xmpp_enable_remotecontrol);
		
		//是否启动视频对话(xmpp_enable_videochat)
		boolean bCk_xmpp_enable_videochat = Util.getBool4String(request.getParameter("ck_xmpp_enable_videochat"));
		String xmpp_enable_videochat = request.getParameter("xmpp_enable_videochat");
		boolean bxmpp_enable_videochat = Util.getBool4String(xmpp_enable_videochat);
		
		//是否启动音频对话(xmpp_enable_audeochat)
		boolean bCk_xmpp_enable_audeochat = Util.getBool4String(request.getParameter("ck_xmpp_enable_audeochat"));
		String xmpp_enable_audeochat = request.getParameter("xmpp_enable_audeochat");
		boolean bxmpp_enable_audeochat = Util.getBool4String(xmpp_enable_audeochat);
		
		//是否启动离线文件(xmpp_enable_offlinefile)
		boolean bCk_xmpp_enable_offlinefile = Util.getBool4String(request.getParameter("ck_xmpp_enable_offlinefile"));
		String xmpp_enable_offlinefile = request.getParameter("xmpp_enable_offlinefile");
		boolean bxmpp_enable_offlinefile = Util.getBool4String(xmpp_enable_offlinefile);
		
		//是否启动POP3访问时-禁止删除邮件
		boolean bCk_disable_pop3_delete = Util.getBool4String(request.getParameter("ck_disable_pop3_delete"));
		String disable_pop3_delete = request.getParameter("disable_pop3_delete");
		disable_pop3_delete = Util.formatRequest(disable_pop3_delete, MailMain.s_os, SysConts.New_InCharSet);
		boolean bdisable_pop3_delete = false;
		if (disable_pop3_delete.equals("true"))
			bdisable_pop3_delete = true;
		else
			bdisable_pop3_delete = false;
		
		//是否启动POP3访问时-强制删除邮件
		boolean bCk_pop3_force_delete = Util.getBool4String(request.getParameter("ck_pop3_force_delete"));
		String pop3_force_delete = request.getParameter("pop3_force_delete");
		pop3_force_delete = Util.formatRequest(pop3_force_delete, MailMain.s_os, SysConts.New_InCharSet);
		boolean bpop3_force_delete = false;
		if (pop3_force_delete.equals("true"))
			bpop3_force_delete = true;
		else
			bpop3_force_delete = false;
		
		//是否启动多重POP3代收
		boolean bCk_enable_multipop = Util.getBool4String(request.getParameter("ck_enable_multipop"));
		String enable_multipop = request.getParameter("enable_multipop");
		enable_multipop = Util.formatRequest(enable_multipop, MailMain.s_os, SysConts.New_InCharSet);
		boolean benable_multipop = false;
		if (enable_multipop.equals("true"))
			benable_multipop = true;
		else
			benable_multipop = false;
		
		//是否启动客户端已发邮箱存储在服务器
		boolean bCk_save_client_sentmail = Util.getBool4String(request.getParameter("ck_save_client_sentmail"));
		String save_client_sentmail = request.getParameter("save_client_sentmail");
		save_client_sentmail = Util.formatRequest(save_client_sentmail, MailMain.s_os, SysConts.New_InCharSet);
		boolean bsave_client_sentmail = false;
		if (save_client_sentmail.equals("true"))
			bsave_client_sentmail = true;
		else
			bsave_client_sentmail = false;
		
		//是否默认保存草稿
		boolean bCk_default_savedraft = Util.getBool4String(request.getParameter("ck_default_savedraft"));
		String default_savedraft = request.getParameter("default_savedraft");
		default_savedraft = Util.formatRequest(default_savedraft, MailMain.s_os, SysConts.New_InCharSet);
		boolean bdefault_savedraft = false;
		if (default_savedraft.equals("true"))
			bdefault_savedraft = true;
		else
			bdefault_savedraft = false;
		
		//是否启动本地IP绑定权限
		boolean bCk_bindnetwork = Util.getBool4String(request.getParameter("ck_bindnetwork"));
		String bindnetwork = request.getParameter("bindnetwork");
		// bindnetwork, expiredtime and the default charset are stored as text, without parsing.
		bindnetwork = Util.formatRequest(bindnetwork, MailMain.s_os, SysConts.New_InCharSet);
		
		//是否启动了使用有效期设置
		boolean bCk_expiredtime = Util.getBool4String(request.getParameter("ck_expiredtime"));
		String expiredtime = request.getParameter("expiredtime");
		expiredtime = Util.formatRequest(expiredtime, MailMain.s_os, SysConts.New_InCharSet);
		
		boolean bCk_default_composecharset = Util.getBool4String(request.getParameter("ck_default_composecharset"));
		String default_composecharset = request.getParameter("default_composecharset");
		default_composecharset = Util.formatRequest(default_composecharset, MailMain.s_os, SysConts.New_InCharSet);
		
		boolean bCk_max_mailbox_size = Util.getBool4String(request.getParameter("ck_max_mailbox_size"));
		String max_mailbox_size = request.getParameter("max_mailbox_size");
		max_mailbox_size = Util.formatRequest(max_mailbox_size, MailMain.s_os, SysConts.New_InCharSet);
		// The mailbox size and the maximum send size are passed through Util.m2k after parsing;
		// the other numeric settings are stored as parsed.
		int imax_mailbox_size = Util.m2k(Util.getInt4String(max_mailbox_size));
		
		boolean bCk_clean_spamvirus_interval = Util.getBool4String(request.getParameter("ck_clean_spamvirus_interval"));
		String clean_spamvirus_interval = request.getParameter("clean_spamvirus_interval");
		clean_spamvirus_interval = Util.formatRequest(clean_spamvirus_interval, MailMain.s_os, SysConts.New_InCharSet);
		int iclean_spamvirus_interval = Util.getInt4String(clean_spamvirus_interval);
		
		boolean bCk_composer_autosave_interval = Util
				.getBool4String(request.getParameter("ck_composer_autosave_interval"));
		String composer_autosave_interval = request.getParameter("composer_autosave_interval");
		composer_autosave_interval = Util.formatRequest(composer_autosave_interval,
				MailMain.s_os, SysConts.New_InCharSet);
		int icomposer_autosave_interval = Util.getInt4String(composer_autosave_interval);
		
		boolean bCk_composer_disable = Util.getBool4String(request.getParameter("ck_composer_disable"));
		boolean bCk_disable_fy = Util.getBool4String(request.getParameter("ck_disable_fy"));
		
		
		
		boolean composer_disable = Util.getBool4String(request.getParameter("composer_disable"));
		boolean disable_fy = Util.getBool4String(request.getParameter("disable_fy"));
		
		boolean bCk_clean_mail_interval = Util.getBool4String(request.getParameter("ck_clean_mail_interval"));
		String clean_mail_interval = request.getParameter("clean_mail_interval");
		clean_mail_interval = Util.formatRequest(clean_mail_interval, MailMain.s_os, SysConts.New_InCharSet);
		int iclean_mail_interval = Util.getInt4String(clean_mail_interval);
		
		boolean bCk_clean_mail_interval_send = Util
				.getBool4String(request.getParameter("ck_clean_mail_interval_send"));
		String clean_mail_interval_send = request.getParameter("clean_mail_interval_send");
		clean_mail_interval_send = Util.formatRequest(clean_mail_interval_send, MailMain.s_os,
				SysConts.New_InCharSet);
		int iclean_mail_interval_send = Util.getInt4String(clean_mail_interval_send);
		
		boolean bCk_max_mailbox_msgs = Util.getBool4String(request.getParameter("ck_max_mailbox_msgs"));
		String max_mailbox_msgs = request.getParameter("max_mailbox_msgs");
		max_mailbox_msgs = Util.formatRequest(max_mailbox_msgs, MailMain.s_os, SysConts.New_InCharSet);
		int imax_mailbox_msgs = Util.getInt4String(max_mailbox_msgs);
		
		boolean bCk_fm_size = Util.getBool4String(request.getParameter("ck_fm_size"));
		String fm_size = request.getParameter("fm_size");
		fm_size = Util.formatRequest(fm_size, MailMain.s_os, SysConts.New_InCharSet);
		int ifm_size = Util.getInt4String(fm_size);
		
		boolean bCk_fm_upload_size = Util.getBool4String(request.getParameter("ck_fm_upload_size"));
		String fm_upload_size = request.getParameter("fm_upload_size");
		fm_upload_size = Util.formatRequest(fm_upload_size, MailMain.s_os, SysConts.New_InCharSet);
		int ifm_upload_size = Util.getInt4String(fm_upload_size);
		
		boolean bCk_lf_upload_size = Util.getBool4String(request.getParameter("ck_lf_upload_size"));
		String lf_upload_size = request.getParameter("lf_upload_size");
		lf_upload_size = Util.formatRequest(lf_upload_size, MailMain.s_os, SysConts.New_InCharSet);
		int ilf_upload_size = Util.getInt4String(lf_upload_size);
		
		boolean bCk_lf_expired_ahead_awoke_days = Util.getBool4String(request
				.getParameter("ck_lf_expired_ahead_awoke_days"));
		String lf_expired_ahead_awoke_days = request.getParameter("lf_expired_ahead_awoke_days");
		lf_expired_ahead_awoke_days = Util.formatRequest(lf_expired_ahead_awoke_days, MailMain.s_os,
				SysConts.New_InCharSet);
		int ilf_expired_ahead_awoke_days = Util.getInt4String(lf_expired_ahead_awoke_days);
		
		boolean bCk_fm_enable = Util.getBool4String(request.getParameter("ck_fm_enable"));
		String fm_enable = request.getParameter("fm_enable");
		fm_enable = Util.formatRequest(fm_enable, MailMain.s_os, SysConts.New_InCharSet);
		boolean bfm_enable = false;
		if (fm_enable.equals("true"))
			bfm_enable = true;
		else
			bfm_enable = false;
		
		boolean bCk_wm_viewsrc = Util.getBool4String(request.getParameter("ck_wm_viewsrc"));
		String wm_viewsrc = request.getParameter("wm_viewsrc");
		wm_viewsrc = Util.formatRequest(wm_viewsrc, MailMain.s_os, SysConts.New_InCharSet);
		boolean bwm_viewsrc = false;
		if (wm_viewsrc.equals("true"))
			bwm_viewsrc = true;
		else
			bwm_viewsrc = false;
		
		boolean bCk_sendmail_freq = Util.getBool4String(request.getParameter("ck_sendmail_freq"));
		String sendmail_freq = request.getParameter("sendmail_freq");
		sendmail_freq = Util.formatRequest(sendmail_freq, MailMain.s_os, SysConts.New_InCharSet);
		
		boolean bCk_sendsms_freq = Util.getBool4String(request.getParameter("ck_sendsms_freq"));
		String sendsms_freq = request.getParameter("sendsms_freq");
		sendsms_freq = Util.formatRequest(sendsms_freq, MailMain.s_os, SysConts.New_InCharSet);
		
		boolean bCk_sendmms_freq = Util.getBool4String(request.getParameter("ck_sendmms_freq"));
		String sendmms_freq = request.getParameter("sendmms_freq");
		sendmms_freq = Util.formatRequest(sendmms_freq, MailMain.s_os, SysConts.New_InCharSet);
		
		boolean bck_max_sendmail_size = Util.getBool4String(request.getParameter("ck_max_sendmail_size"));
		String max_sendmail_size = request.getParameter("max_sendmail_size");
		max_sendmail_size = Util.formatRequest(max_sendmail_size, MailMain.s_os, SysConts.New_InCharSet);
		// A blank send size becomes -1. The same blank-to--1 rule applies to the recipient count
		// and the attachment size, while the other numeric fields go straight to
		// Util.getInt4String.
		int imax_sendmail_size = 0;
		if (max_sendmail_size.equals(""))// 直接空,用默认
			imax_sendmail_size = -1;
		else
			imax_sendmail_size = Util.m2k(Util.getInt4String(max_sendmail_size));
		
		boolean bck_max_rcpts = Util.getBool4String(request.getParameter("ck_max_rcpts"));
		String max_rcpts = request.getParameter("max_rcpts");
		max_rcpts = Util.formatRequest(max_rcpts, MailMain.s_os, SysConts.New_InCharSet);
		int imax_rcpts = 0;
		if (max_rcpts.equals(""))// 直接空,用默认
			imax_rcpts = -1;
		else
			imax_rcpts = Util.getInt4String(max_rcpts);
		
		boolean bCk_wm_max_attachment_size = Util.getBool4String(request
				.getParameter("ck_wm_max_attachment_size"));
		String wm_max_attachment_size = request.getParameter("wm_max_attachment_size");
		wm_max_attachment_size = Util.formatRequest(wm_max_attachment_size, MailMain.s_os,
				SysConts.New_InCharSet);
		int iwm_max_attachment_size = 0;
		if (wm_max_attachment_size.equals(""))// 直接空,用默认
			iwm_max_attachment_size = -1;
		else
			iwm_max_attachment_size = Util.getInt4String(wm_max_attachment_size);
		
		boolean bck_default_language = Util.getBool4String(request.getParameter("ck_default_language"));
		String default_language = request.getParameter("default_language");
		default_language = Util.formatRequest(default_language, MailMain.s_os, SysConts.New_InCharSet);
		
		boolean bck_disable_changepwd = Util.getBool4String(request.getParameter("ck_disable_changepwd"));
		String disable_changepwd = request.getParameter("disable_changepwd");
		disable_changepwd = Util.formatRequest(disable_changepwd, MailMain.s_os, SysConts.New_InCharSet);
		boolean bdisable_changepwd = false;
		if (disable_changepwd.equals("true"))
			bdisable_changepwd = true;
		else
			bdisable_changepwd = false;
		
		boolean bck_disable_profile = Util.getBool4String(request.getParameter("ck_disable_profile"));
		String disable_profile = request.getParameter("disable_profile");
		disable_profile = Util.formatRequest(disable_profile, MailMain.s_os, SysConts.New_InCharSet);
		boolean bdisable_profile = false;
		if (disable_profile.equals("true"))
			bdisable_profile = true;
		else
			bdisable_profile = false;
		
		boolean bck_enable_editalias = Util.getBool4String(request.getParameter("ck_enable_editalias"));
		String enable_editalias = request.getParameter("enable_editalias");
		enable_editalias = Util.formatRequest(enable_editalias, MailMain.s_os, SysConts.New_InCharSet);
		boolean benable_editalias = false;
		if (enable_editalias.equals("true"))
			benable_editalias = true;
		else
			benable_editalias = false;
		
		boolean bck_disable_pop3agent = Util.getBool4String(request.getParameter("ck_disable_pop3agent"));
		String disable_pop3agent = request.getParameter("disable_pop3agent");
		disable_pop3agent = Util.formatRequest(disable_pop3agent, MailMain.s_os, SysConts.New_InCharSet);
		boolean bdisable_pop3agent = false;
		if (disable_pop3agent.equals("true"))
			bdisable_pop3agent = true;
		else
			bdisable_pop3agent = false;
		

		boolean bck_disable_autoforward = Util
				.getBool4String(request.getParameter("ck_disable_autoforward"));
		String disable_autoforward = request.getParameter("disable_autoforward");
		disable_autoforward = Util
				.formatRequest(disable_autoforward, MailMain.s_os, SysConts.New_InCharSet);
		boolean bdisable_autoforward = false;
		if (disable_autoforward.equals("true"))
			bdisable_autoforward = true;
		else
			bdisable_autoforward = false;
		
		boolean bck_disable_autoreply = Util.getBool4String(request.getParameter("ck_disable_autoreply"));
		String disable_autoreply = request.getParameter("disable_autoreply");
		disable_autoreply = Util.formatRequest(disable_autoreply, MailMain.s_os, SysConts.New_InCharSet);
		boolean bdisable_autoreply = false;
		if (disable_autoreply.equals("true"))
			bdisable_autoreply = true;
		else
			bdisable_autoreply = false;
		

		boolean bck_disable_publicaddressbook = Util.getBool4String(request
				.getParameter("ck_disable_publicaddressbook"));
		String disable_publicaddressbook = request.getParameter("disable_publicaddressbook");
		disable_publicaddressbook = Util.formatRequest(disable_publicaddressbook, MailMain.s_os,
				SysConts.New_InCharSet);
		boolean bdisable_publicaddressbook = false;
		if (disable_publicaddressbook.equals("true"))
			bdisable_publicaddressbook = true;
		else
			bdisable_publicaddressbook = false;
		

		boolean bck_disable_personaladdressbook = Util.getBool4String(request
				.getParameter("ck_disable_personaladdressbook"));
		String disable_personaladdressbook = request.getParameter("disable_personaladdressbook");
		disable_personaladdressbook = Util.formatRequest(disable_personaladdressbook, MailMain.s_os,
				SysConts.New_InCharSet);
		boolean bdisable_personaladdressbook = false;
		if (disable_personaladdressbook.equals("true"))
			bdisable_personaladdressbook = true;
		else
			bdisable_personaladdressbook = false;
		
		boolean bck_disable_note = Util.getBool4String(request.getParameter("ck_disable_note"));
		String disable_note = request.getParameter("disable_note");
		disable_note = Util.formatRequest(disable_note, MailMain.s_os, SysConts.New_InCharSet);
		boolean bdisable_note = false;
		if (disable_note.equals("true"))
			bdisable_note = true;
		else
			bdisable_note = false;
		
		boolean bck_disable_relay = Util.getBool4String(request.getParameter("ck_disable_relay"));
		String disable_relay = request.getParameter("disable_relay");
		disable_relay = Util.formatRequest(disable_relay, MailMain.s_os, SysConts.New_InCharSet);
		boolean bdisable_relay = false;
		if (disable_relay.equals("true"))
			bdisable_relay = true;
		else
			bdisable_relay = false;
		

		
		boolean bck_disable_webmail_delete = Util.getBool4String(request.getParameter("ck_disable_webmail_delete"));
		String disable_webmail_delete = request.getParameter("disable_webmail_delete");
		disable_webmail_delete = Util.formatRequest(disable_webmail_delete, MailMain.s_os, SysConts.New_InCharSet);
		boolean bdisable_webmail_delete = false;
		if (disable_webmail_delete.equals("true"))
			bdisable_webmail_delete = true;
		else
			bdisable_webmail_delete = false;
		
		boolean bck_enable_view_archive = Util.getBool4String(request.getParameter("ck_enable_view_archive"));
		String enable_view_archive = request.getParameter("enable_view_archive");
		enable_view_archive = Util.formatRequest(enable_view_archive, MailMain.s_os, SysConts.New_InCharSet);
		boolean benable_view_archive = false;
		if (enable_view_archive.equals("true"))
			benable_view_archive = true;
		else
			benable_view_archive = false;
		
		boolean bck_only_view_self_archive = Util.getBool4String(request.getParameter("ck_only_view_self_archive"));
		String only_view_self_archive = request.getParameter("only_view_self_archive");
		only_view_self_archive = Util.formatRequest(only_view_self_archive, MailMain.s_os, SysConts.New_InCharSet);
		boolean bonly_view_self_archive = false;
		if (only_view_self_archive.equals("true"))
			bonly_view_self_archive = true;
		else
			bonly_view_self_archive = false;
		
		boolean bCk_enable_bookmark = Util.getBool4String(request.getParameter("ck_enable_bookmark"));
		String enable_bookmark = request.getParameter("enable_bookmark");
		boolean benable_bookmark = Util.getBool4String(enable_bookmark);

		
		boolean bCk_enable_scheduler = Util.getBool4String(request.getParameter("ck_enable_scheduler"));
		String enable_scheduler = request.getParameter("enable_scheduler");
		boolean benable_scheduler = Util.getBool4String(enable_scheduler);
		
		boolean bCk_enable_rcpt_localdomain = Util.getBool4String(request.getParameter("ck_enable_rcpt_localdomain"));
		String enable_rcpt_localdomain = request.getParameter("enable_rcpt_localdomain");
		boolean benable_rcpt_localdomain = Util.getBool4String(enable_rcpt_localdomain);
		
		
		
		boolean bck_withdraw_flag = Util.getBool4String(request.getParameter("ck_withdraw_flag"));
		boolean bck_disable_sendmail_bysmtp = Util.getBool4String(request.getParameter("ck_disable_sendmail_bysmtp"));
		boolean bck_only_pop3_days = Util.getBool4String(request.getParameter("ck_only_pop3_days"));
		// The checkbox for the receive-from-time setting is read from the parameter
		// bck_pop3_only_rcvfromtime, unlike the ck_ names used elsewhere.
		boolean bck_pop3_only_rcvfromtime = Util.getBool4String(request.getParameter("bck_pop3_only_rcvfromtime"));
		
		String withdraw_flag = request.getParameter("withdraw_flag");
		boolean bwithdraw_flag = Util.getBool4String(withdraw_flag);
		
		String disable_sendmail_bysmtp = request.getParameter("disable_sendmail_bysmtp");
		boolean bdisable_sendmail_bysmtp = Util.getBool4String(disable_sendmail_bysmtp);
		
		int only_pop3_days = Util.getInt4String(request.getParameter("only_pop3_days"));
		
		// This is the only value in the handler read through WebUtil.getParameter, which takes
		// bAjax into account.
		String pop3_only_rcvfromtime = WebUtil.getParameter(request, bAjax,"pop3_only_rcvfromtime");//只收指定时间后的邮件
				
		
		OrgUserList oul = OrgUserList.getOrgUserList();
		Hashtable hsUseraccount = new Hashtable();
		// Fills hsUseraccount with the department's UserAccount objects. The loop changes those
		// objects directly and saves each one.
		oul.getDepartmentUsersById_UserAccount(hsUseraccount, departmentid, true);
		UserAccount ua = null;
		Enumeration enumx = hsUseraccount.elements();
		while (enumx.hasMoreElements()) {
			ua = (UserAccount) enumx.nextElement();
			// When the enable flag is not chosen, the account is marked with userfrom "patsave"
			// instead.
			if (bCk_enable) {
				ua.enable = enable;
			} else {
				ua.userfrom = "patsave";
			}
			if (bCk_enable_smtp) {
				ua.enable_smtp = enable_smtp;
			}
			if (bCk_enable_pop3) {
				ua.enable_pop3 = enable_pop3;
			}
			if (bCk_enable_imap4) {
				ua.enable_imap4 = enable_imap4;
			}
			if (bCk_enable_webaccess) {
				ua.enable_webaccess = enable_webaccess;
			}
			if (bCk_enable_localdomain) {
				ua.enable_localdomain = enable_localdomain;
			}
			if (bCk_enable_sms) {
				ua.enable_sms = enable_sms;
			}
			if (bCk_enable_mms) {
				ua.m_UserModule.enable_mms = benable_mms;
			}
			if (bCk_enable_xmpp) {
				ua.m_UserModule.enable_xmpp = benable_xmpp;
			}
			if (bCk_xmpp_disable_sendmessage) {
				ua.m_UserModule.xmpp_disable_sendmessage = bxmpp_disable_sendmessage;
			}
			if (bCk_xmpp_send_file_size) {
				ua.m_UserModule.xmpp_send_file_size = ixmpp_send_file_size;
			}
			if (bCk_xmpp_create_groupchat) {
				ua.m_UserModule.xmpp_create_groupchat = bxmpp_create_groupchat;
			}
			if (bCk_xmpp_enable_remotecontrol) {
				ua.m_UserModule.xmpp_enable_remotecontrol = bxmpp_enable_remotecontrol;
			}
			if (bCk_xmpp_enable_videochat) {
				ua.m_UserModule.xmpp_enable_videochat = bxmpp_enable_videochat;
			}
			if (bCk_xmpp_enable_audeochat) {
				ua.m_UserModule.xmpp_enable_audeochat = bxmpp_enable_audeochat;
			}
			if (bCk_xmpp_enable_offlinefile) {
				ua.m_UserModule.xmpp_enable_offlinefile = bxmpp_enable_offlinefile;
			}
			if (bCk_disable_pop3_delete) {
				ua.m_UserModule.disable_pop3_delete = bdisable_pop3_delete;
			}
			if (bCk_pop3_force_delete) {
				ua.m_UserModule.pop3_force_delete = bpop3_force_delete;
			}
			if (bCk_enable_multipop) {
				ua.m_UserModule.enable_multipop = benable_multipop;
			}
			if (bCk_save_client_sentmail) {
				ua.m_UserModule.save_client_sentmail = bsave_client_sentmail;
			}
			if (bCk_default_savedraft) {
				ua.m_UserModule.default_savedraft = bdefault_savedraft;
			}
			// Setting the expiry text is followed by updateExpiredTime.
			if (bCk_expiredtime) {
				ua.m_UserModule.expiredtime = expiredtime;
				ua.m_UserModule.updateExpiredTime();
			}
			if (bCk_default_composecharset) {
				ua.m_UserModule.default_composecharset = default_composecharset;
			}
			if (bCk_max_mailbox_size) {
				ua.max_mailbox_size = imax_mailbox_size;
			}
			if (bCk_clean_spamvirus_interval) {
				ua.m_UserModule.clean_spamvirus_interval = iclean_spamvirus_interval;
			}
			if (bCk_composer_autosave_interval) {
				ua.m_UserModule.composer_autosave_interval = icomposer_autosave_interval;
			}
			if (bCk_composer_disable) {

				ua.m_UserModule.composer_disable = composer_disable;
			}
			if (bCk_disable_fy) {
				ua.m_UserModule.disable_fy = disable_fy;
			}
			
			if (bCk_clean_mail_interval) {
				ua.m_UserModule.clean_mail_interval = iclean_mail_interval;
			}
			if (bCk_clean_mail_interval_send) {
				ua.m_UserModule.clean_mail_interval_send = iclean_mail_interval_send;
			}
			if (bCk_max_mailbox_msgs) {
				ua.max_mailbox_msgs = imax_mailbox_msgs;
			}
			if (bCk_fm_size) {
				ua.m_UserModule.fm_size = ifm_size;
			}
			if (bCk_fm_upload_size) {
				ua.m_UserModule.fm_upload_size = ifm_upload_size;
			}
			if (bCk_lf_upload_size) {
				ua.m_UserModule.lf_upload_size = ilf_upload_size;
			}
			if (bCk_lf_expired_ahead_awoke_days) {
				ua.m_UserModule.lf_expired_ahead_awoke_days = ilf_expired_ahead_awoke_days;
			}
			if (bCk_fm_enable) {
				ua.m_UserModule.fm_enable = bfm_enable;
			}
			if (bCk_wm_viewsrc) {
				ua.m_UserModule.wm_viewsrc = bwm_viewsrc;
			}
			if (bCk_sendmail_freq) {
				ua.m_UserModule.sendmail_freq = sendmail_freq;
			}
			if (bCk_sendsms_freq) {
				ua.m_UserModule.sendsms_freq = sendsms_freq;
			}
			if (bCk_sendmms_freq) {
				ua.m_UserModule.sendmms_freq = sendmms_freq;
			}
			if (bck_max_sendmail_size) {
				ua.m_UserModule.max_sendmail_size = imax_sendmail_size;
			}
			if (bck_max_rcpts) {
				ua.m_UserModule.max_rcpts = imax_rcpts;
			}
			if (bCk_wm_max_attachment_size) {
				ua.m_UserModule.wm_max_attachment_size = iwm_max_attachment_size;
			}
			if (bck_default_language) {
				ua.m_UserModule.default_language = default_language;
			}
			if (bck_disable_changepwd) {
				ua.m_UserModule.disable_changepwd = bdisable_changepwd;
			}
			if (bck_disable_profile) {
				ua.m_UserModule.disable_profile = bdisable_profile;
			}
			if (bck_enable_editalias) {
				ua.m_UserModule.enable_editalias = benable_editalias;
			}
			if (bck_disable_pop3agent) {
				ua.m_UserModule.disable_pop3agent = bdisable_pop3agent;
			}
			if (bck_disable_autoforward) {
				ua.m_UserModule.disable_autoforward = bdisable_autoforward;
			}
			if (bck_disable_autoreply) {
				ua.m_UserModule.disable_autoreply = bdisable_autoreply;
			}

			if (bck_disable_publicaddressbook) {
				ua.m_UserModule.disable_publicaddressbook = bdisable_publicaddressbook;
			}

			if (bck_disable_personaladdressbook) {
				ua.m_UserModule.disable_personaladdressbook = bdisable_personaladdressbook;
			}

			if (bck_disable_note) {
				ua.m_UserModule.disable_note = bdisable_note;
			}

			if (bck_disable_relay) {
				ua.m_UserModule.disable_relay = bdisable_relay;
			}
			

			if (bck_disable_webmail_delete) {
				ua.m_UserModule.disable_webmail_delete = bdisable_webmail_delete;
			}
			
			if (bck_enable_view_archive) {
				ua.m_UserModule.enable_view_archive = benable_view_archive;
			}
			
			if (bck_only_view_self_archive) {
				ua.m_UserModule.only_view_self_archive = bonly_view_self_archive;
			}
			
			if (bCk_enable_bookmark) {
				ua.m_UserModule.enable_bookmark = benable_bookmark;
			}
			
			if (bCk_enable_scheduler) {
				ua.m_UserModule.enable_scheduler = benable_scheduler;
			}
			if (bCk_bindnetwork) {
				ua.m_UserModule.bindnetwork = bindnetwork;
			}
			
			if (bCk_enable_rcpt_localdomain) {
				ua.m_UserModule.enable_rcpt_localdomain = benable_rcpt_localdomain;
			}
			
			if(bck_withdraw_flag) {
				ua.m_UserModule.withdraw_flag = bwithdraw_flag;
			}
		

			if(bck_disable_sendmail_bysmtp) {
				ua.m_UserModule.disable_sendmail_bysmtp = bdisable_sendmail_bysmtp;
			}


			if(bck_only_pop3_days) {
				ua.m_UserModule.only_pop3_days = only_pop3_days;
			}
			
			if(bck_pop3_only_rcvfromtime){
				ua.m_UserModule.pop3_only_rcvfromtime = pop3_only_rcvfromtime;
			}
	
			
	
			// Every visited account gets a new modify time and is saved, even when no setting was
			// chosen. A failed save is printed and the loop moves on, and the reply still reports
			// success.
			ua.ModifyTime = new Date();
			try {
				ua.saveProfile(false, false);
			} catch (Exception e) {
				e.printStackTrace();
			}
		
		}
		if (bAjax) {
			AjaxUtil.ajaxSuccess(request, response,
					"info.organization.savedepartmentpatchsus", null);
		} else {
			XInfo.gotoInfo(ms, request, response,
					"info.organization.savedepartmentpatchsus",
					"dp_organization/orglist.jsp?departmentid="
							+ departmentid + "&enterpriseid="
							+ enterpriseid, 0);
		}
		return;
	}

/**
 * Saves an organization user's settings (sort order, visibility and manage
 * right), writes the related log entries and address book record, and checks
 * whether a group-send right applies to a department.
 */
	public static void saveorguser(HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException {
		// Form entry point; delegates with bAjax false.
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
		// The membership is found from the curdepartmentid parameter and the user account.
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
		// The flag is inverted: a showflag parameter that Util.getBool4String reads as true stores
		// showFlag false.
		ou.showFlag = !Util.getBool4String(showflag);
		ou.setManageRight(manageright);
		// The record is persisted before the enterprise and department are checked, so a later
		// failure reply leaves the change saved.
		if (AddressList.dataType == null || "".equals(AddressList.dataType)
				|| !"database".equals(AddressList.dataType)) {
			oul.save();
		} else
			OrgUserManagerImpl.getInstance().updataOrgUser(ou);
		OrgMain org = OrgMain.getOrgMain();
		Enterprise e = org.findEnterprise(curenterpriseid);
		// The department comes from the membership's DepartmentFullId, not from the request.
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
		// Only department and enterprise manager assignments are logged, in the configured log
		// language.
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
		// absName becomes the display address written into the system address book.
		String absName = "";
		/** 获取用户真实姓名 */
		String first_name = ua.m_UserProfile.first_name;
		// An empty first name falls back to the account's username.
		first_name = "".equals(first_name) ? ua.username : first_name;
		// absName is the bare account when the name is empty; otherwise it is the quoted name
		// followed by the account in angle brackets. For example, first name N gives "N"
		// <account>.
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
		// The entry is a system-type record whose account field holds the domain part of the user
		// account.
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
			// Domain administrators return to the style's org.jsp; the others return to the list
			// of the current department and enterprise.
			if (ms.userinfo.account.isUserType(UserAccount.usertype_DOMAINADMIN))
				returnUrl = new StringBuilder(String.valueOf(ms.style_path))
						.append("org.jsp").toString();

			XInfo.gotoInfo(ms, request, response,
					"info.organization.saveorgusersus", returnUrl, 0);
		}
	}

	/**
	 * Decides whether the session may group-send to deptId. The server flag allows everything.
	 * Otherwise the session's rights are scanned for webmail_addressbook_groupsend, whose up to
	 * five parameters name the departments the right covers.
	 */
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
						// Despite its name, hasNoParam becomes true once any parameter is present,
						// meaning the right is limited to the departments it lists.
						boolean hasNoParam = false;
						if (!StringUtils.isEmpty(rp.param1)) {
							hasNoParam = true;
							// A listed department covers deptId when isChildDept accepts it; that
							// includes deptId itself.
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
		// No session, no rights list, or no matching right means no group send.
		return false;
	}

	/**
	 * Compares department ids as text. After both pass through StringUtil.supertrim with "[]", the
	 * child must start with the parent; an empty value on either side gives false. For example, if
	 * they reach the comparison as /E/D and /E/D/S, the result is true.
	 */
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


	
	public static void getUserList_ajax( HttpServletRequest request, HttpServletResponse response ) throws ServletException, IOException
	{
		// Returns one page of department users as JSON, plus group-send folder entries for the
		// enterprise and its sub-departments. A user can optionally be moved up or down first, or
		// a text search run instead.
		MailSession ms = WebUtil.getms( request, response );
		if ( ms == null ) {
			AjaxUtil.ajaxFail( request, response, "info.nologin", null );
			return;
		}
		try {
			String dataType = AddressList.dataType;
			String subtype = WebUtil.getParameter( request, true, "subtype" );
			
			String departmentid   = WebUtil.getParameter( request, true, "departmentid" ); // 部门编号
			String enterpriseid = WebUtil.getParameter( request,  true, "enterpriseid" ); 
			WebUtil.getParameter(request, true, "users");
			String search = WebUtil.getParameter(request, true, "search");
			String start_str = WebUtil.getParameter( request, true, "start" );
			String fullid = WebUtil.getParameter(request, true, "fullid");
			// start and limit default to 0 when absent and are passed to Util.pageList as given.
			int start = 0;
			if( start_str != null && !start_str.equals("") ) {
				start = Util.getInt4String(start_str);
			}
			
			String limit_str = WebUtil.getParameter( request, true, "limit" );
			int limit = 0;
			if( limit_str != null && !limit_str.equals("") ) {
				limit = Util.getInt4String(limit_str);
			}
			
			String orderBy    = WebUtil.getParameter( request, true, "orderBy" );
			// Sorting defaults to SortNo; the direction defaults from ServerConf.WM_ORG_ORDERBY.
			orderBy = (orderBy!=null&&!"".equals(orderBy)) ? orderBy : "SortNo";
			String orderByWayStr    = WebUtil.getParameter( request, true, "orderByWay" );
			if(orderByWayStr==null||"".equals(orderByWayStr)) {
				if(OrgMain.ORG_ORDERBY_DESC.equals(ServerConf.WM_ORG_ORDERBY)){
					orderByWayStr = "-1"; // 降序排
				}
				else{
					orderByWayStr = "1"; // 升序排
				}
			}
							
			String strName = "";
			String strId = "";
			String strFullId = "";
			String strEnterpriseName = "";
			String strEnterpriseId = "";
			Department curD = null;
			
			OrgMain org = OrgMain.getOrgMain();
			
			// curD supplies the department name, Id and full id repeated in each returned entry.
			if ( !departmentid.equals( "" ) ) 
			{
				curD = org.findDepartment(departmentid);
				if ( curD != null ) {
					strName = curD.getFullName();
					strId = curD.Id;
					strFullId = curD.getFullId();
				}
			}
			
			Enterprise e = null;
			if ( !enterpriseid.equals( "" ) ) {
				e = org.findEnterprise( enterpriseid );
				if ( e != null ) {
					strEnterpriseName = e.Name;
					strEnterpriseId = enterpriseid;
				}
			}
			
			// Without a usable enterpriseid, the enterprise is taken from the department.
			if ( e == null && curD != null ) {
				e = curD.m_Enterprise;
				if ( e != null ) {
					strEnterpriseName = e.Name;
					strEnterpriseId = e.getFullId();
				}
			}
			
			OrgUserList oul = OrgUserList.getOrgUserList();
			
			// A move request shifts a membership one place up (-1) or down (1) before the list is
			// built; local storage saves the list straight away.
			if( subtype.equals("move") ) {
				String strUseraccount      = request.getParameter( "useraccount" );
				strUseraccount = Util.formatRequest( strUseraccount,  MailMain.s_os, SysConts.New_InCharSet );
				
				String strMovetype      = request.getParameter( "movetype" );
				String strOrguserdepartmentid = request.getParameter( "orguserdepartmentid" );
				if ( strMovetype.equals( "up" ) ) {
					oul.moveOrgUser( strOrguserdepartmentid, strUseraccount, -1 );
				} else {
					oul.moveOrgUser( strOrguserdepartmentid, strUseraccount, 1 );
				}
				
				if ( dataType == null || "".equals( dataType ) || !"database".equals( dataType ) ) {
					oul.save();
				}
			}
			
			// bManageable lets the caller see hidden and unshared users. It is granted to an
			// organization administrator managing the enterprise, a department administrator
			// managing the department, a system or SECBM administrator, or a domain administrator
			// whose domain equals the department's bound domain.
			boolean bManageable = false; // 是否管理的
			if ( ms.userinfo.account.isUserType(UserAccount.usertype_ORGADMIN) && ms.userinfo.account.isEnterpriseMananger( e ) ) {
				bManageable = true;
			}
			if ( !bManageable && ms.userinfo.account.isUserType(UserAccount.usertype_DEPTADMIN) && ms.userinfo.account.isDepartmentManager( curD ) ) {
				bManageable = true;
			}
			if ( !bManageable ) {
				// The user type is tested with the sum of the two constants.
				if ( ms.userinfo.account.isUserType(UserAccount.usertype_SYSTEMADMIN + UserAccount.usertype_SECBM) ) {
					bManageable = true;
				} else if ( ms.userinfo.account.isUserType(UserAccount.usertype_DOMAINADMIN) 
						&& curD != null && !"".equals( curD.binddomain ) ) {
					// The bound domain is compared with the session domain in lower case.
					if ( curD.binddomain.equals( ms.userinfo.domain.toLowerCase() ) ) {
						bManageable = true;
					}
				}
			}
			ShareSet ssUser = null;
			ShareSet ss = null;	
			// Share sets are only loaded for callers without management rights, and only when the
			// server restricts listings to shared organizations.
			if(!bManageable&&ServerConf.b_WM_ONLY_SHOW_SHARE_ORG)
			{
				String shareto = null;
				if(ms.userinfo!=null)
				{
					shareto = ms.userinfo.getUseraccount_str();
				}	
				if(shareto!=null)
				{
					ssUser = ShareAdmin.getShare_ShareSet(shareto,"department_user",0,0,null,null,null);
					ss = ShareAdmin.getShare_ShareSet(shareto,"department",0,0,null,null,null);
				}
			}
			// 自定义排序
			Comparator comparator = null;
			// orderBy may list several fields separated by comma or semicolon. Only an orderBy of
			// exactly "telephone" or "first_name" selects the name comparator. For example,
			// "SortNo,first_name" splits into two fields and uses OrgUserCommonComparator.
			String[] sortBy = orderBy.split("[,;]");
			int orderByWay = Util.getInt4String(orderByWayStr);
			if("telephone".equals(orderBy)||"first_name".equals(orderBy)) {
				comparator = new OrgUser_UserName_Comparator(sortBy, orderByWay);
			}else if(!"".equals(orderBy)){
				comparator = new OrgUserCommonComparator(sortBy, orderByWay);
			}
			List al = new ArrayList();
			int total = 0;
			// Without a search, only the chosen department's members are listed. With no
			// department full id the page stays empty and total stays 0.
			if( "".equals(search) ){
				if( strFullId !=null && !strFullId.equals("") ) {
					ArrayList retList = oul.getDepartmentUser( strFullId );
				
					{// 检查权限
						total = retList.size();
						// Entries are removed while walking backwards, so a removal does not shift
						// entries not yet visited. Removed are nulls, hidden users for
						// non-managers, unshared users outside the caller's department, unknown
						// accounts, and accounts whose enable is not "true".
						int i = total - 1;
						for( i = total - 1; i>=0; i-- ) {
							OrgUser ou = (OrgUser) retList.get( i );
							if ( ou == null ) {
								retList.remove( i );
							} else {
								if ( !bManageable && !ou.showFlag ) {
									retList.remove( i );
								} else {
									if(!bManageable&&ServerConf.b_WM_ONLY_SHOW_SHARE_ORG)
									{
										boolean bShare = false;
										if(ss!=null&&ss.belongtoFullPath(ou.DepartmentFullId) ){
											bShare = true;
										}
										if(ssUser!=null&&!bShare)
										{
											if(ssUser.belongtoFullPath_user(ou.DepartmentFullId, ou.UserAccount)) {
												bShare = true;
											}
										}
										// When nothing is shared, the user still stays visible if
										// the caller belongs to the current department.
										if(!bShare&&!ms.userinfo.account.m_UserDepartments.belongtoDepartment(curD))
										{
											retList.remove(i); // 删除不能管理的
											continue;	
										}
									}
									UserAccount ua = UserAccountAdmin.getUserAccount( ou.UserAccount );
									if ( ua == null ) {
										retList.remove( i );
									} else {
										if ( !"true".equalsIgnoreCase( ua.enable ) ) {
											retList.remove( i );
										}
									}
								}
							}
						}
					}
					// total counts the filtered list before paging, so the client pages over
					// visible users only.
					total = retList.size();
					if (comparator != null) Collections.sort(retList, comparator);
					al.addAll(Util.pageList(retList, start, limit));
				}
			} else{
				// Search results are counted before filtering; the visibility rules below only
				// drop entries from the returned page.
				List searchList = oul.getSearchUser(search, fullid);
				total = searchList.size();
				if (comparator != null) Collections.sort(searchList, comparator);
				al = Util.pageList(searchList, start, limit);
			}
			Hashtable hsValues = new Hashtable();
			JSONArray ja = new JSONArray();

			if(al!=null)
			{
				Iterator it = al.iterator();
				while( it.hasNext() ) {
					OrgUser ou = (OrgUser)it.next();
						
					// Each paged user passes the same visibility rules again before it is turned
					// into JSON.
					if ( ou == null||(!bManageable&&!ou.showFlag) ){
						continue;
					}
					if(!bManageable&&ServerConf.b_WM_ONLY_SHOW_SHARE_ORG)
					{
						boolean bShare = false;
						if(ss!=null&&ss.belongtoFullPath(ou.DepartmentFullId) ){
							bShare = true;
						}
						if(ssUser!=null&&!bShare)
						{
							if(ssUser.belongtoFullPath_user(ou.DepartmentFullId, ou.UserAccount)) {
								bShare = true;
							}
						}
						if(!bShare&&!ms.userinfo.account.m_UserDepartments.belongtoDepartment(curD))
						{
							continue;	
						}	
					}
					UserAccount ua = UserAccountAdmin.getUserAccount( ou.UserAccount );
					String strUserName = null;
					if ( ua == null ) {
						continue;
					} else {
						if ( !"true".equalsIgnoreCase( ua.enable ) ) {
							continue;
						}
					}
					// The display name is the profile's first name, falling back to the username
					// when there is no profile or the first name is empty.
					if(ua!=null) {
						if (ua.m_UserProfile != null)
							strUserName = ua.m_UserProfile.first_name;
						else
							strUserName = ua.username;
						if ("".equals(strUserName))
							strUserName = ua.username;
					}else {
						strUserName = "";
					}
					JSONObject jsonAddress = new JSONObject();
					// Every entry repeats the current department id, name and addresses alongside
					// the user's own data.
					jsonAddress.put("selfoldertype_s", ms.resource.getString("addressbook.orgcommunicate"));
					jsonAddress.put("curDepId", strId);
					jsonAddress.put("curDepName", strName);
					if( e!=null && e.MailAddress!=null ){
						jsonAddress.put("MailAddress", e.MailAddress);
					}
					if( curD!=null && curD.MailAddress!=null ){
						jsonAddress.put("curDepAddress", curD.MailAddress);
					}
					jsonAddress.put("name", strUserName);
					jsonAddress.put("email", ou.UserAccount);
					jsonAddress.put("sortno", ou.SortNo);		
					jsonAddress.put("showflag", ou.showFlag);
					jsonAddress.put("right", ou.ManageRight);
		        	if ( ua!=null&&ua.m_UserProfile != null ) { // 加入更多信息
		            	jsonAddress.put("first_name", ua.m_UserProfile.first_name);
		            	jsonAddress.put("last_name", ua.m_UserProfile.last_name);
		            	jsonAddress.put("mobile", ua.m_UserProfile.mobile);
		            	jsonAddress.put("telephone", ua.m_UserProfile.telephone);
		            	jsonAddress.put("postalcode", ua.m_UserProfile.postalcode);
		            	jsonAddress.put("country", ua.m_UserProfile.country);
		            	jsonAddress.put("state_province", ua.m_UserProfile.state_province);
		            	jsonAddress.put("city", ua.m_UserProfile.city);
		            	jsonAddress.put("organization", ua.m_UserProfile.organization);
		            	jsonAddress.put("department", ua.m_UserProfile.department);
		            	jsonAddress.put("employment", ua.m_UserProfile.position);
		            	jsonAddress.put("address", ua.m_UserProfile.address);
		            }
		        	else{
		        		jsonAddress.put("mobile", "");
		        	}
		        	// 增加部门权限说明
		        	String manageRight = "";
		    		// The right becomes a label: the first three come from the session's resource
		    		// bundle, and the school roles are fixed text.
		    		if (ou.ManageRight == OrgUser.ManageRight_USER) 
		    			manageRight = ms.resource.getString("organization.manageright.USER");
		    		else if (ou.ManageRight == OrgUser.ManageRight_ENTERPRISE) 
		    			manageRight = ms.resource.getString("organization.manageright.ENTERPRISE"); 
		    		else if (ou.ManageRight == OrgUser.ManageRight_DEPARTMENT) 
		    			manageRight = ms.resource.getString("organization.manageright.DEPARTMENT");
		        	else if ( ou.ManageRight == OrgUser.ManageRight_PRINCIPAL )
		        		manageRight = "校长";
		        	else if ( ou.ManageRight == OrgUser.ManageRight_DIRECTOR )
		        		manageRight = "教导主任";
		        	else if ( ou.ManageRight == OrgUser.ManageRight_GRADEDIRECTOR )
		        		manageRight = "年级组长";
		        	else if ( ou.ManageRight == OrgUser.ManageRight_TEACHER )
		        		manageRight = "老师";
		        	else if ( ou.ManageRight == OrgUser.ManageRight_CLASSTEACHER )
		        		manageRight = "班主任";
		        	else if ( ou.ManageRight == OrgUser.ManageRight_STUDENTLEADER )
		        		manageRight = "学生组长";
		        	else if ( ou.ManageRight == OrgUser.ManageRight_STUDENT )
		        		manageRight = "学生";
		        	jsonAddress.put("manageRight", manageRight);
		        	jsonAddress.put("strEnterpriseId", strEnterpriseId);
		        	jsonAddress.put("departmentFullId", ou.DepartmentFullId);
		        	// The department's full name is only added when OrgMain can resolve it.
		        	String deptfullName = org.getDepartmentFullName( ou.DepartmentFullId );
		        	if( deptfullName!=null )
		        		jsonAddress.put("departmentFullName", deptfullName);
					ja.put(jsonAddress);
				}
				hsValues.put("ou", ja);
				
				int iFolder = 0;
				ja = new JSONArray();
				
				// iRights holds the caller's own organization rights, used to decide whether the
				// enterprise-level folder may be offered.
				int iRights[] = ms.userinfo.account.getOrgRights(); // 自己的权限
				
				// With sub-list mode on, only callers holding an enterprise, director or principal
				// right get the enterprise entry.
				boolean bShowEnterprise = true;
				
				//要显示下级部门时，需要权限进行处理
				if(ServerConf.b_WM_ONLY_SHOW_SUB_ORGLIST
						&& !OrgUser.checkRight( iRights, OrgUser.ManageRight_ENTERPRISE ) 
						&& !OrgUser.checkRight( iRights, OrgUser.ManageRight_DIRECTOR )
						&& !OrgUser.checkRight( iRights, OrgUser.ManageRight_PRINCIPAL )) {
					bShowEnterprise = false; // 无法给大部门或单位发邮件
				}
				
				// At the root (departmentid blank or "/"), a folder entry addressed as "[/" plus
				// the enterprise name is added when the caller may group-send. Its id is Util.hash
				// of that text.
				if ((departmentid.equals("/") || departmentid.equals("")) && e!=null&& bShowEnterprise) {
					if( canGroupSendToDept(ms,departmentid) ) {
						String sValue = "[/" + e.Name + "]";
						String sId = Util.hash(sValue);	
						JSONObject jsonAddress = new JSONObject();
						jsonAddress.put("fullid", sId);
						jsonAddress.put("editable", false);
						jsonAddress.put("id", sId);
						jsonAddress.put("EmailAddress_x", sValue);
						jsonAddress.put("EmailAddress", sValue);
						jsonAddress.put("Name", e.Name);
						ja.put(iFolder, jsonAddress);
		    			iFolder++;
					}
				}
				
				// Child departments of the current department, or of the enterprise when no
				// department was chosen, become folder entries.
				if ((curD != null && curD.DepartmentList.size()>0) ||(curD==null&&e!=null) ) {					
					//有子部门就显示
					ArrayList DepartmentList = null;
					if( curD!=null ) {
						DepartmentList = curD.DepartmentList;
					} else {
						DepartmentList = e.DepartmentList;			
					}	
					
					//显示下级部门时，需要权限进行处理
					ArrayList alDs = null;
					// In sub-list mode, users other than system administrators are limited to
					// departments that belong to their own department list.
					if( ServerConf.b_WM_ONLY_SHOW_SUB_ORGLIST
							&& ms.userinfo!=null
							&&!ms.userinfo.account.isUserType( UserAccount.usertype_SYSTEMADMIN ) ) {
						alDs = ms.userinfo.account.m_UserDepartments.getDepartmentList();
					}	
					
					for (int i=0;i<DepartmentList.size();i++) {
						Department tempD = (Department) DepartmentList.get(i);
						//显示下级部门时，需要权限进行处理
						if ( tempD != null ) {
							// An enterprise manager sees every child. Otherwise a child is shown
							// when there is no restriction list or when it belongs to that list.
							if ( ms.userinfo.account.isEnterpriseMananger(e)|| alDs == null|| tempD.belongTo(alDs)) {
								// The full name is HTML-escaped and wrapped in brackets to form
								// the group address; the id is Util.hash of the bracketed text.
								String sValue = Util.htmlspecialchars(tempD.getFullName(),false,false);
								String sId = sValue;
								sId = Util.hash(sValue);	
								sValue = "["+sValue+"]";
								sId = Util.hash(sValue);	
								if( canGroupSendToDept(ms,tempD.getFullId()) ) {
									JSONObject jsonAddress = new JSONObject();
									jsonAddress.put("fullid", sId);
									jsonAddress.put("editable", false);
									jsonAddress.put("id", sId);
									jsonAddress.put("EmailAddress_x", sValue);
									jsonAddress.put("EmailAddress", sValue);
									jsonAddress.put("Name", tempD.Name);
									ja.put(iFolder, jsonAddress);
					    			iFolder++;
								}
							}
						}						
					}						
				}
				hsValues.put("folderlist", ja);
			}
			// total is sent even when no page list was built.
			hsValues.put("total", String.valueOf(total));
			AjaxUtil.ajaxSuccess( request, response, "info.ajax.success", null, hsValues ); 
		}catch( Exception ex ) {
			// Any exception is printed and answered with the usernotexist message.
			ex.printStackTrace();
			AjaxUtil.ajaxFail( request, response, "info.usernotexist", null );    
		}
	}
	
	
	public static void addtoPersonal_ajax( boolean bAjax, HttpServletRequest request, HttpServletResponse response ) throws ServletException, IOException
	{
		// Copies a department's members into a folder of the caller's personal address book, then
		// saves that book.
		MailSession ms = WebUtil.getms( request, response );
		if ( ms == null ) {
			AjaxUtil.ajaxFail( request, response, "info.nologin", null );
			return;
		}
		
		String departmentid = request.getParameter( "departmentid" );
		departmentid = Util.formatRequest( departmentid, MailMain.s_os, SysConts.New_InCharSet );
		// Null parameters become empty strings before being handed to OrgMain.
		if ( departmentid == null ) departmentid = "";
		
		String folderid = request.getParameter( "folderid" );
		folderid = Util.formatRequest( folderid, MailMain.s_os, SysConts.New_InCharSet );
		if ( folderid == null ) folderid = "";
		
		OrgMain org = OrgMain.getOrgMain();
		// The target is the personal address list of the session user's address book, which is
		// saved right after the copy.
		UserAddrBook uab = ms.userinfo.getAddrBook();
		
		org.addtoAddressbook( ms.userinfo, departmentid, uab.m_PersonalAddress, folderid );
		uab.m_PersonalAddress.save();
		if ( bAjax ) {
			AjaxUtil.ajaxSuccess( request, response, "info.orgaddtopersonalsuccess", null );
		} else {
			XInfo.gotoInfo( ms, request, response, "info.orgaddtopersonalsuccess", null, 0 );
		}
		return;
	}
	



	public static void getTreeOrgFolder(HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException {
		// Returns the child departments of a department, or the top-level departments of an
		// enterprise, as tree-folder JSON with user counts and mailbox totals. Anonymous access is
		// allowed when the organization feature is on and registration may pick from the list.
		MailSession ms = WebUtil.getms(request, response);
		Resource resource = null;
		UserInfo userinfo = null;
		if (ms == null) {// 用户未登录
			if (!ServerConf.SYSTEM_ENABLE_ORGANIZATION
					|| !ServerConf.b_WM_REG_ALLOW_SELECT_ORGLIST) {
				AjaxUtil.ajaxFail(request, response, "info.nologin", null);
				return;
			}
			// Anonymous callers get the default resource bundle and a null userinfo, which every
			// later check allows for.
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
		// manageable asks for a view limited to what the caller manages.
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
		if (userinfo != null) {
			// alDs lists the departments the user manages; it stays null for anonymous callers.
			alDs = userinfo.account.getManagedOrg_d();
		}

		String forScheduler = request.getParameter("forScheduler");
		String hasDepartment = request.getParameter("hasDepartment");
		String checkedOrg = request.getParameter("checkedOrg");
		if (checkedOrg == null) {
			checkedOrg = "";
		}
		// The raw parameter bytes are reinterpreted as UTF-8, then split on commas into the full
		// ids to tick.
		checkedOrg = new String(checkedOrg.getBytes("ISO-8859-1"), "UTF-8");
		String[] checkedOrgArr = new String[0];
		checkedOrgArr = checkedOrg.split(",");

		String bindDomain = "";
		JSONArray ja = new JSONArray();
		if (((curD != null && curD.DepartmentList.size() > 0) || (curD == null && e != null))) {
			ArrayList DepartmentList = null;
			if (curD != null) {
				DepartmentList = curD.DepartmentList;
			} else {
				DepartmentList = e.DepartmentList;
				// The bound domain is only taken at enterprise level. Below that it stays empty,
				// and the domain filter lets every department through.
				bindDomain = e.binddomain;
			}

			ShareSet ss = null;
			ShareSet ssUser = null;
			// Share sets are loaded unless the caller is a system administrator or, with security
			// mode on, a SECBM user.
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
				// Sorting happens in place, so the shared department list keeps the SortNo order
				// afterwards.
				Collections.sort(DepartmentList, ec);

				long iMaxMailboxCurrentSize = 0L;
				int iMaxCurrentUsers = 0;
				Hashtable hsDepartmentUsers = null;
				OrgUserList oul = OrgUserList.getOrgUserList();
				for (Iterator it = DepartmentList.iterator(); it.hasNext();) {
					Department tempD = (Department) it.next();
					// bCanManageOrg exempts a department from the share filter. System and SECBM
					// users manage all. Domain administrators who are also department
					// administrators see only their own departments; other domain administrators
					// see departments in their bound domain.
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
						// With manageable set, an enterprise manager of the department's
						// enterprise may manage it; anyone else needs the department to relate to
						// alDs through belongTo_or_pareantOf. Anonymous callers face that test
						// only when registration may not select from the list.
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
						// Without manageable, sub-list mode hides departments the session user
						// does not belong to.
						if (ServerConf.b_WM_ONLY_SHOW_SUB_ORGLIST
								&& ms != null
								&& !ms.userinfo.account.m_UserDepartments
										.belongtoDepartment(tempD)) {
							continue;
						}
					}

					// Departments the caller cannot manage are dropped when no share set was
					// loaded. Otherwise they stay when a department or user share covers their
					// full id, or when the session user belongs to them.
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
					sId = Util.hash(sValue);

					JSONObject jsonAddress = new JSONObject();

					// The department's UserAccount objects are gathered to count users and total
					// their mailbox limits.
					hsDepartmentUsers = new Hashtable();
					oul.getDepartmentUsersById_UserAccount(hsDepartmentUsers,
							tempD.getFullId(), true);
					Enumeration enumx = hsDepartmentUsers.elements();
					UserAccount tempAccount = null;

					iMaxMailboxCurrentSize = 0L;
					while (enumx.hasMoreElements()) {
						tempAccount = (UserAccount) enumx.nextElement();
						// Limits are divided by 1024 and summed; one negative (unlimited) account
						// makes the total -1, and it then stays -1. For example, 2048 and 4096
						// give 6, while 2048 and -1 give -1.
						if (tempAccount.max_mailbox_size < 0) {// 无限大
							iMaxMailboxCurrentSize = -1L;
						} else if (iMaxMailboxCurrentSize >= 0L) {
							iMaxMailboxCurrentSize += (tempAccount.max_mailbox_size / 1024);
						}
					}

					jsonAddress.put("fullid", tempD.getFullId());
					// Top-level departments name "/" plus the request's enterpriseid as their
					// parent.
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

					// For the scheduler, each department gets a checkbox. It is ticked when
					// hasDepartment is "true", otherwise only when the department's full id is in
					// checkedOrg.
					if (forScheduler != null) {
						jsonAddress.put("checkbox", false);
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
					// hasChildNodes and hasChildFolder both reflect whether the department has
					// sub-departments.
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

		Hashtable hsValues = new Hashtable();
		hsValues.put("folderlist", ja);
		// The folder list is returned even when it is empty.
		AjaxUtil.ajaxSuccess(request, response, null, null, hsValues);
	}

	public static void getOrgTreeNodes(HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException {
		// Returns one tree level as JSON: the visible child departments of a department or
		// enterprise, followed by the department's enabled, shown users as leaf entries.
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
		// manageable defaults to true when absent.
		manageable = manageable != null && !"".equals(manageable) ? manageable
				: "true";
		boolean bManageable = Util.getBool4String(manageable);
		ArrayList alDs = null;
		// In manageable mode, organization managers are limited to the departments they manage,
		// and others to their own departments.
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
		// Users are only listed for a chosen department; al stays empty otherwise.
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
					// Each department's bound domain comes from its own enterprise.
					bindDomain = "";
					if (tempD.m_Enterprise != null)
						bindDomain = tempD.m_Enterprise.binddomain;
					boolean bCanManageOrg = false;
					// System users, or SECBM users in security mode, see all departments, and
					// domain administrators see their bound domain. Manageable callers see
					// enterprises they manage or departments related to alDs; other callers are
					// limited in sub-list mode.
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

					// Every department is marked as having child nodes; hasChildFolder and
					// hasChildFile carry the real sub-department test and user count.
					boolean hasChildNodes = true;
					jsonAddress.put("hasChildNodes", hasChildNodes);
					jsonAddress.put("hasChildFolder",
							tempD.DepartmentList.size() > 0);
					jsonAddress.put("hasChildFile", oul.getDepartmentUser(
							fullId).size());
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

				// In share-only mode a user is listed when a share covers the department or that
				// user, or when the caller belongs to the user's department.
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
				// Only enabled accounts are considered, and of those only memberships with
				// showFlag set become entries.
				ua = UserAccountAdmin.getUserAccount(ou.UserAccount);
				if (ua != null 
						&& "true".equalsIgnoreCase(ua.enable)) {
					if (ua != null) {
						strUserName = "";
						if (ua.m_UserProfile != null) {
							strUserName = ua.m_UserProfile.first_name;
						}
						if ("".equals(strUserName) || strUserName == null) {
							strUserName = ua.username;
						}
					}
					if (ou.showFlag) {
						jsonAddress = new JSONObject();
						jsonAddress.put("EmailAddress", ua.getEmailAddress());
						jsonAddress.put("fullid", ua.getEmailAddress());
						// al is only filled when curD was found, so curD is set whenever a user
						// entry is built.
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
			// Any exception, including one from building the JSON, gives the generic failure
			// reply.
			AjaxUtil.ajaxFail(request, response, "info.ajax.fail", null);
		}
	}


   public static void orglist_ajax(boolean bAjax, HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
      // Renders a department's or enterprise's members as HTML table rows. Members can first be
      // added (subtype "add") or removed (subtype "del").
      MailSession ms = WebUtil.getms(request, response);
      if ( ms == null ) {
         XInfo.gotoInfo(null, request, response, "info.nologin", null, 0, false, "../");
         return;
      }
      UserInfo userinfo = ms.userinfo;
      if ( userinfo == null ) {
         XInfo.gotoInfo(ms, request, response, "info.loginfail", null, 0, false, "../");
         return;
      }
      
      String subtype = request.getParameter("subtype");
      subtype = Util.formatRequest(subtype, MailMain.s_os, SysConts.New_InCharSet);
      if ( subtype == null ) subtype = "";
      
      String departmentid = request.getParameter("departmentid");
      departmentid = Util.formatRequest(departmentid, MailMain.s_os, SysConts.New_InCharSet);
      if ( departmentid == null ) departmentid = "";
      
      String enterpriseid = request.getParameter("enterpriseid");
      enterpriseid = Util.formatRequest(enterpriseid, MailMain.s_os, SysConts.New_InCharSet);
      if ( enterpriseid == null ) enterpriseid = "";

      // users holds the accounts to add, passed as one string to OrgUtil and OrgUserList.
      String users = request.getParameter("users");
      users = Util.formatRequest(users, MailMain.s_os, SysConts.New_InCharSet);
      if ( users == null ) users = "";
      
      String strName = "";
      String strId = "";
      String strFullId = "";
      String strEnterpriseEmailaddress = "";
      String strDepartmentEmailaddress= "";
      String strEnterpriseName = "";
      String strEnterpriseId = "";
      Department curD = null;
      OrgMain org = OrgMain.getOrgMain();
      if ( ! departmentid.equals("") ) {
         curD = org.findDepartment(departmentid);
         if ( curD != null ) {
            strName          =  curD.getFullName();
            strId            =  curD.Id;
            if ( curD.MailAddress != null) {
               strDepartmentEmailaddress =  curD.MailAddress;
            }
            strFullId        =  curD.getFullId();
         }
      }
      Enterprise e = null;
      if ( ! enterpriseid.equals("") ) {
         e = org.findEnterprise(enterpriseid);
         if ( e != null ) {
            strEnterpriseName      =  e.Name;
            if ( e.MailAddress != null ) {
               strEnterpriseEmailaddress = e.MailAddress;
            }
            strEnterpriseId        = enterpriseid;
         }
      }
      // Without a usable enterpriseid, the enterprise comes from the department.
      if ( e == null && curD != null ) {
         e = curD.m_Enterprise;
         if ( e != null ) {
            strEnterpriseName      =  e.Name;
            strEnterpriseId        = e.getFullId();
         }
      }
      OrgUserList oul = OrgUserList.getOrgUserList();
      if ( subtype.equals("add") ) {
         if ( users.startsWith("selsubmit")) {
        	 // A leading "selsubmit" (9 characters) is stripped; for example "selsubmitXYZ"
        	 // becomes "XYZ".
        	 users = users.substring(9);
         }
         // Department administrators may only change members of departments they manage.
         if ( ms.userinfo.account.isUserType(UserAccount.usertype_DEPTADMIN) && !ms.userinfo.account.isDepartmentManager(curD) ) {
        	 AjaxUtil.ajaxFail(request, response, "info.notright", null);
        	 return;
         }
         
         // 0 means the new members fit the department and enterprise limits; 1 to 4 name which
         // size or user limit would be exceeded.
         int iRet = OrgUtil.checkOrgAllowedUser(strFullId, users);
         String resourceStr = "";
         if ( iRet == 0 ) {
        	iRet = oul.addUsers(strFullId, users, true);
        	if(bAjax){
        		AjaxUtil.ajaxSuccess(request, response, new JSONObject());
        	}
         } else {
        	 if ( iRet == 1 ) {
        		 resourceStr = "info.organization.department.moresize";
             } else if ( iRet == 2 ) {
                 resourceStr = "info.organization.department.moreusers";
             } else if ( iRet == 3 ) {
            	 resourceStr = "info.organization.enterprise.moresize";
             } else if ( iRet == 4 ) {
                 resourceStr = "info.organization.enterprise.moreusers";
        	 }
        	 if(bAjax){
        		 AjaxUtil.ajaxFail(request, response, resourceStr, null);
        	 }else{
        		 XInfo.gotoInfo(ms, request, response, resourceStr, null, 0, false, "../");
        	 }
         }
         // An add request ends here, so no rows are rendered after it.
         return;
      } else if ( subtype.equals("del") ) {
         if ( ms.userinfo.account.isUserType(UserAccount.usertype_DEPTADMIN) && !ms.userinfo.account.isDepartmentManager(curD) ) {
            AjaxUtil.ajaxFail(request, response, "info.notright", null);
            return;
         }
         // All checked useraccounts values are removed from the department. An Ajax delete returns
         // at once; a page delete goes on to render the list.
         String[] str_values = request.getParameterValues("useraccounts");
         oul.delUsers(strFullId, str_values);
         if(bAjax){
        	 AjaxUtil.ajaxSuccess(request, response, new JSONObject());
        	 return;
         }
      }
      
      // With no department full id, the enterprise's members are listed instead.
      ArrayList al = null;
      if ( strFullId != null && !strFullId.equals("") ) {
         al = oul.getDepartmentUser(strFullId);
      } else {
         al = oul.getEnterpriseUser(strEnterpriseId);
      }
      OrgUser ou = null;
      int iSize = al.size();
      int iNum = 0;
      UserAccount ua = null;
      String strUserName = null;
      String struser = "";
      String Manageright_ = "";
      for ( int i = 0; i < iSize; i++ ) {
         ou = (OrgUser) al.get(i);
         iNum++;
         ua = UserAccountAdmin.getUserAccount(ou.UserAccount);
         if ( ua != null ) {
            if(  ua.m_UserProfile !=null )  {
               strUserName = ua.m_UserProfile.first_name;
            } else {
               strUserName = ua.username;
            }
         } else {
            strUserName = "";
         }
         // The manage right becomes a label the same way as in the JSON user list.
         if ( ou.ManageRight ==  OrgUser.ManageRight_USER )       Manageright_ = ms.resource.getString("organization.manageright.USER");
         else if ( ou.ManageRight ==  OrgUser.ManageRight_ENTERPRISE )       Manageright_ = ms.resource.getString("organization.manageright.ENTERPRISE");
         else if ( ou.ManageRight ==  OrgUser.ManageRight_DEPARTMENT )       Manageright_ = ms.resource.getString("organization.manageright.DEPARTMENT");
         else if ( ou.ManageRight ==  OrgUser.ManageRight_PRINCIPAL )    Manageright_ = "校长";
         else if ( ou.ManageRight ==  OrgUser.ManageRight_DIRECTOR )     Manageright_ = "教导主任";
         else if ( ou.ManageRight ==  OrgUser.ManageRight_GRADEDIRECTOR )Manageright_ = "年级组长";
         else if ( ou.ManageRight ==  OrgUser.ManageRight_TEACHER )      Manageright_ = "老师";
         else if ( ou.ManageRight ==  OrgUser.ManageRight_CLASSTEACHER ) Manageright_ = "班主任";
         else if ( ou.ManageRight ==  OrgUser.ManageRight_STUDENTLEADER )Manageright_ = "学生组长";
         else if ( ou.ManageRight ==  OrgUser.ManageRight_STUDENT )      Manageright_ = "学生";
         
         // Name and account are HTML-escaped before going into the row; a null name is passed on
         // as null.
         struser += getOrgRow(strUserName == null ? null : Util.htmlspecialchars(strUserName, false, false),
        		              Util.htmlspecialchars(ou.UserAccount, false, false),
        		              Manageright_, ou.DepartmentFullId, strEnterpriseId,ou.ManageRight);

      }
      // Rows are written straight to the response, without a surrounding table.
      response.getWriter().write(struser);
   }
   
	// Builds one HTML table row for an organization member.
	private static String getOrgRow(String name, String email, String Manageright_,
											String departmentFullId, String strEnterpriseId, int ManageRight) {
		String ret = "<tr>";
		// The checkbox value is the account, which the delete request reads; the name and manage
		// right travel along as attributes.
		ret += "<td height='22' width='8%' align='center' bgcolor='#FFFFFF' "
				+ "class='maillisttitle'><input type='checkbox' class='cbemail' "
				+ "name='useraccounts' id='flag' value='" + email
				+ "' tag='" + name + "' ManageRight='" + ManageRight + "'/></td>";
		// The name links to the editorguser script with the enterprise id, department full id,
		// account and right.
		ret += "<td height='22' width='28%' align='center' bgcolor='#FFFFFF' class='maillisttitle'>"
				 +	"<a href=\"javascript:editorguser('" + strEnterpriseId+ "', '"
				 + departmentFullId + "', '"
				 + email + "', '" + ManageRight + "')\">"
				 + name + "</a></td>";
		ret += "<td height='22' width='41%' align='center' bgcolor='#FFFFFF' class='maillisttitle'>"
				+ email + "</td>";
		ret += "<td height='22' width='23%' align='center' bgcolor='#FFFFFF' "
				+ "class='maillisttitle'>" + Manageright_ + "</td>";
		ret += "</tr>";
		return ret;
	}
   
public static void getEnterpriseList(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
     
	    // Lists enterprises, or the caller's managed departments as roots, as JSON for the
	    // organization tree, with limits, usage and addresses.
	    MailSession ms = WebUtil.getms(request, response);
        if ( ms == null ) {
        	AjaxUtil.ajaxFail(request, response, "info.nologin", null);
            return;
         }
         UserInfo userinfo = ms.userinfo;
         if ( userinfo == null ) {
        	AjaxUtil.ajaxFail(request, response, "info.nologin", null);
             return;
         }
      String forScheduler = request.getParameter("forScheduler");
      String checkedEnterprise = request.getParameter("checkedEnterprise");
      if(checkedEnterprise == null){
    	  checkedEnterprise = "";
      }
      // The same UTF-8 reinterpretation and comma split as in the folder tree, here for enterprise
      // ids.
      checkedEnterprise = new String(checkedEnterprise.getBytes("ISO-8859-1"),"UTF-8");
      String[] checkedEnterpriseArr = new String[0];
      checkedEnterpriseArr = checkedEnterprise.split(",");
      
      String manageable = request.getParameter("manageable");
      manageable = manageable != null && !"".equals(manageable) ? manageable : "true";
      boolean bManageable = Util.getBool4String(manageable);
      
      OrgMain org =OrgMain.getOrgMain();
      Hashtable hsValues = new Hashtable();
      String domain = request.getParameter("domain");
      domain = Util.formatRequest(domain, MailMain.s_os, SysConts.New_InCharSet);
      if ( domain == null ) domain = "";
      
      
      // Callers other than system administrators default to their own domain when none is given.
      if ( domain.equals("") && userinfo != null && !userinfo.account.isUserType(UserAccount.usertype_SYSTEMADMIN) ) {
         domain = userinfo.domain;
      }
      ShareSet ss, ssUser;
      ss = ssUser = null;
      // Share sets are skipped for system administrators and, in security mode, for SECBM users.
      if ( ServerConf.b_WM_ONLY_SHOW_SHARE_ORG
              && ( userinfo == null || !userinfo.account.isUserType(UserAccount.usertype_SYSTEMADMIN) )
              && ! (SecAdmin.m_Sec.bEnable && userinfo != null && userinfo.account.isUserType(UserAccount.usertype_SECBM)) ) { 
         String shareto = null;
         if ( userinfo != null ) shareto = userinfo.getUseraccount_str();
         if ( shareto != null ) {
            ss     = ShareAdmin.getShare_ShareSet(shareto, "department",      0,0,null,null,null);
            ssUser  = ShareAdmin.getShare_ShareSet(shareto, "department_user", 0,0,null,null,null);
         }
      }
      // alDs is set for manageable callers other than system administrators and plain domain
      // administrators. Managers get the departments they manage; others get their own departments
      // when sub-list mode is on. When alDs is set, those departments replace the enterprise list.
      ArrayList alDs = null;
      if ( bManageable && userinfo != null 
              && !userinfo.account.isUserType(UserAccount.usertype_SYSTEMADMIN) 
              && !( userinfo.account.isUserType(UserAccount.usertype_DOMAINADMIN) && !userinfo.account.isUserType(UserAccount.usertype_DEPTADMIN) ) ) {
         if ( userinfo.account.isOrganizationManager() ) {
            alDs = userinfo.account.getManagedOrg_d();
         } else if ( ServerConf.b_WM_ONLY_SHOW_SUB_ORGLIST && userinfo != null && !userinfo.account.isUserType(UserAccount.usertype_SYSTEMADMIN) ) {
        	 alDs = userinfo.account.m_UserDepartments.getDepartmentList();
         }
      }

      JSONArray etpArray = null;
      try {
         etpArray = new JSONArray();
         long iMaxMailboxCurrentSize = 0;
         int  iMaxCurrentUsers = 0;
         Hashtable hsDepartmentUsers = null;
         boolean root = true;
         OrgUserList oul = OrgUserList.getOrgUserList();
         if ( alDs != null ) {
             Department dept = null;
             boolean bBelongto = false;
             
             for ( int h = 0; h < alDs.size(); h++ ) {
                dept = (Department) alDs.get(h);
                String did = "/";
                // Ids are HTML-escaped before going into the JSON.
                String fid = Util.htmlspecialchars(dept.getFullId(), false, false);
                String parentFullId = null;
                if(dept.m_ParentDepartment != null){
                   parentFullId = dept.m_ParentDepartment.getFullId();
                }else{
                   parentFullId = dept.m_Enterprise.getFullId();
                }
                String eid = Util.htmlspecialchars(dept.m_Enterprise.Id, false, false);
                String name = dept.Name;
                boolean hasChild = dept.DepartmentList.size() > 0 ;
                // A department without its own address is addressed by its bracketed full name.
                String md = dept.MailAddress == null ? "[" + dept.getFullName() + "]" : dept.MailAddress;
            
                hsDepartmentUsers = new Hashtable();
                oul.getDepartmentUsersById_UserAccount(hsDepartmentUsers, dept.getFullId(), true);
               
                Enumeration enumx = hsDepartmentUsers.elements();
                UserAccount tempAccount = null;
                // Each negative user limit resets the sum to -1, and every other limit adds its
                // value divided by 1024.
                iMaxMailboxCurrentSize = 0;
                while(enumx.hasMoreElements()){
                    tempAccount = (UserAccount) enumx.nextElement();
                    if(tempAccount.max_mailbox_size < 0){
                        iMaxMailboxCurrentSize = -1;
                    }else{
                        iMaxMailboxCurrentSize += tempAccount.max_mailbox_size / 1024 ;
                    }
                }
                JSONObject jso = new JSONObject();
                jso.put("fullid", fid);
                jso.put("fullname",dept.getFullName());
                // Every department returned on this path is flagged as a root.
                jso.put("isroot",root);
                jso.put("enterpriseid", eid);
                jso.put("departmentid", fid);
    
                jso.put("Name", name);
                jso.put("name", name);
                
    
                jso.put("EmailAddress", md);
                jso.put("mailaddress", md);
    
                jso.put("maxmailboxsize", String.valueOf(dept.iMaxMailboxSize));
                jso.put("currentmailboxsize", String.valueOf(iMaxMailboxCurrentSize));
                jso.put("currentusers", String.valueOf(hsDepartmentUsers.size()));
                jso.put("maxusers", String.valueOf(dept.iMaxUsers));
                    
                jso.put("binddomain", dept.binddomain==null?"":dept.binddomain);
                jso.put("sortno", dept.SortNo);
                jso.put("receivecond", dept.receivecond==null?"":dept.receivecond);
                if(ServerConf.SYSTEM_ENABLE_XMPP){
                   jso.put("receivecond_xmpp", dept.receivecond_xmpp==null?"":dept.receivecond_xmpp);
                }
                jso.put("hasChildNodes", hasChild);
                jso.put("hasChildFolder", hasChild);
                jso.put("parentfullid", parentFullId);
                if(forScheduler != null){
                   jso.put("checkbox", false);
                   for (int i = 0; i < checkedEnterpriseArr.length; i++) {
					// A department is ticked when "/" plus its enterprise id is listed, so all
					// departments of a checked enterprise are ticked.
					if((""+"/"+eid).equals(checkedEnterpriseArr[i])){
				    	  jso.put("checkbox", true);
				       }
		           }
                }
                etpArray.put(jso); 
            }
         } else {
          Enterprise_SortNo_Comparator ec = new Enterprise_SortNo_Comparator();
          // Enterprises are sorted in place by SortNo.
          Collections.sort(org.EnterpriseList, ec);
          Iterator it = org.EnterpriseList.iterator();
          Enterprise etp = null;
          String bindDomain = "";
          while ( it.hasNext() ) {
            etp = (Enterprise) it.next();
            // An enterprise bound to another domain is hidden unless the caller is a system, SECSJ
            // or SECBM user; this comparison is case-sensitive.
            if ( ! "".equals(etp.binddomain)
                    && !etp.binddomain.equals(userinfo.domain) 
                    && !userinfo.account.isUserType(UserAccount.usertype_SYSTEMADMIN)
                    && !userinfo.account.isUserType(UserAccount.usertype_SECSJ)
                    && !userinfo.account.isUserType(UserAccount.usertype_SECBM)
                    ) continue;
            if ( alDs != null ) {
                Department dept = null;
                boolean bBelongto = false;
                for ( int h = 0; h < alDs.size(); h++ ) {
                    dept = (Department) alDs.get(h);
                    if ( dept.m_Enterprise.Id.equals(etp.Id) ) {
                            bBelongto = true;
                            break;
                    }
                }
                if ( ! bBelongto ) continue;
            }
            bindDomain = etp.binddomain;
            // System users, SECBM users in security mode, plain domain administrators within their
            // bound domain and, when manageable, enterprise managers all manage the enterprise.
            // Everyone else passes through the share filter.
            boolean bCanManageOrg = false;
            if ( userinfo.account.isUserType(UserAccount.usertype_SYSTEMADMIN)
                    || (SecAdmin.m_Sec.bEnable && userinfo.account.isUserType(UserAccount.usertype_SECBM)) ) {
                 bCanManageOrg = true;
            } else if ( userinfo.account.isUserType(UserAccount.usertype_DOMAINADMIN) && !userinfo.account.isUserType(UserAccount.usertype_DEPTADMIN) ) {
                 if ( userinfo != null 
                         && ! "".equals(bindDomain) 
                         && ( ! bindDomain.equals(userinfo.domain.toLowerCase()) ) ) {
                         continue;
                 }
                 bCanManageOrg = true;
            } else if ( bManageable && userinfo != null && userinfo.account.isEnterpriseMananger(etp) ) {
                bCanManageOrg = true;
            }
            if (  !bCanManageOrg ) {
               if ( ServerConf.b_WM_ONLY_SHOW_SHARE_ORG ) {
                  if ( ss == null && ssUser == null ) continue;
                  boolean bHasShare = false;
                  if ( ss != null ) {
                     if ( ss.belongtoFullPath( etp.getFullId() ) ) {
                        bHasShare = true;
                     }
                  }
                  if ( ssUser != null && !bHasShare ) {
                     if ( ssUser.belongtoFullPath( etp.getFullId() ) ) {
                        bHasShare = true;
                     }
                  }
                  if ( !bHasShare ) {
                    if ( !ms.userinfo.account.m_UserDepartments.belongtoEnterprise(etp) ) {
                      continue;
                    }
                  }
               }
            }
            String did = "/";
            String fid = Util.htmlspecialchars(etp.getFullId(), false, false);
            String eid = Util.htmlspecialchars(etp.Id, false, false);
    
            String name = etp.Name;
            boolean hasChild = etp.DepartmentList.size() > 0 ;
            // An enterprise without its own address is addressed as "[/" plus its name.
            String md = etp.MailAddress == null ? "[/" + name + "]" : etp.MailAddress;
            hsDepartmentUsers = new Hashtable();
            oul.getDepartmentUsersById_UserAccount(hsDepartmentUsers, etp.getFullId(), true);
            Enumeration enumx = hsDepartmentUsers.elements();
            UserAccount tempAccount = null;
            iMaxMailboxCurrentSize = 0;
                while(enumx.hasMoreElements()){
                tempAccount = (UserAccount) enumx.nextElement();
                if(tempAccount.max_mailbox_size < 0){
                    iMaxMailboxCurrentSize = -1;
                }else{
                    iMaxMailboxCurrentSize += tempAccount.max_mailbox_size / 1024 ;
                }
            }
            JSONObject jso = new JSONObject();
            jso.put("fullid", fid);
            jso.put("enterpriseid", eid);
            // departmentid is "/" plus the enterprise id, the same form the scheduler checkboxes
            // are compared against.
            jso.put("departmentid", did+eid);
    
            jso.put("Name", name);
            jso.put("name", name);
    
            jso.put("EmailAddress", md);
            jso.put("mailaddress", md);
    
            jso.put("maxmailboxsize", String.valueOf(etp.iMaxMailboxSize));
            jso.put("maxusers", String.valueOf(etp.iMaxUsers));
            jso.put("currentmailboxsize", String.valueOf(iMaxMailboxCurrentSize));
            jso.put("currentusers", String.valueOf(hsDepartmentUsers.size()));
            jso.put("binddomain", etp.binddomain==null?"":etp.binddomain);
            jso.put("sortno", etp.SortNo);
            jso.put("receivecond", etp.receivecond==null?"":etp.receivecond);
            if(ServerConf.SYSTEM_ENABLE_XMPP){
               jso.put("receivecond_xmpp", etp.receivecond_xmpp==null?"":etp.receivecond_xmpp);
            }
            jso.put("hasChildNodes",hasChild);
            jso.put("parentfullid","/");
            if(forScheduler != null){
               jso.put("checkbox", false);
               for (int i = 0; i < checkedEnterpriseArr.length; i++) {
				   if(("/"+eid).equals(checkedEnterpriseArr[i])){
				      jso.put("checkbox", true);
                   }
                }
            }
            etpArray.put(jso); 
          }
         }
         hsValues.put("enterpriseList",etpArray);
      } catch (Exception e) {
         // Any exception while building the list gives a failure reply with no message key.
         AjaxUtil.ajaxFail(request, response, null, null);
         return;
      }
     AjaxUtil.ajaxSuccess(request, response, null, null, hsValues);     
  }
   
   public static void getOrganization_Ajax(HttpServletRequest request, HttpServletResponse response)throws ServletException, IOException {
	   // Looks up an enterprise by name and returns its settings; an unknown name gives an empty
	   // object with a success reply.
	   MailSession ms = WebUtil.getms(request, response);
       if ( ms == null ) {
      	AjaxUtil.ajaxFail(request, response, "info.nologin", null);
          return;
       }
       UserInfo userinfo = ms.userinfo;
       if ( userinfo == null ) {
          AjaxUtil.ajaxFail(request, response, "info.loginfail", null);
           return;
       }
       String orgName = request.getParameter("orgName");
       orgName = Util.formatRequest(orgName, MailMain.s_os, SysConts.New_InCharSet);
       OrgMain org =OrgMain.getOrgMain();
       Enterprise e = org.findEnterprise_byName(orgName);
       JSONObject jsonObj = new JSONObject();
       try {
           if(e != null){
              jsonObj.put("id", e.Id);
              jsonObj.put("name", e.Name);
              jsonObj.put("maxmailboxsize",e.iMaxMailboxSize);
              jsonObj.put("maxusers",e.iMaxUsers);
              jsonObj.put("mailaddress",e.MailAddress);
              jsonObj.put("binddomain",e.binddomain);
              jsonObj.put("sortno",e.SortNo);
              jsonObj.put("receivecond",e.receivecond);
              jsonObj.put("receivecond_xmpp",e.receivecond_xmpp);
           }
        } catch (Exception e1) {
            e1.printStackTrace();
        	AjaxUtil.ajaxFail(request, response, "info.ajax.fail", null);
        	return;
        }
       AjaxUtil.ajaxSuccess(request, response, "info.ajax.success", null, jsonObj);
    }
   
 

	
	/**
	 * get department by department's name
	 * @param request
	 * @param response
	 * @throws ServletException
	 * @throws IOException
	 */
	public static void getDepartment_Ajax(HttpServletRequest request,HttpServletResponse response) throws ServletException, IOException {
		MailSession ms = WebUtil.getms(request, response);
		if (ms == null) {
			AjaxUtil.ajaxFail(request, response,"info.nologin",null);
			return;
		}
		UserInfo userinfo = ms.userinfo;
		if (userinfo == null) {
			AjaxUtil.ajaxFail(request, response,"info.loginfail",null);
			return;
		}
		
		String depName = request.getParameter("depName");
		depName = Util.formatRequest(depName,MailMain.s_os,SysConts.New_InCharSet);
		OrgMain org = OrgMain.getOrgMain();
		Department department = org.findDepartment_byName(depName);
		JSONObject jsonObj = new JSONObject();
		try {
			// An unknown name gives an empty object with a success reply.
			if(department != null){
				// The full name starts with "/", so index 1 is the enterprise: "/Head/Sales"
				// splits into "", "Head" and "Sales".
				String[] strs = department.getFullName().split("/");
				jsonObj.put("enterprisename",strs[1]);
				jsonObj.put("parentname",department.m_ParentDepartment==null?"":department.m_ParentDepartment.Name);
				jsonObj.put("id", department.Id);
				jsonObj.put("name",department.Name);
				jsonObj.put("maxmailboxsize", department.iMaxMailboxSize);
				jsonObj.put("maxusers",department.iMaxUsers);
				jsonObj.put("mailaddress",department.MailAddress);
				jsonObj.put("sortno",department.SortNo);
				jsonObj.put("notshowxmpp",department.notshowxmpp?"true":"false");
				jsonObj.put("receivecond",department.receivecond);
				jsonObj.put("receivecond_xmpp",department.receivecond_xmpp);
			}
		} catch (Exception e1) {
			e1.printStackTrace();
			AjaxUtil.ajaxFail(request, response,"info.ajax.fail",null);
			return;
		}
		AjaxUtil.ajaxSuccess(request, response,"info.ajax.success",null,jsonObj);
	}
	
	/**
	 * check manage department right
	 * @param bAjax
	 * @param request
	 * @param response
	 * @throws ServletException
	 * @throws IOException
	 */
	public static void checkDeptManRight(boolean bAjax,HttpServletRequest request,HttpServletResponse response) throws ServletException, IOException {
		MailSession ms = WebUtil.getms(request, response);
		if (ms == null) {
			if(bAjax){
				AjaxUtil.ajaxFail(request, response,"info.nologin",null);
			}else{
				XInfo.gotoInfo(null, request, response, "info.nologin", null, 0);	
			}
			return;
		}
		String dataType = AddressList.dataType;
		String enterpriseid = WebUtil.getParameter(request, bAjax, "enterpriseid");
		enterpriseid = enterpriseid.trim();
		String departmentid = WebUtil.getParameter(request, bAjax, "departmentid");
		departmentid = departmentid.trim();
		OrgMain org = OrgMain.getOrgMain();
		Enterprise e = null;
		if (!enterpriseid.equals(""))
		{
			e = org.findEnterprise(enterpriseid);
		}
		Department curD = null;
		if (!departmentid.equals(""))
		{
			curD = org.findDepartment(departmentid);
		}
		// Plain users, and department administrators who do not manage the department, are
		// refused; everyone else passes.
		if(ms.userinfo.account.isOnlyUserType(UserAccount.usertype_USER) 
				|| (ms.userinfo.account.isUserType(UserAccount.usertype_DEPTADMIN) && !ms.userinfo.account.isDepartmentManager(curD))
		)
		{
			if(bAjax){
				AjaxUtil.ajaxFail(request, response,"info.notright",null);
			}else{
				XInfo.gotoInfo(ms, request, response, "info.notright", null, 0);
			}
			return;
		}
		if(bAjax){
			AjaxUtil.ajaxSuccess(request, response,"info.savedepartmentsuccess",null);
		}else{
			String returnUrl = "dp_organization/orglist.jsp";
			if ((ms.userinfo.account.isUserType(UserAccount.usertype_DOMAINADMIN)) && !ms.style_path.equals("")) {
				returnUrl = ms.style_path + "org.jsp";
			}
			// The page reply needs both the department and the enterprise to have been found.
			returnUrl += "?departmentid="+curD.getFullId() +"&enterpriseid="+e.getFullId();
			XInfo.gotoInfo(ms, request, response, "info.savedepartmentsuccess",returnUrl , 0);
		}
	}
	
	/**
	 * get all orguser list
	 * @param request
	 * @param response
	 * @throws ServletException
	 * @throws IOException
	 */
	public static void getAllUserList_ajax(HttpServletRequest request,HttpServletResponse response) throws ServletException, IOException{
		MailSession ms = WebUtil.getms(request, response);
		if (ms == null) {
			AjaxUtil.ajaxFail(request, response,"info.nologin",null);
			return;
		}
        try {
        	OrgUserList oul = OrgUserList.getOrgUserList();
    		// The whole membership list is read straight from OrgUserList, and each membership
    		// becomes one JSON entry.
    		ArrayList userList = oul.alOrgUser;
    		Hashtable hsValues=new Hashtable();
    		JSONArray ja =new JSONArray();
    		for(int i=0;i<userList.size();i++){
    			OrgUser user = (OrgUser)userList.get(i);
    			
    			JSONObject jso=new JSONObject();
    			UserAccount ua = UserAccountAdmin.getUserAccount(user.UserAccount);
    			// Each entry combines the membership's department with the account's profile; the
    			// name comes from newusername.
    			UserProfile pf = ua.m_UserProfile;
    			
    			jso.put("fullid", user.DepartmentFullId);
    			jso.put("enterpriseid", user.getEnterpriseId());
    			jso.put("name", pf.newusername);
    			jso.put("email", user.UserAccount);
    			
    			jso.put("first_name", pf.first_name);
    			jso.put("last_name", pf.last_name);
    			jso.put("mobile", pf.mobile);
    			jso.put("telephone", pf.telephone);
    			jso.put("postalcode", pf.postalcode);
    			jso.put("country", pf.country);
    			jso.put("state_province", pf.state_province);
    			jso.put("city", pf.city);
    			jso.put("organization", pf.organization);
    			jso.put("department", pf.department);
    			jso.put("employment", pf.position);
    			jso.put("address", pf.address);
    			
    			ja.put(jso);
    		}
    		hsValues.put("orgList", ja);
    		AjaxUtil.ajaxSuccess(request, response,"info.ajax.success",null,hsValues);
		} catch (JSONException e) {
			e.printStackTrace();
			// A JSON error is reported through ajaxSuccess carrying the failure key.
			AjaxUtil.ajaxSuccess(request, response,"info.ajax.fail",null);
		}
	}
	
	/**
	 * @param bAjax
	 * @param request
	 * @param response
	 * @throws ServletException
	 * @throws IOException
	 */
	public static void setOrgShare(boolean bAjax,HttpServletRequest request,HttpServletResponse response) throws ServletException, IOException{
		MailSession ms = WebUtil.getms(request, response);
		if (ms == null) {
			if(bAjax){
				AjaxUtil.ajaxFail(request, response,"info.nologin",null);
			}else{
				XInfo.gotoInfo(null, request, response, "info.nologin", null, 0);	
			}
			return;
		}
	
		 WebUtil.getParameter(request, bAjax, "enterpriseid");
		String departmentid = WebUtil.getParameter(request, bAjax, "departmentid");
		String share = WebUtil.getParameter(request, bAjax, "share");
		
		
		TGUID tguid = new TGUID();
		tguid.UserAccount = ms.userinfo.getUseraccount_str();
		// Only the last path segment of departmentid is kept as the shared id; for example "/E/D"
		// gives "D".
		int iIndex = departmentid.lastIndexOf("/");
		departmentid = departmentid.substring(iIndex+1);
		// The TGUID names the caller as owner, the department as the resource and "department" as
		// the type; its text form is stored with the share.
		tguid.Id = departmentid;
		tguid.ResourceType = "department";
		try{
			// share names the recipient; a failure gives the Ajax failure reply.
			ShareAdmin.addShare(tguid.UserAccount, share, tguid.toString(), 0, 0, null, null, null);
		}catch(Exception e){
			AjaxUtil.ajaxFail(request, response,"info.ajax.fail",null);
			return;
		}
		AjaxUtil.ajaxSuccess(request, response,"info.ajax.success",null);
	}
	
	/**
	 * get all department and department user shares, paged
	 * @param bAjax
	 * @param request
	 * @param response
	 * @throws ServletException
	 * @throws IOException
	 */
	public static void geAllOrgUserShare(boolean bAjax,HttpServletRequest request,HttpServletResponse response) throws ServletException, IOException{
		MailSession ms = WebUtil.getms(request, response);
		if (ms == null) {
			if(bAjax){
				AjaxUtil.ajaxFail(request, response,"info.nologin",null);
			}else{
				XInfo.gotoInfo(null, request, response, "info.nologin", null, 0);	
			}
			return;
		}
		int istartindex = Util.getInt4String(WebUtil.getParameter(request, bAjax, "startindex"));
		int imsgsperpage = Util.getInt4String(WebUtil.getParameter(request, bAjax, "msgsperpage"));
		// iendindex is exclusive: startindex 10 with msgsperpage 20 returns usable shares 10 to
		// 29.
		int iendindex = imsgsperpage + istartindex;
		
		int itotal = 0;
		ArrayList totalShareList=new ArrayList();//总的分享列表
		ArrayList orgShareList=null;//部门分享列表
		ArrayList userShareList=null;//用户分享列表
		OrgMain org1 = OrgMain.getOrgMain();
		// Department shares and department-user shares of all owners are merged; an error while
		// reading keeps whatever was already gathered.
		try {
			
			//分享的目标对象：共享到某个部门 resourcetype:department
			orgShareList = ShareAdmin.getShare(null, "department", 0, 0, null, null, null);
			if(orgShareList!=null){
				totalShareList.addAll(orgShareList);
			}
			//分享的目标对象：部门中的用户 resourcetype:department_user
			userShareList = ShareAdmin.getShare(null, "department_user", 0, 0, null, null,null);
			if(userShareList!=null){
				totalShareList.addAll(userShareList);
			}
			
			
		} catch (Exception e) {
		}
		
		// total counts every share read, including ones skipped below as incomplete.
		itotal = totalShareList.size();
		Hashtable hsValues=new Hashtable();
		JSONArray ja =new JSONArray();
		ShareItem si = null;
		int iSon = 0;
		if(totalShareList!=null){
			int iSize = totalShareList.size();
			for(int i=0;i<iSize;i++){
				si = (ShareItem)totalShareList.get(i);
				// Shares without a TGUID, recipient or parsable id are skipped and do not count
				// toward paging.
				if(si == null || si.Tguid == null || StringUtils.isEmpty(si.Share)){
					continue;
				}
				TGUID tguid = TGUIDUtil.parseTguid(si.Tguid);
				if(tguid == null || StringUtils.isEmpty(tguid.Id)){
					continue;
				}
				
				String orguser = "";
				String orguser_name = ""; 
				Department dept = null;
				// A department-user share id is department id, "@@@", user account; any other id
				// names a department.
				if(tguid.Id.indexOf("@@@")>0){//是机构用户分享
					orguser = tguid.Id;
					String[] temp = tguid.Id.split("@@@");
					// An id that does not split into exactly two parts is skipped.
					if(temp==null || temp.length!=2){
						continue;
					}
					String tempDept = temp[0];
					String tempUser = temp[1];
					orguser_name = "["+org1.getOrgNameById(tempDept)+"] "+UserAccountAdmin.getFiendlyName(tempUser);
				}else{//组织机构分享
					orguser = "["+tguid.Id+"]";
					orguser_name = "["+org1.getOrgNameById(tguid.Id)+"]";
				}
				
				String rightDetail = "";
				String principal = "";
				String principal_name = "";
				if(si.Share!=null){	
					//前台显示的页数判断
					if(iSon>=istartindex && iSon<iendindex){
						
						JSONObject jso=new JSONObject();
						principal = si.Share;
						// A recipient containing "@" is a user, shown by friendly name; anything
						// else is a department, shown by its bracketed name.
						if(si.Share!=null && si.Share.contains("@")){
							principal_name = UserAccountAdmin.getFiendlyName(principal);
						}else{
							principal_name = "["+org1.getOrgNameById(principal)+"]";
						}
						rightDetail = si.Rightdetail;
						try {
							// filterid is the 1-based position among usable shares.
							jso.put("filterid",iSon+1);
							jso.put("principal", principal);
							jso.put("principal_name", principal_name);
							jso.put("rightDetail",rightDetail);
							jso.put("orguser",orguser);
							jso.put("orguser_name",orguser_name);
							jso.put("tguid",si.Tguid);
							
							ja.put(jso);
						} catch (Exception e) {
						}
					}
					iSon++;
				}
			}
		}
		JSONObject jPager = new JSONObject();
		try {
			jPager.put("startindex", String.valueOf(istartindex));
			jPager.put("msgsperpage", String.valueOf(imsgsperpage));
			jPager.put("total", String.valueOf(itotal));
		} catch (JSONException e) {
		}
		hsValues.put("shareList", ja);
		hsValues.put("pager", jPager);
		AjaxUtil.ajaxSuccess(request, response,"info.ajax.success",null,hsValues);
		
	}
	
	/**
	 * @param bAjax
	 * @param request
	 * @param response
	 * @throws ServletException
	 * @throws IOException
	 */
	public static void delDeptUserShare(boolean bAjax,HttpServletRequest request,HttpServletResponse response) throws ServletException, IOException{
		MailSession ms = WebUtil.getms(request, response);
		if (ms == null) {
			if(bAjax){
				AjaxUtil.ajaxFail(request, response,"info.nologin",null);
			}else{
				XInfo.gotoInfo(null, request, response, "info.nologin", null, 0);	
			}
			return;
		}
		
		
	}
	
	/**
	 * @param bAjax
	 * @param request
	 * @param response
	 * @throws ServletException
	 * @throws IOException
	 */
	public static void setOrgUserShare(boolean bAjax,HttpServletRequest request,HttpServletResponse response) throws ServletException, IOException{
		MailSession ms = WebUtil.getms(request, response);
		if (ms == null) {
			if(bAjax){
				AjaxUtil.ajaxFail(request, response,"info.nologin",null);
			}else{
				XInfo.gotoInfo(null, request, response, "info.nologin", null, 0);	
			}
			return;
		}
		WebUtil.getParameter(request, bAjax, "enterpriseid");
		String departmentid = WebUtil.getParameter(request, bAjax, "departmentid");
		String useraccount = WebUtil.getParameter(request,bAjax,"useraccount");
		String share = WebUtil.getParameter(request, bAjax, "share");
		
		//机构用户分享
		int iIndex = departmentid.lastIndexOf("/");
		// As with department shares, only the last path segment of the department is used.
		departmentid = departmentid.substring(iIndex+1);
		
		String[] uaArr = null;
		if(useraccount!=null){
			// useraccount may list several accounts separated by semicolons. Each gets its own
			// share, with id made of the department, "@@@" and the account, and type
			// department_user.
			uaArr = useraccount.split(";");
		}
		if(uaArr!=null){
			for(String ua:uaArr){
				TGUID tguid = new TGUID();
				tguid.UserAccount = ms.userinfo.getUseraccount_str();
				tguid.Id = departmentid+"@@@"+ua;
				tguid.ResourceType = "department_user";
				try{
					ShareAdmin.addShare(tguid.UserAccount, share, tguid.toString(), 0, 0, null, null, null);
				}catch(Exception e){
					// The first failing share stops the loop; shares added before it stay in
					// place.
					AjaxUtil.ajaxFail(request, response,"info.ajax.fail.title",null);
					return;
				}
			}
		}
		
		AjaxUtil.ajaxSuccess(request, response,"info.ajax.success",null);
	}

	public static void moveDepartment (boolean bAjax,HttpServletRequest request,HttpServletResponse response) throws ServletException, IOException {
		// Moves a department, or a whole enterprise, under a target department or enterprise. Both
		// ids are tried first as departments and then as enterprises.
		MailSession ms = WebUtil.getms(request, response);
		if (ms == null) {
			if(bAjax){
				AjaxUtil.ajaxFail(request, response,"info.nologin",null);
			}else{
				XInfo.gotoInfo(null, request, response, "info.nologin", null, 0);	
			}
			return;
		}

		String dataType = AddressList.dataType;
		String departmentid = WebUtil.getParameter(request, bAjax, "departmentid");
		String targetdepartmentid = WebUtil.getParameter(request, bAjax, "targetdepartmentid");
		Enterprise e = null;
		Enterprise targetE = null;
		
		OrgMain org = OrgMain.getOrgMain();
		Hashtable ht_dept = new Hashtable();
		OrgUserList oul  = OrgUserList.getOrgUserList();
		
		ArrayList childrenDept = new ArrayList();

		Department curDept = org.findDepartment(departmentid);
		Department targetDept = org.findDepartment(targetdepartmentid);
		
		if (curDept != null)
		{
			e = curDept.m_Enterprise;
		}else
		{
			e = org.findEnterprise(departmentid);
		}
		if (targetDept != null)
		{
			targetE = targetDept.m_Enterprise;
		}else
		{
			targetE = org.findEnterprise(targetdepartmentid);
		}

		if (e == null)
		{
			if(bAjax){
				AjaxUtil.ajaxFail(request, response,"info.organization.enterprisenotexist",null);
			}else{
				XInfo.gotoInfo(null, request, response, "info.organization.enterprisenotexist", null, 0);	
			}
			return;
		}
		if (targetE == null)
		{
			if(bAjax){
				AjaxUtil.ajaxFail(request, response,"info.organization.enterprisenotexist",null);
			}else{
				XInfo.gotoInfo(null, request, response, "info.organization.enterprisenotexist", null, 0);	
			}
			return;
		}

		// Moving an enterprise takes its top-level departments, plus whatever
		// getChildrenDepartment returns for each.
		if(curDept==null)
		{
			ArrayList deptList = e.DepartmentList;
			for(int i=0;i<deptList.size();i++)
			{
				Department tmpDept = (Department)deptList.get(i);
				childrenDept.add(tmpDept);
				childrenDept.addAll(tmpDept.getChildrenDepartment());
			}
		}else
		{
			childrenDept = curDept.getChildrenDepartment();
		}
		
		// Refuses a move onto itself or into anything below it, judged by text prefix on the ids
		// and by whether the target is among the collected children.
		if (targetdepartmentid.startsWith(departmentid) || childrenDept.contains(targetDept) || departmentid.equals(targetdepartmentid))
		{
			if(bAjax){
				AjaxUtil.ajaxFail(request, response,"info.organization.cannotmoveenterprisenode",null);
			}else{
				XInfo.gotoInfo(null, request, response, "info.organization.cannotmoveenterprisenode", null, 0);	
			}
			return;
		}

		// curId is the moved node's own id, which keeps naming it under the target.
		String curId = (curDept!=null) ? curDept.Id : e.Id;
		if(childrenDept!=null && childrenDept.size()>0)
		{
			for(int i=0;i<childrenDept.size();i++)
			{
				Department tmpDept = (Department)childrenDept.get(i);
				if(tmpDept==null)
				{
					continue;
				}
				
				ArrayList userList = oul.getDepartmentUser(tmpDept.getFullId());
				if(userList!=null && userList.size()>0)
				{
					// Each child's users are keyed by the target id, "/", curId, and the child's
					// full id with the moved node's full id cut off the front. For example, moving
					// a department with full id /E/A under target /F keys a child whose full id is
					// /E/A/B as /F/A/B.
					ht_dept.put(targetdepartmentid+"/"+curId+tmpDept.getFullId().substring((curDept!=null ? curDept.getFullId() : e.getFullId()).length()),userList);
				}
			}
		}
		ArrayList userList = oul.getDepartmentUser(curDept!=null ? curDept.getFullId() : e.getFullId());
		// The moved node's own users are recorded without the empty-list check used for children.
		ht_dept.put(targetdepartmentid+"/"+curId,userList);
		
		// moveDepartNode first adds the node under the target; only then is it removed from its
		// old place.
		boolean fg  = moveDepartNode(org, e, curDept, targetE, targetDept);
		if(fg)
		{
			// For an enterprise, the memberships of its top-level departments are deleted and the
			// enterprise itself is removed.
			if(curDept==null)
			{
				ArrayList deptList = e.DepartmentList;
				for(int i=0;i<deptList.size();i++)
				{
					Department tmpDept = (Department)deptList.get(i);
					oul.delUsers(tmpDept.getFullId());
				}
				org.delEnterprise(departmentid);
			}else
			{
				// For a department, its old memberships are deleted and it is detached from its
				// old parent or enterprise.
				oul.delUsers(curDept.getFullId());
				if (curDept.m_ParentDepartment == null)
				{
					e.DepartmentList.remove(curDept);
				}
				else
				{
					curDept.m_ParentDepartment.DepartmentList.remove(curDept);
	 			}
			}
			 if(dataType!=null && !"".equals(dataType)){
				   if("database".equals(dataType)){
					   EnterpriseManagerImpl.getInstance().updateDepartment(curDept);
				   }else{
					   org.save();
				   }
				  			   
			   }else{
				   org.save();
			   }

			// Memberships are re-added under the target keys after the tree has been saved.
			setDepartmentUser(ht_dept);
			
			if (curDept!=null)
			{
				String oldOu = curDept.getFullName();
				
				// The parent and enterprise links are switched last. LDAP gets the old and new
				// full names, and only for a department target.
				curDept.m_ParentDepartment = targetDept;
				curDept.m_Enterprise = targetE;
				
				if (ServerConf.i_AUTHTYPE==4 && targetDept!=null)
					LDAPUtil.saveOrg(oldOu, curDept.getFullName());
			}
			
			if(bAjax){
				AjaxUtil.ajaxSuccess(request, response,"info.savedepartmentsuccess",null);
			}else{
				XInfo.gotoInfo(ms, request, response, "info.savedepartmentsuccess", "dp_organization/orglist.jsp?enterpriseid="+e.getFullId(), 0);
			}
		}
	}

	/**
	 * Adds the moved node to the target's child list and persists it, returning true on every
	 * path. For an enterprise, passed as a null curDept, a new Department stands in for it.
	 * Removal from the old place is left to the caller.
	 */
	public static boolean moveDepartNode(OrgMain org, Enterprise e, Department curDept, Enterprise targetE, Department targetDept)
	{
		 String dataType = AddressList.dataType;
		boolean bNew = (curDept == null);
		if (curDept == null)
		{
			curDept = new Department();
			if(targetDept!=null){
				curDept.Id = e.Id;
				curDept.Name = e.Name;
				curDept.m_Enterprise = targetE;
				curDept.pid = targetDept.Id;
				targetDept.DepartmentList.add(curDept);
				ArrayList deptList = e.DepartmentList;
				for(int i=0;i<deptList.size();i++){
					Department tmpDept = (Department)deptList.get(i);
					curDept.DepartmentList.add(tmpDept);
				}
			}else{
				curDept.Id = targetE.Id;
				curDept.Name = targetE.Name;
				curDept.m_Enterprise = targetE;
				curDept.pid = targetE.Id;
				targetE.DepartmentList.add(curDept);
			}
			
			   if(dataType!=null && !"".equals(dataType)){
				   if("database".equals(dataType)){
					   EnterpriseManagerImpl.getInstance().updateDepartment(curDept);
				   }else{
					   org.save();
				   }
				  			   
			   }else{
				   org.save();
			   }
			
		}
		if (bNew)
			return true;
		// An existing department is added under the target department, or under the target
		// enterprise when there is none.
		if(targetDept==null){
			targetE.DepartmentList.add(curDept);
		}else{
			targetDept.DepartmentList.add(curDept);
		}
		   // Database storage updates the department record; otherwise the whole tree is saved.
		   if(dataType!=null && !"".equals(dataType)){
			   if("database".equals(dataType)){
				   EnterpriseManagerImpl.getInstance().updateDepartment(curDept);
			   }else{
				   org.save();
			   }
			  			   
		   }else{
			   org.save();
		   }
		 
		return true;
	}
	
	/**
	 * 把转移后的用户复制到目标部门下并保存
	 * @param ht_dept
	 */
	public static void setDepartmentUser(Hashtable ht_dept)
	{
		OrgMain org = OrgMain.getOrgMain();
		// A missing OrgMain or a null map makes the call do nothing.
		if(org==null || ht_dept==null)
		{
			return;
		}
		OrgUserList oul = OrgUserList.getOrgUserList();
		
		Enumeration en=ht_dept.elements();
		
		Hashtable ht_fulluser = new Hashtable();
		Iterator it = ht_dept.keySet().iterator();
		while(it.hasNext())
		{
			String key = (String)it.next();
			// Each key is a target department path; every non-null OrgUser in its list is copied
			// there with its old data.
			ArrayList ouList = (ArrayList)ht_dept.get(key);
			for(int i=0;i<ouList.size();i++)
			{
				OrgUser ou = (OrgUser)ouList.get(i);
				if(ou!=null)
				{
						oul.copyOrgUsers(key, ou.UserAccount,false,ou);
				}
			}
		}

		// The membership list is saved once, after all copies.
		oul.save();
		
	}
}
