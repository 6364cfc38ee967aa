/*
 * Works in conf/cert under the mail server path, created on first use, and loads CertList fresh
 * from certlist.xml on every call. edit and del both go through checkAdmin and getDomain, then
 * make their file and list changes inside one class lock, so two admins cannot interleave reads
 * and saves of the list. edit keeps the old .pem as .bak while CertManager writes the new one, and
 * puts it back if creation fails.
 */
package dorvetix.web;

import java.io.File;
import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import dorvetix.info.XInfo;
import dorvetix.util.Cert;
import dorvetix.util.CertList;
import dorvetix.util.CertManager;
import dorvetix.util.SysConts;
import dorvetix.util.UserAccount;
import dorvetix.util.Util;

/**
 * The server certificates of each domain (conf/cert/certlist.xml and <domain>.pem beside it):
 * getCertList reads the list; edit (type msavecert) makes a new self-signed certificate of a
 * domain from the form, del (type delcert) removes a domain's certificate. System admins only.
 */
public class CertAdmin
{
	private static String getCertPath()
	{
		String s = MailMain.s_config.getMailServerPath() + SysConts.FILE_SEPARATOR + "conf" + SysConts.FILE_SEPARATOR + "cert";
		File f = new File(s);
		if (!f.exists())
			f.mkdirs();
		return s;
	}

	public static CertList getCertList()
	{
		CertList cl = new CertList();
		cl.init(getCertPath() + SysConts.FILE_SEPARATOR + "certlist.xml");
		return cl;
	}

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
			XInfo.gotoInfo(ms, request, response, "info.notright", null, 0);
			return null;
		}
		return ms;
	}

	/**
	 * Lower-cased and limited to letters, digits, dots and hyphens, with a letter or digit first,
	 * so the name can form a file name inside the cert folder; e.g. "../x" gives null.
	 */
	private static String getDomain(HttpServletRequest request)
	{
		String domain = WebUtil.getParameter(request, false, "domain").trim().toLowerCase();
		if (!domain.matches("[a-z0-9][a-z0-9.\\-]*"))
			return null;
		return domain;
	}

	public static void edit(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		MailSession ms = checkAdmin(request, response);
		if (ms == null)
			return;
		String domain = getDomain(request);
		if (domain == null)
		{
			XInfo.gotoInfo(ms, request, response, "info.paramerror", null, 0);
			return;
		}
		synchronized (CertAdmin.class)
		{
			CertList cl = getCertList();
			Cert c = new Cert();
			c.commonName = domain;
			c.DomainName = domain;
			c.x509pem = domain + ".pem";
			c.days = Util.getInt4String(WebUtil.getParameter(request, false, "days"));
			// A validity that is not positive becomes 365 days, and a key length under 1024
			// becomes 2048, e.g. 512 gives 2048.
			if (c.days <= 0)
				c.days = 365;
			c.PrivateKeyLen = Util.getInt4String(WebUtil.getParameter(request, false, "PrivateKeyLen"));
			if (c.PrivateKeyLen < 1024)
				c.PrivateKeyLen = 2048;
			c.countryName = WebUtil.getParameter(request, false, "countryName");
			c.stateOrProvinceName = WebUtil.getParameter(request, false, "stateOrProvinceName");
			c.localityName = WebUtil.getParameter(request, false, "localityName");
			c.organizationName = WebUtil.getParameter(request, false, "organizationName");
			c.organizationalUnitName = WebUtil.getParameter(request, false, "organizationalUnitName");
			File f = new File(getCertPath() + SysConts.FILE_SEPARATOR + c.x509pem);
			// Any older .bak is dropped first so that renaming the current certificate to it can
			// succeed.
			File bak = new File(f.getAbsolutePath() + ".bak");
			bak.delete();
			if (f.exists())
				f.renameTo(bak);
			int iRet = new CertManager().CreateCert(f.getAbsolutePath(), MailMain.s_config.getCertManagerLog(), c);
			// A non-zero result from CreateCert means failure: the partial file is removed, the
			// backup is restored, and the unchanged list is saved back.
			if (iRet != 0)
			{
				f.delete();
				bak.renameTo(f);
				cl.save();
				XInfo.gotoInfo(ms, request, response, "info.sefail", null, 0);
				return;
			}
			bak.delete();
			// The domain's old entry is removed before the new one is added, and the list is then
			// saved.
			cl.del(domain);
			cl.alCert.add(c);
			cl.save();
		}
		XInfo.gotoInfo(ms, request, response, "info.sesuccess", null, 0);
	}

	public static void del(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		MailSession ms = checkAdmin(request, response);
		if (ms == null)
			return;
		String domain = getDomain(request);
		if (domain == null)
		{
			XInfo.gotoInfo(ms, request, response, "info.paramerror", null, 0);
			return;
		}
		synchronized (CertAdmin.class)
		{
			CertList cl = getCertList();
			Cert c = cl.find(domain);
			// Only a stored file name made of plain characters is deleted, so an entry naming
			// another path cannot remove files outside the folder; the list entry is removed
			// either way.
			if (c != null && c.x509pem != null && c.x509pem.matches("[A-Za-z0-9.\\-_]+"))
				new File(getCertPath() + SysConts.FILE_SEPARATOR + c.x509pem).delete();
			cl.del(domain);
			cl.save();
		}
		XInfo.gotoInfo(ms, request, response, "info.delsuccess", null, 0);
	}
}
