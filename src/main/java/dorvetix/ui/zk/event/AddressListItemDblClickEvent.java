/*
 * Opens a modal detail window for one address when an address list entry is double-clicked. The
 * constructor stores the session, the book type, the folder id and the address id. onEvent picks
 * the matching address list from the user's address book and looks up the folder and the address
 * by those ids. It hands both to an AddressDetail placed in a closable 300 by 400 pixel window,
 * titled with the folder's full name.
 */
package dorvetix.ui.zk.event;

import org.zkoss.zk.ui.event.Event;
import org.zkoss.zk.ui.event.EventListener;
import org.zkoss.zul.Window;

import dorvetix.addressbook.Address;
import dorvetix.addressbook.AddressFolder;
import dorvetix.addressbook.AddressList;
import dorvetix.ui.zk.AddressDetail;
import dorvetix.ui.zk.MainTabbox;
import dorvetix.util.UserAddrBook;
import dorvetix.web.MailSession;

public class AddressListItemDblClickEvent implements EventListener{

	private MailSession ms = null;
	public String addressid = null;
	public String addrtype = null;
	public String folderid = null;
	public MainTabbox mtb = null;
	public AddressListItemDblClickEvent(MailSession ms, String addrtype, String folderid, String addressid)
	{
		this.ms = ms;
		this.addressid = addressid;
		this.mtb = mtb;
		this.addrtype = addrtype;
		this.folderid = folderid;
	}

	public void onEvent(Event arg0)
	{
		UserAddrBook uab = ms.userinfo.getAddrBook();
		AddressList al = null;
		String selfoldertype_s = "";
		// Any addrtype other than "public" or "domain" reads the personal book, so an unknown type
		// falls through to it; addrtype must not be null.
		if (addrtype.equals("public")){
			al = uab.m_PublicAddress;
		}
		else if (addrtype.equals("domain")){
			al = uab.m_DomainAddress;
		}
		else{
			al = uab.m_PersonalAddress;
		}
		
		String selfoldername_s = "";
		AddressFolder af = al.findAddressFolder_id(folderid);
		// When the folder id is not found, the title stays empty and showAddress receives a null
		// folder.
		if (af != null) selfoldername_s = af.getFullName();
		Address addr = al.findAddress_id(addressid);
		
		Window win = new Window();
		AddressDetail address = new AddressDetail(ms);
		address.init();
		address.showAddress(af, addr);
		address.setParent(win);
		win.setWidth("300px");
		win.setHeight("400px");
		win.setBorder("normal");
		win.setClosable(true);
		win.setTitle(selfoldername_s);
		
		win.setPage(arg0.getPage());
		try
		{
			win.doModal();	
		}catch (Exception e) {
			
		}
	}
}
