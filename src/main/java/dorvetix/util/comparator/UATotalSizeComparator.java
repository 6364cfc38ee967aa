package dorvetix.util.comparator;

import java.util.Comparator;

import dorvetix.util.UserAccount;
import dorvetix.util.Util;

/**
 * Orders UserAccount objects by mailbox size (max_mailbox_size), largest first; a negative size
 * (no limit) counts as the largest. Equal sizes are ordered by user name.
 */
public class UATotalSizeComparator implements Comparator
{
	public int compare(Object o1, Object o2)
	{
		UserAccount ua1 = (UserAccount) o1;
		UserAccount ua2 = (UserAccount) o2;
		// A negative size (unlimited) is mapped to Long.MAX_VALUE, so -1 sorts ahead of 102400.
		// Two unlimited accounts tie and go to the name check.
		long l1 = ua1.max_mailbox_size < 0 ? Long.MAX_VALUE : ua1.max_mailbox_size;
		long l2 = ua2.max_mailbox_size < 0 ? Long.MAX_VALUE : ua2.max_mailbox_size;
		// Larger first. Compared rather than subtracted, so there is no overflow.
		if (l1 != l2)
			return l1 > l2 ? -1 : 1;
		return Util.nullToEmpty(ua1.username).compareToIgnoreCase(Util.nullToEmpty(ua2.username));
	}
}
