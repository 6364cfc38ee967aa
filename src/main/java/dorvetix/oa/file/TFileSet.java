/*
 * Keeps one net disk's folder tree in memory as TPath and TFile nodes under a fixed root "/", and
 * mirrors it to an XML file. init reads that file with two regular expressions instead of an XML
 * parser. Lookups walk the tree from m_RootPath through TPath's own find methods, using
 * "/"-separated id or name chains. Each mutating method changes files on disk where needed, then
 * the tree, then calls save, which relinks parents and rewrites the whole file through a temporary
 * file. save writes nothing until init has set m_FileName. The mutators return 0, 1 or 2, and turn
 * a failed save into 2 by reading m_bSaveOk.
 */
package dorvetix.oa.file;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import dorvetix.util.ReturnFileSizeNum;
import dorvetix.util.SysConts;
import dorvetix.util.Util;

/**
 * 一个网络硬盘(个人、域或公共)的文件集。文件夹树保存在 fileset.xml 中
 * (根文件夹 id 与名称都是 "/", 格式见 TPath.getXml), 文件保存在
 * m_NetdiskPath/root 下按文件夹 id 建立的目录里。
 * 文件夹以 id 链表示, 例如 "/a/b"; 文件以 "文件夹id链/文件id" 表示。
 */
public class TFileSet
{

	public String m_NetdiskPath;// 网络硬盘目录

	public String m_FileName;// fileset.xml 文件名

	/**
	 * 0 when the file did not exist at init; otherwise the file's timestamp after the last read or
	 * successful write.
	 */
	public long m_lModifiedTime;// 读入或保存时 fileset.xml 的修改时间

	public TPath m_RootPath;// 根文件夹

	/**
	 * save resets this to true on entry and sets it false only on an IOException, so each mutator
	 * reads it right after calling save.
	 */
	private boolean m_bSaveOk = true;// 最近一次保存是否成功

	/**
	 * Group 1 is "/" for a closing tag, group 2 is "path" or "file", group 3 is the raw attribute
	 * text, and group 4 is "/" for a self-closing tag; other tags such as fileset or the XML
	 * declaration do not match and are skipped.
	 */
	private static final Pattern TAG = Pattern.compile("<\\s*(/?)\\s*(path|file)\\b([^>]*?)(/?)\\s*>");

	/**
	 * Only name="value" pairs in double quotes are recognised; parseAttrs unescapes the values
	 * afterwards.
	 */
	private static final Pattern ATTR = Pattern.compile("(\\w+)\\s*=\\s*\"([^\"]*)\"");

	public TFileSet()
	{
		m_NetdiskPath = "";
		m_FileName = null;
		m_lModifiedTime = 0;
		// The root exists even before init, so lookups on a fresh set find only "/".
		m_RootPath = newRoot();
	}

	private TPath newRoot()
	{
		TPath root = new TPath();
		root.id = "/";
		root.name = "/";
		root.m_fileset = this;
		return root;
	}

	/**
	 * 读入文件集。fileset.xml 不存在时得到只有根文件夹的空文件集。
	 */
	public void init(String netdiskPath, String fileName) throws IOException
	{
		// Calling init again discards the current tree, including any unsaved nodes, and rebuilds
		// it from the file.
		m_NetdiskPath = netdiskPath;
		m_FileName = fileName;
		m_RootPath = newRoot();

		// The storage directory is created even when fileset.xml is missing, so the size methods
		// always have a directory to measure.
		File fRoot = new File(netdiskPath + SysConts.FILE_SEPARATOR + "root");
		if (!fRoot.exists())
			fRoot.mkdirs();

		File f = new File(fileName);
		if (!f.exists())
		{
			m_lModifiedTime = 0;
			return;
		}
		m_lModifiedTime = f.lastModified();

		// The whole file is read into one array sized from its length; read may return fewer bytes
		// than asked, hence the loop, and an early end of stream leaves the remaining bytes zero.
		byte[] bs = new byte[(int) f.length()];
		InputStream in = new FileInputStream(f);
		try
		{
			int iRead = 0;
			while (iRead < bs.length)
			{
				int n = in.read(bs, iRead, bs.length - iRead);
				if (n < 0)
					break;
				iRead += n;
			}
		}
		finally
		{
			in.close();
		}
		parse(new String(bs, "UTF-8"));
	}

	private void parse(String content)
	{
		Matcher m = TAG.matcher(content);
		TPath cur = null;
		boolean bRootRead = false;
		while (m.find())
		{
			boolean bEnd = m.group(1).length() > 0;
			String tag = m.group(2);
			Map attrs = parseAttrs(m.group(3));
			if (tag.equals("path"))
			{
				if (bEnd)
				{
					// A closing tag climbs one level; after the root's closing tag cur is null
					// again.
					if (cur != null)
						cur = cur.m_ParentPath;
					continue;
				}
				TPath p;
				if (cur == null)
				{
					// Only the first top-level path fills the root; later top-level paths are
					// ignored along with their attributes.
					if (bRootRead)
						continue;
					p = m_RootPath;
					bRootRead = true;
				}
				else
				{
					p = new TPath();
					p.m_ParentPath = cur;
					p.m_fileset = this;
					cur.alPath.add(p);
				}
				// A missing attribute or the text "null" keeps the default; for id and name the
				// default is the node's current value, which for the root is "/".
				p.id = attr(attrs, "id", p.id);
				p.name = attr(attrs, "name", p.name);
				p.desc = attr(attrs, "desc", "");
				p.open = Util.getBool4String(attr(attrs, "open", "false"));
				p.isShared = Util.getBool4String(attr(attrs, "isShared", "false"));
				p.modifytime = Util.getLong4String(attr(attrs, "modifytime", "0"));
				// Only a tag that is not self-closing descends, so <path id="b"/> becomes a leaf
				// and cur stays the same.
				if (m.group(4).length() == 0)
					cur = p;
			}
			else if (!bEnd && cur != null)
			{
				// Only opening file tags inside a folder become files; closing file tags and files
				// outside any folder are skipped.
				TFile tf = new TFile();
				tf.id = attr(attrs, "id", "");
				tf.name = attr(attrs, "name", "");
				tf.desc = attr(attrs, "desc", "");
				tf.modifytime = Util.getLong4String(attr(attrs, "modifytime", "0"));
				tf.length = Util.getLong4String(attr(attrs, "length", "0"));
				tf.shareid = attr(attrs, "shareid", "");
				tf.sharepassword = attr(attrs, "sharepassword", "");
				tf.m_ParentPath = cur;
				cur.alFile.add(tf);
			}
		}
		// The root id is forced back to "/" whatever the file said, because the id lookups start
		// their chains from it.
		m_RootPath.id = "/";
	}

	private static Map parseAttrs(String str)
	{
		Map hm = new HashMap();
		Matcher m = ATTR.matcher(str);
		while (m.find())
		{
			// Values are unescaped here, so the tree holds plain text.
			hm.put(m.group(1), Util.htmlspecialchars_r(m.group(2)));
		}
		return hm;
	}

	private static String attr(Map attrs, String name, String def)
	{
		String v = (String) attrs.get(name);
		// The literal text "null" counts as absent, the same as a missing attribute.
		if (v == null || v.equals("null"))
			return def;
		return v;
	}

	/**
	 * 保存文件集到 fileset.xml。
	 */
	public synchronized void save()
	{
		// synchronized keeps two saves of the same set from writing the temporary file at once.
		m_bSaveOk = true;
		if (m_FileName == null)
			return;
		// Relinking runs before getXml, so nodes that callers put straight into alPath or alFile
		// get their parent and fileset first.
		linkTree(m_RootPath, null);

		StringBuffer sb = new StringBuffer();
		sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n");
		sb.append("<fileset>\r\n");
		sb.append(m_RootPath.getXml());
		sb.append("</fileset>\r\n");

		File f = new File(m_FileName);
		// The XML is written whole to the ".tmp" file first, so a failed write leaves the old
		// fileset.xml untouched.
		File fTemp = new File(m_FileName + ".tmp");
		try
		{
			OutputStream out = new FileOutputStream(fTemp);
			try
			{
				out.write(sb.toString().getBytes("UTF-8"));
			}
			finally
			{
				out.close();
			}
			// If the old file cannot be deleted, or the rename fails, the temporary content is
			// copied over the target and the temporary file removed; an IOException anywhere here
			// sets m_bSaveOk false.
			if (f.exists() && !f.delete())
			{
				Util.copyFile(fTemp, f);
				fTemp.delete();
			}
			else if (!fTemp.renameTo(f))
			{
				Util.copyFile(fTemp, f);
				fTemp.delete();
			}
			// Records the timestamp of the file just written, the same value init would read.
			m_lModifiedTime = f.lastModified();
		}
		catch (IOException e)
		{
			m_bSaveOk = false;
			e.printStackTrace();
		}
	}

	// 刷新父子关系(调用者直接往 alFile/alPath 中加入的项目没有设置父文件夹)
	private void linkTree(TPath path, TPath parent)
	{
		// Every node gets its parent rebuilt from its place in the tree, and the root gets null as
		// its parent.
		path.m_ParentPath = parent;
		if (path.m_fileset == null)
			path.m_fileset = this;
		for (int i = 0; i < path.alFile.size(); i++)
		{
			((TFile) path.alFile.get(i)).m_ParentPath = path;
		}
		for (int i = 0; i < path.alPath.size(); i++)
		{
			linkTree((TPath) path.alPath.get(i), path);
		}
	}

	/**
	 * 按文件夹 id 链查找文件夹, 例如 "/a/b"; 空串或 "/" 是根文件夹。
	 * 
	 * @param strPath
	 *            文件夹 id 链
	 * @param type
	 *            "path"(文件夹操作) 或 "file"(文件操作), 两者都按 id 链定位文件夹
	 */
	public TPath findPath(String strPath, String type)
	{
		// StringTokenizer drops empty tokens, so "/a//b/" and "a/b" both give the chain a, b, and
		// "" or "/" gives no tokens.
		if (strPath == null)
			return null;
		StringTokenizer st = new StringTokenizer(strPath, "/");
		return m_RootPath.findPath(st, m_RootPath.id);
	}

	/**
	 * 按文件夹名称链查找文件夹, 例如 "/文档/图片"。
	 */
	public TPath findPath_name(String strPath, String type)
	{
		if (strPath == null)
			return null;
		StringTokenizer st = new StringTokenizer(strPath, "/");
		// Works like findPath, but each token is matched against folder names and the chain starts
		// from the root's name "/".
		return m_RootPath.findPath_name(st, m_RootPath.name);
	}

	/**
	 * 按 "文件夹id链/文件id" 查找文件。
	 */
	public TFile findFile(String strFile)
	{
		if (strFile == null)
			return null;
		StringTokenizer st = new StringTokenizer(strFile, "/");
		// The last token is taken as the file id, e.g. "/a/f1" gives folder chain a and file f1.
		return m_RootPath.findFile(st, m_RootPath.id);
	}

	public TFile findShare(String shareid)
	{
		// An empty share id is refused here, so files whose share was cleared to "" are never
		// found through it.
		if (shareid == null || shareid.equals(""))
			return null;
		return m_RootPath.findShare(shareid);
	}

	/**
	 * 在 curpath 下新建文件夹。
	 * 
	 * @return 0 成功, 1 同名文件夹已存在, 2 失败
	 */
	public int addPath(String domain, String uid, String curpath, String pathname)
	{
		// A name containing "/" is refused because the lookups split chains on "/".
		if (pathname == null || pathname.trim().equals("") || pathname.indexOf('/') != -1)
			return 2;
		TPath parent = findPath(curpath, "path");
		if (parent == null)
			return 2;
		// Only direct children are compared, by name, so the same name may exist in other folders.
		if (parent.findSubPath_name(pathname) != null)
			return 1;

		TPath p = new TPath();
		p.id = Util.getSNO();
		p.name = pathname;
		p.desc = pathname;
		p.modifytime = System.currentTimeMillis();
		p.m_ParentPath = parent;
		p.m_fileset = this;

		// The directory is created before the node joins the tree, so a failed mkdirs leaves the
		// tree unchanged.
		File fDir = new File(p.getRealPath());
		if (!fDir.exists() && !fDir.mkdirs())
			return 2;

		parent.alPath.add(p);
		// The parent's modify time is set to the new folder's own creation time.
		parent.modifytime = p.modifytime;
		save();
		if (!m_bSaveOk)
			return 2;
		return 0;
	}

	/**
	 * 删除文件夹及其中的全部文件。根文件夹不能删除。
	 * 
	 * @return 0 成功, 1 文件夹不存在, 2 失败
	 */
	public int delPath(String domain, String uid, String curpath)
	{
		TPath p = findPath(curpath, "path");
		if (p == null)
			return 1;
		// The root, or any node without a parent, cannot be removed, because removal goes through
		// the parent's alPath.
		if (p == m_RootPath || p.m_ParentPath == null)
			return 2;
		try
		{
			// Disk contents are deleted first; if that throws, the node stays in the tree and 2 is
			// returned.
			File fDir = new File(p.getRealPath());
			if (fDir.exists())
				Util.deleteDir(fDir);
		}
		catch (IOException e)
		{
			return 2;
		}
		p.m_ParentPath.alPath.remove(p);
		p.m_ParentPath.modifytime = System.currentTimeMillis();
		save();
		if (!m_bSaveOk)
			return 2;
		return 0;
	}

	/**
	 * 删除 curpath 下的文件。
	 * 
	 * @return 0 成功, 1 文件不存在, 2 失败
	 */
	public int delFile(String domain, String uid, String curpath, String fileid)
	{
		TPath p = findPath(curpath, "file");
		if (p == null)
			return 1;
		TFile tf = null;
		// The file is looked up by id among this folder's own files only.
		for (int i = 0; i < p.alFile.size(); i++)
		{
			TFile f = (TFile) p.alFile.get(i);
			if (f.id.equals(fileid))
			{
				tf = f;
				break;
			}
		}
		if (tf == null)
			return 1;
		File f = new File(tf.getRealPath());
		// A file already missing on disk is still removed from the tree; only a failed delete of
		// an existing file returns 2.
		if (f.exists() && !f.delete())
			return 2;
		p.alFile.remove(tf);
		p.modifytime = System.currentTimeMillis();
		save();
		if (!m_bSaveOk)
			return 2;
		return 0;
	}

	private TFile findFile(String curpath, String fileid)
	{
		if (curpath == null || fileid == null)
			return null;
		// For example, curpath "/a" and fileid "f1" give "/a/f1", resolved by the public findFile.
		return findFile(curpath + "/" + fileid);
	}

	/**
	 * 共享 curpath 下的文件 fileid: 生成共享标识并设置共享密码。
	 * 共享信息(shareid, fileid, filename, useraccount)放入 hm。
	 * 
	 * @return 0 成功, 1 文件不存在, 2 失败
	 */
	public int share(String domain, String uid, String curpath, String fileid, String sharepassword, HashMap hm)
	{
		TFile tf = findFile(curpath, fileid);
		if (tf == null)
			return 1;
		// An existing shareid is kept, so sharing again only replaces the password.
		if (tf.shareid == null || tf.shareid.trim().equals(""))
			tf.shareid = Util.getSNO();
		tf.sharepassword = sharepassword == null ? "" : sharepassword;
		save();
		if (!m_bSaveOk)
			return 2;
		if (hm != null)
		{
			hm.put("shareid", tf.shareid);
			hm.put("fileid", tf.id);
			hm.put("filename", tf.getShowName());
			hm.put("useraccount", uid + "@" + domain);
		}
		return 0;
	}

	/**
	 * 取消文件共享。
	 * 
	 * @return 0 成功, 1 文件不存在, 2 失败
	 */
	public int disableShare(String domain, String uid, String curpath, String fileid)
	{
		TFile tf = findFile(curpath, fileid);
		if (tf == null)
			return 1;
		// Both fields are cleared to "", which is how an unshared file is represented.
		tf.shareid = "";
		tf.sharepassword = "";
		save();
		if (!m_bSaveOk)
			return 2;
		return 0;
	}

	/**
	 * 设置共享文件的密码。
	 * 
	 * @return 0 成功, 1 文件不存在, 2 失败
	 */
	public int setSharepassword(String domain, String uid, String curpath, String fileid, String sharepassword)
	{
		TFile tf = findFile(curpath, fileid);
		if (tf == null)
			return 1;
		tf.sharepassword = sharepassword == null ? "" : sharepassword;
		save();
		if (!m_bSaveOk)
			return 2;
		return 0;
	}

	/**
	 * 已用空间(字节), 按磁盘上实际文件计算。
	 */
	public long getUsedSize()
	{
		// Measures the files on disk under root, not the lengths recorded in the XML.
		return Util.getDirSize(new File(m_NetdiskPath + SysConts.FILE_SEPARATOR + "root"));
	}

	/**
	 * 已用空间(字节)及文件个数。
	 */
	public ReturnFileSizeNum getUsedSizeNumber()
	{
		// Scans the same root directory as getUsedSize.
		return Util.getDirSizeNumber(new File(m_NetdiskPath + SysConts.FILE_SEPARATOR + "root"));
	}
}
