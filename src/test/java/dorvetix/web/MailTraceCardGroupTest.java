package dorvetix.web;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

import dorvetix.greetingcard.GreetingCard;

/** Mail trace of alice's sent mail, greeting cards and group-send lists, through MailMain. */
public class MailTraceCardGroupTest extends MailTestSupport {
	/**
	 * Alice's session, shared by the tests in this class.
	 */
	static String sid;

	@BeforeClass
	public static void signIn() throws Exception {
		sid = login("alice", "alice-secret", "example.com");
	}

	@Test
	public void traceOfSentMail() throws Exception {
		// lines of <user>/trace/trace.log as the transfer agent writes them: type, message id, time (s), from, to, subject
		File dir = new File(home, "accounts/example.com/alice/trace");
		dir.mkdirs();
		// Five lines for one message to two recipients: bob gets types 1, 2, 4 and carol gets 1,
		// 3. The times are 60 s and then 100 s after the first.
		Files.write(new File(dir, "trace.log").toPath(), ("1\t<t1@example.com>\t1796637600\talice@example.com\tbob@example.com\tReport\n"
				+ "1\t<t1@example.com>\t1796637600\talice@example.com\tcarol@other.example\tReport\n"
				+ "2\t<t1@example.com>\t1796637660\talice@example.com\tbob@example.com\tReport\n"
				+ "4\t<t1@example.com>\t1796637700\talice@example.com\tbob@example.com\tReport\n"
				+ "3\t<t1@example.com>\t1796637700\talice@example.com\tcarol@other.example\tReport\n").getBytes("UTF-8"));
		JSONObject jo = ajax("mailTraceStatus", "sessionid", sid, "perPage", "10");
		JSONArray items = jo.getJSONArray("items");
		// One item, because all lines share one message id.
		assertEquals(jo.toString(), 1, items.length());
		assertEquals("Report", items.getJSONObject(0).getString("subject"));
		// Two recipients, though bob has three lines.
		assertEquals("2", items.getJSONObject(0).get("rcptnum").toString());
		// The detail is the message id without its angle brackets, and it is the key the detail
		// query below takes.
		assertEquals("t1@example.com", items.getJSONObject(0).getString("detail"));

		jo = ajax("mailTraceDetail", "sessionid", sid, "messageid", "t1@example.com");
		JSONArray d = jo.getJSONArray("items");
		assertEquals(2, d.length());
		// One row for each recipient, carrying the type of that recipient's last line.
		JSONObject bob = find(d, "to", "bob@example.com"), carol = find(d, "to", "carol@other.example");
		assertEquals(4, bob.getInt("type")); // read
		// The first name comes from bob's profile, not from the trace line.
		assertEquals("Bob", bob.getString("first_name"));
		assertEquals(3, carol.getInt("type")); // failed
		// Both last lines have the same time, yet the read values differ between the read and the
		// failed recipient.
		assertFalse(bob.getString("read").equals(carol.getString("read")));
	}

	@Test
	public void greetingCard() throws Exception {
		File cards = new File(home, "greetingcard");
		cards.mkdirs();
		// Only the PNG signature bytes; the file need only exist to be listed as a card.
		Files.write(new File(cards, "spring.png").toPath(), new byte[] { (byte) 0x89, 'P', 'N', 'G' });
		// This must run after the file is written, or the card is not known.
		GreetingCard.init(); // the cards are read at start
		// An unknown card id is refused, and nothing is spooled, as the count of 1 below shows.
		assertEquals("info.cardnotexist", ajax("sendgreetingcard", "sessionid", sid, "cardid", "nosuch.png",
				"to", "bob@example.com", "subject", "Hi").getString("infokey"));
		JSONObject jo = ajax("sendgreetingcard", "sessionid", sid, "cardid", "spring.png", "cardtext", "Happy spring & more",
				"to", "bob@example.com", "subject", "Spring card");
		assertTrue(jo.toString(), jo.getBoolean("success"));
		List<File> spooled = filesWith(new File(home, "spool/local"), "Subject: Spring card");
		assertEquals(1, spooled.size());
		String body = htmlPart(spooled.get(0));
		// The link to the card and the card text appear HTML-escaped in the body: "&" becomes
		// "&amp;".
		assertTrue(body, body.contains("type=viewcard&amp;cardid=spring.png"));
		assertTrue(body, body.contains("Happy spring &amp; more"));
	}

	@Test
	public void groupSendLists() throws Exception {
		// Alice has no group-send right.
		assertEquals("info.noright", ajax("listgroupsend", "sessionid", sid).getString("infokey"));
		// the administrator lets bob send to groups
		String admin = login("postmaster", "admin-secret", "root");
		assertTrue(ajax("msaveuser", "sessionid", admin, "username", "bob", "domain", "example.com", "enable_groupsend", "true")
				.getBoolean("success"));
		// This local session shadows the class field and belongs to bob.
		String sid = login("bob", "bob-secret", "example.com");
		assertEquals("info.nameempty", ajax("savegroupsend", "sessionid", sid, "name", "", "addresses", "a@x.example").getString("infokey"));
		// Addresses may be split by a comma with a space, or by a newline. They are stored joined
		// by ";" without spaces, as the check below shows.
		assertTrue(ajax("savegroupsend", "sessionid", sid, "name", "Team", "addresses", "bob@example.com, carol@example.com\nd@example.com")
				.getBoolean("success"));
		JSONArray l = ajax("listgroupsend", "sessionid", sid).getJSONArray("groupsendlist");
		assertEquals(1, l.length());
		String id = l.getJSONObject(0).getString("id");
		JSONObject g = ajax("getgroupsend", "sessionid", sid, "id", id).getJSONObject("groupsend");
		assertEquals("bob@example.com;carol@example.com;d@example.com", g.getString("addresses"));
		// op "del" with an id deletes that list, leaving none.
		assertTrue(ajax("savegroupsend", "sessionid", sid, "id", id, "op", "del").getBoolean("success"));
		assertEquals(0, ajax("listgroupsend", "sessionid", sid).getJSONArray("groupsendlist").length());
	}
}
