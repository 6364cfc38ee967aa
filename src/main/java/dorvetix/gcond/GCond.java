package dorvetix.gcond;

import dorvetix.util.Util;

/**
 * One condition of a condition list: the kind of match (Cond) and the text matched (CondContent).
 */
public class GCond {
	public String Cond = "";
	public String CondContent = "";

	/**
	 * Null fields are written as empty attributes.
	 */
	public String getXml() {
		return "<gcond cond=\"" + Util.htmlspecialchars(Cond == null ? "" : Cond, false, false) + "\" condcontent=\""
				+ Util.htmlspecialchars(CondContent == null ? "" : CondContent, false, false) + "\"/>";
	}
}
