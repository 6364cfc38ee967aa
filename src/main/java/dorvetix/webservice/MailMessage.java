package dorvetix.webservice;

import java.util.Date;

/**
 * One message as the SOAP service WS_MessageAdmin.getMessage returns it. Axis2 writes the reply
 * from the bean's getters, so each property has a getter and a setter.
 */
public class MailMessage
{
	private String from = "";
	private String to = "";
	/**
	 * Only date starts as null. The string properties start as "", so an unset one is sent empty.
	 */
	private Date date = null;
	private String subject = "";
	private String content = "";

	public String getFrom() { return from; }
	public void setFrom(String from) { this.from = from; }

	public String getTo() { return to; }
	public void setTo(String to) { this.to = to; }

	public Date getDate() { return date; }
	public void setDate(Date date) { this.date = date; }

	public String getSubject() { return subject; }
	public void setSubject(String subject) { this.subject = subject; }

	public String getContent() { return content; }
	public void setContent(String content) { this.content = content; }
}
