/*
 * Drives the approval commands through the web app's ajax entry. Messages are written into a
 * user's approve directory; one is approved and lands in the local spool, and one is rejected and
 * is removed. The trace list then shows both, with the later action first. A second test checks
 * that a user cannot act on another user's box, even through a relative path, and that an unknown
 * session is refused.
 */
package dorvetix.approve;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONArray;
import org.junit.Test;

import dorvetix.test.WebAppTestSupport;

/** Mail waiting in alice's approval box, approved into the local spool or rejected, through MailMain. */
public class ApproveWebTest extends WebAppTestSupport {

	/**
	 * Writes a waiting message as envelope lines followed by headers, using the message id as both
	 * the file name and the Subject so later checks can find it in the spool.
	 */
	static File waiting(String msgid) throws Exception {
		File box = new File(home, "accounts/example.com/alice/approve");
		box.mkdirs();
		File f = new File(box, msgid);
		Files.write(f.toPath(), ("MAIL FROM: <bob@example.com>\r\nRCPT TO: <carol@other.org>\r\n\r\nSubject: " + msgid + "\r\n\r\nx\r\n")
				.getBytes("ISO-8859-1"));
		return f;
	}

	@Test
	public void approveRejectAndTrace() throws Exception {
		File a1 = waiting("a1"), a2 = waiting("a2");
		String sid = login("alice", "alice-secret", "example.com");
		// Approving moves the message: the file leaves the box and the same text appears under
		// spool/local.
		assertTrue(ajax("approve", "sessionid", sid, "msgid", "a1", "notes", "ok to send").getBoolean("success"));
		assertFalse(a1.exists());
		assertTrue(new String(Files.readAllBytes(new File(home, "spool/local/a1").toPath()), "ISO-8859-1").contains("Subject: a1"));
		assertTrue(ajax("approvereject", "sessionid", sid, "msgid", "a2").getBoolean("success"));
		assertFalse(a2.exists());
		assertFalse(new File(home, "spool/local/a2").exists());

		JSONArray trace = ajax("approveTraceList", "sessionid", sid).getJSONArray("list");
		assertEquals(2, trace.length());
		assertEquals("a2", trace.getJSONObject(0).getString("msgid"));
		assertEquals(ApproveRecord.Status_reject, trace.getJSONObject(0).getInt("status"));
		assertEquals("ok to send", trace.getJSONObject(1).getString("notes"));
		assertEquals("alice@example.com", trace.getJSONObject(1).getString("approveadmin"));
	}

	@Test
	public void onlyMailOfTheOwnBoxIsTaken() throws Exception {
		File a3 = waiting("a3");
		new File(home, "accounts/example.com/bob/approve").mkdirs();
		String bob = login("bob", "bob-secret", "example.com");
		// bob has no such mail, and a path is no message id
		assertEquals("info.ajax.fail", ajax("approve", "sessionid", bob, "msgid", "a3").getString("infokey"));
		assertEquals("info.ajax.fail", ajax("approve", "sessionid", bob, "msgid", "../../alice/approve/a3").getString("infokey"));
		// Both refused attempts leave alice's file in place.
		assertTrue(a3.exists());
		// An unknown session id gets info.nologin instead of info.ajax.fail.
		assertEquals("info.nologin", ajax("approve", "sessionid", "none", "msgid", "a3").getString("infokey"));
	}
}
