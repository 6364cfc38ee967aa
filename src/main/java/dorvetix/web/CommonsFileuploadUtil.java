/*
 * Accepts a multipart upload into the session's editor directory and gives each file a fresh name.
 * The name is a serial number from Util.getSNO, followed by the client's extension only when that
 * extension is a known image type. The file is moved under that name, and its url and the client
 * file name are returned in the JSON answer. Any failure after the upload is answered with
 * info.uploadfail.
 */
package dorvetix.web;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

import dorvetix.ajax.util.AjaxUtil;
import dorvetix.util.Util;

/**
 * Uploads files (pictures pasted or inserted in the html editor) into the session's editor
 * directory, which the web server serves under MailSession.getEditorTempUrl(). Each file is
 * recorded in MailSession.m_hsEditorUpload (url -> file name), from where a saved mail or
 * template picks up the files its content refers to. Answers {ret_code, files:[{name, url}]}.
 */
public class CommonsFileuploadUtil
{
	/**
	 * The upload cap in bytes is 20971520; larger requests get info.uploadmore.
	 */
	private static final long MAX_SIZE = 20L * 1024 * 1024;

	/**
	 * Entries are lowercase and include the dot, because the extension is compared after
	 * toLowerCase and keeps its leading dot.
	 */
	private static final List<String> IMAGE_EXTS = Arrays.asList(".jpg", ".jpeg", ".png", ".gif", ".bmp", ".webp");

	private static boolean isImageExt(String ext)
	{
		return IMAGE_EXTS.contains(ext);
	}

	public static void upload(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		MailSession ms = WebUtil.getms(request, response);
		if (ms == null || ms.userinfo == null)
		{
			AjaxUtil.ajaxFail(request, response, "info.nologin", null);
			return;
		}
		String dir = ms.getEditorTempPath();
		MultipartRequest req;
		try
		{
			req = new MultipartRequest(request, dir, MAX_SIZE);
		}
		catch (UploadMoreException e)
		{
			AjaxUtil.ajaxFail(request, response, "info.uploadmore", null);
			return;
		}
		catch (IOException e)
		{
			AjaxUtil.ajaxFail(request, response, "info.uploadfail", null);
			return;
		}
		try
		{
			JSONArray ja = new JSONArray();
			Enumeration files = req.getFileNames();
			while (files.hasMoreElements())
			{
				String name = (String) files.nextElement();
				File f = req.getFile(name);
				String shown = req.getFilename(name);
				String ext = "";
				// The dot must not be the first character and at most five characters may follow
				// it. For example, "photo.JPEG" has iDot 5 and length 10, 10 - 5 = 5 <= 6, so ext
				// is ".jpeg".
				int iDot = shown == null ? -1 : shown.lastIndexOf('.');
				if (iDot > 0 && shown.length() - iDot <= 6) ext = shown.substring(iDot).toLowerCase();
				// A non-image extension such as ".txt" passes the length check but is dropped
				// here, so that file is stored with no extension.
				if (!Util.dirSafe(ext) || !isImageExt(ext)) ext = "";
				// The stored name never contains the client's name, only the generated serial and
				// the vetted extension.
				String strFileName = Util.getSNO() + ext;
				File target = new File(dir, strFileName);
				// When renameTo fails, the file is copied to the target instead and the temporary
				// source is deleted.
				if (!f.renameTo(target))
				{
					Util.copyFile(f, target);
					f.delete();
				}
				String url = ms.getEditorTempUrl() + strFileName;
				ms.m_hsEditorUpload.put(url, strFileName);
				JSONObject jo = new JSONObject();
				jo.put("name", shown);
				jo.put("url", url);
				ja.put(jo);
			}
			response.setContentType("text/html;charset=UTF-8");
			JSONObject jo = new JSONObject();
			jo.put("ret_code", 0);
			jo.put("files", ja);
			response.getWriter().write(jo.toString());
		}
		catch (Exception e)
		{
			// An exception part way through the loop sends a failure, even though files handled
			// before it were already moved and recorded in m_hsEditorUpload.
			AjaxUtil.ajaxFail(request, response, "info.uploadfail", null);
		}
	}
}
