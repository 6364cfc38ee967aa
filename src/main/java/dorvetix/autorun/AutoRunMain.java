/*
 * Starts the mail server's standalone background-job process. start() works out the install path
 * and its own working path from the arguments or the working directory. It then fills the shared
 * static state on MailMain and ServerConf: config, logs, temp folder, resources, index store and
 * session admin. Next it loads optional handler classes named in the config by reflection and sets
 * up the SMS/MMS senders and the database layers. Finally it registers periodic actions with
 * JobManager, starts a config-refresh thread and blocks forever. Most setup failures are printed
 * or logged, and startup carries on.
 */
package dorvetix.autorun;

import java.io.File;
import java.util.Locale;

import dorvetix.alarm.Send2TurboCSC;
import dorvetix.antispam.report.DelSpamAbstractThread;
import dorvetix.antispam.report.SpamAbstractDB;
import dorvetix.antispam.report.SpamAbstractThread;
import dorvetix.api.customaction.Login;
import dorvetix.api.customaction.MessageProcess;
import dorvetix.api.customaction.NewMail;
import dorvetix.api.customaction.SyncUserAccount;
import dorvetix.api.customaction.SyncUserPassword;
import dorvetix.dbpool.DBUtil;
import dorvetix.i18n.ResourceManager;
import dorvetix.job.AutoBackupSystem;
import dorvetix.job.AutoMakeUserIndex;
import dorvetix.job.CheckChangePassword;
import dorvetix.job.CheckExpiredLargeFile;
import dorvetix.job.CheckGetPasswordInfo;
import dorvetix.job.CleanMailMsg;
import dorvetix.job.CleanSpamVirusMsg;
import dorvetix.job.JobManager;
import dorvetix.job.LargeFileDelete;
import dorvetix.job.NotCleanMailNotice;
import dorvetix.job.RunGc;
import dorvetix.job.SendMessage;
import dorvetix.logstats.StatsAction;
import dorvetix.mailindex.IndexGVars;
import dorvetix.mailindex.box.SpamboxDB;
import dorvetix.mailindex.mailstore.mailindex2.MailIndex2Rebuild;
import dorvetix.mailindex.mailstore.daldazo.MailIndexStoreInterfaceImpl_DaldaZo;
import dorvetix.mailindex.mailstore.daldazo.DaldaZoUtil;
import dorvetix.mobile.mms.SendMMS;
import dorvetix.mobile.sms.SendSMS;
import dorvetix.mobile.sms.SendSMSInterface;
import dorvetix.mobile.sms.SendSMSInterfaceExt;
import dorvetix.status.StatisticsDB;
import dorvetix.util.MailServerInfoT;
import dorvetix.util.SysConts;
import dorvetix.util.TMConfig;
import dorvetix.util.UserAccount;
import dorvetix.util.UserAccountInterface;
import dorvetix.util.Util;
import dorvetix.util.db.conf.DBConf;
import dorvetix.web.EditTMConfig;
import dorvetix.web.MailMain;
import dorvetix.web.ServerConf;
import dorvetix.web.SessionAdmin;

import ixletec.aloneapp.AppInterface;
import ixletec.asyncexe.AsyncExe;
import ixletec.log.GenLog;

/**
 * The host calls start() through AppInterface, or main() calls it when the class runs on its own;
 * all state it sets is static and shared with MailMain and ServerConf.
 */
public class AutoRunMain implements AppInterface{
	/**
	 * This hard-coded default survives only when main() is used and no path argument is given; a
	 * host-driven start replaces it with getBasePath().
	 */
	public static String mailserverpath = "d:\\turbomail\\";

	/**
	 * Returns the parent of the JVM working directory with a trailing separator, e.g. user.dir
	 * "/opt/tm/autorun" gives "/opt/tm/autorun/../".
	 */
	public static String getBasePath() {
	  String tempPath = System.getProperty("user.dir") ;
	  tempPath +=	SysConts.FILE_SEPARATOR + ".." + SysConts.FILE_SEPARATOR;

	  return tempPath;
	}

	/**
	 * Always reassigned in start(), either to args[3] or to mailserverpath + "autorun", so this
	 * default only applies before start() runs.
	 */
	public static String SysPath = "d:\\turbomail\\autorun";

	public static GenLog m_log = null;
	/**
	 * Set only by main(), so a null value inside start() means a host, not main(), launched the
	 * process.
	 */
	static AutoRunMain m_AutoRunMain = null;
	private static boolean m_bDebug = false;

	/**
	 * Debug mode makes start() keep the hard-coded mailserverpath unless a path argument is
	 * passed.
	 */
	public static void main(String[] args){
		m_bDebug = true;
		m_AutoRunMain = new AutoRunMain();
		m_AutoRunMain.start(args);
	}

	/**
	 * Never returns normally: after setup it sleeps in an endless loop, so the caller's thread
	 * stays inside this method for the life of the process.
	 */
	public int start(String[] args){

	  if(!m_bDebug)
	  {
		mailserverpath = getBasePath();
	  }

	  // Only args[2] and args[3] are read here; a separator is appended if missing, e.g.
	  // "/srv/mail" becomes "/srv/mail/".
	  if(args.length > 2) // 带有路径参数
	  {
	  	mailserverpath = args[2];
	  	if(!mailserverpath.endsWith(SysConts.FILE_SEPARATOR))
	  	{	mailserverpath += SysConts.FILE_SEPARATOR;	}
	  } else {
	  	// Without a path argument, a host-driven start falls back to the working directory's
	  	// parent; under main() the debug default is kept.
	  	if (m_AutoRunMain == null) {
	  		mailserverpath = getBasePath();
	  	}
	  }

	  if(args.length > 3)
	  {
	  	// Taken as given, with no trailing separator; later code always appends one before adding
	  	// folder names.
	  	SysPath = args[3];
	  }
	  else
	  {
	    // mailserverpath already ends with a separator, so "/srv/mail/" yields
	    // "/srv/mail/autorun".
	    SysPath = mailserverpath + "autorun";
	  }
	  System.out.println("mailserverpath:"+mailserverpath);
	  System.out.println("SysPath:"+SysPath);
		// Static flag set before the first ServerConf instance is built on the next line.
		ServerConf.b_isAutorun = true;

		MailMain.s_config = new ServerConf();
		MailMain.s_config.conf.put("server.mailserverpath",mailserverpath);
	    MailMain.s_config.setDefaultPath(mailserverpath);
		new java.io.File(SysPath + SysConts.FILE_SEPARATOR + "logs").mkdirs(); // GenLog makes only its own folder
		// A log already installed by the host is kept; otherwise an "autorun" log is opened in
		// SysPath/logs with a 1 GiB (1024L*1024*1024 = 1,073,741,824) size argument, computed in
		// long arithmetic.
		if(MailMain.s_log == null)
		{
			MailMain.s_log = new GenLog(
				"autorun", 1024L*1024*1024);
			MailMain.s_log.init(SysPath+
					SysConts.FILE_SEPARATOR+"logs" + SysConts.FILE_SEPARATOR);
		}

		/* 初始化异步化运行类 */
		AsyncExe.init(5,MailMain.s_log);

		// Unlike s_log, the archive-server log is always replaced, with a 2 MiB (2,097,152) size
		// argument, in the same logs folder.
		MailMain.s_ArchiveServerLog = new GenLog(
			"archiveserver", 2L*1024*1024);
		MailMain.s_ArchiveServerLog.init(SysPath+
			SysConts.FILE_SEPARATOR+"logs" + SysConts.FILE_SEPARATOR);


		// The encoding comes from the "server.lang" config entry when present; otherwise it is
		// derived from the JVM default locale's language code.
		String serverlang = (String)MailMain.s_config.conf.get("server.lang");
		String str_local = Locale.getDefault().getLanguage();
		if (serverlang == null) {
			MailMain.s_os = Util.langToEncoding(str_local);

		} else {
			MailMain.s_os = new String(serverlang);
		}

		String temp_path = null;
		temp_path = SysPath + SysConts.FILE_SEPARATOR + "autoruntemp";

		// This first clean may fail when the folder does not exist yet; the exception is swallowed
		// so startup continues.
		try {
			Util.cleanDir(new File(temp_path));
		} catch (Exception ex) {
		}

		// Creates the temp folder if absent and cleans it again, so the process starts with an
		// empty temp area; failures are ignored.
		try {
			File filetemp = new File(temp_path);
			if (!filetemp.exists()) {
				filetemp.mkdir();
			}
			Util.cleanDir(new File(temp_path));
		} catch (Exception ex) {

		}
		// This temp path may be replaced below by a non-blank s_SYS_WEB_TEMP_PATH.
		MailMain.s_config.setServerTempPath(temp_path);

		String sResFilePath = MailMain.s_config.getMailServerPath() + SysConts.FILE_SEPARATOR + "conf"
							+ SysConts.FILE_SEPARATOR +  "resource";
		String sResFile = MailMain.s_config.getMailServerPath()
						+ SysConts.FILE_SEPARATOR + "conf" + SysConts.FILE_SEPARATOR + "resource"
						+ SysConts.FILE_SEPARATOR  + "resource.conf";
		// A failed resource load is only printed, leaving i18n_resmgr created but possibly
		// unloaded.
		try			
		{
			MailMain.i18n_resmgr = new ResourceManager();
			MailMain.i18n_resmgr.load(sResFilePath, sResFile);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}

		TMConfig tmc = EditTMConfig.getTMConfig();
		// Log language is forced to English on the config object before it is published through
		// ServerConf.setConfig.
		tmc.LOG_LANGUAGE = TMConfig.LOG_LANGUAGE_ENGLISH;
		ServerConf.setConfig(tmc);
                        //初始化常用数据库的连接池
                if (tmc.USER_AUTH_TYPE.equals("AUTHCENTER"))
                {
                        try
                        {
                                // The shared database pool is initialised only for the AUTHCENTER
                                // authentication type; a failure is printed and startup continues.
                                DBUtil.init(tmc);
                        }catch(Exception e){
				e.printStackTrace();
                        }
                }



		if(ServerConf.s_SYS_WEB_TEMP_PATH != null)
		{
			// The trimmed value is written back, and only a non-blank path overrides the autorun
			// temp folder set earlier.
			ServerConf.s_SYS_WEB_TEMP_PATH = ServerConf.s_SYS_WEB_TEMP_PATH.trim();
                	if(!ServerConf.s_SYS_WEB_TEMP_PATH.equals(""))
                	{
				MailMain.s_config.setServerTempPath(ServerConf.s_SYS_WEB_TEMP_PATH);
                	}
                }

		// Later steps, such as the archive size check, read the config through MailMain.m_tmc.
		MailMain.m_tmc = tmc;

        IndexGVars.setMailIndex(TMConfig.SYS_MAILINDEX);
	// The DaldaZo client is set up only when the chosen index store is the DaldaZo
	// implementation.
	if(IndexGVars.mailIndexStore instanceof MailIndexStoreInterfaceImpl_DaldaZo)
	{
		DaldaZoUtil.init(tmc.TSCLIENT_SERVER_IP, tmc.TSCLIENT_SERVER_PORT, 
			180, tmc.TSCLIENT_THREAD_NUM, tmc.TSCLIENT_USERNAME, 
			tmc.TSCLIENT_PASSWORD, MailMain.s_log);
	}
		try
		{
			// The session admin is created and started only once, even if start() runs again in
			// the same JVM.
			if(MailMain.s_sessionadmin == null){
				MailMain.s_sessionadmin = new SessionAdmin();
				MailMain.s_sessionadmin.start();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
                }
		MailServerInfoT.init();

		//设置备份路径
		if(tmc.SYS_BACKUP_PATH != null && !tmc.SYS_BACKUP_PATH.equals(""))
		{
			// Exactly one trailing separator is stripped, e.g. "/backup/" becomes "/backup"; the
			// same rule is applied to SYS_MAILDIR below.
			if(tmc.SYS_BACKUP_PATH.endsWith(SysConts.FILE_SEPARATOR) == true)
			{
				String strTempMaildir = tmc.SYS_BACKUP_PATH.substring(0,tmc.SYS_BACKUP_PATH.length() - 1);
				MailMain.s_config.setBackupPath(strTempMaildir);
			}
			else
			{
				MailMain.s_config.setBackupPath(tmc.SYS_BACKUP_PATH);
			}
		}

		try
		{
			// Each optional handler class below is loaded by name with its no-arg constructor only
			// when its config value is non-empty. A failure is logged under code 1210 or 1216, as
			// Chinese text or as the exception depending on log language, and startup continues.
			if(!tmc.SYS_USERACCOUNTINTERFACE_CLASS.equals(""))
			{
				UserAccount.m_UAI = (UserAccountInterface) Class
						.forName(tmc.SYS_USERACCOUNTINTERFACE_CLASS).newInstance();
			}
		}
		catch(Exception e)
		{
			if(ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE)
				MailMain.s_log.log("0", 1,
					1210, "初始化用户自定义接口类失败");
			else
				MailMain.s_log.log("0", 1,
								   1210, e);
		}

		// Cleared first so a failed or absent class leaves no earlier handler in place; the
		// NewMail, SyncUserAccount and SyncUserPassword fields are cleared the same way.
		MailMain.s_config.m_MessageProcess = null;
		try
		{
			if(!tmc.SYS_CUSTOMACTION_MESSAGEPROCESS.equals("")){
				MailMain.s_config.m_MessageProcess = (MessageProcess)Class.forName(tmc.SYS_CUSTOMACTION_MESSAGEPROCESS).newInstance();
			}
		}
		catch(Exception e)
		{
			if(ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE)
				MailMain.s_log.log("0", 1,
					1216, "初始化自定义邮件处理接口类失败");
			else
				MailMain.s_log.log("0", 1,
								   1216, e);
		}

		ServerConf.m_NewMail = null;
		try
		{
			if(!tmc.SYS_CUSTOMACTION_NEWMAIL.equals(""))
			{
				ServerConf.m_NewMail = (NewMail)Class.forName(tmc.SYS_CUSTOMACTION_NEWMAIL).newInstance();
			}
		}
		catch(Exception e)
		{
			if(ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE)
				MailMain.s_log.log("0", 1,
					1216, "初始化新邮件到达处理接口类失败");
			else
				MailMain.s_log.log("0", 1,
								   1216, e);
		}

		ServerConf.m_SyncUserAccount = null;
		// The sync interval is copied even when no sync class is configured.
		ServerConf.m_SyncUserAccount_interval = tmc.SYS_CUSTOMACTION_SYNCUSERACCOUNT_INTERVAL;
		try
		{
			if(!tmc.SYS_CUSTOMACTION_SYNCUSERACCOUNT.equals(""))
			{
				ServerConf.m_SyncUserAccount = (SyncUserAccount)Class.forName(tmc.SYS_CUSTOMACTION_SYNCUSERACCOUNT).newInstance();
			}
		}
		catch(Exception e)
		{
			if(ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE)
				MailMain.s_log.log("0", 1,
					1216, "初始化用户信息同步接口类失败");
			else
				MailMain.s_log.log("0", 1,
								   1216, e);
		}

		ServerConf.m_SyncUserPassword = null;
		try
		{
			if(!tmc.SYS_CUSTOMACTION_SYNCPASSWORD.equals(""))
			{
				ServerConf.m_SyncUserPassword = (SyncUserPassword)Class.forName(tmc.SYS_CUSTOMACTION_SYNCPASSWORD).newInstance();
			}
		}
		catch(Exception e)
		{
			if(ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE)
				MailMain.s_log.log("0", 1,
					1216, "初始化用户密码同步接口类失败");
			else
				MailMain.s_log.log("0", 1,
								   1216, e);
		}

		try
		{
			if(!tmc.SYS_CUSTOMACTION_LOGINCLASS.equals(""))
			{
				// Unlike the fields above, m_CustomLogin is not cleared first, so it keeps any
				// earlier value when no class is configured or loading fails.
				ServerConf.m_CustomLogin = (Login)Class.forName(tmc.SYS_CUSTOMACTION_LOGINCLASS).newInstance();
			}
		}
		catch(Exception e)
		{
			if(ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE)
				MailMain.s_log.log("0", 1,
					1216, "初始化定制登录接口类失败");
			else
				MailMain.s_log.log("0", 1,
								   1216, e);
		}

		try{
			// Parses a "times/interval" value, e.g. "5/60" gives slash index 1, FreqTimes from "5"
			// and Intervals from "60"; without a slash neither field changes, and any exception is
			// swallowed.
			if(!ServerConf.s_WM_SMS_SEND_FREQ.equals("")){
				int iSlashIndex = ServerConf.s_WM_SMS_SEND_FREQ.indexOf("/");
                String strTemp = null;
                if(iSlashIndex != -1){
                	strTemp = ServerConf.s_WM_SMS_SEND_FREQ.substring(0, iSlashIndex);
                	ServerConf.i_WM_SMS_SEND_FREQ_FreqTimes = Util.getInt4String(strTemp);
	                strTemp = ServerConf.s_WM_SMS_SEND_FREQ.substring(iSlashIndex + 1);
	                ServerConf.i_WM_SMS_SEND_FREQ_Intervals = Util.getInt4String(strTemp);
                }
			}
		}catch(Exception e){}

		/** 对短信功能进行配置初始化 */
		try{
			/**	设置使用的短信类*/
			if (tmc.WM_SMS_SENDCLASS.equals("")) {
				// The built-in SendSMS is stored as the extended sender; a configured class goes
				// to m_sms if it implements SendSMSInterface, otherwise it is cast to
				// SendSMSInterfaceExt.
				SendMessage.m_sms_ext = new SendSMS();
			} else {
				Object obj = Class.forName(tmc.WM_SMS_SENDCLASS).newInstance();
				if (obj instanceof SendSMSInterface ) {
					SendMessage.m_sms = (SendSMSInterface)obj;
				} else {
					SendMessage.m_sms_ext = (SendSMSInterfaceExt) obj;
				}
			}

			// Shares one try block with the SMS setup, so a failed SMS cast or load also skips
			// this MMS assignment.
			if(!tmc.WM_MMS_SENDCLASS.equals("")){
				SendMessage.m_mms = (SendMMS) Class.forName(tmc.WM_MMS_SENDCLASS)
						.newInstance();
			}
		}catch(Exception e){
			e.printStackTrace();
		}

		try{
			if(tmc.WM_MMS_SENDCLASS != null && !tmc.WM_MMS_SENDCLASS.equals("")){
				// A second, separate instance of the same MMS class is created for the job
				// package's SendMMS, guarded against a null class name.
				dorvetix.job.SendMMS.m_SendMMS = (SendMMS)Class.forName(tmc.WM_MMS_SENDCLASS).newInstance();
			}
		}catch(Exception e){
			e.printStackTrace();
		}

		if(ServerConf.b_WM_SMS_ENABLE && !ServerConf.str_WM_SMS_SMSC.equals("")){
			// A SendSMS is constructed but not kept, and only when SMS is enabled with a non-empty
			// SMSC.
			new SendSMS();
		}
		//设置邮件存储目录的位置
		if(tmc.SYS_MAILDIR != null && !tmc.SYS_MAILDIR.equals(""))
		{
			if(tmc.SYS_MAILDIR.endsWith(SysConts.FILE_SEPARATOR) == true)
			{
				String strTempMaildir = tmc.SYS_MAILDIR.substring(0,tmc.SYS_MAILDIR.length() - 1);
				MailMain.s_config.setMailDirPath(strTempMaildir);
			}
			else
			{
				MailMain.s_config.setMailDirPath(tmc.SYS_MAILDIR);
			}
		}

                ServerConf.setMaildirHash(tmc.SYS_MAILDIR_USEHASH);
                ServerConf.setOSEngian(tmc.SYS_OSENGIAN);

		if(MailMain.m_tmc.ARCHIVE_FILE_SIZE > 0)
		{
			// The configured size is multiplied by 1024, e.g. 500 becomes 512,000; zero or
			// negative values leave l_ARCHIVE_FILE_SIZE unchanged.
			ServerConf.l_ARCHIVE_FILE_SIZE = 1024L * MailMain.m_tmc.ARCHIVE_FILE_SIZE;
		}

		try
		{
			// Each database layer below is initialised in its own try block, so one failure does
			// not stop the others from starting.
			DBConf.init();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}

		try
		{
		   SpamboxDB.initSpamboxDB();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}

		try
		{
		   SpamAbstractDB.initSpamAbstractDB();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}

		try
		{
		   StatisticsDB.init();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}

		//初始化turbocsc客户端
		Send2TurboCSC.init();
		//初始化启动任务
		JobManager.startAllJob();

		//加入系统状态信息统计触发接口
		StatsAction sa = new StatsAction();
		// Every action from here down is registered on the shared interval trigger after
		// JobManager.startAllJob() has already run.
		JobManager.m_IntervalTriger.addTrigerAction(sa);

		//添加定时生成用户索引文件的接口
		AutoMakeUserIndex amui = new AutoMakeUserIndex();
		JobManager.m_IntervalTriger.addTrigerAction(amui);
        //添加定时删除病毒邮件/spam邮件接口
		CleanSpamVirusMsg csvm = new CleanSpamVirusMsg();
		JobManager.m_IntervalTriger.addTrigerAction(csvm);

        CleanMailMsg cmm = new CleanMailMsg();
        JobManager.m_IntervalTriger.addTrigerAction(cmm);
		//加入强制密码修改时间检查接口
        CheckChangePassword ccp =  new CheckChangePassword();
		JobManager.m_IntervalTriger.addTrigerAction(ccp);

		//加入获取密码验证码过期检查接口
        CheckGetPasswordInfo cgpi =  new CheckGetPasswordInfo();
		JobManager.m_IntervalTriger.addTrigerAction(cgpi);

		//加入大附件存储时间检查接口
        CheckExpiredLargeFile celf =  new CheckExpiredLargeFile();
		JobManager.m_IntervalTriger.addTrigerAction(celf);

		//加入大附件删除接口
        LargeFileDelete lfd =  new LargeFileDelete();
		JobManager.m_IntervalTriger.addTrigerAction(lfd);

		//加入定时自动备份系统接口
		AutoBackupSystem abs = new AutoBackupSystem();
		JobManager.m_IntervalTriger.addTrigerAction(abs);

                //加入定时生成垃圾邮件摘要接口
                SpamAbstractThread sat = new SpamAbstractThread();
                JobManager.m_IntervalTriger.addTrigerAction(sat);

                //加入定时删除垃圾邮件摘要接口
                DelSpamAbstractThread dsat = new DelSpamAbstractThread();
                JobManager.m_IntervalTriger.addTrigerAction(dsat);

                //发送邮箱存储空间不足清理通知信
                NotCleanMailNotice ncmn =  new NotCleanMailNotice();
                JobManager.m_IntervalTriger.addTrigerAction(ncmn);

                //加入重建MailIndex2接口
                MailIndex2Rebuild mi2rebuild =  new MailIndex2Rebuild();
                // Last periodic action registered; the success message below is logged regardless
                // of earlier printed failures.
                JobManager.m_IntervalTriger.addTrigerAction(mi2rebuild);

		//服务成功启动
		if(ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE)
			MailMain.s_log.log("0", 2,
					1300, "启动AutoRun服务成功");
		else
			MailMain.s_log.log("0", 2,
					1300, "AutoRun started successfully");

		//初始化gc定时器
		RunGc.Init();

		//启动更新配置线程
		try
		{
			// UpdateConfigThread is started last, after all handlers and actions are in place.
			UpdateConfigThread uct = new UpdateConfigThread();
			uct.start();
		}catch(Exception e){e.printStackTrace();}

		// Keeps start() from returning so the process stays alive; interruptions of the 10-second
		// sleep are ignored.
		while(true)
		{
			try
			{
				Thread.sleep(10000);
			}
			catch(Exception e)
			{
			}
		}
	}
}
