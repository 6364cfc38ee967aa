/*
 * Hosts the webmail client's workspaces as tabs of one ZK tabbox: folder mail lists,
 * single-message views, composers for new, reply and forward mail, bulletins, and singleton panels
 * such as the address book, organization tree, netdisk and the white, black, folder and
 * remote-gateway lists. Most add methods first look up an existing tab by its id with getFellow; a
 * hit only selects it (singleton panels also refresh), while a miss builds a Tab plus a Tabpanel
 * holding a Borderlayout and the content component, then selects the new tab. init must run before
 * any add or remove method, because it creates the Tabs and Tabpanels containers they all use.
 * State shared between methods is the folder-to-MailList table, the references to the singleton
 * panels and a composer counter.
 */
package dorvetix.ui.zk;

import java.util.ArrayList;
import java.util.Hashtable;

import org.zkoss.zkex.zul.Borderlayout;
import org.zkoss.zkex.zul.Center;
import org.zkoss.zkex.zul.North;
import org.zkoss.zul.Div;
import org.zkoss.zul.Messagebox;
import org.zkoss.zul.Tab;
import org.zkoss.zul.Tabbox;
import org.zkoss.zul.Tabpanel;
import org.zkoss.zul.Tabpanels;
import org.zkoss.zul.Tabs;

import dorvetix.mime.Message;
import dorvetix.util.Folder;
import dorvetix.web.MailSession;
import dorvetix.web.MessageAdmin;

public class MainTabbox extends Tabbox {
	/**
	 * Session of the logged-in user; supplies userinfo for folder and delete calls and resource
	 * for localized tab labels.
	 */
	private MailSession ms = null;

	/**
	 * Tab headers; null until init, so every lookup through it needs init first.
	 */
	private Tabs tabs = null;

	/**
	 * Panels matching the tab headers; ZK pairs each Tab with the Tabpanel at the same position,
	 * so add and remove keep both lists in step.
	 */
	private Tabpanels tabpanels = null;

	/**
	 * Maps a folder type (mbtype) to the MailList shown in that folder's tab; deleteMail reads it
	 * to refresh the list after a deletion.
	 */
	public Hashtable m_hsMaillist = new Hashtable();
	
	/**
	 * Current instance of each singleton panel; set when its tab is first built and used to
	 * refresh the panel when that tab is reopened.
	 */
	AddressList addresslist = null;
	OrganizationList organizationlist = null;
	NetdiskList netdisklist = null;
	BulletinList bulletinlist = null;
	WhiteList whitelist = null;
	BlackList blacklist = null;
	FolderList folderlist = null;
	RemoteGatewayList remotegatewaylist = null;
	
	/**
	 * First MailList ever created by addMaillistTab; later folder tabs do not replace it.
	 */
	public MailList new_ml = null;
	
	public MainTabbox(MailSession ms)
	{
		this.ms = ms;		
	}
	
	/**
	 * Creates the header and panel containers as children of this tabbox and registers this tabbox
	 * in the session's m_obj1.
	 */
	public void init()
	{
		tabs = new Tabs();
		tabs.setParent(this);
		
		tabpanels = new Tabpanels();
		tabpanels.setParent(this);		
		
		ms.m_obj1 = this;
	}
	
	/**
	 * Selects the "new" folder's list tab, creating it through addMaillistTab (closable) when it
	 * is not open.
	 */
	public synchronized void activateMaillist_new_tab(){
	
		Tab testTab = null;
		// getFellow throws when no component has the id, so the empty catch turns "not found" into
		// a null testTab.
		try {
			testTab = (Tab)tabs.getFellow("maillisttab_new");
		} catch (Exception e) {
		}
		
		if(testTab != null)
		{
			this.setSelectedTab(testTab);
		} else {
			this.addMaillistTab("new", true);
		}
	}
	
	/**
	 * Opens or selects the mail list tab of folder mbtype, e.g. mbtype "new" gives tab id
	 * "maillisttab_new".
	 */
	public synchronized void addMaillistTab(String mbtype, boolean bCanClose)	
	{
		Tab testTab = null;		
		try {
			testTab = (Tab)tabs.getFellow("maillisttab_"+mbtype);
		} catch (Exception e) {
		}
		
		if(testTab != null)
		{
			this.setSelectedTab(testTab);
			return;
		}
		
		// Looks up the folder among the user's folders; an unknown mbtype returns without creating
		// a tab.
		ArrayList fl = MessageAdmin.getFolderList(ms.userinfo.domain, ms.userinfo.getUid(), 0);
		Folder f = MessageAdmin.findFolder(fl, mbtype);
		if(f == null)
			return;

		Tab tab = new Tab();
		tab.setId("maillisttab_"+mbtype);
		tab.setLabel(f.FolderDesc);
		tab.setParent(tabs);
		tab.setClosable(bCanClose);
		
		Tabpanel tp = new Tabpanel();
		tp.setParent(tabpanels);
		
		Borderlayout bl = new Borderlayout();
		bl.setParent(tp);
		
		// The list sits in a splittable North region sized 100%, with the message preview in the
		// Center below it.
		North n = new North();			
		n.setId("maillist_" + mbtype);
		n.setSize("100%");
		n.setSplittable(true);
		n.setAutoscroll(true);
		n.setParent(bl);
		
		Center c = new Center();
		c.setFlex(true);
		c.setAutoscroll(true);
		c.setBorder("normal");
		c.setParent(bl);			
				
		// The preview is created and initialized before the MailList so ml.msgcontent and ml.mtb
		// are in place before ml.init(mbtype) runs; the back link msgcon.ml is set afterwards.
		MsgContent msgcon = new MsgContent(ms, mbtype);
		msgcon.setParent(c);		
		msgcon.init();
		msgcon.mtb = this;
		
		MailList ml = new MailList(ms);		
		// A second tab for the same mbtype would replace this table entry, since Hashtable keeps
		// one value per key.
		m_hsMaillist.put(mbtype, ml);
		
		ml.setParent(n);
		tab.setAttribute("maillsit", ml);
				
		ml.msgcontent = msgcon;
		ml.mtb = this;		
		if(this.new_ml == null){
			this.new_ml = ml;
		}
		ml.init(mbtype);
		
		msgcon.ml = ml;	
		this.setSelectedTab(tab);
	}
	
	/**
	 * Opens a message in its own tab; ids combine folder and message, e.g. mbtype "new" and msgid
	 * "42" give "mailcontenttab_new_42", so a message has at most one content tab.
	 */
	public synchronized void addMailContentTab(MailList ml, String mbtype, String msgid, boolean bCanClose)
	{
		String idTab = "mailcontenttab_"+mbtype + "_"+msgid;
		String idTabPanel = "mailcontentpanel_"+mbtype + "_"+msgid;
		
		Tab testTab = null;
		try{
			testTab = (Tab)tabs.getFellow(idTab);
		}catch(Exception e){}
		
		if(testTab != null){
			setSelectedTab(testTab);
		}else{
			Tab tab = new Tab();
			tab.setId(idTab);
			tab.setLabel(ms.resource.getString("menu.mail") + ":");
			tab.setParent(tabs);
			tab.setClosable(bCanClose);
			
			Tabpanel tp = new Tabpanel();
			tp.setParent(tabpanels);
			// The panel gets an id, and MsgContent receives both ids, so the pair can later be
			// removed by removeTab.
			tp.setId(idTabPanel);
			
			Borderlayout bl = new Borderlayout();
			bl.setParent(tp);
			
			Center c = new Center();
			c.setFlex(true);
			c.setAutoscroll(true);
			c.setBorder("normal");
			c.setParent(bl);
			
			Div dcon = new Div();
			dcon.setParent(c);
			
			MsgContent msgcon = new MsgContent(ms, mbtype);
			msgcon.setParent(dcon);
			msgcon.idTab = idTab;
			msgcon.idTabPanel = idTabPanel;
			msgcon.ml = ml;			
			msgcon.init();
			msgcon.fill(msgid);
			msgcon.mtb = this;
			
			// The label is set again after fill(msgid), because the subject is only known once the
			// message content is loaded.
			tab.setLabel(ms.resource.getString("menu.mail") + ":" + msgcon.subject);
			
			setSelectedTab(tab);
		}
	}	
	
	/**
	 * Running counter for composer ids, shared with addReplyTab and addForwardTab; each call of
	 * those methods consumes one number.
	 */
	private int m_iComposerNum = 0;
	public void addComposer(boolean bCanClose){
		this.addComposer("", bCanClose);
	}
	
	/**
	 * Opens a blank composer addressed to strTo; the first call makes "mailcomposer_tab_0", the
	 * next "mailcomposer_tab_1", and so on.
	 */
	public synchronized void addComposer(String strTo, boolean bCanClose){
		Tab testTab = null;
		String idTab = null;
		String idTabpanel = null;
		int iComposerId = m_iComposerNum;
		
		idTab = "mailcomposer_tab_" + iComposerId;
		idTabpanel = "mailcomposer_tabpanel_" + iComposerId;
		// The counter advances before the lookup, so every call here gets an id not used before by
		// this tabbox.
		m_iComposerNum++;
		
		try{
			testTab = (Tab)tabs.getFellow(idTab);
		}catch(Exception e){}
		
		if(testTab != null){
			setSelectedTab(testTab);
			return;
		}
		
		Tab tab = new Tab();
		tab.setId(idTab);
		tab.setLabel(ms.resource.getString("mail.composetitle"));
		tab.setParent(tabs);
		tab.setClosable(bCanClose);
		
		Tabpanel tp = new Tabpanel();
		tp.setId(idTabpanel);
		tp.setParent(tabpanels);
		
		Borderlayout bl = new Borderlayout();
		bl.setParent(tp);
		
		Center c = new Center();
		c.setFlex(true);
		c.setAutoscroll(true);
		c.setBorder("normal");
		c.setParent(bl);
		
		Div dcon = new Div();
		dcon.setParent(c);
				
		MailComposer msgcomposer = new MailComposer(ms, "");
		msgcomposer.composerId = "" + iComposerId;
		msgcomposer.setParent(dcon);
		msgcomposer.init();
		msgcomposer.setTo(strTo);
		
		setSelectedTab(tab);
	}
	
	/**
	 * Closes the composer tab numbered composerId, rebuilding the same ids that addComposer used;
	 * getFellow throws if either component is missing.
	 */
	public void removeComposer(String composerId){
		String idTab = null;
		String idTabpanel = null;
		
		idTab = "mailcomposer_tab_" + composerId;
		idTabpanel = "mailcomposer_tabpanel_" + composerId;
		
		tabs.removeChild(tabs.getFellow(idTab));
		tabpanels.removeChild(tabpanels.getFellow(idTabpanel));
		
		// After closing, the first tab becomes the selected one.
		setSelectedIndex(0);
	}
	
	public void removeComposer(String idTab, String idTabpanel){		
		tabs.removeChild(tabs.getFellow(idTab));
		tabpanels.removeChild(tabpanels.getFellow(idTabpanel));
		
		setSelectedIndex(0);
	}
	
	/**
	 * Removes a tab and its panel by id; null ids do nothing, and lookup or removal failures are
	 * only printed.
	 */
	public void removeTab(String idTab, String idTabpanel){
		try{
		if(idTab == null || idTabpanel == null)
			return;
		
		tabs.removeChild(tabs.getFellow(idTab));
		tabpanels.removeChild(tabpanels.getFellow(idTabpanel));
		
		setSelectedIndex(0);
		} catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Asks the user to confirm deleting one message, deletes it from folder mbtype, and if that
	 * folder's list tab is open, closes the message tab and refreshes the list.
	 */
	public void deleteMail(String mbtype, String msgid, String idTab, String idTabPanel){
		int iRet = 0;
		try {
			// The dialog returns the button pressed; if it throws, iRet stays 0, which is not OK,
			// so nothing is deleted.
			iRet = Messagebox.show("要删除邮件，你确认吗?",
                   				"操作提示",
                   				Messagebox.OK | Messagebox.CANCEL, "z-msgbox z-msgbox-question");
		} catch (Exception e) {	}
		
		if(iRet != Messagebox.OK)
			return;
		
		String[] strMsgids = new String[1];
		strMsgids[0] = msgid;

		// deleteMsg takes an array of message ids, so the single id is wrapped in a one-element
		// array.
		MessageAdmin.deleteMsg(ms.userinfo.domain, ms.userinfo.getUid(), ms, "0", mbtype, strMsgids);
		
		Tab testTab = null;
		
		try {
			testTab = (Tab)tabs.getFellow("maillisttab_"+mbtype);
		} catch (Exception e) {
		}

		// When the folder's list tab is not open, the message tab is left open.
		if(testTab != null)
		{
			removeTab(idTab, idTabPanel);
			this.setSelectedTab(testTab);
			
			MailList ml = (MailList)m_hsMaillist.get(mbtype);
			if(ml != null){
				// Reloads the list items and shows the message now first in the list (mliFirst) in
				// the preview.
				ml.mlb.showListitem();
				ml.msgcontent.fill(ml.mlb.mliFirst.msgid);
			}
		}
	}
	
	/**
	 * Opens the address book tab or, if open, reloads it with addrType and folderid before
	 * selecting it; the panel is a singleton with fixed id "addresslisttab".
	 */
	public synchronized void addAddressListTab(String addrType, String folderid, boolean bCanClose){
		Tab testTab = null;		
		try {
			testTab = (Tab)tabs.getFellow("addresslisttab");
		} catch (Exception e) {
		}

		if(testTab != null)
		{
			if(addresslist != null){
				addresslist.showAddressList(addrType, folderid, false, false, "", "", "","");
			}
			this.setSelectedTab(testTab);
			return;
		}
		
		Tab tab = new Tab();
		tab.setId("addresslisttab");
		tab.setLabel(ms.resource.getString("menu.addressbook"));
		tab.setParent(tabs);
		tab.setClosable(bCanClose);
		
		Tabpanel tp = new Tabpanel();
		tp.setParent(tabpanels);
		
		Borderlayout bl = new Borderlayout();
		bl.setParent(tp);
		
		Center c = new Center();
		c.setFlex(true);
		c.setAutoscroll(true);
		c.setBorder("normal");
		c.setParent(bl);
		
		Div dcon = new Div();
		dcon.setParent(c);		
		
		addresslist = new AddressList(ms);
		addresslist.setParent(dcon);
		addresslist.init();
		addresslist.mtb = this;
		addresslist.showAddressList(addrType, folderid, false, false, "", "", "","");		
		
		this.setSelectedTab(tab);
	}
	
	/**
	 * Opens or refreshes the single organization tab for the given enterprise and department.
	 */
	public synchronized void addOrgListTab(String enterpriseid, String departmentid, boolean bCanClose){
		Tab testTab = null;		
		try {
			testTab = (Tab)tabs.getFellow("organizationlisttab");
		} catch (Exception e) {
		}

		if(testTab != null)
		{
			if(organizationlist != null){
				organizationlist.showOrgList(enterpriseid, departmentid);
			}
			this.setSelectedTab(testTab);
			return;
		}
		
		Tab tab = new Tab();
		tab.setId("organizationlisttab");
		tab.setLabel(ms.resource.getString("organization.name"));
		tab.setParent(tabs);
		tab.setClosable(bCanClose);
		
		Tabpanel tp = new Tabpanel();
		tp.setParent(tabpanels);
		
		Borderlayout bl = new Borderlayout();
		bl.setParent(tp);
		
		Center c = new Center();
		c.setFlex(true);
		c.setAutoscroll(true);
		c.setBorder("normal");
		c.setParent(bl);
		
		Div dcon = new Div();
		dcon.setParent(c);		
		
		organizationlist = new OrganizationList(ms);
		organizationlist.setParent(dcon);
		organizationlist.init();
		organizationlist.mtb = this;
		organizationlist.showOrgList(enterpriseid, departmentid);		
		
		this.setSelectedTab(tab);
	}
	
	/**
	 * Opens or refreshes the single netdisk tab at path for netdisktype.
	 */
	public synchronized void addNetdiskListTab(String path, boolean bCanClose,String netdisktype){
		Tab testTab = null;			
		try {
			testTab = (Tab)tabs.getFellow("netdisklisttab");
		} catch (Exception e) {
		}

		if(testTab != null){
			if(netdisklist != null){
				netdisklist.showNetdiskList(path,netdisktype);
			}
			this.setSelectedTab(testTab);
			return;
		}
		
		Tab tab = new Tab();
		tab.setId("netdisklisttab");
		tab.setLabel(ms.resource.getString("netdisk.title"));
		tab.setParent(tabs);
		tab.setClosable(bCanClose);
		
		Tabpanel tp = new Tabpanel();
		tp.setParent(tabpanels);
		
		Borderlayout bl = new Borderlayout();
		bl.setParent(tp);
		
		Center c = new Center();
		c.setFlex(true);
		c.setAutoscroll(true);
		c.setBorder("normal");
		c.setParent(bl);
		
		Div dcon = new Div();
		dcon.setParent(c);		
		
		netdisklist = new NetdiskList(ms);
		netdisklist.setParent(dcon);
		netdisklist.init();
		netdisklist.showNetdiskList(path,netdisktype);		
		
		this.setSelectedTab(tab);
	}	
	
	/**
	 * Opens or refreshes the single bulletin tab: the list fills a splittable North region at 50%,
	 * and a BulletinView in the Center shows one bulletin.
	 */
	public synchronized void addBulletinListTab( boolean bCanClose){
		Tab testTab = null;			
		try {
			testTab = (Tab)tabs.getFellow("bulletinlisttab");
		} catch (Exception e) {
		}

		if(testTab != null)
		{			
			if(bulletinlist != null)
				bulletinlist.showBulletinList();
			this.setSelectedTab(testTab);
			return;
		}
		
		Tab tab = new Tab();
		tab.setId("bulletinlisttab");
		tab.setLabel(ms.resource.getString("bulletin.title"));
		tab.setParent(tabs);
		tab.setClosable(bCanClose);
		
		Tabpanel tp = new Tabpanel();
		tp.setParent(tabpanels);
		
		Borderlayout bl = new Borderlayout();
		bl.setParent(tp);
		
		North n = new North();			
		n.setId("bulletin_north");
		n.setSize("50%");
		n.setSplittable(true);
		n.setAutoscroll(true);
		n.setParent(bl);
		
		Center c = new Center();
		c.setFlex(true);
		c.setAutoscroll(true);
		c.setBorder("normal");
		c.setParent(bl);			
		
		Div dcon = new Div();
		dcon.setParent(n);
		
		
		bulletinlist = new BulletinList(ms);
		bulletinlist.mtb = this;
		bulletinlist.setParent(dcon);
		bulletinlist.init();
		bulletinlist.showBulletinList();
		
		BulletinView bv = new BulletinView(ms);
		bv.init();
		bv.setParent(c);
		
		// The list gets its viewer only after showBulletinList; the viewer is filled with the
		// first bulletin, when firstid is not null.
		bulletinlist.bv = bv;
		if(bulletinlist.firstid != null)
			bv.fill(bulletinlist.firstid);
		
		this.setSelectedTab(tab);
	}
	
	/**
	 * Opens one tab per bulletin, id "bulletinviewtab_" plus bulletinid; the label gets the
	 * subject after fill loads it.
	 */
	public synchronized void addBulletinviewTab(String bulletinid, boolean bCanClose){
		Tab testTab = null;		
		try {
			testTab = (Tab)tabs.getFellow("bulletinviewtab_"+bulletinid);
		} catch (Exception e) {
		}
		
		if(testTab != null)
		{
			this.setSelectedTab(testTab);
			return;
		}
		
		Tab tab = new Tab();
		tab.setId("bulletinviewtab_" + bulletinid);
		tab.setLabel(ms.resource.getString("bulletin.title")+":");
		tab.setParent(tabs);
		tab.setClosable(bCanClose);
		
		Tabpanel tp = new Tabpanel();
		tp.setParent(tabpanels);
		
		Borderlayout bl = new Borderlayout();
		bl.setParent(tp);
		
		Center c = new Center();
		c.setFlex(true);
		c.setAutoscroll(true);
		c.setBorder("normal");
		c.setParent(bl);
		
		Div dcon = new Div();
		dcon.setParent(c);
		
		BulletinView bv = new BulletinView(ms);
		bv.setParent(dcon);
		bv.init();
		bv.fill(bulletinid);
		
		tab.setLabel(ms.resource.getString("bulletin.title")+":" + bv.subject);		
		
		this.setSelectedTab(tab);
	}
	
	/**
	 * Opens a reply composer for msg; a null msg does nothing.
	 */
	public synchronized void addReplyTab(Message msg, boolean bReplyall, boolean bCanClose){
		String idTab = null;
		String idTabPanel = null;
		Tab testTab = null;
		
		if(msg == null)
			return;
		
		// The ids depend only on folder and message id, so reply and reply-all to the same message
		// share one tab and whichever opens first is reused.
		idTab = "mailreplytab_" + msg.m_Mbtype + "_" + msg.m_iMsgid;
		idTabPanel = "mailreplypanel_" + msg.m_Mbtype + "_" + msg.m_iMsgid;
		
		try{
			testTab = (Tab)tabs.getFellow(idTab);
		}catch(Exception e){}
		
		if(testTab != null){
			setSelectedTab(testTab);
			return;
		}
		
		// The composer number is taken only when a new tab is built, so a reused tab does not
		// consume one.
		int iComposerId = m_iComposerNum;
		m_iComposerNum++;
		
		String strSubject = msg.getSubject();
		
		Tab tab = new Tab();
		tab.setId(idTab);
		tab.setLabel(ms.resource.getString("mail.reply")+":" + strSubject);
		tab.setParent(tabs);
		tab.setClosable(bCanClose);
		
		Tabpanel tp = new Tabpanel();
		tp.setId(idTabPanel);
		tp.setParent(tabpanels);
		
		Borderlayout bl = new Borderlayout();
		bl.setParent(tp);
		
		Center c = new Center();
		c.setFlex(true);
		c.setAutoscroll(true);
		c.setBorder("normal");
		c.setParent(bl);
		
		Div dcon = new Div();
		dcon.setParent(c);
		
		String subtype = "reply";
		if(bReplyall)
			subtype = "replyall";
				
		MailComposer msgcomposer = new MailComposer(ms, subtype);
		msgcomposer.composerId = "" + iComposerId;
		msgcomposer.setParent(dcon);
		msgcomposer.init();
		// The composer gets its tab and panel ids so it knows which tab and panel hold it.
		msgcomposer.idTab = idTab;
		msgcomposer.idTabPanel = idTabPanel;
		msgcomposer.setMessage(msg, subtype);
		
		setSelectedTab(tab);
	} 
	
	/**
	 * Opens a forward composer for msg, one tab per folder and message id; a null msg does
	 * nothing.
	 */
	public synchronized void addForwardTab(Message msg, boolean bCanClose){
		String idTab = null;
		String idTabPanel = null;
		Tab testTab = null;
		
		if(msg == null)
			return;
		
		idTab = "mailforwardtab_" + msg.m_Mbtype + "_" + msg.m_iMsgid;
		idTabPanel = "mailforwardpanel_" + msg.m_Mbtype + "_" + msg.m_iMsgid;

		try{
			testTab = (Tab)tabs.getFellow(idTab);
		}catch(Exception e){}
		
		if(testTab != null){
			setSelectedTab(testTab);
			return;
		}	
		
		int iComposerId = m_iComposerNum;
		m_iComposerNum++;
		
		String strSubject = msg.getSubject();
		
		Tab tab = new Tab();
		tab.setId(idTab);
		tab.setLabel(ms.resource.getString("mail.forward")+":" + strSubject);
		tab.setParent(tabs);
		tab.setClosable(bCanClose);
		
		Tabpanel tp = new Tabpanel();
		tp.setId(idTabPanel);
		tp.setParent(tabpanels);
		
		Borderlayout bl = new Borderlayout();
		bl.setParent(tp);
		
		Center c = new Center();
		c.setFlex(true);
		c.setAutoscroll(true);
		c.setBorder("normal");
		c.setParent(bl);
		
		Div dcon = new Div();
		dcon.setParent(c);
				
		MailComposer msgcomposer = new MailComposer(ms, "forward");
		msgcomposer.composerId = "" + iComposerId;
		msgcomposer.setParent(dcon);
		msgcomposer.init();
		msgcomposer.idTab = idTab;
		msgcomposer.idTabPanel = idTabPanel;
		msgcomposer.setMessage(msg, "forward");
		
		setSelectedTab(tab);
	} 
	
	/**
	 * Opens or refreshes the single white list tab.
	 */
	public synchronized void addWhileListTab(boolean bCanClose)
	{
		Tab testTab = null;		
		try {
			testTab = (Tab)tabs.getFellow("whitelisttab");
		} catch (Exception e) {
		}
		
		if(testTab != null){
			if (whitelist != null) {
				whitelist.showWhiteList();				
			}
			this.setSelectedTab(testTab);
		} else {
			Tab tab = new Tab();
			tab.setId("whitelisttab");
			tab.setLabel(ms.resource.getString("menu.whitelist"));
			tab.setParent(tabs);
			tab.setClosable(bCanClose);
			
			Tabpanel tp = new Tabpanel();
			tp.setParent(tabpanels);
			
			Borderlayout bl = new Borderlayout();
			bl.setParent(tp);
			
			Center c = new Center();
			c.setFlex(true);
			c.setAutoscroll(true);
			c.setBorder("normal");
			c.setParent(bl);
			
			Div dcon = new Div();
			dcon.setParent(c);
						
			whitelist = new WhiteList(ms);
			whitelist.mtb = this;
			whitelist.setParent(dcon);
			whitelist.init();
			
			whitelist.showWhiteList();
			
			this.setSelectedTab(tab);
		}
	}
	
	/**
	 * Opens or refreshes the single black list tab.
	 */
	public synchronized void addBlackListTab(boolean bCanClose)
	{
		Tab testTab = null;		
		try {
			testTab = (Tab)tabs.getFellow("blacklisttab");
		} catch (Exception e) {
		}
		
		if(testTab != null){
			if(blacklist != null)
				blacklist.showBlackList();
			this.setSelectedTab(testTab);
		} else {
			Tab tab = new Tab();
			tab.setId("blacklisttab");
			tab.setLabel(ms.resource.getString("menu.blacklist"));
			tab.setParent(tabs);
			tab.setClosable(bCanClose);
			
			Tabpanel tp = new Tabpanel();
			tp.setParent(tabpanels);
			
			Borderlayout bl = new Borderlayout();
			bl.setParent(tp);
			
			Center c = new Center();
			c.setFlex(true);
			c.setAutoscroll(true);
			c.setBorder("normal");
			c.setParent(bl);
			
			Div dcon = new Div();
			dcon.setParent(c);
						
			blacklist = new BlackList(ms);
			blacklist.mtb = this;
			blacklist.setParent(dcon);
			blacklist.init();
			blacklist.showBlackList();
			
			this.setSelectedTab(tab);
		}
	}
	
	/**
	 * Opens or refreshes the single folder settings tab.
	 */
	public synchronized void addFolderListTab(boolean bCanClose)
	{
		Tab testTab = null;		
		try {
			testTab = (Tab)tabs.getFellow("folderlisttab");
		} catch (Exception e) {
		}
		
		if(testTab != null){
			if(folderlist != null)
				folderlist.showFolderList();
			this.setSelectedTab(testTab);
		} else {
			Tab tab = new Tab();
			tab.setId("folderlisttab");
			tab.setLabel(ms.resource.getString("menu.setfolder"));
			tab.setParent(tabs);
			tab.setClosable(bCanClose);
			
			Tabpanel tp = new Tabpanel();
			tp.setParent(tabpanels);
			
			Borderlayout bl = new Borderlayout();
			bl.setParent(tp);
			
			Center c = new Center();
			c.setFlex(true);
			c.setAutoscroll(true);
			c.setBorder("normal");
			c.setParent(bl);
			
			Div dcon = new Div();
			dcon.setParent(c);
						
			folderlist = new FolderList(ms);
			folderlist.mtb = this;
			folderlist.setParent(dcon);
			folderlist.init();
			folderlist.showFolderList();
			
			this.setSelectedTab(tab);
		}
	}
	/**
	 * Opens or refreshes the single remote gateway list tab.
	 */
	public synchronized void addRemoteGatewayListTab(boolean bCanClose)
	{
		Tab testTab = null;		
		try {
			testTab = (Tab)tabs.getFellow("remotegatewaylisttab");
		} catch (Exception e) {
		}
		
		if(testTab != null){
			if(remotegatewaylist != null)				
				remotegatewaylist.showRemoteGatewayList();
			this.setSelectedTab(testTab);
		} else {
			Tab tab = new Tab();
			tab.setId("remotegatewaylisttab");
			tab.setLabel(ms.resource.getString("menu.REMOTEGATEWAY"));
			tab.setParent(tabs);
			tab.setClosable(bCanClose);
			
			Tabpanel tp = new Tabpanel();
			tp.setParent(tabpanels);
			
			Borderlayout bl = new Borderlayout();
			bl.setParent(tp);
			
			Center c = new Center();
			c.setFlex(true);
			c.setAutoscroll(true);
			c.setBorder("normal");
			c.setParent(bl);
			
			Div dcon = new Div();
			dcon.setParent(c);
						
			remotegatewaylist = new RemoteGatewayList(ms);
			remotegatewaylist.mtb = this;
			remotegatewaylist.setParent(dcon);
			remotegatewaylist.init();
			remotegatewaylist.showRemoteGatewayList();
			
			this.setSelectedTab(tab);
		}
	}
}
