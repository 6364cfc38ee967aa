package dorvetix.util;
import java.io.IOException;
import java.util.Hashtable;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import dorvetix.ajax.util.AjaxUtil;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds the AJAX replies that each expose one group of TMConfig settings. Every getter follows
 * the same pattern: copy the fields into a JSONObject, wrap it under one group key, and send it
 * with AjaxUtil.ajaxSuccess.
 */
public class TMConfigUtil {
	
	/**
	 * Sends the SMTP settings under "sysSMTPConf". A null tmc throws NullPointerException at the
	 * first field read. Only JSONException is caught, so that error leaves the method without a
	 * fail reply.
	 */
	private static void getSMTPConf(HttpServletRequest request,HttpServletResponse response, TMConfig tmc) throws ServletException, IOException {
		try{
			JSONObject jo=new JSONObject();
			// Each key is the name of the TMConfig field it reads. Rename a field and its key
			// together, or the JSON the caller reads changes shape.
			jo.put("SMTP_HELLO_MESSAGE",tmc.SMTP_HELLO_MESSAGE);
			jo.put("SMTP_LOCAL_IP",tmc.SMTP_LOCAL_IP);
			jo.put("SMTP_ENABLE_AUTH",tmc.SMTP_ENABLE_AUTH);
			jo.put("SMTP_ENABLE_AUTH_INSYSTEM",tmc.SMTP_ENABLE_AUTH_INSYSTEM);
			jo.put("SMTP_ENABLE_AUTH_INSYSTEM_NOTSAMEDOMAIN",tmc.SMTP_ENABLE_AUTH_INSYSTEM_NOTSAMEDOMAIN);
			jo.put("SMTP_ENABLE_MUST_AUTH",tmc.SMTP_ENABLE_MUST_AUTH);
			jo.put("SMTP_NOAUTH_IPS",tmc.SMTP_NOAUTH_IPS);
			jo.put("SMTP_MAX_FAILURE_NUM",tmc.SMTP_MAX_FAILURE_NUM);
			jo.put("SMTP_BADLOGIN_WAIT",tmc.SMTP_BADLOGIN_WAIT);
			jo.put("SMTP_FAILURE_LOCKTIME",tmc.SMTP_FAILURE_LOCKTIME);
			jo.put("MAX_SMTP_THREADS",tmc.MAX_SMTP_THREADS);
			jo.put("SMTP_MAX_RCPTS",tmc.SMTP_MAX_RCPTS);
			jo.put("SMTP_ILLEGAL_RCPTS",tmc.SMTP_ILLEGAL_RCPTS);
			
			jo.put("MAX_MTA_OPS",tmc.MAX_MTA_OPS);
			jo.put("STD_SMTP_TIMEOUT",tmc.STD_SMTP_TIMEOUT);
			jo.put("STD_SMTP_SSL_TIMEOUT",tmc.STD_SMTP_SSL_TIMEOUT);
			jo.put("SMTP_READCMD_TIMEOUT",tmc.SMTP_READCMD_TIMEOUT);
			jo.put("SMTP_MAX_MESSAGE_SIZE",tmc.SMTP_MAX_MESSAGE_SIZE);
			
			jo.put("SMTP_MIN_DISK_SPACE",tmc.SMTP_MIN_DISK_SPACE);
			jo.put("SMTP_MIN_VIRT_MEM_SPACE",tmc.SMTP_MIN_VIRT_MEM_SPACE);
			jo.put("SMTP_MAX_SESSION_CMD_NUM",tmc.SMTP_MAX_SESSION_CMD_NUM);		
			// The key keeps the field's spelling, INVAILD, so it matches the field name like every
			// other key.
			jo.put("SMTP_MAX_INVAILD_CMDNUM",tmc.SMTP_MAX_INVAILD_CMDNUM);	
			jo.put("SMTP_CHECK_MAILER_DOMAIN",tmc.SMTP_CHECK_MAILER_DOMAIN);	
			jo.put("SMTP_ALLOW_RELAY",tmc.SMTP_ALLOW_RELAY);	
			jo.put("SMTP_SEND_SAME_CONTROL",tmc.SMTP_SEND_SAME_CONTROL);	
			jo.put("SMTP_SEND_FREQ",tmc.SMTP_SEND_FREQ);	
			jo.put("SMTP_MORE_SPAM_CONTROL",tmc.SMTP_MORE_SPAM_CONTROL);	
			jo.put("SMTP_FLOW_ALERT",tmc.SMTP_FLOW_ALERT);	
			jo.put("SMTP_FLOW_LOG_INTERVAL",tmc.SMTP_FLOW_LOG_INTERVAL);	
			jo.put("SMTP_LOGINSEND_ABNORMAL",tmc.SMTP_LOGINSEND_ABNORMAL);	
			jo.put("SMTP_IFNOTUSER_DENY",tmc.SMTP_IFNOTUSER_DENY);	
			jo.put("SMTP_ALLOW_VRFY",tmc.SMTP_ALLOW_VRFY);	
			jo.put("SMTP_ALLOW_ETRN",tmc.SMTP_ALLOW_ETRN);	
			jo.put("SMTP_DISABLE_RSET_RESEND",tmc.SMTP_DISABLE_RSET_RESEND);	
			jo.put("SMTP_ALLOW_NULL_SENDER",tmc.SMTP_ALLOW_NULL_SENDER);	
			jo.put("SMTP_FROM_MAILFROM_PROCESS",tmc.SMTP_FROM_MAILFROM_PROCESS);	
			jo.put("SMTP_RCPTFULL_PROCESS",tmc.SMTP_RCPTFULL_PROCESS);	
			jo.put("SMTP_SMART_DNS_HOST",tmc.SMTP_SMART_DNS_HOST);	
			jo.put("SMTP_DNS_NOMX_USE_A",tmc.SMTP_DNS_NOMX_USE_A);	
			jo.put("SMTP_MAX_ACCESS_FREQ",tmc.SMTP_MAX_ACCESS_FREQ);	
			jo.put("SMTP_MAX_CUR_ACCESS",tmc.SMTP_MAX_CUR_ACCESS);	
			jo.put("SMTP_ACCESS_CONTROL_WHITELIST",tmc.SMTP_ACCESS_CONTROL_WHITELIST);	
			jo.put("SMTP_ENABLE_SMART_SPAM_IP",tmc.SMTP_ENABLE_SMART_SPAM_IP);	
			jo.put("SMTP_ENABLE_ANTIFAKESENDER",tmc.SMTP_ENABLE_ANTIFAKESENDER);	
			jo.put("SMTP_ENABLE_SAMEDOMAIN_FORCEAUTH",tmc.SMTP_ENABLE_SAMEDOMAIN_FORCEAUTH);	
			jo.put("SMTP_LOG_SESSION",tmc.SMTP_LOG_SESSION);	
			jo.put("SMTP_ENABLE_NOBODY",tmc.SMTP_ENABLE_NOBODY);	
			jo.put("SMTP_LISTEN_SIZE",tmc.SMTP_LISTEN_SIZE);	
			jo.put("SMTP_RECVLEN",tmc.SMTP_RECVLEN);	
			
			// The wrapper is built only after every put has succeeded. A JSONException from any
			// put therefore skips the success reply, so no partial group is sent.
			Hashtable hsValues=new Hashtable();
			hsValues.put("sysSMTPConf", jo);
			AjaxUtil.ajaxSuccess(request, response, null, null, hsValues);
		}catch(JSONException e){
			// The failure reply carries no data and the exception is not logged here, so the reply
			// does not show which key failed.
			AjaxUtil.ajaxFail(request, response, null, null);
		}
		
	}
	
	/**
	 * Sends the POP3 settings, including the POP3 agent block, under "sysPOP3Conf". The null and
	 * failure rules are the same as for the SMTP getter.
	 */
	private static void getPOP3Conf(HttpServletRequest request,HttpServletResponse response, TMConfig tmc) throws ServletException, IOException {
		try{
			JSONObject jo=new JSONObject();
			jo.put("POP3_HELLO_MESSAGE",tmc.POP3_HELLO_MESSAGE);
			jo.put("POP3_BADLOGIN_WAIT",tmc.POP3_BADLOGIN_WAIT);
			jo.put("POP3_MAX_FAILURE_NUM",tmc.POP3_MAX_FAILURE_NUM);
			jo.put("POP3_FAILURE_LOCKTIME",tmc.POP3_FAILURE_LOCKTIME);
			jo.put("MAX_POP3_THREADS",tmc.MAX_POP3_THREADS);
			jo.put("POP3_LISTEN_SIZE",tmc.POP3_LISTEN_SIZE);
			jo.put("STD_POP3_TIMEOUT",tmc.STD_POP3_TIMEOUT);
			jo.put("STD_POP3_SSL_TIMEOUT",tmc.STD_POP3_SSL_TIMEOUT);
			jo.put("POP3_READCMD_TIMEOUT",tmc.POP3_READCMD_TIMEOUT);
			jo.put("POP3_MAX_CMDNUM_BEFORE_AUTH",tmc.POP3_MAX_CMDNUM_BEFORE_AUTH);
			jo.put("POP3_MAX_INVAILD_CMDNUM",tmc.POP3_MAX_INVAILD_CMDNUM);
			jo.put("POP3_MIN_VIRT_MEM_SPACE",tmc.POP3_MIN_VIRT_MEM_SPACE);
			jo.put("POP3_MAX_ACCESS_FREQ",tmc.POP3_MAX_ACCESS_FREQ);
			jo.put("POP3_MAX_CUR_ACCESS",tmc.POP3_MAX_CUR_ACCESS);
			jo.put("POP3_ACCESS_CONTROL_WHITELIST",tmc.POP3_ACCESS_CONTROL_WHITELIST);
			jo.put("POP3_NOAUTH_IPS",tmc.POP3_NOAUTH_IPS);
			jo.put("POP3_FORCE_DELETE",tmc.POP3_FORCE_DELETE);
			jo.put("POP3_DISABLE_SETREAD",tmc.POP3_DISABLE_SETREAD);
			jo.put("POP3_MSGID_PREFIX",tmc.POP3_MSGID_PREFIX);
			jo.put("POP3_ONLY_RCVFROMTIME",tmc.POP3_ONLY_RCVFROMTIME);
			jo.put("POP3_ONLY_POP3_DAYS",tmc.POP3_ONLY_POP3_DAYS);
			jo.put("POP3_LOG_SESSION",tmc.POP3_LOG_SESSION);
			jo.put("POP3_AGENT_RUN_INTERVAL",tmc.POP3_AGENT_RUN_INTERVAL);
			jo.put("MAX_POP3AGENT_THREADS",tmc.MAX_POP3AGENT_THREADS);
			jo.put("POP3_AGENT_NOT_ANTISPAM",tmc.POP3_AGENT_NOT_ANTISPAM);
			jo.put("POP3_AGENT_NOT_ANTIVIRUS",tmc.POP3_AGENT_NOT_ANTIVIRUS);
			
			// The UNIACCOUNT keys go into the same object as the other POP3 keys rather than a
			// separate group, so the caller reads them from sysPOP3Conf.
			jo.put("POP3AGENT_UNIACCOUNT_ENABLE",tmc.POP3AGENT_UNIACCOUNT_ENABLE);
			jo.put("POP3AGENT_UNIACCOUNT_SERVER",tmc.POP3AGENT_UNIACCOUNT_SERVER);
			jo.put("POP3AGENT_UNIACCOUNT_PORT",tmc.POP3AGENT_UNIACCOUNT_PORT);
			jo.put("POP3AGENT_UNIACCOUNT_USERNAME",tmc.POP3AGENT_UNIACCOUNT_USERNAME);
			jo.put("POP3AGENT_UNIACCOUNT_PASSWORD",tmc.POP3AGENT_UNIACCOUNT_PASSWORD);
			jo.put("POP3AGENT_UNIACCOUNT_REMOVEMESSAGE",tmc.POP3AGENT_UNIACCOUNT_REMOVEMESSAGE);
			jo.put("POP3AGENT_UNIACCOUNT_SSL",tmc.POP3AGENT_UNIACCOUNT_SSL);
			jo.put("POP3AGENT_UNIACCOUNT_MOVETO",tmc.POP3AGENT_UNIACCOUNT_MOVETO);
			
			Hashtable hsValues=new Hashtable();
			hsValues.put("sysPOP3Conf", jo);
			AjaxUtil.ajaxSuccess(request, response, null, null, hsValues);
		}catch(JSONException e){
			AjaxUtil.ajaxFail(request, response, null, null);
		}
		
	}
	/**
	 * Sends the IMAP4 settings under "sysIMAP4Conf". The pattern and the failure handling are the
	 * same as for the other getters.
	 */
	private static void getIMAP4Conf(HttpServletRequest request,HttpServletResponse response, TMConfig tmc) throws ServletException, IOException {
		try{
			JSONObject jo=new JSONObject();
			jo.put("IMAP4_HELLO_MESSAGE",tmc.IMAP4_HELLO_MESSAGE);
			jo.put("IMAP4_BADLOGIN_WAIT",tmc.IMAP4_BADLOGIN_WAIT);
			jo.put("IMAP4_MAX_FAILURE_NUM",tmc.IMAP4_MAX_FAILURE_NUM);
			jo.put("IMAP4_FAILURE_LOCKTIME",tmc.IMAP4_FAILURE_LOCKTIME);
			jo.put("MAX_IMAP4_THREADS",tmc.MAX_IMAP4_THREADS);
			jo.put("IMAP4_LISTEN_SIZE",tmc.IMAP4_LISTEN_SIZE);
			jo.put("STD_IMAP4_TIMEOUT",tmc.STD_IMAP4_TIMEOUT);
			jo.put("STD_IMAP4_SSL_TIMEOUT",tmc.STD_IMAP4_SSL_TIMEOUT);
			jo.put("IMAP4_READCMD_TIMEOUT",tmc.IMAP4_READCMD_TIMEOUT);
			jo.put("IMAP4_MAX_CMDNUM_BEFORE_AUTH",tmc.IMAP4_MAX_CMDNUM_BEFORE_AUTH);
			jo.put("IMAP4_MAX_INVAILD_CMDNUM",tmc.IMAP4_MAX_INVAILD_CMDNUM);
			jo.put("IMAP4_MAX_ACCESS_FREQ",tmc.IMAP4_MAX_ACCESS_FREQ);
			jo.put("IMAP4_MAX_CUR_ACCESS",tmc.IMAP4_MAX_CUR_ACCESS);
			jo.put("IMAP4_ACCESS_CONTROL_WHITELIST",tmc.IMAP4_ACCESS_CONTROL_WHITELIST);
			jo.put("IMAP4_NOAUTH_IPS",tmc.IMAP4_NOAUTH_IPS);
			jo.put("IMAP4_LOG_SESSION",tmc.IMAP4_LOG_SESSION);
			jo.put("IMAP4_LOG_C2S_ORGCONTENT",tmc.IMAP4_LOG_C2S_ORGCONTENT);
			jo.put("IMAP4_LOG_S2C_ORGCONTENT",tmc.IMAP4_LOG_S2C_ORGCONTENT);
			
			Hashtable hsValues=new Hashtable();
			hsValues.put("sysIMAP4Conf", jo);
			AjaxUtil.ajaxSuccess(request, response, null, null, hsValues);
		}catch(JSONException e){
			AjaxUtil.ajaxFail(request, response, null, null);
		}
		
	}
	/**
	 * Sends the queue server settings under "sysQueueServerConf".
	 */
	private static void getQueueServerConf(HttpServletRequest request,HttpServletResponse response, TMConfig tmc) throws ServletException, IOException {
		try{
			JSONObject jo=new JSONObject();
			jo.put("QUE_ARENA_SCAN_INTERVAL",tmc.QUE_ARENA_SCAN_INTERVAL);
			jo.put("QUE_FS_DIRS_X_LEVEL",tmc.QUE_FS_DIRS_X_LEVEL);
			jo.put("QUE_SAME_SENDER_MORE_NUM",tmc.QUE_SAME_SENDER_MORE_NUM);
			jo.put("QUE_SAME_SENDER_MORE_NUM_WHITELIST",tmc.QUE_SAME_SENDER_MORE_NUM_WHITELIST);
			jo.put("QUE_SAME_SENDER_MORE_NUM_PROCESS",tmc.QUE_SAME_SENDER_MORE_NUM_PROCESS);

			Hashtable hsValues=new Hashtable();
			hsValues.put("sysQueueServerConf", jo);
			AjaxUtil.ajaxSuccess(request, response, null, null, hsValues);
		}catch(JSONException e){
			AjaxUtil.ajaxFail(request, response, null, null);
		}
	}
	/**
	 * Sends the local mail settings under "sysLocalMailConf". The group holds only LMAIL_THREADS
	 * but is still wrapped like the larger groups, so every reply has the same shape.
	 */
	private static void getLocalMailConf(HttpServletRequest request,HttpServletResponse response, TMConfig tmc) throws ServletException, IOException {
		try{
			JSONObject jo=new JSONObject();
			jo.put("LMAIL_THREADS",tmc.LMAIL_THREADS);

			Hashtable hsValues=new Hashtable();
			hsValues.put("sysLocalMailConf", jo);
			AjaxUtil.ajaxSuccess(request, response, null, null, hsValues);
		}catch(JSONException e){
			AjaxUtil.ajaxFail(request, response, null, null);
		}
	}

}
