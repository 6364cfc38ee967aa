/*
 * Exercises a SOAP message service on a local server at port 8080, with one JUnit test per remote
 * operation. Each test hand-builds the request payload with Axiom and sends it through an Axis2
 * client. Most tests follow one path: put the target address and a urn action on an Options
 * object, build a wrapper element named after the operation in the service namespace, append
 * text-filled parameter children, send it with a blocking sendReceive, and print the text of the
 * reply's return child. The two attachment tests instead build a SOAP 1.1 envelope and a
 * MessageContext with MIME attachments, run them through an OperationClient, and read the inbound
 * context. The tests share no client objects, only the usr and pwd fields, and nothing is
 * asserted.
 */
package dorvetix.webservice.test;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URLEncoder;
import java.rmi.RemoteException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.xml.namespace.QName;

import org.apache.axiom.om.OMAbstractFactory;
import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.OMFactory;
import org.apache.axiom.om.OMNamespace;
import org.apache.axiom.soap.SOAPBody;
import org.apache.axiom.soap.SOAPEnvelope;
import org.apache.axiom.soap.SOAPFactory;
import org.apache.axis2.AxisFault;
import org.apache.axis2.addressing.EndpointReference;
import org.apache.axis2.client.OperationClient;
import org.apache.axis2.client.Options;
import org.apache.axis2.client.ServiceClient;
import org.apache.axis2.context.MessageContext;
import org.apache.axis2.transport.http.HttpTransportProperties;
import org.junit.Test;

/**
 * Client Test
 *
 */
public class TestMessage{
	/**
	 * Credentials for HTTP Basic authentication. testgetRMessageList is the only method that reads
	 * them, and they are separate from the apiName and apiPassword values that every request
	 * carries inside its SOAP body.
	 */
	private String usr = "tmweb";
	/**
	 * Read together with usr when the authenticator is built, so changing it affects only that
	 * test's HTTP layer and not the body-level API credentials.
	 */
	private String pwd = "PASSWORD";
        public static void main(String[] args) throws RemoteException, MalformedURLException {

        }
  	
	/**
	 * Asks the service for a message count in the new folder, with resultType json. The action
	 * string and the wrapper element name both read getMessageCount: the action travels as the
	 * message's action URI, and the wrapper carries the parameters inside the body.
	 */
	@Test
   public void testMessage() {
            // Every test in the class targets this local address, so a server must be listening
            // before the suite runs; otherwise each send fails with an AxisFault.
            EndpointReference point = new EndpointReference("http://localhost:8080/tmweb/services/TM_MESSAGE");
            Options o = new Options();
            o.setTo(point);
            // The action matches the wrapper element created below, getMessageCount. Renaming one
            // without the other sends mismatched request metadata.
            o.setAction("urn:getMessageCount");
            ServiceClient client = null;
            try {
                    // The no-argument constructor builds a client with a default configuration
                    // context and can itself throw AxisFault, which is why it sits inside the try.
                    client = new ServiceClient();
                    client.setOptions(o);
                    OMFactory fac = OMAbstractFactory.getOMFactory();
                    // The empty prefix makes this a default namespace, so the wrapper and its
                    // children serialize without a prefix but still qualified by the service URI.
                    // The reply lookup below uses the same URI.
                    OMNamespace ona = fac.createOMNamespace("http://message.webservice.dorvetix", "");
                    // sendReceive places this wrapper element in the SOAP body, and its children
                    // become the operation's named parameters.
                    OMElement method = fac.createOMElement("getMessageCount", ona);
                    
                    OMElement userName = fac.createOMElement("userName", ona);
                    OMElement domain = fac.createOMElement("domain", ona);
                    OMElement folderName = fac.createOMElement("folderName", ona);
                    OMElement resultType= fac.createOMElement("resultType", ona);
                    OMElement apiName = fac.createOMElement("apiName", ona);
                    OMElement apiPassword = fac.createOMElement("apiPassword", ona);
                    
                    userName.setText("demo.user");
                    domain.setText("root");
                    folderName.setText("new");
                    resultType.setText("json");
                    apiName.setText("admin");
                    apiPassword.setText("API_PASSWORD");
                    
                    // Children are appended in call order, so the payload lists the two API
                    // credentials first, then userName, domain, folderName and resultType,
                    // whatever order the setText calls used.
                    method.addChild(apiName);
                    method.addChild(apiPassword);
                    method.addChild(userName);
                    method.addChild(domain);
                    method.addChild(folderName);
                    method.addChild(resultType);
                    // build() completes the element tree in memory before the client serializes
                    // it.
                    method.build();
                    
                    // sendReceive blocks until the reply arrives and returns the first element of
                    // the response body; the result sits in its return child in the service
                    // namespace. If that child is missing, the lookup gives null and getText
                    // throws a NullPointerException, which the AxisFault catch does not cover, so
                    // the test errors.
                    System.out.println(client.sendReceive(method).getFirstChildWithName(new QName("http://message.webservice.dorvetix", "return")).getText());
            } catch (AxisFault e) {
                    // AxisFault covers transport errors and SOAP faults. Here it is only printed,
                    // so the test still passes when the server is down or rejects the call.
                    e.printStackTrace();
            }
    }
    
     /**
      * Fetches one message by ID from the new folder, with resultType xml instead of json.
      * Compared with the count request, it appends a messageID child after resultType.
      */
     @Test
    public void testgetMessage() {
            EndpointReference point = new EndpointReference("http://localhost:8080/tmweb/services/TM_MESSAGE");
            Options o = new Options();
            o.setTo(point);
            o.setAction("urn:getMessage");
            ServiceClient client = null;
            try {
                    client = new ServiceClient();
                    client.setOptions(o);
                    OMFactory fac = OMAbstractFactory.getOMFactory();
                    OMNamespace ona = fac.createOMNamespace("http://message.webservice.dorvetix", "");
                    OMElement method = fac.createOMElement("getMessage", ona);
                    OMElement userName = fac.createOMElement("userName", ona);
                    OMElement domain = fac.createOMElement("domain", ona);
                    OMElement folderName = fac.createOMElement("folderName", ona);
                    OMElement resultType= fac.createOMElement("resultType", ona);
                    OMElement messageID= fac.createOMElement("messageID", ona);
                    OMElement apiName = fac.createOMElement("apiName", ona);
                    OMElement apiPassword = fac.createOMElement("apiPassword", ona);
                    
                    userName.setText("demo.user");
                    domain.setText("root");
                    folderName.setText("new");
                    resultType.setText("xml");
                    // A fixed ID. Nothing here creates the message, so the ID has to exist in the
                    // server mailbox for a useful reply.
                    messageID.setText("1370501728001_6068_tm");
                    apiName.setText("admin");
                    apiPassword.setText("API_PASSWORD");
                    method.addChild(apiName);
                    method.addChild(apiPassword);
                    method.addChild(userName);
                    method.addChild(domain);
                    method.addChild(folderName);
                    method.addChild(resultType);
                    method.addChild(messageID);
                    method.build();
                    
                    // Same reply handling as the count test: the return child's text is printed,
                    // and a reply without that child throws a NullPointerException.
                    System.out.println(client.sendReceive(method).getFirstChildWithName(new QName("http://message.webservice.dorvetix", "return")).getText());
            } catch (AxisFault e) {
                    e.printStackTrace();
            }
    }
    
    /**
     * Requests a page of message IDs from the new folder. Paging is given by sFrom and sCount as
     * decimal strings; here the page starts at 1 and holds 10 entries.
     */
    @Test
    public void testgetMessageIdList() {
            EndpointReference point = new EndpointReference("http://localhost:8080/tmweb/services/TM_MESSAGE");
            Options o = new Options();
            o.setTo(point);
            o.setAction("urn:getMessageIDList");
            ServiceClient client = null;
            try {
                    client = new ServiceClient();
                    client.setOptions(o);
                    OMFactory fac = OMAbstractFactory.getOMFactory();
                    OMNamespace ona = fac.createOMNamespace("http://message.webservice.dorvetix", "");
                    OMElement method = fac.createOMElement("getMessageIDList", ona);
                    OMElement userName = fac.createOMElement("userName", ona);
                    OMElement domain = fac.createOMElement("domain", ona);
                    OMElement folderName = fac.createOMElement("folderName", ona);
                    OMElement resultType= fac.createOMElement("resultType", ona);
                    
                    // On the wire the parameter names are sFrom and sCount, even though the local
                    // variables are from and count; the server sees only the element names.
                    OMElement from = fac.createOMElement("sFrom", ona);
                    OMElement count = fac.createOMElement("sCount", ona);
                    
                    OMElement apiName = fac.createOMElement("apiName", ona);
                    OMElement apiPassword = fac.createOMElement("apiPassword", ona);
                    
                    userName.setText("demo.user");
                    domain.setText("root");
                    folderName.setText("new");
                    resultType.setText("xml");
                    // sFrom is sent as 1 here, as is startIndex in testSearch, while
                    // getMailTraceDetail's start is 0.
                    from.setText("1");
                    // Page size 10. The paged received-list test sends 3 with the same start
                    // value.
                    count.setText("10");
                    apiName.setText("admin");
                    apiPassword.setText("API_PASSWORD");
                    
                    method.addChild(apiName);
                    method.addChild(apiPassword);
                    method.addChild(userName);
                    method.addChild(domain);
                    method.addChild(folderName);
                    method.addChild(resultType);
                    // The paging elements follow resultType, giving the order credentials, owner,
                    // domain, folder, format, then sFrom and sCount.
                    method.addChild(from);
                    method.addChild(count);
                    
                    method.build();
                    
                    System.out.println(client.sendReceive(method).getFirstChildWithName(new QName("http://message.webservice.dorvetix", "return")).getText());
            } catch (AxisFault e) {
                    e.printStackTrace();
            }
    }
    
    /**
     * Calls getRMessageNewList with the same six parameters as the count request (credentials,
     * owner, domain, folder, format) and resultType xml. It sends no paging elements.
     */
    @Test
    public void testgetNewMessageList() {
    	EndpointReference point = new EndpointReference("http://localhost:8080/tmweb/services/TM_MESSAGE");
    	Options o = new Options();
    	o.setTo(point);
    	// The action and the wrapper name both read getRMessageNewList; the test method's own name
    	// plays no part in what is called.
    	o.setAction("urn:getRMessageNewList");
    	ServiceClient client = null;
        try {
                client = new ServiceClient();
                client.setOptions(o);
                OMFactory fac = OMAbstractFactory.getOMFactory();
                OMNamespace ona = fac.createOMNamespace("http://message.webservice.dorvetix", "");
                OMElement method = fac.createOMElement("getRMessageNewList", ona);
                OMElement userName = fac.createOMElement("userName", ona);
                OMElement domain = fac.createOMElement("domain", ona);
                OMElement folderName = fac.createOMElement("folderName", ona);
                OMElement resultType= fac.createOMElement("resultType", ona);
                OMElement apiName = fac.createOMElement("apiName", ona);
                OMElement apiPassword = fac.createOMElement("apiPassword", ona);
                
                userName.setText("demo.user");
                domain.setText("root");
                folderName.setText("new");
                resultType.setText("xml");
                apiName.setText("admin");
                apiPassword.setText("API_PASSWORD");
                method.addChild(apiName);
                method.addChild(apiPassword);
                method.addChild(userName);
                method.addChild(domain);
                method.addChild(folderName);
                method.addChild(resultType);
                method.build();
                
                System.out.println(client.sendReceive(method).getFirstChildWithName(new QName("http://message.webservice.dorvetix", "return")).getText());
        } catch (AxisFault e) {
                e.printStackTrace();
        }
    }
    
     /**
      * The only test that adds HTTP-level authentication. Before the client is created, it stores
      * a Basic authenticator built from the usr and pwd fields on the options. It then asks
      * getRMessageList for 3 entries from position 1 as json.
      */
     @Test
    public void testgetRMessageList() {
            EndpointReference point = new EndpointReference("http://localhost:8080/tmweb/services/TM_MESSAGE");
            Options o = new Options();
            o.setTo(point);
            o.setAction("urn:getRMessageList");
            ServiceClient client = null;
            try {
                    // The authenticator class comes from the HttpClient 4 transport
                    // implementation. It takes effect through the HTTPConstants.AUTHENTICATE
                    // property set below, which the HTTP sender reads when it opens the
                    // connection.
                    org.apache.axis2.transport.http.impl.httpclient4.HttpTransportPropertiesImpl.Authenticator authenticator = new org.apache.axis2.transport.http.impl.httpclient4.HttpTransportPropertiesImpl.Authenticator();
			List<String> auth = new ArrayList<String>(); 
			// With BASIC as the only listed scheme, the transport offers only Basic credentials.
			auth.add(org.apache.axis2.transport.http.impl.httpclient4.HttpTransportPropertiesImpl.Authenticator.BASIC);
			authenticator.setAuthSchemes(auth); 
			authenticator.setUsername(usr); 
			authenticator.setPassword(pwd); 
			// Preemptive mode sends the Authorization header with the first request instead of
			// waiting for a 401 challenge, so a server that never challenges still receives the
			// credentials.
			authenticator.setPreemptiveAuthentication(true); 
			// Placed on o before client.setOptions runs, so the authenticator travels with the
			// target address and action.
			o.setProperty(org.apache.axis2.transport.http.HTTPConstants.AUTHENTICATE, authenticator);
                    // The client is created only after the options are complete, so the setOptions
                    // call on the next line hands over the authenticator as well.
                    client = new ServiceClient();
                    client.setOptions(o);
                    OMFactory fac = OMAbstractFactory.getOMFactory();
                    OMNamespace ona = fac.createOMNamespace("http://message.webservice.dorvetix", "");
                    OMElement method = fac.createOMElement("getRMessageList", ona);
                    // Here the elements are created in the same order as the addChild calls below,
                    // starting with the API credentials.
                    OMElement apiName = fac.createOMElement("apiName", ona);
                    OMElement apiPassword = fac.createOMElement("apiPassword", ona);
                    OMElement userName = fac.createOMElement("userName", ona);
                    OMElement domain = fac.createOMElement("domain", ona);
                    OMElement folderName = fac.createOMElement("folderName", ona);
                    OMElement resultType= fac.createOMElement("resultType", ona);
                    
                    OMElement from = fac.createOMElement("sFrom", ona);
                    OMElement count = fac.createOMElement("sCount", ona);
                    
                    apiName.setText("admin");
                    apiPassword.setText("API_PASSWORD");
                    userName.setText("demo.user");
                    domain.setText("root");
                    folderName.setText("new");
                    resultType.setText("json");
                    from.setText("1");
                    // Three entries from position 1, compared with the 10 the ID-list test asks
                    // for.
                    count.setText("3");
                    
                    method.addChild(apiName);
                    method.addChild(apiPassword);
                    method.addChild(userName);
                    method.addChild(domain);
                    method.addChild(folderName);
                    method.addChild(resultType);
                    method.addChild(from);
                    method.addChild(count);
                    method.build();
                    
                    System.out.println(client.sendReceive(method).getFirstChildWithName(new QName("http://message.webservice.dorvetix", "return")).getText());
            } catch (AxisFault e) {
                    e.printStackTrace();
            }
    }
     
     /**
      * Sends the same action (getMessageCount), wrapper name and parameter values as testMessage.
      * Only the Java method name differs, so for the same mailbox state both print the same kind
      * of reply.
      */
     @Test
    public void testgetRMessageCount() {
            EndpointReference point = new EndpointReference("http://localhost:8080/tmweb/services/TM_MESSAGE");
            Options o = new Options();
            o.setTo(point);
            o.setAction("urn:getMessageCount");
            ServiceClient client = null;
            try {
                    client = new ServiceClient();
                    client.setOptions(o);
                    OMFactory fac = OMAbstractFactory.getOMFactory();
                    OMNamespace ona = fac.createOMNamespace("http://message.webservice.dorvetix", "");
                    OMElement method = fac.createOMElement("getMessageCount", ona);
                    OMElement userName = fac.createOMElement("userName", ona);
                    OMElement domain = fac.createOMElement("domain", ona);
                    OMElement folderName = fac.createOMElement("folderName", ona);
                    OMElement resultType= fac.createOMElement("resultType", ona);
                    OMElement apiName = fac.createOMElement("apiName", ona);
                    OMElement apiPassword = fac.createOMElement("apiPassword", ona);
                    
                    userName.setText("demo.user");
                    domain.setText("root");
                    folderName.setText("new");
                    resultType.setText("json");
                    apiName.setText("admin");
                    apiPassword.setText("API_PASSWORD");
                    
                    method.addChild(apiName);
                    method.addChild(apiPassword);
                    method.addChild(userName);
                    method.addChild(domain);
                    method.addChild(folderName);
                    method.addChild(resultType);
                    method.build();
                    
                    System.out.println(client.sendReceive(method).getFirstChildWithName(new QName("http://message.webservice.dorvetix", "return")).getText());
            } catch (AxisFault e) {
                    e.printStackTrace();
            }
    }
     
     /**
      * Calls getRMessage for one message ID in the new folder, with resultType json. It uses the
      * same ID as the content test below, so both address the same stored message.
      */
     @Test
    public void testgetRMessage() {
            EndpointReference point = new EndpointReference("http://localhost:8080/tmweb/services/TM_MESSAGE");
            Options o = new Options();
            o.setTo(point);
            o.setAction("urn:getRMessage");
            ServiceClient client = null;
            try {
                    client = new ServiceClient();
                    client.setOptions(o);
                    OMFactory fac = OMAbstractFactory.getOMFactory();
                    OMNamespace ona = fac.createOMNamespace("http://message.webservice.dorvetix", "");
                    OMElement method = fac.createOMElement("getRMessage", ona);
                    OMElement userName = fac.createOMElement("userName", ona);
                    OMElement domain = fac.createOMElement("domain", ona);
                    OMElement folderName = fac.createOMElement("folderName", ona);
                    OMElement resultType= fac.createOMElement("resultType", ona);
                    OMElement messageID= fac.createOMElement("messageID", ona);
                    OMElement apiName = fac.createOMElement("apiName", ona);
                    OMElement apiPassword = fac.createOMElement("apiPassword", ona);
                    
                    userName.setText("demo.user");
                    domain.setText("root");
                    folderName.setText("new");
                    resultType.setText("json");
                    // This ID must also be present in the new folder, because folderName is sent
                    // alongside it.
                    messageID.setText("1370662287001_5664_tm");
                    apiName.setText("admin");
                    apiPassword.setText("API_PASSWORD");
                    method.addChild(apiName);
                    method.addChild(apiPassword);
                    method.addChild(userName);
                    method.addChild(domain);
                    method.addChild(folderName);
                    method.addChild(resultType);
                    method.addChild(messageID);
                    method.build();
                    
                    System.out.println(client.sendReceive(method).getFirstChildWithName(new QName("http://message.webservice.dorvetix", "return")).getText());
            } catch (AxisFault e) {
                    e.printStackTrace();
            }
    }
     
    /**
     * Calls getRMessageContent with the same ID and parameter order as testgetRMessage but with
     * resultType xml. messageID is again the last child.
     */
    @Test
    public void testgetRMessageContent() {
    	EndpointReference point = new EndpointReference("http://localhost:8080/tmweb/services/TM_MESSAGE");
    	Options o = new Options();
    	o.setTo(point);
    	o.setAction("urn:getRMessageContent");
    	ServiceClient client = null;
        try {
                client = new ServiceClient();
                client.setOptions(o);
                OMFactory fac = OMAbstractFactory.getOMFactory();
                OMNamespace ona = fac.createOMNamespace("http://message.webservice.dorvetix", "");
                OMElement method = fac.createOMElement("getRMessageContent", ona);
                OMElement userName = fac.createOMElement("userName", ona);
                OMElement domain = fac.createOMElement("domain", ona);
                OMElement folderName = fac.createOMElement("folderName", ona);
                OMElement resultType= fac.createOMElement("resultType", ona);
                OMElement messageID= fac.createOMElement("messageID", ona);
                OMElement apiName = fac.createOMElement("apiName", ona);
                OMElement apiPassword = fac.createOMElement("apiPassword", ona);
                
                userName.setText("demo.user");
                domain.setText("root");
                folderName.setText("new");
                resultType.setText("xml");
                messageID.setText("1370662287001_5664_tm");
                
                apiName.setText("admin");
                apiPassword.setText("API_PASSWORD");
                
                method.addChild(apiName);
                method.addChild(apiPassword);
                method.addChild(userName);
                method.addChild(domain);
                method.addChild(folderName);
                method.addChild(resultType);
                method.addChild(messageID);
                method.build();
                
                System.out.println(client.sendReceive(method).getFirstChildWithName(new QName("http://message.webservice.dorvetix", "return")).getText());
        } catch (AxisFault e) {
                e.printStackTrace();
        }
    }
     
     
     
     /**
      * Sends a message through sendMessage from the configured user to an address of the form
      * user@domain. The subject and body are non-ASCII text, and sUseHtml is the string true.
      * Unlike the read requests, resultType is appended last, after the message fields.
      */
     @Test
    public void testsendMessage() {
            EndpointReference point = new EndpointReference("http://localhost:8080/tmweb/services/TM_MESSAGE");
            Options o = new Options();
            o.setTo(point);
            o.setAction("urn:sendMessage");
            ServiceClient client = null;
            try {
                    client = new ServiceClient();
                    client.setOptions(o);
                    OMFactory fac = OMAbstractFactory.getOMFactory();
                    OMNamespace ona = fac.createOMNamespace("http://message.webservice.dorvetix", "");
                    OMElement method = fac.createOMElement("sendMessage", ona);
                    OMElement userName = fac.createOMElement("userName", ona);
                    OMElement domain = fac.createOMElement("domain", ona);
                    OMElement to = fac.createOMElement("to", ona);
                    OMElement resultType = fac.createOMElement("resultType", ona);
                    OMElement subject = fac.createOMElement("subject", ona);
                    OMElement body= fac.createOMElement("body", ona);
                    OMElement sUseHtml= fac.createOMElement("sUseHtml", ona);
                    OMElement apiName = fac.createOMElement("apiName", ona);
                    OMElement apiPassword = fac.createOMElement("apiPassword", ona);
                    
                    userName.setText("demo.user");
                    domain.setText("root");
                    // The recipient's domain part matches the domain parameter sent with the
                    // request.
                    to.setText("demo.user@root");
                    resultType.setText("xml");
                    // Non-ASCII text goes into the element as-is; Axiom escapes only markup
                    // characters, and the characters travel in the message's default UTF-8
                    // encoding.
                    subject.setText("测试发送邮件");
                    body.setText("我是body中文！");
                    sUseHtml.setText("true");
                    apiName.setText("admin");
                    apiPassword.setText("API_PASSWORD");
                    
                    method.addChild(apiName);
                    method.addChild(apiPassword);
                    method.addChild(userName);
                    method.addChild(domain);
                    method.addChild(to);
                    method.addChild(subject);
                    method.addChild(body);
                    method.addChild(sUseHtml);
                    method.addChild(resultType);
                    method.build();
                    
                    // Reply handling follows the other sendReceive tests: only the return child's
                    // text is printed, and AxisFault is the only exception caught.
                    System.out.println(client.sendReceive(method).getFirstChildWithName(new QName("http://message.webservice.dorvetix", "return")).getText());
            } catch(AxisFault e){
                    e.printStackTrace();
            }
    }
     
     /**
      * Sends a message with a file attachment using SOAP with Attachments. sendReceive takes only
      * a payload element, so this test builds the whole SOAP 1.1 envelope itself, puts it in a
      * MessageContext with the attachments, and runs that context through an OperationClient for
      * an anonymous out-in exchange. The reply is then read from the inbound context.
      */
     @Test
     public void testADSendMail(){
    	EndpointReference point = new EndpointReference("http://localhost:8080/tmweb/services/TM_MESSAGE");
    	Options option = new Options();
    	option.setAction("urn:ADSendMessage");
    	option.setTo(point);
    	// With SwA enabled, the transport writes a MIME multipart message, with the envelope in
    	// the root part and the MessageContext attachments as further parts.
    	option
    			.setProperty(org.apache.axis2.Constants.Configuration.ENABLE_SWA,
    					"true");
    	option
    					.setTransportInProtocol(org.apache.axis2.Constants.TRANSPORT_HTTP);
    	// The SOAP 1.1 envelope namespace matches the getSOAP11Factory call below, so the options
    	// and the hand-built envelope agree on the SOAP version.
    	option
    					.setSoapVersionURI("http://schemas.xmlsoap.org/soap/envelope/");
    	ServiceClient client = null;
    	try {
    		client = new ServiceClient();
    		client.setOptions(option);

    		// ANON_OUT_IN_OP is the anonymous request-response operation. The client returned here
    		// accepts a prepared MessageContext, which sendReceive does not.
    		OperationClient mepClient = client
    					.createClient(ServiceClient.ANON_OUT_IN_OP);
    		// The attachment comes from a fixed local path. FileDataSource opens the file only
    		// when its data is streamed, so a missing file shows up during execute and is caught
    		// by the generic catch below.
    		File file = new File("C:\\QQ截图20130617154758.png");
    		FileDataSource ds = new FileDataSource(file);
    		DataHandler dh = new DataHandler(ds);

    		MessageContext mc = new MessageContext();
    		// The attachment key is the name percent-encoded from its UTF-8 bytes, so the content
    		// ID holds only ASCII; for example, a space becomes + and each non-ASCII character
    		// becomes several %XX groups.
    		mc.addAttachment(URLEncoder.encode("中文.png",
    					"UTF-8"), dh);
    		mc.addAttachment(URLEncoder.encode("中文.png",
    					"UTF-8"), dh);

    		SOAPFactory fac = OMAbstractFactory.getSOAP11Factory();
    		// getDefaultEnvelope returns an envelope with an empty body ready for the wrapper, so
    		// only the method element has to be added.
    		SOAPEnvelope env = fac.getDefaultEnvelope();

    		OMNamespace ona = fac.createOMNamespace("http://message.webservice.dorvetix",
    					"");
    		OMElement method = fac.createOMElement("ADSendMessage", ona);
    		
    		OMElement apiName = fac.createOMElement("apiName", ona);
            OMElement apiPassword = fac.createOMElement("apiPassword", ona);
            
    		// The parameters differ from the plain send test: the sender is an explicit from
    		// address, recipients go in tos, and there are cc, bcc, sSendType and folderName
    		// fields.
    		OMElement from = fac.createOMElement("from", ona);
    		OMElement tos = fac.createOMElement("tos", ona);
    		OMElement subject = fac.createOMElement("subject", ona);
    		OMElement body = fac.createOMElement("body", ona);
    		OMElement sHtml = fac.createOMElement("sHtml", ona);
    		OMElement sSendType = fac.createOMElement("sSendType", ona);
    		OMElement folderName= fac.createOMElement("folderName", ona);
    		OMElement resultType = fac.createOMElement("resultType", ona);
    		OMElement cc = fac.createOMElement("cc", ona);
    		OMElement bcc = fac.createOMElement("bcc", ona);

    		
    		from.setText("demo.user@root");
    		// Several recipients are packed into one string separated by semicolons, including a
    		// trailing separator; cc and bcc use the same single-string form.
    		tos.setText("sample.user@root;other.user@mail.example;");
    		cc.setText("");
    		bcc.setText("copy.user@mail.example");
    		subject.setText("测试附件");
    		body.setText("内容");
    		sHtml.setText("false");
    		sSendType.setText("1");
    		folderName.setText("new");
    		resultType.setText("json");
    		apiName.setText("admin");
            apiPassword.setText("API_PASSWORD");
            
    		method.addChild(apiName);
    		method.addChild(apiPassword);
    		method.addChild(from);
    		method.addChild(tos);
    		method.addChild(subject);
    		method.addChild(body);
    		method.addChild(sHtml);
    		method.addChild(sSendType);
    		method.addChild(folderName);
    		method.addChild(resultType);
    		method.addChild(cc);
    		method.addChild(bcc);
    		
    		// The wrapper goes into the envelope body, and the envelope is set on mc before the
    		// context is handed to the operation client. The client sends the context's envelope
    		// and attachments when execute runs.
    		env.getBody().addChild(method);
    		mc.setEnvelope(env);
    		mepClient.addMessageContext(mc);
    		// execute(true) blocks until the exchange completes, so the inbound context is
    		// available on the next line.
    		mepClient.execute(true);

    		// "In" is the message label Axis2 uses for the reply in an out-in exchange.
    		MessageContext response = mepClient.getMessageContext("In");
    		SOAPBody responseBody = response.getEnvelope().getBody();
    		// The body's first element is the response wrapper, and its return child holds the
    		// result. A reply without either element throws a NullPointerException, which the
    		// catch below also handles.
    		OMElement element = responseBody.getFirstElement().getFirstChildWithName(new QName("http://message.webservice.dorvetix", "return"));
    		System.out.println(element.getText());
    		} catch (Exception e) {
    			e.printStackTrace();
    		}
    	
     }
     
     /**
      * Removes two messages from the new folder in one deleteMsg call. The folder is passed as
      * mbtype rather than folderName, and the IDs travel together in msgIds.
      */
     @Test
    public void testDelMsg() {
            EndpointReference point = new EndpointReference("http://localhost:8080/tmweb/services/TM_MESSAGE");
            Options options = new Options();
            options.setTo(point);
            options.setAction("urn:deleteMsg");
            ServiceClient client = null;
            try {
                    client = new ServiceClient();
                    client.setOptions(options);
                    OMFactory fac = OMAbstractFactory.getOMFactory();
                    OMNamespace ona = fac.createOMNamespace("http://message.webservice.dorvetix", "");
                    OMElement method = fac.createOMElement("deleteMsg", ona);
                    OMElement domain = fac.createOMElement("domain", ona);
                    OMElement userName = fac.createOMElement("userName", ona);
                    OMElement mbtype = fac.createOMElement("mbtype", ona);
                    OMElement msgIds = fac.createOMElement("msgIds", ona);                  
                    OMElement resultType = fac.createOMElement("resultType", ona);
                    OMElement apiName = fac.createOMElement("apiName", ona);
                    OMElement apiPassword = fac.createOMElement("apiPassword", ona);
                    
                    domain.setText("root");
                    userName.setText("demo.user");
                    mbtype.setText("new");
                    // Two IDs joined by a comma with no surrounding spaces, as one text value.
                    msgIds.setText("1371112944001_5968_tm,1371112712001_5940_tm");
                    resultType.setText("json");
                    apiName.setText("admin");
                    apiPassword.setText("API_PASSWORD");
                    
                    method.addChild(apiName);
                    method.addChild(apiPassword);
                    method.addChild(userName);
                    method.addChild(domain);
                    method.addChild(mbtype);
                    method.addChild(msgIds);
                    method.addChild(resultType);
                    
                    method.build();
                    
                    // Prints the return text. As in the other sendReceive tests, a missing return
                    // child throws outside the AxisFault catch.
                    System.out.println(client.sendReceive(method).getFirstChildWithName(new QName("http://message.webservice.dorvetix", "return")).getText());
            } catch (AxisFault e) {
                    e.printStackTrace();
            }

    }
    
    /**
     * Requests trace details for one message ID through getMailTraceDetail, paged by start and
     * limit, with resultType json. This call takes no folder parameter.
     */
    @Test
    public void testgetMailTrace() {
            EndpointReference point = new EndpointReference("http://localhost:8080/tmweb/services/TM_MESSAGE");
            Options o = new Options();
            o.setTo(point);
            o.setAction("urn:getMailTraceDetail");
            ServiceClient client = null;
            try {
                    client = new ServiceClient();
                    client.setOptions(o);
                    OMFactory fac = OMAbstractFactory.getOMFactory();
                    OMNamespace ona = fac.createOMNamespace("http://message.webservice.dorvetix", "");
                    OMElement method = fac.createOMElement("getMailTraceDetail", ona);
                    OMElement userName = fac.createOMElement("userName", ona);
                    OMElement domain = fac.createOMElement("domain", ona);
                    
                    OMElement msgId = fac.createOMElement("msgId", ona);
                    OMElement start = fac.createOMElement("start", ona);
                    OMElement limit= fac.createOMElement("limit", ona);
                    
                    OMElement resultType= fac.createOMElement("resultType", ona);
                    OMElement apiName = fac.createOMElement("apiName", ona);
                    OMElement apiPassword = fac.createOMElement("apiPassword", ona);
                    
                    domain.setText("root");
                    userName.setText("demo.user");
                    msgId.setText("1374204585951_1374202827184_wm");
                    resultType.setText("json");
                    // Starts from 0, unlike sFrom and startIndex in the other paging calls, which
                    // are sent as 1.
                    start.setText("0");
                    // Up to ten trace entries, beginning at the start value above.
                    limit.setText("10");
                    apiName.setText("admin");
                    apiPassword.setText("API_PASSWORD");
                    
                    method.addChild(apiName);
                    method.addChild(apiPassword);
                    method.addChild(userName);
                    method.addChild(domain);
                    method.addChild(msgId);
                    method.addChild(start);
                    method.addChild(limit);
                    method.addChild(resultType);
                    method.build();
                    
                    System.out.println(client.sendReceive(method).getFirstChildWithName(new QName("http://message.webservice.dorvetix", "return")).getText());
            } catch (AxisFault e) {
                    e.printStackTrace();
            }
    }
     
     /**
      * Calls withdraw for a single message ID. The payload carries only the credentials, userName,
      * domain, msgId and resultType, with msgId taking the same form of ID as the trace test
      * rather than the IDs used by the folder reads.
      */
     @Test
     public void withdraw(){
        EndpointReference point = new EndpointReference("http://localhost:8080/tmweb/services/TM_MESSAGE");
        Options o = new Options();
        o.setTo(point);	
        o.setAction("urn:withdraw");	
        ServiceClient client = null;
        try {
            client = new ServiceClient();
            client.setOptions(o);
            
            OMFactory fac = OMAbstractFactory.getOMFactory();
            OMNamespace ona = fac.createOMNamespace("http://message.webservice.dorvetix", "");
            OMElement method = fac.createOMElement("withdraw", ona);
            
            OMElement userName = fac.createOMElement("userName", ona);
            OMElement domain = fac.createOMElement("domain", ona);           
            OMElement msgId = fac.createOMElement("msgId", ona);           
            OMElement resultType = fac.createOMElement("resultType", ona);
            OMElement apiName = fac.createOMElement("apiName", ona);
            OMElement apiPassword = fac.createOMElement("apiPassword", ona);
            
            domain.setText("root");
            userName.setText("demo.user");
            msgId.setText("1374204439045_1374202826813_wm");
            resultType.setText("json");
            
            apiName.setText("admin");
            apiPassword.setText("API_PASSWORD");
                    
            method.addChild(apiName);
            method.addChild(apiPassword);
            method.addChild(userName);
            method.addChild(domain);
            method.addChild(msgId);
            method.addChild(resultType);
            
            method.build();
            
            // The reply is printed the same way as in the other sendReceive tests, and only
            // AxisFault is caught.
            System.out.println(client.sendReceive(method).getFirstChildWithName(new QName("http://message.webservice.dorvetix", "return")).getText());
            
        } catch (AxisFault e) {
            e.printStackTrace();
        }
    }
     
   /**
    * Schedules a message through sendMessageSometime. It uses the same attachment path, SwA
    * options, envelope, MessageContext and OperationClient steps as testADSendMail, plus a
    * sometime parameter set two minutes ahead of the local clock. The reply is read from the
    * inbound context in the same way.
    */
   @Test
     public void testSendMailSometime(){
    	EndpointReference point = new EndpointReference("http://localhost:8080/tmweb/services/TM_MESSAGE");
    	Options option = new Options();
    	option.setAction("urn:sendMessageSometime");
    	option.setTo(point);
    	option
    			.setProperty(org.apache.axis2.Constants.Configuration.ENABLE_SWA,
    					"true");
    	option
    					.setTransportInProtocol(org.apache.axis2.Constants.TRANSPORT_HTTP);
    	option
    					.setSoapVersionURI("http://schemas.xmlsoap.org/soap/envelope/");
    	ServiceClient client = null;
    	try {
    		client = new ServiceClient();
    		client.setOptions(option);

    		OperationClient mepClient = client
    					.createClient(ServiceClient.ANON_OUT_IN_OP);
    		File file = new File("C:\\QQ截图20130617154758.png");
    		FileDataSource ds = new FileDataSource(file);
    		DataHandler dh = new DataHandler(ds);

    		MessageContext mc = new MessageContext();
    		mc.addAttachment(URLEncoder.encode("中文.png",
    					"UTF-8"), dh);
    		mc.addAttachment(URLEncoder.encode("中文.png",
    					"UTF-8"), dh);

    		SOAPFactory fac = OMAbstractFactory.getSOAP11Factory();
    		SOAPEnvelope env = fac.getDefaultEnvelope();

    		OMNamespace ona = fac.createOMNamespace("http://message.webservice.dorvetix",
    					"");
    		OMElement method = fac.createOMElement("sendMessageSometime", ona);
    		
    		// Unlike the ADSendMessage wrapper, this one has no cc, bcc, sSendType or folderName
    		// children.
    		OMElement from = fac.createOMElement("from", ona);
    		OMElement tos = fac.createOMElement("tos", ona);
    		OMElement subject = fac.createOMElement("subject", ona);
    		OMElement body = fac.createOMElement("body", ona);
    		OMElement sHtml = fac.createOMElement("sHtml", ona);
    		OMElement sometime= fac.createOMElement("sometime", ona);  //定时发送为精确到分钟的 长度为12位整型长度
    		OMElement resultType = fac.createOMElement("resultType", ona);
    		OMElement apiName = fac.createOMElement("apiName", ona);
    		OMElement apiPassword = fac.createOMElement("apiPassword", ona);
    		
    		from.setText("demo.user@root");
    		tos.setText("sample.user@root");
    		subject.setText("测试附件");
    		body.setText("内容");
    		sHtml.setText("false");
    		// The send time comes from the client's clock and is formatted in the JVM's default
    		// time zone.
    		Date now=new Date();
    		// Date.setMinutes is lenient, so overflow carries into the hour: at 10:59,
    		// getMinutes() + 2 is 61 and the result is 11:01; at 23:59 the carry also moves the
    		// day forward.
    		now.setMinutes(now.getMinutes()+2);
    		// HH gives the 24-hour clock and mm the minute, so 2:05 in the afternoon ends the
    		// string in 1405; seconds are dropped.
    		SimpleDateFormat sdf=new SimpleDateFormat("yyyyMMddHHmm");
    		sometime.setText(sdf.format(now));
    		resultType.setText("json");
    		apiName.setText("admin");
    		apiPassword.setText("API_PASSWORD");
    		method.addChild(apiName);
    		method.addChild(apiPassword);
    		method.addChild(from);
    		method.addChild(tos);
    		method.addChild(subject);
    		method.addChild(body);
    		method.addChild(sHtml);
    		method.addChild(sometime);
    		method.addChild(resultType);
    		// The wrapper joins the default envelope's body, then the envelope and the two
    		// attachment entries ride in mc as in the other attachment test.
    		env.getBody().addChild(method);
    		mc.setEnvelope(env);
    		mepClient.addMessageContext(mc);
    		mepClient.execute(true);

    		MessageContext response = mepClient.getMessageContext("In");
    		SOAPBody responseBody = response.getEnvelope().getBody();
    		OMElement element = responseBody.getFirstElement().getFirstChildWithName(new QName("http://message.webservice.dorvetix", "return"));
    		System.out.println(element.getText());
    		} catch (Exception e) {
    			e.printStackTrace();
    		}
    	
     }
     
     /**
      * Runs searchMail for the configured mailbox with a query string, a recipient filter and
      * paging from index 1, with at most 50 results. The subject, sender, content, attname,
      * folder, starttime and endtime elements are created and appended but never given text, so
      * they go out as elements with no content.
      */
     @Test
    public void testSearch() {
            EndpointReference point = new EndpointReference("http://localhost:8080/tmweb/services/TM_MESSAGE");
            Options o = new Options();
            o.setTo(point);
            o.setAction("urn:searchMail");
            ServiceClient client = null;
            try {
                    client = new ServiceClient();
                    client.setOptions(o);
                    OMFactory fac = OMAbstractFactory.getOMFactory();
                    OMNamespace ona = fac.createOMNamespace("http://message.webservice.dorvetix", "");
                    OMElement method = fac.createOMElement("searchMail", ona);
                    OMElement userName = fac.createOMElement("userName", ona);
                    OMElement domain = fac.createOMElement("domain", ona);
                    
                    OMElement subject = fac.createOMElement("subject", ona);
                    OMElement sender = fac.createOMElement("sender", ona);
                    OMElement rcpt = fac.createOMElement("rcpt", ona);
                    OMElement content = fac.createOMElement("content", ona);
                    OMElement attname = fac.createOMElement("attname", ona);
                    OMElement folder = fac.createOMElement("folder", ona);
                    
                    OMElement starttime = fac.createOMElement("starttime", ona);
                    OMElement endtime = fac.createOMElement("endtime", ona);
                    
                    OMElement strQuery = fac.createOMElement("strQuery", ona);
                    OMElement startIndex = fac.createOMElement("startIndex", ona);
                    OMElement limit = fac.createOMElement("limit", ona);                    
                    OMElement resultType= fac.createOMElement("resultType", ona);
                    
                    OMElement apiName = fac.createOMElement("apiName", ona);
                    OMElement apiPassword = fac.createOMElement("apiPassword", ona);
                    
                    domain.setText("root");
                    userName.setText("demo.user");
                    resultType.setText("json");
                    // The query is non-ASCII text, carried in the UTF-8 message like the subjects
                    // in the send tests.
                    strQuery.setText("测试");
                    rcpt.setText("demo.user@root");
                    // startIndex begins at 1, like sFrom in the list tests.
                    startIndex.setText("1");
                    limit.setText("50");
                    resultType.setText("xml");
                    apiName.setText("admin");
                    apiPassword.setText("API_PASSWORD");
                    method.addChild(apiName);
                    method.addChild(apiPassword);
                    method.addChild(userName);
                    method.addChild(domain);
                    method.addChild(subject);
                    method.addChild(sender);
                    method.addChild(rcpt);
                    method.addChild(content);
                    method.addChild(attname);
                    method.addChild(folder);
                    method.addChild(starttime);
                    method.addChild(endtime);
                    method.addChild(strQuery);
                    method.addChild(startIndex);
                    method.addChild(limit);
                    // resultType is appended last, after the paging fields. The payload follows
                    // these addChild calls, not the order of the setText calls above.
                    method.addChild(resultType);
                    method.build();
                    
                    // Prints the return child's text; a reply without that child throws a
                    // NullPointerException, which the AxisFault catch does not handle.
                    System.out.println(client.sendReceive(method).getFirstChildWithName(new QName("http://message.webservice.dorvetix", "return")).getText());
            } catch (AxisFault e) {
                    e.printStackTrace();
            }
    }
    
}
