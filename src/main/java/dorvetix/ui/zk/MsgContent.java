/*
 * MsgContent is a ZK Div that shows one mail message. init() builds the action menus, a header
 * block (subject, from, to, date, attachments) and an Html body. fill(msgid) then loads the
 * message through MessageAdmin into a per-user temp folder and writes its headers, attachments and
 * body into those widgets. init must run before fill, because fill writes into labels and boxes
 * that init creates; mtb must also be set before the reply, forward or delete items are clicked.
 * Each menu click goes to a private method that works on the msgid and msg stored by fill, and
 * does nothing while msgid is still null.
 */
package dorvetix.ui.zk;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.zkoss.zk.ui.event.Event;
import org.zkoss.zk.ui.event.EventListener;
import org.zkoss.zk.ui.util.Clients;
import org.zkoss.zul.Div;
import org.zkoss.zul.Filedownload;
import org.zkoss.zul.Hbox;
import org.zkoss.zul.Html;
import org.zkoss.zul.Iframe;
import org.zkoss.zul.Label;
import org.zkoss.zul.Listbox;
import org.zkoss.zul.Listcell;
import org.zkoss.zul.Listhead;
import org.zkoss.zul.Listheader;
import org.zkoss.zul.Listitem;
import org.zkoss.zul.Menubar;
import org.zkoss.zul.Menuitem;
import org.zkoss.zul.Menupopup;
import org.zkoss.zul.Popup;
import org.zkoss.zul.Vbox;
import org.zkoss.zul.Window;

import dorvetix.antispam.SpamType;
import dorvetix.antispam.SpamTypeList;
import dorvetix.mailindex.IndexUtil;
import dorvetix.mailindex.MailIndex;
import dorvetix.mime.HeaderPair;
import dorvetix.mime.Message;
import dorvetix.mime.MimeAttach;
import dorvetix.trace.MailTrace;
import dorvetix.util.BWAddress;
import dorvetix.util.BWAddressList;
import dorvetix.util.Folder;
import dorvetix.util.FullMailAddress;
import dorvetix.util.MailCoder;
import dorvetix.util.SysConts;
import dorvetix.util.UserAccount;
import dorvetix.util.UserAddrBook;
import dorvetix.util.Util;
import dorvetix.web.MailMain;
import dorvetix.web.MailSession;
import dorvetix.web.MessageAdmin;
import dorvetix.web.ServerConf;
import dorvetix.web.UserAccountAdmin;
import dorvetix.web.UserInfo;

/**
 * 邮件内容信息区
 */
public class MsgContent extends Div {
	/** 邮件Message-Id */ 
	public String msgid = null;
	/** 本次session对象 */
	private MailSession ms = null;
	/** 邮件主题 */
	public String subject = "";
	/** 当前邮箱类型 */
	private String mbtype = null;
	/** 页面的顶层控件 */
	public MainTabbox mtb = null;
	/** 该控件所属邮件列表 */
	public MailList ml = null;

	/**
	 * 构造器
	 * @param  _ms - 本次session对象
	 * @param  _mbtype - 当前邮箱类型
	 */
	public MsgContent(MailSession _ms, String _mbtype) {
		// mbtype decides which menus init builds (spam adds a spam-header item) and which folder
		// fill reads from and marks as read; it must be non-null, since both methods call equals
		// on it.
		ms = _ms;
		mbtype = _mbtype;
	}
	
	/** 顶层DIV */
	private Div divHeader = null;
	/** 邮件信息VBOX */
	private Vbox vboxHeader = null;
	/** 发件人HBOX */
	private Hbox hboxFrom = null;
	/** 发件人固定文本框 */
	private Label labelFrom = null;
	/** 发件人信息文本框 */
	private Label labelFromValue = null;
	/** 收件人HBOX */
	private Hbox hboxTo = null;
	/** 收件人固定文本框 */
	private Label labelTo = null;
	/** 收件人信息文本框 */
	private Label labelToValue = null;
	/** 主题HBOX */
	private Hbox hboxSubject = null;
	/** 主题固定文本框 */
	private Label labelSubject = null;
	/** 主题信息文本框 */
	private Label labelSubjectValue = null;
	/** 日期HBOX */
	private Hbox hboxDate = null;
	/** 日期固定文本框 */
	private Label labelDate = null;
	/** 日期信息文本框 */
	private Label labelDateValue = null;
	/** 附件HBOX */
	private Hbox hboxAttachment = null;
	/** 附件固定文本框 */
	private Label labelAttachment = null;
	
	/** 邮件内容 */
	Html htmlContent = null;
	/** iframe邮件内容 */
	Iframe iframeContent = null;
	
	/** 附件固定label的索引 */
	private static int m_iAttachHeader = 0;
	
	/** 邮件 */
	Message msg = null;
	
	/** 是否是邮件预览 */
	public boolean bPreview = false;
	
	/** 本Tab的ID */
	public String idTab = null;
	/** 本TabPanel的ID */
	public String idTabPanel = null;
	
	/** 右键菜单 */
	public Menupopup popupAddress = null;
	
	/** spam邮件的spam header */
	private Popup ppSpamHeader = null;
	/** spam header的lb */
	private Listbox lbSpamHeader = null;
	
	/**
	 * 初始化操作
	 */
	public void init() {
		// The address popup and the spam popup are bound to whatever getPage() returns when init
		// runs, so the component is expected to be on its page by then; in preview mode (bPreview
		// true) no menus or popups are built at all.
		this.setWidth("100%");
		
		// 生成预览时候就不生成编辑菜单
		if (!this.bPreview) {
			// 地址的右键菜单
			this.popupAddress = new Menupopup();
			Menuitem mi = null;
			// The popup is put on the page so that it can later be attached to labelFromValue as
			// that label's popup.
			popupAddress.setPage(this.getPage());
			
			// 加入地址簿       
			mi = new Menuitem();
			mi.setLabel(ms.resource.getString("mail.addaddressbook"));
			mi.setParent(popupAddress);
			mi.addEventListener("onClick", new EventListener() {
				public void onEvent(Event event) {
					// Every handler checks msgid, which only fill sets, so clicks before a message
					// is loaded do nothing; the address actions read the From label, whose text
					// may be a friendly or address-book name rather than the raw header.
					if (MsgContent.this.msgid != null)
					   MsgContent.this.addaddressbook(MsgContent.this.labelFromValue);
				}
			});
			
			// 拉入黑名单
			mi = new Menuitem();
			mi.setLabel(ms.resource.getString("mail.addblacklist"));
			mi.setParent(popupAddress);
			mi.addEventListener("onClick", new EventListener() {
				public void onEvent(Event event) {
					if (MsgContent.this.msgid != null)
					   MsgContent.this.addblacklist(MsgContent.this.labelFromValue);
				}
			});
			
			// 拉入白名单
			mi = new Menuitem();
			mi.setLabel(ms.resource.getString("mail.addwhitelist"));
			mi.setParent(popupAddress);
			mi.addEventListener("onClick", new EventListener() {
				public void onEvent(Event event) {
					if (MsgContent.this.msgid != null)
					   MsgContent.this.addwhitelist(MsgContent.this.labelFromValue);
				}
			});
			
			
			// 菜单栏
			Menubar menubar = new Menubar();
			// The menubar is added as the first child, so it renders above the header block and
			// the body added later in init.
			menubar.setParent(this);
			
			// 回复 
			mi = new Menuitem();
			mi.setLabel(ms.resource.getString("mail.reply"));
			mi.setParent(menubar);
			mi.addEventListener("onClick", new EventListener() {
				public void onEvent(Event event) {
					if (MsgContent.this.msgid != null)
					    MsgContent.this.reply();
				}
			});
			
			// 回复所有
			mi = new Menuitem();
			mi.setLabel(ms.resource.getString("mail.replyall"));
			mi.setParent(menubar);
			mi.addEventListener("onClick", new EventListener() {
				public void onEvent(Event event) {
					if (MsgContent.this.msgid != null)
					   MsgContent.this.replyAll();
				}
			});
			
			// 转发
			mi = new Menuitem();
			mi.setLabel(ms.resource.getString("mail.forward"));
			mi.setParent(menubar);
			mi.addEventListener("onClick", new EventListener(){
				public void onEvent(Event event) {
					if (MsgContent.this.msgid != null)
					   MsgContent.this.forward();
				}
			});
			
			// 删除          
			if (!ms.userinfo.account.m_UserModule.disable_webmail_delete) {
				// The delete item exists only when the user's module does not set
				// disable_webmail_delete; the delete itself goes to mtb with this tab's idTab and
				// idTabPanel, which the owner must fill in.
				mi = new Menuitem();
				mi.setLabel(ms.resource.getString("mail.delete"));
				mi.setParent(menubar);
				mi.addEventListener("onClick", new EventListener(){
					public void onEvent(Event event) {
						if (MsgContent.this.msgid != null)
						   MsgContent.this.mtb.deleteMail(MsgContent.this.mbtype, MsgContent.this.msgid, MsgContent.this.idTab, MsgContent.this.idTabPanel);
					}
				});
			}
			
			// 打印
			mi = new Menuitem();
			mi.setLabel(ms.resource.getString("mail.print"));
			mi.setParent(menubar);
			mi.addEventListener("onClick", new EventListener(){
				public void onEvent(Event event) {
					if (MsgContent.this.msgid != null)
				       MsgContent.this.print();
				}
			});
			
		   // 查看原始邮件
			if (ms.userinfo.account.m_UserModule.wm_viewsrc) {
				// The view-source item is added only when the user's module has wm_viewsrc
				// enabled.
				mi = new Menuitem();
				mi.setLabel(ms.resource.getString("mail.source"));
				mi.setParent(menubar);
				mi.addEventListener("onClick", new EventListener() {
					public void onEvent(Event event) {
						if (MsgContent.this.msgid != null)
						    MsgContent.this.source();
					}
				});
			}
			
			// 下载
			mi = new Menuitem();
			mi.setLabel(ms.resource.getString("mail.download"));
			mi.setParent(menubar);
			mi.addEventListener("onClick", new EventListener() {
				public void onEvent(Event event) {
					if (MsgContent.this.msgid != null)
					   MsgContent.this.download();
				}
			});
			
			// 如果是垃圾邮件
			if (mbtype.equals("spam")) {
				// spam邮件头
			    mi = new Menuitem();
				mi.setLabel(ms.resource.getString("mail.spamheader"));
				mi.setParent(menubar);
				
				// The spam popup and its listbox are built once here and reused; fill clears and
				// refills the rows on every call, so the popup always lists the current message's
				// spam rules.
				this.ppSpamHeader = new Popup();
				this.ppSpamHeader.setPage(this.getPage());
				this.ppSpamHeader.setWidth("300px");
				
				this.lbSpamHeader = new Listbox();
				this.lbSpamHeader.setParent(this.ppSpamHeader);
				this.lbSpamHeader.setFixedLayout(true);
				this.lbSpamHeader.setStyle("background:white;");
				
				Listhead lh = new Listhead();
				lh.setSizable(true);
				lh.setParent(this.lbSpamHeader);
				
				// The columns are rule type (30%), score (20%) and detail (the remaining width).
				Listheader lher = new Listheader();
				lher.setWidth("30%");
				lher.setAlign("center");
				lher.setLabel(ms.resource.getString("spamtest.spamtype"));
				lher.setParent(lh);
				
				lher = new Listheader();
				lher.setWidth("20%");
				lher.setAlign("center");
				lher.setLabel(ms.resource.getString("spamtest.score"));
				lher.setParent(lh);
				
				lher = new Listheader();
				lher.setAlign("center");
				lher.setLabel(ms.resource.getString("spamtest.detail"));
				lher.setParent(lh);
				
				// Clicking the item opens ppSpamHeader through setPopup; the rows shown come from
				// fill, not from the click handler.
				mi.setPopup(this.ppSpamHeader);
				mi.addEventListener("onClick", new EventListener(){
					public void onEvent(Event event) {
						if (MsgContent.this.msgid != null)
					       MsgContent.this.SpamHeader();
					}
				});
			}
		}
		
		// 邮件主要信息
		this.divHeader = new Div();
		// The header block holds a vertical box, one row per field, in the order subject, from,
		// to, date, attachments.
		this.divHeader.setSclass("mailtitle");
		this.divHeader.setWidth("100%");
		this.divHeader.setParent(this);
		
		this.vboxHeader = new Vbox();
		this.divHeader.setWidth("100%");
		this.vboxHeader.setParent(this.divHeader);
		
		// 主题
		this.hboxSubject = new Hbox();
		this.hboxSubject.setParent(this.vboxHeader);
		
		this.labelSubjectValue = new Label();
		this.labelSubjectValue.setStyle(ZKVars.MailsubjectStyle);
		this.labelSubjectValue.setParent(this.hboxSubject);
		
		// 发件人
		this.hboxFrom = new Hbox();
		this.hboxFrom.setParent(this.vboxHeader);
		
		this.labelFrom = new Label();
		this.labelFrom.setParent(this.hboxFrom);
		this.labelFrom.setStyle(ZKVars.MailHeaderStyle);
		this.labelFrom.setValue(ms.resource.getString("mail.from"));
		
		this.labelFromValue = new Label();
		// labelFromValue is the only value label styled as an address with a popup; the To label
		// gets the mailaddr sclass but no menu.
		this.labelFromValue.setStyle(ZKVars.MailaddrStyle);
		this.labelFromValue.setParent(this.hboxFrom);
		if (this.popupAddress != null)
			this.labelFromValue.setPopup(this.popupAddress);
		
		// 收件人
		this.hboxTo = new Hbox();
		this.hboxTo.setParent(this.vboxHeader);
		
		this.labelTo = new Label();
		this.labelTo.setParent(this.hboxTo);
		this.labelTo.setStyle(ZKVars.MailHeaderStyle);
		this.labelTo.setValue(ms.resource.getString("mail.to"));
		
		this.labelToValue = new Label();
		this.labelToValue.setSclass("mailaddr");
		this.labelToValue.setParent(this.hboxTo);
		
		// 日期
		this.hboxDate = new Hbox();
		this.hboxDate.setParent(this.vboxHeader);
		
		this.labelDate = new Label();
		this.labelDate.setParent(this.hboxDate);
		this.labelDate.setStyle(ZKVars.MailHeaderStyle);
		this.labelDate.setValue(ms.resource.getString("mail.date"));
		
		this.labelDateValue = new Label();
		this.labelDateValue.setParent(this.hboxDate);
		
		// 附件
		this.hboxAttachment = new Hbox();
		this.hboxAttachment.setParent(this.vboxHeader);
		
		this.labelAttachment = new Label();
		// The counter is static, so it is shared by every MsgContent and gives each header label a
		// distinct id (lblattachheader0, lblattachheader1, ...); cleanAttach keeps any label whose
		// id starts with this prefix and removes the rest.
		this.labelAttachment.setId(new StringBuffer("lblattachheader").append(m_iAttachHeader).toString());
		m_iAttachHeader ++;
		this.labelAttachment.setParent(this.hboxAttachment);
		this.labelAttachment.setStyle(ZKVars.MailHeaderStyle);
		this.labelAttachment.setValue(ms.resource.getString("mail.attachment"));
		
		// 邮件内容
		this.htmlContent = new Html();
		// The Html body is added last, so it sits below the menubar and the header block.
		this.htmlContent.setParent(this);
	}
	
	/**
	 * 填充邮件信息
	 * @param  msgid - Message-Id，邮件文件对应文件
	 */
	public void fill(String msgid) {
		// 邮件路径
		String strMailFolderPath = null;
		// basebox 还是 sometimebox
		boolean bSometime = false;
		boolean bApprove = false;
		// 记录message-id
		this.msgid = msgid;
		// 如果是基本邮箱
		if (Folder.beBox(this.mbtype)) {
		    strMailFolderPath = new StringBuffer(String.valueOf(UserAccount.getSuitUserPath(ms.userinfo.getUid(), ms.userinfo.domain))).append(SysConts.FILE_SEPARATOR).append(this.mbtype).append(SysConts.FILE_SEPARATOR).append(msgid).toString();
		} else if (this.mbtype.equals(Folder.SOMETIME_BOX)) {
		    // 如果是稍后发送
		    strMailFolderPath = new StringBuffer(String.valueOf(UserAccount.getSuitUserPath(ms.userinfo.getUid(), ms.userinfo.domain))).append(SysConts.FILE_SEPARATOR).append(Folder.SOMETIME_BOX).append(SysConts.FILE_SEPARATOR).append(msgid).toString();
		    bSometime = true;
		} else if (this.mbtype.equals(Folder.APPROVE_BOX)) {
			// 如果是审批邮件
		    strMailFolderPath = new StringBuffer(String.valueOf(UserAccount.getSuitUserPath(ms.userinfo.getUid(), ms.userinfo.domain))).append(SysConts.FILE_SEPARATOR).append(Folder.APPROVE_BOX).append(SysConts.FILE_SEPARATOR).append(msgid).toString();
		    bApprove = true;
		} else if (this.mbtype.equals("tmp")) {
			// 如果是临时邮件，例如已经发送，要转发的邮件
			strMailFolderPath = ms.getTempPath();
		} else {
			// 基本邮箱，或者是用户自建文件夹
			strMailFolderPath = new StringBuffer(String.valueOf(UserAccount.getSuitUserPath(ms.userinfo.getUid(), ms.userinfo.domain))).append(SysConts.FILE_SEPARATOR).append("Maildir").append(SysConts.FILE_SEPARATOR).append(this.mbtype).append(SysConts.FILE_SEPARATOR).append(msgid).toString();
		}
		
		//增加生成这个邮件的临时目录
		String prefix = ms.temp_path;
		File file = null;
		// The temp folder is built one level at a time, <temp_path>/<uid>@<domain>, then
		// /<mbtype>, then /<msgid>; mkdir only creates the last level, so each parent must exist
		// first and this order is required.
		String path = new StringBuffer(String.valueOf(prefix)).append(SysConts.FILE_SEPARATOR).append(ms.userinfo.getUid()).append("@").append(ms.userinfo.domain).toString();

		file = new File(path);
		if(!file.exists() || !file.isDirectory()) file.mkdir();

		path = new StringBuffer(String.valueOf(path)).append(SysConts.FILE_SEPARATOR).append(this.mbtype).toString();
		file = new File(path);
		if(!file.exists() || !file.isDirectory()) file.mkdir();

		path = new StringBuffer(String.valueOf(path)).append(SysConts.FILE_SEPARATOR).append(msgid).toString();
		file = new File(path);
		if(!file.exists() || !file.isDirectory()) file.mkdir();
		
		// 解析邮件
		String href_prefix = new StringBuffer("temp/").append(ms.session_id).append("/").append(ms.userinfo.getUid()).append("@").append(ms.userinfo.domain).append("/").append(this.mbtype).append("/").append(msgid).append("/").toString();
		this.msg = MessageAdmin.getMsgWhole(ms.userinfo.domain, ms.userinfo.getUid(),  this.mbtype, msgid, path, href_prefix, this.ms);
		// On a null result the widgets keep whatever the previous fill wrote, but msgid already
		// names the new message.
		if (this.msg == null) return;
		
		// 用户个人通讯录
		UserAddrBook uab = ms.userinfo.getAddrBook();
		
		HeaderPair pHP = null;
		byte[] bsTemp = null;
		String strTemp = null;
	    String strTemp2 = null;
	    
	    // 发件人
	    pHP = this.msg.m_MimePart.m_MimeHeader.FindHeaderPair("from");
	    // A missing or empty From header shows a blank label; otherwise the raw header bytes are
	    // decoded by ext_decode.
	    if (pHP == null) {
	    	this.labelFromValue.setValue("");
	    } else if (pHP.m_pValue.equals("")) {
	    	this.labelFromValue.setValue("");
	    } else {
	    	bsTemp = pHP.m_bsValue;
	    	strTemp = MailCoder.ext_decode(bsTemp);
	    	
	    	// origin address is saved in strFrom
	    	String strFrom = strTemp;
	    	
	    	// 显示地址
	    	strTemp2 = strTemp;
	    	
	    	// 优先用好友称呼
			if (ServerConf.b_WM_ENABLE_FROM_FRIENDLY) {
				// When the server flag is on, the friendly name always wins; the personal address
				// book is used only when the flag is off and the user has a book.
				strTemp2 = UserAccountAdmin.getFiendlyName(strTemp);
			} else if (uab != null){
				strTemp2 = uab.getShowAddreeFromAB(strTemp);
			}
			
	    	strTemp = strTemp.trim();
	    	strTemp2 = strTemp2.trim();
	    	
			this.labelFromValue.setValue(strTemp2);
			// The underline and pointer style is applied only when the address popup exists, i.e.
			// outside preview mode.
			if (this.popupAddress != null)
				this.labelFromValue.setStyle("cursor:pointer;text-decoration:underline;");
	    }

	    // 收件人
	    pHP = this.msg.m_MimePart.m_MimeHeader.FindHeaderPair("to");
	    // The To header follows the same rules as From: blank when missing or empty, otherwise
	    // decoded and shown as a friendly or address-book name.
	    if (pHP == null) {
	    	this.labelToValue.setValue("");
	    } else if (pHP.m_pValue.equals("")) {
	    	this.labelToValue.setValue("");
	    } else {
	    	bsTemp = pHP.m_bsValue;
	    	strTemp = MailCoder.ext_decode(bsTemp);
	    	
	    	// origin address is saved in strTo
	    	String strTo = strTemp;
	    	
	    	// 显示地址
			strTemp2 = strTemp;
			
			// 优先用好友称呼
			if (ServerConf.b_WM_ENABLE_FROM_FRIENDLY) {
				strTemp2 = UserAccountAdmin.getFiendlyName(strTemp);
			} else if (uab != null){
				strTemp2 = uab.getShowAddreeFromAB(strTemp);
			}
			
	    	strTemp = strTemp.trim();
	    	strTemp2 = strTemp2.trim();
	    	
	    	this.labelToValue.setValue(strTemp2);
	    }

	    // 主题
	    pHP = this.msg.m_MimePart.m_MimeHeader.FindHeaderPair("subject");
	    if (pHP == null) {
	    	// A missing or empty Subject shows the localized no-subject text instead.
	    	this.labelSubjectValue.setValue(ms.resource.getString("mail.nosubject"));
	    } else if (pHP.m_pValue.equals("")) {
	    	this.labelSubjectValue.setValue(ms.resource.getString("mail.nosubject"));
	    } else {
	    	bsTemp = pHP.m_bsValue;
	    	strTemp = MailCoder.ext_decode(bsTemp);
	    	strTemp = strTemp.trim();
	    	this.labelSubjectValue.setValue(strTemp);
	    }
	    
	    this.subject = strTemp;
	    
	    // 日期
	    pHP = this.msg.m_MimePart.m_MimeHeader.FindHeaderPair("date");
	    
		strTemp = "";
		
	    int iYear = 1900;
		int iMonth = 1;
		int iDate = 1;
		
		if (pHP == null) {
	    	this.labelDateValue.setValue("");
	    } else if (pHP.m_pValue.equals(""))
	    	strTemp = "";
	    else {
	    	strTemp = pHP.m_pValue;
	    	
	    	// 日期一定要进行格式化操作
	    	try {
		    	// Date(String) throws on text it cannot parse; the catch then leaves the date
		    	// label untouched. getYear counts from 1900 and getMonth from 0, hence the +1900
		    	// and +1, so a month index of 2 is shown as 3.
		    	Date tempDate = new Date(strTemp);
		    	strTemp = "";
		    	
				int iHour = 0;
				int iMinute = 0;
				int iSecond = 0;
				
				iYear = tempDate.getYear()+1900;
				iMonth = tempDate.getMonth()+1;
				iDate = tempDate.getDate();
				
				iHour = tempDate.getHours();
				iMinute = tempDate.getMinutes();
				iSecond = tempDate.getSeconds();
				
				// The text is year, localized year word, month, month word, day, day word, then
				// hour:minute:second. Each number goes through Util.formatDateNum, and the getters
				// use the JVM's default time zone.
				strTemp =  new StringBuffer().append(iYear).append(this.ms.resource.getString("common.year")).append(Util.formatDateNum(new StringBuffer().append(iMonth).toString())).append(this.ms.resource.getString("common.month")).append(Util.formatDateNum(new StringBuffer().append(iDate).toString())).append(this.ms.resource.getString("common.date")).append(" ").append(Util.formatDateNum(new StringBuffer().append(iHour).toString())).append(":").append(Util.formatDateNum(new StringBuffer().append(iMinute).toString())).append(":").append(Util.formatDateNum(new StringBuffer().append(iSecond).toString())).toString();
				this.labelDateValue.setValue(strTemp);
	    	} catch(Exception e) {
	    	}
	    }

	    // m_hsMimeAttach is read through elements(), so labels appear in that table's enumeration
	    // order.
	    Enumeration xenum = msg.m_hsMimeAttach.elements();
	    MimeAttach tempMa = null;
	    
	    // 删除已有附件
		cleanAttach();
	    
		// Only parts flagged IsAttachment get a clickable label; cleanAttach runs first, so
		// refilling the same component does not add labels to those of an earlier message.
		while(xenum.hasMoreElements()) {
	    			tempMa = (MimeAttach) xenum.nextElement();
	    			if (tempMa.IsAttachment) {
						    Label lblAttach = this.addAttach(tempMa);
						    lblAttach.setParent(this.hboxAttachment);
	    			}
		}
	    
	    // 邮件内容
	    StringBuffer sbEncode = new StringBuffer();
	    String strContent = this.msg.GetShowMsg(href_prefix, 0, true, sbEncode);
	    // The body is the HTML string from GetShowMsg, rendered by the Html component.
	    this.htmlContent.setContent(strContent);
	    
	    // 如果不是稍后发送与审批邮件箱
	    if ((this.msg != null) && (!this.mbtype.equals("sometime")) && (!this.mbtype.equals("approve"))) {
	    	// 如果未读
	    	if (this.msg.m_iMailFlag == 0) {
	    		// Only a message whose m_iMailFlag is 0 is marked read. The message, the mail
	    		// index and, when a list with a listbox is attached, its space view are all
	    		// updated.
	    		this.msg.setRead();
	    		String[] msgfilenames = new String[1];
	    		msgfilenames[0] = this.msgid;
	    		IndexUtil.setReadMail(this.ms.userinfo, this.mbtype, msgfilenames, MailIndex.MailType_NORMAL);
	    		if ((this.ml != null) && (this.ml.mlb != null))
	    			this.ml.mlb.setSpaceView(this.mbtype);
	    	}
	    	
	    	//邮件审计
			if (ServerConf.b_SYS_ENABLE_MAIL_TRACE) {
				// The READ event is recorded only when mail tracing is enabled server-wide and the
				// From address resolves to a user through getSimpleUserInfo; the event is logged
				// under that sender's domain and uid.
				String strFrom = msg.getFrom();
				if (strFrom != null) {
				    UserInfo sendUserinfo = UserInfo.getSimpleUserInfo(strFrom);
				    if (sendUserinfo != null) {
				    	//发邮件者
				    	MailTrace.traceMsg(sendUserinfo.domain, sendUserinfo.getUid(), MailTrace.READ, msg.getMessageID(), msg.getFrom(), msg.getTo(), msg.getSubject());
				    }
				}
			}

		    // 更新缓存中的已读状态
		    if (this.msg.m_iMailFlag == 0)
				MailIndex.setRead_CacheMailItem(new StringBuffer(String.valueOf(ms.userinfo.getUid())).append("@").append(ms.userinfo.domain).toString(), this.mbtype, this.msgid);
	    }
	    
	    // spam邮件
	    if (mbtype.equals("spam")) {
	    	// ppSpamHeader exists only when init ran outside preview mode for a spam box, so a
	    	// preview of spam mail stops here.
	    	if (ppSpamHeader == null)
	    		return;
	    	
			// Rows come from the X-TM-Spam-Desc header; when it is missing or parses to no
			// entries, the listbox is cleared and shows only its column headers.
			pHP = msg.m_MimePart.m_MimeHeader.FindHeaderPair("X-TM-Spam-Desc");
			
			SpamTypeList stl = null;
			
			if (pHP != null)
				stl = SpamTypeList.parseSpamTypeList(ms, pHP.m_pValue);
			
			lbSpamHeader.getItems().clear();
			
			Listitem listitem = null;
			Listcell lc = null;
			
			if (stl != null && stl.m_alSpamType.size() > 0) {
				int iSize = stl.m_alSpamType.size();
				
				for (int i = 0; i < iSize; i++) {
					SpamType st = (SpamType)stl.m_alSpamType.get(i);
					
					// Each SpamType becomes one 25px row with name, score and detail cells, each
					// holding the same text as both value and label.
					listitem = new Listitem();
					listitem.setSclass("row-border item");
					listitem.setHeight("25px");
					listitem.setParent(lbSpamHeader);
					
					lc = new Listcell();
					lc.setValue(st.m_SpamTypeShowName);
					lc.setLabel(st.m_SpamTypeShowName);
					lc.setParent(listitem);
					
					lc = new Listcell();
					lc.setValue(String.valueOf(st.m_Score));
					lc.setLabel(String.valueOf(st.m_Score));
					lc.setParent(listitem);
					
					lc = new Listcell();
					lc.setValue(st.getDetail());
					lc.setLabel(st.getDetail());
					lc.setParent(listitem);
				}
			}
	    }
	}
	
	/**
	 * 删除已有附件，保留附件固定文本框
	 */
	private void cleanAttach() {
		// Labels to remove are first collected into al and removed in a second loop, so the child
		// list is not changed while it is being iterated; any child that is not a Label is kept.
		List list = this.hboxAttachment.getChildren();
		Iterator it = list.iterator();
		ArrayList al = new ArrayList();
		
		while (it.hasNext()) {
			Object obj = it.next();
			
			if (obj instanceof Label) {
				Label lbl = (Label)obj;
				String strId = lbl.getId();
				
				if (!strId.startsWith("lblattachheader"))
					al.add(lbl);
			}
		}
		
		for (int i = 0; i < al.size(); i++) {
			Label lbl = (Label)al.get(i);
			this.hboxAttachment.removeChild(lbl);
		}
	}
	
	/**
	 * 添加附件
	 * @param  tempMa - 附件
	 */
	public Label addAttach(MimeAttach tempMa) {
		// The label reads FileName(size), e.g. FileName a.pdf with Size 2048 gives "a.pdf(" +
		// Util.formatbytesString(2048) + ")".
		Label labelTemp = new Label();
		labelTemp.setStyle("cursor:pointer;text-decoration:underline;");
		labelTemp.setValue(new StringBuffer(String.valueOf(tempMa.FileName)).append("(").append(Util.formatbytesString(tempMa.Size)).append(")").toString());
		
		// filename , realfilename
    labelTemp.setAttribute("realfilename", tempMa.RealFileName);
    labelTemp.setAttribute("filename", tempMa.FileName);
    
		labelTemp.addEventListener("onClick", new EventListener() {
			public void onEvent(Event event) {
				try {
				Label labelTemp = (Label)event.getTarget();
				String strRealFileName = (String)labelTemp.getAttribute("realfilename");
				String strFilename = (String)labelTemp.getAttribute("filename");
				
				FileInputStream fis = null;
				String prefix = MsgContent.this.ms.temp_path;

				// This rebuilds the folder that fill extracted parts into, but the mbtype segment
				// is first passed through Util.GBToISO with the session encoding and
				// MailMain.s_os.
				String path = new StringBuffer(String.valueOf(prefix)).append(SysConts.FILE_SEPARATOR).append(MsgContent.this.ms.userinfo.getUid()).append("@").append(MsgContent.this.ms.userinfo.domain).toString();

				path = new StringBuffer(String.valueOf(path)).append(SysConts.FILE_SEPARATOR).append(Util.GBToISO(MsgContent.this.mbtype, MsgContent.this.ms.encoding, MailMain.s_os)).toString();
				path = new StringBuffer(String.valueOf(path)).append(SysConts.FILE_SEPARATOR).append(MsgContent.this.msgid).toString();
				java.io.File msgDir = new java.io.File(path);
				path = new StringBuffer(String.valueOf(path)).append(SysConts.FILE_SEPARATOR).append(strRealFileName).toString();
				
				java.io.File file = new java.io.File(path);
				// The file must resolve inside the message folder; a RealFileName such as ../other
				// resolves outside msgDir and the click quietly does nothing.
				if (!isInsideFolder(msgDir, file))
					return;
				try {
					fis = new FileInputStream(file);
					
					strFilename.getBytes(MsgContent.this.ms.encoding);
					Util.formatRequest(strFilename, "UTF-8", MsgContent.this.ms.encoding);
					
		            if (file.exists()) {
						// Filedownload.save is given a null content type and strFilename as the
						// name offered to the browser.
						Filedownload.save(fis, null, strFilename);
		            }
				} catch (Exception ee) {
					ee.printStackTrace();
				}
				} catch(Exception e){}
			}
		});
		
		return labelTemp;
	}
	
	/**
	 * 判断文件是否位于指定目录之内
	 */
	private static boolean isInsideFolder(File base, File file) throws java.io.IOException {
		// A separator is appended so that a sibling folder sharing the prefix is not accepted:
		// with base /t/m1, the file /t/m10/x has canonical path /t/m10/x, which does not start
		// with /t/m1/.
		String basePath = base.getCanonicalPath();
		if (!basePath.endsWith(File.separator))
			basePath = basePath + File.separator;
		return file.getCanonicalPath().startsWith(basePath);
	}
	
	/**
	 * 回复邮件
	 */
	private void reply() {
		// Reply and reply-all call addReplyTab the same way except for the second argument: false
		// here, true in replyAll. Both use the msg that fill loaded.
		this.mtb.addReplyTab(this.msg, false, true);
	}
	
	/**
	 * 回复全部
	 */
	private void replyAll() {
		this.mtb.addReplyTab(this.msg, true, true);
	}
	
	/**
	 * 转发
	 */
	private void forward() {
		// Forward rebuilds the same three-level temp folder as fill, here using the file.separator
		// system property, and parses the message again with getMsgWhole_forEditor; the local msg
		// shadows the field.
		String prefix = this.ms.temp_path;
		File file = null;
		String path = new StringBuffer(String.valueOf(prefix)).append(System.getProperty("file.separator")).append(this.ms.userinfo.getUid()).append("@").append(this.ms.userinfo.domain).toString();

		file = new File(path);
		if(!file.exists() || !file.isDirectory()) file.mkdir();

		path = new StringBuffer(String.valueOf(path)).append(System.getProperty("file.separator")).append(this.mbtype).toString();
		file = new File(path);
		if(!file.exists() || !file.isDirectory()) file.mkdir();

		path = new StringBuffer(String.valueOf(path)).append(System.getProperty("file.separator")).append(this.msgid).toString();
		file = new File(path);
		if(!file.exists() || !file.isDirectory()) file.mkdir();
		
		String href_prefix = new StringBuffer("temp/").append(this.ms.session_id).append("/").append(this.ms.userinfo.getUid()).append("@").append(this.ms.userinfo.domain).append("/").append(this.mbtype).append("/").append(this.msgid).append("/").toString();
		Message msg = MessageAdmin.getMsgWhole_forEditor(this.ms.userinfo.domain, this.ms.userinfo.getUid(),  this.mbtype, this.msgid, path, href_prefix, this.ms);
		
		// The forward tab opens first. The FORWARD trace is then recorded whenever the sender
		// resolves to a user, without the server-wide trace flag that gates the READ trace in
		// fill.
		mtb.addForwardTab(msg, true);
		
	    String strFrom = msg.getFrom();
	    
	    if (strFrom != null) {
		    // 发件人
		    UserInfo sendUserinfo = UserInfo.getSimpleUserInfo(strFrom);
		    if (sendUserinfo != null) {
		    	MailTrace.traceMsg(sendUserinfo.domain, sendUserinfo.getUid(), MailTrace.FORWARD, msg.getMessageID(), msg.getFrom(), msg.getTo(), msg.getSubject());
		    }	    				    	
	    }

	}

	/**
	 * spam header
	 */
	private void SpamHeader() {
	}
	
	/**
	 * 下载
	 */
	private void download() {
        // The download file is named after the decoded, trimmed subject plus .eml; a missing or
        // empty subject gives nosubject.eml.
        File pathFile = this.msg.getPath();
        
        String AllFileName = this.msg.m_MsgFileName;
        
        HeaderPair pHP = null;
        
        // 邮件主题
        pHP = this.msg.m_MimePart.m_MimeHeader.FindHeaderPair("subject");
        byte[] bsTemp = null;
        String strSubject = "";
        if (pHP == null) {
        	strSubject = "nosubject";
        } else if (pHP.m_pValue.equals("")) {
        	strSubject = "nosubject";
        	bsTemp = strSubject.getBytes();
        } else {
        	bsTemp = pHP.m_bsValue;
        	strSubject = MailCoder.ext_decode(bsTemp);
        }
        strSubject = strSubject.trim();
        
        String fisoname = new StringBuffer(strSubject).append(".eml").toString();
        
		try {
			pathFile.getCanonicalPath();
			
			FileInputStream fis = new FileInputStream(AllFileName);
			// The stored mail file is opened directly, and the first m_i_MsgStart bytes are
			// skipped, so the stream starts at this message's offset inside m_MsgFileName.
			long lStartPos = this.msg.m_i_MsgStart;
			fis.skip(lStartPos);

			Filedownload.save(fis, null, fisoname);
		} catch (Exception e) {
		}
	}
	
	/**
	 * 打印
	 */
	public void print() {
		// Print runs a window.open call in the browser through Clients.evalJavaScript; it targets
		// the mailmain servlet with type printview, mbid and page fixed at 0, and msgid and mbtype
		// taken from this component.
		Clients.evalJavaScript(new StringBuffer("window.open('../mailmain?type=printview&mbid=").append("0").append("&msgid=").append(this.msgid).append("&mbtype=").append(this.mbtype).append("&page=").append(0).append("','printpreview','scrollbars,resizable');").toString());
	}
	
	/**
	 * 查看原始邮件
	 */
	public void source() {
		// View-source builds the same kind of URL with type vieworg and opens it in a window named
		// source.
		Clients.evalJavaScript(new StringBuffer("window.open('../mailmain?type=vieworg&mbid=").append("0").append("&msgid=").append(this.msgid).append("&mbtype=").append(this.mbtype).append("&page=").append(0).append("','source','scrollbars,resizable');").toString());
	}
	
	/**
	 * 加入地址簿
	 * @param labelAddress - 要加入地址簿的地址文本框
	 */
	private void addaddressbook(Label labelAddress) {
		if (labelAddress == null)
			return;
		
	    String strName = "";
	    String strAddress = labelAddress.getValue();
	    strAddress = strAddress.trim();
	    
	    // The label text may be a display name rather than a full address; the name is taken from
	    // ParseMailFullAddress and stays empty when parsing returns null.
	    FullMailAddress fma = MailCoder.ParseMailFullAddress(strAddress);
	    
		if (fma != null) {
			strName = fma.m_sName;
		}
		
		// The AddressEdit editor is preset with the label's address and name, gets its window so
		// it can close it, and is filed under the root folder "/" before the window is shown
		// modally.
		Window win = new Window();
		AddressEdit addressedit = new AddressEdit(this.ms);
		addressedit.strSetAddress = strAddress;
		addressedit.strSetName = strName;
		addressedit.win = win;
		addressedit.addresslist = null;
		addressedit.init();
		addressedit.setParent(win);
		addressedit.strFolderid = "/";
		addressedit.strFoldername = "/";
		
		win.setWidth("350px");
		win.setHeight("570px");
        win.setBorder("normal");
        win.setClosable(true);
        win.setTitle(ms.resource.getString("addressbook.edit"));
        win.setPage(this.getPage());
        
        try {
	        win.doModal();
        } catch (Exception e) {}
        
	}
	
	
	/**
	 * 加入黑名单
	 * @param labelAddress - 要加入黑名单的地址文本框
	 */
	private void addblacklist(Label labelAddress) {
		if (labelAddress == null)
			return;
		
	    String mailaddr = labelAddress.getValue();
	    
		// 可能用户不按规则输入，将可以分割的两种都用上
		mailaddr = mailaddr.replace(',', ';');
		Vector v_mailaddr = Util.splitV(mailaddr, ";");

		// 以个人通讯录为标准
		dorvetix.addressbook.AddressList addrlist = new dorvetix.addressbook.AddressList();
		addrlist.init(this.ms.userinfo.domain, this.ms.userinfo.getUid(), "personal");

		Enumeration enu = v_mailaddr.elements();
		String strTemp = "";
		FullMailAddress fma = null;
		BWAddressList bwlist = null;
		bwlist = new BWAddressList("blacklist");
		bwlist.init("personal", this.ms.userinfo.domain, this.ms.userinfo.getUid());
		
		while (enu.hasMoreElements()) {
			fma = null;
			strTemp = (String)enu.nextElement();
			
			// 解析地址名和邮箱地址
			fma = MailCoder.ParseMailFullAddress(strTemp);
			
			// An entry is added only when parsing yields a non-null name, and only when
			// findAddress finds no existing "address" entry; the list is saved after each
			// addition, so duplicates are skipped.
			if ((fma != null) && (fma.m_sName != null)) {
				BWAddress addr = null;
				addr = bwlist.findAddress(fma.m_sAddress, "address");
				if (addr == null) {
					addr = new BWAddress();
					addr.addrtype = "address";
					addr.address = fma.m_sAddress;
					bwlist.alBWList.add(addr);
					bwlist.save();
			    }
			}
	    }
		
		// The success notice is shown after the loop whether or not any entry was actually added.
		ZKUtil.info("\u6210\u529f\u52a0\u5165\u9ed1\u540d\u5355", ZKUtil.InfoType_SUCCESS);
	}
	
	/**
	 * 加入白名单
	 * @param labelAddress - 要加入白名单的地址文本框
	 */
	private void addwhitelist(Label labelAddress) {
		if (labelAddress == null)
			return;
		
	    String mailaddr = labelAddress.getValue();
	    
		// 可能用户不按规则输入，将可以分割的两种都用上
		mailaddr = mailaddr.replace(',', ';');
		Vector v_mailaddr = Util.splitV(mailaddr, ";");

		// 以个人通讯录为标准
		dorvetix.addressbook.AddressList addrlist = new dorvetix.addressbook.AddressList();
		addrlist.init(this.ms.userinfo.domain, this.ms.userinfo.getUid(), "personal");

		Enumeration enu = v_mailaddr.elements();
		String strTemp = "";
		FullMailAddress fma = null;
		BWAddressList bwlist = null;
		// The whitelist follows the blacklist rules: the same parse condition, skipping of
		// duplicates and save after each addition, but it writes to the personal "whitelist" list.
		bwlist = new BWAddressList("whitelist");
		bwlist.init("personal", this.ms.userinfo.domain, this.ms.userinfo.getUid());
		
		while (enu.hasMoreElements()) {
			fma = null;
			strTemp = (String)enu.nextElement();
			
			// 解析地址名和邮箱地址
			fma = MailCoder.ParseMailFullAddress(strTemp);
			
			if ((fma != null) && (fma.m_sName != null)) {
				BWAddress addr = null;
				addr = bwlist.findAddress(fma.m_sAddress, "address");
				if (addr == null) {
					addr = new BWAddress();
					addr.addrtype = "address";
					addr.address = fma.m_sAddress;
					bwlist.alBWList.add(addr);
					bwlist.save();
			    }
			}
	    }
		
		// As with the blacklist, the success notice is shown once after the loop, whatever the
		// loop added.
		ZKUtil.info("\u6210\u529f\u52a0\u5165\u767d\u540d\u5355", ZKUtil.InfoType_SUCCESS);
	}
}
