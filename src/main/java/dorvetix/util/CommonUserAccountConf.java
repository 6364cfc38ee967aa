/*
 * Reads and writes the common account setting as UTF-8 text in one file under the mail-server
 * home. The path is taken from the global configuration on each call.
 */
package dorvetix.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import dorvetix.web.MailMain;

/**
 * The common account setting of the system: one text kept in conf/commonaccount.conf of the
 * mail-server home. No file means no setting ("").
 */
public class CommonUserAccountConf
{
	private static File getFile()
	{
		return new File(MailMain.s_config.getMailServerPath() + SysConts.FILE_SEPARATOR + "conf" + SysConts.FILE_SEPARATOR + "commonaccount.conf");
	}

	public static String getCommonAccountConf() throws IOException
	{
		File f = getFile();
		if (!f.exists())
			return "";
		byte[] bs = new byte[(int) f.length()];
		FileInputStream in = new FileInputStream(f);
		try
		{
			int off = 0;
			// read may return fewer bytes than asked for, so it loops until the array is full or
			// the stream ends.
			while (off < bs.length)
			{
				int n = in.read(bs, off, bs.length - off);
				if (n < 0)
					break;
				off += n;
			}
		}
		finally
		{
			in.close();
		}
		return new String(bs, "UTF-8");
	}

	public static void saveCommonAccountConf(String commonAccount) throws IOException
	{
		// Overwrites the file, and a null setting is stored as empty; the conf directory must
		// already exist.
		FileOutputStream out = new FileOutputStream(getFile());
		try
		{
			out.write((commonAccount == null ? "" : commonAccount).getBytes("UTF-8"));
		}
		finally
		{
			out.close();
		}
	}
}
