package dorvetix.util;
import java.io.IOException;
import java.util.Hashtable;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import dorvetix.ajax.util.AjaxUtil;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import dorvetix.ldap.ad.LDAPOU;
import dorvetix.ldap.ad.LDAPOUList;
import dorvetix.networkcontrol.ControlItem;
import dorvetix.networkcontrol.ControlItemList;
import dorvetix.web.MailSession;
import dorvetix.web.NetworkControlAdmin;
import dorvetix.web.WebUtil;

/**
 * Private static handlers that read parts of the mail configuration and send them back
 * as JSON or through the AJAX helpers, covering network control, SMS, MMS, network disk,
 * database, LDAP, OU lists, authentication centre, plugin, distribution and gateway settings.
 */
public class TMConfigUtil {

	private static void getNetworkCtrlList(HttpServletRequest request, HttpServletResponse response, TMConfig tmc) throws ServletException,
	        IOException {
		MailSession ms = WebUtil.getms(request, response);
		boolean bAjax = true;
		String controltype = WebUtil.getParameter(request, bAjax, "controltype");
		controltype = (controltype == null ? "" : controltype);
		controltype = controltype == null?"smtp":controltype;
		ControlItemList cil = NetworkControlAdmin.getControlItemList(controltype);
		ControlItem tempCI = null;
		int k = 0;
		JSONObject jo = new JSONObject();
		JSONArray ja = new JSONArray();
		JSONObject nclJson = null;
		try {
			jo.put("ret_code", 0);
			for (k = 0; k < cil.alControlItem.size(); k++) {
				tempCI = (ControlItem) cil.alControlItem.get(k);
				nclJson = new JSONObject();
				nclJson.put("id", tempCI.m_Id);
				nclJson.put("controltype", controltype);
				nclJson.put("name", tempCI.m_Name);
				nclJson.put("enable", tempCI.m_bEnable);
				if(tempCI.m_bEnable){
				  nclJson.put("enabledesc", ms.resource.getString("common.active"));
				}else{
					nclJson.put("enabledesc", ms.resource.getString("common.inactive"));
				}
				if (tempCI.m_ActionType.equals("reject")) {
					nclJson.put("actionName", ms.resource.getString("networkcontrol.actiontype.reject"));
				} else if (tempCI.m_ActionType.equals("concurrent")) {
					nclJson.put("actionName", ms.resource.getString("networkcontrol.actiontype.con"));
				} else if (tempCI.m_ActionType.equals("freq")) {
					nclJson.put("actionName", ms.resource.getString("networkcontrol.actiontype.freq"));
				}
				nclJson.put("modifytime", tempCI.m_ModifyTime.toLocaleString());
				nclJson.put("condtype", tempCI.m_CondType);
				nclJson.put("cond", tempCI.m_Cond);
				nclJson.put("actiontype", tempCI.m_ActionType);
				nclJson.put("action", tempCI.m_Action);
				ja.put(k, nclJson);
			}
			jo.put("total", k);
			jo.put("networkCtrlList", ja);
			String strRet = jo.toString();
			response.getWriter().write(strRet);
		} catch (Exception e) {
		}
	}

	
	private static void getSMSConf(HttpServletRequest request, HttpServletResponse response, TMConfig tmc) throws ServletException, IOException {
		try {
			JSONObject jo = new JSONObject();
			jo.put("WM_SMS_ENABLE", tmc.WM_SMS_ENABLE);
			jo.put("WM_SMS_SENDCLASS", tmc.WM_SMS_SENDCLASS);
			jo.put("WM_SMS_SEND_FREQ", tmc.WM_SMS_SEND_FREQ);
			jo.put("WM_SMS_FAIL_RETRY_TIMES", tmc.WM_SMS_FAIL_RETRY_TIMES);
			jo.put("WM_SMS_PORT", tmc.WM_SMS_PORT);
			jo.put("WM_SMS_BAUD_RATE", tmc.WM_SMS_BAUD_RATE);
			jo.put("WM_SMS_SMSC", tmc.WM_SMS_SMSC);
			jo.put("WM_SMS_MAX_LEN", tmc.WM_SMS_MAX_LEN);
			jo.put("WM_SMS_TURBOSMS_SERVER", tmc.WM_SMS_TURBOSMS_SERVER);
			jo.put("WM_SMS_TURBOSMS_PORT", new Integer(tmc.WM_SMS_TURBOSMS_PORT));
			jo.put("WM_SMS_TURBOSMS_USERNAME", tmc.WM_SMS_TURBOSMS_USERNAME);
			jo.put("WM_SMS_TURBOSMS_PASSWORD", tmc.WM_SMS_TURBOSMS_PASSWORD);

			Hashtable hsValues = new Hashtable();
			hsValues.put("sysSMSConf", jo);
			AjaxUtil.ajaxSuccess(request, response, null, null, hsValues);
		} catch (JSONException e) {
			AjaxUtil.ajaxFail(request, response, null, null);
		}
	}
	
	private static void getMMSConf(HttpServletRequest request, HttpServletResponse response, TMConfig tmc) throws ServletException, IOException {
		try {
			JSONObject jo = new JSONObject();
			jo.put("WM_MMS_ENABLE", tmc.WM_MMS_ENABLE);
			jo.put("WM_MMS_GATEWAY", tmc.WM_MMS_GATEWAY);
			jo.put("WM_MMS_PORT", tmc.WM_MMS_PORT);
			jo.put("WM_MMS_URL", tmc.WM_MMS_URL);
			jo.put("WM_MMS_SENDCLASS", tmc.WM_MMS_SENDCLASS);

			Hashtable hsValues = new Hashtable();
			hsValues.put("sysMMSConf", jo);
			AjaxUtil.ajaxSuccess(request, response, null, null, hsValues);
		} catch (JSONException e) {
			AjaxUtil.ajaxFail(request, response, null, null);
		}
	}
	
	private static void getNetworkDiskConf(HttpServletRequest request, HttpServletResponse response, TMConfig tmc) throws ServletException,
	        IOException {
		try {
			JSONObject jo = new JSONObject();
			jo.put("FM_ENABLE", tmc.FM_ENABLE);
			jo.put("FM_MAX_UPLOAD_FILESIZE", tmc.FM_MAX_UPLOAD_FILESIZE);
			jo.put("FM_ENABLE_PUBLIC_NETDISK", tmc.FM_ENABLE_PUBLIC_NETDISK);

			Hashtable hsValues = new Hashtable();
			hsValues.put("sysNetworkDiskConf", jo);
			AjaxUtil.ajaxSuccess(request, response, null, null, hsValues);
		} catch (JSONException e) {
			AjaxUtil.ajaxFail(request, response, null, null);
		}
	}
	
	
	private static void getDBConf(HttpServletRequest request, HttpServletResponse response, TMConfig tmc) throws ServletException, IOException {
		try {
			JSONObject jo = new JSONObject();
			jo.put("DB_DRIVER", tmc.DB_DRIVER);
			jo.put("DB_URL", tmc.DB_URL);
			jo.put("DB_USER", tmc.DB_USER);
			jo.put("DB_PASSWORD", tmc.DB_PASSWORD);
			jo.put("DB_MAXCONN", tmc.DB_MAXCONN);
			jo.put("DB_IDLETIMEOUT", tmc.DB_IDLETIMEOUT);
			jo.put("DB_CHECKOUTTIMEOUT", tmc.DB_CHECKOUTTIMEOUT);
			jo.put("DB_MAXCHECKOUT", tmc.DB_MAXCHECKOUT);

			Hashtable hsValues = new Hashtable();
			hsValues.put("sysDBConf", jo);
			AjaxUtil.ajaxSuccess(request, response, null, null, hsValues);
		} catch (JSONException e) {
			AjaxUtil.ajaxFail(request, response, null, null);
		}
	}
	
	private static void getLDAPConf(HttpServletRequest request, HttpServletResponse response, TMConfig tmc) throws ServletException, IOException {
		try {
			JSONObject jo = new JSONObject();
			jo.put("LDAP_SERVER", tmc.LDAP_SERVER);
			jo.put("LDAP_PORT", tmc.LDAP_PORT);
			jo.put("LDAP_SSL_PORT", tmc.LDAP_SSL_PORT);
			jo.put("LDAP_KEY_STORE", tmc.LDAP_KEY_STORE);
			jo.put("LDAP_KEY_STORE_PASSWORD", tmc.LDAP_KEY_STORE_PASSWORD);
			jo.put("LDAP_BASE_DN", tmc.LDAP_BASE_DN);
			jo.put("LDAP_ADMIN_DN", tmc.LDAP_ADMIN_DN);
			jo.put("LDAP_PASSWORD", tmc.LDAP_PASSWORD);
			jo.put("LDAP_DN_FORMAT", tmc.LDAP_DN_FORMAT);
			jo.put("LDAP_USERNAME_FIELD", tmc.LDAP_USERNAME_FIELD);
			jo.put("LDAP_PASSWORD_ATTRIBUTE", tmc.LDAP_PASSWORD_ATTRIBUTE);
			jo.put("LDAP_PASSWORD_ENCODE", tmc.LDAP_PASSWORD_ENCODE);			

			Hashtable hsValues = new Hashtable();
			hsValues.put("sysLDAPConf", jo);
			AjaxUtil.ajaxSuccess(request, response, null, null, hsValues);
		} catch (JSONException e) {
			AjaxUtil.ajaxFail(request, response, null, null);
		}
	}
	
	
	private static void saveOUList(HttpServletRequest request, HttpServletResponse response, TMConfig tmc) throws ServletException, IOException {
		boolean bAjax = true;
		String OUID = WebUtil.getParameter(request, bAjax, "OUID");
		String OUStr = WebUtil.getParameter(request, bAjax, "OUStr");
		String OUDesc = WebUtil.getParameter(request, bAjax, "OUDesc");
		String strSubtype = WebUtil.getParameter(request, bAjax, "strSubtype");

		LDAPOUList ldap_ou_list = tmc.LDAP_OU_LIST;
		if ("save".equals(strSubtype)) {
			// 如果是新建组或者是编辑该组
			LDAPOU ou = null;
			ou = ldap_ou_list.findOUList(OUID);
			if (ou != null) {
				// 如果是修改
				ou.OUStr = OUStr;
				ou.OUDesc = OUDesc;
			} else {
				ou = new LDAPOU();
				ou.OUID = Util.getSNO();
				ou.OUStr = OUStr;
				ou.OUDesc = OUDesc;
			}
			ldap_ou_list.ouList.add(ou);
		} else if ("del".equals(strSubtype)) {
			ldap_ou_list.delOU(OUID);
		}
		tmc.save();
		AjaxUtil.ajaxSuccess(request, response, "info.sesuccess", null);
	}
	
	private static void getOUList(HttpServletRequest request, HttpServletResponse response, TMConfig tmc) throws ServletException, IOException {
		LDAPOUList ldap_ou_list = tmc.LDAP_OU_LIST;
		int k = 0;
		JSONObject jo = new JSONObject();
		JSONArray ja = new JSONArray();
		JSONObject ouJson = null;
		try {
			jo.put("ret_code", 0);
			LDAPOU ou = null;
			for (k = 0; k < ldap_ou_list.ouList.size(); k++) {
				ou = (LDAPOU) ldap_ou_list.ouList.get(k);
				ouJson = new JSONObject();
				ouJson.put("OUID", ou.OUID);
				ouJson.put("OUStr", ou.OUStr);
				ouJson.put("OUDesc", ou.OUDesc);
				ja.put(k, ouJson);
			}
			jo.put("total", k);
			jo.put("OUList", ja);
			String strRet = jo.toString();
			response.getWriter().write(strRet);
		} catch (Exception e) {
		}
	}
	
	private static void getAuthCenterConf(HttpServletRequest request, HttpServletResponse response, TMConfig tmc) throws ServletException,
	        IOException {
		try {
			JSONObject jo = new JSONObject();
			jo.put("AUTHCENTER_HOST", tmc.AUTHCENTER_HOST);
			jo.put("AUTHCENTER_USER", tmc.AUTHCENTER_USER);
			jo.put("AUTHCENTER_PASSWORD", tmc.AUTHCENTER_PASSWORD);
			jo.put("AUTHCENTER_PORT", tmc.AUTHCENTER_PORT);
			jo.put("AUTHCENTER_THREADS", tmc.AUTHCENTER_THREADS);
			Hashtable hsValues = new Hashtable();
			hsValues.put("sysAuthCenterConf", jo);
			AjaxUtil.ajaxSuccess(request, response, null, null, hsValues);
		} catch (JSONException e) {
			AjaxUtil.ajaxFail(request, response, null, null);
		}
	}
	
	private static void getPluginConf(HttpServletRequest request, HttpServletResponse response, TMConfig tmc) throws ServletException,
	        IOException {
		try {
			JSONObject jo = new JSONObject();
			jo.put("PLUGINSERVER_IP", tmc.PLUGINSERVER_IP);
			jo.put("PLUGINSERVER_PORT", tmc.PLUGINSERVER_PORT);
			jo.put("PLUGINSERVER_TIMEOUT", tmc.PLUGINSERVER_TIMEOUT);
			Hashtable hsValues = new Hashtable();
			hsValues.put("sysPluginConf", jo);
			AjaxUtil.ajaxSuccess(request, response, null, null, hsValues);
		} catch (JSONException e) {
			AjaxUtil.ajaxFail(request, response, null, null);
		}
	}
	/**
	 * 获取多机部署的管理配置参数
	 */
	private static void getDistributeConf(HttpServletRequest request,HttpServletResponse response,TMConfig tmc)throws ServletException,
        IOException{
		try{
		    JSONObject jo=new JSONObject();
			jo.put("DISTRIBUTE_LOCAL_IP",tmc.DISTRIBUTE_LOCAL_IP);
			jo.put("DISTRIBUTE_PORT",tmc.DISTRIBUTE_PORT);
			jo.put("STD_DISTRIBUTE_TIMEOUT",tmc.STD_DISTRIBUTE_TIMEOUT);
			jo.put("DISTRIBUTE_LISTEN_SIZE",tmc.DISTRIBUTE_LISTEN_SIZE);
			jo.put("MAX_DISTRIBUTE_SERVER_THREADS",tmc.MAX_DISTRIBUTE_SERVER_THREADS);
			jo.put("DISTRIBUTE_USERNAME",tmc.DISTRIBUTE_USERNAME);
			jo.put("DISTRIBUTE_PASSWORD",tmc.DISTRIBUTE_PASSWORD);
			jo.put("DISTRIBUTE_ALLOW_IP",tmc.DISTRIBUTE_ALLOW_IP);
			jo.put("DISTRIBUTE_SERVER_ENABLE",tmc.DISTRIBUTE_SERVER_ENABLE);
			jo.put("DISTRIBUTE_SENDMAILBYNODES", tmc.DISTRIBUTE_SENDMAILBYNODES);
			jo.put("MAX_DISTRIBUTE_CLIENT_THREADS",tmc.MAX_DISTRIBUTE_CLIENT_THREADS);
			jo.put("DISTRIBUTE_CLIENT_ENABLE",tmc.DISTRIBUTE_CLIENT_ENABLE);
			
			jo.put("DISTRIBUTE_SNYCUSERINFO",tmc.DISTRIBUTE_SNYCUSERINFO);
			jo.put("DISTRIBUTE_CLIENT_SYNCUSERS_ENABLE",tmc.DISTRIBUTE_CLIENT_SYNCUSERS_ENABLE);
			Hashtable hsValues=new Hashtable();
			hsValues.put("sysDistributeConf",jo);
			AjaxUtil.ajaxSuccess(request,response,null,null,hsValues);
		}catch(JSONException e){
			AjaxUtil.ajaxFail(request,response,null,null);
		}
	}
	
	/**
	 * 获取发送邮件的网关条件列表
	 */
	private static void getGatewayConditionList(HttpServletRequest request, HttpServletResponse response, TMConfig tmc) throws ServletException,IOException {
	    
		MailSession ms = WebUtil.getms(request, response);
		if (ms == null) {
	            AjaxUtil.ajaxFail(request, response, "info.nologin", null);
	            return;
		}
		
		GatewayConditionList gcl = null;
		gcl = tmc.gcl_SENDMAIL;
		int k = 0;
		JSONObject jo = new JSONObject();
		JSONArray ja = new JSONArray();
		JSONObject gclJson = null;
		try {
			jo.put("ret_code", 0);
			GatewayCondition tempGatewayCondition = null;
			for (k = 0; k < gcl.alGatewayCondition.size(); k++) {
				tempGatewayCondition = (GatewayCondition) gcl.alGatewayCondition.get(k);
				gclJson = new JSONObject();
				gclJson.put("cond", tempGatewayCondition.Cond);
				gclJson.put("conddesc", ms.resource.getString("gateway.cond." + tempGatewayCondition.Cond));
				gclJson.put("condContent", tempGatewayCondition.CondContent);
				ja.put(k, gclJson);
			}
			jo.put("total", k);
			jo.put("gatewayConditionList", ja);
			String strRet = jo.toString();
			response.getWriter().write(strRet);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private static void getNotUseGatewayConditionList(HttpServletRequest request, HttpServletResponse response, TMConfig tmc) throws ServletException,IOException {
	    
		MailSession ms = WebUtil.getms(request, response);
		if (ms == null) {
	            AjaxUtil.ajaxFail(request, response, "info.nologin", null);
	            return;
		}
		
		NotUseRemoteGatewayList nurgl = null;
		nurgl = tmc.nurgl_SENDMAIL;
		int k = 0;
		JSONObject jo = new JSONObject();
		JSONArray ja = new JSONArray();
		JSONObject gclJson = null;
		try {
			jo.put("ret_code", 0);
			NotUseRemoteGateway tempGatewayCondition = null;
			for (k = 0; k < nurgl.alNotUseRemoteGateway.size(); k++) {
				tempGatewayCondition = (NotUseRemoteGateway) nurgl.alNotUseRemoteGateway.get(k);
				gclJson = new JSONObject();
				gclJson.put("cond", tempGatewayCondition.Cond);
				gclJson.put("conddesc", ms.resource.getString("gateway.cond." + tempGatewayCondition.Cond));
				gclJson.put("condContent", tempGatewayCondition.CondContent);
				ja.put(k, gclJson);
			}
			jo.put("total", k);
			jo.put("notUseGatewayConditionList", ja);
			String strRet = jo.toString();
			response.getWriter().write(strRet);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private static void getSendFailCondList(HttpServletRequest request, HttpServletResponse response, TMConfig tmc) throws ServletException,IOException {
		
		SendFailCondList sfcl = null;
		sfcl = tmc.sfcl_SENDMAIL;
		int k = 0;
		JSONObject jo = new JSONObject();
		JSONArray ja = new JSONArray();
		JSONObject sfclJson = null;
		try {
			jo.put("ret_code", 0);
			SendFailCond tempSendFailCond = null;
			for (k = 0; k < sfcl.alSendFailCond.size(); k++) {
				tempSendFailCond = (SendFailCond) sfcl.alSendFailCond.get(k);
				sfclJson = new JSONObject();
				sfclJson.put("name", tempSendFailCond.Name);
				sfclJson.put("condContent", tempSendFailCond.CondContent);
				ja.put(k, sfclJson);
			}
			jo.put("total", k);
			jo.put("sendFailCondList", ja);
			String strRet = jo.toString();
			response.getWriter().write(strRet);
		} catch (Exception e) {}
	}

	private static void getRemoteGatewayList(HttpServletRequest request, HttpServletResponse response, TMConfig tmc) throws ServletException,IOException {
	    
		RemoteGatewayList rgl = null;
		rgl = tmc.rgl_SENDMAIL;
		int k = 0;
		JSONObject jo = new JSONObject();
		JSONArray ja = new JSONArray();
		JSONObject rglJson = null;

		RemoteGateway rg = null;
		try {
			jo.put("ret_code", 0);
			RemoteGateway tempRemoteGateway = null;
			for (k = 0; k < rgl.alRemoteGateway.size(); k++) {
				tempRemoteGateway = (RemoteGateway) rgl.alRemoteGateway.get(k);
				rglJson = new JSONObject();
				rglJson.put("account", tempRemoteGateway.SMAIL_REMOTEGATEWAY_MAILADDRESS);
				rglJson.put("email", tempRemoteGateway.SMAIL_REMOTEGATEWAY_MAILADDRESS);
				rglJson.put("remote_server", tempRemoteGateway.SMAIL_REMOTEGATEWAY_SERVER);
				rg = rgl.findRemoteGateway(tempRemoteGateway.SMAIL_REMOTEGATEWAY_MAILADDRESS);
				if (rg != null) {
					rglJson.put("SMAIL_REMOTEGATEWAY_MAILADDRESS", rg.SMAIL_REMOTEGATEWAY_MAILADDRESS);
					rglJson.put("SMAIL_REMOTEGATEWAY_SERVER", rg.SMAIL_REMOTEGATEWAY_SERVER);
					rglJson.put("SMAIL_REMOTEGATEWAY_AUTH", rg.SMAIL_REMOTEGATEWAY_AUTH);
					rglJson.put("SMAIL_REMOTEGATEWAY_USERNAME", rg.SMAIL_REMOTEGATEWAY_USERNAME);
					rglJson.put("SMAIL_REMOTEGATEWAY_PASSWORD", rg.SMAIL_REMOTEGATEWAY_PASSWORD);
					rglJson.put("SMAIL_REMOTEGATEWAY_SSL", rg.SMAIL_REMOTEGATEWAY_SSL);
				}
				ja.put(k, rglJson);
			}
			jo.put("total", k);
			jo.put("remoteGatewayList", ja);
			String strRet = jo.toString();
			response.getWriter().write(strRet);
		} catch (Exception e) {}
	}

}
