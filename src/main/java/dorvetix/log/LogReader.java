/*
 * Turns a directory of dated log files into one page of matching lines. read filters the files by
 * the date in their name and reads each one forwards or backwards. It keeps the lines that fits
 * accepts and counts them across files to cut out the requested page. The handlers call param for
 * their inputs, then read, then write to turn the Hashtable into JSON.
 */
package dorvetix.log;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

import dorvetix.io.ReadLineInput;
import dorvetix.util.ByteBuffer;
import dorvetix.util.LongObj;
import dorvetix.util.SysConts;
import dorvetix.util.Util;
import dorvetix.web.LogFile;
import dorvetix.web.LogFileComparator;
import dorvetix.web.MailMain;

/**
 * Reads the dated log files of one directory (names <prefix>YYYY-MM-DD[.n].log or, without
 * prefix, any name holding such a date) for the log AJAX handlers: date range, up to two
 * words that must appear, an optional level ("[ERROR]", "[MESSAGE]"...), paging and order.
 * The result has the same keys as UserLogView.getLog.
 */
class LogReader
{
	static Hashtable read(String sPath, String sPrefix, String sLevel, String sStartDate, String sEndDate, String sStartPos,
			String sPerPage, String sContent1, String sContent2, boolean bReverse)
	{
		// listFiles returns null when the path is missing or not a directory; read then returns
		// null and write answers with empty lists.
		File[] fLogs = new File(sPath).listFiles();
		if (fLogs == null)
			return null;
		if (sStartDate == null)
			sStartDate = "";
		if (sEndDate == null)
			sEndDate = "";
		Date startDate = Util.getDateFromString(sStartDate.trim());
		Date endDate = Util.getDateFromString(sEndDate.trim());
		// A bare date end bound (ten characters or fewer) is moved to the last millisecond of that
		// day by adding 86,399,999 ms, so lines written that day still match; an end bound with a
		// time stays exact.
		if (endDate != null && sEndDate.trim().length() <= 10)
			endDate = new Date(endDate.getTime() + 24L * 3600 * 1000 - 1);
		sContent1 = sContent1 == null ? "" : sContent1.trim().toLowerCase();
		sContent2 = sContent2 == null ? "" : sContent2.trim().toLowerCase();
		if (sLevel == null)
			sLevel = "";
		// Unparseable or empty paging values fall back to position 0 and 50 lines per page.
		int iStartPos = 0;
		int iPerPage = 50;
		try
		{
			iStartPos = Integer.parseInt(sStartPos);
		}
		catch (Exception e)
		{
		}
		try
		{
			iPerPage = Integer.parseInt(sPerPage);
		}
		catch (Exception e)
		{
		}
		ArrayList alFile = new ArrayList();
		for (int i = 0; i < fLogs.length; i++)
		{
			if (!fLogs[i].isFile())
				continue;
			String sName = fLogs[i].getName();
			if (sPrefix != null && !sName.startsWith(sPrefix))
				continue;
			// With a prefix, the date is searched only after it; a file name without a date is
			// skipped.
			Date fileDate = getFileDate(sPrefix == null ? sName : sName.substring(sPrefix.length()));
			if (fileDate == null)
				continue;
			// A file date is midnight of its day, so it is compared with the start of the start
			// day; otherwise a start bound with a time of day would drop that day's file. The
			// exact time is checked per line in fits.
			if (startDate != null && fileDate.getTime() < dayStart(startDate).getTime())
				continue;
			if (endDate != null && fileDate.getTime() > endDate.getTime())
				continue;
			LogFile lf = new LogFile();
			lf.m_Date = fileDate;
			lf.m_LogFile = fLogs[i];
			lf.m_lSize = fLogs[i].length();
			lf.m_Useraccount = sPrefix == null ? "" : sPrefix;
			alFile.add(lf);
		}
		// The file order comes from LogFileComparator, which gets the same reverse flag that is
		// used for reading lines.
		Collections.sort(alFile, new LogFileComparator(bReverse));

		Vector vLogRecord = new Vector();
		int iCurPos = 0;
		boolean bHasNext = false;
		LongObj lo = new LongObj();
		ByteBuffer bb = new ByteBuffer();
		byte[] temp_bs = new byte[1024];
		for (int k = 0; k < alFile.size() && !bHasNext; k++)
		{
			RandomAccessFile raf = null;
			try
			{
				raf = new RandomAccessFile(((LogFile) alFile.get(k)).m_LogFile, "r");
				// Reverse reading starts at the end of the file, and RReadLine steps back one line
				// per call.
				if (bReverse)
					raf.seek(raf.length());
				while (true)
				{
					bb.clear();
					byte[] bsLine = bReverse ? ReadLineInput.RReadLine(raf, false, lo, bb, temp_bs) : ReadLineInput.ReadLine(raf,
							false, lo, bb, temp_bs);
					if (bsLine == null)
						break;
					String sLine = new String(bsLine, SysConts.New_InCharSet);
					if (!fits(sLine, sLevel, startDate, endDate, sContent1, sContent2))
						continue;
					// iCurPos counts matching lines across all files. With startPos 100 and
					// perPage 50, matches 0 to 99 are skipped and 100 to 149 are kept. Match 150
					// only sets HasNext and stops the reading, so no further file is opened.
					if (iCurPos >= iStartPos + iPerPage)
					{
						bHasNext = true;
						break;
					}
					if (iCurPos >= iStartPos)
						vLogRecord.add(Util.htmlspecialchars(sLine, true, true));
					iCurPos++;
				}
			}
			catch (Exception e)
			{
				// A file that fails is skipped after the trace; the matches counted so far remain
				// and the next file is read.
				e.printStackTrace();
			}
			finally
			{
				if (raf != null)
					try
					{
						raf.close();
					}
					catch (IOException e)
					{
					}
			}
		}
		Hashtable hsReturn = new Hashtable();
		hsReturn.put("LogType", sLevel);
		hsReturn.put("StartDate", sStartDate);
		hsReturn.put("EndDate", sEndDate);
		hsReturn.put("Content1", sContent1);
		hsReturn.put("Content2", sContent2);
		hsReturn.put("Reverse", Util.getStr4Bool(bReverse));
		// The position after the last counted match: 150 in the example above when HasNext is set,
		// otherwise the total number of matching lines.
		hsReturn.put("StartPos", String.valueOf(iCurPos));
		hsReturn.put("PrvStartPos", String.valueOf(iStartPos));
		hsReturn.put("NumPerPage", String.valueOf(iPerPage));
		hsReturn.put("LogFile", alFile);
		hsReturn.put("LogRecord", vLogRecord);
		hsReturn.put("HasNext", bHasNext ? "1" : "0");
		return hsReturn;
	}

	private static Date dayStart(Date d)
	{
		return new Date(d.getYear(), d.getMonth(), d.getDate());
	}

	/** The first "YYYY-MM-DD" in the name, or null. */
	static Date getFileDate(String sName)
	{
		// The bound i + 10 keeps charAt(i + 7) inside the name. The first digit with dashes at
		// offsets 4 and 7 that Util.getDateFromString accepts wins; a rejected candidate lets the
		// scan continue.
		for (int i = 0; i + 10 <= sName.length(); i++)
		{
			if (Character.isDigit(sName.charAt(i)) && sName.charAt(i + 4) == '-' && sName.charAt(i + 7) == '-')
			{
				Date d = Util.getDateFromString(sName.substring(i, i + 10));
				if (d != null)
					return d;
			}
		}
		return null;
	}

	private static boolean fits(String sLine, String sLevel, Date startDate, Date endDate, String sContent1, String sContent2)
	{
		String sLower = sLine.toLowerCase();
		// The level test is case sensitive on the raw line and needs the brackets. Both content
		// words are matched in lower case and must both appear.
		if (!sLevel.equals("") && sLine.indexOf("[" + sLevel + "]") == -1)
			return false;
		if (!sContent1.equals("") && sLower.indexOf(sContent1) == -1)
			return false;
		if (!sContent2.equals("") && sLower.indexOf(sContent2) == -1)
			return false;
		if (startDate != null || endDate != null)
		{
			int iTab = sLine.indexOf('\t');
			// The time is the text before the first tab. A line whose start does not parse as a
			// date passes the date test.
			Date d = Util.getDateFromString(iTab == -1 ? sLine : sLine.substring(0, iTab));
			if (d != null)
			{
				if (startDate != null && d.before(startDate))
					return false;
				if (endDate != null && d.after(endDate))
					return false;
			}
		}
		return true;
	}

	/** Writes a getLog result as the JSON the log pages read (same keys as ImLogAjax). */
	static void write(HttpServletRequest request, HttpServletResponse response, Hashtable hsLog, String sStartPos) throws IOException
	{
		JSONObject jsonObj = new JSONObject();
		JSONArray ja_1 = new JSONArray();
		JSONArray ja_2 = new JSONArray();
		String sHasNext = "0";
		String sPrvStartPos = sStartPos;
		try
		{
			// A null result still yields ret_code 0 with empty lists, the caller's start position
			// and hasNext "0".
			if (hsLog != null)
			{
				sStartPos = (String) hsLog.get("StartPos");
				sHasNext = (String) hsLog.get("HasNext");
				sPrvStartPos = (String) hsLog.get("PrvStartPos");
				ArrayList alFile = (ArrayList) hsLog.get("LogFile");
				for (int k = 0; k < alFile.size(); k++)
				{
					LogFile lf = (LogFile) alFile.get(k);
					JSONObject jso = new JSONObject();
					jso.put("fileName", lf.m_LogFile.getName());
					jso.put("showName", lf.m_LogFile.getName() + "(" + Util.formatbytesString(lf.m_lSize) + ")");
					jso.put("userAccount", lf.m_Useraccount);
					ja_1.put(jso);
				}
				Enumeration xenum = ((Vector) hsLog.get("LogRecord")).elements();
				while (xenum.hasMoreElements())
					ja_2.put((String) xenum.nextElement());
			}
			jsonObj.put("ret_code", 0);
			jsonObj.put("logFile", ja_1);
			jsonObj.put("logRecord", ja_2);
			jsonObj.put("startPos", sStartPos);
			jsonObj.put("hasNext", sHasNext);
			jsonObj.put("prvStartPos", sPrvStartPos);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		response.getWriter().write(jsonObj.toString());
	}

	/** Request text parameter, "" when absent. */
	static String param(HttpServletRequest request, String name)
	{
		String s = request.getParameter(name);
		if (s == null)
			return "";
		return Util.formatRequest(s, MailMain.s_os, SysConts.New_InCharSet);
	}
}
