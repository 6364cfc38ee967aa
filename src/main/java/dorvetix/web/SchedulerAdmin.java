/*
 * Handles web requests for calendar schedules. Each public method first resolves the session and
 * its user, and fails with "info.nologin" or "info.loginfail", as an Ajax failure or an info page
 * depending on bAjax. It then reads request parameters and works through the SchedulerManager
 * singleton and ShareAdmin. add and update build a Scheduler from form fields, register a share
 * under a TGUID string when a share list is given, store the schedule and keep one reminder Event
 * whose guid is "#schedule#<owner>#<id>". del and update call mayEdit before changing anything.
 * find lists the visible schedules in a date window grouped by start day, getEvent returns one
 * reminder, and findShareName and getShareUsername turn a share string into display names.
 */
package dorvetix.web;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.tools.ant.util.DateUtils;

import dorvetix.ajax.util.AjaxUtil;
import dorvetix.info.XInfo;
import dorvetix.organization.Department;
import dorvetix.organization.Enterprise;
import dorvetix.organization.OrgMain;
import dorvetix.scheduler.manager.impl.SchedulerManager;
import dorvetix.scheduler.model.Event;
import dorvetix.scheduler.model.Scheduler;
import dorvetix.util.TMConfig;
import dorvetix.util.UserAccount;
import dorvetix.util.Util;

import garrarix.share.ShareAdmin;
import garrarix.share.ShareItem;

import ixletec.tguid.TGUID;
import ixletec.tguid.TGUIDUtil;

/**
 * All members are static and there are no fields, so each request works only with its own locals
 * plus the SchedulerManager singleton and ShareAdmin.
 */
public class SchedulerAdmin {

	/**
	 * Login failures answer according to bAjax, but the final reply is always an Ajax success with
	 * an empty table. The schedule and its share are written before any reminder event, so an
	 * exception in the event part leaves the schedule stored.
	 */
	public static void add(boolean bAjax , javax.servlet.http.HttpServletRequest request, javax.servlet.http.HttpServletResponse response) throws javax.servlet.ServletException, IOException {
		MailSession ms = WebUtil.getms(request, response);
		if (ms == null) {
			if(bAjax){
				AjaxUtil.ajaxFail(request, response, "info.nologin", null);
			}else{
				XInfo.gotoInfo(null, request, response, "info.nologin", null, 0);
			}
			return;
		}
		UserInfo userinfo = ms.userinfo;
		if (userinfo == null) {
			if(bAjax){
				AjaxUtil.ajaxFail(request, response, "info.loginfail", null);
			}else{
				XInfo.gotoInfo(null, request, response, "info.loginfail", null, 0);
			}
			return ;
		}
		SchedulerManager sm = SchedulerManager.getInstance();
		Scheduler sche = new Scheduler();
		// A new SimpleDateFormat is made per call because that class is not thread-safe and
		// servlet requests can run concurrently.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		String sstartTime = WebUtil.getParameter(request, true, "startTime");
		String ownerAccount = WebUtil.getParameter(request, true, "owneraccount");
		// The creator is always the signed-in user as uid@domain; owneraccount files the schedule
		// under another account, and an empty value makes the creator the owner.
		String creatorId = ms.userinfo.getUid() + "@" + ms.userinfo.domain;
		if(StringUtils.isEmpty(ownerAccount))
			ownerAccount = creatorId;
		// lStartTime and lEndTime stay 0 when the field is missing or does not match "yyyy-MM-dd
		// HH:mm", for example a value with no time part; the ParseException is only printed and
		// the schedule keeps a null time.
		long lStartTime = 0;
		if(sstartTime!=null && !"".equals(sstartTime)){
			try{
				sche.startTime = sdf.parse(sstartTime);
				
				lStartTime = sche.startTime.getTime();
					long lCur = System.currentTimeMillis();
					lCur = 0L;
				
			}catch(ParseException e){
				e.printStackTrace();
			}
			
		}
		String sendTime = WebUtil.getParameter(request, true, "endTime");
		long lEndTime = 0;
		if(sendTime != null && !"".equals(sendTime)){
			try {
				sche.endTime = sdf.parse(sendTime);
				lEndTime = sche.endTime.getTime();
				
			} catch (ParseException e) {
				e.printStackTrace();
			}
			
		}
		
		
		// The serial from Util.getSNO becomes the schedule id, the TGUID Id and the tail of the
		// event guid, tying the three records together.
		sche.id = Util.getSNO();
		sche.content = WebUtil.getParameter(request, true, "content");
		sche.subject = WebUtil.getParameter(request, true, "subject");
		sche.location = WebUtil.getParameter(request, true, "location");
		sche.share = WebUtil.getParameter(request, true, "share");
		//进行增加share

		TGUID tguid = new TGUID();
		// The TGUID names this schedule as a "schedule" resource of the current account; its
		// string form is the key ShareAdmin files the share under.
		tguid.UserAccount = userinfo.getUseraccount_str();
		tguid.Id = sche.id;
		tguid.ResourceType = "schedule";
		
		sche.creatorId = creatorId;
		sche.setOwner(ownerAccount);

		String share = sche.share;
		// The share window is the start and end converted by Util.getSecondTime; any exception
		// from addShare is swallowed, so the schedule is still stored without its share.
		if(!StringUtils.isEmpty(share)){
			try {
				ShareAdmin.addShare(tguid.UserAccount, share, tguid.toString(), Util.getSecondTime(lStartTime), Util.getSecondTime(lEndTime), null, null, null);
			} catch (Exception e) {
			}
			
		}
		sche.createTime = new Date();
		sm.add(sche);
		
		//处理event
		String remindType = WebUtil.getParameter(request, true, "remindType");
		// remindType "0" skips the reminder; any other value, including a missing one, creates
		// exactly one Event.
		if("0".equals(remindType)){//如果不需要提醒的,就不增加event
			
		}else{
			Event event = new Event();
			//只提交一条event就可以了
			
			String guid = "#schedule#" + sche.getOwner() + "#" + sche.id;
			String rcpt = sche.share;
			int repeatType = 0;
			String sRepeatType = WebUtil.getParameter(request, true, "repeatType");
			if(sRepeatType != null)
				repeatType = Util.getInt4String(sRepeatType);
			
			// Checked notify types are joined with no separator and nulls are skipped, so values
			// "1" and "2" give "12".
			String[] notifyTypes = WebUtil.getParameters(request, true, "notifyType");
			String notifyType = "";
			if(notifyTypes!=null){
				for(String nt:notifyTypes){
					if(nt!=null){
						notifyType += nt;
					}
				}
			}
			
			event.id = Util.getSNO();
			event.guid = guid;
			event.rcpt = sche.share;
			event.endTime= sche.endTime;
			event.startTime = sche.startTime;			
			event.notifyType = notifyType;
			event.repeatType = repeatType;
			int time = 0;
			String sTime = WebUtil.getParameter(request, true, "time");
			// For remindType "1" the "time" value is negated by a "-" prefix, so 15 becomes -15,
			// and a missing value becomes 0; for other remind types the raw string goes to
			// Util.getInt4String as it is.
			if("1".equals(remindType)){
				if(sTime!=null)
					sTime = "-"+sTime;
				else
					sTime="0";
			}
			time = Util.getInt4String(sTime);
			event.time = time;
			
			sm.addEvent(event);
			// happenTime is read after sm.addEvent, so the log shows whatever value the event
			// holds once stored; the message is in Chinese or English per
			// ServerConf.i_LOG_LANGUAGE, under the same code 13290.
			String strHappenTime = DateUtils.format(event.happenTime,"yyyy-MM-dd HH:mm");	
			if(ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE)
				MailMain.s_log.log("0", 2, 13290, creatorId + " 创建日程[" + event.guid + ","+ sche.subject +"] 触发时间：" + strHappenTime);
			else
				MailMain.s_log.log("0", 2, 13290, creatorId + " create scheduler[" + event.guid + ","+ sche.subject +"] happen time：" + strHappenTime);	
		}
		Hashtable ht = new Hashtable();		
		AjaxUtil.ajaxSuccess(request, response, "addsuccess.desc", "", ht);
	}
	
	/** whether the user added the schedule, owns it or holds the owner's schedule_edit share */
	private static boolean mayEdit(Scheduler sche, UserInfo userinfo) {
		// A null schedule, as when the id is not found, is never editable; userinfo is not checked
		// for null here, so callers do that first.
		if (sche == null)
			return false;
		String account = userinfo.getUseraccount_str();
		// Matching ignores case and compares the full account string against both creatorId and
		// owner.
		if (account.equalsIgnoreCase(sche.creatorId) || account.equalsIgnoreCase(sche.getOwner()))
			return true;
		// A zero window is passed to getShare; an edit share grants rights when its TGUID Id names
		// the schedule's owner, so one such share covers every schedule of that owner.
		ArrayList al = ShareAdmin.getShare(account, "schedule_edit", 0, 0, null, null, null);
		for (int i = 0; i < al.size(); i++) {
			TGUID tguid = TGUIDUtil.parseTguid(((ShareItem) al.get(i)).Tguid);
			if (tguid != null && tguid.Id.equalsIgnoreCase(sche.getOwner()))
				return true;
		}
		return false;
	}

	/**
	 * Deletes the schedule named by "id" together with its share and events. After the login
	 * checks every reply is Ajax, and a refused request gets info.notright.
	 */
	public static void del(boolean bAjax , javax.servlet.http.HttpServletRequest request, javax.servlet.http.HttpServletResponse response) throws javax.servlet.ServletException, IOException {
		MailSession ms = WebUtil.getms(request, response);
		if (ms == null) {
			if(bAjax){
				AjaxUtil.ajaxFail(request, response, "info.nologin", null);
			}else{
				XInfo.gotoInfo(null, request, response, "info.nologin", null, 0);
			}
			return;
		}
		UserInfo userinfo = ms.userinfo;
		if (userinfo == null) {
			if(bAjax){
				AjaxUtil.ajaxFail(request, response, "info.loginfail", null);
			}else{
				XInfo.gotoInfo(null, request, response, "info.loginfail", null, 0);
			}
			return ;
		}
		Hashtable ht = new Hashtable();
		
		String id = WebUtil.getParameter(request, true, "id");
		SchedulerManager sm = SchedulerManager.getInstance();
		String guid = WebUtil.getParameter(request, true, "guid");
		TGUID tguid = TGUIDUtil.parseTguid(guid);
		// When the guid parses, it must be a schedule TGUID whose Id equals the id, so the request
		// cannot remove the share of another resource; a guid that does not parse skips this check
		// and goes to delShare as sent.
		if (!mayEdit(sm.find(id), userinfo) || (tguid != null && !("schedule".equals(tguid.ResourceType) && tguid.Id.equals(id)))) {
			AjaxUtil.ajaxFail(request, response, "info.notright", null);
			return;
		}
		// Share, schedule and events are removed in that order; if one step throws, the later
		// steps are skipped, the earlier ones stay done and delfail is returned.
		try {
			ShareAdmin.delShare("", guid);
			sm.del(id);
			sm.delEventByGuid(id);
			AjaxUtil.ajaxSuccess(request, response, "delsuccess", "", ht);
		} catch (Exception e) {
			e.printStackTrace();
			AjaxUtil.ajaxFail(request, response, "delfail", null);
		}
	}
	
	/**
	 * Rewrites the schedule named by "id" from the form, then adds, updates or deletes its
	 * reminder event. Replies are Ajax only, and any exception after date parsing ends in a
	 * failure with an empty key.
	 */
	public static void update(boolean bAjax , javax.servlet.http.HttpServletRequest request, javax.servlet.http.HttpServletResponse response) throws javax.servlet.ServletException, IOException {
		MailSession ms = WebUtil.getms(request, response);
		if (ms == null) {
			if(bAjax){
				AjaxUtil.ajaxFail(request, response, "info.nologin", null);
			}else{
				XInfo.gotoInfo(null, request, response, "info.nologin", null, 0);
			}
			return;
		}
		UserInfo userinfo = ms.userinfo;
		if (userinfo == null) {
			if(bAjax){
				AjaxUtil.ajaxFail(request, response, "info.loginfail", null);
			}else{
				XInfo.gotoInfo(null, request, response, "info.loginfail", null, 0);
			}
			return ;
		}
		Hashtable ht = new Hashtable();
		// A fresh Scheduler is built from the form alone; nothing is copied from the stored
		// record.
		Scheduler sche = new Scheduler();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		String sstartTime = WebUtil.getParameter(request, true, "startTime");
		long lStartTime = 0;
		if(sstartTime != null && !"".equals(sstartTime)){
			try {				
				sche.startTime = sdf.parse(sstartTime);
				lStartTime = sche.startTime.getTime();
			
			} catch (ParseException e) {
				e.printStackTrace();
			}
			
		}		
		String sendTime = WebUtil.getParameter(request, true, "endTime");
		long lEndTime = 0;
		if(sendTime != null && !"".equals(sendTime)){
			try {
				sche.endTime = sdf.parse(sendTime);
				lEndTime = sche.endTime.getTime();
				
			} catch (ParseException e) {
				e.printStackTrace();
			}
			
		}
		
		try {
			SchedulerManager sm = SchedulerManager.getInstance();
			sche.id = WebUtil.getParameter(request, true, "id");
			sche.content = WebUtil.getParameter(request, true, "content");
			sche.subject = WebUtil.getParameter(request, true, "subject");
			sche.location = WebUtil.getParameter(request, true, "location");
			sche.share = WebUtil.getParameter(request, true, "share");
			// creatorId becomes the account doing the edit, not the original creator.
			sche.creatorId = ms.userinfo.getUid() + "@" + ms.userinfo.domain;
			Event oldEvent = sm.getEvent(WebUtil.getParameter(request, true, "eventId"), null);
			// Besides mayEdit on the stored record, an existing event named by eventId must have a
			// guid ending in "#"+id, so the request cannot rewrite another schedule's event.
			// String.valueOf turns a null guid into "null", which fails the check instead of
			// throwing.
			if(!mayEdit(sm.find(sche.id), userinfo) || (oldEvent != null && !String.valueOf(oldEvent.guid).endsWith("#" + sche.id))){
				AjaxUtil.ajaxFail(request, response, "info.notright", null);
				return;
			}

			//进行share更新
			TGUID tguid = new TGUID();
			tguid.UserAccount = userinfo.getUseraccount_str();
			tguid.Id = sche.id;
			tguid.ResourceType = "schedule";
			
			String share = sche.share;
			if(!StringUtils.isEmpty(share)){
				// Unlike add, an addShare failure here reaches the outer catch before sm.update
				// runs, so the schedule is not rewritten.
				ShareAdmin.addShare(tguid.UserAccount, share, tguid.toString(), Util.getSecondTime(lStartTime), Util.getSecondTime(lEndTime), null, null, null);
			}
			
			sm.update(sche);
			
			//处理event
			String remindType = WebUtil.getParameter(request, true, "remindType");
			String eventId = WebUtil.getParameter(request, true, "eventId");			
			Event event = new Event();
			// "0" deletes the event named by eventId; the blank Event created above is then used
			// only for the log line.
			if("0".equals(remindType)){//如果不需要提醒的,就删除event
				sm.delEvent(eventId);
			}else{			
				//只提交一条event就可以了
				int happenTime = 0;
				// For remindType "1" the happenTime value is negated as "-"+value, like time
				// below; the parsed number is stored on the event here, which add does not do.
				String sHappenTime = WebUtil.getParameter(request, true, "happenTime");
				if("1".equals(remindType))
					sHappenTime = "-" + sHappenTime;
				if(sHappenTime != null)
					happenTime = Util.getInt4String(sHappenTime);
				Scheduler oldSche = sm.find(sche.id);
				// Using the stored record's owner keeps the guid equal to the one add built; the
				// editor's account is used only when the record is missing.
				String guid = "#schedule#" + (oldSche != null ? oldSche.getOwner() : sche.creatorId) + "#" + sche.id;
				String rcpt = sche.share;
				int repeatType = 0;
				String sRepeatType = WebUtil.getParameter(request, true, "repeatType");
				if(sRepeatType != null)
					repeatType = Util.getInt4String(sRepeatType);

				String[] notifyTypes = WebUtil.getParameters(request, true, "notifyType");
				String notifyType = "";
				if(notifyTypes!=null){
					for(String nt:notifyTypes){
						if(nt!=null){
							notifyType += nt;
						}
					}
				}
			
				event.id = eventId;
				event.guid = guid;
				event.rcpt = sche.share;
				event.happenTime = happenTime;
				event.endTime = sche.endTime;
				event.startTime = sche.startTime;
				
				event.notifyType = notifyType;
				event.repeatType = repeatType;
				int time = 0;
				String sTime = WebUtil.getParameter(request, true, "time");			
				if("1".equals(remindType)){
					if(sTime!=null)
						sTime = "-"+sTime;
					else
						sTime="0";
				}
				time = Util.getInt4String(sTime);
				event.time = time;
				// An empty eventId means there was no reminder yet, so a new event with a fresh
				// serial is added; otherwise the existing event is updated.
				if(event.id == null || "".equals(event.id)){
					event.id = Util.getSNO();
					sm.addEvent(event);
				}else{
					sm.updateEvent(event, null);
				}
			}
			String strHappenTime = DateUtils.format(event.happenTime,"yyyy-MM-dd HH:mm");	
			if(ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE)
				MailMain.s_log.log("0", 2, 13290, sche.creatorId+ " 更新日程[" + event.guid + ","+ sche.subject +"] 触发时间：" + strHappenTime);
			else
				MailMain.s_log.log("0", 2, 13290, sche.creatorId+ " update scheduler[" + event.guid + ","+ sche.subject +"] happen time：" + strHappenTime);	
			AjaxUtil.ajaxSuccess(request, response, "addsuccess.desc", "", ht);
		} catch (Exception e) {
			e.printStackTrace();
			AjaxUtil.ajaxFail(request, response, "", null);
		}
	}
	/**
	 * Returns the reminder whose guid equals the "guid" parameter, looked up with a null id. Times
	 * go out as epoch milliseconds and a null notifyType or rcpt as ""; when nothing matches, the
	 * reply still succeeds but has no "items" entry.
	 */
	public static void getEvent(boolean bAjax , javax.servlet.http.HttpServletRequest request, javax.servlet.http.HttpServletResponse response) throws javax.servlet.ServletException, IOException {
		MailSession ms = WebUtil.getms(request, response);
		if (ms == null) {
			if(bAjax){
				AjaxUtil.ajaxFail(request, response, "info.nologin", null);
			}else{
				XInfo.gotoInfo(null, request, response, "info.nologin", null, 0);
			}
			return;
		}
		UserInfo userinfo = ms.userinfo;
		if (userinfo == null) {
			if(bAjax){
				AjaxUtil.ajaxFail(request, response, "info.loginfail", null);
			}else{
				XInfo.gotoInfo(null, request, response, "info.loginfail", null, 0);
			}
			return ;
		}
		Hashtable ht = new Hashtable();
		String guidSearch = WebUtil.getParameter(request, true, "guid");
		SchedulerManager sm = SchedulerManager.getInstance();
		try {
			Event event = sm.getEvent(null, guidSearch);
			if(event!=null){
				String id = event.id;
				String guid = event.guid;
				int time = event.time;
				long happenTime = event.happenTime;
				String notifytype = event.notifyType;
				if(notifytype==null)
					notifytype="";
				String rcpt = event.rcpt;
				if(rcpt==null)
					rcpt = "";
				Date startTime = event.startTime;
				Date endTime = event.endTime;
				int repeatType = event.repeatType;
				Hashtable hs = new Hashtable();
				hs.put("id", id);
				hs.put("guid", guid);
				hs.put("time", time);
				hs.put("happenTime", happenTime);
				hs.put("notifyType", notifytype);
				hs.put("rcpt", rcpt);
				hs.put("repeatType", repeatType);
				if(startTime != null)
					hs.put("startTime", startTime.getTime());
				if(endTime != null)
					hs.put("endTime", endTime.getTime());
				ht.put("items", hs);
			}
			
			AjaxUtil.ajaxSuccess(request, response, "", "", ht);
		} catch (Exception e) {
			e.printStackTrace();
			AjaxUtil.ajaxFail(request, response, "", null);
		}
	
	}
	
	/**
	 * Lists the schedules visible to the user within a window chosen by "subtype" and groups them
	 * by start day.
	 */
	public static void find(boolean bAjax , javax.servlet.http.HttpServletRequest request, javax.servlet.http.HttpServletResponse response) throws javax.servlet.ServletException, IOException {
		MailSession ms = WebUtil.getms(request, response);
		if (ms == null) {
			if(bAjax){
				AjaxUtil.ajaxFail(request, response, "info.nologin", null);
			}else{
				XInfo.gotoInfo(null, request, response, "info.nologin", null, 0);
			}
			return;
		}
		UserInfo userinfo = ms.userinfo;
		if (userinfo == null) {
			if(bAjax){
				AjaxUtil.ajaxFail(request, response, "info.loginfail", null);
			}else{
				XInfo.gotoInfo(null, request, response, "info.loginfail", null, 0);
			}
			return ;
		}
		String subtype = WebUtil.getParameter(request, true, "subtype");
		Hashtable ht = new Hashtable();
		Hashtable subht = new Hashtable();
		List li = new ArrayList();
		Map map = null;
		try {
			SchedulerManager sm = SchedulerManager.getInstance();
			List sches = null;
			String myEmailAddress = ms.userinfo.getUid() + "@" + ms.userinfo.domain;
			
			// The default start is the epoch moved into the current year through the deprecated
			// Date year, which counts from 1900; in a UTC zone that is the first of January at
			// midnight. The end defaults to now.
			Date beginDate;
			beginDate= beginDate = new Date();
			int year = beginDate.getYear();
			beginDate.setTime(0);
			beginDate.setYear(year);
			
			Date endDate = new Date();
			// month is zero-based and year counts from 1900, as Date.setMonth and setYear expect;
			// month 11 therefore runs from the first of December to the first of January, because
			// setMonth(12) rolls into the next year.
			if("month".equals(subtype)){
				String month = WebUtil.getParameter(request, true, "month");
				String syear = WebUtil.getParameter(request, bAjax, "year");
				int imonth = Util.getInt4String(month);
				int iyear = Util.getInt4String(syear);
				beginDate.setYear(iyear);
				beginDate.setMonth(imonth);
				beginDate.setDate(1);
				beginDate.setHours(0);
				beginDate.setMinutes(0);
				beginDate.setSeconds(0);
				// The day is set to 1 before the month changes, so a current day of 31 cannot push
				// a shorter month into the one after it.
				endDate.setDate(1);
				endDate.setYear(iyear);
				endDate.setMonth(imonth+1);
				endDate.setDate(1);
				endDate.setHours(0);
				endDate.setMinutes(0);
				endDate.setSeconds(0);
			}else if("day".equals(subtype)){
				// The day runs from the parsed date to the following midnight, with setDate
				// rolling into the next month or year as needed. If Util.getDateFromString returns
				// null, beginDate is null and the getTime call below throws, so the request fails.
				String searchDate = WebUtil.getParameter(request, true, "searchDate");
				if(searchDate!=null && !"".equals(searchDate)){
					beginDate = Util.getDateFromString(searchDate);
					if(beginDate!=null){
						endDate.setTime(beginDate.getTime());
						endDate.setDate(endDate.getDate()+1);
						endDate.setHours(0);
						endDate.setMinutes(0);
						endDate.setSeconds(0);
					}
				}
			}else{
				// Here both bounds are epoch milliseconds; both are converted before either Date
				// is replaced, so if either conversion throws, both keep the defaults set above.
				try {
					long begintime = Util.getLong4String(WebUtil.getParameter(request, true, "beginDate"));
					long endtime = Util.getLong4String(WebUtil.getParameter(request, true, "endDate"));
					beginDate = new Date();
					endDate = new Date();
					beginDate.setTime(begintime);
					endDate.setTime(endtime);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			
			
			// Shares active in the window are indexed by TGUID Id: "schedule" shares by schedule
			// id and "schedule_edit" shares by the Id they carry, with a repeated Id keeping the
			// last item. Both key sets go to sm.find together with the user's uid and domain.
			Map shareScheIdsMap = new HashMap();
			Map alShareEditUsersMap = new HashMap();
			ArrayList alShareItem = ShareAdmin.getShare(ms.userinfo.getUseraccount_str(), "schedule", Util.getSecondTime(beginDate.getTime()), Util.getSecondTime(endDate.getTime()), null, null, null);
			ArrayList alShareEditItem = ShareAdmin.getShare(ms.userinfo.getUseraccount_str(), "schedule_edit", Util.getSecondTime(beginDate.getTime()), Util.getSecondTime(endDate.getTime()), null, null, null);
			if(alShareItem != null){
				int iShare = alShareItem.size();
				for(int i = 0; i < iShare; i++){
					ShareItem si = (ShareItem)alShareItem.get(i);
					TGUID tguid = TGUIDUtil.parseTguid(si.Tguid);
					if(tguid != null){
						shareScheIdsMap.put(tguid.Id, si);
					}
				}
			}
			
			if(alShareEditItem != null){
				int iShare = alShareEditItem.size();
				for(int i = 0; i < iShare; i++){
					ShareItem si = (ShareItem)alShareEditItem.get(i);
					TGUID tguid = TGUIDUtil.parseTguid(si.Tguid);
					if(tguid != null){
						alShareEditUsersMap.put(tguid.Id, si);
					}
				}
			}
			
			sches = sm.find(ms.userinfo.getUid(), ms.userinfo.domain, beginDate, endDate, shareScheIdsMap.keySet(), alShareEditUsersMap.keySet());
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
			SimpleDateFormat sdfH = new SimpleDateFormat("HH:mm");
			SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy-MM-dd HH:mm");
			// A schedule id that has already been emitted is skipped, so only the first occurrence
			// of a repeat is kept; a record that throws is printed and skipped without failing the
			// rest.
			Hashtable hsAlreadyAdd = new Hashtable();
			if(sches!=null){
				for(Object obj:sches){
					try {	
						Scheduler sche = (Scheduler)obj;
						if(sche!=null && !hsAlreadyAdd.containsKey(sche.id)){
							hsAlreadyAdd.put(sche.id, sche);
							map = new Hashtable();
							String id = sche.id;
							long startTime = 0;
							String startTimeStr = "";
							String startHour = "";
							if(sche.startTime!=null){
								startTime = sche.startTime.getTime();
								startTimeStr = sdf.format(sche.startTime);
								
								startHour = sdfH.format(startTime);
							}
							long endTime = 0;
							if(sche.endTime!=null)
								endTime = sche.endTime.getTime();

							String content = sche.content;
							// Null content and subject get fixed Chinese placeholder texts; the
							// other null text fields become "".
							content = content==null?"无内容":content;
							String subject = sche.subject;
							subject = subject==null?"无标题":subject;
							String location = sche.location;
							location = location==null?"":location;
							String share = sche.share;
							share = share==null?"":share;
							String creatorId = sche.creatorId;
							creatorId = creatorId==null?"":creatorId;
							String creator = "";
							creator = UserAccountAdmin.getFiendlyName(creatorId);
							
							String owner = sche.owner;
							owner = owner==null?"":owner;
							String right = "";
							ShareItem si = null;
							// The right shown comes from the schedule's own share, else from an
							// edit share keyed by owner plus '@' plus ownerDomain, and otherwise
							// stays "".
							si = (ShareItem)shareScheIdsMap.get(sche.id);
							
							if(si == null)
								si = (ShareItem)alShareEditUsersMap.get(sche.owner + '@' + sche.ownerDomain);
							
							if(si != null)
								right = si.Rightdetail==null?"":si.Rightdetail;
							String createTime = "";
							if(sche.createTime!=null)
								createTime = sdf2.format(sche.createTime);	
							String shareUserName = "";
							if(sche.share!=null)
								shareUserName = getShareUsername(sche.share);
							shareUserName = shareUserName==null?"":shareUserName;

							// Schedules are bucketed by their "yyyy-MM-dd" start day; those with
							// no start time share the "" bucket.
							Object temp = subht.get(startTimeStr);
							List list = null;
							if(temp==null){
								list = new ArrayList();
								subht.put(startTimeStr, list);
							}else{
								list = (List)temp;
							}
							
							String ownerName = null;
							boolean isOwner = false;
							// The owner name is the fixed Chinese text for "me" when the current
							// user owns the schedule, and otherwise the friendly name of the owner
							// account.
							if(myEmailAddress != null && myEmailAddress.equals(sche.getOwner()))
							{
								ownerName = "我";
								isOwner = true;
							}
							else
							{
								ownerName = UserAccountAdmin.getFiendlyName(owner);
							}							
							
							boolean isCreator = false;
							if(myEmailAddress != null && myEmailAddress.equals(sche.creatorId))
								isCreator = true;
							
							map.put("id", id);
							map.put("startTime", startTime);
							map.put("endTime", endTime);
							map.put("startHour", startHour);
							map.put("content", content);
							map.put("subject", subject);
							map.put("location", location);
							map.put("share", share);
							map.put("creatorId", creatorId);
							map.put("creator", creator);
							map.put("owner", owner);
							map.put("ownerName", ownerName);
							map.put("createTime", createTime);
							map.put("shareUserName", shareUserName);
							map.put("isOwner", isOwner);
							map.put("isCreator", isCreator);
							map.put("rightDetail", right);
							list.add(map);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}	
				}
			}
			// Day keys sort as strings, which for "yyyy-MM-dd" matches date order and puts the ""
			// bucket first; each output item pairs a date with its list of schedules.
			Set set = subht.keySet();
			if(set!=null){
				String[] dateStrs = new String[set.size()];//取出日期，后面按天排序
				Iterator ite = set.iterator();
				for(int i=0;ite.hasNext();i++){
					dateStrs[i] = (String)ite.next();
				}
				Arrays.sort(dateStrs);
				
				for(String str:dateStrs){
					Hashtable hast = new Hashtable();
					hast.put("date", str);
					hast.put("schedules", subht.get(str));
					li.add(hast);
				}//for
			}//if
			
			ht.put("items", li);
			AjaxUtil.ajaxSuccess(request, response, "", "", ht);
		} catch (Exception e) {
			e.printStackTrace();
			AjaxUtil.ajaxFail(request, response, "", null);
		}
	
	}
	
	/**
	 * Sends back the share string together with its display form from getShareUsername; no share
	 * records are read.
	 */
	public static void findShareName(boolean bAjax , javax.servlet.http.HttpServletRequest request, javax.servlet.http.HttpServletResponse response) throws javax.servlet.ServletException, IOException {
		MailSession ms = WebUtil.getms(request, response);
		if (ms == null) {
			if(bAjax){
				AjaxUtil.ajaxFail(request, response, "info.nologin", null);
			}else{
				XInfo.gotoInfo(null, request, response, "info.nologin", null, 0);
			}
			return;
		}
		UserInfo userinfo = ms.userinfo;
		if (userinfo == null) {
			if(bAjax){
				AjaxUtil.ajaxFail(request, response, "info.loginfail", null);
			}else{
				XInfo.gotoInfo(null, request, response, "info.loginfail", null, 0);
			}
			return ;
		}
		String share = WebUtil.getParameter(request, true, "share");
		String shareName = getShareUsername(share);
	
		Hashtable ht = new Hashtable();
		try {
			
			ht.put("shareName", shareName);
			ht.put("share", share);
			AjaxUtil.ajaxSuccess(request, response, "", "", ht);
		} catch (Exception e) {
			e.printStackTrace();
			AjaxUtil.ajaxFail(request, response, "", null);
		}
	
	}
	
	/**
	 * Turns a share string into display names with the same layout: entries split on ";", each
	 * with an id before "|" and a right after it. For example, "u1|1;[/e1]|0" gives
	 * "First|1;[/EntName]|0" when both the user and the enterprise are found.
	 */
	private static String getShareUsername(String accounts) {
		String tempName = null;
		String retAccounts = "";
		String tempRight = ""; // 读权限
		String dept = "";
		String[] accountsArr = null;
		OrgMain orgM = OrgMain.getOrgMain();
		// Null or blank input returns "" at once.
		if (accounts != null && !"".equals(accounts.trim())) {
			if (accounts.contains(";")) {
				accountsArr = accounts.split(";");
			} else {
				accountsArr = new String[1];
				accountsArr[0] = accounts;
			}
		} else {
			return retAccounts;
		}
		
		for (int i = 0; i < accountsArr.length; i++) {
			String temp = accountsArr[i];
			String id = "";
			// tempRight is declared outside the loop, so an entry without "|" reuses the previous
			// entry's right and also leaves id empty.
			if (temp != null) {
				if (temp.contains("|")) {
					int index = temp.indexOf("|");
					id = temp.substring(0, index);
					tempRight = temp.substring(index + 1); // 获得读权限
				}

				// Bracketed ids are organisation units. Plain ids are user accounts, shown by
				// profile first_name, else username, else the raw id, and a user entry is always
				// kept.
				if (id.contains("[")) {
					id = id.replace("[", "");
					id = id.replace("]", "");
				} else {
					UserAccount ua2 = UserAccountAdmin.getUserAccount(id);
					if (ua2 != null) {
						if(ua2.m_UserProfile != null)
							tempName = ua2.m_UserProfile.first_name;
						else
							tempName = ua2.username;
					} else {
						tempName = id;
					}
					if (retAccounts != null && !"".equals(retAccounts.trim())) {
						retAccounts += ";" + tempName + "|" + tempRight;
					} else {
						retAccounts = tempName + "|" + tempRight;
					}
					continue;
				}
				
				String fullname = "";
				// An id that splits into two parts on "/", such as "/e1", is read as an enterprise
				// and shown as "/"+Name; any other id is looked up as a department and shown by
				// its full name. Units that are not found are dropped from the result.
				if (id.split("/").length == 2) {
					Enterprise enterprise = orgM.findEnterprise(id);
					if (enterprise != null)
					fullname = "/" + enterprise.Name;
				} else {
					Department department = orgM.findDepartment(id);
					if (department != null)
					fullname = department.getFullName();
				}
				
				if (fullname != null && !"".equals(fullname)) {
					if (retAccounts != null && !"".equals(retAccounts.trim()))
						retAccounts += ";[" + fullname + "]|" + tempRight;
					else
						retAccounts = "[" + fullname + "]|" + tempRight;
				}
			}
		}

		return retAccounts;
	}
}
