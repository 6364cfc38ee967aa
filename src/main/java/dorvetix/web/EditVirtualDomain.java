/*
 * Handles a system admin's request to add, rename or delete virtual domain mappings, replying with
 * either an info page or an Ajax result. Both public entry points lead into the private save,
 * which checks the session and the admin user type. It then edits the shared VirtualDomains list
 * while holding its lock, writes the list with save, and only then answers. answer chooses the
 * reply form from the bAjax flag.
 */
package dorvetix.web;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import dorvetix.ajax.util.AjaxUtil;
import dorvetix.info.XInfo;
import dorvetix.util.UserAccount;
import dorvetix.virtual.VirtualDomain;
import dorvetix.virtual.VirtualDomains;

/**
 * Virtual domains: a virtual domain name ("virtualname") that stands for a real domain
 * ("realname"). "subtype" save adds or changes one ("org_virtualname" when renaming), del removes
 * the "virtualname" values. System admins only.
 */
public class EditVirtualDomain
{
	public static void save(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		save(false, request, response);
	}

	public static void save_Ajax(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		save(true, request, response);
	}

	private static void answer(boolean bAjax, MailSession ms, HttpServletRequest request, HttpServletResponse response, boolean bOk,
			String info) throws IOException
	{
		// Non-Ajax callers always get the info page, whether bOk is true or false; bOk only
		// matters for Ajax replies.
		if (!bAjax)
			XInfo.gotoInfo(ms, request, response, info, null, 0);
		else if (bOk)
			AjaxUtil.ajaxSuccess(request, response, info, null);
		else
			AjaxUtil.ajaxFail(request, response, info, null);
	}

	private static void save(boolean bAjax, HttpServletRequest request, HttpServletResponse response) throws ServletException,
			IOException
	{
		MailSession ms = WebUtil.getms(request, response);
		if (ms == null || ms.userinfo == null)
		{
			// ms is passed as null here because no usable session exists.
			answer(bAjax, null, request, response, false, "info.nologin");
			return;
		}
		if (!ms.userinfo.account.isUserType(UserAccount.usertype_SYSTEMADMIN))
		{
			answer(bAjax, ms, request, response, false, "info.notright");
			return;
		}
		String subtype = WebUtil.getParameter(request, bAjax, "subtype");
		VirtualDomains vds = VirtualDomains.getVirtualDomains();
		// Locking vds keeps the find, delete, add and save steps of concurrent requests from
		// interleaving on the shared list.
		synchronized (vds)
		{
			if ("del".equals(subtype))
			{
				String[] names = request.getParameterValues("virtualname");
				if (names != null)
				{
					// Names are trimmed and lowercased so they match how the save branch stores
					// them, e.g. " Mail.Example.COM " becomes "mail.example.com".
					for (int i = 0; i < names.length; i++)
						names[i] = names[i].trim().toLowerCase();
					vds.delete(names);
				}
			}
			else
			{
				String virtualname = WebUtil.getParameter(request, bAjax, "virtualname").trim().toLowerCase();
				String realname = WebUtil.getParameter(request, bAjax, "realname").trim().toLowerCase();
				String org = WebUtil.getParameter(request, bAjax, "org_virtualname").trim().toLowerCase();
				// The virtual name must start with a letter or digit and hold only letters,
				// digits, '-' and '.'. The real name must be a known domain, and the virtual name
				// must not itself be a known domain.
				if (!virtualname.matches("[a-z0-9][a-z0-9\\-.]*") || DomainList.getDomainList().find(realname) == null
						|| DomainList.getDomainList().find(virtualname) != null)
				{
					answer(bAjax, ms, request, response, false, "info.paramerror");
					return;
				}
				VirtualDomain vd = vds.findDomain(virtualname);
				// An existing entry with this name is accepted only when it is the one being
				// edited, that is when org equals virtualname.
				if (vd != null && !virtualname.equals(org))
				{
					answer(bAjax, ms, request, response, false, "info.domainexist");
					return;
				}
				// When renaming with org "a.com" and virtualname "b.com", the a.com entry is
				// removed, and because b.com was not found a new entry is created below.
				if (!org.equals("") && !org.equals(virtualname))
					vds.delete(new String[] { org });
				if (vd == null)
				{
					vd = new VirtualDomain();
					vds.alDomains.add(vd);
				}
				vd.virtualname = virtualname;
				vd.realname = realname;
			}
			// The list is saved after both branches, including a del request that carried no
			// names.
			vds.save();
		}
		answer(bAjax, ms, request, response, true, "info.sesuccess");
	}
}
