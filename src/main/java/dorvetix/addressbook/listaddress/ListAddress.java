package dorvetix.addressbook.listaddress;

/**
 * One member (name, mail address) of a mailing-list address of an address book.
 */
public class ListAddress {
	/**
	 * Both fields start as "" rather than null.
	 */
	public String name = "";
	public String email = "";
}
