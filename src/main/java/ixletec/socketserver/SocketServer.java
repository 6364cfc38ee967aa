/*
 * Accepts TCP connections on a port, optionally bound to one local address, and passes each
 * allowed socket, with a read timeout set, to a SocketPool. A non-empty allow list rejects any
 * client whose address is not in it as a whole entry. Log messages are written in Chinese or
 * English depending on ServerConf.i_LOG_LANGUAGE.
 */
package ixletec.socketserver;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import dorvetix.util.ExceptionUtil;
import dorvetix.util.TMConfig;
import dorvetix.web.ServerConf;

import ixletec.log.ILog;

public class SocketServer extends Thread 
{
	private int port = 80;
	
	private InetAddress bind = null;
	
	private SocketPool socketpool = null;

	private ServerSocket serversocket;
	
	private String m_allowIps = null;//允许访问的Ip列表
	
	/**
	 * Read timeout in seconds; run() multiplies it by 1000 for setSoTimeout, so 5 gives 5000 ms.
	 */
	private int m_iTimeout = 5;//s
	
	private ILog m_log = null;
	
	/**
	 * 构造方法
	 * 
	 * @param port
	 */
	public SocketServer(ServerManager servermanager,
								InetAddress bind,int port,int maxthread,String allowIps,int iSkTimeout,ILog log) throws Exception
	{
		
		this.m_log = log;
		this.m_iTimeout = iSkTimeout;
		this.port = port;
		
		m_allowIps = allowIps;
		this.socketpool  = new SocketPool(maxthread,servermanager);
		try
		{
			this.port = port;
			this.bind = bind;
		}catch(Exception e)
		{
			if(this.m_log != null)
			{
				if(ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE)
					m_log.log("0", 2, 13004,"Socket服务不能监听:"+ port + " 具体原因为："+ExceptionUtil.getStackTrace(e));
				else
					m_log.log("0", 2, 13004,"SocketServer can't listen on:"+ port + " because that "+ExceptionUtil.getStackTrace(e));
			}
		}
	}

	
	/*
	 *@指定服务端口
	 */
	public void setPort(int p)
	{
		// Non-positive values are ignored and the previous port is kept; a change only matters
		// before run() opens the server socket.
		if(p <= 0)
			return;
		
		this.port = p;
	}
	
	/*
	 *@获得服务端口
	 */
	public int getPort()
	{
		return port;
	}
	
	private static boolean containsIp(String list, String ip)
	{
		if(ip == null || ip.length() == 0)
			return false;
		
		int from = 0;
		int idx;
		while((idx = list.indexOf(ip, from)) != -1)
		{
			int end = idx + ip.length();
			boolean startOk = idx == 0 || !isIpChar(list.charAt(idx - 1));
			boolean endOk = end == list.length() || !isIpChar(list.charAt(end));
			if(startOk && endOk)
				return true;
			from = idx + 1;
		}
		return false;
	}
	
	private static boolean isIpChar(char c)
	{
		return Character.isLetterOrDigit(c) || c == '.' || c == ':' || c == '%';
	}
	
	
	@Override
	public void run() 
	{
		try
		{
			
			this.socketpool.start();
		
			// A null bind address listens on all local interfaces; otherwise the backlog is fixed
			// at 50.
			if(this.bind == null)
			{
				serversocket = new ServerSocket(port);
			}else{
				serversocket = new ServerSocket(port,50,bind);
			}
			
			Socket sk = null;
				
		
			if(this.m_log != null)
			{

				if(ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE)
					m_log.log("0", 2, 13005,"Socket服务成功启动，监听端口为:"+serversocket.getInetAddress().getHostAddress()+":"+port);
				else
					m_log.log("0", 2, 13005,"SocketServer success to start, listen on:"+serversocket.getInetAddress().getHostAddress()+":"+port);
			}
			
			while (true) 
			{
				
				sk = null;
				try
				{
				sk = serversocket.accept();
				InetAddress ia = sk.getInetAddress();
				
				String remoteIp = ia.getHostAddress();
				
				boolean bAllowConnect = true;
				// A null or empty allow list turns the address check off, and every client is
				// accepted.
				if(this.m_allowIps != null && !this.m_allowIps.equals(""))
				{
					if(!containsIp(m_allowIps, remoteIp))
					{
						bAllowConnect = false;
						if(this.m_log != null)
						{
							if(ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE)
								m_log.log("0", 2, 13006,"SocketServer 禁止接收这些连接:"+remoteIp);
							else
								m_log.log("0", 2, 13006,"SocketServer forbid to accept connect from:"+remoteIp);
						}
					}
				}
				
				
				if(bAllowConnect)
				{

					if(this.m_log != null)
					{
						if(ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE)
							m_log.log("0", 2, 13076,"Socket服务接收来自:"+remoteIp+"的请求");
						else
							m_log.log("0", 2, 13076,"SocketServer accept connect from:"+remoteIp);
					}
					
					
					sk.setSoTimeout(m_iTimeout*1000);
					this.socketpool.addSocket(sk);
				}else
					sk.close();
				}catch(Exception e)
				{
					// Once the server socket is closed, accept keeps failing, so the exception is
					// rethrown to end the loop. Other errors close only the current socket, which
					// is null if accept itself failed, and the loop keeps accepting.
					if(serversocket.isClosed())
						throw e;
					e.printStackTrace();
					try{ sk.close(); }catch(Exception ex){}
				}
			}
		
		}catch(Exception e)
		{
			
			// A failure at bind time, or once the server socket is closed, ends the accept loop for
			// good and is only logged.
			System.out.println("socketserver fail to start serversocket(port:"+port+")");
			e.printStackTrace();
			if(this.m_log != null)
			{
				m_log.log("0", 1, 13231,"socketserver fail to start serversocket(port:"+port+")");
				m_log.log("0", 1, 13232,e);
			}
		}
	}
}
