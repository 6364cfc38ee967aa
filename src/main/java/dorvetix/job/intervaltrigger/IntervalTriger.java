package dorvetix.job.intervaltrigger;

import java.util.ArrayList;
import java.util.Calendar;

import dorvetix.web.MailMain;

/**
 * The thread that starts the TrigerAction jobs: every m_iInterval seconds it looks which jobs
 * are due and runs each due job in a thread of its own.
 */
public class IntervalTriger extends Thread
{
	private int			m_iInterval	= 5;
	private ArrayList	m_alAction	= new ArrayList();

	public IntervalTriger(int iIntervalSeconds)
	{
		super("IntervalTriger");
		if (iIntervalSeconds > 0)
			m_iInterval = iIntervalSeconds;
	}

	public void addTrigerAction(TrigerAction ta)
	{
		if (ta == null)
			return;
		synchronized (m_alAction)
		{
			m_alAction.add(ta);
		}
	}

	public void run()
	{
		while (true)
		{
			try
			{
				Calendar cal = Calendar.getInstance();
				Object[] actions;
				synchronized (m_alAction)
				{
					actions = m_alAction.toArray();
				}
				for (int i = 0; i < actions.length; i++)
				{
					final TrigerAction ta = (TrigerAction) actions[i];
					if (!ta.isTime(cal) || !ta.begin(cal))
						continue;
					Thread t = new Thread("TrigerAction-" + ta.m_Name)
					{
						public void run()
						{
							try
							{
								ta.run();
							}
							catch (Throwable e)
							{
								if (MailMain.s_log != null)
									MailMain.s_log.log("0", 1, 1790, "job " + ta.m_Name + " failed: " + e);
								e.printStackTrace();
							}
							finally
							{
								ta.end();
							}
						}
					};
					t.setDaemon(true);
					t.start();
				}
			}
			catch (Throwable e)
			{
				e.printStackTrace();
			}
			try
			{
				Thread.sleep(m_iInterval * 1000L);
			}
			catch (InterruptedException e)
			{
				return;
			}
		}
	}
}
