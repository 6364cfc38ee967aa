/*
 * Applies instant-messaging server settings, sent from an admin HTML form or an Ajax call, to the
 * configuration kept in server_im.xml under the mail server path. The save entry point checks the
 * session and the caller's rights. It then loads a fresh TIConfig and dispatches on the "subtype"
 * parameter to one setter, which copies request parameters into that section's fields. Finally it
 * writes the whole configuration back and reports the result. Every parameter goes through
 * getParameter and then Util.formatRequest with the server OS and input charset, and ints and
 * booleans are converted by Util helpers. Fields outside the chosen section keep the values read
 * from the file, while the general setter also pushes the OS engine and log size into static
 * ServerConf state at once.
 */
package brataren.web;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import brataren.util.TIConfig;

import dorvetix.ajax.util.AjaxUtil;
import dorvetix.info.XInfo;
import dorvetix.util.Listener;
import dorvetix.util.SysConts;
import dorvetix.util.TMConfig;
import dorvetix.util.UserAccount;
import dorvetix.util.Util;
import dorvetix.web.MailMain;
import dorvetix.web.MailSession;
import dorvetix.web.ServerConf;
import dorvetix.web.WebUtil;

/**
 * <p/>
 * Title: 系统设置
 * <p/>
 * <p/>
 * Description: 通过HTML页面进行系统设置
 * <p/>
 */

public class EditTIConfig {

    /**
     * Order matters: the session check comes first because the rights check reads ms.userinfo.
     * Then comes the rights check, then the section update, and tmc.save() runs only after the
     * chosen setter has filled its fields. bAjax selects whether failures and success are answered
     * through AjaxUtil or through an XInfo page.
     */
    public static void save(boolean bAjax,
                            HttpServletRequest request,
                            HttpServletResponse response
                            ) throws ServletException, IOException {
        // A null session means no login. The info.nologin page is shown here even when bAjax is
        // true, because the Ajax reply is used only for the rights failure and for success.
        MailSession ms = WebUtil.getms(request, response);
        if (ms == null) {
            XInfo.gotoInfo(null, request, response, "info.nologin", null, 0);
            return;
        }
        // Access is granted to the postmaster root, or to an account of system-admin type. The
        // null test on account comes before isUserType, so a session without an account is refused
        // rather than dereferenced.
        if (!ms.userinfo.isPostmasterRoot() && (ms.userinfo.account == null || !ms.userinfo.account.isUserType(UserAccount.usertype_SYSTEMADMIN))) {
            if(bAjax) AjaxUtil.ajaxFail(request, response, "info.noright", null);
            else XInfo.gotoInfo(ms, request, response, "info.noright", null, 0);
            return;
        }

        // The configuration is re-read from disk on every request, so only the fields written by
        // the chosen setter change and everything else is saved back as it was in the file.
        TIConfig tmc = getTIConfig();

        String strTemp = request.getParameter("subtype");
        // The subtype is normalised the same way as every other parameter before it is compared.
        strTemp = Util.formatRequest(strTemp, MailMain.s_os, SysConts.New_InCharSet);

        // One audit entry is written per save, in Chinese or English depending on
        // ServerConf.i_LOG_LANGUAGE, and it records the requested subtype.
        if (ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE)
            MailMain.s_log.log("0", 2,
                    12001, "更新即时通讯服务("+strTemp+")");
        else
            MailMain.s_log.log("0", 2,
                    12001, "update server ticonfig("+strTemp+")");

        // The comparisons are exact and case-sensitive: "XMPP_C2S" edits a listener entry, while
        // "xmpp" edits the C2S tuning values. A subtype matching no branch sets nothing, but the
        // file is still saved.
        if (strTemp.equals("general")) {
            setGeneralValue(request, response, ms, tmc);
        } else if (strTemp.equals("webmail")) {
            setWebMailValue(request, response, ms, tmc);
        } else if (strTemp.equals("XMPP_C2S")) {
            // The four listener subtypes share one setter and pass their own name as the listener
            // type.
            setListener(request, response, ms, tmc, "XMPP_C2S");
        } else if (strTemp.equals("TRANSPROXY")) {
            setListener(request, response, ms, tmc, "TRANSPROXY");
        } else if (strTemp.equals("BICALL")) {
            setListener(request, response, ms, tmc, "BICALL");
        } else if (strTemp.equals("XMPP_S2S")) {
            setListener(request, response, ms, tmc, "XMPP_S2S");
        } else if (strTemp.equals("CTRL")) {
            setCTRLValue(request, response, ms, tmc);
        }
        else if(strTemp.equals("AUTHCENTER")) {
        	// nothing to set here
        }
        else if (strTemp.equals("xmpp")) {
            setXMPPValue(request, response, ms, tmc);
        } else if (strTemp.equals("transproxy")) {
            setTRANSPROXY(request, response, ms, tmc);
        } else if (strTemp.equals("bicall")) {
            setBICALL(request, response, ms, tmc);
        }
        else if (strTemp.equals("PUSHCLIENT1")) {
            setPUSHCLIENT1(request, response, ms, tmc);
        }

        // This writes back the entire loaded configuration, including for AUTHCENTER and unmatched
        // subtypes, where no field was changed.
        tmc.save();

        // The success reply uses the same transport as the rights-failure reply, chosen by bAjax.
        if(bAjax) AjaxUtil.ajaxSuccess(request, response, "info.sesuccess", null);
      else XInfo.gotoInfo(ms, request, response, "info.sssuccess", null, 0);
    }


    /**
     * 供即时通讯使用的用来设置webmail的服务
     *
     * @param request
     * @param response
     * @throws ServletException
     * @throws IOException
     */
  public static void DorveTixSetWebMailForIM(HttpServletRequest request,
                          HttpServletResponse response) throws ServletException, IOException {
    // Only a logged-in session is required here; the admin-type test and the audit log entry in
    // save are not repeated. No response is written on success.
    MailSession ms = WebUtil.getms(request, response);
    if (ms == null) {
      XInfo.gotoInfo(null, request, response, "info.nologin", null, 0);
      return;
    }

    TIConfig tmc = getTIConfig();

    // Only the three webmail fields change before the file is rewritten.
    setWebMailValue(request, response, ms, tmc);

    tmc.save();
  }

  /**
     * 设置Listener
     * @param request
     * @param response
     * @param ms
     * @param tmc
     * @param listenerType
     */
    public static void setListener(HttpServletRequest request,
                            HttpServletResponse response,
                            MailSession ms,
                            TIConfig tmc, String listenerType) throws ServletException, IOException{
        Listener tempLie = null;
        String org_ip = request.getParameter("org_ip");
        org_ip = Util.formatRequest(org_ip, MailMain.s_os, SysConts.New_InCharSet);
        String org_port = request.getParameter("org_port");
        org_port = Util.formatRequest(org_port, MailMain.s_os, SysConts.New_InCharSet);
        // The original port is converted to int because findListener matches on the numeric port.
        int iOrgPort = Util.getInt4String(org_port);
        String ip = request.getParameter("ip");
        ip = Util.formatRequest(ip, MailMain.s_os, SysConts.New_InCharSet);
        String port = request.getParameter("port");
        port = Util.formatRequest(port, MailMain.s_os, SysConts.New_InCharSet);
        int iPort = Util.getInt4String(port);
        String ssl = request.getParameter("ssl");
        ssl = Util.formatRequest(ssl, MailMain.s_os, SysConts.New_InCharSet);
        boolean bSsl = Util.getBool4String(ssl);
        // Each branch searches only its own listener list, so the same address may appear in lists
        // of different types.
        if(listenerType.equals("XMPP_C2S")){
            tempLie = tmc.ll_XMPP_C2S.findListener(org_ip, iOrgPort);
            if (tempLie != null) {
                //remove it, it will be add later
                tmc.ll_XMPP_C2S.alListener.remove(tempLie);
            } else {
                tempLie = new Listener();
            }
        }else if(listenerType.equals("TRANSPROXY")){
            tempLie = tmc.ll_TRANSPROXY.findListener(org_ip, iOrgPort);
            if (tempLie != null) {
                //remove it, it will be add later
                tmc.ll_TRANSPROXY.alListener.remove(tempLie);
            } else {
                tempLie = new Listener();
            }
        }else if(listenerType.equals("BICALL")){
            tempLie = tmc.ll_BICALL.findListener(org_ip, iOrgPort);
            if (tempLie != null) {
                //remove it, it will be add later
                tmc.ll_BICALL.alListener.remove(tempLie);
            } else {
                tempLie = new Listener();
            }
        }

        // The new address is assigned only after the lookup, so the search above still uses the
        // old one.
        tempLie.ip = ip;
        tempLie.port = iPort;
        tempLie.ssl = bSsl;

        // The second dispatch on listenerType must list the same types as the first, so the entry
        // goes back into the list it was taken from.
        if(listenerType.equals("XMPP_C2S")){
            tmc.ll_XMPP_C2S.alListener.add(tempLie);
        }else if(listenerType.equals("TRANSPROXY")){
            tmc.ll_TRANSPROXY.alListener.add(tempLie);
        }else if(listenerType.equals("BICALL")){
            tmc.ll_BICALL.alListener.add(tempLie);
        }

    }

  /**
     * 设置普通设置
     *
     * @param request
     * @param response
     * @param ms
     * @param tmc
     * @throws ServletException
     * @throws IOException
     */
    public static void setGeneralValue(HttpServletRequest request,
                                HttpServletResponse response,
                                MailSession ms,
                                TIConfig tmc) throws ServletException, IOException {

        // Each parameter is read, normalised and stored in turn; the string fields are stored as
        // copies made with new String.
        String strTemp = request.getParameter("USER_AUTH_TYPE");
        strTemp = Util.formatRequest(strTemp, MailMain.s_os, SysConts.New_InCharSet);
        tmc.USER_AUTH_TYPE = new String(strTemp);
        strTemp = request.getParameter("LOG_LEVEL");
        strTemp = Util.formatRequest(strTemp, MailMain.s_os, SysConts.New_InCharSet);
        tmc.LOG_LEVEL = new String(strTemp);
        strTemp = request.getParameter("SYS_TEMP_PATH");
        strTemp = Util.formatRequest(strTemp, MailMain.s_os, SysConts.New_InCharSet);
        tmc.SYS_TEMP_PATH = strTemp;

        strTemp = request.getParameter("SYS_LOG_PATH");
        strTemp = Util.formatRequest(strTemp, MailMain.s_os, SysConts.New_InCharSet);
        tmc.SYS_LOG_PATH = strTemp;

        strTemp = request.getParameter("SYS_OSENGIAN");
        strTemp = Util.formatRequest(strTemp, MailMain.s_os, SysConts.New_InCharSet);
        tmc.SYS_OSENGIAN = new String(strTemp);
        // The OS engine takes effect in the running server immediately through ServerConf, before
        // the file is saved.
        ServerConf.setOSEngian(tmc.SYS_OSENGIAN);

        strTemp = request.getParameter("SYS_MAILDIR");
        strTemp = Util.formatRequest(strTemp, MailMain.s_os, SysConts.New_InCharSet);
        tmc.SYS_MAILDIR = new String(strTemp);

        strTemp = request.getParameter("SYS_LOG_DIRECTLY");
        strTemp = Util.formatRequest(strTemp, MailMain.s_os, SysConts.New_InCharSet);
        // The boolean is parsed from its text form by Util.getBool4String.
        tmc.SYS_LOG_DIRECTLY = Util.getBool4String(strTemp);

        strTemp = request.getParameter("SYS_LOG_MAXSIZE");
        strTemp = Util.formatRequest(strTemp, MailMain.s_os, SysConts.New_InCharSet);
        tmc.SYS_LOG_MAXSIZE = Util.getInt4String(strTemp);

        strTemp = request.getParameter("SYS_USE_TXTUSERCACHE");
        strTemp = Util.formatRequest(strTemp, MailMain.s_os, SysConts.New_InCharSet);
        tmc.SYS_USE_TXTUSERCACHE = Util.getBool4String(strTemp);

        strTemp = request.getParameter("SYS_CLEAR_TXTUSERCACHE_INTERVAL");
        strTemp = Util.formatRequest(strTemp, MailMain.s_os, SysConts.New_InCharSet);
        tmc.SYS_CLEAR_TXTUSERCACHE_INTERVAL = Util.getInt4String(strTemp);

        // The stored value is treated as megabytes and converted to bytes for ServerConf, with a
        // cap of 2000. For example, 500 gives 524,288,000 bytes and 3000 is capped at
        // 2,097,152,000. A value of zero or less leaves the running limit unchanged, though it is
        // still written to the file.
        if (tmc.SYS_LOG_MAXSIZE > 2000)
            ServerConf.l_SYS_LOG_MAXSIZE = 2000L * 1024 * 1024;
        else if (tmc.SYS_LOG_MAXSIZE > 0)
            ServerConf.l_SYS_LOG_MAXSIZE = (long) tmc.SYS_LOG_MAXSIZE * 1024 * 1024;
    }

  /**
     * 设置CTRL设置
     *
     * @param request
     * @param response
     * @param ms
     * @param tmc
     * @throws ServletException
     * @throws IOException
     */
    public static void setCTRLValue(HttpServletRequest request,
                            HttpServletResponse response,
                            MailSession ms,
                            TIConfig tmc) throws ServletException, IOException {
        // The control-channel settings are filled through the typed helpers, so every field is
        // overwritten from the request, whatever its old value.
        tmc.CTRL_LISTEN_SIZE = setIntValue("CTRL_LISTEN_SIZE", request, ms);
        tmc.STD_CTRL_TIMEOUT = setIntValue("STD_CTRL_TIMEOUT", request, ms);
        tmc.CTRL_PORT = setIntValue("CTRL_PORT", request, ms);
        tmc.MAX_CTRL_THREADS = setIntValue("MAX_CTRL_THREADS", request, ms);
        tmc.CTRL_USERNAME = setStrValue("CTRL_USERNAME", request, ms);
        tmc.CTRL_PASSWORD = setStrValue("CTRL_PASSWORD", request, ms);
        tmc.CTRL_ALLOW_IP = setStrValue("CTRL_ALLOW_IP", request, ms);
        tmc.CTRL_SERVER_IP = setStrValue("CTRL_SERVER_IP", request,ms);
    }

  /**
     * 设置XMPP C2S 设置
     *
     * @param request
     * @param response
     * @param ms
     * @param tmc
     * @throws ServletException
     * @throws IOException
     */
    public static void setXMPPValue(HttpServletRequest request,
                                    HttpServletResponse response,
                                    MailSession ms,
                                    TIConfig tmc) throws ServletException, IOException {
      // The XMPP C2S thread, timeout and size limits are read as ints; the display and logging
      // switches below are read as booleans.
      tmc.XMPP_C2S_LISTEN_SIZE = setIntValue("XMPP_C2S_LISTEN_SIZE", request, ms);
      tmc.XMPP_C2S_MAX_XML_ERROR_TIMES = setIntValue("XMPP_C2S_MAX_XML_ERROR_TIMES", request, ms);
      tmc.XMPP_C2S_SESSION_TIMEOUT = setIntValue("XMPP_C2S_SESSION_TIMEOUT", request, ms);
      tmc.XMPP_C2S_TIMEOUT = setIntValue("XMPP_C2S_TIMEOUT", request, ms);
      tmc.XMPP_C2S_MAX_THREADS = setIntValue("XMPP_C2S_MAX_THREADS", request, ms);
      tmc.XMPP_C2S_MAX_THREADS_PRE = setIntValue("XMPP_C2S_MAX_THREADS_PRE", request, ms);
      tmc.XMPP_C2S_MAX_SEND_THREADS = setIntValue("XMPP_C2S_MAX_SEND_THREADS", request, ms);
      tmc.XMPP_C2S_SOCKETLIST_GROUP = setIntValue("XMPP_C2S_SOCKETLIST_GROUP", request, ms);
      tmc.XMPP_C2S_LOG_SESSION = setBoolValue("XMPP_C2S_LOG_SESSION", request, ms);
      tmc.XMPP_C2S_LOG_MESSAGE = setBoolValue("XMPP_C2S_LOG_MESSAGE",request,ms);
      tmc.XMPP_C2S_ENABLE_MESSAGEQUEUE =  setBoolValue("XMPP_C2S_ENABLE_MESSAGEQUEUE",request,ms);
      tmc.XMPP_C2S_SHOW_NOTDEPTMENTUSERS = setBoolValue("XMPP_C2S_SHOW_NOTDEPTMENTUSERS",request,ms);
      tmc.XMPP_C2S_SHOW_NOTENABLEXMPPP =  setBoolValue("XMPP_C2S_SHOW_NOTENABLEXMPPP",request,ms);
      tmc.XMPP_C2S_ONLYSHOW_BELONGTODEPARTMENT= setBoolValue("XMPP_C2S_ONLYSHOW_BELONGTODEPARTMENT",request,ms);
      tmc.XMPP_C2S_LOAD_DEPARTMENT_USER_IFNEED = setBoolValue("XMPP_C2S_LOAD_DEPARTMENT_USER_IFNEED",request,ms);
      tmc.XMPP_C2S_BULLETIN_ENABLE_CAS = setBoolValue("XMPP_C2S_BULLETIN_ENABLE_CAS",request,ms);
      tmc.XMPP_C2S_BULLETIN_URL = setStrValue("XMPP_C2S_BULLETIN_URL",request,ms);
      tmc.XMPP_C2S_ENABLE = setBoolValue("XMPP_C2S_ENABLE",request,ms);

      // The video and audio servers are stored as a host string plus an int port each.
      tmc.XMPP_VIDEOSERVER =  setStrValue("XMPP_VIDEOSERVER", request, ms);
      tmc.XMPP_VIDEOSERVER_PORT = setIntValue("XMPP_VIDEOSERVER_PORT", request, ms);
      tmc.XMPP_AUDEOSERVER = setStrValue("XMPP_AUDEOSERVER", request, ms);
      tmc.XMPP_AUDEOSERVER_PORT = setIntValue("XMPP_AUDEOSERVER_PORT", request, ms);

      // The client version and update URL are stored as the raw normalised strings.
      tmc.XMPP_NEWEST_CLIENT_VERSION = setStrValue("XMPP_NEWEST_CLIENT_VERSION", request, ms);
      tmc.XMPP_CLIENT_UPDATE_URL = setStrValue("XMPP_CLIENT_UPDATE_URL", request, ms);
    }

  /**
     * TRANSPROXY 设置
     *
     * @param request
     * @param response
     * @param ms
     * @param tmc
     * @throws ServletException
     * @throws IOException
     */
    public static void setTRANSPROXY(HttpServletRequest request,
                            HttpServletResponse response,
                            MailSession ms,
                            TIConfig tmc) throws ServletException, IOException {
        // The enable flag is set together with the session and thread limits.
        tmc.TRANSPROXY_ENABLE = setBoolValue("TRANSPROXY_ENABLE",request,ms);
        tmc.TRANSPROXY_LISTEN_SIZE = setIntValue("TRANSPROXY_LISTEN_SIZE",request,ms);
        tmc.TRANSPROXY_SESSION_TIMEOUT = setIntValue("TRANSPROXY_SESSION_TIMEOUT",request,ms);
        tmc.TRANSPROXY_TIMEOUT = setIntValue("TRANSPROXY_TIMEOUT",request,ms);
        tmc.TRANSPROXY_MAX_THREADS = setIntValue("TRANSPROXY_MAX_THREADS",request,ms);
    }

    /**
     * BICALL 设置
     *
     * @param request
     * @param response
     * @param ms
     * @param tmc
     * @throws ServletException
     * @throws IOException
     */
    public static void setBICALL(HttpServletRequest request,
                                 HttpServletResponse response,
                                 MailSession ms,
                                 TIConfig tmc) throws ServletException, IOException {
        // This mirrors the TRANSPROXY section, with the same five kinds of values under the BICALL
        // prefix.
        tmc.BICALL_ENABLE = setBoolValue("BICALL_ENABLE",request,ms);
        tmc.BICALL_LISTEN_SIZE = setIntValue("BICALL_LISTEN_SIZE",request,ms);
        tmc.BICALL_SESSION_TIMEOUT = setIntValue("BICALL_SESSION_TIMEOUT",request,ms);
        tmc.BICALL_TIMEOUT = setIntValue("BICALL_TIMEOUT",request,ms);
        tmc.BICALL_MAX_THREADS = setIntValue("BICALL_MAX_THREADS",request,ms);
    }

    /**
     * PUSHCLIENT1 设置
     *
     * @param request
     * @param response
     * @param ms
     * @param tmc
     * @throws ServletException
     * @throws IOException
     */
    public static void setPUSHCLIENT1(HttpServletRequest request,
                               HttpServletResponse response,
                               MailSession ms,
                               TIConfig tmc) throws ServletException, IOException {
        // Here the server address, port, timeout and credentials are all taken from the request.
        tmc.PUSHCLIENT1_ENABLE = setBoolValue("PUSHCLIENT1_ENABLE",request,ms);
        tmc.PUSHCLIENT1_THREAD_NUM = setIntValue("PUSHCLIENT1_THREAD_NUM",request,ms);
        tmc.PUSHCLIENT1_SERVER_IP = setStrValue("PUSHCLIENT1_SERVER_IP",request,ms);
        tmc.PUSHCLIENT1_SERVER_PORT = setIntValue("PUSHCLIENT1_SERVER_PORT",request,ms);
        tmc.PUSHCLIENT1_SERVER_TIMEOUT = setIntValue("PUSHCLIENT1_SERVER_TIMEOUT",request,ms);
        tmc.PUSHCLIENT1_USERNAME = setStrValue("PUSHCLIENT1_USERNAME",request,ms);
        tmc.PUSHCLIENT1_PASSWORD = setStrValue("PUSHCLIENT1_PASSWORD",request,ms);
    }

    /**
     * 设置WebMail设置
     *
     * @param request
     * @param response
     * @param ms
     * @param tmc
     * @throws ServletException
     * @throws IOException
     */
    public static void setWebMailValue(HttpServletRequest request,
                                HttpServletResponse response,
                                MailSession ms,
                                TIConfig tmc) throws ServletException, IOException {
        // These three fields are shared by save and DorveTixSetWebMailForIM.
        tmc.WM_WEBMAIL_SERVER = setStrValue("WM_WEBMAIL_SERVER", request, ms);
        tmc.WM_WEBMAIL_PORT = setIntValue("WM_WEBMAIL_PORT", request, ms);
        tmc.WM_WEBMAIL_PREFIX = setStrValue("WM_WEBMAIL_PREFIX", request, ms);
    }


    /**
     * The path is <mail server path>/conf/server_im.xml, joined with SysConts.FILE_SEPARATOR. Each
     * call builds a new TIConfig and initialises it from that file, so callers never share one
     * instance.
     */
    public static TIConfig getTIConfig() {
        String strServerPath = MailMain.s_config.getMailServerPath() +
                SysConts.FILE_SEPARATOR + "conf" + SysConts.FILE_SEPARATOR + "server_im.xml";

        TIConfig tic = new TIConfig();
        tic.init(strServerPath);
        return tic;
    }

  /**
     * 设置int型参数
     *
     * @param strParam  参数
     * @param request
     * @param ms
     * @return
     */
    public static int setIntValue(String strParam, HttpServletRequest request, MailSession ms) {
        // The parameter name doubles as the form field name, which keeps each config field paired
        // with one input.
        String strTemp = request.getParameter(strParam);
        strTemp = Util.formatRequest(strTemp, MailMain.s_os, SysConts.New_InCharSet);

        // The normalised text is converted by Util.getInt4String, and that result is returned
        // unchanged.
        int iRet = Util.getInt4String(strTemp);

        return iRet;
    }


  /**
     * 设置String型参数
     *
     * @param strParam  参数
     * @param request
     * @param ms
     * @return
     */
    public static String setStrValue(String strParam, HttpServletRequest request, MailSession ms) {
        // The string is returned exactly as formatRequest produced it, with no conversion.
        String strTemp = request.getParameter(strParam);
        strTemp = Util.formatRequest(strTemp, MailMain.s_os, SysConts.New_InCharSet);

        return strTemp;
    }

  /**
     * 设置Boolean型参数
     *
     * @param strParam  参数
     * @param request
     * @param ms
     * @return
     */
    public static boolean setBoolValue(String strParam, HttpServletRequest request, MailSession ms) {
        // Same path as setIntValue, but the text is parsed with Util.getBool4String.
        String strTemp = request.getParameter(strParam);
        strTemp = Util.formatRequest(strTemp, MailMain.s_os, SysConts.New_InCharSet);

        return Util.getBool4String(strTemp);
    }

    /**
     * 设置Float型参数
     * @param strParam
     * @param request
     * @param ms
     * @return
     */
    public static float setFloatValue(String strParam, HttpServletRequest request, MailSession ms) {
        // Same path again, with Util.getFloat4String doing the conversion.
        String strTemp = request.getParameter(strParam);
        strTemp = Util.formatRequest(strTemp, MailMain.s_os, SysConts.New_InCharSet);

        return Util.getFloat4String(strTemp);
    }

}
