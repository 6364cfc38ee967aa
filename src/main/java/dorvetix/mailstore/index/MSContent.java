package dorvetix.mailstore.index;

import java.io.Serializable;

/**
 * A text part (plain or html) of a mail as the mail store index keeps it.
 */
public class MSContent implements Serializable {
	private static final long serialVersionUID = 1L;

	public String ContentType = "";
	public String ContentSubType = "";
	public String Content = "";
}
