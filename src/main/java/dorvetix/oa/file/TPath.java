/*
 * Models one folder in a tree: its files (alFile) and child folders (alPath), linked upward by
 * m_ParentPath and to its owning TFileSet. The path builders climb the parent chain and prepend
 * ids or names, while the lookups descend alPath depth-first, either by id or shareid or by a
 * StringTokenizer of path segments that all recursive calls share. getXml serializes the whole
 * subtree the same way. Parent links must be set before building paths, and m_fileset before
 * getRealPath.
 */
package dorvetix.oa.file;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.StringTokenizer;

import dorvetix.util.SysConts;
import dorvetix.util.Util;

/**
 * 文件夹数据结构
 * 
 * 
 */
public class TPath
{

	public String id;// 唯一标识id 文件夹不用标识,使用id代替

	public String name;// 文件夹名称

	public String desc;// 描述

	public boolean open;// 是否展开，默认是闭合的

	public boolean isShared;// 是否是共享文件夹

	public long length;// 包含文件的长度

	public long modifytime;// 最近修改时间

	/**
	 * Holds TFile elements, cast on each read.
	 */
	public ArrayList alFile;// 文件列表

	/**
	 * Holds child TPath elements, cast on each read.
	 */
	public ArrayList alPath;// 子文件夹列表

	/**
	 * Null at the top of the tree, which is where the upward walks stop.
	 */
	public TPath m_ParentPath;// 父文件夹

	public TFileSet m_fileset;// 父文件集

	public static final String PATHTYPE_PUBLIC = "public";

	public static final String PATHTYPE_DOMAIN = "domain";

	public static final String PATHTYPE_PERSONAL = "personal";

	public static final String PATHTYPE_SHARE = "share";

	public TPath()
	{
		id = "";
		name = "";
		desc = "";
		open = false;
		isShared = false;
		length = 0;
		modifytime = 0;
		alFile = new ArrayList();
		alPath = new ArrayList();
		m_ParentPath = null;
		m_fileset = null;
	}

	/**
	 * Counts direct entries only; nested folders' contents are not included.
	 */
	public int getSubFiles()
	{

		return alFile.size() + alPath.size();
	}

	// get the real path
	public String getRealPath()
	{
		String subPath = "";
		subPath = this.id;

		TPath tempParentPath = m_ParentPath;
		while (tempParentPath != null)
		{

			// The walk stops below an ancestor whose id is "/", so that root id is left out: root
			// "/" > "a" > "b" yields "a" + separator + "b".
			if (tempParentPath.id.equals("/"))
			{
				break;
			}
			subPath = tempParentPath.id
					+ SysConts.FILE_SEPARATOR + subPath;
			tempParentPath = tempParentPath.m_ParentPath;

		}

		if (subPath.startsWith(SysConts.FILE_SEPARATOR))
		{

			subPath = subPath.substring(1);
		}

		// Only the root itself can still be "/" here; it then maps to an empty relative path, so
		// the result ends with the separator after "root".
		if (subPath.equals("/"))
		{

			subPath = "";
		}

		// Dereferences m_fileset, so it must be set on this node.
		String strPath = m_fileset.m_NetdiskPath
				+ SysConts.FILE_SEPARATOR + "root"
				+ SysConts.FILE_SEPARATOR + subPath;

		return strPath;

	}

	public String getShortPath()
	{
		String subPath = "";
		subPath = this.id;

		TPath tempParentPath = m_ParentPath;
		while (tempParentPath != null)
		{

			if (tempParentPath.id.equals("/"))
			{
				break;
			}
			subPath = tempParentPath.id
					+ SysConts.FILE_SEPARATOR + subPath;
			tempParentPath = tempParentPath.m_ParentPath;

		}

		if (subPath.startsWith(SysConts.FILE_SEPARATOR))
		{

			subPath = subPath.substring(1);
		}

		// Same relative path as getRealPath, returned with one leading separator instead of the
		// disk prefix.
		return SysConts.FILE_SEPARATOR + subPath;
	}

	public String getShowPath()
	{
		String subPath = "";
		subPath = this.name;

		TPath tempParentPath = m_ParentPath;
		while (tempParentPath != null)
		{

			// Unlike getRealPath, nothing stops the walk at "/", so the top folder's name is
			// included.
			subPath = tempParentPath.name + "/" + subPath;
			tempParentPath = tempParentPath.m_ParentPath;

		}

		// A root named "/" gives "/" + "/" + "Docs" = "//Docs", trimmed here to "/Docs".
		if (subPath.startsWith("//") && subPath.length() > 1)
		{
			subPath = subPath.substring(1);
		}

		return subPath;

	}

	public String getShowId()
	{
		String subPath = "";
		subPath = this.id;

		TPath tempParentPath = m_ParentPath;
		while (tempParentPath != null)
		{

			// Same join as getShowPath, but over ids.
			subPath = tempParentPath.id + "/" + subPath;
			tempParentPath = tempParentPath.m_ParentPath;
		}

		if (subPath.startsWith("//") && subPath.length() > 1)
		{

			subPath = subPath.substring(1);
		}
		return subPath;
	}

	public String getFullId()
	{
		String subPath = "";
		subPath = this.id;

		TPath tempParentPath = m_ParentPath;
		while (tempParentPath != null)
		{

			subPath = tempParentPath.id + "/" + subPath;
			tempParentPath = tempParentPath.m_ParentPath;

		}

		// Produces the same string as getShowId.
		if (subPath.startsWith("//")
				&& subPath.length() > 1)
				subPath = subPath.substring(1);
		
		return subPath;

	}

	public TPath findPath(StringTokenizer stPath, String curPathid)
	{
		if (stPath == null)
				return null;

		String nextPathid = null;
		if (curPathid == null)
			return null;

		// The id check comes before a token is taken, so a non-matching sibling leaves the shared
		// tokenizer untouched.
		if (!this.id.equals(curPathid))
			return null;

		try
		{// just for stPath.nextToken exception
			// Once the tokens run out, nextToken throws; nextPathid then stays null and this node
			// is returned as the last segment.
			nextPathid = stPath.nextToken();

		}
		catch (Exception e)
		{// nothing to do

		}

		if (nextPathid != null)
		{

			if (nextPathid.equals(""))
			{

				return this;

			}

			int iSize = this.alPath.size();
			TPath subPath = null;
			TPath lastPath = null;
			for (int k = 0; k < iSize; k++)
			{
				subPath = (TPath) this.alPath.get(k);
				// Each child is offered the next segment as its expected id; only the matching
				// child consumes further tokens. Example: on node "a" with "b" left, "a" takes "b"
				// and child "b" matches with no tokens left, so it returns itself.
				lastPath = subPath.findPath(stPath, nextPathid);

				if (lastPath != null)
				{
					return lastPath;
				}
			}

		}
		else
		{

			return this;

		}
		return null;

	}

	/**
	 * Searches direct children only and returns the first with an equal name.
	 */
	public TPath findSubPath_name(String subPathname)
	{

		int iSize = this.alPath.size();

		TPath subPath = null;
		TPath lastPath = null;
		for (int k = 0; k < iSize; k++)
		{
			subPath = (TPath) this.alPath.get(k);

			if (subPath.name.equals(subPathname))
			{
				return subPath;
			}
		}

		return null;

	}

	/**
	 * Same walk as findPath, but each segment is compared with folder names.
	 */
	public TPath findPath_name(StringTokenizer stPath, String curPathname)
	{
		if (stPath == null)
				return null;

		String nextPathid = null;
		if (curPathname == null)
			return null;

		if (!this.name.equals(curPathname))
			return null;

		try
		{// just for stPath.nextToken exception
			nextPathid = stPath.nextToken();

		}
		catch (Exception e)
		{// nothing to do

		}

		if (nextPathid != null)
		{

			if (nextPathid.equals(""))
			{

				return this;

			}

			int iSize = this.alPath.size();
			TPath subPath = null;
			TPath lastPath = null;
			for (int k = 0; k < iSize; k++)
			{
				subPath = (TPath) this.alPath.get(k);
				lastPath = subPath.findPath_name(stPath, nextPathid);

				if (lastPath != null)
				{
					return lastPath;
				}
			}

		}
		else
		{

			return this;

		}
		return null;

	}

	public TFile findFile(StringTokenizer stPath, String curPathid)
	{
		if (stPath == null)
		{
			return null;

		}
		String nextPathid = null;
		if (curPathid == null)
		{

			return null;
		}
		if (!this.id.equals(curPathid))
		{

			return null;
		}
		try
		{// st.nextToken may occur EXECPTION
			nextPathid = stPath.nextToken();

		}
		catch (Exception e)
		{// nothing to do

		}

		TFile subFile = null;
		int iFileSize = this.alFile.size();
		for (int j = 0; j < iFileSize; j++)
		{
			subFile = (TFile) this.alFile.get(j);
			// The segment after this folder is checked against its files first; when the tokens
			// have run out, nextPathid is null and no file id equals it.
			if (subFile.id.equals(nextPathid))
			{
				return subFile;
			}
		}
		if (nextPathid != null)
		{// path subPath

			int iSize = this.alPath.size();
			TPath subPath = null;
			TFile lastFile = null;
			for (int k = 0; k < iSize; k++)
			{
				subPath = (TPath) this.alPath.get(k);
				// If no file matched, the same segment is treated as a child folder id and the
				// search continues there.
				lastFile = subPath.findFile(stPath, nextPathid);

				if (lastFile != null)
				{
					return lastFile;
				}
			}

		}
		else
		{// no file has found

		}
		return null;

	}

	public String getXml()
	{
		TFile file = null;
		int iSize = this.alFile.size();
		StringBuffer sbContent = new StringBuffer();

		// Names and descriptions pass through Util.htmlspecialchars. Each folder's own files are
		// written before its nested path elements, with CRLF line endings.
		sbContent.append("    <path id=\"" + this.id + "\" name=\""
				+ Util.htmlspecialchars(name, false, false) + "\" desc=\""
				+ Util.htmlspecialchars(desc, false, false) + "\" open=\""
				+ Util.getStr4Bool(open) + "\" isShared=\""
				+ Util.getStr4Bool(isShared) + "\" modifytime=\""
				+ this.modifytime + "\" >\r\n");

		for (int k = 0; k < iSize; k++)
		{

			file = (TFile) this.alFile.get(k);

			sbContent.append("    <file id=\"" + file.id + "\" name=\""
					+ Util.htmlspecialchars(file.name, false, false)
					+ "\" desc=\""
					+ Util.htmlspecialchars(file.desc, false, false)
					+ "\" modifytime=\"" + file.modifytime + "\" length=\""
					+ file.length + "\" shareid=\"" + file.shareid
					+ "\" sharepassword=\"" + file.sharepassword + "\" />\r\n");
		}

		TPath subpath = null;
		iSize = this.alPath.size();
		for (int k = 0; k < iSize; k++)
		{
			subpath = (TPath) this.alPath.get(k);
			sbContent.append(subpath.getXml());

		}
		sbContent.append("    </path>\r\n");

		return sbContent.toString();

	}

	/**
	 * Checks this folder's files before descending, so the shallowest, earliest match wins.
	 */
	public TFile findShare(String shareid)
	{
		TFile subFile = null;
		int iFileSize = this.alFile.size();
		for (int j = 0; j < iFileSize; j++)
		{
			subFile = (TFile) this.alFile.get(j);
			if (subFile.shareid.equals(shareid))
			{
				return subFile;
			}
		}
		int iSize = this.alPath.size();
		TPath subPath = null;
		for (int k = 0; k < iSize; k++)
		{
			subPath = (TPath) this.alPath.get(k);
			subFile = subPath.findShare(shareid);
			if (subFile != null)
			{
				return subFile;
			}
		}
		return null;
	}

	/**
	 * Same depth-first order as findShare, matching on file id.
	 */
	public TFile find(String fileid)
	{
		TFile subFile = null;
		int iFileSize = this.alFile.size();
		for (int j = 0; j < iFileSize; j++)
		{
			subFile = (TFile) this.alFile.get(j);
			if (subFile.id.equals(fileid))
			{
				return subFile;
			}
		}
		int iSize = this.alPath.size();
		TPath subPath = null;
		for (int k = 0; k < iSize; k++)
		{
			subPath = (TPath) this.alPath.get(k);
			subFile = subPath.find(fileid);
			if (subFile != null)
			{
				return subFile;
			}
		}
		return null;
	}

	/**
	 * Pre-order search over folders, returning the first whose id matches, or null.
	 */
	public TPath findPath(String pathid)
	{

		if (this.id.equals(pathid))
		{

			return this;
		}
		else
		{

			TPath findPath = null;
			TPath subPath = null;
			int iPathSize = this.alPath.size();
			for (int j = 0; j < iPathSize; j++)
			{

				subPath = (TPath) this.alPath.get(j);
				findPath = subPath.findPath(pathid);
				if (findPath != null)
					break;
			}

			return findPath;

		}

	}

	/**
	 * 获取子文件列表信息
	 * 
	 * @param resultList
	 *            子文件列表
	 * @param start
	 *            起始列表
	 * @param limit
	 *            返回记录条数
	 * @return 返回总文件数
	 */
	public int getFiles(ArrayList resultList, int start, int limit)
	{
		// A null list returns 0 without counting files.
		if (resultList == null)
		{
			return 0;
		}

		int total = alFile.size();
		int end = total;
		if (limit > 0)
		{
			if (start < 0)
			{
				start = 0;
			}
			// A start past the end is pulled back one page. Example: 25 files, start 30, limit 10
			// gives start 20, end 25, so five files are added and 25 is returned.
			if (start > end)
			{
				start = start - limit;
				if (start < 0)
				{
					start = 0;
				}
			}
			int cEnd = start + limit;

			if (cEnd < end)
			{
				end = cEnd;
			}
		}
		else
		{
			// A limit of zero or less returns every file.
			start = 0;
		}

		resultList.addAll(alFile.subList(start, end));

		// Returns the full file count, not the page size.
		return total;
	}

	/**
	 * 检测文件名是否存在
	 * 
	 * @param fileName
	 *            文件名
	 * @return 是否存在
	 */
	public boolean isFileExist(String fileName)
	{
		boolean ret = false;
		// A null or blank name is reported as existing.
		if (fileName == null || fileName.trim().equals(""))
		{
			return true;
		}
		TFile file;
		for (Iterator it = alFile.iterator(); it.hasNext();)
		{
			file = (TFile) it.next();
			// Exact, case-sensitive match against this folder's files only; subfolders are not
			// searched.
			if (fileName.equals(file.name))
			{
				ret = true;
				break;
			}
		}
		return ret;
	}
}
