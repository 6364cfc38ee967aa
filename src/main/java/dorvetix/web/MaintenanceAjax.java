/*
 * Keeps small admin-maintained lists in one JSON file under the mail server's conf directory. Each
 * call loads the whole file afresh, with no cache. Every read and every read-modify-write runs
 * inside the one static lock, so two saves in this process cannot interleave and lose an entry. A
 * change is written to a temporary file that then replaces the original. check gates each handler:
 * reading needs a signed-in session, while saving and deleting need a system admin.
 */
package dorvetix.web;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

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
 * Data lists the admin maintains for the other pages, such as the posts (job titles) that
 * group conditions test: conf/maintenance.json holds { "<datatype>": [ {"id":..,"name":..} ] }.
 * getData lists a "datatype" (default "post"), saveData adds or renames an entry ("id" empty
 * for a new one, "name"), delData removes the "id" values. Changes are for system admins.
 */
public class MaintenanceAjax
{
	/**
	 * Holds off only threads in this JVM; another process writing the same file is not held off.
	 */
	private static Object	m_lock	= new Object();

	private static File getFile()
	{
		return new File(MailMain.s_config.getMailServerPath() + SysConts.FILE_SEPARATOR + "conf" + SysConts.FILE_SEPARATOR
				+ "maintenance.json");
	}

	private static JSONObject load()
	{
		return load(false);
	}

	/**
	 * With bStrict, an existing file that cannot be read or parsed throws instead of giving an
	 * empty object. saveData and delData therefore never overwrite it with a list built from
	 * nothing, while readers use the lenient form and see no entries.
	 */
	private static JSONObject load(boolean bStrict)
	{
		File f = getFile();
		if (f.exists())
		{
			try
			{
				FileInputStream fis = new FileInputStream(f);
				try
				{
					return new JSONObject(new String(Util.readAll(fis), SysConts.New_FileCharSet));
				}
				finally
				{
					fis.close();
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
				if (bStrict)
					throw new IllegalStateException("cannot read " + f.getAbsolutePath(), e);
			}
		}
		// A missing file is the normal empty start, not an error.
		return new JSONObject();
	}

	private static void store(JSONObject jo) throws IOException
	{
		File f = getFile();
		File fTemp = new File(f.getAbsolutePath() + ".tmp");
		FileOutputStream fos = new FileOutputStream(fTemp);
		try
		{
			fos.write(jo.toString().getBytes(SysConts.New_FileCharSet));
		}
		finally
		{
			fos.close();
		}
		// The old file is removed first because File.renameTo can fail on some platforms when the
		// target exists.
		f.delete();
		if (!fTemp.renameTo(f))
			throw new IOException("cannot write " + f.getAbsolutePath());
	}

	private static String getType(HttpServletRequest request)
	{
		String s = request.getParameter("datatype");
		// Anything outside 1 to 32 letters, digits or underscores, such as "a-b" or a missing
		// parameter, is read as "post", so the value can never name an arbitrary key.
		if (s == null || !s.matches("[A-Za-z0-9_]{1,32}"))
			return "post";
		return s;
	}

	private static JSONArray getList(JSONObject jo, String type)
	{
		JSONArray ja = jo.optJSONArray(type);
		return ja == null ? new JSONArray() : ja;
	}

	/** The posts: JSONObject entries with "id" and "name". */
	public static List getPostList()
	{
		// The entries are the freshly loaded objects themselves, so changing them does not touch
		// the file.
		List list = new ArrayList();
		synchronized (m_lock)
		{
			JSONArray ja = getList(load(), "post");
			for (int i = 0; i < ja.length(); i++)
			{
				JSONObject j = ja.optJSONObject(i);
				if (j != null)
					list.add(j);
			}
		}
		return list;
	}

	private static MailSession check(boolean bAjax, boolean bChange, HttpServletRequest request, HttpServletResponse response)
			throws IOException
	{
		MailSession ms = WebUtil.getms(request, response);
		if (ms == null || ms.userinfo == null)
		{
			AjaxUtil.ajaxFail(request, response, "info.nologin", null);
			return null;
		}
		if (bChange && !ms.userinfo.account.isUserType(UserAccount.usertype_SYSTEMADMIN))
		{
			AjaxUtil.ajaxFail(request, response, "info.noright", null);
			return null;
		}
		return ms;
	}

	public static void getData(boolean bAjax, HttpServletRequest request, HttpServletResponse response) throws ServletException,
			IOException
	{
		if (check(bAjax, false, request, response) == null)
			return;
		JSONObject jo = new JSONObject();
		try
		{
			synchronized (m_lock)
			{
				// A failure here is only printed, and the reply still reports success, whether or
				// not "items" was filled.
				jo.put("items", getList(load(), getType(request)));
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		AjaxUtil.ajaxSuccess(request, response, jo);
	}

	public static void saveData(boolean bAjax, HttpServletRequest request, HttpServletResponse response) throws ServletException,
			IOException
	{
		if (check(bAjax, true, request, response) == null)
			return;
		String type = getType(request);
		String id = WebUtil.getParameter(request, bAjax, "id").trim();
		String name = WebUtil.getParameter(request, bAjax, "name").trim();
		if (name.equals(""))
		{
			AjaxUtil.ajaxFail(request, response, "info.paramerror", null);
			return;
		}
		try
		{
			synchronized (m_lock)
			{
				JSONObject jo = load(true);
				JSONArray ja = getList(jo, type);
				JSONObject item = null;
				// The search runs only for a non-empty id; when several entries share the id, the
				// last one found is renamed.
				for (int i = 0; !id.equals("") && i < ja.length(); i++)
				{
					JSONObject j = ja.optJSONObject(i);
					if (j != null && id.equals(j.optString("id")))
						item = j;
				}
				if (item == null)
				{
					item = new JSONObject();
					// An id that is given but not found becomes the id of a new entry; an empty id
					// gets the current time in milliseconds.
					item.put("id", id.equals("") ? String.valueOf(System.currentTimeMillis()) : id);
					ja.put(item);
				}
				item.put("name", name);
				// Needed when getList made a fresh array because the type had no list yet.
				jo.put(type, ja);
				store(jo);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			AjaxUtil.ajaxFail(request, response, "info.sefail", null);
			return;
		}
		AjaxUtil.ajaxSuccess(request, response, "info.sesuccess", null);
	}

	public static void delData(boolean bAjax, HttpServletRequest request, HttpServletResponse response) throws ServletException,
			IOException
	{
		if (check(bAjax, true, request, response) == null)
			return;
		String type = getType(request);
		String[] ids = request.getParameterValues("id");
		try
		{
			synchronized (m_lock)
			{
				JSONObject jo = load(true);
				JSONArray ja = getList(jo, type);
				JSONArray jaNew = new JSONArray();
				for (int i = 0; i < ja.length(); i++)
				{
					JSONObject j = ja.optJSONObject(i);
					boolean bDel = false;
					// With no id parameter nothing matches, so the file is rewritten with the same
					// entries, minus any entry that is not a JSON object.
					for (int k = 0; j != null && ids != null && k < ids.length; k++)
					{
						if (ids[k].equals(j.optString("id")))
							bDel = true;
					}
					if (j != null && !bDel)
						jaNew.put(j);
				}
				jo.put(type, jaNew);
				store(jo);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			AjaxUtil.ajaxFail(request, response, "info.delfail", null);
			return;
		}
		AjaxUtil.ajaxSuccess(request, response, "info.delsuccess", null);
	}
}
