/*
 * Holds a document as an ordered list of IndexField entries, each with a name, value and store and
 * index type codes. Callers append with addField, and the lookups scan the list by exact name
 * match. A name may repeat, and each lookup treats repeats differently.
 */
package ixletec.search;

import java.util.ArrayList;
import java.util.Hashtable;

public class IndexDoc {
	public String m_desc = "";
	private ArrayList m_alField = new ArrayList();
	
	public int addField(String name, String value, int storetype, int indextype){
		IndexField indexf = new IndexField();
		indexf.m_name = name;
		indexf.m_strValue = value;
		indexf.m_storeType = storetype;
		indexf.m_IndexType = indextype;
		
		m_alField.add(indexf);
		return 0;
	}
	
	/**
	 * Scans every entry without stopping, so with a repeated name the last matching value wins;
	 * null when none match.
	 */
	public String getFieldValue(String name){
		if(name == null){
			return null;
		}
		String strRet = null;
		int iSize = m_alField.size();
		IndexField indexf;
		for(int i = 0; i < iSize; i++){
			indexf = (IndexField)m_alField.get(i);
			if(indexf.m_name.equals(name)){
				strRet = indexf.m_strValue;
			}
		}
		return strRet;
	}
	
	/**
	 * The first pass counts matches to size the array, and the second copies values in insertion
	 * order; null, not an empty array, when none match.
	 */
	public String[] getFieldValues(String name){
		if(name == null){
			return null;
		}
		String strRet = null;
		int iSize = m_alField.size();
		int iMatchNum = 0;
		
		IndexField indexf;
		for(int i = 0; i < iSize; i++){
			indexf = (IndexField)m_alField.get(i);
			if(indexf.m_name.equals(name)){
				iMatchNum++;
			}
		}
		if(iMatchNum == 0){
			return null;
		}
		//大小为找到几个
		String[] strsValues = new String[iMatchNum];
		int k = 0;
		for(int i = 0; i < iSize; i++){
			indexf = (IndexField)m_alField.get(i);
			if(indexf.m_name.equals(name)){
				iMatchNum++;
				strsValues[k] = indexf.m_strValue;
				k++;
			}
		}
		return strsValues;
	}
	
	/**
	 * Keyed by name, so a repeated name keeps its last entry; an exception returns the entries put
	 * so far.
	 */
	public Hashtable<String, IndexField> toHashTable(){
		Hashtable<String, IndexField> htValues = new Hashtable<String, IndexField>();
		
		try{
			int iSize = m_alField.size();
			IndexField f;
			for(int i = 0; i < iSize; i++){
				f = (IndexField)m_alField.get(i);
				htValues.put(f.m_name, f);
			}
		}catch(Exception e){		
		}
		return htValues;
	}
	public ArrayList getM_alField() {
		return m_alField;
	}
	public void setM_alField(ArrayList m_alField) {
		this.m_alField = m_alField;
	}
}
