/*
 * Keeps the configured organizational units in a raw list of LDAPOU objects, which are looked up
 * and removed by OUID and written back out as XML elements.
 */
package dorvetix.ldap.ad;

import java.util.ArrayList;

import dorvetix.util.Util;

/**
 * The LDAP_OU_LIST of the configuration.
 */
public class LDAPOUList {
	public ArrayList ouList = new ArrayList();

	public LDAPOU findOUList(String OUID) {
		if (OUID == null) {
			return null;
		}
		// Linear scan that returns the first OU whose OUID equals the given one; a null OUID
		// matches nothing.
		for (int i = 0; i < ouList.size(); i++) {
			LDAPOU ou = (LDAPOU) ouList.get(i);
			if (OUID.equals(ou.OUID)) {
				return ou;
			}
		}
		return null;
	}

	public void delOU(String OUID) {
		LDAPOU ou = findOUList(OUID);
		// Repeats the lookup until none is left, so duplicate entries with the same OUID are all
		// removed.
		while (ou != null) {
			ouList.remove(ou);
			ou = findOUList(OUID);
		}
	}

	/**
	 * The OU elements inside LDAP_OU_LIST, each line starting with indent; read back by
	 * TMConfig (OUID, OUStr, OUDesc).
	 */
	public String getListXML(String indent) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < ouList.size(); i++) {
			LDAPOU ou = (LDAPOU) ouList.get(i);
			sb.append(indent).append("<OU>\r\n");
			// Null fields are written as empty elements and the text is escaped, so each OU yields
			// all three children.
			sb.append(indent).append("   <OUID>").append(Util.htmlspecialchars(ou.OUID == null ? "" : ou.OUID, false, false)).append("</OUID>\r\n");
			sb.append(indent).append("   <OUStr>").append(Util.htmlspecialchars(ou.OUStr == null ? "" : ou.OUStr, false, false)).append("</OUStr>\r\n");
			sb.append(indent).append("   <OUDesc>").append(Util.htmlspecialchars(ou.OUDesc == null ? "" : ou.OUDesc, false, false)).append("</OUDesc>\r\n");
			sb.append(indent).append("</OU>\r\n");
		}
		return sb.toString();
	}
}
