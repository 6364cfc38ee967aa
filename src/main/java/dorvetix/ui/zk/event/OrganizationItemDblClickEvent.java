/*
 * Shows one user's details in a modal, closable 300 by 300 pixel window when an organization entry
 * is double-clicked. onEvent loads the account for the stored account name and fills a UserView
 * with it. It titles the window with the profile's first name, so it expects the account and its
 * profile to exist.
 */
package dorvetix.ui.zk.event;

import org.zkoss.zk.ui.event.Event;
import org.zkoss.zk.ui.event.EventListener;
import org.zkoss.zul.Window;

import dorvetix.ui.zk.MainTabbox;
import dorvetix.ui.zk.UserView;
import dorvetix.util.UserAccount;
import dorvetix.web.MailSession;
import dorvetix.web.UserAccountAdmin;

public class OrganizationItemDblClickEvent implements EventListener{

	private MailSession ms = null;
	public String useraccount = null;
	public MainTabbox mtb = null;
	public OrganizationItemDblClickEvent(MailSession ms, String useraccount)
	{
		this.ms = ms;
		this.useraccount = useraccount;
		this.mtb = mtb;
	}

	public void onEvent(Event arg0)
	{
		UserAccount ua = UserAccountAdmin.getUserAccount(useraccount);
		Window win = new Window();
		UserView userview = new UserView(ms);
		userview.init();
		userview.showUser(ua);
		userview.setParent(win);
		win.setWidth("300px");
		win.setHeight("300px");
		win.setBorder("normal");
		win.setClosable(true);
		win.setTitle(ua.m_UserProfile.first_name);
		
		win.setPage(arg0.getPage());
		try
		{
			win.doModal();	
		}catch (Exception e) {
			
		}
	}
}
