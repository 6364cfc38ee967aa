package dorvetix.util;

import java.security.MessageDigest;

/**
 * MD5 helpers giving lower-case hex text.
 */
public class MD5
{
	private static final char[] HEX = "0123456789abcdef".toCharArray();

	/** Lower-case hex of the MD5 digest of the UTF-8 bytes of str. */
	public static String getHashString(String str)
	{
		if (str == null)
			str = "";
		try
		{
			MessageDigest md = MessageDigest.getInstance("MD5");
			// The UTF-8 bytes are hashed, so the digest does not depend on the platform charset.
			return toHex(md.digest(str.getBytes("UTF-8")));
		}
		catch (Exception e)
		{
			throw new RuntimeException(e);
		}
	}

	/** Lower-case hex text of the bytes. */
	public static String toHex(byte[] bs)
	{
		if (bs == null)
			return "";
		char[] cs = new char[bs.length * 2];
		for (int i = 0; i < bs.length; i++)
		{
			// The high nibble comes first; masking after the shift drops the sign bits, e.g. byte
			// 0xAB gives "ab".
			cs[i * 2] = HEX[(bs[i] >> 4) & 0x0f];
			cs[i * 2 + 1] = HEX[bs[i] & 0x0f];
		}
		return new String(cs);
	}
}
