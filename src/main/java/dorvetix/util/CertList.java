package dorvetix.util;

import java.io.File;
import java.io.FileInputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Vector;

/**
 * The server certificates, kept in an XML list file next to the PEM files (conf/cert/certlist.xml):
 * <pre>
 * &lt;CERTLIST&gt;
 *   &lt;CERT&gt;&lt;DOMAINNAME&gt;..&lt;/DOMAINNAME&gt;&lt;COMMONNAME&gt;..&lt;/COMMONNAME&gt;&lt;X509PEM&gt;x.pem&lt;/X509PEM&gt;
 *     &lt;PRIVATEKEYLEN&gt;..&lt;/PRIVATEKEYLEN&gt;&lt;DAYS&gt;..&lt;/DAYS&gt;&lt;COUNTRYNAME&gt;..&lt;/COUNTRYNAME&gt;
 *     &lt;STATEORPROVINCENAME/&gt;&lt;LOCALITYNAME/&gt;&lt;ORGANIZATIONNAME/&gt;&lt;ORGANIZATIONALUNITNAME/&gt;
 *     &lt;NOTBEFORE/&gt;&lt;NOTAFTER/&gt;&lt;/CERT&gt;
 * &lt;/CERTLIST&gt;
 * </pre>
 * Certificates are unique by domain name (case-insensitive).
 */
public class CertList
{
	public ArrayList alCert = new ArrayList();
	private String m_File = null;

	public CertList()
	{
	}

	/** Loads the list file; a missing file gives an empty list. The validity dates are taken from
	 * the PEM files (in the list file's folder) when they can be read. */
	public void init(String strFile)
	{
		m_File = strFile;
		alCert.clear();
		ConfParam cf = new ConfParam();
		// Any nonzero result from Open leaves the list empty.
		if (cf.Open(strFile) != 0)
			return;
		// PEM names in the list are resolved against this folder.
		File dir = new File(strFile).getParentFile();
		Vector v = cf.GetParamVt("CERTLIST.CERT");
		for (int i = 0; i < v.size(); i++)
		{
			Param p = (Param) v.get(i);
			Cert c = new Cert();
			c.DomainName = str(p, "DOMAINNAME");
			// Entries with no domain name are skipped. A later entry for the same domain, compared
			// case-insensitively, is dropped, so the first one wins.
			if (c.DomainName.length() == 0 || find(c.DomainName) != null)
				continue;
			c.commonName = str(p, "COMMONNAME");
			c.x509pem = str(p, "X509PEM");
			c.PrivateKeyLen = Util.getInt4String(str(p, "PRIVATEKEYLEN"));
			c.days = Util.getInt4String(str(p, "DAYS"));
			c.countryName = str(p, "COUNTRYNAME");
			c.stateOrProvinceName = str(p, "STATEORPROVINCENAME");
			c.localityName = str(p, "LOCALITYNAME");
			c.organizationName = str(p, "ORGANIZATIONNAME");
			c.organizationalUnitName = str(p, "ORGANIZATIONALUNITNAME");
			// The dates from the list file are kept only when the PEM cannot be read.
			c.notBeforeString = str(p, "NOTBEFORE");
			c.notAfterString = str(p, "NOTAFTER");
			if (dir != null && c.x509pem.length() > 0)
				readValidity(c, new File(dir, c.x509pem));
			alCert.add(c);
		}
	}

	private static String str(Param p, String name)
	{
		return Util.nullToEmpty(p.getSubParamString(name)).trim();
	}

	/** Fills notBeforeString / notAfterString from the certificate in the PEM file; false when the
	 * file holds no readable certificate. */
	public static boolean readValidity(Cert c, File pem)
	{
		if (pem == null || !pem.isFile())
			return false;
		FileInputStream in = null;
		try
		{
			in = new FileInputStream(pem);
			byte[] bs = new byte[(int) pem.length()];
			int iOff = 0;
			// One read may return fewer bytes than asked, so reading goes on until the buffer is
			// full or the stream ends.
			while (iOff < bs.length)
			{
				int n = in.read(bs, iOff, bs.length - iOff);
				if (n < 0)
					break;
				iOff += n;
			}
			// ISO-8859-1 maps each byte to one char, so the text turns back into the same bytes
			// below.
			String s = new String(bs, 0, iOff, "ISO-8859-1");
			// Anything before the certificate, such as a private key written first, is cut off so
			// the factory starts at the certificate.
			int iBegin = s.indexOf("-----BEGIN CERTIFICATE-----");
			if (iBegin < 0)
				return false;
			CertificateFactory cf = CertificateFactory.getInstance("X.509");
			X509Certificate x = (X509Certificate) cf.generateCertificate(
					new java.io.ByteArrayInputStream(s.substring(iBegin).getBytes("ISO-8859-1")));
			// The dates are formatted in the JVM's default time zone.
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			c.notBeforeString = sdf.format(x.getNotBefore());
			c.notAfterString = sdf.format(x.getNotAfter());
			return true;
		}
		catch (Exception e)
		{
			// Any read or parse error only means the validity is not known. Dates already in c
			// stay as they are.
			return false;
		}
		finally
		{
			try
			{
				if (in != null)
					in.close();
			}
			catch (Exception e)
			{
			}
		}
	}

	/** The certificate of that domain, or null. */
	public Cert find(String domain)
	{
		if (domain == null)
			return null;
		for (int i = 0; i < alCert.size(); i++)
		{
			Cert c = (Cert) alCert.get(i);
			if (domain.equalsIgnoreCase(c.DomainName))
				return c;
		}
		return null;
	}

	/** Removes the certificate of that domain from the list and deletes its PEM file. */
	public void del(String domain)
	{
		Cert c = find(domain);
		if (c == null)
			return;
		alCert.remove(c);
		if (m_File != null && c.x509pem != null && c.x509pem.length() > 0)
		{
			File dir = new File(m_File).getParentFile();
			File f = new File(dir, c.x509pem);
			// A name such as ../x.pem resolves outside the folder, so that file is kept. The entry
			// is removed from the list either way.
			try
			{
				// only files inside the certificate folder
				if (dir != null && f.getCanonicalFile().getParentFile().equals(dir.getCanonicalFile()) && f.isFile())
					f.delete();
			}
			catch (Exception e)
			{
			}
		}
	}

	/** Writes the list back to the file given to init. */
	public void save()
	{
		if (m_File == null)
			return;
		StringBuffer sb = new StringBuffer();
		sb.append("<?xml version=\"1.0\" encoding=\"" + SysConts.New_FileCharSet + "\"?>\r\n");
		sb.append("<CERTLIST>\r\n");
		for (int i = 0; i < alCert.size(); i++)
		{
			Cert c = (Cert) alCert.get(i);
			sb.append("   <CERT>\r\n");
			tag(sb, "DOMAINNAME", c.DomainName);
			tag(sb, "COMMONNAME", c.commonName);
			tag(sb, "X509PEM", c.x509pem);
			tag(sb, "PRIVATEKEYLEN", String.valueOf(c.PrivateKeyLen));
			tag(sb, "DAYS", String.valueOf(c.days));
			tag(sb, "COUNTRYNAME", c.countryName);
			tag(sb, "STATEORPROVINCENAME", c.stateOrProvinceName);
			tag(sb, "LOCALITYNAME", c.localityName);
			tag(sb, "ORGANIZATIONNAME", c.organizationName);
			tag(sb, "ORGANIZATIONALUNITNAME", c.organizationalUnitName);
			tag(sb, "NOTBEFORE", c.notBeforeString);
			tag(sb, "NOTAFTER", c.notAfterString);
			sb.append("   </CERT>\r\n");
		}
		sb.append("</CERTLIST>\r\n");
		File f = new File(m_File);
		// The folder is created on the first save.
		if (f.getParentFile() != null && !f.getParentFile().exists())
			f.getParentFile().mkdirs();
		Util.lockWrite(m_File, sb, SysConts.New_FileCharSet);
	}

	private static void tag(StringBuffer sb, String name, String value)
	{
		// Values are escaped with htmlspecialchars. The tag names are fixed.
		sb.append("      <").append(name).append(">").append(Util.htmlspecialchars(value, false, false));
		sb.append("</").append(name).append(">\r\n");
	}
}
