/*
 * Stores, lists and deletes licence texts as files, for the system administrator only, and each
 * handler checks isAdmin first. store and del turn a name into <dir>/<name>.lic through getFile,
 * which accepts only a restricted pattern. list reads every .lic file from getDir and reports its
 * name, text, modification time and a fixed status.
 */
package dorvetix.web;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Date;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

import dorvetix.ajax.util.AjaxUtil;
import dorvetix.util.SysConts;
import dorvetix.util.UserAccount;
import dorvetix.util.Util;

/**
 * The licences the admin entered, kept as they were given, one file per licence in
 * conf/licence/ (<name>.lic). list shows what is stored, save stores a licence text ("name",
 * "licence"), del removes one ("name"). Nothing here makes or checks a key: every stored licence
 * is listed with the status "unverified".
 */
public class LicenceAjax
{
	static File getDir()
	{
		File f = new File(MailMain.s_config.getMailServerPath() + SysConts.FILE_SEPARATOR + "conf" + SysConts.FILE_SEPARATOR
				+ "licence");
		// The folder is created on first use, so list also works when no licence was ever stored.
		if (!f.exists())
			f.mkdirs();
		return f;
	}

	/** The file of a licence name (letters, digits, "-", "_", "."), or null. */
	static File getFile(String name)
	{
		if (name == null)
			return null;
		name = name.trim();
		// The trimmed name must be 1 to 64 of these characters and contain no "..": "main.2" gives
		// main.2.lic, while "a..b" or "x/y" gives null.
		if (!name.matches("[A-Za-z0-9_\\-.]{1,64}") || name.indexOf("..") != -1)
			return null;
		return new File(getDir(), name + ".lic");
	}

	/** Stores the text; 0 done, 1 bad name or empty text, 2 write failed. */
	static int store(String name, String text)
	{
		File f = getFile(name);
		if (f == null || text == null || text.trim().equals(""))
			return 1;
		FileOutputStream fos = null;
		try
		{
			fos = new FileOutputStream(f);
			// The trimmed text is written in the file charset and overwrites any licence already
			// stored under the same name.
			fos.write(text.trim().getBytes(SysConts.New_FileCharSet));
			return 0;
		}
		catch (IOException e)
		{
			return 2;
		}
		finally
		{
			if (fos != null)
				try
				{
					fos.close();
				}
				catch (IOException e)
				{
				}
		}
	}

	static boolean isAdmin(MailSession ms)
	{
		return ms != null && ms.userinfo != null && ms.userinfo.account.isUserType(UserAccount.usertype_SYSTEMADMIN);
	}

	public static void list(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		MailSession ms = WebUtil.getms(request, response);
		if (!isAdmin(ms))
		{
			AjaxUtil.ajaxFail(request, response, ms == null ? "info.nologin" : "info.notright", null);
			return;
		}
		File[] fs = getDir().listFiles();
		if (fs == null)
			fs = new File[0];
		// Files sort by path, which puts the licences in name order.
		Arrays.sort(fs);
		JSONObject jo = new JSONObject();
		try
		{
			JSONArray ja = new JSONArray();
			for (int i = 0; i < fs.length; i++)
			{
				String n = fs[i].getName();
				// Subfolders and files without the .lic ending are skipped.
				if (!fs[i].isFile() || !n.endsWith(".lic"))
					continue;
				String text;
				FileInputStream fis = new FileInputStream(fs[i]);
				try
				{
					text = new String(Util.readAll(fis), SysConts.New_FileCharSet);
				}
				finally
				{
					fis.close();
				}
				JSONObject j = new JSONObject();
				// The shown name drops the 4 characters of ".lic", so "main.lic" shows as "main".
				j.put("name", n.substring(0, n.length() - 4));
				j.put("licence", text);
				j.put("modifytime", Util.toLocalDate(new Date(fs[i].lastModified())));
				j.put("status", "unverified");
				ja.put(j);
			}
			jo.put("licences", ja);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		AjaxUtil.ajaxSuccess(request, response, jo);
	}

	public static void save(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		MailSession ms = WebUtil.getms(request, response);
		if (!isAdmin(ms))
		{
			AjaxUtil.ajaxFail(request, response, ms == null ? "info.nologin" : "info.notright", null);
			return;
		}
		int iRet = store(WebUtil.getParameter(request, true, "name"), WebUtil.getParameter(request, true, "licence"));
		// store returns 0 for success, 1 for a bad name or empty text (parameter error) and 2 for
		// a write failure.
		if (iRet == 0)
			AjaxUtil.ajaxSuccess(request, response, "info.sesuccess", null);
		else
			AjaxUtil.ajaxFail(request, response, iRet == 1 ? "info.paramerror" : "info.sefail", null);
	}

	public static void del(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		MailSession ms = WebUtil.getms(request, response);
		if (!isAdmin(ms))
		{
			AjaxUtil.ajaxFail(request, response, ms == null ? "info.nologin" : "info.notright", null);
			return;
		}
		File f = getFile(WebUtil.getParameter(request, true, "name"));
		// A bad name, a missing file and a failed delete all give the same failure answer.
		if (f == null || !f.exists() || !f.delete())
		{
			AjaxUtil.ajaxFail(request, response, "info.delfail", null);
			return;
		}
		AjaxUtil.ajaxSuccess(request, response, "info.delsuccess", null);
	}
}
