package dorvetix.tbox;

import java.io.File;

import dorvetix.util.SysConts;

/**
 * A message kept inside a TBOX data file (SYS_USE_TBOX): several messages are stored one after
 * another in "&lt;uid&gt;.tbdata" in the folder, and each message's name in the folder reads
 * "&lt;uid&gt;_&lt;start&gt;_&lt;end&gt;.tb": its bytes are the slice [start, end) of the data file.
 */
public class TBoxFile
{
	public static final String NAME_SUFFIX = ".tb";
	public static final String DATA_SUFFIX = ".tbdata";

	public String m_sFileUid = "";
	public long m_lStart = 0L;
	public long m_lEnd = 0L;
	/** the full path of the data file, set by whoever opens the message */
	public String m_sDataFile = null;

	/** the message name parsed, or null when the name is not a TBOX message name */
	public static TBoxFile parseTBoxFile(String strFileName)
	{
		if (strFileName == null || strFileName.endsWith(NAME_SUFFIX) == false) return null;
		// For "abc_100_250.tb", s is "abc_100_250": uid "abc", start 100, end 250, a slice of 150
		// bytes.
		String s = strFileName.substring(0, strFileName.length() - NAME_SUFFIX.length());
		int iEnd = s.lastIndexOf('_');
		// Rejects names with no '_', or whose last '_' comes first.
		if (iEnd <= 0) return null;
		// The two last '_' delimit the numbers, so the uid may itself hold '_': "a_b_1_2.tb" gives
		// uid "a_b".
		int iStart = s.lastIndexOf('_', iEnd - 1);
		// iStart must be past 0, so the uid is never empty.
		if (iStart <= 0) return null;
		TBoxFile tbf = new TBoxFile();
		try
		{
			tbf.m_lStart = Long.parseLong(s.substring(iStart + 1, iEnd));
			tbf.m_lEnd = Long.parseLong(s.substring(iEnd + 1));
		}
		catch (NumberFormatException e)
		{
			return null;
		}
		// An empty slice (start equal to end) is allowed.
		if (tbf.m_lStart < 0 || tbf.m_lEnd < tbf.m_lStart) return null;
		tbf.m_sFileUid = s.substring(0, iStart);
		// A uid holding a path separator is refused, so the data file is always looked up in the
		// message's own folder.
		if (tbf.m_sFileUid.indexOf('/') >= 0 || tbf.m_sFileUid.indexOf('\\') >= 0) return null;
		return tbf;
	}

	/** true when the path names a TBOX message whose data file holds its whole slice */
	public static boolean isTboxFile(String strMsgPath)
	{
		if (strMsgPath == null) return false;
		int iIndex = strMsgPath.lastIndexOf(SysConts.FILE_SEPARATOR);
		String strName = strMsgPath.substring(iIndex + 1);
		TBoxFile tbf = parseTBoxFile(strName);
		if (tbf == null) return false;
		// With no separator, the data file is looked for in the working directory.
		String strDir = iIndex >= 0 ? strMsgPath.substring(0, iIndex) : ".";
		File fData = new File(strDir + SysConts.FILE_SEPARATOR + tbf.m_sFileUid + DATA_SUFFIX);
		// The data file must reach at least end. A longer file is accepted, since other messages
		// may follow the slice.
		return fData.isFile() && fData.length() >= tbf.m_lEnd;
	}
}
