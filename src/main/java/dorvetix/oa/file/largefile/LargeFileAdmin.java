/*
 * Keeps a per-user store of large attachments: the bytes go under "<user path>/largefile/files/"
 * with generated names, and the entries live in "largefile/largefile.xml", which LargeFileImpl
 * loads. Servlet handlers upload files, copy files in from a network-disk set, list entries as
 * JSON with download links, delete entries, and serve a download link that needs no session. Each
 * call reloads the set through getLargeFileSet. The upload and copy handlers add LargeFile entries
 * to h_file and then call save. An entry expires a configured number of days after modifytime, and
 * its downloads are capped by a configured count; a setting of zero or less removes that limit.
 */
package dorvetix.oa.file.largefile;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import dorvetix.ajax.util.AjaxUtil;
import org.json.JSONArray;
import org.json.JSONObject;
import dorvetix.info.XInfo;
import dorvetix.oa.file.TFile;
import dorvetix.oa.file.TFileAdmin;
import dorvetix.oa.file.TFileSet;
import dorvetix.util.SysConts;
import dorvetix.util.TMConfig;
import dorvetix.util.Util;
import dorvetix.web.GetFile;
import dorvetix.web.MailMain;
import dorvetix.web.MailSession;
import dorvetix.web.MultipartRequest;
import dorvetix.web.ServerConf;
import dorvetix.web.UploadMoreException;
import dorvetix.web.UserInfo;
import dorvetix.web.WebUtil;

public class LargeFileAdmin {

	/**
	 * Returns "<user path>/largefile/" ending in a separator, creating the directory if needed;
	 * callers append "files" plus a separator to reach the stored bytes.
	 */
	private static String getUserPath(UserInfo userinfo) {		
		String userPath = userinfo.getUserPath() + SysConts.FILE_SEPARATOR + "largefile"+SysConts.FILE_SEPARATOR;
		File f =new File(userPath);
		if(!f.exists()){
			f.mkdirs();
		}
		return userPath;
	}

	/**
	 * Both paths are made canonical, so ".." segments are resolved before comparing, and the
	 * target must lie strictly below the folder. folder must end in a separator because name is
	 * appended directly. For example, folder "/u/largefile/files/" with name "../largefile.xml"
	 * resolves to "/u/largefile/largefile.xml" and gives false. An empty name resolves to the
	 * folder itself, which lacks the trailing separator, so it also gives false.
	 */
	private static boolean isInsideFolder(String folder, String name) throws IOException {
		String base = new File(folder).getCanonicalPath();
		String target = new File(folder + name).getCanonicalPath();
		return target.startsWith(base + File.separator);
	}

	/**
	 * 根据用户信息,获取该用户下的超大附件信息
	 * @param userinfo
	 * @return LargeFileImpl对象
	 * @throws ServletException
	 * @throws IOException
	 */
	public static LargeFileImpl getLargeFileSet(UserInfo userinfo) throws ServletException, IOException{
		
		String userPath = userinfo.getUserPath();
		// The files directory is created here, so the copies made by the upload and network-disk
		// handlers always find it in place.
		String largeFilePath = userPath + SysConts.FILE_SEPARATOR +"largefile"+ SysConts.FILE_SEPARATOR +"files"+SysConts.FILE_SEPARATOR;
		File tmpFile = new File(largeFilePath);
		if(!tmpFile.exists()){
			tmpFile.mkdirs();
		}
		String strFileFileName = userPath +SysConts.FILE_SEPARATOR+"largefile"+SysConts.FILE_SEPARATOR+ "largefile.xml";
		LargeFileImpl lfi = new LargeFileImpl();
		// init receives both the directory that holds the bytes and the XML path of the entries.
		lfi.init(largeFilePath,strFileFileName);
		
		return lfi;
	}

	/**
	 * 超大附件上传
	 * @param request
	 * @param response
	 * @throws ServletException
	 * @throws IOException
	 */
	public static int uploadFileSWF(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		MailSession ms = WebUtil.getms(request, response,false);
		if (ms==null) {
			// Every failure path sends an ajax failure and returns 1; only a completed loop
			// reaches the success response and 0.
			AjaxUtil.ajaxFail(request, response, "info.nologin",null);	
			return 1;
		}

		UserInfo userinfo = ms.userinfo;
		//check session is ok?
		if (userinfo== null) {
			AjaxUtil.ajaxFail(request, response, "info.nologin",null);	
			return 1;	
		}
		LargeFileImpl fs = null;

		//get large file set
		fs =  getLargeFileSet(userinfo);		
		String strTempPath = MailMain.s_config.getServerTempPath();
		//parse request, -1 denotes no size limit.
		try
		{
			MultipartRequest req = null;

			try {
				req = new MultipartRequest(request, strTempPath, -1L);		
			} catch (UploadMoreException e) {
				// On UploadMoreException the method returns 1 without writing any ajax response.
				return 1;
			}
			//get atachfiles.
			Enumeration files = req.getFileNames();
			//get user file path,for real cur path(in file)
			String curpath = getUserPath(userinfo);

			while (files.hasMoreElements())
			{
				String name = (String) files.nextElement();
				File tempfile = req.getFile(name);

				//store the file under a random file name.
				String strUploadPath = curpath+SysConts.FILE_SEPARATOR+"files"+SysConts.FILE_SEPARATOR;
				// The generated serial becomes both the stored file name and the entry id, while
				// the client's file name is kept only in LargeFile.name.
				String randFileName = Util.getSNO();
				String filename = req.getFilename(name);
				File fbp = new File(strUploadPath+randFileName);

				// A name collision aborts the whole request with info.fileexist, but files handled
				// earlier in the loop stay stored, because save runs once per file.
				if (fbp.exists()){
					tempfile.delete();
					AjaxUtil.ajaxFail(request, response, "info.fileexist",null);
					return 1;
				}
				else{

					// createNewFile reserves the generated name before the copy; if it returns
					// false the upload stops with info.filefail.
					if(fbp.createNewFile()== false){
						tempfile.delete();
						AjaxUtil.ajaxFail(request, response, "info.filefail",null);
						return 1;
					}
				}

				//copy tempfile to the large file folder.
				int iUsedSize =0;
				int iSize = -1;

				// The size is read before the temp file is deleted, because a deleted file reports
				// length 0.
				long lTempLength = tempfile.length();

				Util.copyFile(tempfile, fbp);
				tempfile.delete();

				LargeFile lf = new LargeFile();
				lf.id = randFileName;
				lf.name = filename;
				lf.modifytime = System.currentTimeMillis();
				lf.filesize = lTempLength;
				lf.downloadcount = 0;
				
				// Days are turned into milliseconds with long factors. For example, 30 days gives
				// 2,592,000,000, which is above the int maximum of 2,147,483,647.
				long interval = ServerConf.I_WM_LARGEFILE_INTERVAL*24L*60L*60L*1000L;				
				lf.validitydate = lf.modifytime+interval;

				// The entry is added to the table and saved right away, so each finished file
				// persists even if a later file fails.
				fs.h_file.put(randFileName, lf);

				fs.save();
				if(ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE){
					MailMain.s_log.log("0",2,13874,userinfo.getUseraccount_str()+" 增加超大附件(文件名:"+filename + " 大小:"+lTempLength+")");
				} else {
					MailMain.s_log.log("0",2,13874,userinfo.getUseraccount_str()+" add large file(file:"+filename + " size:"+lTempLength+")");
				}
			}
		}
		catch(Exception e)
		{
			// Any exception during parsing, copying or saving is reported as info.fileuploadfail
			// and returns 1.
			e.printStackTrace();
			AjaxUtil.ajaxFail(request, response, "info.fileuploadfail", null);	
			return 1;
		}

		AjaxUtil.ajaxSuccess(request, response, "info.fileuploadsus",null);
		return 0;
	}
	
	/**
	 * 更新超大附件下载次数
	 * 
	 * @param userinfo
	 * @param fileid
	 * @throws ServletException
	 * @throws IOException
	 */
	public static void updateLargeFileDownLoadNum(UserInfo userinfo,String fileid) throws ServletException, IOException{

		// Reloads the set, adds one to the count and saves it. If find returns null for fileid,
		// the increment throws NullPointerException.
		LargeFileImpl fs = null;

		fs =  getLargeFileSet(userinfo);
		LargeFile lf = fs.find(fileid);	
		lf.downloadcount +=1;
		fs.save();
	}

	
	/**
	 * 删除文件
	 *
	 * @param request
	 * @param response
	 * @throws ServletException
	 * @throws IOException
	 */
	public static void delFile(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		MailSession ms = WebUtil.getms(request, response);
		if (ms==null) {
			AjaxUtil.ajaxFail(request, response, "info.nologin",null);
			return;
		}

		UserInfo userinfo = ms.userinfo;
		if (userinfo==null) {
			AjaxUtil.ajaxFail(request, response, "info.loginfail",null);
			return;
		}

		//get path
		String filepath = getUserPath(userinfo)+"files"+SysConts.FILE_SEPARATOR;
		//get large file set
		LargeFileImpl fs =  getLargeFileSet(userinfo);

		String[] strFileids = null;
		String fileid = request.getParameter("fileid");
		// Ids are split on commas or semicolons, so "a,b;c" gives three ids. A missing or empty
		// parameter deletes nothing, and the method still logs and reports success.
		fileid = (fileid == null)?"":fileid;
		if (!"".equals(fileid)){
			strFileids = fileid.split("[,;]");
		}

		int iRet = 0;
		if (strFileids != null && strFileids.length>0){
			for (int i=0;i<strFileids.length;i++){
				// An id that resolves outside the files directory, such as one containing "..", is
				// skipped and sets iRet to 1 without touching the disk.
				if (!isInsideFolder(filepath, strFileids[i])) {
					iRet = 1;
					continue;
				}
				// fs.delFile receives both the full path of the stored bytes and the id of the
				// entry.
				iRet = fs.delFile(filepath + strFileids[i],strFileids[i]);
			}
		}

		if (iRet!=0){
			AjaxUtil.ajaxFail(request, response, "info.delfilefail",null);
			return;
		}

		if(ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE){
			MailMain.s_log.log("0",2,13874,userinfo.getUseraccount_str()+" 删除超大附件(文件编号:"+fileid+")");
		} else {
			MailMain.s_log.log("0",2,13874,userinfo.getUseraccount_str()+" delete large file(file:"+fileid+")");
		}		

		AjaxUtil.ajaxSuccess(request, response, "info.delfilesuccess",null);
	}
	
	/**
	 * 获取文件列表
	 *
	 * @param request
	 * @param response
	 * @throws ServletException
	 * @throws IOException
	 */
	public static void getFileList(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{

		MailSession ms = WebUtil.getms(request, response);

		if (ms==null) {
			AjaxUtil.ajaxFail(request, response, "info.loginfail",null);
			return;
		}

		String limit_str = request.getParameter("limit");
		limit_str = Util.formatRequest(limit_str,MailMain.s_os,SysConts.New_InCharSet);
		int limit = 0;
		if(limit_str != null && !limit_str.equals("")){			
			// A missing or empty limit leaves 0, which lists every entry.
			limit = Util.getInt4String(limit_str);
		}

		LargeFileImpl fs =  getLargeFileSet(ms.userinfo);

		if (fs == null){
			AjaxUtil.ajaxFail(request, response, "info.notfoundfolder",null);
			return;
		}
		int netdisktotal = 0;
		String download_url = "";
		String sencond_download_url = "";
		String downloadtext = ms.resource.getString("common.download");
		String sencond_downloadtext = "";
		// The first link label uses the configured description. If there is none and a second
		// server is configured, it becomes "download" plus "address" plus "1", to tell it apart
		// from the second link.
		if (!"".equals(ServerConf.s_WM_WEBMAIL_DESC)) {
			downloadtext = ServerConf.s_WM_WEBMAIL_DESC;
		}
		else if (!"".equals(ServerConf.s_WM_SENCOND_WEBMAIL_SERVER)) {
			downloadtext = ms.resource.getString("common.download")+ms.resource.getString("profile.address")+"1";
		}
		
		// The second label stays empty unless a second description or a second server is
		// configured.
		if (!"".equals(ServerConf.s_WM_SENCOND_WEBMAIL_DESC)) {
			sencond_downloadtext = ServerConf.s_WM_SENCOND_WEBMAIL_DESC;
		}
		else if (!"".equals(ServerConf.s_WM_SENCOND_WEBMAIL_SERVER)) {
			sencond_downloadtext = ms.resource.getString("common.download")+ms.resource.getString("profile.address")+"2";
		}
		Hashtable hsValues = new Hashtable();
		try
		{
			JSONArray ja = new JSONArray();			
			
			// Entries come from hs_file sorted by value and are walked from the last element back
			// to the first; each key is then looked up in h_file.
			Map.Entry[] set = Util.getSortedHashtableByValue(fs.hs_file);	
			
			for (int i = set.length - 1; i >= 0; i--){
				netdisktotal++;
				// The counter is raised before the check, so a positive limit allows at most that
				// many entries. A limit of 0, which is also the value when the parameter is
				// absent, lists every entry.
				if (limit>0 && netdisktotal>limit){
					break;
				}

				LargeFile file = (LargeFile)fs.h_file.get(set[i].getKey().toString());		
				JSONObject jsonFile = new JSONObject();
				//get url			

				download_url = "";
				sencond_download_url = "";
				
				if (ServerConf.s_WM_WEBMAIL_SERVER !=null && !ServerConf.s_WM_WEBMAIL_SERVER.equals("")) {
					if (ServerConf.s_WM_WEBMAIL_SERVER.startsWith("http")) {
						download_url = ServerConf.s_WM_WEBMAIL_SERVER+":"+ServerConf.i_WM_WEBMAIL_PORT+ServerConf.s_WM_WEBMAIL_PREFIX+"/tmw/x/dp_"+"viewfile/"+file.id+"?type=largefile_gf&useraccount="+ms.userinfo.getDefaultMailAddress()+"&fileid="+file.id;
					} else {
						download_url = "http://"+ServerConf.s_WM_WEBMAIL_SERVER+":"+ServerConf.i_WM_WEBMAIL_PORT+ServerConf.s_WM_WEBMAIL_PREFIX+"/tmw/x/dp_"+"viewfile/"+file.id+"?type=largefile_gf&useraccount="+ms.userinfo.getDefaultMailAddress()+"&fileid="+file.id;
					}
				}else{
					StringBuffer sbUrl = request.getRequestURL();
					String strUrl = sbUrl.toString();
					int iTemp = strUrl.lastIndexOf('/');
					strUrl = strUrl.substring(0, iTemp);
					download_url = strUrl+"/tmw/x/dp_"+"viewfile/"+file.id+"?type=largefile_gf&useraccount="+ms.userinfo.getDefaultMailAddress()+"&fileid="+file.id;
				}
	
				
				// The second link is built the same way from the second-server settings and stays
				// empty when none is set.
				if (ServerConf.s_WM_SENCOND_WEBMAIL_SERVER !=null && !ServerConf.s_WM_SENCOND_WEBMAIL_SERVER.equals("")) {
					if (ServerConf.s_WM_SENCOND_WEBMAIL_SERVER.startsWith("http")) { 
						sencond_download_url = ServerConf.s_WM_SENCOND_WEBMAIL_SERVER+":"+ServerConf.i_WM_SENCOND_WEBMAIL_PORT+ServerConf.s_WM_SENCOND_WEBMAIL_PREFIX+"/tmw/x/dp_"+"viewfile/"+file.id+"?type=largefile_gf&useraccount="+ms.userinfo.getDefaultMailAddress()+"&fileid="+file.id;
					} else {
						sencond_download_url = "http://"+ServerConf.s_WM_SENCOND_WEBMAIL_SERVER+":"+ServerConf.i_WM_SENCOND_WEBMAIL_PORT+ServerConf.s_WM_SENCOND_WEBMAIL_PREFIX+"/tmw/x/dp_"+"viewfile/"+file.id+"?type=largefile_gf&useraccount="+ms.userinfo.getDefaultMailAddress()+"&fileid="+file.id;
					}
				}
				
				String validitydateStr = "";
				String validitydate = "";
				// When the interval is zero or less, both validity fields show the "no limit" text
				// instead of a computed time and date.
				if (ServerConf.I_WM_LARGEFILE_INTERVAL<=0) {
					validitydateStr = ms.resource.getString("info.nolimitlargefile");
					validitydate = ms.resource.getString("info.nolimitlargefile");
				}
				else  {
					validitydateStr = getValidityTime(file.modifytime);
					validitydate =  getValidityDate(file.modifytime);
				}
				// -1 marks unlimited downloads, so the filter below keeps the entry. With a limit
				// of 5 and a count of 5, the remainder is 0 and the entry is hidden.
				long validitydownloadcount = -1;
				String validitydownloadcountStr = ms.resource.getString("info.nolimitlargefile");
				if (ServerConf.I_WM_LARGEFILE_DOWNLOAD_NUM>0) {
					validitydownloadcount = ServerConf.I_WM_LARGEFILE_DOWNLOAD_NUM - file.downloadcount;
					validitydownloadcountStr = String.valueOf(validitydownloadcount);
				}
				//大于限制的超大附件就过滤掉
				if (!"".equals(validitydateStr) && validitydownloadcount!=0) {		
					jsonFile.put("id", file.id);
					jsonFile.put("name", file.name);
					jsonFile.put("filesize", Util.formatbytesString(file.filesize));
					
					jsonFile.put("validitydate", validitydate);
					jsonFile.put("validitydate_v", validitydateStr);
					jsonFile.put("downloadcount", file.downloadcount);
					jsonFile.put("validitydownloadcount", validitydownloadcountStr);
					
					jsonFile.put("modifytime", Util.toLocalDate(file.modifytime));
					
					jsonFile.put("downloadurl", download_url);
					jsonFile.put("sencond_download_url", sencond_download_url);
					jsonFile.put("downloadtext", downloadtext);
					jsonFile.put("sencond_downloadtext", sencond_downloadtext);
					ja.put(jsonFile);
				}
			}
			hsValues.put("files", ja);
			// total counts every entry the loop visited, including those filtered out above. When
			// the limit stops the loop, total is one more than the limit.
			hsValues.put("total", String.valueOf(netdisktotal));
			hsValues.put("username", ms.userinfo.getUseraccount_str());
			AjaxUtil.ajaxSuccess(request, response, "", null,hsValues);

		}
		catch(Exception e)
		{
			// Any exception while building the list sends info.serverinfofail instead of a partial
			// list.
			AjaxUtil.ajaxFail(request, response, "info.serverinfofail",null);	
		}
	}
	
	/**
	 * Loads the set again and returns its table, which the handlers in this class key by the
	 * generated file id.
	 */
	public static Hashtable getFileList(UserInfo userinfo) throws ServletException, IOException{
		
		LargeFileImpl fs =  getLargeFileSet(userinfo);
		return fs.h_file;
	}
	
	/**
	 * Returns whatever find gives for fileid; downloadFile treats null as "not found".
	 */
	public static LargeFile getLargeFile(UserInfo userinfo, String fileid) throws ServletException, IOException{
		LargeFileImpl fs = null;

		fs =  getLargeFileSet(userinfo);		
		return  fs.find(fileid);
				
	}

	/**
	 * type=largefile_gf: downloads the large file of a link that getFileList gives
	 * (/tmw/x/dp_viewfile/<id>?type=largefile_gf&useraccount=...&fileid=...), with no session, while
	 * the file is within its validity and download limit, and counts the download.
	 */
	public static void downloadFile(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		String account = WebUtil.getParameter(request, false, "useraccount");
		String fileid = WebUtil.getParameter(request, false, "fileid");
		UserInfo userinfo = null;
		// The account names the user directory to read, so values containing ".." or failing
		// Util.dirSafe are never looked up and lead to the "file not exist" page.
		if (account.indexOf("..") < 0 && Util.dirSafe(account)) {
			userinfo = UserInfo.getSimpleUserInfo_real(account);
		}
		LargeFile lf = userinfo == null ? null : getLargeFile(userinfo, fileid);
		// An entry is refused once its count reaches the limit or its stored validitydate has
		// passed. For example, with a limit of 3 and a count of 3, 3 >= 3 blocks it. Each check
		// applies only when its setting is positive.
		if (lf != null && (ServerConf.I_WM_LARGEFILE_DOWNLOAD_NUM > 0 && lf.downloadcount >= ServerConf.I_WM_LARGEFILE_DOWNLOAD_NUM
				|| ServerConf.I_WM_LARGEFILE_INTERVAL > 0 && lf.validitydate < System.currentTimeMillis())) {
			lf = null;
		}
		// The path is built from the stored entry id, not from the request parameter.
		File f = lf == null ? null : new File(getUserPath(userinfo) + "files" + SysConts.FILE_SEPARATOR + lf.id);
		if (f == null || !f.isFile()) {
			XInfo.gotoInfo(null, request, response, "info.filenotexist", null, 0);
			return;
		}
		GetFile.sendFile(response, f, lf.name, false);
		// The count rises only after sendFile returns, and it is saved to the same entry, since lf
		// was found by this fileid.
		updateLargeFileDownLoadNum(userinfo, fileid);
	}
	
	/**
	 * Both strings must match "yyyy-MM-dd HH:mm:ss", or parse throws ParseException. The result is
	 * end minus start in milliseconds: negative when end is earlier, and 3,600,000 for one hour
	 * apart.
	 */
	public static long getCompareDate(String startDate,String endDate) throws ParseException{
		SimpleDateFormat   formatter=new   SimpleDateFormat   ( "yyyy-MM-dd HH:mm:ss");
		
		Date s_date = formatter.parse(startDate);  
		Date e_date = formatter.parse(endDate);
		
		return e_date.getTime() - s_date.getTime();
	}
	
	/**
	 * 剩余有效时间(天/小时/分)
	 */
	public static String getValidityTime(long modifytime) {
		int ss = 1000;
		int mi = ss * 60;
		int hh = mi * 60;
		int dd = hh * 24;
		long ms = 0;
		// dd is 86,400,000 and fits in an int; the cast makes the product long so that large
		// intervals do not overflow.
		long interval = (long)ServerConf.I_WM_LARGEFILE_INTERVAL*dd;
	        
		ms = interval - (System.currentTimeMillis() -  modifytime);
	        long day = ms / dd;  
	        long hour = (ms - day * dd) / hh;  
	        long min = (ms - day * dd - hour * hh) / mi;  
	        StringBuffer sb = new StringBuffer();
	        if (day > 0) {
	        	sb.append(day+"天");
	        }
	        if (hour> 0) {
	        	sb.append(hour+"小时");
	        }
	        if (min> 0) {
	        	sb.append(min+"分");
	        }
	        return sb.toString();
	}
	
	public static String getValidityDate(long modifytime) {
		// The end date is modifytime plus the interval's days in milliseconds, formatted by
		// Util.toLocalDateM.
		long ms = modifytime + ServerConf.I_WM_LARGEFILE_INTERVAL*24L*60L*60L*1000L;			
		return Util.toLocalDateM(Util.getDateFromLong(ms));
	}
	
	/**
	 * 保存超大附件
	 * @param request
	 * @param response
	 * @throws ServletException
	 * @throws IOException
	 */
	public static void saveLargeFileFromNetDiskFile(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		Hashtable hsValues = new Hashtable();

		MailSession ms = WebUtil.getms(request, response);
		if (ms==null) {
			AjaxUtil.ajaxFail(request, response, "info.nologin",null);
			return;
		}

		UserInfo userinfo = ms.userinfo;
		if (userinfo==null) {
			AjaxUtil.ajaxFail(request, response, "info.loginfail",null);
			return;
		}
		
		String fullid = WebUtil.getParameter(request,true,"fullid");
		// fullid holds comma- or semicolon-separated names under curpath; empty parts are skipped
		// in the loop.
		String[] fullidArr = fullid.split("[,;]");
		
		String netdisktype =request.getParameter("netdisktype");
		netdisktype = netdisktype==null?"":netdisktype;
		
		String curpath = request.getParameter("curpath");
		curpath = curpath==null?"":curpath;
		
		TFileSet fs;
		
		// "domain" selects the domain's set and "public" the public set; any other or missing
		// value uses the caller's own set.
		if(netdisktype.equals("domain")) {
			fs = TFileAdmin.getDomainTFileSet(userinfo.domain);
		} else if (netdisktype.equals("public")) {
			fs = TFileAdmin.getPublicTFileSet();
		} else {
			fs = TFileAdmin.getTFileSet(request,response);
		}
		
		LargeFileImpl lfi = null; 

		lfi =  getLargeFileSet(userinfo);
		String userPath = getUserPath(userinfo) +"files"+SysConts.FILE_SEPARATOR;
		int selnetdiskfilenum = 0;
		if(fullidArr!=null && fullidArr.length>0) {
			for(int i=0;i<fullidArr.length;i++){
				if (null==fullidArr[i] || "".equals(fullidArr[i])) {
					continue;
				}
				// Each file is looked up as curpath + "/" + name. Ids that are not found, or whose
				// real file is missing, are skipped silently.
				TFile tfile = fs.findFile(curpath+"/"+fullidArr[i]);
			
				if (tfile != null) {
					File sf = new File(tfile.getRealPath());
					String filename = tfile.name;
				
					if (sf.exists()){
					
						File tmpFile = new File(userPath);		
						if(!tmpFile.exists()){
							tmpFile.mkdirs();
						}
						
						String randFileName = Util.getSNO();
						File tf  = new File(userPath + randFileName);
						// A name collision ends the request before save, so entries added to the
						// table earlier in this call are not written, although their copies are
						// already on disk.
						if (tf.exists()){
							AjaxUtil.ajaxFail(request, response, "info.fileexist",null);
							return;
						}else{

							if(tf.createNewFile()==false){
								AjaxUtil.ajaxFail(request, response, "info.filefail",null);
								return;
							}
						}
						
						try{
							// The entry is added to the table and logged before the bytes are
							// copied. Size and name come from the network-disk record, not from
							// the copied file.
							LargeFile lf = new LargeFile();
							lf.id = randFileName;
							lf.name = filename;
							lf.modifytime = System.currentTimeMillis();
							lf.filesize = tfile.length;
							lf.downloadcount = 0;
							long interval = ServerConf.I_WM_LARGEFILE_INTERVAL*24L*60L*60L*1000L;				
							lf.validitydate = System.currentTimeMillis()+interval;
							lfi.h_file.put(randFileName, lf);
							
							if(ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE){
								MailMain.s_log.log("0",2,13874,userinfo.getUseraccount_str()+" 从网络硬盘添加超大附件(文件名:"+filename + " 大小:"+tfile.length+")");
							} else {
								MailMain.s_log.log("0",2,13874,userinfo.getUseraccount_str()+" add large file(file:"+filename + " size:"+tfile.length+" from netdisk)");
							}
							
							Util.copyFile(sf, tf);
							
							selnetdiskfilenum++;
						}catch(Exception e){
							AjaxUtil.ajaxFail(request, response, "info.sefail",null);
							e.printStackTrace();
						}
						
					}
				}
			}
			// One save writes every entry added in the loop; selnetdiskfilenum counts the files
			// copied without an exception.
			lfi.save();
			hsValues.put("selnetdiskfilenum", String.valueOf(selnetdiskfilenum));
			hsValues.put("success", "true");
			
		}
		AjaxUtil.ajaxSuccess(request, response, "info.sesuccess",null,hsValues);
	}
	

	/**
	 * Returns true if no reminder was ever sent (0). Otherwise it returns true once (interval -
	 * iDays) days have passed since the last one; with an interval of 7 and iDays 2, that is after
	 * 5 days.
	 */
	public static boolean isSendExpiredLargeFileNotify(LargeFile lf,int iDays) {
		if (lf.lastSendExpiredAwoke==0) {
			return true;
		}
		long lCur = System.currentTimeMillis();
		long l = lf.lastSendExpiredAwoke+(ServerConf.I_WM_LARGEFILE_INTERVAL-iDays)*24L*3600L*1000L;
		if (lCur > l) {
			return true;
		}
		return false;
	}
	
	/**
	 * Returns true once now is past modifytime plus (interval - iDays) days. With iDays 0 this is
	 * the expiry itself; with an interval of 7 and iDays 2, it becomes true 5 days after
	 * modifytime, 2 days before expiry.
	 */
	public static boolean isExpired(LargeFile lf,int iDays) {
		long lCur = System.currentTimeMillis();
		long l = lf.modifytime+(ServerConf.I_WM_LARGEFILE_INTERVAL-iDays)*24L*3600L*1000L;
		if (lCur > l) {
			return true;
		}
		return false;
	}
	
	
}
