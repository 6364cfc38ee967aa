/*
 * Wraps one pooled IndexWriter with its key, dates and a use counter. takeWriter and releaseWriter
 * must be called in pairs around each use. Only the counter and these two methods are synchronized
 * on the object.
 */
package ixletec.lucene.pool;

import java.util.Date;

import org.apache.lucene.index.IndexWriter;

/**
 * 池内的一个IndexWriter，记录其key、创建时间和最后使用时间；
 * TM_WRITER_STATUS大于0时表示正被使用，池不会关闭它
 */
public class TMIndexWriter {
	private TMIndexWriterPool m_pool = null;
	private IndexWriter indexWriter = null;
	private String key = null;
	private Date createdDate = null;
	private Date lastUsedDate = null;
	private int TM_WRITER_STATUS = 0;

	public TMIndexWriter(TMIndexWriterPool pool) {
		m_pool = pool;
	}

	public IndexWriter getIndexWriter() {
		return indexWriter;
	}

	public void setIndexWriter(IndexWriter indexWriter) {
		this.indexWriter = indexWriter;
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public void setCreatedDate(Date createdDate) {
		this.createdDate = createdDate;
	}

	public Date getLastUsedDate() {
		return lastUsedDate;
	}

	public void setLastUsedDate(Date lastUsedDate) {
		this.lastUsedDate = lastUsedDate;
	}

	public synchronized int getTM_WRITER_STATUS() {
		return TM_WRITER_STATUS;
	}

	/**
	 * 从池中取出时调用，与 releaseWriter 成对
	 */
	public synchronized void takeWriter() {
		TM_WRITER_STATUS++;
	}

	/**
	 * 用完后归还：记下最后使用时间
	 */
	public synchronized void releaseWriter() {
		// The counter never drops below 0, so an unmatched release leaves it at 0 but still stamps
		// the last-use time.
		if (TM_WRITER_STATUS > 0) TM_WRITER_STATUS--;
		lastUsedDate = new Date();
	}
}
