package dorvetix.util;

import java.io.File;
import java.util.ArrayList;
import java.util.Vector;

/**
 * The conditions under which outgoing mail goes through the remote gateway; a condition with its content appears once.
 */
public class GatewayConditionList
{
	public ArrayList alGatewayCondition = new ArrayList();

	private String m_File = null;

	public GatewayConditionList()
	{
	}

	public GatewayCondition findGatewayCondition(String cond, String condContent)
	{
		for (int i = 0; i < alGatewayCondition.size(); i++)
		{
			GatewayCondition c = (GatewayCondition) alGatewayCondition.get(i);
			// The match is exact and case-sensitive on both the condition and its content.
			if (c.Cond.equals(cond) && c.CondContent.equals(condContent))
				return c;
		}
		return null;
	}

	public void delGatewayCondition(String cond, String condContent)
	{
		GatewayCondition c = findGatewayCondition(cond, condContent);
		// Only the first match is removed; a list built by initfromfile holds no duplicates.
		if (c != null)
			alGatewayCondition.remove(c);
	}

	/** The GATEWAYCONDITION elements, each line starting with strIndent. */
	public String getListXML(String strIndent)
	{
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < alGatewayCondition.size(); i++)
		{
			GatewayCondition c = (GatewayCondition) alGatewayCondition.get(i);
			// A condition without a kind has no element name to write, so it is left out.
			if (c.Cond == null || c.Cond.length() == 0)
				continue;
			sb.append(strIndent).append("<GATEWAYCONDITION><").append(c.Cond).append('>');
			sb.append(Util.htmlspecialchars(c.CondContent, false, false));
			sb.append("</").append(c.Cond).append("></GATEWAYCONDITION>\r\n");
		}
		return sb.toString();
	}

	/**
	 * Reads a list file of its own (gatewaycondition.xml of a user or domain:
	 * &lt;GATEWAYCONDITIONLIST&gt;&lt;GATEWAYCONDITION&gt;...&lt;/GATEWAYCONDITION&gt;&lt;/GATEWAYCONDITIONLIST&gt;);
	 * a missing file gives an empty list. save writes back to it.
	 */
	public void initfromfile(String strFile)
	{
		// The file is remembered before it is opened, so save can write to it even when it was
		// missing.
		m_File = strFile;
		alGatewayCondition.clear();
		ConfParam cf = new ConfParam();
		// Any nonzero result leaves the list empty.
		if (cf.Open(strFile) != 0)
			return;
		Vector v = cf.GetParamVt("GATEWAYCONDITIONLIST.GATEWAYCONDITION");
		for (int i = 0; i < v.size(); i++)
		{
			Param p = (Param) v.get(i);
			if (p.alSubParam.size() == 0)
				continue;
			// Only the last child element counts; e.g. <RCPT>a</RCPT><IP>b</IP> gives Cond IP with
			// content b.
			Param sub = (Param) p.alSubParam.get(p.alSubParam.size() - 1);
			GatewayCondition gc = new GatewayCondition();
			gc.Cond = sub.ElementName;
			gc.CondContent = Util.nullToEmpty(sub.ParamValue).trim();
			// A duplicate in the file is read once, and the first one is kept.
			if (findGatewayCondition(gc.Cond, gc.CondContent) == null)
				alGatewayCondition.add(gc);
		}
	}

	/** Writes the list to the file given to initfromfile; false when that fails. */
	public boolean save()
	{
		// Without initfromfile there is no file to write to.
		if (m_File == null)
			return false;
		StringBuffer sb = new StringBuffer();
		sb.append("<?xml version=\"1.0\" encoding=\"").append(SysConts.New_FileCharSet).append("\"?>\r\n");
		sb.append("<GATEWAYCONDITIONLIST>\r\n");
		sb.append(getListXML("   "));
		sb.append("</GATEWAYCONDITIONLIST>\r\n");
		File f = new File(m_File);
		// Parent folders are created first, so the list of a new user or domain can be saved.
		if (f.getParentFile() != null && !f.getParentFile().exists())
			f.getParentFile().mkdirs();
		return Util.lockWrite(m_File, sb, SysConts.New_FileCharSet);
	}
}
