/*
 * Lets a system administrator add, edit and delete the network control rules of one service; each
 * service's rules live in their own XML file under conf. getControlItemList resolves that file
 * from the controltype parameter and loads it. doPost and del both pass checkAdmin first, change
 * the loaded list in memory, then save it back and show an info page.
 */
package dorvetix.web;

import java.io.IOException;
import java.util.Date;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import dorvetix.info.XInfo;
import dorvetix.networkcontrol.ControlItem;
import dorvetix.networkcontrol.ControlItemList;
import dorvetix.util.SysConts;
import dorvetix.util.UserAccount;

/**
 * The network control rules of each service, in conf/networkcontrol_<type>.xml (type smtp,
 * pop3, imap4, webmail...), edited by system admins: doPost saves one rule from the form (type
 * editcontrolitem), del removes one (type delcontrolitem); the AJAX pages use
 * getControlItemList through TMConfigUtil.
 */
public class NetworkControlAdmin
{
	public static ControlItemList getControlItemList(String controltype)
	{
		// A missing type, or one with any character outside letters, digits and underscore, falls
		// back to smtp. Because the type is lower-cased, SMTP and smtp share one file.
		if (controltype == null || !controltype.matches("[A-Za-z0-9_]+"))
			controltype = "smtp";
		ControlItemList cil = new ControlItemList(MailMain.s_config.getMailServerPath() + SysConts.FILE_SEPARATOR + "conf"
				+ SysConts.FILE_SEPARATOR + "networkcontrol_" + controltype.toLowerCase() + ".xml");
		cil.load();
		return cil;
	}

	/**
	 * Returns null after sending the matching info page. Without a session it sends nologin to the
	 * top frame; for a user who is not a system admin it sends noright.
	 */
	private static MailSession checkAdmin(HttpServletRequest request, HttpServletResponse response)
	{
		MailSession ms = WebUtil.getms(request, response);
		if (ms == null || ms.userinfo == null)
		{
			XInfo.gotoInfo(null, request, response, "info.nologin", null, XInfo.TARGET_TOP);
			return null;
		}
		if (!ms.userinfo.account.isUserType(UserAccount.usertype_SYSTEMADMIN))
		{
			XInfo.gotoInfo(ms, request, response, "info.noright", null, 0);
			return null;
		}
		return ms;
	}

	public static void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		MailSession ms = checkAdmin(request, response);
		if (ms == null)
			return;
		ControlItemList cil = getControlItemList(WebUtil.getParameter(request, false, "controltype"));
		String id = WebUtil.getParameter(request, false, "id");
		// An unknown or missing id creates a new rule. Its id is the current time in milliseconds
		// and its index is one past the current count; for example, a list of three gets index 4.
		ControlItem ci = cil.findId(id);
		if (ci == null)
		{
			ci = new ControlItem();
			ci.m_Id = String.valueOf(System.currentTimeMillis());
			ci.m_Index = cil.alControlItem.size() + 1;
			cil.alControlItem.add(ci);
		}
		ci.m_Name = WebUtil.getParameter(request, false, "name");
		// Only the exact string "true" enables the rule. include is true unless the form sends
		// "0", so a missing include parameter means include.
		ci.m_bEnable = "true".equals(WebUtil.getParameter(request, false, "enable"));
		ci.m_CondType = WebUtil.getParameter(request, false, "condtype");
		ci.m_bInclude = !"0".equals(WebUtil.getParameter(request, false, "include"));
		ci.m_Cond = WebUtil.getParameter(request, false, "cond");
		ci.m_ActionType = WebUtil.getParameter(request, false, "actiontype");
		ci.m_Action = WebUtil.getParameter(request, false, "action");
		ci.m_ModifyTime = new Date();
		// The whole list is saved, so every rule loaded above is written back along with this
		// change.
		cil.save();
		XInfo.gotoInfo(ms, request, response, "info.sesuccess", null, 0);
	}

	public static void del(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		MailSession ms = checkAdmin(request, response);
		if (ms == null)
			return;
		ControlItemList cil = getControlItemList(WebUtil.getParameter(request, false, "controltype"));
		// Several ids may be sent at once. Unknown ids are ignored, and the file is saved even if
		// nothing was removed.
		String[] ids = request.getParameterValues("id");
		for (int i = 0; ids != null && i < ids.length; i++)
		{
			ControlItem ci = cil.findId(ids[i]);
			if (ci != null)
				cil.alControlItem.remove(ci);
		}
		cil.save();
		XInfo.gotoInfo(ms, request, response, "info.delsuccess", null, 0);
	}
}
