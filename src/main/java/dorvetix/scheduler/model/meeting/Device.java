package dorvetix.scheduler.model.meeting;

/**
 * 会议设备 (表 t_device)
 */
public class Device {

	public String id;

	public String code;// 设备编号

	public String name;// 设备名称

	public String remark;// 备注

	/**
	 * Maps to the bigint column f_modify_time of t_device.
	 */
	public long modifytime;// 最近修改时间

	public String modifier;// 最近修改人
}
