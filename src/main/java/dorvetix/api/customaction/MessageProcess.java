package dorvetix.api.customaction;

import dorvetix.mime.Message;
import dorvetix.util.UserAccount;

/**
 * A customer's processing of a message, named by SYS_CUSTOMACTION_MESSAGEPROCESS in the config and
 * loaded by class name. SendMessageThread hands it each spooled message whose action is
 * "custommessageprocess", with the account the message belongs to. Returns 0 on success.
 */
public interface MessageProcess
{
	/**
	 * 0 means the message was processed; any other value is a failure.
	 */
	public int process(UserAccount ua, Message msg);
}
