/*
 * Wraps a MailListBox in a div: init stores the mailbox type, then creates, attaches and
 * initialises the list box with this container as its owner.
 */
package dorvetix.ui.zk;

import org.zkoss.zul.Div;

import dorvetix.web.MailSession;

public class MailList extends Div {
  private MailSession ms = null;

  public MailListBox mlb = null;
  public MainTabbox mtb = null;
  
  public MsgContent msgcontent = null;
  public String mbtype = null;

  public MailList(MailSession _ms) {
    this.ms = _ms;
  }

  public void init(String _mbtype) {
    this.mbtype = _mbtype;
    mlb = new MailListBox(ms, this);
    mlb.setParent(this);
    mlb.init(_mbtype);

  }
}
