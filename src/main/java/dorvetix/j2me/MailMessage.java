/*
 * Plain holder for one opened message: the header strings and the text start empty, the date stays
 * null until setDate, and callers fill the attachment table directly.
 */
package dorvetix.j2me;

import java.util.Date;
import java.util.Hashtable;

/**
 * One message opened by the J2ME client (MailAdmin.viewMessage / viewMessageWithHTML); attachs
 * maps each attachment's file name to its MimeAttach.
 */
public class MailMessage
{
	private String from = "";
	private String to = "";
	private String cc = "";
	/**
	 * Unlike the string fields, this one starts as null, so readers of getDate must handle a
	 * message that never had a date set.
	 */
	private Date date = null;
	private String subject = "";
	private String content = "";
	public Hashtable attachs = new Hashtable();

	public String getFrom() { return from; }
	public void setFrom(String from) { this.from = from; }

	public String getTo() { return to; }
	public void setTo(String to) { this.to = to; }

	public String getCc() { return cc; }
	public void setCc(String cc) { this.cc = cc; }

	public Date getDate() { return date; }
	public void setDate(Date date) { this.date = date; }

	public String getSubject() { return subject; }
	public void setSubject(String subject) { this.subject = subject; }

	public String getContent() { return content; }
	public void setContent(String content) { this.content = content; }
}
