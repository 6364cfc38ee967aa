/*
 * Administers the instant messaging client's modules, all held in one shared ModuleList that is
 * loaded lazily from conf/brataren_module.xml under the mail server path. edit creates or updates
 * a module from a multipart form and saves the whole list, del removes a module by id and saves,
 * and showIcon serves a module's stored Base64 icon as image bytes. edit and del first require a
 * postmaster root or system-admin session. Every outcome of edit and del goes through answer,
 * which replies as an AJAX result or as an info page. Multi-step edits lock the list object so
 * that lookup, change and save happen as one step.
 */
package brataren.client.module;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import dorvetix.ajax.util.AjaxUtil;
import dorvetix.info.XInfo;
import dorvetix.util.SysConts;
import dorvetix.util.UserAccount;
import dorvetix.util.Util;
import dorvetix.web.MailMain;
import dorvetix.web.MailSession;
import dorvetix.web.MultipartRequest;
import dorvetix.web.WebUtil;

/**
 * The administration of the instant messaging client's modules (ModuleList): add or change a
 * module (multipart: org_moduleid, name, url, enable, cas, desc, the image file icon), delete
 * one (module_id), and serve a module's icon (module_id).
 */
public class ModuleAdmin {
	/**
	 * Null until the first getModuleList call; after that, every caller shares this one instance.
	 */
	private static ModuleList m_ModuleList = null;

	/**
	 * Synchronized on the class, so concurrent first callers build and load the list only once.
	 */
	public static synchronized ModuleList getModuleList() {
		if (m_ModuleList == null) {
			String file = MailMain.s_config.getMailServerPath() + SysConts.FILE_SEPARATOR + "conf" + SysConts.FILE_SEPARATOR + "brataren_module.xml";
			m_ModuleList = new ModuleList(file);
			// The list is loaded before it is published; a missing file leaves it empty.
			m_ModuleList.load();
		}
		return m_ModuleList;
	}

	/**
	 * A null session or missing user info counts as not admin.
	 */
	private static boolean isAdmin(MailSession ms) {
		if (ms == null || ms.userinfo == null) {
			return false;
		}
		return ms.userinfo.isPostmasterRoot() || (ms.userinfo.account != null && ms.userinfo.account.isUserType(UserAccount.usertype_SYSTEMADMIN));
	}

	public static void edit(boolean bAjax, HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		MailSession ms = WebUtil.getms(request, response);
		if (!isAdmin(ms)) {
			// A null session answers info.nologin; a signed-in user without admin rights gets
			// info.noright.
			answer(bAjax, ms, request, response, false, ms == null ? "info.nologin" : "info.noright");
			return;
		}
		String temp_path = ms.getTempPath() + SysConts.FILE_SEPARATOR + "upload";
		MultipartRequest mreq = null;
		try {
			mreq = new MultipartRequest(request, temp_path, 200000L);
		} catch (Exception e) {
			// Any failure while parsing the upload answers info.uploadfail before the list is
			// touched.
			answer(bAjax, ms, request, response, false, "info.uploadfail");
			return;
		}
		ModuleList ml = getModuleList();
		// An empty org_moduleid asks for a new module.
		String moduleid = WebUtil.getParameter_M(mreq, bAjax, "org_moduleid");
		String strB64Icon = null;
		File fileIcon = mreq.getFile("icon");
		// The icon is read before the list is locked, and the temporary file is deleted in
		// finally, even when the read fails.
		if (fileIcon != null) {
			FileInputStream fis = new FileInputStream(fileIcon);
			try {
				strB64Icon = java.util.Base64.getEncoder().encodeToString(Util.readAll(fis));
			} finally {
				fis.close();
				fileIcon.delete();
			}
		}
		// ModuleList's own methods synchronize on this same object, so the nested calls re-enter
		// the lock and other edits wait until save finishes.
		synchronized (ml) {
			BrataRenModule m = null;
			if (!moduleid.equals("")) {
				m = ml.findId(moduleid);
			}
			// An id that is not found also creates a module rather than failing: for org_moduleid
			// "abc" with no such module, a module with a fresh serial id is appended.
			if (m == null) {
				m = new BrataRenModule();
				m.m_id = Util.getSNO();
				ml.m_alModule.add(m);
			}
			m.m_name = WebUtil.getParameter_M(mreq, bAjax, "name");
			m.m_url = WebUtil.getParameter_M(mreq, bAjax, "url");
			m.m_desc = WebUtil.getParameter_M(mreq, bAjax, "desc");
			m.m_enable = Util.getBool4String(WebUtil.getParameter_M(mreq, bAjax, "enable"));
			m.m_cas = Util.getBool4String(WebUtil.getParameter_M(mreq, bAjax, "cas"));
			// Null means no file was uploaded, so the module keeps its previous icon.
			if (strB64Icon != null) {
				m.m_icon = strB64Icon;
			}
			m.m_lModifyTime = System.currentTimeMillis();
			ml.save();
		}
		answer(bAjax, ms, request, response, true, "info.sesuccess");
	}

	/**
	 * Always replies as an info page, never as AJAX.
	 */
	public static void del(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		MailSession ms = WebUtil.getms(request, response);
		if (!isAdmin(ms)) {
			answer(false, ms, request, response, false, ms == null ? "info.nologin" : "info.noright");
			return;
		}
		ModuleList ml = getModuleList();
		// The file is rewritten only when something was removed; an unknown or missing id still
		// answers success.
		if (ml.removeId(WebUtil.getParameter(request, false, "module_id"))) {
			ml.save();
		}
		answer(false, ms, request, response, true, "info.sesuccess");
	}

	public static void showIcon(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		BrataRenModule m = getModuleList().findId(WebUtil.getParameter(request, false, "module_id"));
		// Replies 404 for an unknown module and for a module without an icon.
		if (m == null || m.m_icon == null || m.m_icon.equals("")) {
			response.sendError(HttpServletResponse.SC_NOT_FOUND);
			return;
		}
		byte[] bs;
		try {
			// The MIME decoder accepts line breaks in the stored text; text that is not valid
			// Base64 also gives 404.
			bs = java.util.Base64.getMimeDecoder().decode(m.m_icon);
		} catch (Exception e) {
			response.sendError(HttpServletResponse.SC_NOT_FOUND);
			return;
		}
		// PNG is the default when none of the signatures below matches, e.g. bytes FF D8 ... give
		// image/jpeg, and "GIF..." gives image/gif.
		String type = "image/png";
		if (bs.length > 3 && (bs[0] & 0xff) == 0xff && (bs[1] & 0xff) == 0xd8) {
			type = "image/jpeg";
		} else if (bs.length > 3 && bs[0] == 'G' && bs[1] == 'I' && bs[2] == 'F') {
			type = "image/gif";
		} else if (bs.length > 2 && bs[0] == 'B' && bs[1] == 'M') {
			type = "image/bmp";
		}
		response.setContentType(type);
		response.setContentLength(bs.length);
		response.getOutputStream().write(bs);
	}

	/**
	 * bSuccess picks ajaxSuccess or ajaxFail only in AJAX mode; an info page shows the info key
	 * either way.
	 */
	private static void answer(boolean bAjax, MailSession ms, HttpServletRequest request, HttpServletResponse response, boolean bSuccess, String info)
			throws IOException {
		if (bAjax) {
			if (bSuccess) {
				AjaxUtil.ajaxSuccess(request, response, info, null);
			} else {
				AjaxUtil.ajaxFail(request, response, info, null);
			}
		} else {
			XInfo.gotoInfo(ms, request, response, info, null, 0);
		}
	}
}
