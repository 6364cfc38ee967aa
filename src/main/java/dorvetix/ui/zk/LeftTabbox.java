/*
 * Builds the left-hand accordion navigation. Its tabs are mail folders, address books with the
 * organization tree, an optional bulletin board, network disk, and settings. Every Tab added to
 * tabs is matched by a Tabpanel added to tabpanels in the same order, because a tab is paired with
 * the panel at the same position. Folder, personal address and personal netdisk trees get
 * right-click popups with add and delete handlers. Settings rows open modal editors or ask the
 * main tabbox for a tab. setMainTabbox must run after init, because it dereferences trees that
 * only init creates.
 */
package dorvetix.ui.zk;

import org.zkoss.zk.ui.event.Event;
import org.zkoss.zk.ui.event.EventListener;
import org.zkoss.zul.Div;
import org.zkoss.zul.Listbox;
import org.zkoss.zul.Listcell;
import org.zkoss.zul.Listitem;
import org.zkoss.zul.Menuitem;
import org.zkoss.zul.Menupopup;
import org.zkoss.zul.Menuseparator;
import org.zkoss.zul.Tab;
import org.zkoss.zul.Tabbox;
import org.zkoss.zul.Tabpanel;
import org.zkoss.zul.Tabpanels;
import org.zkoss.zul.Tabs;
import org.zkoss.zul.Window;

import dorvetix.ui.zk.event.AddressTreeAddClickEvent;
import dorvetix.ui.zk.event.AddressTreeDeleteClickEvent;
import dorvetix.ui.zk.event.FolderTreeAddClickEvent;
import dorvetix.ui.zk.event.FolderTreeDeleteClickEvent;
import dorvetix.ui.zk.event.NetdiskTreeAddClickEvent;
import dorvetix.ui.zk.event.NetdiskTreeDeleteClickEvent;
import dorvetix.web.Domain;
import dorvetix.web.DomainAdmin;
import dorvetix.web.MailSession;
import dorvetix.web.ServerConf;

public class LeftTabbox extends Tabbox {

  /**
   * Session that supplies resource strings, user and account flags, and the domain name used for
   * lookups.
   */
  private MailSession ms = null;
  
  /**
   * tabs and tabpanels are filled side by side. Each tab must be followed by exactly one panel, or
   * later tabs would show the wrong content.
   */
  private Tabs tabs = null;
  private Tabpanels tabpanels = null;
  /**
   * Null until setMainTabbox is called; the settings click handlers check for null before using
   * it.
   */
  private MainTabbox mtb = null;
  
  /**
   * Package-private tree references. The netdisk trees and bulletintree can stay null depending on
   * configuration, which setMainTabbox checks.
   */
  FolderTree ft = null;
  AddressTree addrtreePublic = null;
  AddressTree addrtreeDomain = null;
  AddressTree addrtreePersonal = null;
  OrganizationTree orgtree = null;
  NetdiskTree netdisktree = null;
  NetdiskTree netdisktreeDomain = null;
  NetdiskTree netdisktreePublic = null;
  BulletinTree bulletintree = null;
  
  public LeftTabbox(MailSession _ms) {
    this.ms = _ms;
  }

  /**
   * Context popups. popupNetdisk stays null when the file manager is disabled.
   */
  Menupopup popupAddresstree= null;
  Menupopup popupNetdisk = null;
  Menupopup popupFolder = null;

  public void init() {

    // In the accordion mold only one tab's panel is expanded at a time.
    this.setMold("accordion");
    
    tabs = new Tabs();
    tabs.setParent(this);
    
    tabs.setWidth("60px");
    
    tabpanels = new Tabpanels();
    tabpanels.setParent(this);

    Tab tab = null;
    Tabpanel tp = null;
    

    tab = new Tab();
    tab.setId("lefttab_mail");
    tab.setLabel(ms.resource.getString("menu.mail"));
    tab.setParent(tabs);
    tab.setClosable(false);
    
    tp = new Tabpanel();
    tp.setParent(tabpanels);
    
    ft = new FolderTree(ms);
    ft.setParent(tp);
    ft.init();
    
    popupFolder = new Menupopup(); 
    // getPage() is read when init runs, so the popup goes onto whatever page this tabbox belongs
    // to at that moment.
    popupFolder.setPage(getPage());      
    
    Menuitem item = new Menuitem();
    item.setLabel(ms.resource.getString("mailbox.addfolder"));
    item.setParent(popupFolder);
    // Both handlers receive ft, so they act on the folder tree built just above.
    item.addEventListener("onClick", new FolderTreeAddClickEvent(ms, ft));
    Menuseparator msp = new Menuseparator();
    msp.setParent(popupFolder);
    item = new Menuitem();
    item.setLabel(ms.resource.getString("mailbox.delfolder"));
    item.setParent(popupFolder);
    item.addEventListener("onClick", new FolderTreeDeleteClickEvent(ms, ft));
    
    // Ties the popup to the folder tree so that a right-click on the tree opens it.
    ft.setContext(popupFolder);
    


    tab = new Tab();
    tab.setId("lefttab_address");
    tab.setLabel(ms.resource.getString("menu.addressbook"));
    tab.setParent(tabs);
    tab.setClosable(false);

    tp = new Tabpanel();
    tp.setParent(tabpanels);
    
    // One Div holds the public, domain and personal address trees and then the organization tree,
    // stacked in that order in a single panel.
    Div div = new Div();
    div.setParent(tp);
    
    addrtreePublic = new AddressTree(ms, "public");
    addrtreePublic.setParent(div);
    addrtreePublic.init();
    
    addrtreeDomain = new AddressTree(ms, "domain");
    addrtreeDomain.setParent(div);
    addrtreeDomain.init();
    
    addrtreePersonal = new AddressTree(ms, "personal");
    addrtreePersonal.setParent(div);
    addrtreePersonal.init();

    
    popupAddresstree = new Menupopup(); 
    popupAddresstree.setPage(getPage());      

    item = new Menuitem();
    item.setLabel(ms.resource.getString("netdisk.addfolder"));
    item.setParent(popupAddresstree);
    // Only the personal address tree gets add and delete actions. "personal" and "/" are passed to
    // the handler as they stand.
    item.addEventListener("onClick", new AddressTreeAddClickEvent(ms, addrtreePersonal, "personal", "/"));
    msp = new Menuseparator();
    msp.setParent(popupAddresstree);
    item = new Menuitem();
    item.setLabel(ms.resource.getString("addressbook.delfolder"));
    item.setParent(popupAddresstree);
    item.addEventListener("onClick", new AddressTreeDeleteClickEvent(ms, addrtreePersonal, "personal"));
    
    addrtreePersonal.setContext(popupAddresstree);
    
    orgtree = new OrganizationTree(ms);
    orgtree.setParent(div);
    orgtree.init();
    
    // With the bulletin flag off, neither tab nor panel is added, so the tab and panel counts stay
    // equal and bulletintree remains null.
    if(ServerConf.b_WM_ENABLE_BULLETIN) {
    	
    	tab = new Tab();
    	tab.setId("lefttab_bulletin");
    	tab.setLabel(ms.resource.getString("bulletin.title"));
    	tab.setParent(tabs);
    	tab.setClosable(false);

    	tp = new Tabpanel();
    	tp.setParent(tabpanels);
	
    	bulletintree = new BulletinTree(ms);
    	bulletintree.setParent(tp);
    	bulletintree.init();
    }
    
    // The netdisk tab and its panel are always added. When the file manager is off, the panel
    // stays empty.
    tab = new Tab();
    tab.setId("lefttab_netdisk");
    tab.setLabel(ms.resource.getString("menu.netdisk"));
    tab.setParent(tabs);
    tab.setClosable(false);
    
    tp = new Tabpanel();
    tp.setParent(tabpanels);

    // With the file manager off, none of the three netdisk trees is created, and setMainTabbox
    // skips them.
    if(ms.userinfo.EnableFileManager()) {    
    	
	    netdisktree = new NetdiskTree(ms);
	    netdisktree.setParent(tp);
	    // The argument picks the tree's scope: "" here, "domain" and "public" for the trees below.
	    netdisktree.init("");

	    popupNetdisk = new Menupopup(); 
	    popupNetdisk.setPage(getPage());      
	    
	    item = new Menuitem();
	    item.setLabel(ms.resource.getString("netdisk.addfolder"));
	    item.setParent(popupNetdisk);
	    item.addEventListener("onClick", new NetdiskTreeAddClickEvent(ms, netdisktree));
	    msp = new Menuseparator();
	    msp.setParent(popupNetdisk);
	    item = new Menuitem();
	    item.setLabel(ms.resource.getString("addressbook.delfolder"));
	    item.setParent(popupNetdisk);
	    item.addEventListener("onClick", new NetdiskTreeDeleteClickEvent(ms, netdisktree));
	    
	    netdisktree.setContext(popupNetdisk);
	    
	    Domain domain = DomainAdmin.getDomain(ms.userinfo.domain);
	    // Up to three netdisk trees can share this panel. The domain tree depends on the domain's
	    // own setting, the public tree on the server flag.
	    if (domain.enable_domain_netdisk) {
	      netdisktreeDomain = new NetdiskTree(ms);
	      netdisktreeDomain.setParent(tp);
	      netdisktreeDomain.init("domain");
	    } 
	    
	    if (ServerConf.b_FM_ENABLE_PUBLIC_NETDISK) {
	      netdisktreePublic = new NetdiskTree(ms);
	      netdisktreePublic.setParent(tp);
	      netdisktreePublic.init("public");
	    }
    }
    

    tab = new Tab();
    tab.setId("setting");
    tab.setLabel(ms.resource.getString("menu.settings"));
    tab.setParent(tabs);
    tab.setClosable(false);
    
    tp = new Tabpanel();
    tp.setParent(tabpanels);
    
    Div divSetting = new Div();
    divSetting.setParent(tp);
    
    // Each settings row below is a single-cell Listitem with its own click listener. Rows wrapped
    // in an if appear only when the account allows the feature.
    Listbox listbox = new Listbox();
    listbox.setFixedLayout(true);
    listbox.setStyle("background:white;");
    listbox.setParent(divSetting);
    
    {
      Listitem li = new Listitem();
      li.setHeight("25px");
      li.setParent(listbox);
      {
        Listcell lc = new Listcell();
        lc.setLabel(ms.resource.getString("menu.setfolder"));
        lc.setParent(li);
        
      }
      // mtb is read at click time, not build time, so setMainTabbox may run after init. Clicks
      // made before then do nothing.
      li.addEventListener(ZKVars.ClickEvent, new EventListener() {
        public void onEvent(Event event) {
          if (mtb != null) {
            mtb.addFolderListTab(true);
          }
          
        }
      });      
      
    }
    {
      Listitem li = new Listitem();
      li.setHeight("25px");
      li.setParent(listbox);
      {
        Listcell lc = new Listcell();
        lc.setLabel(ms.resource.getString("menu.profile"));
        lc.setParent(li);
        
      }
      li.addEventListener(ZKVars.ClickEvent, new EventListener() {
        public void onEvent(Event event) {
          // Each click builds a new window and editor. The editor gets its window reference before
          // init, and the window gets its page from the click event.
          Window win = new Window();
          ProfileEdit profileedit = new ProfileEdit(ms);
          profileedit.win = win;
          profileedit.init();          
          profileedit.setParent(win);
          win.setWidth("350px");
          win.setHeight("460px");
          win.setBorder("normal");
          win.setClosable(true);
          win.setTitle(ms.resource.getString("menu.profile"));          
          win.setPage(event.getPage());
          try {
            // Any exception from doModal is caught and ignored.
            win.doModal();
          } catch (Exception ex) {}
        }
      });      
      
    }
    // Shown only when the user's module does not disable password changes. The autoforward and
    // autoreply rows below follow the same rule.
    if (!ms.userinfo.account.m_UserModule.disable_changepwd) {
      Listitem li = new Listitem();
      li.setHeight("25px");
      li.setParent(listbox);
      {
        Listcell lc = new Listcell();
        lc.setLabel(ms.resource.getString("menu.changepassword"));
        lc.setParent(li);
        
      }
      li.addEventListener(ZKVars.ClickEvent, new EventListener() {
        public void onEvent(Event event) {
          Window win = new Window();
          PasswordEdit passwordedit = new PasswordEdit(ms);
          passwordedit.win = win;
          passwordedit.init();          
          passwordedit.setParent(win);
          win.setWidth("350px");
          // Dialog heights differ per editor: 460px for profile, 140px for password, 160px for
          // autoforward, 200px for autoreply.
          win.setHeight("140px");
          win.setBorder("normal");
          win.setClosable(true);
          win.setTitle(ms.resource.getString("changepwd.title"));          
          win.setPage(event.getPage());
          try {
            win.doModal();
          } catch (Exception ex) {}
        }
      });      
      
    }    
    if (!ms.userinfo.account.m_UserModule.disable_autoforward) {
      Listitem li = new Listitem();
      li.setHeight("25px");
      li.setParent(listbox);
      {
        Listcell lc = new Listcell();
        lc.setLabel(ms.resource.getString("autoforward.title"));
        lc.setParent(li);
        
      }
      li.addEventListener(ZKVars.ClickEvent, new EventListener() {
        public void onEvent(Event event) {
          Window win = new Window();
          AutoForwardEdit autoforwardedit = new AutoForwardEdit(ms);
          autoforwardedit.win = win;
          autoforwardedit.init();          
          autoforwardedit.setParent(win);
          win.setWidth("350px");
          win.setHeight("160px");
          win.setBorder("normal");
          win.setClosable(true);
          win.setTitle(ms.resource.getString("autoforward.title"));          
          win.setPage(event.getPage());
          try {
            win.doModal();
          } catch (Exception ex) {}
        }
      });       
      
    }    
    
    if (!ms.userinfo.account.m_UserModule.disable_autoreply) {
      Listitem li = new Listitem();
      li.setHeight("25px");
      li.setParent(listbox);
      {
        Listcell lc = new Listcell();
        lc.setLabel(ms.resource.getString("autoreply.title"));
        lc.setParent(li);
        
      }
      li.addEventListener(ZKVars.ClickEvent, new EventListener() {
        public void onEvent(Event event) {
          Window win = new Window();
          AutoReplyEdit autoreplydedit = new AutoReplyEdit(ms);
          autoreplydedit.win = win;
          autoreplydedit.init();          
          autoreplydedit.setParent(win);
          win.setWidth("350px");
          win.setHeight("200px");
          win.setBorder("normal");
          win.setClosable(true);
          win.setTitle(ms.resource.getString("autoreply.title"));          
          win.setPage(event.getPage());
          try {
            win.doModal();
          } catch (Exception ex) {}
        }
      });       
      
    }     
    {
      Listitem li = new Listitem();
      li.setHeight("25px");
      li.setParent(listbox);
      {
        Listcell lc = new Listcell();
        lc.setLabel(ms.resource.getString("menu.blacklist"));
        lc.setParent(li);
        
      }
      li.addEventListener(ZKVars.ClickEvent, new EventListener() {
        public void onEvent(Event event) {
          if (mtb != null) {
            mtb.addBlackListTab(true);
          } 
          
        }
      });      
      
    }   
    {
      Listitem li = new Listitem();
      li.setHeight("25px");
      li.setParent(listbox);
      {
        Listcell lc = new Listcell();
        lc.setLabel(ms.resource.getString("menu.whitelist"));
        lc.setParent(li);
        
      }
      li.addEventListener(ZKVars.ClickEvent, new EventListener() {
        public void onEvent(Event event) {
          if (mtb != null) {
            // The method name is called exactly as MainTabbox declares it.
            mtb.addWhileListTab(true);
          } 
          
        }
      });      
      
    }   
    Domain tempDomain = DomainAdmin.getDomain(ms.userinfo.domain);
    // Both flags must be false. A relay block on either the user or the whole domain hides the
    // remote gateway row.
    if (!ms.userinfo.account.m_UserModule.disable_relay && !tempDomain.disable_relay) {
      Listitem li = new Listitem();
      li.setHeight("25px");
      li.setParent(listbox);
      {
        Listcell lc = new Listcell();
        lc.setLabel(ms.resource.getString("menu.REMOTEGATEWAY"));
        lc.setParent(li);
        
      }
      li.addEventListener(ZKVars.ClickEvent, new EventListener() {
        public void onEvent(Event event) {
          if (mtb != null) {
            mtb.addRemoteGatewayListTab(true);
          } 
          
        }
      });      
      
    }   
    
  }
  
  /**
   * Pushes the main tabbox into this component and every tree it created. ft, the three address
   * trees and orgtree are always created by init, so calling this before init throws a
   * NullPointerException.
   */
  public void setMainTabbox(MainTabbox _mtb) {
    this.mtb = _mtb;
    
    ft.mtb = _mtb;
    addrtreePublic.mtb = _mtb;
    addrtreeDomain.mtb = _mtb;
    addrtreePersonal.mtb = _mtb;
    orgtree.mtb = _mtb;
    
    // the netdisk trees only exist when the file manager is enabled
    if(netdisktree != null) {
    	netdisktree.mtb = _mtb;
    }
    if(netdisktreeDomain != null) {
    	netdisktreeDomain.mtb = _mtb;
    }
    if(netdisktreePublic != null) {
    	netdisktreePublic.mtb = _mtb;
    }
    // bulletintree is null when bulletins are disabled on the server.
    if(bulletintree != null) {
    	bulletintree.mtb = _mtb;
    }
  }
}
