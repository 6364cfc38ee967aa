/*
 * Holds one named string value for an index document, with store and index type codes whose
 * default 0 means stored and analyzed.
 */
package ixletec.search;

public class IndexField {
	public String m_name = "";
	public String m_strValue = null;
	
	public static int STORETYPE_YES = 0;
	public static int STORETYPE_NO = 1;
	
	public static int IndexType_NOT_ANALYZED = 1;
	public static int IndexType_ANALYZED = 0;
	
	public int m_storeType = 0;//1:不存储
	public int m_IndexType = 0;//1:不分析
	
	public IndexField(){
		
	}
	
	public IndexField(String name, String value){
		m_name = name;
		m_strValue = value;
	}

}
