/*
 * Starts a standalone search server. start first settles the mail server directory and the search
 * server directory (SysPath), using the arguments, the working directory or the built-in defaults.
 * It then loads searchserver.xml and returns early if that load fails. Next it fills the shared
 * static settings on MailMain and ServerConf: the log, the language, the temp, backup and mail
 * directory paths, and the TMConfig. After that it starts the index store, the engine and the
 * search server. Last, it registers the JSON and normal commands on a JSONServer bound to the
 * configured port. The order matters, because each later path is built from values set earlier.
 */
package dorvetix.search.aloneserver;

import java.io.File;
import java.util.Locale;

import dorvetix.alarm.Send2TurboCSC;
import dorvetix.dbpool.DBUtil;
import dorvetix.i18n.ResourceManager;
import dorvetix.mailindex.IndexGVars;
import dorvetix.mailindex.mailstore.daldazo.MailIndexStoreInterfaceImpl_DaldaZo;
import dorvetix.mailindex.mailstore.daldazo.DaldaZoUtil;
import dorvetix.search.Engine;
import dorvetix.search.aloneserver.cmd.AdddocCmd;
import dorvetix.search.aloneserver.cmd.DeldocCmd;
import dorvetix.search.aloneserver.cmd.RebuildUserSearchIndexCmd;
import dorvetix.search.aloneserver.cmd.SearchCmd;
import dorvetix.search.aloneserver.cmd.normal.CheckIndexAllCmd;
import dorvetix.search.aloneserver.cmd.normal.CheckIndexCmd;
import dorvetix.search.aloneserver.cmd.normal.FindDocCmd;
import dorvetix.search.aloneserver.cmd.normal.ListDocCmd;
import dorvetix.search.aloneserver.cmd.normal.ListPoolWriterCmd;
import dorvetix.search.aloneserver.cmd.normal.RebuildAllIndexCmd;
import dorvetix.search.aloneserver.cmd.normal.RebuildIndexCmd;
import dorvetix.search.aloneserver.cmd.normal.SumDocCmd;
import dorvetix.search.server.SearchServer;
import dorvetix.util.SysConts;
import dorvetix.util.TMConfig;
import dorvetix.util.Util;
import dorvetix.web.EditTMConfig;
import dorvetix.web.MailMain;
import dorvetix.web.ServerConf;
import dorvetix.web.SessionAdmin;

import ixletec.aloneapp.AppInterface;
import ixletec.jsonserver.JSONServer;
import ixletec.log.GenLog;

public class AloneServer implements AppInterface {

	/**
	 * Kept only under main: main sets debug mode and assigns m_sAloneServer, so both automatic
	 * overrides are skipped unless a path argument is given.
	 */
	public static String mailserverpath = "d:\\turbomail\\";
    /**
     * Returns the working directory plus "..", ending in a separator, without resolving it. For
     * example, /opt/tm/bin gives /opt/tm/bin/../ on a system whose separator is "/".
     */
    public static String getBasePath()
    {
        String tempPath = System.getProperty("user.dir");        
        tempPath = tempPath +SysConts.FILE_SEPARATOR+".."+SysConts.FILE_SEPARATOR;
        
        return tempPath;
    }
    
    
    /**
     * start always overwrites this, from args[3] or from mailserverpath + "searchserver".
     */
    public static String SysPath = "d:\\turbomail\\searchserver";
	public static GenLog m_log = null;
	public static SearchServerConfig m_config = null;

	public static void main(String args[])
	{
		// Setting the debug flag and the instance before calling start keeps the hardcoded
		// mailserverpath when no path argument is passed.
		m_bDebug = true;
		m_sAloneServer = new AloneServer();
		m_sAloneServer.start(args);
	}
    JSONServer jsonServer = null;
    static AloneServer m_sAloneServer = null;
    
    private static boolean m_bDebug = false;
    
	@Override
	public int start(String[] args) {
		
		
		
		if(!m_bDebug)
    	{
    		mailserverpath = getBasePath();
    	}
    	
	
		// args[2]: mail server path, args[3]: search server path
		if(args.length > 2)
		{
			mailserverpath = args[2];
			// The trailing separator lets plain concatenation build child paths. For example,
			// "/opt/tm" becomes "/opt/tm/", so SysPath becomes "/opt/tm/searchserver".
			if(!mailserverpath.endsWith(SysConts.FILE_SEPARATOR))
			{
				mailserverpath += SysConts.FILE_SEPARATOR;
			}
		}
		else if(m_sAloneServer == null)
		{
			// Reached only when start runs without main having set the instance. m_bDebug is then
			// false, so this repeats the value already set above.
			mailserverpath = getBasePath();	
		}
		
		
		if(args.length > 3)
		{
			SysPath = args[3];
		}
		else
		{
			SysPath = mailserverpath + "searchserver";
		}
		
		System.out.println("mailserverpath:"+mailserverpath);
		System.out.println("SysPath:"+SysPath);
		
		ServerConf.b_alone_search_server = true;
		
        //    载入搜索服务器配置文件 
        m_config = new SearchServerConfig();
        String conffile = SysPath+SysConts.FILE_SEPARATOR+"conf"+SysConts.FILE_SEPARATOR+"searchserver.xml";
        
		m_config.init(conffile);

		// Returns the same 0 as a normal start. No log exists yet, so the failure goes only to
		// standard output.
		if( ! m_config.bSuccessLoad )
		{
			System.out.println("fail to load searchconfig");
			return 0;
		}
		
		
		m_log = new GenLog("searchserver",1024L*1024L*1024L);
		// An empty LOG_PATH falls back to SysPath/logs. mkdir creates only that last directory,
		// not any missing parents.
		if(m_config.LOG_PATH.equals(""))
		{
			File fileLogs = new File(SysPath+SysConts.FILE_SEPARATOR+"logs");
			if(!fileLogs.exists())fileLogs.mkdir();
			
			m_log.init(SysPath+SysConts.FILE_SEPARATOR+"logs"+SysConts.FILE_SEPARATOR);
		}
		else m_log.init(m_config.LOG_PATH);
		
		MailMain.s_log = m_log;
		MailMain.s_config = new ServerConf();
		
		
		ServerConf.b_is_search_server = true;
		MailMain.s_config.conf.put("server.mailserverpath",mailserverpath);
		MailMain.s_config.setDefaultPath(mailserverpath);
		
		MailMain.s_log = m_log;
		// If "server.lang" is absent from the configuration, the output encoding is derived from
		// the default locale's language code.
		String serverlang = (String)MailMain.s_config.conf.get("server.lang");
		String str_local = Locale.getDefault().getLanguage();
		if (serverlang==null) {
		    MailMain.s_os = Util.langToEncoding(str_local);
		}else {
		    MailMain.s_os = new String(serverlang);
		}
		
		String temp_path = null;
		temp_path = SysPath+SysConts.FILE_SEPARATOR+"searchservertemp";
		
		System.out.println("temp_path:"+temp_path);
		
		try
		{
			File filetemp = new File(temp_path);
			if(!filetemp.exists())
			{
				filetemp.mkdir();
			}
		
			// The temp directory is emptied on every start. Any failure to create or clean it is
			// swallowed, and startup continues.
			Util.cleanDir(new File(temp_path));	
		}
		catch(Exception e)
		{}

		 

		MailMain.s_config.setServerTempPath(temp_path);
		
		// 装载国际化资源文件
		String sResFilePath = MailMain.s_config.getMailServerPath() + SysConts.FILE_SEPARATOR + "conf" + SysConts.FILE_SEPARATOR + "resource";
		String sResFile = MailMain.s_config.getMailServerPath() + SysConts.FILE_SEPARATOR + "conf" + SysConts.FILE_SEPARATOR + "resource" + SysConts.FILE_SEPARATOR + "resource.conf";
		try
		{
		    MailMain.i18n_resmgr = new ResourceManager();
		    MailMain.i18n_resmgr.load(sResFilePath, sResFile);
		}catch (Exception e){
	    e.printStackTrace();
		}

		
		TMConfig tmc = EditTMConfig.getTMConfig();
		// English logging is forced on the TMConfig before it is handed to ServerConf.
		tmc.LOG_LANGUAGE = TMConfig.LOG_LANGUAGE_ENGLISH;
		ServerConf.setConfig(tmc);
		
		// The database pool is set up only for the AUTHCENTER auth type. An init failure is
		// printed and startup continues without it.
		if(tmc.USER_AUTH_TYPE.equals("AUTHCENTER"))
		{
			try{
				DBUtil.init(tmc);
			}catch (Exception ex) {
				ex.printStackTrace();
			}
		}

		if (ServerConf.s_SYS_WEB_TEMP_PATH != null)
		{
		    ServerConf.s_SYS_WEB_TEMP_PATH = ServerConf.s_SYS_WEB_TEMP_PATH.trim();
		    if (!ServerConf.s_SYS_WEB_TEMP_PATH.equals(""))
		    {
		      MailMain.s_config.setServerTempPath(ServerConf.s_SYS_WEB_TEMP_PATH);
		    }
		}
		
		if (tmc.SYS_BACKUP_PATH != null && !tmc.SYS_BACKUP_PATH.equals(""))
		{
			// Exactly one trailing separator is removed. For example, "/data/backup/" is stored as
			// "/data/backup". The mail directory below uses the same rule.
			if (tmc.SYS_BACKUP_PATH.endsWith(SysConts.FILE_SEPARATOR))
			{
				String strTempMaildir = tmc.SYS_BACKUP_PATH.substring(0,tmc.SYS_BACKUP_PATH.length() - 1);
				MailMain.s_config.setBackupPath(strTempMaildir);
			}
		    else
		    {
		    	MailMain.s_config.setBackupPath(tmc.SYS_BACKUP_PATH);
		    }
		}
		
		MailMain.m_tmc = tmc;
		
		// The store implementation must be chosen here, before the instanceof check that decides
		// whether the DaldaZo client is set up.
		IndexGVars.setMailIndex(TMConfig.SYS_MAILINDEX);
	    // The DaldaZo client is initialised only when that store implementation is selected.
	    if(IndexGVars.mailIndexStore instanceof MailIndexStoreInterfaceImpl_DaldaZo)
	    {
	    	DaldaZoUtil.init(tmc.TSCLIENT_SERVER_IP, 
	    			tmc.TSCLIENT_SERVER_PORT, 
	    			180, 
	    			tmc.TSCLIENT_THREAD_NUM, 
	    			tmc.TSCLIENT_USERNAME, 
	    			tmc.TSCLIENT_PASSWORD, 
	    			MailMain.s_log);
	    }
	    
		try{
			
			// The session admin is created and started only if none exists yet. Failures are
			// printed, not fatal.
			if(MailMain.s_sessionadmin == null)
			{
				MailMain.s_sessionadmin = new SessionAdmin();
				MailMain.s_sessionadmin.start();
			}
		}catch(Exception ex)
		{
			ex.printStackTrace();
		}
		if (tmc.SYS_MAILDIR != null && !tmc.SYS_MAILDIR.equals(""))
		{
			if (tmc.SYS_MAILDIR.endsWith(SysConts.FILE_SEPARATOR))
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
		MailMain.s_log.setLevel(tmc.LOG_LEVEL);
		
		// The engine, the search server and the alarm sender start only after all paths and the
		// TMConfig have been set above.
		Engine.init();
		
		SearchServer.init();
		
		Send2TurboCSC.init();
		
		if( ServerConf.i_LOG_LANGUAGE  == TMConfig.LOG_LANGUAGE_CHINESE)
		{
			MailMain.s_log.log("0", 2, 13508, "启动SearchServer服务成功");
		}
		else
		{
			MailMain.s_log.log("0", 2, 13508, "SearchServer started successfully");
		}
	    
		
		JSONServer jsonServer = new JSONServer("search JSONServer");
		
		AdddocCmd jsonAdddocCmd = new AdddocCmd();
		// The JSON commands are registered under fixed literal names. The normal commands below
		// use each class's own m_CmdName constant.
		jsonServer.addJSONCmd("adddoc", jsonAdddocCmd);
		DeldocCmd jsonDeldocCmd = new DeldocCmd();
		jsonServer.addJSONCmd("deldoc", jsonDeldocCmd);
		SearchCmd jsonSearchCmd = new SearchCmd();
		jsonServer.addJSONCmd("search", jsonSearchCmd);
		RebuildUserSearchIndexCmd rebuildCmd = new RebuildUserSearchIndexCmd();
		jsonServer.addJSONCmd("rebuildusersearchindex", rebuildCmd);
		FindDocCmd fdc = new FindDocCmd();
		jsonServer.addNormalCmd(FindDocCmd.m_CmdName,fdc);
		
		ListDocCmd ldc = new ListDocCmd();
		jsonServer.addNormalCmd(ListDocCmd.m_CmdName,ldc);
		
		SumDocCmd sdoc = new SumDocCmd();
		jsonServer.addNormalCmd(SumDocCmd.m_CmdName, sdoc);
		
		CheckIndexCmd diffcmd = new CheckIndexCmd();
		jsonServer.addNormalCmd(CheckIndexCmd.m_CmdName, diffcmd);
		
		CheckIndexAllCmd checkindexallCmd = new CheckIndexAllCmd();
		jsonServer.addNormalCmd(CheckIndexAllCmd.m_CmdName, checkindexallCmd);
		
		RebuildAllIndexCmd rebuildAllIndexCmd = new RebuildAllIndexCmd();
		jsonServer.addNormalCmd(RebuildAllIndexCmd.m_CmdName, rebuildAllIndexCmd);
		
		RebuildIndexCmd rebuildIndexCmd = new RebuildIndexCmd();
		jsonServer.addNormalCmd(RebuildIndexCmd.m_CmdName, rebuildIndexCmd);
		
		ListPoolWriterCmd listPoolWriterCmd = new ListPoolWriterCmd();
		jsonServer.addNormalCmd(ListPoolWriterCmd.m_CmdName, listPoolWriterCmd);
		
		
		try
		{
			// Port, thread count, allowed IPs, timeout and credentials all come from
			// searchserver.xml. If init throws, the trace is printed, and the "listen on" message
			// and the return of 0 still follow.
			jsonServer.init(m_config.PORT, m_config.MAX_THREAD, m_config.ALLOWIP, m_config.TIMEOUT, m_log,m_config.USERNAME,m_config.PASSWORD);	
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	    
		
		
	    System.out.println("server listen on:" + m_config.PORT);
	    
		return 0;
	}

}
