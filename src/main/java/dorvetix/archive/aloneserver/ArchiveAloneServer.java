/*
 * Boots the standalone archive server. start works out the mail-server and system directories from
 * the arguments or the working directory, then loads archiveserver.xml into ArchiveServerConfig.
 * It then fills the shared static state in MailMain and ServerConf that the rest of the program
 * reads: log, locale encoding, temp and backup paths, mail directory, index store, sessions and
 * auth. The steps depend on their order: the configuration and log must exist before the globals
 * that point to them, and the archive engine is initialised only after the config has filled its
 * archive item list. Finally it registers nine command handlers on a JSONServer and starts it with
 * the configured port, thread limit, allowed IPs, timeout and credentials.
 */
package dorvetix.archive.aloneserver;

import java.io.File;
import java.util.Locale;

import dorvetix.alarm.Send2TurboCSC;
import dorvetix.archive.ArchiveEngine;
import dorvetix.archive.aloneserver.cmd.FindArchiveFileCmd;
import dorvetix.archive.aloneserver.cmd.GetFileListCmd;
import dorvetix.archive.aloneserver.cmd.PatchrestoreCmd;
import dorvetix.archive.aloneserver.cmd.RebuildIndexCmd;
import dorvetix.archive.aloneserver.cmd.RecoverCmd;
import dorvetix.archive.aloneserver.cmd.SearchArchiveCmd;
import dorvetix.archive.aloneserver.cmd.normal.CheckIndexCmd;
import dorvetix.archive.aloneserver.cmd.normal.DelFileIndexCmd;
import dorvetix.archive.aloneserver.cmd.normal.SumDocCmd;
import dorvetix.dbpool.DBUtil;
import dorvetix.i18n.ResourceManager;
import dorvetix.mailindex.IndexGVars;
import dorvetix.mailindex.mailstore.daldazo.MailIndexStoreInterfaceImpl_DaldaZo;
import dorvetix.mailindex.mailstore.daldazo.DaldaZoUtil;
import dorvetix.util.SysConts;
import dorvetix.util.TMConfig;
import dorvetix.util.Util;
import dorvetix.web.EditTMConfig;
import dorvetix.web.InnerAuth;
import dorvetix.web.MailMain;
import dorvetix.web.ServerConf;
import dorvetix.web.SessionAdmin;

import ixletec.aloneapp.AppInterface;
import ixletec.jsonserver.JSONServer;
import ixletec.log.GenLog;

/**
 * Can be launched two ways: through main for a direct run, or through start when called via
 * AppInterface.
 */
public class ArchiveAloneServer implements AppInterface {
		/**
		 * Default mail-server root. A launch through main with fewer than three arguments keeps
		 * this value; any other path through start replaces it.
		 */
		public static String mailserverpath="d:\\turbomail\\";
		
		/**
		 * Returns the parent of the working directory with a trailing separator, leaving the ..
		 * unresolved; for example, user.dir /opt/app/bin gives /opt/app/bin/../.
		 */
		public static String getBasePath(){
			String tempPath = System.getProperty("user.dir");
			tempPath = tempPath+SysConts.FILE_SEPARATOR+".." + SysConts.FILE_SEPARATOR;
		
			return tempPath;
		}
		/**
		 * Archive server home that holds conf/archiveserver.xml, logs and archiveservertemp; start
		 * sets it from args[3], or from mailserverpath plus archiveserver.
		 */
		public static String SysPath="d:\\turbomail\\archiveserver";
		public static GenLog m_log=null;
		public static ArchiveServerConfig m_config =null;
		JSONServer jsonServer=null;
	 	/**
	 	 * Set only by main, so a null value inside start means the server was not launched through
	 	 * main.
	 	 */
	 	static ArchiveAloneServer	m_sAloneServer = null;
	 	/**
	 	 * True only after main runs; it stops start from replacing the default mailserverpath with
	 	 * getBasePath.
	 	 */
	 	private static boolean    m_bDebug = false;
		public static void main(String[] args) {	
			m_bDebug=true;
			m_sAloneServer = new ArchiveAloneServer();
			m_sAloneServer.start(args);
		}
		/**
		 * Runs the whole startup once and returns 0 in every case, including when the config file
		 * fails to load and nothing else is started.
		 */
		public int start(String[] args) {
			if(!m_bDebug)
			mailserverpath= getBasePath();
			// A third argument overrides both defaults and gets a trailing separator so paths can
			// be appended directly; for example, /srv/mail becomes /srv/mail/.
			if(args.length>2)
			{mailserverpath=  args[2];if(!mailserverpath.endsWith(SysConts.FILE_SEPARATOR))	mailserverpath+=SysConts.FILE_SEPARATOR;}
			else if(m_sAloneServer==null) mailserverpath=getBasePath();
			// mailserverpath always ends with a separator at this point, so appending
			// archiveserver yields a subdirectory path.
			if(args.length>3) SysPath=args[3];else SysPath= mailserverpath+"archiveserver";
			System.out.println("mailserverpath:"+mailserverpath);
			System.out.println("dSysPath:"+SysPath);
			
			ServerConf.b_alone_search_server=true;
			m_config =new ArchiveServerConfig();
			String conffile=SysPath+SysConts.FILE_SEPARATOR+"conf"+SysConts.FILE_SEPARATOR+"archiveserver.xml";
			m_config.init(conffile);
			// On a load failure, start returns before any log, global or listener is created.
			if(!m_config.bSuccessLoad) {System.out.println("fail to load searchconfig");return 0;}
			// The second argument is 1024*1024*1024 = 1,073,741,824; the 1024L makes the
			// multiplication a long.
			m_log = new GenLog("archiveserver",1024L*1024*1024);
			
			// An empty LOG_PATH puts logs in SysPath/logs, created with a single mkdir, so SysPath
			// itself must already exist.
			if(m_config.LOG_PATH.equals(""))
			{	
			    File fileLogs =new java.io.File(SysPath+SysConts.FILE_SEPARATOR+"logs");
				if(!fileLogs.exists())fileLogs.mkdir();
				m_log.init(SysPath+SysConts.FILE_SEPARATOR+"logs"+SysConts.FILE_SEPARATOR);
			}
			else  m_log.init(m_config.LOG_PATH);
		
			MailMain.s_log = m_log;
			MailMain.s_config= new ServerConf();
			
			ServerConf.b_is_search_server=true;
			MailMain.s_config.conf.put("server.mailserverpath",mailserverpath);
			MailMain.s_config.setDefaultPath(mailserverpath);
			MailMain.s_log =m_log;
			MailMain.s_ArchiveServerLog  = m_log;
			// server.lang takes priority; without it, the encoding comes from the JVM default
			// locale's language code via Util.langToEncoding.
			String serverlang = (String) MailMain.s_config.conf.get("server.lang");
	        String str_local = Locale.getDefault().getLanguage();	        
	        if(serverlang==null)	        	
	        	MailMain.s_os=Util.langToEncoding(str_local);
	        else{
	        	MailMain.s_os=new String(serverlang);
	        }
		   
			String temp_path =null;
			temp_path=SysPath+SysConts.FILE_SEPARATOR+"archiveservertemp";
			System.out.println("ztemp_path:"+temp_path);
			// The temp directory is created if missing and then passed to Util.cleanDir on every
			// start; any exception is swallowed so startup continues.
			try
			{
				File filetemp = new File(temp_path);
				if(!filetemp.exists()){filetemp.mkdir();}
				Util.cleanDir(new File(temp_path));
			}catch(Exception e		){} 
				
			// A non-blank ServerConf.s_SYS_WEB_TEMP_PATH can replace this value further down; that
			// check runs after ServerConf.setConfig.
			MailMain.s_config.setServerTempPath(temp_path);
		
			//加载多语言资源
			    		
    		String sResFilePath = MailMain.s_config.getMailServerPath() + SysConts.FILE_SEPARATOR + "conf" + SysConts.FILE_SEPARATOR+ "resource";
    		String sResFile     = MailMain.s_config.getMailServerPath() + SysConts.FILE_SEPARATOR + "conf"+ SysConts.FILE_SEPARATOR+ "resource" + SysConts.FILE_SEPARATOR + "resource.conf";
    		  		
    		// A failed resource load is only printed, which leaves MailMain.i18n_resmgr
    		// constructed but possibly not loaded.
    		try {
    			MailMain.i18n_resmgr = new ResourceManager();
    			MailMain.i18n_resmgr.load(sResFilePath, sResFile);    			
    		} catch (Exception e) {
    			e.printStackTrace();
    		}
    	
			TMConfig tmc = EditTMConfig.getTMConfig();
			 //强制默认语言
			tmc.LOG_LANGUAGE = TMConfig.LOG_LANGUAGE_ENGLISH;
			ServerConf.setConfig(tmc);
			
		    // The database pool is initialised only for AUTHCENTER authentication; if that fails,
		    // the error is printed and startup goes on.
		    if(tmc.USER_AUTH_TYPE.equals("AUTHCENTER"))
		    {
		       try {
		    	    DBUtil.init(tmc);
		       }catch(Exception e){
		    	   e.printStackTrace();
		       }
		    }
			  // The value is trimmed first, so a string of only spaces leaves the temp path set
			  // above in place.
			  if(ServerConf.s_SYS_WEB_TEMP_PATH!=null)
			  {
				  ServerConf.s_SYS_WEB_TEMP_PATH = ServerConf.s_SYS_WEB_TEMP_PATH.trim();
				  if(!ServerConf.s_SYS_WEB_TEMP_PATH.equals("")){
					  MailMain.s_config.setServerTempPath(ServerConf.s_SYS_WEB_TEMP_PATH);
				  }
			  }
			  
			  if(tmc.SYS_BACKUP_PATH!=null && !tmc.SYS_BACKUP_PATH.equals(""))
				{
					//判断邮件路径, 是否需要去掉最后的目录符号
					if(tmc.SYS_BACKUP_PATH.endsWith(SysConts.FILE_SEPARATOR))
					{
						// Only one trailing separator is dropped; for example, /data/backup/
						// becomes /data/backup.
						String strTempMaildir = tmc.SYS_BACKUP_PATH.substring(0, tmc.SYS_BACKUP_PATH.length()-1);
						MailMain.s_config.setBackupPath(strTempMaildir);
					}
					else
						MailMain.s_config.setBackupPath(tmc.SYS_BACKUP_PATH);
				} 
			  
			  
			  MailMain.m_tmc = tmc;
			  // The index store must be chosen before the DaldaZo check below.
			  IndexGVars.setMailIndex(TMConfig.SYS_MAILINDEX);
				
				// The DaldaZo client is set up only when that store implementation was selected,
				// using the TSCLIENT host, port, thread count and credentials from TMConfig.
				if(IndexGVars.mailIndexStore instanceof MailIndexStoreInterfaceImpl_DaldaZo )
				{
					DaldaZoUtil.init(tmc.TSCLIENT_SERVER_IP, tmc.TSCLIENT_SERVER_PORT, 180, tmc.TSCLIENT_THREAD_NUM, 
									tmc.TSCLIENT_USERNAME, tmc.TSCLIENT_PASSWORD, MailMain.s_log);
				}
				  try{
		    		 // The session admin is created and started only if none is set yet, so a
		    		 // repeated start in one JVM reuses it.
		    		 if(MailMain.s_sessionadmin == null){
		    			MailMain.s_sessionadmin = new SessionAdmin();
		    			MailMain.s_sessionadmin.start();
		    		}
				  }catch(Exception e){
					  e.printStackTrace();
				  }
				  
				  if(tmc.SYS_MAILDIR!=null && !tmc.SYS_MAILDIR.equals("")){
					//判断邮件路径, 是否需要去掉最后的目录符号
						if(tmc.SYS_MAILDIR.endsWith(SysConts.FILE_SEPARATOR)){
							// As with the backup path, a single trailing separator is removed.
							String strTempMaildir = tmc.SYS_MAILDIR.substring(0, tmc.SYS_MAILDIR.length()-1);
							MailMain.s_config.setMailDirPath(strTempMaildir);
						}else
							MailMain.s_config.setMailDirPath(tmc.SYS_MAILDIR);
				  } 
				  ServerConf.setMaildirHash(tmc.SYS_MAILDIR_USEHASH);
				  ServerConf.setOSEngian(tmc.SYS_OSENGIAN);
				  MailMain.s_log.setLevel(tmc.LOG_LEVEL);
				  
				  // Only a positive ARCHIVE_FILE_SIZE overrides ServerConf's value; it is scaled
				  // by 1024 as a long, so 2048 becomes 2,097,152 without int overflow.
				  if(MailMain.m_tmc.ARCHIVE_FILE_SIZE > 0)
				     ServerConf.l_ARCHIVE_FILE_SIZE = MailMain.m_tmc.ARCHIVE_FILE_SIZE*1024L;
				  // 初始化AuthService
				  MailMain.s_auth = new InnerAuth();
			  	 		
				  // Both inits run after all the configuration above; ArchiveEngine.init also
				  // comes after m_config.init has added the archive items from archiveserver.xml
				  // to ArchiveEngine.m_alArchiveItmes.
				  Send2TurboCSC.init();
			  // 初始化归档引擎
				  ArchiveEngine.init();
					// 记录日志
				if( ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE)   {		
					MailMain.s_log.log("0",2, 13508,"启动ArchiveServer服务成功");
				}		
				else{
						MailMain.s_log.log( "0",
											2,
											13508,
											"ArchiveServer started successfully");
				}
				
				 // Handlers are registered before init: six JSON commands under fixed names, and
				 // three normal commands under each class's m_CmdName.
				 JSONServer jsonServer = new JSONServer("archive JSONServer");
				 RebuildIndexCmd jsonRebuildIndexCmd = new RebuildIndexCmd();
				 jsonServer.addJSONCmd("rebuildindex", jsonRebuildIndexCmd);
				 
				 GetFileListCmd jsonGetFileListCmd = new GetFileListCmd();
		   	 	 jsonServer.addJSONCmd("getfilelist", jsonGetFileListCmd);
		   	 	 
				 SearchArchiveCmd searchArchiveCmd = new SearchArchiveCmd();
		   	 	 jsonServer.addJSONCmd("searchArchive", searchArchiveCmd);
		   	 	 
				 RecoverCmd recoverCmd = new RecoverCmd();
		   	 	 jsonServer.addJSONCmd("archiveRecover", recoverCmd);
		   	 	 
				 PatchrestoreCmd patchrestoreCmd = new PatchrestoreCmd();
		   	 	 jsonServer.addJSONCmd("patchrestore", patchrestoreCmd);
		   	 	 
		   	 	 FindArchiveFileCmd fafc  = new FindArchiveFileCmd();
		   	 	 jsonServer.addJSONCmd("findarchivefile",fafc);
		   	 	 
		   	 	
		   	 	 SumDocCmd sdc = new SumDocCmd();
		   	 	 jsonServer.addNormalCmd(SumDocCmd.m_CmdName,sdc);
		   	 	 
		   	 	 CheckIndexCmd cic =  new CheckIndexCmd();
		   	 	 jsonServer.addNormalCmd(CheckIndexCmd.m_CmdName,cic);
		   	 	 
		   	 	 DelFileIndexCmd dfic = new DelFileIndexCmd();
		   	 	jsonServer.addNormalCmd(DelFileIndexCmd.m_CmdName,dfic);
		   	 	
		   	 	// An exception from init is only printed, so the listen message below and the
		   	 	// return of 0 follow whether or not the server started.
		   	 	try {
					jsonServer.init(m_config.PORT, m_config.MAX_THREAD, m_config.ALLOWIP, m_config.TIMEOUT, m_log, 
							m_config.USERNAME, m_config.PASSWORD);
				} catch (Exception e) {
					e.printStackTrace();
				}			
				System.out.println("x1server listen on:"+m_config.PORT);
		  return 0;
		}
		
}
