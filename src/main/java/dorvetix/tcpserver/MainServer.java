/*
 * Starts the in-process command server: a worker pool sized from configuration, then a JSON server
 * with five named command handlers listening on the configured port. The pool is created and
 * started first and is kept in a static field, as is the JSON server. Startup failures are printed
 * and logged rather than thrown.
 */
package dorvetix.tcpserver;

import dorvetix.tcpserver.command.AddMail;
import dorvetix.tcpserver.command.DelMail;
import dorvetix.tcpserver.command.ReadMail;
import dorvetix.tcpserver.command.SendMail;
import dorvetix.tcpserver.command.SyncPassword;
import dorvetix.threadpool.ThreadPool;
import dorvetix.web.MailMain;
import dorvetix.web.ServerConf;
import ixletec.jsonserver.JSONServer;

/**
 * web程序内的tcpserver：JSONServer接收addmail、delmail、readmail、sendmail、syncpassword命令，
 * 命令排入m_ThreadPool后由TCPServerThreadRun执行
 */
public class MainServer
{
	public static ThreadPool m_ThreadPool = null;

	public static JSONServer m_JSONServer = null;

	public static void main(String[] args)
	{
		// Uses 5 threads when the configuration object is missing or holds zero or a negative
		// count.
		int iTPNum = MailMain.m_tmc == null ? 5 : MailMain.m_tmc.TCPSERVER_CLIENT_MAX_THREADS;
		if(iTPNum <= 0) iTPNum = 5;
		// With bDropSame false, this pool queues every task it is given, even one matching a
		// waiting task.
		m_ThreadPool = new ThreadPool("TcpServer", iTPNum, false, MailMain.s_TcpServerServerLog);
		m_ThreadPool.start();

		// Each command name is bound to its handler object; a name must be added before init for
		// the server to recognise it.
		m_JSONServer = new JSONServer("tcpserver JSONServer");
		m_JSONServer.addJSONCmd("addmail", new AddMail());
		m_JSONServer.addJSONCmd("delmail", new DelMail());
		m_JSONServer.addJSONCmd("readmail", new ReadMail());
		m_JSONServer.addJSONCmd("sendmail", new SendMail());
		m_JSONServer.addJSONCmd("syncpassword", new SyncPassword());
		try
		{
			// Port, thread limit, allowed IPs and timeout all come from ServerConf.
			m_JSONServer.init(ServerConf.TCPSERVER_PORT, ServerConf.TCPSERVER_MAX_THREADS, ServerConf.TCPSERVER_ALLOW_IP,
					ServerConf.TCPSERVER_TIMEOUT, MailMain.s_TcpServerServerLog, null, null);
		}
		catch(Exception e)
		{
			// An init failure leaves m_JSONServer created but not listening, while the thread pool
			// is already running.
			e.printStackTrace();
			if(MailMain.s_TcpServerServerLog != null)
				MailMain.s_TcpServerServerLog.log("0", 1, 1452, e);
		}
	}
}
