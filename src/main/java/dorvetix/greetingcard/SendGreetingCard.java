/*
 * Turns a chosen card and the sender's text into an html body and hands the request on to
 * SendMail. The three public entries differ only in the SendMail action they pass to dispatch.
 * dispatch checks the login, and makeCardRequest looks up the card, builds the body and wraps the
 * request so that SendMail reads this body as htmlbody with cb1=html. viewCard serves the picture
 * files that the mail body links to.
 */
package dorvetix.greetingcard;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Map;
import java.util.HashMap;
import java.util.Collections;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;

import dorvetix.ajax.util.AjaxUtil;
import dorvetix.info.XInfo;
import dorvetix.util.SysConts;
import dorvetix.util.Util;
import dorvetix.web.MailMain;
import dorvetix.web.SendMail;
import dorvetix.web.WebUtil;

/**
 * Sends (now or later) or saves as a draft a greeting card: an html mail showing the chosen
 * card (cardid) above the sender's words (cardtext). The mail itself goes through SendMail
 * with the composed body as "htmlbody", so recipients, limits and folders are handled as for
 * any mail; the card picture is linked to type=viewcard of this server.
 */
public class SendGreetingCard
{
	/** the request with htmlbody (and cb1=html) replaced by the card mail's body */
	private static class CardRequest extends HttpServletRequestWrapper
	{
		/**
		 * These override values are looked up by parameter name before the wrapped request in all
		 * three lookup methods, so SendMail can never see the client's own htmlbody or cb1.
		 */
		private final HashMap m_hsOverride = new HashMap();

		CardRequest(HttpServletRequest request, String strHtml)
		{
			super(request);
			// The body is turned into bytes of SysConts.New_InCharSet and read back as
			// MailMain.s_os before it is stored. If that fails, for example on an unknown charset
			// name, the body is kept as it was built.
			String raw = strHtml;
			try
			{
				raw = new String(strHtml.getBytes(SysConts.New_InCharSet), MailMain.s_os);
			}
			catch (Exception e)
			{
			}
			m_hsOverride.put("htmlbody", raw);
			m_hsOverride.put("cb1", "html");
		}

		public String getParameter(String name)
		{
			if (m_hsOverride.containsKey(name)) return (String) m_hsOverride.get(name);
			return super.getParameter(name);
		}

		public String[] getParameterValues(String name)
		{
			// A one-element array is returned, so code that reads every value of htmlbody still
			// gets only the card body.
			if (m_hsOverride.containsKey(name)) return new String[] { (String) m_hsOverride.get(name) };
			return super.getParameterValues(name);
		}

		public Map getParameterMap()
		{
			// This copies the wrapped map and then puts the overrides over it. The result is
			// unmodifiable, as the servlet map is.
			HashMap hm = new HashMap(super.getParameterMap());
			java.util.Iterator it = m_hsOverride.keySet().iterator();
			while (it.hasNext())
			{
				String k = (String) it.next();
				hm.put(k, new String[] { (String) m_hsOverride.get(k) });
			}
			return Collections.unmodifiableMap(hm);
		}
	}

	private static HttpServletRequest makeCardRequest(boolean bAjax, HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException
	{
		String cardid = WebUtil.getParameter(request, bAjax, "cardid");
		GreetingCard gc = GreetingCard.find(cardid);
		// A missing or unknown cardid answers info.cardnotexist, as JSON for ajax and as an info
		// page otherwise. Returning null tells dispatch that the answer has already been written.
		if (gc == null)
		{
			if (bAjax)
				AjaxUtil.ajaxFail(request, response, "info.cardnotexist", null);
			else
				XInfo.gotoInfo(null, request, response, "info.cardnotexist", null, 0);
			return null;
		}
		String text = WebUtil.getParameter(request, bAjax, "cardtext");
		// The picture link is this request's own URL with type=viewcard, so it points back to this
		// server. The id is URL-encoded and then the whole URL is escaped for the attribute. For
		// example, id "a b.png" gives ...?type=viewcard&cardid=a+b.png, and the & is written as
		// &amp; in src.
		String url = request.getRequestURL().toString() + "?type=viewcard&cardid=" + java.net.URLEncoder.encode(gc.id, "UTF-8");
		StringBuffer sb = new StringBuffer();
		sb.append("<div style=\"text-align:center\"><img src=\"").append(Util.htmlspecialchars(url, false, false)).append("\" alt=\"\"/></div>");
		// The text goes through htmlspecialchars. A missing cardtext gives an empty div under the
		// picture.
		sb.append("<div>").append(Util.htmlspecialchars(text == null ? "" : text, true, false)).append("</div>");
		return new CardRequest(request, sb.toString());
	}

	public static void send(boolean bAjax, HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException
	{
		dispatch(bAjax, request, response, SendMail.ACTION_SENDMAIL);
	}

	public static void sendsometime(boolean bAjax, HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException
	{
		dispatch(bAjax, request, response, SendMail.ACTION_SENDSOMETIME);
	}

	public static void savadraft(boolean bAjax, HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException
	{
		dispatch(bAjax, request, response, SendMail.ACTION_SAVEDRAFT);
	}

	private static void dispatch(boolean bAjax, HttpServletRequest request, HttpServletResponse response, int iAction)
			throws ServletException, IOException
	{
		// The login is checked before the card, so a caller without a session gets info.nologin
		// rather than info.cardnotexist.
		if (WebUtil.getms(request, response) == null)
		{
			if (bAjax)
				AjaxUtil.ajaxFail(request, response, "info.nologin", null);
			else
				XInfo.gotoInfo(null, request, response, "info.nologin", null, 0);
			return;
		}
		HttpServletRequest req = makeCardRequest(bAjax, request, response);
		if (req == null) return;
		if (bAjax)
			SendMail.doPost_Ajax(req, response, iAction);
		else
			SendMail.doPost(req, response, iAction);
	}

	/** the card picture (cardid); open to anyone, since the mails link to it */
	public static void viewCard(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		// No session is required here. Only the files listed by the last GreetingCard.init can be
		// found, because find searches that list alone.
		GreetingCard gc = GreetingCard.find(request.getParameter("cardid"));
		// isFile is checked again because the file may have been removed since init listed it.
		if (gc == null || gc.file == null || !gc.file.isFile())
		{
			response.sendError(HttpServletResponse.SC_NOT_FOUND);
			return;
		}
		response.setContentType(gc.getContentType());
		response.setHeader("Content-Length", String.valueOf(gc.file.length()));
		OutputStream os = response.getOutputStream();
		FileInputStream fis = new FileInputStream(gc.file);
		try
		{
			Util.copyFile(fis, os);
		}
		finally
		{
			// The picture file is closed even when the copy throws. The response stream is only
			// flushed, not closed.
			fis.close();
		}
		os.flush();
	}
}
