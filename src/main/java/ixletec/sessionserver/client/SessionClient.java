/*
 * Keeps mail sessions on a remote session server so they can be stored, fetched back and dropped
 * by session id. init must run first: it builds the shared CmdJsonHelp, and while that stays null
 * every other method returns at once. addSession turns a session into Java serialized bytes,
 * Base64 text and a JSON "addsession" request. findSession reverses that path on the reply, and
 * removeSession sends only the id.
 */
package ixletec.sessionserver.client;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;

import org.json.JSONObject;
import dorvetix.util.Base64Decoder;
import dorvetix.util.Base64Encoder;
import dorvetix.util.IntObj;
import dorvetix.web.MailMain;
import dorvetix.web.MailSession;
import dorvetix.web.MailSession_Serializable;
import dorvetix.web.ServerConf;

import ixletec.jsonserver.client.CmdJsonHelp;

public class SessionClient {
/**
 * Shared by every method; null means the client is disabled or setup failed.
 */
static CmdJsonHelp m_cjh=null;

/**
 * Setup is skipped when the feature is off or the server address is null or empty, leaving m_cjh
 * null.
 */
public static void init(){
	if(ServerConf.b_SESSIONCLIENT_ENABLE==false){
		return;
	}
	if(ServerConf.s_SESSIONCLIENT_SERVER_IP==null){
		return;
	}
	if(ServerConf.s_SESSIONCLIENT_SERVER_IP.equals("")){
		return;
	}
	m_cjh=new CmdJsonHelp("SessionClient");
	try {
		m_cjh.setEnv(ServerConf.s_SESSIONCLIENT_SERVER_IP, ServerConf.i_SESSIONCLIENT_SERVER_PORT,
				ServerConf.s_SESSIONCLIENT_USERNAME, ServerConf.s_SESSIONCLIENT_PASSWORD,
				ServerConf.i_SESSIONCLIENT_THREAD_NUM, MailMain.s_log);
	} catch (Exception e) {
		// A failed setEnv turns the client off rather than leaving a half-set helper.
		m_cjh=null;
	}
	// Written even when setEnv threw, so this line alone does not prove the client is live.
	MailMain.s_log.log("0", 2,12843,
			new StringBuilder("init sessionserver client(").append(ServerConf.s_SESSIONCLIENT_SERVER_IP)
			.append(":").append(ServerConf.i_SESSIONCLIENT_SERVER_PORT).toString());
}

/**
 * Failures are printed, not thrown, and the server's retcode is never passed back, so callers
 * cannot tell whether the session was stored.
 */
public static void addSession(MailSession ms) throws Exception{
	if(ms==null){
		return;
	}
	if(m_cjh==null){
		return;
	}
	try {
		MailMain.s_log.log(ms.session_id, 2,12805,
				new StringBuilder("add session(").append(ms.userinfo.getUseraccount_str()).append(
				") to sessionserver").toString());
		JSONObject jsonParam=new JSONObject();
		IntObj ioRet=new IntObj();

		// The server gets user id, domain and session id beside the session body; findSession and
		// removeSession send only the session id.
		jsonParam.put("username", ms.userinfo.getUid());
		jsonParam.put("domain", ms.userinfo.domain);
		jsonParam.put("sessionid", ms.session_id);	
		
		//convert ms object to bytearray
		MailSession_Serializable mss =MailSession_Serializable.getMailSession_Serializable(ms);
		ByteArrayOutputStream bos=new ByteArrayOutputStream();
		ObjectOutputStream oosMss=new ObjectOutputStream(bos);
		oosMss.writeObject(mss);
		oosMss.flush();
		byte[] bs = bos.toByteArray();
		String strObj=null;
		try {
			Base64Encoder b64Encoder=new Base64Encoder();
			byte[] bs64 = b64Encoder.encode(bs);
			// If encoding throws, strObj stays null and the request is still sent.
			strObj = new String(bs64);
		} catch (Exception e) {
			e.printStackTrace();
		}
		oosMss.close();
		bos.close();
		jsonParam.put("session", strObj);	
		
		JSONObject jsonRet = m_cjh.execute("addsession", jsonParam, ioRet);
		if(jsonRet==null){
			return;
		}
		// Both retcode branches just return, so the code is read but changes nothing.
		int iRetCode=jsonRet.getInt("retcode");
		if(iRetCode==0){
			//success
			return;
		}else{
			//fail
			return;
		}		
	} catch (Exception e) {
		e.printStackTrace();
	}
}

/**
 * Returns null when the id is null, the client is off, the reply is null or non-zero, or decoding
 * fails.
 */
public static MailSession findSession(String sessionid) throws Exception{
	if(sessionid==null){
		return null;
	}
	if(m_cjh==null){
		return null;
	}
	MailSession ms =null;
	try {
		MailMain.s_log.log(sessionid, 2,12806,
				new StringBuilder("find session(").append(sessionid).append(")").toString());
		JSONObject jsonParam=new JSONObject();
		IntObj ioRet=new IntObj();
		jsonParam.put("sessionid", sessionid);	
		JSONObject jsonRet = m_cjh.execute("findsession", jsonParam, ioRet);
		if(jsonRet==null){
			return null;
		}
		int iRetCode=jsonRet.getInt("retcode");
		if(iRetCode==0){
			//success
			String strSession = jsonRet.getString("session");
			byte[] bsObject = null;
			try {
				byte[] bs = strSession.getBytes();
				Base64Decoder b64Decoder=new Base64Decoder();
				bsObject = b64Decoder.decode(bs);
			} catch (Exception e) {
				e.printStackTrace();
			}

			// If Base64 decoding failed, bsObject is null and this constructor throws, which the
			// outer catch turns into a null result.
			ByteArrayInputStream bin=new ByteArrayInputStream(bsObject);
			// a stored session holds only MailSession_Serializable: no other class is read
			ObjectInputStream ois=new ObjectInputStream(bin){
				// Runs for each class descriptor in the stream, so any class other than
				// MailSession_Serializable, a field's class included, makes readObject throw and
				// findSession return null.
				protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
					if(!desc.getName().equals(MailSession_Serializable.class.getName())){
						throw new InvalidClassException(desc.getName(), "not a stored session");
					}
					return super.resolveClass(desc);
				}
			};
			MailSession_Serializable mss=(MailSession_Serializable)ois.readObject();
			ois.close();
			bin.close();		
			// The stored form is turned back into a live MailSession before it is returned.
			ms=mss.getMailSession();		
		}else{
			//fail
			return null;
		}	
	} catch (Exception e) {
		e.printStackTrace();
	}
	return ms;
}

public static void removeSession(String sessionid) throws Exception{
	if(sessionid==null){
		return ;
	}
	if(m_cjh==null){
		return ;
	}
	MailSession ms =null;
	try {
		MailMain.s_log.log(sessionid, 2,12807,
				new StringBuilder("remove session(").append(sessionid).append(")").toString());
		JSONObject jsonParam=new JSONObject();
		IntObj ioRet=new IntObj();
		jsonParam.put("sessionid", sessionid);	
		// Only the send matters here: the reply is not checked beyond being null.
		JSONObject jsonRet = m_cjh.execute("removesession", jsonParam, ioRet);
		if(jsonRet==null){
			return;
		}
	} catch (Exception e) {
		e.printStackTrace();
	}
}
}
