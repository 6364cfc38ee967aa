/*
 * Holds one session's settings, such as encoding, language, style and remote address, and stamps
 * its creation time as the last update.
 */
package ixletec.sessionserver.session;

public class SSSession 
{
	public long m_lTimeout = 0;

	public long m_lLastUpdate;
	
	public String session_id = null;
	
	public String encoding = null;
	
	public String lang = null;
	
	public String accept_language = null;
	
	public boolean bNormalAjax = false;

	public String style_path = "";
	
	public String style = "traditional";
	
	public String Remote_addr = "";
	
	public SSSession()
	{
		m_lLastUpdate = System.currentTimeMillis();
	}
}
