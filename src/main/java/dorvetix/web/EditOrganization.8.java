package dorvetix.web;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;

import dorvetix.address.manager.impl.EnterpriseManagerImpl;
import dorvetix.addressbook.AddressList;
import dorvetix.ajax.util.AjaxUtil;
import dorvetix.info.XInfo;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import dorvetix.ldap.LDAPUtil;
import dorvetix.organization.Department;
import dorvetix.organization.Enterprise;
import dorvetix.organization.OrgMain;
import dorvetix.organization.OrgUser;
import dorvetix.organization.OrgUserList;
import dorvetix.util.SysConts;
import dorvetix.util.UserAccount;
import dorvetix.util.UserProfile;
import dorvetix.util.Util;
import garrarix.share.ShareAdmin;
import garrarix.share.ShareItem;

import ixletec.tguid.TGUID;
import ixletec.tguid.TGUIDUtil;

public class EditOrganization {
	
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
			if(department != null){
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
    		ArrayList userList = oul.alOrgUser;
    		Hashtable hsValues=new Hashtable();
    		JSONArray ja =new JSONArray();
    		for(int i=0;i<userList.size();i++){
    			OrgUser user = (OrgUser)userList.get(i);
    			
    			JSONObject jso=new JSONObject();
    			UserAccount ua = UserAccountAdmin.getUserAccount(user.UserAccount);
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
		int iIndex = departmentid.lastIndexOf("/");
		departmentid = departmentid.substring(iIndex+1);
		tguid.Id = departmentid;
		tguid.ResourceType = "department";
		try{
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
		int iendindex = imsgsperpage + istartindex;
		
		int itotal = 0;
		ArrayList totalShareList=new ArrayList();//总的分享列表
		ArrayList orgShareList=null;//部门分享列表
		ArrayList userShareList=null;//用户分享列表
		OrgMain org1 = OrgMain.getOrgMain();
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
		
		itotal = totalShareList.size();
		Hashtable hsValues=new Hashtable();
		JSONArray ja =new JSONArray();
		ShareItem si = null;
		int iSon = 0;
		if(totalShareList!=null){
			int iSize = totalShareList.size();
			for(int i=0;i<iSize;i++){
				si = (ShareItem)totalShareList.get(i);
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
				if(tguid.Id.indexOf("@@@")>0){//是机构用户分享
					orguser = tguid.Id;
					String[] temp = tguid.Id.split("@@@");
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
						if(si.Share!=null && si.Share.contains("@")){
							principal_name = UserAccountAdmin.getFiendlyName(principal);
						}else{
							principal_name = "["+org1.getOrgNameById(principal)+"]";
						}
						rightDetail = si.Rightdetail;
						try {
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
		departmentid = departmentid.substring(iIndex+1);
		
		String[] uaArr = null;
		if(useraccount!=null){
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
					AjaxUtil.ajaxFail(request, response,"info.ajax.fail.title",null);
					return;
				}
			}
		}
		
		AjaxUtil.ajaxSuccess(request, response,"info.ajax.success",null);
	}

	public static void moveDepartment (boolean bAjax,HttpServletRequest request,HttpServletResponse response) throws ServletException, IOException {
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
		
		if (targetdepartmentid.startsWith(departmentid) || childrenDept.contains(targetDept) || departmentid.equals(targetdepartmentid))
		{
			if(bAjax){
				AjaxUtil.ajaxFail(request, response,"info.organization.cannotmoveenterprisenode",null);
			}else{
				XInfo.gotoInfo(null, request, response, "info.organization.cannotmoveenterprisenode", null, 0);	
			}
			return;
		}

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
					ht_dept.put(targetdepartmentid+"/"+curDept.Id+"/"+tmpDept.Id,userList);
				}
			}
		}
		ArrayList userList = oul.getDepartmentUser(curDept.getFullId());
		ht_dept.put(targetdepartmentid+"/"+curDept.Id,userList);
		
		boolean fg  = moveDepartNode(org, e, curDept, targetE, targetDept);
		if(fg)
		{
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

			setDepartmentUser(ht_dept);
			
			if (ServerConf.i_AUTHTYPE==4 && (curDept!=null && targetDept!=null))
			{
				String oldOu = curDept.getFullName();
				
				curDept.m_ParentDepartment = targetDept;
				
				LDAPUtil.saveOrg(oldOu, curDept.getFullName());
			}
			
			if(bAjax){
				AjaxUtil.ajaxSuccess(request, response,"info.savedepartmentsuccess",null);
			}else{
				XInfo.gotoInfo(ms, request, response, "info.savedepartmentsuccess", "dp_organization/orglist.jsp?enterpriseid="+e.getFullId(), 0);
			}
		}
	}

	public static boolean moveDepartNode(OrgMain org, Enterprise e, Department curDept, Enterprise targetE, Department targetDept)
	{
		 String dataType = AddressList.dataType;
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
		if(targetDept==null){
			targetE.DepartmentList.add(curDept);
		}else{
			targetDept.DepartmentList.add(curDept);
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
		 
		return true;
	}
	
	/**
	 * 把转移后的用户复制到目标部门下并保存
	 * @param ht_dept
	 */
	public static void setDepartmentUser(Hashtable ht_dept)
	{
		OrgMain org = OrgMain.getOrgMain();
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

		oul.save();
		
	}
}
