package dorvetix.mailstore.index;

import java.io.Serializable;

/**
 * An attachment of a mail as the mail store index keeps it.
 */
public class MSAttach implements Serializable {
	private static final long serialVersionUID = 1L;

	public String ContentType = "";
	public String ContentSubType = "";
	public String DispositionType = "";
	public String FileName = "";
	public String SecClass = "";
	public int Size = 0;
}
