/*
 * Queues accepted sockets and hands them out on its own thread. addSocket appends a socket and
 * wakes the thread. run takes the oldest socket and gives it to a connection from a ConnectionPool
 * of the given size.
 */
package ixletec.socketserver;

import java.net.Socket;
import java.util.LinkedList;
import java.util.List;

/**
 * 接入的socket排队，每个交给一个空闲的Connection
 */
public class SocketPool extends Thread{
	private List pool = new LinkedList();
	private ConnectionPool connectionpool = null;

	public SocketPool(int size, ServerManager servermanager){
		connectionpool = new ConnectionPool(size, servermanager);
	}

	public void addSocket(Socket socket) throws Exception{
		synchronized(pool){
			pool.add(socket);
			pool.notifyAll();
		}
	}

	public void run(){
		while (true){
			Socket socket = null;
			synchronized(pool){
				while(pool.isEmpty()){
					try{
						pool.wait();
					}catch(InterruptedException e){
						// An interrupt while waiting ends the thread, and sockets still queued are
						// left unserved.
						return;
					}
				}
				socket = (Socket) pool.remove(0);
			}
			try{
				connectionpool.getConnection().run(socket);
			}catch(Exception e){
				e.printStackTrace();
			}
		}
	}
}
