package dorvetix.ui.zk;

import java.io.File;
import java.io.IOException;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.BeforeClass;

import ixletec.ServerWebTestSupport;

/**
 * A ZK 3.6 client over HTTP for the richlet MainPage: the page after a webmail login (the HttpSession
 * cookie kept by a CookieManager), and events sent to ZK's update servlet as the browser sends them
 * (cmd.i, uuid.i, data.i); each answer is ZK's &lt;rs&gt; XML with the HTML of the changed components.
 */
public abstract class ZkTestSupport extends ServerWebTestSupport {
	/**
	 * Desktop id of the page opened last. Every later au call posts it, so only one page is driven
	 * at a time.
	 */
	static String dtid;

	@BeforeClass
	public static void cookies() {
		// With a default CookieManager, HttpURLConnection carries the login's session cookie into
		// the page and AU requests. It must be set before the first request.
		CookieHandler.setDefault(new CookieManager());
	}

	static String get(String path) throws IOException {
		return body((HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection());
	}

	/** Logs the user in and GETs the richlet page; keeps its desktop id. */
	static String open(String uid, String pwd) throws IOException {
		login(uid, pwd, "example.com");
		String page = get("/tmweb/zk/main");
		Matcher m = Pattern.compile("z\\.dtid=\"([^\"]+)\"").matcher(page);
		// Stays null when the page has no z.dtid; au then posts "dtid=null".
		dtid = m.find() ? m.group(1) : null;
		return page;
	}

	/** Sends the AU commands (command, uuid, data triples) in one request; data with '\n' are several values. */
	static String au(String... cmds) throws IOException {
		StringBuilder sb = new StringBuilder("dtid=" + dtid);
		// Arguments are read as triples and a trailing incomplete triple is ignored. Six arguments
		// give cmd.0 and cmd.1.
		for (int i = 0; i + 2 < cmds.length; i += 3) {
			int j = i / 3;
			// Command and uuid go unencoded; only the data values are URL-encoded.
			sb.append("&cmd.").append(j).append('=').append(cmds[i]).append("&uuid.").append(j).append('=').append(cmds[i + 1]);
			// The -1 limit keeps empty parts: "" sends one empty data value, and "a\n" sends "a"
			// and "".
			for (String d : cmds[i + 2].split("\n", -1))
				sb.append("&data.").append(j).append('=').append(URLEncoder.encode(d, "UTF-8"));
		}
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/tmweb/zkau").openConnection();
		c.setRequestMethod("POST");
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
		c.getOutputStream().write(sb.toString().getBytes("UTF-8"));
		return body(c);
	}

	/** The uuid of the last component of the ZK type (z.type's last part, e.g. Lic, Lit, Menuit2) before the text. */
	static String uuid(String html, String text, String type) {
		int at = html.indexOf(text);
		if (at < 0)
			throw new AssertionError("no " + text + " in " + html);
		String found = null;
		// Only tags before the text are scanned, and the last match wins, so the nearest preceding
		// component of the type is taken.
		Matcher m = Pattern.compile("<[^>]*>").matcher(html.substring(0, at));
		while (m.find()) {
			// The type must be the whole last dotted part of z.type, so "Lit" does not match a
			// longer type name. It is used as a regex, not quoted.
			Matcher t = Pattern.compile("z\\.type=\"(?:[\\w]+\\.)*" + type + "\"").matcher(m.group());
			// Ids holding '!' are left out, so only component ids are returned.
			Matcher id = Pattern.compile("\\sid=\"(z_[^\"!]+)\"").matcher(m.group());
			if (t.find() && id.find())
				found = id.group(1);
		}
		if (found == null)
			throw new AssertionError("no " + type + " before " + text);
		return found;
	}

	/** The uuid of the first component of the ZK type after the text (e.g. the Txbox of a labelled grid row). */
	static String after(String html, String text, String type) {
		int at = html.indexOf(text);
		if (at < 0)
			throw new AssertionError("no " + text + " in " + html);
		Matcher m = Pattern.compile("<[^>]*\\sz\\.type=\"(?:\\w+\\.)*" + type + "\"[^>]*>|<[^>]*\\sid=\"z_[^\"!]+\"[^>]*\\sz\\.type=\"(?:\\w+\\.)*" + type + "\"[^>]*>").matcher(html);
		// find(at) resets the matcher and starts at at. A tag without an id is skipped by resuming
		// at its end.
		while (m.find(at)) {
			Matcher id = Pattern.compile("\\sid=\"(z_[^\"!]+)\"").matcher(m.group());
			if (id.find())
				return id.group(1);
			at = m.end();
		}
		throw new AssertionError("no " + type + " after " + text);
	}

	/** An attribute of the component's tag (e.g. a tree row's z.pitem, its Treeitem, and z.rid, its Tree). */
	static String attr(String html, String uuid, String name) {
		// The uuid is put into the regex unquoted.
		Matcher m = Pattern.compile("<[^>]*\\sid=\"" + uuid + "\"[^>]*>").matcher(html);
		if (!m.find())
			throw new AssertionError("no " + uuid);
		Matcher a = Pattern.compile("\\s" + Pattern.quote(name) + "=\"([^\"]*)\"").matcher(m.group());
		// Null when the tag lacks the attribute.
		return a.find() ? a.group(1) : null;
	}

	static String click(String html, String text, String type) throws IOException {
		return au("onClick", uuid(html, text, type), "");
	}

	/** Clicks the OK button of the message box in the answer (the event that showed it goes on). */
	static String ok(String rs) throws IOException {
		// The angle brackets limit the match to a button whose whole label is OK.
		return click(rs, ">OK<", "Button");
	}

	static String read(File f) throws IOException {
		return new String(Files.readAllBytes(f.toPath()), "UTF-8");
	}

	/** Whether a file below the directory contains the text. */
	static boolean found(File dir, String text) throws IOException {
		File[] fs = dir.listFiles();
		// listFiles gives null for a missing directory, which counts as not found.
		for (int i = 0; fs != null && i < fs.length; i++)
			if (fs[i].isDirectory() ? found(fs[i], text) : read(fs[i]).contains(text))
				return true;
		return false;
	}

	static File user(String uid, String path) {
		return new File(home, "accounts/example.com/" + uid + "/" + path);
	}

	/** Writes a message into the user's Maildir folder as the delivery code does (unread). */
	static File deliver(String uid, String folder, String msgid, String subject, String body) throws IOException {
		File f = user(uid, "Maildir/" + folder + "/" + msgid);
		// ISO-8859-1 writes each char below 256 as one byte, so the prefix before the headers is
		// stored unchanged.
		Files.write(f.toPath(), ("N\0\0\0\0\r\nR\r\n-----\r\n--------\r\n.\r\nFrom: Bob <bob@example.com>\r\nTo: " + uid
				+ "@example.com\r\nSubject: " + subject + "\r\nDate: Mon, 7 Dec 2026 10:00:00 +0000\r\n\r\n" + body + "\r\n")
						.getBytes("ISO-8859-1"));
		return f;
	}
}
