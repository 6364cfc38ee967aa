package dorvetix.mailindex.mailstore.mailindex2;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;

import dorvetix.mailindex.IndexItem;
import dorvetix.mailindex.mailstore.MailIndexStoreInterface;
import dorvetix.mailindex.mailstore.MailStoreUtil;
import dorvetix.mailstore.index.MSIndexItem;
import dorvetix.mime.Message;
import dorvetix.util.SysConts;
import dorvetix.util.UserAccount;
import dorvetix.util.Util;
import dorvetix.web.MailMain;

public class MailIndexStoreInterfaceImpl_MailIndex2 implements MailIndexStoreInterface {

	/**
	 * Each folder has an index file, a data file of serialized records, and a tmp data file used
	 * only while rebuilding.
	 */
	public static String MAILINDEX2FILE_SUFFIX = ".mailindex2";
	public static String MAILINDEX2DATAFILE_SUFFIX = ".mailindex2.data";
	public static String MAILINDEX2DATAFILE_TMP_SUFFIX = ".mailindex2.data.tmp";
	public static String MAILINDEX2_FOLDER = "mailindex2";


	public MailIndexStoreInterfaceImpl_MailIndex2() {
		super();
	}

	/* (non-Javadoc)
	 * @see dorvetix.mailindex.mailstore.MailIndexStoreInterface#init()
	 */
	public void init() {

	}
	/**
	 * Each file-name builder also creates the mailindex2 directory on demand; mkdir makes only
	 * that last level, so the user path must already exist.
	 */
	private static String getMailIndex2_FileName(String uid,String domain,String strFolder){
		StringBuffer sb = new StringBuffer();
		String strSuitPath = UserAccount.getSuitUserPath_static(uid, domain);
		sb.append(strSuitPath);
		sb.append(SysConts.FILE_SEPARATOR);
		sb.append(MAILINDEX2_FOLDER);
		sb.append(SysConts.FILE_SEPARATOR);
		File f = new File(sb.toString());
		if(!f.exists()){
			f.mkdir();
		}
		sb.append(strFolder);
		sb.append(MAILINDEX2FILE_SUFFIX);
		return sb.toString();
	}
	protected static String getMailIndex2Data_FileName(String uid,String domain,String strFolder){
		StringBuffer sb = new StringBuffer();
		String strSuitPath = UserAccount.getSuitUserPath_static(uid, domain);
		sb.append(strSuitPath);
		sb.append(SysConts.FILE_SEPARATOR);
		sb.append(MAILINDEX2_FOLDER);
		sb.append(SysConts.FILE_SEPARATOR);
		File f = new File(sb.toString());
		if(!f.exists()){
			f.mkdir();
		}
		sb.append(strFolder);
		sb.append(MAILINDEX2DATAFILE_SUFFIX);
		return sb.toString();
	}
	private static String getMailIndex2Data_Tmp_FileName(String uid,String domain,String strFolder){
		StringBuffer sb = new StringBuffer();
		String strSuitPath = UserAccount.getSuitUserPath_static(uid, domain);
		sb.append(strSuitPath);
		sb.append(SysConts.FILE_SEPARATOR);
		sb.append(MAILINDEX2_FOLDER);
		sb.append(SysConts.FILE_SEPARATOR);
		File f = new File(sb.toString());
		if(!f.exists()){
			f.mkdir();
		}
		sb.append(strFolder);
		sb.append(MAILINDEX2DATAFILE_TMP_SUFFIX);
		return sb.toString();
	}
	
	/**
	 * Defaults to converting an old mailindex file on first access.
	 */
	protected static MailIndex2 getMailIndex2(String username,String domain,String mbtype){
		return getMailIndex2(username,domain,mbtype,true);
	}
	/**
	 * @param bConvertOld 可以在初始化用户后屏蔽该转换逻辑，提供自身处理
	 */
	protected static MailIndex2 getMailIndex2(String username,String domain,String mbtype,boolean bConvertOld){
		
		//如果mailindex1存在并且大于512字节，转换到mailindex2
		//如果mailindex2已经存在，不转换
		String indexFile = MailIndexStoreInterfaceImpl_MailIndex2.getMailIndex2_FileName(username, domain, mbtype);
		if(bConvertOld){
			String mi1indexFile = UserAccount.getMailIndexFile(username,domain,mbtype);
			String mi1indexFile_bk = new StringBuilder(String.valueOf(mi1indexFile)).append(".bk").toString();
			
			File fmi1 = new File(mi1indexFile);
			File fmi2 = new File(indexFile);
	
			// Conversion runs only when an old index exists and no mailindex2 file does yet. Old
			// files of 512 bytes or less are not converted but are still moved aside.
			if(fmi1.exists() && !fmi2.exists()){
				if(fmi1.length()>512)
					MailIndexToMailIndex2.convert_User(domain,username);
				File fmi1_bk = new File(mi1indexFile_bk);
				// If the rename fails the old file is deleted, so the check above cannot start a
				// second conversion.
				if(!fmi1.renameTo(fmi1_bk)){
					fmi1.delete();
				}
			}
		}
		
		MailIndex2 mi2 = null;
		try{
			// Yields null when loading fails; every caller checks for null.
			mi2 = MailIndex2.getMailIndex2(username,domain,mbtype, indexFile);
		}catch(Exception e){
			MailMain.s_log.log("0",1,7209,e);
		}
		return mi2;
	}
	
	/**
	 * 将mailindexitem对象转换成二进制
	 * @param ii
	 * @return
	 */
	private static byte[] getBs4IndexItem(IndexItem ii){
		byte[] bsRet = null;
		try{
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
		    ObjectOutputStream oosIndex = null;
	
		    oosIndex = new ObjectOutputStream(baos);
		    oosIndex.writeObject(ii);
		    
		    bsRet = baos.toByteArray();
		    
		    oosIndex.close();
		    baos.close();
			
		}catch(Exception e){
			MailMain.s_log.log("0",1,7208,e);
		}
		return bsRet;
	}
	/**
	 * 将二进制还原成mailindexitem对象
	 * @param bs
	 * @return
	 */
	private static IndexItem getIndexItemFromBs(byte[] bs){
		IndexItem ii = null;
		try{
			ByteArrayInputStream bais = new ByteArrayInputStream(bs);
		    ObjectInputStream oisIndex = null;
		    
		    oisIndex = new ObjectInputStream(bais);
		    ii = (IndexItem)oisIndex.readObject();
		    
		    oisIndex.close();
		    bais.close();
		}catch(Exception e){
			MailMain.s_log.log("0",1,7207,e);
		}
		
		return ii;
	}
	/**
	 * 根据数据文件的RandomAccessFile句柄，获得indexitem对象
	 * @param ii2
	 * @param rafDataFile
	 * @return
	 */
	private static IndexItem getIndexItemFromDataFile(IndexItem2 ii2,RandomAccessFile rafDataFile){
		IndexItem ii = null;
		if(ii2==null)return null;
		if(rafDataFile==null)return null;
		
		FileChannel fc = null;
		FileLock fl = null;
		try{
			fc = rafDataFile.getChannel();
			fl = null;
			//获得文件锁
			int iTry = 5;
			int i=0;
			// The lock is tried up to 7 times, with a 2-second sleep between tries, so the wait
			// before giving up is about 12 seconds.
			while((fl=Util.getFileLock(fc))==null){
				if(i>iTry){
					throw new Exception("can't lock index file");
				}
				i++;
				Thread.sleep(2000);//出问题时，休眠2秒
			}
			// m_lStart and m_lObjSize must describe a record written by writerIndexItem2DataFile
			// into this same data file. The size is cast to int, so one record must fit in an
			// int-sized byte array.
			rafDataFile.seek(ii2.m_lStart);
			byte[] bs = new byte[(int)ii2.m_lObjSize];
			rafDataFile.read(bs);
			
			ii = getIndexItemFromBs(bs);
		}catch(Exception e){
			MailMain.s_log.log("0",1,7206,e);
		}
		// Released outside the try so the lock is given back even when the seek, read or
		// deserialization fails.
		Util.releaseFileLock(fl);
		
		return ii;
	}
	protected static int writerIndexItem2DataFile(IndexItem2 ii2,IndexItem ii,RandomAccessFile rafDataFile){
		if(ii2==null)return 1;
		if(ii==null)return 1;
		if(rafDataFile==null) return 2;
		FileChannel fc = null;
		FileLock fl = null;
		try{
			fc = rafDataFile.getChannel();
			fl = null;
			//获得文件锁
			int iTry = 5;
			int i=0;
			while((fl=Util.getFileLock(fc))==null){
				if(i>iTry){
					throw new Exception("can't lock index file");
				}
				i++;
				Thread.sleep(2000);//出问题时，休眠2秒
			}
			byte[] bs = getBs4IndexItem(ii);
			// Records are always appended, so the data file only grows: with a 1000-byte file and
			// a 300-byte record, m_lStart becomes 1000, m_lObjSize 300, and the file ends at 1300.
			// Records that no entry points to stay in place until rebuildMailIndex2 copies the
			// live ones out.
			long fileLength = rafDataFile.length();
			rafDataFile.seek(fileLength);
			rafDataFile.write(bs);
			
			// The offsets are set only after the write returns, so if serialization or the write
			// throws, ii2 keeps its earlier offsets.
			ii2.m_lObjSize = bs.length;
			ii2.m_lStart = fileLength;
			
		}catch(Exception e){
			MailMain.s_log.log("0",1,7205,e);
			Util.releaseFileLock(fl);
			return 3;
		}
		Util.releaseFileLock(fl);
		
		return 0;
	}
	
	
	/**
	 * usernmae文件夹创建表，固定返回0
	 */
	public int createTable(int mailstoreid,String username, String domain) {
		//mailindex2是文件型的，不需要创建表
		//在第一次添加关于用户或者文件夹到index时，自动创建该用户对应的
		//索引文件
		return 0;
	}

	public int deleteTable(int mailstoreid,String username, String domain) {
		//mailindex2是文件型的，不需要删除表
		return 0;
	}

	/**
	 * usernmae文件夹清除该folder对应的数据，固定返回0
	 */
	public int clearMsg(String username, String domain, String mbtype) {
		Object objLock = MailIndex2Lock.getLockObj(username, domain, mbtype);
		synchronized(objLock){
			// The in-memory entries are cleared before both files are deleted, all under the
			// folder lock.
			MailIndex2 mi2 = MailIndexStoreInterfaceImpl_MailIndex2.getMailIndex2(username, domain, mbtype);
			if(mi2!=null){
				//清理掉hashtable
				mi2.clean();
			}
			//删除indexfile
			String strFilename = MailIndexStoreInterfaceImpl_MailIndex2.getMailIndex2_FileName(username, domain, mbtype);
			File f = new File(strFilename);
			f.delete();
			//删除数据文件
			strFilename = MailIndexStoreInterfaceImpl_MailIndex2.getMailIndex2Data_FileName(username, domain, mbtype);
			f = new File(strFilename);
			f.delete();
		}
		return 0;
	}

	public int moveMsg(String username,String domain,String old_mbtype,String new_mbtype,String msgid){
		Object objLock = MailIndex2Lock.getLockObj(username, domain, old_mbtype);
		synchronized(objLock){
			try{
				MailIndex2 mi2Old = MailIndexStoreInterfaceImpl_MailIndex2.getMailIndex2(username, domain, old_mbtype);
				if(mi2Old==null){
					return 1;
				}
				IndexItem2 ii2Old = mi2Old.getIndexItem2(msgid);
				if(ii2Old==null){
					return 2;
				}
				//获得indexitem
				String strDatafileOld = MailIndexStoreInterfaceImpl_MailIndex2.getMailIndex2Data_FileName(username, domain, old_mbtype);
				// Closed right after the read so the source data file is not held while the target
				// folder is written.
				RandomAccessFile rafDataOld = new RandomAccessFile(strDatafileOld,"rw");
				IndexItem ii = MailIndexStoreInterfaceImpl_MailIndex2.getIndexItemFromDataFile(ii2Old, rafDataOld);
				rafDataOld.close();
				//构造新的index2
				MailIndex2 mi2New = MailIndexStoreInterfaceImpl_MailIndex2.getMailIndex2(username, domain, new_mbtype);
				if(mi2New==null){
					return 3;
				}
				IndexItem2 ii2New = new IndexItem2();
				// The moved entry gets flag 0, which the list methods treat as unread.
				ii2New.m_iMailFlag = 0;
				ii2New.m_sMailFileName = msgid;
				ii2New.m_lMessageDate = ii2Old.m_lMessageDate;
				ii2New.m_lModifyTime = ii2Old.m_lModifyTime;
				//构造新的indexitem到新文件夹的数据文件中
				String strDatafileNew = MailIndexStoreInterfaceImpl_MailIndex2.getMailIndex2Data_FileName(username, domain, new_mbtype);
				RandomAccessFile rafDataNew = new RandomAccessFile(strDatafileNew,"rw");
				// The record is copied into the target folder's data file; the old record stays in
				// the source data file as dead space.
				int iRet = MailIndexStoreInterfaceImpl_MailIndex2.writerIndexItem2DataFile(ii2New, ii, rafDataNew);
				rafDataNew.close();
				// Both indexes change only after the record copy returned 0, and both are saved
				// right after.
				if(iRet==0){
					//删除旧的index2
					mi2Old.removeIndexItem2(msgid);
					//添加新的index2
					mi2New.addIndexItem2(msgid, ii2New);
					//保存index
					mi2Old.save();
					mi2New.save();
				}
			}catch(Exception e){
				MailMain.s_log.log("0",1,7210,e);
			}
			return 0;
		}
	}
	/**
	 * usernmae文件夹mbtype下添加对应索引数据
	 */
	public int addIndexItem(String username, String domain, String mbtype, MSIndexItem msii) {
		if(msii==null)return 1;
		Object objLock = MailIndex2Lock.getLockObj(username, domain, mbtype);
		synchronized(objLock){
			IndexItem ii = MailStoreUtil.MSIndexItem2IndexItem(msii);
			
			MailIndex2 mi2 = null;
			try{
				 // The index and the data file come from msii.m_sMbtype, while the lock is taken
				 // on mbtype, so callers must pass the same folder in both.
				 mi2 = getMailIndex2(username,domain,msii.m_sMbtype);
				 if(mi2==null){
					 return 3;
				 }
			}catch(Exception e){
				MailMain.s_log.log("0",1,7211,e);
				return 5;
			}
			
			IndexItem2 ii2New = new IndexItem2();
			ii2New.m_iMailFlag = msii.m_iMailFlag;
			ii2New.m_sMailFileName = msii.m_sMailFileName;
			// A message with no date is stamped with the current time.
			if(msii.m_dMessageDate==null){
				ii2New.m_lMessageDate = (new Date()).getTime();
			}else{
				ii2New.m_lMessageDate = msii.m_dMessageDate.getTime();
			}
			
			ii2New.m_lModifyTime = msii.m_lModifyTime;
			
			
			//构造新的indexitem到数据文件中
			String strDatafile2 = MailIndexStoreInterfaceImpl_MailIndex2.getMailIndex2Data_FileName(username, domain, msii.m_sMbtype);
			try{
				RandomAccessFile rafData2 = new RandomAccessFile(strDatafile2,"rw");
				int iRet = MailIndexStoreInterfaceImpl_MailIndex2.writerIndexItem2DataFile(ii2New, ii, rafData2);
				rafData2.close();
				// The index entry is added only when the record was appended; return codes are 1
				// for null input, 3 for no index, 5 for a load error and 4 for a write error.
				if(iRet==0){
					//添加新的index2
					mi2.addIndexItem2(msii.m_sMailFileName, ii2New);
					//保存index(做事务处理时,不执行)
					if(!mi2.bBeginSaveTransaction){
						mi2.save();
					}
				}
			}catch(Exception e){
				MailMain.s_log.log("0",1,7212,e);
				return 4;
			}
			
		}
			
		return 0;
	}

	/**
	 * *此方法还没实现,mailindex2还没实现indexitem到message的转换，暂时返回0
	 */
	public int addIndexItem(String username, String domain, String mbtype, String msgid, Message msg) {
		System.out.println("addIndexItem by message");
		return 0;
	}

	/**
	 * usernmae文件夹mbtype下删除对应索引数据
	 */
	public int delIndexItem(String username, String domain, String mbtype, String msgid) {
		MailIndex2 mi2 = null;
		try{
			 mi2 = getMailIndex2(username,domain,mbtype);
			 
			 if(mi2==null){
				 return 3;
			 }
			 Object objLock = MailIndex2Lock.getLockObj(username, domain, mbtype);
			 synchronized(objLock){
				 //删除对应的index2
				 mi2.removeIndexItem2(msgid);
				 //保存index(做事务处理时,不执行)
				if(!mi2.bBeginSaveTransaction){
					mi2.save();
				}
			 }
		 }catch(Exception e){
        	 MailMain.s_log.log("0",1,7213,e);
			 return 5;
		 }
		return 0;
	}

	/**
	 * usernmae文件夹mbtype下取对应索引列表数据，除mailfilename外，其他信息都没填入
	 */
	public ArrayList getSimpleItemList(String username, String domain, String mbtype, int iFrom, int iItems,boolean bUp,int iSortType,String key,int iFlag) {
		int iNew = 0;
		if(iFlag==0){
			iNew = 1;//只取新邮件
		}else{
			iNew = 0;//取全部邮件
		}
		Object objLock = MailIndex2Lock.getLockObj(username, domain, mbtype);
		ArrayList alTemp = new ArrayList();
		ArrayList alRet = new ArrayList();
		synchronized(objLock){
			MailIndex2 mi2 = null;
			 try{
				 mi2 = getMailIndex2(username,domain,mbtype);
				 
				 if(mi2==null){
					 return alTemp;
				 }
			 }catch(Exception e){
				 MailMain.s_log.log("0",1,7214,e);
				 return alTemp;
			 }
			 //取出该文件夹中的邮件索引列表
			 Enumeration enumx = mi2.m_hsMails.elements();
			 IndexItem2 ii2 = null;
			 while(enumx.hasMoreElements()){
				 try{
					 ii2 = (IndexItem2)enumx.nextElement();
					 
					 alRet.add(ii2);
				 }catch(Exception e){
					 //可能会有类型转换Exception，直接忽略这条记录即可
				 }
			 }
			 
			 IndexItem2Comparator comp = new IndexItem2Comparator(bUp,iSortType);
			 Collections.sort(alRet,comp);
			 // An empty folder returns an empty list, before the clamp could produce -1.
			 if(alRet.size()==0)return alTemp;
			 
			 int p = 0;
			 int iLen = alRet.size();
			 // Paging walks backwards from iFrom toward position 0. With 10 entries, iFrom = 20 is
			 // clamped to 9, and iItems = 3 then returns positions 9, 8 and 7.
			 if(iFrom>=iLen)iFrom=iLen-1;
			 if(iFrom<0){//小于0的都被视为最后一条邮件
				 iFrom=iLen-1;
			 }
			 if(iItems<0){//小于0的都被视为一直取到最后一条邮件
				 iItems = iLen;
			 }
			 try{
			 for(int i=iFrom;i<=iLen-1 && i>=0 && p<iItems;i--){
				 p++;
				 ii2 = (IndexItem2)alRet.get(i);
				 alTemp.add(ii2);
			 }
			 }catch(Exception e){
				 MailMain.s_log.log("0",1,7215,e);
			 }
			 return alTemp;
		}
	}
	/**
	 * usernmae文件夹mbtype下取对应索引列表数据，返回的indexitem信息齐全
	 */
	public ArrayList getItemList(String username, String domain, String mbtype, int iFrom, int iItems, boolean bUp, int iSortType, String key,int iFlag) {
		int iNew = 0;
		if(iFlag==0){
			iNew = 1;//只取新邮件
		}else{
			iNew = 0;//取全部邮件
		}
		Object objLock = MailIndex2Lock.getLockObj(username, domain, mbtype);
		ArrayList alTemp = new ArrayList();
		ArrayList alRet = new ArrayList();
		synchronized(objLock){
			MailIndex2 mi2 = null;
			 try{
				 mi2 = getMailIndex2(username,domain,mbtype);
				 
				 if(mi2==null){
					 return alTemp;
				 }
			 }catch(Exception e){
				 MailMain.s_log.log("0",1,7214,e);
				 return alTemp;
			 }
			 //取出该文件夹中的邮件索引列表
			 Enumeration enumx = mi2.m_hsMails.elements();
			 IndexItem2 ii2 = null;
			 while(enumx.hasMoreElements()){
				 try{
					 ii2 = (IndexItem2)enumx.nextElement();
					//过滤掉已经读了的信息
					 if(iNew==1){
						 if(ii2.m_iMailFlag==0){
							 alRet.add(ii2);						 
						 }
					 }else{
						 alRet.add(ii2);						 
					 }
				 }catch(Exception e){
					 e.printStackTrace();
					 //可能会有类型转换异常，直接忽略这条记录即可
				 }
			 }
			 IndexItem2 iii = null;
			 IndexItem2Comparator comp = new IndexItem2Comparator(bUp,iSortType);
			 Collections.sort(alRet,comp);
			 if(alRet.size()==0)return alTemp;
			 
			 int p = 0;
			 int iLen = alRet.size();
			 if(iFrom>=iLen)iFrom=iLen-1;
			 if(iFrom<0){
				 iFrom=iLen-1;
			 }
			 if(iItems<0){//小于0的都被视为一直取到最后一条邮件
				 iItems = iLen;
			 }
			 String strDataFile = MailIndexStoreInterfaceImpl_MailIndex2.getMailIndex2Data_FileName(username, domain, mbtype);
			 
			 try{
				 //打开数据文件读取indexitem
				 RandomAccessFile rafData1 = new RandomAccessFile(strDataFile,"rw");
				 
				 // p counts only converted items, so an unreadable record does not use up the page
				 // size and the walk goes on further back.
				 for(int i=iFrom;i<=iLen-1 && i>=0 && p<iItems;i--){
					 try{
						 ii2 = (IndexItem2)alRet.get(i);
						 if(ii2!=null){
							 IndexItem ii = MailIndexStoreInterfaceImpl_MailIndex2.getIndexItemFromDataFile(ii2, rafData1);
							 if(ii!=null){
								 MSIndexItem msii = MailStoreUtil.IndexItem2MSIndexItem(username, domain, mbtype, ii.m_sMailFileName, ii);
								 if(msii!=null){
									 msii.m_iMailFlag = ii2.m_iMailFlag;
									 msii.m_lModifyTime = ii2.m_lModifyTime;
									 alTemp.add(msii);
									 p++;
								 }
							 }
						 }
					 }catch(Exception eII){
						 eII.printStackTrace();
						 //读不出则不显示，程序继续
					 }
				 }
				 rafData1.close();
			 }catch(Exception e){
				 MailMain.s_log.log("0",1,7215,e);
			 }
			 	
			 return alTemp;
		}
	}
	/**
	 * usernmae文件夹mbtype下取对应索引列表数据，返回的indexitem信息齐全
	 */
	public ArrayList getItemList(String username, String domain, String mbtype, String msgid, int iItems, boolean bUp, int iSortType, String key,int iFlag) {
		int iNew = 0;
		if(iFlag==0){
			iNew = 1;//只取新邮件
		}else{
			iNew = 0;//取全部邮件
		}
		Object objLock = MailIndex2Lock.getLockObj(username, domain, mbtype);
		ArrayList alTemp = new ArrayList();
		ArrayList alRet = new ArrayList();
		synchronized(objLock){
			MailIndex2 mi2 = null;
			 try{
				 mi2 = getMailIndex2(username,domain,mbtype);
				 
				 if(mi2==null){
					 return alTemp;
				 }
			 }catch(Exception e){
				 MailMain.s_log.log("0",1,7214,e);
				 return alTemp;
			 }
			 //取出该文件夹中的邮件索引列表
			 Enumeration enumx = mi2.m_hsMails.elements();
			 IndexItem2 ii2 = null;
			 while(enumx.hasMoreElements()){
				 try{
					 ii2 = (IndexItem2)enumx.nextElement();
					//过滤掉已经读了的信息
					 if(iNew==1){
						 if(ii2.m_iMailFlag==0){
							 alRet.add(ii2);						 
						 }
					 }else{
						 alRet.add(ii2);						 
					 }
				 }catch(Exception e){
					 e.printStackTrace();
					 //可能会有类型转换异常，直接忽略这条记录即可
				 }
			 }
			 IndexItem2Comparator comp = new IndexItem2Comparator(bUp,iSortType);
			 Collections.sort(alRet,comp);
			 if(alRet.size()==0)return alTemp;

			 int p = 0;
			 
			 int iLen = alRet.size();
			 int iFrom = 0;
			 // If msgid is null, empty or not found, the page starts at sorted position 0.
			 if(msgid!=null && !msgid.equals("")){
				 for(int i=0;i<iLen;i++){
					 ii2 = (IndexItem2)alRet.get(i);
					 if(ii2.m_sMailFileName.equals(msgid)){
						 iFrom = i;
						 break;
					 }
				 }
			 }
			 
			 
			 if(iFrom>=iLen)return alTemp;
			 if(iFrom<0){
				 return alTemp;
			 }
			 // The magnitude of iItems is the count and its sign is the direction. With msgid at
			 // sorted position 5 and iItems = -3, positions 5, 4 and 3 are read and then reversed
			 // to 3, 4, 5, so the result keeps the sorted order. iItems = 0 returns nothing.
			 int iRetNum = iItems;
			 if(iRetNum<0){//小于0的被视为取得与其绝对值等数的记录
				 iRetNum = -iRetNum;
			 }
			 String strDataFile = MailIndexStoreInterfaceImpl_MailIndex2.getMailIndex2Data_FileName(username, domain, mbtype);
			 
			 try{
				 //打开数据文件读取indexitem
				 RandomAccessFile rafData1 = new RandomAccessFile(strDataFile,"rw");
				 
				 int i = iFrom;
				 while(i<=iLen-1 && i>=0 && p<iRetNum){
					 try{
						 ii2 = (IndexItem2)alRet.get(i);
						 IndexItem ii = MailIndexStoreInterfaceImpl_MailIndex2.getIndexItemFromDataFile(ii2, rafData1);
						 MSIndexItem msii = MailStoreUtil.IndexItem2MSIndexItem(username, domain, mbtype, ii.m_sMailFileName, ii);
						 msii.m_iMailFlag = ii2.m_iMailFlag;
						 msii.m_lModifyTime = ii2.m_lModifyTime;
						 alTemp.add(msii);
						 p++;
					 }catch(Exception eII){
						 eII.printStackTrace();
						 //读不出则不显示，程序继续
					 }
					 
					 
					 if(iItems>0){//iItems>0时，iFrom代表的邮件在前，向后取
						 i++;
					 }else{//iItems<0时，iFrom代表的邮件在后，向前取
						 i--;
					 }
				 }	 
				 rafData1.close();
				 
				 //iItems<0时，将结果倒序
				 if(iItems<0){
					 int iReadLen = alTemp.size();
					 if(iReadLen>0){
						 ArrayList alTemp1 = new ArrayList();
						 for(int i1=iReadLen-1;i1>=0;i1--){
							 alTemp1.add(alTemp.get(i1));
						 }
						 alTemp = alTemp1;
						 return alTemp;
					 }
				 }
			 }catch(Exception e){
				 MailMain.s_log.log("0",1,7215,e);
			 }
			 	
			 return alTemp;
		}
	}
	
	public ArrayList getItemList_whole(
		String username,String domain,String mbtype,
		int iFrom, int iItems,boolean bUp,int iSortType, String key,int iNew){
		return getItemList(
			username, domain, mbtype, iFrom, iItems, bUp, 
			iSortType, key, iNew);
	}
	public ArrayList getItemList_whole(
		String username,String domain,String mbtype,
		String msgid, int iItems, boolean bUp, int iSortType, String key,int iNew)
	{
		return getItemList(
			username, domain, mbtype, msgid, iItems, bUp, 
			iSortType, key, iNew);
	}

	

	/**
	 * usernmae文件夹mbtype下msgid对应的索引记录
	 */
	public MSIndexItem getMSIndexItem(String username,String domain,String mbtype,String msgid) {
		MailIndex2 mi2 = getMailIndex2(username,domain,mbtype);
		if(mi2==null)return null;
		IndexItem2 ii2 = mi2.getIndexItem2(msgid);
		if(ii2==null) return null;
		
		MSIndexItem msii = null;
		//根据数据文件start和objlength，获得对应的indexitem对象
		try{
			String strDatafile2 = MailIndexStoreInterfaceImpl_MailIndex2.getMailIndex2Data_FileName(username, domain, mbtype);
			RandomAccessFile rafData2 = new RandomAccessFile(strDatafile2,"rw");
			IndexItem ii = MailIndexStoreInterfaceImpl_MailIndex2.getIndexItemFromDataFile(ii2, rafData2);
			msii = MailStoreUtil.IndexItem2MSIndexItem(username, domain, mbtype, msgid, ii);
			rafData2.close();
		}catch(Exception e){
			MailMain.s_log.log("0",1,7216,e);
		}
		return msii;
	}

	/**
	 * usernmae文件夹mbtype下strCurId的上一封或者下一封邮件ID
	 */
	public String getNextItemList(String username, String domain, String mbtype, String strCurId, boolean bUp, int iSortType, boolean bNext,int iFlag) {
		// Here iFlag == 0 gives iNew = 0, and iNew == 0 makes the search skip entries whose flag
		// is not 0.
		int iNew = 0;
		if(iFlag==0){
			iNew = 0;
		}else{
			iNew = 1;
		}
		ArrayList alRet = new ArrayList();
		MailIndex2 mi2 = null;
		Object objLock = MailIndex2Lock.getLockObj(username, domain, mbtype);
		synchronized(objLock){
			try{
				mi2 = getMailIndex2(username,domain,mbtype);
				 
				if(mi2==null){
					 return strCurId;
				}
			}catch(Exception e){
				 e.printStackTrace();
				 return strCurId;
			}
			//取出该文件夹中的邮件索引列表
			Enumeration enumx = mi2.m_hsMails.elements();
			IndexItem2 ii2 = null;
			while(enumx.hasMoreElements()){
				try{
					ii2 = (IndexItem2)enumx.nextElement();
					 
					alRet.add(ii2);
				}catch(Exception e){
					 //可能会有类型转换Exception，直接忽略这条记录即可
				}
			}
			 
			IndexItem2Comparator comp = new IndexItem2Comparator(bUp,iSortType);
			Collections.sort(alRet,comp);
			int iLen = alRet.size();
			for(int i=0;i<iLen; i++){
				ii2 = (IndexItem2)alRet.get(i);
				if(ii2.m_sMailFileName.equals(strCurId)){
					int iAdd = 0;
					int lastIndex = 0;
					if(bNext){
						iAdd = 1;
						lastIndex = iLen-1;
					}else{
						iAdd = -1;
						lastIndex = 0;
					}
					//考虑到上一封或者下一封应该是取未读的邮件
					//所以对cur判断最后一封或者第一封
					if(i==lastIndex){
						return strCurId;
					}
					if(iNew==0){
						ii2 = (IndexItem2)alRet.get(i+iAdd);
						if(ii2==null){
							return strCurId;
						}
						// Steps on in the same direction while the neighbour's flag is not 0.
						while(ii2.m_iMailFlag!=0 && i+iAdd>=0 && i+iAdd<iLen){
							i = i+iAdd;
							ii2 = (IndexItem2)alRet.get(i);
							if(ii2==null){
								return strCurId;
							}
						}
					}else{
						ii2 = (IndexItem2)alRet.get(i+iAdd);
					}
					if(ii2!=null){
						return ii2.m_sMailFileName;
					}else{
						return strCurId;
					}		
				}
			}
			return strCurId;
		}
	}

	/**
	 * usernmae文件夹mbtype下取对应索引列表数据ids标记为已读状态，固定返回0
	 */
	public int setRead(String username, String domain, String mbtype, String[] ids) {
		Object objLock = MailIndex2Lock.getLockObj(username, domain, mbtype);
		synchronized(objLock){
			// Null or empty ids return before the index is loaded.
			if(ids==null)return 0;
			if(ids.length==0)return 0;
			MailIndex2 mi2 = getMailIndex2(username, domain, mbtype);
			if(mi2!=null){
				for(int i=0;i<ids.length;i++){
					mi2.setRead(ids[i]);			
				}
				// A failed save is only logged; the method still returns 0.
				try{
					//做事务处理时，不执行
					if(!mi2.bBeginSaveTransaction){
						mi2.save();
					}
				}catch(Exception e){
					MailMain.s_log.log("0",1,7217,e);
					return 0;
				}
				
			}
			return 0;
		}
	}

	/**
	 * usernmae文件夹mbtype下取对应索引列表数据ids标记为未读状态，固定返回0
	 */
	public int setUnread(String username, String domain, String mbtype, String[] ids) {
		Object objLock = MailIndex2Lock.getLockObj(username, domain, mbtype);
		synchronized(objLock){
			if(ids==null)return 0;
			if(ids.length==0)return 0;
			MailIndex2 mi2 = getMailIndex2(username, domain, mbtype);
			if(mi2!=null){
				for(int i=0;i<ids.length;i++){
					mi2.setUnread(ids[i]);			
				}
				try{
					//做事务处理时，不执行
					if(!mi2.bBeginSaveTransaction){
						mi2.save();
					}
				}catch(Exception e){
					MailMain.s_log.log("0",1,7218,e);
					return 0;
				}
			}
			return 0;
		}
	}

	/**
	 * usernmae文件夹mbtype下取对应索引列表新邮件数
	 */
	public int getNewmsg(String username, String domain, String mbtype) {
		Object objLock = MailIndex2Lock.getLockObj(username, domain, mbtype);
		synchronized(objLock){
			MailIndex2 mi2 = getMailIndex2(username, domain, mbtype);
			if(mi2!=null){
				return mi2.getNewmsg();
			}
			return 0;
		}
	}
	
	/**
	 * usernmae文件夹mbtype下取对应索引列表新邮件数
	 */
	public int getNewmsg(String username, String domain, String mbtype,int iFlag) {
		Object objLock = MailIndex2Lock.getLockObj(username, domain, mbtype);
		synchronized(objLock){
			MailIndex2 mi2 = getMailIndex2(username, domain, mbtype);
			if(mi2!=null){
				return mi2.getNewmsg();
			}
			return 0;
		}
	}

	/**
	 * usernmae文件夹mbtype下取对应索引列表已读大小
	 */
	public int getReadmsg(String username, String domain, String mbtype) {
		Object objLock = MailIndex2Lock.getLockObj(username, domain, mbtype);
		synchronized(objLock){
			MailIndex2 mi2 = getMailIndex2(username, domain, mbtype);
			if(mi2!=null){
				return mi2.getReadmsg();
			}
			return 0;
		}
	}

	/**
	 * usernmae文件夹mbtype下取对应索引邮件总数
	 */
	public int getTotalmsg(String username, String domain, String mbtype) {
		int iRet = 0;
		Object objLock = MailIndex2Lock.getLockObj(username, domain, mbtype);
		synchronized(objLock){
			MailIndex2 mi2 = null;
			try{
				mi2 = getMailIndex2(username, domain, mbtype);
				if(mi2!=null){
					// Counts every entry in the folder, read or not.
					iRet = mi2.m_hsMails.size();
				}
			}catch(Exception e){
				MailMain.s_log.log("0",1,7219,e);
			}
			return iRet;	
		}
	}
	/**
	 * usernmae文件夹mbtype下取对应索引邮件总数
	 */
	public int getTotalmsg(String username, String domain, String mbtype,int iFlag) {
		int iRet = 0;
		Object objLock = MailIndex2Lock.getLockObj(username, domain, mbtype);
		synchronized(objLock){
			MailIndex2 mi2 = null;
			try{
				mi2 = getMailIndex2(username, domain, mbtype);
				if(mi2!=null){
					iRet = mi2.m_hsMails.size();
				}
			}catch(Exception e){
				MailMain.s_log.log("0",1,7219,e);
			}
			return iRet;	
		}
	}
	/**
	 * usernmae文件夹mbtype下取对应index文件最新更改时间
	 */
	public long getLastModifytime(String username, String domain, String mbtype) {
		Object objLock = MailIndex2Lock.getLockObj(username, domain, mbtype);
		synchronized(objLock){
			MailIndex2 mi2 = getMailIndex2(username, domain, mbtype);
			if(mi2!=null){
				return mi2.m_lLastModify;
			}
			// 0 when the index cannot be loaded.
			return 0;
		}
	}

	/**
	 * usernmae文件夹mbtype下取对应索引列表新邮件数设置
	 */
	public int setNewmsg(String username, String domain, String mbtype, int iNewMsg) {
		Object objLock = MailIndex2Lock.getLockObj(username, domain, mbtype);
		synchronized(objLock){
			MailIndex2 mi2 = getMailIndex2(username, domain, mbtype);
			if(mi2!=null){
				mi2.setNewmsg(iNewMsg);
				try {
					//做事务处理时，不执行
					if(!mi2.bBeginSaveTransaction){
						mi2.save();
					}
				} catch (Exception e) {
					MailMain.s_log.log("0",1,7220,e);
				}	
			}
		}
		return 0;
	}

	/**
	 * usernmae文件夹mbtype下取对应索引列表已读邮件数设置
	 */
	public int setReadmsg(String username, String domain, String mbtype, int iReadMsg) {
		Object objLock = MailIndex2Lock.getLockObj(username, domain, mbtype);
		synchronized(objLock){
			MailIndex2 mi2 = getMailIndex2(username, domain, mbtype);
			if(mi2!=null){
				mi2.setReadmsg(iReadMsg);
				try {
					//做事务处理时，不执行
					if(!mi2.bBeginSaveTransaction){
						mi2.save();
					}
				} catch (Exception e) {
					MailMain.s_log.log("0",1,7221,e);
				}
			}
		}
		return 0;
	}

	/**
	 * 不执行任何操作，固定返回0
	 */
	public int save(String username, String domain, String mbtype) {
		return 0;
	}
	/**
	 * 重建数据文件，按索引中的记录重新写入新的数据文件
	 */
	public void rebuildMailIndex2(String username,String domain,String mbtype){
		Object objLock = MailIndex2Lock.getLockObj(username, domain, mbtype);
		synchronized(objLock){
		MailIndex2 mi2 = getMailIndex2(username, domain, mbtype);
		if(mi2==null)return;
		if(mi2.getTotalmsg()==0)return;
		String strDataFile = MailIndexStoreInterfaceImpl_MailIndex2.getMailIndex2Data_FileName(username, domain, mbtype);
		String strDataFileTmp = MailIndexStoreInterfaceImpl_MailIndex2.getMailIndex2Data_Tmp_FileName(username, domain, mbtype);
		
		RandomAccessFile rafData = null;
		RandomAccessFile rafDataTmp = null;
		
		try{
			rafData = new RandomAccessFile(strDataFile,"rw");
			rafDataTmp = new RandomAccessFile(strDataFileTmp,"rw");
			Enumeration enumx = mi2.m_hsMails.elements();
			IndexItem2 ii2 = null;
			while(enumx.hasMoreElements()){
				ii2 = (IndexItem2)enumx.nextElement();
				 
				IndexItem ii = MailIndexStoreInterfaceImpl_MailIndex2.getIndexItemFromDataFile(ii2, rafData);
				// Writing to the tmp file rewrites ii2's offsets to the tmp positions, so the
				// index is only consistent once the tmp file has replaced the data file and the
				// index is saved.
				MailIndexStoreInterfaceImpl_MailIndex2.writerIndexItem2DataFile(ii2, ii, rafDataTmp);
			}
			rafData.close();
			rafDataTmp.close();
			//将新生成的数据文件重命名为正式数据文件
			
			File fOrg = new File(strDataFile);
			// The original is deleted before the rename because renameTo may fail when the target
			// exists. If the rename still fails, a copy plus delete gives the same result.
			fOrg.delete();
			
			
			fOrg = new File(strDataFile);
			File fTmp = new File(strDataFileTmp);
			if(!fTmp.renameTo(fOrg)){
				Util.copyFile(fTmp, fOrg);
				fTmp.delete();
			}
			//保存index2文件
			mi2.save();
		}catch(Exception e){
			MailMain.s_log.log("0",1,7222,e);
		}
		}
		
	}
	/**
	 * Sets the deferred-save flag that add, delete, setRead, setUnread, setNewmsg and setReadmsg
	 * check before saving.
	 */
	public int beginSave(String username,String domain,String mbtype){
		MailIndex2 mi2 = getMailIndex2(username, domain, mbtype);
		if(mi2==null)return -1;
		mi2.setBeginSaveTransaction(true);
		return 0;
	}
	/**
	 * With bExeSave false the in-memory changes are kept but not written now; the flag is cleared
	 * either way.
	 */
	public synchronized int commit(String username,String domain,String mbtype,boolean bExeSave){
		MailIndex2 mi2 = getMailIndex2(username, domain, mbtype);
		if(mi2==null)return -1;
		if(bExeSave){
			try{
				mi2.save();
			}catch(Exception e){
				MailMain.s_log.log("0",1,7223,e);
			}
		}
		mi2.setBeginSaveTransaction(false);
		return 0;
	}

}
