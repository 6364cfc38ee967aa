/*
 * Compares two UserAccount objects by ModifyTime in milliseconds, with user names breaking ties.
 */
package dorvetix.util.comparator;

import java.util.Comparator;

import dorvetix.util.UserAccount;
import dorvetix.util.Util;

/**
 * Orders UserAccount objects by their modification time (ModifyTime), most recent first.
 */
public class UAModTimeComparator implements Comparator
{
	public int compare(Object o1, Object o2)
	{
		UserAccount ua1 = (UserAccount) o1;
		UserAccount ua2 = (UserAccount) o2;
		// A null ModifyTime counts as 0, so accounts without a time sort after every dated one.
		long l1 = ua1.ModifyTime == null ? 0 : ua1.ModifyTime.getTime();
		long l2 = ua2.ModifyTime == null ? 0 : ua2.ModifyTime.getTime();
		// Gives -1 when the first is newer (2000 against 1000) and avoids subtraction, so the long
		// values cannot overflow.
		if (l1 != l2)
			return l1 > l2 ? -1 : 1;
		return Util.nullToEmpty(ua1.username).compareToIgnoreCase(Util.nullToEmpty(ua2.username));
	}
}
