/*
 * Opens a modal dialog for adding a folder under the address tree's selected folder. onEvent reads
 * the folder name and id stored as attributes on the selected tree item, and falls back to the
 * constructor's folder id for both when there is none. It gives them to an AddressFolderEdit
 * before init is called, then gives the editor the tree and its enclosing window.
 */
package dorvetix.ui.zk.event;

import org.zkoss.zk.ui.event.Event;
import org.zkoss.zk.ui.event.EventListener;
import org.zkoss.zul.Treeitem;
import org.zkoss.zul.Window;

import dorvetix.ui.zk.AddressFolderEdit;
import dorvetix.ui.zk.AddressTree;
import dorvetix.web.MailSession;

public class AddressTreeAddClickEvent implements EventListener{

	private MailSession ms = null;
	public String addrtype = null;
	public String folderid = null;
	public AddressTree addresstree = null;
	public AddressTreeAddClickEvent(MailSession ms, AddressTree at, String addrtype, String folderid)
	{
		this.ms = ms;
		this.addrtype = addrtype;
		this.folderid = folderid;
		this.addresstree = at;
	}

	public void onEvent(Event arg0)
	{
		Treeitem ti = addresstree.getSelectedItem();
		// Both attributes are read as Strings; an item that lacks them yields null, which the
		// fallback below catches.
		String sfoldername = ti == null ? null : (String)(ti.getAttribute("foldername"));
		String sfolderid = ti == null ? null : (String)(ti.getAttribute("folderid"));
		// no item selected, or the book's root item (it carries no folder attributes): the root path given here
		if (sfolderid == null) {
			sfolderid = folderid;
			sfoldername = folderid;
		}

		Window win = new Window();
		AddressFolderEdit afe = new AddressFolderEdit(ms);
		
		afe.strFoldername = sfoldername;
		afe.strFolderid = sfolderid;
		afe.init();
		
		// Unlike the mail folder editor, the tree is assigned only after init has run.
		afe.addresstree = addresstree;		
		afe.setParent(win);
		afe.win = win;
		
		win.setWidth("300px");
		win.setHeight("120px");
		win.setBorder("normal");
		win.setClosable(true);
		win.setTitle(ms.resource.getString("addressbook.addfolder"));
		win.setPage(arg0.getPage());
		try
		{
			win.doModal();	
		}catch (Exception e) {
			
		}

	}
}
