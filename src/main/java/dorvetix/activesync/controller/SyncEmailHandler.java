/*
 * Builds the Email collection part of an ActiveSync Sync response as XML text and keeps the
 * per-device sync state in the database. processEmail is the entry point. A SyncKey of "0" gets a
 * short first-sync reply and a stored key of "1". Any other key flows through setRequestData, then
 * the Fetch, Delete and Change handlers, then a listing of folder mails as Add entries. The shared
 * SyncCollection carries the request options, window size, sync key and more-available flag from
 * step to step, so setRequestData must run before the others read it.
 */
package dorvetix.activesync.controller;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import dorvetix.activesync.activesyncDB.ActiveSyncDBClient;
import dorvetix.activesync.activesyncDB.ActiveSyncLogManager;
import dorvetix.activesync.pojo.FilterType;
import dorvetix.activesync.pojo.SyncCollection;
import dorvetix.activesync.services.EASSyncMailAdmin;
import dorvetix.activesync.utils.DOMUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import dorvetix.mime.Message;
import dorvetix.util.TMConfig;
import dorvetix.util.UserAccount;
import dorvetix.util.Util;
import dorvetix.web.MailMain;
import dorvetix.web.MailSession;
import dorvetix.web.ServerConf;

/**
 * Holds no fields: all per-request state lives in the SyncCollection and the StringBuffers passed
 * in.
 */
public class SyncEmailHandler
{
	/**
	 * Appends one <Collection> element to sb and returns sb. If any argument is null or the
	 * collection id is blank, it returns null without appending anything.
	 */
	public static StringBuffer processEmail( StringBuffer sb, Document doc, UserAccount ua, MailSession ms, SyncCollection collctn )
	{
		if( doc == null || sb == null || collctn == null || Util.checkStrIsNullStr(collctn.getCollectionId()) || ua == null || ms == null )
			return null;
		//first get the last key, when it is 0 means it is the first time called email sync, and when it is not 0, means it is a continue email sync
		String lastSyncKey = DOMUtils.getUniqueElement( doc.getDocumentElement(), "SyncKey").getTextContent();
		if( "0".equals(lastSyncKey) ) {//first time sync
			// The stored key becomes "1", so the client's next request takes the else branch
			// below.
			processFistSync( ms, sb, collctn ); 
		}
		else//need to sync
		{
			// Copies the request key, window size, body type and rights-management flag into
			// collctn, which setFetch and setCommands read later.
			setRequestData( doc, ua, collctn, lastSyncKey );//set request respond data
	
			//1.is there fetch action ?
			Element commands = DOMUtils.getUniqueElement( doc.getDocumentElement(), "Commands" ); 
			List<Element> fetchs = null;
			List<Element> deletes = null;
			List<Element> changes = null;
			if( commands != null )
			{
				fetchs = DOMUtils.getElements(commands, "Fetch" );
				deletes = DOMUtils.getElements(commands, "Delete" );
				changes = DOMUtils.getElements(commands, "Change" );
			}
			
			// Fetch responses get their own buffer because the Collection header written below
			// depends on the more-available flag, which is only settled after setCommands. Both
			// buffers are appended after the header.
			StringBuffer operateSb = new StringBuffer();
			if( fetchs != null && fetchs.size() > 0 )
				setFetch( operateSb, ua, ms, collctn, fetchs );// if has fetch action, then get applicationData
			if( deletes != null && deletes.size() > 0 )
				setDelete( ua, ms, collctn, deletes );//if there are delete actions, do them
			//if the mail need to be readed or unreaded
			if( changes != null && changes.size() > 0 )
				setChange( ms, collctn, changes );
			
			StringBuffer emailAbstractSb = new StringBuffer();
			// Each element of ja is a mail summary object with keys such as MailFileName,
			// ReceviceDate_long, content and attachs, which setCommands and setAttachs read.
			JSONArray ja = EASSyncMailAdmin.getFolderEmails( ua, ms, collctn );
		
			// When ja is empty, setCommands is skipped. No <Commands> element is written, the
			// stored sync state is not updated, and the flag keeps whatever setFetch or earlier
			// code left in collctn.
			if( ja != null && ja.length() > 0 )//has mail
				setCommands( emailAbstractSb, doc, ua, ms, collctn, ja );//set commands part information, return mails' information
			
			//set respond data
			sb.append( "<Collection>" );
			sb.append( "<Class>" + "Email" + "</Class>" );
			// The response never reads collctn's key, so the key that setCommands computes goes
			// only to the database. The client gets either its own key back or "syncFinished_"
			// plus the current millisecond time.
			if( collctn.isMoreAvailable() )//if there are more mails need to sync, keep the last syncKey
				sb.append(  "<SyncKey>" + Util.htmlspecialchars(lastSyncKey, false, false, true) + 
							"</SyncKey>" );
			else
				sb.append(  "<SyncKey>" + "syncFinished_" + System.currentTimeMillis() + "</SyncKey>" );
	
			sb.append( "<CollectionId>" + Util.htmlspecialchars(collctn.getCollectionId(), false, false, true) + "</CollectionId>" );
			sb.append( "<Status>" + "1" + "</Status>" );
			if( collctn.isMoreAvailable() )//if there are more mails need to sync
				sb.append( "<MoreAvailable/>" );
			// Inside the Collection, Fetch responses always come before the Commands element.
			sb.append( operateSb );
			sb.append( emailAbstractSb );
			sb.append( "</Collection>" );
		}
		
		return sb;
	}
	
	/**
	 * set data in doc to collection object
	 * @param doc
	 * @param ua
	 * @param syncCollection
	 * @param lastSyncKey
	 */
	private static void setRequestData( Document doc, UserAccount ua, SyncCollection syncCollection, String lastSyncKey )
	{
		Element options = DOMUtils.getUniqueElement( doc.getDocumentElement(), "Options" );

		syncCollection.setSyncKey( lastSyncKey );
		syncCollection.setDataClass( "Email" );
		// True only for the exact text "1". A missing element gives "" and so false.
		syncCollection.setGetChange( "1".equals(getTextFromDOM(doc.getDocumentElement(), "GetChanges")) );
		// Defaults to true: only an explicit "0" turns it off. The next line forces it back on for
		// users whose module sets disable_webmail_delete, so setDelete then always moves.
		syncCollection.setDeletesAsMoves( !("0".equals(getTextFromDOM(doc.getDocumentElement(), "DeletesAsMoves"))) );
		if(ua.m_UserModule.disable_webmail_delete){syncCollection.setDeletesAsMoves(true);}
		if( options != null ) {
			// FilterType is parsed twice: once mapped by FilterType.getFilterType into the begin
			// time, and once stored as the raw number.
			syncCollection.setBeginTime( FilterType.getFilterType(Util.getInt4String(getTextFromDOM(options, "FilterType"))) );
			syncCollection.setFilterType( Util.getInt4String(getTextFromDOM(options, "FilterType")) );
			syncCollection.setMimeSupport( Util.getInt4String(getTextFromDOM(options, "MIMESupport")) );
			// Only the exact "1", after trimming, turns on the rights-management block written by
			// setCommands and setFetch.
			syncCollection.setRightsManagementSupport( "1".equals(getTextFromDOM(options, "RightsManagementSupport").trim()) );
			//bodypreference
			Element bodyPreference = DOMUtils.getUniqueElement( options, "BodyPreference" );
			if( bodyPreference != null ) {
				// The Type text is stored as is and written back into every AirSyncBase:Type
				// element.
				syncCollection.setContentType(getTextFromDOM(bodyPreference, "Type"));
				syncCollection.setTruncationSize( Util.getInt4String(getTextFromDOM(bodyPreference, "TruncationSize")) );
				// True only when a nonzero truncation size was given and AllOrNone is 1. For
				// example, TruncationSize 0 with AllOrNone 1 gives false.
				syncCollection.setNoTrancate( (syncCollection.getTruncationSize() != 0) && Util.getInt4String(getTextFromDOM(bodyPreference, "AllOrNone")) == 1 );
			}
			// Conflict "1" turns on server-replace; any other value, or no element, gives false.
			syncCollection.setServerReplacePhone( "1".equals(getTextFromDOM(options, "Conflict")) );
		}
		
		setHowMuchRet( doc, syncCollection );
	}

	/**
	 * Writes one <Add> per summary in ja inside <Commands>, then derives and stores the new sync
	 * key, updates the more-available flag and logs the count.
	 */
	private static void setCommands( StringBuffer sb, Document doc, UserAccount ua, MailSession ms, SyncCollection collctn, JSONArray ja )
	{
		sb.append( "<Commands>" );
		long syncLastMsgTime = 0;
		JSONObject lastObj = null;
		for(int i = 0; i < ja.length(); i++ ) {
			// Keeping the start length lets a failed entry be cut off, so a JSONException midway
			// through an Add leaves no half-written XML.
			int entryStart = sb.length();
			try {
				JSONObject obj = ja.getJSONObject(i);
				
				String content = Util.htmlspecialchars( obj.getString("content"), false, false, true );
				String To = Util.htmlspecialchars( obj.getString("To"), false, false, true );
				String From = Util.htmlspecialchars( obj.getString("From"), false, false, true );
				String Subjcet = Util.htmlspecialchars( obj.getString("Subject"), false, false, true );
				int mailFlag = obj.getInt("MailFlag");
				
				int mailPriority = obj.getInt("priority");
				// Priority maps to importance as follows: 1 or 2 give "2", 4 or 5 give "0", and
				// any other value, such as 3, gives "1".
				String importance = "1";
				if(mailPriority == 1 || mailPriority == 2){
					importance= "2";
				}
				else if(mailPriority == 4 || mailPriority == 5){
					importance= "0";
				}
			
				sb.append(  "<Add>" );
				// ServerId is the mail's file name. Clients send the same value back as the
				// ServerId in Fetch, Delete and Change commands.
				sb.append( "<ServerId>" + obj.getString("MailFileName") + "</ServerId>" );
				
				sb.append("<ApplicationData>");
				sb.append( "<Email:To>" + To + "</Email:To>" );
				sb.append( "<Email:From>" + From + "</Email:From>" );
				sb.append( "<Email:Subject>" + Subjcet + "</Email:Subject>" );
				sb.append( "<Email:DateReceived>" + Util.htmlspecialchars(EASSyncMailAdmin.toEASDateStr(new Date(obj.getLong("ReceviceDate_long"))), false, false, true) + "</Email:DateReceived>" );
				sb.append( "<Email:Importance>" + importance + "</Email:Importance>" );
				sb.append( "<Email:Read>" + mailFlag + "</Email:Read>" );
				sb.append("<Email:MessageClass>IPM.Note</Email:MessageClass>");
				// setAttachs catches its own parse errors and then writes nothing. A missing
				// HasAttach key still throws here and rolls the entry back.
				if(obj.getBoolean("HasAttach"))
					setAttachs(collctn, obj, sb);
				sb.append("<AirSyncBase:Body>");
				// Truncated is always false. EstimatedDataSize comes from contentAbstractSize and
				// Data from content.
				sb.append( "<AirSyncBase:Type>" + collctn.getContentType() + "</AirSyncBase:Type>" );
				sb.append( "<AirSyncBase:EstimatedDataSize>" + obj.getString("contentAbstractSize") + "</AirSyncBase:EstimatedDataSize>" );
				sb.append("<AirSyncBase:Truncated>");sb.append("false");
				sb.append("</AirSyncBase:Truncated>");
				sb.append( "<AirSyncBase:Data>" + content + "</AirSyncBase:Data>" );
				sb.append("</AirSyncBase:Body>");
				
				// The license is fixed. The owner is username@domain, every right is 1 except
				// ProgrammaticAccessAllowed, which is 0, and the expiry is the constant date
				// below.
				if(collctn.isRightsManagementSupport()){
					sb.append("<RightsManagement:RightsManagementLicense>");
					sb.append("<RightsManagement:ContentExpiryDate>");
					// this is a default value for unlimited
					sb.append("9999-12-30T23:59:59.999Z");
					sb.append("</RightsManagement:ContentExpiryDate>");
					sb.append("<RightsManagement:ContentOwner>");
					sb.append(ua.username + "@" + ua.m_domain);
					sb.append("</RightsManagement:ContentOwner>");
					sb.append("<RightsManagement:EditAllowed>");
					sb.append("1");
					sb.append("</RightsManagement:EditAllowed>");
					sb.append("<RightsManagement:ExportAllowed>");
					sb.append("1");
					sb.append("</RightsManagement:ExportAllowed>");
					sb.append("<RightsManagement:ExtractAllowed>");
					sb.append("1");
					sb.append("</RightsManagement:ExtractAllowed>");
					sb.append("<RightsManagement:ForwardAllowed>");
					sb.append("1");
					sb.append("</RightsManagement:ForwardAllowed>");
					sb.append("<RightsManagement:ModifyRecipientsAllowed>");
					sb.append("1");
					sb.append("</RightsManagement:ModifyRecipientsAllowed>");
					sb.append("<RightsManagement:Owner>");
					sb.append("1");
					sb.append("</RightsManagement:Owner>");
					sb.append("<RightsManagement:PrintAllowed>");
					sb.append("1");
					sb.append("</RightsManagement:PrintAllowed>");
					sb.append("<RightsManagement:ProgrammaticAccessAllowed>");
					sb.append("0");
					sb.append("</RightsManagement:ProgrammaticAccessAllowed>");
					sb.append("<RightsManagement:ReplyAllAllowed>");
					sb.append("1");
					sb.append("</RightsManagement:ReplyAllAllowed>");
					sb.append("<RightsManagement:ReplyAllowed>");
					sb.append("1");
					sb.append("</RightsManagement:ReplyAllowed>");
					sb.append("<RightsManagement:TemplateDescription>");
					sb.append("there is nothing restrict for this mail but programmatic content");
					sb.append("</RightsManagement:TemplateDescription>");
					sb.append("<RightsManagement:TemplateID>");
					sb.append("-1");
					sb.append("</RightsManagement:TemplateID>");
					sb.append("<RightsManagement:TemplateName>");
					sb.append("no restriction");
					sb.append("</RightsManagement:TemplateName>");
					sb.append("</RightsManagement:RightsManagementLicense>");
				}
				
				sb.append("</ApplicationData>");
				sb.append("</Add>");
				// Set only after the whole Add was written, so lastObj is the last entry that
				// actually made it into the output.
				lastObj = obj;
			} catch( JSONException e ) {
				sb.setLength( entryStart );
				e.printStackTrace();
			}
		}

		//last message, we must make a new SyncKey
		if( lastObj != null ) {
			try {
				//a sanity check - for first sync, we may return latest some mails, we must be sure the sync key time is latest, or there are some mails
				//that are less than the last mail in the return list will be never be returned to client
				long newestObjTime = Util.getLong4String(ja.getJSONObject(0).getString("ReceviceDate_long")); //the newest mail's receive time in return list
				// The key has the form "lastTime-newestTime", and the text after the first "-" is
				// read. A key with no "-", such as "1", gives indexOf -1, so the whole key is
				// parsed.
				long syncKeyNewTime = Util.getLong4String(collctn.getSyncKey().substring( collctn.getSyncKey().indexOf("-") + 1));//old sync time
				// Example: with old key "800-4000", ja[0] at 5000 and the last added entry at
				// 1000, the key becomes "1000-5000". If ja[0] were at 3000, the key would be
				// "1000-4000", so the second half never moves backwards.
				if( newestObjTime > syncKeyNewTime )
					collctn.setSyncKey(lastObj.getString("ReceviceDate_long")+"-"+newestObjTime);
				else
					collctn.setSyncKey(lastObj.getString("ReceviceDate_long")+"-"+syncKeyNewTime);
				// Passed to EASSyncMailAdmin.isMoreAvailable through setMoreAvailable below.
				syncLastMsgTime = Util.getLong4String(lastObj.getString("ReceviceDate_long")); //last mails receive time
				collctn.setLastSyncTime( System.currentTimeMillis() );
				// State is saved only when at least one entry was added.
				setSyncStateToDB( ms, collctn );
			} catch( JSONException e ) {
				e.printStackTrace();
			}
		}
		sb.append( "</Commands>" );
		
		// This runs after the loop so that it uses the receive time of the last added entry. If every
		// entry threw a JSONException, syncLastMsgTime is still 0.
		setMoreAvailable( sb, ms, doc, ua, collctn, syncLastMsgTime );
		
		//for log
		String sessionId = Util.checkStrIsNullStr(ms.session_id)?"0":ms.session_id;
		if(ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE) {
			// Logged at level 2 with code 11037. The count is ja.length(), so entries dropped by a
			// JSONException are still counted.
			MailMain.s_log.log(sessionId, 2, 11037, collctn.getUserAccount()+" 用户的手机" + collctn.getDeviceId() + "请求获取" + collctn.getCollectionId() + "邮件列表" + ja.length() + "个。" );
		} else {
			MailMain.s_log.log(sessionId, 2, 11037, collctn.getUserAccount()+" User's mobile phone " + collctn.getDeviceId() + " sync " + ja.length() + " mails of " + collctn.getCollectionId() + " box." );
		}
	}
	
	/**
	 * WindowSize caps how many Fetch requests setFetch serves. A missing element passes "" to
	 * getInt4String.
	 */
	private static void setHowMuchRet( Document doc, SyncCollection collctn )
	{
		collctn.setWindowSize( Util.getInt4String(getTextFromDOM(doc.getDocumentElement(), "WindowSize")) );
	}
	
	/**
	 * set fetch action information to sb
	 * @param sb
	 * @param ua
	 * @param ms
	 * @param collctn
	 * @param fetchs
	 */
	private static void setFetch( StringBuffer sb, UserAccount ua, MailSession ms, SyncCollection collctn, List<Element> fetchs )
	{
		// ServerIds are taken in request order. The break test runs after the add, so at least one
		// is always taken. Example: windowSize 2 and five Fetches: i=0 and i=1 are added, the loop
		// breaks at i=1, more-available is set and the window drops to 0.
		int windowSize = collctn.getWindowSize();
		List<String> emailFileNames = new ArrayList<String>();
		for( int i = 0; i < fetchs.size(); i ++ ) {
			emailFileNames.add(getTextFromDOM(fetchs.get(i), "ServerId"));
			if( i >= windowSize - 1 )
				break;
		}
		if( windowSize < fetchs.size() )
			collctn.setMoreAvailable( true );
		// The reduced window stays in collctn, which processEmail then passes to getFolderEmails.
		collctn.setWindowSize( windowSize - emailFileNames.size() );
		//get needed mails, return a message list object. 
		List<Message> msgList = EASSyncMailAdmin.getMessagesByFileName( ua, ms, collctn, emailFileNames.toArray(new String[0]) );
		// msgList may hold fewer messages than names were asked for. Only returned messages get a
		// <Fetch>, and no <Responses> element is written when none come back.
		if( msgList.size() > 0 ) {
			sb.append( "<Responses>" );

			for( int i = 0; i < msgList.size(); i ++ ) {
				Message msg = msgList.get(i);
				sb.append( "<Fetch>" );
				// Unlike the summaries in setCommands, ServerId here is m_iMsgid, and CC and the
				// full body m_cBody are included.
				sb.append(  "<ServerId>" + Util.htmlspecialchars(msg.m_iMsgid, false, false, true) + "</ServerId>" );
				sb.append( "<Status>" + "1" + "</Status>" );
				sb.append( "<ApplicationData>" );
				sb.append( "<Email:To>" + Util.htmlspecialchars(msg.getTo(), false, false, true) + "</Email:To>" );
				sb.append( "<Email:CC>" + Util.htmlspecialchars(msg.getCc(), false, false, true) + "</Email:CC>" );
				sb.append( "<Email:From>" + Util.htmlspecialchars(msg.getFrom(), false, false, true) + "</Email:From>" );
				sb.append( "<Email:Subject>" + Util.htmlspecialchars(msg.getSubject(), false, false, true) + "</Email:Subject>" );
				sb.append( "<Email:DateReceived>" + Util.htmlspecialchars(EASSyncMailAdmin.toEASDateStr(msg.m_ReceviceDate), false, false, true) + "</Email:DateReceived>" );
				sb.append( "<Email:Read>" + msg.m_iMailFlag + "</Email:Read>" );
				sb.append("<Email:MessageClass>IPM.Note</Email:MessageClass>");
				sb.append("<AirSyncBase:Body>");
				sb.append( "<AirSyncBase:Type>" + Util.htmlspecialchars(collctn.getContentType(), false, false, true) + "</AirSyncBase:Type>" );
				sb.append( "<AirSyncBase:Data>" + Util.htmlspecialchars(msg.m_cBody, false, false, true) + "</AirSyncBase:Data>" );
				sb.append("</AirSyncBase:Body>");
				
				// Same fixed license as in setCommands.
				if(collctn.isRightsManagementSupport()){
					sb.append("<RightsManagement:RightsManagementLicense>");
					sb.append("<RightsManagement:ContentExpiryDate>");
					// this is a default value for unlimited
					sb.append("9999-12-30T23:59:59.999Z");
					sb.append("</RightsManagement:ContentExpiryDate>");
					sb.append("<RightsManagement:ContentOwner>");
					sb.append(ua.username + "@" + ua.m_domain);
					sb.append("</RightsManagement:ContentOwner>");
					sb.append("<RightsManagement:EditAllowed>");
					sb.append("1");
					sb.append("</RightsManagement:EditAllowed>");
					sb.append("<RightsManagement:ExportAllowed>");
					sb.append("1");
					sb.append("</RightsManagement:ExportAllowed>");
					sb.append("<RightsManagement:ExtractAllowed>");
					sb.append("1");
					sb.append("</RightsManagement:ExtractAllowed>");
					sb.append("<RightsManagement:ForwardAllowed>");
					sb.append("1");
					sb.append("</RightsManagement:ForwardAllowed>");
					sb.append("<RightsManagement:ModifyRecipientsAllowed>");
					sb.append("1");
					sb.append("</RightsManagement:ModifyRecipientsAllowed>");
					sb.append("<RightsManagement:Owner>");
					sb.append("1");
					sb.append("</RightsManagement:Owner>");
					sb.append("<RightsManagement:PrintAllowed>");
					sb.append("1");
					sb.append("</RightsManagement:PrintAllowed>");
					sb.append("<RightsManagement:ProgrammaticAccessAllowed>");
					sb.append("0");
					sb.append("</RightsManagement:ProgrammaticAccessAllowed>");
					sb.append("<RightsManagement:ReplyAllAllowed>");
					sb.append("1");
					sb.append("</RightsManagement:ReplyAllAllowed>");
					sb.append("<RightsManagement:ReplyAllowed>");
					sb.append("1");
					sb.append("</RightsManagement:ReplyAllowed>");
					sb.append("<RightsManagement:TemplateDescription>");
					sb.append("there is nothing restrict for this mail but programmatic content");
					sb.append("</RightsManagement:TemplateDescription>");
					sb.append("<RightsManagement:TemplateID>");
					sb.append("-1");
					sb.append("</RightsManagement:TemplateID>");
					sb.append("<RightsManagement:TemplateName>");
					sb.append("no restriction");
					sb.append("</RightsManagement:TemplateName>");
					sb.append("</RightsManagement:RightsManagementLicense>");
				}
				
				sb.append( "</ApplicationData>" );
				sb.append( "</Fetch>" );
			}
			
			sb.append( "</Responses>" );
		}
	}
	
	/**
	 * Delete mails handling function, the mails are moved when deletes are moves, otherwise deleted permanently
	 * @param ua
	 * @param ms
	 * @param collctn
	 * @param deletes
	 */
	private static void setDelete( UserAccount ua, MailSession ms, SyncCollection collctn, List<Element> deletes )
	{
		if( ua == null || ms == null || collctn == null || deletes == null || deletes.size() <= 0 )
			return ;
		try {
			List<String> msgids = new ArrayList<String>();
			for( int i = 0; i < deletes.size(); i ++ ) {
				msgids.add( getTextFromDOM(deletes.get(i), "ServerId"));
			}
			// When moving, all ServerIds go to moveMail under a single key: the collection id with
			// "_del" appended. Otherwise deleteMailTruly removes them.
			if( collctn.isDeletesAsMoves() ) {
				Map<String, List<String>> sourceMap = new HashMap<String, List<String>>();
				sourceMap.put( collctn.getCollectionId() + "_del", msgids ); 
				EASSyncMailAdmin.moveMail( ua, ms, sourceMap );
			} else {
				EASSyncMailAdmin.deleteMailTruly( ua, ms, collctn, msgids );
			}
		} catch( Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Set mail Read flag
	 * @param ms
	 * @param collctn
	 * @param changes
	 */
	private static void setChange( MailSession ms, SyncCollection collctn, List<Element> changes )
	{
		if( ms == null || collctn == null || changes == null || changes.size() <= 0 )
			return ;
		try {
			List<String> setReadIds = new ArrayList<String>();//set as read
			List<String> setUnreadIds = new ArrayList<String>();
			for( int i = 0; i < changes.size(); i ++ ) {
				Element change = changes.get(i);
				String serverId = DOMUtils.getElementText(change, "ServerId");
				Element read = DOMUtils.getUniqueElement( change, "Read" );
				// A Change without a Read element is skipped. Any Read text other than "0", even
				// empty, marks the mail read.
				if( read != null ) {
					String readFlag = read.getTextContent();//0 as not readed 1 as readed.
					if( "0".equals(readFlag) )
						setUnreadIds.add( serverId );
					else
						setReadIds.add( serverId );
				}
			}
			// Called once with both lists, even when both are empty.
			EASSyncMailAdmin.setMailFlag( ms, collctn.getCollectionId(), setReadIds, setUnreadIds );
		} catch( Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * remaining mails num
	 * @param sb
	 * @param ms
	 * @param doc
	 * @param ua
	 * @param collctn
	 * @param syncLastMsgTime
	 */
	private static void setMoreAvailable( StringBuffer sb, MailSession ms, Document doc, UserAccount ua, SyncCollection collctn, long syncLastMsgTime )
	{
		// Replaces any flag setFetch set: the flag is true only when isMoreAvailable returns a
		// positive count.
		int leftNum = EASSyncMailAdmin.isMoreAvailable( ua, ms, collctn, syncLastMsgTime );//get remaining mails num
		if( leftNum > 0 ) {
			collctn.setMoreAvailable( true );
		}
		else
			collctn.setMoreAvailable( false );
	}
	
	/**
	 * Writes a Collection with key "1" and no commands or mails, then stores "1" as the key.
	 * setSyncStateToDB treats key "1" as the start of a sync and adds a row if none exists.
	 */
	private static void processFistSync( MailSession ms, StringBuffer sb, SyncCollection collctn )
	{
		sb.append( "    <Collection>");
		sb.append( "      <Class>Email</Class>");
		sb.append( "      <SyncKey>" + "1" + "</SyncKey>");
		sb.append( "      <CollectionId>" + Util.htmlspecialchars(collctn.getCollectionId(), false, false, true) + "</CollectionId>");
		sb.append( "      <Status>" + "1" + "</Status>");
		sb.append( "    </Collection>");
		collctn.setSyncKey( "1" );
		setSyncStateToDB( ms, collctn );
	}
	
	/**
	 * Returns "" rather than null when the element is absent, so callers compare, trim or parse
	 * the result without null checks.
	 */
	private static String getTextFromDOM( Element root, String name )
	{
		String ret = "";
		Element e = DOMUtils.getUniqueElement(root, name);
		if( e != null )
			ret = e.getTextContent();
		return ret;
	}
	
	/**
	 * Writes an Attachments block only when the attachs text parses to a non-empty array. A
	 * JSONException inside the loop drops the whole block, not just the bad attachment.
	 */
	private static void setAttachs( SyncCollection collctn, JSONObject obj, StringBuffer sb ) {
		JSONArray ja = null;
		try {
			ja = new JSONArray( obj.getString("attachs").trim() );
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
		if( ja.length() <= 0 )
			return;
		StringBuffer sbInUse = new StringBuffer();
		sbInUse.append( "<AirSyncBase:Attachments>");
		try {
			for(int i = 0; i < ja.length(); i+=1){
			    JSONObject o = ja.getJSONObject(i);
			    String fileName = Util.htmlspecialchars(o.getString("fileName").trim(), false, false, true);
			    String size = Util.htmlspecialchars(o.getString("attSize").trim(), false, false, true);
			    String ref = Util.htmlspecialchars(o.getString("realFileName").trim(), false, false, true);
			    sbInUse.append( "<AirSyncBase:Attachment>");
			    sbInUse.append("<AirSyncBase:DisplayName>" + fileName + "</AirSyncBase:DisplayName>" );
			    // The reference joins the collection id, MailFileName and realFileName with "/",
			    // and the joined string is escaped as a whole.
			    sbInUse.append("<AirSyncBase:FileReference>" + Util.htmlspecialchars(collctn.getCollectionId() + "/" + obj.getString("MailFileName")+"/"+ref, false, false, true) + "</AirSyncBase:FileReference>" );
			    // Names ending in .eml get Method 5 and all others get Method 1. The test runs on
			    // the already escaped name.
			    if(fileName.endsWith(".eml"))
			    	sbInUse.append("<AirSyncBase:Method>" + "5" + "</AirSyncBase:Method>" );
			    else
			    	sbInUse.append("<AirSyncBase:Method>" + "1" + "</AirSyncBase:Method>" );
			    sbInUse.append("<AirSyncBase:EstimatedDataSize>" + size + "</AirSyncBase:EstimatedDataSize>" );
			    sbInUse.append("</AirSyncBase:Attachment>");
			}
		} catch (JSONException e) {
			e.printStackTrace();
			return;
		}
		sbInUse.append( "</AirSyncBase:Attachments>");
		sb.append(sbInUse);
	}
	
	/**
	 * For key "1", the existing state row is updated if getSyncState finds one, and a row is added
	 * otherwise. Any other key only updates.
	 */
	private static void setSyncStateToDB( MailSession ms, SyncCollection syncCollection ) {
		int flag = 1;
		if( "1".equals(syncCollection.getSyncKey()) ) {
			List<SyncCollection> lastSyncList = ActiveSyncLogManager.getSyncState(syncCollection);
			if( lastSyncList.size() > 0 ) {//already have syncstate in database 
				flag = ActiveSyncDBClient.updateSyncState(syncCollection);
			}
			else {
				flag = ActiveSyncDBClient.addSyncState(syncCollection);
			}
		}
		else {
			flag = ActiveSyncDBClient.updateSyncState(syncCollection);
		}
		// A result of 1 from the DB client is logged as a failure at level 1 with code 11030. flag
		// starts at 1, but every branch assigns it.
		if( flag == 1 ) {
			//for log
			String sessionId = Util.checkStrIsNullStr(ms.session_id)?"0":ms.session_id;
			if(ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE) {
				MailMain.s_log.log(sessionId, 1, 11030, syncCollection.getUserAccount() + " 用户记录ActiveSync用户邮件文件夹同步状态到数据库失败 !" );
			} else {
				MailMain.s_log.log(sessionId, 1, 11030, syncCollection.getUserAccount() + " log ActiveSync user mailbox sync state to DB fail !" );
			}

		}
	}
}
