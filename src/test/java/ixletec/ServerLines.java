package ixletec;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

/** A console (normal) command of a JSON server: logs in, sends the line, reads lines up to the last one. */
public class ServerLines {
	/** The login the console sends first (user TAB password): the shipped login of the server a test calls. */
	public static String login;

	/** All lines answered to the command, up to and including the first that starts with one of the ends (an end ending in \\n matches a whole line). */
	public static String run(int port, String line, String... ends) throws Exception {
		try (Socket s = new Socket("127.0.0.1", port)) {
			s.setSoTimeout(60000);
			InputStream in = s.getInputStream();
			OutputStream out = s.getOutputStream();
			// The first line is the server's greeting. The answer to the login is read but not
			// checked.
			read(in);
			out.write(("login " + login + "\r\n").getBytes("UTF-8"));
			read(in);
			out.write((line + "\r\n").getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			while (true) {
				String l = read(in);
				if (l == null)
					return sb.toString();
				sb.append(l).append('\n');
				for (String e : ends)
					if ((l + "\n").startsWith(e))
						return sb.toString();
			}
		}
	}

	private static String read(InputStream in) throws Exception {
		StringBuilder sb = new StringBuilder();
		int c;
		while ((c = in.read()) >= 0 && c != '\n')
			if (c != '\r')
				sb.append((char) c);
		// Null only at end of stream with nothing read; a last line without a newline is still
		// returned. Each byte becomes one char, so only ASCII reads back as sent.
		return c < 0 && sb.length() == 0 ? null : sb.toString();
	}
}
