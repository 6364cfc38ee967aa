package dorvetix.i18n;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;

/**
 * Holds the languages of the mail-server home (conf/resource). resource.conf is read as
 * properties (UTF-8): each line "language-key=file" names a resource file of the same folder,
 * and "default=language-key" names the language used when none of the asked ones is there.
 * Each resource file is a UTF-8 properties file of "key=string" lines.
 */
public class ResourceManager {
	/**
	 * Static, so it holds the default of whichever ResourceManager instance ran load last.
	 */
	public static Resource m_DefResource = null;

	private Hashtable m_htResource = new Hashtable();

	private Resource m_Default = null;

	/**
	 * sResFilePath is the folder for relative file names, and sResFile is the resource.conf path.
	 * Nothing is replaced until every file has been read, so a failed load keeps the previous
	 * languages.
	 */
	public void load(String sResFilePath, String sResFile) throws IOException {
		Properties conf = readProperties(new File(sResFile));
		// Lower-cased because the language keys are stored lower-cased.
		String sDefault = conf.getProperty("default", "").trim().toLowerCase();
		Hashtable ht = new Hashtable();
		Resource first = null;
		for (Enumeration en = conf.propertyNames(); en.hasMoreElements();) {
			String sKey = ((String) en.nextElement()).trim();
			if (sKey.equalsIgnoreCase("default")) {
				continue;
			}
			String sFile = conf.getProperty(sKey).trim();
			File f = new File(sFile);
			if (!f.isAbsolute()) {
				f = new File(sResFilePath, sFile);
			}
			// Keys are stored lower-cased, and getDefault lower-cases before looking up. Two
			// entries that differ only in case share one key, and the later one enumerated wins.
			Resource res = new Resource(sKey.toLowerCase(), readProperties(f));
			ht.put(res.m_Key, res);
			// The alphabetically smallest key, so the fallback does not depend on the Properties
			// enumeration order.
			if (first == null || res.m_Key.compareTo(first.m_Key) < 0) {
				first = res;
			}
		}
		// A resource.conf holding only "default" or nothing counts as a failed load.
		if (ht.isEmpty()) {
			throw new IOException("no language resource in " + sResFile);
		}
		Resource def = (Resource) ht.get(sDefault);
		if (def == null) {
			def = first;
		}
		m_htResource = ht;
		m_Default = def;
		m_DefResource = def;
	}

	private static Properties readProperties(File f) throws IOException {
		Properties p = new Properties();
		// Read as UTF-8 instead of the ISO-8859-1 that Properties.load(InputStream) assumes.
		Reader r = new InputStreamReader(new FileInputStream(f), "UTF-8");
		try {
			p.load(r);
		} finally {
			r.close();
		}
		return p;
	}

	/**
	 * The resource for a language: lang is a key ("en", "zh-CN") or a browser
	 * Accept-Language list ("zh-CN,zh;q=0.9,en;q=0.8"), tried in order, each by full key then by
	 * its main part. Null, empty or unknown languages give the default resource.
	 */
	public Resource getDefault(String lang) {
		if (lang != null) {
			// "zh-CN,zh;q=0.9,en;q=0.8" is tried as "zh-cn", "zh", then "en". The q values are
			// ignored, and header order alone decides.
			String[] langs = lang.split(",");
			for (int i = 0; i < langs.length; i++) {
				String s = langs[i];
				int iSemi = s.indexOf(';');
				if (iSemi >= 0) {
					s = s.substring(0, iSemi);
				}
				// "zh_CN" becomes "zh-cn".
				s = s.trim().toLowerCase().replace('_', '-');
				if (s.length() == 0) {
					continue;
				}
				Resource res = (Resource) m_htResource.get(s);
				// "en-us" falls back to "en". Requiring a position above 0 keeps a leading "-"
				// from producing an empty main part.
				if (res == null && s.indexOf('-') > 0) {
					res = (Resource) m_htResource.get(s.substring(0, s.indexOf('-')));
				}
				// With several keys for that language, the one taken is whichever the Hashtable
				// enumerates first, not the alphabetical first.
				if (res == null) {
					// "zh" matches the first key of that language, e.g. zh-cn
					for (Enumeration en = m_htResource.keys(); en.hasMoreElements();) {
						String sKey = (String) en.nextElement();
						if (sKey.startsWith(s + "-")) {
							res = (Resource) m_htResource.get(sKey);
							break;
						}
					}
				}
				if (res != null) {
					return res;
				}
			}
		}
		// Null when load has not run.
		return m_Default;
	}
}
