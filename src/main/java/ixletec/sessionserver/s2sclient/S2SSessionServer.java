/*
 * Address and port of one peer session server to connect to.
 */
package ixletec.sessionserver.s2sclient;

public class S2SSessionServer {
	public String m_ip = null;
	public int m_port = 0;
}
