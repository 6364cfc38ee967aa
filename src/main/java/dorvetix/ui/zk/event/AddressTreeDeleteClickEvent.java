/*
 * Deletes the selected folder from the user's personal address book after an OK/Cancel prompt
 * naming it, then refreshes the tree. The folder comes from the folderid attribute of the selected
 * tree item, so the stored addrtype plays no part in which book is changed.
 */
package dorvetix.ui.zk.event;

import org.zkoss.zk.ui.event.Event;
import org.zkoss.zk.ui.event.EventListener;
import org.zkoss.zul.Messagebox;
import org.zkoss.zul.Treeitem;

import dorvetix.ui.zk.AddressTree;
import dorvetix.util.UserAddrBook;
import dorvetix.web.MailSession;

public class AddressTreeDeleteClickEvent implements EventListener{

	private MailSession ms = null;
	public String addrtype = null;
	public AddressTree addresstree = null;
	public AddressTreeDeleteClickEvent(MailSession ms, AddressTree at, String addrtype)
	{
		this.ms = ms;
		this.addrtype = addrtype;
		this.addresstree = at;
	}

	public void onEvent(Event arg0)
	{
		Treeitem ti = addresstree.getSelectedItem();
		// Expects a selected item that carries foldername and folderid attributes.
		String sfoldername = (String)(ti.getAttribute("foldername"));
		String sfolderid = (String)(ti.getAttribute("folderid"));
		
		int iRet = 0;
		UserAddrBook uab = ms.userinfo.getAddrBook();
		try{
			iRet = Messagebox.show("要删除所选地址本文件夹(" + sfoldername + ")，你确认吗?", "操作提示", Messagebox.OK | Messagebox.CANCEL, Messagebox.QUESTION);
		}catch (Exception e){
			
		}
		// Any answer other than OK returns before anything is deleted.
		if (iRet != Messagebox.OK)return;
		
		uab.m_PersonalAddress.delAddressFolder_id(sfolderid);
		addresstree.refresh();

	}
}
