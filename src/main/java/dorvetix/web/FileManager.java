package dorvetix.web;

/**
 * MailMain.init calls init() before anything else is set up. No file of the program keeps state
 * here, so there is nothing to prepare.
 */
public class FileManager
{
	/**
	 * Empty. Nothing is prepared, so calling it has no effect.
	 */
	public static void init()
	{
	}
}
