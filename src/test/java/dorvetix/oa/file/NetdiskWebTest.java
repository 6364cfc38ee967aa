/*
 * Drives the web app's netdisk end to end over HTTP: folders, uploads, listings, copy, move and
 * delete, quotas, sharing, download links, and large files with their expiry. The class setup
 * shrinks alice's quotas once, before any test runs, by rewriting her module.xml. The upload
 * helpers build a multipart body by hand and post it, while files, folders and get wrap the
 * listing and download calls. All tests share one home directory and server through
 * WebAppTestSupport. Files one test leaves behind stay visible to the others, so several checks
 * look entries up by name or recount them.
 */
package dorvetix.oa.file;

import static org.junit.Assert.*;

import java.io.File;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

import dorvetix.test.WebAppTestSupport;

public class NetdiskWebTest extends WebAppTestSupport {

	@BeforeClass
	public static void quota() throws Exception {
		// alice may keep 1 MB in her netdisk, uploads up to 1 MB each
		File module = new File(home, "accounts/example.com/alice/module.xml");
		// The module file is read and written whole as UTF-8 text, so the two replacements change
		// only the limit numbers and keep every other setting.
		String xml = new String(Files.readAllBytes(module.toPath()), "UTF-8");
		// Only the digits right after each opening tag are replaced, so "<fm_size>100</fm_size>"
		// becomes "<fm_size>1</fm_size>". A tag written with spaces or attributes would not match
		// and would keep its old value.
		Files.write(module.toPath(), xml.replaceAll("<fm_size>\\d+", "<fm_size>1").replaceAll("<fm_upload_size>\\d+", "<fm_upload_size>1").getBytes("UTF-8"));
	}

	/** A multipart upload to MailMain (ajax type in the query string, the form fields and one file in the body). */
	static String upload(String type, String sid, String fileName, byte[] data, String... fields) throws Exception {
		// The session id goes into the query string and not the form body, so the server sees it
		// before it parses the multipart content.
		return upload(type + "&sessionid=" + sid, fileName, data, fields);
	}

	/** query: the ajax type and the other URL parameters. */
	static String upload(String query, String fileName, byte[] data, String... fields) throws Exception {
		// The nanosecond stamp gives a boundary that the small test payloads do not contain. If it
		// appeared inside the data, the body would split in the wrong place.
		String boundary = "----b" + System.nanoTime();
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/tmweb/mailmain?intertype=ajax&type=" + query)
				.openConnection();
		c.setRequestMethod("POST");
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
		try (OutputStream out = c.getOutputStream()) {
			// Fields are read as name/value pairs. The condition i + 1 < length drops a trailing
			// name with no value, so a 3-element array writes one field only.
			for (int i = 0; i + 1 < fields.length; i += 2)
				out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + fields[i] + "\"\r\n\r\n" + fields[i + 1] + "\r\n")
						.getBytes("UTF-8"));
			// The file part is always named file1 and sent as application/octet-stream, whatever
			// the file name.
			out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"file1\"; filename=\"" + fileName
					+ "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes("UTF-8"));
			// The data bytes are written raw, with no encoding, so binary arrays of zeros and
			// CRLFs inside text reach the server unchanged.
			out.write(data);
			// The CRLF before the closing delimiter ends the file part. The trailing "--" marks
			// the end of the whole multipart body.
			out.write(("\r\n--" + boundary + "--\r\n").getBytes("UTF-8"));
		}
		// The response is read only after the try block has closed the output stream, which
		// completes the request.
		return body(c);
	}

	static JSONArray files(String sid, String curpath) throws Exception {
		return ajax("getfilelist", "sessionid", sid, "curpath", curpath).getJSONArray("files");
	}

	static JSONArray folders(String sid, String pathtype, String curpath) throws Exception {
		return ajax("getNetdiskFolderTree", "sessionid", sid, "pathtype", pathtype, "curpath", curpath).getJSONArray("folderList");
	}

	/** GETs a link of a file list (a relative one from /tmweb/mailmain, as a browser takes it): the download's name, a newline, the body. */
	static String get(String link) throws Exception {
		// Resolving the link against the servlet path works as a browser does. A relative link
		// from a file list resolves next to mailmain, while an absolute one replaces the path.
		HttpURLConnection c = (HttpURLConnection) new URL(new URL("http://127.0.0.1:" + port + "/tmweb/mailmain"), link).openConnection();
		// getHeaderField returns null when the header is missing, so the result then starts with
		// the text "null" instead of failing.
		return c.getHeaderField("Content-Disposition") + "\n" + body(c);
	}

	@Test
	public void downloadsThroughTheLinks() throws Exception {
		String sid = login("alice", "alice-secret", "example.com");
		// Each test makes its own folder and uses the fullid the server returns as curpath,
		// keeping its files apart from other tests' files in the same root.
		String dir = ajax("file_addpath", "sessionid", sid, "curpath", "/", "addpathname", "Links").getJSONObject("newpath").getString("fullid");
		upload("file_upload", sid, "one.txt", "first file".getBytes("UTF-8"), "curpath", dir);
		upload("file_upload", sid, "two.txt", "second\r\nfile".getBytes("UTF-8"), "curpath", dir);
		JSONArray fs = files(sid, dir);
		assertEquals(2, fs.length());
		for (Object o : fs) {
			String name = ((JSONObject) o).getString("name"), link = ((JSONObject) o).getString("openUrl");
			// The expected header carries both the plain filename and the UTF-8 filename* form.
			// The names here are ASCII, so both hold the same text.
			assertEquals("attachment; filename=\"" + name + "\"; filename*=UTF-8''" + name + "\n" + (name.equals("one.txt") ? "first file"
					: "second\r\nfile"), get(link));
			// Putting "none" in place of the session id turns the same link into an
			// unauthenticated request.
			assertTrue(get(link.replace(sid, "none")).contains("not signed in"));
		}
		// an open folder's files download without a session; a wrong file id answers the error
		ajax("file_setpathopen", "sessionid", sid, "curpath", dir, "open", "true");
		// Once the folder is marked open, its list hands out a public link type that carries no
		// session id.
		String link = files(sid, dir).getJSONObject(0).getString("openUrl");
		assertTrue(link, link.contains("type=file_gf_public") && !link.contains("sessionid"));
		// (?s) lets .* cross the newline after the header. Either file may come first in the list,
		// so both bodies are accepted.
		assertTrue(get(link).matches("(?s).*\n(first file|second\r\nfile)"));
		// Replacing the id through the word-character run keeps the rest of the link intact.
		assertTrue(get(link.replaceAll("fileid=\\w+", "fileid=nosuch")).contains("info.filenotexist"));

		upload("largeFileUpload", sid, "clip.bin", "large file".getBytes("UTF-8"));
		// The list is read before the download, so its count is still the old one. The value is
		// checked on a fresh list after the get.
		JSONObject lf = ajax("getLargeFileList", "sessionid", sid, "limit", "50").getJSONArray("files").getJSONObject(0);
		assertTrue(get(lf.getString("downloadurl")).endsWith("''clip.bin\nlarge file"));
		// The single get two lines up raised the count to 1.
		assertEquals(1, ajax("getLargeFileList", "sessionid", sid, "limit", "50").getJSONArray("files").getJSONObject(0).getInt("downloadcount"));
		assertTrue(get(lf.getString("downloadurl").replaceAll("fileid=\\w+", "fileid=nosuch")).contains("info.filenotexist"));
	}

	@Test
	public void uploadListFoldersMoveCopyDelete() throws Exception {
		String sid = login("alice", "alice-secret", "example.com");
		String work = ajax("file_addpath", "sessionid", sid, "curpath", "/", "addpathname", "Work").getJSONObject("newpath").getString("fullid");
		// A second folder with the same name in the same parent is refused with an info key and is
		// not renamed.
		assertEquals("info.addfileexistpathname", ajax("file_addpath", "sessionid", sid, "curpath", "/", "addpathname", "Work").getString("infokey"));
		String docs = ajax("file_addpath", "sessionid", sid, "curpath", work, "addpathname", "Docs").getJSONObject("newpath").getString("fullid");
		assertEquals("Docs", folders(sid, "personal", work).getJSONObject(0).getString("foldername"));

		assertEquals("info.fileuploadsus", new JSONObject(upload("file_upload", sid, "hello.txt", "hello netdisk".getBytes("UTF-8"),
				"curpath", work)).getString("infokey"));
		JSONObject f = files(sid, work).getJSONObject(0);
		assertEquals("hello.txt", f.getString("name"));
		// The length is the byte count of "hello netdisk": 5 + 1 + 7 = 13.
		assertEquals("13", f.getString("length"));
		String id = f.getString("id");
		// On disk a file sits under file/root, then the folder fullid without its leading slash,
		// then the file id, so the fullid's "/" maps to a directory.
		assertEquals("hello netdisk", new String(Files.readAllBytes(new File(home, "accounts/example.com/alice/file/root/" + work.substring(1)
				+ "/" + id).toPath()), "UTF-8"));

		assertTrue(ajax("file_copy", "sessionid", sid, "ids", id, "srcPath", work, "srcPathType", "personal", "targetPath", docs,
				"targetPathType", "personal").getBoolean("success"));
		assertEquals("hello.txt", files(sid, docs).getJSONObject(0).getString("name"));
		// A copy leaves the source in place, which is why Work still holds one file.
		assertEquals(1, files(sid, work).length());
		assertTrue(ajax("file_delfile", "sessionid", sid, "curpath", docs, "fileid", files(sid, docs).getJSONObject(0).getString("id"))
				.getBoolean("success"));
		assertEquals(0, files(sid, docs).length());

		assertTrue(ajax("file_move", "sessionid", sid, "ids", id, "srcPath", work, "srcPathType", "personal", "targetPath", docs,
				"targetPathType", "personal").getBoolean("success"));
		assertEquals(0, files(sid, work).length());
		assertEquals("hello.txt", files(sid, docs).getJSONObject(0).getString("name"));

		// Work still holds Docs and the moved file at this point, so removing the folder removes
		// its subfolder too.
		assertTrue(ajax("file_delpath", "sessionid", sid, "curpath", work).getBoolean("success"));
		assertFalse(folders(sid, "personal", "/").toString().contains("Work"));
		assertEquals("info.nologin", ajax("getfilelist", "sessionid", "none").getString("infokey"));
	}

	@Test
	public void quotaAndShare() throws Exception {
		String sid = login("alice", "alice-secret", "example.com");
		// one upload may not pass 1 MB, all files together neither
		assertEquals("info.fmextenduploadsize", new JSONObject(upload("file_upload", sid, "big.bin", new byte[1100 * 1024], "curpath", "/"))
				.getString("infokey"));
		// The used figure is read before the accepted upload to show that a successful upload
		// changes it.
		String used = ajax("getNetdiskUsedSpace", "sessionid", sid).getJSONObject("usedSpace").getString("used");
		assertEquals("info.fileuploadsus", new JSONObject(upload("file_upload", sid, "a.bin", new byte[600 * 1024], "curpath", "/"))
				.getString("infokey"));
		// 600 KB already stored plus 600 KB more makes 1200 KB, over the 1024 KB total, so only
		// the second upload is refused.
		assertEquals("info.fmnospace", new JSONObject(upload("file_upload", sid, "b.bin", new byte[600 * 1024], "curpath", "/"))
				.getString("infokey"));
		assertNotEquals(used, ajax("getNetdiskUsedSpace", "sessionid", sid).getJSONObject("usedSpace").getString("used"));

		// a folder shared with bob shows in his shared netdisk
		String team = ajax("file_addpath", "sessionid", sid, "curpath", "/", "addpathname", "Team").getJSONObject("newpath").getString("fullid");
		assertTrue(ajax("setNetdiskShare", "sessionid", sid, "folderid", team, "share", "bob@example.com").getBoolean("success"));
		String bob = login("bob", "bob-secret", "example.com");
		// The share root lists one entry per owner, whose fullid is "/" followed by the owner's
		// account. The owner's folders sit under that entry.
		JSONObject owner = folders(bob, "share", "/").getJSONObject(0);
		assertEquals("/alice@example.com", owner.getString("fullid"));
		assertEquals("Team", folders(bob, "share", owner.getString("fullid")).getJSONObject(0).getString("foldername"));
		// A fresh session for alice shows that what she shares does not appear in her own shared
		// netdisk.
		assertEquals(0, folders(login("alice", "alice-secret", "example.com"), "share", "/").length());
	}

	@Test
	public void usedSpaceOverTwoGigabytes() throws Exception {
		String sid = login("bob", "bob-secret", "example.com");
		// 3 GB in bob's netdisk (a sparse file), over his 10 MB
		File big = new File(home, "accounts/example.com/bob/file/root/big.bin");
		try (RandomAccessFile raf = new RandomAccessFile(big, "rw")) {
			// 3L << 30 is 3 × 2^30 = 3221225472 bytes, past Integer.MAX_VALUE (2147483647).
			// setLength extends the file without writing its bytes.
			raf.setLength(3L << 30);
		}
		try {
			assertEquals("info.fmnospace", new JSONObject(upload("file_upload", sid, "small.txt", "small".getBytes("UTF-8"), "curpath", "/"))
					.getString("infokey"));
			// 3221225472 bytes divided by 1048576 gives 3072, shown with an M suffix.
			assertEquals("3072M", ajax("getNetdiskUsedSpace", "sessionid", sid).getJSONObject("usedSpace")
					.getString("used"));
		} finally {
			// The delete in finally frees bob's space even when an assertion fails, so later tests
			// that upload as bob are not refused.
			big.delete();
		}
	}

	@Test
	public void largeFilesUploadListExpire() throws Exception {
		String sid = login("bob", "bob-secret", "example.com");
		// Large files keep their own store and limits, so 2000 KB is accepted although it is far
		// above the netdisk upload limit.
		assertEquals("info.fileuploadsus", new JSONObject(upload("largeFileUpload", sid, "video.bin", new byte[2000 * 1024])).getString("infokey"));
		JSONObject lf = ajax("getLargeFileList", "sessionid", sid, "limit", "50").getJSONArray("files").getJSONObject(0);
		assertEquals("video.bin", lf.getString("name"));
		assertTrue(new File(home, "accounts/example.com/bob/largefile/files/" + lf.getString("id")).isFile());
		assertTrue(ajax("largeFileDel", "sessionid", sid, "fileid", lf.getString("id")).getBoolean("success"));
		assertEquals(0, ajax("getLargeFileList", "sessionid", sid, "limit", "50").getJSONArray("files").length());

		// expiry: with a validity of 0 days the nightly job removes the file
		int days = dorvetix.web.ServerConf.I_WM_LARGEFILE_INTERVAL;
		// The interval is a static field shared by the whole server. The finally block restores it
		// so other tests keep the configured validity.
		dorvetix.web.ServerConf.I_WM_LARGEFILE_INTERVAL = 0;
		try {
			upload("largeFileUpload", sid, "old.bin", new byte[10]);
			// The short sleep makes the job's current time later than the upload time, so a
			// validity of zero days has passed.
			Thread.sleep(5);
			// The job runs directly in the test thread, so its deletions are done before the next
			// line.
			new dorvetix.job.LargeFileDelete().run();
		} finally {
			dorvetix.web.ServerConf.I_WM_LARGEFILE_INTERVAL = days;
		}
		assertEquals(0, ajax("getLargeFileList", "sessionid", sid, "limit", "50").getJSONArray("files").length());
		// The store directory is empty, so the earlier deletion removed video.bin's file as well
		// as its list entry.
		assertEquals(0, new File(home, "accounts/example.com/bob/largefile/files").list().length);
	}

	@Test
	public void largeFileListWithoutLimit() throws Exception {
		String sid = login("postmaster", "admin-secret", "root");
		upload("largeFileUpload", sid, "nolimit.bin", new byte[10]);
		// Without a limit parameter the list still returns the entries, here the single file
		// postmaster uploaded.
		JSONArray lfs = ajax("getLargeFileList", "sessionid", sid).getJSONArray("files");
		assertEquals(1, lfs.length());
		assertEquals("nolimit.bin", lfs.getJSONObject(0).getString("name"));
	}

	@Test
	public void publicAndDomainFilesAndShareLink() throws Exception {
		String alice = login("alice", "alice-secret", "example.com");
		String bob = login("bob", "bob-secret", "example.com");
		// The netdisktype parameter is put in the query string, next to the type, and selects the
		// public or domain netdisk instead of the personal one.
		upload("file_upload&netdisktype=public&sessionid=" + alice, "rules.txt", "house rules".getBytes("UTF-8"), "curpath", "/");
		upload("file_upload&netdisktype=domain&sessionid=" + alice, "team.txt", "team".getBytes("UTF-8"), "curpath", "/");
		assertEquals("rules.txt", ajax("getfilelist", "sessionid", bob, "curpath", "/", "netdisktype", "public").getJSONArray("files")
				.getJSONObject(0).getString("name"));
		assertEquals("team.txt", ajax("getfilelist", "sessionid", bob, "curpath", "/", "netdisktype", "domain").getJSONArray("files")
				.getJSONObject(0).getString("name"));
		// The conditional turns a wrong hit into a readable failure message. An account of the
		// root domain must not see the domain netdisk of example.com.
		assertEquals("", ajax("getfilelist", "sessionid", login("postmaster", "admin-secret", "root"), "curpath", "/", "netdisktype",
				"domain").getJSONArray("files").toString().contains("team.txt") ? "seen by another domain" : "");

		// a personal file shared by link: it gets a share id
		upload("file_upload", alice, "link.txt", "by link".getBytes("UTF-8"), "curpath", "/");
		// The root folder also holds files that other tests uploaded, so the id is found by name
		// instead of by position.
		String id = null;
		for (Object o : files(alice, "/"))
			if ("link.txt".equals(((JSONObject) o).getString("name")))
				id = ((JSONObject) o).getString("id");
		// For a file share the pathname parameter carries the file id, and the reply echoes it
		// back as fileid.
		JSONObject sh = ajax("netdisk_share", "sessionid", alice, "curpath", "/", "pathname", id);
		assertEquals(id, sh.getString("fileid"));
		assertEquals("alice@example.com", sh.getString("useraccount"));
		assertFalse(sh.getString("shareid").isEmpty());
	}
}
