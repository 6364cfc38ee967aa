/*
 * Builds and queries a full-text index over archived mail. Each root in m_alArchiveItmes has a
 * data directory of paired .arcdig digest files and .arcdata data files, and each digest line
 * names one message by its byte range in the data file. autoProcessDig walks the digests in sorted
 * order, starting from positions saved in each root's IndexBuild. processDigFile hands each line
 * to makeSearchIndex, which parses that range and adds a document to the shared static
 * LIndexServer. search and getEntity build IndexQuery trees, and restore_dump copies matched
 * messages back out. init must run first, since it creates m_LIndexServer.
 */
package dorvetix.archive;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;

import org.apache.lucene.index.Term;
import org.apache.lucene.search.TermQuery;

import dorvetix.io.ReadLineInput;
import dorvetix.mime.HeaderPair;
import dorvetix.mime.Message;
import dorvetix.util.BooleanObj;
import dorvetix.util.ByteBuffer;
import dorvetix.util.LongObj;
import dorvetix.util.SysConts;
import dorvetix.util.TMConfig;
import dorvetix.util.UserAccount;
import dorvetix.util.Util;
import dorvetix.web.MailMain;
import dorvetix.web.MessageAdmin;
import dorvetix.web.ServerConf;
import dorvetix.web.UserInfo;

import ixletec.log.SessionIDAdmin;
import ixletec.lucene.IndexDoc;
import ixletec.lucene.IndexField;
import ixletec.lucene.IndexQuery;
import ixletec.lucene.IndexResultSet;
import ixletec.lucene.LIndexServer;
import ixletec.lucene.LUtil;

public class ArchiveEngine {

    private  String m_digPath = null;
    private  String m_indexPath = null;

    /**
     * Shared index server for every archive read and write. It stays null until init builds it, so
     * every indexing, delete and search method here depends on init having run.
     */
    public static LIndexServer m_LIndexServer = null;

    private static GetArchiveIndexPath m_GetArchiveIndexPath = null;

    /**
     * Name of the index passed to every LIndexServer call in this class, so adds, deletes, commits
     * and searches all address the same index.
     */
    public static String m_ArchiveKey = "archive";

   

    /**
     * Archive roots, searched in list order. findDataFile returns the first root whose data
     * directory holds the named file, so the order decides which copy wins when two roots share a
     * name.
     */
    public static ArrayList m_alArchiveItmes = new ArrayList();

    private static ArchiveThread m_ArchiveThread = new ArchiveThread();

    /**
     * Stand-alone entry point: fills in a minimal ServerConf with fixed local paths and runs one
     * digest pass by calling autoProcessDig directly, without init.
     */
    public static void main(String[] args) {
        String ss = "";
        try {
            ss = Util.getDateFromString("2006-3-9").toLocaleString();
        }
        catch (Exception e) {
            
        }

        UserInfo userinfo = new UserInfo();
        userinfo.domain = "a.com";
        userinfo.setUid("tech");
        
        MailMain.s_config = new ServerConf();
        MailMain.s_config.conf.setProperty("server.mailserverpath",
                                           "d:\\turbomail");

        MailMain.s_config.setDefaultPath("d:\\turbomail");
        MailMain.s_config.setMailDirPath("d:\\turbomail\\tech");
        
        String tempBase = "d:\\temp";

        try {
            autoProcessDig();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Resolves the default archive root. It uses ServerConf.ARCHIVE_PATH when that is set,
     * otherwise the mail server path plus an archive subdirectory. A null setting is treated like
     * an empty one, so either case falls back.
     */
    public static String getArchivePath_FromSystemSet() {
    	
        String archivePath =  ServerConf.ARCHIVE_PATH;
        if (archivePath == null)
            archivePath = "";
        if (archivePath.equals("")) {
        	archivePath = MailMain.s_config.getMailServerPath() +
            SysConts.FILE_SEPARATOR + "archive";
        }
        return archivePath;
    }
    
    /**
     * Largest data file size in bytes, set by init from ARCHIVE_FILE_SIZE, which is in megabytes;
     * processDigFile compares message end offsets against it. While it is 0, as before init runs,
     * any end offset plus the 20 MB margin exceeds it.
     */
    private static long m_lMaxFileSize = 0;
    /**
     * Seeds the default root, clears a leftover index lock, builds the shared index server and
     * starts the archive thread. Run it before any indexing or search, because those methods read
     * m_LIndexServer and m_lMaxFileSize.
     */
    public static void init() {
    	// The default root is added only when the list is empty, so roots registered earlier are
    	// used instead of the system-set path, not alongside it.
    	if(m_alArchiveItmes.size()==0){
    	
    		ArchiveItem ai = new ArchiveItem();
    		ai.m_Name = "SystemSetArchivePath";
    		ai.m_Path = ArchiveEngine.getArchivePath_FromSystemSet();
    		m_alArchiveItmes.add(ai);
    		
    	}

        m_GetArchiveIndexPath = new GetArchiveIndexPath();
        MailMain.s_log.log("0", 2, 28372,
            "ArchiveEngine index path:" + m_GetArchiveIndexPath.getDirPath(null));

        // delete write.lock....
        String strLockFile = m_GetArchiveIndexPath.getDirPath(null) +
            SysConts.FILE_SEPARATOR +
            "write.lock";
        // The cast to long comes before the multiplication. For example, 2048 MB gives
        // 2,147,483,648 bytes, one more than an int can hold, so an int product would wrap to a
        // negative number.
        m_lMaxFileSize = ((long)MailMain.m_tmc.ARCHIVE_FILE_SIZE) * 1024 * 1024;
        File f = new File(strLockFile);
        // Lucene keeps write.lock in the index directory while a writer is open, and one left by
        // an earlier process would block new writers, so it is removed before the server opens the
        // index. File.delete returns false without throwing when there is no such file.
        try {
            f.delete();
        }catch(Exception e){}

        m_GetArchiveIndexPath = new GetArchiveIndexPath();
        // 60*60*1000 and 15*60*1000 are one hour and fifteen minutes written in milliseconds. The
        // path object supplies the index directory to the server.
        m_LIndexServer = new LIndexServer("SearchServer", 1000,
                                          60 * 60 * 1000, 15 * 60 * 1000,
                                          m_GetArchiveIndexPath,
                                          MailMain.s_log);

        File indexPathFile = new File(m_GetArchiveIndexPath.getDirPath(null));

        boolean bCreateIndex = false;
        // Creates the index directory when it is absent. mkdir makes only the last level, so the
        // parent directory must already exist.
        if (!indexPathFile.exists()) {
            indexPathFile.mkdir();
            bCreateIndex = true;
        }
        else {
            File[] fsIndex = indexPathFile.listFiles();
            if (fsIndex.length == 0)
                bCreateIndex = true;
        }

        // Started last, after m_LIndexServer and the size limit have been set.
        m_ArchiveThread.start();
    }

    /**
     * Returns the full path of dataFileName under the first root's data directory that contains
     * it. It returns null when no root has the file, and also when the root list is empty.
     */
    public static String findDataFile(String dataFileName) {
    	String strRet = null;
    	int iAiSize = m_alArchiveItmes.size();
    	for(int g=0;g<iAiSize;g++){
    		ArchiveItem ai = (ArchiveItem)m_alArchiveItmes.get(g);
    		String dataFile = ai.m_Path + SysConts.FILE_SEPARATOR +
                   "data" + SysConts.FILE_SEPARATOR +
                   dataFileName;
    		File file = new File(dataFile);
    		if(file.exists()){
    			strRet = dataFile;
    			break;
    		}
    	}
        return strRet;
    }

    /**
     * Resolves names the same way as findDataFile, looking under each root's data directory, which
     * is where autoProcessDig reads the .arcdig files from.
     */
    public static String findDigFile(String dataFileName) {
    	String strRet = null;
    	int iAiSize = m_alArchiveItmes.size();
    	for(int g=0;g<iAiSize;g++){
    		ArchiveItem ai = (ArchiveItem)m_alArchiveItmes.get(g);
    		String dataFile = ai.m_Path + SysConts.FILE_SEPARATOR +
                   "data" + SysConts.FILE_SEPARATOR +
                   dataFileName;
    		File file = new File(dataFile);
    		if(file.exists()){
    			strRet = dataFile;
    			break;
    		}
    	}
        return strRet;
    }

    /**
     * 自动处理摘要文件...
     */
    public static void autoProcessDig() {
    	// Runs one indexing pass over every root. For each root it gathers the digest files and
    	// sorts them. Each file still marked DOING is read on from its saved position, and after
    	// every file the new position, plus FINISH when the file is done, is stored in the root's
    	// IndexBuild.
    	int iSize = m_alArchiveItmes.size();
    	for(int g=0;g<iSize;g++){
    		ArchiveItem ai = (ArchiveItem)m_alArchiveItmes.get(g);
    		String archivePath = ai.m_Path;
    		String digPath = archivePath + SysConts.FILE_SEPARATOR + "data";
        File digPathFile = new File(digPath);
        // A missing data directory, or a plain file in its place, is logged and then returns from
        // the whole pass, so roots later in the list are not indexed this time.
        if (digPathFile.isFile() || !digPathFile.exists()) {
            MailMain.s_ArchiveServerLog.log("0", 1, 12324,
                                            "can't find the digpath:" +
                                            digPath);
            return;
        }
        
        String confPath = archivePath +
        SysConts.FILE_SEPARATOR +
        "conf";
        File confPathFile = new File(confPath);
        if (!confPathFile.exists()) {
        	confPathFile.mkdir();
        }
        
        IndexBuild ib = ai.getIndexBuild();
  
        File[] fls = digPathFile.listFiles();
        File digFile = null;
        Hashtable hashDigFile = new Hashtable();
        ArrayList alDigFile = new ArrayList();
        // Only plain files that end in .arcdig and do not begin with old are taken. The hashtable
        // maps each name back to its File once the names have been sorted.
        for (int i = 0; i < fls.length; i++) {
          digFile = fls[i];
          if (digFile.isFile() && digFile.getName().endsWith(".arcdig") && !digFile.getName().startsWith("old")) {
            String filename = digFile.getName();
            alDigFile.add(filename);
            hashDigFile.put(filename, digFile);
          }
        }

        // A root with no digests moves on to the next root, whereas a missing data directory ends
        // the whole pass.
        if (alDigFile.size() == 0) {
          continue;
        }
        
        //按文件名排...
        DigFileComparator comp = new DigFileComparator();
        Collections.sort(alDigFile,comp);
 	
        // Looked up before any new entries are added in the loop below, so it reflects only files
        // that were already recorded.
        IndexBuildItem ibiFirstDoing = ib.getFirstDoingIndexBuildItem();	//找到最下面的,未完成的数据...
        
        try {
          String dataFilename = null;
          digFile = null;
          long lRetPos = 0;

          for (int i = 0; i < alDigFile.size(); i++) {
            String filename = (String) alDigFile.get(i);
            System.out.println("dig filename:" + filename);
            digFile = (File) hashDigFile.get(filename);
            lRetPos = 0;

            // A file that is already recorded resumes at its saved byte offset; a new one starts
            // at 0 in the DOING state.
            IndexBuildItem ibi = ib.getIndexBuildItem(filename);
            if (ibi != null) {
              lRetPos = ibi.m_lReadPos;
            }
            else {
              ibi = new IndexBuildItem();
              ibi.m_digFileName = filename;
              ibi.m_iType = IndexBuildItem.m_IndexBuild_Type_DOING;
              ibi.m_lReadPos = 0;
              
              // A new digest whose name sorts before the earliest recorded unfinished one is
              // marked FINISH and never read. With b.arcdig as the first unfinished file, a new
              // a.arcdig gives compareTo > 0 and is skipped, while a new c.arcdig is indexed.
              if(ibiFirstDoing != null &&
            		  ibiFirstDoing.m_digFileName.compareTo(filename) > 0){
            	  ibi.m_iType = IndexBuildItem.m_IndexBuild_Type_FINISH;
              }

              ib.addIndexBuildItem(ibi);
              
              
            }
            

            // Only DOING files are read. FINISH entries stay in the build record but are left
            // untouched.
            if (ibi.m_iType == IndexBuildItem.m_IndexBuild_Type_DOING) {
              BooleanObj bEnd = new BooleanObj();
              bEnd.b = false;
              System.out.println("dig doing filename:" + filename);

              // The data file path is the digest path with its suffix swapped, so /r/data/x.arcdig
              // becomes /r/data/x.arcdata. lastIndexOf finds the final occurrence, which the
              // endsWith filter above guarantees is the suffix.
              dataFilename = digFile.getAbsolutePath();
              int iIndex = dataFilename.lastIndexOf(".arcdig");
              dataFilename = dataFilename.substring(0, iIndex);
              dataFilename = dataFilename + ".arcdata";

              // 调用索引生成...
              MailMain.s_ArchiveServerLog.log("0", 2, 10260958,
                                              "digFile name=" +
                                              filename +
                                              " ib.m_digFileName=" +
                                              ibi.m_digFileName +
                                              "lRetLine=" +
                                              lRetPos);

              // Returns the offset after the last line read, which becomes the next resume point.
              // It is 0 when the digest could not be opened or reading failed, so that file then
              // restarts from the top on the next pass.
              lRetPos = ArchiveEngine.processDigFile(ai,
            		  digFile, dataFilename, lRetPos, false, null, bEnd
                  );

              // The message language follows ServerConf.i_LOG_LANGUAGE; both branches log the same
              // values.
              if (ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE)
                  MailMain.s_ArchiveServerLog.log("0",
                                                  2,
                                                  1285,
                                                  "\u6210\u529f\u5904\u7406\u6458\u8981\u6587\u4ef6(" +
                                                  digFile.getAbsolutePath() +
                                                  ") \u6587\u4ef6\u540d(" +
                                                  dataFilename +
                                                  ")");
              else
                  MailMain.s_ArchiveServerLog.log("0",
                                                  2,
                                                  1285,
                                                  "success to process digfile(" +
                                                  digFile.getAbsolutePath() +
                                                  ") datafile(" +
                                                  dataFilename +
                                                  ")");

              // Saved even when bEnd is false, so the next pass continues from here instead of
              // rereading lines that are already indexed.
              ibi.m_lReadPos = lRetPos;

              // bEnd is set either by an end-marker line or by the data file nearing the size
              // limit. Once a file is FINISH, later passes do not read it again.
              if (bEnd.b) {
                MailMain.s_ArchiveServerLog.log("0",
                                                2,
                                                128532,
                                                "end to process digfile(" +
                                                digFile.getAbsolutePath() +
                                                ") datafile(" +
                                                dataFilename +
                                                ")");
                ibi.m_iType = IndexBuildItem.m_IndexBuild_Type_FINISH;
              }

              //存储起来...
              ib.save();
            }

          }
        }catch(Exception e) {
          // An exception ends the remaining digests of this root, but the outer loop still moves
          // on to the next root.
          MailMain.s_ArchiveServerLog.log("0", 1, 1283, e);
          e.printStackTrace();
        }
        // Saves once more after the loop ends or an exception stops it, which also records the
        // FINISH entries added for skipped files.
        ib.save();
    	}
    }

    public static void unlockIndex(String indexPath) {

    }

    /**
     * Removes every document whose datafilename equals the given name, then commits; the commit
     * runs even if the delete threw. makeSearchIndex stores only the bare file name, so pass a
     * name without directories. A null name does nothing.
     */
    public static void deleteArchiveIndex(String strArchiveDataFileName) {
        if (strArchiveDataFileName == null)
            return;
        try {
        m_LIndexServer.deleteDoc(m_ArchiveKey,
                                     new IndexField[] {
                                     new IndexField("datafilename",
                strArchiveDataFileName)});
        } catch (Exception e) {
        	e.printStackTrace();
        }

        m_LIndexServer.commitIndex(m_ArchiveKey);
        return;
    }

    /**
     * 处理某个归档文件...
     * @param digFileName String
     * @param out OutputStream
     */
    public static void processArchiveFile(ArchiveItem ai,String digFileName,
                                          String dataFileName, long lStartPos,
                                          boolean bDiff, OutputStream out) {

        // Re-indexes one digest from offset 0, whatever lStartPos holds, and writes numbered
        // status lines to out when out is given.
        BooleanObj bEnd = new BooleanObj();
        bEnd.b = false;
        try {

            File fDig = new File(digFileName);
            // A missing digest reports a 503 line to out, if there is one, and returns without
            // touching the index.
            if (!fDig.exists()) {
                if (out != null) {
                    out.write( ("503 digfile(" + digFileName +
                             ") don't exist\r\n").getBytes());
                }
                return;
            }

            if (ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE)
                MailMain.s_log.log(SessionIDAdmin.getSessionID(),
                                   2,
                                   1311071457,
                                   " \u5f00\u59cb\u6253\u5f00\u5f52\u6863\u7d22\u5f15\uff0c\u5f52\u6863\u6587\u4ef6:" + dataFileName);
            else
                MailMain.s_log.log(SessionIDAdmin.getSessionID(),
                                   2,
                                   1311071457,
                                   " start to open archivefile:" +
                                   dataFileName);

            // With bDiff set, processDigFile skips messages whose byte range is already indexed,
            // so running this again on the same pair adds only the missing ones.
            processDigFile(ai, fDig, dataFileName, 0, bDiff, out, bEnd);

        }
        catch (Exception e) {
            // Errors from writing to out or from processing are logged here and not rethrown.
            e.printStackTrace();

            if (ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE)
                MailMain.s_log.log(SessionIDAdmin.getSessionID(),
                                   1,
                                   1311071058,
                                   " \u521b\u5efa\u5f52\u6863\u7d22\u5f15\u9519\u8bef\uff0c\u5f52\u6863\u6587\u4ef6:" +
                                   dataFileName + " \u9519\u8bef :" + e.getMessage());
            else
                MailMain.s_log.log(SessionIDAdmin.getSessionID(),
                                   1,
                                   1311071058,
                                   " error to rebuildarchiveindex use archivefile:" +
                                   dataFileName + " message :" + e.getMessage());

        }

    }

    /**
     * Keys each found document by its datafile value, name:start:end, so processDigFile can test
     * each digest line with a hash lookup. A null result set gives null, and a duplicate key keeps
     * the last document.
     */
    private static Hashtable IndexResultSet2Hs(IndexResultSet irs){
    	if(irs == null) return null;
    	Hashtable hs = new Hashtable();
    	
    	int iSize = irs.m_alDoc.size();
    	for(int i=0;i<iSize;i++){
    		IndexDoc idoc = (IndexDoc)irs.m_alDoc.get(i);
    		String msguid = idoc.getFieldValue("datafile");
    		hs.put( msguid,idoc);
    	}
    	return hs;
    }
    /**
     * Reads digest lines from lStartPos, indexes each seven-field line and stops at an end-marker
     * line, then closes the digest and commits once. It returns -1 for a null digest, 0 if the
     * digest could not be opened or reading failed, and otherwise the offset after the last line
     * read.
     */
    public static long processDigFile(ArchiveItem ai, File digFile, String dataFileName, long lStartPos,
                                      boolean bDiff, OutputStream out,
                                      BooleanObj bEnd) {
        RandomAccessFile rfDig = null;
         if (digFile == null)
            return -1;

        long iCurPos = 0;

        	IndexResultSet irs = null;
        	// In diff mode the existing documents for this data file are fetched by its bare name,
        	// allowing up to 99999999 results in one call. A missing data file or a failed search
        	// leaves irs null, and then every line is indexed.
        	if (bDiff) {
        		try {
		    		File fData = new File(dataFileName);
        			if(fData.exists()){
        				String dfn = fData.getName();
		    	        TermQuery query = new TermQuery(
		    	        		new Term("datafilename", dfn));
		    	        irs = m_LIndexServer.searchDoc(m_ArchiveKey, query,0,99999999, -1);
        			}
        		}catch(Exception e) {
        			e.printStackTrace();
        		}
        	}
        	Hashtable hsIRS = IndexResultSet2Hs(irs);
       	
        	Hashtable hs = new Hashtable();
        	int iTotalMsgs = 0;
        	int iTotalAddMsgs = 0;
                
            IndexBuild ib = ai.getIndexBuild();
            try {

                rfDig = new RandomAccessFile(digFile, "r");
                ByteBuffer bb = new ByteBuffer();

                byte[] temp_bs = new byte[1024];
                byte[] szSpoolLine = null;
                LongObj lObj = new LongObj();
                String strLine = null;
                // Resuming mid-file relies on lStartPos being at a line start, which the offsets
                // this method returns always are.
                rfDig.seek(lStartPos);

                MailMain.s_ArchiveServerLog.log("0", 2, 1311071115,
                                                "open dataFileName :" +
                                                digFile.getName() +
                                                " lStartPos=" + lStartPos);

                while ( (szSpoolLine = ReadLineInput.ReadLine(rfDig, false,
                        lObj, bb, temp_bs)) != null) {
                    strLine = new String(szSpoolLine);
                    // 0 收件人/发件人(100为结束), 1 用户, 2 发件人, 3 时间(秒), 4 邮件编码, 5 开始位置, 6 结束位置
                    String[] strsDig = strLine.split(":");
                    // Every line read counts toward the total, including short lines and the end
                    // marker.
                    iTotalMsgs++;
                    // Lines without exactly seven fields are skipped silently. A colon inside any
                    // field changes the count, so such a line is skipped as well.
                    if (strsDig.length == 7) {
                        if (!strsDig[0].equals("100")) {
                            try {
                                // datafileField is built the same way as the datafile value
                                // makeSearchIndex stores. For example, /r/data/x.arcdata with
                                // offsets 0 and 2048 gives x.arcdata:0:2048.
                                int iIndex = dataFileName.lastIndexOf(SysConts.FILE_SEPARATOR);
                                String datafileField = dataFileName;
                                if(iIndex != -1)
                                	datafileField = datafileField.substring(iIndex+1);
                                
                                datafileField += ":"+
                                	strsDig[5] + ":" +
                                	strsDig[6];
                                // In diff mode a range that is already indexed is skipped and does
                                // not count toward iTotalAddMsgs.
                                if(bDiff== true && hsIRS!=null && hsIRS.containsKey(datafileField)){
                                	continue;
                                }
                                iTotalAddMsgs++;
                                // The document's msgid is built from the digest name up to its
                                // first dot plus the start offset, not from field 4; for example,
                                // x.arcdig at 2048 gives x_2048. getEntity and restore_dump_entity
                                // look messages up by this value.
                                String sMsgId = digFile.getName().substring(0,
                                		digFile.getName().indexOf(".")) + "_" + strsDig[5];

                                if (out != null) {
                                    out.write(("300 add archive file(" +  datafileField+ ") to index\r\n").getBytes());
                                }


                                // Field 3 holds seconds and is scaled to milliseconds. Field 0
                                // becomes the archive type, which decides how makeSearchIndex
                                // indexes recipients.
                                long lStart = Util.getLong4String(strsDig[5]);
                                long lEnd = Util.getLong4String(strsDig[6]);
                                makeSearchIndex(dataFileName, strsDig[1], strsDig[2],
                                                Util.getLong4String(strsDig[3]) * 1000,
                                                sMsgId,
                                                lStart,
                                                lEnd,
                                                Util.getInt4String(strsDig[0]));
                                
                                
                                // With a 100 MB limit (104,857,600 bytes), a message ending at
                                // 94,371,840 gives 94,371,840 + 20,971,520 = 115,343,360, which is
                                // past the limit, so bEnd is set. Reading still continues to the
                                // end marker or the end of the file. The check is skipped once the
                                // IndexBuild reports hasFinish.
                                if(bEnd != null &&
                                		!ib.hasFinish() &&
                                		m_lMaxFileSize < lEnd + 20*1024*1024/* 数据文件距上限不足20M时结束本档 */){
                                	bEnd.b = true;
                                }

                                if (ServerConf.i_LOG_LANGUAGE ==
                                    TMConfig.LOG_LANGUAGE_CHINESE)
                                    MailMain.s_ArchiveServerLog.log("0", 2,
                                        1287,
                                        "\u6210\u529f\u521b\u5efa\u7d22\u5f15\uff0c\u6570\u636e\u6587\u4ef6\u540d(" + dataFileName +
                                        ") \u7528\u6237(" + strsDig[1] + ") \u4ece(" +
                                        strsDig[2] + ") \u5230(" +
                                        new Date(Util.getLong4String(strsDig[3]) *
                                                 1000).
                                        toLocaleString() + ") \u90ae\u4ef6\u7f16\u7801(" +
                                        strsDig[4] +
                                        ") \u5f00\u59cb\u65f6\u95f4(" +
                                        Util.getLong4String(strsDig[5]) +
                                        ") \u7ed3\u675f\u65f6\u95f4(" +
                                        Util.getLong4String(strsDig[6]) +
                                        ") \u6536\u4ef6\u4eba/\u53d1\u4ef6\u4eba(" + strsDig[0] + ")");
                                else
                                    MailMain.s_ArchiveServerLog.log("0", 2,
                                        1287,
                                        "success to make index  dataFile(" +
                                        dataFileName +
                                        ") useraccount(" + strsDig[1] +
                                        ") from(" + strsDig[2] + ") time(" +
                                        new Date(Util.getLong4String(strsDig[3]) *
                                                 1000).
                                        toLocaleString() +
                                        ") messageId(" + strsDig[4] +
                                        ") start(" +
                                        Util.getLong4String(strsDig[5]) +
                                        ") end(" +
                                        Util.getLong4String(strsDig[6]) +
                                        ") rcptorsend(" + strsDig[0] + ")");
                            }
                            catch (Exception e) {
                                // A failure on one message is logged and the loop moves on, so one
                                // bad range does not stop the rest of the file.
                                MailMain.s_ArchiveServerLog.log("0", 1, 1286,
                                    "dataFileName :" + dataFileName +
                                    " message: " +
                                    e);
                                e.printStackTrace();
                            }
                        }
                        else {
                            //结束...
                            //存储当前位置...
                            iCurPos = rfDig.getFilePointer();
                            // A field 0 of 100 marks the end of the digest: the offset just past
                            // that line is kept, bEnd is raised and reading stops.
                            if(bEnd!=null)
                                bEnd.b = true;
                            	break;
                        }
                    }
                }

                // Reached after both a normal end of file and the end-marker break. If an
                // exception interrupts reading, this line is skipped and iCurPos stays 0, so the
                // method returns 0.
                iCurPos = rfDig.getFilePointer();

            }
            catch (Exception e) {
                e.printStackTrace();

                if (ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE)
                    MailMain.s_log.log(SessionIDAdmin.getSessionID(),
                                       1,
                                       1311071111,
                                       " \u521b\u5efa\u5f52\u6863\u7d22\u5f15\u9519\u8bef\uff0c\u5f52\u6863\u6587\u4ef6:" +
                                       dataFileName + " \u9519\u8bef :" +
                                       e.getMessage());
                else
                    MailMain.s_log.log(SessionIDAdmin.getSessionID(),
                                       1,
                                       1311071111,
                                       " error to rebuildarchiveindex use archivefile:" +
                                       dataFileName + " message :" +
                                       e.getMessage());
            }

        // A digest that never opened returns 0 without a commit.
        if (rfDig == null)
            return 0;

        Util.closeRandomAccessFile(rfDig);

        // One commit covers every document added in this call; makeSearchIndex itself never
        // commits.
        m_LIndexServer.commitIndex(m_ArchiveKey);
        
        // The 306 line reports lines read and documents added. For example, ten message lines,
        // three of them already indexed and no end marker, give TotalMsgs:10 TotalAddMsgs:7.
        if(out!=null){
        	try{
        		out.write(("306 archive files(TotalMsgs:"+iTotalMsgs+
        				" TotalAddMsgs:"+iTotalAddMsgs+")\r\n").getBytes());
        	}catch(Exception e ){}
        }

        return iCurPos;
    }

    /**
     * 从某个归档文件的某个位置开始修改索引...
     * @param digFileName String
     * @param lStartPos long
     */
    public static void modifyArchiveFile(ArchiveItem ai,String digFileName,
    		String dataFileName, long lStartPos) {

        // Indexes a digest from an offset the caller gives, with no diff check and no status
        // output. The end flag is discarded, and no IndexBuild position is updated.
        BooleanObj bEnd = new BooleanObj();
        bEnd.b = false;
        try {
            File fDig = new File(digFileName);
            processDigFile(ai, fDig, dataFileName, lStartPos, false,null,bEnd);

        }
        catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Re-reads a digest from lStartPos and passes each seven-field line to modifySearchIndex,
     * which commits after every message. Unlike processDigFile, it passes field 4 as the message
     * id, does not test field 0 and ignores IndexBuild. It returns the offset after the last line,
     * 0 if opening or reading failed, and -1 for null.
     */
    public static long modifyDigFile(File digFile, String dataFileName, long lStartPos) {
      RandomAccessFile rfDig = null;
       if (digFile == null)
          return -1;

      long iCurPos = 0;
      try {

              rfDig = new RandomAccessFile(digFile, "r");

              ByteBuffer bb = new ByteBuffer();

              byte[] temp_bs = new byte[1024];
              byte[] szSpoolLine = null;
              LongObj lObj = new LongObj();
              String strLine = null;
              rfDig.seek(lStartPos);

              while ( (szSpoolLine = ReadLineInput.ReadLine(rfDig, false,
                      lObj, bb, temp_bs)) != null) {
                  strLine = new String(szSpoolLine);
                  String[] strsDig = strLine.split(":");
                         // Each line is handled on its own, so a parse or index failure on one
                         // line is logged and the next line is read.
                         if(strsDig.length == 7){
                             try {

                                modifySearchIndex(dataFileName, strsDig[1], strsDig[2],
                                    Util.getLong4String(strsDig[3]) * 1000,
                                    strsDig[4],
                                    Util.getLong4String(strsDig[5]),
                                    Util.getLong4String(strsDig[6]),
                                    Util.getInt4String(strsDig[0]));


                                if (ServerConf.i_LOG_LANGUAGE ==
                                    TMConfig.LOG_LANGUAGE_CHINESE)
                                    MailMain.s_ArchiveServerLog.log("0", 2,
                                        1287,
                                        "\u6210\u529f\u521b\u5efa\u7d22\u5f15\uff0c\u6570\u636e\u6587\u4ef6(" + dataFileName +
                                        ") \u7528\u6237(" + strsDig[1] + ") \u53d1\u4ef6\u4eba(" +
                                        strsDig[2] + ") \u65f6\u95f4(" +
                                        new Date(Util.getLong4String(strsDig[3]) *
                                                 1000).
                                        toLocaleString() + ") \u90ae\u4ef6\u7f16\u7801(" +
                                        strsDig[4] +
                                        ") \u5f00\u59cb\u65f6\u95f4(" +
                                        Util.getLong4String(strsDig[5]) +
                                        ") \u7ed3\u675f\u65f6\u95f4(" +
                                        Util.getLong4String(strsDig[6]) +
                                        ") \u6536\u4ef6\u4eba/\u53d1\u4ef6\u4eba(" + strsDig[0] + ")");
                                else
                                    MailMain.s_ArchiveServerLog.log("0", 2,
                                        1287,
                                        "success to modify index  dataFile(" +
                                        dataFileName +
                                        ") useraccount(" + strsDig[1] +
                                        ") from(" + strsDig[2] + ") time(" +
                                        new Date(Util.getLong4String(strsDig[3]) *
                                                 1000).
                                        toLocaleString() +
                                        ") messageId(" + strsDig[4] +
                                        ") start(" +
                                        Util.getLong4String(strsDig[5]) +
                                        ") end(" +
                                        Util.getLong4String(strsDig[6]) +
                                        ") rcptorsend(" + strsDig[0] + ")");

                            }
                            catch (Exception e) {
                                MailMain.s_ArchiveServerLog.log("0", 1, 1286, e);
                                e.printStackTrace();

                            }
                       }

              }
              iCurPos = rfDig.getFilePointer();
          }
          catch (Exception e) {
              e.printStackTrace();
          }

      if (rfDig == null)
          return 0;

      Util.closeRandomAccessFile(rfDig);

      return iCurPos;

    }

    /**
     * 生产每个邮件的索引...
     * @param dataFile String
     * @param useraccount String
     * @param from String
     * @param ltime long
     * @param messageId String
     * @throws Exception
     */
    static int m_igMakeTimes = 0;

	/**
	 * Indexes one archived message. It copies bytes lStart to lEnd of dataFile into a temp file,
	 * parses that file as mail in a fresh working directory, and adds a document holding the
	 * parsed content plus the archive fields. It never commits. A failing copy throws to the
	 * caller, while parse and index failures are logged here.
	 */
	public static void makeSearchIndex(String dataFile, String useraccount,
		String from,
		long ltime, String messageId,
		long lStart, long lEnd,
		int iRcptorSend
		) throws Exception {
		
		// lSize is the message length in bytes, later stored as the size field; for example, start
		// 1000 and end 3048 give 2048.
		long lSize = lEnd - lStart;
		
		String strTempFile = MailMain.s_config.getServerTempFile("ss1");
		
		Util.copyFile(dataFile, strTempFile, lStart, lSize);
	
		// Counts calls across the process. On the 5001st call it requests a garbage collection and
		// resets to 0, so one request follows every 5001 messages.
		m_igMakeTimes++;
		if(m_igMakeTimes > 5000){
			try {
				System.gc();
			}catch(Exception e) {}
			
			m_igMakeTimes = 0;
		}

		File f = new File(dataFile);
		// Only the bare file name goes into the datafile and datafilename fields, which lets
		// findDataFile locate the file later under any root.
		String dataFileName = f.getName();

		IndexDoc indexDoc = new IndexDoc();

		Message tempMsg = new Message(
      Message.MSG_MAIL);
		tempMsg.m_iMsgid = messageId;
		tempMsg.m_Mbtype = "";

		// The working directory is named after messageId and cleared first, whether a stale file
		// or a directory holds that name, so parts from an earlier run are not mixed in.
		String strTempPath = MailMain.s_config.getTempPath() +
		    SysConts.FILE_SEPARATOR +
		    "archive_" + messageId;

		File fileTempPath = new File(strTempPath);

		if (fileTempPath.exists()) {
			if (fileTempPath.isFile()) {
				fileTempPath.delete();
			}
			else {
				Util.deleteDir(fileTempPath);
			}
		}

		fileTempPath.mkdir();

		try {

			// OpenWhole returns 0 on success. Any other value skips indexing, and the temp copies
			// are still removed below.
			int iRet = tempMsg.OpenWhole(strTempFile, strTempPath);

			String to = "";

			if (iRet == 0) {

				// When the message has an XTM value, parts 4 and 5 of its semicolon-separated list
				// replace the digest's sender and supply the recipients. With fewer than six parts
				// the array access throws, and the outer catch logs it. Without an XTM value, to
				// stays empty.
				String strXTM = tempMsg.getXTM();
				if (strXTM != null) {
					
					String[] strXTMs = strXTM.split(";");
					
					from = strXTMs[4];
					to = strXTMs[5];
				}

				try {

					Date d = new Date(ltime);

					HeaderPair pHP = tempMsg.m_MimePart.m_MimeHeader.
					    FindHeaderPair("Date");

					// The digest time sets the message date only when there is no Date header, but
					// it is always used for comparedate.
					if (pHP == null) {
						tempMsg.m_MessageDate = d;
					}

					LUtil.addMsg2Doc(tempMsg, indexDoc);

					indexDoc.addField("comparedate",
					    Util.formatDate(d),
					    IndexField.STORETYPE_YES,
					    IndexField.IndexType_NOT_ANALYZED);

					indexDoc.addField("msgid",
					    messageId,
					    IndexField.STORETYPE_YES,
					    IndexField.IndexType_NOT_ANALYZED);

					// Type 0 takes recipients from the digest's account list and the sender from
					// from. Any other type takes recipients from the XTM value, so without one it
					// indexes no realto values. Empty entries are skipped, so a;;b yields a and b.
					if (iRcptorSend == 0) {
						String[] strs = useraccount.split(";");
						if (strs != null && strs.length > 0) {
							for (int i = 0; i < strs.length; i++) {
								if (!strs[i].equals("")) {
									indexDoc.addField("realto",
											strs[i],
                      IndexField.STORETYPE_YES,
                      IndexField.IndexType_ANALYZED);
								}
							}
						}
						strs = from.split(";");
						if (strs != null && strs.length > 0) {
							for (int i = 0; i < strs.length; i++) {
								if (!strs[i].equals("")) {
									indexDoc.addField("realfrom",
											strs[i],
                      IndexField.STORETYPE_YES,
                      IndexField.IndexType_ANALYZED);
								}
							}
						}
					}
					else {
						String[] strs = to.split(";");
						if (strs != null && strs.length > 0) {
							for (int i = 0; i < strs.length; i++) {
								if (!strs[i].equals("")) {
									indexDoc.addField("realto",
											strs[i],
                      IndexField.STORETYPE_YES,
                      IndexField.IndexType_ANALYZED);
								}
							}
						}
						strs = from.split(";");
						if (strs != null && strs.length > 0) {
							for (int i = 0; i < strs.length; i++) {
								if (!strs[i].equals("")) {
									indexDoc.addField("realfrom",
											strs[i],
                      IndexField.STORETYPE_YES,
                      IndexField.IndexType_ANALYZED);
								}
							}
						}
					}

					// datafile names the exact byte range as name:start:end, the key that
					// processDigFile's diff check matches and restore_dump_entity splits.
					// datafilename lets deleteArchiveIndex remove every document of one data file.
					indexDoc.addField("datafile",
					    dataFileName + ":" + lStart + ":" + lEnd,
					    IndexField.STORETYPE_YES, IndexField.IndexType_NOT_ANALYZED);

					indexDoc.addField("datafilename",
					    dataFileName,
					    IndexField.STORETYPE_YES,
					    IndexField.IndexType_NOT_ANALYZED);
					    
					indexDoc.addField("archivetype",
					    String.valueOf(iRcptorSend),
					    IndexField.STORETYPE_YES, IndexField.IndexType_NOT_ANALYZED);

					indexDoc.addField("size",
							String.valueOf(lSize),
							IndexField.STORETYPE_YES,
							IndexField.IndexType_NOT_ANALYZED);

					// Added without a commit; processDigFile commits once after its loop.
					m_LIndexServer.addDoc(m_ArchiveKey, indexDoc);

					if (ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE)
						MailMain.s_log.log(SessionIDAdmin.getSessionID(),
						    2,
						    1311071421,
						    " \u521b\u5efa\u5f52\u6863\u7d22\u5f15\uff0c\u5f52\u6863\u90ae\u4ef6:" + messageId
						    );
					else
						MailMain.s_log.log(SessionIDAdmin.getSessionID(),
						    2,
						    1311071421,
						    " success to rebuildarchiveindex messageId:" +
						    messageId
						    );
				}
				catch (Exception e) {
					MailMain.s_ArchiveServerLog.log("0", 1, 1289, e);
					e.printStackTrace();
				}
			}

		}
		catch (Exception emsg) {
			MailMain.s_ArchiveServerLog.log("0", 1, 12342, emsg);

		}

		// Cleanup runs whether or not parsing succeeded: the message is closed before its working
		// directory and the temp copy are deleted.
		if (tempMsg != null) {
			tempMsg.Close();
		}

		Util.deleteDir(fileTempPath);

		try {
			File fMsg = new File(strTempFile);
			fMsg.delete();
		} catch (Exception e) {}
		tempMsg = null;
	}

	
    /**
     * 生产每个邮件的索引...
     * @param dataFile String
     * @param useraccount String
     * @param from String
     * @param ltime long
     * @param messageId String
     * @throws Exception
     */
    public static void modifySearchIndex(String dataFile, String useraccount,
                                         String from,
                                         long ltime, String messageId,
                                         long lStart, long lEnd,
                                         int iRcptorSend) throws Exception {

        // Builds the same document as makeSearchIndex, with these differences: the ss2 temp name,
        // no catch around the copy and the parse, no Date-header fallback, no datafilename field,
        // and a commit after each message. Term lookups on datafilename, as in deleteArchiveIndex
        // and the diff check, do not match documents added here.
        long lSize= (lEnd-lStart);

        String strTempFile = MailMain.s_config.getServerTempFile("ss2");

        // 读...
        Util.copyFile(dataFile, strTempFile, lStart, lSize);

        File f = new File(dataFile);
        String dataFileName = f.getName();

        Message tempMsg = new Message( Message.MSG_MAIL);
        tempMsg.m_iMsgid = messageId;
        tempMsg.m_Mbtype = "";


        IndexDoc indexDoc = new IndexDoc();

        String strTempPath = MailMain.s_config.getTempPath() +
            SysConts.FILE_SEPARATOR +
            "archive_" + messageId;

        File fileTempPath = new File(strTempPath);

        if (fileTempPath.exists()) {
            if (fileTempPath.isFile()) {
                fileTempPath.delete();
            }
            else
                Util.deleteDir(fileTempPath);
        }

        fileTempPath.mkdir();

        // OpenWhole has no surrounding catch here, so an exception from it propagates to
        // modifyDigFile's per-line handler.
        int iRet = tempMsg.OpenWhole(strTempFile, strTempPath);

        String to = "";

        if (iRet == 0) {
            // Parts 4 and 5 of the XTM value replace the sender and set the recipients, as in
            // makeSearchIndex.
            String strXTM = tempMsg.getXTM();
            if (strXTM != null) {
                String[] strXTMs = strXTM.split(";");
                from = strXTMs[4];
                to = strXTMs[5];
            }

            try {

                LUtil.addMsg2Doc(tempMsg, indexDoc);

                Date d = new Date(ltime);
                indexDoc.addField("comparedate",
                                  Util.formatDate(d),
                                  IndexField.STORETYPE_YES,
                                  IndexField.IndexType_NOT_ANALYZED);

                indexDoc.addField("msgid", messageId,
                                  IndexField.STORETYPE_YES,
                                  IndexField.IndexType_NOT_ANALYZED);

                // Recipients and sender are chosen by archive type as in makeSearchIndex: type 0
                // uses the account list for realto, and other types use the XTM recipients.
                if (iRcptorSend == 0) {
                    String[] strs = useraccount.split(";");
                    if (strs != null && strs.length > 0) {
                        for (int i = 0; i < strs.length; i++) {
                            if (!strs[i].equals(""))
                                indexDoc.addField("realto",
                                                  strs[i],
                                                  IndexField.STORETYPE_YES,
                                                  IndexField.IndexType_ANALYZED);
                        }
                    }
                    strs = from.split(";");
                    if (strs != null && strs.length > 0) {
                        for (int i = 0; i < strs.length; i++) {
                            if (!strs[i].equals(""))
                                indexDoc.addField("realfrom",
                                                  strs[i],
                                                  IndexField.STORETYPE_YES,
                                                  IndexField.IndexType_ANALYZED);
                        }
                    }
                }
                else {
                    String[] strs = to.split(";");
                    if (strs != null && strs.length > 0) {
                        for (int i = 0; i < strs.length; i++) {
                            if (!strs[i].equals(""))
                                indexDoc.addField("realto",
                                                  strs[i],
                                                  IndexField.STORETYPE_YES,
                                                  IndexField.IndexType_ANALYZED);
                        }
                    }
                    strs = from.split(";");
                    if (strs != null && strs.length > 0) {
                        for (int i = 0; i < strs.length; i++) {
                            if (!strs[i].equals(""))
                                indexDoc.addField("realfrom",
                                                  strs[i],
                                                  IndexField.STORETYPE_YES,
                                                  IndexField.IndexType_ANALYZED);
                        }
                    }
                }
                indexDoc.addField("datafile",
                                  dataFileName + ":" + lStart + ":" + lEnd,
                                  IndexField.STORETYPE_YES,
                                  IndexField.IndexType_NOT_ANALYZED);

                indexDoc.addField("archivetype",
                                  String.valueOf(iRcptorSend),
                                  IndexField.STORETYPE_YES,
                                  IndexField.IndexType_NOT_ANALYZED);

				indexDoc.addField("size",
					String.valueOf(lSize),
					IndexField.STORETYPE_YES,
					IndexField.IndexType_NOT_ANALYZED);

                m_LIndexServer.addDoc(m_ArchiveKey, indexDoc);

            } catch (Exception e) {
                MailMain.s_ArchiveServerLog.log("0", 1, 1289, e);
                e.printStackTrace();

            }

        }


        // In this method the working directory is removed before the message is closed.
        Util.deleteDir(fileTempPath);


        if (tempMsg != null) {
            tempMsg.Close();
        }

        try {
            File fmsg = new File(strTempFile);
            fmsg.delete();
        }catch(Exception e) {}
        // Commits after every message, unlike makeSearchIndex, which leaves the commit to
        // processDigFile.
        m_LIndexServer.commitIndex(m_ArchiveKey);

    }


    /**
     * Either archive type (0 or 1) as a required clause beside the query built so far; added as
     * optional clauses of that query they would let every document match.
     */
    private static IndexQuery bothArchiveTypes(IndexQuery iq) {
        // iqTypes holds the two type terms with flag 0, and the group is added with flag 1. The
        // accumulated query is added with flag 1 only when it has conditions, so an empty one
        // contributes nothing.
        IndexQuery iqTypes = new IndexQuery();
        iqTypes.addTermQuery("archivetype", "1", 0);
        iqTypes.addTermQuery("archivetype", "0", 0);
        IndexQuery iqSub = new IndexQuery();
        iqSub.addQuery(iqTypes, 1);
        if (iq.getConds() > 0)
            iqSub.addQuery(iq, 1);
        return iqSub;
    }

     /**
      * Runs an archive search for one user. Without a parameter table, strQuery is matched against
      * nine text and address fields. Otherwise each parameter narrows the query by wrapping what
      * has been built so far with a new group, and the archive type and showdate range come last.
      * Results are sorted on showdate and paged by iStart and iPagesize.
      */
     public static IndexResultSet search(String sessionid,String username,String domain,
                                        String strQuery, int iStart, int iPagesize, Hashtable hsParam)
             throws Exception  {

         // The own-archive restriction further down is applied only when this lookup returns a
         // user.
         UserInfo userinfo = UserInfo.getSimpleUserInfo(username, domain);



         IndexResultSet irs = null;

         String strStart = null;
         String strEnd = null;
         try {
             IndexQuery iq = new IndexQuery();
             if( strQuery == null ) strQuery = "";
             
             if( hsParam == null ) {
                 // An empty query with no parameter table adds no conditions, so the search runs
                 // on an empty IndexQuery.
                 if( !strQuery.equals("")) {
	                 iq.addQuery("content",strQuery,0);
	                 iq.addQuery("subject",strQuery,0);
	                 iq.addQuery("from",strQuery,0);
	                 iq.addQuery("fullfrom",strQuery,0);
	                 iq.addQuery("to",strQuery,0);
	                 iq.addQuery("fullto",strQuery,0);
                         iq.addQuery("realto",strQuery,0);
                         iq.addQuery("realfrom",strQuery,0);
                         iq.addQuery("attachment",strQuery,0);
                 }
             }
             else {
                     // datafile, attname and hasatt go straight into the current query with flag
                     // 1, and content and subject with flag 0, before any wrapping.
                     String strTemp = (String) hsParam.get("datafile");
                     iq.addTermQuery("datafile", strTemp, 1);
                     strTemp = (String) hsParam.get("content");
                     iq.addQuery("content", strTemp, 0);

                     strTemp = (String) hsParam.get("subject");

                     iq.addQuery("subject", strTemp, 0);

                     // Each free-text parameter becomes its own group. The group's fields are flag
                     // 0 alternatives, the group is added with flag 1, and the earlier query is
                     // added beside it with flag 1 when it has conditions. For query=x, a match on
                     // subject or content is then required alongside everything built so far.
                     strTemp = (String) hsParam.get("query");
                     if (strTemp != null && !strTemp.equals("")) {
                         IndexQuery iqSubSub = new IndexQuery();
                         iqSubSub.addQuery("subject", strTemp, 0);
                         iqSubSub.addQuery("content", strTemp, 0);

                         IndexQuery iqSub = new IndexQuery();
                         iqSub.addQuery(iqSubSub, 1);
                         if (iq.getConds() > 0)
                             iqSub.addQuery(iq, 1);
                         iq = iqSub;
                     }

                     // sender takes precedence. realfrom is read only when sender is absent, not
                     // when it is empty, so an empty sender adds no condition.
                     strTemp = (String) hsParam.get("sender");
                     if(strTemp == null )
                     	strTemp = (String) hsParam.get("realfrom");
                     if (strTemp != null && !strTemp.equals("")) {
                         IndexQuery iqSubSub = new IndexQuery();
                         iqSubSub.addQuery("from", strTemp, 0);
                         iqSubSub.addQuery("fullfrom", strTemp, 0);
                         iqSubSub.addQuery("realfrom", strTemp, 0);
                         IndexQuery iqSub = new IndexQuery();
                         iqSub.addQuery(iqSubSub, 1);
                         if (iq.getConds() > 0)
                             iqSub.addQuery(iq, 1);
                         iq = iqSub;
                     }

                     // rcpt works like sender: it falls back to realto when absent, and it
                     // searches the to, fullto and realto fields.
                     strTemp = (String) hsParam.get("rcpt");
                     if(strTemp == null )
                     	strTemp = (String) hsParam.get("realto");                     
                     if (strTemp != null && !strTemp.equals("")) {
                         IndexQuery iqSubSub = new IndexQuery();
                         iqSubSub.addQuery("to", strTemp, 0);
                         iqSubSub.addQuery("fullto", strTemp, 0);
                         iqSubSub.addQuery("realto", strTemp, 0);
                         IndexQuery iqSub = new IndexQuery();
                         iqSub.addQuery(iqSubSub, 1);

                         if (iq.getConds() > 0)
                             iqSub.addQuery(iq, 1);
                         iq = iqSub;
                     }

                     // account is split on semicolons or commas. With several parts, each part may
                     // match realto or realfrom. With one part the raw string is used, so a@x; is
                     // searched as a@x; rather than as the split a@x.
                     strTemp = (String) hsParam.get("account");
                     if( strTemp !=  null && !strTemp.equals("") ) {
                     	String[] strsUseraccount = strTemp.split("[;,]");
                     	if( strsUseraccount != null ) {
                     		 int iUseraccounts = strsUseraccount.length;
                     		 if( iUseraccounts != 1) {
                     			 IndexQuery iqSubSub = new IndexQuery();
                     			 for( int i = 0; i < iUseraccounts; i++ ) {
		                         iqSubSub.addQuery("realto", strsUseraccount[i], 0);
		                         iqSubSub.addQuery("realfrom", strsUseraccount[i], 0);
                     			 }
		                         
		                         IndexQuery iqSub = new IndexQuery();
		                         iqSub.addQuery(iqSubSub, 1);
		                         if (iq.getConds() > 0)
		                             iqSub.addQuery(iq, 1);
		                         iq = iqSub;
                     		 }
                     		 else {
                     			IndexQuery iqSubSub = new IndexQuery();
		                         iqSubSub.addQuery("realto", strTemp, 0);
		                         iqSubSub.addQuery("realfrom", strTemp, 0);
		                         
		                         IndexQuery iqSub = new IndexQuery();
		                         iqSub.addQuery(iqSubSub, 1);
		                         if (iq.getConds() > 0)
		                             iqSub.addQuery(iq, 1);
		                         iq = iqSub;
                     		}
                     	}
                     }

                     strTemp = (String) hsParam.get("attname");
                     iq.addQuery("attachment", strTemp, 1);
                     
                     strTemp = (String) hsParam.get("hasatt");
                     iq.addQuery("hasatt", strTemp, 1);

                     // A specific type value is required as given; -1, an empty value or a missing
                     // key adds the either-type group from bothArchiveTypes.
                     String archivetype = (String) hsParam.get("archivetype");
                     if (archivetype != null && !archivetype.equals("")) {//!=-1 收件人/发件人
                         if (!archivetype.equals("-1")) {
                        	 
                        	 IndexQuery iqSub = new IndexQuery();
                             iqSub.addQuery("archivetype", archivetype, 1);
                             if (iq.getConds() > 0)
                                 iqSub.addQuery(iq, 1);
                             iq = iqSub;
                         }else {//== -1收件人/发件人
                         	iq = bothArchiveTypes(iq);
                         }
                     }else {
                     	iq = bothArchiveTypes(iq);
                     }

                     String strStarttime = (String) hsParam.get("starttime");
                     String strEndtime = (String) hsParam.get("endtime");

                     if(strStarttime != null ) strStarttime = strStarttime.trim();
                     if(strEndtime != null ) strEndtime = strEndtime.trim();

                     // The range is added whenever either time key is present, even if blank. A
                     // missing or unparseable start becomes a fixed early date, and a missing or
                     // unparseable end becomes the current time, so sending only an empty endtime
                     // searches everything up to now.
                     if(strStarttime == null && strEndtime == null){
                             //什么也不做...
                     }else {
                     		
	                     if(strStarttime != null && !strStarttime.equals("")){
	                         try {
	                             strStart = Util.formatDate(Util.getDateFromString(
	                                     strStarttime
	                                     ));
	                         }catch(Exception de) {
	                             strStart = Util.formatDate(Util.getDateFromString("1900-01-01"));
	                         }
	           	        }else
                                    strStart = Util.formatDate(Util.getDateFromString("1900-01-01"));

	                    if(strEndtime != null && !strEndtime.equals("")){
	                           try {
	                             strEnd = Util.formatDate(
	                                        Util.getDateFromString(
	                                         strEndtime));
	                           }catch(Exception de) {
	                           	strEnd = Util.formatDate(new java.util.Date());
	                           }
	                    }else
                                    strEnd = Util.formatDate(new java.util.Date());
	                    	
		                  // Both bounds are inclusive and compared as the strings Util.formatDate
		                  // produces, so the range is only as precise as that format.
		                  iq.addTermRangQuery("showdate",strStart,strEnd,true,true);
                     }
             }

             // Non-admin accounts whose module sets only_view_self_archive must match their own
             // address in realto or realfrom. The showdate range added here uses strStart and
             // strEnd as the time block left them, which is null when that block did not run, as
             // when hsParam is null.
             if( userinfo != null && !userinfo.account.isUserType(UserAccount.usertype_SYSTEMADMIN)
                 && userinfo.account.m_UserModule != null
                 && userinfo.account.m_UserModule.only_view_self_archive){

                    // 只能查看自己的归档邮件...
                    IndexQuery iqSubSub = new IndexQuery();
                    iqSubSub.addQuery("realto",userinfo.getUseraccount_str(),0);
                    iqSubSub.addQuery("realfrom",userinfo.getUseraccount_str(),0);

                    IndexQuery iqSub = new IndexQuery();
                    iqSub.addQuery(iqSubSub, 1);
                    iqSub.addTermRangQuery("showdate",strStart,strEnd,true,true);
                    if(iq.getConds() > 0)
                        iqSub.addQuery(iq, 1);
                  iq = iqSub;
              }


             long nowtime = (new Date()).getTime();
             long usedtime = System.currentTimeMillis();
             // usedtime measures only this call, in milliseconds of wall time, and is stored on
             // the result set.
             irs = m_LIndexServer.search(m_ArchiveKey, iq,"showdate", iStart,iPagesize,-1);

             usedtime = System.currentTimeMillis() - usedtime;
	      nowtime = (new Date()).getTime();

             irs.m_usedtime = usedtime;

        }
        catch(Exception e) {
        	
        	// Any failure, including a null result from the search, is logged under the session
        	// id. irs is then returned as it stood, which may be null.
        	MailMain.s_log.log(sessionid,1,190213,e);
        	e.printStackTrace();
        }

        return irs;
    }

    /**
     * Lists the data files across all roots whose time falls in the requested range, with each
     * file's first and last digest times, size and line count. It returns the slice from
     * start_item to end_item. Times come from archiveFileTime, so a file named with a date is
     * placed by that date rather than by its modification time.
     */
    public static List getArchiveFileList(Hashtable hsParam)
    {
        int start_item = 0;
        int end_item = 0;
        long begin_time = 0;
        long end_time = 0;
        
        if( hsParam != null )
        {
            String tmpStr = (String)hsParam.get("start_item");
            // Missing or blank item bounds read as 0. With end_item at 0 the slice below is empty,
            // so a call without end_item returns an empty list.
            tmpStr = (tmpStr == null || "".equals(tmpStr)) ? "0" : tmpStr; 
            start_item = Util.getInt4String(tmpStr);
            
            tmpStr = (String)hsParam.get("end_item");
            tmpStr = (tmpStr == null || "".equals(tmpStr)) ? "0" : tmpStr;
            end_item = Util.getInt4String(tmpStr);
            
            // A blank time leaves 0: a begin time of 0 accepts every file, and an end time of 0
            // means no upper bound.
            tmpStr = (String)hsParam.get("start_time");
            tmpStr = tmpStr == null ? "" : tmpStr.trim();
            if( !"".equals(tmpStr) )
            {
                begin_time = Util.getDateFromString(tmpStr).getTime();
            }

            tmpStr = (String)hsParam.get("end_time");
            tmpStr = tmpStr == null ? "" : tmpStr.trim();
            if( !"".equals(tmpStr) )
            {
                end_time = Util.getDateFromString(tmpStr).getTime();
            }
        }

        List list = new ArrayList();
    	int iAiSize = m_alArchiveItmes.size();
    	for(int g=0;g<iAiSize;g++){
    		ArchiveItem ai = (ArchiveItem)m_alArchiveItmes.get(g);
    		String indexPath = ai.m_Path + SysConts.FILE_SEPARATOR + "data";
    		    
    		File file =  new File(indexPath);
    		// A missing data directory is created, and an empty one is then skipped.
    		if(!file.exists()) file.mkdir();
    		
    		String filename = "";
            String[] digTime = new String[2];
            String digfilename = "";
            int max_num = 0;
            if( file == null || file.listFiles()== null || file.listFiles().length <= 0 ) continue;
            else
            {
                File[] files = file.listFiles();
                max_num = files.length;
            }
    		
            long fileLastModified = 0;
            for( int i = 0; i < max_num; i++ )
            {
                File tmpFile = file.listFiles()[i];
                //在这里过滤一下
                filename = tmpFile.getName();
                // Any name ending in arcdata passes, with or without a dot before it.
                if( !filename.endsWith("arcdata") ) continue;
                
                // The date that begins the name, else the file's modification time.
                fileLastModified = archiveFileTime(tmpFile);
                // When end_time is set both bounds apply inclusively; otherwise only begin_time
                // applies. With begin 1000 and end 5000, a file timed 5000 is listed and one timed
                // 5001 is not.
                if( end_time > 0 )
                {
                    if( fileLastModified < begin_time || fileLastModified > end_time )
                    {
                        continue;
                    }
                }
                else
                {
                    if( fileLastModified < begin_time )
                    {
                        continue;
                    }
                }
                           
                
                // The digest sits beside the data file under the matching name, so x.arcdata is
                // read as x.arcdig.
                digfilename = indexPath +
                SysConts.FILE_SEPARATOR +
                Util.replace(filename,"arcdata", "arcdig");
                digTime = getDigTime(digfilename);
                
                // A missing or unreadable digest leaves the first time null, and both times then
                // become 0 so the formatted times still have a value.
                if( digTime == null || digTime[0] == null )
                {
                    digTime = new String[]{"0", "0"};
                }
                
                String[] archiveFileInfo = new String[5];
        		ArchiveFile af = new ArchiveFile();
                af.fileName = filename;
                af.archiveBeginTime = Util.getDateFromLong_str(Util.getLong4String(digTime[0]));
                af.archiveEndTime = Util.getDateFromLong_str(Util.getLong4String(digTime[1]));
                // Sizes are whole kilobytes by integer division: 1536 bytes shows as 1 KB, and
                // anything under 1024 bytes shows as 0 KB.
                af.fileSize = tmpFile.length() / 1024;
                af.fileSizeDesc = (tmpFile.length() / 1024) + " KB";
                // mailCount is the digest's line count, taken from the digest file rather than
                // from the index.
                af.mailCount = Util.getFileLine(digfilename);
                
                if( end_time > 0 )
                {
                    if( fileLastModified >= begin_time && fileLastModified <= end_time )
                    {
                        list.add(af);
                    }
                }
                else
                {
                    if( fileLastModified >= begin_time )
                    {
                        list.add(af);
                    }
                }
            }
    	}
        
        // The slice runs from start_item to end_item, capped at the list size. With 25 files,
        // start 10 and end 20 give items 10 to 19, while end 40 gives items 10 to 24. A start past
        // the end bound makes subList throw.
        int iSize = list.size();
        if (end_item < iSize)
            list = list.subList(start_item, end_item);
        else
            list = list.subList(start_item, iSize);

        return list;
    }
    
    /**
     * The date that begins an archive file's name (yyyyMMdd...); files named otherwise (the
     * "old00001.arcdata" files ArchiveMail writes for converted mail) by their modification time.
     */
    private static long archiveFileTime(File f) {
        String name = f.getName();
        // Names shorter than eight characters go straight to the modification time, as does a name
        // whose first eight characters do not parse.
        java.util.Date d = name.length() >= 8 ? Util.getDateFromString(name.substring(0, 8)) : null;
        return d != null ? d.getTime() : f.lastModified();
    }

    /**
     * Counts the data files across all roots using the same time filter and archiveFileTime rule
     * as getArchiveFileList, but without reading digests or paging, so it gives the total that
     * list pages are cut from.
     */
    public static int getArchiveFileCount(Hashtable hsParam) {
        long begin_time = 0;
        long end_time = 0;
        
        if( hsParam != null )
        {
            String tmpStr = (String)hsParam.get("start_time");
            tmpStr = tmpStr == null ? "" : tmpStr.trim();
            if( !"".equals(tmpStr) )
            {
                begin_time = Util.getDateFromString(tmpStr).getTime();
            }

            tmpStr = (String)hsParam.get("end_time");
            tmpStr = tmpStr == null ? "" : tmpStr.trim();
            if( !"".equals(tmpStr) )
            {
                end_time = Util.getDateFromString(tmpStr).getTime();
            }
        }
        
        int fileCount = 0;

    	int iAiSize = m_alArchiveItmes.size();
    	for(int g=0;g<iAiSize;g++){
    		ArchiveItem ai = (ArchiveItem)m_alArchiveItmes.get(g);
    		String indexPath = ai.m_Path + SysConts.FILE_SEPARATOR + "data";
    		    
    		File file =  new File(indexPath);
    		if( !file.exists() ) file.mkdir();
    		long fileLastModified = 0;
            // A missing directory is created first, and an empty directory then contributes
            // nothing.
            if(file.listFiles() == null || file.listFiles().length <= 0 ) continue;
    		else
            {
                // The filter keeps names ending in arcdata, the same test getArchiveFileList
                // applies.
                File[] archiveFiles = file.listFiles( new FilenameFilter(){
                    public boolean accept(File dir, String name) {
                        return name.endsWith("arcdata");   
                    }
                });
                int iLength = archiveFiles.length;
                File archiveFile = null;
                for( int i = 0; i < iLength; i++ )
                {
                    archiveFile = archiveFiles[i];
                    fileLastModified = archiveFileTime(archiveFile);
                    if( end_time > 0 )
                    {
                        if (fileLastModified >= begin_time && fileLastModified <= end_time) {
                            fileCount++;
                        }
                    }
                    else 
                    {
                        if (fileLastModified >= begin_time) {
                            fileCount++;
                        }
                    }
                }
            }

    	}
        
        return fileCount;
    }
    
    /**
     * Returns the time field (field 3, in seconds) of the digest's first and last lines as
     * millisecond strings, with element 0 from the first line and element 1 from the last. If the
     * file cannot be read, any element not yet set stays null and the file is closed.
     */
    private static String[] getDigTime(String digfilename) {
        
        long startTime = 0, endTime = 0;
        String[] digTime = new String[2];
        ByteBuffer bb = new ByteBuffer();
        byte[] temp_bs = new byte[1024];
        RandomAccessFile fis = null;
        byte[] bsLine = null;
        String sLine = null;
        LongObj lo = new LongObj();
        int indexTo, indexFrom = 0;
        String tmpStr = "";
        try
        {
            fis = new RandomAccessFile(new File(digfilename), "r");
            bsLine = ReadLineInput.ReadLine(fis, false, lo, bb, temp_bs);
            
            if (bsLine != null)
            {
                sLine = new String(bsLine, SysConts.New_InCharSet);
                indexFrom = 0;
                // Walks the first four colon-separated fields and keeps only the fourth. For
                // 0:u:s:1000:id:0:10 that gives 1000, stored as 1000000.
                for (int j = 0; j < 4; j++)
                {
                    indexTo = sLine.indexOf(":", indexFrom);
                    // When no further colon follows, the field runs to the end of the line, so a
                    // line with exactly four fields still yields its last one.
                    indexTo = indexTo < 0 ? sLine.length() : indexTo;
                    if (indexFrom < indexTo)
                    {
                        tmpStr = sLine.substring(indexFrom, indexTo);
                    }
                    indexFrom = indexTo + 1;
	
                    switch (j)
                    {
                      
                      case 3:
                          tmpStr = tmpStr == null ? "" : tmpStr;
                          digTime[0] = Util.getLong4String(tmpStr) * 1000 + "";
                      break;
                    case 0:
                    case 1:
                    case 2:
                    default:
                      break;
                    }
                }
                
            }
            
            // Cleared so the read from the end of the file starts with an empty buffer.
            bb.clear();
            long lFileLen = fis.length();
            fis.seek(lFileLen);
            // Starts from the end of the file. If the line read is empty, as a trailing newline
            // can produce, the read is repeated once to reach the last record.
            bsLine = ReadLineInput.RReadLine(fis, false, lo, bb, temp_bs);
            if (bsLine != null)
            {
                sLine = new String(bsLine, SysConts.New_InCharSet);
                if (sLine == null || "".equals(sLine))
                {
                    bsLine = ReadLineInput.RReadLine(fis, false, lo, bb, temp_bs);
                    sLine = new String(bsLine, SysConts.New_InCharSet);
                    sLine = new String(bsLine, SysConts.New_InCharSet);
                }
                indexFrom = 0;
                for (int j = 0; j < 4; j++)
                {
                    indexTo = sLine.indexOf(":", indexFrom);
                    indexTo = indexTo < 0 ? sLine.length() : indexTo;
                    if (indexFrom < indexTo)
                    {
                        tmpStr = sLine.substring(indexFrom, indexTo);
                    }
                    indexFrom = indexTo + 1;
	
                    switch (j)
                    {
                      
                      case 3:
                          tmpStr = tmpStr == null ? "" : tmpStr;
                          digTime[1] = Util.getLong4String(tmpStr) * 1000 + "";
                      break;
                    case 0:
                    case 1:
                    case 2:
                    default:
                      break;
                    }
                }
                
            }
            // On success the file is closed here; on an exception the catch closes it.
            fis.close();
        }
        catch (Exception e)
        {
            try {
                if (fis != null)
                {
                    fis.close();
                }
            }
            catch (IOException e1)
            {

            }
            e.printStackTrace();
        }
        
        return digTime;
    }
    
    /**
     * 生成从归档中搜索的条目...,用于恢复邮件...
     * @param account
     * @param msgid
     * @return ArchiveSearchEntity
     */
    public static ArchiveSearchEntity getEntity(String account, String msgid) {

        // Finds the archived message whose msgid equals the given value, optionally only among
        // documents where one of the given accounts appears in realto or realfrom. It returns the
        // first entity of at most five results sorted on showdate, and null for a null msgid or
        // when nothing matches.
        if (msgid == null)
            return null;

        IndexResultSet irs = null;
        IndexQuery iq = new IndexQuery();

        try {
            iq.addTermQuery("msgid", msgid, 0);

            // Accounts are split on semicolons or commas. As in search, a single part keeps the
            // raw string, so a@x, is matched exactly as written.
            if( account !=  null && !account.equals("") ) {
              	String[] strsUseraccount = account.split("[;,]");
              	if( strsUseraccount != null ) {
              		 int iUseraccounts = strsUseraccount.length;
              		 if( iUseraccounts != 1) {
              			 IndexQuery iqSub = new IndexQuery();
              			 for( int i = 0; i < iUseraccounts; i++ ) {
		                     iqSub.addQuery("realto", strsUseraccount[i], 0);
		                     iqSub.addQuery("realfrom", strsUseraccount[i], 0);
              			 }
              			 iq.addQuery(iqSub, 1);
              		 }
              		 else {
              		 	IndexQuery iqSub = new IndexQuery();
		                     iqSub.addQuery("realto", account, 0);
		                     iqSub.addQuery("realfrom", account, 0);
		                     iq.addQuery(iqSub, 1);
              		}
              	}
             }
        }
        catch (Exception e) {
		e.printStackTrace();
		return null;
        }

        irs = m_LIndexServer.search(m_ArchiveKey,  iq,"showdate", 0, 5,1);
       

        ArchiveSearchEntity tempEntity = null;
        if (irs != null) {
            if (irs.m_alDoc.size() > 0) {
                ArchiveSearchResultSet srs = new ArchiveSearchResultSet(irs);
                tempEntity = (ArchiveSearchEntity) srs.reLists.get(0);
                return tempEntity;

            }
        }

        return tempEntity;
	}

    /**
     *  恢复 / 拷贝到指定库 / 邮箱中
     * @param rs ArchiveSearchResultSet
     * @param useraccount String
     */
    public static void restore_dump(ArchiveSearchResultSet rs,
            				       String useraccount,
            				       String tempPath,
            				       String path,
            				       int iRestoreOrDump,
            				       String sArchivetype
            				)
        {
    	// Restores or dumps each entity of a result set whose archive type fits sArchivetype. When
    	// useraccount is given it first checks that the account owns the entity, and at the end it
    	// logs how many entities were handled.
    	int iSize = rs.reLists.size();
    	ArchiveSearchEntity tempEntity = null;
    	
        if (ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE)
            MailMain.s_log.log("0", 2, 12597, "\u5f00\u59cb\u6062\u590d\u90ae\u4ef6");
        else
            MailMain.s_log.log("0", 2, 12597,
                               " start to recover mail");
        int number = 0;
        for(int k=0;k<iSize;k++){
        	tempEntity = (ArchiveSearchEntity)rs.reLists.get(k);
       
        	boolean bRestore = false;
        	// A request for RCPT_SEND accepts entities of any type; any other request requires the
        	// entity's own type to equal it.
        	if( sArchivetype.equals(ArchiveSearchEntity.ArchiveType_RCPT_SEND) ){
                bRestore = true;
            }else if( tempEntity.sArchivetype.equals(sArchivetype) ){
                bRestore = true;
            }else{
                bRestore = false;
            }        
        	
        	if(bRestore ){
            	if( useraccount != null){
	            	// iTest picks the ownership check: 0 compares the sender, 1 searches the
	            	// recipients and -1 skips the check. For an RCPT_SEND request it follows the
	            	// entity's own type, so a SEND entity from A@x passes for useraccount a@x
	            	// because both sides are lower-cased.
	            	int iTest = -1;
	                if( sArchivetype.equals(ArchiveSearchEntity.ArchiveType_SEND) ){
	                    iTest = 0;
	                }else if( sArchivetype.equals(ArchiveSearchEntity.ArchiveType_RCPT)){
	                    iTest = 1;
	                }else if( sArchivetype.equals(ArchiveSearchEntity.ArchiveType_RCPT_SEND) ){
	                    if( tempEntity.sArchivetype.equals(ArchiveSearchEntity.ArchiveType_SEND) ){
		                    iTest = 0;
		                }else if( tempEntity.sArchivetype.equals(ArchiveSearchEntity.ArchiveType_RCPT) ) {
		                	iTest = 1;
		                }
	                }
	                
	                if( iTest == 0  ){
		                if( tempEntity.sRealfrom == null ||
		                        !useraccount.toLowerCase().equals(tempEntity.sRealfrom.toLowerCase()))
		                   bRestore = false;
	                }else if( iTest == 1 ){
		                // A received entity passes when any realto entry matches
		                // case-insensitively; a missing recipient list rejects it.
		                if(tempEntity.ssRealto != null ) {
		                	int y = 0;
		                	int iMatch = 0;
							for( y= 0; y < tempEntity.ssRealto.length; y++ ){
			                    if (useraccount.toLowerCase().equals(tempEntity.ssRealto[y].toLowerCase())) {
				                        iMatch = 1;
				                        break;
					           }
					        }
					        if( iMatch == 0 )
							bRestore = false;
							
		                }
		                else
		                    bRestore = false;
	               }
            	}
            	if( bRestore ){
                    restore_dump_entity(tempEntity, useraccount, tempPath, path, iRestoreOrDump);
                    // number counts every entity handed to restore_dump_entity, whether or not
                    // delivery there went through.
                    number++;
            	}
            }
        }
        
        if (ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE){
            MailMain.s_log.log("0", 2, 12597, useraccount + " \u90ae\u4ef6\u6062\u590d\u5b8c\u6210\uff0c\u5171 " + number + " \u5c01");
        }
        else{
            MailMain.s_log.log("0", 2, 12597,
            		"succuss to recover mail for" +
            		useraccount+",total:"+number			
            		);
        }
    }
    
    /**
     *  恢复 / 拷贝到指定库 / 邮箱中
     * @param entity ArchiveSearchEntity
     * @param useraccount String
     */
    public static void restore_dump_entity(ArchiveSearchEntity entity, String useraccount,
                                    String tempPath, String path, int iRestoreOrDump) {
    	
        // Extracts one message into tempPath under its msgid and delivers it: received mail to the
        // new folder and sent mail to send. Delivery is as an .eml file under path, or through the
        // mail system when path is null.
        String strTempFile = tempPath + SysConts.FILE_SEPARATOR + entity.sMsgid;

        File fArchiveMsg = new File(strTempFile);

        // A zero-length file under this name is removed. A non-empty one is reused as it is, and
        // the copy below is skipped.
        if (fArchiveMsg.exists()) {
            if (fArchiveMsg.length() == 0) {
                fArchiveMsg.delete();

            }
        }

        fArchiveMsg = new File(strTempFile);

        String strMsgid = entity.sMsgid;

        String dataFile = "";

        if (!fArchiveMsg.exists()) {

            // sDatafile holds name:start:end, and findDataFile locates the name under any root. An
            // unknown file, or a range that is empty or reversed, returns without delivering. For
            // x.arcdata:1000:3048 the copy takes 2048 bytes starting at offset 1000.
            String[] strs = entity.sDatafile.split(":");
            dataFile = findDataFile(strs[0]);
            if (dataFile == null)
                return;
            File file = new File(dataFile);
            if (!file.exists()){
                return;
            }

            long lStart = Util.getLong4String(strs[1]);
            long lEnd = Util.getLong4String(strs[2]);
            if (lEnd <= lStart){
                return;
            }

            Util.copyFile(dataFile, strTempFile, lStart, lEnd - lStart);
        }

        File fTest = new File(strTempFile);

        // An empty copy is logged as a failed recovery, and nothing is delivered.
        if (fTest.length() == 0) {
            if (ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE){
                MailMain.s_log.log("0", 1, 12597, "\u6062\u590d\u90ae\u4ef6\u5931\u8d25\uff0c\u6570\u636e\u6587\u4ef6(" + strTempFile + ")");
            }
            else{
                MailMain.s_log.log("0", 1, 12597,
                                        "fail to recover mail("+
                                        strTempFile + ")"
                                        );
            }
            return;
        }

        UserInfo userinfoArchive = null;

        // A ServerConf flag picks the UserInfo lookup here and the delivery route below. An
        // unknown account ends the restore without logging.
        if(ServerConf.b_TurboGate){
        	userinfoArchive = UserInfo.getSimpleUserInfo_gw(useraccount);
        }else {
            userinfoArchive = UserInfo.getSimpleUserInfo(useraccount);
        }


        if(userinfoArchive == null){
                return;
        }
            int iRet = 0;
        if( entity != null ) {
            // Received mail goes to the new folder and sent mail to the send folder; entities of
            // any other type are not delivered.
            if( entity.sArchivetype.equals(ArchiveSearchEntity.ArchiveType_RCPT) ){
	            //接收
            	if( path != null ) {
            		String filename = "";

                        filename = entity.sSubject;

                        String mailtime =  entity.sDate;

    				// The dump file name joins subject, msgid and date with underscores and adds
    				// .eml, then passes through changeAvailFileName with a limit argument of 128.
    				filename +=  "_" + entity.sMsgid +"_"+
                            mailtime +
                            ".eml";
                            filename = Util.changeAvailFileName(filename,128);
    
                        dump2Otherdir(path,
                                userinfoArchive.getUid(),
                                userinfoArchive.domain,
                                "new",
                                filename,
                                strTempFile);
	                }else {
                    // Without a dump path, the same flag decides the route: the message is either
                    // submitted to the local spool from the original sender to the account, or
                    // written straight into the mailbox folder.
                    if(ServerConf.b_TurboGate){
	                            MessageAdmin.submitLocalSpool(strTempFile,
	                                entity.sRealfrom,
	                                userinfoArchive.getUseraccount_str(),
	                                			"ARCHIVERECOVER",true);
	                	}
		                    else {
	                    	iRet = MessageAdmin.writeMailFile(
							userinfoArchive,
							strTempFile,
							strMsgid,"new");
		                    }
	                }
            }
            else if( entity.sArchivetype.equals(ArchiveSearchEntity.ArchiveType_SEND) ){
            	//发送
            	if( userinfoArchive != null ) {
            		
	 		if( path != null ) {
                        String filename = "";

	                if(entity != null) {
	                	filename = entity.sSubject;

	                        String mailtime = entity.sDate;
	    		    	filename += "_" +
	                            entity.sMsgid + "_" + mailtime + ".eml";
	                }
	                else {
	                	filename = entity.sMsgid + "_" + entity.sDate+ ".eml";
	                }
                        filename = Util.changeAvailFileName(filename,128);

	                        dump2Otherdir(path,
	                                userinfoArchive.getUid(),
	                                userinfoArchive.domain,
	                                "send",
	                                filename,
	                                strTempFile);
	
	                }else {
                        if( ServerConf.b_TurboGate) {
                        	MessageAdmin.submitLocalSpool(strTempFile,
                                entity.sRealfrom,
                                userinfoArchive.getUseraccount_str(),
                                			"ARCHIVERECOVER",true);
                        
                        }else {
                            iRet = MessageAdmin.writeMailFile(
						userinfoArchive,
						strTempFile,
						strMsgid,"send");
	                   }
	               }
                 }
            }
        }
    }
    

    /**
     * Copies a message file to path/domain/username/foldername/filename, creating each missing
     * level with mkdir. mkdir makes one level at a time and never creates path itself, so path
     * must already exist.
     */
    private static void dump2Otherdir(String path, String username, String domain,
                              String foldername,String filename,String file){
        String userpath = path + SysConts.FILE_SEPARATOR + domain;
        File fDomain = new File(userpath);
        if (!fDomain.exists())
            fDomain.mkdir();

        userpath = userpath + SysConts.FILE_SEPARATOR + username;
        File fUser = new File(userpath);
        if (!fUser.exists())
            fUser.mkdir();


                userpath = userpath + SysConts.FILE_SEPARATOR + foldername;
                File fFolder = new File(userpath);
                if (!fFolder.exists())
                    fFolder.mkdir();

                    String msgFile = userpath + SysConts.FILE_SEPARATOR +
                        filename;

            Util.copyFile(file, msgFile);
            }
        }
