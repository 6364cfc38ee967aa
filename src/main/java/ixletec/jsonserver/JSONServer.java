package ixletec.jsonserver;

import java.util.Hashtable;

import ixletec.jsonserver.defaultcmd.GetRealAlarm;
import ixletec.jsonserver.defaultcmd.GetRealAlarmNum;
import ixletec.jsonserver.defaultcmd.JavaInfo;
import ixletec.jsonserver.defaultcmd.MemoryNotEnoughCheck;
import ixletec.log.ILog;
import ixletec.socketserver.ServerManager;
import ixletec.socketserver.SocketManager;
import ixletec.socketserver.command.ProcessCommand;

/**
 * JSONServer
 * 
 * 分析数据，并且处理
*/
public class JSONServer {
	/**
	 * SocketServer 的句柄
	 * */
	public ServerManager m_servermanager = new ServerManager();
	
	/**
	 * SocketManager句柄
	 * */
	public SocketManager m_socketmanager = null;
	
	/**
	 * ProcessCommand句柄
	 * */
	public ProcessCommand m_process = null;
	
	/**
	 * 日志句柄
	 * */
	public ILog m_log = null;
	
	/**
	 * 欢迎信息
	 * */
	public String m_Welcome = "";
	
	/**
	 * 默认用户名
	 * */
	public String m_loginUsername = null;
	/**
	 * 默认密码
	 * */
	public String m_loginPassword = null;
	
	/**
	 * 已登记的JSON命令
	 * */
	private Hashtable m_hsJSONCmd = new Hashtable();
	/**
	 * 添加新的json命令
	 * @param cmd json命令名
	 * @param jsoncmd json命令的处理对象
	 * */
	public void addJSONCmd(String cmd, JSONCommand jsoncmd){
		// A null handler is ignored. A name that is already registered is overwritten. A null name
		// makes Hashtable throw NullPointerException.
		if(jsoncmd == null) return;
		m_hsJSONCmd.put(cmd, jsoncmd);
	}
	
	/**
	 * 通过命令名得到命符处理类对象
	 * @param cmd 命令名
	 * @return 命令处理类对象
	 * */
	public JSONCommand getJSONCmd(String cmd){
		// A null name returns null instead of letting Hashtable throw.
		if(cmd == null) return null;
		return (JSONCommand)m_hsJSONCmd.get(cmd);
	}
	
	/**
	 * 普通命令Hashtable
	 * */
	private Hashtable m_hsNormalCmd = new Hashtable();

	/**
	 * 添加普通命令
	 * @param cmd 普通命名
	 * @param normalcmd 普通命令的处理对象
	 * */
	public void addNormalCmd(String cmd, NormalCommand normalcmd){
		// Same rules as addJSONCmd: a null handler is ignored and a duplicate name replaces the
		// earlier one.
		if(normalcmd == null) return;
		m_hsNormalCmd.put(cmd, normalcmd);
	}
	
	/**
	 * 得到普通命令的处理类对象
	 * @param cmd 命令名
	 * @return 命令处理类对象
	 * */
	public NormalCommand getNormalCmd(String cmd){
		if(cmd == null) return null;
		return (NormalCommand)m_hsNormalCmd.get(cmd);
	}

	// #################################################################
	// constructor
	// #################################################################

	/**
	 * 构造函数
	 * */
	public JSONServer(String welcome){
		// If welcome is null, connections are greeted with "Welcome to JSONServer" instead.
		m_Welcome = welcome;
	}
	
	/**
	 * 初始化
	 * @param iPort 监听端口
	 * @param iMaxThread 最大连接数
	 * @param allowIP 允许连接IP段
	 * @param iTimeout 超时时间
	 * @param log 日志处理
	 * @param loginUsername 登录用户名
	 * @param loginPassword 登录密码
	 * */
	public void init(int iPort, int iMaxThread, String allowIP, int iTimeout, ILog log,String loginUsername, String loginPassword) throws Exception
	{
		// A null loginUsername turns off the login requirement. In that case every "login" attempt
		// fails with 522, because the comparison is against null.
		m_loginUsername = loginUsername;
		m_loginPassword = loginPassword;
		m_log = log;
		m_process = new ProcessCommand_JSONServer();
		((ProcessCommand_JSONServer)m_process).m_JSONServer = this;
		m_servermanager.m_PC = m_process;
		m_socketmanager = new SocketManager(m_servermanager);
		m_socketmanager.addSocketServer(null, iPort, iMaxThread, allowIP, iTimeout, m_log);
		// Clients are accepted from this point, before the default commands below are registered.
		// A very early request can find no handler.
		m_socketmanager.start();
		
		//初始化一些默认命令
		//命令：MemoryNotEnough,用于检查系统内存不足
		MemoryNotEnoughCheck mnec = new MemoryNotEnoughCheck();
		// The defaults overwrite same-named commands added before init. Commands added after init
		// replace the defaults.
		addNormalCmd(MemoryNotEnoughCheck.m_CmdName, mnec);
		
		//命令：JavaInfo，用于检查java基本信息
		JavaInfo ji = new JavaInfo();
		addNormalCmd(JavaInfo.m_CmdName, ji);
		
		//json命令：GetRealAlarm,用于取得实时报警信息
		GetRealAlarm gra = new GetRealAlarm();
		addJSONCmd(GetRealAlarm.m_CmdName, gra);
		
		//json命令：GetRealAlarmNum，取报警数
		GetRealAlarmNum gran = new GetRealAlarmNum();
		addJSONCmd(GetRealAlarmNum.m_CmdName, gran);
	}
}
