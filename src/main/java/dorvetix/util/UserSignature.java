package dorvetix.util;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import dorvetix.dbpool.DBUtil;

/**
 * The signatures of a user. They are kept in signature.xml in the user path
 * (&lt;signature&gt;&lt;sign id="key" name="..."&gt;content&lt;/sign&gt;...&lt;/signature&gt;) with
 * their images in the directory "signature" beside it, or, with the database back end, in the
 * tables signature and signfile.
 * h_signature maps a key (the signature name, or a fixed slot like "sign1") to a Signature;
 * req_signature holds a signature just edited in a form, which save merges into h_signature.
 */
public class UserSignature
{
	public String username = "";
	public String domain = "";
	public String SignFile = "";
	public Hashtable h_signature = new Hashtable();
	public Hashtable req_signature = new Hashtable();

	public UserSignature()
	{
	}

	/** Reads signature.xml; a missing or broken file gives no signatures. */
	public void init(String filename)
	{
		SignFile = filename;
		h_signature.clear();
		ConfParam cf = new ConfParam();
		// Any nonzero result leaves h_signature empty, since it was cleared above.
		if (cf.Open(filename) != 0)
			return;
		Vector v = cf.GetParamVt("signature.sign");
		for (int i = 0; i < v.size(); i++)
		{
			Param p = (Param) v.get(i);
			Signature s = new Signature();
			s.name = Util.nullToEmpty(p.getAttribte("name"));
			s.content = p.ParamValue;
			String key = p.getAttribte("id");
			// A sign without an id is keyed by its name; a later sign with the same key replaces
			// the earlier one.
			if (key == null || key.length() == 0)
				key = s.name;
			h_signature.put(key, s);
		}
	}

	/** Directory of the signature images in the text-file store; null when unknown. */
	public String getFileDir()
	{
		String strPath = null;
		if (SignFile != null && SignFile.length() > 0)
			strPath = new File(SignFile).getParent();
		else if (username.length() > 0)
			strPath = UserAccount.getSuitUserPath(username, domain);
		if (strPath == null)
			return null;
		return strPath + SysConts.FILE_SEPARATOR + "signature";
	}

	/** The signature with that name, or null. */
	public Signature getSignature(String name)
	{
		if (name == null)
			return null;
		// Hashtable order is unspecified, so when two keys hold signatures of the same name,
		// either may be returned.
		Enumeration e = h_signature.elements();
		while (e.hasMoreElements())
		{
			Signature s = (Signature) e.nextElement();
			if (name.equals(s.name))
				return s;
		}
		return null;
	}

	/** The signature chosen in the compose form: by name, else by key; null for none. */
	public Signature find(String name)
	{
		if (name == null || name.length() == 0)
			return null;
		// A name match wins over a key match: a signature named "sign1" is chosen before the slot
		// keyed "sign1".
		Signature s = getSignature(name);
		if (s == null)
			s = (Signature) h_signature.get(name);
		return s;
	}

	/** Puts the signature just edited in a form (req_signature) into h_signature. */
	private void mergeRequest()
	{
		Enumeration e = req_signature.elements();
		while (e.hasMoreElements())
		{
			Signature s = (Signature) e.nextElement();
			// Hashtable.contains compares values, so an object already stored is not put again.
			// Otherwise it goes under its name and replaces any entry with that key. Entries with
			// no name are dropped, and req_signature is always emptied.
			if (!h_signature.contains(s) && s.name != null && s.name.length() > 0)
				h_signature.put(s.name, s);
		}
		req_signature.clear();
	}

	public String getXML()
	{
		StringBuffer sb = new StringBuffer();
		sb.append("<?xml version=\"1.0\" encoding=\"").append(SysConts.New_FileCharSet).append("\"?>\r\n");
		sb.append("<signature>\r\n");
		Enumeration e = h_signature.keys();
		while (e.hasMoreElements())
		{
			String key = (String) e.nextElement();
			Signature s = (Signature) h_signature.get(key);
			sb.append("   <sign id=\"").append(ConfParam.encode(key, true)).append("\" name=\"");
			sb.append(ConfParam.encode(Util.nullToEmpty(s.name), true)).append("\">");
			sb.append(ConfParam.encode(s.getStoreContent(), false));
			sb.append("</sign>\r\n");
		}
		sb.append("</signature>\r\n");
		return sb.toString();
	}

	/** Writes signature.xml and copies newly added images into the signature directory. */
	public void save() throws Exception
	{
		mergeRequest();
		if (SignFile == null || SignFile.length() == 0)
		{
			String strPath = UserAccount.getSuitUserPath(username, domain);
			if (strPath == null)
				throw new Exception("no user path for " + username + "@" + domain);
			SignFile = strPath + SysConts.FILE_SEPARATOR + "signature.xml";
		}
		String strDir = getFileDir();
		Enumeration e = h_signature.elements();
		while (e.hasMoreElements())
		{
			Signature s = (Signature) e.nextElement();
			Enumeration ef = s.hsNewFile.keys();
			while (ef.hasMoreElements())
			{
				String strFileName = (String) ef.nextElement();
				// hsNewFile maps a target file name to a source path. It is cleared after copying
				// so a later save does not copy again.
				new File(strDir).mkdirs();
				Util.copyFile(new File((String) s.hsNewFile.get(strFileName)), new File(strDir, strFileName));
			}
			s.hsNewFile.clear();
		}
		// A failed write is reported, but any images are already copied by this point.
		if (!Util.lockWrite(SignFile, getXML().getBytes(SysConts.New_FileCharSet)))
			throw new Exception("cannot write " + SignFile);
	}

	/** Reads the signatures (and their images) of the user from the database. */
	public void mysqlInit(String domain, String username) throws Exception
	{
		this.domain = domain;
		this.username = username;
		h_signature.clear();
		Connection conn = DBUtil.getConnection();
		try
		{
			PreparedStatement ps = conn.prepareStatement("select name,content from signature where domain=? and username=?");
			ps.setString(1, domain);
			ps.setString(2, username);
			ResultSet rs = ps.executeQuery();
			while (rs.next())
			{
				Signature s = new Signature();
				s.name = Util.nullToEmpty(rs.getString("name"));
				byte[] bs = rs.getBytes("content");
				s.content = bs == null ? "" : new String(bs, SysConts.New_FileCharSet);
				// Keyed by name, so fixed-slot keys of the file store are not kept in the
				// database.
				h_signature.put(s.name, s);
			}
			rs.close();
			ps.close();
			ps = conn.prepareStatement("select signname,filename,filecontent from signfile where domain=? and username=?");
			ps.setString(1, domain);
			ps.setString(2, username);
			rs = ps.executeQuery();
			while (rs.next())
			{
				// Images are attached by signature name; rows whose name matches no signature are
				// dropped.
				Signature s = getSignature(rs.getString("signname"));
				String strFileName = rs.getString("filename");
				byte[] bs = rs.getBytes("filecontent");
				if (s != null && strFileName != null && bs != null)
					s.hsFileData.put(strFileName, bs);
			}
			rs.close();
			ps.close();
		}
		finally
		{
			conn.close();
		}
	}

	/**
	 * Writes all signatures of the user to the database, replacing the stored ones. The table
	 * signfile keeps one image per signature: the first one its content refers to.
	 */
	public void mysqlSave() throws Exception
	{
		mergeRequest();
		Connection conn = DBUtil.getConnection();
		try
		{
			// All stored rows of the user are removed first, so after the inserts the stored set
			// equals the set in memory.
			PreparedStatement ps = conn.prepareStatement("delete from signature where domain=? and username=?");
			ps.setString(1, domain);
			ps.setString(2, username);
			ps.executeUpdate();
			ps.close();
			ps = conn.prepareStatement("delete from signfile where domain=? and username=?");
			ps.setString(1, domain);
			ps.setString(2, username);
			ps.executeUpdate();
			ps.close();
			ArrayList alDone = new ArrayList();
			Enumeration e = h_signature.elements();
			while (e.hasMoreElements())
			{
				Signature s = (Signature) e.nextElement();
				// Only the first signature of each name is written; signatures with a null name
				// are skipped.
				if (s.name == null || alDone.contains(s.name))
					continue;
				alDone.add(s.name);
				String strContent = s.getStoreContent();
				ps = conn.prepareStatement("insert into signature(domain,username,name,content) values(?,?,?,?)");
				ps.setString(1, domain);
				ps.setString(2, username);
				ps.setString(3, s.name);
				ps.setBytes(4, strContent.getBytes(SysConts.New_FileCharSet));
				ps.executeUpdate();
				ps.close();
				String strFileName = firstFile(s, strContent);
				if (strFileName != null)
				{
					byte[] bs = s.getFileBytes(strFileName, null);
					ps = conn.prepareStatement("insert into signfile(domain,username,signname,filename,filecontent) values(?,?,?,?,?)");
					ps.setString(1, domain);
					ps.setString(2, username);
					ps.setString(3, s.name);
					ps.setString(4, strFileName);
					ps.setBytes(5, bs);
					ps.executeUpdate();
					ps.close();
					// Kept in hsFileData so later saves still find the image after hsNewFile is
					// cleared.
					s.hsFileData.put(strFileName, bs);
				}
				s.hsNewFile.clear();
			}
		}
		finally
		{
			conn.close();
		}
	}

	private static String firstFile(Signature s, String strContent)
	{
		Enumeration e = s.hsNewFile.keys();
		while (e.hasMoreElements())
		{
			String f = (String) e.nextElement();
			// A plain substring test: "a.png" also matches content that names "aa.png". New files
			// are checked before loaded ones.
			if (strContent.indexOf(f) >= 0)
				return f;
		}
		e = s.hsFileData.keys();
		while (e.hasMoreElements())
		{
			String f = (String) e.nextElement();
			if (strContent.indexOf(f) >= 0)
				return f;
		}
		return null;
	}

	/** Deletes the signature with that name from the database and from h_signature. */
	public void mysqlDelSign(String name) throws Exception
	{
		Connection conn = DBUtil.getConnection();
		try
		{
			PreparedStatement ps = conn.prepareStatement("delete from signature where domain=? and username=? and name=?");
			ps.setString(1, domain);
			ps.setString(2, username);
			ps.setString(3, name);
			ps.executeUpdate();
			ps.close();
			ps = conn.prepareStatement("delete from signfile where domain=? and username=? and signname=?");
			ps.setString(1, domain);
			ps.setString(2, username);
			ps.setString(3, name);
			ps.executeUpdate();
			ps.close();
		}
		finally
		{
			conn.close();
		}
		// Keys are copied first because removing during iteration of the live key set would fail.
		// An entry goes when either its name or its key matches.
		ArrayList alKey = new ArrayList(h_signature.keySet());
		for (int i = 0; i < alKey.size(); i++)
		{
			String key = (String) alKey.get(i);
			Signature s = (Signature) h_signature.get(key);
			if (name.equals(s.name) || name.equals(key))
				h_signature.remove(key);
		}
	}
}
