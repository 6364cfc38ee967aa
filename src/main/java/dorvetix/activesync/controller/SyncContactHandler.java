/*
 * Handles the contacts part of an ActiveSync Sync request. It reads the client's SyncKey and
 * WindowSize from the request document, applies the client's Add, Change and Delete commands to
 * the personal address book, then appends the server's pending contact changes inside a Collection
 * element on the caller's buffer. A SyncKey of "0" short-circuits to an initial reply that stores
 * sync state for both the personal and org collections. The SyncCollection passed in is state
 * shared by the helpers: each Add response and each failed Change or Delete entry written lowers
 * its window size, and the query step checks that window before reading contacts. Outgoing server
 * ids get a personal-- or org-- prefix, and incoming ids are stripped of it or filtered on it, so
 * org contacts are never edited from the phone.
 */
package dorvetix.activesync.controller;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import dorvetix.activesync.activesyncDB.ActiveSyncDBClient;
import dorvetix.activesync.activesyncDB.ActiveSyncLogManager;
import dorvetix.activesync.pojo.ContactState;
import dorvetix.activesync.pojo.SyncCollection;
import dorvetix.activesync.services.EASContactAdmin;
import dorvetix.activesync.utils.DOMUtils;
import dorvetix.addressbook.Address;
import dorvetix.util.TMConfig;
import dorvetix.util.UserAccount;
import dorvetix.util.Util;
import dorvetix.web.MailMain;
import dorvetix.web.MailSession;
import dorvetix.web.ServerConf;
import dorvetix.web.UserInfo;

public class SyncContactHandler
{
	
	/**
	 * Returns the same buffer with one Collection element appended, or null when a required
	 * argument is null or the SyncKey/WindowSize lookup throws. The caller must pass the whole
	 * Sync request as doc, because SyncKey, WindowSize and Commands are all looked up from its
	 * root element.
	 */
	public static StringBuffer processContact(StringBuffer sb, Document doc,
			UserAccount ua, MailSession ms,SyncCollection collctn)
	{
		// collctn is not in this check, so a null collection fails later inside the try below and
		// yields null through its catch.
		if (doc == null || sb == null || ua == null || ms == null) return null;
		String lastSyncKey = "";
		int windowSize= 0;
		
		try
		{
			lastSyncKey = DOMUtils.getUniqueElement(doc.getDocumentElement(),
					"SyncKey").getTextContent();
			// A missing WindowSize element becomes "" through getElementText, and the number is
			// then whatever Util.getInt4String gives for that text; setContacts treats any value
			// of 0 or below as an exhausted window.
			windowSize = Util
					.getInt4String(getElementText(DOMUtils.getUniqueElement(doc
							.getDocumentElement(), "WindowSize"))); 
			
			// Both values must be stored before the helpers run: every command helper reads and
			// lowers the window from collctn, and setFirstSyncRet/setSyncStateToDB read the key
			// back from it.
			collctn.setWindowSize(windowSize);// ------------------------set windowSize
			collctn.setSyncKey(lastSyncKey);//--------------------------------save synckey temporarly
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return null;
		}

		// SyncKey "0" is the client's initial request; no commands or contact data are processed
		// and the reply just hands out key "1".
		if ("0".equals(lastSyncKey))
		{
			return setFirstSyncRet(sb,ms,collctn);
		}
		
		boolean hasModifyContacts = false;
		
		UserInfo userinfo = UserInfo.getSimpleUserInfo(ua.username + "@"
				+ ua.m_domain);
		
		// ************************处理第一个节点：Commands********************************
		// 将解析出来的结果拼成需要的字符串
		StringBuffer operationSB = new StringBuffer();
		// 将是否成功加上来，1为失败，0为成功
		int operateFlag = 1;

		// When the user's module disables the personal address book, client commands are ignored
		// entirely and operateFlag stays 1, so no Responses block is written.
		if (!userinfo.account.m_UserModule.disable_personaladdressbook)
		{
			Element Commands = DOMUtils.getUniqueElement(doc.getDocumentElement(),
					"Commands");

			// A Commands element whose text content is only whitespace is treated the same as an
			// absent one.
			if (Commands != null && Commands.getTextContent().trim().length() != 0)
			{

				// 获取Add,Change,Delete节点的子节点数据元素
				List<Element> AddEles = DOMUtils.getElements(Commands, "Add");
				List<Element> ChangeEles = DOMUtils.getElements(Commands, "Change");
				List<Element> DeleteEles = DOMUtils.getElements(Commands, "Delete");

				// processCommandsSubElement returns 0 on every path, so reaching this call always
				// sets operateFlag to 0 and marks the collection as modified.
				operateFlag = processCommandsSubElement(ua, ms,collctn, AddEles, ChangeEles,
						DeleteEles, operationSB);
				
				if (operateFlag == 0) hasModifyContacts = true;
			}
		}
		
		// ***********************处理第二个节点：Collection********************************
		StringBuffer querySb = new StringBuffer();
		// setContacts returns 0 when it wrote a Commands block into querySb, 1 when there was
		// nothing to send or no window left, and -1 when reading contacts threw.
		int syncStatusFlag = setContacts(querySb, ua, ms, collctn);
		if(syncStatusFlag == -1)
		{
			String session_id = "0";
			if (ms != null && !Util.checkStrIsNullStr(ms.session_id))
			{
				session_id = ms.session_id;
			}
			if (ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE)
			{
				MailMain.s_log.log(session_id, 1, 11016,collctn.getUserAccount()+" 用户的手机"+collctn.getDeviceId()+"记录ActiveSync用户获取通讯录数据失败 !");
			}
			else
			{
				MailMain.s_log.log(session_id, 1, 11016, collctn.getUserAccount()+" User's mobile phone "+collctn.getDeviceId()+" log ActiveSync user get addressList fail !");
			}
		}
		
		
		// ***********************返回标签*****************************
		String retSyncKey = "";

		// Key choice, traced: with lastSyncKey "1700" and data sent but moreAvailable true, "1700"
		// is returned so the client asks again; once everything is sent, a fresh key from the
		// current millis is issued. With nothing queried, the key only changes if the client's
		// commands were processed.
		if (syncStatusFlag == 0) // 进行了查询操作
		{
			if (collctn.isMoreAvailable()) // 还有未下发的数据，返回原来的key
			{
				retSyncKey = lastSyncKey;
				
				String sessionId = Util.checkStrIsNullStr(ms.session_id) ? "0"
						: ms.session_id;
				
				if(ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE)
				{
					MailMain.s_log.log(sessionId, 2, 11038,
							collctn.getUserAccount()+" 用户的手机"+collctn.getDeviceId()+"请求获取通讯录列表...");
				}else
				{
					MailMain.s_log.log(sessionId, 2, 11038,
							collctn.getUserAccount()+" User's mobile phone "+collctn.getDeviceId()+" request sync address list...");
				}
			}
			else
			// 数据已全部下发，返回新的key
			{
				// Issuing a new key marks the end of a sync round, so the personal contacts'
				// modify time is pulled back behind the last sync time to make contacts added from
				// the phone show up again in a later round.
				retSyncKey = String.valueOf(System.currentTimeMillis());

				// 将所有的时间减少太少，保证用户一定能同步成功
				recoverAddContactTimeInDB(ua, ms);
				
				String sessionId = Util.checkStrIsNullStr(ms.session_id) ? "0"
						: ms.session_id;
				
				if(ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE)
				{
					MailMain.s_log.log(sessionId, 2, 11039,collctn.getUserAccount()+" 用户的手机"+collctn.getDeviceId()+"请求获取通讯录列表完成。");
				}else
				{
					MailMain.s_log.log(sessionId, 2, 11039, collctn.getUserAccount()+" User's mobile phone "+collctn.getDeviceId()+" request sync address list finished.");
				}
			}
		}
		else if (!hasModifyContacts)
		// 没有查询操作，也没有修改操作返回原来的key
		{
			retSyncKey = lastSyncKey;
		}
		else
		{
			// 有修改操作返回新的key
			retSyncKey = String.valueOf(System.currentTimeMillis());

			// 将所有的时间减少太少，保证用户一定能同步成功
			recoverAddContactTimeInDB(ua, ms);
		}

		// Element order inside Collection is fixed: Class, SyncKey, CollectionId, Status, optional
		// MoreAvailable, then the Responses block for client commands and finally the server's
		// Commands block.
		sb.append("<Collection>");

		sb.append("<Class>Contacts</Class>");

		sb.append("<SyncKey>" + retSyncKey + "</SyncKey>");

		sb.append("<CollectionId>mailContact</CollectionId>");

		sb.append("<Status>1</Status>");

		if (collctn.isMoreAvailable())
		{
			sb.append("<MoreAvailable/>");
		}

		if (operateFlag == 0)
		{
			sb.append(operationSB);
		}

		if (syncStatusFlag == 0)
		{
			sb.append(querySb);
		}

		sb.append("</Collection>");
		
		// The mail session is ended here on every path that reaches the end of this method, after
		// all database and address-book calls have used it.
		ms.logoutAndRemove();
		
		return sb;
	}
	
	/**
	 * 设置第一次同步时返回的元素
	 * @param sb
	 * @return
	 */
	
	private static StringBuffer setFirstSyncRet(StringBuffer sb,MailSession ms, SyncCollection syncCollection)
	{
		sb.append("    <Collection>");
		sb.append("      <Class>Contacts</Class>");
		sb.append("      <SyncKey>1</SyncKey>");
		sb.append("      <CollectionId>mailContact</CollectionId>");
		sb.append("      <Status>1</Status>");
		sb.append("    </Collection>");
		
		// The key must be "1" before the two setSyncStateToDB calls, since that method only writes
		// state when the stored key equals "1".
		syncCollection.setSyncKey("1");
		syncCollection.setLastSyncTime(System.currentTimeMillis());
		
		// if folderType == "personal",insert state into f_sync_state
		syncCollection.setCollectionId("personal");
		// The same SyncCollection object is reused for both rows, changing only its collection id,
		// so after this method it is left with id "org".
		setSyncStateToDB(ms,syncCollection);
		
		// if folderType == "org",insert into state f_sync_state
		syncCollection.setCollectionId("org");
		setSyncStateToDB(ms,syncCollection);
		return sb;

	}
	/**
	 * Upserts the sync-state row for the collection's current id: an existing row is updated,
	 * otherwise a new one is added. A flag of 1 from either DB call is treated as failure, which
	 * is logged and ends the mail session.
	 */
	private static void setSyncStateToDB(MailSession ms, SyncCollection syncCollection)
	{
		int flag = 1;
		// Any key other than "1" makes this method do nothing.
		if("1".equals(syncCollection.getSyncKey()))
		{
			List<SyncCollection> lastSyncList = ActiveSyncLogManager.getSyncState(syncCollection);
			if (lastSyncList.size() > 0)
			{
				flag = ActiveSyncDBClient.updateSyncState(syncCollection);
			}
			else
			{
				flag = ActiveSyncDBClient.addSyncState(syncCollection);
			}


			if (flag == 1)
			{
				String session_id = ms != null && Util.checkStrIsNullStr(ms.session_id) ? "0"
						: ms.session_id;
				
				if (ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE)
				{
					MailMain.s_log.log(session_id, 1, 11015,
							syncCollection.getUserAccount()+" 用户记录ActiveSync用户通信录同步状态到数据库失败 !");
				}
				else
				{
					MailMain.s_log.log(session_id, 1, 11015,
							syncCollection.getUserAccount()+" log ActiveSync user contact sync state to DB fail !");
				}
				ms.logoutAndRemove();
		    }
		}
	}
	
	/**
	 * Writes the server's pending Add, Change and Delete contacts into sb. With a window of 0 or
	 * less it sets moreAvailable and returns 1 without reading anything; for example, a WindowSize
	 * of 2 with two Add responses already written leaves 0 here.
	 */
	private static int setContacts(StringBuffer sb, UserAccount ua,
			MailSession ms, SyncCollection collctn)
	{
		if(collctn.getWindowSize() <= 0) 
		{
			collctn.setMoreAvailable(true);
			return 1;
		}
		// 获得所有的联系人
		Map<String, List<Address>> addressMap = null;
		try
		{
			// The returned map is keyed by the literal strings "Add", "Delete" and "Change"; any
			// missing key is treated as an empty list below.
			addressMap = EASContactAdmin.getAllAddress(ua, ms, collctn);
			List<Address> addList = addressMap.get("Add");
			List<Address> deleteList = addressMap.get("Delete");
			List<Address> changeList = addressMap.get("Change");
			
			int addSize = addList == null ? 0 : addList.size();
			int changeSize = changeList == null ? 0 : changeList.size();
			int deleteSize = deleteList == null ? 0 : deleteList.size();
			
			String sessionId = Util.checkStrIsNullStr(ms.session_id) ? "0"
					: ms.session_id;
			
			if(ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE)
			{
				MailMain.s_log.log(sessionId, 2, 11040,
						collctn.getUserAccount()+" 用户的手机"+collctn.getDeviceId()+"本次请求获取服务器中的通讯录："+(addSize+changeSize+deleteSize)+"个。");
			}else
			{
				MailMain.s_log.log(sessionId, 2, 11040,
						collctn.getUserAccount()+" User's mobile phone "+collctn.getDeviceId()+" get "+(addSize+changeSize+deleteSize)+"address list from server in this request.");
			}
			
			// With all three lists empty no Commands element is written, and returning 1 makes the
			// caller keep the old SyncKey unless client commands were processed.
			if (((addList == null) || (addList.size() == 0))
					&& ((deleteList == null) || (deleteList.size() == 0))
					&& ((changeList == null) || (changeList.size() == 0)))
			{
				return 1;
			}

			// Entries are always written in the order Add, Change, Delete regardless of the map's
			// iteration order.
			sb.append("<Commands>");
			setAddrListToXMLStr(sb, addList, "Add");
			setAddrListToXMLStr(sb, changeList, "Change");
			setAddrListToXMLStr(sb, deleteList, "Delete");
			sb.append("</Commands>");
			
		}
		catch (Exception e)
		{
			// Any exception while reading or formatting contacts becomes -1, which the caller logs
			// as a failed address-list fetch and treats as "nothing queried".
			e.printStackTrace();
			return -1;
		}
		return 0;
	}
	
	/**
	 * 根据给定的addressList来拼EAS协议的返回字符串
	 * @param sb
	 * @param addressList
	 */
	private static void setAddrListToXMLStr(StringBuffer sb,
			List<Address> addressList, String command)
	{
		// Appends one element named after command per contact. For Delete only the ServerId is
		// written; for Add and Change a full ApplicationData block is built.
		if (addressList == null) return;
		Address addr = null;

		String category = "";

		for (int i = 0; i < addressList.size(); i++)
		{
			addr = addressList.get(i);

			// adjustAddrToEAS rewrites the contact in place, including its prefixed m_id, so it
			// must run before any field is written; it also supplies the category label used twice
			// below.
			category = adjustAddrToEAS(addr);

			if (!"Delete".equals(command))
			{
				sb.append("<" + command + ">");
				// The fourth htmlspecialchars argument is true for every value written into the
				// outgoing XML, while values read from the client use the three-argument form.
				sb.append("<ServerId>"
						+ Util.htmlspecialchars(addr.m_id, false, false, true)
						+ "</ServerId>");
				sb.append("<ApplicationData>");
				sb.append("<AirSyncBase:Body>");
				sb.append("<AirSyncBase:Type>1</AirSyncBase:Type>");
				sb.append("<AirSyncBase:Data>" + category + "</AirSyncBase:Data>");
				// category
				sb.append("</AirSyncBase:Body>");

				// 名字
				sb.append("<Contacts:FirstName>"
						+ Util.htmlspecialchars(addr.Last_name, false, false, true)
						+ "</Contacts:FirstName>");
				// Client FirstName is filled from Last_name and LastName from First_name, matching
				// the reverse mapping in setNames, so a name sent back by the phone lands in the
				// same field it came from.
				sb.append("<Contacts:LastName>"
						+ Util.htmlspecialchars(addr.First_name, false, false, true)
						+ "</Contacts:LastName>");
				sb.append("<Contacts2:NickName>"
						+ Util.htmlspecialchars(addr.Name, false, false, true)
						+ "</Contacts2:NickName>");

				// 检索默认 姓名，客户端默认取这个字段作为显示姓名
				if (Util.checkStrIsNullStr(addr.Last_name)
						&& Util.checkStrIsNullStr(addr.First_name))
				{
					// FileAs falls back to the display name only when both name parts are empty;
					// otherwise it is First_name followed directly by Last_name with no separator.
					sb.append("<Contacts:FileAs>"
							+ Util.htmlspecialchars(addr.Name, false, false, true)
							+ "</Contacts:FileAs>");
				}
				else
				{
					sb.append("<Contacts:FileAs>"
							+ Util.htmlspecialchars(addr.First_name + addr.Last_name, false, false, true)
							+ "</Contacts:FileAs>");
				}

				// 手机号
				sb.append("<Contacts:MobilePhoneNumber>"
						+ Util.htmlspecialchars(addr.Mobile, false, false, true)
						+ "</Contacts:MobilePhoneNumber>");

				// email
				sb.append("<Contacts:Email1Address>"
						+ Util.htmlspecialchars(addr.EmailAddress, false, false, true)
						+ "</Contacts:Email1Address>");

				// 工作信息
				sb.append("<Contacts:CompanyName>"
						+ Util.htmlspecialchars(addr.Organization, false, false, true)
						+ "</Contacts:CompanyName>");

				sb.append("<Contacts:Department>"
						+ Util.htmlspecialchars(addr.Department, false, false, true)
						+ "</Contacts:Department>");

				// The job title is passed through Util.translatePosition together with the email
				// address before escaping.
				sb.append("<Contacts:JobTitle>"
						+ Util.htmlspecialchars(Util.translatePosition(addr.EmailAddress,addr.Employment), false, false, true)
						+ "</Contacts:JobTitle>");
				
				// 座机
				sb.append("<Contacts:BusinessPhoneNumber>"
						+ Util.htmlspecialchars(addr.Telephone, false, false, true)
						+ "</Contacts:BusinessPhoneNumber>");

				// 国家
				sb.append("<Contacts:BusinessAddressCountry>"
						+ Util.htmlspecialchars(addr.Country, false, false, true)
						+ "</Contacts:BusinessAddressCountry>");
				// 省
				sb.append("<Contacts:BusinessAddressState>"
						+ Util.htmlspecialchars(addr.State_province, false, false,
								true) + "</Contacts:BusinessAddressState>");
				// 市
				sb.append("<Contacts:BusinessAddressCity>"
						+ Util.htmlspecialchars(addr.City, false, false, true)
						+ "</Contacts:BusinessAddressCity>");
				// 地址
				sb.append("<Contacts:BusinessAddressStreet>"
						+ Util.htmlspecialchars(addr.Address, false, false, true)
						+ "</Contacts:BusinessAddressStreet>");
				// 邮编
				sb.append("<Contacts:BusinessAddressPostalCode>"
						+ Util.htmlspecialchars(addr.Postalcode, false, false, true)
						+ "</Contacts:BusinessAddressPostalCode>");
				// 传真
				sb.append("<Contacts:BusinessFaxNumber>"
						+ Util.htmlspecialchars(addr.fax, false, false, true)
						+ "</Contacts:BusinessFaxNumber>");
				// category
				sb.append("<Contacts:Categories>");
				// The category string is inserted without escaping, unlike every contact field.
				sb.append("<Contacts:Category>" + category + "</Contacts:Category>");
				sb.append("</Contacts:Categories>");

				sb.append("</ApplicationData>");
				sb.append("</" + command + ">");
			}
			else
			{
				sb.append("<" + command + ">");
				sb.append("<ServerId>"
						+ Util.htmlspecialchars(addr.m_id, false, false, true)
						+ "</ServerId>");
				sb.append("</" + command + ">");
			}

		}
	}
	
	/**
	 * 将所获取到的联系人数据转化成下发给EAS客户端的数据格式
	 * @param addr
	 * @return
	 */
	private static String adjustAddrToEAS(Address addr)
	{
		// Mutates addr to the form the client sees and returns one of two fixed category labels:
		// the org label when m_id is empty, the personal label otherwise.
		String category = "";
		
		// 如果在emailAddress中含有 <>，将其内容取出来，并去掉<>，以匹配本地数据，否则会影响匹配结果
		String email = addr.EmailAddress;
		if(email.indexOf("<")!=-1)
			email = email.substring(email.indexOf("<") + 1, email.indexOf(">"));
		addr.EmailAddress = email.trim();
		
		// 去掉组织和部门开头的 /
		if(addr.Organization.indexOf("/") == 0)
			addr.Organization = addr.Organization.substring(1);
		
		// Only a single leading slash is removed, so "/Sales" becomes "Sales" and "//Sales"
		// becomes "/Sales".
		if(addr.Department.indexOf("/") == 0)
			addr.Department = addr.Department.substring(1);
		
		// 将组织为空，部门不为空的情况下，将部门设为组织
		if(Util.checkStrIsNullStr(addr.Organization))
		{
			// With no organization, the department is moved up to organization and cleared, so ""
			// and "Sales" become "Sales" and "".
			addr.Organization = addr.Department;
			addr.Department = "";
		}
		
		if (Util.checkStrIsNullStr(addr.m_id)) // 企业通信录
		{
			category = "邮箱系统企业通讯录";
			addr.m_id = "org--" + addr.EmailAddress;
		}
		else
		{
			category = "邮箱系统个人通讯录";
			// Personal ids get "personal--" prepended, e.g. "42" becomes "personal--42";
			// setAddrM_id and processDeleteElement strip exactly this prefix.
			addr.m_id = "personal--" + addr.m_id;
		}

		addr.Mobile = removeSeparatrixInNum(addr.Mobile);
		addr.Telephone = removeSeparatrixInNum(addr.Telephone);

		return category;
	}
	
	/**
	 * Runs the client's Add/Change and Delete commands and collects their per-item responses into
	 * one Responses block in sb. Whatever happens in the helpers, this returns 0.
	 */
	private static int processCommandsSubElement(UserAccount ua,final MailSession ms,
			final SyncCollection collctn,List<Element> addList,List<Element> changeList,List<Element> delList,StringBuffer sb)
	{
		// ****************************处理Add,Change节点部分*****************************
		StringBuffer addAndChangeXml = new StringBuffer();
		// The add/change helper runs when either list is non-empty; it processes both lists,
		// treating a null one as empty.
		if((addList!= null && addList.size() > 0) ||
				(changeList != null && changeList.size() > 0))
		{
			processAddAndChangeElement(ua, ms, collctn, addList, changeList, addAndChangeXml);
		}
		
		StringBuffer deleteXml = new StringBuffer();
		int deleteStatus = 1;
		//****************************处理Delete节点部分************************************
		if(delList != null && delList.size() > 0) 
		{
			deleteStatus = processDeleteElement(ua, ms, collctn, delList,deleteXml);
		}
			
		// 当有关联的返回数据再添加Responses标签
		if(addAndChangeXml.length()>0 || deleteXml.length()>0) 
		{
			sb.append("<Responses>");
			if(addAndChangeXml.length()>0) 
				sb.append(addAndChangeXml);
			
			// Delete responses are included only when processDeleteElement returned 0, i.e. the
			// delete call completed without throwing.
			if(deleteStatus == 0 && deleteXml.length()>0) 
				sb.append(deleteXml);
			
			sb.append("</Responses>");
		}

		return 0;
	};
	
	/**
	 * Adds the client's new contacts, then applies its changes, writing an Add response (Status 1)
	 * for each created contact and a Change response (Status 8) for each failed change. Returns 1
	 * if either step threw and 0 otherwise; the window stored in collctn is lowered by one per
	 * response, e.g. 10 with two adds and one failed change becomes 7.
	 */
	private static int processAddAndChangeElement(UserAccount ua,final MailSession ms,
			final SyncCollection collctn,List<Element> addList,List<Element> changeList,StringBuffer sb)
	{
		int windowSize = collctn.getWindowSize();
		//************************拼出需添加的地址信息的List********************************
		List<Address> addAddrList = new ArrayList<Address>();
		
		// 将传入的Element转出来的值放入set到address中
		setElementDataToAddrList(addList, addAddrList);
		
		//************************************增加联系人*****************************************************************************
		boolean isAdd = true;
		int addStatus = 0;

		try
		{
			// For adds, the returned map pairs each client id with the server id assigned to the
			// new contact.
			Map<String, String> serverIds = EASContactAdmin.editAddr(ua, ms,
					addAddrList, isAdd);
			
			if (serverIds.size() > 0)
			{
				Iterator<Map.Entry<String, String>> it = serverIds.entrySet().iterator();

				while (it.hasNext())
				{
					Map.Entry<String, String> entry = it.next();
					String ClientId = entry.getKey();
					String ServerId = entry.getValue();

					sb.append("<Add>");
					sb.append("<ClientId>"
							+ Util.htmlspecialchars(ClientId, false, false, true)
							+ "</ClientId>");
					sb.append("<ServerId>"
							+ Util.htmlspecialchars(ServerId, false, false, true)
							+ "</ServerId>");
					sb.append("<Status>1</Status>");
					sb.append("</Add>");
					windowSize--;
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			String sessionId = Util.checkStrIsNullStr(ms.session_id) ? "0" : ms.session_id;
			if (ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE)
			{
				MailMain.s_log.log(sessionId,1,11033, ua.username+"@"+ua.m_domain+" 用户从ActiveSync增加个人通讯录失败！");
			}
			else
			{
				MailMain.s_log.log(sessionId,1,11033, ua.username+"@"+ua.m_domain+" user use ActiveSync add personal contacts fail!");
			}
			// The window is stored back here as well, because the change step below may still
			// succeed and overwrite it with a further-reduced count.
			collctn.setWindowSize(windowSize);
			addStatus = 1;
		}
		
		//************************拼出需修改的地址信息的List********************************
		List<Address> changeAddrList = new ArrayList<Address>();
		setElementDataToAddrList(changeList, changeAddrList);
		
		//************************************修改联系人*****************************************************************************
		isAdd = false;

		try
		{
			// For changes, the returned map's keys are the ids of the contacts that could not be
			// updated; an empty map means all changes succeeded.
			Map<String, String> serverIds = EASContactAdmin.editAddr(ua, ms,
					changeAddrList, isAdd);

			if (serverIds.size() > 0)
			{
				Iterator<String> it = serverIds.keySet().iterator();

				while (it.hasNext())
				{
					String failM_id = it.next();

					sb.append("<Change>");
					sb.append("<ServerId>"
							+ Util.htmlspecialchars(failM_id, false, false, true)
							+ "</ServerId>");
					sb.append("<Class>Contacts</Class>");
					// Status 8 is sent for each id the change call reported back; successful
					// changes get no response entry.
					sb.append("<Status>8</Status>");
					sb.append("</Change>");
					windowSize--;
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			String sessionId = Util.checkStrIsNullStr(ms.session_id) ? "0" : ms.session_id;
			
			if (ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE)
			{
				MailMain.s_log.log(sessionId,1,11032, ua.username+"@"+ua.m_domain+" 用户从ActiveSync修改个人通讯录失败！");
			}
			else
			{
				MailMain.s_log.log(sessionId, 1, 11032, ua.username+"@"+ua.m_domain+" user use ActiveSync change personal contacts fail!");
			}
			return 1;
		}
		finally
		{
			// The window is stored back whether the change step succeeds or fails. On an add
			// failure it is also stored there, and the change step still runs.
			collctn.setWindowSize(windowSize);
		}
		
		return addStatus;
	}
	
	/**
	 * 给定一组联系人的元素值，将其转换为addressList
	 * @param elementList
	 * @param addrList
	 */
	private static void setElementDataToAddrList(List<Element> elementList,List<Address> addrList)
	{
		// A null element list is treated as empty, so the method adds nothing.
		if(elementList == null) 
			elementList = new ArrayList<Element>();
		
		if(addrList==null) addrList = new ArrayList<Address>();
		
		for (int i = 0; i < elementList.size(); i++)
		{
			Element root = elementList.get(i);

			Address addr = new Address();
			
			try
			{
				// The id is read first because org contacts are skipped before any other field is
				// parsed.
				setAddrM_id(root, addr);

				// 企业通讯录不处理，只处理个人通讯录
				if (addr.m_id.indexOf("org--") != -1) continue;
				
				// Phone numbers and email must be set before setNames, whose nickname fallback
				// chain reads addr.EmailAddress and addr.Mobile.
				setMobileAndTelephone(addr, root);

				setEmailAddress(root, addr);
				
				setNames(root, addr);
				
				addr.Organization = Util.htmlspecialchars(getElementText(DOMUtils.getUniqueElement(root,
						"CompanyName")), false, false);

				addr.Employment = Util.htmlspecialchars(getElementText(DOMUtils.getUniqueElement(root,
						"JobTitle")), false, false);

				addr.Department = Util.htmlspecialchars(getElementText(DOMUtils.getUniqueElement(root,
						"Department")), false, false);

				addr.fax = Util.htmlspecialchars(getElementText(DOMUtils.getUniqueElement(root,
						"BusinessFaxNumber")), false, false);
				
				//地址
				addr.Address = Util.htmlspecialchars(getElementText(DOMUtils.getUniqueElement(root,
						"BusinessAddressStreet")), false, false);
				//市
				addr.City = Util.htmlspecialchars(getElementText(DOMUtils.getUniqueElement(root,
						"BusinessAddressCity")), false, false);
				//省
				addr.State_province = Util.htmlspecialchars(getElementText(DOMUtils.getUniqueElement(root,
						"BusinessAddressState")), false, false);
				//国家
				addr.Country = Util.htmlspecialchars(getElementText(DOMUtils.getUniqueElement(root,
						"BusinessAddressCountry")), false, false);
				//邮编
				addr.Postalcode = Util.htmlspecialchars(getElementText(DOMUtils.getUniqueElement(root,
						"BusinessAddressPostalCode")), false, false);

			}
			catch (Exception e)
			{
				// Any exception while reading one element drops only that contact; the rest of the
				// list is still converted.
				continue;
			}
			addrList.add(addr);
		}
	}
	
	/**
	 * 设置联系人的姓名对象
	 * @param root
	 * @param addr
	 */
	private static void setNames(Element root,Address addr)
	{
		// 姓名
		addr.First_name = Util.htmlspecialchars(getElementText(DOMUtils.getUniqueElement(root,
				"LastName")), false, false);

		// Fills First_name from the client's LastName and Last_name from FirstName, the
		// counterpart of the mapping in setAddrListToXMLStr.
		addr.Last_name = Util.htmlspecialchars(getElementText(DOMUtils.getUniqueElement(root,
				"FirstName")), false, false);

		String nickName = Util.htmlspecialchars(getElementText(DOMUtils.getUniqueElement(root,
				"NickName")), false, false);

		if (Util.checkStrIsNullStr(nickName))
			nickName = addr.First_name + addr.Last_name;

		if (Util.checkStrIsNullStr(nickName))
			nickName = addr.EmailAddress;

		if (Util.checkStrIsNullStr(nickName))
			nickName = addr.Mobile;

		if (Util.checkStrIsNullStr(nickName))
			nickName = "手机添加用户" ;
		
		addr.Name = Util.htmlspecialchars(nickName, false, false);
	}
	
	/**
	 * 设置联系人的邮箱地址
	 * @param root
	 * @param addr
	 */
	private static void setEmailAddress(Element root,Address addr)
	{
		// Takes the first non-empty of Email1Address, Email2Address and Email3Address; if all are
		// missing the address is the escaped empty string.
		String emailAddress = getElementText(DOMUtils.getUniqueElement(root,
				"Email1Address"));

		if (Util.checkStrIsNullStr(emailAddress))
		{
			emailAddress = getElementText(DOMUtils.getUniqueElement(root,
					"Email2Address"));

			if (Util.checkStrIsNullStr(emailAddress))
			{
				emailAddress = getElementText(DOMUtils.getUniqueElement(root,
						"Email3Address"));
			}
		}
		addr.EmailAddress = Util.htmlspecialchars(emailAddress, false, false);
		//对&amp;进行替换
		Util.replace(addr.EmailAddress, "&amp;", "&");
	}

	/**
	 * 设置联系人的 m_id 属性
	 * @param root
	 * @param addr
	 */
	private static void setAddrM_id(Element root,Address addr)
	{
		// ClientId is present for contacts the phone is adding; when it is empty the contact
		// already exists on the server and its ServerId is used.
		addr.m_id = Util.htmlspecialchars(getElementText(DOMUtils.getUniqueElement(root,
				"ClientId")), false, false);

		if (Util.checkStrIsNullStr(addr.m_id))
		{
			addr.m_id = Util.htmlspecialchars(getElementText(DOMUtils.getUniqueElement(root,
					"ServerId")), false, false);

			// Strips the 10-character "personal--" prefix, so "personal--42" becomes "42"; ids
			// with "org--" keep their prefix so the caller can skip them.
			if (addr.m_id.startsWith("personal--"))
				addr.m_id = addr.m_id.substring(addr.m_id
						.indexOf("personal--") + 10);
		}

	}
	/**
	 * Deletes the client's personal contacts in one call and writes a Delete response with Status
	 * 8 for each id that failed, lowering the window by one per failure. Returns 1 for an empty
	 * list or on any exception, 0 otherwise.
	 */
	private static int processDeleteElement(UserAccount ua,MailSession ms,SyncCollection collctn,List<Element> eleList,StringBuffer sb)
	{
		if (eleList == null || eleList.size() == 0) return 1;
		
		Element root = null;
		
		StringBuffer deleteIds = null;
		
		String ServerId = "";
		
		int windowSize = collctn.getWindowSize();
		//*****************************删除联系人***************************************
		try
		{
			deleteIds = new StringBuffer();
			// Builds a semicolon-separated id list, e.g. "personal--3" and "personal--7" give
			// "3;7"; ids without the personal prefix are not added.
			for (int i = 0; i < eleList.size(); i++)
			{
				root = eleList.get(i);
				ServerId = Util.htmlspecialchars(getElementText(DOMUtils.getUniqueElement(root,
						"ServerId")), false, false);
	
				if (ServerId.startsWith("personal--"))
				{
					ServerId = ServerId.substring(ServerId.indexOf("personal--") + 10);
					// The last element is appended without a trailing separator and ends the loop.
					if(i==(eleList.size()-1)) 
					{
						deleteIds.append(ServerId);
						break;
					}
					deleteIds.append(ServerId);
					deleteIds.append(";");
					
				}
			}
	
			// The returned list holds the ids whose deletion failed; null or empty means every
			// delete succeeded.
			List<String> failList = EASContactAdmin.deletePersonalAddress(ua, ms,
					deleteIds.toString());
	
			if (failList != null && failList.size() > 0)
			{
				for (int i = 0; i < failList.size(); i++)
				{
					sb.append("<Delete>");
					sb.append("<ServerId>"
							+ Util.htmlspecialchars(failList.get(i), false, false,
									true) + "</ServerId>");
					sb.append("<Status>8</Status>");
					sb.append("</Delete>");
					windowSize--;
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			String sessionId = Util.checkStrIsNullStr(ms.session_id) ? "0" : ms.session_id;
			
			if (ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE)
			{
				MailMain.s_log.log(sessionId, 1, 11034, ua.username+"@"+ua.m_domain+" 用户从ActiveSync删除个人通讯录失败！");
			}
			else
			{
				MailMain.s_log.log(sessionId, 1, 11034, ua.username+"@"+ua.m_domain+" user useActiveSync delete personal contacts fail!");
			}
			return 1;
		}
		finally
		{
			// The reduced window is stored back whether or not the delete call threw.
			collctn.setWindowSize(windowSize);
		}
		
		return 0;
	}
	/**
	 * Returns the element's text content, or "" when the element is absent, so callers never
	 * handle a null element.
	 */
	private static String getElementText(Element e)
	{
		String ret = "";
		if (e != null)
		{
			ret = e.getTextContent();
		}
		return ret;
	}
	/**
	 * 重新设置联系人信息的 Mobile  和 Telephone 属性
	 * @param addr
	 * @param root
	 */
	private static void setMobileAndTelephone(Address addr,Element root)
	{
		String HomePhoneNumber = Util.htmlspecialchars(getElementText(DOMUtils.getUniqueElement(root,
				"HomePhoneNumber")), false, false);
		String MobilePhoneNumber = Util.htmlspecialchars(getElementText(DOMUtils.getUniqueElement(root,
				"MobilePhoneNumber")), false, false);

		String BusinessPhoneNumber = Util.htmlspecialchars(getElementText(DOMUtils.getUniqueElement(root,
				"BusinessPhoneNumber")), false, false);

		String CompanyMainPhone = Util.htmlspecialchars(getElementText(DOMUtils.getUniqueElement(root,
				"CompanyMainPhone")), false, false);
		
		// Mobile prefers MobilePhoneNumber and falls back to HomePhoneNumber; Telephone prefers
		// CompanyMainPhone and falls back to BusinessPhoneNumber.
		addr.Mobile = HomePhoneNumber;
		
		if (!Util.checkStrIsNullStr(MobilePhoneNumber))
			addr.Mobile = MobilePhoneNumber;
		
		addr.Telephone = BusinessPhoneNumber;
		if (!Util.checkStrIsNullStr(CompanyMainPhone))
			addr.Telephone = CompanyMainPhone;
		
		addr.Mobile = removeSeparatrixInNum(addr.Mobile);
		addr.Telephone = removeSeparatrixInNum(addr.Telephone);
		
	}
	
	/**
	 * Removes dashes and whitespace character by character, e.g. "138-0013 8000" becomes
	 * "13800138000". A null number throws here, which the caller's per-contact catch turns into a
	 * skipped contact.
	 */
	private static String removeSeparatrixInNum(String orgNum)
	{
		// Splitting on the empty pattern yields one string per character, so each is trimmed and
		// dash-checked on its own.
		String[] mobileArr = orgNum.split("");
		
		StringBuffer sb = new StringBuffer();
		
		for (int i = 0; i < mobileArr.length; i++)
		{
			String eachNum = mobileArr[i].trim();
			
			if(!"-".equals(eachNum)) 
			{
				sb.append(eachNum);
			}
		}
		return sb.toString() ;
	}
	
	/**
	 * 将个人通讯录的修改时间设为上次同步时间之前，保证手机增加的联系人能再次同步
	 * @param ua
	 * @param ms
	 */
	private static void recoverAddContactTimeInDB(UserAccount ua, MailSession ms)
	{
		int flag = 1;
		long modifyTime = System.currentTimeMillis();

		SyncCollection syncCollection = new SyncCollection();
		syncCollection.setUserAccount(ua.username + "@" + ua.m_domain);
		syncCollection.setCollectionId("personal");
		List<SyncCollection> syncCollections= ActiveSyncLogManager.getSyncState(syncCollection);
		if(syncCollections != null && syncCollections.size() > 0)
		{	
			modifyTime = syncCollections.get(0).getLastSyncTime() - 3000;
		}
		ContactState contactState = new ContactState();
		contactState.setUseraccount(ua.username + "@" + ua.m_domain);
		contactState.setContact_type(1);
		contactState.setModify_flag(1);
		contactState.setModify_time(modifyTime);

		// A flag of 1 from the update is treated as failure and only logged; the sync reply is
		// still sent.
		flag = ActiveSyncDBClient.updateSyncContactState(contactState);
		if (flag == 1)
		{
			String session_id = ms != null && Util.checkStrIsNullStr(ms.session_id) ? "0"
					: ms.session_id;
			
			if (ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE)
			{
				MailMain.s_log.log(session_id, 1, 11028,
						ua.username
								+ "@"
								+ ua.m_domain
								+ " 用户记录ActiveSync恢复手机增加个人通讯录的修改时间失败 !");
			}
			else
			{
				MailMain.s_log
						.log(
								session_id,
								1,
								11028,
								ua.username
										+ "@"
										+ ua.m_domain
										+ " user log ActiveSync recover f_modify_time of mobile add personal contact data in DB fail !");
			}
		}
	}



}
