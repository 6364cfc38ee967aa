/*
 * Reads and writes the server settings held in the shared TMConfig object by reflection, for
 * system admins only. isSetting decides which fields count as settings. save maps each request
 * parameter whose name is such a field onto the object, then writes it with tmc.save and hands it
 * to ServerConf.setConfig. get returns every setting, except those whose name contains PASSWORD,
 * as an AJAX table. Both check the session and isSysAdmin before touching anything.
 */
package dorvetix.web;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import dorvetix.ajax.util.AjaxUtil;
import dorvetix.info.XInfo;
import dorvetix.util.TMConfig;
import dorvetix.util.UserAccount;
import dorvetix.util.Util;

/**
 * The server settings (conf/server.xml, TMConfig) as the admin pages read and save them. A
 * request parameter named like a plain setting of TMConfig (a public String, int, long or
 * boolean field in upper case, e.g. WM_NEED_SIGNFOR) sets it; the file is then written and the
 * running server takes the new values (ServerConf.setConfig).
 */
public class EditTMConfig {

	public static TMConfig getTMConfig() {
		return TMConfig.getTMConfig();
	}

	/**
	 * The postmaster root user counts as a system admin even without that user type. A missing
	 * session, user or account does not.
	 */
	static boolean isSysAdmin(MailSession ms) {
		if (ms == null || ms.userinfo == null) {
			return false;
		}
		if (ms.userinfo.isPostmasterRoot()) {
			return true;
		}
		return ms.userinfo.account != null && ms.userinfo.account.isUserType(UserAccount.usertype_SYSTEMADMIN);
	}

	/**
	 * A setting is a public, non-static, non-final field whose name equals its upper-case form and
	 * whose type is String, int, long or boolean. A field named Port, or a double field, is
	 * therefore never read or set.
	 */
	private static boolean isSetting(Field f) {
		int mod = f.getModifiers();
		if (!Modifier.isPublic(mod) || Modifier.isStatic(mod) || Modifier.isFinal(mod)) {
			return false;
		}
		if (!f.getName().equals(f.getName().toUpperCase())) {
			return false;
		}
		Class c = f.getType();
		return c == String.class || c == int.class || c == long.class || c == boolean.class;
	}

	public static void save(boolean bAjax, HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		MailSession ms = WebUtil.getms(request, response);
		if (ms == null) {
			fail(bAjax, ms, request, response, "info.nologin");
			return;
		}
		if (!isSysAdmin(ms)) {
			fail(bAjax, ms, request, response, "info.noright");
			return;
		}
		TMConfig tmc = getTMConfig();
		int iChanged = 0;
		// The parameters are applied while holding the lock on the shared TMConfig object, so two
		// saves through this method cannot interleave their field writes, the file write and
		// setConfig.
		synchronized (tmc) {
			Enumeration enumx = request.getParameterNames();
			while (enumx.hasMoreElements()) {
				String name = (String) enumx.nextElement();
				Field f = null;
				try {
					// getField finds only public fields, including inherited ones. A parameter
					// without such a field, for example type, is skipped silently.
					f = TMConfig.class.getField(name);
				} catch (Exception e) {
					continue;
				}
				if (!isSetting(f)) {
					continue;
				}
				String value = WebUtil.getParameter(request, bAjax, name);
				try {
					Class c = f.getType();
					if (c == String.class) {
						f.set(tmc, value);
					} else if (c == int.class) {
						// An empty long value becomes 0. Any text that Long.parseLong rejects
						// throws, which ends the request with info.paramerror.
						f.setInt(tmc, Util.getInt4String(value));
					} else if (c == long.class) {
						f.setLong(tmc, value.equals("") ? 0L : Long.parseLong(value));
					} else {
						f.setBoolean(tmc, Util.getBool4String(value));
					}
					iChanged++;
				} catch (Exception e) {
					// On a bad value the loop stops and the method returns without tmc.save.
					// Fields set from earlier parameters of the same request keep their new values
					// in memory.
					fail(bAjax, ms, request, response, "info.paramerror");
					return;
				}
			}
			// Nothing is written when no parameter matched a setting, and such a request is still
			// answered as a success.
			if (iChanged > 0) {
				tmc.save();
				ServerConf.setConfig(tmc);
			}
		}
		// The log entry counts the fields that were set, so three matching parameters log save
		// server config(3).
		MailMain.s_log.log(ms.session_id, 2, 10500, ms.userinfo.getUseraccount_str() + " save server config(" + iChanged + ")");
		if (bAjax) {
			AjaxUtil.ajaxSuccess(request, response, "info.ajax.success", null);
		} else {
			XInfo.gotoInfo(ms, request, response, "info.savesuccess", null, 0);
		}
	}

	/** every plain setting of TMConfig, for the admin pages */
	public static void get(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		MailSession ms = WebUtil.getms(request, response);
		if (ms == null) {
			AjaxUtil.ajaxFail(request, response, "info.nologin", null);
			return;
		}
		if (!isSysAdmin(ms)) {
			AjaxUtil.ajaxFail(request, response, "info.noright", null);
			return;
		}
		TMConfig tmc = getTMConfig();
		Hashtable ht = new Hashtable();
		Field[] fields = TMConfig.class.getFields();
		for (int i = 0; i < fields.length; i++) {
			// Fields whose name contains PASSWORD are left out of the answer. Null values are left
			// out as well, since a Hashtable cannot hold them.
			if (!isSetting(fields[i]) || fields[i].getName().indexOf("PASSWORD") != -1) {
				continue;
			}
			try {
				Object value = fields[i].get(tmc);
				if (value != null) {
					ht.put(fields[i].getName(), value);
				}
			} catch (Exception e) {
			}
		}
		AjaxUtil.ajaxSuccess(request, response, null, null, ht);
	}

	private static void fail(boolean bAjax, MailSession ms, HttpServletRequest request, HttpServletResponse response, String info) throws ServletException, IOException {
		if (bAjax) {
			AjaxUtil.ajaxFail(request, response, info, null);
		} else {
			XInfo.gotoInfo(ms, request, response, info, null, 0);
		}
	}
}
