package dorvetix.util;

import java.io.File;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.servlet.http.HttpServletRequest;

import dorvetix.web.MailMain;
import dorvetix.web.MailSession;

/**
 * One message template of conf/custommessage.xml (welcome, quotaalert, awokechangepwd ...).
 * subject and content may hold the placeholders ^username, ^domain ... that the senders fill in.
 * Images put into a template with the HTML editor are kept as files in
 * conf/custommessage/<id>/ and referred to in content by their bare file name.
 */
public class CustomMessage
{
	public String id = "";
	public String subject = "";
	public String content = "";
	/** file names of the template's images, filled by init */
	public ArrayList alFile = new ArrayList();
	/** editor urls put into content by editCustomMessage: url -> file name */
	public Hashtable hsUrl = new Hashtable();

	public CustomMessage()
	{
	}

	/** Directory that keeps the image files of the template. */
	public String getFilePath()
	{
		// The id passes through Util.filespecialchars before it is used as a directory name.
		return MailMain.s_config.getMailServerPath() + SysConts.FILE_SEPARATOR + "conf" + SysConts.FILE_SEPARATOR
				+ "custommessage" + SysConts.FILE_SEPARATOR + Util.filespecialchars(id);
	}

	/** Reads the names of the template's image files. */
	public void init()
	{
		alFile.clear();
		File[] fs = new File(getFilePath()).listFiles();
		// No directory means the template has no images.
		if (fs == null)
			return;
		for (int i = 0; i < fs.length; i++)
		{
			if (fs[i].isFile())
				alFile.add(fs[i].getName());
		}
	}

	/**
	 * Copies an image that the editor uploaded (strSrcFile) into the template's directory under
	 * strFileName, the name that content uses for it.
	 */
	public void addCMFile(String strFileName, String strSrcFile) throws Exception
	{
		// Names with a path separator or a leading '.' (".." included) are refused, so the file
		// always lands directly in the template's directory.
		if (strFileName == null || strFileName.indexOf('/') >= 0 || strFileName.indexOf('\\') >= 0
				|| strFileName.startsWith("."))
			throw new Exception("bad file name: " + strFileName);
		File fSrc = new File(strSrcFile);
		if (!fSrc.isFile())
			throw new Exception("no such file: " + strSrcFile);
		File fDir = new File(getFilePath());
		if (!fDir.isDirectory() && !fDir.mkdirs())
			throw new Exception("cannot create " + fDir.getPath());
		File fTarget = new File(fDir, strFileName);
		Util.copyFile(fSrc, fTarget);
		// Success is judged by the target file being there after the copy.
		if (!fTarget.isFile())
			throw new Exception("cannot copy " + strSrcFile);
		if (!alFile.contains(strFileName))
			alFile.add(strFileName);
	}

	/**
	 * Content ready to be sent in a mail (call init first): each image file name that content
	 * refers to is replaced by the image itself, as a data: URL.
	 */
	public String getContent()
	{
		// Only names listed in alFile are replaced, so nothing is inlined unless init has run.
		String str = getStoreContent();
		for (int i = 0; i < alFile.size(); i++)
		{
			String strFileName = (String) alFile.get(i);
			if (str.indexOf(strFileName) < 0)
				continue;
			File f = new File(getFilePath(), strFileName);
			byte[] bs = Util.read(f.getPath());
			// An image that cannot be read keeps its bare file name in the text.
			if (bs == null)
				continue;
			String strData = "data:" + getImageType(strFileName) + ";base64,"
					+ java.util.Base64.getEncoder().encodeToString(bs);
			str = replaceFileName(str, strFileName, strData);
		}
		return str;
	}

	/** content as it is stored: editor urls put in for editing are turned back into file names */
	public String getStoreContent()
	{
		String str = content == null ? "" : content;
		Enumeration e = hsUrl.keys();
		while (e.hasMoreElements())
		{
			String strUrl = (String) e.nextElement();
			str = Util.replace(str, strUrl, (String) hsUrl.get(strUrl));
		}
		return str;
	}

	private static String getImageType(String strFileName)
	{
		String ext = Util.getFileExt(strFileName);
		if (ext.equals("jpg") || ext.equals("jpeg"))
			return "image/jpeg";
		if (ext.equals("gif") || ext.equals("png") || ext.equals("bmp"))
			return "image/" + ext;
		// Any other extension is sent as application/octet-stream.
		return "application/octet-stream";
	}

	/** replaces strName in str only where it stands as a whole file name, not as part of a longer one */
	private static String replaceFileName(String str, String strName, String strNew)
	{
		StringBuffer sb = new StringBuffer();
		int from = 0;
		int pos;
		while ((pos = str.indexOf(strName, from)) >= 0)
		{
			int end = pos + strName.length();
			// Example: "a.png" is not replaced inside "xa.png" or "a.png2".
			if ((pos > 0 && isFileNameChar(str.charAt(pos - 1)))
					|| (end < str.length() && isFileNameChar(str.charAt(end))))
			{
				// Only the first char of the rejected match is copied and the search resumes one
				// char further, so a match starting inside this one is still found.
				sb.append(str, from, pos + 1);
				from = pos + 1;
				continue;
			}
			sb.append(str, from, pos).append(strNew);
			from = end;
		}
		sb.append(str.substring(from));
		return sb.toString();
	}

	private static boolean isFileNameChar(char c)
	{
		return Character.isLetterOrDigit(c) || c == '_' || c == '-' || c == '.';
	}

	/**
	 * Makes a template editable in the HTML editor of the session: its image files are copied
	 * into the session's editor directory and registered in ms.m_hsEditorUpload (url -> file name),
	 * so that saving maps the urls back to file names. With bReplace the file names in cm.content
	 * are replaced by the urls that the editor shows.
	 */
	public static void editCustomMessage(CustomMessage cm, MailSession ms, HttpServletRequest request, boolean bReplace)
	{
		if (cm == null || ms == null)
			return;
		cm.init();
		String strEditorPath = ms.getEditorTempPath();
		String strEditorUrl = ms.getEditorTempUrl();
		// start from the stored form, so that urls of an earlier editing session are not nested
		String str = cm.getStoreContent();
		for (int i = 0; i < cm.alFile.size(); i++)
		{
			String strFileName = (String) cm.alFile.get(i);
			if (str.indexOf(strFileName) < 0)
				continue;
			String strUrl = strEditorUrl + strFileName;
			File fTarget = new File(strEditorPath, strFileName);
			// A copy already in the editor directory is kept and not overwritten.
			if (!fTarget.exists())
			{
				new File(strEditorPath).mkdirs();
				Util.copyFile(new File(cm.getFilePath(), strFileName), fTarget);
			}
			// Registered even without bReplace, so urls the editor already shows still map back to
			// file names.
			ms.m_hsEditorUpload.put(strUrl, strFileName);
			if (bReplace)
			{
				str = replaceFileName(str, strFileName, strUrl);
				cm.hsUrl.put(strUrl, strFileName);
			}
		}
		if (bReplace)
			cm.content = str;
	}
}
