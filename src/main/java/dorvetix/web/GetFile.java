/*
 * Serves attachments of the session user's messages from the session's temp directory and copies
 * one into the user's netdisk. Both getfile and att2netdisk go through getAttachFile, which checks
 * the parameters, builds the path and, if the file isn't there yet, extracts the message with
 * MessageAdmin.getMsgWhole under the user's message lock. getfile then streams the file with
 * sendFile. att2netdisk instead checks the target folder and the quota, copies the file under a
 * generated id and records it in the netdisk's file set. reply picks an Ajax answer or an info
 * page.
 */
package dorvetix.web;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLEncoder;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import dorvetix.ajax.util.AjaxUtil;
import dorvetix.info.XInfo;
import dorvetix.mime.Message;
import dorvetix.oa.file.TFile;
import dorvetix.oa.file.TFileAdmin;
import dorvetix.oa.file.TFileSet;
import dorvetix.oa.file.TPath;
import dorvetix.util.SysConts;
import dorvetix.util.Util;

/**
 * Downloads an attachment of a message (type=gf) and copies an attachment into the user's
 * netdisk. The attachments of a message are written by MessageAdmin.getMsgWhole into the
 * session's temp directory &lt;temp&gt;/&lt;uid@domain&gt;/&lt;mbtype&gt;/&lt;msgid&gt;/; the file is taken from there.
 * Parameters: mbtype, msgid, filename (the attachment's file in that directory), name (the name
 * to give the download, default filename), view (true: shown inline).
 */
public class GetFile
{
	/** the attachment file of the session user's message, extracting the message when needed; null when unsafe or missing */
	static File getAttachFile(MailSession ms, String mbtype, String strMsgid, String strFileName)
	{
		if (mbtype == null || strMsgid == null || strFileName == null) return null;
		// Each part becomes a directory or file name in the path, so each must pass Util.dirSafe
		// first.
		if (!(Util.dirSafe(mbtype) && Util.dirSafe(strMsgid) && Util.dirSafe(strFileName))) return null;
		if (strFileName.length() == 0 || strMsgid.length() == 0 || mbtype.length() == 0) return null;
		UserInfo userinfo = ms.userinfo;
		String uid = userinfo.getUid();
		String domain = userinfo.domain;
		String path = ms.temp_path + SysConts.FILE_SEPARATOR + uid + "@" + domain
				+ SysConts.FILE_SEPARATOR + mbtype + SysConts.FILE_SEPARATOR + strMsgid;
		File f = new File(path + SysConts.FILE_SEPARATOR + strFileName);
		// An attachment already extracted by an earlier call is returned without reading the
		// message again.
		if (f.isFile()) return f;
		new File(path).mkdirs();
		String href_prefix = "temp/" + ms.session_id + "/" + uid + "@" + domain + "/" + mbtype + "/" + strMsgid + "/";
		// The extracted message is cached for the user under mbtype_msgid, for example
		// "inbox_123".
		String strKey = mbtype + "_" + strMsgid;
		// Extraction runs under the user's message lock, so two requests of the same user write
		// the message directory one at a time.
		synchronized (userinfo.objAjaxMsgLock)
		{
			Message msg = MessageAdmin.getMsgWhole(domain, uid, mbtype, strMsgid, path, href_prefix, ms);
			if (msg != null) userinfo.hsFolderMsgidMessage.put(strKey, msg);
		}
		// Null when the message wasn't found or held no file of that name after extraction.
		return f.isFile() ? f : null;
	}

	private static String param(HttpServletRequest request, String name)
	{
		String s = request.getParameter(name);
		if (s == null) return null;
		return Util.formatRequest(s, MailMain.s_os, SysConts.New_InCharSet);
	}

	public static void getfile(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		MailSession ms = WebUtil.getms(request, response);
		if (ms == null || ms.userinfo == null)
		{
			XInfo.gotoInfo(null, request, response, "info.nologin", null, 0);
			return;
		}
		String mbtype = param(request, "mbtype");
		String strMsgid = param(request, "msgid");
		String strFileName = param(request, "filename");
		String strName = param(request, "name");
		boolean bView = Util.getBool4String(request.getParameter("view"));
		File f = getAttachFile(ms, mbtype, strMsgid, strFileName);
		if (f == null)
		{
			response.sendError(HttpServletResponse.SC_NOT_FOUND);
			return;
		}
		// Without a name, the download takes the file's own name in the temp directory.
		if (strName == null || strName.length() == 0) strName = strFileName;
		sendFile(response, f, strName, bView);
	}

	public static void sendFile(HttpServletResponse response, File f, String strName, boolean bView) throws IOException
	{
		// URLEncoder writes spaces as "+", so they are turned into %20: "a b.pdf" becomes
		// "a%20b.pdf". The same value fills both filename and the UTF-8 filename* form.
		String strEncoded = URLEncoder.encode(strName, "UTF-8").replace("+", "%20");
		response.setContentType("application/octet-stream");
		response.setHeader("Content-Disposition", (bView ? "inline" : "attachment") + "; filename=\"" + strEncoded
				+ "\"; filename*=UTF-8''" + strEncoded);
		response.setHeader("Content-Length", String.valueOf(f.length()));
		OutputStream os = response.getOutputStream();
		FileInputStream fis = new FileInputStream(f);
		try
		{
			Util.copyFile(fis, os);
		}
		finally
		{
			// The input file is closed even when copying throws; the response stream is only
			// flushed, not closed here.
			fis.close();
		}
		os.flush();
	}

	public static void att2netdisk(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		att2netdisk(false, request, response);
	}

	public static void att2netdisk_ajax(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		att2netdisk(true, request, response);
	}

	/** copies the attachment into the user's netdisk, folder curpath (default the root "/") */
	private static void att2netdisk(boolean bAjax, HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException
	{
		MailSession ms = WebUtil.getms(request, response);
		if (ms == null || ms.userinfo == null)
		{
			reply(bAjax, null, request, response, false, "info.nologin");
			return;
		}
		String mbtype = param(request, "mbtype");
		String strMsgid = param(request, "msgid");
		String strFileName = param(request, "filename");
		String strName = param(request, "name");
		String strCurpath = param(request, "curpath");
		if (strCurpath == null || strCurpath.length() == 0) strCurpath = "/";
		if (strName == null || strName.length() == 0) strName = strFileName;
		File f = getAttachFile(ms, mbtype, strMsgid, strFileName);
		if (f == null)
		{
			reply(bAjax, ms, request, response, false, "info.filenotexist");
			return;
		}
		TFileSet fs = TFileAdmin.getTFileSet(ms);
		TPath path = fs == null ? null : fs.findPath(strCurpath, "path");
		if (path == null)
		{
			reply(bAjax, ms, request, response, false, "info.pathnotexist");
			return;
		}
		int iSize = ms.userinfo.account.m_UserModule.fm_size;
		// fm_size is in MB: 0 means no netdisk space and a negative value means no limit. With 10
		// the limit is 10*1024*1024 = 10485760 bytes, so 10000000 bytes used plus a 600000-byte
		// file is refused. The 1024L keeps the product in long.
		if (iSize == 0 || (iSize > 0 && fs.getUsedSize() + f.length() > iSize * 1024L * 1024L))
		{
			reply(bAjax, ms, request, response, false, "info.fmnospace");
			return;
		}
		// On disk the file is named by a generated id and the user's name lives only in the TFile
		// record, so odd or repeated names don't clash.
		String randFileName = Util.getSNO();
		File fbp = new File(path.getRealPath() + SysConts.FILE_SEPARATOR + randFileName);
		// An existing file with that id, or one that can't be created, stops the copy instead of
		// overwriting.
		if (fbp.exists() || fbp.createNewFile() == false)
		{
			reply(bAjax, ms, request, response, false, "info.fileexist");
			return;
		}
		Util.copyFile(f, fbp);
		TFile tf = new TFile();
		tf.id = randFileName;
		tf.name = strName;
		tf.desc = strName;
		tf.modifytime = fbp.lastModified();
		tf.length = fbp.length();
		path.alFile.add(tf);
		// The record is added and the file set saved only after the copy, so a copy that throws
		// leaves the list unchanged.
		fs.save();
		MailMain.s_log.log(ms.session_id, 2, 13875, ms.userinfo.getUseraccount_str() + " save attachment to netdisk(path:"
				+ path.getShortPath() + " file:" + strName + " size:" + tf.length + ")");
		reply(bAjax, ms, request, response, true, "info.sesuccess");
	}

	private static void reply(boolean bAjax, MailSession ms, HttpServletRequest request, HttpServletResponse response,
			boolean bOk, String info) throws ServletException, IOException
	{
		// Ajax callers get success or failure; the page form shows the info message in both cases.
		if (bAjax)
		{
			if (bOk)
				AjaxUtil.ajaxSuccess(request, response, info, null);
			else
				AjaxUtil.ajaxFail(request, response, info, null);
		}
		else
		{
			XInfo.gotoInfo(ms, request, response, info, null, 0);
		}
	}
}
