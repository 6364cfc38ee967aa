/*
 * Opens a modal folder-creation dialog for the mail folder tree. onEvent builds a FolderEdit,
 * links it to the tree before calling init, and places it in a closable 300 by 100 pixel window.
 * The window is titled from the mailbox.addfolder resource, and the editor is given that window.
 */
package dorvetix.ui.zk.event;

import org.zkoss.zk.ui.event.Event;
import org.zkoss.zk.ui.event.EventListener;
import org.zkoss.zul.Window;

import dorvetix.ui.zk.FolderEdit;
import dorvetix.ui.zk.FolderTree;
import dorvetix.web.MailSession;

public class FolderTreeAddClickEvent implements EventListener{

	private MailSession ms = null;
	public String addrtype = null;
	public String folderid = null;
	public FolderTree foldertree = null;
	public FolderTreeAddClickEvent(MailSession ms, FolderTree ft)
	{
		this.ms = ms;
		this.addrtype = addrtype;
		this.folderid = folderid;
		this.foldertree = ft;
	}

	public void onEvent(Event arg0)
	{
		Window win = new Window();
		FolderEdit fe = new FolderEdit(ms);
		// The tree is set before init here, whereas the address folder editor receives its tree
		// after init.
		fe.foldertree = this.foldertree;
		fe.init();
		fe.setParent(win);
		fe.win = win;
		
		win.setWidth("300px");
		win.setHeight("100px");
		win.setBorder("normal");
		win.setClosable(true);
		win.setTitle(ms.resource.getString("mailbox.addfolder"));
		win.setPage(arg0.getPage());
		try
		{
			win.doModal();	
		}catch (Exception e) {
			
		}

	}
}
