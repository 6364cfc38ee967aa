package dorvetix.activesync.pojo;

/**
 * ActiveSync 的 FilterType (同步多长时间以内的邮件):
 * 0 全部, 1 一天, 2 三天, 3 一周, 4 两周, 5 一个月, 6 三个月, 7 六个月, 8 未完成的任务(按全部)。
 */
public class FilterType {

	private static final long DAY = 24L * 60 * 60 * 1000;

	private static final long[] RANGE = { 0, DAY, 3 * DAY, 7 * DAY, 14 * DAY, 30 * DAY, 90 * DAY, 180 * DAY, 0 };

	/**
	 * 按 FilterType 得到同步的起始时间(毫秒), 0 表示不限。
	 */
	public static long getFilterType(int filterType) {
		// Codes 0 and 8, negative codes and codes past the table all return 0, meaning no lower
		// bound.
		if (filterType <= 0 || filterType >= RANGE.length || RANGE[filterType] == 0)
			return 0;
		return System.currentTimeMillis() - RANGE[filterType];
	}
}
