/*
 * Runs AutoRunMain on a copied sample home in a daemon thread, with a log-keep setting of 1 and a
 * webmail log dated three days back. It waits for "AutoRun started successfully" to appear in the
 * autorun logs. It then waits for the old log to be deleted. logs concatenates every regular file
 * under a folder, so the message is found whichever file holds it.
 */
package dorvetix.autorun;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import org.junit.Test;

import dorvetix.backup.BackupMainAdminTest;

/** AutoRunMain (the jobs run outside the web app) on a copy of the sample home. */
public class AutoRunMainAdminTest {

	private static String logs(File dir) throws Exception {
		StringBuilder sb = new StringBuilder();
		try (Stream<Path> s = Files.walk(dir.toPath())) {
			for (Path p : (Iterable<Path>) s.filter(Files::isRegularFile)::iterator)
				sb.append(new String(Files.readAllBytes(p), "UTF-8"));
		}
		return sb.toString();
	}

	@Test
	public void autoRunStartsTheJobsOnTheHome() throws Exception {
		File home = BackupMainAdminTest.copyHome();
		File conf = new File(home, "conf/server.xml");
		String xml = new String(Files.readAllBytes(conf.toPath()), "UTF-8");
		// SYS_LOG_DELETE_INTERVAL is placed inside GENERAL by replacing that element's closing
		// tag.
		Files.write(conf.toPath(), xml.replace("</GENERAL>", "<SYS_LOG_DELETE_INTERVAL>1</SYS_LOG_DELETE_INTERVAL></GENERAL>").getBytes("UTF-8"));
		File oldLog = new File(home, "logs/webmail/webmail2020-01-01.log");
		oldLog.getParentFile().mkdirs();
		Files.write(oldLog.toPath(), "old\n".getBytes());
		oldLog.setLastModified(System.currentTimeMillis() - 3L * 24 * 3600 * 1000);

		Thread t = new Thread(() -> AutoRunMain.main(new String[] { "", "", home.getAbsolutePath() }));
		// As a daemon, the thread does not keep the JVM alive while AutoRunMain keeps running.
		t.setDaemon(true);
		t.start();
		File autorunLogs = new File(home, "autorun/logs");
		// This tries up to 100 times, 200 ms apart (about 20 seconds). The exists check comes
		// first because logs walks the folder and needs it to be there.
		for (int i = 0; i < 100 && !(autorunLogs.exists() && logs(autorunLogs).contains("AutoRun started successfully")); i++)
			Thread.sleep(200);
		assertTrue(logs(autorunLogs).contains("AutoRun started successfully"));
		for (int i = 0; i < 50 && oldLog.exists(); i++)
			Thread.sleep(200);
		assertFalse(oldLog.exists()); // LogDelete, one of JobManager's jobs, has run
	}
}
