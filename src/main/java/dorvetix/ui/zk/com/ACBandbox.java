/*
 * Turns a bandbox into a recipient autocomplete: while the user types, the part after the last
 * separator is searched in the address book and the matches fill a listbox in the dropdown.
 * Picking a match, or pressing Enter to take the first one, replaces that part and keeps
 * everything up to the separator. All three listeners share strLastValue, so the splice works on
 * the typed text rather than on a value changed by selection.
 */
package dorvetix.ui.zk.com;

import org.zkoss.zk.ui.event.Event;
import org.zkoss.zk.ui.event.EventListener;
import org.zkoss.zk.ui.event.InputEvent;
import org.zkoss.zul.Bandbox;
import org.zkoss.zul.Bandpopup;
import org.zkoss.zul.Listbox;
import org.zkoss.zul.Listcell;
import org.zkoss.zul.Listitem;

import dorvetix.addressbook.search.AddressBookSearchDB;
import dorvetix.web.MailSession;
import dorvetix.web.ServerConf;

public class ACBandbox extends Bandbox {
    private MailSession ms = null;
	public ACBandbox(MailSession ms) {
		this.ms = ms;
		init();
	}
	private ACBandbox acb = this;
	Listbox listboxAddress = null;
	Bandpopup bandpopup = null;
	/**
	 * Full text from the last onChanging event that was not caused by selecting back.
	 */
	String strLastValue = "";
	public void init() {
		bandpopup = new Bandpopup();
		bandpopup.setParent(this);
		listboxAddress = new Listbox();
		listboxAddress.setWidth("500px");
		listboxAddress.setParent(bandpopup);			
		listboxAddress.setFixedLayout(true);
		listboxAddress.setStyle("background:white;");
		listboxAddress.addEventListener("onSelect",new EventListener() {
			public void onEvent(Event event) {
				Listbox lb = (Listbox)event.getTarget();
				if( lb != null ) {										
					String orgAddr = strLastValue;
					String newAddr = lb.getSelectedItem().getLabel();
					int iIndex = orgAddr.lastIndexOf(";");
					if( iIndex == -1 ) {
						iIndex = orgAddr.lastIndexOf(",");
					}
					if( iIndex >= 0 ) {
						try {
							orgAddr = orgAddr.substring(0,iIndex+1);
						} catch( Exception e ) {}
						orgAddr = new StringBuffer(orgAddr).append(newAddr).toString();
						acb.setValue(orgAddr);
					} else {
						acb.setValue(newAddr);
					}
					acb.closeDropdown();
				}
			}
		});

		acb.addEventListener("onOK",new EventListener() {
			public void onEvent(Event event) {
				// Enter takes the first listed match only while the dropdown is shown and
				// non-empty, then puts the caret at the end of the new value.
				if( bandpopup.isVisible() && listboxAddress != null ) {
					if( listboxAddress.getItems().size() == 0 ) {
						return;
					}
					String orgAddr = strLastValue;
					String newAddr = "";
					Listitem li = (Listitem)listboxAddress.getItems().get(0);
					if( li == null ) {
						return;
					}
					newAddr = li.getLabel();
					int iIndex = orgAddr.lastIndexOf(";");
					if( iIndex == -1 ) {
						iIndex = orgAddr.lastIndexOf(",");
					}
					int iLen = 0;
					if( iIndex >= 0 ) {
						try {
							orgAddr = orgAddr.substring(0,iIndex+1);
						} catch( Exception e ) {}
						orgAddr = new StringBuffer(orgAddr).append(newAddr).toString();
						acb.setValue(orgAddr);
						iLen = orgAddr.length();
					} else {
						acb.setValue(newAddr);
						iLen = newAddr.length();
					}
					acb.closeDropdown();
					acb.setSelectionRange(iLen,iLen);
				}
			}
		});
		acb.addEventListener("onChanging",new EventListener(){
			public void onEvent(Event event) {
				InputEvent ie = (InputEvent)event;
				if( !ie.isChangingBySelectBack() ) {
					String strValue = ie.getValue();
					strLastValue = strValue;
					int iIndex = strValue.lastIndexOf(";");
					if( iIndex == -1 ) {
						iIndex = strValue.lastIndexOf(",");
					}
					if( iIndex >= 0 ) {
						try {
							strValue = strValue.substring(iIndex+1);					
						} catch( Exception e ) {}
					}
					strValue = strValue.trim();
					if( strValue.equals("") ) {
						refreshList(strValue);
					} else {
						String strAddr = searchAddress(strValue);
						refreshList(strAddr);
					}
				}
			}
		});
	}
	/**
	 * The addresses that AddressBookSearchDB finds for the key, one per line.
	 */
	private String searchAddress(String key) {
		// Each map in the items list supplies its address entry; a result with no items key
		// returns null, which leaves the list empty.
		java.util.Hashtable ht = AddressBookSearchDB.search(ms, key, ServerConf.b_WM_ENABLE_USERACCOUNT_AUTOCOMPLETE, true);
		java.util.List items = (java.util.List) ht.get("items");
		if (items == null) {
			return null;
		}
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < items.size(); i++) {
			if (i > 0) sb.append("\n");
			sb.append(((java.util.Map) items.get(i)).get("address"));
		}
		return sb.toString();
	}

	/**
	 * Clears the old suggestions first, then adds one item per newline-separated address.
	 */
	private void refreshList(String strAddress) {
		listboxAddress.getItems().clear();
		if( strAddress == null ) {
			return;
		}
		String[] strAddrs = strAddress.split("\n");
		for( int i = 0; i < strAddrs.length; i ++ ) {
			Listitem li = new Listitem();
			li.setHeight("20px");
			li.setParent(listboxAddress);
			Listcell lc = new Listcell();
			lc.setLabel(strAddrs[i]);
			lc.setParent(li);
		}
	}
}
