/*
 * Drives a SOAP user-management service over HTTP with Axis2 and Axiom, one JUnit test per service
 * operation. Each test points an Options object at the endpoint with a SOAP action of "urn:" plus
 * the operation name, builds a payload element named after that operation in the service
 * namespace, fills it with child elements for the API credentials, the operation's arguments and
 * resultType, sends it with a blocking sendReceive and prints the text of the response's return
 * element. The tests share no objects; the two fields are read only by testgetUserAccount, for
 * HTTP Basic authentication. Several tests act on the same accounts and group on the server, so
 * their printed results depend on server state and on the order in which they run.
 */
package dorvetix.webservice.test;

import java.util.ArrayList;
import java.util.List;

import javax.xml.namespace.QName;

import org.apache.axiom.om.OMAbstractFactory;
import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.OMFactory;
import org.apache.axiom.om.OMNamespace;
import org.apache.axis2.AxisFault;
import org.apache.axis2.addressing.EndpointReference;
import org.apache.axis2.client.Options;
import org.apache.axis2.client.ServiceClient;
import org.apache.axis2.transport.http.HttpTransportProperties;
import org.junit.Test;

import dorvetix.util.MD5;
import dorvetix.util.UserAccount;

/**
 * Holds no assertions: each test passes unless an exception other than AxisFault escapes, so the
 * printed response text is what a maintainer checks by hand.
 */
public class TestUser {
	
	/**
	 * HTTP Basic user name read only by testgetUserAccount; the other tests attach no HTTP
	 * credentials and rely on the apiName and apiPassword elements in the payload alone.
	 */
	private String usr="tmweb";
	/**
	 * HTTP Basic password paired with usr; like usr it reaches the server only through the
	 * Authenticator built in testgetUserAccount.
	 */
	private String pwd="123456";
	
	@Test
	public void testgetUserAccount() {
		// Each test builds its own endpoint, so changing host, port or service path means editing
		// every test.
		EndpointReference point = new EndpointReference("http://localhost:8080/tmweb/services/TM_User");

		Options o = new Options();
		o.setTo(point);
		// The action string and the payload element name below are the same operation name, so
		// when an operation is renamed both must change together or the request names two
		// different operations.
		o.setAction("urn:getUserAccount");
		
		// Declared outside the try but used only inside it; nothing reads it after the catch.
		ServiceClient client= null;
		try {
			// Uses the Authenticator from the HttpClient 4 transport implementation, so these
			// properties take effect only when that transport handles the request.
			org.apache.axis2.transport.http.impl.httpclient4.HttpTransportPropertiesImpl.Authenticator authenticator=new org.apache.axis2.transport.http.impl.httpclient4.HttpTransportPropertiesImpl.Authenticator(); 
			List<String> auth=new ArrayList<String>();
			// Limits the offered schemes to Basic, so the transport does not try NTLM or Digest
			// with these credentials.
			auth.add("Basic");
			authenticator.setAuthSchemes(auth); 
			authenticator.setUsername(usr); 
			authenticator.setPassword(pwd); 
			// Preemptive mode sends the Authorization header on the first request instead of
			// waiting for a 401 challenge, which saves a round trip and suits a server that
			// expects the header without challenging first.
			authenticator.setPreemptiveAuthentication(true); 
			// The literal key is the property name the Axis2 HTTP transport reads its
			// Authenticator from; it must be set on these Options before they are handed to the
			// client at the next step, or the request goes out without credentials.
			o.setProperty("_NTLM_DIGEST_BASIC_AUTHENTICATION_", authenticator);
			
			// The no-argument constructor gives the client its own default configuration;
			// setOptions has to run before sendReceive, since the endpoint and action exist only
			// in the Options.
			client = new ServiceClient();
			client.setOptions(o);
			OMFactory fac = OMAbstractFactory.getOMFactory();
			// The empty prefix makes this the default namespace of the payload, and every child
			// element below reuses the same object, so operation and arguments all share one
			// namespace URI; the response lookup uses that same URI to find return.
			OMNamespace ona = fac.createOMNamespace(
					"http://user.webservice.dorvetix", "");
			// The root payload element carries the operation name; its children become the
			// operation's named arguments.
			OMElement method = fac.createOMElement("getUserAccount", ona);
			
			OMElement userName = fac.createOMElement("userName", ona);
			OMElement domain = fac.createOMElement("domain", ona);
			OMElement resultType = fac.createOMElement("resultType", ona);
			OMElement apiName = fac.createOMElement("apiName", ona);
			OMElement apiPassword = fac.createOMElement("apiPassword", ona);
			
			// Unlike most tests this one asks for resultType xml, so the printed return text is an
			// XML document rather than a JSON string.
			userName.setText("test.user");
			domain.setText("root");
			resultType.setText("xml");
			apiName.setText("admin");
			apiPassword.setText("123456");
			
			// Children are added in a fixed pattern used throughout the class: apiName and
			// apiPassword first, then the operation's own arguments, then resultType last.
			method.addChild(apiName);
			method.addChild(apiPassword);
			method.addChild(userName);
			method.addChild(domain);
			method.addChild(resultType);
			
			// build() completes any deferred parsing of the element tree before it is serialized;
			// elements made by the factory have nothing pending, so here it only makes the tree
			// complete before sending.
			method.build();
			// sendReceive blocks until the reply arrives and returns the first element of the
			// response body; getFirstChildWithName matches namespace and local name together, so a
			// return element in any other namespace is not found and a null result makes getText
			// throw a NullPointerException, which the catch below does not handle.
			System.out.println(client.sendReceive(method).getFirstChildWithName(new QName("http://user.webservice.dorvetix","return")).getText());
		} catch (AxisFault e) {
			e.printStackTrace();
		}	
	}
	
	@Test
	public void testgetUserAccountbyAlias() {
		EndpointReference point = new EndpointReference("http://localhost:8080/tmweb/services/TM_User");

		Options o = new Options();
		o.setTo(point);
		o.setAction("urn:getUserAccountbyAlias");
		
		ServiceClient client= null;
		try {
			client = new ServiceClient();
			client.setOptions(o);
			OMFactory fac = OMAbstractFactory.getOMFactory();
			OMNamespace ona = fac.createOMNamespace(
					"http://user.webservice.dorvetix", "");
			OMElement method = fac.createOMElement("getUserAccountbyAlias", ona);
			
			OMElement aliasName = fac.createOMElement("aliasName", ona);
			OMElement resultType = fac.createOMElement("resultType", ona);
			OMElement apiName = fac.createOMElement("apiName", ona);
			OMElement apiPassword = fac.createOMElement("apiPassword", ona);
			
			// The alias is a full address in one element, so there is no separate domain argument
			// for this operation.
			aliasName.setText("alias1@mail.example");
			// Asks for JSON, so the printed return text is a JSON string instead of the XML the
			// first test receives.
			resultType.setText("json");
			apiName.setText("admin");
			apiPassword.setText("123456");
			
			method.addChild(apiName);
			method.addChild(apiPassword);
			method.addChild(aliasName);
			method.addChild(resultType);
			
			// Built and sent exactly as in the other tests; the only differences are the action,
			// root element name and argument set.
			method.build();
			System.out.println(client.sendReceive(method).getFirstChildWithName(new QName("http://user.webservice.dorvetix","return")).getText());
		} catch (AxisFault e) {
			e.printStackTrace();
		}	
	}
	
	@Test
	public void testgetUserAccountList() {
		EndpointReference point = new EndpointReference("http://localhost:8080/tmweb/services/TM_User");

		Options o = new Options();
		o.setTo(point);
		o.setAction("urn:getUserAccountList");
		
		ServiceClient client= null;
		try {
			client = new ServiceClient();
			client.setOptions(o);
			OMFactory fac = OMAbstractFactory.getOMFactory();
			OMNamespace ona = fac.createOMNamespace(
					"http://user.webservice.dorvetix", "");
			OMElement method = fac.createOMElement("getUserAccountList", ona);
			
			OMElement domain = fac.createOMElement("domain", ona);
			OMElement resultType = fac.createOMElement("resultType", ona);
			OMElement apiName = fac.createOMElement("apiName", ona);
			OMElement apiPassword = fac.createOMElement("apiPassword", ona);
			
			// The domain root is also the one testgetUserAccount and testGetUserOrgList query, so
			// the account test.user used there is expected to appear in this list.
			domain.setText("root");
			resultType.setText("json");
			apiName.setText("admin");
			apiPassword.setText("123456");
			
			method.addChild(apiName);
			method.addChild(apiPassword);
			method.addChild(domain);
			method.addChild(resultType);
			
			method.build();
			// The whole list comes back as the text of a single return element and is printed
			// without parsing.
			System.out.println(client.sendReceive(method).getFirstChildWithName(new QName("http://user.webservice.dorvetix","return")).getText());
		} catch (AxisFault e) {
			e.printStackTrace();
		}	
	}
	
	@Test
	public void testcreateUserAccount() {
		EndpointReference point = new EndpointReference("http://localhost:8080/tmweb/services/TM_User");
		Options o = new Options();
		o.setTo(point);
		o.setAction("urn:createUserAccount");
		ServiceClient client= null;
		try {
			client = new ServiceClient();
			client.setOptions(o);
			OMFactory fac = OMAbstractFactory.getOMFactory();
			OMNamespace ona = fac.createOMNamespace("http://user.webservice.dorvetix", "");
			OMElement method = fac.createOMElement("createUserAccount", ona);
			
			// Sixty-seven property elements are created here, and all of them are added to the
			// payload further down even though only a few get text, so the request always carries
			// every property, empty or not.
			OMElement userName = fac.createOMElement("userName", ona);
			OMElement password = fac.createOMElement("password", ona);
			OMElement usertype = fac.createOMElement("usertype", ona);
			OMElement domain = fac.createOMElement("domain", ona);
			OMElement firstName = fac.createOMElement("firstName", ona);
			OMElement lastName = fac.createOMElement("lastName", ona);
			OMElement organization = fac.createOMElement("organization", ona);
			OMElement department = fac.createOMElement("department", ona);
			OMElement address = fac.createOMElement("address", ona);
			OMElement city = fac.createOMElement("city", ona);
			OMElement postalcode = fac.createOMElement("postalcode", ona);
			OMElement position = fac.createOMElement("position", ona);
			OMElement fax = fac.createOMElement("fax", ona);
			OMElement telephone = fac.createOMElement("telephone", ona);
			OMElement stateProvince = fac.createOMElement("stateProvince", ona);
			OMElement country = fac.createOMElement("country", ona);
			OMElement secEmail = fac.createOMElement("secEmail", ona);
			OMElement Sortno = fac.createOMElement("Sortno", ona);
			OMElement mobile = fac.createOMElement("mobile", ona);
			OMElement items = fac.createOMElement("items", ona);
			OMElement enable = fac.createOMElement("enable", ona);
			OMElement enableSmtp = fac.createOMElement("enableSmtp", ona);
			OMElement enablePop3 = fac.createOMElement("enablePop3", ona);
			OMElement enableSms = fac.createOMElement("enableSms", ona);
			OMElement enableImap4 = fac.createOMElement("enableImap4", ona);
			OMElement enableWebaccess = fac.createOMElement("enableWebaccess", ona);
			OMElement enableLocaldomain = fac.createOMElement("enableLocaldomain", ona);
			OMElement maxMailboxSize = fac.createOMElement("maxMailboxSize", ona);
			OMElement maxMailboxMsgs = fac.createOMElement("maxMailboxMsgs", ona);
			OMElement enableMms = fac.createOMElement("enableMms", ona);
			OMElement enableXmpp = fac.createOMElement("enableXmpp", ona);
			OMElement enableRcptLocaldomain = fac.createOMElement("enableRcptLocaldomain", ona);
			OMElement disablePop3Delete = fac.createOMElement("disablePop3Delete", ona);
			OMElement saveClientSentmail = fac.createOMElement("saveClientSentmail", ona);
			OMElement alias = fac.createOMElement("alias", ona);
			OMElement expiredtime = fac.createOMElement("expiredtime", ona);
			OMElement fmEnable = fac.createOMElement("fmEnable", ona);
			OMElement fmSize = fac.createOMElement("fmSize", ona);
			OMElement fmUploadSize = fac.createOMElement("fmUploadSize", ona);
			OMElement wmViewsrc = fac.createOMElement("wmViewsrc", ona);
			OMElement sendmailFreq = fac.createOMElement("sendmailFreq", ona);
			OMElement sendsmsFreq = fac.createOMElement("sendsmsFreq", ona);
			OMElement maxsendmailSize = fac.createOMElement("maxsendmailSize", ona);
			OMElement wmMaxAttachmentSize = fac.createOMElement("wmMaxAttachmentSize", ona);
			OMElement defaultLanguage = fac.createOMElement("defaultLanguage", ona);
			OMElement disableChangepwd = fac.createOMElement("disableChangepwd", ona);
			OMElement disableProfile = fac.createOMElement("disableProfile", ona);
			OMElement disablePop3agent = fac.createOMElement("disablePop3agent", ona);
			OMElement disableAutoforward = fac.createOMElement("disableAutoforward", ona);
			OMElement disableAutoreply = fac.createOMElement("disableAutoreply", ona);
			OMElement disablePublicaddressbook = fac.createOMElement("disablePublicaddressbook", ona);
			OMElement disablePersonaladdressbook = fac.createOMElement("disablePersonaladdressbook", ona);
			OMElement disableNote = fac.createOMElement("disableNote", ona);
			OMElement disableWebmailDelete = fac.createOMElement("disableWebmailDelete", ona);
			OMElement defaultSavedraft = fac.createOMElement("defaultSavedraft", ona);
			OMElement pop3ForceDelete = fac.createOMElement("pop3ForceDelete", ona);
			OMElement cleanMailInterval = fac.createOMElement("cleanMailInterval", ona);
			OMElement cleanMailIntervalSend = fac.createOMElement("cleanMailIntervalSend", ona);
			OMElement DN = fac.createOMElement("DN", ona);
			OMElement OU = fac.createOMElement("OU", ona);
			OMElement withdrawFlag = fac.createOMElement("withdrawFlag", ona);
			OMElement disableSendmailBysmtp = fac.createOMElement("disableSendmailBysmtp", ona);
			OMElement onlyPop3Days = fac.createOMElement("onlyPop3Days", ona);
			OMElement disableBulletin = fac.createOMElement("disableBulletin", ona);
			OMElement enableGroupsend = fac.createOMElement("enableGroupsend", ona);
			OMElement lfUploadSize = fac.createOMElement("lfUploadSize", ona);
			OMElement lfExpiredAheadAwokeDays = fac.createOMElement("lfExpiredAheadAwokeDays", ona);
		
			
			// These three call elements are made after the property elements but are added around
			// them: the credentials first and resultType after the last property.
			OMElement resultType = fac.createOMElement("resultType", ona);
			OMElement apiName = fac.createOMElement("apiName", ona);
			OMElement apiPassword = fac.createOMElement("apiPassword", ona);
	
			// The user name is digits only but travels as element text like every other value;
			// nothing is parsed on the client side.
			userName.setText("8888");
 			// The plain-text password passes through MD5.getHashString and gets the {md5} tag in
 			// front, so the server receives the tagged result and not the plain text;
 			// testChangeUserPassword, by contrast, sends its new password untagged.
 			password.setText("{md5}"+MD5.getHashString("123456"));
 			// The user type comes from a UserAccount constant, so the sent value follows whatever
 			// that constant holds instead of a literal written here.
 			usertype.setText(UserAccount.usertype_USER);
 			domain.setText("root");
 			firstName.setText("first");
 			lastName.setText("last");
 			
 			// Booleans are sent as the text true; the remaining enable and disable flags go out as
 			// empty elements.
 			enable.setText("true");
 			resultType.setText("json");
 			apiName.setText("admin");
 			apiPassword.setText("123456");
 			
 			
			// The resulting payload has 70 children: the two credentials, the 67 property elements
			// in creation order and resultType. Adding a property means creating the element,
			// optionally setting its text and adding it here, or it never reaches the server.
			method.addChild(apiName);
			method.addChild(apiPassword);
			method.addChild(userName);
			method.addChild(password);
			method.addChild(usertype);
			method.addChild(domain);
			method.addChild(firstName);
			method.addChild(lastName);
			method.addChild(organization);
			method.addChild(department);
			method.addChild(address);
			method.addChild(city);
			method.addChild(postalcode);
			method.addChild(position);
			method.addChild(fax);
			method.addChild(telephone);
			method.addChild(stateProvince);
			method.addChild(country);
			method.addChild(secEmail);
			method.addChild(Sortno);
			method.addChild(mobile);
			method.addChild(items);
			method.addChild(enable);
			method.addChild(enableSmtp);
			method.addChild(enablePop3);
			method.addChild(enableSms);
			method.addChild(enableImap4);
			method.addChild(enableWebaccess);
			method.addChild(enableLocaldomain);
			method.addChild(maxMailboxSize);
			method.addChild(maxMailboxMsgs);
			method.addChild(enableMms);
			method.addChild(enableXmpp);
			method.addChild(enableRcptLocaldomain);
			method.addChild(disablePop3Delete);
			method.addChild(saveClientSentmail);
			method.addChild(alias);
			method.addChild(expiredtime);
			method.addChild(fmEnable);
			method.addChild(fmSize);
			method.addChild(fmUploadSize);
			method.addChild(wmViewsrc);
			method.addChild(sendmailFreq);
			method.addChild(sendsmsFreq);
			method.addChild(maxsendmailSize);
			method.addChild(wmMaxAttachmentSize);
			method.addChild(defaultLanguage);
			method.addChild(disableChangepwd);
			method.addChild(disableProfile);
			method.addChild(disablePop3agent);
			method.addChild(disableAutoforward);
			method.addChild(disableAutoreply);
			method.addChild(disablePublicaddressbook);
			method.addChild(disablePersonaladdressbook);
			method.addChild(disableNote);
			method.addChild(disableWebmailDelete);
			method.addChild(defaultSavedraft);
			method.addChild(pop3ForceDelete);
			method.addChild(cleanMailInterval);
			method.addChild(cleanMailIntervalSend);
			method.addChild(DN);
			method.addChild(OU);
			method.addChild(withdrawFlag);
			method.addChild(disableSendmailBysmtp);
			method.addChild(onlyPop3Days);
			method.addChild(disableBulletin);
			method.addChild(enableGroupsend);
			method.addChild(lfUploadSize);
			method.addChild(lfExpiredAheadAwokeDays);
			// resultType stays the last child here as in every other test, even with the long
			// property list in between.
			method.addChild(resultType);
 			
			method.build();
			// The reply to a create is printed like any query result; nothing inspects it to
			// confirm the account now exists.
			System.out.println(client.sendReceive(method).getFirstChildWithName(new QName("http://user.webservice.dorvetix", "return")).getText());
		} catch (AxisFault e) {
			e.printStackTrace();
		}
	}
	
	@Test
	public void testDeleteUserAccount() {
		EndpointReference point = new EndpointReference("http://localhost:8080/tmweb/services/TM_User");
		Options o = new Options();
		o.setTo(point);
		o.setAction("urn:deleteUserAccount");
		ServiceClient client= null;
		try {
			client = new ServiceClient();
			client.setOptions(o);
			OMFactory fac = OMAbstractFactory.getOMFactory();
			OMNamespace ona = fac.createOMNamespace("http://user.webservice.dorvetix", "");
			OMElement method = fac.createOMElement("deleteUserAccount", ona);
			
			OMElement userName = fac.createOMElement("userName", ona);
			OMElement domain = fac.createOMElement("domain", ona);
			
			OMElement resultType = fac.createOMElement("resultType", ona);
			OMElement apiName = fac.createOMElement("apiName", ona);
			OMElement apiPassword = fac.createOMElement("apiPassword", ona);
			
			// Whether the delete succeeds depends on an account with this name already existing in
			// root when the test runs.
			userName.setText("abcdefg");
 			domain.setText("root");
 			resultType.setText("json");
 			apiName.setText("admin");
 			apiPassword.setText("123456");
 			
			// The delete takes the same two identifying arguments as the lookup by name, in the
			// same order after the credentials.
			method.addChild(apiName);
			method.addChild(apiPassword);
			method.addChild(userName);
			method.addChild(domain);
			method.addChild(resultType);
			
			method.build();
			System.out.println(client.sendReceive(method).getFirstChildWithName(new QName("http://user.webservice.dorvetix", "return")).getText());
		} catch (AxisFault e) {
			e.printStackTrace();
		}
	}
	
	@Test
	public void testAddUserGroupMember() {
		EndpointReference point = new EndpointReference("http://localhost:8080/tmweb/services/TM_User");
		Options o = new Options();
		o.setTo(point);
		o.setAction("urn:addUserGroupMember");
		ServiceClient client= null;
		try {
			client = new ServiceClient();
			client.setOptions(o);
			OMFactory fac = OMAbstractFactory.getOMFactory();
			OMNamespace ona = fac.createOMNamespace("http://user.webservice.dorvetix", "");
			OMElement method = fac.createOMElement("addUserGroupMember", ona);
			
			// The group is identified by name and domain together, the same way accounts are
			// identified elsewhere in this class.
			OMElement groupName = fac.createOMElement("groupName", ona);
			OMElement groupDomain = fac.createOMElement("groupDomain", ona);
			OMElement userGroupMember = fac.createOMElement("userGroupMember", ona);
			
			OMElement resultType = fac.createOMElement("resultType", ona);
			OMElement apiName = fac.createOMElement("apiName", ona);
			OMElement apiPassword = fac.createOMElement("apiPassword", ona);
			
			groupName.setText("test1");
 			groupDomain.setText("mail.example");
 			// The member is given as a full address, while the owning account is split into
 			// groupName and groupDomain elements.
 			userGroupMember.setText("abc@mail.example");
 			resultType.setText("json");
 			apiName.setText("admin");
 			apiPassword.setText("123456");
 			
			// The member element follows the two group elements so the arguments run from the
			// group to its new member.
			method.addChild(apiName);
			method.addChild(apiPassword);
			method.addChild(groupName);
			method.addChild(groupDomain);
			method.addChild(userGroupMember);
			method.addChild(resultType);
			
			method.build();
			// Running this twice in a row may yield a different reply the second time, since the
			// member was already added by the first run.
			System.out.println(client.sendReceive(method).getFirstChildWithName(new QName("http://user.webservice.dorvetix", "return")).getText());
		} catch (AxisFault e) {
			e.printStackTrace();
		}
	}
	
	
	@Test
	public void testDelUserGroupMember() {
		EndpointReference point = new EndpointReference("http://localhost:8080/tmweb/services/TM_User");
		Options o = new Options();
		o.setTo(point);
		o.setAction("urn:delUserGroupMember");
		ServiceClient client= null;
		try {
			client = new ServiceClient();
			client.setOptions(o);
			OMFactory fac = OMAbstractFactory.getOMFactory();
			OMNamespace ona = fac.createOMNamespace("http://user.webservice.dorvetix", "");
			OMElement method = fac.createOMElement("delUserGroupMember", ona);
			
			OMElement groupName = fac.createOMElement("groupName", ona);
			OMElement groupDomain = fac.createOMElement("groupDomain", ona);
			OMElement userGroupMember = fac.createOMElement("userGroupMember", ona);
			
			OMElement resultType = fac.createOMElement("resultType", ona);
			OMElement apiName = fac.createOMElement("apiName", ona);
			OMElement apiPassword = fac.createOMElement("apiPassword", ona);
			
			groupName.setText("test1");
 			groupDomain.setText("mail.example");
 			// The member must match the address used when it was added for the removal to find it.
 			userGroupMember.setText("abc@mail.example");
 			resultType.setText("json");
 			apiName.setText("admin");
 			apiPassword.setText("123456");
 			
			method.addChild(apiName);
			method.addChild(apiPassword);
			method.addChild(groupName);
			method.addChild(groupDomain);
			method.addChild(userGroupMember);
			method.addChild(resultType);
			
			// As with the add, the reply is only printed, so a failed removal is visible only in
			// the printed text.
			method.build();
			System.out.println(client.sendReceive(method).getFirstChildWithName(new QName("http://user.webservice.dorvetix", "return")).getText());
		} catch (AxisFault e) {
			e.printStackTrace();
		}
	}
	
	@Test
	public void testGetUserGroupMember() {
		EndpointReference point = new EndpointReference("http://localhost:8080/tmweb/services/TM_User");
		Options o = new Options();
		o.setTo(point);
		o.setAction("urn:getUserGroupMember");
		ServiceClient client= null;
		try {
			client = new ServiceClient();
			client.setOptions(o);
			OMFactory fac = OMAbstractFactory.getOMFactory();
			OMNamespace ona = fac.createOMNamespace("http://user.webservice.dorvetix", "");
			OMElement method = fac.createOMElement("getUserGroupMember", ona);
			
			OMElement groupName = fac.createOMElement("groupName", ona);
			OMElement groupDomain = fac.createOMElement("groupDomain", ona);
			
			OMElement resultType = fac.createOMElement("resultType", ona);
			OMElement apiName = fac.createOMElement("apiName", ona);
			OMElement apiPassword = fac.createOMElement("apiPassword", ona);
			
			// Same group name and domain as the add and delete tests; change all three together to
			// test another group.
			groupName.setText("test1");
 			groupDomain.setText("mail.example");
 			resultType.setText("json");
 			apiName.setText("admin");
 			apiPassword.setText("123456");
 			
			method.addChild(apiName);
			method.addChild(apiPassword);
			method.addChild(groupName);
			method.addChild(groupDomain);
			method.addChild(resultType);
			
			method.build();
			// The member list comes back as one text value in the chosen resultType, here JSON.
			System.out.println(client.sendReceive(method).getFirstChildWithName(new QName("http://user.webservice.dorvetix", "return")).getText());
		} catch (AxisFault e) {
			e.printStackTrace();
		}
	}
	
	@Test
	public void testChangeUserPassword() {
		EndpointReference point = new EndpointReference("http://localhost:8080/tmweb/services/TM_User");
		Options o = new Options();
		o.setTo(point);
		o.setAction("urn:changeUserPassword");
		ServiceClient client= null;
		try {
			client = new ServiceClient();
			client.setOptions(o);
			OMFactory fac = OMAbstractFactory.getOMFactory();
			OMNamespace ona = fac.createOMNamespace("http://user.webservice.dorvetix", "");
			OMElement method = fac.createOMElement("changeUserPassword", ona);
			
			OMElement userName = fac.createOMElement("userName", ona);
			OMElement domain = fac.createOMElement("domain", ona);
			OMElement password = fac.createOMElement("password", ona);
			
			OMElement resultType = fac.createOMElement("resultType", ona);
			OMElement apiName = fac.createOMElement("apiName", ona);
			OMElement apiPassword = fac.createOMElement("apiPassword", ona);
			
			userName.setText("abc");
 			domain.setText("mail.example");
 			// The new password travels as plain element text, without the {md5} tag and
 			// MD5.getHashString step used when creating an account.
 			password.setText("147258");
 			resultType.setText("json");
 			apiName.setText("admin");
 			apiPassword.setText("123456");
 			
			method.addChild(apiName);
			method.addChild(apiPassword);
			method.addChild(userName);
			method.addChild(domain);
			// password comes after the account identifiers, mirroring testAuth, which sends the
			// same three arguments in the same order.
			method.addChild(password);
			method.addChild(resultType);
			
			method.build();
			System.out.println(client.sendReceive(method).getFirstChildWithName(new QName("http://user.webservice.dorvetix", "return")).getText());
		} catch (AxisFault e) {
			e.printStackTrace();
		}
	}
	
	@Test
	public void testGetUserOrgList() {
		EndpointReference point = new EndpointReference("http://localhost:8080/tmweb/services/TM_User");
		Options o = new Options();
		o.setTo(point);
		o.setAction("urn:getUserOrgList");
		ServiceClient client= null;
		try {
			client = new ServiceClient();
			client.setOptions(o);
			OMFactory fac = OMAbstractFactory.getOMFactory();
			OMNamespace ona = fac.createOMNamespace("http://user.webservice.dorvetix", "");
			OMElement method = fac.createOMElement("getUserOrgList", ona);
			
			OMElement userName = fac.createOMElement("userName", ona);
			OMElement domain = fac.createOMElement("domain", ona);
			
			OMElement resultType = fac.createOMElement("resultType", ona);
			OMElement apiName = fac.createOMElement("apiName", ona);
			OMElement apiPassword = fac.createOMElement("apiPassword", ona);
			
			userName.setText("test.user");
 			domain.setText("root");
 			resultType.setText("json");
 			apiName.setText("admin");
 			apiPassword.setText("123456");
 			
			method.addChild(apiName);
			method.addChild(apiPassword);
			method.addChild(userName);
			method.addChild(domain);
			method.addChild(resultType);
			
			method.build();
			// The organization list returns in JSON as the text of return; it changes after the
			// setUserOrganization tests, although those target a different account.
			System.out.println(client.sendReceive(method).getFirstChildWithName(new QName("http://user.webservice.dorvetix", "return")).getText());
		} catch (AxisFault e) {
			e.printStackTrace();
		}
	}
	
	@Test
	public void testGetUserPassword() {
		EndpointReference point = new EndpointReference("http://localhost:8080/tmweb/services/TM_User");
		Options o = new Options();
		o.setTo(point);
		o.setAction("urn:getUserPassword");
		ServiceClient client= null;
		try {
			client = new ServiceClient();
			client.setOptions(o);
			OMFactory fac = OMAbstractFactory.getOMFactory();
			OMNamespace ona = fac.createOMNamespace("http://user.webservice.dorvetix", "");
			OMElement method = fac.createOMElement("getUserPassword", ona);
			
			OMElement userName = fac.createOMElement("userName", ona);
			OMElement domain = fac.createOMElement("domain", ona);
			
			OMElement resultType = fac.createOMElement("resultType", ona);
			OMElement apiName = fac.createOMElement("apiName", ona);
			OMElement apiPassword = fac.createOMElement("apiPassword", ona);
			
			userName.setText("abc");
 			domain.setText("mail.example");
 			resultType.setText("json");
 			apiName.setText("admin");
 			apiPassword.setText("123456");
 			
			method.addChild(apiName);
			method.addChild(apiPassword);
			method.addChild(userName);
			method.addChild(domain);
			method.addChild(resultType);
			// Here build() sits directly after the last addChild; it still runs before
			// sendReceive, which is the order that matters.
			method.build();
			
			// What comes back depends on how the service stores passwords, given that
			// testChangeUserPassword sends the new one untagged.
			System.out.println(client.sendReceive(method).getFirstChildWithName(new QName("http://user.webservice.dorvetix", "return")).getText());
		} catch (AxisFault e) {
			e.printStackTrace();
		}
	}
	
	@Test
	public void testGetUserNewMsgNum() {
		EndpointReference point = new EndpointReference("http://localhost:8080/tmweb/services/TM_User");
		Options o = new Options();
		o.setTo(point);
		o.setAction("urn:getUserNewMsgNum");
		ServiceClient client= null;
		try {
			client = new ServiceClient();
			client.setOptions(o);
			OMFactory fac = OMAbstractFactory.getOMFactory();
			OMNamespace ona = fac.createOMNamespace("http://user.webservice.dorvetix", "");
			OMElement method = fac.createOMElement("getUserNewMsgNum", ona);
			
			OMElement userName = fac.createOMElement("userName", ona);
			OMElement domain = fac.createOMElement("domain", ona);
			OMElement mbtype = fac.createOMElement("mbtype", ona);
			
			OMElement resultType = fac.createOMElement("resultType", ona);
			OMElement apiName = fac.createOMElement("apiName", ona);
			OMElement apiPassword = fac.createOMElement("apiPassword", ona);
			
			userName.setText("abc");
 			domain.setText("mail.example");
 			// mbtype carries the literal new; the set of values the service accepts for it is
 			// defined on the server side.
 			mbtype.setText("new");	
 			resultType.setText("json");
 			apiName.setText("admin");
 			apiPassword.setText("123456");
 			
			method.addChild(apiName);
			method.addChild(apiPassword);
			method.addChild(userName);
			method.addChild(domain);
			// mbtype is placed after the account identifiers and before resultType, following the
			// argument order of the other tests.
			method.addChild(mbtype);
			method.addChild(resultType);
			method.build();
			
			System.out.println(client.sendReceive(method).getFirstChildWithName(new QName("http://user.webservice.dorvetix", "return")).getText());
		} catch (AxisFault e) {
			e.printStackTrace();
		}
	}
	
	
	
	@Test
	public void testAuth() {
		EndpointReference point = new EndpointReference("http://localhost:8080/tmweb/services/TM_User");
		Options o = new Options();
		o.setTo(point);
		o.setAction("urn:auth");
		ServiceClient client= null;
		try {
			client = new ServiceClient();
			client.setOptions(o);
			OMFactory fac = OMAbstractFactory.getOMFactory();
			OMNamespace ona = fac.createOMNamespace("http://user.webservice.dorvetix", "");
			OMElement method = fac.createOMElement("auth", ona);
			
			OMElement userName = fac.createOMElement("userName", ona);
			OMElement domain = fac.createOMElement("domain", ona);
			OMElement password = fac.createOMElement("password", ona);
			
			OMElement resultType = fac.createOMElement("resultType", ona);
			OMElement apiName = fac.createOMElement("apiName", ona);
			OMElement apiPassword = fac.createOMElement("apiPassword", ona);
			
			userName.setText("abc");
 			domain.setText("mail.example");
 			// Must equal the value sent by testChangeUserPassword; if one changes, the other must
 			// change with it for authentication to be expected to succeed.
 			password.setText("147258");
 			resultType.setText("json");
 			apiName.setText("admin");
 			apiPassword.setText("123456");
 			
			method.addChild(apiName);
			method.addChild(apiPassword);
			method.addChild(userName);
			method.addChild(domain);
			// The three arguments have the same names and order as in testChangeUserPassword, so
			// the two payloads differ only in the root element name and action.
			method.addChild(password);
			method.addChild(resultType);
			method.build();
			
			System.out.println(client.sendReceive(method).getFirstChildWithName(new QName("http://user.webservice.dorvetix", "return")).getText());
		} catch (AxisFault e) {
			e.printStackTrace();
		}
	}
	
	@Test
	public void testSetUserOrganization() {
		EndpointReference point = new EndpointReference("http://localhost:8080/tmweb/services/TM_User");
		Options o = new Options();
		o.setTo(point);
		o.setAction("urn:setUserOrganization");
		ServiceClient client= null;
		try {
			client = new ServiceClient();
			client.setOptions(o);
			OMFactory fac = OMAbstractFactory.getOMFactory();
			OMNamespace ona = fac.createOMNamespace("http://user.webservice.dorvetix", "");
			OMElement method = fac.createOMElement("setUserOrganization", ona);
			
			OMElement userName = fac.createOMElement("userName", ona);
			OMElement domain = fac.createOMElement("domain", ona);
			// type, org_identify, sortno and clearUserOrg are the organization arguments; like
			// every value in this class they are sent as text.
			OMElement type = fac.createOMElement("type", ona);
			OMElement org_identify = fac.createOMElement("org_identify", ona);
			OMElement sortno = fac.createOMElement("sortno", ona);
			OMElement clearUserOrg = fac.createOMElement("clearUserOrg", ona);
			
			OMElement resultType = fac.createOMElement("resultType", ona);
			OMElement apiName = fac.createOMElement("apiName", ona);
			OMElement apiPassword = fac.createOMElement("apiPassword", ona);
			
			userName.setText("abc");
 			domain.setText("mail.example");
 			type.setText("1");
 			org_identify.setText("xsh");
 			// sortno is a number written as text; any parsing or range check happens on the
 			// server.
 			sortno.setText("12");
 			// clearUserOrg is the boolean false sent as text, following the same convention as
 			// enable in testcreateUserAccount.
 			clearUserOrg.setText("false");
 			resultType.setText("json");
 			apiName.setText("admin");
 			apiPassword.setText("123456");
 			
			method.addChild(apiName);
			method.addChild(apiPassword);
			method.addChild(userName);
			method.addChild(domain);
			method.addChild(type);
			method.addChild(org_identify);
			// sortno and clearUserOrg follow org_identify; they are the two arguments the reset
			// operations do not take.
			method.addChild(sortno);
			method.addChild(clearUserOrg);
			method.addChild(resultType);
			
			method.build();
			System.out.println(client.sendReceive(method).getFirstChildWithName(new QName("http://user.webservice.dorvetix", "return")).getText());
		} catch (AxisFault e) {
			e.printStackTrace();
		}
	}
	
	@Test
	public void testReSetUserOrganization() {
		EndpointReference point = new EndpointReference("http://localhost:8080/tmweb/services/TM_User");
		Options o = new Options();
		o.setTo(point);
		o.setAction("urn:reSetUserOrganization");
		ServiceClient client= null;
		try {
			client = new ServiceClient();
			client.setOptions(o);
			OMFactory fac = OMAbstractFactory.getOMFactory();
			OMNamespace ona = fac.createOMNamespace("http://user.webservice.dorvetix", "");
			OMElement method = fac.createOMElement("reSetUserOrganization", ona);
			
			OMElement userName = fac.createOMElement("userName", ona);
			OMElement domain = fac.createOMElement("domain", ona);
			OMElement type = fac.createOMElement("type", ona);
			OMElement org_identify = fac.createOMElement("org_identify", ona);
			
			OMElement resultType = fac.createOMElement("resultType", ona);
			OMElement apiName = fac.createOMElement("apiName", ona);
			OMElement apiPassword = fac.createOMElement("apiPassword", ona);
			
			userName.setText("abc");
 			domain.setText("mail.example");
 			type.setText("1");
 			// Uses the same org_identify as the set test, so both tests refer to the same
 			// organization.
 			org_identify.setText("xsh");
 			resultType.setText("json");
 			apiName.setText("admin");
 			apiPassword.setText("123456");
 			
			method.addChild(apiName);
			method.addChild(apiPassword);
			method.addChild(userName);
			method.addChild(domain);
			method.addChild(type);
			method.addChild(org_identify);
			method.addChild(resultType);
			
			method.build();
			System.out.println(client.sendReceive(method).getFirstChildWithName(new QName("http://user.webservice.dorvetix", "return")).getText());
		} catch (AxisFault e) {
			e.printStackTrace();
		}
	}
	
	@Test
	public void testReSetAllUserOrganization() {
		EndpointReference point = new EndpointReference("http://localhost:8080/tmweb/services/TM_User");
		Options o = new Options();
		o.setTo(point);
		o.setAction("urn:reSetAllUserOrganization");
		ServiceClient client= null;
		try {
			client = new ServiceClient();
			client.setOptions(o);
			OMFactory fac = OMAbstractFactory.getOMFactory();
			OMNamespace ona = fac.createOMNamespace("http://user.webservice.dorvetix", "");
			OMElement method = fac.createOMElement("reSetAllUserOrganization", ona);
			
			OMElement userName = fac.createOMElement("userName", ona);
			OMElement domain = fac.createOMElement("domain", ona);
			OMElement type = fac.createOMElement("type", ona);
			OMElement org_identify = fac.createOMElement("org_identify", ona);
			
			OMElement resultType = fac.createOMElement("resultType", ona);
			OMElement apiName = fac.createOMElement("apiName", ona);
			OMElement apiPassword = fac.createOMElement("apiPassword", ona);
			
			userName.setText("abc");
 			domain.setText("mail.example");
 			type.setText("1");
 			// This org_identify differs from the one in the set and reset tests, so this test
 			// refers to another organization than they do.
 			org_identify.setText("zzb");
 			resultType.setText("json");
 			apiName.setText("admin");
 			apiPassword.setText("123456");
 			
			method.addChild(apiName);
			method.addChild(apiPassword);
			method.addChild(userName);
			method.addChild(domain);
			method.addChild(type);
			method.addChild(org_identify);
			method.addChild(resultType);
			
			method.build();
			System.out.println(client.sendReceive(method).getFirstChildWithName(new QName("http://user.webservice.dorvetix", "return")).getText());
		} catch (AxisFault e) {
			e.printStackTrace();
		}
	}
	
	@Test
	public void testChangeUserName() {
		EndpointReference point = new EndpointReference("http://localhost:8080/tmweb/services/TM_User");
		Options o = new Options();
		o.setTo(point);
		o.setAction("urn:changeUserName");
		ServiceClient client= null;
		try {
			client = new ServiceClient();
			client.setOptions(o);
			OMFactory fac = OMAbstractFactory.getOMFactory();
			OMNamespace ona = fac.createOMNamespace("http://user.webservice.dorvetix", "");
			OMElement method = fac.createOMElement("changeUserName", ona);
			
			OMElement userName = fac.createOMElement("userName", ona);
			OMElement domain = fac.createOMElement("domain", ona);
			// newName is the only argument beyond the account identifiers; the old name is taken
			// from userName.
			OMElement newName = fac.createOMElement("newName", ona);
			
			OMElement resultType = fac.createOMElement("resultType", ona);
			OMElement apiName = fac.createOMElement("apiName", ona);
			OMElement apiPassword = fac.createOMElement("apiPassword", ona);
			
			userName.setText("efg");
 			domain.setText("mail.example");
 			newName.setText("efff");
 			resultType.setText("json");
 			apiName.setText("admin");
 			apiPassword.setText("123456");
 			
			method.addChild(apiName);
			method.addChild(apiPassword);
			method.addChild(userName);
			method.addChild(domain);
			method.addChild(newName);
			method.addChild(resultType);
			
			method.build();
			System.out.println(client.sendReceive(method).getFirstChildWithName(new QName("http://user.webservice.dorvetix", "return")).getText());
		} catch (AxisFault e) {
			e.printStackTrace();
		}
	}
	
	@Test
	public void testChangeProfile() {
		EndpointReference point = new EndpointReference("http://localhost:8080/tmweb/services/TM_User");
		Options o = new Options();
		o.setTo(point);
		o.setAction("urn:changeProfile");
		ServiceClient client= null;
		try {
			client = new ServiceClient();
			client.setOptions(o);
			OMFactory fac = OMAbstractFactory.getOMFactory();
			OMNamespace ona = fac.createOMNamespace("http://user.webservice.dorvetix", "");
			OMElement method = fac.createOMElement("changeProfile", ona);
			
			// Property names must match what the changeProfile operation expects; copying names
			// from testcreateUserAccount would send, for example, stateProvince where this
			// operation uses state_province.
			OMElement userName = fac.createOMElement("userName", ona);
			OMElement domain = fac.createOMElement("domain", ona);
			OMElement first_name = fac.createOMElement("first_name", ona);
			OMElement last_name = fac.createOMElement("last_name", ona);
			OMElement organization = fac.createOMElement("organization", ona);
			OMElement department = fac.createOMElement("department", ona);
			OMElement address = fac.createOMElement("address", ona);
			OMElement city = fac.createOMElement("city", ona);
			OMElement postalcode = fac.createOMElement("postalcode", ona);
			OMElement position = fac.createOMElement("position", ona);
			OMElement fax = fac.createOMElement("fax", ona);
			OMElement telephone = fac.createOMElement("telephone", ona);
			OMElement state_province = fac.createOMElement("state_province", ona);
			OMElement country = fac.createOMElement("country", ona);
			OMElement items = fac.createOMElement("items", ona);
			OMElement mobile = fac.createOMElement("mobile", ona);
			OMElement sortno = fac.createOMElement("sortno", ona);
			OMElement sec_email = fac.createOMElement("sec_email", ona);
			OMElement enable = fac.createOMElement("enable", ona);
			OMElement enable_smtp = fac.createOMElement("enable_smtp", ona);
			OMElement enable_pop3 = fac.createOMElement("enable_pop3", ona);
			OMElement enable_imap4 = fac.createOMElement("enable_imap4", ona);
			OMElement enable_xmpp = fac.createOMElement("enable_xmpp", ona);
			OMElement enable_webaccess = fac.createOMElement("enable_webaccess", ona);
			OMElement enable_localdomain = fac.createOMElement("enable_localdomain", ona);
			OMElement enable_rcpt_localdomain = fac.createOMElement("enable_rcpt_localdomain", ona);
			OMElement default_savedraft = fac.createOMElement("default_savedraft", ona);
			OMElement pop3_force_delete = fac.createOMElement("pop3_force_delete", ona);
			// enable_multipop and sendmms_freq below appear only in this operation; the create
			// test has no elements for them.
			OMElement enable_multipop = fac.createOMElement("enable_multipop", ona);
			OMElement clean_mail_interval = fac.createOMElement("clean_mail_interval", ona);
			OMElement clean_mail_interval_send = fac.createOMElement("clean_mail_interval_send", ona);
			OMElement disable_pop3_delete = fac.createOMElement("disable_pop3_delete", ona);
			OMElement save_client_sentmail = fac.createOMElement("save_client_sentmail", ona);
			OMElement enable_sms = fac.createOMElement("enable_sms", ona);
			OMElement enable_mms = fac.createOMElement("enable_mms", ona);
			OMElement alias = fac.createOMElement("alias", ona);
			OMElement expiredtime = fac.createOMElement("expiredtime", ona);
			OMElement max_mailbox_size = fac.createOMElement("max_mailbox_size", ona);
			OMElement max_mailbox_msgs = fac.createOMElement("max_mailbox_msgs", ona);
			OMElement fm_enable = fac.createOMElement("fm_enable", ona);
			OMElement fm_size = fac.createOMElement("fm_size", ona);
			OMElement fm_upload_size = fac.createOMElement("fm_upload_size", ona);
			OMElement wm_viewsrc = fac.createOMElement("wm_viewsrc", ona);
			OMElement sendmail_freq = fac.createOMElement("sendmail_freq", ona);
			OMElement sendsms_freq = fac.createOMElement("sendsms_freq", ona);
			OMElement sendmms_freq = fac.createOMElement("sendmms_freq", ona);
			OMElement max_sendmail_size = fac.createOMElement("max_sendmail_size", ona);
			OMElement wm_max_attachment_size = fac.createOMElement("wm_max_attachment_size", ona);
			OMElement default_language = fac.createOMElement("default_language", ona);
			OMElement disable_changepwd = fac.createOMElement("disable_changepwd", ona);
			OMElement disable_profile = fac.createOMElement("disable_profile", ona);
			OMElement disable_pop3agent = fac.createOMElement("disable_pop3agent", ona);
			OMElement disable_autoforward = fac.createOMElement("disable_autoforward", ona);
			OMElement disable_autoreply = fac.createOMElement("disable_autoreply", ona);
			OMElement disable_publicaddressbook = fac.createOMElement("disable_publicaddressbook", ona);
			OMElement disable_personaladdressbook = fac.createOMElement("disable_personaladdressbook", ona);
			OMElement disable_note = fac.createOMElement("disable_note", ona);
			OMElement disable_webmail_delete = fac.createOMElement("disable_webmail_delete", ona);
			OMElement DN = fac.createOMElement("DN", ona);
			OMElement OU = fac.createOMElement("OU", ona);
			
			OMElement resultType = fac.createOMElement("resultType", ona);
			OMElement apiName = fac.createOMElement("apiName", ona);
			OMElement apiPassword = fac.createOMElement("apiPassword", ona);
			
			userName.setText("abc");
 			domain.setText("mail.example");
 			// first_name and address carry non-ASCII text, so this test also exercises character
 			// encoding of the SOAP payload on its way to the service.
 			first_name.setText("abc君");
 			// Every profile field except userName, domain, first_name and address gets the text -,
 			// and the service decides how a - value is treated for each property.
 			last_name.setText("-");
 			organization.setText("-");
 			department.setText("-");
 			address.setText("广州");
 			city.setText("-");
 			postalcode.setText("-");
 			position.setText("-");
 			fax.setText("-");
 			telephone.setText("-");
 			state_province.setText("-");
 			country.setText("-");
 			items.setText("-");
 			mobile.setText("-");
 			sortno.setText("-");
 			sec_email.setText("-");
 			enable.setText("-");
 			enable_smtp.setText("-");
 			enable_pop3.setText("-");
 			enable_imap4.setText("-");
 			enable_xmpp.setText("-");
 			enable_webaccess.setText("-");
 			enable_localdomain.setText("-");
 			enable_rcpt_localdomain.setText("-");
 			default_savedraft.setText("-");
 			pop3_force_delete.setText("-");
 			enable_multipop.setText("-");
 			clean_mail_interval.setText("-");
 			clean_mail_interval_send.setText("-");
 			disable_pop3_delete.setText("-");
 			save_client_sentmail.setText("-");
 			enable_sms.setText("-");
 			enable_mms.setText("-");
 			alias.setText("-");
 			expiredtime.setText("-");
 			max_mailbox_size.setText("-");
 			max_mailbox_msgs.setText("-");
 			fm_enable.setText("-");
 			fm_size.setText("-");
 			fm_upload_size.setText("-");
 			wm_viewsrc.setText("-");
 			sendmail_freq.setText("-");
 			sendsms_freq.setText("-");
 			sendmms_freq.setText("-");
 			max_sendmail_size.setText("-");
 			wm_max_attachment_size.setText("-");
 			default_language.setText("-");
 			disable_changepwd.setText("-");
 			disable_profile.setText("-");
 			disable_pop3agent.setText("-");
 			disable_autoforward.setText("-");
 			disable_autoreply.setText("-");
 			disable_publicaddressbook.setText("-");
 			disable_personaladdressbook.setText("-");
 			disable_note.setText("-");
 			disable_webmail_delete.setText("-");
 			DN.setText("-");
 			OU.setText("-");
 			resultType.setText("json");
 			apiName.setText("admin");
 			apiPassword.setText("123456");
 			
			// The payload has 63 children: the two credentials, the 60 profile elements in
			// creation order and resultType; each new property needs a create, a setText and an
			// addChild to reach the server.
			method.addChild(apiName);
			method.addChild(apiPassword);
			method.addChild(userName);
			method.addChild(domain);
			method.addChild(first_name);
			method.addChild(last_name);
			method.addChild(organization);
			method.addChild(department);
			method.addChild(address);
			method.addChild(city);
			method.addChild(postalcode);
			method.addChild(position);
			method.addChild(fax);
			method.addChild(telephone);
			method.addChild(state_province);
			method.addChild(country);
			method.addChild(items);
			method.addChild(mobile);
			method.addChild(sortno);
			method.addChild(sec_email);
			method.addChild(enable);
			method.addChild(enable_smtp);
			method.addChild(enable_pop3);
			method.addChild(enable_imap4);
			method.addChild(enable_xmpp);
			method.addChild(enable_webaccess);
			method.addChild(enable_localdomain);
			method.addChild(enable_rcpt_localdomain);
			method.addChild(default_savedraft);
			method.addChild(pop3_force_delete);
			method.addChild(enable_multipop);
			method.addChild(clean_mail_interval);
			method.addChild(clean_mail_interval_send);
			method.addChild(disable_pop3_delete);
			method.addChild(save_client_sentmail);
			method.addChild(enable_sms);
			method.addChild(enable_mms);
			method.addChild(alias);
			method.addChild(expiredtime);
			method.addChild(max_mailbox_size);
			method.addChild(max_mailbox_msgs);
			method.addChild(fm_enable);
			method.addChild(fm_size);
			method.addChild(fm_upload_size);
			method.addChild(wm_viewsrc);
			method.addChild(sendmail_freq);
			method.addChild(sendsms_freq);
			method.addChild(sendmms_freq);
			method.addChild(max_sendmail_size);
			method.addChild(wm_max_attachment_size);
			method.addChild(default_language);
			method.addChild(disable_changepwd);
			method.addChild(disable_profile);
			method.addChild(disable_pop3agent);
			method.addChild(disable_autoforward);
			method.addChild(disable_autoreply);
			method.addChild(disable_publicaddressbook);
			method.addChild(disable_personaladdressbook);
			method.addChild(disable_note);
			method.addChild(disable_webmail_delete);
			method.addChild(DN);
			method.addChild(OU);
			method.addChild(resultType);
			
			method.build();
			// Prints the service reply to the whole profile update; nothing checks which
			// individual fields it accepted.
			System.out.println(client.sendReceive(method).getFirstChildWithName(new QName("http://user.webservice.dorvetix", "return")).getText());
		} catch (AxisFault e) {
			e.printStackTrace();
		}
	}
	
	
	@Test
	public void testGetLoginSid() {
		EndpointReference point = new EndpointReference("http://localhost:8080/tmweb/services/TM_User");
		Options o = new Options();
		o.setTo(point);
		o.setAction("urn:getLoginSid");
		ServiceClient client= null;
		try {
			client = new ServiceClient();
			client.setOptions(o);
			OMFactory fac = OMAbstractFactory.getOMFactory();
			OMNamespace ona = fac.createOMNamespace("http://user.webservice.dorvetix", "");
			OMElement method = fac.createOMElement("getLoginSid", ona);
			
			OMElement userName = fac.createOMElement("userName", ona);
			OMElement domain = fac.createOMElement("domain", ona);
			OMElement timeout = fac.createOMElement("timeout", ona);
			
			OMElement resultType = fac.createOMElement("resultType", ona);
			OMElement apiName = fac.createOMElement("apiName", ona);
			OMElement apiPassword = fac.createOMElement("apiPassword", ona);
			
			userName.setText("abc");
 			domain.setText("mail.example");
 			// The timeout is sent as the text 3600 and interpreted by the service; the client
 			// never converts it to a number.
 			timeout.setText("3600");
 			resultType.setText("json");
 			apiName.setText("admin");
 			apiPassword.setText("123456");
 			
			method.addChild(apiName);
			method.addChild(apiPassword);
			method.addChild(userName);
			method.addChild(domain);
			method.addChild(timeout);
			method.addChild(resultType);
			
			method.build();
			System.out.println(client.sendReceive(method).getFirstChildWithName(new QName("http://user.webservice.dorvetix", "return")).getText());
		} catch (AxisFault e) {
			e.printStackTrace();
		}
	}
	
	@Test
	public void testGetFolderList() {
		EndpointReference point = new EndpointReference("http://localhost:8080/tmweb/services/TM_User");

		Options o = new Options();
		o.setTo(point);
		o.setAction("urn:getFolderList");
		
		ServiceClient client= null;
		try {
			client = new ServiceClient();
			client.setOptions(o);
			OMFactory fac = OMAbstractFactory.getOMFactory();
			OMNamespace ona = fac.createOMNamespace(
					"http://user.webservice.dorvetix", "");
			OMElement method = fac.createOMElement("getFolderList", ona);
			
			OMElement userName = fac.createOMElement("userName", ona);
			OMElement domain = fac.createOMElement("domain", ona);
			OMElement resultType = fac.createOMElement("resultType", ona);
			OMElement apiName = fac.createOMElement("apiName", ona);
			OMElement apiPassword = fac.createOMElement("apiPassword", ona);
			
			userName.setText("test.user");
			domain.setText("root");
			// Like the first test this asks for xml, so the printed text is an XML document rather
			// than the JSON most other tests receive.
			resultType.setText("xml");
			apiName.setText("admin");
			apiPassword.setText("123456");
			
			method.addChild(apiName);
			method.addChild(apiPassword);
			method.addChild(userName);
			method.addChild(domain);
			method.addChild(resultType);
			
			method.build();
			// The folder list is read from return by the same namespace and local name as every
			// other response in this class.
			System.out.println(client.sendReceive(method).getFirstChildWithName(new QName("http://user.webservice.dorvetix","return")).getText());
		} catch (AxisFault e) {
			e.printStackTrace();
		}	
	}

}
