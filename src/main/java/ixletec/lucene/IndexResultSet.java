/*
 * Carries a search's matched IndexDoc list, paging bounds, total length and time used.
 */
package ixletec.lucene;

import java.util.ArrayList;

/**
 * 查询出的内容对象,同时也用来存放翻页的信息
 *
 */
public class IndexResultSet {
	
	/**
	 * ArrayList[IndexDoc]
	 */
	public ArrayList m_alDoc = new ArrayList();
	
	public int m_start=0;
	
	public int m_end = 10;
	
	public int m_length = 0;
	
	public long m_usedtime = 0;

}
