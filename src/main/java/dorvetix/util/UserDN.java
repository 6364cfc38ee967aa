package dorvetix.util;

import java.util.ArrayList;
import java.util.Hashtable;

import dorvetix.web.Domain;
import dorvetix.web.DomainList;
import dorvetix.web.UserAccountAdmin;

/**
 * Finds the mail account of a directory DN (used by the remote API, whose callers name users
 * by DN). initDN reads the DN of every account (UserAccount.getDN) into a table; a DN that is not
 * in it is read as "&lt;attr&gt;=username,...,dc=example,dc=com".
 */
public class UserDN
{
	/**
	 * initDN swaps this table out whole. getUseraccount adds to it the accounts it finds later.
	 */
	private static Hashtable s_hsDN = new Hashtable();

	/**
	 * Example: "UID=Bob , DC=Example,dc=com" becomes "uid=bob,dc=example,dc=com". Values are
	 * lower-cased too, and empty parts are dropped.
	 */
	private static String normalize(String dn)
	{
		StringBuffer sb = new StringBuffer();
		String[] parts = dn.split(",");
		for (int i = 0; i < parts.length; i++)
		{
			String p = parts[i].trim();
			if (p.length() == 0)
				continue;
			int iEq = p.indexOf('=');
			if (iEq > 0)
				p = p.substring(0, iEq).trim() + "=" + p.substring(iEq + 1).trim();
			if (sb.length() > 0)
				sb.append(',');
			sb.append(p.toLowerCase());
		}
		return sb.toString();
	}

	/** Reads the DN of every account of every domain. */
	public static void initDN()
	{
		// Built in a new table and swapped in at the end, so lookups made during a rebuild still
		// see the old table.
		Hashtable hs = new Hashtable();
		try
		{
			ArrayList alDomain = DomainList.getDomainList().alDomain;
			for (int i = 0; i < alDomain.size(); i++)
			{
				Domain d = (Domain) alDomain.get(i);
				UserAccountList ual = new UserAccountList();
				try
				{
					ual.init(d.DomainName, 2, "", -1, -1, -1);
				}
				catch (Exception e)
				{
					// A domain whose accounts cannot be listed is skipped; the other domains are
					// still read.
					continue;
				}
				for (int k = 0; k < ual.alUserAccount.size(); k++)
				{
					UserAccount ua = (UserAccount) ual.alUserAccount.get(k);
					try
					{
						// When two accounts have the same DN, the later one replaces the earlier.
						String dn = ua.getDN();
						if (dn != null && dn.length() > 0)
							hs.put(normalize(dn), ua.username + "@" + ua.m_domain);
					}
					catch (Exception e)
					{
					}
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		s_hsDN = hs;
	}

	/** The account (user@domain) of the DN, or null when there is no such account. */
	public static String getUseraccount(String dn)
	{
		if (dn == null || dn.trim().length() == 0)
			return null;
		String normalized = normalize(dn);
		String ret = (String) s_hsDN.get(normalized);
		if (ret != null)
			return ret;
		// not known (e.g. added after initDN): first value is the user, the dc parts the domain
		String[] parts = normalized.split(",");
		String user = null;
		StringBuffer sbDomain = new StringBuffer();
		for (int i = 0; i < parts.length; i++)
		{
			int iEq = parts[i].indexOf('=');
			if (iEq <= 0)
				continue;
			String attr = parts[i].substring(0, iEq);
			String value = parts[i].substring(iEq + 1);
			if (user == null)
				user = value;
			else if (attr.equals("dc"))
			{
				if (sbDomain.length() > 0)
					sbDomain.append('.');
				sbDomain.append(value);
			}
		}
		if (user == null)
			return null;
		String account = user.indexOf('@') > 0 ? user : user + "@" + sbDomain.toString();
		// Only existing accounts are returned and cached. A miss is not cached, so it is tried
		// again on the next call.
		if (UserAccountAdmin.getUserAccount(account) == null)
			return null;
		s_hsDN.put(normalized, account);
		return account;
	}
}
