package dorvetix.mailstore.index;

import java.io.Serializable;

/**
 * A header line (key and value) of a mail as the mail store index keeps it.
 */
public class MSHeader implements Serializable {
	private static final long serialVersionUID = 1L;

	public String Key = "";
	public String Value = "";
}
