package dorvetix.util.comparator;

import java.io.File;
import java.util.Comparator;

/**
 * Orders File objects by last-modified time, oldest first (so queued files are handled in the
 * order they were written); equal times by name.
 */
public class FileModifiedTimeComparator implements Comparator
{
	public int compare(Object o1, Object o2)
	{
		File f1 = (File) o1;
		File f2 = (File) o2;
		long l1 = f1.lastModified();
		long l2 = f2.lastModified();
		// Compared rather than subtracted, so the long difference cannot overflow an int. A
		// missing file has time 0 and comes first.
		if (l1 != l2)
			return l1 < l2 ? -1 : 1;
		// Equal times fall back to the name, so the order does not depend on the input order.
		return f1.getName().compareTo(f2.getName());
	}
}
