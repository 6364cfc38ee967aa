/*
 * One configured file kept in step across cluster servers, with its path resolved under
 * ClusterSyncServer.serverpath. syncContent applies remote content when it is newer than the local
 * file, keeping local values for the listed no-sync attributes. It also records the remote time
 * and the MD5 of what it wrote. getModiTime_new compares against that record, so a file just
 * written from a peer is not reported back as a local change.
 */
package ixletec.clustersync;

import java.io.File;
import java.util.ArrayList;

import dorvetix.util.ConfParam;
import dorvetix.util.MD5;
import dorvetix.util.Param;
import dorvetix.util.SysConts;
import dorvetix.util.Util;

public class SyncItem 
{
	public String m_id;
	public String m_file;
	public ArrayList m_alNosyncattr = new ArrayList();
	private String m_remoteSyncMD5 = "";
	private long m_remoteSyncModiTime = 0;
	public String getFilePath()
	{
		// strRet is still empty at the check, so the path is always serverpath, a separator and
		// m_file; a null serverpath gives "".
		String strRet = "";
		if ( ClusterSyncServer.serverpath != null )
		{
			if ( strRet.startsWith(SysConts.FILE_SEPARATOR ) == false )
			{
				strRet = ClusterSyncServer.serverpath+SysConts.FILE_SEPARATOR+m_file;
			}
		}
		return strRet;
	}
	public long getModiTime()
	{
		String filename = getFilePath();
		File f = new File(filename);
		// A missing file reports 0, which syncContent treats as older than any positive remote
		// time.
		if ( f.exists() == false )
			return 0;
		return f.lastModified();
	}
	private String m_content = null;
	public long getModiTime_new()
	{
		String filename = getFilePath();
		File f = new File(filename);
		if ( f.exists() == false )
			return 0;
		long lRet = f.lastModified();
		// Reads and hashes the whole file on every call and caches the text in m_content.
		m_content = getContent();
		String lastMD5 = MD5.getHashString(m_content);
		// report a change only if the file differs from what the last remote sync wrote
		if ( !lastMD5.equals(m_remoteSyncMD5) )
		{
			if ( lRet > m_remoteSyncModiTime )
				return lRet;
		}
		return 0;
	}
	public String getContent()
	{
		String filename = getFilePath();
		byte[] bsContent = null;
		bsContent = Util.read(filename);
		if ( bsContent == null )
			return null;
		String strRet = null;
		try
		{
			// A decoding failure leaves the result null.
			strRet = new String(bsContent,SysConts.New_FileCharSet);
		}
		catch ( Exception e ){}
		return strRet;
	}
	/**
	 * Acts only when the local mtime is older than lModi, and always returns 0; success or failure
	 * shows only in the log. With no no-sync attributes, or when the remote text or the local file
	 * fails to parse, the remote content is written unchanged; otherwise the two are merged.
	 */
	public int syncContent(long lModi,String content)
	{
		String filename = getFilePath();
		long lLocalTime = getModiTime();
		String remote2localContent = "";
		try
		{
			if ( lLocalTime < lModi )
			{
				int iNosyncSize = m_alNosyncattr.size();
				boolean bWrite = false;
				remote2localContent = content;
				if ( iNosyncSize > 0 )
				{
					ConfParam cpRemote = new ConfParam();
					// As with Open, a positive result means the remote text failed to parse.
					if ( cpRemote.OpenString(content) > 0 )
					{
						System.out.println("1");
						bWrite = Util.lockWrite(filename, content.toString().getBytes(SysConts.New_FileCharSet));
					}
					else
					{
						ConfParam cpLocal = new ConfParam();
						if ( cpLocal.Open(filename) > 0 )
						{
							System.out.println("2");
							bWrite = Util.lockWrite(filename, content.toString().getBytes(SysConts.New_FileCharSet));
						}
						else
						{								
							// keep the local values of the attributes that are not synced
							for ( int i = 0; i < iNosyncSize; i ++ )
							{
								Attr attr = (Attr)m_alNosyncattr.get(i);
								if ( attr != null )
								{
									Param pRemote = cpRemote.GetParam(attr.m_name);
									Param pLocal = cpLocal.GetParam(attr.m_name);
									if ( pLocal != null && pRemote != null )
									{
										// Copies the local node's children, attributes and value
										// onto the remote node, so the whole local subtree
										// survives the sync.
										pRemote.alSubParam = pLocal.alSubParam;
										pRemote.Attributes = pLocal.Attributes;
										pRemote.ParamValue = pLocal.ParamValue;
										System.out.println("3 set attr.m_name:"+attr.m_name+" to local "+pLocal.ParamValue);
									}
									else if ( pLocal != null && attr.m_name.lastIndexOf('.') > 0 )
									{
										// absent remotely: the local parameter is added under its remote parent
										Param pParent = cpRemote.GetParam(attr.m_name.substring(0, attr.m_name.lastIndexOf('.')));
										if ( pParent != null )
											pParent.alSubParam.add(pLocal);
									}
								}
								System.out.println("3 attr.m_name:"+attr.m_name);
							}
							System.out.println("4 iNosyncSize"+iNosyncSize);
							StringBuffer sbXML = cpRemote.getXML();
							// The serialized merge is both what gets written and what gets hashed
							// below.
							remote2localContent = sbXML.toString();
							bWrite = Util.lockWrite(filename, remote2localContent.getBytes(SysConts.New_FileCharSet));
						}				
					}
				}
				else
				{
					System.out.println("5");
					bWrite = Util.lockWrite(filename, content.toString().getBytes(SysConts.New_FileCharSet));
				}
				// Recorded even when the write failed. For example, a remote time of 2000 over a
				// local time of 1500 stores 2000, along with the hash of the merged text or, on
				// the other paths, of the raw remote content.
				m_remoteSyncModiTime = lModi;
				m_remoteSyncMD5 = MD5.getHashString(remote2localContent);
				if ( bWrite == false )
					ClusterSyncServer.m_log.log("0", 1, 13322, "fail to sync remote content to local content("+filename+")");
				else
					ClusterSyncServer.m_log.log("0", 2, 13323, "success to sync remote content to local content("+filename+")");
			}
		}
		catch ( Exception e)
		{
			e.printStackTrace();
			ClusterSyncServer.m_log.log("0", 1, 13320, e);
			ClusterSyncServer.m_log.log("0", 1, 13321, "fail to sync remote content to local content");
		}
		return 0;
	}
}
