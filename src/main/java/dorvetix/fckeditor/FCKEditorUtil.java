/*
 * Handles an image upload from the HTML editor: checks the session, parses the multipart body into
 * the session's editor directory, takes the first file field, accepts it only with an image
 * extension, and renames it to a generated name. The URL is then recorded in the session and
 * answered. Error codes are 1 for no login, a parse failure or a failed rename; 202 for no file or
 * a non-image; and 0 for success. Every path ends in exactly one call to answer.
 */
package dorvetix.fckeditor;

import java.io.File;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import dorvetix.ajax.util.AjaxUtil;
import dorvetix.util.Util;
import dorvetix.web.MailSession;
import dorvetix.web.MultipartRequest;
import dorvetix.web.ServerConf;
import dorvetix.web.WebUtil;

/**
 * An image put into the HTML editor (FCKeditor) is uploaded here (multipart, any file field).
 * It is kept in the session's editor directory and shown from temp/<sessionid>/<name>; the
 * session remembers url -> file name (m_hsEditorUpload) so that a mail or template that uses
 * the image takes the file along. The answer is the FCKeditor call
 * window.parent.OnUploadCompleted(error, url, name, message), or JSON for ajax.
 */
public class FCKEditorUtil {
	/**
	 * Compared with the lower-cased text from the last dot, so "a.JPG" gives ".jpg" and
	 * "x.tar.png" gives ".png".
	 */
	private static final String[] IMAGE_EXT = { ".jpg", ".jpeg", ".gif", ".png", ".bmp" };

	public static void uploadImage(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		uploadImage(false, request, response);
	}

	public static void uploadImage(boolean bAjax, HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		MailSession ms = WebUtil.getms(request, response);
		if (ms == null) {
			answer(bAjax, request, response, 1, "", "", "info.nologin");
			return;
		}
		String path = ms.getEditorTempPath();
		MultipartRequest mreq = null;
		try {
			// The setting is in megabytes, so 10 becomes 10485760 bytes; a setting of 0 or less
			// passes -1.
			long lMax = (long) ServerConf.i_WM_MAX_ATTACHMENT_SIZE * 1024L * 1024L;
			mreq = new MultipartRequest(request, path, lMax > 0 ? lMax : -1);
		} catch (Exception e) {
			answer(bAjax, request, response, 1, "", "", "info.uploadfail");
			return;
		}
		Enumeration enumx = mreq.getFileNames();
		if (!enumx.hasMoreElements()) {
			answer(bAjax, request, response, 202, "", "", "info.uploadfail");
			return;
		}
		// Only the first file field of the request is used.
		String field = (String) enumx.nextElement();
		File f = mreq.getFile(field);
		String name = mreq.getFilename(field);
		String ext = "";
		if (name != null && name.lastIndexOf('.') != -1) {
			ext = name.substring(name.lastIndexOf('.')).toLowerCase();
		}
		boolean bImage = false;
		for (int i = 0; i < IMAGE_EXT.length; i++) {
			if (IMAGE_EXT[i].equals(ext)) {
				bImage = true;
			}
		}
		if (!bImage) {
			f.delete();
			answer(bAjax, request, response, 202, "", "", "info.notimage");
			return;
		}
		// The stored name is a Util.getSNO number plus the extension, so the client's file name
		// never reaches the disk.
		String fileName = Util.getSNO() + ext;
		File dest = new File(path, fileName);
		if (!f.renameTo(dest)) {
			f.delete();
			answer(bAjax, request, response, 1, "", "", "info.uploadfail");
			return;
		}
		String url = ms.getEditorTempUrl() + fileName;
		// The session map lets a mail or template that uses this URL find the file by name.
		ms.m_hsEditorUpload.put(url, fileName);
		answer(bAjax, request, response, 0, url, fileName, "");
	}

	/**
	 * For ajax, success sends fileurl and filename and failure sends the info key; otherwise the
	 * info key is resolved to a message only for errors and sent inside a script call.
	 */
	private static void answer(boolean bAjax, HttpServletRequest request, HttpServletResponse response, int iError, String url, String name, String info)
			throws IOException {
		if (bAjax) {
			if (iError == 0) {
				Hashtable ht = new Hashtable();
				ht.put("fileurl", url);
				ht.put("filename", name);
				AjaxUtil.ajaxSuccess(request, response, null, null, ht);
			} else {
				AjaxUtil.ajaxFail(request, response, info, null);
			}
			return;
		}
		WebUtil.setResponseNocache(response);
		response.setContentType("text/html;charset=UTF-8");
		String msg = iError == 0 ? "" : AjaxUtil.getInfo(request, response, info);
		StringBuilder sb = new StringBuilder();
		sb.append("<script type=\"text/javascript\">window.parent.OnUploadCompleted(");
		sb.append(iError).append(",'").append(jsEscape(url)).append("','").append(jsEscape(name)).append("','").append(jsEscape(msg)).append("');</script>");
		response.getOutputStream().write(sb.toString().getBytes("UTF-8"));
	}

	private static String jsEscape(String s) {
		if (s == null) {
			return "";
		}
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '\'' || c == '\\' || c == '"' || c == '<' || c == '>' || c < 0x20) {
				sb.append(String.format("\\u%04x", (int) c));
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}
}
