/*
 * Implements traditional Unix crypt(3) on bit arrays holding one int per bit. crypt turns the
 * first eight password characters into a 64-bit key, builds 16 round subkeys, and lets the two
 * salt characters swap entries of a copy of the E table. It then runs encrypt 25 times on a block
 * that starts as zeros. auth wraps crypt for a password check. Every permutation table holds
 * 1-based bit positions, hence the "- 1" at each lookup.
 */
package dorvetix.util;

/**
 * The traditional crypt(3) of Unix (DES based, 2-character salt, 13-character result), for
 * passwords stored as {crypt}xxxxxxxxxxxxx. auth returns 0 when the password matches.
 */
public class MyCrypt
{
	private static MyCrypt s_instance = new MyCrypt();

	private static final int[] IP = { 58, 50, 42, 34, 26, 18, 10, 2, 60, 52, 44, 36, 28, 20, 12, 4, 62, 54, 46, 38, 30, 22,
			14, 6, 64, 56, 48, 40, 32, 24, 16, 8, 57, 49, 41, 33, 25, 17, 9, 1, 59, 51, 43, 35, 27, 19, 11, 3, 61, 53, 45, 37,
			29, 21, 13, 5, 63, 55, 47, 39, 31, 23, 15, 7 };
	private static final int[] FP = { 40, 8, 48, 16, 56, 24, 64, 32, 39, 7, 47, 15, 55, 23, 63, 31, 38, 6, 46, 14, 54, 22,
			62, 30, 37, 5, 45, 13, 53, 21, 61, 29, 36, 4, 44, 12, 52, 20, 60, 28, 35, 3, 43, 11, 51, 19, 59, 27, 34, 2, 42, 10,
			50, 18, 58, 26, 33, 1, 41, 9, 49, 17, 57, 25 };
	private static final int[] PC1 = { 57, 49, 41, 33, 25, 17, 9, 1, 58, 50, 42, 34, 26, 18, 10, 2, 59, 51, 43, 35, 27, 19,
			11, 3, 60, 52, 44, 36, 63, 55, 47, 39, 31, 23, 15, 7, 62, 54, 46, 38, 30, 22, 14, 6, 61, 53, 45, 37, 29, 21, 13, 5,
			28, 20, 12, 4 };
	private static final int[] SHIFTS = { 1, 1, 2, 2, 2, 2, 2, 2, 1, 2, 2, 2, 2, 2, 2, 1 };
	private static final int[] PC2 = { 14, 17, 11, 24, 1, 5, 3, 28, 15, 6, 21, 10, 23, 19, 12, 4, 26, 8, 16, 7, 27, 20, 13,
			2, 41, 52, 31, 37, 47, 55, 30, 40, 51, 45, 33, 48, 44, 49, 39, 56, 34, 53, 46, 42, 50, 36, 29, 32 };
	private static final int[] E = { 32, 1, 2, 3, 4, 5, 4, 5, 6, 7, 8, 9, 8, 9, 10, 11, 12, 13, 12, 13, 14, 15, 16, 17, 16,
			17, 18, 19, 20, 21, 20, 21, 22, 23, 24, 25, 24, 25, 26, 27, 28, 29, 28, 29, 30, 31, 32, 1 };
	private static final int[] P = { 16, 7, 20, 21, 29, 12, 28, 17, 1, 15, 23, 26, 5, 18, 31, 10, 2, 8, 24, 14, 32, 27, 3,
			9, 19, 13, 30, 6, 22, 11, 4, 25 };
	private static final int[][] S = {
			{ 14, 4, 13, 1, 2, 15, 11, 8, 3, 10, 6, 12, 5, 9, 0, 7, 0, 15, 7, 4, 14, 2, 13, 1, 10, 6, 12, 11, 9, 5, 3, 8, 4, 1,
					14, 8, 13, 6, 2, 11, 15, 12, 9, 7, 3, 10, 5, 0, 15, 12, 8, 2, 4, 9, 1, 7, 5, 11, 3, 14, 10, 0, 6, 13 },
			{ 15, 1, 8, 14, 6, 11, 3, 4, 9, 7, 2, 13, 12, 0, 5, 10, 3, 13, 4, 7, 15, 2, 8, 14, 12, 0, 1, 10, 6, 9, 11, 5, 0,
					14, 7, 11, 10, 4, 13, 1, 5, 8, 12, 6, 9, 3, 2, 15, 13, 8, 10, 1, 3, 15, 4, 2, 11, 6, 7, 12, 0, 5, 14, 9 },
			{ 10, 0, 9, 14, 6, 3, 15, 5, 1, 13, 12, 7, 11, 4, 2, 8, 13, 7, 0, 9, 3, 4, 6, 10, 2, 8, 5, 14, 12, 11, 15, 1, 13,
					6, 4, 9, 8, 15, 3, 0, 11, 1, 2, 12, 5, 10, 14, 7, 1, 10, 13, 0, 6, 9, 8, 7, 4, 15, 14, 3, 11, 5, 2, 12 },
			{ 7, 13, 14, 3, 0, 6, 9, 10, 1, 2, 8, 5, 11, 12, 4, 15, 13, 8, 11, 5, 6, 15, 0, 3, 4, 7, 2, 12, 1, 10, 14, 9, 10,
					6, 9, 0, 12, 11, 7, 13, 15, 1, 3, 14, 5, 2, 8, 4, 3, 15, 0, 6, 10, 1, 13, 8, 9, 4, 5, 11, 12, 7, 2, 14 },
			{ 2, 12, 4, 1, 7, 10, 11, 6, 8, 5, 3, 15, 13, 0, 14, 9, 14, 11, 2, 12, 4, 7, 13, 1, 5, 0, 15, 10, 3, 9, 8, 6, 4, 2,
					1, 11, 10, 13, 7, 8, 15, 9, 12, 5, 6, 3, 0, 14, 11, 8, 12, 7, 1, 14, 2, 13, 6, 15, 0, 9, 10, 4, 5, 3 },
			{ 12, 1, 10, 15, 9, 2, 6, 8, 0, 13, 3, 4, 14, 7, 5, 11, 10, 15, 4, 2, 7, 12, 9, 5, 6, 1, 13, 14, 0, 11, 3, 8, 9,
					14, 15, 5, 2, 8, 12, 3, 7, 0, 4, 10, 1, 13, 11, 6, 4, 3, 2, 12, 9, 5, 15, 10, 11, 14, 1, 7, 6, 0, 8, 13 },
			{ 4, 11, 2, 14, 15, 0, 8, 13, 3, 12, 9, 7, 5, 10, 6, 1, 13, 0, 11, 7, 4, 9, 1, 10, 14, 3, 5, 12, 2, 15, 8, 6, 1, 4,
					11, 13, 12, 3, 7, 14, 10, 15, 6, 8, 0, 5, 9, 2, 6, 11, 13, 8, 1, 4, 10, 7, 9, 5, 0, 15, 14, 2, 3, 12 },
			{ 13, 2, 8, 4, 6, 15, 11, 1, 10, 9, 3, 14, 5, 0, 12, 7, 1, 15, 13, 8, 10, 3, 7, 4, 12, 5, 6, 11, 0, 14, 9, 2, 7,
					11, 4, 1, 9, 12, 14, 2, 0, 6, 10, 13, 15, 3, 5, 8, 2, 1, 14, 7, 4, 10, 8, 13, 15, 12, 9, 0, 3, 5, 6, 11 } };

	public MyCrypt()
	{
	}

	public static MyCrypt getMyCrypt()
	{
		return s_instance;
	}

	/**
	 * Checks a password: the salt is taken from the first two characters of strSalt (usually the
	 * stored hash itself), and crypt(strPwd, salt) is compared with strHash.
	 * Returns 0 when they match, 1 when they do not, 2 for a bad salt or hash.
	 */
	public int auth(String strSalt, String strHash, String strPwd)
	{
		if (strSalt == null || strSalt.length() < 2 || strHash == null || strPwd == null)
			return 2;
		// Only the first two characters are used, so the whole stored hash can be passed as
		// strSalt, because crypt puts the salt first in its result.
		String s = crypt(strPwd, strSalt.substring(0, 2));
		return s.equals(strHash) ? 0 : 1;
	}

	/**
	 * Maps a salt character to 6 bits: '.' and '/' give 0 and 1, digits 2 to 11, 'A'..'Z' 12 to
	 * 37, 'a'..'z' 38 to 63; e.g. 'a' (97) minus 6 is 91, minus 7 is 84, minus '.' (46) gives 38.
	 */
	private static int saltValue(char c)
	{
		if (c > 'Z')
			c -= 6;
		if (c > '9')
			c -= 7;
		return (c - '.') & 0x3f;
	}

	/**
	 * Inverse of saltValue: 12 plus 46 gives 58, which passes '9' and becomes 65, 'A'.
	 */
	private static char outChar(int c)
	{
		c += '.';
		if (c > '9')
			c += 7;
		if (c > 'Z')
			c += 6;
		return (char) c;
	}

	/** crypt(3): 2 salt characters followed by 11 characters of the DES result. */
	public static String crypt(String strPwd, String strSalt)
	{
		if (strSalt.length() == 1)
			strSalt = strSalt + strSalt;
		// key: 7 bits of each of the first 8 characters
		int[] key = new int[64];
		// Each character gives its low 7 bits, highest first, into an 8-bit slot whose last bit
		// stays 0. i reaching 64 stops the loop after eight characters, and a shorter password
		// leaves the rest of the key zero.
		for (int i = 0, n = 0; n < strPwd.length() && i < 64; n++)
		{
			int c = strPwd.charAt(n);
			for (int j = 0; j < 7; j++, i++)
				key[i] = (c >> (6 - j)) & 1;
			i++;
		}
		// key schedule
		int[] cd = new int[56];
		for (int i = 0; i < 56; i++)
			cd[i] = key[PC1[i] - 1];
		int[][] ks = new int[16][48];
		for (int r = 0; r < 16; r++)
		{
			// Rotates the C half (0..27) and the D half (28..55) left separately; the SHIFTS total
			// 28, so after round 16 both halves are back where they started.
			for (int k = 0; k < SHIFTS[r]; k++)
			{
				int c0 = cd[0], d0 = cd[28];
				System.arraycopy(cd, 1, cd, 0, 27);
				cd[27] = c0;
				System.arraycopy(cd, 29, cd, 28, 27);
				cd[55] = d0;
			}
			for (int j = 0; j < 48; j++)
				ks[r][j] = cd[PC2[j] - 1];
		}
		// the salt swaps bits of the E expansion
		int[] e = E.clone();
		// Each set bit j of salt character i swaps E entries 6i+j and 6i+j+24, so 12 salt bits
		// choose which expansion positions trade places.
		for (int i = 0; i < 2; i++)
		{
			int c = saltValue(strSalt.charAt(i));
			for (int j = 0; j < 6; j++)
			{
				if (((c >> j) & 1) != 0)
				{
					int t = e[6 * i + j];
					e[6 * i + j] = e[6 * i + j + 24];
					e[6 * i + j + 24] = t;
				}
			}
		}
		// Has 66 entries rather than 64 because the output reads 11 groups of 6 bits; the two
		// extra bits stay 0. Each encrypt call reads the previous result back, chaining the 25
		// passes.
		int[] block = new int[66];
		for (int n = 0; n < 25; n++)
			encrypt(block, ks, e);
		StringBuffer sb = new StringBuffer();
		sb.append(strSalt.charAt(0)).append(strSalt.charAt(1));
		for (int i = 0; i < 11; i++)
		{
			int c = 0;
			for (int j = 0; j < 6; j++)
				c = (c << 1) | block[6 * i + j];
			sb.append(outChar(c));
		}
		return sb.toString();
	}

	private static void encrypt(int[] block, int[][] ks, int[] e)
	{
		int[] lr = new int[64];
		for (int j = 0; j < 64; j++)
			lr[j] = block[IP[j] - 1];
		int[] tempL = new int[32];
		int[] preS = new int[48];
		int[] f = new int[32];
		for (int r = 0; r < 16; r++)
		{
			System.arraycopy(lr, 32, tempL, 0, 32);
			// lr[0..31] is L and lr[32..63] is R; the salted E picks 48 bits of R, and each is
			// mixed with the round's subkey.
			for (int j = 0; j < 48; j++)
				preS[j] = lr[32 + e[j] - 1] ^ ks[r][j];
			for (int j = 0; j < 8; j++)
			{
				int t = 6 * j;
				// The index is 16 times the row, formed by the first and sixth bits, plus the
				// column from the middle four bits, so each flat 64-entry S row is read as four
				// rows of 16.
				int k = S[j][(preS[t] << 5) + (preS[t + 1] << 3) + (preS[t + 2] << 2) + (preS[t + 3] << 1) + preS[t + 4]
						+ (preS[t + 5] << 4)];
				t = 4 * j;
				f[t] = (k >> 3) & 1;
				f[t + 1] = (k >> 2) & 1;
				f[t + 2] = (k >> 1) & 1;
				f[t + 3] = k & 1;
			}
			// The new R is the old L xor the P-permuted S output; the saved old R then becomes the
			// new L.
			for (int j = 0; j < 32; j++)
				lr[32 + j] = lr[j] ^ f[P[j] - 1];
			System.arraycopy(tempL, 0, lr, 0, 32);
		}
		// The halves are swapped after the last round, before the final permutation FP writes the
		// result back into block.
		for (int j = 0; j < 32; j++)
		{
			int t = lr[j];
			lr[j] = lr[32 + j];
			lr[32 + j] = t;
		}
		for (int j = 0; j < 64; j++)
			block[j] = lr[FP[j] - 1];
	}
}
