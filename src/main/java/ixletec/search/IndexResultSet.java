/*
 * Carries a page of result documents with start and end bounds, total length and elapsed time.
 */
package ixletec.search;

import java.util.ArrayList;

public class IndexResultSet {
	public ArrayList m_alDoc = new ArrayList();
	public int m_start = 0;//开始
	public int m_end = 10;//结束
	public long m_length = 0;// 总长度
	public long m_usedtime = 0;// 耗时
}
