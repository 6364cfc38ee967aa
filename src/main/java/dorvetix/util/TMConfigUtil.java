/*
 * Serves the administration page's AJAX calls that read and change the mail server's system
 * settings. getSysConf and updateSysConf first require a session and a signed-in user. They then
 * ask mayEditSysConf whether the account may use the requested subtype, fetch the shared TMConfig
 * from EditTMConfig, and pass control to one private handler chosen by the subtype string. Group
 * readers wrap a JSONObject for AjaxUtil.ajaxSuccess, while list readers write a bare JSON object
 * holding ret_code, total and an array straight to the response writer. Writers change a list or
 * field in place and persist it through the owning object's save method, after which updateSysConf
 * hands the same TMConfig to ServerConf.setConfig; IM-side settings come from a separate TIConfig
 * obtained from EditTIConfig.
 */
package dorvetix.util;
import java.io.IOException;
import java.util.Hashtable;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import brataren.web.EditTIConfig;
import dorvetix.ajax.util.AjaxUtil;
import org.json.JSONException;
import org.json.JSONObject;
import dorvetix.web.EditTMConfig;
import dorvetix.web.MailSession;
import dorvetix.web.ServerConf;
import dorvetix.web.UserInfo;
import dorvetix.web.WebUtil;
import brataren.util.TIConfig;
import org.json.JSONArray;
import dorvetix.ldap.ad.LDAPOU;
import dorvetix.ldap.ad.LDAPOUList;
import dorvetix.networkcontrol.ControlItem;
import dorvetix.networkcontrol.ControlItemList;
import dorvetix.web.NetworkControlAdmin;
import java.io.File;
import java.io.FileInputStream;
import brataren.client.module.ModuleAdmin;
import brataren.client.module.ModuleList;
import brataren.client.module.BrataRenModule;
import dorvetix.web.MultipartRequest;
import dorvetix.web.CertAdmin;
import dorvetix.web.MailMain;
import ixletec.TConfig;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import dorvetix.distribute.NodeList;
import dorvetix.distribute.NodeUsers;
import dorvetix.job.SendMMS;
import dorvetix.job.SendMessageThread;
import dorvetix.web.Domain;
import dorvetix.web.MessageAdmin;
import java.util.List;
import java.util.Map;
import dorvetix.distribute.Node;
import dorvetix.gcond.GCond;
import dorvetix.gcond.GCondAdmin;
import dorvetix.gcond.GCondList;
import dorvetix.web.CustomMessageAdmin;
import dorvetix.web.GatewayConditionEdit;



/**
 * Builds the AJAX replies that each expose one group of TMConfig settings. Every getter follows
 * the same pattern: copy the fields into a JSONObject, wrap it under one group key, and send it
 * with AjaxUtil.ajaxSuccess.
 * Private static handlers that read parts of the mail configuration and send them back
 * as JSON or through the AJAX helpers, covering network control, SMS, MMS, network disk,
 * database, LDAP, OU lists, authentication centre, plugin, distribution and gateway settings.
 * AJAX handlers that save and list gateway conditions, certificates,
 * listener ports, IM module settings and the TS client settings.
 */
public class TMConfigUtil {

	/**
	 * 获取管理平台配置信息
	 */
	public static void getSysConf(
			HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		// The session lookup comes first because every later step reads ms.userinfo; a null
		// session ends the call with the nologin message before any parameter is read.
		MailSession ms = WebUtil.getms(request, response);
		// 判断用户如果未登录直接返回
		if (ms == null) {
			AjaxUtil.ajaxFail(request, response, "info.nologin", null);
			return;
		}
		// A session can exist without a signed-in user, so userinfo is checked on its own and
		// answered with the loginfail key rather than nologin.
		UserInfo userinfo = ms.userinfo;
		// 判断用户登录信息
		if (userinfo == null) {
			AjaxUtil.ajaxFail(request, response, "info.loginfail", null);
			return;
		}

		// subtype用于判断页面是要获取那部分系统配置信息
		String subtype = WebUtil.getParameter(request, true, "subtype");
		// The right check needs both the user and the subtype, because a domain administrator is
		// allowed only two subtypes. A refused request is answered with info.noright, and no
		// configuration is loaded.
		if (!mayEditSysConf(userinfo, subtype)) {
			AjaxUtil.ajaxFail(request, response, "info.noright", null);
			return;
		}
		// All handlers below share this one TMConfig instance. Readers copy its fields into JSON,
		// while writers change it in place, which is why updateSysConf can publish it afterwards.
		TMConfig tmc = EditTMConfig.getTMConfig();

		// Subtypes are matched by exact, case-sensitive comparison. A subtype that matches no
		// branch falls through the whole chain, and the method returns without writing any reply,
		// so the page receives an empty response. getIMPushClient1 is the only branch handed a
		// TIConfig instead of tmc, and testMessageSend receives no configuration at all.
		if (subtype.equals("general")) {
			// 获取系统参数
			getGeneralConf(request, response, tmc);
		} else if (subtype.equals("sendmail")) {
			// 获取系统邮件发送配置信息
			getSendMailConf(request, response, tmc);
		} else if (subtype.equals("smtpserver")) {
			// 获取系统SMTP配置信息
			getSMTPConf(request, response, tmc);
		} else if (subtype.equals("pop3server")) {
			// 获取系统POP3配置信息
			getPOP3Conf(request, response, tmc);
		} else if (subtype.equals("imap4server")) {
			// 获取系统IMAP4系统配置信息
			getIMAP4Conf(request, response, tmc);
		} else if (subtype.equals("queueserver")) {
			// 获取系统队列服务配置信息
			getQueueServerConf(request, response, tmc);
		} else if (subtype.equals("localmail")) {
			// 获取系统本地邮件配置信息
			getLocalMailConf(request, response, tmc);
		} else if (subtype.equals("webmail")) {
			// 获取webmail配置信息
			getWebMailConf(request, response, tmc);
		} else if (subtype.equals("ctrlServer")) {
			// 获取控制平台服务配置信息
			getCtrlServerConf(request, response, tmc);
		} else if (subtype.equals("IMctrlServer")) {
			// 获取turbo-im系统配置信息
			getIMCtrlServerConf(request, response, tmc);
		} else if (subtype.equals("getIMPushClient1")) {
            //获取turbo-im推送配置信息
            getIMPushClient1(request, response, EditTIConfig.getTIConfig());
        } else if (subtype.equals("getSysCertList")) {
			// 获取SSL证书
			getSysCertList(request, response, tmc);
		} else if (subtype.equals("getNetworkCtrlList")) {
			// 获取网络访问控制配置
			getNetworkCtrlList(request, response, tmc);
		} else if (subtype.equals("getSMSConf")) {
			// 获取短信网关配置
			getSMSConf(request, response, tmc);
		} else if (subtype.equals("getMMSConf")) {
			// 获取彩信网关配置
			getMMSConf(request, response, tmc);
		} else if (subtype.equals("getNetworkDiskConf")) {
			// 获取网络硬盘配置信息
			getNetworkDiskConf(request, response, tmc);
		} else if (subtype.equals("getDBConf")) {
			// 获取关系数据库设置
			getDBConf(request, response, tmc);
		} else if (subtype.equals("getLDAPConf")) {
			// 获取LDAP配置
			getLDAPConf(request, response, tmc);
		} else if (subtype.equals("getOUList")) {
			// 获取企业组织信息列表
			getOUList(request, response, tmc);
		} else if (subtype.equals("getAuthCenterConf")) {
			// 获取认证中心配置
			getAuthCenterConf(request, response, tmc);
		} else if (subtype.equals("getPluginConf")) {
			// 获取业务插件服务配置
			getPluginConf(request, response, tmc);
		} else if (subtype.equals("getDistributeConf")) {
			// 获取多域帐号分发配置
			getDistributeConf(request, response, tmc);
		} else if (subtype.equals("getDistributeNodeList")) {
			// 获取多域帐号分发节点配置列表
			getDistributeNodeList(request, response, tmc);
		} else if (subtype.equals("getDistributeNodeUserList")) {
			// 获取多域帐号分发用户配置列表
			getDistributeNodeUserList(request, response, tmc);
		} else if (subtype.equals("getGatewayConditionList")) {
			// 获取网关无条件发送移动设备条件列表
			getGatewayConditionList(request, response, tmc);
		} else if (subtype.equals("getNotUseGatewayConditionList")) {
			// 获取不使用网关的邮件邮件地址相关信息列表
			getNotUseGatewayConditionList(request, response, tmc);
		} else if (subtype.equals("getSendFailCondList")) {
			// 获取网关发送失败条件列表
			getSendFailCondList(request, response, tmc);
		} else if (subtype.equals("getRemoteGatewayList")) {
			// 获取远程网关信息队列
			getRemoteGatewayList(request, response, tmc);
		} else if (subtype.equals("getRemoteGateway")) {
			// 获取远程网关配置信息
			getRemoteGateway(request, response, tmc);
		} else if (subtype.equals("getTcpServer")) {
			// 获取Tcp服务参数
			getTcpServer(request, response, tmc);
		} else if (subtype.equals("getXmppConf")) {
			// 获取XMPP链接配置
			getXmppConf(request, response, tmc);
		} else if (subtype.equals("getTransProxyConf")) {
			// 获取传输代理服务
			getTransProxyConf(request, response, tmc);
		} else if (subtype.equals("getBiCallConf")) {
			// 获取回拨接口配置
			getBiCallConf(request, response, tmc);
		} else if (subtype.equals("getArchiveServerConf")) {
			// 获取邮件归档配置
			getArchiveServerConf(request, response, tmc);
		} else if (subtype.equals("getIMModuleList")){
            //获取TI服务转发配置
		    getIMModuleList(request,response,tmc);
		} else if (subtype.equals("getPortList")){
            //获取SMTP服务指定端口配置列表
		    getPortList(request,response,tmc);
		} else if (subtype.equals("getGatewayList")){
            //网关无条件发送移动设备列表
		    getGatewayList(request,response,tmc);
		} else if (subtype.equals("getUseGatewayCondList")){
            //获取使用网关条件列表
		    getUseGatewayCondList(request,response,tmc);
		} else if (subtype.equals("getNotUseGatewayCondList")){
            //获取不使用网关条件列表
		    getNotUseGatewayCondList(request,response,tmc);
		} else if (subtype.equals("getTSClientConf")){
            //获取TS服务配置
			getTSClientConf(request,response,tmc);
		} else if (subtype.equals("getTSServerConf")){

		    //获取TSServer服务配置
			getTSServerConf(request,response,tmc);
		} else if (subtype.equals("getTRClientConf")){
            //获取TR服务配置
			getTRClientConf(request,response,tmc);
		} else if (subtype.equals("getTRServerConf")){
            //获取TRServer服务配置
			getTRServerConf(request,response,tmc);
		} else if (subtype.equals("getSearchClientConf")){
            //获取搜索组件服务配置
			getSearchClientConf(request,response,tmc);
		} else if (subtype.equals("getSessionClientConf")){
            //获取会话组件服务配置
			getSessionClientConf(request,response,tmc);
		} else if (subtype.equals("getArchiveClientConf")){
            //获取归档组件服务配置
			getArchiveClientConf(request,response,tmc);
		} else if (subtype.equals("getPushClient1")){
            //获取消息推送服务配置
			getPushClient1(request,response,tmc);
		} else if (subtype.equals("getLogClientConf")){
            //获取日志组件服务配置
			getLogClientConf(request,response,tmc);
		} else if (subtype.equals("getIPConf")){
            //获取IP配置
			getIPConf(request,response,tmc);
		} else if (subtype.equals("getNetworkCondList")){
            //获取网络访问条件列表
			getNetworkCondList(request,response,tmc);
		} else if (subtype.equals("getDomainList")){
            //获取域列表
			getDomainList(request,response,tmc);
		} else if (subtype.equals("testMessageSend")){
            //测试消息发送
			testMessageSend(request,response);
		} else if (subtype.equals("getCMList")){
            //获取客户插件列表
			getCMList(request,response,tmc);
		} else if (subtype.equals("getSecConf")){
            //获取参数安全配置
			getSecConf(request,response,tmc);
		} else if (subtype.equals("getLDAPSyncConf")){
            //获取LDAP同步配置
			getLDAPSyncConf(request,response,tmc);
		} else if (subtype.equals("getCommonAccountConf")){
            //获取公用帐号配置
			getCommonAccountConf(request,response,tmc);
		} else if (subtype.equals("getDomainGatewayConditionList")){
            //获取无条件发移动设备域列表
			getDomainGatewayConditionList(request,response,tmc);
		} else if (subtype.equals("getBackupConf")){
            //获取邮件备份配置
			getBackupConf(request,response,tmc);
		} else if (subtype.equals("getNotErrorsList")){
            //获取不记录特定SMTP错误信息内容
			getNotErrorsList(request,response,tmc);
		}
	}

	/**
	 * 更新管理平台配置信息
	 */
	public static void updateSysConf(
			HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		// Same gatekeeping as getSysConf: session, then user, then rights. Each failure is
		// answered with its own message key and an early return, so nothing is changed for a
		// refused caller.
		MailSession ms = WebUtil.getms(request, response);
		// 判断用户如果未登录直接返回
		if (ms == null) {
			AjaxUtil.ajaxFail(request, response, "info.nologin", null);
			return;
		}
		UserInfo userinfo = ms.userinfo;
		// 判断用户登录信息
		if (userinfo == null) {
			AjaxUtil.ajaxFail(request, response, "info.loginfail", null);
			return;
		}

		// subtype用于判断页面是要更新那部分系统配置信息
		String subtype = WebUtil.getParameter(request, true, "subtype");
		// Among the update subtypes, only saveDomainGatewayCondition lets a domain administrator
		// past this check; getDomainGatewayConditionList, the other permitted subtype, belongs to
		// the read side.
		if (!mayEditSysConf(userinfo, subtype)) {
			AjaxUtil.ajaxFail(request, response, "info.noright", null);
			return;
		}
		TMConfig tmc = EditTMConfig.getTMConfig();

		// Each handler writes its own reply, and this method adds none. An unmatched subtype runs
		// no handler and sends no reply, but still reaches the setConfig call below.
		if (subtype.equals("saveGatewayCondition")) {
			// 更新无条件发送移动设备条件
			saveGatewayCondition(request, response, tmc);
		} else if (subtype.equals("saveNotUseGatewayCondition")) {
			// 更新不使用网关的邮件邮件地址相关信息
			saveNotUseGatewayCondition(request, response, tmc);
		} else if (subtype.equals("saveSendFailCondition")) {
			// 更新网关发送失败条件
			saveSendFailCondition(request, response, tmc);
		} else if (subtype.equals("saveRemoteGateway")) {
			// 更新远程网关配置信息
			saveRemoteGateway(request, response, tmc);
		} else if (subtype.equals("saveIMModule")){
            //Ti服务转发配置
	        saveIMModule(request,response,tmc);
        } else if (subtype.equals("delPortConf")){
            //删除SMTP端口配置
	        delPortConf(request,response,tmc);
        } else if (subtype.equals("saveGatewayCondConf")){
            //保存网关无条件发送移动设备
	        saveGatewayCondConf(request,response,tmc);
        } else if (subtype.equals("saveIMModuleConf")){
            //保存TI服务转发
			saveIMModuleConf(request,response,tmc);
		} else if (subtype.equals("saveNetworkCtrlConf")){
            //保存网络访问控制配置
			saveNetworkCtrlConf(request,response,tmc);
		} else if (subtype.equals("saveSysCert")){
            //保存证书
			saveSysCert(request,response,tmc);
		} else if (subtype.equals("saveDistributeNode")){
            //保存多域帐号分发节点
			saveDistributeNode(request,response,tmc);
		} else if (subtype.equals("saveDistributeNodeUser")){
            //保存多域帐号分发用户
			saveDistributeNodeUser(request,response,tmc);
		} else if (subtype.equals("saveCM")){
            //保存客户插件
			saveCM(request,response,tmc);
		} else if (subtype.equals("CommonAccountConf")){
            //保存公用帐号
			saveCommonAccountConf(request,response,tmc);
		} else if (subtype.equals("saveDomainGatewayCondition")){
            //保存无条件移动设备网关域
			saveDomainGatewayCondition(request,response,tmc);
		} else if (subtype.equals("saveOUList")){
            //保存企业组织信息列表
			saveOUList(request,response,tmc);
		}

		// Runs after every branch. That includes a subtype that matched nothing and a handler that
		// already answered with a failure, such as saveSysCert after a certificate error, so the
		// in-memory TMConfig is handed to ServerConf even when no file was saved. Handlers that
		// persist ModuleList, CertList, ControlItemList, NodeList or CustomMessageList do not
		// modify tmc themselves, yet this call still runs for them.
		ServerConf.setConfig(tmc);

	}

	/**
	 * The system settings (passwords of the API, the token sign-in, the directories...) are the
	 * system administrator's; a domain administrator reaches only the gateway conditions of his
	 * own domain.
	 */
	private static boolean mayEditSysConf(UserInfo userinfo, String subtype) {
		// Checks run from the widest right to the narrowest. The root postmaster passes before
		// account is read, which lets that user through even without an account object; any other
		// user with no account is refused outright.
		if (userinfo.isPostmasterRoot()) {
			return true;
		}
		if (userinfo.account == null) {
			return false;
		}
		// A system administrator may read and change every subtype that the two dispatchers know.
		if (userinfo.account.isUserType(UserAccount.usertype_SYSTEMADMIN)) {
			return true;
		}
		// A domain administrator passes only for the two domain gateway subtypes, and every other
		// account type gets false. Example: a domain administrator asking for smtpserver gets
		// false, and the caller answers info.noright; the same user sending
		// saveDomainGatewayCondition gets true. subtype.equals is reached only for a domain
		// administrator, so subtype must be non-null at that point.
		return userinfo.account.isUserType(UserAccount.usertype_DOMAINADMIN)
				&& (subtype.equals("getDomainGatewayConditionList") || subtype.equals("saveDomainGatewayCondition"));
	}

	// ------------------------- 获取系统配置信息 ---------------------------

	// 获取系统参数

	private static void getGeneralConf(
			HttpServletRequest request, HttpServletResponse response, TMConfig tmc)
			throws ServletException, IOException {

		// Each put can throw JSONException. One failure abandons the whole object, and the catch
		// below sends a failure with no message key, so the page gets either every field or none
		// of them.
		try {
			// Keys are the TMConfig field names exactly, so the page can map each value back to
			// the same-named field when it posts the form. SYS_MAILINDEX is read through the class
			// name, so it is a static field with one value shared by every TMConfig instance, not
			// just tmc.
			JSONObject jo = new JSONObject();
			// 用户认证方式
			jo.put("USER_AUTH_TYPE", tmc.USER_AUTH_TYPE);
			// 集群编号
			jo.put("CLUSTERNODEID", tmc.CLUSTERNODEID);
			// 系统管理员邮箱
			jo.put("POSTMASTER", tmc.POSTMASTER);
			// 系统错误邮件接收人邮箱
			jo.put("ERRORS_ADMIN", tmc.ERRORS_ADMIN);
			// 系统建议邮件接收人邮箱
			jo.put("SUGGEST_ADMIN", tmc.SUGGEST_ADMIN);
			// 集群编号
			jo.put("CLUSTERNODEID", tmc.CLUSTERNODEID);
			// 错误邮件附件方式
			jo.put("ERRORS_MESSAGE_ATTACH_TYPE", tmc.ERRORS_MESSAGE_ATTACH_TYPE);
			// 日志记录级别
			jo.put("LOG_LEVEL", tmc.LOG_LEVEL);
			// 日志记录语言
			jo.put("LOG_LANGUAGE", tmc.LOG_LANGUAGE);
			// 邮箱大小告警阀值
			jo.put("ALARM_MSGBOX_SIZE", tmc.ALARM_MSGBOX_SIZE);
			// 自动清理垃圾及病毒邮件的间隔
			jo.put("JOB_CLEAN_SPAMVIRUSMSG_INTERVAL", tmc.JOB_CLEAN_SPAMVIRUSMSG_INTERVAL);
			// 未清理邮件通知间隔
			jo.put("SYS_NOTCLEAN_MAIL_NOTICE_INTERVAL", tmc.SYS_NOTCLEAN_MAIL_NOTICE_INTERVAL);
			// 定时发送邮件任务
			jo.put("JOB_SENDSOMETIME", tmc.JOB_SENDSOMETIME);
			// 系统收件箱邮件自动删除时间
			jo.put("SYS_POSTMASTER_INBOX_DELETE_INTERVAL", tmc.SYS_POSTMASTER_INBOX_DELETE_INTERVAL);
			// 邮件自动删除时间
			jo.put("SYS_MAIL_AUTO_DELETE_INTERVAL", tmc.SYS_MAIL_AUTO_DELETE_INTERVAL);
			// 已发送邮件自动删除时间
			jo.put("SYS_MAIL_AUTO_DELETE_INTERVAL_SEND", tmc.SYS_MAIL_AUTO_DELETE_INTERVAL_SEND);
			// 系统运行日志自动删除时间
			jo.put("SYS_LOG_DELETE_INTERVAL", tmc.SYS_LOG_DELETE_INTERVAL);
			// 邮件详细记录信息自动删除时间
			jo.put("SYS_LOG_MSGDETAIL_DELETE_INTERVAL", tmc.SYS_LOG_MSGDETAIL_DELETE_INTERVAL);
			// 系统编码设置
			jo.put("SYS_DEFAULT_ENCODING", tmc.SYS_DEFAULT_ENCODING);
			// 邮箱Maildir目录位置
			jo.put("SYS_MAILDIR", tmc.SYS_MAILDIR);
			// 邮箱索引目录位置
			jo.put("SYS_MAILINDEX", TMConfig.SYS_MAILINDEX);
			// 所采用的搜索服务类别
			jo.put("SYS_SEARCHSERVER_TYPE", tmc.SYS_SEARCHSERVER_TYPE);
			// 自动运行方式
			jo.put("SYS_AUTORUN_TYPE", tmc.SYS_AUTORUN_TYPE);
			// 邮箱目录是否使用哈希
			jo.put("SYS_MAILDIR_USEHASH", tmc.SYS_MAILDIR_USEHASH);
			// 备份目录位置
			jo.put("SYS_BACKUP_PATH", tmc.SYS_BACKUP_PATH);
			// Web临时目录位置
			jo.put("SYS_WEB_TEMP_PATH", tmc.SYS_WEB_TEMP_PATH);
			// 临时目录位置
			jo.put("SYS_TEMP_PATH", tmc.SYS_TEMP_PATH);
			// 日志目录位置
			jo.put("SYS_LOG_PATH", tmc.SYS_LOG_PATH);
			// 邮箱空间占用过大阀值
			jo.put("ALARM_MAILDIR_SIZE", tmc.ALARM_MAILDIR_SIZE);
			// 日志目录空间占用过大阀值
			jo.put("ALARM_LOGPATH_SIZE", tmc.ALARM_LOGPATH_SIZE);
			// 是否启用TXT文本用户缓存
			jo.put("SYS_USE_TXTUSERCACHE", tmc.SYS_USE_TXTUSERCACHE);
			// TXT文本用户缓存自动删除时间
			jo.put("SYS_CLEAR_TXTUSERCACHE_INTERVAL", tmc.SYS_CLEAR_TXTUSERCACHE_INTERVAL);
			// 日志最大大小
			jo.put("SYS_LOG_MAXSIZE", tmc.SYS_LOG_MAXSIZE);
			// 系统记录日志后，直接写入磁盘
			jo.put("SYS_LOG_DIRECTLY", tmc.SYS_LOG_DIRECTLY);
			// 记录邮件详细信息
			jo.put("SYS_LOG_MSGDETAIL", tmc.SYS_LOG_MSGDETAIL);
			// 启用客户搜索缓存
			jo.put("SYS_ENABLE_CSC", tmc.SYS_ENABLE_CSC);
			// 是否使用TBOX
			jo.put("SYS_USE_TBOX", tmc.SYS_USE_TBOX);
			// 记录用户操作日志
			jo.put("SYS_LOG_USERACTION", tmc.SYS_LOG_USERACTION);
			// 启用邮件跟踪功能
			jo.put("SYS_ENABLE_MAIL_TRACE", tmc.SYS_ENABLE_MAIL_TRACE);
			// 启用线程跟踪
			jo.put("SYS_ENABLE_THREADTRACE", tmc.SYS_ENABLE_THREADTRACE);
			// 记录线程跟踪日志
			jo.put("SYS_LOG_THREADTRACE", tmc.SYS_LOG_THREADTRACE);
			// 启用内存跟踪
			jo.put("SYS_ENABLE_MEMORYTRACE", tmc.SYS_ENABLE_MEMORYTRACE);
			// 邮件过滤操作信息处理方式
			jo.put("SYS_FILTER_ACTION_TYPE", tmc.SYS_FILTER_ACTION_TYPE);
			// 操作系统名称
			jo.put("SYS_OSENGIAN", tmc.SYS_OSENGIAN);
			// 用户账号控制接口JAVA类名称
			jo.put("SYS_USERACCOUNTINTERFACE_CLASS", tmc.SYS_USERACCOUNTINTERFACE_CLASS);
			// 输入转换类
			jo.put("SYS_INPUT_MAIL_CONVERTOR", tmc.SYS_INPUT_MAIL_CONVERTOR);
			// 外部Webservice接口用户
			jo.put("SYS_API_USERNAME", tmc.SYS_API_USERNAME);
			//  外部Webservice接口用户口令
			jo.put("SYS_API_PASSWORD", tmc.SYS_API_PASSWORD);
			// Token认证密钥
			jo.put("SYS_TOKENAUTH_PASSWORD", tmc.SYS_TOKENAUTH_PASSWORD);
			// 邮件处理JAVA类名称
			jo.put("SYS_CUSTOMACTION_MESSAGEPROCESS", tmc.SYS_CUSTOMACTION_MESSAGEPROCESS);
			// 新邮件到达处理JAVA类名称
			jo.put("SYS_CUSTOMACTION_NEWMAIL", tmc.SYS_CUSTOMACTION_NEWMAIL);
			// 用户账号同步信息处理JAVA类名称
			jo.put("SYS_CUSTOMACTION_SYNCUSERACCOUNT", tmc.SYS_CUSTOMACTION_SYNCUSERACCOUNT);
			// 用户账号同步间隔时间
			jo.put("SYS_CUSTOMACTION_SYNCUSERACCOUNT_INTERVAL", tmc.SYS_CUSTOMACTION_SYNCUSERACCOUNT_INTERVAL);
			// 用户密码同步信息处理JAVA类名称
			jo.put("SYS_CUSTOMACTION_SYNCPASSWORD", tmc.SYS_CUSTOMACTION_SYNCPASSWORD);
			// 用户登录信息处理JAVA类名称
			jo.put("SYS_CUSTOMACTION_LOGINCLASS", tmc.SYS_CUSTOMACTION_LOGINCLASS);
			// 系统Web接口认证JAVA类名称
			jo.put("SYS_WEB_AUTH_CLASS", tmc.SYS_WEB_AUTH_CLASS);
			// 存储系统服务器地址
			jo.put("MAILSTORE_SERVER", tmc.MAILSTORE_SERVER);
			// 存储系统端口
			jo.put("MAILSTORE_PORT", tmc.MAILSTORE_PORT);
			// 服务器网关运行模式
			jo.put("SYS_GATEWAY_MODE", tmc.SYS_GATEWAY_MODE);
			// 边界网关模式内部域授权服务器配置
			jo.put("SYS_GATEWAY_AUTH_BACKEND", tmc.SYS_GATEWAY_AUTH_BACKEND);
			// 边界网关模式内部域
			jo.put("SYS_GATEWAY_DEFAULT_DOMAIN", tmc.SYS_GATEWAY_DEFAULT_DOMAIN);
			// 仅使用邮箱别名
			jo.put("SYS_ONLYUSEALIAS", tmc.SYS_ONLYUSEALIAS);
			// 邮件已读则不允许撤回
			jo.put("SYS_CANNOT_WITHDRAW_IFREAD", tmc.SYS_CANNOT_WITHDRAW_IFREAD);
			// 邮件审批监控，收到新审批告知邮件
			jo.put("SYS_APPROVE_NEWAPPROVENOTE", tmc.SYS_APPROVE_NEWAPPROVENOTE);
			// 审批超时通知期限
			jo.put("SYS_APPROVE_NOTE_PERIOD", tmc.SYS_APPROVE_NOTE_PERIOD);

			// The group key, not the field names, tells the page which settings form the values
			// belong to. Every getter of this shape uses its own key, such as sysSendMailConf and
			// sysSMTPConf below, so keys must stay unique across groups.
			Hashtable hsValues = new Hashtable();
			hsValues.put("sysGeneralConf", jo);
			AjaxUtil.ajaxSuccess(request, response, null, null, hsValues);
		} catch (JSONException e) {
			// Reached only when a put fails; because ajaxSuccess comes after all puts, no partial
			// object is ever sent.
			AjaxUtil.ajaxFail(request, response, null, null);
		}
	}

	// 获取系统邮件发送配置信息

	private static void getSendMailConf(
			HttpServletRequest request, HttpServletResponse response, TMConfig tmc)
			throws ServletException, IOException {

		try {
			// Same shape as getGeneralConf: the SMAIL fields go out in one object under
			// sysSendMailConf. The remote gateway retry count and concurrency are sent next to the
			// three switches that enable remote gateway delivery, its send policy and its failure
			// policy, so the form receives them together.
			JSONObject jo = new JSONObject();
			// 邮件发送处理线程数
			jo.put("MAX_SMAIL_THREADS", tmc.MAX_SMAIL_THREADS);
			// 邮件发送重试间隔
			jo.put("SMAIL_RETRY_TIMEOUT", tmc.SMAIL_RETRY_TIMEOUT);
			// 邮件发送重试次数
			jo.put("SMAIL_MAX_RETRY", tmc.SMAIL_MAX_RETRY);
			// 重试时间增长系数
			jo.put("SMAIL_RETRY_INCR_RATIO", tmc.SMAIL_RETRY_INCR_RATIO);
			// 绑定发出邮件的IP地址 
			jo.put("SMAIL_BIND_IP", tmc.SMAIL_BIND_IP);
			// 轮流绑定发出邮件的IP地址
			jo.put("SMAIL_INTURN_BIND_IP", tmc.SMAIL_INTURN_BIND_IP);
			// 邮件发送超时设置
			jo.put("SMAIL_TIMEOUT", tmc.SMAIL_TIMEOUT);
			// 是否启用投递异常处理模块
			jo.put("SMAIL_EXCEPTION_ENABLE", tmc.SMAIL_EXCEPTION_ENABLE);
			// SMTP转发邮件使用系统过滤规则
			jo.put("SMAIL_RELAY_ENABLE_SYSTEM_FILTER", tmc.SMAIL_RELAY_ENABLE_SYSTEM_FILTER);
			// 不对垃圾及病毒邮件进行监控
			jo.put("SMAIL_NOT_MONITOR_SPAMORVIRUS", tmc.SMAIL_NOT_MONITOR_SPAMORVIRUS);
			// 监控在审批之前进行
			jo.put("SMAIL_MONITOR_BEFORE_APPROVE", tmc.SMAIL_MONITOR_BEFORE_APPROVE);
			// 审批邮件发送给本人
			jo.put("SMAIL_APPROVE_SEND_SELF", tmc.SMAIL_APPROVE_SEND_SELF);
			// 审批时将收件人作为整体
			jo.put("SMAIL_APPROVE_RCPT_AS_WHOLE", tmc.SMAIL_APPROVE_RCPT_AS_WHOLE);
			// 发送邮件时加入邮件追踪码
			jo.put("SMAIL_ADD_TID", tmc.SMAIL_ADD_TID);
			// 发送需审批邮件时通知审批人员
			jo.put("SMAIL_APPROVE_SEND_NEEDAPPROVENOTE", tmc.SMAIL_APPROVE_SEND_NEEDAPPROVENOTE);
			// 隐藏发件人信息
			jo.put("SMAIL_HIDE_FROMINFO", tmc.SMAIL_HIDE_FROMINFO);
			// 记录邮件发送会话过程
			jo.put("SMAIL_LOG_SESSION", tmc.SMAIL_LOG_SESSION);
			// 启用相同邮件发送检测
			jo.put("SMAIL_ENABLE_SEND_SAME_MAIL_CHECK", tmc.SMAIL_ENABLE_SEND_SAME_MAIL_CHECK);
			// 解析winmail.dat
			jo.put("SMAIL_UNWINMAILDAT", tmc.SMAIL_UNWINMAILDAT);
			// SMTP-HELO认证指定的主机名的取值方式
			jo.put("SMAIL_HELO_TYPE", tmc.SMAIL_HELO_TYPE);
			// 启用远程网关投递
			jo.put("SMAIL_USE_REMOTEGATEWAY", tmc.SMAIL_USE_REMOTEGATEWAY);
			// 启用远程网关发送策略
			jo.put("SMAIL_USE_GATEWAY_CONDITION", tmc.SMAIL_USE_GATEWAY_CONDITION);
			// 启用远程网关发送失败策略
			jo.put("SMAIL_USE_GATEWAY_FILL_FAIL_CONDITION", tmc.SMAIL_USE_GATEWAY_FILL_FAIL_CONDITION);
			// 远程网关执行策略具体参数 - 网关重试次数
			jo.put("SMAIL_REMOTEGATEWAY_MAX_RETRY", tmc.SMAIL_REMOTEGATEWAY_MAX_RETRY);
			// 远程网关执行策略具体参数 - 发送网关数目
			jo.put("SMAIL_REMOTEGATEWAY_MAX_CONCURRENCE", tmc.SMAIL_REMOTEGATEWAY_MAX_CONCURRENCE);
			
			Hashtable hsValues = new Hashtable();
			hsValues.put("sysSendMailConf", jo);
			AjaxUtil.ajaxSuccess(request, response, null, null, hsValues);
		} catch (JSONException e) {
			AjaxUtil.ajaxFail(request, response, null, null);
		}
	}

	
	/**
	 * Copies the SMTP listener settings under sysSMTPConf. These cover the greeting, the
	 * authentication switches and exempt IPs, failure lockout, thread and recipient limits,
	 * timeouts, message-size and resource thresholds, relay, spam and frequency controls,
	 * access-rate limits and session logging. A JSONException from any put turns the whole reply
	 * into a failure with no message key.
	 */
	private static void getSMTPConf(HttpServletRequest request,HttpServletResponse response, TMConfig tmc) throws ServletException, IOException {
		try{
			JSONObject jo=new JSONObject();
			jo.put("SMTP_HELLO_MESSAGE",tmc.SMTP_HELLO_MESSAGE);
			jo.put("SMTP_LOCAL_IP",tmc.SMTP_LOCAL_IP);
			jo.put("SMTP_ENABLE_AUTH",tmc.SMTP_ENABLE_AUTH);
			jo.put("SMTP_ENABLE_AUTH_INSYSTEM",tmc.SMTP_ENABLE_AUTH_INSYSTEM);
			jo.put("SMTP_ENABLE_AUTH_INSYSTEM_NOTSAMEDOMAIN",tmc.SMTP_ENABLE_AUTH_INSYSTEM_NOTSAMEDOMAIN);
			jo.put("SMTP_ENABLE_MUST_AUTH",tmc.SMTP_ENABLE_MUST_AUTH);
			jo.put("SMTP_NOAUTH_IPS",tmc.SMTP_NOAUTH_IPS);
			jo.put("SMTP_MAX_FAILURE_NUM",tmc.SMTP_MAX_FAILURE_NUM);
			jo.put("SMTP_BADLOGIN_WAIT",tmc.SMTP_BADLOGIN_WAIT);
			jo.put("SMTP_FAILURE_LOCKTIME",tmc.SMTP_FAILURE_LOCKTIME);
			jo.put("MAX_SMTP_THREADS",tmc.MAX_SMTP_THREADS);
			jo.put("SMTP_MAX_RCPTS",tmc.SMTP_MAX_RCPTS);
			jo.put("SMTP_ILLEGAL_RCPTS",tmc.SMTP_ILLEGAL_RCPTS);
			
			jo.put("MAX_MTA_OPS",tmc.MAX_MTA_OPS);
			jo.put("STD_SMTP_TIMEOUT",tmc.STD_SMTP_TIMEOUT);
			jo.put("STD_SMTP_SSL_TIMEOUT",tmc.STD_SMTP_SSL_TIMEOUT);
			jo.put("SMTP_READCMD_TIMEOUT",tmc.SMTP_READCMD_TIMEOUT);
			jo.put("SMTP_MAX_MESSAGE_SIZE",tmc.SMTP_MAX_MESSAGE_SIZE);
			
			jo.put("SMTP_MIN_DISK_SPACE",tmc.SMTP_MIN_DISK_SPACE);
			jo.put("SMTP_MIN_VIRT_MEM_SPACE",tmc.SMTP_MIN_VIRT_MEM_SPACE);
			jo.put("SMTP_MAX_SESSION_CMD_NUM",tmc.SMTP_MAX_SESSION_CMD_NUM);		
			jo.put("SMTP_MAX_INVAILD_CMDNUM",tmc.SMTP_MAX_INVAILD_CMDNUM);	
			jo.put("SMTP_CHECK_MAILER_DOMAIN",tmc.SMTP_CHECK_MAILER_DOMAIN);	
			jo.put("SMTP_ALLOW_RELAY",tmc.SMTP_ALLOW_RELAY);	
			jo.put("SMTP_SEND_SAME_CONTROL",tmc.SMTP_SEND_SAME_CONTROL);	
			jo.put("SMTP_SEND_FREQ",tmc.SMTP_SEND_FREQ);	
			jo.put("SMTP_MORE_SPAM_CONTROL",tmc.SMTP_MORE_SPAM_CONTROL);	
			jo.put("SMTP_FLOW_ALERT",tmc.SMTP_FLOW_ALERT);	
			jo.put("SMTP_FLOW_LOG_INTERVAL",tmc.SMTP_FLOW_LOG_INTERVAL);	
			jo.put("SMTP_LOGINSEND_ABNORMAL",tmc.SMTP_LOGINSEND_ABNORMAL);	
			jo.put("SMTP_IFNOTUSER_DENY",tmc.SMTP_IFNOTUSER_DENY);	
			jo.put("SMTP_ALLOW_VRFY",tmc.SMTP_ALLOW_VRFY);	
			jo.put("SMTP_ALLOW_ETRN",tmc.SMTP_ALLOW_ETRN);	
			jo.put("SMTP_DISABLE_RSET_RESEND",tmc.SMTP_DISABLE_RSET_RESEND);	
			jo.put("SMTP_ALLOW_NULL_SENDER",tmc.SMTP_ALLOW_NULL_SENDER);	
			jo.put("SMTP_FROM_MAILFROM_PROCESS",tmc.SMTP_FROM_MAILFROM_PROCESS);	
			jo.put("SMTP_RCPTFULL_PROCESS",tmc.SMTP_RCPTFULL_PROCESS);	
			jo.put("SMTP_SMART_DNS_HOST",tmc.SMTP_SMART_DNS_HOST);	
			jo.put("SMTP_DNS_NOMX_USE_A",tmc.SMTP_DNS_NOMX_USE_A);	
			jo.put("SMTP_MAX_ACCESS_FREQ",tmc.SMTP_MAX_ACCESS_FREQ);	
			jo.put("SMTP_MAX_CUR_ACCESS",tmc.SMTP_MAX_CUR_ACCESS);	
			jo.put("SMTP_ACCESS_CONTROL_WHITELIST",tmc.SMTP_ACCESS_CONTROL_WHITELIST);	
			jo.put("SMTP_ENABLE_SMART_SPAM_IP",tmc.SMTP_ENABLE_SMART_SPAM_IP);	
			jo.put("SMTP_ENABLE_ANTIFAKESENDER",tmc.SMTP_ENABLE_ANTIFAKESENDER);	
			jo.put("SMTP_ENABLE_SAMEDOMAIN_FORCEAUTH",tmc.SMTP_ENABLE_SAMEDOMAIN_FORCEAUTH);	
			jo.put("SMTP_LOG_SESSION",tmc.SMTP_LOG_SESSION);	
			jo.put("SMTP_ENABLE_NOBODY",tmc.SMTP_ENABLE_NOBODY);	
			jo.put("SMTP_LISTEN_SIZE",tmc.SMTP_LISTEN_SIZE);	
			jo.put("SMTP_RECVLEN",tmc.SMTP_RECVLEN);	
			
			Hashtable hsValues=new Hashtable();
			hsValues.put("sysSMTPConf", jo);
			AjaxUtil.ajaxSuccess(request, response, null, null, hsValues);
		}catch(JSONException e){
			AjaxUtil.ajaxFail(request, response, null, null);
		}
		
	}
	
	/**
	 * POP3 listener settings under sysPOP3Conf. The POP3AGENT_UNIACCOUNT entries form a second
	 * block for a single collection account: server, port, user name, password, removal switch,
	 * SSL and target folder. They go out in the same object as the listener fields, after the
	 * agent interval, thread count and antispam and antivirus switches.
	 */
	private static void getPOP3Conf(HttpServletRequest request,HttpServletResponse response, TMConfig tmc) throws ServletException, IOException {
		try{
			JSONObject jo=new JSONObject();
			jo.put("POP3_HELLO_MESSAGE",tmc.POP3_HELLO_MESSAGE);
			jo.put("POP3_BADLOGIN_WAIT",tmc.POP3_BADLOGIN_WAIT);
			jo.put("POP3_MAX_FAILURE_NUM",tmc.POP3_MAX_FAILURE_NUM);
			jo.put("POP3_FAILURE_LOCKTIME",tmc.POP3_FAILURE_LOCKTIME);
			jo.put("MAX_POP3_THREADS",tmc.MAX_POP3_THREADS);
			jo.put("POP3_LISTEN_SIZE",tmc.POP3_LISTEN_SIZE);
			jo.put("STD_POP3_TIMEOUT",tmc.STD_POP3_TIMEOUT);
			jo.put("STD_POP3_SSL_TIMEOUT",tmc.STD_POP3_SSL_TIMEOUT);
			jo.put("POP3_READCMD_TIMEOUT",tmc.POP3_READCMD_TIMEOUT);
			jo.put("POP3_MAX_CMDNUM_BEFORE_AUTH",tmc.POP3_MAX_CMDNUM_BEFORE_AUTH);
			jo.put("POP3_MAX_INVAILD_CMDNUM",tmc.POP3_MAX_INVAILD_CMDNUM);
			jo.put("POP3_MIN_VIRT_MEM_SPACE",tmc.POP3_MIN_VIRT_MEM_SPACE);
			jo.put("POP3_MAX_ACCESS_FREQ",tmc.POP3_MAX_ACCESS_FREQ);
			jo.put("POP3_MAX_CUR_ACCESS",tmc.POP3_MAX_CUR_ACCESS);
			jo.put("POP3_ACCESS_CONTROL_WHITELIST",tmc.POP3_ACCESS_CONTROL_WHITELIST);
			jo.put("POP3_NOAUTH_IPS",tmc.POP3_NOAUTH_IPS);
			jo.put("POP3_FORCE_DELETE",tmc.POP3_FORCE_DELETE);
			jo.put("POP3_DISABLE_SETREAD",tmc.POP3_DISABLE_SETREAD);
			jo.put("POP3_MSGID_PREFIX",tmc.POP3_MSGID_PREFIX);
			jo.put("POP3_ONLY_RCVFROMTIME",tmc.POP3_ONLY_RCVFROMTIME);
			jo.put("POP3_ONLY_POP3_DAYS",tmc.POP3_ONLY_POP3_DAYS);
			jo.put("POP3_LOG_SESSION",tmc.POP3_LOG_SESSION);
			jo.put("POP3_AGENT_RUN_INTERVAL",tmc.POP3_AGENT_RUN_INTERVAL);
			jo.put("MAX_POP3AGENT_THREADS",tmc.MAX_POP3AGENT_THREADS);
			jo.put("POP3_AGENT_NOT_ANTISPAM",tmc.POP3_AGENT_NOT_ANTISPAM);
			jo.put("POP3_AGENT_NOT_ANTIVIRUS",tmc.POP3_AGENT_NOT_ANTIVIRUS);
			
			jo.put("POP3AGENT_UNIACCOUNT_ENABLE",tmc.POP3AGENT_UNIACCOUNT_ENABLE);
			jo.put("POP3AGENT_UNIACCOUNT_SERVER",tmc.POP3AGENT_UNIACCOUNT_SERVER);
			jo.put("POP3AGENT_UNIACCOUNT_PORT",tmc.POP3AGENT_UNIACCOUNT_PORT);
			jo.put("POP3AGENT_UNIACCOUNT_USERNAME",tmc.POP3AGENT_UNIACCOUNT_USERNAME);
			jo.put("POP3AGENT_UNIACCOUNT_PASSWORD",tmc.POP3AGENT_UNIACCOUNT_PASSWORD);
			jo.put("POP3AGENT_UNIACCOUNT_REMOVEMESSAGE",tmc.POP3AGENT_UNIACCOUNT_REMOVEMESSAGE);
			jo.put("POP3AGENT_UNIACCOUNT_SSL",tmc.POP3AGENT_UNIACCOUNT_SSL);
			jo.put("POP3AGENT_UNIACCOUNT_MOVETO",tmc.POP3AGENT_UNIACCOUNT_MOVETO);
			
			Hashtable hsValues=new Hashtable();
			hsValues.put("sysPOP3Conf", jo);
			AjaxUtil.ajaxSuccess(request, response, null, null, hsValues);
		}catch(JSONException e){
			AjaxUtil.ajaxFail(request, response, null, null);
		}
		
	}
	/**
	 * Mirrors the POP3 listener fields under sysIMAP4Conf. It adds the two switches that log raw
	 * client-to-server and server-to-client content; unlike POP3 it has no agent block and no
	 * minimum memory value.
	 */
	private static void getIMAP4Conf(HttpServletRequest request,HttpServletResponse response, TMConfig tmc) throws ServletException, IOException {
		try{
			JSONObject jo=new JSONObject();
			jo.put("IMAP4_HELLO_MESSAGE",tmc.IMAP4_HELLO_MESSAGE);
			jo.put("IMAP4_BADLOGIN_WAIT",tmc.IMAP4_BADLOGIN_WAIT);
			jo.put("IMAP4_MAX_FAILURE_NUM",tmc.IMAP4_MAX_FAILURE_NUM);
			jo.put("IMAP4_FAILURE_LOCKTIME",tmc.IMAP4_FAILURE_LOCKTIME);
			jo.put("MAX_IMAP4_THREADS",tmc.MAX_IMAP4_THREADS);
			jo.put("IMAP4_LISTEN_SIZE",tmc.IMAP4_LISTEN_SIZE);
			jo.put("STD_IMAP4_TIMEOUT",tmc.STD_IMAP4_TIMEOUT);
			jo.put("STD_IMAP4_SSL_TIMEOUT",tmc.STD_IMAP4_SSL_TIMEOUT);
			jo.put("IMAP4_READCMD_TIMEOUT",tmc.IMAP4_READCMD_TIMEOUT);
			jo.put("IMAP4_MAX_CMDNUM_BEFORE_AUTH",tmc.IMAP4_MAX_CMDNUM_BEFORE_AUTH);
			jo.put("IMAP4_MAX_INVAILD_CMDNUM",tmc.IMAP4_MAX_INVAILD_CMDNUM);
			jo.put("IMAP4_MAX_ACCESS_FREQ",tmc.IMAP4_MAX_ACCESS_FREQ);
			jo.put("IMAP4_MAX_CUR_ACCESS",tmc.IMAP4_MAX_CUR_ACCESS);
			jo.put("IMAP4_ACCESS_CONTROL_WHITELIST",tmc.IMAP4_ACCESS_CONTROL_WHITELIST);
			jo.put("IMAP4_NOAUTH_IPS",tmc.IMAP4_NOAUTH_IPS);
			jo.put("IMAP4_LOG_SESSION",tmc.IMAP4_LOG_SESSION);
			jo.put("IMAP4_LOG_C2S_ORGCONTENT",tmc.IMAP4_LOG_C2S_ORGCONTENT);
			jo.put("IMAP4_LOG_S2C_ORGCONTENT",tmc.IMAP4_LOG_S2C_ORGCONTENT);
			
			Hashtable hsValues=new Hashtable();
			hsValues.put("sysIMAP4Conf", jo);
			AjaxUtil.ajaxSuccess(request, response, null, null, hsValues);
		}catch(JSONException e){
			AjaxUtil.ajaxFail(request, response, null, null);
		}
		
	}
	/**
	 * Five queue settings under sysQueueServerConf: the scan interval and directory depth, then
	 * the same-sender count together with its whitelist and the handling mode that applies when
	 * the count is exceeded.
	 */
	private static void getQueueServerConf(HttpServletRequest request,HttpServletResponse response, TMConfig tmc) throws ServletException, IOException {
		try{
			JSONObject jo=new JSONObject();
			jo.put("QUE_ARENA_SCAN_INTERVAL",tmc.QUE_ARENA_SCAN_INTERVAL);
			jo.put("QUE_FS_DIRS_X_LEVEL",tmc.QUE_FS_DIRS_X_LEVEL);
			jo.put("QUE_SAME_SENDER_MORE_NUM",tmc.QUE_SAME_SENDER_MORE_NUM);
			jo.put("QUE_SAME_SENDER_MORE_NUM_WHITELIST",tmc.QUE_SAME_SENDER_MORE_NUM_WHITELIST);
			jo.put("QUE_SAME_SENDER_MORE_NUM_PROCESS",tmc.QUE_SAME_SENDER_MORE_NUM_PROCESS);

			Hashtable hsValues=new Hashtable();
			hsValues.put("sysQueueServerConf", jo);
			AjaxUtil.ajaxSuccess(request, response, null, null, hsValues);
		}catch(JSONException e){
			AjaxUtil.ajaxFail(request, response, null, null);
		}
	}
	/**
	 * Only the local delivery thread count belongs to this group, so the object under
	 * sysLocalMailConf has a single key.
	 */
	private static void getLocalMailConf(HttpServletRequest request,HttpServletResponse response, TMConfig tmc) throws ServletException, IOException {
		try{
			JSONObject jo=new JSONObject();
			jo.put("LMAIL_THREADS",tmc.LMAIL_THREADS);

			Hashtable hsValues=new Hashtable();
			hsValues.put("sysLocalMailConf", jo);
			AjaxUtil.ajaxSuccess(request, response, null, null, hsValues);
		}catch(JSONException e){
			AjaxUtil.ajaxFail(request, response, null, null);
		}
	}


	/**
	 * The largest group, sent under sysWebMailConf. Many values are read through TMConfig itself
	 * rather than tmc: the second webmail server, address book layout, upload permissions, portal
	 * settings and button-hiding flags. These are static fields, so they hold one value for all
	 * TMConfig objects, whichever instance was passed in.
	 */
	private static void getWebMailConf(HttpServletRequest request,
			HttpServletResponse response, TMConfig tmc) throws ServletException,
			IOException {
		try {
			JSONObject jo = new JSONObject();

			jo.put("WM_MAX_ATTACHMENT_SIZE", tmc.WM_MAX_ATTACHMENT_SIZE);
			jo.put("WM_MAX_INACTIVE_INTERVAL",
					tmc.WM_MAX_INACTIVE_INTERVAL);
			jo.put("WM_COMPOSER_AUTOSAVE_INTERVAL",
					tmc.WM_COMPOSER_AUTOSAVE_INTERVAL);
			jo.put("WM_UPDATE_SESSION_INTERVAL",
					tmc.WM_UPDATE_SESSION_INTERVAL);
			jo.put("WM_TMW_PREFIX_NO", tmc.WM_TMW_PREFIX_NO);
			jo.put("WM_CLUSTER_PORT", tmc.WM_CLUSTER_PORT);
			jo.put("WM_CLUSTER_IPS", tmc.WM_CLUSTER_IPS);
			jo.put("WM_MAX_FAILURE_NUM", tmc.WM_MAX_FAILURE_NUM);
			jo.put("WM_FAILURE_LOCKTIME", tmc.WM_FAILURE_LOCKTIME);
			jo.put("WM_WINDOW_SHOWTYPE", tmc.WM_WINDOW_SHOWTYPE);
			jo.put("WM_MAINPAGE_STYLE", tmc.WM_MAINPAGE_STYLE);
			jo.put("WM_IE_RECORD_MAC", tmc.WM_IE_RECORD_MAC);
			jo.put("WM_REGUSER_DIRECT", tmc.WM_REGUSER_DIRECT);
			jo.put("WM_REG_ALLOW_SELECT_ORGLIST",
					tmc.WM_REG_ALLOW_SELECT_ORGLIST);
			jo.put("WM_ORG_ORDERBY", TMConfig.WM_ORG_ORDERBY);
			jo.put("WM_URIENCODING", tmc.WM_URIENCODING);
			jo.put("WM_MESSAGE_SEND_INTERVAL",
					tmc.WM_MESSAGE_SEND_INTERVAL);
			jo.put("WM_NOTIFICATION_REPLY_MODE",
					tmc.WM_NOTIFICATION_REPLY_MODE);
			jo.put("WM_ATTACHMENT_ADDTYPE", tmc.WM_ATTACHMENT_ADDTYPE);
			jo.put("WM_SHOW_BCC", tmc.WM_SHOW_BCC);
			jo.put("WM_SHOW_COMPOSERMOBILENO",
					tmc.WM_SHOW_COMPOSERMOBILENO);
			jo.put("WM_ENABLE_STATIONERY", tmc.WM_ENABLE_STATIONERY);
			jo.put("WM_ENABLE_GREETINGCARD",
					tmc.WM_ENABLE_GREETINGCARD);
			jo.put("WM_HIDE_CLEAN_BUTTON", tmc.WM_HIDE_CLEAN_BUTTON);
			jo.put("WM_ENABLE_FROM_FRIENDLY", tmc.WM_ENABLE_FROM_FRIENDLY);
			jo.put("WM_ENABLE_TO_FRIENDLY", tmc.WM_ENABLE_TO_FRIENDLY);
			jo.put("WM_WEBMAIL_SERVER", tmc.WM_WEBMAIL_SERVER);
			jo.put("WM_WEBMAIL_SERVER_DESC", TMConfig.WM_WEBMAIL_SERVER_DESC);
			jo.put("WM_WEBMAIL_PORT", tmc.WM_WEBMAIL_PORT);
			jo.put("WM_WEBMAIL_PREFIX", tmc.WM_WEBMAIL_PREFIX);
			jo.put("WM_SENCOND_WEBMAIL_SERVER", TMConfig.WM_SENCOND_WEBMAIL_SERVER);
			jo.put("WM_SENCOND_WEBMAIL_PORT", TMConfig.WM_SENCOND_WEBMAIL_PORT);
			jo.put("WM_SENCOND_WEBMAIL_PREFIX", TMConfig.WM_SENCOND_WEBMAIL_PREFIX);
			jo.put("WM_SENCOND_WEBMAIL_DESC", TMConfig.WM_SENCOND_WEBMAIL_DESC);
			jo.put("WM_WEBMAIL_OFFICE_PREVIEW_SERVER",
					tmc.WM_WEBMAIL_OFFICE_PREVIEW_SERVER);
			jo.put("WM_WEBMAIL_OFFICE_PREVIEW_SERVER_PORT",
					tmc.WM_WEBMAIL_OFFICE_PREVIEW_SERVER_PORT);
			jo.put("WM_WEBMAIL_OFFICE_PREVIEW_SWFTOOL_PATH",
					tmc.WM_WEBMAIL_OFFICE_PREVIEW_SWFTOOL_PATH);
			jo.put("WM_MSGVIEW_URL_ENABLE", tmc.WM_MSGVIEW_URL_ENABLE);
			jo.put("WM_MSGVIEW_URL_PREFIX", tmc.WM_MSGVIEW_URL_PREFIX);
			jo.put("WM_ANONYMOUS_SENDER", tmc.WM_ANONYMOUS_SENDER);
			jo.put("WM_WAP_ALLOW_DOWNLOAD", tmc.WM_WAP_ALLOW_DOWNLOAD);
			jo.put("WM_ENABLE_AUTOCOMPLETE", tmc.WM_ENABLE_AUTOCOMPLETE);
			jo.put("WM_AUTOCOMPLETE_SHOW_DEPAREMENT",
					tmc.WM_AUTOCOMPLETE_SHOW_DEPAREMENT);
			jo.put("WM_AUTOCOMPLETE_NUM", tmc.WM_AUTOCOMPLETE_NUM);
			jo.put("WM_ENABLE_USERACCOUNT_AUTOCOMPLETE",
					tmc.WM_ENABLE_USERACCOUNT_AUTOCOMPLETE);
			jo.put("WM_AUTOCOMPLETE_ONLY_DISPLAY_DOMAIN",
					tmc.WM_AUTOCOMPLETE_ONLY_DISPLAY_DOMAIN);
			jo.put("WM_ENABLE_USERACCOUNT_SEND_BY_NICKNAME",
					tmc.WM_ENABLE_USERACCOUNT_SEND_BY_NICKNAME);
			jo.put("WM_AUTO_NEWMAIL", tmc.WM_AUTO_NEWMAIL);
			jo.put("WM_NEED_SIGNFOR", tmc.WM_NEED_SIGNFOR);
			jo.put("WM_CACHE_MAILINDEX", tmc.WM_CACHE_MAILINDEX);
			jo.put("WM_ALLOW_PERSONAL_ADDADDRFROMSYS",
					tmc.WM_ALLOW_PERSONAL_ADDADDRFROMSYS);
			jo.put("WM_ALLOW_DOMAIN_ADDADDRFROMSYS",
					tmc.WM_ALLOW_DOMAIN_ADDADDRFROMSYS);
			jo.put("WM_ALLOW_PERSONAL_OUTPUT_ORGLIST",
					tmc.WM_ALLOW_PERSONAL_OUTPUT_ORGLIST);
			jo.put("WM_ONLY_SHOW_SUB_ORGLIST", tmc.WM_ONLY_SHOW_SUB_ORGLIST);
			jo.put("WM_CAN_SEND_GROUP", tmc.WM_CAN_SEND_GROUP);
			jo.put("WM_CAN_ORG_SEND_GROUP", tmc.WM_CAN_ORG_SEND_GROUP);
			jo.put("WM_ORG_SEND_SHOW_SUBDEPT",
					tmc.WM_ORG_SEND_SHOW_SUBDEPT);
			jo.put("WM_AUTOSAVE_SENDADDRESS", tmc.WM_AUTOSAVE_SENDADDRESS);
			jo.put("WM_DISABLE_SYS_SUGGEST", tmc.WM_DISABLE_SYS_SUGGEST);
			jo.put("WM_LOGIN_DOMAIN", tmc.WM_LOGIN_DOMAIN);
			jo.put("WM_USER_ALLOWIP", tmc.WM_USER_ALLOWIP);
			jo.put("WM_ADMIN_ALLOWIP", tmc.WM_ADMIN_ALLOWIP);
			jo.put("WM_USER_NOTALLOWIP", tmc.WM_USER_NOTALLOWIP);
			jo.put("WM_SELF_DELETE", tmc.WM_SELF_DELETE);
			jo.put("WM_ENABLE_VIDEOMAIL", tmc.WM_ENABLE_VIDEOMAIL);
			jo.put("WM_OUTSIDE_ADDRESS_URL", tmc.WM_OUTSIDE_ADDRESS_URL);
			jo.put("WM_VIDEOMAIL_TIME_LENGTH", tmc.WM_VIDEOMAIL_TIME_LENGTH);
			jo.put("WM_VIDEOMAIL_SERVER", tmc.WM_VIDEOMAIL_SERVER);
			jo.put("WM_VIDEOMAIL_SERVER_PORT", tmc.WM_VIDEOMAIL_SERVER_PORT);
			jo.put("WM_VIDEOMAIL_TEMPPATH", tmc.WM_VIDEOMAIL_TEMPPATH);
			jo.put("WM_MAILBOX_HIDE_SPAMBOX",
					tmc.WM_MAILBOX_HIDE_SPAMBOX);
			jo.put("WM_MAILBOX_HIDE_VIRUSBOX",
					tmc.WM_MAILBOX_HIDE_VIRUSBOX);
			jo.put("WM_MAILBOX_HIDE_EXCEPTION",
					tmc.WM_MAILBOX_HIDE_EXCEPTION);
			jo.put("WM_ENABLE_SCHEDULER", tmc.WM_ENABLE_SCHEDULER);
			jo.put("WM_ENABLE_BOOKMARK", tmc.WM_ENABLE_BOOKMARK);
			jo.put("WM_ENABLE_ADDRESSBOOK", tmc.WM_ENABLE_ADDRESSBOOK);
			jo.put("WM_ENABLE_SHOW_REGUSER", tmc.WM_ENABLE_SHOW_REGUSER);
			jo.put("WM_ENABLE_SHOW_ADMIN", tmc.WM_ENABLE_SHOW_ADMIN);
			jo.put("WM_ENABLE_ORG", tmc.WM_ENABLE_ORG);
			jo.put("WM_ONLY_SHOW_SHARE_ORG", tmc.WM_ONLY_SHOW_SHARE_ORG);
			jo.put("WM_ENABLE_BULLETIN", tmc.WM_ENABLE_BULLETIN);
			jo.put("WM_BULLETIN_IN_FAST_ZONE", tmc.WM_BULLETIN_IN_FAST_ZONE);
			jo.put("WM_ENABLE_INDEX_SHOW_BULLETIN",
					tmc.WM_ENABLE_INDEX_SHOW_BULLETIN);
			jo.put("WM_LISTBULLETIN_NUM", tmc.WM_LISTBULLETIN_NUM);
			jo.put("WM_SAVESEND_SETNEW", tmc.WM_SAVESEND_SETNEW);
			jo.put("WM_LARGEFILE_INTERVAL",
					tmc.WM_LARGEFILE_INTERVAL);
			jo.put("WM_LARGEFILE_DOWNLOAD_NUM",
					TMConfig.WM_LARGEFILE_DOWNLOAD_NUM);
			jo.put("WM_LARGEFILE_MAX_SIZE",
					TMConfig.WM_LARGEFILE_MAX_SIZE);
			jo.put("WM_LARGEFILE_AUTO_SENDMAIL_AWOKE",
					TMConfig.WM_LARGEFILE_AUTO_SENDMAIL_AWOKE);
			jo.put("WM_LARGEFILE_EXPIRED_AHEAD_AWOKE_DAYS",
					TMConfig.WM_LARGEFILE_EXPIRED_AHEAD_AWOKE_DAYS);
			jo.put("WM_DISABLE_EDIT_NICKNAME",
					tmc.WM_DISABLE_EDIT_NICKNAME);
			jo.put("WM_ENTERPRISE_CONTACT_PER_PAGE",
					tmc.WM_ENTERPRISE_CONTACT_PER_PAGE);
			jo.put("WM_SHOW_DEPARTMENT_BEFORE_ADDRESS",
					tmc.WM_SHOW_DEPARTMENT_BEFORE_ADDRESS);	
			jo.put("WM_EMAILLIST_ONLY_SHOW_NICKNAME",
					tmc.WM_EMAILLIST_ONLY_SHOW_NICKNAME);
			jo.put("WM_DEFAULT_SHOW_CC", tmc.WM_DEFAULT_SHOW_CC);
			jo.put("WM_DEFAULT_OPEN_CC", tmc.WM_DEFAULT_OPEN_CC);
			
			jo.put("WM_COMMON_CONTACT", TMConfig.WM_COMMON_CONTACT);
			jo.put("WM_ENTERPRISE_ORG", TMConfig.WM_ENTERPRISE_ORG);
			jo.put("WM_PERSONAL_ADDRESS", TMConfig.WM_PERSONAL_ADDRESS);
			jo.put("WM_USER_GROUP", TMConfig.WM_USER_GROUP);
			jo.put("WM_HIDE_ADD_ADDRESS_FROM_ORG", TMConfig.WM_HIDE_ADD_ADDRESS_FROM_ORG);
			jo.put("WM_ALLOWS_MAIL_UPLOAD_FILE", TMConfig.WM_ALLOWS_MAIL_UPLOAD_FILE);
			jo.put("WM_ALLOWS_NETDISK_UPLOAD_FILE", TMConfig.WM_ALLOWS_NETDISK_UPLOAD_FILE);
			jo.put("WM_ALLOWS_LARGE_FILE_UPLOAD_FILE", TMConfig.WM_ALLOWS_LARGE_FILE_UPLOAD_FILE);
			jo.put("WM_ALLOWS_BULLETIN_UPLOAD_FILE", TMConfig.WM_ALLOWS_BULLETIN_UPLOAD_FILE);
			jo.put("WM_PUBLIC_ADDRESS", TMConfig.WM_PUBLIC_ADDRESS);
			jo.put("WM_DISABLED_PRINT_SCREEN", TMConfig.WM_DISABLED_PRINT_SCREEN);
			jo.put("WM_DISABLED_USER_LOG", TMConfig.WM_DISABLED_USER_LOG);
			jo.put("WM_PUBLIC_ADDRESS_IN_FAST_ZONE", TMConfig.WM_PUBLIC_ADDRESS_IN_FAST_ZONE);
			
			jo.put("WM_ENTERPRISE_CONTACT_IN_FAST_ZONE", TMConfig.WM_ENTERPRISE_CONTACT_IN_FAST_ZONE);
			jo.put("WM_ADDRESS_HIDE_USERGROUP", TMConfig.WM_ADDRESS_HIDE_USERGROUP);
			jo.put("WM_ADDRESS_SEARCRANGE", TMConfig.WM_ADDRESS_SEARCRANGE);
			jo.put("WM_ADDRESS_SHOW_FIELD", TMConfig.WM_ADDRESS_SHOW_FIELD);
			jo.put("WM_DISABLED_DOWNLOAD_MAIL", TMConfig.WM_DISABLED_DOWNLOAD_MAIL);
			jo.put("WM_DISABLED_DEFAULT_SAVEDRAFT", TMConfig.WM_DISABLED_DEFAULT_SAVEDRAFT);
			jo.put("WM_DISABLED_MD5", TMConfig.WM_DISABLED_MD5);
			jo.put("WM_DEFAULT_ENCODETYPE", TMConfig.WM_DEFAULT_ENCODETYPE);
			jo.put("WM_HIDE_UNREAD_MAILBOX", TMConfig.WM_HIDE_UNREAD_MAILBOX);
			jo.put("WM_BULLETIN", TMConfig.WM_BULLETIN);
			jo.put("WM_ADDRESS_LIST_SELECTOR_ORDER", TMConfig.WM_ADDRESS_LIST_SELECTOR_ORDER);
			jo.put("WM_HIDE_REJECTION_BUTTON", TMConfig.WM_HIDE_REJECTION_BUTTON);
			jo.put("WM_HIDE_REPORT_SPAM_BUTTON", TMConfig.WM_HIDE_REPORT_SPAM_BUTTON);
			jo.put("WM_HIDE_ADD_TO_BLACKLIST_BUTTON", TMConfig.WM_HIDE_ADD_TO_BLACKLIST_BUTTON);
			jo.put("WM_HIDE_ADD_TO_WHITELIST_BUTTON", TMConfig.WM_HIDE_ADD_TO_WHITELIST_BUTTON);
			
			jo.put("WM_PORTAL_URL", TMConfig.WM_PORTAL_URL);
			jo.put("WM_PORTAL_USERNAME", TMConfig.WM_PORTAL_USERNAME);
			jo.put("WM_PORTAL_PWD", TMConfig.WM_PORTAL_PWD);
			jo.put("WM_PORTAL_DISABLE", TMConfig.WM_PORTAL_DISABLE);
			
			jo.put("WM_HIDE_SINGLE_NODE", TMConfig.WM_HIDE_SINGLE_NODE);
			
			Hashtable hsValues = new Hashtable();
			hsValues.put("sysWebMailConf", jo);

			AjaxUtil.ajaxSuccess(request, response, null, null, hsValues);
		} catch (JSONException e) {
			AjaxUtil.ajaxFail(request, response, null, null);
		}
	}

	/**
	 * Combines the local control server's port, threads, timeout, login and allowed IPs with the
	 * client settings for reaching the BrataRen control server. The group key SysCtrlServerConf
	 * starts with an upper-case S, unlike most keys here, and the page must use it exactly.
	 */
	private static void getCtrlServerConf(HttpServletRequest request,
			HttpServletResponse response, TMConfig tmc) throws ServletException,
			IOException {
		try {
			JSONObject jo = new JSONObject();

			jo.put("CTRL_PORT", tmc.CTRL_PORT);
			jo.put("MAX_CTRL_THREADS", tmc.MAX_CTRL_THREADS);
			jo.put("STD_CTRL_TIMEOUT", tmc.STD_CTRL_TIMEOUT);
			jo.put("CTRL_LISTEN_SIZE", tmc.CTRL_LISTEN_SIZE);
			jo.put("CTRL_USERNAME", tmc.CTRL_USERNAME);
			jo.put("CTRL_PASSWORD", tmc.CTRL_PASSWORD);
			jo.put("CTRL_ALLOW_IP", tmc.CTRL_ALLOW_IP);
			
			jo.put("CTRL_SERVER_IP", tmc.CTRL_SERVER_IP);
			jo.put("CTRLCLIENT_ENABLE_BRATAREN", tmc.CTRLCLIENT_ENABLE_BRATAREN);
			jo.put("CTRL_SERVER_IP_BRATAREN", tmc.CTRL_SERVER_IP_BRATAREN);
			jo.put("CTRL_SERVER_PORT_BRATAREN", tmc.CTRL_SERVER_PORT_BRATAREN);
			jo.put("CTRLCLIENT_THREAD_NUM_BRATAREN", tmc.CTRLCLIENT_THREAD_NUM_BRATAREN);
			jo.put("CTRL_SERVER_USERNAME_BRATAREN", tmc.CTRL_SERVER_USERNAME_BRATAREN);
			jo.put("CTRL_SERVER_PASSWORD_BRATAREN", tmc.CTRL_SERVER_PASSWORD_BRATAREN);

			Hashtable hsValues = new Hashtable();
			hsValues.put("SysCtrlServerConf", jo);

			AjaxUtil.ajaxSuccess(request, response, null, null, hsValues);
		} catch (JSONException e) {
			AjaxUtil.ajaxFail(request, response, null, null);
		}
	}
	
	/**
	 * The tmc argument is not read; the values come from the TIConfig returned by EditTIConfig.
	 * Its keys are the same as those of getCtrlServerConf, so the page tells the two replies apart
	 * only by the group key sysIMCtrlServerConf.
	 */
	private static void getIMCtrlServerConf(HttpServletRequest request,
			HttpServletResponse response, TMConfig tmc) throws ServletException,
			IOException {
		try {
			TIConfig timc = EditTIConfig.getTIConfig();
			JSONObject jo = new JSONObject();

			jo.put("CTRL_PORT", timc.CTRL_PORT);
			jo.put("MAX_CTRL_THREADS", timc.MAX_CTRL_THREADS);
			jo.put("STD_CTRL_TIMEOUT", timc.STD_CTRL_TIMEOUT);
			jo.put("CTRL_LISTEN_SIZE", timc.CTRL_LISTEN_SIZE);
			jo.put("CTRL_USERNAME", timc.CTRL_USERNAME);
			jo.put("CTRL_PASSWORD", timc.CTRL_PASSWORD);
			jo.put("CTRL_ALLOW_IP", timc.CTRL_ALLOW_IP);
			
			Hashtable hsValues = new Hashtable();
			hsValues.put("sysIMCtrlServerConf", jo);

			AjaxUtil.ajaxSuccess(request, response, null, null, hsValues);
		} catch (JSONException e) {
			AjaxUtil.ajaxFail(request, response, null, null);
		}
	}
	

	/**
	 * Writes a bare JSON object instead of going through ajaxSuccess: ret_code 0, total and
	 * networkCtrlList, with one entry per control item in stored order. The controltype parameter
	 * selects which ControlItemList NetworkControlAdmin returns and is echoed in every entry so
	 * that edits can post it back. The session is used only for localized labels.
	 */
	private static void getNetworkCtrlList(HttpServletRequest request, HttpServletResponse response, TMConfig tmc) throws ServletException,
	        IOException {
		MailSession ms = WebUtil.getms(request, response);
		boolean bAjax = true;
		String controltype = WebUtil.getParameter(request, bAjax, "controltype");
		// After this assignment controltype is never null, so the string is safe to pass to
		// getControlItemList and to put into each entry.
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
			// k doubles as the array index and, once the loop ends, as the total, which therefore
			// equals the number of control items.
			for (k = 0; k < cil.alControlItem.size(); k++) {
				tempCI = (ControlItem) cil.alControlItem.get(k);
				nclJson = new JSONObject();
				nclJson.put("id", tempCI.m_Id);
				nclJson.put("controltype", controltype);
				nclJson.put("name", tempCI.m_Name);
				nclJson.put("enable", tempCI.m_bEnable);
				// enable keeps the raw boolean for the edit form, while enabledesc carries the
				// localized active or inactive label for the list column.
				if(tempCI.m_bEnable){
				  nclJson.put("enabledesc", ms.resource.getString("common.active"));
				}else{
					nclJson.put("enabledesc", ms.resource.getString("common.inactive"));
				}
				// Only reject, concurrent and freq map to a label. Any other action type leaves
				// actionName out of that entry, while actiontype and action are still sent.
				if (tempCI.m_ActionType.equals("reject")) {
					nclJson.put("actionName", ms.resource.getString("networkcontrol.actiontype.reject"));
				} else if (tempCI.m_ActionType.equals("concurrent")) {
					nclJson.put("actionName", ms.resource.getString("networkcontrol.actiontype.con"));
				} else if (tempCI.m_ActionType.equals("freq")) {
					nclJson.put("actionName", ms.resource.getString("networkcontrol.actiontype.freq"));
				}
				// toLocaleString formats the modify time in the server's default locale and time
				// zone, not the viewer's.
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
			// Any exception inside the try is swallowed by the empty catch and nothing is written.
			// Examples include a missing resource string or a failed write, and the page then gets
			// an empty reply.
			response.getWriter().write(strRet);
		} catch (Exception e) {
		}
	}

	
	/**
	 * Both the serial-modem fields (port, baud rate, service centre, maximum length) and the
	 * TurboSMS server fields go out together under sysSMSConf, whatever send class is set. The
	 * port is boxed as an Integer, which JSONObject stores the same as an int.
	 */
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
	
	/**
	 * MMS gateway switch, host, port, URL and sending class under sysMMSConf.
	 */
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
	
	/**
	 * Network disk switch, upload size limit and public disk switch under sysNetworkDiskConf.
	 */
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
	
	
	/**
	 * Database driver, URL and login go out with the pool limits and timeouts under sysDBConf.
	 */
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
	
	/**
	 * LDAP server, ports, key store, base and admin DNs, DN format and the attribute and encoding
	 * used for passwords, under sysLDAPConf. The OU list is not included here; getOUList serves it
	 * separately.
	 */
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
	
	
	/**
	 * Edits tmc.LDAP_OU_LIST in place and writes it with tmc.save. strSubtype save either updates
	 * the OU found by OUID or appends a new one, and del removes by OUID. Any other value changes
	 * nothing but still saves and reports success.
	 */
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
			// A blank or unknown OUID finds nothing, so the save branch then creates a new entry
			// instead of failing.
			ou = ldap_ou_list.findOUList(OUID);
			if (ou != null) {
				// 如果是修改
				ou.OUStr = OUStr;
				ou.OUDesc = OUDesc;
			} else {
				ou = new LDAPOU();
				// The id comes from Util.getSNO, not from the request, so a new OU never takes the
				// OUID the page sent. The page must reload the list to learn it.
				ou.OUID = Util.getSNO();
				ou.OUStr = OUStr;
				ou.OUDesc = OUDesc;
				ldap_ou_list.ouList.add(ou);
			}
		} else if ("del".equals(strSubtype)) {
			ldap_ou_list.delOU(OUID);
		}
		// Runs for every strSubtype; updateSysConf later passes the same tmc to
		// ServerConf.setConfig.
		tmc.save();
		AjaxUtil.ajaxSuccess(request, response, "info.sesuccess", null);
	}
	
	/**
	 * Lists the OUs in stored order as a bare JSON object with ret_code, total and OUList. Each
	 * entry carries the OUID that saveOUList needs to edit or delete it. Exceptions are swallowed
	 * and nothing is written.
	 */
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
	
	/**
	 * Authentication centre host, login, port and thread count under sysAuthCenterConf.
	 */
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
	
	/**
	 * Plugin server address, port and timeout under sysPluginConf.
	 */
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
		// Server side and client side of account distribution in one object under
		// sysDistributeConf. This covers the listening address, port, timeout, backlog, threads,
		// login and allowed IPs, plus the client thread count, the enable switches and the
		// user-sync flags.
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
	    
		// The session is fetched again because ms.resource supplies the condition labels; without
		// a session the call answers nologin.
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
				// The label key is gateway.cond. followed by the condition type, so type X is
				// shown with the resource text stored under gateway.cond.X. Any exception is
				// printed and no reply is written.
				gclJson.put("conddesc", ms.resource.getString("gateway.cond." + tempGatewayCondition.Cond));
				gclJson.put("condContent", tempGatewayCondition.CondContent);
				ja.put(k, gclJson);
			}
			// total equals the number of conditions, since k ends at the list size.
			jo.put("total", k);
			jo.put("gatewayConditionList", ja);
			String strRet = jo.toString();
			response.getWriter().write(strRet);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Same layout as getGatewayConditionList, but it reads tmc.nurgl_SENDMAIL and returns the
	 * array under notUseGatewayConditionList. These are the entries that
	 * saveNotUseGatewayCondition keeps free of duplicates.
	 */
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

	/**
	 * Entries are keyed by Name, the value saveSendFailCondition matches on. No session is needed
	 * because nothing here is localized, and exceptions are swallowed.
	 */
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

	/**
	 * Lists the remote gateways of tmc.rgl_SENDMAIL. account and email both carry the gateway's
	 * mail address, and account is the key the page sends back for moveup, movedown and del in
	 * saveRemoteGateway.
	 */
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
				// The entry is looked up again by its own address to fill the SMAIL_ detail
				// fields, which the edit form reads. Those details come from whatever entry
				// findRemoteGateway returns for that address.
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


    /**
     * Finds one gateway by the SMAIL_REMOTEGATEWAY_MAILADDRESS parameter and sends it through
     * ajaxSuccess under remoteGateway.
     */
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
            // When the gateway is found, jo is replaced by a fresh object, so the ret_code put
            // above is dropped and the reply holds only the six gateway fields. When it is not
            // found, the group value is just {ret_code: 0}.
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

    /**
     * TCP server switch, address, port, thread limits, timeout and allowed IPs under
     * tcpServerConf; exceptions are swallowed with no reply.
     */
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

    /**
     * The TMConfig argument, named tmcc, is not read. The local tmc is the TIConfig, so every XMPP
     * field here comes from the IM configuration, and the video and audio ports are boxed as
     * Integer.
     */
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

    /**
     * Like getXmppConf, this reads the TIConfig rather than the TMConfig passed in, and sends five
     * transfer proxy values under transProxyConf.
     */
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

    /**
     * Also reads the TIConfig instead of the passed TMConfig, sending the five call-back interface
     * values under biCallConf.
     */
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

    /**
     * Archive switches, path, file size and index interval from tmc under archiveServerConf.
     */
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

    /**
     * Lists the modules held by ModuleAdmin, not tmc. id and org_moduleid both carry m_id; the
     * page posts org_moduleid back so that saveIMModule can find the module being edited.
     */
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
                // The modify time is stored as a long and turned into text with
                // Util.getDateFromLong_str, unlike the Date used for control items.
                immlJson.put("modifytime", Util.getDateFromLong_str(tempModule.m_lModifyTime));
                immlJson.put("cas", tempModule.m_cas);
                immlJson.put("url", tempModule.m_url);
                // icon is the base64 text that saveIMModule stored, sent unchanged so the page can
                // show it.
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

    /**
     * Handles the module editor form. save reads a multipart upload and creates or updates one
     * module. moveup calls moveId with 1, and every other strSubtype calls it with -1. In every
     * case the module list is saved and success reported, even when reading the upload threw.
     */
    private static void saveIMModule(HttpServletRequest request, HttpServletResponse response, TMConfig tmc) throws ServletException, IOException {
        boolean bAjax = true;
        String strType = WebUtil.getParameter(request, bAjax, "strSubtype");
        MailSession ms = WebUtil.getms(request, response);
        String module_id = WebUtil.getParameter(request, bAjax, "module_id");
        ModuleList ml = ModuleAdmin.getModuleList();
        if ("save".equals(strType)) {
            // Uploads go to an upload folder under the session's temp path.
            String temp_path = ms.getTempPath() + SysConts.FILE_SEPARATOR + "upload";
            try {
                File file = new File(temp_path);
                // mkdir is attempted here, and any failure is only printed, so processing goes on.
                if (!file.exists() || file.isDirectory()) {
                    file.mkdir();
                }
            } catch (Exception ef) {
                ef.printStackTrace();
            }
            // temp_attpath is the same folder with a trailing separator, given to MultipartRequest
            // as its save directory, and it is created if still absent.
            String temp_attpath = temp_path + SysConts.FILE_SEPARATOR;
            File fAttpath = new File(temp_attpath);
            if (!fAttpath.exists()) {
                fAttpath.mkdir();
            }
            try {
                // Because the body is multipart, fields are read through the MultipartRequest with
                // getParameter_M rather than from the plain request. 200000L is the size limit
                // handed to MultipartRequest.
                MultipartRequest mreq = new MultipartRequest(request, temp_attpath, 200000L);
                String moduleid = WebUtil.getParameter_M(mreq, bAjax, "org_moduleid");
                String name = WebUtil.getParameter_M(mreq, bAjax, "name");
                String url = WebUtil.getParameter_M(mreq, bAjax, "url");
                String enable = WebUtil.getParameter_M(mreq, bAjax, "enable");
                String cas = WebUtil.getParameter_M(mreq, bAjax, "cas");
                String desc = WebUtil.getParameter_M(mreq, bAjax, "desc");
                String iconfile = mreq.getFilename("icon");
                // No icon file yields a null filename, which is turned into the empty string and
                // marks the icon as unchanged.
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
                    // The whole icon file is read into memory and base64-encoded into strB64Icon.
                    // If encoding fails, the error is printed and strB64Icon stays empty, and that
                    // empty text is then stored as the icon.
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
                // An empty org_moduleid means a new module, and a non-empty one edits the module
                // found by id. An id that matches no module also leads to a new module with a
                // fresh Util.getSNO id.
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
                // Keeps the stored icon when no file was uploaded, so editing only the name does
                // not erase it.
                if (!bIconNotChange) {
                    tempModule.m_icon = strB64Icon;
                }
                // Only a new module is appended; an edited one is already in m_alModule and is
                // changed in place.
                if (bNew) {
                    ml.m_alModule.add(tempModule);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (strType.equals("moveup")) {
            // moveup passes 1 here and in saveIMModuleConf, whereas saveRemoteGateway,
            // saveGatewayCondConf and saveNetworkCtrlConf pass -1 for moveup. The sign's meaning
            // is set by each list's own moveId.
            ml.moveId(module_id, 1);
        } else {
            // Every strSubtype other than save and moveup reaches this call, including a movedown
            // request.
            ml.moveId(module_id, -1);
        }
        // Saved for every strSubtype; the module list, not tmc, is the object written here.
        ml.save();
        AjaxUtil.ajaxSuccess(request, response, "info.sesuccess", null);
    }

    /**
     * Edits tmc.rgl_SENDMAIL keyed by mail address. save updates or appends a gateway, while
     * moveup, movedown and del act on the entry named by the account parameter. tmc.save runs for
     * every strSubtype.
     */
    private static void saveRemoteGateway(HttpServletRequest request, HttpServletResponse response, TMConfig tmc) throws ServletException, IOException {
        boolean bAjax = true;
        String SMAIL_REMOTEGATEWAY_MAILADDRESS = WebUtil.getParameter(request, bAjax, "SMAIL_REMOTEGATEWAY_MAILADDRESS");
        String org_SMAIL_REMOTEGATEWAY_MAILADDRESS = WebUtil.getParameter(request, bAjax, "org_SMAIL_REMOTEGATEWAY_MAILADDRESS");
        // On edit the page sends the original address in org_SMAIL_REMOTEGATEWAY_MAILADDRESS, and
        // it overrides the submitted one. Example: original a@x edited to b@x updates the a@x
        // entry, which keeps a@x, so an edit never changes a gateway's address.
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
            // An existing gateway is updated in place and keeps its position and mail address.
            if (rg != null) {
                rg.SMAIL_REMOTEGATEWAY_AUTH = SMAIL_REMOTEGATEWAY_AUTH;
                rg.SMAIL_REMOTEGATEWAY_SERVER = SMAIL_REMOTEGATEWAY_SERVER;
                rg.SMAIL_REMOTEGATEWAY_USERNAME = SMAIL_REMOTEGATEWAY_USERNAME;
                rg.SMAIL_REMOTEGATEWAY_PASSWORD = SMAIL_REMOTEGATEWAY_PASSWORD;
                // SSL arrives as text and is turned into a boolean by Util.getBool4String; auth
                // stays a string.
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
            // moveup passes -1 and movedown 1 to moveId, keyed by account, the address the list
            // sent.
            rgl.moveId(account, -1);
        } else if (strSubtype.equals("movedown")) {
            rgl.moveId(account, 1);
        } else if (strSubtype.equals("del")) {
            rgl.delRemoteGateway(account);
        }
        tmc.save();
        AjaxUtil.ajaxSuccess(request, response, "info.sesuccess", null);
    }

    /**
     * Send-fail conditions are matched by the submitted name. save replaces the content of an
     * entry with that name or appends a new one, and del removes by name. tmc.save runs for every
     * strSubtype.
     */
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


/**
 * A gateway condition is identified by its pair of type and content, so an edit sends the old pair
 * in org_cond and org_condcontent and the new pair in cond and condcontent.
 */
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
		// An edited entry is taken out and re-added at the end with the new pair, so editing moves
		// it to the last position. Example: [A, B, C] with A edited to A2 becomes [B, C, A2].
		// Without the removal, the old pair would stay next to the new one.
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
		// del matches on the current pair cond and condcontent, not on the org values.
		gcl.delGatewayCondition(cond, condcontent);
	}
	// Persists tmc for save, del and any other strSubtype alike.
	tmc.save();

	// 返回信息给前台页面
	AjaxUtil.ajaxSuccess(request, response, "info.sesuccess", null);
}

/**
 * Same pair-keyed editing as saveGatewayCondition, applied to tmc.nurgl_SENDMAIL. A second lookup
 * ensures the new pair is not listed twice.
 */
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
		// The original pair is removed first, so a rename leaves no trace of the old entry. The
		// object found or created here is then replaced by the result of the second lookup.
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
		// Example: editing (from, a) into (rcpt, b) when (rcpt, b) already exists removes (from,
		// a), then removes the old (rcpt, b), and appends one (rcpt, b). Saving an entry without
		// changes removes it in the first step, finds nothing here, and appends a fresh copy at
		// the end.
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
		// del matches the current pair, and tmc.save below runs for every strSubtype.
		nurgl.delNotUseRemoteGateway(cond, condcontent);
	}
	tmc.save();

	// 返回信息给前台页面
	AjaxUtil.ajaxSuccess(request, response, "info.sesuccess", null);
}


	
/**
 * Creates or deletes the certificate entry for one domain in CertAdmin's list. savecert fills a
 * Cert from the form, writes a .pem file under the server's conf/cert folder with CertManager, and
 * appends the entry, while del removes the entry. The cert list, not tmc, is what gets saved.
 */
private static void saveSysCert(HttpServletRequest request, HttpServletResponse response,  TMConfig tmc)
	throws ServletException, IOException
{
	WebUtil.getms(request, response);
	boolean bAjax = true;
	// The branch comes from _subtype because the subtype parameter already holds saveSysCert for
	// the dispatcher.
	String strSubtype = WebUtil.getParameter(request, bAjax, "_subtype");
	String domain = WebUtil.getParameter(request, bAjax, "domain");

	CertList cl = CertAdmin.getCertList();

	if (strSubtype.equals("savecert"))
	{
		// The domain is both the lookup key and, below, the certificate's common name and file
		// name.
		Cert tempCert = cl.find(domain);
		String PrivateKeyLen = WebUtil.getParameter(request, bAjax, "PrivateKeyLen");
		String days = WebUtil.getParameter(request, bAjax, "days");
		String countryName = WebUtil.getParameter(request, bAjax, "countryName");
		String stateOrProvinceName = WebUtil.getParameter(request, bAjax, "stateOrProvinceName");
		String localityName = WebUtil.getParameter(request, bAjax, "localityName");
		String organizationName = WebUtil.getParameter(request, bAjax, "organizationName");
		String organizationalUnitName = WebUtil.getParameter(request, bAjax, "organizationalUnitName");
		// For an existing domain, the entry is removed and the list written at once, so a later
		// failure leaves no entry for that domain. tempCert still refers to the found object, so
		// fields not set below keep their old values.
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
		// The file name is the domain plus .pem, so the domain text decides the path checked
		// below.
		tempCert.x509pem = domain + ".pem";
		try {
			// A missing or non-numeric days value falls back to 365, and the key length likewise
			// falls back to 1024.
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
			// Yields <server path>/conf/cert/<domain>.pem.
			String certpath = MailMain.s_config.getMailServerPath() + SysConts.FILE_SEPARATOR + "conf" + SysConts.FILE_SEPARATOR + "cert";
			String certfile = certpath + SysConts.FILE_SEPARATOR + tempCert.x509pem;
			// Rejects a domain whose file would resolve outside the cert folder, such as one
			// containing ../. The IOException drops into the catch below, which answers
			// info.sefail.
			if (!isInsideFolder(new File(certpath), new File(certfile)))
			{
				throw new IOException("invalid certificate file name");
			}
			{
				// 先删除旧的证书文件
			File f = new File (certfile);
			// An older file of the same name is removed before CertManager writes the new one.
			if (f.exists() )
				f.delete();
			}
			// A non-zero return from CreateCert means failure. The partial file is deleted and
			// creation tried once more, and a second failure throws, ending in info.sefail.
			int iRet = cm.CreateCert(certfile,   MailMain.s_config.getCertManagerLog(), tempCert);
			if (iRet != 0)
			{
				// 失败，则再来一次
			{
				// 先删除生成失败的证书文件
			File f = new File (certfile);
			f.delete();
			}
				if (cm.CreateCert(certfile,   MailMain.s_config.getCertManagerLog(), tempCert) != 0)
					throw new IOException("certificate creation failed");
			}
			// The entry is appended only after the file was created, and cl.save below writes it.
			cl.alCert.add(tempCert);
		}
		catch (Exception  e) 
		{
			// The early return skips cl.save and the success reply; updateSysConf still calls
			// ServerConf.setConfig afterwards.
			e.printStackTrace();
			AjaxUtil.ajaxFail(request, response, "info.sefail", null);
			return;
		}
	}
	else if (strSubtype.equals("del"))
	{ 
		// Removes the list entry only; this branch deletes no certificate file.
		cl.del(domain);
	}
	cl.save();

	// 返回信息给前台页面
	AjaxUtil.ajaxSuccess(request, response, "info.sesuccess", null);
}


	

/**
 * Compares canonical paths, which resolve ., .. and symbolic links, so the answer reflects where
 * the file would really be written. A separator is appended to the base before the prefix test so
 * that a sibling folder whose name starts with the base name does not pass. Example: base
 * /srv/conf/cert gives true for /srv/conf/cert/a.pem but false for /srv/conf/certx/a.pem and
 * /srv/conf/cert/../a.pem. getCanonicalPath may throw IOException.
 */
private static boolean isInsideFolder(File base, File f) throws IOException
{
	String basePath = base.getCanonicalPath();
	String filePath = f.getCanonicalPath();
	String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
	return filePath.startsWith(prefix);
}

/**
 * Deletes one listener, an IP and port pair, from the list chosen by listenertype, then saves
 * whichever configuration owns that list. tmc owns SMTP, POP3, IMAP4, TSSERVER and TRSERVER; the
 * TIConfig owns XMPP_C2S, TRANSPROXY and BICALL.
 */
private static void delPortConf(HttpServletRequest request, HttpServletResponse response,  TMConfig tmc)
	throws ServletException, IOException
{
	boolean bAjax = true;
	String listenertype = WebUtil.getParameter(request, bAjax, "listenertype");
	String ip = WebUtil.getParameter(request, bAjax, "ip");
	String port = WebUtil.getParameter(request, bAjax, "port");
	// An empty port becomes 0 before Integer.parseInt. A non-numeric port makes parseInt throw
	// NumberFormatException, which leaves this method without a reply.
	port = port.equals("") ? "0" : port;
	WebUtil.getParameter(request, bAjax, "op_flag");

	ListenerList ll = null;
	// tc is typed TConfig so that the final save reaches either configuration object.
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

	// Deletion is keyed by the exact IP string, such as all, and the numeric port.
	ll.delListener(ip,  Integer.parseInt(port));
	tc.save();

	// 返回信息给前台页面
	AjaxUtil.ajaxSuccess(request, response, "info.sesuccess", null);
}

/**
 * Lists the listeners of the chosen type as a bare JSON object with portList. Each entry repeats
 * ip and port as org_ip and org_port, the pair the page sends back when it edits or deletes that
 * listener through delPortConf.
 */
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
			// The IP value all is shown with the localized all-addresses label, and any other IP
			// is shown as it is.
			if (tempListener.ip.equals("all"))
		    		portJson.put("ipdesc", ms.resource.getString("listener.allip"));
			else 
				portJson.put("ipdesc", tempListener.ip);
			portJson.put("ip", tempListener.ip);
			portJson.put("port", tempListener.port);
			portJson.put("org_ip", tempListener.ip);
			portJson.put("org_port", tempListener.port);
			// ssl keeps the boolean for the form, and ssldesc carries the localized yes or no
			// text.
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
			// gatewayid joins type and content with an underscore, so type T and content C give
			// T_C. saveGatewayCondConf passes this id to moveId for moveup and movedown.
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


/**
 * Reads tmc.ar_SMTP, the allow-relay list; saveGatewayCondConf deletes from it with op_flag
 * delAllowRelay.
 */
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

/**
 * Reads tmc.gl_SMTP_except; saveGatewayCondConf deletes from it with op_flag delExcept.
 */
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

/**
 * One handler serves three lists, picked by op_flag. delExcept removes from gl_SMTP_except, del
 * from gl_SMTP and delAllowRelay from ar_SMTP, each by the pair cond and condcontent. moveup (-1)
 * and movedown (1) reorder gl_SMTP by gatewayid. Any other op_flag changes nothing, but tmc is
 * still saved and success reported.
 */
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

/**
 * Deletes or reorders modules in ModuleAdmin's list by moduleid, with moveup passing 1 and
 * movedown -1 as saveIMModule does. A del for an unknown id changes nothing. The module list is
 * saved for every op_flag, and tmc is not touched.
 */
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
		ml.moveId(moduleid, 1);
      }
      else if ("movedown".equals(op_flag)) 
	{
		ml.moveId(moduleid, -1);
      }
	ml.save();

	// 返回信息给前台页面
	AjaxUtil.ajaxSuccess(request, response, "info.sesuccess", null);
}

/**
 * Lists every certificate entry as a bare JSON object with certList, after its own session check.
 * Exceptions are printed and no reply is written.
 */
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
		// iCount advances with k, so total equals the list size.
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
			// certtime joins the stored validity start and end strings with " - ".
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

/**
 * TS client type, server address, port, timeout, threads and login from tmc under TSClientConf;
 * exceptions are swallowed.
 */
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



    /**
     * TS server switches, backlog, timeouts, threads, login, GTS path, allowed IPs and cluster IPs
     * under TSServerConf.
     */
    private static void getTSServerConf(HttpServletRequest request,HttpServletResponse response,TMConfig tmc)
    throws ServletException, IOException
    {
        JSONObject jo = new JSONObject();
        try
        {   
            JSONArray ja = new JSONArray(); 
            
            jo = new JSONObject();
            
            jo.put("TSSERVER_ENABLE",tmc.TSSERVER_ENABLE);
            jo.put("TSSERVER_ENABLE_DBCACHE",tmc.TSSERVER_ENABLE_DBCACHE);
            jo.put("TSSERVER_LISTEN_SIZE",tmc.TSSERVER_LISTEN_SIZE);
            jo.put("TSSERVER_SESSION_TIMEOUT",tmc.TSSERVER_SESSION_TIMEOUT);
            jo.put("TSSERVER_TIMEOUT",tmc.TSSERVER_TIMEOUT);
            jo.put("TSSERVER_MAX_THREADS",tmc.TSSERVER_MAX_THREADS);
            jo.put("TSSERVER_USERNAME",tmc.TSSERVER_USERNAME);
            jo.put("TSSERVER_PASSWORD",tmc.TSSERVER_PASSWORD);
            jo.put("TSSERVER_GTS_PATH",tmc.TSSERVER_GTS_PATH);
            jo.put("TSSERVER_ALLOW_IP",tmc.TSSERVER_ALLOW_IP);  
            jo.put("TSSERVER_CLUSTER_IPS",tmc.TSSERVER_CLUSTER_IPS);
            
            Hashtable hsValues = new Hashtable();
            hsValues.put("TSServerConf",jo);   
            
            AjaxUtil.ajaxSuccess(request, response, null, null, hsValues);
        }
        catch(Exception e)
        {}
    }
    
    /**
     * TR server switch, backlog, timeouts, threads, login and allowed IPs under TRServerConf.
     */
    private static void getTRServerConf(HttpServletRequest request,HttpServletResponse response,TMConfig tmc)
    throws ServletException, IOException
    {
        JSONObject jo = new JSONObject();
        try
        {   
            JSONArray ja = new JSONArray();
            
            jo = new JSONObject();
            
            jo.put("TRSERVER_ENABLE",tmc.TRSERVER_ENABLE);       
            jo.put("TRSERVER_LISTEN_SIZE",tmc.TRSERVER_LISTEN_SIZE);
            jo.put("TRSERVER_SESSION_TIMEOUT",tmc.TRSERVER_SESSION_TIMEOUT);
            jo.put("TRSERVER_TIMEOUT",tmc.TRSERVER_TIMEOUT);
            jo.put("TRSERVER_MAX_THREADS",tmc.TRSERVER_MAX_THREADS);
            jo.put("TRSERVER_USERNAME",tmc.TRSERVER_USERNAME);
            jo.put("TRSERVER_PASSWORD",tmc.TRSERVER_PASSWORD);         
            jo.put("TRSERVER_ALLOW_IP",tmc.TRSERVER_ALLOW_IP);      
            
            Hashtable hsValues = new Hashtable();
            hsValues.put("TRServerConf",jo);   
            
            AjaxUtil.ajaxSuccess(request, response, null, null, hsValues);
        }
        catch(Exception e)
        {}
    }
    
    /**
     * TR client settings under TRClientConf, in the same layout as the TS client.
     */
    private static void getTRClientConf(HttpServletRequest request,HttpServletResponse response,TMConfig tmc)
    throws ServletException, IOException
    {
        JSONObject jo = new JSONObject();
        try
        {   
            JSONArray ja = new JSONArray();
            
            jo = new JSONObject();
            
            jo.put("TRCLIENT_TYPE",tmc.TRCLIENT_TYPE);
            jo.put("TRCLIENT_SERVER_IP",tmc.TRCLIENT_SERVER_IP);
            jo.put("TRCLIENT_SERVER_PORT",tmc.TRCLIENT_SERVER_PORT);
            jo.put("TRCLIENT_SERVER_TIMEOUT",tmc.TRCLIENT_SERVER_TIMEOUT);        
            jo.put("TRCLIENT_THREAD_NUM",tmc.TRCLIENT_THREAD_NUM);
            jo.put("TRCLIENT_USERNAME",tmc.TRCLIENT_USERNAME);
            jo.put("TRCLIENT_PASSWORD",tmc.TRCLIENT_PASSWORD);     
            
            Hashtable hsValues = new Hashtable();
            hsValues.put("TRClientConf",jo);   
            
            AjaxUtil.ajaxSuccess(request, response, null, null, hsValues);
        }
        catch(Exception e)
        {}
    }
    
    /**
     * Search client address, port, timeout, threads and login under SearchClientConf.
     */
    private static void getSearchClientConf(HttpServletRequest request,HttpServletResponse response,TMConfig tmc)
    throws ServletException, IOException
    {
        JSONObject jo = new JSONObject();
        try
        {   
            JSONArray ja = new JSONArray();
            
            jo = new JSONObject();
            
            jo.put("SEARCHCLIENT_SERVER_IP",tmc.SEARCHCLIENT_SERVER_IP);
            jo.put("SEARCHCLIENT_SERVER_PORT",tmc.SEARCHCLIENT_SERVER_PORT);
            jo.put("SEARCHCLIENT_SERVER_TIMEOUT",tmc.SEARCHCLIENT_SERVER_TIMEOUT);
            jo.put("SEARCHCLIENT_THREAD_NUM",tmc.SEARCHCLIENT_THREAD_NUM); 
            jo.put("SEARCHCLIENT_USERNAME",tmc.SEARCHCLIENT_USERNAME);
            jo.put("SEARCHCLIENT_PASSWORD",tmc.SEARCHCLIENT_PASSWORD);
            
            Hashtable hsValues = new Hashtable();
            hsValues.put("SearchClientConf",jo);   
            
            AjaxUtil.ajaxSuccess(request, response, null, null, hsValues);
        }
        catch(Exception e)
        {}
    }
    
    /**
     * Session client settings under SessionClientConf. The Boolean and Integer wrappers go to
     * put(String, Object), which JSONObject stores like the primitive values.
     */
    private static void getSessionClientConf(HttpServletRequest request,HttpServletResponse response,TMConfig tmc)
    throws ServletException, IOException
    {
        JSONObject jo = new JSONObject();
        try
        {   
            JSONArray ja = new JSONArray();
            
            jo = new JSONObject();
            
            jo.put("SESSIONCLIENT_ENABLE",new Boolean(tmc.SESSIONCLIENT_ENABLE));      
            jo.put("SESSIONCLIENT_THREAD_NUM",new Integer(tmc.SESSIONCLIENT_THREAD_NUM)); 
            jo.put("SESSIONCLIENT_SERVER_IP",tmc.SESSIONCLIENT_SERVER_IP);
            jo.put("SESSIONCLIENT_SERVER_PORT",new Integer(tmc.SESSIONCLIENT_SERVER_PORT));
            jo.put("SESSIONCLIENT_SERVER_TIMEOUT",new Integer(tmc.SESSIONCLIENT_SERVER_TIMEOUT));
            jo.put("SESSIONCLIENT_USERNAME",tmc.SESSIONCLIENT_USERNAME);
            jo.put("SESSIONCLIENT_PASSWORD",tmc.SESSIONCLIENT_PASSWORD);  
            
            
            Hashtable hsValues = new Hashtable();
            hsValues.put("SessionClientConf",jo);   
            
            AjaxUtil.ajaxSuccess(request, response, null, null, hsValues);
        }
        catch(Exception e)
        {}
    }
    
    /**
     * Push client settings read from tmc under the group key PushClient1.
     */
    private static void getPushClient1(HttpServletRequest request,HttpServletResponse response,TMConfig tmc)
    throws ServletException, IOException
    {
        JSONObject jo = new JSONObject();
        try
        {   
            JSONArray ja = new JSONArray();
            
            jo = new JSONObject();
            
            jo.put("PUSHCLIENT1_ENABLE",new Boolean(tmc.PUSHCLIENT1_ENABLE));       
            jo.put("PUSHCLIENT1_THREAD_NUM",new Integer(tmc.PUSHCLIENT1_THREAD_NUM));
            jo.put("PUSHCLIENT1_SERVER_IP",tmc.PUSHCLIENT1_SERVER_IP);
            jo.put("PUSHCLIENT1_SERVER_PORT",new Integer(tmc.PUSHCLIENT1_SERVER_PORT));
            jo.put("PUSHCLIENT1_SERVER_TIMEOUT",new Integer(tmc.PUSHCLIENT1_SERVER_TIMEOUT));
            jo.put("PUSHCLIENT1_USERNAME",tmc.PUSHCLIENT1_USERNAME);
            jo.put("PUSHCLIENT1_PASSWORD",tmc.PUSHCLIENT1_PASSWORD);    
            
            
            Hashtable hsValues = new Hashtable();
            hsValues.put("PushClient1",jo);   
            
            AjaxUtil.ajaxSuccess(request, response, null, null, hsValues);
        }
        catch(Exception e)
        {}
    }
    
    /**
     * Same keys and group key as getPushClient1, but the values come from the TIConfig that
     * getSysConf passes in. The two replies differ only in which subtype was requested.
     */
    private static void getIMPushClient1(HttpServletRequest request,HttpServletResponse response,TIConfig tmc)
    throws ServletException, IOException
    {
        JSONObject jo = new JSONObject();
        try
        {   
            JSONArray ja = new JSONArray();
            
            jo = new JSONObject();
            
            jo.put("PUSHCLIENT1_ENABLE",new Boolean(tmc.PUSHCLIENT1_ENABLE));       
            jo.put("PUSHCLIENT1_THREAD_NUM",new Integer(tmc.PUSHCLIENT1_THREAD_NUM));
            jo.put("PUSHCLIENT1_SERVER_IP",tmc.PUSHCLIENT1_SERVER_IP);
            jo.put("PUSHCLIENT1_SERVER_PORT",new Integer(tmc.PUSHCLIENT1_SERVER_PORT));
            jo.put("PUSHCLIENT1_SERVER_TIMEOUT",new Integer(tmc.PUSHCLIENT1_SERVER_TIMEOUT));
            jo.put("PUSHCLIENT1_USERNAME",tmc.PUSHCLIENT1_USERNAME);
            jo.put("PUSHCLIENT1_PASSWORD",tmc.PUSHCLIENT1_PASSWORD);    
            
            
            Hashtable hsValues = new Hashtable();
            hsValues.put("PushClient1",jo);   
            
            AjaxUtil.ajaxSuccess(request, response, null, null, hsValues);
        }
        catch(Exception e)
        {}
    }
    
    /**
     * Archive client address, port, timeout, threads and login under ArchiveClientConf.
     */
    private static void getArchiveClientConf(HttpServletRequest request,HttpServletResponse response,TMConfig tmc)
    throws ServletException, IOException
    {
        JSONObject jo = new JSONObject();
        try
        {   
            JSONArray ja = new JSONArray();
            
            jo = new JSONObject();
            
            jo.put("ARCHIVECLIENT_SERVER_IP",tmc.ARCHIVECLIENT_SERVER_IP);
            jo.put("ARCHIVECLIENT_SERVER_PORT",tmc.ARCHIVECLIENT_SERVER_PORT);
            jo.put("ARCHIVECLIENT_SERVER_TIMEOUT",tmc.ARCHIVECLIENT_SERVER_TIMEOUT);
            jo.put("ARCHIVECLIENT_THREAD_NUM",tmc.ARCHIVECLIENT_THREAD_NUM);
            jo.put("ARCHIVECLIENT_USERNAME",tmc.ARCHIVECLIENT_USERNAME);
            jo.put("ARCHIVECLIENT_PASSWORD",tmc.ARCHIVECLIENT_PASSWORD);        
            
            Hashtable hsValues = new Hashtable();
            hsValues.put("ArchiveClientConf",jo);   
            
            AjaxUtil.ajaxSuccess(request, response, null, null, hsValues);
        }
        catch(Exception e)
        {}
    }
    
    /**
     * Log client switch, threads, address, port, timeout and login under LogClientConf.
     */
    private static void getLogClientConf(HttpServletRequest request,HttpServletResponse response,TMConfig tmc)
    throws ServletException, IOException
    {
        JSONObject jo = new JSONObject();
        try
        {   
            JSONArray ja = new JSONArray();
            
            jo = new JSONObject();
            
            jo.put("LOGCLIENT_ENABLE",new Boolean(tmc.LOGCLIENT_ENABLE));       
            jo.put("LOGCLIENT_THREAD_NUM",new Integer(tmc.LOGCLIENT_THREAD_NUM));
            jo.put("LOGCLIENT_SERVER_IP",tmc.LOGCLIENT_SERVER_IP);
            jo.put("LOGCLIENT_SERVER_PORT",new Integer(tmc.LOGCLIENT_SERVER_PORT));
            jo.put("LOGCLIENT_SERVER_TIMEOUT",new Integer(tmc.LOGCLIENT_SERVER_TIMEOUT));
            jo.put("LOGCLIENT_USERNAME",tmc.LOGCLIENT_USERNAME);
            jo.put("LOGCLIENT_PASSWORD",tmc.LOGCLIENT_PASSWORD);
            
            Hashtable hsValues = new Hashtable();
            hsValues.put("LogClientConf",jo);   
            
            AjaxUtil.ajaxSuccess(request, response, null, null, hsValues);
        }
        catch(Exception e)
        {}
    }
    
    /**
     * Offers the addresses from Util.getAllIPAddresses as value and desc pairs for listener forms,
     * written as a bare JSON object under ipList. An entry equal to all gets the localized label,
     * and others show the address itself.
     */
    private static void getIPConf(HttpServletRequest request,HttpServletResponse response,TMConfig tmc)
    throws ServletException, IOException
    {
        MailSession ms = WebUtil.getms(request, response);
                
        ArrayList alIP = Util.getAllIPAddresses();
        
        String strTemp = "";
        int k = 0;
        JSONObject jo = new JSONObject();	
        JSONArray ja = new JSONArray();
        JSONObject ipJson = null;
        try
        {		
            jo.put("ret_code", 0);	 	  	  	  	  	  	  	       	              
                                            
            for (k = 0; k < alIP.size(); k++)            
            {
            	ipJson = new JSONObject();
                strTemp = (String)alIP.get(k);
                
                ipJson.put("value", strTemp);
                
                if ("all".equals(strTemp))
                    ipJson.put("desc",ms.resource.getString("listener.allip"));
                else
                    ipJson.put("desc",strTemp);
                
                ja.put(k, ipJson);
            }
            
            jo.put("total", k);
            jo.put("ipList", ja);
            
            String strRet =  jo.toString();        
                
            response.getWriter().write(strRet);  
        }
        catch(Exception e)
        {}			
    }
    
    /**
     * Builds the condition-type choices for a network control rule of the given controltype. The
     * list starts with all and ip and ends with rcpt and rcptdomain, and from and fromdomain are
     * inserted between them except for pop3 and imap4. Example: pop3 gives four entries, while
     * smtp gives six.
     */
    private static void getNetworkCondList(HttpServletRequest request,HttpServletResponse response,TMConfig tmc)
    throws ServletException, IOException
    {
        boolean bAjax = true;
        
        String controltype = WebUtil.getParameter(request, bAjax, "controltype"); 
        
        // Defaults to smtp, as saveNetworkCtrlConf does, so both handlers use the same type when
        // the page omits it.
        controltype = (controltype.equals(""))?"smtp":controltype;
            
        MailSession ms = WebUtil.getms(request, response);
        
        //网络控制条件
        ArrayList alCond = new ArrayList();
        String[] value = {"all", ms.resource.getString("networkcontrol.condtype.all")};
        alCond.add(value);
        
        // For sendmail the ip condition is labelled as the remote IP, and every other type uses
        // the plain IP label; the value stays ip either way.
        if ("sendmail".equals(controltype))
            value = new String[]{"ip", ms.resource.getString("networkcontrol.condtype.remoteip")};
        else
            value = new String[]{"ip", ms.resource.getString("networkcontrol.condtype.ip")};
        alCond.add(value);
        
        if(!"pop3".equals(controltype) && !"imap4".equals(controltype))
        {
            value = new String[]{"from", ms.resource.getString("networkcontrol.condtype.from")};
            alCond.add(value);
            value = new String[]{"fromdomain", ms.resource.getString("networkcontrol.condtype.fromdomain")};
            alCond.add(value);
        }
        
        value = new String[]{"rcpt", ms.resource.getString("networkcontrol.condtype.rcpt")};
        alCond.add(value);
        value = new String[]{"rcptdomain", ms.resource.getString("networkcontrol.condtype.rcptdomain")};
        alCond.add(value);
        
        String[] arr = null;
        int k = 0;
        JSONObject jo = new JSONObject();	
        JSONArray ja = new JSONArray();
        JSONObject condJson = null;
        try
        {		
            jo.put("ret_code", 0);	 	  	  	  	  	  	  	       	              
                                            
            for (k = 0; k < alCond.size(); k++)            
            {
            	condJson = new JSONObject();
                arr = (String[])alCond.get(k);
                
                condJson.put("value", arr[0]);
                condJson.put("desc", arr[1]);
                
                ja.put(k, condJson);
            }
            
            jo.put("total", k);
            jo.put("networkCondList", ja);
            
            String strRet =  jo.toString();        
                
            response.getWriter().write(strRet);  
        }
        catch(Exception e)
        {}		
    }
    
    /**
     * Changes the ControlItemList for controltype through NetworkControlAdmin. save edits the item
     * found by id or creates one, del removes the found item, and moveup and movedown pass -1 and
     * 1 to moveId. The list is saved for every _subtype, and tmc is not touched.
     */
    private static void saveNetworkCtrlConf(HttpServletRequest request,HttpServletResponse response,TMConfig tmc)
    throws ServletException, IOException
    {
        boolean bAjax = true;
        MailSession ms = WebUtil.getms(request, response);
        // The branch is read from _subtype because subtype already holds saveNetworkCtrlConf for
        // the dispatcher.
        String strType = WebUtil.getParameter(request, bAjax, "_subtype");
        String id = WebUtil.getParameter(request, bAjax, "id");
        String controltype = WebUtil.getParameter(request, bAjax, "controltype");
        
        controltype = (controltype.equals(""))?"smtp":controltype;
        
        ControlItemList cil = NetworkControlAdmin.getControlItemList(controltype);
        
        if ("save".equals(strType))
        {
            ControlItem ci = cil.findId(id);
            String flag = "edit";
             
            if (ci == null)
            {
                flag = "add";
                ci = new ControlItem();
                // A new item's index is one past the current count, so three items give index 4.
                // Its id is the current time in milliseconds, as text.
                ci.m_Index = cil.alControlItem.size() + 1;
                
                Date date = new Date();
                ci.m_Id = String.valueOf(date.getTime());
            }
            // The modify time is refreshed for both new and edited items, which is what
            // getNetworkCtrlList shows.
            ci.m_ModifyTime = new Date();
            
            // setValue overwrites name, enable, condition and action from the request for both new
            // and edited items.
            setValue(request, response, ms, ci);
            
            // Only a new item is appended; an edited one is already in the list.
            if (flag.equals("add"))
                cil.alControlItem.add(ci);
                           
        }
        else if ("del".equals(strType))
        {
            // The item to delete is found by the same id the list sent.
            ControlItem ci = cil.findId(id);
             
            cil.alControlItem.remove(ci);
        }
        else if ("moveup".equals(strType))
        {
            cil.moveId(id, -1);
        }
        else if ("movedown".equals(strType))
        {
            cil.moveId(id, 1);
        }
        
        cil.save();
        AjaxUtil.ajaxSuccess(request, response, "info.sesuccess", null);
        return;
    }
    
    /**
     * Fills a ControlItem from request parameters. enable is true only for the exact text true,
     * while include is false only for 0 and true for anything else, including an empty value.
     * Condition type, condition, action type and action are stored as given.
     */
    private static void setValue(HttpServletRequest request,HttpServletResponse response,MailSession ms,ControlItem ci)
    throws ServletException, IOException
    {
        boolean bAjax = true;
        
        String name = WebUtil.getParameter(request, bAjax, "name");

        ci.m_Name = name;
        
        String strTemp1 = WebUtil.getParameter(request, bAjax, "enable");
        
        if (strTemp1.equals("true"))
            ci.m_bEnable = true;
        else
            ci.m_bEnable = false;

        String condtype = WebUtil.getParameter(request, bAjax, "condtype");
        ci.m_CondType = condtype;
        
        strTemp1 = WebUtil.getParameter(request, bAjax, "include");
        
        if (strTemp1.equals("0"))
            ci.m_bInclude = false;
        else
            ci.m_bInclude = true;
        
        strTemp1 = WebUtil.getParameter(request, bAjax, "cond");
        ci.m_Cond = strTemp1;
        
        strTemp1 = WebUtil.getParameter(request, bAjax, "actiontype");
        ci.m_ActionType = strTemp1;
        
        strTemp1 = WebUtil.getParameter(request, bAjax, "action");
        ci.m_Action = strTemp1;
    }
    
    /**
     * Lists all domain names from MessageAdmin as value and desc pairs under domainList. The order
     * follows Hashtable enumeration, which is not sorted. k counts the entries added, so it is
     * both the next array index and the total.
     */
    private static void getDomainList(HttpServletRequest request,HttpServletResponse response,TMConfig tmc)
    throws ServletException, IOException
    {
        Hashtable hsDomains = MessageAdmin.getAllDomainList();
                
        Enumeration xenum = hsDomains.elements();
                        
        Domain tempDomain = null;
        int k = 0;
        JSONObject jo = new JSONObject();	
        JSONArray ja = new JSONArray();
        JSONObject domainJson = null;
        try
        {		
            jo.put("ret_code", 0);	 	  	  	  	  	  	  	       	              
                                            
            while (xenum.hasMoreElements())
            {
                tempDomain = (Domain)xenum.nextElement();
                
                if (tempDomain != null)
                {
                    domainJson = new JSONObject();
                    domainJson.put("value", tempDomain.DomainName);
                    domainJson.put("desc", tempDomain.DomainName);

                    ja.put(k, domainJson);
                    k++;
                }
            }
            
            jo.put("total", k);
            jo.put("domainList", ja);
            
            String strRet =  jo.toString();        
                
            response.getWriter().write(strRet);  
        }
        catch(Exception e)
        {}
    }
    
    /**
     * Sends one test SMS or MMS with the form's number, subject and content and reports the result
     * code. ret_code is the value returned by testSMS or testMMS, with 0 meaning success. ret_desc
     * carries a Chinese success text, or a failure text with the code appended. For any msgType
     * other than SMS or MMS nothing is sent and iRet stays 0.
     */
    private static void testMessageSend(HttpServletRequest request,HttpServletResponse response)
    throws ServletException, IOException
    {
        boolean bAjax = true;
        
        String msgType = WebUtil.getParameter(request, bAjax, "msgType");
        String testmobile = WebUtil.getParameter(request, bAjax, "testmobile");
        String testcontent = WebUtil.getParameter(request, bAjax, "testcontent");
        String testsubject = WebUtil.getParameter(request, bAjax, "testsubject");
        
        int iRet = 0; 
        
        if("SMS".equals(msgType))
            iRet = SendMessageThread.testSMS(testmobile, testcontent); 
        else if ("MMS".equals(msgType))
            iRet = SendMMS.testMMS(testmobile, testsubject, testcontent);   
                
        JSONObject jo = new JSONObject();
        try
        {   
            jo = new JSONObject();            
            jo.put("ret_code", iRet);
            
            if(iRet==0)
               jo.put("ret_desc", "发送成功");
            else
                jo.put("ret_desc", "发送失败，失败代码为:"+iRet);
            
            Hashtable hsValues = new Hashtable();
            hsValues.put("sendMsgResult",jo);   
            
            AjaxUtil.ajaxSuccess(request, response, null, null, hsValues);
        }
        catch(Exception e)
        {}
    }
    
    /**
     * Builds a fresh NodeList and calls init before each listing. The page window is chosen by
     * startindex and perpage, parsed with Util.getInt4String, and the JSON returned by
     * NodeList.find is written as is.
     */
    private static void getDistributeNodeList(HttpServletRequest request,HttpServletResponse response,TMConfig tmc)
    throws ServletException, IOException
    {
        MailSession ms = WebUtil.getms(request, response);
        NodeList nodelist = new NodeList();
        nodelist.init();
        int startindex = Util.getInt4String(WebUtil.getParameter(request,true, "startindex"));
        int perpage = Util.getInt4String(WebUtil.getParameter(request,true, "perpage"));
        JSONObject jo = nodelist.find(ms,startindex,perpage);
        String strRet =  jo.toString();
        response.getWriter().write(strRet);      
    }

    /**
     * Uses the shared NodeUsers instance, and passes the username filter to find along with the
     * page window.
     */
    private static void getDistributeNodeUserList(HttpServletRequest request,HttpServletResponse response,TMConfig tmc)
    throws ServletException, IOException
    {                
        MailSession ms = WebUtil.getms( request, response );                
        NodeUsers nodeusers = NodeUsers.getNodeUsers();           
        int startindex = Util.getInt4String(WebUtil.getParameter(request, true, "startindex"));
        int perpage = Util.getInt4String(WebUtil.getParameter(request,true, "perpage"));        
        String username = WebUtil.getParameter(request,true, "username");
        JSONObject jo = nodeusers.find(startindex,perpage,username);
        String strRet =  jo.toString();
        response.getWriter().write(strRet);    
    }
	
	/**
	 * Loads a fresh NodeList, edits it and saves it. save updates the node with the given ip or
	 * appends a new one, while del deletes every node whose ip appears among the ip values. A save
	 * failure is printed and answered with info.nodefail.
	 */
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
		// The lookup runs before node_flag is checked, so a Node object is made even for del, but
		// only the save branch adds it to the list.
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
			
			// enable is stored as the text true or false, whereas sendoutside is stored as a
			// boolean.
			boolean bTemp = Util.getBool4String(enable);
			if (bTemp)
				node.enable = "true";
			else
				node.enable = "false";
			node.sendoutside = Util.getBool4String(sendoutside);
			
			if (bAddNew)
				nodelist.alNodes.add(node);
		}else if ("del".equals(node_flag)){
			// getParameterValues collects every ip value sent, so several nodes can be deleted in
			// one request.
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

	/**
	 * Only del changes anything: every userkey value sent is deleted from the shared NodeUsers.
	 * The list is saved for any node_flag, and a save failure answers info.nodefail.
	 */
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
	
	/**
	 * Lists message templates. Two fixed footnote entries come first, at positions 0 and 1, read
	 * from the list's txtfootnote and htmlfootnote fields, and each stored CustomMessage follows
	 * at position k+2. Example: three stored templates give total 5, with the templates at indexes
	 * 2 to 4.
	 */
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
			 // The footnote entries use new CustomMessage objects only for their ids and subjects;
			 // their content comes from the list fields.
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
				 // Each stored template is passed to CustomMessage.editCustomMessage with the
				 // session and request before its fields are read.
				 CustomMessage.editCustomMessage(cm, ms, request, true);
				 String strTemp="";
				 // Known ids get a localized display name, and an unknown id gets an empty name.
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
			// The two footnote entries are counted on top of the stored templates.
			jo.put("total", k+2);
			jo.put("cmList", ja);
			String strRet=jo.toString();
			response.getWriter().write(strRet);
		}catch(Exception e){
		
		}
	}
	
	/**
	 * Saves or deletes message templates in CustomMessageAdmin's list, then writes the list with
	 * cml.save and answers info.sefail if that throws.
	 */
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
			// The two footnotes are plain fields of the list, so save only replaces their content,
			// and the subject is not used for them.
			if (id.equals("txtfootnote")){
				cml.txtfootnote = content;
			}
			else if (id.equals("htmlfootnote")){
				cml.htmlfootnote = content;
			}
			else if (subject.equals("") || content.equals("")){
				// For other ids, an empty subject or content deletes the template. The deletion is
				// logged in the language chosen by ServerConf.i_LOG_LANGUAGE, Chinese or English.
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
				// A template not found by id is created and appended, and otherwise its subject
				// and content are overwritten. Either case is logged with the subject.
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
				
				// Pictures inserted in the editor are held in ms.m_hsEditorUpload as a map from
				// URL to file name. For each URL that appears in the content, the file in the
				// editor temp folder is attached to the template, and the URL in the content is
				// replaced by the bare file name. Example: an img with src U, where U maps to
				// f.png, becomes src f.png and f.png is attached. If attaching one file fails,
				// that URL is left in place.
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
		        // The rewritten content replaces what was assigned above, so the stored template
		        // points at attached files rather than temp URLs.
		        cm.content=tmpCMContent;
			}
		}
		else if ("del".equals(op_flag)){
			// Ids are split on commas and semicolons, so a,b;txtfootnote gives three ids. The two
			// footnote ids are skipped, so they are never deleted.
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

	/**
	 * Login and password policy values under secConf; SEC_GET_USER_PWD_INTERVAL is a static
	 * TMConfig field.
	 */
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
	/**
	 * LDAP synchronisation interval, delete actions in both directions, write and normal-LDAP
	 * switches and static defaults, under ldapsyncConf.
	 */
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
	
	/**
	 * Passes the commonAccount text to CommonUserAccountConf. An IOException is printed and
	 * answered with info.sefail.
	 */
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
	/**
	 * Reads the same text back from CommonUserAccountConf under commonAccountConf; tmc is not
	 * used.
	 */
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

	/**
	 * Reads the gateway conditions of the caller's own domain, taken from ms.userinfo.domain,
	 * through GatewayConditionEdit rather than tmc. This is one of the two subtypes a domain
	 * administrator may use.
	 */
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
	/**
	 * Same pair-keyed edit as saveGatewayCondition, applied to the caller's domain list, so an
	 * edited entry again moves to the end. The list is saved through gcl.save rather than
	 * tmc.save.
	 */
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
	/**
	 * Automatic backup period and the three switches for user data, addresses and system
	 * configuration, under backupConf.
	 */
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
	
	/**
	 * Reads the noterrors list from GCondAdmin. When operatetype is del, it first removes the
	 * entry matching cond and condcontent and saves the list, so one call both deletes and returns
	 * the updated list. Parameters come straight from request.getParameter, with null turned into
	 * an empty string.
	 */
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
			// Each entry becomes a map with the key conditinon for the content and type for the
			// condition type; a reader of this reply must use these exact keys.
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
			// Empty strings, not null, are passed as the message keys, and the list goes out under
			// items.
			AjaxUtil.ajaxSuccess(request, response, "", "", ht);
		} catch ( Exception e ) {
			e.printStackTrace();
			// Any exception, from the list lookup, the delete or the save, is printed and answered
			// with info.serverinfofail.
			AjaxUtil.ajaxFail(request, response, "info.serverinfofail", null );
		}
	}
}
