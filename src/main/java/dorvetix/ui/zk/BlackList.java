/*
 * Shows and edits the session user's personal blacklist in a listbox under a menubar with add,
 * delete and refresh items. init builds only the menubar and an empty listbox with three headers,
 * and rows appear when refresh calls showBlackList. Add opens a modal window holding a
 * BlackListEdit that receives this instance. Delete gathers the "type:value" ids stored on the
 * selected rows, passes them to BWAddressList.delete, and reloads the list.
 */
package dorvetix.ui.zk;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Set;

import org.zkoss.zk.ui.event.Event;
import org.zkoss.zk.ui.event.EventListener;
import org.zkoss.zul.Div;
import org.zkoss.zul.Listbox;
import org.zkoss.zul.Listcell;
import org.zkoss.zul.Listhead;
import org.zkoss.zul.Listheader;
import org.zkoss.zul.Listitem;
import org.zkoss.zul.Menubar;
import org.zkoss.zul.Menuitem;
import org.zkoss.zul.Messagebox;
import org.zkoss.zul.Window;

import dorvetix.util.BWAddress;
import dorvetix.util.BWAddressList;
import dorvetix.web.MailSession;

public class BlackList extends Div{
	private MailSession ms = null;
	public MainTabbox	mtb = null;
	public Listbox	listbox = null;
	
	public BlackList(MailSession ms){
		this.ms = ms;
	}
	
	Menuitem miAdd = null;
	Menuitem miDelete = null;
	
	/**
	 * Self reference so the anonymous listeners and the edit dialog can reach this instance.
	 */
	BlackList bl = this;
	
	public void init(){
	
		//创建菜单条
		Menubar menubar = new Menubar();
		menubar.setParent(this);
		Menuitem mi = null;
		
		//新增
		miAdd = new Menuitem();
		miAdd.setLabel(ms.resource.getString("common.add"));
		miAdd.setParent(menubar);
		miAdd.addEventListener("onClick",new EventListener() {
			public void onEvent(Event event) {				
				// Each click builds a fresh window; the editor gets the window and this list
				// before the window is shown.
				Window win = new Window();
				BlackListEdit ble = new BlackListEdit(ms);
				ble.win = win;
				ble.init();
				ble.setParent(win);
				
				ble.bl = bl;
				
				win.setWidth("350px");
				win.setHeight("200px");
				
				win.setBorder("normal");
				win.setClosable(true);
				
				win.setTitle(ms.resource.getString("menu.blacklist"));
				
				// The window is placed on the clicking page before doModal, and any exception from
				// doModal is ignored.
				win.setPage(event.getPage());
				
				try {
					win.doModal();
				} catch (Exception e){
					
				}
			}
		});
		
		//删除
		miDelete = new Menuitem();
		miDelete.setLabel(ms.resource.getString("common.delete"));
		miDelete.setParent(menubar);
		miDelete.addEventListener("onClick",new EventListener() {
			public void onEvent(Event event) {
				bl.delete();
			}
		});
		
		//刷新
		miDelete = new Menuitem();
		miDelete.setLabel(ms.resource.getString("common.refresh"));
		miDelete.setParent(menubar);
		miDelete.addEventListener("onClick",new EventListener() {
			public void onEvent(Event event) {
				bl.refresh();
			}
		});
		
		//主体列表框
		listbox = new Listbox();
		// Multiple selection with checkmarks; the unlabelled 5% first header lines up with the
		// empty first cell of each row, and the widths add up to 100%.
		listbox.setMultiple(true);
		listbox.setCheckmark(true);
		listbox.setFixedLayout(true);
		listbox.setStyle("background:white;");
		listbox.setParent(this);
		Listhead lh = new Listhead();
		lh.setSizable(true);
		lh.setParent(listbox);
		
		Listheader lher = null;
		
		lher = new Listheader();
		lher.setWidth("5%");
		lher.setAlign("center");
		lher.setParent(lh);
		
		lher = new Listheader();
		lher.setWidth("50%");
		lher.setAlign("center");
		lher.setLabel(ms.resource.getString("blacklist.content"));
		lher.setParent(lh);
		
		lher = new Listheader();
		lher.setWidth("45%");
		lher.setAlign("center");
		lher.setLabel(ms.resource.getString("blacklist.type"));
		lher.setParent(lh);
	}
	
	public void showBlackList(){
		// Existing rows are removed first so a refresh does not duplicate them.
		listbox.getItems().clear();
		
		BWAddressList bwl = new BWAddressList("blacklist");
		
		
		// Always loads the personal blacklist for the session user's domain and uid.
		bwl.init("personal",ms.userinfo.domain,ms.userinfo.getUid());
		
		BWAddress addr = null;
		int iSize = bwl.alBWList.size();
		String strValue = "";
		String strType = "";
		for(int  k = 0;k < iSize ;k ++){
			addr = (BWAddress)bwl.alBWList.get(k);
			
			// Four types are recognised; any other type keeps strValue and strType from the
			// previous entry, or empty strings for the first entry.
			if(addr.addrtype.equals("ip")){
				strValue = addr.ip;
				strType = ms.resource.getString("blacklist.ip");
				
			} else if(addr.addrtype.equals("address")){
				strValue = addr.address;
				strType = ms.resource.getString("blacklist.email");
				
			} else if(addr.addrtype.equals("domain")){
				strValue = addr.domain;
				strType = ms.resource.getString("blacklist.domain");
			
			} else if(addr.addrtype.equals("network")){				
				strValue = new StringBuffer(String.valueOf(addr.network_ip)).append(":").append(addr.network_netmask).toString();
				strType = ms.resource.getString("blacklist.network");
				
			}
			
			Listitem listitem = new Listitem();
			listitem.setSclass("row-border item");
			listitem.setHeight("25px");	
			listitem.setParent(listbox);
			
			Listcell lc = new Listcell();
			listitem.setAttribute("listid",new StringBuffer(String.valueOf(addr.addrtype)).append(":").append(strValue).toString());
			lc.setParent(listitem);
			
			lc = new Listcell();
			lc.setParent(listitem);
			lc.setLabel(strValue);
			
			lc = new Listcell();
			lc.setParent(listitem);
			lc.setLabel(strType);
			
		}
	}
	
	public void refresh(){
		showBlackList();
	}
	
	/**
	 * Does nothing when no row is selected. If the confirm box throws, iRet stays 0, which is not
	 * OK, so nothing is deleted.
	 */
	public void delete(){
		
		//执行删除操作
		Set s = listbox.getSelectedItems();
		Iterator it = s.iterator();
		int iSize = s.size();
		if(iSize == 0)
			return;
		
		int iRet = 0;
		try {
			iRet = Messagebox.show("要删除所选黑名单，你确认吗?", "操作提示", Messagebox.OK | Messagebox.CANCEL, Messagebox.QUESTION);
		} catch (Exception e){
			
		}
		
		if(iRet != Messagebox.OK) return;
		
		Listitem li = null;
		
		BWAddressList bwl = new BWAddressList("blacklist");
		bwl.init("personal",ms.userinfo.domain,ms.userinfo.getUid());
		if(bwl != null){
			// Copies the ids of the selected rows into an array for a single delete call.
			ArrayList al = new ArrayList();
			while(it.hasNext()){
				li = (Listitem)it.next();
				String listid = (String)li.getAttribute("listid");
				al.add(listid);
			}
			
			iSize = al.size();
			if(iSize > 0){
				String str[] = new String[iSize];
				for(int i = 0 ;i < iSize ;i ++){
					str[i] = (String)al.get(i);
				}
				
				bwl.delete(str);
			}
			
			// Reloads the list so the deleted rows disappear.
			refresh();
		}
	}
}
