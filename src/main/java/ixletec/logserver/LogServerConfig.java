/*
 * Loads logserver.xml through ConfParam into public fields. As a side effect it initialises the
 * statistics and brataren log databases with AloneServer.m_log, so that log must exist first. It
 * then fills m_hsLogServer, mapping each LOG entry's type attribute to an ILogServer created from
 * the entry's class name.
 */
package ixletec.logserver;

import java.io.File;
import java.util.Date;
import java.util.Hashtable;

import brataren.log.LogDB;

import dorvetix.status.StatisticsDB;
import dorvetix.util.ConfParam;
import dorvetix.util.Param;
import dorvetix.util.Util;

import ixletec.TConfig;

public class LogServerConfig implements TConfig {
  private String m_ConfFile = null;
  public boolean bSuccessLoad = false;
  public Date ModifyTime = new Date();
  /**
   * These defaults last only when the file is missing; after a parse, every field here is
   * overwritten by the value read from the file.
   */
  public String LOG_PATH = "";
  public String TEMP_PATH = "";
  public String SERVERIP = "127.0.0.1";
  public int PORT = 9677;
  public int TIMEOUT = 60;
  public int MAX_THREAD = 64;
  public String USERNAME = "";
  public String PASSWORD = "";
  public String ALLOWIP = "";
  public String DB_DRIVER = "";
  public String DB_URL = "";
  public String DB_USER = "";
  public String DB_PASSWORD = "";
  public String BRATAREN_DB_DRIVER = "";
  public String BRATAREN_DB_URL = "";
  public String BRATAREN_DB_USER = "";
  public String BRATAREN_DB_PASSWORD = "";
  /**
   * Keys are LOG type attributes and values are ILogServer instances; a repeated type replaces the
   * earlier entry.
   */
  public Hashtable m_hsLogServer = new Hashtable();
    /**
     * 构造函数
     *
     */
  public LogServerConfig(){
  }

  public void init(String filename) {
  m_ConfFile = new String(filename);
/**
 *<xml>
        <LOGSERVER MODIFYTIME="">
                <LOG_PATH></LOG_PATH>
                <TEMP_PATH></TEMP_PATH>
                <PORT></PORT>
                <MAX_THREAD></MAX_THREAD>
                <USERNAME></USERNAME>
                <PASSWORD></PASSWORD>
                <TIMEOUT></TIMEOUT>
                <ALLOWIP></ALLOWIP>
                <LOGS>
                        <LOG type="">prop</LOG>
                </LOGS>
        </LOGSERVER>
</xml>
 */
    ConfParam tempCF = new ConfParam();
    // A result above 0 means the open failed. An existing file then leaves bSuccessLoad false,
    // while a missing file counts as success with defaults, no database setup and no handlers.
    if (tempCF.Open(m_ConfFile) > 0){
      File f = new File(m_ConfFile);
      if (f.exists()) {
        return;
      }
      else{
        this.bSuccessLoad = true;
        return;
      }
    }
    this.bSuccessLoad = true;
    Param tempParam = tempCF.GetParam("LOGSERVER");
    // MODIFYTIME is read as epoch milliseconds; an empty or non-numeric value falls back to the
    // current time.
    String strDateTemp = tempParam.getAttribte("MODIFYTIME");
    try {
      ModifyTime = new Date(Long.valueOf(strDateTemp).longValue());
    }
    catch (Exception ex) {
      this.ModifyTime = new Date();
    }

    LOG_PATH = tempCF.GetParamString("LOGSERVER.LOG_PATH");
    LOG_PATH = tempCF.GetParamString("LOGSERVER.LOG_PATH");
    TEMP_PATH = tempCF.GetParamString("LOGSERVER.TEMP_PATH");
    PORT = Util.getInt4String(tempCF.GetParamString("LOGSERVER.PORT"));
    MAX_THREAD = Util.getInt4String(tempCF.GetParamString(
            "LOGSERVER.MAX_THREAD"));
    USERNAME = tempCF.GetParamString("LOGSERVER.USERNAME");
    PASSWORD = tempCF.GetParamString("LOGSERVER.PASSWORD");
    ALLOWIP = tempCF.GetParamString("LOGSERVER.ALLOWIP");
    TIMEOUT = Util.getInt4String(tempCF.GetParamString("LOGSERVER.TIMEOUT"));
    // Only TIMEOUT gets a floor: zero or negative becomes 30. PORT and MAX_THREAD are taken as
    // parsed.
    if (TIMEOUT <= 0) {
      TIMEOUT = 30;
    }
    SERVERIP = tempCF.GetParamString("LOGSERVER.SERVERIP");
    DB_DRIVER = tempCF.GetParamString("LOGSERVER.DB_DRIVER");
    DB_URL = tempCF.GetParamString("LOGSERVER.DB_URL");
    DB_USER = tempCF.GetParamString("LOGSERVER.DB_USER");
    DB_PASSWORD = tempCF.GetParamString("LOGSERVER.DB_PASSWORD");
    
    BRATAREN_DB_DRIVER = tempCF.GetParamString("LOGSERVER.BRATAREN_DB_DRIVER");
    BRATAREN_DB_URL = tempCF.GetParamString("LOGSERVER.BRATAREN_DB_URL");
    BRATAREN_DB_USER = tempCF.GetParamString("LOGSERVER.BRATAREN_DB_USER");
    BRATAREN_DB_PASSWORD = tempCF.GetParamString("LOGSERVER.BRATAREN_DB_PASSWORD");

    tempParam = tempCF.GetParam("LOGSERVER.LOGS");
    int iSize = 0;
    Param subParam = null;
    String logType = "";
    String className = "";
    ILogServer ils = null;
    try{
    	// Database failures are printed and loading continues, so the handlers are still built.
    	StatisticsDB.init(DB_DRIVER, DB_URL, DB_USER, DB_PASSWORD, AloneServer.m_log);
    }
    catch(Exception ex){
    	ex.printStackTrace();
    }
    
    try{
        LogDB.init(BRATAREN_DB_DRIVER, BRATAREN_DB_URL, BRATAREN_DB_USER, BRATAREN_DB_PASSWORD, AloneServer.m_log);
    }
    catch(Exception ex){
        ex.printStackTrace();
    }
    if (tempParam != null) {
      iSize = tempParam.alSubParam.size();
      for (int i = 0; i < iSize; i++) {
        subParam = (Param) tempParam.alSubParam.get(i);
        // ParamName holds the full dotted path, so only direct LOG children match.
        if (subParam.ParamName.equals("LOGSERVER.LOGS.LOG")) {
          logType = subParam.getAttribte("type");
          className = subParam.ParamValue.trim();
          ils = null;
          try{
            // The class needs a public no-argument constructor. A missing class, a failed
            // construction or a wrong type is caught, and that entry is skipped.
            ils = (ILogServer)Class.forName(className).newInstance();
          }
          catch(Exception e){
            e.printStackTrace();
          }
          if (ils != null) {
            m_hsLogServer.put(logType, ils);
          }
        }
      }

    }
  }

  public void save() {
      if (!this.bSuccessLoad) {
          return;
      }
  }

}
