package dorvetix.archive;

/**
 * 对用邮件归档的索引
 * 
 */
public class IndexBuildItem {
	/**
	 * digFileName - mbx文件名
	 * lReadPos - 索引增长最后处理的位置
	 * iType - 状态:处理中 0 或 处理完成 1
	 */
	public String m_digFileName = null;
	public long m_lReadPos = 0;
	public static int m_IndexBuild_Type_DOING = 0;
	public static int m_IndexBuild_Type_FINISH = 1;
	/**
	 * Defaults to DOING, the same value parsing keeps when the type field is absent.
	 */
	public int m_iType = 0;
}
