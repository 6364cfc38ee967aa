/*
 * Keeps a per-account mail index in MongoDB. Every method works through the static client and
 * database opened by init, so init must succeed before any other call. Each account maps to one
 * collection named by getTableName, holding one document per msgid with its folder (mbtype), read
 * flag, size and dates. The add methods ensure indexes and skip msgids already present; the list,
 * count, flag and move methods query by mbtype or msgid and rebuild MSIndexItem objects from each
 * document's JSON text. dumpMailIndex_mysql2mongdb walks the maildir tree and copies every
 * folder's items into the configured index store.
 */
package dorvetix.mailindex.mailstore;

import com.mongodb.BasicDBObject;
import com.mongodb.DB;
import com.mongodb.DBCollection;
import com.mongodb.DBCursor;
import com.mongodb.Mongo;
import com.mongodb.MongoException;

import java.io.File;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONObject;
import dorvetix.maildir.MaildirEntry;
import dorvetix.mailindex.IndexGVars;
import dorvetix.mailindex.IndexItem;
import dorvetix.mailstore.index.MSIndexItem;
import dorvetix.mime.Message;
import dorvetix.util.Folder;
import dorvetix.util.SysConts;
import dorvetix.util.Util;
import dorvetix.web.MailMain;
import dorvetix.web.MessageAdmin;
import dorvetix.web.ServerConf;
import dorvetix.web.UserInfo;

/**
 * Index of mail items kept in MongoDB, one collection per account in database "dorvetix", keyed
 * by msgid.
 */
public class MailIndexStoreInterfaceImpl_Mongo implements MailIndexStoreInterface {
	/**
	 * Static and shared by all instances; a failed connect leaves it and db null.
	 */
	public static Mongo mongo = null;
	public static String MONGO_SERVER_URL = "localhost";  
	public static int MONGO_SERVER_PORT = 27017;
	
	
	/**
	 * Database handle behind every collection lookup; null until init succeeds.
	 */
	public static DB db = null;

	public void init(){
		// Only the first successful call connects; later calls reuse the static client.
		if( mongo==null ){
			try {
				mongo = new Mongo( MONGO_SERVER_URL , MONGO_SERVER_PORT );
				db = mongo.getDB("dorvetix");
			} catch (UnknownHostException e) {
				e.printStackTrace();
			} catch (MongoException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Returns 0 without action; indexes are set up by ensureIndex on each add instead.
	 */
	public int createTable(int mailstoreid, String username, String domain) {
		return 0;
	}
	
	
	/**
	 * Runs before every add: a unique descending index on msgid named msgid_key makes the server
	 * reject a second document with the same msgid, and a compound index covers folder plus the
	 * three date fields used for sorting.
	 */
	private int ensureIndex(int mailstoreid, String username, String domain) {
		DBCollection dbCollection = db.getCollection( getTableName( username + "@" + domain ) );
		dbCollection.ensureIndex( new BasicDBObject( "msgid" , -1 ) , "msgid_key" , true );
		BasicDBObject basicDBObject = new BasicDBObject();
		basicDBObject.put( "mbtype", 1);
		basicDBObject.put( "messagedate", -1);
		basicDBObject.put( "recevicedate", -1);
		basicDBObject.put( "modifytime", -1);
		dbCollection.ensureIndex( basicDBObject );		
		return 0;
	}
	
	public int deleteTable(int mailstoreid, String username, String domain) {
		
		return 0;
	}

	/**
	 * Builds the document from a parsed message with an empty label; returns 0 when added or
	 * already present, 1 on any exception, whose message is printed.
	 */
	public int addIndexItem(String username, String domain, String mbtype, String msgid, Message msg) {
		try{
			ensureIndex( 0, username , domain );
			// The lookup matches msgid alone, so the same msgid in another folder also counts as
			// present.
			MSIndexItem msiiTemp = getMSIndexItem( username, domain, mbtype, msg.m_iMsgid );
			if( msiiTemp!=null )return 0;
			DBCollection dbCollection = db.getCollection( getTableName( username + "@" + domain ) );
			BasicDBObject basicDBObject = new BasicDBObject();
			basicDBObject.put( "msgid", msg.m_iMsgid);
			basicDBObject.put( "mbtype", mbtype);
			basicDBObject.put( "label", "");
			basicDBObject.put( "mailfilename", msg.m_MsgFileName);
			basicDBObject.put( "subject", msg.m_cSubject);
			basicDBObject.put( "from", msg.m_cFrom);
			basicDBObject.put( "to", msg.m_cTo);
			basicDBObject.put( "hasattach", new Boolean(msg.hasAttach()));
			basicDBObject.put( "size", new Long(msg.m_lMsgSize));
			basicDBObject.put( "mailflag", new Integer(msg.m_iMailFlag));
			// Boxed values are stored so getMSIndexItem can read them back with getBoolean,
			// getLong and getInt.
			basicDBObject.put( "modifytime", new Long(msg.getLastModified()));
			// Dates are stored as epoch milliseconds; readers rebuild Date objects from them.
			basicDBObject.put( "messagedate", new Long(msg.m_MessageDate.getTime()) );
			basicDBObject.put( "recevicedate", new Long(msg.m_ReceviceDate.getTime()) );
			dbCollection.insert(basicDBObject);
		}catch( Exception e){
			System.out.println( e.getMessage() );
			return 1;
		}
		return 0;
	}

	/**
	 * Removes every document with that msgid, whatever its folder; always returns 0.
	 */
	public int delIndexItem(String username, String domain,
			String mbtype, String msgid) {
		DBCollection dbCollection = db.getCollection( getTableName( username + "@" + domain ) );
		BasicDBObject basicDBObject = new BasicDBObject();
		basicDBObject.put( "msgid", msgid);
		dbCollection.remove( basicDBObject );
		return 0;
	}

	/**
	 * Matches msgid alone; returns null when no document exists or any required field is missing
	 * or mistyped, because the JSONObject getters throw then.
	 */
	public MSIndexItem getMSIndexItem(String username, String domain,
			String mbtype, String msgid) {
		DBCollection dbCollection = db.getCollection( getTableName( username + "@" + domain ) );
		BasicDBObject basicDBObject = new BasicDBObject();
		basicDBObject.put("msgid", msgid );
		BasicDBObject obj = (BasicDBObject)dbCollection.findOne(basicDBObject);
		MSIndexItem indexItem = new MSIndexItem();
		try{
			if( obj==null )return null;
			// Converting through JSON text lets org.json do the type conversion for each field.
			JSONObject jsonObject = new JSONObject(obj.toString());
			indexItem.m_bHasAttach = jsonObject.getBoolean( "hasattach" );
			indexItem.m_sMbtype = jsonObject.getString( "mbtype" );
			indexItem.m_dMessageDate = new Date( jsonObject.getLong( "messagedate" ) );
			indexItem.m_dReceviceDate = new Date( jsonObject.getLong( "recevicedate" ) );
			// modifytime is optional, so documents without it keep the item's default value.
			if( jsonObject.has( "modifytime" ) ){
				indexItem.m_lModifyTime = jsonObject.getLong( "modifytime" );
			}
			indexItem.m_iMailFlag = jsonObject.getInt( "mailflag" );
			indexItem.m_sFrom = jsonObject.getString( "from" );
			indexItem.m_sTo = jsonObject.getString( "to" );
			indexItem.m_sSubject = jsonObject.getString( "subject" );
			indexItem.m_sLabel = jsonObject.getString( "label" );
			indexItem.m_lSize = jsonObject.getLong( "size" );
			indexItem.m_sMailFileName = jsonObject.getString( "mailfilename" );
		}catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		return indexItem;
	}

	public ArrayList getSimpleItemList(String username, String domain,
			String mbtype, int iFrom, int iItems, boolean bUp, int iSortType, String key, int iNew) {
		return getItemList( username, domain, mbtype, iFrom, iItems, bUp, iSortType, key, iNew );
	}

	
	
	/**
	 * Paging example: with 50 matches and iFrom 9 the skip is 50 - 10 = 40; iFrom 60 gives -11,
	 * clamped to 0; iFrom -1 starts at 0. iItems -1 means no limit. iNew 0 lists unread only, 1
	 * read only, any other value both. An iSortType outside the array throws inside the try,
	 * giving an empty list.
	 */
	public ArrayList getItemList(String username, String domain, String mbtype,
			int iFrom, int iItems, boolean bUp, int iSortType, String key, int iNew) {
		//sort <messagedate /size /subject /From/To/ReceiveDate>
		int sort = -1;
		// bUp true gives -1 (descending), false gives 1 (ascending).
		if(!bUp)sort=1;
		String[] sortTypeString = {"messagedate","size","subject","from","to","recevicedate","","mailflag"};
		ArrayList arrayList = new ArrayList();
		DBCollection dbCollection = db.getCollection( getTableName( username + "@" + domain ) );
		BasicDBObject basicDBObject = new BasicDBObject();
		basicDBObject.put("mbtype", mbtype);
		//0:unread 1:read
		if (iNew == 0)
			basicDBObject.put("mailflag", new Integer(0));
		if (iNew == 1)
			basicDBObject.put("mailflag", new Integer(1));
		try {
			DBCursor cur = dbCollection.find(basicDBObject);
			int iMSFrom = 0;
			// Total matches before sorting, used only to derive the skip.
			int iTotalItems = cur.count();
			if (iFrom == -1)
				iMSFrom = 0;
			else {
				iFrom++;
				iMSFrom = iTotalItems - iFrom;
			}
			if (iMSFrom < 0)
				iMSFrom = 0;
			if (iItems != -1) {
				// Sorts on the chosen field, with ties broken by messagedate in the same
				// direction.
				cur = dbCollection.find(basicDBObject).sort(
						new BasicDBObject(sortTypeString[iSortType], sort ).append(
								"messagedate", sort)).skip(
						iMSFrom).limit(iItems);
			} else {
				cur = dbCollection.find(basicDBObject).sort(
						new BasicDBObject(sortTypeString[iSortType], sort ).append(
								"messagedate", sort)).skip(
						iMSFrom);
			}

			try {
				// A document that fails to convert ends the loop, keeping the items already added.
				while (cur.hasNext()) {
					MSIndexItem indexItem = new MSIndexItem();
					BasicDBObject obj = (BasicDBObject)cur.next();
					JSONObject jsonObject = new JSONObject(obj.toString());
					indexItem.m_bHasAttach = jsonObject.getBoolean( "hasattach" );
					indexItem.m_sMbtype = jsonObject.getString( "mbtype" );
					indexItem.m_dMessageDate = new Date( jsonObject.getLong( "messagedate" ) );
					indexItem.m_dReceviceDate = new Date( jsonObject.getLong( "recevicedate" ) );
					if( jsonObject.has( "modifytime" ) ){
						indexItem.m_lModifyTime = jsonObject.getLong( "modifytime" );
					}
					indexItem.m_iMailFlag = jsonObject.getInt( "mailflag" );
					indexItem.m_sFrom = jsonObject.getString( "from" );
					indexItem.m_sTo = jsonObject.getString( "to" );
					indexItem.m_sSubject = jsonObject.getString( "subject" );
					indexItem.m_sLabel = jsonObject.getString( "label" );
					indexItem.m_lSize = jsonObject.getLong( "size" );
					indexItem.m_sMailFileName = jsonObject.getString( "mailfilename" );
					arrayList.add(indexItem);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return arrayList;
	}
	
	/**
	 * Sets each msgid to read and stamps modifytime with the current time, which getLastModifytime
	 * then reports. An unknown msgid makes findOne return null, so the put throws and 1 is
	 * returned with earlier ids already saved.
	 */
	public int setRead(String username, String domain, String mbtype,
			String[] ids) {
		try {
			DBCollection dbCollection = db.getCollection( getTableName( username + "@" + domain ) );
			for( int i = 0; i < ids.length; i ++ ){
				BasicDBObject basicDBObject = new BasicDBObject();
				basicDBObject.put("msgid",ids[i]);
				BasicDBObject obj = (BasicDBObject)dbCollection.findOne(basicDBObject);
				obj.put( "mailflag", 1 );
				obj.put( "modifytime", new Long(System.currentTimeMillis()));
				dbCollection.save(obj);
			}
		} catch (Exception e) {
			e.printStackTrace();
			return 1;
		}
		return 0;
	}

	/**
	 * Like setRead but sets the flag to 0 and leaves modifytime as it was.
	 */
	public int setUnread(String username, String domain, String mbtype,
			String[] ids) {
		try {
			DBCollection dbCollection = db.getCollection( getTableName( username + "@" + domain ) );
			for( int i = 0; i < ids.length; i ++ ){
				BasicDBObject basicDBObject = new BasicDBObject();
				basicDBObject.put("msgid",ids[i]);
				BasicDBObject obj = (BasicDBObject)dbCollection.findOne(basicDBObject);
				obj.put( "mailflag", 0 );
				dbCollection.save(obj);
			}
		} catch (Exception e) {
			e.printStackTrace();
			return 1;
		}
		return 0;
	}

	/**
	 * Unread count in the folder; an error also returns 0, the same as an empty folder.
	 */
	public int getNewmsg(String username, String domain, String mbtype) {
		try {
			DBCollection dbCollection = db.getCollection( getTableName( username + "@" + domain ) );
			BasicDBObject basicDBObject = new BasicDBObject();
			basicDBObject.put("mbtype", mbtype);
			basicDBObject.put("mailflag", new Integer( 0 ) );
			return dbCollection.find(basicDBObject).count();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return 0;
	}

	/**
	 * Read count in the folder; 0 on error.
	 */
	public int getReadmsg(String username, String domain, String mbtype) {
		try {
			DBCollection dbCollection = db.getCollection( getTableName( username + "@" + domain ) );
			BasicDBObject basicDBObject = new BasicDBObject();
			basicDBObject.put("mbtype", mbtype);
			basicDBObject.put("mailflag", new Integer(1));
			return dbCollection.find(basicDBObject).count();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return 0;
	}

	/**
	 * All documents in the folder, read or not; 0 on error.
	 */
	public int getTotalmsg(String username, String domain, String mbtype) {
		try {
			DBCollection dbCollection = db.getCollection( getTableName( username + "@" + domain ) );
			BasicDBObject basicDBObject = new BasicDBObject();
			basicDBObject.put("mbtype", mbtype);
			return dbCollection.find(basicDBObject).count();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return 0;
	}

	/**
	 * Returns 0 without storing; counts are computed by query in getNewmsg and getReadmsg.
	 */
	public int setNewmsg(String username, String domain, String mbtype,
			int iNewMsg) {
		return 0;
	}

	public int setReadmsg(String username, String domain, String mbtype,
			int iReadMsg) {
		return 0;
	}
	
	//c_xxx
	public static String getTableName( String account ){
		// Underscores are doubled before dots, at signs and hyphens become runs of underscores, so
		// a literal underscore does not read as a replaced dot. Example: a_b.c@d-e becomes
		// a__b.c@d-e, then a__b_c@d-e, a__b_c___d-e, a__b_c___d_____e, and finally
		// c_a__b_c___d_____e.
		String temp = Util.replace( account, "_", "__");
		temp = Util.replace(temp,".","_");
		temp = Util.replace(temp,"@","___");
		temp = Util.replace(temp,"-","_____");
		temp = new StringBuffer( "c_" ).append( temp ).toString();
		return temp;		
	}

	/**
	 * Returns the msgid of the item after (bNext) or before msgid in sort order for the folder;
	 * iNew does not change the result. The given msgid is returned when there is no such item or
	 * on error.
	 */
	public String getNextItemList(String username, String domain, String mbtype,
			String msgid, boolean bUp, int iSortType, boolean bNext, int iNew ) {
		//sort <messagedate /size /subject /From/To/ReceiveDate>
		int sort = 1;
		if(!bUp)sort=-1;//bUp ascending, as in the other index stores
		String[] sortTypeString = {"messagedate","size","subject","from","to","recevicedate","","mailflag"};
		DBCollection dbCollection = db.getCollection( getTableName( username + "@" + domain ) );
		BasicDBObject basicDBObject = new BasicDBObject();
		basicDBObject.put("mbtype", mbtype);
		// Walks the whole folder in sort order, keeping the previous msgid, until it meets msgid,
		// so cost grows with folder size. Example: order A, B, C and msgid B gives C when bNext,
		// otherwise A; msgid A with bNext false gives A.
		DBCursor cur = dbCollection.find(basicDBObject).sort(new BasicDBObject(sortTypeString[iSortType], sort ).append("messagedate", sort));
		String sPrev = null;
		try{
			while (cur.hasNext()) {
				String sCur = new JSONObject(cur.next().toString()).getString( "msgid" );
				if( sCur.equals( msgid ) ){
					if( !bNext )return sPrev==null ? msgid : sPrev;
					if( cur.hasNext() )return new JSONObject(cur.next().toString()).getString( "msgid" );
					return msgid;
				}
				sPrev = sCur;
			}
		}catch( Exception e ){
			e.printStackTrace();
		}
		return msgid;
	}
	
	/**
	 * Removes every document in the folder; 0 on success, 1 on exception.
	 */
	public int clearMsg(String username, String domain, String mbtype) {
		try {
			DBCollection dbCollection = db.getCollection( getTableName( username + "@" + domain ) );
			BasicDBObject basicDBObject = new BasicDBObject();
			basicDBObject.put( "mbtype", mbtype );
			dbCollection.remove(basicDBObject);
		} catch (Exception e) {
			e.printStackTrace();
			return 1;
		}
		return 0;
	}
	
	
	/**
	 * Finds the document by msgid alone and rewrites only its mbtype; an unknown msgid throws and
	 * returns 1.
	 */
	public int moveMsg(String username, String domain, String oldMbtype,
			String newMbtype, String msgid) {
		try {
			DBCollection dbCollection = db.getCollection( getTableName( username + "@" + domain ) );
			BasicDBObject basicDBObject = new BasicDBObject();
			basicDBObject.put("msgid",msgid);
			BasicDBObject obj = (BasicDBObject)dbCollection.findOne(basicDBObject);
			obj.put( "mbtype", newMbtype );
			dbCollection.save(obj);
		} catch (Exception e) {
			e.printStackTrace();
			return 1;
		}
		return 0;
	}
	
	/**
	 * save, beginSave and commit return 0 without action, since each write call already sends its
	 * change to the server.
	 */
	public int save(String username, String domain, String mbtype) {
		return 0;
	}
	
	public int beginSave(String username, String domain, String mbtype) {
		return 0;
	}
	
	public int commit(String username, String domain, String mbtype,
			boolean bExeSave) {
		return 0;
	}
	
	
	/**
	 * Copies an existing index item, keeping its label and modifytime, whereas the Message
	 * overload writes an empty label and the message's last-modified time; errors print a stack
	 * trace and return 1.
	 */
	public int addIndexItem(String username, String domain, String mbtype,
			MSIndexItem msii) {
		try{
			ensureIndex( 0, username , domain );
			MSIndexItem msiiTemp = getMSIndexItem( username, domain, msii.m_sMbtype, msii.m_sMsgid );
			if( msiiTemp!=null )return 0;
			DBCollection dbCollection = db.getCollection( getTableName( username + "@" + domain ) );
			BasicDBObject basicDBObject = new BasicDBObject();
			basicDBObject.put( "msgid", msii.m_sMsgid);
			basicDBObject.put( "mbtype", msii.m_sMbtype);
			basicDBObject.put( "label", msii.m_sLabel);
			basicDBObject.put( "mailfilename", msii.m_sMailFileName);
			basicDBObject.put( "subject", msii.m_sSubject);
			basicDBObject.put( "from", msii.m_sFrom);
			basicDBObject.put( "to", msii.m_sTo);
			basicDBObject.put( "hasattach", new Boolean(msii.m_bHasAttach));
			basicDBObject.put( "size", new Long(msii.m_lSize));
			basicDBObject.put( "mailflag", new Integer(msii.m_iMailFlag));
			basicDBObject.put( "modifytime", new Long(msii.m_lModifyTime));
			basicDBObject.put( "messagedate", new Long(msii.m_dMessageDate.getTime()));
			basicDBObject.put( "recevicedate", new Long( msii.m_dReceviceDate.getTime() ) );
			dbCollection.insert(basicDBObject);
		}catch( Exception e){
			e.printStackTrace();
			return 1;
		}
		return 0;
	}
	
	/**
	 * Sorts the folder by modifytime descending and reads only the first document; 0 for an empty
	 * folder, on error, or when that document lacks modifytime.
	 */
	public long getLastModifytime(String username, String domain, String mbtype) {
		long lRet = 0;
		DBCollection dbCollection = db.getCollection( getTableName( username + "@" + domain ) );
		BasicDBObject basicDBObject = new BasicDBObject();
		basicDBObject.put("mbtype", mbtype);
		BasicDBObject sortDBObject = new BasicDBObject();
		sortDBObject.put("modifytime",-1);
		try {
			   DBCursor dbcur = dbCollection.find(basicDBObject).sort(sortDBObject).limit(1);
			   if( dbcur!=null && dbcur.hasNext() ){
			       BasicDBObject retDBObj = (BasicDBObject) dbcur.next();
			       JSONObject jsonObject = new JSONObject(retDBObj.toString());
			       lRet = jsonObject.getLong( "modifytime" );
			   }
		} catch (Exception e) {
			e.printStackTrace();
		}
		return lRet;
	}
	
	
	public static void dumpMailIndex_mysql2mongdb() {
		MaildirEntry[] mdes = MailMain.s_config.getMaildirEntrys();
		if( mdes==null )return;
		// The local mail store flag is cleared for the copy and restored on both exits.
		boolean bOrg = ServerConf.b_LocalMailStore;
		ServerConf.b_LocalMailStore = false;
		int iCount = 0;
		for( int u = 0; u < mdes.length; u ++ ){
			String pathMaildir = mdes[u].m_Path;
			File fMaildir = new File(pathMaildir);
			// A missing maildir root stops the whole copy, including any remaining entries.
			if( !fMaildir.exists() || !fMaildir.isDirectory()){
				ServerConf.b_LocalMailStore = bOrg;
				return;
			}
			File[] fsTemp = fMaildir.listFiles();
			if( fsTemp!=null ){
				for( int i = 0; i < fsTemp.length; i ++ ){
					String domain = fsTemp[i].getName();
					// Skips the dot entries at both the domain and the user level.
					if( domain.equals(".") || domain.equals("..") )continue;
					String sDomainPath = new StringBuffer( pathMaildir ).append( SysConts.FILE_SEPARATOR ).append( domain ).toString();
					File fDomain = new File( sDomainPath );
					File[] fsUsers = fDomain.listFiles();
					if( fsUsers!=null ){
						for( int j = 0; j < fsUsers.length; j ++ ){
							String username = fsUsers[j].getName();
							if( username.equals( "." ) || username.equals( ".." ) )continue;
							// Goes through IndexGVars.mailIndexStore, so the target is whichever
							// index store is configured there.
							IndexGVars.mailIndexStore.createTable( 0, username, domain );
							UserInfo userinfo = UserInfo.getSimpleUserInfo( username, domain);
							ArrayList alFolders = MessageAdmin.getFolderList( domain, username, 0 );
							Folder tempFolder = null;
							for (int m = 0; m < alFolders.size(); m ++) {
								tempFolder = (Folder) alFolders.get(m);
								String mbtype = tempFolder.FolderName;
								// Each folder's items are read from IndexInMailStore and converted
								// one by one into MSIndexItem before being added.
								ArrayList al = IndexInMailStore.getItemList( userinfo.getUseraccount_str(), mbtype, -1, -1, true, 1, null, -1 );
								IndexItem ii = null;
								int iSize = al.size();
								for( int k = 0; k < iSize; k ++ ){
									ii = (IndexItem)al.get( k );
									IndexGVars.mailIndexStore.addIndexItem( userinfo.getUid(), userinfo.domain, mbtype,
											MailStoreUtil.IndexItem2MSIndexItem( userinfo.getUid(), userinfo.domain, mbtype, ii.m_sMailFileName, ii ) );
								}
								// Reports the number of items read per folder, not the number
								// added.
								System.out.println( new StringBuffer( "dump mailstore to mongodb " ).append( mbtype ).append( "/" ).append( username ).append( "@" ).append( domain ).append( " count:" ).append( iSize ).toString() );
							}
						}
					}
				}
			}
		}
		ServerConf.b_LocalMailStore = bOrg;
	}
	
}
