/*
 * Boots the session server: it resolves the install and data directories from arguments or the
 * working directory, loads the config, opens the log and empties a temp directory, then starts a
 * thread pool and a JSON server with three registered commands. Paths, config, log and pool are
 * static fields that other classes can read, so start must run before anything uses them.
 */
package ixletec.sessionserver;

import java.io.File;

import dorvetix.alarm.Send2TurboCSC;
import dorvetix.threadpool.ThreadPool;
import dorvetix.util.SysConts;
import dorvetix.util.Util;

import ixletec.aloneapp.AppInterface;
import ixletec.jsonserver.JSONServer;
import ixletec.log.GenLog;
import ixletec.sessionserver.cmd.AddSession;
import ixletec.sessionserver.cmd.FindSession;
import ixletec.sessionserver.cmd.RemoveSession;

public class Server implements AppInterface {

public static String mailserverpath = "d:\\turbomail\\";
/**
 * Returns the parent of the working directory with a trailing separator; for example, a user.dir
 * of /opt/ts/bin gives /opt/ts/bin/../.
 */
public static String getBasePath(){
	String tempPath =System.getProperty("user.dir");
	tempPath += SysConts.FILE_SEPARATOR + ".."+SysConts.FILE_SEPARATOR;	
	return tempPath;
}
public static String SysPath = "d:\\turbomail\\sessionserver";

public static GenLog m_log = null;
public static SessionServerConfig m_config = null;

JSONServer jsonServer = null;
static Server m_sServer=null;

public static ThreadPool m_ThreadPool=null;

/**
 * Setting m_bDebug and m_sServer before start keeps the hard-coded mailserverpath unless args[2]
 * is given.
 */
public static void main(String[] args) {
	m_bDebug=true;
	m_sServer=new Server();
	m_sServer.start(args);	
}

public int start(String[] args) {
	if(m_bDebug==false){
		mailserverpath=getBasePath();	
	}
	// args[2] overrides the mail server path
	if (args.length > 2){
		mailserverpath = args[2];
		if (!mailserverpath.endsWith(SysConts.FILE_SEPARATOR))
			mailserverpath += SysConts.FILE_SEPARATOR;
	}else if(m_sServer==null) {
		mailserverpath=getBasePath();
	}
	
	// args[3] is used as given; otherwise the path becomes mailserverpath plus sessionserver, e.g.
	// /opt/ts/bin/../sessionserver.
	if (args.length > 3)
		SysPath = args[3]; // sessionserver path
	else
		SysPath = mailserverpath + "sessionserver";
	
	System.out.println("mailserverpath:"+mailserverpath);
	System.out.println("SysPath:"+SysPath);
	
	String conffile =null;
	m_config = new SessionServerConfig();
	conffile = SysPath
				+ SysConts.FILE_SEPARATOR + "conf"
				+ SysConts.FILE_SEPARATOR+"sessionserver.xml";
	m_config.init(conffile);
	// Returns before the log exists, so m_log stays null, and the 0 returned is the same value as
	// on success.
	if (!m_config.bSuccessLoad) {
		System.out.println("fail to load config");
		return 0;
	}
	m_log = new GenLog("sessionserver", 2097152l);
	// An empty LOG_PATH falls back to SysPath/logs, created if missing; mkdir creates only that
	// last directory level.
	if (m_config.LOG_PATH.equals("")) {
		File fileLogs = new File(SysPath
				+ SysConts.FILE_SEPARATOR + "logs");
		if (!fileLogs.exists()) {
			fileLogs.mkdir();
		}
		m_log.init(SysPath
				+ SysConts.FILE_SEPARATOR + "logs"
				+ SysConts.FILE_SEPARATOR);
	} else {
		m_log.init(m_config.LOG_PATH);
	}

	String temp_path = null;
	temp_path = SysPath
			+ SysConts.FILE_SEPARATOR + "sessionservertemp";
	try {
		File filetemp = new File(temp_path);
		if (!filetemp.exists()) {
			filetemp.mkdir();
		}
		// The temp directory is emptied on every start, and any failure here is ignored.
		Util.cleanDir(new File(temp_path));
	} catch (Exception e) {
	}
	
	// alarm config.
	Send2TurboCSC.init();
	
	// Set SessionServer new Start Log
	m_log.log("0",2,132417,"SessionServer started successfully");
	
	// Pool size is a fifth of MAX_THREAD, so 64 gives 12; any value under 5 gives 0 or less and is
	// raised to 5.
	int iTPNum = m_config.MAX_THREAD/5;
	if(iTPNum <=0)iTPNum = 5;
	m_ThreadPool=new ThreadPool("SessionServer_JSONSERVER",iTPNum,false,m_log);
	m_ThreadPool.start();
	
	JSONServer jsonServer = new JSONServer("SessionServer JONSServer");
	AddSession addSession =new AddSession();
	// Each handler is registered under its command name before init starts listening with the
	// config's port, limits and credentials.
	jsonServer.addJSONCmd("addsession", addSession);
	RemoveSession removeSession =new RemoveSession();
	jsonServer.addJSONCmd("removesession", removeSession);
	FindSession findSession =new FindSession();
	jsonServer.addJSONCmd("findsession", findSession);
	
	try {
		jsonServer.init(m_config.PORT,
				m_config.MAX_THREAD,
				m_config.ALLOWIP,
				m_config.TIMEOUT,
				m_log,
				m_config.USERNAME,
				m_config.PASSWORD);
	} catch (Exception e) {
		// An init failure is only printed, so start still returns 0.
		e.printStackTrace();
	} 
	
	return 0;
}

private static boolean m_bDebug=false;


}
