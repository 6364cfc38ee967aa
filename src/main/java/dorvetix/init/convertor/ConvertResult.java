package dorvetix.init.convertor;

/**
 * What one convert run did: the number and total size of the items converted, for an account.
 */
public class ConvertResult
{
	/**
	 * All counts start at zero, so an untouched result means nothing was converted.
	 */
	public String	m_UserAccount			= "";
	public int		m_iCurConvertTotalNum	= 0;
	public long		m_lCurConvertTotalSize	= 0;
}
