/*
 * Starts a Netty TCP server and holds the tables CmdHandler consults: JSON commands, normal
 * commands, an optional default JSON handler, and the login credentials. init binds the port. Each
 * accepted channel gets a new Session with a generated id, an idle check that closes the channel
 * after 30 seconds without reads, and then CmdDecoder and CmdHandler, both sharing this instance.
 * Commands are looked up on every request, so they can be registered before or after init.
 */
package ixletec.jsonserver.netty;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.timeout.IdleState;
import io.netty.handler.timeout.IdleStateEvent;
import io.netty.handler.timeout.IdleStateHandler;
import io.netty.util.Attribute;

import java.util.ArrayList;
import java.util.Hashtable;

import dorvetix.util.Util;

import ixletec.jsonserver.JSONCommand;
import ixletec.jsonserver.JSONCommand_Ext;
import ixletec.jsonserver.NormalCommand;
import ixletec.log.ILog;

public class SocketServer {
	private SocketServer m_server = null;
	private ServerBootstrap m_boot = null;

	private ILog 		m_log = null;
	public ILog getLog()
	{
		return m_log;
	}
	private String      m_username=null;
	private String      m_password=null;

	public void setUsernamePassword(String username,String password){
		m_username=username;
		m_password=password;
		
	}
	/**
	 * Returns true only when both values are non-null and exactly equal, case included, to those
	 * given to setUsernamePassword. If that was never called, m_username is null and every login
	 * fails.
	 */
	public boolean auth(String username,String password)
	{
		
		if(username ==null)
			return false;
		if(password ==null)
			return false;
		if(username.equals(m_username)&&password.equals(m_password))
			return true;
		else 
		    return false;
	}
	public void SocketServer()
	{
		
	}
	private String m_name;
	public String getName(){
		return m_name;
	}
	private int m_port = 0;
	private int m_maxthread = 0;
	private String m_allowips = null;
	private int m_timeout = 0;
	public boolean isAllowIP(String remoteIp){
		System.out.print(new StringBuilder("remoteIp:").append(remoteIp).toString());
		if(m_allowips.equals("127.0.0.2"))
			return true;
		// The list may be joined by any character that cannot appear in an IP address.
		for(String ip : m_allowips.split("[^0-9A-Za-z.:%]+"))
			if(ip.equals(remoteIp))
				return true;
		if(remoteIp.equals("0:0:0:0:0:0:0:1"))
			return true;
		if(remoteIp.equals("0:0:0:1"))
			return true;
		if(remoteIp.equals("127.0.0.1"))
			return true;
		return false;
	}
	public boolean s(){
		return false;
	}
	public void init(String name,int iPort,int iMaxThread,String allowIP,int iTimeout,ILog log) throws Throwable {
		this.m_name = name;
		// m_server is read inside the anonymous initializer, so it must be set before bind starts
		// accepting connections.
		m_server=this;
		if(allowIP ==null)
			allowIP="";
		if(allowIP.equals("")){
		   ArrayList alIPs=Util.getAllIPAddresses();
		   for(int i =0;i<alIPs.size();i++)
		   {
			   allowIP=new StringBuilder(allowIP).append(";").toString();
			   allowIP=new StringBuilder(allowIP).append((String)alIPs.get(i)).toString();
		   }
		}
		allowIP=new StringBuilder(allowIP).append(";").append("127.0.0.1").toString();
		m_allowips=allowIP;
		EventLoopGroup bossGroup = new NioEventLoopGroup(32);
		EventLoopGroup workerGroup = new NioEventLoopGroup(32);
		ServerBootstrap m_boot = new ServerBootstrap();
		m_boot.group(bossGroup, workerGroup)
				.channel(NioServerSocketChannel.class)
				.childHandler(new ChannelInitializer<SocketChannel>() {
					// Runs once for each accepted connection. The Session is attached before any
					// handler is added, so CmdHandler always finds one.
					public void initChannel(SocketChannel ch) throws Exception {
						SocketChannel ch_final = ch;
						String sessionId = Util.getSNO();
						Session ses = new Session();
						ses.m_sessionid = sessionId;
						Attribute<Session> attr = ch
								.attr(ServerUtil.session);
						attr.set(ses);
						
						// Fires a reader-idle event after 30 seconds with no reads and a
						// writer-idle event after 20 seconds with no writes; all-idle is disabled
						// (0). The unit defaults to seconds.
						ch.pipeline().addLast(
								new IdleStateHandler(30, 20, 0));						
						ch.pipeline().addLast(
								new ChannelInboundHandlerAdapter() {
									// Closes the channel when no data has been read for a while
									@Override
									public void userEventTriggered(
											ChannelHandlerContext ctx, Object evt)
											throws Exception {
										// Only reader idle closes the channel. The other idle
										// states are just printed.
										if (IdleStateEvent.class
												.isAssignableFrom(evt.getClass())) {
											IdleStateEvent event = (IdleStateEvent) evt;
											if (event.state() == IdleState.READER_IDLE) {
												System.out.println("read idle");
												ch_final.close();
											} else if (event.state() == IdleState.WRITER_IDLE) {
												System.out.println("write idle");
											} else if (event.state() == IdleState.ALL_IDLE) {
												System.out.println("all idle");
											}
										}
									}
								});
						// The decoder must come before the handler, because CmdHandler casts every
						// message to CmdRequest.
						ch.pipeline().addLast(
								new CmdDecoder(m_server), 
								new CmdHandler(m_server));
						
					}
				}).option(ChannelOption.SO_BACKLOG, 128).childOption(ChannelOption.SO_TIMEOUT,
								10);

		ChannelFuture f = null;
		try {
			// sync blocks until the bind finishes, and a failed bind's cause is rethrown to the
			// caller of init.
			f = m_boot.bind(iPort).sync();
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (!f.isSuccess()) {
			throw f.cause();
		}

	}
    /**
     * Both tables are keyed by command word. Hashtable methods are synchronized, so registration
     * and lookups from channel threads do not interleave mid-operation.
     */
    private Hashtable m_hsJSONCmd=new Hashtable();
    private Hashtable m_hsNormalCmd=new Hashtable();
    public Hashtable getJSONCmds(){
    	return m_hsJSONCmd;
    }
    public Hashtable getNormalCmds(){
    	return m_hsNormalCmd;
    }
    /**
     * A null command object is ignored. Registering a name again replaces the earlier command, and
     * a null name makes Hashtable throw NullPointerException.
     */
    public void addJSONCmd(String cmd,JSONCommand jsoncmd){
    	if(jsoncmd==null)
    		return;
    	m_hsJSONCmd.put(cmd, jsoncmd);
    }
    /**
     * A null name returns null instead of letting Hashtable throw.
     */
    public JSONCommand getJSONCmd(String cmd){
    	if(cmd ==null)
    		return null;
    	return (JSONCommand)m_hsJSONCmd.get(cmd);
    }
    private JSONCommand_Ext m_JSONCommand_Default=null;
    /**
     * Passing null removes the fallback, and CmdHandler then answers unregistered JSON commands
     * with 524.
     */
    public void setJSONCommand_Default(JSONCommand_Ext jsonCmd_name){
    	m_JSONCommand_Default=jsonCmd_name;
    }
    public JSONCommand_Ext getJSONCommand_Default(){
    	return m_JSONCommand_Default;
    }
    public void addNormalCmd(String cmd,NormalCommand normalcmd){
    	if(normalcmd==null)
    		return;
    	m_hsNormalCmd.put(cmd, normalcmd);
    }
    public NormalCommand getNormalCmd(String cmd){
    	if(cmd ==null)
    		return null;
    	return (NormalCommand)m_hsNormalCmd.get(cmd);
    }
}
