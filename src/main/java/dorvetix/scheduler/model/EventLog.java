/*
 * Plain data holder for one trigger record, with public fields only.
 */
package dorvetix.scheduler.model;

import java.util.Date;

/**
 * 事件触发记录 (表 t_event_log)
 */
public class EventLog {

	public String id;

	public String eventId;

	public Date triggerTime;
}
