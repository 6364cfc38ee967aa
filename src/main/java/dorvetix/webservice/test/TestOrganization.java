/*
 * JUnit tests that each send one SOAP request to the TM_Organization service on localhost and
 * print the text of the reply's "return" element. Every test follows the same path: an Options
 * object carries the endpoint and a SOAP action, a new ServiceClient takes those options, Axiom
 * builds a payload element whose children are the request parameters, and sendReceive delivers it
 * and returns the reply body element. The tests share no fields or clients, but they act on one
 * live server, so the data one test creates or removes can change what another receives. JUnit 4
 * does not promise any order for test methods.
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
 * Holds no state; each test method repeats the same request pattern and differs only in the action
 * string, the child element names and their text.
 */
public class TestOrganization {

	/**
	 * Sends addEnterprise with the two credentials followed by eleven parameter elements.
	 */
	@Test
	public void testAddEnterprise() {
		// 用于指定service名
		EndpointReference point = new EndpointReference("http://localhost:8080/tmweb/services/TM_Organization");
		// The Options object is the only channel by which the target address and action reach the
		// client, so it must be filled before setOptions is called.
		Options o = new Options();
		// The action set next and the payload element name both read addEnterprise; changing one
		// without the other sends a request whose two operation markers disagree.
		o.setTo(point);
		//指定soap Action
		o.setAction("urn:addEnterprise");
		// Declared before the try because the ServiceClient constructor can throw AxisFault, which
		// the catch below handles.
		ServiceClient client = null;

		try {
			client = new ServiceClient();
			client.setOptions(o);
			//参数的构建，通过axiom
			OMFactory fac = OMAbstractFactory.getOMFactory();
			//设置命名空间
			OMNamespace ona = fac.createOMNamespace("http://organization.webservice.dorvetix", "");
			//方法元素，注意，这里的命名空间也要加上
			OMElement method = fac.createOMElement("addEnterprise", ona);
			
			// Each child is created in the same namespace as the method element, with the empty
			// prefix, so it serializes as an unprefixed element in that default namespace.
			OMElement enperisenameId = fac.createOMElement("enperisenameId", ona);
			
			OMElement enperiseName = fac.createOMElement("enperiseName", ona);
			
			OMElement desc = fac.createOMElement("desc", ona);
			
			OMElement SortNo = fac.createOMElement("SortNo", ona);
			
			OMElement mailAddress = fac.createOMElement("mailAddress", ona);
			
			OMElement binddomain = fac.createOMElement("binddomain", ona);
			
			OMElement receivecond = fac.createOMElement("receivecond", ona);
			
			OMElement receivecond_xmpp = fac.createOMElement("receivecond_xmpp", ona);
			
			OMElement maxMailboxSize = fac.createOMElement("maxMailboxSize", ona);
			
			OMElement maxUsers = fac.createOMElement("maxUsers", ona);
			
			OMElement resultType = fac.createOMElement("resultType", ona);
			
			OMElement apiName = fac.createOMElement("apiName", ona);
			OMElement apiPassword = fac.createOMElement("apiPassword", ona);

			// "hd4" is the same value testUpdateEnterprise sends, so whether that update finds a
			// record depends on this add having run first on the server.
			enperisenameId.setText("hd4");
			enperiseName.setText("海大4");
			desc.setText("测试");
			
			// All parameters travel as element text, so numbers are written as strings; "50" is
			// not checked or parsed on this side.
			SortNo.setText("50");
			
			// Setting empty text still leaves the element in the request, so the service receives
			// an empty parameter rather than a missing one.
			mailAddress.setText("");
			
			binddomain.setText("");
			receivecond.setText("");
			receivecond_xmpp.setText("");
			maxMailboxSize.setText("-1");
			maxUsers.setText("-1");
			// The test prints whatever text the return element holds; nothing here parses it
			// according to this requested format.
			resultType.setText("json");
			apiName.setText("admin");
			apiPassword.setText("your-api-password");
			

			//将设置好的参数都添加进addEnterprise
			method.addChild(apiName);
			// Children are written in addChild order, not creation order. apiName and apiPassword
			// lead every request although they are created last.
			method.addChild(apiPassword);
			method.addChild(enperisenameId);
			method.addChild(enperiseName);
			method.addChild(desc);
			method.addChild(SortNo);
			method.addChild(mailAddress);
			method.addChild(binddomain);
			method.addChild(receivecond);
			method.addChild(receivecond_xmpp);
			method.addChild(maxMailboxSize);
			method.addChild(maxUsers);
			method.addChild(resultType);
			// Called after the last addChild so the element tree is complete before sendReceive
			// serializes it.
			method.build();
			
			//发送请求，并得到返回值
			System.out.println(client.sendReceive(method).getFirstChildWithName(new QName("http://organization.webservice.dorvetix","return")).getText());//获得返回值
		} catch (AxisFault e) {
			// The catch only prints the fault and returns normally, so JUnit records a pass on an
			// AxisFault; other exceptions, such as a NullPointerException when the reply has no
			// "return" child, still fail the test.
			e.printStackTrace();
		}
	}
	/**
	 * Same element names and count as testAddEnterprise; only the action and the text values
	 * change.
	 */
	@Test
	public void testUpdateEnterprise() {
		// 用于指定service名
		EndpointReference point = new EndpointReference("http://localhost:8080/tmweb/services/TM_Organization");
		Options o = new Options();
		o.setTo(point);
		//指定soap Action
		o.setAction("urn:updateEnterprise");
		ServiceClient client = null;
		
		try {
			client = new ServiceClient();
			client.setOptions(o);
			//参数的构建，通过axiom
			OMFactory fac = OMAbstractFactory.getOMFactory();
			//设置命名空间
			OMNamespace ona = fac.createOMNamespace("http://organization.webservice.dorvetix", "");
			//方法元素，注意，这里的命名空间也要加上
			OMElement method = fac.createOMElement("updateEnterprise", ona);
			
			OMElement enperisenameId = fac.createOMElement("enperisenameId", ona);
			
			OMElement enperiseName = fac.createOMElement("enperiseName", ona);
			
			OMElement desc = fac.createOMElement("desc", ona);
			
			OMElement SortNo = fac.createOMElement("SortNo", ona);
			
			OMElement mailAddress = fac.createOMElement("mailAddress", ona);
			
			OMElement binddomain = fac.createOMElement("binddomain", ona);
			
			OMElement receivecond = fac.createOMElement("receivecond", ona);
			
			OMElement receivecond_xmpp = fac.createOMElement("receivecond_xmpp", ona);
			
			OMElement maxMailboxSize = fac.createOMElement("maxMailboxSize", ona);
			
			OMElement maxUsers = fac.createOMElement("maxUsers", ona);
			
			OMElement resultType = fac.createOMElement("resultType", ona);
			
			OMElement apiName = fac.createOMElement("apiName", ona);
			OMElement apiPassword = fac.createOMElement("apiPassword", ona);
			
			// Reuses the "hd4" identifier from the add test while sending a new name, description
			// and sort number.
			enperisenameId.setText("hd4");
			enperiseName.setText("海大66");
			desc.setText("测试66");
			
			SortNo.setText("506");
			
			mailAddress.setText("");
			
			binddomain.setText("");
			receivecond.setText("");
			receivecond_xmpp.setText("");
			maxMailboxSize.setText("-1");
			maxUsers.setText("-1");
			resultType.setText("json");
			apiName.setText("admin");
			apiPassword.setText("your-api-password");
			
			
			//将设置好的参数都添加进updateEnterprise
			method.addChild(apiName);
			// Credentials are added first here too, so the element order matches the add request
			// exactly.
			method.addChild(apiPassword);
			method.addChild(enperisenameId);
			method.addChild(enperiseName);
			method.addChild(desc);
			method.addChild(SortNo);
			method.addChild(mailAddress);
			method.addChild(binddomain);
			method.addChild(receivecond);
			method.addChild(receivecond_xmpp);
			method.addChild(maxMailboxSize);
			method.addChild(maxUsers);
			method.addChild(resultType);
			method.build();
			
			//发送请求，并得到返回值
			System.out.println(client.sendReceive(method).getFirstChildWithName(new QName("http://organization.webservice.dorvetix","return")).getText());//获得返回值
		} catch (AxisFault e) {
			// Same handling as in the other tests: a fault is printed and the test still ends
			// normally.
			e.printStackTrace();
		}
	}
	/**
	 * Sends delEnterprise with only three parameters after the credentials, naming the target by
	 * one combined name-or-id value.
	 */
	@Test
	public void testDelEnterprise() {
		// 用于指定service名
		EndpointReference point = new EndpointReference("http://localhost:8080/tmweb/services/TM_Organization");
		Options o = new Options();
		o.setTo(point);
		//指定soap Action
		o.setAction("urn:delEnterprise");
		ServiceClient client = null;

		try {
			client = new ServiceClient();
			client.setOptions(o);
			//参数的构建，通过axiom
			OMFactory fac = OMAbstractFactory.getOMFactory();
			//设置命名空间
			OMNamespace ona = fac.createOMNamespace("http://organization.webservice.dorvetix", "");
			//方法元素，注意，这里的命名空间也要加上
			OMElement method = fac.createOMElement("delEnterprise", ona);
			
			OMElement enperiseNameOrId = fac.createOMElement("enperiseNameOrId", ona);
			
			OMElement type = fac.createOMElement("type", ona);
			
			OMElement resultType = fac.createOMElement("resultType", ona);
			
			OMElement apiName = fac.createOMElement("apiName", ona);
			OMElement apiPassword = fac.createOMElement("apiPassword", ona);

			// "hd3" is not the identifier created by testAddEnterprise, so this test does not
			// remove that record.
			enperiseNameOrId.setText("hd3");
			// The type value is passed through as the text "2"; nothing in this code interprets
			// it.
			type.setText("2");
			resultType.setText("json");
			apiName.setText("admin");
			apiPassword.setText("your-api-password");
			

			//将设置好的参数都添加进delEnterprise
			method.addChild(apiName);
			method.addChild(apiPassword);
			method.addChild(enperiseNameOrId);
			method.addChild(type);
			method.addChild(resultType);
			method.build();
			
			//发送请求，并得到返回值
			System.out.println(client.sendReceive(method).getFirstChildWithName(new QName("http://organization.webservice.dorvetix","return")).getText());//获得返回值
		} catch (AxisFault e) {
			e.printStackTrace();
		}
	}
	/**
	 * Sends addDepartment with the two credentials followed by seventeen parameter elements, the
	 * largest payload in this class.
	 */
	@Test
	public void testAddDepartment() {
		// 用于指定service名
		EndpointReference point = new EndpointReference("http://localhost:8080/tmweb/services/TM_Organization");
		Options o = new Options();
		o.setTo(point);
		//指定soap Action
		o.setAction("urn:addDepartment");
		ServiceClient client = null;
		
		try {
			client = new ServiceClient();
			client.setOptions(o);
			//参数的构建，通过axiom
			OMFactory fac = OMAbstractFactory.getOMFactory();
			//设置命名空间
			OMNamespace ona = fac.createOMNamespace("http://organization.webservice.dorvetix", "");
			//方法元素，注意，这里的命名空间也要加上
			OMElement method = fac.createOMElement("addDepartment", ona);
			
			OMElement enperiseName = fac.createOMElement("enperiseName", ona);
			
			OMElement parentdepartmentname = fac.createOMElement("parentdepartmentname", ona);
			
			OMElement parentdepartmentid = fac.createOMElement("parentdepartmentid", ona);
			
			OMElement addtype = fac.createOMElement("addtype", ona);
			
			OMElement parentDepartmentNameOrId = fac.createOMElement("parentDepartmentNameOrId", ona);
			
			OMElement name = fac.createOMElement("name", ona);
			
			OMElement id = fac.createOMElement("id", ona);
			
			OMElement desc = fac.createOMElement("desc", ona);
			
			// The variable is named SortNo but the element's local name is "sortno" in lower case;
			// element names are sent exactly as written, so this differs from the enterprise
			// requests.
			OMElement SortNo = fac.createOMElement("sortno", ona);
			
			OMElement mailAddress = fac.createOMElement("mailAddress", ona);
			
			OMElement binddomain = fac.createOMElement("binddomain", ona);
			
			OMElement receivecond = fac.createOMElement("receivecond", ona);
			
			OMElement notshowxmpp = fac.createOMElement("notshowxmpp", ona);
			
			OMElement receivecond_xmpp = fac.createOMElement("receivecond_xmpp", ona);
			
			OMElement maxUsers = fac.createOMElement("maxUsers", ona);
			
			OMElement maxMailboxSize = fac.createOMElement("maxMailboxSize", ona);
			
			OMElement resultType = fac.createOMElement("resultType", ona);
			
			OMElement apiName = fac.createOMElement("apiName", ona);
			OMElement apiPassword = fac.createOMElement("apiPassword", ona);

			// The enterprise is given here by the name "海大" rather than an identifier such as
			// "hd4".
			enperiseName.setText("海大");
			parentdepartmentname.setText("");
			parentdepartmentid.setText("");
			parentDepartmentNameOrId.setText("");
			// addtype is "1" while all three parent fields are empty, so no parent department is
			// named in this request.
			addtype.setText("1");
			name.setText("信院");
			id.setText("xy");
			desc.setText("测试66");
			
			SortNo.setText("506");
			
			mailAddress.setText("");
			
			binddomain.setText("");
			notshowxmpp.setText("");
			receivecond.setText("");
			receivecond_xmpp.setText("");
			maxMailboxSize.setText("-1");
			maxUsers.setText("-1");
			resultType.setText("json");
			apiName.setText("admin");
			apiPassword.setText("your-api-password");
			

			//将设置好的参数都添加进addDepartment
			method.addChild(apiName);
			method.addChild(apiPassword);
			method.addChild(enperiseName);
			method.addChild(parentdepartmentname);
			method.addChild(parentdepartmentid);
			method.addChild(addtype);
			method.addChild(parentDepartmentNameOrId);
			method.addChild(name);
			method.addChild(id);
			method.addChild(desc);
			method.addChild(SortNo);
			method.addChild(mailAddress);
			method.addChild(binddomain);
			method.addChild(notshowxmpp);
			method.addChild(receivecond);
			method.addChild(receivecond_xmpp);
			// maxUsers is added before maxMailboxSize here, the reverse of the enterprise tests;
			// children serialize in addChild order, so the element order differs between the two
			// kinds of request.
			method.addChild(maxUsers);
			method.addChild(maxMailboxSize);
			method.addChild(resultType);
			method.build();
			
			//发送请求，并得到返回值
			System.out.println(client.sendReceive(method).getFirstChildWithName(new QName("http://organization.webservice.dorvetix","return")).getText());//获得返回值
		} catch (AxisFault e) {
			// A fault is printed and swallowed, as in the other tests.
			e.printStackTrace();
		}
	}
	/**
	 * Sends updateDepartment, naming the enterprise, parent and department by combined name-or-id
	 * values.
	 */
	@Test
	public void testUpdateDepartment() {
		// 用于指定service名
		EndpointReference point = new EndpointReference("http://localhost:8080/tmweb/services/TM_Organization");
		Options o = new Options();
		o.setTo(point);
		//指定soap Action
		o.setAction("urn:updateDepartment");
		ServiceClient client = null;

		try {
			client = new ServiceClient();
			client.setOptions(o);
			//参数的构建，通过axiom
			OMFactory fac = OMAbstractFactory.getOMFactory();
			//设置命名空间
			OMNamespace ona = fac.createOMNamespace("http://organization.webservice.dorvetix", "");
			//方法元素，注意，这里的命名空间也要加上
			OMElement method = fac.createOMElement("updateDepartment", ona);
			
			OMElement enterpriseNameOrId = fac.createOMElement("enterpriseNameOrId", ona);
			
			OMElement parentDepartmentNameOrId = fac.createOMElement("parentDepartmentNameOrId", ona);
			
			OMElement name = fac.createOMElement("name", ona);
			
			OMElement id = fac.createOMElement("id", ona);
			
			OMElement desc = fac.createOMElement("desc", ona);
			
			OMElement SortNo = fac.createOMElement("sortno", ona);
			
			OMElement mailAddress = fac.createOMElement("mailAddress", ona);
			
			OMElement binddomain = fac.createOMElement("binddomain", ona);
			
			OMElement receivecond = fac.createOMElement("receivecond", ona);
			
			OMElement notshowxmpp = fac.createOMElement("notshowxmpp", ona);
			
			OMElement receivecond_xmpp = fac.createOMElement("receivecond_xmpp", ona);
			
			OMElement maxUsers = fac.createOMElement("maxUsers", ona);
			
			OMElement maxMailboxSize = fac.createOMElement("maxMailboxSize", ona);
			
			OMElement resultType = fac.createOMElement("resultType", ona);
			
			OMElement apiName = fac.createOMElement("apiName", ona);
			OMElement apiPassword = fac.createOMElement("apiPassword", ona);
			
			// The enterprise is given as "hd" while the parent and department ids below are slash
			// paths that start with "/hd", so the id and both paths share that prefix.
			enterpriseNameOrId.setText("hd");
			// The department id "/hd/xsh/tt1" extends this parent path by one more segment.
			parentDepartmentNameOrId.setText("/hd/xsh");
			name.setText("测试567");
			id.setText("/hd/xsh/tt1");
			desc.setText("测试66");
			
			SortNo.setText("5067");
			
			// Unlike the add request, mailAddress, binddomain, notshowxmpp and receivecond carry
			// non-empty text here, while receivecond_xmpp stays empty.
			mailAddress.setText("aaa");
			
			binddomain.setText("aaa");
			notshowxmpp.setText("aaa");
			receivecond.setText("aa");
			receivecond_xmpp.setText("");
			maxMailboxSize.setText("-1");
			maxUsers.setText("-1");
			resultType.setText("json");
			apiName.setText("admin");
			apiPassword.setText("your-api-password");
			

			//将设置好的参数都添加进updateDepartment
			method.addChild(apiName);
			method.addChild(apiPassword);
			method.addChild(enterpriseNameOrId);
			method.addChild(parentDepartmentNameOrId);
			method.addChild(name);
			method.addChild(id);
			method.addChild(desc);
			method.addChild(SortNo);
			method.addChild(mailAddress);
			method.addChild(binddomain);
			method.addChild(notshowxmpp);
			method.addChild(receivecond);
			method.addChild(receivecond_xmpp);
			method.addChild(maxUsers);
			method.addChild(maxMailboxSize);
			method.addChild(resultType);
			method.build();
			
			//发送请求，并得到返回值
			System.out.println(client.sendReceive(method).getFirstChildWithName(new QName("http://organization.webservice.dorvetix","return")).getText());//获得返回值
		} catch (AxisFault e) {
			// A fault is printed and swallowed, as in the other tests.
			e.printStackTrace();
		}
	}
	/**
	 * Sends delDepartment with four parameters after the credentials.
	 */
	@Test
	public void testDelDepartment() {
		// 用于指定service名
		EndpointReference point = new EndpointReference("http://localhost:8080/tmweb/services/TM_Organization");
		Options o = new Options();
		o.setTo(point);
		//指定soap Action
		o.setAction("urn:delDepartment");
		ServiceClient client = null;
		
		try {
			client = new ServiceClient();
			client.setOptions(o);
			//参数的构建，通过axiom
			OMFactory fac = OMAbstractFactory.getOMFactory();
			//设置命名空间
			OMNamespace ona = fac.createOMNamespace("http://organization.webservice.dorvetix", "");
			//方法元素，注意，这里的命名空间也要加上
			OMElement method = fac.createOMElement("delDepartment", ona);
			
			// The variable is named enterpriseNameOrId but the element's local name is
			// "enterprisename"; only the element name appears on the wire.
			OMElement enterpriseNameOrId = fac.createOMElement("enterprisename", ona);
			
			OMElement name = fac.createOMElement("name", ona);
			
			OMElement id = fac.createOMElement("id", ona);
			
			OMElement deltype = fac.createOMElement("deltype", ona);
			
			OMElement resultType = fac.createOMElement("resultType", ona);
			
			OMElement apiName = fac.createOMElement("apiName", ona);
			OMElement apiPassword = fac.createOMElement("apiPassword", ona);
			
			// Identifies the enterprise by the same name "海大" used in testAddDepartment.
			enterpriseNameOrId.setText("海大");
			name.setText("信院333");
			// "xy" matches the id sent by testAddDepartment, but the name "信院333" differs from the
			// "信院" sent there.
			id.setText("xy");
			// deltype is passed through as the text "2"; nothing in this code interprets it.
			deltype.setText("2");
			resultType.setText("json");
			apiName.setText("admin");
			apiPassword.setText("your-api-password");
			
			
			//将设置好的参数都添加进delDepartment
			method.addChild(apiName);
			method.addChild(apiPassword);
			method.addChild(enterpriseNameOrId);
			method.addChild(name);
			method.addChild(id);
			method.addChild(deltype);
			method.addChild(resultType);
			method.build();
			
			//发送请求，并得到返回值
			System.out.println(client.sendReceive(method).getFirstChildWithName(new QName("http://organization.webservice.dorvetix","return")).getText());//获得返回值
		} catch (AxisFault e) {
			// A fault is printed and swallowed, as in the other tests.
			e.printStackTrace();
		}
	}

}
