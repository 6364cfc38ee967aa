package dorvetix.i18n;

import java.util.Enumeration;
import java.util.Properties;

/**
 * The strings of one language, read from one resource file of conf/resource. m_Key is the
 * language key named in resource.conf (e.g. zh-cn, en), which pages pass on as lang=.
 */
public class Resource {
	public String m_Key = "";

	private Properties m_Strings = new Properties();

	/**
	 * ResourceManager.load passes the key already lower-cased.
	 */
	public Resource(String sKey, Properties strings) {
		m_Key = sKey;
		// Null strings keep the empty Properties, so every getString call returns its key.
		if (strings != null) {
			m_Strings = strings;
		}
	}

	/**
	 * The string of the key; a key the file lacks comes back as the key itself, so a missing
	 * translation shows on the page instead of an empty text.
	 */
	public String getString(String key) {
		// A null key gives an empty text, never null.
		if (key == null) {
			return "";
		}
		String s = m_Strings.getProperty(key);
		return s == null ? key : s;
	}

	/** All the keys of this language. */
	Enumeration keys() {
		return m_Strings.propertyNames();
	}
}
