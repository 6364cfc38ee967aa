/*
 * Builds a small form for naming a new subfolder under folder strFolderid in the session's
 * personal address book. The caller sets win, strFolderid, strFoldername and addresstree before
 * init. Save calls save, which adds the folder through the session's personal list and shows an
 * error box for each failure code. On success it refreshes addresstree and closes win.
 */
package dorvetix.ui.zk;

import org.zkoss.zk.ui.event.Event;
import org.zkoss.zk.ui.event.EventListener;
import org.zkoss.zul.Button;
import org.zkoss.zul.Column;
import org.zkoss.zul.Columns;
import org.zkoss.zul.Div;
import org.zkoss.zul.Grid;
import org.zkoss.zul.Label;
import org.zkoss.zul.Messagebox;
import org.zkoss.zul.Row;
import org.zkoss.zul.Rows;
import org.zkoss.zul.Textbox;
import org.zkoss.zul.Toolbar;
import org.zkoss.zul.Window;

import dorvetix.util.UserAddrBook;
import dorvetix.web.MailSession;

public class AddressFolderEdit extends Div 
{
	private MailSession ms=null;
	
	public AddressFolderEdit(MailSession ms)
	{
		this.ms=ms;
	}
	
	public Window win=null;
	public String strFolderid=null;
	public String strFoldername=null;
	
	Textbox tbSubpath=null;
	
	/**
	 * Must be set before Save is clicked, because a successful save refreshes it without a null
	 * check.
	 */
	public AddressTree addresstree=null;
	
	public void init()
	{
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
		label.setValue(ms.resource.getString("addressbook.curfolder"));
		label.setWidth("150px");
		label.setParent(row);
		label = new Label();
		label.setValue(strFoldername);
		label.setParent(row);
		
		row=new Row();
		row.setParent(rows);
		label = new Label();
		label.setValue(ms.resource.getString("addressbook.subpath"));
		label.setWidth("150px");
		label.setParent(row);
		
		tbSubpath = new Textbox();
		tbSubpath.setWidth("150px");
		tbSubpath.setParent(row);
		// The "no empty" constraint marks a blank name as invalid in the browser; save still
		// checks for empty itself.
		tbSubpath.setConstraint("no empty");
		
		Toolbar tb = new Toolbar();
		tb.setMold("panel");
		tb.setAlign("center");
		tb.setParent(this);
		Button btn = new Button();
		btn.setLabel(ms.resource.getString("common.save"));
		btn.addEventListener("onClick", new EventListener() 
		{
			public void onEvent(Event event)
			{
				if(win!=null)
				{
					if(save())
					{
						addresstree.refresh();
						win.detach();
					}
				}
			}
		});
		btn.setParent(tb);
		
		btn = new Button();
		btn.setLabel(ms.resource.getString("common.close"));
		btn.addEventListener("onClick", new EventListener() 
		{
			public void onEvent(Event event)
			{
				if(win!=null)
				{
					win.detach();
				}
			}
		});
		btn.setParent(tb);
	}
	
	public boolean save()
	{
		String foldername=tbSubpath.getValue();
		// A null value is treated as empty, so a single equals check covers both cases.
		if(foldername==null)
		{
			foldername="";
		}
		if(foldername.equals(""))
		{
			// Errors from showing the message box are ignored; save returns false either way.
			try
			{
				Messagebox.show(ms.resource.getString("info.subfolderempty.desc"),ms.resource.getString("info.subfolderempty.title"), Messagebox.OK,"z-msgbox z-msgbox-error");
			}catch(Exception e)
			{}
			return false;
		}
		UserAddrBook uab=ms.userinfo.getAddrBook();
		// addAddressFolder returns a status code. 1 shows the folder-exists message, 2 the
		// empty-name message and 3 the missing-parent message. Any other value, including 0,
		// counts as success.
		int iRet=uab.m_PersonalAddress.addAddressFolder(strFolderid, foldername);
		if(iRet==1)
		{
			try
			{
				Messagebox.show(ms.resource.getString("info.subfolderexist.desc"),ms.resource.getString("info.subfolderexist.title"), Messagebox.OK,"z-msgbox z-msgbox-error");
			}catch(Exception e)
			{}
			return false;
		}
		else if(iRet==2)
		{
			try
			{
				Messagebox.show(ms.resource.getString("info.subfolderempty.desc"),ms.resource.getString("info.subfolderempty.title"), Messagebox.OK,"z-msgbox z-msgbox-error");
			}catch(Exception e)
			{}
			return false;
		}
		else if(iRet==3)
		{
			try
			{
				Messagebox.show(ms.resource.getString("info.parentfoldernotexist.desc"),ms.resource.getString("info.parentfoldernotexist.title"), Messagebox.OK,"z-msgbox z-msgbox-error");
			}catch(Exception e)
			{}
			return false;
		}
		return	true;
	}
}
