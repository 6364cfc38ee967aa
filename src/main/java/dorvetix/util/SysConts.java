package dorvetix.util;

import java.io.File;

/**
 * System-wide constants shared by the web side and the standalone servers.
 */
public class SysConts
{
	/** Path separator of the host, used to build file names under the mail-server home. */
	public static final String FILE_SEPARATOR = File.separator;

	/** Charset that request parameters are decoded into (see Util.formatRequest). */
	public static final String New_InCharSet = "UTF-8";

	/** Charset of the configuration and data files written under the mail-server home. */
	public static final String New_FileCharSet = "UTF-8";

	/**
	 * Line that ends the envelope header of a spool file; the message data follows it.
	 * Spool writers put an empty line there ("RCPT TO: <...>\r\n\r\n"), readers compare
	 * each envelope line, CR/LF trimmed, with this value.
	 */
	public static final String SPOOL_FILE_DATA_START = "";
}
