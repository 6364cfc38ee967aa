package dorvetix.common.util;

/**
 * String helpers of the ActiveSync code.
 */
public class Util {
	/** Replaces every occurrence of from by to; a null text gives "". */
	public static String replace(String text, String from, String to) {
		if (text == null) {
			return "";
		}
		// An empty from would match everywhere, so the text is returned unchanged.
		if (from == null || from.length() == 0) {
			return text;
		}
		StringBuffer sb = new StringBuffer();
		int iStart = 0;
		int i;
		while ((i = text.indexOf(from, iStart)) >= 0) {
			// A null to removes the matches. Matches do not overlap: "aa" in "aaa" is replaced
			// once.
			sb.append(text, iStart, i).append(to == null ? "" : to);
			iStart = i + from.length();
		}
		sb.append(text.substring(iStart));
		return sb.toString();
	}
}
