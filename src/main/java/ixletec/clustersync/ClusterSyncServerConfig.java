/*
 * Loads the cluster sync settings from an XML file into public fields. These cover the listener's
 * port, timeout, thread count, credentials and allowed IPs, the files to sync as SyncItem entries,
 * and the peer servers. bSuccessLoad decides whether ClusterSyncServer.start continues. A missing
 * file counts as success and keeps the field defaults, while a file that exists but fails to open
 * leaves bSuccessLoad false. save writes nothing.
 */
package ixletec.clustersync;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.Vector;

import dorvetix.util.ConfParam;
import dorvetix.util.Param;
import dorvetix.util.Util;

import ixletec.TConfig;
import ixletec.clustersync.client.ClusterServer;
import ixletec.clustersync.client.OtherClusterServers;

public class ClusterSyncServerConfig implements TConfig
{
	private String m_ConfFile = null;
	public boolean bSuccessLoad = false;
	public Date	ModifyTime		= new Date();

	public String LOG_PATH		= "";
	public String TEMP_PATH		= "";

	public int PORT = 9677;
	public int TIMEOUT = 60;
	public int MAX_THREAD = 64;
	public String USERNAME = "";
	public String PASSWORD = "";
	public String ALLOWIP = "";
	public ArrayList m_alSyncs = new ArrayList();
	/**
	 * Linear search that returns the first item with a matching id, so with duplicate ids the
	 * earlier entry wins; null if none matches.
	 */
	public SyncItem findSyncItem(String syncid)
	{
		SyncItem si = null;
		int iSize = m_alSyncs.size();
		for ( int i = 0; i < iSize; i++ )
		{
			si = (SyncItem)m_alSyncs.get(i);
			if ( si.m_id.equals(syncid) )
				return si;
		}
		return null;
	}
	public OtherClusterServers	m_OtherClusterServers	= new OtherClusterServers();
	@Override
	public void init(String filename) 
	{
		m_ConfFile = new String(filename);
		ConfParam tempCF = new ConfParam();
		// A positive result from Open signals failure.
		if (tempCF.Open(m_ConfFile) > 0) {
			// an existing but unreadable file fails; a missing one keeps the defaults
			File f = new File(m_ConfFile);
			if (f.exists()) {
				return;
			}
			bSuccessLoad = true;
			return;
		}
		bSuccessLoad = true;
		Param tempParam = tempCF.GetParam("CLUSTERSYNC");
		String strDateTemp = tempParam.getAttribte("MODIFYTIME");
		try
		{
			// MODIFYTIME is read as epoch milliseconds; an absent or unparsable value falls back
			// to the current time.
			ModifyTime = new Date(Long.valueOf(strDateTemp));
		}
		catch ( Exception e){ModifyTime = new Date();}
		
		LOG_PATH = tempCF.GetParamString("CLUSTERSYNC.LOG_PATH");
		TEMP_PATH = tempCF.GetParamString("CLUSTERSYNC.TEMP_PATH");
		// PORT and MAX_THREAD take the parsed value with no range check. Only TIMEOUT is guarded:
		// zero or less becomes 30, not the field default of 60.
		PORT = Util.getInt4String(tempCF.GetParamString("CLUSTERSYNC.PORT"));
		MAX_THREAD = Util.getInt4String(tempCF.GetParamString("CLUSTERSYNC.MAX_THREAD"));
		USERNAME = tempCF.GetParamString("CLUSTERSYNC.USERNAME");
		PASSWORD = tempCF.GetParamString("CLUSTERSYNC.PASSWORD");
		ALLOWIP = tempCF.GetParamString("CLUSTERSYNC.ALLOWIP");
		TIMEOUT = Util.getInt4String(tempCF.GetParamString("CLUSTERSYNC.TIMEOUT"));
		if ( TIMEOUT <= 0 )
			TIMEOUT = 30;
		// Each SYNC element becomes a SyncItem from its id attribute ("" if absent), FILE path and
		// NOSYNCATTR/ATTR names, kept in file order.
		Vector vtSyncs = tempCF.GetParamVt("CLUSTERSYNC.SYNCS.SYNC");
		if ( vtSyncs != null )
		{
			for ( int i = 0; i < vtSyncs.size(); i++ )
			{
				Param p = (Param)vtSyncs.get(i);
				String id = p.getAttribte("id");
				if ( id == null )
					id = "";
				SyncItem si = new SyncItem();
				si.m_id = id;
				si.m_file = p.getSubParamString("FILE");
				Param pNoSyncAttr = p.getSubParam("NOSYNCATTR");
				if ( pNoSyncAttr != null )
				{
					Vector vtAttrs = pNoSyncAttr.getSubParams("ATTR");
					if ( vtAttrs != null )
					{
						for ( int j = 0; j < vtAttrs.size(); j++ )
						{
							Param pa = (Param)vtAttrs.get(j);
							Attr attr = new Attr();
							attr.m_name = pa.ParamValue;
							si.m_alNosyncattr.add(attr);
						}
					}
				}
				m_alSyncs.add(si);
			}
		}
		// Each CLUSTERSERVER element adds one peer built from IP, PORT, USERNAME and PASSWORD.
		Vector vtClusterServers = tempCF.GetParamVt("CLUSTERSYNC.OTHERCLUSTERSERVERS.CLUSTERSERVER");
		if ( vtClusterServers != null )		
		{
			for ( int i = 0; i < vtClusterServers.size(); i++ )
			{
				Param p = (Param)vtClusterServers.get(i);
				ClusterServer cs = new ClusterServer();
				cs.m_ip = p.getSubParamString("IP");
				cs.m_port = Util.getInt4String(p.getSubParamString("PORT"));
				cs.m_username = p.getSubParamString("USERNAME");
				cs.m_password = p.getSubParamString("PASSWORD");
				m_OtherClusterServers.m_alClusterServer.add(cs);
			}		
		}
	}
	@Override
	public void save() 
	{
		if (bSuccessLoad == false) {
			return;
		}
	}
}
