package dorvetix.init.convertor;

import java.util.Hashtable;
import java.util.StringTokenizer;

import dorvetix.web.MailMain;

/**
 * Registry of the converters from other mail systems. init takes class names separated by ";",
 * "," or blanks (the built-in list m_innerConvertor, then the SYS_INPUT_MAIL_CONVERTOR setting),
 * loads each class and registers it under its getName(). getConvertor gives a fresh instance,
 * since a converter keeps the state of one run.
 */
public class ConvertorAdmin
{
	/**
	 * Class names are separated by ";". A class missing from the build is logged and skipped.
	 */
	public static String	m_innerConvertor	= "dorvetix.init.convertor.Convert4IMAP4;dorvetix.init.convertor.Convert4OldMail;"
														+ "dorvetix.init.convertor.Convert4Archive;dorvetix.init.convertor.Convert4CoreMail_address;"
														+ "dorvetix.init.convertor.Convert4CoreMail_netdisk;dorvetix.init.convertor.Convert4WinWebMail_netdisk;"
														+ "dorvetix.init.convertor.Convertor4Coremail2;dorvetix.init.convertor.Convertor4EYou_users;"
														+ "dorvetix.init.convertor.Convertor4EYou_users_ldif;dorvetix.init.convertor.Convertor4Extmail_addressbook;"
														+ "dorvetix.init.convertor.Convertor4FDTS;dorvetix.init.convertor.Convertor4HYCYRUSIMAP;"
														+ "dorvetix.init.convertor.Convertor4KerioMail;dorvetix.init.convertor.Convertor4MDaemon_add;"
														+ "dorvetix.init.convertor.Convertor4MailEnable";

	private Hashtable		m_hsConvertor		= new Hashtable();

	/**
	 * Adds to the registry without clearing it. A later class with the same getName() replaces the
	 * earlier one, so the SYS_INPUT_MAIL_CONVERTOR list, loaded after the built-in one, overrides
	 * it. A null list does nothing.
	 */
	public synchronized void init(String sClassNames)
	{
		if (sClassNames == null)
			return;
		StringTokenizer st = new StringTokenizer(sClassNames, ";, \t\r\n");
		while (st.hasMoreTokens())
		{
			String sClass = st.nextToken();
			try
			{
				// Throwable is caught so that linkage errors from a missing class are skipped too.
				Class c = Class.forName(sClass);
				// The instance exists only to read getName(). The class needs a public no-argument
				// constructor and must implement Convertor, or it is skipped.
				Convertor conv = (Convertor) c.newInstance();
				m_hsConvertor.put(conv.getName(), c);
			}
			catch (Throwable e)
			{
				// a converter that is not in this build is skipped
				if (MailMain.s_log != null)
					MailMain.s_log.log("0", 1, 9002, "convertor not loaded: " + sClass + " " + e);
			}
		}
	}

	/** A new instance of the converter registered under the name, or null. */
	public synchronized Convertor getConvertor(String name)
	{
		if (name == null)
			return null;
		Class c = (Class) m_hsConvertor.get(name);
		if (c == null)
			return null;
		try
		{
			// A new instance on every call; a failed instantiation returns null like an unknown
			// name.
			return (Convertor) c.newInstance();
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return null;
		}
	}
}
