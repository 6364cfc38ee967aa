package dorvetix.util;

/**
 * One entry of a black, white or scored list (see BWAddressList). addrtype is "ip", "address",
 * "domain" or "network"; only the field matching the type carries the value (network entries
 * use network_ip and network_netmask). The other fields are the optional attributes of the
 * element in the list file; a null attribute is not written back.
 */
public class BWAddress
{
	/**
	 * The type fields start empty and the optional attributes start null. This way only attributes
	 * that were set get written back.
	 */
	public String id = null;
	public String addrtype = "";
	public String ip = "";
	public String address = "";
	public String domain = "";
	public String network_ip = "";
	public String network_netmask = "";
	public float score = 0;
	public String dnstype = null;
	public String subtest = null;
	public String pcre = null;
	public String contentrbltype = null;
	public String desc = null;

	public BWAddress()
	{
	}
}
