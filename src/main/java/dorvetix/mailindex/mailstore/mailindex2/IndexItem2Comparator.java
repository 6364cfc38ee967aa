package dorvetix.mailindex.mailstore.mailindex2;

import java.util.Comparator;

/**
 * Orders MailIndex2 entries. They hold only the dates, so every sort type orders by message
 * date (then by modify time and file name); bUp ascending.
 */
public class IndexItem2Comparator implements Comparator {
	private boolean m_bUp = true;
	private int m_iSortType = 0;

	public IndexItem2Comparator(boolean bUp, int iSortType) {
		m_bUp = bUp;
		m_iSortType = iSortType;
	}

	public int compare(Object o1, Object o2) {
		IndexItem2 i1 = (IndexItem2) o1;
		IndexItem2 i2 = (IndexItem2) o2;
		int iRet = cmp(i1.m_lMessageDate, i2.m_lMessageDate);
		if (iRet == 0)
			iRet = cmp(i1.m_lModifyTime, i2.m_lModifyTime);
		if (iRet == 0)
			iRet = i1.m_sMailFileName.compareTo(i2.m_sMailFileName);
		return m_bUp ? iRet : -iRet;
	}

	private static int cmp(long l1, long l2) {
		return l1 < l2 ? -1 : (l1 > l2 ? 1 : 0);
	}
}
