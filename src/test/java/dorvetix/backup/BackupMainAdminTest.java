/*
 * Turns on AUTO_BACKUP_USERINFO and runs Backup.main on a copied home. It expects exactly one
 * auto_*.zip in the backup folder, containing alice's account.xml. It then deletes that file,
 * restores from the zip, and expects the same content back.
 */
package dorvetix.backup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipFile;

import org.junit.Test;

/** The Backup main on a copy of the sample home: the automatic backup archive, then a restore from it. */
public class BackupMainAdminTest {

	/**
	 * Delegates to WebAppTestSupport.copyHome so that tests outside that hierarchy, such as
	 * AutoRunMainAdminTest, get a fresh home.
	 */
	public static File copyHome() throws Exception {
		return dorvetix.test.WebAppTestSupport.copyHome();
	}

	@Test
	public void backupMainWritesTheArchiveAndItRestores() throws Exception {
		File home = copyHome();
		File conf = new File(home, "conf/server.xml");
		String xml = new String(Files.readAllBytes(conf.toPath()), "UTF-8");
		Files.write(conf.toPath(), xml.replace("</DORVETIX>", "<BACKUP><AUTO_BACKUP_USERINFO>TRUE</AUTO_BACKUP_USERINFO></BACKUP></DORVETIX>")
				.getBytes("UTF-8"));
		Backup.main(new String[] { home.getAbsolutePath() });
		File[] zips = new File(home, "backup").listFiles((d, n) -> n.startsWith("auto_") && n.endsWith(".zip"));
		assertEquals(1, zips.length);
		List<String> names = new ArrayList<>();
		try (ZipFile zf = new ZipFile(zips[0])) {
			zf.stream().forEach(e -> names.add(e.getName()));
		}
		assertTrue(names.toString(), names.stream().anyMatch(n -> n.endsWith("alice/account.xml")));

		File account = new File(home, "accounts/example.com/alice/account.xml");
		String before = new String(Files.readAllBytes(account.toPath()), "UTF-8");
		account.delete();
		// The restore must recreate the deleted file with exactly its earlier content, compared as
		// UTF-8 text.
		new Backup().restore(zips[0].getAbsolutePath());
		assertEquals(before, new String(Files.readAllBytes(account.toPath()), "UTF-8"));
	}
}
