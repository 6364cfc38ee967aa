package dorvetix.filter;

import java.util.ArrayList;
import java.util.Date;

/**
 * A filter rule: conditions (alCond of Cond) and actions (alAction of Action).
 */
public class Filter {
	/** the condition types that the filter screens name; any other type is a header name */
	public static final String[] KNOWN_CONDTYPES = { "all", "from", "to", "cc", "subject", "content", "size",
			"includeattachment", "attachmentnum", "rcptnum", "attachmentname", "date", "ip", "include", "exclude" };

	public String Id = "";
	public String Name = "";
	public int FilterIndex = 0;
	public boolean bEnable = true;
	public boolean bContinue = false;
	public boolean bAfterPersonal = false;
	public float fScore = 0;
	public Date ModifyTime = new Date();
	public ArrayList alCond = new ArrayList();
	public ArrayList alAction = new ArrayList();

	/** the first condition of this type, or null */
	public Cond getCond(String condType) {
		if (condType == null)
			return null;
		for (int i = 0; i < alCond.size(); i++) {
			Cond c = (Cond) alCond.get(i);
			if (condType.equals(c.CondType))
				return c;
		}
		return null;
	}

	/** the include/exclude condition (CondType "include" or "exclude"), or null */
	public Cond getIECond() {
		// "include" wins when both conditions exist.
		Cond c = getCond("include");
		if (c == null)
			c = getCond("exclude");
		return c;
	}

	/** the condition types that are header names (not one of KNOWN_CONDTYPES) */
	public ArrayList getOtherCondType() {
		ArrayList alRet = new ArrayList();
		for (int i = 0; i < alCond.size(); i++) {
			Cond c = (Cond) alCond.get(i);
			// Each header name appears once, in first-seen order. An empty CondType also counts as
			// one.
			if (!isKnownType(c.CondType) && !alRet.contains(c.CondType))
				alRet.add(c.CondType);
		}
		return alRet;
	}

	/**
	 * Case-sensitive exact match.
	 */
	private static boolean isKnownType(String type) {
		for (int i = 0; i < KNOWN_CONDTYPES.length; i++) {
			if (KNOWN_CONDTYPES[i].equals(type))
				return true;
		}
		return false;
	}

	/** the conditions as one line of text, e.g. "subject contains abc; size gt 1000" */
	public String getShowCond() {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < alCond.size(); i++) {
			Cond c = (Cond) alCond.get(i);
			if (sb.length() > 0)
				sb.append("; ");
			sb.append(c.CondType);
			if (c.CondCond != null && c.CondCond.length() > 0)
				sb.append(' ').append(c.CondCond);
			String content = (c.CondRaw != null && c.CondRaw.length() > 0) ? c.CondRaw : c.CondContent;
			if (content != null && content.length() > 0)
				sb.append(' ').append(content);
		}
		return sb.toString();
	}

	/**
	 * An mms action keeps subject and text in one ActionContent: the subject, a line break, the
	 * text.
	 * @return {subject, text}, or null
	 */
	public static String[] splitActionContent(String content) {
		if (content == null)
			return null;
		// Splits at the first line break only, so later lines stay in the text. For example,
		// "Hi\r\nbody" gives {"Hi", "body"}.
		int iPos = content.indexOf('\n');
		if (iPos < 0)
			return new String[] { content, "" };
		String subject = content.substring(0, iPos);
		if (subject.endsWith("\r"))
			subject = subject.substring(0, subject.length() - 1);
		return new String[] { subject, content.substring(iPos + 1) };
	}
}
