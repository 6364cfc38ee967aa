package dorvetix.ui.zk;

import org.zkoss.zk.ui.Executions;
import org.zkoss.zk.ui.event.Event;
import org.zkoss.zk.ui.event.EventListener;

import dorvetix.web.MailSession;

public class MailListItemSelectEvent implements EventListener {
	
	private MailSession ms = null;

	public String mbtype = null;
	
	public String msgid = null;
	
	public MailListItem mli = null;
	
	public MailListItemSelectEvent(MailListItem mli, MailSession ms, String mbtype, String msgid) {
		this.ms = ms;
		this.mbtype = mbtype;
		this.msgid = msgid;
		this.mli = mli;
	}

	public boolean isAsap() {
		return true;
	}
	
	/**
	 * Loads the message of the item that raised the event, taken from the event target. A null
	 * target does nothing, and errors are only printed.
	 */
	public void onEvent(Event e) {
		try {
			Executions.getCurrent().getDesktop();
			
			MailListItem mli = (MailListItem) e.getTarget();
			
			if(mli != null) {
				mli.parentMLB.parentML.msgcontent.fill(mli.msgid);
			}
						
		} catch (Exception ee) {
			ee.printStackTrace();
		}
	}
}
