/*
 * Double-clicking the bulletin tree asks the tree's main tab box, when it has one, to add a
 * bulletin list tab; the event itself is not read.
 */
package dorvetix.ui.zk.event;

import org.zkoss.zk.ui.event.Event;
import org.zkoss.zk.ui.event.EventListener;

import dorvetix.ui.zk.BulletinTree;
import dorvetix.web.MailSession;

public class BulletinTreeDblClickEvent implements EventListener{

	private MailSession ms = null;
	public BulletinTree bulletintree = null;
	public BulletinTreeDblClickEvent(MailSession ms, BulletinTree nt)
	{
		this.ms = ms;
		this.bulletintree = nt;
	}

	public void onEvent(Event arg0)
	{
		if (bulletintree.mtb != null) bulletintree.mtb.addBulletinListTab(true);
	}
}
