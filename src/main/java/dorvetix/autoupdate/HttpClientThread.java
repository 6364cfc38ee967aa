/*
 * Runs a daemon loop that rereads TMConfig on every pass, so a change to the settings takes effect
 * on the next cycle. While auto-update is enabled and a URL is set, update fetches each name in
 * AutoUpdateList.FILES with one HttpClient. A response is saved only when it has status 200, is
 * not empty, shows a '<' within its first 100 bytes and differs byte for byte from the local file.
 * A successful write is then stamped through AutoUpdateList.
 */
package dorvetix.autoupdate;

import java.io.File;
import java.util.Arrays;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.methods.GetMethod;

import dorvetix.util.SysConts;
import dorvetix.util.TMConfig;
import dorvetix.util.Util;
import dorvetix.web.EditTMConfig;

/**
 * Keeps the anti-spam rule files of conf/ up to date: while AS_AUTOUPDATE_ENABLE is on, every
 * AS_AUTOUPDATE_INTERVAL hours it asks AS_AUTOUPDATE_URL?file=name for each file of
 * AutoUpdateList.FILES and replaces the local file when an XML answer differs from it.
 */
public class HttpClientThread extends Thread {
	public HttpClientThread() {
		setName("AutoUpdate");
		// As a daemon, the thread does not keep the JVM running once the other threads end.
		setDaemon(true);
	}

	public void run() {
		while (true) {
			// The default is reset on each pass, so a zero or negative interval falls back to 12
			// hours.
			int iHours = 12;
			try {
				TMConfig tmc = EditTMConfig.getTMConfig();
				if (tmc.AS_AUTOUPDATE_INTERVAL > 0) {
					iHours = tmc.AS_AUTOUPDATE_INTERVAL;
				}
				if (tmc.AS_AUTOUPDATE_ENABLE && tmc.AS_AUTOUPDATE_URL != null && tmc.AS_AUTOUPDATE_URL.length() > 0) {
					update(tmc.AS_AUTOUPDATE_URL);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				// The L suffixes keep the product in long arithmetic: 12 * 3600L * 1000L =
				// 43,200,000 ms.
				Thread.sleep(iHours * 3600L * 1000L);
			} catch (InterruptedException e) {
				// An interrupt is the only way out of the loop.
				return;
			}
		}
	}

	private void update(String url) {
		AutoUpdateList aul = new AutoUpdateList();
		HttpClient client = new HttpClient();
		client.getHttpConnectionManager().getParams().setConnectionTimeout(30000);
		client.getHttpConnectionManager().getParams().setSoTimeout(60000);
		for (int i = 0; i < AutoUpdateList.FILES.length; i++) {
			String name = AutoUpdateList.FILES[i];
			// A URL without '?' gets "?file=spamfilter.xml" appended, and one that already has a
			// '?' gets "&file=spamfilter.xml".
			GetMethod get = new GetMethod(url + (url.indexOf('?') >= 0 ? "&" : "?") + "file=" + name);
			try {
				if (client.executeMethod(get) != 200) {
					continue;
				}
				byte[] bs = get.getResponseBody();
				// ISO-8859-1 maps each byte to one char, so this looks for a '<' byte among the
				// first 100 bytes.
				if (bs == null || bs.length == 0 || new String(bs, 0, Math.min(bs.length, 100), "ISO-8859-1").indexOf("<") < 0) {
					continue;
				}
				String path = AutoUpdateList.getConfPath() + SysConts.FILE_SEPARATOR + name;
				byte[] bsOld = null;
				File f = new File(path);
				if (f.exists()) {
					bsOld = java.nio.file.Files.readAllBytes(f.toPath());
				}
				// The byte comparison means an unchanged file is neither rewritten nor restamped.
				if (bsOld == null || !Arrays.equals(bs, bsOld)) {
					// The time is recorded only when the write reports success.
					if (Util.lockWrite(path, bs)) {
						aul.setUpdated(name);
					}
				}
			} catch (Exception e) {
				// A failure on one file is logged, and the loop goes on with the next file.
				System.out.println("autoupdate " + name + " failed: " + e);
			} finally {
				// The connection is released in finally, so it also happens on the continue paths.
				get.releaseConnection();
			}
		}
	}
}
