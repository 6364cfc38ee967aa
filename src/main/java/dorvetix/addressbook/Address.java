/*
 * Holds the fields of one contact and converts it to and from an address XML element. getFullId
 * builds a slash path from the parent folder's full id, getXml writes the fields as escaped child
 * elements, and parseXml together with parseParam reads such an element back through ConfParam.
 */
package dorvetix.addressbook;

import dorvetix.util.ConfParam;
import dorvetix.util.Param;
import dorvetix.util.Util;

/**
 * One contact of an address book. It lives in the alAddress list of its folder.
 */
public class Address {
	public String m_id = "";
	public String Name = "";
	public String EmailAddress = "";
	/** EmailAddress in display form: "name" <mail> */
	public String EmailAddress_x = "";
	public String First_name = "";
	public String Last_name = "";
	public String Jid = "";
	public String Organization = "";
	public String Department = "";
	public String Address = "";
	public String City = "";
	public String Postalcode = "";
	public String Telephone = "";
	public String Mobile = "";
	public String State_province = "";
	public String Country = "";
	public String Employment = "";
	public String fax = "";
	public boolean isList = false;

	/**
	 * Unlike the text fields above, domain and username start as null.
	 */
	public String domain = null;
	public String username = null;
	public String m_foldertype = "";
	/** id of the folder in database mode */
	public String addressfolderid = "";
	/**
	 * When null, getFullId places the address directly under "/".
	 */
	public AddressFolder m_parentFolder = null;

	/**
	 * Full id: the full id of the folder followed by the id of the address, e.g. "/12/34".
	 */
	public String getFullId() {
		String strParent = "/";
		if (m_parentFolder != null) {
			strParent = m_parentFolder.getFullId();
		}
		// Avoids a double slash: parent "/" with id "34" gives "/34", and parent "/12" gives
		// "/12/34".
		if (strParent.endsWith("/")) {
			return strParent + m_id;
		}
		return strParent + "/" + m_id;
	}

	private static void appendElement(StringBuffer sb, String name, String value) {
		sb.append("<").append(name).append(">");
		// A null value becomes an empty element; the text goes through Util.htmlspecialchars
		// before it is put between the tags.
		sb.append(Util.htmlspecialchars(value == null ? "" : value, false, false));
		sb.append("</").append(name).append(">\r\n");
	}

	/**
	 * The address element of address.xml, read back by AddressList.parseAddress.
	 */
	public String getXml() {
		StringBuffer sb = new StringBuffer();
		// islist is written as an attribute, not as a child element, and every line ends with
		// CRLF.
		sb.append("<address islist=\"").append(isList ? "true" : "false").append("\">\r\n");
		appendElement(sb, "id", m_id);
		appendElement(sb, "name", Name);
		appendElement(sb, "email", EmailAddress);
		appendElement(sb, "first_name", First_name);
		appendElement(sb, "last_name", Last_name);
		appendElement(sb, "jid", Jid);
		appendElement(sb, "organization", Organization);
		appendElement(sb, "department", Department);
		appendElement(sb, "address", Address);
		appendElement(sb, "city", City);
		appendElement(sb, "postalcode", Postalcode);
		appendElement(sb, "telephone", Telephone);
		appendElement(sb, "mobile", Mobile);
		appendElement(sb, "state_province", State_province);
		appendElement(sb, "country", Country);
		appendElement(sb, "employment", Employment);
		sb.append("</address>\r\n");
		return sb.toString();
	}

	/**
	 * Reads an address element (the form getXml writes) into a new Address; null when the text
	 * is not such an element.
	 */
	public static Address parseXml(String xml) {
		ConfParam cf = new ConfParam();
		// A positive result from OpenString is taken as a parse failure and gives null.
		if (cf.OpenString(xml) > 0) {
			return null;
		}
		Param p = cf.GetParam("address");
		if (p == null) {
			return null;
		}
		return parseParam(p);
	}

	static Address parseParam(Param p) {
		Address addr = new Address();
		// The islist attribute is read first; a later islist child element, when present,
		// overrides it.
		addr.isList = "true".equalsIgnoreCase(p.getAttribte("islist"));
		for (int i = 0; i < p.alSubParam.size(); i++) {
			Param sub = (Param) p.alSubParam.get(i);
			String n = sub.ElementName;
			// A missing value becomes "", and element names that match none of the branches below
			// are ignored.
			String v = sub.ParamValue == null ? "" : sub.ParamValue;
			if (n.equals("id")) addr.m_id = v;
			else if (n.equals("name")) addr.Name = v;
			else if (n.equals("email")) addr.EmailAddress = v;
			else if (n.equals("first_name")) addr.First_name = v;
			else if (n.equals("last_name")) addr.Last_name = v;
			else if (n.equals("jid")) addr.Jid = v;
			else if (n.equals("organization")) addr.Organization = v;
			else if (n.equals("department")) addr.Department = v;
			else if (n.equals("address")) addr.Address = v;
			else if (n.equals("city")) addr.City = v;
			else if (n.equals("postalcode")) addr.Postalcode = v;
			else if (n.equals("telephone")) addr.Telephone = v;
			else if (n.equals("mobile")) addr.Mobile = v;
			else if (n.equals("state_province")) addr.State_province = v;
			else if (n.equals("country")) addr.Country = v;
			else if (n.equals("employment")) addr.Employment = v;
			else if (n.equals("fax")) addr.fax = v;
			else if (n.equals("islist")) addr.isList = "true".equalsIgnoreCase(v);
		}
		// EmailAddress_x gets the same plain text as EmailAddress.
		addr.EmailAddress_x = addr.EmailAddress;
		return addr;
	}
}
