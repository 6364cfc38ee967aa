package dorvetix.util.comparator;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Comparator;

/**
 * Orders objects by one or more of their properties, named in sortBy (tried in turn until one
 * differs). A property is a public field of that name or a public getter (getXxx / isXxx).
 * Values that are Comparable of the same class are compared directly, numbers by value, anything
 * else by its string form; null comes first. orderByWay &gt;= 0 sorts ascending, &lt; 0 descending.
 */
public class ListObjectComparator implements Comparator
{
	private String[] m_sortBy;
	private int m_orderByWay;

	public ListObjectComparator(String[] sortBy, int orderByWay)
	{
		// A null sortBy compares everything as equal.
		m_sortBy = sortBy == null ? new String[0] : sortBy;
		m_orderByWay = orderByWay;
	}

	public int compare(Object o1, Object o2)
	{
		for (int i = 0; i < m_sortBy.length; i++)
		{
			int iRet = compareValues(getValue(o1, m_sortBy[i]), getValue(o2, m_sortBy[i]));
			if (iRet != 0)
				return m_orderByWay < 0 ? -iRet : iRet;
		}
		return 0;
	}

	private static int compareValues(Object v1, Object v2)
	{
		if (v1 == null)
			return v2 == null ? 0 : -1;
		if (v2 == null)
			return 1;
		// Numbers of different classes (Integer against Long) are compared as doubles, e.g. 2
		// against 10L gives -1.
		if (v1 instanceof Number && v2 instanceof Number)
		{
			double d1 = ((Number) v1).doubleValue();
			double d2 = ((Number) v2).doubleValue();
			return d1 < d2 ? -1 : (d1 > d2 ? 1 : 0);
		}
		// compareTo is used only for the same class. Mixed classes such as an Integer and a String
		// fall back to their string forms.
		if (v1 instanceof Comparable && v1.getClass() == v2.getClass())
			return ((Comparable) v1).compareTo(v2);
		return v1.toString().compareTo(v2.toString());
	}

	private static Object getValue(Object o, String name)
	{
		// No object or no name gives null, which sorts first when ascending.
		if (o == null || name == null || name.length() == 0)
			return null;
		Class c = o.getClass();
		try
		{
			// A public field takes precedence over a getter. Any failure here falls through to the
			// getters.
			Field f = c.getField(name);
			return f.get(o);
		}
		catch (Exception e)
		{
		}
		// For "name" the getters tried are getName, then isName.
		String suffix = Character.toUpperCase(name.charAt(0)) + name.substring(1);
		String[] names = { "get" + suffix, "is" + suffix };
		for (int i = 0; i < names.length; i++)
		{
			try
			{
				Method m = c.getMethod(names[i], new Class[0]);
				return m.invoke(o, new Object[0]);
			}
			catch (Exception e)
			{
			}
		}
		// A missing property or a failing getter gives null.
		return null;
	}
}
