/*
 * Loads mail rule lists from XML files chosen by scope and sends them to the web client as JSON.
 * The path builders each pick one file, from the first mail directory, a domain directory, a user
 * directory or the server's conf directory, then create a FilterList and call init on that path.
 * The ajax handlers first require a session from WebUtil.getms. They then pick a builder from
 * request parameters or the session user and copy each Filter's fields, conditions and first
 * action into JSON. moveFilterList_Ajax saves the reordered list and then hands the same request
 * to getFilterList_Ajax, which reloads the file and answers. filterEmailAbstractList builds a
 * query from dates and an account, may delete reports, and pages spam abstract items from
 * SpamAbstractDB.
 */
package dorvetix.web;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import dorvetix.ajax.util.AjaxUtil;
import dorvetix.antispam.report.PageModel;
import dorvetix.antispam.report.SpamAbstractDB;
import dorvetix.antispam.report.SpamAbstractItem;
import dorvetix.autoupdate.AutoUpdate;
import dorvetix.autoupdate.AutoUpdateList;
import dorvetix.filter.Action;
import dorvetix.filter.Cond;
import dorvetix.filter.Filter;
import dorvetix.filter.FilterList;
import dorvetix.info.XInfo;
import org.json.JSONArray;
import org.json.JSONObject;
import dorvetix.util.SysConts;
import dorvetix.util.UserAccount;
import dorvetix.util.Util;

/**
 * Holds no state of its own; every method works from MailMain.s_config, the session user or
 * request parameters, and each call loads a fresh FilterList.
 */
public class FilterAdmin {
	/**
	 * iType 0 selects the system file in the first mail directory and 1 selects the domain
	 * directory. Any other value, such as the 2 the handlers pass, selects the user's directory;
	 * all three files are named filter.xml.
	 */
	public static FilterList getFilterList(String strDomain, String strUserName, int iType)
	{
		String strFilterFile = "";
		if ( iType == 0 ) { //系统级规则 
			strFilterFile = MailMain.s_config.getFirstMaildir() + SysConts.FILE_SEPARATOR + "filter.xml";
		}
		else if ( iType == 1 ) { //域名级规则 
			strFilterFile = Domain.getDomainPath(strDomain) + SysConts.FILE_SEPARATOR + "filter.xml";	
		} else {
			strFilterFile = UserAccount.getSuitUserPath(strUserName, strDomain) + SysConts.FILE_SEPARATOR + "filter.xml";
		}
		FilterList fl = new FilterList();
		fl.init(strFilterFile);
		return fl;		
	}
	
	/**
	 * A null type is treated as "send". Any other value, for example "rcpt" or an empty string,
	 * falls through to rcptfilter.xml. The monitor, approve and domain variants below follow this
	 * same two-way choice.
	 */
	public static FilterList getSysFilterList(String sFilterType)
	{
		String strFilterFile = "";

		if ( sFilterType == null ) {
			sFilterType = "send";
		}
		if ( sFilterType.equals("send") ) {
			strFilterFile = MailMain.s_config.getFirstMaildir() + SysConts.FILE_SEPARATOR + "sendfilter.xml";
		} else {
			strFilterFile = MailMain.s_config.getFirstMaildir() + SysConts.FILE_SEPARATOR + "rcptfilter.xml";
		}
		FilterList fl = new FilterList();
		fl.init(strFilterFile);
		return fl;		
	}
	
	/**
	 * A null or empty domain selects the copy in the first mail directory, and a non-empty domain
	 * selects that domain's directory. A null type defaults to onlysendto, and any other type
	 * gives onlyrcptfrom.xml.
	 */
	public static FilterList getSysOnlyRcptfromSendtoList(String domain,String sFilterType)
	{
		String strFilterFile = "";

		if ( sFilterType == null ) {
			sFilterType = "onlysendto";
		}
		
		if ( domain == null ) {
			domain = "";
		}
		
		if ( domain.equals("") ) {
			if ( sFilterType.equals("onlysendto") ) {
				strFilterFile = MailMain.s_config.getFirstMaildir() + SysConts.FILE_SEPARATOR + "onlysendto.xml";
		    } else {
				strFilterFile = MailMain.s_config.getFirstMaildir() + SysConts.FILE_SEPARATOR + "onlyrcptfrom.xml";
			}
		} else {
			if ( sFilterType.equals("onlysendto") ) {
				strFilterFile = Domain.getDomainPath(domain) + SysConts.FILE_SEPARATOR + "onlysendto.xml";
		    } else {
				strFilterFile = Domain.getDomainPath(domain) + SysConts.FILE_SEPARATOR + "onlyrcptfrom.xml";
			}
		}

		FilterList fl = new FilterList();
		fl.init(strFilterFile);
		return fl;		
	}	
	
	/**
	 * Same send/rcpt choice as getSysFilterList, but for the monitor files in the first mail
	 * directory.
	 */
	public static FilterList getMonitorList(String sFilterType)
	{
		String strFilterFile = "";

		if ( sFilterType == null ) {
			sFilterType = "send";
		}
		if ( sFilterType.equals("send") ) {
			strFilterFile = MailMain.s_config.getFirstMaildir() + SysConts.FILE_SEPARATOR + "sendmonitor.xml";
		} else {
			strFilterFile = MailMain.s_config.getFirstMaildir() + SysConts.FILE_SEPARATOR + "rcptmonitor.xml";
		}
		FilterList fl = new FilterList();
		fl.init(strFilterFile);
		return fl;		
	}
	/**
	 * Domain-level counterpart of getMonitorList, reading from the domain's directory.
	 */
	public static FilterList getDomainMonitorList(String strDomain,String sFilterType)
	{
		String strFilterFile = "";

		if ( sFilterType == null ) {
			sFilterType = "send";
		}
		if ( sFilterType.equals("send") ) {
			strFilterFile = Domain.getDomainPath(strDomain) + SysConts.FILE_SEPARATOR + "sendmonitor.xml";
		} else {
			strFilterFile = Domain.getDomainPath(strDomain) + SysConts.FILE_SEPARATOR + "rcptmonitor.xml";
		}
		FilterList fl = new FilterList();
		fl.init(strFilterFile);
		return fl;		
	}
	/**
	 * Same send/rcpt choice, for the approve files in the first mail directory.
	 */
	public static FilterList getApproveList(String sFilterType)
	{
		String strFilterFile = "";

		if ( sFilterType == null ) {
			sFilterType = "send";
		}
		if ( sFilterType.equals("send") ) {
			strFilterFile = MailMain.s_config.getFirstMaildir() + SysConts.FILE_SEPARATOR + "sendapprove.xml";
		} else {
			strFilterFile = MailMain.s_config.getFirstMaildir() + SysConts.FILE_SEPARATOR + "rcptapprove.xml";
		}
		FilterList fl = new FilterList();
		fl.init(strFilterFile);
		return fl;		
	}
	/**
	 * Domain-level counterpart of getApproveList.
	 */
	public static FilterList getDomainApproveList(String strDomain,String sFilterType)
	{
		String strFilterFile = "";

		if ( sFilterType == null ) {
			sFilterType = "send";
		}
		if ( sFilterType.equals("send") ) {
			strFilterFile = Domain.getDomainPath(strDomain) + SysConts.FILE_SEPARATOR + "sendapprove.xml";
		} else {
			strFilterFile = Domain.getDomainPath(strDomain) + SysConts.FILE_SEPARATOR + "rcptapprove.xml";
		}
		FilterList fl = new FilterList();
		fl.init(strFilterFile);
		return fl;		
	}
	
	/**
	 * Domain-level counterpart of getSysFilterList; findFilterById_Ajax uses it for the "domain"
	 * systype.
	 */
	public static FilterList getDomainFilterList(String strDomain,String sFilterType)
	{
		String strFilterFile = "";

		if ( sFilterType == null ) {
			sFilterType = "send";
		}
		if ( sFilterType.equals("send") ) {
			strFilterFile = Domain.getDomainPath(strDomain) + SysConts.FILE_SEPARATOR + "sendfilter.xml";
		} else {
			strFilterFile = Domain.getDomainPath(strDomain) + SysConts.FILE_SEPARATOR + "rcptfilter.xml";
		}
		FilterList fl = new FilterList();
		fl.init(strFilterFile);
		return fl;		
	}	
	
	/**
	 * Yields only the first rule of the user's autoforward list, or null. An empty list, or the
	 * null list returned when no user path resolves, throws inside the try and is absorbed.
	 */
	public static Filter getAutoForward(String strDomain, String strUserName)
	{
		FilterList fl = getAutoForwardList(strDomain, strUserName);
		Filter tempFilter = null;
		try
		{
			tempFilter = (Filter)fl.alFilter.get(0);
		} catch (Exception ex) {
			
		}
		return tempFilter;
	}
	
	/**
	 * Writes a raw JSON object straight to the response instead of going through AjaxUtil. It sets
	 * subtype "edit" and ret_code 0 even when the user has no rule, so the client then gets no
	 * filterid key. JSON errors are swallowed, so a partly filled object can still be written.
	 */
	public static void getAutoForward_ajax(HttpServletRequest request, HttpServletResponse response) throws ServletException,IOException {
		MailSession ms = WebUtil.getms(request, response);
		if (ms==null) {
			AjaxUtil.ajaxFail(request, response, "info.nologin",null);
			return;
		}
		String domain = request.getParameter("domain");
		// The domain is re-encoded before the comparison in isSessionUser, so it matches the
		// session's domain in its decoded form.
		domain = Util.formatRequest(domain,MailMain.s_os,SysConts.New_InCharSet);
		String username = request.getParameter("username");
		if (!isSessionUser(ms, domain, username)) {
			AjaxUtil.ajaxFail(request, response, null, null);
			return;
		}
		Filter tempFilter = null;
		tempFilter = FilterAdmin.getAutoForward(domain, username);
		JSONObject jsonObj =new JSONObject();
		JSONArray  ja  = new JSONArray();
		Action act = null;
		try{
			if(tempFilter != null) {
				String forwardContent = "";
				if(tempFilter.alAction.size() > 0){
					act = (Action)tempFilter.alAction.get(0);
					forwardContent = act.ActionContent;
				}
				jsonObj.put("filterid", tempFilter.Id);
				jsonObj.put("name", tempFilter.Id);
				jsonObj.put("benable", tempFilter.bEnable);
				jsonObj.put("forward", forwardContent);
				jsonObj.put("continue", tempFilter.bContinue);
				jsonObj.put("afterpersonal", tempFilter.bAfterPersonal);
			}
			jsonObj.put("subtype","edit");
			jsonObj.put("ret_code",0);
		}catch(Exception e){
		}
		response.getWriter().write(jsonObj.toString());
	}
	
	/**
	 * Both parameters must be present. The domain is compared ignoring case and the uid exactly,
	 * so "Example.COM" matches "example.com", while "Bob" does not match "bob".
	 */
	private static boolean isSessionUser(MailSession ms, String domain, String username) {
		return domain != null && username != null
			&& domain.equalsIgnoreCase(ms.userinfo.domain)
			&& username.equals(ms.userinfo.getUid());
	}
	
	/**
	 * Returns null when getSuitUserPath finds no directory; otherwise loads autoforward.xml from
	 * the user's directory.
	 */
	public static FilterList getAutoForwardList(String strDomain, String strUserName)
	{
		String strFilterFile = "";
		String userPath = UserAccount.getSuitUserPath(strUserName, strDomain);
		if (userPath == null)
			return null;
		
		strFilterFile = userPath + SysConts.FILE_SEPARATOR + "autoforward.xml";
		FilterList fl = new FilterList();
		fl.init(strFilterFile);
		return fl;
		
	}
	
	/**
	 * Reads the session user's own list and takes no domain or username parameters.
	 */
	public static void getAutoForwardList_ajax(HttpServletRequest request,HttpServletResponse response) throws ServletException,IOException {
		MailSession ms = WebUtil.getms(request, response);
		if (ms==null) {
			AjaxUtil.ajaxFail(request, response, "info.nologin",null);
			return;
		}
		String strFilterFile = "";
		String userPath = UserAccount.getSuitUserPath(ms.userinfo.getUid(), ms.userinfo.domain);
		if (userPath == null) {
			AjaxUtil.ajaxFail(request, response,null,null);
			return;
		}
		strFilterFile = userPath + SysConts.FILE_SEPARATOR + "autoforward.xml";
		FilterList fl = new FilterList();
		fl.init(strFilterFile);
		Filter tempFilter = null;
		// The total is counted from the loaded list before any JSON is built, so it equals the
		// number of entries in the array on success.
		int iCount = fl.alFilter.size();
		try{
			JSONArray ja = new JSONArray();
			for(Iterator it = fl.alFilter.iterator();it.hasNext();){
				tempFilter = (Filter)it.next();
				JSONObject jsonFolder = new JSONObject();
				jsonFolder.put("id", tempFilter.Id);
				jsonFolder.put("name", tempFilter.Name);
				jsonFolder.put("enable", tempFilter.bEnable);
				jsonFolder.put("modifytime",tempFilter.ModifyTime.toLocaleString());
				// "content" is set only when the rule has an action, so clients must handle
				// entries without it.
				if(tempFilter.alAction.size() > 0) {
					Action a = (Action) tempFilter.alAction.get(0);
					jsonFolder.put("content",a.ActionContent);
				}
				jsonFolder.put("continue",tempFilter.bContinue);
				jsonFolder.put("afterpersonal", tempFilter.bAfterPersonal);
				ja.put(jsonFolder);
			}
			// The values are passed as a Hashtable, which AjaxUtil.ajaxSuccess adds to the success
			// reply.
			Hashtable hsValues = new Hashtable();
			hsValues.put("autoforwardlist", ja);
			hsValues.put("total",iCount);
			AjaxUtil.ajaxSuccess(request, response , null ,null, hsValues);
		}catch(Exception ex){
			ex.printStackTrace();
			AjaxUtil.ajaxFail(request, response , null ,null);
		}
	}
	/**
	 * 
	 * 函数名：getAutoReplyList_ajax
	 * 功	能：以ajax的形式获取当前用户的自动回复规则列表
	 */
	public static void getAutoReplyList_ajax(HttpServletRequest request,HttpServletResponse response) throws ServletException,IOException {
		MailSession ms = WebUtil.getms(request, response);
		if (ms==null) {
			AjaxUtil.ajaxFail(request, response, "info.nologin",null);
			return;
		}
		String strFilterFile = "";
		String userPath = UserAccount.getSuitUserPath(ms.userinfo.getUid(), ms.userinfo.domain);
		if (userPath == null) {
			AjaxUtil.ajaxFail(request, response,null,null);
			return;
		}
		// Calls getSuitUserPath a second time for the file path; only the first result was checked
		// above.
		strFilterFile = UserAccount.getSuitUserPath(ms.userinfo.getUid(), ms.userinfo.domain) + SysConts.FILE_SEPARATOR + "autoreply.xml";
		FilterList fl = new FilterList();
		fl.init(strFilterFile);
		Filter tempFilter = null;
		int iCount = fl.alFilter.size();
		try{
			JSONArray ja = new JSONArray();
			for(Iterator it = fl.alFilter.iterator();it.hasNext();){
				tempFilter = (Filter)it.next();
				JSONObject jsonFolder = new JSONObject();
				jsonFolder.put("id", tempFilter.Id);
				jsonFolder.put("name", tempFilter.Name);
				jsonFolder.put("enable", tempFilter.bEnable);
				jsonFolder.put("modifytime",tempFilter.ModifyTime.toLocaleString());
				if(tempFilter.alAction.size() > 0) {
					Action a = (Action) tempFilter.alAction.get(0);
					jsonFolder.put("content",a.ActionContent);
				}
				ja.put(jsonFolder);
			}
			Hashtable hsValues = new Hashtable();
			hsValues.put("autoreplylist", ja);
			hsValues.put("total",iCount);
			AjaxUtil.ajaxSuccess(request, response , null ,null, hsValues);
		}catch(Exception ex){
			ex.printStackTrace();
			AjaxUtil.ajaxFail(request, response , null ,null);
		}
	}
	/**
	 * Appends autoreply.xml to whatever getSuitUserPath returns and loads it; getAutoReply reads
	 * the first entry from this list.
	 */
	public static FilterList getAutoReplyList(String strDomain, String strUserName)
	{
		String strFilterFile = "";

		strFilterFile = UserAccount.getSuitUserPath(strUserName, strDomain) + SysConts.FILE_SEPARATOR + "autoreply.xml";
		FilterList fl = new FilterList();
		fl.init(strFilterFile);
		return fl;
	}
	
	/**
	 * Spam rules sit under the server path's conf directory, not in a mail directory, so they are
	 * not per domain or per user.
	 */
	public static FilterList getSpamFilterList(){
		String strFilterFile = "";
		strFilterFile = MailMain.s_config.getMailServerPath() + SysConts.FILE_SEPARATOR+"conf"+SysConts.FILE_SEPARATOR+"spamfilter.xml";
		FilterList fl = new FilterList();
		fl.init(strFilterFile);
		return fl;	
	}
	/***
	* 邮件高级过滤->获取邮件白名单
	* @return
	*/
	public static FilterList getWLCList(){
		String strFilterFile = "";
		// Kept beside spamfilter.xml in the conf directory.
		strFilterFile = MailMain.s_config.getMailServerPath() + SysConts.FILE_SEPARATOR+"conf"+SysConts.FILE_SEPARATOR+"wlcfilter.xml";
		FilterList fl = new FilterList();
		fl.init(strFilterFile);
		return fl;	
	}
	/***
	* 邮件高级过滤->获取应用程序白名单
	* @return
	*/
	public static FilterList getAVWLCList(){
		String strFilterFile = "";
		// Also kept in the conf directory, under its own file name.
		strFilterFile = MailMain.s_config.getMailServerPath() + SysConts.FILE_SEPARATOR+"conf"+SysConts.FILE_SEPARATOR+"avwlcfilter.xml";
		FilterList fl = new FilterList();
		fl.init(strFilterFile);
		return fl;	
	}
	/**
	 * 
	 * 函数名：getAutoReply
	 * 功	能：获取自动回复的过滤器信息
	 */
	public static Filter getAutoReply(String strDomain, String strUserName){
		// First rule or null. The exception from an empty list is caught silently, so callers must
		// test for null.
		FilterList fl = getAutoReplyList(strDomain, strUserName);
		Filter tempFilter = null;
		try
		{
			tempFilter = (Filter)fl.alFilter.get(0);
		} catch (Exception ex) {
			
		}
		return tempFilter;
	}
	/**
	 * 
	 * 函数名：getAutoReply_ajax
	 * 功	能：以ajax的形式获取自动回复的过滤器信息
	 * 参	数：HttpServletRequest中的domain，username参数
	 */
	public static void getAutoReply_ajax(HttpServletRequest request, HttpServletResponse response) throws ServletException,IOException {
		// Performs the same session and user check as getAutoForward_ajax. The reply text comes
		// from the first action, and "reply" is an empty string when the rule has no action.
		MailSession ms = WebUtil.getms(request, response);
		if (ms==null) {
			AjaxUtil.ajaxFail(request, response, "info.nologin",null);
			return;
		}
		String domain = request.getParameter("domain");
		domain = Util.formatRequest(domain,MailMain.s_os,SysConts.New_InCharSet);
		String username = request.getParameter("username");
		if (!isSessionUser(ms, domain, username)) {
			AjaxUtil.ajaxFail(request, response, null, null);
			return;
		}
		Filter tempFilter = null;
		tempFilter = FilterAdmin.getAutoReply(domain, username);
		JSONObject jsonObj =new JSONObject();
		JSONArray  ja  = new JSONArray();
		Action act = null;
		try{
			if(tempFilter != null) {
				String replyContent = "";
				if(tempFilter.alAction.size() > 0){
					act = (Action)tempFilter.alAction.get(0);
					replyContent = act.ActionContent;
				}
				jsonObj.put("filterid", tempFilter.Id);
				jsonObj.put("name", tempFilter.Id);
				jsonObj.put("benable", tempFilter.bEnable);
				jsonObj.put("reply", replyContent);
			}
			jsonObj.put("subtype","edit");
			jsonObj.put("ret_code",0);
		}catch(Exception e){
			
		}
		response.getWriter().write(jsonObj.toString());
		
	}
	/**
	 * 
	 * 函数名：getFilterList_Ajax
	 * 功	能：ajax获取指定类型的规则列表
	 * 参	数：filtertype 规则类型，system，domain，user，spam，wlc，avwlc
	 * 结	果： Json格式
	 */
	public static void getFilterList_Ajax(HttpServletRequest request,HttpServletResponse response)throws ServletException,IOException {
		// The system, domain and user types are resolved for the session's domain and uid. Only
		// "spam" also loads the AutoUpdate record for spamfilter.xml. An unknown filtertype leaves
		// fl null, so the loop throws, and the catch reports failure.
		MailSession ms = WebUtil.getms(request, response);
		if (ms==null) {
			AjaxUtil.ajaxFail(request, response, "info.nologin",null);
			return;
		}
		String filtertype = request.getParameter("filtertype");
		if(filtertype==null)
			filtertype="";
		FilterList fl = null;
		// Only the spam branch reads from this list; for every other type au stays null.
		AutoUpdateList aul=new AutoUpdateList();
		AutoUpdate au=null;
		if(filtertype.equals("system"))
			fl = getFilterList(ms.userinfo.domain,ms.userinfo.getUid(),0);
		else if(filtertype.equals("domain"))
			fl = getFilterList(ms.userinfo.domain,ms.userinfo.getUid(),1);
		else if(filtertype.equals("user"))
			fl = getFilterList(ms.userinfo.domain,ms.userinfo.getUid(),2);
		else if(filtertype.equals("spam")){
			fl = getSpamFilterList();
			au=aul.getAutoUpdate("spamfilter.xml");
		}
		else if(filtertype.equals("wlc"))
			fl = getWLCList();
		else if(filtertype.equals("avwlc")){
			fl = getAVWLCList();
		}
		Filter tempFilter = null;
		JSONObject jsonObj = new JSONObject();
		try{
			JSONArray ja = new JSONArray();
			for(Iterator it = fl.alFilter.iterator();it.hasNext();){
				JSONObject flt = new JSONObject();
				tempFilter = (Filter)it.next();
				flt.put("id", tempFilter.Id);
				flt.put("name", tempFilter.Name);
				flt.put("enable", tempFilter.bEnable);
				// showCond is the display text the Filter builds from its conditions; fScore is
				// the rule's score as stored.
				flt.put("showCond", tempFilter.getShowCond());
				flt.put("modifytime", tempFilter.ModifyTime.toLocaleString());
				flt.put("fScore", tempFilter.fScore);
				ja.put(flt);
			}
			jsonObj.put("total",fl.alFilter.size());
			jsonObj.put("filterlist", ja);
			// autoupdateTime is sent as epoch milliseconds and only when the record and its date
			// both exist.
			if(au!=null&&au.getDate()!=null)
				jsonObj.put("autoupdateTime",au.getDate().getTime());
			AjaxUtil.ajaxSuccess(request, response , jsonObj);
		}catch(Exception e){
			AjaxUtil.ajaxFail(request, response);
		}
	}
	/**
	 * 
	 * 函数名：moveFilterList_Ajax
	 * 功	能：ajax改变指定类型的规则列表顺序
	 * 参	数：filtertype 规则类型，system，domain，user
	 *        filterid 规则的唯一标识
	 * 结	果： Json格式
	 */
	public static void moveFilterList_Ajax(HttpServletRequest request,HttpServletResponse response)throws ServletException,IOException {
		// With no filterid nothing changes and the current list is simply returned. Otherwise
		// subtype "moveup" moves the rule by -1, and every other subtype value moves it by +1.
		MailSession ms = WebUtil.getms(request, response);
		if (ms==null) {
			AjaxUtil.ajaxFail(request, response, "info.nologin",null);
			return;
		}
		UserInfo userinfo = ms.userinfo;
		
		String filtertype = request.getParameter("filtertype");
		if(filtertype==null)
			filtertype="";
		FilterList fl = null;
				
		if(filtertype.equals("system"))
			fl = getFilterList(ms.userinfo.domain,ms.userinfo.getUid(),0);
		else if(filtertype.equals("domain"))
			fl = getFilterList(ms.userinfo.domain,ms.userinfo.getUid(),1);
		else if(filtertype.equals("user"))
			fl = getFilterList(ms.userinfo.domain,ms.userinfo.getUid(),2);
		
		String strFilterid = request.getParameter("filterid");
		
		String strSubtype = request.getParameter("subtype");
		if(strFilterid != null) {
			if(strSubtype.equals("moveup"))
				fl.moveId(strFilterid, -1);
			else
				fl.moveId(strFilterid,1);
			// Saving must come before the relisting call, because getFilterList_Ajax reloads the
			// list from the file and would otherwise show the old order.
			fl.save();
		}
		// The same request is reused, so its filtertype parameter also decides which list is sent
		// back.
		getFilterList_Ajax( request, response);
	}
	
	/**
	 * 
	 * 函数名：findFilterById_Ajax
	 * 功	能：根据唯一标识filterid,filtertype在相应过滤器列表中查找相应的过滤器
	 * 参	数：filterid 过滤规则唯一标识
	 *     filtertype 过滤器所处顺序（rcpt和send)
	 * 结	果： Json格式
	 */
	public static void findFilterById_Ajax(HttpServletRequest request,HttpServletResponse response)throws ServletException,IOException {
		// systype picks the store: "user" uses the session user's filter.xml and ignores
		// filtertype and domain. "domain" and "sys" use filtertype for the send/rcpt choice, with
		// rcpt as the default. The domain comes straight from the request.
		MailSession ms = WebUtil.getms(request, response);
		if (ms==null) {
			AjaxUtil.ajaxFail(request, response, "info.nologin",null);
			return;
		}
		UserInfo userinfo = ms.userinfo;
		String filterid = request.getParameter("filterid");
		String filtertype = request.getParameter("filtertype");
		if(filtertype==null)	filtertype = "rcpt";
		
		String systype = request.getParameter("systype");
		if(systype==null)
			systype = "user";
		String domain = request.getParameter("domain");
		if(domain==null)
			domain="";
		Filter filter = null;
		if(filterid!=null)
		{
			FilterList fl = null;
			if("user".equals(systype))
				 fl = getFilterList(userinfo.domain,userinfo.getUid(),2);
			else if("domain".equals(systype))
				fl=FilterAdmin.getDomainFilterList(domain, filtertype);
			else if("sys".equals(systype))
				fl=FilterAdmin.getSysFilterList(filtertype);
			else if("spam".equals(systype))
				fl=FilterAdmin.getSpamFilterList();
			else if("wlc".equals(systype))
				fl=FilterAdmin.getWLCList();
			else if("avwlc".equals(systype)){
				fl=FilterAdmin.getAVWLCList();
			}
					
			// Looks the rule up by its id within the chosen list.
			filter = fl.findId(filterid);
		}
		
		Action act = null;
		String actionName = "";
		String actionContent = "";
		// With no action, both fields go out as empty strings.
		if((filter!=null)&&filter.alAction.size() > 0) {
			act = (Action)filter.alAction.get(0);
			actionName = act.ActionName;
			actionContent = act.ActionContent;
		}
		
		// If no filter was found, reading filter.Id throws, and the catch answers with a failure.
		try{
			JSONObject jsonFilter = new JSONObject();
			jsonFilter.put("id", filter.Id);
			jsonFilter.put("benable", filter.bEnable);
			jsonFilter.put("bcontinue", filter.bContinue);
			jsonFilter.put("name", filter.Name);
			jsonFilter.put("score", filter.fScore);
			
			
			List alCond = filter.alCond;
			int iSize = alCond.size();
			// Each condition is stored under three keys derived from its type. A CondType of
			// "subject" yields "subject" for the content, "statesubject" for the comparison and
			// "subjectraw" for the raw form. A repeated type overwrites the earlier values.
			for (int i=0; i<iSize; i++)
			{
				Cond tempCond = (Cond)alCond.get(i);
				jsonFilter.put(tempCond.CondType, tempCond.CondContent);
				jsonFilter.put("state"+tempCond.CondType, tempCond.CondCond);
				jsonFilter.put(tempCond.CondType+"raw", tempCond.CondRaw);
			}
			// For the IE condition the value sent is its type, not its content.
			Cond IECond = filter.getIECond();
            if (IECond != null) {
                jsonFilter.put("iecond", IECond.CondType);
                jsonFilter.put("stateiecond", IECond.CondCond);
            }
            // For these specific conditions only the comparison field is sent. The JSON key is
            // exactly the string passed to getCond.
            Cond includeattachment = filter.getCond("includeattachment");
            if (includeattachment != null) {
                jsonFilter.put("includeattachment", includeattachment.CondCond);
            }
            Cond sizecond = filter.getCond("size");
            if (sizecond != null) {
                jsonFilter.put("sizecond", sizecond.CondCond);
            }
            Cond attachmentnumcond = filter.getCond(" attachmentnum");
            if (attachmentnumcond != null) {
                jsonFilter.put(" attachmentnum", attachmentnumcond.CondCond);
            }
            Cond rcptnumcond = filter.getCond(" rcptnum");
            if (rcptnumcond != null) {
                jsonFilter.put(" rcptnum", rcptnumcond.CondCond);
            }
            String otherKey1 = "";
            String otherKey2 = "";
            ArrayList alOthers = null;
            Cond otherCond1 = null;
            Cond otherCond2 = null;
            // Only one or two extra condition types are exported. If getOtherCondType returns
            // three or more, neither branch runs and none are sent.
            if(filter != null) {
            	alOthers = filter.getOtherCondType();
            	int iOhtersSize = alOthers.size();
            	if(iOhtersSize == 2) {
            		otherKey1 = (String)alOthers.get(0); 
            		otherKey2 = (String)alOthers.get(1);
            		otherCond1 = filter.getCond(otherKey1);
            		otherCond2 = filter.getCond(otherKey2);
            	}
            	else if(iOhtersSize == 1) {
            		otherKey1 = (String)alOthers.get(0); 
					otherCond1 = filter.getCond(otherKey1);
            	}
            }
            if(otherCond1 != null){
            	// The type key is HTML-escaped before it is sent, while the condition content and
            	// raw values are sent unchanged.
            	jsonFilter.put("othercondtype1", Util.htmlspecialchars(otherKey1,false,false));
            	jsonFilter.put("otherstate1",       otherCond1.CondCond);
            	jsonFilter.put("othercondcontent1", otherCond1.CondContent);
            	jsonFilter.put("othercondcontent1raw",otherCond1.CondRaw);
            }
            if(otherCond2 != null){
            	jsonFilter.put("othercondtype2", Util.htmlspecialchars(otherKey2,false,false));
            	jsonFilter.put("otherstate2",       otherCond2.CondCond);
            	jsonFilter.put("othercondcontent2", otherCond2.CondContent);
            	jsonFilter.put("othercondcontent2raw", otherCond2.CondRaw);
            }
            
            jsonFilter.put("actionName", actionName);
            jsonFilter.put("actionContent", actionContent);
            JSONObject jsonObj = new JSONObject();
            jsonObj.put("filter", jsonFilter);
			AjaxUtil.ajaxSuccess(request, response,jsonObj);
		}catch(Exception e){
			AjaxUtil.ajaxFail(request, response);
		}
	}
	/**
	 * 获取邮件摘要列表
	 * @param request
	 * @param response
	 * @throws ServletException
	 * @throws IOException
	 */
	public static void filterEmailAbstractList( HttpServletRequest request, HttpServletResponse response ) throws ServletException,IOException
	{
		// Failures here render an info page through XInfo instead of a JSON error.
		MailSession ms = WebUtil.getms( request,response );
		if ( ms == null )
		{
			XInfo.gotoInfo( null,request,response,"info.nologin",null,0);
			return;
		}
		UserInfo userinfo = ms.userinfo;
		if ( userinfo == null )
		{
			XInfo.gotoInfo( ms,request,response,"info.loginfail",null,0 );
			return;
		}
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd"); 
		SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"); 
		String command = request.getParameter("command");
		//每页显示记录数量
		String msgsperpage = request.getParameter("msgsperpage");
		msgsperpage = Util.formatRequest( msgsperpage, MailMain.s_os, SysConts.New_InCharSet );
		// An unparsable or zero page size falls back to 15. A negative number is kept as given.
		int imsgsperpage = 0;
		try
		{
			imsgsperpage = Integer.parseInt( msgsperpage );
		}
		catch( Exception ex ) { }
		if( imsgsperpage == 0 )
		{
			imsgsperpage = 15;
		}
		String startindex = request.getParameter( "startindex" );
		// A missing, unparsable or zero start index becomes 1.
		int istartindex = 1;
		try
		{
			istartindex = Integer.parseInt( startindex );
			if ( istartindex == 0 ) {
				istartindex = 1;
			} 
		}catch ( Exception ex ) 
		{
			istartindex = 1;
		}
		
		String queryStr = "";
		
		String startDate = request.getParameter("startDate");
		String endDate = request.getParameter("endDate");
		String emailAccount = request.getParameter("emailAccount");
		
		// The start date is parsed as local midnight. If parsing fails, time stays 0 and the
		// clause becomes createTime>=0.
		long time = 0;
		if (startDate!=null&&!"".equals(startDate)) {
			try {
				time = sdf.parse(startDate).getTime();
			} catch (ParseException e) {
				e.printStackTrace();
			}
			queryStr+="createTime>="+time;
		} else {
			startDate = "";
		}
		if (endDate!=null&&!"".equals(endDate)) {
			try {
				// One day in milliseconds (86,400,000) is added, so the bound is the next midnight
				// and the whole end day is included. On a parse failure time keeps its previous
				// value, so the bound is one day after the start date, or 86,400,000 with no start
				// date.
				time = sdf.parse(endDate).getTime();
			} catch (ParseException e) {
				e.printStackTrace();
			}
			time += (long)60*60*24*1000;
			// " and " is added only when an earlier clause exists, so any mix of the three filters
			// gives a well-formed query.
			if (!"".equals(queryStr.trim())) {
				queryStr += " and ";
			}
			queryStr+="createTime<"+time;
		} else {
			endDate = "";
		}
		if (emailAccount!=null&&!"".equals(emailAccount)) {
			if (!"".equals(queryStr.trim())) {
				queryStr += " and ";
			}
			
			// 单引号转义，防止拼接进查询条件时被注入
			queryStr+="emailAccount like '%"+emailAccount.replace("'", "''")+"%'";
		} else {
			emailAccount = "";
		}
		
		// Ids are read only when the command is "delete". They are deleted before the listing, so
		// the page returned no longer shows them.
		String[] ids = null;
		if ("delete".equals(command)) {
			ids = request.getParameterValues("ids");
			for (int i = 0;ids != null && i < ids.length;i++) {
				System.out.println("id:"+ids[i]);
			}
		}
		if (ids!=null&&ids.length>0) {
			SpamAbstractDB.deleteSpamReport(ids);
		}
		// Integer division turns the start index into a page number. With 15 per page, start 1
		// gives page 0 and start 30 gives page 2. The model's page number then replaces it, and
		// the start index is recomputed from it, so page 2 gives 30.
		int pageNo = istartindex/imsgsperpage;
		PageModel pm = SpamAbstractDB.getItemList(pageNo, imsgsperpage, queryStr);
		pageNo = pm.getPageNo();
		istartindex = pageNo*imsgsperpage;
		
		Hashtable ht = new Hashtable();
		List li = new ArrayList();
		Map map = null;
		// With no items on the page, the reply carries neither pager nor items.
		if (pm.getList().size()>0) {
			li = new ArrayList();
			Hashtable pager = new Hashtable();
			for (int j = 0;j < pm.getList().size();j++) {
				map = new Hashtable();
				
				SpamAbstractItem item = (SpamAbstractItem)pm.getList().get(j);

				map.put("emailAccount",item.getEmailAccount());
				map.put("createTime",sdf2.format(item.getCreateTime()));
				map.put("emailSize",Integer.toString(item.getEmailSize()));
				map.put("fileName",item.getFileName());
				// filterid is the 1-based row within this page, while id carries the stored record
				// id used by delete.
				map.put("filterid",String.valueOf(j+1));
				map.put("id",String.valueOf(item.getId()));
				
				li.add(map);
				map = null;
			}
			pager.put("startindex", String.valueOf(istartindex));
			pager.put("msgsperpage", String.valueOf(pm.getPageSize()));
			pager.put("totalPages", String.valueOf(pm.getTotalPages()));
			pager.put("total", String.valueOf(pm.getTotalRecords()));
			
			ht.put("pager", pager);
			ht.put("items", li);
		}
		// Empty strings are passed as the message arguments, and the data goes in the Hashtable.
		AjaxUtil.ajaxSuccess( request,response, "", "", ht );
	}
}
