package dorvetix.ui.zk;

import org.zkoss.zk.ui.Desktop;
import org.zkoss.zk.ui.Executions;

import dorvetix.web.MailSession;

/**
 * Sends new-mail notices from outside a ZK request into a desktop's mail list. The desktop and mtb
 * fields must be set first.
 */
public class ZKPush {
	MailSession m_ms = null;
	public MainTabbox mtb = null;
	public Desktop desktop = null;
	public ZKPush( MailSession ms ) {
		m_ms = ms;
	}
	public void pushMail(String mbtype,String strMsgid ) {
		try {
			try {
				// Server push: the desktop must be active before any component can change, and the
				// finally block always deactivates it again.
				// Waits for the page's next poll, at most a minute (a page closed without logout never
				// polls again and would hold TMReverseAjaxThread, which pushes for every session).
				if (!Executions.activate(desktop, 60000))
					return;
				if( mtb != null ) {
					MailList ml = (MailList)mtb.m_hsMaillist.get(mbtype);
					if( ml != null ) {
						ml.mlb.addNewmail(mbtype,strMsgid);
					}
				}
			} catch (RuntimeException ex) {
				ex.printStackTrace();
				throw ex;
			} catch (Error ex) {
				ex.printStackTrace();
				throw ex;
			} finally {
				Executions.deactivate(desktop);
			}
		} catch( Exception e ) {
			// Checked exceptions, such as an interrupted activate, are only logged here, so
			// callers never see a failure.
			e.printStackTrace();
		}
	}
}
