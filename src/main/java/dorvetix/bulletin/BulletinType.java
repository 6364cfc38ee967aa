package dorvetix.bulletin;

/**
 * 公告分类, 对应 bulletin 表的 subtype 列。
 */
public class BulletinType {

	/**
	 * Also the key of the category map, as a string, and the suffix of "type." in the conf file.
	 */
	public int id;

	public String name;

	public BulletinType() {
	}

	public BulletinType(int id, String name) {
		this.id = id;
		this.name = name;
	}
}
