/*
 * Declares operations to add, update, delete and list per-user shared events, keyed by event id.
 */
package dorvetix.scheduler.manager;

import java.util.List;

import dorvetix.scheduler.model.EventsShared;

public interface EventsManager {

	void addEvents(EventsShared es);

	void updateEvents(EventsShared es);

	void delEvents(String eventid);

	List findAllEvents(String useruid, String userdomain);

}
