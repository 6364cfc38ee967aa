package dorvetix.distribute;

/**
 * Another mail server of a distributed installation: its accounts are reached there.
 */
public class Node {
	public String ip = "";

	public String port = "";

	public String priority = "";

	public String desc = "";

	public String username = "";

	public String password = "";

	/**
	 * Kept as text. NodeList.init always sets "true" or "false" here.
	 */
	public String enable = "true";

	/** Whether this node also sends mail to outside domains. */
	public boolean sendoutside = false;
}
