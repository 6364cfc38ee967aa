package dorvetix.oa.file;

import dorvetix.util.SysConts;

/**
 * 网络硬盘中的一个文件。文件在磁盘上以 id 命名, 保存于所在文件夹的实际路径下,
 * 原始文件名只保存在 name 中。
 */
public class TFile
{

	public String id;// 文件标识, 也是磁盘上的文件名

	public String name;// 显示的文件名

	public String desc;// 描述

	public long modifytime;// 最近修改时间

	public long length;// 文件长度

	public String shareid;// 共享标识, 为空表示没有共享

	public String sharepassword;// 共享密码

	public TPath m_ParentPath;// 所在文件夹

	/**
	 * Every string starts as "" rather than null; m_ParentPath stays null until the file is linked
	 * into a folder.
	 */
	public TFile()
	{
		id = "";
		name = "";
		desc = "";
		modifytime = 0;
		length = 0;
		shareid = "";
		sharepassword = "";
		m_ParentPath = null;
	}

	/**
	 * 文件在磁盘上的完整路径: 所在文件夹的实际路径加上文件 id。
	 */
	public String getRealPath()
	{
		// Null while the file is attached to no folder.
		if (m_ParentPath == null)
			return null;
		return m_ParentPath.getRealPath() + SysConts.FILE_SEPARATOR + id;
	}

	/**
	 * 显示的文件名, 没有名称时用描述, 再没有则用 id。
	 */
	public String getShowName()
	{
		if (name != null && !name.equals(""))
			return name;
		if (desc != null && !desc.equals(""))
			return desc;
		return id;
	}

	/**
	 * 所在文件夹设置为公开(open)时, 文件是公开的。
	 */
	public boolean isOpen()
	{
		// Openness comes only from the folder; a file has no flag of its own.
		return m_ParentPath != null && m_ParentPath.open;
	}
}
