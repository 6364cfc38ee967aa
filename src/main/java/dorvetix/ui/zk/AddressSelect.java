/*
 * A window for picking addresses. A left pane stacks public, domain and personal address trees and
 * an organization tree. The right pane splits into a browse list, which starts on the personal
 * book, above a selection list. Each tree gets a back-reference to this window, and the browse
 * list holds a reference to the selection list. OK sets bOkReturn, calls setSelect on the
 * selection list and detaches; Cancel only detaches.
 */
package dorvetix.ui.zk;

import org.zkoss.zk.ui.event.Event;
import org.zkoss.zk.ui.event.EventListener;
import org.zkoss.zk.ui.ext.AfterCompose;
import org.zkoss.zkex.zul.Borderlayout;
import org.zkoss.zkex.zul.Center;
import org.zkoss.zkex.zul.North;
import org.zkoss.zkex.zul.West;
import org.zkoss.zul.Div;
import org.zkoss.zul.Menubar;
import org.zkoss.zul.Menuitem;
import org.zkoss.zul.Window;

import dorvetix.web.MailSession;

public class AddressSelect extends Window implements AfterCompose 
{
	public void afterCompose()
	{
	}
	
	private MailSession ms=null;
	public MainTabbox mtb=null;
	
	public AddressList addresslist=null;
	public AddressList selectaddresslist=null;
	
	public AddressTree addrtreePublic=null;
	public AddressTree addrtreeDomain=null;
	public AddressTree addrtreePersonal=null;
	public OrganizationTree orgtree=null;
	
	public AddressSelect(MailSession ms)
	{
		this.ms=ms;
	}
	
	/**
	 * Self reference used inside the anonymous listeners, where this would refer to the listener
	 * instead of the window.
	 */
	private AddressSelect addressselect=this;
	
	/**
	 * Stays false unless OK is clicked, so the caller can tell OK apart from Cancel or closing the
	 * window.
	 */
	public boolean bOkReturn=false;
	
	public void init()
	{
		Menubar menubar=new Menubar();
		menubar.setParent(this);
		Menuitem mi=null;
		mi=new Menuitem();
		mi.setLabel(ms.resource.getString("common.ok"));
		mi.setParent(menubar);
		mi.addEventListener("onClick", new EventListener() 
		{
			public void onEvent(Event event)
			{
				// The flag is set and the selection applied before detaching, so both are in place
				// once the window leaves the page.
				addressselect.bOkReturn=true;
				selectaddresslist.setSelect();
				addressselect.detach();
			}
		});
		mi=new Menuitem();
		mi.setLabel(ms.resource.getString("common.cancel"));
		mi.setParent(menubar);
		mi.addEventListener("onClick", new EventListener() 
		{
			public void onEvent(Event event)
			{
				addressselect.detach();
			}
		});
		
		Borderlayout bl = new Borderlayout();
		
		bl.setParent(this);
		
		West w=new West();
		w.setSize("200px");
		w.setFlex(true);
		w.setAutoscroll(true);
		w.setBorder("normal");
		w.setParent(bl);

		Div div=new Div();
		div.setParent(w);
		
		// Each tree is attached and initialized first, then given its link back to this window.
		addrtreePublic = new AddressTree(ms,"public");
		addrtreePublic.setParent(div);
		addrtreePublic.init();
		addrtreePublic.addressselect=this;
		addrtreeDomain= new AddressTree(ms,"domain");
		addrtreeDomain.setParent(div);
		addrtreeDomain.init();
		addrtreeDomain.addressselect=this;
		addrtreePersonal= new AddressTree(ms,"personal");
		addrtreePersonal.setParent(div);
		addrtreePersonal.init();
		addrtreePersonal.addressselect=this;
		orgtree= new OrganizationTree(ms);
		orgtree.setParent(div);
		orgtree.init();
		orgtree.addressselect=this;
		
		Center tc=new Center();
		tc.setFlex(true);
		tc.setAutoscroll(true);
		tc.setBorder("normal");
		tc.setParent(bl);
		Borderlayout sbl=new Borderlayout();
		sbl.setParent(tc);
		North n=new North();
		n.setSize("50%");
		n.setSplittable(true);
		n.setAutoscroll(true);
		n.setParent(sbl);
		
		div=new Div();
		div.setParent(n);
		addresslist=new AddressList(ms);
		addresslist.setParent(div);
		// Both lists run in select mode; only the lower list also sets bSelectbox.
		addresslist.bSelect=true;
		addresslist.init();
		addresslist.showAddressList("personal","",false,false,"","","","");
		
		Center c=new Center();
		c.setFlex(true);
		c.setAutoscroll(true);
		c.setBorder("normal");
		c.setParent(sbl);
		
		div=new Div();
		div.setParent(c);
		selectaddresslist=new AddressList(ms);
		selectaddresslist.setParent(div);
		selectaddresslist.bSelect=true;
		selectaddresslist.bSelectbox=true;
		// This link is the only connection between the browse list and the selection list, and it
		// is set before the selection list is initialized.
		addresslist.addresslistSelect=selectaddresslist;
		selectaddresslist.init();
	}
}
