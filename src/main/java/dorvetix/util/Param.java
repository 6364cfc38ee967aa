package dorvetix.util;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * One element of a configuration XML file read by ConfParam. ParamName is the dotted path from
 * the root element (e.g. "user.general.username"), ElementName the tag name, ParamValue the text
 * of the element ("" when it has none), Attributes its attributes and alSubParam its child
 * elements in document order.
 */
public class Param
{
	public String ParamName = "";
	public String ElementName = "";
	public String ParamValue = "";
	public Hashtable Attributes = new Hashtable();
	public ArrayList alSubParam = new ArrayList();
	/** Attribute names in document order, so that getXML writes them back as read. */
	ArrayList alAttrOrder = new ArrayList();

	public Param()
	{
	}

	/** The attribute value, or null when the element has no such attribute. */
	public String getAttribte(String name)
	{
		if (Attributes == null || name == null)
			return null;
		return (String) Attributes.get(name);
	}

	/** The first child element with the given tag name, or null. */
	public Param getSubParam(String elementName)
	{
		if (alSubParam == null)
			return null;
		for (int i = 0; i < alSubParam.size(); i++)
		{
			Param p = (Param) alSubParam.get(i);
			// Null children are skipped in all lookups and when writing.
			if (p != null && p.ElementName.equals(elementName))
				return p;
		}
		return null;
	}

	/** All child elements with the given tag name (empty when none). */
	public Vector getSubParams(String elementName)
	{
		Vector v = new Vector();
		if (alSubParam == null)
			return v;
		for (int i = 0; i < alSubParam.size(); i++)
		{
			Param p = (Param) alSubParam.get(i);
			if (p != null && p.ElementName.equals(elementName))
				v.add(p);
		}
		return v;
	}

	/** Text of the first child element with the given tag name, or null when there is none. */
	public String getSubParamString(String elementName)
	{
		// null means the child is absent, while "" means it is present but empty.
		Param p = getSubParam(elementName);
		if (p == null)
			return null;
		return p.ParamValue;
	}

	/** This element and its descendants written back as XML. */
	public String getSubXml()
	{
		StringBuffer sb = new StringBuffer();
		appendXml(sb, "");
		return sb.toString();
	}

	void appendXml(StringBuffer sb, String indent)
	{
		sb.append(indent);
		sb.append('<');
		sb.append(ElementName);
		// Attributes in document order come first, then any added later, each only once.
		ArrayList alNames = new ArrayList(alAttrOrder);
		if (Attributes != null)
		{
			for (Enumeration e = Attributes.keys(); e.hasMoreElements();)
			{
				Object key = e.nextElement();
				if (!alNames.contains(key))
					alNames.add(key);
			}
		}
		for (int i = 0; i < alNames.size(); i++)
		{
			String name = (String) alNames.get(i);
			String value = getAttribte(name);
			// A name still listed here after its attribute was removed from the table is skipped.
			if (value == null)
				continue;
			sb.append(' ');
			sb.append(name);
			sb.append("=\"");
			sb.append(ConfParam.encode(value, true));
			sb.append('"');
		}
		boolean bHasSub = alSubParam != null && alSubParam.size() > 0;
		String value = ParamValue == null ? "" : ParamValue;
		// With no children and no text the element is self-closing, so empty text and null text
		// write the same "<x/>".
		if (!bHasSub && value.length() == 0)
		{
			sb.append("/>\r\n");
			return;
		}
		sb.append('>');
		// Text comes before the children, so mixed content is written with the text first.
		sb.append(ConfParam.encode(value, false));
		if (bHasSub)
		{
			sb.append("\r\n");
			for (int i = 0; i < alSubParam.size(); i++)
			{
				Param p = (Param) alSubParam.get(i);
				if (p != null)
					p.appendXml(sb, indent + "   ");
			}
			// The closing tag is indented only when children put it on its own line.
			sb.append(indent);
		}
		sb.append("</");
		sb.append(ElementName);
		sb.append(">\r\n");
	}
}
