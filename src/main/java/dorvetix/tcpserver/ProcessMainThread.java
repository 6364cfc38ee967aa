/*
 * Dispatches queued TcpServerCall objects to a pool of ProcessThread workers. run starts
 * TCPSERVER_MAX_THREADS workers, then loops forever. Each pass takes the oldest queued call and
 * the first idle worker, and hands the call over with runAction. Both lists are guarded by their
 * own monitors and waited on with a 10-second timeout. Workers rejoin the pool through
 * addFreeThread, and addnewThread starts a replacement for a worker that died.
 */
package dorvetix.tcpserver;

import java.util.ArrayList;

import dorvetix.log.Log;
import dorvetix.web.MailMain;
import dorvetix.web.ServerConf;

public class ProcessMainThread extends Thread { 

  /**
   * Holds idle workers only; a worker leaves it while it runs a call and is added back by
   * addFreeThread.
   */
  private ArrayList m_alThreadPool = new ArrayList();

  Object obj = new Object();
  int	iThreadNum = 0;

  ProcessThreadGroup ptg= new ProcessThreadGroup("tcpserver_group");

  public void run() {

	  ProcessThread pt=null;

	  TcpServerCall pc = null;

	  synchronized (m_alThreadPool){
		  for (int i=0;i<ServerConf.TCPSERVER_MAX_THREADS;i++){
			  pt  = new  ProcessThread(ptg,  "tcpserver.ProcessThread_" +iThreadNum,this);
			  pt.m_iNum=iThreadNum;
			  iThreadNum++;
			  pt.start();
			  m_alThreadPool.add(pt);
		  }
	  }

	  while (true){

		  try
		  {

			  while (true){

				  synchronized (TcpServerProcessCommand.m_alTcpServerCall){
					  if (TcpServerProcessCommand.m_alTcpServerCall.size() == 0)
					  {
						  TcpServerProcessCommand.m_alTcpServerCall.wait(10000);
					  }

					  // The wait can end by timeout with nothing queued, so the size is checked
					  // again before removing.
					  if (TcpServerProcessCommand.m_alTcpServerCall.size() == 0)
						  continue;

					  pc = (TcpServerCall) TcpServerProcessCommand.m_alTcpServerCall.remove(0);
				  }
				  pt=null;

				  while (true){

					  synchronized (m_alThreadPool){

						  if (m_alThreadPool.size() == 0)
						  {
							  m_alThreadPool.wait(10000);
						  }

						  if (m_alThreadPool.size() == 0)
							  continue;

						  pt = (ProcessThread) m_alThreadPool.remove(0);

						  if (pt != null)
						  {
							  // A dead worker is logged and dropped without a replacement here,
							  // and the loop tries the next one.
							  if (!pt.isAlive())
							  {
								  MailMain.s_TcpServerServerLog.log("0", Log.LOG_LEV_MESSAGE, 1450,
										  "ProcessMainThread 10  pt.m_iNum" + pt.m_iNum + " is die");
								  continue;
							  }
							  else
								  break;
						  }

					  }
				  }

				  if (pt != null)
				  {
					  pt.runAction(pc);
				  }
			  }
		  }
		  catch (Exception e)
		  {
			  e.printStackTrace();
		  }
	  }
  }

  public void addFreeThread(Thread t)
  {
	  ProcessThread pt = (ProcessThread)t;

	  synchronized (m_alThreadPool)
	  {

		  m_alThreadPool.add(pt);

		  m_alThreadPool.notifyAll();
	  }
	 
  }

  public void addnewThreadx()
  {
	  addnewThread(null);
  }
//Thread和它的子线程池断开连接，新开一个线程。
  public void addnewThread(Thread tOld)
  {
	  ProcessThread pt = null;

	  synchronized (m_alThreadPool)
	  {
		  // The block after this if always runs, so a new worker is started even when tOld is
		  // null, as from addnewThreadx.
		  if (tOld!=null)
			  m_alThreadPool.remove(tOld);
		  {
			  iThreadNum++;
			  pt  = new  ProcessThread(ptg,  "tcpserver.ProcessThread_" +iThreadNum,this);
			  pt.m_iNum=iThreadNum;
			  pt.setName("tcpserver.ProcessThread_" +iThreadNum);
			  pt.start();

			  m_alThreadPool.add(pt);
		  }
	  }

  }


}
