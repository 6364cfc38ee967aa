/*
 * Serves a mobile mail client through static calls keyed by a session id. login checks the domain
 * and credentials, registers a MailSession in MailMain.s_sessionadmin and returns its id. Most
 * other public methods look that session up first and act on its UserInfo, so login must come
 * before them. They cover address-book browsing, profile updates, searching, listing, reading,
 * sending, drafting and deleting mail, and per-folder counts, mostly by handing the work to
 * MessageAdmin, MailIndex and related classes. Message and attachment files are unpacked under the
 * session's temp_path, and isInsideFolder keeps every built path under the user's own folder.
 */
package dorvetix.j2me;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;

import dorvetix.addressbook.Address;
import dorvetix.addressbook.AddressFolder;
import dorvetix.addressbook.AddressList;
import dorvetix.addressbook.search.AddressBookBean;
import dorvetix.addressbook.search.AddressBookSearchDB;
import dorvetix.i18n.ResourceManager;
import dorvetix.log.UserLog;
import dorvetix.mailindex.IndexItem;
import dorvetix.mailindex.IndexUtil;
import dorvetix.mailindex.MailIndex;
import dorvetix.mime.HeaderPair;
import dorvetix.mime.Message;
import dorvetix.mime.MimeAttach;
import dorvetix.search.Engine;
import dorvetix.search.SearchEntity;
import dorvetix.search.SearchResultSet;
import dorvetix.util.Folder;
import dorvetix.util.LastAccess;
import dorvetix.util.MailCoder;
import dorvetix.util.SysConts;
import dorvetix.util.TMConfig;
import dorvetix.util.UserAccount;
import dorvetix.util.UserAddrBook;
import dorvetix.util.Util;
import dorvetix.util.text.PDFUtil;
import dorvetix.util.text.POIUtil;
import dorvetix.virtual.VirtualDomain;
import dorvetix.virtual.VirtualDomains;
import dorvetix.web.AttachFile;
import dorvetix.web.Domain;
import dorvetix.web.DomainAdmin;
import dorvetix.web.MailMain;
import dorvetix.web.MailSession;
import dorvetix.web.MessageAdmin;
import dorvetix.web.ServerConf;
import dorvetix.web.SessionAdmin;
import dorvetix.web.UserInfo;

public class MailAdmin{

	/**
	 * Tells whether target lies strictly below base, comparing canonical paths so that ".."
	 * segments and links are resolved first. For example, base "/tmp/u" and target "/tmp/u/../v"
	 * resolve to "/tmp/u" and "/tmp/v", so the result is false. A target equal to base is also
	 * false, because base gains a trailing separator before the prefix test.
	 */
	private static boolean isInsideFolder(String base, String target){
		try{
			String b = new File(base).getCanonicalPath();
			String t = new File(target).getCanonicalPath();
			// The trailing separator keeps a sibling such as "/tmp/uv" from matching the prefix
			// "/tmp/u".
			if (!b.endsWith(File.separator))
				b = b + File.separator;
			return t.startsWith(b);
		}catch(IOException e){
			// A path that cannot be resolved counts as outside, so callers reject it.
			return false;
		}
	}
	
	/**
	* 返回: 会话ID 成功
	*		null 登录失败、域不可用或用户已过期、已被禁用
	*/
	public static String login(String username,String domainname,String password){
		
    	// The name is tried first as a real domain. Only when that fails is it looked up as a
    	// virtual domain, whose realname then replaces domainname for authentication and logging.
    	Domain domain = DomainAdmin.getDomain(domainname);
		VirtualDomain vd = null;
		if(domain==null){
			VirtualDomains vds=dorvetix.virtual.VirtualDomains.getVirtualDomains();
		
			vd = vds.findDomain(domainname);
			if(vd!=null){
				domain = DomainAdmin.getDomain(vd.realname);
			}
			// vd is non-null here whenever domain is, because domain can only be set in this
			// branch through vd.
			if(domain != null){
				domainname = vd.realname;
			}
		}
		// A name matching no domain falls through to authentication. A known domain lets login
		// continue only when its iState is 1, and any other state returns null at once.
		if(domain==null || (domain!=null  && domain.iState == 1) ){
		}
		else{
			return null;
		}
    	
    	UserInfo userinfo = null;
		// A null UserInfo means the credentials were rejected. Each failure path below writes a
		// different log code in the configured log language, then returns null.
		userinfo = MailMain.s_auth.auth(username,password,domainname);
		if(userinfo==null ){                             // 用户登录失败
		   if (ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE)
		  		MailMain.s_log.log("0",1,7901,username+"@"+domainname+"(移动终端) 登录失败");
		  else
		  		MailMain.s_log.log("0",1,7901,username+"@"+domainname+"(mobile client) login fail");
			
		  return null;
		}
		// An expired user module blocks login even when the password is right.
		if( userinfo.account!=null && userinfo.account.m_UserModule!=null 
			&& userinfo.account.m_UserModule.isExpired() ) {  // 用户登录失败,因为用户不可用或已被禁用
			 if (ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE)
	            MailMain.s_log.log("0",1,7902,username+"@"+domainname+"(移动终端) 登录失败,因为用户不可用或已被禁用");
	       else
	       		MailMain.s_log.log("0",1,7902,username+"@"+domainname+"(mobile client) login fail,because user expired");
	            
		  return null;
		}
		// The account's enable field is compared as the literal string "false".
		if(userinfo.account.enable.equals("false")){
			 if (ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE)
	            MailMain.s_log.log("0",1,7903,username+"@"+domainname+"(移动终端) 登录失败,因为用户已被禁用");
	       else
	       		MailMain.s_log.log("0",1,7903,username+"@"+domainname+"(mobile client) login fail,because user disable");
	            
		  return null;
		}
		// Kept on the UserInfo so later calls can tell which virtual domain the user came in
		// through. It stays null for a real domain.
		userinfo.m_VirtualDomain = vd;
		
		String cn = username+"@"+domainname;  // 记录当前登录用户
		long l_time=System.currentTimeMillis();
		// Records the login time for the account under the full user@domain name before the
		// session is created.
		MailMain.s_auth.log(cn,l_time,"flex");
		
		//在session缓存中注册此用户信息
		String session_id = SessionAdmin.getXSessionID(); 
		// Any session already registered under the new id is removed first, so register below
		// starts from a fresh MailSession.
		if (MailMain.s_sessionadmin.hasSession(session_id))
			MailMain.s_sessionadmin.removeSession(session_id);
		MailSession ms = new MailSession(session_id,userinfo);
		
		ms.resource = ResourceManager.m_DefResource;
		ms.bAjax=false;
		ms.m_iLoginType= MailSession.LoginType_FLEX;
		ms.Remote_addr="";
		ms.Header_user_agent="FLEX";
		ms.checkAgentType();
		
		
		// Sessions made here always use GBK, which getAttachContent later passes to GBToISO when
		// building folder paths.
		ms.encoding = "GBK";
		
		MailMain.s_sessionadmin.register(session_id,ms); 	
		
		if (ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE)
	         MailMain.s_log.log(session_id,2,7001,username+"@"+domainname+"(移动终端) 登录成功");
	    else
	    		MailMain.s_log.log(session_id,2,7001,username+"@"+domainname+"(mobile client) login success");
	     if (ServerConf.b_SYS_LOG_USERACTION) {
	       	if (ServerConf.i_LOG_LANGUAGE  == TMConfig.LOG_LANGUAGE_CHINESE)
	        	UserLog.log(userinfo,username+"@"+domainname+"(移动终端) 登录成功");
	        else
	        	UserLog.log(userinfo,username+"@"+domainname+"(mobile client) login success");
	    }
		// This client sends no address, so both the user's and the session's client IP are left
		// empty.
		userinfo.ip = "";
		ms.m_Clientip= "";
		//更新最后访问时间
		LastAccess.lastAccess(userinfo);
		ms.lLoginTime=System.currentTimeMillis();
		// The id returned here is the key every other call passes back as sessionid.
		return ms.session_id;
	}
	
	/**
	* 获取地址本的根目录
	
	* @return	根目录名称	"公共地址本","域地址本","个人地址本"
	*/
	public static String[] getRootAddressFolder(String sessionid){
		// The session is not used. Every caller gets the same three fixed root names: public,
		// domain and personal address book.
		String names[]={"公共地址本","域地址本","个人地址本"};
		return names;
	}
	/**
	* 获取地址列表
	*@param	foldertype 地址本类型	"public","domain","personal"，默认为"personal"
	*@param	folderid 地址文件加ID，空串表示根地址本
	*@return 插入地址Folder元素"id"、"name"，插入Contact地址元素"name"、"email"、"mobile"、"telephone"、"address"
	*/
	
	public static Object[] getAddressList(String sessionid,String foldertype,String folderid){
		
		Object[] data=new Object[2];
		ArrayList  folders=new ArrayList();
		ArrayList contacts=new ArrayList();
		
		MailSession ms = MailMain.s_sessionadmin.getSession(sessionid);
		
		// Request values are re-decoded from the inbound charset. A missing type falls back to the
		// personal book, and a missing id falls back to "", the root.
		foldertype = Util.formatRequest(foldertype,MailMain.s_os,SysConts.New_InCharSet);
		if (foldertype == null)
			foldertype = "personal"; 
		
		folderid = Util.formatRequest(folderid,MailMain.s_os,SysConts.New_InCharSet);
		
		if (folderid == null)
			folderid = "";
		
		
		folderid = Util.formatRequest(folderid,MailMain.s_os,SysConts.New_InCharSet);
		if (folderid == null)
			folderid = "";
		
		UserInfo userinfo = ms.userinfo;
		UserAddrBook	uab = userinfo.getAddrBook();
		
		AddressFolder addrfolder = null;     // 地址本文件夹
		AddressFolder subaf = null;	      // 子地址本文件夹
		AddressList addrlist = null;         // 地址本
		
		int iSize = 0;
		
		String foldertypename = "";
		// Any foldertype other than "domain" or "public", including a misspelt one, reads the
		// personal book.
		if (foldertype.equals("domain")){
			addrlist = uab.m_DomainAddress;
		}
		else if(foldertype.equals("public")){
			addrlist = UserAddrBook.getPublicAddresslist();
		}
		else{ 
			addrlist = uab.m_PersonalAddress;
		}
		
		String parentFolder = "";
		if (addrlist != null) {
			// When the id is not found, addrfolder stays null and both returned lists come back
			// empty instead of failing.
			addrfolder = addrlist.findAddressFolder_id(folderid);
			if (addrfolder != null && addrfolder.m_parentFolder != null){
				parentFolder = addrfolder.m_parentFolder.getFullId();
			}
		}	
		if (addrfolder != null) {
			// Only direct child folders are listed, with ids HTML-escaped and names left as
			// stored.
			iSize = addrfolder.alAddressFolder.size();
			for (int k = 0 ; k < iSize ; k++){
				FolderJme folderJme = null;
				subaf = (AddressFolder)addrfolder.alAddressFolder.get(k);
			
				folderJme = new FolderJme();
				folderJme.id = Util.htmlspecialchars(subaf.getFullId(),false,false);
				
				folderJme.name = subaf.m_FolderName;
				folders.add(folderJme);
			}
			Address addr = null;
			ArrayList aladdr = null;
			ArrayList alaladdr = new ArrayList();
			// Fills alaladdr with a list of lists of Address. The nested loop flattens them into
			// one contact list, keeping their order.
			addrfolder.getAddress(false,alaladdr);
			iSize = alaladdr.size();
			for(int k = 0; k < iSize; k++){
				aladdr = (ArrayList)alaladdr.get(k);
				int iAddrSize = 0;
				iAddrSize = aladdr.size();
				for (int j = 0; j < iAddrSize; j++) {
					addr = (Address)aladdr.get(j);
					ContactJme contactJme = new ContactJme();
					
					contactJme.name = addr.Name;
					contactJme.email = addr.EmailAddress;
					contactJme.mobile = addr.Mobile;
					contactJme.telephone = addr.Telephone;
					contactJme.address = addr.Address;
					contacts.add(contactJme);
				}
			}
		}
		
		// The result is positional: index 0 holds FolderJme entries and index 1 holds ContactJme
		// entries.
		data[0]=folders;
		data[1]=contacts;
		return data;
	}
	
	/**
	* 更新个人信息
	*@param	sessionid
	* @param	nickname	昵称
	* @param	mobile		手机号码
	* @param	telephone	电信号码
	* @param	address		地址
	*/
	public static void updateProfile(String sessionid,String nickname,String mobile,String telephone,String address){
		
        MailSession ms = MailMain.s_sessionadmin.getSession(sessionid);
        
        UserInfo userinfo = ms.userinfo;
        
        // The in-memory profile changes first. A save error below is printed and swallowed, so the
        // session keeps the new values even if storage does not.
        userinfo.profile.address = address;
        userinfo.profile.telephone = telephone;
        userinfo.profile.mobile = mobile;
        userinfo.profile.first_name = nickname;
	   	try{
	   		
	   		// Auth type 0 stores the profile with mysqlSave, and every other type uses save.
	   		if( ServerConf.i_AUTHTYPE==0){
	   			userinfo.profile.mysqlSave();
	   		}else{
	   			userinfo.profile.save();
	   		}
	   	}catch(Exception e){
	    	e.printStackTrace();
	   	}
	   	
	   	
	   	// When account autocomplete is on, the user's entry in the search address book is
	   	// rewritten to match the new nickname.
	   	if (ServerConf.b_WM_ENABLE_USERACCOUNT_AUTOCOMPLETE) {                                             //支持预览自动匹配
	            String absUserccount = userinfo.getUid() + "@" + userinfo.domain;  
	
	            String absName = null; 
	            // An empty nickname gives the bare uid@domain. Otherwise the entry takes the form
	            // "\"Nick\" <uid@domain>".
	            if (nickname.equals("")) {
	                absName = absUserccount;
	            } else {
	                absName = "\"" + nickname + "\"" + " <" + absUserccount + ">";
	            }
	            
	            AddressBookBean abb = new AddressBookBean();
	            abb.type = AddressBookBean.ADDRESS_TYPE_SYS;   
	            abb.setUserAccount(absUserccount);
	            abb.setAccount(userinfo.domain);
	            abb.setName(nickname);
	            abb.setAddress(absName);
	            abb.setSortno(userinfo.profile.iSortno);
	            abb.setOrgname(userinfo.account.m_UserDepartments.getFirstDepartmentName());
	            AddressBookSearchDB.update(abb);	            
	        }
	   	
	   	// The signature is stored the same way as the profile: mysqlSave for auth type 0 and save
	   	// for all others.
	   	try{
	   		if( ServerConf.i_AUTHTYPE==0){
	    		userinfo.us_signature.mysqlSave();
	    	}else if(ServerConf.i_AUTHTYPE== 2 ){
	    		userinfo.us_signature.save();
	    	}
	    	else{
	    		userinfo.us_signature.save();
	    	}
	    	// Shares the try block with the signature save, so an exception there skips this
	    	// module save as well.
	    	userinfo.account.m_UserModule.save();
	    }catch(Exception e){
	    	e.printStackTrace();
	    }
	   	
	    if (ServerConf.b_SYS_LOG_USERACTION) {
	    	if (ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE)
	       		UserLog.log(userinfo,"更新个人信息");
	       	else
	      		UserLog.log(userinfo,"update profile");
	    }
	}
	
	/**
	* 同步个人信息
	*@param	sessionid
	* 
	* @return	个人信息数组，"nickname","mobile","telephone","address"
	*/
	public static String[] syncProfile(String sessionid){
		
		  MailSession ms = MailMain.s_sessionadmin.getSession(sessionid);
	      UserInfo userinfo = ms.userinfo;
	    
		  // first_name is what updateProfile writes from nickname, so the array order matches
		  // updateProfile's parameters.
		  String pf[] = { userinfo.profile.first_name,
		  			userinfo.profile.mobile,
		  			userinfo.profile.telephone,
		  			userinfo.profile.address};
	      return pf;
	}
	
	/**
	* 搜索邮件主题或者内容
	*@param	sessionid
	* 
	* @return	邮件列表对象,类为MailItem
	*/
	
	public static ArrayList search(String sessionid,String searchWord){
		ArrayList arrayList = new ArrayList();
		MailSession ms = MailMain.s_sessionadmin.getSession(sessionid);
		UserInfo userinfo = ms.userinfo;
		searchWord = searchWord.trim();
		try{
			// Leading and trailing spaces were trimmed above. Hits come back from the search
			// engine as SearchEntity records in reLists.
			SearchResultSet rs = Engine.search(userinfo,searchWord,0,null,null,10,false);
			int iSize = rs.reLists.size();
			for (int i = 0 ; i < iSize ; i++){
				SearchEntity tempEntity = (SearchEntity)rs.reLists.get(i);
				MailItem item = new MailItem();
				item.Id = tempEntity.sMsgid;
				item.MessageDate = tempEntity.sDate;
				// Subject, content, From and To are un-escaped from the HTML-escaped form the
				// engine returns.
				item.Subject = Util.htmlspecialchars_r(tempEntity.sSubject);
				item.content = Util.htmlspecialchars_r(tempEntity.sContent);
				item.From = Util.htmlspecialchars_r(tempEntity.sFrom);
				item.To = Util.htmlspecialchars_r(tempEntity.sTo);
				
				item.mbtype = tempEntity.sFolderCode;
				
				// As in getMailItemList, hasAttach 0 means the message has an attachment and 1
				// means it has none.
				if (tempEntity.sAttachment != null){
					item.hasAttach = 0;
				}else{
					item.hasAttach = 1;
				}
				// Every search hit is reported with Flag 1, whatever its stored read state.
				item.Flag = 1;
				arrayList.add(item);
			}
		}catch(Exception e){
			// An exception is printed, and the items gathered before it are still returned.
			e.printStackTrace();
		}
		return arrayList;
	}
	
	
	/**
	* 获取邮件附件内容
	*@param	sessionid
	*@param	mbtype	邮件文件目录: "new","draft","send","del"
	*@param	msgid	邮件ID
	*@param	realFileName		附件内部文件名
	*@param	filename	附件名称
	* 
	* @return	附件内容字符串，只对.txt,.pdf,.doc,.ppt,.xls 进行提取
	*/
	public static String getAttachContent(String sessionid,String mbtype,String msgid,String realFileName,String fileName) 
	throws UnsupportedEncodingException{
		
		MailSession ms = MailMain.s_sessionadmin.getSession(sessionid);
		UserInfo userinfo = ms.userinfo;
		msgid = Util.formatRequest(msgid,MailMain.s_os,SysConts.New_InCharSet);
		
		String  prefix=ms.temp_path;
		// The file is looked for at temp_path/uid@domain/mbtype/msgid/realFileName, the layout
		// viewMessage creates when it unpacks a message.
		String  path = prefix+SysConts.FILE_SEPARATOR+userinfo.getUid()+"@"+userinfo.domain;
		String  userPath = path;
		// mbtype is converted with the session's encoding and the server OS before it becomes a
		// folder name.
		path = path+SysConts.FILE_SEPARATOR+Util.GBToISO(mbtype,ms.encoding,MailMain.s_os);
		path = path+SysConts.FILE_SEPARATOR+msgid;
		String realfile = path+SysConts.FILE_SEPARATOR+realFileName;
		String strContent = "";
		// A realFileName or msgid that resolves outside the user's temp folder gets an empty
		// string back, and nothing is read.
		if (!isInsideFolder(userPath, realfile)) {
			return strContent;
		}
		// The extractor is chosen by the display name's extension, case-sensitively. "a.TXT" or
		// any other type matches none of the branches and yields "".
		if(fileName.endsWith(".txt")){
			FileInputStream fis=null;
			byte[] bs=null;
	        try {
	        	File f = new File(realfile);
	        	if(f.exists()){
		            // The whole file is read into one buffer sized from its length, and a missing
		            // file leaves bs null so the result stays "".
		            int iLen = (int)f.length();
		            bs = new byte[iLen];
		            fis = new FileInputStream(realfile);
		            fis.read(bs);
		            fis.close();
	        	}
	        } catch (Exception e1) {
	        }finally{
	        	// Closes the stream again when an exception interrupted the read before the close
	        	// in the try block.
	        	try{
		            if(fis!=null){
		                fis.close();
		              }
	        	}catch(Exception e){
	        	}
	        }
	       
			// Text files are decoded with the server's default encoding, not the session's.
			if(bs != null){
				strContent = new String(bs, ServerConf.s_Default_Encoding);
			}
		} else if (fileName.endsWith(".pdf")) {
			// PDF, Word, PowerPoint and Excel text is pulled out by PDFUtil and POIUtil, reading
			// realfile directly.
			strContent = PDFUtil.getTextFromPDF(realfile);
		}else if(fileName.endsWith(".doc")){
			strContent = POIUtil.getTextFromWord(realfile);
		}else if(fileName.endsWith(".ppt")){
			strContent = POIUtil.getTextFromPowerPoint(realfile);
		}else if(fileName.endsWith(".xls")){
			strContent = POIUtil.getTextFromExcel(realfile);
		}
		
		// Carriage returns are removed, so "a\r\nb" becomes "a\nb".
		strContent = Util.replace(strContent,"\r",""); 
		return strContent;
	}
	
	/**
	* 获取邮件文件夹列表
	*@param	sessionid
	* 
	* @return	邮件文件夹列表，文件类型为turbomail.util.Folder
	*/
	public static ArrayList getAllMailFolder(String sessionid){
		
		MailSession ms = MailMain.s_sessionadmin.getSession(sessionid);
		UserInfo userinfo = ms.userinfo;
		
		// The folder list from MessageAdmin is returned as is, as Folder objects with their
		// counts.
		ArrayList hsFolders = MessageAdmin.getFolderList(ms, userinfo.domain,userinfo.getUid(),1);
		
		Folder folder = null;
		for(int i=0;i<hsFolders.size();i++){
			folder = (Folder)hsFolders.get(i);
		}
		return hsFolders;	
	}
	
	/**
	* 标记已读邮件
	* @param	msgids		邮件ID列表数组
	*@param		mbtype	邮件文件夹："new","draft","send","del"
	*/
	public static void markAsRead(String sessionid,String[] msgids,String mbtype ){
		
		MailSession ms = MailMain.s_sessionadmin.getSession(sessionid);
		
		// All listed ids are flagged read in one call within the given folder.
		MessageAdmin.setMailFlag(ms,"0",mbtype,msgids,Message.FLAG_READ);
	}
	
	/**
	* 标记未读邮件
	* @param	msgids		邮件ID列表数组
	*@param		mbtype	邮件文件夹："new","draft","send","del"
	*/
	public static void markAsUnRead(String sessionid,String[] msgids,String mbtype ){
		
		MailSession ms = MailMain.s_sessionadmin.getSession(sessionid);
		
		// Same call as markAsRead with the unread flag, so the two stay symmetric.
		MessageAdmin.setMailFlag(ms,"0",mbtype,msgids,Message.FLAG_UNREAD);
	}
	
	/**
	* 获取邮件列表
	*@param	sessionid
	*@param	foldername	邮件文件夹："new","draft","send","del"
	*@param		iFrom	起始位置
	*@param		iCount	每次最多数量
	* 
	*@return	邮件列表对象,类为MailItem
	*/
	public static ArrayList getMailItemList(String sessionid,String foldername,int iFrom, int iCount ){
		
		ArrayList alRet = new ArrayList();
		// A missing argument or an unknown session gives null. A start past the end gives an empty
		// list, so callers can tell the two apart.
		if( sessionid==null || foldername==null ) return null;
		
		if (!MailMain.s_sessionadmin.hasSession(sessionid) ) return null;   
		MailSession ms = MailMain.s_sessionadmin.getSession(sessionid);
		if(ms==null) return null;
		
		int totalcount = MessageAdmin.getMsgCount(ms.userinfo.domain,ms.userinfo.account.username,foldername);
		// With 20 messages, iFrom 21 returns an empty list at once, while iFrom 20 still asks
		// MessageAdmin for a page.
		if(iFrom > totalcount){
			return alRet;	
		}
	
		ArrayList hsMsg = MessageAdmin.getMsgList_s(ms.userinfo.domain, ms.userinfo.getUid(),foldername,iFrom,iCount,0,true,true);
		if(hsMsg==null) return null;
		
		int iSize = hsMsg.size();
		IndexItem ii = null;
		MailItem mi=null;
		for(int k=0;k<iSize;k++){
			ii = (IndexItem)hsMsg.get(k);

			mi = new MailItem ();

			mi.Id = ii.m_sMailFileName;
			mi.Subject=ii.m_sSubject;	 
			
			// A new formatter per item gives MessageDate a fixed "yyyy-MM-dd HH:mm:ss" form.
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			mi.MessageDate= sdf.format(ii.m_dMessageDate);
			// The received date uses toLocaleString, so its format follows the JVM's locale.
			mi.ReceviceDate=ii.m_dReceviceDate.toLocaleString();
			mi.From=ii.m_sFrom;
			mi.To = ii.m_sTo;
			mi.Size=ii.m_lSize;
			if (ii.m_bHasAttach) 
				mi.hasAttach=0;
			else{
				mi.hasAttach=1;
			}
			mi.Flag=ii.m_iMailFlag;
			// Sent and draft items are always reported with Flag 1, whatever flag the index holds.
			if(foldername.equals("send")||foldername.equals("draft")){
				
				mi.Flag = 1;
			}
			
			alRet.add(mi);
	    }
		return alRet;
	}
	
	/**
	* 获取未读邮件列表
	*@param	sessionid
	*@param		iFrom	起始位置
	*@param		iCount	每次最多数量
	* 
	*@return	未读邮件列表对象,类为MailItem
	*/
	public static ArrayList getUnreadItemList(String sessionid,int iFrom, int iCount ){
		
		ArrayList alRet = new ArrayList();
		if( sessionid==null  ) return null;
		
		if (!MailMain.s_sessionadmin.hasSession(sessionid) ) return null;   
		MailSession ms = MailMain.s_sessionadmin.getSession(sessionid);
		if(ms==null) return null;
		// Always reads the "new" folder, without the total-count check that getMailItemList makes.
		ArrayList hsMsg = MessageAdmin.getMsgList_s(ms.userinfo.domain, ms.userinfo.getUid(),"new",iFrom,iCount,0,true,true);
		if(hsMsg==null) return null;
		
		int iSize = hsMsg.size();
		IndexItem ii = null;
		MailItem mi=null;
		for(int k=0;k<iSize;k++){
			ii = (IndexItem)hsMsg.get(k);
			
			// Entries flagged 1 are skipped after the page is fetched, so a page can hold fewer
			// than iCount items. For example, 10 fetched with 4 flagged 1 returns 6.
			if(ii.m_iMailFlag == 1) continue;
			
			mi = new MailItem ();

			mi.Id = ii.m_sMailFileName;
			mi.Subject=ii.m_sSubject;	 
			// Unlike getMailItemList, both dates here use the locale-dependent toLocaleString
			// form.
			mi.MessageDate=ii.m_dMessageDate.toLocaleString();
			mi.ReceviceDate=ii.m_dReceviceDate.toLocaleString();
			mi.From=ii.m_sFrom;
			mi.To = ii.m_sTo;
			mi.Size=ii.m_lSize;
			mi.Flag=ii.m_iMailFlag;
			
			alRet.add(mi);
			
	    }
		return alRet;
	}
	
	/**
	* 发送邮件
	*@param	sessionid
	* @param	from	暂无用，用sessionid里的userinfo实体类封装登录名和地址信息
	* @param	to			收件人地址
	*@param		subject		主题
	*@param		content		内容
	*@param		isSave		是否保存
	*
	*@return	发送结果
	*/
	
	public static int sendMail(String session_id,String from,String to,String subject,String content,boolean isSave){
		
		// Returned unchanged if an exception is thrown before SendMsg returns a state.
		int sendState=1;
	
		MailSession ms = MailMain.s_sessionadmin.getSession(session_id);
		
		String savePath = null;
		// With isSave set, a copy goes to the user's Maildir/send folder. Otherwise savePath stays
		// null.
		if (isSave){
			savePath = UserAccount.getSuitUserPath(ms.userinfo.getUid(),ms.userinfo.domain)+SysConts.FILE_SEPARATOR+"Maildir";
			savePath = savePath+SysConts.FILE_SEPARATOR+"send";
		}
	
		try{
			// Only the subject is HTML-escaped, and the body is passed as given.
			subject = Util.htmlspecialchars(subject,false,false);
			Message tempMsg = new Message(Message.MSG_SPOOLLOCAL);	
			tempMsg.setBody(content);
			
			tempMsg.setFrom(ms.userinfo.getUid()+"@"+ms.userinfo.domain);
			// 用户资料可能为空,所以先判断
			if (ms.userinfo.account != null && ms.userinfo.account.m_UserProfile != null)
				tempMsg.setFromUser(ms.userinfo.account.m_UserProfile.first_name);
		
			tempMsg.setSubject(subject);
			// The sender always comes from the session user, and the from parameter is not read.
			// Recipients are trimmed and set as both To and real To.
			tempMsg.setTo(to.trim());
			tempMsg.setRealTo(to.trim());
		
			String temp_path = MailMain.s_config.getSpoolLocalPath();	
			String temppath = MailMain.s_config.getTempPath();
			
			// Locking the session serialises concurrent sends made on the same session.
			synchronized(ms){
				sendState = tempMsg.SendMsg(ms,temppath,temp_path,savePath,null,null,ms.userinfo.domain,Message.SENDTYPE_SENDMAIL,true,"webmail");   
			}	
		}catch(Exception e){
			e.printStackTrace();
		}
		
		// 1 unless SendMsg returned something else. The method does not interpret the value.
		return sendState;
	}
	
	/**
	* 查看邮件
	*@param	strMsgid	邮件ID
	* @param	mbtype 邮件文件夹类型  Message.	"new","draft","send","del"
	*@param	session_id
	*
	*@return	邮件对象,类型为MailMessage，附件对象放在attachs中
	*/
	
	public static MailMessage viewMessage(String strMsgid,String mbtype,String session_id){
		
		/*
			获取邮件内容
		*/
		MailMessage mailMessage = new MailMessage();
		
		MailSession ms = MailMain.s_sessionadmin.getSession(session_id);
	
		String  prefix = ms.temp_path;
		String	path = prefix+SysConts.FILE_SEPARATOR+ms.userinfo.getUid()+"@"+ms.userinfo.domain;
		String	userPath = path;
		File	file = new File(path);	
	
		// Each level of temp_path/uid@domain/mbtype/msgid is created in turn, because mkdir makes
		// only the last part of a path.
		if( !file.exists() || !file.isDirectory()){
			file.mkdir();
		}
	
		path = path+SysConts.FILE_SEPARATOR+mbtype;
		// An mbtype that resolves outside the user folder, or an empty one that resolves to the
		// folder itself, returns an empty MailMessage before anything is written.
		if (!isInsideFolder(userPath, path))
			return mailMessage;
		file = new File(path);	
	
		if( !file.exists() || !file.isDirectory()){
			file.mkdir();
		}
		String	folderPath = path;
		path = path+SysConts.FILE_SEPARATOR+strMsgid;
		// The message id is checked against its own mail-type folder, so ".." in the id cannot
		// climb out of it.
		if (!isInsideFolder(folderPath, path))
			return mailMessage;
		file = new File(path);	
	
		if( !file.exists() || !file.isDirectory()){
			file.mkdir();
		}
	
		// Relative web path to the same folder, with the session id in it, given to getMsgWhole
		// together with the disk path.
		String href_prefix = "temp/"+ms.session_id+"/"+ms.userinfo.getUid()+"@"+ms.userinfo.domain+"/"+mbtype+"/"+strMsgid+"/";
	
		Message msg = MessageAdmin.getMsgWhole(ms.userinfo.domain,ms.userinfo.getUid(),mbtype,strMsgid,path,href_prefix,ms);
		// The parsed message is kept in the session under "showmsg".
		ms.setAttribute("showmsg",msg);
		
		HeaderPair	pHP = null;
		byte[]		bsTemp =null;
		
		String strFrom = "";
		String strTo = "";	
		String strDate = "";
		String strSubject = "";
		
		// From, To and Subject are decoded with MailCoder.ext_decode. An absent or empty header
		// leaves "".
		pHP = msg.m_MimePart.m_MimeHeader.FindHeaderPair("from");
		if (pHP != null && !pHP.m_pValue.equals("")){
			bsTemp=pHP.m_pValue.getBytes();
			strFrom = MailCoder.ext_decode(bsTemp);
		}
			
		pHP = msg.m_MimePart.m_MimeHeader.FindHeaderPair("to");
		if (pHP != null && !pHP.m_pValue.equals("")){
			bsTemp=pHP.m_pValue.getBytes();
			strTo = MailCoder.ext_decode(bsTemp);				
		}

		pHP = msg.m_MimePart.m_MimeHeader.FindHeaderPair("date");
		if (pHP != null && !pHP.m_pValue.equals("")){
			bsTemp=pHP.m_pValue.getBytes();
			strDate = new String(bsTemp);
		}

		pHP = msg.m_MimePart.m_MimeHeader.FindHeaderPair("subject");
		if (pHP != null && !pHP.m_pValue.equals("")){
			bsTemp=pHP.m_pValue.getBytes();
			strSubject = MailCoder.ext_decode(bsTemp);
		}
		
		StringBuffer sbEncode = new StringBuffer();
		String strText = msg.GetShowMsg_Text("",1,false,sbEncode);
		strText = Util.replace(strText,"\r","");
		
		mailMessage.setFrom(strFrom);
		mailMessage.setTo(strTo);
		// The raw Date header goes to the legacy Date(String) parser, which throws
		// IllegalArgumentException on text it cannot parse.
		if (!strDate.equals(""))
			mailMessage.setDate(new Date(strDate));
		mailMessage.setSubject(strSubject);
		mailMessage.setContent(strText);
		
		// 若未读过，则需要修改为已读
		msg.setRead();//更改邮件为已读状态
		// The read state is set in three places: on the message, in the folder's index file, and
		// in the cached mail list, so later listings show it as read.
		String msgids[] = {strMsgid};
		IndexUtil.setReadMail(ms.userinfo,mbtype,msgids,0);
		// 修改邮件列表缓存中该信件的状态
		for (int j = 0 ; j < msgids.length ; j++){
			MailIndex.setRead_CacheMailItem(ms.userinfo.getUid()+"@"+ms.userinfo.domain,mbtype,msgids[j]);
		}
		
		// Only parts marked IsAttachment are copied, keyed by their internal file name. That name
		// is what getAttachContent expects as realFileName.
		Enumeration attachEnum = msg.m_hsMimeAttach.elements();
		MimeAttach tempMa = null;
		String strAttach = "";
		while(attachEnum.hasMoreElements()){
			tempMa = (MimeAttach)attachEnum.nextElement();
			if (tempMa.IsAttachment) {
				mailMessage.attachs.put(tempMa.RealFileName, tempMa);
			}
		}
			
		return mailMessage;
	}
	
	/**
	* 查看邮件
	*@param	strMsgid	邮件ID
	* @param	mbtype 邮件文件夹类型  Message.	"new","draft","send","del"
	*@param	session_id
	*
	*@return	邮件对象,类型为MailMessage，附件对象放在attachs中
	*/
	public static MailMessage viewMessageWithHTML(String strMsgid,String mbtype,String session_id){
		
		/*
			获取邮件内容
		*/
		MailMessage mailMessage = new MailMessage();
		MailSession ms = MailMain.s_sessionadmin.getSession(session_id);
	
		String  prefix=ms.temp_path;
		String path = prefix+ SysConts.FILE_SEPARATOR+ms.userinfo.getUid()+"@"+ms.userinfo.domain;
		String userPath = path;
		File	file = new File(path);	
	
		if( !file.exists() || !file.isDirectory()){
			file.mkdir();
		}
	
		path = path+ SysConts.FILE_SEPARATOR+mbtype;
		if (!isInsideFolder(userPath, path))
			return mailMessage;
		file = new File(path);	
	
		if( !file.exists() || !file.isDirectory()){
			file.mkdir();
		}
		String folderPath = path;
		path = path+ SysConts.FILE_SEPARATOR+strMsgid;
		if (!isInsideFolder(folderPath, path))
			return mailMessage;
		file = new File(path);	
	
		if( !file.exists() || !file.isDirectory()){
			file.mkdir();
		}
	
		String href_prefix = "temp/"+ms.session_id+"/"+ms.userinfo.getUid()+"@"+ms.userinfo.domain+"/"+mbtype+"/"+strMsgid+"/";
	
		Message msg = MessageAdmin.getMsgWhole(ms.userinfo.domain,ms.userinfo.getUid(),mbtype,strMsgid,path,href_prefix,ms);
		ms.setAttribute("showmsg",msg);
		// Unlike viewMessage, this stores the session id on the message and renders the body
		// through GetShowMsg. The body text is the only output that differs.
		msg.m_Session_id = session_id;
		
		HeaderPair	pHP = null;
		byte[]		bsTemp =null;
		
		String strFrom = "";	String strTo = "";	String strCc = "";
		String strDate = "";	String strSubject = "";
		
		pHP = msg.m_MimePart.m_MimeHeader.FindHeaderPair("from");
		if (pHP != null && !pHP.m_pValue.equals("")){
			bsTemp=pHP.m_pValue.getBytes();
			strFrom = MailCoder.ext_decode(bsTemp);
		}
			
		pHP = msg.m_MimePart.m_MimeHeader.FindHeaderPair("to");
		if (pHP != null && !pHP.m_pValue.equals("")){
			bsTemp=pHP.m_pValue.getBytes();
			strTo = MailCoder.ext_decode(bsTemp);				
		}

		pHP = msg.m_MimePart.m_MimeHeader.FindHeaderPair("date");
		if (pHP != null && !pHP.m_pValue.equals("")){
			bsTemp=pHP.m_pValue.getBytes();
			strDate = new String(bsTemp);
		}

		pHP = msg.m_MimePart.m_MimeHeader.FindHeaderPair("subject");
		if (pHP != null && !pHP.m_pValue.equals("")){
			bsTemp=pHP.m_pValue.getBytes();
			strSubject = MailCoder.ext_decode(bsTemp);
		}
		
		// This variant also returns the decoded Cc header, "" when absent.
		pHP = msg.m_MimePart.m_MimeHeader.FindHeaderPair("cc");
		if (pHP != null && !pHP.m_pValue.equals("")){
			bsTemp=pHP.m_pValue.getBytes();
			strCc = MailCoder.ext_decode(bsTemp);
		}
		
		StringBuffer sbEncode = new StringBuffer();
		String strText = msg.GetShowMsg(null,0,false,sbEncode,null);
		strText = Util.replace(strText,"\r","");
		
		mailMessage.setFrom(strFrom);
		mailMessage.setTo(strTo);
		mailMessage.setCc(strCc);
		if (!strDate.equals(""))
			mailMessage.setDate(new Date(strDate));
		mailMessage.setSubject(strSubject);
		mailMessage.setContent(strText);
		
		// 若未读过，则需要修改为已读
		msg.setRead();//更改邮件为已读状态
		String msgids[] = {strMsgid};
		IndexUtil.setReadMail(ms.userinfo,mbtype,msgids,0);
		// 修改邮件列表缓存中该信件的状态
		for (int j = 0 ; j < msgids.length ; j++){
			MailIndex.setRead_CacheMailItem(ms.userinfo.getUid()+"@"+ms.userinfo.domain,mbtype,msgids[j]);
		}
		
		Enumeration attachEnum = msg.m_hsMimeAttach.elements();
		MimeAttach tempMa = null;
		AttachFile afTemp = null;
		String strAttach = "";
		while(attachEnum.hasMoreElements()){
			tempMa = (MimeAttach)attachEnum.nextElement();
			if (tempMa.IsAttachment) {
				mailMessage.attachs.put(tempMa.RealFileName, tempMa);
			}
		}
			
		return mailMessage;
	}
	
	
	/**
	* 保存草稿
	*@param	sessionid
	*@param		str_msgid	邮件ID
	*@param		to	收件人邮件地址
	*@param		from	发件人邮件地址
	*@param		subject	邮件主题
	*@param		content	邮件内容
	*
	*@return	0 保存草稿成功
	*/	
	public static int saveDraft(String session_id,String str_msgid,
					String to,String from,String subject,String content)
					
	{
		MailSession ms = MailMain.s_sessionadmin.getSession(session_id);
	
		// A null id becomes "", which skips the old-draft removal below.
		str_msgid = Util.formatRequest(str_msgid,MailMain.s_os,SysConts.New_InCharSet);
	
		if (str_msgid == null){
			str_msgid = "";
		}
		// Drafts live in the user's Maildir/draft folder, and the draft is saved there directly.
		String temp_path = UserAccount.getSuitUserPath(ms.userinfo.getUid(),ms.userinfo.domain);
		temp_path += SysConts.FILE_SEPARATOR+"Maildir";
		temp_path += SysConts.FILE_SEPARATOR+"draft";
	
		Message tempMsg = new Message(Message.MSG_SPOOLLOCAL);
		tempMsg.setBody(content);
		tempMsg.setFrom(ms.userinfo.getDefaultMailAddress());
		
		// With no nickname in the profile, the uid is shown as the sender's name.
		if (ms.userinfo.profile.first_name == null || ms.userinfo.profile.first_name.equals(""))
			tempMsg.setFromUser(ms.userinfo.getUid());
		else
			tempMsg.setFromUser(ms.userinfo.profile.first_name);
		
		tempMsg.setSubject(subject);
		
		tempMsg.setTo(to);
		tempMsg.setRealTo(to);
		
		String oldMsgFile = temp_path+SysConts.FILE_SEPARATOR+str_msgid ;
		File file = null;
		// Saving under an existing id first deletes that draft file, so resaving replaces it
		// rather than adding a copy. Ids resolving outside the draft folder are ignored.
		if (!str_msgid.equals("") && isInsideFolder(temp_path, oldMsgFile))
			file = new File(oldMsgFile);	
		if( file!=null && file.exists() && file.isFile() ){
			file.delete();
		}
		String temppath = MailMain.s_config.getServerTempPath();
		// Stored with the SAVEMAIL send type under the session lock. SendMsg's result is returned
		// as is.
		synchronized(ms){
			return tempMsg.SendMsg(ms,temppath,null,temp_path,"draft",null,ms.userinfo.domain,Message.SENDTYPE_SAVEMAIL,true,"draft");	
		}
	}
	
	
	/**
	* 删除邮件
	*@param	sessionid
	*@param		folder	邮件类型
	*@param		msgId	邮件ID
	*@param		deleteType	删除方式（1：彻底删除 其它：移到"del"文件夹）
	*
	*@return	int	始终返回1
	*/
	public static int deleteEmail(String session_id,String folder,String[] msgId,int deleteType){
		MailSession ms = MailMain.s_sessionadmin.getSession(session_id);
		// Type 1 removes the messages for good, and any other value moves them to the "del"
		// folder.
		if( deleteType == 1 ){
			MessageAdmin.deleteMsg(ms.userinfo.domain,ms.userinfo.getUid(),ms,"0",folder,msgId);
		}else{
			MessageAdmin.moveMsg(ms.userinfo.domain,ms.userinfo.getUid(),ms,"0",folder,"del",msgId);
		}
		// 1 is returned whatever the delete or move did.
		return 1;
	}
	
	
	/**
	* 获取各文件夹邮件数量总计
	*@param	sessionid
	* 
	*@return	各文件夹邮件数量，int[0]新邮件，int[1]收件箱，int[2]草稿，int[3]已发送，int[4]已删除
	*/
	
	public static int[] getMailTotal(String sessionId){
    	int[] total=new int[5];
    	MailSession ms = MailMain.s_sessionadmin.getSession(sessionId);
        
    	ArrayList hsFolders =  MessageAdmin.getFolderList(ms, ms.userinfo.domain, ms.userinfo.getUid(),1);
    	Folder tempFolder = null;
    	
    	Iterator iterator = hsFolders.iterator();
    	
    	// The new-mail count comes from the inbox's MailIndex, not from the folder list.
    	String folderPath = Folder.getFloderPath(ms.userinfo.domain, ms.userinfo.getUid(),"new");
   		String indexFile = ms.userinfo.account.getMailIndexFile("new");
    	try{
    		// If opening the index fails, the error is printed and total[0] stays 0.
    		MailIndex mailindex = MailIndex.getMailIndex(ms.resource,ms.userinfo.getUseraccount_str(),"new",folderPath,indexFile,MailIndex.MailType_NORMAL,false,"",false,false);
    		total[0] = mailindex.getNewmsg();
    	}catch(Exception e){
    		e.printStackTrace();
    	}
    	
    	// The other slots are filled by folder name. A folder missing from the list leaves its
    	// slot at 0. For example, an inbox of 12 messages where getNewmsg reports 3 gives
    	// total[0]=3 and total[1]=12.
    	while(iterator.hasNext()){
    		tempFolder = (Folder)iterator.next ();
    		if(tempFolder.FolderName.equals("new")){
    			total[1] = tempFolder.iTotalMsg;
    		}
    		if(tempFolder.FolderName.equals("draft")){
    			total[2] = tempFolder.iTotalMsg;
    		}
    		if(tempFolder.FolderName.equals("send")){
    			total[3] = tempFolder.iTotalMsg;
    		}
    		if(tempFolder.FolderName.equals("del")){
    			total[4] = tempFolder.iTotalMsg;
    		}
    	}
    	return total;
	}
}
