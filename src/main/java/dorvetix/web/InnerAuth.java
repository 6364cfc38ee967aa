package dorvetix.web;

/**
 * The authentication against the mail server's own accounts (account.xml of each user), the
 * one MailMain uses.
 */
public class InnerAuth extends Auth {
	/**
	 * All behaviour comes from Auth. This constructor sets nothing.
	 */
	public InnerAuth() {
	}
}
