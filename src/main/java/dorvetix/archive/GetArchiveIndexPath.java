/*
 * Supplies the archive index directory and ignores the key it is given. It uses the configured
 * INDEXPATH when that is non-empty, and otherwise the system archive path plus "index". The result
 * is computed on the first call and cached.
 */
package dorvetix.archive;

import dorvetix.archive.aloneserver.ArchiveAloneServer;
import dorvetix.util.SysConts;

import ixletec.lucene.pool.IGetDirPath;

public class GetArchiveIndexPath implements IGetDirPath{
	private String m_strIndexPath = null;
	
	public String getDirPath(String key){
		if(m_strIndexPath == null)
		{
			//先看是不是存在单独设置
			if(ArchiveAloneServer.m_config.INDEXPATH != null && !ArchiveAloneServer.m_config.INDEXPATH.equals(""))
			{
				m_strIndexPath = ArchiveAloneServer.m_config.INDEXPATH;
			}
			else//都没有时，只能用默认的路径
			{
				String archivePath = ArchiveEngine.getArchivePath_FromSystemSet();
				if(m_strIndexPath == null){
					m_strIndexPath = archivePath + SysConts.FILE_SEPARATOR + "index";
				}
			}
		}
		return m_strIndexPath;
	}
}
