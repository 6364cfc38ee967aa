package dorvetix.scheduler.model.meeting;

/**
 * 会议申请 (表 t_meeting), 状态取值同 DeviceReserve.STATUS_*
 */
public class Meeting {

	public String id;

	public String outline;// 会议主题

	public String visibility;// 可见范围

	/**
	 * Refers to t_meeting_room.f_id; the room's name and capacity are not kept in t_meeting.
	 */
	public String roomid;// 会议室ID

	public String applicant;// 申请人邮件地址

	public long starttime;

	public long endtime;

	public String status;

	public long modifytime;

	public long approvetime;

	public String approveadmin;

	public String schedulerid;// 批准后生成的日程ID

	public int timeinterval;// 提前提醒的分钟数

	public String notifytype;// 提醒方式

	public String remark;

	public String notes;// 会议纪要
}
