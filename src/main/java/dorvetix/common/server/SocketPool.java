/*
 * Queues accepted sockets and feeds them, oldest first, to idle Connection workers. SocketServer
 * adds sockets; run takes each one, blocks until a worker is free, then hands the socket over.
 */
package dorvetix.common.server;

import java.net.Socket;
import java.util.LinkedList;
import java.util.List;

public class SocketPool extends Thread{
	private static List pool = new LinkedList();
	private ConnectionPool connectionpool = null;
	private int socket_num = 0;
	private static int max_sockets = 128;
	
	public SocketPool(int size, ServerManager servermanager){
		if(size>0)
		    connectionpool = new ConnectionPool(size, servermanager);
	}
	
	public void addSocket(Socket socket) throws Exception{
		synchronized(pool){
			pool.add(socket);
			pool.notifyAll();
		}
	}
	
	public void run(){
		if(connectionpool == null)
			return;
	    while (!Controller.m_bEnd)
	    {
			Socket socket = null;
			synchronized(pool){
				while(pool.isEmpty()){
					try{
						pool.wait();
					}
					catch(InterruptedException e){
						e.printStackTrace();
					}
				}
				socket = (Socket) pool.remove(0);
			}
			// The connection pool is null when size was 0 or less, so run returns before taking any socket.
			Connection conn = connectionpool.getConnection();
			try{
				// run(Socket) returns once the handoff is made, so this loop can dispatch the next
				// socket while the worker services this one.
				conn.run(socket);
			}catch(Exception e){
				e.printStackTrace();
			}
	    }
	}
}
