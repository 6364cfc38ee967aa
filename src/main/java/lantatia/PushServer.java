/*
 * Boots the push server. start resolves the mail server path and the push server directory from
 * arguments or defaults, then loads pushserver.xml from that directory and sets up logging. It
 * fills the shared MailMain and ServerConf state: config, encoding, temp directory, resources,
 * mail directory, and optional database and index clients. It then prepares and starts the push
 * engine, and last registers a push command on a JSON server bound to the configured port. A
 * failed config load ends start early, while most later failures are printed and skipped.
 */
package lantatia;

import java.io.File;
import java.util.Locale;

import dorvetix.alarm.Send2TurboCSC;
import dorvetix.dbpool.DBUtil;
import dorvetix.i18n.ResourceManager;
import dorvetix.mailindex.IndexGVars;
import dorvetix.mailindex.mailstore.daldazo.MailIndexStoreInterfaceImpl_DaldaZo;
import dorvetix.mailindex.mailstore.daldazo.DaldaZoUtil;
import dorvetix.util.SysConts;
import dorvetix.util.TMConfig;
import dorvetix.util.Util;
import dorvetix.util.db.conf.DBConf;
import dorvetix.web.EditTMConfig;
import dorvetix.web.MailMain;
import dorvetix.web.ServerConf;
import dorvetix.web.SessionAdmin;

import lantatia.client2.IOSToken;
import lantatia.cmd.PushCmd;

import ixletec.aloneapp.AppInterface;
import ixletec.jsonserver.JSONServer;
import ixletec.log.GenLog;

public class PushServer implements AppInterface
{
	public static String mailserverpath = "d:\\turbomail\\";
	/**
	 * Appends a separator, .. and another separator to the working directory, so the result points
	 * at its parent and already ends in a separator, as the later concatenations expect.
	 */
	public static String getBasePath()
	{
		String tempPath = null;
		tempPath = System.getProperty("user.dir"); 
		
		tempPath = tempPath+SysConts.FILE_SEPARATOR+".."+SysConts.FILE_SEPARATOR;
		return tempPath;
	}
	public static  String SysPath = "d:\\turbomail\\pushserver";
	public static GenLog m_log = null;
	public static PushServerConfig m_config = null;
	JSONServer jsonServer = null;
	public static PushEngine m_PushEngine = new PushEngine();
	
	static PushServer m_sPushServer = null;
	
	private static boolean m_bDebug = false;
	public static void main(String[] args)
	{
		m_bDebug = true;
		m_sPushServer = new PushServer();
		m_sPushServer.start(args);
	}
	
	public  int start(String []args)
	{
		// When run through main, debug is on and m_sPushServer is set, so with fewer than three
		// arguments the built-in default path is kept; otherwise the parent of the working
		// directory is used. A third argument overrides both and gets a trailing separator if it
		// lacks one.
		if( !m_bDebug )
		{
			PushServer.mailserverpath = getBasePath();
		}
		if (args.length > 2)
		{
			PushServer.mailserverpath = args[2];
			if (!PushServer.mailserverpath.endsWith(SysConts.FILE_SEPARATOR))
			{
				PushServer.mailserverpath = PushServer.mailserverpath + SysConts.FILE_SEPARATOR;
			}
		}
		else if( m_sPushServer == null )
		{
			PushServer.mailserverpath = getBasePath();
		}
		// A fourth argument sets the push server directory; otherwise it is the pushserver folder
		// under the mail server path.
		if (args.length > 3)
		{
			PushServer.SysPath = args[ 3];
		}
		else
		{
			PushServer.SysPath = PushServer.mailserverpath + "pushserver";
		}
		System.out.println("mailserverpath:"+PushServer.mailserverpath);
		System.out.println("SysPath:"+PushServer.SysPath);
		
		ServerConf.b_alone_search_server=true;
		
		m_config = new PushServerConfig();
		String conffile=SysPath+SysConts.FILE_SEPARATOR+"conf"+SysConts.FILE_SEPARATOR+"pushserver.xml";
		m_config.init(conffile);
				
		// Nothing else is set up when pushserver.xml fails to load, and start returns 0, the same
		// value as on success.
		if (m_config.bSuccessLoad == false)
	    {
	    	System.out.println("fail to load searchconfig");
    		return 0;
	    }
		
		m_log = new GenLog("pushserver",1024L*1024*1024);
		
		// An empty LOG_PATH puts logs in a logs directory under SysPath, created if missing.
		if( m_config.LOG_PATH.equals("") )
		{
			File fileLogs = new File(SysPath+SysConts.FILE_SEPARATOR+"logs");
			if( !fileLogs.exists() ) fileLogs.mkdir();
			m_log.init(SysPath+SysConts.FILE_SEPARATOR+"logs"+SysConts.FILE_SEPARATOR);
		}
		else
		{
			m_log.init(m_config.LOG_PATH);
		}
		MailMain.s_log = m_log;
		MailMain.s_config = new ServerConf();
		MailMain.s_config.conf.put("server.mailserverpath", PushServer.mailserverpath);
		MailMain.s_config.setDefaultPath(PushServer.mailserverpath);
		MailMain.s_log =m_log; 
		String serverlang =(String) MailMain.s_config.conf.get("server.lang");
		String str_local = Locale.getDefault().getLanguage();
		// Without a server.lang setting, the encoding comes from Util.langToEncoding applied to
		// the JVM default locale's language code.
		if (serverlang == null)
		{
			MailMain.s_os = Util.langToEncoding(str_local);
		}
		else
		{
			MailMain.s_os = new String(serverlang);
		}
		
		String temp_path=null;
		temp_path = SysPath+SysConts.FILE_SEPARATOR+"pushservertemp";
	    System.out.println("temp_path:"+temp_path);
		// The temp directory is created if missing and then passed to Util.cleanDir; any exception
		// from these steps is ignored.
		try
		{
			File filetemp =new File(temp_path);
			if( !filetemp.exists() ) filetemp.mkdir();
			Util.cleanDir(new File(temp_path));
		}
		catch(Exception e){}
		MailMain.s_config.setServerTempPath(temp_path);
		
			String sResFilePath = MailMain.s_config.getMailServerPath()+SysConts.FILE_SEPARATOR+"conf"+SysConts.FILE_SEPARATOR+"resource";
			String sResFile = MailMain.s_config.getMailServerPath()+
				SysConts.FILE_SEPARATOR+"conf"+SysConts.FILE_SEPARATOR+"resource"+SysConts.FILE_SEPARATOR+"resource.conf";
			
			try
			{
				MailMain.i18n_resmgr = new ResourceManager();
		        MailMain.i18n_resmgr.load(sResFilePath,sResFile);
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
			
	        TMConfig tmc = EditTMConfig.getTMConfig();
	        tmc.LOG_LANGUAGE = TMConfig.LOG_LANGUAGE_ENGLISH;
	        ServerConf.setConfig(tmc);
	     // auth center
			if ((tmc.USER_AUTH_TYPE).equals("AUTHCENTER")){
				try
				{
					DBUtil.init(tmc);
				}
				catch (Exception e)
		        {
		        	e.printStackTrace();
		        }
			}
			//set webtemppath
			if ((ServerConf.s_SYS_WEB_TEMP_PATH != null)){
				ServerConf.s_SYS_WEB_TEMP_PATH = ServerConf.s_SYS_WEB_TEMP_PATH.trim();
				if (! ServerConf.s_SYS_WEB_TEMP_PATH.equals("")){
					MailMain.s_config.setServerTempPath(ServerConf.s_SYS_WEB_TEMP_PATH);
				}
			}
			MailMain.m_tmc=tmc;
			IndexGVars.setMailIndex( TMConfig.SYS_MAILINDEX );
			// The DaldaZo client is started only when setMailIndex has chosen the DaldaZo index
			// store.
			if (IndexGVars.mailIndexStore instanceof MailIndexStoreInterfaceImpl_DaldaZo)
			{
				DaldaZoUtil.init(tmc.TSCLIENT_SERVER_IP, tmc.TSCLIENT_SERVER_PORT, 180, tmc.TSCLIENT_THREAD_NUM, tmc.TSCLIENT_USERNAME, tmc.TSCLIENT_PASSWORD, MailMain.s_log);
			}
			try
			{
				if (MailMain.s_sessionadmin == null)
				{
					MailMain.s_sessionadmin = new SessionAdmin();
					MailMain.s_sessionadmin.start();
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			
			if ( (tmc.SYS_MAILDIR != null) && (!tmc.SYS_MAILDIR.equals("")) )
			{
				// A trailing separator is removed before the path is stored; for example, mail
				// followed by a separator is stored as mail.
				if(tmc.SYS_MAILDIR.endsWith(SysConts.FILE_SEPARATOR))
				{
					String strTempMaildir =tmc.SYS_MAILDIR.substring(0, tmc.SYS_MAILDIR.length() - 1);
					MailMain.s_config.setMailDirPath(strTempMaildir);
				}
				else MailMain.s_config.setMailDirPath(tmc.SYS_MAILDIR);
			}
			ServerConf.setMaildirHash(tmc.SYS_MAILDIR_USEHASH);
		    ServerConf.setOSEngian(tmc.SYS_OSENGIAN);
			 MailMain.s_log.setLevel(tmc.LOG_LEVEL);
		
			try
			{
				DBConf.init();
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
			
			IOSToken.init();
			// Clients are initialized first, and init creates the engine's pool before start, so
			// the run loop has a pool to hand messages to.
			m_PushEngine.initClient2();
			m_PushEngine.init(m_config.MAX_THREAD,m_log);
			m_PushEngine.start();
			Send2TurboCSC.init();
			
	      if (ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE)
	      {
	          MailMain.s_log.log("0", 2, 13508,"\u542f\u52a8PushServer\u670d\u52a1\u6210\u529f");
	      }
	      else
	      {
	          MailMain.s_log.log("0", 2, 13508,"PushServer started successfully");
	      }
		
		
	       JSONServer jsonServer = new JSONServer("PushServer JSONServer");
	       PushCmd push = new PushCmd();
	       jsonServer.addJSONCmd("push", push);
	       
	       try
	       {
		       // If init throws, the error is only printed, and start still prints the port and
		       // returns 0.
		       jsonServer.init(m_config.PORT, m_config.MAX_THREAD, m_config.ALLOWIP, m_config.TIMEOUT, m_log, m_config.USERNAME, m_config.PASSWORD);
	       }
	       catch(Exception e)
	       {
	    	   e.printStackTrace();
	       }
	       System.out.println("server listen on:"+m_config.PORT);
	       return 0;
	}
}
