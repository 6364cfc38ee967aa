/*
 * Deletes the network disk folder selected in the tree after an OK/Cancel prompt naming it, then
 * refreshes the tree. The delete goes through the user's file set by the item's full path id,
 * scoped to the session's domain and uid. If the file set cannot be loaded, nothing is deleted.
 */
package dorvetix.ui.zk.event;

import org.zkoss.zk.ui.event.Event;
import org.zkoss.zk.ui.event.EventListener;
import org.zkoss.zul.Messagebox;
import org.zkoss.zul.Treeitem;

import dorvetix.oa.file.TFileAdmin;
import dorvetix.oa.file.TFileSet;
import dorvetix.ui.zk.NetdiskTree;
import dorvetix.web.MailSession;

public class NetdiskTreeDeleteClickEvent implements EventListener{

	private MailSession ms = null;
	public NetdiskTree netdisktree = null;
	public NetdiskTreeDeleteClickEvent(MailSession ms, NetdiskTree nt)
	{
		this.ms = ms;
		this.netdisktree = nt;
	}

	public void onEvent(Event arg0)
	{
		Treeitem ti = netdisktree.getSelectedItem();
		// Expects a selected item that carries pathname and pathfullid attributes.
		String spathname = (String)(ti.getAttribute("pathname"));
		String spathfullid = (String)(ti.getAttribute("pathfullid"));
		String spathid = (String)(ti.getAttribute("pathid"));
		
		int iRet = 0;
		try{
			iRet = Messagebox.show("要删除所选文件夹(" + spathname + ")，你确认吗?", "操作提示", Messagebox.OK | Messagebox.CANCEL, Messagebox.QUESTION);
		}catch (Exception e){
			
		}
		// Any answer other than OK returns before the file set is loaded.
		if (iRet != Messagebox.OK)return;

		TFileSet fs = null;
		try{
    		fs = TFileAdmin.getTFileSet(ms);
    	}catch (Exception e) {
		}
		if (fs == null) {
			return;
		}
		
		fs.delPath(ms.userinfo.domain,ms.userinfo.getUid(),spathfullid);
		netdisktree.refresh();
	}
}
