/*
 * Names one archive by path and lazily loads, then caches, its index-build state.
 */
package dorvetix.archive;

public class ArchiveItem {
	public String m_Name = "";
	public String m_Path = "";
	
	private IndexBuild m_ib = null;
	public synchronized IndexBuild getIndexBuild() {
		if(m_ib != null)
			return m_ib;
		m_ib = IndexBuild.getIndexBuild(this);
		return m_ib;
	}
}
