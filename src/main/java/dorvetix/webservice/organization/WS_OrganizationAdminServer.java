/*
 * Remote operations that add, update and delete enterprises and departments in the organization
 * tree held by the OrgMain singleton. Each public method rejects missing required parameters,
 * authenticates through RemoteAPIServer.auth, writes a request log line in the language chosen by
 * ServerConf.i_LOG_LANGUAGE, and then changes the shared OrgMain model. The add and update methods
 * persist through org.save(), and updateDepartment may instead persist through
 * EnterpriseManagerImpl. Every reply is a string built by ResultUtil.getResult from a map of
 * messages, the caller's resultType and a code of 0 for success or -1 for failure. Exceptions
 * raised inside each try block are caught and reported in that reply instead of being thrown.
 */
package dorvetix.webservice.organization;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;

import dorvetix.address.manager.impl.EnterpriseManagerImpl;
import dorvetix.addressbook.AddressList;
import dorvetix.api.remote.RemoteAPIServer;
import dorvetix.ldap.LDAPUtil;
import dorvetix.organization.Department;
import dorvetix.organization.Enterprise;
import dorvetix.organization.OrgMain;
import dorvetix.organization.OrgUserList;
import dorvetix.util.TMConfig;
import dorvetix.util.Util;
import dorvetix.web.EditOrganization;
import dorvetix.web.MailMain;
import dorvetix.web.ServerConf;
import dorvetix.webservice.util.ResultUtil;

/**
 * 
 * 组织结构管理的WEBSERVICE
 */
public class WS_OrganizationAdminServer {
	

/**
 * Creates an enterprise after checking that neither the requested name nor the requested id is
 * already in use. Both lookups produce the same "already exists" message, so the reply does not
 * say which one collided.
 */
public String  addEnterprise(String apiName, String apiPassword,String enperisenameId, String enperiseName, String desc,String SortNo,String mailAddress,
		String binddomain,String receivecond,String receivecond_xmpp,String maxMailboxSize,String maxUsers,String resultType){
		
	// The code starts at -1, so every early return reports failure. It becomes 0 only after
	// org.save() returns without throwing.
	int retCde=-1;
	HashMap values=new HashMap();
	if(apiName==null||"".equals(apiName)||apiPassword==null||"".equals(apiPassword)||enperisenameId==null||"".equals(enperisenameId)||enperiseName==null||"".equals(enperiseName)){
		values.put("error", "Parameter error.");
		return ResultUtil.getResult(values, resultType, retCde);
	}
	if(!RemoteAPIServer.auth(apiName, apiPassword)){
		
		// Authentication failures go under the key "auth", not "error", so a caller can tell a bad
		// login from bad input.
		values.put("auth", "auth error.");
		return ResultUtil.getResult(values, resultType, retCde);
	}		
		
		try {
			
	// The same event code is logged whichever language is configured. Only the message text
	// changes.
	if(ServerConf.i_LOG_LANGUAGE== TMConfig.LOG_LANGUAGE_CHINESE)
		{
		 MailMain.s_log.log(null,2,1307301409,"通过webService 添加 企业 enperiseName"+enperiseName);
		
		}
		else {
			 MailMain.s_log.log(null,2,1307301409,"addEnterprise by webService enperiseName"+enperiseName);
			
			}
	
		Enterprise e = null;
	    OrgMain org = OrgMain.getOrgMain();
		Enterprise testE = org.findEnterprise_byName(enperiseName);
		
		if(testE != null) {
			values.put("error", "enterprise already exists.");
			return ResultUtil.getResult(values, resultType, retCde);
		}

		testE = org.findEnterprise(enperisenameId);
		if(testE != null) {
			values.put("error", "enterprise already exists.");
			return ResultUtil.getResult(values, resultType, retCde);
		}
			// Names containing "/" are refused because department full names are built by joining
			// segments with "/", as delDepartment does with "/"+e.Name+name.
			if(enperiseName.indexOf("/")!=-1){
				values.put("error", "enperise name  error.");
				return ResultUtil.getResult(values, resultType, retCde);
			}
					
			e = new Enterprise();
			if(enperisenameId != null && !enperisenameId.equals("")) {
				e.Id = enperisenameId;
			} else {
				e.Id = Util.getSNO();
			}
			e.Name = enperiseName;
			e.Desc = desc;
			// The numeric fields arrive as strings and are converted with Util.getInt4String,
			// which also converts an empty string.
			e.SortNo = Util.getInt4String(SortNo);
			e.MailAddress = mailAddress;
			e.binddomain = binddomain;
			e.receivecond = receivecond;
			e.receivecond_xmpp = receivecond_xmpp;
			e.iMaxMailboxSize = Util.getInt4String(maxMailboxSize);
			e.iMaxUsers = Util.getInt4String(maxUsers);
			
			// The new enterprise is added to the in-memory list first, and org.save() then writes
			// out the whole model.
			org.EnterpriseList.add(e);
			org.save();
			retCde=0;
			values.put("result", "addEnterprise name ="+enperiseName+"successfully");
		} catch(Exception e) {
			// Any exception from the lookups, list update or save lands here. The reply then
			// carries "error" with the exception message and code -1.
			e.printStackTrace();
			retCde=-1;
			values.put("error", "addEnterprise error with "+ e.getMessage());
			if(ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE) {
				MailMain.s_log.log(null,1,1307301410,"通过webService 添加 企业 enperiseName" + enperiseName + "error=" + e.getMessage());
			}
			else {
				MailMain.s_log.log(null,1,1307301410,"addEnterprise by webService enperiseName" + enperiseName + "error=" + e.getMessage());
			}
			
		}
	
	
	return ResultUtil.getResult(values, resultType, retCde);
	
}

/**
 * Updates an enterprise found by id first and by name second. Any optional field passed as an
 * empty string keeps its current value.
 */
public String  updateEnterprise(String apiName, String apiPassword,String enperisenameId, String enperiseName, String desc,String SortNo,String mailAddress,
		String binddomain,String receivecond,String receivecond_xmpp,String maxMailboxSize,String maxUsers,String resultType){
	int retCde=-1;
	HashMap values=new HashMap();
	if(apiName==null||"".equals(apiName)||apiPassword==null||"".equals(apiPassword)||enperisenameId==null||"".equals(enperisenameId)||enperiseName==null||"".equals(enperiseName)){
		values.put("error", "Parameter error.");
		return ResultUtil.getResult(values, resultType, retCde);
	}
	if(!RemoteAPIServer.auth(apiName, apiPassword)){
		
		values.put("auth", "auth error.");
		return ResultUtil.getResult(values, resultType, retCde);
	}		
		
		try {
			
	if(ServerConf.i_LOG_LANGUAGE== TMConfig.LOG_LANGUAGE_CHINESE)
		{
		 MailMain.s_log.log(null,2,1307301412,"通过webService 更新 企业 enperiseName"+enperiseName);
		
		}
		else {
			 MailMain.s_log.log(null,2,1307301412,"updateEnterprise by webService enperiseName"+enperiseName);
			
			}
	
		
	    OrgMain org = OrgMain.getOrgMain();
		Enterprise testE = org.findEnterprise(enperisenameId);
		if(testE == null) {
			
			testE = org.findEnterprise_byName(enperiseName);
		}
		if(testE == null) {
			values.put("error", "enterprise not  exists.");
			return ResultUtil.getResult(values, resultType, retCde);
		}
		if(enperiseName.indexOf("/")!=-1){
			values.put("error", "enperise name  error.");
			return ResultUtil.getResult(values, resultType, retCde);
		}
		// The duplicate check runs only when the name really changes, and the comparison ignores
		// case. For example, renaming "Sales" to "sales" skips the check and stores "sales".
		if(!testE.Name.equalsIgnoreCase(enperiseName))
		{
			Enterprise testNewE=org.findEnterprise_byName(enperiseName);
			if(testNewE!=null){
				values.put("error", "enterprise already  exists.");
				return ResultUtil.getResult(values, resultType, retCde);
			}
		}
		if(enperiseName != null && !enperiseName.equals("")) {
			testE.Name = enperiseName;
		}
		// Only the empty string means "keep". A null argument passes this test and is assigned to
		// the field.
		if(!"".equals(desc))
			testE.Desc = desc;
		if(!"".equals(SortNo))
		testE.SortNo = Util.getInt4String(SortNo);
		if(!"".equals(mailAddress))
		testE.MailAddress = mailAddress;
		if(!"".equals(binddomain))
			testE.binddomain = binddomain;
		if(!"".equals(receivecond))
		testE.receivecond = receivecond;
		if(!"".equals(receivecond_xmpp))
			testE.receivecond_xmpp = receivecond_xmpp;
		if(!"".equals(maxMailboxSize))
			testE.iMaxMailboxSize = Util.getInt4String(maxMailboxSize);
		if(!"".equals(maxUsers))
		testE.iMaxUsers = Util.getInt4String(maxUsers);

		org.save();
		retCde=0;
		values.put("result", "updateEnterprise name ="+enperiseName+"successfully");	
	
	
		} catch(Exception e) {
			e.printStackTrace();
			retCde=-1;
			values.put("error", "updateEnterprise error with "+ e.getMessage());
			if(ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE) {
				MailMain.s_log.log(null,1,1307301411,"通过webService 更新 企业 enperiseName" + enperiseName + "error=" + e.getMessage());
			}
			else {
				MailMain.s_log.log(null,1,1307301411,"updateEnterprise by webService enperiseName" + enperiseName + "error=" + e.getMessage());
			}
		}
		
	return ResultUtil.getResult(values, resultType, retCde);
	
}
/**
 * Deletes an enterprise. A type of 1 treats the argument as a name and 2 treats it as an id.
 */
public String delEnterprise(String apiName, String apiPassword,String enperiseNameOrId, String type,String resultType){
	
	int retCde=-1;
	HashMap values=new HashMap();
	if(apiName==null||"".equals(apiName)||apiPassword==null||"".equals(apiPassword)||enperiseNameOrId==null||"".equals(enperiseNameOrId)){
		values.put("error", "Parameter error.");
		return ResultUtil.getResult(values, resultType, retCde);
	}
	if(!RemoteAPIServer.auth(apiName, apiPassword)){
		
		values.put("auth", "auth error.");
		return ResultUtil.getResult(values, resultType, retCde);
	}
		try {
			
			if(ServerConf.i_LOG_LANGUAGE== TMConfig.LOG_LANGUAGE_CHINESE)
			{
			 MailMain.s_log.log(null,2,1307301412,"通过webService 删除 企业 enperiseNameOrId"+enperiseNameOrId);
			
			}
			else {
				 MailMain.s_log.log(null,2,1307301412,"delEnterprise by webService enperiseNameOrId"+enperiseNameOrId);
				
				}
			// Any other type value deletes nothing, yet the method still reaches the success code
			// below.
			int iType = Util.getInt4String(type);
			OrgMain org = OrgMain.getOrgMain();
			if(1 == iType) {
				org.delEnterprise_byName(enperiseNameOrId);
			} else if (2 == iType) {
				org.delEnterprise(enperiseNameOrId);
			}
			
			retCde=0;
			values.put("result", "delEnterprise name ="+enperiseNameOrId+"successfully");
			} catch(Exception e) {
				e.printStackTrace();
				retCde=-1;
				values.put("error", "delEnterprise error with "+ e.getMessage());
				if(ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE) {
					MailMain.s_log.log(null,1,1307301413,"通过webService 删除 企业 enperiseNameOrId" + enperiseNameOrId + "error=" + e.getMessage());
				}
				else {
					MailMain.s_log.log(null,1,1307301413,"delEnterprise by webService enperiseNameOrId" + enperiseNameOrId + "error=" + e.getMessage());
				}
				
			}	

		return ResultUtil.getResult(values, resultType, retCde);
}


/**
 * Adds a department under an enterprise found by name. The parent department is resolved in the
 * way selected by addtype, and if no parent is found the department becomes a top-level department
 * of that enterprise.
 */
public String  addDepartment(String apiName, String apiPassword,String enperiseName,String parentdepartmentname,
		String parentdepartmentid,String addtype,String parentDepartmentNameOrId, String name, String id,String desc,String sortno,String mailAddress,
		String binddomain,String notshowxmpp,String receivecond,String receivecond_xmpp,String maxUsers,String maxMailboxSize,String resultType){
	
	int retCde=-1;
	HashMap values=new HashMap();
	if(apiName==null||"".equals(apiName)||apiPassword==null||"".equals(apiPassword)||enperiseName==null||"".equals(enperiseName)||name==null||"".equals(name)
			||id==null||"".equals(id)){
		values.put("error", "Parameter error.");
		return ResultUtil.getResult(values, resultType, retCde);
	}
	if(!RemoteAPIServer.auth(apiName, apiPassword)){
		values.put("auth", "auth error.");
		return ResultUtil.getResult(values, resultType, retCde);
	}		
		
	
		try {
			
			if(ServerConf.i_LOG_LANGUAGE== TMConfig.LOG_LANGUAGE_CHINESE)
				{
				 MailMain.s_log.log(null,2,1307301415,"通过webService 添加部门  departmentname"+name);
				
				}
				else {
					 MailMain.s_log.log(null,2,1307301415,"addDepartment by webService departmentname"+name);
					
					}
		// A null parent name is turned into "" so that the equals call in the fallback branch
		// below cannot throw.
		if(parentdepartmentname==null){
			parentdepartmentname="";
		}

		Enterprise e = null;
	    OrgMain org = OrgMain.getOrgMain();
	    e = org.findEnterprise_byName(enperiseName);
	    if(e == null) {

			values.put("error", "enterprise not  exists.");
			return ResultUtil.getResult(values, resultType, retCde);
	    }
	    // With addtype 1 the parent is looked up by uid within this enterprise. With 2,
	    // parentDepartmentNameOrId is tried organization-wide as a uid, then as an id, then as a
	    // name. Any other value looks up parentdepartmentname as a full name within the
	    // enterprise, but only when a parent id or name is supplied.
	    int iAddType = Util.getInt4String(addtype);
	    Department d = null;
	    if(iAddType == 1) {
	    	d = e.findDepartment_byUid(parentdepartmentid);
		} else if(iAddType == 2) {
			d = org.findDepartment_uid(parentDepartmentNameOrId);

			if(d == null) {
				d = org.findDepartment(parentDepartmentNameOrId);
			}

			if(d == null) {
				d = org.findDepartment_byName(parentDepartmentNameOrId);
			}
		}else{
				if((parentdepartmentid!=null&&!parentdepartmentid.equals(""))||(!parentdepartmentname.equals(""))){
					d = e.findSubDepartment_byFullName(parentdepartmentname);
				}

		}

		
		// Slashes are refused in both the id and the name because they would split the
		// department's full path.
		if(id.indexOf("/")!=-1||name.indexOf("/")!=-1){
			values.put("error", "department id error.");
			return ResultUtil.getResult(values, resultType, retCde);
		}
		Department testD = null;
		// Under a parent, a clash is found by id and then by name. At the top level only the name
		// is compared against the enterprise's departments.
		if(d != null) {

			if(!id.equals("")) {
				testD = d.findSubDepartment(id);
			}

			if(testD == null && !name.equals("")) {
				testD = d.findSubDepartment_byName(name);
			}
				
		} else{
			if(e != null) {
				testD = e.findSubDepartment_byName(name);
			}
		}
		
		if(testD != null) {
			
			values.put("error", "department   exists.");
			return ResultUtil.getResult(values, resultType, retCde);
		}

		
		
		// Both limits are parsed up front but are assigned further down only when their strings
		// are non-empty.
		int iMaxUsers = Util.getInt4String(maxUsers);
		int iMaxMailboxSize = Util.getInt4String(maxMailboxSize);
		
		Department curD = new Department();
		
		if(id.equals("")) {
			curD.Id = Util.getSNO();
		} else {
			curD.Id = id;
		}
		if(!"".equals(name))
		curD.Name = name;
		if(!"".equals(desc))
		curD.Desc = desc;
		if(!"".equals(sortno))
			curD.SortNo = Util.getInt4String(sortno);
		if(!"".equals(mailAddress))
		curD.MailAddress = mailAddress;
		if(!"".equals(binddomain))
		curD.binddomain = binddomain;
		if(!"".equals(receivecond))
		curD.receivecond = receivecond;
		if(!"".equals(notshowxmpp))
			curD.notshowxmpp = Util.getBool4String(notshowxmpp);
		if(!"".equals(receivecond_xmpp))
				curD.receivecond_xmpp = receivecond_xmpp;
		
		if(!"".equals(maxMailboxSize))
		curD.iMaxMailboxSize = iMaxMailboxSize;
		if(!"".equals(maxUsers))
		curD.iMaxUsers = iMaxUsers;
			
		// The new department records its enterprise and its parent, which is null at the top
		// level. It is then attached to exactly one list, either the parent's list or the
		// enterprise's list.
		curD.m_Enterprise = e;
		curD.m_ParentDepartment = d;
		if(d != null) {
			d.DepartmentList.add(curD);
		} else {
			e.DepartmentList.add(curD);
		}
		
		org.save();
		retCde=0;
		values.put("result", "addDepartment name ="+name+"successfully");
		} catch(Exception e) {
			e.printStackTrace();
			retCde=-1;
			values.put("error", "addDepartment error with "+ e.getMessage());
			if(ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE) {
				MailMain.s_log.log(null,1,1307301414,"通过webService 添加部门  departmentname" + name + "error=" + e.getMessage());
			}
			else {
				MailMain.s_log.log(null,1,1307301414,"addDepartment by webService departmentname" + name + "error=" + e.getMessage());
			}
			
		}	
		
		return ResultUtil.getResult(values, resultType, retCde);
}


/**
 * Updates a department found organization-wide by its id. When parentDepartmentNameOrId names a
 * different parent, it also moves the department's subtree and its users there.
 */
public String updateDepartment(String apiName, String apiPassword,String enterpriseNameOrId, String parentDepartmentNameOrId, String name, String id ,String desc,String sortno,String mailAddress,
		String binddomain,String notshowxmpp,String receivecond,String receivecond_xmpp,String maxUsers,String maxMailboxSize,String resultType){
	int retCde=-1;
	HashMap values=new HashMap();
	if(apiName==null||"".equals(apiName)||apiPassword==null||"".equals(apiPassword)||enterpriseNameOrId==null||"".equals(enterpriseNameOrId)
			||name==null||"".equals(name)||id==null||"".equals(id)){
		values.put("error", "Parameter error.");
		return ResultUtil.getResult(values, resultType, retCde);
	}
	if(!RemoteAPIServer.auth(apiName, apiPassword)){
		values.put("auth", "auth error.");
		return ResultUtil.getResult(values, resultType, retCde);
	}

		
	try {
		
		
		if(ServerConf.i_LOG_LANGUAGE== TMConfig.LOG_LANGUAGE_CHINESE)
		{
		 MailMain.s_log.log(null,2,1307301416,"通过webService 更新部门  departmentname"+name);
		
		}
		else {
			 MailMain.s_log.log(null,2,1307301416,"updateDepartment by webService departmentname"+name);
			
			}

		OrgMain org = OrgMain.getOrgMain();
		// The enterprise argument is tried first as an id and then as a name.
		Enterprise e = org.findEnterprise(enterpriseNameOrId);
		
		if(e == null) {
			e = org.findEnterprise_byName(enterpriseNameOrId);
		}
		
		if(e == null) {
    		values.put("error", "enterprise not  exists.");
    		return ResultUtil.getResult(values, resultType, retCde);
		}
    	
		Department curDept = null;

		boolean bMove = false;			
		curDept = org.findDepartment(id);

		if(curDept == null) {
    		
    		values.put("error", "department not exists.");
    		return ResultUtil.getResult(values, resultType, retCde);
    	}

		Department testD = null;
		boolean bExist = false;

		// The new name must be unique among the department's siblings. A match with the same Id is
		// the department itself and does not count as a clash.
		if (curDept.m_ParentDepartment != null) {
			testD = curDept.m_ParentDepartment.findSubDepartment_byName(name);

			if (testD != null && !testD.Id.equals(curDept.Id)) {
				bExist = true;
			}
		} else {
			if (e != null) {
				testD = e.findSubDepartment_byName(name);
			}

			if (testD != null && !testD.Id.equals(curDept.Id)) {
				bExist = true;
			}
		}

		if (bExist) {
			
			values.put("error", "department already  exists.");
    		return ResultUtil.getResult(values, resultType, retCde);
		}
		// The department is re-pointed at the enterprise resolved above, even when no move
		// follows.
		curDept.m_Enterprise = e;
		// The target parent is looked up by id and then by name. If neither lookup succeeds, no
		// move takes place and only the field changes below apply.
		Department targetDept = org.findDepartment(parentDepartmentNameOrId);
		if (targetDept == null) {
			targetDept = org.findDepartment_byName(parentDepartmentNameOrId);
		}

		
		
		int iMaxUsers = Util.getInt4String(maxUsers);
		int iMaxMailboxSize = Util.getInt4String(maxMailboxSize);
		
		// The field updates run before any move, so the persistence step of the move or the final
		// save includes them.
		if(!"".equals(name))
		curDept.Name = name;
		if(!"".equals(desc))
		curDept.Desc = desc;
		if(!"".equals(sortno))
			curDept.SortNo = Util.getInt4String(sortno);
		if(!"".equals(mailAddress))
		curDept.MailAddress = mailAddress;
		if(!"".equals(binddomain))
		curDept.binddomain = binddomain;
		if(!"".equals(receivecond))
		curDept.receivecond = receivecond;
		if(!"".equals(notshowxmpp))
			curDept.notshowxmpp = Util.getBool4String(notshowxmpp);
		if(!"".equals(receivecond_xmpp))
				curDept.receivecond_xmpp = receivecond_xmpp;
		
		if(!"".equals(maxMailboxSize))
		curDept.iMaxMailboxSize = iMaxMailboxSize;
		if(!"".equals(maxUsers))
		curDept.iMaxUsers = iMaxUsers;

		// A move needs a target that was found, a current parent, and a different full id. A
		// top-level department is therefore never moved by this method.
		if (targetDept != null && curDept.m_ParentDepartment != null && !curDept.m_ParentDepartment.getFullId().equals(targetDept.getFullId())) {
			Enterprise targetE = null;
			// ht_dept maps each new full id to the users of one department in the moved subtree.
			// Each key is the target's full id plus the department's full id below the old parent. For example,
			// target "/E/A" and department "B" give "/E/A/B". The map is filled before the move so
			// that those users survive the delUsers call below.
			Hashtable ht_dept = new Hashtable();
			OrgUserList oul = OrgUserList.getOrgUserList();
			ArrayList childrenDept = new ArrayList();

			// Here targetDept is known to be non-null, so the target enterprise is taken from the
			// target department.
			if (targetDept != null) {
				targetE = targetDept.m_Enterprise;
			} else {
				targetE = org.findEnterprise(targetDept.getFullId());
			}
			
			// curDept is non-null at this point, so the list to process holds its descendants plus
			// the department itself.
			if (curDept == null) {
				ArrayList deptList = e.DepartmentList;

				for (int i = 0; i < deptList.size(); i++) {
					Department tmpDept = (Department)deptList.get(i);
					childrenDept.add(tmpDept);
					childrenDept.addAll(tmpDept.getChildrenDepartment());
				}
			} else {
				childrenDept = curDept.getChildrenDepartment();
				childrenDept.add(curDept);
			}
			
			if (childrenDept != null && childrenDept.size() > 0) {
				for (int i = 0; i < childrenDept.size(); i++) {
					Department tmpDept = (Department)childrenDept.get(i);

					if (tmpDept != null) {
						// Users are read under the old full ids before the move, because the
						// delUsers call further down removes them from those ids.
						ArrayList userList = oul.getDepartmentUser(tmpDept.getFullId());

						if (userList != null && userList.size() > 0) {
							ht_dept.put(targetDept.getFullId() + tmpDept.getFullId().substring(curDept.m_ParentDepartment.getFullId().length()), userList);
						}
					}
				}
			}

			// Whether the move succeeded decides whether the final org.save() after this block is
			// skipped.
			bMove = EditOrganization.moveDepartNode(org, e, curDept, targetE, targetDept);

			if (curDept == null) {
				ArrayList deptList = e.DepartmentList;

				for (int i = 0; i < deptList.size(); i++) {
					Department tmpDept = (Department)deptList.get(i);

					//删除组织结构下的所有用户
					oul.delUsers(tmpDept.getFullId());
				}

				org.delEnterprise(id);
			} else {
				//删除组织结构下的所有用户
				oul.delUsers(curDept.getFullId());

				if (curDept.m_ParentDepartment == null) {
					e.DepartmentList.remove(curDept);
				} else {
					curDept.m_ParentDepartment.DepartmentList.remove(curDept);
				}
			}

			//数据类型存到数据库
			if(AddressList.dataType!=null&&!"".equals(AddressList.dataType)&&"database".equals(AddressList.dataType)){

				EnterpriseManagerImpl.getInstance().updateDepartment(curDept);
			}else{
				
				org.save();
			}

			//重新设置组织结构下的用户
			EditOrganization.setDepartmentUser(ht_dept);
			
			//如果是通过LDAP认证方式,那么同时修改LDAP服务器上的组织机构
			if(ServerConf.i_AUTHTYPE == 4) {
				if (curDept != null && targetDept != null) {
					LDAPUtil.saveOrg(curDept.getFullName(), targetDept.getFullName());
				}				
			}
		}

		// The save runs when no move was attempted or when moveDepartNode returned false. It
		// persists the renamed fields and the enterprise link.
		if (!bMove) {
			org.save();
		}
		retCde=0;
		values.put("result", "updateDepartment name ="+name+"successfully");
		} catch(Exception e) {
			e.printStackTrace();
			retCde=-1;
			values.put("error", "updateDepartment error with "+ e.getMessage());
			if(ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE) {
				MailMain.s_log.log(null,1,1307301417,"通过webService 更新部门  departmentname" + name + "error =" + e.getMessage());
			}
			else {
				MailMain.s_log.log(null,1,1307301417,"updateDepartment by webService departmentname" + name + "error =" + e.getMessage());
			}	
		}

		return ResultUtil.getResult(values, resultType, retCde);
}

/**
 * Deletes a department of an enterprise found by name. deltype chooses how the department is
 * identified; name and id are optional, but the selected mode needs its own value.
 */
public String delDepartment(String apiName, String apiPassword,String enterprisename, String name, String id,String deltype,String resultType){

	int retCde=-1;
	HashMap values=new HashMap();
	if(apiName==null||"".equals(apiName)||apiPassword==null||"".equals(apiPassword)||enterprisename==null||"".equals(enterprisename)
			||deltype==null||"".equals(deltype)){
		values.put("error", "Parameter error.");
		return ResultUtil.getResult(values, resultType, retCde);
	}
	if(!RemoteAPIServer.auth(apiName, apiPassword)){
		values.put("auth", "auth error.");
		return ResultUtil.getResult(values, resultType, retCde);
	}

		
	try {
		if(ServerConf.i_LOG_LANGUAGE== TMConfig.LOG_LANGUAGE_CHINESE)
		{
		 MailMain.s_log.log(null,2,1307301421,"通过webService 删除部门  departmentname"+name);
		
		}
		else {
			 MailMain.s_log.log(null,2,1307301421,"delDepartment by webService departmentname"+name);
			
			}
		OrgMain org = OrgMain.getOrgMain();
		Enterprise e = org.findEnterprise_byName(enterprisename);
		if(e == null) {
    		values.put("error", "enterprise not  exists.");
    		return ResultUtil.getResult(values, resultType, retCde);
		}

		// A type of 0 deletes by full name, 1 by full id and 2 by uid within the enterprise. Any
		// other value deletes nothing but still reports success.
		int iDelType = Util.getInt4String(deltype);

		Department d = null;
		
		// A null id becomes "" so that the concatenation below cannot produce a path ending in the
		// text "null". For example, enterprise id "E1" would otherwise give "/E1null".
		if(id==null){
			id = "";
		}
		
		if (iDelType == 0) {
			// The name is appended directly after the enterprise name, so it should begin with
			// "/". For example, enterprise "Acme" with name "/Sales" gives "/Acme/Sales".
			String strFullName = "/"+e.Name + name;
			org.delDepartment_byFullName(strFullName);
			
			if(ServerConf.i_LOG_LANGUAGE== TMConfig.LOG_LANGUAGE_CHINESE)
			{
			 // Deletions are also recorded in the separate API log through MailMain.s_ApiLog, in
			 // addition to the request log written above.
			 MailMain.s_ApiLog.log("0",4,1307301421," 删除部门 "+strFullName);
			
			}
			else {
				 MailMain.s_ApiLog.log("0",4,1307301421," del department "+strFullName);
				
				}
		} else if (iDelType == 1) {
			String strFullName = "/"+e.Id + id;
			org.delDepartment(strFullName);
			if(ServerConf.i_LOG_LANGUAGE== TMConfig.LOG_LANGUAGE_CHINESE)
			{
			 MailMain.s_ApiLog.log("0",4,1307301421," 删除部门 "+strFullName);
			
			}
			else {
				 MailMain.s_ApiLog.log("0",4,1307301421," delete department "+strFullName);
				
				}
		} else if (iDelType == 2) {
			// The uid lookup is scoped by the enterprise's name, not by its id.
			org.delDepartment_byUid(e.Name, id);
			if(ServerConf.i_LOG_LANGUAGE== TMConfig.LOG_LANGUAGE_CHINESE)
			{
			 MailMain.s_ApiLog.log("0",4,1307301421," 删除部门  "+e.Name+"/../"+id);
			
			}
			else {
				 MailMain.s_ApiLog.log("0",4,1307301421," del department "+e.Name+"/../"+id);
				
				}
			
		}

		retCde=0;
		values.put("result", "delDepartment name ="+name+"successfully");
		} catch(Exception e) {
			// Unlike the other operations, this failure log line records only the department name,
			// while the reply still carries the exception message.
			e.printStackTrace();
			retCde=-1;
			values.put("error", "delDepartment error with "+ e.getMessage());
			if(ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE) {
				MailMain.s_log.log(null,1,1307301422,"通过webService 删除部门  departmentname" + name );
			}
			else {
				MailMain.s_log.log(null,1,1307301422,"delDepartment by webService departmentname" + name);
			}
			
		}
		
	return ResultUtil.getResult(values, resultType, retCde);
	
}

}
