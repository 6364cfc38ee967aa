/*
 * Handles web-mail logins from start to finish. The main login method first picks where the
 * credentials come from: a single sign-on header, a CAS principal or form parameters. It then
 * normalises the user and domain, applies IP and domain-state rules and authenticates through one
 * of several branches. On success it builds and registers a MailSession, sets cookies and either
 * redirects to a page chosen by style and user type or answers an Ajax call. Failed attempts are
 * counted per lower-cased "user@domain" in a static Hashtable. Once that count reaches a
 * configured threshold, the captcha check in compareCode must pass before another attempt. Smaller
 * entry points report the current session, the owning cluster node, a login that only returns a
 * URL, and re-authentication of the session's own user.
 */
package dorvetix.web;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.jasig.cas.client.authentication.AttributePrincipal;

import dorvetix.ajax.util.AjaxUtil;
import dorvetix.alias.AliasList;
import dorvetix.auth.LDAPSimpleAuth;
import dorvetix.auth.MD5SidAdmin;
import dorvetix.auth.SidLogin;
import dorvetix.auth.SidLoginAdmin;
import dorvetix.cluster.UserNodeManager;
import dorvetix.customer.sgsb230.UserAdmin;
import dorvetix.info.XInfo;
import dorvetix.log.UserLog;
import dorvetix.monitor.KPIMonitor;
import dorvetix.security.SecAdmin;
import dorvetix.util.IntObj;
import dorvetix.util.LastAccess;
import dorvetix.util.LastChangePassword;
import dorvetix.util.MD5;
import dorvetix.util.Password;
import dorvetix.util.SignatureUtil;
import dorvetix.util.SysConts;
import dorvetix.util.TMConfig;
import dorvetix.util.UserAccount;
import dorvetix.util.Util;
import dorvetix.virtual.VirtualDomain;
import dorvetix.virtual.VirtualDomains;

/**
 * Every member is static, so the class keeps no per-request state; the only shared state is the
 * failure-count table and the login counter declared near the end.
 */
public class Login {

	/**
	 * The cookie is named "tm" plus the session id, and sending it back with max age 0 makes the
	 * browser delete it. This undoes the cookie that login sets when safelogin is on. Login calls
	 * this right after removeSession whenever a captcha check fails after the session was already
	 * registered. Neither cookie sets a path or domain, so both use the same defaults and name the
	 * same cookie.
	 */
	public static void clearCookie(MailSession ms, HttpServletRequest request, HttpServletResponse response) {
		Cookie cookie = new Cookie("tm" + ms.session_id, ms.session_id);
		cookie.setMaxAge(0);
		response.addCookie(cookie);
	}

	/**
	 * Non-Ajax entry point. It runs the full flow with bAjax false and drops the numeric result,
	 * because login has already written the redirect or info page itself.
	 */
	public static void login(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		login(false, request, response);
	}

	/**
	 * Reports whether the caller already has a logged-in session. A MailSession is only counted
	 * when it carries a UserInfo. On success the Ajax reply holds the account string, the session
	 * id and ServerConf.m_SessionMidID under "tmwnum"; otherwise it is an "info.loginfail" Ajax
	 * failure.
	 */
	public static void isLogin(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		MailSession ms = WebUtil.getms(request, response, false);
		if (ms != null && ms.userinfo != null) {
			UserInfo userInfo = ms.userinfo;
			Hashtable ht = new Hashtable();
			ht.put("account", userInfo.getUseraccount_str());
			ht.put("sessionId", ms.session_id);
			ht.put("tmwnum", ServerConf.m_SessionMidID);
			AjaxUtil.ajaxSuccess(request, response, null, null, ht);
		} else {
			AjaxUtil.ajaxFail(request, response, "info.loginfail",null);
		}
	}

	/**
	 * Answers with the number of the cluster node that owns uid@domain, as plain uncached text.
	 * Calls to UserNodeManager happen only when this server has a non-zero CLUSTERNODEID;
	 * otherwise the answer is always "0".
	 */
	public static void getNodeid(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		WebUtil.setResponseNocache(response);
		response.setContentType("text/plain;charset=UTF-8");
		int iClusternodeid = 0;
		if (MailMain.m_tmc.CLUSTERNODEID != 0) {
			String username = request.getParameter("uid");
			String domain = request.getParameter("domain");
			iClusternodeid = UserNodeManager.getClusternodeId(username, domain);
		}
		// The reply body is just the decimal digits, for example "3" for node 3, so the charset of
		// getBytes makes no difference here.
		response.getOutputStream().write((iClusternodeid + "").getBytes());
	}

	// 返回 0:正常处理, 1:登录失败, 2:域被禁用, 3:帐号过期, 4:不允许登录, 5:验证码不匹配或需修改密码
	public static int login(boolean bAjax, HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		// This header is set before any branch can return, so every outcome carries it, including
		// the early redirects and error pages.
		response.setHeader("P3P", "CP=\"CURa ADMa DEVa PSAo PSDo OUR BUS UNI PUR INT DEM STA PRE COM NAV OTC NOI DSP COR\""); // allow cookie
		// Optional hook named by the request. It is loaded with initialisation off and
		// instantiated only if it implements BeforeLoginInterface. Any exception, such as an
		// unknown class or no usable no-argument constructor, is swallowed and leaves blif null,
		// so the normal login continues.
		String str_beforeloginclass = request.getParameter("beforeloginclass");
		BeforeLoginInterface blif = null;
		if (str_beforeloginclass != null) {
			try {
				Class<?> beforeLoginClass = Class.forName(str_beforeloginclass, false, Login.class.getClassLoader());
				if (BeforeLoginInterface.class.isAssignableFrom(beforeLoginClass)) {
					blif = (BeforeLoginInterface) beforeLoginClass.newInstance();
				}
			} catch (Exception e) {
			}
			if (blif != null) {
				int returncode = blif.login(request, response);
				// A hook result of 1 means the hook has handled the whole request. Any other value
				// lets the built-in login go on as if the hook had not run.
				if (returncode == 1) {
					return 0; //屏蔽原登录执行过程
				}
			}
		}
		// cluster - begin
		if (MailMain.m_tmc.CLUSTERNODEID != 0) {
			String username = request.getParameter("uid");
			String domain = request.getParameter("domain");
			int iClusternodeid = UserNodeManager.getClusternodeId(username, domain);
			if (iClusternodeid != 0) {
				if (MailMain.m_tmc.CLUSTERNODEID != iClusternodeid) {
					response.sendRedirect("tmw/" + iClusternodeid + "/mailmain?type=login");
					return 0;
				}
			}
		}
		// cluster end

		String ip = request.getRemoteAddr();
		// The session id is drawn before authentication because some branches below register a
		// session under it. An old session that already uses the same id is dropped first, so the
		// new login replaces it. The token branch may later replace this id with one supplied by
		// the caller.
		String session_id = SessionAdmin.getXSessionID();
		// Polls every 200 ms until the session admin exists, because a login can arrive while the
		// server is still starting. There is no time limit, so the request thread waits as long as
		// initialisation takes.
		while (MailMain.s_sessionadmin==null){
			try{
			Thread.sleep(200);
			System.out.println("AessionAdmin is initing");
			}catch(Exception e){}
		}
		if (MailMain.s_sessionadmin.hasSession(session_id)) {
			MailMain.s_sessionadmin.removeSession(session_id);
		}

		// Missing layout parameters get fixed defaults: empty login and session types, a 1024x768
		// screen and the "enterprise2" style. Later code can then compare them without null
		// checks.
		String str_logintype = request.getParameter("logintype");
		if (str_logintype == null) {
			str_logintype = "";
		}
		String sessiontype = request.getParameter("sessiontype");
		if (sessiontype == null) {
			sessiontype = "";
		}
		String screen_width = request.getParameter("screen_width");
		if (screen_width == null) {
			screen_width = "1024";
		}
		String screen_height = request.getParameter("screen_height");
		if (screen_height == null) {
			screen_height = "768";
		}
		String mailTo = request.getParameter("mailTo");
		mailTo = (mailTo == null) ? "" : mailTo.trim();
		String style = request.getParameter("style");
		if (style == null) {
			style = "enterprise2";
		}
		
		// Oracle SSO uid=*********,
		String str_SSOHeader = null;
		// The single sign-on header is read only when that option is enabled. A non-null header
		// then decides both the credential source here and the authentication branch further down.
		if (ServerConf.SYSTEM_ENABLE_ORACLE_SSO) {
			str_SSOHeader = request.getHeader("Osso-User-Dn");
		}
		
		// Oracle SSO
		String str_uid = null;
		String str_pwd = null;
		String str_domain = null;
		
		//登录上的用户名缓存记录
		String str_cookieUid = WebUtil.getParameter(request, bAjax, "str_cookieUid");
		if (str_cookieUid == null) {
			str_cookieUid = "";
		}
		
		if (str_SSOHeader != null) {
			// Takes the text from index 3 up to the first comma as the user. For example,
			// "xx=jdoe,o=org" gives "jdoe". The password is left empty and the server's default
			// domain is used.
			int iS1 = str_SSOHeader.indexOf(",");
			String tempUid = str_SSOHeader.substring(3, iS1);
			str_uid = tempUid;
			str_pwd = "";
			Domain tempDomain = DomainAdmin.getDefaultDomain();
			str_domain = tempDomain.DomainName;
		} else if (ServerConf.b_CAS_Login) {
			AttributePrincipal principal = ((AttributePrincipal) request.getUserPrincipal());
			Domain domain = null;
            if (null != principal) {
            	String emailAddress = (String) principal.getAttributes().get("email");
            	// Without an email, the principal name becomes the user in the default domain. The
            	// exception is "postmaster": its domain stays null and so becomes "root" below,
            	// which keeps the platform administrator in the root domain.
            	if (emailAddress == null || "".equals(emailAddress)) {
            		str_uid = principal.getName();
            		domain = DomainAdmin.getDefaultDomain();
            		if (domain != null && !"postmaster".equals(str_uid)) {
            			str_domain = domain.DomainName;	
            		}
            	} else {
            		// The email is split at its first "@", so "alice@peach" gives user "alice" and
            		// domain "peach". An email with no "@" leaves str_uid null, and the request
            		// then ends in the missing-user failure below.
            		int iAt = emailAddress.indexOf("@");
            		if (iAt > -1) {
            			str_uid = emailAddress.substring(0, iAt);
            			str_domain = emailAddress.substring(iAt + 1);
            		}	
            	}
            } else {
            	// Without a CAS principal the request falls back to the plain form fields, so a
            	// CAS-enabled server can still take form logins.
            	str_uid = request.getParameter("uid");
				str_pwd = request.getParameter("pwd");
				str_domain = request.getParameter("domain");
            }
		} else {
			str_uid = request.getParameter("uid");
			str_pwd = request.getParameter("pwd");
			// 考核系统用户名不正常 提交时带个"-",在此进行处理
			if (ServerConf.b_Customer_230) {
				String logintype = request.getParameter("logintype");
				logintype = Util.formatRequest(logintype, MailMain.s_os, SysConts.New_InCharSet);
				int iLogintype = Util.getInt4String(logintype);
				if (iLogintype == 1) { // WEB
					if (str_uid != null) {
						str_uid = Util.replace(str_uid, "-", "");
					}
				}
			}
			String str_userpwd = request.getParameter("userpwdcode");
			// When userpwdcode equals "decryption", uid and pwd arrive in the Password encoding
			// and are decoded before use.
			if (str_userpwd != null && !"".equals(str_userpwd) && "decryption".equals(str_userpwd)) {
				str_uid = Password.decode(str_uid);
				str_pwd = Password.decode(str_pwd);
			}
			if (str_pwd == null) {
				str_pwd = "";
			}
			// 认证前统一转小写
			if (str_uid != null) {
				str_uid = str_uid.trim();//去除前后空格
				str_uid = str_uid.toLowerCase();
			}
			str_domain = request.getParameter("domain");
			// These cookies are written before authentication, so the last user and domain entered
			// are remembered even when the attempt fails.
			WebUtil.setCookie(response, "tm_last_login_uid", str_uid);
			WebUtil.setCookie(response, "tm_last_login_domain", str_domain);
			
			// Failures allowed before a captcha is required. The customer-230 option fixes it at
			// 3, and a value of 0 or less turns the requirement off.
			int i_SEC_RANDCODE_FAILTIMES = ServerConf.i_SEC_RANDCODE_FAILTIMES;
			if (ServerConf.b_Customer_230){
				i_SEC_RANDCODE_FAILTIMES = 3;
			}

			if (i_SEC_RANDCODE_FAILTIMES > 0) {
				// 如果试用次达到设定值则验证码必须填写
				if (getLoginFailTimes(str_uid + "@" + str_domain) >= i_SEC_RANDCODE_FAILTIMES) {
					if (5 == compareCode(request, response)) {
						if (ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE) {
							MailMain.s_log.log("0", 1, 15210, str_uid + "@" + str_domain + "(" + ip + ") 验证码不匹配");
						} else {
							MailMain.s_log.log("0", 1, 15210, str_uid + "@" + str_domain + "(" + ip + ")" + "random code not match");
						}
						XInfo.gotoInfo(null, request, response, "info.randnomatch", null, 0);
						return 5;
					}
				}
			}
		}

		// A missing or empty domain means the root domain. Trimming happens only after this check.
		if (str_domain == null) {
			str_domain = "root";
		}
		if (str_domain.equals("")) {
			str_domain = "root";
		}
		
		str_domain = str_domain.trim();
		
		// anonymous
		String anonymous = request.getParameter("anonymous");
		String AnonymousTo = null;
		boolean bAnonymous = false;
		if (anonymous == null) {
			anonymous = "";
		}
		// Anonymous mode applies only when anonymous=true and an anonymous sender address is
		// configured. It then replaces the user and domain with that configured sender and keeps
		// the "to" parameter as the anonymous recipient.
		if (anonymous.equals("true")) {
			AnonymousTo = request.getParameter("to");
			AnonymousTo = Util.formatRequest(AnonymousTo, MailMain.s_os, SysConts.New_InCharSet);
			if (ServerConf.s_WM_ANONYMOUS_SENDER != null && !ServerConf.s_WM_ANONYMOUS_SENDER.equals("")) {
				bAnonymous = true;
				str_uid = Util.getUsername(ServerConf.s_WM_ANONYMOUS_SENDER);
				str_domain = Util.getDomain(ServerConf.s_WM_ANONYMOUS_SENDER);
			}
		}
		
		String apptype = request.getParameter("apptype");

		// sid
		String sid = request.getParameter("sid");
		sid = Util.formatRequest(sid, MailMain.s_os, SysConts.New_InCharSet);

		// md5sid
		String md5sid = request.getParameter("md5sid");
		md5sid = Util.formatRequest(md5sid, MailMain.s_os, SysConts.New_InCharSet);

		// pwd2
		String pwd2 = request.getParameter("pwd2");
		pwd2 = Util.formatRequest(pwd2, MailMain.s_os, SysConts.New_InCharSet);

		// certid
		String certid = request.getParameter("certid");
		certid = Util.formatRequest(certid, MailMain.s_os, SysConts.New_InCharSet);

		// orgname
		String orgname = request.getParameter("orgname");
		orgname = Util.formatRequest(orgname, MailMain.s_os, SysConts.New_InCharSet);

		// With no user and no sid there is nothing to authenticate. Non-Ajax requests get an info
		// page whose return link depends on logintype "loginandemail" or on apptype. A non-empty
		// apptype other than "hipi_parents" or "hipi_school" gets no page from this block. The
		// result is 1.
		if (str_uid == null && sid.equals(""))
		{
			if (!bAjax) {
				if ("loginandemail".equals(str_logintype)) { //短信链接登录
					XInfo.gotoInfo(null, request, response, "info.loginfail", "loginandemail.jsp?domain=" + str_domain + "&mailTo=" + mailTo, 0);
				} else if (apptype != null && !"".equals(apptype)) {
					if ("hipi_parents".equals(apptype)) {
						XInfo.gotoInfo(null, request, response, "info.loginfail", "parents/login.jsp", 0);
					} else if ("hipi_school".equals(apptype)) {
						XInfo.gotoInfo(null, request, response, "info.loginfail", "school/login.jsp", 0);
					}
				} else {
					XInfo.gotoInfo(null, request, response, "info.loginfail", null, 0);
				}
			} else {
				AjaxUtil.ajaxFail(request, response, "info.loginfail", null);
			}

			return 1;
		}

		// Repeats the same failure handling once a null user has been turned into an empty string,
		// so an empty uid and an empty sid also return 1.
		if (str_uid == null) {
			str_uid = "";
		}
		if (str_uid.equals("") && sid.equals("")) {
			if (!bAjax) {
				if ("loginandemail".equals(str_logintype)) { //短信链接登录
					XInfo.gotoInfo(null, request, response, "info.loginfail", "loginandemail.jsp?domain=" + str_domain + "&mailTo=" + mailTo, 0);
				} else if (apptype != null && !"".equals(apptype)) {
					if ("hipi_parents".equals(apptype)) {
						XInfo.gotoInfo(null, request, response, "info.loginfail", "parents/login.jsp", 0);
					} else if ("hipi_school".equals(apptype)) {
						XInfo.gotoInfo(null, request, response, "info.loginfail", "school/login.jsp", 0);
					}
				} else {
					XInfo.gotoInfo(null, request, response, "info.loginfail", null, 0);
				}
			} else {
				AjaxUtil.ajaxFail(request, response, "info.loginfail", null);
			}
			return 1;
		}
		// The domain is lower-cased here as well. A user that still contains "@" is replaced by
		// Util.getUsername's result, and str_domain keeps its current value.
		str_uid = str_uid.toLowerCase();
		str_domain = str_domain.toLowerCase();
		/*
		 * if c@peach, change to peach
		 */
		if (str_uid == null) {
		} else {
			if (str_uid.indexOf("@") != -1) {
				str_uid = Util.getUsername(str_uid);
			}
		}

		// 限定的IP段不能登录
		if (str_uid.equals("postmaster") && str_domain.equals("root")) {
			if (!ServerConf.ipmask_ADMIN_ALLOWIP.isEmpty()) {
				if (!ServerConf.ipmask_ADMIN_ALLOWIP.MatchIp(ip)) {
					if (!bAjax) {
						if (apptype != null && !"".equals(apptype)) {
							if ("hipi_parents".equals(apptype)) {
								XInfo.gotoInfo(null, request, response, "info.loginnotallowed", "parents/login.jsp", 0);
							} else if ("hipi_school".equals(apptype)) {
								XInfo.gotoInfo(null, request, response, "info.loginnotallowed", "school/login.jsp", 0);
							}
						} else {
							XInfo.gotoInfo(null, request, response, "info.loginnotallowed", null, 0);
						}
					} else {
						AjaxUtil.ajaxFail(request, response, "info.loginnotallowed", null);
					}

					if (ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE) {
						MailMain.s_log.log("0", 1, 10281,
								str_uid + "@" + str_domain + "(" + ip + ") " + "IP被限定不能登录(允许登录IP：" + ServerConf.ipmask_ADMIN_ALLOWIP.getRegString() + ")");
					} else {
						MailMain.s_log.log("0", 1, 10281,
								str_uid + "@" + str_domain + "(" + ip + ") " + "IP can't login(allowed IP:" + ServerConf.ipmask_ADMIN_ALLOWIP.getRegString()
										+ ")");
					}
					return 4;
				}
			}
		} else {
			if (!ServerConf.ipmask_USER_NOTALLOWIP.isEmpty()) {
				if (ServerConf.ipmask_USER_NOTALLOWIP.MatchIp(ip)) {
					if (!bAjax) {
						if (apptype != null && !"".equals(apptype)) {
							if ("hipi_parents".equals(apptype)) {
								XInfo.gotoInfo(null, request, response, "info.loginnotallowed", "parents/login.jsp", 0);
							} else if ("hipi_school".equals(apptype)) {
								XInfo.gotoInfo(null, request, response, "info.loginnotallowed", "school/login.jsp", 0);
							}
						} else {
							XInfo.gotoInfo(null, request, response, "info.loginnotallowed", null, 0);
						}
					} else {
						AjaxUtil.ajaxFail(request, response, "info.loginnotallowed", null);
					}

					if (ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE) {
						MailMain.s_log.log("0", 1, 10280,
								str_uid + "@" + str_domain + "(" + ip + ") " + "IP被限定不能登录(不允许登录IP：" + ServerConf.ipmask_USER_NOTALLOWIP.getRegString() + ")");
					} else {
						MailMain.s_log.log("0", 1, 10280,
								str_uid + "@" + str_domain + "(" + ip + ") " + "IP can't login(not allowed IP:" + ServerConf.ipmask_USER_NOTALLOWIP.getRegString()
										+ ")");
					}
					return 4;
				}
			}
			if (!ServerConf.ipmask_USER_ALLOWIP.isEmpty()) {
				if (!ServerConf.ipmask_USER_ALLOWIP.MatchIp(ip)) {
					if (!bAjax) {
						if (apptype != null && !"".equals(apptype)) {
							if ("hipi_parents".equals(apptype)) {
								XInfo.gotoInfo(null, request, response, "info.loginnotallowed", "parents/login.jsp", 0);
							} else if ("hipi_school".equals(apptype)) {
								XInfo.gotoInfo(null, request, response, "info.loginnotallowed", "school/login.jsp", 0);
							}
						} else {
							XInfo.gotoInfo(null, request, response, "info.loginnotallowed", null, 0);	
						}
					} else {
						AjaxUtil.ajaxFail(request, response, "info.loginnotallowed", null);
					}

					if (ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE) {
						MailMain.s_log.log("0", 1, 10283,
								str_uid + "@" + str_domain + "(" + ip + ") " + "IP被限定不能登录(允许登录IP：" + ServerConf.ipmask_USER_ALLOWIP.getRegString() + ")");
					} else {
						MailMain.s_log.log("0", 1, 10283,
								str_uid + "@" + str_domain + "(" + ip + ") " + "IP can't login(allowed IP:" + ServerConf.ipmask_USER_ALLOWIP.getRegString()
										+ ")");
					}
					return 4;
				}
			}
		}

		// A name that is not a real domain is looked up as a virtual domain. str_domain switches
		// to the real name only when that real domain exists, but vd stays set either way, and
		// later failure and lock logs then name the virtual domain. An unknown domain (still null
		// here) is not rejected at this point.
		Domain domain = DomainAdmin.getDomain(str_domain);
		VirtualDomain vd = null;
		// virtual domain -> real domain
		if (domain == null) {
			VirtualDomains vds = VirtualDomains.getVirtualDomains();
			vd = vds.findDomain(str_domain);
			if (vd != null) {
				domain = DomainAdmin.getDomain(vd.realname);
			}
			if (domain != null) {
				str_domain = vd.realname;
			}
		}
		// State 1 is the only domain state that allows login. Any other state returns 2 with
		// "info.domaindisable".
		if (domain != null && domain.iState != 1) {
			if (!bAjax) {
				if (apptype != null && !"".equals(apptype)) {
					if ("hipi_parents".equals(apptype)) {
						XInfo.gotoInfo(null, request, response, "info.domaindisable", "parents/login.jsp", 0);
					} else if ("hipi_school".equals(apptype)) {
						XInfo.gotoInfo(null, request, response, "info.domaindisable", "school/login.jsp", 0);
					}
				} else {
					XInfo.gotoInfo(null, request, response, "info.domaindisable", null, 0);
				}
			} else {
				AjaxUtil.ajaxFail(request, response, "info.domaindisable", null);
			}
			return 2;
		}

		UserInfo userinfo = null;

		// Only the first matching branch authenticates, in this order: anonymous, sid, md5sid,
		// pwd2, certid, the single sign-on header, a custom login class, CAS, then the normal
		// password path. A branch that leaves userinfo null sends the request to the common
		// failure handling further down.
		if (bAnonymous) {
			userinfo = MailMain.s_auth.createUserInfo(str_uid, str_domain);
			userinfo.m_bAnonymous = bAnonymous;
			userinfo.m_sAnonymousTo = AnonymousTo;
		} else if (!sid.equals("")) // sid不为空表示为第三方登录
		{
			// Third-party login: the sid is resolved to a stored user and domain, which replace
			// the submitted ones. An unknown sid leaves userinfo null.
			SidLogin sl = SidLoginAdmin.getSidLogin(sid);
			if (sl != null) {
				userinfo = MailMain.s_auth.createUserInfo(sl.username, sl.domain);
				str_domain = sl.domain;
				str_uid = sl.username;
			}
		} else if (!md5sid.equals("")) {
			boolean bMD5SidAuth = MD5SidAdmin.auth(str_uid, str_domain, md5sid);
			if (bMD5SidAuth) {
				userinfo = MailMain.s_auth.createUserInfo(str_uid, str_domain);
			}
		} else if (!pwd2.equals("") && !(ServerConf.b_Double_Postmaster_Password && str_uid.equals("postmaster") && str_domain.equals("root"))) {
			String orgPassword = Password.decode(pwd2);
			userinfo = MailMain.s_auth.auth(str_uid, orgPassword, str_domain);
		} else if (!certid.equals("")) {
			// Certificate login exists only under the customer-230 option. Otherwise this branch
			// is taken but sets nothing, and the login fails.
			if (ServerConf.b_Customer_230) {
				String logintype = request.getParameter("logintype");
				logintype = Util.formatRequest(logintype, MailMain.s_os, SysConts.New_InCharSet);
				int iLogintype = Util.getInt4String(logintype);
				StringBuffer sbMsg = new StringBuffer();
				userinfo = UserAdmin.login(certid, str_pwd, orgname, str_domain, iLogintype, sbMsg, false);
			}
		} else if (str_SSOHeader != null) { // 支持Oracle SSO登录（如果不存在则在此生成新用户）
			// A user named by the header who has no account yet gets one created with an empty
			// password before the UserInfo is built.
			if (!UserAccountAdmin.existUserPath(str_domain, str_uid)) {
				LDAPSimpleAuth.makeNewUser(str_uid, str_domain, "");
			}
			userinfo = MailMain.s_auth.createUserInfo(str_uid, str_domain);
		} else if (ServerConf.m_CustomLogin != null && (!str_uid.equals("postmaster") || !str_domain.equals("root"))) {
			/* 接用户自定义的登录密码方式 */
			userinfo = ServerConf.m_CustomLogin.login(str_uid, str_domain, str_pwd);
		} else if (ServerConf.b_CAS_Login) {
			// Under CAS only postmaster@root still needs its password. Every other account was
			// authenticated by CAS and is built without one.
			if ("postmaster".equals(str_uid) && "root".equals(str_domain)) {
				userinfo = MailMain.s_auth.auth(str_uid, str_pwd, str_domain); // 管理员，平台
			} else {
				userinfo = MailMain.s_auth.createUserInfo(str_uid, str_domain); // CAS单点登录，不需要判断密码
			}
		} else // 正常登录
		{
			String authtype = request.getParameter("authtype");
			if (authtype == null) {
				authtype = "";
			}
			// Token login needs a configured, non-empty shared password equal to tokenpassword,
			// and a non-empty token that is not already a live session id. The token then becomes
			// the session id, so the client decides the id this session is registered under.
			if (authtype.equals("token")) {
				String tokenpassword = request.getParameter("tokenpassword");
				if (tokenpassword == null) {
					tokenpassword = "";
				}
				if (!ServerConf.s_SYS_TOKENAUTH_PASSWORD.equals("")) {
					if (tokenpassword.equals(ServerConf.s_SYS_TOKENAUTH_PASSWORD)) {
						String token = request.getParameter("token");
						if (token == null) {
							token = "";
						}
						if (!token.equals("")) {
							if (!MailMain.s_sessionadmin.hasSession(token)) {
								userinfo = MailMain.s_auth.createUserInfo(str_uid, str_domain);
								session_id = token;
							}
						}
					}
				}
			} else {
				// An external web authenticator decides here. For result codes it does not handle
				// (anything other than 0, 2 or 6) userinfo stays null and the attempt goes to the
				// common failure path.
				if (ServerConf.m_WebAuth != null) {
					int iRet = ServerConf.m_WebAuth.auth(str_uid, str_domain, str_pwd);
					// iRet 0:认证通过 2:需要修改密码 6:用户名或密码错误
					if (iRet == 0) {
						userinfo = MailMain.s_auth.createUserInfo(str_uid, str_domain);
						// 控制用户登录webmail页面
						if (userinfo != null && userinfo.account != null) {
							// 如果禁用web服务
							if (userinfo.account.enable_webaccess.toLowerCase().equals("false")) {
								if (ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE) {
									MailMain.s_log.log("0", 1, 120101, str_uid + "@" + str_domain + " 没有启用web服务，不能登录webmail");
								} else {
									MailMain.s_log.log("0", 1, 120101, str_uid + "@" + str_domain + " is disable webaccess");
								}
								userinfo = null;
							}
						}
					} else if (iRet == 2) {
						// Code 2 means the password must be changed. For the four listed styles a
						// session is registered at once and the user is sent to changepwdfirst.jsp
						// with result 0. Any other style keeps the UserInfo and continues as a
						// normal successful login.
						userinfo = MailMain.s_auth.createUserInfo(str_uid, str_domain);
						if (style.equals("enterprise") || style.equals("enterprise2") || style.equals("traditional") || style.equals("blue")) {
							MailSession ms = new MailSession(session_id, userinfo);
							if (sessiontype.equals("long")) {
								ms.bLongSession = true;
								ms.m_iLoginType = MailSession.LoginType_LONG;
							} else {
								if (str_logintype.equals("wap")) {
									ms.m_iLoginType = MailSession.LoginType_WAP;
								} else {
									ms.m_iLoginType = MailSession.LoginType_WEB;
								}
							}
							if (str_logintype != null && !str_logintype.equals("")) {
								ms.m_LoginType = str_logintype;
							}
							// remove 2 parameters	
							if (ms.m_iLoginType == MailSession.LoginType_WEB) {
								ms.removeAttribute("initfilename");
								ms.removeAttribute("initshortname");
							}

							ms.iScreen_width = Util.getInt4String(screen_width);
							if (ms.iScreen_width == 0) {
								ms.iScreen_width = 1024;
							}
							ms.iScreen_height = Util.getInt4String(screen_height);
							if (ms.iScreen_height == 0) {
								ms.iScreen_height = 768;
							}

							ms.Remote_addr = request.getRemoteAddr();
							ms.Header_user_agent = request.getHeader("user-agent");
							ms.checkAgentType();

							String str_lang = request.getParameter("lang"); // 强制以什么语言显示
							ms.lang = str_lang;

							String userAgent = request.getHeader("User-Agent");
							if (userAgent != null) {
								if (userAgent.indexOf("iPad") > -1) {
									style = "enterprise";
								}
							}
							if (str_logintype != null && str_logintype.equals("wap")) {
								style = "wap";
							}
							ms.bAjax = bAjax;
							// These style paths hold only until register is called. Right after
							// registering, style_path is overwritten with style plus "/" (empty
							// for "traditional"), and that overwritten value is what the
							// change-password page sees. For example, "enterprise2" first gets
							// "next/" and ends as "enterprise2/".
							if (style.equals("enterprise")) {
								ms.style_path = "enterprise/";
							} else if (style.equals("enterprise2")) {
								ms.style_path = "next/";
								ms.bAjax = true;
							} else if (style.equals("domain")) {
								ms.style_path = "domain/";
								if (!userinfo.account.isUserType(UserAccount.usertype_DOMAINADMIN)) {
									String returnUrl = "domain/login.jsp";
									returnUrl = "domain/login.jsp";
									XInfo.gotoInfo(null, request, response, "info.loginfail", returnUrl, 0);
									return 1;
								}
							} else if (style.equals("wap")) {
								ms.style_path = "";
							}
							ms.style = style;
							MailMain.s_sessionadmin.register(session_id, ms);
							ms.style_path = style + "/";
							if (style.equals("traditional")) {
								ms.style_path = "";
							}
							response.sendRedirect("tmw/" + session_id + "/changepwdfirst.jsp");
							return 0;
						}
					}else if (iRet==6){
						//uid或密码错误,请检查后重新输入！
						XInfo.gotoInfo(null, request, response, "info.loginWrongUidPwd", "login.jsp?uid="+str_uid, 0);
						return 0;
					}
				} else if (apptype != null && !"".equals(apptype) && "hipi_parents".equals(apptype)) { //若是从家校通登录
					userinfo = MailMain.s_auth.findUserInfo(str_uid, str_pwd, str_domain, apptype);
				} else {
					String useraccount = str_uid + "@" + str_domain;
					useraccount = useraccount.toLowerCase();
					UserInfo ui = UserInfo.getSimpleUserInfo(useraccount);
					// When locking is enabled, an account that is already locked is refused before
					// its password is checked. Event 1021 is logged under the virtual domain name
					// if one was used, and the method returns 1.
					if (ServerConf.i_WM_FAILURE_LOCKTIME > 0) {
						if (AuthFailControl.beLock(useraccount, ServerConf.i_WM_FAILURE_LOCKTIME)) {
							if (!bAjax) {
								if ("loginandemail".equals(str_logintype)) { //短信链接登录
									XInfo.gotoInfo(null, request, response, "info.loginlockfail", "loginandemail.jsp?domain=" + str_domain + "&mailTo=" + mailTo, 0);
								} else if (apptype != null && !"".equals(apptype)) {
									if ("hipi_parents".equals(apptype)) {
										XInfo.gotoInfo(null, request, response, "info.loginlockfail", "parents/login.jsp", 0);
									} else if ("hipi_school".equals(apptype)) {
										XInfo.gotoInfo(null, request, response, "info.loginlockfail", "school/login.jsp", 0);
									}
								} else {
									XInfo.gotoInfo(null, request, response, "info.loginlockfail", null, 0);
								}
							} else {
								AjaxUtil.ajaxFail(request, response, "info.loginlockfail", null);
							}
	
							if (vd == null) {
								if (ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE) {
									MailMain.s_log.log("0", 3, 1021, str_uid + "@" + str_domain + "(" + ip + ") " + "被锁定");
									if (ServerConf.b_SYS_LOG_USERACTION) {
										UserLog.log(ui, ui.getUseraccount_str() + "(" + ip + ") " + "被锁定");
									}
								} else {
									MailMain.s_log.log("0", 3, 1021, str_uid + "@" + str_domain + "(" + ip + ") " + "was be locked");
									if (ServerConf.b_SYS_LOG_USERACTION) {
										UserLog.log(ui, ui.getUseraccount_str() + "(" + ip + ") " + "was be locked");
									}
								}
							} else {
								ui = UserInfo.getSimpleUserInfo(str_uid, vd.virtualname);
	
								if (ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE) {
									MailMain.s_log.log("0", 3, 1021, str_uid + "@" + vd.virtualname + "(" + ip + ") " + "被锁定");
									if (ServerConf.b_SYS_LOG_USERACTION) {
										UserLog.log(ui, ui.getUseraccount_str() + "(" + ip + ") " + "被锁定");
									}
								} else {
									MailMain.s_log.log("0", 3, 1021, str_uid + "@" + vd.virtualname + "(" + ip + ") " + "was be locked");
									if (ServerConf.b_SYS_LOG_USERACTION) {
										UserLog.log(ui, ui.getUseraccount_str() + "(" + ip + ") " + "was be locked");
									}
								}
							}
							return 1;
						}
					}
					// Built-in password check. On failure the submitted address is tried as an
					// alias, and the password is checked against the account it maps to.
					userinfo = MailMain.s_auth.auth(str_uid, str_pwd, str_domain);
					if (userinfo == null) {
						// 尝试按别名认证
						AliasList al = AliasList.getAliasList();
						String aliasUserAccount = al.getUseraccount(useraccount);
						if (aliasUserAccount != null) {
							String[] strsUserDomain = Util.getUsernameDomain(aliasUserAccount);
							if (strsUserDomain != null) {
								userinfo = MailMain.s_auth.auth(strsUserDomain[0], str_pwd, strsUserDomain[1]);
							}
						}
					}
					// 考核系统使用 这里进行MBDC用户的认证与密码自动同步
					if (ServerConf.b_Customer_230) {
						if (userinfo == null) {
							// 进行MBDC用户的认证与密码自动同步
							StringBuffer sbMsg = new StringBuffer();
							userinfo = UserAdmin.login(str_uid, str_pwd, orgname, str_domain, 0, sbMsg, false);
						}
					}
					// Failure counting for locks runs only when both the maximum failure count and
					// the lock time are positive. It counts only accounts that exist, so unknown
					// names never lock anything. A result of 1 from addOneLockAuthFail means this
					// failure reached the limit: the account is locked and the method returns 1.
					if (ServerConf.i_WM_MAX_FAILURE_NUM > 0) {
						if (ServerConf.i_WM_FAILURE_LOCKTIME > 0) {
							if (userinfo == null) {
								ui = UserInfo.getSimpleUserInfo(str_uid, str_domain);
								if (UserAccountAdmin.existUserPath(str_domain, str_uid)) {
									if (1 == AuthFailControl.addOneLockAuthFail(useraccount, ServerConf.i_WM_MAX_FAILURE_NUM)) {
										AuthFailControl.addLock(useraccount);
										
										if (!bAjax) {
											if ("loginandemail".equals(str_logintype)) { //短信链接登录
												XInfo.gotoInfo(null, request, response, "info.loginlockfail", "loginandemail.jsp?domain=" + str_domain + "&mailTo=" + mailTo, 0);
											} else if (apptype != null && !"".equals(apptype)) {
												if ("hipi_parents".equals(apptype)) {
													XInfo.gotoInfo(null, request, response, "info.loginlockfail", "parents/login.jsp", 0);
												} else if ("hipi_school".equals(apptype)) {
													XInfo.gotoInfo(null, request, response, "info.loginlockfail", "school/login.jsp", 0);
												}
											} else {
												XInfo.gotoInfo(null, request, response, "info.loginlockfail", null, 0);
											}
										} else {
											AjaxUtil.ajaxFail(request, response, "info.loginlockfail", null);
										}
	
										if (vd == null) {
											if (ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE) {
												MailMain.s_log.log("0", 3, 1021, str_uid + "@" + str_domain + "(" + ip + ") " + "被锁定");
												if (ServerConf.b_SYS_LOG_USERACTION) {
													UserLog.log(ui, ui.getUseraccount_str() + "(" + ip + ") " + "被锁定");
												}
											} else {
												MailMain.s_log.log("0", 3, 1021, str_uid + "@" + str_domain + "(" + ip + ") " + "was be locked");
												if (ServerConf.b_SYS_LOG_USERACTION) {
													UserLog.log(ui, ui.getUseraccount_str() + "(" + ip + ") " + "was be locked");
												}
											}
										} else {
											ui = UserInfo.getSimpleUserInfo(str_uid, vd.virtualname);
	
											if (ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE) {
												MailMain.s_log.log("0", 3, 1021, str_uid + "@" + vd.virtualname + "(" + ip + ") " + "被锁定");
												if (ServerConf.b_SYS_LOG_USERACTION) {
													UserLog.log(ui, ui.getUseraccount_str() + "(" + ip + ") " + "被锁定");
												}
											} else {
												MailMain.s_log.log("0", 3, 1021, str_uid + "@" + vd.virtualname + "(" + ip + ") " + "was be locked");
												if (ServerConf.b_SYS_LOG_USERACTION) {
													UserLog.log(ui, ui.getUseraccount_str() + "(" + ip + ") " + "was be locked");
												}
											}
										}
										return 1;
									}
								}
							} else {
								//登录成功, 则清除锁定
								AuthFailControl.clearLock((str_uid + "@" + str_domain).toLowerCase());
							}
						}
					}
				}
			}

		}
		// 主管认证
		if (ServerConf.b_Double_Postmaster_Password && userinfo != null && str_uid.equals("postmaster") && str_domain.equals("root")) {
			String str_pwd2 = request.getParameter("pwd2");
			boolean bAuth2 = false;

			if (userinfo.account.m_UserModule.password2.startsWith("{md5}")) {
				// MD5加密后比较
				String tempPwd = MD5.getHashString(str_pwd2);
				tempPwd = "{md5}" + tempPwd;
				if (tempPwd.equals(userinfo.account.m_UserModule.password2)) {
					bAuth2 = true;
				}
			} else {
				String tempPwd = Password.encode(str_pwd2);
				if (tempPwd.equals(userinfo.account.m_UserModule.password2)) {
					bAuth2 = true;
				}
			}

			if (!bAuth2) {
				userinfo = null;
			}
		}

		// Every failed login ends here. The captcha counter goes up, a page or Ajax failure is
		// sent, and event 1000 is logged, or 1001 with the virtual domain name. The method returns
		// 1. This is the counter that the captcha check at the start of the form branch reads.
		if (userinfo == null) {
			String strUseraccount = str_uid + "@" + str_domain;
			addLoginFailTimes(strUseraccount);

			if (!bAjax) {
				if (apptype != null && !"".equals(apptype)) {
					if ("hipi_parents".equals(apptype)) {
						XInfo.gotoInfo(null, request, response, "info.loginfail", "parents/login.jsp", 0);
					} else if ("hipi_school".equals(apptype)) {
						XInfo.gotoInfo(null, request, response, "info.loginfail", "school/login.jsp", 0);
					}
				} else {
					String returnUrl = null;
					if (request.getParameter("style") != null && request.getParameter("style").equals("domain")) {
						returnUrl = "domain/login.jsp";
					} else if ("loginandemail".equals(str_logintype)) { //短信链接登录
						returnUrl = "loginandemail.jsp?domain=" + str_domain + "&mailTo=" + mailTo;
					}
					if (returnUrl != null) {
						XInfo.gotoInfo(null, request, response, "info.loginWrongUidPwd", returnUrl, 0);
					} else {
						XInfo.gotoInfo(null, request, response, "info.loginWrongUidPwd", "login.jsp?uid="+str_uid, 0);
					}
				}
			} else {
				AjaxUtil.ajaxFail(request, response, "info.loginfail","login.jsp?uid="+str_uid);
			}
			if (vd == null) {
				if (ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE) {
					MailMain.s_log.log("0", 3, 1000, str_uid + "@" + str_domain + "(" + ip + ") " + "登录失败");
				} else {
					MailMain.s_log.log("0", 3, 1000, str_uid + "@" + str_domain + "(" + ip + ") " + "login fail");
				}
			} else {
				if (ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE) {
					MailMain.s_log.log("0", 3, 1001, str_uid + "@" + vd.virtualname + "(" + ip + ") " + "登录失败");
				} else {
					MailMain.s_log.log("0", 3, 1001, str_uid + "@" + vd.virtualname + "(" + ip + ") " + "login fail");
				}
			}
			return 1;
		}else{
			String strUseraccount = str_uid + "@" + str_domain;
			// A successful login removes the account's captcha failure entry, so the next failure
			// starts counting from 1 again.
			clearLoginFailTimes(strUseraccount);
		}

		// 用户被禁止使用飞邮客户端登录
		if (userinfo.account != null && userinfo.account.m_UserModule != null && str_logintype != null && !str_logintype.equals("")) {
			// The iphone and android_client login types are refused with result 4 when the
			// account's disable_fy flag is set. The type is compared in lower case.
			if ((str_logintype.toLowerCase().equals("iphone") || str_logintype.toLowerCase().equals("android_client")) && userinfo.account.m_UserModule.disable_fy) {
				if (!bAjax) {
					XInfo.gotoInfo(null, request, response, "info.loginnotallowedfy", null, 0);
				} else {
					AjaxUtil.ajaxFail(request, response, "info.loginnotallowedfy", null);
				}

				if (ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE) {
					MailMain.s_log.log("0", 1, 10233, str_uid + "@" + str_domain + "不允许登录飞邮");
				} else {
					MailMain.s_log.log("0", 1, 10233, str_uid + "@" + str_domain + " not allow to login FY(飞邮)");
				}
				return 4;
			}
		}


		// IP被限定不能登录
		if (userinfo.account != null && userinfo.account.m_UserModule != null) {
			if (!userinfo.account.m_UserModule.ipmask_Bindnetwork.isEmpty()) {
				if (!ip.equals("127.0.0.1")) {
					if (!userinfo.account.m_UserModule.ipmask_Bindnetwork.MatchIp(ip)) {
						if (!bAjax) {
							XInfo.gotoInfo(null, request, response, "info.loginnotallowed", null, 0);
						} else {
							AjaxUtil.ajaxFail(request, response, "info.loginnotallowed", null);
						}

						if (ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE) {
							MailMain.s_log.log(
									"0",
									1,
									10285,
									str_uid + "@" + str_domain + "(" + ip + ") " + "IP被限定不能登录(用户允许登录IP："
											+ userinfo.account.m_UserModule.ipmask_Bindnetwork.getRegString() + ")");
						} else {
							MailMain.s_log.log("0", 1, 10285,
									str_uid + "@" + str_domain + "(" + ip + ") " + "IP can't login(user allowed IP:" +
											userinfo.account.m_UserModule.ipmask_Bindnetwork.getRegString() + ")");
						}

						return 4;
					}
				}
			}
		}

		// 用户账号已经过期
		if (userinfo.account != null && userinfo.account.m_UserModule != null) {
			// An expired account is refused with result 3 after its password has already been
			// checked.
			if (userinfo.account.m_UserModule.isExpired()) {
				if (!bAjax) {
					XInfo.gotoInfo(null, request, response, "info.loginexpiredfail", null, 0);
				} else {
					AjaxUtil.ajaxFail(request, response, "info.loginexpiredfail", null);
				}
				return 3;
			}
		}

		// 设置管理员权限
		if ((str_uid + "@" + str_domain).equals(ServerConf.s_SEC_BM)) {
			userinfo.account.usertype = UserAccount.usertype_SECBM;
		} else if ((str_uid + "@" + str_domain).equals(ServerConf.s_SEC_SJ)) {
			userinfo.account.usertype = UserAccount.usertype_SECSJ;
		}

		// 很长时间没有更改密码
		if (userinfo.account.isUserType(UserAccount.usertype_USER)) {
			if (ServerConf.i_SEC_PASSWORD_CHANGE_PERIOD > 0) {
				if (LastChangePassword.isTooLongToChange(userinfo, 0)) {
					if (!bAjax) {
						XInfo.gotoInfo(null, request, response, "info.lastchangepassword", null, 0);
					} else {
						AjaxUtil.ajaxFail(request, response, "info.lastchangepassword", null);
					}
					return 5;
				}
			}
		}

		userinfo.m_VirtualDomain = vd;

		// 写登录日志
		String cn = str_uid + "@" + str_domain;
		long l_time = System.currentTimeMillis();
		MailMain.s_auth.log(cn, l_time, ip);

		// 确定语言环境
		/* en-us;q=1.0|zh-cn;q=0.9 */
		String str_browser = request.getHeader("ACCEPT-LANGUAGE");

		// From here on the login has succeeded. The session is built from the same request data as
		// in the change-password branch above, and also gets the encoding and language resources.
		MailSession ms = new MailSession(session_id, userinfo);
		if (sessiontype.equals("long")) {
			ms.bLongSession = true;
			ms.m_iLoginType = MailSession.LoginType_LONG;
		} else {
			if (str_logintype.equals("wap")) {
				ms.m_iLoginType = MailSession.LoginType_WAP;
			} else {
				ms.m_iLoginType = MailSession.LoginType_WEB;
			}
		}
		if (str_logintype != null && !str_logintype.equals("")) {
			ms.m_LoginType = str_logintype;
		}

		// remove 2 parameters	
		if (ms.m_iLoginType == MailSession.LoginType_WEB) {
			ms.removeAttribute("initfilename");
			ms.removeAttribute("initshortname");
		}

		// A parsed width or height of 0 falls back to 1024 or 768.
		ms.iScreen_width = Util.getInt4String(screen_width);
		if (ms.iScreen_width == 0) {
			ms.iScreen_width = 1024;
		}
		ms.iScreen_height = Util.getInt4String(screen_height);
		if (ms.iScreen_height == 0) {
			ms.iScreen_height = 768;
		}

		// client_os
		ms.Remote_addr = request.getRemoteAddr();
		ms.Header_user_agent = request.getHeader("user-agent");
		ms.checkAgentType();

		// The language resource comes from the lang parameter when one is given, otherwise from
		// the browser's Accept-Language header. The character encoding always comes from the
		// header.
		ms.encoding = Util.langToEncoding(str_browser);

		String str_lang = request.getParameter("lang"); // 强法以什么语言显示
		if (str_lang == null) {
			str_lang = "";
		}
		if (str_lang.equals("")) {
			ms.resource = MailMain.i18n_resmgr.getDefault(str_browser);
		} else {
			ms.resource = MailMain.i18n_resmgr.getDefault(str_lang);
		}

		ms.accept_language = str_browser;
		ms.lang = str_lang;

		boolean bEnable = SecAdmin.m_Sec.bEnable;

		// The "iPad" user-agent string forces the "enterprise" style. A "wap" login type is
		// checked afterwards, so it wins over that. "enterprise2" also switches the session to
		// Ajax mode whatever the request asked for.
		String userAgent = request.getHeader("User-Agent");
		if (userAgent != null) {
			if (userAgent.indexOf("iPad") > -1) {
				style = "enterprise";
			}
		}
		if (str_logintype != null && str_logintype.equals("wap")) {
			style = "wap";
		}
		ms.bAjax = bAjax;
		if (style.equals("enterprise")) {
			ms.style_path = "enterprise/";
		} else if (style.equals("enterprise2")) {
			ms.style_path = "next/";
			ms.bAjax = true;
		} else if (style.equals("domain")) {
			ms.style_path = "domain/";
			// Only domain administrators may use the "domain" style. Others get "info.loginfail"
			// and result 1. This happens before the session is registered, so there is nothing to
			// remove.
			if (!userinfo.account.isUserType(UserAccount.usertype_DOMAINADMIN)) {
				String returnUrl = "domain/login.jsp";
				returnUrl = "domain/login.jsp";
				XInfo.gotoInfo(null, request, response, "info.loginfail", returnUrl, 0);
				return 1;
			}
		} else if (style.equals("wap")) {
			ms.style = "wap";
			ms.style_path = "wap/";
		}
		ms.style = style;

		// The session is reachable from now on. Every later refusal must call removeSession and
		// clearCookie, as the captcha failures below do.
		MailMain.s_sessionadmin.register(session_id, ms);

		// 按照custom参数设置cp变量
		Enumeration enumx = request.getParameterNames();
		String strCpKey = null;
		while (enumx.hasMoreElements()) {
			strCpKey = (String) enumx.nextElement();
			if (strCpKey.startsWith("cp_")) {
				String strCpValue = request.getParameter(strCpKey);
				strCpValue = Util.formatRequest(strCpValue, MailMain.s_os, SysConts.New_InCharSet);
				ms.setCustomParam(strCpKey, strCpValue);
			}
		}

		if (ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE) {
			MailMain.s_log.log(session_id, 2, 10017, str_uid + "@" + str_domain + "(" + ip + ")" + "(" + str_logintype + ")" + " 登录成功");
		} else {
			MailMain.s_log.log(session_id, 2, 10017, str_uid + "@" + str_domain + "(" + ip + ")" + "(" + str_logintype + ")" + " login success");
		}
		if (ServerConf.b_SYS_LOG_USERACTION) {
			if (ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE) {
				UserLog.log(userinfo, str_uid + "@" + str_domain + "(" + ip + ")" + "(" + str_logintype + ")" + " 登录成功");
			} else {
				UserLog.log(userinfo, str_uid + "@" + str_domain + "(" + ip + ")" + "(" + str_logintype + ")" + "g login success");
			}
		}
		// 最后登录的IP地址
		userinfo.ip = ip;
		ms.m_Clientip = ip;

		//记录用户最后的操作时间（登录）
		LastAccess.lastAccess(userinfo);

		// add cookie
		Cookie cookie = null;
		boolean bSafeLogin = false;
		String str_safelogin = request.getParameter("safelogin");
		if (str_safelogin != null) {
			cookie = new Cookie("safelogin", str_safelogin);
			// Kept for 3 days, which is 259200 seconds. Without safelogin an empty cookie with max
			// age 0 deletes any earlier one.
			cookie.setMaxAge(60 * 60 * 24 * 3); // 3 days
			response.addCookie(cookie);
			bSafeLogin = true;
		} else {
			cookie = new Cookie("safelogin", null);
			cookie.setMaxAge(0); // delete
			response.addCookie(cookie);
			bSafeLogin = false;
		}
		ms.bSafeLogin = bSafeLogin;

		ms.lLoginTime = System.currentTimeMillis();
		ms.setCompleteInit(true);

		String str_normalajax = request.getParameter("normalajax");
		if (str_normalajax != null && str_normalajax.equals("true")) {
			ms.bNormalAjax = true;
		}

		// 记住帐号
		String str_rememberuid = request.getParameter("rememberuid");
		// The uid and domain cookies are written only when rememberuid is present and the user is
		// not postmaster. Otherwise both are deleted.
		if (str_rememberuid != null && !"postmaster".equals(str_uid)) {
			cookie = new Cookie("uid", str_uid);
			cookie.setMaxAge(60 * 60 * 24 * 3); // 3 days
			response.addCookie(cookie);
			cookie = new Cookie("xdomain", str_domain);
			cookie.setMaxAge(60 * 60 * 24 * 3); // 3 days
			response.addCookie(cookie);
		} else {
			cookie = new Cookie("uid", null);
			cookie.setMaxAge(0); // delete
			response.addCookie(cookie);
			cookie = new Cookie("xdomain", null);
			cookie.setMaxAge(0); // delete
			response.addCookie(cookie);
		}
		// 记住密码
		String str_rememberpwd = request.getParameter("rememberpwd");
		// The password is remembered only when both rememberpwd and rememberuid are present and
		// the user is not postmaster.
		if (str_rememberpwd != null && str_rememberuid != null && !"postmaster".equals(str_uid)) {
			cookie = new Cookie("pwd", Password.encode(str_pwd)); // inner form, the pwd2 login decodes it
			cookie.setMaxAge(60 * 60 * 24 * 3); // 3 days
			response.addCookie(cookie);
		} else {
			cookie = new Cookie("pwd", null);
			cookie.setMaxAge(0); // delete
			response.addCookie(cookie);
		}
		//login class
		String str_longinclass = request.getParameter("loginclass");
		LoginInterface lif = null;
		// A second optional hook runs only for web-type sessions. The new session id is put in the
		// request attribute "sessionid" before the hook is called. A non-zero hook result, or any
		// hook at all, turns off the default redirects below.
		if (str_longinclass != null && ms.m_iLoginType == MailSession.LoginType_WEB) {
			try {
				Class<?> loginClass = Class.forName(str_longinclass, false, Login.class.getClassLoader());
				if (LoginInterface.class.isAssignableFrom(loginClass)) {
					lif = (LoginInterface) loginClass.newInstance();
				}
			} catch (Exception e) {
			}
		}
		request.setAttribute("sessionid", session_id);
		int iRet = 0;
		if (lif != null) {
			iRet = lif.login(request, response);
		}

		// The "tm" cookie gets max age -1, so it lasts only for the browser session. It is set
		// only with safelogin and when no hook reported a non-zero result.
		if (iRet == 0 && bSafeLogin) {
			cookie = new Cookie("tm" + ms.session_id, ms.session_id);
			cookie.setMaxAge(-1);
			response.addCookie(cookie);
		}

		String forward = request.getParameter("forward");
		int iForward = 0;
		// A forward parameter of "compose" becomes 1 and any other value becomes 0. Without the
		// parameter, the session's iForward is left unchanged.
		if (forward != null) {
			if (forward.equals("compose")) {
				iForward = 1;
			}
			ms.iForward = iForward;
		}

		// Only web-type sessions preload pending approval messages, signature settings and the
		// address book. A failure in the approval preload is printed and otherwise ignored.
		if (ms.m_iLoginType == MailSession.LoginType_WEB) // 老的webmail, mtmm客户端,飞邮不需要
		{
			try {
				ms.initNewApproveMsgs();
			} catch (Exception e) {
				e.printStackTrace();
			}
			SignatureUtil.initUserSignatrueEnv(ms, request, true);

			ms.userinfo.getAddrBook();
		}
		// A login from a message link with a recipient goes straight to the compose page for that
		// address. The "traditional" style uses its own compose page.
		if ("loginandemail".equals(str_logintype) && !"".equals(mailTo)) { //短信链接登录
			String url = "tmw/" + session_id + "/enterprise/main.jsp?sessionid=" + session_id
					+ "&tagsymbol=composer&mbtype=&to=" + mailTo;
			if ("traditional".equals(style)) {
				url = "tmw/" + session_id + "/composerindex.jsp?mbtype=new&to="
						+ mailTo;
			}
			response.sendRedirect(url);
			return 0;
		} else // 正常登陆界面
		{
			//密码为空时跳转到重新设置密码的页面
			if(ServerConf.b_SEC_CLOGIN_FIRST_CHANGE_PASSWORD){
				// An account with an empty password, under the first-change option, must set one
				// before using the mailbox. A captcha mismatch undoes the registered session and
				// cookie and returns 5. For the four listed styles the user is sent to
				// changepwdfirst.jsp. Other styles fall through to the normal redirect.
				if ("".equals(userinfo.account.getPassword().trim())){
					if (ServerConf.b_SEC_NEED_LOGIN_CHECKCODE) {
						if (5 == compareCode(request, response)) {
							MailMain.s_sessionadmin.removeSession(session_id);
							clearCookie(ms, request, response);
							if (ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE) {
								MailMain.s_log.log("0", 1, 15211, str_uid + "@" + str_domain + "(" + ip + ") 验证码不匹配");
							} else {
								MailMain.s_log.log("0", 1, 15211, str_uid + "@" + str_domain + "(" + ip + ")" + "random code not match");
							}
							XInfo.gotoInfo(null, request, response, "info.randnomatch", null, 0);
							return 5;
						}
					}
					if (style.equals("enterprise") || style.equals("enterprise2") || style.equals("traditional") || style.equals("blue")) {
						ms.style_path = style + "/";
						if (style.equals("traditional")) {
							ms.style_path = "";
						}
						response.sendRedirect("tmw/" + session_id + "/changepwdfirst.jsp");
						return 0;
					}
				}
			}
			// Counted only on this path: logins redirected to compose or to the change-password
			// page return before it.
			KPIMonitor.addWebDayLogin(userinfo.getUseraccount_str());
		}
		// 用户登录信息
		RequestDispatcher rd = null;
		// The default navigation runs only for non-Ajax requests without a login hook.
		// Administrators are postmaster@root, or accounts whose type matches the string built from
		// the system-admin, SECBM and domain-admin codes.
		if (iRet == 0 && !bAjax && lif == null) {
			if ((str_uid.equals("postmaster") && str_domain.equals("root")) || userinfo.account.isUserType(String.valueOf(UserAccount.usertype_SYSTEMADMIN) + UserAccount.usertype_SECBM + UserAccount.usertype_DOMAINADMIN)) {
				if (ServerConf.b_SEC_NEED_LOGIN_CHECKCODE) {
					// 验证码是否匹配
					if (5 == compareCode(request, response)) {
						// For administrators the captcha is enforced only when a randomnumber
						// field was sent. A request without the field passes even though
						// compareCode reported a mismatch.
						String randomnumber = request.getParameter("randomnumber");
						if (randomnumber != null) {
							MailMain.s_sessionadmin.removeSession(session_id);
							clearCookie(ms, request, response);
							if (ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE) {
								MailMain.s_log.log("0", 1, 15212, str_uid + "@" + str_domain + "(" + ip + ") 验证码不匹配");
							} else {
								MailMain.s_log.log("0", 1, 15212, str_uid + "@" + str_domain + "(" + ip + ")" + "random code not match");
							}
							XInfo.gotoInfo(null, request, response, "info.randnomatch", null, 0);
							return 5;
						}
					}
				}

				// Domain administrators are sent to a start page chosen by style. An "enterprise"
				// login on the "iPad" user-agent string goes to the pad page; otherwise it is
				// switched to the "traditional" style and maintmain.jsp.
				if (userinfo.account.isUserType(UserAccount.usertype_DOMAINADMIN)) { // 域管理员
					if (style.equals("blue")) {
						response.sendRedirect("tmw/" + session_id + "/blue/main.zul");
					} else if (style.equals("enterprise")) {
						if (userAgent != null && userAgent.indexOf("iPad") > -1) {
							ms.style_path = "pad/";
							response.sendRedirect(WebUtil.getTMW(request) + "pad/padIndex.jsp?sessionid=" + session_id);
						} else {
							ms.style = "traditional";
							ms.style_path = "";
							response.sendRedirect("tmw/" + session_id + "/maintmain.jsp");
						}
					} else if (style.equals("enterprise2")) {
						if (userAgent != null && userAgent.indexOf("iPad") > -1) {
							ms.style_path = "pad/";
							response.sendRedirect(WebUtil.getTMW(request) + "pad/padIndex.jsp?sessionid=" + session_id);
						} else {
							response.sendRedirect(WebUtil.getTMW(request) + "next/login.jsp?sessionid=" + session_id);
						}
					} else if (style.equals("traditional")) {
						response.sendRedirect("tmw/" + session_id + "/main1.jsp");
					} else if (style.equals("domain")) {
						response.sendRedirect("tmw/" + session_id + "/domain/main.jsp");
					} else if (style.equals("wap")) {
						response.sendRedirect("../" + WebUtil.getTMW(request) + "wap/main.jsp?sessionid=" + session_id);
					}
				} else if (ms.m_iLoginType == MailSession.LoginType_WEB) {
					if (style.equals("enterprise")) {
						if (userAgent != null && userAgent.indexOf("iPad") > -1) {
							ms.style_path = "pad/";
							response.sendRedirect(WebUtil.getTMW(request) + "pad/padIndex.jsp?sessionid=" + session_id);
						} else {
							ms.style = "traditional";
							ms.style_path = "";
							response.sendRedirect("tmw/" + session_id + "/maintmain.jsp");
						}
					} else if (userAgent != null && userAgent.indexOf("iPad") > -1) {
						ms.style_path = "pad/";
						response.sendRedirect(WebUtil.getTMW(request) + "pad/padIndex.jsp?sessionid=" + session_id);
					} else {
						ms.style = "enterprise2";
						response.sendRedirect(WebUtil.getTMW(request) + "next/login.jsp?sessionid=" + session_id);
					}
				} else {
					rd = request.getRequestDispatcher(WebUtil.getTMW(request) + "main.jsp");
				}
			} else {
				if (ms.m_iLoginType == MailSession.LoginType_WEB) {
					if (userinfo.m_bAnonymous) {
						response.sendRedirect("tmw/" + session_id + "/anonymousmain.jsp");
					} else {
						if (style.equals("school")) {
							ms.style_path = "school/";
							response.sendRedirect("tmw/" + session_id + "/school/main.jsp");
						} else if (style.equals("parents")) {
							ms.style_path = "parents/";
							response.sendRedirect("tmw/" + session_id + "/parents/main.jsp");
						} else {
							// Organisation managers pass an optional captcha check, then go to the
							// pad page or the "next" start page.
							if (userinfo.account.isOrganizationManager()) {
								if (ServerConf.b_SEC_NEED_LOGIN_CHECKCODE) {
									if (5 == compareCode(request, response)) {
										MailMain.s_sessionadmin.removeSession(session_id);
										clearCookie(ms, request, response);
										XInfo.gotoInfo(null, request, response, "info.randnomatch", null, 0);
										return 5;
									}
								}
								if (userAgent != null && userAgent.indexOf("iPad") > -1) {
									response.sendRedirect(WebUtil.getTMW(request) + "pad/padIndex.jsp?sessionid=" + session_id);
								} else {
									ms.style = "enterprise";
									ms.style_path = "";
									response.sendRedirect(WebUtil.getTMW(request) + "next/login.jsp?sessionid=" + session_id);
								}
							} else {
								boolean bNeedFirstChange = true;
								// 考核系统使用
								if (ServerConf.b_Customer_230) {
									String logintype = request.getParameter("logintype");
									logintype = Util.formatRequest(logintype, MailMain.s_os, SysConts.New_InCharSet);
									int iLogintype = Util.getInt4String(logintype);
									if (iLogintype == 1) { // WEB
										bNeedFirstChange = false;
									}
								}
								// A first login under the first-change option must pass the
								// captcha when one is required, then change its password. Styles
								// outside the four listed send no redirect from this branch.
								if (bNeedFirstChange && ServerConf.b_SEC_CLOGIN_FIRST_CHANGE_PASSWORD && userinfo.account.m_UserModule.isfirstlogin) {
									if (ServerConf.b_SEC_NEED_LOGIN_CHECKCODE) {
										if (5 == compareCode(request, response)) {
											MailMain.s_sessionadmin.removeSession(session_id);
											clearCookie(ms, request, response);
											XInfo.gotoInfo(null, request, response, "info.randnomatch", null, 0);
											return 5;
										}
									}
									//需要修改密码
									if (style.equals("enterprise") || style.equals("enterprise2") || style.equals("traditional") || style.equals("blue")) {
										ms.style_path = style + "/";
										if (style.equals("traditional")) {
											ms.style_path = "";
										}
										response.sendRedirect("tmw/" + session_id + "/changepwdfirst.jsp");
										return 0;
									}
								}
								else {
									// 验证码是否匹配
									if (ServerConf.b_SEC_NEED_LOGIN_CHECKCODE) {
										if (5 == compareCode(request, response)) {
											MailMain.s_sessionadmin.removeSession(session_id);
											clearCookie(ms, request, response);
											if (ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE) {
												MailMain.s_log.log("0", 1, 15213, str_uid + "@" + str_domain + "(" + ip + ") 验证码不匹配");
											} else {
												MailMain.s_log.log("0", 1, 15213, str_uid + "@" + str_domain + "(" + ip + ")" + "random code not match");
											}
											XInfo.gotoInfo(null, request, response, "info.randnomatch", null, 0);
											return 5;
										}
									}
									// 重置密码
									if (ServerConf.b_SEC_CLOGIN_FIRST_CHANGE_PASSWORD && "".equals(userinfo.account.getPassword().trim())) {
										if (style.equals("enterprise") || style.equals("traditional") || style.equals("blue")) {
											ms.style_path = style + "/";
											if (style.equals("traditional")) {
												ms.style_path = "";
											}
											response.sendRedirect("tmw/" + session_id + "/changepwdfirst.jsp");
											return 0;
										}
									} else if (style.equals("blue")) {
										response.sendRedirect("tmw/" + session_id + "/blue/main.zul");
									} else if (style.equals("enterprise")) {
										if (userAgent != null && userAgent.indexOf("iPad") > -1) {
											ms.style_path = "pad/";
											response.sendRedirect(WebUtil.getTMW(request) + "pad/padIndex.jsp?sessionid=" + session_id);
										} else {
											ms.style_path = "enterprise/";
											response.sendRedirect("tmw/" + session_id + "/enterprise/main.jsp");
										}
									} else if (style.equals("traditional")) {
										response.sendRedirect("tmw/" + session_id + "/main1.jsp");
									} else if (style.equals("enterprise2")) {
										ms.style_path = "enterprise/";
										response.sendRedirect(WebUtil.getTMW(request) + "next/login.jsp?sessionid=" + session_id);
									}
								}

							}
						}
					}
				} else { // wap
					response.sendRedirect("../" + WebUtil.getTMW(request) + "wap/main.jsp?sessionid=" + session_id);
				}
			}
			// Set only on the non-web administrator path. The forward happens on the server, so
			// the browser's URL stays the login URL.
			if (rd != null) {
				rd.forward(request, response);
			}
		}

		// Counts every login that gets this far, including hook and Ajax logins, but not those
		// that returned early through a redirect.
		m_gLogin++;
		String [] strUserAccounts=new String [1];
		strUserAccounts[0]=userinfo.getUseraccount_str();
		// Passes the account as a one-element array so any auth-failure lock recorded for it is
		// cleared.
		ControlAdmin.clearAuthFailLock_thread(strUserAccounts);

		// Ajax logins are answered here with the session id and "tmwnum", naming ajaxmain.jsp as
		// the page. Non-Ajax logins have already been redirected or forwarded above.
		if (bAjax) {
			Hashtable hsValues = new Hashtable();
			hsValues.put("sessionid", session_id);
			hsValues.put("tmwnum", ServerConf.m_SessionMidID);
			AjaxUtil.ajaxSuccess(request, response, null, "ajaxmain.jsp", hsValues);
		}

		// 清除首次登录标记
		if (userinfo.account.m_UserModule.isfirstlogin) {
			userinfo.account.m_UserModule.isfirstlogin = false;
			try {
				userinfo.account.m_UserModule.save();
			} catch (Exception e) {
				if (bAjax) {
					AjaxUtil.ajaxFail(request, response, "info.error", null);
				} else {
					XInfo.gotoInfo(null, request, response, "info.error", null, 0);
				}
			}
		}
		return 0;
	}
	
	/**
	 * Removes the account's captcha failure entry. The key is lower-cased the same way as when it
	 * was added, and a null account does nothing.
	 */
	private static void clearLoginFailTimes(String useraccount) {
		if (useraccount == null) {
			return;
		}
		useraccount = useraccount.toLowerCase();
		m_hsLoginFailTimes.remove(useraccount);
	}

	/**
	 * Increments the failure count, starting a new entry at 1. For example, a third failure on
	 * "Alice@Peach" makes the entry "alice@peach" hold 3, which meets a threshold of 3. Separate
	 * get and put calls on the Hashtable mean two simultaneous failures can be counted as one.
	 */
	private static void addLoginFailTimes(String useraccount) {
		if (useraccount == null) {
			return;
		}
		useraccount = useraccount.toLowerCase();

		IntObj intobj = (IntObj) m_hsLoginFailTimes.get(useraccount);
		if (intobj == null) {
			intobj = new IntObj();
			intobj.i = 1;
			m_hsLoginFailTimes.put(useraccount, intobj);
		} else {
			intobj.i++;
			m_hsLoginFailTimes.put(useraccount, intobj);
		}
	}

	/**
	 * Returns the number of failures since the account's last successful login, or 0 for a null or
	 * unknown account. The account is lower-cased before the lookup.
	 */
	public static int getLoginFailTimes(String useraccount) {
		if (useraccount == null) {
			return 0;
		}
		useraccount = useraccount.toLowerCase();
		IntObj intobj = (IntObj) m_hsLoginFailTimes.get(useraccount);
		if (intobj != null) {
			return intobj.i;
		} else {
			return 0;
		}
	}

	/**
	 * Maps a lower-cased "user@domain" to an IntObj count. It is private, so entries are removed
	 * only by clearLoginFailTimes, which login calls after a successful authentication. Accounts
	 * that keep failing stay in the table.
	 */
	private static Hashtable m_hsLoginFailTimes = new Hashtable();

	/**
	 * Package-visible count of logins that reached the end of the login flow. It is incremented
	 * without synchronisation.
	 */
	static int m_gLogin = 0;

	/**
	 * Logs a user in without writing any response and returns the relative URL "tmw/<session
	 * id>/main.jsp", or null when the domain is disabled or the password is wrong. Only domain
	 * state and password are checked here: none of the IP, lock, captcha or expiry rules of login
	 * apply. Null user or domain values make toLowerCase throw.
	 */
	public static String login_return_urlstr(HttpServletRequest request, String strUid, String strDomain, String strPassword) {
		strUid = strUid.toLowerCase();
		strDomain = strDomain.toLowerCase();

		Domain domain = DomainAdmin.getDomain(strDomain);
		if (domain != null && domain.iState != 1) {
			return null;
		}

		String ip = request.getRemoteAddr();

		UserInfo userinfo = null;

		userinfo = MailMain.s_auth.auth(strUid, strPassword, strDomain);
		if (userinfo == null) {
			return null;
		}

		// A stale session that already has the new id is dropped, as in login. The new session is
		// then built with the client address, user agent, encoding and language resource, but no
		// style.
		String session_id = SessionAdmin.getXSessionID();
		if (MailMain.s_sessionadmin.hasSession(session_id)) {
			MailMain.s_sessionadmin.removeSession(session_id);
		}

		MailSession ms = new MailSession(session_id, userinfo);

		// client_os
		ms.Remote_addr = request.getRemoteAddr();
		ms.Header_user_agent = request.getHeader("user-agent");
		ms.checkAgentType();

		String str_browser = request.getHeader("ACCEPT-LANGUAGE");
		ms.encoding = Util.langToEncoding(str_browser);
		String str_lang = request.getParameter("lang"); // 强法以什么语言显示
		if (str_lang == null) {
			str_lang = "";
		}

		if (str_lang.equals("")) {
			ms.resource = MailMain.i18n_resmgr.getDefault(str_browser);
		} else {
			ms.resource = MailMain.i18n_resmgr.getDefault(str_lang);
		}

		// 最后登录的IP地址
		userinfo.ip = ip;

		//记录用户最后的操作时间（登录）
		LastAccess.lastAccess(userinfo);

		MailMain.s_sessionadmin.register(session_id, ms);

		if (ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE) {
			MailMain.s_log.log(session_id, 2, 1005, strUid + "@" + strDomain + "(" + ip + ") " + "登录成功");
		} else {
			MailMain.s_log.log(session_id, 2, 1005, strUid + "@" + strDomain + "(" + ip + ") " + "login success");
		}

		return "tmw/" + session_id + "/main.jsp";
	}

	/**
	 * 判断验证码是否相同, 返回0表示匹配, 5表示不匹配
	 */
	public static int compareCode(HttpServletRequest request, HttpServletResponse response) {
		String randomnumber_ = (String) request.getSession().getAttribute("randomnumber");
		String randomnumber = request.getParameter("randomnumber");
		
		String subType = request.getParameter("subtype");
		if (subType != null && "oaLogin".equalsIgnoreCase(subType)) {
			return 0; //校验成功
		}

		if (randomnumber_ != null && randomnumber_.equalsIgnoreCase(randomnumber)) {
			return 0; //校验成功
		}
		return 5;
	}

	/**
	 * 重新验证
	 */
	public static void reauth(HttpServletRequest request, HttpServletResponse response, boolean bAjax) throws ServletException, IOException {
		// Re-authentication for a user who is already logged in. Without a current MailSession the
		// reply is "info.nologin".
		MailSession ms = WebUtil.getms(request, response);
		if (ms == null) {
			if (bAjax) {
				AjaxUtil.ajaxFail(request, response, "info.nologin", null);
			} else {
				XInfo.gotoInfo(null, request, response, "info.nologin", null, 0);
			}
			return;
		}
		String username = WebUtil.getParameter(request, bAjax, "username");
		String domain = WebUtil.getParameter(request, bAjax, "domain");
		String pwd = WebUtil.getParameter(request, bAjax, "pwd");

		UserInfo userinfo = null;
		userinfo = MailMain.s_auth.auth(username, pwd, domain);
		String useraccount = username + "@" + domain;
		// Alias lookup is skipped for the root domain. Elsewhere a failed password is retried
		// against the account the alias maps to.
		if (!"root".equalsIgnoreCase(domain) && userinfo == null) {
			// 尝试按别名认证
			AliasList al = AliasList.getAliasList();
			String aliasUserAccount = al.getUseraccount(useraccount);
			if (aliasUserAccount != null) {
				String[] strsUserDomain = Util.getUsernameDomain(aliasUserAccount);
				if (strsUserDomain != null) {
					userinfo = MailMain.s_auth.auth(strsUserDomain[0], pwd, strsUserDomain[1]);
				}
			}
		}
		// The password must belong to the session's own account, compared ignoring case. For
		// example, a session for alice@peach re-authenticating as bob@peach with bob's correct
		// password still fails with "info.enterpasswordfail".
		if (userinfo != null && (ms.userinfo == null || !ms.userinfo.getUseraccount_str().equalsIgnoreCase(userinfo.getUseraccount_str()))) {
			userinfo = null;
		}
		if (userinfo == null) {
			if (bAjax) {
				AjaxUtil.ajaxFail(request, response, "info.enterpasswordfail", null);
			} else {
				XInfo.gotoInfo(null, request, response, "info.enterpasswordfail", null, 0);
			}
			return;
		}
		// Success changes nothing in the session; the call only confirms with "info.ajax.success".
		if (bAjax) {
			AjaxUtil.ajaxSuccess(request, response, "info.ajax.success", null);
		} else {
			XInfo.gotoInfo(null, request, response, "info.ajax.success", null, 0);
		}
	}
}
