/*
 * Delivers a message as an Apple push notification: send splits the recipient at its first @, asks
 * IOSToken for the device token stored for that user, domain and message type, and pushes an alert
 * built from the message content. The set filled by setAcceptType decides through
 * match_accept_type which message types this client takes.
 */
package lantatia.client2;

import java.util.Hashtable;

import javapns.back.PushNotificationManager;
import javapns.data.Device;
import javapns.data.PayLoad;

import dorvetix.util.SysConts;
import dorvetix.web.MailMain;

import lantatia.PushMessage;
import lantatia.PushServer;

public class IOSPushClient2 implements Client2Interface {
	public String m_keyfile = null;
	private String m_accepttype = null;
	public String m_ttype = null;
		
	public int init(){
		return 0;
	}
	
	Hashtable m_hsAcceptType = new Hashtable();
	/**
	 * Splits on commas and semicolons and stores each piece lowercased, so "Mail;SMS" yields keys
	 * mail and sms; calls only add to the set, and null leaves it unchanged.
	 */
	public int setAcceptType(String accepttype){
		if(accepttype==null){
			return 0;
		}
		m_accepttype = accepttype;
		String []strs = accepttype.split("[,;]");
		for(int i=0;i<strs.length;i++){
			m_hsAcceptType.put(strs[i].toLowerCase(), strs[i].toLowerCase());
		}
		return 0;
	}
	
	public boolean match_accept_type(String sMsgType){
		if(sMsgType==null){
			return false;
		}
		sMsgType = sMsgType.toLowerCase();
		if(m_hsAcceptType.containsKey(sMsgType)){
			return true;
		}
		return false;
	}
	
	/**
	 * Production gateway of Apple's legacy binary push interface; send opens and stops a
	 * connection to it for every message.
	 */
	final static String HOST = "gateway.push.apple.com"; // 产品
	final static int PORT = 2195;
	final static String passwd = "<CERTIFICATE_PASSWORD>";
	
	
	/**
	 * Always returns 0, whether the push was sent, skipped or failed; the outcome shows only in
	 * the log.
	 */
	public int send(String from,String to,PushMessage msg){
		if(to ==null || msg==null){
			return 0;
		}
		int iIndex = to.indexOf("@");
		if(iIndex==-1){
			return 0;
		}
		String subject =null;
		String msgid = null;
		try{
			subject = msg.m_jsonMessage.getString("content");
			msgid = msg.m_jsonMessage.getString("msgid");
			
		}catch(Exception e){
		}
		if(subject==null){
			return 0;
		}
		String username = to.substring(0, iIndex);
		String domain = to.substring(iIndex + 1);
		// The message type doubles as the token type; a null or empty token, meaning no pool, no
		// matching row or a database error, ends the call with nothing sent.
		String token = IOSToken.getToken(username, domain, msg.m_MsgType);
		
		if(token == null){
			return 0;
		}
		if(token.equals("")){
			return 0;
		}
		// The certificate is read from the conf directory under PushServer.SysPath using the
		// configured key file name.
		String certificate = PushServer.SysPath+SysConts.FILE_SEPARATOR+"conf"+SysConts.FILE_SEPARATOR+m_keyfile;
		String mailSubject = subject;
		// A 25-character subject becomes its first 20 characters followed by "..." in the alert;
		// the log still records the full subject.
		if(mailSubject.length()>20){
			mailSubject = mailSubject.substring(0,20)+"...";
		}
		
		try{
			PayLoad aPayload = new PayLoad();
			aPayload.addBadge(1);
			aPayload.addAlert("新邮件:"+mailSubject);
			PushNotificationManager pushManager = null;
			Device client = null;
			pushManager = PushNotificationManager.getInstance();
			
			// An unknown token is registered with the token serving as both device id and token,
			// then fetched again.
			try{
				client = pushManager.getDevice(token);
			}catch(Exception e){
				e.printStackTrace();
				pushManager.addDevice(token, token);
				client = pushManager.getDevice(token);				
			}
			pushManager.initializeConnection(HOST, PORT,certificate,
							passwd, "PKCS12");
			pushManager.sendNotification(client, aPayload);
			pushManager.stopConnection();
			MailMain.s_log.log("0", 2, 19872, "iPhone pushmail success,mail(from:"+from+" to:"+to+" msgid:"+msgid+" subject:"+subject+")");
		}catch(Exception e){
			e.printStackTrace();
			MailMain.s_log.log("0", 1, 19875, e);
		}
		return 0;
	}
	
}
