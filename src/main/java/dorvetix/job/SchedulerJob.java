package dorvetix.job;

import dorvetix.scheduler.manager.impl.SchedulerManager;
import dorvetix.web.ServerConf;

/**
 * Keeps repeating schedule events current: a repeating event whose firing time passed without
 * being fired (the server was down, or SchedulerExe was busy) is moved to its next occurrence.
 * Runs at start and then hourly; events of the last ten minutes are left to SchedulerExe.
 */
public class SchedulerJob extends Thread
{
	public SchedulerJob()
	{
		super("SchedulerJob");
		setDaemon(true);
	}

	public void run()
	{
		while (true)
		{
			try
			{
				if (ServerConf.b_WM_ENABLE_SCHEDULER)
					SchedulerManager.getInstance().refreshOmittedEvents(System.currentTimeMillis() - 10L * 60L * 1000L);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			try
			{
				sleep(3600L * 1000L);
			}
			catch (InterruptedException e)
			{
				return;
			}
		}
	}
}
