package dorvetix.web;

import java.io.IOException;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import dorvetix.ajax.util.AjaxUtil;
import dorvetix.info.XInfo;
import dorvetix.organization.Department;
import dorvetix.organization.OrgMain;
import dorvetix.organization.OrgUserList;
import dorvetix.util.SysConts;
import dorvetix.util.UserAccount;
import dorvetix.util.Util;

public class EditOrganization
{
	
	/**
	 * 编辑多个用户信息: 读取提交的部门设置并应用到该部门的所有用户
	 * @param bAjax 
	 * @param request 
	 * @param response 
	 * @throws ServletException
	 * @throws IOException 
	 */
	public static void savedepartmentpatch(boolean bAjax,
			HttpServletRequest request, HttpServletResponse response)  throws ServletException, IOException {
		MailSession ms = WebUtil.getms(request, response);
		if (ms == null) {
			if (bAjax)
				AjaxUtil.ajaxFail(request, response, "info.nologin", null);
			else
				XInfo.gotoInfo(null, request, response, "info.nologin", null, 0);
			return;
		}
		////////////////////////////////////////////////////////////////////////////////
		//
		// 获取参数
		//
		// 
		String enterpriseid = request.getParameter("enterpriseid");//企业id
		enterpriseid = Util.formatRequest(enterpriseid, MailMain.s_os, SysConts.New_InCharSet);
		enterpriseid = enterpriseid.trim();
		String departmentid = request.getParameter("departmentid");//部门id
		departmentid = Util.formatRequest(departmentid, MailMain.s_os,
				SysConts.New_InCharSet);
		departmentid = departmentid.trim();
		String strMailaddress = request.getParameter("mailaddress");//用户邮箱地址
		strMailaddress = Util.formatRequest(strMailaddress, MailMain.s_os,
				SysConts.New_InCharSet);
		strMailaddress = strMailaddress.trim();
		
		String receivecond = request.getParameter("receivecond");//过滤邮件接受条件
		receivecond = Util.formatRequest(receivecond, MailMain.s_os, SysConts.New_InCharSet);
		receivecond = receivecond.trim();
		
		String receivecond_xmpp = request.getParameter("receivecond_xmpp");//过滤聊天接受条件
		receivecond_xmpp = Util.formatRequest(receivecond_xmpp, MailMain.s_os, SysConts.New_InCharSet);
		receivecond_xmpp = receivecond_xmpp.trim();
		
		//////////////////////////////////////////////////////////////////////
		//
		//获取不了部门ID，直接返回
		//
		//
		if (departmentid.equals("")) {
			if (bAjax) {
				AjaxUtil.ajaxFail(request, response,
						"info.organization.savedepartmentpatchnodepartment", null);
			} else {
				XInfo
						.gotoInfo(
								ms,
								request,
								response,
								"info.organization.savedepartmentpatchnodepartment",
								"dp_organization/orglist.jsp?departmentid="
										+ departmentid + "&enterpriseid="
										+ enterpriseid, 0);
			}
			return;
		}
		//////////////////////////////////////////////////////////////////////
		//
		//部门不存在，直接返回
		//
		//
		OrgMain orgmain = OrgMain.getOrgMain();//获取组织架构管理类.
		Department d = orgmain.findDepartment(departmentid);//获取部门对象
		if (d == null) {
			if (bAjax) {
				AjaxUtil.ajaxFail(request, response,
						"info.organization.savedepartmentpatchnodepartment", null);
			} else {
				XInfo
						.gotoInfo(
								ms,
								request,
								response,
								"info.organization.savedepartmentpatchnodepartment",
								"dp_organization/orglist.jsp?departmentid="
										+ departmentid + "&enterpriseid="
										+ enterpriseid, 0);
			}
			return;
		}
		
		//////////////////////////////////////////////////////////////////////
		//
		//是否启动用户基本属性
		//
		//
		
		boolean bCk_enable = Util.getBool4String(request.getParameter("ck_enable"));
		String enable = request.getParameter("enable");
		enable = Util.formatRequest(enable, MailMain.s_os, SysConts.New_InCharSet);
		if (enable.equals("true"))
			enable = "true";
		else
			enable = "false";
		
		boolean bCk_enable_smtp = Util.getBool4String(request.getParameter("ck_enable_smtp"));
		String enable_smtp = request.getParameter("enable_smtp");
		enable_smtp = Util.formatRequest(enable_smtp, MailMain.s_os, SysConts.New_InCharSet);
		if (enable_smtp.equals("true"))
			enable_smtp = "true";
		else
			enable_smtp = "false";
		
		boolean bCk_enable_pop3 = Util.getBool4String(request.getParameter("ck_enable_pop3"));
		String enable_pop3 = request.getParameter("enable_pop3");
		enable_pop3 = Util.formatRequest(enable_pop3, MailMain.s_os, SysConts.New_InCharSet);
		if (enable_pop3.equals("true"))
			enable_pop3 = "true";
		else
			enable_pop3 = "false";
		
		boolean bCk_enable_imap4 = Util.getBool4String(request.getParameter("ck_enable_imap4"));
		String enable_imap4 = request.getParameter("enable_imap4");
		enable_imap4 = Util.formatRequest(enable_imap4, MailMain.s_os, SysConts.New_InCharSet);
		if (enable_imap4.equals("true"))
			enable_imap4 = "true";
		else
			enable_imap4 = "false";
		
		boolean bCk_enable_webaccess = Util.getBool4String(request.getParameter("ck_enable_webaccess"));
		String enable_webaccess = request.getParameter("enable_webaccess");
		enable_webaccess = Util.formatRequest(enable_webaccess, MailMain.s_os, SysConts.New_InCharSet);
		if (enable_webaccess.equals("true"))
			enable_webaccess = "true";
		else
			enable_webaccess = "false";
		
		boolean bCk_enable_localdomain = Util.getBool4String(request.getParameter("ck_enable_localdomain"));
		String enable_localdomain = request.getParameter("enable_localdomain");
		enable_localdomain = Util.formatRequest(enable_localdomain, MailMain.s_os, SysConts.New_InCharSet);
		if (enable_localdomain.equals("true"))
			enable_localdomain = "true";
		else
			enable_localdomain = "false";
		
		boolean bCk_enable_sms = Util.getBool4String(request.getParameter("ck_enable_sms"));
		String enable_sms = request.getParameter("enable_sms");
		enable_sms = Util.formatRequest(enable_sms, MailMain.s_os, SysConts.New_InCharSet);
		if (enable_sms.equals("true"))
			enable_sms = "true";
		else
			enable_sms = "false";
		
		//是否启动彩信设置
		boolean bCk_enable_mms = Util.getBool4String(request.getParameter("ck_enable_mms"));
		String enable_mms = request.getParameter("enable_mms");
		enable_mms = Util.formatRequest(enable_mms, MailMain.s_os, SysConts.New_InCharSet);
		boolean benable_mms = false;
		if (enable_mms.equals("true"))
			benable_mms = true;
		else
			benable_mms = false;
		
		//是否启动XMPP设置
		boolean bCk_enable_xmpp = Util.getBool4String(request.getParameter("ck_enable_xmpp"));
		String enable_xmpp = request.getParameter("enable_xmpp");
		enable_xmpp = Util.formatRequest(enable_xmpp, MailMain.s_os, SysConts.New_InCharSet);
		boolean benable_xmpp = false;
		if (enable_xmpp.equals("true"))
			benable_xmpp = true;
		else
			benable_xmpp = false;
		
		//是否禁止发送消息(xmpp_disable_sendmessage)
		boolean bCk_xmpp_disable_sendmessage = Util.getBool4String(request.getParameter("ck_xmpp_disable_sendmessage"));
		String xmpp_disable_sendmessage = request.getParameter("xmpp_disable_sendmessage");
		xmpp_disable_sendmessage = Util.formatRequest(xmpp_disable_sendmessage, MailMain.s_os, SysConts.New_InCharSet);
		boolean bxmpp_disable_sendmessage = false;
		if (xmpp_disable_sendmessage.equals("true"))
			bxmpp_disable_sendmessage = true;
		else
			bxmpp_disable_sendmessage = false;
		
		//是否选择文件大小限制(xmpp_send_file_size)
		boolean bCk_xmpp_send_file_size = Util.getBool4String(request.getParameter("ck_xmpp_send_file_size"));
		String xmpp_send_file_size = request.getParameter("xmpp_send_file_size");
		xmpp_send_file_size = Util.formatRequest(xmpp_send_file_size, MailMain.s_os, SysConts.New_InCharSet);
		int ixmpp_send_file_size = Util.getInt4String(xmpp_send_file_size);
		
		//是否启动群聊功能(xmpp_create_groupchat)
		boolean bCk_xmpp_create_groupchat = Util.getBool4String(request.getParameter("ck_xmpp_create_groupchat"));
		String xmpp_create_groupchat = request.getParameter("xmpp_create_groupchat");
		boolean bxmpp_create_groupchat = Util.getBool4String(xmpp_create_groupchat);
		
		//是否启动远程控制功能(xmpp_enable_remotecontrol)
		boolean bCk_xmpp_enable_remotecontrol = Util.getBool4String(request.getParameter("ck_xmpp_enable_remotecontrol"));
		String xmpp_enable_remotecontrol = request.getParameter("xmpp_enable_remotecontrol");
		boolean bxmpp_enable_remotecontrol = Util.getBool4String(xmpp_enable_remotecontrol);
		
		//是否启动视频对话(xmpp_enable_videochat)
		boolean bCk_xmpp_enable_videochat = Util.getBool4String(request.getParameter("ck_xmpp_enable_videochat"));
		String xmpp_enable_videochat = request.getParameter("xmpp_enable_videochat");
		boolean bxmpp_enable_videochat = Util.getBool4String(xmpp_enable_videochat);
		
		//是否启动音频对话(xmpp_enable_audeochat)
		boolean bCk_xmpp_enable_audeochat = Util.getBool4String(request.getParameter("ck_xmpp_enable_audeochat"));
		String xmpp_enable_audeochat = request.getParameter("xmpp_enable_audeochat");
		boolean bxmpp_enable_audeochat = Util.getBool4String(xmpp_enable_audeochat);
		
		//是否启动离线文件(xmpp_enable_offlinefile)
		boolean bCk_xmpp_enable_offlinefile = Util.getBool4String(request.getParameter("ck_xmpp_enable_offlinefile"));
		String xmpp_enable_offlinefile = request.getParameter("xmpp_enable_offlinefile");
		boolean bxmpp_enable_offlinefile = Util.getBool4String(xmpp_enable_offlinefile);
		
		//是否启动POP3访问时-禁止删除邮件
		boolean bCk_disable_pop3_delete = Util.getBool4String(request.getParameter("ck_disable_pop3_delete"));
		String disable_pop3_delete = request.getParameter("disable_pop3_delete");
		disable_pop3_delete = Util.formatRequest(disable_pop3_delete, MailMain.s_os, SysConts.New_InCharSet);
		boolean bdisable_pop3_delete = false;
		if (disable_pop3_delete.equals("true"))
			bdisable_pop3_delete = true;
		else
			bdisable_pop3_delete = false;
		
		//是否启动POP3访问时-强制删除邮件
		boolean bCk_pop3_force_delete = Util.getBool4String(request.getParameter("ck_pop3_force_delete"));
		String pop3_force_delete = request.getParameter("pop3_force_delete");
		pop3_force_delete = Util.formatRequest(pop3_force_delete, MailMain.s_os, SysConts.New_InCharSet);
		boolean bpop3_force_delete = false;
		if (pop3_force_delete.equals("true"))
			bpop3_force_delete = true;
		else
			bpop3_force_delete = false;
		
		//是否启动多重POP3代收
		boolean bCk_enable_multipop = Util.getBool4String(request.getParameter("ck_enable_multipop"));
		String enable_multipop = request.getParameter("enable_multipop");
		enable_multipop = Util.formatRequest(enable_multipop, MailMain.s_os, SysConts.New_InCharSet);
		boolean benable_multipop = false;
		if (enable_multipop.equals("true"))
			benable_multipop = true;
		else
			benable_multipop = false;
		
		//是否启动客户端已发邮箱存储在服务器
		boolean bCk_save_client_sentmail = Util.getBool4String(request.getParameter("ck_save_client_sentmail"));
		String save_client_sentmail = request.getParameter("save_client_sentmail");
		save_client_sentmail = Util.formatRequest(save_client_sentmail, MailMain.s_os, SysConts.New_InCharSet);
		boolean bsave_client_sentmail = false;
		if (save_client_sentmail.equals("true"))
			bsave_client_sentmail = true;
		else
			bsave_client_sentmail = false;
		
		//是否默认保存草稿
		boolean bCk_default_savedraft = Util.getBool4String(request.getParameter("ck_default_savedraft"));
		String default_savedraft = request.getParameter("default_savedraft");
		default_savedraft = Util.formatRequest(default_savedraft, MailMain.s_os, SysConts.New_InCharSet);
		boolean bdefault_savedraft = false;
		if (default_savedraft.equals("true"))
			bdefault_savedraft = true;
		else
			bdefault_savedraft = false;
		
		//是否启动本地IP绑定权限
		boolean bCk_bindnetwork = Util.getBool4String(request.getParameter("ck_bindnetwork"));
		String bindnetwork = request.getParameter("bindnetwork");
		bindnetwork = Util.formatRequest(bindnetwork, MailMain.s_os, SysConts.New_InCharSet);
		
		//是否启动了使用有效期设置
		boolean bCk_expiredtime = Util.getBool4String(request.getParameter("ck_expiredtime"));
		String expiredtime = request.getParameter("expiredtime");
		expiredtime = Util.formatRequest(expiredtime, MailMain.s_os, SysConts.New_InCharSet);
		
		boolean bCk_default_composecharset = Util.getBool4String(request.getParameter("ck_default_composecharset"));
		String default_composecharset = request.getParameter("default_composecharset");
		default_composecharset = Util.formatRequest(default_composecharset, MailMain.s_os, SysConts.New_InCharSet);
		
		boolean bCk_max_mailbox_size = Util.getBool4String(request.getParameter("ck_max_mailbox_size"));
		String max_mailbox_size = request.getParameter("max_mailbox_size");
		max_mailbox_size = Util.formatRequest(max_mailbox_size, MailMain.s_os, SysConts.New_InCharSet);
		int imax_mailbox_size = Util.m2k(Util.getInt4String(max_mailbox_size));
		
		boolean bCk_clean_spamvirus_interval = Util.getBool4String(request.getParameter("ck_clean_spamvirus_interval"));
		String clean_spamvirus_interval = request.getParameter("clean_spamvirus_interval");
		clean_spamvirus_interval = Util.formatRequest(clean_spamvirus_interval, MailMain.s_os, SysConts.New_InCharSet);
		int iclean_spamvirus_interval = Util.getInt4String(clean_spamvirus_interval);
		
		boolean bCk_composer_autosave_interval = Util
				.getBool4String(request.getParameter("ck_composer_autosave_interval"));
		String composer_autosave_interval = request.getParameter("composer_autosave_interval");
		composer_autosave_interval = Util.formatRequest(composer_autosave_interval,
				MailMain.s_os, SysConts.New_InCharSet);
		int icomposer_autosave_interval = Util.getInt4String(composer_autosave_interval);
		
		boolean bCk_composer_disable = Util.getBool4String(request.getParameter("ck_composer_disable"));
		boolean bCk_disable_fy = Util.getBool4String(request.getParameter("ck_disable_fy"));
		
		
		
		boolean composer_disable = Util.getBool4String(request.getParameter("composer_disable"));
		boolean disable_fy = Util.getBool4String(request.getParameter("disable_fy"));
		
		boolean bCk_clean_mail_interval = Util.getBool4String(request.getParameter("ck_clean_mail_interval"));
		String clean_mail_interval = request.getParameter("clean_mail_interval");
		clean_mail_interval = Util.formatRequest(clean_mail_interval, MailMain.s_os, SysConts.New_InCharSet);
		int iclean_mail_interval = Util.getInt4String(clean_mail_interval);
		
		boolean bCk_clean_mail_interval_send = Util
				.getBool4String(request.getParameter("ck_clean_mail_interval_send"));
		String clean_mail_interval_send = request.getParameter("clean_mail_interval_send");
		clean_mail_interval_send = Util.formatRequest(clean_mail_interval_send, MailMain.s_os,
				SysConts.New_InCharSet);
		int iclean_mail_interval_send = Util.getInt4String(clean_mail_interval_send);
		
		boolean bCk_max_mailbox_msgs = Util.getBool4String(request.getParameter("ck_max_mailbox_msgs"));
		String max_mailbox_msgs = request.getParameter("max_mailbox_msgs");
		max_mailbox_msgs = Util.formatRequest(max_mailbox_msgs, MailMain.s_os, SysConts.New_InCharSet);
		int imax_mailbox_msgs = Util.getInt4String(max_mailbox_msgs);
		
		boolean bCk_fm_size = Util.getBool4String(request.getParameter("ck_fm_size"));
		String fm_size = request.getParameter("fm_size");
		fm_size = Util.formatRequest(fm_size, MailMain.s_os, SysConts.New_InCharSet);
		int ifm_size = Util.getInt4String(fm_size);
		
		boolean bCk_fm_upload_size = Util.getBool4String(request.getParameter("ck_fm_upload_size"));
		String fm_upload_size = request.getParameter("fm_upload_size");
		fm_upload_size = Util.formatRequest(fm_upload_size, MailMain.s_os, SysConts.New_InCharSet);
		int ifm_upload_size = Util.getInt4String(fm_upload_size);
		
		boolean bCk_lf_upload_size = Util.getBool4String(request.getParameter("ck_lf_upload_size"));
		String lf_upload_size = request.getParameter("lf_upload_size");
		lf_upload_size = Util.formatRequest(lf_upload_size, MailMain.s_os, SysConts.New_InCharSet);
		int ilf_upload_size = Util.getInt4String(lf_upload_size);
		
		boolean bCk_lf_expired_ahead_awoke_days = Util.getBool4String(request
				.getParameter("ck_lf_expired_ahead_awoke_days"));
		String lf_expired_ahead_awoke_days = request.getParameter("lf_expired_ahead_awoke_days");
		lf_expired_ahead_awoke_days = Util.formatRequest(lf_expired_ahead_awoke_days, MailMain.s_os,
				SysConts.New_InCharSet);
		int ilf_expired_ahead_awoke_days = Util.getInt4String(lf_expired_ahead_awoke_days);
		
		boolean bCk_fm_enable = Util.getBool4String(request.getParameter("ck_fm_enable"));
		String fm_enable = request.getParameter("fm_enable");
		fm_enable = Util.formatRequest(fm_enable, MailMain.s_os, SysConts.New_InCharSet);
		boolean bfm_enable = false;
		if (fm_enable.equals("true"))
			bfm_enable = true;
		else
			bfm_enable = false;
		
		boolean bCk_wm_viewsrc = Util.getBool4String(request.getParameter("ck_wm_viewsrc"));
		String wm_viewsrc = request.getParameter("wm_viewsrc");
		wm_viewsrc = Util.formatRequest(wm_viewsrc, MailMain.s_os, SysConts.New_InCharSet);
		boolean bwm_viewsrc = false;
		if (wm_viewsrc.equals("true"))
			bwm_viewsrc = true;
		else
			bwm_viewsrc = false;
		
		boolean bCk_sendmail_freq = Util.getBool4String(request.getParameter("ck_sendmail_freq"));
		String sendmail_freq = request.getParameter("sendmail_freq");
		sendmail_freq = Util.formatRequest(sendmail_freq, MailMain.s_os, SysConts.New_InCharSet);
		
		boolean bCk_sendsms_freq = Util.getBool4String(request.getParameter("ck_sendsms_freq"));
		String sendsms_freq = request.getParameter("sendsms_freq");
		sendsms_freq = Util.formatRequest(sendsms_freq, MailMain.s_os, SysConts.New_InCharSet);
		
		boolean bCk_sendmms_freq = Util.getBool4String(request.getParameter("ck_sendmms_freq"));
		String sendmms_freq = request.getParameter("sendmms_freq");
		sendmms_freq = Util.formatRequest(sendmms_freq, MailMain.s_os, SysConts.New_InCharSet);
		
		boolean bck_max_sendmail_size = Util.getBool4String(request.getParameter("ck_max_sendmail_size"));
		String max_sendmail_size = request.getParameter("max_sendmail_size");
		max_sendmail_size = Util.formatRequest(max_sendmail_size, MailMain.s_os, SysConts.New_InCharSet);
		int imax_sendmail_size = 0;
		if (max_sendmail_size.equals(""))// 直接空,用默认
			imax_sendmail_size = -1;
		else
			imax_sendmail_size = Util.m2k(Util.getInt4String(max_sendmail_size));
		
		boolean bck_max_rcpts = Util.getBool4String(request.getParameter("ck_max_rcpts"));
		String max_rcpts = request.getParameter("max_rcpts");
		max_rcpts = Util.formatRequest(max_rcpts, MailMain.s_os, SysConts.New_InCharSet);
		int imax_rcpts = 0;
		if (max_rcpts.equals(""))// 直接空,用默认
			imax_rcpts = -1;
		else
			imax_rcpts = Util.getInt4String(max_rcpts);
		
		boolean bCk_wm_max_attachment_size = Util.getBool4String(request
				.getParameter("ck_wm_max_attachment_size"));
		String wm_max_attachment_size = request.getParameter("wm_max_attachment_size");
		wm_max_attachment_size = Util.formatRequest(wm_max_attachment_size, MailMain.s_os,
				SysConts.New_InCharSet);
		int iwm_max_attachment_size = 0;
		if (wm_max_attachment_size.equals(""))// 直接空,用默认
			iwm_max_attachment_size = -1;
		else
			iwm_max_attachment_size = Util.getInt4String(wm_max_attachment_size);
		
		boolean bck_default_language = Util.getBool4String(request.getParameter("ck_default_language"));
		String default_language = request.getParameter("default_language");
		default_language = Util.formatRequest(default_language, MailMain.s_os, SysConts.New_InCharSet);
		
		boolean bck_disable_changepwd = Util.getBool4String(request.getParameter("ck_disable_changepwd"));
		String disable_changepwd = request.getParameter("disable_changepwd");
		disable_changepwd = Util.formatRequest(disable_changepwd, MailMain.s_os, SysConts.New_InCharSet);
		boolean bdisable_changepwd = false;
		if (disable_changepwd.equals("true"))
			bdisable_changepwd = true;
		else
			bdisable_changepwd = false;
		
		boolean bck_disable_profile = Util.getBool4String(request.getParameter("ck_disable_profile"));
		String disable_profile = request.getParameter("disable_profile");
		disable_profile = Util.formatRequest(disable_profile, MailMain.s_os, SysConts.New_InCharSet);
		boolean bdisable_profile = false;
		if (disable_profile.equals("true"))
			bdisable_profile = true;
		else
			bdisable_profile = false;
		
		boolean bck_enable_editalias = Util.getBool4String(request.getParameter("ck_enable_editalias"));
		String enable_editalias = request.getParameter("enable_editalias");
		enable_editalias = Util.formatRequest(enable_editalias, MailMain.s_os, SysConts.New_InCharSet);
		boolean benable_editalias = false;
		if (enable_editalias.equals("true"))
			benable_editalias = true;
		else
			benable_editalias = false;
		
		boolean bck_disable_pop3agent = Util.getBool4String(request.getParameter("ck_disable_pop3agent"));
		String disable_pop3agent = request.getParameter("disable_pop3agent");
		disable_pop3agent = Util.formatRequest(disable_pop3agent, MailMain.s_os, SysConts.New_InCharSet);
		boolean bdisable_pop3agent = false;
		if (disable_pop3agent.equals("true"))
			bdisable_pop3agent = true;
		else
			bdisable_pop3agent = false;
		

		boolean bck_disable_autoforward = Util
				.getBool4String(request.getParameter("ck_disable_autoforward"));
		String disable_autoforward = request.getParameter("disable_autoforward");
		disable_autoforward = Util
				.formatRequest(disable_autoforward, MailMain.s_os, SysConts.New_InCharSet);
		boolean bdisable_autoforward = false;
		if (disable_autoforward.equals("true"))
			bdisable_autoforward = true;
		else
			bdisable_autoforward = false;
		
		boolean bck_disable_autoreply = Util.getBool4String(request.getParameter("ck_disable_autoreply"));
		String disable_autoreply = request.getParameter("disable_autoreply");
		disable_autoreply = Util.formatRequest(disable_autoreply, MailMain.s_os, SysConts.New_InCharSet);
		boolean bdisable_autoreply = false;
		if (disable_autoreply.equals("true"))
			bdisable_autoreply = true;
		else
			bdisable_autoreply = false;
		

		boolean bck_disable_publicaddressbook = Util.getBool4String(request
				.getParameter("ck_disable_publicaddressbook"));
		String disable_publicaddressbook = request.getParameter("disable_publicaddressbook");
		disable_publicaddressbook = Util.formatRequest(disable_publicaddressbook, MailMain.s_os,
				SysConts.New_InCharSet);
		boolean bdisable_publicaddressbook = false;
		if (disable_publicaddressbook.equals("true"))
			bdisable_publicaddressbook = true;
		else
			bdisable_publicaddressbook = false;
		

		boolean bck_disable_personaladdressbook = Util.getBool4String(request
				.getParameter("ck_disable_personaladdressbook"));
		String disable_personaladdressbook = request.getParameter("disable_personaladdressbook");
		disable_personaladdressbook = Util.formatRequest(disable_personaladdressbook, MailMain.s_os,
				SysConts.New_InCharSet);
		boolean bdisable_personaladdressbook = false;
		if (disable_personaladdressbook.equals("true"))
			bdisable_personaladdressbook = true;
		else
			bdisable_personaladdressbook = false;
		
		boolean bck_disable_note = Util.getBool4String(request.getParameter("ck_disable_note"));
		String disable_note = request.getParameter("disable_note");
		disable_note = Util.formatRequest(disable_note, MailMain.s_os, SysConts.New_InCharSet);
		boolean bdisable_note = false;
		if (disable_note.equals("true"))
			bdisable_note = true;
		else
			bdisable_note = false;
		
		boolean bck_disable_relay = Util.getBool4String(request.getParameter("ck_disable_relay"));
		String disable_relay = request.getParameter("disable_relay");
		disable_relay = Util.formatRequest(disable_relay, MailMain.s_os, SysConts.New_InCharSet);
		boolean bdisable_relay = false;
		if (disable_relay.equals("true"))
			bdisable_relay = true;
		else
			bdisable_relay = false;
		

		
		boolean bck_disable_webmail_delete = Util.getBool4String(request.getParameter("ck_disable_webmail_delete"));
		String disable_webmail_delete = request.getParameter("disable_webmail_delete");
		disable_webmail_delete = Util.formatRequest(disable_webmail_delete, MailMain.s_os, SysConts.New_InCharSet);
		boolean bdisable_webmail_delete = false;
		if (disable_webmail_delete.equals("true"))
			bdisable_webmail_delete = true;
		else
			bdisable_webmail_delete = false;
		
		boolean bck_enable_view_archive = Util.getBool4String(request.getParameter("ck_enable_view_archive"));
		String enable_view_archive = request.getParameter("enable_view_archive");
		enable_view_archive = Util.formatRequest(enable_view_archive, MailMain.s_os, SysConts.New_InCharSet);
		boolean benable_view_archive = false;
		if (enable_view_archive.equals("true"))
			benable_view_archive = true;
		else
			benable_view_archive = false;
		
		boolean bck_only_view_self_archive = Util.getBool4String(request.getParameter("ck_only_view_self_archive"));
		String only_view_self_archive = request.getParameter("only_view_self_archive");
		only_view_self_archive = Util.formatRequest(only_view_self_archive, MailMain.s_os, SysConts.New_InCharSet);
		boolean bonly_view_self_archive = false;
		if (only_view_self_archive.equals("true"))
			bonly_view_self_archive = true;
		else
			bonly_view_self_archive = false;
		
		boolean bCk_enable_bookmark = Util.getBool4String(request.getParameter("ck_enable_bookmark"));
		String enable_bookmark = request.getParameter("enable_bookmark");
		boolean benable_bookmark = Util.getBool4String(enable_bookmark);

		
		boolean bCk_enable_scheduler = Util.getBool4String(request.getParameter("ck_enable_scheduler"));
		String enable_scheduler = request.getParameter("enable_scheduler");
		boolean benable_scheduler = Util.getBool4String(enable_scheduler);
		
		boolean bCk_enable_rcpt_localdomain = Util.getBool4String(request.getParameter("ck_enable_rcpt_localdomain"));
		String enable_rcpt_localdomain = request.getParameter("enable_rcpt_localdomain");
		boolean benable_rcpt_localdomain = Util.getBool4String(enable_rcpt_localdomain);
		
		
		
		boolean bck_withdraw_flag = Util.getBool4String(request.getParameter("ck_withdraw_flag"));
		boolean bck_disable_sendmail_bysmtp = Util.getBool4String(request.getParameter("ck_disable_sendmail_bysmtp"));
		boolean bck_only_pop3_days = Util.getBool4String(request.getParameter("ck_only_pop3_days"));
		boolean bck_pop3_only_rcvfromtime = Util.getBool4String(request.getParameter("bck_pop3_only_rcvfromtime"));
		
		String withdraw_flag = request.getParameter("withdraw_flag");
		boolean bwithdraw_flag = Util.getBool4String(withdraw_flag);
		
		String disable_sendmail_bysmtp = request.getParameter("disable_sendmail_bysmtp");
		boolean bdisable_sendmail_bysmtp = Util.getBool4String(disable_sendmail_bysmtp);
		
		int only_pop3_days = Util.getInt4String(request.getParameter("only_pop3_days"));
		
		String pop3_only_rcvfromtime = WebUtil.getParameter(request, bAjax,"pop3_only_rcvfromtime");//只收指定时间后的邮件
				
		
		OrgUserList oul = OrgUserList.getOrgUserList();
		Hashtable hsUseraccount = new Hashtable();
		oul.getDepartmentUsersById_UserAccount(hsUseraccount, departmentid, true);
		UserAccount ua = null;
		Enumeration enumx = hsUseraccount.elements();
		while (enumx.hasMoreElements()) {
			ua = (UserAccount) enumx.nextElement();
			if (bCk_enable) {
				ua.enable = enable;
			} else {
				ua.userfrom = "patsave";
			}
			if (bCk_enable_smtp) {
				ua.enable_smtp = enable_smtp;
			}
			if (bCk_enable_pop3) {
				ua.enable_pop3 = enable_pop3;
			}
			if (bCk_enable_imap4) {
				ua.enable_imap4 = enable_imap4;
			}
			if (bCk_enable_webaccess) {
				ua.enable_webaccess = enable_webaccess;
			}
			if (bCk_enable_localdomain) {
				ua.enable_localdomain = enable_localdomain;
			}
			if (bCk_enable_sms) {
				ua.enable_sms = enable_sms;
			}
			if (bCk_enable_mms) {
				ua.m_UserModule.enable_mms = benable_mms;
			}
			if (bCk_enable_xmpp) {
				ua.m_UserModule.enable_xmpp = benable_xmpp;
			}
			if (bCk_xmpp_disable_sendmessage) {
				ua.m_UserModule.xmpp_disable_sendmessage = bxmpp_disable_sendmessage;
			}
			if (bCk_xmpp_send_file_size) {
				ua.m_UserModule.xmpp_send_file_size = ixmpp_send_file_size;
			}
			if (bCk_xmpp_create_groupchat) {
				ua.m_UserModule.xmpp_create_groupchat = bxmpp_create_groupchat;
			}
			if (bCk_xmpp_enable_remotecontrol) {
				ua.m_UserModule.xmpp_enable_remotecontrol = bxmpp_enable_remotecontrol;
			}
			if (bCk_xmpp_enable_videochat) {
				ua.m_UserModule.xmpp_enable_videochat = bxmpp_enable_videochat;
			}
			if (bCk_xmpp_enable_audeochat) {
				ua.m_UserModule.xmpp_enable_audeochat = bxmpp_enable_audeochat;
			}
			if (bCk_xmpp_enable_offlinefile) {
				ua.m_UserModule.xmpp_enable_offlinefile = bxmpp_enable_offlinefile;
			}
			if (bCk_disable_pop3_delete) {
				ua.m_UserModule.disable_pop3_delete = bdisable_pop3_delete;
			}
			if (bCk_pop3_force_delete) {
				ua.m_UserModule.pop3_force_delete = bpop3_force_delete;
			}
			if (bCk_enable_multipop) {
				ua.m_UserModule.enable_multipop = benable_multipop;
			}
			if (bCk_save_client_sentmail) {
				ua.m_UserModule.save_client_sentmail = bsave_client_sentmail;
			}
			if (bCk_default_savedraft) {
				ua.m_UserModule.default_savedraft = bdefault_savedraft;
			}
			if (bCk_expiredtime) {
				ua.m_UserModule.expiredtime = expiredtime;
				ua.m_UserModule.updateExpiredTime();
			}
			if (bCk_default_composecharset) {
				ua.m_UserModule.default_composecharset = default_composecharset;
			}
			if (bCk_max_mailbox_size) {
				ua.max_mailbox_size = imax_mailbox_size;
			}
			if (bCk_clean_spamvirus_interval) {
				ua.m_UserModule.clean_spamvirus_interval = iclean_spamvirus_interval;
			}
			if (bCk_composer_autosave_interval) {
				ua.m_UserModule.composer_autosave_interval = icomposer_autosave_interval;
			}
			if (bCk_composer_disable) {

				ua.m_UserModule.composer_disable = composer_disable;
			}
			if (bCk_disable_fy) {
				ua.m_UserModule.disable_fy = disable_fy;
			}
			
			if (bCk_clean_mail_interval) {
				ua.m_UserModule.clean_mail_interval = iclean_mail_interval;
			}
			if (bCk_clean_mail_interval_send) {
				ua.m_UserModule.clean_mail_interval_send = iclean_mail_interval_send;
			}
			if (bCk_max_mailbox_msgs) {
				ua.max_mailbox_msgs = imax_mailbox_msgs;
			}
			if (bCk_fm_size) {
				ua.m_UserModule.fm_size = ifm_size;
			}
			if (bCk_fm_upload_size) {
				ua.m_UserModule.fm_upload_size = ifm_upload_size;
			}
			if (bCk_lf_upload_size) {
				ua.m_UserModule.lf_upload_size = ilf_upload_size;
			}
			if (bCk_lf_expired_ahead_awoke_days) {
				ua.m_UserModule.lf_expired_ahead_awoke_days = ilf_expired_ahead_awoke_days;
			}
			if (bCk_fm_enable) {
				ua.m_UserModule.fm_enable = bfm_enable;
			}
			if (bCk_wm_viewsrc) {
				ua.m_UserModule.wm_viewsrc = bwm_viewsrc;
			}
			if (bCk_sendmail_freq) {
				ua.m_UserModule.sendmail_freq = sendmail_freq;
			}
			if (bCk_sendsms_freq) {
				ua.m_UserModule.sendsms_freq = sendsms_freq;
			}
			if (bCk_sendmms_freq) {
				ua.m_UserModule.sendmms_freq = sendmms_freq;
			}
			if (bck_max_sendmail_size) {
				ua.m_UserModule.max_sendmail_size = imax_sendmail_size;
			}
			if (bck_max_rcpts) {
				ua.m_UserModule.max_rcpts = imax_rcpts;
			}
			if (bCk_wm_max_attachment_size) {
				ua.m_UserModule.wm_max_attachment_size = iwm_max_attachment_size;
			}
			if (bck_default_language) {
				ua.m_UserModule.default_language = default_language;
			}
			if (bck_disable_changepwd) {
				ua.m_UserModule.disable_changepwd = bdisable_changepwd;
			}
			if (bck_disable_profile) {
				ua.m_UserModule.disable_profile = bdisable_profile;
			}
			if (bck_enable_editalias) {
				ua.m_UserModule.enable_editalias = benable_editalias;
			}
			if (bck_disable_pop3agent) {
				ua.m_UserModule.disable_pop3agent = bdisable_pop3agent;
			}
			if (bck_disable_autoforward) {
				ua.m_UserModule.disable_autoforward = bdisable_autoforward;
			}
			if (bck_disable_autoreply) {
				ua.m_UserModule.disable_autoreply = bdisable_autoreply;
			}

			if (bck_disable_publicaddressbook) {
				ua.m_UserModule.disable_publicaddressbook = bdisable_publicaddressbook;
			}

			if (bck_disable_personaladdressbook) {
				ua.m_UserModule.disable_personaladdressbook = bdisable_personaladdressbook;
			}

			if (bck_disable_note) {
				ua.m_UserModule.disable_note = bdisable_note;
			}

			if (bck_disable_relay) {
				ua.m_UserModule.disable_relay = bdisable_relay;
			}
			

			if (bck_disable_webmail_delete) {
				ua.m_UserModule.disable_webmail_delete = bdisable_webmail_delete;
			}
			
			if (bck_enable_view_archive) {
				ua.m_UserModule.enable_view_archive = benable_view_archive;
			}
			
			if (bck_only_view_self_archive) {
				ua.m_UserModule.only_view_self_archive = bonly_view_self_archive;
			}
			
			if (bCk_enable_bookmark) {
				ua.m_UserModule.enable_bookmark = benable_bookmark;
			}
			
			if (bCk_enable_scheduler) {
				ua.m_UserModule.enable_scheduler = benable_scheduler;
			}
			if (bCk_bindnetwork) {
				ua.m_UserModule.bindnetwork = bindnetwork;
			}
			
			if (bCk_enable_rcpt_localdomain) {
				ua.m_UserModule.enable_rcpt_localdomain = benable_rcpt_localdomain;
			}
			
			if(bck_withdraw_flag) {
				ua.m_UserModule.withdraw_flag = bwithdraw_flag;
			}
		

			if(bck_disable_sendmail_bysmtp) {
				ua.m_UserModule.disable_sendmail_bysmtp = bdisable_sendmail_bysmtp;
			}


			if(bck_only_pop3_days) {
				ua.m_UserModule.only_pop3_days = only_pop3_days;
			}
			
			if(bck_pop3_only_rcvfromtime){
				ua.m_UserModule.pop3_only_rcvfromtime = pop3_only_rcvfromtime;
			}
	
			
	
			ua.ModifyTime = new Date();
			try {
				ua.saveProfile(false, false);
			} catch (Exception e) {
				e.printStackTrace();
			}
		
		}
		if (bAjax) {
			AjaxUtil.ajaxSuccess(request, response,
					"info.organization.savedepartmentpatchsus", null);
		} else {
			XInfo.gotoInfo(ms, request, response,
					"info.organization.savedepartmentpatchsus",
					"dp_organization/orglist.jsp?departmentid="
							+ departmentid + "&enterpriseid="
							+ enterpriseid, 0);
		}
		return;
	}
}
