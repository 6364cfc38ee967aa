/*
 * Appends log lines to daily files in a directory per log type, rolling to numbered files once a
 * file reaches the size limit. init creates the directory and picks the first file of today still
 * under the limit. Each log call drops lines above curLevel, calls changeFile to switch file on a
 * new day or after the size passes the limit, formats a tab-separated line, and writes its bytes
 * to fos while adding them to lCurSize. The log methods are synchronized, so changeFile and the
 * size counter are reached under the instance lock through them.
 */
package ixletec.log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.util.Date;

import dorvetix.util.ExceptionUtil;
import dorvetix.util.SysConts;
import dorvetix.util.Util;

public class GenLog implements ILog {
    /**
     * Log lines are written straight to this stream; pw wraps it and is only ever closed.
     */
    FileOutputStream fos;
    PrintWriter pw;
    String log_path = "";
    private int iYear = 0;
    private int iMonth = 0;
    private int iDate = 0;
    /**
     * Lines whose level number is greater than this are dropped; the default 5 lets every level
     * through.
     */
    private int curLevel = 5;
    /**
     * Bytes in the current file, taken from its length when it is opened and increased by each
     * write.
     */
    private long lCurSize = 0;
    private String m_LogType = "";
    private long m_lMaxSize = -1; //日志文件的最大值

    /**
     * logtype is both the subdirectory name and the file name prefix. Until init runs fos is null,
     * so log calls write nothing and the exception is swallowed.
     */
    public GenLog(String logtype,long lMaxSize) {
        m_LogType = logtype;
        m_lMaxSize = lMaxSize;
    }

    /**
     * path is joined to the type with no separator, so it needs a trailing one, e.g. "/var/logs/"
     * gives "/var/logs/logserver". A plain file with that name is deleted and replaced by a
     * directory.
     */
    public void init(String path) {
        log_path = path + m_LogType;
        File f = new File(log_path);
        if (!f.exists()) {
            f.mkdir();
        } else {
            if (!f.isDirectory()) {
                f.delete();
                f.mkdir();
            }
        }
        Date now = new Date();
        // Date.getYear counts from 1900 and getMonth starts at 0, hence the +1900 and +1.
        iYear = now.getYear() + 1900;
        iMonth = now.getMonth() + 1;
        iDate = now.getDate();
        int iIndex = 0;
        String temp_file = null;
        // find the first file of today that is still below the size limit
        while (true) {
            // Index 0 is "<type><year>-<month>-<day>.log" and later ones add ".N" before ".log".
            // If the base and ".1" files are full and ".2" does not exist, the loop stops at index
            // 2 with lCurSize 0.
            if (iIndex == 0) {
                temp_file = log_path + System.getProperty("file.separator") +
                            m_LogType + String.valueOf(iYear) +
                            "-" + Util.formatDateNum(String.valueOf(iMonth)) + "-" +
                            Util.formatDateNum(String.valueOf(iDate)) + ".log";
            } else {
                temp_file = log_path + System.getProperty("file.separator") +
                            m_LogType + String.valueOf(iYear) +
                            "-" + Util.formatDateNum(String.valueOf(iMonth)) + "-" +
                            Util.formatDateNum(String.valueOf(iDate)) + "." + iIndex + ".log";
            }
            File file = new File(temp_file);
            if (!file.exists()) {
                lCurSize = 0;
                break;
            }
            long lSize = file.length();
            // A file exactly at the limit counts as full.
            if (lSize >= m_lMaxSize) {
                iIndex++;
            } else {
                lCurSize = lSize;
                break;
            }
        }
        try{
          // Append mode, so a restart continues the chosen file instead of truncating it.
          fos = new FileOutputStream(temp_file, true);
          pw = new PrintWriter(fos);
        }
        catch (Exception ex){
          ex.printStackTrace();
        }
	}

    /**
     * Unknown names fall back to 5, which lets all levels through.
     */
    public void setLevel(String sLevel) {
        int iL = 0;
        iL = getLevel4String(sLevel);
        curLevel = iL;
    }


    /**
     * LOWLEVEL is 3 and DEBUG is 4, so DEBUG is the most verbose named level below ALL. A null
     * name throws NullPointerException at the first equals.
     */
    public static int getLevel4String(String sLevel) {
        int iL = 5;
        if (sLevel.equals("ERROR")) {
            iL = 1;
        } else if (sLevel.equals("MESSAGE")) {
            iL = 2;
        } else if (sLevel.equals("DEBUG")) {
            iL = 4;
        } else if (sLevel.equals("LOWLEVEL")) {
            iL = 3;
        } else if (sLevel.equals("ALL")) {
            iL = 5;
        } else {
            iL = 5;
        }
        return iL;
    }


    /**
     * Inverse of getLevel4String; numbers outside 1 to 5 give an empty string.
     */
    public static String getLevelDesc(int iLevel) {
        if (iLevel == 1) {
            return "ERROR";
        }
        if (iLevel == 2) {
            return "MESSAGE";
        }
        if (iLevel == 4) {
            return "DEBUG";
        }
        if (iLevel == 3) {
            return "LOWLEVEL";
        }
        if (iLevel == 5) {
            return "ALL";
        }
        return "";
    }

    /**
     * Compares the stored date with the current clock rather than with d. The size check is strict
     * (lCurSize > max), while the file search treats size >= max as full, so a file is left only
     * at the first write after it has gone past the limit.
     */
    public void changeFile(Date d) {
        Date nowd = new Date();
        if (iYear != nowd.getYear() + 1900 || iMonth != nowd.getMonth() + 1 || iDate != nowd.getDate() || lCurSize > m_lMaxSize){
          iYear = nowd.getYear() + 1900;
          iMonth = nowd.getMonth() + 1;
          iDate = nowd.getDate();
          int iIndex = 0;
          String temp_file = null;
          while (true) {
              if (iIndex == 0) {
                  temp_file = log_path + System.getProperty("file.separator") +
                              m_LogType + String.valueOf(iYear) +
                              "-" + Util.formatDateNum(String.valueOf(iMonth)) + "-" +
                              Util.formatDateNum(String.valueOf(iDate)) + ".log";
              } else {
                  temp_file = log_path + System.getProperty("file.separator") +
                              m_LogType + String.valueOf(iYear) +
                              "-" + Util.formatDateNum(String.valueOf(iMonth)) + "-" +
                              Util.formatDateNum(String.valueOf(iDate)) + "." + iIndex + ".log";
              }
              File file = new File(temp_file);
              if (!file.exists()) {
                  lCurSize = 0;
                  break;
              }
              long lSize = file.length();
              if (lSize >= m_lMaxSize) {
                  iIndex++;
              } else {
                  lCurSize = lSize;
                  break;
              }
          }
          // The old streams are closed before the new file is opened in append mode; any failure
          // here is ignored.
          try {
               pw.close();
               fos.close();
               fos = new FileOutputStream(temp_file, true);
               pw = new PrintWriter(fos);
          }
          catch(Exception e){
          }
        }
    }
    /**
     * Writes "time\t[session]\t[LEVEL]\t[bugnum]\tmsg\r\n". For example log("", 2, 13517, "x")
     * gives "...\t[0]\t[MESSAGE]\t[13517]\tx\r\n". Level 5 or any unknown level that passes the
     * filter is labelled MESSAGE.
     */
    public synchronized void log(String sSessionId, int iLevel, int iBugNum, String msg) {
        if (sSessionId == null) {
            sSessionId = "0";
        } else if (sSessionId.equals("")) {
            sSessionId = "0";
        }
        if (iLevel > this.curLevel) { //如果不代表可以显示
            return;
        }
        // Called before every write, so rollover happens on the first line of a new day or the
        // first line after the size passes the limit.
        changeFile(new Date());
        try {
            String time = Util.toLocalDate(new Date());
            StringBuffer strLog = new StringBuffer();
            strLog.append(time);
            strLog.append("\t[");
            strLog.append(sSessionId);
            strLog.append("]\t[");
            if (iLevel == 1) {
                strLog.append("ERROR");
            } else if (iLevel == 2) {
                strLog.append("MESSAGE");
            } else if (iLevel == 3) {
                strLog.append("LOWLEVEL");
            } else if (iLevel == 4) {
                strLog.append("DEBUG");
            } else {
            	strLog.append("MESSAGE");
            }
            strLog.append("]\t[");
            strLog.append(String.valueOf(iBugNum));
            strLog.append("]\t");
            strLog.append(msg);
            strLog.append("\r\n");
            // lCurSize counts encoded bytes in SysConts.New_FileCharSet, not characters, so it
            // tracks the real file length.
            byte[] bs = strLog.toString().getBytes(SysConts.New_FileCharSet);
            lCurSize += bs.length;
            fos.write(bs);
        } catch (Exception ex) {
        }
    }

    /**
     * Same line layout as the message overload, with the exception's stack trace text in place of
     * the message.
     */
    public synchronized void log(String sSessionId, int iLevel, int iBugNum,
        Exception syserr) {
        if (iLevel > this.curLevel) { //如果不代表可以显示
            return;
        }
        if (sSessionId == null) {
            sSessionId = "0";
        } else if (sSessionId.equals("")) {
            sSessionId = "0";
        }
        changeFile(new Date());
        try {
            String time = Util.toLocalDate(new Date());
            StringBuffer strLog = new StringBuffer();
            strLog.append(time);
            strLog.append("\t[");
            strLog.append(sSessionId);
            strLog.append("]\t[");
            if (iLevel == 1) {
                strLog.append("ERROR");
            } else if (iLevel == 2) {
                strLog.append("MESSAGE");
            } else if (iLevel == 3) {
                strLog.append("LOWLEVEL");
            } else if (iLevel == 4) {
                strLog.append("DEBUG");
            } else {
            	strLog.append("MESSAGE");
            }
            strLog.append("]\t[");
            strLog.append(iBugNum);
            strLog.append("]\t");
            String strTemp = ExceptionUtil.getStackTrace(syserr);
            strLog.append(strTemp);
            strLog.append("\r\n");
            byte[] bs = strLog.toString().getBytes(SysConts.New_FileCharSet);
            lCurSize += bs.length;
            fos.write(bs);
        } catch (Exception ex) {
        }
    }

    /**
     * Adds the class name of obj in parentheses before the stack trace; a null obj throws inside
     * the try and the line is dropped.
     */
    public synchronized void log(String sSessionId, int iLevel, int iBugNum,
                                 Object obj, Exception syserr) {
        if (iLevel > this.curLevel) { //如果不代表可以显示
            return;
        }
        if (sSessionId == null) {
            sSessionId = "0";
        } else if (sSessionId.equals("")) {
            sSessionId = "0";
        }
        changeFile(new Date());
        try {
            String time = Util.toLocalDate(new Date());
            StringBuffer strLog = new StringBuffer();
            strLog.append(time);
            strLog.append("\t[");
            strLog.append(sSessionId);
            strLog.append("]\t[");
            if (iLevel == 1) {
                strLog.append("ERROR");
            } else if (iLevel == 2) {
                strLog.append("MESSAGE");
            } else if (iLevel == 3) {
                strLog.append("LOWLEVEL");
            } else if (iLevel == 4) {
                strLog.append("DEBUG");
            } else {
            	strLog.append("MESSAGE");
            }
            strLog.append("]\t[");
            strLog.append(iBugNum);
            strLog.append("]\t");
            strLog.append("(" + (obj.getClass().getName()) + ")\t");
            String strTemp = ExceptionUtil.getStackTrace(syserr);
            strLog.append(strTemp);
            strLog.append("\r\n");
            byte[] bs = strLog.toString().getBytes(SysConts.New_FileCharSet);
            lCurSize += bs.length;
            fos.write(bs);
        } catch (Exception ex) {
        }
    }

}
