package dorvetix.log;

import java.io.IOException;
import java.util.Hashtable;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import dorvetix.ajax.util.AjaxUtil;
import dorvetix.util.UserAccount;
import dorvetix.web.MailSession;
import dorvetix.web.ServerConf;
import dorvetix.web.WebUtil;

/**
 * AJAX reader of the recipient log (type getRecptLog): the dated files of <log path>/recpt. bAjax is true for the AJAX call; the answer is JSON either way.
 * Only system and security admins may read it.
 */
public class RecptLogAjax
{
	public static void getLog(HttpServletRequest request, HttpServletResponse response, boolean bAjax) throws ServletException, IOException
	{
		MailSession ms = WebUtil.getms(request, response);
		if (ms == null || ms.userinfo == null)
		{
			AjaxUtil.ajaxFail(request, response, "info.nologin", null);
			return;
		}
		// Only a system admin or a security admin passes. Everyone else gets info.noright.
		if (!ms.userinfo.account.isUserType(UserAccount.usertype_SYSTEMADMIN + UserAccount.usertype_SECBM))
		{
			AjaxUtil.ajaxFail(request, response, "info.noright", null);
			return;
		}
		String sPath = ServerConf.getLogPath() + "recpt";
		String sStartPos = LogReader.param(request, "startPos");
		// With no prefix, any file in recpt whose name holds a YYYY-MM-DD date is read, in date
		// order.
		Hashtable hsLog = LogReader.read(sPath, null, LogReader.param(request, "level"), LogReader.param(request, "startDate"),
				LogReader.param(request, "endDate"), sStartPos, LogReader.param(request, "perPage"),
				LogReader.param(request, "content"), LogReader.param(request, "content2"),
				"true".equals(request.getParameter("reverse")));
		// When no result comes back, the startPos asked for is echoed, or "0" when it is empty.
		LogReader.write(request, response, hsLog, sStartPos.equals("") ? "0" : sStartPos);
	}
}
