package dorvetix.bulletin;

import java.util.Date;

/**
 * 公告阅读记录 (表 bulletin_read_log)
 */
public class BulletinReadLog {

	public String id;

	public String bid;// 公告ID

	public String account;// 阅读者帐号

	public Date logtime;// 阅读时间
}
