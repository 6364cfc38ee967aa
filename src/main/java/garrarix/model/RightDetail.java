package garrarix.model;

/**
 * What a right allows, written as letters: r read, w write (add and change), d delete,
 * a administer (give the right to others).
 */
public class RightDetail {
	public boolean bRead = false;
	public boolean bWrite = false;
	public boolean bDelete = false;
	public boolean bAdmin = false;

	/**
	 * Letters match in any order and in any case, and other letters are ignored. Null gives no
	 * rights. E.g. "RW" gives read and write.
	 */
	public static RightDetail parseRightDetail(String detail) {
		RightDetail rd = new RightDetail();
		if (detail == null) {
			return rd;
		}
		detail = detail.toLowerCase();
		rd.bRead = detail.indexOf('r') != -1;
		rd.bWrite = detail.indexOf('w') != -1;
		rd.bDelete = detail.indexOf('d') != -1;
		rd.bAdmin = detail.indexOf('a') != -1;
		return rd;
	}

}
