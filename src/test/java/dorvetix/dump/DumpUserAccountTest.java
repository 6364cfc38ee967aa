package dorvetix.dump;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

import dorvetix.test.WebAppTestSupport;

/**
 * DumpUserAccount (it has no main; dump() is its entry) on the started app's home: the users of a domain
 * as text and as the Outlook CSV that the address import reads.
 */
public class DumpUserAccountTest extends WebAppTestSupport {

	@Test
	public void dumpsTheUsersOfTheOrganization() throws Exception {
		String sid = login("postmaster", "admin-secret", "root");
		// An enterprise and department with alice in it, so the /acme/sales filter selects only
		// her.
		ajax("saveenterprise", "sessionid", sid, "id", "acme", "name", "Acme");
		ajax("savedepartment", "sessionid", sid, "enterpriseid", "acme", "id", "sales", "name", "Sales");
		ajax("getorganizationlist", "sessionid", sid, "departmentid", "/acme/sales", "subtype", "add", "users", "alice@example.com");

		File out = new File(home, "users.csv");
		// dump returns 0 when it succeeds.
		assertEquals(0, new DumpUserAccount().dump(out.getPath(), "example.com", "UTF-8", DumpUserAccount.TYPE_OUTLOOK, "/acme/sales"));
		String csv = new String(Files.readAllBytes(out.toPath()), "UTF-8");
		String[] lines = csv.split("\r\n");
		// Two CRLF lines: the first line, then alice's row.
		assertEquals(csv, 2, lines.length);
		assertTrue(lines[1], lines[1].startsWith(",\"Alice\",\"Alice\",\"\",\"alice@example.com\""));
		// the address import reads it back with the same column map
		dorvetix.addressbook.AddressList al = new dorvetix.addressbook.AddressList();
		// Imported into bob's personal addresses with the default locale's Outlook column map, the
		// same map the dump must match.
		al.initfromOutlookfile("example.com", "bob", out.getPath(), dorvetix.web.MailMain.i18n_resmgr.getDefault(null).getString("addressbook.map.outlook"), "UTF-8", "personal", "/");
		dorvetix.addressbook.Address a = (dorvetix.addressbook.Address) al.alAddress.get(0);
		assertEquals("Alice|alice@example.com", a.Name + "|" + a.EmailAddress);

		// all users of the domain (no department filter) as tab-separated text
		File txt = new File(home, "users.txt");
		assertEquals(0, new DumpUserAccount().dump(txt.getPath(), "example.com", "UTF-8", DumpUserAccount.TYPE_TXT, ""));
		String[] rows = new String(Files.readAllBytes(txt.toPath()), "UTF-8").split("\r\n");
		assertEquals(2, rows.length);
		// The two rows come in no fixed order, so alice's row is picked by its prefix.
		String alice = rows[0].startsWith("example.com\talice\t") ? rows[0] : rows[1];
		// Her row carries both the department id path and the path of department names.
		assertTrue(alice, alice.contains("\t/acme/sales\t/Acme/Sales\t"));
	}
}
