/*
 * Reads and writes the bulletin settings through BulletinConfUtil, and each entry point takes a
 * bAjax flag that picks Ajax or info-page answers. check guards every entry: reading needs only a
 * signed-in user, saving needs postmaster@root. The getters write their JSON themselves with
 * ret_code 0. setBulletinConf copies the stored settings, lays the given parameters over them and
 * saves the day counts and the type map together.
 */
package dorvetix.web;

import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import dorvetix.ajax.util.AjaxUtil;
import dorvetix.bulletin.BulletinConf;
import dorvetix.bulletin.BulletinConfUtil;
import dorvetix.bulletin.BulletinType;
import dorvetix.info.XInfo;
import dorvetix.util.Util;

/**
 * 公告设置(新公告天数、置顶天数)与公告分类的读取和保存。保存只允许 postmaster@root。
 */
public class BulletinAdmin {

	/**
	 * Returns null after answering the request when there is no session, or when bNeedAdmin is set
	 * and the user is not postmaster@root.
	 */
	private static MailSession check(boolean bAjax, boolean bNeedAdmin, HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException {
		MailSession ms = WebUtil.getms(request, response);
		if (ms == null || ms.userinfo == null) {
			if (bAjax)
				AjaxUtil.ajaxFail(request, response, "info.nologin", null);
			else
				XInfo.gotoInfo(null, request, response, "info.nologin", null, 0);
			return null;
		}
		if (bNeedAdmin && !ms.userinfo.isPostmasterRoot()) {
			if (bAjax)
				AjaxUtil.ajaxFail(request, response, "info.noright", null);
			else
				XInfo.gotoInfo(ms, request, response, "info.noright", null, 0);
			return null;
		}
		return ms;
	}

	private static JSONArray typesJson() throws JSONException {
		JSONArray ja = new JSONArray();
		// Types are listed in the map's own iteration order, and a null name is sent as an empty
		// string.
		Map types = BulletinConfUtil.getBulletinTypesAsMap();
		for (Iterator it = types.values().iterator(); it.hasNext();) {
			BulletinType bt = (BulletinType) it.next();
			JSONObject jo = new JSONObject();
			jo.put("id", bt.id);
			jo.put("name", bt.name == null ? "" : bt.name);
			ja.put(jo);
		}
		return ja;
	}

	public static void getBulletinConf(boolean bAjax, HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		if (check(bAjax, false, request, response) == null)
			return;
		BulletinConf bc = BulletinConfUtil.getBulletinConf();
		JSONObject jo = new JSONObject();
		try {
			jo.put("ret_code", 0);
			jo.put("keepnewdays", bc.keepNewDays);
			jo.put("keeptopdays", bc.keepTopDays);
			jo.put("types", typesJson());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Written directly as text/plain UTF-8 rather than through AjaxUtil, so the reply is the
		// bare object even when bAjax is false.
		response.setContentType("text/plain;charset=UTF-8");
		response.getWriter().write(jo.toString());
	}

	/**
	 * 参数: keepnewdays, keeptopdays, types (可选, 形如 "0:公告;1:通知", 给出时替换全部分类)。
	 */
	public static void setBulletinConf(boolean bAjax, HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		MailSession ms = check(bAjax, true, request, response);
		if (ms == null)
			return;
		BulletinConf old = BulletinConfUtil.getBulletinConf();
		// Starts from the stored values, so a blank or absent parameter keeps its current setting.
		BulletinConf bc = new BulletinConf();
		bc.keepNewDays = old.keepNewDays;
		bc.keepTopDays = old.keepTopDays;
		String keepnew = WebUtil.getParameter(request, bAjax, "keepnewdays");
		if (keepnew != null && !keepnew.trim().equals(""))
			bc.keepNewDays = Util.getInt4String(keepnew.trim());
		String keeptop = WebUtil.getParameter(request, bAjax, "keeptopdays");
		if (keeptop != null && !keeptop.trim().equals(""))
			bc.keepTopDays = Util.getInt4String(keeptop.trim());

		// Without a types parameter, the stored map is saved back as it is.
		Map types = BulletinConfUtil.getBulletinTypesAsMap();
		String strTypes = WebUtil.getParameter(request, bAjax, "types");
		if (strTypes != null && !strTypes.trim().equals("")) {
			// A given list replaces all types. E.g. "0:News; 1:Notice;x;2:" keeps 0 and 1, and
			// skips x (no colon) and 2 (empty name); ":a" is skipped too, since a colon at
			// position 0 leaves no id. A repeated id keeps its first position in the LinkedHashMap
			// but takes the later name.
			types = new LinkedHashMap();
			String[] items = strTypes.split(";");
			for (int i = 0; i < items.length; i++) {
				String item = items[i].trim();
				int iColon = item.indexOf(':');
				if (iColon <= 0)
					continue;
				int id = Util.getInt4String(item.substring(0, iColon).trim());
				String name = item.substring(iColon + 1).trim();
				if (name.equals(""))
					continue;
				types.put(String.valueOf(id), new BulletinType(id, name));
			}
		}
		try {
			BulletinConfUtil.save(bc, types);
		} catch (IOException e) {
			e.printStackTrace();
			// Only an IOException from save is caught here; the answer is info.sefail in either
			// mode.
			if (bAjax)
				AjaxUtil.ajaxFail(request, response, "info.sefail", null);
			else
				XInfo.gotoInfo(ms, request, response, "info.sefail", null, 0);
			return;
		}
		if (bAjax)
			AjaxUtil.ajaxSuccess(request, response, "info.sesuccess", null);
		else
			XInfo.gotoInfo(ms, request, response, "info.sesuccess", null, 0);
	}

	/**
	 * Same reply shape as getBulletinConf but with the types only, and open to any signed-in user.
	 */
	public static void getBulletinType(boolean bAjax, HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		if (check(bAjax, false, request, response) == null)
			return;
		JSONObject jo = new JSONObject();
		try {
			jo.put("ret_code", 0);
			jo.put("types", typesJson());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		response.setContentType("text/plain;charset=UTF-8");
		response.getWriter().write(jo.toString());
	}
}
