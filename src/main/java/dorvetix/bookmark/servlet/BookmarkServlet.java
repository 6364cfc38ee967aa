/*
 * Handles bookmark requests for a logged-in mail session, all through one shared manager instance.
 * service reads the "type" parameter and routes it to list, add, edit or move; del is a separate
 * entry point. add and edit build a Bookmark from request parameters and reject a name that the
 * manager reports as already existing in the target tree. They report the outcome as an Ajax reply
 * or an info page, depending on whether an "ajax" parameter was sent. move and list answer only
 * through AjaxUtil or a JSON body.
 */
package dorvetix.bookmark.servlet;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import dorvetix.ajax.util.AjaxUtil;
import dorvetix.bookmark.manager.BookmarkManager;
import dorvetix.bookmark.manager.impl.BookmarkManagerImpl;
import dorvetix.bookmark.model.Bookmark;
import dorvetix.info.XInfo;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import dorvetix.web.MailSession;
import dorvetix.web.UserInfo;
import dorvetix.web.WebUtil;

public class BookmarkServlet {
	/**
	 * Obtained once when the class loads and shared by every handler, so all requests use the same
	 * manager instance.
	 */
	private static BookmarkManager bookmarkManager = BookmarkManagerImpl.getInstance();
	
	public static void add(HttpServletRequest req, HttpServletResponse resp)throws ServletException, IOException {
		MailSession ms = WebUtil.getms(req, resp);
		// With no session or user, add returns without writing any response of its own.
		if(ms==null){
			return;
		}
		UserInfo userinfo = ms.userinfo;
		if(userinfo==null){
				return;
		}
		
		String strAjax = req.getParameter("ajax");
		if(strAjax==null){
			strAjax = "";
		}
		boolean bAjax = false;
		// Any non-empty value, for example "0", switches on Ajax mode; bAjax also controls how
		// WebUtil.getParameter reads the name and content.
		if(!strAjax.equals("")){
			bAjax = true;
		}
				
		Bookmark bookmark = new Bookmark();
		String name = WebUtil.getParameter(req, bAjax, "bookmarkname");
		if(name==null){
			name = "";
		}
		String content = WebUtil.getParameter(req, bAjax, "bookmarkcontent");
		if(content==null){
			content = "";
		}
		
		bookmark.setName(name.trim());
		bookmark.setContent(content.trim());
		bookmark.setCreatedate(new Date());
		bookmark.setUseruid(userinfo.getUid());
		bookmark.setUserdomain(userinfo.domain);
		String bookmarktreeid = req.getParameter("bookmarktreeid");
		// A missing or empty tree id falls back to tree "1".
		if(bookmarktreeid==null||"".equals(bookmarktreeid)){
			bookmarktreeid = "1";
		}
		bookmark.setBookmarkTreeId(bookmarktreeid);
		
		// The third argument is "" here, while edit passes the bookmark's id in this position.
		if(bookmarkManager.checkBookmarkExist(bookmark.getName(), bookmark.getBookmarkTreeId(), "")){
			if(!strAjax.equals("")){
				AjaxUtil.ajaxFail(req, resp, "bookmark.exist", null);
			}else{
				XInfo.gotoInfo(null, req, resp, "bookmark.exist",null,0);
			}
		}else{
			bookmarkManager.addBookmark(bookmark);
			if(!strAjax.equals("")){
				AjaxUtil.ajaxSuccess(req, resp, "bookmark.addsuccess", null);
			}else{
				XInfo.gotoInfo(null, req, resp, "bookmark.addsuccess",null,0);
			}
		}
	}
	
	public static void edit(HttpServletRequest req, HttpServletResponse resp)throws ServletException, IOException {
		MailSession ms = WebUtil.getms(req, resp);
		if(ms==null){
			return;
		}
		UserInfo userinfo = ms.userinfo;
		if(userinfo==null){
				return;
		}
		String strAjax = req.getParameter("ajax");
		if(strAjax==null){
			strAjax = "";
		}
		boolean bAjax = false;
		if(!strAjax.equals("")){
			bAjax = true;
		}
		
		String name = WebUtil.getParameter(req, bAjax, "bookmarkname");
		if(name==null){
			name = "";
		}
		String content = WebUtil.getParameter(req, bAjax, "bookmarkcontent");
		if(content==null){
			content = "";
		}
		Bookmark bookmark = new Bookmark();
		bookmark.setName(name.trim());
		bookmark.setContent(content.trim());
		// Editing overwrites the creation date with the current time.
		bookmark.setCreatedate(new Date());
		bookmark.setUseruid(userinfo.getUid());
		bookmark.setUserdomain(userinfo.domain);
		String bookmarktreeid = req.getParameter("bookmarktreeid");
		if(bookmarktreeid==null||"".equals(bookmarktreeid)){
			bookmarktreeid = "1";
		}
		bookmark.setBookmarkTreeId(bookmarktreeid);
		// The id is taken straight from the request and is not checked for null or emptiness.
		bookmark.setId(req.getParameter("id"));
		
		if(bookmarkManager.checkBookmarkExist(bookmark.getName(), bookmark.getBookmarkTreeId(), bookmark.getId())){
			if(!strAjax.equals("")){
				AjaxUtil.ajaxFail(req, resp, "bookmark.exist", null);
			}else{
				XInfo.gotoInfo(null, req, resp, "bookmark.exist",null,0);
			}
		}else{
			bookmarkManager.updateBookmark(bookmark);
			if(!strAjax.equals("")){
				AjaxUtil.ajaxSuccess(req, resp, "bookmark.updatesuccess", null);
			}else{
				XInfo.gotoInfo(null, req, resp, "bookmark.updatesuccess",null,0);
			}
		}
	}
	
	/**
	 * A missing or unrecognised type matches no branch, so nothing is written to the response.
	 */
	public static void service(HttpServletRequest req, HttpServletResponse resp)throws ServletException, IOException {
		String type = req.getParameter("type");
		if("searchlist".equals(type)){
			list(req, resp);
		}else if("add".equals(type)){
			add(req, resp);
		}else if("edit".equals(type)){
			edit(req, resp);
		}else if("move".equals(type)){
			move(req, resp);
		}
	}
	
	/**
	 * Unlike the other handlers, move declares no checked exceptions; failures are caught at the
	 * end of the method.
	 */
	public static void move(HttpServletRequest req, HttpServletResponse resp){
		String bookmarkTreeId=req.getParameter("bookmarktreeid");
		String bookmarkId = req.getParameter("bookmarkid");
		String bookmarkName = req.getParameter("bookmarkname");

		try {
			MailSession ms = WebUtil.getms(req, resp);
			if(ms == null || ms.userinfo == null){
				AjaxUtil.ajaxFail(req, resp, "info.nologin", null);
				return;
			}
			// Ids and names are parallel comma lists, where names[i] belongs to ids[i]. Example:
			// ids "3,5" and names "a,b", with "a" already in the target tree, leave tmpId as "5,",
			// and only id 5 is moved.
			String[] bookmarkIds = bookmarkId.split(",");
			String[] bookmarkNames = bookmarkName.split(",");
			
			StringBuffer tmpId = new StringBuffer();
			for(int i = 0;i<bookmarkNames.length; i++){
				if(bookmarkManager.checkBookmarkExist(bookmarkNames[i], bookmarkTreeId, "")){
					continue;
				}else{
					tmpId.append(bookmarkIds[i]).append(",");
				}
			}
			// If every name already exists in the target tree, nothing is moved and the reply is
			// bookmark.exist.
			if(tmpId.length()>0){
				bookmarkId = tmpId.toString();
				// Each appended id ends with a comma, so the last one is removed before the list
				// goes to the manager.
				if(bookmarkId.endsWith(",")){
					bookmarkId = bookmarkId.substring(0, bookmarkId.length()-1);
				}
				bookmarkManager.updateBookmarkByBookmarkTreeId(bookmarkTreeId, bookmarkId, ms.userinfo.getUid(), ms.userinfo.domain);
				AjaxUtil.ajaxSuccess(req, resp, "bookmark.addsuccess", null);
			}else{
				AjaxUtil.ajaxFail(req, resp, "bookmark.exist", null);
			}
			
			
		} catch (Exception e) {
			// The exception is only printed, and no Ajax reply is sent from this path.
			e.printStackTrace();
		}
	}
	
	public static void list(HttpServletRequest req, HttpServletResponse resp)throws ServletException, IOException {
		MailSession ms = WebUtil.getms(req, resp);
		if(ms == null){
			AjaxUtil.ajaxFail(req, resp, "info.nologin",null);
			return;
		}
		// The no-cache headers and JSON content type are set before any early return, so a blank
		// id still gets these headers but no body.
		WebUtil.setResponseNocache(resp);
		resp.setContentType("application/json;charset=UTF-8");
		
		List lists = null;
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String bookmarTreeId = req.getParameter("id");
		String username = ms.userinfo.getUid();
		String domain = ms.userinfo.domain;
		
		JSONObject jsonObj = new JSONObject();
		if(bookmarTreeId==null || "".equals(bookmarTreeId.trim())) {
			return;
		}else{
			lists = bookmarkManager.findBookmarkByBookmarTreeId(bookmarTreeId, username, domain);
			
			JSONArray ja = new JSONArray();
			JSONObject jsonFile = null;

			try {
				// Produces {"files":[{"id","name","content","createdate"}]}, with dates formatted
				// as yyyy-MM-dd HH:mm:ss. A null or empty list yields "files": [].
				if (lists != null && lists.size() > 0){
					for (int i = 0; i < lists.size(); i++) {
						jsonFile = new JSONObject();
						Bookmark bookmark = (Bookmark) lists.get(i);
						jsonFile.put("id", bookmark.getId());
						jsonFile.put("name", bookmark.getName());
						jsonFile.put("content", bookmark.getContent());
						
						jsonFile.put("createdate", sdf.format(bookmark.getCreatedate()));
						ja.put(i, jsonFile);
					}
				}
				jsonObj.put("files", ja);
			}catch(JSONException e){
				e.printStackTrace();
			}

			resp.getWriter().write(jsonObj.toString());
		}
		
	}
	
	public static void del(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		MailSession ms = WebUtil.getms(request, response);
		if (ms == null) {
			AjaxUtil.ajaxFail(request, response, "info.nologin", null);
			return;
		}
		
		// Ids come as one comma-separated parameter and are split before being passed along with
		// the session user's uid and domain.
		String ids = request.getParameter("ids");
		try{
			bookmarkManager.delBookmark(ids.split(","), ms.userinfo.getUid(), ms.userinfo.domain);
			AjaxUtil.ajaxSuccess(request, response, "delsuccess",null);
		} catch (Exception e) {
			// Any exception, including one from the split, is reported to the client as delfail.
			AjaxUtil.ajaxFail(request, response, "delfail",null);
		}
	}
}
