package dorvetix.scheduler.model.meeting;

/**
 * 设备预约 (表 t_device_reserve, 参与者在 t_reserve_participants)
 */
public class DeviceReserve {

	public static final String STATUS_APPLY = "apply";// 申请中

	public static final String STATUS_APPROVED = "approved";// 已批准

	public static final String STATUS_REJECTED = "rejected";// 已拒绝

	public String id;

	public String applicant;// 申请人邮件地址

	public long starttime;

	public long endtime;

	public String deviceid;

	/**
	 * t_device_reserve has no name column; only the id is stored, in f_device_id.
	 */
	public String devicename;

	public String status;

	public long modifytime;

	public long approvetime;

	public String approveadmin;

	public String schedulerid;// 批准后生成的日程ID

	public int timeinterval;// 提前提醒的分钟数

	public String notifytype;// 提醒方式

	public String remark;

	/**
	 * Each address is one t_reserve_participants row keyed by f_reserve_id.
	 */
	public String participants;// 参与者邮件地址, 以 ";" 分隔
}
