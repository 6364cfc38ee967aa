package dorvetix.j2me;

/** One address book entry as the J2ME client lists it. */
public class ContactJme
{
	/**
	 * Fields start as empty strings, so unknown values list as blanks, not null.
	 */
	public String name = "";
	public String email = "";
	public String mobile = "";
	public String telephone = "";
	public String address = "";
}
