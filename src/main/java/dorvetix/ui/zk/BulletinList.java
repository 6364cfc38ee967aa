/*
 * Shows the bulletins for the user's domain in a multi-select listbox with attachment, subject,
 * type and date columns, plus a Refresh menu item that reloads it. init builds the menubar and
 * headers and must run before showBulletinList, which clears the rows and fills them again. Each
 * row carries the bulletin id as its value. A plain click shows that bulletin in the BulletinView
 * bv, and ZKVars.ClickEvent opens it in a tab of the MainTabbox mtb, so the caller must set both
 * fields first.
 */
package dorvetix.ui.zk;

import java.util.ArrayList;
import java.util.Date;

import org.zkoss.zk.ui.event.Event;
import org.zkoss.zk.ui.event.EventListener;
import org.zkoss.zul.Div;
import org.zkoss.zul.Listbox;
import org.zkoss.zul.Listcell;
import org.zkoss.zul.Listhead;
import org.zkoss.zul.Listheader;
import org.zkoss.zul.Listitem;
import org.zkoss.zul.Menubar;
import org.zkoss.zul.Menuitem;

import dorvetix.bulletin.BulletinItem;
import dorvetix.bulletin.BulletinUtil;
import dorvetix.util.Util;
import dorvetix.web.MailSession;

public class BulletinList extends Div {
	private MailSession ms=null;
	public BulletinList(MailSession argms)
	{
		this.ms=argms;
	}
	public MainTabbox mtb	=	null;
	public Listbox listbox	=	null;
	public	BulletinView bv=	null;
	/**
	 * Id of the first row shown. It is only set while still null, so later refreshes keep the
	 * value from the first load.
	 */
	public	String firstid=	null;
	public void init()
	{
		Menubar menubar=new Menubar();
		menubar.setParent(this);
		Menuitem mi=null;
		mi=new Menuitem();
		mi.setLabel(ms.resource.getString("common.refresh"));
		mi.setParent(menubar);
		mi.addEventListener("onClick", new EventListener(){
			public void onEvent(Event event)
			{
				showBulletinList();
			}
		});
		this.listbox = new Listbox();
		this.listbox.setMultiple(true);
		this.listbox.setCheckmark(true);
		this.listbox.setFixedLayout(true);
		this.listbox.setStyle("background:white;");
		this.listbox.setParent(this);
		Listhead lh = new Listhead();
		lh.setSizable(true);
		lh.setParent(listbox);
		// This first header has no label and sits above each row's id cell; the five headers
		// together take 80% of the width (5+5+30+20+20).
		Listheader lher = new Listheader();
		lher.setWidth("5%");
			lher.setAlign("center");
			lher.setParent(lh);
			lher = new Listheader();
			lher.setWidth("5%");
			lher.setAlign("center");
			lher.setLabel(ms.resource.getString("mail.attachment"));
			lher.setParent(lh);
			lher = new Listheader();
			lher.setWidth("30%");
			lher.setAlign("left");
			lher.setLabel(ms.resource.getString("mail.subject"));
			lher.setParent(lh);
			lher = new Listheader();
			lher.setWidth("20%");
			lher.setAlign("center");
			lher.setLabel(ms.resource.getString("bulletin.type"));
			lher.setParent(lh);
			lher = new Listheader();
			lher.setWidth("20%");
			lher.setAlign("center");
			lher.setLabel(ms.resource.getString("mail.date"));
			lher.setParent(lh);			
	}

	public void showBulletinList()
	{
		this.listbox.getItems().clear();
		ArrayList	alBulletinItem=null;
		// Fetches the list for the user's domain with 0 and -1 as the range arguments. A null
		// result leaves the listbox empty, because it was cleared just above.
		alBulletinItem = BulletinUtil.getBulletinlist(ms.userinfo.domain, 0, -1);
		if(alBulletinItem!=null)
		{	
				int iSize = alBulletinItem.size();
				boolean	bAttach = false;
				BulletinItem bi=null;
				Listitem listitem	=	null;
				Listcell  lc		=	null;
				String    tempId    =	null;
				String    strTemp6  =	null;
				for(int k=0;k<iSize;k++)
				{
					bi=(BulletinItem)alBulletinItem.get(k);
					listitem = new Listitem();
					listitem.setSclass("row-border item");
					listitem.setHeight("25px");
					listitem.setParent(listbox);
					lc=new Listcell();
					// The id is stored both on the first cell and on the item; the click listeners
					// read it back from the item.
					tempId = bi.id;
					lc.setValue(tempId);
					listitem.setValue(tempId);
					lc.setParent(listitem);
					if(firstid == null)
						firstid=tempId;
					
					lc=new Listcell();
					strTemp6=null;
					// Only attach equal to 1 shows the attachment icon; any other value leaves the
					// cell without an image.
					if(bi.attach == 1)
					{
						strTemp6 =  new StringBuffer(String.valueOf(ZKVars.RequestPrefix)).append("img/icon_attach.gif").toString();
					}
					if(strTemp6!=null)
						lc.setImage(strTemp6);
					lc.setParent(listitem);
					lc=new Listcell();
					lc.setLabel(bi.subject);
					lc.setParent(listitem);			
					
					lc=new Listcell();
					// Bulletins of Type_Domain get the domain title; every other type is labelled
					// public.
					if(bi.iType==BulletinItem.Type_Domain)
						strTemp6= ms.resource.getString("bulletin.title.domain");
					else
						strTemp6= ms.resource.getString("bulletin.title.public");
					lc.setLabel(strTemp6);
					lc.setParent(listitem);		
					lc=new Listcell();
					
					strTemp6="";

					int iYear = 1900;
					int iMonth = 1;
					int iDate= 1;
					int iHour=0;
					int iMinute=0;
					int iSecond=0;
					Date tempDate=bi.sendtime;
					// Date counts years from 1900 and months from zero, so both are shifted. Each
					// part then goes through Util.formatDateNum with localized year, month and day
					// suffixes.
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
					
					lc.setLabel(strTemp6);
					lc.setParent(listitem);
					listitem.addEventListener("onClick", new EventListener(){
						public void onEvent(Event event)
						{
							try
							{
								// The target is the clicked row, whose value is the bulletin id
								// passed to the viewer; any failure is only printed.
								Listitem bli=(Listitem)event.getTarget();
								
								if(bli!=null)
								{
									bv.fill((String)bli.getValue());
								}
							}catch(Exception ee){ee.printStackTrace();}
						}
					});
					listitem.addEventListener(ZKVars.ClickEvent, new EventListener(){
						public void onEvent(Event event)
						{
							Listitem bli=(Listitem)event.getTarget();
							
							if(bli!=null)
							{
								mtb.addBulletinviewTab((String)bli.getValue(),true);
							}
						}
					});
				}
		}
	}

}
