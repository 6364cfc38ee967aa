package dorvetix.ldap.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;

import dorvetix.test.WebAppTestSupport;

/**
 * Import of departments and users from a plain LDAP directory (InputLDAP through MailMain, ajax type
 * inputLDAPUser) against the UnboundID in-memory directory server.
 */
public class InputLDAPTest extends WebAppTestSupport {
	static InMemoryDirectoryServer ds;

	@BeforeClass
	public static void directory() throws Exception {
		ds = DirectorySupport.start(home, true, true, "cn",
				"dn: ou=Sales,dc=example,dc=com\nobjectClass: organizationalUnit\nou: Sales",
				"dn: uid=carl,ou=Sales,dc=example,dc=com\nobjectClass: inetOrgPerson\nuid: carl\ncn: carl\nsn: Carl Lee\n"
						+ "mail: carl@example.com\nmobile: 555-0101");
	}

	@AfterClass
	public static void stopDirectory() {
		if (ds != null)
			ds.shutDown(true);
	}

	@Test
	public void importsOusAndUsers() throws Exception {
		// a plain user may not run the import nor set its default password
		String alice = login("alice", "alice-secret", "example.com");
		assertEquals("info.noright", ajax("inputLDAPUser", "sessionid", alice, "LDAP_AUTO_SYNC_DEFAULT_PASSWORD", "Alice-123").getString("infokey"));
		String sid = login("postmaster", "admin-secret", "root");
		JSONObject jo = ajax("inputLDAPUser", "sessionid", sid, "LDAP_AUTO_SYNC_DEFAULT_PASSWORD", "Start-123");
		assertEquals("info.inputad", jo.getString("infokey"));

		// the OU became a department of the enterprise named after the default domain
		String org = DirectorySupport.read(home, "accounts/organization.xml");
		Matcher m = Pattern.compile("<enterprise name=\"example.com\" id=\"([^\"]+)\"[\\s\\S]*<department name=\"Sales\" id=\"([^\"]+)\"").matcher(org);
		assertTrue(org, m.find());
		// the user was made with the default password, its directory values (name from sn), in that department
		String users = DirectorySupport.read(home, "accounts/orguserlist.xml");
		assertTrue(users, users.contains("useraccount=\"carl@example.com\" departmentfullid=\"/" + m.group(1) + "/" + m.group(2) + "\""));
		String profile = DirectorySupport.read(home, "accounts/example.com/carl/profile.xml");
		assertTrue(profile, profile.contains("Carl Lee") && profile.contains("555-0101"));
		login("carl", "Start-123", "example.com");
		// the users the directory does not hold stay (delete action: none)
		assertTrue(new File(home, "accounts/example.com/alice/account.xml").exists());
	}
}
