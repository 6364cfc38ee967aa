/*
 * The constructor keeps the tokens that are non-empty after trimming. highlight finds the earliest
 * case-insensitive hit of any token, cuts a window of at most iMaxLen characters around it, then
 * scans that window from left to right. At each position it wraps the longest token that matches,
 * keeping the text's own case.
 */
package dorvetix.search;

import java.util.ArrayList;

/**
 * Marks the search words in a text: each hit is wrapped in &lt;tag&gt;...&lt;/tag&gt;, and a
 * long text is cut to a fragment around the first hit.
 */
public class TMHighlighter {
	private ArrayList m_alTokens = new ArrayList();
	private String m_Tag = "B";

	public TMHighlighter(ArrayList tokens) {
		if (tokens != null) {
			for (int i = 0; i < tokens.size(); i++) {
				Object o = tokens.get(i);
				if (o != null && o.toString().trim().length() > 0)
					m_alTokens.add(o.toString().trim());
			}
		}
	}

	public void setHighlightTag(String tag) {
		if (tag != null && tag.length() > 0)
			m_Tag = tag;
	}

	/**
	 * @param iMaxLen the longest fragment (in characters, before the tags are added)
	 */
	public String highlight(String text, int iMaxLen) {
		if (text == null)
			return null;
		String lower = text.toLowerCase();
		int iFirst = -1;
		for (int i = 0; i < m_alTokens.size(); i++) {
			int iPos = lower.indexOf(((String) m_alTokens.get(i)).toLowerCase());
			if (iPos >= 0 && (iFirst < 0 || iPos < iFirst))
				iFirst = iPos;
		}
		int iStart = 0;
		int iEnd = text.length();
		if (iMaxLen > 0 && text.length() > iMaxLen) {
			// Text of 1000 characters, iMaxLen 200, first hit at 500: the window is 450 to 650. A
			// hit at 950 first gives 900 to 1000, and then iStart moves back to 800 so the window
			// still holds 200 characters.
			iStart = iFirst < 0 ? 0 : Math.max(0, iFirst - iMaxLen / 4);
			iEnd = Math.min(text.length(), iStart + iMaxLen);
			iStart = Math.max(0, iEnd - iMaxLen);
		}
		String frag = text.substring(iStart, iEnd);
		String fragLower = frag.toLowerCase();
		StringBuffer sb = new StringBuffer();
		int i = 0;
		while (i < frag.length()) {
			String hit = null;
			for (int k = 0; k < m_alTokens.size(); k++) {
				String t = ((String) m_alTokens.get(k)).toLowerCase();
				// The longest match wins, so "mailbox" is wrapped whole rather than "mail" when
				// both start here.
				if (fragLower.startsWith(t, i) && (hit == null || t.length() > hit.length()))
					hit = t;
			}
			if (hit == null) {
				sb.append(frag.charAt(i));
				i++;
			} else {
				sb.append('<').append(m_Tag).append('>').append(frag.substring(i, i + hit.length())).append("</")
						.append(m_Tag).append('>');
				i += hit.length();
			}
		}
		// The ellipses mark each side where the text was cut.
		if (iStart > 0)
			sb.insert(0, "...");
		if (iEnd < text.length())
			sb.append("...");
		return sb.toString();
	}
}
