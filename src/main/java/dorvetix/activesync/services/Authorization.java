/*
 * Authenticates an ActiveSync request from its Basic Authorization header and returns the matching
 * account, or null on any failure. The header is Base64-decoded as UTF-8 and split at the first
 * colon into user and password. The user is then split into uid and domain. The account is looked
 * up by lowercased domain and uid, its enable flag is checked, and the password is verified.
 */
package dorvetix.activesync.services;

import java.io.UnsupportedEncodingException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import dorvetix.util.UserAccount;
import dorvetix.web.Domain;
import dorvetix.web.DomainAdmin;
import dorvetix.web.UserAccountAdmin;

/**
 * ActiveSync 的 HTTP Basic 认证。用户名可以是 "user@domain"、"domain\\user" 或只有 "user"
 * (此时用默认域)。帐号不存在、被停用或密码错误时返回 null。
 */
public class Authorization {

	public static UserAccount checkAuthorize(HttpServletRequest request, HttpServletResponse response) {
		String header = request.getHeader("Authorization");
		if (header == null)
			return null;
		header = header.trim();
		// The scheme word is compared without regard to case, so "basic " also passes. The length
		// test runs first so that substring is never called on a header shorter than six
		// characters.
		if (header.length() < 6 || !header.substring(0, 6).equalsIgnoreCase("Basic "))
			return null;
		String decoded;
		try {
			decoded = new String(java.util.Base64.getDecoder().decode(header.substring(6).trim()), "UTF-8");
		} catch (IllegalArgumentException e) {
			return null;
		} catch (UnsupportedEncodingException e) {
			return null;
		}
		// Splitting at the first colon lets the password itself contain colons. A colon at index 0
		// means an empty user name, so it is rejected.
		int iColon = decoded.indexOf(':');
		if (iColon <= 0)
			return null;
		String user = decoded.substring(0, iColon).trim();
		String password = decoded.substring(iColon + 1);

		String uid;
		String domain;
		int iAt = user.indexOf('@');
		int iSlash = user.indexOf('\\');
		// "@" is tested before a backslash, so "a\\b@c" gives uid "a\\b" and domain "c".
		if (iAt > 0) {
			uid = user.substring(0, iAt);
			domain = user.substring(iAt + 1);
		} else if (iSlash > 0) {
			domain = user.substring(0, iSlash);
			uid = user.substring(iSlash + 1);
		} else {
			Domain d = DomainAdmin.getDefaultDomain();
			if (d == null)
				return null;
			uid = user;
			domain = d.DomainName;
		}
		if (uid.length() == 0 || domain == null || domain.length() == 0)
			return null;
		UserAccount ua = UserAccountAdmin.getUserAccount(domain.toLowerCase(), uid.toLowerCase());
		if (ua == null)
			return null;
		// Only the literal "false", in any case, disables the account; null or any other value
		// leaves it enabled.
		if ("false".equalsIgnoreCase(ua.enable))
			return null;
		if (!ua.checkPassword(password))
			return null;
		return ua;
	}
}
