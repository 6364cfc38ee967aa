/*
 * Listens on one port, optionally bound to one address, and passes each accepted socket to its
 * SocketPool after an allow-list check. run starts the pool's dispatch thread before opening the
 * listening socket. It then accepts connections until the stop flag is set or the listening socket
 * is closed.
 */
package dorvetix.common.server;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import dorvetix.log.Log;
import dorvetix.web.MailMain;
import dorvetix.web.ServerConf;

public class SocketServer extends Thread{
	private int port = 80;  
	private InetAddress bind = null;
	private SocketPool socketpool = null;
	private ServerSocket serversocket;
	private String m_allowIps = "";
	
	public SocketServer(ServerManager servermanager, InetAddress bind, int port, int maxthread, String allowIps)throws Exception{
		this.port = port;
		m_allowIps = allowIps;
		
		socketpool = new SocketPool(maxthread, servermanager);
		
		try{
			this.port = port;
			this.bind = bind;
		}
		catch(Exception e){
		    MailMain.s_TcpServerServerLog.log("0",Log.LOG_LEV_MESSAGE, 13004, new StringBuffer("Tcpserver can't listen on:").append(port).append(" because that ").append(e.getMessage()).toString());
		}
	}
	
	public void setPort(int p){
		if(p <= 0){
			return ;
		}
		port = p;
	}
	
	public int getPort(){
		return port;
	}
	
	private boolean isAllowedIp(String remoteIp){
		String[] entries = m_allowIps.split("[^0-9A-Za-z.:%]+");
		for (int i = 0; i < entries.length; i++){
			if (entries[i].equalsIgnoreCase(remoteIp)){
				return true;
			}
		}
		return false;
	}
	
	public void run(){
		try{
		    socketpool.start();
			// With a bind address the listen backlog is set to 50; without one the server listens
			// on all local addresses.
			if(bind == null)
				serversocket = new ServerSocket(port);
			else
				serversocket = new ServerSocket(port, 50, bind);
			
			Socket sk = null;
			InetAddress ia = null;
			String remoteIp = null;
			boolean bAllowConnect = false;
			
			MailMain.s_TcpServerServerLog.log("0",Log.LOG_LEV_MESSAGE, 13005, new StringBuffer("Tcpserver success to start, listen on:").append(serversocket.getInetAddress().getHostAddress()).append(":").append(port).toString());
			
			while(!Controller.m_bEnd){
				sk = null;
				try{
				sk = serversocket.accept();
				ia = sk.getInetAddress();
				remoteIp = ia.getHostAddress();
				
				bAllowConnect = true;
				// An empty list allows every address.
				if (!m_allowIps.equals(""))
				{
				    if (!isAllowedIp(remoteIp)) {
				        bAllowConnect = false;
				        MailMain.s_TcpServerServerLog.log("0",Log.LOG_LEV_MESSAGE, 13006, new StringBuffer("Tcpserver forbid to accept connect from:").append(remoteIp).toString());
				    }
				}
				
				if (bAllowConnect)
				{
				    MailMain.s_TcpServerServerLog.log("0",Log.LOG_LEV_MESSAGE,130076, new StringBuffer("Tcpserver accept connect from:").append(remoteIp).toString());
				    // The configured timeout is in seconds and is multiplied by 1000 for the
				    // socket's millisecond read timeout.
				    sk.setSoTimeout(ServerConf.TCPSERVER_TIMEOUT*1000);
				    socketpool.addSocket(sk);
				}
				else 
				{
				    sk.close();
				}
				}
				catch(Exception e){
				    // A closed listening socket ends the loop through the outer catch; other
				    // failures drop only this connection. sk is null when accept itself failed,
				    // and the exception from closing it is ignored.
				    if(serversocket.isClosed())
				        throw e;
				    e.printStackTrace();
				    try{ sk.close(); }catch(Exception ex){}
				}
			}
		}
		catch(Exception e){
			e.printStackTrace();
		}
	}
}
