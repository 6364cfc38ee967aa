/*
 * A pooled worker thread that sleeps until run(Socket) hands it a socket. It then services the
 * socket through ServerManager, closes it and returns itself to its ConnectionPool. The socket and
 * shouldRun fields are the handoff state, guarded by this object's monitor.
 */
package dorvetix.common.server;

import java.io.IOException;
import java.net.Socket;

public class Connection extends Thread{
	private ServerManager servermanager =  null;
	private Socket socket = null;
	private ConnectionPool pool = null;
	private boolean shouldRun = false;
	
	public Connection(ServerManager sm, ConnectionPool pool){
		this.servermanager = sm;
		this.pool = pool;
	}
	/**
	 * The worker holds this monitor while servicing, so a handoff blocks until the worker is back
	 * in wait.
	 */
	public synchronized void run(Socket socket) throws IOException{
		synchronized(this){
			this.socket = socket;
			this.shouldRun = true;
			this.notifyAll();
		}
	}
	
	public void run(){
	    while (!Controller.m_bEnd)
	    {
	        try{
	            synchronized(this){
	                // A loop guards the wait, so after a spurious wakeup the worker waits again
	                // until a socket has been handed to it.
	                while (!shouldRun)
	                    wait();
	                
	                try{
	                    servermanager.servic(socket);
	                }
	                catch(Exception e){
	                    e.printStackTrace();
	                }
	                    try{
	                        socket.close();
	                    }
	                    catch(Exception e){
	                        e.printStackTrace();
	                    }
	                    
	                    // The worker rejoins the pool and clears shouldRun while still holding the
	                    // lock. A caller that takes it from the pool therefore blocks in
	                    // run(Socket) until the worker waits again, so the new socket is not lost.
	                    pool.returnConnection(this);
	                    shouldRun = false;
	            }
	        }
	        catch(Exception ee){
	            ee.printStackTrace();
	        }
	    }
	}
}
