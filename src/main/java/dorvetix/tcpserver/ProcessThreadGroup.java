/*
 * Thread group for the worker pool that logs any uncaught exception with the thread name, message
 * and active count. For a dying ProcessThread it asks the owning ProcessMainThread to drop that
 * thread from the pool and start a replacement.
 */
package dorvetix.tcpserver;

import dorvetix.log.Log;
import dorvetix.web.MailMain;

public class ProcessThreadGroup extends ThreadGroup
{

	public ProcessThreadGroup(String name)
	{
		super(name);
	}

	@Override
	public void uncaughtException(Thread t, Throwable e)
	{
		try
		{
			MailMain.s_TcpServerServerLog.log("0", Log.LOG_LEV_MESSAGE, 1451, new StringBuffer().append("This is:").append(t.getName()).append(",Message:").append(e.getMessage())
					.append(" active theads count:").append(this.activeCount()).toString());

			e.printStackTrace();

			if (t instanceof ProcessThread)
			{
				ProcessThread pt = (ProcessThread) t;
				pt.m_PMT.addnewThread(pt);
			}

		}
		catch (Exception ee)
		{
			ee.printStackTrace();
		}

	}

}
