package dorvetix.mobile.sms;

/**
 * An SMS gateway that sends as the system: send returns 0 when the gateway took the message.
 */
public interface SendSMSInterface
{
	/**
	 * Any result other than 0 means the gateway did not take the message.
	 */
	public int send(String strMobile, String strContent);
}
