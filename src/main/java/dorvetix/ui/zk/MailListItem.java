package dorvetix.ui.zk;

import java.util.Date;

import org.zkoss.zk.ui.Page;
import org.zkoss.zk.ui.event.Event;
import org.zkoss.zk.ui.event.EventListener;
import org.zkoss.zul.Listcell;
import org.zkoss.zul.Listitem;

import dorvetix.mailindex.IndexItem;
import dorvetix.util.MailCoder;
import dorvetix.util.UserAddrBook;
import dorvetix.util.Util;
import dorvetix.web.MailSession;
import dorvetix.web.ServerConf;
import dorvetix.web.UserAccountAdmin;

/**
 * One row of the mail list; init builds its cells from an index entry and attaches the click
 * handlers.
 */
public class MailListItem extends Listitem {
	
	private MailSession ms = null;
	
	public String mbtype = null;
	
	public String msgid = null;
	
	public MailListBox parentMLB = null;
	
	public Listcell lcRead = null;
	
	/**
	 * mbtype picks the address column: "send" and "draft" show the recipient, any other value
	 * shows the sender. It must not be null, since init calls equals on it.
	 */
	public MailListItem(MailSession ms, String mbtype, MailListBox mlb) {
		this.ms = ms;
		this.mbtype = mbtype;
		this.parentMLB = mlb;
	}
	
	/**
	 * Cells appear in the order they are parented: id, attachment, read state, address, subject,
	 * date, size. Moving a block moves its column.
	 */
	public void init(IndexItem indexItem) {
	  setSclass("row-border item");
	  setHeight("25px");
	  msgid = indexItem.m_sMailFileName;
	  
	  Listcell lc = new Listcell();
	  lc.setValue(msgid);
	  setValue(msgid);

	  lc.setParent(this);
	  
	  boolean bFirstList = false;
	  Page p = this.parentMLB.getPage();
	  if(p != null){
		  String strFirstload = (String) p.getAttribute("tm_firstload");
		  if(strFirstload != null && strFirstload.equals("true"))
			  bFirstList = true;
	  }
	  
	  lc = new Listcell();
	  String text = null;
	  if(indexItem.m_bHasAttach){
		  text = new StringBuffer(String.valueOf(ZKVars.RequestPrefix)).append("img/icon_attach.gif").toString();
	  }
	  if(text != null){
		  lc.setImage(text);
	  }
	  lc.setParent(this);

	  lc = new Listcell();
	  text = null;
	  // A flag of 1 shows the read icon; every other flag value shows unread.
	  if(indexItem.m_iMailFlag == 1)
		  text = new StringBuffer(String.valueOf(ZKVars.RequestPrefix)).append("img/icon_read.gif").toString();
	  else
		  text = new StringBuffer(String.valueOf(ZKVars.RequestPrefix)).append("img/icon_unread.gif").toString();
	  
	  if(text != null){
		  lc.setImage(text);
	  }

	  // Kept so the click handlers can switch this cell to the read icon in place, without
	  // rebuilding the row.
	  lcRead = lc;
	  
	  lc.setParent(this);
	  
	  lc = new Listcell();
	  String abShowName;
	  byte[] bytes = (byte[])null;
	  text = "";
	    
	  String orgSubject = "";
	  String orgEmailAddr = "";
	  abShowName = "";
	  UserAddrBook uab = ms.userinfo.getAddrBook();
	  
	  String strFromTo = "";
	  if (mbtype.equals("send") || mbtype.equals("draft"))
		  strFromTo = indexItem.m_sTo;
      else
    	  strFromTo = indexItem.m_sFrom;
	  // An empty address leaves the address label empty.
	  if (!strFromTo.equals("")) {
		  orgEmailAddr = strFromTo;
		  orgSubject = dorvetix.util.Util.htmlspecialchars(dorvetix.util.Util.htmlspecialchars_equot(orgEmailAddr, false, true), true, true);
		  text = MailCoder.getAddressName(orgEmailAddr);
		  abShowName = null;
		  if(ServerConf.b_WM_ENABLE_TO_FRIENDLY && (mbtype.equals("send")||mbtype.equals("draft"))){
		      abShowName = UserAccountAdmin.getFiendlyName(orgEmailAddr);
		  }else if(ServerConf.b_WM_ENABLE_FROM_FRIENDLY){
		      abShowName = UserAccountAdmin.getFiendlyName(orgEmailAddr);
		  }else{
			  if(uab != null)
		        abShowName = uab.getShowNameFromAB(orgEmailAddr);
		  }
		  if(abShowName == null){
			  if(text == null)
				  abShowName = "";
			  else
				  abShowName = dorvetix.util.Util.getShortShowAddr(text);
		  }
	  }
	  lc.setLabel(abShowName);
	  lc.setParent(this);
	  
	  Listcell lcSubject = new Listcell();
	  lcSubject.setLabel(indexItem.m_sSubject);
	  lcSubject.setParent(this);

	  Listcell lcDate = new Listcell();
	  text = "";
	  int iYear = 1900;
	  int iMonth = 1;
	  int iDate = 1;
      int iHour = 0;
      int iMinute = 0;
      int iSecond = 0;
      // m_dMessageDate must be non-null. getYear counts from 1900 and getMonth from 0, so a month
      // value of 0 becomes 1.
      Date tempDate = indexItem.m_dMessageDate;
      iYear = tempDate.getYear() + 1900;
      iMonth = tempDate.getMonth() + 1;
      iDate = tempDate.getDate();
      iHour = tempDate.getHours();
      iMinute = tempDate.getMinutes();
      iSecond = tempDate.getSeconds();

	  // Separators come from the session resources, while the order stays fixed: year, month, day,
	  // then hours:minutes:seconds.
	  text = new StringBuffer().append(iYear).append(ms.resource.getString("common.year")).
	    append(dorvetix.util.Util.formatDateNum(new StringBuffer().append(iMonth).toString())).
	    append(ms.resource.getString("common.month")).
	    append(dorvetix.util.Util.formatDateNum(new StringBuffer().append(iDate).toString())).
	    append(ms.resource.getString("common.date")).
	    append(" ").
	    append(dorvetix.util.Util.formatDateNum(new StringBuffer().append(iHour).toString())).
	    append(":").
	    append(dorvetix.util.Util.formatDateNum(new StringBuffer().append(iMinute).toString())).
	    append(":").
	    append(dorvetix.util.Util.formatDateNum(new StringBuffer().append(iSecond).toString())).toString();
	    
	  lcDate.setLabel(text);
	  lcDate.setParent(this);
	  
	  lc = new Listcell();
	  text = dorvetix.util.Util.formatbytesString(indexItem.m_lSize);
	  lc.setLabel(text);
	  lc.setParent(this);
	    
		// Marks the row read before loading the message, so the icon changes even if loading
		// fails; errors are printed, not thrown.
		addEventListener("onClick", new EventListener() {
			public void onEvent(Event event) {
				try {
					lcRead.setImage(new StringBuffer(String.valueOf(ZKVars.RequestPrefix)).append("img/icon_read.gif").toString());
					MailListItem mli = (MailListItem)event.getTarget();
					if(mli != null)
					    mli.parentMLB.parentML.msgcontent.fill(mli.msgid);

				} catch (Exception ee) {
					ee.printStackTrace();
				}
			}
		});
	  // Opens the message in its own tab, but only when the list has a main tabbox.
	  this.addEventListener("onDoubleClick", new EventListener() {
		public void onEvent(Event event)
		{
			lcRead.setImage(new StringBuffer(String.valueOf(ZKVars.RequestPrefix)).append("img/icon_read.gif").toString());
		    if(parentMLB.parentML.mtb != null)
		    	parentMLB.parentML.mtb.addMailContentTab(parentMLB.parentML, mbtype, msgid, true);
		}
	  });
	}

}
