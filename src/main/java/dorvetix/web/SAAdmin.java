package dorvetix.web;

import java.io.File;
import java.io.FileOutputStream;

import dorvetix.util.SysConts;
import dorvetix.util.Util;

/**
 * Bayes learning of the anti-spam engine. The engine runs in the mail transfer agent; the web
 * side hands it messages to learn by putting copies into &lt;mail-server home&gt;/bayes/learn/spam
 * or .../ham, which the engine reads and empties.
 */
public class SAAdmin
{
	/**
	 * The value is the name of the learning directory under bayes/learn that the engine reads.
	 * learnSpam passes it to learn.
	 */
	public static final String LEARN_SPAM = "spam";
	public static final String LEARN_HAM = "ham";

	public static String getLearnPath(String strType)
	{
		return MailMain.s_config.getMailServerPath() + SysConts.FILE_SEPARATOR + "bayes" + SysConts.FILE_SEPARATOR
				+ "learn" + SysConts.FILE_SEPARATOR + strType;
	}

	/** a new file name in the learning directory of that type (the directory is created) */
	public static File newLearnFile(String strType)
	{
		File dir = new File(getLearnPath(strType));
		// The result of mkdirs is not checked. If the directory still does not exist, the
		// FileOutputStream in learn throws and that message counts as failed.
		if (!dir.exists()) dir.mkdirs();
		return new File(dir, Util.getSNO() + ".eml");
	}

	public static int learnSpam(String strDomain, String strUserName, String strFolder, String[] msgnums)
	{
		return learn(LEARN_SPAM, strDomain, strUserName, strFolder, msgnums);
	}

	public static int learnHam(String strDomain, String strUserName, String strFolder, String[] msgnums)
	{
		return learn(LEARN_HAM, strDomain, strUserName, strFolder, msgnums);
	}

	/** 0 when every message was handed over, 1 when one failed, 2 when nothing was given */
	private static int learn(String strType, String strDomain, String strUserName, String strFolder, String[] msgnums)
	{
		// The whole call is refused with 2 before any message is read. A single bad message number
		// only sets 1, and the remaining messages are still handed over.
		if (msgnums == null || msgnums.length == 0 || strFolder == null || !Util.dirSafe(strFolder)) return 2;
		int iRet = 0;
		for (int i = 0; i < msgnums.length; i++)
		{
			if (msgnums[i] == null || !Util.dirSafe(msgnums[i]))
			{
				iRet = 1;
				continue;
			}
			byte[] b = MessageAdmin.getMsgOrg(strDomain, strUserName, strFolder, msgnums[i]);
			if (b == null)
			{
				iRet = 1;
				continue;
			}
			File f = newLearnFile(strType);
			FileOutputStream fos = null;
			try
			{
				fos = new FileOutputStream(f);
				fos.write(b);
			}
			catch (Exception e)
			{
				// A failed write marks the result 1 but does not stop the loop. A file created
				// before the failure stays in the learning directory.
				iRet = 1;
			}
			finally
			{
				if (fos != null) try { fos.close(); } catch (Exception e) {}
			}
		}
		return iRet;
	}
}
