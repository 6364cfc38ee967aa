package dorvetix.addressbook;

import java.util.ArrayList;

import dorvetix.address.manager.impl.AddressFolderManagerImpl;
import dorvetix.util.ConfParam;
import dorvetix.util.Param;
import dorvetix.util.StringUtil;
import dorvetix.util.UserAccount;
import dorvetix.util.Util;
import dorvetix.web.UserAccountAdmin;

/**
 * A folder of an address book: its addresses, its sub-folders and the folders it refers to.
 * A reference is the referred folder object itself, put into alAddressFolder of a second parent
 * (its m_parentFolder stays the real parent). In the file it is written as an empty folder
 * element with the reffolderid attribute (the full id of the referred folder).
 */
public class AddressFolder {
	public String m_id = "";
	public String m_FolderName = "";
	public String m_foldertype = "";
	/** full id of the referred folder, when this object is only a reference read from the file */
	public String m_reffolderid = "";
	/** mail address of the folder: mail sent to it goes to its addresses (an alias) */
	public String MailAddress = "";
	/** who may send to MailAddress */
	public String receivecond = "";
	public String pid = "";
	public String isLeaf = "";
	public String username = null;
	public String domain = null;
	public AddressFolder m_parentFolder = null;
	public ArrayList alAddress = new ArrayList();
	public ArrayList alAddressFolder = new ArrayList();

	private static long s_lLastId = 0;

	/**
	 * A new id, unique in this process: the current time in milliseconds, increased when two
	 * calls fall in the same millisecond.
	 */
	public static synchronized String createId() {
		// Two calls in the same millisecond, or after the clock goes back, get the last id plus
		// one. For example, two calls at 1000 give "1000" and "1001", so ids can run ahead of the
		// clock during a burst.
		long l = System.currentTimeMillis();
		if (l <= s_lLastId) {
			l = s_lLastId + 1;
		}
		s_lLastId = l;
		return String.valueOf(l);
	}

	public AddressFolder getRoot() {
		AddressFolder af = this;
		while (af.m_parentFolder != null) {
			af = af.m_parentFolder;
		}
		return af;
	}

	/**
	 * "/" for the root, "/id" for a top folder, "/id/subid" below it.
	 */
	public String getFullId() {
		if (m_parentFolder == null) {
			return "/";
		}
		String strParent = m_parentFolder.getFullId();
		// The root's full id is "/", so its children get "/id" rather than "//id".
		if (strParent.endsWith("/")) {
			return strParent + m_id;
		}
		return strParent + "/" + m_id;
	}

	/**
	 * In database mode the folder is known by its own id; the root is "/".
	 */
	public String getFullIdAndDatabase() {
		if (m_parentFolder == null || m_id == null || m_id.equals("")) {
			return "/";
		}
		return m_id;
	}

	/**
	 * "/" for the root, "/name/subname" below it.
	 */
	public String getFullName() {
		if (m_parentFolder == null) {
			return "/";
		}
		String strParent = m_parentFolder.getFullName();
		if (strParent.endsWith("/")) {
			return strParent + m_FolderName;
		}
		return strParent + "/" + m_FolderName;
	}

	private static String[] splitPath(String path) {
		path = StringUtil.supertrim(path, "/");
		// An empty path has no parts, so the lookups that use it resolve to this folder itself.
		if (path.equals("")) {
			return new String[0];
		}
		return path.split("/");
	}

	/** the direct sub-folder of this name */
	public AddressFolder findCurAddressFolder(String name) {
		if (name == null) {
			return null;
		}
		for (int i = 0; i < alAddressFolder.size(); i++) {
			AddressFolder af = (AddressFolder) alAddressFolder.get(i);
			if (name.equals(af.m_FolderName)) {
				return af;
			}
		}
		return null;
	}

	/** the direct sub-folder of this id */
	public AddressFolder findAddressFolder_subid(String id) {
		if (id == null) {
			return null;
		}
		for (int i = 0; i < alAddressFolder.size(); i++) {
			AddressFolder af = (AddressFolder) alAddressFolder.get(i);
			if (id.equals(af.m_id)) {
				return af;
			}
		}
		return null;
	}

	/**
	 * The direct sub-folder that is a reference to the folder of this full id.
	 */
	public AddressFolder findCurAddressFolder_ref(String reffolderid) {
		if (reffolderid == null) {
			return null;
		}
		for (int i = 0; i < alAddressFolder.size(); i++) {
			AddressFolder af = (AddressFolder) alAddressFolder.get(i);
			// A reference is the referred folder itself, so its parent is some other folder; it is
			// matched by its real full id.
			if (af.m_parentFolder != this && reffolderid.equals(af.getFullId())) {
				return af;
			}
			// A placeholder read from the file that processRef has not yet replaced is matched by
			// its stored reffolderid.
			if (reffolderid.equals(af.m_reffolderid)) {
				return af;
			}
		}
		return null;
	}

	/**
	 * Finds a folder by its path of names below this folder, e.g. "/friends/school".
	 */
	public AddressFolder findAddressFolder(String foldername) {
		if (foldername == null) {
			return null;
		}
		String[] names = splitPath(foldername);
		AddressFolder af = this;
		// The walk stops at the first missing name and returns null.
		for (int i = 0; i < names.length && af != null; i++) {
			af = af.findCurAddressFolder(names[i]);
		}
		return af;
	}

	public AddressFolder findAddressFolder_fullname(String fullname) {
		return findAddressFolder(fullname);
	}

	/**
	 * Like findAddressFolder_fullname, creating the folders of the path that do not exist.
	 */
	public AddressFolder findAddressFolder_fullname_andcreate(String fullname) {
		if (fullname == null) {
			return null;
		}
		String[] names = splitPath(fullname);
		AddressFolder af = this;
		for (int i = 0; i < names.length; i++) {
			AddressFolder sub = af.findCurAddressFolder(names[i]);
			if (sub == null) {
				sub = new AddressFolder();
				sub.m_id = createId();
				sub.m_FolderName = names[i];
				sub.m_parentFolder = af;
				// New folders take the type, owner and domain of their parent, and are created as
				// leaves.
				sub.m_foldertype = af.m_foldertype;
				sub.username = af.username;
				sub.domain = af.domain;
				// pid is "/" when the parent has no id, that is, for folders created at the root.
				sub.pid = (af.m_id == null || af.m_id.equals("")) ? "/" : af.m_id;
				sub.isLeaf = "Y";
				af.alAddressFolder.add(sub);
			}
			af = sub;
		}
		return af;
	}

	/**
	 * Finds a folder by its full id below this folder, e.g. "/12/34"; "/" or "" is this folder.
	 */
	public AddressFolder findAddressFolder_id(String fullid) {
		if (fullid == null) {
			return null;
		}
		String[] ids = splitPath(fullid);
		AddressFolder af = this;
		for (int i = 0; i < ids.length && af != null; i++) {
			af = af.findAddressFolder_subid(ids[i]);
		}
		return af;
	}

	/**
	 * Finds a folder anywhere below this one by its own (short) id.
	 */
	public AddressFolder findAddressFolder_sid(String sid) {
		if (sid == null) {
			return null;
		}
		if (sid.equals("") || sid.equals("/")) {
			return this;
		}
		return findAddressFolder_sid(sid, new ArrayList());
	}

	private AddressFolder findAddressFolder_sid(String sid, ArrayList alVisited) {
		// The id test comes before the visited test, so a folder met a second time through a
		// reference can still match.
		if (sid.equals(m_id)) {
			return this;
		}
		// References can make the folders a graph with cycles; each folder is searched once.
		if (alVisited.contains(this)) {
			return null;
		}
		alVisited.add(this);
		for (int i = 0; i < alAddressFolder.size(); i++) {
			AddressFolder af = ((AddressFolder) alAddressFolder.get(i)).findAddressFolder_sid(sid, alVisited);
			if (af != null) {
				return af;
			}
		}
		return null;
	}

	/**
	 * Finds an address anywhere below this folder by its own (short) id.
	 */
	public Address findAddress_sid(String sid) {
		if (sid == null || sid.equals("")) {
			return null;
		}
		// A full id such as "/12/34/56" is accepted; only the part after the last "/" is compared.
		int i = sid.lastIndexOf("/");
		if (i >= 0) {
			sid = sid.substring(i + 1);
		}
		ArrayList al = getAddressList(true);
		for (int k = 0; k < al.size(); k++) {
			Address addr = (Address) al.get(k);
			if (sid.equals(addr.m_id)) {
				return addr;
			}
		}
		return null;
	}

	/**
	 * Finds an address below this folder by its mail address (case ignored).
	 */
	public Address findAddress_email(String email) {
		if (email == null || email.equals("")) {
			return null;
		}
		String strClean = Util.getCleanAddress(email);
		ArrayList al = getAddressList(true);
		for (int k = 0; k < al.size(); k++) {
			Address addr = (Address) al.get(k);
			if (addr.EmailAddress == null) {
				continue;
			}
			// Either the raw text or the clean address may match; the clean form of each stored
			// address is computed on every call.
			if (addr.EmailAddress.equalsIgnoreCase(email) || Util.getCleanAddress(addr.EmailAddress).equalsIgnoreCase(strClean)) {
				return addr;
			}
		}
		return null;
	}

	/**
	 * Adds the addresses of this folder to al as one list, and when bSub one list for each
	 * sub-folder below it.
	 */
	public void getAddress(boolean bSub, ArrayList al) {
		getAddress(bSub, al, new ArrayList());
	}

	private void getAddress(boolean bSub, ArrayList al, ArrayList alVisited) {
		// A folder reached again through a reference is listed only once, and a cycle cannot loop.
		if (alVisited.contains(this)) {
			return;
		}
		alVisited.add(this);
		// A copy, so changes to the result never alter this folder's list.
		al.add(new ArrayList(alAddress));
		if (bSub) {
			for (int i = 0; i < alAddressFolder.size(); i++) {
				((AddressFolder) alAddressFolder.get(i)).getAddress(true, al, alVisited);
			}
		}
	}

	/**
	 * The addresses of this folder (and of all sub-folders when bSub) as one list.
	 */
	public ArrayList getAddressList(boolean bSub) {
		ArrayList alLists = new ArrayList();
		getAddress(bSub, alLists);
		ArrayList al = new ArrayList();
		for (int i = 0; i < alLists.size(); i++) {
			al.addAll((ArrayList) alLists.get(i));
		}
		return al;
	}

	/**
	 * Adds one page of the addresses (limit addresses from start; limit <= 0 means all) to al
	 * and returns how many there are in total.
	 */
	public int getAddress(boolean bSub, ArrayList al, int start, int limit) {
		ArrayList alAll = getAddressList(bSub);
		if (start < 0) {
			start = 0;
		}
		int end = alAll.size();
		// Example: 25 addresses, start 20, limit 10 give end 25, add 5 addresses and return 25. A
		// start past the end adds nothing.
		if (limit > 0 && start + limit < end) {
			end = start + limit;
		}
		for (int i = start; i < end; i++) {
			al.add(alAll.get(i));
		}
		return alAll.size();
	}

	/**
	 * Matches addresses whose name, mail address, jid or mobile contains condition, in the folder
	 * of the given full id (the whole book when fullid is empty).
	 */
	public void findAddr(ArrayList alRet, String condition, String fullid) {
		AddressFolder af = this;
		// Both "" and "/" mean the whole book below this folder; an unknown id adds nothing.
		if (fullid != null && !fullid.equals("") && !fullid.equals("/")) {
			af = findAddressFolder_id(fullid);
			if (af == null) {
				return;
			}
		}
		ArrayList al = af.getAddressList(true);
		// The condition is lower-cased once; an empty condition matches every address.
		String cond = condition == null ? "" : condition.toLowerCase();
		for (int i = 0; i < al.size(); i++) {
			Address addr = (Address) al.get(i);
			if (cond.equals("") || contains(addr.Name, cond) || contains(addr.EmailAddress, cond)
					|| contains(addr.Jid, cond) || contains(addr.Mobile, cond)) {
				// alRet may already hold results from an earlier call; each address is added only
				// once.
				if (!alRet.contains(addr)) {
					alRet.add(addr);
				}
			}
		}
	}

	private static boolean contains(String value, String lowerCond) {
		return value != null && value.toLowerCase().indexOf(lowerCond) >= 0;
	}

	private static boolean match(String value, String cond, boolean bWhole) {
		// An empty condition leaves that field unfiltered.
		if (cond == null || cond.equals("")) {
			return true;
		}
		if (value == null) {
			return false;
		}
		if (bWhole) {
			return value.equalsIgnoreCase(cond);
		}
		return value.toLowerCase().indexOf(cond.toLowerCase()) >= 0;
	}

	public void findAddr(ArrayList alRet, String name, String address, String jid, String mobile) {
		findAddr(alRet, name, address, jid, mobile, false);
	}

	/**
	 * Addresses of the whole book matching every given (non-empty) field; bWhole asks for equal
	 * values instead of contained ones.
	 */
	public void findAddr(ArrayList alRet, String name, String address, String jid, String mobile, boolean bWhole) {
		ArrayList al = getAddressList(true);
		for (int i = 0; i < al.size(); i++) {
			Address addr = (Address) al.get(i);
			String strEmail = addr.EmailAddress;
			// For whole matches the clean stored address is compared; contained matches use the
			// raw text.
			if (bWhole && strEmail != null) {
				strEmail = Util.getCleanAddress(strEmail);
			}
			if (match(addr.Name, name, bWhole) && match(strEmail, address, bWhole)
					&& match(addr.Jid, jid, bWhole) && match(addr.Mobile, mobile, bWhole)) {
				if (!alRet.contains(addr)) {
					alRet.add(addr);
				}
			}
		}
	}

	/**
	 * Removes the address of this id (or full id) from this folder.
	 */
	public Address deleteCurAddress_id(String addressid) {
		Address addr = findCurAddress_id(addressid);
		if (addr != null) {
			alAddress.remove(addr);
		}
		return addr;
	}

	private Address findCurAddress_id(String addressid) {
		if (addressid == null) {
			return null;
		}
		int i = addressid.lastIndexOf("/");
		if (i >= 0) {
			addressid = addressid.substring(i + 1);
		}
		for (int k = 0; k < alAddress.size(); k++) {
			Address addr = (Address) alAddress.get(k);
			if (addressid.equals(addr.m_id)) {
				return addr;
			}
		}
		return null;
	}

	/**
	 * Moves an address of this folder one place up (iStep -1) or down (iStep 1).
	 */
	public void moveAddress(String addressid, int iStep) {
		Address addr = findCurAddress_id(addressid);
		if (addr == null) {
			return;
		}
		int i = alAddress.indexOf(addr);
		int j = i + iStep;
		// Moving the first address up or the last address down does nothing.
		if (j < 0 || j >= alAddress.size()) {
			return;
		}
		alAddress.set(i, alAddress.get(j));
		alAddress.set(j, addr);
	}

	/**
	 * Adds a user of the mail system (user@domain) as an address of this folder.
	 * Returns 0 when added, 1 for a bad account, 2 when the folder already holds it.
	 */
	public int addUsers(String user) {
		// No account lookup happens for text without "@".
		if (user == null || user.trim().equals("") || user.indexOf("@") < 0) {
			return 1;
		}
		user = user.trim();
		for (int i = 0; i < alAddress.size(); i++) {
			Address addr = (Address) alAddress.get(i);
			if (addr.EmailAddress != null && Util.getCleanAddress(addr.EmailAddress).equalsIgnoreCase(user)) {
				return 2;
			}
		}
		Address addr = new Address();
		addr.m_id = createId();
		addr.EmailAddress = user;
		// The part before "@" is the default name; a non-empty first_name from the profile
		// replaces it.
		addr.Name = user.substring(0, user.indexOf("@"));
		UserAccount ua = UserAccountAdmin.getUserAccount(user);
		// The address is built before the lookup, but for an unknown account nothing is added.
		if (ua == null) {
			return 1;
		}
		if (ua.m_UserProfile != null) {
			if (ua.m_UserProfile.first_name != null && !ua.m_UserProfile.first_name.equals("")) {
				addr.Name = ua.m_UserProfile.first_name;
			}
			addr.First_name = Util.nullToEmpty(ua.m_UserProfile.first_name);
			addr.Last_name = Util.nullToEmpty(ua.m_UserProfile.last_name);
			addr.Mobile = Util.nullToEmpty(ua.m_UserProfile.mobile);
			addr.Telephone = Util.nullToEmpty(ua.m_UserProfile.telephone);
			addr.Organization = Util.nullToEmpty(ua.m_UserProfile.organization);
			addr.Department = Util.nullToEmpty(ua.m_UserProfile.department);
			addr.Address = Util.nullToEmpty(ua.m_UserProfile.address);
			addr.City = Util.nullToEmpty(ua.m_UserProfile.city);
			addr.Postalcode = Util.nullToEmpty(ua.m_UserProfile.postalcode);
			addr.State_province = Util.nullToEmpty(ua.m_UserProfile.state_province);
			addr.Country = Util.nullToEmpty(ua.m_UserProfile.country);
			addr.Employment = Util.nullToEmpty(ua.m_UserProfile.position);
			addr.fax = Util.nullToEmpty(ua.m_UserProfile.fax);
		}
		// Quotes are stripped from the name so the display form stays "Name" <user>.
		addr.EmailAddress_x = "\"" + StringUtil.supertrim(addr.Name, "\"") + "\" <" + user + ">";
		addr.m_parentFolder = this;
		addr.m_foldertype = m_foldertype;
		addr.username = username;
		addr.domain = domain;
		alAddress.add(addr);
		return 0;
	}

	/**
	 * Adds the addresses and folders of this folder (an imported book) to af, the folder they are
	 * imported into (InAddr: importedList.addAdress(targetFolder)).
	 */
	public void addAdress(AddressFolder af) {
		if (af == null) {
			return;
		}
		for (int i = 0; i < alAddress.size(); i++) {
			Address addr = (Address) alAddress.get(i);
			// The same Address objects move to af; this folder's own list still holds them.
			addr.m_parentFolder = af;
			af.alAddress.add(addr);
		}
		for (int i = 0; i < alAddressFolder.size(); i++) {
			AddressFolder sub = (AddressFolder) alAddressFolder.get(i);
			// Sub-folders are merged by name: a name that exists in af is merged recursively,
			// otherwise the whole sub-folder moves under af.
			AddressFolder cur = af.findCurAddressFolder(sub.m_FolderName);
			if (cur == null) {
				sub.m_parentFolder = af;
				af.alAddressFolder.add(sub);
			}
			else {
				sub.addAdress(cur);
			}
		}
	}

	/**
	 * Removes every reference to af found in the book of this folder.
	 */
	public void cleanRefFolder(AddressFolder af) {
		// The search starts at the root, so references anywhere in the book are found.
		cleanRefFolder(getRoot(), af, new ArrayList());
	}

	private static void cleanRefFolder(AddressFolder cur, AddressFolder af, ArrayList alVisited) {
		if (alVisited.contains(cur)) {
			return;
		}
		alVisited.add(cur);
		// A reference is the same object as the folder, so this also takes af out of its real
		// parent's list. Only the first occurrence in each list is removed.
		cur.alAddressFolder.remove(af);
		for (int i = 0; i < cur.alAddressFolder.size(); i++) {
			cleanRefFolder((AddressFolder) cur.alAddressFolder.get(i), af, alVisited);
		}
	}

	/**
	 * Replaces the reference placeholders read from the file (folders with a reffolderid) with
	 * the referred folders themselves, in this folder and below.
	 */
	public void processRef() {
		AddressFolder root = getRoot();
		for (int i = 0; i < alAddressFolder.size(); i++) {
			AddressFolder af = (AddressFolder) alAddressFolder.get(i);
			// Only unresolved placeholders held by this folder are handled; references already
			// resolved have another parent and are kept.
			if (af.m_parentFolder == this && af.m_reffolderid != null && !af.m_reffolderid.equals("")) {
				// reffolderid is a full id, so it is looked up from the root.
				AddressFolder ref = root.findAddressFolder_id(af.m_reffolderid);
				// A missing target, this folder itself, or one of its own children is dropped
				// rather than linked.
				if (ref != null && ref != this && ref.m_parentFolder != this) {
					alAddressFolder.set(i, ref);
				}
				else {
					alAddressFolder.remove(i);
					// This keeps the loop on the element that moved into slot i.
					i--;
				}
			}
		}
		// The second pass recurses only into real children, never through references, so every
		// folder is processed once and cycles cannot recur.
		for (int i = 0; i < alAddressFolder.size(); i++) {
			AddressFolder af = (AddressFolder) alAddressFolder.get(i);
			if (af.m_parentFolder == this) {
				af.processRef();
			}
		}
	}

	private static String attr(String s) {
		return Util.htmlspecialchars(s == null ? "" : s, false, false);
	}

	public StringBuffer getAddressXML() {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < alAddress.size(); i++) {
			sb.append(((Address) alAddress.get(i)).getXml());
		}
		return sb;
	}

	/**
	 * The folder element of address.xml with its addresses and sub-folders; referred folders are
	 * written as empty elements holding reffolderid.
	 */
	public StringBuffer getFolderXML() {
		StringBuffer sb = new StringBuffer();
		// A real folder is written with an empty reffolderid, which parseParam reads back as "",
		// so processRef leaves it alone.
		sb.append("<folder name=\"").append(attr(m_FolderName)).append("\" reffolderid=\"\" id=\"")
				.append(attr(m_id)).append("\" mailaddress=\"").append(attr(MailAddress))
				.append("\" receivecond=\"").append(attr(receivecond)).append("\" >\r\n");
		sb.append(getAddressXML());
		for (int i = 0; i < alAddressFolder.size(); i++) {
			AddressFolder af = (AddressFolder) alAddressFolder.get(i);
			// A reference is written only as a pointer to the folder's full id, not with its
			// contents. It gets a fresh id on every write.
			if (af.m_parentFolder != this) {
				sb.append("<folder name=\"").append(attr(af.m_FolderName)).append("\" reffolderid=\"")
						.append(attr(af.getFullId())).append("\" id=\"").append(createId()).append("\" ></folder>\r\n");
			}
			else {
				sb.append(af.getFolderXML());
			}
		}
		sb.append("</folder>\r\n");
		return sb;
	}

	/**
	 * Loads the folders and addresses below folder pid from the database (database mode).
	 */
	public void initDatabase(String pid, String domain, String username, String foldertype) {
		this.domain = domain;
		this.username = username;
		this.m_foldertype = foldertype;
		alAddress.clear();
		alAddressFolder.clear();
		// The fields are set and the lists cleared before loading, so a reload replaces the old
		// contents.
		AddressFolderManagerImpl.getInstance().loadFolder(this, pid, username, domain, foldertype);
	}

	private static String csv(String s) {
		if (s == null) {
			s = "";
		}
		// Every field starts with a comma and is quoted, with quotes doubled: ab"c becomes
		// ,"ab""c".
		return ",\"" + s.replaceAll("\"", "\"\"") + "\"";
	}

	/**
	 * One CSV line for an address, columns in the order of alFormat (see AddressList.outputOutlook).
	 */
	private String outputOutlookLine(ArrayList alFormat, Address addr, String path) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < alFormat.size(); i++) {
			FormatPair fp = (FormatPair) alFormat.get(i);
			String f = fp.m_FieldName;
			// Field names that match none of these give no column, which shifts the later columns.
			if (f.equals("name")) sb.append(csv(addr.Name));
			else if (f.equals("email")) sb.append(csv(addr.EmailAddress));
			else if (f.equals("firstname")) sb.append(csv(addr.First_name));
			else if (f.equals("lastname")) sb.append(csv(addr.Last_name));
			else if (f.equals("mobile")) sb.append(csv(addr.Mobile));
			else if (f.equals("telephone")) sb.append(csv(addr.Telephone));
			else if (f.equals("postalcode")) sb.append(csv(addr.Postalcode));
			else if (f.equals("state_province")) sb.append(csv(addr.State_province));
			else if (f.equals("country")) sb.append(csv(addr.Country));
			else if (f.equals("city")) sb.append(csv(addr.City));
			else if (f.equals("address")) sb.append(csv(addr.Address));
			else if (f.equals("employment")) sb.append(csv(addr.Employment));
			else if (f.equals("organization")) sb.append(csv(addr.Organization));
			else if (f.equals("department")) sb.append(csv(addr.Department));
			else if (f.equals("path")) sb.append(csv(path));
		}
		// The leading comma is dropped and each line begins with CRLF. For example, name and email
		// give CRLF "Ann","a@x", so the output starts with a line break and has none at the end.
		return "\r\n" + sb.substring(sb.length() > 0 ? 1 : 0);
	}

	/**
	 * CSV lines of the addresses of af only.
	 */
	public StringBuffer outputOutlookAddress(ArrayList alFormat, AddressFolder af) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < af.alAddress.size(); i++) {
			sb.append(outputOutlookLine(alFormat, (Address) af.alAddress.get(i), ""));
		}
		return sb;
	}

	/**
	 * CSV lines of the addresses of af and all its sub-folders; the path column holds the folder
	 * path below af ("" for af itself, "a/b" below it).
	 */
	public StringBuffer outputOutlookFolder(ArrayList alFormat, AddressFolder af) {
		StringBuffer sb = new StringBuffer();
		outputOutlookFolder(alFormat, af, "", sb, new ArrayList());
		return sb;
	}

	private void outputOutlookFolder(ArrayList alFormat, AddressFolder af, String path, StringBuffer sb, ArrayList alVisited) {
		// A folder reached again through a reference is written only once.
		if (alVisited.contains(af)) {
			return;
		}
		alVisited.add(af);
		for (int i = 0; i < af.alAddress.size(); i++) {
			sb.append(outputOutlookLine(alFormat, (Address) af.alAddress.get(i), path));
		}
		for (int i = 0; i < af.alAddressFolder.size(); i++) {
			AddressFolder sub = (AddressFolder) af.alAddressFolder.get(i);
			// Example: sub-folder school below friends gets the path "friends/school".
			outputOutlookFolder(alFormat, sub, path.equals("") ? sub.m_FolderName : path + "/" + sub.m_FolderName, sb, alVisited);
		}
	}

	/**
	 * CSV lines of the organization users of a department (with its sub-departments), taken from
	 * their user profiles.
	 */
	public StringBuffer outputOrgOutlookAddress(ArrayList alFormat, String departmentid) {
		StringBuffer sb = new StringBuffer();
		dorvetix.organization.OrgUserList oul = dorvetix.organization.OrgUserList.getOrgUserList();
		// With no organization list or no department id, the result is empty.
		if (oul == null || departmentid == null) {
			return sb;
		}
		ArrayList alUsers = oul.getDepartmentUser(departmentid);
		for (int i = 0; i < alUsers.size(); i++) {
			dorvetix.organization.OrgUser ou = (dorvetix.organization.OrgUser) alUsers.get(i);
			Address addr = new Address();
			addr.EmailAddress = ou.UserAccount;
			addr.Name = ou.UserAccount;
			UserAccount ua = UserAccountAdmin.getUserAccount(ou.UserAccount);
			if (ua != null && ua.m_UserProfile != null) {
				if (ua.m_UserProfile.first_name != null && !ua.m_UserProfile.first_name.equals("")) {
					addr.Name = ua.m_UserProfile.first_name;
				}
				addr.First_name = Util.nullToEmpty(ua.m_UserProfile.first_name);
				addr.Last_name = Util.nullToEmpty(ua.m_UserProfile.last_name);
				addr.Mobile = Util.nullToEmpty(ua.m_UserProfile.mobile);
				addr.Telephone = Util.nullToEmpty(ua.m_UserProfile.telephone);
				addr.Postalcode = Util.nullToEmpty(ua.m_UserProfile.postalcode);
				addr.State_province = Util.nullToEmpty(ua.m_UserProfile.state_province);
				addr.Country = Util.nullToEmpty(ua.m_UserProfile.country);
				addr.City = Util.nullToEmpty(ua.m_UserProfile.city);
				addr.Address = Util.nullToEmpty(ua.m_UserProfile.address);
				addr.Employment = Util.nullToEmpty(ua.m_UserProfile.position);
				addr.Organization = Util.nullToEmpty(ua.m_UserProfile.organization);
				addr.Department = Util.nullToEmpty(ua.m_UserProfile.department);
			}
			sb.append(outputOutlookLine(alFormat, addr, ""));
		}
		return sb;
	}

	/**
	 * Reads a folder element (the form getFolderXML writes) with its addresses and sub-folders
	 * into a new AddressFolder of this folder type; null when the text is not such an element.
	 */
	public static AddressFolder parseXml(String xml, String foldertype) {
		ConfParam cf = new ConfParam();
		// A positive result from OpenString counts as a parse failure.
		if (cf.OpenString(xml) > 0) {
			return null;
		}
		Param p = cf.GetParam("folder");
		if (p == null) {
			return null;
		}
		return parseParam(p, null, foldertype);
	}

	private static AddressFolder parseParam(Param p, AddressFolder parent, String foldertype) {
		AddressFolder af = new AddressFolder();
		af.m_parentFolder = parent;
		af.m_foldertype = foldertype == null ? "" : foldertype;
		af.m_FolderName = Util.nullToEmpty(p.getAttribte("name"));
		af.m_id = Util.nullToEmpty(p.getAttribte("id"));
		af.m_reffolderid = Util.nullToEmpty(p.getAttribte("reffolderid"));
		af.MailAddress = Util.nullToEmpty(p.getAttribte("mailaddress"));
		af.receivecond = Util.nullToEmpty(p.getAttribte("receivecond"));
		for (int i = 0; i < p.alSubParam.size(); i++) {
			Param sub = (Param) p.alSubParam.get(i);
			if (sub.ElementName.equals("address")) {
				Address addr = Address.parseParam(sub);
				addr.m_parentFolder = af;
				addr.m_foldertype = af.m_foldertype;
				af.alAddress.add(addr);
			}
			else if (sub.ElementName.equals("folder")) {
				// Sub-folders get the parent and the type but not the owner or domain. Reference
				// placeholders stay unresolved until processRef runs.
				af.alAddressFolder.add(parseParam(sub, af, foldertype));
			}
		}
		return af;
	}

	/** the first address of this folder with this name */
	public Address findCurAddress(String name) {
		if (name == null) {
			return null;
		}
		for (int i = 0; i < alAddress.size(); i++) {
			Address addr = (Address) alAddress.get(i);
			if (name.equals(addr.Name)) {
				return addr;
			}
		}
		return null;
	}

	/**
	 * Moves the sub-folder of this (full or own) id one place up (-1) or down (1).
	 */
	public void moveFolder(String folderid, int iStep) {
		if (folderid == null) {
			return;
		}
		int k = folderid.lastIndexOf("/");
		// Either a full id or the folder's own id is accepted.
		String id = k >= 0 ? folderid.substring(k + 1) : folderid;
		AddressFolder af = findAddressFolder_subid(id);
		if (af == null) {
			return;
		}
		int i = alAddressFolder.indexOf(af);
		int j = i + iStep;
		if (j < 0 || j >= alAddressFolder.size()) {
			return;
		}
		alAddressFolder.set(i, alAddressFolder.get(j));
		alAddressFolder.set(j, af);
	}

	/** whether a folder of this id is in al or below one of its folders */
	public boolean findSubAddressFolder_byId(ArrayList al, String id) {
		if (al == null || id == null) {
			return false;
		}
		for (int i = 0; i < al.size(); i++) {
			AddressFolder af = (AddressFolder) al.get(i);
			if (id.equals(af.m_id)) {
				return true;
			}
			// The search only descends when this list belongs to af's real parent, so references
			// are not followed and cycles cannot recur.
			if (af.m_parentFolder != null && af.m_parentFolder.alAddressFolder == al
					&& findSubAddressFolder_byId(af.alAddressFolder, id)) {
				return true;
			}
		}
		return false;
	}
}
