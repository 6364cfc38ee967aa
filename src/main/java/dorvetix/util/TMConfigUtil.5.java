package dorvetix.util;

import java.io.File;
import java.io.FileInputStream;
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
import dorvetix.web.MailSession;
import dorvetix.web.MultipartRequest;
import dorvetix.web.WebUtil;

public class TMConfigUtil {

    private static void getRemoteGateway(HttpServletRequest request, HttpServletResponse response, TMConfig tmc) throws ServletException, IOException {
        boolean bAjax = true;
        String SMAIL_REMOTEGATEWAY_MAILADDRESS = WebUtil.getParameter(request, bAjax, "SMAIL_REMOTEGATEWAY_MAILADDRESS");
        RemoteGatewayList rgl = null;
        rgl = tmc.rgl_SENDMAIL;
        RemoteGateway rg = rgl.findRemoteGateway(SMAIL_REMOTEGATEWAY_MAILADDRESS);
        int k = 0;
        JSONObject jo = new JSONObject();
        try {
            jo.put("ret_code", 0);
            JSONArray ja = new JSONArray();
            if (rg != null) {
                jo = new JSONObject();
                jo.put("SMAIL_REMOTEGATEWAY_MAILADDRESS", rg.SMAIL_REMOTEGATEWAY_MAILADDRESS);
                jo.put("SMAIL_REMOTEGATEWAY_SERVER", rg.SMAIL_REMOTEGATEWAY_SERVER);
                jo.put("SMAIL_REMOTEGATEWAY_AUTH", rg.SMAIL_REMOTEGATEWAY_AUTH);
                jo.put("SMAIL_REMOTEGATEWAY_USERNAME", rg.SMAIL_REMOTEGATEWAY_USERNAME);
                jo.put("SMAIL_REMOTEGATEWAY_PASSWORD", rg.SMAIL_REMOTEGATEWAY_PASSWORD);
                jo.put("SMAIL_REMOTEGATEWAY_SSL", rg.SMAIL_REMOTEGATEWAY_SSL);
            }
            Hashtable hsValues = new Hashtable();
            hsValues.put("remoteGateway", jo);
            AjaxUtil.ajaxSuccess(request, response, null, null, hsValues);
        } catch (Exception e) {
        }
    }

    private static void getTcpServer(HttpServletRequest request, HttpServletResponse response, TMConfig tmc) throws ServletException, IOException {
        JSONObject jo = new JSONObject();
        try {
            JSONArray ja = new JSONArray();
            jo = new JSONObject();
            jo.put("TCPSERVER_ENABLE", tmc.TCPSERVER_ENABLE);
            jo.put("TCPSERVER_IP", tmc.TCPSERVER_IP);
            jo.put("TCPSERVER_PORT", tmc.TCPSERVER_PORT);
            jo.put("TCPSERVER_MAX_THREADS", tmc.TCPSERVER_MAX_THREADS);
            jo.put("TCPSERVER_CLIENT_MAX_THREADS", tmc.TCPSERVER_CLIENT_MAX_THREADS);
            jo.put("TCPSERVER_TIMEOUT", tmc.TCPSERVER_TIMEOUT);
            jo.put("TCPSERVER_ALLOW_IP", tmc.TCPSERVER_ALLOW_IP);
            Hashtable hsValues = new Hashtable();
            hsValues.put("tcpServerConf", jo);
            AjaxUtil.ajaxSuccess(request, response, null, null, hsValues);
        } catch (Exception e) {
        }
    }

    private static void getXmppConf(HttpServletRequest request, HttpServletResponse response, TMConfig tmcc) throws ServletException, IOException {
        TIConfig tmc = EditTIConfig.getTIConfig();
        JSONObject jo = new JSONObject();
        try {
            JSONArray ja = new JSONArray();
            jo = new JSONObject();
            jo.put("XMPP_C2S_ENABLE", tmc.XMPP_C2S_ENABLE);
            jo.put("XMPP_C2S_MAX_THREADS_PRE", tmc.XMPP_C2S_MAX_THREADS_PRE);
            jo.put("XMPP_C2S_MAX_SEND_THREADS", tmc.XMPP_C2S_MAX_SEND_THREADS);
            jo.put("XMPP_C2S_SOCKETLIST_GROUP", tmc.XMPP_C2S_SOCKETLIST_GROUP);
            jo.put("XMPP_C2S_MAX_THREADS", tmc.XMPP_C2S_MAX_THREADS);
            jo.put("XMPP_C2S_LISTEN_SIZE", tmc.XMPP_C2S_LISTEN_SIZE);
            jo.put("XMPP_C2S_MAX_XML_ERROR_TIMES", tmc.XMPP_C2S_MAX_XML_ERROR_TIMES);
            jo.put("XMPP_C2S_TIMEOUT", tmc.XMPP_C2S_TIMEOUT);
            jo.put("XMPP_C2S_SESSION_TIMEOUT", tmc.XMPP_C2S_SESSION_TIMEOUT);
            jo.put("XMPP_C2S_LOG_SESSION", tmc.XMPP_C2S_LOG_SESSION);
            jo.put("XMPP_C2S_LOG_MESSAGE", tmc.XMPP_C2S_LOG_MESSAGE);
            jo.put("XMPP_C2S_ENABLE_MESSAGEQUEUE", tmc.XMPP_C2S_ENABLE_MESSAGEQUEUE);
            jo.put("XMPP_C2S_SHOW_NOTDEPTMENTUSERS", tmc.XMPP_C2S_SHOW_NOTDEPTMENTUSERS);
            jo.put("XMPP_C2S_SHOW_NOTENABLEXMPPP", tmc.XMPP_C2S_SHOW_NOTENABLEXMPPP);
            jo.put("XMPP_C2S_LOAD_DEPARTMENT_USER_IFNEED", tmc.XMPP_C2S_LOAD_DEPARTMENT_USER_IFNEED);
            jo.put("XMPP_C2S_ONLYSHOW_BELONGTODEPARTMENT", tmc.XMPP_C2S_ONLYSHOW_BELONGTODEPARTMENT);
            jo.put("XMPP_C2S_BULLETIN_URL", tmc.XMPP_C2S_BULLETIN_URL);
            jo.put("XMPP_C2S_BULLETIN_ENABLE_CAS", tmc.XMPP_C2S_BULLETIN_ENABLE_CAS);
            jo.put("XMPP_VIDEOSERVER", tmc.XMPP_VIDEOSERVER);
            jo.put("XMPP_VIDEOSERVER_PORT", new Integer(tmc.XMPP_VIDEOSERVER_PORT));
            jo.put("XMPP_AUDEOSERVER", tmc.XMPP_AUDEOSERVER);
            jo.put("XMPP_AUDEOSERVER_PORT", new Integer(tmc.XMPP_AUDEOSERVER_PORT));
            jo.put("XMPP_NEWEST_CLIENT_VERSION", tmc.XMPP_NEWEST_CLIENT_VERSION);
            jo.put("XMPP_CLIENT_UPDATE_URL", tmc.XMPP_CLIENT_UPDATE_URL);
            Hashtable hsValues = new Hashtable();
            hsValues.put("xmppConf", jo);
            AjaxUtil.ajaxSuccess(request, response, null, null, hsValues);
        } catch (Exception e) {
        }
    }

    private static void getTransProxyConf(HttpServletRequest request, HttpServletResponse response, TMConfig tmcc) throws ServletException, IOException {
        TIConfig tmc = EditTIConfig.getTIConfig();
        JSONObject jo = new JSONObject();
        try {
            JSONArray ja = new JSONArray();
            jo = new JSONObject();
            jo.put("TRANSPROXY_ENABLE", tmc.TRANSPROXY_ENABLE);
            jo.put("TRANSPROXY_MAX_THREADS", tmc.TRANSPROXY_MAX_THREADS);
            jo.put("TRANSPROXY_LISTEN_SIZE", tmc.TRANSPROXY_LISTEN_SIZE);
            jo.put("TRANSPROXY_TIMEOUT", tmc.TRANSPROXY_TIMEOUT);
            jo.put("TRANSPROXY_SESSION_TIMEOUT", tmc.TRANSPROXY_SESSION_TIMEOUT);
            Hashtable hsValues = new Hashtable();
            hsValues.put("transProxyConf", jo);
            AjaxUtil.ajaxSuccess(request, response, null, null, hsValues);
        } catch (Exception e) {
        }
    }

    private static void getBiCallConf(HttpServletRequest request, HttpServletResponse response, TMConfig tmcc) throws ServletException, IOException {
        TIConfig tmc = EditTIConfig.getTIConfig();
        JSONObject jo = new JSONObject();
        try {
            JSONArray ja = new JSONArray();
            jo = new JSONObject();
            jo.put("BICALL_ENABLE", tmc.BICALL_ENABLE);
            jo.put("BICALL_MAX_THREADS", tmc.BICALL_MAX_THREADS);
            jo.put("BICALL_LISTEN_SIZE", tmc.BICALL_LISTEN_SIZE);
            jo.put("BICALL_TIMEOUT", tmc.BICALL_TIMEOUT);
            jo.put("BICALL_SESSION_TIMEOUT", tmc.BICALL_SESSION_TIMEOUT);
            Hashtable hsValues = new Hashtable();
            hsValues.put("biCallConf", jo);
            AjaxUtil.ajaxSuccess(request, response, null, null, hsValues);
        } catch (Exception e) {
        }
    }

    private static void getArchiveServerConf(HttpServletRequest request, HttpServletResponse response, TMConfig tmc) throws ServletException, IOException {
        JSONObject jo = new JSONObject();
        try {
            JSONArray ja = new JSONArray();
            jo = new JSONObject();
            jo.put("ARCHIVE_ENABLE", tmc.ARCHIVE_ENABLE);
            jo.put("ARCHIVE_RELAY_ENABLE", tmc.ARCHIVE_RELAY_ENABLE);
            jo.put("ARCHIVE_PATH", tmc.ARCHIVE_PATH);
            jo.put("ARCHIVE_FILE_SIZE", tmc.ARCHIVE_FILE_SIZE);
            jo.put("ARCHIVE_INDEX_INTERVAL", tmc.ARCHIVE_INDEX_INTERVAL);
            Hashtable hsValues = new Hashtable();
            hsValues.put("archiveServerConf", jo);
            AjaxUtil.ajaxSuccess(request, response, null, null, hsValues);
        } catch (Exception e) {
        }
    }

    private static void getIMModuleList(HttpServletRequest request, HttpServletResponse response, TMConfig tmc) throws ServletException, IOException {
        MailSession ms = WebUtil.getms(request, response);
        ModuleList ml = brataren.client.module.ModuleAdmin.getModuleList();
        brataren.client.module.BrataRenModule tempModule = null;
        int k = 0;
        JSONObject jo = new JSONObject();
        JSONArray ja = new JSONArray();
        JSONObject immlJson = null;
        try {
            jo.put("ret_code", 0);
            for (k = 0; k < ml.m_alModule.size(); k++) {
                tempModule = (brataren.client.module.BrataRenModule) ml.m_alModule.get(k);
                immlJson = new JSONObject();
                immlJson.put("id", tempModule.m_id);
                immlJson.put("org_moduleid", tempModule.m_id);
                immlJson.put("name", tempModule.m_name);
                if (tempModule.m_enable) {
                    immlJson.put("enabledesc", ms.resource.getString("common.active"));
                } else {
                    immlJson.put("enabledesc", ms.resource.getString("common.inactive"));
                }
                immlJson.put("enable", tempModule.m_enable);
                immlJson.put("desc", tempModule.m_desc);
                immlJson.put("modifytime", Util.getDateFromLong_str(tempModule.m_lModifyTime));
                immlJson.put("cas", tempModule.m_cas);
                immlJson.put("url", tempModule.m_url);
                immlJson.put("icon", tempModule.m_icon);
                ja.put(k, immlJson);
            }
            jo.put("total", k);
            jo.put("IMModuleList", ja);
            String strRet = jo.toString();
            response.getWriter().write(strRet);
        } catch (Exception e) {
        }
    }

    private static void saveIMModule(HttpServletRequest request, HttpServletResponse response, TMConfig tmc) throws ServletException, IOException {
        boolean bAjax = true;
        String strType = WebUtil.getParameter(request, bAjax, "strSubtype");
        MailSession ms = WebUtil.getms(request, response);
        String module_id = WebUtil.getParameter(request, bAjax, "module_id");
        ModuleList ml = ModuleAdmin.getModuleList();
        if ("save".equals(strType)) {
            String temp_path = ms.getTempPath() + SysConts.FILE_SEPARATOR + "upload";
            try {
                File file = new File(temp_path);
                if (!file.exists() || file.isDirectory()) {
                    file.mkdir();
                }
            } catch (Exception ef) {
                ef.printStackTrace();
            }
            String temp_attpath = temp_path + SysConts.FILE_SEPARATOR;
            File fAttpath = new File(temp_attpath);
            if (!fAttpath.exists()) {
                fAttpath.mkdir();
            }
            try {
                MultipartRequest mreq = new MultipartRequest(request, temp_attpath, 200000L);
                String moduleid = WebUtil.getParameter_M(mreq, bAjax, "org_moduleid");
                String name = WebUtil.getParameter_M(mreq, bAjax, "name");
                String url = WebUtil.getParameter_M(mreq, bAjax, "url");
                String enable = WebUtil.getParameter_M(mreq, bAjax, "enable");
                String cas = WebUtil.getParameter_M(mreq, bAjax, "cas");
                String desc = WebUtil.getParameter_M(mreq, bAjax, "desc");
                String iconfile = mreq.getFilename("icon");
                if (iconfile == null) {
                    iconfile = "";
                }
                boolean bIconNotChange = false;
                if (iconfile.equals("")) {
                    bIconNotChange = true;
                }
                String strB64Icon = "";
                if (iconfile != null && !iconfile.equals("")) {
                    File fileIcon = mreq.getFile("icon");
                    FileInputStream fis = new FileInputStream(fileIcon);
                    byte bsIcon[] = Util.readAll(fis);
                    fis.close();
                    try {
                        Base64Encoder b64Encoder = new Base64Encoder();
                        byte bs64[] = b64Encoder.encode(bsIcon);
                        strB64Icon = new String(bs64);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                brataren.client.module.BrataRenModule tempModule = null;
                if (!moduleid.equals("")) {
                    tempModule = ml.findId(moduleid);
                }
                boolean bNew = false;
                if (tempModule == null) {
                    bNew = true;
                    tempModule = new brataren.client.module.BrataRenModule();
                    tempModule.m_id = Util.getSNO();
                }
                tempModule.m_desc = desc;
                tempModule.m_name = name;
                tempModule.m_url = url;
                tempModule.m_enable = Util.getBool4String(enable);
                tempModule.m_cas = Util.getBool4String(cas);
                if (!bIconNotChange) {
                    tempModule.m_icon = strB64Icon;
                }
                if (bNew) {
                    ml.m_alModule.add(tempModule);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (strType.equals("moveup")) {
            ml.moveId(module_id, 1);
        } else {
            ml.moveId(module_id, -1);
        }
        ml.save();
        AjaxUtil.ajaxSuccess(request, response, "info.sesuccess", null);
    }

    private static void saveRemoteGateway(HttpServletRequest request, HttpServletResponse response, TMConfig tmc) throws ServletException, IOException {
        boolean bAjax = true;
        String SMAIL_REMOTEGATEWAY_MAILADDRESS = WebUtil.getParameter(request, bAjax, "SMAIL_REMOTEGATEWAY_MAILADDRESS");
        String org_SMAIL_REMOTEGATEWAY_MAILADDRESS = WebUtil.getParameter(request, bAjax, "org_SMAIL_REMOTEGATEWAY_MAILADDRESS");
        if (!org_SMAIL_REMOTEGATEWAY_MAILADDRESS.equals("")) {
            SMAIL_REMOTEGATEWAY_MAILADDRESS = org_SMAIL_REMOTEGATEWAY_MAILADDRESS;
        }
        String SMAIL_REMOTEGATEWAY_SERVER = WebUtil.getParameter(request, bAjax, "SMAIL_REMOTEGATEWAY_SERVER");
        String SMAIL_REMOTEGATEWAY_AUTH = WebUtil.getParameter(request, bAjax, "SMAIL_REMOTEGATEWAY_AUTH");
        String SMAIL_REMOTEGATEWAY_USERNAME = WebUtil.getParameter(request, bAjax, "SMAIL_REMOTEGATEWAY_USERNAME");
        String SMAIL_REMOTEGATEWAY_PASSWORD = WebUtil.getParameter(request, bAjax, "SMAIL_REMOTEGATEWAY_PASSWORD");
        String SMAIL_REMOTEGATEWAY_SSL = WebUtil.getParameter(request, bAjax, "SMAIL_REMOTEGATEWAY_SSL");
        String strSubtype = WebUtil.getParameter(request, bAjax, "strSubtype");
        String account = WebUtil.getParameter(request, bAjax, "account");
        RemoteGatewayList rgl = null;
        rgl = tmc.rgl_SENDMAIL;
        if ("save".equals(strSubtype)) {
            RemoteGateway rg = tmc.rgl_SENDMAIL.findRemoteGateway(SMAIL_REMOTEGATEWAY_MAILADDRESS);
            if (rg != null) {
                rg.SMAIL_REMOTEGATEWAY_AUTH = SMAIL_REMOTEGATEWAY_AUTH;
                rg.SMAIL_REMOTEGATEWAY_SERVER = SMAIL_REMOTEGATEWAY_SERVER;
                rg.SMAIL_REMOTEGATEWAY_USERNAME = SMAIL_REMOTEGATEWAY_USERNAME;
                rg.SMAIL_REMOTEGATEWAY_PASSWORD = SMAIL_REMOTEGATEWAY_PASSWORD;
                rg.SMAIL_REMOTEGATEWAY_SSL = Util.getBool4String(SMAIL_REMOTEGATEWAY_SSL);
            } else {
                rg = new RemoteGateway();
                rg.SMAIL_REMOTEGATEWAY_AUTH = SMAIL_REMOTEGATEWAY_AUTH;
                rg.SMAIL_REMOTEGATEWAY_SERVER = SMAIL_REMOTEGATEWAY_SERVER;
                rg.SMAIL_REMOTEGATEWAY_USERNAME = SMAIL_REMOTEGATEWAY_USERNAME;
                rg.SMAIL_REMOTEGATEWAY_PASSWORD = SMAIL_REMOTEGATEWAY_PASSWORD;
                rg.SMAIL_REMOTEGATEWAY_MAILADDRESS = SMAIL_REMOTEGATEWAY_MAILADDRESS;
                rg.SMAIL_REMOTEGATEWAY_SSL = Util.getBool4String(SMAIL_REMOTEGATEWAY_SSL);
                // only a new gateway is appended; an existing one is already in the list
                rgl.alRemoteGateway.add(rg);
            }
        } else if (strSubtype.equals("moveup")) {
            rgl.moveId(account, -1);
        } else if (strSubtype.equals("movedown")) {
            rgl.moveId(account, 1);
        } else if (strSubtype.equals("del")) {
            rgl.delRemoteGateway(account);
        }
        tmc.save();
        AjaxUtil.ajaxSuccess(request, response, "info.sesuccess", null);
    }

    private static void saveSendFailCondition(HttpServletRequest request, HttpServletResponse response, TMConfig tmc) throws ServletException, IOException {
        boolean bAjax = true;
        String name = WebUtil.getParameter(request, bAjax, "name");
        String org_name = WebUtil.getParameter(request, bAjax, "org_name");
        String content = WebUtil.getParameter(request, bAjax, "content");
        String strSubtype = WebUtil.getParameter(request, bAjax, "strSubtype");
        SendFailCondList sfcl = null;
        sfcl = tmc.sfcl_SENDMAIL;
        if ("save".equals(strSubtype)) {
            SendFailCond sfc = null;
            sfc = tmc.sfcl_SENDMAIL.findSendFailCond(name);
            if (sfc != null) {
                sfc.CondContent = content;
            } else {
                sfc = new SendFailCond();
                sfc.Name = name;
                sfc.CondContent = content;
                // only a new condition is appended; an existing one is already in the list
                sfcl.alSendFailCond.add(sfc);
            }
        } else if (strSubtype.equals("del")) {
            sfcl.delSendFailCond(name);
        }
        tmc.save();
        AjaxUtil.ajaxSuccess(request, response, "info.sesuccess", null);
    }

}
