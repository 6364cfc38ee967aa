package dorvetix.addressbook;

/**
 * One "field name|output name" pair of an import/export column map.
 */
public class FormatPair {
	/**
	 * m_FieldName is matched against names such as "email" or "path"; an unknown name gives no
	 * column.
	 */
	public String m_FieldName = "";
	public String m_OutputName = "";
}
