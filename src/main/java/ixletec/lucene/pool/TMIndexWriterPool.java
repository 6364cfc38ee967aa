/*
 * Keeps one open Lucene IndexWriter per key in writerTable, each on the directory that the
 * supplied IGetDirPath gives for that key. getTMIndexWriter reuses a pooled writer or opens a new
 * one, and when the pool is at maxSize it first closes up to ten of the least recently used
 * writers that are not in use. The constructor starts a background loop with no exit that commits
 * writers holding buffered documents, then closes writers idle longer than keepAlive, then sleeps
 * autoCommit milliseconds. Opening or committing that fails gets one CheckIndex repair pass and
 * one retry. All these methods share writerTable, and only getTMIndexWriter is synchronized.
 */
package ixletec.lucene.pool;

import java.io.File;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.cjk.CJKAnalyzer;
import org.apache.lucene.index.CheckIndex;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.util.Version;

import ixletec.log.ILog;
import ixletec.log.SessionIDAdmin;

/**
 * 使用说明：
 * 需要写实现 IGetDirPath 的内部类
 * 把内部类的对象作为参数传入
 * 即可获得相应的 IndexWriter
 * 内部有自动提交和关闭闲置超时的 IndexWriter 的线程！
 */
public class TMIndexWriterPool {
	/**
	 * Upper bound on writerTable entries; addWriter refuses a new writer once the size reaches it.
	 */
	public int maxSize = 1000;
	/**
	 * Idle time in milliseconds after which clear closes a writer; 3600 * 1000 is one hour,
	 * replaced by the constructor argument.
	 */
	public long keepAlive = 3600 * 1000;
	
	/**
	 * Sleep interval in milliseconds of the background loop; 900 * 1000 is fifteen minutes.
	 */
	public long autoCommit = 900 * 1000;
	
	/**
	 * Maps each pool key string to its TMIndexWriter.
	 */
	public Hashtable writerTable = null;
	
	private ILog m_log = null;
	
	public IGetDirPath m_IGetDirPath = null;
	/**
	 * One CJKAnalyzer instance is shared by every writer this pool opens.
	 */
	Analyzer analyzer = new CJKAnalyzer(Version.LUCENE_24);
	
	/**
	 * The commit thread is started before the constructor returns, so its first round may run on
	 * an empty table, where autoCommit and clear return 1 at once.
	 */
	public TMIndexWriterPool(int maxSize,long keepAlive,long autoCommit,IGetDirPath iGetDirPath,ILog log) {
		this.maxSize = maxSize;
		this.keepAlive = keepAlive;
		this.autoCommit = autoCommit;
		this.m_IGetDirPath = iGetDirPath;
		this.m_log = log;
		writerTable = new Hashtable();
		Thread t = new Thread(new CommitThread());
		t.start();
	}
	
	/**
	 * Only prints a line; it builds no pool.
	 */
	public static void main(String args[]) {
		System.out.println("start");
	}
	
	/**
	 * Returns the pooled writer for key. If none is pooled, it opens one on the directory that
	 * m_IGetDirPath gives for the key. The writer counts as in use until the caller calls
	 * releaseWriter.
	 */
	public synchronized TMIndexWriter getTMIndexWriter(String key) {
		// A null key is pooled under the empty string, and getDirPath receives "".
		if (key == null) {
			key = "";
		}
		if (key == null) {
			return null;
		}
		if (this.m_IGetDirPath == null) return null;
		String index = this.m_IGetDirPath.getDirPath(key);
		boolean bCreate=false;
		File fIndex = new File(index);
		if (fIndex.exists()) {
			bCreate = false;
		}
		else {
			// mkdir creates only the last path element.
			fIndex.mkdir();
		}
		
		TMIndexWriter tmwriter = null;
		
		boolean bExefix=false;
		// At most two attempts: the first exception sets bExefix, tries a repair and loops again,
		// while a second exception leaves the loop.
		while(true) {
			try {
				tmwriter = (TMIndexWriter)writerTable.get(key);
				
				if (tmwriter == null) {
					tmwriter = new TMIndexWriter(this);
					
					IndexWriterConfig iwc = new IndexWriterConfig(Version.LUCENE_24,
							analyzer);
					Directory dir = FSDirectory.open(new File(index));
					if (bCreate) {
						iwc.setOpenMode(IndexWriterConfig.OpenMode.CREATE);
					} else {
						// CREATE_OR_APPEND opens an existing index, or starts a new one when the
						// directory holds none.
						iwc.setOpenMode(IndexWriterConfig.OpenMode.CREATE_OR_APPEND);
					}
					IndexWriter writer = new IndexWriter(dir, iwc);
					tmwriter.setIndexWriter(writer);
					tmwriter.setCreatedDate(new Date());
					tmwriter.setLastUsedDate(new Date());
					tmwriter.setKey(key);
					// addWriter returns -1 when the table already holds maxSize entries; for
					// example, with maxSize 1000 and 1000 entries, removeOld(10) closes up to ten
					// idle writers, and the result of the second add is not checked.
					int iRet = addWriter(tmwriter);//把对象放入池内
					if (iRet < 0) {//池已满，添加不进
						removeOld(10);//从池内删除最老的10个对象
						addWriter(tmwriter);//再次添加
					}
				}
				break;
			
			}
				
		catch (Exception e) {
			e.printStackTrace();
			m_log.log("0", 1, 3241, e);
			if (!bExefix) {
				bExefix = true;
				if ((new File(index)).exists()) {
					try {
						//修复
						if (m_log != null) {
							m_log.log(SessionIDAdmin.getSessionID(), 2, 23422,"fixing index:"+index);
						}
						
						// fixIndex drops the segments that checkIndex reports as broken, so the
						// documents in them are lost.
						CheckIndex ci=new CheckIndex(FSDirectory.open(new File(index)));
						CheckIndex.Status st=ci.checkIndex();
						ci.fixIndex(st);
					}
					catch (Exception ee) {
						if (m_log != null) {
							m_log.log(SessionIDAdmin.getSessionID(), 1, 23423,ee);
						}
						ee.printStackTrace();
					}					
				}
			}
			else {
				break;
			}
		}
		}
		if (tmwriter != null) {
			tmwriter.takeWriter();
		}
		return tmwriter;
	}
	
	/**
	 * Closes and removes every writer whatever its status; the first exception returns -1 and
	 * leaves the remaining writers open.
	 */
	public int removeAll() {
		try
		{
			Enumeration keys=null;
			String key=null;
			TMIndexWriter tmWriter=null;
			//对每一个IndexWriter执行close
			keys=writerTable.keys();
			while (keys.hasMoreElements()) {
				key=(String)keys.nextElement();
				tmWriter=(TMIndexWriter)writerTable.get(key);
				if (tmWriter != null) {
					System.out.println("tmindexPool remove key="+tmWriter.getKey());
					
					tmWriter.getIndexWriter().close();
					this.writerTable.remove(key);
				}
			}			
			return 0;
		}
		catch (Exception e) {
			e.printStackTrace();
			m_log.log("0",1, 3243, e);
			return -1;
		}
	}
	public int remove(String userName,String domain) {
		if (userName == null) {
			return -1;
		}
		if (this.getPoolSize() <= 0) {
			return -1;
		}
		try
		{
			TMIndexWriter tmWriter=null;
				if (domain.equals("")) {
					tmWriter = (TMIndexWriter)writerTable.get(userName);
				}
				else {
					tmWriter = (TMIndexWriter)writerTable.get(userName+"@"+domain);
				}
				if (tmWriter != null) {
					tmWriter.getIndexWriter().close();
					//删除储存对象
					if (domain.equals("")) {
						tmWriter=(TMIndexWriter)writerTable.remove(userName);
					}
					else {
						tmWriter=(TMIndexWriter)writerTable.remove(userName+"@"+domain);
					}
					System.out.println("tmindexPool remove username="+userName);
				}
			return 0;
		}
		catch (Exception e) {
			e.printStackTrace();
			m_log.log("0",1, 3246, e);
			return -1;
		}
	}
	/**
	 * Closes and removes the writer for key regardless of its status; -1 for a null key or an
	 * empty pool, 0 when nothing matches.
	 */
	public int remove(String key) {
		if (key == null) {
			return -1;
		}
		if (this.getPoolSize() <= 0) {
			return -1;
		}
		try
		{
			TMIndexWriter tmWriter=null;
				tmWriter = (TMIndexWriter)writerTable.get(key);
				if (tmWriter != null) {
					tmWriter.getIndexWriter().close();
					//删除储存对象
					tmWriter=(TMIndexWriter)writerTable.remove(key);
					System.out.println("tmindexPool remove username="+key);
				}
				
			return 0;
		}
		catch (Exception e) {
			e.printStackTrace();
			m_log.log("0",1, 3246, e);
			return -1;
		}
	}
	
	/**
	 * Returns 1 on an empty pool, 0 after a full scan, and -1 if a close throws.
	 */
	public int clear() {
		if (this.getPoolSize() <= 0) {
			return 1;
		}
		
		try
		{
			Enumeration keys=null;
			String key=null;
			TMIndexWriter tmWriter=null;
			//对每一个闲置时间都超过 keepAlive 的IndexWriter执行close
			keys=writerTable.keys();
			Date current = new Date();
			while (keys.hasMoreElements()) {
				key=(String)keys.nextElement();
				tmWriter=(TMIndexWriter)writerTable.get(key);
				if (tmWriter != null) {
					// Closes only writers that are both idle and not in use; with keepAlive
					// 3600000, a writer last used 4000000 ms ago with status 0 is closed, but one
					// with status 1 is kept.
					if (current.getTime() - tmWriter.getLastUsedDate().getTime() > this.keepAlive 
							&& tmWriter.getTM_WRITER_STATUS() <= 0) {
						tmWriter.getIndexWriter().close();
						//删除储存对象
						writerTable.remove(key);
						System.out.println(tmWriter.getKey()+" clear!");
					}
				}
				
			}				
			return 0;
		}
		catch (Exception e) {
			e.printStackTrace();
			m_log.log("0",1, 3247, e);
			return -1;
		}
	}
	//自动提交
	public int autoCommit() {
		//自动提交
		if (this.getPoolSize() <= 0) return 1;
		try
		{
			Enumeration keys=null;
			String key=null;
			TMIndexWriter tmWriter=null;
			// Commits each pooled writer that has buffered documents, using the same one-repair,
			// one-retry pattern as getTMIndexWriter; the method returns 0 even when commits fail.
			keys=writerTable.keys();
			Date current = new Date();
			while (keys.hasMoreElements()) {
				key=(String)keys.nextElement();
				tmWriter=(TMIndexWriter)writerTable.get(key);
				System.out.println(tmWriter.getKey()+"ram docs ="+tmWriter.getIndexWriter().numRamDocs());
				if (tmWriter != null) {
					//内存中没有文档则不提交
					if (tmWriter.getIndexWriter().numRamDocs() > 0) {
						boolean bExefix = false;
						while (true) {
							try {
								tmWriter.getIndexWriter().commit();
								break;
							}
							catch (Exception e) {
								if (m_log != null) {
									m_log.log(SessionIDAdmin.getSessionID(), 2, 1311121842,"");
								}
								if (!bExefix) {
									bExefix = true;
									if ((new File(tmWriter.getIndexWriter().getDirectory().toString())).exists()) {
										try {
											//修复
											if (m_log != null) {
												m_log.log(SessionIDAdmin.getSessionID(), 2, 1311121841,"fixing index:"+tmWriter.getIndexWriter().getDirectory().toString());
											}
											
											CheckIndex ci=new CheckIndex(FSDirectory.open(new File(tmWriter.getIndexWriter().getDirectory().toString())));
											CheckIndex.Status st=ci.checkIndex();
											ci.fixIndex(st);
										}
										catch (Exception ee) {
											if (m_log != null) {
												m_log.log(SessionIDAdmin.getSessionID(), 1, 1311121840,ee);
											}
											ee.printStackTrace();
										}					
									}
								}
								else {
									break;
								}
							}
						}
					}
					
				}
			}
			
		}
		catch (Exception e) {
			e.printStackTrace();
			m_log.log("0",1, 3248, e);
			
		}
		return 0;
	}
	/**
	 * Commits one writer only when it holds buffered documents; it returns 1 for an empty pool or
	 * a null key, otherwise 0 even if the commit failed.
	 */
	public int commit(String key) {
		//提交某个指定的模块
		if (this.getPoolSize() <= 0) return 1;
		if (key == null) return 1;
		try
		{
			TMIndexWriter tmWriter=null;
			tmWriter=(TMIndexWriter)writerTable.get(key);
			if (tmWriter != null) {
				//内存中没有文档则不提交
				if (tmWriter.getIndexWriter().numRamDocs() > 0) {
					boolean bExefix = false;
					while (true) {
						try {
							tmWriter.getIndexWriter().commit();
							break;
						}
						catch (Exception e) {
							if (m_log != null) {
								m_log.log(SessionIDAdmin.getSessionID(), 2, 1311121844,"");
							}
							if (!bExefix) {
								bExefix = true;
								if ((new File(tmWriter.getIndexWriter().getDirectory().toString())).exists()) {
									try {
										//修复
										if (m_log != null) {
											m_log.log(SessionIDAdmin.getSessionID(), 2, 1311121845,"fixing index:"+tmWriter.getIndexWriter().getDirectory().toString());
										}
										
										CheckIndex ci=new CheckIndex(FSDirectory.open(new File(tmWriter.getIndexWriter().getDirectory().toString())));
										CheckIndex.Status st=ci.checkIndex();
										ci.fixIndex(st);
									}
									catch (Exception ee) {
										if (m_log != null) {
											m_log.log(SessionIDAdmin.getSessionID(), 1, 1311121846,ee);
										}
										ee.printStackTrace();
									}					
								}
							}
							else {
								break;
							}
						}
					}
					
				}
				
			}
		
		}
		catch (Exception e) {
			e.printStackTrace();
			m_log.log("0",1, 3249, e);
			
		}
		return 0;
	}	
	
	/**
	 * Each of the n rounds rescans the whole table for the writer with status at most zero and the
	 * smallest lastUsedDate, then closes and removes it. n is capped at the pool size, so a pool
	 * of 4 with n = 10 runs four rounds. A round that finds no idle writer removes nothing.
	 */
	public int removeOld(int n) {
		//remove the oldest n indexwriter in table
		if (this.getPoolSize() <= 0) {
			return 1;
		}
	
		if (n > this.getPoolSize()) {
			n = this.getPoolSize();
		}
		try
		{
			Enumeration keys=null;
			String key=null;
			TMIndexWriter old = null;
			TMIndexWriter tmWriter = null;
			
			for (int i=0; i<n; i++) {
				//取得最久没用的writer，关闭
				keys=writerTable.keys();
				while (keys.hasMoreElements()) {
					key=(String)keys.nextElement();
					tmWriter=(TMIndexWriter)writerTable.get(key);
					if (old == null && tmWriter != null && tmWriter.getTM_WRITER_STATUS() <= 0) {
						old = tmWriter;
					}
					if (tmWriter != null) {
						if (old != null && tmWriter.getTM_WRITER_STATUS() <= 0 && tmWriter.getLastUsedDate().getTime() < old.getLastUsedDate().getTime()) {
							old = tmWriter;
						}					
						
					}
					
				}
				if (old != null) {
					//关闭indexWriter，并在池内删除
					old.getIndexWriter().close();
					//删除储存对象
					writerTable.remove(old.getKey());
				}
				// Cleared so the next round starts its search from scratch instead of reusing the
				// writer just removed.
				old = null;
			}			
			
			return 0;
		}
		catch (Exception e) {
			e.printStackTrace();
			m_log.log("0",1, 32410, e);
			
		}
		return 0;
	}
	
	
	
	/**
	 * Returns -1 when the pool is full or tmwriter is null; otherwise an entry already under the
	 * same key is replaced, not closed.
	 */
	public int addWriter(TMIndexWriter tmwriter) {
		if (this.getPoolSize() >= this.maxSize ) {
			return -1;
		}
		if (tmwriter == null) {
			return -1;
		}
		writerTable.put(tmwriter.getKey(), tmwriter);	
		
		return 0;
	}

	public int getPoolSize() {
		return this.writerTable.size();
	}	
	
	/**
	 * Commit runs before clear so buffered documents are committed before idle writers are closed.
	 * Any exception, including an interrupted sleep, is logged and the loop continues.
	 */
	class CommitThread implements Runnable {
		public void run() {
			System.out.println("commitThread running ...");
			while (true) {
				try {
					autoCommit();
					clear();//超过设置时间的，闲置连接关闭掉，并从写池中删除
					// Uses the autoCommit field, the interval, not the method of the same name.
					Thread.sleep(autoCommit);
				}
				catch (Exception e) {
					m_log.log("0",1, 32412, e);
				}
			}
		}
	}
	
}
