/*
 * Translates between file extensions and MIME types using one fixed table of extension/type pairs.
 * init builds two lookup maps from that table, one from extension to type and one from type to
 * extension, and the static block runs it once when the class loads. getMimeType normalizes its
 * argument (trim, lowercase, drop one leading dot) before the lookup, and getExt trims and
 * lowercases the type the same way before its lookup.
 */
package dorvetix.mime;

import java.util.Hashtable;

/**
 * Maps file extensions to MIME types and back.
 */
public class MimeType
{
	/**
	 * Each row is {extension, type}, both lowercase and the extension without a dot, which matches
	 * the normalized keys that getMimeType and getExt look up.
	 */
	private static final String[][] TYPES = {
		{ "txt", "text/plain" }, { "htm", "text/html" }, { "html", "text/html" }, { "css", "text/css" },
		{ "xml", "text/xml" }, { "csv", "text/csv" }, { "rtf", "application/rtf" }, { "ics", "text/calendar" },
		{ "vcf", "text/x-vcard" }, { "eml", "message/rfc822" },
		{ "gif", "image/gif" }, { "jpg", "image/jpeg" }, { "jpeg", "image/jpeg" }, { "png", "image/png" },
		{ "bmp", "image/bmp" }, { "tif", "image/tiff" }, { "tiff", "image/tiff" }, { "ico", "image/x-icon" },
		{ "svg", "image/svg+xml" },
		{ "pdf", "application/pdf" }, { "doc", "application/msword" }, { "dot", "application/msword" },
		{ "xls", "application/vnd.ms-excel" }, { "ppt", "application/vnd.ms-powerpoint" },
		{ "docx", "application/vnd.openxmlformats-officedocument.wordprocessingml.document" },
		{ "xlsx", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet" },
		{ "pptx", "application/vnd.openxmlformats-officedocument.presentationml.presentation" },
		{ "zip", "application/zip" }, { "rar", "application/x-rar-compressed" }, { "gz", "application/x-gzip" },
		{ "tar", "application/x-tar" }, { "7z", "application/x-7z-compressed" }, { "js", "application/x-javascript" },
		{ "swf", "application/x-shockwave-flash" }, { "exe", "application/octet-stream" },
		{ "mp3", "audio/mpeg" }, { "wav", "audio/x-wav" }, { "wma", "audio/x-ms-wma" }, { "mid", "audio/midi" },
		{ "amr", "audio/amr" }, { "mp4", "video/mp4" }, { "avi", "video/x-msvideo" }, { "mpg", "video/mpeg" },
		{ "mpeg", "video/mpeg" }, { "mov", "video/quicktime" }, { "wmv", "video/x-ms-wmv" }, { "3gp", "video/3gpp" },
	};

	private static Hashtable s_hsExt2Type = new Hashtable();
	private static Hashtable s_hsType2Ext = new Hashtable();

	static
	{
		init();
	}

	public static synchronized void init()
	{
		Hashtable hsExt2Type = new Hashtable();
		Hashtable hsType2Ext = new Hashtable();
		for (int i = 0; i < TYPES.length; i++)
		{
			hsExt2Type.put(TYPES[i][0], TYPES[i][1]);
			// Only the first extension listed for a type is kept, so row order matters: "htm"
			// comes before "html", so getExt("text/html") returns "htm", and "jpg" before "jpeg"
			// gives "jpg".
			if (!hsType2Ext.containsKey(TYPES[i][1]))
				hsType2Ext.put(TYPES[i][1], TYPES[i][0]);
		}
		// The shared fields are replaced only after both local maps are completely filled, so a
		// lookup never gets a partly built map from init.
		s_hsExt2Type = hsExt2Type;
		s_hsType2Ext = hsType2Ext;
	}

	/**
	 * @param ext the extension, with or without the leading dot
	 * @return the MIME type, or null for an unknown extension
	 */
	public static String getMimeType(String ext)
	{
		if (ext == null)
			return null;
		ext = ext.trim().toLowerCase();
		// Only one dot is removed. For example, " .TXT " becomes "txt" and maps to "text/plain",
		// but "..txt" becomes ".txt" and finds nothing.
		if (ext.startsWith("."))
			ext = ext.substring(1);
		return (String) s_hsExt2Type.get(ext);
	}

	/**
	 * @return the usual extension (without dot) of a MIME type, or "" when none is known
	 */
	public static String getExt(String mimeType)
	{
		if (mimeType == null)
			return "";
		String ext = (String) s_hsType2Ext.get(mimeType.trim().toLowerCase());
		// An unknown type gives "" rather than null, unlike getMimeType.
		return ext == null ? "" : ext;
	}
}
