package dorvetix.util;

public class StringUtil
{
	/** Strips every leading and trailing character that is one of chars. */
	public static String supertrim(String str, String chars)
	{
		if (str == null)
			return null;
		// Null chars falls back to String.trim; it does not mean "strip nothing".
		if (chars == null)
			return str.trim();
		int iStart = 0;
		int iEnd = str.length();
		while (iStart < iEnd && chars.indexOf(str.charAt(iStart)) >= 0)
			iStart++;
		while (iEnd > iStart && chars.indexOf(str.charAt(iEnd - 1)) >= 0)
			iEnd--;
		// Example: supertrim("//a/b/", "/") gives "a/b".
		return str.substring(iStart, iEnd);
	}

	/** Strips every trailing character that is one of chars. */
	public static String supertrim_right(String str, String chars)
	{
		if (str == null)
			return null;
		// Here null chars means spaces only, unlike supertrim.
		if (chars == null)
			chars = " ";
		int iEnd = str.length();
		while (iEnd > 0 && chars.indexOf(str.charAt(iEnd - 1)) >= 0)
			iEnd--;
		return str.substring(0, iEnd);
	}
}
