/*
 * Checks a user's password against a directory entry and creates local mail accounts. auth fills
 * the static DN template with the escaped username and the domain labels, then reads the
 * configured password attribute from that entry. It encodes the supplied password as the static
 * format selects and compares the two trimmed strings. The three static fields are shared mutable
 * settings that auth reads on every call. makeNewUser copies a listed domain's defaults into a new
 * UserAccount.
 */
package dorvetix.auth;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.ldap.Rdn;

import dorvetix.i18n.ResourceManager;
import dorvetix.ldap.LDAPUtil;
import dorvetix.util.Base64Encoder;
import dorvetix.util.Password;
import dorvetix.util.UserAccount;
import dorvetix.util.UserModule;
import dorvetix.util.UserProfile;
import dorvetix.util.Util;
import dorvetix.web.Domain;
import dorvetix.web.DomainList;

public class LDAPSimpleAuth {
	/**
	 * Placeholders: ^username is the escaped login name, ^domain[0] is the whole domain, and
	 * ^domain[n] is the nth label counted from the right.
	 */
	public static String LDAPSimple_dn_format="username=^username,domain=^domain[0],dc=com";
	
	public static String LDAPSimple_password_attribute="tpassword";
	/**
	 * Only the exact value "{SHA}" selects hashing; any other value, including the empty default,
	 * sends the password through Password.decode.
	 */
	public static String LDAPSimple_password_format="";
	
	public static void main(String[] args){
		String strPasswd="hkgt123";
		strPasswd=get_SHA_Password(strPasswd);
		
		String passwd_sha="{SHA}8f7OMMKNu0Qt6SaPNXfskdJOPT8=";
		if(passwd_sha.equals(strPasswd))
			strPasswd="";
		
		// Assigning the shared static template here changes what later auth calls build.
		LDAPSimple_dn_format="username=^username,dc=^domain[2],dc=^domain[1],dc=com";
		String domain = "abc.com";
		String[] strDomains = domain.split("\\.");
		
		String dn = Util.replace(LDAPSimple_dn_format,"^username","a1");
		dn = Util.replace(dn,"^domain[0]",domain);
		int iIndex=1;
		for(int i=strDomains.length;i>0;i--){
			dn = Util.replace(dn,"^domain["+iIndex+"]",strDomains[i-1]);
			iIndex++;
		}
		dn="";
	}
	public static boolean auth(String username,String password,String domain){
		String[] strDomains = domain.split("\\.");
		// Rdn.escapeValue escapes DN special characters in the username; the domain labels are
		// inserted as given.
		String dn = Util.replace(LDAPSimple_dn_format,"^username",Rdn.escapeValue(username));
		dn = Util.replace(dn,"^domain[0]",domain);
		int iIndex=1;
		// Worked example: "abc.com" splits to ["abc","com"]; i=2 puts "com" at ^domain[1] and i=1
		// puts "abc" at ^domain[2], so "username=^username,dc=^domain[2],dc=^domain[1],dc=com"
		// becomes "username=a1,dc=abc,dc=com,dc=com".
		for(int i=strDomains.length;i>0;i--){
			dn = Util.replace(dn,"^domain["+iIndex+"]",strDomains[i-1]);
			iIndex++;
		}
		
		DirContext ctx = null;
		try{
			ctx = LDAPUtil.getCtx();
			Attributes attrs = ctx.getAttributes(dn);
			
			String pwd = "";
			try{
				// If the attribute read throws, pwd stays "" and the check at the end rejects the
				// login.
				pwd = Util.getLDAPValue(attrs, LDAPSimple_password_attribute);
			}catch(Exception ex){
				ex.printStackTrace();
			}
			
			String encodedpassword = "";
			// An empty password leaves encodedpassword "", and it cannot match, because an empty
			// stored value is rejected too.
			if (!password.equals(""))
			{
				if(LDAPSimple_password_format.equals("{SHA}"))
				{
					encodedpassword = get_SHA_Password(password);
				}
				else
				{
					encodedpassword = Password.decode(password);
				}
			}
			
			LDAPUtil.closeCtx(ctx);

			// Both sides are trimmed before comparing, and a blank stored password rejects every
			// login.
			if(pwd.trim().equals("") || !pwd.trim().equals(encodedpassword.trim())){
				return false;
			}
			return true;
		}catch(Exception e){
			e.printStackTrace();
			LDAPUtil.closeCtx(ctx);
			return false;
		}
		
	}
	
	/**
	 * Returns "{SHA}" plus the Base64 of the SHA-1 digest of the platform-default-encoded bytes,
	 * on one line; if the algorithm is missing it returns "{SHA}" alone.
	 */
	public static String get_SHA_Password(String pw){
		byte digesta[] = null;
        String s = "";
        
        try
        {
        	MessageDigest digest = MessageDigest.getInstance("SHA");
			Base64Encoder en = new Base64Encoder();
            en.setOutputCrLf(false);
            en.setSuppressFinalNewline(true);
            digesta = en.encode(digest.digest(pw.getBytes()));
            
            s = new String(digesta);
        }
        catch(NoSuchAlgorithmException nsaexception) {
			nsaexception.printStackTrace();
        }

        return "{SHA}"+s;
	}
	
	/**
	 * The domain must be in DomainList, because its enable flags and mailbox limits are read
	 * without a null check.
	 */
	public static int makeNewUser( String username, String domain , String password)
	{
		DomainList dl = DomainList.getDomainList();
		Domain tempDomain = dl.find( domain );
		
		UserAccount ua=null;
			
		ua = new UserAccount();
		ua.username = new String(username);
		ua.setPassword_sys(password);
		ua.usertype = UserAccount.usertype_USER;
		ua.m_domain = new String(domain);
		ua.m_UserProfile = new UserProfile( ua.username, ua.m_domain );

		ua.m_UserModule = new UserModule( ua.username, ua.m_domain );	
		
		ua.m_UserProfile.first_name = username;
			
		//set user profile like domain
		ua.enable = tempDomain.enable;
		ua.enable_smtp = tempDomain.enable_smtp;
		ua.enable_pop3 = tempDomain.enable_pop3;
		ua.enable_imap4 = tempDomain.enable_imap4;
		ua.enable_webaccess = tempDomain.enable_webaccess;
		ua.enable_localdomain = tempDomain.enable_localdomain;
		ua.max_mailbox_size = tempDomain.max_mailbox_size;
		ua.max_mailbox_msgs = tempDomain.max_mailbox_msgs;
		// make userdir
		int iRet = 0;
		try
		{
			// An exception here is swallowed, and iRet stays 0.
			iRet = ua.makeUserAccount( ResourceManager.m_DefResource );
		}
		catch(Exception e)
		{
		}
		return iRet;
	}
}
