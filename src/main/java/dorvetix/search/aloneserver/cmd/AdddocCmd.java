/*
 * Indexes one stored mail message for a user. The folder and name checks run first, then duplicate
 * suppression over rolling time windows. The message file is then opened into a freshly emptied
 * temp directory and converted to an `IndexDoc` by `Engine.message2Doc`. That document is passed
 * to `SearchServer.addDoc`. `process` reports retcode 0 even when `adddoc` skipped or failed
 * inside, and returns null only if an exception escapes.
 */
package dorvetix.search.aloneserver.cmd;

import java.io.File;
import java.util.Hashtable;

import org.json.JSONObject;
import dorvetix.json.JSONUtil;
import dorvetix.mime.Message;
import dorvetix.search.Engine;
import dorvetix.search.server.SearchServer;
import dorvetix.util.ExceptionUtil;
import dorvetix.util.Folder;
import dorvetix.util.SysConts;
import dorvetix.util.Util;
import dorvetix.web.MailMain;
import dorvetix.web.UserInfo;

import ixletec.jsonserver.JSONCommand;
import ixletec.log.SessionIDAdmin;
import ixletec.lucene.IndexDoc;

public class AdddocCmd implements JSONCommand {
	public JSONObject process(JSONObject jsonParam){
		JSONObject jsonRet = null;
		try{
			String username = JSONUtil.getStringValue(jsonParam, "username");
			String domain = JSONUtil.getStringValue(jsonParam, "domain");
			String foldername = JSONUtil.getStringValue(jsonParam, "mbtype");
			String msgid = JSONUtil.getStringValue(jsonParam, "msgid");
			adddoc(username, domain, foldername, msgid);
			jsonRet = new JSONObject();
			jsonRet.put("retcode", 0);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return jsonRet;
	}
	
	
	/**
	 * Keys seen during the previous five-minute window.
	 */
	private static Hashtable m_hsLastLasthhExe = new Hashtable();
	/**
	 * Start time in milliseconds of the current window.
	 */
	private static long m_lLashExeCreate = System.currentTimeMillis();
	/**
	 * Keys seen during the current window.
	 */
	private static Hashtable m_hsLashExe = new Hashtable();
	
	
	public void adddoc(String username,String domain,String mbtype,String msgid){
		if( mbtype.equals("spambox")||mbtype.equals("virusbox") )return ;
		// Each value becomes a path component of the message file, so names that could leave the
		// folder are refused and logged.
		if( !isPathName(username) || !isPathName(domain) || !isPathName(mbtype) || !isPathName(msgid) ){
			MailMain.s_log.log(SessionIDAdmin.getSessionID(), 1,17604, "fail to adddoc user("+username+"@"+domain+") msgid("+msgid+") mbtype("+mbtype+")");
			return ;
		}
			
		MailMain.s_log.log(SessionIDAdmin.getSessionID(), 2, 1762, "adddoc user("+username+"@"+domain+") msgid("+msgid+") mbtype("+mbtype+")");
			
		String msguid_key = mbtype+"@"+msgid+"@@";
		// A key seen in either window is ignored. Windows rotate on the first call more than
		// 300000 ms after the current one began, dropping the older map, so a key stays remembered
		// for at least one full window after insertion.
		synchronized( this ){
			String msguid_key_end = username+"@"+domain+"@@"+mbtype+"@"+msgid+"@@";
			if( m_hsLashExe.containsKey(msguid_key_end) || 
					m_hsLastLasthhExe.containsKey(msguid_key_end) )return ;
			m_hsLashExe.put(msguid_key_end, msguid_key_end);
			long lCur = System.currentTimeMillis();
			if( lCur - m_lLashExeCreate > 300000 ){
				m_hsLastLasthhExe = m_hsLashExe;
				m_hsLashExe = new Hashtable();
				m_lLashExeCreate = lCur;
			}
		}
		
		
		// Message file is the user's folder path plus the separator plus msgid.
		String strMsgFile = Folder.getFloderPath(domain, username,mbtype)+
		SysConts.FILE_SEPARATOR+msgid;		
		// Anything already at the temp path, file or directory, is removed and an empty directory
		// recreated so the message is opened into a clean location.
		String strTempPath = MailMain.s_config.getServerTempFile("sadddoc");
		File fileTempPath = new File(strTempPath);
		if ( fileTempPath.exists() ){
	    	if ( fileTempPath.isFile() ) fileTempPath.delete();
	    	else{
	    		try {
					Util.deleteDir(fileTempPath);
				} catch (Exception e) {
				}
	    	}	    		
	    }
	    File ftempBase = new File(strTempPath);
	    if ( ! ftempBase.exists() ){
	    	ftempBase.mkdir();
	    }
		Message tempMsg = null;
		tempMsg = new Message(Message.MSG_MAILDIR);
		tempMsg.m_iMsgid = msgid;
		tempMsg.m_Mbtype = mbtype;
		
		int iRet = 0;
		boolean bContent = true;
		try{
			if( mbtype.equals("spambox") ){
				iRet = tempMsg.OpenProfile(strMsgFile, true);
				bContent = false;
			}else
				iRet = tempMsg.OpenWhole(strMsgFile, strTempPath);
		}catch(Exception e){
			e.printStackTrace();
			tempMsg.Close();
			MailMain.s_log.log(SessionIDAdmin.getSessionID(), 1,17602, "fail to adddoc user("+username+"@"+domain+") msgid("+msgid+") mbtype("+mbtype+")");   
			MailMain.s_log.log(SessionIDAdmin.getSessionID(), 1,17603,e); 
			return ;
		}
		// A nonzero open result means failure; the message is closed before returning.
		if( iRet != 0 ){
			tempMsg.Close();
			MailMain.s_log.log(SessionIDAdmin.getSessionID(), 1,17604, "fail to adddoc user("+username+"@"+domain+") msgid("+msgid+") mbtype("+mbtype+")");  
			return ;
		}
		try {
			String strTemp = "";
			// `bContent` false indexes the message without its body text.
			IndexDoc iDoc = Engine.message2Doc(username, domain, tempMsg,bContent);
			UserInfo userinfo = UserInfo.getSimpleUserInfo(username, domain);
			SearchServer.addDoc(userinfo,iDoc);
		} catch (Exception e) {
			e.printStackTrace();
			MailMain.s_log.log(SessionIDAdmin.getSessionID(), 1, 1763, "fail to adddoc exception("+ExceptionUtil.getStackTrace(e)+") user("+username+"@"+domain+") msgid("+msgid+")");
		}
		// Close and temp-directory cleanup run after indexing whether or not indexing threw.
		tempMsg.Close();
		
		try{ Util.deleteDir(fileTempPath);} catch(Exception e2){}
		return ;
	}
	
	/**
	 * Null passes; otherwise the name fails if it contains '/', '\\' or NUL, or is exactly "." or
	 * "..". For example "a..b" passes and "a/b" fails.
	 */
	private static boolean isPathName(String name){
		if( name == null )return true;
		return name.indexOf('/') < 0 && name.indexOf('\\') < 0
				&& name.indexOf('\0') < 0 && !name.equals("..") && !name.equals(".");
	}
	
	
}
