/*
 * Carries a user's personal details and keeps them in one of three stores: profile.xml under the
 * user path (init, getXML, save), a row of the profile table (mysqlInit, mysqlSave) or attributes
 * of the user's LDAP entry (ldapSave, write only). The stores do not hold the same fields: the
 * file keeps org_id, org_name and items, the table has no org columns, and LDAP receives none of
 * country, sec_email, items or the org fields; iSortno is written by none of these methods.
 * m_lLastModify holds the file's time at the last read or write so isUpdated can see when another
 * writer changed it.
 */
package dorvetix.util;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;

import javax.naming.directory.BasicAttribute;
import javax.naming.directory.DirContext;
import javax.naming.directory.ModificationItem;

import dorvetix.dbpool.DBUtil;
import dorvetix.ldap.LDAPUtil;
import dorvetix.web.MailMain;
import dorvetix.web.ServerConf;

/**
 * Personal information of a user: kept in &lt;user path&gt;/profile.xml, in the profile table
 * (database mode) or in the user's LDAP entry.
 */
public class UserProfile
{
	public String username = "";
	public String domain = "";
	/** New user name for mysqlSave when the account is renamed. */
	public String newusername = "";
	public String ProfileFile = "";
	/**
	 * Modification time of profile.xml as seen by init or save; 0 until one of them runs.
	 */
	public long m_lLastModify = 0;

	public String first_name = "";
	public String last_name = "";
	public String organization = "";
	public String department = "";
	public String address = "";
	public String city = "";
	public String postalcode = "";
	public String telephone = "";
	public String state_province = "";
	public String country = "";
	public String mobile = "";
	public String position = "";
	public String fax = "";
	public String sec_email = "";
	public String org_id = "";
	public String org_name = "";
	/** Mails per page of the mail list. */
	public int items = 20;
	/** Sort number of the user in the address book (kept with the account). */
	public int iSortno = 0;

	public UserProfile()
	{
	}

	public UserProfile(String username, String domain)
	{
		this.username = username == null ? "" : username;
		this.domain = domain == null ? "" : domain;
	}

	/** True when profile.xml changed on disk since it was read. */
	public boolean isUpdated()
	{
		// Without a known file there is nothing to compare, so the answer is false.
		if (ProfileFile == null || ProfileFile.equals(""))
			return false;
		File f = new File(ProfileFile);
		// File.lastModified gives 0 for a missing file, so a deleted profile.xml does not count as
		// updated.
		return f.lastModified() > m_lLastModify;
	}

	/** Reads profile.xml; a missing or broken file leaves the defaults. */
	public void init(String filename)
	{
		ProfileFile = filename;
		File f = new File(filename);
		// Taken before the read, so a write that lands during the read still shows as newer in
		// isUpdated.
		m_lLastModify = f.lastModified();
		ConfParam cf = new ConfParam();
		// A positive Open result leaves every field as it was, though ProfileFile and
		// m_lLastModify are already set.
		if (cf.Open(filename) > 0)
			return;
		first_name = cf.GetParamString("profile.first_name");
		last_name = cf.GetParamString("profile.last_name");
		organization = cf.GetParamString("profile.organization");
		department = cf.GetParamString("profile.department");
		address = cf.GetParamString("profile.address");
		city = cf.GetParamString("profile.city");
		postalcode = cf.GetParamString("profile.postalcode");
		telephone = cf.GetParamString("profile.telephone");
		state_province = cf.GetParamString("profile.state_province");
		country = cf.GetParamString("profile.country");
		mobile = cf.GetParamString("profile.mobile");
		position = cf.GetParamString("profile.position");
		fax = cf.GetParamString("profile.fax");
		sec_email = cf.GetParamString("profile.sec_email");
		org_id = cf.GetParamString("profile.org_id");
		org_name = cf.GetParamString("profile.org_name");
		// items is replaced only when the element has text, and any result of zero or less falls
		// back to 20.
		String str = cf.GetParamString("profile.items");
		if (!str.equals(""))
			items = Util.getInt4String(str);
		if (items <= 0)
			items = 20;
	}

	/**
	 * Writes one element with its value escaped by ConfParam.encode; a null value becomes an empty
	 * element.
	 */
	private static void element(StringBuffer sb, String name, String value)
	{
		sb.append("   <").append(name).append('>');
		sb.append(ConfParam.encode(Util.nullToEmpty(value), false));
		sb.append("</").append(name).append(">\r\n");
	}

	public String getXML()
	{
		StringBuffer sb = new StringBuffer();
		sb.append("<?xml version=\"1.0\" encoding=\"").append(SysConts.New_FileCharSet).append("\"?>\r\n");
		sb.append("<profile>\r\n");
		element(sb, "first_name", first_name);
		element(sb, "last_name", last_name);
		element(sb, "organization", organization);
		element(sb, "department", department);
		element(sb, "address", address);
		element(sb, "city", city);
		element(sb, "postalcode", postalcode);
		element(sb, "telephone", telephone);
		element(sb, "state_province", state_province);
		element(sb, "country", country);
		element(sb, "mobile", mobile);
		element(sb, "position", position);
		element(sb, "fax", fax);
		element(sb, "sec_email", sec_email);
		element(sb, "org_id", org_id);
		element(sb, "org_name", org_name);
		// items is the only number in the file; iSortno, newusername and the identity fields are
		// not written.
		element(sb, "items", String.valueOf(items));
		sb.append("</profile>\r\n");
		return sb.toString();
	}

	/** Writes profile.xml (ProfileFile). */
	public void save()
	{
		// With no file known yet, the path comes from username and domain; when no user path is
		// found nothing is written.
		if (ProfileFile == null || ProfileFile.equals(""))
		{
			String userPath = UserAccount.getSuitUserPath(username, domain);
			if (userPath == null)
				return;
			ProfileFile = userPath + SysConts.FILE_SEPARATOR + "profile.xml";
		}
		try
		{
			Util.lockWrite(ProfileFile, getXML().getBytes(SysConts.New_FileCharSet));
			// Refreshed after this write so isUpdated does not report this save as an outside
			// change.
			m_lLastModify = new File(ProfileFile).lastModified();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/** Reads the profile row of the user from the database. */
	public void mysqlInit(String domain, String username) throws Exception
	{
		this.domain = domain;
		this.username = username;
		Connection conn = DBUtil.getConnection();
		try
		{
			// Reads fifteen columns; org_id and org_name have no column and keep their current
			// values.
			String sql = "select first_name,last_name,organization,department,address,city,postalcode,telephone,"
				+ "state_province,country,items,mobile,position,fax,sec_email from profile where domain=? and username=?";
			PreparedStatement ps = conn.prepareStatement(sql);
			ps.setString(1, domain);
			ps.setString(2, username);
			ResultSet rs = ps.executeQuery();
			// With no matching row every field keeps its current value; only domain and username
			// were replaced above.
			if (rs.next())
			{
				first_name = Util.nullToEmpty(rs.getString("first_name"));
				last_name = Util.nullToEmpty(rs.getString("last_name"));
				organization = Util.nullToEmpty(rs.getString("organization"));
				department = Util.nullToEmpty(rs.getString("department"));
				address = Util.nullToEmpty(rs.getString("address"));
				city = Util.nullToEmpty(rs.getString("city"));
				postalcode = Util.nullToEmpty(rs.getString("postalcode"));
				telephone = Util.nullToEmpty(rs.getString("telephone"));
				state_province = Util.nullToEmpty(rs.getString("state_province"));
				country = Util.nullToEmpty(rs.getString("country"));
				// getInt gives 0 for a SQL NULL, which the next check turns into 20.
				items = rs.getInt("items");
				if (items <= 0)
					items = 20;
				mobile = Util.nullToEmpty(rs.getString("mobile"));
				position = Util.nullToEmpty(rs.getString("position"));
				fax = Util.nullToEmpty(rs.getString("fax"));
				sec_email = Util.nullToEmpty(rs.getString("sec_email"));
			}
			rs.close();
			ps.close();
		}
		finally
		{
			conn.close();
		}
	}

	/**
	 * Writes the profile row; an existing row is renamed to newusername when that is set.
	 */
	public void mysqlSave() throws Exception
	{
		Connection conn = DBUtil.getConnection();
		try
		{
			// Looks up the row under the current username to decide between insert and update.
			PreparedStatement ps = conn.prepareStatement("select domain from profile where domain=? and username=?");
			ps.setString(1, domain);
			ps.setString(2, username);
			ResultSet rs = ps.executeQuery();
			boolean bNew = !rs.next();
			rs.close();
			ps.close();
			// The ten text columns both statements share, in the same order in each; both fill
			// them in a loop and then set items and the last four text columns by position.
			String[] values = { first_name, last_name, organization, department, address, city, postalcode,
				telephone, state_province, country };
			if (bNew)
			{
				// Parameters: 1 domain, 2 username, 3 to 12 the ten values, 13 items, 14 to 17
				// mobile, position, fax and sec_email. A new row is inserted under username even
				// when newusername is set.
				ps = conn.prepareStatement("insert into profile(domain,username,first_name,last_name,organization,department,"
					+ "address,city,postalcode,telephone,state_province,country,items,mobile,position,fax,sec_email) "
					+ "values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
				ps.setString(1, domain);
				ps.setString(2, username);
				for (int i = 0; i < values.length; i++)
					ps.setString(3 + i, Util.nullToEmpty(values[i]));
				ps.setInt(13, items);
				ps.setString(14, Util.nullToEmpty(mobile));
				ps.setString(15, Util.nullToEmpty(position));
				ps.setString(16, Util.nullToEmpty(fax));
				ps.setString(17, Util.nullToEmpty(sec_email));
			}
			else
			{
				// Parameters 1 to 10 are the values, 11 items, 12 to 15 mobile through sec_email,
				// 16 the username to store, and 17 and 18 the domain and current username that
				// find the row.
				ps = conn.prepareStatement("update profile set first_name=?,last_name=?,organization=?,department=?,"
					+ "address=?,city=?,postalcode=?,telephone=?,state_province=?,country=?,items=?,mobile=?,position=?,"
					+ "fax=?,sec_email=?,username=? where domain=? and username=?");
				for (int i = 0; i < values.length; i++)
					ps.setString(1 + i, Util.nullToEmpty(values[i]));
				ps.setInt(11, items);
				ps.setString(12, Util.nullToEmpty(mobile));
				ps.setString(13, Util.nullToEmpty(position));
				ps.setString(14, Util.nullToEmpty(fax));
				ps.setString(15, Util.nullToEmpty(sec_email));
				// For example, username old with newusername new writes new into the row found by
				// old; an empty newusername keeps old.
				ps.setString(16, (newusername == null || newusername.equals("")) ? username : newusername);
				ps.setString(17, domain);
				ps.setString(18, username);
			}
			ps.executeUpdate();
			ps.close();
			// The object follows the rename only after the update succeeded, so later saves find
			// the row by its new name; after an insert username stays as it was.
			if (!bNew && newusername != null && !newusername.equals(""))
				username = newusername;
		}
		finally
		{
			conn.close();
		}
	}

	/**
	 * Writes the profile into the user's LDAP entry (inetOrgPerson attributes). With a null
	 * context one is opened and closed here.
	 */
	public void ldapSave(DirContext ctx) throws Exception
	{
		UserAccount ua = new UserAccount();
		ua.username = username;
		ua.m_domain = domain;
		String dn = ua.getDN();
		// The base DN is appended only when both LDAP_BASE_DN and LDAP_DN_FORMAT are set;
		// otherwise the result of getDN is used alone.
		String base = MailMain.m_tmc == null ? null : MailMain.m_tmc.LDAP_BASE_DN;
		if (base != null && !base.equals("") && ServerConf.LDAP_DN_FORMAT != null && !ServerConf.LDAP_DN_FORMAT.equals(""))
			dn += "," + base;
		ArrayList al = new ArrayList();
		addMod(al, "displayName", first_name);
		// first_name fills both displayName and givenName.
		addMod(al, "givenName", first_name);
		// sn is touched only when last_name has text, so an empty last_name leaves the existing sn
		// in place while other empty fields remove their attribute.
		if (last_name != null && !last_name.equals(""))
			addMod(al, "sn", last_name);
		addMod(al, "o", organization);
		addMod(al, "ou", department);
		addMod(al, "postalAddress", address);
		addMod(al, "l", city);
		addMod(al, "postalCode", postalcode);
		addMod(al, "telephoneNumber", telephone);
		addMod(al, "st", state_province);
		addMod(al, "mobile", mobile);
		addMod(al, "title", position);
		addMod(al, "facsimileTelephoneNumber", fax);
		if (al.size() == 0)
			return;
		// Marks that the context belongs to this call, so only a context opened here is closed;
		// one passed in stays open for the caller.
		boolean bOpened = false;
		if (ctx == null)
		{
			ctx = LDAPUtil.getCtx();
			bOpened = true;
		}
		try
		{
			ctx.modifyAttributes(dn, (ModificationItem[]) al.toArray(new ModificationItem[al.size()]));
		}
		finally
		{
			if (bOpened)
				LDAPUtil.closeCtx(ctx);
		}
	}

	private static void addMod(ArrayList al, String attr, String value)
	{
		// an empty value removes the attribute; REPLACE with no value does that
		BasicAttribute a = new BasicAttribute(attr);
		if (value != null && !value.equals(""))
			a.add(value);
		// REPLACE overwrites every existing value of the attribute with the one given here.
		al.add(new ModificationItem(DirContext.REPLACE_ATTRIBUTE, a));
	}
}
