/*
 * Sends a file-conversion request to a remote JSON command service and returns the page count it
 * reports. init must run first to build the shared helper from server settings; before that,
 * transform contacts nothing and returns 0.
 */
package dorvetix.transform.client;

import org.json.JSONObject;
import dorvetix.util.IntObj;
import dorvetix.web.MailMain;
import dorvetix.web.ServerConf;

import ixletec.jsonserver.client.CmdJsonHelp;

public class TransformClient {

	/**
	 * Null until init runs.
	 */
	static CmdJsonHelp m_cjh = null;
	
	public static void init() {
		m_cjh = new CmdJsonHelp("TransformClient");
		m_cjh.setEnv(	ServerConf.s_WM_WEBMAIL_OFFICE_PREVIEW_SERVER,
						ServerConf.i_WM_WEBMAIL_OFFICE_PREVIEW_SERVER_PORT,
						ServerConf.s_WM_WEBMAIL_OFFICE_PREVIEW_USERNAME,
						ServerConf.s_WM_WEBMAIL_OFFICE_PREVIEW_PWD,
						ServerConf.i_WM_WEBMAIL_OFFICE_PREVIEW_THREAD_NUM,
						MailMain.s_log);
	}
	
	/**
	 * Yields 0 on a missing reply, a nonzero retcode or any exception, so failure looks like a
	 * zero-page result.
	 */
	public static int transform(String fileId, String fileName, String userName, String domain, String mbType, String msgId, String sessionId) {
		int iPageCount = 0;
		JSONObject jsonParam = new JSONObject();
		IntObj ioRet = new IntObj();
		JSONObject jsonRet = null;
		try {
			jsonParam.put("fileid", fileId);
			jsonParam.put("filename", fileName);
			jsonParam.put("username", userName);
			jsonParam.put("domain", domain);
			jsonParam.put("mbtype", mbType);
			jsonParam.put("msgid", msgId);
			jsonParam.put("sessionid", sessionId);
			if(m_cjh!=null) jsonRet = m_cjh.execute("transform", null, null , jsonParam, ioRet);
			if(jsonRet!=null) {
				// A missing key or non-integer value throws here and is caught below, leaving 0.
				int iRet = (Integer)jsonRet.get("retcode");
				if(iRet==0) {
					iPageCount = (Integer)jsonRet.get("pagecount");
					MailMain.s_log.log(sessionId, 2, 1501271459, 
							userName+"@"+domain+" 调用转换服务成功， 文件名：" + fileId,
							userName+"@"+domain+" transform file success,filename:" + fileId);
				}
				else {
					MailMain.s_log.log(sessionId, 2, 1501271458, 
							userName+"@"+domain+" 调用转换服务失败， 文件名：" + fileId,
							userName+"@"+domain+" transform file error,filename:" + fileId);
				}
			}
			else {
				// Reached both when init never ran and when execute returned null.
				MailMain.s_log.log(sessionId, 2, 1501271460, 
						userName+"@"+domain+" 调用转换服务失败， 文件名：" + fileId,
						userName+"@"+domain+" transform file error,filename:" + fileId);
			}
		} catch (Exception e) {
			// Errors go to standard error only, not to the mail log.
			e.printStackTrace();
		}
		return iPageCount;
	}
}
