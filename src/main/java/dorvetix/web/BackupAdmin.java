/*
 * Serves the backup pages for system admins. Each public entry point passes a bAjax flag to a
 * private worker, which answers either with Ajax JSON or with an info page. Every worker first
 * calls checkAdmin, then resolves archive names through getBackupFile, so only a plain .zip name
 * inside the backup path is ever opened. save builds BackupCond entries with getConds, claims the
 * shared m_bRunning flag under the class lock and writes the archive on a daemon thread, which
 * clears the flag when done. restore runs in the request thread, and the list reports the flag as
 * "running".
 */
package dorvetix.web;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

import dorvetix.ajax.util.AjaxUtil;
import dorvetix.backup.Backup;
import dorvetix.backup.BackupCond;
import dorvetix.info.XInfo;
import dorvetix.util.SysConts;
import dorvetix.util.TMConfig;
import dorvetix.util.UserAccount;
import dorvetix.util.Util;

/**
 * Backup and restore of the mail server data (system admins). The archives (.zip, written by
 * dorvetix.backup.Backup) live in the backup path of the server. save makes an archive of the
 * chosen domains ("domains", separated by ";" or ","; empty means all) with mails ("email"),
 * address books ("addressbook") and net disk files ("netdisk"); upload stores an archive sent
 * by the admin; restore puts an archive ("filename") back; autoBackup is the nightly job.
 */
public class BackupAdmin
{
	/**
	 * True from the moment save claims a run until its thread finishes. It is set and cleared
	 * under the BackupAdmin.class lock, so at most one save thread writes at a time.
	 */
	private static boolean	m_bRunning	= false;

	/**
	 * Returns the session only for a signed-in system admin. Otherwise it has already answered the
	 * request (no login or no right) and returns null, so callers just return.
	 */
	private static MailSession checkAdmin(boolean bAjax, HttpServletRequest request, HttpServletResponse response) throws IOException
	{
		MailSession ms = WebUtil.getms(request, response);
		if (ms == null || ms.userinfo == null)
		{
			// Without a session there is no MailSession to pass, so the info page is shown with
			// null and aimed at the top frame.
			if (bAjax)
				AjaxUtil.ajaxFail(request, response, "info.nologin", null);
			else
				XInfo.gotoInfo(null, request, response, "info.nologin", null, XInfo.TARGET_TOP);
			return null;
		}
		if (!ms.userinfo.account.isUserType(UserAccount.usertype_SYSTEMADMIN))
		{
			answer(bAjax, ms, request, response, false, "info.notright", null);
			return null;
		}
		return ms;
	}

	/**
	 * One reply path for both modes. Ajax gets a fail, a success with the JSON payload, or a plain
	 * success; page mode shows the info text whatever bOk is.
	 */
	private static void answer(boolean bAjax, MailSession ms, HttpServletRequest request, HttpServletResponse response, boolean bOk,
			String info, JSONObject jo) throws IOException
	{
		if (bAjax)
		{
			if (!bOk)
				AjaxUtil.ajaxFail(request, response, info, null);
			else if (jo != null)
				AjaxUtil.ajaxSuccess(request, response, info, null, jo);
			else
				AjaxUtil.ajaxSuccess(request, response, info, null);
		}
		else
			XInfo.gotoInfo(ms, request, response, info, null, 0);
	}

	/**
	 * Creates the backup path on first use so that listing and writing find it; the configured
	 * string is returned unchanged.
	 */
	private static String getBackupDir()
	{
		String s = MailMain.s_config.getBackupPath();
		File f = new File(s);
		if (!f.exists())
			f.mkdirs();
		return s;
	}

	/** A plain archive name inside the backup path, or null. */
	private static File getBackupFile(String name)
	{
		if (name == null)
			return null;
		name = name.trim();
		// Rejects any '/', '\' or '..', so the name cannot leave the backup path, and anything not
		// ending in .zip in any case; e.g. "a/b.zip" and "x.tar" give null, while "Nightly.ZIP"
		// passes.
		if (name.equals("") || name.indexOf('/') != -1 || name.indexOf('\\') != -1 || name.indexOf("..") != -1
				|| !name.toLowerCase().endsWith(".zip"))
			return null;
		return new File(getBackupDir() + SysConts.FILE_SEPARATOR + name);
	}

	private static String newFileName(String prefix)
	{
		// The time stamp has second precision, so a call at 14:05:09 ends in ...140509.zip, and
		// two calls in the same second with the same prefix give the same name.
		return prefix + new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + ".zip";
	}

	/**
	 * Builds one BackupCond per domain, all with the same three flags. An explicit list is split
	 * on ';' or ',', blanks are dropped and names lower-cased, e.g. " A.com;;b.com," gives a.com
	 * and b.com. A null or blank list takes every domain of DomainList, and none if that list is
	 * null.
	 */
	private static List getConds(String sDomains, boolean bEmail, boolean bAddress, boolean bNetDisk)
	{
		ArrayList al = new ArrayList();
		ArrayList alDomain = new ArrayList();
		if (sDomains != null && !sDomains.trim().equals(""))
		{
			String[] ss = sDomains.split("[;,]");
			for (int i = 0; i < ss.length; i++)
			{
				if (!ss[i].trim().equals(""))
					alDomain.add(ss[i].trim().toLowerCase());
			}
		}
		else
		{
			DomainList dl = DomainList.getDomainList();
			for (int i = 0; dl != null && i < dl.alDomain.size(); i++)
				alDomain.add(((Domain) dl.alDomain.get(i)).DomainName);
		}
		for (int i = 0; i < alDomain.size(); i++)
		{
			BackupCond bc = new BackupCond();
			bc.domain = (String) alDomain.get(i);
			bc.bEmail = bEmail;
			bc.bAddressBook = bAddress;
			bc.bNetDisk = bNetDisk;
			al.add(bc);
		}
		return al;
	}

	private static void log(String sChinese, String sEnglish)
	{
		// Logs with code 13100 at level 2; the text language follows ServerConf.i_LOG_LANGUAGE.
		MailMain.s_log.log("0", 2, 13100, ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE ? sChinese : sEnglish);
	}

	/** The nightly backup: user data, and address books and the configuration as configured. */
	public static void autoBackup() throws Exception
	{
		// Every domain is included, with mails and net disk off and address books only when
		// b_AUTO_BACKUP_ADDRESS is set; anything further in the archive is up to
		// Backup.autoBackup.
		List conds = getConds(null, false, ServerConf.b_AUTO_BACKUP_ADDRESS, false);
		// Runs in the calling thread and neither checks nor sets m_bRunning.
		File f = new File(getBackupDir() + SysConts.FILE_SEPARATOR + newFileName("auto_"));
		new Backup().autoBackup(conds, f.getAbsolutePath());
		log("自动备份完成:" + f.getName(), "auto backup written: " + f.getName());
	}

	public static void save(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		save(false, request, response);
	}

	public static void save_Ajax(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		save(true, request, response);
	}

	/** Makes the archive in the background; "filename" names it (default backup_<time>.zip). */
	private static void save(boolean bAjax, HttpServletRequest request, HttpServletResponse response) throws ServletException,
			IOException
	{
		MailSession ms = checkAdmin(bAjax, request, response);
		if (ms == null)
			return;
		// A blank name gets a time-stamped default and a missing .zip is appended, e.g. "weekly"
		// becomes weekly.zip; getBackupFile then still refuses separators and '..'.
		String name = WebUtil.getParameter(request, bAjax, "filename");
		if (name.trim().equals(""))
			name = newFileName("backup_");
		else if (!name.toLowerCase().endsWith(".zip"))
			name = name + ".zip";
		final File f = getBackupFile(name);
		if (f == null)
		{
			answer(bAjax, ms, request, response, false, "info.paramerror", null);
			return;
		}
		// Each content flag is on unless its parameter is exactly "false", so an absent parameter
		// includes that content.
		final List conds = getConds(WebUtil.getParameter(request, bAjax, "domains"), !"false".equals(WebUtil.getParameter(request,
				bAjax, "email")), !"false".equals(WebUtil.getParameter(request, bAjax, "addressbook")), !"false".equals(WebUtil
				.getParameter(request, bAjax, "netdisk")));
		// The check and the claim happen under one lock, so two requests cannot both start a
		// thread; while busy, the answer is info.backuprunning.
		synchronized (BackupAdmin.class)
		{
			if (m_bRunning)
			{
				answer(bAjax, ms, request, response, false, "info.backuprunning", null);
				return;
			}
			m_bRunning = true;
		}
		// The reply goes out before the archive is finished; getBackupList_Ajax shows the running
		// flag and the file once it is written.
		Thread t = new Thread("Backup")
		{
			public void run()
			{
				try
				{
					new Backup().backup(conds, f.getAbsolutePath());
					log("备份完成:" + f.getName(), "backup written: " + f.getName());
				}
				catch (Exception e)
				{
					// A failed run deletes its partial archive so it does not appear in the list,
					// and the error is logged as 13101.
					f.delete();
					MailMain.s_log.log("0", 1, 13101, e);
				}
				finally
				{
					// Cleared in finally so that a failure does not leave every later save refused
					// as running.
					synchronized (BackupAdmin.class)
					{
						m_bRunning = false;
					}
				}
			}
		};
		// A daemon thread does not keep the JVM alive at shutdown.
		t.setDaemon(true);
		t.start();
		JSONObject jo = new JSONObject();
		try
		{
			// The chosen name is returned so the client can match the archive in the list.
			jo.put("filename", f.getName());
		}
		catch (Exception e)
		{
		}
		answer(bAjax, ms, request, response, true, "info.backupstart", jo);
	}

	public static void upload(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		upload(false, request, response);
	}

	public static void upload_Ajax(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		upload(true, request, response);
	}

	/** Stores the uploaded archives (.zip) in the backup path. */
	private static void upload(boolean bAjax, HttpServletRequest request, HttpServletResponse response) throws ServletException,
			IOException
	{
		MailSession ms = checkAdmin(bAjax, request, response);
		if (ms == null)
			return;
		// Parts are first written to a backupupload folder under the server temp path.
		String sTemp = MailMain.s_config.getServerTempPath() + SysConts.FILE_SEPARATOR + "backupupload";
		MultipartRequest mreq;
		try
		{
			mreq = new MultipartRequest(request, sTemp, -1);
		}
		catch (Exception e)
		{
			answer(bAjax, ms, request, response, false, "info.fileuploadfail", null);
			return;
		}
		int iNum = 0;
		Enumeration files = mreq.getFileNames();
		while (files.hasMoreElements())
		{
			String field = (String) files.nextElement();
			File fUp = mreq.getFile(field);
			// The target comes from the client's file name, run through the same plain .zip check;
			// a refused name deletes the temp file and is not counted.
			File fTarget = getBackupFile(mreq.getFilename(field));
			if (fUp == null)
				continue;
			if (fTarget == null)
			{
				fUp.delete();
				continue;
			}
			// renameTo may fail, for example across file systems, so the file is copied and the
			// temp file deleted instead.
			if (!fUp.renameTo(fTarget))
			{
				Util.copyFile(fUp, fTarget);
				fUp.delete();
			}
			iNum++;
		}
		// Success means at least one archive was stored; only refused parts, or none at all, give
		// info.fileuploadfail.
		answer(bAjax, ms, request, response, iNum > 0, iNum > 0 ? "info.fileuploadsus" : "info.fileuploadfail", null);
	}

	/** The archives of the backup path: name, size and time, newest first. */
	public static void getBackupList_Ajax(HttpServletRequest request, HttpServletResponse response) throws ServletException,
			IOException
	{
		MailSession ms = checkAdmin(true, request, response);
		if (ms == null)
			return;
		// listFiles returns null when the path cannot be read; an empty array lets the rest run
		// unchanged.
		File[] fs = new File(getBackupDir()).listFiles();
		if (fs == null)
			fs = new File[0];
		Arrays.sort(fs, new java.util.Comparator()
		{
			public int compare(Object o1, Object o2)
			{
				// Sorts newer files first. The long difference is mapped to -1, 0 or 1 rather than
				// cast to int, since a gap of more than about 24 days in milliseconds would
				// overflow an int and flip the order.
				long l = ((File) o2).lastModified() - ((File) o1).lastModified();
				return l > 0 ? 1 : (l < 0 ? -1 : 0);
			}
		});
		JSONObject jo = new JSONObject();
		try
		{
			JSONArray ja = new JSONArray();
			for (int i = 0; i < fs.length; i++)
			{
				// Only regular files ending in .zip are listed; other entries of the folder are
				// skipped.
				if (!fs[i].isFile() || !fs[i].getName().toLowerCase().endsWith(".zip"))
					continue;
				JSONObject j = new JSONObject();
				j.put("filename", fs[i].getName());
				j.put("size", fs[i].length());
				j.put("sizedesc", Util.formatbytesString(fs[i].length()));
				j.put("time", Util.toLocalDate(new Date(fs[i].lastModified())));
				ja.put(j);
			}
			jo.put("files", ja);
			// Lets the page tell whether a save thread is still writing.
			jo.put("running", m_bRunning);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		AjaxUtil.ajaxSuccess(request, response, jo);
	}

	public static void restore(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		restore(false, request, response);
	}

	public static void restore_Ajax(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		restore(true, request, response);
	}

	/** Puts the archive "filename" back (synchronously; it replaces the files it holds). */
	private static void restore(boolean bAjax, HttpServletRequest request, HttpServletResponse response) throws ServletException,
			IOException
	{
		MailSession ms = checkAdmin(bAjax, request, response);
		if (ms == null)
			return;
		// Uses the same name check as save; a refused name and a missing file both answer
		// info.filenotexist.
		File f = getBackupFile(WebUtil.getParameter(request, bAjax, "filename"));
		if (f == null || !f.exists())
		{
			answer(bAjax, ms, request, response, false, "info.filenotexist", null);
			return;
		}
		try
		{
			// Runs in the request thread, so the reply waits for the whole restore; a failure is
			// logged as 13102 and answered info.restorefail.
			new Backup().restore(f.getAbsolutePath());
			log("恢复备份:" + f.getName(), "restored backup: " + f.getName());
			answer(bAjax, ms, request, response, true, "info.restoresuccess", null);
		}
		catch (Exception e)
		{
			MailMain.s_log.log("0", 1, 13102, e);
			answer(bAjax, ms, request, response, false, "info.restorefail", null);
		}
	}

	/** A name for a new archive: backup_<yyyyMMddHHmmss>.zip. */
	public static void getBackupFileName(HttpServletRequest request, HttpServletResponse response) throws ServletException,
			IOException
	{
		MailSession ms = checkAdmin(true, request, response);
		if (ms == null)
			return;
		JSONObject jo = new JSONObject();
		try
		{
			// Only a suggested name: nothing is created, and save makes the same kind of name
			// itself when filename is blank.
			jo.put("filename", newFileName("backup_"));
		}
		catch (Exception e)
		{
		}
		AjaxUtil.ajaxSuccess(request, response, jo);
	}
}
