/*
 * Calls showListitem with 0 on the mail list box given at construction whenever the event fires;
 * the stored session is not read.
 */
package dorvetix.ui.zk.event;

import org.zkoss.zk.ui.event.Event;
import org.zkoss.zk.ui.event.EventListener;

import dorvetix.ui.zk.MailListBox;
import dorvetix.web.MailSession;

public class DoMaillistEvent implements EventListener{

	MailSession ms = null;
	MailListBox mlb = null;
	public DoMaillistEvent(MailSession ms,MailListBox mlb)
	{
		this.ms = ms;
		this.mlb = mlb;
	}
	
	public void onEvent(Event arg0)
	{
		mlb.showListitem(0);
	}

}
