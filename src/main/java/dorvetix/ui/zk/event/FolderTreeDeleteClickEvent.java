/*
 * Deletes a mail folder chosen in the folder tree after the user confirms. onEvent reads the
 * folder name and description from the selected tree item, asks OK/Cancel, and loads the user's
 * folder list. It rejects folders that Folder.beBL flags and names missing from that list.
 * Otherwise it removes the entry from the list, deletes the folder through FolderAdmin, saves the
 * shortened list and refreshes the tree. Each outcome is reported through ZKUtil.info under a
 * message key.
 */
package dorvetix.ui.zk.event;

import java.util.ArrayList;

import org.zkoss.zk.ui.event.Event;
import org.zkoss.zk.ui.event.EventListener;
import org.zkoss.zul.Messagebox;
import org.zkoss.zul.Treeitem;

import dorvetix.ui.zk.FolderTree;
import dorvetix.ui.zk.ZKUtil;
import dorvetix.util.Folder;
import dorvetix.web.FolderAdmin;
import dorvetix.web.MailSession;
import dorvetix.web.MessageAdmin;

public class FolderTreeDeleteClickEvent implements EventListener{

	private MailSession ms = null;
	public FolderTree foldertree = null;
	public FolderTreeDeleteClickEvent(MailSession ms, FolderTree ft)
	{
		this.ms = ms;
		this.foldertree = ft;
	}

	public void onEvent(Event arg0)
	{
		Treeitem ti = foldertree.getSelectedItem();
		if (ti == null){
			ZKUtil.info(ms, "foldernotexist", ZKUtil.InfoType_FAIL);
			return;
		}

		String foldername = (String)(ti.getAttribute("foldername"));
		String folderdesc = (String)(ti.getAttribute("folderdesc"));
		
		int iRet = 0;
		try{
			// The prompt shows folderdesc, while the lookups and the delete use foldername.
			iRet = Messagebox.show("要删除所选本文件夹(" + folderdesc + ")，你确认吗?", "操作提示", Messagebox.OK | Messagebox.CANCEL, Messagebox.QUESTION);
		}catch (Exception e){
			
		}
		if (iRet != Messagebox.OK)return;

		// The list is loaded only after confirmation, so a cancelled prompt reads no folder data.
		ArrayList alFolder = MessageAdmin.getFolderList(ms, ms.userinfo.domain, ms.userinfo.getUid(),0);

    	if(Folder.beBL(foldername))
    	{
    		ZKUtil.info(ms, "bebl",ZKUtil.InfoType_FAIL);
    		return;
    	}
    	
    	Folder tempFolder = MessageAdmin.findFolder(alFolder, foldername);
    	
    	if(tempFolder == null)
    	{
    		ZKUtil.info(ms, "foldernotexist", ZKUtil.InfoType_FAIL);
    		return;
    	}
    	    	
    	tempFolder = MessageAdmin.findFolder(alFolder, foldername);
    	alFolder.remove(tempFolder);
    	FolderAdmin.del(ms.userinfo, ms.userinfo.domain, ms.userinfo.getUid(), foldername);

    	// The list saved here lacks the deleted entry, which keeps the stored folder list in step
    	// with the delete above.
    	FolderAdmin.save(ms.userinfo.domain, ms.userinfo.getUid(), alFolder);
		foldertree.refresh();

    	ZKUtil.info(ms, "efsuccess",ZKUtil.InfoType_SUCCESS);				


	}
}
