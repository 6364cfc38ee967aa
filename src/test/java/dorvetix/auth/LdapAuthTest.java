/*
 * Runs an UnboundID in-memory LDAP directory on a loopback port with two people entries. Before
 * the web app reads its config, the test adds an LDAPAUTH section to server.xml that points at
 * this directory. Each test switches USER_AUTH_TYPE through the administrator's savetmc call and
 * then tries sign-ins for example.com. AD mode must admit directory users and give them a mailbox.
 * LDAP_SIMPLE must accept only the directory password. The LDAP test restores TXT in a finally
 * block, and the directory is shut down after the class.
 */
package dorvetix.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.listener.interceptor.InMemoryInterceptedSimpleBindRequest;
import com.unboundid.ldap.listener.interceptor.InMemoryOperationInterceptor;
import com.unboundid.ldap.sdk.SimpleBindRequest;

import dorvetix.test.WebAppTestSupport;

/**
 * Sign-in in the auth modes the config selects (USER_AUTH_TYPE AD and LDAP_SIMPLE) against an
 * UnboundID in-memory directory, through MailMain in Jetty.
 */
public class LdapAuthTest extends WebAppTestSupport {
	/**
	 * The directory shared by the class. stopDirectory checks it for null in case startDirectory
	 * failed before the server was built.
	 */
	static InMemoryDirectoryServer ds;

	@BeforeClass
	public static void startDirectory() throws Exception {
		InMemoryDirectoryServerConfig cfg = new InMemoryDirectoryServerConfig("dc=example,dc=com");
		// Port 0 lets the system pick a free port, which getListenPort() reads below for the
		// config.
		cfg.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", java.net.InetAddress.getByName("127.0.0.1"), 0, null));
		cfg.addAdditionalBindCredentials("cn=Directory Manager", "dm-secret");
		// A null schema turns off schema checking, so attributes such as userPrincipalName are
		// accepted on inetOrgPerson entries.
		cfg.setSchema(null);
		// like Active Directory, a bind may name the user by userPrincipalName (user@domain)
		cfg.addInMemoryOperationInterceptor(new InMemoryOperationInterceptor() {
			@Override
			public void processSimpleBindRequest(InMemoryInterceptedSimpleBindRequest request) {
				String dn = request.getRequest().getBindDN();
				if (dn.indexOf('@') > 0)
					request.setRequest(new SimpleBindRequest("uid=" + dn.substring(0, dn.indexOf('@')) + ",ou=people,dc=example,dc=com",
							request.getRequest().getPassword().getValue()));
			}
		});
		ds = new InMemoryDirectoryServer(cfg);
		// Parents are added before children, because the directory refuses an entry under a parent
		// that does not exist.
		ds.add("dn: dc=example,dc=com", "objectClass: domain", "dc: example");
		ds.add("dn: ou=people,dc=example,dc=com", "objectClass: organizationalUnit", "ou: people");
		ds.add("dn: uid=dan,ou=people,dc=example,dc=com", "objectClass: inetOrgPerson", "uid: dan", "cn: Dan", "sn: Dan",
				"mail: dan@example.com", "userPrincipalName: dan@example.com", "userPassword: dan-ldap");
		// Alice's password is stored as LDAPSimpleAuth's SHA form, to match LDAP_PASSWORD_ENCODE
		// {SHA} below. Dan's password is stored as plain text.
		ds.add("dn: uid=alice,ou=people,dc=example,dc=com", "objectClass: inetOrgPerson", "uid: alice", "cn: Alice", "sn: Example",
				"mail: alice@example.com", "userPassword: " + LDAPSimpleAuth.get_SHA_Password("alice-ldap"));
		ds.startListening();

		// the directory settings, before the first request reads the config
		File conf = new File(home, "conf/server.xml");
		String xml = new String(Files.readAllBytes(conf.toPath()), "UTF-8");
		// The LDAPAUTH element is inserted as the last child of the root by replacing the root's
		// closing tag.
		xml = xml.replace("</DORVETIX>", "<LDAPAUTH><LDAP_SERVER>127.0.0.1</LDAP_SERVER><LDAP_PORT>" + ds.getListenPort()
				+ "</LDAP_PORT><LDAP_BASE_DN>dc=example,dc=com</LDAP_BASE_DN><LDAP_ADMIN_DN>cn=Directory Manager</LDAP_ADMIN_DN>"
				+ "<LDAP_PASSWORD>dm-secret</LDAP_PASSWORD><LDAP_DN_FORMAT>uid=^username,ou=people,dc=^domain[2],dc=^domain[1]</LDAP_DN_FORMAT>"
				+ "<LDAP_PASSWORD_ATTRIBUTE>userPassword</LDAP_PASSWORD_ATTRIBUTE><LDAP_PASSWORD_ENCODE>{SHA}</LDAP_PASSWORD_ENCODE>"
				+ "<LDAP_DISABLE_WRITE_LDAP>TRUE</LDAP_DISABLE_WRITE_LDAP></LDAPAUTH></DORVETIX>");
		Files.write(conf.toPath(), xml.getBytes("UTF-8"));
	}

	@AfterClass
	public static void stopDirectory() {
		if (ds != null)
			ds.shutDown(true);
	}

	/**
	 * Changes the sign-in mode through the administrator's savetmc call and fails the test if the
	 * save is not reported as successful.
	 */
	static void setAuthType(String type) throws Exception {
		String admin = login("postmaster", "admin-secret", "root");
		assertTrue(ajax("savetmc", "sessionid", admin, "USER_AUTH_TYPE", type).getBoolean("success"));
	}

	/**
	 * One sign-in attempt for example.com. It returns the success flag, so a refusal gives false
	 * instead of an exception.
	 */
	static boolean canLogin(String uid, String pwd) throws Exception {
		return ajax("login", "uid", uid, "pwd", pwd, "domain", "example.com").getBoolean("success");
	}

	@Test
	public void activeDirectoryAuth() throws Exception {
		setAuthType("AD");
		// A wrong password is refused, and no account folder is created for dan.
		assertFalse(canLogin("dan", "wrong"));
		assertFalse(new File(home, "accounts/example.com/dan").exists());
		// a directory user without a mailbox gets one at the first sign-in
		assertTrue(canLogin("dan", "dan-ldap"));
		assertTrue(new File(home, "accounts/example.com/dan/account.xml").exists());
		// A fresh session for dan reports his full address.
		assertEquals("dan@example.com", ajax("isLogin", "sessionid", login("dan", "dan-ldap", "example.com")).getString("account"));
		// bob is not in the directory: his mail-server password no longer admits him
		assertFalse(canLogin("bob", "bob-secret"));
		// the system administrator still signs in with the server's own account
		login("postmaster", "admin-secret", "root");
	}

	@Test
	public void ldapSimpleAuth() throws Exception {
		setAuthType("LDAP_SIMPLE");
		try {
			assertTrue(canLogin("alice", "alice-ldap"));
			assertFalse(canLogin("alice", "alice-secret"));
			assertFalse(canLogin("alice", ""));
			// bob has no directory entry
			assertFalse(canLogin("bob", "bob-secret"));
		} finally {
			// The finally block puts TXT back even when an assertion fails, so the other test and
			// the check below sign in with the server's own passwords.
			setAuthType("TXT");
		}
		assertTrue(canLogin("alice", "alice-secret"));
	}
}
