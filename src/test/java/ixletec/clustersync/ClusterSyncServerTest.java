package ixletec.clustersync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

import dorvetix.util.ConfParam;
import ixletec.ServerHomeSupport;
import ixletec.clustersync.client.SyncClient;
import ixletec.log.GenLog;

/**
 * A cluster sync node started as its main starts it; another node's sync client (SyncClient, as
 * ExeSync calls it for a changed file) sends it a newer version of a synced file.
 */
public class ClusterSyncServerTest {

	@Test
	public void changeFromOtherNodeIsWrittenKeepingLocalAttributes() throws Exception {
		File home = ServerHomeSupport.copyHome();
		ServerHomeSupport.addToConf(home, "clustersync/conf/clustersyncserver.xml",
				"<SYNCS><SYNC id=\"nodes\"><FILE>conf/nodes.xml</FILE><NOSYNCATTR><ATTR>NODES.LOCALIP</ATTR></NOSYNCATTR></SYNC></SYNCS>");
		File nodes = new File(home, "conf/nodes.xml");
		ServerHomeSupport.write(nodes, "<NODES><LOCALIP>10.0.0.1</LOCALIP><TIMEOUT>30</TIMEOUT></NODES>");
		// Backdated a minute so the version sent at modi is newer than the local file.
		nodes.setLastModified(System.currentTimeMillis() - 60000);
		ClusterSyncServer.main(new String[] { "-", "-", home.getPath() });
		// m_config is set by main, so the port is the one in the shipped config.
		int port = ClusterSyncServer.m_config.PORT;
		ServerHomeSupport.waitPort(port);

		// This login must match the one in the shipped clustersyncserver.xml.
		SyncClient.addClustServer("127.0.0.1", port, "tmweb", "clustersync-secret");
		long modi = System.currentTimeMillis();
		SyncClient.sync("nodes", modi, "<NODES><LOCALIP>10.0.0.2</LOCALIP><TIMEOUT>90</TIMEOUT></NODES>");
		ConfParam cp = new ConfParam();
		assertEquals(0, cp.Open(nodes.getPath()));
		assertEquals("90", cp.GetParamString("NODES.TIMEOUT"));
		assertEquals("10.0.0.1", cp.GetParamString("NODES.LOCALIP")); // NOSYNCATTR: stays this node's own
		// what a sync wrote is not a local change to send back
		assertEquals(0, ClusterSyncServer.m_config.findSyncItem("nodes").getModiTime_new());

		// an older version, or an id no SYNC names, changes nothing
		String before = new String(Files.readAllBytes(nodes.toPath()), "UTF-8");
		// Older than the version at modi, so ignored.
		SyncClient.sync("nodes", modi - 120000, "<NODES><LOCALIP>x</LOCALIP><TIMEOUT>1</TIMEOUT></NODES>");
		// No SYNC has the id "other", so nothing is written.
		SyncClient.sync("other", modi + 120000, "<NODES><TIMEOUT>2</TIMEOUT></NODES>");
		assertEquals(before, new String(Files.readAllBytes(nodes.toPath()), "UTF-8"));

		// a local edit is a change ExeSync sends on to the other nodes
		ServerHomeSupport.write(nodes, "<NODES><LOCALIP>10.0.0.1</LOCALIP><TIMEOUT>45</TIMEOUT></NODES>");
		// A minute after the synced version. The 1000 ms tolerance allows for file systems that
		// keep mtimes to the second.
		nodes.setLastModified(modi + 60000);
		assertEquals(modi + 60000, ClusterSyncServer.m_config.findSyncItem("nodes").getModiTime_new(), 1000);
	}

	@Test
	public void changeFromNodeWithoutTheLocalAttributeIsWrittenKeepingIt() throws Exception {
		File home = ServerHomeSupport.copyHome();
		File nodes = new File(home, "conf/nodes.xml");
		ServerHomeSupport.write(nodes, "<NODES><LOCALIP>10.0.0.1</LOCALIP><TIMEOUT>30</TIMEOUT></NODES>");
		nodes.setLastModified(System.currentTimeMillis() - 60000);
		// This test calls SyncItem directly, so the statics main would set must be set by hand.
		// m_log is only made when no earlier test in the JVM made it.
		ClusterSyncServer.serverpath = home.getPath() + File.separator; // as main sets them
		if (ClusterSyncServer.m_log == null) {
			ClusterSyncServer.m_log = new GenLog("clustersyncserver", 2097152L);
			ClusterSyncServer.m_log.init(home.getPath() + File.separator);
		}
		SyncItem si = new SyncItem();
		si.m_file = "conf/nodes.xml";
		Attr attr = new Attr();
		attr.m_name = "NODES.LOCALIP";
		si.m_alNosyncattr.add(attr);
		// The incoming content has no LOCALIP, yet the local value is kept.
		si.syncContent(System.currentTimeMillis(), "<NODES><TIMEOUT>90</TIMEOUT></NODES>");
		ConfParam cp = new ConfParam();
		assertEquals(0, cp.Open(nodes.getPath()));
		assertEquals("90", cp.GetParamString("NODES.TIMEOUT"));
		assertEquals("10.0.0.1", cp.GetParamString("NODES.LOCALIP"));
	}
}
