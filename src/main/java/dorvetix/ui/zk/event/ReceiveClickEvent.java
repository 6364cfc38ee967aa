/*
 * Calls activateMaillist_new_tab on the main tab box given at construction whenever the event
 * fires; with no tab box it does nothing.
 */
package dorvetix.ui.zk.event;

import org.zkoss.zk.ui.event.Event;
import org.zkoss.zk.ui.event.EventListener;

import dorvetix.ui.zk.MainTabbox;
import dorvetix.web.MailSession;

public class ReceiveClickEvent implements EventListener{

	private MailSession ms = null;
	
	public MainTabbox mtb = null;
	public ReceiveClickEvent(MailSession ms, MainTabbox mtb)
	{
		this.ms = ms;
		this.mtb = mtb;
	}

	public void onEvent(Event arg0)
	{
		if (mtb != null) mtb.activateMaillist_new_tab();
	}
}
