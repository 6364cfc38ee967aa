/*
 * Registers one SocketServer per port, keyed by the port as a string, and run starts every server
 * registered up to that point. Ports of 0 or less are ignored, and so are ports already
 * registered, so the first registration for a port wins.
 */
package dorvetix.common.server;

import java.net.InetAddress;
import java.util.Enumeration;
import java.util.Hashtable;

public class SocketManager extends Thread{
	private Hashtable hs_socketserver = new Hashtable();
	private ServerManager servermanager = null;
	
	public SocketManager(ServerManager servermanager){
		this.servermanager = servermanager;
	}
	
	public void addSocketServer(InetAddress bind, int port, int maxthread, String allowIps) throws Exception{
		if(port <= 0){
			return ;
		}
		
		String str_port = String.valueOf(port);
		if(hs_socketserver.containsKey(str_port)){
			return ;
		}
		
		// Constructing the server does not bind the port; binding happens when run starts it.
		SocketServer ss = new SocketServer(servermanager, bind, port, maxthread, allowIps);
		hs_socketserver.put(str_port, ss);
	}
	
	public void subSocketServer(int port){
		
	}
	
	public void run(){
	    try
	    {
		    Enumeration xenum = hs_socketserver.elements();
			SocketServer socketserver = null;
			while(xenum.hasMoreElements()){
				socketserver = (SocketServer)xenum.nextElement();
				socketserver.start();
			}
	    }
	    catch(Exception e){
	        e.printStackTrace();
	    }
	}
}
