package dorvetix.antispam.report;

import dorvetix.job.intervaltrigger.TrigerAction;
import dorvetix.util.TMConfig;
import dorvetix.web.EditTMConfig;

/**
 * Daily job (06:01): sends the spam reports covering the last ABSTRACT_DAYS days on every
 * ABSTRACT_DAYS-th day, when reports are made by days (ABSTRACT_MINS 0).
 */
public class SpamAbstractThread extends TrigerAction {

	public SpamAbstractThread() {
		super("SpamAbstractThread", -1, -1, -1, 6, 1);
	}

	public void run() {
		TMConfig tmc = EditTMConfig.getTMConfig();
		// Nothing runs when reports are made by minutes or ABSTRACT_DAYS is not positive. The
		// check also keeps the modulo below from dividing by zero.
		if (tmc == null || tmc.ABSTRACT_MINS > 0 || tmc.ABSTRACT_DAYS <= 0)
			return;
		long lNow = System.currentTimeMillis();
		// This is the day number since the epoch in local time. The zone offset is added so the
		// day changes at local midnight. With ABSTRACT_DAYS 3, reports go out on every third local
		// day.
		long lDay = (lNow + java.util.TimeZone.getDefault().getOffset(lNow)) / (24L * 60 * 60 * 1000);
		if (lDay % tmc.ABSTRACT_DAYS != 0)
			return;
		SpamAbstractService.createAbstract();
	}
}
