/*
 * Holds one chat message, and XMPPLogAdmin maps each field to a t_xmppmsg column.
 */
package brataren.log;

import java.util.Date;

public class XMPPMsg {
	public	String m_username;
	public	String m_domain;
	public	String m_fromorto;
	public	String m_sessionid;
	public	int m_type;
	public  int m_bugnum;
	public  Date m_dtime;
	public	String m_text;
	public	String m_body;
	
}
