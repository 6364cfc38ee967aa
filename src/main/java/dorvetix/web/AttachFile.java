package dorvetix.web;

/**
 * An attachment picked in the composer before the mail is sent: the name shown to the user,
 * the temporary file that holds it, its place in the list and its size in bytes.
 */
public class AttachFile
{
	/**
	 * The first field is the name shown; the alias is the temporary file's name.
	 */
	public String m_sFileName = "";
	public String m_sFileAlias = "";
	public int m_iNum = 0;
	public int m_iFileSize = 0;
}
