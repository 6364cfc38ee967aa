/*
 * The webmail application's servlet front controller. At container start, init copies the servlet
 * init parameters into a shared ServerConf, creates the named logs and the authenticator, picks
 * the server encoding, empties the web root's temp directory, and starts the remote API and XMPP
 * session helpers. The first request then runs the application-wide AppStart.init once, guarded by
 * a three-state flag and a lock. While that runs, other requests get "initing...". After that,
 * each request is routed by its "intertype" or "type" parameter to one static handler, and the
 * elapsed time is reported to KPIMonitor under that type. The public static fields hold state
 * shared with the rest of the application.
 */
package dorvetix.web;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Properties;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import brataren.client.module.ModuleAdmin;
import brataren.session.AutoGetXMPPSession;

import dorvetix.ajax.AjaxMain;
import dorvetix.antispam.SpamTest;
import dorvetix.antispam.report.SpamAbstractService;
import dorvetix.antispam.theme.ThemeList;
import dorvetix.api.remote.RemoteAPIServer;
import dorvetix.approve.ApproveAdmin;
import dorvetix.appserver.AppServerAdmin;
import dorvetix.archive.web.ArchiveClientService;
import dorvetix.auth.MD5SidAdmin;
import dorvetix.bulletin.BulletinUtil;
import dorvetix.fckeditor.FCKEditorUtil;
import dorvetix.gcond.GCondAdmin;
import dorvetix.greetingcard.SendGreetingCard;
import dorvetix.i18n.ResourceManager;
import dorvetix.init.ConvertFromOthermail;
import dorvetix.init.InitTxtUser;
import dorvetix.ldap.ad.InputLDAP;
import dorvetix.log.Log;
import dorvetix.mailindex.mailstore.IndexInMailStore;
import dorvetix.mime.MimeType;
import dorvetix.monitor.KPIMonitor;
import dorvetix.oa.file.TFileAdmin;
import dorvetix.oa.file.largefile.LargeFileAdmin;
import dorvetix.organization.OrgMain;
import dorvetix.organization.OrgUserList;
import dorvetix.pm.PMAdmin;
import dorvetix.search.Engine;
import dorvetix.search.SearchUserMail;
import dorvetix.start.AppStart;
import dorvetix.status.ChartAction;
import dorvetix.task.AllTask;
import dorvetix.util.ServerInfo;
import dorvetix.util.TMConfig;
import dorvetix.util.UserUtil;
import dorvetix.util.Util;
import dorvetix.web.dennis.RecruiterSendEmail;

import ixletec.log.ILog;

public class MailMain extends HttpServlet
{
	/**
	 * Built in init from the servlet init parameters; service later adds the context path and
	 * default path from the first request.
	 */
	public static ServerConf s_config = null;
	public static SessionAdmin s_sessionadmin = null;
	/**
	 * These loggers are created only when still null, so a second init on the same class keeps the
	 * existing Log objects.
	 */
	public static ILog s_log = null;
	public static ILog s_ApiLog = null;
	public static ILog s_TcpServerServerLog = null;
        public static ILog s_ArchiveServerLog = null;
	public static Auth s_auth = null;
	/**
	 * Holds either the "server.lang" init parameter or an encoding derived by Util.langToEncoding
	 * from the JVM default locale's language code.
	 */
	public static String s_os;
	/**
	 * Opened from the "log" init parameter; both streams stay null when that parameter is missing
	 * or the file cannot be opened.
	 */
	public static FileOutputStream fos_log = null;
	public static PrintStream ps_log = null;
	public static Properties ads_prop = null;
	public static int s_i = 0;
    public static ResourceManager i18n_resmgr = null;
	public static boolean bSetDefaultPath = false;
	public static TMConfig m_tmc = null;
	/**
	 * Created when the class is loaded, before any init runs.
	 */
	public static ServerInfo m_serverinfo = new ServerInfo();
	public static MailSession m_defaultMs = null;

	public void init(ServletConfig config) throws ServletException
	{
		// Calling a static method forces the JVM to load and initialise the class, so these calls
		// run the static setup of these classes before the servlet configures anything.
		MessageAdmin.noop();
		OrgMain.noop();
                OrgUserList.noop();
		dorvetix.web.WebUtil.noop();
		FileManager.init();
		MimeType.init();
		// Stores the ServletConfig in the GenericServlet base, which getServletContext in service
		// relies on.
		super.init(config);
	    s_config = new ServerConf();
	    // Every init parameter is copied into s_config.conf under its own name; for example, a
	    // parameter named "server.lang" is read back a few lines below.
	    final Enumeration xenum = config.getInitParameterNames();
	    while (xenum.hasMoreElements())
	    {
	      final String s = (String) xenum.nextElement();
	      s_config.conf.put(s, config.getInitParameter(s));
	    }
	    if (s_log == null)
	            s_log = new Log("webmail");
	    if (s_ApiLog == null)
	            s_ApiLog = new Log("api");
	    if (s_TcpServerServerLog == null)
	            s_TcpServerServerLog = new Log("tcpserver_server");
            if (s_ArchiveServerLog == null)
                    s_ArchiveServerLog = new Log("archiveserver");
	    try
	    {
	      // When "log" is not set, filename is null and the FileOutputStream constructor throws;
	      // the empty catch then leaves fos_log and ps_log null and init continues.
	      String filename = config.getInitParameter("log");
	      fos_log = new FileOutputStream(filename);
	      ps_log = new PrintStream(fos_log);
	    } catch (Exception e)
	    {
	    }

	    try
	    {
	      // If InnerAuth cannot be built, the stack trace is printed and s_auth stays null rather
	      // than aborting init.
	      s_auth = (Auth) new InnerAuth();
	    } catch (Exception e)
	    {
	    	e.printStackTrace();
	    }
	    // An explicit "server.lang" init parameter wins. Without it, the encoding comes from the
	    // default locale: with a default locale language of "en", s_os becomes
	    // Util.langToEncoding("en").
	    String serverlang = (String) s_config.conf.get("server.lang");
	    String str_local = Locale.getDefault().getLanguage();
	    if (serverlang == null)
	    {
	    	s_os = Util.langToEncoding(str_local);
	    }
	    else
	    {
	      s_os = new String(serverlang);
	    }

	    // getRealPath returns null when the container cannot map the web root to a directory, and
	    // then the temp cleanup is skipped entirely.
	    String temp_path = config.getServletContext().getRealPath("/");
	    if (temp_path != null)
	    {
	            // Appends "temp" without doubling the separator: on a Unix-style path,
	            // "/srv/mail/" becomes "/srv/mail/temp", and "/srv/mail" also becomes
	            // "/srv/mail/temp".
	            if (temp_path.endsWith(System.getProperty("file.separator")))
	            {
	        	temp_path += "temp";
	            }
	            else
	            {
	        	temp_path += System.getProperty("file.separator") + "temp";
	            }
	            try
	            {
	                // Failures while emptying the temp directory are swallowed so that init still
	                // reaches the remote API and XMPP setup.
	                Util.cleanDir(new File(temp_path));
	            }
	            catch (Exception e)
	            {
	            }
	    }

		// Receives the same ServletConfig, so it sees the same init parameters copied into
		// s_config.
		RemoteAPIServer.init(config);
        
        // Holds the servlet instance's monitor around the XMPP session helper's start.
        synchronized(this) {
            AutoGetXMPPSession.init();
        }
	}
	/**
	 * A per-instance lock that serialises the one-time application start in service.
	 */
	private Object m_SyncObj = new Object();
	/**
	 * Set from getServletContext by the request that runs the one-time start; it stays null until
	 * then.
	 */
	public static ServletContext application = null;
	static int m_iRequestNum = 0;
	/**
	 * Startup state: 0 means the one-time start has not begun, 1 means AppStart.init is running,
	 * and 2 means it has finished, whether or not it succeeded.
	 */
	static int m_iInitAllComplete = 0;
	public void service(HttpServletRequest request,  HttpServletResponse response)
    throws ServletException, IOException
    {
		// The web root's real path, passed to ServerConf.setDefaultPath only on the first request.
		String path = request.getRealPath("/");
		
		// This check runs without the lock. States 0 and 2 go on, and state 1 answers "initing..."
		// at once, so requests don't queue behind a long startup.
		if (m_iInitAllComplete == 0 || m_iInitAllComplete == 2)
		{
			//continue
		}
		else
		{
			response.getWriter().write("initing...");
			return;
		}

		// Only one thread at a time can enter the block. A request that passed the unlocked check
		// at state 0 but arrives after another thread has set state 1 takes the "initing..."
		// branch below.
		synchronized (m_SyncObj)
		{
			if (m_iInitAllComplete == 0)
			{
				// Set to 1 before the slow work starts, so concurrent requests see startup in
				// progress instead of starting it a second time.
				m_iInitAllComplete = 1;
				application = this.getServletContext();
				// The context path and default path come from whichever request arrives first,
				// because init has no request to read them from.
				s_config.ContextPath = request.getContextPath();

			    s_config.setDefaultPath(path);

				try
				{
					System.out.println("Starting webmail server(" + ServerConf.version + " " + ServerConf.buildtime + ")");
					System.out.println("Start init appx,time:" + System.currentTimeMillis());
					// AppStart.init receives this servlet. Its exceptions are only printed, and
					// the state still moves to 2, so after a failed startup requests are served
					// anyway.
					AppStart.init(this);
					System.out.println("End init app,time:" + System.currentTimeMillis());
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}

				// From here on, both the unlocked check and the locked block let every request
				// through without doing startup work.
				m_iInitAllComplete = 2;
			}
			else if (m_iInitAllComplete == 1)
			{
				response.getWriter().write("initing...");
				return;
			}
		}

		// 开始进行性能统计
		long lCurStart = System.currentTimeMillis();
    	// 处理ajax请求
    	String intertype = request.getParameter("intertype");
    	// Ajax calls are handled entirely by AjaxMain and return before the type dispatch. Their
    	// timing uses the raw "type" parameter, which can be null here because the null-to-empty
    	// step below is not applied.
    	if(intertype != null && intertype.equals("ajax")){
    		AjaxMain.service(request, response);
    		
    		// 结束进行性能统计
    		long lCurEnd = System.currentTimeMillis();
    		// The session is looked up after the handler has run, so the KPI entry reflects the
    		// session as the handler left it. With no session, the uid and domain are recorded as
    		// empty strings.
    		MailSession ms = WebUtil.getms(request, response);
    		String type = request.getParameter("type");
    		if (ms != null)
    		{
    			// Elapsed wall-clock milliseconds, narrowed to int.
    			KPIMonitor.setWebResponseTime(type, ms.userinfo.getUid(), ms.userinfo.domain, (int)(lCurEnd - lCurStart));
    		}
    		else
    		{
    			KPIMonitor.setWebResponseTime(type, "", "", (int)(lCurEnd - lCurStart));
    		}
    		return;
    	}
		
		// A missing type becomes "" so the equals calls below cannot throw. A type that matches no
		// branch, including "", writes nothing to the response but is still timed at the end.
		String type = request.getParameter("type");

		if ( type == null )
			type = "";
		// A chain of exact, case-sensitive string matches, in which the first match wins and only
		// one handler runs per request; a new type needs its own branch before the timing block.
		if (type.equals("login"))
		{
	          Login.login(request, response);
		}
		else if (type.equals("logout"))
		{
	          Logout.doGet(request, response);
		}
		else if (type.equals("showmsg"))
		{
	          ShowMsg.show(request, response);
		}
		else if (type.equals("showspoolmsg"))
		{
	          ShowMsg.showSpoolMsg(request, response);
		}
		else if (type.equals("showmsgabstract"))
		{
	          ShowMsg.showAbstract(request, response);
		}
		else if (type.equals("showmsg_abstract"))
		{
	          ShowMsg.showMsgAbstract(request, response);
		}
		else if (type.equals("showuserabstract"))
		{
	          ShowMsg.showUserAbstract(request, response);
		}
		else if (type.equals("passspam"))
		{
	          SpamAbstractService.passSpam(false, request, response);
		}
		else if (type.equals("reportsenderror"))
		{
	          ReportSendError.reportSendError(false, request, response);
		}
		else if (type.equals("inputpwd"))
		{
	          InputPwd.inputpwd(request, response);
		}
		else if (type.equals("msgcontent"))
		{
	          MsgContent.show(request, response);
		}
		else if (type.equals("msgabstractcontent"))
		{
	          MsgContent.showAbstract(request, response);
		}
		else if (type.equals("sendmail"))
		{
	          // Five type names share SendMail.doPost and differ only in the action constant
	          // passed as the third argument.
	          SendMail.doPost(request, response, SendMail.ACTION_SENDMAIL);
		}
		else if (type.equals("sendsometime"))
		{
	          SendMail.doPost(request, response, SendMail.ACTION_SENDSOMETIME);
		}
		else if (type.equals("savedraft"))
		{
	          SendMail.doPost(request, response, SendMail.ACTION_SAVEDRAFT);
		}
		else if (type.equals("notification"))
		{
	          SendMail.doPost(request, response, SendMail.ACTION_NOTIFICATION);
		}
		else if (type.equals("preview"))
		{
	          SendMail.doPost(request, response, SendMail.ACTION_PREVIEW);
		}
		else if (type.equals("resend"))
		{
	          SendMail.resend(false, request, response);
		}
		else if (type.equals("vieworg"))
		{
	          ViewOrg.show(request, response);
		}
		else if (type.equals("viewspoolorg"))
		{
	          ViewOrg.showspool(request, response);
		}
		else if (type.equals("index"))
		{
	          // Redirects to login.jsp, which the browser resolves relative to the current request
	          // URL.
	          response.sendRedirect("login.jsp");
		}
		else if (type.equals("gf"))
		{
	          GetFile.getfile(request, response);
		}
		else if (type.equals("profile"))
		{
	          Profile.update(request, response);
		}
		else if (type.equals("onlyprofile"))
		{
	          // Four type names share Profile.update and are told apart only by the code 1 to 4
	          // passed as the last argument; "profile" above uses a different overload.
	          Profile.update(false, request, response, 1);
		}
		else if (type.equals("onlysign"))
		{
	          Profile.update(false, request, response, 2);
		}
		else if (type.equals("setdefaultsign"))
		{
	          Profile.update(false, request, response, 3);
		}
		else if (type.equals("delsign"))
		{
	          Profile.update(false, request, response, 4);
		}
		else if (type.equals("changepwd"))
		{
	          ChangePwd.change(request, response);
		}
		else if (type.equals("saveaddr"))
		{
	          // "saveaddr" and "saveaddress" are two names for the same call.
	          EditAddress.edit(request, response);
		}
		else if (type.equals("saveaddress"))
		{
	          EditAddress.edit(request, response);
		}
		else if (type.equals("deladdr"))
		{
	          EditAddress.del(request, response);
		}
		else if (type.equals("deladdrfolder"))
		{
	          EditAddress.delfoler(request, response);
		}
		else if (type.equals("addfolder"))
		{
	          EditFolder.add(request, response);
		}
		else if (type.equals("renamefolder"))
		{
	          EditFolder.rename(request, response);
		}
		else if (type.equals("delfolder"))
		{
	          EditFolder.del(request, response);
		}
		else if (type.equals("cleanfolder"))
		{
	          EditFolder.clean(request, response);
		}
		else if (type.equals("editfilter"))
		{
	          EditFilter.doPost(request, response);
		}
		else if (type.equals("delfilter"))
		{
	          EditFilter.del(request, response);
		}
		else if (type.equals("delallfilter"))
		{
	          EditFilter.delall(request, response);
		}
                else if (type.equals("msaveuser"))
		{
	          EditUserAccount.save(request, response);
		}
		else if (type.equals("msavedomain"))
		{
	          EditDomain.save(false, request, response);
		}
                else if (type.equals("msavedomaininfo"))
		{
	          EditDomain.saveDomainInfo(request, response);
		}
                else if (type.equals("delDomainIcon"))
		{
	          EditDomain.delDomainIcon(request, response);
		}
		else if (type.equals("savetmc"))
		{
	          EditTMConfig.save(false, request, response);
		}
		else if (type.equals("reguser"))
		{
	          RegUser.save(request, response);
		}
		else if (type.equals("mnewbackup"))
		{
	          BackupAdmin.save(request, response);
		}
		else if (type.equals("muploadbackup"))
		{
	          BackupAdmin.upload(request, response);
		}
		else if (type.equals("mrestorebackup"))
		{
	          BackupAdmin.restore(request, response);
		}
                else if (type.equals("msaveusergroup"))
		{
	          EditUserGroup.save(false, request, response);
		}
                else if (type.equals("msavelic"))
		{
	          EditLicence.save(request, response);
		}
                else if (type.equals("msavebwlist"))
		{
	          // Eight different type names all reach EditBWAddress.save with the same arguments,
	          // so anything that separates these cases must come from the request itself.
	          EditBWAddress.save(request, response);
		}
                else if (type.equals("msavespamsource"))
		{
	          EditBWAddress.save(request, response);
		}
                else if (type.equals("msavedoubtrdomain"))
		{
	          EditBWAddress.save(request, response);
		}
                else if (type.equals("msavecrediblerdomain"))
		{
	          EditBWAddress.save(request, response);
		}
                else if (type.equals("msavespamwhitesource"))
		{
	          EditBWAddress.save(request, response);
		}
                else if (type.equals("msaverblscore"))
		{
	          EditBWAddress.save(request, response);
		}
                else if (type.equals("msavecontentrblscore"))
		{
	          EditBWAddress.save(request, response);
		}
                else if (type.equals("msavefdrdmatch"))
		{
	          EditBWAddress.save(request, response);
		}
                else if (type.equals("savepop3agent"))
		{
	          POP3AgentAdmin.edit(request, response);
		}
                else if (type.equals("msavecert"))
		{
	          CertAdmin.edit(request, response);
		}
                else if (type.equals("delcert"))
		{
	          CertAdmin.del(request, response);
		}
                else if (type.equals("msavecm"))
		{
	          CustomMessageAdmin.edit(request, response);
		}
                else if (type.equals("msavelistener"))
		{
	          // Several type names route to EditTMConfig.save with false, the same call made for
	          // "savetmc".
	          EditTMConfig.save(false, request, response);
		}
                else if (type.equals("msavegateway"))
		{
	          EditTMConfig.save(false, request, response);
		}
		else if (type.equals("msavegatewaycondition"))
		{
	          EditTMConfig.save(false, request, response);
		}
		else if (type.equals("savegatewaycondition"))
		{
	          GatewayConditionEdit.save(false, request, response);
		}
	        else if (type.equals("msavesendfailcond"))
		{
      	          EditTMConfig.save(false, request, response);
		}
                else if (type.equals("msaveremotegateway"))
		{
	          EditTMConfig.save(false, request, response);
		}
		else if (type.equals("msaveallowrelay"))
		{
	          EditTMConfig.save(false, request, response);
		}
		else if (type.equals("msavenotuseremotegateway"))
		{
	          EditTMConfig.save(false, request, response);
		}
		else if(type.equals("search"))
		{
			// Basic and advanced search share Engine.service, and the flag is true only for
			// "adsearch". The archive search below follows the same pattern.
			Engine.service(request, response, false); 
		}
		else if(type.equals("adsearch"))
		{
			Engine.service(request, response, true);
		}
		else if(type.equals("archivesearch"))
		{
			ArchiveClientService.service(request, response, false);
		}
		else if(type.equals("archiveadsearch"))
		{
	          	ArchiveClientService.service(request, response, true);
		}
		else if(type.equals("archivepatchrestore"))
		{
			ArchiveClientService.patchrestore(request, response);
		}
		else if(type.equals("archiveshowmsg"))
		{
	          ArchiveClientService.viewArchive(request, response);
		}
		else if(type.equals("searchusermail"))
		{
	          SearchUserMail.service(request, response);
		}
		else if(type.equals("savemailaddr"))
		{
	          EditAddress.addFromMailAddress(false, request, response);
		}
		else if(type.equals("savemailbl"))
		{
	          // The same handler serves both list types; the flag is true for "savemailbl" and
	          // false for "savemailwl".
	          EditBWAddress.addFromMailAddress(request, response, true);
		}
		else if(type.equals("savemailwl"))
		{
	          EditBWAddress.addFromMailAddress(request, response, false);
		}
                else if(type.equals("checkusernameexist"))
		{
	          EditUserAccount.CheckUsernameExist(request, response);
		}
		else if(type.equals("savemessagephrase"))
		{
	          MessagePhraseAdmin.edit(false, request, response);
		}
		else if(type.equals("file_upload"))
		{
	          TFileAdmin.uploadFile(request, response);
		}
		else if(type.equals("file_gf"))
		{
	          // The only difference from "file_gf_public" is the first flag, which is false here
	          // and true there.
	          TFileAdmin.downloadFile(false, request, response);
		}
		else if(type.equals("file_gf_public"))
		{
	          TFileAdmin.downloadFile(true, request, response);
		}
		else if(type.equals("largefile_gf"))
		{
	          LargeFileAdmin.downloadFile(request, response);
		}
		else if(type.equals("printview"))
		{
	          ShowMsg.printview(request, response);
		}
		else if(type.equals("searchusermailshowmsg"))
		{
	          ShowMsg.searchusermailshowmsg(request, response);
		}
	        else if(type.equals("refreshclient"))
		{
	          RefreshClient.refresh(request, response);
		}
	        else if(type.equals("inittxtuser_upload"))
		{
	          InitTxtUser.upload(request, response);
		}
	        else if(type.equals("att2netdisk"))
		{
	          GetFile.att2netdisk(request, response);
		}
	        else if(type.equals("convertothermail"))
		{
	          ConvertFromOthermail.doConvert(request, response);
		}
	        else if(type.equals("msavepatchuser"))
		{
	          EditUserAccount.savepatch(false, request, response);
		}
	        else if(type.equals("mresetuserspace"))
		{
	          EditUserAccount.resetuserspace(false, request, response);
		}
	        else if(type.equals("rebuildusersearchindex"))
		{
	          EditUserAccount.rebuildusersearchindex(false, request, response);
		}
	        else if(type.equals("mallresetuserspace"))
		{
	          EditUserAccount.resetAllUserSpace(request, response);
		}
	        else if(type.equals("cleanalluserindex"))
		{
	          EditUserAccount.cleanAllUserIndex(request, response);
		}
	        else if(type.equals("mregtaskagree"))
		{
	          AllTask.regtaskagree(request, response);
		}
	        else if(type.equals("fielddefine"))
		{
	          InAddr.fieldDefineUpload(request, response,false);
		}
	        else if(type.equals("inaddr"))
		{
	          InAddr.upload(request, response,false);
		}
		else if(type.equals("initcreateuser"))
		{
	          InitTxtUser.doInit(request, response);
		}
		else if(type.equals("editcontrolitem"))
		{
	          NetworkControlAdmin.doPost(request, response);
		}
		else if(type.equals("delcontrolitem"))
		{
	          NetworkControlAdmin.del(request, response);
		}
                else if (type.equals("init"))
                {
                	// Redirects to the request URI cut just after its last slash. For example,
                	// "/mail/servlet" becomes "/mail/" and "/servlet" becomes "/". A URI with no
                	// slash is kept whole, and an empty result redirects to "/".
                	String strURL = request.getRequestURI();
                	if(strURL == null) strURL = "";
                	int iIndex = strURL.lastIndexOf("/");
                	if(iIndex >= 0) 
                	{
                		try
                		{
                			strURL = strURL.substring(0, iIndex + 1);
                		}
                		catch(Exception ee)
                		{
                			strURL = "";
                		}
                	}
                	if(strURL.equals("")){
                		response.sendRedirect("/");
                	} else {
                		response.sendRedirect(strURL);
                	}
                }
                else if (type.equals("initwap"))
                {
                	// Trims the URI the same way as the "init" branch, but a result of "" or "/"
                	// goes to "/wap". For example, "/servlet" trims to "/" and is sent to "/wap",
                	// while "/mail/servlet" is sent to "/mail/".
                	String strURL = request.getRequestURI();
                	if(strURL == null) strURL = "";
                	int iIndex = strURL.lastIndexOf("/");
                	if(iIndex >= 0) 
                	{
                		try
                		{
                			strURL = strURL.substring(0, iIndex + 1);
                		}
                		catch(Exception ee)
                		{
                			strURL = "";
                		}
                	}
                	if(strURL.equals("") || strURL.equals("/")){
                		response.sendRedirect("/wap");
                	} else {
                		response.sendRedirect(strURL);
                	}
                }
				else if (type.equals("api"))
				{
					// Requests with type "api" use the RemoteAPIServer that init prepared with the
					// servlet config.
					RemoteAPIServer.service(request, response);
				}
				else if(type.equals("msavenode"))
				{
					EditNodes.save(request, response);
				}
				else if(type.equals("savevirtualdomain"))
				{
					EditVirtualDomain.save(request, response);	
				}
				else if(type.equals("bayesinit"))
				{
					BayesAdmin.init(request, response);	
				}
				else if(type.equals("spamfilter_upload"))
				{
					EditFilter.uploadSpamFilter(request, response);	
				}
				else if(type.equals("rblscorelist_upload"))
				{
					EditFilter.uploadRblScoreList(request, response);	
				}
				else if(type.equals("themelist_upload"))
				{
					ThemeList.uploadThemeList(request, response);	
				}
				else if(type.equals("contentrblscorelist_upload"))
				{
					EditFilter.uploadContentRblScoreList(request, response);	
				}
				else if(type.equals("fdrdmatchlist_upload"))
				{
					EditBWAddress.uploadFdrdmatchList(request, response);	
				}
				else if(type.equals("doubtrdomainlist_upload"))
				{
					EditFilter.uploadDoubtRdomainList(request, response);	
				}
				else if(type.equals("spamwhitesourcelist_upload"))
				{
					EditBWAddress.uploadWhSourceList(request, response);	
				}
				else if(type.equals("checkspam"))
				{
					CheckSpam.doCheckSapm(request, response);	
				}
				else if(type.equals("setnotification"))
				{
					SendMail.WebSetNotification(request, response);	
				}
				else if(type.equals("saveenterprise"))
				{
					EditOrganization.saveenterprise(request, response);	
				}
				else if(type.equals("savedepartment"))
				{
					EditOrganization.savedepartment(request, response);	
				}
				else if(type.equals("savedepartmentpatch"))
				{
					EditOrganization.savedepartmentpatch(request, response);	
				}
				else if(type.equals("saveorguser"))
				{
					EditOrganization.saveorguser(request, response);	
				}
				else if(type.equals("cleanusermail"))
				{
					UserAccountAdmin.cleanusermail(request, response);	
				}
                else if(type.equals("autonotification"))
            	{
            		// Passes false as its last argument, unlike the handlers above, which take the
            		// flag first.
            		SendMail.doAutonotification(request, response, false);
            	}
				else if(type.equals("systemsuggestion"))
				{
					SystemSuggestion.send(false, request, response);	
				}
				else if(type.equals("systemawokechangepwd"))
				{
					SystemAwokeChangePwd.send(false, request, response);	
				}
				else if(type.equals("approve"))
				{
					ApproveAdmin.doApprove(false, request, response);	
				}
				else if(type.equals("spamtestupload"))
				{
					SpamTest.upload(request, response);	
				}
				else if(type.equals("netdisk_share"))
				{
					TFileAdmin.share(request, response,false);
				}
				else if(type.equals("netdisk_sendshare"))
				{
					TFileAdmin.sendShare(request, response,false);
				}
				else if(type.equals("chart"))
				{
					ChartAction.process(request, response);
				}
				else if(type.equals("ac"))
				{
					AutoComplete.service(request, response);
				}
				else if(type.equals("searchdelmsg"))
				{
					MsgList.SearchDelmsg(request, response);
				}
                                else if(type.equals("getaddressbook"))
                                {
                                        EditAddress.getAddressBook(request, response);
                                }
				//FCKEditor上传图片文件
				else if(type.equals("fckuploadimage"))
				{
					FCKEditorUtil.uploadImage(request, response);
				}
				else if (type.equals("ver"))
				{
					// Writes the version page from this class; see ver below.
					ver(request, response);
				}
				else if (type.equals("forcelogout"))
				{
					Logout.forceLogout(request, response);
				}
				else if (type.equals("updatesession"))
				{
					SessionAdmin.updateSession(false,request, response);
				}
                                else if (type.equals("signfor"))
                            	{
                			MessageAdmin.signFor(request, response);
                            	}
				else if (type.equals("selfdelete"))
                            	{
                    	        	SelfDelete.delete(request, response);
                            	}
				else if (type.equals("composebulletin"))
				{
					BulletinUtil.composeBulletin(request, response);
				}
				else if (type.equals("showbulletin"))
				{
					BulletinUtil.showBulletin(request, response);
				}
				else if (type.equals("deletebulletin"))
				{
					BulletinUtil.deleteBulletin(request, response);
				}
				else if (type.equals("bulletincontent"))
				{
					BulletinUtil.showContent(request, response);
				}
				else if (type.equals("inputldap"))
				{
					InputLDAP.input(request, response);
				}
                        	else if (type.equals("editfolder2"))
                        	{
                        		EditAddress.editFolder2(false, request, response);
                        	}
                        	else if (type.equals("archiverecover"))
				{
	                        	// Both archive recovery types call recover and differ only in the
	                        	// last flag, which is true for "archiveonlyrecoverrcpt".
	                        	ArchiveClientService.recover(false, request, response,false);
				}
                        	else if (type.equals("archiveonlyrecoverrcpt"))
				{
	                        	ArchiveClientService.recover(false, request, response,true);
				}
				else if (type.equals("commonsfileupload"))
				{
					CommonsFileuploadUtil.upload(request, response);
				}
				else if (type.equals("msavetheme"))
				{
					EditTheme.save(request, response);
				}
				else if (type.equals("recruiterSendEmail"))
				{
					RecruiterSendEmail.uploadAndSendEmail(request, response);
				}
		else if (type.equals("mainpage"))
		{
        	MainPage.go(false, request, response);
		}
		else if (type.equals("mainpage_showmsg"))
		{
        	MainPage.showmsg(false,request, response);
		}
		else if (type.equals("getmd5sid1"))
		{
        	MD5SidAdmin.GetMD5Sid1(request, response);
		}
		else if (type.equals("dumpmi2ms"))
		{
			// Runs only when the current session belongs to a system administrator. Otherwise
			// nothing is written and the request ends with just the timing.
			if (EditTMConfig.isSysAdmin(WebUtil.getms(request, response)))
				IndexInMailStore.dumpMailIndex();
		}
		else if (type.equals("alertms"))
		{
			if (EditTMConfig.isSysAdmin(WebUtil.getms(request, response)))
				IndexInMailStore.alterTalbeName();
		}
		else if (type.equals("pm"))
		{
			PMAdmin.show(false,request, response);
		}
		else if (type.equals("changepwdfirst"))//change password first time
		{
			ChangePwdFirst.change(request, response);
		}
		else if (type.equals("ta"))
		{
			TestAction.test(request, response);
		}
		else if (type.equals("dumpdb2txt"))
		{
			// These two user-data operations are also gated on EditTMConfig.isSysAdmin; a
			// non-admin gets an empty response.
			if (EditTMConfig.isSysAdmin(WebUtil.getms(request, response)))
				UserUtil.doDumpdb2txt(request, response);
		}
		else if (type.equals("changeallpwdx"))
		{
			if (EditTMConfig.isSysAdmin(WebUtil.getms(request, response)))
				UserUtil.doChangeAllPwd(request, response);
		}
		else if (type.equals("as"))
		{
			AppServerAdmin.service(request, response);
		}
		else if (type.equals("sendgreetingcard"))
		{
			SendGreetingCard.send(false,request, response);
		}
		else if (type.equals("sendsometimegreetingcard"))
		{
			SendGreetingCard.sendsometime(false,request, response);
		}
		else if (type.equals("savegreetingcard"))
		{
			SendGreetingCard.savadraft(false,request, response);
		}
				else if(type.equals("msaveturboimmodule"))
				{
					// Three module actions: edit passes false as its first argument, while del and
					// showIcon take only the request and response.
					ModuleAdmin.edit(false, request, response);
				}
				else if(type.equals("delturboimmodule"))
				{
					ModuleAdmin.del(request, response);
				}
				else if(type.equals("showturboimmoduleicon"))
				{
					ModuleAdmin.showIcon(request, response);
				}
				else if(type.equals("viewcard"))
				{
					SendGreetingCard.viewCard(request, response);
				}
		                else if (type.equals("db2txt"))
		                {
		                	//数据库表内容转成txt格式的用户信息文件
		                	if (EditTMConfig.isSysAdmin(WebUtil.getms(request, response)))
		                	{
		                		// For a system administrator, runs the export with this fixed
		                		// argument and then writes a plain "db2txt success" body. Nothing
		                		// is written for other users.
		                		UserAccountAdmin.db2txt("CHANGE_ME");
		                		response.getOutputStream().write("db2txt success".getBytes());
		                	}
		                }
		                else if ("rebuildarchiveindex".equals(type))
		                {
		                	// Unlike the admin-only branches above, this call has no isSysAdmin
		                	// check in the dispatcher.
		                	ArchiveClientService.rebuildarchiveindex(request, response); 
		                }
		                else if ("saveoutputuserfields".equals(type))
		                {
		                }
		                else if (type.equals("savegcond"))
		                {
		                	GCondAdmin.save(false, request, response);
		                }

                // 结束进行性能统计
        		long lCurEnd = System.currentTimeMillis();

        		// Timing for the type dispatch is recorded the same way as for ajax, using the
        		// normalised type, so unknown types are logged under their own name and a missing
        		// type as "".
        		MailSession ms = WebUtil.getms(request, response);
        		if (ms != null)
        		{
        			KPIMonitor.setWebResponseTime(type, ms.userinfo.getUid(), ms.userinfo.domain, (int)(lCurEnd - lCurStart));
        		}
        		else
        		{
        			KPIMonitor.setWebResponseTime(type, "", "", (int)(lCurEnd - lCurStart));
        		}
    }

    /**
     * Returned by the servlet API's getServletInfo.
     */
    public String getServletInfo()
    {
      return "DorveTix Information";
    }

    public void notype(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
    {
    	
    }
    
    /**
     * Writes the server version and build time in a minimal HTML page. getBytes uses the platform
     * default charset, and no content type is set here.
     */
    public void ver(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
    {
    	String strVer = "<html><head></head><body>"+ServerConf.version+"("+ ServerConf.buildtime+")"+"</body></html>";
    	response.getOutputStream().write(strVer.getBytes());    	
    	return;
    }
}
