/*
 * Keeps a document as an ordered list of IndexField entries, each holding a name, a value and
 * store/index flags, and converts it to and from a Lucene Document. Fields are appended by
 * addField and read back by name. toLuceneDoc builds one Lucene Field per entry in insertion
 * order, while luceneDoc2IndexDoc does the reverse with fixed flags.
 */
package ixletec.lucene;

import java.util.ArrayList;
import java.util.List;

import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;

/**
 * 对应Lucene的Document类，是对Lucene的Document的包装
 * @see org.apache.lucene.document.Document 
 *
 */
public class IndexDoc {
	public IndexDoc(){
		
	}
	
	/**
	 * Document 中各个域
	 */
	private ArrayList m_alField = new ArrayList();  //List[IndexField]
	
	
	/**
	 * 对应Document的add方法
	 * @param name Field名称
	 * @param value Field值
	 * @param storetype 值是否存到索引存储空间，输入IndexField.STORETYPE_YES 表示存储，输入IndexField.STORETYPE_NO 表示不存储
	 * @param indextype 值如何索引，输入IndexField.IndexType_ANALYZED表示做分析，即进行分词操作，输入IndexField.IndexType_NOT_ANALYZED表示不做分析
	 * @return 0 成功
	 */
	public int addField(String name,String value,int storetype,int indextype){
		IndexField indexf = new IndexField();
		indexf.m_name = name;
		indexf.m_strValue = value;
		indexf.m_storeType = storetype;
		indexf.m_IndexType = indextype;		
		// Names may repeat; a second add with the same name keeps both entries.
		m_alField.add(indexf);
		return 0;
	}
	
	/**
	 * 对应Document的GetField(String)方法
	 * @param name field名称
	 * @return 目标field值, 不存在则返回null
	 */
	public String getFieldValue(String name){
		if( name == null )
			return null;
		String strRet = null;
		int iSize = m_alField.size();
		// The loop does not stop at a match, so with two fields named title the value added later
		// is returned.
		for( int i = 0;i<iSize; i++ ){
			IndexField indexf = (IndexField)m_alField.get(i);
			if( indexf.m_name.equals(name) ){
				strRet = indexf.m_strValue;
			}
		}
		return strRet;
	}
	
	/**
	 * 对应Document的GetFields(String)方法
	 * @param name field名称
	 * @return 目标field值，不存在返回null，多个值时放到字符串数组中
	 */
	public String[] getFieldValues(String name){
		if( name == null )
			return null;
		String strRet = null;
		int iSize = m_alField.size();
		int iMatchNum = 0;
		// The first pass counts matches to size the array exactly; the second fills it in
		// insertion order.
		for( int i = 0;i<iSize; i++ ){
			IndexField indexf = (IndexField)m_alField.get(i);
			if( indexf.m_name.equals(name) ){
				iMatchNum ++;
			}
		}
		
		if( iMatchNum == 0 )
			return null;
		
		String [] strsValues = new String[iMatchNum];
		int k = 0;
		for( int i = 0;i<iSize; i++ ){
			IndexField indexf = (IndexField)m_alField.get(i);
			if( indexf.m_name.equals(name) ){
				iMatchNum ++;
				strsValues[k] = indexf.m_strValue;
				k++;
			}
		}
		return strsValues;
	}
	
	
	/**
	 * 对应Document的构造函数
	 * @return Document对象
	 */
	public Document toLuceneDoc(){
		Document doc = null;
		try{
			doc = new Document();
			
			int iSize = m_alField.size();
			for( int i = 0;i<iSize;i++ ){
				IndexField f = (IndexField)m_alField.get(i);
				Field lf = null;
				// Only STORETYPE_YES stores the value and only IndexType_ANALYZED tokenizes it;
				// any other number falls to Store.NO or Index.NOT_ANALYZED respectively.
				if( f.m_storeType == IndexField.STORETYPE_YES ){
					if( f.m_IndexType == IndexField.IndexType_ANALYZED ){
						lf = new Field( f.m_name, f.m_strValue, Field.Store.YES, Field.Index.ANALYZED );
					}else{
						lf = new Field( f.m_name, f.m_strValue, Field.Store.YES, Field.Index.NOT_ANALYZED );
					}
				}else{
					if( f.m_IndexType == IndexField.IndexType_ANALYZED ){
						lf = new Field( f.m_name, f.m_strValue, Field.Store.NO, Field.Index.ANALYZED );
					}else{
						lf = new Field( f.m_name, f.m_strValue, Field.Store.NO, Field.Index.NOT_ANALYZED );
					}
				}
				doc.add(lf);
			}
			
			return doc;
		}catch(Exception e){			
		}
		return doc;
	}
	
	/**
	 * Document对象转化为IndexDoc对象
	 * @param doc Docuemnt 对象
	 * @return IndexDoc对象
	 */
	public static IndexDoc luceneDoc2IndexDoc(Document doc){
		IndexDoc idoc = new IndexDoc();
		List listFields = doc.getFields();
		int iSize = listFields.size();
		for( int i = 0;i<iSize;i++ ){
			Field sf = (Field)listFields.get(i);
			// The source field's store and index settings are not read back; every field is
			// recorded as stored and analyzed, so a round trip through toLuceneDoc may change how
			// it is indexed.
			idoc.addField(sf.name(),sf.stringValue(),IndexField.STORETYPE_YES,IndexField.IndexType_ANALYZED);
		}
		return idoc;
	}
	
	public ArrayList getM_alField() {
		return m_alField;
	}
	public void setM_alField(ArrayList m_alField) {
		this.m_alField = m_alField;
	}
	

}
