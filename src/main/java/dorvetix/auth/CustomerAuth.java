package dorvetix.auth;

import java.security.MessageDigest;

/**
 * Password hashing of accounts imported from other systems ({hash} passwords): the Base64 text
 * of the digest (algorithm e.g. "SHA", "MD5") of the UTF-8 bytes of the password.
 */
public class CustomerAuth {
	public static String encodePassword(String password, String algorithm) {
		// A null password is hashed as the empty string.
		if (password == null) {
			password = "";
		}
		try {
			MessageDigest md = MessageDigest.getInstance(algorithm);
			byte[] digest = md.digest(password.getBytes("UTF-8"));
			return java.util.Base64.getEncoder().encodeToString(digest);
		} catch (Exception e) {
			// An unknown algorithm name ends up here, wrapped in a RuntimeException.
			throw new RuntimeException(e);
		}
	}
}
