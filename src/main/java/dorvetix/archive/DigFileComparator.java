/*
 * Sorts file name strings in case-sensitive lexicographic order through String.compareTo.
 */
package dorvetix.archive;

import java.util.Comparator;

/**
 * 按文件名排序.arcdig文件
 */
public class DigFileComparator implements Comparator
{
	public int compare(Object o1, Object o2)
	{
		return ((String) o1).compareTo((String) o2);
	}
}
