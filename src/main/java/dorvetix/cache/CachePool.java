package dorvetix.cache;

/**
 * The caches shared by the whole web application.
 */
public class CachePool {
	/** The public address books, keyed by the path of their address.xml. */
	public static CacheManager m_cmPublicAddrBook = new CacheManager();

	/** The list of user groups, key "ualGroup". */
	public static CacheManager m_cmUalGroup = new CacheManager();
}
