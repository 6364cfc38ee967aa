/*
 * Builds a ZK tree for one of the session user's address books: personal, domain, or public for
 * any other type value. init adds one collapsed root item labelled from resource strings, then
 * fills it from the session's UserAddrBook through addFolder, which recurses into nested folders.
 * Every root and folder cell gets an AddressTreeDblClickEvent listener carrying the book type and
 * a folder id. refresh clears all children before calling init again, so repeated builds do not
 * stack roots.
 */
package dorvetix.ui.zk;

import java.util.ArrayList;

import org.zkoss.zk.ui.Page;
import org.zkoss.zul.Menupopup;
import org.zkoss.zul.Tree;
import org.zkoss.zul.Treecell;
import org.zkoss.zul.Treechildren;
import org.zkoss.zul.Treeitem;
import org.zkoss.zul.Treerow;

import dorvetix.addressbook.AddressFolder;
import dorvetix.ui.zk.event.AddressTreeDblClickEvent;
import dorvetix.util.UserAddrBook;
import dorvetix.web.MailSession;

public class AddressTree extends Tree {
	/**
	 * Session that supplies the resource strings and the user's address book; both are read on
	 * every init.
	 */
	private MailSession ms = null;
	public MainTabbox	mtb = null;
	
	/**
	 * Book type: "personal" and "domain" are matched exactly, and any other value takes the public
	 * branches.
	 */
	public String addrType	= "public";
	
	public AddressTree(MailSession ms,String addrType){
		this.ms = ms;
		this.addrType = addrType;
	}
	
	Menupopup popup = null;
	
	//选择邮件地址时，使能双击进行选择
	public boolean	bSelect = false;
	public AddressSelect addressselect = null;
	
	boolean bFirstList = false;
	
	/**
	 * Reads the page's "tm_firstload" attribute only when the tree is already attached to a page.
	 * Calling it twice without clearing would add a second root, which is why refresh clears
	 * first.
	 */
	public void init(){
		Page p = this.getPage();
		if(p != null) {
			String strFirstload = (String) p.getAttribute("tm_firstload");
			if(strFirstload != null && strFirstload.equals("true")) {
				bFirstList = true;
			}			
		}
			
		
		//指定树风格
		this.setZclass("z-dottree");		
		
		//根树目录
		Treechildren tc = new Treechildren();
		tc.setParent(this);																
		Treeitem tiRoot = new Treeitem();
		tiRoot.setOpen(false);
		tiRoot.setParent(tc);
		Treerow trRoot = new Treerow();
		trRoot.setParent(tiRoot);
				
		String addrFoldName = "";
		// Label is book name plus the "addressbook.bookname" string, e.g. the personal string
		// followed by that suffix.
		if(addrType.equals("personal")) {
			addrFoldName = ms.resource.getString("addressbook.personal");
		} else if(addrType.equals("domain")) {
			addrFoldName = ms.resource.getString("addressbook.domain");
		} else {
			addrFoldName = ms.resource.getString("addressbook.public");
		}
		
		addrFoldName += (ms.resource.getString("addressbook.bookname"));
		
		Treecell tcx = new Treecell(addrFoldName);
		tcx.setParent(trRoot);
		if(bFirstList) {
			tcx.setImage(new StringBuffer(String.valueOf(ZKVars.RequestPrefix)).append("img/right_addr.gif").toString());
		} else {
			tcx.setImage(new StringBuffer(String.valueOf(ZKVars.RequestPrefix)).append("img/right_addr.gif").toString());
		}
		
		// The root listener gets "/" as its folder id, while folder listeners get the folder's
		// full id.
		tcx.addEventListener(ZKVars.ClickEvent,new AddressTreeDblClickEvent(ms,this,addrType,"/"));
		
		
		//地址簿文件夹
		UserAddrBook uab = ms.userinfo.getAddrBook();
		if(addrType.equals("personal")){
			this.addFolder(tiRoot,uab.m_PersonalAddress.alAddressFolder);
		} else if(addrType.equals("domain")){
			this.addFolder(tiRoot,uab.m_DomainAddress.alAddressFolder);
		} else {
			// null while the public book has no file (UserAddrBook.getPublicAddresslist drops it then)
			if(uab.m_PublicAddress != null)
				this.addFolder(tiRoot,uab.m_PublicAddress.alAddressFolder);
		}
	}
	
	public void refresh() {
		this.getChildren().clear();
		init();
	}
	
	//加入文件夹
	public void addFolder(Treeitem parentItem,ArrayList alFolder){
		if(alFolder == null)
			return;
		
		int iSize = alFolder.size();
		if(iSize == 0)
			return;
		
		Treechildren tcFolder = new Treechildren();
		tcFolder.setParent(parentItem);
		
		AddressFolder f = null;
		for(int k = 0 ; k < iSize ;k ++){
			f = (AddressFolder)alFolder.get(k);
			Treeitem tiFolder = new Treeitem();
			tiFolder.setParent(tcFolder);
			// Keeps the folder's full name and full id on the item so code holding the item can
			// read them.
			tiFolder.setAttribute("foldername",f.getFullName());
			tiFolder.setAttribute("folderid",f.getFullId());

			Treerow trFolder = new Treerow();
			trFolder.setParent(tiFolder);
			Treecell tcxFolder = new Treecell(f.m_FolderName);
			tcxFolder.setParent(trFolder);
			String tempId = f.getFullId();
			tcxFolder.addEventListener(ZKVars.ClickEvent,new AddressTreeDblClickEvent(ms,this,addrType,tempId));
			
			tcxFolder.setImage(new StringBuffer(String.valueOf(ZKVars.RequestPrefix)).append("img/addressfolder.gif").toString());
			
			
			//递归建立文件夹
			if(f.alAddressFolder != null)
				addFolder(tiFolder,f.alAddressFolder);
		}
		
	}
	
	/**
	 * Does nothing.
	 */
	public void folderAction(){
		return;
	}

}
