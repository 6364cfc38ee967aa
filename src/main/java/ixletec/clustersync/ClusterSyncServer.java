/*
 * Entry point that prepares paths, configuration, logging, a thread pool and a JSON command
 * listener, then starts syncing with peer servers. start resolves serverpath and SysPath, loads
 * clustersyncserver.xml from SysPath/conf, and returns early if that load failed. The new log is
 * installed as MailMain.s_log, the temp directory is emptied and the "synccluster" command is
 * registered. Peers are connected and ExeSync started last. SyncItem reads serverpath and m_log
 * statically, so start must run before any sync item is used.
 */
package ixletec.clustersync;

import java.io.File;

import dorvetix.alarm.Send2TurboCSC;
import dorvetix.threadpool.ThreadPool;
import dorvetix.util.SysConts;
import dorvetix.util.Util;
import dorvetix.web.MailMain;

import ixletec.aloneapp.AppInterface;
import ixletec.clustersync.client.ExeSync;
import ixletec.clustersync.cmd.SyncClusterCmd;
import ixletec.jsonserver.JSONServer;
import ixletec.log.GenLog;

public class ClusterSyncServer implements AppInterface
{
	public static String serverpath = "d:\\turbomail\\";
	public static String getBasePath() 
	{
		String tempPath = System.getProperty("user.dir");
		// The result ends with a separator; a working directory of /opt/x/bin gives
		// /opt/x/bin/../.
		tempPath = tempPath + SysConts.FILE_SEPARATOR +".."+ SysConts.FILE_SEPARATOR; // parent of the working directory
		return tempPath;
	}
	public static String SysPath = "d:\\turbomail\\clustersync";
	public static GenLog m_log = null;
	public static ClusterSyncServerConfig m_config = null;
	JSONServer jsonServer = null;
	static ClusterSyncServer m_sServer = null;
	static ExeSync m_ExeSync = new ExeSync();
	public static ThreadPool m_ThreadPool = null;
	
	public static void main(String[] args) 
	{
		// Debug mode keeps the hard-coded serverpath unless a third argument overrides it.
		m_bDebug = true;
		m_sServer = new ClusterSyncServer();
		m_sServer.start(args);
	}
	private static boolean m_bDebug = false;
	public int start(String[] args)
	{
		if (!m_bDebug) {
			serverpath = getBasePath();
		}
		// A third argument sets the server path and gets a trailing separator added. A fourth sets
		// SysPath; otherwise SysPath is serverpath plus "clustersync".
		if ( args.length > 2 )
		{
			serverpath = args[2];
			if (!serverpath.endsWith(SysConts.FILE_SEPARATOR)) {
				serverpath += SysConts.FILE_SEPARATOR;
			}
		}
		else if ( m_sServer == null )
		{
			serverpath = getBasePath();
		}
		if ( args.length > 3 )
		{
			SysPath = args[3];
		}
		else
		{
			SysPath = serverpath+"clustersync";
		}
		System.out.println("mainserverpath:"+serverpath);
		System.out.println("SysPath:"+SysPath);
		m_config = new ClusterSyncServerConfig();
		String conffile = SysPath+SysConts.FILE_SEPARATOR+"conf"+SysConts.FILE_SEPARATOR+"clustersyncserver.xml";
		m_config.init(conffile);
		if ( m_config.bSuccessLoad == false )
		{
			System.out.println("fail to load config");
			return 0;
		}
		m_log = new GenLog("clustersyncserver",2097152L);
		// An empty LOG_PATH logs under SysPath/logs, creating the directory if missing.
		if ( m_config.LOG_PATH.equals("") )
		{
			File fileLogs = new File(SysPath+SysConts.FILE_SEPARATOR+"logs");
			if ( fileLogs.exists() == false )
				fileLogs.mkdir();
			m_log.init(SysPath+SysConts.FILE_SEPARATOR+"logs"+SysConts.FILE_SEPARATOR);
		}
		else
			m_log.init(m_config.LOG_PATH);
		MailMain.s_log = m_log;
		String temp_path = null;
		temp_path = SysPath+SysConts.FILE_SEPARATOR+"clustersyncservertemp";
		try
		{
			File filetemp = new File(temp_path);
			if ( filetemp.exists() == false )
				filetemp.mkdir();
			// Errors while creating or emptying the temp directory are ignored.
			Util.cleanDir(new File(temp_path));
		}
		catch ( Exception e ) {}
		Send2TurboCSC.init();
		m_log.log("0", 2, 132417, "ClusterSyncServer started successfully");
		// The pool gets a fifth of MAX_THREAD: 64 gives 12, while anything below 5 yields 0 and
		// falls back to 5.
		int iTPNum = m_config.MAX_THREAD/5;
		if ( iTPNum <= 0 )
			iTPNum = 5;
		m_ThreadPool = new ThreadPool("ClusterSyncServer",iTPNum,false,m_log);
		m_ThreadPool.start();	
		JSONServer jsonServer = new JSONServer("ClusterSyncServer JONSServer");
		SyncClusterCmd scc = new SyncClusterCmd();
		jsonServer.addJSONCmd("synccluster", scc);
		
		try 
		{
			// A failed listener init is printed and startup still goes on to connect peers.
			jsonServer.init(m_config.PORT, m_config.MAX_THREAD, m_config.ALLOWIP,m_config.TIMEOUT, m_log, m_config.USERNAME, m_config.PASSWORD);
		} catch (Exception e) 
		{
			e.printStackTrace();
		}
		m_config.m_OtherClusterServers.initConnect();
		m_ExeSync.start();
		return 0;
	}

}
