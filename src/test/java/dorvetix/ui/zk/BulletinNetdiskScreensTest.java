package dorvetix.ui.zk;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The bulletin and netdisk screens of the richlet, with bulletins (WM_ENABLE_BULLETIN) and the file
 * manager (FM_ENABLE, and alice's module fm_enable) switched on: a bulletin the system admin publishes, and
 * a netdisk folder alice adds.
 */
public class BulletinNetdiskScreensTest extends ZkTestSupport {

	@BeforeClass
	public static void enable() throws Exception {
		setConf("WEBMAIL", "WM_ENABLE_BULLETIN", "TRUE");
		setConf("FILEMANAGER", "FM_ENABLE", "TRUE");
		File module = user("alice", "module.xml");
		// fm_enable is added inside the module element of alice's module.xml, next to the global
		// FM_ENABLE.
		Files.write(module.toPath(), read(module).replace("</module>", "<fm_enable>TRUE</fm_enable></module>").getBytes("UTF-8"));
		// Restart so the changed conf and module settings are read.
		restartWebApp();
	}

	@Test
	public void bulletinTreeListAndView() throws Exception {
		JSONObject jo = ajax("composeBulletin", "sessionid", login("postmaster", "admin-secret", "root"), "isnew", "new",
				"subject", "Office closed", "htmlbody", "<p>closed on friday</p>", "bulletin_type", "0", "publisher", "Admin",
				"subtitle", "notice");
		assertTrue(jo.toString(), jo.getBoolean("success"));
		String page = open("alice", "alice-secret");
		assertTrue(page.contains("bulletin.title") && page.contains("Office closed")); // the tab, and the Inbox's bulletin row
		// Double-clicking the bulletin tree item opens the bulletin list.
		String rs = au("onDoubleClick", uuid(page, "bulletin.title</div>", "Lic"), "");
		assertTrue(rs, rs.contains("Office closed") && rs.contains("closed on friday")); // the list with the first one shown
		rs = click(rs, "Office closed", "Lit");
		assertTrue(rs, rs.contains("bulletin.title:Office closed")); // its own view tab
	}

	@Test
	public void netdiskTreeListAndFolderEdit() throws Exception {
		String page = open("alice", "alice-secret");
		String list = click(page, "netdisk.title", "Lic");
		assertTrue(list, list.contains("netdisk.title"));
		String row = uuid(page, "netdisk.title", "Trow");
		// The popup acts on the selected tree item, so the netdisk row is selected first.
		au("onSelect", attr(page, row, "z.rid"), attr(page, row, "z.pitem"));
		// the netdisk popup follows the address tree's popup (add folder, delete folder)
		String fe = click(page.substring(page.indexOf("addressbook.delfolder")), "netdisk.addfolder", "Menuit2");
		String rs = au("onChange", after(fe, "addressbook.subpath", "Txbox"), "Reports", "onClick", uuid(fe, "common.save", "Button"), "");
		assertTrue(rs, rs.contains("Reports")); // the tree shows the new folder
		rs = click(rs, "Reports", "Lic");
		assertTrue(rs, rs.contains("Reports"));
		// The folder may be stored under another name layout, so it is accepted if found by name
		// anywhere under the file dir or at root/Reports.
		assertTrue(found(user("alice", "file"), "Reports") || new File(user("alice", "file"), "root/Reports").exists());
	}
}
