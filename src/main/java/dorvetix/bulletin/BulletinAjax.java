/*
 * Static request handlers for a bulletin board. Each public handler first checks the session from
 * WebUtil.getms and then either writes JSON, writes HTML, forwards to a JSP or hands the work to
 * BulletinUtil. The handlers share state through three MailSession attributes, "bulletinItem",
 * "bulletinid" and "bulletinmsg". getMsg fills these from the stored message file, and show,
 * getBulletinDetail and showContent read them back in the same request, so getMsg must run before
 * those reads. The list handler and getNewNum combine query results with the account's read set
 * from BulletinUtil.findBulletinByAccount. makeJSON and makeJSONItem turn BulletinItem fields into
 * JSON, replacing null text with "" and null dates with 0.
 */
package dorvetix.bulletin;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import dorvetix.ajax.util.AjaxUtil;
import dorvetix.info.XInfo;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import dorvetix.mime.Message;
import dorvetix.mime.MimeAttach;
import dorvetix.util.MailCoder;
import dorvetix.util.SysConts;
import dorvetix.util.Util;
import dorvetix.web.MailMain;
import dorvetix.web.MailSession;
import dorvetix.web.ServerConf;
import dorvetix.web.UserInfo;
import dorvetix.web.WebUtil;

/**
 * Holds no fields, so every handler works only from the request, the MailSession and the
 * BulletinUtil and BulletinConfUtil calls it makes.
 */
public class BulletinAjax {
	/**
	 * Description 显示公告通知列表
	 * @param request
	 * @param response
	 * @throws ServletException
	 * @throws IOException
	 */
	public static void list(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		MailSession ms = WebUtil.getms(request, response);
        // Without a session, the handler answers with the "info.nologin" failure and returns
        // before reading any parameter.
        if (ms == null) {
        	AjaxUtil.ajaxFail(request, response, "info.nologin",null);
            return;
        }
		UserInfo userinfo = ms.userinfo;
		ArrayList list = null;
		// When the page parameter is absent the first page is used; a present value is parsed by
		// Util.getInt4String.
		int page = 1;
        String spage = WebUtil.getParameter(request, true, "page");
        if (spage != null) {
        	page = Util.getInt4String(spage);
        } 
  
        // Defaults to ten items per page when the request does not send perpage.
        int perpage = 10;
        String sperpage = WebUtil.getParameter(request, true, "perpage");
        if (sperpage != null) {
        	perpage = Util.getInt4String(sperpage);
        }
        
        String bulletintype = WebUtil.getParameter(request, true, "bulletin_type_search");
        
        String subject = WebUtil.getParameter(request, true, "subject_search");
        String context = WebUtil.getParameter(request, true, "context_search");
        String domain = WebUtil.getParameter(request, true, "domain");
        String publisher = WebUtil.getParameter(request, true, "publisher_search");
        String publishtime = WebUtil.getParameter(request, true, "publishtime_search");
        
        String subtype = WebUtil.getParameter(request, true, "subtype");
        String sender = null;
        // With subtype "listself" the query is narrowed to bulletins whose sender is the current
        // account.
        if ("listself".equals(subtype)) {
        	sender = ms.userinfo.getUseraccount_str();
        	
            // For the account "postmaster@root" the sender is reset to null, so it is passed
            // exactly as when subtype is not "listself".
            if ("postmaster@root".equals(ms.userinfo.getUseraccount_str())) {
            	sender = null;
            }
        }
        
		// The same seven filter values go to both calls. That way total counts every match across
		// all pages, while list holds only the requested page.
		list = BulletinUtil.getBulletinlistByCondi(bulletintype, subject, context, publisher, publishtime, domain, sender, page, perpage);
		int total= BulletinUtil.getTotal(bulletintype, subject, context, publisher, publishtime, domain, sender);
		
        // 根据公告通知信息查询并更新是否已读的状态
		Set readBulletins = BulletinUtil.findBulletinByAccount(userinfo.getUseraccount_str());		
		if (list != null) {
			for (int i=0; i<list.size(); i++) {
				BulletinItem bi = (BulletinItem) list.get(i);
				if (bi != null && readBulletins.contains(bi.id)) {		// 添加是否已读的状态信息
					bi.isRead = 1;
				}
			}
		}
        
		// The keys "total", "list" and "ms" are exactly the ones makeJSON reads. total is boxed as
		// Integer because makeJSON casts it back with intValue.
		HashMap hmap = new HashMap();
		hmap.put("total", new Integer(total));
		hmap.put("list", list);
		hmap.put("ms", ms);
		
		JSONObject jsonObj = makeJSON(hmap);
		response.getWriter().write(jsonObj.toString());
	}
	/**
	 * Description 公告通知展示页，附件列表等
	 * @param request
	 * @param response
	 * @throws ServletException
	 * @throws IOException
	 */
	
	public static void show(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException  {
		MailSession ms = WebUtil.getms(request, response);
        if (ms == null) {
        	AjaxUtil.ajaxFail(request, response, "info.nologin",null);
            return;
        }
		UserInfo userinfo = ms.userinfo;
        /*验证账号密码是否正确*/
		if ( userinfo == null){
			AjaxUtil.ajaxFail(request, response, "info.loginfail",null);
			return ;
		}
		
		// Loads the bulletin named by the "id" parameter and stores its Message in the session,
		// which the next line then reads back.
		getMsg(request, response);
		Message msg = null;
		msg = (Message)ms.getAttribute("bulletinmsg");
		
		
		JSONObject jsonMsg = new JSONObject();
		// ret_code is put before the attachment list, so if building that list throws, the
		// exception is swallowed and the reply holds only ret_code 0.
		try {
            jsonMsg.put("ret_code", 0);
            jsonMsg.put("attach", getAttachJson(ms,msg));
			
		} catch (Exception ex) {}
		response.getWriter().write(jsonMsg.toString());
    }
	/**
	 * Description  获取公告通知详情
	 * @param request
	 * @param response
	 * @throws ServletException
	 * @throws IOException
	 */
	public static void getBulletinDetail(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException  {
		MailSession ms = WebUtil.getms(request, response);
        if (ms == null) {
        	AjaxUtil.ajaxFail(request, response, "info.nologin",null);
            return;
        }
		UserInfo userinfo = ms.userinfo;
        /*验证账号密码是否正确*/
		if ( userinfo == null){
			AjaxUtil.ajaxFail(request, response, "info.loginfail",null);
			return ;
		}
		
		getMsg(request, response);
		Message msg = null;
		msg = (Message)ms.getAttribute("bulletinmsg");
		
		// getMsg removes this attribute when the id matches no bulletin, which makes this check
		// answer "info.ajax.fail".
		BulletinItem bi = (BulletinItem)ms.getAttribute("bulletinItem");
		if (bi == null) {
			AjaxUtil.ajaxFail(request, response, "info.ajax.fail", null);
			return;
		}
		// The read count and the per-account read log are written before the JSON is built. A
		// later failure while rendering still counts the view and marks it read for list and
		// getNewNum.
		BulletinUtil.updateBulletinReadNum(bi.id, bi.readnum);
		BulletinUtil.saveReadLog(bi.id, userinfo.getUseraccount_str());
		Map<String, BulletinType> bulletinTypes = BulletinConfUtil.getBulletinTypesAsMap();
		JSONObject jsonMsg = new JSONObject();
		
		JSONObject jso = null;
		try {
			jso = makeJSONItem(ms, bi, bulletinTypes);
			// makeJSONItem returns null only when the session or item is null; an empty object is
			// used instead so the fields below can still be added.
			if (jso == null) {
				jso = new JSONObject();
			}
			// Links inside the rendered body are built from the item's href path, so they point at
			// the files getMsg extracted for this bulletin.
			String hrefPath = bi.getHrefPath(ms) ;
            StringBuffer sbEncode = new StringBuffer();
            String content = msg.GetShowMsg(hrefPath, 0, true, sbEncode, null);
            
    		jso.put("attachlist", getAttachJson(ms,msg));
            jso.put("content", content);
    		
            // ret_code and the bulletin object are put last, so any exception above leaves the
            // reply as an empty JSON object with no ret_code.
            jsonMsg.put("ret_code", 0);
            jsonMsg.put("bulletin",jso);
		} catch (Exception ex) {}
		response.getWriter().write(jsonMsg.toString());
    }
	
	/**
	 * Builds one bulletin's JSON for the detail view, with the same fields as makeJSON plus
	 * "modifytime" and without "isread". Returns null when the session or item is null.
	 */
	private static JSONObject makeJSONItem(MailSession ms, BulletinItem bulletin, Map<String, BulletinType> bulletinTypes) {
		JSONObject jso = new JSONObject();
		String typeStr = "";
		if(ms == null || bulletin == null) {
			return null;
		}
		BulletinType bt = null;
		if (bulletinTypes != null) {
			// Types are keyed by the subtype number as text, so subtype 3 looks up key "3"; an
			// unknown subtype gives an empty subtypename.
			bt = bulletinTypes.get(String.valueOf(bulletin.subtype));
		}
		// Only Type_Domain items get the domain title; every other type is labelled as public.
		if (bulletin.iType == BulletinItem.Type_Domain) {
			typeStr = ms.resource.getString("bulletin.title.domain");
		} else {
			typeStr = ms.resource.getString("bulletin.title.public");
		}
        String subtypename = bt == null ? "" : bt.name;
        subtypename = subtypename == null ? "" : subtypename;
        
        String id = bulletin.id == null ? "" : bulletin.id;
        String subject = bulletin.subject == null ? "" : bulletin.subject;
        String sender = bulletin.sender == null ? "" : bulletin.sender;
        String subtitle = bulletin.subtitle == null ? "" : bulletin.subtitle;
        String publisher = bulletin.publisher == null ? "" : bulletin.publisher;
        
        // A missing date becomes 0, so the long fields are always present in the JSON.
        long sendtimeMS = bulletin.sendtime == null ? 0 : bulletin.sendtime.getTime();
        long publishtimeMS = bulletin.publishtime == null ? 0 : bulletin.publishtime.getTime();
        long filesize = bulletin.filesize;
        
        // A bulletin without a publish time reports its send time instead; for example publishtime
        // null and sendtime at 1000 ms gives publishtime 1000, and modifytime below gets the same
        // value.
        if (publishtimeMS == 0) {
            publishtimeMS = sendtimeMS;
        }
        int atach = bulletin.attach;
        int itype = bulletin.iType;
        // The send time is formatted with Util.formatDateNormal here, while makeJSON uses its own
        // SimpleDateFormat with the same pattern.
        String sendtime_str = Util.formatDateNormal(bulletin.sendtime, "yyyy-MM-dd HH:mm:ss");
        int subtype = bulletin.subtype;
        int readnum = bulletin.readnum;
        int isNew = bulletin.isNew;
        int isTop = bulletin.isTop;
    
        try{
            jso.put("id", id);
            jso.put("attach", atach);
            jso.put("type", itype);
            jso.put("typeStr", typeStr);
            jso.put("subject", subject);
            jso.put("createdate", sendtime_str);
            jso.put("createdate_long", sendtimeMS);
    		jso.put("subtype", subtype);
    		jso.put("subtitle", subtitle);
    		jso.put("subtypename", subtypename);
    		
    		jso.put("readnum", readnum);
    		jso.put("isnew", isNew);
    		jso.put("istop", isTop);
    		jso.put("sender", sender);
    		jso.put("publishtime", publishtimeMS);

            jso.put("publisher", publisher);
            jso.put("filesize", filesize);
            jso.put("filesizeShow", Util.formatbytesString(filesize));
            
            jso.put("modifytime", publishtimeMS);
        } catch(Exception e) {
        	e.printStackTrace();
        }

		return jso;
	}
	
	/**
	 * Description  获取附件列表
	 * @param ms
	 * @param msg
	 * @throws ServletException
	 * @throws IOException
	 */
	public static JSONArray getAttachJson(MailSession ms,Message msg)throws javax.servlet.ServletException,IOException{
		// Walks the message's MIME parts and keeps only those flagged IsAttachment. msg is
		// dereferenced before the try, so a null msg throws to the caller rather than giving an
		// empty array.
		JSONArray ja=new JSONArray();
		java.util.Enumeration xenum = msg.m_hsMimeAttach.elements();
	      
	      MimeAttach tempMa = null;
	      try {
	      		int i=0;
		         while (xenum.hasMoreElements()) {
		             tempMa = (MimeAttach) xenum.nextElement();
		             if (tempMa.IsAttachment) {
		            	 JSONObject jsonAttach = new JSONObject();
		                 jsonAttach.put("RealFileName", tempMa.RealFileName);
		                 // The encoded "real" name is made from FileName with
		                 // MailCoder.ext_encode, while FileName_encode below uses
		                 // Util.formatBGHref with the session encoding.
		                 jsonAttach.put("RealFileName_encode", MailCoder.ext_encode(tempMa.FileName)); 
		                 jsonAttach.put("FileName", tempMa.FileName);
		                 jsonAttach.put("FileName_encode", Util.formatBGHref(tempMa.FileName, ms.encoding));
		                 
		                 jsonAttach.put("FileExt", tempMa.FileExt);
		                 jsonAttach.put("Size", Util.formatbytesString(tempMa.Size));
		                 // i counts only the parts that were added, so the array stays dense (0,
		                 // 1, 2, ...) even when non-attachment parts are skipped.
		                 ja.put(i, jsonAttach);
		                 i++;
		             }
		         }
				 return ja;
			} catch (Exception ex) {}
		return ja;
	}
	
	/**
	 * Description  获取公告内容
	 * @param request
	 * @param response
	 * @throws ServletException
	 * @throws IOException
	 */
	public static void showContent(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		
		// Because this handler writes an HTML page rather than JSON, login failures go to the
		// XInfo info page instead of an Ajax failure.
		MailSession ms = WebUtil.getms(request, response);
        if (ms == null) {
        	XInfo.gotoInfo(null, request, response, "info.nologin", null, 0);
            return;
        }
        UserInfo userinfo = ms.userinfo;
     
     	/*验证账号密码是否正确*/
		if (userinfo == null){
			XInfo.gotoInfo(ms, request, response, "info.loginfail", null, 0);
			return ;
		}		
		StringBuffer sbEncode = new StringBuffer();
		String strContent = "";
		String sEncoding = "";
		
		String subtype = WebUtil.getParameter(request, true, "subtype");
		// Preview renders the posted "content" parameter directly in the internal charset, without
		// reading any stored bulletin or counting a view.
		if("preview".equals(subtype)){    // 预览布告通知
			sEncoding=SysConts.New_InCharSet;
			strContent = WebUtil.getParameter(request, true, "content");
			if (strContent == null) {
				strContent = "";
			}
		} else {
			String id = WebUtil.getParameter(request, true, "id");
			
			// Same relative link prefix that getMsg uses for extraction, here built from the
			// request id instead of the item id.
			String href_prefix = "temp/" + ms.session_id + "/" + userinfo.getUid() + "@" + userinfo.domain + "/bulletin/" + id + "/";
			getMsg(request, response);
			
			
			BulletinItem bi = (BulletinItem) ms.getAttribute("bulletinItem");
			if (bi != null) {
				// Like getBulletinDetail, this viewing path bumps the read count and logs the read
				// before rendering.
				BulletinUtil.updateBulletinReadNum(bi.id, bi.readnum);
				BulletinUtil.saveReadLog(bi.id, userinfo.getUseraccount_str());
			}
			Message msg = null;
			msg = (Message) ms.getAttribute("bulletinmsg");
			// When no message was loaded, the method returns without writing any response body.
			if (msg == null) {
				return;
			}
			
	        strContent = msg.GetShowMsg(href_prefix, 0, true, sbEncode, null);
	        sEncoding=sbEncode.toString();
		}
		if (strContent != null) {
			// The padding wrapper is added only when the marker div is not already present, so
			// content that already carries it is not wrapped twice.
			if (strContent.indexOf("<div style=\"padding:0 5%;\">") < 0) {
				strContent = "<div style=\"padding:0 5%;\">" + strContent + "</div>";
			}
		}
		try {

			// Null or empty encodings fall back to the server default before Util.getCharset turns
			// the name into the charset placed in the header.
			if (sEncoding == null) {
				sEncoding = ServerConf.s_Default_Encoding;
			} else if ((sEncoding).equals("")) {
				sEncoding = ServerConf.s_Default_Encoding;
			}
			sEncoding = Util.getCharset(sEncoding);
			
			response.setContentType("text/html;charset=" + sEncoding);
            // These three headers stop browsers and proxies from caching the rendered bulletin.
            response.setHeader("Cache-Control", "no-cache");
            response.setHeader("Pragma", "no-cache");			
            response.setDateHeader ("Expires", 0);
            response.setHeader("Content-Type", "text/html;charset=" + sEncoding);
            OutputStream os = response.getOutputStream();        
            byte[] bsContent = null;
            try {
            	// The text passes through Util.wordFilter and then the local wordFilter, which
            	// removes "<?xml ... />" tags.
            	strContent = Util.wordFilter(strContent);
            	strContent = wordFilter(strContent);
            	// Bytes are encoded with the charset name collected in sbEncode. In preview
            	// sbEncode stays empty, so getBytes("") throws and the catch encodes with
            	// SysConts.New_InCharSet instead.
            	bsContent = strContent.getBytes(sbEncode.toString());
            } catch (Exception ex) {
            	bsContent = strContent.getBytes(SysConts.New_InCharSet);
            }
            os.write(bsContent);
            os.close();

		} catch (Exception ex) {
			ex.printStackTrace();
		}
    }
	/**
	 * Removes every case-insensitive "<?xml ... />" tag. The match is lazy and ends at the first "
	 * />", so "<?xml:namespace prefix=o />text" becomes "text"; null is returned unchanged.
	 */
	private static String wordFilter(String str) {
		String filtered = str;
		if (filtered != null) {
			Pattern patternXML = Pattern.compile("<\\?xml([\\s\\S]*?) />", Pattern.CASE_INSENSITIVE);
			Matcher m = patternXML.matcher(filtered);
			filtered = m.replaceAll("");
		}
		return filtered;
	}
	/**
	 * Description  	 ( 查看 公告通知)获取 公告通知msg对象
	 * @param request
	 * @param response
	 * @throws ServletException
	 * @throws IOException
	 */
	private static void getMsg(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {

        // Fills the session with the parsed Message and its BulletinItem for the "id" parameter,
        // extracting the message parts under the session's temp directory.
        MailSession ms = WebUtil.getms(request, response);
        if (ms == null) {
        	AjaxUtil.ajaxFail(request, response, "info.nologin",null);
            return;
        }
        
        /*是否登陆*/
        UserInfo userinfo = ms.userinfo; 
        if (userinfo == null) {
        	AjaxUtil.ajaxFail(request, response, "info.loginfail",null);
            return;
        }
        
        String id = WebUtil.getParameter(request, true, "id");

        BulletinItem bi = BulletinUtil.getBulletinItem(id);
        // An unknown id clears the item and message attributes so that callers reading them see
        // null rather than the previous bulletin.
        if(bi == null){
        	ms.removeAttribute("bulletinItem");
        	ms.removeAttribute("bulletinmsg");
        	return;
        }
        ms.removeBulletinMsg(id);
        StringBuffer sb = new StringBuffer();
		// 读取布告栏目录
		String bulletinpath = BulletinUtil.getBulletinPath();
     	sb.append(bulletinpath);
      	// Items with an empty domain or "root" are stored under "public"; others under
      	// "domain/<domain>", and the message file name is the item's msgid.
      	if (bi.domain.equals("") || bi.domain.equals("root")) {
       		sb.append(SysConts.FILE_SEPARATOR);
       		sb.append("public");
       	} else {
       		sb.append(SysConts.FILE_SEPARATOR);
       		sb.append("domain");
       		sb.append(SysConts.FILE_SEPARATOR);
       		sb.append(bi.domain);
        }
      	sb.append(SysConts.FILE_SEPARATOR);
      	sb.append(bi.msgid);
        String strMailFolderPath = sb.toString();
        
        //获取该邮件在用户邮件系统内的路径配置
        String prefix = ms.temp_path;
        // The extraction directory is temp_path/<uid>@<domain>/bulletin/<id>. Each level is
        // created separately because File.mkdir makes only one directory at a time, so every
        // parent must exist before its child.
        String path = prefix + SysConts.FILE_SEPARATOR + userinfo.getUid() + "@" + userinfo.domain;
        File file = new File(path);
        if (!file.exists() || !file.isDirectory()) {
             file.mkdir();
        }
        path = path + SysConts.FILE_SEPARATOR + "bulletin"; 
        file = new File(path);
        if (!file.exists() || !file.isDirectory()) {
             file.mkdir();
        }
        
        path = path + SysConts.FILE_SEPARATOR + bi.id;
        file = new File(path);
        if (!file.exists() || !file.isDirectory()) {
             file.mkdir();
        }
             
        // Relative URL under which the extracted files are linked from the rendered body; its path
        // segments match the directory built above.
        String href_prefix = "temp/" + ms.session_id + "/" + userinfo.getUid() + "@" + userinfo.domain + "/bulletin/" + bi.id + "/";
             
        File flMsg = new File(strMailFolderPath);
		// A missing message file returns here, before the three session attributes are replaced.
		if (!flMsg.exists()) {
			return;  //文件不存在
		}
        Message msg = null;
		String strTempMsgFile = flMsg.getAbsolutePath();
		msg = new Message(dorvetix.mime.Message.MSG_MAILDIR);
		msg.m_Session_id = ms.session_id;
		msg.m_iMsgid = id;
		msg.m_Mbtype = "bulletin";
		if (ms != null) {
			msg.m_Session_id = ms.session_id;
		}  
		
		// Parsing errors are swallowed, so the Message is still stored in the session even when
		// OpenWholeHref fails.
		try {
			msg.OpenWholeHref(strTempMsgFile, path, href_prefix);  
		} catch (Exception ex) {}
             
        // The three attributes are cleared and set together so later reads see the id, item and
        // message of the same bulletin.
        ms.removeAttribute("bulletinItem");
        ms.removeAttribute("bulletinid");
        ms.removeAttribute("bulletinmsg");
		ms.setAttribute("bulletinmsg", msg);
		ms.setAttribute("bulletinid", id);
		ms.setAttribute("bulletinItem", bi);
    }
	/**
	 * Description 编辑公告通知时，获取公告通知内容
	 * @param request
	 * @param response
	 * @throws ServletException
	 * @throws IOException
	 */
	public static void getBulletinForEditor(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		MailSession ms = WebUtil.getms(request, response);
        if (ms == null) {
        	AjaxUtil.ajaxFail(request, response, "info.nologin",null);
            return;
        }
		UserInfo userinfo = ms.userinfo;
     
        /*验证账号密码是否正确*/
		if ( userinfo == null){
			AjaxUtil.ajaxFail(request, response, "info.loginfail",null);
			return ;
		}
		
		// Reads "bulletinmsg" after BulletinUtil.getMsgWhole_forEditor has run, instead of calling
		// getMsg.
		BulletinUtil.getMsgWhole_forEditor(request, response);
		Message msg = null;
		msg = (Message)ms.getAttribute("bulletinmsg");
		JSONObject jsonMsg = new JSONObject();
 
		String strContent = "";
		if (msg != null) {
			 StringBuffer sbEncode = new StringBuffer();
		     // Renders with an empty link prefix through the four-argument GetShowMsg form; when
		     // msg is null the content stays "".
		     strContent = msg.GetShowMsg("", 0, false, sbEncode);  
		     strContent = Util.wordFilter(strContent);

		}
		try {
			// With a null msg, getAttachJson throws and the catch swallows it, so the reply
			// carries ret_code 0 but neither attach nor content.
			jsonMsg.put("ret_code", 0);
			jsonMsg.put("attach", getAttachJson(ms,msg));
			jsonMsg.put("content", strContent);
			
		} catch (Exception ex) {}
		response.getWriter().write(jsonMsg.toString());
    }
	/**
	 * Description 删除公告通知
	 */
	public static void del(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		MailSession ms = WebUtil.getms(request, response);
        if (ms == null) {
        	AjaxUtil.ajaxFail(request, response, "info.nologin",null);
            return;
        }
		UserInfo userinfo = ms.userinfo;
        /*验证账号密码是否正确*/
		if ( userinfo == null){
			AjaxUtil.ajaxFail(request, response, "info.loginfail",null);
			return ;
		}
		// After the login checks, deletion and its response are handled entirely by
		// BulletinUtil.deleteBulletin; this method writes nothing itself.
		BulletinUtil.deleteBulletin(request,response);
	}
	/**
	 * Description 发布公告通知
	 */

	public static void compose(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException{
		MailSession ms = WebUtil.getms(request, response);
        if (ms == null) {
        	AjaxUtil.ajaxFail(request, response, "info.nologin",null);
            return;
        }
		UserInfo userinfo = ms.userinfo;
        /*验证账号密码是否正确*/
		if ( userinfo == null){
			AjaxUtil.ajaxFail(request, response, "info.loginfail",null);
			return ;
		}
		String isnew = request.getParameter("isnew");
		// The raw parameter is converted with Util.formatRequest for the server OS and internal
		// charset before it is compared.
		isnew = Util.formatRequest(isnew, MailMain.s_os,SysConts.New_InCharSet);
		// Only the exact value "new" creates a bulletin; any other value, including a missing one,
		// goes to modification.
		if("new".equals(isnew)){
			BulletinUtil.composeBulletin(request,response);
		}else{
			BulletinUtil.modifyBulletin(request,response);
		}
	}
	
	public static void setBulletinTop(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException{
		MailSession ms = WebUtil.getms(request, response);
        if (ms == null) {
        	AjaxUtil.ajaxFail(request, response, "info.nologin",null);
            return;
        }
		UserInfo userinfo = ms.userinfo;
        /*验证账号密码是否正确*/
		if ( userinfo == null){
			AjaxUtil.ajaxFail(request, response, "info.loginfail",null);
			return ;
		}
		
		// The "id" parameter may repeat, so one request can pin or unpin several bulletins at
		// once.
		boolean istop = Util.getBool4String(WebUtil.getParameter(request, true, "istop"));
		String[] ids = WebUtil.getParameters(request, true, "id");
		List failIdList = BulletinUtil.setBulletinTop(istop, ids);
		// Success needs an empty or null list of failed ids; a single failed id makes the whole
		// request report failure.
		if (failIdList == null || failIdList.size() == 0) {
			AjaxUtil.ajaxSuccess(request, response, "info.ajax.success",null);
		} else {
			AjaxUtil.ajaxFail(request, response, "info.ajax.fail", "");
		}
	}
	
	
	/**
	 * Builds the list reply from the map made by the list handler: "total" must be an Integer,
	 * "list" a List of BulletinItem and "ms" the session.
	 */
	public static JSONObject makeJSON(Map map) {
		JSONObject jsonObj = new JSONObject();
		JSONArray ja = new JSONArray();
		
		Map<String,BulletinType> bulletinTypes = BulletinConfUtil.getBulletinTypesAsMap();

		
		int total = ((Integer) map.get("total")).intValue();
		List list = (List) map.get("list");
		MailSession ms = (MailSession) map.get("ms");
		try {
			// The formatter is created per call and used only within this call.
			SimpleDateFormat sdf = new SimpleDateFormat ("yyyy-MM-dd HH:mm:ss");
			// A null list throws here and is caught by the outer handler, which returns an empty
			// object without ret_code.
			for (Iterator it=list.iterator(); it.hasNext();) {
				// Each item has its own try, so a bad item is printed and left out while the rest
				// are still listed.
				try {
					JSONObject jso = new JSONObject();

		            BulletinItem bulletin = (BulletinItem) it.next();
		            String typeStr = "";
		    		if (bulletin.iType == BulletinItem.Type_Domain) {
		    			typeStr = ms.resource.getString("bulletin.title.domain");
		    		} else {
		    			typeStr = ms.resource.getString("bulletin.title.public");
		    		}
		    		
		    		BulletinType bt = bulletinTypes.get(String.valueOf(bulletin.subtype));
		    		String subtypename = bt == null ? "" : bt.name;
		    		subtypename = subtypename == null ? "" : subtypename;
		    		
		    		String id = bulletin.id == null ? "" : bulletin.id;
		    		String subject = bulletin.subject == null ? "" : bulletin.subject;
		    		String sender = bulletin.sender == null ? "" : bulletin.sender;
		    		String subtitle = bulletin.subtitle == null ? "" : bulletin.subtitle;
		    		String publisher = bulletin.publisher == null ? "" : bulletin.publisher;
		    		
		    		long sendtimeMS = bulletin.sendtime == null ? 0 : bulletin.sendtime.getTime();
		    		long publishtimeMS = bulletin.publishtime == null ? 0 : bulletin.publishtime.getTime();
		    		long filesize = bulletin.filesize;
		    		
		    		if (publishtimeMS == 0) {
		    			publishtimeMS = sendtimeMS;
		    		}
		    		int atach = bulletin.attach;
		    		int itype = bulletin.iType;
		    		Date sendtime = bulletin.sendtime;
		    		String sendtime_str = "";
		    		try {
		    			// A null send time makes format throw, and the catch turns it into an
		    			// empty createdate string.
		    			sendtime_str = sdf.format(sendtime);
		    		} catch(Exception e) {
		    			sendtime_str = "";
		    		}
		    		
		    		int subtype = bulletin.subtype;
		    		int readnum = bulletin.readnum;
		    		int isRead = bulletin.isRead;
		    		int isNew = bulletin.isNew;
		    		int isTop = bulletin.isTop;
				
		    		jso.put("id", id);
					jso.put("attach", atach);
					jso.put("type", itype);
					jso.put("typeStr", typeStr);
					jso.put("subject", subject);
					jso.put("createdate", sendtime_str);
					jso.put("createdate_long", sendtimeMS);
		    		jso.put("subtype", subtype);
		    		jso.put("subtitle", subtitle);
		    		jso.put("subtypename", subtypename);
		    		
		    		jso.put("readnum", readnum);
		    		jso.put("isnew", isNew);
		    		jso.put("istop", isTop);
		    		jso.put("sender", sender);
		    		jso.put("publishtime", publishtimeMS);
		
					jso.put("publisher", publisher);
					jso.put("filesize", filesize);
					jso.put("filesizeShow", Util.formatbytesString(filesize));
					// Unlike makeJSONItem, the list carries the isread flag set by the list
					// handler from the account's read set.
					jso.put("isread", isRead);
					
					ja.put(jso);
				} catch(Exception e) {
					e.printStackTrace();
				}
			}

			jsonObj.put("ret_code", 0);
			jsonObj.put("total", total);
			jsonObj.put("items", ja);
		} catch(Exception e) {
			e.printStackTrace();
		}
		return jsonObj;
	}

	public static void getNewNum(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		
		MailSession ms = WebUtil.getms(request, response);
        if (ms == null) {
        	AjaxUtil.ajaxFail(request, response, "info.nologin",null);
            return;
        }
		UserInfo userinfo = ms.userinfo;
        
     	/*验证账号密码是否正确*/
		if (userinfo == null){
			AjaxUtil.ajaxFail(request, response, "info.loginfail",null);
			return ;
		}		
		// Reports how many bulletins inside the "new" window this account has not read yet.
		int total = getNewNum(userinfo.getUseraccount_str());
		
		JSONObject jsonObj = new JSONObject();
		try {
			jsonObj.put("ret_code", 0);
			jsonObj.put("total", total);
			response.getWriter().write(jsonObj.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	public static int getNewNum(String username) {
		// The window length in milliseconds comes from the bulletin configuration and is passed to
		// BulletinUtil.getNewsNum as well as used in the check below.
		int keepNewTime = BulletinConfUtil.getBulletinConf().getKeepNewTimeMilliseconds();
    	int num = BulletinUtil.getNewsNum(keepNewTime);
    	Set readBulletins = BulletinUtil.findBulletinByAccount(username);
    	if (readBulletins != null) {
    		// 只减去已读的新公告
    		int readNew = 0;
    		// Counts the account's read bulletins whose publish time falls inside the same window;
    		// read items that can no longer be loaded or have no publish time are not counted.
    		for (Iterator it = readBulletins.iterator(); it.hasNext();) {
    			BulletinItem bi = BulletinUtil.getBulletinItem((String) it.next());
    			if (bi != null && bi.publishtime != null && bi.publishtime.getTime() > System.currentTimeMillis() - keepNewTime) {
    				readNew++;
    			}
    		}
    		// Subtraction happens only when it cannot go below zero. For example, 5 new and 2
    		// read-new gives 3, but 1 new and 2 read-new returns 1 unchanged.
    		if (num >= readNew) {
    			num -= readNew;
    		}
    	}
    	return num;  		
	}
	
	public static void printBulletin(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		MailSession ms = WebUtil.getms(request, response);
        if (ms == null) {
        	AjaxUtil.ajaxFail(request, response, "info.nologin",null);
            return;
        }
		UserInfo userinfo = ms.userinfo;
     
        /*验证账号密码是否正确*/
		if ( userinfo == null){
			AjaxUtil.ajaxFail(request, response, "info.loginfail",null);
			return ;
		}
		
		// Forwards with the same request and response to printbulletin.jsp, resolved against the
		// current request path; nothing may be written to the response before this.
		RequestDispatcher rd = request.getRequestDispatcher("printbulletin.jsp");
        rd.forward(request, response);
	}
}
