/*
 * Static helpers behind webmail message handling: counting, listing, opening, moving, deleting and
 * flagging messages, and putting copies back into the local spool. A message is a file under the
 * user's path from UserAccount.getSuitUserPath. Box folders sit directly under that path, as do
 * SOMETIME_BOX and APPROVE_BOX, and any other folder sits under Maildir/<folder>; most readers
 * rebuild this path the same way before opening the file as a Message. Counts and listings come
 * from MailIndex objects or from the global IndexGVars.mailIndexStore, which branches on the
 * DaldaZo and MailIndex3 store classes. Outgoing copies are written to a temp file that starts
 * with SEND TYPE, MAIL FROM and RCPT TO lines and is then copied into the spool directory. The
 * _Ajax and _search handlers resolve the MailSession, read request parameters, call these helpers
 * and reply through AjaxUtil or a JSON object.
 */
package dorvetix.web;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import dorvetix.ajax.util.AjaxUtil;
import dorvetix.info.XInfo;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import dorvetix.log.UserLog;
import dorvetix.mailindex.IndexGVars;
import dorvetix.mailindex.IndexItem;
import dorvetix.mailindex.IndexUtil;
import dorvetix.mailindex.MailIndex;
import dorvetix.mailindex.mailstore.mailindex3.MailIndexStoreInterfaceImpl_MailIndex3;
import dorvetix.mailindex.mailstore.daldazo.MailIndexStoreInterfaceImpl_DaldaZo;
import dorvetix.mailindex.mailstore.daldazo.DaldaZoApprove;
import dorvetix.mailindex.mailstore.daldazo.DaldaZoUtil;
import dorvetix.mime.HeaderPair;
import dorvetix.mime.Message;
import dorvetix.tbox.TBoxFile;
import dorvetix.util.BWAddress;
import dorvetix.util.BWAddressList;
import dorvetix.util.ConfParam;
import dorvetix.util.Folder;
import dorvetix.util.FolderComparator;
import dorvetix.util.FullMailAddress;
import dorvetix.util.IntObj;
import dorvetix.util.MailCoder;
import dorvetix.util.Param;
import dorvetix.util.SysConts;
import dorvetix.util.TMConfig;
import dorvetix.util.UserAccount;
import dorvetix.util.UserSpace;
import dorvetix.util.Util;

/**
 * Holds no instance state. Every member is static except deleteMsg_obj, which forwards to the
 * static deleteMsg, so callers can invoke the class without creating an instance.
 */
public class MessageAdmin
{
    public static void noop()
    {
        
    }
        
    /**
     * Counts messages in mbtype between optional yyyy-MM-dd dates. With a DaldaZo store it asks
     * DaldaZoUtil.getmsgnum and passes flag, key and both bounds as Unix seconds. With any other
     * store it ignores flag, key and dates and returns the plain folder count from the
     * three-argument overload.
     */
    public static int getMsgCount(String strDomain,String strUserName,
            String mbtype,int flag,String key,String starttime,String endtime)
    {
    	// A new formatter is built on each call and uses the JVM default time zone, so
    	// "yyyy-MM-dd" resolves to local midnight of that day.
    	SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
    	
    	java.util.Date startDate = null;
    	java.util.Date endDate = null;
    	try
    	{
    		if (starttime != null && !"".equals(starttime))
    		{
    			startDate = sdf.parse(starttime);
    		}
    	}
    	catch(ParseException e)
    	{
            // A start date that fails to parse is printed and treated as absent, so the count runs
            // with no lower bound instead of failing.
            e.printStackTrace();
            startDate = null;
    	}
    	
    	try
    	{
    		if (endtime != null && !"".equals(endtime))
    		{
    			endDate = sdf.parse(endtime);    		
    		}
    	}
    	catch(ParseException e)
    	{
    		// An unparsable end date is handled the same way as the start date and leaves the
    		// upper bound at 0.
    		e.printStackTrace();
    		endDate = null;
    	}
    	
    	// Stays 0 when no start date was given. Otherwise it holds the date in milliseconds and is
    	// then divided down to whole seconds, the unit that getmsgnum receives after the int cast.
    	long lStartrcpttime = 0;
        if(startDate != null)
    	{
        	lStartrcpttime = startDate.getTime();
        	lStartrcpttime /= 1000;
    	}
        
    	long lEndrcpttime = 0;
    	if(endDate != null)
    	{
    		// Moves the end bound one day forward so messages from the whole end day are included.
    		// For an end date D, local midnight of D plus 86,400,000 ms gives midnight of D+1,
    		// which is 86,400 s later after the division.
    		lEndrcpttime = endDate.getTime() + 24*60*60*1000;
    		lEndrcpttime /= 1000;
    	}
        
        int iRet=0;
        // Only a non-null store that is an instance of MailIndexStoreInterfaceImpl_DaldaZo takes
        // the filtered query. A null store, or any other store class, uses the simple count.
        if(IndexGVars.mailIndexStore != null && (IndexGVars.mailIndexStore instanceof MailIndexStoreInterfaceImpl_DaldaZo ))
        {
        	try
            {
        		// Any exception from getmsgnum leaves iRet at 0, so callers cannot tell a failed
        		// query from an empty folder.
        		iRet = DaldaZoUtil.getmsgnum(strUserName,strDomain,mbtype,flag,key, (int)lStartrcpttime, (int)lEndrcpttime);
            }
            catch(Exception e)
            {
                //fail to get msg number from mailindexstore
            }
        }
        else
        {
        	// The fallback counts the whole folder named by mbtype. flag, key, starttime and
        	// endtime have no effect on this path.
        	iRet = getMsgCount( strDomain,strUserName,mbtype);
        }
        
        return iRet;
    }
    
    /**
     * Returns the total message count of one folder. MailIndex3 and DaldaZo stores answer from
     * their index through getTotalmsg. Any other configuration counts directory entries on disk.
     * It returns 0 when the user has no path, when the folder directory is missing, or when
     * listing throws.
     */
    public static int getMsgCount(String strDomain,String strUserName,String strFolder)
    {
        int iRet=0;
        String userPath = null;
        File f = null;
        String strMailFolderPath = null;
        
        if(IndexGVars.mailIndexStore != null && (IndexGVars.mailIndexStore instanceof MailIndexStoreInterfaceImpl_MailIndex3 || IndexGVars.mailIndexStore instanceof MailIndexStoreInterfaceImpl_DaldaZo ))
        {
            // The index store is queried by user name, domain and folder name, with no file system
            // access.
            iRet = IndexGVars.mailIndexStore.getTotalmsg(strUserName,strDomain,strFolder);
        }
        else
        {
            // A user without a resolvable storage path counts as having 0 messages rather than
            // raising an error.
            userPath = UserAccount.getSuitUserPath(strUserName,strDomain);
            if ( userPath == null ) return 0;
            // Folders for which Folder.beBox is true are stored directly under the user path, not
            // under Maildir. The SOMETIME_BOX and APPROVE_BOX branches below map to the same kind
            // of path by name.
            if (Folder.beBox(strFolder) )
            {
                strMailFolderPath = userPath + SysConts.FILE_SEPARATOR + strFolder;
            }
            else if (strFolder.equals(Folder.SOMETIME_BOX) )
            {
                strMailFolderPath = userPath + SysConts.FILE_SEPARATOR + Folder.SOMETIME_BOX;
            }
            else if (strFolder.equals(Folder.APPROVE_BOX)  )
            {
                strMailFolderPath = userPath + SysConts.FILE_SEPARATOR + Folder.APPROVE_BOX;
            }
            else
            {
                // Every folder that is not a box, SOMETIME_BOX or APPROVE_BOX is a Maildir
                // subfolder. For example, folder "work" resolves to <userPath>/Maildir/work.
                strMailFolderPath = userPath + SysConts.FILE_SEPARATOR + "Maildir"
                        + SysConts.FILE_SEPARATOR + strFolder;
                
            }
            try
            {
                f = new File( strMailFolderPath );
                if ( f.exists() == true && f.isDirectory() == true)
                {
                    // Counts every name in the directory, files and subdirectories alike. Each
                    // entry in the folder directory is taken as one message.
                    iRet = f.list().length;
                }
            }
            catch( Exception e )
            {
                
            }
        }
        return iRet;        
    }

    public static boolean hasAttach(Message mp)
    {
        boolean bRet = false;
       
        return bRet;       
    }
        
    /**
     * Builds the seven fixed system folders in display order with indexes 1 to 7. Each description
     * is read from ms.resource under "mailbox.<name>". It makes no disk or index access and sets
     * no counts, and ms must carry a non-null resource.
     */
    public static ArrayList getSysFolderList(MailSession ms)
    {
        ArrayList alFolder =  new ArrayList();
        Folder tempFolder = null;
        
          tempFolder = new Folder();
          tempFolder.FolderIndex = 1; 
          tempFolder.FolderName = "new";
          tempFolder.FolderDesc = ms.resource.getString("mailbox.new");
          alFolder.add(tempFolder);
          
          tempFolder = new Folder();
          tempFolder.FolderIndex = 2; 
          tempFolder.FolderName = "draft";
          tempFolder.FolderDesc = ms.resource.getString("mailbox.draft");
          alFolder.add(tempFolder);
          
          tempFolder = new Folder();
          tempFolder.FolderIndex = 3; 
          tempFolder.FolderName = "send";
          tempFolder.FolderDesc = ms.resource.getString("mailbox.send");
          alFolder.add(tempFolder);
          
          tempFolder = new Folder();
          tempFolder.FolderIndex = 4; 
          tempFolder.FolderName = "del";
          tempFolder.FolderDesc = ms.resource.getString("mailbox.del");
          alFolder.add(tempFolder);
          
          tempFolder = new Folder();
          tempFolder.FolderIndex = 5; 
          tempFolder.FolderName = "exception";
          tempFolder.FolderDesc = ms.resource.getString("mailbox.exception");
          alFolder.add(tempFolder);
          
          tempFolder = new Folder();
          tempFolder.FolderIndex = 6; 
          tempFolder.FolderName = "virus";
          tempFolder.FolderDesc = ms.resource.getString("mailbox.virus");
          alFolder.add(tempFolder);
          
          tempFolder = new Folder();
          tempFolder.FolderIndex = 7; 
          tempFolder.FolderName = "spam";
          tempFolder.FolderDesc = ms.resource.getString("mailbox.spam");
          alFolder.add(tempFolder);
        return alFolder;
    }
        
    public static ArrayList getFolderListSimple(String strDomain, String strUserName,int iFlag)
    {
        return getFolderListSimple(strDomain,strUserName,iFlag,false);
    }
    public static ArrayList getFolderListSimple(MailSession ms,int iFlag)
    {
        return getFolderListSimple(ms,iFlag,false);
    }
    /**
     * Builds a temporary simple session for the account, lists its folders and tears the session
     * down again. It returns null when no session can be made for that domain and user.
     */
    public static ArrayList getFolderListSimple(String strDomain, String strUserName,int iFlag,boolean bNotCheckIndex2Files)
    {
        MailSession ms = MailSession.makeSimpleSession(strDomain, strUserName);
        if ( ms == null ) return null;
        ArrayList al = getFolderList( ms,strDomain, strUserName, iFlag,bNotCheckIndex2Files);
        // The throwaway session is removed from the global session admin first and then closed
        // itself, so it does not remain registered after the listing.
        MailMain.s_sessionadmin.logout(ms.session_id);
        ms.logOut( false);
        return al;
    }
    /**
     * Uses a session the caller already holds. The domain and uid come from ms.userinfo, and the
     * session is left open because the caller owns it.
     */
    public static ArrayList getFolderListSimple(MailSession ms,int iFlag,boolean bNotCheckIndex2Files)
    {
        ArrayList al = null;
        if (ms == null) return null;
        // Returns null only for a null session. Any other outcome is whatever getFolderList
        // builds.
        al = getFolderList( ms,ms.userinfo.domain, ms.userinfo.getUid(), iFlag,bNotCheckIndex2Files);
        return al;
    }
    /**
     * Same lifecycle as the simple-session getFolderListSimple, but bNotCheckIndex2Files stays
     * false through the four-argument overload.
     */
    public static ArrayList getFolderList(String strDomain, String strUserName,int iFlag)
    {
        MailSession ms = MailSession.makeSimpleSession(strDomain, strUserName);
        if ( ms == null ) return null;
        ArrayList al = getFolderList( ms,strDomain, strUserName, iFlag);
        MailMain.s_sessionadmin.logout(ms.session_id);
        ms.logOut( false);
        return al;
    }
    public static ArrayList getFolderList(MailSession ms,String strDomain, String strUserName,int iFlag)
    {
        return getFolderList( ms, strDomain, strUserName, iFlag,false);
    }
    /**
     * Builds the sorted Folder list for one account. It scans Maildir subdirectories, skipping cur
     * and tmp, and creates one Folder per directory named after it. When iFlag is 1 it fills read,
     * new and total counts, either per folder from MailIndex or in one batch from DaldaZo. Names,
     * index, IMAP name and Sub flag are then overlaid from folder.xml. An entry in folder.xml with
     * no matching directory is ignored, so only folders present on disk are returned.
     */
    public static ArrayList getFolderList(MailSession ms,String strDomain, String strUserName,int iFlag,boolean bNotCheckIndex2Files)
    {
        String strMailFolderPath = UserAccount.getSuitUserPath(strUserName,strDomain)+ SysConts.FILE_SEPARATOR 
                + "Maildir" ;
        String strFolderFile = UserAccount.getSuitUserPath(strUserName,strDomain)+ SysConts.FILE_SEPARATOR 
                + "folder.xml" ;
        int iRet = 0;
        int i = 0;
        Hashtable hsTemp = new Hashtable();
        Folder tempFolder = null;
        String strFileName = "";
        File tempFolderFile = null;
        try
        {
            File f = new File( strMailFolderPath );
            // fList is read before the existence check. It is indexed only up to iRet, which stays
            // 0 when Maildir is missing or is not a directory, and then the loop does not run.
            File[] fList = f.listFiles();
            if ( f.exists() == true && f.isDirectory() == true)
            {
                iRet = f.list().length;
            }
            ArrayList alFolderName = new ArrayList();
            for ( i = 0; i < iRet ; i++)
            {
                if ( fList[i].isDirectory() == true)
                {
                    strFileName = fList[i].getName();
                    // cur and tmp are Maildir's own working directories, not user folders, so they
                    // never become Folder entries.
                    if (strFileName.equals("cur") == true || strFileName.equals("tmp") == true ) continue;
                    tempFolder = new Folder();
                    tempFolder.FolderName = strFileName;
                    tempFolder.FolderDesc = strFileName;
                    // Collects every folder name, whatever iFlag is, so the DaldaZo batch query
                    // after the loop can ask for all folders in one call.
                    alFolderName.add(tempFolder.FolderName);
                    // Counts are only gathered when iFlag is 1. With any other value each Folder
                    // keeps its default counts, and only names, order and attributes are produced.
                    if ( iFlag == 1)
                    {
                        try
                        {
                            tempFolderFile = new File( strMailFolderPath + SysConts.FILE_SEPARATOR + strFileName );
                            if ( tempFolderFile.exists() == true && tempFolderFile.isDirectory() == true)
                            {
                                String folderPath = Folder.getFloderPath(ms.userinfo.domain,ms.userinfo.getUid(),strFileName);
                                String indexFile = ms.userinfo.account.getMailIndexFile(strFileName);
                                try
                                {
                                    
                                    // For a DaldaZo store the per-folder counts are not read here.
                                    // They come from the single getfolderinfo call after the loop.
                                    if(IndexGVars.mailIndexStore instanceof MailIndexStoreInterfaceImpl_DaldaZo)
                                    {
                                        
                                    }
                                    else
                                    {
                                        boolean bSave2Cache = true;
                                        // A simple (throwaway) session asks getMailIndex not to
                                        // keep the opened index in its cache. A full session lets
                                        // it be cached.
                                        if ( ms.m_bSimpleSession == true ) bSave2Cache = false;
                                        // bNotCheckIndex2Files is passed through unchanged. The
                                        // folder-count Ajax paths set it to true, and the default
                                        // overloads set it to false.
                                        MailIndex mailindex = MailIndex.getMailIndex(ms.resource,ms.userinfo.getUseraccount_str(),
                                                strFileName, folderPath,indexFile,
                                                MailIndex.MailType_NORMAL,bSave2Cache,bNotCheckIndex2Files);
                                        tempFolder.iReadMsg = mailindex.getReadmsg();
                                        tempFolder.iNewMsg = mailindex.getNewmsg();
                                        tempFolder.iTotalMsg = mailindex.getTotalmsg();                                    
                                    }
                              

                                }
                                catch(Exception eMailindex)
                                {
                                    // A folder whose index cannot be opened is still listed, with
                                    // read, new and total counts of 0, instead of being dropped
                                    // from the result.
                                    tempFolder.iReadMsg = 0;
                                    tempFolder.iNewMsg = 0;
                                    tempFolder.iTotalMsg= 0;
                                }
                            }
                        }
                        catch(Exception e)
                        {
                            e.printStackTrace();
                        }
                    }
                    // Keyed by directory name. Names in one directory are distinct, so each folder
                    // appears once, and folder.xml and DaldaZo results are matched against this
                    // key.
                    hsTemp.put(tempFolder.FolderName,tempFolder);
                }
            }

            // Copies new, read and total counts from the DaldaZo batch result into the Folder with
            // the same name already held in hsTemp. Entries the batch returns as null are skipped.
            if(IndexGVars.mailIndexStore instanceof MailIndexStoreInterfaceImpl_DaldaZo)
            {
            	Hashtable hsFolders = new Hashtable();
            	// Asks DaldaZoUtil.getfolderinfo for counts of every folder name gathered above,
            	// with null, 0 and 0 as the remaining arguments.
            	hsFolders = DaldaZoUtil.getfolderinfo(ms.userinfo.getUid(), ms.userinfo.domain,alFolderName,null,0, 0);
            	Enumeration enumx = hsFolders.elements();
            	while (enumx.hasMoreElements()) 
            	{
            	   Folder tempNumFolder = (Folder) (enumx.nextElement());
            	   if (tempNumFolder!=null)
            	   {
            	       tempFolder = (Folder) hsTemp.get(tempNumFolder.FolderName);
            	       tempFolder.iNewMsg = tempNumFolder.iNewMsg;
            	       tempFolder.iReadMsg = tempNumFolder.iReadMsg;
            	       tempFolder.iTotalMsg = tempNumFolder.iTotalMsg;
            	   }
            	}
            	
            }
        }
        catch( Exception e )
        {
            e.printStackTrace();
        }
        // folder.xml in the user path holds per-folder presentation data under
        // "folderlist.folder". Open returning 0 is the success case tested below.
        ConfParam tempCF = new ConfParam();
        String strIndex = "";
        // When folder.xml is missing or cannot be opened, folders keep their directory name as
        // description and their default index, and the list is still sorted and returned.
        if ( tempCF.Open( strFolderFile ) == 0)
        {
            Enumeration enumParam = null;
            Vector vtFolder =  null;
            vtFolder = tempCF.GetParamVt("folderlist.folder") ;
            enumParam = vtFolder.elements();
            Param tempParam = null;
            String strTemp = null;
            while (enumParam.hasMoreElements())
            {
                tempParam = (Param) enumParam.nextElement();
                // The foldercode attribute is matched against the directory name. For example,
                // foldercode="work" updates the Folder built from Maildir/work.
                strTemp = tempParam.getAttribte("foldercode");
                tempFolder = (Folder)hsTemp.get(strTemp);
                if ( tempFolder != null )
                {
                    strTemp = tempParam.getAttribte("foldername");
                    strIndex = tempParam.getAttribte("folderindex");
                    if ( strTemp != null ) tempFolder.FolderDesc = strTemp;
                    // Description priority: a resource string for "mailbox.<name>" wins over the
                    // foldername attribute. It wins only when the bundle returns a non-empty value
                    // that is not the key itself echoed back. Otherwise the folder.xml name, or
                    // the directory name, stays.
                    if ( ms.resource != null )
                    {
                        strTemp = ms.resource.getString("mailbox."+tempFolder.FolderName);
                        if ( strTemp != null && strTemp.equals("") == false && strTemp.equals("mailbox."+tempFolder.FolderName) == false ) tempFolder.FolderDesc = strTemp;
                    }
                    // imapname and sub are applied only when present. A missing attribute leaves
                    // the Folder's existing value untouched.
                    strTemp = tempParam.getAttribte("imapname");
                    if ( strTemp != null ) tempFolder.ImapName = new String(strTemp);
                    strTemp = tempParam.getAttribte("sub");
                    // Any value other than "true", compared case-insensitively, sets Sub to false.
                    // For example, "TRUE" gives true and "yes" gives false.
                    if ( strTemp != null )
                    {
                        if ( strTemp.toLowerCase().equals("true") )
                        {
                            tempFolder.Sub = true;
                        }
                        else
                        {
                            tempFolder.Sub = false;
                        }
                    }
                    try
                    {
                        // A missing or non-numeric folderindex is replaced by 1000. For example,
                        // folderindex="abc" makes parseInt throw, and FolderIndex becomes 1000.
                        tempFolder.FolderIndex = Integer.parseInt(strIndex);
                    }
                    catch(Exception e)
                    {
                        tempFolder.FolderIndex = 1000;
                    }
                }
            }
        }
        
        // Hashtable enumeration order is unspecified, so the list is copied out and sorted with
        // FolderComparator to give callers a stable order.
        ArrayList alFolder = new ArrayList();
        Enumeration enumFolder = hsTemp.elements();
        while ( enumFolder.hasMoreElements() == true)
        {
            tempFolder = (Folder)enumFolder.nextElement();
            alFolder.add(tempFolder);
        }
        FolderComparator ftc = new FolderComparator();
        Collections.sort(alFolder,ftc);
        return alFolder;     
    }
    
    /**
     * Linear search by exact FolderName, returning the first match. It returns null for a null
     * list or when no folder has that name.
     */
    public static Folder findFolder(ArrayList alFolder,String name)
    {
        if (alFolder == null ) return null;
        
        Folder tempFolder = null;
        int iSize = alFolder.size();
        for ( int k = 0; k < iSize; k ++)
        {
            tempFolder = (Folder)alFolder.get(k);
            if ( tempFolder.FolderName.equals(name) == true )
            {
                return tempFolder;
            }
        }
        return null;
    }
    

    /**
     * Same linear search as findFolder, but compares FolderDesc, which may come from folder.xml or
     * the resource bundle rather than the directory name.
     */
    public static Folder findFolderDesc(ArrayList alFolder,String Desc)
    {
        if (alFolder == null ) return null;
        
        Folder tempFolder = null;
        int iSize = alFolder.size();
        for ( int k = 0; k < iSize; k ++)
        {
            tempFolder = (Folder)alFolder.get(k);
            if ( tempFolder.FolderDesc.equals(Desc) == true )
            {
                return tempFolder;
            }
        }
        return null;
    }

    /**
     * Finds the neighbour of strCurId with bOnlyNew false, so read and unread messages are both
     * candidates.
     */
    public static String getNextMsgId(MailSession ms,String strDomain,String strUserName,String strFolder,
            String strCurId,int SortType,boolean bNext)
    {
        return getNextMsgId(ms,strDomain,strUserName,strFolder,strCurId,SortType, bNext,false);
    }
    
    /**
     * Opens the folder's MailIndex from the session's own domain and uid. It asks getNextItemList
     * with the direction flag fixed to true, the caller's sort type, bNext and the only-new
     * filter.
     */
    public static String getNextMsgId(MailSession ms,String strDomain,String strUserName,String strFolder,
            String strCurId,int SortType,boolean bNext,boolean bOnlyNew)
    {
        String folderPath = Folder.getFloderPath(ms.userinfo.domain,ms.userinfo.getUid(),strFolder);
        String indexFile = ms.userinfo.account.getMailIndexFile(strFolder);
        MailIndex mailindex = null;
        String retId = null;   
        
        try
        {
            // Folder.getMailIndexType picks the index type for the folder name, so special folders
            // can be read with a different item type than ordinary folders.
            mailindex = MailIndex.getMailIndex(ms.resource,ms.userinfo.getUseraccount_str(), strFolder,folderPath,indexFile,Folder.getMailIndexType(strFolder));
            retId = mailindex.getNextItemList(strCurId, true, SortType, bNext,bOnlyNew);
            return retId;
        }
        catch(Exception e)
        {
            // On any failure the current id is returned unchanged, so a caller stepping through
            // messages stays on the current one instead of getting null.
            return strCurId;
        }
   
    }
    
    /**
     * Same as the previous overload, except the caller chooses the ordering direction bUp instead
     * of having it fixed to true.
     */
    public static String getNextMsgId(MailSession ms,String strDomain,String strUserName,String strFolder,
            String strCurId,int SortType,boolean bUp,boolean bNext,boolean bOnlyNew)
    {
    	
        String folderPath = Folder.getFloderPath(ms.userinfo.domain,ms.userinfo.getUid(),strFolder);
        String indexFile = ms.userinfo.account.getMailIndexFile(strFolder);
        MailIndex mailindex = null;
        String retId = null; 
        
        try
        {
            mailindex = MailIndex.getMailIndex(ms.resource,ms.userinfo.getUseraccount_str(), strFolder,folderPath,indexFile,Folder.getMailIndexType(strFolder));
            retId = mailindex.getNextItemList(strCurId, bUp,SortType, bNext,bOnlyNew);
            return retId;
        }
        catch(Exception e)
        {
            return strCurId;
        }
   
    }
    
    /**
     * Returns one page of IndexItems from a folder through a throwaway simple session. The page
     * starts at offset iFrom, holds iItems items and uses the given sort and direction. It returns
     * null only when no session can be made. An index failure returns whatever was collected,
     * usually an empty list, and the session is logged out in both cases.
     */
    public static ArrayList getMsgList(String strDomain,String strUserName,String strFolder, 
            int iFrom,int iItems, int SortType,boolean bUp)
    {
        ArrayList alRet = new ArrayList();
        MailSession ms =null;
        ms = MailSession.makeSimpleSession(strDomain,strUserName);
        if (ms == null) return null;
        String folderPath = Folder.getFloderPath(strDomain,strUserName,strFolder);
        String indexFile = ms.userinfo.account.getMailIndexFile(strFolder);
        MailIndex mailindex = null;
        try
        {
            mailindex = MailIndex.getMailIndex(ms.resource,ms.userinfo.getUseraccount_str(), strFolder,folderPath,indexFile,Folder.getMailIndexType(strFolder));
            ArrayList hsMsg = mailindex.getItemList(iFrom,iItems,bUp, SortType);
            int iSize = hsMsg.size();
        	
            IndexItem tempIndexItem = null;
            for ( int i = 0; i < iSize; i++)
            {
                tempIndexItem  = (IndexItem)hsMsg.get(i);
                tempIndexItem = IndexUtil.cloneIndexItem(tempIndexItem);
                alRet.add(tempIndexItem);
            }
        }
        catch(Exception e)
        {
            
        }
        // Reached whether or not the index read failed, so the temporary session is logged out
        // from the admin and closed on both paths.
        MailMain.s_sessionadmin.logout(ms.session_id);
        ms.logOut(false,false);
        return alRet;
    }
    
    public static ArrayList getMsgList(MailSession ms,String strDomain,String strUserName,String strFolder,
            int iFrom,int iItems, int SortType,boolean bUp,boolean bForceCheck,boolean bSave2Cache)
    {
    	return getMsgList(ms, strDomain, strUserName, strFolder, iFrom, iItems, SortType, bUp,bForceCheck,bSave2Cache,null,0);
    }
    
    public static ArrayList getMsgList(MailSession ms,String strDomain,String strUserName,String strFolder,
            int iFrom,int iItems, int SortType,boolean bUp,boolean bForceCheck,boolean bSave2Cache,IntObj ioNewMsgs)
    {
        return getMsgList(ms, strDomain, strUserName, strFolder, iFrom, iItems, SortType, bUp,bForceCheck,bSave2Cache,ioNewMsgs,0);
    }

    /**
     * Page reader for a caller-owned session. bForceCheck and bSave2Cache go straight to
     * getMailIndex, and iFlag goes to getItemList. It returns null for a null session and an empty
     * or partial list when the index throws.
     */
    public static ArrayList getMsgList(MailSession ms,String strDomain,String strUserName,String strFolder,
            int iFrom,int iItems, int SortType,boolean bUp,boolean bForceCheck,boolean bSave2Cache,IntObj ioNewMsgs,int iFlag)
    {
        ArrayList alRet = new ArrayList();
        if (ms == null) return null;
        String folderPath = Folder.getFloderPath(strDomain,strUserName,strFolder);
        String indexFile = ms.userinfo.account.getMailIndexFile(strFolder);
        MailIndex mailindex = null;
        try
        {
            mailindex = MailIndex.getMailIndex(ms.resource,ms.userinfo.getUseraccount_str(), strFolder,folderPath,indexFile,Folder.getMailIndexType(strFolder),false,null,bForceCheck,bSave2Cache);
            // Output parameter: when the caller passes an IntObj, it receives the folder's
            // new-message count from the same index instance the page is read from.
            if ( ioNewMsgs != null) ioNewMsgs.i = mailindex.getNewmsg();
            ArrayList hsMsg = mailindex.getItemList(iFrom,iItems,bUp, SortType,iFlag);
            int iSize = hsMsg.size();
            IndexItem tempIndexItem = null;
            for ( int i = 0; i < iSize; i++)
            {
                tempIndexItem  = (IndexItem)hsMsg.get(i);
                tempIndexItem = IndexUtil.cloneIndexItem(tempIndexItem);
                alRet.add(tempIndexItem);
            }
        }
        catch(Exception e)
        {
            
        }
        return alRet;
    }
    /**
     * Same as the offset-based reader, but the page is anchored at message id strFromMsgid through
     * getItemList_strMsgid instead of a numeric start position.
     */
    public static ArrayList getMsgList(MailSession ms,String strDomain,String strUserName,String strFolder,
            String strFromMsgid,int iItems, int SortType,boolean bUp,boolean bForceCheck,boolean bSave2Cache,IntObj ioNewMsgs,int iFlag)
    {
        ArrayList alRet = new ArrayList();
        if (ms == null) return null;
        String folderPath = Folder.getFloderPath(strDomain,strUserName,strFolder);
        String indexFile = ms.userinfo.account.getMailIndexFile(strFolder);
        MailIndex mailindex = null;
        try
        {
            mailindex = MailIndex.getMailIndex(ms.resource,ms.userinfo.getUseraccount_str(), strFolder,folderPath,indexFile,Folder.getMailIndexType(strFolder),false,null,bForceCheck,bSave2Cache);
            if ( ioNewMsgs != null) ioNewMsgs.i = mailindex.getNewmsg();
            ArrayList hsMsg = mailindex.getItemList_strMsgid(strFromMsgid,iItems,bUp, SortType,iFlag);
            int iSize = hsMsg.size();
            IndexItem tempIndexItem = null;
            for ( int i = 0; i < iSize; i++)
            {
                tempIndexItem  = (IndexItem)hsMsg.get(i);
                tempIndexItem = IndexUtil.cloneIndexItem(tempIndexItem);
                alRet.add(tempIndexItem);
            }
        }
        catch(Exception e)
        {
            
        }
        return alRet;
    }
    
    public static ArrayList getMsgList_s(String strDomain,String strUserName,String strFolder, 
            int iFrom,int iItems, int SortType,boolean bUp)
    {
        return getMsgList_s(strDomain,strUserName,strFolder,iFrom,iItems,SortType,bUp,false);
    }
    /**
     * Reads a page whose start is counted from the end of the folder. It uses a throwaway session
     * that is logged out afterwards and never saves the index to cache.
     */
    public static ArrayList getMsgList_s(String strDomain,String strUserName,String strFolder, 
            int iFrom,int iItems, int SortType,boolean bUp,boolean bForceCheck)
    {
        ArrayList alRet = new ArrayList();
        MailSession ms =null;
        ms = MailSession.makeSimpleSession(strDomain,strUserName);
        if (ms == null) return null;
        String folderPath = Folder.getFloderPath(strDomain,strUserName,strFolder);
        String indexFile = ms.userinfo.account.getMailIndexFile(strFolder);
        MailIndex mailindex = null;
        try
        {
            mailindex = MailIndex.getMailIndex(ms.resource,ms.userinfo.getUseraccount_str(), strFolder,folderPath,indexFile,Folder.getMailIndexType(strFolder),false,null,bForceCheck,false);
            int iTotal = mailindex.getMsgCount();
            // Turns a position counted from the newest message into an offset from the start. With
            // 50 messages, iFrom 0 becomes 49 and iFrom 10 becomes 39. iFrom 60 becomes -11 and is
            // clamped to 0 on the next line.
            iFrom = iTotal - 1 - iFrom;
            if (iFrom < 0 )iFrom = 0;
            ArrayList hsMsg = mailindex.getItemList(iFrom,iItems,bUp, SortType);
            int iSize = hsMsg.size();
            IndexItem tempIndexItem = null;
            for ( int i = 0; i < iSize; i++)
            {
                tempIndexItem  = (IndexItem)hsMsg.get(i);
                tempIndexItem = IndexUtil.cloneIndexItem(tempIndexItem);
                alRet.add(tempIndexItem);
            }
        }
        catch(Exception e)
        {
            
        }
        MailMain.s_sessionadmin.logout(ms.session_id);
        ms.logOut(false,false);
        return alRet;
    }
    
    /**
     * Looks up one message's IndexItem through a throwaway session. It returns null when the
     * session cannot be made, the id is unknown or the index throws, and logs the session out
     * afterwards.
     */
    public static IndexItem getMsgIndexItem(String strDomain,String strUserName,String strFolder,String Messageid)
    {
        IndexItem ii=null;
        MailSession ms =null;
        ms = MailSession.makeSimpleSession(strDomain,strUserName);
        if (ms == null) return null;
        String folderPath = Folder.getFloderPath(strDomain,strUserName,strFolder);
        String indexFile = ms.userinfo.account.getMailIndexFile(strFolder);
        try
        {
            MailIndex mailindex  = null;
            mailindex = MailIndex.getMailIndex(ms.resource,ms.userinfo.getUseraccount_str(), strFolder,folderPath,indexFile,Folder.getMailIndexType(strFolder));
            ii = mailindex.getItem(Messageid);
        }
        catch(Exception e)
        {
            
        }
        MailMain.s_sessionadmin.logout(ms.session_id);
        ms.logOut(false,false);
        return ii;
    }
    
    /**
     * Same lookup on a caller-owned session. The folder path comes from ms.userinfo, and the
     * session is left open.
     */
    public static IndexItem getMsgIndexItem(MailSession ms,String strFolder,String Messageid)
    {
        IndexItem ii=null;
        String folderPath = Folder.getFloderPath(ms.userinfo.domain,ms.userinfo.getUid(),strFolder);
        String indexFile = ms.userinfo.account.getMailIndexFile(strFolder);
        try
        {
            MailIndex mailindex  = null;
            mailindex = MailIndex.getMailIndex(ms.resource,ms.userinfo.getUseraccount_str(), strFolder,folderPath,indexFile,Folder.getMailIndexType(strFolder));
            ii = mailindex.getItem(Messageid);
        }
        catch(Exception e)
        {
            
        }
        return ii;
    }

    /**
     * Opens a full Message from the folder layout described for getMsgCount. iItems is the message
     * file name. The folder selects the Message kind: SOMETIME_BOX gives MSG_SENDSOMETIME,
     * APPROVE_BOX gives MSG_APPROVE, and box folders and Maildir folders give MSG_MAILDIR. It
     * returns null when the user has no path or opening throws.
     */
    public static Message getMsg(String strDomain,String strUserName,String strFolder, String iItems)
    {
        String strMailFolderPath = null;
      
        boolean bSomeTime = false;
        boolean bApprove = false;
        
        StringBuffer sb = new StringBuffer();
        String userPath = UserAccount.getSuitUserPath(strUserName,strDomain);
        if ( userPath == null ) return null;
        if (Folder.beBox(strFolder) )
        {
            sb.append(userPath);
            sb.append(SysConts.FILE_SEPARATOR);
            sb.append(strFolder);
            sb.append(SysConts.FILE_SEPARATOR);
            sb.append(iItems);
            strMailFolderPath  = sb.toString();
        }
        else if (strFolder.equals(Folder.SOMETIME_BOX) )
        {
            sb.append(userPath);
            sb.append(SysConts.FILE_SEPARATOR);
            sb.append(Folder.SOMETIME_BOX);
            sb.append(SysConts.FILE_SEPARATOR);
            sb.append(iItems);
            strMailFolderPath  = sb.toString();
            
            bSomeTime = true;
        }
        else if (strFolder.equals(Folder.APPROVE_BOX) )
        {
            sb.append(userPath);
            sb.append(SysConts.FILE_SEPARATOR);
            sb.append(Folder.APPROVE_BOX);
            sb.append(SysConts.FILE_SEPARATOR);
            sb.append(iItems);
            strMailFolderPath  = sb.toString();
            
            bApprove = true;
        }
        else
        {
            sb.append(userPath);
            sb.append(SysConts.FILE_SEPARATOR);
            sb.append("Maildir");
            sb.append(SysConts.FILE_SEPARATOR);
            sb.append(strFolder);
            sb.append(SysConts.FILE_SEPARATOR);
            sb.append(iItems);
            strMailFolderPath  = sb.toString();            
        }
        try
        {
            File flMsg = new File( strMailFolderPath );
            String strTempMsgFile = "";
            Message tempMsg = null;
            strTempMsgFile = flMsg.getAbsolutePath();
            // The bSomeTime and bApprove flags set during path building carry the folder kind to
            // the Message constructor.
            if (bSomeTime == true)
            {
                tempMsg = new Message(Message.MSG_SENDSOMETIME);
            }
            else if (bApprove == true)
            {
                tempMsg = new Message(Message.MSG_APPROVE);
            }
            else
            {
                tempMsg = new Message(Message.MSG_MAILDIR);
            }
            // Id and folder are set before Open so the Message knows which mailbox entry it
            // represents while it parses.
            tempMsg.m_iMsgid = iItems;
            tempMsg.m_Mbtype = new String(strFolder);
            tempMsg.Open(strTempMsgFile);
            return tempMsg;
        }
        catch(Exception e)
        {
            e.printStackTrace();
            return null;
        }
    }
    public static Message getMsgProfile(String strDomain,String strUserName,String strFolder, String iItems)
    {
        return getMsgProfile( strDomain, strUserName, strFolder, iItems,false);
    }
    /**
     * Like getMsg, but reads through OpenProfile, which with bOnlyHeader set reads the headers
     * only. The resend and report methods use it to get m_MsgFileName, m_i_MsgStart and the header
     * list.
     */
    public static Message getMsgProfile(String strDomain,String strUserName,String strFolder, String iItems,boolean bOnlyHeader)
    {
        String strMailFolderPath = null;
        
        boolean bSomeTime = false;
        boolean bApprove = false;
        
        StringBuffer sb = new StringBuffer();
        String userPath = UserAccount.getSuitUserPath(strUserName,strDomain);
        if ( userPath == null ) return null;
        if (Folder.beBox(strFolder) )
        {
            sb.append(userPath);
            sb.append(SysConts.FILE_SEPARATOR);
            sb.append(strFolder);
            sb.append(SysConts.FILE_SEPARATOR);
            sb.append(iItems);
            strMailFolderPath  = sb.toString();
        }
        else if (strFolder.equals(Folder.SOMETIME_BOX) )
        {
            sb.append(userPath);
            sb.append(SysConts.FILE_SEPARATOR);
            sb.append(Folder.SOMETIME_BOX);
            sb.append(SysConts.FILE_SEPARATOR);
            sb.append(iItems);
            strMailFolderPath  = sb.toString();
            
            bSomeTime = true;
        }
        else if (strFolder.equals(Folder.APPROVE_BOX) )
        {
            sb.append(userPath);
            sb.append(SysConts.FILE_SEPARATOR);
            sb.append(Folder.APPROVE_BOX);
            sb.append(SysConts.FILE_SEPARATOR);
            sb.append(iItems);
            strMailFolderPath  = sb.toString();
            
            bApprove = true;
        }
        else
        {
            sb.append(userPath);
            sb.append(SysConts.FILE_SEPARATOR);
            sb.append("Maildir");
            sb.append(SysConts.FILE_SEPARATOR);
            sb.append(strFolder);
            sb.append(SysConts.FILE_SEPARATOR);
            sb.append(iItems);
            strMailFolderPath  = sb.toString();            
        }
        try
        {
            File flMsg = new File( strMailFolderPath );
            String strTempMsgFile = "";
            Message tempMsg = null;
            strTempMsgFile = flMsg.getAbsolutePath();
            if (bSomeTime == true)
            {
                tempMsg = new Message(Message.MSG_SENDSOMETIME);
            }
            else if (bApprove == true)
            {
                tempMsg = new Message(Message.MSG_APPROVE);
            }
            else
            {
                tempMsg = new Message(Message.MSG_MAILDIR);
            }
            tempMsg.m_iMsgid = iItems;
            tempMsg.m_Mbtype = new String(strFolder);
            // A negative result from OpenProfile is mapped to null, so callers treat an unreadable
            // message exactly like a missing one.
            int iRet = tempMsg.OpenProfile(strTempMsgFile,bOnlyHeader);
            if ( iRet < 0 )
            {
                return null;
            }
            return tempMsg;
        }
        catch(Exception e)
        {
            e.printStackTrace();
            return null;
        }
    }
    
    /**
     * Resends with iPassSpam 0, which writes no SEND TYPE line, and no StringBuffer to collect
     * sender addresses.
     */
    public static int resendMsg(String strDomain,String strUserName,String strFolder, String[] msgnums)
    {
        return resendMsg(strDomain,strUserName,strFolder, msgnums,0,null);
    }
    /**
     * Queues a copy of each listed message to strRealReportTo with a REPORTSENDERROR envelope sent
     * from user@domain. strReportTo does not take part in the envelope. Return codes: 2 for a null
     * list, 3 for an empty list, 4 for a null recipient, 5 for an empty recipient, 1 if any
     * message could not be opened or written, otherwise 0. A failure on one message does not stop
     * the rest.
     */
    public static int reportSendError(String strDomain,String strUserName,String strFolder, String[] msgnums,String strReportTo,String strRealReportTo)
    {
    	if ( msgnums == null ) return 2;
        if ( msgnums.length == 0 )
        {
            return 3;
        }
        if ( strRealReportTo == null )
        {
            return 4;
        }
        if ( strRealReportTo.length() == 0  )
        {
            return 5;
        }
        String iItems = null;
        int iRet = 0;
        
        Message msg = null;
        for ( int i = 0; i < msgnums.length; i++)
        {
            iItems =  msgnums[i];
            // Only the profile is needed: the body is streamed from m_MsgFileName starting at
            // m_i_MsgStart, without parsing the whole message.
            msg = MessageAdmin.getMsgProfile(strDomain,strUserName,strFolder,iItems);
            if ( msg == null )
            {
                iRet = 1;
            }
            else
            {
                HeaderPair pHP = null;
               
                String strTo = strRealReportTo;
               
                // strFrom is set to "" just above, so the envelope sender ends up as the reporting
                // account user@domain.
                String strFrom = "";
                if ( strFrom.equals( "" ) )
                {
                    strFrom = strUserName  + "@" + strDomain;
                }
                if ( strTo != null && strTo.equals( "" ) == false )
                {
                    String msgfile = null;
                    Date date = new Date();
                    // Unique spool name: current time in milliseconds, a dot, Util.getSNO(), then
                    // ".postmaster.root.wm". The same name is used in the temp directory and the
                    // spool directory.
                    msgfile = date.getTime() + "." + Util.getSNO() + ".postmaster.root.wm" ;
                    
                    // The file is assembled in the server temp directory and only then copied into
                    // the local spool directory. The temp copy is deleted after that.
                    String targetname = MailMain.s_config.getSpoolLocalPath() + SysConts.FILE_SEPARATOR + msgfile;
                    String tempname = MailMain.s_config.getServerTempPath() + SysConts.FILE_SEPARATOR + msgfile;
            	    try
            	    {
            	        RandomAccessFile rfMsg = new RandomAccessFile(tempname, "rw");
            	        rfMsg.write( "SEND TYPE: REPORTSENDERROR\r\n".getBytes() ); 
                        rfMsg.write( ("MAIL FROM: <"+strFrom+">\r\n").getBytes() ); 
                        // Several recipients may be given separated by ';'. Each gets its own RCPT
                        // TO line. For example, "a@x;b@y" produces two lines.
                        String[] strTos = strTo.split(";");
                        for ( int j = 0; j < strTos.length; j++)
                        {
                            rfMsg.write( ("RCPT TO: <"+strTos[j]+">\r\n").getBytes() ); 
                        }
  
                        // The blank line ends the envelope block, and the message data follows
                        // directly after it.
                        rfMsg.write( ("\r\n").getBytes() ); 
            	        Util.copyFile( msg.m_MsgFileName, rfMsg,msg.m_i_MsgStart);
            	        rfMsg.close();
            	        
	                    Util.copyFile( tempname, targetname );
	                    File f = new File(tempname);
	                    if ( f.exists() == true )
	                    {
	                        f.delete();
	                    }
            	    }
        	    	catch( IOException e)
        	    	{
        	    		// A write or copy failure marks the overall result 1 but moves on to the
        	    		// next message.
        	    		iRet = 1;
        	    	}
                }
               
            }
            
        }
    	    
        return iRet;        
    }
    /**
     * Re-injects stored messages into the local spool. The recipient comes from the X-TM header or
     * the To header. One RCPT TO per X-tm-spam-orgto header replaces that recipient when such
     * headers exist. iPassSpam 1 or 2 adds a PASSSPAM send type. Return codes match
     * reportSendError: 2 for null, 3 for empty, 1 on any failure, 0 otherwise. A message with no
     * recipient and no orgto header is skipped without raising the code.
     */
    public static int resendMsg(String strDomain,String strUserName,String strFolder, String[] msgnums,int iPassSpam, StringBuffer sbFrom)
    {
    	if ( msgnums == null ) return 2;
        if ( msgnums.length == 0 )
        {
            return 3;
        }
        String iItems = null;
        int iRet = 0;
        
        Message msg = null;
        for ( int i = 0; i < msgnums.length; i++)
        {
            iItems =  msgnums[i];
            msg = MessageAdmin.getMsgProfile(strDomain,strUserName,strFolder,iItems);
            if ( msg == null )
            {
                iRet = 1;
            }
            else
            {
                HeaderPair pHP = null;
               
                String strTo = "";
                String strFrom = "";
                // X-TM is only used when it splits into exactly seven ';'-separated fields. Field
                // 4 gives the sender and field 5 the recipient, each reduced to a bare address by
                // MailCoder.getAddressAddr.
                pHP = msg.m_MimePart.m_MimeHeader.FindHeaderPair("X-TM");
                if ( pHP != null )
                {
                    String[] strs = pHP.m_pValue.split(";");
                    if ( strs != null && strs.length == 7 )
                    {
                        strTo = MailCoder.getAddressAddr(strs[5]);
                        strFrom = MailCoder.getAddressAddr(strs[4]);
                    }
                }
                // Without a usable X-TM recipient, the To header supplies it.
                if ( strTo.equals( "" ) )
                {
                    pHP = msg.m_MimePart.m_MimeHeader.FindHeaderPair("to");
                    if ( pHP != null )
                    {
                        strTo = MailCoder.getAddressAddr(pHP.m_pValue);
                    }
                }
                // The sender falls back to the account itself when X-TM gave none.
                if ( strFrom.equals( "" ) )
                {
                    strFrom = strUserName  + "@" + strDomain;
                }
                ArrayList alRet = null;
                // Original recipients recorded on the stored copy. When present they replace strTo
                // in the envelope.
                alRet = msg.m_MimePart.m_MimeHeader.FindHeaderPairs("X-tm-spam-orgto");
                // A message is queued when there is either a plain recipient or at least one
                // X-tm-spam-orgto header. Otherwise nothing is written for it.
                if ( (strTo != null && strTo.equals( "" ) == false) || (alRet!=null && alRet.size() > 0) )
                {
                    String msgfile = null;
                    Date date = new Date();
                    msgfile = date.getTime() + "." + Util.getSNO() + ".postmaster.root.wm" ;
                    String targetname = MailMain.s_config.getSpoolLocalPath() + SysConts.FILE_SEPARATOR + msgfile;
                    String tempname = MailMain.s_config.getServerTempPath() + SysConts.FILE_SEPARATOR + msgfile;
            	    try
            	    {
            	        RandomAccessFile rfMsg = new RandomAccessFile(tempname, "rw");
            	        
            	        // Values 1 and 2 write the same PASSSPAM line and differ only in the
            	        // DaldaZo update after the loop. Any other value writes no SEND TYPE line.
            	        if ( iPassSpam == 1 )
            	        {
            	            rfMsg.write( ("SEND TYPE: PASSSPAM\r\n").getBytes() ); 
            	        }
            	        else if ( iPassSpam == 2 )
            	        {
            	            rfMsg.write( ("SEND TYPE: PASSSPAM\r\n").getBytes() ); 
            	        }
                        rfMsg.write( ("MAIL FROM: <"+strFrom+">\r\n").getBytes() ); 
                        // The sender of each queued message is appended with no separator, so with
                        // several messages the buffer holds the addresses run together.
                        if (sbFrom != null) sbFrom.append(strFrom);
                        // One RCPT TO per stored original recipient, followed by the blank line
                        // that closes the envelope. The single-recipient branch writes both line
                        // breaks at once.
                        if ( alRet != null && alRet.size() > 0 )
                        {
                            for ( int y = 0; y < alRet.size(); y++)
                            {
                                pHP = (HeaderPair)alRet.get(y);
                                rfMsg.write( ("RCPT TO: <"+pHP.m_pValue+">\r\n").getBytes() );
                            }
                            rfMsg.write( ("\r\n").getBytes() );
                            
                        }
                        else
                        {
                            rfMsg.write( ("RCPT TO: <"+strTo+">\r\n\r\n").getBytes() ); 
                        }
                        // A message held in a TBox data file is copied as the byte range from
                        // m_lStart, with length m_lEnd − m_lStart. For example, start 1000 and end
                        // 5000 copy 4000 bytes. Otherwise the plain file is copied from
                        // m_i_MsgStart.
                        if ( msg.m_tbf != null )
                        {
                            Util.copyFile( msg.m_tbf.m_sDataFile, rfMsg,msg.m_tbf.m_lStart,(msg.m_tbf.m_lEnd-msg.m_tbf.m_lStart) );
                        }
                        else
                        {
                            Util.copyFile( msg.m_MsgFileName, rfMsg,msg.m_i_MsgStart);
                        }
            	        
            	        rfMsg.close();
            	        Util.copyFile( tempname, targetname );
	                    File f = new File(tempname);
	                    if ( f.exists() == true )
	                    {
	                        f.delete();
	                    }
            	    }
        	    	catch( IOException e)
        	    	{
        	    		iRet = 1;
        	    	}
                }
               
            }
            
        }
        try
    	{
        	// For a DaldaZo store, the whole msgnums array is marked for resend in "@@spambox"
        	// when iPassSpam is 1 or "@@virusbox" when it is 2. Errors from this step are
        	// swallowed and do not change the return code.
        	if((iPassSpam == 1 || iPassSpam == 2) && IndexGVars.mailIndexStore != null && (IndexGVars.mailIndexStore instanceof MailIndexStoreInterfaceImpl_DaldaZo))
        	{
        		if (iPassSpam == 1)
        		{
        			DaldaZoUtil.patchsetresend("@@spambox", null, msgnums);
        		}
        		else if(iPassSpam == 2)
        		{
        			DaldaZoUtil.patchsetresend("@@virusbox", null, msgnums);
        		}
        		
        	}
    	}
    	catch(Exception e)
    	{
    		
    	}
        return iRet;        
    }
    
    /**
     * Ajax entry for "report spam". The ids come either as one ';'-joined msgid value or as
     * repeated msgid parameters. The messages are reported and moved to the spam folder. Once the
     * session is valid the reply is success whatever reportSpam returns.
     */
    public static void reportSpam_Ajax(HttpServletRequest request,HttpServletResponse response) throws ServletException, IOException
    {
    	MailSession ms = WebUtil.getms(request, response);
        if ( ms == null ) 
        {
            AjaxUtil.ajaxFail(request, response, "info.nologin", null);
            return;
        }
                
        String msgids = request.getParameter("msgid");
        if (msgids == null)
        {
            msgids = "";
        }
        
        String[] strMsgids = null;
        // An empty or missing single value falls back to getParameterValues, which returns null
        // when no msgid was sent. reportSpam then returns 2 without doing anything.
        if ( msgids.equals("") == true )
        {
            strMsgids =  request.getParameterValues("msgid");
        }
        else
        {
            strMsgids = msgids.split(";");
        }
        String mbtype = request.getParameter("mbtype");
        // onlyReport is false here, so reportSpam also moves the messages into the user's spam
        // folder.
        reportSpam(ms,ms.userinfo.domain,ms.userinfo.getUid(),mbtype,strMsgids,false);
        try {
            AjaxUtil.ajaxSuccess(request, response, "info.reportspamsuccess", null);
        } catch (Exception e) {
        }
    }
    
    /**
     * Reports each message in strFolder as spam to ServerConf.SPAMREPORT_ADDRESS through sendSpam
     * and drops its cache entry. Unless onlyReport is set, it then moves the messages to the
     * user's "spam" folder. Finally it adds them to the "spambox" index of the postmaster account
     * in root on the user's behalf. It returns 2 for a null list and 0 otherwise, including when
     * the spam account is not configured.
     */
    public static int reportSpam(MailSession ms,String strDomain,String strUserName,String strFolder, String[] msgnums,boolean onlyReport)
    {
    	if ( msgnums == null ) return 2;

        String iItems = null;
        int iRet = 0;        
        
        // ServerConf.AS_SPAMBOX names the spam collection account as an address. Without both a
        // user part and a domain part nothing is reported.
        String spamUserName = Util.getUsername( ServerConf.AS_SPAMBOX );
        String spamDomain = Util.getDomain(ServerConf.AS_SPAMBOX);
        if ( spamUserName.equals("") || spamDomain.equals("") ) return 0;
        {
            String userPath = UserAccount.getSuitUserPath(spamUserName,spamDomain);
            if ( userPath == null ) return 0;
            String targetPath = userPath + SysConts.FILE_SEPARATOR + "spambox";
            File boxpath = new File(targetPath);
            // Creates the spam account's spambox directory on first use. A file already occupying
            // that name stops the whole report with 0.
            if (boxpath.exists() == false )
            {
                boxpath.mkdir();
            }
            else if ( boxpath.isDirectory() == false )
            {
                return 0;
            }
            targetPath = targetPath + SysConts.FILE_SEPARATOR;
            
            String strMailFile = "";
            String targetMailFile = "";
            for ( int i = 0; i < msgnums.length; i++)
            {
                iItems =  msgnums[i];
                String userPath1  = UserAccount.getSuitUserPath(strUserName,strDomain);
                if ( userPath1 == null ) continue;
                strMailFile = userPath1 + SysConts.FILE_SEPARATOR
                    + "Maildir" + SysConts.FILE_SEPARATOR + strFolder + SysConts.FILE_SEPARATOR + iItems;  
                targetMailFile = targetPath + iItems;
                
                // Folder or message names that Util.dirSafe rejects are skipped individually. The
                // remaining messages are still reported.
                if ( Util.dirSafe(strFolder) == false || Util.dirSafe(iItems) == false ) continue;
                boolean z = MailMain.m_tmc.SYS_USE_TBOX;
                // Runs before the move below because sendSpam reads the message from strFolder,
                // and the move deletes it from there.
                sendSpam(strDomain,strUserName,strFolder,iItems);
                // The cached item is removed so later listings reread it from the index.
                MailIndex.delete_CacheMailItem(ms.userinfo.getUseraccount_str(), strFolder, iItems);
            }
            
            if (onlyReport == false )
            {
            	// bMoveSpam is false so moveMsg does not call reportSpam again. The chain ends
            	// after one report: report, then move, with no second report.
            	MessageAdmin.moveMsg( strDomain,strUserName, ms,"0",strFolder,"spam",msgnums,false);
            }
            UserInfo userinfo = UserInfo.getSimpleUserInfo("postmaster","root");
            try
            {
                // The postmaster account in root is loaded as a simple UserInfo, and the messages
                // are added to its "spambox" index with the reporting user's name and domain.
                // Failures are ignored.
                IndexUtil.addMail(userinfo, "spambox", msgnums,MailIndex.MailType_NORMAL,true,true,strUserName,strDomain,true);
            }
            catch(Exception e)
            {
                        
            }
         
  
            return iRet;
        }
    }
    
    /**
     * Queues a REPORTSPAM copy of one message from user@domain to ServerConf.SPAMREPORT_ADDRESS,
     * using the same temp-then-spool steps as the resend methods. A message that cannot be
     * profiled produces nothing.
     */
    public static void sendSpam(String strDomain,String strUserName,String strFolder,String iItems)
    {
    	Message msg = MessageAdmin.getMsgProfile(strDomain,strUserName,strFolder,iItems);
    	if ( msg == null )
    	{
    		
    	}
    	else
    	{
    		String msgfile = null;
            Date date = new Date();
            msgfile = date.getTime() + "." + Util.getSNO() + ".postmaster.root.wm" ;
            
            String targetname = MailMain.s_config.getSpoolLocalPath() + SysConts.FILE_SEPARATOR + msgfile;
            String tempname = MailMain.s_config.getServerTempPath() + SysConts.FILE_SEPARATOR + msgfile;
    	    try
    	    {
    	        RandomAccessFile rfMsg = new RandomAccessFile(tempname, "rw");

    	        rfMsg.write( ("SEND TYPE:REPORTSPAM\r\n").getBytes() ); 
                rfMsg.write( ("MAIL FROM: <"+strUserName+"@"+strDomain+">\r\n").getBytes() ); 
                rfMsg.write( ("RCPT TO: <"+ServerConf.SPAMREPORT_ADDRESS+">\r\n\r\n").getBytes() );  
    	        Util.copyFile( msg.m_MsgFileName, rfMsg,msg.m_i_MsgStart);
    	        rfMsg.close();
    	    }
    	    catch( IOException e)
        	{
    	        // The log text language follows ServerConf.i_LOG_LANGUAGE. On a write failure the
    	        // temp file is removed and the method returns before anything reaches the spool.
    	        if (ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE)
    	        {
    	            MailMain.s_log.log("0",1,14706,"拷贝垃圾邮件失败("+msg.m_MsgFileName+")",e);
    	        }
    	        else
    	        {
    	            MailMain.s_log.log("0",1,14706,"fail to copy spam mail("+msg.m_MsgFileName+")",e);
    	        }
    	        
                File f = new File(tempname);
                if ( f.exists() == true )
                {
                    f.delete();
                }
                return;
        	}
    	    // Reached only when the temp file was fully written and closed, so the spool receives
    	    // complete reports only.
    	    Util.copyFile( tempname, targetname );
            File f = new File(tempname);
            if ( f.exists() == true )
            {
                f.delete();
            }
    	}
    }
    
    /**
     * Virus counterpart of reportSpam. It copies each raw message file into the spam account's
     * virusbox directory, queues a VIRUSREPORT copy, drops the cache entry and then indexes the
     * batch in the postmaster account's "virusbox". It does not move the user's messages. It
     * returns 2 for a null list and otherwise 0.
     */
    public static int reportVirus(String strDomain,String strUserName,String strFolder, String[] msgnums)
    {
    	if ( msgnums == null ) return 2;

        String iItems = null;
        int iRet = 0;        
        
        String spamUserName = Util.getUsername( ServerConf.AS_SPAMBOX );
        String spamDomain = Util.getDomain(ServerConf.AS_SPAMBOX);
        if ( spamUserName.equals("") || spamDomain.equals("") ) return 0;
        {
            
            String userPath = UserAccount.getSuitUserPath(spamUserName,spamDomain);
            if ( userPath == null ) return 0;
            String targetPath = userPath + SysConts.FILE_SEPARATOR + "virusbox";
            File boxpath = new File(targetPath);
            if (boxpath.exists() == false )
            {
                boxpath.mkdir();
            }
            else if ( boxpath.isDirectory() == false )
            {
                return 0;
            }
            targetPath = targetPath + SysConts.FILE_SEPARATOR;
            
            String strMailFile = "";
            String targetMailFile = "";
            for ( int i = 0; i < msgnums.length; i++)
            {
                iItems =  msgnums[i];
                String userPath1  = UserAccount.getSuitUserPath(strUserName,strDomain);
                if ( userPath1 == null ) continue;
                strMailFile = userPath1 + SysConts.FILE_SEPARATOR
                    + "Maildir" + SysConts.FILE_SEPARATOR + strFolder + SysConts.FILE_SEPARATOR + iItems;  
                targetMailFile = targetPath + iItems;
                // The raw file is copied byte for byte into virusbox. This happens before
                // sendVirus reads the same source file through getMsgProfile.
                Util.copyFile( strMailFile, targetMailFile );
                sendVirus(strDomain,strUserName,strFolder,iItems);
                // The cache key is built as user@domain here. Other methods pass
                // ms.userinfo.getUseraccount_str() as the account key.
                MailIndex.delete_CacheMailItem(strUserName+"@"+strDomain, strFolder, iItems);
            }
            
            UserInfo userinfo = UserInfo.getSimpleUserInfo("postmaster","root");
            try
            {
                IndexUtil.addMail(userinfo, "virusbox", msgnums,MailIndex.MailType_NORMAL,true,true,strUserName,strDomain,true);
            }
            catch(Exception e)
            {
                        
            }
  
            return iRet;
        }
    }
    
    /**
     * Queues a VIRUSREPORT copy of one message from user@domain to ServerConf.VIRUSREPORT_ADDRESS.
     * On an IO error it logs in the configured language and deletes the temp file without
     * spooling.
     */
    public static void sendVirus(String strDomain,String strUserName,String strFolder,String iItems)
    {
    	Message msg = MessageAdmin.getMsgProfile(strDomain,strUserName,strFolder,iItems);
    	if ( msg == null )
    	{
    		
    	}
    	else
    	{
    		String msgfile = null;
            Date date = new Date();
            msgfile = date.getTime() + "." + Util.getSNO() + ".postmaster.root.wm" ;
            
            String targetname = MailMain.s_config.getSpoolLocalPath() + SysConts.FILE_SEPARATOR + msgfile;
            String tempname = MailMain.s_config.getServerTempPath() + SysConts.FILE_SEPARATOR + msgfile;
    	    try
    	    {
    	        RandomAccessFile rfMsg = new RandomAccessFile(tempname, "rw");

    	        rfMsg.write( ("SEND TYPE:VIRUSREPORT\r\n").getBytes() ); 
                rfMsg.write( ("MAIL FROM: <"+strUserName+"@"+strDomain+">\r\n").getBytes() ); 
                rfMsg.write( ("RCPT TO: <"+ServerConf.VIRUSREPORT_ADDRESS+">\r\n\r\n").getBytes() );  
    	        Util.copyFile( msg.m_MsgFileName, rfMsg,msg.m_i_MsgStart);
    	        rfMsg.close();
    	    }
    	    catch( IOException e)
        	{
    	        if (ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE)
    	        {
    	            MailMain.s_log.log("0",1,14701,"拷贝病毒邮件失败("+msg.m_MsgFileName+")",e);
    	        }
    	        else
    	        {
    	            MailMain.s_log.log("0",1,14701,"fail to copy virus mail("+msg.m_MsgFileName+")",e);
    	        }
    	        
                File f = new File(tempname);
                if ( f.exists() == true )
                {
                    f.delete();
                }
                return;
        	}
    	    Util.copyFile( tempname, targetname );
            File f = new File(tempname);
            if ( f.exists() == true )
            {
                f.delete();
            }
    	}
    }
    
    
    /**
     * Returns the stored message's original bytes through Message.OpenOrg, or null when the user
     * has no path or opening fails (the failure is logged). Besides the usual layouts it handles
     * spam-box folders, which sit directly under the user path and are opened as MSG_APPROVE.
     */
    public static byte[] getMsgOrg(String strDomain,String strUserName,String strFolder, String iItems)
    {
        String strMailFolderPath = null;
        
        boolean bSomeTime = false;
        boolean bApprove = false;
        
        StringBuffer sb = new StringBuffer();
        String userPath = UserAccount.getSuitUserPath(strUserName,strDomain);
        if ( userPath == null ) return null;
        if (Folder.beBox(strFolder) )
        {
            sb.append(userPath);
            sb.append(SysConts.FILE_SEPARATOR);
            sb.append(strFolder);
            sb.append(SysConts.FILE_SEPARATOR);
            sb.append(iItems);
            strMailFolderPath  = sb.toString();
        }
        else if (strFolder.equals(Folder.SOMETIME_BOX) )
        {
            sb.append(userPath);
            sb.append(SysConts.FILE_SEPARATOR);
            sb.append(Folder.SOMETIME_BOX);
            sb.append(SysConts.FILE_SEPARATOR);
            sb.append(iItems);
            strMailFolderPath  = sb.toString();
            
            bSomeTime = true;
        }
        else if (strFolder.equals(Folder.APPROVE_BOX) )
        {
            sb.append(userPath);
            sb.append(SysConts.FILE_SEPARATOR);
            sb.append(Folder.APPROVE_BOX);
            sb.append(SysConts.FILE_SEPARATOR);
            sb.append(iItems);
            strMailFolderPath  = sb.toString();
            
            bApprove = true;
        }
        else if (Folder.beSpamBox(strFolder))
        {
            // Reached only when Folder.beBox, SOMETIME_BOX and APPROVE_BOX did not match first. A
            // spam box is read straight from <userPath>/<folder>/<id> and treated like an
            // approve-box message.
            sb.append(userPath);
            sb.append(SysConts.FILE_SEPARATOR);
            sb.append(strFolder);
            sb.append(SysConts.FILE_SEPARATOR);
            sb.append(iItems);
            strMailFolderPath  = sb.toString();
            
            bApprove = true;
        }
        else
        {
            sb.append(userPath);
            sb.append(SysConts.FILE_SEPARATOR);
            sb.append("Maildir");
            sb.append(SysConts.FILE_SEPARATOR);
            sb.append(strFolder);
            sb.append(SysConts.FILE_SEPARATOR);
            sb.append(iItems);
            strMailFolderPath  = sb.toString();            
        }
        String strTempMsgFile = "";
        byte[] bsTemp = null;
        try
        {
            File flMsg = new File( strMailFolderPath );
            Message tempMsg = null;
            strTempMsgFile = flMsg.getAbsolutePath();
            if (bSomeTime == true)
            {
                tempMsg = new Message(Message.MSG_SENDSOMETIME);
            }
            else if (bApprove == true)
            {
                 tempMsg = new Message(Message.MSG_APPROVE);
            }
            else
            {
                tempMsg = new Message(Message.MSG_MAILDIR);
            }
            tempMsg.m_iMsgid = iItems;
            tempMsg.m_Mbtype = new String(strFolder);
            bsTemp = tempMsg.OpenOrg(strTempMsgFile);
        }
        catch(Exception e)
        {
            if (ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE)
            {
                MailMain.s_log.log("0",1,1402,"打开邮件失败("+strTempMsgFile+")",e);
            }
            else
            {
                MailMain.s_log.log("0",1,1402,"fail to open mail("+strTempMsgFile+")",e);
            }
            e.printStackTrace();
        }
        return bsTemp;
    }

    /**
     * Opens a complete message without a session, so no Ajax view path or session id is set on the
     * Message.
     */
    public static Message getMsgWhole(String strDomain,String strUserName,String strFolder, String iItems,
            String sAttachTempPath)
    {
    	MailSession ms = null;
    	return getMsgWhole(ms,strDomain,strUserName,strFolder,iItems,sAttachTempPath);
    }
    
    /**
     * Opens a complete message through OpenWhole, extracting attachments into sAttachTempPath. It
     * returns null without building a Message when the path is neither an existing file nor a TBox
     * file. It also returns null after logging if opening throws.
     */
    public static Message getMsgWhole(MailSession ms,String strDomain,String strUserName,String strFolder, String iItems,
            String sAttachTempPath)
    {
        String strMailFolderPath = null;
      
        boolean bSomeTime = false;
        boolean bApprove = false;
        
        StringBuffer sb = new StringBuffer();
        String userPath = UserAccount.getSuitUserPath(strUserName,strDomain);
        if ( userPath == null ) return null;
        if (Folder.beBox(strFolder) )
        {
            sb.append(userPath);
            sb.append(SysConts.FILE_SEPARATOR);
            sb.append(strFolder);
            sb.append(SysConts.FILE_SEPARATOR);
            sb.append(iItems);
            strMailFolderPath  = sb.toString();
        }
        else if (strFolder.equals(Folder.SOMETIME_BOX) )
        {
            sb.append(userPath);
            sb.append(SysConts.FILE_SEPARATOR);
            sb.append(Folder.SOMETIME_BOX);
            sb.append(SysConts.FILE_SEPARATOR);
            sb.append(iItems);
            strMailFolderPath  = sb.toString();
            
            bSomeTime = true;
        }
        else if (strFolder.equals(Folder.APPROVE_BOX) )
        {
            sb.append(userPath);
            sb.append(SysConts.FILE_SEPARATOR);
            sb.append(Folder.APPROVE_BOX);
            sb.append(SysConts.FILE_SEPARATOR);
            sb.append(iItems);
            strMailFolderPath  = sb.toString();
            
            bApprove = true;
        }
        else
        {
            sb.append(userPath);
            sb.append(SysConts.FILE_SEPARATOR);
            sb.append("Maildir");
            sb.append(SysConts.FILE_SEPARATOR);
            sb.append(strFolder);
            sb.append(SysConts.FILE_SEPARATOR);
            sb.append(iItems);
            strMailFolderPath  = sb.toString();            
        }
        String strTempMsgFile = "";
        try
        {
            File flMsg = new File( strMailFolderPath );
            // TBoxFile.isTboxFile covers messages held inside TBox storage, where the plain path
            // does not exist as a file but the message can still be opened.
            if(flMsg.exists() == false && TBoxFile.isTboxFile(strMailFolderPath) == false) 
            {
                return null;
            }
            Message tempMsg = null;
            strTempMsgFile = flMsg.getAbsolutePath();
            if (bSomeTime == true)
            {
                tempMsg = new Message(Message.MSG_SENDSOMETIME);
            }
            else if (bApprove == true)
            {
                 tempMsg = new Message(Message.MSG_APPROVE);
            }
            else
            {
                tempMsg = new Message(Message.MSG_MAILDIR);
            }
            // For Ajax sessions the Message gets a view path built from ServerConf.m_SessionMidID
            // and the session id. Non-Ajax and session-less calls leave both at their defaults.
            if (ms != null)
            {
            	if(ms.bAjax)
	            {
                    tempMsg.m_ViewfilePath  = "../../tmw/"+ServerConf.m_SessionMidID+"/" ;
                    tempMsg.m_Session_id = ms.session_id;
	            }
            }
           
            tempMsg.m_iMsgid = iItems;
            tempMsg.m_Mbtype = new String(strFolder);
            tempMsg.OpenWhole(strTempMsgFile,sAttachTempPath);
            return tempMsg;
        }
        catch(Exception e)
        {
            if (ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE)
            {
                MailMain.s_log.log("0",1,1400,"打开邮件失败("+strTempMsgFile+")",e);
            }
            else
            {
                MailMain.s_log.log("0",1,1400,"fail to open mail("+strTempMsgFile+")",e);
            }
            e.printStackTrace();
            return null;
        }
    }
    
    public static Message getMsgWhole(String strDomain,String strUserName,String strFolder, String iItems,
            String sAttachTempPath,String sHrefAttachTempPath)
    {
    	return getMsgWhole(strDomain,strUserName,strFolder, iItems,sAttachTempPath,sHrefAttachTempPath,null);
    }

    /**
     * Full open through OpenWholeHref, which also takes the href attachment path. Compared with
     * getMsgWhole it adds a "tmp" folder read from the session temp path, and copies the session
     * id onto every message kind. For DaldaZo stores it also sets the approval time on approve-box
     * messages.
     */
    public static Message getMsgWhole(String strDomain,String strUserName,String strFolder, String iItems,
            String sAttachTempPath,String sHrefAttachTempPath,MailSession ms)
    {
        String strMailFolderPath = null;
      
        boolean bSomeTime = false;
        boolean bApprove = false;
        
        StringBuffer sb = new StringBuffer();
        String userPath = UserAccount.getSuitUserPath(strUserName,strDomain);
        if ( userPath == null ) return null;
        if (Folder.beBox(strFolder) )
        {
            sb.append(userPath);
            sb.append(SysConts.FILE_SEPARATOR);
            sb.append(strFolder);
            sb.append(SysConts.FILE_SEPARATOR);
            sb.append(iItems);
            strMailFolderPath  = sb.toString();
        }
        else if (strFolder.equals(Folder.SOMETIME_BOX) )
        {
            sb.append(userPath);
            sb.append(SysConts.FILE_SEPARATOR);
            sb.append(Folder.SOMETIME_BOX);
            sb.append(SysConts.FILE_SEPARATOR);
            sb.append(iItems);
            strMailFolderPath  = sb.toString();
            
            bSomeTime = true;
        }
        else if (strFolder.equals(Folder.APPROVE_BOX) )
        {
            sb.append(userPath);
            sb.append(SysConts.FILE_SEPARATOR);
            sb.append(Folder.APPROVE_BOX);
            sb.append(SysConts.FILE_SEPARATOR);
            sb.append(iItems);
            strMailFolderPath  = sb.toString();
            
            bApprove = true;
        }
        else if (strFolder.equals("tmp"))
        {
            // "tmp" reads from the session's own temp directory instead of the user's mailbox, so
            // this branch needs a non-null ms.
            sb.append(ms.getTempPath());
            sb.append(SysConts.FILE_SEPARATOR);
            sb.append(iItems);
            strMailFolderPath  = sb.toString();
        }
        else
        {
            sb.append(userPath);
            sb.append(SysConts.FILE_SEPARATOR);
            sb.append("Maildir");
            sb.append(SysConts.FILE_SEPARATOR);
            sb.append(strFolder);
            sb.append(SysConts.FILE_SEPARATOR);
            sb.append(iItems);
            strMailFolderPath  = sb.toString();            
        }
        String strTempMsgFile = "";
        try
        {
            File flMsg = new File( strMailFolderPath );
            if(flMsg.exists() == false && TBoxFile.isTboxFile(strMailFolderPath) == false) 
            {
                return null;
            }
            Message tempMsg = null;
            strTempMsgFile = flMsg.getAbsolutePath();
            if (bSomeTime == true)
            {
                tempMsg = new Message(Message.MSG_SENDSOMETIME);
                if ( ms != null )
                {
                	tempMsg.m_Session_id = ms.session_id;
                }
            }
            else if (bApprove == true)
            {
                 tempMsg = new Message(Message.MSG_APPROVE);
                 if ( ms != null )
                 {
                	 tempMsg.m_Session_id = ms.session_id;
                 }
                 if ( IndexGVars.mailIndexStore instanceof MailIndexStoreInterfaceImpl_DaldaZo )
                 {
	            	  tempMsg.m_ApproveDate=DaldaZoApprove.getApproveTime(iItems);
                 }
            }
            else
            {
                tempMsg = new Message(Message.MSG_MAILDIR);
                if ( ms != null )
                {
                	tempMsg.m_Session_id = ms.session_id;
                }
            }
            
            // The "mh" style needs one more "../" level in the view path than other Ajax styles.
            // For example, "../../../tmw/<mid>/" is used instead of "../../tmw/<mid>/".
            if ( ms != null && ms.bAjax == true )
            {
            	if (ms.style != null && ms.style.equals("mh"))
            	{
            		tempMsg.m_ViewfilePath  = "../../../tmw/"+ServerConf.m_SessionMidID+"/" ;
            	}
            	else
            	{
            		tempMsg.m_ViewfilePath  = "../../tmw/"+ServerConf.m_SessionMidID+"/" ;
            	}
            	
                tempMsg.m_Session_id = ms.session_id;
            }
            
            tempMsg.m_iMsgid = iItems;
            tempMsg.m_Mbtype = new String(strFolder);
            tempMsg.OpenWholeHref(strTempMsgFile,sAttachTempPath,sHrefAttachTempPath);
            
            return tempMsg;
        }
        catch(Exception e)
        {
            if (ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE)
            {
                MailMain.s_log.log("0",1,1401,"打开邮件失败("+strTempMsgFile+")",e);
            }
            else
            {
                MailMain.s_log.log("0",1,1401,"fail to open mail("+strTempMsgFile+")",e);
            }
            e.printStackTrace();
            return null;
        }
    }
    
    public static Message getMsgWholeAbstract(String strDomain,String strUserName,String strFolder, String iItems,
            String sAttachTempPath,String sHrefAttachTempPath)
    {
    	return getMsgWholeAbstract(strDomain,strUserName,strFolder, iItems,sAttachTempPath,sHrefAttachTempPath,null);
    }
    /**
     * Opens a message from the server-wide spamreport/mail directory by id instead of from the
     * user's folders. strFolder is only recorded as m_Mbtype, and the user must still have a
     * storage path or null is returned. bSomeTime and bApprove stay false here, so the Message is
     * created as MSG_MAILDIR.
     */
    public static Message getMsgWholeAbstract(String strDomain,String strUserName,String strFolder, String iItems,
            String sAttachTempPath,String sHrefAttachTempPath,MailSession ms)
    {
        String strMailFolderPath = null;
      
        boolean bSomeTime = false;
        boolean bApprove = false;
        
        StringBuffer sb = new StringBuffer();
        String userPath = UserAccount.getSuitUserPath(strUserName,strDomain);
        if ( userPath == null ) return null;
        // The path is <mail server path>/spamreport/mail/<iItems>, independent of the user and
        // folder arguments.
        strMailFolderPath = MailMain.s_config.getMailServerPath()+SysConts.FILE_SEPARATOR+"spamreport"+SysConts.FILE_SEPARATOR+"mail"+
				SysConts.FILE_SEPARATOR + iItems;
        String strTempMsgFile = "";
        try
        {
            File flMsg = new File( strMailFolderPath );
            if(flMsg.exists() == false && TBoxFile.isTboxFile(strMailFolderPath) == false) 
            {
                return null;
            }
            Message tempMsg = null;
            strTempMsgFile = flMsg.getAbsolutePath();
            if (bSomeTime == true)
            {
                tempMsg = new Message(Message.MSG_SENDSOMETIME);
                if ( ms != null )
                {
                	tempMsg.m_Session_id = ms.session_id;
                }
            }
            else if (bApprove == true)
            {
                 tempMsg = new Message(Message.MSG_APPROVE);
                 if ( ms != null )
                 {
                	 tempMsg.m_Session_id = ms.session_id;
                 }
                 if ( IndexGVars.mailIndexStore instanceof MailIndexStoreInterfaceImpl_DaldaZo )
                 {
	            	  tempMsg.m_ApproveDate=DaldaZoApprove.getApproveTime(iItems);
                 }
            }
            else
            {
                tempMsg = new Message(Message.MSG_MAILDIR);
                if ( ms != null )
                {
                	tempMsg.m_Session_id = ms.session_id;
                }
            }
            
            if ( ms != null && ms.bAjax == true )
            {
                tempMsg.m_ViewfilePath  = "../../tmw/"+ServerConf.m_SessionMidID+"/" ;
                tempMsg.m_Session_id = ms.session_id;
            }
            
            tempMsg.m_iMsgid = iItems;
            tempMsg.m_Mbtype = new String(strFolder);
            tempMsg.OpenWholeHref(strTempMsgFile,sAttachTempPath,sHrefAttachTempPath);
            
            return tempMsg;
        }
        catch(Exception e)
        {
            if (ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE)
            {
                MailMain.s_log.log("0",1,1401,"打开邮件失败("+strTempMsgFile+")",e);
            }
            else
            {
                MailMain.s_log.log("0",1,1401,"fail to open mail("+strTempMsgFile+")",e);
            }
            e.printStackTrace();
            return null;
        }
    }
    

    /**
     * Full open for the editor. ms must be non-null because its editor temp path is read first and
     * its session id is stored on the Message. After opening, each URL-to-file mapping that
     * Message reports in m_hsRetEditorPath is registered in ms.m_hsEditorUpload.
     */
    public static Message getMsgWhole_forEditor(String strDomain,String strUserName,String strFolder, String iItems,
            String sAttachTempPath,String sHrefAttachTempPath,MailSession ms)
    {
        String strMailFolderPath = null;
      
        boolean bSomeTime = false;
        boolean bApprove = false;
        
        StringBuffer sb = new StringBuffer();
        String editorPath = ms.getEditorTempPath();
        
        String userPath = UserAccount.getSuitUserPath(strUserName,strDomain);
        if ( userPath == null ) return null;
        if (Folder.beBox(strFolder) )
        {
            sb.append(userPath);
            sb.append(SysConts.FILE_SEPARATOR);
            sb.append(strFolder);
            sb.append(SysConts.FILE_SEPARATOR);
            sb.append(iItems);
            strMailFolderPath  = sb.toString();
        }
        else if (strFolder.equals(Folder.SOMETIME_BOX) )
        {
            sb.append(userPath);
            sb.append(SysConts.FILE_SEPARATOR);
            sb.append(Folder.SOMETIME_BOX);
            sb.append(SysConts.FILE_SEPARATOR);
            sb.append(iItems);
            strMailFolderPath  = sb.toString();
            
            bSomeTime = true;
        }
        else if (strFolder.equals(Folder.APPROVE_BOX) )
        {
            sb.append(userPath);
            sb.append(SysConts.FILE_SEPARATOR);
            sb.append(Folder.APPROVE_BOX);
            sb.append(SysConts.FILE_SEPARATOR);
            sb.append(iItems);
            strMailFolderPath  = sb.toString();
            
            bApprove = true;
        }
        else
        {
            sb.append(userPath);
            sb.append(SysConts.FILE_SEPARATOR);
            sb.append("Maildir");
            sb.append(SysConts.FILE_SEPARATOR);
            sb.append(strFolder);
            sb.append(SysConts.FILE_SEPARATOR);
            sb.append(iItems);
            strMailFolderPath  = sb.toString();            
        }
        String strTempMsgFile = "";
        try
        {
            File flMsg = new File( strMailFolderPath );
            if(flMsg.exists() == false && TBoxFile.isTboxFile(strMailFolderPath) == false) 
            {
                return null;
            }
            Message tempMsg = null;
            strTempMsgFile = flMsg.getAbsolutePath();
            if (bSomeTime == true)
            {
                tempMsg = new Message(Message.MSG_SENDSOMETIME);
                if ( ms != null )
                {
                	tempMsg.m_Session_id = ms.session_id;
                }
            }
            else if (bApprove == true)
            {
                 tempMsg = new Message(Message.MSG_APPROVE);
                 if ( ms != null )
                 {
                	 tempMsg.m_Session_id = ms.session_id;
                 }
                 if ( IndexGVars.mailIndexStore instanceof MailIndexStoreInterfaceImpl_DaldaZo )
                 {
	            	  tempMsg.m_ApproveDate=DaldaZoApprove.getApproveTime(iItems);
                 }
            }
            else
            {
                tempMsg = new Message(Message.MSG_MAILDIR);
                if ( ms != null )
                {
                	tempMsg.m_Session_id = ms.session_id;
                }
            }
            
            // Editor path and editor session are set before OpenWholeHref so the Message can
            // record the mappings returned in m_hsRetEditorPath.
            tempMsg.m_EditorPath = editorPath;
            tempMsg.m_EditorSession = ms.session_id;
            
            tempMsg.m_iMsgid = iItems;
            tempMsg.m_Mbtype = new String(strFolder);
            tempMsg.OpenWholeHref(strTempMsgFile,sAttachTempPath,sHrefAttachTempPath);
            // Copies each URL and file-name pair into the session table. An existing entry for the
            // same URL is overwritten.
            if ( tempMsg.m_hsRetEditorPath != null )
            {
                Enumeration enumx = tempMsg.m_hsRetEditorPath.keys();
                String strUrl = null;
                String strFileName = null;
                while( enumx.hasMoreElements() )
                {
                    strUrl = (String)enumx.nextElement();
                     strFileName = (String)tempMsg.m_hsRetEditorPath.get(strUrl);
                     ms.m_hsEditorUpload.put(strUrl, strFileName);
                    
                }
            }
            return tempMsg;
        }
        catch(Exception e)
        {
            if (ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE)
            {
                MailMain.s_log.log("0",1,1401,"打开邮件失败("+strTempMsgFile+")",e);
            }
            else
            {
                MailMain.s_log.log("0",1,1401,"fail to open mail("+strTempMsgFile+")",e);
            }
            e.printStackTrace();
            return null;
        }
    }
    
    /**
     * Opens a file from the spool queue by its full path instead of from a mailbox. The Message is
     * built as MSG_SPOOLQUEUE with folder "spool" and the caller's msgid. It returns null for a
     * missing file or an open failure, which is logged.
     */
    public static Message getMsgWholeSpoolQueue(String spoolfile,String msgid, 
            String sAttachTempPath,String sHrefAttachTempPath,MailSession ms)
    {
        String strMailFolderPath = null;
      
        
        StringBuffer sb = new StringBuffer();
        strMailFolderPath = spoolfile;
        String strTempMsgFile = "";
        try
        {
            File flMsg = new File( strMailFolderPath );
            if(flMsg.exists() == false && TBoxFile.isTboxFile(strMailFolderPath) == false) 
            {
                return null;
            }
            Message tempMsg = null;
            strTempMsgFile = flMsg.getAbsolutePath();
            tempMsg = new Message(Message.MSG_SPOOLQUEUE);
            if ( ms != null )
            {
            	tempMsg.m_Session_id = ms.session_id;
            }
            if ( ms != null && ms.bAjax == true )
            {
                tempMsg.m_ViewfilePath  = "../../tmw/"+ServerConf.m_SessionMidID+"/" ;
            }

            tempMsg.m_iMsgid = msgid;
            tempMsg.m_Mbtype = "spool";
            tempMsg.OpenWholeHref(strTempMsgFile,sAttachTempPath,sHrefAttachTempPath);
            return tempMsg;
        }
        catch(Exception e)
        {
            if (ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE)
            {
                MailMain.s_log.log("0",1,140590,"打开邮件失败("+strTempMsgFile+")",e);
            }
            else
            {
                MailMain.s_log.log("0",1,140590,"fail to open mail("+strTempMsgFile+")",e);
            }
            e.printStackTrace();
            return null;
        }
    }
    
    ////////////////////////////////////////////////////////////////////////////    
    //  mail domain functions
    ////////////////////////////////////////////////////////////////////////////
    public static Hashtable getDomainList()
    {
        // Loads the domain list from the configured domains directory and returns it keyed by
        // DomainName. The "root" domain is left out. A duplicate name would keep the later Domain.
        Hashtable hsTemp = new Hashtable();
        String strDomainsPath=MailMain.s_config.getDomainsPath();
        DomainList dl=new DomainList();
        dl.init4key(strDomainsPath, null);
        Domain tempDomain = null;
        int iSize = dl.alDomain.size();
        for ( int i = 0; i < iSize; i++)
        {
            tempDomain = (Domain)dl.alDomain.get(i);
            if ( tempDomain.DomainName.equals("root") == false)
            {
                hsTemp.put(tempDomain.DomainName,tempDomain);
            }
        }
        return hsTemp;        
        
    }

    

    public static Hashtable getAllDomainList()
    {
        String strDomainsPath=MailMain.s_config.getDomainsPath();
        DomainList dl=new DomainList();
        dl.init4key(strDomainsPath, null);
        Domain tempDomain = null;
        Hashtable hsTemp = new Hashtable();
        int iSize = dl.alDomain.size();
        for ( int i = 0; i < iSize; i++)
        {
            tempDomain = (Domain)dl.alDomain.get(i);
            if ( tempDomain.DomainName.equals("root") == false)
            {
                hsTemp.put(tempDomain.DomainName,tempDomain);
            }
        }
        // Adds a synthetic "root" entry with name and description "root". The filter above
        // excludes any loaded root domain, so the result holds exactly this one.
        tempDomain = new Domain();
        tempDomain.DomainName = "root";
        tempDomain.DomainDesc = "root";
        hsTemp.put(tempDomain.DomainName,tempDomain);
        return hsTemp;        
        
    }
    
    public static void inoutMsgx(String strDomain,String strUserName,String strAction,
        String strType,String strFolderCode, String strMsgId)
    {
       
    }
    
    /**
     * Adds the sender of each listed message to the user's personal blacklist, skipping ids
     * missing from the index and senders already listed. The list is saved once. The messages are
     * then moved to "spam" with bMoveSpam true, so moveMsg also reports them through reportSpam. A
     * null or empty id list, or an index that cannot be obtained, leaves the blacklist untouched.
     */
    public static void rejectMsg(String strDomain,String strUserName,MailSession ms,String mbid,String mbtype,String[] msgnums)
    {
        if ( msgnums == null )
        {
            return;
        }
        if ( msgnums.length == 0 )
        {
            return;
        }

        MailIndex mi = IndexUtil.getMailIndex(ms.userinfo, mbtype,MailIndex.MailType_NORMAL);
        if ( mi == null ) return ;
        
        BWAddressList bwlist = null;
        bwlist = new BWAddressList("blacklist");
        // The personal blacklist for this domain and user is loaded before changes so existing
        // entries are kept when save writes it back.
        bwlist.init("personal", strDomain, strUserName);
        
        
        IndexItem ii = null;
        FullMailAddress fma = null;
        for ( int i = 0; i < msgnums.length; i++)
        {
            ii = mi.getItem(msgnums[i]);
            if ( ii != null )
            {
                fma = null;
                String strTemp = ii.m_sFrom;
                // m_sFrom is parsed into a FullMailAddress. Only the bare address is stored, so
                // "Name <a@x>" adds "a@x".
                fma = MailCoder.ParseMailFullAddress(strTemp);
                if ( fma!=null && fma.m_sAddress != null )
                {
                    BWAddress addr = null;
                    // Looking the address up first stops duplicates when several rejected messages
                    // share a sender.
                    addr = bwlist.findAddress(fma.m_sAddress, "address" );
                    if ( addr == null )
                    {
                        addr = new BWAddress();
                        addr.addrtype = "address";
                        addr.address = fma.m_sAddress;
                        bwlist.alBWList.add(addr);
                    }
                }
            }
        }
        bwlist.save();
        
        MessageAdmin.moveMsg( strDomain,strUserName, ms,"0",mbtype,"spam",msgnums,true);
    }
    
    /**
     * Ajax reject handler. mbid defaults to "0". A missing mbtype becomes "new" and a blank one
     * becomes "noname". A non-empty delid rejects that single message, otherwise the repeated
     * msgid values are used. The reply is JSON with success true and ret_code 0.
     */
    public static void rejectMsg_Ajax(HttpServletRequest request,HttpServletResponse response) throws ServletException, IOException
    {
        MailSession ms = WebUtil.getms(request, response);
        if ( ms == null )
        {
            AjaxUtil.ajaxFail(request, response, "info.nologin", null);
            return;
        }
                
        UserInfo userinfo = ms.userinfo;
        if ( userinfo == null )
        {
            AjaxUtil.ajaxFail(request, response, "info.nologin", null);
            return;
        }

        String mbid = request.getParameter("mbid");
        // mbid and delid pass through Util.formatRequest with the server OS and
        // SysConts.New_InCharSet before use.
        mbid = Util.formatRequest(mbid, MailMain.s_os, SysConts.New_InCharSet);
        if ( mbid == null )
        {
            mbid = "0";
        }
        else
        {
            mbid = mbid.trim();
            if ( mbid.equals("") )
            {
                mbid = "0";
            }
        }
        
        String mbtype = request.getParameter("mbtype");
        if ( mbtype == null )
        {
            mbtype = "new";
        }
        else
        {
            mbtype = mbtype.trim();
            if ( mbtype.equals("") )
            {
                mbtype = "noname";
            }
        }
        
        String[] str_values = new String[]{};
        String delid=request.getParameter("delid");
        delid = Util.formatRequest(delid, MailMain.s_os, SysConts.New_InCharSet);
        if ( delid.equals("") == true )
        {
            str_values=request.getParameterValues("msgid");
        }
        else
        {
            str_values = new String[1];
            str_values[0] = new String(delid);
        }

        // The blacklist owner and the mailbox are the session's own domain and uid. The request
        // cannot name another account.
        MessageAdmin.rejectMsg( userinfo.domain, userinfo.getUid(), ms,mbid,mbtype,str_values);
        JSONObject rootObj = new JSONObject();
        try
        {
            rootObj.put("success", true);
            rootObj.put("ret_code", 0);
        }
        catch (Exception e)
        {
            AjaxUtil.ajaxFail(request, response, "", null);
        }
        response.getWriter().write(rootObj.toString());
    }
    
    public static void rejectMsg_search(HttpServletRequest request,HttpServletResponse response) throws ServletException, IOException
    {
        MailSession ms = WebUtil.getms(request, response);
        if ( ms == null )
        {
            AjaxUtil.ajaxFail(request, response, "info.nologin", null);
            return;
        }
                
        UserInfo userinfo = ms.userinfo;
        if ( userinfo == null )
        {
            AjaxUtil.ajaxFail(request, response, "info.nologin", null);
            return;
        }

        String mbid = WebUtil.getParameter(request, true,"mbid");
        if ( mbid == null )
        {
            mbid = "0";
        }
        else
        {
            mbid = mbid.trim();
            if ( mbid.equals("") )
            {
                mbid = "0";
            }
        }
        
        String[] str_values = new String[]{};
        str_values=WebUtil.getParameters(request, true,"msgid");
        if (str_values == null || str_values.length <= 0) {
            JSONObject rootObj = new JSONObject();
            try {
                rootObj.put("success", true);
                rootObj.put("ret_code", 0);
            } catch (Exception e) {
                AjaxUtil.ajaxFail(request, response, "", null);
            }
            response.getWriter().write(rootObj.toString());
            return;
        }
        for ( int i = 0; i < str_values.length; i++ ) {
            // Only the first two parts of the split are used. A value such as "a@@b@@c" acts on
            // folder "a" and id "b".
            String[] mailArr = str_values[i].split("@@");
            if (mailArr == null || mailArr.length < 2) {
                continue;
            }
            String mbtype = mailArr[0];
            String [] tmpArr = new String[1];
            tmpArr[0] = mailArr[1];
            MessageAdmin.rejectMsg( userinfo.domain, userinfo.getUid(), ms,mbid,mbtype,tmpArr);
        }
        JSONObject rootObj = new JSONObject();
        try
        {
            rootObj.put("success", true);
            rootObj.put("ret_code", 0);
        }
        catch (Exception e)
        {
            AjaxUtil.ajaxFail(request, response, "", null);
        }
        response.getWriter().write(rootObj.toString());
    }

    
    /**
     * Moves with bMoveSpam true, so a move into "spam" also reports the messages.
     */
    public static void moveMsg(String strDomain,String strUserName, MailSession ms ,String mbid, 
            String org_mbtype,String new_mbtype, String[] msgnums)
    {
        moveMsg( strDomain,strUserName, ms,mbid,org_mbtype,new_mbtype,msgnums,true);
    }
    
    /**
     * Moves message files between two Maildir folders of one account, then updates the index. A
     * move into "spam" with bMoveSpam set, or any move into "virus", also reports the messages.
     * Both folders are always resolved under Maildir. Box folders are handled by moveMsg_2users.
     */
    public static void moveMsg(String strDomain,String strUserName, MailSession ms ,String mbid, 
            String org_mbtype,String new_mbtype, String[] msgnums,boolean bMoveSpam)
    {
        if ( new_mbtype == null ) return;
        // Moving into the same folder only logs the refusal. No files or index entries change.
        if (org_mbtype.equals(new_mbtype) == true)
        {
            if (ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE)
            {
                MailMain.s_log.log(ms.session_id,2,10677,strUserName+"@"+strDomain+" 从文件夹("+org_mbtype+") 移动邮件到新文件夹("+new_mbtype+") 失败，因为新旧文件夹同名,邮件编号("+Util.strsToStr(msgnums)+")");
            }
            else
            {
                MailMain.s_log.log(ms.session_id,2,10677,strUserName+"@"+strDomain+" fail to mail from folder("+org_mbtype+") to new folder("+new_mbtype+") ,because the new is the same with the old,mails("+Util.strsToStr(msgnums)+")");
            }
            
            return;
        }
        new_mbtype = new_mbtype.trim();
        if ( new_mbtype.equals("") ) return;
        if ( msgnums == null ) return;
        String orgPath  = null;
        String newPath = null;
        // Folder names that Util.dirSafe rejects stop the move before any path is built. Message
        // ids are checked one by one inside the loop.
        if ( Util.dirSafe(org_mbtype) == false || Util.dirSafe(new_mbtype) == false ) return;

        String userPath = UserAccount.getSuitUserPath(strUserName,strDomain);
        if ( userPath == null ) return;
        
        orgPath = userPath + SysConts.FILE_SEPARATOR
            + "Maildir" + SysConts.FILE_SEPARATOR + org_mbtype + SysConts.FILE_SEPARATOR; 
        newPath = userPath + SysConts.FILE_SEPARATOR
            + "Maildir" + SysConts.FILE_SEPARATOR + new_mbtype + SysConts.FILE_SEPARATOR;
        String orgFile = "";
        String newFile = "";
        try
        {
            RandomAccessFile fis = null;
            RandomAccessFile fos = null;
            int i = 0;
            String str_num = "";
            File tempFile = null;
            byte[] bsTemp = new byte[512];
            
            
            // The move is logged before the files are touched, in the language chosen by
            // ServerConf.i_LOG_LANGUAGE. With b_SYS_LOG_USERACTION it is also written to the
            // user's action log.
            if (ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE)
            {
                MailMain.s_log.log(ms.session_id,2,10603,strUserName+"@"+strDomain+" 从文件夹("+org_mbtype+") 移动邮件到新文件夹("+new_mbtype+") "
                        + ",邮件编号("+Util.strsToStr(msgnums)+")");
            }
            else
            {
                MailMain.s_log.log(ms.session_id,2,10603,strUserName+"@"+strDomain+" move mail from folder("+org_mbtype+") to new folder("+new_mbtype+") "
                        + ",mails("+Util.strsToStr(msgnums)+")");
            }
            if ( ServerConf.b_SYS_LOG_USERACTION == true )
            {
                if (ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE)
                {
                    UserLog.log(strUserName,strDomain,strUserName+"@"+strDomain+" 从文件夹("+org_mbtype+") 移动邮件到新文件夹("+new_mbtype+") "
                            + ",邮件编号("+Util.strsToStr(msgnums)+")");
                }
                else
                {
                    UserLog.log(strUserName,strDomain,strUserName+"@"+strDomain+" move mail from folder("+org_mbtype+") to new folder("+new_mbtype+") "
                            + ",mails("+Util.strsToStr(msgnums)+")");
                }
            }
            
            for ( int j = 0; j < msgnums.length; j++)
            {
            	try
                {
                    str_num =  msgnums[j];
                    // Each id passes through Util.formatRequest and then Util.dirSafe. An id that
                    // fails is skipped without affecting the others.
                    str_num = Util.formatRequest(str_num, MailMain.s_os, SysConts.New_InCharSet);
                    if ( Util.dirSafe(str_num) == false ) continue;
                    orgFile = orgPath + str_num;
                    newFile = newPath  + str_num;

    		        // Streams the message into the target folder under the same file name. A
    		        // failure on one message is printed and the loop continues with the next.
    		        fis = new RandomAccessFile( orgFile,"r" );
    		        fos = new RandomAccessFile( newFile,"rw" );
    		        int iFlag = 0,iSize=0;
    		        // The first byte of a Maildir message file is its flag, the byte setMailFlag
    		        // writes, so the copy keeps read or unread state unchanged.
    		        iFlag = fis.read();
		            fos.write(iFlag);
		            // The old int is read only to move past it in the source. The int written in
		            // its place uses the same byte order from ServerConf.getOSEngian.
		            iSize = Util.ReadOSInt(fis,ServerConf.getOSEngian());
		            // the stored message id is replaced by a fresh one
		            iSize=ms.userinfo.GetNextMSGID(0);
		            Util.WriteOSInt(fos, ServerConf.getOSEngian() , iSize);
                    // The rest of the file, headers and body, is copied unchanged in 512-byte
                    // chunks.
                    while ( (i = fis.read(bsTemp)) != -1 )
                    {
                        fos.write(bsTemp,0,i);
                    }
                    
                    fis.close();
                    fos.close();
                    // The source is deleted only after both files are closed, so a copy
                    // interrupted by an exception leaves the original in place.
                    tempFile = new File(orgFile);
                    tempFile.delete();
                }
                catch(Exception e3)
                {
                    e3.printStackTrace();
                }
            }
            UserInfo userinfo = UserInfo.getSimpleUserInfo(strUserName,strDomain);
            // The index is moved once for the whole id array after all files are handled, using a
            // simple UserInfo for the account.
            IndexUtil.moveMail(userinfo, org_mbtype, new_mbtype, msgnums,MailIndex.MailType_NORMAL,true,true);
            // A spam move reports with onlyReport true and folder "spam", because the files now
            // live there and must not be moved again. A virus move always reports, whatever
            // bMoveSpam is.
            if (new_mbtype.equals("spam") == true &&  bMoveSpam == true)
            {
            	reportSpam( ms,strDomain,strUserName,"spam",msgnums,true);
            }
            else if (new_mbtype.equals("virus") == true )
            {
                reportVirus( strDomain, strUserName,"virus",msgnums);
            }
       }
       catch(Exception ee)
       {
           ee.printStackTrace();
       }
        
    }
    
    /**
     * Moves messages from one account's folder to another account's folder, with box folders
     * resolved directly under each user path. The same header rewrite and chunked copy as moveMsg
     * are used. It writes no user-action log and triggers no spam or virus reports.
     */
    public static void moveMsg_2users(String strDomain_from,String strUserName_from,
    		String strDomain_to,String strUserName_to, MailSession ms ,String mbid, 
            String org_mbtype,String new_mbtype, String[] msgnums,boolean bMoveSpam)
    {
        if ( new_mbtype == null ) return;
        new_mbtype = new_mbtype.trim();
        if ( new_mbtype.equals("") ) return;
        if ( msgnums == null ) return;
        String orgPath  = null;
        String userPath = UserAccount.getSuitUserPath(strUserName_from,strDomain_from);
        if ( userPath == null ) return;
        // Each side picks its own layout. For example, a box source with a Maildir target reads
        // <from>/<box>/<id> and writes <to>/Maildir/<folder>/<id>.
        if (Folder.beBox(org_mbtype) )
        {
            orgPath = userPath + SysConts.FILE_SEPARATOR
                + org_mbtype + SysConts.FILE_SEPARATOR; 
        }
        else
        {
            orgPath = userPath + SysConts.FILE_SEPARATOR
            + "Maildir" + SysConts.FILE_SEPARATOR + org_mbtype + SysConts.FILE_SEPARATOR; 
        }
        String newPath = null;
        String userPath_to = UserAccount.getSuitUserPath(strUserName_to,strDomain_to);
        if ( userPath_to == null ) return;
        if (Folder.beBox(new_mbtype) )
        {
            newPath = userPath_to + SysConts.FILE_SEPARATOR
                + new_mbtype + SysConts.FILE_SEPARATOR;
        }
        else
        {
            newPath = userPath_to + SysConts.FILE_SEPARATOR
                + "Maildir" + SysConts.FILE_SEPARATOR + new_mbtype + SysConts.FILE_SEPARATOR;
        }
        String orgFile = "";
        String newFile = "";
        try
        {
            RandomAccessFile fis = null;
            RandomAccessFile fos = null;
            int i = 0;
            String str_num = "";
            File tempFile = null;
            byte[] bsTemp = new byte[512];
            
            
            if (ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE)
            {
                MailMain.s_log.log(ms.session_id,2,10630,"从文件夹("+org_mbtype+" "+strUserName_from+"@"+strDomain_from+") 移动邮件到新文件夹("+new_mbtype+" "+strUserName_to + "@" + strDomain_to+") "
                        + ",邮件编号("+Util.strsToStr(msgnums)+")");
            }
            else
            {
                MailMain.s_log.log(ms.session_id,2,10630," move mail from folder("+org_mbtype+" "+strUserName_from+"@"+strDomain_from+") to new folder("+new_mbtype+" "+strUserName_to + "@" + strDomain_to+") "
                        + ",mails("+Util.strsToStr(msgnums)+")");
            }
           
            for ( int j = 0; j < msgnums.length; j++)
            {
            	try
                {
                    str_num =  msgnums[j];
                    str_num = Util.formatRequest(str_num, MailMain.s_os, SysConts.New_InCharSet);
                
                    orgFile = orgPath + str_num;
                    newFile = newPath  + str_num;
    
    		        fis = new RandomAccessFile( orgFile,"r" );
    		        fos = new RandomAccessFile( newFile,"rw" );
    		        
    		        int iFlag = 0,iSize=0;
    		        iFlag = fis.read();
		            fos.write(iFlag);
		            iSize = Util.ReadOSInt(fis,ServerConf.getOSEngian());
		            // the stored message id is replaced by a fresh one
		            iSize=ms.userinfo.GetNextMSGID(0);
		            Util.WriteOSInt(fos, ServerConf.getOSEngian() , iSize);
		            
                    while ( (i = fis.read(bsTemp)) != -1 )
                    {
                        fos.write(bsTemp,0,i);
                    }
                    
                    
                    fis.close();
                    fos.close();
                    tempFile = new File(orgFile);
                    tempFile.delete();
                }
                catch(Exception e3)
                {
                    e3.printStackTrace();
                }
            }
            // The index update is issued for the receiving account's UserInfo with the same id
            // array.
            UserInfo userinfo = UserInfo.getSimpleUserInfo(strUserName_to,strDomain_to);
            IndexUtil.moveMail(userinfo, org_mbtype, new_mbtype, msgnums,MailIndex.MailType_NORMAL,true,true);
       }
       catch(Exception ee)
       {
           ee.printStackTrace();
       }
       
    }
    
    /**
     * Writes the flag byte bFlag at offset 0 of each message file in Maildir/mbtype while holding
     * a file lock. For FLAG_READ or FLAG_UNREAD it then updates the index and the cache. Any other
     * flag value changes only the file byte.
     */
    public static void setMailFlag(MailSession ms,
            String mbid, String mbtype, String[] msgids,byte bFlag)
    {
        
        if ( msgids == null ) return;
        if ( msgids.length == 0 ) return;
        
        String userPath = UserAccount.getSuitUserPath(ms.userinfo.getUid(),
                ms.userinfo.domain);
        if ( userPath == null ) return;
        byte[] bs = null;
        String strMailFolderPath = "";
        RandomAccessFile rfMsg = null;
        FileLock fl = null;
        FileChannel fc = null;
        
        for ( int j = 0; j < msgids.length; j++)
        {
            // Ids or folder names that Util.dirSafe rejects are skipped per message.
            if ( Util.dirSafe(mbtype) == false || Util.dirSafe(msgids[j]) == false ) continue;
            strMailFolderPath = userPath + SysConts.FILE_SEPARATOR
                    + "Maildir"+ SysConts.FILE_SEPARATOR + mbtype+ SysConts.FILE_SEPARATOR + msgids[j];
            try
            {
	            // The file opens at position 0, so the single byte written below replaces the
	            // leading flag byte.
	            rfMsg = new RandomAccessFile( strMailFolderPath, "rw");
			    fc = null;
			    fl = null;
				try
				{
		            fc = rfMsg.getChannel();
					fl = null;
					// Lock retry budget: after the first failed attempt it sleeps 2 s and retries.
					// Once i exceeds 5 it gives up. That is 7 attempts and about 12 s of waiting
					// in total.
					int iTry = 5;
		            int i = 0;
					while ( (fl = Util.getFileLock(fc)) == null)
					{
						if (i > iTry )
						{
					        Util.closeFileChannel(fc);
				            rfMsg.close();
							// Giving up on one locked file returns from the whole method. Later
							// messages keep their flags and the index and cache updates below are
							// skipped.
							return;
						}
						i++;
						Thread.sleep(2000);
					}
		            bs = new byte[1];
		            bs[0] =  bFlag;
		            rfMsg.write( bs );                
				}
				catch(Exception e)
				{
					
				}
                // Lock, channel and file are released after the write, whether or not the inner
                // block threw.
                Util.releaseFileLock(fl);
                Util.closeFileChannel(fc);
                rfMsg.close();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        // The index and cache are updated for the whole id array once the file loop ends,
        // including ids skipped above.
        if (bFlag == Message.FLAG_READ)
        {
            IndexUtil.setReadMail(ms.userinfo, mbtype,msgids,0);
            for ( int j =0; j < msgids.length; j++)
            {
                MailIndex.setRead_CacheMailItem(ms.userinfo.getUid()+"@"+ms.userinfo.domain, mbtype,msgids[j]);
            }
        }
        else if (bFlag == Message.FLAG_UNREAD)
        {
            IndexUtil.setUnreadMail(ms.userinfo, mbtype,msgids,0);
            for ( int j =0; j < msgids.length; j++)
            {
                MailIndex.setUnread_CacheMailItem(ms.userinfo.getUid()+"@"+ms.userinfo.domain, mbtype,msgids[j]);
            }
        }
        
               
        return;
    }
    
    /**
     * Ajax flag change. msgids is ';'-separated, and flag "FLAG_READ" marks read while any other
     * value marks unread. success turns false only when an exception escapes, for example when a
     * required parameter is missing. The session is marked as having changed messages.
     */
    public static void setMailItemStatus(HttpServletRequest request,HttpServletResponse response) throws ServletException, IOException
    {
        MailSession ms = WebUtil.getms(request, response);
        if ( ms == null )
        {
            AjaxUtil.ajaxFail(request, response, "info.nologin", null);
            return;
        }        
        String msgids = WebUtil.getParameter(request, true,"msgids");
        String mbid = WebUtil.getParameter(request, true,"mbid");
        String mbtype = WebUtil.getParameter(request, true,"mbtype");
        String flag = WebUtil.getParameter(request, true,"flag");
        
        boolean success = true;
        try {
            // A non-null flag other than "FLAG_READ", such as "FLAG_UNREAD" or "x", selects
            // FLAG_UNREAD.
            byte bFlag = flag.equals("FLAG_READ") ? Message.FLAG_READ : Message.FLAG_UNREAD;
            String[] msgidArray = msgids.split(";");
            setMailFlag(ms, mbid, mbtype, msgidArray, bFlag);
        } catch (Exception e) {
            success = false;
        }
        JSONObject jsonRet = new JSONObject();
        try {
            jsonRet.put("success", success);
            jsonRet.put("ret_code", 0);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Set even when the update failed, so the client refreshes its lists either way.
        ms.setMsgsChange(true);
        response.getWriter().write(jsonRet.toString());
    }
    
    /**
     * Flag change for search results, where each msgid value is "<folder>@@<id>". setMailFlag runs
     * once per pair with that folder.
     */
    public static void setMailItemStatus_search(HttpServletRequest request,HttpServletResponse response) throws ServletException, IOException
    {
        MailSession ms = WebUtil.getms(request, response);
        if ( ms == null )
        {
            AjaxUtil.ajaxFail(request, response, "info.nologin", null);
            return;
        }        
        String [] msgids = WebUtil.getParameters(request, true,"msgid");
        String mbid = WebUtil.getParameter(request, true,"mbid");
        String mbtype = "";
        String flag = WebUtil.getParameter(request, true,"flag");
        
        boolean success = true;
        try {
            byte bFlag = flag.equals("FLAG_READ") ? Message.FLAG_READ : Message.FLAG_UNREAD;
            if ( msgids != null && msgids.length > 0  ) {
                for ( int i = 0; i < msgids.length; i++) {
                    String [] mailArr = msgids[i].split("@@");
                    if ( mailArr == null || mailArr.length < 2 )
                    {
                        continue;
                    }
                    mbtype = mailArr[0];
                    String [] tmpArr = new String[1];
                    tmpArr[0] = mailArr[1];
                    setMailFlag(ms, mbid, mbtype, tmpArr, bFlag);                    
                }
            }
        } catch (Exception e) {
            success = false;
        }
        JSONObject jsonRet = new JSONObject();
        try {
            jsonRet.put("success", success);
            jsonRet.put("ret_code", 0);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        ms.setMsgsChange(true);
        response.getWriter().write(jsonRet.toString());
    }
    
    public static void deleteMsg(String strDomain,String strUserName, MailSession ms ,String mbid, String mbtype,String[] msgnums)
    {
        deleteMsg( strDomain,strUserName, ms ,mbid, mbtype,msgnums,true);
    }
    
    public  void deleteMsg_obj(String strDomain,String strUserName, MailSession ms ,String mbid, String mbtype,String[] msgnums,boolean bTrace)
    {
        deleteMsg( strDomain,strUserName, ms ,mbid, mbtype,msgnums,bTrace);    	
    }
    
    /**
     * Deletes message files from the given folder, removes their cache entries and index entries,
     * and adjusts the quota record. The quota is adjusted only for Maildir folders and only when
     * the store is not DaldaZo. A null, empty or dirSafe-rejected folder, a null id list or a
     * missing user path returns without action.
     */
    public static void deleteMsg(String strDomain,String strUserName, MailSession ms ,String mbid, String mbtype,String[] msgnums,boolean bTrace)
    {
        if ( mbtype == null ) return;
        if ( msgnums == null ) return;
        if ( mbtype.equals("") ) return;        
        if ( Util.dirSafe(mbtype) == false ) return;
        String msgPath = null;
        boolean bSomeTime = false;
        boolean bApprove = false;
        String userPath = UserAccount.getSuitUserPath(strUserName,strDomain);
        if ( userPath == null ) return;
        // Same layout as the readers: box folders and the sometime and approve boxes sit directly
        // under the user path, and any other folder under Maildir.
        if (Folder.beBox(mbtype) )
        {
            msgPath = userPath + SysConts.FILE_SEPARATOR
                    + mbtype + SysConts.FILE_SEPARATOR;
        }
        else if (mbtype.equals(Folder.SOMETIME_BOX) )
        {
            msgPath = userPath + SysConts.FILE_SEPARATOR
                + Folder.SOMETIME_BOX + SysConts.FILE_SEPARATOR;
            bSomeTime = true;
        }
        else if (mbtype.equals(Folder.APPROVE_BOX) )
        {
            msgPath = userPath + SysConts.FILE_SEPARATOR
            + Folder.APPROVE_BOX + SysConts.FILE_SEPARATOR;
            bApprove = true;
        }
        else
        {
            msgPath = userPath + SysConts.FILE_SEPARATOR
                    + "Maildir" + SysConts.FILE_SEPARATOR + mbtype + SysConts.FILE_SEPARATOR;        
        }
        String msgFile = "";
        
            
        int iSize = 0;
        int iNum = 0;
        
        try
        {
            String str_num = "";
            File tempFile = null;
            String userAccount = strUserName+"@"+strDomain;
            
            if (ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE)
            {
                MailMain.s_log.log(ms.session_id,2,10601,userAccount+" 删除邮件 ("+Util.strsToStr(msgnums)+")");
            }
            else
            {
                MailMain.s_log.log(ms.session_id,2,10601,userAccount+" delete mail ("+Util.strsToStr(msgnums)+")");
            }
            if ( ServerConf.b_SYS_LOG_USERACTION == true )
            {
                if (ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE)
                {
                    UserLog.log(strUserName,strDomain,userAccount+"删除邮件 ("+Util.strsToStr(msgnums)+")");
                }
                else
                {
                    UserLog.log(strUserName,strDomain,userAccount+" delete mail ("+Util.strsToStr(msgnums)+")");
                }
            }
            for ( int j = 0; j < msgnums.length; j++)
            {
                try
                {
                    str_num =  msgnums[j];
                    str_num = Util.formatRequest(str_num, MailMain.s_os, SysConts.New_InCharSet);
                    // Ids that Util.dirSafe rejects after formatRequest are skipped without
                    // stopping the rest.
                    if ( Util.dirSafe(str_num) == false ) continue;
                    msgFile = msgPath + str_num;
                    tempFile = new File(msgFile);
                    // The size is read before the delete, while the file still exists. Deleting
                    // files of 3,000 and 5,000 bytes leaves iSize at -8000 and iNum at -2.
                    iSize = (int) (iSize - tempFile.length());
                    iNum = iNum - 1 ;
                    if (Folder.beBox(mbtype) == false && bSomeTime == false && bApprove == false)
                    {
                        try
                        {
                            // no mail trace is written on delete
                            boolean bMailTrace = ServerConf.b_SYS_ENABLE_MAIL_TRACE;
                        }
                        catch(Exception e)
                        {
                            
                        }
                    }
                    
                    tempFile.delete();
                    // The cache entry is removed even if the file delete returned false, so a
                    // later listing rereads the index.
                    MailIndex.delete_CacheMailItem(userAccount,mbtype,str_num);
                }
                catch(Exception e3)
                {
                    e3.printStackTrace();
                }
            }
            
            UserInfo userinfo = UserInfo.getSimpleUserInfo(strUserName,strDomain);
            try
            {
                // All requested ids go to the index delete at once, including ones skipped by the
                // checks above. Index failures are ignored.
                IndexUtil.delMail(userinfo, mbtype, msgnums,MailIndex.MailType_NORMAL,true);
            }
            catch(Exception e)
            {
                
            }
            // The quota is changed only for Maildir folders and only when the store is not
            // DaldaZo. Box, sometime and approve folders leave WriteUserSpace_mod untouched.
            if (Folder.beBox(mbtype) == false )
            {
            	if ( bSomeTime  == false && bApprove == false)
            	{
            	    if ( IndexGVars.mailIndexStore instanceof MailIndexStoreInterfaceImpl_DaldaZo )
                    {
            	        
                    }
                    else
                    {
            	        ms.userinfo.WriteUserSpace_mod(iSize,iNum);
                    }
            	}           	
            }

       }
       catch(Exception ee)
       {
           ee.printStackTrace();
       }
    }
    
    public static void deleteMsg_Folder(String strDomain,String strUserName, UserInfo userinfo , String mbid, String mbtype)
    {
    	deleteMsg_Folder( strDomain,strUserName, userinfo , mbid, mbtype ,-1L);
    }
    public static void deleteMsg_Folder(String strDomain,String strUserName, UserInfo userinfo , String mbid, String mbtype , String sessionid)
    {
    	deleteMsg_Folder( strDomain,strUserName, userinfo , mbid, mbtype ,-1L,sessionid );
    }
    public static void deleteMsg_Folder(String strDomain,String strUserName, UserInfo userinfo , String mbid, String mbtype, long lLastmoditime )
    {
    	deleteMsg_Folder( strDomain,strUserName, userinfo , mbid, mbtype ,lLastmoditime,"0" );
    }
    /**
     * Deletes every file in a folder, or with lLastmoditime > 0 only files older than that many
     * milliseconds. Index and cache entries go with them, the action is logged, and the quota is
     * adjusted except for box folders or a DaldaZo store. With no age limit and a DaldaZo store,
     * the store deletes the whole folder through delfoldermsg. userinfo must be non-null.
     */
    public static void deleteMsg_Folder(String strDomain,String strUserName, UserInfo userinfo , String mbid, String mbtype, long lLastmoditime ,String sessionid)
    {
        if ( mbtype == null ) return;
        if ( mbtype.equals("") ) return;        
        if ( Util.dirSafe(mbtype) == false ) return;
        String msgPath = null;
        String userPath = UserAccount.getSuitUserPath(strUserName,strDomain);
        if ( userPath == null ) return;
        if (Folder.beBox(mbtype) )
        {
            msgPath = userPath + SysConts.FILE_SEPARATOR
                    + mbtype + SysConts.FILE_SEPARATOR;
        }
        else
        {
            msgPath = userPath + SysConts.FILE_SEPARATOR
                    + "Maildir" + SysConts.FILE_SEPARATOR + mbtype + SysConts.FILE_SEPARATOR;        
        }
        File fFolder = new File(msgPath);
        if ( fFolder.exists() == false ) return;
        if ( fFolder.isDirectory() == false ) return;
        // Message ids are taken straight from the directory listing, so every file present becomes
        // a candidate, whatever its name.
        File[] fl = fFolder.listFiles();
        String[] msgnums = new String[fl.length];
        for ( int k = 0; k < fl.length; k++)
        {
        	msgnums[k] = fl[k].getName();
        }
        String msgFile = "";
       
        int iSize = 0;
        int iNum = 0;
        
        try
        {
            String str_num = "";
            File tempFile = null;
            String userAccount = strUserName+"@"+strDomain;
            
            
            
            long lCur = System.currentTimeMillis();
            long lTemp = 0L;
            boolean bDelete=true;
            
            ArrayList alDelete = new ArrayList();
            for ( int j = 0; j < msgnums.length; j++)
            {
                try
                {
                    str_num =  msgnums[j];
                    msgFile = msgPath + str_num;
                    tempFile = new File(msgFile);
                    bDelete = true;
                    // A non-positive limit, such as the -1L from the shorter overloads, deletes
                    // every file. A positive limit keeps files modified within that window.
                    if ( lLastmoditime > 0)
                    {
	                    lTemp =	lCur -tempFile.lastModified();
	                    // With a limit of 7,200,000 ms (2 h), a file last modified 3 h ago gives
	                    // lTemp 10,800,000, which exceeds the limit, so it is deleted. A file from
	                    // 1 h ago gives 3,600,000 and is kept.
	                    if ( lTemp > lLastmoditime)
	                    {
	                    	bDelete = true;
	                    }
	                    else
	                    {
	                    	bDelete = false;
	                    }
                    }
                    if ( bDelete == true )
                    {
	                    // Size and count are taken before the delete and accumulate as negative
	                    // deltas for WriteUserSpace_mod.
	                    iSize = (int) (iSize - tempFile.length());
	                    iNum = iNum - 1 ;
	                    tempFile.delete();
	                
	                    alDelete.add(str_num);
	                    MailIndex.delete_CacheMailItem(userAccount,mbtype,str_num);
                    }
                }
                catch(Exception e3)
                {
                    e3.printStackTrace();
                }
            }
            // Age-limited runs always update the index with exactly the deleted ids, for DaldaZo
            // and other stores alike. The DaldaZo folder-wide call is used only when no limit was
            // given.
            if ( lLastmoditime > 0)
            {
                int iDeleteSize = alDelete.size();
                if (iDeleteSize > 0 )
                {
                	String[] strDeleteMsgs = new String[alDelete.size()];
                	for ( int u = 0; u < iDeleteSize; u++ )
                	{
                		strDeleteMsgs[u] = (String)alDelete.get(u);
                	}
                	
                	
	                try
	                {
	                	IndexUtil.delMail(userinfo, mbtype,strDeleteMsgs,MailIndex.MailType_NORMAL,true);
	                    
	                }
	                catch(Exception e)
	                {
	                	e.printStackTrace();
	                }
	                
	                StringBuffer sbMsgs = Util.strsToStringBuffer(strDeleteMsgs);
	                // Converts the limit to whole hours for the log text. 7,200,000 ms gives 2,
	                // and 5,400,000 ms also gives 1 after integer division.
	                long lHours = lLastmoditime/3600000;
	                if (ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE)
	                {
		                MailMain.s_log.log(sessionid,2,10602,new StringBuffer(userAccount+" 删除文件夹("+mbtype+")里的邮件， 邮件最后更新时间("+lHours+"小时前),邮件列表：").append(sbMsgs).toString());
	                }
	                else
	                {
		                MailMain.s_log.log(sessionid,2,10602,new StringBuffer(userAccount+" delete mail by folder("+mbtype+") lastmoditime(before "+lHours+" hours),msgs list:").append(sbMsgs).toString());
	                }
	                if ( ServerConf.b_SYS_LOG_USERACTION == true )
				    {
				        if (ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE)
				        {
				            UserLog.log(strUserName,strDomain,new StringBuffer(userAccount+" 删除邮件 (").append(sbMsgs).append(" 小时前) 上一次修改时间("+lHours+")").toString());
				        }
				        else
				        {
				            UserLog.log(strUserName,strDomain,new StringBuffer(userAccount+" delete mail (").append(sbMsgs).append(") lastmoditime(before "+lHours+" hours)").toString());
	                    }
				    }
            	}
            }
            else if(IndexGVars.mailIndexStore instanceof MailIndexStoreInterfaceImpl_DaldaZo)
            {
            	// With no age limit, a DaldaZo store clears the folder's entries through
            	// delfoldermsg in one call instead of receiving the list of deleted ids.
            	DaldaZoUtil.delfoldermsg(userinfo.getUid(),userinfo.domain,mbtype);
            	
            	Date dddd = new Date(316224000000L);
            	dddd.toLocaleString();
            	
                if (ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE)
                {
	                MailMain.s_log.log(sessionid,2,10602,new StringBuffer(userAccount+" 删除文件夹("+mbtype+")里的邮件").toString());
                }
                else
                {
	                MailMain.s_log.log(sessionid,2,10602,new StringBuffer(userAccount+" delete mail by folder("+mbtype+")").toString());
	            }
                
	            if ( ServerConf.b_SYS_LOG_USERACTION == true )
			    {
			        if (ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE)
			        {
			            UserLog.log(strUserName,strDomain,new StringBuffer(userAccount+" 删除文件夹 (").append(mbtype).append(")里的邮件").toString());
			        }
			        else
			        {
			            UserLog.log(strUserName,strDomain,new StringBuffer(userAccount+" delete folder (").append(mbtype).append(")").toString());
	                }
			    }
            	
            }
            else
            {
            	// Other stores receive the exact list of files deleted above. An empty folder
            	// produces no index call and no log line.
            	int iDeleteSize = alDelete.size();
                if (iDeleteSize > 0 )
                {
                	String[] strDeleteMsgs = new String[alDelete.size()];
                	for ( int u = 0; u < iDeleteSize; u++ )
                	{
                		strDeleteMsgs[u] = (String)alDelete.get(u);
                	}
                	
                	
	                try
	                {
	                	IndexUtil.delMail(userinfo, mbtype,strDeleteMsgs,MailIndex.MailType_NORMAL,true);
	                    
	                }
	                catch(Exception e)
	                {    
                        e.printStackTrace();
	                }
	                
	                StringBuffer sbMsgs = Util.strsToStringBuffer(strDeleteMsgs);
	                if (ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE)
	                {
	                    MailMain.s_log.log(sessionid,2,10607,new StringBuffer(userAccount+" 删除文件夹("+mbtype+")里的邮件,邮件列表：").append(sbMsgs).toString());
                    }
                    else
                    {
                        MailMain.s_log.log(sessionid,2,10607,new StringBuffer(userAccount+" delete mail by folder("+mbtype+"),msgs list:").append(sbMsgs).toString());
                    }
                    if ( ServerConf.b_SYS_LOG_USERACTION == true )
				    {
				        if (ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE)
				        {
				            UserLog.log(strUserName,strDomain,new StringBuffer(userAccount+" 删除邮件 (").append(sbMsgs).append(")").toString());
				        }
				        else
				        {
				            UserLog.log(strUserName,strDomain,new StringBuffer(userAccount+" delete mail (").append(sbMsgs).toString());
                        }
				    }
	               
            	}
            }
            
            // The quota changes only for non-box folders and non-DaldaZo stores, with the deltas
            // gathered in the loop.
            if (Folder.beBox(mbtype) == false  && (!(IndexGVars.mailIndexStore instanceof MailIndexStoreInterfaceImpl_DaldaZo)) )
            {
                userinfo.WriteUserSpace_mod(iSize,iNum);
            }

       }
       catch(Exception ee)
       {
           ee.printStackTrace();
       }
    }
    
    /**
     * Plain-text existence check. It answers "ok" when ShowMsg.isEmailExist finds the message for
     * the given username, domain, folder and id, otherwise "fail". A missing or empty mbtype means
     * "new", and other missing parameters become "".
     */
    public static void testMailExist_Ajax(HttpServletRequest request,HttpServletResponse response) throws ServletException, IOException {
        String mbtype = request.getParameter("mbtype");
        if (mbtype == null) {
            mbtype = "";
        }
        if (mbtype.equals("")) {
            mbtype = "new";
        }
        String username = request.getParameter("username");
        if (username == null) {
            username = "";
        }
        String domain = request.getParameter("domain");
        if (domain == null) {
            domain = "";
        }
        String msgid = request.getParameter("msgid");
        if (msgid == null) {
            msgid = "";
        }
        boolean bRet = ShowMsg.isEmailExist(username,domain,mbtype,msgid);
        response.setContentType("text/plain;charset=UTF-8");
        if (bRet) {            
            response.getOutputStream().write("ok".getBytes());
        } else {
            response.getOutputStream().write("fail".getBytes());
        }
    }
    
    public static void getNewMsgs_Ajax(HttpServletRequest request,HttpServletResponse response) throws ServletException, IOException
    {
        getNewMsgs_Ajax( request, response,true);
    }    
    /**
     * Returns new, total and read counts of one folder as JSON. With bUseMS the logged-in session
     * is used. Otherwise a simple session is made from the username and domain parameters and
     * logged out again after the folder list is read. A missing or empty mbtype means "new".
     */
    public static void getNewMsgs_Ajax(HttpServletRequest request,HttpServletResponse response,boolean bUseMS) throws ServletException, IOException
    {
        MailSession ms = null;
        if (bUseMS == true)
        {
            ms = WebUtil.getms(request, response);
        }
        else
        {
            String username = request.getParameter("username");
            String domain = request.getParameter("domain");
            // Without a session a simple one is built from the request's own domain and username
            // parameters. If that fails, the reply is "info.nologin".
            ms = MailSession.makeSimpleSession(domain,username);
        }
        
        if ( ms == null )
        {
            AjaxUtil.ajaxFail(request, response, "info.nologin", null);
            return;
        }
        
        String mbtype = request.getParameter("mbtype");
        if (mbtype == null)
        {
            mbtype = "";
        }
        if (mbtype.equals(""))
        {
            mbtype = "new";
        }
        
        try{Thread.sleep(500);}catch(Exception e){}
        
        // iFlag 1 fills the counts, and bNotCheckIndex2Files true is passed on to
        // MailIndex.getMailIndex.
        ArrayList hsFolders = getFolderListSimple(ms,1,true);
        // The temporary session is released as soon as the list is built. The counts are already
        // copied into Folder objects.
        if (bUseMS == false)
        {
            MailMain.s_sessionadmin.logout(ms.session_id);
            ms.logOut( false);
        }
        
        
        Folder tempFolder = null;
        // The folder is found by its directory name, so mbtype must match exactly, such as "new"
        // or "spam".
        tempFolder = findFolder(hsFolders,mbtype);
        int iNewMsg = tempFolder.iNewMsg;
        int iTotalMsg = tempFolder.iTotalMsg;
        int iReadMsg = tempFolder.iReadMsg;

        JSONObject jsonObj = new JSONObject();
        try
        {
            jsonObj.put("ret_code", 0);
            jsonObj.put("newmsgs", iNewMsg);
            jsonObj.put("totalmsgs", iTotalMsg);
            jsonObj.put("readmsgs", iReadMsg);
            jsonObj.put("mbtype", mbtype);
            String strRet = jsonObj.toString();
            response.getWriter().write(strRet);
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }
    
    /**
     * Ajax lookup of the next or previous message id. sorttype, next and onlynew are converted
     * with Util helpers. The reply is ret_code 0 with nextmsgid, or ret_code 1 when no id came
     * back.
     */
    public static void getNextMsgId_ajax(HttpServletRequest request,HttpServletResponse response) throws ServletException, IOException
    {
        MailSession ms = null;
        ms = WebUtil.getms(request, response);
        
        if ( ms == null )
        {
            AjaxUtil.ajaxFail(request, response, "info.nologin", null);
            return;
        }
        
        String strMsgid = request.getParameter("msgid");
        String strMbtype = request.getParameter("mbtype");
        String strSorttype = request.getParameter("sorttype");
        int iSortType = Util.getInt4String(strSorttype);
        String strNext = request.getParameter("next");
        boolean bNext = Util.getBool4String(strNext);
        String strOnlynew = request.getParameter("onlynew");
        boolean bOnlynew = Util.getBool4String(strOnlynew);
        
     
        // The eight-argument overload fixes the direction flag to true. On an index error it
        // returns the current id, so the reply is still ret_code 0 with the same message.
        String strNextid = getNextMsgId(ms,ms.userinfo.domain,ms.userinfo.getUid(),strMbtype,
                strMsgid,iSortType,bNext,bOnlynew);

        
        JSONObject jsonObj = new JSONObject();
        try
        {
            if(strNextid == null)
            {
                jsonObj.put("ret_code", 1);
            }
            else
            {
                jsonObj.put("ret_code", 0);
                jsonObj.put("nextmsgid", strNextid);
            }
            String strRet = jsonObj.toString();
            response.getWriter().write(strRet);
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }
    
    
    /**
     * Appends one {"ret_type":"foldermsgs","folders":[...]} object to jaRet. It holds new, total
     * and read counts for every folder of the session in FolderComparator order. Exception, spam
     * and virus folders are left out when the matching ServerConf hide flag is set.
     */
    public static void getFolderMsgs(MailSession ms,JSONArray jaRet)
    {
       ArrayList alFolders = getFolderListSimple(ms,1,true);
       int iSize = alFolders.size();
       JSONArray jaFolders = new JSONArray(); 
       
       JSONObject jsonFolderMsgs = new JSONObject();
       try
       {
           jsonFolderMsgs.put("ret_type", "foldermsgs");
      
	       for ( int i = 0; i < iSize; i++)
	       {
	            Folder tempFolder = null;
	            tempFolder = (Folder)alFolders.get(i);
	            // Hidden folders are filtered by their directory names "exception", "spam" and
	            // "virus".
	            if (ServerConf.b_WM_MAILBOX_HIDE_EXCEPTION && tempFolder.FolderName.equals("exception")) continue;
	            if (ServerConf.b_WM_MAILBOX_HIDE_SPAMBOX && tempFolder.FolderName.equals("spam")) continue;
	            if (ServerConf.b_WM_MAILBOX_HIDE_VIRUSBOX && tempFolder.FolderName.equals("virus")) continue;
	            
	            int iNewMsg = tempFolder.iNewMsg;
	            int iTotalMsg = tempFolder.iTotalMsg;
	            int iReadMsg = tempFolder.iReadMsg;	
	            JSONObject jsonObj = new JSONObject();
	
	            try
	            {
	                jsonObj.put("newmsgs", iNewMsg);
	                jsonObj.put("totalmsgs", iTotalMsg);
	                jsonObj.put("readmsgs", iReadMsg);
	                jsonObj.put("foldername", tempFolder.FolderName);
	                jaFolders.put(jsonObj);
	            }
	            catch(Exception ex)
	            {
	                ex.printStackTrace();
	            }
	       
	       }
	       jsonFolderMsgs.put("folders", jaFolders);
	       jaRet.put(jsonFolderMsgs);
       }
       catch(Exception e)
       {
       }
    }
    
    
    
    /**
     * Ajax delete. It refuses with "info.notalloweddeletemail" when the user's module disables
     * webmail deletion. Target uid and domain default to the session's own, and other accounts are
     * subject to the permission check below. Deleting in "approve" also flags the approve list as
     * changed.
     */
    public static void delMsg_Ajax(HttpServletRequest request,HttpServletResponse response) 
            throws ServletException, IOException
    {
        MailSession ms = WebUtil.getms(request, response);
        if ( ms == null ) 
        {
            AjaxUtil.ajaxFail(request, response, "info.nologin", null);
            return;
        }
        
        if (ms.userinfo.account.m_UserModule.disable_webmail_delete == true)
        {
            AjaxUtil.ajaxFail(request, response, "info.notalloweddeletemail", null);
            return;
        }
        
        
        String msgids = request.getParameter("msgids");
        if (msgids == null)
        {
            msgids = "";
        }
        
        String[] strMsgids = null;
        // The second if replaces the first result. When msgids is non-empty the ids are its
        // ';'-split parts. Otherwise they are the repeated delid values, not msgid.
        if ( msgids.equals("") == true )
        {
            strMsgids =  request.getParameterValues("msgid");
        }
        else
        {
            strMsgids = msgids.split(";");
        }
        if ( msgids.equals("") == true )
        {
            strMsgids = request.getParameterValues("delid");
        }
        else
        {
            strMsgids = msgids.split(";");
        }
        String mbtype = request.getParameter("mbtype");
        String uid = WebUtil.getParameter(request, true, "uid");
        uid = "".equals(uid) ? ms.userinfo.getUid() : uid;
        String domain = WebUtil.getParameter(request, true, "domain");
        domain = "".equals(domain) ? ms.userinfo.domain : domain;
        // another user's mail only for the system administrator, or a domain administrator of that domain
        if ((!uid.equals(ms.userinfo.getUid()) || !domain.equals(ms.userinfo.domain)) && !ms.userinfo.isPostmasterRoot()
                && !ms.userinfo.account.isUserType(UserAccount.usertype_SYSTEMADMIN)
                && !(ms.userinfo.account.isUserType(UserAccount.usertype_DOMAINADMIN) && domain.equals(ms.userinfo.domain)))
        {
            AjaxUtil.ajaxFail(request, response, "info.noright", null);
            return;
        }
        deleteMsg(domain,uid,ms , "0", mbtype ,strMsgids);
        ms.setMsgsChange(true);
        // Marks the approve list changed only when the folder is exactly "approve".
        if (mbtype.equals("approve")) {
            ms.setApproveChange(true);
        }
        try {
            AjaxUtil.ajaxSuccess(request, response, "info.searchdelmsg",null);
        } catch (Exception e) {
        }
    }
    
    /**
     * Search-result delete with the same module and permission checks as delMsg_Ajax. Each
     * "<folder>@@<id>" value is deleted separately in the target account, and values without "@@"
     * are skipped.
     */
    public static void delMsg_search(HttpServletRequest request,HttpServletResponse response) 
            throws ServletException, IOException
    {
        MailSession ms = WebUtil.getms(request, response);
        if ( ms == null ) 
        {
            AjaxUtil.ajaxFail(request, response, "info.nologin", null);
            return;
        }
        
        if (ms.userinfo.account.m_UserModule.disable_webmail_delete == true)
        {
            AjaxUtil.ajaxFail(request, response, "info.notalloweddeletemail", null);
            return;
        }
        
        
        String[] strMsgids = null;
        strMsgids =  WebUtil.getParameters(request, true, "msgid");
        String uid = WebUtil.getParameter(request, true, "uid");
        uid = "".equals(uid) ? ms.userinfo.getUid() : uid;
        String domain = WebUtil.getParameter(request, true, "domain");
        domain = "".equals(domain) ? ms.userinfo.domain : domain;
        // Same rule as delMsg_Ajax. Acting on another account needs postmaster root, system
        // administrator, or domain administrator of the target domain.
        if ((!uid.equals(ms.userinfo.getUid()) || !domain.equals(ms.userinfo.domain)) && !ms.userinfo.isPostmasterRoot()
                && !ms.userinfo.account.isUserType(UserAccount.usertype_SYSTEMADMIN)
                && !(ms.userinfo.account.isUserType(UserAccount.usertype_DOMAINADMIN) && domain.equals(ms.userinfo.domain)))
        {
            AjaxUtil.ajaxFail(request, response, "info.noright", null);
            return;
        }
        if ( strMsgids != null && strMsgids.length > 0  ) {
            for ( int i = 0; i < strMsgids.length; i++) {
                String [] mailArr = strMsgids[i].split("@@");
                if ( mailArr == null || mailArr.length < 2 )
                {
                    continue;
                }
                String mbtype = mailArr[0];
                String [] tmpArr = new String[1];
                tmpArr[0] = mailArr[1];
                deleteMsg(domain,uid,ms , "0", mbtype ,tmpArr);
                if (mbtype.equals("approve")) {
                    ms.setApproveChange(true);
                }
            }
        }
        ms.setMsgsChange(true);
        try {
            AjaxUtil.ajaxSuccess(request, response, "info.searchdelmsg",null);
        } catch (Exception e) {
        }
    }
    
    /**
     * Ajax move within the session's own account. The ids come from ';'-joined msgids or repeated
     * msgid values, the source from mbtype and the target from moveto. The reply is
     * "info.movemsgsus" whatever moveMsg did.
     */
    public static void moveMsg_Ajax(HttpServletRequest request,HttpServletResponse response) 
            throws ServletException, IOException
    {
        MailSession ms = WebUtil.getms(request, response);
        if ( ms == null ) 
        {
            AjaxUtil.ajaxFail(request, response, "info.nologin", null);
            return;
        }
        String msgids = request.getParameter("msgids");
        if (msgids == null)
        {
            msgids = "";
        }
        
        String[] strMsgids = null;
        if ( msgids.equals("") == true )
        {
            strMsgids =  request.getParameterValues("msgid");
        }
        else
        {
            strMsgids = msgids.split(";");
        }
        
        String old_mbtype = request.getParameter("mbtype");
        String new_mbtype = request.getParameter("moveto");

        // Uses the default bMoveSpam true, so moving into "spam" also reports the messages as
        // spam.
        moveMsg(ms.userinfo.domain,ms.userinfo.getUid(),ms , "0", old_mbtype ,new_mbtype, strMsgids);
        ms.setMsgsChange(true);
        try {
            AjaxUtil.ajaxSuccess(request, response, "info.movemsgsus",null);
        } catch (Exception e) {
        }
    }
    
    /**
     * Moves search results. Each "<folder>@@<id>" value is moved from its own folder into the
     * single moveto folder.
     */
    public static void moveMsg_search(HttpServletRequest request,HttpServletResponse response) 
            throws ServletException, IOException
    {
        MailSession ms = WebUtil.getms(request, response);
        if ( ms == null ) 
        {
            AjaxUtil.ajaxFail(request, response, "info.nologin", null);
            return;
        }
        String strMsgids[] = null;
        strMsgids =  WebUtil.getParameters(request, true, "msgid");
        
        String new_mbtype = request.getParameter("moveto");
        
        if ( strMsgids != null && strMsgids.length > 0  ) {
            for ( int i = 0; i < strMsgids.length; i++) {
                String [] mailArr = strMsgids[i].split("@@");
                if ( mailArr == null || mailArr.length < 2 )
                {
                    continue;
                }
                String old_mbtype = mailArr[0];
                String [] tmpArr = new String[1];
                tmpArr[0] = mailArr[1];
                moveMsg(ms.userinfo.domain,ms.userinfo.getUid(),ms , "0", old_mbtype ,new_mbtype, tmpArr);
            }
        }
        ms.setMsgsChange(true);
        try {
            AjaxUtil.ajaxSuccess(request, response, "info.movemsgsus",null);
        } catch (Exception e) {
        }
    }

    
    /**
     * Handles a sign-for action on a message whose sender asked for a reply. It needs a session
     * with user info and the no-reply index item for mbtype and msgid. Otherwise it shows an info
     * page. It then marks the message as replied and hands the request to SendMail with
     * ACTION_SIGNFOR.
     */
    public static void signFor(HttpServletRequest request,HttpServletResponse response) throws ServletException, IOException
    {
        MailSession ms = WebUtil.getms(request, response);
        if ( ms == null ) 
        {
            XInfo.gotoInfo(null,request,response,"info.nologin",null,0);
            return;
        }
        
        UserInfo userinfo = ms.userinfo;
        if ( userinfo == null )
        {
            XInfo.gotoInfo(ms,request,response,"info.loginfail",null,0);
            return;
        }
        
        String mbtype = request.getParameter("mbtype");        
        mbtype = Util.formatRequest(mbtype,MailMain.s_os,SysConts.New_InCharSet);

        String msgid = request.getParameter("msgid");        
        msgid = Util.formatRequest(msgid,MailMain.s_os,SysConts.New_InCharSet);

        
        // Looks the item up through the session's no-reply list. An id outside that list shows
        // "info.notfindmsg" even if the message exists.
        IndexItem ii = ms.getNoReplyMailIndexItem(mbtype,msgid);
        if ( ii == null )
        {
            XInfo.gotoInfo(ms,request,response,"info.notfindmsg",null,0);
            return;
        }
        
        // The replied state is recorded before the sign-for mail is sent through SendMail.doPost.
        ms.replyMail(mbtype,msgid);
        
        SendMail.doPost(request, response,SendMail.ACTION_SIGNFOR);
        
    }
    
    
    /**
     * Queues an existing message file into the local spool with the given send type, sender and
     * single recipient. With bChangeMessage_id and a clean parse, the headers are rewritten with a
     * new Message-ID. Otherwise the file is copied unchanged. It returns 0 whether or not writing
     * succeeded.
     */
    public static int submitLocalSpool(String msgFile,String from,String to,String sendtype,boolean bChangeMessage_id)
    {
        String msgfile = null;
        // The spool name is Util.getSNO() followed by ".submitlocal". Unlike the report methods,
        // no timestamp is included.
        msgfile = Util.getSNO() + ".submitlocal" ;
        
        String targetname = MailMain.s_config.getSpoolLocalPath() + SysConts.FILE_SEPARATOR + msgfile;
        String tempname = MailMain.s_config.getServerTempPath() + SysConts.FILE_SEPARATOR + msgfile;
        Message msg =null;
        int iOpen = 0;
        try
        {
            if (bChangeMessage_id == true )
            {
                msg = new Message(Message.MSG_MAIL);
                iOpen = 0;
                try
                {
                    iOpen = msg.Open(msgFile);  
                }
                catch(Exception e)
                {
                	e.printStackTrace();
                    iOpen = -1;
                }
            }

            RandomAccessFile rfMsg = new RandomAccessFile(tempname, "rw");
            rfMsg.write( ("SEND TYPE: "+sendtype+"\r\n").getBytes() ); 
            rfMsg.write( ("MAIL FROM: <"+from+">\r\n").getBytes() ); 
            rfMsg.write( ("RCPT TO: <"+to+">\r\n\r\n").getBytes() ); 
            // The header rewrite runs only when Open returned 0. A parse failure, flagged as -1,
            // or bChangeMessage_id false copies the whole file from offset 0.
            if (iOpen == 0 && msg!=null)
            {
        	    
                Enumeration xenum = msg.m_MimePart.m_MimeHeader.m_pSL_HeaderPair.elements();
                HeaderPair pHP = null;
                while( xenum.hasMoreElements() )
                {
                    pHP = (HeaderPair)xenum.nextElement();
                    if (pHP.m_pKey.toLowerCase().equals("message-id"))
                    {
                        // The new id is Util.getSNO(), "@", and the send type with spaces turned
                        // into underscores. For example, sendtype "auto reply" gives
                        // "<sno>@auto_reply".
                        String msgid = Util.getSNO()+"@"+Util.replace(sendtype," ","_");
                        rfMsg.write("Message-ID: <".getBytes() );
                        rfMsg.write(  msgid.getBytes() ); 
                        rfMsg.write(">\r\n".getBytes());
                    }
                    else
                    {
                        rfMsg.write(pHP.m_pKey.getBytes());
                        rfMsg.write(":".getBytes());
                        // Other headers are rewritten in their stored order as the key, ":" and
                        // the raw value bytes m_bsValue, with no space added.
                        rfMsg.write(pHP.m_bsValue);
                        rfMsg.write("\r\n".getBytes());
                    }
                }
    	        rfMsg.write("\r\n".getBytes());

    	        // The body is appended from m_MimePart.m_i_BodyStart, after the blank line written
    	        // above, so the original header block is not copied a second time.
    	        Util.copyFile( msgFile, rfMsg,msg.m_MimePart.m_i_BodyStart);
            }
            else
            {
    	        Util.copyFile( msgFile, rfMsg,0L);
                
            }
            rfMsg.close();

            // The temp file is copied into the spool and then deleted. The parsed Message is
            // closed afterwards.
            Util.copyFile( tempname, targetname );
            File f = new File(tempname);
            if ( f.exists() == true ) f.delete();
            if ( msg != null ) msg.Close();
        }
        catch( IOException e)
        {
            e.printStackTrace();
        }

        return 0;
    }
    
    /**
     * Stores a file as a new message msgid in Maildir/mbtype of the user. It writes the Maildir
     * header from Message.writeMaildirHeader followed by the file's bytes, updates used space and
     * adds the id to the index. It returns 0 on success, when the user has no path, or when the
     * target already exists, which is not overwritten. It returns 1 when the quota check refuses.
     */
    public static int writeMailFile(UserInfo userinfo,String strMailfile,String msgid, String mbtype)
    {
        String userPath = UserAccount.getSuitUserPath(userinfo.getUid(),userinfo.domain);
        if ( userPath == null ) return 0;
        String temp_path = userPath+SysConts.FILE_SEPARATOR
        	    + "Maildir"+SysConts.FILE_SEPARATOR+mbtype;
        String newMsgFile = temp_path + SysConts.FILE_SEPARATOR + msgid;
	    
	    File fNew = new File(newMsgFile);
	    if ( fNew.exists() == true )
	    {
	        return 0;
	    }
 
	    UserSpace us = userinfo.getUserSpace();
	    long iSize = us.iUsedSize_byte;
	    long iNum = us.iMsgNum;

	    long iFutureSize = 0;

	    File file = null;
	    file = new File(strMailfile);
	    
	    
	    long lMsgSize = file.length();
	    // The projected usage is the current used bytes plus the file's length, and the count is
	    // incremented by one. For example, 9,000,000 used bytes and a 2,000,000-byte file are
	    // checked as 11,000,000.
	    iFutureSize = iSize + file.length();
	    long iFutureNum = us.iMsgNum + 1;

	    // Any non-zero result from judgeMore rejects the write before a file is created, so a
	    // refused message leaves no partial file.
	    if ( us.judgeMore(iFutureSize,iFutureNum) != 0 )
	    {
        	return 1;
	    }
	    
	    RandomAccessFile rfMsg =null;
	    try
	    {
            // create the new message file
        	rfMsg =  new RandomAccessFile( newMsgFile, "rw");
        	
        	// The Maildir header goes first, ahead of the copied bytes, so the stored file matches
        	// what moveMsg and setMailFlag expect at the start.
        	Message.writeMaildirHeader(userinfo , rfMsg,true,null);
        	
        	Util.copyFile( strMailfile, rfMsg,0 );
	    }
	    catch(Exception e1)
	    {
	    	e1.printStackTrace();
	    }
	    
	    try
	    {
	    	if ( rfMsg != null ) rfMsg.close();
	    }
	    catch(Exception e)
	    {
	    	e.printStackTrace();
	    }
	    // update the used space
	    
	    if(IndexGVars.mailIndexStore instanceof MailIndexStoreInterfaceImpl_DaldaZo)
	    {
        }
        else
        {
            // Only non-DaldaZo stores record the usage change: the file's original length and one
            // more message.
            userinfo.WriteUserSpace_mod((int)lMsgSize,1);
        }
        
	    
	    String []strMsgids = new String[1];
	    strMsgids[0] = msgid;
	    try
	    {
	        // The index is updated after the file is closed. An index failure is printed but the
	        // method still returns 0.
	        IndexUtil.addMail(userinfo, mbtype, strMsgids,MailIndex.MailType_NORMAL,true);
	    }
	    catch(Exception e)
	    {
	    	e.printStackTrace();
	    }
        return 0;

    }
    
    /**
     * Queues a message given as text into the local spool with a MAIL FROM and RCPT TO envelope
     * and no SEND TYPE line. The text is encoded with the given charset. It returns 0 in every
     * case.
     */
    public static int sendOrginalMail(String from,String to,String strMail,String charset)
    {
      //write file
        String msgfile = null;
        Date date = new Date();
        // The name is current milliseconds, a dot, Util.getSNO() and ".wm". It is used both in the
        // general temp path and in the spool.
        msgfile = date.getTime() + "." + Util.getSNO() + ".wm";
        String spoolpath = MailMain.s_config.getSpoolLocalPath();
        String targetname = spoolpath + SysConts.FILE_SEPARATOR + msgfile;
        String temppath = MailMain.s_config.getTempPath();
        File fTarget = new File(targetname);
        String savefile = temppath + SysConts.FILE_SEPARATOR + msgfile;
        File fOrg=null;
        fOrg = new File(savefile );
        
        RandomAccessFile rafSave = null;
        String strTemp;
        try
        { 
            rafSave = new RandomAccessFile(savefile, "rw");
            strTemp = "MAIL FROM: <" + from + ">\r\n";
            rafSave.write(strTemp.getBytes());
            strTemp = "RCPT TO: <" + to + ">\r\n\r\n";
            rafSave.write(strTemp.getBytes());

            // strMail is encoded with charset. An unsupported charset name throws, which the catch
            // below prints.
            rafSave.write(strMail.getBytes(charset));
            rafSave.close();
        }
        catch(Exception rafe){rafe.printStackTrace();}        
        	
        // A rename into the spool is tried first. If renameTo returns false, for example across
        // file systems, the file is copied and the temp file deleted.
        if ( fOrg.renameTo(fTarget) == false )
        {
            Util.copyFile(fOrg,fTarget);
            fOrg.delete();
        }
        
        return 0;
    }
    
}
