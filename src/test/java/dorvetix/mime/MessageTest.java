/*
 * Tests Message against maildir files built by maildirFile. Each file is a flag byte and a fixed
 * prefix followed by MIME text. OpenProfile reads only the headers and flag, while OpenWhole
 * decodes every part into a temp directory where attachments are stored under RealFileName. The
 * tests check decoded subjects, senders and body text, plus attachment names and contents. They
 * also check the read flag, how a missing file is reported, and the receive date taken from the
 * file name. MailCoder's encoded-word decoding is tested on its own. serverSettings must run
 * first, since decoding relies on MailMain's charset and server temp path.
 */
package dorvetix.mime;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Enumeration;

import org.junit.BeforeClass;
import org.junit.Test;

import dorvetix.util.MailCoder;
import dorvetix.web.MailMain;
import dorvetix.web.ServerConf;

/** Parsing of maildir message files (prefix, MIME tree, transfer encodings, attachments) and header decoding. */
public class MessageTest {

	@BeforeClass
	public static void serverSettings() throws Exception {
		// Each setting is filled only when empty, so values another test or the web app set
		// earlier are kept.
		if (MailMain.s_os == null)
			MailMain.s_os = "ISO-8859-1"; // as web.xml sets server.lang
		if (MailMain.s_config == null) { // decoding works in the server's temp directory
			MailMain.s_config = new ServerConf();
			MailMain.s_config.setServerTempPath(Files.createTempDirectory("servertemp").toString());
		}
	}

	/**
	 * Writes a temp file laid out like a maildir message: the flag byte and four zero bytes, a
	 * fixed block, then the MIME text. Each LF becomes CRLF, and ISO-8859-1 keeps every char to
	 * one byte.
	 */
	private static File maildirFile(byte flag, String mime) throws Exception {
		File f = File.createTempFile("msg", "");
		try (OutputStream out = new FileOutputStream(f)) {
			out.write(new byte[] { flag, 0, 0, 0, 0 });
			out.write("\r\nR\r\n-----\r\n--------\r\n.\r\n".getBytes("ISO-8859-1"));
			out.write(mime.replace("\n", "\r\n").getBytes("ISO-8859-1"));
		}
		return f;
	}

	@Test
	public void headerDecoding() throws Exception {
		assertEquals("\u4f60\u597d", MailCoder.ext_decode_str("=?GB2312?B?xOO6ww==?="));
		// In a Q-encoded word the underscore becomes a space, and =C3=A9 is read as one UTF-8
		// character.
		assertEquals("Caf\u00e9 menu", MailCoder.ext_decode_str("=?UTF-8?Q?Caf=C3=A9_menu?="));
		// Charset and encoding letters match in any case, and the plain text around the encoded
		// word is kept.
		assertEquals("Re: \u4f60\u597d world", MailCoder.ext_decode_str("Re: =?gb2312?b?xOO6ww==?= world"));
		// two encoded words separated only by white space join without the space
		assertEquals("\u4f60\u597d\u4f60\u597d", MailCoder.ext_decode_str("=?GB2312?B?xOO6ww==?= =?GB2312?B?xOO6ww==?="));
		assertEquals("plain text", MailCoder.ext_decode_str("plain text"));
		// m_sAddress holds only the address inside the angle brackets; the encoded display name
		// does not touch it.
		assertEquals("zhang@example.com", MailCoder.ParseMailFullAddress("=?GB2312?B?1cXI/Q==?= <zhang@example.com>").m_sAddress);
	}

	@Test
	public void multipartWithEncodedPartsAndAttachment() throws Exception {
		// Nested multipart message. The quoted-printable soft break, an = at line end, joins "et "
		// to "budget". The attachment name is itself an encoded word.
		File f = maildirFile(Message.FLAG_READ, "From: =?UTF-8?B?Sm9zw6k=?= <jose@example.com>\n"
				+ "To: alice@example.com, \"Bob B\" <bob@example.com>\nSubject: =?UTF-8?Q?R=C3=A9union?= notes\n"
				+ "Date: Tue, 8 Dec 2026 10:00:00 +0000\nMIME-Version: 1.0\n"
				+ "Content-Type: multipart/mixed; boundary=\"outer\"\n\n"
				+ "preamble\n--outer\nContent-Type: multipart/alternative; boundary=inner\n\n"
				+ "--inner\nContent-Type: text/plain; charset=UTF-8\nContent-Transfer-Encoding: quoted-printable\n\n"
				+ "Ordre du jour: caf=C3=A9 et =\nbudget\n"
				+ "--inner\nContent-Type: text/html; charset=UTF-8\nContent-Transfer-Encoding: quoted-printable\n\n"
				+ "<p>Ordre du jour: caf=C3=A9 et =\nbudget</p>\n--inner--\n"
				+ "--outer\nContent-Type: application/octet-stream; name=\"=?UTF-8?B?w6l0w6kudHh0?=\"\n"
				+ "Content-Disposition: attachment; filename=\"=?UTF-8?B?w6l0w6kudHh0?=\"\nContent-Transfer-Encoding: base64\n\n"
				+ "c3VtbWVyIGRhdGE=\n--outer--\n");
		File tmp = Files.createTempDirectory("att").toFile();

		Message profile = new Message(Message.MSG_MAILDIR);
		assertEquals(100, profile.OpenProfile(f.getPath(), false)); // stops at the first attachment
		// The header pass still sees the attachment, and it takes flag 1 from FLAG_READ.
		assertTrue(profile.hasAttach());
		assertEquals(1, profile.m_iMailFlag);
		profile.Close();

		Message msg = new Message(Message.MSG_MAILDIR);
		// OpenWhole returns 0 and decodes the parts into tmp, where each attachment is written
		// under its RealFileName.
		assertEquals(0, msg.OpenWhole(f.getPath(), tmp.getPath()));
		assertEquals("R\u00e9union notes", msg.getSubject());
		assertTrue(msg.getFrom(), msg.getFrom().contains("jose@example.com"));
		assertTrue(msg.getFrom(), msg.getFrom().contains("Jos\u00e9"));
		// The plain text comes back with the soft break removed and the UTF-8 bytes decoded.
		String text = msg.GetShowMsg_Text(tmp.getPath(), 0, false, new StringBuffer());
		assertTrue(text, text.contains("Ordre du jour: caf\u00e9 et budget"));
		MimeAttach att = null;
		// Keeps the last part marked as an attachment; the text and html alternatives are not
		// marked.
		for (Enumeration e = msg.m_hsMimeAttach.elements(); e.hasMoreElements();) {
			MimeAttach a = (MimeAttach) e.nextElement();
			if (a.IsAttachment)
				att = a;
		}
		assertNotNull(att);
		assertEquals("\u00e9t\u00e9.txt", att.FileName);
		assertEquals("txt", att.FileExt);
		// The base64 body is decoded into the stored file.
		assertEquals("summer data", new String(Files.readAllBytes(new File(tmp, att.RealFileName).toPath()), "US-ASCII"));
		msg.Close();
	}

	@Test
	public void unreadPlainMessageAndBrokenFiles() throws Exception {
		File f = maildirFile(Message.FLAG_UNREAD, "Subject: no mime headers\n\nline one\n");
		Message msg = new Message(Message.MSG_MAILDIR);
		assertEquals(0, msg.OpenProfile(f.getPath(), false));
		// FLAG_UNREAD gives mail flag 0. A message without MIME headers still yields its subject
		// and no attachment.
		assertEquals(0, msg.m_iMailFlag);
		assertFalse(msg.hasAttach());
		assertEquals("no mime headers", msg.getSubject());
		msg.Close();
		// A path that does not exist makes OpenProfile return -1 rather than throw.
		assertEquals(-1, new Message(Message.MSG_MAILDIR).OpenProfile(new File(f.getPath() + ".gone").getPath(), true));
	}

	@Test
	public void twoAttachmentsWithTheSameNameKeepTheirOwnContent() throws Exception {
		// Two attachments share the name notes.txt. The set below holds both drafts only if each
		// was stored in a file of its own.
		File f = maildirFile(Message.FLAG_READ, "Subject: twice\nMIME-Version: 1.0\n"
				+ "Content-Type: multipart/mixed; boundary=\"b\"\n\n"
				+ "--b\nContent-Type: text/plain\n\nsee attached\n"
				+ "--b\nContent-Type: text/plain; name=\"notes.txt\"\nContent-Disposition: attachment; filename=\"notes.txt\"\n\n"
				+ "first draft\n"
				+ "--b\nContent-Type: text/plain; name=\"notes.txt\"\nContent-Disposition: attachment; filename=\"notes.txt\"\n\n"
				+ "second draft\n--b--\n");
		File tmp = Files.createTempDirectory("att").toFile();
		Message msg = new Message(Message.MSG_MAILDIR);
		assertEquals(0, msg.OpenWhole(f.getPath(), tmp.getPath()));
		java.util.Set<String> contents = new java.util.HashSet<String>();
		for (Enumeration e = msg.m_hsMimeAttach.elements(); e.hasMoreElements();) {
			MimeAttach a = (MimeAttach) e.nextElement();
			if (a.IsAttachment)
				contents.add(new String(Files.readAllBytes(new File(tmp, a.RealFileName).toPath()), "US-ASCII").trim());
		}
		msg.Close();
		assertEquals(new java.util.HashSet<String>(java.util.Arrays.asList("first draft", "second draft")), contents);
	}

	@Test
	public void fileNameInRfc2231ContinuationsIsJoined() throws Exception {
		// RFC 2231 continuations: filename*0* carries the charset UTF-8, an empty language and %20
		// for a space, and filename*1* adds the rest in order.
		File f = maildirFile(Message.FLAG_READ, "Subject: report\nMIME-Version: 1.0\n"
				+ "Content-Type: multipart/mixed; boundary=\"b\"\n\n"
				+ "--b\nContent-Type: text/plain\n\nsee attached\n"
				+ "--b\nContent-Type: application/octet-stream\n"
				+ "Content-Disposition: attachment; filename*0*=UTF-8''quarterly%20; filename*1*=report.pdf\n\n"
				+ "data\n--b--\n");
		File tmp = Files.createTempDirectory("att").toFile();
		Message msg = new Message(Message.MSG_MAILDIR);
		assertEquals(0, msg.OpenWhole(f.getPath(), tmp.getPath()));
		MimeAttach att = null;
		for (Enumeration e = msg.m_hsMimeAttach.elements(); e.hasMoreElements();) {
			MimeAttach a = (MimeAttach) e.nextElement();
			if (a.IsAttachment)
				att = a;
		}
		msg.Close();
		assertNotNull(att);
		assertEquals("quarterly report.pdf", att.FileName);
	}

	@Test
	public void receiveDateComesFromTheMillisecondsInTheFileName() throws Exception {
		File dir = Files.createTempDirectory("cur").toFile();
		// The name starts with 1500000000000 ms. The last-modified time is set to 1600000000000,
		// so the assert tells the two sources apart.
		File f = new File(dir, "1500000000000.42.wm");
		assertTrue(maildirFile(Message.FLAG_READ, "Subject: dated\n\nbody\n").renameTo(f));
		f.setLastModified(1600000000000L);
		Message msg = new Message(Message.MSG_MAILDIR);
		assertEquals(0, msg.OpenProfile(f.getPath(), false));
		assertEquals(1500000000000L, msg.m_ReceviceDate.getTime());
		msg.Close();
	}
}
