package dorvetix.util;

import java.util.ArrayList;
import java.util.Vector;

/**
 * The message templates of the system and the text/html foot notes, kept in one XML file
 * (conf/custommessage.xml):
 * <pre>
 * &lt;custommessage&gt;
 *   &lt;txtfootnote&gt;...&lt;/txtfootnote&gt;
 *   &lt;htmlfootnote&gt;...&lt;/htmlfootnote&gt;
 *   &lt;message id="welcome"&gt;&lt;subject&gt;...&lt;/subject&gt;&lt;content&gt;...&lt;/content&gt;&lt;/message&gt;
 * &lt;/custommessage&gt;
 * </pre>
 */
public class CustomMessageList
{
	private String m_File = null;
	public ArrayList alCustomMessage = new ArrayList();
	public String txtfootnote = "";
	public String htmlfootnote = "";

	public CustomMessageList()
	{
	}

	/** Loads the file; a missing or unreadable file gives an empty list. */
	public void init(String strFile)
	{
		// The path is kept even when loading fails, so save can create the file.
		m_File = strFile;
		alCustomMessage.clear();
		txtfootnote = "";
		htmlfootnote = "";
		ConfParam cf = new ConfParam();
		if (cf.Open(strFile) != 0)
			return;
		txtfootnote = cf.GetParamString("custommessage.txtfootnote");
		htmlfootnote = cf.GetParamString("custommessage.htmlfootnote");
		Vector v = cf.GetParamVt("custommessage.message");
		for (int i = 0; i < v.size(); i++)
		{
			Param p = (Param) v.get(i);
			CustomMessage cm = new CustomMessage();
			cm.id = p.getAttribte("id");
			// A message without an id is skipped.
			if (cm.id == null || cm.id.length() == 0)
				continue;
			cm.subject = Util.nullToEmpty(p.getSubParamString("subject"));
			cm.content = Util.nullToEmpty(p.getSubParamString("content"));
			// When an id appears twice, only the first message is kept.
			if (find(cm.id) == null)
				alCustomMessage.add(cm);
		}
	}

	/** The template with that id, or null. */
	public CustomMessage find(String id)
	{
		if (id == null)
			return null;
		for (int i = 0; i < alCustomMessage.size(); i++)
		{
			CustomMessage cm = (CustomMessage) alCustomMessage.get(i);
			if (id.equals(cm.id))
				return cm;
		}
		return null;
	}

	/** Removes the template with that id (its image files too). */
	public void del(String id)
	{
		CustomMessage cm = find(id);
		if (cm == null)
			return;
		alCustomMessage.remove(cm);
		try
		{
			// The list entry is removed even when its directory cannot be deleted. The file
			// changes only when save is called.
			Util.deleteDir(new java.io.File(cm.getFilePath()));
		}
		catch (Exception e)
		{
		}
	}

	/** Writes the list back to the file it was read from. */
	public void save() throws Exception
	{
		if (m_File == null)
			throw new Exception("CustomMessageList: no file");
		StringBuffer sb = new StringBuffer();
		// The declared encoding matches the charset lockWrite writes in.
		sb.append("<?xml version=\"1.0\" encoding=\"" + SysConts.New_FileCharSet + "\"?>\r\n");
		sb.append("<custommessage>\r\n");
		sb.append("  <txtfootnote>" + enc(txtfootnote) + "</txtfootnote>\r\n");
		sb.append("  <htmlfootnote>" + enc(htmlfootnote) + "</htmlfootnote>\r\n");
		for (int i = 0; i < alCustomMessage.size(); i++)
		{
			CustomMessage cm = (CustomMessage) alCustomMessage.get(i);
			sb.append("  <message id=\"" + enc(cm.id) + "\">\r\n");
			sb.append("    <subject>" + enc(cm.subject) + "</subject>\r\n");
			// The stored form is written so that editor urls never reach the file.
			sb.append("    <content>" + enc(cm.getStoreContent()) + "</content>\r\n");
			sb.append("  </message>\r\n");
		}
		sb.append("</custommessage>\r\n");
		java.io.File f = new java.io.File(m_File);
		if (f.getParentFile() != null)
			f.getParentFile().mkdirs();
		if (!Util.lockWrite(m_File, sb, SysConts.New_FileCharSet))
			throw new Exception("CustomMessageList: cannot write " + m_File);
	}

	private static String enc(String str)
	{
		// Attribute escaping is used for element text too. ConfParam decodes &quot; back to '"',
		// so the text reads back the same.
		return ConfParam.encode(str == null ? "" : str, true);
	}
}
