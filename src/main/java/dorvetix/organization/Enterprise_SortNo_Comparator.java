/*
 * Orders enterprises by SortNo ascending, comparing instead of subtracting, so extreme values
 * cannot overflow.
 */
package dorvetix.organization;

import java.util.Comparator;

/** orders enterprises by SortNo, smallest first */
public class Enterprise_SortNo_Comparator implements Comparator {
	public int compare(Object o1, Object o2) {
		int i1 = ((Enterprise) o1).SortNo;
		int i2 = ((Enterprise) o2).SortNo;
		return i1 < i2 ? -1 : (i1 == i2 ? 0 : 1);
	}
}
