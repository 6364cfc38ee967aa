package brataren.bicall;

/**
 * Helpers shared with the instant messaging side: getSNO gives a serial number unique within
 * this process (the same numbers as dorvetix.util.Util.getSNO, which it uses).
 */
public class Util {
	/**
	 * Delegates so that ids made here and by dorvetix share one sequence.
	 */
	public static String getSNO() {
		return dorvetix.util.Util.getSNO();
	}
}
