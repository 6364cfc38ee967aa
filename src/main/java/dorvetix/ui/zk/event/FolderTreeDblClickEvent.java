/*
 * Opens the mail list tab for one mailbox type when a folder entry is double-clicked. The
 * constructor accepts either a FolderTree or a FolderList and keeps it in the matching field,
 * leaving the other null. onEvent asks that component's main tab box, if it has one, to add a mail
 * list tab for mbtype.
 */
package dorvetix.ui.zk.event;

import org.zkoss.zk.ui.event.Event;
import org.zkoss.zk.ui.event.EventListener;

import dorvetix.ui.zk.FolderList;
import dorvetix.ui.zk.FolderTree;
import dorvetix.web.MailSession;

public class FolderTreeDblClickEvent implements EventListener{

	private MailSession ms = null;
	public String mbtype = null;
	public FolderTree foldertree = null;
	public FolderList folderlist = null;
	public FolderTreeDblClickEvent(MailSession ms, String mbtype, Object ftl)
	{
		this.ms = ms;
		this.mbtype = mbtype;
		// An object of any other type leaves both fields null, so the event does nothing.
		if (ftl instanceof FolderTree) foldertree = (FolderTree)ftl;
		if (ftl instanceof FolderList) folderlist = (FolderList)ftl;
	}

	public void onEvent(Event arg0)
	{
		if (foldertree != null && foldertree.mtb != null)
		{
			foldertree.mtb.addMaillistTab(mbtype, true);
		}
		
		if (folderlist != null && folderlist.mtb != null)
		{
			folderlist.mtb.addMaillistTab(mbtype, true);
		}

	}
}
