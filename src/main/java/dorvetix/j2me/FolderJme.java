package dorvetix.j2me;

/** One address book folder as the J2ME client lists it: its full id and its name. */
public class FolderJme
{
	/**
	 * Both start as empty strings, never null until set.
	 */
	public String id = "";
	public String name = "";
}
