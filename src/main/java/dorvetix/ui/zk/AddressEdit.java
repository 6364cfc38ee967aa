/*
 * Builds a form for entering a new personal address-book entry and saves it into the user's
 * personal list. The caller sets win, strFolderid, strFoldername and optionally strSetName and
 * strSetAddress before calling init, because init reads them once to fill the folder caption and
 * prefill the name and email boxes. save builds an Address from the textboxes, adds it under
 * strFolderid, saves the list and hands it to the session's address book. The Save button
 * refreshes addresslist and detaches win only when save returns true.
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
import org.zkoss.zul.Row;
import org.zkoss.zul.Rows;
import org.zkoss.zul.Textbox;
import org.zkoss.zul.Toolbar;
import org.zkoss.zul.Window;

import dorvetix.addressbook.Address;
import dorvetix.web.MailSession;

public class AddressEdit extends Div 
{
	private MailSession ms=null;
	
	public AddressEdit(MailSession ms)
	{
		this.ms=ms;
	}
	
	/**
	 * Window holding this form; while it is null, both buttons do nothing.
	 */
	public Window win=null;
	public String strFolderid=null;
	public String strFoldername=null;
	/**
	 * Optional prefill values for the name and email boxes, read only during init; changing them
	 * later has no effect on the form.
	 */
	public String strSetName=null;
	public String strSetAddress=null;
	
	Textbox tbName=null;
	Textbox tbEmail=null;
	Textbox tbJid=null;
	Textbox tbFirst_name=null;
	Textbox tbLast_name=null;
	Textbox tbMobile=null;
	Textbox tbTelephone=null;
	Textbox tbPostalcode=null;
	Textbox tbCountry=null;
	Textbox tbState_province=null;
	Textbox tbCity=null;
	Textbox tbOrganization=null;
	Textbox tbDepartment=null;
	Textbox tbEmployment=null;
	Textbox tbAddress=null;
	
	public AddressTree addresstree=null;
	/**
	 * List view refreshed after a successful save; it may stay null, in which case no refresh
	 * happens.
	 */
	public AddressList addresslist=null;
	
	public void init()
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
		label.setValue(ms.resource.getString("addressbook.curfolder"));
		label.setWidth("220px");
		label.setParent(row);
		label = new Label();
		label.setValue(strFoldername);
		label.setParent(row);
		
		row=new Row();
		row.setParent(rows);
		label = new Label();
		label.setValue(ms.resource.getString("addressbook.name"));
		label.setWidth("220px");
		label.setParent(row);
		tbName=new Textbox();
		tbName.setWidth("220px");
		tbName.setParent(row);
		// The "no empty" constraint has ZK flag an empty name as invalid input.
		tbName.setConstraint("no empty");
		if(strSetName!=null)
		{
			tbName.setValue(strSetName);
		}
		
		row=new Row();
		row.setParent(rows);
		label = new Label();
		label.setValue(ms.resource.getString("addressbook.email"));
		label.setWidth("220px");
		label.setParent(row);
		tbEmail=new Textbox();
		tbEmail.setWidth("220px");
		tbEmail.setRows(3);
		tbEmail.setParent(row);
		// Email is required in the same way as the name.
		tbEmail.setConstraint("no empty");
		if(strSetAddress!=null)
		{
			tbEmail.setValue(strSetAddress);
		}
		
		row=new Row();
		row.setParent(rows);
		label = new Label();
		label.setValue(ms.resource.getString("addressbook.jid"));
		label.setWidth("220px");
		label.setParent(row);
		tbJid=new Textbox();
		tbJid.setWidth("220px");
		tbJid.setParent(row);
		
		row=new Row();
		row.setParent(rows);
		label = new Label();
		label.setValue(ms.resource.getString("addressbook.firstname"));
		label.setWidth("220px");
		label.setParent(row);
		tbFirst_name=new Textbox();
		tbFirst_name.setWidth("220px");
		tbFirst_name.setParent(row);
		
		row=new Row();
		row.setParent(rows);
		label = new Label();
		label.setValue(ms.resource.getString("addressbook.lastname"));
		label.setWidth("220px");
		label.setParent(row);
		tbLast_name=new Textbox();
		tbLast_name.setWidth("220px");
		tbLast_name.setParent(row);
		
		row=new Row();
		row.setParent(rows);
		label = new Label();
		label.setValue(ms.resource.getString("profile.mobile"));
		label.setWidth("220px");
		label.setParent(row);
		tbMobile=new Textbox();
		tbMobile.setWidth("220px");
		tbMobile.setParent(row);
		
		row=new Row();
		row.setParent(rows);
		label = new Label();
		label.setValue(ms.resource.getString("profile.tel"));
		label.setWidth("220px");
		label.setParent(row);
		tbTelephone=new Textbox();
		tbTelephone.setWidth("220px");
		tbTelephone.setParent(row);
		
		row=new Row();
		row.setParent(rows);
		label = new Label();
		label.setValue(ms.resource.getString("profile.postcode"));
		label.setWidth("220px");
		label.setParent(row);
		tbPostalcode=new Textbox();
		tbPostalcode.setWidth("220px");
		tbPostalcode.setParent(row);
		
		row=new Row();
		row.setParent(rows);
		label = new Label();
		label.setValue(ms.resource.getString("profile.contury"));
		label.setWidth("220px");
		label.setParent(row);
		tbCountry=new Textbox();
		tbCountry.setWidth("220px");
		tbCountry.setParent(row);
		
		row=new Row();
		row.setParent(rows);
		label = new Label();
		label.setValue(ms.resource.getString("profile.province"));
		label.setWidth("220px");
		label.setParent(row);
		tbState_province=new Textbox();
		tbState_province.setWidth("220px");
		tbState_province.setParent(row);
		
		row=new Row();
		row.setParent(rows);
		label = new Label();
		label.setValue(ms.resource.getString("profile.city"));
		label.setWidth("220px");
		label.setParent(row);
		tbCity=new Textbox();
		tbCity.setWidth("220px");
		tbCity.setParent(row);
		
		row=new Row();
		row.setParent(rows);
		label = new Label();
		label.setValue(ms.resource.getString("profile.unit"));
		label.setWidth("220px");
		label.setParent(row);
		tbOrganization=new Textbox();
		tbOrganization.setWidth("220px");
		tbOrganization.setParent(row);
		
		row=new Row();
		row.setParent(rows);
		label = new Label();
		label.setValue(ms.resource.getString("profile.department"));
		label.setWidth("220px");
		label.setParent(row);
		tbDepartment=new Textbox();
		tbDepartment.setWidth("220px");
		tbDepartment.setParent(row);
		
		row=new Row();
		row.setParent(rows);
		label = new Label();
		label.setValue(ms.resource.getString("profile.position"));
		label.setWidth("220px");
		label.setParent(row);
		tbEmployment=new Textbox();
		tbEmployment.setWidth("220px");
		tbEmployment.setParent(row);
		
		row=new Row();
		row.setParent(rows);
		label = new Label();
		label.setValue(ms.resource.getString("profile.address"));
		label.setWidth("220px");
		label.setParent(row);
		tbAddress=new Textbox();
		tbAddress.setWidth("220px");
		tbAddress.setParent(row);
		tbAddress.setRows(3);
		
		// Save and Close sit in a centered panel toolbar below the grid.
		Toolbar tb = new Toolbar();
		tb.setMold("panel");
		tb.setAlign("center");
		tb.setParent(this);
		Button btn = new Button();
		btn.setLabel(ms.resource.getString("common.save"));
		btn.addEventListener("onClick", new EventListener() 
		{
			public void onEvent(Event event)
			{
				// Without a window nothing is saved. When save returns false, the window stays
				// open with the user's input intact.
				if(win!=null)
				{
					if(save())
					{
						if(addresslist!=null)
						{
							addresslist.refresh();
						}
						win.detach();
					}
				}
			}
		});
		btn.setParent(tb);
		
		btn = new Button();
		btn.setLabel(ms.resource.getString("common.close"));
		btn.addEventListener("onClick", new EventListener() 
		{
			public void onEvent(Event event)
			{
				if(win!=null)
				{
					win.detach();
				}
			}
		});
		btn.setParent(tb);
	}
	
	public boolean save()
	{
		// A new personal list is built for the user's domain and uid through init, and the entry
		// is added to that list rather than to the session's own list object.
		dorvetix.addressbook.AddressList addrlist=null;
		addrlist=new dorvetix.addressbook.AddressList();
		addrlist.init(ms.userinfo.domain,ms.userinfo.getUid(),"personal");
		
		String strAddressid="";
		
		// If the lookup finds an entry for this id in the target folder, nothing is added and save
		// returns false.
		Address addr=addrlist.findAddress_idid(strAddressid, strFolderid);
		if(addr!=null)
		{
			return false;
		}
		
		addr=new Address();
		// The entry is marked personal to match the list it joins.
		addr.m_foldertype="personal";
		
		addr.Name=tbName.getValue();
		addr.EmailAddress=tbEmail.getValue();
		addr.Jid=tbJid.getValue();
		addr.First_name=tbFirst_name.getValue();
		addr.Last_name=tbLast_name.getValue();
		addr.Mobile=tbMobile.getValue();
		addr.Telephone=tbTelephone.getValue();
		addr.Postalcode=tbPostalcode.getValue();
		addr.Country=tbCountry.getValue();
		addr.State_province=tbState_province.getValue();
		addr.City=tbCity.getValue();
		addr.Organization=tbOrganization.getValue();
		addr.Department=tbDepartment.getValue();
		addr.Employment=tbEmployment.getValue();
		addr.Address=tbAddress.getValue();
		
		// The id from createId is set after all fields are copied and before the entry is added to
		// the folder.
		addr.m_id=dorvetix.addressbook.AddressList.createId();
		
		addrlist.addAddress_id(addr, strFolderid);

		// save runs before the list is handed to the session. If it throws, the exception skips
		// the assignment, and the session keeps its previous list.
		addrlist.save();
		// the session's address book (the lists and the address selector read it) takes the saved list
		ms.userinfo.getAddrBook().m_PersonalAddress = addrlist;
		return	true;
	}
}
