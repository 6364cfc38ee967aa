/*
 * Builds a tree of the organization: one closed root item, a child for each enterprise in OrgMain,
 * and below each enterprise its departments nested to any depth. init reads the page attribute
 * that decides the image paths, so it must run once the tree is attached if the first-load paths
 * are wanted. It then calls addDepartment, which recurses through each DepartmentList. Every node
 * gets an OrganizationTreeDblClickEvent carrying the enterprise and department ids it stands for.
 */
package dorvetix.ui.zk;

import java.util.ArrayList;

import org.zkoss.zk.ui.Page;
import org.zkoss.zul.Tree;
import org.zkoss.zul.Treecell;
import org.zkoss.zul.Treechildren;
import org.zkoss.zul.Treeitem;
import org.zkoss.zul.Treerow;

import dorvetix.organization.Department;
import dorvetix.organization.Enterprise;
import dorvetix.organization.OrgMain;
import dorvetix.ui.zk.event.OrganizationTreeDblClickEvent;
import dorvetix.web.MailSession;

@SuppressWarnings("serial")
public class OrganizationTree extends Tree {
	private MailSession ms = null;
	public MainTabbox mtb = null;
	public AddressSelect addressselect = null;
	
	public OrganizationTree(MailSession ms) {
		this.ms = ms;
	}
	
	/**
	 * True only when the page's tm_firstload attribute is the string true, which selects image
	 * paths without ZKVars.RequestPrefix. addDepartment reads it too, so it must be set before
	 * that method runs.
	 */
	boolean bFirstList = false;
	
	public void init() {
		
		setZclass("z-dottree");
		
		// getPage returns null while the tree is not yet attached, which leaves bFirstList false.
		Page p = getPage();
		if (p != null) {
			String strFirstload = (String)p.getAttribute("tm_firstload");
			if (strFirstload != null && strFirstload.equals("true")) {
				bFirstList = true;
			}			
		}
		
		Treechildren tc = new Treechildren();
		tc.setParent(this);
		
		Treeitem tiRoot = new Treeitem();
		tiRoot.setOpen(false);
		tiRoot.setParent(tc);
		
		Treerow trRoot = new Treerow();
		trRoot.setParent(tiRoot);
		
		Treecell tcx = new Treecell(ms.resource.getString("organization.name"));
		tcx.setParent(trRoot);
		
		if (bFirstList) {
			tcx.setImage("img/menu_department.gif");
		}
		else {
			tcx.setImage(ZKVars.RequestPrefix+"img/menu_department.gif");
		}
		
		// The root passes empty enterprise and department ids to its handler.
		tcx.addEventListener(ZKVars.ClickEvent, 
				new OrganizationTreeDblClickEvent(ms, this, "", ""));
		
		OrgMain org = OrgMain.getOrgMain();
		ArrayList alEnt = org.EnterpriseList;
		Enterprise ent = null;
		
		Treechildren entFolder = new Treechildren();
		entFolder.setParent(tiRoot);		
		
		int iSize = alEnt.size();
		for (int i=0; i< iSize; i++) {
			ent = (Enterprise)alEnt.get(i);
			
			Treeitem tiFolder = new Treeitem();
			tiFolder.setParent(entFolder);
			
			Treerow trFolder = new Treerow();
			trFolder.setParent(tiFolder);
			
			Treecell tcxFolder = new Treecell(ent.Name);			
			// Enterprise nodes react to a double click and pass only the enterprise's full id,
			// with an empty department id.
			tcxFolder.addEventListener("onDoubleClick", 
					new OrganizationTreeDblClickEvent(ms, this, ent.getFullId(), ""));
			tcxFolder.setParent(trFolder);
			
			addDepartment(tiFolder, ent.DepartmentList);			
		}		
	}
	
	public void addDepartment(Treeitem parentItem, ArrayList alFolder) { 
		// Null or empty lists add no Treechildren, so leaf departments get no child container.
		if (alFolder == null) {
			return;
		}
		
		int iSize = alFolder.size();		
		if (iSize == 0) {
			return;
		}
		
		Treechildren tcFolder = new Treechildren();
		tcFolder.setParent(parentItem);		
		
		Department d = null;
		for (int k=0; k < iSize; k++) {
			d = (Department)alFolder.get(k);
			
			Treeitem tiFolder = new Treeitem();
			tiFolder.setParent(tcFolder);
			
			Treerow trFolder = new Treerow();
			trFolder.setParent(tiFolder);
			
			Treecell tcxFolder = new Treecell(d.Name);
			// Each department's handler gets the full id of the department's m_Enterprise together
			// with the department's own full id.
			tcxFolder.addEventListener(ZKVars.ClickEvent, 
					new OrganizationTreeDblClickEvent(ms, this, 
							d.m_Enterprise.getFullId(), d.getFullId()));
			tcxFolder.setParent(trFolder);
			
			if (bFirstList) {
				tcxFolder.setImage("img/department.gif");
			}
			else {
				tcxFolder.setImage(ZKVars.RequestPrefix+"img/department.gif");
			}
			
			addDepartment(tiFolder, d.DepartmentList);
		}				
	}	
}
