package dorvetix.web;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import dorvetix.addressbook.AddressList;
import dorvetix.ajax.util.AjaxUtil;
import dorvetix.info.XInfo;
import org.json.JSONArray;
import org.json.JSONObject;
import dorvetix.organization.Department;
import dorvetix.organization.Enterprise;
import dorvetix.organization.OrgMain;
import dorvetix.organization.OrgUser;
import dorvetix.organization.OrgUserCommonComparator;
import dorvetix.organization.OrgUserList;
import dorvetix.organization.OrgUser_UserName_Comparator;
import dorvetix.util.SysConts;
import dorvetix.util.UserAccount;
import dorvetix.util.UserAddrBook;
import dorvetix.util.Util;
import garrarix.share.ShareAdmin;
import garrarix.share.ShareSet;

public class EditOrganization 
{
	
	public static void getUserList_ajax( HttpServletRequest request, HttpServletResponse response ) throws ServletException, IOException
	{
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
			
			if ( e == null && curD != null ) {
				e = curD.m_Enterprise;
				if ( e != null ) {
					strEnterpriseName = e.Name;
					strEnterpriseId = e.getFullId();
				}
			}
			
			OrgUserList oul = OrgUserList.getOrgUserList();
			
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
			
			boolean bManageable = false; // 是否管理的
			if ( ms.userinfo.account.isUserType(UserAccount.usertype_ORGADMIN) && ms.userinfo.account.isEnterpriseMananger( e ) ) {
				bManageable = true;
			}
			if ( !bManageable && ms.userinfo.account.isUserType(UserAccount.usertype_DEPTADMIN) && ms.userinfo.account.isDepartmentManager( curD ) ) {
				bManageable = true;
			}
			if ( !bManageable ) {
				if ( ms.userinfo.account.isUserType(UserAccount.usertype_SYSTEMADMIN + UserAccount.usertype_SECBM) ) {
					bManageable = true;
				} else if ( ms.userinfo.account.isUserType(UserAccount.usertype_DOMAINADMIN) 
						&& curD != null && !"".equals( curD.binddomain ) ) {
					if ( !curD.binddomain.equals( ms.userinfo.domain.toLowerCase() ) ) {
						bManageable = true;
					}
				}
			}
			ShareSet ssUser = null;
			ShareSet ss = null;	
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
			List al = new ArrayList();
			int total = 0;
			if( "".equals(search) ){
				if( strFullId !=null && !strFullId.equals("") ) {
					ArrayList retList = oul.getDepartmentUser( strFullId );
				
					{// 检查权限
						total = retList.size();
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
					total = retList.size();
					al.addAll(Util.pageList(retList, start, limit));
				}
			} else{
				List searchList = oul.getSearchUser(search, fullid);
				total = searchList.size();
				al = Util.pageList(searchList, start, limit);
			}
			Hashtable hsValues = new Hashtable();
			JSONArray ja = new JSONArray();
			// 自定义排序
			Comparator comparator = null;
			String[] sortBy = orderBy.split("[,;]");
			int orderByWay = Util.getInt4String(orderByWayStr);
			if("telephone".equals(orderBy)||"first_name".equals(orderBy)) {
				comparator = new OrgUser_UserName_Comparator(sortBy, orderByWay);
				Collections.sort(al, comparator);
			}else if(!"".equals(orderBy)){
				comparator = new OrgUserCommonComparator(sortBy, orderByWay);
				Collections.sort(al, comparator);
			}

			if(al!=null)
			{
				Iterator it = al.iterator();
				while( it.hasNext() ) {
					OrgUser ou = (OrgUser)it.next();
						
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
		        	String deptfullName = org.getDepartmentFullName( ou.DepartmentFullId );
		        	if( deptfullName!=null )
		        		jsonAddress.put("departmentFullName", deptfullName);
					ja.put(jsonAddress);
				}
				hsValues.put("ou", ja);
				
				int iFolder = 0;
				ja = new JSONArray();
				
				int iRights[] = ms.userinfo.account.getOrgRights(); // 自己的权限
				
				boolean bShowEnterprise = true;
				
				//要显示下级部门时，需要权限进行处理
				if(ServerConf.b_WM_ONLY_SHOW_SUB_ORGLIST
						&& !OrgUser.checkRight( iRights, OrgUser.ManageRight_ENTERPRISE ) 
						&& !OrgUser.checkRight( iRights, OrgUser.ManageRight_DIRECTOR )
						&& !OrgUser.checkRight( iRights, OrgUser.ManageRight_PRINCIPAL )) {
					bShowEnterprise = false; // 无法给大部门或单位发邮件
				}
				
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
					if( ServerConf.b_WM_ONLY_SHOW_SUB_ORGLIST
							&& ms.userinfo!=null
							&&!ms.userinfo.account.isUserType( UserAccount.usertype_SYSTEMADMIN ) ) {
						alDs = ms.userinfo.account.m_UserDepartments.getDepartmentList();
					}	
					
					for (int i=0;i<DepartmentList.size();i++) {
						Department tempD = (Department) DepartmentList.get(i);
						//显示下级部门时，需要权限进行处理
						if ( tempD != null ) {
							if ( ms.userinfo.account.isEnterpriseMananger(e)|| alDs == null|| tempD.belongTo(alDs)) {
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
			hsValues.put("total", String.valueOf(total));
			AjaxUtil.ajaxSuccess( request, response, "info.ajax.success", null, hsValues ); 
		}catch( Exception ex ) {
			ex.printStackTrace();
			AjaxUtil.ajaxFail( request, response, "info.usernotexist", null );    
		}
	}
	
	
	public static void addtoPersonal_ajax( boolean bAjax, HttpServletRequest request, HttpServletResponse response ) throws ServletException, IOException
	{
		MailSession ms = WebUtil.getms( request, response );
		if ( ms == null ) {
			AjaxUtil.ajaxFail( request, response, "info.nologin", null );
			return;
		}
		
		String departmentid = request.getParameter( "departmentid" );
		departmentid = Util.formatRequest( departmentid, MailMain.s_os, SysConts.New_InCharSet );
		if ( departmentid == null ) departmentid = "";
		
		String folderid = request.getParameter( "folderid" );
		folderid = Util.formatRequest( folderid, MailMain.s_os, SysConts.New_InCharSet );
		if ( folderid == null ) folderid = "";
		
		OrgMain org = OrgMain.getOrgMain();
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
	

}
