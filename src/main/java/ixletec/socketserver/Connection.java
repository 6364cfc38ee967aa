/*
 * A pooled worker thread that sleeps until run(Socket) hands it a socket, passes that socket to
 * ServerManager.servic, closes it, returns itself to the ConnectionPool and then waits for the
 * next one.
 */
package ixletec.socketserver;

import java.io.IOException;
import java.net.Socket;

import ixletec.safethread.SafeThread;

public class Connection extends SafeThread
{
	private ServerManager servermanager = null;
	
	private Socket socket = null;
	
	private ConnectionPool pool = null;
	
	private boolean shouldRun = false;
	
	
	public Connection(ServerManager sm,ConnectionPool pool)
	{
		this.servermanager = sm;
		this.pool = pool;
	}
	
	
	/**
	 * 分配并初始化。
	 * 
	 * @param socket
	 * @throws IOException
	 */
	public synchronized void run(Socket socket)
			throws IOException
	{
		// Setting shouldRun and calling notifyAll under this monitor wakes the wait loop in run();
		// the method is already synchronized on this, so this block simply reenters the same lock.
		synchronized (this)
		{
			this.socket = socket;
			this.shouldRun = true;
			this.notifyAll();
		}
	}


	@Override
	public void run() 
	{
		while (true)
		{
			try
			{
				// The monitor stays held while servic runs, so a run(Socket) call on this
				// connection blocks until the current socket has been served.
				synchronized (this)
				{
					//如果不可运行，则等待
					while (!shouldRun)
					{
						this.wait();
					}

					try
					{								
						this.servermanager.servic(socket);
					} catch (Exception e)
					{
						// 流处理异常
						e.printStackTrace();
					}
		                  
					// Cleared before the lock is released, so the loop waits again instead of
					// serving the same socket twice.
					shouldRun = false;
				}
			}catch(Exception ee)
			{
				ee.printStackTrace();
			}
			
			try
			{
				socket.close();
			} catch (Exception e)
			{
				// 流处理异常
				e.printStackTrace();
			}
								
			this.pool.returnConnection(this);	//归还此连接到池中
		}
	}

}
