/*
 * Parses a text list of IPv4 networks into inclusive {low, high} ranges of 32-bit numbers and
 * tests addresses against them by a linear scan. init replaces any earlier list, and getRegString
 * gives back the trimmed text as given.
 */
package dorvetix.util;

import java.util.ArrayList;

/**
 * A list of IPv4 networks, written "a.b.c.d", "a.b.c.d/nn", "a.b.c.*" or
 * "a.b.c.d-a.b.c.e", separated by ',', ';' or blanks; MatchIp tells whether an address is in one.
 */
public class IPv4Mask
{
	private String m_strReg = "";
	/** pairs of {low, high} as unsigned 32-bit values */
	private ArrayList m_alRange = new ArrayList();

	public IPv4Mask()
	{
	}

	public IPv4Mask(String str)
	{
		init(str);
	}

	public void init(String str)
	{
		m_strReg = str == null ? "" : str.trim();
		m_alRange.clear();
		String[] items = m_strReg.split("[,;\\s]+");
		for (int i = 0; i < items.length; i++)
		{
			String item = items[i].trim();
			if (item.length() == 0)
				continue;
			try
			{
				long lo, hi;
				int iSlash = item.indexOf('/');
				int iDash = item.indexOf('-');
				// The slash is checked before the dash and the star; a leading '/' or '-' (index
				// 0) is not taken as a separator, so such an item fails in toLong and is skipped.
				if (iSlash > 0)
				{
					long ip = toLong(item.substring(0, iSlash));
					int bits = Integer.parseInt(item.substring(iSlash + 1).trim());
					long mask = bits == 0 ? 0 : (0xFFFFFFFFL << (32 - bits)) & 0xFFFFFFFFL;
					lo = ip & mask;
					hi = lo | (~mask & 0xFFFFFFFFL);
				}
				else if (iDash > 0)
				{
					lo = toLong(item.substring(0, iDash));
					hi = toLong(item.substring(iDash + 1));
				}
				else if (item.indexOf('*') >= 0)
				{
					lo = toLong(item.replace("*", "0"));
					hi = toLong(item.replace("*", "255"));
				}
				else
				{
					lo = hi = toLong(item);
				}
				m_alRange.add(new long[] { lo, hi });
			}
			catch (Exception e)
			{
				// an item that is no IPv4 network is skipped
			}
		}
	}

	private static long toLong(String ip)
	{
		String[] parts = ip.trim().split("\\.");
		if (parts.length != 4)
			throw new IllegalArgumentException(ip);
		long l = 0;
		for (int i = 0; i < 4; i++)
		{
			int v = Integer.parseInt(parts[i].trim());
			if (v < 0 || v > 255)
				throw new IllegalArgumentException(ip);
			l = (l << 8) | v;
		}
		return l;
	}

	public boolean isEmpty()
	{
		return m_alRange.size() == 0;
	}

	public boolean MatchIp(String ip)
	{
		long l;
		try
		{
			l = toLong(ip);
		}
		catch (Exception e)
		{
			return false;
		}
		for (int i = 0; i < m_alRange.size(); i++)
		{
			long[] r = (long[]) m_alRange.get(i);
			if (l >= r[0] && l <= r[1])
				return true;
		}
		return false;
	}

	public String getRegString()
	{
		return m_strReg;
	}
}
