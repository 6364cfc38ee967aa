/*
 * Exercises the administrator's actions through the running web app. Each test logs in as
 * postmaster, calls ajax, mailmain or multipart, and checks both the JSON answer and the files
 * under home. Several tests also log in as a plain user or a domain admin and expect a refusal key
 * or FAIL, with the files left untouched. Some first set up input files with the local write
 * helper, such as old mail stores, log files and import lists. The statistics tests feed mail
 * detail records in and run StatsAction by hand.
 */
package dorvetix.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

import dorvetix.status.MsgDetailLog;
import dorvetix.status.manager.EmailLogManager;

/** The admin's tools through MailMain in Jetty: licences, groups, registration, statistics, logs, backup, imports, settings. */
public class AdminToolsTest extends AdminWebTestSupport {

	/**
	 * Both WEBMAIL registration settings are set to TRUE before the app starts, and they hold for
	 * every test of the class.
	 */
	@BeforeClass
	public static void startWebApp() throws Exception {
		startWithSettings("WEBMAIL", "<WM_ENABLE_SHOW_REGUSER>TRUE</WM_ENABLE_SHOW_REGUSER><WM_REGUSER_DIRECT>TRUE</WM_REGUSER_DIRECT>");
	}

	private static String admin() throws Exception {
		return login("postmaster", "admin-secret", "root");
	}

	/**
	 * Creates missing parent folders and replaces any existing file. The returned File lets a test
	 * append to the file or delete it later.
	 */
	private static File write(String path, String text) throws Exception {
		File f = new File(home, path);
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), text.getBytes("UTF-8"));
		return f;
	}

	/**
	 * Counts the entries of the user's Maildir/new in example.com, skipping dot names. The convert
	 * test compares counts before and after each import.
	 */
	private static int newMails(String user) {
		return new File(home, "accounts/example.com/" + user + "/Maildir/new").list((d, n) -> !n.startsWith(".")).length;
	}

	@Test
	public void licencesAreStoredListedDeletedNeverVerified() throws Exception {
		String sid = admin();
		assertTrue(ajax("saveLicence", "sessionid", sid, "name", "main", "licence", "ABC-123").getBoolean("success"));
		JSONArray ja = ajax("getLicenceList", "sessionid", sid).getJSONArray("licences");
		assertEquals(1, ja.length());
		assertEquals("ABC-123", ja.getJSONObject(0).getString("licence"));
		assertEquals("unverified", ja.getJSONObject(0).getString("status"));
		// A name holding a path part such as ../x is rejected with info.paramerror.
		assertEquals("info.paramerror", ajax("saveLicence", "sessionid", sid, "name", "../x", "licence", "A").getString("infokey"));
		// This action refuses a plain user with info.notright, a different key from the
		// info.noright that the log actions answer.
		assertEquals("info.notright", ajax("getLicenceList", "sessionid", login("alice", "alice-secret", "example.com")).getString("infokey"));
		assertTrue(ajax("delLicence", "sessionid", sid, "name", "main").getBoolean("success"));
		assertEquals(0, ajax("getLicenceList", "sessionid", sid).getJSONArray("licences").length());
	}

	@Test
	public void userGroups() throws Exception {
		String sid = admin();
		// The realname holds an ampersand and angle brackets, which must survive both writing the
		// group file and reading it back.
		JSONObject jo = ajax("addUserGroup", "sessionid", sid, "subtype", "new", "username", "team", "domain", "example.com",
				"password", "", "users", "alice@example.com;bob@example.com", "first_name", "Team", "realname", "R&D <Team>");
		assertTrue(jo.toString(), jo.getBoolean("success"));
		JSONObject group = ajax("findUserGroupByName", "sessionid", sid, "domain", "example.com", "username", "team").getJSONObject("userGroup");
		assertEquals("alice@example.com;bob@example.com", group.getString("users"));
		assertEquals("R&D <Team>", group.getString("realname")); // the group file keeps markup in the name and is read again
		jo = ajax("findGroupByUser", "sessionid", sid, "useraccount", "bob@example.com");
		assertEquals("team", jo.getJSONArray("items").getJSONObject(0).getString("name"));

		// plain users may neither make groups nor delete accounts through the group page
		String asid = login("alice", "alice-secret", "example.com");
		assertEquals("info.notright", ajax("addUserGroup", "sessionid", asid, "subtype", "new", "username", "mine", "domain",
				"example.com", "password", "", "users", "alice@example.com").getString("infokey"));
		// The username here is bob's own account, so a plain user's delete request must not reach
		// a user account. The next line checks that the account file still exists.
		assertEquals("info.notright", ajax("delUserGroup", "sessionid", asid, "domain", "example.com", "username", "bob@example.com")
				.getString("infokey"));
		assertTrue(new File(home, "accounts/example.com/bob/account.xml").exists());
		// The admin names the group by its full address; afterwards the group's folder under the
		// domain is gone.
		assertTrue(ajax("delUserGroup", "sessionid", sid, "domain", "example.com", "username", "team@example.com").getBoolean("success"));
		assertFalse(new File(home, "accounts/example.com/team").exists());

	}

	@Test
	public void registrationWithTheDefaultSettingsWhereTheDomainAllowsIt() throws Exception {
		String sid = admin();
		// The default set here is applied to accounts made both by registration and by addUser, as
		// the two tests check with findUserByName.
		assertTrue(ajax("saveUserDefaultSetting", "sessionid", sid, "max_mailbox_size", "50").getBoolean("success"));
		assertEquals("50", ajax("getUserDefaultSetting", "sessionid", sid).getJSONObject("items").getString("max_mailbox_size"));
		String[] form = { "type", "reguser", "username", "dave", "domain", "example.com", "password", "Dave-pw12", "password2", "Dave-pw12" };
		// This first sign-up comes before the domain allows registration, so no account folder is
		// made.
		mailmain(form);
		assertFalse(new File(home, "accounts/example.com/dave").exists());
		assertTrue(ajax("updateDomain", "sessionid", sid, "name", "example.com", "enablereg", "true").getBoolean("success"));
		// With registration allowed, a password2 that differs from password still makes no
		// account. Only the matching form that follows does.
		mailmain("type", "reguser", "username", "dave", "domain", "example.com", "password", "Dave-pw12", "password2", "other");
		assertFalse(new File(home, "accounts/example.com/dave").exists());
		mailmain(form);
		login("dave", "Dave-pw12", "example.com");
		assertEquals(50, ajax("findUserByName", "sessionid", sid, "domain", "example.com", "username", "dave").getJSONObject("user")
				.getInt("max_mailbox_size"));
	}

	@Test
	public void usersTheAdminAddsGetTheDefaultSettings() throws Exception {
		String sid = admin();
		assertTrue(ajax("saveUserDefaultSetting", "sessionid", sid, "max_mailbox_size", "50").getBoolean("success"));
		assertTrue(ajax("addUser", "sessionid", sid, "username", "ivan", "domain", "example.com", "password", "Ivan-pw12").getBoolean("success"));
		assertEquals(50, ajax("findUserByName", "sessionid", sid, "domain", "example.com", "username", "ivan").getJSONObject("user")
				.getInt("max_mailbox_size"));
	}

	@Test
	public void statisticsCountTheDaysMails() throws Exception {
		String sid = admin();
		EmailLogManager elm = EmailLogManager.getInstance(MailMain.s_log);
		// Three records for carl: the first two are sends and the third a receipt, each of 5120
		// bytes. The user's row must therefore show send 2, rcpt 1, and a sendsize of 2 × 5120 =
		// 10240 bytes, whose text is checked only for its leading 10.
		for (int i = 0; i < 3; i++) {
			MsgDetailLog md = new MsgDetailLog();
			md.type = i < 2 ? MsgDetailLog.MSGDETAILLOG_TYPE_SEND : MsgDetailLog.MSGDETAILLOG_TYPE_RCPT;
			md.logtime = System.currentTimeMillis();
			md.fromusername = md.tousername = "carl";
			md.fromdomain = md.todomain = "example.com";
			md.msgsize = 5120;
			elm.addMsgDetail(md);
		}
		String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
		// The day's statistics are computed first; findmsgstat then filters them by username.
		assertTrue(ajax("domsgstat", "sessionid", sid, "date", today).getBoolean("is_finish"));
		JSONArray ja = ajax("findmsgstat", "sessionid", sid, "date", today, "msgsperpage", "20", "username", "carl").getJSONArray("usList");
		assertEquals(ja.toString(), 1, ja.length());
		assertEquals(2, ja.getJSONObject(0).getInt("send"));
		assertEquals(1, ja.getJSONObject(0).getInt("rcpt"));
		assertTrue(ja.getJSONObject(0).getString("sendsize").startsWith("10"));
		assertEquals("info.notright", ajax("findmsgstat", "sessionid", login("alice", "alice-secret", "example.com"), "date", today,
				"msgsperpage", "20").getString("infokey"));

		// the accounts of a domain are counted once each
		JSONObject st = ajax("maintstatistics", "sessionid", sid);
		// Adding one account raises usedUsers and totalUsedUsers by exactly one, so each account
		// is counted once.
		assertEquals(1, st.getInt("domains"));
		int used = st.getJSONArray("items").getJSONObject(0).getInt("usedUsers");
		ajax("addUser", "sessionid", sid, "username", "counted", "domain", "example.com", "password", "Counted-pw1");
		st = ajax("maintstatistics", "sessionid", sid);
		assertEquals(used + 1, st.getJSONArray("items").getJSONObject(0).getInt("usedUsers"));
		assertEquals(used + 1, st.getInt("totalUsedUsers"));
	}

	/**
	 * Builds one tab-separated mail detail line: type, time, a message id made unique by nanoTime,
	 * the two addresses, their local parts and domains, two IP fields, a zero, S, and the size.
	 * Both addresses need an @, or the index into the split array fails.
	 */
	private static String mdLine(int type, String from, String to, int size) {
		String[] f = from.split("@"), t = to.split("@");
		return type + "\t" + System.currentTimeMillis() + "\t<m" + System.nanoTime() + "@x>\t" + from + "\t" + to + "\t" + f[0] + "\t" + t[0]
				+ "\t" + f[1] + "\t" + t[1] + "\t127.0.0.1\t127.0.0.1\t0\tS\t" + size + "\n";
	}

	@Test
	public void statisticsJobSumsTheMailDetailLogForTheCharts() throws Exception {
		String sid = admin();
		Date now = new Date();
		// Today's file holds two sends of 1000 and 3000 bytes, one receipt of 500, and a line that
		// does not parse, which the job must skip without failing.
		File log = write("logs/msgdetail/msgdetail" + new SimpleDateFormat("yyyy-MM-dd").format(now) + ".log",
				mdLine(0, "alice@example.com", "x@far.net", 1000) + mdLine(0, "alice@example.com", "y@far.net", 3000)
						+ mdLine(1, "x@far.net", "bob@example.com", 500) + "broken line\n");
		new dorvetix.logstats.StatsAction().run();
		new dorvetix.logstats.StatsAction().run(); // what was counted is not counted again
		String y = new SimpleDateFormat("yyyy").format(now), m = new SimpleDateFormat("M").format(now);
		int day = Integer.parseInt(new SimpleDateFormat("d").format(now));
		JSONObject jo = ajax("statscase", "sessionid", sid, "year", y, "month", m);
		// Items run one per day of the month starting from day 1, hence the index day - 1.
		JSONObject today = jo.getJSONArray("items").getJSONObject(day - 1);
		assertEquals(2, today.getInt("send"));
		assertEquals(4000, today.getInt("sendsize"));
		assertEquals(1, today.getInt("rcpt"));
		assertEquals(2, jo.getJSONObject("total").getInt("send"));

		// One more send of 10 bytes is appended to the same file. After a third run the day shows
		// 3 sends and 4010 bytes, so only the new line was added.
		Files.write(log.toPath(), mdLine(0, "bob@example.com", "z@far.net", 10).getBytes(), java.nio.file.StandardOpenOption.APPEND);
		new dorvetix.logstats.StatsAction().run();
		jo = ajax("statschart", "sessionid", sid, "charttype", "day", "year", y, "month", m);
		assertEquals(3, jo.getJSONObject("num").getJSONArray("send").getInt(day - 1));
		assertEquals(4010, jo.getJSONObject("size").getJSONArray("send").getInt(day - 1));
	}

	@Test
	public void logsMonitorAndMaintenance() throws Exception {
		String sid = admin();
		ajax("addUser", "sessionid", sid, "username", "logme", "domain", "example.com", "password", "Logme-pw1");
		String log = ajax("getSysLog", "sessionid", sid, "content", "logme").getJSONArray("logRecord").toString();
		// Spaces in log records come back as &nbsp;.
		assertTrue(log, log.contains("add&nbsp;user(logme@example.com)"));

		// domain log: a domain admin's bulletin; a domain admin reads only the own domain's log
		ajax("addUser", "sessionid", sid, "username", "dadm", "domain", "example.com", "password", "Dadm-pw12", "usertype", "D");
		String dsid = login("dadm", "Dadm-pw12", "example.com");
		mailmain("type", "composebulletin", "sessionid", dsid, "subject", "Notice", "htmlbody", "<p>hi</p>", "bulletin_type", "0");
		log = ajax("getDomainLog", "sessionid", sid, "domain", "example.com").getJSONArray("logRecord").toString();
		assertTrue(log, log.contains("send&nbsp;bulletin&nbsp;(dadm@example.com)"));
		// The domain admin asks for other.org, but the first listed file name starts with
		// example.com, the admin's own domain.
		assertEquals("example.com2", ajax("getDomainLog", "sessionid", dsid, "domain", "other.org").getJSONArray("logFile")
				.getJSONObject(0).getString("fileName").substring(0, 12));

		// user log and XMPP log of an account
		dorvetix.log.UserLog.log("alice", "example.com", "change password");
		log = ajax("getUserLog", "sessionid", sid, "UserAccount", "alice@example.com").getJSONArray("logRecord").toString();
		assertTrue(log, log.contains("change&nbsp;password"));
		// The same domain admin asking for a user of another domain gets info.noright.
		assertEquals("info.noright", ajax("getUserLog", "sessionid", dsid, "UserAccount", "x@other.org").getString("infokey"));
		String day = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
		// An XMPP log line holds the date and time, a session field, the message type and the
		// text, tab-separated, in a per-day file under the domain and user.
		write("logs/xmpp_message/example.com/alice/xmpp_message" + day + ".log", day + " 10:00:00\ts1\t[CHAT]\talice to bob: hello\n");
		log = ajax("getImLog", "sessionid", sid, "edittype", "1", "UserAccount", "alice@example.com", "startDate", "", "endDate", "",
				"perPage", "50").getJSONArray("logRecord").toString();
		assertTrue(log, log.contains("alice&nbsp;to&nbsp;bob:&nbsp;hello"));

		String info = ajax("Serverinfo", "sessionid", sid).toString();
		assertTrue(info, info.contains(home.getAbsolutePath()));
		assertTrue(ajax("savemaintenance", "sessionid", sid, "datatype", "post", "name", "Manager").getBoolean("success"));
		assertEquals("Manager", ajax("getmaintenance", "sessionid", sid, "datatype", "post").getJSONArray("items").getJSONObject(0)
				.getString("name"));
		// an account whose folders are gone is found by the check
		new File(home, "accounts/example.com/logme/Maildir/new").delete();
		assertTrue(ajax("accountCheck", "sessionid", sid).toString().contains("logme"));
	}

	@Test
	public void backupUploadRestore() throws Exception {
		String sid = admin();
		JSONObject jo = ajax("backup", "sessionid", sid, "domains", "example.com", "email", "true");
		assertTrue(jo.toString(), jo.getBoolean("success"));
		// Backup runs in the background. The list is polled up to 50 times, every 200 ms (about 10
		// seconds), until running turns false.
		for (int i = 0; i < 50 && ajax("getBackupList", "sessionid", sid).getBoolean("running"); i++)
			Thread.sleep(200);
		File zip = new File(home, "backup/" + jo.getString("filename"));
		assertTrue(zip.length() > 0);
		jo = new JSONObject(multipart("file", "up.zip", Files.readAllBytes(zip.toPath()), "type", "uploadBackup", "intertype", "ajax",
				"sessionid", sid));
		assertTrue(jo.toString(), jo.getBoolean("success"));
		// The upload adds a second archive next to the original, named up.zip as sent.
		assertEquals(2, ajax("getBackupList", "sessionid", sid).getJSONArray("files").length());

		File account = new File(home, "accounts/example.com/bob/account.xml");
		String before = read("accounts/example.com/bob/account.xml");
		account.delete();
		assertTrue(ajax("restorebackup", "sessionid", sid, "filename", "up.zip").getBoolean("success"));
		// The account file deleted above comes back byte for byte from the uploaded archive.
		assertEquals(before, read("accounts/example.com/bob/account.xml"));
		assertEquals("info.filenotexist", ajax("restorebackup", "sessionid", sid, "filename", "none.zip").getString("infokey"));
	}

	@Test
	public void initialUsersFromTextFile() throws Exception {
		String sid = admin();
		// Each line is domain, user name and password, optionally followed by two numbers. Erin's
		// first number, 10, becomes her max_mailbox_size; frank has no numbers.
		String txt = "example.com erin Erin-pw12 10 100\nexample.com frank Frank-pw12\n";
		assertTrue(multipart("file", "users.txt", txt.getBytes(), "type", "inittxtuser_upload", "sessionid", sid, "charset", "UTF-8")
				.length() > 0);
		// The same text is written under home so that its path can be offered in place of the
		// uploaded one.
		File f = write("users.txt", txt);
		String asid = login("alice", "alice-secret", "example.com");
		assertEquals("FAIL", mailmain("type", "initcreateuser", "sessionid", asid, "sid", "i0", "initfilename", f.getAbsolutePath(),
				"initshortname", "users.txt", "inittype", ""));
		assertFalse(new File(home, "accounts/example.com/erin").exists());
		// the import reads the file that the admin's session uploaded, no other
		assertEquals("FAIL", mailmain("type", "initcreateuser", "sessionid", sid, "sid", "i1", "initfilename", f.getAbsolutePath(),
				"initshortname", "users.txt", "inittype", ""));
		assertFalse(new File(home, "accounts/example.com/erin").exists());
		// The upload stored its server-side file name as the session attribute initfilename, and
		// only that name is accepted.
		String uploaded = (String) MailMain.s_sessionadmin.getSession(sid).getAttribute("initfilename");
		String out = mailmain("type", "initcreateuser", "sessionid", sid, "sid", "i2", "initfilename", uploaded,
				"initshortname", "users.txt", "inittype", "");
		// The output holds a tab-separated domain and name line for erin.
		assertTrue(out, out.contains("example.com\terin"));
		login("erin", "Erin-pw12", "example.com");
		login("frank", "Frank-pw12", "example.com");
		assertEquals(10, ajax("findUserByName", "sessionid", sid, "domain", "example.com", "username", "erin").getJSONObject("user")
				.getInt("max_mailbox_size"));
	}

	@Test
	public void convertFromQmailOldMailAndEYouLdif() throws Exception {
		String sid = admin();
		// qmail: <domain>/vpasswd names each user's folder, whose Maildir/new and cur are taken
		File qa = new File(home, "qmail/example.com/alice");
		write("qmail/example.com/alice/Maildir/new/1.host", "From: x@y.z\r\nSubject: old\r\n\r\nold mail\r\n");
		new File(qa, "Maildir/cur").mkdirs();
		// vpasswd lines are colon-separated, with the user's folder as the sixth field.
		write("qmail/example.com/vpasswd", "alice:x:1:1:Alice:" + qa.getAbsolutePath() + ":-:x\n");
		int alice = newMails("alice");
		// A plain user's conversion answers FAIL, and alice's new-mail count stays the same.
		assertEquals("FAIL", mailmain("type", "convertothermail", "sessionid", login("bob", "bob-secret", "example.com"), "sid", "c0",
				"sourcetype", "qmail", "users", "example.com", "domainspath", new File(home, "qmail").getAbsolutePath()));
		assertEquals(alice, newMails("alice"));
		String out = mailmain("type", "convertothermail", "sessionid", sid, "sid", "c1", "sourcetype", "qmail", "users", "example.com",
				"domainspath", new File(home, "qmail").getAbsolutePath());
		// One message was taken for alice, so the output line shows 1 and her new-mail count rises
		// by one.
		assertTrue(out, out.contains("example.com\talice\t1\t"));
		assertEquals(alice + 1, newMails("alice"));

		// OldMail: <user>@<domain>/inbox/<message>
		write("oldmail/bob@example.com/inbox/a.eml", "From: x@y.z\r\nSubject: older\r\n\r\nolder mail\r\n");
		int bob = newMails("bob");
		out = mailmain("type", "convertothermail", "sessionid", sid, "sid", "c2", "sourcetype", "OldMail", "users", "example.com",
				"domainspath", new File(home, "oldmail").getAbsolutePath());
		assertTrue(out, out.contains("example.com\tbob\t1\t"));
		assertEquals(bob + 1, newMails("bob"));

		// eYou users.ldif: the accounts, with their base64 passwords, are made in the default domain
		write("eyou/users.ldif", "dn: uid=gina\nuid: gina\nuserPassword:: "
				+ java.util.Base64.getEncoder().encodeToString("Gina-pw12".getBytes()) + "\n\n");
		// In the ldif above, the double colon after userPassword marks a base64 value, as LDIF
		// defines. The account is made in defaultdomain, and its decoded password logs in.
		mailmain("type", "convertothermail", "sessionid", sid, "sid", "c3", "sourcetype", "EYou_users_ldif", "users", "example.com",
				"defaultdomain", "example.com", "domainspath", new File(home, "eyou").getAbsolutePath());
		login("gina", "Gina-pw12", "example.com");
	}

	@Test
	public void certificatesControlItemsGateways() throws Exception {
		String sid = admin();
		// Makes a certificate for the domain with a validity in days and a key length.
		// certlist.xml names the domain and a PEM file is written; delcert removes both.
		mailmain("type", "msavecert", "sessionid", sid, "domain", "example.com", "days", "30", "PrivateKeyLen", "1024");
		assertTrue(read("conf/cert/certlist.xml").contains("example.com"));
		assertTrue(read("conf/cert/example.com.pem").contains("BEGIN CERTIFICATE"));
		mailmain("type", "delcert", "sessionid", sid, "domain", "example.com");
		assertFalse(read("conf/cert/certlist.xml").contains("example.com"));
		assertFalse(new File(home, "conf/cert/example.com.pem").exists());

		mailmain("type", "editcontrolitem", "sessionid", sid, "controltype", "smtp", "name", "block", "enable", "true", "condtype",
				"IP", "cond", "10.0.0.1", "actiontype", "DENY", "action", "");
		assertTrue(read("conf/networkcontrol_smtp.xml").contains("10.0.0.1"));
		// The control item id is read from the in-memory list only when that list holds exactly
		// one item. Otherwise an empty id is sent, and the check below fails.
		String id = NetworkControlAdmin.getControlItemList("smtp").alControlItem.size() == 1
				? ((dorvetix.networkcontrol.ControlItem) NetworkControlAdmin.getControlItemList("smtp").alControlItem.get(0)).m_Id : "";
		mailmain("type", "delcontrolitem", "sessionid", sid, "controltype", "smtp", "id", id);
		assertFalse(read("conf/networkcontrol_smtp.xml").contains("10.0.0.1"));

		String asid = login("alice", "alice-secret", "example.com");
		assertEquals("info.paramerror", ajax("savegatewaycondition", "sessionid", asid, "cond", "NOPE", "condcontent", "x").getString("infokey"));
		assertTrue(ajax("savegatewaycondition", "sessionid", asid, "cond", "RCPT", "condcontent", "X@far.net").getBoolean("success"));
		JSONArray ja = ajax("listgatewaycondition", "sessionid", asid).getJSONArray("gatewayConditionList");
		assertEquals("x@far.net", ja.getJSONObject(0).getString("condContent"));
		ajax("delgatewaycondition", "sessionid", asid, "cond", "RCPT", "condcontent", "x@far.net");
		assertEquals(0, ajax("listgatewaycondition", "sessionid", asid).getInt("total"));
	}

	@Test
	public void aMaintenanceFileThatCannotBeReadIsNotOverwritten() throws Exception {
		String sid = admin();
		// The JSON is cut short and missing its closing brace, so the file cannot be parsed. The
		// save must fail and leave the text byte for byte. The file is deleted afterwards so that
		// later tests start without it.
		File f = write("conf/maintenance.json", "{\"post\":[{\"id\":\"1\",\"name\":\"Manager\"}");
		assertFalse(ajax("savemaintenance", "sessionid", sid, "datatype", "post", "name", "Clerk").getBoolean("success"));
		assertEquals("{\"post\":[{\"id\":\"1\",\"name\":\"Manager\"}", read("conf/maintenance.json"));
		f.delete();
	}

	@Test
	public void archiveIndexRebuildIsTheSystemAdminsAndFailsWithoutTheArchiveServer() throws Exception {
		assertEquals("info.notright", ajax("rebuildArchiveIndex", "sessionid", login("alice", "alice-secret", "example.com"), "msgid",
				"old00001.arcdata").getString("infokey"));
		// the failure answer, where no archive server listens (IndexServersWebTest starts one in this JVM)
		boolean bArchiveServer = true;
		// Probes the local port 9666. If anything accepts, the test is skipped by the assumption,
		// since the failure answer is only expected when no archive server listens.
		try {
			new java.net.Socket("127.0.0.1", 9666).close();
		} catch (java.io.IOException e) {
			bArchiveServer = false;
		}
		org.junit.Assume.assumeFalse(bArchiveServer);
		assertEquals("info.rebuildarchiveindexfail", ajax("rebuildArchiveIndex", "sessionid", admin(), "msgid", "old00001.arcdata")
				.getString("infokey"));
	}

	@Test
	public void imLogLinesAfterOneWithoutContentAreListed() throws Exception {
		String day = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
		// The first line ends after [CHAT] with no text; the second line, a minute later, must
		// still be listed.
		write("logs/xmpp_message/example.com/bob/xmpp_message" + day + ".log", day + " 10:00:00\ts1\t[CHAT]\n" + day
				+ " 10:01:00\ts1\t[CHAT]\tbob to alice: later\n");
		String log = ajax("getImLog", "sessionid", admin(), "edittype", "1", "UserAccount", "bob@example.com", "startDate", "", "endDate", "",
				"perPage", "50").getJSONArray("logRecord").toString();
		assertTrue(log, log.contains("bob&nbsp;to&nbsp;alice:&nbsp;later"));
	}
}
