package dorvetix.util;

/**
 * A rule of the SMTP server for mail to forward through another server: the condition
 * (Cond: IP, NOTIP, FROM, FROMDOMAIN, RCPT, RCPTDOMAIN, RCPTNOTLOCAL or ALL, with CondContent)
 * and what to do (Forward = the server to send to, ReplaceSender, ReplaceRcpt, NeedAuth, Inner,
 * AuthType). id is Cond + "_" + CondContent. Written in the configuration as
 * &lt;GATEWAY&gt;&lt;CONDITION&gt;IP:1.2.3.4&lt;/CONDITION&gt;&lt;FORWARD&gt;..&lt;/FORWARD&gt;...&lt;/GATEWAY&gt;.
 */
public class Gateway
{
	/**
	 * The constructor leaves id empty; GatewayList.moveId builds Cond + "_" + CondContent itself
	 * and never reads this field.
	 */
	public String id = "";
	public String Cond = "";
	public String CondContent = "";
	public String Forward = "";
	public String ReplaceSender = "";
	public String ReplaceRcpt = "";
	public boolean NeedAuth = false;
	public boolean Inner = false;
	public String AuthType = "";

	public Gateway()
	{
	}
}
