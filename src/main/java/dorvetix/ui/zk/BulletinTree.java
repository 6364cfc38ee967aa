/*
 * Builds a tree with a single root node showing the localized bulletin title and icon.
 * Double-clicking that cell is handled by a BulletinTreeDblClickEvent, which receives the session
 * and this tree.
 */
package dorvetix.ui.zk;

import org.zkoss.zul.Tree;
import org.zkoss.zul.Treecell;
import org.zkoss.zul.Treechildren;
import org.zkoss.zul.Treeitem;
import org.zkoss.zul.Treerow;

import dorvetix.ui.zk.event.BulletinTreeDblClickEvent;
import dorvetix.web.MailSession;

public class BulletinTree extends Tree
{
	private MailSession ms=null;
	public BulletinTree(MailSession argms)
	{
		this.ms=argms;
	}
	public MainTabbox mtb=null;
	public void init()
	{
		Treechildren tc = new Treechildren();
		tc.setParent(this);
		Treeitem tiRoot = new Treeitem();
		tiRoot.setParent(tc);				
		Treerow trRoot = new Treerow();
		trRoot.setParent(tiRoot);
		Treecell tcx = null;				
		tcx = new Treecell(ms.resource.getString("bulletin.title"));
		tcx.setParent(trRoot);
		tcx.setImage(new StringBuffer(String.valueOf(ZKVars.RequestPrefix)).append("img/bulletin.gif").toString());
		tcx.addEventListener("onDoubleClick", new BulletinTreeDblClickEvent(ms,this));
	}
}
