/*
 * Collects contact matches for an ActiveSync search request and writes them back into the
 * EASSearch object. searchAddress decides which address books apply for the account. search then
 * queries the personal book, the enterprise directory and the common contacts, merges the hits
 * into one list, pages it by the request's index range and converts each hit to an Address. The
 * items and their count are stored on the EASSearch passed in, so callers read the outcome from
 * that object rather than from a return value.
 */
package dorvetix.activesync.services;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import dorvetix.activesync.pojo.EASSearch;
import dorvetix.addressbook.Address;
import dorvetix.addressbook.search.AddressBookSearchDB;
import org.json.JSONArray;
import dorvetix.organization.OrgMain;
import dorvetix.organization.OrgUser;
import dorvetix.util.UserAccount;
import dorvetix.util.UserAddrBook;
import dorvetix.util.UserCommonContacts;
import dorvetix.util.Util;
import dorvetix.web.MailSession;
import dorvetix.web.ServerConf;
import dorvetix.web.UserAccountAdmin;
import dorvetix.web.UserInfo;

/**
 * 搜索联系人
 */
public class EASSearchAdmin {

	/**
	 * 搜索联系人
	 * 
	 * @param ua
	 * @param ms
	 * @param search
	 */
	public static void searchAddress(UserAccount ua, MailSession ms, EASSearch search) {
		// Any null argument returns at once, leaving the search object unfilled.
		if (ua == null || ms == null || search == null)
			return;

		UserInfo userinfo = UserInfo.getSimpleUserInfo(ua.username + "@"
				+ ua.m_domain);

		// Book types are appended rather than replaced, so types already on the request stay
		// alongside these.
		if (!userinfo.account.m_UserModule.disable_personaladdressbook) {
			search.getBookType().add("personal");// 添加 个人通讯录搜索
		}
		if (ServerConf.b_WM_ENABLE_ORG) {
			search.getBookType().add("enterprise");// 添加 企业组织通讯录搜索
		}
		
		search(ms, search);
	}
	
	/**
	 * 按查询条件搜索联系人，并将结果写入 easSearch
	 * 
	 * @param ms
	 * @param easSearch
	 */
	@SuppressWarnings("rawtypes")
	private static void search(MailSession ms, EASSearch easSearch) {
		String search = Util.formatRequest(easSearch.getQueryVal());
		OrgMain.getOrgMain();
		List<Address> retList = null;
		// The book types are copied to an array here, after searchAddress has added its entries.
		String[] bookType = easSearch.getBookType().toArray(new String[0]);
		int startIndex = easSearch.getStartIndex();
		// The end index is inclusive: start 0 and end 9 give a limit of 10 items.
		int limit = easSearch.getEndIndex() - startIndex + 1;

		try {
			// A non-empty configured search range replaces the request's book types entirely,
			// including those chosen per account in searchAddress.
			if(ServerConf.WM_ADDRESS_SEARCRANGE != null && !"".equals(ServerConf.WM_ADDRESS_SEARCRANGE)){
				bookType = ServerConf.WM_ADDRESS_SEARCRANGE.split(",");
			}
			List btl = Arrays.asList(bookType);

			JSONArray ja = new JSONArray();
			List resultList = new ArrayList();

			// The personal search runs whatever the book types are; the types are only passed
			// through to the address book lookup.
			searchPersonalAddress(ms, search, resultList, bookType);

			if (btl.contains("enterprise")) {
				searchEnterpriseAddress(ms, search, resultList);
			}
			
			// 公共联系人搜索
      		if(btl.contains("common")){
      			List commonContacts = UserCommonContacts.searchUserCommonContacts(ms.userinfo, search);
      			for (Iterator it = commonContacts.iterator(); it.hasNext();) {
      				resultList.add(it.next());
      			}
      		}
			
			int total = resultList.size();
			// Paging applies to the merged list, ordered personal hits, then enterprise, then
			// common contacts, so the index range spans all sources together.
			resultList = Util.pageList(resultList, startIndex, limit);

			// 解析查找结果
			int iCount = 0;
			for (Iterator it = resultList.iterator(); it.hasNext();) {
				try {
					Object o = it.next();

					Address retAddr = new Address();
					// A hit may be an OrgUser, an account string, an Address or a
					// UserCommonContacts; the first two are resolved to full accounts so their
					// profile fields can be copied.
					if (o instanceof OrgUser) {
						OrgUser ou = (OrgUser) o;
						UserAccount ua = UserAccountAdmin
								.getUserAccount(ou.UserAccount);
						if (ua != null) {
							// An account without a profile is skipped and not counted.
							if (ua.m_UserProfile == null)
								continue;
							retAddr.Name = ua.m_UserProfile.first_name;
							retAddr.First_name = ua.m_UserProfile.first_name;
							retAddr.Last_name = ua.m_UserProfile.last_name;
							retAddr.Organization = ua.m_UserProfile.organization;
							retAddr.Department = ua.m_UserDepartments
									.getDepartmentNames();
							retAddr.Employment = Util.translatePosition(ou.UserAccount,
									ua.m_UserProfile.position);
							retAddr.Telephone = ua.m_UserProfile.telephone;
							retAddr.Mobile = ua.m_UserProfile.mobile;
							retAddr.EmailAddress = ou.UserAccount;
						}
					} else if (o instanceof String) {
						String strUserAccount = (String) o;

						UserAccount ua = UserAccountAdmin
								.getUserAccount(strUserAccount);
						if (ua == null || ua.m_UserProfile == null) {
							continue;
						}
						retAddr.Name = ua.m_UserProfile.first_name;
						retAddr.First_name = ua.m_UserProfile.first_name;
						retAddr.Last_name = ua.m_UserProfile.last_name;
						retAddr.Organization = ua.m_UserProfile.organization;
						retAddr.Department = ua.m_UserDepartments
								.getDepartmentNames();
						retAddr.Employment = Util.translatePosition(ua.getEmailAddress(),
								ua.m_UserProfile.position);
						retAddr.Telephone = ua.m_UserProfile.telephone;
						retAddr.Mobile = ua.m_UserProfile.mobile;
						retAddr.EmailAddress = ua.getEmailAddress();
					} else if (o instanceof Address) {
						// Personal hits are reused as they are, with only the position text
						// translated in place.
						retAddr = (Address) o;
						
						retAddr.Employment = Util.translatePosition(retAddr.EmailAddress, retAddr.Employment);
					} else if(o instanceof UserCommonContacts){
					  	UserCommonContacts addr = (UserCommonContacts) o;
					  	retAddr.Name = addr.name;
					  	retAddr.First_name = addr.name;
					  	retAddr.EmailAddress = addr.email;
					}

					// iCount counts only items that reached the result list; an item that throws
					// is reported by the catch below and left out.
					iCount++;
					easSearch.getAddrList().add(retAddr);
				} catch (Exception e) {
					e.printStackTrace();
				}
				easSearch.setSize(iCount);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	
	/**
	 * 搜索个人联系人
	 * 
	 * @param ms
	 * @param search
	 * @param rl
	 * @param bookType
	 */
	@SuppressWarnings("rawtypes")
	private static void searchPersonalAddress(MailSession ms, String search, List rl, String[] bookType) {
		UserAddrBook uab = ms.userinfo.getAddrBook();
		List l = new ArrayList();
		// An empty query returns no personal contacts.
		if (search != null && !search.equals("")) {
			l = uab.findAddr(search, bookType, "");
		}
		rl.addAll(l);
	}
	
	/**
	 * 搜索企业联系人
	 * 
	 * @param ms
	 * @param search
	 * @param rl
	 */
	private static void searchEnterpriseAddress(MailSession ms, String search,
			List rl) {
		// Enterprise matches are searched only when account autocomplete is enabled, and the
		// lookup is passed a cap of 30.
		if (ServerConf.b_WM_ENABLE_USERACCOUNT_AUTOCOMPLETE) {
			ArrayList alRet = AddressBookSearchDB.searchSysUserAccount_useraccount(
					search, 30, true);
			rl.addAll(alRet);
		}
	}
}
