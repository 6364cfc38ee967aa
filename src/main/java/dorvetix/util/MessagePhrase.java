package dorvetix.util;

/**
 * One short-message phrase of a user (messagephrase.xml in the user's folder): a topic and the
 * text that is sent when the phrase is chosen.
 */
public class MessagePhrase
{
	/**
	 * The id is the key used by find and del; phrases without an id are dropped on load.
	 */
	public String id = "";
	public String topic = "";
	public String content = "";

	public MessagePhrase()
	{
	}
}
