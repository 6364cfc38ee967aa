/*
 * Keeps the organisation tree in memory, as a list of enterprises that each hold nested
 * departments, and loads it either from the XML organisation file or from a database, depending on
 * AddressList.dataType. A single static cached instance is shared by all callers and guarded by
 * locObjGetSave. getOrgMain builds the cache on first use; in file mode it later hands a new
 * instance to a background thread (run) when the file's modification time moves past the recorded
 * one. save writes getXML back to the file and records the new timestamp so that its own write
 * does not trigger a reload. Lookups resolve slash-separated id or name paths such as
 * "/e01/01d02/01d05". The delete, add and move operations edit the in-memory lists and then
 * persist through the file or through EnterpriseManagerImpl, and the two static Ajax handlers
 * check rights, run those operations and reply with JSON.
 */
package dorvetix.organization;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import dorvetix.address.manager.impl.EnterpriseManagerImpl;
import dorvetix.addressbook.Address;
import dorvetix.addressbook.AddressFolder;
import dorvetix.addressbook.AddressList;
import dorvetix.ajax.util.AjaxUtil;
import dorvetix.alias.AliasList;
import org.json.JSONException;
import org.json.JSONObject;
import dorvetix.ldap.LDAPUtil;
import dorvetix.util.ConfParam;
import dorvetix.util.LastAccess;
import dorvetix.util.Param;
import dorvetix.util.StringUtil;
import dorvetix.util.SysConts;
import dorvetix.util.TMConfig;
import dorvetix.util.UserAccount;
import dorvetix.util.Util;
import dorvetix.web.MailMain;
import dorvetix.web.MailSession;
import dorvetix.web.ServerConf;
import dorvetix.web.UserAccountAdmin;
import dorvetix.web.UserInfo;
import dorvetix.web.WebUtil;

/**
 * Implements Runnable so that a fresh, empty instance can be handed to a Thread, which rebuilds
 * the cached tree from the file without blocking the caller of getOrgMain.
 */
public class OrgMain implements Runnable{
    public static String ORG_ORDERBY_DESC = "desc";
    public static String ORG_ORDERBY_ASC  = "asc";
	/**
	 * 所有组织
	 */
	public ArrayList EnterpriseList = new ArrayList();
	
	/**
	 * Path of the file the tree was last read from, set by initfromfile and used by save as its
	 * write target; it stays null on an instance filled only by initfromdatabase.
	 */
	public String m_File = null; 
	
	/**
	 * Load marker for database mode: -1 means the database tree was never loaded, and any other
	 * value is the wall-clock time of that load, after which getOrgMain only ever returns the
	 * cache in database mode.
	 */
	private static long org_lastModifyTime = -1;
	/**
	 * Last-modified time of the organisation file that the cached tree reflects, or -1 before the
	 * first file load; getOrgMain and run compare the file's current lastModified against it to
	 * decide whether to reload.
	 */
	private static long m_lOrgMainFile_ModifyTime  = -1;
	
	/**
	 * Shared tree returned by getOrgMain. run replaces it with a whole new object, so a caller
	 * still holding the previous instance keeps reading the previous tree.
	 */
	private static OrgMain m_CacheOrgMain = null;
	/**
	 * Lock that serialises building the cache, reading it and writing the file, used by
	 * getOrgMain, getOrgMainFresh and save.
	 */
	public static Object locObjGetSave = new Object();
	
	/**
	 * 所有部门名称和序号
	 */
	public  Hashtable m_hsDepartmentId_Name = new Hashtable();
	
	public static void noop(){}
	
	/**
	 * System admins always pass. Department admins pass only for department-level actions on a
	 * department they manage, so enterprise deletion is refused to them even if they manage
	 * departments inside it. Any other account passes unless its sole user type is plain user, for
	 * example an account that is both user and another type.
	 */
	private static boolean hasOrgRight(UserAccount ua, Department dept, boolean bEnterprise){
		if( ua.isUserType(UserAccount.usertype_SYSTEMADMIN) ) return true;
		if( ua.isUserType(UserAccount.usertype_DEPTADMIN) ) return !bEnterprise && ua.isDepartmentManager(dept);
		return !ua.isOnlyUserType(UserAccount.usertype_USER);
	}
	
	/**
	 * Reads the full-id to full-name table filled by parseDepartment; a bracketed id such as
	 * "[/e01/d02]" has its brackets trimmed first so it matches the stored key "/e01/d02".
	 */
	public String getDepartmentFullName(String fullid){
		if( fullid != null && fullid.startsWith("[") )fullid = StringUtil.supertrim(fullid, "[]");
		return (String)m_hsDepartmentId_Name.get(fullid);
	}
	
	public String getDepartmentFullNameByUid(String uid){
		return this.getOrgNameById(uid);
	}
	
	/**
	 * Only a bracketed id is reduced to its last path segment, so "[/e01/d05]" becomes "d05",
	 * while an unbracketed "/e01/d05" is searched as given. A department uid match returns the
	 * department's full name, otherwise an enterprise with that Id returns the enterprise name,
	 * and if nothing matches the (possibly trimmed) input itself is returned, never null for
	 * non-null input.
	 */
	public String getOrgNameById(String uid){
	    if( uid != null && uid.startsWith("[") ){
	        uid = StringUtil.supertrim(uid, "[]");
            if( uid.indexOf("/") > -1 ){
                uid = uid.substring(uid.lastIndexOf("/")+1);
            }
        }
        
        String deptName = uid;
        
        Department dept = this.findDepartment_uid(uid);
        if( dept != null ){
            deptName = dept.getFullName();
        }else{
            if( this.EnterpriseList != null ){
               for(int i=0; i<this.EnterpriseList.size(); i++){
                   Enterprise e = (Enterprise)this.EnterpriseList.get(i);
                   if( e != null && e.Id != null && uid.equals(e.Id) ){
                       deptName = e.Name;
                       break;
                   }
               }
            }
        }
        
        return deptName;
    }
	
	/**
	 * Standalone entry point that loads a fixed local file and looks up one department path; the
	 * result is discarded.
	 */
	public static void main(String[] args){
		OrgMain org = new OrgMain();
		String sFile = "E:\\turbomail\\conf\\organization.xml";
		org.initfromfile(sFile);
		Department d = org.findDepartment("/e01/01d02/01d05");
		String s = d.getFullId();
		s = "";
	}
	
	/**
	 * Held for the whole of run, so two refresh threads never rebuild at the same time.
	 */
	private static Object locObjThread = new Object();
	/**
	 * Set while a refresh thread is inside run; getOrgMain reads it to avoid starting another
	 * thread while one is working.
	 */
	private static boolean m_bHasRefreshThread = false;
	/**
	 * Builds the new tree into a separate object and only then swaps it into m_CacheOrgMain, so
	 * readers never see a half-filled list. The file time is re-read here, and the rebuild is
	 * skipped when it is not newer than the recorded one, for instance because save has already
	 * recorded its own write.
	 */
	public void run(){
		synchronized(locObjThread){
			m_bHasRefreshThread = true;
			String strFile = MailMain.s_config.getOrganizationFile();
			File f = new File(strFile);
			long lModifyTime = 0;
			if( f.exists() ) lModifyTime = f.lastModified();
			if( lModifyTime > m_lOrgMainFile_ModifyTime ){
				System.out.println("refresh org");
				OrgMain orgmain = null;
				orgmain = new OrgMain();
				orgmain.initfromfile(strFile);
				m_CacheOrgMain = orgmain;
				m_lOrgMainFile_ModifyTime = lModifyTime;
			}
			m_bHasRefreshThread = false;
		}
	}

	/**
	 * Forces a reload from the file regardless of timestamps or data mode. The existing cached
	 * object is refilled in place rather than replaced, so every holder of the cache sees the new
	 * data, and both the database marker and the file timestamp are updated afterwards.
	 */
	public static OrgMain getOrgMainFresh(){
	    String strFile = MailMain.s_config.getOrganizationFile();
	    OrgMain orgmain = null;
	    synchronized(locObjGetSave){
	        orgmain = m_CacheOrgMain;
	        if( orgmain == null  ){
                orgmain = new OrgMain();
            }else{
                orgmain.EnterpriseList.clear();
            }
	        File f = new File(strFile);
            orgmain.initfromfile(strFile);
            m_CacheOrgMain = orgmain;
            org_lastModifyTime = new Date().getTime();
            long lModifyTime = 0;
            // The timestamp is read after the load, so a write that lands between the load and
            // this read is recorded as already seen and is not picked up by getOrgMain.
            if( f.exists() ) lModifyTime = f.lastModified();
            m_lOrgMainFile_ModifyTime = lModifyTime;
	    }
	    return orgmain;
	}
	
	/**
	 * Returns the shared tree and decides how it may be reloaded. With a non-empty
	 * AddressList.dataType the tree is loaded from the database once and then always served from
	 * cache. In file mode the first load happens synchronously in the caller's thread; once that
	 * has happened, a newer file only starts a background refresh and the caller still gets the
	 * old tree. Example: recorded time 1000, file time 2000, so the old cache is returned and a
	 * thread starts; after it finishes the recorded time is 2000 and later calls reload nothing.
	 */
	public static OrgMain getOrgMain(){
		String strFile = MailMain.s_config.getOrganizationFile();
		OrgMain orgmain = null;
		
		synchronized(locObjGetSave){
			orgmain = m_CacheOrgMain;
			if( AddressList.dataType != null && !"".equals(AddressList.dataType) ){
				if( org_lastModifyTime == -1 ){
                    if( orgmain == null  ){
                        orgmain = new OrgMain();
                    }else{
                        orgmain.EnterpriseList.clear();
                    }
                    orgmain.initfromdatabase();
                    m_CacheOrgMain = orgmain;
                    org_lastModifyTime = new Date().getTime();
                }else {
                    orgmain = m_CacheOrgMain; //only get cache's 
                }
			}else{
				File f = new File(strFile);
				long lModifyTime = 0;
				// A missing file gives a time of 0, which is still greater than the initial -1, so
				// the first call attempts a load even without a file and then records 0, after
				// which no reload happens until the file appears.
				if( f.exists() ) lModifyTime = f.lastModified();
				if( lModifyTime > m_lOrgMainFile_ModifyTime ){
					if( m_lOrgMainFile_ModifyTime == -1 ){
						if( orgmain == null  ){
							orgmain = new OrgMain();
						}else{
							orgmain.EnterpriseList.clear();
						}
						orgmain.initfromfile(strFile);
						m_CacheOrgMain = orgmain;
						m_lOrgMainFile_ModifyTime = lModifyTime;
					}else{
						orgmain = m_CacheOrgMain;
						// While a refresh thread is running, further calls just return the current
						// cache instead of starting a second thread.
						if( !m_bHasRefreshThread ){
							OrgMain orgmainThread = new OrgMain();
							Thread tRefresh = new Thread(orgmainThread);
							tRefresh.start();
						}
					}
				}else{
					orgmain = m_CacheOrgMain;
				}
			}
		}
		return orgmain;
	}
	
	/**
	 * Produces the organisation XML with a declaration in SysConts.New_FileCharSet and one
	 * serialized enterprise per entry, in list order. That order is the one left by sorting or by
	 * move, and save writes exactly this text.
	 */
	public StringBuffer getXML(){
		StringBuffer sbRet = new StringBuffer();
		sbRet.append("<?xml version=\"1.0\" encoding=\"" + SysConts.New_FileCharSet + "\"?>\r\n");	
		sbRet.append("<organization>");
		Enterprise tempEnterprise = null;
		int iSize = EnterpriseList.size();
		for(int i = 0; i < iSize; i++)
		{
			tempEnterprise = (Enterprise)EnterpriseList.get(i);
			sbRet.append("\r\n");
			sbRet.append(tempEnterprise.getXML());
			sbRet.append("\r\n");
		}
		sbRet.append("</organization>");
		return sbRet;
	}
	
	/**
	 * Clears both the enterprise list and the id-to-name table, then replaces the list object with
	 * the one returned for root "/" and type "enterprise", passing this instance along to the
	 * manager.
	 */
	public void initfromdatabase() {
	    this.EnterpriseList.clear();
        this.m_hsDepartmentId_Name.clear();
	    this.EnterpriseList = EnterpriseManagerImpl.getInstance().findEnterpriseByPid("/", "enterprise", this);
    }
	
	/**
	 * Fills the tree from the XML file. Open return code 7 is logged as an empty file and returns
	 * at once with empty lists. Any other positive code is retried after a one-second sleep: the
	 * check happens before the counter is incremented, so there are up to five opens and four
	 * sleeps before giving up, again with empty lists.
	 */
	public void initfromfile(String strOrgFile)
	{
		EnterpriseList.clear();
		m_hsDepartmentId_Name.clear();
		m_File = strOrgFile;
		int iRetOpen = 0;
		ConfParam tempCF = new ConfParam();
		int iTryTimes = 0;
		while(true)
		{
			iRetOpen = tempCF.Open(strOrgFile) ;
			if( iRetOpen == 7 ){
				System.out.println("orgmain initfromfile empty:" + strOrgFile);
				return;
			}
			if( iRetOpen > 0 )
			{
				System.out.println("orgmain initfromfile error:" + strOrgFile);
				if( iTryTimes > 3 ) return ;
				try{ Thread.sleep(1000); }catch(Exception e){}
				iTryTimes ++;
			}
			else
				break;
		}
		
		// Every organization.enterprise element is parsed, and the enterprises are then sorted
		// with Enterprise_SortNo_Comparator, which sets the order that getXML writes and that the
		// tree shows.
		Vector v = tempCF.GetParamVt("organization.enterprise");
		Param tempParam = null;
		Enterprise e = null;
		Enumeration xenum = v.elements();
		String strTemp = "";
		while(xenum.hasMoreElements())
		{
			tempParam =  (Param)xenum.nextElement();
			e = parseEnterprise(tempParam);
			if( e != null ) EnterpriseList.add(e);
		}
		Enterprise_SortNo_Comparator ec = new Enterprise_SortNo_Comparator();
		Collections.sort(EnterpriseList, ec);	
	}
	/**
	 * Copies the enterprise attributes, converting the numeric ones with Util.getInt4String.
	 * receivecond defaults to "all" when the sub-element is absent. Only child elements named
	 * "department" become departments, and the others are ignored. The top-level departments are
	 * sorted by the department comparator once all of them are parsed.
	 */
	private Enterprise parseEnterprise(Param curParam)
	{
		int iSize = curParam.alSubParam.size();
		Enterprise e = new Enterprise();
		
		e.Name 				= (String)curParam.Attributes.get("name");
		e.Id 				= (String)curParam.Attributes.get("id");
		e.SortNo 			= Util.getInt4String((String)curParam.Attributes.get("sortno"));
		e.iMaxUsers			= Util.getInt4String((String)curParam.Attributes.get("maxusers"));
		e.iMaxMailboxSize  	= Util.getInt4String((String)curParam.Attributes.get("maxmailboxsize"));
		e.MailAddress 		= (String)curParam.Attributes.get("mailaddress");
		
		Param subParam = null;
		
		e.receivecond = curParam.getSubParamString("receivecond");
		if( e.receivecond == null ) e.receivecond = "all";
		
		e.binddomain = curParam.getSubParamString("binddomain");
		
		subParam = null;
		for(int k = 0; k < iSize; k++)
		{
			subParam = (Param) curParam.alSubParam.get(k);
			if( subParam.ElementName.equals("department") )
			{
				Department subDepartment = parseDepartment(subParam,e,null);
				if( subDepartment != null ) e.DepartmentList.add(subDepartment);
			}
		}
		Department_SortNo_Comparator ec = new Department_SortNo_Comparator();
		Collections.sort(e.DepartmentList, ec);	
		return e;
	}
	/**
	 * The enterprise and parent links are assigned before getFullId and getFullName are called,
	 * and each child is built with d as its parent, so every department at every depth is linked
	 * upward before its own table entry is made. Both receive conditions default to "all", and
	 * notshowxmpp comes from Util.getBool4String on the optional sub-element.
	 */
	private Department parseDepartment(Param curParam, Enterprise parentE,Department parentD)
	{
		int iSize = curParam.alSubParam.size();
		Department d = new Department();
		
		d.m_Enterprise = parentE;
		d.m_ParentDepartment = parentD;
		
		d.Name 				= (String)curParam.Attributes.get("name");
		d.Id 				= (String)curParam.Attributes.get("id");
		d.MailAddress 		= (String)curParam.Attributes.get("mailaddress");
		d.SortNo 			= Util.getInt4String((String)curParam.Attributes.get("sortno"));
		d.iMaxUsers	   	 	= Util.getInt4String((String)curParam.Attributes.get("maxusers"));
		d.iMaxMailboxSize  	= Util.getInt4String((String)curParam.Attributes.get("maxmailboxsize"));
		
		d.receivecond = curParam.getSubParamString("receivecond");
		if( d.receivecond == null ) d.receivecond = "all";
		
		d.receivecond_xmpp = curParam.getSubParamString("receivecond_xmpp");
		if( d.receivecond_xmpp == null ) d.receivecond_xmpp = "all";
		
		String strTemp = curParam.getSubParamString("notshowxmpp");
		
		d.notshowxmpp = Util.getBool4String(strTemp);
		
		/**
		 * m_hsDepartmentId_Name存放fullid-fullname对照表
		 */
		String strFullId = d.getFullId();
		String strFullName = d.getFullName();
		// Every department at every depth adds one entry; a second department with the same full
		// id overwrites the earlier name, as Hashtable.put replaces existing keys.
		m_hsDepartmentId_Name.put(strFullId, strFullName);
		
		Param subParam = null;
		for(int k = 0; k < iSize; k++)
		{
			subParam = (Param) curParam.alSubParam.get(k);
			if( subParam.ElementName.equals("department") )
			{
				Department subDepartment = parseDepartment(subParam,parentE,d);
				if( subDepartment != null ) d.DepartmentList.add(subDepartment);
			}
		}		
		
		// Children are sorted only after all of them are parsed and recursively built, so the sort
		// runs bottom-up through the tree.
		Department_SortNo_Comparator ec = new Department_SortNo_Comparator();
		Collections.sort(d.DepartmentList, ec);	
		return d;
	}
	
	/**
	 * Writes the tree back to m_File. The backup step runs once per call: the current file is
	 * copied to m_File + ".bk" only when it is larger than the existing backup, or when there is
	 * no backup, which counts as size 0. Example: file 5 KB and backup 4 KB, so the backup is
	 * replaced; file 3 KB, so the backup is kept. A write that throws is retried with no pause, up
	 * to four attempts in all.
	 */
	public void save()
	{
		boolean bBK = false;
		int iTryTimes = 0;
		while(true)
		{
			try
			{
				File f = new File(m_File);
				if( bBK == false )
				{
					long lOldSize = 0;
					long lNewSize = 0;
					if( f.exists() ) lNewSize = f.length();
					
					String backupfile = m_File + ".bk";
					File fbk = new File(backupfile);
					if( fbk.exists() ) lOldSize = fbk.length();
					if( lNewSize > lOldSize )
					{
						if( fbk.exists() ) fbk.delete();
						if( f.exists() ) Util.copyFile(f,fbk);
					}
					// Set only after the backup step completes, so an exception thrown during
					// backup repeats the backup on the next attempt, while a failed write does not
					// copy the file again.
					bBK = true;
				}
		
				f = new File(m_File);
				String strContent = (getXML()).toString();
				// Serializing happens outside the lock, and only the file write and the timestamp
				// update are done under locObjGetSave, so a concurrent getOrgMain cannot read the
				// timestamp between the two.
				synchronized(locObjGetSave){
					Util.lockWrite(m_File,strContent.getBytes(SysConts.New_FileCharSet));
					// our own write needs no refresh from the file (a refresh thread would
					// bring back an older read of it)
					if( this == m_CacheOrgMain ) m_lOrgMainFile_ModifyTime = new File(m_File).lastModified();
				}
				break;
			}
			catch(Exception e){e.printStackTrace(); if( ++iTryTimes > 3 ) break;}
		}
	}
	
	/**
	 * Only the first path segment matters: "/e01/d02" and "e01" both match the enterprise whose Id
	 * is "e01", and slashes at either end are trimmed first.
	 */
	public Enterprise findEnterprise(String id)
	{
		if( id == null ) return null;
		id = StringUtil.supertrim(id, "/");
		String[] strs = id.split("/");
		if( strs.length == 0 ) return null;
		int iSize = this.EnterpriseList.size();
		Enterprise e = null;
		for(int i = 0; i < iSize; i++)
		{
			e = (Enterprise) EnterpriseList.get(i);
			if( e.Id.equals(strs[0]) ) return e; 
		}
		return null; 
	}
	
	/**
	 * Same first-segment matching as findEnterprise, but against Name, so "Acme/Sales" finds the
	 * enterprise named "Acme".
	 */
	public Enterprise findEnterprise_byName(String name)
	{
		if( name == null ) return null;
		name = StringUtil.supertrim(name, "/");
		String[] strs = name.split("/");
		if( strs.length == 0 ) return null;
		int iSize = this.EnterpriseList.size();
		Enterprise e = null;
		for(int i = 0; i < iSize; i++)
		{
			e = (Enterprise) EnterpriseList.get(i);
			if( e.Name.equals(strs[0]) ) return e; 
		}
		return null; 
	}
	
	/**
	 * Compares trimmed ids and, when more than one enterprise matches, removes only the last
	 * match. Example: ids [a, b, a] lose index 2 and keep one "a"; a single match is left in
	 * place, and three matches leave two. The change is not saved.
	 */
	public void delEnterprise_byId(String id) {
        int iSize = this.EnterpriseList.size();
        Enterprise e = null;
        int last = 0;
        int isExist = 0;
        for(int i = 0; i < iSize; i++)
        {
            e = (Enterprise) EnterpriseList.get(i);
            if( e.Id.trim().equals(id.trim()) ){ 
                last = i;
                isExist++;
            }
        }
        
        if( isExist > 1 ){
            this.EnterpriseList.remove(last);
        }
    }
	
	/**
	 * Hands the caller's table to each top-level department's own getDepartmentIds, which handles
	 * the recursion; a null table does nothing.
	 */
	public void getDepartmentIds(Hashtable hsIds)
	{
		if( hsIds == null ) return;
		int iSize = this.EnterpriseList.size();
        int itemp = 0;
		Enterprise e = null;
		for(int i = 0; i < iSize; i++)
		{
			e = (Enterprise) EnterpriseList.get(i);
			ArrayList alD = e.DepartmentList;
			Department d = null;
			itemp = alD.size();
			for(int k = 0; k < itemp; k++)
			{
				d = (Department)alD.get(k);
				if( d != null )
					d.getDepartmentIds(hsIds);
			}
		}
	}
	
	/**
	 * Same traversal as getDepartmentIds, filling the caller's table through each top-level
	 * department's getDepartmentFullNames.
	 */
	public void getDepartmentFullNames(Hashtable hsIds)
	{
		if( hsIds == null ) return;
		int iSize = this.EnterpriseList.size();
		Enterprise e = null;
		for(int i = 0; i < iSize; i++)
		{
			e = (Enterprise) EnterpriseList.get(i);
			ArrayList alD = e.DepartmentList;
			Department d = null;
            int idSize = alD.size();
			for(int k = 0; k < idSize; k++)
			{
				d = (Department)alD.get(k);
				if( d != null ) d.getDepartmentFullNames(hsIds);
			}
		}
	}	
	
	/**
	 * Needs an enterprise name plus at least one department name, as in "Acme/Sales/East", so an
	 * enterprise-only path returns null. strs[1] is matched among the enterprise's top-level
	 * departments, and the remaining names from index 2 are resolved by findSubDepartment_byName
	 * on that department.
	 */
	public Department findDepartment_byName(String name)
	{
		if( name == null ) return null;
		name = StringUtil.supertrim(name, "/");
		String[] strs = name.split("/");
		if( strs.length <= 1 ) return null;
		//find enterprise
		int iSize = this.EnterpriseList.size();
		Enterprise e = null;
		for(int i = 0; i < iSize; i++)
		{
			e = (Enterprise) EnterpriseList.get(i);
			if( e.Name.equals(strs[0]) ) break;
			e = null;
		}
		if( e == null ) return null;
		//find department
		ArrayList alD = e.DepartmentList;
		Department d = null;
		for(int i = 1; i < strs.length; i++)
		{
			iSize = alD.size();
			for(int k = 0; k < iSize; k++)
			{
				d = (Department)alD.get(k);
				if( d.Name.equals(strs[1]) )
				{
					return d.findSubDepartment_byName(strs,2);
				}
			}
		}
		return null;
	}
	
	/**
	 * Same shape as findDepartment_byName but on ids. Example: "/e01/01d02/01d05" splits into
	 * [e01, 01d02, 01d05]; e01 selects the enterprise, 01d02 the top-level department, and
	 * findSubDepartment(strs, 2) resolves 01d05 below it. A path with only the enterprise id
	 * returns null.
	 */
	public Department findDepartment(String id)
	{
		if( id == null ) return null;
		id = StringUtil.supertrim(id, "/");
		String[] strs = id.split("/");
		if( strs.length <= 1 ) return null;
		//find enterprise
		int iSize = this.EnterpriseList.size();
		Enterprise e = null;
		for(int i = 0; i < iSize; i++)
		{
			e = (Enterprise) EnterpriseList.get(i);
			if( e.Id.equals(strs[0]) ) break;
			e = null;
		}
		if( e == null ) return null;
		//find department
		ArrayList alD = e.DepartmentList;
		Department d = null;
		for(int i = 1; i < strs.length; i++)
		{
			iSize = alD.size();
			for(int k = 0; k < iSize; k++)
			{
				d = (Department)alD.get(k);
				if( d.Id.equals(strs[1]) )
				{
					return d.findSubDepartment(strs,2);
				}
			}
		}
		return null;
	}
	
	/**
	 * Splits on commas or semicolons and keeps only ids that resolve, so "/e1/d1;/e1/x" gives one
	 * department if x does not exist; null input gives an empty list.
	 */
	public ArrayList findDepartment_al(String ids)
	{
		ArrayList alRet = new ArrayList();
		if( ids == null ) return alRet;
		String[] strids = ids.split("[,;]");
		if( strids == null ) return alRet;
		Department d = null;
		for(int i = 0; i < strids.length; i++)
		{
			d = findDepartment(strids[i]);
			if( d != null ) alRet.add(d);
		}
		return alRet;
	}
	
	/**
	 * Joins the full names of the ids that resolve with ";". It returns "" when none resolve and
	 * null only for null input.
	 */
	public String findDepartment_strs(String ids)
	{
		if( ids == null ) return null;
		String[] strids = ids.split("[,;]");
		if( strids == null ) return null;
		String strRet = "";
		Department d = null;
		for(int i = 0; i < strids.length; i++)
		{
			d = findDepartment(strids[i]);
			if( d != null )
			{
				if( strRet.equals("") )
				{
					strRet = d.getFullName();
				}
				else
				{
					strRet += ";" + d.getFullName();
				}
			}
		}
		return strRet;
	}
	
	/**
	 * Clears aliases tied to the department's full id and then recurses depth-first into every
	 * descendant, so a whole subtree is cleared from one call.
	 */
	private void delDepartmentAlias(AliasList al, Department d)
	{
		if( al == null || d == null ) return;
		al.clearAliasbyUseraccount(d.getFullId());
		
		int iSize = d.DepartmentList.size();
		Department tempD = null;
		for(int i = 0; i < iSize; i++)
		{
			tempD = (Department)d.DepartmentList.get(i);
			delDepartmentAlias(al, tempD);
		}				
	}
	
	public void changeDepartmentBelong(String strOldFullId, String strNewParentFullId)
	{
	}
	/**
	 * 删除部门
	 * @param strFullId 部门的fullid
	 */
	public void delDepartment(String strFullId)
	{
		// Deletes a department found by full id. In auth type 4 each child is first deleted
		// through a recursive call, each doing its own logging and persisting, and
		// LDAPUtil.addelDept is then called for this department. The department is then detached
		// from its parent department's list, or from its enterprise's list if it is top-level.
		// Aliases for the subtree are cleared and saved, with errors ignored, and org users under
		// its full id are removed. Finally the change is persisted.
		Department d = findDepartment(strFullId);
		if( d == null ) return;
		
		//根据认证方式对ldap进行操作
		if( ServerConf.i_AUTHTYPE == 4 )
		{
			//对于ldap同时删除部门及子部门
			List dl = d.getChildrenDepartment();
			int iSize = dl.size();
			Department dept = null;
			for( int i=0;i<iSize;i++)
			{
				dept=(Department)dl.get(i);
				delDepartment(dept.getFullId());
			}
			//从LDAP中删除部门
			LDAPUtil.addelDept(d);
		}
		
		if( ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE )
		{
			MailMain.s_log.log("0",2,12770,"删除部门(名称:" + d.getFullName() + ")");
		}
		else
		{
			MailMain.s_log.log("0",2,12770,"delete department(name:" + d.getFullName() + ")");
		}
		if( d.m_ParentDepartment != null )
		{
			d.m_ParentDepartment.DepartmentList.remove(d);
		}
		else
		{
			d.m_Enterprise.DepartmentList.remove(d);
		}
		
		AliasList al = AliasList.getAliasList();
		delDepartmentAlias(al,d);
		// A failure to save the alias list is swallowed so that user removal and persisting still
		// run.
		try{ 
		    if( al != null )
		        al.save();
		}catch(Exception e){
		    
		}
		OrgUserList oul = OrgUserList.getOrgUserList();
		if( oul != null )
		{
			oul.delUsers(d.getFullId());
		}
		
		String dataType = AddressList.dataType;
		// Only the exact value "database" selects the manager deletion; null, empty or any other
		// value saves the file instead.
		if( dataType != null && !"".equals(dataType) && "database".equals(dataType) ){
		    EnterpriseManagerImpl.getInstance().deleteDepartment(d.Id, d.type);
		}else{
		    save();
		}
	}
	public void delDepartment_byFullName(String strFullName)
	{
		// Resolves the department by a name path instead of an id. Unlike delDepartment, this ends
		// with save() whatever AddressList.dataType holds.
		Department d = findDepartment_byName(strFullName);
		if( d == null ) return;
		
		//根据认证方式对ldap进行操作
		if( ServerConf.i_AUTHTYPE == 4 )
		{
			//从LDAP中删除部门
			delDepartment(d.getFullId());
		}
		
		if( ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE )
		{
			MailMain.s_log.log("0",2,12772,"删除部门(部门名称:" + d.getFullName() + ")");
		}
		else
		{
			MailMain.s_log.log("0",2,12772,"delete department(name:" + d.getFullName() + ")");
		}
		if( d.m_ParentDepartment != null )
		{
			d.m_ParentDepartment.DepartmentList.remove(d);
		}
		else
		{
			d.m_Enterprise.DepartmentList.remove(d);
		}
		
		AliasList al = AliasList.getAliasList();
		delDepartmentAlias(al,d);
		try{ if( al != null )al.save(); }catch(Exception e){}
		
		OrgUserList oul = OrgUserList.getOrgUserList();
		if( oul != null )
		{
			oul.delUsers(d.getFullId());	
		}
		save();
	}
	public void delDepartment_byUid(String strEnterpriseName,String uid)
	{
		// The enterprise is matched by name and the department by uid inside that enterprise only;
		// either miss returns without changes. Persisting is always through save().
		Enterprise e = findEnterprise_byName(strEnterpriseName);
		if( e == null ) return;
		Department d = e.findDepartment_byUid(uid);
		if( d == null ) return;
		
		//根据认证方式对ldap进行操作
		if( ServerConf.i_AUTHTYPE == 4 )
		{
			//从LDAP中删除部门
			delDepartment(d.getFullId());
		}
		
		if( ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE )
		{
			MailMain.s_log.log("0",2,12773,"删除部门(部门名称:" + d.getFullName() + ")");
		}
		else
		{
			MailMain.s_log.log("0",2,12773,"delete department(name:" + d.getFullName() + ")");
		}
		if( d.m_ParentDepartment != null )
		{
			d.m_ParentDepartment.DepartmentList.remove(d);
		}
		else
		{
			d.m_Enterprise.DepartmentList.remove(d);
		}
		
		AliasList al = AliasList.getAliasList();
		delDepartmentAlias(al,d);
		try{ if( al != null )al.save(); }catch(Exception e1){}
		
		OrgUserList oul = OrgUserList.getOrgUserList();
		if( oul != null )
		{
			oul.delUsers(d.getFullId());	
		}
		save();
	}
	/**
	 * 删除组织机构
	 * @param strFullId
	 */
    public void delEnterprise(String strFullId)
    {
        // The enterprise is found from the first segment of the given path. The log entry is
        // written while the enterprise still exists.
        Enterprise e = findEnterprise(strFullId);
        if( e == null ) return;

        if( ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE )
        {
            MailMain.s_log.log("0",2,12790,"删除组织(名称:" + e.Name + ")");
        }
        else
        {
            MailMain.s_log.log("0",2,12790,"del enterprise(name:" + e.Name + ")");
        }

        Department d = null;
        AliasList al = AliasList.getAliasList();
        for(int i = 0; i < e.DepartmentList.size(); i++)
        {
            d = (Department) e.DepartmentList.get(i); 
            delDepartmentAlias(al,d);
            
            if( ServerConf.i_AUTHTYPE == 4 )
            {
                delDepartment(d.getFullId());
                // In auth type 4 delDepartment removes the department from e.DepartmentList, so
                // the index is stepped back to stay on the element that moved into its place.
                // Example: [d1, d2] with i=0 deletes d1 and leaves [d2]; i goes to -1 and then
                // back to 0, so d2 is processed next.
                i--;
            }
        }
        this.EnterpriseList.remove(e);

        // Clears aliases tied to the enterprise's own full id in addition to those of its
        // departments cleared above; any exception here is ignored so that user removal and
        // persisting still run.
        try{ al.clearAliasbyUseraccount(e.getFullId()); if( al != null )al.save(); }catch(Exception e1){}
        
        OrgUserList oul = OrgUserList.getOrgUserList();
        if( oul != null )
        {
            oul.delUsers(e.getFullId());    
        }
        
        // Uses the same data-mode switch as delDepartment: the manager deletes by enterprise Id
        // and type in database mode, and save() writes the file otherwise.
        String dataType = AddressList.dataType;
        if( dataType != null && !"".equals(dataType) && "database".equals(dataType) ){
            String uid = strFullId.substring(strFullId.lastIndexOf("/")+1);
            EnterpriseManagerImpl.getInstance().deleteEnterprise(e.Id, e.type);
        }else{
            save();
        }
    }
	public void delEnterprise_byName(String strName)
	{
		// Name-based variant of delEnterprise that always persists through save() and does not
		// clear aliases for the enterprise's own full id.
		Enterprise e = findEnterprise_byName(strName);
		if( e == null ) return;
		
		//记录日志,在删除之前
		if( ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE )
		{
			MailMain.s_log.log("0",2,12791,"删除组织(名称:" + e.Name + ")");
		}
		else
		{
			MailMain.s_log.log("0",2,12791,"del enterprise(name:" + e.Name + ")");
		}
		
		Department d = null;
		AliasList al = AliasList.getAliasList();
		for(int i = 0; i < e.DepartmentList.size(); i++)
		{
			d = (Department) e.DepartmentList.get(i); 
			delDepartmentAlias(al,d);
			
			//从LDAP中删除所有部门，删除部门会把它移出列表，所以i--
			if( ServerConf.i_AUTHTYPE == 4 )
			{
				delDepartment(d.getFullId());
				i--;
			}
		}
		
		this.EnterpriseList.remove(e);
		
		try{ if( al != null )al.save(); }catch(Exception e1){}
		
		OrgUserList oul = OrgUserList.getOrgUserList();
		if( oul != null )
		{
			oul.delUsers(e.getFullId());	
		}
		save();
	}
	
	/**
	 * Works on the shared cached tree and returns 2 when an enterprise with that name already
	 * exists, or 0 after adding one. The new enterprise gets a generated id from Util.getSNO, its
	 * name as description, and -1 for both limits. It is appended at the end of the list
	 * regardless of SortNo and written with save().
	 */
	public static int addEnterprise(String ename)
	{
		OrgMain org = OrgMain.getOrgMain();
		Enterprise testE = org.findEnterprise_byName(ename);
		if( testE != null ) return 2;
		
		if( ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE )
		{
			MailMain.s_log.log("0",2,12791,"增加组织(名称:" + ename + ")");
		}
		else
		{
			MailMain.s_log.log("0",2,12791,"add enterprise(name:" + ename + ")");
		}
		
		Enterprise e = new Enterprise();
		e.Id   = Util.getSNO();
		e.Name = ename;
		e.Desc = ename;
		e.iMaxMailboxSize = -1;
		e.iMaxUsers = -1;
		org.EnterpriseList.add(e);
		
		org.save();
		return 0;
	}
	
	/**
	 * Returns 3 when the enterprise name is unknown, 2 when that enterprise already has a
	 * department found by findSubDepartment_byName, or 0 after adding a new top-level department
	 * with a generated id and -1 limits. The new department is not added to m_hsDepartmentId_Name,
	 * so getDepartmentFullName only knows it after the tree is loaded again.
	 */
	public static int addDepartment(String ename, String dname)
	{
		OrgMain org = OrgMain.getOrgMain();
		Enterprise e = org.findEnterprise_byName(ename);
		if( e == null ) return 3;
		
		Department d = e.findSubDepartment_byName(dname);
		if( d != null ) return 2;
		
		if( ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE )
		{
			MailMain.s_log.log("0",2,12791,"增加部门(组织名称:" + ename + " 部门名称:" + dname + ")");
		}
		else
		{
			MailMain.s_log.log("0",2,12791,"add department(enterprisename:" + ename + " departmentname:" + dname + ")");
		}
		
		Department curD = new Department();
		curD.Id = Util.getSNO();
		curD.Name = dname;
		curD.Desc = dname;
		curD.m_Enterprise = e;
		curD.iMaxMailboxSize = -1;
		curD.iMaxUsers = -1;
		e.DepartmentList.add(curD);
		
		org.save();
		return 0;
	}	
	/**
	 * Searches the enterprises in list order, and the first one whose findDepartment_byUid matches
	 * wins, so a uid repeated across enterprises resolves to the earliest enterprise.
	 */
	public Department findDepartment_uid(String uid)
	{
		int iSize = this.EnterpriseList.size();
		Enterprise e = null;
		Department d = null;
		for(int i = 0; i < iSize; i++)
		{
			e = (Enterprise) EnterpriseList.get(i);
			d = e.findDepartment_byUid(uid);
			if( d != null ) return d;
		}
		return null;
	}
	
	/**
	 * Returns the full id of the department with that uid inside the enterprise named by the first
	 * segment of enterpriseId, or null when either lookup fails.
	 */
	public String getFirstDepartmentFullId(String enterpriseId, String departmentId)
	{
		Enterprise e = findEnterprise(enterpriseId);
		if( e == null ) return null;
		Department d = e.findDepartment_byUid(departmentId);
		if( d == null ) return null;
		return d.getFullId();
	}

	/**
	 * Swaps an enterprise or department with its neighbour in the same list: a negative iMoveTo
	 * moves it up, and any other value moves it down. The last "/" decides the kind: "/e01" has it
	 * at index 0 and is an enterprise, while "/e01/d02" has it at index 4 and is the department
	 * "d02". Input with no slash gives an empty sid and goes to the department lookup.
	 */
	public void move(String fullid, int iMoveTo){
		int iIndex = fullid.lastIndexOf("/") ;
		boolean bEnterprise = false;
		if( iIndex == 0 ) bEnterprise = true;
		String sid = "";
		if( iIndex != -1 ) sid = fullid.substring(iIndex+1);
		String dataType = AddressList.dataType;
        
		Department d = null;
		Enterprise e = null;
		if( bEnterprise ){
			e = this.findEnterprise(fullid);
		}else{
			 d = this.findDepartment(fullid);
		}
		if( d != null ){
			ArrayList alDepartmentList = null;
			if( d.m_ParentDepartment != null )
				alDepartmentList = d.m_ParentDepartment.DepartmentList;
			else
				alDepartmentList = d.m_Enterprise.DepartmentList;
			if(alDepartmentList == null)return;
			int iCurKey = -1;
			int iSize = alDepartmentList.size();
			Department tempOrgaddr = null;
			Department curOrgaddr = null;
			Department prevAddr = null;
			int iPrevKey = -1;
			Department nextAddr = null;
			int iNextKey = -1;
			// Tracks the last sibling before the target and the first sibling after it, and stops
			// as soon as the neighbour needed for the direction is known. Example: [A, B, C] with
			// B moved up: A is recorded as previous at 0, B is found at 1, the loop breaks, and
			// the swap gives [B, A, C]. An iMoveTo of 0 never breaks early, so the later sibling
			// recorded ends up being the last one in the list.
			for(int k = 0; k < iSize; k++)
			{
				tempOrgaddr = (Department)alDepartmentList.get(k);
				if( !tempOrgaddr.Id.equals(sid) )
				{
					if( iCurKey == -1 ){
						prevAddr = tempOrgaddr;
						iPrevKey = k;
					}else{
						nextAddr = tempOrgaddr;
						iNextKey = k;
					}
				}else{
					iCurKey = k;
					curOrgaddr = tempOrgaddr;
				}
				if( (iPrevKey != -1 && iMoveTo < 0 && iCurKey != -1) || (iNextKey != -1 && iMoveTo > 0 && iCurKey != -1)) break;
			}
			if( iCurKey == -1 ) return;
			int iExchangeKey = -1;
			if( iMoveTo < 0 )
				iExchangeKey = iPrevKey;
			else
				iExchangeKey = iNextKey;
			// Moving the first item up or the last item down finds no neighbour and returns
			// without changing or saving anything.
			if( iExchangeKey == -1 )	return ;
			Department tempExchangeOrgaddr = (Department)alDepartmentList.get(iExchangeKey);
			// In database mode the two objects also swap their move values, so the stored ordering
			// matches the swapped list positions before mobileDepartment persists the pair.
			if( dataType != null && !"".equals(dataType) && "database".equals(dataType) ){
			    int tempMoveNumber = tempExchangeOrgaddr.move;
			    tempExchangeOrgaddr.move = curOrgaddr.move;
			    curOrgaddr.move = tempMoveNumber;
			}
			alDepartmentList.set(iCurKey, tempExchangeOrgaddr);
			alDepartmentList.set(iExchangeKey, curOrgaddr);
			if( dataType != null && !"".equals(dataType) && "database".equals(dataType) ){
			    EnterpriseManagerImpl.getInstance().mobileDepartment(tempExchangeOrgaddr,curOrgaddr);
			}else{
			    save();
			}
		}else if( e != null ){
			// Same neighbour scan and swap as the department branch, applied to the top-level
			// enterprise list.
			int iCurKey = -1;
			int iSize = EnterpriseList.size();
			Enterprise tempOrgaddr = null;
			Enterprise curOrgaddr = null;
			Enterprise prevAddr = null;
			int iPrevKey = -1;
			Enterprise nextAddr = null;
			int iNextKey = -1;
			for(int k = 0; k < iSize; k++)
			{
				tempOrgaddr = (Enterprise)EnterpriseList.get(k);
				if( !tempOrgaddr.Id.equals(sid) )
				{
					if( iCurKey == -1 ){
						prevAddr = tempOrgaddr;
						iPrevKey = k;
					}else{
						nextAddr = tempOrgaddr;
						iNextKey = k;
					}
				}else{
					iCurKey = k;
					curOrgaddr = tempOrgaddr;
				}
				if( (iPrevKey != -1 && iMoveTo < 0 && iCurKey != -1) || (iNextKey != -1 && iMoveTo > 0 && iCurKey != -1)) break;
			}
			if( iCurKey == -1 ) return;
			int iExchangeKey = -1;
			if( iMoveTo < 0 )
				iExchangeKey = iPrevKey;
			else
				iExchangeKey = iNextKey;
			if( iExchangeKey == -1 )	return ;
			Enterprise tempExchangeOrgaddr = (Enterprise)EnterpriseList.get(iExchangeKey);
			if( dataType != null && !"".equals(dataType) && "database".equals(dataType) ){
			     int tempMoveNumber = tempExchangeOrgaddr.move;
		         tempExchangeOrgaddr.move = curOrgaddr.move;
		         curOrgaddr.move = tempMoveNumber;
			}
			EnterpriseList.set(iCurKey, tempExchangeOrgaddr);
			EnterpriseList.set(iExchangeKey, curOrgaddr);
			if( dataType != null && !"".equals(dataType) && "database".equals(dataType) ){
			    EnterpriseManagerImpl.getInstance().mobileEnterprise(tempExchangeOrgaddr,curOrgaddr);
			}else{
			    save();
			}
		}
	}
	
	/**
	 * Copies a department subtree into the address book under the folder with the given id.
	 * Nothing happens when that folder is not found; an unknown department still creates a folder,
	 * with a null name and no users.
	 */
	public void addtoAddressbook(UserInfo userinfo, String departmentid, AddressList addresslist, String folderid){
		if( addresslist == null ) return ;
		OrgUserList oul = OrgUserList.getOrgUserList();
		Department dCur = this.findDepartment(departmentid);
		AddressFolder fCur = addresslist.findAddressFolder_id(folderid);
		addtoAddressFolder(addresslist, fCur, oul, dCur);
	}
	
	/**
	 * Creates a subfolder under fCur named after the department, adds the account string of every
	 * org user in that department, and recurses with the new folder as parent, so the folder tree
	 * mirrors the department tree.
	 */
	private void addtoAddressFolder(AddressList addresslist, AddressFolder fCur, OrgUserList oul, Department dCur){
		if( fCur == null || addresslist == null ) return ;
		String folderid = fCur.getFullId();
		
		AddressFolder af = null;
		
		if( dCur == null )
		{
			af = addresslist.addAddressFolder_retfolder(folderid,null,null,false); 
		}
		else
		{
			af = addresslist.addAddressFolder_retfolder(folderid,dCur.Name,null,false);
		}
		
		if( af == null ) return ;
		
		if( dCur == null ) return ;
		ArrayList al = oul.getDepartmentUser(dCur.getFullId());
		
		int iSize = al.size();
		UserAccount ua = null;
		OrgUser ou = null;
		for(int i = 0; i < iSize; i++)
		{
			ou = (OrgUser)al.get(i);
			af.addUsers(ou.UserAccount);
		}
		
		Department tempD = null;
		iSize = dCur.DepartmentList.size();
		for(int i = 0; i < iSize; i++)
		{
			tempD = (Department)dCur.DepartmentList.get(i);
			addtoAddressFolder(addresslist,af,oul,tempD);
		}
	}
	
	/**
	 * Builds an address book as XML with one folder per visible enterprise and nested folders per
	 * visible department; the folder ids are new Util.getSNO values on every call. An enterprise
	 * is visible when it has no bound domain or its lowercased binddomain equals userinfo.domain.
	 */
	public String getAddressbook(UserInfo userinfo)
	{
		AddressList al = new AddressList();
		
		int iSize = this.EnterpriseList.size();
		OrgUserList oul = OrgUserList.getOrgUserList();
		for(int k = 0; k < iSize; k++)
		{
			Enterprise tempE = (Enterprise)this.EnterpriseList.get(k);
			if( tempE.binddomain == null || tempE.binddomain.equals("") || tempE.binddomain.toLowerCase().equals(userinfo.domain) )
			{
				AddressFolder afe = new AddressFolder();
				afe.m_FolderName = tempE.Name;
				afe.m_id = Util.getSNO();
				afe.m_parentFolder = al;
				//get department
				Department tempD = null;
				int iDSize = tempE.DepartmentList.size();
				for(int i = 0; i < iDSize; i++)
				{
					tempD = (Department)tempE.DepartmentList.get(i);
					// A department is skipped when the only-own-departments setting is on and the
					// user is neither a system admin nor an organisation manager and does not
					// belong to it, or when it is bound to a different domain; skipped departments
					// hide their whole subtree.
					if( (!(userinfo.account.isUserType(UserAccount.usertype_SYSTEMADMIN) || userinfo.account.isOrganizationManager())
							&& ServerConf.b_WM_ONLY_SHOW_SUB_ORGLIST == true && !userinfo.account.m_UserDepartments.belongtoDepartment(tempD) )
							|| 	( tempD.binddomain != null && !tempD.binddomain.equals("") && !tempD.binddomain.toLowerCase().equals(userinfo.domain))	 )
						continue; 
					
					AddressFolder afd = new AddressFolder();
					afd.m_FolderName = tempD.Name;
					afd.m_id = Util.getSNO();
					afd.m_parentFolder = afe;
					afe.alAddressFolder.add(afd);
					getAddressbook_addDepartment(oul,userinfo,afd,tempD);
				}
				al.alAddressFolder.add(afe);
			}
		}
		return (al.getXML()).toString();
	}
	
	/**
	 * The department's own mailbox, when set, becomes the first address in its folder. Each org
	 * user follows, filled from the user profile, but only when UserAccountAdmin returns an
	 * account, so users with no account are left out. Child departments are filtered with the same
	 * visibility test as in getAddressbook and added recursively.
	 */
	private void getAddressbook_addDepartment(OrgUserList oul,UserInfo userinfo, AddressFolder af, Department d)
	{
		if( d.MailAddress != null && !d.MailAddress.equals("") )
		{
			Address addr = new Address();
			addr.m_id = Util.getSNO();
			addr.EmailAddress = d.MailAddress;				
			addr.Name = d.Name;
			af.alAddress.add(addr);
		}
		
		ArrayList alOrgUsers = oul.getDepartmentUser(d.getFullId());
		UserAccount ua = null;
		OrgUser ou = null;
		int iASize = alOrgUsers.size();
		for(int j = 0; j < iASize; j++)
		{
			ou = (OrgUser)alOrgUsers.get(j);
			ua = UserAccountAdmin.getUserAccount(ou.UserAccount);
			if( ua != null )
			{
				Address addr = new Address();
				addr.m_id = Util.getSNO();
				addr.EmailAddress = ou.UserAccount;
				addr.Name = ua.m_UserProfile.first_name;
				addr.Telephone = ua.m_UserProfile.telephone;
				addr.Mobile = ua.m_UserProfile.mobile;
				addr.Last_name = ua.m_UserProfile.last_name;
				addr.Employment = ua.m_UserProfile.position;
				addr.Organization = ua.m_UserProfile.organization;
				addr.Address = ua.m_UserProfile.address;
				addr.Postalcode = ua.m_UserProfile.postalcode;
				addr.City = ua.m_UserProfile.city;
				addr.State_province = ua.m_UserProfile.state_province;
				addr.Country = ua.m_UserProfile.country;
				addr.Department = ua.m_UserProfile.department;
				addr.First_name = ua.m_UserProfile.first_name;				
				af.alAddress.add(addr);
			}
		}
		
		Department tempD = null;
		int iDSize = d.DepartmentList.size();
		for(int i = 0; i < iDSize; i++)
		{
			tempD = (Department)d.DepartmentList.get(i);

			if( 	(!(userinfo.account.isUserType(UserAccount.usertype_SYSTEMADMIN) || userinfo.account.isOrganizationManager())
					&& ServerConf.b_WM_ONLY_SHOW_SUB_ORGLIST == true && !userinfo.account.m_UserDepartments.belongtoDepartment(tempD) )
					|| 	( tempD.binddomain != null && !tempD.binddomain.equals("") && !tempD.binddomain.toLowerCase().equals(userinfo.domain))	 
			   )
				continue; 			
			
			AddressFolder afSub = new AddressFolder();
			afSub.m_FolderName = tempD.Name;
			afSub.m_id = Util.getSNO();
			afSub.m_parentFolder = af;
			af.alAddressFolder.add(afSub);
			getAddressbook_addDepartment(oul, userinfo, afSub, tempD);
		}
	}
	
    /**
     * Returns one row per direct child of the department, or per top-level department when the id
     * names an enterprise; the named unit itself gets no row. Each row holds full name, user
     * count, users with a recorded last access, and the rest. Example: 10 users with 7 accesses
     * gives ["Acme/Sales", "10", "7", "3"]. An id that matches neither falls back to the
     * per-enterprise overload.
     */
    public List getOrgUserStatic(String deptFullId, boolean checkSubDept) {
        ArrayList list = new ArrayList();
        OrgUserList oul = OrgUserList.getOrgUserList();
        int usedNumber = 0;
        ArrayList deptList = new ArrayList();
        Department curD = null, tmpDept = null;
        curD = this.findDepartment(deptFullId);
        Enterprise e = this.findEnterprise(deptFullId);
        // The department lookup is tried first because findEnterprise also matches "/e01/d02" by
        // its first segment, while an enterprise-only id such as "/e01" fails findDepartment and
        // falls to the enterprise branch.
        if( curD != null ) deptList = curD.DepartmentList;
        else if( e == null ) return this.getOrgUserStatic(checkSubDept);
        else deptList = e.DepartmentList;
        
        for(int i=0; i<deptList.size(); i++) {
            tmpDept = (Department)deptList.get(i);
            Hashtable hsDepartmentUsers = new Hashtable();
            OrgUser ou = null;
            UserAccount ua = null;
            oul.getDepartmentUsersById_UserAccount(hsDepartmentUsers, tmpDept.getFullId(), checkSubDept);
            int iUserSize = hsDepartmentUsers.size();
            usedNumber = 0;
            String lastAcessTime = "";
            for(Enumeration xenum = hsDepartmentUsers.elements(); xenum.hasMoreElements(); ){
                ua = (UserAccount)xenum.nextElement();
                lastAcessTime = "";
                if( ua != null ){
                    LastAccess la = LastAccess.getLastAccess(ua);
                      if( la.m_dTime != null )
                          lastAcessTime = la.m_dTime.toLocaleString();
                    lastAcessTime = (lastAcessTime==null) ? "":lastAcessTime;
                }
                if( !"".equals(lastAcessTime) ) usedNumber++;
            }
            String[] tmpArr = new String[4];
            tmpArr[0] = tmpDept.getFullName();
            tmpArr[1] = String.valueOf(iUserSize);
            tmpArr[2] = String.valueOf(usedNumber);
            tmpArr[3] = String.valueOf(iUserSize - usedNumber);
            list.add(tmpArr);
        }
        return list;
    }
    
    /**
     * Same statistics as the overload above, but with one row per enterprise, counted from the
     * users under its full id.
     */
    public List getOrgUserStatic(boolean checkSubDept) {
        ArrayList list = new ArrayList();
        OrgUserList oul = OrgUserList.getOrgUserList();
        int usedNumber = 0;
        for(int i=0; i<this.EnterpriseList.size(); i++) {
            String[] tmpArr = new String[4];
            Enterprise e = (Enterprise)this.EnterpriseList.get(i);
            Hashtable hsDepartmentUsers = new Hashtable();
            hsDepartmentUsers.clear();
            oul.getDepartmentUsersById_UserAccount(hsDepartmentUsers, e.getFullId(), checkSubDept);
            int iUserSize = hsDepartmentUsers.size();
            OrgUser ou = null;
            UserAccount ua = null;
            usedNumber = 0;
            String lastAcessTime = "";
            for(Enumeration xenum = hsDepartmentUsers.elements(); xenum.hasMoreElements(); ){
                ua = (UserAccount)xenum.nextElement();
                lastAcessTime = "";
                if( ua != null ){
                    LastAccess la = LastAccess.getLastAccess(ua);
                      if( la.m_dTime != null )
                          lastAcessTime = la.m_dTime.toLocaleString();
                    lastAcessTime = (lastAcessTime==null) ? "":lastAcessTime;
                }
                if( !"".equals(lastAcessTime) ) usedNumber++;
            }
            tmpArr[0] = e.Name;
            tmpArr[1] = String.valueOf(iUserSize);
            tmpArr[2] = String.valueOf(usedNumber);
            tmpArr[3] = String.valueOf(iUserSize - usedNumber);
            list.add(tmpArr);
        }
        return list;
    }
    
    /**
     * Tries the id as a department and then as an enterprise, and returns an empty list when
     * neither matches. The order of users follows Hashtable enumeration and is not defined.
     */
    public List getDeptUserList(String deptFullId, boolean checkSubDept) {
        ArrayList list = new ArrayList();
        OrgUserList oul = OrgUserList.getOrgUserList();
        Department curD = null;
        curD = this.findDepartment(deptFullId);
        Enterprise e = this.findEnterprise(deptFullId);
        if( curD != null ) {
            Hashtable hsDepartmentUsers = new Hashtable();
            oul.getDepartmentUsersById_UserAccount(hsDepartmentUsers, curD.getFullId(), checkSubDept);
            UserAccount ua = null;
            for(Enumeration xenum = hsDepartmentUsers.elements(); xenum.hasMoreElements(); ){
                ua = (UserAccount)xenum.nextElement();
                list.add(ua);
            }
            return list;
            
        } else {
            if( e != null ) {
                return getOrgUserList(e, checkSubDept);
            }
        }
        return list;
    }
    
    /**
     * 获取用户列表
     * @param e
     * @param checkSubDept
     */
    public List getOrgUserList(Enterprise e, boolean checkSubDept) {
        // Collects every account found under the enterprise's full id, including sub-departments
        // when checkSubDept is true, in Hashtable enumeration order.
        ArrayList list = new ArrayList();
        OrgUserList oul = OrgUserList.getOrgUserList();
        Hashtable hsDepartmentUsers = new Hashtable();
        hsDepartmentUsers.clear();
        oul.getDepartmentUsersById_UserAccount(hsDepartmentUsers, e.getFullId(), checkSubDept);
        UserAccount ua = null;
        for(Enumeration xenum = hsDepartmentUsers.elements(); xenum.hasMoreElements(); ){
            ua = (UserAccount)xenum.nextElement();
            list.add(ua);
        }
        return list;
    }
    
	/**
	 * Unions the users of several department or enterprise ids separated by commas or semicolons
	 * into a table whose keys and values are both "user@domain", so a user reached through two ids
	 * appears once. Empty segments, as in "a;;b", are skipped.
	 */
	public Hashtable getOrgUserList(String deptId,boolean checkSubDept)
	{
	    Hashtable hsUserList = new Hashtable();
		String[] orgArr = deptId.split("[,;]");
		ArrayList list = new ArrayList();
		for(int i=0; i<orgArr.length; i++) {
		    list.clear();
	        if( "".equals(orgArr[i]) ) continue; 
		
			/**
			 * 以下为所有用户列表
			 * */
	        list = (ArrayList)this.getDeptUserList(orgArr[i], checkSubDept);
	        UserAccount ua = null;
	        for(int j=0; j<list.size(); j++) {
	            ua = (UserAccount)list.get(j);
	            if( ua != null ) 
	            {
	            	String useraccount = ua.username + "@" + ua.m_domain;
                    hsUserList.put(useraccount, useraccount);
	            }
	        }
	     }  
		return hsUserList;
	}	

    /**
     * Ajax handler for deleting an enterprise or department or moving a department. A missing
     * session or user info fails before any parameter is read. Rights are checked only for
     * requests that would act; for an enterprise deletion the check is made as an enterprise
     * action, which department admins fail. A movetype of "up" moves by -1, any other non-null
     * value by 1, and a missing movetype does nothing. An exception from an action sets statusCode
     * to 1 in the reply.
     */
    public static void getorgTree_Ajax(HttpServletRequest request, HttpServletResponse response ) throws ServletException,IOException 
    {
        MailSession ms = WebUtil.getms(request, response);
        
        if( ms == null ){
            AjaxUtil.ajaxFail(request, response, "info.nologin", null);
            return;
        }
        
        UserInfo userinfo = ms.userinfo;
        if( userinfo == null ) 
        {
            AjaxUtil.ajaxFail(request, response, "info.loginfail", null);
            return;
        }

        String action = request.getParameter("action");
        action = Util.formatRequest(action, MailMain.s_os, SysConts.New_InCharSet);
        if(action == null) action = "";
        
        String enterpriseid = request.getParameter("enterpriseid");
        enterpriseid = Util.formatRequest(enterpriseid,MailMain.s_os, SysConts.New_InCharSet);
        if(enterpriseid == null) enterpriseid = "";
        OrgMain org = OrgMain.getOrgMain();
        Enterprise e = null;
        if( !enterpriseid.equals("") )
        {
            e = org.findEnterprise(enterpriseid);
        }
       
        String departmentid = request.getParameter("departmentid");
        departmentid = Util.formatRequest(departmentid,MailMain.s_os, SysConts.New_InCharSet);
        if(departmentid == null) departmentid = "";
        String subtype = request.getParameter("subtype");
        subtype = Util.formatRequest(subtype,MailMain.s_os, SysConts.New_InCharSet);
        if(subtype == null) subtype = "";

        // The department comes from the departmentid parameter even for enterprise deletion, where
        // it may be null; it is used only for the rights check.
        Department dept = org.findDepartment(departmentid);
        
        boolean bEnterpriseAction = action.equals("delenterprise") && !enterpriseid.equals("");
        if( bEnterpriseAction || ((action.equals("move") || action.equals("deldepartment")) && !departmentid.equals("")) )
        {
        	//判断用户是否能操作该组织架构
        	if( !hasOrgRight(ms.userinfo.account, dept, bEnterpriseAction) ) 
        	{
        		AjaxUtil.ajaxFail(request, response, "info.notright", null);
        		return;
        	}
        }
        
        JSONObject jsonObj = new JSONObject();
        int statusCode=0;
        try
        {
            if( action.equals("delenterprise") && !enterpriseid.equals("") )
            {
                org.delEnterprise(enterpriseid);
            }
            else if( action.equals("deldepartment") && !departmentid.equals("") )
            {
                org.delDepartment(departmentid);
            }
            else if( action.equals("move") )
            {
                String strMovetype = request.getParameter("movetype");
                if( strMovetype != null )
                {
                    if( strMovetype.equals("up") )
                    {
                       org.move(departmentid, -1);
                    }
                    else 
                    {
                        org.move(departmentid, 1);
                    }
                }
            }
        }
        catch(Exception ex)
        {
        	statusCode=1;
            ex.printStackTrace();
            AjaxUtil.ajaxFail(request, response, "info.ajax.fail", null);
        }
        
        try
        {
        	jsonObj.put("statusCode",statusCode);
        }catch(JSONException je)
        {
        	je.printStackTrace();
            AjaxUtil.ajaxFail(request, response, "info.ajax.fail", null);
        }
        
        AjaxUtil.ajaxSuccess(request, response, "info.ajax.success", null, jsonObj);
        return;
    }	
	
	//移动部门
    /**
     * 取移动节点相关信息
     */
    public static void moveorg_Ajax(HttpServletRequest request, HttpServletResponse response ) throws ServletException,IOException 
    {
        // Runs the same actions as getorgTree_Ajax, without catching their exceptions, then
        // returns the whole tree as XML. For users who are not system admins, alDs restricts what
        // ShowLeaf renders: the managed departments for organisation managers, or the user's own
        // departments when the only-own-departments setting is on.
        MailSession ms = WebUtil.getms(request, response);
        
        if( ms == null ){
            AjaxUtil.ajaxFail(request, response, "info.nologin", null);
            return;
        }
        
        UserInfo userinfo = ms.userinfo;
        if( userinfo == null ) 
        {
            AjaxUtil.ajaxFail(request, response, "info.loginfail", null);
            return;
        }

        String action = request.getParameter("action");
        action = Util.formatRequest(action, MailMain.s_os, SysConts.New_InCharSet);
        if(action == null) action = "";
        
        String enterpriseid = request.getParameter("enterpriseid");
        enterpriseid = Util.formatRequest(enterpriseid,MailMain.s_os, SysConts.New_InCharSet);
        if(enterpriseid == null) enterpriseid = "";
        
        String departmentid = request.getParameter("departmentid");
        departmentid = Util.formatRequest(departmentid,MailMain.s_os, SysConts.New_InCharSet);
        if(departmentid == null) departmentid = "";
        String subtype = request.getParameter("subtype");
        subtype = Util.formatRequest(subtype,MailMain.s_os, SysConts.New_InCharSet);
        if(subtype == null) subtype = "";

        OrgMain org = OrgMain.getOrgMain();
        boolean bEnterpriseAction = action.equals("delenterprise") && !enterpriseid.equals("");
        if( bEnterpriseAction || ((action.equals("move") || action.equals("deldepartment")) && !departmentid.equals("")) )
        {
            if( !hasOrgRight(userinfo.account, org.findDepartment(departmentid), bEnterpriseAction) )
            {
                AjaxUtil.ajaxFail(request, response, "info.notright", null);
                return;
            }
        }
        if( action.equals("delenterprise") && !enterpriseid.equals("") )
        {
            org.delEnterprise(enterpriseid);
        }
        else if( action.equals("deldepartment") && !departmentid.equals("") )
        {
            org.delDepartment(departmentid);
        }
        else if( action.equals("move") )
        {
            String strMovetype = request.getParameter("movetype");
            if( strMovetype != null )
            {
                if( strMovetype.equals("up") )
                {
                    org.move(departmentid, -1);
                }
                else
                {
                    org.move(departmentid, 1);
                }
            }
        }

        ArrayList alE = org.EnterpriseList;
        int iSize = alE.size();
        Enterprise e = null;
        
        int iNodeIndex = 1;
        ArrayList alDs = null;
        if( !userinfo.account.isUserType(UserAccount.usertype_SYSTEMADMIN) )
        {
            if( userinfo.account.isOrganizationManager() )
            {
                alDs = userinfo.account.getManagedOrg_d();
            }
            else if( ServerConf.b_WM_ONLY_SHOW_SUB_ORGLIST && userinfo != null && !userinfo.account.isUserType(UserAccount.usertype_SYSTEMADMIN))
            {
                alDs = userinfo.account.m_UserDepartments.getDepartmentList();
            }
        }
        int k=1;
        for(int i = 1; i <= iSize; i++)
        {
                e = (Enterprise) alE.get(i-1);
                if( alDs != null )
                {
                    Department dd = null;
                    boolean bBelongto = false;
                    for(int h = 0; h < alDs.size(); h++ )
                    {
                        dd = (Department)alDs.get(h);
                        if( dd.m_Enterprise.Id.equals(e.Id) )
                        {
                            bBelongto = true;
                        }
                    }
                }
        }   
     
        // Rendering starts at node index 1 and gives each enterprise the position k+1, beginning
        // at 2; k only advances for enterprises actually rendered, so the positions stay
        // consecutive.
        ShowLeaf sl = new ShowLeaf();
        sl.iIndex = iNodeIndex;
        StringBuffer sbXml = new StringBuffer();
        k=1;
        for(int i = 1; i <= iSize; i++)
        {
        	String sCacheHtml = "";
            
            e = (Enterprise) alE.get(i-1);
            // System admins see every enterprise. Others see enterprises with no bound domain or
            // whose binddomain exactly equals userinfo.domain (this compare is case-sensitive,
            // unlike getAddressbook); any other enterprise leaves sCacheHtml empty and adds
            // nothing.
            if( userinfo.account.isUserType(UserAccount.usertype_SYSTEMADMIN) )
            {
                sCacheHtml = sl.getXML(e, alDs, k+1,0);
                k++;
            }
            else if( e.binddomain != null && !e.binddomain.equals("") )
            {
            	if( e.binddomain.equals(userinfo.domain) )
		            {
                sCacheHtml = sl.getXML(e, alDs, k+1,0);
                k++;
		            }
                    
                }
                else
		        {
                sCacheHtml = sl.getXML(e, alDs, k+1,0);
		            k++;
		        }
            sbXml.append(sCacheHtml);
            } 
        JSONObject jsonObj = new JSONObject();
        jsonObj.put("xml", sbXml.toString());
        AjaxUtil.ajaxSuccess(request, response, "info.ajax.success", null, jsonObj);
    }
	
	
}
