/*
 * Opens the address list for one address folder on double-click, in up to two places. When the
 * tree belongs to a main tab box, it asks that box to add an address list tab for the stored book
 * type and folder. When the tree sits inside an address selector, it switches that selector's list
 * to a folder caption and fills it with the folder's entries.
 */
package dorvetix.ui.zk.event;

import org.zkoss.zk.ui.event.Event;
import org.zkoss.zk.ui.event.EventListener;

import dorvetix.ui.zk.AddressTree;
import dorvetix.web.MailSession;

public class AddressTreeDblClickEvent implements EventListener{

	private MailSession ms = null;
	public String addrtype = null;
	public String folderid = null;
	public AddressTree addresstree = null;
	public AddressTreeDblClickEvent(MailSession ms, AddressTree at, String addrtype, String folderid)
	{
		this.ms = ms;
		this.addrtype = addrtype;
		this.folderid = folderid;
		this.addresstree = at;
	}

	public void onEvent(Event arg0)
	{
		if (addresstree.mtb != null) addresstree.mtb.addAddressListTab(addrtype,folderid, true);
		if (addresstree.addressselect != null){
			addresstree.addressselect.addresslist.setOrgListCaption(false);
			addresstree.addressselect.addresslist.showAddressList(addrtype, folderid,false, false, "", "","","");
		}
	}
}
