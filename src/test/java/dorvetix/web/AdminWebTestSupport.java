package dorvetix.web;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import dorvetix.test.WebAppTestSupport;

/** For the admin tests: a start on a home whose conf/server.xml has extra settings, and multipart posts. */
public abstract class AdminWebTestSupport extends WebAppTestSupport {

	/**
	 * Starts the web app as WebAppTestSupport does, after putting the settings ("SECTION", "&lt;KEY&gt;v&lt;/KEY&gt;...")
	 * into the sections of the home's server.xml (replacing the keys that are there; "@HOME@" stands for the home's
	 * path). A test class calls it from a static startWebApp of its own, which hides the one of WebAppTestSupport.
	 */
	protected static void startWithSettings(String... sectionAndXml) throws Exception {
		home = copyHome();
		File conf = new File(home, "conf/server.xml");
		String xml = new String(Files.readAllBytes(conf.toPath()), "UTF-8");
		// Elements go in pairs of section and XML; an odd last element is ignored.
		for (int i = 0; i + 1 < sectionAndXml.length; i += 2) {
			// Keys are the opening tags made of capitals, digits and underscores, so they can go
			// into the pattern below without escaping.
			java.util.regex.Matcher m = java.util.regex.Pattern.compile("<([A-Z_0-9]+)>").matcher(sectionAndXml[i + 1]);
			while (m.find()) // a key that is given replaces the one in the file
				xml = xml.replaceAll("<" + m.group(1) + ">[^<]*</" + m.group(1) + ">", "");
			String end = "</" + sectionAndXml[i] + ">";
			// A section missing from the file is added before </DORVETIX>.
			xml = xml.contains(end) ? xml.replace(end, sectionAndXml[i + 1] + end)
					: xml.replace("</DORVETIX>", "<" + sectionAndXml[i] + ">" + sectionAndXml[i + 1] + end + "</DORVETIX>");
		}
		// Replaced after the settings are in, so given values may use @HOME@ too.
		xml = xml.replace("@HOME@", home.getAbsolutePath());
		Files.write(conf.toPath(), xml.getBytes("UTF-8"));
		startServer();
	}

	/** The "name" of each item of a list answer, separated by blanks. */
	protected static String names(org.json.JSONObject jo) {
		org.json.JSONArray items = jo.getJSONArray("items");
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < items.length(); i++)
			sb.append(items.getJSONObject(i).getString("name")).append(' ');
		return sb.toString().trim();
	}

	/** A file of the home as text. */
	protected static String read(String path) throws Exception {
		return new String(Files.readAllBytes(new File(home, path).toPath()), "UTF-8");
	}

	/** POSTs a multipart form to MailMain: fields (name, value ...) and one file (field name, file name, content). */
	protected static String multipart(String fileField, String fileName, byte[] content, String... fields) throws IOException {
		String query = "";
		// type, sessionid and intertype also go into the query string; every field is still sent
		// in the form.
		for (int i = 0; i + 1 < fields.length; i += 2)
			if (fields[i].equals("type") || fields[i].equals("sessionid") || fields[i].equals("intertype"))
				query += (query.isEmpty() ? "" : "&") + fields[i] + "=" + fields[i + 1];
		return multipart(query, fileField, fileName, content, fields);
	}
}
