package dorvetix.ldap.ad;

/**
 * One organizational unit to import from LDAP/AD (LDAP_OU_LIST of the configuration).
 * OUStr is the search base; it may hold ^domain[0], ^domain[1], ... filled per domain.
 */
public class LDAPOU {
	/**
	 * OUID is the key findOUList and delOU match, with exact case.
	 */
	public String OUID = "";
	public String OUStr = "";
	public String OUDesc = "";
}
