/*
 * Opens a modal dialog for adding a folder to the network disk under the tree's selected path.
 * onEvent reads the full path id from the selected item, loads the user's file set and looks up
 * that id as a path; if the file set cannot be loaded, no dialog appears. A found path gives the
 * editor its display path and id. The editor is then initialised, linked to the tree and its
 * window, and shown modally.
 */
package dorvetix.ui.zk.event;

import org.zkoss.zk.ui.event.Event;
import org.zkoss.zk.ui.event.EventListener;
import org.zkoss.zul.Treeitem;
import org.zkoss.zul.Window;

import dorvetix.oa.file.TFileAdmin;
import dorvetix.oa.file.TFileSet;
import dorvetix.oa.file.TPath;
import dorvetix.ui.zk.NetdiskFolderEdit;
import dorvetix.ui.zk.NetdiskTree;
import dorvetix.web.MailSession;

public class NetdiskTreeAddClickEvent implements EventListener{

	private MailSession ms = null;
	public NetdiskTree netdisktree = null;
	public NetdiskTreeAddClickEvent(MailSession ms, NetdiskTree nt)
	{
		this.ms = ms;
		this.netdisktree = nt;
	}

	public void onEvent(Event arg0)
	{
		Treeitem ti = netdisktree.getSelectedItem();
		// nothing selected: the new folder goes at the root, as for the root item
		String spathid = ti == null ? null : (String)(ti.getAttribute("pathfullid"));
		
		TFileSet fs = null;
		try{
    		fs = TFileAdmin.getTFileSet(ms);
    	}catch (Exception e) {
		}
		if (fs == null) {
			return;
		}
		
		TPath path = null;
		path = fs.findPath(spathid, "path");
		
		NetdiskFolderEdit nfe = new NetdiskFolderEdit(ms);
		// A path that is not found, including one for an unknown id, also goes to the root with an
		// empty id.
		if (path == null)
		{
			nfe.strPathname = "/";
			nfe.strPathid = "";
		}
		else
		{
			nfe.strPathname = path.getShowPath();
			nfe.strPathid = spathid;
		}

		nfe.init();
		nfe.netdisktree = netdisktree;

		Window win = new Window();
		nfe.setParent(win);
		nfe.win = win;
		
		win.setWidth("300px");
		win.setHeight("120px");
		win.setBorder("normal");
		win.setClosable(true);
		win.setTitle(ms.resource.getString("netdisk.addfolder"));
		win.setPage(arg0.getPage());
		try
		{
			win.doModal();	
		}catch (Exception e) {
			
		}
	}
}
