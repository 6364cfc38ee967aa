/*
 * Serves ActiveSync contact sync for one user: it pages the personal and organization address
 * books out to a device, and it applies the device's adds, edits and deletes to the personal book.
 * getAllAddress loads each collection's stored sync state and gathers that book's full contact
 * list. The personal list comes from its folder tree; the org list comes from walking
 * getEnterpriseList, getTreeOrgFolder and getOneDepartmentAddr. queryDBToSetReturnAddress then
 * cuts a window of entries and reports where it stopped. The sync key holds a pass and a position:
 * "1~N" during the first pass, which sends every contact as Add; "2~N" during later passes, which
 * send logged changes; and "2~-1" once a pass is done. editAddr and deletePersonalAddress write
 * the ContactState rows (flag 1 add, 2 update, 3 delete) that later second passes read back.
 */
package dorvetix.activesync.services;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import dorvetix.activesync.activesyncDB.ActiveSyncDBClient;
import dorvetix.activesync.activesyncDB.ActiveSyncLogManager;
import dorvetix.activesync.pojo.ContactState;
import dorvetix.activesync.pojo.SyncCollection;
import dorvetix.address.manager.impl.AddressFolderManagerImpl;
import dorvetix.addressbook.Address;
import dorvetix.addressbook.AddressFolder;
import dorvetix.addressbook.AddressList;
import dorvetix.addressbook.listaddress.ListAddressAdmin;
import dorvetix.addressbook.search.AddressBookBean;
import dorvetix.addressbook.search.AddressBookSearchDB;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import dorvetix.organization.Department;
import dorvetix.organization.Department_SortNo_Comparator;
import dorvetix.organization.Enterprise;
import dorvetix.organization.Enterprise_SortNo_Comparator;
import dorvetix.organization.OrgMain;
import dorvetix.organization.OrgUser;
import dorvetix.organization.OrgUserCommonComparator;
import dorvetix.organization.OrgUserList;
import dorvetix.organization.OrgUser_UserName_Comparator;
import dorvetix.security.SecAdmin;
import dorvetix.util.SysConts;
import dorvetix.util.TMConfig;
import dorvetix.util.UserAccount;
import dorvetix.util.UserAddrBook;
import dorvetix.util.Util;
import dorvetix.web.MailMain;
import dorvetix.web.MailSession;
import dorvetix.web.ServerConf;
import dorvetix.web.UserAccountAdmin;
import dorvetix.web.UserInfo;

import garrarix.share.ShareAdmin;
import garrarix.share.ShareItem;
import garrarix.share.ShareSet;

import ixletec.tguid.TGUID;
import ixletec.tguid.TGUIDUtil;

/**
 * Holds only static methods and no fields; each call rebuilds what it needs from the user's
 * account, the shared org registries and the sync database.
 */
public class EASContactAdmin{
	
	/**
	 * 按批次同步个人通讯录和组织通讯录, 每次按windowSize返回添加/修改/删除的通讯录
	 * @param ua
	 * @param ms
	 * @param collctn
	 * @return
	 */
	public static Map<String ,List<Address>> getAllAddress(UserAccount ua, MailSession ms ,SyncCollection collctn){
		
		// Builds a map keyed "Add", "Change" and "Delete" and mutates collctn (collection id, sync
		// key, window size, last sync time, moreAvailable) so the caller can answer the client.
		// When enabled, the personal book is windowed first, and the org book gets only the part
		// of the window the personal entries left over.
		UserInfo userinfo = UserInfo.getSimpleUserInfo(ua.username + "@"
				+ ua.m_domain);
		
		// Taken once per request and stored as lastSyncTime only when a pass finishes; later
		// second passes query logged contact states relative to this stored time.
		long syncTime = System.currentTimeMillis();
		// Starts at the full window, so with the personal book disabled the whole window goes to
		// the org book.
		int shouldSyncOrgNum = collctn.getWindowSize();

		// The personal book is synced unless the user's module disables it; the org book depends
		// only on the server setting.
		boolean isOpenPersonal = !userinfo.account.m_UserModule.disable_personaladdressbook;
		boolean isOpenOrg = ServerConf.b_WM_ENABLE_ORG;

		//返回的map, 包含了添加/修改/删除
		Map<String ,List<Address>> retMap = new HashMap<String ,List<Address>>();
		if(isOpenPersonal){//如果开放了个人通讯录
			// The same SyncCollection is reused for both books; its collection id selects the
			// stored state that getSyncState returns and the contact type that
			// queryDBToSetReturnAddress queries.
			collctn.setCollectionId("personal");
			//个人通讯录
			List<SyncCollection> syncList = ActiveSyncLogManager.getSyncState(collctn);
			// A stored state replaces the client's key and time. Without one, the values already
			// in collctn are used, for example the key "1", which queryDBToSetReturnAddress reads
			// as the start of the first pass.
			if(syncList.size()>0){
				collctn.setLastSyncTime(syncList.get(0).getLastSyncTime());
				collctn.setSyncKey(syncList.get(0).getSyncKey());
			}
			//从文件夹取通讯录,与数据库的数据进行比对,将修改/新增/删除的提前分门别类
			//并根据每次要求返回的数量以及各个文件夹的顺序, 区分好此次需要返回的数据
			Map<String, String> infoMap = getPersonalAddr(ua ,collctn ,retMap);
			{
				// While the first pass is unfinished, the whole window is personal Adds, so the
				// org book is not touched. The key records the last index sent; for example, a
				// window of 50 starting from key "1" sends indexes 0 to 49 and stores "1~49".
				if("false".equals(infoMap.get("isFirstSyncFinish"))){//第一次同步没有结束, 返回个人通讯录
					collctn.setSyncKey("1~"+infoMap.get("lastIndex"));
					updateSyncStateToDB(ms, collctn);
					collctn.setMoreAvailable(true);
					return retMap;
				}else{//第一次同步已经结束(第二轮同步开始), 判断客户端是否还需要同步
					// Counts what this batch put in the map to leave the rest of the window for
					// the org book. This batch is either a second-pass slice or the closing batch
					// of the first pass. For example, a window of 100 with 30 personal entries
					// leaves 70.
					int hasRetNum = 0;
					if(retMap.size()>0) {
						if(retMap.get("Add")!=null) 	hasRetNum+=retMap.get("Add").size();
						if(retMap.get("Delete")!=null) hasRetNum+=retMap.get("Delete").size();
						if(retMap.get("Change")!=null) hasRetNum+=retMap.get("Change").size();
					}
					shouldSyncOrgNum = (collctn.getWindowSize()-hasRetNum);
					// setFragmentAddr is the only place "totalSyncFinish" is set. It is absent
					// after the closing first-pass batch, or when there is no stored time or no
					// logged personal change. In those cases this check fails and the pass counts
					// as finished.
					if("false".equals(infoMap.get("totalSyncFinish"))){//第二次同步没有完成, 返回个人通讯录
						collctn.setSyncKey("2~"+infoMap.get("lastIndex"));
						updateSyncStateToDB(ms, collctn);
						collctn.setMoreAvailable(true);
						return retMap;
					}else{//第二次同步已经完成
						// Only a batch that returned something resets the key to "2~-1" and stamps
						// the new lastSyncTime. With "2~-1", the next second pass starts windowing
						// at index 0. An empty result leaves the stored state untouched, so the
						// next second pass still measures changes from the older time.
						if(hasRetNum != 0){//有返回的数据, 标记同步结束
							collctn.setSyncKey("2~"+-1);
							collctn.setLastSyncTime(syncTime);
							updateSyncStateToDB(ms, collctn);
							collctn.setMoreAvailable(false);
						}
					}
				}
			}
		}
		
		// A window already filled by personal entries leaves no room for the org book;
		// moreAvailable stays true when the org book is enabled, so the org part is left for a
		// later request.
		if(shouldSyncOrgNum <= 0){//此次请求无需同步组织账户
			if(isOpenOrg){
				collctn.setMoreAvailable(true);
			}else{
				collctn.setMoreAvailable(false);
			}
		}else{//此次请求需要同步组织账户
			if(isOpenOrg){
				// Switching the id makes getSyncState and queryDBToSetReturnAddress work on the
				// org state (contact type 2) instead of the personal one.
				collctn.setCollectionId("org");
				//组织通讯录
				List<SyncCollection> syncList = ActiveSyncLogManager.getSyncState(collctn);
				// The org book is synced only when a stored org state already exists; with none,
				// nothing is merged and moreAvailable keeps whatever value it already had.
				if(syncList.size()>0){
					collctn.setLastSyncTime(syncList.get(0).getLastSyncTime());
					collctn.setSyncKey(syncList.get(0).getSyncKey());
					// The narrowed window stays in collctn after this method returns.
					collctn.setWindowSize(shouldSyncOrgNum);
					
					Map<String ,List<Address>> orgRetMap = new HashMap<String , List<Address>>();
					Map<String , String> infoMap = null;
					// A JSONException while reading the org tree drops the whole org part: only
					// the personal results are returned, and no org state is saved.
					try{
						//从文件夹取通讯录,与数据库的数据进行比对,将修改/新增/删除的提前分门别类
						//并根据每次要求返回的数量以及各个文件夹的顺序, 区分好此次需要返回的数据
						infoMap = getOrgAddr(ua ,collctn ,orgRetMap);
					}catch(JSONException e){
						e.printStackTrace();
						return retMap;
					}
					
					// getOrgAddr returns null when getEnterpriseList fails, and then the personal
					// results are returned alone.
					if(infoMap != null){
						
						// Personal lists may be missing, either because the personal book is
						// disabled or because a first-pass batch set only "Add". Empty lists are
						// created before org entries are appended, so after the merge all three
						// keys are present.
						List<Address> retAddList = retMap.get("Add");
						List<Address> retChangeList = retMap.get("Change");
						List<Address> retDeleteList = retMap.get("Delete");
						if(retAddList == null)retAddList = new ArrayList<Address>();
						if(retChangeList == null)retChangeList = new ArrayList<Address>();
						if(retDeleteList == null)retDeleteList = new ArrayList<Address>();
						
						List<Address> orgAddList = orgRetMap.get("Add");
						if(orgAddList!=null){
							for (int i = 0; i < orgAddList.size(); i++) {
								retAddList.add(orgAddList.get(i));
							}
						}
						List<Address> orgChangeList = orgRetMap.get("Change");
						if(orgChangeList!=null){
							for (int i = 0; i < orgChangeList.size(); i++) {
								retChangeList.add(orgChangeList.get(i));
							}
						}
						List<Address> orgDeleteList = orgRetMap.get("Delete");
						if(orgDeleteList!=null){
							for (int i = 0; i < orgDeleteList.size(); i++) {
								retDeleteList.add(orgDeleteList.get(i));
							}
						}
						
						retMap.put("Add", retAddList);
						retMap.put("Change", retChangeList);
						retMap.put("Delete", retDeleteList);
						
						// The key rules match the personal book but apply to the org state. The
						// first-pass branch does not return early, yet it reaches the same final
						// return.
						if("false".equals(infoMap.get("isFirstSyncFinish"))){//第一次同步没有结束, 返回组织通讯录
							collctn.setSyncKey("1~"+infoMap.get("lastIndex"));
							updateSyncStateToDB(ms, collctn);
							collctn.setMoreAvailable(true);
						}else{
							if("false".equals(infoMap.get("totalSyncFinish"))){//第二次同步没有完成, 返回组织通讯录
								collctn.setSyncKey("2~"+infoMap.get("lastIndex"));
								updateSyncStateToDB(ms, collctn);
								collctn.setMoreAvailable(true);
								return retMap;
							}else{//第二次同步已经完成
								// Unlike the personal part, a finished org pass resets the key and
								// time even when it returned nothing.
								collctn.setSyncKey("2~"+-1);
								collctn.setLastSyncTime(syncTime);
								updateSyncStateToDB(ms, collctn);
								collctn.setMoreAvailable(false);
							}
						}
					}
				}
			}
		}
		return retMap;
	}
	
	/**
	 * 同步个人通讯录, 取出个人通讯录所有文件夹下的地址, 并设置此次要返回的地址
	 * @param ua
	 * @param syncCollection
	 * @param retMap
	 * @return
	 */
	private static Map<String , String> getPersonalAddr(UserAccount ua, SyncCollection syncCollection ,Map<String ,List<Address>> retMap){
		// Collects every personal contact by walking depth first from root folder "/". Each
		// contact's position in this list is the index the sync key counts, so adding or removing
		// contacts between requests shifts the positions later windows read.
		UserInfo userinfo = UserInfo.getSimpleUserInfo(ua.username + "@"
				+ ua.m_domain);
		//get address from file
		UserAddrBook uab = userinfo.getAddrBook();
		AddressList al = uab.m_PersonalAddress;
		AddressFolder af = al.findAddressFolder_id("/");
		List<Address> allContactList = new ArrayList<Address>();
		getAddrFromFldrAndSubFldr(af, allContactList);
		return queryDBToSetReturnAddress(syncCollection, allContactList, retMap);
	};
	
	/**
	 * 同步组织通讯录, 取出所有组织及其下部门的地址, 并设置此次要返回的地址
	 * @param ua
	 * @param syncCollection
	 * @param retMap
	 */
	private static Map<String , String> getOrgAddr(UserAccount ua, SyncCollection syncCollection ,Map<String ,List<Address>> retMap) throws JSONException{
		// Walks each enterprise entry from getEnterpriseList, called with "false" so it is not
		// manageable, and gathers users of the node and, recursively, of its departments. It keeps
		// one Address per email before windowing. Returns null when the enterprise list cannot be
		// built; JSON errors propagate to getAllAddress.
		List<Address> allAddrList = new ArrayList<Address>();
		
		JSONArray entrprsArray = getEnterpriseList(ua, "false");
		
		if(entrprsArray == null) return null;
		// Entries are walked in the order getEnterpriseList returns them, which fixes the index
		// order of org contacts across requests.
		for(int i =0 ;i<entrprsArray.length();i++){
			JSONObject enterprise = (JSONObject) entrprsArray.get(i);
			String departmentid = enterprise.getString("departmentid");
			String enterpriseid = enterprise.getString("enterpriseid");
			
			//获得enterprise目录下的address
			getSubFolderAddr( ua , allAddrList , departmentid , enterpriseid);
		}
		// A user listed under several nodes keeps the position of the first node visited; for
		// example, "A <a@x>" and " a@x " both reduce to "a@x" and count once.
		allAddrList = removeEmailAddressRepeat(allAddrList);//移除重复的address
		
		return queryDBToSetReturnAddress(syncCollection, allAddrList, retMap);
	}
	
	//与数据库交互以及最后的返回结果赋值
	private static Map<String , String> queryDBToSetReturnAddress(SyncCollection paramSyncCollection ,List<Address> allContactList , Map<String ,List<Address>> retMap){
		// Fills retMap with this window's entries and returns an info map with
		// "isFirstSyncFinish", "lastIndex" when a window was cut, and "totalSyncFinish" only when
		// setFragmentAddr ran.
		String syncKey = paramSyncCollection.getSyncKey();//取得SyncKey
		Map<String, String> infoMap = new HashMap<String, String>();//记录是否结束的信息(第几次循环)
		List<Address> addAddrList = new ArrayList<Address>();
		int windowSize = paramSyncCollection.getWindowSize();
		int lastSyncIndex = -1;//记录上次解析的位置
		// Any key other than "1" is read as pass, "~", index; for example, "1~49" gives 49 and
		// "2~-1" gives -1.
		if (!"1".equals(syncKey)) {//解析到某个位置了
			lastSyncIndex = Util.getInt4String(syncKey.substring(syncKey.indexOf("~")+1));
		}
		// The window covers indexes lastSyncIndex+1 through lastSyncIndex+windowSize; for example,
		// key "1~49" with window 50 gives indexes 50 to 99.
		int thisTimeLastIndex = windowSize + lastSyncIndex;//记录当次返回的末尾索引值
		
		// First pass: every contact in the window is sent as an Add, whatever was logged. For
		// example, with 120 contacts, window 50 and key "1~99", indexes 100 to 119 are sent. Index
		// 119 marks the pass finished, and lastIndex becomes 119.
		if (!syncKey.startsWith("2~")) {//第一次同步First Sync
			for (int i=0 ; i<allContactList.size(); i++) {
				if ((i > lastSyncIndex) && (i<=thisTimeLastIndex)) {//满足条件,加入要解析的列表
					Address addr = allContactList.get(i);
					addAddrList.add(addr);
					if(i == allContactList.size()-1){
						infoMap.put("isFirstSyncFinish", "true");
						thisTimeLastIndex = allContactList.size()-1;
					}
				}
			}
			// Catches a window starting past the end. For example, with key "1~119" and only 100
			// contacts, nothing is added, the pass is marked finished and lastIndex is clamped to
			// 99.
			if (infoMap.get("isFirstSyncFinish") == null && thisTimeLastIndex >= allContactList.size()-1) {
				infoMap.put("isFirstSyncFinish", "true");
				thisTimeLastIndex = allContactList.size()-1;
			}
			infoMap.put("lastIndex", String.valueOf(thisTimeLastIndex));//记录此次解析的位置
			// A window that reaches the end of the list, an empty list included, ends the first
			// pass above; otherwise "false" is reported here.
			if (infoMap.get("isFirstSyncFinish") == null) {
				infoMap.put("isFirstSyncFinish", "false");
			}
			// Only "Add" is set during the first pass.
			retMap.put("Add", addAddrList);
			return infoMap;
		}
		//第二次同步Second Sync
		infoMap.put("isFirstSyncFinish", "true");
		
		//判断通讯录上次同步的时间,若是已经同步过则返回改过/删除,若没同步过则不需要
		List<SyncCollection> syncCollections = ActiveSyncLogManager.getSyncState(paramSyncCollection);
		// A second pass reloads the stored state for this collection id to get lastSyncTime.
		// Without a stored state, or with time 0, it returns an empty Add list and no
		// "totalSyncFinish", which getAllAddress reads as a finished pass.
		if(syncCollections.size() <1){
			retMap.put("Add", new ArrayList<Address>());
			return infoMap;
		}
		long lastSyncTime = syncCollections.get(0).getLastSyncTime();
		if (lastSyncTime == 0) {//表示没有同步过通信录, 直接返回空的添加列表
			retMap.put("Add", new ArrayList<Address>());
			return infoMap;
		}else{
			boolean isOrg = false;
			// The ContactState is used as a query filter: the stored lastSyncTime, contact type 2
			// for org or 1 for personal, and the account taken from the collection.
			ContactState contactState = new ContactState();
			contactState.setModify_time(lastSyncTime);
			if ("org".equals(paramSyncCollection.getCollectionId())) {
				contactState.setContact_type(2);//组织通讯录
				isOrg = true;
			}else{
				contactState.setContact_type(1);//个人通讯录
			}
			contactState.setUseraccount(paramSyncCollection.getUserAccount());
			
			//从数据库中取得所有的更新/添加/删除的
			List<ContactState> contactStates = ActiveSyncLogManager.getSyncContactState(contactState);
			
			// The personal book stops here when no change is logged. The org book goes on even
			// with none, because putAddrToList sends every org contact that is neither added nor
			// deleted as a Change.
			if ((contactStates.size() == 0) && !isOrg) {
				retMap.put("Add", new ArrayList<Address>());
				return infoMap;
			}
			List<Address> updateAddrList = new ArrayList<Address>();
			List<Address> deleteAddrList = new ArrayList<Address>();
			
			//获得添加/更改/删除列表
			putAddrToList(allContactList, contactStates, addAddrList, updateAddrList, deleteAddrList, isOrg);

			// Windows the combined Add, Change and Delete lists with the same index rules as the
			// first pass, continuing from the position in the "2~N" key.
			setFragmentAddr(retMap, infoMap, addAddrList, lastSyncIndex,
					thisTimeLastIndex, updateAddrList, deleteAddrList);

		}
		return infoMap;
	}
	
	//获取将要返回的通讯录，并且包含他们的状态
	private static void setFragmentAddr(
			Map<String, List<Address>> retMap, Map<String, String> infoMap,
			List<Address> addAddrList, int lastSyncIndex,
			int thisTimeLastIndex, List<Address> updateAddrList,
			List<Address> deleteAddrList) {
		// Concatenates adds, then changes, then deletes into one ordered sequence, and returns the
		// slice from lastSyncIndex+1 to thisTimeLastIndex split back into the three lists.
		List<Address> retAddList = new ArrayList<Address>();
		List<Address> retChangeList = new ArrayList<Address>();
		List<Address> retDeleteList = new ArrayList<Address>();

		// LinkedHashMap keeps insertion order, so positions stay comparable across requests only
		// while the three lists keep the same contents and order. Keys such as "Add0" and
		// "Change0" stay distinct because of their prefixes.
		Map<String, Address> totalRetMap = new LinkedHashMap<String, Address>();
		for (int i = 0; i < addAddrList.size(); i++) {
			totalRetMap.put("Add" + i, addAddrList.get(i));
		}
		for (int i = 0; i < updateAddrList.size(); i++) {
			totalRetMap.put("Change" + i, updateAddrList.get(i));
		}
		for (int i = 0; i < deleteAddrList.size(); i++) {
			totalRetMap.put("Delete" + i, deleteAddrList.get(i));
		}
		int index = 0;
		Iterator<String> it = totalRetMap.keySet().iterator();
		while (it.hasNext()) {
			String key = it.next();
			// For example, with 3 adds, 2 changes, 1 delete, window 4 and key "2~-1", indexes 0 to
			// 3 give Add0 to Add2 plus Change0, lastIndex 3 and "false". The next key "2~3" gives
			// Change1 and Delete0; index 5 is the last, so "true" and lastIndex 5.
			if ((index > lastSyncIndex) && (index<=thisTimeLastIndex)) {
						
				Address addr = totalRetMap.get(key);
				
				if (key.startsWith("Add")) {
					retAddList.add(addr);
				}else if (key.startsWith("Change")) {
					retChangeList.add(addr);
				}else if (key.startsWith("Delete")) {
					retDeleteList.add(addr);
				}
				
				// Reaching the final entry inside the window is the only way "totalSyncFinish"
				// becomes "true"; the break and the clamped index end the pass.
				if(index == totalRetMap.size()-1){//表示到了最后这次同结束
					infoMap.put("totalSyncFinish", "true");
					thisTimeLastIndex = index;
					break;
				}
			}
			index++;
		}
		infoMap.put("lastIndex", String.valueOf(thisTimeLastIndex));
		// Otherwise "false" is reported, and getAllAddress stores "2~lastIndex" and sets
		// moreAvailable.
		if (infoMap.get("totalSyncFinish") == null) {
			infoMap.put("totalSyncFinish", "false");
		}

		// All three keys are set, possibly to empty lists, overwriting anything retMap held.
		retMap.put("Delete", retDeleteList);
		retMap.put("Change", retChangeList);
		retMap.put("Add", retAddList);

	}
	
	//整理更改/添加/删除的通讯录
	 private static void putAddrToList(List<Address> allContactList, List<ContactState> contactStates,
			List<Address> addAddrList, List<Address> updateAddrList,
			List<Address> deleteAddrList, boolean isOrg) {
		//对删除，更新的操作进行分类，添加到单独的集合里面。
		List<String> deleteContactIds = new ArrayList<String>();//删除
		// Turns logged ContactState rows into Add, Change and Delete lists. Personal contacts are
		// matched by m_id; org contacts are matched by bare email, taken from between "<" and ">"
		// when present.
		List<String> addContactIds = new ArrayList<String>();//新增
		List<String> updateContactIds = new ArrayList<String>();//更改
		
		// Fills the three id lists from the rows, with deletes taking precedence as
		// classifyDeleleAddUpdate decides.
		classifyDeleleAddUpdate(isOrg, contactStates, deleteContactIds,
				addContactIds, updateContactIds);
		
		//要删除的组织通讯录若仍存在于总列表中, 则不需要删除
		List<String> NoNeedToDeleteIds = new ArrayList<String>();
		// An org delete row is dropped when that email still appears in the current org list,
		// since the contact is still there to send.
		if (isOrg) {
			for (int i = 0; i < deleteContactIds.size(); i++) {
				for (int j = 0; j < allContactList.size(); j++) {
					Address addr = allContactList.get(j);
					String addrId = addr.EmailAddress.trim();
					if (addrId.indexOf("<") != -1) {
						addrId = addrId.substring(addrId.indexOf("<")+1, addrId.indexOf(">")).trim();
					}
					if (deleteContactIds.get(i).trim().equals(addrId)) {
						NoNeedToDeleteIds.add(deleteContactIds.get(i).trim());
					}
				}
			}
		}
	
		//将删除的通讯录赋值到要返回的删除列表中
		for (int i = 0; i < deleteContactIds.size(); i++) {
			// Deleted contacts are no longer in the address lists, so a bare Address carries only
			// the id the client knows: the email for org, the m_id for personal.
			Address addr = new Address();
			if (!NoNeedToDeleteIds.contains(deleteContactIds.get(i).trim())) {
				if (isOrg) {
					addr.EmailAddress = deleteContactIds.get(i).trim();
				}else{
					addr.m_id = deleteContactIds.get(i).trim();
				}
				deleteAddrList.add(addr);
			}
		}
		//将更改和添加的通讯录赋值到要返回的添加和更新列表中
		for (int i = 0; i < allContactList.size(); i++) {
			Address addr = allContactList.get(i);
			String addrId = "";
			if (isOrg) {
				addrId = addr.EmailAddress.trim();
				if (addrId.indexOf("<") != -1) {
					addrId = addrId.substring(addrId.indexOf("<")+1, addrId.indexOf(">"));
				}
			}else{
				addrId = addr.m_id;
			}
			if (!isOrg) {
				if (addContactIds.contains(addrId.trim())) {
					addAddrList.add(addr);
				} else if (updateContactIds.contains(addrId.trim())) {
					updateAddrList.add(addr);
				}
			}else{
				// For org, every listed contact that is not an add and not a kept delete goes to
				// the Change list. A second pass over the org book therefore walks the whole org
				// list, with adds first.
				if (addContactIds.contains(addrId.trim())) {
					addAddrList.add(addr);
				}else if (deleteContactIds.contains(addrId.trim()) && !NoNeedToDeleteIds.contains(addrId.trim())) {
					//已删除的通讯录不再同步
				}else{
					//把总列表里有并且没有删除，无论添加和更改的通讯录都要在这里同步
					updateAddrList.add(addr);
				}
			}
		}
	}

	//分类整理添加/删除/更新通讯录
	private static void classifyDeleleAddUpdate(boolean isOrg,
			List<ContactState> contactStates, List<String> deleteContactIds,
			List<String> addContactIds, List<String> updateContactIds) {
		// Reads rows in the order returned. Flag 3 is delete, 1 is add and 2 is update, matching
		// the rows editAddr and deletePersonalAddress write.
		for (int i = 0; i < contactStates.size(); i++) {
			String contactId = contactStates.get(i).getContact_id().trim();
			int modifyFlag = contactStates.get(i).getModify_flag();
			// Personal ids may be stored as paths, and only the part after the last "/" is kept;
			// for example, "/a/123" becomes "123", which putAddrToList compares with m_id.
			if (!isOrg && contactId.indexOf("/") != -1) {
				contactId = contactId.substring(contactId.lastIndexOf("/")+1);
			}
			// Once an id is in the delete list, later rows for it are ignored, so row order
			// decides the outcome; for example, a delete row followed by an add row leaves only
			// the delete.
			if (!deleteContactIds.contains(contactId)) {
				if (modifyFlag == 3) {//删除
					deleteContactIds.add(contactId);
				}else if (modifyFlag == 1) {//添加
					//如果是添加，检查更新状态中是否已存在的如果存在则去掉
					if (updateContactIds.contains(contactId)) {
						for (Iterator<String> iterator = updateContactIds
								.iterator(); iterator.hasNext();) {
							if (iterator.next().equals(contactId)) {
								iterator.remove();
							}
						}
					}
					if (!addContactIds.contains(contactId)) {
						addContactIds.add(contactId);
					}
				}else if (modifyFlag == 2) {//更新
					if (!updateContactIds.contains(contactId)) {
						updateContactIds.add(contactId);
					}
				}
			}
		}
	}

	//对于通信录中邮件信息的重复性进行验证。
	private static List<Address> removeEmailAddressRepeat(List<Address> objList){
		// Keeps the first Address for each normalized email and preserves the input order, which
		// the sync windows index into.
		List<Address> retList = new ArrayList<Address>();
		List<String> emailAddressList = new ArrayList<String>();
		for (int i = 0; i < objList.size(); i++) {
			Address addr = objList.get(i);
			String emailAddress = addr.EmailAddress;
			if (emailAddress.indexOf("<") != -1) {
				emailAddress = emailAddress.substring(emailAddress.indexOf("<")+1, emailAddress.indexOf(">"));
			}
			emailAddress = emailAddress.trim();
			if (!emailAddressList.contains(emailAddress)) {
				emailAddressList.add(emailAddress);
				retList.add(addr);
			}
		}
		return retList;
	}	
	
	
	
	/**
	 * 同步手机端编辑好的通讯录, 返回客户端地址id与新增成功后的地址id(personal--id)的对应关系
	 * @param ua
	 * @param ms
	 * @param addrList
	 * @param isAdd
	 * @return
	 */
	public static Map<String ,String> editAddr(UserAccount ua, MailSession ms ,List<Address> addrList ,boolean isAdd){
		// Applies each device contact to the personal book as an add or an update. It returns a
		// map from client id to "personal--" plus the new id for created contacts. An update whose
		// target cannot be found maps its id to null. Successful updates, skipped adds and
		// failures leave no entry. A null list returns null.
		if(addrList == null)return null;
		Map<String ,String> retAddSuccessId = new HashMap<String ,String>();
		
		for (int i=0; i< addrList.size(); i++) {
			editAddr(ua ,ms ,addrList.get(i) ,retAddSuccessId , isAdd);
		}
		
		return retAddSuccessId;
	}
	
	/**
	 * Appends the folder's own addresses and then recurses into each subfolder in list order, so a
	 * folder's contacts precede those of its subfolders. The resulting order is what sync indexes
	 * count.
	 */
	public static void getAddrFromFldrAndSubFldr(AddressFolder af,
			List<Address> retList) {
		List<Address> addresses = af.alAddress;
		List<AddressFolder> addressFolders = af.alAddressFolder;
		for (int i = 0; i < addresses.size(); i++) {
			retList.add(addresses.get(i));
		}
		if (addressFolders.size() == 0) {
			return;
		} else {
			for (int i = 0; i < addressFolders.size(); i++) {
				getAddrFromFldrAndSubFldr(addressFolders.get(i), retList);
			}
		}
	}
	
	/**
	 * enterpriseid下面可能含有folder和address
	 * 
	 * @param ua
	 * @param retList
	 * @param departmentid
	 * @param enterpriseid
	 * @throws JSONException 
	 */
	private static void getSubFolderAddr(UserAccount ua, List<Address> retList, String departmentid, String enterpriseid) throws JSONException{
		
		// Collects the users of this node first, then recurses into each child folder listed by
		// getTreeOrgFolder; each child's "fullid" becomes the next departmentid.
		getFolderAddr(ua, retList, enterpriseid, departmentid);

		JSONArray folderArray = EASContactAdmin.getTreeOrgFolder(ua, departmentid, enterpriseid, "false");
		// getTreeOrgFolder returns null for a department without subdepartments, for a node that
		// resolves to neither a department nor an enterprise, or on a JSON error; any of these
		// ends the recursion here.
		if(folderArray == null) return;
		
		for (int j = 0; j < folderArray.length(); j++) {
			JSONObject folder = (JSONObject) folderArray.get(j);
			//获得folder的enterpriseid与departmentid
			String folderEnterpriseid = folder.getString("enterpriseid");
			String folderDepartmentid = folder.getString("fullid");
			//递归其下面的子目录
			getSubFolderAddr(ua, retList, folderDepartmentid, folderEnterpriseid);
			
		}
	}

	//获得departmentid下面所有的address集合
	private static void getFolderAddr(UserAccount ua, List<Address> retList,
			String folderEnterpriseid, String folderDepartmentid)
			throws JSONException {
		// Asks for up to 10000 users from offset 0; a null result from a failure adds nothing for
		// this node.
		JSONArray addrArray = EASContactAdmin.getOneDepartmentAddr(ua, folderDepartmentid, folderEnterpriseid, "10000", "false", "0");
		if(addrArray == null) return;
		for (int k = 0; k < addrArray.length(); k++) {
			JSONObject addr = (JSONObject) addrArray.get(k);
			Address oneAddress = new Address();
			oneAddress.First_name = addr.optString("first_name");
			oneAddress.Last_name  = addr.optString("last_name");
			oneAddress.Mobile     = addr.optString("mobile");
			// getString throws JSONException when "email" or "departmentFullName" is missing,
			// which ends the whole org sync in getAllAddress. The other fields fall back to ""
			// through optString.
			oneAddress.EmailAddress  = addr.getString("email");
			oneAddress.Telephone  = addr.optString("telephone");
			oneAddress.Organization = addr.optString("organization");
			oneAddress.Department = addr.getString("departmentFullName");
			oneAddress.Employment = addr.optString("employment");
			oneAddress.Country  = addr.optString("country");
			oneAddress.State_province   = addr.optString("state_province");
			oneAddress.City       = addr.optString("city");
			oneAddress.Address	  = addr.optString("address");
			oneAddress.Postalcode = addr.optString("postalcode");
			
			retList.add(oneAddress);
		}
	}
	
	//获取用户可见的组织列表
	private static JSONArray getEnterpriseList(UserAccount ua, String manageable){

		// Builds the organization nodes the user may see, as JSON objects whose "enterpriseid" and
		// "departmentid" serve getOrgAddr as walk roots. Share-granted departments are returned
		// when any were collected. Otherwise it returns enterprises filtered by bound domain, role
		// and shares. Returns null when an exception occurs while building the JSON.
		UserInfo userinfo = UserInfo.getSimpleUserInfo(ua.username + "@"
				+ ua.m_domain);
		
		String forScheduler = null;
		
		String[] checkedEnterpriseArr = new String[0];
		// A null or empty flag means manageable. getOrgAddr passes "false", which also skips the
		// managed-department lookup below.
		if (manageable==null || "".equals(manageable))
			manageable = "true";
		boolean bManageable = Util.getBool4String(manageable);

		OrgMain org = OrgMain.getOrgMain();
		OrgUserList ol = OrgUserList.getOrgUserList();
		ArrayList<OrgUser> als = null;
		int iSize = 0;
		OrgUser ou = null;

		Hashtable hsValues = new Hashtable();
		String domain = ua.m_domain;
		domain = Util.formatRequest(domain, MailMain.s_os, SysConts.New_InCharSet);
		if (domain == null) domain = "";
		if(domain.equals("") && userinfo != null && !userinfo.account.isUserType(UserAccount.usertype_SYSTEMADMIN)){
			domain = userinfo.domain;
		}

		ShareSet ss = null;
		ShareSet ssUser = null;
		// Share sets are loaded only in share-only mode, and only for users who are neither system
		// admins nor SECBM users under strict security. The "department_user" set yields user
		// accounts through TGUID.UserAccount below.
		if (ServerConf.b_WM_ONLY_SHOW_SHARE_ORG && (userinfo==null || !userinfo.account.isUserType(UserAccount.usertype_SYSTEMADMIN)) && 
				(!SecAdmin.m_Sec.isStrictSec() || userinfo==null || !userinfo.account.isUserType(UserAccount.usertype_SECBM))) {
			String shareto = null;
			if (userinfo != null)
				shareto = userinfo.getUseraccount_str();
			if (shareto != null) {
				ss = ShareAdmin.getShare_ShareSet(shareto, "department", 0, 0, null, null, null);
				ssUser = ShareAdmin.getShare_ShareSet(shareto, "department_user", 0, 0, null, null, null);
			}
		}

		ArrayList alDs = null;
		if (bManageable && userinfo!=null && !userinfo.account.isUserType(UserAccount.usertype_SYSTEMADMIN) && 
				!userinfo.account.isUserType(UserAccount.usertype_ORGADMIN)
				&& (!userinfo.account.isUserType(UserAccount.usertype_DOMAINADMIN) || userinfo.account.isUserType(UserAccount.usertype_DEPTADMIN)) ) {
			if (userinfo.account.isOrganizationManager()) {
				alDs = userinfo.account.getManagedOrg_d();
			} else if (ServerConf.b_WM_ONLY_SHOW_SUB_ORGLIST && userinfo!=null && !userinfo.account.isUserType(UserAccount.usertype_SYSTEMADMIN)) {
				alDs = userinfo.account.m_UserDepartments.getDepartmentList();
			}
		}

		try {
			// In share-only mode, a non-manageable request adds each shared department to alDs,
			// plus the first department found for each shared user. Errors here are printed, and
			// the build continues with what was collected.
			if (!bManageable && ServerConf.b_WM_ONLY_SHOW_SHARE_ORG) {
				Set<String>keys = null;
				String key = "";
				ShareItem item = null;
				Department dept = null;
				String fullId = "";
				Iterator<String> its = null;
				TGUID tgUid = null;

				if (alDs == null) alDs = new ArrayList();
				if (ss != null) {
					keys = ss.keySet();
					for (its = keys.iterator(); its.hasNext();) {
						key = its.next();
						item = ss.getShareItem(key);
						tgUid = TGUIDUtil.parseTguid(item.Tguid);
						dept = org.findDepartment_uid(tgUid.Id);
						if (dept != null)						alDs.add(dept);
					}
				}
				if (ssUser != null) {
					keys = ssUser.keySet();
					for (its = keys.iterator(); its.hasNext();) {
						key = its.next();
						item = ssUser.getShareItem(key);
						tgUid = TGUIDUtil.parseTguid(item.Tguid);
						als = ol.findOrgUser(tgUid.UserAccount);

						if (als != null) {
							iSize = als.size();
							for (int i = 0; i < iSize; i++) {
								ou = als.get(i);
								fullId = ou.DepartmentFullId;
								dept = org.findDepartment(fullId);
								if (dept!=null)	{
									alDs.add(dept);
									break;
								}
							}
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		try {
			JSONArray etpArray = new JSONArray();

			boolean root = true;
			// When alDs has entries, each becomes a root entry whose "departmentid" is its own
			// full id, and the enterprise scan below is skipped.
			if (alDs!=null && alDs.size()>0) {
				String did;
				String fid;
				String eid;
				String name;
				String md;

				Department dept = null;
				boolean bBelongto = false;
				for (int h=0; h<alDs.size(); h++) {
					dept = (Department)alDs.get(h);
					did = "/";
					fid = Util.htmlspecialchars(dept.getFullId(), false, false);
					String parentFullId = null;
					if (dept.m_ParentDepartment != null) {						
						parentFullId = dept.m_ParentDepartment.getFullId();  
					} else {
						parentFullId = dept.m_Enterprise.getFullId();
					}
					eid = Util.htmlspecialchars(dept.m_Enterprise.Id,  false, false);
					name = dept.Name;
					boolean hasChild = dept.DepartmentList.size()>0;
					// A department without subdepartments still reports children whenever the user
					// share set is non-empty.
					if (!hasChild && ssUser!=null) {
						Set keys = ssUser.keySet();
						hasChild = keys.size()>0;
					}
					// Without a mail address, the department is shown as its full name in square
					// brackets.
					md = dept.MailAddress==null?"["+dept.getFullName()+"]":dept.MailAddress;

					JSONObject jso = new JSONObject();
					jso.put("fullid", fid);
					jso.put("fullname", dept.getFullName());
					jso.put("isroot", root);
					jso.put("enterpriseid", eid);
					jso.put("departmentid", fid);
					jso.put("Name", name);
					jso.put("name", name);
					jso.put("EmailAddress", md);
					jso.put("mailaddress", md);
					jso.put("maxmailboxsize", String.valueOf(dept.iMaxMailboxSize));
					jso.put("maxusers", String.valueOf(dept.iMaxUsers));
					
					
					jso.put("binddomain", dept.binddomain==null?"":dept.binddomain);	
					jso.put("sortno", dept.SortNo);
					jso.put("exclude_groupsend_addr", dept.exclude_groupsend_addr==null?"":dept.exclude_groupsend_addr);
					jso.put("receivecond", dept.receivecond==null?"":dept.receivecond);
					if(ServerConf.SYSTEM_ENABLE_XMPP)
					{
						jso.put("receivecond_xmpp", dept.receivecond_xmpp==null?"":dept.receivecond_xmpp);
					}
					jso.put("hasChildNodes", hasChild);
					jso.put("hasChildFolder", hasChild);
					jso.put("parentfullid", parentFullId);

					if(forScheduler!=null)
					{
						jso.put("checkbox", false);
						for(int i=0;i<checkedEnterpriseArr.length;i++)
						{							
							if(checkedEnterpriseArr[i].equals("/"+eid))
								jso.put("checkbox", true);
						}
					}

					etpArray.put(jso);
				}
			} else {
				// Sorts OrgMain's shared enterprise list in place by SortNo, so both this output
				// and the org sync order follow SortNo.
				Enterprise_SortNo_Comparator ec = new Enterprise_SortNo_Comparator();
				Collections.sort(org.EnterpriseList, ec);

				Iterator it = org.EnterpriseList.iterator();
				
				String bindDomain = "";
				while(it.hasNext())
				{
					Enterprise etp = (Enterprise)it.next();
					// Enterprises bound to another domain are hidden unless the user is a system
					// admin, SECSJ or SECBM user; an empty binddomain counts as unbound.
					if(!"".equals(etp.binddomain) && !etp.binddomain.equals(userinfo.domain) && !userinfo.account.isUserType(UserAccount.usertype_SYSTEMADMIN) && !userinfo.account.isUserType(UserAccount.usertype_SECSJ) && !userinfo.account.isUserType(UserAccount.usertype_SECBM)) 
					{
						continue;
					}
					
					if (alDs!=null && alDs.size()>0) {
						Department dept = null;
						boolean bBelongto = false;
						for (int h=0; h<alDs.size(); h++) {
							dept = (Department)alDs.get(h);
							if (dept.m_Enterprise.Id.equals(etp.Id)) {
								bBelongto = true;
								break;
							}
						}
						if (!bBelongto) continue;
					}
					bindDomain = etp.binddomain;
					// bCanManageOrg becomes true for system admins, for SECBM users under strict
					// security, for domain admins who are not department admins (unless the
					// enterprise is bound to another domain, which skips it) and for enterprise
					// managers when manageable.
					boolean bCanManageOrg = false;					
					// 1. 系统管理员／2. 保密管理员／3. 域内可操作
					if( userinfo.account.isUserType(UserAccount.usertype_SYSTEMADMIN)  ||
							(SecAdmin.m_Sec.isStrictSec() && userinfo.account.isUserType(UserAccount.usertype_SECBM)) )
					{
						bCanManageOrg = true;					
					} else if (userinfo.account.isUserType(UserAccount.usertype_DOMAINADMIN) && !userinfo.account.isUserType(UserAccount.usertype_DEPTADMIN))
					{
						if(userinfo!=null && !"".equals(bindDomain) && !bindDomain.equals(userinfo.domain.toLowerCase()))
						{
							continue;
						}
						else{
							bCanManageOrg = true;					
						}
					} else if (bManageable && userinfo!=null && userinfo.account.isEnterpriseMananger(etp))
					{
						bCanManageOrg = true;
					}
					// Users who cannot manage see an enterprise in share-only mode only through a
					// department share, a user share or their own membership. Outside share-only
					// mode, the enterprise is shown unless the request is manageable.
					if (!bCanManageOrg) {
						if (ServerConf.b_WM_ONLY_SHOW_SHARE_ORG) {
							if (ss == null && ssUser == null) {
								continue;
							}else{
								boolean bHasShare = false;

								if (ss != null && ss.belongtoFullPath(etp.getFullId())) {
									bHasShare = true;
								}
								if (ssUser != null && !bHasShare && ssUser.belongtoFullPath(etp.getFullId())) {
									bHasShare = true;
								}
								if (!bHasShare && userinfo.account.m_UserDepartments.belongtoEnterprise(etp)) 
									bHasShare = true;

								if (!bHasShare)
									continue;
							}
						} else if (bManageable)
							continue;
					}

					String did = "/";
					String fid = Util.htmlspecialchars(etp.getFullId(), false, false);
					String eid = Util.htmlspecialchars(etp.Id,  false, false);
					String name = etp.Name;
					boolean hasChild = etp.DepartmentList.size()>0;
					// Without a mail address, the enterprise is shown as "[/" plus its name plus
					// "]".
					String md = etp.MailAddress==null?"[/"+name+"]":etp.MailAddress;

					JSONObject jso = new JSONObject();
					jso.put("fullid", fid);
					jso.put("enterpriseid", eid);
					// "/" plus the id is the root path that getOrgAddr hands to
					// getOneDepartmentAddr and getTreeOrgFolder for this enterprise.
					jso.put("departmentid", did + eid);
					jso.put("Name", name);
					jso.put("name", name);
					jso.put("EmailAddress", md);
					jso.put("mailaddress", md);
					jso.put("maxmailboxsize",  String.valueOf(etp.iMaxMailboxSize));
					jso.put("maxusers",  String.valueOf(etp.iMaxUsers));
					
					
					jso.put("binddomain", etp.binddomain==null?"":etp.binddomain);
					jso.put("sortno", etp.SortNo);
					jso.put("exclude_groupsend_addr", etp.exclude_groupsend_addr==null?"":etp.exclude_groupsend_addr);
					jso.put("receivecond", etp.receivecond==null?"":etp.receivecond);
					if(ServerConf.SYSTEM_ENABLE_XMPP)
					{
						jso.put("receivecond_xmpp", etp.receivecond_xmpp==null?"":etp.receivecond_xmpp);
					}
					jso.put("hasChildNodes", hasChild);
					jso.put("parentfullid", did);

					if(forScheduler!=null)
					{
						jso.put("checkbox", false);
						for(int i=0;i<checkedEnterpriseArr.length;i++)
						{							
							if(checkedEnterpriseArr[i].equals("/"+eid))
								jso.put("checkbox", true);
						}
					}
					etpArray.put(jso);
				}
			}

			hsValues.put("enterpriseList", etpArray);

			return etpArray;
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return null;
	}
	
	//获取组织或部门下的子部门列表
	private static JSONArray getTreeOrgFolder(UserAccount ua, String departmentid, String enterpriseid, String manageable) {

		// Lists the direct child departments of a department, or of an enterprise when
		// departmentid names no department, as JSON folder entries. Entries are sorted by SortNo
		// and filtered by role and shares. Returns null when there is nothing to list or on a JSON
		// error.
		UserInfo userinfo = UserInfo.getSimpleUserInfo(ua.username + "@"
				+ ua.m_domain);
		if (departmentid==null) departmentid = "";
		manageable = Util.formatRequest(manageable, MailMain.s_os, SysConts.New_InCharSet);
		boolean bManageable = Util.getBool4String(manageable);

		if (enterpriseid==null) enterpriseid = "";
		OrgMain org = OrgMain.getOrgMain();
		Enterprise e = null;
		Department curD = null;

		if (!enterpriseid.equals(""))
			e = org.findEnterprise(enterpriseid);
		if (!departmentid.equals(""))
			curD = org.findDepartment(departmentid);

		boolean isEnterpriseManager = false;
		if (userinfo != null)
			isEnterpriseManager = userinfo.account.isEnterpriseMananger();

		ArrayList alDs = null;
		if (userinfo != null)
			alDs = userinfo.account.getManagedOrg_d();

		String forScheduler = null;
		String hasDepartment = null;
		String checkedOrg = null;		
		String[] checkedOrgArr = new String[0];
		String bindDomain = "";
		JSONArray ja = new JSONArray();
		if ((curD != null && curD.DepartmentList.size()>0) || (curD==null && e!=null)) {
			ArrayList DepartmentList = null;

			if (curD!=null)		DepartmentList = curD.DepartmentList;
			else {
				DepartmentList = e.DepartmentList;
				bindDomain = e.binddomain;
			}

			ShareSet ss = null;
			ShareSet ssUser = null;
			if (ServerConf.b_WM_ONLY_SHOW_SHARE_ORG && (userinfo==null || !userinfo.account.isUserType(UserAccount.usertype_SYSTEMADMIN)) && 
					(!SecAdmin.m_Sec.isStrictSec() || userinfo==null || !userinfo.account.isUserType(UserAccount.usertype_SECBM))) {
				String shareto = null;
				if (userinfo != null)
					shareto = userinfo.getUseraccount_str();
				if (shareto != null) {
					ss = ShareAdmin.getShare_ShareSet(shareto, "department", 0, 0, null, null, null);
					ssUser = ShareAdmin.getShare_ShareSet(shareto, "department_user", 0, 0, null, null, null);
				}
			}

			// htShareDept collects every department that directly holds a shared user, keyed by
			// full id.
			Hashtable htShareUser = new Hashtable();
			Hashtable htShareDept = new Hashtable();
			try {
				if (!bManageable && ServerConf.b_WM_ONLY_SHOW_SHARE_ORG) {
					Set<String>keys = null;
					String key = "";
					ShareItem item = null;
					Department dept = null;
					String fullId = "";
					Iterator<String> its = null;
					TGUID tgUid = null;
					OrgUserList ol = OrgUserList.getOrgUserList();
					OrgUser ou = null;
					ArrayList<OrgUser> als = null;
					int iSize = 0;
					if (alDs == null) alDs = new ArrayList();
					if (ssUser != null) {
						keys = ssUser.keySet();
						for (its = keys.iterator(); its.hasNext();) {
							key = its.next();
							item = ssUser.getShareItem(key);
							tgUid = TGUIDUtil.parseTguid(item.Tguid);
							als = ol.findOrgUser(tgUid.UserAccount);
							htShareUser.put(tgUid.UserAccount, tgUid.UserAccount);

							if (als != null) {
								iSize = als.size();
								for (int i = 0; i < iSize; i++) {
									ou = als.get(i);
									fullId = ou.DepartmentFullId;
									dept = org.findDepartment(fullId);
									if (dept!=null)	{
										htShareDept.put(dept.getFullId(), dept);
									}
								}
							}
						}
					}
				}
			} catch (Exception e1) {
				e1.printStackTrace();
			}
			String fullId = "";
			if (curD!=null) 	fullId = curD.getFullId();
			else 	fullId = e.getFullId();
			try {
				// In share-only mode, a non-manageable request on a node that directly holds
				// shared users lists no children and returns an empty array.
				if (bManageable || !ServerConf.b_WM_ONLY_SHOW_SHARE_ORG || !htShareDept.containsKey(fullId)) {
					Department_SortNo_Comparator ec = new Department_SortNo_Comparator();
					// Sorts the department list held by the org tree in place, so later readers of
					// that list see SortNo order too.
					Collections.sort(DepartmentList, ec);

					Iterator it = DepartmentList.iterator();
					while (it.hasNext()) {
						Department tempD = (Department) it.next();
						boolean bCanManageOrg = false;
						// System admins and SECBM users can manage every child. Department admins
						// see only departments they belong to. Domain admins see all unless the
						// enterprise is bound to another domain; this check only applies at an
						// enterprise's top level, since only that case sets bindDomain.
						if ((userinfo != null && userinfo.account.isUserType(UserAccount.usertype_SYSTEMADMIN)) || 
								(userinfo != null && userinfo.account.isUserType(UserAccount.usertype_SECBM))) { // Admin
							bCanManageOrg = true;
						} else if ((userinfo != null && userinfo.account.isUserType(UserAccount.usertype_DOMAINADMIN))) {
							if ((userinfo != null && userinfo.account.isUserType(UserAccount.usertype_DEPTADMIN))) {
								// DeptAdmin
								if ((userinfo.account.m_UserDepartments.belongtoDepartment(tempD))) {
									bCanManageOrg = true;
								} else
									continue;
							} else {
								// Domain Admin
								if(userinfo!=null && !"".equals(bindDomain) && !bindDomain.equals(userinfo.domain.toLowerCase()))
								{
									continue;
								}
								else{	
									bCanManageOrg = true;
								}
							}
						} else if (bManageable) {
							// For manageable requests, enterprise managers can manage; departments
							// in or above alDs are shown without manage rights; the rest are
							// skipped. Without userinfo, self-registration org selection or that
							// relation decides.
							if (userinfo != null) {
								if (userinfo.account.isEnterpriseMananger(tempD.m_Enterprise)) {
									bCanManageOrg = true;
								} else if (tempD.belongTo_or_pareantOf(alDs)) {
									bCanManageOrg = false;
								} else continue;
							} else {
								if (ServerConf.b_WM_REG_ALLOW_SELECT_ORGLIST
										|| tempD.belongTo_or_pareantOf(alDs)) {
								} else
									continue;
							}
						} else {
							// Non-manageable requests show every child unless sub-org-only mode
							// limits them to departments the user belongs to.
							if (!ServerConf.b_WM_ONLY_SHOW_SUB_ORGLIST
									|| userinfo.account.m_UserDepartments
									.belongtoDepartment(tempD)) {
							} else
								continue;
						}

						// Children the user cannot manage pass in share-only mode only through a
						// department share, a user share or membership.
						if (!bCanManageOrg) {
							if (ServerConf.b_WM_ONLY_SHOW_SHARE_ORG) {
								if (ss == null && ssUser == null) {
									continue;
								} else { 
									boolean bHasShare = false;
									if (ss != null && ss.belongtoFullPath(tempD.getFullId())) {
										bHasShare = true;
									}
									if (ssUser != null && !bHasShare && ssUser.belongtoFullPath(tempD.getFullId())) {
										bHasShare = true;
									}
									if (!bHasShare && userinfo.account.m_UserDepartments.belongtoDepartment(tempD)) 
										bHasShare = true;
									if (!bHasShare)
										continue;
								}
							}
						}
						
						
						// The id is the hash of the escaped full name wrapped in square brackets,
						// and the bracketed name is also sent as "EmailAddress_x".
						String 	sValue = Util.htmlspecialchars(tempD.getFullName(), false, false);
						String sId = Util.hash(sValue);
						sValue = "["+sValue+"]";
						sId = Util.hash(sValue);
						JSONObject jsonAddress = new JSONObject();
						jsonAddress.put("fullid", tempD.getFullId());
						if (tempD.m_ParentDepartment != null) {
							jsonAddress.put("parentfullid", tempD.m_ParentDepartment.getFullId());
						} else {
							// Top-level departments name "/" plus enterpriseid as their parent,
							// matching the departmentid getEnterpriseList gives enterprises.
							jsonAddress.put("parentfullid", "/" + enterpriseid);
						}
						jsonAddress.put("fullname", tempD.getFullName());
						jsonAddress.put("editable", false);
						jsonAddress.put("id", sId);
						jsonAddress.put("EmailAddress_x", sValue);
						jsonAddress.put("mailaddress", tempD.MailAddress);
						jsonAddress.put("Name", tempD.Name);
						jsonAddress.put("enterpriseid", enterpriseid);
						jsonAddress.put("maxmailboxsize", String.valueOf(tempD.iMaxMailboxSize));
						jsonAddress.put("maxusers", String.valueOf(tempD.iMaxUsers));

						if (forScheduler != null) {
							jsonAddress.put("checkbox", false);
							if ("true".equals(hasDepartment)) {
								jsonAddress.put("checkbox", true);
							} else {
								for (int k = 0; k < checkedOrgArr.length; k++) {
									if (checkedOrgArr[k].equals(tempD.getFullId()))
										jsonAddress.put("checkbox", true);
								}
							}
						}

						boolean hasChildNodes = false;
						if (tempD.DepartmentList.size() > 0) {
							hasChildNodes = true;
						}
						jsonAddress.put("hasChildNodes", hasChildNodes);
						jsonAddress.put("hasChildFolder", hasChildNodes);

						ja.put(jsonAddress);
					}
				}
			} catch (JSONException e1) {
				e1.printStackTrace();
				return null;
			}
			return ja;
		}
		return null;
	}
	
	//获取部门下的用户地址列表
	private static JSONArray getOneDepartmentAddr(UserAccount ua, String departmentid, String enterpriseid, String limit_str, String manageable, String start_str) {

		// Returns the enabled, visible users of one department as JSON address objects after role
		// and share filtering. It pages from start for limit entries and sorts the page after it
		// is cut. Any exception returns null.
		UserInfo userinfo = UserInfo.getSimpleUserInfo(ua.username + "@"
				+ ua.m_domain);
		try {
			String dataType = AddressList.dataType;

			String subtype = "";
			String users = "";
			String search = "";
			String fullid = "";

			int start = 0;
			if (start_str != null && !start_str.equals("")) {
				start = Util.getInt4String(start_str);
			}
			int limit = 0;
			if (limit_str != null && !limit_str.equals("")) {
				limit = Util.getInt4String(limit_str);
			}
			String orderBy = null;
			// The sort key is fixed to SortNo, and the direction comes from the server setting: -1
			// for descending, otherwise 1.
			orderBy = (orderBy != null && !"".equals(orderBy)) ? orderBy :"SortNo";
			String orderByWayStr = null;
			if(orderByWayStr==null || "".equals(orderByWayStr)){
//				If "orderByWayStr" is null or "", Then set orderByWay depend on "ServerConf.WM_ORG_ORDERBY"
				if(OrgMain.ORG_ORDERBY_DESC.equals(ServerConf.WM_ORG_ORDERBY)){
					orderByWayStr = "-1";
				}else{
					orderByWayStr = "1";
				}
			}
			
			String strName = "";
			String strId = "";
			String strFullId = "";
			String strEnterpriseName = "";
			String strEnterpriseId = "";
			Department curD = null;
			OrgMain org = OrgMain.getOrgMain();

			// An unknown department id leaves strFullId empty, and then no users are listed for
			// this node.
			if (!departmentid.equals("")) {
				curD = org.findDepartment(departmentid);
				if (curD != null) {
					strName = curD.getFullName();
					strId = curD.Id;
					strFullId = curD.getFullId();
				}
			}
			Enterprise e = null;
			if (!enterpriseid.equals("")) {
				e = org.findEnterprise(enterpriseid);
				if (e != null) {
					strEnterpriseName =e.Name;
					strEnterpriseId = enterpriseid;
				}
			}
			// When enterpriseid does not resolve, the department's enterprise is used, and
			// strEnterpriseId then holds its full id rather than the plain id.
			if (e == null && curD != null) {
				e = curD.m_Enterprise;
				if (e != null) {
					strEnterpriseName = e.Name;
					strEnterpriseId = e.getFullId();
				}
			}

			OrgUserList oul = OrgUserList.getOrgUserList();

			if("move".equals(subtype) && (dataType==null || "".equals(dataType) || !"database".equals(dataType))) {
				oul.save();
			}

			// Org admins managing the enterprise and department admins managing this department
			// make the request manageable, as do the role checks below. Manageable requests skip
			// the hidden-user and share filters.
			boolean bManageable = false;
			if (userinfo.account.isUserType(UserAccount.usertype_ORGADMIN) && userinfo.account.isEnterpriseMananger(e)) 
				bManageable = true;

			if (!bManageable && userinfo.account.isUserType(UserAccount.usertype_DEPTADMIN) 
					&& userinfo.account.isDepartmentManager(curD)) 
				bManageable = true;

			if (!bManageable) {
				if (userinfo.account.isUserType(UserAccount.usertype_SYSTEMADMIN  + UserAccount.usertype_SECBM)) {
					bManageable = true;
				} else if (userinfo.account.isUserType(UserAccount.usertype_DOMAINADMIN) && curD!=null && !"".equals(curD.binddomain) && curD.binddomain.equals(userinfo.domain.toLowerCase())) { 
					bManageable = true;
				}
			}

			ShareSet ssUser = null;
			ShareSet ss = null;
			if (!bManageable && ServerConf.b_WM_ONLY_SHOW_SHARE_ORG) {
				String shareto = null;
				if (userinfo != null)
					shareto = userinfo.getUseraccount_str();
				if (shareto != null) {
					ssUser = ShareAdmin.getShare_ShareSet(shareto, "department_user", 0, 0, null, null, null);
					ss = ShareAdmin.getShare_ShareSet(shareto, "department", 0, 0, null, null, null);
				} 
			}
			
			
			Hashtable htShareUser = new Hashtable();
			Hashtable htShareDept = new Hashtable();
			try {
				if (!bManageable && ServerConf.b_WM_ONLY_SHOW_SHARE_ORG) {
					Set<String>keys = null;
					String key = "";
					ShareItem item = null;
					Department dept = null;
					String fullId = "";
					Iterator<String> its = null;
					TGUID tgUid = null;
					OrgUserList ol = OrgUserList.getOrgUserList();
					OrgUser ou = null;
					ArrayList<OrgUser> als = null;
					int iSize = 0;
					if (ssUser != null) {
						keys = ssUser.keySet();
						for (its = keys.iterator(); its.hasNext();) {
							key = its.next();
							item = ssUser.getShareItem(key);
							tgUid = TGUIDUtil.parseTguid(item.Tguid);
							als = ol.findOrgUser(tgUid.UserAccount);
							htShareUser.put(tgUid.UserAccount, tgUid.UserAccount);

							if (als != null) {
								iSize = als.size();
								for (int i = 0; i < iSize; i++) {
									ou = als.get(i);
									fullId = ou.DepartmentFullId;
									dept = org.findDepartment(fullId);
									if (dept!=null)	{
										htShareDept.put(dept.getFullId(), dept);
									}
								}
							}
						}
					}
				}
			} catch (Exception e1) {
				e1.printStackTrace();
			}

			List al = new ArrayList();
			int total = 0;
			if ("".equals(search)) {
				// department
				if (strFullId != null && !strFullId.equals("")) {					
					ArrayList retList = oul.getDepartmentUser(strFullId);
					total = retList.size();
					// Walks backwards so that retList.remove(i) never shifts entries not yet
					// visited.
					for (int i = total - 1; i >= 0; i--) {
						OrgUser ou = (OrgUser) retList.get(i);
						// Drops null entries, and hidden users (showFlag false) for non-manageable
						// requests. In share-only mode it also drops users not covered by a
						// department share, a user share or the requester's membership. Users
						// whose account is missing or not enabled are dropped too.
						if (ou == null) {
							retList.remove(i);
							continue;
						} else if (!bManageable && !ou.showFlag) {
							retList.remove(i);
							continue;
						}

						if (!bManageable && ServerConf.b_WM_ONLY_SHOW_SHARE_ORG) {
							boolean bShare = false;

							if (ss != null && ss.belongtoFullPath(ou.DepartmentFullId)) {
								bShare = true;
							}
							if (ssUser != null && !bShare && ssUser.belongtoFullPath_user(ou.DepartmentFullId, ou.UserAccount)) {
								bShare = true;
							}
							if (!bShare && userinfo.account.m_UserDepartments.belongtoDepartment(curD)) 
								bShare = true;
							if (!bShare) {
								retList.remove(i);
								continue;
							} 
						}
						
						UserAccount OrgUserUA = UserAccountAdmin.getUserAccount(ou.UserAccount);
						if (OrgUserUA==null || !"true".equalsIgnoreCase(OrgUserUA.enable)) {
							retList.remove(i);
						} 
					}
					// total is recounted after filtering, and only the slice from start with limit
					// entries is kept.
					total = retList.size();
					al.addAll(Util.pageList(retList, start, limit));
				}
			} else { // Search
				List searchList = oul.getSearchUser(search, fullid);
				total = searchList.size();
				al = Util.pageList(searchList, start, limit);
				
			}
			double iMaxMailboxCurrentSize = 0;
			int iMaxCurrentUsers = 0;			
			Hashtable hsDepartmentUsers = null;
			hsDepartmentUsers = new Hashtable();
			try {
				if (curD!=null) oul.getDepartmentUsersById_UserAccount(hsDepartmentUsers, curD.getFullId(), true);
				else oul.getDepartmentUsersById_UserAccount(hsDepartmentUsers, e.getFullId(), true);
			}catch (Exception e1) 
			{
				e1.printStackTrace();
			}

			Enumeration enumx = hsDepartmentUsers.elements();
			UserAccount tempAccount = null;

			while(enumx.hasMoreElements())
			{
				tempAccount = (UserAccount)enumx.nextElement();
				if(tempAccount.max_mailbox_size>=0)
					iMaxMailboxCurrentSize += tempAccount.max_mailbox_size;
			}			

			iMaxMailboxCurrentSize = Util.DecimalFormat(iMaxMailboxCurrentSize, 2)/Util.DecimalFormat(1024*1024, 2);
			JSONArray ja = new JSONArray();

			Comparator comparator = null;
			String[] sortBy = orderBy.split("[,;]");
			int orderByWay = Util.getInt4String(orderByWayStr);
			// 排序字段可用,或;分隔
			if("telephone".equals(orderBy) || "first_name".equals(orderBy)){
				comparator = new OrgUser_UserName_Comparator(sortBy , orderByWay);
				Collections.sort(al, comparator);
			}else if(!"".equals(orderBy)){
				comparator = new OrgUserCommonComparator(sortBy , orderByWay);
				Collections.sort(al, comparator);
			}
			if (al != null) {
				Iterator it = al.iterator();
				boolean bHasShare = false;
				while (it.hasNext()) {
					OrgUser ou = (OrgUser) it.next();
					bHasShare = false;
					if (ou==null) continue;
					// When share sets exist for a non-manageable request and this department holds
					// shared users, only those shared users pass; every user that passes has
					// bHasShare set.
					if (ssUser != null && !bManageable && htShareDept.containsKey(curD.getFullId()) && !htShareUser.containsKey(ou.UserAccount)) continue;	
					else bHasShare = true;

					if (!bManageable && !ou.showFlag && !bHasShare) {
						continue;
					}
					
					// The share filter is applied again to the paged and sorted list.
					if (!bManageable && ServerConf.b_WM_ONLY_SHOW_SHARE_ORG) {
						boolean bShare = false;

						if (ss != null && ss.belongtoFullPath(ou.DepartmentFullId)) {
							bShare = true;
						}
						if (ssUser != null && !bShare && ssUser.belongtoFullPath_user(ou.DepartmentFullId, ou.UserAccount)) {
							bShare = true;
						}
						if (!bShare && userinfo.account.m_UserDepartments.belongtoDepartment(curD)) 
							bShare = true;
						if (!bShare) {
							continue;
						} 
					}
					//OrgUserUA may null
					UserAccount OrgUserUA = UserAccountAdmin.getUserAccount(ou.UserAccount);
					String strUserName = null;

					// Only enabled accounts are emitted. The display name is the profile's first
					// name, falling back to the username when there is no profile or the first
					// name is empty.
					if (OrgUserUA!=null && "true".equalsIgnoreCase(OrgUserUA.enable)){
						if (OrgUserUA!=null) {
							if(OrgUserUA.m_UserProfile!=null){
								strUserName = OrgUserUA.m_UserProfile.first_name;
							}else{
								strUserName = OrgUserUA.username;
							}
							if("".equals(strUserName)){
								strUserName = OrgUserUA.username;
							}
						} else strUserName = "";

						JSONObject jsonAddress = new JSONObject();
						jsonAddress.put("selfoldertype_s", "企业通讯录");
						jsonAddress.put("curDepId", strId);
						jsonAddress.put("curDepName", strName);
						if (e!=null && e.MailAddress!=null) {
							jsonAddress.put("MailAddress", e.MailAddress);
						}
						if (curD!=null && curD.MailAddress != null) {
							jsonAddress.put("curDepAddress", curD.MailAddress);
						}
						jsonAddress.put("name", strUserName);
						jsonAddress.put("email", ou.UserAccount);
						jsonAddress.put("sortno", ou.SortNo);
						jsonAddress.put("showflag", ou.showFlag);
						jsonAddress.put("right", ou.ManageRight);
						
						// Profile fields are copied only when a profile exists; otherwise only
						// "mobile" is set, and getFolderAddr's optString turns the missing fields
						// into "".
						if(OrgUserUA!=null && OrgUserUA.m_UserProfile!=null){
							jsonAddress.put("first_name", OrgUserUA.m_UserProfile.first_name);
							jsonAddress.put("last_name", OrgUserUA.m_UserProfile.last_name);
							jsonAddress.put("mobile", OrgUserUA.m_UserProfile.mobile);
							jsonAddress.put("telephone", OrgUserUA.m_UserProfile.telephone);
							jsonAddress.put("postalcode", OrgUserUA.m_UserProfile.postalcode);
							jsonAddress.put("country", OrgUserUA.m_UserProfile.country);
							jsonAddress.put("state_province", OrgUserUA.m_UserProfile.state_province);
							jsonAddress.put("city", OrgUserUA.m_UserProfile.city);
							jsonAddress.put("organization", OrgUserUA.m_UserProfile.organization);
							jsonAddress.put("department", OrgUserUA.m_UserProfile.department);
							jsonAddress.put("employment", Util.translatePosition(ou.UserAccount, OrgUserUA.m_UserProfile.position));
							jsonAddress.put("address", OrgUserUA.m_UserProfile.address);
						}else{
							jsonAddress.put("mobile", "");
						}
						
						// Maps the numeric ManageRight to a Chinese role label; a value not listed
						// leaves the label empty.
						String manageRight = "";
						if (ou.ManageRight==OrgUser.ManageRight_USER) {
							manageRight = "普通用户";
						} else if (ou.ManageRight==OrgUser.ManageRight_ENTERPRISE) {
							manageRight = "组织管理员";
						} else if (ou.ManageRight==OrgUser.ManageRight_DEPARTMENT) {
							manageRight = "部门管理员";
						} else if(ou.ManageRight==OrgUser.ManageRight_PRINCIPAL){
							manageRight = "校长";
						}else if(ou.ManageRight==OrgUser.ManageRight_DIRECTOR) {
							manageRight = "教导主任";
						}else if(ou.ManageRight==OrgUser.ManageRight_GRADEDIRECTOR) {
							manageRight = "年级组长";
						}else if(ou.ManageRight==OrgUser.ManageRight_TEACHER) {
							manageRight = "老师";
						}else if(ou.ManageRight==OrgUser.ManageRight_CLASSTEACHER) {
							manageRight = "班主任";
						}else if(ou.ManageRight==OrgUser.ManageRight_STUDENTLEADER) {
							manageRight = "学生组长";
						}else if(ou.ManageRight==OrgUser.ManageRight_STUDENT) {
							manageRight = "学生";
						}
						jsonAddress.put("manageRight",manageRight);
	
						jsonAddress.put("strEnterpriseId", strEnterpriseId);
	
						jsonAddress.put("departmentFullId", ou.DepartmentFullId);
						// The names of the account's departments, which getFolderAddr copies into
						// Address.Department.
						jsonAddress.put("departmentFullName", OrgUserUA.m_UserDepartments.getDepartmentNames());
						ja.put(jsonAddress);
					}
				}
			}
			
			return ja;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		
		return null;
	}
	
	@SuppressWarnings("unused")
	private static void editAddr(UserAccount ua, MailSession ms ,Address addr ,Map<String, String> operateIdMap ,boolean isAdd){
		// Adds or updates one device contact in the personal book. It persists the change to the
		// database or the address file according to AddressList.dataType, records a ContactState
		// row for later second passes and logs success. foldertype is fixed to "personal", so the
		// public and domain branches are not taken.
		UserInfo userinfo = UserInfo.getSimpleUserInfo(ua.username + "@"
				+ ua.m_domain);
		
		String flagType = null;
		String foldertype = "personal";
		String email = addr.EmailAddress;
		// EmailAddress may hold several addresses separated by "," or ";"; the pieces feed only
		// the search index of non-personal books.
		String[] emailArr = email.split("[,;]");
		
		String name = "";
		String orgAddressId = addr.m_id;
		String folderid = "/";
		String dataType = AddressList.dataType;
		AddressList addrlist = null;
		UserAddrBook uab = userinfo.getAddrBook();
		if (foldertype.equals("public")) {
			addrlist = UserAddrBook.getPublicAddresslist();
		} else if (foldertype.equals("domain")) {
			addrlist = uab.m_DomainAddress;
			if (addrlist == null) {
				addrlist = new AddressList();
				addrlist.init(userinfo.domain, null, "domain");
				uab.m_DomainAddress = addrlist;
			}
		} else { // personal address
			addrlist = uab.m_PersonalAddress;
			// When no personal list is loaded, one is created and attached to the address book, so
			// later lookups in this session reuse it.
			if (addrlist == null) {
				addrlist = new AddressList();
				addrlist.init(userinfo.domain, userinfo.getUid(), "personal");
				uab.m_PersonalAddress = addrlist;
			}
		}
		boolean bAddNew = false,hasSameNameAddress = false;
		boolean isList = false;
		// The device's id is looked up first as m_id, then as sid.
		Address addrInSys = addrlist.findAddress_id(orgAddressId);
		if (addrInSys == null) {
			addrInSys = addrlist.findAddress_sid(orgAddressId);
		}
		// Mismatched requests end early: an add for an existing contact does nothing and leaves no
		// map entry, and an update for a missing contact maps the client id to null.
		if (addrInSys == null) { // add new
			if(!isAdd){//如果是修改操作
				operateIdMap.put(orgAddressId, null);
				return;
			}
			bAddNew = true;
			flagType = "add";
			// New contacts get a fresh id from AddressList.createId(), which becomes the
			// "personal--" id returned to the device.
			addr.m_id = AddressList.createId();
		} else {
			if(isAdd){//如果是添加操作
				return;
			}
			bAddNew = false;
			flagType = "update";
			// Updates take the list flag from the stored contact, not from the device's copy.
			addr.isList = addrInSys.isList;
			isList = addr.isList;
			name = addr.Name;
		}

		if (foldertype.equals("public")) {
			addr.m_foldertype = "public";
		} else if (foldertype.equals("domain")) {
			addr.m_foldertype = "domain";
		} else {
			addr.m_foldertype = "personal";
		}

		if (isList) {
			email = "\"" + name + "\"" + " " + "{" + addr.m_id + "}";
		} 
		// On update, the device's fields are copied onto the stored Address in the list, so the
		// file-based save writes the new values.
		if(!isAdd){
			addrInSys.Name           = addr.Name;
			addrInSys.EmailAddress   = addr.EmailAddress;
			addrInSys.First_name     = addr.First_name;
			addrInSys.Last_name      = addr.Last_name;
			addrInSys.Organization   = addr.Organization;
			addrInSys.Department     = addr.Department;
			addrInSys.Address        = addr.Address;
			addrInSys.City           = addr.City;
			addrInSys.Postalcode     = addr.Postalcode;
			addrInSys.Telephone      = addr.Telephone;
			addrInSys.Mobile         = addr.Mobile;
			addrInSys.State_province = addr.State_province;
			addrInSys.Country        = addr.Country;
			addrInSys.Employment     = addr.Employment;
			addrInSys.fax            = addr.fax;
			addrInSys.isList         = isList;
		}
		
		if (dataType != null && !"".equals(dataType)) {
			if (dataType.equals("database")) { // database
				String addressfolderid = folderid;
				// folderid "/" has length 1, so the database folder id stays "/"; a longer path
				// would keep only its last segment.
				if(addressfolderid.length()>1){
					addressfolderid = addressfolderid.substring(addressfolderid.lastIndexOf("/")+1);
				}
				addr.addressfolderid = addressfolderid;	
			} 
		}
		
		
		String orgName = "个人地址本";
		if (!"personal".equals(foldertype)) {
			for (int i = 0; i < emailArr.length; i++) {
				AddressBookBean abb = null;
				abb = new AddressBookBean();
				abb.type =AddressBookBean.ADDRESS_TYPE_ADDRESSBOOK;
				abb.setUserAccount(Util.getCleanAddress(emailArr[i]));
				abb.setAccount(userinfo.getUseraccount_str());
				abb.setName(addr.Name);
				abb.setAddress(emailArr[i]);
				abb.setSortno(0);
				abb.setOrgname(orgName);
				AddressBookSearchDB.update(abb);
			}
		}

		try {
			// A new contact is first placed in folder "/" of the list. Database mode then writes
			// it through AddressFolderManagerImpl, choosing update or add by flagType; file mode
			// saves the whole list.
			if(bAddNew){
				addrlist.addAddress_id(addr, folderid);
			}
			if(dataType != null && !"".equals(dataType) && dataType.equals("database")){
				if(flagType != null && "update".equals(flagType.trim())){
					AddressFolderManagerImpl.getInstance().updateAddress(addr);
				}else{
					AddressFolderManagerImpl.getInstance().addAddress(addr);
				}
			}else{
				addrlist.save();
			}
			
			// Rows use contact type 1 and the contact's m_id. Adds get modify time -1 and flag 1;
			// updates get the current time and flag 2. queryDBToSetReturnAddress reads these rows
			// in later second passes.
			ContactState contactState = new ContactState();
			contactState.setContact_type(1);//个人通讯录
			contactState.setContact_id(addr.m_id);
			contactState.setUseraccount(ua.username+"@"+ua.m_domain);
			if(isAdd){
				contactState.setModify_time(-1L);
				contactState.setModify_flag(1);//添加
			}else{
				contactState.setModify_time(System.currentTimeMillis());
				contactState.setModify_flag(2);//更新
			}
			addSyncContactStateToDB(ms, contactState);
		} catch (Exception e) {
			e.printStackTrace();
			return;//返回失败
		}
		
		// Only newly created contacts are mapped to their server id.
		if(bAddNew) operateIdMap.put(orgAddressId,  "personal--"+addr.m_id);
		
		String operate_cn = "增加";
		String operate_en = "add";
		if(!isAdd){
			operate_cn = "修改";
			operate_en = "change";
		}
		// The success message is logged in Chinese or English according to the server's log
		// language.
		if (ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE) {			
			MailMain.s_log.log("0", 2, 11035, ua.username + "@"
					+ ua.m_domain + "用户在ActiveSync"+operate_cn+"个人通讯录成功！");
		} else {
			MailMain.s_log.log("0", 2, 11035, ua.username + "@"
					+ ua.m_domain + " user use ActiveSync "+operate_en+" personal contacts success!");
		}
	}

	// 删除個人地址簿
	public static List<String> deletePersonalAddress(UserAccount ua, MailSession ms ,String addressids) {
		// Deletes the personal contacts whose ids are listed, separated by ";", and returns the
		// ids that could not be deleted. Each success is logged and recorded as a ContactState
		// delete row (flag 3), so later second passes send the delete to devices.
		UserInfo userinfo = UserInfo.getSimpleUserInfo(ua.username + "@"
				+ ua.m_domain);
		List<String> deleteFailList = new ArrayList<String>();
		
		String foldertype = "personal";
		String dataType = AddressList.dataType;

		AddressList addrlist = null;
		UserAddrBook uab = userinfo.getAddrBook();
		String[] folders = null;
		// foldertype contains no ";", so folders stays null and the personal list chosen here is
		// used for every id.
		if (foldertype.indexOf(";") == -1) {
			if (foldertype.equals("public")) {
				addrlist = UserAddrBook.getPublicAddresslist();
			} else if (foldertype.equals("domain")) {
				addrlist = uab.m_DomainAddress;
				if (addrlist == null) {
					addrlist = new AddressList();
					addrlist.init(userinfo.domain, null, "domain");
				}
			} else { // personal address
				addrlist = uab.m_PersonalAddress;
				if (addrlist == null) {
					addrlist = new AddressList();
					addrlist.init(userinfo.domain, userinfo.getUid(), "personal");
				}
			}
		} else {
			folders = foldertype.split(";");
		}

		String[] strs = addressids.split(";");

		Address addr = null;
		if (strs != null && strs.length > 0) {
			for (int i = 0; i < strs.length; i++) {
				// Blank pieces, as produced by ";;" or a trailing ";", are skipped.
				if (strs[i].trim().equals("")) {
					continue;
				}
				if (folders != null && folders[i] != null && folders[i].equals("public")) {
					addrlist = UserAddrBook.getPublicAddresslist();
				} else if (folders != null && folders[i] != null && folders[i].equals("domain")) {
					addrlist = uab.m_DomainAddress;
					if (addrlist == null) {
						addrlist = new AddressList();
						addrlist.init(userinfo.domain, null, "domain");
					}
				} else if(folders != null){ // personal address
					addrlist = uab.m_PersonalAddress;
					if (addrlist == null) {
						addrlist = new AddressList();
						addrlist.init(userinfo.domain, userinfo.getUid(), "personal");
					}
				}
				
				List<Address> allAddress = new ArrayList<Address>();
				// The list is searched as a folder tree to turn the device's m_id into the
				// contact's full id; when delAddress_id returns null, the id goes into the failure
				// list.
				getAddrFromFldrAndSubFldr(addrlist, allAddress);
				String fullId = "";
				for (int j = 0; j < allAddress.size(); j++) {
					if (allAddress.get(j).m_id.equals(strs[i].trim())) {
						fullId = allAddress.get(j).getFullId();
						break;
					}
				}
				
				addr = addrlist.delAddress_id(fullId);
				if (addr == null) { // deleteFail
					deleteFailList.add(strs[i].trim());
					continue;
				}
				// Deleting a distribution list also drops its member table by the list's m_id.
				if (addr.isList) {
					ListAddressAdmin.dropTableByAddressId(addr.m_id);
				}
				if (addr != null) {
					// 记录删除日志
					if (ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE) {
						MailMain.s_log.log("0", 2, 11029, userinfo.getUseraccount_str() + " 在手机上删除地址簿(类型:"
								+ foldertype + " 地址项:" + addr.Name + ")");
					} else {
						MailMain.s_log.log("0", 2, 11029, userinfo.getUseraccount_str() + " del addresss on mobile(foldertype:" 
								+ foldertype + " address:" + addr.Name + ")");
					}
					//将删除操作记录下来
					ContactState contactState = new ContactState();
					contactState.setContact_type(1);//个人通讯录
					// The row stores the trimmed device id, which classifyDeleleAddUpdate later
					// matches against m_id.
					contactState.setContact_id(strs[i].trim());
					contactState.setUseraccount(ua.username+"@"+ua.m_domain);
					contactState.setModify_time(System.currentTimeMillis());
					contactState.setModify_flag(3);//删除
					addSyncContactStateToDB(ms, contactState);
				}
				// Outside database mode, the entry is also removed from the address-book search
				// index.
				if((dataType == null || "".equals(dataType) || !"database".equals(dataType)) && addr != null){
					AddressBookSearchDB.delete(addr.m_id, AddressBookBean.ADDRESS_TYPE_ADDRESSBOOK);
				}
			}
			// Persisting happens once after the loop: database mode deletes every listed id
			// through AddressFolderManagerImpl; otherwise the whole list is saved.
			if(dataType != null && !"".equals(dataType)){
				if(dataType.equals("database")){
					AddressFolderManagerImpl.getInstance().delAddress(strs, ua.username, ua.m_domain, foldertype);
				}else{
					addrlist.save();
				}
			}else{
				addrlist.save();
			}
		}
		return deleteFailList;
	}
	
	/**
	 * 将同步状态记录到数据库
	 * @param ms
	 * @param syncCollection
	 */
	private static void updateSyncStateToDB(MailSession ms ,SyncCollection syncCollection){
		// A return of 1 from ActiveSyncDBClient is treated as failure and only logged; collctn
		// keeps its new key and time in memory either way.
		int flag = 1;
		flag = ActiveSyncDBClient.updateSyncState(syncCollection);
		if (flag == 1) {
			// When Util.checkStrIsNullStr flags the session id, "0" is logged instead.
			String sessionId = Util.checkStrIsNullStr(ms.session_id) ? "0"	: ms.session_id;
			if (ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE) {			
				MailMain.s_log.log(sessionId, 1, 11019, syncCollection.getUserAccount()
						+ "用户记录ActiveSync用户同步状态到数据库失败 !");
			} else {
				MailMain.s_log.log(sessionId, 1, 11019, syncCollection.getUserAccount()
						+ " user log ActiveSync user sync state to DB fail !");
			}
		}
	}
	
	/**
	 * Failure is only logged, so editAddr and deletePersonalAddress carry on and report success
	 * even when the row was not stored.
	 */
	private static void addSyncContactStateToDB(MailSession ms ,ContactState contactState){
		int flag = 1;
		flag = ActiveSyncDBClient.addSyncContactState(contactState);
		if (flag == 1) {
			String sessionId = Util.checkStrIsNullStr(ms.session_id) ? "0"	: ms.session_id;
			if (ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE) {			
				MailMain.s_log.log(sessionId, 1, 11025, contactState.getUseraccount()
						+ "用户记录ActiveSync用户操作通讯录状态到数据库失败 !");
			} else {
				MailMain.s_log.log(sessionId, 1, 11025, contactState.getUseraccount()
						+ " user log ActiveSync user operate contact state to DB fail !");
			}
		}
	}
}
