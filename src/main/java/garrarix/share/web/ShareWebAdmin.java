/*
 * Serves web requests that list, add and remove resource shares. It turns request parameters into
 * ShareAdmin calls and shapes the results as JSON for AjaxUtil responses. Every handler first
 * resolves the MailSession and, except getShare, its UserInfo, answering with a no-login or
 * login-fail message before it touches share data. A share target string's form selects how it is
 * shown: bracketed values are looked up as a department and then an enterprise, parenthesised
 * values are wrapped once more, and anything else is treated as a user account. The class keeps no
 * state of its own and works only from the request and the static ShareAdmin and OrgMain services.
 */
package garrarix.share.web;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import dorvetix.ajax.util.AjaxUtil;
import dorvetix.info.XInfo;
import org.json.JSONArray;
import org.json.JSONObject;
import dorvetix.organization.Department;
import dorvetix.organization.Enterprise;
import dorvetix.organization.OrgMain;
import dorvetix.util.StringUtil;
import dorvetix.util.TMConfig;
import dorvetix.util.UserAccount;
import dorvetix.util.Util;
import dorvetix.web.MailMain;
import dorvetix.web.MailSession;
import dorvetix.web.ServerConf;
import dorvetix.web.UserAccountAdmin;
import dorvetix.web.UserInfo;
import dorvetix.web.WebUtil;

import garrarix.share.ShareAdmin;
import garrarix.share.ShareItem;
import ixletec.tguid.TGUID;
import ixletec.tguid.TGUIDUtil;

public class ShareWebAdmin {

	/**
	 * 获取某一资源已经共享给谁（获取所有共享）
	 */
	public static void getShare(boolean bAjax, HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		// Without a session nothing is read: Ajax callers get a JSON failure, page callers get an
		// info page, and the method returns.
		MailSession ms = WebUtil.getms(request, response);
		if (ms == null) {
			if (bAjax) {
				AjaxUtil.ajaxFail(request, response, "info.nologin", null);
			} else {
				XInfo.gotoInfo(null, request, response, "info.nologin", null, 0);
			}
			return;
		}
		String tguid = WebUtil.getParameter(request, bAjax, "tguid");
		ArrayList alShareItem = null;
		try {
			// A lookup exception is only printed and leaves the list null, so the reply below
			// sends info.ajax.fail through ajaxSuccess.
			alShareItem = ShareAdmin.getAllShare_tguid(tguid);
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (alShareItem == null) {
			AjaxUtil.ajaxSuccess(request, response, "info.ajax.fail", null);
			return;
		}
		ShareItem share = null;
		int iSize = alShareItem.size();
		Hashtable hsValues = new Hashtable();
		OrgMain orgmain=OrgMain.getOrgMain();
		try {
			// These three accumulators build semicolon-separated summaries: display names with
			// rights, display names alone, and ids with rights. A separator is added only when an
			// accumulator is already non-empty, so no summary starts with a semicolon.
			String sharedescs = "";
			String shareonlyname="";
			String shareids="";

			JSONArray ja = new JSONArray();
			for (int i = 0; i < iSize; i++) {
				share = (ShareItem) alShareItem.get(i);
				JSONObject jso = new JSONObject();
				String desc = "";
				String id = "";
				// A bracketed target is an organisation unit. The enterprise lookup runs only when
				// no department matched. If neither matches, desc and id stay empty, so the entry
				// is left out of all three summaries but still appears in shareList with an empty
				// sharedesc.
				if (share.Share.startsWith("[") && share.Share.endsWith("]")) {
					String deptid = StringUtil.supertrim(share.Share, "[]");
					Department d = orgmain.findDepartment(deptid);
					if (d != null) {
						desc = "[" + d.getFullName() + "]";
						id = "[" + d.getFullId() + "]";
					}
					if (d == null) {
						Enterprise e = orgmain.findEnterprise(deptid);
						if (e != null) {
							desc = "[" + e.Name + "]";
							id = "[" + e.getFullId() + "]";
						}
					}
				} else if (share.Share.startsWith("(") && share.Share.endsWith(")")) {
					// A parenthesised target is kept whole and wrapped in one more pair, so "(x)"
					// becomes "((x))" in both desc and id.
					desc = "(" + share.Share + ")";
					id = "(" + share.Share + ")";
				} else {
					desc = UserAccountAdmin.getUserFiendlyName(share.Share);
					id = share.Share;
				}
				jso.put("sharedesc", desc);
				if(!desc.equals("")){
					if(!sharedescs.equals("")){
						sharedescs += ";";
					}
					// Example: a target "[d1]" with rights "r" followed by a user target with
					// rights "w" gives shareName "[<department full name>]|r;<user name>|w".
					// shareOnlyName holds the same names without the "|rights" parts.
					sharedescs += desc + "|" + share.Rightdetail;
					if(!shareonlyname.equals("")){
						shareonlyname += ";";
					}
					shareonlyname+=desc;
				}
				if(!id.equals("")){
					if(!shareids.equals("")){
						shareids += ";";
					}
					shareids += id+ "|" + share.Rightdetail;
				}
				jso.put("resourcetype", share.ResourceType);
				jso.put("owner", share.Owner);
				jso.put("share", share.Share);
				
				jso.put("tguid", share.Tguid);

				ja.put(jso);
			}
			hsValues.put("shareList", ja);
			hsValues.put("shareOnlyName", shareonlyname);
			hsValues.put("shareName", sharedescs);
			hsValues.put("share", shareids);
		} catch (Exception e) {
			e.printStackTrace();
		}

		AjaxUtil.ajaxSuccess(request, response, "info.ajax.success", null, hsValues);
	}

	// 获取某一资源共享给本人的信息列表
	public static void getShareToMe(boolean bAjax, HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		MailSession ms = WebUtil.getms(request, response);
		if (ms == null) {
			if (bAjax) {
				AjaxUtil.ajaxFail(request, response, "info.nologin", null);
			} else {
				XInfo.gotoInfo(null, request, response, "info.nologin", null, 0);
			}
			return;
		}
		// A session without UserInfo is answered with a login-fail message instead of no-login.
		UserInfo userinfo = ms.userinfo;
		if (userinfo == null) {
			if (bAjax) {
				AjaxUtil.ajaxFail(request, response, "info.loginfail", null);
			} else {
				XInfo.gotoInfo(null, request, response, "info.loginfail", null, 0);
			}
			return;
		}
		String resourceType = WebUtil.getParameter(request, bAjax, "res_type");
		ArrayList alShareItem = null;
		try {
			// ShareAdmin.getShare is queried with the caller's account string and the res_type
			// parameter.
			alShareItem = ShareAdmin.getShare(userinfo.getUseraccount_str(), resourceType, 0, 0, null, null, null);
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (alShareItem == null) {
			AjaxUtil.ajaxSuccess(request, response, "info.ajax.fail", null);
			return;
		}
		ShareItem share = null;
		int iSize = alShareItem.size();
		Hashtable hsValues = new Hashtable();

		try {
			String sharedescs = "";
			String shareonlyname="";
			String shareids="";

			JSONArray ja = new JSONArray();
			for (int i = 0; i < iSize; i++) {
				share = (ShareItem) alShareItem.get(i);
				// Null entries are skipped. Each JSON item carries only the resource type, the
				// owner and the owner's display name.
				if (share == null)
					continue;
				JSONObject jso = new JSONObject();
				jso.put("resourcetype", share.ResourceType);
				jso.put("owner", share.Owner);
				jso.put("ownername", UserAccountAdmin.getFiendlyName(share.Owner));
				ja.put(jso);
			}
			hsValues.put("shareList", ja);
		} catch (Exception e) {

		}

		// Any exception while building the list is swallowed without output, so shareList may be
		// absent while the reply still reports success.
		AjaxUtil.ajaxSuccess(request, response, "info.ajax.success", null, hsValues);
	}

	public static void setShare(boolean bAjax, HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		MailSession ms = WebUtil.getms(request, response);
		if (ms == null) {
			if (bAjax) {
				AjaxUtil.ajaxFail(request, response, "info.nologin", null);
			} else {
				XInfo.gotoInfo(null, request, response, "info.nologin", null, 0);
			}
			return;
		}
		UserInfo userinfo = ms.userinfo;
		if (userinfo == null) {
			if (bAjax) {
				AjaxUtil.ajaxFail(request, response, "info.loginfail", null);
			} else {
				XInfo.gotoInfo(null, request, response, "info.loginfail", null, 0);
			}
			return;
		}

		// The share target is read as if from an Ajax request whatever bAjax says, while tguid
		// follows bAjax.
		String share = WebUtil.getParameter(request, true, "share");
		String tguid = WebUtil.getParameter(request, bAjax, "tguid");
		TGUID tg = TGUIDUtil.parseTguid(tguid);
		// Only the account embedded in the tguid, compared case-insensitively, or a system
		// administrator may pass. The check applies only when the tguid parses to a TGUID.
		if (tg != null && !tg.UserAccount.equalsIgnoreCase(userinfo.getUseraccount_str())
				&& !userinfo.account.isUserType(UserAccount.usertype_SYSTEMADMIN)) {
			AjaxUtil.ajaxFail(request, response, "info.notright", null);
			return;
		}
		try {
			// The share is recorded with the caller as the granting account. If this throws, the
			// request fails with info.ajax.fail and no success reply is sent.
			ShareAdmin.addShare(ms.userinfo.getUseraccount_str(), share, tguid, 0, 0, null, null, null);
		} catch (Exception e) {
			e.printStackTrace();
			AjaxUtil.ajaxFail(request, response, "info.ajax.fail", null);
			return;
		}
		Hashtable hsValues = new Hashtable();

		AjaxUtil.ajaxSuccess(request, response, "info.ajax.success", null, hsValues);
	}

	public static void delShare(boolean bAjax, HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		MailSession ms = WebUtil.getms(request, response);
		if (ms == null) {
			if (bAjax) {
				AjaxUtil.ajaxFail(request, response, "info.nologin", null);
			} else {
				XInfo.gotoInfo(null, request, response, "info.nologin", null, 0);
			}
			return;
		}
		UserInfo userinfo = ms.userinfo;
		if (userinfo == null) {
			if (bAjax) {
				AjaxUtil.ajaxFail(request, response, "info.loginfail", null);
			} else {
				XInfo.gotoInfo(null, request, response, "info.loginfail", null, 0);
			}
			return;
		}

		String share = WebUtil.getParameter(request, true, "share");
		String tguid = WebUtil.getParameter(request, bAjax, "tguid");
		TGUID tg = TGUIDUtil.parseTguid(tguid);
		if (tg != null && !tg.UserAccount.equalsIgnoreCase(userinfo.getUseraccount_str())
				&& !userinfo.account.isUserType(UserAccount.usertype_SYSTEMADMIN)) {
			AjaxUtil.ajaxFail(request, response, "info.notright", null);
			return;
		}
		int iRetCode = 0;
		try {
			iRetCode = ShareAdmin.delShare(share, tguid);
		} catch (Exception e) {
			e.printStackTrace();
			iRetCode = -1;
		}
		Hashtable hsValues = new Hashtable();
		// A return code of 0 from ShareAdmin.delShare means success. Any other code, including the
		// -1 set when it throws, becomes an Ajax failure.
		if (iRetCode == 0)
			AjaxUtil.ajaxSuccess(request, response, "info.ajax.success", null, hsValues);
		else
			AjaxUtil.ajaxFail(request, response, "info.ajax.fail", null, hsValues);
	}

	public static void getAllShareto(boolean bAjax, HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		MailSession ms = WebUtil.getms(request, response);
		if (ms == null) {
			if (bAjax) {
				AjaxUtil.ajaxFail(request, response, "info.nologin", null);
			} else {
				XInfo.gotoInfo(null, request, response, "info.nologin", null, 0);
			}
			return;
		}
		UserInfo userinfo = ms.userinfo;
		if (userinfo == null) {
			if (bAjax) {
				AjaxUtil.ajaxFail(request, response, "info.loginfail", null);
			} else {
				XInfo.gotoInfo(null, request, response, "info.loginfail", null, 0);
			}
			return;
		}
		// startIndex and rightPerPage act as a zero-based offset and a page size for the subList
		// call below.
		String resourceType = WebUtil.getParameter(request, bAjax, "resourceType");
		String shareto = WebUtil.getParameter(request, bAjax, "shareTo");
		String startIndex = WebUtil.getParameter(request, bAjax, "startIndex");
		String rightPerPage = WebUtil.getParameter(request, bAjax, "rightPerPage");
		int startPage = Util.getInt4String(startIndex);
		int perPage = Util.getInt4String(rightPerPage);
		List shareList = new ArrayList();
		String[] to = null;
		// A non-empty shareTo is split on semicolons, and each target's results are concatenated
		// in order. A null or empty shareTo is passed unchanged as a single query.
		if (shareto != null && (!"".equals(shareto))){
			to = shareto.split(";");
		}
			
		if (to != null) {
			for(int i = 0;i<to.length;i++){
				List tempList = ShareAdmin.getAllShareto(to[i], resourceType);
				if (tempList != null && tempList.size() > 0) {
					shareList.addAll(tempList);
				}
			}
		} else {
			shareList = ShareAdmin.getAllShareto(shareto, resourceType);
		}
		int total = 0;
		int size = 0;
		if(shareList != null){
			total = shareList.size();
			// startIndex is clamped to total so the slice never starts past the end. Example: with
			// 25 shares, startIndex 20 and rightPerPage 10, the start stays 20; 25 >= 30 fails, so
			// subList(20, 25) returns 5 items. startIndex 40 clamps to 25 and yields an empty
			// page.
			startPage = Math.min(startPage, total);
			if(total >= (startPage+perPage))
				shareList = shareList.subList(startPage, startPage+perPage);
			else
				shareList = shareList.subList(startPage, total);
			size = shareList.size();
		}
		Hashtable hsValues = new Hashtable();
		ShareItem shareItem = null;
		JSONObject jsonO = null;
		JSONArray jsonA = new JSONArray();
		OrgMain orgmain=OrgMain.getOrgMain();
		String desc="";
		String id="";
		try {
			for (int i = 0; i < size; i++) {
				shareItem = (ShareItem) shareList.get(i);
				jsonO = new JSONObject();
				// Targets are resolved for display by the same bracket, parenthesis and account
				// rules as in getShare, and the result goes into shareName.
				if (shareItem.Share.startsWith("[") && shareItem.Share.endsWith("]")) {
					String deptid = StringUtil.supertrim(shareItem.Share, "[]");
					Department d = orgmain.findDepartment(deptid);
					if (d != null) {
						desc = "[" + d.getFullName() + "]";
						id = "[" + d.getFullId() + "]";
					}
					if (d == null) {
						Enterprise e = orgmain.findEnterprise(deptid);
						if (e != null) {
							desc = "[" + e.Name + "]";
							id = "[" + e.getFullId() + "]";
						}
					}
				} else if (shareItem.Share.startsWith("(") && shareItem.Share.endsWith(")")) {
					desc = "(" + shareItem.Share + ")";
					id = "(" + shareItem.Share + ")";
				} else {
					desc = UserAccountAdmin.getUserFiendlyName(shareItem.Share);
					id = shareItem.Share;
				}
				jsonO.put("resourceType", shareItem.ResourceType);
				jsonO.put("owner", shareItem.Owner);
				jsonO.put("share", shareItem.Share);
				jsonO.put("shareName", desc);
				jsonO.put("rightDetail", shareItem.Rightdetail);
				jsonO.put("ownername", UserAccountAdmin.getFiendlyName(shareItem.Owner));
				jsonO.put("startTime", shareItem.tStartTime);
				jsonO.put("endTime", shareItem.tEndTime);
				jsonO.put("tguid", shareItem.Tguid);
				jsonO.put("id", shareItem.getID());
				jsonA.put(jsonO);
			}
		} catch (Exception e) {
			e.printStackTrace();
			// Failure and success are both logged under event number 135171013, with 1 versus 2 as
			// the second argument. The message language is chosen by ServerConf.i_LOG_LANGUAGE.
			if (ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE)
				MailMain.s_log.log("0", 1, 135171013, "管理员获取共享权限列表失败");
			else
				MailMain.s_log.log("0", 1, 135171013, "Administrator for the share permissions list failed");
		}
		hsValues.put("shareList", jsonA);
		// total is the count before slicing, while shareList holds only the requested page.
		hsValues.put("total", total);
		if (ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE)
			MailMain.s_log.log("0", 2, 135171013, "管理员获取共享权限列表成功");
		else
			MailMain.s_log.log("0", 2, 135171013, "Administrator for the share permissions list");
		// Only Ajax callers receive the list. Page callers are sent to a common.success info page.
		if (bAjax) {
			AjaxUtil.ajaxSuccess(request, response, "info.ajax.success", null, hsValues);
		} else {
			XInfo.gotoInfo(null, request, response, "common.success", null, 0);
		}
	}

}
