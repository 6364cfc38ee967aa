package dorvetix.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;

/**
 * Makes the self-signed server certificate of a domain: a new RSA key of cert.PrivateKeyLen bits and
 * an X.509 certificate valid cert.days days, subject from the Cert fields, written together (key
 * first, then certificate) as one PEM file. The work is done by the openssl command of the system
 * (found on the PATH); what it prints goes to the log file.
 */
public class CertManager
{
	public CertManager()
	{
	}

	/**
	 * Creates the PEM file certfile for cert. Returns 0 on success, 1 when openssl failed or is not
	 * there (details in logfile), 2 on bad arguments.
	 */
	public int CreateCert(String certfile, String logfile, Cert cert)
	{
		if (certfile == null || certfile.length() == 0 || cert == null)
			return 2;
		// Keys below 2048 bits are raised, so the default 1024 becomes 2048.
		int iBits = cert.PrivateKeyLen < 2048 ? 2048 : cert.PrivateKeyLen;
		// A days value of zero or less falls back to 365.
		int iDays = cert.days <= 0 ? 365 : cert.days;
		File fCert = new File(certfile);
		if (fCert.getParentFile() != null && !fCert.getParentFile().exists())
			fCert.getParentFile().mkdirs();
		// openssl writes the key and certificate to these temporary files. They are joined into
		// certfile only on success, and the finally block always deletes them.
		File fKey = new File(certfile + ".key.tmp");
		File fCrt = new File(certfile + ".crt.tmp");
		StringBuffer sbLog = new StringBuffer();
		int iRet = 1;
		try
		{
			ArrayList alCmd = new ArrayList();
			alCmd.add("openssl");
			alCmd.add("req");
			alCmd.add("-x509");
			alCmd.add("-newkey");
			alCmd.add("rsa:" + iBits);
			// -nodes writes the private key unencrypted, so loading it needs no passphrase.
			alCmd.add("-nodes");
			alCmd.add("-utf8");
			alCmd.add("-days");
			alCmd.add(String.valueOf(iDays));
			alCmd.add("-subj");
			alCmd.add(getSubject(cert));
			alCmd.add("-keyout");
			alCmd.add(fKey.getAbsolutePath());
			alCmd.add("-out");
			alCmd.add(fCrt.getAbsolutePath());
			sbLog.append(new Date()).append(" create certificate ").append(certfile).append(" subject ")
					.append(getSubject(cert)).append("\r\n");
			// The arguments are passed as a list with no shell, so the subject text is not split
			// or interpreted by a shell.
			ProcessBuilder pb = new ProcessBuilder((String[]) alCmd.toArray(new String[0]));
			// stderr is merged into stdout, so reading one stream to its end cannot leave openssl
			// blocked on the other pipe.
			pb.redirectErrorStream(true);
			Process p = pb.start();
			// With stdin closed, openssl gets end of input instead of waiting for typed input.
			p.getOutputStream().close();
			InputStream in = p.getInputStream();
			byte[] buf = new byte[4096];
			int n;
			// Output is read to its end before waitFor. Waiting first could hang on a full pipe.
			while ((n = in.read(buf)) > 0)
				sbLog.append(new String(buf, 0, n, "ISO-8859-1"));
			in.close();
			int iExit = p.waitFor();
			// Success needs exit code 0 and both output files.
			if (iExit == 0 && fKey.isFile() && fCrt.isFile())
			{
				FileOutputStream out = new FileOutputStream(fCert);
				try
				{
					// The key goes first and the certificate after it. readValidity finds the
					// certificate by its BEGIN line.
					out.write(java.nio.file.Files.readAllBytes(fKey.toPath()));
					out.write(java.nio.file.Files.readAllBytes(fCrt.toPath()));
				}
				finally
				{
					out.close();
				}
				// This fills the validity dates of cert from the new file.
				CertList.readValidity(cert, fCert);
				iRet = 0;
				sbLog.append("ok\r\n");
			}
			else
				sbLog.append("openssl exit code ").append(iExit).append("\r\n");
		}
		catch (Exception e)
		{
			sbLog.append("error: ").append(e.toString()).append("\r\n");
			iRet = 1;
		}
		finally
		{
			fKey.delete();
			fCrt.delete();
		}
		writeLog(logfile, sbLog.toString());
		return iRet;
	}

	/** "/C=../ST=../L=../O=../OU=../CN=.." with the empty parts (and a country that is not a
	 * two-letter code) left out. */
	private static String getSubject(Cert cert)
	{
		StringBuffer sb = new StringBuffer();
		// a country is a two-letter code; anything else would make openssl refuse the subject
		if (cert.countryName != null && cert.countryName.trim().matches("[A-Za-z]{2}"))
			part(sb, "C", cert.countryName.trim().toUpperCase());
		part(sb, "ST", cert.stateOrProvinceName);
		part(sb, "L", cert.localityName);
		part(sb, "O", cert.organizationName);
		part(sb, "OU", cert.organizationalUnitName);
		// The common name falls back to the domain name.
		part(sb, "CN", cert.commonName == null || cert.commonName.length() == 0 ? cert.DomainName : cert.commonName);
		return sb.toString();
	}

	private static void part(StringBuffer sb, String key, String value)
	{
		if (value == null || value.trim().length() == 0)
			return;
		sb.append('/').append(key).append('=');
		String v = value.trim();
		for (int i = 0; i < v.length(); i++)
		{
			char c = v.charAt(i);
			// The subject separators / \ = + are escaped with a backslash, and control characters
			// are dropped, so "R/D" becomes "R\/D".
			if (c == '/' || c == '\\' || c == '=' || c == '+')
				sb.append('\\');
			if (c >= ' ')
				sb.append(c);
		}
	}

	private static void writeLog(String logfile, String str)
	{
		if (logfile == null || logfile.length() == 0)
			return;
		FileOutputStream out = null;
		try
		{
			out = new FileOutputStream(logfile, true);
			// The log is appended to. Errors writing it are ignored.
			out.write(str.getBytes("UTF-8"));
		}
		catch (Exception e)
		{
		}
		finally
		{
			try
			{
				if (out != null)
					out.close();
			}
			catch (Exception e)
			{
			}
		}
	}
}
