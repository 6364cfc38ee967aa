package dorvetix.mobile.sms;

/**
 * An SMS gateway that sends on behalf of an account (user@domain), for gateways that bill or
 * sign per account: send returns 0 when the gateway took the message.
 */
public interface SendSMSInterfaceExt
{
	/**
	 * strAccount is user@domain, and a nonzero result means the gateway refused.
	 */
	public int send(String strAccount, String strMobile, String strContent);
}
