/*
 * Per-connection state attached to each channel. CmdHandler reads m_state to decide whether
 * commands needing login are allowed.
 */
package ixletec.jsonserver.netty;

public class Session {
	public String m_sessionid;
	public int m_readlen = 0;
	public CmdRequest m_cq = null;

	public static final int STATE_INIT = 0;
	public static final int STATE_AUTH = 1;
	public static final int STATE_CLOSE = 2;
	public int m_state = STATE_INIT;
}
