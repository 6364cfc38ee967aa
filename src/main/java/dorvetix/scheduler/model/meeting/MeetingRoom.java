package dorvetix.scheduler.model.meeting;

/**
 * 会议室 (表 t_meeting_room)
 */
public class MeetingRoom {

	public String id;

	public String code;// 会议室编号

	public String name;// 会议室名称

	public String remark;// 备注

	public long modifytime;// 最近修改时间

	public String modifier;// 最近修改人

	/**
	 * f_capacity is the one column t_meeting_room has beyond those of t_device.
	 */
	public int capacity;// 容纳人数
}
