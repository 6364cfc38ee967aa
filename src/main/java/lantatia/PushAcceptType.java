/*
 * Holds four shared, reassignable string constants with the values mail, im, sechedule and alarm.
 */
package lantatia;

public class PushAcceptType
{
	public static String ACCEPTTYPE_mail = "mail";
	public static String ACCEPTTYPE_im = "im";
	public static String ACCEPTTYPE_sechedule = "sechedule";
	public static String ACCEPTTYPE_alarm = "alarm";
}
