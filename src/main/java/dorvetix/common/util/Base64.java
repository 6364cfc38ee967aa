package dorvetix.common.util;

/**
 * Base64 (RFC 2045 alphabet, with padding, no line breaks).
 */
public class Base64 {
	public static byte[] encode(byte[] bs) {
		// null gives an empty array instead of an exception.
		if (bs == null) {
			return new byte[0];
		}
		return java.util.Base64.getEncoder().encode(bs);
	}
}
