package dorvetix.security;

/**
 * One security class (secret level) of mails, attachments and users. The mail header
 * X-Sec-Class and the user module's sec_class hold strId; a higher iLevel is more secret.
 */
public class Sec_Class {
	public String strId = "";

	public String strName = "";

	/**
	 * Compared with < in SecAdmin.checkSec_lower; a user without a known class counts as 0.
	 */
	public int iLevel = 0;
}
