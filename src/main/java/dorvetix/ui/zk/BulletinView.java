/*
 * Displays one bulletin as a mail-style page: a header with subject, date and clickable attachment
 * names above the message body rendered as HTML. init builds the components once. fill then loads
 * a bulletin by id, opens its stored message file through Message with a per-user temp directory,
 * and updates the header and body. Attachment labels are rebuilt on each fill. Clicking one
 * streams the file from the temp directory of the bulletinid set by the latest fill.
 */
package dorvetix.ui.zk;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;

import org.zkoss.zk.ui.event.Event;
import org.zkoss.zk.ui.event.EventListener;
import org.zkoss.zul.Div;
import org.zkoss.zul.Filedownload;
import org.zkoss.zul.Hbox;
import org.zkoss.zul.Html;
import org.zkoss.zul.Iframe;
import org.zkoss.zul.Label;
import org.zkoss.zul.Vbox;

import dorvetix.bulletin.BulletinItem;
import dorvetix.bulletin.BulletinUtil;
import dorvetix.mime.HeaderPair;
import dorvetix.mime.Message;
import dorvetix.mime.MimeAttach;
import dorvetix.util.MailCoder;
import dorvetix.util.SysConts;
import dorvetix.util.Util;
import dorvetix.web.MailSession;

public class BulletinView extends Div {	
	/**
	 * Id of the bulletin last passed to fill; attachment click handlers read it at click time, not
	 * when the label was created.
	 */
	public String bulletinid = null;
	private MailSession ms=null;
	/**
	 * Holds the decoded subject after fill; it becomes null when the subject header is missing or
	 * empty.
	 */
	public String subject = "";
	public BulletinView(MailSession argms)
	{
		this.ms=argms;
	}
	private Div divHeader = null;
	private Vbox vboxHeader = null;
	private Hbox	hboxFrom = null;
	private Label labelFrom = null;
	private Label labelFromValue = null;
	
	private Hbox	hboxTo = null;
	private Label labelTo = null;
	private Label labelToValue = null;
	
	private Hbox hboxSubject = null;
	private Label labelSubject = null;
	private Label labelSubjectValue = null;

	private Hbox hboxDate = null;
	private Label labelDate = null;
	private Label labelDateValue = null;
	
	private Hbox hboxAttachment = null;
	private Label labelAttachment = null;
		
	Html htmlContent=null;
	Iframe iframeContent=null;

	/**
	 * Static, so it is shared by all instances and gives each header label a distinct id.
	 * cleanAttach relies on that id prefix to keep the header when it removes attachment labels.
	 */
	private static int m_iAttachHeader = 0;
	public void init()
	{
		this.setWidth("100%");
		this.divHeader=new Div();
		this.divHeader.setSclass("mailtitle");
		this.divHeader.setWidth("100%");
		this.divHeader.setParent(this);
		vboxHeader=new Vbox();
		divHeader.setWidth("100%");
		vboxHeader.setParent(divHeader);
		hboxSubject=new Hbox();
		hboxSubject.setParent(vboxHeader);
		labelSubjectValue=new Label();
		labelSubjectValue.setSclass("mailsubject");
		labelSubjectValue.setParent(hboxSubject);
		
		hboxDate=new Hbox();
		hboxDate.setParent(vboxHeader);
		labelDate=new Label();
		labelDate.setParent(hboxDate);
		labelDate.setSclass("maildate");
		labelDate.setValue(this.ms.resource.getString("mail.date"));
		
		labelDateValue=new Label();
		labelDateValue.setParent(hboxDate);
		
		hboxAttachment=new Hbox();
		hboxAttachment.setParent(vboxHeader);
		labelAttachment = new Label();
		labelAttachment.setId(new StringBuffer("lblbulletinattachheader").append(m_iAttachHeader).toString());
		m_iAttachHeader++;
		labelAttachment.setParent(hboxAttachment);
		labelAttachment.setSclass("mailattachment");
		labelAttachment.setValue(this.ms.resource.getString("mail.attachment"));
		
		htmlContent=new Html();
		htmlContent.setParent(this);
	}

	public void fill(String bulletinid)
	{
		String  strMailFolderPath =null;
		boolean	bSometime         = false;
		boolean bApprove		  = false;
		this.bulletinid = bulletinid;
		// The source path is the bulletin root, then public for an empty or root domain, or
		// domain/<domain> otherwise, then the message id. For example, domain d1 with msgid m1
		// gives <root>/domain/d1/m1.
		BulletinItem bi = BulletinUtil.getBulletinItem(bulletinid);
		StringBuffer sb = new StringBuffer();
		String bulletinpath = BulletinUtil.getBulletinPath();
		sb.append(bulletinpath);
		if(bi.domain.equals("")|| bi.domain.equals("root"))
		{
			sb.append(SysConts.FILE_SEPARATOR);
			sb.append("public");
		}
		else
		{
			sb.append(SysConts.FILE_SEPARATOR);
			sb.append("domain");
			sb.append(SysConts.FILE_SEPARATOR);
			sb.append(bi.domain);
		}
		sb.append(SysConts.FILE_SEPARATOR);
		sb.append(bi.msgid);
		strMailFolderPath = sb.toString();
		
		String prefix = ms.temp_path;
			// The temp directory is <temp_path>/<uid>@<domain>/bulletin/<id>. File.mkdir creates
			// only the last component, so each level is created in its own step.
			String path = new StringBuffer(String.valueOf(prefix)).append(SysConts.FILE_SEPARATOR).append(ms.userinfo.getUid()).append("@").append(ms.userinfo.domain).toString();
			File file = new File(path);
			if(!file.exists() || !file.isDirectory())  
				file.mkdir();
			path = new StringBuffer(String.valueOf(path)).append(SysConts.FILE_SEPARATOR).append("bulletin").toString();
			file = new File(path);
			if(!file.exists() || !file.isDirectory())  
				file.mkdir();
			path = new StringBuffer(String.valueOf(path)).append(SysConts.FILE_SEPARATOR).append(bi.id).toString();
			file = new File(path);
			if(!file.exists() || !file.isDirectory())
				file.mkdir();

			// Web-relative prefix handed to Message for opening and rendering. It has the same
			// uid@domain/bulletin/id tail as the temp directory, but sits under temp/ and the
			// session id.
			String href_prefix = new StringBuffer(
					"temp/").append(ms.session_id).append("/").
					append(ms.userinfo.getUid()).append("@").append(ms.userinfo.domain).
					append("/bulletin/").append(bi.id).append("/").toString();
			File flMsg =new File(strMailFolderPath);
			
			// A missing message file ends fill here, leaving the header and body from any earlier
			// bulletin in place.
			if(!flMsg.exists())
				return;
			Message msg = null;
			String strTempMsgFile = flMsg.getAbsolutePath();
			msg = new Message(Message.MSG_MAILDIR);
			msg.m_iMsgid = bi.id;
			msg.m_Mbtype = "bulletin";
			try
			{
				msg.OpenWholeHref(strTempMsgFile, path, href_prefix);
			}catch(Exception e)
			{
			}
			ms.userinfo.getAddrBook();
			HeaderPair pHP = null;
			byte[]	bsTemp = (byte[] )null;
			String orgTemp = null;
			String strTemp6 = null;
			String strTemp6_show = null;
			pHP = msg.m_MimePart.m_MimeHeader.FindHeaderPair("subject"); 
			if(pHP==null)
				this.labelSubjectValue.setValue(ms.resource.getString("mail.nosubject"));
			else
				if(pHP.m_pValue.equals(""))
					this.labelSubjectValue.setValue(ms.resource.getString("mail.nosubject"));
				else
				{
					// The display text comes from the raw header bytes decoded with
					// MailCoder.ext_decode; the string value is only checked for emptiness.
					bsTemp=pHP.m_bsValue;					
					strTemp6 = MailCoder.ext_decode(bsTemp);
					strTemp6 = strTemp6.trim();
					this.labelSubjectValue.setValue(strTemp6);
				}
			subject = strTemp6;
			
			pHP = msg.m_MimePart.m_MimeHeader.FindHeaderPair("date");
			
			strTemp6 = "";
			int iYear = 1900;
			int iMonth = 1;
			int iDate= 1;
			
			// A missing date header clears the label. An empty value, or one that Date cannot
			// parse, leaves the previous text unchanged.
			if(pHP==null)
				labelDateValue.setValue("");
			else
				if(pHP.m_pValue.equals(""))
					strTemp6="";
				else
				{
					strTemp6 = pHP.m_pValue;
					try
					{
						// Parsed with Date(String), whose years count from 1900 and months from
						// zero, hence the shifts below; the localized layout matches the bulletin
						// list.
						Date tempDate=new Date(strTemp6);
						strTemp6="";
						int iHour=0;
						int iMinute=0;
						int iSecond=0;
						iYear = tempDate.getYear() + 1900;
						iMonth = tempDate.getMonth()+1;
						iDate = tempDate.getDate();
						iHour = tempDate.getHours();
						iMinute = tempDate.getMinutes();
						iSecond = tempDate.getSeconds();
						strTemp6 = new StringBuffer().append(iYear).append(ms.resource.getString("common.year")).
							append(Util.formatDateNum(new StringBuffer().append(iMonth).toString())).append(ms.resource.getString("common.month")).
							append(Util.formatDateNum(new StringBuffer().append(iDate).toString())).append(ms.resource.getString("common.date")).
							append(" ").append(Util.formatDateNum(new StringBuffer().append(iHour).toString())).append(":").
							append(Util.formatDateNum(new StringBuffer().append(iMinute).toString())).append(":").
							append(Util.formatDateNum(new StringBuffer().append(iSecond).toString())).toString();
						labelDateValue.setValue(strTemp6);
					}catch(Exception e)
					{
					}
				}
			
			
			Enumeration xenum=msg.m_hsMimeAttach.elements();
			MimeAttach tempMa = null;
			String strAttach="";
			// Old attachment labels are removed first, so repeated fills do not pile up entries.
			// Only MIME parts flagged IsAttachment get a label.
			cleanAttach();
			while (xenum.hasMoreElements())
			{
				tempMa=(MimeAttach)xenum.nextElement();
				if (tempMa.IsAttachment)
				{
					Label lblAttach =addAttach(tempMa);	
					lblAttach.setParent(hboxAttachment);
				}
			}
						StringBuffer sbEncode = new StringBuffer();
						// GetShowMsg renders the body as HTML, with its links built from
						// href_prefix.
						String strContent = msg.GetShowMsg(href_prefix,0,true,sbEncode);	
						htmlContent.setContent(strContent);
	}
	
	private void cleanAttach()
	{
		List list = this.hboxAttachment.getChildren();
		Iterator it = list.iterator();
		ArrayList al=new ArrayList();
		// collect attachment labels first, keeping the header label, then remove them
		while(it.hasNext())
		{
			Object obj = it.next();
			if(obj instanceof org.zkoss.zul.Label)
			{
				Label lbl = (Label)obj;
				String strId = lbl.getId();
				if(! strId.startsWith("lblbulletinattachheader"))
				{
					al.add(lbl);
				}
			}
		}
		for(int i=0;i<al.size();i++)
		{
			Label lbl = (Label)al.get(i);
			this.hboxAttachment.removeChild(lbl);
		}
	}
	/**
	 * Makes a clickable label showing the file name and its formatted size as name(size). The
	 * stored file name and the display name are kept as component attributes, so the listener
	 * reads them from the event target.
	 */
	public Label addAttach(MimeAttach tempMa)
	{
				Label labelTemp = new Label();
				labelTemp.setStyle("cursor:pointer;text-decoration:underline;");
				labelTemp.setValue(new StringBuffer(String.valueOf(tempMa.FileName)).append("(").append(Util.formatbytesString(tempMa.Size)).append(")").toString());
				labelTemp.setAttribute("realfilename", tempMa.RealFileName);
				labelTemp.setAttribute("filename", tempMa.FileName);
				labelTemp.addEventListener("onClick", new EventListener(){
							public void onEvent(Event event)
							{
								try
								{
									Label labelTemp = (Label)event.getTarget();
									String strRealFileName = (String)labelTemp.getAttribute("realfilename");
									String strFilename = (String)labelTemp.getAttribute("filename");
									String prefix = ms.temp_path;
									String path = new StringBuffer(String.valueOf(prefix)).append(SysConts.FILE_SEPARATOR).append(ms.userinfo.getUid()).append("@").append(ms.userinfo.domain).toString();
									path = new StringBuffer(String.valueOf(path)).append(SysConts.FILE_SEPARATOR).append("bulletin").toString();
									// Rebuilds the temp directory path used by fill and appends
									// the stored file name, so the file is looked up under the
									// current bulletinid.
									path = new StringBuffer(String.valueOf(path)).append(SysConts.FILE_SEPARATOR).append(bulletinid).append(SysConts.FILE_SEPARATOR).append(strRealFileName).toString();
												
									File file = new File(path);
									FileInputStream fis=null;
									try
									{
											// The stream is opened before the exists check, so a
											// missing file throws here and the error is only
											// printed. Otherwise Filedownload sends the file under
											// its display name.
											fis=new FileInputStream(file);
											strFilename.getBytes(ms.encoding);
											Util.formatRequest(strFilename,"UTF-8",ms.encoding);
										if(file.exists())
										{
											  Filedownload.save(fis, null, strFilename);
										}
									}catch(Exception ee){ee.printStackTrace();}					
								}catch(Exception e){};
							}
						});		
						return labelTemp;
	}
}
