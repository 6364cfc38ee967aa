/*
 * Holds the custom folders in memory, read from one XML file. init records the path and reads the
 * file again, findByCode looks a folder up by its code, and save rewrites the whole file from the
 * list, with attribute values escaped through Util.htmlspecialchars. save needs init to have run
 * first, because that is where the path is set. CustomFolderAdmin changes alCustomFolder directly
 * and then calls save.
 */
package dorvetix.customfolder;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Vector;

import dorvetix.util.ConfParam;
import dorvetix.util.Param;
import dorvetix.util.SysConts;
import dorvetix.util.Util;

/**
 * The custom folders, kept in conf/customfolder.xml:
 * &lt;customfolderlist&gt;&lt;folder foldercode="" foldername="" where="" create="true"/&gt;...&lt;/customfolderlist&gt;
 */
public class CustomFolderList
{
	/**
	 * This list is public, and CustomFolderAdmin adds to and removes from it directly under its
	 * class lock.
	 */
	public ArrayList alCustomFolder = new ArrayList();
	private String m_File = null;

	public void init(String strFile)
	{
		m_File = strFile;
		// Clearing first keeps a repeated init from duplicating entries, and the path is set
		// before the early returns, so save can create a missing file.
		alCustomFolder.clear();
		if (new File(strFile).exists() == false) return;
		ConfParam tempCF = new ConfParam();
		if (tempCF.Open(strFile) != 0) return;
		Vector vt = tempCF.GetParamVt("customfolderlist.folder");
		if (vt == null) return;
		Enumeration en = vt.elements();
		while (en.hasMoreElements())
		{
			Param p = (Param) en.nextElement();
			CustomFolder cf = new CustomFolder();
			cf.FolderCode = Util.nullToEmpty(p.getAttribte("foldercode"));
			cf.FolderName = Util.nullToEmpty(p.getAttribte("foldername"));
			cf.Where = Util.nullToEmpty(p.getAttribte("where"));
			cf.bCreate = Util.getBool4String(p.getAttribte("create"));
			// Entries without a foldercode are dropped.
			if (cf.FolderCode.length() > 0) alCustomFolder.add(cf);
		}
	}

	public CustomFolder findByCode(String code)
	{
		if (code == null) return null;
		for (int i = 0; i < alCustomFolder.size(); i++)
		{
			CustomFolder cf = (CustomFolder) alCustomFolder.get(i);
			// The match is exact and case-sensitive, and the first matching entry wins.
			if (code.equals(cf.FolderCode)) return cf;
		}
		return null;
	}

	public synchronized int save()
	{
		// A return of 1 means failure and 0 means success; without init there is no path to write
		// to.
		if (m_File == null) return 1;
		StringBuffer sb = new StringBuffer();
		sb.append("<?xml version=\"1.0\" encoding=\"").append(SysConts.New_FileCharSet).append("\"?>\r\n");
		sb.append("<customfolderlist>\r\n");
		for (int i = 0; i < alCustomFolder.size(); i++)
		{
			CustomFolder cf = (CustomFolder) alCustomFolder.get(i);
			sb.append("   <folder foldercode=\"").append(Util.htmlspecialchars(cf.FolderCode, false, false));
			sb.append("\" foldername=\"").append(Util.htmlspecialchars(cf.FolderName, false, false));
			sb.append("\" where=\"").append(Util.htmlspecialchars(cf.Where, false, false));
			sb.append("\" create=\"").append(cf.bCreate ? "true" : "false").append("\"/>\r\n");
		}
		sb.append("</customfolderlist>");
		RandomAccessFile raf = null;
		try
		{
			File f = new File(m_File);
			// The old file is deleted first, because opening a RandomAccessFile in "rw" mode would
			// otherwise leave its trailing bytes behind when the new text is shorter.
			f.delete();
			raf = new RandomAccessFile(f, "rw");
			// The bytes are encoded with New_FileCharSet, the same charset named in the XML
			// declaration.
			raf.write(sb.toString().getBytes(SysConts.New_FileCharSet));
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return 1;
		}
		finally
		{
			if (raf != null) try { raf.close(); } catch (Exception e) {}
		}
		return 0;
	}
}
