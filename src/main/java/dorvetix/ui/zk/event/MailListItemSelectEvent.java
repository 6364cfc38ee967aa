/*
 * Fills the mail list's content pane with a message when a list item's event fires. onEvent takes
 * the item from the event target rather than from the mli field. It walks from that item to its
 * list box, then the mail list, then the content pane, and calls fill with the item's msgid. Any
 * exception is printed, and the event ends.
 */
package dorvetix.ui.zk.event;

import org.zkoss.zk.ui.Executions;
import org.zkoss.zk.ui.event.Event;
import org.zkoss.zk.ui.event.EventListener;

import dorvetix.ui.zk.MailListItem;
import dorvetix.web.MailSession;

public class MailListItemSelectEvent implements EventListener{

	private MailSession ms = null;
	public String mbtype = null;
	public String msgid = null;
	public MailListItem mli = null;
	public MailListItemSelectEvent(MailListItem mli, MailSession ms, String mbtype, String msgid)
	{
		this.ms = ms;
		this.mbtype = mbtype;
		this.msgid = msgid;
		this.mli = mli;
	}

	public boolean isAsap()
	{
		return true;
	}
	
	public void onEvent(Event arg0)
	{
		try{
			Executions.getCurrent().getDesktop();
			MailListItem mli = (MailListItem)arg0.getTarget();
			if (mli != null) mli.parentMLB.parentML.msgcontent.fill(mli.msgid);
		}catch (Exception e) {
			e.printStackTrace();
		}
	}
}
