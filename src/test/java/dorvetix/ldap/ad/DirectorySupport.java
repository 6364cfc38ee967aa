package dorvetix.ldap.ad;

import java.io.File;
import java.net.InetAddress;
import java.nio.file.Files;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;

/** An UnboundID in-memory directory on 127.0.0.1 and the home's LDAPAUTH settings that point at it. */
class DirectorySupport {
	/**
	 * Starts the directory (dc=example,dc=com, bind cn=admin / dir-secret) with the entries (LDIF lines
	 * separated by "\n") and writes the LDAPAUTH section into home/conf/server.xml; call it before the
	 * app's first request, which reads the settings. bSchema false lets AD attributes in.
	 */
	static InMemoryDirectoryServer start(File home, boolean bSchema, boolean bNormalLdap, String userField, String... ldif) throws Exception {
		InMemoryDirectoryServerConfig cfg = new InMemoryDirectoryServerConfig("dc=example,dc=com");
		cfg.addAdditionalBindCredentials("cn=admin", "dir-secret");
		// Port 0 lets the system pick a free port, read back with getListenPort once listening.
		cfg.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getByName("127.0.0.1"), 0, null));
		// Without a schema any attribute is accepted, such as objectCategory or sAMAccountName.
		if (!bSchema)
			cfg.setSchema(null);
		InMemoryDirectoryServer ds = new InMemoryDirectoryServer(cfg);
		// The base entry must exist before any entry below it can be added.
		ds.add("dn: dc=example,dc=com", "objectClass: top", "objectClass: domain", "dc: example");
		for (String entry : ldif)
			ds.add(entry.split("\n"));
		ds.startListening();
		File conf = new File(home, "conf/server.xml");
		String xml = new String(Files.readAllBytes(conf.toPath()), "UTF-8");
		// Adds LDAPAUTH as the last child of the root element. This runs after startListening
		// because the port is only known then.
		xml = xml.replace("</DORVETIX>", "<LDAPAUTH><LDAP_SERVER>127.0.0.1</LDAP_SERVER><LDAP_PORT>" + ds.getListenPort()
				+ "</LDAP_PORT><LDAP_BASE_DN>dc=example,dc=com</LDAP_BASE_DN><LDAP_ADMIN_DN>cn=admin</LDAP_ADMIN_DN>"
				+ "<LDAP_PASSWORD>dir-secret</LDAP_PASSWORD><LDAP_USERNAME_FIELD>" + userField + "</LDAP_USERNAME_FIELD>"
				+ "<LDAP_IS_NORMAL_LDAP>" + (bNormalLdap ? "TRUE" : "FALSE") + "</LDAP_IS_NORMAL_LDAP></LDAPAUTH></DORVETIX>");
		Files.write(conf.toPath(), xml.getBytes("UTF-8"));
		return ds;
	}

	static String read(File home, String path) throws Exception {
		return new String(Files.readAllBytes(new File(home, path).toPath()), "UTF-8");
	}
}
