package dorvetix.mailindex.mailstore.mailindex2;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import dorvetix.util.Util;

/**
 * The index file of one folder in the MailIndex2 store: mail file name -&gt; IndexItem2, and the
 * new/read counts. The file holds these serialized; indexes are kept in memory and read again
 * when the file was changed by someone else.
 */
public class MailIndex2 {
	/** indexFile -> MailIndex2 */
	private static Hashtable s_hsMailIndex2 = new Hashtable();

	public Hashtable m_hsMails = new Hashtable();
	public boolean bBeginSaveTransaction = false;
	/** time of the last change */
	public long m_lLastModify = 0;

	private String m_IndexFile = "";
	private int m_iNewmsg = 0;
	private int m_iReadmsg = 0;
	/** lastModified of the index file when it was last read or written */
	private long m_lFileTime = 0;

	public static MailIndex2 getMailIndex2(String username, String domain, String mbtype, String indexFile)
			throws Exception {
		synchronized (s_hsMailIndex2) {
			MailIndex2 mi2 = (MailIndex2) s_hsMailIndex2.get(indexFile);
			File f = new File(indexFile);
			if (mi2 != null) {
				if (!f.exists() || f.lastModified() == mi2.m_lFileTime || mi2.bBeginSaveTransaction)
					return mi2;
			}
			mi2 = new MailIndex2();
			mi2.m_IndexFile = indexFile;
			if (f.exists())
				mi2.load();
			s_hsMailIndex2.put(indexFile, mi2);
			return mi2;
		}
	}

	private void load() throws Exception {
		byte[] bs = Util.read(m_IndexFile);
		File f = new File(m_IndexFile);
		m_lFileTime = f.lastModified();
		m_lLastModify = m_lFileTime;
		if (bs == null || bs.length == 0)
			return;
		ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(bs));
		try {
			m_hsMails = (Hashtable) ois.readObject();
			m_iNewmsg = ois.readInt();
			m_iReadmsg = ois.readInt();
		} finally {
			ois.close();
		}
	}

	public synchronized void save() throws Exception {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		ObjectOutputStream oos = new ObjectOutputStream(baos);
		oos.writeObject(m_hsMails);
		oos.writeInt(m_iNewmsg);
		oos.writeInt(m_iReadmsg);
		oos.close();
		if (!Util.lockWrite(m_IndexFile, baos.toByteArray()))
			throw new Exception("can't write index file " + m_IndexFile);
		m_lFileTime = new File(m_IndexFile).lastModified();
	}

	private void touch() {
		m_lLastModify = System.currentTimeMillis();
	}

	public synchronized void setBeginSaveTransaction(boolean b) {
		bBeginSaveTransaction = b;
	}

	public synchronized IndexItem2 getIndexItem2(String msgid) {
		if (msgid == null)
			return null;
		return (IndexItem2) m_hsMails.get(msgid);
	}

	public synchronized void addIndexItem2(String msgid, IndexItem2 ii2) {
		IndexItem2 old = (IndexItem2) m_hsMails.put(msgid, ii2);
		if (old != null)
			count(old, -1);
		count(ii2, 1);
		touch();
	}

	public synchronized void removeIndexItem2(String msgid) {
		if (msgid == null)
			return;
		IndexItem2 old = (IndexItem2) m_hsMails.remove(msgid);
		if (old != null)
			count(old, -1);
		touch();
	}

	private void count(IndexItem2 ii2, int iAdd) {
		if (ii2.m_iMailFlag == 0)
			m_iNewmsg += iAdd;
		else
			m_iReadmsg += iAdd;
		if (m_iNewmsg < 0)
			m_iNewmsg = 0;
		if (m_iReadmsg < 0)
			m_iReadmsg = 0;
	}

	public synchronized void setRead(String msgid) {
		IndexItem2 ii2 = getIndexItem2(msgid);
		if (ii2 == null || ii2.m_iMailFlag != 0)
			return;
		count(ii2, -1);
		ii2.m_iMailFlag = 1;
		count(ii2, 1);
		touch();
	}

	public synchronized void setUnread(String msgid) {
		IndexItem2 ii2 = getIndexItem2(msgid);
		if (ii2 == null || ii2.m_iMailFlag == 0)
			return;
		count(ii2, -1);
		ii2.m_iMailFlag = 0;
		count(ii2, 1);
		touch();
	}

	public synchronized void clean() {
		m_hsMails.clear();
		m_iNewmsg = 0;
		m_iReadmsg = 0;
		touch();
	}

	public synchronized int getNewmsg() {
		return m_iNewmsg;
	}

	public synchronized int getReadmsg() {
		return m_iReadmsg;
	}

	public synchronized int getTotalmsg() {
		return m_hsMails.size();
	}

	public synchronized void setNewmsg(int i) {
		m_iNewmsg = i;
		touch();
	}

	public synchronized void setReadmsg(int i) {
		m_iReadmsg = i;
		touch();
	}

	/** counts new and read mails again from the entries */
	synchronized void recount() {
		m_iNewmsg = 0;
		m_iReadmsg = 0;
		Enumeration enumx = m_hsMails.elements();
		while (enumx.hasMoreElements())
			count((IndexItem2) enumx.nextElement(), 1);
	}
}
