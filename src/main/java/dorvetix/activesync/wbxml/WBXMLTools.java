/*
 * Converts between ActiveSync WBXML bytes and DOM documents, using the code-page tables PAGE_NAMES
 * and PAGE_TAGS. Static indexes, built once when the class loads, map page names and tag names
 * back to numbers for encoding. toWbxml writes a fixed header and then walks the element tree
 * recursively; it emits a page switch only when the page changes, and it shares the current page
 * through a one-element array. toXml reads the header and then runs a token loop that tracks the
 * current page and the current parent node, building namespaced elements and text nodes. At the
 * end it declares on the root every namespace it used.
 */
package dorvetix.activesync.wbxml;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * ActiveSync 的 WBXML (WBXML 1.3, 代码页见 MS-ASWBXML) 与 XML DOM 之间的转换。
 * <p>
 * 编码: 元素的代码页取自其命名空间 (如 "AirSync" 或 "AirSync:"), 或元素名的前缀 ("Email:Subject"),
 * 否则用 defaultNamespace。只有文本的元素写成 STR_I, 没有内容的元素写成不带内容位的标记。属性不编码。
 * <p>
 * 解码: 根元素所在代码页作为默认命名空间 (不带前缀), 其它代码页的元素名带前缀, 命名空间 URI 就是代码页名,
 * 并在根元素上声明。OPAQUE 数据按 UTF-8 解成文本。
 */
public class WBXMLTools {

	/**
	 * These are the global WBXML token values. The rows 0x00-0x04, 0x40-0x44, 0x80-0x84 and
	 * 0xC0-0xC4 are reserved. Every other byte in the token stream is a tag, with bit 0x40 meaning
	 * content follows and bit 0x80 meaning attributes follow.
	 */
	private static final int SWITCH_PAGE = 0x00;

	private static final int END = 0x01;

	private static final int ENTITY = 0x02;

	private static final int STR_I = 0x03;

	private static final int LITERAL = 0x04;

	/**
	 * Only EXT_I_0 and EXT_I_2 are named; the decoder writes the token between them as EXT_I_0 +
	 * 1, and does the same for the T and plain extension rows.
	 */
	private static final int EXT_I_0 = 0x40;

	private static final int EXT_I_2 = 0x42;

	private static final int PI = 0x43;

	private static final int LITERAL_C = 0x44;

	private static final int EXT_T_0 = 0x80;

	private static final int EXT_T_2 = 0x82;

	private static final int STR_T = 0x83;

	private static final int LITERAL_A = 0x84;

	private static final int EXT_0 = 0xC0;

	private static final int EXT_2 = 0xC2;

	private static final int OPAQUE = 0xC3;

	private static final int LITERAL_AC = 0xC4;

	/**
	 * This is the reserved namespace for xmlns attributes, which setAttributeNS requires when
	 * toXml declares namespaces on the root.
	 */
	private static final String XMLNS = "http://www.w3.org/2000/xmlns/";

	/** 代码页名, 下标即页号 */
	private static final String[] PAGE_NAMES = { "AirSync", "Contacts", "Email", "AirNotify", "Calendar", "Move",
			"GetItemEstimate", "FolderHierarchy", "MeetingResponse", "Tasks", "ResolveRecipients", "ValidateCert",
			"Contacts2", "Ping", "Provision", "Search", "GAL", "AirSyncBase", "Settings", "DocumentLibrary",
			"ItemOperations", "ComposeMail", "Email2", "Notes", "RightsManagement" };

	/** 每个代码页从标记 0x05 起的标记名, null 表示未用 */
	private static final String[][] PAGE_TAGS = {
			// 0 AirSync
			{ "Sync", "Responses", "Add", "Change", "Delete", "Fetch", "SyncKey", "ClientId", "ServerId", "Status",
					"Collection", "Class", "Version", "CollectionId", "GetChanges", "MoreAvailable", "WindowSize",
					"Commands", "Options", "FilterType", "Truncation", "RtfTruncation", "Conflict", "Collections",
					"ApplicationData", "DeletesAsMoves", "NotifyGUID", "Supported", "SoftDelete", "MIMESupport",
					"MIMETruncation", "Wait", "Limit", "Partial", "ConversationMode", "MaxItems", "HeartbeatInterval" },
			// 1 Contacts
			{ "Anniversary", "AssistantName", "AssistantPhoneNumber", "Birthday", "Body", "BodySize", "BodyTruncated",
					"Business2PhoneNumber", "BusinessAddressCity", "BusinessAddressCountry", "BusinessAddressPostalCode",
					"BusinessAddressState", "BusinessAddressStreet", "BusinessFaxNumber", "BusinessPhoneNumber",
					"CarPhoneNumber", "Categories", "Category", "Children", "Child", "CompanyName", "Department",
					"Email1Address", "Email2Address", "Email3Address", "FileAs", "FirstName", "Home2PhoneNumber",
					"HomeAddressCity", "HomeAddressCountry", "HomeAddressPostalCode", "HomeAddressState",
					"HomeAddressStreet", "HomeFaxNumber", "HomePhoneNumber", "JobTitle", "LastName", "MiddleName",
					"MobilePhoneNumber", "OfficeLocation", "OtherAddressCity", "OtherAddressCountry",
					"OtherAddressPostalCode", "OtherAddressState", "OtherAddressStreet", "PagerNumber",
					"RadioPhoneNumber", "Spouse", "Suffix", "Title", "WebPage", "YomiCompanyName", "YomiFirstName",
					"YomiLastName", "CompressedRTF", "Picture", "Alias", "WeightedRank" },
			// 2 Email
			{ "Attachment", "Attachments", "AttName", "AttSize", "Att0Id", "AttMethod", "AttRemoved", "Body", "BodySize",
					"BodyTruncated", "DateReceived", "DisplayName", "DisplayTo", "Importance", "MessageClass", "Subject",
					"Read", "To", "Cc", "From", "ReplyTo", "AllDayEvent", "Categories", "Category", "DtStamp", "EndTime",
					"InstanceType", "BusyStatus", "Location", "MeetingRequest", "Organizer", "RecurrenceId", "Reminder",
					"ResponseRequested", "Recurrences", "Recurrence", "Type", "Until", "Occurrences", "Interval",
					"DayOfWeek", "DayOfMonth", "WeekOfMonth", "MonthOfYear", "StartTime", "Sensitivity", "TimeZone",
					"GlobalObjId", "ThreadTopic", "MIMEData", "MIMETruncated", "MIMESize", "InternetCPID", "Flag",
					"Status", "ContentClass", "FlagType", "CompleteTime", "DisallowNewTimeProposal" },
			// 3 AirNotify
			{},
			// 4 Calendar
			{ "TimeZone", "AllDayEvent", "Attendees", "Attendee", "Email", "Name", "Body", "BodyTruncated", "BusyStatus",
					"Categories", "Category", "CompressedRTF", "DtStamp", "EndTime", "Exception", "Exceptions", "Deleted",
					"ExceptionStartTime", "Location", "MeetingStatus", "OrganizerEmail", "OrganizerName", "Recurrence",
					"Type", "Until", "Occurrences", "Interval", "DayOfWeek", "DayOfMonth", "WeekOfMonth", "MonthOfYear",
					"Reminder", "Sensitivity", "Subject", "StartTime", "UID", "AttendeeStatus", "AttendeeType" },
			// 5 Move
			{ "MoveItems", "Move", "SrcMsgId", "SrcFldId", "DstFldId", "Response", "Status", "DstMsgId" },
			// 6 GetItemEstimate
			{ "GetItemEstimate", "Version", "Collections", "Collection", "Class", "CollectionId", "DateTime", "Estimate",
					"Response", "Status" },
			// 7 FolderHierarchy
			{ "Folders", "Folder", "DisplayName", "ServerId", "ParentId", "Type", "Response", "Status", "ContentClass",
					"Changes", "Add", "Delete", "Update", "SyncKey", "FolderCreate", "FolderDelete", "FolderUpdate",
					"FolderSync", "Count", "Version" },
			// 8 MeetingResponse
			{ "CalendarId", "CollectionId", "MeetingResponse", "RequestId", "Request", "Result", "Status",
					"UserResponse", "Version", "InstanceId" },
			// 9 Tasks
			{},
			// 10 ResolveRecipients
			{},
			// 11 ValidateCert
			{},
			// 12 Contacts2
			{ "CustomerId", "GovernmentId", "IMAddress", "IMAddress2", "IMAddress3", "ManagerName", "CompanyMainPhone",
					"AccountName", "NickName", "MMS" },
			// 13 Ping
			{ "Ping", "AutdState", "Status", "HeartbeatInterval", "Folders", "Folder", "Id", "Class", "MaxFolders" },
			// 14 Provision
			{ "Provision", "Policies", "Policy", "PolicyType", "PolicyKey", "Data", "Status", "RemoteWipe" },
			// 15 Search
			{ "Search", "Stores", "Store", "Name", "Query", "Options", "Range", "Status", "Response", "Result",
					"Properties", "Total", "EqualTo", "Value", "And", "Or", "FreeText", "SubstringOp", "DeepTraversal",
					"LongId", "RebuildResults", "LessThan", "GreaterThan", "Schema", "Supported", "UserName", "Password",
					"ConversationId", "Picture", "MaxSize", "MaxPictures" },
			// 16 GAL
			{ "DisplayName", "Phone", "Office", "Title", "Company", "Alias", "FirstName", "LastName", "HomePhone",
					"MobilePhone", "EmailAddress", "Picture", "Status", "Data" },
			// 17 AirSyncBase
			{ "BodyPreference", "Type", "TruncationSize", "AllOrNone", null, "Body", "Data", "EstimatedDataSize",
					"Truncated", "Attachments", "Attachment", "DisplayName", "FileReference", "Method", "ContentId",
					"ContentLocation", "IsInline", "NativeBodyType", "ContentType", "Preview", "BodyPartPreference",
					"BodyPart", "Status" },
			// 18 Settings
			{ "Settings", "Status", "Get", "Set", "Oof", "OofState", "StartTime", "EndTime", "OofMessage",
					"AppliesToInternal", "AppliesToExternalKnown", "AppliesToExternalUnknown", "Enabled",
					"ReplyMessage", "BodyType", "DevicePassword", "Password", "DeviceInformation", "Model", "IMEI",
					"FriendlyName", "OS", "OSLanguage", "PhoneNumber", "UserInformation", "EmailAddresses",
					"SmtpAddress", "UserAgent", "EnableOutboundSMS", "MobileOperator", "PrimarySmtpAddress", "Accounts",
					"Account", "AccountId", "AccountName", "UserDisplayName", "SendDisabled", null,
					"RightsManagementInformation" },
			// 19 DocumentLibrary
			{ "LinkId", "DisplayName", "IsFolder", "CreationDate", "LastModifiedDate", "IsHidden", "ContentLength",
					"ContentType" },
			// 20 ItemOperations
			{ "ItemOperations", "Fetch", "Store", "Options", "Range", "Total", "Properties", "Data", "Status",
					"Response", "Version", "Schema", "Part", "EmptyFolderContents", "DeleteSubFolders", "UserName",
					"Password", "Move", "DstFldId", "ConversationId", "MoveAlways" },
			// 21 ComposeMail
			{ "SendMail", "SmartForward", "SmartReply", "SaveInSentItems", "ReplaceMime", null, "Source", "FolderId",
					"ItemId", "LongId", "InstanceId", "Mime", "ClientId", "Status", "AccountId" },
			// 22 Email2
			{ "UmCallerID", "UmUserNotes", "UmAttDuration", "UmAttOrder", "ConversationId", "ConversationIndex",
					"LastVerbExecuted", "LastVerbExecutionTime", "ReceivedAsBcc", "Sender", "CalendarType",
					"IsLeapMonth", "AccountId", "FirstDayOfWeek", "MeetingMessageType" },
			// 23 Notes
			{},
			// 24 RightsManagement
			{ "RightsManagementSupport", "RightsManagementTemplates", "RightsManagementTemplate",
					"RightsManagementLicense", "EditAllowed", "ReplyAllowed", "ReplyAllAllowed", "ForwardAllowed",
					"ModifyRecipientsAllowed", "ExtractAllowed", "PrintAllowed", "ExportAllowed",
					"ProgrammaticAccessAllowed", "Owner", "ContentExpiryDate", "TemplateID", "TemplateName",
					"TemplateDescription", "ContentOwner", "RemoveRightsManagementDistribution" } };

	/**
	 * Keys are lowercased, so pageOf finds a page whatever case the name arrives in.
	 */
	private static final Map PAGE_INDEX = new HashMap();// 小写页名 -> Integer

	/**
	 * writeElement tries this exact-case index first and falls back to TAG_INDEX_LC.
	 */
	private static final Map[] TAG_INDEX = new Map[PAGE_TAGS.length];// 标记名 -> Integer

	private static final Map[] TAG_INDEX_LC = new Map[PAGE_TAGS.length];// 小写标记名 -> Integer

	static {
		for (int p = 0; p < PAGE_NAMES.length; p++) {
			PAGE_INDEX.put(PAGE_NAMES[p].toLowerCase(), Integer.valueOf(p));
			TAG_INDEX[p] = new HashMap();
			TAG_INDEX_LC[p] = new HashMap();
			// Tag tokens start at 0x05 because 0x00-0x04 are global tokens, so array index i maps
			// to token i + 5. For example, AirSync "SyncKey" at index 6 becomes 0x0B. Null slots
			// get no entry but still use up their number.
			for (int i = 0; i < PAGE_TAGS[p].length; i++) {
				if (PAGE_TAGS[p][i] != null) {
					TAG_INDEX[p].put(PAGE_TAGS[p][i], Integer.valueOf(i + 5));
					TAG_INDEX_LC[p].put(PAGE_TAGS[p][i].toLowerCase(), Integer.valueOf(i + 5));
				}
			}
		}
	}

	// ---------------------------------------------------------------- 编码

	/**
	 * 把 XML 文档编码成 WBXML。
	 * 
	 * @param defaultNamespace
	 *            没有命名空间也没有前缀的元素所在的代码页名, 例如 "FolderHierarchy"
	 */
	public static byte[] toWbxml(String defaultNamespace, Document doc) throws IOException {
		if (doc == null || doc.getDocumentElement() == null)
			throw new IOException("no xml document");
		int defaultPage = pageOf(defaultNamespace);
		if (defaultPage < 0)
			throw new IOException("unknown code page: " + defaultNamespace);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The header is version byte 0x03, public id 1, charset 0x6A (UTF-8, per the inline note)
		// and string-table length 0. toXml reads these four fields in the same order.
		out.write(0x03);// WBXML 1.3
		writeMbUInt32(out, 0x01);// 未知的 public id
		writeMbUInt32(out, 0x6A);// UTF-8
		writeMbUInt32(out, 0);// 没有字符串表
		// The current page starts at 0 because a WBXML token stream begins in page 0. A root
		// element in page 0 therefore needs no initial SWITCH_PAGE.
		int[] curPage = { 0 };
		writeElement(out, doc.getDocumentElement(), defaultPage, curPage);
		return out.toByteArray();
	}

	/**
	 * Trailing colons are removed and case is ignored, so " airsync: " and "AirSync" both give 0.
	 * A null or unknown name gives -1.
	 */
	private static int pageOf(String ns) {
		if (ns == null)
			return -1;
		String s = ns.trim();
		while (s.endsWith(":"))
			s = s.substring(0, s.length() - 1);
		Integer i = (Integer) PAGE_INDEX.get(s.toLowerCase());
		return i == null ? -1 : i.intValue();
	}

	private static void writeElement(ByteArrayOutputStream out, Element e, int defaultPage, int[] curPage)
			throws IOException {
		String tagName = e.getTagName();
		String localName = e.getLocalName();
		String prefix = null;
		int iColon = tagName.indexOf(':');
		if (iColon > 0) {
			prefix = tagName.substring(0, iColon);
			if (localName == null)
				localName = tagName.substring(iColon + 1);
		}
		if (localName == null)
			localName = tagName;
		// The namespace URI wins over the prefix, and the prefix wins over defaultPage. An unknown
		// URI or prefix falls through instead of failing, so an element "Foo:Sync" with no
		// namespace is looked up in defaultPage.
		int page = -1;
		if (e.getNamespaceURI() != null)
			page = pageOf(e.getNamespaceURI());
		if (page < 0 && prefix != null)
			page = pageOf(prefix);
		if (page < 0)
			page = defaultPage;
		Integer token = (Integer) TAG_INDEX[page].get(localName);
		if (token == null)
			token = (Integer) TAG_INDEX_LC[page].get(localName.toLowerCase());
		// The exception propagates out of toWbxml, so a document with any unknown tag yields no
		// bytes at all.
		if (token == null)
			throw new IOException("unknown tag " + localName + " in code page " + PAGE_NAMES[page]);

		// 有子元素时忽略只含空白的文本, 没有子元素时写出文本内容
		boolean hasChildElement = false;
		StringBuffer text = new StringBuffer();
		NodeList children = e.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			Node n = children.item(i);
			if (n.getNodeType() == Node.ELEMENT_NODE)
				hasChildElement = true;
			else if (n.getNodeType() == Node.TEXT_NODE || n.getNodeType() == Node.CDATA_SECTION_NODE)
				text.append(n.getNodeValue());
		}
		// Text counts here only when there are no child elements, and a whitespace-only leaf is
		// still written because its length is counted. Mixed content is written child by child
		// below, keeping only text nodes that are not blank.
		boolean hasText = !hasChildElement && text.length() > 0;

		// The switch is written before the tag token, even for an empty element. curPage is
		// updated so that later elements in the same page skip the switch.
		if (page != curPage[0]) {
			out.write(SWITCH_PAGE);
			out.write(page);
			curPage[0] = page;
		}
		// An element with neither children nor text becomes the bare token, with no END after it.
		if (!hasChildElement && !hasText) {
			out.write(token.intValue());
			return;
		}
		// Bit 0x40 marks content, so an END must follow. For example, SyncKey with text "1" in
		// page 0 gives 0x4B, STR_I, 0x31, 0x00, END.
		out.write(token.intValue() | 0x40);
		if (hasText) {
			writeString(out, text.toString());
		} else {
			for (int i = 0; i < children.getLength(); i++) {
				Node n = children.item(i);
				if (n.getNodeType() == Node.ELEMENT_NODE) {
					writeElement(out, (Element) n, defaultPage, curPage);
				} else if ((n.getNodeType() == Node.TEXT_NODE || n.getNodeType() == Node.CDATA_SECTION_NODE)
						&& n.getNodeValue().trim().length() > 0) {
					writeString(out, n.getNodeValue());
				}
			}
		}
		out.write(END);
	}

	/**
	 * NUL bytes are dropped because STR_I is ended by a single 0, and UTF-8 yields a 0 byte only
	 * for U+0000.
	 */
	private static void writeString(ByteArrayOutputStream out, String s) throws IOException {
		out.write(STR_I);
		byte[] bs = s.getBytes("UTF-8");
		for (int i = 0; i < bs.length; i++) {
			// 字符串以 0 结束, 文本中的 NUL 不能编码, 去掉
			if (bs[i] != 0)
				out.write(bs[i]);
		}
		out.write(0);
	}

	/**
	 * Encodes 7 bits per byte, most significant group first, setting 0x80 on every byte but the
	 * last. For example, 0x6A is the single byte 0x6A, while 200 becomes 0x81 0x48. The value is
	 * treated as unsigned, so it can take up to five bytes.
	 */
	private static void writeMbUInt32(ByteArrayOutputStream out, int value) {
		byte[] buf = new byte[5];
		int n = 0;
		long v = value & 0xFFFFFFFFL;
		do {
			buf[n++] = (byte) (v & 0x7F);
			v >>>= 7;
		} while (v != 0);
		for (int i = n - 1; i >= 0; i--) {
			out.write(i > 0 ? (buf[i] | 0x80) : buf[i]);
		}
	}

	// ---------------------------------------------------------------- 解码

	private static class Reader {
		/**
		 * Cursor over the input. Every read checks bounds and throws IOException, so truncated
		 * input is reported as malformed WBXML rather than as an array index error.
		 */
		final byte[] bs;

		int pos = 0;

		Reader(byte[] bs) {
			this.bs = bs;
		}

		int read() throws IOException {
			if (pos >= bs.length)
				throw new IOException("unexpected end of wbxml");
			return bs[pos++] & 0xFF;
		}

		boolean eof() {
			return pos >= bs.length;
		}

		/**
		 * Reads at most five bytes and rejects a longer value. The cast to int keeps only the low
		 * 32 bits, so a five-byte value above Integer.MAX_VALUE comes out negative, and readBytes
		 * rejects a negative length.
		 */
		int readMbUInt32() throws IOException {
			long v = 0;
			for (int i = 0; i < 5; i++) {
				int b = read();
				v = (v << 7) | (b & 0x7F);
				if ((b & 0x80) == 0)
					return (int) v;
			}
			throw new IOException("bad mb_u_int32");
		}

		/**
		 * Rejects negative lengths and lengths that run past the end of the input before any copy
		 * takes place.
		 */
		byte[] readBytes(int len) throws IOException {
			if (len < 0 || pos + len > bs.length)
				throw new IOException("bad length in wbxml");
			byte[] r = new byte[len];
			System.arraycopy(bs, pos, r, 0, len);
			pos += len;
			return r;
		}

		/**
		 * Scans to the terminating 0 and leaves it out of the string. If the terminator is
		 * missing, read throws at the end of the input.
		 */
		String readInlineString(String charset) throws IOException {
			int start = pos;
			while (read() != 0) {
			}
			return new String(bs, start, pos - 1 - start, charset);
		}
	}

	/**
	 * 把 WBXML 解码成 XML 文档。
	 */
	public static Document toXml(byte[] wbxml) throws IOException {
		if (wbxml == null || wbxml.length == 0)
			throw new IOException("empty wbxml");
		Reader r = new Reader(wbxml);
		// The version byte is read and not checked.
		r.read();// version
		// A public id of 0 means the real id is an index into the string table; that index is read
		// and skipped.
		int publicId = r.readMbUInt32();
		if (publicId == 0)
			r.readMbUInt32();// 字符串表中的 public id 序号
		int charsetMib = r.readMbUInt32();
		// A MIB of 0 is treated as UTF-8, the same as 0x6A. Any other number goes through
		// charsetName, which throws for numbers it does not list.
		String charset = charsetMib == 0x6A || charsetMib == 0 ? "UTF-8" : charsetName(charsetMib);
		int strTableLen = r.readMbUInt32();
		byte[] strTable = r.readBytes(strTableLen);

		Document doc;
		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			// Namespace awareness makes createElementNS record the page name as the namespace URI,
			// so toWbxml can later take each element's page from that URI again.
			dbf.setNamespaceAware(true);
			doc = dbf.newDocumentBuilder().newDocument();
		} catch (ParserConfigurationException e) {
			throw new IOException(e.getMessage());
		}

		// page is the current code page and starts at 0. rootPage is fixed by the first tag and
		// decides which elements get no prefix. cur is the node that new children go under, and it
		// starts at the document itself.
		int page = 0;
		int rootPage = -1;
		Set usedPages = new LinkedHashSet();
		Node cur = doc;
		while (!r.eof()) {
			int t = r.read();
			switch (t) {
			case SWITCH_PAGE:
				// Any byte is accepted as a page number. A page beyond PAGE_NAMES gets a name such
				// as "Page30", and its tags get numbered names.
				page = r.read();
				break;
			case END:
				// END climbs to the parent node, and an END with no open element is an error.
				// Bytes after the root closes are still processed, and a tag among them then fails
				// as a second root.
				if (cur == doc)
					throw new IOException("unbalanced END in wbxml");
				cur = cur.getParentNode();
				break;
			case ENTITY:
				// ENTITY carries a Unicode code point, which is appended as one character, or as a
				// surrogate pair above U+FFFF.
				appendText(doc, cur, new String(Character.toChars(r.readMbUInt32())));
				break;
			case STR_I:
				appendText(doc, cur, r.readInlineString(charset));
				break;
			case STR_T:
				appendText(doc, cur, tableString(strTable, r.readMbUInt32(), charset));
				break;
			case OPAQUE: {
				int len = r.readMbUInt32();
				// OPAQUE data is decoded as UTF-8 whatever charset the header named.
				appendText(doc, cur, new String(r.readBytes(len), "UTF-8"));
				break;
			}
			// Extension tokens are consumed together with their argument and dropped, so they
			// leave nothing in the document.
			case EXT_I_0:
			case EXT_I_0 + 1:
			case EXT_I_2:
				r.readInlineString(charset);
				break;
			case EXT_T_0:
			case EXT_T_0 + 1:
			case EXT_T_2:
				r.readMbUInt32();
				break;
			case EXT_0:
			case EXT_0 + 1:
			case EXT_2:
				break;
			case PI:
			case LITERAL:
			case LITERAL_A:
			case LITERAL_C:
			case LITERAL_AC:
				throw new IOException("unsupported wbxml token 0x" + Integer.toHexString(t));
			default: {
				// The low six bits are the tag id, and bit 0x40 says content follows. For example,
				// 0x4B in page 0 is SyncKey with content, while 0x0B is an empty SyncKey.
				int id = t & 0x3F;
				if ((t & 0x80) != 0)
					throw new IOException("wbxml attributes are not supported");
				// A tag at document level after a root exists would be a second root element,
				// which a DOM document cannot hold.
				if (cur == doc && doc.getDocumentElement() != null)
					throw new IOException("more than one root element in wbxml");
				if (rootPage < 0)
					rootPage = page;
				String pageName = page < PAGE_NAMES.length ? PAGE_NAMES[page] : "Page" + page;
				String name = tagName(page, id);
				Element e;
				// Only elements of the root's page are created without a prefix, and every element
				// still gets its page name as namespace URI. For example, under a FolderSync root
				// in page 7, a page-0 child becomes "AirSync:Sync" and AirSync is recorded for a
				// declaration.
				if (page == rootPage) {
					e = doc.createElementNS(pageName, name);
				} else {
					e = doc.createElementNS(pageName, pageName + ":" + name);
					usedPages.add(pageName);
				}
				cur.appendChild(e);
				// Without the content bit the element stays empty and cur does not move, so no END
				// is expected for it.
				if ((t & 0x40) != 0)
					cur = e;
				break;
			}
			}
		}
		// Elements still open at the end of input are accepted; the only structural check left is
		// that at least one element exists.
		Element root = doc.getDocumentElement();
		if (root == null)
			throw new IOException("no element in wbxml");
		// The root's page becomes the default namespace, and each other page used gets an
		// xmlns:Page declaration in order of first use, so the prefixes resolve when the document
		// is serialized.
		root.setAttributeNS(XMLNS, "xmlns", root.getNamespaceURI());
		for (java.util.Iterator it = usedPages.iterator(); it.hasNext();) {
			String p = (String) it.next();
			root.setAttributeNS(XMLNS, "xmlns:" + p, p);
		}
		return doc;
	}

	/**
	 * Unknown ids are kept as "Tag" followed by two upper-case hex digits; for example, id 5 on
	 * the empty page 3 gives "Tag05".
	 */
	private static String tagName(int page, int id) {
		if (page < PAGE_TAGS.length) {
			int i = id - 5;
			if (i >= 0 && i < PAGE_TAGS[page].length && PAGE_TAGS[page][i] != null)
				return PAGE_TAGS[page][i];
		}
		// 不认识的标记保留其编号
		String hex = Integer.toHexString(id).toUpperCase();
		return "Tag" + (hex.length() < 2 ? "0" : "") + hex;
	}

	/**
	 * Text directly under the document has no element to belong to, so it is rejected.
	 */
	private static void appendText(Document doc, Node cur, String text) throws IOException {
		if (cur == doc)
			throw new IOException("text outside of the root element in wbxml");
		cur.appendChild(doc.createTextNode(text));
	}

	/**
	 * The string runs from the offset to the next 0 byte or to the end of the table, so a table
	 * without a final terminator still yields its tail.
	 */
	private static String tableString(byte[] table, int offset, String charset) throws IOException {
		if (offset < 0 || offset >= table.length)
			throw new IOException("bad string table offset");
		int end = offset;
		while (end < table.length && table[end] != 0)
			end++;
		return new String(table, offset, end - offset, charset);
	}

	/**
	 * Maps IANA MIB numbers to Java charset names. Only these six are accepted; 106 is the same as
	 * 0x6A, which toXml already handles before calling here.
	 */
	private static String charsetName(int mib) throws IOException {
		switch (mib) {
		case 3:
			return "US-ASCII";
		case 4:
			return "ISO-8859-1";
		case 106:
			return "UTF-8";
		case 1015:
			return "UTF-16";
		case 2025:
			return "GB2312";
		case 113:
			return "GBK";
		default:
			throw new IOException("unsupported wbxml charset " + mib);
		}
	}

	/**
	 * 一个字节的十六进制表示 (两位大写, 后跟空格), 用于打印。
	 */
	public static String byteToHexStr(byte b) {
		// Masking with 0xFF keeps negative bytes from printing as a long run of f digits; (byte)
		// -1 gives "FF ".
		String s = Integer.toHexString(b & 0xFF).toUpperCase();
		return (s.length() < 2 ? "0" + s : s) + " ";
	}
}
