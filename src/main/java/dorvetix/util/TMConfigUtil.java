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

public class TMConfigUtil {

	/**
	 * 获取管理平台配置信息
	 */
	public static void getSysConf(
			HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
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

		// subtype用于判断页面是要获取那部分系统配置信息
		String subtype = WebUtil.getParameter(request, true, "subtype");
		TMConfig tmc = EditTMConfig.getTMConfig();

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
		TMConfig tmc = EditTMConfig.getTMConfig();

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

		ServerConf.setConfig(tmc);

	}

	// ------------------------- 获取系统配置信息 ---------------------------

	// 获取系统参数

	private static void getGeneralConf(
			HttpServletRequest request, HttpServletResponse response, TMConfig tmc)
			throws ServletException, IOException {

		try {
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

			Hashtable hsValues = new Hashtable();
			hsValues.put("sysGeneralConf", jo);
			AjaxUtil.ajaxSuccess(request, response, null, null, hsValues);
		} catch (JSONException e) {
			AjaxUtil.ajaxFail(request, response, null, null);
		}
	}

	// 获取系统邮件发送配置信息

	private static void getSendMailConf(
			HttpServletRequest request, HttpServletResponse response, TMConfig tmc)
			throws ServletException, IOException {

		try {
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

}
