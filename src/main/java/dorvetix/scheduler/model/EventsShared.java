/*
 * Bean for one shared-calendar event: private fields reached through matching getters and setters.
 * The getters and setters store and return values exactly as given, with no checks.
 */
package dorvetix.scheduler.model;

import java.util.Date;

/**
 * 共享日历中的一个事件 (表 t_events_shared)
 */
public class EventsShared {

	private String eventid;

	private Date startDate;

	private Date endDate;

	private String text;

	private String details;

	private String title;

	private String useruid;

	private String userdomain;

	public String getEventid() {
		return eventid;
	}

	public void setEventid(String eventid) {
		this.eventid = eventid;
	}

	/**
	 * Returns the stored Date object itself, so a caller that changes it also changes this event's
	 * start; endDate behaves the same way.
	 */
	public Date getStartDate() {
		return startDate;
	}

	public void setStartDate(Date startDate) {
		this.startDate = startDate;
	}

	public Date getEndDate() {
		return endDate;
	}

	public void setEndDate(Date endDate) {
		this.endDate = endDate;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public String getDetails() {
		return details;
	}

	public void setDetails(String details) {
		this.details = details;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getUseruid() {
		return useruid;
	}

	public void setUseruid(String useruid) {
		this.useruid = useruid;
	}

	public String getUserdomain() {
		return userdomain;
	}

	public void setUserdomain(String userdomain) {
		this.userdomain = userdomain;
	}
}
