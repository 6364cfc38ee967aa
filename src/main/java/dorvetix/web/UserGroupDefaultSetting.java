/*
 * Reads and saves group default settings through UserGroupDefaultSettingService for a logged-in
 * user. Both handlers check the session and its user info. When bAjax is set, a failed check is
 * answered with an AJAX error carrying the message key; otherwise it is answered with an info
 * page. Reading returns the service's attribute table under "items", and saving passes the request
 * and response to the service's setAttributes.
 */
package dorvetix.web;

import java.io.IOException;
import java.util.Hashtable;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import dorvetix.ajax.util.AjaxUtil;
import dorvetix.defaultset.UserGroupDefaultSettingService;
import dorvetix.info.XInfo;

public class UserGroupDefaultSetting{

	public static void getDefaultSettings(boolean bAjax,
			HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		MailSession ms = WebUtil.getms(request, response);
		if (ms == null) {
			// bAjax decides whether the missing session is reported as an AJAX failure or as a
			// redirect to the info page.
			if(bAjax)
			{
				AjaxUtil.ajaxFail(request, response, "info.nologin",null);
			}else
			{
				XInfo.gotoInfo(null, request, response, "info.nologin", null, 0);
			}
			return;
		}
		UserInfo userinfo = ms.userinfo;
		if (userinfo == null) {
			if(bAjax)
			{
				AjaxUtil.ajaxFail(request, response, "info.loginfail",null);
			}else
			{
				XInfo.gotoInfo(null, request, response, "info.loginfail", null, 0);
			}
			return;
		}
		
		Hashtable ht = new Hashtable();
		try
		{
			// Any exception from getting the service or its attributes is caught and turned into a
			// failure with an empty message.
			UserGroupDefaultSettingService udss = UserGroupDefaultSettingService.getUserDefaultSettingService();
			Hashtable items = udss.getAttributes();
			ht.put("items", items);
			/* success */
			AjaxUtil.ajaxSuccess(request, response, "","",ht);
		}catch (Exception e)
		{
			e.printStackTrace();
			AjaxUtil.ajaxFail(request, response, "",null);
		}
	}
	
	public static void save(boolean bAjax,
			HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		MailSession ms = WebUtil.getms(request, response);
		if (ms == null) {
			if(bAjax)
			{
				AjaxUtil.ajaxFail(request, response, "info.nologin",null);
			}else
			{
				XInfo.gotoInfo(null, request, response, "info.nologin", null, 0);
			}
			return;
		}
		UserInfo userinfo = ms.userinfo;
		if (userinfo == null) {
			if(bAjax)
			{
				AjaxUtil.ajaxFail(request, response, "info.loginfail",null);
			}else
			{
				XInfo.gotoInfo(null, request, response, "info.loginfail", null, 0);
			}
			return ;
		}
		
		try
		{
			// Success is only sent after setAttributes returns; an exception from it gives a
			// failure with an empty message instead.
			UserGroupDefaultSettingService udss = UserGroupDefaultSettingService.getUserDefaultSettingService();
			udss.setAttributes(request, response);
			AjaxUtil.ajaxSuccess(request, response, "", null);
		}catch (Exception e)
		{
			e.printStackTrace();
			AjaxUtil.ajaxFail(request, response, "",null);
		}
	}
}
