/*
 * Asks the network disk tree's main tab box, when the tree has one, to add a list tab for the path
 * and disk type given at construction. netdisktype starts as an empty string, but the constructor
 * overwrites it with whatever is passed, null included.
 */
package dorvetix.ui.zk.event;

import org.zkoss.zk.ui.event.Event;
import org.zkoss.zk.ui.event.EventListener;

import dorvetix.ui.zk.NetdiskTree;
import dorvetix.web.MailSession;

public class NetdiskTreeDblClickEvent implements EventListener{

	private MailSession ms = null;
	public String path = null;
	public NetdiskTree netdisktree = null;
	public String netdisktype = "";
	public NetdiskTreeDblClickEvent(MailSession ms, NetdiskTree nt, String path, String netdisktype)
	{
		this.ms = ms;
		this.path = path;
		this.netdisktree = nt;
		this.netdisktype = netdisktype;
	}

	public void onEvent(Event arg0)
	{
		if (netdisktree.mtb != null) netdisktree.mtb.addNetdiskListTab(path, true, netdisktype);
	}
}
