package dorvetix.util;

/**
 * A mail address split into its display name and its address (local@domain).
 */
public class FullMailAddress
{
	public String m_sName = "";
	public String m_sAddress = "";

	public FullMailAddress()
	{
	}

	public FullMailAddress(String name, String address)
	{
		m_sName = name;
		m_sAddress = address;
	}

	public String toString()
	{
		// Without a display name only the bare address is returned, with no quotes or angle
		// brackets.
		if (m_sName == null || m_sName.length() == 0)
			return m_sAddress;
		return "\"" + m_sName + "\" <" + m_sAddress + ">";
	}
}
