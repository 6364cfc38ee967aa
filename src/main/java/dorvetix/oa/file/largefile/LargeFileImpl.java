/*
 * Keeps one user's index of large files in memory and on disk. init parses the XML index into
 * h_file and hs_file, find reads h_file, and delFile removes the disk file and then its entry
 * before calling save. save writes all of h_file back. save does nothing until init has set
 * m_FileName.
 */
package dorvetix.oa.file.largefile;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import dorvetix.util.Util;

/**
 * 一个用户的超大附件集合, 索引保存在 largefile.xml:
 * &lt;largefile&gt;&lt;file id="" name="" modifytime="" filesize="" downloadcount="" validitydate=""
 * lastSendExpiredAwoke="" /&gt;...&lt;/largefile&gt;
 */
public class LargeFileImpl {

	public String m_FilePath;// 文件目录

	public String m_FileName;// 索引文件名

	public Hashtable h_file = new Hashtable();// id -> LargeFile

	/**
	 * Holds the same ids as h_file; save rebuilds it from h_file on every write.
	 */
	public Hashtable hs_file = new Hashtable();// id -> Long(上传时间), 用于排序

	/**
	 * The \b stops tags such as "<files" from matching; group 1 is the raw attribute text, and
	 * self-closing and open tags both match.
	 */
	private static final Pattern FILE = Pattern.compile("<file\\b([^>]*?)/?>");

	/**
	 * A value cannot hold a double quote, so save escapes values before writing them.
	 */
	private static final Pattern ATTR = Pattern.compile("(\\w+)\\s*=\\s*\"([^\"]*)\"");

	public void init(String filePath, String fileName) throws IOException {
		m_FilePath = filePath;
		m_FileName = fileName;
		// Cleared first, so a missing index file leaves an empty set and a repeated init drops old
		// entries.
		h_file.clear();
		hs_file.clear();
		File f = new File(fileName);
		if (!f.exists())
			return;
		byte[] bs = new byte[(int) f.length()];
		InputStream in = new FileInputStream(f);
		try {
			int iRead = 0;
			// A single read may return fewer bytes than asked, so this loops; if the stream ends
			// early, the remaining bytes stay zero.
			while (iRead < bs.length) {
				int n = in.read(bs, iRead, bs.length - iRead);
				if (n < 0)
					break;
				iRead += n;
			}
		} finally {
			in.close();
		}
		Matcher m = FILE.matcher(new String(bs, "UTF-8"));
		while (m.find()) {
			Hashtable attrs = new Hashtable();
			Matcher ma = ATTR.matcher(m.group(1));
			while (ma.find()) {
				// Undoes the htmlspecialchars escaping that save applies to id and name.
				attrs.put(ma.group(1), Util.htmlspecialchars_r(ma.group(2)));
			}
			LargeFile lf = new LargeFile();
			lf.id = str(attrs, "id");
			// Entries without an id are dropped; when an id repeats, the later entry replaces the
			// earlier one in both tables.
			if (lf.id.equals(""))
				continue;
			lf.name = str(attrs, "name");
			lf.modifytime = Util.getLong4String(str(attrs, "modifytime"));
			lf.filesize = Util.getLong4String(str(attrs, "filesize"));
			lf.downloadcount = Util.getInt4String(str(attrs, "downloadcount"));
			lf.validitydate = Util.getLong4String(str(attrs, "validitydate"));
			lf.lastSendExpiredAwoke = Util.getLong4String(str(attrs, "lastSendExpiredAwoke"));
			h_file.put(lf.id, lf);
			hs_file.put(lf.id, Long.valueOf(lf.modifytime));
		}
	}

	private static String str(Hashtable attrs, String name) {
		String v = (String) attrs.get(name);
		return v == null ? "" : v;
	}

	public LargeFile find(String fileid) {
		if (fileid == null)
			return null;
		return (LargeFile) h_file.get(fileid);
	}

	/**
	 * 删除文件及其索引。
	 * 
	 * @return 0 成功, 1 没有这个文件, 2 删除失败
	 */
	public int delFile(String realPath, String fileid) {
		// Returns 1 for an id missing from the index; the disk file is then left alone.
		if (fileid == null || h_file.get(fileid) == null)
			return 1;
		File f = new File(realPath);
		// A file already gone from disk still counts as success and its entry is removed; a failed
		// delete returns 2 with the index unchanged.
		if (f.exists() && !f.delete())
			return 2;
		h_file.remove(fileid);
		hs_file.remove(fileid);
		save();
		return 0;
	}

	/**
	 * Synchronized, so two saves on the same instance cannot interleave their temp-file writes.
	 */
	public synchronized void save() {
		if (m_FileName == null)
			return;
		hs_file.clear();
		StringBuffer sb = new StringBuffer();
		sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n<largefile>\r\n");
		for (Iterator it = h_file.values().iterator(); it.hasNext();) {
			LargeFile lf = (LargeFile) it.next();
			hs_file.put(lf.id, Long.valueOf(lf.modifytime));
			// Only id and name are escaped; the numeric fields are written as plain digits.
			sb.append("  <file id=\"").append(Util.htmlspecialchars(lf.id, false, false));
			sb.append("\" name=\"").append(Util.htmlspecialchars(lf.name, false, false));
			sb.append("\" modifytime=\"").append(lf.modifytime);
			sb.append("\" filesize=\"").append(lf.filesize);
			sb.append("\" downloadcount=\"").append(lf.downloadcount);
			sb.append("\" validitydate=\"").append(lf.validitydate);
			sb.append("\" lastSendExpiredAwoke=\"").append(lf.lastSendExpiredAwoke);
			sb.append("\" />\r\n");
		}
		sb.append("</largefile>\r\n");
		File f = new File(m_FileName);
		File dir = f.getParentFile();
		// Creates the missing folder so the first save for a new user can write.
		if (dir != null && !dir.exists())
			dir.mkdirs();
		// The old index is deleted only after the temp file is written and closed. An IOException
		// while writing therefore leaves the previous index in place. If rename fails, the content
		// is copied instead and the temp file removed.
		File fTemp = new File(m_FileName + ".tmp");
		try {
			OutputStream out = new FileOutputStream(fTemp);
			try {
				out.write(sb.toString().getBytes("UTF-8"));
			} finally {
				out.close();
			}
			if (f.exists())
				f.delete();
			if (!fTemp.renameTo(f)) {
				Util.copyFile(fTemp, f);
				fTemp.delete();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
