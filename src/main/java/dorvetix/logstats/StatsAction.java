package dorvetix.logstats;

import dorvetix.job.intervaltrigger.TrigerAction;

/**
 * Sums up the logs into the statistics database: every hour at minute 31 the new part of the
 * mail detail log (sent, received, virus and spam mails), and at 00:31 also the webmail login
 * log of the day before.
 */
public class StatsAction extends TrigerAction
{
	public StatsAction()
	{
		super("StatsAction", -1, -1, -1, -1, 31);
	}

	public void run()
	{
		try
		{
			LogStats.checkTable();
			LogStats.statsLog();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		// The webmail log is summed only on the run in hour 0, so once a day. A failure of
		// statsLog above is caught on its own and does not stop it.
		if (java.util.Calendar.getInstance().get(java.util.Calendar.HOUR_OF_DAY) != 0)
			return;
		try
		{
			LogStats.statsWebmailLog();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
}
