package dorvetix.antispam.report;

import dorvetix.job.intervaltrigger.TrigerAction;

/**
 * Daily job (02:21): deletes the spam report log entries older than ABSTRACT_DELETELOG_DAYS.
 */
public class DelSpamAbstractThread extends TrigerAction {

	public DelSpamAbstractThread() {
		// The last two arguments, 2 and 21, are the hour and minute of the daily run.
		super("DelSpamAbstractThread", -1, -1, -1, 2, 21);
	}

	public void run() {
		SpamAbstractService.delSapmAbstractLog();
	}
}
