package dorvetix.util;

import java.security.MessageDigest;

/**
 * Salted MD5 passwords in the LDAP form {smd5}base64(md5(password + salt) + salt).
 */
public class SMD5
{
	/**
	 * Checks a password against a stored {smd5} value. pwd may be the plain password or the
	 * same {smd5} value.
	 */
	public static boolean checkPassword(String strStored, String pwd)
	{
		if (strStored == null || pwd == null || !strStored.startsWith("{smd5}"))
			return false;
		if (pwd.startsWith("{smd5}"))
			return pwd.equals(strStored);
		try
		{
			// The MIME decoder accepts line breaks in the base64 text. The first 16 bytes are the
			// MD5 digest, and the rest is the salt.
			byte[] bs = java.util.Base64.getMimeDecoder().decode(strStored.substring("{smd5}".length()).trim());
			// Fewer than 16 bytes cannot hold a digest.
			if (bs.length < 16)
				return false;
			MessageDigest md = MessageDigest.getInstance("MD5");
			// The password as UTF-8 first, then the salt, in the same order the stored digest was
			// made.
			md.update(pwd.getBytes("UTF-8"));
			md.update(bs, 16, bs.length - 16);
			byte[] digest = md.digest();
			for (int i = 0; i < 16; i++)
			{
				if (digest[i] != bs[i])
					return false;
			}
			return true;
		}
		catch (Exception e)
		{
			// Bad base64 counts as no match.
			return false;
		}
	}
}
