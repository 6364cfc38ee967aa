/*
 * Drives the enterprise address book through the ajax handlers as the root-domain admin and checks
 * both the JSON answers and the XML files stored under the test home. Two helpers flatten answers:
 * treeNames lists the node names from getOrgTreeNodes, and accounts lists the accounts of a
 * matched-user list. The long test builds enterprise acme with two departments and adds members.
 * It then sets group conditions on the group account bob, saves a system condition, and finally
 * moves and deletes the departments. The other tests check the tree answered by move_organization
 * and that a plain user cannot delete an enterprise.
 */
package dorvetix.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import dorvetix.test.WebAppTestSupport;

/** The enterprise address book through MailMain: enterprises, departments, members, tree, move, delete; group conditions. */
public class OrganizationWebTest extends WebAppTestSupport {

	/**
	 * Reads a file under the test home as UTF-8, so assertions can look at what the handlers
	 * stored and not only at what they answered.
	 */
	private static String read(String path) throws Exception {
		return new String(Files.readAllBytes(new File(home, path).toPath()), "UTF-8");
	}

	/**
	 * Puts sessionid and sid in front of the caller's key/value pairs and joins the Name of each
	 * folderlist entry with commas, in the server's order. For example, where = {"enterpriseid",
	 * "/acme"} gives f = {"sessionid", sid, "enterpriseid", "/acme"}.
	 */
	private static String treeNames(String sid, String... where) throws Exception {
		String[] f = new String[where.length + 2];
		f[0] = "sessionid";
		f[1] = sid;
		System.arraycopy(where, 0, f, 2, where.length);
		JSONArray ja = ajax("getOrgTreeNodes", f).getJSONArray("folderlist");
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < ja.length(); i++)
			sb.append(i == 0 ? "" : ",").append(ja.getJSONObject(i).getString("Name"));
		return sb.toString();
	}

	private static String accounts(JSONObject jo) {
		JSONArray ja = jo.getJSONArray("items");
		StringBuilder sb = new StringBuilder("[");
		for (int i = 0; i < ja.length(); i++)
			sb.append(i == 0 ? "" : ",").append(ja.getJSONObject(i).getString("account"));
		return sb.append("]").toString();
	}

	@Test
	public void enterpriseDepartmentsMembersAndGroupConditions() throws Exception {
		String sid = login("postmaster", "admin-secret", "root");
		// Ids are sent short, as acme and sales. The answers and later calls use full ids that
		// start with a slash, as /acme/sales.
		assertTrue(ajax("saveenterprise", "sessionid", sid, "id", "acme", "name", "Acme", "sortno", "1").getBoolean("success"));
		JSONObject jo = ajax("savedepartment", "sessionid", sid, "enterpriseid", "acme", "id", "sales", "name", "Sales",
				"sortno", "2", "mailaddress", "sales@example.com");
		// The full id is the enterprise id and the department id joined under a leading slash.
		assertEquals("/acme/sales", jo.getString("fullId"));
		// dev gets sort number 1 and sales gets 2, which is why the tree below lists Development
		// before Sales.
		assertTrue(ajax("savedepartment", "sessionid", sid, "enterpriseid", "acme", "id", "dev", "name", "Development",
				"sortno", "1").getBoolean("success"));
		// the department's mail address is an alias of it, and no other department may take it
		assertTrue(read("accounts/alias.xml").contains("sales@example.com"));
		// ops asks for the address that sales already holds, so the save is refused with
		// info.aliasexist.
		jo = ajax("savedepartment", "sessionid", sid, "enterpriseid", "acme", "id", "ops", "name", "Ops",
				"mailaddress", "sales@example.com");
		assertEquals("info.aliasexist", jo.getString("infokey"));
		// the tree lists the departments by sort number
		assertEquals("Development,Sales", treeNames(sid, "enterpriseid", "/acme"));

		// members: add, set the right, list
		ajax("getorganizationlist", "sessionid", sid, "departmentid", "/acme/sales", "subtype", "add", "users", "alice@example.com");
		// The answers of these two adds are not checked; the member count and the saveorguser
		// answers below show their effect.
		ajax("getorganizationlist", "sessionid", sid, "departmentid", "/acme/dev", "subtype", "add", "users", "bob@example.com");
		assertTrue(ajax("saveorguser", "sessionid", sid, "curenterpriseid", "/acme", "curdepartmentid", "/acme/sales",
				"useraccount", "alice@example.com", "manageright", "department", "sortno", "1").getBoolean("success"));
		// alice was added to sales and bob only to dev.
		jo = ajax("getorglist", "sessionid", sid, "departmentid", "/acme/sales");
		assertEquals("1", jo.getString("total"));
		JSONObject ou = jo.getJSONArray("ou").getJSONObject(0);
		// Right 2 is what manageright=department is stored as. total comes back as the string "1",
		// not a number.
		assertEquals("alice@example.com|2", ou.getString("email") + "|" + ou.getInt("right"));
		// bob was added to /acme/dev only, so saving him as a user of /acme/sales answers
		// info.organization.usernoexist.
		assertEquals("info.organization.usernoexist", ajax("saveorguser", "sessionid", sid, "curenterpriseid", "/acme",
				"curdepartmentid", "/acme/sales", "useraccount", "bob@example.com", "manageright", "user").getString("infokey"));

		// group conditions of a group account: members are the org users that match
		assertTrue(ajax("saveGroupCondUser", "sessionid", sid, "domain", "example.com", "groupid", "bob", "id", "c1",
				"desc", "sales people").getBoolean("success"));
		// The answer gives the condition's value as the department's name, Sales, though its id
		// sales was sent.
		jo = ajax("saveGroupCond", "sessionid", sid, "domain", "example.com", "groupid", "bob", "condUserId", "c1", "id", "g1",
				"field", "deptid", "judge", "equal", "value", "sales");
		assertEquals("Sales", jo.getJSONArray("items").getJSONObject(0).getString("value"));
		jo = ajax("getGroupCondMatchUsers", "sessionid", sid, "domain", "example.com", "groupid", "bob", "condUserId", "c1");
		assertEquals("[alice@example.com]", accounts(jo));
		// Saving with the same id g1 replaces the condition, and changing equal to notequal moves
		// the match from alice to bob.
		ajax("saveGroupCond", "sessionid", sid, "domain", "example.com", "groupid", "bob", "condUserId", "c1", "id", "g1",
				"field", "deptid", "judge", "notequal", "value", "sales");
		jo = ajax("getGroupCondMatchUsers", "sessionid", sid, "domain", "example.com", "groupid", "bob", "condUserId", "c1");
		assertEquals("[bob@example.com]", accounts(jo));
		// only an admin of the group's domain changes its conditions
		String alice = login("alice", "alice-secret", "example.com");
		// alice is not an admin of example.com, so each of the four condition handlers refuses
		// her.
		assertEquals("info.notright", ajax("saveGroupCondUser", "sessionid", alice, "domain", "example.com", "groupid", "bob", "id",
				"c2", "desc", "mine").getString("infokey"));
		assertEquals("info.notright", ajax("saveGroupCond", "sessionid", alice, "domain", "example.com", "groupid", "bob",
				"condUserId", "c1", "id", "g2", "field", "deptid", "judge", "equal", "value", "dev").getString("infokey"));
		assertEquals("info.notright", ajax("delGroupCond", "sessionid", alice, "domain", "example.com", "groupid", "bob",
				"condUserId", "c1", "groupCondIds", "g1").getString("infokey"));
		assertEquals("info.notright", ajax("delGroupCondUser", "sessionid", alice, "domain", "example.com", "groupid", "bob",
				"groupCondUserIds", "c1").getString("infokey"));
		// The match is still bob, which shows that none of the refused calls changed g1 or c1.
		jo = ajax("getGroupCondMatchUsers", "sessionid", sid, "domain", "example.com", "groupid", "bob", "condUserId", "c1");
		assertEquals("[bob@example.com]", accounts(jo));

		// system conditions (GCondAdmin): only the system admin may save them
		assertTrue(ajax("savegcond", "sessionid", sid, "listname", "noterrors", "cond", "from", "condcontent", "@far.org")
				.getBoolean("success"));
		// The condition list is stored in conf/gcond_ followed by the list name and .xml.
		assertTrue(read("conf/gcond_noterrors.xml").contains("@far.org"));
		// A fresh session of alice is used, with no list name; the right check answers
		// info.notright.
		assertEquals("info.notright", ajax("savegcond", "sessionid", login("alice", "alice-secret", "example.com"),
				"cond", "from", "condcontent", "@x.org").getString("infokey"));

		// move Development under Sales, then delete Sales with all below it and its members
		assertTrue(ajax("movedepartment", "sessionid", sid, "departmentid", "/acme/dev", "targetdepartmentid", "/acme/sales")
				.getBoolean("success"));
		// After the move, sales has as children the moved Development and its member Alice.
		assertEquals("Development,Alice", treeNames(sid, "departmentid", "/acme/sales"));
		// statusCode 0 from getorgTree's deldepartment action means the delete went through.
		assertEquals(0, ajax("getorgTree", "sessionid", sid, "action", "deldepartment", "departmentid", "/acme/sales")
				.getInt("statusCode"));
		String org = read("accounts/organization.xml");
		// With no department element left in the file, both sales and the department moved under
		// it were removed.
		assertTrue(org, org.contains("name=\"Acme\"") && !org.contains("<department"));
		// The member entries of the removed departments go from orguserlist.xml too.
		assertFalse(read("accounts/orguserlist.xml").contains("@example.com"));
	}

	@Test
	public void moveNodeInfoAnswersTheTree() throws Exception {
		String sid = login("postmaster", "admin-secret", "root");
		assertTrue(ajax("saveenterprise", "sessionid", sid, "id", "gamma", "name", "Gamma", "sortno", "4").getBoolean("success"));
		assertTrue(ajax("savedepartment", "sessionid", sid, "enterpriseid", "gamma", "id", "infra", "name", "Infra").getBoolean("success"));
		// Without an action, move_organization answers the whole current tree as XML text under
		// xml.
		JSONObject jo = ajax("move_organization", "sessionid", sid);
		assertTrue(jo.toString(), jo.getBoolean("success"));
		String xml = jo.getString("xml");
		// The department node is nested inside the enterprise node, whose full id is /gamma.
		assertTrue(xml, xml.contains("id=\"/gamma\" name=\"Gamma\"><node ") && xml.contains("id=\"/gamma/infra\" name=\"Infra\">"));
		// an action of the handler answers the tree as it is after it
		xml = ajax("move_organization", "sessionid", sid, "action", "delenterprise", "enterpriseid", "/gamma").getString("xml");
		assertFalse(xml, xml.contains("Gamma") || xml.contains("Infra"));
	}

	@Test
	public void ordinaryUserCannotDeleteEnterprise() throws Exception {
		String sid = login("postmaster", "admin-secret", "root");
		assertTrue(ajax("saveenterprise", "sessionid", sid, "id", "beta", "name", "Beta", "sortno", "3").getBoolean("success"));
		String bob = login("bob", "bob-secret", "example.com");
		// bob is a plain user, so the delete is refused and the enterprise stays in the file.
		assertEquals("info.notright", ajax("getorgTree", "sessionid", bob, "action", "delenterprise", "enterpriseid", "/beta")
				.getString("infokey"));
		assertTrue(read("accounts/organization.xml").contains("name=\"Beta\""));
	}
}
