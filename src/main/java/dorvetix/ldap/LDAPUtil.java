package dorvetix.ldap;

import java.util.ArrayList;
import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.ModificationItem;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.InitialLdapContext;
import javax.naming.ldap.LdapContext;

import dorvetix.organization.Department;
import dorvetix.util.UserAccount;
import dorvetix.util.Util;
import dorvetix.web.Domain;
import dorvetix.web.MailMain;
import dorvetix.web.ServerConf;

/**
 * Access to the LDAP / Active Directory server of the configuration (LDAP_SERVER, LDAP_PORT,
 * LDAP_ADMIN_DN, LDAP_PASSWORD, LDAP_BASE_DN) for users and organization units.
 */
public class LDAPUtil {
	/** userAccountControl of an enabled AD user (NORMAL_ACCOUNT) */
	private static final int UF_NORMAL_ACCOUNT = 512;
	/** userAccountControl of a disabled AD user (NORMAL_ACCOUNT | ACCOUNTDISABLE) */
	private static final int UF_DISABLED_ACCOUNT = 514;

	private static Hashtable getEnv(boolean bSSL) {
		Hashtable env = new Hashtable();
		env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
		if (bSSL) {
			env.put(Context.PROVIDER_URL, "ldaps://" + ServerConf.LDAP_SERVER + ":" + ServerConf.LDAP_SSL_PORT);
			env.put(Context.SECURITY_PROTOCOL, "ssl");
			if (ServerConf.LDAP_KEY_STORE != null && !ServerConf.LDAP_KEY_STORE.equals("")) {
				System.setProperty("javax.net.ssl.trustStore", ServerConf.LDAP_KEY_STORE);
				System.setProperty("javax.net.ssl.trustStorePassword", ServerConf.LDAP_KEY_STORE_PASSWORD);
			}
		}
		else {
			env.put(Context.PROVIDER_URL, "ldap://" + ServerConf.LDAP_SERVER + ":" + ServerConf.LDAP_PORT);
		}
		if (ServerConf.LDAP_ADMIN_DN != null && !ServerConf.LDAP_ADMIN_DN.equals("")) {
			env.put(Context.SECURITY_AUTHENTICATION, "simple");
			env.put(Context.SECURITY_PRINCIPAL, ServerConf.LDAP_ADMIN_DN);
			env.put(Context.SECURITY_CREDENTIALS, ServerConf.LDAP_PASSWORD == null ? "" : ServerConf.LDAP_PASSWORD);
		}
		env.put("com.sun.jndi.ldap.connect.timeout", "10000");
		return env;
	}

	/**
	 * A connection bound as the configured administrator; null (logged) when it fails.
	 */
	public static DirContext getCtx() {
		try {
			return new InitialDirContext(getEnv(false));
		}
		catch (NamingException e) {
			log(e);
			return null;
		}
	}

	/**
	 * An LDAPS connection (needed by AD to set passwords); null (logged) when it fails.
	 */
	public static LdapContext getSSLLADPCtx() {
		try {
			return new InitialLdapContext(getEnv(true), null);
		}
		catch (NamingException e) {
			log(e);
			return null;
		}
	}

	private static LdapContext getLdapCtx() throws NamingException {
		return new InitialLdapContext(getEnv(false), null);
	}

	private static void log(Exception e) {
		if (MailMain.s_log != null) {
			MailMain.s_log.log("0", 1, 12880, e);
		}
		else {
			e.printStackTrace();
		}
	}

	public static void closeCtx(DirContext ctx) {
		if (ctx == null) {
			return;
		}
		try {
			ctx.close();
		}
		catch (Exception e) {
		}
	}

	public static void closeCtx(LdapContext ctx) {
		closeCtx((DirContext) ctx);
	}

	/** whether the entry dn exists */
	public static boolean hasEntry(String dn) {
		if (dn == null || dn.trim().equals("")) {
			return false;
		}
		DirContext ctx = getCtx();
		if (ctx == null) {
			return false;
		}
		try {
			ctx.getAttributes(dn, new String[] { "objectClass" });
			return true;
		}
		catch (NamingException e) {
			return false;
		}
		finally {
			closeCtx(ctx);
		}
	}

	public static boolean userexist(String dn) {
		return hasEntry(dn);
	}

	/** the user's DN: UserAccount.getDN() below LDAP_BASE_DN */
	public static String getUserDN(UserAccount ua) {
		if (ua == null) {
			return "";
		}
		String dn = ua.getDN();
		if (dn == null) {
			dn = "";
		}
		String base = ServerConf.LDAP_BASE_DN == null ? "" : ServerConf.LDAP_BASE_DN.trim();
		if (!dn.equals("") && !base.equals("") && !dn.toLowerCase().endsWith(base.toLowerCase())) {
			dn += "," + base;
		}
		return dn;
	}

	/**
	 * Fills ^domain[0] (the whole domain name) and ^domain[1], ^domain[2], ... (its parts from the
	 * last one) in searchBase: "ou=a,dc=^domain[2],dc=^domain[1]" gives "ou=a,dc=example,dc=com".
	 */
	public static String getDomainDN(String searchBase, Domain domain) {
		if (searchBase == null) {
			return "";
		}
		if (domain == null) {
			return searchBase;
		}
		String name = domain.DomainName;
		String dn = Util.replace(searchBase, "^domain[0]", name);
		String[] strs = name.split("\\.");
		int iIndex = 1;
		for (int i = strs.length; i > 0; i--) {
			dn = Util.replace(dn, "^domain[" + iIndex + "]", strs[i - 1]);
			iIndex++;
		}
		return dn;
	}

	private static String getSearchBase() {
		String base = ServerConf.LDAP_BASE_DN == null ? "" : ServerConf.LDAP_BASE_DN.trim();
		if (base.equals("") && MailMain.m_tmc != null && MailMain.m_tmc.LDAP_BASE_DN != null) {
			base = MailMain.m_tmc.LDAP_BASE_DN.trim();
		}
		return base;
	}

	private static String escapeFilter(String s) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '\\') sb.append("\\5c");
			else if (c == '*') sb.append("\\2a");
			else if (c == '(') sb.append("\\28");
			else if (c == ')') sb.append("\\29");
			else if (c == 0) sb.append("\\00");
			else sb.append(c);
		}
		return sb.toString();
	}

	private static String findDN(DirContext ctx, String filter) throws NamingException {
		SearchControls sc = new SearchControls();
		sc.setSearchScope(SearchControls.SUBTREE_SCOPE);
		sc.setReturningAttributes(new String[] { "distinguishedName" });
		sc.setCountLimit(1);
		NamingEnumeration ne = ctx.search(getSearchBase(), filter, sc);
		try {
			if (ne.hasMore()) {
				SearchResult sr = (SearchResult) ne.next();
				return sr.getNameInNamespace();
			}
		}
		finally {
			ne.close();
		}
		return null;
	}

	/**
	 * The DN of the user in the AD server, found by sAMAccountName or mail; "" when not found.
	 */
	public static String getADUserDNfromADServer(UserAccount ua) {
		if (ua == null) {
			return "";
		}
		DirContext ctx = getCtx();
		if (ctx == null) {
			return "";
		}
		try {
			String filter = "(|(sAMAccountName=" + escapeFilter(ua.username) + ")(mail="
					+ escapeFilter(ua.username + "@" + ua.m_domain) + "))";
			String dn = findDN(ctx, filter);
			return dn == null ? "" : dn;
		}
		catch (NamingException e) {
			log(e);
			return "";
		}
		finally {
			closeCtx(ctx);
		}
	}

	/** whether a user with this mail address exists below the search base */
	public static boolean checkMailExist(InitialLdapContext ctx, String mail) {
		if (ctx == null || mail == null) {
			return false;
		}
		try {
			return findDN(ctx, "(|(mail=" + escapeFilter(mail) + ")(userPrincipalName=" + escapeFilter(mail) + "))") != null;
		}
		catch (NamingException e) {
			log(e);
			return false;
		}
	}

	/**
	 * Whether the AD user dn is enabled (its userAccountControl lacks ACCOUNTDISABLE (2)).
	 * An entry without userAccountControl (plain LDAP) counts as enabled.
	 */
	public static boolean checkEnable(String dn) {
		if (dn == null || dn.trim().equals("")) {
			return false;
		}
		DirContext ctx = getCtx();
		if (ctx == null) {
			return false;
		}
		try {
			Attributes attrs = ctx.getAttributes(dn, new String[] { "userAccountControl" });
			Attribute a = attrs.get("userAccountControl");
			if (a == null || a.get() == null) {
				return true;
			}
			int iFlags = Integer.parseInt(a.get().toString().trim());
			return (iFlags & 2) == 0;
		}
		catch (Exception e) {
			return false;
		}
		finally {
			closeCtx(ctx);
		}
	}

	private static void setUserAccountControl(LdapContext ctx, String dn, int value) {
		if (ctx == null || dn == null || dn.equals("")) {
			return;
		}
		try {
			Attribute a = ctx.getAttributes(dn, new String[] { "userAccountControl" }).get("userAccountControl");
			if (a != null && a.get() != null) {
				int iFlags = Integer.parseInt(a.get().toString().trim());
				value = (iFlags & ~2) | (value & 2);
			}
			ModificationItem[] mods = new ModificationItem[] { new ModificationItem(DirContext.REPLACE_ATTRIBUTE,
					new BasicAttribute("userAccountControl", String.valueOf(value))) };
			ctx.modifyAttributes(dn, mods);
		}
		catch (NamingException e) {
			log(e);
		}
	}

	public static void enableUser(LdapContext ctx, String dn) {
		setUserAccountControl(ctx, dn, UF_NORMAL_ACCOUNT);
	}

	public static void disableUser(LdapContext ctx, String dn) {
		setUserAccountControl(ctx, dn, UF_DISABLED_ACCOUNT);
	}

	public static ModificationItem[] arrayList2Array4Mods(ArrayList al) {
		ModificationItem[] mods = new ModificationItem[al == null ? 0 : al.size()];
		for (int i = 0; i < mods.length; i++) {
			mods[i] = (ModificationItem) al.get(i);
		}
		return mods;
	}

	/** AD password value: the quoted password in UTF-16LE */
	private static byte[] getADPassword(String password) {
		try {
			return ("\"" + password + "\"").getBytes("UTF-16LE");
		}
		catch (Exception e) {
			return new byte[0];
		}
	}

	/**
	 * The modifications that carry the user's profile (and a clear-text password when known)
	 * to AD.
	 */
	public static ModificationItem[] setADUserInfo(UserAccount ua) {
		if (ua == null) {
			return null;
		}
		ArrayList mods = new ArrayList();
		Util.modifyLDAPValue(mods, "mail", ua.username + "@" + ua.m_domain);
		if (ua.m_UserProfile != null) {
			Util.modifyLDAPValue(mods, "displayName", ua.m_UserProfile.first_name);
			Util.modifyLDAPValue(mods, "givenName", ua.m_UserProfile.first_name);
			Util.modifyLDAPValue(mods, "sn", ua.m_UserProfile.last_name);
			Util.modifyLDAPValue(mods, "mobile", ua.m_UserProfile.mobile);
			Util.modifyLDAPValue(mods, "telephoneNumber", ua.m_UserProfile.telephone);
			Util.modifyLDAPValue(mods, "department", ua.m_UserProfile.department);
			Util.modifyLDAPValue(mods, "title", ua.m_UserProfile.position);
		}
		String pwd = ua.getPassword_org();
		if (pwd != null && !pwd.equals("")) {
			mods.add(new ModificationItem(DirContext.REPLACE_ATTRIBUTE, new BasicAttribute("unicodePwd", getADPassword(pwd))));
		}
		return arrayList2Array4Mods(mods);
	}

	/**
	 * Creates the AD user dn (enabled, with the user's profile and password).
	 */
	public static boolean addUser(LdapContext ctx, String dn, UserAccount ua) {
		if (ctx == null || dn == null || dn.equals("") || ua == null) {
			return false;
		}
		try {
			Attributes attrs = new BasicAttributes(true);
			BasicAttribute oc = new BasicAttribute("objectClass");
			oc.add("top");
			oc.add("person");
			oc.add("organizationalPerson");
			oc.add("user");
			attrs.put(oc);
			attrs.put("sAMAccountName", ua.username);
			attrs.put("userPrincipalName", ua.username + "@" + ua.m_domain);
			attrs.put("mail", ua.username + "@" + ua.m_domain);
			String name = ua.username;
			if (ua.m_UserProfile != null && ua.m_UserProfile.first_name != null && !ua.m_UserProfile.first_name.equals("")) {
				name = ua.m_UserProfile.first_name;
			}
			attrs.put("displayName", name);
			String pwd = ua.getPassword_org();
			boolean bPwd = pwd != null && !pwd.equals("");
			if (bPwd) {
				attrs.put("unicodePwd", getADPassword(pwd));
				attrs.put("userAccountControl", String.valueOf(UF_NORMAL_ACCOUNT));
			}
			else {
				attrs.put("userAccountControl", String.valueOf(UF_DISABLED_ACCOUNT));
			}
			ctx.createSubcontext(dn, attrs);
			return true;
		}
		catch (NamingException e) {
			log(e);
			return false;
		}
	}

	/**
	 * Deletes the user's entry from the directory (nothing when writing to LDAP is disabled).
	 */
	public static void addelUser(UserAccount ua) {
		if (ua == null || ServerConf.b_LDAP_DISABLE_WRITE_LDAP) {
			return;
		}
		String dn = ServerConf.b_LDAP_IS_NORMAL_LDAP ? getUserDN(ua) : getADUserDNfromADServer(ua);
		if (dn == null || dn.equals("")) {
			dn = getUserDN(ua);
		}
		if (dn.equals("")) {
			return;
		}
		DirContext ctx = getCtx();
		if (ctx == null) {
			return;
		}
		try {
			ctx.destroySubcontext(dn);
		}
		catch (NamingException e) {
			log(e);
		}
		finally {
			closeCtx(ctx);
		}
	}

	private static String getOuDN(String ou) {
		String base = getSearchBase();
		return base.equals("") ? ou : ou + "," + base;
	}

	/**
	 * Deletes the organizational unit of the department (with what it holds).
	 */
	public static void addelDept(Department d) {
		if (d == null || ServerConf.b_LDAP_DISABLE_WRITE_LDAP) {
			return;
		}
		LdapContext ctx = null;
		try {
			ctx = getLdapCtx();
			destroyTree(ctx, getOuDN(d.getLDAPOu()));
		}
		catch (NamingException e) {
			log(e);
		}
		finally {
			closeCtx(ctx);
		}
	}

	private static void destroyTree(DirContext ctx, String dn) throws NamingException {
		NamingEnumeration ne = ctx.listBindings(dn);
		ArrayList al = new ArrayList();
		while (ne.hasMore()) {
			al.add(((javax.naming.Binding) ne.next()).getNameInNamespace());
		}
		ne.close();
		for (int i = 0; i < al.size(); i++) {
			destroyTree(ctx, (String) al.get(i));
		}
		ctx.destroySubcontext(dn);
	}

	/** "/Enterprise/Dept/Sub" -> "ou=Sub,ou=Dept,ou=Enterprise" */
	private static String fullName2Ou(String fullname) {
		String[] strs = fullname.replaceAll("^/+", "").split("/");
		StringBuffer sb = new StringBuffer();
		for (int i = strs.length - 1; i >= 0; i--) {
			if (strs[i].equals("")) {
				continue;
			}
			if (sb.length() > 0) {
				sb.append(",");
			}
			sb.append("ou=").append(strs[i]);
		}
		return sb.toString();
	}

	/**
	 * Carries a renamed or moved department to the directory: the unit of oldFullName becomes the
	 * unit of newFullName, or is created when it did not exist.
	 */
	public static void saveOrg(String oldFullName, String newFullName) {
		if (newFullName == null || newFullName.equals("") || ServerConf.b_LDAP_DISABLE_WRITE_LDAP) {
			return;
		}
		LdapContext ctx = null;
		try {
			ctx = getLdapCtx();
			String newDN = getOuDN(fullName2Ou(newFullName));
			String oldDN = oldFullName == null || oldFullName.equals("") ? null : getOuDN(fullName2Ou(oldFullName));
			if (oldDN != null && !oldDN.equals(newDN) && exists(ctx, oldDN)) {
				ctx.rename(oldDN, newDN);
			}
			else if (!exists(ctx, newDN)) {
				createOu(ctx, newFullName);
			}
		}
		catch (NamingException e) {
			log(e);
		}
		finally {
			closeCtx(ctx);
		}
	}

	private static boolean exists(DirContext ctx, String dn) {
		try {
			ctx.getAttributes(dn, new String[] { "objectClass" });
			return true;
		}
		catch (NamingException e) {
			return false;
		}
	}

	/** creates the units of the path that are missing, from the top */
	private static void createOu(DirContext ctx, String fullname) throws NamingException {
		String[] strs = fullname.replaceAll("^/+", "").split("/");
		String path = "";
		for (int i = 0; i < strs.length; i++) {
			if (strs[i].equals("")) {
				continue;
			}
			path += "/" + strs[i];
			String dn = getOuDN(fullName2Ou(path));
			if (!exists(ctx, dn)) {
				Attributes attrs = new BasicAttributes(true);
				BasicAttribute oc = new BasicAttribute("objectClass");
				oc.add("top");
				oc.add("organizationalUnit");
				attrs.put(oc);
				attrs.put("ou", strs[i]);
				ctx.createSubcontext(dn, attrs);
			}
		}
	}
}
