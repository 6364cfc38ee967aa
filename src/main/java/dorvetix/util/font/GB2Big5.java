package dorvetix.util.font;

import java.io.UnsupportedEncodingException;

import com.ibm.icu.text.Transliterator;

/**
 * Converts simplified Chinese (GB) text to traditional Chinese in the Big5 charset, for exports
 * that are to be read with Big5 (DumpUserAccount). The character conversion is ICU's
 * "Hans-Hant" (simplified to traditional) transliterator; characters that Big5 cannot hold
 * become '?'.
 */
public class GB2Big5
{
	private static GB2Big5 s_instance = null;
	private final Transliterator m_trans;

	private GB2Big5()
	{
		m_trans = Transliterator.getInstance("Hans-Hant");
	}

	/**
	 * Built lazily under the class lock, so only one transliterator is ever created.
	 */
	public static synchronized GB2Big5 getInstance()
	{
		if (s_instance == null)
			s_instance = new GB2Big5();
		return s_instance;
	}

	/** The text in traditional characters. */
	private String gb2big5String(String str)
	{
		// Null becomes "", so gb2big5(null) gives an empty array.
		if (str == null)
			return "";
		// Calls on the one shared transliterator are serialized.
		synchronized (m_trans)
		{
			return m_trans.transliterate(str);
		}
	}

	/** The text in traditional characters, encoded in Big5. */
	public byte[] gb2big5(String str)
	{
		try
		{
			return gb2big5String(str).getBytes("Big5");
		}
		catch (UnsupportedEncodingException e)
		{
			// Without Big5 support, the platform default charset is used.
			return gb2big5String(str).getBytes();
		}
	}
}
