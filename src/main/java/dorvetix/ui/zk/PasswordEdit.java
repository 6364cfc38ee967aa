/*
 * Form that changes the logged-in user's password, with three password boxes (old, new, repeat), a
 * choice of encoding type, and Save and Close buttons. The caller must assign win, the window that
 * holds this panel; both buttons do nothing while it is null and close it through detach. save
 * checks the old password against the session account and requires the two new entries to match.
 * It then stores the encoding type and password on that account and persists it according to the
 * configured authentication type.
 */
package dorvetix.ui.zk;

import org.zkoss.zk.ui.event.Event;
import org.zkoss.zk.ui.event.EventListener;
import org.zkoss.zul.Button;
import org.zkoss.zul.Column;
import org.zkoss.zul.Columns;
import org.zkoss.zul.Div;
import org.zkoss.zul.Grid;
import org.zkoss.zul.Hbox;
import org.zkoss.zul.Label;
import org.zkoss.zul.Listbox;
import org.zkoss.zul.Listitem;
import org.zkoss.zul.Messagebox;
import org.zkoss.zul.Row;
import org.zkoss.zul.Rows;
import org.zkoss.zul.Textbox;
import org.zkoss.zul.Toolbar;
import org.zkoss.zul.Window;

import dorvetix.log.UserLog;
import dorvetix.web.MailSession;
import dorvetix.web.ServerConf;

@SuppressWarnings("serial")
public class PasswordEdit extends Div {
	private MailSession ms = null;
	
	public Window win = null;
	
	public PasswordEdit(MailSession ms) {
		this.ms = ms;
	}
	
	/**
	 * Created by init and read by save, so init must run first.
	 */
	Textbox tbOldpwd = null;
	Textbox tbNewpwd = null;
	Textbox tbCheckpwd = null;
	Listbox listboxEncodetype = null;
	
	public void init() {
		Grid grid = new Grid();
		grid.setFixedLayout(true);
		grid.setParent(this);
		
		Columns cols = new Columns();
		cols.setParent(grid);
		
		Column col = new Column();
		col.setWidth("80px");
		col.setParent(cols);
		
		col = new Column();
		col.setParent(cols);
		
		Rows rows = new Rows();
		rows.setParent(grid);
		
		Row row = new Row();
		row.setParent(rows);
		
		Label label = new Label();
		label.setValue(ms.resource.getString("changepwd.oldpwd"));
		label.setWidth("220px");
		label.setParent(row);
		
		tbOldpwd = new Textbox();
		tbOldpwd.setType("password");
		tbOldpwd.setParent(row);
		
		row = new Row();
		row.setParent(rows);
		
		label = new Label();
		label.setValue(ms.resource.getString("changepwd.newpwd"));
		label.setWidth("220px");
		label.setParent(row);
		
		tbNewpwd = new Textbox();
		tbNewpwd.setType("password");
		tbNewpwd.setParent(row);
		
		row = new Row();
		row.setParent(rows);
		
		label = new Label();
		label.setValue(ms.resource.getString("changepwd.checkpwd"));
		label.setWidth("220px");
		label.setParent(row);
		
		Hbox hbox = new Hbox();
		hbox.setParent(row);
		
		tbCheckpwd = new Textbox();
		tbCheckpwd.setType("password");
		tbCheckpwd.setParent(hbox);
		
		//show the encoding list
		listboxEncodetype = new Listbox();
		// Select mold renders a drop-down. Its values are inner and md5, and save falls back to
		// inner when nothing is selected.
		listboxEncodetype.setMold("select");
		listboxEncodetype.setParent(hbox);
		
		Listitem li = new Listitem();
		li.setValue("inner");
		li.setLabel(ms.resource.getString("user.password.encodetype.inner"));
		li.setParent(listboxEncodetype);
		
		li = new Listitem();
		li.setValue("md5");
		li.setLabel(ms.resource.getString("user.password.encodetype.md5"));
		li.setParent(listboxEncodetype);	
		
		Toolbar tb = new Toolbar();
		tb.setMold("panel");
		tb.setAlign("center");
		tb.setParent(this);
		
		Button btn = new Button();
		btn.setLabel(ms.resource.getString("common.save"));
		btn.addEventListener("onClick", new EventListener(){
			public void onEvent(Event event) {
				if (win != null) {
					// The window closes only after a successful save, so a failed check keeps the
					// form open with its entries.
					if (save()) {						
						win.detach();
					}
				}
			}			
		});
		btn.setParent(tb);
		
		btn = new Button();
		btn.setLabel(ms.resource.getString("common.close"));
		btn.addEventListener("onClick", new EventListener(){
			public void onEvent(Event event) {
				if (win != null) {
					win.detach();
				}
			}			
		});
		btn.setParent(tb);
	}
	
	public boolean save() {
		String oldpassword = tbOldpwd.getValue();
		String newpassword1 = tbNewpwd.getValue();
		String newpassword2 = tbCheckpwd.getValue();
				
		// Each failed check shows an error dialog and returns false before anything on the account
		// is changed.
		if (!ms.userinfo.account.checkPassword(oldpassword)) {
			try {
				Messagebox.show(
						ms.resource.getString("info.oldpwdnr.desc"), 
						ms.resource.getString("info.oldpwdnr.title"),
						Messagebox.OK, 
						Messagebox.ERROR);
			}
			catch (Exception e) {
			}
				
			// Any exception from showing the dialog is swallowed, so the false result is still
			// returned.
			return false;
		}
		else {
			if(!newpassword1.equals(newpassword2)) {
				try {
					Messagebox.show(
							ms.resource.getString("info.newpwdnr.desc"), 
							ms.resource.getString("info.newpwdnr.title"),
							Messagebox.OK, 
							Messagebox.ERROR);
				}
				catch(Exception e) {				
				}
				return false;
			}
		}
		
		Listitem li = listboxEncodetype.getSelectedItem();
		if (li != null) {
			ms.userinfo.account.m_EncodingType = (String)li.getValue();
		}
		else {
			ms.userinfo.account.m_EncodingType = "inner";
		}
		
		// The encoding type and the new password are assigned to the session's account object
		// before it is persisted below.
		ms.userinfo.account.setPassword_sys(newpassword1);
		try {
			// Exactly one persistence call runs. Any exception from it shows a generic error and
			// returns false, which leaves the window open.
			if (ServerConf.i_AUTHTYPE == 0) {
				ms.userinfo.account.mysqlSave();
			}
			else if(ServerConf.i_AUTHTYPE == 2) {
				ms.userinfo.account.ldapSave();
			}
			else {
				ms.userinfo.account.save(false, true);
			}
		}
		catch (final Exception e) {
			try {
				Messagebox.show(
						ms.resource.getString("info.error.desc"), 
						ms.resource.getString("info.error.title"),
						Messagebox.OK, 
						Messagebox.ERROR);
			}
			catch (Exception e1) {				
			}
			return false;
		}
		
		// Logging and the success notice happen only after persistence has succeeded.
		if (ServerConf.b_SYS_LOG_USERACTION) {
			UserLog.log(ms.userinfo, "change password");
		}
		
		ZKUtil.info(ms, "cpsuccess", ZKUtil.InfoType_SUCCESS);		
		
		return true;
	}
}
