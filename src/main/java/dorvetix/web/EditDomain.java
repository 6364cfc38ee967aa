/*
 * Handles the web requests that create or edit a domain's settings, and that change its enterprise
 * data and images. Each public handler resolves the MailSession, then reads, changes and saves the
 * shared DomainList inside a lock on the EditDomain class, so these steps form one unit per
 * request. save copies request values into the Domain through setValue and setInfo, which change a
 * field only when its parameter is present, so a partial form leaves the other settings as they
 * were. saveDomainInfo and delDomainIcon pick the domain through getEditDomain and use getIcon and
 * setIcon to map an ICONS index to one of four image path fields. The answer method returns
 * results as an AJAX success or failure, or as an info page.
 */
package dorvetix.web;

import java.io.File;
import java.io.IOException;
import java.util.Date;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import dorvetix.ajax.util.AjaxUtil;
import dorvetix.info.XInfo;
import dorvetix.util.SysConts;
import dorvetix.util.TMConfig;
import dorvetix.util.UserAccount;
import dorvetix.util.Util;

/**
 * Domain settings (domains.xml or the domains table, through DomainList).
 * save: a system admin creates ("subtype" new, or AJAX type addDomain) or edits a domain with the fields that
 * DomainAjax gives out (sizes in MB); a domain admin may edit the own domain except its limits
 * and state. saveDomainInfo: the enterprise data of the admin's domain, with the images
 * (login, enterprise, enterprisesmall, traditional) uploaded as files; delDomainIcon removes one
 * ("icontype"). The images are kept under the web root in enterprise/domainicon/<domain>/.
 */
public class EditDomain
{
	/**
	 * Upload field names and base names of the icon files. The index of each entry is the case
	 * number that getIcon and setIcon use (0 login, 1 enterprise, 2 enterprisesmall, anything else
	 * traditional), so the order must match those switches.
	 */
	private static final String[]	ICONS	= { "login", "enterprise", "enterprisesmall", "traditional" };

	/**
	 * Replies in the form the caller used: an AJAX success or failure that carries the info key,
	 * or otherwise an info page. For the info page bOk is not used, and ms may be null when no
	 * session was found.
	 */
	private static void answer(boolean bAjax, MailSession ms, HttpServletRequest request, HttpServletResponse response, boolean bOk,
			String info) throws IOException
	{
		if (bAjax)
		{
			if (bOk)
				AjaxUtil.ajaxSuccess(request, response, info, null);
			else
				AjaxUtil.ajaxFail(request, response, info, null);
		}
		else
			XInfo.gotoInfo(ms, request, response, info, null, 0);
	}

	private static boolean isSystemAdmin(MailSession ms)
	{
		// The system-admin and SECBM type constants are added together and passed to isUserType as
		// one value.
		return ms.userinfo.account.isUserType(UserAccount.usertype_SYSTEMADMIN + UserAccount.usertype_SECBM);
	}

	private static void log(String sChinese, String sEnglish)
	{
		// Writes an operation log entry, choosing the Chinese or the English text by the
		// configured log language.
		MailMain.s_log.log("0", 2, 12020, ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE ? sChinese : sEnglish);
	}

	public static void save(boolean bAjax, HttpServletRequest request, HttpServletResponse response) throws ServletException,
			IOException
	{
		MailSession ms = WebUtil.getms(request, response);
		// Without a session or its user info no rights can be checked, so the request ends with
		// the no-login answer and a null session.
		if (ms == null || ms.userinfo == null)
		{
			answer(bAjax, null, request, response, false, "info.nologin");
			return;
		}
		// The domain name may come as "name" or, when that is empty, as "domain". It is trimmed
		// and lower-cased so that the lookup and the duplicate check compare the same form.
		String name = WebUtil.getParameter(request, bAjax, "name").trim().toLowerCase();
		if (name.equals(""))
			name = WebUtil.getParameter(request, bAjax, "domain").trim().toLowerCase();
		// Needs at least one dot-separated label after the first one, labels made of lower-case
		// letters, digits and hyphens, and a first character that is not a hyphen. For example
		// "mail.example.com" passes, while "localhost" and "-a.com" fail.
		if (!name.matches("[a-z0-9][a-z0-9\\-]*(\\.[a-z0-9\\-]+)+"))
		{
			answer(bAjax, ms, request, response, false, "info.domainnameerror");
			return;
		}
		// the form says "subtype=new"; the AJAX page creates through type addDomain
		boolean bNew = "new".equals(WebUtil.getParameter(request, bAjax, "subtype")) || "addDomain".equals(request.getParameter("type"));
		boolean bSys = isSystemAdmin(ms);
		// A user who is not a system admin may never create a domain, and may only edit the
		// session's own domain as a domain admin. For example, a domain admin of a.com who posts
		// name b.com gets info.notright.
		if (!bSys && (bNew || !name.equals(ms.userinfo.domain) || !ms.userinfo.account.isUserType(UserAccount.usertype_DOMAINADMIN)))
		{
			answer(bAjax, ms, request, response, false, "info.notright");
			return;
		}
		// The class lock makes the find, change and save on the shared list one step across all
		// three handlers, so two requests through them cannot both create the same name.
		synchronized (EditDomain.class)
		{
			DomainList dl = DomainList.getDomainList();
			Domain dm = dl.find(name);
			if (bNew)
			{
				if (dm != null)
				{
					answer(bAjax, ms, request, response, false, "info.domainexist");
					return;
				}
				// A new domain starts with its name as description and HELO name, is enabled with
				// every access protocol on and the local-domain flag off, and has the current
				// creation date. setValue may override these defaults afterwards.
				dm = new Domain();
				dm.DomainName = name;
				dm.DomainDesc = name;
				dm.HeloDomain = name;
				dm.createDate = new Date();
				dm.enable = "true";
				dm.enable_smtp = "true";
				dm.enable_pop3 = "true";
				dm.enable_imap4 = "true";
				dm.enable_webaccess = "true";
				dm.enable_localdomain = "false";
			}
			else if (dm == null)
			{
				answer(bAjax, ms, request, response, false, "info.domainnotexist");
				return;
			}
			// Request values are applied after the defaults. Limits and state are applied only
			// when bSys is true.
			setValue(request, bAjax, dm, bSys);
			dm.ModifyTime = new Date();
			try
			{
				if (bNew)
				{
					// makeDomain runs before the domain joins the list. When it returns false, the
					// request gets the same answer as a duplicate name and the list is not
					// changed.
					if (!dm.makeDomain(""))
					{
						answer(bAjax, ms, request, response, false, "info.domainexist");
						return;
					}
					dl.alDomain.add(dm);
				}
				// Only one domain may be the default. When this one is, every other domain in the
				// list loses the flag before the save.
				if (dm.bDefault)
				{
					for (int i = 0; i < dl.alDomain.size(); i++)
					{
						Domain d = (Domain) dl.alDomain.get(i);
						if (d != dm)
							d.bDefault = false;
					}
				}
				// The save is called in "new" or "update" mode. The DKIM private key is written
				// separately afterwards, and only when DKIM is on and a non-empty key is set.
				dl.save(dm, bNew ? "new" : "update");
				if (dm.DKIM_enable && dm.DKIM_PrivateKey != null && !dm.DKIM_PrivateKey.equals(""))
					dm.saveDomainDKIMPrivateKey();
			}
			catch (Exception e)
			{
				e.printStackTrace();
				// Any exception from makeDomain, the save or the key write ends with info.sefail
				// and no log entry.
				answer(bAjax, ms, request, response, false, "info.sefail");
				return;
			}
		}
		// The log entry and the success answer are written after the lock has been released.
		log((bNew ? "增加域(" : "修改域(") + name + ")", (bNew ? "add domain(" : "update domain(") + name + ")");
		answer(bAjax, ms, request, response, true, "info.sesuccess");
	}

	/** Sets the fields that were sent; limits and state only for system admins. */
	private static void setValue(HttpServletRequest request, boolean bAjax, Domain dm, boolean bSys)
	{
		String s;
		if (bSys)
		{
			// Numeric limits use nonEmptyParameter, so an empty field keeps the stored limit. The
			// two mailbox sizes arrive in MB and are converted by Util.m2k before they are stored.
			if ((s = nonEmptyParameter(request, bAjax, "users")) != null)
				dm.iUsers = Util.getInt4String(s);
			if ((s = nonEmptyParameter(request, bAjax, "max_mailbox_size")) != null)
				dm.max_mailbox_size = Util.m2k(Util.getInt4String(s));
			if ((s = nonEmptyParameter(request, bAjax, "max_mailbox_msgs")) != null)
				dm.max_mailbox_msgs = Util.getInt4String(s);
			if ((s = nonEmptyParameter(request, bAjax, "total_mailbox_size")) != null)
				dm.total_mailbox_size = Util.m2k(Util.getInt4String(s));
			if ((s = nonEmptyParameter(request, bAjax, "total_fm_size")) != null)
				dm.total_fm_size = Util.getInt4String(s);
			if ((s = nonEmptyParameter(request, bAjax, "fm_upload_size")) != null)
				dm.fm_upload_size = Util.getInt4String(s);
			if ((s = nonEmptyParameter(request, bAjax, "wm_max_attachment_size")) != null)
				dm.wm_max_attachment_size = Util.getInt4String(s);
			if ((s = nonEmptyParameter(request, bAjax, "max_groups")) != null)
				dm.max_groups = Util.getInt4String(s);
			if ((s = nonEmptyParameter(request, bAjax, "daymails")) != null)
				dm.daymails = Util.getInt4String(s);
			// Any state number other than Domain.STATE_DISABLE becomes STATE_ENABLE, so only these
			// two states can be stored.
			if ((s = nonEmptyParameter(request, bAjax, "state")) != null)
				dm.iState = Util.getInt4String(s) == Domain.STATE_DISABLE ? Domain.STATE_DISABLE : Domain.STATE_ENABLE;
			if ((s = nonEmptyParameter(request, bAjax, "default")) != null)
				dm.bDefault = Util.getBool4String(s);
			// These switches are stored as the strings "true" or "false", normalised by bool,
			// while the other switches are boolean fields.
			if ((s = nonEmptyParameter(request, bAjax, "enable")) != null)
				dm.enable = bool(s);
			if ((s = nonEmptyParameter(request, bAjax, "enable_smtp")) != null)
				dm.enable_smtp = bool(s);
			if ((s = nonEmptyParameter(request, bAjax, "enable_pop3")) != null)
				dm.enable_pop3 = bool(s);
			if ((s = nonEmptyParameter(request, bAjax, "enable_imap4")) != null)
				dm.enable_imap4 = bool(s);
			if ((s = nonEmptyParameter(request, bAjax, "enable_webaccess")) != null)
				dm.enable_webaccess = bool(s);
			if ((s = nonEmptyParameter(request, bAjax, "enable_localdomain")) != null)
				dm.enable_localdomain = bool(s);
			if ((s = nonEmptyParameter(request, bAjax, "helodomain")) != null)
				dm.HeloDomain = s;
			// Text fields use sentParameter. A field sent empty clears the stored value, and a
			// field that was not sent keeps it.
			if ((s = sentParameter(request, bAjax, "notetime")) != null)
				dm.NoteTime = s;
			if ((s = sentParameter(request, bAjax, "noteaddress")) != null)
				dm.NoteAddress = s;
			if ((s = nonEmptyParameter(request, bAjax, "notesetdisable")) != null)
				dm.bNoteSetDisable = Util.getBool4String(s);
			if ((s = sentParameter(request, bAjax, "smail_bind_ip")) != null)
				dm.smail_bind_ip = s;
			if ((s = sentParameter(request, bAjax, "ldap_user_prefix")) != null)
				dm.ldap_user_prefix = s;
			if ((s = nonEmptyParameter(request, bAjax, "enable_monitor")) != null)
				dm.enable_monitor = Util.getBool4String(s);
			if ((s = nonEmptyParameter(request, bAjax, "enable_log")) != null)
				dm.enable_log = Util.getBool4String(s);
		}
		// From here on the fields can be changed by domain admins as well as system admins.
		if ((s = nonEmptyParameter(request, bAjax, "enablereg")) != null)
			dm.bEnableReg = Util.getBool4String(s);
		if ((s = nonEmptyParameter(request, bAjax, "smsenable")) != null)
			dm.bSmsEnable = Util.getBool4String(s);
		if ((s = sentParameter(request, bAjax, "sendmail_freq")) != null)
			dm.sendmail_freq = s;
		if ((s = sentParameter(request, bAjax, "sendsms_freq")) != null)
			dm.sendsms_freq = s;
		if ((s = sentParameter(request, bAjax, "sendmms_freq")) != null)
			dm.sendmms_freq = s;
		if ((s = nonEmptyParameter(request, bAjax, "enable_approve")) != null)
			dm.enable_approve = Util.getBool4String(s);
		if ((s = nonEmptyParameter(request, bAjax, "enable_blacklist")) != null)
			dm.enable_blacklist = Util.getBool4String(s);
		if ((s = nonEmptyParameter(request, bAjax, "enable_whitelist")) != null)
			dm.enable_whitelist = Util.getBool4String(s);
		if ((s = nonEmptyParameter(request, bAjax, "disable_relay")) != null)
			dm.disable_relay = Util.getBool4String(s);
		if ((s = nonEmptyParameter(request, bAjax, "enable_domain_netdisk")) != null)
			dm.enable_domain_netdisk = Util.getBool4String(s);
		if ((s = nonEmptyParameter(request, bAjax, "enable_domain_addressbook")) != null)
			dm.enable_domain_addressbook = Util.getBool4String(s);
		if ((s = nonEmptyParameter(request, bAjax, "enable_domain_mms")) != null)
			dm.enable_domain_mms = Util.getBool4String(s);
		if ((s = nonEmptyParameter(request, bAjax, "enable_xmpp")) != null)
			dm.enable_xmpp = Util.getBool4String(s);
		if ((s = nonEmptyParameter(request, bAjax, "default_savedraft")) != null)
			dm.default_savedraft = Util.getBool4String(s);
		if ((s = sentParameter(request, bAjax, "txtfootnote")) != null)
			dm.txtfootnote = s;
		if ((s = sentParameter(request, bAjax, "htmlfootnote")) != null)
			dm.htmlfootnote = s;
		if ((s = nonEmptyParameter(request, bAjax, "DKIM_enable")) != null)
			dm.DKIM_enable = Util.getBool4String(s);
		if ((s = sentParameter(request, bAjax, "DKIM_Selector")) != null)
			dm.DKIM_Selector = s;
		if ((s = sentParameter(request, bAjax, "DKIM_PrivateKey")) != null)
			dm.DKIM_PrivateKey = s;
		// The enterprise data is read from the plain request here, so mreq is null.
		setInfo(request, null, bAjax, dm);
	}

	/** The enterprise data fields (from the form or a multipart request). */
	private static void setInfo(HttpServletRequest request, MultipartRequest mreq, boolean bAjax, Domain dm)
	{
		String s;
		if ((s = sentParameter(request, mreq, bAjax, "enterpriseName")) != null)
			dm.enterpriseName = s;
		if ((s = sentParameter(request, mreq, bAjax, "enterpriseAddress")) != null)
			dm.enterpriseAddress = s;
		if ((s = sentParameter(request, mreq, bAjax, "enterprisePhone")) != null)
			dm.enterprisePhone = s;
		if ((s = sentParameter(request, mreq, bAjax, "enterpriseLinkman")) != null)
			dm.enterpriseLinkman = s;
		// The style name is taken only if it contains nothing but letters, digits, underscores and
		// hyphens. Any other value is ignored and the old style stays. An empty value matches the
		// pattern, so it clears the style.
		if ((s = sentParameter(request, mreq, bAjax, "defaultStyle")) != null && s.matches("[A-Za-z0-9_\\-]*"))
			dm.defaultStyle = s;
	}

	/** A number or switch: null when not sent or empty, so the current value stays. */
	private static String nonEmptyParameter(HttpServletRequest request, boolean bAjax, String name)
	{
		String s = sentParameter(request, null, bAjax, name);
		return s == null || s.equals("") ? null : s;
	}

	private static String sentParameter(HttpServletRequest request, boolean bAjax, String name)
	{
		return sentParameter(request, null, bAjax, name);
	}

	/** The parameter, or null when it was not sent. */
	private static String sentParameter(HttpServletRequest request, MultipartRequest mreq, boolean bAjax, String name)
	{
		// With a multipart request, both the presence test and the value come from mreq; otherwise
		// they come from the plain request. Values are trimmed either way.
		if (mreq != null)
			return mreq.getParameter(name) == null ? null : WebUtil.getParameter_M(mreq, bAjax, name).trim();
		if (request.getParameter(name) == null)
			return null;
		return WebUtil.getParameter(request, bAjax, name).trim();
	}

	private static String bool(String s)
	{
		// Passes any input through Util.getBool4String and returns exactly "true" or "false".
		return Util.getBool4String(s) ? "true" : "false";
	}

	/** The admin's own domain, or the "domain" of a system admin, found in dl (the list that is saved then). */
	private static Domain getEditDomain(MailSession ms, DomainList dl, String domain)
	{
		// Only a system admin may name another domain. For other users, and for a blank value, the
		// session's own domain is used.
		if (domain == null || domain.trim().equals("") || !isSystemAdmin(ms))
			domain = ms.userinfo.domain;
		// Users who are neither kind of admin get null, which the callers answer with
		// info.notright. Null is also returned when the name is not in dl.
		if (!isSystemAdmin(ms) && !ms.userinfo.account.isUserType(UserAccount.usertype_DOMAINADMIN))
			return null;
		return dl.find(domain.trim().toLowerCase());
	}

	private static File getIconDir(String domain)
	{
		// When there is no servlet context, or when the container cannot map the path to a real
		// directory, there is nowhere to store images and null is returned.
		if (MailMain.application == null)
			return null;
		String s = MailMain.application.getRealPath("enterprise/domainicon/" + domain + "/");
		return s == null ? null : new File(s);
	}

	/**
	 * Reads the image path field for ICONS index i. Any index above 2 falls through to the
	 * traditional image.
	 */
	private static String getIcon(Domain dm, int i)
	{
		switch (i)
		{
			case 0:
				return dm.loginImgPath;
			case 1:
				return dm.enterpriseImgPath;
			case 2:
				return dm.enterpriseSmallImgPath;
			default:
				return dm.traditionalImgPath;
		}
	}

	/**
	 * Writes the same field that getIcon reads for that index. The stored path is relative to the
	 * web root.
	 */
	private static void setIcon(Domain dm, int i, String path)
	{
		switch (i)
		{
			case 0:
				dm.loginImgPath = path;
				break;
			case 1:
				dm.enterpriseImgPath = path;
				break;
			case 2:
				dm.enterpriseSmallImgPath = path;
				break;
			default:
				dm.traditionalImgPath = path;
		}
	}

	/** Multipart form: the enterprise data and the image files (fields named like ICONS). */
	public static void saveDomainInfo(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		MailSession ms = WebUtil.getms(request, response);
		if (ms == null || ms.userinfo == null)
		{
			XInfo.gotoInfo(null, request, response, "info.nologin", null, XInfo.TARGET_TOP);
			return;
		}
		MultipartRequest mreq;
		try
		{
			// The upload is parsed into a domaininfo folder under the server temp path with a
			// limit of 2 × 1024 × 1024 = 2,097,152 bytes. Any exception while parsing ends with
			// info.fileuploadfail.
			mreq = new MultipartRequest(request, MailMain.s_config.getServerTempPath() + SysConts.FILE_SEPARATOR + "domaininfo",
					2L * 1024 * 1024);
		}
		catch (Exception e)
		{
			XInfo.gotoInfo(ms, request, response, "info.fileuploadfail", null, 0);
			return;
		}
		synchronized (EditDomain.class)
		{
			DomainList dl = DomainList.getDomainList();
			// The domain parameter is read from the multipart data, because that is where this
			// form's fields arrive.
			Domain dm = getEditDomain(ms, dl, mreq.getParameter("domain"));
			if (dm == null)
			{
				XInfo.gotoInfo(ms, request, response, "info.notright", null, 0);
				return;
			}
			// The enterprise text fields are applied before the images. bAjax is false because
			// this handler only answers with info pages.
			setInfo(request, mreq, false, dm);
			File dir = getIconDir(dm.DomainName);
			for (int i = 0; i < ICONS.length; i++)
			{
				File f = mreq.getFile(ICONS[i]);
				String fn = mreq.getFilename(ICONS[i]);
				// An icon whose field was not sent is skipped and keeps its current path.
				if (f == null || fn == null)
					continue;
				// The extension is taken from the last dot and lower-cased. For example "Logo.PNG"
				// gives ".png", while a name without a dot gives "" and is rejected below.
				String ext = fn.lastIndexOf('.') == -1 ? "" : fn.substring(fn.lastIndexOf('.')).toLowerCase();
				// A rejected file, or any file when there is no icon folder, is deleted from the
				// temp folder and leaves the stored path unchanged.
				if (dir == null || !ext.matches("\\.(png|jpg|jpeg|gif|bmp|ico)"))
				{
					f.delete();
					continue;
				}
				if (!dir.exists())
					dir.mkdirs();
				// Each icon gets a fixed name made from its ICONS entry and its extension, such as
				// login.png. A later upload of the same type and extension therefore overwrites
				// the earlier file.
				File target = new File(dir, ICONS[i] + ext);
				Util.copyFile(f, target);
				f.delete();
				setIcon(dm, i, "enterprise/domainicon/" + dm.DomainName + "/" + target.getName());
			}
			// The domain is saved even when no image was accepted, so the text fields are still
			// kept.
			dm.ModifyTime = new Date();
			try
			{
				dl.save(dm, "update");
			}
			catch (Exception e)
			{
				e.printStackTrace();
				XInfo.gotoInfo(ms, request, response, "info.sefail", null, 0);
				return;
			}
		}
		XInfo.gotoInfo(ms, request, response, "info.sesuccess", null, 0);
	}

	public static void delDomainIcon(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		MailSession ms = WebUtil.getms(request, response);
		if (ms == null || ms.userinfo == null)
		{
			XInfo.gotoInfo(null, request, response, "info.nologin", null, XInfo.TARGET_TOP);
			return;
		}
		// icontype selects one ICONS entry. An unknown value deletes nothing, but the domain is
		// still saved.
		String type = WebUtil.getParameter(request, false, "icontype");
		synchronized (EditDomain.class)
		{
			DomainList dl = DomainList.getDomainList();
			Domain dm = getEditDomain(ms, dl, WebUtil.getParameter(request, false, "domain"));
			if (dm == null)
			{
				XInfo.gotoInfo(ms, request, response, "info.notright", null, 0);
				return;
			}
			for (int i = 0; i < ICONS.length; i++)
			{
				if (!ICONS[i].equals(type))
					continue;
				String old = getIcon(dm, i);
				File dir = getIconDir(dm.DomainName);
				if (old != null && !old.equals("") && dir != null)
					new File(dir, old.substring(old.lastIndexOf('/') + 1)).delete();
				// The path is cleared even when no file could be removed.
				setIcon(dm, i, "");
			}
			try
			{
				dl.save(dm, "update");
			}
			catch (Exception e)
			{
				e.printStackTrace();
				XInfo.gotoInfo(ms, request, response, "info.sefail", null, 0);
				return;
			}
		}
		XInfo.gotoInfo(ms, request, response, "info.delsuccess", null, 0);
	}
}
