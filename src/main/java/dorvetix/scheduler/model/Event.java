package dorvetix.scheduler.model;

import java.util.Date;

/**
 * 提醒事件 (表 t_event)。happenTime 是下一次触发的时间。
 */
public class Event {

	public String id;

	public Date startTime;

	public Date endTime;

	public int repeatType;// 0 不重复, 1 每天, 2 每个工作日, 3 每周, 4 每月, 5 每年

	public int time;// 相对起始时间的分钟数(提前提醒为负数)

	public String notifyType;// 提醒方式

	/**
	 * Stored as bigint in f_happentime, as are f_starttime and f_endtime.
	 */
	public long happenTime;// 下次触发时间

	public String guid;// 事件来源标识

	public String rcpt;// 提醒接收人
}
