package dorvetix.util;

import java.io.File;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * One signature of a user (see UserSignature). content may be HTML; an image put in with the
 * editor is referred to in the stored content by its bare file name, and the file is kept with
 * the signatures of the user (the directory "signature" in the user path, or the table signfile).
 */
public class Signature
{
	public String name = "";
	public String content = "";
	/** images added by addSignatureFile and not yet stored: file name -> file to copy */
	public Hashtable hsNewFile = new Hashtable();
	/** images read from the database: file name -> bytes */
	public Hashtable hsFileData = new Hashtable();
	/** editor urls put into content for showing it in the editor: url -> file name */
	public Hashtable hsUrl = new Hashtable();

	public Signature()
	{
	}

	/**
	 * Adds an image that the editor uploaded (strSrcFile); content refers to it as strFileName.
	 * It is stored with the signature on the next save.
	 */
	public void addSignatureFile(String strFileName, String strSrcFile) throws Exception
	{
		// Names with a path separator or a leading "." are refused, so the stored file stays
		// directly in the signature directory.
		if (strFileName == null || strFileName.length() == 0 || strFileName.indexOf('/') >= 0
				|| strFileName.indexOf('\\') >= 0 || strFileName.startsWith("."))
			throw new Exception("bad file name: " + strFileName);
		// Only the source path is checked now. The file is copied on the next save, so it must
		// still exist then.
		if (!new File(strSrcFile).isFile())
			throw new Exception("no such file: " + strSrcFile);
		hsNewFile.put(strFileName, strSrcFile);
	}

	/** content as it is stored: editor urls put in for showing are turned back into file names */
	public String getStoreContent()
	{
		String str = content == null ? "" : content;
		// Each editor url is replaced by its file name wherever it occurs. This undoes what
		// SignatureUtil.initUserSignatrueEnv put into content.
		Enumeration e = hsUrl.keys();
		while (e.hasMoreElements())
		{
			String strUrl = (String) e.nextElement();
			str = Util.replace(str, strUrl, (String) hsUrl.get(strUrl));
		}
		return str;
	}

	/**
	 * Bytes of an image of the signature: a newly added one, one read from the database, or the
	 * file in strDir; null when there is none.
	 */
	public byte[] getFileBytes(String strFileName, String strDir)
	{
		// Lookup order: a newly added file comes before bytes from the database, which come before
		// the file in strDir.
		String strSrc = (String) hsNewFile.get(strFileName);
		if (strSrc != null)
			return Util.read(strSrc);
		byte[] bs = (byte[]) hsFileData.get(strFileName);
		if (bs != null)
			return bs;
		if (strDir == null)
			return null;
		File f = new File(strDir, strFileName);
		if (!f.isFile())
			return null;
		return Util.read(f.getPath());
	}
}
