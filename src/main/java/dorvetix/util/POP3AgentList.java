/*
 * Loads a user's POP3 agents from their XML file and lets callers look them up, remove them or
 * edit them by id. It then writes the whole list back to the same file. init must come first,
 * since it remembers the file path that save writes to; until then save does nothing. Passwords
 * are decoded on load and encoded again on save.
 */
package dorvetix.util;

import java.util.ArrayList;
import java.util.Vector;

/**
 * The POP3 agents of a user, kept in pop3agent.xml:
 * <pre>
 * &lt;pop3agents&gt;
 *   &lt;pop3agent id=".."&gt;&lt;server/&gt;&lt;port/&gt;&lt;username/&gt;&lt;password/&gt;&lt;moveto/&gt;
 *     &lt;removemessage&gt;TRUE|FALSE&lt;/removemessage&gt;&lt;ssl&gt;TRUE|FALSE&lt;/ssl&gt;&lt;/pop3agent&gt;
 * &lt;/pop3agents&gt;
 * </pre>
 */
public class POP3AgentList
{
	public ArrayList alPOP3Agent = new ArrayList();
	/**
	 * Path given to init; null means save has no target.
	 */
	private String m_File = null;

	public POP3AgentList()
	{
	}

	/** Loads the file; a missing file gives an empty list. */
	public void init(String strFile)
	{
		m_File = strFile;
		// Cleared first so that a repeated init reloads the list rather than appending to it.
		alPOP3Agent.clear();
		ConfParam cf = new ConfParam();
		if (cf.Open(strFile) != 0)
			return;
		Vector v = cf.GetParamVt("pop3agents.pop3agent");
		for (int i = 0; i < v.size(); i++)
		{
			Param p = (Param) v.get(i);
			POP3Agent pa = new POP3Agent();
			pa.id = Util.nullToEmpty(p.getAttribte("id"));
			// An agent without an id, or with an id already loaded, is skipped, so the first of
			// duplicate ids wins and find stays unambiguous.
			if (pa.id.length() == 0 || find(pa.id) != null)
				continue;
			pa.server = Util.nullToEmpty(p.getSubParamString("server")).trim();
			String port = Util.nullToEmpty(p.getSubParamString("port")).trim();
			// An empty or missing port falls back to the POP3 default 110.
			pa.port = port.length() == 0 ? 110 : Util.getInt4String(port);
			pa.username = Util.nullToEmpty(p.getSubParamString("username"));
			pa.password = Password.decode(Util.nullToEmpty(p.getSubParamString("password")));
			pa.moveto = Util.nullToEmpty(p.getSubParamString("moveto"));
			pa.removemessage = Util.getBool4String(p.getSubParamString("removemessage"));
			pa.ssl = Util.getBool4String(p.getSubParamString("ssl"));
			alPOP3Agent.add(pa);
		}
	}

	/** The agent with that id, or null. */
	public POP3Agent find(String id)
	{
		if (id == null)
			return null;
		for (int i = 0; i < alPOP3Agent.size(); i++)
		{
			POP3Agent pa = (POP3Agent) alPOP3Agent.get(i);
			if (id.equals(pa.id))
				return pa;
		}
		return null;
	}

	public void del(String id)
	{
		POP3Agent pa = find(id);
		if (pa != null)
			alPOP3Agent.remove(pa);
	}

	/** Writes the list back to the file given to init. */
	public void save()
	{
		if (m_File == null)
			return;
		StringBuffer sb = new StringBuffer();
		sb.append("<?xml version=\"1.0\" encoding=\"" + SysConts.New_FileCharSet + "\"?>\r\n");
		sb.append("<pop3agents>\r\n");
		for (int i = 0; i < alPOP3Agent.size(); i++)
		{
			POP3Agent pa = (POP3Agent) alPOP3Agent.get(i);
			sb.append("  <pop3agent id=\"" + enc(pa.id) + "\">\r\n");
			sb.append("    <server>" + enc(pa.server) + "</server>\r\n");
			sb.append("    <port>" + pa.port + "</port>\r\n");
			sb.append("    <username>" + enc(pa.username) + "</username>\r\n");
			// The password goes out through Password.encode, so the file holds the prefixed form
			// that init turns back with Password.decode.
			sb.append("    <password>" + enc(Password.encode(pa.password)) + "</password>\r\n");
			sb.append("    <moveto>" + enc(pa.moveto) + "</moveto>\r\n");
			sb.append("    <removemessage>" + Util.getStr4Bool(pa.removemessage) + "</removemessage>\r\n");
			sb.append("    <ssl>" + Util.getStr4Bool(pa.ssl) + "</ssl>\r\n");
			sb.append("  </pop3agent>\r\n");
		}
		sb.append("</pop3agents>\r\n");
		java.io.File f = new java.io.File(m_File);
		// Creates the missing parent folder so that the write does not fail for a user whose
		// folder does not exist yet.
		if (f.getParentFile() != null && !f.getParentFile().exists())
			f.getParentFile().mkdirs();
		Util.lockWrite(m_File, sb, SysConts.New_FileCharSet);
	}

	private static String enc(String str)
	{
		return Util.htmlspecialchars(str, false, false);
	}
}
