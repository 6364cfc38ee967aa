/*
 * Brings the webmail server up in one ordered pass. It loads i18n resources, reads TMConfig into
 * ServerConf and derives the temp, maildir and backup paths. It then sets up logging, sessions,
 * the local mail store, the TCP server, the databases, a default session and the remote clients,
 * and finally starts a StartThread. Later steps depend on earlier ones: ResourceManager before the
 * default session, MailMain.m_tmc before the database step. cleanTempPath empties the temp
 * directory. setDefaultPath fills in blank temp and log path properties.
 */
package dorvetix.start;

import java.io.File;
import java.util.ArrayList;
import java.util.TimeZone;

import dorvetix.alarm.Send2TurboCSC;
import dorvetix.control.CtrlSessionAdmin;
import dorvetix.i18n.ResourceManager;
import dorvetix.log.DomainLog;
import dorvetix.mailindex.IndexGVars;
import dorvetix.mailindex.mailstore.daldazo.MailIndexStoreInterfaceImpl_DaldaZo;
import dorvetix.mailindex.mailstore.daldazo.DaldaZoUtil;
import dorvetix.security.SecAdmin;
import dorvetix.tcpserver.MainServer;
import dorvetix.util.SysConts;
import dorvetix.util.TMConfig;
import dorvetix.util.UserUtil;
import dorvetix.util.Util;
import dorvetix.web.EditTMConfig;
import dorvetix.web.MailMain;
import dorvetix.web.MailSession;
import dorvetix.web.ServerConf;
import dorvetix.web.SessionAdmin;
import dorvetix.web.UserInfo;

import ixletec.asyncexe.AsyncExe;
import ixletec.log.GenLog;

/**
 * 系统初始化类
 * 1、读取配置文件TMConfig
 * 2、初始化日志、资源文件、maildir、temp等相关内容
 * 3、启动各项服务
 */
public class AppStart
{

	/**
	 * Failures in resource loading, custom login loading, the database step, the bulletin step and
	 * StartThread are caught, and startup continues; other exceptions reach the caller.
	 */
	public static void init(dorvetix.web.MailMain mailmain) throws Exception
	{

		//初始化国际化资源类
		String sResFilePath = MailMain.s_config.getMailServerPath() + SysConts.FILE_SEPARATOR + "conf" + SysConts.FILE_SEPARATOR + "resource";
		// The resource directory and resource.conf both sit under the mail server path's
		// conf/resource.
		String sResFile = MailMain.s_config.getMailServerPath() + SysConts.FILE_SEPARATOR + "conf" + SysConts.FILE_SEPARATOR + "resource"
				+ SysConts.FILE_SEPARATOR + "resource.conf";
		try
		{
			MailMain.i18n_resmgr = new ResourceManager();
			MailMain.i18n_resmgr.load(sResFilePath, sResFile);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		// The numbered, timestamped progress lines on stdout show how long each startup stage
		// takes.
		System.out.println("app init 1,time:" + System.currentTimeMillis() + ", start load tmconfig");

	    //安全日志
	    DomainLog.init();

	    SecAdmin.init();
		/**获得TMCONFIG配置文件*/
		TMConfig tmc = EditTMConfig.getTMConfig();
		// The cluster node ID wins over WM_TMW_PREFIX_NO; for example, CLUSTERNODEID 3 gives "3".
		// If both are 0 or below, m_SessionMidID keeps its existing value.
		if (tmc.CLUSTERNODEID > 0)
		{
			dorvetix.web.ServerConf.m_SessionMidID = String.valueOf(tmc.CLUSTERNODEID);
		}
		else
		{
			if (tmc.WM_TMW_PREFIX_NO > 0)
			{
				dorvetix.web.ServerConf.m_SessionMidID = String.valueOf(tmc.WM_TMW_PREFIX_NO);
			}
		}

		//设置服务器时区
		java.util.TimeZone tz = TimeZone.getTimeZone("GMT+8:00");
		// Fixes the JVM default time zone to GMT+8 for the whole process, whatever the host's
		// setting.
		java.util.TimeZone.setDefault(tz);

		// Every ServerConf field checked later in this method is read only after ServerConf has
		// been given tmc here.
		dorvetix.web.ServerConf.setConfig(tmc);
		
		/**获取数据库连接池的信息*/
		if (tmc.USER_AUTH_TYPE.equals("AUTHCENTER"))
		{
			// The database pool and cache nodes are set up only for AUTHCENTER authentication.
			dorvetix.dbpool.DBUtil.init(tmc);
			dorvetix.cluster.NodeManager.initCacheNodes();
		}
		if (dorvetix.web.ServerConf.s_SYS_WEB_TEMP_PATH != null)
		{
			// A blank or whitespace-only web temp path leaves the server temp path from s_config
			// unchanged.
			dorvetix.web.ServerConf.s_SYS_WEB_TEMP_PATH = dorvetix.web.ServerConf.s_SYS_WEB_TEMP_PATH.trim();
			if (!dorvetix.web.ServerConf.s_SYS_WEB_TEMP_PATH.equals(""))
			{
				MailMain.s_config.setServerTempPath(dorvetix.web.ServerConf.s_SYS_WEB_TEMP_PATH);
			}
		}
		

		IndexGVars.setMailIndex(TMConfig.SYS_MAILINDEX);
		// The DaldaZo client is set up only when the configured index store is the DaldaZo
		// implementation.
		if(IndexGVars.mailIndexStore instanceof MailIndexStoreInterfaceImpl_DaldaZo)
		{
			
			DaldaZoUtil.init(tmc.TSCLIENT_SERVER_IP,tmc.TSCLIENT_SERVER_PORT,180,tmc.TSCLIENT_THREAD_NUM,tmc.TSCLIENT_USERNAME,tmc.TSCLIENT_PASSWORD,MailMain.s_log);
		}
		
		AsyncExe.init(5, MailMain.s_log);
		
		System.out.println("app init 2,time:" + System.currentTimeMillis() + ", start clean webtemp");
		/**清空webTemp目录，包括根目录下的文件和各级子目录*/
		String temppath = MailMain.s_config.getServerTempPath();
		// File.mkdir creates only the last path element, so the parent must already exist; an
		// existing directory is emptied instead.
		File fileTemppath = new File(temppath);
		if (!fileTemppath.exists())
		{
			fileTemppath.mkdir();
		}
		else
		{
			cleanTempPath(mailmain, temppath);
		}
		
		System.out.println("app init 21,time:" + System.currentTimeMillis() + ", start set maildir");
		/**设置maildir目录*/
		// 根据用户设置的maildir属性设置maildir的地址
		if (tmc.SYS_MAILDIR != null && !tmc.SYS_MAILDIR.equals(""))
		{
			// Exactly one trailing separator is dropped, so "/data/maildir/" becomes
			// "/data/maildir". A null or empty setting keeps the configured maildir.
			if (tmc.SYS_MAILDIR.endsWith(SysConts.FILE_SEPARATOR))
			{
				String strTempMaildir = tmc.SYS_MAILDIR.substring(0, tmc.SYS_MAILDIR.length() - 1);
				MailMain.s_config.setMailDirPath(strTempMaildir);
			}
			else
			{
				MailMain.s_config.setMailDirPath(tmc.SYS_MAILDIR);
			}
		}
		System.out.println("app init 22,time:" + System.currentTimeMillis() + ", start set maildir hash");
		ServerConf.setMaildirHash(tmc.SYS_MAILDIR_USEHASH);
		
		/**设置备份路径*/
		if (tmc.SYS_BACKUP_PATH != null && !tmc.SYS_BACKUP_PATH.equals(""))
		{
			// Same trailing-separator rule as the maildir.
			if (tmc.SYS_BACKUP_PATH.endsWith(SysConts.FILE_SEPARATOR))
			{
				String strTempMaildir = tmc.SYS_BACKUP_PATH.substring(0, tmc.SYS_BACKUP_PATH.length() - 1);
				MailMain.s_config.setBackupPath(strTempMaildir);
			}
			else
			{
				MailMain.s_config.setBackupPath(tmc.SYS_BACKUP_PATH);
			}
		}
		System.out.println("app init 23,time:" + System.currentTimeMillis());
		
		
		try
		{
			// The class must implement dorvetix.api.customaction.Login and have a no-argument
			// constructor; a load failure or a null class name is logged under 1216 and startup
			// continues.
			if(!tmc.SYS_CUSTOMACTION_LOGINCLASS.equals(""))
				dorvetix.web.ServerConf.m_CustomLogin =(dorvetix.api.customaction.Login) Class.forName(tmc.SYS_CUSTOMACTION_LOGINCLASS).newInstance();

		}
		catch (Exception e)
		{
			// The log language picks between a fixed Chinese message and the exception itself; the
			// later failure logs follow the same pattern.
			if (dorvetix.web.ServerConf.i_LOG_LANGUAGE == tmc.LOG_LANGUAGE_CHINESE)
			{
				MailMain.s_log.log("0", 1, 1216, "初始化定制登录接口类失败");
			}
			else
			{
				MailMain.s_log.log("0", 1, 1216, e);
			}

		}
		
		dorvetix.web.ServerConf.setOSEngian(tmc.SYS_OSENGIAN);

		System.out.println("app init 3,time:" + System.currentTimeMillis() + ", start log system");
		
		/**设置日志*/
		MailMain.m_tmc = tmc;
		/** 设置日志全局对象 */
		MailMain.s_log.setLevel(tmc.LOG_LEVEL);
		System.out.println("log level:"+GenLog.getLevelDesc(GenLog.getLevel4String(tmc.LOG_LEVEL)));

		// The main, API, TCP server and archive logs all share this path and tmc.LOG_LEVEL.
		String logpath = dorvetix.web.ServerConf.getLogPath();
		MailMain.s_log.init(logpath);
		if (dorvetix.web.ServerConf.i_LOG_LANGUAGE == tmc.LOG_LANGUAGE_CHINESE)
		{
			MailMain.s_log.log("0", 2, 13509, "启动webmail服务成功");
		}
		else
		{
			MailMain.s_log.log("0", 2, 13509, "Webmail started successfully");
		}

		/** 设置API登录接口类日志对象 */
		MailMain.s_ApiLog.setLevel(tmc.LOG_LEVEL);
		MailMain.s_ApiLog.init(logpath);

		/** 设置TCPSERVER服务类日志对象 */
		MailMain.s_TcpServerServerLog.setLevel(tmc.LOG_LEVEL);
		MailMain.s_TcpServerServerLog.init(logpath);

		/** 设置ARCHIVESERVER服务类日志对象 */
		MailMain.s_ArchiveServerLog.setLevel(tmc.LOG_LEVEL);
		MailMain.s_ArchiveServerLog.init(logpath);

		/** 启动SESSION管理服务 */
		if (mailmain.s_sessionadmin == null)
		{
			mailmain.s_sessionadmin = new SessionAdmin();
			mailmain.s_sessionadmin.start();
		}
		
		dorvetix.web.ServerConf.b_Double_Postmaster_Password = Util.getBool4String(MailMain.s_config.conf.getProperty("Double_Postmaster_Password"));

		//本地化邮箱 
		String localmailstore = MailMain.s_config.conf.getProperty("mailstore.localmailstore");
		// The local mail store turns on when the property equals "true" exactly or the auth type
		// is 5; nothing here turns it back off.
		if (localmailstore!=null && localmailstore.equals("true"))
		{
			ServerConf.b_LocalMailStore = true;
		}
		if(dorvetix.web.ServerConf.b_LocalMailStore == false)
		{
			if(dorvetix.web.ServerConf.i_AUTHTYPE == 5)
				dorvetix.web.ServerConf.b_LocalMailStore = true;
		}
		
		System.out.println("app init 4,time:" + System.currentTimeMillis() + ", start tcpserver");
		
		if(ServerConf.b_LocalMailStore == true)
		{
			dorvetix.mailindex.mailstore.IndexInMailStore.init();
		}

		
		// MainServer.main runs on this thread, so init continues only after it returns.
		if(ServerConf.TCPSERVER_ENABLE)
			MainServer.main(null);

		System.out.println("app init 41,time:" + System.currentTimeMillis() + ", start dbconf");
		
		dorvetix.util.db.conf.DBConf.init();
		/**初始化内置数据库*/
		try
		{
			// Auth type 0 reads the database type from MailMain.m_tmc.DB_URL and checks for schema
			// updates. Every other type uses the auxiliary database under UserUtilDBPath.
			if(dorvetix.web.ServerConf.i_AUTHTYPE == 0)
			{
			   dorvetix.web.ServerConf.i_DBType = dorvetix.util.DBAdmin.getDBType(dorvetix.web.MailMain.m_tmc.DB_URL);
			   dorvetix.util.DBAdmin.checkDBUpdate();
			}
			else
			{
				  //取得辅助数据库存放路径
                  String UserUtilDBPath = MailMain.s_config.getUserUtilDBPath();
                  if(dorvetix.web.ServerConf.i_LOG_LANGUAGE==tmc.LOG_LANGUAGE_CHINESE)
              		  MailMain.s_log.log("0",2,1220,"辅助数据库路径:"+UserUtilDBPath);
				  else
					  MailMain.s_log.log("0",2,1220,"UserUtilDB Path:"+UserUtilDBPath);
            	 
                  // Derby takes derby.system.home as its home directory, so the property must be
                  // set before the auxiliary database is opened.
                  System.setProperty("derby.system.home", UserUtilDBPath);
                  
                  File fUserUtil = new File(UserUtilDBPath);
                  boolean bCreateUserUtil=false;
                  // bCreateUserUtil is true only when the directory is newly made. It then tells
                  // initUserUtilDB to create the database and triggers a one-time import of the
                  // text users.
                  if (!fUserUtil.exists())
                  {
                     fUserUtil.mkdir();
                     bCreateUserUtil=true;
                  }
                  
                  if(dorvetix.util.db.UserUtilDB.initUserUtilDB(false,UserUtilDBPath,bCreateUserUtil,UserUtil.CreateSQL))
                     MailMain.s_config.b_UserUtile = true;  
                  
                  dorvetix.util.UserUtil.checkDBUpdate();//检测是否需要更新库结构
                 if(bCreateUserUtil)
                	  UserUtil.dumpTxtUser2UtilDB();//转换txt用户到user util db
			}
			

		}
		catch (Exception e)
		{
			e.printStackTrace();
			if(dorvetix.web.ServerConf.i_LOG_LANGUAGE==tmc.LOG_LANGUAGE_CHINESE)
		    {
				MailMain.s_log.log("0",1,1200,"更新辅助数据库失败");
				e.printStackTrace();
		    }
			else
			{
				MailMain.s_log.log("0",1,1200,e);
			}
		}

		
        System.out.println("app init 5,time:" + System.currentTimeMillis()	+ ", start addresssearcdb");
		
		/*
		 * 启动地址簿检索数据库连接
		 */
		{
			UserInfo tempUserinfo = new UserInfo();
			tempUserinfo.domain = "a.com";
			tempUserinfo.setUid("a1");
			MailMain.m_defaultMs = new MailSession("0", tempUserinfo);
			ArrayList alIP = Util.getAllIPAddresses();
			if(alIP!=null && alIP.size()>0)
				MailMain.m_defaultMs.Remote_addr = (String)alIP.get(0);
			else
				MailMain.m_defaultMs.Remote_addr ="127.0.0.1";
			MailMain.m_defaultMs.Header_user_agent = "firefox";
			MailMain.m_defaultMs.encoding = SysConts.New_InCharSet;
			MailMain.m_defaultMs.resource = MailMain.i18n_resmgr.getDefault("");
			dorvetix.addressbook.search.AddressBookSearchDB.initConnection();

		}
		System.out.println("app init 6,time:" + System.currentTimeMillis());
		
        dorvetix.webcluster.client.ClientManager.init();
		System.out.println("app init 61,time:" + System.currentTimeMillis());
		
		try
		{
			dorvetix.bulletin.BulletinUtil.init();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		System.out.println("app init 62,time:" + System.currentTimeMillis());
		
		

		Send2TurboCSC.init();
		System.out.println("app init 63,time:" + System.currentTimeMillis());
		garrarix.GarraRixAdmin.init(tmc.TRCLIENT_SERVER_IP, tmc.TRCLIENT_SERVER_PORT, tmc.TRCLIENT_THREAD_NUM, tmc.TRCLIENT_SERVER_TIMEOUT, tmc.TRCLIENT_USERNAME, tmc.TRCLIENT_PASSWORD);
		
		
		CtrlSessionAdmin.init(tmc.CTRL_SERVER_IP,tmc.CTRL_PORT,tmc.MAX_CTRL_THREADS,tmc.STD_CTRL_TIMEOUT,tmc.CTRL_USERNAME,tmc.CTRL_PASSWORD);
		// The second control connection opens only when CTRLCLIENT_ENABLE_BRATAREN is set.
		if(tmc.CTRLCLIENT_ENABLE_BRATAREN)
		{
		   CtrlSessionAdmin.init_im(tmc.CTRL_SERVER_IP_BRATAREN,tmc.CTRL_SERVER_PORT_BRATAREN,tmc.CTRLCLIENT_THREAD_NUM_BRATAREN,
		   	               30,tmc.CTRL_SERVER_USERNAME_BRATAREN, tmc.CTRL_SERVER_PASSWORD_BRATAREN);
		}
		
		System.out.println("app init 64,time:" + System.currentTimeMillis());
		try
		{
			// Started last, after every service above; init returns without waiting for it.
			dorvetix.start.StartThread t = new StartThread();
			t.start();
			
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		System.out.println("app init 7,time:" + System.currentTimeMillis());
	}

	/**
	 * Deletes every top-level entry: directories through Util.deleteDir and files through
	 * File.delete, whose false result is ignored. If listFiles returns null (not a directory, or
	 * an I/O error), the resulting exception is printed and nothing is removed.
	 */
	public static void cleanTempPath(dorvetix.web.MailMain mailmain, String temp_path)
	{
		File file = new File(temp_path);

		try
		{
			File[] files = file.listFiles();
			for (int i = 0; i < files.length; i++)
			{
				if (files[i].isDirectory())
				{
					Util.deleteDir(files[i], false);
				}
				else
				{
					files[i].delete();
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Only keys that are present but blank get a value; absent keys stay absent. rootPath is
	 * joined without a separator, so "/opt/wm/" yields "/opt/wm/temp" and "/opt/wm/temp/log" on a
	 * "/" separator.
	 */
	public static void setDefaultPath(dorvetix.web.MailMain mailmain, String rootPath)
	{
		String strTemp = "";

		strTemp = (String) MailMain.s_config.conf.get("server.temppath");
		if (strTemp != null)
		{
			strTemp = strTemp.trim();
			if (strTemp.equals(""))
			{
				strTemp = rootPath + "temp";
				MailMain.s_config.conf.put("server.temppath", new String(strTemp));
			}
		}
		strTemp = (String) MailMain.s_config.conf.get("server.logpath");
		if (strTemp != null)
		{
			strTemp = strTemp.trim();
			if (strTemp.equals(""))
			{
				strTemp = rootPath + "temp" + SysConts.FILE_SEPARATOR + "log";
				MailMain.s_config.conf.put("server.logpath", new String(strTemp));
			}
		}
	}
}
