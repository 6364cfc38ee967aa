/*
 * Builds a ZK panel that lists contacts from the session user's personal, domain or public address
 * book, or the departments and users of an organization, in a multi-select Listbox. init must run
 * first, because it creates the menubar or toolbars and the header that the rows from
 * showAddressList and showOrgList must match. The cur* fields remember the last address query so
 * refresh and the Refresh item can repeat it. For recipient picking, a browsing instance with
 * bSelect forwards row clicks through addSelect into the dialog instance held in
 * addresslistSelect, which gains a row of To, Cc, Bcc and SMS checkboxes. setSelect on that dialog
 * instance then joins the checked values into m_strTo, m_strCc, m_strBcc and m_strMobile.
 */
package dorvetix.ui.zk;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;

import org.zkoss.zk.ui.event.Event;
import org.zkoss.zk.ui.event.EventListener;
import org.zkoss.zul.Checkbox;
import org.zkoss.zul.Div;
import org.zkoss.zul.Label;
import org.zkoss.zul.Listbox;
import org.zkoss.zul.Listcell;
import org.zkoss.zul.Listhead;
import org.zkoss.zul.Listheader;
import org.zkoss.zul.Listitem;
import org.zkoss.zul.Menubar;
import org.zkoss.zul.Menuitem;
import org.zkoss.zul.Messagebox;
import org.zkoss.zul.Toolbar;
import org.zkoss.zul.Window;

import dorvetix.addressbook.Address;
import dorvetix.addressbook.AddressFolder;
import dorvetix.addressbook.search.AddressBookBean;
import dorvetix.addressbook.search.AddressBookSearchDB;
import dorvetix.organization.Department;
import dorvetix.organization.Enterprise;
import dorvetix.organization.OrgMain;
import dorvetix.organization.OrgUser;
import dorvetix.organization.OrgUserList;
import dorvetix.ui.zk.event.AddressListItemDblClickEvent;
import dorvetix.ui.zk.event.OrganizationItemDblClickEvent;
import dorvetix.util.UserAccount;
import dorvetix.util.UserAddrBook;
import dorvetix.util.Util;
import dorvetix.web.MailSession;
import dorvetix.web.UserAccountAdmin;

public class AddressList extends Div{
	
	/**
	 * Supplies the resource bundle for every label and the userinfo holding the address book; init
	 * and showAddressList dereference it, so it must be non-null.
	 */
	private MailSession ms = null;
	/**
	 * Used only by sendMail to open a composer, so it must be set before the Send mail item is
	 * clicked.
	 */
	public MainTabbox mtb = null;
	/**
	 * Created by init; both show methods clear and refill its items, and addSelect on another
	 * instance appends rows to it.
	 */
	public Listbox listbox = null;
	
	public AddressList(MailSession ms) {
		super();
		this.ms = ms;
	}
	
	/**
	 * These exist only when bSelect is false, which is why showAddressList null-checks them before
	 * enabling them for the personal book and disabling them for domain and public.
	 */
	Menuitem miAdd = null;
	Menuitem miDelete = null;
	
	private String curAddrType = null;  // 下面私有变量存放当前打开的文件夹
	private String curFolderid = null;
	
	/**
	 * Handed to AddressEdit as strFoldername; only non-search listings set it, so after a search
	 * it still holds the last folder listed.
	 */
	private String curFoldername = null;
	
	private boolean curBShowsuball = false;
	/**
	 * Holds the bFind flag, so refresh repeats a search as a search rather than as a folder
	 * listing.
	 */
	private boolean curBFild = false;
	
	private String curName = null;
	private String curEmail = null;
	private String curMobile = null;
	private String curTel = null;
	
	/**
	 * Alias of this for use inside the anonymous listeners, where this would mean the listener
	 * object.
	 */
	private AddressList addresslist = this;
	
	public boolean bSelect = false;     // 是否是选择联系人窗口，如果是，那么上面没"添加"/"删除"菜单项
	public boolean bSelectbox = false;  // 是否是选择联系人的"对话框"中的那个列表
	
	/**
	 * Target of addSelect: its listbox gets the new row and its m_hsTo, m_hsCc, m_hsBcc and
	 * m_hsMobile tables get the checkboxes; while it is null, item clicks pick nothing.
	 */
	public AddressList addresslistSelect = null;  // if bSelectbox==false, then this reference Dialog Listbox
	
	/**
	 * Both labels are created by init only when bSelectbox is false; showOrgList and non-search
	 * showAddressList calls write the path text into lblCurPath.
	 */
	public Label lblCurPathCaption = null;
	public Label lblCurPath = null;
	
	public boolean bShowOrg = false;     // 是否是查看通讯录还是查看单位通讯录 
	
	/**
	 * Builds, in order, the dialog caption toolbar or the menubar, then the path toolbar, then the
	 * listbox header. bSelect, bSelectbox and bShowOrg must be set before the call, since they
	 * decide which widgets exist and later changes do not rebuild them.
	 */
	@SuppressWarnings("deprecation")
	public void init()
	{
		//	create toolbar & menubar
		if (bSelect)
		{
			// Only the dialog list gets this caption toolbar; a browsing selector, with bSelect
			// true and bSelectbox false, gets no menubar at all.
			if (bSelectbox)
			{
				Toolbar toolbar = new Toolbar();
				toolbar.setHeight(ZKVars.ToolbarHeight);
				toolbar.setParent(this);
				Label lbl = new Label(ms.resource.getString("addressbook.select"));
				lbl.setStyle(ZKVars.LabelStyle);
				lbl.setParent(toolbar);
			}
		}
		else
		{
			Menubar menubar = new Menubar();
			menubar.setParent(this);
			
			Menuitem mi = null;
			
			// Add opens a modal AddressEdit window linked back to this list through its
			// addresslist field, and passes the folder id and name of the current view as
			// strFolderid and strFoldername.
			miAdd = new Menuitem();
			miAdd.setLabel(ms.resource.getString("common.add"));
			miAdd.setParent(menubar);
			miAdd.addEventListener("onClick", 
					new EventListener()
			{
				public void onEvent(Event event)
				{
					Window win = new Window();
					AddressEdit addressedit = new AddressEdit(ms);
					addressedit.win = win;
					addressedit.addresslist = addresslist;
					addressedit.init();
					addressedit.setParent(win);
					// set the folderid/foldername
					addressedit.strFolderid = curFolderid;
					addressedit.strFoldername = curFoldername;
					// show window
					win.setWidth("350px");
					win.setHeight("570px");
					win.setBorder("normal");
					win.setClosable(true);
					win.setTitle(ms.resource.getString("addressbook.edit"));
					win.setPage(event.getPage());
					try
					{
						win.doModal();
					}catch(Exception e) {}
				}
			});
			
			miDelete = new Menuitem();
			miDelete.setLabel(ms.resource.getString("common.delete"));
			miDelete.setParent(menubar);
			miDelete.addEventListener("onClick",
					new EventListener()
			{
				public void onEvent(Event event)
				{
					deleteAddress();
				}
			});
			
			mi = new Menuitem();
			mi.setLabel(ms.resource.getString("common.refresh"));
			mi.setParent(menubar);
			mi.addEventListener("onClick",
					new EventListener()
			{
				public void onEvent(Event event)
				{
					// Same as refresh(): the last showAddressList call is repeated from the
					// remembered cur* fields.
					showAddressList(curAddrType, curFolderid, 
							curBShowsuball, curBFild, curName, curEmail, curMobile, curTel);
				}
			});
			
			mi = new Menuitem();
			mi.setLabel(ms.resource.getString("addressbook.sendmail"));
			mi.setParent(menubar);
			mi.addEventListener("onClick",
					new EventListener()
			{
				public void onEvent(Event event)
				{
					sendMail();
				}
			});
		}
		
		// The caption text depends on bShowOrg and can be switched later by setOrgListCaption;
		// lblCurPath starts empty and is filled by the show methods.
		if (!bSelectbox)
		{
			Toolbar toolbar = new Toolbar();
			toolbar.setHeight(ZKVars.ToolbarHeight);
			toolbar.setParent(this);
			
			if (bShowOrg)
			{
				// show org caption
				lblCurPathCaption = new Label(ms.resource.getString("organization.orglist.curdepartment") + ":");
				lblCurPathCaption.setStyle(ZKVars.LabelStyle);
				lblCurPathCaption.setParent(toolbar);
			}
			else
			{
				// show addresslist caption
				lblCurPathCaption = new Label(ms.resource.getString("addressbook.curfolder") + ":");
				lblCurPathCaption.setStyle(ZKVars.LabelStyle);
				lblCurPathCaption.setParent(toolbar);
			}
			
			lblCurPath = new Label("");
			lblCurPath.setStyle(ZKVars.AddressPathStyle);
			lblCurPath.setParent(toolbar);
		}
		
		listbox = new Listbox();
		// Multiple selection is needed because deleteAddress and sendMail act on every selected
		// row.
		listbox.setMultiple(true);  // 是否多选
		if (!bSelectbox)
		{
			// The checkmark occupies the first 5% column; the dialog list has no checkmark and
			// instead gets checkbox cells in each row from addSelect.
			listbox.setCheckmark(true);
		}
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
		
		// The dialog header has eight columns (To, Cc, Bcc, SMS, Name, Email, Mobile, Tel),
		// matching the eight cells addSelect creates; otherwise it has five, matching the five
		// cells of the show methods' rows.
		if (bSelectbox)
		{
			// Checkboxes are placed inside the To and Cc headers only; no listener is attached to
			// them.
			Checkbox cb = new Checkbox();
			cb.setParent(lher);
			lher.setLabel(ms.resource.getString("mail.to"));
			
			lher = new Listheader();
			lher.setWidth("5%");
			lher.setAlign("center");
			lher.setLabel(ms.resource.getString("mail.cc"));
			lher.setParent(lh);
			cb = new Checkbox();
			cb.setParent(lher);
			
			lher = new Listheader();
			lher.setWidth("5%");
			lher.setAlign("center");
			lher.setLabel(ms.resource.getString("mail.bcc"));
			lher.setParent(lh);
			
			lher = new Listheader();
			lher.setWidth("10%");
			lher.setAlign("center");
			lher.setLabel(ms.resource.getString("addressbook.sendsms"));
			lher.setParent(lh);
		}
		
	    // 下面是addr的字段名称
		lher = new Listheader();
		lher.setWidth("20%");
		lher.setAlign("center");
		lher.setLabel(ms.resource.getString("addressbook.name"));
		lher.setParent(lh);
		
		// Email and Tel shrink in the dialog so that the widths still total 100%:
		// 5+5+5+10+20+20+20+15 in the dialog, and 5+20+35+20+20 otherwise.
		lher = new Listheader();
		if (bSelectbox)
		{
			lher.setWidth("20%");
		}
		else
		{
			lher.setWidth("35%");
		}
		lher.setAlign("center");
		lher.setLabel(ms.resource.getString("addressbook.email"));
		lher.setParent(lh);
		
		lher = new Listheader();
		lher.setWidth("20%");
		lher.setAlign("center");
		lher.setLabel(ms.resource.getString("addressbook.mobile"));
		lher.setParent(lh);
		
		lher = new Listheader();
		if (bSelectbox)
		{
			lher.setWidth("15%");
		}
		else
		{
			lher.setWidth("20%");
		}
		lher.setAlign("center");
		lher.setLabel(ms.resource.getString("addressbook.tel"));
		lher.setParent(lh);
	}
	
	// refresh current folder view
	public void refresh()
	{
		// At least one showAddressList call must come first, because the remembered addrType is
		// dereferenced.
		showAddressList(curAddrType, curFolderid, 
				curBShowsuball, curBFild, curName, curEmail, curMobile, curTel);
	}
	
	/**
	 * 显示指定文件夹的地址列表
	 * addrType: personal/public/domain
	 * folderid: addressfolder id
	 * bShowsuball: 是否显示此文件夹下一级文件夹中的地址列表
	 * bFind: 是否是进行的查找，如果是，那么此查找是对整个地址簿操作，并不局限于某个文件夹
	 * name/email/mobile/tel: 查找条件
	 */
	@SuppressWarnings("deprecation")
	public void showAddressList(String addrType, String folderid, 
			boolean bShowsuball, boolean bFind, String name, String email, String mobile, String tel)
	{
		// Rows are cleared first, then every argument is remembered so refresh can redo this exact
		// listing.
		listbox.getItems().clear();
		// 记录当前的文件夹
		curAddrType = addrType;
		int i,k,j;
		curFolderid = folderid;
		curBShowsuball = bShowsuball;
		curBFild = bFind;
		curName = name;
		curEmail = email;
		curMobile = mobile;
		curTel = tel;
		
		dorvetix.addressbook.AddressList al = null;
		
		UserAddrBook uab = ms.userinfo.getAddrBook();
		// Any addrType other than personal or domain falls through to the public book; only
		// personal enables Add and Delete.
		if (addrType.equals("personal"))
		{
			al = uab.m_PersonalAddress;
			if (miAdd != null)
				miAdd.setDisabled(false);
			if (miDelete != null)
				miDelete.setDisabled(false);
		}
		else if (addrType.equals("domain"))
		{
			al = uab.m_DomainAddress;
			if (miAdd != null)
				miAdd.setDisabled(true);
			if (miDelete != null)
				miDelete.setDisabled(true);
		}
		else
		{
			al = uab.m_PublicAddress;
			if (miAdd != null)
				miAdd.setDisabled(true);
			if (miDelete != null)
				miDelete.setDisabled(true);
		}
		
		Address addr = null;
		
		AddressFolder af = null;
		
		// A list of lists: the folder branch adds one inner list of Address objects per folder,
		// while a search adds the single list that findAddr returns.
		ArrayList alaladdr = new ArrayList();
		ArrayList aladdr = null;
		if (bFind)   // 如果是查找
		{
			// A search ignores folderid and queries the whole UserAddrBook, and it leaves
			// curFoldername and the path label unchanged.
			aladdr = uab.findAddr(name, email, mobile, tel);
			alaladdr.add(aladdr);
			
			// 这里没有curFoldername字段，所以这里也不用设置它
		}
		else
		{
			af = al == null ? null : al.findAddressFolder_id(folderid); // the public book may be null (no file)
			addr = null;
			if (af != null)
			{
				curFoldername = af.getFullName();
				// 找到文件夹, 查找文件夹里面地址
				if (bShowsuball)
				{
					af.getAddress(true, alaladdr);
				}
				else
				{
					af.getAddress(false, alaladdr);
				}
			}
			else
			{
				curFoldername = "";
			}
			
			// 在toolbar中显示当前folder的路径
			String strShowPath = "";
			// The path text is "[" plus the book caption and bookname resource plus "]", followed
			// by the folder's full name only when the folder was found.
			if (addrType.equals("personal"))
			{
				strShowPath = "[" + ms.resource.getString("addressbook.personal") + ms.resource.getString("addressbook.bookname") + "]";
			}
			else
			if (addrType.equals("domain"))
			{
				strShowPath = "[" + ms.resource.getString("addressbook.domain") + ms.resource.getString("addressbook.bookname") + "]";
			}
			else
			{
				strShowPath = "[" + ms.resource.getString("addressbook.public") + ms.resource.getString("addressbook.bookname") + "]";
			}
			if (af != null)
			{
				strShowPath += af.getFullName();
			}
			lblCurPath.setValue(strShowPath);
		}
		
		Listitem listitem = null;
		Listcell lc = null;
		
		// 先显示folder
		if (bSelect && af != null && af.alAddressFolder.size() > 0)
		{
			AddressFolder tempAF;
			String sValue,sId;
			for (i=0;i<af.alAddressFolder.size();i++)
			{
				tempAF = (AddressFolder)af.alAddressFolder.get(i);
				// A folder row carries a synthetic address. The slash, the folder type and the
				// full name are passed through Util.htmlspecialchars and then wrapped in
				// parentheses; for type personal and full name F this gives "(/personal" + F + ")"
				// after that step. Picking the row therefore adds the wrapped path as a recipient
				// value.
				sValue = Util.htmlspecialchars("/"+tempAF.m_foldertype + tempAF.getFullName(), false,false);
				// m_id for name
				sId = Util.hash(sValue);
				sValue += ")";
				sValue = "(" + sValue;
				
				// email
				listitem = new Listitem();
				
				listitem.setSclass("row-border item");
				listitem.setHeight("25px");
				
				listitem.setAttribute("addressid", sId);
				listitem.setAttribute("addressfullid", sId);
				listitem.setAttribute("email", sValue);
				listitem.setAttribute("name", tempAF.m_FolderName);
				listitem.setAttribute("tel", "");
				listitem.setAttribute("mobile", "");
				listitem.setParent(listbox);
				
				// The first cell sits under the leading column and carries only the value, with no
				// label.
				lc = new Listcell();
				lc.setValue(sValue);
				listitem.setValue(sValue);
				lc.setParent(listitem);
				
				lc = new Listcell();
				lc.setLabel(tempAF.m_FolderName);
				lc.setParent(listitem);
				
				lc = new Listcell();
				lc.setLabel(sValue);
				lc.setParent(listitem);
				
				lc = new Listcell();
				lc.setLabel("");
				lc.setParent(listitem);
				
				lc = new Listcell();
				lc.setLabel("");
				lc.setParent(listitem);
				
				if (bSelect)
				{
					// A click reads the row's name, email, mobile and tel attributes back from the
					// Listitem and passes them to addSelect, so the listener does not depend on
					// loop variables.
					listitem.addEventListener("onClick",new EventListener()
					{
						public void onEvent(Event event)
						{
							try
							{
								Listitem li = (Listitem)event.getTarget();
								if (li != null && addresslistSelect != null)
								{
									addSelect((String)li.getAttribute("name"),(String)li.getAttribute("email"),
											(String)li.getAttribute("mobile"),(String)li.getAttribute("tel"));
								}
							}catch(Exception ee)
							{
								ee.printStackTrace();
							}
						}
					});
				}
			}
		}
		aladdr = null;
		int iSize = alaladdr.size();
		int iAddrSize = 0;
		String tempId = null;
		int iNum = 0;
		boolean bEditable = false;
		String curfoldertype = "personal";
		
		// 然后显示address
		for (k=0;k<iSize;k++)
		{
			aladdr = (ArrayList)alaladdr.get(k);
			// 这里每一个元素是一个ArrayList，就是对应其中的一个folder的addr
			iAddrSize = 0;
			iAddrSize = aladdr.size();
			for (j=0;j<iAddrSize;j++)
			{
				addr = (Address)aladdr.get(j);
				// show address in listbox
				tempId = addr.getFullId();
				
				iNum ++;
				
				// 先决定这个地址是否可编辑、删除
				bEditable = false;
				if (addr.m_foldertype.equals("personal") &&
						curfoldertype.equals("personal"))
				{
					bEditable = true;
				}
				if (addr.m_foldertype.equals("public") &&
						curfoldertype.equals("public"))
				{
					bEditable = true;
				}
				if (addr.m_foldertype.equals("domain") &&
						curfoldertype.equals("domain"))
				{
					bEditable = true;
				}
				
				String parentFullID = "/";
				if (addr.m_parentFolder != null)
				{
					parentFullID = addr.m_parentFolder.getFullId();
				}
				
				listitem = new Listitem();
				
				listitem.setSclass("row-border item");
				listitem.setHeight("25px");
				
				// These attributes, not the cell labels, are what addSelect, deleteAddress and
				// sendMail read back from a row.
				listitem.setAttribute("addressid", addr.m_id);
				listitem.setAttribute("addressfullid", tempId);
				listitem.setAttribute("email", addr.EmailAddress);
				listitem.setAttribute("name", addr.Name);
				listitem.setAttribute("tel", addr.Telephone);
				listitem.setAttribute("mobile", addr.Mobile);
				
				// in the address selector a click picks the address (below) instead of opening its detail
				if (!bSelect)
				listitem.addEventListener(ZKVars.ClickEvent,
						new AddressListItemDblClickEvent(
						ms,addrType,folderid,tempId));
				
				listitem.setParent(listbox);
				
				lc = new Listcell();
				lc.setValue(tempId);
				listitem.setValue(tempId);
				lc.setParent(listitem);
				
				lc = new Listcell();
				lc.setLabel(addr.Name);
				lc.setParent(listitem);
				
				lc = new Listcell();
				lc.setLabel(addr.EmailAddress);
				lc.setParent(listitem);
				
				lc = new Listcell();
				lc.setLabel(addr.Mobile);
				lc.setParent(listitem);
				
				lc = new Listcell();
				lc.setLabel(addr.Telephone);
				lc.setParent(listitem);
				
				if (bSelect)
				{
					listitem.addEventListener("onClick",new EventListener()
					{
						public void onEvent(Event event)
						{
							try
							{
								Listitem li = (Listitem)event.getTarget();
								if (li != null && addresslistSelect != null)
								{
									addSelect((String)li.getAttribute("name"),(String)li.getAttribute("email"),
											(String)li.getAttribute("mobile"),(String)li.getAttribute("tel"));
								}
							}catch(Exception ee)
							{
								ee.printStackTrace();
							}
						}
					});
				}
			}
		}
	}
	
	/**
	 * hsSelect lives on the browsing instance and removes duplicate picks. The four m_hs tables
	 * live on the dialog instance; they hold Checkbox widgets keyed by the pick key plus *to, *cc,
	 * *bcc or *mobile.
	 */
	private Hashtable hsSelect = null;
	private Hashtable m_hsTo = null;
	private Hashtable m_hsCc = null;
	private Hashtable m_hsBcc = null;
	private Hashtable m_hsMobile = null;  // sendsms
	/**
	 * Semicolon-joined results of setSelect; each stays empty until setSelect appends to it.
	 */
	public String m_strTo = "";
	public String m_strCc = "";
	public String m_strBcc = "";
	public String m_strMobile = "";  // sendsms
	// 处理用户选中的邮件列表中的邮件地址
	// 将其放到m_strTo/Cc/Bcc/Mobile中
	public void setSelect()
	{
		// Returns with all four strings unchanged when nothing was ever picked, since addSelect
		// creates the four tables together. For each table, the value attribute of every checked
		// box is appended after a ';' separator, in Hashtable enumeration order rather than pick
		// order. For example, checked To boxes for a@x and b@y give a@x;b@y or b@y;a@x. Values are
		// added to whatever the strings already hold.
		if (m_hsTo == null) return;
		
		Checkbox cb = null;
		String strTemp = null;
		Enumeration enumx = null;
		//To
		enumx = m_hsTo.elements();
		while (enumx.hasMoreElements())
		{
			cb = (Checkbox)enumx.nextElement();
			if (cb.isChecked())
			{
				strTemp = (String)cb.getAttribute("value");
				if (m_strTo.equals(""))
				{
					m_strTo = strTemp;
				}
				else
				{
					m_strTo += (";" + strTemp);
				}
			}
		}
		enumx = m_hsCc.elements();
		while (enumx.hasMoreElements())
		{
			cb = (Checkbox)enumx.nextElement();
			if (cb.isChecked())
			{
				strTemp = (String)cb.getAttribute("value");
				if (m_strCc.equals(""))
				{
					m_strCc = strTemp;
				}
				else
				{
					m_strCc += (";" + strTemp);
				}
			}
		}
		enumx = m_hsBcc.elements();
		while (enumx.hasMoreElements())
		{
			cb = (Checkbox)enumx.nextElement();
			if (cb.isChecked())
			{
				strTemp = (String)cb.getAttribute("value");
				if (m_strBcc.equals(""))
				{
					m_strBcc = strTemp;
				}
				else
				{
					m_strBcc += (";" + strTemp);
				}
			}
		}
		// sendsms
		enumx = m_hsMobile.elements();
		while (enumx.hasMoreElements())
		{
			cb = (Checkbox)enumx.nextElement();
			if (cb.isChecked())
			{
				strTemp = (String)cb.getAttribute("value");
				if (m_strMobile.equals(""))
				{
					m_strMobile = strTemp;
				}
				else
				{
					m_strMobile += (";" + strTemp);
				}
			}
		}		
	}
	
	/**
	 * Appends one recipient row to the dialog list, unless this instance has already picked the
	 * same email and tel pair.
	 */
	private void addSelect(String name, String email, String mobile, String tel)
	{
		if (hsSelect == null) hsSelect = new Hashtable();
		// A null email or tel becomes empty and both are trimmed, so email " a@x " with a null tel
		// gives the key "a@x*".
		if (email == null) email = "";
		if (email != null) email = email.trim();
		if (tel == null) tel = "";
		if (tel != null) tel = tel.trim();
		
		String key = email+"*"+tel;
		// hsSelect maps each key to itself, so contains, which checks values, also matches keys; a
		// repeated pick is dropped silently.
		if (hsSelect.contains(key))
		{
			return;
		}
		hsSelect.put(key,key);
		
		// The callers check that addresslistSelect is non-null; its four tables are created on the
		// first pick.
		if (addresslistSelect.m_hsTo == null) addresslistSelect.m_hsTo = new Hashtable();
		if (addresslistSelect.m_hsCc == null) addresslistSelect.m_hsCc = new Hashtable();
		if (addresslistSelect.m_hsBcc == null) addresslistSelect.m_hsBcc = new Hashtable();
		if (addresslistSelect.m_hsMobile == null) addresslistSelect.m_hsMobile = new Hashtable();
		
		// 创建一行listitem
		Listitem listitem = new Listitem();
		listitem.setSclass("row-border item");
		listitem.setHeight("25px");
		// Cells follow the dialog header order: To, Cc, Bcc and SMS checkboxes, then name, email,
		// mobile and tel labels.
		listitem.setParent(addresslistSelect.listbox);
		
		Listcell lc = new Listcell();
		Checkbox cb = new Checkbox();
		cb.setParent(lc);
		// 设置checkbox的值为当前listitem的地址属性-可能是email/mobile; 选中
		cb.setChecked(true);
		cb.setAttribute("value", email);
		lc.setParent(listitem);
		// Each table key extends the pick key with its column suffix, for example "a@x*" + "*to"
		// gives "a@x**to", so one pick adds one entry to each table.
		addresslistSelect.m_hsTo.put(key+"*to",cb);
		
		lc = new Listcell();
		cb = new Checkbox();
		cb.setParent(lc);
		cb.setAttribute("value", email);
		lc.setParent(listitem);
		addresslistSelect.m_hsCc.put(key+"*cc",cb);

		lc = new Listcell();
		cb = new Checkbox();
		cb.setParent(lc);
		cb.setAttribute("value", email);
		lc.setParent(listitem);
		addresslistSelect.m_hsBcc.put(key+"*bcc",cb);
		
		// sendsms
		lc = new Listcell();
		cb = new Checkbox();
		cb.setParent(lc);
		cb.setAttribute("value", mobile);
		lc.setParent(listitem);
		addresslistSelect.m_hsMobile.put(key+"*mobile",cb);		
		
		lc = new Listcell();
		lc.setLabel(name);
		lc.setParent(listitem);
		
		lc = new Listcell();
		lc.setLabel(email);
		lc.setParent(listitem);
		
		lc = new Listcell();
		lc.setLabel(mobile);
		lc.setParent(listitem);
		
		lc = new Listcell();
		lc.setLabel(tel);
		lc.setParent(listitem);
	}
	
	/**
	 * Removes the selected rows from the personal book after an OK/Cancel prompt; with no
	 * selection it returns without prompting.
	 */
	public void deleteAddress()
	{
		Set s = listbox.getSelectedItems();
		Iterator it = s.iterator();
		int iSize = s.size();
		if (iSize == 0) return;
		int iRet = 0;
		try
		{
			// An exception from Messagebox leaves iRet at 0, and deletion continues only when iRet
			// equals Messagebox.OK.
			iRet = Messagebox.show("要删除所选地址项，你确认吗?", "操作提示", Messagebox.OK|Messagebox.CANCEL, "z-msgbox z-msgbox-question");
		}catch(Exception e)
		{}
		if (iRet != Messagebox.OK) return;
		
		Listitem li = null;
		String addressid = null;
		dorvetix.addressbook.AddressList addrlist = null;
		// A separate personal AddressList is initialised for the user's domain and uid. It is
		// always the personal book, the only book for which showAddressList enables Delete.
		addrlist = new dorvetix.addressbook.AddressList();
		addrlist.init(ms.userinfo.domain,ms.userinfo.getUid(),"personal");
		int i = 0;
		Address addr = null;
		if (addrlist != null)
		{
			while (it.hasNext())
			{
				li = (Listitem)it.next();
				addressid = (String)li.getAttribute("addressfullid");
				// Each selected row's addressfullid is removed from that list. When delAddress_id
				// returns the removed Address, its m_id is also deleted from AddressBookSearchDB
				// as an address-book entry. save runs after every row, whether or not anything was
				// removed.
				addr = addrlist.delAddress_id(addressid);
				if (addr != null)
				{
					// 删除数据库
					AddressBookSearchDB.delete(addr.m_id, AddressBookBean.ADDRESS_TYPE_ADDRESSBOOK);
				}
				addrlist.save();
			}
			// the session's address book takes the saved list, so the refresh shows it
			ms.userinfo.getAddrBook().m_PersonalAddress = addrlist;
			// The refresh redisplays the remembered folder from the updated session book.
			addresslist.refresh();
		}
	}
	
	private String curEnterpriseid = null;
	private String curDepartmentid = null;
	/**
	 * Lists one level of the organization: subdepartments first as bracketed pseudo-entries, then
	 * users. An empty departmentid selects the enterprise level; both ids must be non-null because
	 * equals is called on them.
	 */
	public void showOrgList(String enterpriseid, String departmentid)
	{
		listbox.getItems().clear();
		curEnterpriseid = enterpriseid;
		curDepartmentid = departmentid;
		String strName = "";
		String strId = "";
		String strFullId = "";
		String strEnterpriseName = "";
		String strEnterpriseId = "";
		Department curD = null;
		
		OrgMain org1 = OrgMain.getOrgMain();
		// first, if departmentid == "", show only this enterprise's user list
		// second, get department object
		if (!departmentid.equals(""))
		{
			// An unknown department id leaves curD null and the name, id and full id empty, so the
			// listing falls back to the enterprise.
			curD = org1.findDepartment(departmentid);
			if (curD != null)
			{
				strName = curD.getFullName();
				strId = curD.Id;
				strFullId = curD.getFullId();
			}
		}
		// get enterprise object, 
		// if curD==null and enterpriseid!="", then use this enterprise;
		// if curD != null, then there is a parent enterprise for it
		Enterprise e = null;
		if (!enterpriseid.equals(""))
		{
			e = org1.findEnterprise(enterpriseid);
			if (e != null)
			{
				strEnterpriseName = e.Name;
				strEnterpriseId = enterpriseid;
			}
		}
		// When enterpriseid is empty or unknown, the department's m_Enterprise is used, and
		// strEnterpriseId then takes that enterprise's full id instead of the passed id.
		if (e == null && curD != null)
		{
			e = curD.m_Enterprise;
			if (e != null)
			{
				strEnterpriseName = e.Name;
				strEnterpriseId = e.getFullId();
			}
		}
		
		// Shows the department's full name, or stays empty at enterprise level.
		lblCurPath.setValue(strName);
		
		Listitem listitem = null;
		Listcell lc = null;
		
		// Subdepartments are listed when the department has any, or at enterprise level when the
		// enterprise was found, in which case the enterprise's DepartmentList is used.
		if ((curD != null && curD.DepartmentList.size() > 0) || 
				(curD == null && e != null))
		{
			ArrayList DepartmentList = null;
			if (curD != null)
				DepartmentList = curD.DepartmentList;
			else
				DepartmentList = e.DepartmentList;
			for (int i=0;i<DepartmentList.size();i++)
			{
				Department tempD = (Department)DepartmentList.get(i);
				// The department's full name goes through Util.htmlspecialchars and is then
				// wrapped in square brackets, so department rows differ from folder rows, which
				// use parentheses; these rows set no id attributes.
				String sValue = Util.htmlspecialchars(tempD.getFullName(), false,false);
				// m_id for name
				Util.hash(sValue);
				sValue = "[" + sValue + "]";
				
				// email
				listitem = new Listitem();
				
				listitem.setSclass("row-border item");
				listitem.setHeight("25px");
				
				listitem.setAttribute("email", sValue);
				listitem.setAttribute("name", tempD.Name);
				listitem.setAttribute("tel", "");
				listitem.setAttribute("mobile", "");
				listitem.setParent(listbox);
				
				lc = new Listcell();
				lc.setValue(sValue);
				listitem.setValue(sValue);
				lc.setParent(listitem);
				
				lc = new Listcell();
				lc.setLabel(tempD.Name);
				lc.setParent(listitem);
				
				lc = new Listcell();
				lc.setLabel(sValue);
				lc.setParent(listitem);
				
				lc = new Listcell();
				lc.setLabel("");
				lc.setParent(listitem);
				
				lc = new Listcell();
				lc.setLabel("");
				lc.setParent(listitem);
				
				if (bSelect)
				{
					listitem.addEventListener("onClick",new EventListener()
					{
						public void onEvent(Event event)
						{
							try
							{
								Listitem li = (Listitem)event.getTarget();
								if (li != null && addresslistSelect != null)
								{
									addSelect((String)li.getAttribute("name"),(String)li.getAttribute("email"),
											(String)li.getAttribute("mobile"),(String)li.getAttribute("tel"));
								}
							}catch(Exception ee)
							{
								ee.printStackTrace();
							}
						}
					});
				}
			}
		}
		
		// 然后显示user
		OrgUserList oul = OrgUserList.getOrgUserList();
		ArrayList al = null;
		// Users come from the department's full id when a department was resolved, otherwise from
		// strEnterpriseId, which is empty when neither lookup succeeded.
		if (strFullId != null && !strFullId.equals(""))
			al = oul.getDepartmentUser(strFullId);
		else
			al = oul.getEnterpriseUser(strEnterpriseId);
		
		OrgUser ou = null;
		int iSize = al.size();
		
		// 显示array
		int iNum = 0;
		UserAccount ua = null;
		String strUserName = null;
		String tempId = null;
		for (int i=0;i<iSize;i++)
		{
			ou = (OrgUser)al.get(i);

			iNum ++;

			// 查找名称
			ua = UserAccountAdmin.getUserAccount(ou.UserAccount);
			if (ua != null)
			{
				if (ua.m_UserProfile != null)
					strUserName = ua.m_UserProfile.first_name;
				else
					strUserName = ua.username;
			}
			else
			{
				strUserName = "";
			}
			// account or profile may be missing
			String strTel = "";
			String strMobile = "";
			// Tel and mobile stay empty unless both the account and its profile exist.
			if (ua != null && ua.m_UserProfile != null)
			{
				strTel = ua.m_UserProfile.telephone;
				strMobile = ua.m_UserProfile.mobile;
			}

			// show address in listbox
			listitem = new Listitem();

			listitem.setSclass("row-border item");
			listitem.setHeight("25px");

			// The account id serves as the row's email attribute and is shown in the Email column.
			listitem.setAttribute("email", ou.UserAccount);
			listitem.setAttribute("name", strUserName);
			listitem.setAttribute("tel", strTel);
			listitem.setAttribute("mobile", strMobile);

			listitem.setParent(listbox);

			// Unlike address rows, user rows always get a double-click handler, even in selection
			// mode, where a single click also picks them.
			listitem.addEventListener("onDoubleClick",
					new OrganizationItemDblClickEvent(ms,ou.UserAccount));

			lc = new Listcell();
			// The row value joins the enterprise id, the department full id and the account with
			// slashes; ids E and D with account u give E/D/u.
			tempId = strEnterpriseId + "/" + ou.DepartmentFullId + 
			"/" + ou.UserAccount;
			lc.setValue(tempId);
			listitem.setValue(tempId);
			lc.setParent(listitem);

			lc = new Listcell();
			lc.setLabel(strUserName);
			lc.setParent(listitem);

			lc = new Listcell();
			lc.setLabel(ou.UserAccount);
			lc.setParent(listitem);

			lc = new Listcell();
			lc.setLabel(strMobile);
			lc.setParent(listitem);

			lc = new Listcell();
			lc.setLabel(strTel);
			lc.setParent(listitem);

			if (bSelect)
			{
				listitem.addEventListener("onClick",new EventListener()
				{
					public void onEvent(Event event)
					{
						try
						{
							Listitem li = (Listitem)event.getTarget();
							if (li != null && addresslistSelect != null)
							{
								addSelect((String)li.getAttribute("name"),(String)li.getAttribute("email"),
										(String)li.getAttribute("mobile"),(String)li.getAttribute("tel"));
							}
						}catch(Exception ee)
						{
							ee.printStackTrace();
						}
					}
				});
			}
		}
	}
	
	/**
	 * Joins the email attributes of the selected rows with ';', in the order the selection set
	 * returns them, and opens a composer through mtb. Folder and department pseudo-rows contribute
	 * their wrapped paths unchanged, and nothing happens when no row is selected.
	 */
	public void sendMail()
	{
		Set s = listbox.getSelectedItems();
		Iterator it = s.iterator();
		int iSize = s.size();
		if (iSize == 0) return;
		Listitem li = null;
		String email = "";
		String emailTemp = "";
		while (it.hasNext())
		{
			li = (Listitem)it.next();
			emailTemp = (String)li.getAttribute("email");
			if (email.equals(""))
			{
				email = emailTemp;
			}
			else
			{
				email += (";" + emailTemp);
			}
		}
		mtb.addComposer(email,true);
	}
	
	/**
	 * Switches bShowOrg and the caption text after init; lblCurPathCaption exists only when init
	 * ran with bSelectbox false.
	 */
	public void setOrgListCaption(boolean bOrgList)
	{
		bShowOrg = bOrgList;
		
		if (bShowOrg)
		{
			lblCurPathCaption.setValue(ms.resource.getString("organization.orglist.curdepartment") + ":");
		}
		else
		{
			lblCurPathCaption.setValue(ms.resource.getString("addressbook.curfolder") + ":");
		}
	}
}
