/*
 * Plain holder of one t_spamreport row, filled by SpamAbstractDB.getItemList and passed to
 * addSpamReport for inserting.
 */
package dorvetix.antispam.report;

import java.util.Date;

/**
 * One spam report mail sent to a user (a row of t_spamreport).
 */
public class SpamAbstractItem {
	private int id = 0;
	private String emailAccount = "";
	/**
	 * Null until set; addSpamReport then stores the current time instead, and getItemList always
	 * sets it from the stored milliseconds.
	 */
	private Date createTime = null;
	private int emailSize = 0;
	private String fileName = "";

	public int getId() {
		return id;
	}

	/**
	 * addSpamReport calls this with the id it assigns, so a value set before inserting is
	 * replaced.
	 */
	public void setId(int id) {
		this.id = id;
	}

	public String getEmailAccount() {
		return emailAccount;
	}

	public void setEmailAccount(String emailAccount) {
		this.emailAccount = emailAccount;
	}

	public Date getCreateTime() {
		return createTime;
	}

	public void setCreateTime(Date createTime) {
		this.createTime = createTime;
	}

	public int getEmailSize() {
		return emailSize;
	}

	public void setEmailSize(int emailSize) {
		this.emailSize = emailSize;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}
}
