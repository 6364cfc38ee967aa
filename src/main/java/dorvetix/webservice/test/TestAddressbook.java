/*
 * Exercises a SOAP address-book service through Axis2, with one JUnit test per remote operation.
 * The operations add, update and delete address entries and folders, each in a path-id form and a
 * BySid form, plus one that lists folders. Every test runs the same sequence: set the endpoint and
 * SOAP action on an Options, then build a payload element named after the operation in the service
 * namespace. It attaches one child per parameter, apiName and apiPassword first, calls
 * sendReceive, and prints the text of the reply's return child. The tests share no fields; they
 * reach server-side folders and entries only through fixed id strings.
 */
package dorvetix.webservice.test;

import javax.xml.namespace.QName;

import org.apache.axiom.om.OMAbstractFactory;
import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.OMFactory;
import org.apache.axiom.om.OMNamespace;
import org.apache.axis2.AxisFault;
import org.apache.axis2.addressing.EndpointReference;
import org.apache.axis2.client.Options;
import org.apache.axis2.client.ServiceClient;
import org.junit.Test;

/**
 * Has no fields. Each test creates its own ServiceClient, factory and payload, so no client state
 * passes from one test to the next. Some tests do name ids that other tests send, such as the
 * folder wjj3.
 */
public class TestAddressbook {
	
	/**
	 * Sends the full set of address fields to the add operation, placing the entry in the folder
	 * given by a slash-wrapped path.
	 */
	@Test
	public void testAddAddressbook(){
		
		// Every test in the class posts to this same local endpoint, so a server must be listening
		// there with the service deployed; an unreachable host shows up as an AxisFault from
		// sendReceive.
		EndpointReference point = new EndpointReference(
		"http://localhost:8080/tmweb/services/TM_AddressBook");

		Options o = new Options();
		// The target set here is the only addressing the client gets; no other endpoint is
		// configured anywhere in the class.
		o.setTo(point);
		// The action is urn: followed by the operation name, and the payload element created below
		// carries that same name, so renaming an operation means changing both strings together.
		o.setAction("urn:addAddressbook");

		ServiceClient client = null;
		try {
			// Constructing a ServiceClient can itself throw AxisFault, which is why it sits inside
			// the try with the call.
			client = new ServiceClient();
			client.setOptions(o);

			

			// Returns the default OMFactory of the Axiom implementation on the classpath; every
			// element in the payload must come from a factory of that implementation to be
			// attached together.
			OMFactory fac = OMAbstractFactory.getOMFactory();
			// The empty prefix makes this the default namespace, so the operation element and all
			// its children serialize without a prefix yet qualified in the service namespace, the
			// same namespace the reply lookup uses.
			OMNamespace ona = fac.createOMNamespace(
					"http://addressbook.webservice.dorvetix", "");
			// The root payload element; its local name is the operation being invoked.
			OMElement method = fac.createOMElement("addAddressbook", ona);
			// Creating an element does not place it in the payload; only the addChild calls below
			// attach it, and only attached elements are sent.
			OMElement userName = fac.createOMElement("userName", ona);
			OMElement domain = fac.createOMElement("domain", ona);
			OMElement folderId = fac.createOMElement("folderId", ona);
			OMElement addressType = fac.createOMElement("addressType", ona);
			OMElement addressName = fac.createOMElement("addressName", ona);
			OMElement addressEmail = fac.createOMElement("addressEmail", ona);
			OMElement firstName = fac.createOMElement("firstName", ona);
			OMElement jid = fac.createOMElement("jid", ona);
			OMElement lastName = fac.createOMElement("lastName", ona);
			OMElement organization = fac.createOMElement("organization", ona);
			OMElement department = fac.createOMElement("department", ona);
			OMElement address = fac.createOMElement("address", ona);
			OMElement city = fac.createOMElement("city", ona);
			OMElement postalCode = fac.createOMElement("postalCode", ona);
			OMElement telephone = fac.createOMElement("telephone", ona);
			OMElement mobile = fac.createOMElement("mobile", ona);
			OMElement stateProvince = fac.createOMElement("stateProvince", ona);
			OMElement country = fac.createOMElement("country", ona);
			OMElement employment = fac.createOMElement("employment", ona);
			OMElement addressId = fac.createOMElement("addressId", ona);
			OMElement resultType = fac.createOMElement("resultType", ona);
			OMElement apiName = fac.createOMElement("apiName", ona);
			OMElement apiPassword = fac.createOMElement("apiPassword", ona);
			
			userName.setText("test.user");
			domain.setText("root");
			// The folder is a path wrapped in slashes here, while testAddAddressbookBySid passes
			// the same folder as the bare segment wjj3.
			folderId.setText("/wjj3/");
			addressType.setText("personal");
			// Non-ASCII text is sent in the client's character encoding, which Axis2 sets to UTF-8
			// by default.
			addressName.setText("测试地址13");
			addressEmail.setText("test.user@root");
			firstName.setText("Alex");
			jid.setText("jid");
			lastName.setText("lastName");
			organization.setText("organization");
			department.setText("department");
			address.setText("address");
			city.setText("city");
			postalCode.setText("postalCode");
			telephone.setText("telephone");
			mobile.setText("mobile");
			stateProvince.setText("stateProvince");
			country.setText("country");
			employment.setText("employment");
			// addressId is created and attached like the other fields but given no text.
			addressId.setText("");
			// json here and in every test except testgetAddressFolder, which sends xml.
			resultType.setText("json");
			apiName.setText("admin");
			apiPassword.setText("API_PASSWORD");

			// addChild appends, so the payload lists children in call order: apiName and
			// apiPassword first, then user, folder and address fields, with resultType last. This
			// order differs from the creation order above, and only the addChild order reaches the
			// wire.
			method.addChild(apiName);
			method.addChild(apiPassword);
			method.addChild(userName);
			method.addChild(domain);
			method.addChild(folderId);
			method.addChild(addressType);
			method.addChild(addressName);
			method.addChild(addressEmail);
			method.addChild(firstName);
			method.addChild(jid);
			method.addChild(lastName);
			method.addChild(organization);
			method.addChild(department);
			method.addChild(address);
			method.addChild(city);
			method.addChild(postalCode);
			method.addChild(telephone);
			method.addChild(mobile);
			method.addChild(stateProvince);
			method.addChild(country);
			method.addChild(employment);
			method.addChild(addressId);
			method.addChild(resultType);
			// build() completes any deferred parsing of the tree; a tree assembled in memory like
			// this one has nothing left to read, so the payload is unchanged.
			method.build();
			// Blocks for the in-out exchange and returns the first element inside the response
			// SOAP body; a SOAP fault or a transport error is thrown as AxisFault instead of being
			// returned.
			OMElement result = client.sendReceive(method);
			// The reply's value is looked up as a child named return in the request's namespace;
			// getFirstChildWithName returns the first such child, or null when there is none.
			OMElement retRes = result
					.getFirstChildWithName(new QName(
							"http://addressbook.webservice.dorvetix", "return"));
			// getText joins only the text nodes directly under return, so what is printed is the
			// raw string the service put there; nothing is parsed or asserted.
			System.out.println(retRes.getText());
		} catch (AxisFault e) {
			// The fault is printed and not rethrown, so a fault response or refused connection
			// leaves this JUnit test passing, with the stack trace as the only sign.
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Same request shape as testAddAddressbook, aimed at the BySid operation; the folder is a bare
	 * id, the address type is public and the name differs.
	 */
	@Test
	public void testAddAddressbookBySid(){
		
EndpointReference point = new EndpointReference(
"http://localhost:8080/tmweb/services/TM_AddressBook");

Options o = new Options();
o.setTo(point);
// The operation name appears here and again as the payload element name below; a rename has to
// touch both.
o.setAction("urn:addAddressbookBySid");

ServiceClient client = null;
try {
	client = new ServiceClient();
	client.setOptions(o);



OMFactory fac = OMAbstractFactory.getOMFactory();
OMNamespace ona = fac.createOMNamespace(
		"http://addressbook.webservice.dorvetix", "");
OMElement method = fac.createOMElement("addAddressbookBySid", ona);
OMElement userName = fac.createOMElement("userName", ona);
OMElement domain = fac.createOMElement("domain", ona);
OMElement folderId = fac.createOMElement("folderId", ona);
OMElement addressType = fac.createOMElement("addressType", ona);
OMElement addressName = fac.createOMElement("addressName", ona);
OMElement addressEmail = fac.createOMElement("addressEmail", ona);
OMElement firstName = fac.createOMElement("firstName", ona);
OMElement jid = fac.createOMElement("jid", ona);
OMElement lastName = fac.createOMElement("lastName", ona);
OMElement organization = fac.createOMElement("organization", ona);
OMElement department = fac.createOMElement("department", ona);
OMElement address = fac.createOMElement("address", ona);
OMElement city = fac.createOMElement("city", ona);
OMElement postalCode = fac.createOMElement("postalCode", ona);
OMElement telephone = fac.createOMElement("telephone", ona);
OMElement mobile = fac.createOMElement("mobile", ona);
OMElement stateProvince = fac.createOMElement("stateProvince", ona);
OMElement country = fac.createOMElement("country", ona);
OMElement employment = fac.createOMElement("employment", ona);
OMElement addressId = fac.createOMElement("addressId", ona);
OMElement resultType = fac.createOMElement("resultType", ona);
OMElement apiName = fac.createOMElement("apiName", ona);
OMElement apiPassword = fac.createOMElement("apiPassword", ona);

userName.setText("test.user");
domain.setText("root");
// Bare folder id with no slashes, equal to the folderId testAddFolder sends, in contrast to the
// slash-wrapped path in testAddAddressbook.
folderId.setText("wjj3");
addressType.setText("public");
addressName.setText("测试地址7");
addressEmail.setText("test.user@root");
firstName.setText("Alex");
jid.setText("jid");
lastName.setText("lastName");
organization.setText("organization");
department.setText("department");
address.setText("address");
city.setText("city");
postalCode.setText("postalCode");
telephone.setText("telephone");
mobile.setText("mobile");
stateProvince.setText("stateProvince");
country.setText("country");
employment.setText("employment");
addressId.setText("");
resultType.setText("json");
apiName.setText("admin");
apiPassword.setText("API_PASSWORD");

// Children are attached in the same order as in testAddAddressbook, so the two payloads differ
// only in the operation name and the element values.
method.addChild(apiName);
method.addChild(apiPassword);
method.addChild(userName);
method.addChild(domain);
method.addChild(folderId);
method.addChild(addressType);
method.addChild(addressName);
method.addChild(addressEmail);
method.addChild(firstName);
method.addChild(jid);
method.addChild(lastName);
method.addChild(organization);
method.addChild(department);
method.addChild(address);
method.addChild(city);
method.addChild(postalCode);
method.addChild(telephone);
method.addChild(mobile);
method.addChild(stateProvince);
method.addChild(country);
method.addChild(employment);
method.addChild(addressId);
method.addChild(resultType);
method.build();
// Same blocking in-out call as above; AxisFault covers both a fault reply and a failed connection.
OMElement result = client.sendReceive(method);
OMElement retRes = result
		.getFirstChildWithName(new QName(
				"http://addressbook.webservice.dorvetix", "return"));
System.out.println(retRes.getText());
} catch (AxisFault e) {
// As in every test here, the fault is printed and swallowed, so the test does not fail on it.
e.printStackTrace();
}

	}
	
	/**
	 * Sends a folder-creation request with a parent id, a folder id and name, address and folder
	 * types, mailAddress, receivecond and resultType, twelve children in all.
	 */
	@Test
	public void testAddFolder(){
		
		EndpointReference point = new EndpointReference(
		"http://localhost:8080/tmweb/services/TM_AddressBook");

		Options o = new Options();
		o.setTo(point);
		o.setAction("urn:addFolder");

		ServiceClient client = null;
		try {
			client = new ServiceClient();
			client.setOptions(o);

			

			OMFactory fac = OMAbstractFactory.getOMFactory();
			OMNamespace ona = fac.createOMNamespace(
					"http://addressbook.webservice.dorvetix", "");
			OMElement method = fac.createOMElement("addFolder", ona);
			OMElement userName = fac.createOMElement("userName", ona);
			OMElement domain = fac.createOMElement("domain", ona);
			// parentfolderId and folderId are separate parameters: the first names where the
			// folder goes, the second the id it is created under.
			OMElement parentfolderId = fac.createOMElement("parentfolderId", ona);
			OMElement folderId = fac.createOMElement("folderId", ona);
			OMElement addressType = fac.createOMElement("addressType", ona);
			OMElement folderName = fac.createOMElement("folderName", ona);
			OMElement mailAddress = fac.createOMElement("mailAddress", ona);
			OMElement receivecond = fac.createOMElement("receivecond", ona);
			OMElement folderType = fac.createOMElement("folderType", ona);
			OMElement resultType = fac.createOMElement("resultType", ona);
			OMElement apiName = fac.createOMElement("apiName", ona);
			OMElement apiPassword = fac.createOMElement("apiPassword", ona);
			
			userName.setText("test.user");
			domain.setText("root");
			// The parent is the root path /, and the folder id wjj3 set below is the one
			// testAddFolderBySid names as its parent and testAddAddressbookBySid as its folder.
			parentfolderId.setText("/");
			folderId.setText("wjj3");
			addressType.setText("public");
			folderName.setText("测试文件夹3");
			receivecond.setText("test.user@root");
			mailAddress.setText("Alex");
			folderType.setText("public");
			resultType.setText("json");
			apiName.setText("admin");
			apiPassword.setText("API_PASSWORD");

			// apiName and apiPassword lead here as in every other payload; parentfolderId is
			// attached before folderId.
			method.addChild(apiName);
			method.addChild(apiPassword);
			method.addChild(userName);
			method.addChild(domain);
			method.addChild(parentfolderId);
			method.addChild(folderId);
			method.addChild(addressType);
			method.addChild(folderName);
			method.addChild(mailAddress);
			method.addChild(receivecond);
			method.addChild(folderType);
			method.addChild(resultType);
			method.build();
			// The reply is read exactly as in the address tests: the return child's text is
			// printed as it arrives.
			OMElement result = client.sendReceive(method);
			OMElement retRes = result
					.getFirstChildWithName(new QName(
							"http://addressbook.webservice.dorvetix", "return"));
			System.out.println(retRes.getText());
		} catch (AxisFault e) {
			e.printStackTrace();
		}
		
	}
	
	/**
	 * BySid form of folder creation. Both ids are bare segments, nesting folder wjj4 under wjj3,
	 * so it refers to the folder that testAddFolder sends as its id.
	 */
	@Test
	public void testAddFolderBySid(){
		
EndpointReference point = new EndpointReference(
"http://localhost:8080/tmweb/services/TM_AddressBook");

Options o = new Options();
o.setTo(point);
o.setAction("urn:addFolderBySid");

ServiceClient client = null;
try {
client = new ServiceClient();
client.setOptions(o);



OMFactory fac = OMAbstractFactory.getOMFactory();
OMNamespace ona = fac.createOMNamespace(
	"http://addressbook.webservice.dorvetix", "");
OMElement method = fac.createOMElement("addFolderBySid", ona);
OMElement userName = fac.createOMElement("userName", ona);
OMElement domain = fac.createOMElement("domain", ona);
OMElement parentfolderId = fac.createOMElement("parentfolderId", ona);
OMElement folderId = fac.createOMElement("folderId", ona);
OMElement addressType = fac.createOMElement("addressType", ona);
OMElement folderName = fac.createOMElement("folderName", ona);
OMElement mailAddress = fac.createOMElement("mailAddress", ona);
OMElement receivecond = fac.createOMElement("receivecond", ona);
OMElement folderType = fac.createOMElement("folderType", ona);
OMElement resultType = fac.createOMElement("resultType", ona);
OMElement apiName = fac.createOMElement("apiName", ona);
OMElement apiPassword = fac.createOMElement("apiPassword", ona);

userName.setText("test.user");
domain.setText("root");
// wjj3 is the folderId testAddFolder sends. JUnit 4 does not promise to run methods in source
// order, so nothing in this class makes sure that folder exists before this call.
parentfolderId.setText("wjj3");
folderId.setText("wjj4");
addressType.setText("public");
folderName.setText("测试文件夹31");
receivecond.setText("test.user@root");
mailAddress.setText("Alex");
folderType.setText("public");
resultType.setText("json");
apiName.setText("admin");
apiPassword.setText("API_PASSWORD");

// Same child order as testAddFolder; only the operation name and the values differ.
method.addChild(apiName);
method.addChild(apiPassword);
method.addChild(userName);
method.addChild(domain);
method.addChild(parentfolderId);
method.addChild(folderId);
method.addChild(addressType);
method.addChild(folderName);
method.addChild(mailAddress);
method.addChild(receivecond);
method.addChild(folderType);
method.addChild(resultType);
method.build();
OMElement result = client.sendReceive(method);
OMElement retRes = result
.getFirstChildWithName(new QName(
	"http://addressbook.webservice.dorvetix", "return"));
System.out.println(retRes.getText());
} catch (AxisFault e) {
e.printStackTrace();
}

	}
	
	/**
	 * Deletes one address entry named by addressId and addressType; the payload carries seven
	 * children, far fewer than the add request.
	 */
	@Test
	public void testDeleteAddress(){
		
		EndpointReference point = new EndpointReference(
		"http://localhost:8080/tmweb/services/TM_AddressBook");

		Options o = new Options();
		o.setTo(point);
		o.setAction("urn:deleteAddress");

		ServiceClient client = null;
		try {
			client = new ServiceClient();
			client.setOptions(o);

			OMFactory fac = OMAbstractFactory.getOMFactory();
			OMNamespace ona = fac.createOMNamespace(
					"http://addressbook.webservice.dorvetix", "");
			OMElement method = fac.createOMElement("deleteAddress", ona);
			OMElement userName = fac.createOMElement("userName", ona);
			OMElement domain = fac.createOMElement("domain", ona);
			OMElement addressId = fac.createOMElement("addressId", ona);
			OMElement addressType = fac.createOMElement("addressType", ona);
			OMElement resultType = fac.createOMElement("resultType", ona);
			OMElement apiName = fac.createOMElement("apiName", ona);
			OMElement apiPassword = fac.createOMElement("apiPassword", ona);
			
			userName.setText("test.user");
			domain.setText("root");
			// Path-form id: the folder segment wjj3 comes before the entry segment, separated by
			// slashes. The id is a fixed literal, so the test neither creates the entry nor takes
			// its id from an earlier reply.
			addressId.setText("/wjj3/0_1378432492484");
			addressType.setText("public");
			resultType.setText("json");
			apiName.setText("admin");
			apiPassword.setText("API_PASSWORD");

			method.addChild(apiName);
			method.addChild(apiPassword);
			method.addChild(userName);
			method.addChild(domain);
			method.addChild(addressId);
			method.addChild(addressType);
			method.addChild(resultType);
			method.build();
			// The delete's outcome comes back only as the return text printed below; no check is
			// made on it.
			OMElement result = client.sendReceive(method);
			OMElement retRes = result
					.getFirstChildWithName(new QName(
							"http://addressbook.webservice.dorvetix", "return"));
			System.out.println(retRes.getText());
		} catch (AxisFault e) {
			e.printStackTrace();
		}
		
	}
	
	/**
	 * BySid form of the delete: the entry is named by its bare id, with no folder path.
	 */
	@Test
	public void testDeleteAddressBySid(){
		
		EndpointReference point = new EndpointReference(
		"http://localhost:8080/tmweb/services/TM_AddressBook");

		Options o = new Options();
		o.setTo(point);
		o.setAction("urn:deleteAddressBySid");

		ServiceClient client = null;
		try {
			client = new ServiceClient();
			client.setOptions(o);

			OMFactory fac = OMAbstractFactory.getOMFactory();
			OMNamespace ona = fac.createOMNamespace(
					"http://addressbook.webservice.dorvetix", "");
			OMElement method = fac.createOMElement("deleteAddressBySid", ona);
			OMElement userName = fac.createOMElement("userName", ona);
			OMElement domain = fac.createOMElement("domain", ona);
			OMElement addressId = fac.createOMElement("addressId", ona);
			OMElement addressType = fac.createOMElement("addressType", ona);
			OMElement resultType = fac.createOMElement("resultType", ona);
			OMElement apiName = fac.createOMElement("apiName", ona);
			OMElement apiPassword = fac.createOMElement("apiPassword", ona);
			
			userName.setText("test.user");
			domain.setText("root");
			// Bare entry segment with no folder prefix, unlike the slash-separated id in
			// testDeleteAddress.
			addressId.setText("1_1378432515328");
			addressType.setText("public");
			resultType.setText("json");
			apiName.setText("admin");
			apiPassword.setText("API_PASSWORD");

			method.addChild(apiName);
			method.addChild(apiPassword);
			// The only payload that attaches domain before userName; every other test attaches
			// userName first.
			method.addChild(domain);
			method.addChild(userName);
			method.addChild(addressId);
			method.addChild(addressType);
			method.addChild(resultType);
			method.build();
			OMElement result = client.sendReceive(method);
			OMElement retRes = result
					.getFirstChildWithName(new QName(
							"http://addressbook.webservice.dorvetix", "return"));
			System.out.println(retRes.getText());
		} catch (AxisFault e) {
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Removes one folder, named by folderId and addressType, with the same seven-child payload
	 * shape as the address delete.
	 */
	@Test
	public void testDeleteFolder(){
		
		EndpointReference point = new EndpointReference(
		"http://localhost:8080/tmweb/services/TM_AddressBook");

		Options o = new Options();
		o.setTo(point);
		o.setAction("urn:deleteFolder");

		ServiceClient client = null;
		try {
			client = new ServiceClient();
			client.setOptions(o);

			OMFactory fac = OMAbstractFactory.getOMFactory();
			OMNamespace ona = fac.createOMNamespace(
					"http://addressbook.webservice.dorvetix", "");
			OMElement method = fac.createOMElement("deleteFolder", ona);
			OMElement userName = fac.createOMElement("userName", ona);
			OMElement domain = fac.createOMElement("domain", ona);
			OMElement folderId = fac.createOMElement("folderId", ona);
			OMElement addressType = fac.createOMElement("addressType", ona);
			OMElement resultType = fac.createOMElement("resultType", ona);
			OMElement apiName = fac.createOMElement("apiName", ona);
			OMElement apiPassword = fac.createOMElement("apiPassword", ona);
			
			userName.setText("test.user");
			domain.setText("root");
			// Path-form folder id: a leading slash followed by one segment, the same shape as the
			// root path / with a folder id appended.
			folderId.setText("/0_1378868856328");
			addressType.setText("persional");
			resultType.setText("json");
			apiName.setText("admin");
			apiPassword.setText("API_PASSWORD");

			method.addChild(apiName);
			method.addChild(apiPassword);
			method.addChild(userName);
			method.addChild(domain);
			// folderId goes where addressId goes in the address delete, so the two delete payloads
			// match child for child apart from that name.
			method.addChild(folderId);
			method.addChild(addressType);
			method.addChild(resultType);
			method.build();
			OMElement result = client.sendReceive(method);
			OMElement retRes = result
					.getFirstChildWithName(new QName(
							"http://addressbook.webservice.dorvetix", "return"));
			System.out.println(retRes.getText());
		} catch (AxisFault e) {
			e.printStackTrace();
		}
		
	}
	
	/**
	 * BySid form of the folder delete; the payload matches testDeleteFolder apart from the
	 * operation name and the id's form.
	 */
	@Test
	public void testDeleteFolderBySid(){
		
		EndpointReference point = new EndpointReference(
		"http://localhost:8080/tmweb/services/TM_AddressBook");

		Options o = new Options();
		o.setTo(point);
		o.setAction("urn:deleteFolderBySid");

		ServiceClient client = null;
		try {
			client = new ServiceClient();
			client.setOptions(o);

			OMFactory fac = OMAbstractFactory.getOMFactory();
			OMNamespace ona = fac.createOMNamespace(
					"http://addressbook.webservice.dorvetix", "");
			OMElement method = fac.createOMElement("deleteFolderBySid", ona);
			OMElement userName = fac.createOMElement("userName", ona);
			OMElement domain = fac.createOMElement("domain", ona);
			OMElement folderId = fac.createOMElement("folderId", ona);
			OMElement addressType = fac.createOMElement("addressType", ona);
			OMElement resultType = fac.createOMElement("resultType", ona);
			OMElement apiName = fac.createOMElement("apiName", ona);
			OMElement apiPassword = fac.createOMElement("apiPassword", ona);
			
			userName.setText("test.user");
			domain.setText("root");
			// Same segment shape without the leading slash; the literal differs from the one
			// testDeleteFolder sends, so the two tests name different folders.
			folderId.setText("0_1378869988000");
			addressType.setText("persional");
			resultType.setText("json");
			apiName.setText("admin");
			apiPassword.setText("API_PASSWORD");

			method.addChild(apiName);
			method.addChild(apiPassword);
			method.addChild(userName);
			method.addChild(domain);
			method.addChild(folderId);
			method.addChild(addressType);
			method.addChild(resultType);
			method.build();
			OMElement result = client.sendReceive(method);
			OMElement retRes = result
					.getFirstChildWithName(new QName(
							"http://addressbook.webservice.dorvetix", "return"));
			System.out.println(retRes.getText());
		} catch (AxisFault e) {
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Sends the update operation with every address field changed from the values
	 * testAddAddressbook sends, against a fixed entry id; unlike the add request it sends no
	 * folderId.
	 */
	@Test
	public void testUpdateAddAddressbook(){
		
		EndpointReference point = new EndpointReference(
		"http://localhost:8080/tmweb/services/TM_AddressBook");

		Options o = new Options();
		o.setTo(point);
		o.setAction("urn:updateAddressbook");

		ServiceClient client = null;
		try {
			client = new ServiceClient();
			client.setOptions(o);

			

			OMFactory fac = OMAbstractFactory.getOMFactory();
			OMNamespace ona = fac.createOMNamespace(
					"http://addressbook.webservice.dorvetix", "");
			OMElement method = fac.createOMElement("updateAddressbook", ona);
			OMElement userName = fac.createOMElement("userName", ona);
			OMElement domain = fac.createOMElement("domain", ona);
			OMElement addressType = fac.createOMElement("addressType", ona);
			OMElement addressName = fac.createOMElement("addressName", ona);
			OMElement addressEmail = fac.createOMElement("addressEmail", ona);
			OMElement firstName = fac.createOMElement("firstName", ona);
			OMElement jid = fac.createOMElement("jid", ona);
			OMElement lastName = fac.createOMElement("lastName", ona);
			OMElement organization = fac.createOMElement("organization", ona);
			OMElement department = fac.createOMElement("department", ona);
			OMElement address = fac.createOMElement("address", ona);
			OMElement city = fac.createOMElement("city", ona);
			OMElement postalCode = fac.createOMElement("postalCode", ona);
			OMElement telephone = fac.createOMElement("telephone", ona);
			OMElement mobile = fac.createOMElement("mobile", ona);
			OMElement stateProvince = fac.createOMElement("stateProvince", ona);
			OMElement country = fac.createOMElement("country", ona);
			OMElement employment = fac.createOMElement("employment", ona);
			OMElement addressId = fac.createOMElement("addressId", ona);
			OMElement resultType = fac.createOMElement("resultType", ona);
			OMElement apiName = fac.createOMElement("apiName", ona);
			OMElement apiPassword = fac.createOMElement("apiPassword", ona);
			
			userName.setText("test.user");
			domain.setText("root");
			addressType.setText("public");
			addressName.setText("测试地址41");
			// Each value ends in 1, so every field differs from what the add tests send.
			addressEmail.setText("test.user@root1");
			firstName.setText("Alex1");
			jid.setText("jid1");
			lastName.setText("lastName1");
			organization.setText("organization1");
			department.setText("department1");
			address.setText("address1");
			city.setText("city1");
			postalCode.setText("postalCode1");
			telephone.setText("telephone1");
			mobile.setText("mobile1");
			stateProvince.setText("stateProvince1");
			country.setText("country1");
			employment.setText("employment1");
			// Two-segment path id whose folder segment equals the folderId in testupdateFolder.
			// The test neither creates this entry nor reads the id from a reply; it relies on data
			// already on the server.
			addressId.setText("/0_1378431509781/1_1378431518734");
			resultType.setText("json");
			apiName.setText("admin");
			apiPassword.setText("API_PASSWORD");

			method.addChild(apiName);
			method.addChild(apiPassword);
			method.addChild(userName);
			method.addChild(domain);
			// addressId is attached right after domain, ahead of the field values, whereas the add
			// requests attach it just before resultType.
			method.addChild(addressId);
			method.addChild(addressType);
			method.addChild(addressName);
			method.addChild(addressEmail);
			method.addChild(firstName);
			method.addChild(jid);
			method.addChild(lastName);
			method.addChild(organization);
			method.addChild(department);
			method.addChild(address);
			method.addChild(city);
			method.addChild(postalCode);
			method.addChild(telephone);
			method.addChild(mobile);
			method.addChild(stateProvince);
			method.addChild(country);
			method.addChild(employment);
			method.addChild(resultType);
			method.build();
			OMElement result = client.sendReceive(method);
			OMElement retRes = result
					.getFirstChildWithName(new QName(
							"http://addressbook.webservice.dorvetix", "return"));
			System.out.println(retRes.getText());
		} catch (AxisFault e) {
			e.printStackTrace();
		}
		
	}

	/**
	 * BySid form of the update, with the same fields and child order as testUpdateAddAddressbook
	 * and the entry named by a bare id.
	 */
	@Test
	public void testUpdateAddAddressbookBySid(){
		
		EndpointReference point = new EndpointReference(
		"http://localhost:8080/tmweb/services/TM_AddressBook");

		Options o = new Options();
		o.setTo(point);
		o.setAction("urn:updateAddressbookBySid");

		ServiceClient client = null;
		try {
			client = new ServiceClient();
			client.setOptions(o);

			

			OMFactory fac = OMAbstractFactory.getOMFactory();
			OMNamespace ona = fac.createOMNamespace(
					"http://addressbook.webservice.dorvetix", "");
			OMElement method = fac.createOMElement("updateAddressbookBySid", ona);
			OMElement userName = fac.createOMElement("userName", ona);
			OMElement domain = fac.createOMElement("domain", ona);
			OMElement addressType = fac.createOMElement("addressType", ona);
			OMElement addressName = fac.createOMElement("addressName", ona);
			OMElement addressEmail = fac.createOMElement("addressEmail", ona);
			OMElement firstName = fac.createOMElement("firstName", ona);
			OMElement jid = fac.createOMElement("jid", ona);
			OMElement lastName = fac.createOMElement("lastName", ona);
			OMElement organization = fac.createOMElement("organization", ona);
			OMElement department = fac.createOMElement("department", ona);
			OMElement address = fac.createOMElement("address", ona);
			OMElement city = fac.createOMElement("city", ona);
			OMElement postalCode = fac.createOMElement("postalCode", ona);
			OMElement telephone = fac.createOMElement("telephone", ona);
			OMElement mobile = fac.createOMElement("mobile", ona);
			OMElement stateProvince = fac.createOMElement("stateProvince", ona);
			OMElement country = fac.createOMElement("country", ona);
			OMElement employment = fac.createOMElement("employment", ona);
			OMElement addressId = fac.createOMElement("addressId", ona);
			OMElement resultType = fac.createOMElement("resultType", ona);
			OMElement apiName = fac.createOMElement("apiName", ona);
			OMElement apiPassword = fac.createOMElement("apiPassword", ona);
			
			userName.setText("test.user");
			domain.setText("root");
			addressType.setText("public");
			addressName.setText("测试地址42");
			// Values end in 2 where the path-id update's values end in 1.
			addressEmail.setText("test.user@root2");
			firstName.setText("Alex2");
			jid.setText("jid2");
			lastName.setText("lastName2");
			organization.setText("organization2");
			department.setText("department2");
			address.setText("address2");
			city.setText("city2");
			postalCode.setText("postalCode2");
			telephone.setText("telephone2");
			mobile.setText("mobile2");
			stateProvince.setText("stateProvince2");
			country.setText("country2");
			employment.setText("employment2");
			// Same final segment as the path id in testUpdateAddAddressbook, sent without the
			// folder prefix.
			addressId.setText("1_1378431518734");
			resultType.setText("json");
			apiName.setText("admin");
			apiPassword.setText("API_PASSWORD");

			method.addChild(apiName);
			method.addChild(apiPassword);
			method.addChild(userName);
			method.addChild(domain);
			method.addChild(addressId);
			method.addChild(addressType);
			method.addChild(addressName);
			method.addChild(addressEmail);
			method.addChild(firstName);
			method.addChild(jid);
			method.addChild(lastName);
			method.addChild(organization);
			method.addChild(department);
			method.addChild(address);
			method.addChild(city);
			method.addChild(postalCode);
			method.addChild(telephone);
			method.addChild(mobile);
			method.addChild(stateProvince);
			method.addChild(country);
			method.addChild(employment);
			method.addChild(resultType);
			method.build();
			OMElement result = client.sendReceive(method);
			OMElement retRes = result
					.getFirstChildWithName(new QName(
							"http://addressbook.webservice.dorvetix", "return"));
			System.out.println(retRes.getText());
		} catch (AxisFault e) {
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Sends a new folderName for an existing folder id, with addressType; eight children in all.
	 */
	@Test
	public void testupdateFolder(){
		
		EndpointReference point = new EndpointReference(
		"http://localhost:8080/tmweb/services/TM_AddressBook");

		Options o = new Options();
		o.setTo(point);
		o.setAction("urn:updateFolder");

		ServiceClient client = null;
		try {
			client = new ServiceClient();
			client.setOptions(o);

			OMFactory fac = OMAbstractFactory.getOMFactory();
			OMNamespace ona = fac.createOMNamespace(
					"http://addressbook.webservice.dorvetix", "");
			OMElement method = fac.createOMElement("updateFolder", ona);
			OMElement userName = fac.createOMElement("userName", ona);
			OMElement domain = fac.createOMElement("domain", ona);
			OMElement addressType = fac.createOMElement("addressType", ona);
			OMElement folderId = fac.createOMElement("folderId", ona);
			OMElement folderName = fac.createOMElement("folderName", ona);
			OMElement resultType = fac.createOMElement("resultType", ona);
			OMElement apiName = fac.createOMElement("apiName", ona);
			OMElement apiPassword = fac.createOMElement("apiPassword", ona);
			
			userName.setText("test.user");
			domain.setText("root");
			addressType.setText("public");
			// Path form with a leading slash; testupdateFolderBySid sends the same segment without
			// it, so the two tests name one id in its two forms.
			folderId.setText("/0_1378431509781");
			folderName.setText("新文件夹");
			resultType.setText("json");
			apiName.setText("admin");
			apiPassword.setText("API_PASSWORD");

			method.addChild(apiName);
			method.addChild(apiPassword);
			method.addChild(userName);
			method.addChild(domain);
			// folderId is attached before addressType and folderName, the same order the BySid
			// variant uses.
			method.addChild(folderId);
			method.addChild(addressType);
			method.addChild(folderName);
			method.addChild(resultType);
			method.build();
			OMElement result = client.sendReceive(method);
			OMElement retRes = result
					.getFirstChildWithName(new QName(
							"http://addressbook.webservice.dorvetix", "return"));
			System.out.println(retRes.getText());
		} catch (AxisFault e) {
			e.printStackTrace();
		}
		
	}
	
	/**
	 * BySid form of the folder rename, identical in shape to testupdateFolder apart from the
	 * operation name, id form and new name.
	 */
	@Test
	public void testupdateFolderBySid(){
		
		EndpointReference point = new EndpointReference(
		"http://localhost:8080/tmweb/services/TM_AddressBook");

		Options o = new Options();
		o.setTo(point);
		o.setAction("urn:updateFolderBySid");

		ServiceClient client = null;
		try {
			client = new ServiceClient();
			client.setOptions(o);

			OMFactory fac = OMAbstractFactory.getOMFactory();
			OMNamespace ona = fac.createOMNamespace(
					"http://addressbook.webservice.dorvetix", "");
			OMElement method = fac.createOMElement("updateFolderBySid", ona);
			OMElement userName = fac.createOMElement("userName", ona);
			OMElement domain = fac.createOMElement("domain", ona);
			OMElement addressType = fac.createOMElement("addressType", ona);
			OMElement folderId = fac.createOMElement("folderId", ona);
			OMElement folderName = fac.createOMElement("folderName", ona);
			OMElement resultType = fac.createOMElement("resultType", ona);
			OMElement apiName = fac.createOMElement("apiName", ona);
			OMElement apiPassword = fac.createOMElement("apiPassword", ona);
			
			userName.setText("test.user");
			domain.setText("root");
			addressType.setText("public");
			// Bare segment equal to the path id in testupdateFolder minus its leading slash.
			folderId.setText("0_1378431509781");
			folderName.setText("新文件夹2");
			resultType.setText("json");
			apiName.setText("admin");
			apiPassword.setText("API_PASSWORD");

			method.addChild(apiName);
			method.addChild(apiPassword);
			method.addChild(userName);
			method.addChild(domain);
			method.addChild(folderId);
			method.addChild(addressType);
			method.addChild(folderName);
			method.addChild(resultType);
			method.build();
			OMElement result = client.sendReceive(method);
			OMElement retRes = result
					.getFirstChildWithName(new QName(
							"http://addressbook.webservice.dorvetix", "return"));
			System.out.println(retRes.getText());
		} catch (AxisFault e) {
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Listing request: it sends no folder or entry id, only user, domain, address type, resultType
	 * and the two api fields, six children in all.
	 */
	@Test
	public void testgetAddressFolder(){
		
		EndpointReference point = new EndpointReference(
		"http://localhost:8080/tmweb/services/TM_AddressBook");

		Options o = new Options();
		o.setTo(point);
		o.setAction("urn:getAddressFolder");

		ServiceClient client = null;
		try {
			client = new ServiceClient();
			client.setOptions(o);

			OMFactory fac = OMAbstractFactory.getOMFactory();
			OMNamespace ona = fac.createOMNamespace(
					"http://addressbook.webservice.dorvetix", "");
			OMElement method = fac.createOMElement("getAddressFolder", ona);
			OMElement userName = fac.createOMElement("userName", ona);
			OMElement domain = fac.createOMElement("domain", ona);
			OMElement addressType = fac.createOMElement("addressType", ona);
			OMElement resultType = fac.createOMElement("resultType", ona);
			OMElement apiName = fac.createOMElement("apiName", ona);
			OMElement apiPassword = fac.createOMElement("apiPassword", ona);
			
			userName.setText("test.user");
			domain.setText("root");
			addressType.setText("public");
			// The only test that asks for xml.
			resultType.setText("xml");
			apiName.setText("admin");
			apiPassword.setText("API_PASSWORD");

			method.addChild(apiName);
			method.addChild(apiPassword);
			method.addChild(userName);
			method.addChild(domain);
			method.addChild(addressType);
			method.addChild(resultType);
			method.build();
			OMElement result = client.sendReceive(method);
			OMElement retRes = result
					.getFirstChildWithName(new QName(
							"http://addressbook.webservice.dorvetix", "return"));
			// getText reads only text nodes directly under return, so any XML is printed only if
			// the service placed it there as escaped text; element children under return would not
			// be printed.
			System.out.println(retRes.getText());
		} catch (AxisFault e) {
			// As in the other tests, a fault here is printed and does not fail the test.
			e.printStackTrace();
		}
		
	}
}
