/*
 * Computes the MD5-based "$1$" crypt result from a password and a salt. crypt first reduces the
 * salt to its bare form, then chains MD5 digests over password, magic and salt, and runs 1000 more
 * digest rounds. It writes the last digest as 22 ITOA64 characters after "$1$salt$", using
 * unsignedByte and to64 for that final step.
 */
package dorvetix.util;

import java.security.MessageDigest;

/**
 * The MD5 based crypt of FreeBSD/Linux ("$1$salt$hash"), for passwords stored as
 * {md5crypt}$1$salt$hash.
 */
public class MD5Crypt
{
	private static final String MAGIC = "$1$";
	private static final String ITOA64 = "./0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";

	/**
	 * Hashes strPwd with the salt of strSalt ("$1$salt$", "$1$salt" or a bare salt; at most 8
	 * salt characters are used) and returns "$1$salt$hash".
	 */
	public static String crypt(String strPwd, String strSalt) throws Exception
	{
		String salt = strSalt;
		if (salt.startsWith(MAGIC))
			salt = salt.substring(MAGIC.length());
		// Example: "$1$abc$xyz" loses the magic above, then is cut at the dollar here, leaving
		// "abc".
		int iDollar = salt.indexOf('$');
		if (iDollar >= 0)
			salt = salt.substring(0, iDollar);
		if (salt.length() > 8)
			salt = salt.substring(0, 8);
		byte[] pw = strPwd.getBytes("UTF-8");
		byte[] bsSalt = salt.getBytes("UTF-8");
		byte[] bsMagic = MAGIC.getBytes("UTF-8");

		MessageDigest ctx = MessageDigest.getInstance("MD5");
		ctx.update(pw);
		ctx.update(bsMagic);
		ctx.update(bsSalt);
		MessageDigest ctx1 = MessageDigest.getInstance("MD5");
		ctx1.update(pw);
		ctx1.update(bsSalt);
		ctx1.update(pw);
		byte[] fin = ctx1.digest();
		// Adds pw.length bytes of the alternate digest in 16-byte steps; a 20-byte password adds
		// 16 bytes, then 4.
		for (int pl = pw.length; pl > 0; pl -= 16)
			ctx.update(fin, 0, pl > 16 ? 16 : pl);
		// Walks the bits of the password length from low to high; for length 5 (binary 101) it
		// adds a zero byte, pw[0], then a zero byte, and an empty password adds nothing.
		for (int i = pw.length; i != 0; i >>>= 1)
		{
			if ((i & 1) != 0)
				ctx.update((byte) 0);
			else
				ctx.update(pw.length > 0 ? pw[0] : 0);
		}
		fin = ctx.digest();
		for (int i = 0; i < 1000; i++)
		{
			ctx1 = MessageDigest.getInstance("MD5");
			if ((i & 1) != 0)
				ctx1.update(pw);
			else
				ctx1.update(fin, 0, 16);
			if (i % 3 != 0)
				ctx1.update(bsSalt);
			if (i % 7 != 0)
				ctx1.update(pw);
			if ((i & 1) != 0)
				ctx1.update(fin, 0, 16);
			else
				ctx1.update(pw);
			fin = ctx1.digest();
		}
		StringBuffer sb = new StringBuffer(MAGIC);
		sb.append(salt).append('$');
		// Each group packs three digest bytes into 24 bits and writes them as four characters, low
		// 6 bits first; five such groups plus the 2 characters for fin[11] give 22.
		to64(sb, (unsignedByte(fin[0]) << 16) | (unsignedByte(fin[6]) << 8) | unsignedByte(fin[12]), 4);
		to64(sb, (unsignedByte(fin[1]) << 16) | (unsignedByte(fin[7]) << 8) | unsignedByte(fin[13]), 4);
		to64(sb, (unsignedByte(fin[2]) << 16) | (unsignedByte(fin[8]) << 8) | unsignedByte(fin[14]), 4);
		to64(sb, (unsignedByte(fin[3]) << 16) | (unsignedByte(fin[9]) << 8) | unsignedByte(fin[15]), 4);
		to64(sb, (unsignedByte(fin[4]) << 16) | (unsignedByte(fin[10]) << 8) | unsignedByte(fin[5]), 4);
		to64(sb, unsignedByte(fin[11]), 2);
		return sb.toString();
	}

	private static int unsignedByte(byte x)
	{
		return x & 0xff;
	}

	private static void to64(StringBuffer sb, int v, int n)
	{
		while (--n >= 0)
		{
			sb.append(ITOA64.charAt(v & 0x3f));
			v >>>= 6;
		}
	}
}
