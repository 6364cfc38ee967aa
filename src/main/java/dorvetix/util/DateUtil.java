package dorvetix.util;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Date helpers.
 */
public class DateUtil
{
	/**
	 * Every day from start_date to end_date, both included, as "yyyy-MM-dd" strings in order.
	 * The dates are given as "yyyy-MM-dd" (a time part after them is ignored); an empty list when
	 * one cannot be read or end_date is before start_date.
	 */
	public static List<String> getEveryday(String start_date, String end_date)
	{
		List<String> list = new ArrayList<String>();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		// Non-lenient, so a date like "2023-02-30" is refused instead of rolling over into March.
		sdf.setLenient(false);
		Date dStart = null;
		Date dEnd = null;
		try
		{
			// A null argument throws here as well and gives the empty list.
			dStart = sdf.parse(start_date.trim());
			dEnd = sdf.parse(end_date.trim());
		}
		catch (Exception e)
		{
			return list;
		}
		Calendar cal = Calendar.getInstance();
		cal.setTime(dStart);
		Calendar calEnd = Calendar.getInstance();
		calEnd.setTime(dEnd);
		// at most about 100 years of days, against a mistyped year
		int iGuard = 0;
		// 36600 days is just over 100 years, for example a year typed as 2203 instead of 2023
		// stops after 36600 entries.
		while (!cal.after(calEnd) && iGuard++ < 36600)
		{
			list.add(sdf.format(cal.getTime()));
			// Days are added on the calendar, so month ends and leap years come out right.
			cal.add(Calendar.DAY_OF_MONTH, 1);
		}
		return list;
	}
}
