/*
 * Builds the dialog form used both to add a folder and to rename one, chosen by bRename. Callers
 * set bRename, orgFolderName, orgFolderDesc and win before init(), and fl before Save is clicked.
 * In rename mode init() adds a read-only row with the original display name, then the input row
 * and the Save and Close buttons. The Save handler calls save(), and on success refreshes fl when
 * set and detaches win; on failure the dialog stays open with a message. save() loads the folder
 * list, either appends a new entry or changes the display name of the existing one, and writes the
 * whole list back through FolderAdmin.save.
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
import org.zkoss.zul.Row;
import org.zkoss.zul.Rows;
import org.zkoss.zul.Textbox;
import org.zkoss.zul.Toolbar;
import org.zkoss.zul.Vbox;
import org.zkoss.zul.Window;

import dorvetix.util.Folder;
import dorvetix.web.FolderAdmin;
import dorvetix.web.MailSession;
import dorvetix.web.MessageAdmin;

public class FolderListEdit extends Div
{
	private MailSession ms = null;
	public FolderListEdit(MailSession ms)
	{
		this.ms = ms;
	}
	
	public Window win = null;
	public Textbox tbFolderName = null;
	public boolean bRename = false;
	public String orgFolderName = null;
	public String orgFolderDesc = null;
	public FolderList fl = null;
	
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
		Row row = null;
		Label label  = null;
		Vbox hbox = null;
		if(this.bRename==true)
		{
			row = new Row();
			row.setParent(rows);
			label = new Label();
			label.setValue(this.ms.resource.getString("mailbox.orgfolder"));
			label.setWidth("220px");
			label.setParent(row);	
			hbox = new Vbox();
			hbox.setParent(row);
			label = new Label();
			label.setValue(this.orgFolderDesc);
			label.setParent(hbox);
		}
		
		row = new Row();
		row.setParent(rows);
		label = new Label();
		label.setValue(this.ms.resource.getString("mailbox.newfolder"));
		label.setWidth("220px");
		label.setParent(row);	
		hbox = new Vbox();
		hbox.setParent(row);
		this.tbFolderName = new Textbox();
		this.tbFolderName.setWidth("220px");
		this.tbFolderName.setParent(hbox);
		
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
				if(win!=null)
				{
					if(FolderListEdit.this.save()==true)
					{
						if(fl!=null)
						{
							fl.refresh();
						}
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
	
	private boolean save()
	{
		// The input is trimmed, so a name of only spaces counts as empty.
		String strFolderName = this.tbFolderName.getValue().trim();
		if(strFolderName.equals("")==true)
		{
			ZKUtil.info(this.ms,"newnameempty",ZKUtil.InfoType_FAIL);
			return false;
		}
		
		ArrayList alFolder = MessageAdmin.getFolderList(this.ms,this.ms.userinfo.domain,this.ms.userinfo.getUid(),0);
		if(alFolder==null)
		{
			ZKUtil.info(this.ms,"noineditfolder",ZKUtil.InfoType_FAIL);
			return false;
		}
		Folder tempFolder = null;
		// Add mode looks up the typed name to detect a duplicate, while rename mode looks up the
		// folder being renamed by its original display name.
		if(this.bRename==false)
		{
			tempFolder = MessageAdmin.findFolderDesc(alFolder,strFolderName);
		}
		else
		{
			tempFolder = MessageAdmin.findFolderDesc(alFolder,this.orgFolderDesc);
		}		
		if(this.bRename==false)
		{			
			if(tempFolder!=null)
			{
				ZKUtil.info(this.ms,"folderexist",ZKUtil.InfoType_FAIL);
				return false;
			}
			tempFolder = new Folder();
			tempFolder.FolderDesc = strFolderName;
			// The new entry goes last and gets a millisecond-timestamp internal name. It is
			// registered with FolderAdmin.add before the list itself is saved below.
			tempFolder.FolderIndex = alFolder.size() + 1;
			Date date = new Date();
			String folderName = String.valueOf(date.getTime());
			tempFolder.FolderName = folderName;
			tempFolder.ImapName = tempFolder.FolderDesc;
			tempFolder.Sub = true;
			alFolder.add(tempFolder);
			FolderAdmin.add(this.ms.userinfo.domain,this.ms.userinfo.getUid(),folderName);
		}
		else
		{
			if(tempFolder==null)
			{
				ZKUtil.info(this.ms,"notfoundfolder",ZKUtil.InfoType_FAIL);
				return false;
			}		
			if(Folder.beBL(this.orgFolderName)==true)
			{
				ZKUtil.info(this.ms,"bebl",ZKUtil.InfoType_FAIL);
				return false;
			}
			
			// The new name is checked against the display names of the other folders.
			Folder dupFolder = MessageAdmin.findFolderDesc(alFolder,strFolderName);
			// The identity comparison lets a folder keep its own name: renaming a folder called
			// Work to Work finds that same object and passes.
			if(dupFolder!=null && dupFolder!=tempFolder)
			{
				ZKUtil.info(this.ms,"folderexist",ZKUtil.InfoType_FAIL);
				return false;
			}
			tempFolder.FolderDesc = strFolderName;
			// The internal name never changes here, so the listid stored on list rows stays valid.
			// For the folder named "new" only the display name changes, and its IMAP name and Sub
			// flag stay as they were.
			if(tempFolder.FolderName.equals("new")==false)
			{
				tempFolder.ImapName = strFolderName;
				tempFolder.Sub = true;
			}
		}
		FolderAdmin.save(this.ms.userinfo.domain,this.ms.userinfo.getUid(),alFolder);
		ZKUtil.info(this.ms,"efsuccess",ZKUtil.InfoType_SUCCESS);
		return true;
	}
	
}
