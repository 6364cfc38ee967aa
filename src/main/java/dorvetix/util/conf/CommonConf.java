package dorvetix.util.conf;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import dorvetix.util.ConfParam;
import dorvetix.util.Param;

/**
 * Read-only access to a small XML configuration file (conf/dbconf.xml, conf/audittype.xml ...).
 * Values are addressed by the dotted path of element names, e.g. "db.audit.url"; the path may
 * start with the name of the root element or leave it out. A missing or unreadable file behaves
 * like an empty one.
 */
public class CommonConf
{
	private ConfParam m_cf = new ConfParam();
	private String m_RootName = null;

	public CommonConf(String strConfFile)
	{
		// Only a successful open (0) sets the root name. Otherwise m_RootName stays null and every
		// lookup gives null or an empty list.
		if (m_cf.Open(strConfFile) == 0)
		{
			Param p = m_cf.getRoot();
			if (p != null)
				m_RootName = p.ElementName;
		}
	}

	/** The full path (with the root name) of a path given with or without it. */
	private String fullPath(String path)
	{
		if (path == null || m_RootName == null)
			return null;
		// A path starting with the root name is taken as is only when it exists. Otherwise it gets
		// the prefix anyway, so a child element named like the root still resolves.
		if (path.equals(m_RootName) || path.startsWith(m_RootName + "."))
		{
			if (m_cf.GetParam(path) != null)
				return path;
		}
		// With root "db", "audit.url" becomes "db.audit.url".
		return m_RootName + "." + path;
	}

	/** Text of the element at the path, or null when it is not in the file. */
	public String getString(String path)
	{
		String p = fullPath(path);
		if (p == null)
			return null;
		String s = m_cf.GetParamString_null(p);
		// Whitespace around the text is dropped. An element that exists but is empty gives "".
		return s == null ? null : s.trim();
	}

	/**
	 * For each element at the path, the list of the full dotted names of its child elements
	 * (List of List of String); an empty list when the path is not in the file.
	 */
	public List getChildrenNodes(String path)
	{
		List ret = new ArrayList();
		String p = fullPath(path);
		if (p == null)
			return ret;
		Vector v = m_cf.GetParamVt(p);
		for (int i = 0; i < v.size(); i++)
		{
			Param param = (Param) v.get(i);
			List children = new ArrayList();
			for (int j = 0; j < param.alSubParam.size(); j++)
				children.add(((Param) param.alSubParam.get(j)).ParamName);
			ret.add(children);
		}
		return ret;
	}
}
