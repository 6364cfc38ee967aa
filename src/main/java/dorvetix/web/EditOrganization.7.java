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
import dorvetix.info.XInfo;
import org.json.JSONArray;
import org.json.JSONObject;
import dorvetix.organization.Department;
import dorvetix.organization.Enterprise;
import dorvetix.organization.Enterprise_SortNo_Comparator;
import dorvetix.organization.OrgMain;
import dorvetix.organization.OrgUser;
import dorvetix.organization.OrgUserList;
import dorvetix.organization.OrgUtil;
import dorvetix.security.SecAdmin;
import dorvetix.util.SysConts;
import dorvetix.util.UserAccount;
import dorvetix.util.Util;
import garrarix.share.ShareAdmin;
import garrarix.share.ShareSet;

public class EditOrganization {

   public static void orglist_ajax(boolean bAjax, HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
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
        	 users = users.substring(9);
         }
         if ( ms.userinfo.account.isUserType(UserAccount.usertype_DEPTADMIN) && !ms.userinfo.account.isDepartmentManager(curD) ) {
        	 AjaxUtil.ajaxFail(request, response, "info.notright", null);
        	 return;
         }
         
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
         return;
      } else if ( subtype.equals("del") ) {
         String[] str_values = request.getParameterValues("useraccounts");
         oul.delUsers(strFullId, str_values);
         if(bAjax){
        	 AjaxUtil.ajaxSuccess(request, response, new JSONObject());
        	 return;
         }
      }
      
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
         
         struser += getOrgRow(strUserName,
        		              Util.htmlspecialchars(ou.UserAccount, false, false),
        		              Manageright_, ou.DepartmentFullId, strEnterpriseId,ou.ManageRight);

      }
      response.getWriter().write(struser);
   }
   
	// Builds one HTML table row for an organization member.
	private static String getOrgRow(String name, String email, String Manageright_,
											String departmentFullId, String strEnterpriseId, int ManageRight) {
		String ret = "<tr>";
		ret += "<td height='22' width='8%' align='center' bgcolor='#FFFFFF' "
				+ "class='maillisttitle'><input type='checkbox' class='cbemail' "
				+ "name='useraccounts' id='flag' value='" + email
				+ "' tag='" + name + "' ManageRight='" + ManageRight + "'/></td>";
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
      
      
      if ( domain.equals("") && userinfo != null && !userinfo.account.isUserType(UserAccount.usertype_SYSTEMADMIN) ) {
         domain = userinfo.domain;
      }
      ShareSet ss, ssUser;
      ss = ssUser = null;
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
                String md = dept.MailAddress == null ? "[" + dept.getFullName() + "]" : dept.MailAddress;
            
                hsDepartmentUsers = new Hashtable();
                oul.getDepartmentUsersById_UserAccount(hsDepartmentUsers, dept.getFullId(), true);
               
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
                jso.put("fullname",dept.getFullName());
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
					if((""+"/"+eid).equals(checkedEnterpriseArr[i])){
				    	  jso.put("checkbox", true);
				       }
		           }
                }
                etpArray.put(jso); 
            }
         } else {
          Enterprise_SortNo_Comparator ec = new Enterprise_SortNo_Comparator();
          Collections.sort(org.EnterpriseList, ec);
          Iterator it = org.EnterpriseList.iterator();
          Enterprise etp = null;
          String bindDomain = "";
          while ( it.hasNext() ) {
            etp = (Enterprise) it.next();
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
         AjaxUtil.ajaxFail(request, response, null, null);
         return;
      }
     AjaxUtil.ajaxSuccess(request, response, null, null, hsValues);     
  }
   
   public static void getOrganization_Ajax(HttpServletRequest request, HttpServletResponse response)throws ServletException, IOException {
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
   
 
}
