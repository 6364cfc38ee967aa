/*
 * Answers the AJAX request for the logged-in user's rights. It checks the session and the user,
 * fetches the user's rights from the rights server, adds an approval-box right when the user has
 * one, and puts the rights derived from the account settings in front. The combined list goes back
 * as a JSON array under rightprincipallist.
 */
package garrarix;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import dorvetix.ajax.util.AjaxUtil;
import dorvetix.approve.ApproveAdmin;
import org.json.JSONArray;
import org.json.JSONObject;
import dorvetix.web.MailSession;
import dorvetix.web.UserInfo;
import dorvetix.web.WebUtil;

import garrarix.model.RightPrincipal;

public class GarraRixWeb
{
	public static void getRight(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		MailSession ms = WebUtil.getms(request, response);
		if (ms == null)
		{
			AjaxUtil.ajaxFail(request, response,"info.nologin", null);
			return;
			
		}

		UserInfo userinfo = ms.userinfo;
		if (userinfo == null)
		{
			AjaxUtil.ajaxFail(request, response,"info.loginfail", null);
			return;
		}

		// Stays null if getMyRight throws; that failure is ignored so the default rights are still
		// sent.
		ArrayList alRight1 = null;
		try
		{
			alRight1 = GarraRixAdmin.getMyRight(userinfo.getUseraccount_str());
		}
		catch(Exception e1)
		{
			
		}
		
		if(ApproveAdmin.hasApproveBox(userinfo))
		{
			RightPrincipal rightApprove = DefaultRight.getRightPrincipal("hasapprovebox", userinfo.getUseraccount_str());
			alRight1.add(rightApprove);
		}
		//取默认的权限
		ArrayList alRight2 = DefaultRight.getDefaultRightList(userinfo.account);
		
		// Defaults come first in the array and server rights after; a right present in both lists
		// appears twice.
		if(alRight1!=null)
		{
			alRight2.addAll(alRight1);
		}
		
		int iSize = alRight2.size();
		JSONArray ja = new JSONArray();
		for(int i = 0;i<iSize;i++)
		{
			RightPrincipal right = (RightPrincipal)alRight2.get(i);
			JSONObject jo = right.getJSON();
			ja.put(jo);
		}
		
		Hashtable hsValues = new Hashtable();
		hsValues.put("rightprincipallist",ja);

		AjaxUtil.ajaxSuccess(request, response, null,null,hsValues);
	
	}
}
