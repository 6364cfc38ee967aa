/*
 * Shows the session user's personal whitelist in a multi-select listbox with value and type
 * columns, under a menubar for Add, Delete and Refresh. Each reload builds a BWAddressList for
 * "whitelist" in the personal scope of the user's domain and uid. It turns each entry into a
 * displayed value and type caption according to its addrtype, and tags each row with an id of the
 * form type:value. Delete gathers those ids from the checked rows and, after confirmation, passes
 * them to BWAddressList.delete and then reloads.
 */
package dorvetix.ui.zk;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Set;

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
import org.zkoss.zul.Messagebox;
import org.zkoss.zul.Window;

import dorvetix.util.BWAddress;
import dorvetix.util.BWAddressList;
import dorvetix.web.MailSession;

public class WhiteList  extends Div
{
	 private MailSession ms = null;
	
	public WhiteList(MailSession lms)
	{
		ms = lms;
	}

	public  MainTabbox mtb = null;
	public Listbox listbox = null;
	 /**
	  * Builds only the widgets; refresh or showWhiteList must run to load rows, and both need the
	  * listbox created here.
	  */
	 public void init( )
	 {
		 Menubar menubar = new Menubar();
		 menubar.setParent(this);

		 Menuitem mi = null;
		 
		 miAdd = new Menuitem();
		 miAdd.setLabel( ms.resource.getString("common.add"));
		 miAdd.setParent(menubar);
		 miAdd.addEventListener("onClick", new EventListener()  {
		 		public void onEvent(Event event)
			{
				// Each click builds a fresh WhiteListEdit in a 350 by 200 pixel modal window.
				// Setting win lets its buttons close the window, and wl lets it reach this list.
				Window win = new Window();
				WhiteListEdit wle = new WhiteListEdit(ms);
				wle.win = win;
				wle.init();
				wle.setParent(win);
				wle.wl = wl;
				
				win.setWidth("350px");
				win.setHeight("200px");
				win.setBorder("normal");
				win.setClosable(true);
				win.setTitle( ms.resource.getString("menu.whitelist") );
				
				win.setPage(event.getPage());
				try
				{
					win.doModal();
				}
				catch(Exception e)
				{
					
				}
				
			}});	
		 miDelete = new Menuitem();
		 miDelete.setLabel( ms.resource.getString("common.delete"));
		 miDelete.setParent(menubar);
		 miDelete.addEventListener("onClick", new EventListener()  {
		 		public void onEvent(Event event)
			{
			 	// wl is initialised to this, so the delete runs whenever the item is clicked.
			 	if( wl != null)
			 	{
			 		wl.delete();
			 		
			 	}
				
			}});	
		 // miDelete is reassigned here, so after init it refers to the Refresh item.
		 miDelete = new Menuitem();
		 miDelete.setLabel( ms.resource.getString("common.refresh"));
		 miDelete.setParent(menubar);
		 miDelete.addEventListener("onClick", new EventListener()  {
		 		public void onEvent(Event event)
			{
			 		wl.refresh();
				
			}});	

		 listbox = new Listbox();
		 listbox.setMultiple(true);
		 listbox.setCheckmark(true);
		 listbox.setFixedLayout(true);
		 listbox.setStyle("background:white;");
		 listbox.setParent(this);

		 Listhead lh = new  Listhead();
		 lh.setSizable(true);
		 lh.setParent( listbox );

		 Listheader lher =  new Listheader();
		 lher.setWidth("5%");
		 lher.setAlign("center");
		 lher.setParent( lh );

		 lher =  new Listheader();
		 lher.setWidth("50%");
		 lher.setAlign("center");
		 lher.setLabel( ms.resource.getString("blacklist.content") );
		 lher.setParent( lh );

		 lher =  new Listheader();
		 lher.setWidth("45%");
		 lher.setAlign("center");
		 lher.setLabel( ms.resource.getString("blacklist.type") );
		 lher.setParent( lh );
	 }
	 
	 WhiteList  wl = this;
	 Menuitem miAdd = null;
	 Menuitem miDelete = null;
	 
	 public void showWhiteList()
	 {		
		 listbox.getItems().clear();
		 // A new list object is built and loaded on every call, so the rows always come from
		 // storage.
		 BWAddressList bwl = new BWAddressList("whitelist");
		 bwl.init( "personal", ms.userinfo.domain, ms.userinfo.getUid() );
		 BWAddress addr = null;
		
		 int iSize = bwl.alBWList.size();
		 // Declared outside the loop, so an entry whose addrtype matches none of the four branches
		 // reuses the previous row's value and type (empty strings for the first row).
		 String strValue = "";
		 String strType = "";
		 for(int k = 0; k < iSize; k++)
		 {
			addr = (BWAddress)bwl.alBWList.get(k);
			if( addr.addrtype.equals("ip"))
			{
				strValue = addr.ip;
				strType = ms.resource.getString("blacklist.ip");
			}
			else if( addr.addrtype.equals("address"))
			{
				strValue = addr.address;
				strType = ms.resource.getString("blacklist.email");
			}
			else if( addr.addrtype.equals("domain"))
			{
				strValue = addr.domain;
				strType = ms.resource.getString("blacklist.domain");
			}
			else if( addr.addrtype.equals("network"))
			{
				// A network entry is shown as its IP and netmask joined by a colon; String.valueOf
				// turns the IP into text whatever its type.
				strValue = new StringBuffer(String.valueOf(addr.network_ip)).append(":").append(addr.network_netmask).toString();
				strType = ms.resource.getString("blacklist.network");
			}
			
			 Listitem listitem = new Listitem();
			 listitem.setSclass("row-border item");
			 listitem.setHeight( "25px" );
			 listitem.setParent(listbox);	

			 Listcell lc = new Listcell();
			 // This id is what delete sends to storage, e.g. a domain entry example.com gets
			 // "domain:example.com".
			 listitem.setAttribute("listid", new StringBuffer(String.valueOf(addr.addrtype)).append(":").append(strValue).toString()  );
			 lc.setParent( listitem);		
	
			 lc = new Listcell();
			 lc.setParent( listitem);
			 lc.setLabel( strValue );
			
			 lc = new Listcell();
			 lc.setParent( listitem);
			 lc.setLabel( strType );
		 }
	 }
	 
	 public void refresh()
	 {
		 showWhiteList();
	 }
	 
	 public void delete()
	 {
		 Set  selected   =   listbox.getSelectedItems();		 	 
		 // The selection is read before the confirmation prompt, and the iterator is used only
		 // after OK.
		 Iterator it   =  selected.iterator();
		 int iSize = selected.size();
		 if( iSize == 0)
		 {
			 return;
		 }
		 
		 int iRet = 0;
		 try
		 {
			iRet = Messagebox.show("要删除所选白名单，你确认吗?", 
							"操作提示", Messagebox.OK|Messagebox.CANCEL,
							"z-msgbox z-msgbox-question");
		 }
		 catch(Exception e)
		 {
			 
		 }
		 
		 // Any answer other than OK ends the delete, and so does the 0 left in iRet when the
		 // prompt throws.
		 if(iRet == Messagebox.OK)
		 {

		 }
		 else
		 {
			 return;
		 }

			
		 Listitem li = null;
		 BWAddressList bwl = new BWAddressList("whitelist");
		 bwl.init( "personal", ms.userinfo.domain, ms.userinfo.getUid() );	 
		 if( bwl != null)
		 {
			 // The ids are gathered into a list first and then copied into the String array that
			 // BWAddressList.delete takes.
			 ArrayList al = new ArrayList();
			 while(it.hasNext()) 
			 {
				 li = (Listitem)it.next();
				 String listid = (String)li.getAttribute("listid");
				 al.add(listid);			 		 			 	
			 }	
			 iSize = al.size();
			 // Storage is called only when at least one id was collected, while the reload below
			 // runs in either case.
			 if( iSize > 0 )
			 {
				 String[] ids = new String[iSize];
				 for(int i=0; i < iSize; i++)
				 {
					 ids[i] = (String)al.get(i);
				 }
				 bwl.delete(ids);
			 }
			 
			 refresh();
		 }
	 }
	 
}
