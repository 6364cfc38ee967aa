/*
 * Runs a background loop that, while scheduling is enabled, fetches due calendar events about once
 * a minute and sends reminders through each channel selected by the letters in the event's
 * notifyType. run drives the loop and hands exe the start time of the previous cycle. exe builds
 * each event's recipient set from its shares plus the owner, then calls sendMail, sendIM, sendSMS
 * and sendFy, each in its own try. Two static tables of notified event ids, rotated every five
 * minutes, stop overlapping lookups from notifying an event twice.
 */
package dorvetix.scheduler.exe;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;

import brataren.bicall.BiConnect;
import brataren.bicall.BiData;
import brataren.bicall.BiMessage;
import brataren.bicall.CallEnv;
import brataren.bicall.test.TestListener;

import dorvetix.job.SendMessageThread;
import dorvetix.mime.Message;
import dorvetix.mobile.pushmail.iphone.PushUtil;
import dorvetix.scheduler.manager.impl.SchedulerManager;
import dorvetix.scheduler.model.Event;
import dorvetix.scheduler.model.Scheduler;
import dorvetix.util.CustomMessage;
import dorvetix.util.ExceptionUtil;
import dorvetix.util.SysConts;
import dorvetix.util.TMConfig;
import dorvetix.util.UserAccount;
import dorvetix.util.Util;
import dorvetix.web.CustomMessageAdmin;
import dorvetix.web.MailMain;
import dorvetix.web.ServerConf;
import dorvetix.web.UserAccountAdmin;

import garrarix.share.ShareAdmin;
import garrarix.share.ShareItem;

import ixletec.safethread.SafeThread;
import ixletec.tguid.TGUID;
import ixletec.tguid.TGUIDUtil;

/**
 * Runs as a SafeThread whose run method loops forever; all state is static, so every instance
 * shares the same dedupe tables.
 */
public class SchedulerExe extends SafeThread {
	/**
	 * Target cycle length in milliseconds: 1*60*1000 = 60000. Each sleep is shortened by the time
	 * the cycle's work took.
	 */
	private static final long FREQUENCY = 1 * 60 * 1000;

	// TODO:每天程序最好都初始化计划批次间的隔离时间
	private static long m_lLashExeCreate = System.currentTimeMillis();
	// 过去这轮，现在这轮
	private static Hashtable m_hsLasLashhExe = new Hashtable();
	/**
	 * Holds ids notified since the last rotation. On rotation an id moves to the older table, and
	 * the rotation after that drops it, so each id is remembered for between five and ten minutes.
	 */
	private static Hashtable m_hsLashExe = new Hashtable();
	@Override
	public void run() {

		// Startup log text is chosen by the configured log language; the same pattern repeats for
		// every log call below.
		if(ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE){
			MailMain.s_log.log("0", 2, 13219,
				"开始日程执行");			
		}else{
			MailMain.s_log.log("0", 2, 13219,
				"start to exe scheduler");			
		}

		// The first cycle looks up events from the moment the thread started.
		Date dLast = new Date();
		
		while (true) {
			long sleepTime = 0;
			
			try {
				// When scheduling is disabled, sleepTime stays 0, so the loop sleeps 5 seconds and
				// checks the flag again.
				if (ServerConf.b_WM_ENABLE_SCHEDULER) {
					long iStartTime = System.currentTimeMillis();
					
						Date dNow = new Date();

						// 每5分钟轮换一次已执行事件的记录
						if (iStartTime - SchedulerExe.m_lLashExeCreate > 300000) {
							// Rotation: the current table becomes the previous one and the old
							// previous table is discarded. For example, an id stored at minute 1
							// stays current until the rotation near minute 5, then stays in the
							// older table until near minute 10.
							SchedulerExe.m_hsLasLashhExe = SchedulerExe.m_hsLashExe;
							SchedulerExe.m_hsLashExe = new Hashtable();
							SchedulerExe.m_lLashExeCreate = iStartTime;
						}
	
						try {
							// Receives the start of the previous cycle, not the current time. An
							// exception is logged and the loop goes on.
							exe(dLast);
						} catch (Exception e) {
							if (MailMain.s_log != null) {
								MailMain.s_log.log("0", 1, 1376,
									e);
							}
						}

						// Runs even when exe failed, so the next cycle starts its lookup from this
						// cycle's start rather than retrying an older window.
						dLast = dNow;	
	
	
						long iEndTime = System.currentTimeMillis();
						// For example, 12000 ms of work leaves 60000 - 12000 = 48000 ms of sleep.
						sleepTime =SchedulerExe.FREQUENCY-(iEndTime - iStartTime);
				}

				// Work that took a minute or more gives zero or a negative value, so a fixed
				// 5-second pause is used instead.
				if(sleepTime <=0){
					sleepTime = 5000;
				}
				Thread.sleep(sleepTime);
			} catch (Exception e) {
				// This also catches InterruptedException from sleep, so an interrupt is printed
				// and the loop continues.
				e.printStackTrace();
			}
		}

	}
	/**
	 * Returns without doing anything for a null date or when findEvents yields null. Otherwise it
	 * notifies each listed event that is in neither dedupe table.
	 */
	public static void exe(Date date) {
		if (date == null) {
			return;
		}

		SchedulerManager sm = SchedulerManager.getInstance();
		List list = sm.findEvents(date, 5, null);
		
		if (list == null) {
			return;
		}
		int iSize = list.size();
		for (int i = 0; i < iSize; i++) {
			Event event = (Event) list.get(i);

			// 看过去5分钟内执行过没
			if (event != null && !SchedulerExe.m_hsLashExe.containsKey(event.id) && !SchedulerExe.m_hsLasLashhExe.containsKey(event.id)) {

					// Any exception in this block, such as one from parsing the guid, is printed.
					// The id is still recorded and afterEventExecute still runs below.
					try {
						TGUID tguid = TGUIDUtil.parseTguid(event.guid);
						
						// Users the event is shared with, plus the owner parsed from the guid. The
						// HashSet keeps one entry per account, so an account that is both sharer
						// and owner gets one notice per channel.
						ArrayList shareList = ShareAdmin.getAllShare_tguid(event.guid);
			    		Set targetAccountSet = new HashSet();
			    		if (shareList != null) {
			    			for (int j = 0; j < shareList.size(); j++) {
			    				ShareItem si = (ShareItem)shareList.get(j);
			    				if (si != null) {
			    					targetAccountSet.add(si.Share);
			    				}
			    			}
			    		}
			    		
			    		targetAccountSet.add(tguid.UserAccount);
						
						
						// sch may be null; each sender then logs and returns without sending.
						Scheduler sch = sm.find(tguid.Id);
						
						if(sch!=null){
							if(ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE){
								MailMain.s_log.log("0", 2, 13292,
									"触发日程[" + sch.id + "," + sch.subject + "]");							
							}else{
								MailMain.s_log.log("0", 2, 13292,
									"trigger scheduler[" + sch.id + "," + sch.subject + "]");							
							}
						}

						
						try{
							// Each letter selects one channel: "m" mail, "i" IM, "s" SMS, "f"
							// push. notifyType "ms" runs only sendMail and sendSMS. Separate try
							// blocks let one failing channel leave the others running. The senders
							// add the creator to this shared set, so later channels see that entry
							// too.
							if(event.notifyType.indexOf("m")!=-1){
								sendMail(sm, event,targetAccountSet,sch);
							}
						}
						catch(Exception em){
							//异常不抛出去
							em.printStackTrace();
						}
						try{
							if(event.notifyType.indexOf("i")!=-1){
								sendIM(sm, event,targetAccountSet,sch);
							}
						}
						catch(Exception em){
							//异常不抛出去
							em.printStackTrace();
						}
						
						try{
							if(event.notifyType.indexOf("s")!=-1){
								sendSMS(sm, event,targetAccountSet,sch);
							}
						}
						catch(Exception em){
							//异常不抛出去
							em.printStackTrace();
						}
						
						try{
							if(event.notifyType.indexOf("f")!=-1){
								sendFy(sm, event,targetAccountSet,sch);
							}
						}
						catch(Exception em){
							//异常不抛出去
							em.printStackTrace();
						}
						
						
						if(ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE){
							MailMain.s_log.log("0", 2, 13293,
								"日程[" + sch.id + "," + sch.subject + "]提醒完毕!");							
						}else{
							MailMain.s_log.log("0", 2, 13293,
								"scheduler[" + sch.id + "," + sch.subject + "] notify finished! ");							
						}
						
					} catch (Exception e) {
						e.printStackTrace();
					}
					
					
					// Recorded before afterEventExecute, so the id is kept even if that call
					// throws. Such an exception is not caught here; it ends this call and leaves
					// later events in the list for a later cycle.
					SchedulerExe.m_hsLashExe.put(event.id,event.id);

					sm.afterEventExecute(event);

			}
			else{
				// Reached when the id is in either table, meaning the event was handled within the
				// last five to ten minutes.
				System.out.println("Event("+event.id+" "+event.rcpt+") has exe in last 5 mins" );
			}
		}
	}
	/**
	 * Returns {body, subject}. Both are null when sch is null. With the "schedule_notyfy_msg"
	 * custom message, the ^username, ^subject, ^content, ^location and ^time placeholders are
	 * filled in. The body gets HTML-escaped values and the subject gets raw ones, so a location
	 * "A&B" becomes "A&amp;B" in the body but stays "A&B" in the subject.
	 */
	private static String[] makeContentAndSubject(Scheduler sch){
		CustomMessage cm = CustomMessageAdmin.getCustomMessage("schedule_notyfy_msg");
		String mailContent = "";
		String mailSubject = "";
	    String[] arrRet = new String[2];
	    if(sch==null){
	    	return arrRet;
	    }
	    
		String username = UserAccountAdmin.getUserFiendlyName(sch.getOwner());
		String subject = sch.subject;
		String content = sch.content;
		String location = sch.location;
		String time = Util.formatDateNormal(sch.startTime, "yyyy-MM-dd HH:mm");
		String htmlUsername = StringEscapeUtils.escapeHtml(username);
		String htmlSubject = StringEscapeUtils.escapeHtml(subject);
		String htmlContent = StringEscapeUtils.escapeHtml(content);
		String htmlLocation = StringEscapeUtils.escapeHtml(location);
		
		if(cm != null){
			mailContent = cm.content;
			mailSubject = cm.subject;
			// An empty template body or subject is returned as stored, without substitution.
			if(StringUtils.isNotEmpty(cm.content)){
				mailContent = Util.replace(mailContent, "^username", htmlUsername);
				mailContent = Util.replace(mailContent, "^subject", htmlSubject);
				mailContent = Util.replace(mailContent, "^content", htmlContent);
				mailContent = Util.replace(mailContent, "^location", htmlLocation);
				mailContent = Util.replace(mailContent, "^time", time);
				
			}

			if(StringUtils.isNotEmpty(cm.subject)){
				mailSubject = Util.replace(mailSubject, "^username", username);
				mailSubject = Util.replace(mailSubject, "^subject", subject);
				mailSubject = Util.replace(mailSubject, "^content", content);
				mailSubject = Util.replace(mailSubject, "^location", location);
				mailSubject = Util.replace(mailSubject, "^time", time);
				
			}
		}else{

			// Built-in HTML layout used when no custom message exists: friendly name, then the
			// time if startTime is set, the location if non-empty, then content, or the subject
			// when content is empty.
			if(!StringUtils.isEmpty(username)){
				mailContent += htmlUsername;
			}

			mailContent+=" 提醒你:<br />";
			
			if(sch.startTime!=null){
				mailContent+=" <span style='padding:0 2em'>于 :"+time+"</span><br />";
			}

			if(!StringUtils.isEmpty(sch.location)){
				mailContent+="<span style='padding:0 2em'>地点： "+htmlLocation+"</span><br />";
			}

			if(!StringUtils.isEmpty(sch.content)){
				mailContent+="<span style='padding:0 2em'>"+htmlContent+"</span>";
			}
			else{
				mailContent+="<span style='padding:0 2em'>"+htmlSubject+"</span>";
			}
						

			// The subject uses the unescaped name and subject text.
			mailSubject = username+"提醒您:"+subject;
		
		}
		
		arrRet[0] = mailContent;
		arrRet[1] = mailSubject;
		
		return arrRet;
	}
	/**
	 * Adds the creator to the recipient set, then spools one local message per non-null account.
	 * Each message carries the body and subject from makeContentAndSubject, a postmaster sender,
	 * and the recipient as both To and real To. The send result is only logged.
	 */
	@SuppressWarnings("deprecation")
	private static void sendMail(SchedulerManager sm, Event event,Set targetAccountSet,Scheduler sch) throws Exception {
		
		TGUIDUtil.parseTguid(event.guid);
		
		if (sch == null) {
			MailMain.s_log.log("0", 2, 13294,
				"can't find Scheduler(" + event.guid + ")");
			return;
		}
		
		if(targetAccountSet==null){
			return;
		}
		
		// Mutates the set exe passes on, so IM, SMS and push also reach the creator.
		targetAccountSet.add(sch.creatorId);
		
		Iterator itr = targetAccountSet.iterator();	
		Object uaObj;
		
		String useraccount = null;

		while(itr.hasNext()){
			uaObj=itr.next();
			if(uaObj==null){
				continue;	
			}
			
			useraccount=(String)uaObj;
			
			if(useraccount!=null){
				Message tempMsg = new Message(Message.MSG_SPOOLLOCAL);
				tempMsg.m_SendCharset = SysConts.New_InCharSet;

				if (tempMsg.m_hsOtherHeader == null)
					tempMsg.m_hsOtherHeader = new Hashtable();

				
				String[] arr = makeContentAndSubject(sch);

				
				if(arr==null&&arr.length<2){
					return;
				}
				
				tempMsg.setBody(arr[0]);
				tempMsg.setSubject(arr[1]);

				tempMsg.setFrom("postmaster@" + "root");
				tempMsg.setFromUser("postmaster@" + "root");

				tempMsg.setTo(useraccount);
				tempMsg.setRealTo(useraccount);

				String temp_path = MailMain.s_config.getSpoolLocalPath();
				String temppath = MailMain.s_config.getServerTempPath();

				// The domain is the text after the first '@': "user@dom" gives "dom", and an
				// account without '@' gives "".
				int iIndex = useraccount.indexOf("@");
				String domain = "";
				if (iIndex != -1) {
					domain = useraccount.substring(iIndex + 1);
				}

				int iRet = tempMsg.SendMsg(
					MailMain.m_defaultMs, temppath, temp_path, null, null, null,
					domain, Message.SENDTYPE_SENDMAIL, true, "Scheduler");

				if(ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE){
					MailMain.s_log.log("0", 2, 13295,
						"日程" + "[" + event.guid + "," + sch.subject + "] 向 "+useraccount+"发送邮件通知。返回结果：" + iRet);
				}else{
					MailMain.s_log.log("0", 2, 13295,
						"schedule" + " [" + event.guid + " ," + sch.subject + "] send mail to "+useraccount+", result:" + iRet);
				}
			}
		}
	}

	/**
	 * For each non-null account that resolves to a user with XMPP enabled, opens a connection
	 * logged in as that user and sends a message to the user's own address. The body is the
	 * schedule's raw content. A failure for one user is logged and the loop moves on. Unknown-user
	 * logs name the owner from the guid.
	 */
	@SuppressWarnings("deprecation")
	private static void sendIM(SchedulerManager sm, Event event,Set targetAccountSet,Scheduler sch) throws Exception {
		TGUID tguid = TGUIDUtil.parseTguid(event.guid);
		
		if (sch == null) {
			MailMain.s_log.log("0", 2, 1350,
				"can't find Scheduler(" + event.guid + ")");
			return;
		}

		UserAccount ua = null;

		
		if(targetAccountSet==null){
			return;
		}
		
		
		targetAccountSet.add(sch.creatorId);
		Iterator itr = targetAccountSet.iterator();	
		Object uaObj;
		String useraccount = null;

		while(itr.hasNext()){
			uaObj=itr.next();
			if(uaObj==null){
				continue;	
			}
			useraccount=(String)uaObj;
			ua = UserAccountAdmin.getUserAccount(useraccount);
			
			
			if (ua == null) {
				if(ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE){
					MailMain.s_log.log("0", 2, 13296,
						"用户(" + tguid.UserAccount + ") 不存在");
					continue;
				}else{
					MailMain.s_log.log("0", 2, 13296,
						"user(" + tguid.UserAccount + ") is null");
					continue;
				}
			}

			if (ua.m_UserModule.enable_xmpp) {
				try {
					// The session uses the recipient's own email address and original password as
					// credentials.
					CallEnv env = CallEnv.getCallEnv("127.0.0.1",5665, ua.getEmailAddress(), ua.getOrgPassword());

					BiConnect biconn = new BiConnect(env);
										
					biconn.connect();						
					biconn.addBiListener(new TestListener());
					
					BiMessage bimsg = new BiMessage(BiMessage.MessageType_MASSAGE);
					bimsg.setTo(ua.getEmailAddress());
					
					// TODO: 内容还要处理
					bimsg.setBody(sch.content);
					BiData bdRet = biconn.sendBiMessage(BiData.DataType_SEND, bimsg);
					if(bdRet.m_iDataType==BiData.DataType_RESPONSE){
						
					}
					biconn.close();
				} catch (Exception e) {
					if(ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE){
						MailMain.s_log.log("0", 2, 13297,
								"日程" + "[" + event.guid + "," + sch.subject + "] 向 "+useraccount+"发送IM通知。异常："+ExceptionUtil.getStackTrace(e));
					}else{
						MailMain.s_log.log("0", 2, 13297,
								"schedule" + " [" + event.guid + " ," + sch.subject + "] send IM msg to "+useraccount+", exception:"+ExceptionUtil.getStackTrace(e));
					}
				}
			}
		}
	}

	/**
	 * For each existing user whose enable_sms is "true", in any letter case, sends "日程提醒:" plus
	 * the subject to every number in the profile's mobile field. The sender account passed is the
	 * owner parsed from the guid, not the recipient.
	 */
	@SuppressWarnings("deprecation")
	private static void sendSMS(SchedulerManager sm, Event event,Set targetAccountSet,Scheduler sch) throws Exception {
		TGUID tguid = TGUIDUtil.parseTguid(event.guid);
		
		if (sch == null) {
			MailMain.s_log.log("0", 2, 1340,
				"can't find Scheduler(" + event.guid + ")");
			return;
		}

		
		if(targetAccountSet==null){
			return;
		}
		
		
		UserAccount ua = null;
		String useraccount = null;
		targetAccountSet.add(sch.creatorId);
		
		Iterator itr = targetAccountSet.iterator();	
		Object uaObj;


		while(itr.hasNext()){
			uaObj=itr.next();
			if(uaObj==null){
				continue;	
			}
			
			useraccount=(String)uaObj;
			
		
			ua = UserAccountAdmin.getUserAccount(useraccount);
			if (ua == null) {
				if(ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE){
					MailMain.s_log.log("0", 2, 1330,
						"用户(" + tguid.UserAccount + ") 不存在");
				}else{
					MailMain.s_log.log("0", 2, 1330,
						"user(" + tguid.UserAccount + ") is null");
				}
				continue;
			}

			
			if (ua.enable_sms.toLowerCase().equals("true")) {

				String strMobile = ua.m_UserProfile.mobile;
				// Commas are turned into semicolons so both separators work: "a,b;c" gives [a, b,
				// c]. StringTokenizer drops empty tokens such as one after a trailing separator.
				strMobile = Util.replace(strMobile, ",", ";");

				StringTokenizer st = new StringTokenizer(strMobile, ";");
				ArrayList al = new ArrayList();
				while (st.hasMoreTokens()) {
					al.add(st.nextToken());
				}

				// TODO: 设置充值
				SendMessageThread.sendSMS(
					tguid.UserAccount, al,
					"日程提醒:"+sch.subject);

			} else {
				if(ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE){
					MailMain.s_log.log("0", 2, 1341,
							"用户(" + tguid.UserAccount + ") 没有启用短信服务");
				}else{
					MailMain.s_log.log("0", 2, 1342,
						"user(" + tguid.UserAccount + ") is disable for SMS");
				}
			}

		}
	}

	/**
	 * Sends a push notice "日程提醒:" plus the subject to each account that resolves to a user.
	 * Unknown accounts are logged by their own name and skipped.
	 */
	@SuppressWarnings("deprecation")
	private static void sendFy(SchedulerManager sm, Event event,Set targetAccountSet,Scheduler sch) throws Exception {
		TGUID tguid = TGUIDUtil.parseTguid(event.guid);
		
		if (sch == null) {
			MailMain.s_log.log("0", 2, 1344,
				"can't find Scheduler(" + event.guid + ")");
			return;
		}


		// Uses the same shared set as the other senders; adding the creator again has no effect
		// once it is present.
		targetAccountSet.add(sch.creatorId);
		
		Iterator itr = targetAccountSet.iterator();
		while(itr.hasNext()){
			String useraccount = (String)itr.next();
			if(useraccount==null){
				continue;
			}
			UserAccount ua = UserAccountAdmin.getUserAccount(useraccount);
			if (ua == null) {
				if(ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE){
					MailMain.s_log.log("0", 2, 1330,
						"用户(" + useraccount + ") 不存在");
				}else{
					MailMain.s_log.log("0", 2, 1330,
						"user(" + useraccount + ") is null");
				}
				continue;
			}

			PushUtil.push(ua, "日程提醒:"+sch.subject);
		}
	}
}
