/*
 * Holds one field's name, value and store/index flags as plain public members. The flag constants
 * put YES and ANALYZED at 0, so a field left with default flags is stored and analyzed.
 */
package ixletec.lucene;

import org.apache.lucene.index.Term;

/**
 * 对应Lucene的域对象，实现一些常用的功能包装。
 *
 */
public class IndexField {
	/**
	 * 对应Lucene Field的name
	 */
	public String m_name="";
	
	/**
	 * 对应Lucene Field的相应值
	 */
	public String m_strValue=null;
	
	/**
	 * Lucene中Field的Store方式中的Store.YES标识
	 */
	public static int STORETYPE_YES = 0;
	
	/**
	 * Lucene中Field的Store方式中的Store.NO标识
	 */
	public static int STORETYPE_NO = 1;
	
	/**
	 * Lucene中Field的Index方式中的Index.NOT_ANALYZED标识
	 */
	public static int IndexType_NOT_ANALYZED = 1;
	
	/**
	 * Lucene中Field的Index方式中的Index.ANALYZED标识
	 */
	public static int IndexType_ANALYZED = 0;
	 
	/**
	 * 域的存储方式
	 */
	public int m_storeType = 0;
	
	/**
	 * 域的Index方式
	 */
	public int m_IndexType = 0;
	
	
	/**
	 * 构造函数：输入参数为域的名称、值
	 * @param name
	 * @param value
	 */
	public IndexField(String name,String value){
		m_name = name;
		m_strValue = value;
	}
	
	public IndexField(){
		
	}
	
	/**
	 * 把IndexField对象转化为Lucene的Term对象
	 * @return Term对象
	 */
	public Term toTerm(){
		// Builds an exact-match term from the raw value, without running any analyzer over it.
		return new Term(m_name,m_strValue);
	}
}
