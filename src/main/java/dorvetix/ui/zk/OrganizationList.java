/*
 * Shows the members of one department or enterprise as a checkmarked, multi-select list and lets
 * the user open a mail composer addressed to the checked rows. init builds a menu bar, a path
 * toolbar and the six-column list. It must run before showOrgList or sendMail, since both read the
 * components it creates. showOrgList fills the list from OrgMain and OrgUserList and remembers its
 * arguments so the Refresh item can replay them. sendMail reads the email attribute stored on each
 * row and hands the joined addresses to the MainTabbox in mtb.
 */
package dorvetix.ui.zk;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Set;

import org.zkoss.zk.ui.event.Event;
import org.zkoss.zk.ui.event.EventListener;
import org.zkoss.zul.Div;
import org.zkoss.zul.Label;
import org.zkoss.zul.Listbox;
import org.zkoss.zul.Listcell;
import org.zkoss.zul.Listhead;
import org.zkoss.zul.Listheader;
import org.zkoss.zul.Listitem;
import org.zkoss.zul.Menubar;
import org.zkoss.zul.Menuitem;
import org.zkoss.zul.Toolbar;

import dorvetix.organization.Department;
import dorvetix.organization.Enterprise;
import dorvetix.organization.OrgMain;
import dorvetix.organization.OrgUser;
import dorvetix.organization.OrgUserList;
import dorvetix.ui.zk.event.OrganizationItemDblClickEvent;
import dorvetix.util.UserAccount;
import dorvetix.web.MailSession;
import dorvetix.web.UserAccountAdmin;

@SuppressWarnings("serial")
public class OrganizationList extends Div {
	/**
	 * Session that supplies the localized strings through its resource bundle; it is also passed
	 * on to each row's double-click handler.
	 */
	private MailSession ms = null;
	
	/**
	 * Tab container that receives the composer from sendMail; it is assigned from outside and must
	 * be set before Send Mail is used.
	 */
	public MainTabbox mtb = null;
	public Listbox listbox = null;
	
	public Label lblCurPathCaption = null;
	public Label lblCurPath = null;
	
	public OrganizationList(MailSession ms) {
		this.ms = ms;
	}
	
	public void init() {
		Menubar menubar = new Menubar();
		menubar.setParent(this);
				
		Menuitem mi = null;
		mi = new Menuitem();
		mi.setLabel(ms.resource.getString("common.refresh"));
		mi.setParent(menubar);
		// Refresh replays the last ids given to showOrgList, so the list is rebuilt from current
		// organization data without the caller supplying them again.
		mi.addEventListener("onClick", new EventListener() {
			public void onEvent(Event event) {
				showOrgList(curEnterpriseid, curDepartmentid);
			}				
		});		
		
		mi = new Menuitem();
		mi.setLabel(ms.resource.getString("addressbook.sendmail"));
		mi.setParent(menubar);
		mi.addEventListener("onClick", new EventListener() {
			public void onEvent(Event event) {
				sendMail();
			}				
		});
		
		Toolbar toolbar = new Toolbar();
		toolbar.setHeight(ZKVars.ToolbarHeight);
		toolbar.setParent(this);
		
		lblCurPathCaption = new Label(ms.resource.getString("organization.orglist.curdepartment")+":");
		lblCurPathCaption.setStyle(ZKVars.LabelStyle);
		lblCurPathCaption.setParent(toolbar);
		lblCurPath = new Label("");
		lblCurPath.setStyle(ZKVars.OrgPathStyle);
		lblCurPath.setParent(toolbar);
		
		// Multiple selection with checkmarks is what lets sendMail address several members at
		// once.
		listbox = new Listbox();
		listbox.setMultiple(true);
		listbox.setCheckmark(true);
		listbox.setFixedLayout(true);
		listbox.setStyle("background:white;");
		listbox.setParent(this);
		
		Listhead lh = new Listhead();
		lh.setSizable(true);
		lh.setParent(listbox);
		
		// The first column has no label; each row stores its composite id as this cell's value and
		// shows no text in it.
		Listheader lher = new Listheader();
		lher.setWidth("5%");
		lher.setAlign("center");
		lher.setParent(lh);
		
		lher = new Listheader();
		lher.setWidth("20%");
		lher.setAlign("center");
		lher.setLabel(ms.resource.getString("user.username"));
		lher.setParent(lh);
		
		lher = new Listheader();
		lher.setWidth("20%");
		lher.setAlign("center");
		lher.setLabel(ms.resource.getString("common.account"));
		lher.setParent(lh);
		
		lher = new Listheader();
		lher.setWidth("20%");
		lher.setAlign("center");
		lher.setLabel(ms.resource.getString("addressbook.mobile"));
		lher.setParent(lh);
		
		lher = new Listheader();
		lher.setWidth("20%");
		lher.setAlign("center");
		lher.setLabel(ms.resource.getString("addressbook.tel"));
		lher.setParent(lh);
		
		lher = new Listheader();
		lher.setWidth("15%");
		lher.setAlign("center");
		lher.setLabel(ms.resource.getString("organization.manageright"));
		lher.setParent(lh);
	}
	
	/**
	 * Last arguments of showOrgList, kept only for the Refresh menu item.
	 */
	String curEnterpriseid = null;
	String curDepartmentid = null;
	
	public void showOrgList(String enterpriseid, String departmentid) {
		// Clearing first keeps rows from a previously shown department from mixing with the new
		// ones.
		listbox.getItems().clear();
		
		curEnterpriseid = enterpriseid;
		curDepartmentid = departmentid;
		
		String strName = "";
		String strId = "";
		String strFullId = "";
		String strEnterpriseName = "";
		String strEnterpriseId = "";
		
		Department curD = null;
		OrgMain org = OrgMain.getOrgMain();
		// An empty id means no department was chosen. A department that cannot be found leaves the
		// name and ids empty, and the list then falls back to enterprise members.
		if (!departmentid.equals("")) {
			curD = org.findDepartment(departmentid);
			if (curD != null) {
				strName = curD.getFullName();
				strId = curD.Id;
				strFullId = curD.getFullId();
			}
		}
		
		Enterprise e = null;
		if (!enterpriseid.equals("")) {
			e = org.findEnterprise(enterpriseid);
			if (e != null) {
				strEnterpriseName = e.Name;
				strEnterpriseId = enterpriseid;
			}
		}	
		
		// Falls back to the department's own enterprise when no enterprise id was given or none
		// was found. In that case the enterprise's full id is used rather than the id passed in.
		if (e == null && curD != null) {
			e = curD.m_Enterprise;
			if (e != null) {
				strEnterpriseName = e.Name;
				strEnterpriseId = e.getFullId();
			}
		}
				
		OrgUserList oul = OrgUserList.getOrgUserList();		
		// The path label shows only the department's full name, so it is blank when a whole
		// enterprise is listed.
		lblCurPath.setValue(strName);
		
		ArrayList al = null;
		// A resolved department lists just its own members. Otherwise every member of the
		// enterprise in strEnterpriseId is listed, and that id is the empty string if neither
		// lookup succeeded.
		if (strFullId != null && !strFullId.equals("")) {
			al = oul.getDepartmentUser(strFullId);
		}
		else {
			al = oul.getEnterpriseUser(strEnterpriseId);
		}
		
		OrgUser ou = null;
		
		int iSize = al.size();
		int iNum = 0;
		
		UserAccount ua = null;
		String strUserName = null;		
		String strTel = null;
		String strMobile = null;
		Listitem listitem = null;
		Listcell lc = null;
		
		String tempId = null;
		for (int i=0; i < iSize; i++) {
			ou = (OrgUser)al.get(i);
			iNum ++;
			
			strTel = "";
			strMobile = "";
			// The display name comes from the profile's first name when a profile exists, falls
			// back to the account's username, and is empty when the account lookup fails. Phone
			// fields stay empty unless a profile exists.
			ua = UserAccountAdmin.getUserAccount(ou.UserAccount);
			if (ua != null) {
				if (ua.m_UserProfile != null) {
					strUserName = ua.m_UserProfile.first_name;
					strTel = ua.m_UserProfile.telephone;
					strMobile = ua.m_UserProfile.mobile;
				}
				else {
					strUserName = ua.username;
				}
			}
			else {
				strUserName = "";
			}
			
			listitem = new Listitem();
			listitem.setSclass("row-border item");
			listitem.setHeight("25px");
			listitem.setAttribute("email", ou.UserAccount);
			listitem.setParent(listbox);
			listitem.addEventListener("onDoubleClick", 
					new OrganizationItemDblClickEvent(ms, ou.UserAccount));
			
			lc = new Listcell();
			// The row key joins enterprise id, department full id and account with slashes; for
			// example ent, dep and bob give ent/dep/bob. The key is stored on both the first cell
			// and the row.
			tempId = strEnterpriseId+"/"+ou.DepartmentFullId+"/"+ou.UserAccount;
			lc.setValue(tempId);
			listitem.setValue(tempId);
			// name, tel and mobile are kept on the row alongside email as attributes, so selected
			// items carry the member's details.
			listitem.setAttribute("email", ou.UserAccount);
			listitem.setAttribute("name", strUserName);
			
			listitem.setAttribute("tel", strTel);
			listitem.setAttribute("mobile", strMobile);
			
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
			
			lc = new Listcell();
			// A manage right that matches none of the three constants leaves the last cell blank.
			if (ou.ManageRight == OrgUser.ManageRight_USER) {
				lc.setLabel(ms.resource.getString("organization.manageright.USER"));
			}
			else if (ou.ManageRight == OrgUser.ManageRight_ENTERPRISE) {
				lc.setLabel(ms.resource.getString("organization.manageright.ENTERPRISE"));
			}
			else if (ou.ManageRight == OrgUser.ManageRight_DEPARTMENT) {
				lc.setLabel(ms.resource.getString("organization.manageright.DEPARTMENT"));
			}
			lc.setParent(listitem);			
		}		
	}
	
	public void sendMail() {
		Set s = listbox.getSelectedItems();
		
		Iterator it = s.iterator();
		
		int iSize = s.size();
		// Nothing happens when no row is checked, so no empty composer is opened.
		if (iSize == 0) return; 
		
		Listitem li = null;
		String email = "";
		String emailTemp = "";
		while(it.hasNext()) {
			li = (Listitem)it.next();
			
			emailTemp = (String)li.getAttribute("email");
			// Addresses are joined with semicolons in the set's iteration order; for example, rows
			// for a and b give a;b.
			if (email.equals("")) {
				email = emailTemp;
			}
			else {
				email += ";" + emailTemp;
			}
		}
		mtb.addComposer(email, true);
	}
}
