package dorvetix.util;

/**
 * The "inner" reversible form in which passwords are kept in account.xml and the server conf
 * files: "{inner}" followed by base64 of the UTF-8 bytes each xor'ed with a position-dependent
 * mask. It only keeps passwords from being read at a glance; it is not encryption.
 * A stored value without the prefix is a plain password and decodes to itself.
 */
public class Password
{
	private static final String PREFIX = "{inner}";

	/**
	 * The mask depends only on the byte position, so xor with the same sequence in encode and
	 * decode restores the bytes.
	 */
	private static byte mask(int i)
	{
		return (byte) (0x5A ^ (i * 31 + 7));
	}

	public static String encode(String pwd)
	{
		// Null and empty both encode to "", and "" decodes to "".
		if (pwd == null || pwd.length() == 0)
			return "";
		// A value that already has the prefix is returned unchanged, so encoding twice does no
		// harm.
		if (pwd.startsWith(PREFIX))
			return pwd;
		try
		{
			byte[] bs = pwd.getBytes("UTF-8");
			for (int i = 0; i < bs.length; i++)
				bs[i] = (byte) (bs[i] ^ mask(i));
			Base64Encoder en = new Base64Encoder();
			// A single line with no trailing newline keeps the value inside one XML element.
			en.setMaxLineLen(0);
			en.setSuppressFinalNewline(true);
			return PREFIX + new String(en.encode(bs), "ISO-8859-1");
		}
		catch (Exception e)
		{
			// If encoding fails, the plain password is returned.
			return pwd;
		}
	}

	public static String decode(String str)
	{
		if (str == null)
			return "";
		// A value without the prefix is a plain password.
		if (!str.startsWith(PREFIX))
			return str;
		try
		{
			byte[] bs = new Base64Decoder().decode(str.substring(PREFIX.length()).getBytes("ISO-8859-1"));
			for (int i = 0; i < bs.length; i++)
				bs[i] = (byte) (bs[i] ^ mask(i));
			return new String(bs, "UTF-8");
		}
		catch (Exception e)
		{
			// If decoding fails, the stored text is returned unchanged.
			return str;
		}
	}

	/**
	 * Checks a new password: 0 when it is complex enough; 1 too short, 2 contains the user
	 * name, 3 fewer than three of the classes upper case, lower case, digit, other.
	 */
	public static int checkComplexity(String username, String pwd, int iMinLength)
	{
		if (pwd == null)
			pwd = "";
		if (pwd.length() < iMinLength)
			return 1;
		// The user name check ignores case: user "bob" with "xBob12!" gives 2.
		if (username != null && username.length() > 0
				&& pwd.toLowerCase().indexOf(username.toLowerCase()) >= 0)
			return 2;
		boolean bUpper = false, bLower = false, bDigit = false, bOther = false;
		for (int i = 0; i < pwd.length(); i++)
		{
			char c = pwd.charAt(i);
			// Characters that are neither cased letters nor digits, such as letters without case,
			// count as other. For example "abcD1234" has three classes and gives 0 if it is long
			// enough.
			if (Character.isUpperCase(c))
				bUpper = true;
			else if (Character.isLowerCase(c))
				bLower = true;
			else if (Character.isDigit(c))
				bDigit = true;
			else
				bOther = true;
		}
		int iClasses = (bUpper ? 1 : 0) + (bLower ? 1 : 0) + (bDigit ? 1 : 0) + (bOther ? 1 : 0);
		if (iClasses < 3)
			return 3;
		return 0;
	}
}
