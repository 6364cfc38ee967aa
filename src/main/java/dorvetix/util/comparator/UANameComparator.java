/*
 * Compares two UserAccount objects by casting both, so sorting a list that holds anything else
 * throws ClassCastException.
 */
package dorvetix.util.comparator;

import java.util.Comparator;

import dorvetix.util.UserAccount;
import dorvetix.util.Util;

/**
 * Orders UserAccount objects by user name (case-insensitive), then by domain.
 */
public class UANameComparator implements Comparator
{
	public int compare(Object o1, Object o2)
	{
		UserAccount ua1 = (UserAccount) o1;
		UserAccount ua2 = (UserAccount) o2;
		// Null names count as empty and sort first; "Bob" and "bob" tie here, so the domain
		// decides their order.
		int i = Util.nullToEmpty(ua1.username).compareToIgnoreCase(Util.nullToEmpty(ua2.username));
		if (i != 0)
			return i;
		return Util.nullToEmpty(ua1.m_domain).compareToIgnoreCase(Util.nullToEmpty(ua2.m_domain));
	}
}
