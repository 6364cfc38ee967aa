/*
 * Keeps one SocketServer per port, keyed by the port number as text, and starts them all when this
 * thread runs.
 */
package ixletec.socketserver;

import java.net.InetAddress;
import java.util.Enumeration;
import java.util.Hashtable;

import ixletec.log.ILog;

/**
 * 每个端口一个SocketServer，run()启动所有已添加的SocketServer
 */
public class SocketManager extends Thread{
	private Hashtable hs_socketserver = new Hashtable();
	private ServerManager servermanager = null;

	public SocketManager(ServerManager servermanager){
		this.servermanager = servermanager;
	}

	/**
	 * A port of 0 or less is skipped silently. A port already added is also skipped: adding 8080
	 * twice keeps the first server's settings. Only servers added before run are started.
	 */
	public void addSocketServer(InetAddress bind, int port, int maxthread, String allowIps, int iTimeout, ILog log) throws Exception{
		if(port <= 0){
			return ;
		}
		String str_port = String.valueOf(port);
		if(hs_socketserver.containsKey(str_port)){
			return ;
		}
		SocketServer ss = new SocketServer(servermanager, bind, port, maxthread, allowIps, iTimeout, log);
		hs_socketserver.put(str_port, ss);
	}

	/**
	 * Starts the servers in the Hashtable's enumeration order.
	 */
	public void run(){
		Enumeration xenum = hs_socketserver.elements();
		while(xenum.hasMoreElements()){
			((SocketServer)xenum.nextElement()).start();
		}
	}
}
