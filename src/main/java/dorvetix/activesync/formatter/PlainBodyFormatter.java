/*
 * Turns HTML into plain text through a fixed chain of regex passes whose order matters. Line
 * endings are normalized first, then comments and hidden elements are removed, and source newlines
 * collapse into spaces. After that, breaks and block ends become newlines, list items become "* "
 * lines, and cells end in tabs. All remaining tags are stripped, entities are decoded, runs of
 * blank lines shrink to one, and the result is trimmed and returned with CRLF endings.
 */
package dorvetix.activesync.formatter;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 把 HTML 邮件正文转换成纯文本 (ActiveSync BodyPreference Type=1)。
 * 去掉 head/script/style, 块级标签和 &lt;br&gt; 换行, 其它标签去掉, 实体还原。
 */
public class PlainBodyFormatter {

	/**
	 * The backreference makes the closing tag match the opening name, and the lazy match stops at
	 * the first such close.
	 */
	private static final Pattern HIDDEN = Pattern.compile("(?is)<(head|script|style|title)\\b.*?</\\1\\s*>");

	private static final Pattern COMMENT = Pattern.compile("(?s)<!--.*?-->");

	private static final Pattern BREAK = Pattern.compile("(?i)<\\s*br\\s*/?\\s*>");

	private static final Pattern BLOCK_END = Pattern.compile("(?i)</\\s*(p|div|tr|table|h[1-6]|ul|ol|blockquote|pre)\\s*>");

	private static final Pattern LI = Pattern.compile("(?i)<\\s*li\\b[^>]*>");

	private static final Pattern CELL = Pattern.compile("(?i)</\\s*t[dh]\\s*>");

	private static final Pattern TAG = Pattern.compile("(?s)<[^>]*>");

	private static final Pattern ENTITY = Pattern.compile("&(#[0-9]+|#[xX][0-9a-fA-F]+|[a-zA-Z]+);");

	/**
	 * Counts lines holding only spaces or tabs as blank: "a\n\n\n\nb" becomes "a\n\nb".
	 */
	private static final Pattern BLANK_LINES = Pattern.compile("\n[ \t]*(\n[ \t]*){2,}");

	public String convert(String html) {
		if (html == null)
			return "";
		String s = html.replace("\r\n", "\n").replace('\r', '\n');
		s = COMMENT.matcher(s).replaceAll("");
		s = HIDDEN.matcher(s).replaceAll("");
		// 源码中的换行在 HTML 里只是空白
		s = s.replaceAll("[ \t]*\n[ \t]*", " ");
		s = BREAK.matcher(s).replaceAll("\n");
		s = BLOCK_END.matcher(s).replaceAll("\n");
		s = LI.matcher(s).replaceAll("\n* ");
		s = CELL.matcher(s).replaceAll("\t");
		// Runs after the specific passes so that those tags are turned into whitespace before the
		// rest are dropped.
		s = TAG.matcher(s).replaceAll("");
		// Decoding comes after tag stripping, so "&lt;b&gt;" survives as the text "<b>".
		s = decodeEntities(s);
		s = BLANK_LINES.matcher(s).replaceAll("\n\n");
		return s.trim().replace("\n", "\r\n");
	}

	private static String decodeEntities(String s) {
		Matcher m = ENTITY.matcher(s);
		StringBuffer sb = new StringBuffer();
		while (m.find()) {
			String e = m.group(1);
			String r = null;
			if (e.startsWith("#x") || e.startsWith("#X")) {
				r = codePoint(e.substring(2), 16);
			} else if (e.startsWith("#")) {
				r = codePoint(e.substring(1), 10);
			} else {
				String n = e.toLowerCase();
				if (n.equals("nbsp"))
					r = " ";
				else if (n.equals("lt"))
					r = "<";
				else if (n.equals("gt"))
					r = ">";
				else if (n.equals("amp"))
					r = "&";
				else if (n.equals("quot"))
					r = "\"";
				else if (n.equals("apos"))
					r = "'";
				else if (n.equals("copy"))
					r = "\u00a9";
				else if (n.equals("reg"))
					r = "\u00ae";
				else if (n.equals("middot"))
					r = "\u00b7";
				else if (n.equals("hellip"))
					r = "\u2026";
				else if (n.equals("mdash"))
					r = "\u2014";
				else if (n.equals("ndash"))
					r = "\u2013";
			}
			// An unknown name or invalid number keeps the original text; quoteReplacement makes
			// "$" or "\" in the result literal.
			m.appendReplacement(sb, Matcher.quoteReplacement(r == null ? m.group(0) : r));
		}
		m.appendTail(sb);
		return sb.toString();
	}

	private static String codePoint(String digits, int radix) {
		try {
			int cp = Integer.parseInt(digits, radix);
			// Example: "#x41" parses as 65 and gives "A". Zero, values above 0x10FFFF, and digits
			// too long for an int give null.
			if (cp <= 0 || cp > 0x10FFFF)
				return null;
			return new String(Character.toChars(cp));
		} catch (NumberFormatException e) {
			return null;
		}
	}
}
