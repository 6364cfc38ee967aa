/*
 * Builds an 18px menubar with compose and inbox menus labelled from the session's resource bundle;
 * the public menu fields stay null until init runs.
 */
package dorvetix.ui.zk;

import org.zkoss.zul.Menu;
import org.zkoss.zul.Menubar;

import dorvetix.web.MailSession;

public class LeftMenubar extends Menubar {
  
	private MailSession ms = null;
	
	public Menu mCompose = null;
	public Menu mInbox = null;
	
  public LeftMenubar(MailSession _ms) {
    this.ms = _ms;
  }
  
  public void init() {
    this.setHeight("18px");
    
    mCompose = new Menu();
    mCompose.setParent(this);
    mCompose.setSrc("img/send.gif");
    mCompose.setLabel(ms.resource.getString("menu.compose"));

    mInbox = new Menu();
    mInbox.setParent(this);
    mInbox.setSrc("img/send.gif");
    mInbox.setLabel(ms.resource.getString("menu.inbox"));
    
  }
}
