package dorvetix.test;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.stream.Stream;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;

/**
 * Runs the web application as Jetty runs it (src/main/webapp/WEB-INF/web.xml) on a fresh copy of the
 * sample mail-server home, and sends requests to it over HTTP.
 */
public abstract class WebAppTestSupport {
	protected static Server server;
	protected static int port;
	protected static File home;

	@BeforeClass
	public static void startWebApp() throws Exception {
		home = copyHome();
		startServer();
	}

	/** Starts Jetty with the web app on the home (its server.mailserverpath). */
	protected static void startServer() throws Exception {
		// The override sets mailmain's server.mailserverpath to this class's home copy; it is
		// written into that copy so classes do not share it.
		File override = new File(home, "override-web.xml");
		try (OutputStream out = new FileOutputStream(override)) {
			out.write(("<web-app xmlns=\"http://xmlns.jcp.org/xml/ns/javaee\" version=\"3.1\">"
					+ "<servlet><servlet-name>mailmain</servlet-name><init-param><param-name>server.mailserverpath</param-name>"
					+ "<param-value>" + home.getAbsolutePath() + "</param-value></init-param></servlet></web-app>").getBytes("UTF-8"));
		}
		WebAppContext ctx = new WebAppContext("src/main/webapp", "/tmweb");
		ctx.setOverrideDescriptor(override.getAbsolutePath());
		// Parent-first loading makes the web app use the test's classes, so static state such as
		// KPIMonitor is the same in the test and in the app.
		ctx.setParentLoaderPriority(true);
		// Port 0 lets the OS pick a free port; the real one is read back from the connector.
		server = new Server(0);
		server.setHandler(ctx);
		server.start();
		port = ((ServerConnector) server.getConnectors()[0]).getLocalPort();
	}

	@AfterClass
	public static void stopWebApp() throws Exception {
		// server is null when startServer failed before it was assigned.
		if (server != null)
			server.stop();
	}

	/** A fresh copy of mailhome/ under target/ for one test class, its databases in the copy. */
	public static File copyHome() throws IOException {
		Path src = new File("mailhome").toPath();
		// Created under target/ and not removed, so a failed run's home can still be inspected.
		Path dst = Files.createTempDirectory(new File("target").toPath(), "home");
		try (Stream<Path> paths = Files.walk(src)) {
			for (Path p : (Iterable<Path>) paths::iterator) {
				Path t = dst.resolve(src.relativize(p).toString());
				if (Files.isDirectory(p))
					Files.createDirectories(t);
				else
					Files.copy(p, t, StandardCopyOption.REPLACE_EXISTING);
			}
		}
		// the shipped conf names the shared H2 database relative to the repository root: here, the copy's
		for (String f : new String[] { "conf/dbconf.xml", "logserver/conf/logserver.xml" }) {
			Path conf = dst.resolve(f);
			String xml = new String(Files.readAllBytes(conf), "UTF-8");
			// For example "./mailhome/db/mail" becomes "<absolute copy path>/db/mail", so each
			// copy gets its own database.
			Files.write(conf, xml.replace("./mailhome/", dst.toAbsolutePath() + "/").getBytes("UTF-8"));
		}
		return dst.toFile();
	}

	/** POSTs the form fields (name, value, name, value ...) to the path and returns the body. */
	protected static String post(String path, String... fields) throws IOException {
		StringBuilder sb = new StringBuilder();
		// A trailing name with no value is dropped.
		for (int i = 0; i + 1 < fields.length; i += 2) {
			if (sb.length() > 0)
				sb.append('&');
			sb.append(URLEncoder.encode(fields[i], "UTF-8")).append('=').append(URLEncoder.encode(fields[i + 1], "UTF-8"));
		}
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
		// Redirects are not followed, so the caller sees the redirect response itself.
		c.setInstanceFollowRedirects(false);
		c.setRequestMethod("POST");
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
		try (OutputStream out = c.getOutputStream()) {
			out.write(sb.toString().getBytes("UTF-8"));
		}
		return body(c);
	}

	/** POSTs to MailMain (/tmweb/mailmain). */
	protected static String mailmain(String... fields) throws IOException {
		return post("/tmweb/mailmain", fields);
	}

	/** An intertype=ajax request of the given type; the answer is AjaxUtil's JSON object. */
	protected static JSONObject ajax(String type, String... fields) throws IOException {
		// ajax("login", "uid", "u") posts intertype=ajax, type=login, uid=u, in that order.
		String[] all = new String[fields.length + 4];
		all[0] = "intertype";
		all[1] = "ajax";
		all[2] = "type";
		all[3] = type;
		System.arraycopy(fields, 0, all, 4, fields.length);
		String body = mailmain(all);
		try {
			return new JSONObject(body);
		} catch (Exception e) {
			throw new AssertionError("not JSON: " + body);
		}
	}

	/** Logs the user in (ajax login) and returns the session id; fails the test when refused. */
	protected static String login(String uid, String pwd, String domain) throws IOException {
		JSONObject jo = ajax("login", "uid", uid, "pwd", pwd, "domain", domain);
		if (!jo.optBoolean("success"))
			throw new AssertionError("login refused: " + jo);
		return jo.getString("sessionid");
	}

	/** A multipart/form-data POST to MailMain with the query (intertype=ajax&type=..&sessionid=..), the fields and one file. */
	protected static String multipart(String query, String fileField, String fileName, byte[] file, String... fields)
			throws IOException {
		// nanoTime keeps the boundary distinct per call; it must not occur in any part's content.
		String boundary = "----mailtest" + System.nanoTime();
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		// Field values are written as UTF-8 without encoding, one part per name and value pair.
		for (int i = 0; i + 1 < fields.length; i += 2)
			bo.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + fields[i] + "\"\r\n\r\n" + fields[i + 1] + "\r\n")
					.getBytes("UTF-8"));
		if (fileField != null) {
			bo.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + fileField + "\"; filename=\"" + fileName
					+ "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes("UTF-8"));
			bo.write(file);
			bo.write("\r\n".getBytes("UTF-8"));
		}
		bo.write(("--" + boundary + "--\r\n").getBytes("UTF-8"));
		HttpURLConnection c = (HttpURLConnection) new URL(
				"http://127.0.0.1:" + port + "/tmweb/mailmain?" + query).openConnection();
		c.setRequestMethod("POST");
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
		try (OutputStream out = c.getOutputStream()) {
			out.write(bo.toByteArray());
		}
		return body(c);
	}

	protected static String body(HttpURLConnection c) throws IOException {
		// For status 400 and above the body is only readable from the error stream, which can be
		// null.
		InputStream in = c.getResponseCode() >= 400 ? c.getErrorStream() : c.getInputStream();
		if (in == null)
			return "";
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		byte[] b = new byte[8192];
		int n;
		// read returns -1 at end of stream, which ends the loop.
		while ((n = in.read(b)) > 0)
			bo.write(b, 0, n);
		in.close();
		return bo.toString("UTF-8");
	}
}
