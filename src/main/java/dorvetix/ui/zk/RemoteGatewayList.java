/*
 * Shows the session user's remote gateway conditions in a multi-select listbox with checkmarks,
 * under a menubar for Add, Delete and Refresh. init builds only the widgets, and rows appear once
 * refresh or showRemoteGatewayList runs. Add opens a modal RemoteGatewayEdit wired back to this
 * list so that a save reloads it. Delete asks for confirmation, removes the checked rows by the
 * condition and content stored on each row, saves once, and reloads.
 */
package dorvetix.ui.zk;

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

import dorvetix.util.GatewayCondition;
import dorvetix.util.GatewayConditionList;
import dorvetix.web.GatewayConditionEdit;
import dorvetix.web.MailSession;

public class RemoteGatewayList  extends Div
{
	 private MailSession ms = null;
	
	public RemoteGatewayList(MailSession lms)
	{
		ms = lms;
	}

	public  MainTabbox mtb = null;

	public Listbox listbox = null;
	 /**
	  * Must run before refresh or delete, since both use the listbox created here.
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
				// Each click builds a fresh edit form and window. Setting rge.win lets its buttons
				// close the window, and rge.rgl lets a save reload this list.
				Window win = new Window();
				RemoteGatewayEdit rge = new RemoteGatewayEdit(ms);
				rge.win = win;
				rge.init();
				rge.setParent(win);
				rge.rgl = rgl;
				
				win.setWidth("350px");
				win.setHeight("140px");
				win.setBorder("normal");
				win.setClosable(true);
				win.setTitle( ms.resource.getString("setting.sendmail.SMAIL_GATEWAY_CONDITION") );
				
				// The window is attached to the page of the click before going modal; any
				// exception from doModal is ignored.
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
		 			rgl.delete();
			}});	
		 // miDelete is reassigned here, so after init it refers to the Refresh item rather than
		 // the Delete item.
		 miDelete = new Menuitem();
		 miDelete.setLabel( ms.resource.getString("common.refresh"));
		 miDelete.setParent(menubar);
		 miDelete.addEventListener("onClick", new EventListener()  {
		 		public void onEvent(Event event)
			{
		 			rgl.refresh();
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

		 // Unlabelled narrow column that holds the checkmark; the three widths 5%, 50% and 45% add
		 // up to 100%.
		 Listheader lher =  new Listheader();
		 lher.setWidth("5%");
		 lher.setAlign("center");
		 lher.setParent( lh );

		 lher =  new Listheader();
		 lher.setWidth("50%");
		 lher.setAlign("center");
		 lher.setLabel( ms.resource.getString("gateway.cond") );
		 lher.setParent( lh );

		 lher =  new Listheader();
		 lher.setWidth("45%");
		 lher.setAlign("center");
		 lher.setLabel( ms.resource.getString("gateway.condcontent") );
		 lher.setParent( lh );
	 }
	 
	 /**
	  * Self reference used by the anonymous listeners, where a bare this would mean the listener
	  * object.
	  */
	 RemoteGatewayList rgl = this;
	 Menuitem miAdd = null;
	 Menuitem miDelete = null;
	 
	 public void showRemoteGatewayList()
	 {		
		 // Clearing first keeps repeated refreshes from stacking duplicate rows.
		 listbox.getItems().clear();
		 
		 GatewayConditionList gcl = null;
		 gcl = GatewayConditionEdit.getGatewayConditionList( ms.userinfo.getUid() ,  ms.userinfo.domain);
		 GatewayCondition tempGatewayCondition = null;
		 int iSize = gcl.alGatewayCondition.size();
		 for(int k = 0; k < iSize; k++)
		 {
			 tempGatewayCondition = (GatewayCondition)gcl.alGatewayCondition.get(k);
			 Listitem listitem = new Listitem();
			 listitem.setSclass("row-border item");
			 listitem.setHeight( "25px" );
			 listitem.setParent(listbox);	
			 Listcell lc = new Listcell();
			 // The raw condition and content are kept on the row so that delete can find the
			 // stored entry without parsing the displayed labels.
			 listitem.setAttribute("cond", tempGatewayCondition.Cond );
			 listitem.setAttribute("content", tempGatewayCondition.CondContent);
			 lc.setParent( listitem);		
	
			 lc = new Listcell();
			 lc.setParent( listitem);
			 // The caption key is built as "gateway.cond." plus the condition, e.g. RCPTDOMAIN
			 // gives "gateway.cond.RCPTDOMAIN", the same keys the edit form's drop-down uses.
			 lc.setLabel(ms.resource.getString(new StringBuffer("gateway.cond.").append(tempGatewayCondition.Cond).toString()));
			
			 lc = new Listcell();
			 lc.setParent( listitem);
			 lc.setLabel(tempGatewayCondition.CondContent);
		
		 }
	 }
	 
	 public void refresh()
	 {
		 showRemoteGatewayList();
	 }
	 
	 public void delete()
	 {
		 // The selection is read before the confirmation prompt, and the iterator is consumed only
		 // after the user confirms.
		 Set  selected   =   listbox.getSelectedItems();		 	 
		 Iterator it   =  selected.iterator();
		 int iSize = selected.size();
		 if( iSize == 0)
		 {
			 return;
		 }
		 
		 int iRet = 0;
		 try
		 {
			iRet = Messagebox.show("要删除所选中继，你确认吗?", 
							"操作提示", Messagebox.OK|Messagebox.CANCEL,
							"z-msgbox z-msgbox-question");
		 }
		 catch(Exception e)
		 {
			 
		 }
		 
		 // Only OK counts as confirmation; any other value, including 0 when the prompt throws,
		 // cancels.
		 if(iRet == Messagebox.OK)
		 {

		 }
		 else
		 {
			 return;
		 }

			
		 Listitem li = null;
		 GatewayConditionList gcl = null;
		 gcl = GatewayConditionEdit.getGatewayConditionList( ms.userinfo.getUid() ,  ms.userinfo.domain);
		 // Each checked row is removed by its stored condition and content pair, then the list is
		 // saved once and the view reloaded.
		 if( gcl != null)
		 {
			 while(it.hasNext()) 
			 {
				 li = (Listitem)it.next();
				 String cond = (String)li.getAttribute("cond");
				 String content = (String)li.getAttribute("content");
				 gcl.delGatewayCondition( cond, content );				 		 			 	
			 }	
			 gcl.save();
			 refresh();	 
		 }
	 }
}
