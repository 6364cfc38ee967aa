package dorvetix.util;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import dorvetix.ajax.util.AjaxUtil;
import dorvetix.distribute.Node;
import dorvetix.distribute.NodeList;
import dorvetix.distribute.NodeUsers;
import dorvetix.gcond.GCond;
import dorvetix.gcond.GCondAdmin;
import dorvetix.gcond.GCondList;
import org.json.JSONArray;
import org.json.JSONObject;
import dorvetix.web.CustomMessageAdmin;
import dorvetix.web.GatewayConditionEdit;
import dorvetix.web.MailMain;
import dorvetix.web.MailSession;
import dorvetix.web.ServerConf;
import dorvetix.web.WebUtil;

public class TMConfigUtil {
	
	private static void saveDistributeNode(HttpServletRequest request,
			HttpServletResponse response, TMConfig tmc)
	throws ServletException, IOException {
		boolean bAjax = true;
		String node_flag = WebUtil.getParameter(request, bAjax, "node_flag");
		WebUtil.getms(request, response);
		
		NodeList nodelist = new NodeList();
		nodelist.init();
		Node node = null;
		String ip = WebUtil.getParameter(request, bAjax, "ip");
		boolean bAddNew = false;
		node = nodelist.findNode(ip);
		if (node == null){
			bAddNew = true;
			node = new Node();
		}
		if ("save".equals(node_flag)){
			node.ip = ip;
			
			String port = WebUtil.getParameter(request, bAjax, "port");
			String desc = WebUtil.getParameter(request, bAjax, "desc");
			String priority = WebUtil.getParameter(request, bAjax, "priority");
			String username = WebUtil.getParameter(request, bAjax, "username");
			String password = WebUtil.getParameter(request, bAjax, "password");
			String enable = WebUtil.getParameter(request, bAjax, "enable");
			String sendoutside = WebUtil.getParameter(request, bAjax, "sendoutside");

			node.port = port;
			node.priority = priority;
			node.desc = desc;
			node.username = username;
			node.password = password;
			
			boolean bTemp = Util.getBool4String(enable);
			if (bTemp)
				node.enable = "true";
			else
				node.enable = "false";
			node.sendoutside = Util.getBool4String(sendoutside);
			
			if (bAddNew)
				nodelist.alNodes.add(node);
		}else if ("del".equals(node_flag)){
			String[] ip_values = request.getParameterValues("ip");
			nodelist.delete(ip_values);
		}
		try {
			nodelist.save();
			AjaxUtil.ajaxSuccess(request, response, "info.sesuccess", null);
		} catch (Exception e){
			e.printStackTrace();
			AjaxUtil.ajaxFail(request, response, "info.nodefail", null);
		}
	}	

	private static void saveDistributeNodeUser(HttpServletRequest request,
			HttpServletResponse response,TMConfig tmc)
	throws ServletException, IOException {
		boolean bAjax = true;
		String node_flag = WebUtil.getParameter(request, bAjax, "node_flag");
		WebUtil.getms(request, response);
		
		NodeUsers nodeusers = NodeUsers.getNodeUsers();
		
		if ("del".equals(node_flag)){
			String[] userkey_values = request.getParameterValues("userkey");
			nodeusers.delete(userkey_values);
		}
		
		try {
			nodeusers.save();
			AjaxUtil.ajaxSuccess(request, response, "info.sesuccess", null);
		} catch (Exception e){
			e.printStackTrace();
			AjaxUtil.ajaxFail(request, response, "info.nodefail", null);
		}
	}
	
	private static void getCMList(HttpServletRequest request,
			HttpServletResponse response, TMConfig tmc)
	throws ServletException, IOException {
		MailSession ms = WebUtil.getms(request, response);
		CustomMessageList cml = CustomMessageAdmin.getCustomMessageList();
		CustomMessage cm = null;
		int k = 0;
		JSONObject jo = new JSONObject();
		JSONArray ja = new JSONArray();
		JSONObject cmJson = null;
		try {
			jo.put("ret_code",0);		
			//txtfootnote
			 cmJson = new JSONObject();
			 cm=new CustomMessage();
			 cm.id="txtfootnote";
			 cmJson.put("id", cm.id);
			 cmJson.put("name", ms.resource.getString("cm.txtfooter"));
			 cmJson.put("subject", cm.subject);
			 cmJson.put("content", CustomMessageAdmin.getCustomMessageList().txtfootnote);
			 ja.put(0, cmJson);
			 //htmlfootnote
			 cmJson = new JSONObject();
			 cm=new CustomMessage();
			 cm.id="htmlfootnote";
			 cmJson.put("id", cm.id);
			 cmJson.put("name", ms.resource.getString("cm.htmlfooter"));
			 cmJson.put("subject", cm.subject);
			 cmJson.put("content", CustomMessageAdmin.getCustomMessageList().htmlfootnote);
			 ja.put(1, cmJson);	
			//其它
			for (k = 0; k < cml.alCustomMessage.size(); k++) {
				 cmJson = new JSONObject();
				 cm = (CustomMessage) cml.alCustomMessage.get(k);
				 CustomMessage.editCustomMessage(cm, ms, request, true);
				 String strTemp="";
				 if(cm.id.equals("welcome")) strTemp= ms.resource.getString("cm.welcome");
				 else if(cm.id.equals("senderror"))strTemp=ms.resource.getString("cm.senderror");
				 else if(cm.id.equals("quotaalert"))strTemp=ms.resource.getString("cm.quotaalert");
				 else if(cm.id.equals("domainnote"))strTemp=ms.resource.getString("cm.domainnote");
				 else if(cm.id.equals("notcleanmailnotice"))strTemp=ms.resource.getString("cm.notcleanmailnotice");
				 else if(cm.id.equals("newapprove"))strTemp=ms.resource.getString("cm.newapprove");
				 else if(cm.id.equals("awokechangepwd"))strTemp=ms.resource.getString("cm.awokechangepwd");
				 else if(cm.id.equals("unifiedsign"))strTemp=ms.resource.getString("cm.unifiedsign");
				 else if(cm.id.equals("getpassword"))strTemp=ms.resource.getString("cm.getpassword");
				 else if(cm.id.equals("awokeexpiredlargefile"))strTemp=ms.resource.getString("cm.awokeexpiredlargefile");
				 else if(cm.id.equals("judgment_error_msg"))strTemp=ms.resource.getString("cm.judgment_error_msg");
				 else if(cm.id.equals("schedule_notyfy_msg"))strTemp=ms.resource.getString("cm.schedule_notyfy_msg");
				 else if(cm.id.equals("judgment_error_msg_virus"))strTemp=ms.resource.getString("cm.judgment_error_msg_virus");				  
				 cmJson.put("id", cm.id);
				 cmJson.put("name", strTemp);
				 cmJson.put("subject", cm.subject);
				 cmJson.put("content", cm.content);
				 ja.put(k+2,cmJson);			 
			}
			jo.put("total", k+2);
			jo.put("cmList", ja);
			String strRet=jo.toString();
			response.getWriter().write(strRet);
		}catch(Exception e){
		
		}
	}
	
	private static void saveCM(HttpServletRequest request,
			HttpServletResponse response, TMConfig tmc)
	throws ServletException, IOException {
		boolean bAjax = true;
		
		String op_flag = WebUtil.getParameter(request, bAjax, "op_flag");
		String id = WebUtil.getParameter(request, bAjax, "id");
		String subject = WebUtil.getParameter(request, bAjax, "subject");
		String content = WebUtil.getParameter(request, bAjax, "content");
		
		MailSession ms = WebUtil.getms(request, response);
		
		CustomMessageList cml = CustomMessageAdmin.getCustomMessageList();
		CustomMessage cm = null;
		if ("save".equals(op_flag)){
			if (id.equals("txtfootnote")){
				cml.txtfootnote = content;
			}
			else if (id.equals("htmlfootnote")){
				cml.htmlfootnote = content;
			}
			else if (subject.equals("") || content.equals("")){
				cml.del(id);
				if( ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE){
					MailMain.s_log.log(ms.session_id, 2,
							12595,
							" 删除邮件模板:" + id);
				}else{
					MailMain.s_log.log(ms.session_id, 2,
							12595,
							" delete custommessage:" + id);				
				}
			}else{
				cm = cml.find(id);
				if (cm == null){
					cm = new CustomMessage();
					cm.id = id;
					cm.subject = subject;
					cm.content = content;
					
					cml.alCustomMessage.add(cm);
					if( ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE){
						MailMain.s_log.log(ms.session_id, 2,
								12595,
								" 增加邮件模板:" + subject);
					}else{
						MailMain.s_log.log(ms.session_id, 2,
								12595,
								" add custommessage:" + subject);				
					}						
				}else{
					cm.subject = subject;
					cm.content = content;		
					if( ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE){
						MailMain.s_log.log(ms.session_id, 2,
								12595,
								" 修改邮件模板:" + subject);
					}else{
						MailMain.s_log.log(ms.session_id, 2,
								12595,
								" update custommessage:" + subject);				
					}													
				}
				
				Enumeration enumx = ms.m_hsEditorUpload.keys();
				String strUrl = null;
				String strFileName = null;
				String imgPath = ms.getEditorTempPath();
				String tmpCMContent=content;
		        while(enumx.hasMoreElements()) {
		        	strUrl = (String) enumx.nextElement();
		        	strFileName = (String) ms.m_hsEditorUpload.get(strUrl);
		        	if ( content.indexOf(strUrl) == -1 ) continue;
		        	String imgFile = imgPath + SysConts.FILE_SEPARATOR + strFileName;
		        	try {
		        		cm.addCMFile(strFileName, imgFile);
		        		//记得路径要替换过来
		        		tmpCMContent=Util.replace(tmpCMContent,strUrl,strFileName);
		        	}
		        	catch (Exception ex) {
		        		
		        	}
		        }
		        cm.content=tmpCMContent;
			}
		}
		else if ("del".equals(op_flag)){
			String[] ids = id.split("[,;]");
			if (ids != null && ids.length>0){
				for (int i=0; i<ids.length; i++){
					if (!ids[i].equals("txtfootnote") &&
							!ids[i].equals("htmlfootnote"))
						cml.del(ids[i]);
				}
			}
		}
		
		try {
			cml.save();
			AjaxUtil.ajaxSuccess(request, response, "info.sesuccess", null);
		} catch (Exception e) {
			e.printStackTrace();
			AjaxUtil.ajaxFail(request, response, "info.sefail", null);
		}
	}

	private static void getSecConf(HttpServletRequest request,
			HttpServletResponse response, TMConfig tmc)
	throws ServletException, IOException {
		JSONObject jo = new JSONObject();
		
		try {
			JSONArray ja = new JSONArray();
			jo = new JSONObject();
			jo.put("SEC_ENABLE_FORCE_SAFELOGIN",tmc.SEC_ENABLE_FORCE_SAFELOGIN);
			jo.put("SEC_NEED_LOGIN_CHECKCODE",tmc.SEC_NEED_LOGIN_CHECKCODE);	
			jo.put("SEC_CLOGIN_FIRST_CHANGE_PASSWORD",tmc.SEC_CLOGIN_FIRST_CHANGE_PASSWORD);	
			jo.put("SEC_NEED_COMPLEX_PASSWORD",tmc.SEC_NEED_COMPLEX_PASSWORD);	
			jo.put("SEC_PASSWORD_MIN_LENGTH",tmc.SEC_PASSWORD_MIN_LENGTH);	
			jo.put("SEC_PASSWORD_CHANGE_PERIOD",tmc.SEC_PASSWORD_CHANGE_PERIOD);	
			jo.put("SEC_PASSWORD_CHANGE_PERIOD_LOCK",tmc.SEC_PASSWORD_CHANGE_PERIOD_LOCK);	
			jo.put("SEC_AUTO_SENDMAIL_AWOKE_CHANGEPWD",tmc.SEC_AUTO_SENDMAIL_AWOKE_CHANGEPWD);	
			jo.put("SEC_AHEAD_AWOKE_CHANGEPWD_DAYS",tmc.SEC_AHEAD_AWOKE_CHANGEPWD_DAYS);	
			jo.put("SEC_RANDCODE_FAILTIMES",tmc.SEC_RANDCODE_FAILTIMES);	
			jo.put("SEC_GET_USER_PWD_INTERVAL",TMConfig.SEC_GET_USER_PWD_INTERVAL);	
			jo.put("SEC_SYS_CLASS",tmc.SEC_SYS_CLASS);	
			Hashtable hsValues = new Hashtable();
			hsValues.put("secConf", jo);
			AjaxUtil.ajaxSuccess(request, response, null, null, hsValues);
		} catch (Exception e) {
		}
		
	}
	private static void getLDAPSyncConf(HttpServletRequest request,
			HttpServletResponse response, TMConfig tmc)
	throws ServletException, IOException {
		JSONObject jo = new JSONObject();
		
		try {
			JSONArray ja = new JSONArray();
			jo = new JSONObject();
			jo.put("LDAP_AUTO_SYNC_DELETEACTION_TYPE_NONE",TMConfig.LDAP_AUTO_SYNC_DELETEACTION_TYPE_NONE);
			jo.put("LDAP_AUTO_SYNC_INTERVAL",tmc.LDAP_AUTO_SYNC_INTERVAL);	
			jo.put("LDAP_AUTO_SYNC_DEFAULT_PASSWORD",TMConfig.LDAP_AUTO_SYNC_DEFAULT_PASSWORD);	
			jo.put("LDAP_AUTO_SYNC_DELETEACTION",tmc.LDAP_AUTO_SYNC_DELETEACTION);	
			jo.put("LDAP_AUTO_SYNC_ORG_DELETEACTION",tmc.LDAP_AUTO_SYNC_ORG_DELETEACTION);	
			jo.put("TO_LDAP_AUTO_SYNC_DELETEACTION",tmc.TO_LDAP_AUTO_SYNC_DELETEACTION);	
			jo.put("TO_LDAP_AUTO_SYNC_ORG_DELETEACTION",tmc.TO_LDAP_AUTO_SYNC_ORG_DELETEACTION);	
			jo.put("LDAP_USER_EXIST_ACTION",TMConfig.LDAP_USER_EXIST_ACTION);	
			jo.put("LDAP_DISABLE_WRITE_LDAP",tmc.LDAP_DISABLE_WRITE_LDAP);	
			jo.put("LDAP_IS_NORMAL_LDAP",tmc.LDAP_IS_NORMAL_LDAP);	
			Hashtable hsValues = new Hashtable();
			hsValues.put("ldapsyncConf", jo);
			AjaxUtil.ajaxSuccess(request, response, null, null, hsValues);
		} catch (Exception e) {
		}
	}
	
	private static void saveCommonAccountConf(HttpServletRequest request,
			HttpServletResponse response, TMConfig tmc)
	throws ServletException, IOException {
		boolean bAjax = true;
		String commonAccount=WebUtil.getParameter(request, bAjax, "commonAccount");
		try {
			CommonUserAccountConf.saveCommonAccountConf(commonAccount);
			AjaxUtil.ajaxSuccess(request, response, "info.sesuccess", null);
		} catch (IOException e) {
			e.printStackTrace();
			AjaxUtil.ajaxFail(request, response, "info.sefail", null);
		}
	}
	private static void getCommonAccountConf(HttpServletRequest request,
			HttpServletResponse response, TMConfig tmc)
	throws ServletException, IOException {
		JSONObject jo = new JSONObject();
		
		try {
			JSONArray ja = new JSONArray();
			jo = new JSONObject();
			String commonAccount=CommonUserAccountConf.getCommonAccountConf();
			jo.put("commonAccount", commonAccount);
			Hashtable hsValues = new Hashtable();
			hsValues.put("commonAccountConf", jo);
			AjaxUtil.ajaxSuccess(request, response, null, null, hsValues);
		} catch (Exception e) {
		}
		
	}

	private static void getDomainGatewayConditionList(HttpServletRequest request,
			HttpServletResponse response, TMConfig tmc)
	throws ServletException, IOException {
		MailSession ms = WebUtil.getms(request, response);
		if (ms==null){
			AjaxUtil.ajaxFail(request, response, "info.nologin", null);
			return;
		}
		GatewayConditionList gcl=null;
		gcl=GatewayConditionEdit.getGatewayConditionList(null, ms.userinfo.domain);
		int k = 0;
		JSONObject jo = new JSONObject();
		JSONArray ja = new JSONArray();
		JSONObject gclJson = null;
		try {
			jo.put("ret_code",0);		
			 GatewayCondition tempGatewayCondition =null;
			 for(k=0;k<gcl.alGatewayCondition.size();k++){
				tempGatewayCondition =(GatewayCondition)gcl.alGatewayCondition.get(k);
				 gclJson = new JSONObject();
				 gclJson.put("cond", tempGatewayCondition.Cond);
				 gclJson.put("conddesc", ms.resource.getString("gateway.cond."+tempGatewayCondition.Cond));
				 gclJson.put("condContent", tempGatewayCondition.CondContent);
				 ja.put(k,gclJson);
			 }			
			jo.put("total", k);
			jo.put("domainGatewayConditionList", ja);
			String strRet=jo.toString();
			response.getWriter().write(strRet);
		}catch(Exception e){
		    e.printStackTrace();
		}
	
}
	private static void saveDomainGatewayCondition(HttpServletRequest request,
			HttpServletResponse response, TMConfig tmc)
	throws ServletException, IOException {
		boolean bAjax = true;
		MailSession ms = WebUtil.getms(request, response);
		String cond = WebUtil.getParameter(request, bAjax, "cond");
		String condcontent = WebUtil.getParameter(request, bAjax, "condcontent");
		String strSubtype = WebUtil.getParameter(request, bAjax, "strSubtype");
		String org_cond = WebUtil.getParameter(request, bAjax, "org_cond");
		String org_condcontent = WebUtil.getParameter(request, bAjax, "org_condcontent");
		GatewayConditionList gcl=null;
		gcl=GatewayConditionEdit.getGatewayConditionList(null, ms.userinfo.domain);
		if ("save".equals(strSubtype)){
			GatewayCondition	gc=null;				
			gc=gcl.findGatewayCondition(org_cond,org_condcontent);
			if (gc!=null){
				gcl.alGatewayCondition.remove(gc);
			} else{
				gc=new GatewayCondition();
			}
			gc.Cond=cond;
			gc.CondContent=condcontent;
			gcl.alGatewayCondition.add(gc);					
		}else if ("del".equals(strSubtype)){
			gcl.delGatewayCondition(cond,condcontent);			
		}			
		gcl.save();
		AjaxUtil.ajaxSuccess(request, response, "info.sesuccess", null);


}	
	private static void getBackupConf(HttpServletRequest request,
			HttpServletResponse response, TMConfig tmc)
	throws ServletException, IOException {
		JSONObject jo = new JSONObject();
		
		try {
			JSONArray ja = new JSONArray();
			jo = new JSONObject();
			jo.put("AUTO_BACKUP_PERIOD",tmc.AUTO_BACKUP_PERIOD);
			jo.put("AUTO_BACKUP_USERINFO",tmc.AUTO_BACKUP_USERINFO);
			jo.put("AUTO_BACKUP_ADDRESS",tmc.AUTO_BACKUP_ADDRESS);
			jo.put("AUTO_BACKUP_SYSCONF",tmc.AUTO_BACKUP_SYSCONF);
			
			Hashtable hsValues = new Hashtable();
			hsValues.put("backupConf", jo);
			AjaxUtil.ajaxSuccess(request, response, null, null, hsValues);
		} catch (Exception e) {
		}
	}
	
	private static void getNotErrorsList(HttpServletRequest request, 
			HttpServletResponse response, TMConfig tmc) 
			throws ServletException, IOException{	
		try{
			GCondList gcl = GCondAdmin.getGCondList("noterrors");
	
			String strSubtype = request.getParameter("operatetype");
			if (strSubtype == null)
				strSubtype = "";
			String cond = request.getParameter("cond");
			if (cond == null)
				cond = "";			
			String condcontent = request.getParameter("condcontent");
			if (condcontent == null)
				condcontent = "";
			
			if (strSubtype.equals("del")) {
				gcl.delGCond(cond, condcontent);
				gcl.save();
			}
			Hashtable ht = new Hashtable();
			List li = new ArrayList();
			Map map = null;
			GCond tempGCond = null;
			int iSize = gcl.alGCond.size();
			for (int k = 0; k < iSize; k++) {
				tempGCond = (GCond) gcl.alGCond.get(k);
				String conditinon = tempGCond.CondContent;
				String type = tempGCond.Cond;
				map = new Hashtable();
				map.put("conditinon", conditinon);
				map.put("type", type);
				li.add(map);
				map = null;
			}
			ht.put("items", li);
			AjaxUtil.ajaxSuccess(request, response, "", "", ht);
		} catch ( Exception e ) {
			e.printStackTrace();
			AjaxUtil.ajaxFail(request, response, "info.serverinfofail", null );
		}
	}
}
