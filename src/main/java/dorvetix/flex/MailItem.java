package dorvetix.flex;

/**
 * One line of a folder's message list for the Flex client (MailAdmin.getMailItemList). Flag is
 * the index's mail flag (1 = read).
 */
public class MailItem
{
	/**
	 * Every string field starts empty rather than null.
	 */
	public String Id = "";
	public String Subject = "";
	public String MessageDate = "";
	public String ReceviceDate = "";
	public String From = "";
	public String To = "";
	public long Size = 0;
	public int Flag = 0;
}
