/*
 * Imports mail from another mail system's on-disk store (qmail maildirs, Cyrus IMAP folders, or a
 * named pluggable convertor) into this server's accounts. The import runs on a background thread
 * while HTTP requests poll for progress. doConvert lets only system administrators in, records the
 * source type in static fields and starts one worker per run, owned by a session id; later calls
 * from that session only wait and collect output. The worker's run walks domain folders, maps each
 * domain to a user-to-path table, converts each user's messages and appends one tab-separated line
 * per user to a shared buffer guarded by m_sycobj. A final "." line plus m_bCommandEnd mark the
 * end, and clearing m_bProcessing lets a new run start.
 */
package dorvetix.init;

import java.io.File;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import dorvetix.init.convertor.ConvertResult;
import dorvetix.init.convertor.Convertor;
import dorvetix.util.SysConts;
import dorvetix.util.TMConfig;
import dorvetix.util.Util;
import dorvetix.web.MailMain;
import dorvetix.web.MailSession;
import dorvetix.web.ServerConf;
import dorvetix.web.UserAccountAdmin;
import dorvetix.web.UserInfo;
import dorvetix.web.WebUtil;

public class ConvertFromOthermail extends Thread {
	/**
	 * True while a worker runs; while set, requests from any other session id get "FAIL".
	 */
	private static boolean m_bProcessing = false;
	/**
	 * Session id that started the current run; only it may poll that run.
	 */
	private static String m_CurSid = ""; 
	/**
	 * Per-run cache of domain name to a Hashtable of user name to mailbox path, rebuilt at the
	 * start of each run.
	 */
	private static Hashtable m_hsVpasswd = null;
	/**
	 * Output not yet returned to a poller; each poll copies and empties it under m_sycobj.
	 */
	private static String m_responseText = ""; 
	/**
	 * User lines appended since the last poll; a poll returns as soon as this reaches
	 * MAX_RETURN_LINES.
	 */
	private static int m_iCurConvert = 0; 
	private static boolean m_bCommandEnd = false;
	private static int MAX_RETURN_LINES = 10;
	public  static final int ST_QMAIL = 0;
	public  static final int ST_CYRUSIMAP = 1;
	public  static final int ST_OTHER = 2;
	/**
	 * Written by doConvert before the worker starts and read by the worker, so it applies to the
	 * whole run.
	 */
	private static int m_iSourceType = ST_QMAIL; 
	private static Object m_sycobj = new Object();
	private static String m_OtherConvertor = "";
	/**
	 * Runs one maildir "new" folder conversion from the command line against fixed local paths,
	 * setting the maildir root on a fresh ServerConf.
	 */
	public static void main(String[] args) {

		String strTest = "cto.cache";
		
		strTest.matches("(cto.cache)|(cto.header)|(cto.index)");
		
		ConvertUtil.readVpasswd("","E:\\misc\\qmail\\a.com\\vpasswd");
		
		
		m_iSourceType = ST_CYRUSIMAP;
		
		File fpath;
		Hashtable hs = new Hashtable();
		String s = (String)hs.get("dd");

		
		
		fpath =  ConvertUtil.getMaildirOrgFilePath("E:\\misc\\qmail\\a.com\\bing","new");
		MailMain.s_config = new ServerConf();
		MailMain.s_config.setMailDirPath("c:\\jdmail\\accounts");
		long lCurConvertTotalSize = 0;
		int iCurConvertTotalNum = 0;
		if(fpath!=null){
			
			UserInfo tempuserinfo = new UserInfo();
			tempuserinfo.domain = "a.com";
			tempuserinfo.setUid("bing") ;
			convertRawPath(tempuserinfo,fpath,false);
			lCurConvertTotalSize += m_lCurConvertTotalSize;
			iCurConvertTotalNum += m_iCurConvertTotalNum;
		}
	}
	
	
	/**
	 * Totals of the most recent convertRawPath or convertCyrusImap call; both reset them on entry,
	 * so callers must read them right after each call and add them to their own totals.
	 */
	private static long m_lCurConvertTotalSize = 0;
	private static int m_iCurConvertTotalNum = 0;
	/**
	 * Converts every plain file directly inside mailBoxPath for one user and returns how many
	 * convertRaw accepted (returned 0); returns 0 if the user cannot be built or the path is
	 * missing or is a file.
	 */
	public static int convertCustomMail(String strUserName,String strDomain,String mailBoxPath,String excludeFile) {
		UserInfo tempuserinfo = MailMain.s_auth.createUserInfo(strUserName , strDomain );
		if (tempuserinfo == null) return 0;
		
		File fMailBox = new File(mailBoxPath);
		if ((!fMailBox.exists()) || fMailBox.isFile() ) return 0;
		
		File fMsgs[] = fMailBox.listFiles();
		int iSizes = fMsgs.length;
		File fTemp = null;
		int iCurConvertTotalNum = 0;
	    for (int i=0;i<iSizes;i++){
	    	fTemp = fMsgs[i];
	    	if (fTemp.isDirectory()) continue;
			String filename = fTemp.getName();
			if (filename.equals(".")) continue;
			if (filename.equals("..")) continue;
			// String.matches needs the whole name to match, so an excludeFile of "cto\\..*" skips
			// "cto.cache" but a bare "cto" skips nothing.
			if (filename.matches(excludeFile)) continue;
			if (ConvertUtil.convertRaw( tempuserinfo, fTemp,false,"new") == 0){
				iCurConvertTotalNum++;
			}
	    }

		return iCurConvertTotalNum;
		
	}
	/**
	 * Converts the message files of one Cyrus folder, skipping subdirectories and "cyrus."
	 * metadata files. Returns 0 when done, 1 or 2 when the space check stops it, 3 on an
	 * exception.
	 */
	private static int convertCyrusImap(UserInfo userinfo,File userpath){
		try {
			m_lCurConvertTotalSize = 0;
			m_iCurConvertTotalNum = 0;
			File[] fsmail = userpath.listFiles();
			File tempFile = null;
			String filename = null;
			for(int i=0;i<fsmail.length;i++){
				tempFile = fsmail[i];
				filename = tempFile.getName();
				if (!tempFile.exists() || filename.equals(".") || filename.equals("..") || filename.startsWith("cyrus.")
					|| tempFile.isDirectory()) continue;
				
				// Each file is checked against the user's space before converting; a result of 1
				// or 2 abandons the remaining files and becomes the user's status code, with
				// partial totals left in the static counters.
				int iRet = userinfo.WriteUserSpace_check(tempFile.length(),1);
				if (iRet == 1){
					return 1;
				}else if(iRet == 2){
					return 2;
				}
				if (!tempFile.isFile()) continue;
				if (ConvertUtil.convertRaw( userinfo, tempFile,false,"new") == 0){
				
					m_lCurConvertTotalSize += tempFile.length();
					m_iCurConvertTotalNum++;
				}
			}
			return 0;
		}catch(Exception e)
		{
			e.printStackTrace();
			return 3;
		}
	}
	
	/**
	 * Same loop for a maildir folder, with bNew passed through to convertRaw (true for "new",
	 * false for "cur"); returns the same 0 to 3 codes as convertCyrusImap.
	 */
	private static int convertRawPath(UserInfo userinfo,File orgmailpath,boolean bNew){
		try {
			m_lCurConvertTotalSize = 0;
			m_iCurConvertTotalNum = 0;
			File[] fsmail = orgmailpath.listFiles();
			File tempFile = null;
			String filename = null;
			for(int i=0;i<fsmail.length;i++){
				tempFile = fsmail[i];
				filename = tempFile.getName();
				if (!tempFile.exists() || filename.equals(".") || filename.equals(".."))
									continue;
				int iRet = userinfo.WriteUserSpace_check(tempFile.length(),1);
				if (iRet == 1){
					return 1;
				}else if(iRet == 2){
					return 2;
				}
				// The space check above also runs for directory entries, using their File.length,
				// so a directory can still stop the loop before being skipped here.
				if (!tempFile.isFile()) continue;
				if (ConvertUtil.convertRaw( userinfo, tempFile,bNew,"new") == 0){
				
					m_lCurConvertTotalSize += tempFile.length();
					m_iCurConvertTotalNum++;
				}
			}
			return 0;
		}catch(Exception e)
		{
			e.printStackTrace();
			return 3;
		}
	}
	
	/**
	 * Joins root, domain and user with the platform separator, e.g. "/d", "a.com", "bob" gives
	 * "/d/a.com/bob" on Unix.
	 */
	private static String getRegOrgFilePath(String domainspath,String domain,String user){
			return domainspath + System.getProperty( "file.separator" )+ domain +
			System.getProperty( "file.separator" )+ user;

	}
	private String m_sid = "";
	private String m_domainspath = "";
	private String m_users = "";
	private String m_defaultdomain = "";
	private boolean m_onlysub = false;
	private String dburl = null;
	private String dbdriver = null;
	private String dbuser = null;
	private String dbpass = null;
	/**
	 * Copies database connection parameters from the request; run passes them to the convertor
	 * only when its name is "DataBaseMail", so this must be called before start.
	 */
	public void setDbInfo(HttpServletRequest request) {
		String db_url = request.getParameter("db_url");			
		String db_user = request.getParameter("db_user");			
		String db_pass = request.getParameter("db_pass");	
		String dbdriver = request.getParameter("db_driver");			
	
		this.dbdriver = dbdriver;
		dburl = db_url;
		dbuser = db_user;
		dbpass = db_pass;
	}
	public ConvertFromOthermail(String domainspath,String users,String defaultdomain,String sid,String onlysub){
		m_sid = sid ;
		m_domainspath = domainspath;
		m_defaultdomain = defaultdomain;
		m_users= users;
		// Only the exact value "1" turns on onlysub; null or anything else leaves it off.
		if (onlysub == null){
			m_onlysub = false;
		}else{
			if(onlysub.equals("1")) m_onlysub = true;
			else m_onlysub = false;
		}
	}
	/**
	 * The worker thread of the current run.
	 */
	private static ConvertFromOthermail m_CurCFQ = null;
	/**
	 * Both are overwritten by every doConvert call, including polls, before the busy check.
	 */
	private static boolean m_bCreateUser = false;
	private static String m_Createuserpassword = "";
	
	/**
	 * Polling endpoint: each call blocks in 500 ms steps until at least MAX_RETURN_LINES user
	 * lines are buffered or the run has ended, then returns and clears the buffered text. The
	 * client repeats the call until it sees the "." line. "FAIL" is returned without a session,
	 * for non-administrators, or while another session's run is active.
	 */
	public static void doConvert(HttpServletRequest request,HttpServletResponse response) throws ServletException,IOException{

		WebUtil.setResponseNocache(response);
		response.setContentType("text/plain;charset=UTF-8");
		
		String sid = request.getParameter("sid");
		if (sid == null) sid = "";
		String ret = request.getParameter("ret");
		if (ret == null) ret = "0";
	
		String onlysub = request.getParameter("onlysub");
		if (onlysub == null) onlysub = "0";
		
		String createuser = request.getParameter("createuser");
		m_bCreateUser = false;
		// Any non-empty createuser value enables account creation.
		if (createuser != null){
			if (!createuser.equals(""))
				m_bCreateUser = true;
		}else{
			createuser = "";
		}
		
		String createuserpassword = request.getParameter("createuserpassword");
		m_Createuserpassword = Util.formatRequest( createuserpassword, MailMain.s_os, SysConts.New_InCharSet);
		
		MailSession ms = WebUtil.getms( request, response);
		if(ms==null){
			response.getWriter() .write("FAIL");
			return;
		}
		UserInfo userinfo = ms.userinfo;
		if (userinfo == null) {
			response.getWriter().write("FAIL");
			return;
		}
		// reads server folders into any mailbox: system admins only
		if (!userinfo.account.isUserType(dorvetix.util.UserAccount.usertype_SYSTEMADMIN)) {
			response.getWriter().write("FAIL");
			return;
		}
		
		String sourcetype = request.getParameter("sourcetype");
		sourcetype = Util.formatRequest( sourcetype,MailMain.s_os,ms.encoding);
		// Any value other than "qmail" or "cyrusimap" is taken as the name of a registered
		// convertor.
		if (sourcetype.equals("qmail")){
			m_iSourceType = ST_QMAIL;
		}else if (sourcetype.equals("cyrusimap")){
			m_iSourceType = ST_CYRUSIMAP;
		}else{
			m_iSourceType = ST_OTHER;
			m_OtherConvertor = sourcetype;
		}
		
		String users = request.getParameter("users");
		users = Util.formatRequest( users,MailMain.s_os,ms.encoding);
		
		String defaultdomain = request.getParameter("defaultdomain");
		defaultdomain = Util.formatRequest( defaultdomain,MailMain.s_os,ms.encoding);
		String domainspath = request.getParameter("domainspath");
		domainspath = Util.formatRequest( domainspath,MailMain.s_os,ms.encoding);
		// A second session is refused while a run is active; the owning session falls through to
		// polling without starting another thread.
		if (m_bProcessing){
			if (m_CurSid.equals(sid)){
				// same session: keep polling the running conversion
			}else{
				response.getWriter().write("FAIL");
				return;
			}
		}else{
			m_CurSid = sid;
			m_bProcessing = true;
			m_bCommandEnd = false;
			m_CurCFQ = new ConvertFromOthermail(domainspath,users,defaultdomain,sid,onlysub);
			m_CurCFQ.setDbInfo(request);
			m_CurCFQ.start() ;
		}
		
		// Waits for either a full batch of lines or the end of the run.
		while(true){
			if(m_iCurConvert>=MAX_RETURN_LINES) break;
			if (m_bCommandEnd) break;
			try{Thread.sleep(500);}catch(Exception e){}
		}
		String sTemp = "";
		// Copy and clear happen in one locked block, matching the worker's locked append.
		synchronized (m_sycobj){
			sTemp = new String(m_responseText);
			m_responseText = "";
			m_iCurConvert = 0;
		}
		response.getWriter().write(sTemp);
		
	}
	/**
	 * Worker body: converts the requested users and reports progress through the shared static
	 * fields; the finally block guarantees the end marker and clears the busy flag on every exit.
	 */
	public void run(){
		try {
		String sid = m_sid;
		if (sid == null) sid = "";
		m_hsVpasswd = null;
		m_hsVpasswd = new Hashtable();
		
		String domainspath = m_domainspath;
		String users = m_users;
		String defaultdomain = m_defaultdomain;
		
		String username = "";
		String domain = "";
		if (users.indexOf("@") != -1){
			String s1 = "",s2 = "";
			try{s1 = users.substring(0,users.indexOf("@"));	}catch(Exception e){}
			try{s2 = users.substring(users.indexOf("@")+1);}catch(Exception e){}
			username = s1;
			domain = s2;
		}else{
			domain = users;
		}

		
		
		File dfAccounts = null;
		File[] fsDomain = null;
		File fpath = null;
		long lCurConvertTotalSize = 0;
		int iCurConvertTotalNum = 0;
		int iNum = 0;
		// Domains are enumerated from this server's first maildir, so a source domain is converted
		// only if a folder of the same name exists there.
		String strAccountsPath = MailMain.s_config.getFirstMaildir();
		dfAccounts = new File(strAccountsPath);
		// Setting m_bCommandEnd with "FAIL" as the whole buffer releases the waiting poll with
		// that answer.
		if (!dfAccounts.exists())  {m_bProcessing = false;m_responseText="FAIL";m_bCommandEnd = true;return;}
		if (!dfAccounts.isDirectory())  {m_bProcessing = false;m_responseText="FAIL";m_bCommandEnd = true;return;}

		if(ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE){
			MailMain.s_log.log("",2,9000,"开始导入邮件");
		}else{
			MailMain.s_log.log("",2,9000,"Start input othermail message x");
		}
		fsDomain = dfAccounts.listFiles();
		String tempDomain = "";
		String strDomainsPath;
		Hashtable hsDomain = null;
		String tempuser,userpath = null;
		boolean bReturn = false;
		File df = null;
		int iRet;
		int iRetConvert;
		String sRegOrgPath = null;
		UserInfo tempuserinfo = null;
		int m_iTotalUser;
		int iCurNum;
		Convertor convertor = null;
		// For a named convertor, "DataBaseMail" gets the database settings as well; an unknown
		// name ends the run with "FAIL".
		if (m_iSourceType == ST_OTHER){
			convertor = MailMain.s_config.m_ConvertorAdmin.getConvertor(m_OtherConvertor);
			if (convertor == null) {m_bProcessing = false;m_responseText="FAIL";m_bCommandEnd = true;return;}
			if ("DataBaseMail".equals(convertor.getName())){
				convertor.init(m_domainspath,m_users,m_defaultdomain,m_Createuserpassword,dbdriver,dburl,dbuser,dbpass);
			}else{
				convertor.init(m_domainspath,m_users,m_defaultdomain,m_Createuserpassword);
			}
		}
		
		// With a convertor, account creation is done once by it for the requested user; qmail and
		// Cyrus create accounts per user further down.
		if (m_bCreateUser && m_iSourceType == ST_OTHER && convertor != null){
			convertor.createUser(username, domain, m_Createuserpassword);
		}
		for(int ii=0;ii<fsDomain.length;ii++){
			if(fsDomain[ii].isFile()) continue;
			tempDomain = fsDomain[ii].getName();
			// A convertor is offered every domain folder regardless of the requested domain.
			if ( (domain.equals("") || m_iSourceType == ST_OTHER) || domain.equals(tempDomain) == true){

				if (m_iSourceType == ST_QMAIL){
					strDomainsPath = strAccountsPath + System.getProperty( "file.separator" )+ tempDomain ;
					df = new File(strDomainsPath);
					if ((!df.exists())||(!df.isDirectory())) continue;
				}

				hsDomain = (Hashtable)m_hsVpasswd.get(tempDomain);
				if (hsDomain == null){
					if(m_iSourceType == ST_QMAIL){
						// qmail: the user table comes from <domainspath>/<domain in lower
						// case>/vpasswd, else from scanning that domain folder; the domain is
						// skipped if both yield nothing.
						String vpasswdfile = domainspath + System.getProperty( "file.separator" )+tempDomain.toLowerCase() +System.getProperty( "file.separator" )+ "vpasswd";
						hsDomain = ConvertUtil.readVpasswd(domainspath,vpasswdfile);
						if (hsDomain == null){
							hsDomain = ConvertUtil.readQmailFromDomainPath(domainspath + System.getProperty( "file.separator" )+tempDomain.toLowerCase());
							if (hsDomain == null) continue;
						}
						m_hsVpasswd.put(tempDomain,hsDomain);
					}else if (m_iSourceType == ST_CYRUSIMAP){
						// Cyrus reads the same domainspath for every domain folder, so each domain
						// gets the same user table.
						hsDomain = ConvertUtil.readCyrusImap(domainspath);
						if (hsDomain == null) continue;
						m_hsVpasswd.put(tempDomain,hsDomain);
					}else	{
						hsDomain = convertor.getUserPath(tempDomain);
						if (hsDomain == null) continue;
						m_hsVpasswd.put(tempDomain,hsDomain);
					}
					
				}
				m_iTotalUser = 0;
				iCurNum = 0;
				Enumeration username_enum = hsDomain.keys();
				while(true){
					if(!username_enum.hasMoreElements()) break;
					tempuser = (String)username_enum.nextElement();
					// Keys are user names; "." and ".." entries are ignored.
					if (tempuser.equals(".")) continue; 
					if (tempuser.equals("..")) continue;
					
					m_iTotalUser++;
					// The requested name is lowercased before comparing, so a key with upper-case
					// letters never matches a single-user request.
					if (username.equals("") || m_iSourceType == ST_OTHER || tempuser.equals(username.toLowerCase())){
						userpath = (String)hsDomain.get(tempuser);
						if (userpath == null) continue;
						if ((m_iSourceType == ST_QMAIL ) || (m_iSourceType == ST_CYRUSIMAP )){
							if (m_bCreateUser){
								iRet = UserAccountAdmin.CreateUserAccount(tempuser,tempDomain,m_Createuserpassword,-1,-1);
								// A failed account creation (non-zero) skips that user entirely,
								// with no output line.
								if (iRet != 0) continue;
							}
						}
						// With onlysub on, a user whose path starts with the standard
						// domainspath/domain/user location (case-insensitive) is skipped, e.g.
						// "/d/a.com/bob/Maildir" is skipped for "/d/a.com/bob".
						if (m_onlysub == true){
							sRegOrgPath = getRegOrgFilePath( domainspath,tempDomain.toLowerCase(),tempuser);
							if (userpath.toLowerCase().indexOf(sRegOrgPath.toLowerCase()) == 0){
								continue;
							}
						}
						
						try {
							tempuserinfo = MailMain.s_auth.createUserInfo(tempuser,tempDomain);
							if (tempuserinfo == null){
	
								continue;
							}
							lCurConvertTotalSize = 0;
							iCurConvertTotalNum = 0;
							iRetConvert = 0;
							// qmail converts "new" first, then "cur" only if "new" returned 0, so
							// a space stop in "new" also skips "cur".
							if(m_iSourceType == ST_QMAIL){
								fpath =  ConvertUtil.getMaildirOrgFilePath(userpath,"new");
								if (fpath != null){
									iRetConvert = convertRawPath(tempuserinfo,fpath,true);
									lCurConvertTotalSize += m_lCurConvertTotalSize;
									iCurConvertTotalNum += m_iCurConvertTotalNum;
								}
								if (iRetConvert == 0){
									fpath =  ConvertUtil.getMaildirOrgFilePath(userpath,"cur");
									if (fpath != null){
										iRetConvert = convertRawPath(tempuserinfo,fpath,false);
										lCurConvertTotalSize += m_lCurConvertTotalSize;
										iCurConvertTotalNum += m_iCurConvertTotalNum;
									}
								}
							}else if(m_iSourceType == ST_CYRUSIMAP){
								fpath = new File(userpath);
								iRetConvert = convertCyrusImap(tempuserinfo,fpath);
								lCurConvertTotalSize += m_lCurConvertTotalSize;
								iCurConvertTotalNum += m_iCurConvertTotalNum;
							}else{
								ConvertResult cr = convertor.convert(tempuserinfo);								
								// A null result leaves both totals at 0 on the output line; the
								// status column stays 0 on this path.
								if (cr != null){
									lCurConvertTotalSize += cr.m_lCurConvertTotalSize;
									iCurConvertTotalNum += cr.m_iCurConvertTotalNum;
								}
							}
							
							if(ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE){
								MailMain.s_log.log("",2,9001,"成功导入邮件(" + tempuser +"@"+tempDomain+")");
							}else{
								MailMain.s_log.log("",2,9001,"success to input other message(" + tempuser +"@"+tempDomain+")");
							}
							iNum++;
	
							synchronized (m_sycobj){
								// Line format: sequence, domain, user, message count, formatted
								// size, status code, e.g. "3\ta.com\tbob\t12\t<size>\t0".
								m_responseText += (iNum +"\t"+tempDomain+"\t"+tempuser+"\t"+iCurConvertTotalNum+"\t"+Util.formatbytesString(lCurConvertTotalSize) + "\t"+iRetConvert+"\r\n");
							}
							m_iCurConvert++;
							
						}catch(Exception e){
							e.printStackTrace() ;
						}
					}
				}


			}
		}
		
		// Closes the convertor after all domains; qmail and Cyrus hold nothing to close.
		if(m_iSourceType == ST_OTHER && convertor != null)
			convertor.close();
		
		// The "." line tells the poller the list is complete.
		m_responseText += ".\r\n";
		m_bCommandEnd = true;
		m_bProcessing = false;
		if(ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE){
			MailMain.s_log.log("",2,9001,"成功导入所有用户的邮件(共:" + iNum+")");
		}else{
			MailMain.s_log.log("",2,9001,"success to input all other message(total:" + iNum+")");
		}
		}finally{
			// Reached with m_bCommandEnd still false only after an exception, which still releases
			// the poller with a terminator.
			if (!m_bCommandEnd){
				synchronized (m_sycobj){
					m_responseText += ".\r\n";
				}
				m_bCommandEnd = true;
			}
			m_bProcessing = false;
		}
		

	};
}
