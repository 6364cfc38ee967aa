/*
 * Handles the requests that read and save a user's default settings. Each method first checks the
 * mail session and its user info, and answers with a not-logged-in or login-failed message. It
 * then calls the shared UserDefaultSettingService and replies through AjaxUtil.
 */
package dorvetix.web;

import java.io.IOException;
import java.util.Hashtable;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import dorvetix.ajax.util.AjaxUtil;
import dorvetix.defaultset.UserDefaultSettingService;
import dorvetix.info.XInfo;

public class UserDefaultSetting
{
	static public void getDefaultSettings(boolean bAjax, HttpServletRequest request, HttpServletResponse response)
		throws ServletException, IOException
	{
		// A null session means the caller has no session. bAjax picks between an Ajax failure
		// reply and a redirect to the info page, with the same message key in both cases.
		MailSession ms = WebUtil.getms(request, response);
		//没有通过验证
		if(ms == null)
		{
			if(bAjax) AjaxUtil.ajaxFail(request, response, "info.nologin", null);
			else XInfo.gotoInfo(null, request, response, "info.nologin", null, 0);
			return;
		}
		
		// A session without user info means the login did not succeed, so the reply uses the
		// "info.loginfail" key.
		UserInfo userinfo = ms.userinfo;
		//验证失败
		if(userinfo == null)
		{
			if(bAjax) AjaxUtil.ajaxFail(request, response, "info.loginfail", null);
			else XInfo.gotoInfo(null, request, response, "info.loginfail", null, 0);
			return;
		}

		Hashtable ht = new Hashtable();
		try
		{
			UserDefaultSettingService udss = UserDefaultSettingService.getUserDefaultSettingService();
			Hashtable items = udss.getAttributes();
			// The client receives the settings table nested under the single key "items".
			ht.put("items", items);
			// From here on, both success and failure are answered through AjaxUtil, whatever bAjax
			// is.
			AjaxUtil.ajaxSuccess(request, response, "", "", ht);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			AjaxUtil.ajaxFail(request, response, "", null);
		}
	}
	static public void save(boolean bAjax, HttpServletRequest request, HttpServletResponse response)
		throws ServletException, IOException
	{
		MailSession ms = WebUtil.getms(request, response);
		//没有通过验证
		if(ms == null)
		{
			if(bAjax) AjaxUtil.ajaxFail(request, response, "info.nologin", null);
			else XInfo.gotoInfo(null, request, response, "info.nologin", null, 0);
			return;
		}
		
		UserInfo userinfo = ms.userinfo;
		//验证失败
		if(userinfo == null)
		{
			if(bAjax) AjaxUtil.ajaxFail(request, response, "info.loginfail", null);
			else XInfo.gotoInfo(null, request, response, "info.loginfail", null, 0);
			return;
		}
			
		try
		{
			UserDefaultSettingService udss = UserDefaultSettingService.getUserDefaultSettingService();
			// The service reads the new values straight from the request, so this method parses
			// nothing itself.
			udss.setAttributes(request, response);
			AjaxUtil.ajaxSuccess(request, response, "", null);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			AjaxUtil.ajaxFail(request, response, "", null);
		}
	}
}
