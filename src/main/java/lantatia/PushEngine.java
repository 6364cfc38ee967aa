/*
 * Queues push messages and delivers them on worker threads. addMessage appends to a list and wakes
 * the engine thread. When the list is empty, the run loop waits up to three seconds at a time;
 * otherwise it removes the oldest message and hands it to the thread pool as a PushRun. That job
 * calls sendMessage on PushServer's shared engine, which passes the message to each registered
 * client whose match_accept_type accepts the message type. init must run before start so that the
 * pool exists when the loop dispatches.
 */
package lantatia;

import java.util.ArrayList;

import dorvetix.threadpool.ThreadPool;

import lantatia.client2.Client2Interface;

import ixletec.log.ILog;

public class PushEngine extends Thread
{
	private static ILog m_log = null;
	private static int m_iMaxThread=5;
	
	private static ThreadPool m_ThreadPool = null;
	private ArrayList m_alMessage = new ArrayList();
	
	private ArrayList m_alClient2 = new ArrayList();
	
	public void init(int iMaxThread,ILog log)
	{
		m_iMaxThread = iMaxThread;
		// A zero or negative thread count falls back to five.
		if( m_iMaxThread <= 0 ) m_iMaxThread=5;
		m_log = log;
		
		m_ThreadPool = new ThreadPool("PushEngine",m_iMaxThread,false,m_log);
		m_ThreadPool.start();
	}
	
	public void initClient2()
	{
		int iCount = this.m_alClient2.size();
		Client2Interface c2i = null;
		for( int i=0 ; i< iCount ; ++ i )
		{
			c2i = (Client2Interface)m_alClient2.get(i);
			c2i.init();
		}
	}
	
	public int addMessage(PushMessage msg)
	{
		synchronized(this)
		{
			m_alMessage.add(msg);
			notifyAll();
		}
		return 0;
	}
	public int addClient2( Client2Interface c2 )
	{
		m_alClient2.add(c2);
		return 0;
	}
	/**
	 * Description: send the PushMessage object pm to all clients accepting its type
	 * @param pm : the PushMessage object
	 * @return int : always 0
	 */
	public int sendMessage( PushMessage pm )
	{
		
		int iSize = this.m_alClient2.size();
		for( int i=0 ; i< iSize ; ++ i )
		{
			Client2Interface c2i = (Client2Interface)this.m_alClient2.get(i);
			
			if( c2i.match_accept_type(pm.m_MsgType) )
			{
				c2i.send(pm.m_From,pm.m_To,pm);
			}
		}
		
		return 0;
	}
	
	public void run()
	{
		while( true )
		{
			try
			{
				while(true)
				{
					if( this.m_alMessage.size() <= 0 )
					{
						try
						{
							synchronized(this)
							{
								wait(3000);
							}
						}
						catch(Exception e)
						{
							e.printStackTrace();
						}
					}
					else
					{
						synchronized(this)
						{
							PushMessage pm = (PushMessage)this.m_alMessage.remove(0);
							PushRun pr = new PushRun( pm );
							m_ThreadPool.addThreadRun(pr);
						}
					}
				}
			}
			catch(Exception ee)
			{
				ee.printStackTrace();
			}
		}
	}
}
