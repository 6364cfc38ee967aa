/*
 * Builds a small form for adding one remote gateway condition: a drop-down with the two condition
 * kinds RCPT and RCPTDOMAIN, a required text field, and Save and Close buttons. The creator must
 * set win before the buttons do anything, and may set rgl so the owning list reloads after a save.
 * On Save, the user's stored condition list is loaded, any entry with the same condition and
 * content is replaced, and the list is saved. The window is then detached.
 */
package dorvetix.ui.zk;

import org.zkoss.zk.ui.event.Event;
import org.zkoss.zk.ui.event.EventListener;
import org.zkoss.zul.Button;
import org.zkoss.zul.Column;
import org.zkoss.zul.Columns;
import org.zkoss.zul.Div;
import org.zkoss.zul.Grid;
import org.zkoss.zul.Label;
import org.zkoss.zul.Listbox;
import org.zkoss.zul.Listitem;
import org.zkoss.zul.Row;
import org.zkoss.zul.Rows;
import org.zkoss.zul.Textbox;
import org.zkoss.zul.Toolbar;
import org.zkoss.zul.Window;

import dorvetix.util.GatewayCondition;
import dorvetix.util.GatewayConditionList;
import dorvetix.web.GatewayConditionEdit;
import dorvetix.web.MailSession;

public class RemoteGatewayEdit  extends Div
{
	/**
	 * Supplies the resource strings for every caption and the user identity (uid and domain) that
	 * save uses to load and store the condition list.
	 */
	private MailSession ms = null;

	public RemoteGatewayEdit(MailSession lms)
	{
		ms = lms;
	}
	
	/**
	 * Set by the creator before the window is shown; both button handlers do nothing while it is
	 * null.
	 */
	public Window win = null;
	public Listbox listboxCond = null;
	public Textbox tbCondcontent = null;
	/**
	 * Optional; when set, Save reloads this list before detaching the window.
	 */
	public RemoteGatewayList rgl = null;
	/**
	 * Must run before Save is clicked, because save reads listboxCond and tbCondcontent, which are
	 * created here.
	 */
	public void init( )
	{	
		 Grid grid = new Grid();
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
		 label.setValue(ms.resource.getString("gateway.cond"));
		 label.setWidth("220px");
		 label.setParent(row);	
		 listboxCond = new Listbox();
		
		 // The "select" mold renders a drop-down; when nothing is selected, save falls back to
		 // "RCPT".
		 listboxCond.setMold("select");		
		 listboxCond.setParent(row); 
		 Listitem listitem =  new Listitem();
		 listitem.setValue("RCPT");
		 listitem.setLabel(ms.resource.getString("gateway.cond.RCPT"));
		 listitem.setParent(listboxCond);
		 listitem =  new Listitem();
		 listitem.setValue("RCPTDOMAIN");
		 listitem.setLabel(ms.resource.getString("gateway.cond.RCPTDOMAIN"));
		 listitem.setParent(listboxCond);		
		 
		 row = new Row();
		 row.setParent(rows);		
		 label = new Label();
		 label.setValue(ms.resource.getString("gateway.condcontent"));
		 label.setWidth("220px");
		 label.setParent(row);	
		 tbCondcontent = new Textbox();
		 tbCondcontent.setWidth("220px");
		 tbCondcontent.setParent(row);	
		 // ZK's "no empty" constraint rejects an empty value in this box.
		 tbCondcontent.setConstraint("no empty");
		  	 
		 Toolbar tb = new Toolbar();
		 tb.setMold("panel");
		 tb.setAlign("center");
		 tb.setParent(this);	
		 
		 Button btn = new Button();
		 btn.setLabel(ms.resource.getString("common.save"));
		 btn.addEventListener("onClick", new EventListener()  {
			 		public void onEvent(Event event)
				{
			 		if(win!=null)
			 		{
						// save returns true on every path that reaches its end, so the list
						// refresh and window close follow each completed save.
						if(save())
						{
							if(rgl!=null)
							{
								rgl.refresh();
							}
							win.detach();
						}
					
				}}});
		 btn.setParent(tb);
				 
		 btn = new Button();
		 btn.setLabel(ms.resource.getString("common.close"));
		 btn.addEventListener("onClick", new EventListener()  {
			 		public void onEvent(Event event)
				{
			 		if(win!=null)
					win.detach();
				}});
		 btn.setParent(tb);
	}

	
	/**
	 * Reloads the condition list from storage on each call rather than caching it, so the list
	 * written back reflects the stored state plus this one entry.
	 */
	private boolean save()
	{
		 GatewayConditionList gcl = null;
		 gcl = GatewayConditionEdit.getGatewayConditionList( ms.userinfo.getUid() ,  ms.userinfo.domain);
	
		 String cond = null;
		 Listitem li = null;
		 li = listboxCond.getSelectedItem();
		 if(li!=null)
		 {
			 cond = (String)li.getValue();
		 }
		 else
		 {
			 cond = "RCPT";
		 }
			 
		
		 String condcontent =  tbCondcontent.getValue();
		 // Removing a matching entry and re-adding it keeps at most one entry per condition and
		 // content pair. For example, saving RCPT and x@y twice leaves one entry, moved to the end
		 // of the list.
		 GatewayCondition gc = gcl.findGatewayCondition( cond,  condcontent);
		 if( gc!=null )
		 {
			 gcl.alGatewayCondition.remove(gc) ;
		 }
		 else
		 {
			 gc = new GatewayCondition();
		 }
		 gc.Cond = cond;
		 gc.CondContent =condcontent;
		 gcl.alGatewayCondition.add( gc);
		 gcl.save();
		 return true;
	}


}
