package dorvetix.util;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;

import dorvetix.addressbook.Address;
import dorvetix.addressbook.AddressFolder;
import dorvetix.addressbook.listaddress.mail.ProcessMail;
import dorvetix.organization.Department;
import dorvetix.organization.Enterprise;
import dorvetix.organization.OrgMain;
import dorvetix.organization.OrgUserList;
import dorvetix.web.UserInfo;

/**
 * Turns the recipients typed in the compose form into the addresses of a mail. A recipient is
 * a mail address ("Name" &lt;user@example.com&gt;), an address book folder written as
 * "(/personal/Friends)" or a department of the organization written as "[Company/Sales]"
 * (as the address pickers put them); recipients are separated by "," or ";".
 * sbAddr_1 gets the mail addresses to deliver to, the real recipients that become the RCPT TO
 * lines (folders and departments replaced by their members, each address once); sbAddr_2 gets
 * the recipients as written (names kept, folders and departments as their tokens).
 */
public class UserHelp
{
	/** Same as the 8-argument form, without the mailing-list flag and the no-right list. */
	public static int processAddress(UserInfo ui, String strAddr, StringBuffer sbAddr_1, StringBuffer sbAddr_2,
			ArrayList alAddressFolder_fullname, ArrayList alDepartment_fullname)
	{
		// The flag and the list made here are thrown away. The return value still tells of a
		// refused folder or department.
		return processAddress(ui, strAddr, sbAddr_1, sbAddr_2, alAddressFolder_fullname, alDepartment_fullname,
				new BooleanObj(), new StringBuffer());
	}

	/**
	 * Processes the recipients of strAddr. The full names of the folders and departments used are
	 * added to alAddressFolder_fullname and alDepartment_fullname. A mailing-list address of the
	 * address book is delivered as "listaddress:" + its id (ProcessMail expands it), and then
	 * boHasListAddress.b is set. A folder or department whose receive condition (receivecond)
	 * does not let this user send to it is added to sbNotRight; the return is then 1, else 0.
	 * Receive conditions: "all" or empty = everyone, "group" = only its members, "domain" = only
	 * users of the same domain as the members.
	 */
	public static int processAddress(UserInfo ui, String strAddr, StringBuffer sbAddr_1, StringBuffer sbAddr_2,
			ArrayList alAddressFolder_fullname, ArrayList alDepartment_fullname, BooleanObj boHasListAddress,
			StringBuffer sbNotRight)
	{
		if (strAddr == null)
			return 0;
		int iRet = 0;
		HashSet hsDone = new HashSet();
		// Lower-cased to match the member addresses, which are lower-cased below.
		String strSender = ui == null ? "" : (ui.getUid() + "@" + ui.domain).toLowerCase();
		// split keeps bracketed tokens whole, so "(a,b)" stays one item.
		String[] items = split(strAddr);
		for (int i = 0; i < items.length; i++)
		{
			String item = items[i].trim();
			if (item.length() == 0)
				continue;
			// length > 2 keeps "()" and "[]" out of this branch; they fall through to the
			// mail-address branch.
			if (item.startsWith("(") && item.endsWith(")") && item.length() > 2)
			{
				// HTML entities in the token are turned back before the lookup.
				String path = Util.htmlspecialchars_r(item.substring(1, item.length() - 1)).trim();
				AddressFolder af = ui == null ? null : ui.getAddrBook().findAddressFolder_fullname(path);
				// An unknown folder, or a missing user, is dropped from both outputs without an
				// error.
				if (af == null)
					continue;
				ArrayList alMember = af.getAddressList(true);
				ArrayList alEmail = new ArrayList();
				for (int k = 0; k < alMember.size(); k++)
				{
					Address a = (Address) alMember.get(k);
					if (a.EmailAddress != null && a.EmailAddress.trim().length() > 0)
						alEmail.add(Util.getCleanAddress(a.EmailAddress).toLowerCase());
				}
				// A refused folder adds nothing to either buffer; only its name goes to
				// sbNotRight.
				if (!mayReceive(af.receivecond, strSender, alEmail))
				{
					appendNotRight(sbNotRight, path);
					iRet = 1;
					continue;
				}
				if (!alAddressFolder_fullname.contains(path))
					alAddressFolder_fullname.add(path);
				for (int k = 0; k < alMember.size(); k++)
				{
					Address a = (Address) alMember.get(k);
					// List entries are delivered as "listaddress:" + id, not as their address.
					if (a.isList)
					{
						append(sbAddr_1, hsDone, ProcessMail.LIST_PREFIX + a.m_id);
						boHasListAddress.b = true;
					}
					else if (a.EmailAddress != null && a.EmailAddress.trim().length() > 0)
						append(sbAddr_1, hsDone, Util.getCleanAddress(a.EmailAddress).trim());
				}
				// sbAddr_2 gets the token, not the members, and is not deduplicated.
				append(sbAddr_2, null, item);
			}
			else if (item.startsWith("[") && item.endsWith("]") && item.length() > 2)
			{
				String name = Util.htmlspecialchars_r(item.substring(1, item.length() - 1)).trim();
				OrgMain org = OrgMain.getOrgMain();
				if (org == null)
					continue;
				String strFullId = null;
				String strCond = null;
				Department d = org.findDepartment_byName(name);
				if (d != null)
				{
					strFullId = d.getFullId();
					strCond = d.receivecond;
				}
				else
				{
					// When no department matches, the name is tried as an enterprise with leading
					// and trailing "/" stripped, e.g. "Company/" becomes "Company".
					Enterprise e = org.findEnterprise_byName(StringUtil.supertrim(name, "/"));
					if (e != null)
					{
						strFullId = e.getFullId();
						strCond = e.receivecond;
					}
				}
				if (strFullId == null)
					continue;
				Hashtable hs = new Hashtable();
				// The keys of hs are the member account addresses.
				OrgUserList.getOrgUserList().getDepartmentUsersById_UserAccount(hs, strFullId, true);
				ArrayList alEmail = new ArrayList(hs.keySet());
				if (!mayReceive(strCond, strSender, alEmail))
				{
					appendNotRight(sbNotRight, name);
					iRet = 1;
					continue;
				}
				if (!alDepartment_fullname.contains(name))
					alDepartment_fullname.add(name);
				Enumeration en = hs.keys();
				while (en.hasMoreElements())
					append(sbAddr_1, hsDone, (String) en.nextElement());
				append(sbAddr_2, null, item);
			}
			else
			{
				FullMailAddress fma = MailCoder.ParseMailFullAddress(item);
				if (fma == null || fma.m_sAddress == null || fma.m_sAddress.trim().length() == 0)
					continue;
				String email = fma.m_sAddress.trim();
				// A typed address that is a mailing list in the user's address books is delivered
				// as the list.
				Address a = findListAddress(ui, email);
				// Goes into sbAddr_2 as typed, with its display name.
				append(sbAddr_2, null, item);
				if (a != null)
				{
					append(sbAddr_1, hsDone, ProcessMail.LIST_PREFIX + a.m_id);
					boHasListAddress.b = true;
				}
				else
					append(sbAddr_1, hsDone, email);
			}
		}
		return iRet;
	}

	/** The mailing-list entry of the user's address books with that mail address, or null. */
	private static Address findListAddress(UserInfo ui, String email)
	{
		if (ui == null)
			return null;
		try
		{
			UserAddrBook ab = ui.getAddrBook();
			AddressFolder[] books = { ab.m_PersonalAddress, ab.m_DomainAddress };
			for (int i = 0; i < books.length; i++)
			{
				if (books[i] == null)
					continue;
				Address a = books[i].findAddress_email(email);
				if (a != null && a.isList)
					return a;
			}
		}
		catch (Exception e)
		{
		}
		return null;
	}

	private static boolean mayReceive(String strCond, String strSender, ArrayList alMemberEmail)
	{
		// Null, empty, "all" and any unknown condition all allow sending.
		if (strCond == null || strCond.length() == 0 || strCond.equalsIgnoreCase("all"))
			return true;
		if (strCond.equalsIgnoreCase("group"))
			return alMemberEmail.contains(strSender);
		if (strCond.equalsIgnoreCase("domain"))
		{
			String strDomain = strSender.substring(strSender.indexOf('@') + 1);
			for (int i = 0; i < alMemberEmail.size(); i++)
			{
				String member = (String) alMemberEmail.get(i);
				if (member.substring(member.indexOf('@') + 1).equals(strDomain))
					return true;
			}
			return false;
		}
		return true;
	}

	private static void appendNotRight(StringBuffer sb, String name)
	{
		// A null sb is allowed and nothing is recorded.
		if (sb == null)
			return;
		if (sb.length() > 0)
			sb.append(",");
		sb.append(name);
	}

	/** Appends a recipient separated by ","; with hsDone, an address already there is skipped. */
	private static void append(StringBuffer sb, HashSet hsDone, String str)
	{
		if (hsDone != null)
		{
			// Duplicates are compared ignoring case, and the first spelling is kept.
			String key = str.toLowerCase();
			if (hsDone.contains(key))
				return;
			hsDone.add(key);
		}
		if (sb.length() > 0)
			sb.append(",");
		sb.append(str);
	}

	/** Splits at "," and ";" that are not inside quotes, &lt;&gt;, () or []. */
	private static String[] split(String str)
	{
		ArrayList al = new ArrayList();
		StringBuffer sb = new StringBuffer();
		boolean bQuote = false;
		int iDepth = 0;
		for (int i = 0; i < str.length(); i++)
		{
			char c = str.charAt(i);
			// Quotes toggle. An unbalanced quote stops splitting for the rest of the string.
			if (c == '"')
				bQuote = !bQuote;
			else if (!bQuote && (c == '<' || c == '(' || c == '['))
				iDepth++;
			else if (!bQuote && (c == '>' || c == ')' || c == ']') && iDepth > 0)
				iDepth--;
			else if (!bQuote && iDepth == 0 && (c == ',' || c == ';'))
			{
				al.add(sb.toString());
				sb.setLength(0);
				continue;
			}
			sb.append(c);
		}
		// The last piece is always added, so "" or a trailing "," gives an empty item; the caller
		// skips empty items.
		al.add(sb.toString());
		return (String[]) al.toArray(new String[al.size()]);
	}
}
