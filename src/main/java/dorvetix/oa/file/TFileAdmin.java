/*
 * Serves the web netdisk's file operations over three kinds of file tree: one per user (personal),
 * one per domain, and one public tree, plus a read-only "share" view. Each tree is a TFileSet
 * loaded from a fileset.xml in its storage directory. Request handlers check the MailSession, pick
 * the tree from the netdisktype or path-type parameter, and find a TPath or TFile by path. They
 * then change disk files and the in-memory tree, call save, and answer with an Ajax reply or an
 * info page. The public and domain trees are cached in static fields under one lock and reloaded
 * when their fileset.xml is newer; personal trees are read from disk on every call. The share view
 * grafts another account's shared folders under a virtual root.
 */
package dorvetix.oa.file;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import dorvetix.ajax.util.AjaxUtil;
import dorvetix.info.XInfo;
import org.json.JSONArray;
import org.json.JSONObject;
import dorvetix.mime.Message;
import dorvetix.util.ReturnFileSizeNum;
import dorvetix.util.SysConts;
import dorvetix.util.TMConfig;
import dorvetix.util.UserAccount;
import dorvetix.util.Util;
import dorvetix.web.Domain;
import dorvetix.web.DomainAdmin;
import dorvetix.web.GetFile;
import dorvetix.web.MailMain;
import dorvetix.web.MailSession;
import dorvetix.web.MultipartRequest;
import dorvetix.web.ServerConf;
import dorvetix.web.UploadMoreException;
import dorvetix.web.UserAccountAdmin;
import dorvetix.web.UserInfo;
import dorvetix.web.WebUtil;

import garrarix.share.ShareAdmin;
import garrarix.share.ShareItem;
import garrarix.share.ShareSet;

import ixletec.tguid.TGUID;

public class TFileAdmin 

{
	/**
	 * Both caches are guarded by this single lock, so loading one domain's tree also holds up
	 * loads of the public tree and of other domains.
	 */
	private static Object m_lockObj=new Object();
	/**
	 * Cached public tree; stays null until the first getPublicTFileSet call builds it.
	 */
	private static TFileSet m_gPublicFileSet=null;
	/**
	 * Raw table from lower-cased domain name to that domain's cached TFileSet, filled lazily by
	 * getDomainTFileSet.
	 */
	private static Hashtable m_hsDomainFileSet=new Hashtable();
	
	/**
	 * Returns the one public TFileSet that all callers share, building it on first use and
	 * rebuilding it when fileset.xml in the public netdisk directory has a modified time later
	 * than the m_lModifiedTime the loaded set recorded. Callers that change the returned set
	 * change the cached copy.
	 */
	public static  TFileSet getPublicTFileSet( ) throws  ServletException,IOException
	{
		synchronized(m_lockObj)
		{
			String netdiskPath=MailMain.s_config.getPublicNetdiskPath();
			String strFileFileName=netdiskPath+SysConts.FILE_SEPARATOR+"fileset.xml";

			boolean bCanInit=false;
			if(m_gPublicFileSet==null) 
			{
				bCanInit=true;
			}
			else
			{
				File f=new File(strFileFileName);

				// File.lastModified gives 0 for a missing file, so a deleted fileset.xml never
				// forces a reload and the cached tree stays in use.
				if(f.lastModified()>m_gPublicFileSet.m_lModifiedTime) 
				{
					bCanInit=true;
				}
			}

			if(bCanInit)
			{
	            // The new set is fully initialised before it replaces the cached reference, so a
	            // caller still holding the previous instance keeps a complete tree.
	            TFileSet tfs=new TFileSet();
	            tfs.init(netdiskPath,strFileFileName);
	            m_gPublicFileSet=tfs;			
	
			}
		}
		
		return m_gPublicFileSet;	
	}

	/**
	 * Builds the share view for the account username@domain. With a null, empty or "/" curPath it
	 * returns a virtual root with one node per other account that has shared netdisk items with
	 * this user. With any other curPath, the first path segment is read as an owner account and
	 * that owner's shared folders are assembled through getShareFileSet. Returns null when domain
	 * or username is null, or when curPath yields no account segment.
	 */
	public static  TFileSet findShareFileSet( String domain,String username, String curPath)
	{

		TFileSet tfs=null;
		TPath tp = new TPath();
		
		if(domain==null || username==null)
			return tfs;
		
		// For example "u" and "d" give "u@d"; this is compared with each share item's Owner to
		// drop the user's own shares.
		String useraccount = username + "@" + domain; 
		ShareSet ss=null;

		//获取共享列表
		ShareItem si = null;
		if(useraccount != null) 
		ss=ShareAdmin.getShare_ShareSet(useraccount,"netdisk",0,0,null,null,null);

		//创建虚拟共享网盘路径树
		if("/".equals(curPath) || curPath == null || "".equals(curPath)){
				tfs = new TFileSet();
				
				//创建虚拟共享用户
				Set accounts = new HashSet();
				Set foldersName = new HashSet();
				Set keys = ss.keySet();
				Iterator ite = keys.iterator();
				//添加根路径及节点点击的虚拟文件夹(用于JS展开节点使用)
				while (ite != null && ite.hasNext()) {		
					String key = (String) ite.next();
					si = ss.getShareItem(key);
					String folderId = si.getID();
					String owneraccount = si.Owner;
					// Items the user owns are skipped, so only folders shared by other accounts
					// appear under the share root.
					if (!useraccount.equals(owneraccount)) {
						accounts.add(owneraccount);
					}
				}
				
				Iterator itAccounts = accounts.iterator();
				while (itAccounts.hasNext()) {
					String address = (String) itAccounts.next();

					// Label rule: a non-blank friendly name that differs from the address becomes
					// "name(address)", e.g. "Ann(a@d)". A blank or null name falls back to the
					// bare address.
					String neckname = UserAccountAdmin.getFiendlyName(address);
					if(neckname != null && !"".equals(neckname.trim())){
						if(!neckname.equals(address)){
							neckname += "("+address+")";
						} 
					} else {
						neckname = address;
					}				
					TPath subTp = new TPath();
					// The node id is the owner's account, so the client's next request sends
					// curPath "/a@d" and the second branch reads it back as strs[1].
					subTp.id = address;
					subTp.name = neckname;
					subTp.m_ParentPath = tp;
					subTp.open = false;
					// An empty placeholder child gives alPath a size of 1, so folder trees report
					// hasChildNodes true and the client shows an expand control before the owner's
					// folders are loaded.
					subTp.alPath.add(new TPath());
					tp.alPath.add(subTp);
				}
				
				tfs.m_RootPath=tp;
				return tfs;
		}
		
		
		// Adding a leading slash fixes where the account lands after split, e.g.
		// "/a@d/x".split("/") gives ["", "a@d", "x"], so the account is index 1.
		if(curPath!=null && !curPath.startsWith("/")){
			curPath = "/"+curPath;
		}
		String[] strs = curPath.split("/");

		String shareAccount = null;
		String owner = null;		
		if(strs.length>=2){
			shareAccount = strs[1];			
		}

		Set folders = new HashSet();

		// Gathers the ids of every share item owned by the named account (and not by the user).
		// owner is set only when at least one item matches.
		if(shareAccount != null){

		//  过滤用户自己取得的共享列表
			Set keys = ss.keySet();
			Iterator ite = keys.iterator();
	
			while (ite != null && ite.hasNext()) {				
				String key = (String) ite.next();
				si = ss.getShareItem(key);
				String folderId = si.getID();
				String owneraccount = si.Owner;
				if (!useraccount.equals(owneraccount)) {
					if(shareAccount.equals(owneraccount)){
						folders.add(folderId);
						owner = si.Owner;	
					}
				}
			}

			tfs = getShareFileSet(owner,folders);
			// Passes the result through handleTFileSet, which walks the whole grafted tree before
			// it is returned.
			handleTFileSet(tfs,owner);
		}

		return tfs;
	}
	
	/**
	 * Entry point for the recursive walk below; starts at m_RootPath and returns the same set it
	 * was given.
	 */
	private static TFileSet handleTFileSet(TFileSet tfs, String account){
		if(tfs!=null){
			handleTFileSet(tfs.m_RootPath, account);
		}
		return tfs;
	}
	
	/**
	 * Depth-first walk: reads each TFile in tp.alFile, then recurses into every TPath in
	 * tp.alPath; leaf folders and null input return tp directly.
	 */
	private static TPath handleTFileSet(TPath tp, String account){
		if(tp!=null){
			//处理文件
			if(tp.alFile != null && tp.alFile.size()>0){
				for(int i=0; i<tp.alFile.size();i++){
					TFile file = (TFile) tp.alFile.get(i);
				}
			}
			
			//处理路径
			if(tp.alPath!=null && tp.alPath.size()>0){
				TPath tempTp = null;
				for(int i=0; i<tp.alPath.size();i++){
					tempTp = (TPath) tp.alPath.get(i);
					handleTFileSet(tempTp, account);
				}
			} else {
				return tp;
			}
		}
		return tp;
	}	

	/**
	 * Resolves curPath inside the share view. When findShareFileSet yields no set, a fresh empty
	 * TPath is returned, so getNetdiskFolderTree can read alPath.size() on the share root;
	 * otherwise findPath's result is passed through as is.
	 */
	public static TPath findSharePath(String domain,String account, String curPath){
		TFileSet tfs = findShareFileSet(domain,account, curPath);
		TPath tp =  new TPath();
		if(tfs!=null){
			tp = tfs.findPath(curPath,"path");			
		}		
		return tp;
	}

/**
 * Splits the owner account at its first "@" into name and domain and loads the owner's personal
 * tree. It then finds each shared folder id in that tree and keys the found folders by full id.
 * makeNewTPath keeps only the outermost folders and hangs them under a node whose id is the whole
 * account and whose name is the local part. That node is added under the new set's root. Servlet
 * and IO errors are printed and the empty or partial set is still returned.
 */
private static  TFileSet getShareFileSet(String useraccount, Set folderIds) {
	
	TFileSet tfsShare = new TFileSet();
	TPath tPath = null;
	String domain = "";
	String account = "";
	int index = 0;

	// Without an "@", domain and account stay empty strings rather than null.
	if( useraccount != null && useraccount.contains("@")) {
		index = useraccount.indexOf("@");
		domain = useraccount.substring(index+1);
		account = useraccount.substring(0,index);
	}

	try {
		if(account != null && domain != null && folderIds != null ) {
			// getTFileSet(domain, account) reads the owner's fileset.xml from disk each time; this
			// loaded copy is never saved from here.
			TFileSet fs=getTFileSet(domain,account);
			TPath tp=new TPath();
			tp.id=useraccount;
			tp.name= account;
			Iterator iterator = folderIds.iterator();
			Map tempFolders = new HashMap();
			while (iterator.hasNext()) {
				try{
					String folderId = (String)iterator.next();
					// Looks the shared id up from the owner's root; ids no longer present are
					// skipped, and any exception for one id is printed while the loop goes on.
					TPath tP = fs.m_RootPath.findPath(folderId);
					if(tP == null){
						continue;
					}
					// Keying by full id means the same folder named by two share items is grafted
					// once.
					tempFolders.put(tP.getFullId(), tP);
				}catch (Exception e)	{
					e.printStackTrace();
				}
			}
			tp = makeNewTPath(tp, tempFolders);
			tp.m_ParentPath = tfsShare.m_RootPath;
			tfsShare.m_RootPath.alPath.add(tp);
			return tfsShare;
		}
	}	catch (ServletException e) {
		e.printStackTrace();
	} catch (IOException e) {
		e.printStackTrace();
	}
	return tfsShare;
}


	/**
	 * Given a map of full id to TPath, attaches to tarTPath only the folders that do not lie
	 * inside another selected one, using a String.contains test on the ids. For example, keys "/1"
	 * and "/1/5" leave only "/1" in either order, since the nested folder already comes with its
	 * parent. Returns tarTPath, or null when tarTPath is null.
	 */
	private static TPath makeNewTPath(TPath tarTPath, Map mpTPaths) {

		if (tarTPath == null)
			return null;
	
		if (mpTPaths != null) {
			Set set = mpTPaths.keySet();
			if (set != null) {
				List fullIdsList = new ArrayList();
				Iterator iter = set.iterator();
				while (iter.hasNext()) {
					boolean flag = true;
					String fullid = (String) iter.next();
					if (fullid != null) {
						if (fullIdsList.size() != 0) {
							int fullIdSize = fullIdsList.size();
							for (int i=0; i<fullIdSize; i++) {
								String id = (String) fullIdsList.get(i);
								// A kept id that contains the new one is nested inside it, so it
								// is removed. Decrementing both i and the size keeps the scan on
								// the element that slid into this slot.
								if (id != null && id.contains(fullid)) {
									fullIdsList.remove(i);
									i--;
									fullIdSize--;
								} else if (fullid.contains(id) || fullid == id) {
									flag = false;
									break;
								}
							}
						} else {
							// The first id seen is always kept, since there is nothing yet to
							// compare it with.
							flag = true;
						}
						if (flag) {
							fullIdsList.add(fullid);
						}
					}
				}
	
				// Grafting order follows the list, which follows HashMap key order, so sibling
				// order in the share view is not fixed.
				for (Object obj : fullIdsList) {
					String id = (String) obj;
					TPath tp = (TPath) mpTPaths.get(id);
					if (tp != null) {
						// Re-parents the folder from the owner's loaded tree to the share node, so
						// path walks such as getShowPath from it run through the share view.
						tp.m_ParentPath = tarTPath;
						tarTPath.alPath.add(tp);
					}
				}
				return tarTPath;
			}
		}
		return tarTPath;
	}

	/**
	 * 取得域网络硬盘t_file文件结构数据
	 * @return
	 * @throws ServletException
	 * @throws IOException
	 */
	public static  TFileSet getDomainTFileSet(String domain) throws  ServletException,IOException
	{
		// Same cache-and-reload rule as getPublicTFileSet, applied per domain under the shared
		// lock; a null domain returns null without touching the cache.
		if(domain==null) return null;

		// Lower-casing makes "D.Com" and "d.com" share one cache entry and one netdisk directory
		// lookup.
		domain = domain.toLowerCase();

		TFileSet tfs=null;
		synchronized(m_lockObj)
		{
			String netdiskPath=MailMain.s_config.getDomainNetdiskPath(domain);
			String strFileFileName=netdiskPath+SysConts.FILE_SEPARATOR+"fileset.xml";

			boolean bCanInit=false;
			tfs=(TFileSet) m_hsDomainFileSet.get(domain);
			if(tfs==null) 
			{
				bCanInit=true;
			}
			else
			{
				File f=new File(strFileFileName);

				if(f.lastModified()>tfs.m_lModifiedTime) 
				{
					bCanInit=true;
				}
			}

			if(bCanInit)
			{
	            tfs=new TFileSet();
	            tfs.init(netdiskPath,strFileFileName);
	            m_hsDomainFileSet.put(domain,tfs);			

			}
		}

		return tfs;
	}

	/**
	 * Loads the session user's personal tree from "<user path>/file/fileset.xml". If the "file"
	 * directory is missing, it creates it together with a "root" subdirectory. A new TFileSet is
	 * built on every call, so a change must be saved through the same instance it was made on.
	 * Returns null when the session, its user info or the user path is missing.
	 */
	public static  TFileSet getTFileSet(MailSession ms ) throws  ServletException,IOException
	{			
		if(ms==null) return null;
		UserInfo userinfo=ms.userinfo;
		if(userinfo==null) return null;

		String userPath=UserAccount.getSuitUserPath(userinfo.getUid(),userinfo.domain);
		if(userPath==null) return null;
		
		String strFileFileName=userPath+SysConts.FILE_SEPARATOR+"file";
		String netdiskPath=strFileFileName;
		File file=new File(strFileFileName);

		// Also taken when a plain file sits where the directory should be; mkdir creates only this
		// last level and its result is not checked.
		if(!file.exists() || !file.isDirectory())
		{
			file.mkdir();
			String stRootFileName = strFileFileName+SysConts.FILE_SEPARATOR+"root";
			File rootfile=new File(stRootFileName);
			rootfile.mkdir();
		}

		strFileFileName+=SysConts.FILE_SEPARATOR+"fileset.xml";

        TFileSet tfs=new TFileSet();
        // The "file" directory is the tree's base directory and fileset.xml inside it holds the
        // structure.
        tfs.init(netdiskPath,strFileFileName);

		return tfs;	
	}
	
	/**
	 * Same loading and directory creation as the session variant, but for an explicit domain and
	 * user id; share code uses it to open another account's tree without that account's session.
	 */
	public static  TFileSet getTFileSet(String domain, String username ) throws  ServletException,IOException
	{			
		if(domain==null || username==null) return null;

		String userPath=UserAccount.getSuitUserPath(username,domain);
		if(userPath==null) return null;
		
		String strFileFileName=UserAccount.getSuitUserPath(username,domain)+SysConts.FILE_SEPARATOR+"file";
		String netdiskPath=strFileFileName;
		File file=new File(strFileFileName);

		if(!file.exists() || !file.isDirectory())
		{
			file.mkdir();
			String stRootFileName = strFileFileName+SysConts.FILE_SEPARATOR+"root";
			File rootfile=new File(stRootFileName);
			rootfile.mkdir();
		}

		strFileFileName+=SysConts.FILE_SEPARATOR+"fileset.xml";

        TFileSet tfs=new TFileSet();
        tfs.init(netdiskPath,strFileFileName);
        return tfs;	
	}


	/**
	 * Finds a file by id anywhere in one netdisk. "public" uses the public tree, "domain" reads
	 * account as a domain name, and any other type reads account as "uid@domain", split at the
	 * first "@". An account without "@" yields null. Every exception, including one from a null
	 * netdisktype or account, is swallowed and null returned.
	 */
	public static  TFile findTFile(String netdisktype,String account, String fileid){

		TFile tf = null;
		TFileSet tfs = null;
		try{
			if(netdisktype.equals("public")){
				tfs= getPublicTFileSet();
			} else if(netdisktype.equals("domain")){
				tfs= getDomainTFileSet(account);
			} else {
				int iAt=account.indexOf("@");

				if(iAt!=-1)
					tfs= getTFileSet(account.substring(iAt+1),account.substring(0,iAt));
			}

			if(tfs!=null){
				tf = tfs.m_RootPath.find(fileid);
			}
		}catch(Exception e){

		}

		return tf;

	}

	
	/**
	 * Finds the folder holding a file by splitting the file's real disk path on the separator and
	 * taking the next-to-last segment as the folder id. For example ".../root/p1/f9" gives "p1". A
	 * path that is just the separator is used as is. The id is then resolved through findTPath
	 * with the same netdisk type and account.
	 */
	public static  TPath findParentPathByFileId(String netdisktype,String account, String fileId){

		TPath tp = null;
		TFile tf = findTFile(netdisktype, account,fileId);

		if(tf!=null){
			String strPath = tf.getRealPath();
			String parhId = null; 
			if(strPath!=null){
				if(strPath.equals(SysConts.FILE_SEPARATOR)){
					parhId = strPath;
				} else if(strPath.contains(SysConts.FILE_SEPARATOR)){
					String[] arrPaths = strPath.split(SysConts.FILE_SEPARATOR);
					if(arrPaths.length>=2)
						parhId = arrPaths[arrPaths.length-2].equals("") ? "/" : arrPaths[arrPaths.length-2];
				}				
			}
			tp = findTPath(netdisktype,account, parhId); 
		}

		return tp;

	}

	/**
	 * Same netdisk dispatch and silent failure as findTFile, but resolves a folder id from the
	 * root with findPath.
	 */
	public static  TPath findTPath(String netdisktype,String account, String pathid){

		TPath tp = null;
		TFileSet tfs = null;
		try{
			if(netdisktype.equals("public")){
				tfs= getPublicTFileSet();
			} else if(netdisktype.equals("domain")){
				tfs= getDomainTFileSet(account);
			} else {
				int iAt=account.indexOf("@");

				if(iAt!=-1)
					tfs= getTFileSet(account.substring(iAt+1),account.substring(0,iAt));
			}

			if(tfs!=null){
				tp = tfs.m_RootPath.findPath(pathid);
			}
		}catch(Exception e){

		}

		return tp;
	}

	/**
	 * Shares the item at curpath/pathname in the session user's personal tree through fs.share,
	 * which fills hm with result values. In Ajax mode those values are returned only when share
	 * returns 0; for a nonzero result the method returns without writing a reply. In page mode it
	 * redirects to sharefile.jsp whatever the result.
	 */
	public static void share(HttpServletRequest request,HttpServletResponse response,boolean bAjax) throws	ServletException, IOException {
        //认证=====================================================================================
		MailSession ms=WebUtil.getms(request,response);
		if(ms==null)
		{
			if(bAjax){
				AjaxUtil.ajaxFail(request,response,"info.nologin","");
			} else {
				XInfo.gotoInfo(null,request,response,"info.nologin",null,0);
			}
			return;
		}
		UserInfo userinfo=ms.userinfo;
		if(userinfo==null)
		{
			if(bAjax){
				AjaxUtil.ajaxFail(request,response,"info.loginfail","");
			} else {
				XInfo.gotoInfo(ms,request,response,"info.loginfail",null,0);
			}
			return;				
		}

		//获取TFileSet对象及文件路径ID
		TFileSet fs=getTFileSet(ms);
		String returnUrl = "";

		if(fs==null)
		{
			if(bAjax){
				AjaxUtil.ajaxFail(request,response,"info.loginfail","");
			} else {
				XInfo.gotoInfo(ms,request,response,"info.loginfail",null,0);
			}
			return;
		}

		String strCurpath= WebUtil.getParameter(request,bAjax, "curpath");
		String strpathname= WebUtil.getParameter(request,bAjax, "pathname");

		HashMap hm=new HashMap();
		int isFail = fs.share(userinfo.domain,userinfo.getUid(),strCurpath, strpathname,"",hm);
		if(bAjax){
			if(isFail == 0) {
				Hashtable ht=new Hashtable();
				// The entries are copied into a Hashtable, the type ajaxSuccess takes; Hashtable
				// rejects null keys and values, so a null entry in hm would throw here.
				ht.putAll(hm);
				AjaxUtil.ajaxSuccess(request,response,"","",ht);
				return;
			}
		} else {
			// The raw pathname and curpath values are placed into the query string as they are,
			// without URL encoding here.
			returnUrl = ms.style_path+"sharefile.jsp?pathname="+strpathname+"&curpath="+strCurpath;
			response.sendRedirect(returnUrl);
		}
	}

	/**
	 * Ajax-only removal of sharing for curpath/pathname in the personal tree. Parameters are
	 * decoded with the New_InCharSet charset. Only a return code of 2 from disableShare is
	 * reported as failure; every other code is reported as success.
	 */
	public static void disableShare(HttpServletRequest request,HttpServletResponse response) throws	ServletException, IOException {
        //认证=====================================================================================
		MailSession ms=WebUtil.getms(request,response);
		
		if(ms==null){
			AjaxUtil.ajaxFail(request,response,"info.nologin","");
			return;
		}
			
		UserInfo userinfo=ms.userinfo;
		if(userinfo==null) {
			AjaxUtil.ajaxFail(request,response,"info.loginfail","");
			return;			
		}
		//认证=====================================================================================

		String strCurpath=request.getParameter("curpath");
		strCurpath=Util.formatRequest(strCurpath,MailMain.s_os,SysConts.New_InCharSet);
		String strpathname=request.getParameter("pathname");
		strpathname=Util.formatRequest(strpathname,MailMain.s_os,SysConts.New_InCharSet);
		TFileSet fs=getTFileSet(ms);

		if(fs.disableShare(userinfo.domain,userinfo.getUid(),strCurpath, strpathname)==2){
			AjaxUtil.ajaxFail(request,response,"info.ajax.fail","");
			return;
		}
		
		AjaxUtil.ajaxSuccess(request,response,"","");

	}
	
	/**
	 * Shares a personal folder through ShareAdmin. It builds a TGUID from the user's account, the
	 * last segment of the folderid parameter and resource type "netdisk", and passes it with the
	 * share parameter to addShare. On return code 0 it reloads the tree, marks the folder isShared
	 * and saves. Any exception yields an Ajax failure, and a nonzero code still ends in
	 * ajaxSuccess. Apart from the login check, replies are always Ajax, whatever bAjax says.
	 */
	public static void setNetdiskShare(boolean bAjax, HttpServletRequest request,HttpServletResponse response) throws	ServletException, IOException {

        //认证=====================================================================================
		MailSession ms=WebUtil.getms(request,response);
		if(ms==null)
		{
			if(bAjax)
				AjaxUtil.ajaxFail(request,response,"info.nologin",null);
			else
				XInfo.gotoInfo(null,request,response,"info.nologin",null,0);
			return;
		}

		String fullid = WebUtil.getParameter(request,bAjax, "folderid");
		String share = WebUtil.getParameter(request,bAjax, "share");
		
		TGUID  tguid = new TGUID();
		tguid.UserAccount = ms.userinfo.getUseraccount_str();
		// Example: "/12/34" gives index 3 and id "34"; an id with no slash gives index -1, so the
		// whole string is used.
		int iIndex =  fullid.lastIndexOf("/");
		String folderid = fullid.substring(iIndex+1);
		tguid.Id = folderid;
		tguid.ResourceType = "netdisk";
		try {
			int ret = ShareAdmin.addShare(tguid.UserAccount,share,tguid.toString(),0,0,null,null,null);
			if(ret==0) {
		 		// A fresh copy is loaded and saved right after the share is recorded, so isShared
		 		// is written against the current fileset.xml.
		 		TFileSet tfs = getTFileSet(ms.userinfo.domain, ms.userinfo.getUid());
		  		TPath tp = tfs.findPath(fullid, "path");
		  		tp.isShared = true;
		  		tfs.save();
			}
		} catch (Exception e) {
			AjaxUtil.ajaxFail(request,response,"info.ajax.fail",null);
			return;
		}
		AjaxUtil.ajaxSuccess(request,response,"info.ajax.success",null);
	}

	/**
	 * Removes a share by its share and tguid parameters, then clears isShared on the folder named
	 * by fullid and saves the personal tree. Parameters are always read in Ajax mode, and after
	 * the login checks every reply is an Ajax one whatever bAjax says. A nonzero code from
	 * delShare or any exception gives ajaxFail with no message.
	 */
	public static void delNetdiskShare(boolean bAjax, HttpServletRequest request,HttpServletResponse response) throws	ServletException, IOException {
	   
		//认证=====================================================================================
		MailSession ms=WebUtil.getms(request,response);
		if(ms==null)
		{
			if(bAjax)
				AjaxUtil.ajaxFail(request,response,"info.nologin",null);
			else
				XInfo.gotoInfo(null,request,response,"info.nologin",null,1);
			return;
		}
		
		UserInfo userinfo=ms.userinfo;
		if(userinfo==null)
		{
			if(bAjax)
				AjaxUtil.ajaxFail(request,response,"info.loginfail",null);
			else
				XInfo.gotoInfo(ms,request,response,"info.loginfail",null,1);
			return;
		}
		//认证=====================================================================================

		String share = WebUtil.getParameter(request,true,"share");
		String tguid = WebUtil.getParameter(request,true, "tguid");
		String fullid = WebUtil.getParameter(request,true, "fullid");
		
		try {
			int iRetCode = ShareAdmin.delShare(share, tguid);
			if(iRetCode==0) {
				TFileSet tfs = getTFileSet(ms.userinfo.domain, ms.userinfo.getUid());
				TPath tp = tfs.findPath(fullid, "path");
				tp.isShared = false;
				tfs.save();
				AjaxUtil.ajaxSuccess(request,response,null);
			} else{
				AjaxUtil.ajaxFail(request,response);
			}
		} catch (Exception e) {
			AjaxUtil.ajaxFail(request,response);
		}

	}

	/**
	 * Mails a share notice. The HTML body holds the desc text followed by a link whose text and
	 * target are both the url parameter. It is sent as a local-spool message from the user's
	 * default address to shareuseraccount, with a localized subject followed by that address in
	 * brackets. A non-empty sharepassword is first stored on the item and appended to the body,
	 * and the share is logged.
	 */
	public static void sendShare(HttpServletRequest request,HttpServletResponse response,boolean bAjax) throws	ServletException, IOException {
        //认证=====================================================================================
		MailSession ms=WebUtil.getms(request,response);
		if(ms==null)
		{
			if(bAjax)
				AjaxUtil.ajaxFail(request,response,"info.nologin","");
			else
				XInfo.gotoInfo(null,request,response,"info.nologin",null,0);
			return;
		}
		UserInfo userinfo=ms.userinfo;
		if(userinfo==null)
		{
			if(bAjax)
				AjaxUtil.ajaxFail(request,response,"info.nologin","");
			else
				XInfo.gotoInfo(null,request,response,"info.nologin",null,0);
			
			return;
				
		}

		String returnUrl = "";
		String strUrl=WebUtil.getParameter(request,bAjax, "url");
		String strDesc=WebUtil.getParameter(request,bAjax, "desc");
		String strShareuseraccount= WebUtil.getParameter(request,bAjax, "shareuseraccount");
		String sharepassword = WebUtil.getParameter(request,bAjax, "sharepassword");
		// A local-spool message tied to the session id, so SendMsg below can handle it as a web
		// mail send from this session.
		Message tempMsg=new Message(Message.MSG_SPOOLLOCAL);
		if(ms!=null)
			tempMsg.m_Session_id=ms.session_id;

		strUrl = "<html><body>"+strDesc + 
					"<br/><br/>"+"<a href=\""+strUrl+"\">"+strUrl+"</a>"
					+"<br/>";
		// Only with a password does the tree get loaded and changed; setSharepassword stores the
		// password on the item at curpath/pathname before the label and value are added to the
		// body.
		if(!sharepassword.equals("")){
			TFileSet fs=getTFileSet(ms);
			if(fs==null)
			{
				// This path shows an info page even for Ajax callers.
				XInfo.gotoInfo(ms,request,response,"info.notfilepath",null,0);
				return;
			}
			String strCurpath= WebUtil.getParameter(request,bAjax, "curpath");
			String strpathname= WebUtil.getParameter(request,bAjax, "pathname");
			fs.setSharepassword(userinfo.domain,userinfo.getUid(),strCurpath,strpathname,sharepassword);
			strUrl+=ms.resource.getString("netdisk.sharepassword") +":"+sharepassword;
		
			// The log text language follows the server's configured log language; the log code is
			// shared by both wordings.
			if(ServerConf.i_LOG_LANGUAGE==TMConfig.LOG_LANGUAGE_CHINESE)
				MailMain.s_log.log("0",2,13877,userinfo.getUseraccount_str()+" "+"共享网络硬盘文件(路径为:"+strpathname+")");
			else
			    MailMain.s_log.log("0",2,13877,userinfo.getUseraccount_str()+" "+"share netdisk file(path:"+strpathname+")");	
		}

		strUrl+="</body></html>";

		tempMsg.setBody(strUrl);

		tempMsg.setFrom(userinfo.getDefaultMailAddress());
		tempMsg.setFromUser(userinfo.getUid());
		String subject = ms.resource.getString("netdisk.sendshare.subject");
		subject+="("+userinfo.getDefaultMailAddress()+")";
		tempMsg.setSubject(subject);
		tempMsg.setTo(strShareuseraccount);
		tempMsg.setRealTo(strShareuseraccount);
		// The body is sent with a UTF-8 charset whatever the session's encoding.
		tempMsg.m_SendCharset="UTF-8";
		String temp_path=MailMain.s_config.getSpoolLocalPath();
		String temppath=MailMain.s_config.getServerTempPath();
		tempMsg.SendMsg(ms,temppath,temp_path,null, null, null, userinfo.domain,Message.SENDTYPE_SENDMAIL,true,"webmail");	

		// Used only by the page-mode reply; Ajax callers get the success key alone.
		returnUrl =  ms.style_path+"listfile.jsp";

		if(bAjax){
			AjaxUtil.ajaxSuccess(request,response,"info.netdisksendsharesuccess","");
		} else {
			XInfo.gotoInfo(ms,request,response,"info.netdisksendsharesuccess",returnUrl,0);
		}
	}
	
	
	/**
	 * Session-checked wrapper around getTFileSet(ms). When the session or user info is missing, it
	 * writes an info page to the response and returns null, so callers must stop on null.
	 */
	public static  TFileSet getTFileSet(HttpServletRequest request,HttpServletResponse response) throws  ServletException,IOException
	{
		MailSession ms=WebUtil.getms(request,response,false);
		if(ms==null)
		{
			XInfo.gotoInfo(null,request,response,"info.nologin",null,0);
			return null;
		}
		
		UserInfo userinfo=ms.userinfo;
		if(userinfo==null)
		{
			XInfo.gotoInfo(ms,request,response,"info.loginfail",null,0);
			return null;
		}
        
		return getTFileSet(ms);	
	}
	/**
	 * Page-mode entry point for uploads.
	 */
	public static int  uploadFile(HttpServletRequest request,HttpServletResponse response) throws  ServletException,IOException
	{
		return uploadFile(false,request,response);
	}
	/**
	 * Stores uploaded files into the folder given by curpath in the chosen netdisk and returns 0
	 * on success or 1 on failure, having already written the reply. Each file gets a random disk
	 * name from Util.getSNO while its uploaded name becomes the display name. Personal uploads are
	 * checked against the module's per-upload limit and total quota. The tree is saved after each
	 * file and each upload is logged.
	 */
	public static int  uploadFile(boolean bAjax,HttpServletRequest request,HttpServletResponse response) throws  ServletException,IOException
	{
        //认证=====================================================================================
		MailSession ms=WebUtil.getms(request,response);
		if(ms==null)
		{
			if(bAjax){
				AjaxUtil.ajaxFail(request,response,"info.nologin",null);
			} else {
				XInfo.gotoInfo(null,request,response,"info.nologin",null,0);
			}
			return 1;
		}
		UserInfo userinfo=ms.userinfo;
		if(userinfo==null)
		{
			if(bAjax){
				AjaxUtil.ajaxFail(request,response,"info.loginfail",null);
			} else {
				XInfo.gotoInfo(ms,request,response,"info.loginfail",null,0);
			}
			return 1;		
		}
   
		String netdisktype=request.getParameter("netdisktype");
		if(netdisktype==null) netdisktype = "";
		
		TFileSet fs = null;
		// Public uploads return to "listfile.jsp" without the style path prefix; domain and
		// personal pages get it.
		String returnPage = "listfile.jsp";

		if(netdisktype.equals("domain")){
			returnPage = ms.style_path + "listfiledomain.jsp";
			fs = getDomainTFileSet(userinfo.domain);
		} else if(netdisktype.equals("public")){
			returnPage = "listfilepublic.jsp";
			fs = getPublicTFileSet( );
		}else {
			fs = getTFileSet( request,response);
			if(userinfo.account.isUserType(UserAccount.usertype_DOMAINADMIN))
			{	
				returnPage = ms.style_path + returnPage;
			} else {
				returnPage = ms.style_path + returnPage;
			}
		}
	
		String strTempPath=MailMain.s_config.getServerTempPath();
		try
		{
		int iTemp=-1;
		if(netdisktype.equals("domain")){
			iTemp=-1;
		}else if(netdisktype.equals("public")){
			iTemp=-1;
		}else{
			iTemp=userinfo.account.m_UserModule.getFm_upload_size() ;
		}	

		// A negative setting means no per-upload limit and is passed on as -1. Otherwise megabytes
		// become bytes, e.g. 10 becomes 10 * 1024 * 1024 = 10485760.
		if(iTemp<0) 
		{
			iTemp=-1;
		}
		else
		{
			iTemp*=1024*1024;
		}

		MultipartRequest req = null ;
		try
		{
			// Parses the multipart body, storing each uploaded file under the server temp
			// directory and enforcing the byte limit.
			req = new MultipartRequest(request, strTempPath,iTemp);
		}
		catch(UploadMoreException e) // 上传文件体积大于限制
		{ 
				// Oversized uploads always get an info page here, even in Ajax mode.
				XInfo.gotoInfo(ms,request,response,"info.fmextenduploadsize",null,0);
				return 1;
		}
		
		// 从请求中取得当前路径。
		String strCurpath = req.getParameter("curpath");
		// curpath comes from the parsed multipart fields and is decoded with the session's
		// encoding.
		strCurpath=Util.formatRequest(strCurpath,MailMain.s_os,ms.encoding);
		

		
		Enumeration files=req.getFileNames();
		while(files.hasMoreElements())
		{
				String name = (String) files.nextElement();
				File tempfile=req.getFile(name);

				//获取文件所在路径
				TPath path= fs.findPath(strCurpath,"path");
				String curpath=path.getRealPath();				
				String strUploadPath=curpath+SysConts.FILE_SEPARATOR;

				// 生成随机文件名字
				String randFileName = Util.getSNO();
				// 得到上传文件的显示名字
				String filename=req.getFilename(name);
				// Disk names are random, so two uploads with the same display name can coexist in
				// one folder here.
				File fbp=new File(strUploadPath+randFileName);

				long iUsedSize = 0;
				// A random name that already exists on disk aborts the whole request after
				// deleting this file's temp copy.
				if (fbp.exists()) {
					tempfile.delete();
					XInfo.gotoInfo(ms, request, response, "info.fileexist", returnPage, 0);
					return 1;
				}
				else
				{
					// createNewFile reserves the name only if no file exists yet; false sends the
					// request to the "info.filefail" branch.
					if(fbp.createNewFile())
					{
						iUsedSize=0;
						if(netdisktype.equals("domain")){
							iUsedSize=0;
						}else if(netdisktype.equals("public")){
							iUsedSize=0;
						}else{
							// Only personal uploads count used space; domain and public use 0 here
							// and a quota of -1, so the space checks below never apply to them.
							iUsedSize=fs.getUsedSize();
						}

						int iSize=-1;
						if(netdisktype.equals("domain") || netdisktype.equals("public"))
							iSize=-1;
						else
							iSize=userinfo.account.m_UserModule.fm_size;

						long lTempLength=tempfile.length();

						
						//在此判断空间是否足够
						if(iSize==0)
						{
							tempfile.delete();
							XInfo.gotoInfo(ms,request,response,"info.fmnospace",returnPage,0);
							return 1;
						}
						if(iSize>0){
							// Example: a quota of 100 gives 100 * 1024 * 1024 = 104857600 bytes;
							// with 104000000 used, a 1000000-byte file makes 105000000 and is
							// refused. The L suffixes keep the product in long arithmetic.
							if(iUsedSize+lTempLength>iSize*1024L*1024L) // 空间满
							{
								tempfile.delete();
								if(bAjax){
									AjaxUtil.ajaxFail(request,response,"info.fmnospace",null);
									return 1;
								} else {
									XInfo.gotoInfo(ms,request,response,"info.fmnospace",returnPage,0);
									return 1;
								}
							}
						}
						
						Util.copyFile(tempfile,fbp);
						// The temp copy is deleted only after the data is copied to the reserved
						// disk name.
						tempfile.delete();
						
						TFile tf = new TFile();
						tf.id = randFileName;
						tf.name = filename;
						tf.desc = filename;
						tf.modifytime = fbp.lastModified();
						tf.length = lTempLength;
						
						path.alFile.add(tf);
						// Saving after each file keeps earlier files recorded if a later file in
						// the same request fails.
						fs.save();

						if(ServerConf.i_LOG_LANGUAGE==TMConfig.LOG_LANGUAGE_CHINESE)
							MailMain.s_log.log("0",2,13875,userinfo.getUseraccount_str()+"添加文件到网络硬盘(路径为:"+path.getShortPath()+" 文件名:"+filename+" 大小:"+lTempLength+")");	
						else
						    MailMain.s_log.log("0",2,13875,userinfo.getUseraccount_str()+" "+"add netdisk file(path:"+path.getShortPath()+" file:"+filename+" size:"+lTempLength+")");	
					}
					else
					{
						tempfile.delete();
						if(bAjax){
							AjaxUtil.ajaxFail(request,response,"info.filefail",null);
							return 1;
						} else {
							XInfo.gotoInfo(ms,request,response,"info.filefail",returnPage,0);
							return 1;
						}
					}
				}	
			}
		}
		catch(Exception e)
		{
			// Any other failure, including one during multipart parsing, is printed and reported
			// as "info.fileuploadfail".
			e.printStackTrace();
			if(bAjax){
				AjaxUtil.ajaxFail(request,response,"info.fileuploadfail",null);
			} else {
				XInfo.gotoInfo(ms,request,response,"info.fileuploadfail",returnPage,0);
			}
			return 1;
		}
			if(bAjax){
				AjaxUtil.ajaxSuccess(request,response,"info.fileuploadsus",null);
	        } else {
				XInfo.gotoInfo(ms,request,response,"info.fileuploadsus",returnPage,0);
	        }
			return 0;
	}

	/**
	 * Upload variant with four differences from uploadFile. The session is fetched with the false
	 * flag, curpath is read from the plain request parameters before the body is parsed, and the
	 * limit is a long. A file whose display name already exists in the target folder is refused.
	 * Every error reply also honours bAjax. Returns 0 on success and 1 on failure after replying.
	 */
	public static int  uploadFileSWF(boolean bAjax,HttpServletRequest request,HttpServletResponse response) throws  ServletException,IOException
	{
        //认证=====================================================================================
		MailSession ms=WebUtil.getms(request,response,false);
		if(ms==null)
		{
			if(bAjax){
				AjaxUtil.ajaxFail(request,response,"info.nologin",null);
			} else {
				XInfo.gotoInfo(null,request,response,"info.nologin",null,0);
			}
			return 1;
		}
		UserInfo userinfo=ms.userinfo;
		if(userinfo==null)
		{
			if(bAjax){
				AjaxUtil.ajaxFail(request,response,"info.loginfail",null);
			} else {
				XInfo.gotoInfo(ms,request,response,"info.loginfail",null,0);
			}
			return 1;		
		}
   
		String netdisktype=request.getParameter("netdisktype");
		if(netdisktype==null) netdisktype = "";
		
		TFileSet fs = null;
		String returnPage = "listfile.jsp";

		if(netdisktype.equals("domain")){
			returnPage = ms.style_path + "listfiledomain.jsp";
			fs = getDomainTFileSet(userinfo.domain);
		} else if(netdisktype.equals("public")){
			returnPage = "listfilepublic.jsp";
			fs = getPublicTFileSet( );
		}else {
			fs = getTFileSet( request,response);
			if(userinfo.account.isUserType(UserAccount.usertype_DOMAINADMIN))
			{	
				returnPage = ms.style_path + returnPage;
			} else {
				returnPage = ms.style_path + returnPage;
			}
		}
	
		String strTempPath=MailMain.s_config.getServerTempPath();
		
		String strCurpath=request.getParameter("curpath");
		// Semicolons stand in for slashes in this curpath, e.g. "a;b" becomes "a/b"; the value is
		// trimmed only when a semicolon is present.
		if(strCurpath!=null && strCurpath.indexOf(";")!=-1){
			strCurpath=strCurpath.trim().replaceAll(";", "/");
		}
		try
		{
		long lTemp=-1;
		if(netdisktype.equals("domain")){
			lTemp=-1;
		}else if(netdisktype.equals("public")){
			lTemp=-1;
		}else{
			lTemp=userinfo.account.m_UserModule.getFm_upload_size() ;
		}	

		if(lTemp<0) 
		{
			lTemp=-1;
		}
		else
		{
			// Megabytes to bytes, as in uploadFile, but held in a long.
			lTemp*=1024*1024;
		}
		MultipartRequest req = null ;
		
		try
		{
			req = new MultipartRequest(request, strTempPath,lTemp);
		}
		catch(UploadMoreException e)// 上传文件体积大于限制
		{
			e.printStackTrace();
			//返回错误信息
			if(bAjax){
				AjaxUtil.ajaxFail(request,response,"info.fmextenduploadsize",null);
				return 1;
			} else {
				XInfo.gotoInfo(ms,request,response,"info.fmextenduploadsize",null,0);
				return 1;
			}
		}
		
		strCurpath=Util.formatRequest(strCurpath,MailMain.s_os,ms.encoding);

		Enumeration files=req.getFileNames();
		while(files.hasMoreElements())
		{
				String name = (String) files.nextElement();
				File tempfile=req.getFile(name);

				//获取文件所在路径
				TPath path= fs.findPath(strCurpath,"path");
				String curpath=path.getRealPath();				
				String strUploadPath=curpath+SysConts.FILE_SEPARATOR;

				// 生成随机文件名字
				String randFileName = Util.getSNO();
				// 得到上传文件的显示名字
				String filename=req.getFilename(name);
				File fbp=new File(strUploadPath+randFileName);
				// The folder is looked up again in "file" mode for the duplicate-name check.
				TPath tPath= fs.findPath(strCurpath,"file");
				for(int k=0; k<tPath.alFile.size();k++){
					TFile file = (TFile) tPath.alFile.get(k);
					// The comparison is exact and case-sensitive against each existing TFile.name;
					// a match aborts the request after deleting this file's temp copy.
					if(filename.equals(file.name)){
						tempfile.delete();
						if(bAjax){
							AjaxUtil.ajaxFail(request,response,"info.fileexist",null);
							return 1;
						} else {
							XInfo.gotoInfo(ms,request,response,"info.fileexist",returnPage,0);
							return 1;
						}
					}
				}
				long lUsedSize=0;
				
				if (fbp.exists()) {
					tempfile.delete();
					if(bAjax){
						AjaxUtil.ajaxFail(request,response,"info.fileexist",null);
						return 1;
					} else {
						XInfo.gotoInfo(ms, request, response, "info.fileexist", returnPage, 0);
						return 1;
					}
				}
				else
				{
					if(fbp.createNewFile())
					{
						lUsedSize=0;
						if(netdisktype.equals("domain")){
							lUsedSize=0;
						}else if(netdisktype.equals("public")){
							lUsedSize=0;
						}else{
							lUsedSize=fs.getUsedSize();
						}

						long lSize=-1;
						if(netdisktype.equals("domain") || netdisktype.equals("public"))
							lSize=-1;
						else
							lSize=userinfo.account.m_UserModule.fm_size;

						long lTempLength=tempfile.length();

						
						//在此判断空间是否足够
						if(lSize==0)
						{
							tempfile.delete();
							
							//返回错误信息
							if(bAjax){
								AjaxUtil.ajaxFail(request,response,"info.fmnospace",null);
								return 1;
							} else {
								XInfo.gotoInfo(ms,request,response,"info.fmnospace",returnPage,0);
								return 1;
							}
						}
						if(lSize>0){
							// Same quota rule as in uploadFile; the l suffixes keep the product in
							// long arithmetic.
							if(lUsedSize+lTempLength>lSize*1024l*1024l) // 空间满
							{
								tempfile.delete();
								
								//返回错误信息
								if(bAjax){
									AjaxUtil.ajaxFail(request,response,"info.fmnospace",null);
									return 1;
								} else {
									XInfo.gotoInfo(ms,request,response,"info.fmnospace",returnPage,0);
									return 1;
								}
							}
						}
						
						Util.copyFile(tempfile,fbp);
						tempfile.delete();
						
						TFile tf = new TFile();
						tf.id = randFileName;
						tf.name = filename;
						tf.desc = filename;
						tf.modifytime = fbp.lastModified();
						tf.length = lTempLength;
						
						path.alFile.add(tf);
						fs.save();

						if(ServerConf.i_LOG_LANGUAGE==TMConfig.LOG_LANGUAGE_CHINESE)
							MailMain.s_log.log("0",2,13874,userinfo.getUseraccount_str()+" "+"添加文件到网络硬盘，文件路径为:"+path.getShortPath()+" 文件名:"+filename+" 大小:"+lTempLength+")");	
						else
						    MailMain.s_log.log("0",2,13874,userinfo.getUseraccount_str()+" "+"add netdisk file(path:"+path.getShortPath()+" file:"+filename+" size:"+lTempLength+")");	
					}
					else
					{
						tempfile.delete();

						//返回错误信息
						if(bAjax){
							AjaxUtil.ajaxFail(request,response,"info.filefail",null);
							return 1;
						} else {
							XInfo.gotoInfo(ms,request,response,"info.filefail",returnPage,0);
							return 1;
						}
					}
				}
		}

	}
	catch(Exception e)
	{
		e.printStackTrace();

		//返回错误信息
		if(bAjax){
			AjaxUtil.ajaxFail(request,response,"info.fileuploadfail",null);
			return 1;
		} else {
			XInfo.gotoInfo(ms,request,response,"info.fileuploadfail",returnPage,0);
			return 1;
		}
		
	}
		if(bAjax){
			AjaxUtil.ajaxSuccess(request,response,"info.fileuploadsus",null);
        } else {
			XInfo.gotoInfo(ms,request,response,"info.fileuploadsus",returnPage,0);
        }
		return 0;
	}

	/**
	 * Creates a subfolder named addpathname under curpath in the chosen netdisk. An empty name is
	 * refused first. fs.addPath returns 1 when the name exists and 2 on other failure; on success
	 * the action is logged and Ajax callers receive the new node in the same shape
	 * getNetdiskFolderTree uses.
	 */
	public static void addPath(boolean bAjax,HttpServletRequest request,HttpServletResponse response) throws  ServletException,IOException
	{
        //认证=====================================================================================
		MailSession ms=WebUtil.getms(request,response);
		if(ms==null)
		{
			if(bAjax){
				AjaxUtil.ajaxFail(request,response,"info.nologin",null);
			} else {
				XInfo.gotoInfo(null,request,response,"info.nologin",null,0);
			}
			return;
		}
		UserInfo userinfo=ms.userinfo;
		if(userinfo==null)
		{
			if(bAjax){
				AjaxUtil.ajaxFail(request,response,"info.loginfail",null);
			} else {
				XInfo.gotoInfo(ms,request,response,"info.loginfail",null,0);
			}
			return;		
		}
   
		String netdisktype=request.getParameter("netdisktype");
		if(netdisktype==null) netdisktype = "";
		
		
		// curpath is taken raw here, while addpathname goes through WebUtil.getParameter.
		String curpath=request.getParameter("curpath");

		if(curpath==null) curpath = "";

		String addpathname = WebUtil.getParameter(request,bAjax, "addpathname");
		if(addpathname.equals(""))
		{
			if(bAjax){
				AjaxUtil.ajaxFail(request,response,"info.addfilenotpathname",null);
			} else {
				XInfo.gotoInfo(ms,request,response,"info.addfilenotpathname",null,0);
			}
			return;
		}
		TFileSet fs;
		if(netdisktype.equals("domain")){
			fs = getDomainTFileSet(userinfo.domain);
		} else if(netdisktype.equals("public")){
			fs = getPublicTFileSet( );
		} else {
			fs = getTFileSet(request,response);
		}
		int iRet=fs.addPath(userinfo.domain,userinfo.getUid(),curpath , addpathname);		
		if(iRet==1)
		{
			if(bAjax){
				AjaxUtil.ajaxFail(request,response,"info.addfileexistpathname","listfile.jsp");
			} else {
				XInfo.gotoInfo(ms,request,response,"info.addfileexistpathname",null,0);
			}
			return;		
		}
		if(iRet==2)
		{
			if(bAjax){
				AjaxUtil.ajaxFail(request,response,"info.addfilefail","listfile.jsp");
			} else {
				XInfo.gotoInfo(ms,request,response,"info.addfilefail",null,0);
			}
			return;		
		}	

		//从fs中根据当前路径获得TPath
		TPath path=fs.findPath(curpath,"path");
		String pathName = "";
		if(path!=null)
		{
			pathName = path.getShowPath();
		}

		if(ServerConf.i_LOG_LANGUAGE==TMConfig.LOG_LANGUAGE_CHINESE)
			MailMain.s_log.log("0",2,13873,userinfo.getUseraccount_str()+" 增加网络硬盘路径(父项路径为:"+pathName+" 新路径为:"+addpathname+")");	
		else
		    MailMain.s_log.log("0",2,13873,userinfo.getUseraccount_str()+" add netdisk path(parent path:"+pathName+" new path name:"+addpathname+")");	
		
		
		if(bAjax){
			// Finds the new folder by display name under the parent, so the reply carries its
			// generated full id.
			TPath newPath = path.findSubPath_name(addpathname);
			Hashtable hs=new Hashtable();
			if(newPath!=null){
				hs.put("fullname", newPath.getShowPath());
				hs.put("foldername", newPath.name);
				hs.put("open", newPath.open);	
				hs.put("fullid", newPath.getFullId());
				// pathtype is sent as "personal" even when the folder was added to the domain or
				// public netdisk.
				hs.put("pathtype", "personal");
				// A new folder has no children yet.
				hs.put("hasChildNodes",new Boolean(false));
			}
			Hashtable rhs=new Hashtable();
			rhs.put("newpath",hs);
			
			AjaxUtil.ajaxSuccess(request,response,"info.addfilesuccess","listfile.jsp",rhs);
		} else {
			XInfo.gotoInfo(ms,request,response,"info.addfilesuccess",null,0);
        }
	}
	/**
	 * Deletes the folder at curpath from the chosen netdisk; any nonzero result from delPath is
	 * reported as failure. On success the deletion is logged by display path, or by the raw
	 * curpath when the folder could not be resolved beforehand.
	 */
	public static void delPath(boolean bAjax,HttpServletRequest request,HttpServletResponse response) throws  ServletException,IOException
	{
         //认证=====================================================================================
		MailSession ms=WebUtil.getms(request,response);
		if(ms==null)
		{
			if(bAjax){
				AjaxUtil.ajaxFail(request,response,"info.nologin",null);
			} else {
				XInfo.gotoInfo(null,request,response,"info.nologin",null,0);
			}
			return;
		}
		UserInfo userinfo=ms.userinfo;
		if(userinfo==null)
		{
			if(bAjax){
				AjaxUtil.ajaxFail(request,response,"info.loginfail",null);
			} else {
				XInfo.gotoInfo(ms,request,response,"info.loginfail",null,0);
			}
			return;		
		}
   
		String netdisktype=request.getParameter("netdisktype");
		if(netdisktype==null) netdisktype = "";
		
		
		String curpath=request.getParameter("curpath");

		if(curpath==null) curpath = "";

		TFileSet fs;
		if(netdisktype.equals("domain")){
			fs = getDomainTFileSet(userinfo.domain);
		} else if(netdisktype.equals("public")){
			fs = getPublicTFileSet( );
		} else {
			fs = getTFileSet(request,response);
		}

		//从fs中根据当前路径获得TPath
		TPath path=fs.findPath(curpath,"path");
		
		int iRet=fs.delPath(userinfo.domain,userinfo.getUid(),curpath);
		if(iRet!=0)
		{
			if(bAjax){
				AjaxUtil.ajaxFail(request,response,"info.delpathfail","listfile.jsp");
			} else {
				XInfo.gotoInfo(ms,request,response,"info.delpathfail",null,0);
			}
			return;		
		}
		else
		{
			if(path==null){
				if(ServerConf.i_LOG_LANGUAGE==TMConfig.LOG_LANGUAGE_CHINESE)
					MailMain.s_log.log("0",2,13870,userinfo.getUseraccount_str()+" 删除网络硬盘文件夹，文件夹路径("+curpath+")");	
				else
				    MailMain.s_log.log("0",2,13870,userinfo.getUseraccount_str()+" delete netdisk path("+curpath+")");	
			}else{
				if(ServerConf.i_LOG_LANGUAGE==TMConfig.LOG_LANGUAGE_CHINESE)
					MailMain.s_log.log("0",2,13871,userinfo.getUseraccount_str()+"  删除网络硬盘文件夹，文件夹路径("+path.getShowPath()+")");	
				else
				    MailMain.s_log.log("0",2,13871,userinfo.getUseraccount_str()+" delete netdisk path("+path.getShowPath()+")");	
			}
			if(bAjax){
				AjaxUtil.ajaxSuccess(request,response,"info.delpathsuccess","listfile.jsp");
			} else {
				XInfo.gotoInfo(ms,request,response,"info.delpathsuccess",null,0);
			}
			return;		
		}	
		
	}
	/**
	 * Sets the open flag of the folder at curpath from the open parameter, saves the tree and logs
	 * the new value. The same "info.setpathunopen" message is sent for true and false. A folder
	 * that cannot be found is still answered through ajaxSuccess, with key "info.notpath".
	 */
	public static void setPathOpen(boolean bAjax,HttpServletRequest request,HttpServletResponse response) throws  ServletException,IOException
	{
        //认证=====================================================================================
		MailSession ms=WebUtil.getms(request,response);
		if(ms==null)
		{
			if(bAjax){
				AjaxUtil.ajaxFail(request,response,"info.nologin",null);
			} else {
				XInfo.gotoInfo(null,request,response,"info.nologin",null,0);
			}
			return;
		}
		UserInfo userinfo=ms.userinfo;
		if(userinfo==null)
		{
			if(bAjax){
				AjaxUtil.ajaxFail(request,response,"info.loginfail",null);
			} else {
				XInfo.gotoInfo(ms,request,response,"info.loginfail",null,0);
			}
			return;		
		}
   
		String netdisktype=request.getParameter("netdisktype");
		if(netdisktype==null) netdisktype = "";
		
		
		String open=request.getParameter("open");
		if(open==null) open = "";
		// A missing parameter becomes "" before Util.getBool4String parses it.
		boolean bOpen  = Util.getBool4String(open);
		
		String curpath=request.getParameter("curpath");

		if(curpath==null) curpath = "";
	

		TFileSet fs;
		if(netdisktype.equals("domain")){
			fs = getDomainTFileSet(userinfo.domain);
		} else if(netdisktype.equals("public")){
			fs = getPublicTFileSet( );
		} else {
			fs = getTFileSet(request,response);
		}

		//从fs中根据当前路径获得TPath
		TPath path=fs.findPath(curpath,"path");
		if(path!=null)
		{
			path.open = bOpen;
			fs.save();

			if(ServerConf.i_LOG_LANGUAGE==TMConfig.LOG_LANGUAGE_CHINESE)
				MailMain.s_log.log("0",2,13878,userinfo.getUseraccount_str()+" "+"成功设置网络硬盘文件夹公开属性为（"+Util.getStr4Bool(bOpen)+"），文件夹路径("+curpath+")");	
			else
			    MailMain.s_log.log("0",2,13878,userinfo.getUseraccount_str()+" "+"set netdisk path ("+curpath+") open attr("+Util.getStr4Bool(bOpen)+")");	
					
			if(bAjax){
				AjaxUtil.ajaxSuccess(request,response,"info.setpathunopen","listfile.jsp");
			} else {
				XInfo.gotoInfo(ms,request,response,"info.setpathunopen",null,0);
			}
			
			return;
		}
		if(bAjax){
			AjaxUtil.ajaxSuccess(request,response,"info.notpath","listfile.jsp");
		} else {
			XInfo.gotoInfo(ms,request,response,"info.notpath",null,0);
		}
		return;

		
	}

	/**
	 * Deletes each fileid value under curpath through fs.delFile, logging the display names of the
	 * files it could find. Names are read before each delete because the entries are gone
	 * afterwards.
	 */
	public static void delFile(boolean bAjax,HttpServletRequest request,HttpServletResponse response) throws  ServletException,IOException
	{
        //认证=====================================================================================
		MailSession ms=WebUtil.getms(request,response);
		if(ms==null)
		{
			if(bAjax){
				AjaxUtil.ajaxFail(request,response,"info.nologin",null);
			} else {
				XInfo.gotoInfo(null,request,response,"info.nologin",null,0);
			}
			return;
		}
		UserInfo userinfo=ms.userinfo;
		if(userinfo==null)
		{
			if(bAjax){
				AjaxUtil.ajaxFail(request,response,"info.loginfail",null);
			} else {
				XInfo.gotoInfo(ms,request,response,"info.loginfail",null,0);
			}
			return;		
		}
   
		String netdisktype=request.getParameter("netdisktype");
		if(netdisktype==null) netdisktype = "";
	


		String curpath=request.getParameter("curpath");
		if(curpath==null) curpath = "";

		TFileSet fs;
		if(netdisktype.equals("domain")){
			fs = getDomainTFileSet(userinfo.domain);
		} else if(netdisktype.equals("public")){
			fs = getPublicTFileSet( );
		} else {
			fs = getTFileSet(request,response);
		}
		
		//删除文件
		

		String[] strFileids=request.getParameterValues("fileid");
		int iRet=0;
		String strFiles = "";
		
		for (int i=0;i<strFileids.length;i++)
		{

			// Files are found by "curpath/id", e.g. "/docs" and "f9" give "/docs/f9"; names are
			// joined with ";" for the log.
			TFile tf = fs.findFile(curpath+"/"+strFileids[i]);
			if(tf!=null){
				if(i==0){
					strFiles=tf.name;
				}else{
					strFiles=strFiles+";"+tf.name;
				}
			}		

			iRet=fs.delFile(userinfo.domain,userinfo.getUid(),curpath ,strFileids[i]);
		}
		
		// iRet is overwritten on each pass, so only the last file's result decides whether success
		// or failure is reported.
		if(iRet!=0)
		{
			if(bAjax){
				AjaxUtil.ajaxFail(request,response,"info.delfilefail",null);
			} else {
				XInfo.gotoInfo(ms,request,response,"info.delfilefail",null,0);
			}
			return;		
		}
		//从fs中根据当前路径获得TPath	
		TPath path=fs.findPath(curpath,"path");
		String pathName = "";
		if(path!=null)
		{
			pathName = path.getShowPath();
		}

		if(ServerConf.i_LOG_LANGUAGE==TMConfig.LOG_LANGUAGE_CHINESE)
			MailMain.s_log.log("0",2,13872,userinfo.getUseraccount_str()+" "+"删除网络硬盘中的文件(路径:"+pathName+" 文件名:"+strFiles+")");	
		else
		    MailMain.s_log.log("0",2,13872,userinfo.getUseraccount_str()+" "+"delete netdisk file(path:"+pathName+" file:"+strFiles+")");	
		
		if(bAjax){
			AjaxUtil.ajaxSuccess(request,response,"info.delfilesuccess",null);
		} else {
			XInfo.gotoInfo(ms,request,response,"info.delfilesuccess",null,0);
		}
		return;			
	}

	/**
	 * Returns the disk path of file id filename inside curpath of the personal netdisk, or null
	 * when no session or no such file exists. curpath is decoded with the session encoding and
	 * joined as "curpath/filename". Page-mode login failures write an info page before null is
	 * returned.
	 */
	public static String getRealFilePath(String filename,HttpServletRequest request,HttpServletResponse response) throws  ServletException,IOException
	{
        //认证=====================================================================================
		MailSession ms=WebUtil.getms(request,response);
		if(ms==null)
		{
			XInfo.gotoInfo(null,request,response,"info.nologin",null,0);
			return null;
		}
		UserInfo userinfo=ms.userinfo;
		if(userinfo==null)
		{
			XInfo.gotoInfo(ms,request,response,"info.loginfail",null,0);
			return null;
		}
		String strCurpath=request.getParameter("curpath");
		strCurpath=Util.formatRequest(strCurpath,MailMain.s_os,ms.encoding);
		
		strCurpath += "/"+filename;

		// getTFileSet(request, response) checks the session again and loads a fresh personal tree.
		TFileSet fs=getTFileSet(request,response);
        
        TFile tf = fs.findFile(strCurpath);

		if(tf==null)
			return null;

        return tf.getRealPath();
	}
	
	/**
	 * Same as getRealFilePath, but searches the cached tree of the session user's domain.
	 */
	public static String getDomainRealFilePath(String filename,HttpServletRequest request,HttpServletResponse response) throws  ServletException,IOException
	{
        //认证=====================================================================================
		MailSession ms=WebUtil.getms(request,response);
		if(ms==null)
		{
			XInfo.gotoInfo(null,request,response,"info.nologin",null,0);
			return null;
		}
		UserInfo userinfo=ms.userinfo;
		if(userinfo==null)
		{
			XInfo.gotoInfo(ms,request,response,"info.loginfail",null,0);
			return null;
		}
		String strCurpath=request.getParameter("curpath");
		strCurpath=Util.formatRequest(strCurpath,MailMain.s_os,ms.encoding);

		strCurpath += "/"+filename;

		TFileSet fs=getDomainTFileSet(userinfo.domain);
        
        TFile tf = fs.findFile(strCurpath);	

		if(tf==null)
			return null;

        return tf.getRealPath();
	}

	/**
	 * Same as getRealFilePath, but searches the cached public tree.
	 */
	public static String getPublicRealFilePath(String filename,HttpServletRequest request,HttpServletResponse response) throws  ServletException,IOException
	{
        //认证=====================================================================================
		MailSession ms=WebUtil.getms(request,response);
		if(ms==null)
		{
			XInfo.gotoInfo(null,request,response,"info.nologin",null,0);
			return null;
		}
		UserInfo userinfo=ms.userinfo;
		if(userinfo==null)
		{
			XInfo.gotoInfo(ms,request,response,"info.loginfail",null,0);
			return null;
		}
		String strCurpath=request.getParameter("curpath");
		strCurpath=Util.formatRequest(strCurpath,MailMain.s_os,ms.encoding);

		strCurpath += "/"+filename;

		TFileSet fs=getPublicTFileSet();
        
        TFile tf = fs.findFile(strCurpath);	

		if(tf==null)
			return null;

        return tf.getRealPath();
	}
	/**
	 * Returns the disk directory of the folder at curpath in the personal netdisk, or null when
	 * there is no session or no such folder; curpath is decoded with the session encoding.
	 */
	public static   String getRealPath(HttpServletRequest request,HttpServletResponse response) throws  ServletException,IOException
	{
        //认证=====================================================================================
		MailSession ms=WebUtil.getms(request,response);
		if(ms==null)
		{
			XInfo.gotoInfo(null,request,response,"info.nologin",null,0);
			return null;
		}
		UserInfo userinfo=ms.userinfo;
		if(userinfo==null)
		{
			XInfo.gotoInfo(ms,request,response,"info.loginfail",null,0);
			return null;
		}             
		String strCurpath=request.getParameter("curpath");
		strCurpath=Util.formatRequest(strCurpath,MailMain.s_os,ms.encoding);

		TFileSet fs=getTFileSet(request,response);        
        TPath tp = fs.findPath(strCurpath,"path");

		if(tp==null)
			return null;
		 
		return tp.getRealPath();
	}

	/**
	 * Same as getRealPath, but resolved in the cached tree of the session user's domain.
	 */
	public static   String getDomainRealPath(HttpServletRequest request,HttpServletResponse response) throws  ServletException,IOException
	{
        //认证=====================================================================================
		MailSession ms=WebUtil.getms(request,response);
		if(ms==null)
		{
			XInfo.gotoInfo(null,request,response,"info.nologin",null,0);
			return null;
		}
		UserInfo userinfo=ms.userinfo;
		if(userinfo==null)
		{
			XInfo.gotoInfo(ms,request,response,"info.loginfail",null,0);
			return null;
		}             
		String strCurpath=request.getParameter("curpath");
		strCurpath=Util.formatRequest(strCurpath,MailMain.s_os,ms.encoding);

		TFileSet fs=getDomainTFileSet(userinfo.domain);        
        TPath tp = fs.findPath(strCurpath,"path");

		if(tp==null)
			return null;
		 
		return tp.getRealPath();
	}
	
		/**
		 * Same as getRealPath, but resolved in the cached public tree.
		 */
		public static   String getPublicRealPath(HttpServletRequest request,HttpServletResponse response) throws  ServletException,IOException
	{
        //认证=====================================================================================
		MailSession ms=WebUtil.getms(request,response);
		if(ms==null)
		{
			XInfo.gotoInfo(null,request,response,"info.nologin",null,0);
			return null;
		}
		UserInfo userinfo=ms.userinfo;
		if(userinfo==null)
		{
			XInfo.gotoInfo(ms,request,response,"info.loginfail",null,0);
			return null;
		}             
		String strCurpath=request.getParameter("curpath");
		strCurpath=Util.formatRequest(strCurpath,MailMain.s_os,ms.encoding);

		TFileSet fs=getPublicTFileSet();        
        TPath tp = fs.findPath(strCurpath,"path");

		if(tp==null)
			return null;
		 
		return tp.getRealPath();
	}
	
	/**
	 * Returns the display name (TFile.name) of file id filename in curpath of the personal
	 * netdisk, found the same way as in getRealFilePath; null when not found.
	 */
	public static String getShowFileName(String filename,HttpServletRequest request,HttpServletResponse response) throws  ServletException,IOException
	{
        //认证=====================================================================================
		MailSession ms=WebUtil.getms(request,response);
		if(ms==null)
		{
			XInfo.gotoInfo(null,request,response,"info.nologin",null,0);
			return null;
		}
		UserInfo userinfo=ms.userinfo;
		if(userinfo==null)
		{
			XInfo.gotoInfo(ms,request,response,"info.loginfail",null,0);
			return null;
		}
		String strCurpath=request.getParameter("curpath");
		strCurpath=Util.formatRequest(strCurpath,MailMain.s_os,ms.encoding);
		
		strCurpath += "/"+filename;

		TFileSet fs=getTFileSet(request,response);
        
        TFile tf = fs.findFile(strCurpath);	

		if(tf==null)
			return null;

        return tf.name;
	}

	/**
	 * Domain-tree variant of getShowFileName.
	 */
	public static String getDomainShowFileName(String filename,HttpServletRequest request,HttpServletResponse response) throws  ServletException,IOException
	{
        //认证=====================================================================================
		MailSession ms=WebUtil.getms(request,response);
		if(ms==null)
		{
			XInfo.gotoInfo(null,request,response,"info.nologin",null,0);
			return null;
		}
		UserInfo userinfo=ms.userinfo;
		if(userinfo==null)
		{
			XInfo.gotoInfo(ms,request,response,"info.loginfail",null,0);
			return null;
		}
		String strCurpath=request.getParameter("curpath");
		strCurpath=Util.formatRequest(strCurpath,MailMain.s_os,ms.encoding);
		
		strCurpath += "/"+filename;

		TFileSet fs=getDomainTFileSet(userinfo.domain);
        
        TFile tf = fs.findFile(strCurpath);	

		if(tf==null)
			return null;

        return tf.name;
	}
		/**
		 * Public-tree variant of getShowFileName.
		 */
		public static String getPublicShowFileName(String filename,HttpServletRequest request,HttpServletResponse response) throws  ServletException,IOException
	{
        //认证=====================================================================================
		MailSession ms=WebUtil.getms(request,response);
		if(ms==null)
		{
			XInfo.gotoInfo(null,request,response,"info.nologin",null,0);
			return null;
		}
		UserInfo userinfo=ms.userinfo;
		if(userinfo==null)
		{
			XInfo.gotoInfo(ms,request,response,"info.loginfail",null,0);
			return null;
		}
		String strCurpath=request.getParameter("curpath");
		strCurpath=Util.formatRequest(strCurpath,MailMain.s_os,ms.encoding);

		strCurpath += "/"+filename;

		TFileSet fs=getPublicTFileSet();
        
        TFile tf = fs.findFile(strCurpath);	

		if(tf==null)
			return null;

        return tf.name;
	}
	/**
	 * Pure string navigation of a "/"-separated virtual path. null, "." and any name containing
	 * "/" or "\" leave oldCurpath unchanged, so one call moves at most one level. ".." drops the
	 * last segment, e.g. "/a/b" gives "/a". A plain name is appended, e.g. "/a" and "c" give
	 * "/a/c".
	 */
	public static String getCurpath(String oldCurpath,String subPath)
	{
		String strTemp="";
		
		if(subPath==null) 
			return oldCurpath;
		if(subPath.equals(".")) 
			return oldCurpath;
		
		//扫清非法字符-----------------------------------------------------
		if(subPath.indexOf("/")>=0)
			return oldCurpath;
		if(subPath.indexOf("\\")>=0)
			return oldCurpath;
		//-------------------------------------------------------------------
		
		int iIndex=0;
		if(subPath.equals(".."))
		{
			iIndex=oldCurpath.lastIndexOf("/");
			// Only a slash after position 0 is cut, so "/a" with ".." stays "/a" and the path
			// never climbs above its first segment.
			if(iIndex>0) 
			{
				strTemp=oldCurpath.substring(0,iIndex);
			}
			else
			{
				strTemp=oldCurpath;
			}
		}
		else
		{
			strTemp=oldCurpath+"/"+subPath;
			
		}
		return strTemp;
	}

   	/**
   	 * Looks up a share by id in the personal tree of the account "uid@domain". An "@" that is
   	 * missing, first or last gives null, e.g. "u@d" gives uid "u" and domain "d". Any exception
   	 * while loading the tree also gives null; otherwise the result of findShare is returned.
   	 */
   	public static TFile findShareFile(String useraccount,String shareid){
		if(useraccount==null || shareid==null) return null;
		int i=useraccount.indexOf("@");
		if(i==-1||i==0||i==useraccount.length()-1) 
		{
			return null;
		}
		String uid=useraccount.substring(0,i);
		String domain=useraccount.substring(i+1);

		TFileSet tfs=null;  
		try
		{
			tfs=getTFileSet(domain,uid);
		}catch(Exception e){
			return null;
		}

		return tfs.findShare(shareid);
	}

	/**
	 * type=file_gf / file_gf_public: downloads the file of a link that getFileList_ajax gives
	 * (viewfile/<id>?...&netdisktype=...&useraccount=...&fileid=...). file_gf needs the session: its own
	 * netdisk, its domain's, the public one, or a folder the owner (useraccount) shared with it.
	 * file_gf_public needs none, but the file's folder must be open.
	 */
	public static void downloadFile(boolean bPublic,HttpServletRequest request,HttpServletResponse response) throws  ServletException,IOException
	{
		MailSession ms=WebUtil.getms(request,response);
		// Only the session-less public link type may proceed without a login.
		if(ms==null && !bPublic)
		{
			XInfo.gotoInfo(null,request,response,"info.nologin",null,0);
			return;
		}
		String netdisktype=WebUtil.getParameter(request,false,"netdisktype");
		String account=WebUtil.getParameter(request,false,"useraccount");
		String fileid=WebUtil.getParameter(request,false,"fileid");

		TFile tf=null;
		if(!bPublic && netdisktype.equals("share"))
		{
			// For "share", the caller's share view of the owner is rebuilt first, and the file is
			// loaded from the owner's personal tree only if its id appears in that view; a file in
			// an unshared folder resolves to nothing.
			TFileSet tfs=findShareFileSet(ms.userinfo.domain,ms.userinfo.getUid(),"/"+account);
			if(tfs!=null && tfs.m_RootPath.find(fileid)!=null)
				tf=findTFile("personal",account,fileid);
		}
		else
		{
			// For session links the useraccount parameter is replaced by the caller's own domain,
			// for "domain", or own account, for other types, so a session link reads only the
			// caller's own trees.
			if(!bPublic)
				account=netdisktype.equals("domain")?ms.userinfo.domain:ms.userinfo.getUseraccount_str();
			// The account is used to locate storage, so values containing ".." or failing
			// Util.dirSafe are not looked up.
			if(account.indexOf("..")<0 && Util.dirSafe(account))
				tf=findTFile(netdisktype,account,fileid);
			// Public links serve a file only when isOpen is true for it.
			if(tf!=null && bPublic && !tf.isOpen())
				tf=null;
		}
		// The real path must name an existing regular file; otherwise the "info.filenotexist" page
		// is shown.
		File f=tf==null?null:new File(tf.getRealPath());
		if(f==null || !f.isFile())
		{
			XInfo.gotoInfo(ms,request,response,"info.filenotexist",null,0);
			return;
		}
		// Streamed under the display name rather than the random disk name.
		GetFile.sendFile(response,f,tf.getShowName(),false);
	}


	/**
	 * Returns one page of the files in curpath as JSON, including total and the chosen
	 * netdisktype. Each file carries a viewfile link whose parameters match what downloadFile
	 * expects. netdisktype picks the tree: "public", "domain", "share" (curpath starts with the
	 * owner account), or any other value for personal. start and limit are parsed with
	 * Integer.parseInt outside the try, so non-numeric values throw out of the method.
	 */
	public static void getFileList_ajax(HttpServletRequest request,HttpServletResponse response) throws  ServletException,IOException
	{
        //认证=====================================================================================
		MailSession ms=WebUtil.getms(request,response);
		if(ms==null)
		{
			AjaxUtil.ajaxFail(request,response,"info.nologin",null);
			return;
		}
		
		String curpath=request.getParameter("curpath");
		
		curpath=Util.formatRequest(curpath,MailMain.s_os,SysConts.New_InCharSet);

		String netdisktype=request.getParameter("netdisktype");
		netdisktype=Util.formatRequest(netdisktype,MailMain.s_os,SysConts.New_InCharSet);

		String start_str=request.getParameter("start");
		start_str=Util.formatRequest(start_str,MailMain.s_os,SysConts.New_InCharSet);
		
		int start=0;
		if(start_str!=null && !start_str.equals(""))
		{
			start=Integer.parseInt(start_str);
		}

		String limit_str=request.getParameter("limit");
		limit_str=Util.formatRequest(limit_str,MailMain.s_os,SysConts.New_InCharSet);
		
		int limit=0;
		if(limit_str!=null && !limit_str.equals(""))
		{
			limit=Integer.parseInt(limit_str);
		}

		TFileSet fs=getTFileSet(ms);
		String[] strsShare = null;
		if(netdisktype.equals("public")){
			fs=getPublicTFileSet( );
		} else if(netdisktype.equals("domain")){
			fs=getDomainTFileSet(ms.userinfo.domain);
		} else if(netdisktype.equals("share")){
			// In the share view curpath is "/owner/...", so index 1 of its split is the owner
			// account used in the links below.
			fs=findShareFileSet(ms.userinfo.domain,ms.userinfo.getUid(), curpath);
			strsShare = curpath.split("/");
		} else {
			fs=getTFileSet(ms);
		}
		
		if(fs==null)
		{
			AjaxUtil.ajaxFail(request,response,"info.notfilepath",null);
			return;
		}

		//从fs中根据当前路径获得TPath
		TPath path=fs.findPath(curpath,"file");
		
		ArrayList resultList=new ArrayList();
		int total=0;
		if(path!=null){
			// getFiles fills resultList with the requested page and returns the folder's full file
			// count; a missing folder gives an empty page and total 0.
			total=path.getFiles(resultList,start,limit);
		}

		boolean bHasShare=false;

		Hashtable hsValues=new Hashtable();
		try {
			JSONArray ja=new JSONArray();

			for(Iterator it = resultList.iterator(); it.hasNext();){
				TFile file=(TFile) it.next();	
				String openUrl = "";

				openUrl = "viewfile/"+file.id;
				
				// An open file gets the session-less type file_gf_public; any other file gets
				// file_gf with the session id. Example for a closed personal file "f9":
				// "viewfile/f9?type=file_gf&sessionid=<id>&netdisktype=personal&useraccount=<default
				// address>&fileid=f9".
				if(file.isOpen()){
					openUrl+="?type=file_gf_public";
				}else{
					openUrl+="?type=file_gf&sessionid="+ms.session_id;
				}
				if(netdisktype.equals("public")){
					openUrl += "&netdisktype="+netdisktype+"&fileid="+file.id;
				}else if(netdisktype.equals("domain")){
					openUrl += "&netdisktype="+netdisktype+"&useraccount="+ms.userinfo.domain+"&fileid="+file.id;
				}else if(netdisktype.equals("personal")){
					openUrl += "&netdisktype="+netdisktype+"&useraccount="+ms.userinfo.getDefaultMailAddress()+"&fileid="+file.id;
				}else if(netdisktype.equals("share")){
					if(strsShare != null){
						openUrl += "&netdisktype="+netdisktype+"&useraccount="+strsShare[1]+"&fileid="+file.id;
					}
				}else{
					// Unrecognised types are linked as personal with the user's default address.
					openUrl += "&netdisktype=personal"+"&useraccount="+ms.userinfo.getDefaultMailAddress()+"&fileid="+file.id;
				}
				
				bHasShare=false;
				// A file counts as shared when its shareid is non-blank.
				if(file.shareid!=null && !file.shareid.trim().equals("")){
					bHasShare=true;
				}

				JSONObject jsonFile=new JSONObject();
				jsonFile.put("id",file.id);
				jsonFile.put("name",file.name);
				jsonFile.put("desc",file.desc);
				jsonFile.put("length",Util.formatbytesString(file.length));
				jsonFile.put("modifytime",Util.toLocalDate(file.modifytime));
				jsonFile.put("netdisktype",netdisktype);//文件类型
				jsonFile.put("curpath",curpath);
				jsonFile.put("curpathname",path.getShowPath());//文件路径名
				jsonFile.put("share",bHasShare);
				jsonFile.put("openUrl",openUrl);
				
				ja.put(jsonFile);
			}
			
			hsValues.put("files",ja);
			hsValues.put("total",total);
			hsValues.put("curpath",curpath);//当前路径
			hsValues.put("netdisktype",netdisktype);//文件类型
			
			AjaxUtil.ajaxSuccess(request,response,"",null,hsValues);
			
		} catch (Exception e) {
			AjaxUtil.ajaxFail(request,response,"info.ajax.fail",null);
		}
	}
	
	/**
	 * Feeds the folder tree. An empty curpath, or one without a leading "/", returns the top-level
	 * entries. Personal appears when the file manager is enabled, domain when the domain has its
	 * netdisk enabled, public when the server allows it, and share always. Otherwise it returns
	 * the direct subfolders of curpath in the tree named by pathtype. The JSON, with success true
	 * and ret_code 0, is written straight to the response rather than through AjaxUtil.
	 */
	public static void getNetdiskFolderTree(HttpServletRequest request,HttpServletResponse response) throws  ServletException,IOException
	{

		MailSession ms=WebUtil.getms(request,response);
		if(ms==null)
		{
			AjaxUtil.ajaxFail(request,response,"info.nologin",null);
			return;
		}

		UserInfo userinfo=ms.userinfo;
		if(userinfo==null)
		{
			AjaxUtil.ajaxFail(request,response,"info.nologin",null);
			return;
		}

		String curPath = request.getParameter("curpath");
		curPath = Util.formatRequest(curPath,MailMain.s_os,SysConts.New_InCharSet);

		String pathType = request.getParameter("pathtype");
		pathType = Util.formatRequest(pathType,MailMain.s_os, SysConts.New_InCharSet);

		// All three trees are loaded up front, whichever mode the request needs.
		TFileSet personalFs = getTFileSet(request,response);
		TFileSet domainFs = getDomainTFileSet(ms.userinfo.domain);
		TFileSet publicFs = getPublicTFileSet();
		JSONObject rootObj= new JSONObject();

		try {
			JSONArray ja = new JSONArray();

			if(curPath.equals("") || !curPath.startsWith("/")){
				
				//添加个人网络硬盘
				if(userinfo.EnableFileManager()){
					TPath path=personalFs.m_RootPath;
					String name = ms.resource.getString("menu.mynetdisk");
					
					JSONObject jo=new JSONObject();
					jo.put("fullname","/");
					jo.put("foldername",name);
					jo.put("fullid","/");
					jo.put("pathtype","personal");
					jo.put("hasChildNodes",path.alPath.size()>0);
					ja.put(jo);
				}

				//添加自己域网络硬盘
				Domain domain = DomainAdmin.getDomain(ms.userinfo.domain);
				if(domain!=null && domain.enable_domain_netdisk){
					TPath path=domainFs.m_RootPath;
					String name = ms.resource.getString("menu.domainnetdisk");
					
					JSONObject jo=new JSONObject();
					jo.put("fullname","/");
					jo.put("foldername",name);
					jo.put("fullid","/");
					jo.put("pathtype","domain");
					jo.put("hasChildNodes",path.alPath.size()>0);
					ja.put(jo);
				}

				//添加公共网络硬盘
				if(ServerConf.b_FM_ENABLE_PUBLIC_NETDISK){
					TPath path=publicFs.m_RootPath;
					String name = ms.resource.getString("menu.publicnetdisk");
					
					JSONObject jo=new JSONObject();
					jo.put("fullname","/");
					jo.put("foldername",name);
					jo.put("fullid","/");
					jo.put("pathtype","public");
					jo.put("hasChildNodes",path.alPath.size()>0);
					ja.put(jo);
				}
				
				//添加共享网络硬盘
				TPath path=findSharePath(ms.userinfo.domain,ms.userinfo.getUid(), curPath);
				String name = ms.resource.getString("menu.sharenetdisk");
				
				JSONObject jo=new JSONObject();
				jo.put("fullname","/");
				jo.put("foldername",name);
				jo.put("fullid","/");
				jo.put("pathtype","share");
				jo.put("hasChildNodes",path.alPath.size()>0);
				ja.put(jo);
				
			} else {

				TPath path = null;

				if(pathType.equals("domain")){
					TFileSet tempFs = domainFs;
				 	path = tempFs.findPath(curPath,"path");
				} else if(pathType.equals("public")){
					TFileSet tempFs = publicFs;
				 	path = tempFs.findPath(curPath,"path");
				} else if(pathType.equals("share")){
					path = findSharePath(ms.userinfo.domain,ms.userinfo.getUid(), curPath);
				} else {
					// A missing or unknown pathtype is treated as personal and echoed as such in
					// every node.
					pathType = "personal";
					TFileSet tempFs = personalFs;
				 	path = tempFs.findPath(curPath,"path");
				}

				if(path != null){
					List rs=path.alPath;
	
					for(Iterator it = rs.iterator(); it.hasNext();){
						TPath tnode;
						tnode=(TPath) it.next();
						String fullid=tnode.getFullId();
						JSONObject jo=new JSONObject();
						jo.put("fullname",tnode.getShowPath());
						jo.put("foldername",tnode.name);
						jo.put("fullid",tnode.getFullId());
						jo.put("pathtype",pathType);
						jo.put("hasChildNodes",tnode.alPath.size()>0);
						// Subfolder entries also carry the open and isShared flags, which the
						// top-level entries leave out.
						jo.put("open",tnode.open);
						jo.put("isShared",tnode.isShared);
	
						ja.put(jo);
					}

				}
			}

			rootObj.put("folderList",ja);
			rootObj.put("success",true);
			rootObj.put("ret_code",0);

			response.getWriter().write(rootObj.toString());

		} catch (Exception e) {
			// Any failure, including a null curpath or pathtype, ends as an Ajax failure with an
			// empty message.
			AjaxUtil.ajaxFail(request,response,"",null);
		}

	}

	/**
	 * 获取网盘已使用空间
	 * @param request
	 * @param response
	 * @throws ServletException
	 * @throws IOException
	 */
	public static void getNetdiskUsedSpace_Ajax(HttpServletRequest request,HttpServletResponse response) throws ServletException, IOException{
		MailSession ms=WebUtil.getms(request,response);
		if(ms==null)
		{
			AjaxUtil.ajaxFail(request,response,"info.nologin",null);
			return;
		}
		UserInfo userinfo=ms.userinfo;
		if(userinfo==null)
		{
			AjaxUtil.ajaxFail(request,response,"info.nologin",null);
			return;
		}

		TFileSet fs = getTFileSet(request,response);
		// Used space is measured on the personal tree, against the quota of the user's module.
		Map usedSpace = getUsedSpace(ms, fs);
		Hashtable hs = new Hashtable();
		hs.put("usedSpace", usedSpace);
		AjaxUtil.ajaxSuccess(request,response,"",null,hs);
	}

	/**
	 * Builds the display values total, used, number and free. A negative fm_size shows the
	 * localized "no limit" text for total and free. Otherwise total is the megabyte figure
	 * followed by the localized unit, and free is quota bytes minus used bytes, floored at 0.
	 * Example: fm_size 100 and 31457280 bytes used give a free figure of 73400320 bytes,
	 * formatted.
	 */
	private static Map getUsedSpace(MailSession ms, TFileSet fs)
	{
		Map result=new HashMap();
		String sSize="";
		UserInfo userinfo=ms.userinfo;

		if(userinfo.account.m_UserModule.fm_size<0) 
		{
			sSize=ms.resource.getString("common.nolimited");
		}
		else
		{
			sSize=	 	String.valueOf(userinfo.account.m_UserModule.fm_size) +ms.resource.getString("common.m");
		}
		
		ReturnFileSizeNum rfsn=fs.getUsedSizeNumber();
		
		long iFreeSize=0;
		long  iUsedSize=rfsn.lSize;
		int iNumber=rfsn.iNumber;


		String sFreeSize="";
		if(userinfo.account.m_UserModule.fm_size<0)
		{
			sFreeSize =ms.resource.getString("common.nolimited");
		}
		else
		{
			// The l suffixes keep the megabyte-to-byte product in long arithmetic.
			iFreeSize=userinfo.account.m_UserModule.fm_size*1024l*1024l-iUsedSize;
			if(iFreeSize<0) iFreeSize=0;
			sFreeSize=Util.formatbytesString(iFreeSize);
		}

		result.put("total",sSize);
		result.put("used",Util.formatbytesString(iUsedSize));
		result.put("number",String.valueOf(iNumber));
		result.put("free",sFreeSize);
		return result;
	}


	/**
	 * Moves the listed file ids from srcPath to targetPath inside one netdisk, chosen by
	 * netdisktype. A file whose display name already exists in the target is skipped, as is one
	 * whose disk file is missing. Each moved file gets a new random disk name, and the same TFile
	 * entry is moved with its name and description intact. The tree is saved once at the end, and
	 * the call always reports success.
	 */
	public static void moveFile(HttpServletRequest request,HttpServletResponse response) throws  ServletException,IOException
	{
        //认证=====================================================================================
		MailSession ms=WebUtil.getms(request,response);
		if(ms==null)
		{
			AjaxUtil.ajaxFail(request,response,"info.nologin",null);
			return;
		}
		UserInfo userinfo=ms.userinfo;
		if(userinfo==null)
		{
			AjaxUtil.ajaxFail(request,response,"info.nologin",null);
			return;
		}

		String netdisktype=request.getParameter("netdisktype");
		if(netdisktype==null) netdisktype = "";

		String[] fileId = request.getParameterValues("ids");
		if(fileId==null) fileId = new String[]{};
		String srcPath = request.getParameter("srcPath");
		String srcPathType = request.getParameter("srcPathType");
		
		String targetPath = request.getParameter("targetPath");
		request.getParameter("targetPathType");
		
		List existFiles = new ArrayList();
		TFileSet fs = null;
		
		if(netdisktype.equals("domain")){
			fs = getDomainTFileSet(ms.userinfo.domain);
		} else if(netdisktype.equals("public")){
			fs = getPublicTFileSet();
		} else{
			fs = getTFileSet(request,response);
		}

		List l = Arrays.asList(fileId);
		for(Iterator it = l.iterator();it.hasNext();){
			String id = (String) it.next();
			// Folders and the file entry are looked up anew for each id, so entries changed by an
			// earlier iteration are seen.
			TPath stp = fs.findPath(srcPath, "file");
			TFile stf = fs.findFile(srcPath+'/'+id);
			TPath ttp = fs.findPath(targetPath, "file");
			if(ttp.isFileExist(stf.getShowName())){
				existFiles.add(id);
				continue;
			}
			File sf = new File(stf.getRealPath());
			if(!sf.exists()){
				continue;
			}
			String newFileName=Util.getSNO();
			File tf = new File(ttp.getRealPath()+File.separator+newFileName);
			
			// Up to ten extra random names are tried; if all exist the last candidate is used as
			// is.
			for(int i=0;i<10&&tf.exists(); i++){
				newFileName=Util.getSNO();
				tf = new File(ttp.getRealPath()+File.separator+newFileName);
			}
			// renameTo can fail, for example across file systems; then the data is copied and
			// fs.delFile removes the source. After a successful rename only the tree entry still
			// needs to leave the source folder's list.
			if(!sf.renameTo(tf)){
				Util.copyFile(sf, tf);
				fs.delFile(ms.userinfo.domain, ms.userinfo.getUid(), srcPath, id);
			} else {
				stp.alFile.remove(stf);
			}
			// The entry now names the new disk file, and its time is taken from that file.
			stf.id = newFileName;
			stf.modifytime = tf.lastModified();
			ttp.alFile.add(stf);
		}
		fs.save();
		
		AjaxUtil.ajaxSuccess(request,response,null,null);
	}
	
	/**
	 * Copies the listed files from srcPath in the srcPathType tree to targetPath in the
	 * targetPathType tree, so files can cross personal, domain and public netdisks. Name clashes
	 * in the target and missing source files are skipped. Each copy gets a new random disk name
	 * and a new TFile holding only id, desc, length, modifytime and name. Only the target tree is
	 * saved, since the source is not changed.
	 */
	public static void copyFile(HttpServletRequest request,HttpServletResponse response) throws  ServletException,IOException
	{
        //认证=====================================================================================
		MailSession ms=WebUtil.getms(request,response);
		if(ms==null)
		{
			AjaxUtil.ajaxFail(request,response,"info.nologin",null);
			return;
		}
		UserInfo userinfo=ms.userinfo;
		if(userinfo==null)
		{
			AjaxUtil.ajaxFail(request,response,"info.nologin",null);
			return;
		}

		String[] fileId = request.getParameterValues("ids");
		if(fileId==null) fileId = new String[]{};
		String srcPath = request.getParameter("srcPath");
		String srcPathType = request.getParameter("srcPathType");
		
		String targetPath = request.getParameter("targetPath");
		String targetPathType = request.getParameter("targetPathType");
		
		List existFiles = new ArrayList();
		// Each side gets its own instance, so two personal trees here are separate in-memory
		// copies.
		TFileSet srcTfs = getTFileSet(srcPathType, ms);
		TFileSet targetTfs = getTFileSet(targetPathType, ms);
				
		List l = Arrays.asList(fileId);
		for(Iterator it = l.iterator();it.hasNext();){
			String id = (String) it.next();
			TPath ttp = targetTfs.findPath(targetPath, "file");
			TFile stf = srcTfs.findFile(srcPath+'/'+id);
			if(ttp.isFileExist(stf.getShowName())){
				existFiles.add(id);
				continue;
			}
			File sf = new File(stf.getRealPath());
			if(!sf.exists()){
				continue;
			}
			String newFileName=Util.getSNO();
			File tf = new File(ttp.getRealPath()+File.separator+newFileName);
			
			for(int i=0;i<10&&tf.exists(); i++){
				newFileName=Util.getSNO();
				tf = new File(ttp.getRealPath()+File.separator+newFileName);
			}
			Util.copyFile(sf, tf);
			
			TFile ttf = new TFile();
			ttf.id=newFileName;
			ttf.desc=stf.desc;
			ttf.length=stf.length;
			ttf.modifytime=stf.modifytime;
			ttf.name=stf.name;
			
			ttp.alFile.add(ttf);
		}
		targetTfs.save();
		AjaxUtil.ajaxSuccess(request,response,null,null);
	}
	
	/**
	 * Maps a path type to a tree: "public" and "domain" return the cached shared trees, and null
	 * or any other value returns a freshly loaded personal tree for the session user.
	 */
	public static TFileSet getTFileSet(String type, MailSession ms) throws  ServletException,IOException{
		TFileSet fs = getTFileSet(ms);
		if(type!=null && type.equals("public")){
			fs=getPublicTFileSet( );
		} else if(type!=null && type.equals("domain")) {
			fs=getDomainTFileSet(ms.userinfo.domain);
		}
		return fs;
	}
}
