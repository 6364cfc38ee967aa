package dorvetix.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import dorvetix.web.UserInfo;

/**
 * The addresses a user sends mail to most ("common contacts"), kept in the file
 * userCommonContacts in the user path:
 * &lt;contacts&gt;&lt;contact email="..." name="..." number="3" time="1500000000000"/&gt;...&lt;/contacts&gt;
 * An object is either the whole list of a user (h_contacts, hs_contacts, hst_contacts) or one
 * contact (email, name, number = how many times mail went to it, contact_time = last time in
 * milliseconds, as a string).
 */
public class UserCommonContacts
{
	/** at most this many contacts are kept; the least recently used go first */
	private static final int MAX_CONTACTS = 200;
	/**
	 * One lock for every user. Each read, change and write of a contacts file runs under it, so
	 * two updates in this VM cannot lose each other's counts.
	 */
	private static final Object s_lock = new Object();

	public String email = "";
	public String name = "";
	public String number = "0";
	public String contact_time = "0";

	/** lower-case email -> contact */
	public Hashtable h_contacts = new Hashtable();
	/** lower-case email -> Long number, for sorting by use */
	public Hashtable hs_contacts = new Hashtable();
	/** lower-case email -> Long contact_time, for sorting by time */
	public Hashtable hst_contacts = new Hashtable();

	public UserCommonContacts()
	{
	}

	private static String getFile(UserInfo userinfo)
	{
		String strPath = UserAccount.getSuitUserPath(userinfo.getUid(), userinfo.domain);
		if (strPath == null)
			return null;
		return strPath + SysConts.FILE_SEPARATOR + "userCommonContacts";
	}

	private static String key(String email)
	{
		return email == null ? "" : email.trim().toLowerCase();
	}

	/** The common contacts of the user, read from the file (none when it is missing). */
	public static UserCommonContacts getUserCommonContacts(UserInfo userinfo)
	{
		// A missing user path, or a file ConfParam cannot open, gives an empty list, never null.
		UserCommonContacts ucc = new UserCommonContacts();
		String strFile = getFile(userinfo);
		if (strFile == null)
			return ucc;
		synchronized (s_lock)
		{
			ConfParam cf = new ConfParam();
			if (cf.Open(strFile) != 0)
				return ucc;
			Vector v = cf.GetParamVt("contacts.contact");
			for (int i = 0; i < v.size(); i++)
			{
				Param p = (Param) v.get(i);
				UserCommonContacts c = new UserCommonContacts();
				c.email = Util.nullToEmpty(p.getAttribte("email")).trim();
				// Entries without an email are dropped. When an address occurs twice, the later
				// entry replaces the earlier one in put.
				if (c.email.length() == 0)
					continue;
				c.name = Util.nullToEmpty(p.getAttribte("name"));
				c.number = String.valueOf(Util.getLong4String(p.getAttribte("number")));
				c.contact_time = String.valueOf(Util.getLong4String(p.getAttribte("time")));
				ucc.put(c);
			}
		}
		return ucc;
	}

	/**
	 * Keeps the three tables in step under the same key.
	 */
	private void put(UserCommonContacts c)
	{
		String k = key(c.email);
		h_contacts.put(k, c);
		hs_contacts.put(k, new Long(Util.getLong4String(c.number)));
		hst_contacts.put(k, new Long(Util.getLong4String(c.contact_time)));
	}

	private void remove(String email)
	{
		String k = key(email);
		h_contacts.remove(k);
		hs_contacts.remove(k);
		hst_contacts.remove(k);
	}

	/** The contact with that address in this list, or null. */
	public UserCommonContacts getUserCommonContacts(String email)
	{
		return (UserCommonContacts) h_contacts.get(key(email));
	}

	private void save(UserInfo userinfo)
	{
		String strFile = getFile(userinfo);
		if (strFile == null)
			return;
		// drop the least recently used ones beyond the limit
		while (h_contacts.size() > MAX_CONTACTS)
		{
			// Each pass scans every time to find the smallest. On a tie, the first key met in hash
			// order goes.
			String oldest = null;
			long lOldest = Long.MAX_VALUE;
			Enumeration e = hst_contacts.keys();
			while (e.hasMoreElements())
			{
				String k = (String) e.nextElement();
				long l = ((Long) hst_contacts.get(k)).longValue();
				if (l < lOldest)
				{
					lOldest = l;
					oldest = k;
				}
			}
			// Removing from all three tables makes h_contacts shrink, so the loop ends.
			remove(oldest);
		}
		StringBuffer sb = new StringBuffer();
		sb.append("<?xml version=\"1.0\" encoding=\"").append(SysConts.New_FileCharSet).append("\"?>\r\n");
		sb.append("<contacts>\r\n");
		// Written in hash-table order; the order in the file carries no meaning.
		Enumeration e = h_contacts.elements();
		while (e.hasMoreElements())
		{
			UserCommonContacts c = (UserCommonContacts) e.nextElement();
			// Values are encoded for use inside a quoted attribute.
			sb.append("   <contact email=\"").append(ConfParam.encode(c.email, true));
			sb.append("\" name=\"").append(ConfParam.encode(Util.nullToEmpty(c.name), true));
			sb.append("\" number=\"").append(Util.getLong4String(c.number));
			sb.append("\" time=\"").append(Util.getLong4String(c.contact_time)).append("\"/>\r\n");
		}
		sb.append("</contacts>\r\n");
		// The whole file is rewritten on each change.
		Util.lockWrite(strFile, sb, SysConts.New_FileCharSet);
	}

	/**
	 * Records one more mail to c.email: the stored contact gets its count raised by one, the
	 * time and (when given) the name of c. An address not yet stored is added.
	 */
	public void updateContact(UserInfo userinfo, UserCommonContacts c)
	{
		// Behaves the same as addContact: a known address has its count raised by one.
		addContact(userinfo, c);
	}

	/**
	 * Adds the contact c (with its number, at least 1); for an address already stored the count
	 * is raised by one and the time and name are taken from c.
	 */
	public void addContact(UserInfo userinfo, UserCommonContacts c)
	{
		if (c == null || c.email == null || c.email.trim().length() == 0)
			return;
		synchronized (s_lock)
		{
			// The file is read again under the lock instead of using this object's tables, so
			// changes made through other objects are kept.
			UserCommonContacts all = getUserCommonContacts(userinfo);
			UserCommonContacts old = all.getUserCommonContacts(c.email);
			UserCommonContacts updated = new UserCommonContacts();
			updated.email = c.email.trim();
			// A time that is zero, empty or unparsable means now.
			updated.contact_time = Util.getLong4String(Util.nullToEmpty(c.contact_time)) > 0 ? c.contact_time : String.valueOf(System.currentTimeMillis());
			if (old != null)
			{
				// For a stored address c.number is ignored. Example: a stored count of 3 becomes
				// 4.
				updated.number = String.valueOf(Util.getLong4String(old.number) + 1);
				updated.name = Util.nullToEmpty(c.name).length() > 0 ? c.name : old.name;
			}
			else
			{
				// A new address starts at c.number but at least 1, so "0" or "" gives 1.
				updated.number = String.valueOf(Math.max(1, Util.getLong4String(c.number)));
				updated.name = Util.nullToEmpty(c.name);
			}
			all.put(updated);
			all.save(userinfo);
			// This object then shares the tables of the saved list.
			copyFrom(all);
		}
	}

	/** Removes the contacts with those addresses. */
	public void deleteContact(UserInfo userinfo, String[] emails)
	{
		if (emails == null)
			return;
		synchronized (s_lock)
		{
			UserCommonContacts all = getUserCommonContacts(userinfo);
			for (int i = 0; i < emails.length; i++)
			{
				// One entry may hold several addresses separated by "," or ";". Addresses not
				// stored are ignored, and blanks are trimmed by key().
				String[] ss = emails[i] == null ? new String[0] : emails[i].split("[,;]");
				for (int j = 0; j < ss.length; j++)
					all.remove(ss[j]);
			}
			all.save(userinfo);
			copyFrom(all);
		}
	}

	private void copyFrom(UserCommonContacts all)
	{
		// The tables are shared, not copied.
		h_contacts = all.h_contacts;
		hs_contacts = all.hs_contacts;
		hst_contacts = all.hst_contacts;
	}

	/**
	 * The contacts whose address or name contains search (ignoring case), most used first; all
	 * of them for an empty search.
	 */
	public static List searchUserCommonContacts(UserInfo userinfo, String search)
	{
		UserCommonContacts ucc = getUserCommonContacts(userinfo);
		// The search ignores case and surrounding blanks.
		String s = search == null ? "" : search.trim().toLowerCase();
		List ret = new ArrayList();
		Enumeration e = ucc.h_contacts.elements();
		while (e.hasMoreElements())
		{
			UserCommonContacts c = (UserCommonContacts) e.nextElement();
			if (s.length() == 0 || c.email.toLowerCase().indexOf(s) >= 0 || Util.nullToEmpty(c.name).toLowerCase().indexOf(s) >= 0)
				ret.add(c);
		}
		// Most used first. The sort is stable, so equal counts keep hash-table order.
		Collections.sort(ret, new Comparator()
		{
			public int compare(Object o1, Object o2)
			{
				long l1 = Util.getLong4String(((UserCommonContacts) o1).number);
				long l2 = Util.getLong4String(((UserCommonContacts) o2).number);
				return l1 > l2 ? -1 : (l1 < l2 ? 1 : 0);
			}
		});
		return ret;
	}
}
