package dorvetix.addressbook;

/**
 * A rendered page of an address book kept by AddressList.putCachePage.
 */
public class AddrPageCacheItem {
	public String m_content = "";
	/**
	 * Set when the item is created, so it records when the page was cached.
	 */
	public long m_time = System.currentTimeMillis();
}
