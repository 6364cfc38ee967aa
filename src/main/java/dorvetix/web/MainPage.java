package dorvetix.web;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import dorvetix.info.XInfo;

/**
 * type=mainpage: sends a signed-in user to the main page of the ZK screens (the richlet at zk/main);
 * type=mainpage_showmsg: shows the message named by mbtype/msgid.
 */
public class MainPage
{
	public static void go(boolean bAjax, HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		MailSession ms = WebUtil.getms(request, response);
		if (ms == null)
		{
			// Without a session, an info page asks the user to sign in instead of redirecting.
			XInfo.gotoInfo(null, request, response, "info.nologin", null, 0);
			return;
		}
		// The context path is prepended so the redirect works when the application is not at the
		// server root.
		response.sendRedirect(request.getContextPath() + "/zk/main");
	}

	public static void showmsg(boolean bAjax, HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		MsgContent.show(request, response);
	}
}
