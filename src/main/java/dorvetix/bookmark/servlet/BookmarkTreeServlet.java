/*
 * Serves bookmark folder requests for a logged-in mail session: creating, renaming and deleting
 * folders, and listing a folder's children as JSON. Each public entry point first resolves the
 * session and its user info and stops with a failure message if either is missing; the flag bAjax
 * picks between an AJAX reply and an info page. Storage goes through the one shared
 * BookmarkTreeManager. Delete and rename load the folder and check ownership with isOwner first,
 * while create and rename reject a name already used under the same parent. service dispatches on
 * the "type" parameter to save or delete, both in AJAX mode.
 */
package dorvetix.bookmark.servlet;

import java.io.IOException;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import dorvetix.ajax.util.AjaxUtil;
import dorvetix.bookmark.manager.BookmarkTreeManager;
import dorvetix.bookmark.manager.impl.BookmarkTreeManagerImpl;
import dorvetix.bookmark.model.BookmarkTree;
import dorvetix.info.XInfo;
import org.json.JSONArray;
import org.json.JSONObject;
import dorvetix.web.MailSession;
import dorvetix.web.UserInfo;
import dorvetix.web.WebUtil;

public class BookmarkTreeServlet {
	/**
	 * One manager instance, obtained when the class loads, is shared by every static handler.
	 */
	private static BookmarkTreeManager bookmarkTreeManager = BookmarkTreeManagerImpl.getInstance();

	/**
	 * Ownership needs a non-null tree whose user name equals the user's uid and whose domain
	 * matches the user's domain, with two null domains counting as a match; for example, a tree
	 * domain of null against a user domain of "a" gives false.
	 */
	private static boolean isOwner(BookmarkTree tree, UserInfo userinfo) {
		if (tree == null || tree.getUserName() == null || !tree.getUserName().equals(userinfo.getUid())) {
			return false;
		}
		// equals is called on the tree's domain only after the null check, so a null domain on
		// either side never throws here.
		return tree.getDomain() == null ? userinfo.domain == null : tree.getDomain().equals(userinfo.domain);
	}
	
	public static void save(boolean bAjax, HttpServletRequest request, HttpServletResponse response) throws ServletException,IOException {
		MailSession ms = WebUtil.getms(request, response);
		if (ms == null) {
			if(bAjax){
				AjaxUtil.ajaxFail(request,response,"info.nologin",null);
			}else{
				XInfo.gotoInfo(null, request, response,"info.nologin", null, 0);
			}
			return;
		}
		UserInfo userinfo = ms.userinfo;
		if(userinfo==null){
			if(bAjax){
				AjaxUtil.ajaxFail(request,response,"info.loginfail",null);
			}else{
				XInfo.gotoInfo(ms, request, response,"info.loginfail",null,0);
			}
			return;
		}
		
		String id = request.getParameter("id");
		request.getParameter("pid");
		String name = request.getParameter("name");
		
		String userName = userinfo.getUid();
		String domain = userinfo.domain;

		// A new folder always starts as a leaf ("Y"); it belongs to the session user and domain,
		// not to any request parameter.
		BookmarkTree bookmarkTree = new BookmarkTree();
		bookmarkTree.setName(name);
		bookmarkTree.setUserName(userName);
		bookmarkTree.setDomain(domain);
		bookmarkTree.setIsLeaf("Y");
		// The parent id comes from the "id" parameter, so "id" names the folder the new one is
		// created under.
		bookmarkTree.setPid(id);
		
		// Uniqueness is checked only by parent id and name, before any insert is attempted.
		if (bookmarkTreeManager.checkTreeFolderExist(bookmarkTree.getPid(),bookmarkTree.getName())) {
			if(bAjax){
				AjaxUtil.ajaxFail(request,response,"info.addfileexistpathname","bookmark.jsp");
			}else{
				XInfo.gotoInfo(ms, request, response,"info.addfileexistpathname",null,0);
			}
		} else {
			int result = bookmarkTreeManager.addBookmarkTree(bookmarkTree);
			// Only a result of 1 from addBookmarkTree produces the success reply.
			if (result == 1) {
				if(bAjax){
					AjaxUtil.ajaxSuccess(request,response,"info.addfilesuccess","bookmark.jsp");
				}else{
					XInfo.gotoInfo(ms, request, response,"info.addfilesuccess",null,0);
				}
			}
		}

	}
	public static void delete(boolean bAjax, HttpServletRequest request, HttpServletResponse response) throws ServletException,IOException {
		MailSession ms = WebUtil.getms(request, response);
		if (ms == null) {
			if(bAjax){
				AjaxUtil.ajaxFail(request,response,"info.nologin",null);
			}else{
				XInfo.gotoInfo(null, request, response,"info.nologin", null, 0);
			}
			return;
		}
		UserInfo userinfo = ms.userinfo;
		if(userinfo==null){
			if(bAjax){
				AjaxUtil.ajaxFail(request,response,"info.loginfail",null);
			}else{
				XInfo.gotoInfo(ms, request, response,"info.loginfail",null,0);
			}
			return;
		}
		// Here "id" names the folder to remove, unlike in save, where it names the parent.
		String id = request.getParameter("id");

		try {
			// A missing folder makes findBookmarkTree's result fail isOwner, so unknown ids and
			// other users' folders both get the loginfail reply.
			if (!isOwner(bookmarkTreeManager.findBookmarkTree(id), userinfo)) {
				if(bAjax){
					AjaxUtil.ajaxFail(request,response,"info.loginfail",null);
				}else{
					XInfo.gotoInfo(ms, request, response,"info.loginfail",null,0);
				}
				return;
			}
			bookmarkTreeManager.delBookmarkTree(id);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		if(bAjax){
			AjaxUtil.ajaxSuccess(request,response,"info.delpathsuccess","bookmark.jsp");
		}else{
			XInfo.gotoInfo(ms, request, response,"info.delpathsuccess",null,0);
		}
	}
	/**
	 * Any type other than "save" or "del", including a missing one, writes nothing.
	 */
	public static void service(HttpServletRequest request, HttpServletResponse response) throws ServletException,IOException {
		String type = request.getParameter("type");
		if("save".equals(type)){
			save(true,request, response);
		}else if("del".equals(type)){
			delete(true,request, response);
		}
		return;
	}
	
	public static void update(boolean bAjax, HttpServletRequest request, HttpServletResponse response) throws ServletException,IOException {
		MailSession ms = WebUtil.getms(request, response);
		if (ms == null) {
			if(bAjax){
				AjaxUtil.ajaxFail(request,response,"info.nologin",null);
			}else{
				XInfo.gotoInfo(null, request, response,"info.nologin", null, 0);
			}
			return;
		}
		UserInfo userinfo = ms.userinfo;
		if(userinfo==null){
			if(bAjax){
				AjaxUtil.ajaxFail(request,response,"info.loginfail",null);
			}else{
				XInfo.gotoInfo(ms, request, response,"info.loginfail",null,0);
			}
			return;
		}
		
		String id = request.getParameter("id");
		String name = request.getParameter("name");

		
		try {		
			BookmarkTree bookmarkTree = bookmarkTreeManager.findBookmarkTree(id);
			if (!isOwner(bookmarkTree, userinfo)) {
				if(bAjax){
					AjaxUtil.ajaxFail(request,response,"info.loginfail",null);
				}else{
					XInfo.gotoInfo(ms, request, response,"info.loginfail",null,0);
				}
				return;
			}
			// The new name is set on the loaded object before the duplicate check, so the check
			// compares the new name against siblings under the folder's existing parent.
			bookmarkTree.setName(name);
			
			// Reusing a folder's current name also matches this check and is reported as already
			// existing.
			if (bookmarkTreeManager.checkTreeFolderExist(bookmarkTree.getPid(),bookmarkTree.getName())) {
				if(bAjax){
					AjaxUtil.ajaxFail(request,response,"info.addfileexistpathname","bookmark.jsp");
				}else{
					XInfo.gotoInfo(ms, request, response,"info.addfileexistpathname",null,0);
				}
			} else {
				bookmarkTreeManager.updateBookmarkTree(bookmarkTree);		
				if(bAjax){
					// The AJAX success key here is "addsuccess" with no target page, while the
					// non-AJAX branch uses "info.addfilesuccess".
					AjaxUtil.ajaxSuccess(request,response,"addsuccess",null);
				}else{
					XInfo.gotoInfo(ms, request, response,"info.addfilesuccess",null,0);
				}
			} 
			
		} catch (Exception e) {
			
		}
	}
	
	//////////////////////////////////////////////
	//获取文件夹树状的节点
	//////////////////////////////////////////////
	public static void getChildNode (HttpServletRequest request, HttpServletResponse response)throws ServletException,IOException {
		MailSession ms = WebUtil.getms(request, response);
		if(ms==null){
			AjaxUtil.ajaxFail(request, response, "info.nologin", null);
			return;
		}
		UserInfo userinfo = ms.userinfo;
		if(userinfo == null){
			AjaxUtil.ajaxFail(request, response, "info.loginfail", null);
			return;
		}
				
		// The "folderid" parameter names the parent whose children are listed; getChild also
		// filters by the session uid and domain.
		String id = request.getParameter("folderid");
				
		JSONObject jsonObject = new JSONObject();
		JSONArray ja = new JSONArray();
		JSONObject jsonFolder = null;
		
		try {
			List childList = bookmarkTreeManager.getChild(id,userinfo.getUid(),userinfo.domain);
			int iSize = childList.size();
			BookmarkTree bookmarkTree;
			for(int k = 0;k< iSize;k++) {
				bookmarkTree = (BookmarkTree)childList.get(k);
				jsonFolder = new JSONObject();
				
				jsonFolder.put("folderid", bookmarkTree.getId());
				jsonFolder.put("foldername", bookmarkTree.getName());
				jsonFolder.put("moveflag", bookmarkTree.getMoveFlag());
				// "pid" echoes the requested parent id rather than a value read from the child
				// record.
				jsonFolder.put("pid", id);
				
				boolean hasChildNodes = false;
				// Only an isLeaf of exactly "N" marks a node as expandable; "Y", null or any other
				// value gives false.
				if("N".equals(bookmarkTree.getIsLeaf())){
					hasChildNodes = true;
				}
				jsonFolder.put("hasChildNodes", hasChildNodes);
				
				ja.put(jsonFolder);
			}
			jsonObject.put("treeNodes", ja);
			// The reply has the shape {"treeNodes":[{folderid, foldername, moveflag, pid,
			// hasChildNodes}, ...]}, and an empty child list gives an empty array.
			response.getWriter().write(jsonObject.toString());
			return;
		}catch (Exception e){
			
		}
	}
	
	//////////////////////////////////////////////
	//新建文件夹
	//////////////////////////////////////////////
	public static void save_ajax(HttpServletRequest request, HttpServletResponse response) throws ServletException,IOException {
		MailSession ms = WebUtil.getms(request, response);
		if (ms == null) {
			AjaxUtil.ajaxFail(request,response,"info.nologin",null);
			return;
		}
		UserInfo userinfo = ms.userinfo;
		if(userinfo==null){
			AjaxUtil.ajaxFail(request,response,"info.loginfail",null);
			return;
		}
		
		String id = request.getParameter("id");		
		// The name is read through WebUtil.getParameter, not directly from the request as save
		// does.
		String name = WebUtil.getParameter(request, true, "name");
		
		String userName = userinfo.getUid();
		String domain = userinfo.domain;

		BookmarkTree bookmarkTree = new BookmarkTree();
		bookmarkTree.setName(name);
		bookmarkTree.setUserName(userName);
		bookmarkTree.setDomain(domain);
		bookmarkTree.setIsLeaf("Y");
		bookmarkTree.setPid(id);
		
		if (bookmarkTreeManager.checkTreeFolderExist(bookmarkTree.getPid(),bookmarkTree.getName())) {
			AjaxUtil.ajaxFail(request,response,"info.addfileexistpathname","bookmark.jsp");
		} else {
			// addBookmarkTree_ajax returns the new folder's id, or null when nothing was added.
			String result = bookmarkTreeManager.addBookmarkTree_ajax(bookmarkTree);
			JSONObject jsonObj = new JSONObject();
			try {
				if(result!=null){
					// ret_code 0 together with "id" lets the caller insert the new node without
					// reloading; ret_code 1 signals that no id came back.
					jsonObj.put("ret_code", 0);
					jsonObj.put("id", result);
				}else{
					jsonObj.put("ret_code", 1);
				}
			}catch (Exception e){
			
			}
			// The JSON is written after the try block, so a put failure still sends whatever keys
			// were set.
			response.getWriter().write(jsonObj.toString());
		}
	}
}
