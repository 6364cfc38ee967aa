/*
 * Builds and queries per-account full-text mail indexes through one shared LIndexServer, and
 * serves the web search request. Indexing walks a user's Maildir subfolders plus the approve and
 * sometime folders, and for the root postmaster also spambox and virusbox. It parses each message
 * file into an IndexDoc keyed by a folder@msgid@@ string and commits once per account. In
 * difference mode the account's existing documents are loaded first, so already-indexed messages
 * are skipped and documents whose messages are gone are deleted. Searching only defaults the page
 * size and delegates to SearchClient, while service turns request parameters into a query or
 * parameter table and leaves the result in the session. init must run before anything else,
 * because every index operation goes through m_LIndexServer.
 */
package dorvetix.search;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.lucene.index.Term;
import org.apache.lucene.search.TermQuery;

import dorvetix.info.XInfo;
import dorvetix.maildir.MaildirEntry;
import dorvetix.mailindex.IndexGVars;
import dorvetix.mailindex.mailstore.daldazo.MailIndexStoreInterfaceImpl_DaldaZo;
import dorvetix.mime.Message;
import dorvetix.search.aloneserver.client.SearchClient;
import dorvetix.threadpool.LockObj;
import dorvetix.threadpool.SyncLock;
import dorvetix.util.SysConts;
import dorvetix.util.TMConfig;
import dorvetix.util.UserAccount;
import dorvetix.util.UserProfile;
import dorvetix.util.Util;
import dorvetix.web.MailMain;
import dorvetix.web.MailSession;
import dorvetix.web.ServerConf;
import dorvetix.web.UserInfo;
import dorvetix.web.WebUtil;

import ixletec.lucene.IndexDoc;
import ixletec.lucene.IndexField;
import ixletec.lucene.IndexResultSet;
import ixletec.lucene.LIndexServer;
import ixletec.lucene.LUtil;

public class Engine 
{

	public static LIndexServer m_LIndexServer = null;//everyone use same one,their index is different user@domain
	private static SearchGetDirPath m_SearchGetDirPath = null;
	
	/**
	 * Creates the shared index server. Call it before any method that uses m_LIndexServer: that
	 * field stays null until now, and those calls would throw NullPointerException.
	 */
	public static void init()
	{
		m_SearchGetDirPath = new SearchGetDirPath();
		
		m_LIndexServer = new LIndexServer("SearchServer",1000,3600000,900000,m_SearchGetDirPath, MailMain.s_log);
		MailMain.s_log.log("0",2,12324,"search engine init");
	}
	public static void cleanLockFile()
	{
	}

	/**
	 * Handles one search page request: it checks the session, prepares a cleared temp directory,
	 * and builds either a simple query string (bAdvanced false) or a table of advanced fields. It
	 * then runs search and redirects to the result page. Each failure path forwards to an info
	 * page through XInfo.gotoInfo and returns without redirecting.
	 */
	public static void service(HttpServletRequest request,HttpServletResponse response,boolean bAdvanced)throws ServletException, IOException 
	{
		String session_id = null;
		MailSession ms = WebUtil.getms(request,response);
		if(ms == null)
		{
			XInfo.gotoInfo(null,request,response,"info.nologin",null,0);
			return;
		}
		UserInfo userinfo = ms.userinfo;
		if(userinfo == null)
		{
			XInfo.gotoInfo(ms,request,response,"info.loginfail",null,0);
			return;
		}

		if(ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE)
		{
			MailMain.s_log.log("0",3,1250,userinfo.getUid() + "@" + userinfo.domain + " 搜索邮件");
		}
		else
		{
			MailMain.s_log.log("0",3,1250,userinfo.getUid() + "@" + userinfo.domain + " search mail");
		}
		
		
		String subtype = null;
		File file = null;

		// The temp work area is <temp_path>/<uid>@<domain>/search. Each level is made with mkdir,
		// which does not create parents, so the user directory is created before the search
		// directory.
		String prefix = ms.temp_path;
		String tempBase = prefix + SysConts.FILE_SEPARATOR + userinfo.getUid() + "@" + userinfo.domain;
		file = new File(tempBase);
		if(!file.exists()||!file.isDirectory())
			file.mkdir();
		tempBase += SysConts.FILE_SEPARATOR + "search";
		file = new File(tempBase);
		if(!file.exists()||!file.isDirectory())
			file.mkdir();

		Util.deleteDir(file);//先清空

		subtype = request.getParameter("subtype");
		if ( subtype == null)
		{
			subtype = "";
		}
		
		// bOr is derived from the raw parameter before the empty-string default, so a missing or
		// parameter reaches getBool4String as null.
		String or = request.getParameter("or");
		boolean bOr = Util.getBool4String(or);
		if ( or == null)
		{
			or = "";
		}

		String strQuery = "";
		int iStart = 0;
		Hashtable hsParam = null;

		// Advanced mode copies each non-empty field into hsParam under its own name. Subject,
		// sender, rcpt, content and attname first pass through Util.formatRequest with the
		// configured input charset; hasatt, starttime, endtime and folder are stored as received.
		if (bAdvanced)
		{
			// Paging applies only to pagesearch. A missing or non-numeric start falls back to 0,
			// e.g. start=abc gives iStart 0.
			if (subtype.equals("pagesearch"))
			{
				String strStart = request.getParameter("start");
				try{
					iStart = Integer.parseInt(strStart);
				}catch(Exception e){
					iStart = 0;
				}
			}
			hsParam = new Hashtable();
			// The or flag is also stored in hsParam, so it counts toward the emptiness check
			// below. An advanced request carrying only or is therefore not rejected as empty.
			if ( !or.equals("") )
			{
				hsParam.put("or",or);
			}
			
			String subject = request.getParameter("subject");
			subject = Util.formatRequest(subject,MailMain.s_os,SysConts.New_InCharSet);
			if(subject == null)
				subject = "";

			if ( !subject.equals("") )
			{
				hsParam.put("subject",subject);
			}

			String sender = request.getParameter("sender");
			sender = Util.formatRequest(sender,MailMain.s_os,SysConts.New_InCharSet);
			if(sender == null)
				sender = "";

			if ( !sender.equals("") )
			{
				hsParam.put("sender",sender);
			}

			String rcpt = request.getParameter("rcpt");
			rcpt = Util.formatRequest(rcpt,MailMain.s_os,SysConts.New_InCharSet);
			if(rcpt == null)
				rcpt = "";

			if ( !rcpt.equals("") )
			{
				hsParam.put("rcpt",rcpt);
			}

			String content = request.getParameter("content");
			content = Util.formatRequest(content,MailMain.s_os,SysConts.New_InCharSet);
			if(content == null)
				content = "";

			if ( !content.equals("") )
			{
				hsParam.put("content",content);
			}

			String attname = request.getParameter("attname");
			attname = Util.formatRequest(attname,MailMain.s_os,SysConts.New_InCharSet);
			if(attname == null)
				attname = "";

			if ( !attname.equals("") )
			{
				hsParam.put("attname",attname);
			}
			
			String hasatt = request.getParameter("hasatt");
			if(hasatt == null)
				hasatt = "";

			if ( !hasatt.equals("") )
			{
				hsParam.put("hasatt",hasatt);
			}

			String starttime = request.getParameter("starttime");
			if(starttime == null)
				starttime = "";

			if ( !starttime.equals("") )
			{
				hsParam.put("starttime",starttime);
			}

			String endtime = request.getParameter("endtime");
			if(endtime == null)
				endtime = "";

			if ( !endtime.equals("") )
			{
				hsParam.put("endtime",endtime);
			}

			String folder = request.getParameter("folder");
			if(folder == null)
				folder = "";
			

			if ( !folder.equals("") )
			{
				hsParam.put("folder",folder);
			}
		}
		
		else
		{
			// A pagesearch repeats the earlier query from curquery with a new start offset, while
			// a fresh search reads query.
			if (subtype.equals("pagesearch"))
			{
				strQuery = request.getParameter("curquery");
				String strStart = request.getParameter("start");
				try{
					iStart = Integer.parseInt(strStart);
				}catch(Exception e){
					iStart = 0;
				}
			}
			else
			{
				strQuery = request.getParameter("query");
			}
			
			strQuery = Util.formatRequest(strQuery,MailMain.s_os,SysConts.New_InCharSet);
			// Surrounding whitespace is removed, so a query of only spaces counts as empty in the
			// check below.
			strQuery = strQuery.trim();
		}
		
		// Rejects a blank simple query, or an advanced request with no fields. strQuery stays
		// empty in advanced mode, so only hsParam decides there.
		if ( (strQuery.equals("") && !bAdvanced) || (bAdvanced && hsParam.size() == 0))
		{
			XInfo.gotoInfo(ms,request,response,"info.searchempty",null,0);
			return;
		}

		SearchResultSet rs = null;
		try
		{
			// Page size 0 makes search fall back to 20, and no folder restriction is passed.
			rs = search(userinfo,strQuery,iStart,hsParam,null,0,bOr);
		}
		catch(FileNotFoundException fe)
		{
			XInfo.gotoInfo(ms,request,response,"info.searchfilenotexist",null,0);
			return;
		}
		catch(Exception e)
		{
			e.printStackTrace();
			XInfo.gotoInfo(ms,request,response,"info.searchfail",null,0);
			return;
		}

		// Old attributes are removed first, so a null result or a simple search does not leave the
		// previous search's result or advanced parameters in the session.
		ms.removeAttribute("searchresult");
		if(rs!=null)
		{
			ms.setAttribute("searchresult",rs);
		}
		
		ms.removeAttribute("adparam");
		if(hsParam!=null)
		{
			ms.setAttribute("adparam",hsParam);
		}
		
		// The result page is resolved under the session's style path.
		String returnUrl = "searchresult.jsp";
		returnUrl = ms.style_path + returnUrl;
		response.sendRedirect(returnUrl);
	}
	/**
	 * Sets up a sample user and mail directory, builds its index into a fixed temp path and runs
	 * an advanced subject search.
	 */
	public static void main(String[] args)
	{
		String ss = "";
		try
		{
			ss = Util.getDateFromString("2006-3-9").toLocaleString();
		}
		catch(Exception e)
		{
		}

		UserInfo userinfo = new UserInfo();
		userinfo.domain = "a.com";
		userinfo.setUid("tech");
		MailMain.s_config = new ServerConf();
		MailMain.s_config.setMailDirPath("d:\\turbomail\\tech");
		String tempBase = "e:\\temp";
		try
		{
			Hashtable hs = new Hashtable();
			hs.put("subject","test");
			hs.put("flodercode","exception");
		    

			makeIndex(userinfo,tempBase);
			SearchResultSet rs = null;
			rs = search(userinfo,"",0,hs,null);
			int i = 9;
			i = 10;
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Empties the account's index directory while holding the user's in/out lock, then truncates
	 * the inout file to zero length. If that lock is not granted, the index directory is left as
	 * it is, but the inout file is still processed.
	 */
	public static void cleanIndex(UserInfo userinfo)
	{
		String userPath = UserAccount.getSuitUserPath(userinfo.getUid(),userinfo.domain);
		if(userPath == null)
			return;

		// The index lives in <userPath>/index, the same directory makeIndex and hasIndex use.
		String indexPath = userPath + SysConts.FILE_SEPARATOR +"index";
		File file = new File(indexPath);
		if(!file.exists())
			return;
		if(!file.isDirectory())
			return;
		
		//清空index目录
		boolean bLock = userinfo.LockUserInout();
		if(bLock)
		{
			try
			{
				Util.cleanDir(file);
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
			userinfo.UnLockUserInout();
		}


		

		//清空inout表
		String inoutFile = userPath + SysConts.FILE_SEPARATOR + "inout" + SysConts.FILE_SEPARATOR + "inout";
		RandomAccessFile raf = null;
		FileChannel fc = null;
		FileLock fl = null;

		try
		{
			raf = new RandomAccessFile(inoutFile, "rw");
			fc = raf.getChannel();
			fl = null;
			int iTry = 5;
			// Retries the file lock with a 2-second sleep between tries. Attempts run for i =
			// 0..6, so after 7 failed attempts (about 12 seconds of sleeping) the channel and file
			// are closed and the method returns without truncating.
			for(int i=0;(fl=Util.getFileLock(fc))==null;i++)
			{
				if(i > iTry)
				{
					Util.closeFileChannel(fc);
					raf.close();
					return;
				}
				Thread.sleep(2000);
			}
			fc.truncate(0);
			
			fl.release();
			fc.close();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}

		// This cleanup also runs after an exception, when the lock and channel were not released
		// inside the try.
		Util.releaseFileLock(fl);
		Util.closeFileChannel(fc);
		try
		{
			if(raf != null)
				raf.close();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		
	}

	public static void expungeDeletes(UserInfo userinfo)
	{
		m_LIndexServer.expungeDeletes(userinfo.getUseraccount_str());
	}
	
	/**
	 * Indexes into the given temp directory without rebuild or difference mode and without a
	 * progress log.
	 */
	public static void makeIndex(UserInfo userinfo,String tempBase)throws Exception
	{
		makeIndex(userinfo,tempBase,null,false,false,null);
	}

	public static void makeIndex(UserInfo userinfo)
	{
		makeIndex(userinfo,false,false);
	}
	/**
	 * Creates <server temp>/<uid>@<domain>/search, indexes the account, then deletes that search
	 * directory. Indexing errors are printed and swallowed, so the temp directory is still
	 * removed.
	 */
	public static void makeIndex(UserInfo userinfo,boolean bRebuild,boolean bDifference)
	{
		String prefix = MailMain.s_config.getServerTempPath();
		String tempBase = prefix + SysConts.FILE_SEPARATOR + userinfo.getUid() + "@" + userinfo.domain;
		File tempfilepath = new File(tempBase);
		if(!tempfilepath.exists()||!tempfilepath.isDirectory())
 			tempfilepath.mkdir();
		

		tempBase += SysConts.FILE_SEPARATOR + "search";
		File file = new File(tempBase);
		if(!file.exists()||!file.isDirectory())
			file.mkdir();
		
		try
		{
			makeIndex(userinfo,tempBase,null,bRebuild,bDifference,null);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}

		try
		{
			Util.deleteDir(file);
		}
		catch(Exception e){}
	}

	/**
	 * Reports an index as present only when the account's index directory holds at least one
	 * regular file. Subdirectories alone count as no index, and an unresolved user path gives
	 * false.
	 */
	public static boolean hasIndex(UserInfo userinfo)
	{
		String userPath = UserAccount.getSuitUserPath(userinfo.getUid(),userinfo.domain);
		if(userPath == null)
			return false;

		String indexPath = userPath + SysConts.FILE_SEPARATOR +"index";
		File fIndexPath = new File(indexPath);
		if(!fIndexPath.exists()){
			return false;
		}
		if(!fIndexPath.isDirectory()){
			return false;
		}

		File[] fIndexFiles = fIndexPath.listFiles();
		
		int i=0;
		boolean bHasIndex = false;
		if(fIndexFiles != null)
		{
			for(i=0;i<fIndexFiles.length;i++)
			{
				if(fIndexFiles[i].isFile())
				{
					if(!fIndexFiles[i].getName().equals(".") && !fIndexFiles[i].getName().equals(".."))
					{
						bHasIndex = true;
						break;
					}
				}
			}
		}
		return bHasIndex;
	}
	
	/**
	 * Prepares the index directory, then indexes all mail. With bRebuild, the account's writer is
	 * closed and then the directory is deleted. Otherwise a missing directory is created, a plain
	 * file in its place is replaced by a directory, and an existing directory without any regular
	 * file is deleted. Returns -1 when the user path cannot be resolved, else the count from
	 * makeAllMsgIndex.
	 */
	public static int makeIndex(
		UserInfo userinfo,
		String tempBase,
		Hashtable htMailIndexChange,
		boolean bRebuild,
		boolean bdifference,
		OutputStream outLog)throws Exception
	{
		String userPath = UserAccount.getSuitUserPath(userinfo.getUid(),userinfo.domain);
		if(userPath == null)
			return -1;
		String indexPath = userPath + SysConts.FILE_SEPARATOR +"index";
		File fIndexPath = new File(indexPath);
		boolean hasIndex = false;

		if (bRebuild)
		{//删除
			m_LIndexServer.closeIndexWriter(userinfo.getUseraccount_str());
			Util.deleteDir(fIndexPath);
			hasIndex = false;
		}
		else
		{
			boolean bHasIndexDir = false;
			if (!fIndexPath.exists())
			{
				 fIndexPath.mkdir();
			}
			else if (!fIndexPath.isDirectory())
			{
				 fIndexPath.delete();
				 fIndexPath.mkdir();
			}
			else
			{
				bHasIndexDir = true;
			}

			File[] fIndexFiles = fIndexPath.listFiles();
			
			int i=0;
			if(fIndexFiles != null)
			{
				for(i=0;i<fIndexFiles.length;i++)
				{
					if(fIndexFiles[i].isFile())
					{
						if(fIndexFiles[i].getName().equals(".") || fIndexFiles[i].getName().equals(".."))
						{}
						else
						{
							hasIndex = true;
							break;
						}
					}
				}
			}
			if(bHasIndexDir && !hasIndex)
			{
				//删除目录
				Util.deleteDir(fIndexPath);
				hasIndex = false;
			}
		}

		return makeAllMsgIndex(userinfo,tempBase,bdifference,outLog);
	}

	/**
	 * True when the account's index holds a document whose msguid field equals msguid, e.g.
	 * approve@123@@.
	 */
	public static boolean hasIndexMsguidx(String useraccount,String msguid)
	{
		IndexField f = new IndexField();
		f.m_name = "msguid";
		f.m_strValue = msguid;
		IndexDoc doc = m_LIndexServer.getIndexDoc(useraccount,f);
		if(doc == null)
			return false;
		else
			return true;
	}

	/**
	 * Deletes all documents matching the collected msguid fields in one deleteDoc call. A null or
	 * empty list does nothing, and any exception is dropped.
	 */
	private static void deleteIndexx(String useraccount,ArrayList alDeleteList)
	{
		if(alDeleteList == null)
			return;

		int iLen = alDeleteList.size();
		if(alDeleteList.size() == 0)
			return;
		
		try
		{
			IndexField tempF = null;
			IndexField[] indexFiled = new IndexField[iLen];
			alDeleteList.toArray(indexFiled);

			m_LIndexServer.deleteDoc(useraccount,indexFiled);
		}
		catch(Exception e){}
	}
	/**
	 * Indexes each regular file in one folder, using the folder name as mailbox type and the file
	 * name as message id. Every file's msguid is recorded in hsMsgs, and files whose msguid is
	 * already in hsIRS are skipped. Returns how many messages makeMsgIndexx reported as added; a
	 * folder that is not a directory returns 0.
	 */
	private static int  makeDirMsgIndex(String username,String domain,File fFolder,String tempBase,boolean bCreate,Hashtable hsIRS,Hashtable hsMsgs,OutputStream outLog)throws Exception
	{
		if(fFolder == null)
			return 0;
		File fMsg = null;
		String strMbType = null;
		String strMsgid = null;
		String strTempPath = null;
		int iRet = 0;
		//for delete
		ArrayList alDeleteList = new ArrayList();
			
		if(fFolder.isDirectory())
		{
			File[] fMsgs = fFolder.listFiles();
			for(int j=0;j<fMsgs.length;j++)
			{
				fMsg = fMsgs[j];
				if(fMsg.isFile())
				{
					if(fMsg.getName().equals(".") || fMsg.getName().equals(".."))
					{					}
					else
					{
						strMbType = fFolder.getName();
						strMsgid = fMsg.getName();

						// Example: folder approve and file 123 give msguid approve@123@@, the same
						// form message2Doc stores in the msguid field.
						String msguid = strMbType + "@" + strMsgid + "@@";

						// hsMsgs collects every msguid present on disk; makeAllMsgIndex later uses
						// it to find stale documents.
						if(hsMsgs != null)
						{
							hsMsgs.put(msguid,msguid);
						}

						if(hsIRS != null && hsIRS.containsKey(msguid))
						{//原来的数据库中，这个索引就存在，不需要后面的校验
						}
						else
						{
							strTempPath = tempBase + SysConts.FILE_SEPARATOR + strMbType + "_" + strMsgid;
							File fileTempPath = new File(strTempPath);
							if(fileTempPath.exists())
							{
								if(fileTempPath.isFile())
									fileTempPath.delete();
								else
									Util.deleteDir(fileTempPath);
							}
							fileTempPath.mkdir();
							
							try
							{
								// The folder name chooses the message type: approve and sometime
								// get their own types, and every other folder is read as maildir
								// messages.
								int msgtype = Message.MSG_MAILDIR;
								if(strMbType.equals("approve"))
									msgtype = Message.MSG_APPROVE;
								else if(strMbType.equals("sometime"))
									msgtype = Message.MSG_SENDSOMETIME;
								boolean bMake = makeMsgIndexx(username,domain,msgtype,0,strMbType,strMsgid,fMsg.getAbsolutePath(),strTempPath,bCreate,true,alDeleteList);
								if(bMake)
								{
									if(outLog != null)
										outLog.write(("300 + adddoc(mbtype:" + strMbType + " msgid:" + strMsgid + " to searchindex\r\n").getBytes());
									//执行成功
									iRet++;
								}
							}
							catch(Exception e)
							{
								// A failure on one message is printed, and the loop continues with
								// the next file.
								e.printStackTrace();
							}
							Util.deleteDir(fileTempPath);
						}
					}
				}
			}
		}

		// Index keys are user@domain, matching the key makeMsgIndexx passes to addDoc.
		deleteIndexx(username + "@" + domain,alDeleteList);

		return iRet;
	}

	/**
	 * Maps each document's msguid to the document. A null result set gives null, which
	 * makeDirMsgIndex treats as no existing index; a repeated msguid keeps the last document.
	 */
	private static Hashtable IndexResultSet2Hs(IndexResultSet irs)
	{
		if(irs == null)
			return null;
		Hashtable hs = new Hashtable();
		IndexDoc idoc = null;
		int iSize = irs.m_alDoc.size();
		for(int i=0;i < iSize;i++)
		{
			idoc = (IndexDoc)irs.m_alDoc.get(i);
			String msguid = idoc.getFieldValue("msguid");
			hs.put(msguid,idoc);
		}
		return hs;
	}
	/**
	 * Walks every subfolder of Maildir, then the special folders under the account lock, removes
	 * stale documents in difference mode, and commits the account's index once. Returns the number
	 * of added documents, or -1 when the user path cannot be resolved.
	 */
	private static int makeAllMsgIndex(UserInfo userinfo,String tempBase,boolean bdiffence,OutputStream outLog)throws Exception
	{
		String userPath = UserAccount.getSuitUserPath(userinfo.getUid(),userinfo.domain);
		if(userPath == null)
			return -1;
		String strMaildir = userPath + SysConts.FILE_SEPARATOR + "Maildir";

		long iUsedSize = 0;
		int iMsgNum = 0;

		File fMaildir = new File(strMaildir);
		File fFolder = null;
		
		IndexResultSet irs = null;
		try
		{
			// Difference mode loads every document of the account with a term query on
			// useraccount. A search failure is printed and leaves irs null, which turns the run
			// into a full reindex with no deletions.
			if(bdiffence)
			{
				TermQuery query = new TermQuery(new Term("useraccount",userinfo.getUseraccount_str()));
				irs = m_LIndexServer.searchDoc(userinfo.getUseraccount_str(),query,0,99999999,-1);
			}
		}
		catch(Exception e){
			e.printStackTrace();
		}

		Hashtable hsIRS = IndexResultSet2Hs(irs);
		Hashtable hsMsgs = new Hashtable();//现有的邮件
		int iMakeCount = 0;
		int iTemp = 0;
		boolean bCreate = true;
		// Each entry under Maildir is passed as a folder; plain files directly under Maildir yield
		// 0 from makeDirMsgIndex.
		if(fMaildir.isDirectory())
		{
			File[] fFolders = fMaildir.listFiles();
			
			for(int i=0;i<fFolders.length;i++)
			{
				fFolder = fFolders[i];

				iTemp = makeDirMsgIndex(userinfo.getUid(),userinfo.domain,fFolder,tempBase,bCreate,hsIRS,hsMsgs,outLog);

				if(iTemp > 0)
				{
					iMakeCount += iTemp;
				}
			}
		}
		
		// approve, sometime and the admin boxes are indexed while synchronized on the per-account
		// lock object from SyncLock. Other code synchronizing on the same account key waits until
		// these folders are done.
		String lockKey = userinfo.getUseraccount_str();
		LockObj lockObj = SyncLock.m_SyncLock.getLockObj(lockKey);
		synchronized(lockObj)
		{//执行前锁定
			//approve
			strMaildir = userPath + SysConts.FILE_SEPARATOR + "approve";
			fFolder = new File(strMaildir);
			iTemp = makeDirMsgIndex(userinfo.getUid(),userinfo.domain,fFolder,tempBase,bCreate,hsIRS,hsMsgs,outLog);
			if(iTemp > 0)
			{
				iMakeCount += iTemp;
			}
			//sometime
			strMaildir = userPath + SysConts.FILE_SEPARATOR + "sometime";
			fFolder = new File(strMaildir);
			iTemp = makeDirMsgIndex(userinfo.getUid(),userinfo.domain,fFolder,tempBase,bCreate,hsIRS,hsMsgs,outLog);
			if(iTemp > 0)
			{
				iMakeCount += iTemp;
			}

			if(userinfo.isPostmasterRoot())
			{//超级管理员，可以看到spambox、virusbox
				//spambox
				strMaildir = userPath + SysConts.FILE_SEPARATOR + "spambox";
				fFolder = new File(strMaildir);
				iTemp = makeDirMsgIndex(userinfo.getUid(),userinfo.domain,fFolder,tempBase,bCreate,hsIRS,hsMsgs,outLog);
				if(iTemp > 0)
				{
					iMakeCount += iTemp;
				}
				//virusbox
				strMaildir = userPath + SysConts.FILE_SEPARATOR + "virusbox";
				fFolder = new File(strMaildir);
				iTemp = makeDirMsgIndex(userinfo.getUid(),userinfo.domain,fFolder,tempBase,bCreate,hsIRS,hsMsgs,outLog);
				if(iTemp > 0)
				{
					iMakeCount += iTemp;
				}
			}
		}
		
		ArrayList alDeleteList = null;
		// Any indexed msguid not seen on disk in this run is queued for deletion, e.g.
		// approve@123@@ indexed earlier whose file is no longer in approve. hsMsgs stores each
		// msguid as both key and value, so contains on values acts as a key lookup.
		if(bdiffence && hsIRS != null)
		{
			//已不存在的邮件，从索引中去掉
			Enumeration enumx = hsIRS.keys();
			alDeleteList = new ArrayList();
			while(enumx.hasMoreElements())
			{
				String msguid = (String)enumx.nextElement();
				if(!hsMsgs.contains(msguid))
				{
					IndexField f = new IndexField();
					f.m_name = "msguid";
					f.m_strValue = msguid;
					alDeleteList.add(f);
					if(outLog != null)
						outLog.write(("300 - deldoc(msguid:" + msguid + " from searchindex\r\n").getBytes());
				}
			}
		}
		
		if(alDeleteList != null)
			deleteIndexx(userinfo.getUseraccount_str(),alDeleteList);

		// The commit runs even when nothing was added or deleted.
		m_LIndexServer.commitIndex(userinfo.getUseraccount_str());

		return iMakeCount;
	}

	/**
	 * iAction 0 parses the message file and adds it; any other value only queues a msguid delete
	 * field in alDeleteList. Returns false only when the message file cannot be opened.
	 */
	private static boolean makeMsgIndexx(String username,String domain,int msgtype,int iAction,String mbtype,String msgid,String msgFile,String tempPath,boolean bCreate,boolean bCheckMsguidExist,ArrayList alDeleteList)throws Exception
	{
		// In search-server mode this only prints a trace and then indexes normally. In
		// alone-search-server mode with the DaldaZo index store it returns true without
		// indexing, so the caller still counts the message as added.
		if(ServerConf.b_is_search_server)
			System.out.println("make(action:" + iAction + ") msg index:" + username + "@" + domain + " " + mbtype + "@" + msgid + "@@");
		else if(ServerConf.b_alone_search_server)
		{
			if(IndexGVars.mailIndexStore instanceof MailIndexStoreInterfaceImpl_DaldaZo)
			{//DaldaZo
				return true;
			}
		}

		String msguid = mbtype + "@" + msgid + "@@";
		
		if(iAction == 0)
		{//0增加；1删除
			//parse mail
			Message tempMsg = null;
			tempMsg = new Message(msgtype);
			tempMsg.m_iMsgid = msgid;
			tempMsg.m_Mbtype = mbtype;

			int iRet = 0;
			boolean bContent = true;
			// spambox messages open only the profile and are indexed without content. Other
			// folders are opened whole, with tempPath as the working directory.
			if(mbtype.equals("spambox"))//spambox
			{
				iRet = tempMsg.OpenProfile(msgFile, true);
				bContent = false;
			}
			else	
				iRet = tempMsg.OpenWhole(msgFile, tempPath);
			
			// A negative open result closes the message and reports not added, so the caller does
			// not count it.
			if(iRet < 0)
			{
				tempMsg.Close();
				return false;
			}
			
			try
			{
				String strTemp = "";

				IndexDoc doc = message2Doc(username,domain,tempMsg,bContent);

				// The document is added under user@domain; the commit happens later, in
				// makeAllMsgIndex.
				m_LIndexServer.addDoc(username + "@" + domain,doc);
			}
			catch(Exception e)
			{
				e.printStackTrace();
				// Exceptions are printed and rethrown; makeDirMsgIndex catches them per message.
				throw e;
			}

			tempMsg.Close();
		}
		else
		{//1删除
			IndexField f = new IndexField();
			f.m_name = "msguid";
			f.m_strValue = msguid;
			alDeleteList.add(f);
		}

		return true;
	}

	/**
	 * Fills the document from the message with LUtil.addMsg2Doc, then adds stored, non-analyzed
	 * fields for exact lookups. msguid serves deletes and hasIndexMsguidx, and useraccount serves
	 * the difference-mode query; date, id, folder, size and names are added too. username, domain
	 * and useraccount are lower-cased. Returns null for a null message and closes the message
	 * before returning.
	 */
	public static IndexDoc message2Doc(String username,String domain,Message tempMsg,boolean bContent)throws Exception
	{
		if(tempMsg == null)
			return null;
		
		String strTemp = "";

		String msguid = tempMsg.m_Mbtype + "@" + tempMsg.m_iMsgid + "@@";
		IndexDoc indexDoc = new IndexDoc();
		LUtil.addMsg2Doc(tempMsg,indexDoc);

		//add other(必须的)
		indexDoc.addField("comparedate",Util.formatDate(tempMsg.m_MessageDate),IndexField.STORETYPE_YES,IndexField.IndexType_NOT_ANALYZED);

		indexDoc.addField("msgid",tempMsg.m_iMsgid,IndexField.STORETYPE_YES,IndexField.IndexType_NOT_ANALYZED);
		indexDoc.addField("foldercode",tempMsg.m_Mbtype,IndexField.STORETYPE_YES,IndexField.IndexType_NOT_ANALYZED);
		indexDoc.addField("msguid",msguid,IndexField.STORETYPE_YES,IndexField.IndexType_NOT_ANALYZED);
		indexDoc.addField("size",String.valueOf(tempMsg.m_lMsgSize),IndexField.STORETYPE_YES,IndexField.IndexType_NOT_ANALYZED);
		indexDoc.addField("username",username.toLowerCase(),IndexField.STORETYPE_YES,IndexField.IndexType_NOT_ANALYZED);
		indexDoc.addField("domain",domain.toLowerCase(),IndexField.STORETYPE_YES,IndexField.IndexType_NOT_ANALYZED);
		indexDoc.addField("useraccount",(username + "@" + domain).toLowerCase(),IndexField.STORETYPE_YES,IndexField.IndexType_NOT_ANALYZED);
		
		tempMsg.Close();
		
		return indexDoc;
	}

	/**
	 * Simple form: no folder, default page size, and bOr false.
	 */
	public static SearchResultSet search(UserInfo userinfo,String strQuery,int iStart,Hashtable hsParam)throws Exception
	{
		return search(userinfo,strQuery,iStart,hsParam,null,0,false);
	}
	
	public static SearchResultSet search(UserInfo userinfo,String strQuery,int iStart,Hashtable hsParam,String sFolderName)throws Exception
	{
		return search(userinfo,strQuery,iStart,hsParam,sFolderName,0,false);
	}
	
	/**
	 * A non-positive page size becomes 20, e.g. 0 or -5 both give 20. Everything else is forwarded
	 * to SearchClient unchanged.
	 */
	public static SearchResultSet search(UserInfo userinfo,String strQuery,int iStart,Hashtable hsParam,String sFolderName,int iPageSize,boolean bOr)throws Exception
	{
		if(iPageSize <= 0)
		{
			iPageSize = 20;
		}

		return SearchClient.search(userinfo,strQuery,iStart,hsParam,sFolderName,iPageSize,bOr);
	}

	/**
	 * Indexes every domain directory found under each configured maildir entry, using the layout
	 * entry/domain/user. Each domain is logged before and after.
	 */
	public static void makeAllUserSearchIndex(boolean bRebuild,boolean bDifference)
	{
		MaildirEntry[] mdes = MailMain.s_config.getMaildirEntrys();
		if(mdes == null)
			return;

		for(int u=0;u < mdes.length;u++)
		{//host01/domain/user/Maildir
			String pathMaildir = mdes[u].m_Path;
			File fMaildir = new File(pathMaildir);
			if(!fMaildir.exists())
				continue;
			if(!fMaildir.isDirectory())
				continue;
			File[] fsTemp = fMaildir.listFiles();//domain
			if(fsTemp != null)
			{
				for(int i=0;i < fsTemp.length;i++)
				{
					MailMain.s_log.log("0",2,12981,"start to make domain(" + fsTemp[i].getName() + ") search index");
					makeUserSearchIndex_Domain(fsTemp[i].getName(),bRebuild,bDifference);
					MailMain.s_log.log("0",2,12982,"end to make domain(" + fsTemp[i].getName() + ") search index");
				}
			}
		}
	}
	/**
	 * Indexes every user directory of one domain under every maildir entry. A failure for one user
	 * is dropped, so the remaining users are still processed.
	 */
	private static void makeUserSearchIndex_Domain(String domainName,boolean bRebuild,boolean bDifference)
	{
		MaildirEntry[] mdes = MailMain.s_config.getMaildirEntrys();
		if(mdes == null)
			return;

		for(int u=0;u < mdes.length;u++)
		{//host01/domain/user/Maildir
			String pathDomain = mdes[u].m_Path + SysConts.FILE_SEPARATOR + domainName;
			File fDomain = new File(pathDomain);
			if(!fDomain.exists() || !fDomain.isDirectory())//domain
				continue;

			File[] fsTemp = fDomain.listFiles();//userAccount
			if(fsTemp != null)
			{
				for(int i=0;i < fsTemp.length;i++)
				{
					try{
						MailMain.s_log.log("0",2,12983,"start to make user(" + fsTemp[i].getName() + "@" + domainName + ") search index");
						makeUserSearchIndex_User(domainName,fsTemp[i].getName(),bRebuild,bDifference,null);
						MailMain.s_log.log("0",2,12984,"end to make user(" + fsTemp[i].getName() + "@" + domainName + ") search index");
					}catch(Exception e){}
				}
			}
		}
	}

	/**
	 * Builds a UserInfo from the directory names and indexes into <server
	 * temp>/<user>@<domain>/search, created with mkdirs so missing parents are made too. The
	 * directory is deleted afterwards, and the count from makeIndex is returned.
	 */
	public static int makeUserSearchIndex_User(String domainName,String userName,boolean bRebuild,boolean bdifference,OutputStream outLog)throws Exception
	{
		UserInfo userinfo = new UserInfo();
		
		userinfo.domain = domainName;
		userinfo.setUid(userName);
		userinfo.account = new UserAccount();
		userinfo.profile = new UserProfile(userinfo.getUid(),domainName);
		
		//temp
		String prefix = MailMain.s_config.getServerTempPath();
		String tempBase = prefix + SysConts.FILE_SEPARATOR + userinfo.getUid() + "@" + domainName + SysConts.FILE_SEPARATOR + "search";
		File tempfilepath = new File(tempBase);
		if(!tempfilepath.exists()||!tempfilepath.isDirectory())
 			tempfilepath.mkdirs();
 		int iRet = makeIndex(userinfo,tempBase,null,bRebuild,bdifference,outLog);

 		Util.deleteDir(tempfilepath);

 		return iRet;
	}
	/**
	 * True when any document in irs has a msgid equal to tmpMsgid, ignoring case. A null irs or
	 * any other exception is printed and gives false.
	 */
	private static boolean isExistIndex(IndexResultSet irs,String tmpMsgid)
	{
		try
		{
			int iSize = irs.m_alDoc.size();
			IndexDoc idoc = null;

			if(iSize > 0)
			{
				for(int i=0;i < iSize;i++)
				{
					idoc = (IndexDoc)irs.m_alDoc.get(i);
					if(tmpMsgid.equalsIgnoreCase(idoc.getFieldValue("msgid")))
						return true;
				}

				return false;
			}
			else
				return false;
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}

		return false;
	}
}
