package dorvetix.filter;

/**
 * One action of a filter rule (ActionName: forward, reply, move, delete, message, mms,
 * custommessageprocess...) with its argument (ActionContent).
 */
public class Action {
	/**
	 * For mms, ActionContent holds the subject and the text; see Filter.splitActionContent.
	 */
	public String ActionName = "";
	public String ActionContent = "";
}
