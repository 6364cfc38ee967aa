/*
 * Wraps one PushMessage as a thread-pool job whose run delivers it through PushServer's shared
 * engine. Its key joins the message type and the recipient with a colon.
 */
package lantatia;

import dorvetix.threadpool.ThreadRun;

public class PushRun implements ThreadRun
{
	PushMessage m_pm=null;
	public PushRun(PushMessage pm)
	{
		m_pm = pm; 
	}
	public boolean compare(ThreadRun tr)
	{
		return false;
	}
	public boolean isSameName(ThreadRun tr)
	{
		return false;
	}
	public String getKey()
	{
		return m_pm.m_MsgType+":"+m_pm.m_To;
	}

	public void run()
	{
		PushServer.m_PushEngine.sendMessage(this.m_pm);
	}
}
