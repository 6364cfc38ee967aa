package dorvetix.util;

import java.io.File;
import java.io.IOException;
import java.util.Hashtable;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import brataren.client.module.ModuleAdmin;
import brataren.client.module.ModuleList;
import brataren.client.module.BrataRenModule;
import brataren.util.TIConfig;
import brataren.web.EditTIConfig;

import dorvetix.ajax.util.AjaxUtil;
import org.json.JSONArray;
import org.json.JSONObject;
import dorvetix.web.CertAdmin;
import dorvetix.web.MailMain;
import dorvetix.web.MailSession;
import dorvetix.web.WebUtil;

import ixletec.TConfig;

/**
 * AJAX handlers that save and list gateway conditions, certificates,
 * listener ports, IM module settings and the TS client settings.
 */
public class TMConfigUtil {

private static void saveGatewayCondition(HttpServletRequest request, HttpServletResponse response,  TMConfig tmc)
	throws ServletException, IOException
{
	boolean bAjax = true;
	String cond = WebUtil.getParameter(request, bAjax, "cond");
	String condcontent = WebUtil.getParameter(request, bAjax, "condcontent");
	String strSubtype = WebUtil.getParameter(request, bAjax, "strSubtype");
	String org_cond = WebUtil.getParameter(request, bAjax, "org_cond");
	String org_condcontent = WebUtil.getParameter(request, bAjax, "org_condcontent");

	GatewayConditionList gcl = null;
	gcl = tmc.gcl_SENDMAIL;

	if ("save".equals(strSubtype))
	{
		GatewayCondition gc = null;
		// reuse the entry being edited, otherwise create a new one
		gc = gcl.findGatewayCondition(org_cond, org_condcontent);
		if (gc != null)
		{
			gcl.alGatewayCondition.remove(gc);
		}
		else
		{
			gc = new GatewayCondition();
		}
		gc.Cond = cond;
		gc.CondContent = condcontent;
		gcl.alGatewayCondition.add(gc);
	}
	else if ("del".equals(strSubtype))
	{
		gcl.delGatewayCondition(cond, condcontent);
	}
	tmc.save();

	// 返回信息给前台页面
	AjaxUtil.ajaxSuccess(request, response, "info.sesuccess", null);
}

private static void saveNotUseGatewayCondition(HttpServletRequest request, HttpServletResponse response,  TMConfig tmc)
	throws ServletException, IOException
{
	boolean bAjax = true;
	String cond = WebUtil.getParameter(request, bAjax, "cond");
	String condcontent = WebUtil.getParameter(request, bAjax, "condcontent");
	String strSubtype = WebUtil.getParameter(request, bAjax, "strSubtype");
	String org_cond = WebUtil.getParameter(request, bAjax, "org_cond");
	String org_condcontent = WebUtil.getParameter(request, bAjax, "org_condcontent");

	NotUseRemoteGatewayList nurgl = null;
	nurgl = tmc.nurgl_SENDMAIL;

	if ("save".equals(strSubtype))
	{
		NotUseRemoteGateway nurg = null;
		// remove the entry being edited
		nurg = nurgl.findNotUseRemoteGateway(org_cond, org_condcontent);
		if (nurg != null)
		{
			nurgl.alNotUseRemoteGateway.remove(nurg);
		}
		else
		{
			nurg = new NotUseRemoteGateway();
		}
		// also drop an existing entry with the new condition so it is not listed twice
		nurg = tmc.nurgl_SENDMAIL.findNotUseRemoteGateway(cond, condcontent);
		if (nurg != null)
		{
			tmc.nurgl_SENDMAIL.alNotUseRemoteGateway.remove(nurg);
		}
		else
		{
			nurg = new NotUseRemoteGateway();
		}
		nurg.Cond = cond;
		nurg.CondContent = condcontent;
		nurgl.alNotUseRemoteGateway.add(nurg);
	}
	else if ("del".equals(strSubtype))
	{
		nurgl.delNotUseRemoteGateway(cond, condcontent);
	}
	tmc.save();

	// 返回信息给前台页面
	AjaxUtil.ajaxSuccess(request, response, "info.sesuccess", null);
}


	
private static void saveSysCert(HttpServletRequest request, HttpServletResponse response,  TMConfig tmc)
	throws ServletException, IOException
{
	WebUtil.getms(request, response);
	boolean bAjax = true;
	String strSubtype = WebUtil.getParameter(request, bAjax, "_subtype");
	String domain = WebUtil.getParameter(request, bAjax, "domain");

	CertList cl = CertAdmin.getCertList();

	if (strSubtype.equals("savecert"))
	{
		Cert tempCert = cl.find(domain);
		String PrivateKeyLen = WebUtil.getParameter(request, bAjax, "PrivateKeyLen");
		String days = WebUtil.getParameter(request, bAjax, "days");
		String countryName = WebUtil.getParameter(request, bAjax, "countryName");
		String stateOrProvinceName = WebUtil.getParameter(request, bAjax, "stateOrProvinceName");
		String localityName = WebUtil.getParameter(request, bAjax, "localityName");
		String organizationName = WebUtil.getParameter(request, bAjax, "organizationName");
		String organizationalUnitName = WebUtil.getParameter(request, bAjax, "organizationalUnitName");
		if (tempCert == null)
		{
			tempCert = new Cert();
		}
		else
		{
			cl.del(domain);
			cl.save();	
		}
		tempCert.commonName = domain;
		tempCert.DomainName = domain;
		tempCert.x509pem = domain + ".pem";
		try {
			tempCert.days = Integer.parseInt(days);
		}
		catch (Exception  e) {
			tempCert.days = 365;
		}
		try {
			tempCert.PrivateKeyLen = Integer.parseInt(PrivateKeyLen);
		}
		catch (Exception  e) {
			tempCert.PrivateKeyLen = 1024;
		}

		tempCert.countryName = countryName;
		tempCert.localityName = localityName;
		tempCert.stateOrProvinceName = stateOrProvinceName;
		tempCert.organizationName = organizationName;
		tempCert.organizationalUnitName = organizationalUnitName;
		try 
		{
			CertManager cm = new CertManager();
			String certpath = MailMain.s_config.getMailServerPath() + SysConts.FILE_SEPARATOR + "conf" + SysConts.FILE_SEPARATOR + "cert";
			String certfile = certpath + SysConts.FILE_SEPARATOR + tempCert.x509pem;
			if (!isInsideFolder(new File(certpath), new File(certfile)))
			{
				throw new IOException("invalid certificate file name");
			}
			{
				// 先删除旧的证书文件
			File f = new File (certfile);
			if (f.exists() )
				f.delete();
			}
			int iRet = cm.CreateCert(certfile,   MailMain.s_config.getCertManagerLog(), tempCert);
			if (iRet != 0)
			{
				// 失败，则再来一次
			{
				// 先删除生成失败的证书文件
			File f = new File (certfile);
			f.delete();
			}
				cm.CreateCert(certfile,   MailMain.s_config.getCertManagerLog(), tempCert);
			}
			cl.alCert.add(tempCert);
		}
		catch (Exception  e) 
		{
		}
	}
	else if (strSubtype.equals("del"))
	{ 
		cl.del(domain);
	}
	cl.save();

	// 返回信息给前台页面
	AjaxUtil.ajaxSuccess(request, response, "info.sesuccess", null);
}


	

private static boolean isInsideFolder(File base, File f) throws IOException
{
	String basePath = base.getCanonicalPath();
	String filePath = f.getCanonicalPath();
	String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
	return filePath.startsWith(prefix);
}

private static void delPortConf(HttpServletRequest request, HttpServletResponse response,  TMConfig tmc)
	throws ServletException, IOException
{
	boolean bAjax = true;
	String listenertype = WebUtil.getParameter(request, bAjax, "listenertype");
	String ip = WebUtil.getParameter(request, bAjax, "ip");
	String port = WebUtil.getParameter(request, bAjax, "port");
	port = port.equals("") ? "0" : port;
	WebUtil.getParameter(request, bAjax, "op_flag");

	ListenerList ll = null;
	TConfig tc = null;

	if (listenertype.equals("SMTP"))
	{
		ll = tmc.ll_SMTP;
		tc = tmc;
	}
	else if (listenertype.equals("POP3"))
	{
		ll = tmc.ll_POP3;
		tc = tmc;
	}
	else if (listenertype.equals("IMAP4"))
	{
		ll = tmc.ll_IMAP4;
		tc = tmc;
	}
	else if (listenertype.equals("XMPP_C2S"))
	{
		TIConfig timc = EditTIConfig.getTIConfig();
		ll = timc.ll_XMPP_C2S;
		tc = timc;
	}
	else if (listenertype.equals("TSSERVER"))
	{
		ll = tmc.ll_TSSERVER;
		tc = tmc;
	}
	else if (listenertype.equals("TRSERVER"))
	{
		ll = tmc.ll_TRSERVER;
		tc = tmc;
	}
	else if (listenertype.equals("TRANSPROXY"))
	{
		TIConfig timc = EditTIConfig.getTIConfig();
		ll = timc.ll_TRANSPROXY;
		tc = timc;
	}
	else if (listenertype.equals("BICALL"))
	{
		TIConfig timc = EditTIConfig.getTIConfig();
		ll = timc.ll_BICALL;
		tc = timc;
	}

	ll.delListener(ip,  Integer.parseInt(port));
	tc.save();

	// 返回信息给前台页面
	AjaxUtil.ajaxSuccess(request, response, "info.sesuccess", null);
}

private static void getPortList(HttpServletRequest request, HttpServletResponse response,  TMConfig tmc)
	throws ServletException, IOException
{
	MailSession ms = WebUtil.getms(request, response);
	boolean bAjax = true;
	String listenertype = WebUtil.getParameter(request, bAjax, "listenertype");
		
	ListenerList ll = null;
	TConfig tc = null;

	if (listenertype.equals("SMTP"))
	{
		ll = tmc.ll_SMTP;
		tc = tmc;
	}
	else if (listenertype.equals("POP3"))
	{
		ll = tmc.ll_POP3;
		tc = tmc;
	}
	else if (listenertype.equals("IMAP4"))
	{
		ll = tmc.ll_IMAP4;
		tc = tmc;
	}
	else if (listenertype.equals("XMPP_C2S"))
	{
		TIConfig timc = EditTIConfig.getTIConfig();
		ll = timc.ll_XMPP_C2S;
		tc = timc;
	}
	else if (listenertype.equals("TSSERVER"))
	{
		ll = tmc.ll_TSSERVER;
		tc = tmc;
	}
	else if (listenertype.equals("TRSERVER"))
	{
		ll = tmc.ll_TRSERVER;
		tc = tmc;
	}
	else if (listenertype.equals("TRANSPROXY"))
	{
		TIConfig timc = EditTIConfig.getTIConfig();
		ll = timc.ll_TRANSPROXY;
		tc = timc;
	}
	else if (listenertype.equals("BICALL"))
	{
		TIConfig timc = EditTIConfig.getTIConfig();
		ll = timc.ll_BICALL;
		tc = timc;
	}
	
	Listener tempListener = null;
	int k=0;
	
	JSONObject jo = new JSONObject();
	JSONArray ja = new JSONArray();
	JSONObject portJson = null;
	try	
	{
	 	jo.put("ret_code", 0);		
	    	for (k=0;k<ll.alListener.size();k++) {
			tempListener = (Listener)ll.alListener.get(k);
			portJson = new JSONObject();				
			if (tempListener.ip.equals("all"))
		    		portJson.put("ipdesc", ms.resource.getString("listener.allip"));
			else 
				portJson.put("ipdesc", tempListener.ip);
			portJson.put("ip", tempListener.ip);
			portJson.put("port", tempListener.port);
			portJson.put("org_ip", tempListener.ip);
			portJson.put("org_port", tempListener.port);
			portJson.put("ssl", tempListener.ssl);
			if ( tempListener.ssl )
				portJson.put("ssldesc", ms.resource.getString("common.yes"));
			else
				portJson.put("ssldesc", ms.resource.getString("common.no"));
			
	        	ja.put(k, portJson);
	    	}
		jo.put("total", k);	// 总数
		jo.put("portList", ja);
		
		String strRet = jo.toString();
		response.getWriter().write(strRet);
	}catch (Exception ex){
	}
}

private static void getGatewayList(HttpServletRequest request, HttpServletResponse response,  TMConfig tmc)
	throws ServletException, IOException
{
	MailSession ms = WebUtil.getms(request, response);	
     boolean bAjax = true;
	WebUtil.getParameter(request, bAjax, "listenertype");		

	GatewayList gl = null;
	gl = tmc.gl_SMTP;

	Gateway tempGateway = null;
	int k=0;

	JSONObject jo = new JSONObject();
	JSONArray ja = new JSONArray();
	JSONObject glJson = null;
	try	
	{
	 	jo.put("ret_code", 0);		
	    	for (k=0;k<gl.alGateway.size();k++) {
			tempGateway = (Gateway)gl.alGateway.get(k);
			glJson = new JSONObject();	
			glJson.put("gatewayid", tempGateway.Cond + "_" + tempGateway.CondContent);
			glJson.put("cond", tempGateway.Cond);
			glJson.put("conddesc", ms.resource.getString("gateway.cond." + tempGateway.Cond));
			glJson.put("condcontent", tempGateway.CondContent);
			glJson.put("org_cond", tempGateway.Cond);
			glJson.put("org_condcontent", tempGateway.CondContent);
			glJson.put("forward", tempGateway.Forward);
			glJson.put("replacesender", tempGateway.ReplaceSender);
			glJson.put("replacercpt", tempGateway.ReplaceRcpt);
			glJson.put("needauth", tempGateway.NeedAuth);
			glJson.put("inner", tempGateway.Inner);
			glJson.put("authtype", tempGateway.AuthType);
			
	        	ja.put(k, glJson);
	    	}
		jo.put("total", k);	// 总数
		jo.put("gatewayList", ja);
		
		String strRet = jo.toString();
		response.getWriter().write(strRet);
	}catch (Exception ex){
	}
}


private static void getUseGatewayCondList(HttpServletRequest request, HttpServletResponse response,  TMConfig tmc)
	throws ServletException, IOException
{
	MailSession ms = WebUtil.getms(request, response);	
      boolean bAjax = true;
	WebUtil.getParameter(request, bAjax, "listenertype");		

	AllowRelayList ar = null;
	ar = tmc.ar_SMTP;

	AllowRelay tempAllowRelay = null;
	int k=0;
	
	JSONObject jo = new JSONObject();
	JSONArray ja = new JSONArray();
	JSONObject arJson = null;
	try	
	{
	 	jo.put("ret_code", 0);		
	    	for (k=0;k<ar.alAllowRelay.size();k++) {
			tempAllowRelay = (AllowRelay)ar.alAllowRelay.get(k);
			arJson = new JSONObject();	
			arJson.put("cond", tempAllowRelay.Cond);
			arJson.put("conddesc", ms.resource.getString("gateway.cond." + tempAllowRelay.Cond));	
			arJson.put("condcontent", tempAllowRelay.CondContent);
			arJson.put("org_cond", tempAllowRelay.Cond);
			arJson.put("org_condcontent", tempAllowRelay.CondContent);
	        	ja.put(k, arJson);
	    	}
		jo.put("total", k);	// 总数
		jo.put("useGatewayCondList", ja);
		
		String strRet = jo.toString();
		response.getWriter().write(strRet);
	}catch (Exception ex){
	}
}

private static void getNotUseGatewayCondList(HttpServletRequest request, HttpServletResponse response,  TMConfig tmc)
	throws ServletException, IOException
{
	MailSession ms = WebUtil.getms(request, response);
	boolean bAjax = true;
	WebUtil.getParameter(request, bAjax, "listenertype");		

	GatewayList gl = null;
	gl = tmc.gl_SMTP_except;

	Gateway tempGateway = null;
	int k=0;
	
	JSONObject jo = new JSONObject();
	JSONArray ja = new JSONArray();
	JSONObject gl_SMTP_exceptJson = null;
	try	
	{
	 	jo.put("ret_code", 0);		
	    	for (k=0;k<gl.alGateway.size();k++) {
			tempGateway = (Gateway)gl.alGateway.get(k);
			gl_SMTP_exceptJson = new JSONObject();		
			gl_SMTP_exceptJson.put("cond", tempGateway.Cond);
			gl_SMTP_exceptJson.put("conddesc", ms.resource.getString("gateway.cond." + tempGateway.Cond));
			gl_SMTP_exceptJson.put("condcontent", tempGateway.CondContent);
			gl_SMTP_exceptJson.put("org_cond", tempGateway.Cond);
			gl_SMTP_exceptJson.put("org_condcontent", tempGateway.CondContent);
	        	ja.put(k, gl_SMTP_exceptJson);
	    	}
		jo.put("total", k);	// 总数
		jo.put("notUseGatewayCondList", ja);
		
		String strRet = jo.toString();
		response.getWriter().write(strRet);
	}catch (Exception ex){
	}
}

private static void saveGatewayCondConf(HttpServletRequest request, HttpServletResponse response,  TMConfig tmc)
	throws ServletException, IOException
{
    boolean bAjax = true;
	String op_flag = WebUtil.getParameter(request, bAjax, "op_flag");
	String cond = WebUtil.getParameter(request, bAjax, "cond"); 
	String condcontent = WebUtil.getParameter(request, bAjax, "condcontent");
	String gatewayid = WebUtil.getParameter(request, bAjax, "gatewayid");

	GatewayList gl = null;

	if ("delExcept".equals(op_flag))
	{
	    	gl = tmc.gl_SMTP_except;
		gl.delGateway(cond, condcontent);
	}	
	else if ("del".equals(op_flag))
	{
	    	gl = tmc.gl_SMTP;
		gl.delGateway(cond, condcontent);
		
	}	
	else if ("delAllowRelay".equals(op_flag))
	{
	    	AllowRelayList ar = tmc.ar_SMTP;
		ar.delAllowRelay(cond, condcontent);
	}
	else if ("moveup".equals(op_flag))
	{
	    	gl = tmc.gl_SMTP;
		gl.moveId(gatewayid, -1);
	}	
	else if ("movedown".equals(op_flag))
	{
	    	gl = tmc.gl_SMTP;
		gl.moveId(gatewayid, 1);
	}	

	tmc.save();

	// 返回信息给前台页面
	AjaxUtil.ajaxSuccess(request, response, "info.sesuccess", null);
}

private static void saveIMModuleConf(HttpServletRequest request, HttpServletResponse response,  TMConfig tmc)
	throws ServletException, IOException
{
	boolean bAjax = true;
	String op_flag = WebUtil.getParameter(request, bAjax, "op_flag");
	String moduleid = WebUtil.getParameter(request, bAjax, "moduleid"); 

	ModuleList ml = ModuleAdmin.getModuleList();
	BrataRenModule tempModule = ml.findId(moduleid);

	if (("del".equals(op_flag)) ) 
	{
		if ( tempModule != null )
		{
			ml.m_alModule.remove(tempModule);
		}
	}
      else if ("moveup".equals(op_flag)) 
	{
		ml.moveId(moduleid, -1);
      }
      else if ("movedown".equals(op_flag)) 
	{
		ml.moveId(moduleid, 1);
      }
	ml.save();

	// 返回信息给前台页面
	AjaxUtil.ajaxSuccess(request, response, "info.sesuccess", null);
}

private static void getSysCertList(HttpServletRequest request, HttpServletResponse response,  TMConfig tmc)
	throws ServletException, IOException
{
    MailSession ms = WebUtil.getms(request, response);
    if (ms == null) {
        // 用户未登录, 返回错误信息给前台
        AjaxUtil.ajaxFail(request, response, "info.nologin", null);
        return;
    }
	
    boolean bAjax = true;
    WebUtil.getParameter(request, bAjax, "subtype");
    WebUtil.getParameter(request, bAjax, "domain");
    CertList cl = CertAdmin.getCertList();
	
    Cert tempCert = null;
	
    JSONObject jsonObj = new JSONObject();
    JSONArray ja = new JSONArray();
    JSONObject jsonCert = null;
    try 
    {
		jsonObj.put("ret_code", 0);
		int iCount = 0;
		for( int k = 0; k < cl.alCert.size(); k++)
		{
			tempCert = (Cert)cl.alCert.get(k);
			jsonCert = new JSONObject();				
			jsonCert.put("domain",tempCert.DomainName);
			jsonCert.put("x509pem",tempCert.x509pem);
			jsonCert.put("DomainName",tempCert.DomainName);
			jsonCert.put("PrivateKeyLen",tempCert.PrivateKeyLen);
			jsonCert.put("days",tempCert.days);
			jsonCert.put("certtime",tempCert.notBeforeString + " - " + tempCert.notAfterString);
			jsonCert.put("countryName",tempCert.countryName);
			jsonCert.put("stateOrProvinceName", tempCert.stateOrProvinceName);
			jsonCert.put("localityName",tempCert.localityName);
			jsonCert.put("organizationName",tempCert.organizationName);
			jsonCert.put("organizationalUnitName", tempCert.organizationalUnitName);

			ja.put(iCount, jsonCert);
			iCount++;
		 }
		jsonObj.put("total", iCount);
		jsonObj.put("certList", ja);
		String strRet = jsonObj.toString();
		response.getWriter().write(strRet);

	}
       catch (Exception ex) 
       {
		ex.printStackTrace();
       }
}

private static void getTSClientConf(HttpServletRequest request, HttpServletResponse response,  TMConfig tmc)	
	throws ServletException, IOException{
	JSONObject jo = new JSONObject();
       try {
	       	JSONArray ja = new JSONArray();
		jo = new JSONObject();
		jo.put("TSCLIENT_TYPE", tmc.TSCLIENT_TYPE);
		jo.put("TSCLIENT_SERVER_IP", tmc.TSCLIENT_SERVER_IP);
		jo.put("TSCLIENT_SERVER_PORT", tmc.TSCLIENT_SERVER_PORT);
		jo.put("TSCLIENT_SERVER_TIMEOUT", tmc.TSCLIENT_SERVER_TIMEOUT);
		jo.put("TSCLIENT_THREAD_NUM", tmc.TSCLIENT_THREAD_NUM);
		jo.put("TSCLIENT_USERNAME", tmc.TSCLIENT_USERNAME);
		jo.put("TSCLIENT_PASSWORD", tmc.TSCLIENT_PASSWORD);
		Hashtable hsValues = new Hashtable();
            hsValues.put("TSClientConf", jo);
		AjaxUtil.ajaxSuccess(request, response, null, null, hsValues);

	}catch(Exception e){	
		
	}
}



}
