package brataren.client.module;

/**
 * A module shown in the instant messaging client (a web page opened from the client's panel):
 * its name, url, icon (Base64 of the image file) and whether it is on and signs in by CAS.
 */
public class BrataRenModule {
	public String m_id = "";
	public String m_name = "";
	public String m_desc = "";
	public String m_url = "";
	/**
	 * An empty value means there is no icon, and showIcon then answers 404.
	 */
	public String m_icon = "";
	public boolean m_enable = true;
	public boolean m_cas = false;
	/**
	 * A new module counts as modified at the moment it is created.
	 */
	public long m_lModifyTime = System.currentTimeMillis();
}
