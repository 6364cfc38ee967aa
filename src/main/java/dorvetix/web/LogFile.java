package dorvetix.web;

import java.io.File;
import java.util.Date;

/**
 * One log file found by the log viewers: its date (taken from the file name), the file, its size
 * and the account or domain whose log it is.
 */
public class LogFile
{
	/**
	 * Stays null when no date was taken; LogFileComparator then orders by file name.
	 */
	public Date		m_Date			= null;
	public File		m_LogFile		= null;
	public long		m_lSize			= 0;
	public String	m_Useraccount	= "";
}
