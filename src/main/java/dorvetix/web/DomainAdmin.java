/*
 * Deletes mail domains and looks up domain objects, and also serves an Ajax list of virtual
 * domains. The delete method first confirms that every requested name exists. It then picks a
 * removal path from ServerConf.i_AUTHTYPE: the database, LDAP, or the in-memory DomainList with
 * its files. Each path removes the domain directories under every mail store, clears aliases and
 * writes a log entry. All paths share static singletons such as DomainList, AliasList,
 * MailMain.s_config and MailMain.s_log. The lookup methods resolve virtual names to real ones and
 * build a synthetic root domain.
 */
package dorvetix.web;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import javax.naming.directory.DirContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

import dorvetix.ajax.util.AjaxUtil;
import dorvetix.alias.AliasList;
import dorvetix.dbpool.DBUtil;
import dorvetix.ldap.LDAPUtil;
import dorvetix.log.DomainLog;
import dorvetix.maildir.MaildirEntry;
import dorvetix.organization.OrgUserList;
import dorvetix.util.SysConts;
import dorvetix.util.TMConfig;
import dorvetix.util.UserAccount;
import dorvetix.util.UserUtil;
import dorvetix.util.Util;
import dorvetix.virtual.VirtualDomain;
import dorvetix.virtual.VirtualDomains;

public class DomainAdmin {
	/**
	 * 根据域名列表，删除域
	 * @param strDomains 域名列表
	 * @return 如果成功删除，则返回0，如果没有邮件存储路径，则返回1,如果有域不存在，则返回2
	 */
	public static int delete(String[] strDomains) {

		String    strDomainPath = "";
		File      f             = null;
		Domain    tempDomain    = null;
		DomainList dl           = DomainList.getDomainList();

		// Every name is checked before anything is removed, so one unknown name returns 2 with
		// nothing deleted, e.g. {"a.com","x.com"} with x.com absent leaves a.com intact.
		for(int i=0; i < strDomains.length; i++) { 
			Domain domain = dl.find(strDomains[i]);
			if(domain == null) {
				return 2;
			}
		}
		// Type 0 goes to the database and type 2 to LDAP. Both return 0 even when the helper
		// throws, because the exception is only printed. Any other value falls through to the
		// in-memory path below.
		if(ServerConf.i_AUTHTYPE == 0) {
			try {
				mysqlDelete(strDomains);
			}catch(Exception e) {
				e.printStackTrace();
			}
			
			return 0;
			
		}else if(ServerConf.i_AUTHTYPE == 2){
			try {
				ldapDelete(strDomains);
			}catch(Exception e) {
				e.printStackTrace();
			}
			
			return 0;
		}
		
		OrgUserList oul = null;
		if(ServerConf.SYSTEM_ENABLE_ORGANIZATION) {
			oul = OrgUserList.getOrgUserList();
		}
		
		/**
		 * 获取邮件存储路径
		 */
		MaildirEntry[] mdes = MailMain.s_config.getMaildirEntrys();
		// Returns 1 without removing anything when no mail store entries are configured.
		if ( mdes == null ) { 
			return 1; 
		}
		AliasList al = AliasList.getAliasList();
		for(int i=0; i < strDomains.length; i++) {
			/**
			 * 删除域名目录
			 */
			for(int u=0; u < mdes.length; u++) {
				// Each store root gets its own domain folder, e.g. stores /m1 and /m2 with a.com
				// give /m1/a.com and /m2/a.com. Delete failures are swallowed so that the other
				// stores are still tried.
				strDomainPath = mdes[u].m_Path + SysConts.FILE_SEPARATOR + strDomains[i];
				f = new File(strDomainPath);
				try {
					Util.deleteDir(f);
				}catch(Exception e) {}
			}
			
			// Only the in-memory list changes here; the domain list is written once, after the
			// loop.
			tempDomain = dl.find(strDomains[i]);
			if(tempDomain != null) {
				dl.alDomain.remove(tempDomain);
			}
			try {
			   //删除域私钥文件
			   tempDomain.deleteDomainDKIMPrivateKey();
			
			}catch(Exception e1) {}
			
			// The b_UserUtile config flag decides whether the domain's user records are removed
			// through UserUtil.
			if(MailMain.s_config.b_UserUtile) {
				UserUtil.delete(tempDomain.DomainName, null);
			}
			/**
			 * 用户接口控制
			 */
			if(UserAccount.m_UAI != null) {
				// A failure in the user interface is logged under code 1211 and the loop goes on
				// to the next step and domain.
				try {
					UserAccount.m_UAI.deleteDomain(tempDomain.DomainName);
				}catch(Exception e) {
					if ( ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE ) {
						MailMain.s_log.log("0", 1, 1211, "用户接口删除域名失败");
					}else {
						MailMain.s_log.log("0", 1, 1211, e);						
					}
					e.printStackTrace();
				}
			}
			// oul is set only when the same organization flag is on, so the flag guards this call
			// as well.
			if(ServerConf.SYSTEM_ENABLE_ORGANIZATION) {
				oul.delOrgUserByDomain(strDomains[i]);
			}
			al.clearAliasbyUseraccountByDomain(strDomains[i]);
			DomainLog.deleteDomainLogPath(strDomains[i]);
			if ( ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE ) {
				MailMain.
				s_log.log("0", 2,
						12030,
						"删除域(" + strDomains[i] + ")");
			}else {
				MailMain.
				s_log.log("0", 2,
						12030,
						"delete domain(" + strDomains[i] + ")");
			}
		}
		
		// The alias list, organization list and domain list are each saved once, after all domains
		// are processed. The domain list save is skipped for an empty array.
		try {
			if(al != null) {
			   al.save();
			}
		}catch(Exception e) {
			
		}
		if(ServerConf.SYSTEM_ENABLE_ORGANIZATION) {
			if(oul != null) oul.save();
		}
		try {
			if(strDomains.length > 0) dl.save(null, "new");
		}catch(Exception e1) {}		
		return 0 ;	
	}
	
	/**
	 * Removes each domain's LDAP entry, built from Domain.getDomainBaseDN plus the configured base
	 * DN. Any exception ends the loop and skips the alias save, but the context is still closed at
	 * the end.
	 */
	private static void ldapDelete(String[] strDomains) {
		
		String MY_SEARCHBASE = MailMain.m_tmc.LDAP_BASE_DN;
		// A null base DN is treated as empty, so the DN is used without a suffix.
		if (MY_SEARCHBASE == null) MY_SEARCHBASE = "";
		DirContext ctx=null;
		try{			
			ctx = LDAPUtil.getCtx();
			int iIndex=-1;
			String strTempUser,strTempDomain;
			String dn = null;
			strTempUser = "";
			strTempDomain = "";
			String strDomainPath = "";
			File      f             = null;
			/**
			 * 获取邮件存储路径
			 */
			MaildirEntry[] mdes = MailMain.s_config.getMaildirEntrys();
			if ( mdes == null ) { 
				return; 
			}
			AliasList al = AliasList.getAliasList();
			for(int i=0; i < strDomains.length; i++) {
				/**
				 * 删除域名目录
				 */
				for(int u=0; u < mdes.length; u++) {
					strDomainPath = mdes[u].m_Path + SysConts.FILE_SEPARATOR + strDomains[i];
					f = new File(strDomainPath);
					try {
						Util.deleteDir(f);
					}catch(Exception e) {}
				}
				
				// The directory loop above runs for every name, but LDAP removal, alias cleanup
				// and logging run only for non-empty names.
				if(!strDomains[i].equals("")){
					dn=Domain.getDomainBaseDN(strDomains[i]);
					if(!MY_SEARCHBASE.equals("")) {
						// With base DN "B", the entry removed is getDomainBaseDN(name) + ",B".
						dn=dn+","+MY_SEARCHBASE;
					}
					// If this throws, control jumps to the outer catch, and the later domains are
					// not processed.
					ctx.destroySubcontext(dn);
					al.clearAliasbyUseraccountByDomain(strDomains[i]);
					if ( ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE ) {
						MailMain.
						s_log.log("0", 2,
								12032,
								"删除域(" + strDomains[i] + ")(LDAP)");
					}else {
						MailMain.
						s_log.log("0", 2,
								12032,
								"delete domain(" + strDomains[i] + ") by LDAP");
					}
				}
			}
			try {
				if(al != null) {
				   al.save();
				}
			}catch(Exception e) {
				
			}
		} catch (Exception ldape) {
			ldape.printStackTrace();
		}
		// Placed after the try/catch so the context is closed whether or not removal failed.
		LDAPUtil.closeCtx(ctx);		
	}
	
	/**
	 * Uses one connection for all domains. Per domain it deletes the store directories, then rows
	 * from domains, account, profile, signature and tgroup, in that order, each as a separate
	 * statement. Exceptions propagate to delete, which prints them.
	 */
	private static void mysqlDelete(String[] strDomains) throws Exception {
		
		Connection conn = DBUtil.getConnection();
		long l_lasttime = 0;
		String sql = "";
		String strDomainPath = "";
		File      f             = null;

		/**
		 * 获取邮件存储路径
		 */
		MaildirEntry[] mdes = MailMain.s_config.getMaildirEntrys();
		if ( mdes == null ) { 
			return; 
		}
		AliasList al = AliasList.getAliasList();
		for(int i=0; i < strDomains.length; i++) {
			/**
			 * 删除域名目录
			 */
			for(int u=0; u < mdes.length; u++) {
				strDomainPath = mdes[u].m_Path + SysConts.FILE_SEPARATOR + strDomains[i];
				f = new File(strDomainPath);
				try {
					Util.deleteDir(f);
				}catch(Exception e) {}
			}
			sql = "delete from domains where name=?";
			executeDomainDelete(conn, sql, strDomains[i]);
			
			sql = "delete from account where domain=?";
			executeDomainDelete(conn, sql, strDomains[i]);
			
			sql = "delete from profile where domain=?";
			executeDomainDelete(conn, sql, strDomains[i]);
			
			sql = "delete from signature where domain=?";
			executeDomainDelete(conn, sql, strDomains[i]);
			
			sql = "delete from tgroup where domain=?";
			executeDomainDelete(conn, sql, strDomains[i]);
			al.clearAliasbyUseraccountByDomain(strDomains[i]);
			if ( ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE ) {
				MailMain.
				s_log.log("0", 2,
						12031,
						"删除域(" + strDomains[i] + ")(DB)");
			}else {
				MailMain.
				s_log.log("0", 2,
						12031,
						"delete domain(" + strDomains[i] + ") by DB");
			}
		}
		// The alias list is saved only after the connection is closed and every domain is done.
		conn.close();
		try {
			if(al != null) {
			   al.save();
			}
		}catch(Exception e) {
			
		}
	}
	
	/**
	 * 以域名为参数执行删除语句
	 */
	private static void executeDomainDelete(Connection conn, String sql, String domain) throws SQLException {
		// The finally block closes the statement even when executeUpdate fails, and the
		// SQLException still propagates to the caller.
		PreparedStatement pstm = conn.prepareStatement(sql);
		try {
			pstm.setString(1, domain);
			pstm.executeUpdate();
		} finally {
			pstm.close();
		}
	}
	
	/**
	 * Builds a new root pseudo-domain on each call instead of reading it from DomainList. iUsers
	 * is set to -1.
	 */
	public static Domain getRootDomain() {
		Domain domain = new Domain();
		domain.bDefault  = false;
		domain.DomainName = "root";
		domain.DomainDesc = "root";
		domain.enable     = "true";
		domain.iUsers     = -1;
		return domain;
	}
	
	/**
	 * 返回域名对应的域对象，虚拟域名则取其对应的物理域名的域对象
	 */
	public static Domain getDomain_real(String domainname) {
		// A name found in VirtualDomains is swapped for its realname before lookup, so a virtual
		// alias returns the physical domain's object.
		VirtualDomain vd = null;
		VirtualDomains vds = VirtualDomains.getVirtualDomains();
		vd = vds.findDomain(domainname);
		Domain domain = null;
		if(vd != null) {
			domain = getDomain(vd.realname);
		}else {
			domain = getDomain(domainname);
		}
		return domain;
	}
	
	/**
	 * Null and empty names give null, "root" gives the synthetic root domain, and any other name
	 * comes from DomainList.find.
	 */
	public static Domain getDomain(String domainname) {
		if(domainname == null) {
			return null;
		}
		if(domainname.equals("")) {
			return null;
		}
		if(domainname.equals("root")) {
			return getRootDomain();
		}
		Domain tempDomain = null;
		DomainList dl = DomainList.getDomainList();
		tempDomain = dl.find(domainname);
		return tempDomain;
	}
	
	public static Domain getDefaultDomain() {
		Domain tempDomain = null;
		DomainList dl = DomainList.getDomainList();
		tempDomain = dl.getDefaultDomain();
		return tempDomain;
	}
	
	/**
	 * 获取虚拟域名列表，subtype为del时先删除指定的虚拟域名
	 */
	public static void getVirtualDomainList_Ajax(HttpServletRequest request, HttpServletResponse response)
	    throws ServletException, IOException {
		
		// Stops with info.nologin when there is no session and info.loginfail when the session has
		// no user info.
		MailSession ms = WebUtil.getms(request, response);
		if(ms == null) {
			AjaxUtil.ajaxFail(request, response, "info.nologin", null);
			return;
		}
		
		UserInfo userinfo = ms.userinfo;
		if(userinfo == null) {
			AjaxUtil.ajaxFail(request, response, "info.loginfail", null);
			return;
		}
		
		// A fresh VirtualDomains instance is built and initialised for each request, and both the
		// deletion and the listing use it.
		VirtualDomains vds = new VirtualDomains();
		vds.init();
		
		String subtype = request.getParameter("subtype");
        subtype = Util.formatRequest(subtype, MailMain.s_os, ms.encoding);
        
     	// Only subtype "del" removes the posted virtualname values, and it does so before the list
     	// is built, so the response already reflects the deletion.
     	if(subtype.equals("del")) {
			String str_values  [] = request.getParameterValues("virtualname");
			vds.delete(str_values);
		    
		}
		// The response has the shape {"items":[{"virtualname":...,"realname":...}]}. If building
		// it fails, the object is still written, possibly without items.
		JSONArray ja = new JSONArray();
		JSONObject jsonObj = new JSONObject();
		try {
			dorvetix.virtual.VirtualDomain domain = null;
		    int iSize = vds.alDomains.size();
		    for(int k=0; k < iSize; k++) {
		    	JSONObject jso = new JSONObject();
		    	domain = (dorvetix.virtual.VirtualDomain)vds.alDomains.get(k);
		    	jso.put("virtualname", domain.virtualname);
		    	jso.put("realname", domain.realname);
		    	ja.put(jso);
		    }
		    jsonObj.put("items", ja);
		}catch(Exception e) {
			e.printStackTrace();
		}
		response.getWriter().write(jsonObj.toString());				
	}
}
