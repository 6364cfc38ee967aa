/*
 * Turns one message-detail log request into a MsgDetailLog record and hands it to the email log
 * manager. Each scalar key of the JSON is copied one-to-one into the record field of the same
 * name. The record is stamped with the current time in seconds, and the optional x-tm-log array is
 * flattened into one string. If anything throws while building or adding the record, the exception
 * is printed, the record is dropped, and the caller still gets 0.
 */
package ixletec.logserver.cmd.example;

import java.util.Enumeration;
import java.util.Hashtable;

import org.json.JSONArray;
import org.json.JSONObject;
import dorvetix.json.JSONUtil;
import dorvetix.status.MsgDetailLog;
import dorvetix.status.manager.EmailLogManager;

import ixletec.log.SessionIDAdmin;
import ixletec.logserver.AloneServer;
import ixletec.logserver.ILogServer;

public class LogMsgDetail implements ILogServer {
	/**
	 * Obtained once when this handler is created, passing in the server's shared logger.
	 */
	private EmailLogManager sm = EmailLogManager.getInstance(AloneServer.m_log);

	 public int log(JSONObject jsonLog){
		try{
			MsgDetailLog md = new MsgDetailLog();
			int type = JSONUtil.getIntValue(jsonLog,"type");
			md.type=type;
			AloneServer.m_log.log(SessionIDAdmin.getSessionID(), 2, 1980, "process LogMsgDetail type:" + type);
			
			String messageid = JSONUtil.getStringValue(jsonLog,"messageid");
			md.messageid = messageid;
			
			String msgdid = JSONUtil.getStringValue(jsonLog,"msgdid");
			md.msgdid = msgdid;
			
			String message_id = JSONUtil.getStringValue(jsonLog,"message_id");
			md.message_id = message_id;
			
			String from = JSONUtil.getStringValue(jsonLog,"from");
			md.from = from;
			
			String headerfrom = JSONUtil.getStringValue(jsonLog,"headerfrom");
			md.headerfrom = headerfrom;
			
			String fromusername = JSONUtil.getStringValue(jsonLog,"fromusername");
			md.fromusername = fromusername;
			
			String fromdomain = JSONUtil.getStringValue(jsonLog,"fromdomain");
			md.fromdomain = fromdomain;
			
			String orgsender = JSONUtil.getStringValue(jsonLog,"orgsender");
			md.orgsender = orgsender;
			
			String orgsenderusername = JSONUtil.getStringValue(jsonLog,"orgsenderusername");
			md.orgsenderusername = orgsenderusername;
			
			String orgsenderdomain = JSONUtil.getStringValue(jsonLog,"orgsenderdomain");
			md.orgsenderdomain = orgsenderdomain;

			String to = JSONUtil.getStringValue(jsonLog,"to");
			md.to = to;
			
			String tousername = JSONUtil.getStringValue(jsonLog,"tousername");
			md.tousername = tousername;
			
			String todomain = JSONUtil.getStringValue(jsonLog,"todomain");
			md.todomain = todomain;
			
			String clientip = JSONUtil.getStringValue(jsonLog,"clientip");
			md.clientip = clientip;
			
			String serverip = JSONUtil.getStringValue(jsonLog,"serverip");
			md.serverip = serverip;
			
			int result = JSONUtil.getIntValue(jsonLog,"result");
			md.result = result;

			String srtype = JSONUtil.getStringValue(jsonLog,"srtype");
			md.srtype = srtype;
			
			int msgsize = JSONUtil.getIntValue(jsonLog,"msgsize");
			md.msgsize = msgsize;

			String subject = JSONUtil.getStringValue(jsonLog,"subject");
			md.subject = subject;
			
			String faildesc = JSONUtil.getStringValue(jsonLog,"faildesc");
			md.faildesc = faildesc;
			
			int failtype = JSONUtil.getIntValue(jsonLog,"failtype");
			md.failtype = failtype;
			
			JSONArray jaXtmlog = JSONUtil.getJSONArray(jsonLog,"x-tm-log");
			String xtmlog = "";
			
			// Whole seconds since the epoch; integer division drops the milliseconds, e.g. 5999 ms
			// gives 5.
			md.logtime = System.currentTimeMillis()/1000;
			
			// Every key/value pair of every object in the array is appended as key:value with no
			// separator, so [{"a":"1"},{"b":"2"}] gives a:1b:2. Within one object the order
			// follows Hashtable key enumeration, which is not fixed. A missing or empty array
			// leaves the string empty.
			if( jaXtmlog != null ){
				int iSize = jaXtmlog.length();
				if( iSize > 0 ){
					for( int i = 0;i<iSize;i++ ){
						JSONObject jsonXtmlog = jaXtmlog.getJSONObject(i);
						Hashtable hs = JSONUtil.JSONObject2hs(jsonXtmlog);
						Enumeration enuma = hs.keys();
						while( enuma.hasMoreElements()){
							String key = (String)enuma.nextElement();
							String value = (String)hs.get(key);
							xtmlog += key + ":" + value;
						}
					}
				}
			}
			md.xtmlog = xtmlog;			
			sm.addMsgDetail(md);
		}catch(Exception e){
			e.printStackTrace();
		}
		// Returned on both success and failure, so callers cannot tell from it whether the record
		// was stored.
		return 0;
	}
}
