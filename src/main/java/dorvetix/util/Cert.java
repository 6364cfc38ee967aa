package dorvetix.util;

/**
 * A server certificate of a mail domain, kept as &lt;home&gt;/conf/cert/&lt;x509pem&gt; (private key and
 * certificate in one PEM file) and listed in the certificate list (CertList). The subject fields and
 * key length / validity days are what the administrator gave when the certificate was made;
 * notBeforeString / notAfterString are the validity dates ("yyyy-MM-dd HH:mm:ss") read from the PEM.
 */
public class Cert
{
	public String DomainName = "";
	public String commonName = "";
	public String x509pem = "";
	/**
	 * A new Cert defaults to a 1024-bit key and 365 days. CertManager raises keys below 2048 bits
	 * to 2048 and uses 365 when days is zero or less.
	 */
	public int PrivateKeyLen = 1024;
	public int days = 365;
	public String countryName = "";
	public String stateOrProvinceName = "";
	public String localityName = "";
	public String organizationName = "";
	public String organizationalUnitName = "";
	public String notBeforeString = "";
	public String notAfterString = "";

	public Cert()
	{
	}
}
