/*
 * Opens the organization list for the stored enterprise and department ids, in up to two places.
 * When the tree has a main tab box, it asks that box to add an organization list tab. When the
 * tree sits inside an address selector, it switches that selector's address list to its
 * organization caption and then fills it for the same ids.
 */
package dorvetix.ui.zk.event;

import org.zkoss.zk.ui.event.Event;
import org.zkoss.zk.ui.event.EventListener;

import dorvetix.ui.zk.OrganizationTree;
import dorvetix.web.MailSession;

public class OrganizationTreeDblClickEvent implements EventListener{

	private MailSession ms = null;
	public String enterpriseid = null;
	public String departmentid = null;
	public OrganizationTree orgtree = null;
	public OrganizationTreeDblClickEvent(MailSession ms,  OrganizationTree ot, String enterpriseid, String departmentid)
	{
		this.ms = ms;
		this.enterpriseid = enterpriseid;
		this.departmentid = departmentid;
		this.orgtree = ot;
	}

	public void onEvent(Event arg0)
	{
		if (orgtree.mtb != null) orgtree.mtb.addOrgListTab(this.enterpriseid,departmentid, true);
		if (orgtree.addressselect != null){
			orgtree.addressselect.addresslist.setOrgListCaption(true);
			orgtree.addressselect.addresslist.showOrgList(this.enterpriseid, this.departmentid);
		}
	}
}
