/*
 * Builds a folder management panel with a menubar for add, rename, delete, clean and refresh, a
 * quota summary with a usage bar, and a single-select listbox of folders with total, new and read
 * counts. init() only creates the components. showFolderList(), also reached through refresh(),
 * fills the listbox and must run after init() because it uses listbox. Each row stores the
 * folder's internal name under "listid" and its display name under "folderdesc", and the rename,
 * delete and clean actions read those attributes back from the selection. Add and rename open a
 * modal FolderListEdit whose fl field points back here, so it can refresh this list after saving.
 */
package dorvetix.ui.zk;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Set;

import org.zkoss.zk.ui.event.Event;
import org.zkoss.zk.ui.event.EventListener;
import org.zkoss.zul.Div;
import org.zkoss.zul.Html;
import org.zkoss.zul.Label;
import org.zkoss.zul.Listbox;
import org.zkoss.zul.Listcell;
import org.zkoss.zul.Listhead;
import org.zkoss.zul.Listheader;
import org.zkoss.zul.Listitem;
import org.zkoss.zul.Menubar;
import org.zkoss.zul.Menuitem;
import org.zkoss.zul.Messagebox;
import org.zkoss.zul.Window;

import dorvetix.ui.zk.event.FolderTreeDblClickEvent;
import dorvetix.util.Folder;
import dorvetix.util.UserSpace;
import dorvetix.util.Util;
import dorvetix.web.FolderAdmin;
import dorvetix.web.MailSession;
import dorvetix.web.MessageAdmin;

public class FolderList extends Div
{
	private MailSession ms = null;
	public MainTabbox mtb = null;
	public Listbox listbox = null;
	public FolderList(MailSession ms)
	{
		this.ms = ms;
	}
	
	Menuitem miAdd = null;
	Menuitem miDelete = null;
	/**
	 * Lets the anonymous listeners below reach this panel without writing FolderList.this.
	 */
	FolderList fl = this;
	
	public void init()
	{
		Menubar menubar = new Menubar();
		menubar.setParent(this);
		Menuitem mi = null;
		
		this.miAdd = new Menuitem();
		this.miAdd.setLabel(this.ms.resource.getString("common.add"));
		this.miAdd.setParent(menubar);
		this.miAdd.addEventListener("onClick",new EventListener()
		{
			public void onEvent(final Event event)
			{			
				Window win = new Window();
				FolderListEdit fle = new FolderListEdit(ms);
				// win is set before init() so the edit form's buttons can detach it. fl is set
				// afterwards, which is enough because it is read only when Save is clicked.
				fle.win = win;
				fle.init();
				fle.setParent(win);
				fle.fl = fl;
				win.setWidth("350px");
				win.setHeight("100px");
				win.setBorder("normal");
				win.setClosable(true);
				win.setTitle(FolderList.this.ms.resource.getString("common.add"));
				win.setPage(event.getPage());
				try
				{
					// Any exception from doModal() is dropped, so a failure to open the dialog is
					// silent.
					win.doModal();
				}
				catch(Exception e)
				{
					
				}
			}
		});

		
		this.miDelete = new Menuitem();
		this.miDelete.setLabel(this.ms.resource.getString("common.rename"));
		this.miDelete.setParent(menubar);
		this.miDelete.addEventListener("onClick",new EventListener()
		{
			public void onEvent(final Event event)
			{
				Set s = listbox.getSelectedItems();
				Iterator it = s.iterator();
				int iSize = s.size();
				if(iSize == 0)
				{
					return;
				}
				
				String strOrgFoldername = null;
				String strOrgFolderdesc = null;
				Listitem li = null;
				// The listbox is single-select, so this loop sees one item; if more were selected,
				// the attributes of the last one would be used.
				while(it.hasNext())
				{					
					li = (Listitem)(it.next());
					strOrgFoldername = (String)(li.getAttribute("listid"));
					strOrgFolderdesc = (String)(li.getAttribute("folderdesc"));
				}
				// A row without a display name is refused, since the edit form locates the folder
				// by that name.
				if(strOrgFolderdesc==null)
				{
					ZKUtil.info(ms,"nameempty",ZKUtil.InfoType_FAIL);
					return;
				}
				// Folders flagged by Folder.beBL are refused here, before any dialog opens, and
				// FolderListEdit.save() repeats this check.
				if(Folder.beBL(strOrgFoldername)==true)
				{
					ZKUtil.info(ms,"bebl",ZKUtil.InfoType_FAIL);
					return;
				}
				
				Window win = new Window();
				FolderListEdit fle = new FolderListEdit(ms);
				fle.win = win;				
				fle.orgFolderDesc = strOrgFolderdesc;
				fle.orgFolderName = strOrgFoldername;
				// bRename and both original names must be set before init(), which reads bRename
				// to add the row showing the original name. That extra row is why this window is
				// taller than the add window.
				fle.bRename = true;
				fle.init();
				fle.setParent(win);
				fle.fl = fl;
				win.setWidth("350px");
				win.setHeight("120px");
				win.setBorder("normal");
				win.setClosable(true);		
				win.setTitle(FolderList.this.ms.resource.getString("common.rename"));
				win.setPage(event.getPage());
				try
				{
					win.doModal();
				}
				catch(Exception e)
				{
					
				}
			}
		});
		
		
		this.miDelete = new Menuitem();
		this.miDelete.setLabel(this.ms.resource.getString("common.delete"));
		this.miDelete.setParent(menubar);
		this.miDelete.addEventListener("onClick",new EventListener()
		{
			public void onEvent(final Event event)
			{
				fl.delete();
			}
		});
		
		this.miDelete = new Menuitem();
		this.miDelete.setLabel(this.ms.resource.getString("common.clean"));
		this.miDelete.setParent(menubar);
		this.miDelete.addEventListener("onClick",new EventListener()
		{
			public void onEvent(final Event event)
			{
				fl.clean();
			}
		});
		
		this.miDelete = new Menuitem();
		this.miDelete.setLabel(this.ms.resource.getString("common.refresh"));
		this.miDelete.setParent(menubar);
		this.miDelete.addEventListener("onClick",new EventListener()
		{
			public void onEvent(final Event event)
			{			
				fl.refresh();
			}
		});
		
		Div div = new Div();
		div.setStyle("margin-left:10px;margin-top:5px;");
		div.setHeight("75px");
		div.setParent(this);
		
		String strTemp = "";
		UserSpace us = this.ms.userinfo.getUserSpace();
		// A negative total size marks an unlimited quota, so the remaining space is shown as the
		// unlimited text rather than a number. Otherwise the unused size gets a K suffix, so 2048
		// becomes 2048K.
		if(us.iTotalSize < 0)
		{
			strTemp = this.ms.resource.getString("mail.nolimited");
		}
		else
		{
			strTemp = new StringBuffer(String.valueOf(String.valueOf(us.iUnusedSize))).append("K").toString();
		}
		String strLbl1 = new StringBuffer(String.valueOf(this.ms.resource.getString("mail.leftspace"))).append(":").toString();

		strLbl1 = new StringBuffer(String.valueOf(strLbl1)).append(strTemp).toString();
		Label label = new Label();
		label.setValue(strLbl1);
		
		Html html = new Html();		
		html.setStyle("font-size:12px;");

		// The HTML lists remaining, used and total space on separate lines, with used space
		// formatted by Util.formatbytesString from the byte count.
		String strContent = strLbl1;
		strContent = new StringBuffer(String.valueOf(strContent)).append("<br/>").toString();
		strContent = new StringBuffer(String.valueOf(strContent)).append(this.ms.resource.getString("mail.usedspace")).append(":").append(Util.formatbytesString(us.iUsedSize_byte)).toString();		
		strContent = new StringBuffer(String.valueOf(strContent)).append("<br/>").toString();
		strContent = new StringBuffer(String.valueOf(strContent)).append(this.ms.resource.getString("mail.totalspace")).append(":").toString();
		strTemp = "";
		// strTotal stays empty for an unlimited quota; it is only used in the tooltip, which needs
		// a positive total.
		String strTotal = ""; 
		if(us.iTotalSize < 0)		
		{
			strTemp = this.ms.resource.getString("mail.nolimited");
		}
		else
		{
			strTemp = new StringBuffer(String.valueOf(String.valueOf(us.iTotalSize))).append("K").toString();
			strTotal = strTemp;
		}
		strContent = new StringBuffer(String.valueOf(strContent)).append(strTemp).toString();
		long iPrecUsedSize = us.iPrecUsedSize;
		// A negative percentage is clamped to 0 so the bar's CSS width is never negative; a value
		// of 35 draws a bar filling 35% of the 200px cell.
		if(iPrecUsedSize<0)
		{
			iPrecUsedSize = 0;
		}
		String strTitle = null;
		// The tooltip text, built from the total and the percentage, exists only for a positive
		// total, so a zero or unlimited quota gets a bar without a title.
		if(us.iTotalSize>0)
		{
			strTitle = new StringBuffer("您使用了").append(strTotal).append("中的").append(iPrecUsedSize).append("%").toString();
		}
		strContent = new StringBuffer(String.valueOf(strContent)).append("<br/><table cellSpacing=\"0\" cellPadding=\"0\" width=\"200px\" border=\"0\">").toString();
		strContent = new StringBuffer(String.valueOf(strContent)).append("<tr><td width=\"100%\" style=\"border:1px solid #C7C8CB;padding:1px;\">").toString();
		if(strTitle!=null)
		{
			strContent = new StringBuffer(String.valueOf(strContent)).append("<div title=\"").append(strTitle).append("\" style=\"background:#C7C8CB;WIDTH:").append(iPrecUsedSize).append("%;HEIGHT:10px;\">").toString();
		}
		else
		{
			strContent = new StringBuffer(String.valueOf(strContent)).append("<div  style=\"background:#C7C8CB;WIDTH:").append(iPrecUsedSize).append("%;HEIGHT:10px;\">").toString();
		}
		strContent = new StringBuffer(String.valueOf(strContent)).append("</div></td></tr></table>").toString();
		
		html.setContent(strContent);
		html.setParent(div);
		
		listbox = new Listbox();
		// Single selection with checkmarks. The first, unlabeled 5% column holds the checkmark and
		// the second, also unlabeled, holds the folder's display name.
		listbox.setMultiple(false);
		listbox.setCheckmark(true);
		listbox.setFixedLayout(true);
		listbox.setStyle("background:white;");
		listbox.setParent(this);
		Listhead lh = new Listhead();
		lh.setSizable(true);
		lh.setParent(listbox);
		Listheader lher = new Listheader();
		lher.setWidth("5%");
		lher.setAlign("center");
		lher.setParent(lh);
		lher = new Listheader();
		lher.setWidth("30%");
		lher.setAlign("center");
		lher.setParent(lh);
		lher = new Listheader();
		lher.setWidth("20%");
		lher.setAlign("center");
		lher.setLabel(this.ms.resource.getString("mail.totalnum"));
		lher.setParent(lh);
		lher = new Listheader();
		lher.setWidth("20%");
		lher.setAlign("center");
		lher.setLabel(this.ms.resource.getString("mail.newnum"));
		lher.setParent(lh);
		lher = new Listheader();
		lher.setWidth("20%");
		lher.setAlign("center");
		lher.setLabel(this.ms.resource.getString("mail.readnum"));
		lher.setParent(lh);	
		
		
	}
	
	public void showFolderList()
	{
		// Clears the old rows first so repeated refreshes do not stack duplicates.
		this.listbox.getItems().clear();
		// Passes 1 as the last argument, where the edit and delete paths pass 0, and the loaded
		// list is also stored on the session under "folderlist".
		ArrayList hsFolders = MessageAdmin.getFolderList(this.ms,this.ms.userinfo.domain,this.ms.userinfo.getUid(),1);		
		this.ms.setAttribute("folderlist",hsFolders);
		int iSize = hsFolders.size();
		Folder tempFolder = null;
		for(int k = 0 ; k < iSize ; k++)
		{
			tempFolder = (Folder)hsFolders.get(k);
			Listitem listitem = new Listitem();
			listitem.setSclass("row-border item");
			listitem.setHeight("25px");
			listitem.setParent(this.listbox);
			// Each row gets its own FolderTreeDblClickEvent listener bound to that folder's
			// internal name and this panel.
			listitem.addEventListener(ZKVars.ClickEvent,new FolderTreeDblClickEvent(this.ms,tempFolder.FolderName,this));
			Listcell lc = new Listcell();
			listitem.setAttribute("listid",tempFolder.FolderName);
			listitem.setAttribute("folderdesc",tempFolder.FolderDesc);
			
			// The first cell stays empty because it sits under the checkmark column.
			lc.setParent(listitem);
			lc = new Listcell();
			lc.setParent(listitem);
			lc.setLabel(tempFolder.FolderDesc);
			
			lc = new Listcell();
			lc.setParent(listitem);
			lc.setLabel(String.valueOf(tempFolder.iTotalMsg));
			
			lc = new Listcell();
			lc.setParent(listitem);
			lc.setLabel(String.valueOf(tempFolder.iNewMsg));
			
			lc = new Listcell();
			lc.setParent(listitem);
			lc.setLabel(String.valueOf(tempFolder.iReadMsg));
		}
	}
	
	public void refresh()
	{
		this.showFolderList();
	}
	
	public void clean()
	{
		Set s = listbox.getSelectedItems();
		Iterator it = s.iterator();
		int iSize = s.size();
		if(iSize == 0)
		{
			return;
		}
		// If the dialog throws, iRet stays 0, which does not equal Messagebox.OK, so the clean is
		// treated as cancelled.
		int iRet = 0;
		try
		{
			iRet = Messagebox.show("要清除所选文件夹，所清除的邮件不能恢复，你确认吗?","操作提示",Messagebox.OK|Messagebox.CANCEL,"z-msgbox z-msgbox-question");
		}
		catch (Exception e)
		{
			
		}
		if(iRet!=Messagebox.OK)
		{
			return;
		}
		Listitem li = null;
		String listid = null;
		// Every selected folder is passed to MessageAdmin.deleteMsg_Folder. The folder list itself
		// is not changed here, and the refresh afterwards updates the counts.
		while(it.hasNext())
		{
			li = (Listitem)(it.next());
			listid = (String)(li.getAttribute("listid"));
			MessageAdmin.deleteMsg_Folder(this.ms.userinfo.domain,this.ms.userinfo.getUid(),this.ms.userinfo,"0",listid);
		}
		this.refresh();
	}
	
	public void delete()
	{
		Set s = listbox.getSelectedItems();
		Iterator it = s.iterator();
		int iSize = s.size();
		if(iSize == 0)
		{
			return;
		}
		int iRet = 0;
		try
		{
			iRet = Messagebox.show("要删除所选文件夹，你确认吗?","操作提示",Messagebox.OK|Messagebox.CANCEL,"z-msgbox z-msgbox-question");
		}
		catch (Exception e)
		{
			
		}
		if(iRet!=Messagebox.OK)
		{
			return;
		}
		Listitem li = null;
		ArrayList alFolder = MessageAdmin.getFolderList(this.ms,this.ms.userinfo.domain,this.ms.userinfo.getUid(),0);
		// If the folder list cannot be loaded, nothing is deleted and no message is shown.
		if(alFolder!=null)
		{
			ArrayList al = new ArrayList();
			String listid = null;
			// The first pass only validates: a flagged or missing folder aborts the whole delete
			// with a message, before anything is removed.
			while(it.hasNext())
			{					
				li = (Listitem)(it.next());
				listid = (String)(li.getAttribute("listid"));
				if(Folder.beBL(listid)==true)
				{
					ZKUtil.info(this.ms,"bebl",ZKUtil.InfoType_FAIL);
					return;					
				}
				Folder tempFolder = MessageAdmin.findFolder(alFolder,listid);
				if(tempFolder==null)
				{
					ZKUtil.info(this.ms,"foldernotexist",ZKUtil.InfoType_FAIL);
					return;
				}
				al.add(listid);
			}
			iSize = al.size();
			if(iSize>0)
			{
				String foldername = null;
				Folder tempFolder = null;
				// The second pass drops each folder from the loaded list and deletes it through
				// FolderAdmin.del, and the trimmed list is saved once after the loop.
				for(int i = 0 ; i < iSize ; i++)
				{
					foldername = (String)(al.get(i));
					tempFolder = MessageAdmin.findFolder(alFolder,foldername);
					alFolder.remove(tempFolder);
					FolderAdmin.del(this.ms.userinfo,this.ms.userinfo.domain,this.ms.userinfo.getUid(),foldername);
				}
				FolderAdmin.save(this.ms.userinfo.domain,this.ms.userinfo.getUid(),alFolder);
			}		
			ZKUtil.info(this.ms,"efsuccess",ZKUtil.InfoType_SUCCESS);
			this.refresh();
		}
	}

}
