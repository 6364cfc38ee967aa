package dorvetix.job.intervaltrigger;

import java.util.Calendar;

/**
 * A job that IntervalTriger runs at set times. The five numbers say when, like a cron line:
 * month (1-12), day of month (1-31), day of week (1 Sunday - 7 Saturday), hour (0-23) and
 * minute (0-59); -1 means any. ("CleanMailMsg", -1, -1, -1, 1, 1) runs every day at 01:01.
 * A job runs at most once per matching minute and never twice at the same time.
 */
public abstract class TrigerAction implements Runnable
{
	public String		m_Name			= "";
	public int			m_iMonth		= -1;
	public int			m_iDay			= -1;
	public int			m_iWeek			= -1;
	public int			m_iHour			= -1;
	public int			m_iMinute		= -1;

	/** the minute (as time millis / 60000) of the last start */
	private long		m_lLastMinute	= -1;
	private boolean		m_bRunning		= false;

	/** A job named after its class that runs every day at 00:00. */
	public TrigerAction()
	{
		m_Name = getClass().getName();
		m_iHour = 0;
		m_iMinute = 0;
	}

	public TrigerAction(String name, int month, int day, int week, int hour, int minute)
	{
		m_Name = name;
		m_iMonth = month;
		m_iDay = day;
		m_iWeek = week;
		m_iHour = hour;
		m_iMinute = minute;
	}

	public abstract void run();

	/** True when the time matches and the job did not start in this minute yet. */
	public synchronized boolean isTime(Calendar cal)
	{
		if (m_iMonth != -1 && m_iMonth != cal.get(Calendar.MONTH) + 1)
			return false;
		if (m_iDay != -1 && m_iDay != cal.get(Calendar.DAY_OF_MONTH))
			return false;
		if (m_iWeek != -1 && m_iWeek != cal.get(Calendar.DAY_OF_WEEK))
			return false;
		if (m_iHour != -1 && m_iHour != cal.get(Calendar.HOUR_OF_DAY))
			return false;
		if (m_iMinute != -1 && m_iMinute != cal.get(Calendar.MINUTE))
			return false;
		long lMinute = cal.getTimeInMillis() / 60000L;
		if (lMinute == m_lLastMinute)
			return false;
		return true;
	}

	/** Marks the start; false when the previous run is still going. */
	synchronized boolean begin(Calendar cal)
	{
		m_lLastMinute = cal.getTimeInMillis() / 60000L;
		if (m_bRunning)
			return false;
		m_bRunning = true;
		return true;
	}

	synchronized void end()
	{
		m_bRunning = false;
	}

	public synchronized boolean isRunning()
	{
		return m_bRunning;
	}
}
