package dorvetix.filter;

/**
 * One condition of a filter rule: the thing tested (CondType: from, to, subject, size, all, or a
 * header name), how it is tested (CondCond: contains, notcontains, equals, gt, lt...), the value
 * (CondContent) and the value as the user typed it (CondRaw).
 */
public class Cond {
	public String CondType = "";
	public String CondCond = "";
	public String CondContent = "";
	/**
	 * When it is not empty, getShowCond shows CondRaw in place of CondContent.
	 */
	public String CondRaw = "";
}
