/*
 * Writes log lines for one log type into per-day files kept in their own directory, implementing
 * ILog. init must run first: it creates the directory, then opens in append mode the first file of
 * today that is still under ServerConf.l_SYS_LOG_MAXSIZE. Each log overload drops messages above
 * the current level and calls changeFile, which moves to a new file when the day changes or the
 * size counter passes the limit. It then writes one tab-separated line and adds the encoded byte
 * count to lCurSize. The synchronized overloads share the stream, the date fields and the counter,
 * so a rollover and a write never overlap.
 */
package dorvetix.log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.util.Date;

import dorvetix.util.SysConts;
import dorvetix.util.Util;
import dorvetix.web.ServerConf;

import ixletec.log.ILog;

public class Log implements ILog {
	/**
	 * A lower number is more severe. A message is kept when its level is at most curLevel.
	 */
	public static final int LOG_LEV_ERROR = 1;
	public static final int LOG_LEV_MESSAGE = 2;
	public static final int LOG_LEV_LOWLEVEL = 3;
	public static final int LOG_LEV_DEBUG = 4;

	FileOutputStream fos;
	PrintWriter pw;
	String log_path = "";
	private int iYear = 0;
	private int iMonth = 0;
	private int iDate = 0;
	/**
	 * The default of 5 lets every level through.
	 */
	private int curLevel = 5;
	/**
	 * Byte count of the open file, kept in memory so that rollover checks do not have to read the
	 * file length on each write.
	 */
	public long lCurSize = 0;
	public String m_LogType = "";

	public Log(String logtype) {
		this.m_LogType = logtype;
	}

	public void init(String path) {
		// No separator is inserted, so path "/logs/" with type "im" gives the directory
		// "/logs/im".
		this.log_path = path + this.m_LogType;
		File f = new File(this.log_path);
		String temp_file=null;
		if (!f.exists())
			f.mkdir();
		else if (!f.isDirectory()) {
			f.delete();
			f.mkdir();
		}

		Date now = new Date();
		// Date.getYear counts from 1900 and getMonth starts at 0, hence the corrections.
		this.iYear = now.getYear() + 1900;
		this.iMonth = now.getMonth() + 1;
		this.iDate = now.getDate();
		int iIndex = 0;
		// pick the first log file of today that has not yet reached the size limit
		while (true) {
			if (iIndex == 0)
				temp_file = this.log_path + System.getProperty("file.separator")
						+ this.m_LogType + String.valueOf(this.iYear) + "-"
						+ Util.formatDateNum(String.valueOf(this.iMonth)) + "-"
						+ Util.formatDateNum(String.valueOf(this.iDate))
						+ ".log";
			else
				temp_file = this.log_path + System.getProperty("file.separator")
						+ this.m_LogType + String.valueOf(this.iYear) + "-"
						+ Util.formatDateNum(String.valueOf(this.iMonth)) + "-"
						+ Util.formatDateNum(String.valueOf(this.iDate)) + "."
						+ iIndex + ".log";

			File file = new File(temp_file);
			if (!file.exists()) {
				lCurSize = 0;
				break;
			}
			long lSize = file.length();
			// A file at or over the limit is skipped and the next index is tried. The file names
			// run type+date+".log", then type+date+".1.log", ".2.log" and so on.
			if (lSize < ServerConf.l_SYS_LOG_MAXSIZE) {
				lCurSize = lSize;
				break;
			}
			iIndex++;
		}

		try {
			// Append mode keeps what earlier runs wrote to the chosen file.
			this.fos = new FileOutputStream(temp_file, true);
			this.pw = new PrintWriter(this.fos);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void setLevel(String sLevel) {
		int iL = 0;
		iL = Log.getLevel4String(sLevel);
		this.curLevel = iL;
	}

	/**
	 * The match is case-sensitive. "ALL" and any unrecognised string both give 5, which logs
	 * everything.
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
		}else {
			iL = 5;
		}
		return iL;
	}

	public void changeFile(Date d) {
		Date nowd = new Date();
		String temp_file=null;
		// Rollover happens only when lCurSize is strictly above the limit, while init keeps a file
		// only if it is strictly below it.
		if (iYear != (nowd.getYear() + 1900)
				|| iMonth != (nowd.getMonth() + 1)
				|| iDate != nowd.getDate()
				|| lCurSize > ServerConf.l_SYS_LOG_MAXSIZE) {

			this.iYear = nowd.getYear() + 1900;
			this.iMonth = nowd.getMonth() + 1;
			this.iDate = nowd.getDate();
			int iIndex = 0;
			while (true) {
				if (iIndex == 0)
					temp_file= this.log_path + System.getProperty("file.separator")
							+ this.m_LogType + String.valueOf(this.iYear)
							+ "-" + Util.formatDateNum(String.valueOf(this.iMonth)) + "-"
							+ Util.formatDateNum(String.valueOf(this.iDate)) + ".log";
				else
					temp_file=this.log_path + System.getProperty("file.separator")
							+ this.m_LogType + String.valueOf(this.iYear)
							+ "-" + Util.formatDateNum(String.valueOf(this.iMonth)) + "-"
							+ Util.formatDateNum(String.valueOf(this.iDate)) + "." + iIndex
							+ ".log";

				File file = new File(temp_file);
				if (file.exists()) {
					long lSize = file.length();
					if (lSize < ServerConf.l_SYS_LOG_MAXSIZE) {
						lCurSize = lSize;
						break;
					}
				} else {
					lCurSize = 0;
					break;
				}
				iIndex++;
			}

			// The old writer and stream are closed before reopening. Any failure here is
			// swallowed, and the fields may then still point to the closed stream.
			try {
				this.pw.close();
				this.fos.close();
				this.fos = new FileOutputStream(temp_file, true);
				this.pw = new PrintWriter(this.fos);
			} catch (Exception localException) {
			}
		}
	}

	public synchronized void log(String sSessionId, int iLevel, int iBugNum,
			String msg) {

		// A message more verbose than curLevel is discarded before any file work.
		if (iLevel > this.curLevel)
			return;

		changeFile(new Date());
		try {
			String time = dorvetix.util.Util.toLocalDate(new Date());

			StringBuffer strLog = new StringBuffer();
			strLog.append(time);
			strLog.append("\t[");
			strLog.append(sSessionId);
			strLog.append("]\t[");
			// Levels outside 1 to 4 are labelled MESSAGE.
			if (iLevel == 1) {
				strLog.append("ERROR");
			} else if (iLevel == 2) {
				strLog.append("MESSAGE");
			} else if(iLevel == 3)
			{
				strLog.append("LOWLEVEL");				
			}else if (iLevel == 4) {
				strLog.append("DEBUG");
			} else {
				strLog.append("MESSAGE");
			}
			strLog.append("]\t[");
			strLog.append(String.valueOf(iBugNum));
			strLog.append("]\t");
			strLog.append(msg);
			strLog.append("\r\n");
			// The bytes are counted in the file charset, so lCurSize tracks what lands on disk.
			byte[] bs = strLog.toString().getBytes(SysConts.New_FileCharSet);
			lCurSize = lCurSize + bs.length;
			// Writes go straight to fos, not to pw. Any exception drops the entry without telling
			// the caller.
			this.fos.write(bs);
		} catch (Exception localException) {
		}
	}

	public synchronized void log(String sSessionId, int iLevel, int iBugNum,
			Exception syserr) {
		if (iLevel > this.curLevel)
			return;

		changeFile(new Date());
		try {
			String time = dorvetix.util.Util.toLocalDate(new Date());

			StringBuffer strLog = new StringBuffer();
			strLog.append(time);
			strLog.append("\t[");
			strLog.append(sSessionId);
			strLog.append("]\t[");
			if (iLevel == 1) {
				strLog.append("ERROR");
			} else if (iLevel == 2) {
				strLog.append("MESSAGE");
			} else if(iLevel == 3)
			{
				strLog.append("LOWLEVEL");				
			}else if (iLevel == 4) {
				strLog.append("DEBUG");
			} else {
				strLog.append("MESSAGE");
			}
			strLog.append("]\t[");
			strLog.append(iBugNum);
			strLog.append("]\t");
			
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			PrintWriter pw = new PrintWriter(baos);
			syserr.printStackTrace(pw);
			pw.flush();
			pw.close();
			
			byte[] bs = baos.toByteArray();
			String strTemp =new String(bs,SysConts.New_FileCharSet);
			// CRLF is replaced before the bare LF, so "a\r\nb\nc" becomes "a|b|c". In the other
			// order the "\r" would be left behind.
			strTemp = strTemp.replaceAll("\r\n", "|");
			strTemp = strTemp.replaceAll("\n", "|");
			baos.close();
			strLog.append(strTemp);
			strLog.append("\r\n");
			bs = strLog.toString().getBytes(SysConts.New_FileCharSet);
			this.lCurSize = this.lCurSize + bs.length;
			this.fos.write(bs);
		} catch (Exception localException) {
		}
	}
	
	/**
	 * Like the exception overload, but it also writes obj's class name in parentheses, so obj must
	 * not be null.
	 */
	public synchronized void log(String sSessionId, int iLevel, int iBugNum,Object  obj,Exception syserr) {
		
		if (iLevel > this.curLevel)
			return;
		
		changeFile(new Date());
		try {
			String time = dorvetix.util.Util.toLocalDate(new Date());
			
			StringBuffer strLog = new StringBuffer();
			strLog.append(time);
			strLog.append("\t[");
			strLog.append(sSessionId);
			strLog.append("]\t[");
			if (iLevel == 1) {
				strLog.append("ERROR");
			} else if (iLevel == 2) {
				strLog.append("MESSAGE");
			} else if(iLevel == 3)
			{
				strLog.append("LOWLEVEL");			
			}else if (iLevel == 4) {
				strLog.append("DEBUG");
			} else {
				strLog.append("MESSAGE");
			}
			strLog.append("]\t[");
			strLog.append(iBugNum);
			strLog.append("]\t");
			strLog.append("("+obj.getClass().getName()+")\t");
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			PrintWriter pw = new PrintWriter(baos);
			syserr.printStackTrace(pw);
			pw.flush();
			pw.close();
			
			byte[] bs = baos.toByteArray();
			String strTemp =new String(bs,SysConts.New_FileCharSet);
			strTemp = strTemp.replaceAll("\r\n", "|");
			strTemp = strTemp.replaceAll("\n", "|");
			baos.close();
			strLog.append(strTemp);
			strLog.append("\r\n");
			bs = strLog.toString().getBytes(SysConts.New_FileCharSet);
			this.lCurSize = this.lCurSize + bs.length;
			this.fos.write(bs);
		} catch (Exception localException) {
		}
	}
}
