/*
 * Builds a one-field form for naming a new folder, with Save and Close buttons, meant to sit
 * inside the Window held in win. Call init() after construction, and set win and foldertree before
 * the user clicks Save. The Save handler calls save() and refreshes foldertree and detaches win
 * only when that returns true, so a failed save leaves the dialog open. save() reads the folder
 * list and rejects an empty or already used display name. It then appends a new Folder entry,
 * stores the whole list through FolderAdmin.save and registers the new internal name with
 * FolderAdmin.add.
 */
package dorvetix.ui.zk;

import java.util.ArrayList;
import java.util.Date;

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

import dorvetix.util.Folder;
import dorvetix.web.FolderAdmin;
import dorvetix.web.MailSession;
import dorvetix.web.MessageAdmin;

public class FolderEdit extends Div
{
	private MailSession ms = null;
	public FolderEdit(MailSession ms)
	{
		this.ms = ms;
	}
	
	public Window win = null;
	Textbox tbFolder = null;
	public FolderTree foldertree = null; 
	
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
		label.setValue(this.ms.resource.getString("mailbox.newfolder"));
		label.setWidth("150px");
		label.setParent(row);
		
		this.tbFolder = new Textbox();
		this.tbFolder.setWidth("150px");
		this.tbFolder.setParent(row);
		// ZK rejects an empty entry through this constraint, and save() still checks for an empty
		// string itself.
		this.tbFolder.setConstraint("no empty");
		
		Toolbar tb = new Toolbar();
		tb.setMold("panel");
		tb.setAlign("center");
		tb.setParent(this);
		Button btn = new Button();
		btn.setLabel(this.ms.resource.getString("common.save"));
		btn.addEventListener("onClick",new EventListener()
		{
			public void onEvent(final Event event)
			{	
				// With win unset the click does nothing, not even a save.
				if(win!=null)
				{
					if(FolderEdit.this.save()==true)
					{
						foldertree.refresh();
						win.detach();
					}
				}
			}
		});
		btn.setParent(tb);
		btn = new Button();
		btn.setLabel(this.ms.resource.getString("common.close"));
		btn.addEventListener("onClick",new EventListener()
		{
			public void onEvent(final Event event)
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
		String foldername = this.tbFolder.getValue();
		// A null value becomes an empty string so the equals check below cannot fail on null.
		if(foldername==null)
		{
			foldername = "";
		}
		if(foldername.equals("")==true)
		{
			try
			{
				Messagebox.show(this.ms.resource.getString("info.subfolderempty.desc"),this.ms.resource.getString("info.subfolderempty.title"),Messagebox.OK,"z-msgbox z-msgbox-error");
			}
			catch (Exception e)
			{
				
			}
			// A failure to show the message box is ignored, and the result is false either way.
			return false;
		}
		ArrayList alFolder = MessageAdmin.getFolderList(this.ms,this.ms.userinfo.domain,this.ms.userinfo.getUid(),0);
		// Duplicates are matched on the display name, not the internal name.
		Folder tempFolder = MessageAdmin.findFolderDesc(alFolder,foldername);
		if(tempFolder!=null)
		{	
			ZKUtil.info(this.ms,"folderexist",ZKUtil.InfoType_FAIL);
			return false;
		}
		tempFolder = new Folder();
		tempFolder.FolderDesc = foldername;
		// The new folder goes to the end of the order: with four folders already listed it gets
		// index 5.
		tempFolder.FolderIndex = alFolder.size() + 1;
		Date date = new Date();
		// The internal name is the current time in milliseconds as a decimal string, while the
		// typed text becomes both the display name and the IMAP name.
		String folderName = String.valueOf(date.getTime());
		tempFolder.FolderName = folderName;
		tempFolder.ImapName = tempFolder.FolderDesc;
		tempFolder.Sub = true;
		alFolder.add(tempFolder);
		FolderAdmin.save(this.ms.userinfo.domain,this.ms.userinfo.getUid(),alFolder);
		FolderAdmin.add(this.ms.userinfo.domain,this.ms.userinfo.getUid(),folderName);
		ZKUtil.info(this.ms,"efsuccess",ZKUtil.InfoType_SUCCESS);
		return true;
	}
	
}
