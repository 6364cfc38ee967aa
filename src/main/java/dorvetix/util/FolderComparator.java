package dorvetix.util;

import java.util.Comparator;

/**
 * Orders Folder objects by FolderIndex (the order shown to the user), then by folder name.
 */
public class FolderComparator implements Comparator
{
	public FolderComparator()
	{
	}

	public int compare(Object o1, Object o2)
	{
		Folder f1 = (Folder) o1;
		Folder f2 = (Folder) o2;
		// Indexes are compared, not subtracted; equal indexes fall through to the name order.
		if (f1.FolderIndex != f2.FolderIndex)
			return f1.FolderIndex < f2.FolderIndex ? -1 : 1;
		return Util.nullToEmpty(f1.FolderName).compareTo(Util.nullToEmpty(f2.FolderName));
	}
}
