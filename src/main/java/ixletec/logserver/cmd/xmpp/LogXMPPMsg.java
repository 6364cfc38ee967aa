/*
 * Copies one XMPP message log request from JSON into an XMPPMsg and adds it through XMPPLogAdmin.
 * If anything throws, the exception is printed, the message is dropped, and 0 is returned either
 * way.
 */
package ixletec.logserver.cmd.xmpp;

import java.util.Date;

import brataren.log.XMPPLogAdmin;
import brataren.log.XMPPMsg;

import org.json.JSONObject;
import dorvetix.json.JSONUtil;

import ixletec.logserver.AloneServer;
import ixletec.logserver.ILogServer;

public class LogXMPPMsg implements ILogServer {

	public LogXMPPMsg(){
	}
	
	public int log(JSONObject jsonXM){
		try{
			XMPPMsg xm = new XMPPMsg();
			xm.m_username = JSONUtil.getStringValue(jsonXM,"username");
			xm.m_domain = JSONUtil.getStringValue(jsonXM,"domain");
			xm.m_fromorto = JSONUtil.getStringValue(jsonXM,"fromorto");
			
			xm.m_sessionid = JSONUtil.getStringValue(jsonXM,"sessionid");
			xm.m_type = JSONUtil.getIntValue(jsonXM,"type");
			
			xm.m_bugnum = JSONUtil.getIntValue(jsonXM,"bugnum");
			
			// The time key holds seconds; multiplying by the long 1000L makes the product long, so
			// 2000000000 becomes 2000000000000 ms instead of overflowing int.
			xm.m_dtime = new Date(JSONUtil.getIntValue(jsonXM,"time") * 1000L);
			xm.m_text =  JSONUtil.getStringValue(jsonXM,"text");
			xm.m_body =  JSONUtil.getStringValue(jsonXM,"body");
			AloneServer.m_log.log("0", 2, 1943, "process XMPPMsg type:" + xm.m_type);
			
			XMPPLogAdmin.addXMPPMsg(xm);
		}catch(Exception e){
			e.printStackTrace();
		}
		
		return 0;
	}
}
