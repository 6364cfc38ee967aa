package ixletec;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.file.Files;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.json.JSONObject;

import dorvetix.test.WebAppTestSupport;

/** The web app restarted on its home copy after settings of conf/server.xml were changed (before its first request). */
public abstract class ServerWebTestSupport extends WebAppTestSupport {

	/** Sets DORVETIX.&lt;section&gt;.&lt;key&gt; in the home copy's conf/server.xml. */
	protected static void setConf(String section, String key, String value) throws Exception {
		File f = new File(home, "conf/server.xml");
		String xml = new String(Files.readAllBytes(f.toPath()), "UTF-8");
		String el = "<" + key + ">" + value + "</" + key + ">";
		// An existing key is replaced at its first occurrence, whatever section it is in.
		// Otherwise it goes at the start of its section, or into a new section before </DORVETIX>.
		// The old value must hold no '<' for the regex to match.
		if (xml.contains("<" + key + ">"))
			xml = xml.replaceFirst("<" + key + ">[^<]*</" + key + ">", java.util.regex.Matcher.quoteReplacement(el));
		else if (xml.contains("<" + section + ">"))
			xml = xml.replace("<" + section + ">", "<" + section + ">" + el);
		else
			xml = xml.replace("</DORVETIX>", "<" + section + ">" + el + "</" + section + "></DORVETIX>");
		Files.write(f.toPath(), xml.getBytes("UTF-8"));
	}

	/** Stops the web app and starts it again, as WebAppTestSupport does, on the same home copy. */
	protected static void restartWebApp() throws Exception {
		// server, home and port are WebAppTestSupport's statics. port is read again below because
		// Server(0) binds a new free port.
		server.stop();
		WebAppContext ctx = new WebAppContext("src/main/webapp", "/tmweb");
		ctx.setOverrideDescriptor(new File(home, "override-web.xml").getAbsolutePath());
		ctx.setParentLoaderPriority(true);
		server = new Server(0);
		server.setHandler(ctx);
		server.start();
		port = ((ServerConnector) server.getConnectors()[0]).getLocalPort();
		ajax("isLogin"); // MailMain starts on its first request
		// Waits up to 60 s for each StartThread, found by class name, so the changed settings are
		// in effect before any test runs.
		for (Thread t : Thread.getAllStackTraces().keySet())
			if (t.getClass().getName().equals("dorvetix.start.StartThread"))
				t.join(60000);
	}

	/** One command in the JSON server's framing (cmdjson &lt;length&gt;), without a login, as a peer that needs none sends it. */
	protected static JSONObject rawCmd(int tcpPort, String cmd, JSONObject param) throws Exception {
		try (Socket s = new Socket("127.0.0.1", tcpPort)) {
			InputStream in = s.getInputStream();
			OutputStream out = s.getOutputStream();
			line(in);
			byte[] json = new JSONObject().put("cmd", cmd).put("param", param).toString().getBytes("UTF-8");
			// The announced length counts UTF-8 bytes, not chars.
			out.write(("cmdjson " + json.length + "\r\n").getBytes());
			out.write(json);
			String head = line(in);
			// Any other answer, such as an error code, gives null.
			if (!head.startsWith("200 resultjson "))
				return null;
			byte[] body = new byte[Integer.parseInt(head.substring("200 resultjson ".length()).trim())];
			for (int n = 0; n < body.length;)
				n += in.read(body, n, body.length - n);
			return new JSONObject(new String(body, "UTF-8"));
		}
	}

	private static String line(InputStream in) throws Exception {
		StringBuilder sb = new StringBuilder();
		int c;
		while ((c = in.read()) >= 0 && c != '\n')
			if (c != '\r')
				sb.append((char) c);
		// Unlike ServerLines.read, this gives "" at end of stream, never null.
		return sb.toString();
	}
}
