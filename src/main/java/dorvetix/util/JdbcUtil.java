/*
 * Builds the paging suffix for SQL strings.
 */
package dorvetix.util;

/**
 * jdbc数据库操作工具
 *
 */
public class JdbcUtil {
	/**
	 * 获取mysql或postgresql的sql语句中的分页语句；
	 * 例如，分页语句为： limit 3 offset 6
	 */
	public static String getPagingSql(int iStartPage, int iPerPage){
		String sLimit = "";
		// A page size of zero or less gives an empty suffix, and page 0 adds no offset.
		if (iPerPage > 0) {
			sLimit = " limit " + iPerPage;
			if (iStartPage > 0) {
				sLimit = sLimit + " offset " + (iStartPage * iPerPage);
			}
		}
		return sLimit;
	}
}
