package dorvetix.job;

import java.util.Timer;
import java.util.TimerTask;

/**
 * A daemon timer that asks the JVM for a garbage collection once an hour, in the quiet minutes
 * of the night first (the first run is at the next 04:00, then hourly), so a long running server
 * returns freed memory.
 */
public class RunGc
{
	private static Timer	m_timer	= null;

	public static synchronized void Init()
	{
		if (m_timer != null)
			return;
		m_timer = new Timer("RunGc", true);
		java.util.Calendar cal = java.util.Calendar.getInstance();
		cal.set(java.util.Calendar.HOUR_OF_DAY, 4);
		cal.set(java.util.Calendar.MINUTE, 0);
		cal.set(java.util.Calendar.SECOND, 0);
		if (cal.getTimeInMillis() <= System.currentTimeMillis())
			cal.add(java.util.Calendar.DATE, 1);
		m_timer.scheduleAtFixedRate(new TimerTask()
		{
			public void run()
			{
				System.gc();
			}
		}, cal.getTime(), 3600L * 1000L);
	}
}
