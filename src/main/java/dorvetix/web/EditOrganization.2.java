package dorvetix.web;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import dorvetix.address.manager.impl.EnterpriseManagerImpl;
import dorvetix.addressbook.AddressList;
import dorvetix.ajax.util.AjaxUtil;
import dorvetix.alias.Alias;
import dorvetix.alias.AliasList;
import dorvetix.info.XInfo;
import dorvetix.ldap.LDAPUtil;
import dorvetix.organization.Department;
import dorvetix.organization.Enterprise;
import dorvetix.organization.OrgMain;
import dorvetix.organization.OrgUserList;
import dorvetix.organization.OrgUtil;
import dorvetix.util.UserAccount;
import dorvetix.util.Util;

public class EditOrganization {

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
		String strEnterpriseId = WebUtil.getParameter(request, bAjax,
				"enterpriseid");
		strEnterpriseId = strEnterpriseId.trim();
		String subtype = WebUtil.getParameter(request, bAjax, "subtype");
		String parentdepartmentid = WebUtil.getParameter(request, bAjax,
				"parentdepartmentid");
		parentdepartmentid = parentdepartmentid.trim();
		
		String strId = WebUtil.getParameter(request, bAjax, "id");
		strId = strId.trim();
		if (strId.equals("")) {
			strId = Util.getSNO();
		}
		String newStrId = WebUtil.getParameter(request, bAjax, "newid");
		newStrId = newStrId.trim();
		String strName = WebUtil.getParameter(request, bAjax, "name");
		String strMailaddress = WebUtil.getParameter(request, bAjax,
				"mailaddress");
		String receivecond = WebUtil.getParameter(request, bAjax, "receivecond");
		String receivecond_xmpp = WebUtil.getParameter(request, bAjax, "receivecond_xmpp");
		String sortno = WebUtil.getParameter(request, bAjax, "sortno");
		String notshowxmpp = WebUtil.getParameter(request, bAjax, "notshowxmpp");

		String strMaxusers = WebUtil.getParameter(request, bAjax, "maxusers");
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

		if (strName.equals("")) {
			if (bAjax)
				AjaxUtil.ajaxFail(request, response,
						"info.organization.departmentnameexist", null);
			else
				XInfo.gotoInfo(ms, request, response,
						"info.organization.departmentnameexist", null, 0);
			return;
		}
		
		String oldDeptName="";
		
		Enterprise e = null;
		OrgMain org = OrgMain.getOrgMain();
		if (!strEnterpriseId.equals("")) {
			e = org.findEnterprise(strEnterpriseId);
		}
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
		if (!parentdepartmentid.equals("")) {
			parentD = org.findDepartment(parentdepartmentid);			
		}

		if (!strId.equals(""))
		{
			if (parentD != null)
				curD = parentD.findSubDepartment(strId);
			else
				curD = e.findSubDepartment(strId);
		}
		
		Hashtable ht_dept=new Hashtable();
		OrgUserList oul=OrgUserList.getOrgUserList();
		ArrayList childrenDept=new ArrayList();
		
		if (subtype.equals("edit"))
		{
			Department testD = null;
			
			if (parentD != null)
				testD = parentD.findSubDepartment(strId);
			else
				testD = e.findSubDepartment(strId);
			
			//----------check the OrgAllowed Information----------
			int iTestRet=0;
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
			
			
			if (testD != null && testD != curD) {
				if (bAjax)
					AjaxUtil.ajaxFail(request, response,
							"info.organization.departmentnameexist", null);
				else
					XInfo.gotoInfo(ms, request, response,
							"info.organization.departmentnameexist", null, 0);
				return;
			}
			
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
			if (parentD != null)
				testD=parentD.findSubDepartment_byName(strName);
			else
				testD=e.findSubDepartment_byName(strName);
			
			//----------check the OrgAllowed Information----------
			int iTestRet=0;
			if (parentD != null) {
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
		
		if (strMailaddress != null)
			strMailaddress = strMailaddress.trim();
		
		AliasList al = null;
		String tempFullId = null;
		al = AliasList.getAliasList();
		if (strMailaddress != null && !strMailaddress.equals("")) {
			tempFullId = "";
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
				al.clearAliasbyUseraccount(curD.getFullId());
				try {al.save();}catch (Exception e1) {}
			}
		}
		

		if (curD != null)
		{
			String curD_pid="";
			if(curD.m_ParentDepartment!=null){
				curD_pid=curD.m_ParentDepartment.getFullId();
			}else{
				curD_pid=curD.m_Enterprise.getFullId();
			}
			oldDeptName=curD.getFullName();
			curD.Name=strName;
			
			if(!"".equals(newStrId)&&!newStrId.equals(strId)){
				childrenDept=curD.getChildrenDepartment();
				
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
								ht_dept.put(tmpDept_pid+"/"+tmpDept.Id,userList);
							}
						}
					}
				}			
				
				//delete org_user record
				oul.delUsers(curD.getFullId());
				
				curD.Id=newStrId;
			}
			
			curD.iMaxMailboxSize=iMaxmailboxsize;
			curD.iMaxUsers = iMaxusers;
		}

		else
		{
			curD = new Department();
			curD.Id = strId;
			curD.Name = strName;
			curD.m_Enterprise = e;
			curD.iMaxMailboxSize=iMaxmailboxsize;
			curD.iMaxUsers = iMaxusers;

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
		curD.SortNo = Util.getInt4String(sortno);
		curD.MailAddress = strMailaddress;
		curD.receivecond = receivecond;
		curD.receivecond_xmpp = receivecond_xmpp;
        curD.notshowxmpp = Util.getBool4String(notshowxmpp);
		if(dataType!=null&&!"".equals(dataType)&& "database".equals(dataType)){
			if (subtype.trim().equals("edit"))
				EnterpriseManagerImpl.getInstance().updateDepartment(curD);
			else{
				int isExistById=EnterpriseManagerImpl.getInstance().addDepartment(curD);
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
		
		if (!subtype.equals("edit"))
		{
			oldDeptName=curD.getFullName();
		}
		
		if (al != null) {
			tempFullId = curD.getFullId();
			al.clearAliasbyUseraccount(tempFullId);
			if (curD.MailAddress != null
					&& !curD.MailAddress.trim().equals("")) {
				al.putAlias(curD.MailAddress, tempFullId, Alias.TYPE_DEPARTMENT);
			}
			try {al.save();}catch (Exception e1) {}
		}
		
		if(!"".equals(newStrId)&&!newStrId.equals(strId)){			
			setDepartmentUser(ht_dept);			
		}
		
		//ldap change object
		if (ServerConf.i_AUTHTYPE == 4 && !ServerConf.b_LDAP_DISABLE_WRITE_LDAP)
		{
			LDAPUtil.saveOrg(oldDeptName, curD.getFullName());
		}
		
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
			String returnUrl = "dp_organization/orglist.jsp";
			if (ms.userinfo.account.isUserType(UserAccount.usertype_DOMAINADMIN))
			{
                				if (ms.style_path.equals(""))
						returnUrl = "dp_organization/orglist.jsp";
				else
					returnUrl = ms.style_path+ "org.jsp";
			}
			returnUrl += "?departmentid=" + curD.getFullId()+"&enterpriseid="+e.getFullId();
			XInfo.gotoInfo(ms, request, response,
					"info.savedepartmentsuccess", returnUrl, 0);
		}
	}

	public static void savedepartmentpatch(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		savedepartmentpatch(false, request, response);
	}
	
}
