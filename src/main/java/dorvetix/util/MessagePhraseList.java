/*
 * Keeps one user's short-message phrases in memory and moves them to and from an XML file. init
 * records the file and loads the phrases, callers then change alMessagePhrase directly or through
 * find and del, and save rewrites the whole file from the list. save needs init to have run first,
 * since it writes only to the file init recorded.
 */
package dorvetix.util;

import java.util.ArrayList;
import java.util.Vector;

/**
 * The short-message phrases of a user, kept in messagephrase.xml:
 * <pre>
 * &lt;messagephrases&gt;
 *   &lt;messagephrase id=".."&gt;&lt;topic&gt;..&lt;/topic&gt;&lt;content&gt;..&lt;/content&gt;&lt;/messagephrase&gt;
 * &lt;/messagephrases&gt;
 * </pre>
 */
public class MessagePhraseList
{
	public ArrayList alMessagePhrase = new ArrayList();
	private String m_File = null;

	public MessagePhraseList()
	{
	}

	/** Loads the file; a missing file gives an empty list. */
	public void init(String strFile)
	{
		// Set before the file is opened, so save still targets this file when it is missing and
		// the list is empty.
		m_File = strFile;
		alMessagePhrase.clear();
		ConfParam cf = new ConfParam();
		if (cf.Open(strFile) != 0)
			return;
		Vector v = cf.GetParamVt("messagephrases.messagephrase");
		for (int i = 0; i < v.size(); i++)
		{
			Param p = (Param) v.get(i);
			MessagePhrase mp = new MessagePhrase();
			mp.id = Util.nullToEmpty(p.getAttribte("id"));
			// Entries without an id are skipped, and for a repeated id only the first is kept, so
			// the loaded list holds unique ids for find and del.
			if (mp.id.length() == 0 || find(mp.id) != null)
				continue;
			mp.topic = Util.nullToEmpty(p.getSubParamString("topic"));
			mp.content = Util.nullToEmpty(p.getSubParamString("content"));
			alMessagePhrase.add(mp);
		}
	}

	/** The phrase with that id, or null. */
	public MessagePhrase find(String id)
	{
		if (id == null)
			return null;
		for (int i = 0; i < alMessagePhrase.size(); i++)
		{
			MessagePhrase mp = (MessagePhrase) alMessagePhrase.get(i);
			if (id.equals(mp.id))
				return mp;
		}
		return null;
	}

	public void del(String id)
	{
		MessagePhrase mp = find(id);
		if (mp != null)
			alMessagePhrase.remove(mp);
	}

	/** Writes the list back to the file given to init. */
	public void save()
	{
		if (m_File == null)
			return;
		StringBuffer sb = new StringBuffer();
		sb.append("<?xml version=\"1.0\" encoding=\"" + SysConts.New_FileCharSet + "\"?>\r\n");
		sb.append("<messagephrases>\r\n");
		for (int i = 0; i < alMessagePhrase.size(); i++)
		{
			MessagePhrase mp = (MessagePhrase) alMessagePhrase.get(i);
			sb.append("  <messagephrase id=\"" + Util.htmlspecialchars(mp.id, false, false) + "\">\r\n");
			sb.append("    <topic>" + Util.htmlspecialchars(mp.topic, false, false) + "</topic>\r\n");
			sb.append("    <content>" + Util.htmlspecialchars(mp.content, false, false) + "</content>\r\n");
			sb.append("  </messagephrase>\r\n");
		}
		sb.append("</messagephrases>\r\n");
		// Parent folders are created first so that a user folder that does not exist yet is in
		// place before the write.
		java.io.File f = new java.io.File(m_File);
		if (f.getParentFile() != null && !f.getParentFile().exists())
			f.getParentFile().mkdirs();
		Util.lockWrite(m_File, sb, SysConts.New_FileCharSet);
	}
}
