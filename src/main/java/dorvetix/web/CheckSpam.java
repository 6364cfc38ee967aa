/*
 * Handles one administrator request that shows how the system lists treat a mail's sender. It
 * first checks login and postmaster root rights. It then accepts a multipart upload, keeps the
 * first file and deletes the rest, reads that file's From header, and deletes the file. The
 * lowercased sender address and the text after its '@' are tested in a fixed order: the system
 * white list, then the system black list, then the spam source list, all through matches. The
 * first list that matches picks the info key, and the later lists are not consulted.
 */
package dorvetix.web;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import dorvetix.info.XInfo;
import dorvetix.mime.HeaderPair;
import dorvetix.mime.Message;
import dorvetix.util.BWAddressList;
import dorvetix.util.BWAddressListUtil;
import dorvetix.util.FullMailAddress;
import dorvetix.util.MailCoder;

/**
 * The administrator uploads a mail to see how the system lists take its sender: the sender
 * address and domain are looked up in the system white list, black list and spam source list,
 * and the answer names the list that matched (info.checkspam_white, _black, _spamsource,
 * _none).
 */
public class CheckSpam
{
	public static void doCheckSapm(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		// Each early exit shows an info page and returns, so nothing below runs unless a
		// postmaster root is logged in.
		MailSession ms = WebUtil.getms(request, response);
		if (ms == null || ms.userinfo == null)
		{
			XInfo.gotoInfo(null, request, response, "info.nologin", null, 0);
			return;
		}
		if (ms.userinfo.isPostmasterRoot() == false)
		{
			XInfo.gotoInfo(ms, request, response, "info.noright", null, 0);
			return;
		}
		MultipartRequest req;
		try
		{
			// Uploads larger than 20971520 bytes (20 * 1024 * 1024) are refused with
			// info.uploadmore, and the files are written to the server temp path.
			req = new MultipartRequest(request, MailMain.s_config.getServerTempPath(), 20L * 1024 * 1024);
		}
		catch (UploadMoreException e)
		{
			XInfo.gotoInfo(ms, request, response, "info.uploadmore", null, 0);
			return;
		}
		catch (IOException e)
		{
			XInfo.gotoInfo(ms, request, response, "info.uploadfail", null, 0);
			return;
		}
		File f = null;
		Enumeration files = req.getFileNames();
		// Only the first name in enumeration order is kept, and every further file is deleted at
		// once so it does not stay in the temp path.
		if (files.hasMoreElements()) f = req.getFile((String) files.nextElement());
		while (files.hasMoreElements()) req.getFile((String) files.nextElement()).delete();
		if (f == null)
		{
			XInfo.gotoInfo(ms, request, response, "info.uploadfail", null, 0);
			return;
		}
		String strFrom = null;
		try
		{
			Message msg = new Message(Message.MSG_MAIL);
			// Any exception while reading leaves strFrom null, which leads to
			// info.checkspam_nosender; the finally removes the upload whether parsing worked or
			// not.
			msg.OpenProfile(f.getAbsolutePath(), true);
			HeaderPair hp = msg.m_MimePart.m_MimeHeader.FindHeaderPair("from");
			if (hp != null) strFrom = hp.m_pValue;
		}
		catch (Exception e)
		{
		}
		finally
		{
			f.delete();
		}
		FullMailAddress fma = strFrom == null ? null : MailCoder.ParseMailFullAddress(strFrom);
		// An address without '@' cannot yield a domain, so it is rejected here before substring
		// runs.
		if (fma == null || fma.m_sAddress == null || fma.m_sAddress.indexOf('@') < 0)
		{
			XInfo.gotoInfo(ms, request, response, "info.checkspam_nosender", null, 0);
			return;
		}
		String address = fma.m_sAddress.toLowerCase();
		String domain = address.substring(address.indexOf('@') + 1);
		String info = "info.checkspam_none";
		if (matches(BWAddressListUtil.getSystemWhiteList(), address, domain))
			info = "info.checkspam_white";
		else if (matches(BWAddressListUtil.getSystemBlackList(), address, domain))
			info = "info.checkspam_black";
		else
		{
			// The spam source list is built fresh on each request, and only when neither system
			// list matched.
			BWAddressList bwl = new BWAddressList("spamsource");
			bwl.init("spamsource", null, null);
			if (matches(bwl, address, domain)) info = "info.checkspam_spamsource";
		}
		XInfo.gotoInfo(ms, request, response, info, null, 0);
	}

	/**
	 * The address is looked up first, then the domain. A hit counts only when findBWList returns a
	 * non-empty list that is not the list's own alBWList object; a null list counts as no match.
	 */
	private static boolean matches(BWAddressList bwl, String address, String domain)
	{
		if (bwl == null) return false;
		ArrayList al = bwl.findBWList(null, address, null);
		if (al != null && al.size() > 0 && al != bwl.alBWList) return true;
		al = bwl.findBWList(null, null, domain);
		return al != null && al.size() > 0 && al != bwl.alBWList;
	}
}
