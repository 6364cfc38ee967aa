/*
 * Boots the log server. It works out the install and system paths from the arguments, loads
 * logserver.xml, opens the GenLog, empties the temp directory, and sets up the alarm sender and
 * the ActiveSync database. It then starts the thread pool and a JSONServer that serves "log" and
 * "logActiveSyncState" with settings from the config. The static fields share the config, the log
 * and the pool with other classes.
 */
package ixletec.logserver;

import java.io.File;

import dorvetix.activesync.activesyncDB.ActiveSyncDB;
import dorvetix.alarm.Send2TurboCSC;
import dorvetix.threadpool.ThreadPool;
import dorvetix.util.SysConts;
import dorvetix.util.Util;

import ixletec.aloneapp.AppInterface;
import ixletec.jsonserver.JSONServer;
import ixletec.log.GenLog;
import ixletec.logserver.cmd.ActiveSyncStateProcess;
import ixletec.logserver.cmd.LogProcess;

public class AloneServer implements AppInterface{
	public static String mailserverpath = "d:\\turbomail\\";//邮件服务的相对路径,即home路径
    /**
     * Working directory's parent with a trailing separator, e.g. "/opt/x/bin" gives
     * "/opt/x/bin/../".
     */
    public static String getBasePath() {
        String tempPath = System.getProperty("user.dir");
        tempPath = tempPath + SysConts.FILE_SEPARATOR + ".." + SysConts.FILE_SEPARATOR;
        return tempPath;
    }
    public static String SysPath = "d:\\turbomail\\logserver";
	public static GenLog m_log = null;
    public static LogServerConfig m_config = null;
    JSONServer jsonServer = null;
    static AloneServer m_sAloneServer = null;
    public static ThreadPool m_ThreadPool = null;

    private static boolean m_bDebug = false;

    /**
     * The debug flag and the already-set m_sAloneServer make start keep the default mailserverpath
     * unless args[2] is given.
     */
    public static void main(String[] args) {

        m_bDebug = true;
        m_sAloneServer = new AloneServer();
        m_sAloneServer.start(args);
    }


    /**
     * args[2] overrides the install path and args[3] the system path. Returns 0 on every path,
     * including a failed config load.
     */
    public int start(String[] args) {
        if (!m_bDebug){
          mailserverpath = getBasePath();
        }

        if (args.length > 2) {
            mailserverpath = args[2];
            if (!mailserverpath.endsWith(SysConts.FILE_SEPARATOR)) {
                mailserverpath = mailserverpath + SysConts.FILE_SEPARATOR;
            }
        } else {
            if (m_sAloneServer == null) {
                mailserverpath = getBasePath();
            }
        }

        if (args.length > 3) {
          SysPath = args[3];
        }
        else{
          SysPath = mailserverpath + "logserver";
        }

        System.out.println("mailserverpath:" + mailserverpath);
        System.out.println("SysPath:" + SysPath);
        m_config = new LogServerConfig();
        String conffile = SysPath + SysConts.FILE_SEPARATOR + "conf" +
                          SysConts.FILE_SEPARATOR +
                          "logserver.xml";
        // Rotates the log at 2*1024*1024 = 2,097,152 bytes. Made before the config loads, so the
        // databases and handlers that it opens keep it (what they log before m_log.init is lost).
        m_log = new GenLog("logserver",2*1024*1024);
        m_config.init(conffile);
        // init leaves this false only when the file exists but could not be opened; a missing file
        // counts as loaded with defaults.
        if (m_config.bSuccessLoad == false) {
            System.out.println("fail to load config");
            return 0;
        }
        // With no LOG_PATH, files go to SysPath/logs/logserver, since GenLog appends its type.
        if (m_config.LOG_PATH.equals("")) {
          File fileLogs = new File(SysPath + SysConts.FILE_SEPARATOR + "logs");
          if (!fileLogs.exists()){
            fileLogs.mkdir();
          }
          m_log.init(SysPath + SysConts.FILE_SEPARATOR + "logs" + SysConts.FILE_SEPARATOR);
        }
        else {
          m_log.init(m_config.LOG_PATH);
        }

        String temp_path = null;
        temp_path = SysPath + SysConts.FILE_SEPARATOR + "logservertemp";
        try {
            File filetemp = new File(temp_path);
            if (!filetemp.exists()) {
                filetemp.mkdir();
            }
            // The temp directory is emptied on every start.
            dorvetix.util.Util.cleanDir(new File(temp_path));
        } catch (Exception ex) {
        }
        Send2TurboCSC.init();
        // the ActiveSync sync state (command logActiveSyncState) is kept in the database of LOGSERVER.DB_*
        ActiveSyncDB.init(m_config.DB_DRIVER, m_config.DB_URL, m_config.DB_USER, m_config.DB_PASSWORD, m_log);
        m_log.log("0", 2, 13517, "LogServer started successfullyx");
        // One pool thread per five connection threads, e.g. 64 gives 12. Values under 5 give 0,
        // which is raised to 5.
        int iTPNum = m_config.MAX_THREAD/5;
        if (iTPNum <= 0){
          iTPNum = 5;
        }
        m_ThreadPool = new ThreadPool("LogServer_JSONSERVER",iTPNum,false,m_log);
        m_ThreadPool.start();
        
        JSONServer jsonServer = new JSONServer("log JONSServer");
        LogProcess jsonLogProcess = new LogProcess();
        jsonServer.addJSONCmd("log",jsonLogProcess);
        jsonServer.addJSONCmd("logActiveSyncState", new ActiveSyncStateProcess());
        try {
            // Exceptions from init are printed, and start still returns 0.
            jsonServer.init(m_config.PORT,m_config.MAX_THREAD, m_config.ALLOWIP, m_config.TIMEOUT, m_log, m_config.USERNAME, m_config.PASSWORD);
        }
        catch (Exception ex2) {
            ex2.printStackTrace();
        }
        return 0;
    }

}
