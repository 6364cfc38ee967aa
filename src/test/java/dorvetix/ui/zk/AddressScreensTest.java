package dorvetix.ui.zk;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The address book screens of the richlet (tree, list, detail, edit, folder edit) on alice's personal book,
 * and the organization tree and list on an enterprise the system admin makes.
 */
public class AddressScreensTest extends ZkTestSupport {

	@Test
	public void addressTreeListEditDetailAndFolderEdit() throws Exception {
		String page = open("alice", "alice-secret");
		String list = click(page, "addressbook.personaladdressbook.bookname", "Lic");
		// The new entry must be absent before saving, so finding it afterwards shows the save.
		assertTrue(list, list.contains("addressbook.curfolder") && !list.contains("Carol Dee"));
		String edit = click(list, "common.add", "Menuit2");
		String rs = au("onChange", after(edit, "addressbook.name", "Txbox"), "Carol Dee", "onChange",
				after(edit, "addressbook.email", "Txbox"), "carol@example.org", "onClick", uuid(edit, "common.save", "Button"), "");
		assertTrue(rs, rs.contains("Carol Dee")); // the list shows the saved address
		// The address must also be persisted to the user's address.xml, not only shown.
		assertTrue(read(user("alice", "address.xml")).contains("carol@example.org"));
		String detail = click(rs, "Carol Dee", "Lit");
		assertTrue(detail, detail.contains("Wnd2") && detail.contains("carol@example.org"));
		// folder edit: the personal book's popup on its (selected) root item adds a folder
		String row = uuid(page, "addressbook.personaladdressbook.bookname", "Trow");
		// The folder popup acts on the selected tree item, so the root row is selected first.
		au("onSelect", attr(page, row, "z.rid"), attr(page, row, "z.pitem"));
		// Searching after the mail folder popup picks that popup's add-folder item in the address
		// tree, not an earlier one.
		String fe = click(page.substring(page.indexOf("mailbox.delfolder")), "netdisk.addfolder", "Menuit2");
		rs = au("onChange", after(fe, "Wnd2", "Txbox"), "Friends", "onClick", uuid(fe, "common.save", "Button"), "");
		assertTrue(rs, rs.contains("Friends")); // the tree is shown again with the folder
		assertTrue(read(user("alice", "address.xml")).contains("Friends"));
	}

	@Test
	public void organizationTreeAndList() throws Exception {
		String sid = login("postmaster", "admin-secret", "root");
		// The system admin logs in under the root domain to make the enterprise.
		assertTrue(ajax("saveenterprise", "sessionid", sid, "id", "acme", "name", "Acme", "sortno", "1").getBoolean("success"));
		assertTrue(ajax("savedepartment", "sessionid", sid, "enterpriseid", "acme", "id", "sales", "name", "Sales", "sortno", "1")
				.getBoolean("success"));
		// Adds bob to the department; the answer is not checked, the later list shows the effect.
		ajax("getorganizationlist", "sessionid", sid, "departmentid", "/acme/sales", "subtype", "add", "users", "bob@example.com");
		String page = open("alice", "alice-secret");
		assertTrue(page.contains("Acme") && page.contains("Sales"));
		String rs = click(page, "Sales", "Lic");
		assertTrue(rs, rs.contains("organization.orglist.curdepartment") && rs.contains("bob@example.com"));
	}
}
