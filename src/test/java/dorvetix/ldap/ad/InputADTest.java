package dorvetix.ldap.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;

import dorvetix.test.WebAppTestSupport;

/**
 * Import from an Active Directory (objectCategory/sAMAccountName/distinguishedName entries, served by the
 * UnboundID in-memory server without schema): InputAD.inputUsers, then InputLDAP through MailMain type
 * inputldap in AD mode (LDAP_IS_NORMAL_LDAP false).
 */
public class InputADTest extends WebAppTestSupport {
	static InMemoryDirectoryServer ds;

	@BeforeClass
	public static void directory() throws Exception {
		ds = DirectorySupport.start(home, false, false, "sAMAccountName",
				"dn: ou=Sales,dc=example,dc=com\nobjectClass: organizationalUnit\nobjectCategory: organizationalUnit\nou: Sales\n"
						+ "distinguishedName: OU=Sales,DC=example,DC=com",
				"dn: cn=Dana Fox,ou=Sales,dc=example,dc=com\nobjectClass: user\nobjectCategory: Person\ncn: Dana Fox\n"
						+ "sAMAccountName: dana\ndisplayName: Dana Fox\nmail: dana@example.com\nmobile: 555-0202\n"
						+ "distinguishedName: CN=Dana Fox,OU=Sales,DC=example,DC=com");
	}

	@AfterClass
	public static void stopDirectory() {
		if (ds != null)
			ds.shutDown(true);
	}

	@Test
	public void importsUsersThenDepartments() throws Exception {
		String sid = login("postmaster", "admin-secret", "root");
		InputAD.inputUsers();
		String profile = DirectorySupport.read(home, "accounts/example.com/dana/profile.xml");
		assertTrue(profile, profile.contains("Dana Fox") && profile.contains("555-0202"));

		// a plain user may not run the web import
		String alice = login("alice", "alice-secret", "example.com");
		assertEquals("info.noright", new JSONObject(mailmain("type", "inputldap", "sessionid", alice)).getString("infokey"));
		// the web import of AD mode adds the OU as a department and puts the existing user in it
		JSONObject jo = new JSONObject(mailmain("type", "inputldap", "sessionid", sid, "LDAP_AUTO_SYNC_DEFAULT_PASSWORD", "Start-123"));
		assertEquals("info.inputad", jo.getString("infokey"));
		String org = DirectorySupport.read(home, "accounts/organization.xml");
		String deptId = org.replaceAll("(?s).*<enterprise name=\"example.com\" id=\"([^\"]+)\".*<department name=\"Sales\" id=\"([^\"]+)\".*", "/$1/$2");
		assertTrue(org, deptId.startsWith("/"));
		String users = DirectorySupport.read(home, "accounts/orguserlist.xml");
		assertTrue(users, users.contains("useraccount=\"dana@example.com\" departmentfullid=\"" + deptId + "\""));
		assertTrue(new File(home, "accounts/example.com/bob/account.xml").exists());
	}
}
