/*
 * Builds a ZK mail-compose panel with recipients, subject, a rich-text body, attachments,
 * signatures and send options. It turns what the user entered into a Message that is sent to the
 * local spool, saved as a draft, or written to a temporary file for preview. init must run first,
 * because it creates every widget that the other methods read; setMessage can then prefill the
 * panel from an existing message for reply, reply-all or forward. Uploaded and copied attachments
 * are written under the session temp "attach" directory and tracked in hsAttachFile, and the byte
 * total in iCurAttachSize limits new uploads. After a send or draft save, processMail deletes
 * those temp files and asks the session's MainTabbox to close this composer.
 */
package dorvetix.ui.zk;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;

import org.zkforge.fckez.FCKeditor;
import org.zkoss.util.media.Media;
import org.zkoss.zk.ui.Component;
import org.zkoss.zk.ui.event.Event;
import org.zkoss.zk.ui.event.EventListener;
import org.zkoss.zul.Button;
import org.zkoss.zul.Checkbox;
import org.zkoss.zul.Column;
import org.zkoss.zul.Columns;
import org.zkoss.zul.Div;
import org.zkoss.zul.Fileupload;
import org.zkoss.zul.Grid;
import org.zkoss.zul.Hbox;
import org.zkoss.zul.Image;
import org.zkoss.zul.Label;
import org.zkoss.zul.Listbox;
import org.zkoss.zul.Listitem;
import org.zkoss.zul.Menubar;
import org.zkoss.zul.Menuitem;
import org.zkoss.zul.Messagebox;
import org.zkoss.zul.Popup;
import org.zkoss.zul.Row;
import org.zkoss.zul.Rows;
import org.zkoss.zul.Textbox;
import org.zkoss.zul.Toolbar;
import org.zkoss.zul.Window;

import dorvetix.mailindex.IndexUtil;
import dorvetix.mailindex.MailIndex;
import dorvetix.mime.HeaderPair;
import dorvetix.mime.Message;
import dorvetix.mime.MimeAttach;
import dorvetix.ui.zk.com.ACBandbox;
import dorvetix.util.MailCoder;
import dorvetix.util.Signature;
import dorvetix.util.SysConts;
import dorvetix.util.UserAccount;
import dorvetix.util.UserHelp;
import dorvetix.util.UserSpace;
import dorvetix.util.Util;
import dorvetix.web.AttachFile;
import dorvetix.web.MailMain;
import dorvetix.web.MailSession;
import dorvetix.web.ServerConf;

public class MailComposer extends Div {
	/**
	 * Used to close this composer through the MainTabbox for every subtype except "reply" and
	 * "forward".
	 */
	public String composerId = null;
	private MailSession ms = null;
	/**
	 * Selects which menus init builds and how the composer closes. "composedraft" gets a plain
	 * Save item, and an empty string means a fresh message that gets the default signature.
	 */
	public String subtype = "";
	private ACBandbox tbTo = null;
	private ACBandbox tbCc = null;
	private ACBandbox tbBcc = null;
	private Textbox tbSubject = null;
	private FCKeditor fckContent = null;
	private Hbox hboxAttach = null;
	/**
	 * idTab and idTabPanel are read only when subtype is "reply" or "forward", to close the tab
	 * and its panel together.
	 */
	public String idTab = null;
	public String idTabPanel = null;
	
	/**
	 * Only stores the session and subtype; no widgets exist until init runs, so the other methods
	 * would hit null fields if called first.
	 */
	public MailComposer(MailSession ms,String subtype)
	{
		this.ms = ms;
		this.subtype = subtype;
	}
	
    private Grid grid = null;
    /**
     * Keyed by the generated temp file name, which is also the id suffix of the attachment's label
     * and delete icon; each value holds the original file name and the temp path.
     */
    private Hashtable hsAttachFile = new Hashtable();    
	Checkbox cbSavetosent = null;
	Checkbox cbNotification = null;
	Listbox listboxPriority = null;
	Listbox listboxChatset = null;
	Listbox listboxSign = null;
	
	/**
	 * Bytes of attachments uploaded through the upload button; each upload adds its size and each
	 * removal through that upload's delete icon subtracts it.
	 */
	int iCurAttachSize = 0;
	
	public void init()
	{
		Menubar menubar = new Menubar();
		menubar.setParent(this);
		Menuitem mi = null;
		mi = new Menuitem();
		// "Send now" runs processMail with type 1 (send); exceptions are only printed, so the user
		// sees nothing on failure.
		mi.setLabel(ms.resource.getString("mail.sendnow"));
		mi.setParent(menubar);
		mi.addEventListener("onClick",
				new EventListener() {
					public void onEvent(Event event) {
						try
						{
							processMail(event,1);
						}catch(Exception e)
						{
							e.printStackTrace();
						}
					}});	
		
		// A draft being re-edited gets "Save", other composers get "Save to draft" for signed-in
		// users, and both run type 2; anonymous users get no save item at all.
		if (subtype.equals("composedraft"))
		{
			mi = new Menuitem();
			mi.setLabel(ms.resource.getString("mail.save"));
			mi.setParent(menubar);		
			mi.addEventListener("onClick",
					new EventListener() {
						public void onEvent(Event event) {
							try
							{
								processMail(event,2);
							}catch(Exception e)
							{
								e.printStackTrace();
							}
						}});
		}else
		if (!ms.userinfo.m_bAnonymous)
		{
			mi = new Menuitem();
			mi.setLabel(ms.resource.getString("mail.savetodraft"));
			mi.setParent(menubar);		
			mi.addEventListener("onClick",
					new EventListener() {
						public void onEvent(Event event) {
							try
							{
								processMail(event,2);
							}catch(Exception e)
							{
								e.printStackTrace();
							}
						}});
		}
					
		mi = new Menuitem();
		mi.setLabel(ms.resource.getString("mail.preview"));
		mi.setParent(menubar);
		mi.addEventListener("onClick",
				new EventListener() {
					public void onEvent(Event event) {
							// Type 3 writes the message to a temp file and sets preview_msgid,
							// which preview then opens in a modal window.
							processMail(event,3);
							preview(preview_msgid);
					
					}});
		
		// The address-book picker is offered only to non-anonymous users.
		if (!ms.userinfo.m_bAnonymous)
		{
		
			mi = new Menuitem();
			
			mi.setLabel(ms.resource.getString("mail.addressbook"));
			mi.setParent(menubar);
			mi.addEventListener("onClick",
					new EventListener() {
						public void onEvent(Event event) {
							selectAddress();
			
						}});
		}
		
		// Two-column grid: a fixed 80px label column, with the input column taking the rest of the
		// width.
		grid = new Grid();
		grid.setFixedLayout(true);
		grid.setParent(this);

		Columns cols = new Columns();
		cols.setParent(grid);
		
		Column col = new Column();
		col.setWidth("80px");
		col.setParent(cols);
		col = new Column();
		col.setParent(cols);
		
		Rows rows = new Rows();
		rows.setParent(grid);
		
		Row row = new Row();
		row.setParent(rows);
		Label label = new Label();
		label.setValue(ms.resource.getString("mail.to"));
		label.setWidth("150px");
		label.setParent(row);
		// Recipient boxes are auto-complete bandboxes that drop their list while typing, with the
		// drop-down button hidden.
		tbTo = new ACBandbox(ms);
		tbTo.setButtonVisible(false);
		tbTo.setWidth("500px");
		tbTo.setParent(row);
		tbTo.setAutodrop(true);
		
		
		row = new Row();
		row.setParent(rows);
		label = new Label();
		label.setValue(ms.resource.getString("mail.cc"));
		label.setWidth("150px");
		label.setParent(row);
		tbCc = new ACBandbox(ms);
		tbCc.setButtonVisible(false);
		tbCc.setAutodrop(true);
		tbCc.setWidth("500px");
		tbCc.setParent(row);
		
		// The BCC row exists only when the server config enables it; otherwise tbBcc stays null,
		// so every reader of it checks for null first.
		if (ServerConf.b_WM_SHOW_BCC)
		{		
			row = new Row();
			row.setParent(rows);
			label = new Label();
			label.setValue(ms.resource.getString("mail.bcc"));
			label.setWidth("150px");
			label.setParent(row);
			
			tbBcc = new ACBandbox(ms);
			tbBcc.setButtonVisible(false);
			tbBcc.setAutodrop(true);
			tbBcc.setWidth("500px");
			tbBcc.setParent(row);
		}
		
		row = new Row();
		row.setParent(rows);
		label = new Label();
		label.setValue(ms.resource.getString("mail.subject"));
		label.setWidth("150px");
		label.setParent(row);
		tbSubject = new Textbox();
		tbSubject.setWidth("500px");
		tbSubject.setParent(row);
		
		
		row = new Row();
		row.setParent(rows);
		label = new Label();
		label.setValue(ms.resource.getString("mail.attachment"));
		label.setWidth("150px");
		label.setParent(row);
		hboxAttach = new Hbox();
		hboxAttach.setParent(row);
		Button btn = new Button();
		btn.setLabel(ms.resource.getString("common.upload"));
		btn.setParent(hboxAttach);
		
		
		// The limit shown in the tooltip starts at the server setting and is replaced by the user
		// module's value unless that value is -2. For example, server 10 with user -2 shows
		// "...10M", and a user value of 0 shows the no-limit text.
		int iMaxattch = ServerConf.i_WM_MAX_ATTACHMENT_SIZE;
		if (ms.userinfo.account != null)
		{
			if (ms.userinfo.account.m_UserModule != null)
			{
				if (ms.userinfo.account.m_UserModule.wm_max_attachment_size != -2)
				{
					iMaxattch = ms.userinfo.account.m_UserModule.wm_max_attachment_size;
				}
			}
		}	
		
		// The popup is attached to the page directly so it can serve as the upload button's
		// tooltip.
		Popup p = new Popup();
		p.setPage(getPage());
		p.setWidth("200px");
		Label lblAttachNotes = new Label();
		if (iMaxattch > 0)
			lblAttachNotes.setValue(new StringBuffer(String.valueOf(ms.resource.getString("mail.attachnotes"))).append(iMaxattch).append("M").toString());
		else
		{
			lblAttachNotes.setValue(ms.resource.getString("mail.att.nolimited"));
		}
		lblAttachNotes.setParent(p);
		btn.setTooltip(p);
		
		btn.addEventListener("onClick",
				new EventListener() {
					public void onEvent(Event event) {
						try
						{
							// The limit is read again on each click. The message shows the bytes
							// still allowed, clamped at zero: a max of 5,000,000 with 6,000,000
							// already attached shows 0.
							int maxsize = (int)ms.userinfo.getMaxAttachSize();
							String msg = "";
							if (maxsize > 0)
							{
								int iLeft = maxsize-iCurAttachSize;
								if (iLeft < 0) iLeft = 0;
								msg = new StringBuffer(String.valueOf(ms.resource.getString("mail.attachnotes"))).append(Util.formatbytesString(iLeft)).toString();
							}else
							{
								msg = ms.resource.getString("mail.att.nolimited");
							}
							// A max size of -1 and true allow several files in one dialog; the
							// result is a Media array, or null when the dialog is cancelled.
							Object media = Fileupload.get(msg,ms.resource.getString("mail.uploadattach"),-1,true);
							if (media instanceof Media[])
							{
								Media[] medias = (Media[])media;
								for (int i=0;i<medias.length;i++)
								{
									Media md = medias[i];
									String strFileName = md.getName();
									InputStream isContent = null;
									byte[] bsContent = null;
									// Reads the content as a stream when possible. If that throws,
									// it falls back to the byte data, and then to the string data
									// encoded with the platform default charset.
									try {
										isContent = md.getStreamData();
									} catch (Exception me)
									{
										try
										{
											bsContent = md.getByteData();
										}catch (Exception mee)
										{
											bsContent = md.getStringData().getBytes();
										}
									}
									
									// mkdir creates only the last directory level, so the session
									// temp path itself must already exist.
									String temp_path = new StringBuffer(String.valueOf(ms.temp_path)).append(SysConts.FILE_SEPARATOR).append("attach").toString();
									try {
										File file = new File(temp_path);
										if (!file.exists() || !file.isDirectory()) {
											file.mkdir();
										} 
									} catch (Exception ef) {
										ef.printStackTrace();
									}									
									
									// The name is the current time plus the index in this batch,
									// so files uploaded together in the same millisecond still get
									// distinct names.
									String newfilename = new StringBuffer().append(System.currentTimeMillis()).append("_").append(i).toString();
							    	String newfullfilename = new StringBuffer(String.valueOf(temp_path)).append(SysConts.FILE_SEPARATOR).append(newfilename).toString();
									FileOutputStream fos = null;
									try 
									{
										// On a write failure the error is shown and the whole
										// handler returns, so later files in the same batch are
										// not processed.
										fos = new FileOutputStream(newfullfilename);
										if (isContent == null)
										{
											fos.write(bsContent);
										}else
											Util.copyFile(isContent, fos); 
									}catch (Exception e)
									{
										e.printStackTrace();
										try {fos.close();}catch(Exception e2){}
										Messagebox.show(e.getMessage(),"Error", Messagebox.OK,"z-msgbox z-msgbox-error");
										return;
									}
									try {fos.close();}catch(Exception e){}	
									

									// The size is measured from the file as written, not taken
									// from the Media object.
									File fOut = new File(newfullfilename);
									int iSize = (int)fOut.length();
									
									//check size
									if (iSize+iCurAttachSize >= maxsize && maxsize!= -1)
							        {
										Messagebox.show(ms.resource.getString("info.usermoremaxattchsize.desc"),ms.resource.getString("info.usermoremaxattchsize.title"), Messagebox.OK,"z-msgbox z-msgbox-error");
										return;
							        }
									iCurAttachSize += iSize;
									
									
									// Uploaded attachments always get number 0; attachments copied
									// in setMessage are numbered from 1.
									AttachFile afTemp = new AttachFile();
									afTemp.m_sFileName = strFileName;
									afTemp.m_sFileAlias = newfullfilename;
									afTemp.m_iNum = 0;
									afTemp.m_iFileSize = iSize;
									
									hsAttachFile.put(newfilename, afTemp);
									
									Label lblAttachName = new Label();
									lblAttachName.setValue(strFileName);
									lblAttachName.setParent(hboxAttach);
									// The ids share the map key as a suffix so the delete handler
									// can find both widgets with getFellow.
									lblAttachName.setId(new StringBuffer("tm_attach_lbl_").append(newfilename).toString());
									
									Image img = new Image();
									img.setSrc(new StringBuffer(String.valueOf(ZKVars.RequestPrefix)).append("img/delete.gif").toString());
									img.setParent(hboxAttach);
									img.setStyle("cursor:pointer;");
									// The delete icon carries the map key, so one shared handler
									// shape can tell which attachment to drop.
									img.setAttribute("tm_attachid", newfilename);
									img.setId(new StringBuffer("tm_attach_img_").append(newfilename).toString());
									img.addEventListener("onClick",
											new EventListener() {
												public void onEvent(Event event) {
													Component com = event.getTarget();
													if (com != null)
													{
														String attachid = (String)com.getAttribute("tm_attachid");
														// Removing the entry subtracts its size, which frees
														// room for later uploads; the label and icon are
														// removed from the attachment box next.
														AttachFile afTemp = (AttachFile)hsAttachFile.remove(attachid);
														if (afTemp != null)
														{
															iCurAttachSize -= afTemp.m_iFileSize;	
														}
														
														com = hboxAttach.getFellow(new StringBuffer("tm_attach_lbl_").append(attachid).toString());
														if (com != null)
														{
															hboxAttach.removeChild(com);
														}
														
														com = hboxAttach.getFellow(new StringBuffer("tm_attach_img_").append(attachid).toString());
														if (com != null)
														{
															hboxAttach.removeChild(com);
														}
													}
												}
											});									
								}								
							}else
							if (media != null)
							{
								// Any non-null result that is not a Media array is reported as an
								// error.
								Messagebox.show("Not an media","Error", Messagebox.OK,"z-msgbox z-msgbox-error");
							}
						}catch (Exception e)
						{
							e.printStackTrace();
						}	
					
					}});		
		
		
		
		// The editor row spans both grid columns and uses the site's custom FCKeditor config with
		// the "Basic" toolbar.
		row = new Row();
		row.setSpans("2");
		row.setParent(rows);
		fckContent = new FCKeditor();
		fckContent.setHeight("400px");
		fckContent.setCustomConfigurationsPath("/fckeditor/fckconfig.js");
		fckContent.setToolbarSet("Basic");

		fckContent.setParent(row);
		
		Toolbar toolbar = new Toolbar();
		toolbar.setHeight(ZKVars.ToolbarHeight);
		toolbar.setParent(this);
		
		Label lbl = new Label();
		lbl.setValue(ms.resource.getString("mail.signature"));
		lbl.setStyle(ZKVars.LabelStyle);
		lbl.setParent(toolbar);
		
		listboxSign = new Listbox();
		listboxSign.setMold("select");
		listboxSign.setParent(toolbar);		
		// Picking a signature appends it to the body through setSign rather than replacing the
		// text.
		listboxSign.addEventListener("onSelect",
				new EventListener() {
					public void onEvent(Event event) {
						setSign();
					}});		

		Listitem listitem = null;
		// Up to three signature slots, sign1 to sign3, are checked; each one with a non-empty name
		// becomes an item. The item matching the user's default signature is selected and stored
		// in liLast, so choosing it again does not append it a second time.
		Signature s = (Signature)ms.userinfo.us_signature.h_signature.get("sign1");
		if (s != null)
		{
			if (s.name != null)
			{
				if (!s.name.equals(""))
				{
					listitem = new Listitem();
					listitem.setValue(s.name);
					listitem.setLabel(s.name);
					listitem.setParent(listboxSign);		
					if (ms.userinfo.account.m_UserModule.default_signature.equals(s.name))
					{
						listboxSign.selectItem(listitem);
						liLast = listitem;
					}
				}
			}
		}
		s = (Signature)ms.userinfo.us_signature.h_signature.get("sign2");
		if (s != null)
		{
			if (s.name != null)
			{
				if (!s.name.equals(""))
				{
					listitem = new Listitem();
					listitem.setValue(s.name);
					listitem.setLabel(s.name);
					listitem.setParent(listboxSign);	
					if (ms.userinfo.account.m_UserModule.default_signature.equals(s.name))
					{
						listboxSign.selectItem(listitem);
						liLast = listitem;
					}
				}
			}
		}
		s = (Signature)ms.userinfo.us_signature.h_signature.get("sign3");
		if (s != null)
		{
			if (s.name != null)
			{
				if (!s.name.equals(""))
				{
					listitem = new Listitem();
					listitem.setValue(s.name);
					listitem.setLabel(s.name);
					listitem.setParent(listboxSign);	
					if (ms.userinfo.account.m_UserModule.default_signature.equals(s.name))
					{
						listboxSign.selectItem(listitem);
						liLast = listitem;
					}						
				}
			}
		}
		
		// A second toolbar holds the save-to-sent, read-receipt, priority and charset options.
		toolbar = new Toolbar();
		toolbar.setHeight(ZKVars.ToolbarHeight);
		toolbar.setParent(this);
		
		cbSavetosent = new Checkbox();
		cbSavetosent.setStyle(ZKVars.LabelStyle);
		cbSavetosent.setLabel(ms.resource.getString("mail.savetosent"));
		cbSavetosent.setParent(toolbar);
		
		// The save-to-sent box starts checked according to the user module's default_savedraft
		// flag.
		if (ms.userinfo.account.m_UserModule.default_savedraft)
		{
			cbSavetosent.setChecked(true);
		}
		
		cbNotification = new Checkbox();
		cbNotification.setStyle(ZKVars.LabelStyle);
		cbNotification.setLabel(ms.resource.getString("mail.notification"));
		cbNotification.setParent(toolbar);
		
		lbl = new Label();
		lbl.setValue(ms.resource.getString("mail.priority"));
		lbl.setStyle(ZKVars.LabelStyle);
		lbl.setParent(toolbar);
		
		// Priority values run from 1 to 5; processMail treats "3" as normal and adds no X-Priority
		// header for it.
		listboxPriority = new Listbox();
		listboxPriority.setMold("select");
		listboxPriority.setParent(toolbar);
		listitem = new Listitem();
		listitem.setValue("3");
		listitem.setLabel(ms.resource.getString("mail.priority.3"));
		listitem.setParent(listboxPriority);
		listitem = new Listitem();
		listitem.setValue("1");
		listitem.setLabel(ms.resource.getString("mail.priority.1"));
		listitem.setParent(listboxPriority);
		listitem = new Listitem();
		listitem.setValue("2");
		listitem.setLabel(ms.resource.getString("mail.priority.2"));
		listitem.setParent(listboxPriority);
		listitem = new Listitem();
		listitem.setValue("4");
		listitem.setLabel(ms.resource.getString("mail.priority.4"));
		listitem.setParent(listboxPriority);
		listitem = new Listitem();
		listitem.setValue("5");
		listitem.setLabel(ms.resource.getString("mail.priority.5"));
		listitem.setParent(listboxPriority);

		
		
		lbl = new Label();
		lbl.setValue(ms.resource.getString("common.charset"));
		lbl.setStyle(ZKVars.LabelStyle);
		lbl.setParent(toolbar);
		// Charset choices are "gbk" and "utf-8". The utf-8 item, still held in listitem, is
		// selected only when the user's default is exactly "UTF-8", a case-sensitive match.
		listboxChatset = new Listbox();
		listboxChatset.setMold("select");
		listboxChatset.setParent(toolbar);
		listitem = new Listitem();
		listitem.setValue("gbk");
		listitem.setLabel(ms.resource.getString("common.charset.gbk"));
		listitem.setParent(listboxChatset);
		listitem = new Listitem();
		listitem.setValue("utf-8");
		listitem.setLabel(ms.resource.getString("common.charset.utf-8"));
		listitem.setParent(listboxChatset);
		
		if (ms.userinfo.account.m_UserModule.default_composecharset.equals("UTF-8"))
		{
			listboxChatset.selectItem(listitem);
		}
		
		// A fresh compose gets the default signature here; reply and forward composers get theirs
		// from setMessage instead.
		if (subtype.equals(""))
		{
			setDefaultSign();
		}
		
	}

	/**
	 * Set by processMail type 3 and read right afterwards by the preview menu handler.
	 */
	private String preview_msgid = null;
	/**
	 * Builds a Message from the widgets. iType 1 sends through the local spool, 2 saves to the
	 * user's draft folder and 3 writes a preview copy to the session temp path. Size and quota
	 * checks can end the call early, after a message box and with nothing written. Types 1 and 2
	 * then close the composer.
	 */
	public void processMail(Event event,int iType)
	{
		String strTo = tbTo.getValue();
		String strCc = tbCc.getValue();
		String strBcc = "";
		if (tbBcc != null)
			strBcc = tbBcc.getValue();
		String strSubject = tbSubject.getValue();
		String strContent = fckContent.getValue();
		
		String sRealTo = "";
		String sRcptTo = "";
		boolean bUseHtml = true;
		Message tempMsg = new Message(Message.MSG_SPOOLLOCAL);
		Date d = new Date();
		// UTF-8 is used when no charset item is selected.
		String charset = "UTF-8";
		Listitem li = listboxChatset.getSelectedItem();
		if (li != null)
			charset = (String)li.getValue();
		
		boolean bSaveToSent = cbSavetosent.isChecked();
		boolean bNotification = cbNotification.isChecked();
		String strPriority = "3";
		li = listboxPriority.getSelectedItem();
		if (li != null)
			strPriority = (String)li.getValue();
		

		tempMsg.m_SendCharset = charset;
		if (tempMsg.m_hsOtherHeader == null)
		{
			tempMsg.m_hsOtherHeader = new Hashtable();
		}
		
		// The X-Priority header is added only for a non-normal priority.
		if (!strPriority.equals("3"))
		{
			tempMsg.m_hsOtherHeader.put("X-Priority", strPriority);
		}
		
		// A read receipt goes to the user's default mail address.
		if (bNotification)
		{
			tempMsg.m_hsOtherHeader.put("Disposition-Notification-To", ms.userinfo.getDefaultMailAddress());
		}
		

		tempMsg.setBody(strContent);	
	    tempMsg.setFrom(ms.userinfo.getDefaultMailAddress());
	    // The sender display name is the profile first name, or the user id when that is null or
	    // empty.
	    if ((ms.userinfo.profile.first_name == null) || (ms.userinfo.profile.first_name.equals("")))
	    {
			tempMsg.setFromUser(ms.userinfo.getUid());
	    }else
	    {
	    	tempMsg.setFromUser(ms.userinfo.profile.first_name);
	    }
		tempMsg.setSubject(strSubject);		
		
		StringBuffer sbAddr_1 = new StringBuffer();
		StringBuffer sbAddr_2 = new StringBuffer();
		String strAddr_1 = null;
		String strAddr_2 = null;
		ArrayList alAddressFolder_fullname = new ArrayList();
		ArrayList alDepartment_fullname = new ArrayList();
		//process To
		UserHelp.processAddress(ms.userinfo,strTo, sbAddr_1, sbAddr_2, alAddressFolder_fullname, alDepartment_fullname);
		strAddr_1 = sbAddr_1.toString();
		strAddr_2 = sbAddr_2.toString();
		sRealTo = strAddr_1;
		sRcptTo = strAddr_2;
		
		//process CC
		if (!strCc.equals(""))
		{
			sbAddr_1 = new StringBuffer();
			sbAddr_2 = new StringBuffer();
			strAddr_1 = null;
			strAddr_2 = null;
			UserHelp.processAddress(ms.userinfo,strCc, sbAddr_1, sbAddr_2, alAddressFolder_fullname, alDepartment_fullname);
			strAddr_1 = sbAddr_1.toString();
			strAddr_2 = sbAddr_2.toString();
			if (sRealTo.equals(""))
			{
				sRealTo = strAddr_1;
			}else
			{
				sRealTo = new StringBuffer(String.valueOf(sRealTo)).append(";").append(strAddr_1).toString();
			}
		}
		
		//process BCC
		if (!strBcc.equals(""))
		{
			sbAddr_1 = new StringBuffer();
			sbAddr_2 = new StringBuffer();
			strAddr_1 = null;
			strAddr_2 = null;
			UserHelp.processAddress(ms.userinfo,strBcc, sbAddr_1, sbAddr_2, alAddressFolder_fullname, alDepartment_fullname);
			strAddr_1 = sbAddr_1.toString();
			strAddr_2 = sbAddr_2.toString();
			if (sRealTo.equals(""))
			{
				sRealTo = strAddr_1;
			}else
			{
				sRealTo = new StringBuffer(String.valueOf(sRealTo)).append(";").append(strAddr_1).toString();
			}
		}		
		// The headers keep the text as typed, while the expanded list is set as the real
		// recipients.
		tempMsg.setTo(strTo);
		tempMsg.setCc(strCc);
		tempMsg.setBCc(strBcc);	
		tempMsg.setRealTo(sRealTo);
		tempMsg.setBody(strContent);
		
		//judge if more than max send mail size
		int spooltype = iType;
		
		// max_sendmail_size is taken as kilobytes: 2048 becomes 2,097,152 bytes. A value of zero
		// or less disables the check, which applies to every type, including draft and preview.
		int maxsize = (int)ms.userinfo.getMaxAttachSize();
		int maxsendsize = 0;
		if (ms.userinfo.account.m_UserModule.max_sendmail_size > 0)
			maxsendsize = 1024 * ms.userinfo.account.m_UserModule.max_sendmail_size;
		
		if (maxsendsize > 0)
		{
			int iFutureSize = tempMsg.getFutureSize();		
			if (iFutureSize > maxsendsize)
			{
				
				int iRet = 0;
				try{
					iRet = Messagebox.show(ms.resource.getString("info.usermoremaxsendsize.desc"), ms.resource.getString("info.usermoremaxsendsize.title"), Messagebox.OK,"z-msgbox z-msgbox-error");
				}catch (Exception e){}
				
				return;
			}
		}
		String spoolpath = null;
		String temppath = MailMain.s_config.getServerTempPath();
		
		
		// Hashtable enumeration order is unspecified, so attachments may be added in a different
		// order from the uploads.
		Enumeration enumx = hsAttachFile.elements();
		while (enumx.hasMoreElements())
		{
			AttachFile af = (AttachFile)enumx.nextElement();
			tempMsg.addAttachFile(af.m_sFileAlias, af.m_sFileName);
		}
		
		if (spooltype == 1)
		{
			// Sending writes the message to the configured local spool path with
			// SENDTYPE_SENDMAIL.
			spoolpath = MailMain.s_config.getSpoolLocalPath();
			tempMsg.SendMsg(ms,temppath, spoolpath, null,ms.userinfo.domain, Message.SENDTYPE_SENDMAIL, bUseHtml, "webmail");			
		}else
		if (spooltype == 2)
		{		
			// Drafts go to the user's Maildir "draft" folder under the per-user path.
			spoolpath = new StringBuffer(String.valueOf(UserAccount.getSuitUserPath(ms.userinfo.getUid(),ms.userinfo.domain))).append(SysConts.FILE_SEPARATOR).append("Maildir").append(SysConts.FILE_SEPARATOR).append("draft").toString();
			String str_msgid = "";
			String oldMsgFile = new StringBuffer(String.valueOf(spoolpath)).append(SysConts.FILE_SEPARATOR).append(str_msgid).toString();

			//check if is more than the max mail size or max mail number
		    
			UserSpace us = ms.userinfo.getUserSpace();
			// The quota check adds this message's expected size to the bytes already used and one
			// to the message count; any nonzero result from judgeMore stops the save after a
			// message box.
			long iSize = us.iUsedSize_byte; //have used size
			long iNum = us.iMsgNum; //have used mail number
			File file = null;
			long iFutureSize = 0;
			if (str_msgid.equals(""))
			{
				iFutureSize = iSize+tempMsg.getFutureSize();		
			}else
			{						
				file = new File(oldMsgFile);
				iFutureSize = iSize+tempMsg.getFutureSize()-file.length();		
			}
			long iFutureNum = us.iMsgNum + 1;
			if (us.judgeMore(iFutureSize, iFutureNum) != 0)
			{
				
				
				int iRet = 0;
				try{
					iRet = Messagebox.show(ms.resource.getString("info.usermoresize.desc"), ms.resource.getString("info.usermoresize.title"), Messagebox.OK,"z-msgbox z-msgbox-error");
				}catch (Exception e){}
				
				return;
			}

			
			if (!str_msgid.equals(""))
			{
			    String[] strMsgids = new String[1];
			    strMsgids[0] = str_msgid;
			    try {
			    	IndexUtil.delMail(ms.userinfo, "draft", strMsgids, MailIndex.MailType_NORMAL, true);
			    }catch (Exception e)
			    {
			    	
			    }
			}			
			
			if (file != null)
			{	
				if (file.exists())
				{
					if (file.isFile())
					{
						iSize = iSize - (int)file.length();
						file.delete();
					}
				}
			}
			
			tempMsg.SendMsg(ms,temppath, null, spoolpath,ms.userinfo.domain, Message.SENDTYPE_SAVEMAIL, bUseHtml, "draft"); // SAVEMAIL writes to the save path
			// After the draft is written, the user's space usage grows by its size and by one
			// message, and the draft is indexed; an index failure is ignored, so the file stays on
			// disk.
			ms.userinfo.WriteUserSpace_mod((int)tempMsg.m_lMsgSize,1);
			String[] strMsgids = new String[1];
		    strMsgids[0] = tempMsg.m_iMsgid;
		    try {
		    	IndexUtil.addMail(ms.userinfo, "draft", strMsgids, MailIndex.MailType_NORMAL, true);
		    }catch (Exception e)
		    {
		    	
		    }			
		}else
		if (spooltype == 3)
		{
			// The preview file goes into the session temp path, and its path is recorded in the
			// session's hsTempfile map keyed by the new message id.
			String temp_path = ms.getTempPath();
			temppath = MailMain.s_config.getServerTempPath();
			tempMsg.SendMsg(ms,temppath, null, temp_path,ms.userinfo.domain, Message.SENDTYPE_SAVEMAIL, bUseHtml, "preview");
			String previewmsgfile = new StringBuffer(String.valueOf(temp_path)).append(SysConts.FILE_SEPARATOR).append(tempMsg.m_iMsgid).toString();
			ms.hsTempfile.put(tempMsg.m_iMsgid, previewmsgfile);
			preview_msgid = tempMsg.m_iMsgid;
		}
		
		
		// The sent copy is handled after the message has already been spooled, with its own quota
		// check. If over quota, only a message box appears, and the flow continues to the success
		// notice and closing the composer.
		if (spooltype == 1 && bSaveToSent)
		{
			// Sent copies go to the user's Maildir "send" folder and are then counted in user
			// space and indexed under "send", with index failures ignored.
			String temp_path = new StringBuffer(String.valueOf(UserAccount.getSuitUserPath(ms.userinfo.getUid(),ms.userinfo.domain))).append(SysConts.FILE_SEPARATOR).append("Maildir").append(SysConts.FILE_SEPARATOR).append("send").toString();
			//check if is more than the max mail size or max mail number
			UserSpace us = ms.userinfo.getUserSpace();
			long iFutureSize = us.iUsedSize_byte+tempMsg.getFutureSize();
			long iFutureNum = us.iMsgNum + 1;
			if (us.judgeMore(iFutureSize, iFutureNum) != 0)
			{
				
				
				int iRet = 0;
				try{
					iRet = Messagebox.show(ms.resource.getString("info.usermoresize.desc"), ms.resource.getString("info.usermoresize.title"), Messagebox.OK,"z-msgbox z-msgbox-error");
				}catch (Exception e){}
				
			}else
			{
			temppath = MailMain.s_config.getServerTempPath();
			tempMsg.SendMsg(ms,temppath, null, temp_path,ms.userinfo.domain, Message.SENDTYPE_SAVEMAIL, bUseHtml, "webmail");		
			ms.userinfo.WriteUserSpace_mod((int)tempMsg.m_lMsgSize,1);

			String[] strMsgids = new String[1];
		    strMsgids[0] = tempMsg.m_iMsgid;
		    try {
		    	IndexUtil.addMail(ms.userinfo, "send", strMsgids, MailIndex.MailType_NORMAL, true);
		    }catch (Exception e)
		    {
		    	
		    }
			}
		}
		
		// Success notices are shown only for send and draft save; preview shows none.
		if (iType == 1)
		{
			try{Messagebox.show(ms.resource.getString("info.success.desc"), ms.resource.getString("info.success.title"), Messagebox.OK,"z-msgbox z-msgbox-imformation");}catch(Exception e){}
		}else
		if (iType == 2)
		{
			try{Messagebox.show(ms.resource.getString("info.savedraftsuccess.desc"), ms.resource.getString("info.savedraftsuccess.title"), Messagebox.OK,"z-msgbox z-msgbox-imformation");}catch(Exception e){}
		}
		// Send and draft save discard the temp attachment files and close the composer. "reply"
		// and "forward" close by tab and panel ids, and every other subtype, "replyall" included,
		// closes by composerId.
		if ((iType == 1) || (iType == 2))
		{
			deleteTempAttachFile();
			MainTabbox mtb = (MainTabbox)ms.m_obj1;
			if (subtype.equals("reply"))
			{
				mtb.removeComposer(idTab, idTabPanel);
			}else
			if (subtype.equals("forward"))
			{
				mtb.removeComposer(idTab, idTabPanel);
			}else
				mtb.removeComposer(this.composerId);
		}
	} 
	
	/**
	 * Deletes the temp file of every attachment still in the map; failures are ignored, and the
	 * map itself is left as is.
	 */
	private void deleteTempAttachFile()
	{
		Enumeration enumx = hsAttachFile.elements();
		while (enumx.hasMoreElements())
		{
			AttachFile af = (AttachFile)enumx.nextElement();
			File f = new File(af.m_sFileAlias);
			try
			{
				if (f.exists())
				{
					f.delete();
				}
			}catch (Exception e)
			{
				
			}
		}
	}
	
	/**
	 * Replaces the whole editor content with two breaks followed by the default signature, and
	 * does nothing when that signature is missing or empty. "\r\n" is replaced before "\n" so a
	 * CRLF becomes one break: "Bob\r\nCEO" becomes "<br/><br/>Bob<br/>CEO".
	 */
	public void setDefaultSign()
	{
		Signature defaultSign = ms.userinfo.us_signature.getSignature(ms.userinfo.account.m_UserModule.default_signature); 
		
		if (defaultSign == null) return;
		if (defaultSign.content == null) return;
		if (defaultSign.content.equals("")) return;
		
		String strSignature = Util.replace(defaultSign.content,"\r\n","<br/>");
		strSignature = Util.replace(strSignature,"\n","<br/>");
		fckContent.setValue(new StringBuffer("<br/><br/>").append(strSignature).toString());
	}
	
	/**
	 * The signature item applied most recently; re-selecting it appends nothing.
	 */
	Listitem liLast = null;
	/**
	 * Appends the chosen signature after the existing body with two breaks, converting newlines
	 * the same way as setDefaultSign.
	 */
	public void setSign()
	{
		Listitem li = listboxSign.getSelectedItem();
		if (li == null) 
		{
			return;
		}
		if (li == liLast) return;
		liLast = li;
		
		Signature defaultSign = ms.userinfo.us_signature.getSignature((String)li.getValue()); 
		
		if (defaultSign == null) return;
		if (defaultSign.content == null) return;
		if (defaultSign.content.equals("")) return;
		
		String strOld = fckContent.getValue();
		
		String strSignature = Util.replace(defaultSign.content,"\r\n","<br/>");
		strSignature = Util.replace(strSignature,"\n","<br/>");
		fckContent.setValue(new StringBuffer(String.valueOf(strOld)).append("<br/><br/>").append(strSignature).toString());
	}	
	
	/**
	 * Prefills the composer from an existing message. Reply subtypes set the recipients, reply and
	 * forward prefix the subject, the body is converted to HTML with an optional quoted header and
	 * the default signature, and the message's attachments are copied into temp files that the
	 * composer owns.
	 */
	public void setMessage(Message msg,String subtype)
	{
		HeaderPair pHP = null;
		byte[] bsTemp = null;
		String orgTemp = null;
		
		String strTemp6 = null;
		String strTemp6_show = null;
		// A reply goes to the decoded and trimmed From header; a missing or empty From leaves To
		// blank.
		if (subtype.equals("reply") || subtype.equals("replyall"))
		{
			pHP = msg.m_MimePart.m_MimeHeader.FindHeaderPair("from");
			if (pHP == null)
			{
				tbTo.setValue("");
			}else
			if (pHP.m_pValue.equals(""))
			{
				tbTo.setValue("");
			}else
			{
				bsTemp = pHP.m_bsValue;
				strTemp6 = MailCoder.ext_decode(bsTemp);
				strTemp6 = strTemp6.trim();
				tbTo.setValue(strTemp6);
			}
			
			// Reply-all joins the decoded From, Cc, Bcc and To with ";", in that order. For
			// example, From "a", Cc "b" and To "c" give "a;b;c", which replaces the To box below.
			if (subtype.equals("replyall"))
			{
				String strTemp7 = "";
				
				pHP = msg.m_MimePart.m_MimeHeader.FindHeaderPair("cc");
				if (pHP != null)
				{
					bsTemp = pHP.m_bsValue;
					strTemp7 = MailCoder.ext_decode(bsTemp);
					if (strTemp6.equals(""))
					{
						strTemp6 = strTemp7;
					}else
					{
						strTemp6 = new StringBuffer(String.valueOf(strTemp6)).append(";").append(strTemp7).toString();
					}					
				}
				
				pHP = msg.m_MimePart.m_MimeHeader.FindHeaderPair("bcc");
				if (pHP != null)
				{
					bsTemp = pHP.m_bsValue;
					strTemp7 = MailCoder.ext_decode(bsTemp);
					if (strTemp6.equals(""))
					{
						strTemp6 = strTemp7;
					}else
					{
						strTemp6 = new StringBuffer(String.valueOf(strTemp6)).append(";").append(strTemp7).toString();
					}						
				}
				
				pHP = msg.m_MimePart.m_MimeHeader.FindHeaderPair("to");
				if (pHP != null)
				{
					bsTemp = pHP.m_bsValue;
					strTemp7 = MailCoder.ext_decode(bsTemp);
					if (strTemp6.equals(""))
					{
						strTemp6 = strTemp7;
					}else
					{
						strTemp6 = new StringBuffer(String.valueOf(strTemp6)).append(";").append(strTemp7).toString();
					}					
				}
			}
		}
		
		if (subtype.equals("replyall"))
		{
			tbTo.setValue(strTemp6);
		}
		
		// Only reply, replyall and forward copy a non-empty subject into the box, prefixed with
		// "Re:" or "Fw:".
		pHP = msg.m_MimePart.m_MimeHeader.FindHeaderPair("subject");
		if (pHP == null)
		{
			tbSubject.setValue("");
		}else
		if (pHP.m_pValue.equals(""))
		{
			tbSubject.setValue("");
		}else
		{
			bsTemp = pHP.m_bsValue;
			strTemp6 = MailCoder.ext_decode(bsTemp);
			strTemp6 = strTemp6.trim();
			
			if (subtype.equals("reply") || subtype.equals("replyall"))
			{
				tbSubject.setValue(new StringBuffer("Re:").append(strTemp6).toString());
			}else
			if (subtype.equals("forward"))
			{
				tbSubject.setValue(new StringBuffer("Fw:").append(strTemp6).toString());
			}
		}	
		
		Signature defaultSign = ms.userinfo.us_signature.getSignature(ms.userinfo.account.m_UserModule.default_signature); 
		
		boolean isHtml = false;
		// The content subtype is read again after GetShowMsg, so a value that call sets is also
		// taken into account.
		if (msg.m_showContentSubType.equals("html"))
		{
				isHtml = true;
		}
		StringBuffer sbEncode = new StringBuffer();
		String strContent = msg.GetShowMsg("", 0, false,sbEncode);
		
		if (msg.m_showContentSubType.equals("html"))
		{
			isHtml = true;
		}		
		// Plain-text replies are quoted with formatReturnContent, and all plain text is then
		// HTML-escaped because the editor holds HTML.
		if ((subtype.equals("reply") || subtype.equals("replyall")) && (!isHtml))
		{
			strContent = Util.formatReturnContent(strContent);
		}	
		if (!isHtml)
		{
			strContent = Util.htmlspecialchars(strContent,true,true);
		}		
		String strReturnHeader = null;
		// Drafts, "composeorg" and forwards get no quoted header; every other subtype does.
		if (subtype.equals("composedraft") || 
				subtype.equals("composeorg") || 
				subtype.equals("forward"))
		{
			
		}else
		{
			strReturnHeader = msg.GetReturnContentHeader();
			strReturnHeader = Util.htmlspecialchars(strReturnHeader,true,true);
			// insert the quoted header right after the opening body tag of html content
			int iBodyStart = -1;
			if (isHtml)
			{
				// Looks for "<body" and then "<BODY", and then for the ">" that closes that tag.
				// Mixed case such as "<Body" is not found, so the header goes at the very top
				// instead.
				iBodyStart = strContent.indexOf("<body");
				if (iBodyStart == -1)
				{
					iBodyStart = strContent.indexOf("<BODY");
				}
				if (iBodyStart != -1)
				{
					iBodyStart = strContent.indexOf(">", iBodyStart);
				}
			}
			
			
			// For "<html><body x>Hi", the index points at the ">" after "x", so the header is
			// inserted between that ">" and "Hi".
			if (iBodyStart != -1)
			{
				String strTemp8 = new StringBuffer(String.valueOf(strContent.substring(0, iBodyStart+1))).append("<br/><br/>").append(strReturnHeader).append("<br/>").append(strContent.substring(iBodyStart+1)).toString();		
				strContent = strTemp8;
			}else
			{
				strContent = new StringBuffer("<br/><br/>").append(strReturnHeader).append("<br/>").append(strContent).toString();
			}	
		}
		
		if (defaultSign != null)
		{
			// The signature's newlines become breaks and its single quotes are backslash-escaped
			// before it is added after the body.
			String strSignature = Util.replace(defaultSign.content,"\r\n","<br/>");
			strSignature = Util.replace(strSignature,"\n","<br/>");
			strSignature = Util.replace(strSignature,"'","\\'");
			strContent = new StringBuffer(String.valueOf(strContent)).append("</br>").append("</br>").append(strSignature).toString();
		}
		
		fckContent.setValue(strContent);
		
		MimeAttach tempMa = null;
		AttachFile afTemp = null;
		Hashtable ht = new Hashtable();
		// Copied attachments go into the same session "attach" directory that uploads use.
		String temp_path = new StringBuffer(String.valueOf(ms.temp_path)).append(SysConts.FILE_SEPARATOR).append("attach").toString();
		try {
			File file = new File(temp_path);
			if (!file.exists() || !file.isDirectory()) {
				file.mkdir();
			} 
		} catch (Exception ef) {
			ef.printStackTrace();
		}			
		
		int maxsize = (int)ms.userinfo.getMaxAttachSize();
		temp_path = new StringBuffer(String.valueOf(temp_path)).append(SysConts.FILE_SEPARATOR).toString();
		
		int curfilenum = 1;
		boolean selected = false;
		Enumeration xenum = msg.m_hsMimeAttach.elements();
		Date date = new Date();
		// File names come from one timestamp increased by one for each attachment, so they stay
		// distinct within a single call.
		long lTemp = date.getTime();
		while (xenum.hasMoreElements())
		{
			tempMa = (MimeAttach)xenum.nextElement();
			// Parts not flagged as attachments, such as inline parts, are skipped.
			if (!tempMa.IsAttachment) continue;

			String newfilename = String.valueOf(lTemp);
			lTemp++;
	    	String newfullfilename = new StringBuffer(String.valueOf(temp_path)).append(newfilename).toString();
				
			// An attachment is copied only when it is smaller than the limit or the limit is -1;
			// with max 1000, a 1000-byte attachment is silently left out.
			if (tempMa.Size < maxsize || maxsize== -1)
			{
				Util.copyFile(tempMa.WholeFileName, newfullfilename, 0L);
				
				afTemp = new AttachFile();
				afTemp.m_sFileName = tempMa.FileName;
				afTemp.m_sFileAlias = newfullfilename;
				afTemp.m_iNum = curfilenum;
				afTemp.m_iFileSize = tempMa.Size;
				

				hsAttachFile.put(newfilename, afTemp);

				
				Label lblAttachName = new Label();
				lblAttachName.setValue(tempMa.FileName);
				lblAttachName.setParent(hboxAttach);
				lblAttachName.setId(new StringBuffer("tm_attach_lbl_").append(newfilename).toString());
				
				Image img = new Image();
				img.setSrc(new StringBuffer(String.valueOf(ZKVars.RequestPrefix)).append("img/delete.gif").toString());
				img.setParent(hboxAttach);
				img.setStyle("cursor:pointer;");
				img.setAttribute("tm_attachid", newfilename);
				img.setId(new StringBuffer("tm_attach_img_").append(newfilename).toString());
				// Copied attachments are never counted in iCurAttachSize, so removing one here
				// changes only the map and the widgets.
				img.addEventListener("onClick",
						new EventListener() {
							public void onEvent(Event event) {
								Component com = event.getTarget();
								if (com != null)
								{
									String attachid = (String)com.getAttribute("tm_attachid");
									hsAttachFile.remove(attachid);
									com = hboxAttach.getFellow(new StringBuffer("tm_attach_lbl_").append(attachid).toString());
									if (com != null)
									{
										hboxAttach.removeChild(com);
									}
									
									com = hboxAttach.getFellow(new StringBuffer("tm_attach_img_").append(attachid).toString());
									if (com != null)
									{
										hboxAttach.removeChild(com);
									}
								}
							}
						});					
				curfilenum++;
			}
		}
	}
	
	/**
	 * Opens a closable modal window holding a MsgContent in preview mode, filled from the message
	 * id that processMail saved.
	 */
	private void preview(String msgid)
	{
		try
		{
			Window win = new Window();
			win.setWidth("400px");
			win.setHeight("600px");
			win.setBorder("normal");
			win.setClosable(true);
			win.setMaximizable(true);
			MsgContent msgcon = new MsgContent(ms,"tmp");
			msgcon.setParent(win);
			msgcon.bPreview = true;
			msgcon.init();
			msgcon.fill(msgid);
			win.setTitle(ms.resource.getString("mail.preview"));
		    win.setPage(getPage());
		    win.doModal();
		}catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Replaces the whole To text.
	 */
	public void setTo(String strTo)
	{
		tbTo.setValue(strTo);
	}
	
	/**
	 * Opens the address-book picker as a modal window. If it reports OK, each picked list is
	 * appended to its field with ";", so "a@x" plus "b@y" gives "a@x;b@y", and an empty field
	 * simply takes the picked text.
	 */
	public void selectAddress()
	{
		try
		{
			AddressSelect as = new AddressSelect(ms);
			as.init();
			as.setWidth("800px");
			as.setHeight("650px");
			as.setBorder("normal");
			as.setClosable(true);
			as.setMaximizable(true);
			as.setSizable(true);
			as.setTitle(ms.resource.getString("addressbook.bookname"));
				
		    as.setPage(getPage());
		    as.doModal();
		    if (as.bOkReturn)
		    {
		    	String strTemp = "";
		    	
		    	strTemp = tbTo.getValue();
		    	if (strTemp == null)
		    		strTemp = "";
		    	if (strTemp.equals(""))
		    	{
		    		tbTo.setValue(as.selectaddresslist.m_strTo);
		    	}else
		    	{
		    		tbTo.setValue(new StringBuffer(String.valueOf(strTemp)).append(";").append(as.selectaddresslist.m_strTo).toString());
		    	}
		    	
		    	strTemp = tbCc.getValue();
		    	if (strTemp == null)
		    		strTemp = "";
		    	if (strTemp.equals(""))
		    	{
		    		tbCc.setValue(as.selectaddresslist.m_strCc);
		    	}else
		    	{
		    		tbCc.setValue(new StringBuffer(String.valueOf(strTemp)).append(";").append(as.selectaddresslist.m_strCc).toString());
		    	}
		    	
		    	if (tbBcc != null)
		    	{
			    	strTemp = tbBcc.getValue();
			    	if (strTemp == null)
			    		strTemp = "";
			    	if (strTemp.equals(""))
			    	{
			    		tbBcc.setValue(as.selectaddresslist.m_strBcc);
			    	}else
			    	{
			    		tbBcc.setValue(new StringBuffer(String.valueOf(strTemp)).append(";").append(as.selectaddresslist.m_strBcc).toString());
			    	}
		    	}
		    }
		}catch (Exception e)
		{
			e.printStackTrace();
		}
	}
}
