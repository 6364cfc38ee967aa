/*
 * Holds two bulletin periods in days, each defaulting to 7, and converts them to milliseconds. The
 * "new" period is returned as an int capped at Integer.MAX_VALUE, and the "top" period as a long.
 */
package dorvetix.bulletin;

/**
 * 公告设置: 新公告保持"新"标记的天数, 置顶公告保持置顶的天数。
 */
public class BulletinConf {

	private static final long DAY_MS = 24L * 60 * 60 * 1000;

	public int keepNewDays = 7;

	public int keepTopDays = 7;

	/**
	 * 新公告标记的保持时间(毫秒), 最多约 24 天(int 范围)。
	 */
	public int getKeepNewTimeMilliseconds() {
		// Because DAY_MS is a long, the product is computed in long: 25 days gives 2,160,000,000
		// ms, which is above Integer.MAX_VALUE and so is capped.
		long ms = keepNewDays * DAY_MS;
		if (ms > Integer.MAX_VALUE)
			return Integer.MAX_VALUE;
		if (ms < 0)
			return 0;
		return (int) ms;
	}

	public long getKeepTopTimeMilliseconds() {
		if (keepTopDays < 0)
			return 0;
		return keepTopDays * DAY_MS;
	}
}
