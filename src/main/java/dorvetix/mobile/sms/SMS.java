package dorvetix.mobile.sms;

/**
 * One short message: who sent it, to which number, the text and when.
 */
public class SMS
{
	/**
	 * Text fields start empty, never null.
	 */
	public long id = 0L;
	public String account = "";
	public String mobile = "";
	public String content = "";
	public long time = 0L;
}
