package dorvetix.tcpserver;

/**
 * One command line of the tcpserver's line protocol ("*<type>\t<param>"): the command type, its
 * parameter string, and the return code of the call.
 */
public class TcpServerCall
{
	/**
	 * This is a plain holder: every field is public and set by the caller.
	 */
	public int m_iCmdType = 0;
	public String m_sParam = null;
	public int m_iReturn = 0;
}
