package dorvetix.job;

import dorvetix.job.intervaltrigger.TrigerAction;
import dorvetix.monitor.KPIMonitor;

/**
 * At 00:00 starts the day counters of the KPI monitor (today's sent and received mails, web
 * logins of the day) from zero.
 */
public class ClearKPI extends TrigerAction
{
	public ClearKPI()
	{
		// Hour 0, minute 0: once a day at midnight.
		super("ClearKPI", -1, -1, -1, 0, 0);
	}

	public void run()
	{
		KPIMonitor.clearToday();
		JobUtil.log(2, 1782, "清除当天的KPI统计", "cleared the KPI counters of the day");
	}
}
