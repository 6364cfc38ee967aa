package dorvetix.greetingcard;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import dorvetix.util.SysConts;
import dorvetix.util.Util;
import dorvetix.web.MailMain;

/**
 * The greeting cards: the picture files in &lt;mail-server home&gt;/greetingcard. A card's id is
 * its file name; init reads the directory at start-up.
 */
public class GreetingCard
{
	private static final String[] EXTS = { ".jpg", ".jpeg", ".gif", ".png" };
	private static ArrayList s_alCard = new ArrayList();

	public String id = "";
	public File file = null;

	public static String getCardPath()
	{
		return MailMain.s_config.getMailServerPath() + SysConts.FILE_SEPARATOR + "greetingcard";
	}

	/**
	 * Builds the new list aside and swaps it in at the end. Cards added to the directory later are
	 * not seen until init runs again.
	 */
	public static synchronized void init()
	{
		ArrayList al = new ArrayList();
		File dir = new File(getCardPath());
		String[] names = dir.list();
		if (names != null)
		{
			// Sorted so the cards come in file-name order.
			Arrays.sort(names);
			for (int i = 0; i < names.length; i++)
			{
				// Files that fail Util.dirSafe or lack one of the picture extensions are skipped.
				if (!isCardName(names[i])) continue;
				File f = new File(dir, names[i]);
				if (!f.isFile()) continue;
				GreetingCard gc = new GreetingCard();
				gc.id = names[i];
				gc.file = f;
				al.add(gc);
			}
		}
		s_alCard = al;
	}

	private static boolean isCardName(String name)
	{
		if (!Util.dirSafe(name)) return false;
		String lowerName = name.toLowerCase();
		for (int i = 0; i < EXTS.length; i++)
			if (lowerName.endsWith(EXTS[i])) return true;
		return false;
	}

	/** the card of that id, or null */
	public static synchronized GreetingCard find(String id)
	{
		if (id == null) return null;
		for (int i = 0; i < s_alCard.size(); i++)
		{
			GreetingCard gc = (GreetingCard) s_alCard.get(i);
			// Ids are case-sensitive file names.
			if (gc.id.equals(id)) return gc;
		}
		return null;
	}

	/** the picture's content type from its extension */
	public String getContentType()
	{
		String lowerId = id.toLowerCase();
		if (lowerId.endsWith(".gif")) return "image/gif";
		if (lowerId.endsWith(".png")) return "image/png";
		// ".jpg", ".jpeg" and anything else get image/jpeg; init admits only the four extensions.
		return "image/jpeg";
	}
}
