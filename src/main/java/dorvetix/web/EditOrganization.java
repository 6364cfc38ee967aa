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

/**
 * Handles the web requests that edit the organization structure.
 */
public class EditOrganization
{
    public static void saveenterprise(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException
    {
        EditOrganization.saveenterprise(false, request, response);
    }

    public static void saveenterprise(boolean bAjax, HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException
    {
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
        String subtype = WebUtil.getParameter(request, bAjax, "subtype");
        String strId = WebUtil.getParameter(request, bAjax, "id");
        strId = strId.trim();
        // 如果为空，生成一个唯一的标识码
        if (strId.equals(""))
        {
            strId = Util.getSNO();
        }
        String newStrId = WebUtil.getParameter(request, bAjax, "newid");
        newStrId = newStrId.trim();
        String strName = WebUtil.getParameter(request, bAjax, "name");
        strName = strName.trim();
        String strMaxusers = WebUtil.getParameter(request, bAjax, "maxusers");
        strMaxusers = strMaxusers.trim();
        int iMaxusers = -1;
        if (!strMaxusers.equals(""))
            iMaxusers = Util.getInt4String(strMaxusers);
        String strMaxmailboxsize = WebUtil.getParameter(request, bAjax, "maxmailboxsize");
        strMaxmailboxsize = strMaxmailboxsize.trim();
        int iMaxmailboxsize = -1;
        if (!strMaxmailboxsize.equals(""))
            iMaxmailboxsize = Util.getInt4String(strMaxmailboxsize);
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

        if (strName.equals(""))
        {
            if (bAjax)
                AjaxUtil.ajaxFail(request, response, "info.organization.enterprisenameexist", null);
            else
                XInfo.gotoInfo(ms, request, response, "info.organization.enterprisenameexist", null, 0);
            return;
        }
        Enterprise e = null;
        OrgMain org = OrgMain.getOrgMain();
        Hashtable ht_dept = new Hashtable();
        OrgUserList oul = OrgUserList.getOrgUserList();
        ArrayList childrenDept = new ArrayList();
        if (!strId.equals(""))
            e = org.findEnterprise(strId);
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
        al = AliasList.getAliasList();
        if (strMailaddress != null && !strMailaddress.equals(""))
        {
            // 如果是新企业就不用判断了
            tempFullId = "";
            if (e != null)
            {
                tempFullId = e.getFullId();
            }
            // 查找别名
            String tempDepartmentId = al.getUseraccount(strMailaddress);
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
                try
                {
                    al.save();
                }
                catch (Exception ex)
                {
                }
            }
        }
        if (e != null)
        {
            e.Name = strName;
            if (!"".equals(newStrId) && !newStrId.equals(strId))
            {
                // 记录下部门对应的用户
                ArrayList eDeptList = e.DepartmentList;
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
                                ht_dept.put(tmpDept_pid + "/" + tmpDept.Id, userList);
                            }
                        }
                    }
                }
                oul.delUsers(e.getFullId());
                e.Id = newStrId;
            }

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
                if (ms.userinfo != null)
                {
                    e.domain = ms.userinfo.domain;
                }
                e.isLeaf = "Y";
                e.pid = "/";
            }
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
            tempFullId = e.getFullId();
            // 如果有别名，则加入别名，否则删除别名
            al.clearAliasbyUseraccount(tempFullId);
            if (!(e.MailAddress == null || e.MailAddress.trim().equals("")))
            {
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
            Iterator it = ht_dept.keySet().iterator();
            while (it.hasNext())
            {
                key = (String) it.next();
                ArrayList ouList = (ArrayList) ht_dept.get(key);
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
                        oul.addUsers(dept.getFullId(), ou.UserAccount, false, ou.SortNo);
                        if (ou.ManageRight == 1 || ou.ManageRight == 2)
                        {
                            String[] value = new String[3];
                            value[0] = dept.getFullId();
                            value[1] = ou.UserAccount;
                            if (ou.ManageRight == 1)
                                value[2] = OrgUser.ManageRight_Str_ENTERPRISE;
                            else
                                value[2] = OrgUser.ManageRight_Str_DEPARTMENT;
                            ht_right.put(Util.getSNO(), value);
                        }
                    }
                }
            }
            oul.save();
            // 重新处理ht_right数据
            enumer = ht_right.elements();
            while (enumer.hasMoreElements())
            {
                String[] value = (String[]) enumer.nextElement();
                if (value != null && value.length > 2)
                {
                    OrgUser ou = oul.findOrgUser(value[0], value[1]);
                    if (ou != null)
                    {
                        ou.setManageRight(value[2]);
                    }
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
        if (bAjax)
            AjaxUtil.ajaxSuccess(request, response, "info.saveenterprisesuccess", null);
        else
            XInfo.gotoInfo(ms, request, response, "info.saveenterprisesuccess", "dp_organization/orglist.jsp?enterpriseid="
                    + e.getFullId(), 0);
    }

    public static void savedepartment(HttpServletRequest request, HttpServletResponse response) throws ServletException,
            IOException
    {
        EditOrganization.savedepartment(false, request, response);
    }
}
