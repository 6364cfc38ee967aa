/*
 * Worker that waits on obj for a call passed in by runAction and runs it through
 * InterfaceCall.doAction. It stores the result in the call's m_iReturn, then puts itself back in
 * its ProcessMainThread's idle pool.
 */
package dorvetix.tcpserver;

public class ProcessThread extends Thread
{
	public int m_iNum = 0;

	public TcpServerCall m_PC = null;

	public ProcessMainThread m_PMT = null;

	public ProcessThread(ThreadGroup tg, String name,ProcessMainThread pmt)
	{
		super(tg, name);

		m_PMT = pmt;
	}

	Object obj = new Object();

	public void runAction(TcpServerCall pc)
	{

		synchronized (obj)
		{
			m_PC = pc;
			obj.notifyAll();
		}
	}

	public void run()
	{

		while (true)
		{

			try
			{
				synchronized (obj)
				{

					obj.wait(10000);

					// A timed-out wait with no call loops back without rejoining the pool. This
					// check also picks up a call whose notify came before the wait began.
					if (m_PC == null)
						continue;

					TcpServerCall pc = m_PC;
					m_PC = null;
					int iRet = InterfaceCall.doAction(pc.m_iCmdType, pc.m_sParam);
					pc.m_iReturn = iRet;
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}

			try
			{
				m_PMT.addFreeThread(this);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}

		}
	}

}
