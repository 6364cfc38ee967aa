package dorvetix.oa.file.largefile;

/**
 * 一个超大附件。磁盘上以 id 为文件名保存在用户的 largefile/files 目录下。
 */
public class LargeFile {

	public String id;

	public String name;// 原始文件名

	public long modifytime;// 上传时间

	public long filesize;

	public int downloadcount;// 已下载次数

	public long validitydate;// 有效期截止时间

	public long lastSendExpiredAwoke;// 最近一次发送过期提醒的时间, 0 表示没有发送过

	/**
	 * The numeric fields start at 0; only the strings need initializing.
	 */
	public LargeFile() {
		id = "";
		name = "";
	}
}
