/*
 * Holds shared inline CSS strings, a height and an event name, exposed as public static values for
 * the ZK views.
 */
package dorvetix.ui.zk;

public class ZKVars {
	public static String RequestPrefix = "";
	public static String ToolbarStyle = "font-size:12px;font-weight:normal;background:none;padding-top:2px;padding-right:8px;padding-bottom:4px;padding-left:8px;line-height:18px;";
	public static String BulletinStyle = "color:red";
	public static String ToolbarHeight = "20px";
	public static String MenuStyle = "font-size:12px;font-weight:normal;";
	public static String LabelStyle = "font-size:12px;font-weight:normal;";
	/**
	 * Both mail title styles copy RequestPrefix when the class initializes, so a later assignment
	 * to RequestPrefix does not change them.
	 */
	public static String MailtitleStyle = new StringBuffer("background: url(").append( RequestPrefix ).append("img/subjectbg.gif) repeat-x;" ).toString();
	public static String MailsubjectStyle = new StringBuffer("background: url(").append( RequestPrefix ).append("img/subjectbg.gif) repeat-x;font-size: 16px;font-family:Verdana,Arial,Helvetica,sans-serif;" ).toString();
	public static String MailHeaderStyle = "font-weight:bold;";
	public static String MailaddrStyle = "font-style:italic;";
	public static String NetdiskPathStyle = "font-style:italic;";
	public static String AddressPathStyle = "font-style:italic;";
	public static String OrgPathStyle = "font-style:italic;";
	/**
	 * Event name passed to click listeners, equal to the literal onClick.
	 */
	public static String ClickEvent = "onClick";
}
