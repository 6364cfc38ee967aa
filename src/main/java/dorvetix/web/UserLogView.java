/*
 * Returns one page of a user's log lines that fall within a date range, filtered by log type and
 * by up to two search terms. judgeSuiteFile keeps only the log files whose file-name date is in
 * range, and LogFileComparator orders them forward or in reverse. Each file is then read line by
 * line, from its end when reversing. A single match counter runs across all files, so paging spans
 * file boundaries. The result table echoes the filters and carries the page of lines, the counter
 * and a has-next flag.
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
import dorvetix.log.UserLog;
import dorvetix.util.ByteBuffer;
import dorvetix.util.LongObj;
import dorvetix.util.StringUtil;
import dorvetix.util.SysConts;
import dorvetix.util.Util;

public class UserLogView
{
	public static void main(String[] args)
	{
		getLog("system","","","MESSAGE","912","0","50","");
	}
	
	public static Hashtable getLog(String username, String domain, 
							String sLogType, String sStartDate,  String sEndDate, 
							String sStartPos, String sPerPage, String sContent)
	{
		// Uses no second search term and reads the files in forward order.
		return getLog(username, domain, sLogType, sStartDate, sEndDate, sStartPos, sPerPage, sContent, null, false);
	}
	
	public static Hashtable getLog(String username, String domain, 
							String sLogType, String sStartDate,  String sEndDate, 
							String sStartPos, String sPerPage, String sContent1, String sContent2, boolean bReverse)
	{
		// A missing or empty user or domain yields null rather than an empty result table.
		if(username == null || domain == null)
			return null;
		if(username.equals("") || domain.equals(""))
			return null;
		String logPath = "";
		logPath = UserLog.getUserlogPath(username, domain);
		Date startDate = Util.getDateFromString(sStartDate.trim());
		Date endDate = Util.getDateFromString(sEndDate.trim());
		if(sContent1 == null) sContent1 = "";
		else sContent1 = sContent1.trim().toLowerCase();
		if(sContent2 == null) sContent2 = "";
		else sContent2 = sContent2.trim().toLowerCase();
		
		File fLogPath = new File(logPath);
		// listFiles returns null when the path is not a readable directory, and the method then
		// returns null as well.
		File[] fLogs = fLogPath.listFiles();
		File tempFile = null;
		if (fLogs == null)
			return null;
		// 得到需要的日志文件列表
		ArrayList alFile = new ArrayList();
		// Log file names start with this account string, and judgeSuiteFile cuts it off to reach
		// the date part.
		String useraccount = username + "@" + domain;
		int i = 0;
		for (i = 0; i < fLogs.length; i++)
		{
			tempFile = fLogs[i];
			judgeSuiteFile(useraccount, startDate, endDate, tempFile, alFile);
		}
		//open file
		RandomAccessFile fis = null;
		byte[] bsLine = null;
		String sLine = "";
		StringTokenizer stLine = null;
	
		String sTempDate = null;
		String sTempType = null;
		String sTempContent = null;
	
		int iStartPos = 0;//起始位置
		int iPrvStartPos = 0;
		try
		{
			// An unparsable start position stays 0, and an unparsable page size stays 50.
			iStartPos = Integer.parseInt(sStartPos);
		}
		catch (Exception e)
		{
		}
		// The requested start is kept apart because iCurPos is advanced during the scan.
		iPrvStartPos = iStartPos;
		int iPerPage = 50;//分页显示，每页数量
		try
		{
			iPerPage = Integer.parseInt(sPerPage);
		}
		catch (Exception e)
		{
		}
	
		int iCurPos = 0;//当前位置
	
		Vector vLogRecord = new Vector();
	
		Date tempDate = null;
	
		boolean bHasNext = false;
	
		boolean bfitContent = false;
		LongObj lo = new LongObj();
		int iFileNum = alFile.size();
		if(iFileNum > 1 )
		{
			LogFileComparator comp = new LogFileComparator( bReverse );
			Collections.sort(alFile, comp);
		}
		LogFile lfTemp = null;
		//使用缓存的目的： 提高效率
		ByteBuffer bb = new ByteBuffer();
		// The line buffer and the 1024-byte scratch array are shared by all files and cleared
		// before each read.
		byte[] temp_bs = new byte[1024];
		for (int k = 0; k < iFileNum; k++)
		{
			lfTemp = (LogFile) alFile.get(k);
			tempFile = lfTemp.m_LogFile;
			if(tempFile != null)
			{
				try 
				{ 
					fis = new RandomAccessFile(tempFile, "r"); 
					if(bReverse)
					{
						// Seeking to the end lets RReadLine return lines from last to first.
						long lFileLen = fis.length();
						fis.seek(lFileLen);
					}

					//使用缓存的目的： 提高效率
					bb.clear();
					if(bReverse)
						bsLine = ReadLineInput.RReadLine(fis, false, lo, bb, temp_bs);
					else
						bsLine = ReadLineInput.ReadLine(fis, false, lo,bb,temp_bs);
		
					while (bsLine != null)
					{
						sLine = new String(bsLine, SysConts.New_InCharSet);
						// The line is split on its raw text, but the stored line is the
						// HTML-escaped one.
						stLine = new StringTokenizer(sLine, "\t");
						sLine = Util.htmlspecialchars(sLine, true, true);
						// A line needs at least date, type and content fields. Only the third
						// field is searched, so text after a further tab is not matched.
						if(stLine.countTokens() > 2)
						{
							sTempDate = stLine.nextToken();
							sTempType = stLine.nextToken();
							sTempContent = stLine.nextToken().toLowerCase();
		
							tempDate = Util.getDateFromString(sTempDate);
							if (tempDate == null)
							{
								//跳过无法解析日期的行
							}
							else
							{
								if (!sTempType.equals(""))
								{
									sTempType = StringUtil.supertrim(sTempType, "[]");
		
									if (betweenDate(tempDate, startDate, endDate) == true)
									{
										bfitContent = true;
										// When both terms are given, both must appear (AND). A
										// single term alone must appear. With no terms, every line
										// fits.
										if (!sContent1.equals(""))
										{
											if (sTempContent.indexOf(sContent1) == -1)
												bfitContent = false;
											else
											{
												if (!sContent2.equals(""))
												{
													if (sTempContent.indexOf(sContent2) == -1)
														bfitContent = false;
												}
											}
										}
										else
										{
											if (!sContent2.equals(""))
											{
												if (sTempContent.indexOf(sContent2) == -1)
													bfitContent = false;
											}
										}
		
										if (!sLogType.equals(""))
										{
											if ((sTempType.equals(sLogType)) && (bfitContent))
											{
												// Example: start 50 and page 50. Matches 0 to 49 are
												// only counted, 50 to 99 are added, and match 100
												// sets bHasNext and stops reading this file.
												if (iCurPos >= iStartPos + iPerPage)
												{
													bHasNext = true;
													break;
												}
												else
												{
													if (iCurPos >= iStartPos)
													{
														vLogRecord.add(sLine);
													}
												}
												iCurPos += 1;
											}
										}
										else
										{
											if (bfitContent)
											{
												if (iCurPos >= iStartPos + iPerPage)
												{
													bHasNext = true;
													break;
												}
												else
												{
													if (iCurPos >= iStartPos)
													{
														vLogRecord.add(sLine);
													}
												}
												iCurPos += 1;
											}
										}
									}
								}
							}
						}
						bb.clear();
						if(bReverse)
							bsLine = ReadLineInput.RReadLine(fis, false, lo, bb, temp_bs);
						else
							bsLine = ReadLineInput.ReadLine(fis, false, lo,bb,temp_bs);
					}
					fis.close();
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		}

		Hashtable hsReturn = new Hashtable();
		hsReturn.put("LogType", sLogType);
		hsReturn.put("StartDate", sStartDate);
		hsReturn.put("EndDate", sEndDate);
		hsReturn.put("Content1", sContent1);
		hsReturn.put("Content2", sContent2);
		hsReturn.put("Reverse", Util.getStr4Bool(bReverse));
		// StartPos returns the counter after the scan, which is one past the last counted match
		// and serves as the start of the next page.
		hsReturn.put("StartPos", String.valueOf(iCurPos));
		hsReturn.put("PrvStartPos", String.valueOf(iPrvStartPos));
		hsReturn.put("NumPerPage", sPerPage);
		hsReturn.put("LogFile", alFile);
		hsReturn.put("LogRecord", vLogRecord);
		if (bHasNext)
			hsReturn.put("HasNext", "1");
		else
			hsReturn.put("HasNext", "0");
		return hsReturn;
	}

	private static void judgeSuiteFile(String useraccount, Date StartDate, Date EndDate, java.io.File f, ArrayList alRet)
	{
		if (alRet == null)
			return;
		String sFileName = f.getName();
	
		String sFileDate = "";
		try
		{
			// The date is the text between the account prefix and the last four characters of the
			// name. A name too short for this throws, and the file is skipped.
			sFileDate = sFileName.substring(useraccount.length(), sFileName.length() - 4);
		}
		catch (Exception e)
		{
			return;
		}
	
		Date fileDate = Util.getDateFromString(sFileDate);
		if (fileDate == null)
			return;
	
		Date tempStartDate = null;
		Date tempEndDate = null;
		// 把开始和结束时间都截成当天的凌晨，便于和文件日期比较
		if (StartDate != null)
			tempStartDate = new Date(StartDate.getYear(), StartDate.getMonth(), StartDate.getDate());
		if (EndDate != null)
			tempEndDate = new Date(EndDate.getYear(), EndDate.getMonth(), EndDate.getDate());
	
		// The bounds are truncated to the day, so a file dated on the end day is kept even when
		// the end date carries a time.
		boolean bTest = betweenDate(fileDate, tempStartDate, tempEndDate);
		if (bTest)
		{
			LogFile lf = new LogFile();
			lf.m_Date = fileDate;
			lf.m_LogFile = f;
			lf.m_lSize = f.length();
			lf.m_Useraccount = useraccount;
			alRet.add(lf);
		}
	}
	
	/**
	 * Both bounds are inclusive, and a null bound leaves that side open. For example, with only an
	 * end date, any date up to and including it passes.
	 */
	private static boolean betweenDate(Date date, Date StartDate, Date EndDate)
	{
		if (StartDate == null && EndDate == null)
			return true;
		if (StartDate == null && EndDate != null)
		{
			if (date.compareTo(EndDate) <= 0)
				return true;
		}
		else if (StartDate != null && EndDate == null)
		{
			if (date.compareTo(StartDate) >= 0)
				return true;
		}
		else
		{
			if (date.compareTo(StartDate) >= 0 && date.compareTo(EndDate) <= 0)
				return true;
		}
		return false;
	}
}
