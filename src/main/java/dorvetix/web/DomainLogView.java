/*
 * Pages through a domain's log files for a date range and up to two substring filters, and returns
 * the page together with its paging state in a Hashtable. First, the files in the domain's log
 * directory are kept or dropped by the date encoded in their names (judgeSuiteFile). They are then
 * sorted with LogFileComparator and read line by line, forward or backward, with ReadLineInput.
 * Each line is split on tabs into a date and a content column, and it is kept when betweenDate and
 * both filters match. Matches are counted across all files, so only those from the start position
 * up to start plus page size are collected.
 */
package dorvetix.web;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import dorvetix.io.ReadLineInput;
import dorvetix.log.DomainLog;
import dorvetix.util.ByteBuffer;
import dorvetix.util.LongObj;
import dorvetix.util.SysConts;
import dorvetix.util.Util;

/** 
 * 功能：显示域日志
 * 文件名：DomainLogView.java
 *
 */

public class DomainLogView {

	/** 
	 * @param domain 域名
	 * @param sStartDate 开始时间
	 * @param sEndDate 结束时间
	 * @param sStartPos 开始位置
	 * @param sPerPage 每页显示的条目数
	 * @param sContent1 包含内容
	 * @return 返回记录
	 */
	public static Hashtable getLog(	String domain,
									String sStartDate,
									String sEndDate,
									String sStartPos,
									String sPerPage,
									String sContent1){
		
		// Searches with no second filter and in forward order.
		return getLog(domain,sStartDate,sEndDate,sStartPos,sPerPage,sContent1,null,false);
	}
	/** 
	 * @param domain 域名
	 * @param sStartDate 开始时间
	 * @param sEndDate 结束时间
	 * @param sStartPos 开始位置
	 * @param sPerPage 每页显示的条目数
	 * @param sContent1 包含内容
	 * @param sContent2 包含内容
	 * @param bReverse 是否反序
	 * @return 返回记录
	 */
	public static Hashtable getLog(	String domain,
									String sStartDate,
									String sEndDate,
									String sStartPos,
									String sPerPage,
									String sContent1,
									String sContent2,
									boolean bReverse){
		
		// A null or empty domain returns null. The same happens when the log directory cannot be
		// listed, since listFiles then gives null.
		if (domain == null)
			return null;
		if (domain.equals(""))
			return null;
		
		String logPath = "";
		logPath = DomainLog.getDomainlogPath(domain);
		
		// A bound that getDateFromString turns into null is treated as open on that side by
		// betweenDate.
		Date startDate = Util.getDateFromString(sStartDate.trim());
		Date endDate = Util.getDateFromString(sEndDate.trim());
		
		// The filters are trimmed and lowercased so that they match case-insensitively against the
		// lowercased content column.
		if (sContent1 == null)
			sContent1 = "";
		else
			sContent1 = sContent1.trim().toLowerCase();
		if (sContent2 == null)
			sContent2 = "";
		else
			sContent2 = sContent2.trim().toLowerCase();
			
		File fLogPath = new File(logPath);
		File[] fLogs = fLogPath.listFiles();
		File tempFile = null;
		if (fLogs == null){
			return null;
		}
		ArrayList alFile = new ArrayList();
		
		int i = 0;
		/* 
		 * 选择适合的日志文件
		 */
		for (i=0;i<fLogs.length;i++){
			tempFile = fLogs[i];
			judgeSuiteFile(domain,startDate,endDate,tempFile,alFile);
		}
		
		RandomAccessFile fis = null;
		byte[] bsLine = null;
		String sLine = "";
		StringTokenizer stLine = null;
		String sTempDate = null;
		String sTempContent = null;
		int iStartPos = 0;
		int iPrvStartPos = 0;
		try {
			// A start position that cannot be parsed stays 0. A page size that cannot be parsed
			// keeps the default of 50.
			iStartPos = Integer.parseInt(sStartPos);
		} catch(Exception e) {};
		iPrvStartPos = iStartPos;
		
		int iPerPage = 50;
		try {
			iPerPage = Integer.parseInt(sPerPage);	
		} catch(Exception e) {};
		int iCurPos = 0;
		Vector vLogRecord = new Vector();
		Date tempDate = null;
		boolean bHasNext = false;
		boolean bfitContent = false;
		LongObj lo = new LongObj();
		int iFileNum = alFile.size();
		
		/*
		 * 按日期排序
		 */
		if (iFileNum > 1){
			LogFileComparator comp = new LogFileComparator(bReverse);
			Collections.sort(alFile,comp);
		}
		LogFile lfTemp = null;
		ByteBuffer bb = new ByteBuffer();
		// This 1024-byte scratch array, bb and lo are reused for every line of every file, so bb
		// is cleared before each read.
		byte[] temp_bs = new byte[512*2];
		
		for (int k=0;k<iFileNum;k++){
			lfTemp = (LogFile)alFile.get(k);
			tempFile = lfTemp.m_LogFile;
			if (tempFile == null)
				continue;
			
			try {
				fis = new RandomAccessFile(tempFile,"r");
				// Reverse mode seeks to the end so that RReadLine returns the lines from last to
				// first.
				if (bReverse){
					long lFileLen = fis.length();
					fis.seek(lFileLen);
				}
				
				/* 
				 * 读取日志文件
				 */
				bb.clear();
				if (bReverse)
					bsLine = ReadLineInput.RReadLine(fis, false, lo,bb,temp_bs);
				else
					bsLine = ReadLineInput.ReadLine(fis, false, lo,bb,temp_bs);	
				
				while (bsLine != null) {
					sLine = new String(bsLine,SysConts.New_InCharSet);
					stLine = new StringTokenizer(sLine, "\t");
					
					// The line is HTML-escaped only after tokenizing. The date and content are
					// therefore taken from the raw text, while the stored record is the escaped
					// form.
					sLine = Util.htmlspecialchars(sLine,true,true);
					
					// Lines with fewer than two tab-separated fields are skipped. Only the second
					// field is searched by the filters.
					if (stLine.countTokens() > 1) {
						sTempDate = stLine.nextToken();
						sTempContent = (stLine.nextToken())
								.toLowerCase();
						tempDate = Util.getDateFromString(sTempDate);
						/*
						 * 判断时间段内日志
						 */
						if (tempDate != null && !sTempContent.equals("")
								&& betweenDate(tempDate, startDate, endDate)) {
							bfitContent = true;
							/*
							 * 判断其他内容
							 */
							if (!sContent1.equals("")) {
								if (sTempContent.indexOf(sContent1) == -1)
									bfitContent = false;
								else {
									if (sContent2.equals(""))
										;
									else if (sTempContent.indexOf(sContent2) == -1)
										bfitContent = false;
								}
							} else {
								if (sContent2.equals(""))
									;
								else if (sTempContent.indexOf(sContent2) == -1)
									bfitContent = false;
							}

							if (bfitContent) {
								// Take a start of 50 and 50 per page. Matches 0 to 49 are only
								// counted, matches 50 to 99 are collected, and match 100 sets
								// HasNext and ends this file's loop. Any later files are still
								// opened, but each stops at its first match because iCurPos no
								// longer grows.
								if (iCurPos >= (iStartPos + iPerPage)) {
									bHasNext = true;
									break;
								}

								if (iCurPos >= iStartPos)
									vLogRecord.add(sLine);
								iCurPos++;
							}
						}
					}
					
					bb.clear();
					if (bReverse)
						bsLine = ReadLineInput.RReadLine(fis, false, lo,bb,temp_bs);
					else
						bsLine = ReadLineInput.ReadLine(fis, false, lo,bb,temp_bs);
				}
				fis.close();
			} catch(Exception e){
				// A failing file is reported and skipped, and the remaining files are still read.
				e.printStackTrace();
			}
		}

		
		Hashtable hsReturn = new Hashtable();
		
		hsReturn.put("StartDate",sStartDate);
		hsReturn.put("EndDate",sEndDate);
		hsReturn.put("Content1",sContent1);
		hsReturn.put("Content2",sContent2);
		hsReturn.put("Reverse",Util.getStr4Bool(bReverse));
		// StartPos is the position after the last collected match, which a caller can send as the
		// next page's start. A full page starting at 50 returns 100. PrvStartPos echoes the
		// requested start.
		hsReturn.put("StartPos",String.valueOf(iCurPos));
		hsReturn.put("PrvStartPos",String.valueOf(iPrvStartPos));
		hsReturn.put("NumPerPage",sPerPage);

		hsReturn.put("LogFile",(java.lang.Object)alFile);
		hsReturn.put("LogRecord",(java.lang.Object)vLogRecord);
		if (bHasNext)
			hsReturn.put("HasNext","1");
		else
			hsReturn.put("HasNext","0");
		return hsReturn;
	}
	
	
	/* 
	 * @param useraccount 用户账号或域名
	 * @param StartDate 开始日期
	 * @param EndDate 结束日期
	 * @param f 文件
	 */
	
	private static void judgeSuiteFile(
								String useraccount,
								Date StartDate,
								Date EndDate,
								File f,
								ArrayList alRet){
		if (alRet == null)
			return;
		
		String sFileName = f.getName();
		String sFileDate = "";
		
		try {
			// The characters of the domain prefix and the last four characters of the name are cut
			// off, and the middle is parsed as the file's date. Names too short to cut, or whose
			// middle is not a date, are skipped.
			sFileDate = sFileName.substring(useraccount.length(),sFileName.length() - 4);
		} catch(Exception e){
			return;
		}
		
		Date fileDate = Util.getDateFromString(sFileDate);
		if (fileDate == null)
			return;
		
		Date tempStartDate = null;
		Date tempEndDate = null;
		
		if (StartDate != null){
			// Both bounds are truncated to the start of their day, so a file whose name carries
			// the end day is still included even when the end bound has a time of day.
			tempStartDate = new Date(StartDate.getYear(),StartDate.getMonth(),StartDate.getDate());
		}
		if (EndDate != null){
			tempEndDate = new Date(EndDate.getYear(),EndDate.getMonth(),EndDate.getDate());
		}
		/* 
		 * 判断日期
		 */
		boolean bTest = betweenDate(fileDate,tempStartDate,tempEndDate);
		if (bTest){
			LogFile lf = new LogFile();
			lf.m_Date = fileDate;
			lf.m_LogFile = f;
			lf.m_lSize = f.length();
			lf.m_Useraccount = useraccount;
			alRet.add(lf);
		}
	}
	/* 
	 * 判断周期内文件
	 */
	private static boolean betweenDate(
	        Date date,
	        Date StartDate,
	        Date EndDate){
		// Both bounds are inclusive, and a null bound leaves that side open. With both bounds
		// null, every date matches.
		if (StartDate == null && EndDate ==null)
			return true;
		if (StartDate == null && EndDate != null){
			if (date.compareTo(EndDate) <= 0)
				return true;
		} else if (StartDate != null && EndDate == null){
			if (date.compareTo(StartDate) >= 0)
				return true;
		} else {
			if (date.compareTo(StartDate) >= 0 && date.compareTo(EndDate) <= 0)
				return true;
		}
		return false;
	}
}
