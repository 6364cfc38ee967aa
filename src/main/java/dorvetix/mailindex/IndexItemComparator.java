/*
 * Sorts index items for the mail lists. The sort type picks one key, and equal keys fall back to
 * the mail file name compared without case. A descending sort negates the final result, tie-break
 * included.
 */
package dorvetix.mailindex;

import java.util.Comparator;

/**
 * Orders index items by date, sender, recipient, subject or size; bUp ascending.
 */
public class IndexItemComparator implements Comparator {
	public static final int IndexItemComparator_MESSAGEDATE = 0;
	public static final int IndexItemComparator_FROM = 1;
	public static final int IndexItemComparator_TO = 2;
	public static final int IndexItemComparator_SUBJECT = 3;
	public static final int IndexItemComparator_SIZE = 4;
	public static final int IndexItemComparator_RECEVICEDATE = 5;

	private boolean m_bUp = true;
	private int m_iSortType = IndexItemComparator_MESSAGEDATE;

	public IndexItemComparator(boolean bUp, int iSortType) {
		m_bUp = bUp;
		m_iSortType = iSortType;
	}

	public int compare(Object o1, Object o2) {
		IndexItem i1 = (IndexItem) o1;
		IndexItem i2 = (IndexItem) o2;
		int iRet = 0;
		// Any unknown sort type sorts by message date, the same as MESSAGEDATE.
		switch (m_iSortType) {
		case IndexItemComparator_FROM:
			iRet = cmp(i1.m_sFrom, i2.m_sFrom);
			break;
		case IndexItemComparator_TO:
			iRet = cmp(i1.m_sTo, i2.m_sTo);
			break;
		case IndexItemComparator_SUBJECT:
			iRet = cmp(i1.m_sSubject, i2.m_sSubject);
			break;
		case IndexItemComparator_SIZE:
			// Compared rather than subtracted, because casting the difference of two long sizes to
			// int could overflow and flip the sign.
			iRet = i1.m_lSize < i2.m_lSize ? -1 : (i1.m_lSize > i2.m_lSize ? 1 : 0);
			break;
		case IndexItemComparator_RECEVICEDATE:
			iRet = cmpDate(i1.m_dReceviceDate, i2.m_dReceviceDate);
			break;
		default:
			iRet = cmpDate(i1.m_dMessageDate, i2.m_dMessageDate);
		}
		// Tie-break example: two mails with the same date named a and b give a first ascending and
		// b first descending.
		if (iRet == 0)
			iRet = cmp(i1.m_sMailFileName, i2.m_sMailFileName);
		return m_bUp ? iRet : -iRet;
	}

	private static int cmp(String s1, String s2) {
		// A null string counts as empty text, so it sorts first in ascending order.
		if (s1 == null)
			s1 = "";
		if (s2 == null)
			s2 = "";
		return s1.compareToIgnoreCase(s2);
	}

	private static int cmpDate(java.util.Date d1, java.util.Date d2) {
		// A missing date counts as time 0, so it sorts before every dated mail in ascending order.
		long l1 = d1 == null ? 0 : d1.getTime();
		long l2 = d2 == null ? 0 : d2.getTime();
		return l1 < l2 ? -1 : (l1 > l2 ? 1 : 0);
	}
}
