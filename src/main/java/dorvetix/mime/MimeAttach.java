package dorvetix.mime;

/**
 * An attachment (or inline file) found while parsing a mail.
 */
public class MimeAttach
{
	/** decoded file name */
	public String FileName = "";
	/**
	 * All string fields start as empty strings rather than null, so callers can compare or
	 * concatenate them without a null check.
	 */
	public String FileNameHash = "";
	public String FileExt = "";
	/** name of the extracted file in the temp attach path (the part number) */
	public String RealFileName = "";
	/** the file name URL-encoded, for links */
	public String EncodeFileName = "";
	/** full path of the extracted file */
	public String WholeFileName = "";
	public String MimeType = "";
	public String ContentID = "";
	public String SecClass = "";
	public int MimePartLevel = 0;
	public int Size = 0;
	public boolean IsAttachment = false;
}
