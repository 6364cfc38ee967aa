/*
 * On double-click of a mail list item, opens a content tab for that item's message through the
 * main tab box given at construction; with no tab box the event is ignored.
 */
package dorvetix.ui.zk.event;

import org.zkoss.zk.ui.event.Event;
import org.zkoss.zk.ui.event.EventListener;

import dorvetix.ui.zk.MainTabbox;
import dorvetix.web.MailSession;

public class MailListItemDblClickEvent implements EventListener{

	private MailSession ms = null;
	public String mbtype = null;
	public String msgid = null;
	public MainTabbox mtb = null;
	public MailListItemDblClickEvent(MailSession ms, String mbtype, String msgid, MainTabbox mtb)
	{
		this.ms = ms;
		this.mbtype = mbtype;
		this.mtb = mtb;
		this.msgid = msgid;
	}

	public void onEvent(Event arg0)
	{
		if (mtb != null)
		{
			// The mail list is passed as null for every message opened here.
			dorvetix.ui.zk.MailList mailList = null;
			
			mtb.addMailContentTab(mailList,mbtype, msgid, true);
		}
		
	}
}
