/*
 * Keeps each user's named recipient lists in one XML file under the user path and answers three
 * ajax calls: list all, get one by id, and save (add, update or delete). Every call first passes
 * session, which checks the login and the group-send right. load then reads the whole file into
 * String[]{id, name, addresses} entries. For a change, save edits that list in memory and rewrites
 * the whole file.
 */
package dorvetix.groupsend;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Vector;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

import dorvetix.ajax.util.AjaxUtil;
import dorvetix.util.ConfParam;
import dorvetix.util.Param;
import dorvetix.util.SysConts;
import dorvetix.util.UserAccount;
import dorvetix.util.Util;
import dorvetix.web.MailSession;
import dorvetix.web.WebUtil;

/**
 * The user's group-send lists (for users allowed to send to groups, UserModule.enable_groupsend):
 * named lists of recipient addresses kept in &lt;user path&gt;/groupsend.xml as
 * &lt;groupsendlist&gt;&lt;groupsend id="" name=""&gt;addr;addr;...&lt;/groupsend&gt;&lt;/groupsendlist&gt;.
 * Parameters: id, name, addresses (separated by ; , or new lines), op=del to remove.
 */
public class GroupSendAdmin
{
	private static String getFile(MailSession ms)
	{
		// This is null when getSuitUserPath gives no path. load then returns an empty list, and
		// the save handler answers info.sefail.
		String path = UserAccount.getSuitUserPath(ms.userinfo.getUid(), ms.userinfo.domain);
		return path == null ? null : path + SysConts.FILE_SEPARATOR + "groupsend.xml";
	}

	/** the lists: each String[]{id, name, addresses} */
	private static ArrayList load(String strFile)
	{
		ArrayList al = new ArrayList();
		// A missing file, a file Open cannot read, and a file without entries all give an empty
		// list, so a first-time user sees no lists rather than an error.
		if (strFile == null || !new File(strFile).exists()) return al;
		ConfParam cp = new ConfParam();
		if (cp.Open(strFile) != 0) return al;
		Vector v = cp.GetParamVt("groupsendlist.groupsend");
		if (v == null) return al;
		Enumeration en = v.elements();
		while (en.hasMoreElements())
		{
			Param p = (Param) en.nextElement();
			String id = p.getAttribte("id");
			// Entries without an id are skipped, so they disappear at the next save.
			if (id == null || id.length() == 0) continue;
			String name = p.getAttribte("name");
			al.add(new String[] { id, name == null ? "" : name, p.ParamValue == null ? "" : p.ParamValue.trim() });
		}
		return al;
	}

	private static boolean save(String strFile, ArrayList al)
	{
		StringBuffer sb = new StringBuffer();
		sb.append("<?xml version=\"1.0\" encoding=\"").append(SysConts.New_FileCharSet).append("\"?>\r\n<groupsendlist>\r\n");
		for (int i = 0; i < al.size(); i++)
		{
			String[] g = (String[]) al.get(i);
			sb.append("   <groupsend id=\"").append(Util.htmlspecialchars(g[0], false, false));
			sb.append("\" name=\"").append(Util.htmlspecialchars(g[1], false, false)).append("\">");
			sb.append(Util.htmlspecialchars(g[2], false, false)).append("</groupsend>\r\n");
		}
		sb.append("</groupsendlist>");
		RandomAccessFile raf = null;
		try
		{
			File f = new File(strFile);
			// The old file is deleted first, because RandomAccessFile writes over the existing
			// bytes from the start without truncating, and a shorter document would otherwise
			// leave the old tail behind.
			f.delete();
			raf = new RandomAccessFile(f, "rw");
			raf.write(sb.toString().getBytes(SysConts.New_FileCharSet));
			return true;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return false;
		}
		finally
		{
			if (raf != null) try { raf.close(); } catch (Exception e) {}
		}
	}

	/**
	 * The failure answer is written here. A null return only tells the caller to stop.
	 */
	private static MailSession session(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException
	{
		MailSession ms = WebUtil.getms(request, response);
		if (ms == null || ms.userinfo == null)
		{
			AjaxUtil.ajaxFail(request, response, "info.nologin", null);
			return null;
		}
		if (!ms.userinfo.account.m_UserModule.enable_groupsend)
		{
			AjaxUtil.ajaxFail(request, response, "info.noright", null);
			return null;
		}
		return ms;
	}

	private static JSONObject toJSON(String[] g) throws Exception
	{
		JSONObject jo = new JSONObject();
		jo.put("id", g[0]);
		jo.put("name", g[1]);
		jo.put("addresses", g[2]);
		return jo;
	}

	private static String[] find(ArrayList al, String id)
	{
		// The id must match exactly and case-sensitively. A null id matches nothing, so save
		// treats it as a new list.
		for (int i = 0; id != null && i < al.size(); i++)
		{
			String[] g = (String[]) al.get(i);
			if (g[0].equals(id)) return g;
		}
		return null;
	}

	public static void getGroupSendList(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException
	{
		MailSession ms = session(request, response);
		if (ms == null) return;
		ArrayList al = load(getFile(ms));
		try
		{
			JSONArray ja = new JSONArray();
			for (int i = 0; i < al.size(); i++)
				ja.put(toJSON((String[]) al.get(i)));
			JSONObject jo = new JSONObject();
			// ret_code 0 marks success. total is the number of lists in groupsendlist.
			jo.put("ret_code", 0);
			jo.put("total", ja.length());
			jo.put("groupsendlist", ja);
			response.getWriter().write(jo.toString());
		}
		catch (Exception e)
		{
			AjaxUtil.ajaxFail(request, response, "info.sefail", null);
		}
	}

	public static void getGroupSend(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException
	{
		MailSession ms = session(request, response);
		if (ms == null) return;
		String[] g = find(load(getFile(ms)), WebUtil.getParameter(request, true, "id"));
		if (g == null)
		{
			AjaxUtil.ajaxFail(request, response, "info.notexist", null);
			return;
		}
		try
		{
			JSONObject jo = new JSONObject();
			jo.put("ret_code", 0);
			jo.put("groupsend", toJSON(g));
			response.getWriter().write(jo.toString());
		}
		catch (Exception e)
		{
			AjaxUtil.ajaxFail(request, response, "info.sefail", null);
		}
	}

	public static void save(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		MailSession ms = session(request, response);
		if (ms == null) return;
		String strFile = getFile(ms);
		if (strFile == null)
		{
			AjaxUtil.ajaxFail(request, response, "info.sefail", null);
			return;
		}
		String id = WebUtil.getParameter(request, true, "id");
		String op = WebUtil.getParameter(request, true, "op");
		ArrayList al = load(strFile);
		// g is the same array that is held in al, so setting g[1] and g[2] below changes the
		// stored entry in place.
		String[] g = find(al, id);
		if ("del".equals(op))
		{
			// Deleting an unknown id still rewrites the file and reports success.
			if (g != null) al.remove(g);
		}
		else
		{
			String name = WebUtil.getParameter(request, true, "name");
			String addresses = WebUtil.getParameter(request, true, "addresses");
			// An empty name is refused before anything is changed or written.
			if (name.length() == 0)
			{
				AjaxUtil.ajaxFail(request, response, "info.nameempty", null);
				return;
			}
			// Addresses are normalised. For example, "a@x; b@y,\r\nc@z" splits into a@x, b@y and
			// c@z, which are stored as "a@x;b@y;c@z". Empty pieces from repeated separators are
			// dropped.
			String[] parts = addresses.split("[;,\\r\\n]+");
			StringBuffer sb = new StringBuffer();
			for (int i = 0; i < parts.length; i++)
			{
				String a = parts[i].trim();
				if (a.length() == 0) continue;
				if (sb.length() > 0) sb.append(';');
				sb.append(a);
			}
			if (g == null)
			{
				// An id the client sends that matches no list is not used. The new list gets a
				// fresh id from Util.getSNO.
				g = new String[] { Util.getSNO(), "", "" };
				al.add(g);
			}
			g[1] = name;
			g[2] = sb.toString();
		}
		if (!save(strFile, al))
		{
			AjaxUtil.ajaxFail(request, response, "info.sefail", null);
			return;
		}
		AjaxUtil.ajaxSuccess(request, response, "info.sesuccess", null);
	}
}
