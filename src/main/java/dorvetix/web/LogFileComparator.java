package dorvetix.web;

import java.util.Comparator;

/**
 * Orders LogFile items by date, then by file name (so "x2011-01-01.log" comes before
 * "x2011-01-01.1.log"); reversed when bReverse is true, newest first.
 */
public class LogFileComparator implements Comparator
{
	private boolean m_bReverse = false;

	public LogFileComparator(boolean bReverse)
	{
		m_bReverse = bReverse;
	}

	public int compare(Object o1, Object o2)
	{
		LogFile lf1 = (LogFile) o1;
		LogFile lf2 = (LogFile) o2;
		int iRet = 0;
		// Dates decide only when both are set. Otherwise, and on equal dates, the file names
		// decide.
		if (lf1.m_Date != null && lf2.m_Date != null)
			iRet = lf1.m_Date.compareTo(lf2.m_Date);
		if (iRet == 0)
		{
			String n1 = lf1.m_LogFile == null ? "" : lf1.m_LogFile.getName();
			String n2 = lf2.m_LogFile == null ? "" : lf2.m_LogFile.getName();
			// the plain file of a day is older than its numbered follow-ups
			if (n1.length() != n2.length())
				iRet = n1.length() - n2.length();
			else
				iRet = n1.compareTo(n2);
		}
		// Applied last, so the name order is reversed as well.
		if (m_bReverse)
			iRet = -iRet;
		return iRet;
	}
}
