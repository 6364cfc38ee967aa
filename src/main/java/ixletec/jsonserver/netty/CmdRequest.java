/*
 * A decoded request: the command line text, plus body bytes that cmdjson parses as JSON.
 */
package ixletec.jsonserver.netty;

public class CmdRequest {
	public String m_cmd;
	public byte[] m_data;
}
