/*
 * A queued command: its name and raw parameter string.
 */
package dorvetix.tcpserver.command.threadrun;

/**
 * 一条排队的tcpserver命令：m_type为命令名，m_paramstr为命令参数
 */
public class ParamStrCmdObj
{
	public String m_type = null;
	public String m_paramstr = null;
}
