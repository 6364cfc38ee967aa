/*
 * Writes an address book to CSV through the column map, with one contact in a subfolder and one at
 * the root, and checks the quoted header row. It then reads the file into a fresh book and checks
 * that folder placement, fields and the given folder type come back. A second, hand-written file
 * checks that unknown columns are skipped and that a name is built from first and last name.
 */
package dorvetix.addressbook;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/** The CSV export and import of the address book and its column map. */
public class AddressRulesTest {
	/**
	 * Pairs of internal field key and CSV column title, all joined by pipes; the order of the
	 * pairs sets the column order of the header row asserted below.
	 */
	static final String MAP = "path|Folder|name|Name|firstname|First Name|lastname|Last Name|email|E-mail Address|mobile|Mobile Phone";

	/**
	 * Builds a contact with a new id from AddressList.createId and only name, e-mail and mobile
	 * set; the caller must attach it to a folder.
	 */
	private static Address addr(String name, String email, String mobile) {
		Address a = new Address();
		a.m_id = AddressList.createId();
		a.Name = name;
		a.EmailAddress = email;
		a.Mobile = mobile;
		return a;
	}

	@Test
	public void csvExportThenImportKeepsFoldersAndFields() throws Exception {
		AddressList book = new AddressList();
		AddressFolder work = book.findAddressFolder_fullname_andcreate("/Work");
		Address erin = addr("Erin Ray", "erin@far.org", "123");
		erin.m_parentFolder = work;
		work.alAddress.add(erin);
		Address fred = addr("Fred Ray", "fred@far.org", "456");
		fred.m_parentFolder = book;
		book.alAddress.add(fred);
		File f = File.createTempFile("book", ".csv", new File("target"));
		book.outputOutlook(f.getPath(), "UTF-8", MAP, book);
		String csv = new String(Files.readAllBytes(f.toPath()), "UTF-8");
		// Only the text up to the first CRLF is compared: every title is quoted and
		// comma-separated, although the map uses pipes.
		assertEquals(csv, "\"Folder\",\"Name\",\"First Name\",\"Last Name\",\"E-mail Address\",\"Mobile Phone\"",
				csv.substring(0, csv.indexOf("\r\n")));

		AddressList in = new AddressList();
		in.initfromOutlookfile("example.com", "bob", f.getPath(), MAP, "UTF-8", "personal", "/");
		assertEquals(1, in.alAddress.size());
		assertEquals("fred@far.org", ((Address) in.alAddress.get(0)).EmailAddress);
		// The Folder column recreates the /Work subfolder, which is looked up here by its short
		// name.
		AddressFolder w = in.findCurAddressFolder("Work");
		Address e = (Address) w.alAddress.get(0);
		assertEquals("Erin Ray|erin@far.org|123|personal", e.Name + "|" + e.EmailAddress + "|" + e.Mobile + "|" + e.m_foldertype);

		// unknown columns are skipped; an empty name is made of first and last name
		Files.write(f.toPath(), "Nickname;First Name;Last Name;E-mail Address\r\nzz;San;Zhang;san@far.org\r\n".getBytes("UTF-8"));
		in = new AddressList();
		// The rewritten file uses semicolons and has a Nickname column that the map lacks.
		in.initfromOutlookfile("example.com", "bob", f.getPath(), MAP, "UTF-8", "personal", "/");
		e = (Address) in.alAddress.get(0);
		assertEquals("San Zhang|san@far.org", e.Name + "|" + e.EmailAddress);
	}
}
