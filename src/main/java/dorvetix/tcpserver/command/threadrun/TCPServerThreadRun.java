/*
 * Runs one queued command on a pool worker by calling the static handler named by its type.
 */
package dorvetix.tcpserver.command.threadrun;

import dorvetix.tcpserver.command.AddMail;
import dorvetix.tcpserver.command.DelMail;
import dorvetix.tcpserver.command.ReadMail;
import dorvetix.tcpserver.command.SendMail;
import dorvetix.tcpserver.command.SyncPassword;
import dorvetix.threadpool.ThreadRun;

/**
 * 在线程池里执行一条tcpserver命令
 */
public class TCPServerThreadRun implements ThreadRun
{
	private ParamStrCmdObj m_psco = null;

	public TCPServerThreadRun(ParamStrCmdObj psco)
	{
		m_psco = psco;
	}

	public String getKey()
	{
		// The key is the type and parameter string joined by ':'.
		return m_psco.m_type + ":" + m_psco.m_paramstr;
	}

	public boolean isSameName(ThreadRun tr)
	{
		// Never marks another task as conflicting, so commands with the same key may run at once.
		return false;
	}

	public boolean compare(ThreadRun tr)
	{
		// Never reports a duplicate, so drop-same queuing would never drop these tasks.
		return false;
	}

	public void run()
	{
		String type = m_psco.m_type;
		// An unknown type does nothing.
		if("addmail".equals(type))
			AddMail.addMail(m_psco.m_paramstr);
		else if("delmail".equals(type))
			DelMail.delMail(m_psco.m_paramstr);
		else if("readmail".equals(type))
			ReadMail.readMail(m_psco.m_paramstr);
		else if("sendmail".equals(type))
			SendMail.sendMail(m_psco.m_paramstr);
		else if("syncpassword".equals(type))
			SyncPassword.syncPassword(m_psco.m_paramstr);
	}
}
