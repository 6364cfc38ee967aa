/*
 * Exercises the address book through MailMain's ajax calls, each made under a session id from
 * login. list queries the root folder with subfolders included and checks success, and names turns
 * an answer into a comma-joined string so one assertion can check both order and content. upload
 * builds a multipart request by hand for the import and send calls. The tests cover folders, edits
 * and deletes, contacts saved from mail, the public book, CSV and XML import, compose look-ups,
 * and mailing lists whose members receive the mail.
 */
package dorvetix.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import dorvetix.test.WebAppTestSupport;

/** The personal address book through MailMain: folders, contacts, search, import, compose look-ups. */
public class AddressBookWebTest extends WebAppTestSupport {

	/** Uploads one file (field "file") with the form fields to mailmain?intertype=ajax&type=..&sessionid=.. */
	protected static JSONObject upload(String type, String sid, String fileName, String content, String... fields)
			throws Exception {
		// Each part starts with "--" plus this boundary, and the body ends with it followed by
		// "--".
		String b = "----t-contacts-boundary";
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		// Fields are read as name/value pairs. An odd last element is dropped by the i + 1 bound,
		// so five fields give two parts.
		for (int i = 0; i + 1 < fields.length; i += 2)
			bo.write(("--" + b + "\r\nContent-Disposition: form-data; name=\"" + fields[i] + "\"\r\n\r\n" + fields[i + 1]
					+ "\r\n").getBytes("UTF-8"));
		// The file part always comes last, then the closing boundary.
		bo.write(("--" + b + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + fileName
				+ "\"\r\nContent-Type: application/octet-stream\r\n\r\n" + content + "\r\n--" + b + "--\r\n").getBytes("UTF-8"));
		// Only type and session id go in the URL; every other field travels as a form part.
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port
				+ "/tmweb/mailmain?intertype=ajax&type=" + type + "&sessionid=" + sid).openConnection();
		c.setRequestMethod("POST");
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + b);
		// Closing the stream sends the request before body reads the answer.
		try (OutputStream out = c.getOutputStream()) {
			out.write(bo.toByteArray());
		}
		return new JSONObject(body(c));
	}

	private static JSONArray list(String sid, String... extra) throws Exception {
		// showsuball=true also lists contacts in subfolders, which is why a contact in /Friends
		// shows up from the root.
		String[] f = { "sessionid", sid, "foldertype", "personal", "folderid", "/", "showsuball", "true" };
		String[] all = new String[f.length + extra.length];
		System.arraycopy(f, 0, all, 0, f.length);
		System.arraycopy(extra, 0, all, f.length, extra.length);
		JSONObject jo = ajax("getaddresslist", all);
		// The assertion message carries the whole answer.
		assertTrue(jo.toString(), jo.getBoolean("success"));
		return jo.getJSONArray("addresslist");
	}

	private static String names(JSONArray ja) {
		StringBuilder sb = new StringBuilder();
		// No blanks around the comma, e.g. "Adam Dave,Zoe Carol".
		for (int i = 0; i < ja.length(); i++)
			sb.append(i == 0 ? "" : ",").append(ja.getJSONObject(i).getString("Name"));
		return sb.toString();
	}

	@Test
	public void contactsAndFolders() throws Exception {
		String sid = login("alice", "alice-secret", "example.com");
		JSONObject folder = new JSONObject(mailmain("intertype", "ajax", "type", "addAddressFolder", "sessionid", sid,
				"foldertype", "personal", "curfoldertype", "personal", "folderid", "/", "newFolderName", "Friends"));
		// fullid, not the name, is what later calls pass as folderid.
		String friends = folder.getString("fullid");
		assertEquals("Friends", folder.getString("foldername"));

		assertTrue(ajax("saveaddress", "sessionid", sid, "name", "Zoe Carol", "users", "carol@other.org",
				"mobile", "555-1234", "folderid", friends).getBoolean("success"));
		assertTrue(ajax("saveaddress", "sessionid", sid, "name", "Adam Dave", "users", "dave@other.org",
				"folderid", "/").getBoolean("success"));
		// the same name twice in one folder is refused
		JSONObject jo = ajax("saveaddress", "sessionid", sid, "name", "Zoe Carol", "users", "zoe@other.org",
				"folderid", friends);
		// Same name in the same folder: refused with this key, not saved a second time.
		assertEquals("info.addrexist", jo.getString("infokey"));

		// orderByWay 1 sorts by name ascending and 2 descending, as the two expected orders show.
		JSONArray ja = list(sid, "orderBy", "name", "orderByWay", "1");
		assertEquals("Adam Dave,Zoe Carol", names(ja));
		assertEquals("Zoe Carol,Adam Dave", names(list(sid, "orderBy", "name", "orderByWay", "2")));
		// Index 1 of the ascending list is Zoe Carol, since Adam sorts first.
		JSONObject carol = ja.getJSONObject(1);
		assertEquals("/Friends", carol.getString("parentFullName"));

		// search, then edit and delete
		jo = ajax("findaddresslist", "sessionid", sid, "search", "carol", "foldertype", "personal");
		assertEquals(1, jo.getInt("total"));
		assertEquals("carol@other.org", jo.getJSONArray("addresslist").getJSONObject(0).getString("EmailAddress"));
		// Passing addressid updates the existing contact. Without it, the same name in Friends
		// would be refused as above.
		assertTrue(ajax("saveaddress", "sessionid", sid, "addressid", carol.getString("id"), "name", "Zoe Carol",
				"users", "carol@other.org", "mobile", "555-9999", "folderid", friends).getBoolean("success"));
		assertEquals("555-9999", list(sid, "orderBy", "name", "orderByWay", "1").getJSONObject(1).getString("Mobile"));
		// deladdr takes the fullid, while saveaddress took the plain id.
		assertTrue(ajax("deladdr", "sessionid", sid, "addressid", carol.getString("fullid"), "foldertype", "personal",
				"folderid", friends).getBoolean("success"));
		assertEquals("Adam Dave", names(list(sid)));

		// The file is read after the delete: the folder is still there, the deleted address is
		// gone.
		String xml = new String(Files.readAllBytes(new File(home, "accounts/example.com/alice/address.xml").toPath()), "UTF-8");
		assertTrue(xml, xml.contains("dave@other.org") && xml.contains("Friends") && !xml.contains("carol@other.org"));
		// the folder goes too
		mailmain("intertype", "ajax", "type", "delAddressFolder", "sessionid", sid, "foldertype", "personal",
				"curfoldertype", "personal", "folderid", friends);
		// Deleting the folder leaves the root with no subfolders.
		assertEquals(0, ajax("getaddresslist", "sessionid", sid, "foldertype", "personal", "folderid", "/")
				.getJSONArray("folderlist").length());
	}

	@Test
	public void senderSavedFromAMailOutlivesALaterDeleteAndEdit() throws Exception {
		// A fresh account, so the book starts empty and index 0 below is the only contact.
		ajax("addUser", "sessionid", login("postmaster", "admin-secret", "root"), "username", "hal", "domain", "example.com",
				"password", "Hal-pw123");
		String sid = login("hal", "Hal-pw123", "example.com");
		assertTrue(ajax("saveaddress", "sessionid", sid, "name", "Old One", "users", "old@far.org").getBoolean("success"));
		String old = list(sid).getJSONObject(0).getString("fullid");
		// The display name in quotes becomes the contact's name.
		ajax("savemailaddr", "sessionid", sid, "mailaddr", "\"Sam Sender\" <sam@far.org>", "selfolderid", "/");
		assertTrue(ajax("deladdr", "sessionid", sid, "addressid", old, "foldertype", "personal").getBoolean("success"));
		ajax("savemailaddr", "sessionid", sid, "mailaddr", "\"Tom Two\" <tom@far.org>", "selfolderid", "/");
		assertTrue(ajax("saveaddress", "sessionid", sid, "name", "New One", "users", "new@far.org").getBoolean("success"));
		// Both contacts saved from mail, one before and one after the delete, survive. So does the
		// later saveaddress, while only Old One is gone.
		assertEquals("New One,Sam Sender,Tom Two", names(list(sid, "orderBy", "name", "orderByWay", "1")));
	}

	@Test
	public void firstPublicAddressOfAFreshHome() throws Exception {
		String sid = login("postmaster", "admin-secret", "root");
		// Saved into the public book by the admin and read back under another user's session.
		assertTrue(ajax("saveaddress", "sessionid", sid, "foldertype", "public", "name", "Help Desk", "users", "help@example.com")
				.getBoolean("success"));
		assertEquals("Help Desk", names(ajax("getaddresslist", "sessionid", login("alice", "alice-secret", "example.com"),
				"foldertype", "public", "folderid", "/").getJSONArray("addresslist")));
	}

	@Test
	public void importCsvAndComposeLookups() throws Exception {
		String sid = login("bob", "bob-secret", "example.com");
		// The header line names the columns. Erin's row puts her in a Work folder; Fred's empty
		// Folder leaves him at the root.
		String csv = "Folder,Name,E-mail Address,Mobile Phone\r\nWork,Erin Ray,erin@far.org,123\r\n,Fred Ray,fred@far.org,456\r\n";
		JSONObject jo = upload("inaddr", sid, "book.csv", csv, "foldertype", "personal", "folderid", "/",
				"inoutformat", "csv", "incharset", "UTF-8", "intype", "add");
		assertTrue(jo.toString(), jo.getBoolean("success"));
		JSONArray ja = list(sid, "orderBy", "name", "orderByWay", "1");
		assertEquals("Erin Ray,Fred Ray", names(ja));
		assertEquals("/Work", ja.getJSONObject(0).getString("parentFullName"));
		// Fred sorts second, so index 1 carries his mobile number.
		assertEquals("456", ja.getJSONObject(1).getString("Mobile"));

		// the book's own XML form, folders included, is read the same way
		String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<addresslist>\n<folder name=\"Club\" id=\"77\">\n"
				+ "<address islist=\"false\"><id>78</id><name>Kim Ray</name><email>kim@far.org</email><mobile>789</mobile></address>\n"
				+ "</folder>\n</addresslist>";
		// Import mode is again "add", so the CSV contacts stay and the XML one is added.
		assertTrue(upload("inaddr", sid, "book.xml", xml, "foldertype", "personal", "folderid", "/", "inoutformat", "xml",
				"incharset", "UTF-8", "intype", "add").getBoolean("success"));
		ja = list(sid, "orderBy", "name", "orderByWay", "1");
		assertEquals("Erin Ray,Fred Ray,Kim Ray", names(ja));
		// Folder and mobile are joined with "|" so one assertion checks both; Kim sorts third.
		assertEquals("/Club|789", ja.getJSONObject(2).getString("parentFullName") + "|" + ja.getJSONObject(2).getString("Mobile"));

		// compose: address search over the book, auto-complete over the search database
		jo = ajax("searchAddress", "sessionid", sid, "search", "erin");
		assertEquals(1, jo.getInt("total"));
		assertEquals("erin@far.org", jo.getJSONArray("items").getJSONObject(0).getString("email"));
		assertTrue(ajax("saveaddress", "sessionid", sid, "name", "Gina Ray", "users", "gina@far.org").getBoolean("success"));
		// ac is read through mailmain and parsed here. The contact saved just before is found by
		// it.
		jo = new JSONObject(mailmain("type", "ac", "sessionid", sid, "key", "gina"));
		assertEquals(1, jo.getJSONArray("items").length());
		assertTrue(jo.toString(), jo.getJSONArray("items").getJSONObject(0).getString("address").contains("gina@far.org"));
		// A key with no match gives an empty list, not a failure.
		assertEquals(0, new JSONObject(mailmain("type", "ac", "sessionid", sid, "key", "nobody")).getJSONArray("items").length());
		// outside addresses written to are counted, local ones left out, most used first
		ajax("addOutsideAddress_hash", "sessionid", sid, "addresses", "\"Hal\" <hal@far.org>;alice@example.com");
		// Trace: the first call stores hal (count 1) and skips the local address. This one adds
		// ivy (1) and raises hal to 2. The key "far" matches both, with hal first.
		ajax("addOutsideAddress_hash", "sessionid", sid, "addresses", "ivy@far.org,hal@far.org");
		JSONArray out = ajax("getOutsideAddress_hash", "sessionid", sid, "key", "far").getJSONArray("items");
		assertEquals(2, out.length());
		assertEquals("hal@far.org|Hal|2", out.getJSONObject(0).getString("address") + "|" + out.getJSONObject(0).getString("name")
				+ "|" + out.getJSONObject(0).getInt("count"));
		// No local address was stored, so its domain finds nothing.
		assertEquals(0, ajax("getOutsideAddress_hash", "sessionid", sid, "key", "example.com").getJSONArray("items").length());
	}

	@Test
	public void mailingListMembersAndSending() throws Exception {
		String sid = login("postmaster", "admin-secret", "root");
		// A list entry is saved with a name and no addresses.
		assertTrue(ajax("saveaddress", "sessionid", sid, "name", "Team", "isList", "true").getBoolean("success"));
		JSONObject team = list(sid).getJSONObject(0);
		assertTrue(team.getBoolean("isList"));
		String id = team.getString("id");
		// A list's address is its quoted name followed by its id in braces, and that form is used
		// as the recipient below.
		assertEquals("\"Team\" {" + id + "}", team.getString("EmailAddress"));

		// members (the list database opens on the app's start thread: wait for it)
		JSONObject jo = null;
		// Up to 40 tries, 250 ms apart (about 10 s). jo starts null so the first call always runs.
		// Emails and names are paired by position.
		for (int i = 0; i < 40 && (jo == null || !jo.getBoolean("success")); i++, Thread.sleep(250))
			jo = ajax("getListAddressList", "sessionid", sid, "addressid", id, "subtype", "add",
					"email", "bob@example.com,carol@other.org", "name", "Bob,Carol", "msgsperpage", "10");
		// The pager counts both members added.
		assertEquals(2, jo.getJSONObject("pager").getInt("total"));
		// search_email keeps only members whose address matches.
		jo = ajax("getListAddressList", "sessionid", sid, "addressid", id, "search_email", "carol", "msgsperpage", "10");
		assertEquals("Carol", jo.getJSONArray("items").getJSONObject(0).getString("name"));
		assertEquals(1, jo.getJSONArray("items").length());

		// mail to the list goes to its members (expanded on a pool thread)
		assertTrue(upload("sendmail", sid, "note.txt", "see you", "to", team.getString("EmailAddress"), "subject", "Team news",
				"htmlbody", "<p>hello team</p>").getBoolean("success"));
		// The spool file appears on another thread, so the directory is polled up to 40 times.
		String spooled = null;
		for (int i = 0; i < 40 && spooled == null; i++, Thread.sleep(250))
			for (File f : new File(home, "spool/local").listFiles()) {
				// ISO-8859-1 maps each byte to one char, so the envelope lines match whatever the
				// body holds.
				String m = new String(Files.readAllBytes(f.toPath()), "ISO-8859-1");
				if (m.contains("Subject: Team news"))
					spooled = m;
			}
		assertTrue(spooled, spooled.startsWith("MAIL FROM: <postmaster@root>\r\n"));
		// The envelope ends at the first blank line. Checking RCPT lines only there keeps any text
		// in the body from counting.
		String rcpt = spooled.substring(0, spooled.indexOf("\r\n\r\n"));
		assertTrue(rcpt, rcpt.contains("RCPT TO: <bob@example.com>") && rcpt.contains("RCPT TO: <carol@other.org>"));
	}
}
