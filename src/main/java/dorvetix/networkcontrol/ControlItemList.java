/*
 * Holds the ordered network control rules of one service and reads and writes them as an XML file.
 * load replaces the list with the CONTROLITEM elements of the file, numbering m_Index from 1 in
 * document order. moveId reorders the list and renumbers it. save writes the list back in list
 * order to a temporary file, then renames that file over the original. alControlItem is public, so
 * callers edit it directly between load and save; only save is synchronized.
 */
package dorvetix.networkcontrol;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;

import dorvetix.util.Util;

/**
 * The network control rules of one service, kept in one XML file:
 * <NETWORKCONTROL><CONTROLITEM ID=".." NAME=".." ENABLE="true" CONDTYPE=".." INCLUDE="true"
 * COND=".." ACTIONTYPE=".." ACTION=".." MODIFYTIME="ms"/>...</NETWORKCONTROL>, in rule order.
 */
public class ControlItemList
{
	/**
	 * List position is rule order; after load or moveId, each m_Index equals its position plus
	 * one.
	 */
	public ArrayList	alControlItem	= new ArrayList();
	private String		m_File			= "";

	public ControlItemList(String file)
	{
		m_File = file;
	}

	public void load()
	{
		// The list is cleared first, so a missing file, or one that fails to parse, leaves an
		// empty list rather than the previous rules.
		alControlItem.clear();
		File f = new File(m_File);
		if (!f.exists())
			return;
		try
		{
			SAXReader reader = new SAXReader();
			// Any document with a DOCTYPE declaration fails to parse and ends in the catch below,
			// which leaves the list empty.
			reader.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			Element root = reader.read(f).getRootElement();
			Iterator it = root.elementIterator("CONTROLITEM");
			int i = 0;
			while (it.hasNext())
			{
				Element e = (Element) it.next();
				ControlItem ci = new ControlItem();
				ci.m_Index = ++i;
				ci.m_Id = attr(e, "ID");
				ci.m_Name = attr(e, "NAME");
				ci.m_bEnable = Util.getBool4String(attr(e, "ENABLE"));
				ci.m_CondType = attr(e, "CONDTYPE");
				// INCLUDE defaults to true: only the literal "false", in any case, turns it off,
				// so a missing attribute keeps the rule inclusive.
				ci.m_bInclude = !"false".equalsIgnoreCase(attr(e, "INCLUDE"));
				ci.m_Cond = attr(e, "COND");
				ci.m_ActionType = attr(e, "ACTIONTYPE");
				ci.m_Action = attr(e, "ACTION");
				long l = 0;
				try
				{
					l = Long.parseLong(attr(e, "MODIFYTIME"));
				}
				catch (Exception ex)
				{
				}
				// A missing, unparsable, zero or negative MODIFYTIME falls back to the file's
				// last-modified time.
				ci.m_ModifyTime = l > 0 ? new Date(l) : new Date(f.lastModified());
				alControlItem.add(ci);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	private static String attr(Element e, String name)
	{
		String s = e.attributeValue(name);
		return s == null ? "" : s;
	}

	public ControlItem findId(String id)
	{
		if (id == null)
			return null;
		for (int i = 0; i < alControlItem.size(); i++)
		{
			ControlItem ci = (ControlItem) alControlItem.get(i);
			// Returns the first rule with this ID; if IDs repeat, the later ones are never found.
			if (id.equals(ci.m_Id))
				return ci;
		}
		return null;
	}

	/** Moves a rule iStep places (-1 up, 1 down) and renumbers. */
	public void moveId(String id, int iStep)
	{
		ControlItem ci = findId(id);
		if (ci == null)
			return;
		int i = alControlItem.indexOf(ci);
		int j = i + iStep;
		// A move past either end does nothing. For example, iStep -1 on the first rule gives j =
		// -1 and returns.
		if (j < 0 || j >= alControlItem.size())
			return;
		// Example: for [A, B, C], moveId(C, -1) gives i = 2 and j = 1; C is removed and inserted
		// at 1, giving [A, C, B], then renumbered 1, 2, 3.
		alControlItem.remove(i);
		alControlItem.add(j, ci);
		for (int k = 0; k < alControlItem.size(); k++)
			((ControlItem) alControlItem.get(k)).m_Index = k + 1;
	}

	public synchronized void save() throws java.io.IOException
	{
		Document doc = DocumentHelper.createDocument();
		Element root = doc.addElement("NETWORKCONTROL");
		for (int i = 0; i < alControlItem.size(); i++)
		{
			ControlItem ci = (ControlItem) alControlItem.get(i);
			if (ci == null)
				continue;
			Element e = root.addElement("CONTROLITEM");
			e.addAttribute("ID", ci.m_Id);
			e.addAttribute("NAME", ci.m_Name);
			e.addAttribute("ENABLE", String.valueOf(ci.m_bEnable));
			e.addAttribute("CONDTYPE", ci.m_CondType);
			e.addAttribute("INCLUDE", String.valueOf(ci.m_bInclude));
			e.addAttribute("COND", ci.m_Cond);
			e.addAttribute("ACTIONTYPE", ci.m_ActionType);
			e.addAttribute("ACTION", ci.m_Action);
			// A rule with a null modify time is saved with the current time.
			e.addAttribute("MODIFYTIME", String.valueOf(ci.m_ModifyTime == null ? System.currentTimeMillis() : ci.m_ModifyTime.getTime()));
		}
		File f = new File(m_File);
		// Writing to ".tmp" first means the rules file is replaced only by a complete document.
		File fTemp = new File(m_File + ".tmp");
		FileOutputStream fos = new FileOutputStream(fTemp);
		try
		{
			OutputFormat format = OutputFormat.createPrettyPrint();
			format.setEncoding("UTF-8");
			XMLWriter w = new XMLWriter(fos, format);
			w.write(doc);
			w.flush();
		}
		finally
		{
			fos.close();
		}
		// File.renameTo may not replace an existing file, so the old file is deleted before the
		// rename.
		if (f.exists())
			f.delete();
		// A failed rename throws here and the ".tmp" file stays on disk.
		if (!fTemp.renameTo(f))
			throw new java.io.IOException("cannot write " + m_File);
	}
}
