package dorvetix.web;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import dorvetix.cluster.NodeManager;
import dorvetix.info.XInfo;
import dorvetix.util.UserAccount;

/**
 * The cluster node form (type msavenode): a system admin adds or changes a node (nodeid,
 * nodename, apiurl, apiUserName, apiPassword, subtype), stored by NodeManager.
 */
public class EditNodes
{
	public static void save(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		MailSession ms = WebUtil.getms(request, response);
		if (ms == null || ms.userinfo == null)
		{
			XInfo.gotoInfo(null, request, response, "info.nologin", null, XInfo.TARGET_TOP);
			return;
		}
		// Only system admins may do this. The answer is left to NodeManager.addNode, which gets
		// the form (bAjax false) request.
		if (!ms.userinfo.account.isUserType(UserAccount.usertype_SYSTEMADMIN))
		{
			XInfo.gotoInfo(ms, request, response, "info.notright", null, 0);
			return;
		}
		NodeManager.addNode(false, request, response);
	}
}
