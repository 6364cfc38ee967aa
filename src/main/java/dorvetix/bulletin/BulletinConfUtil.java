/*
 * Keeps one static copy of the bulletin settings and categories, and reloads it whenever the
 * file's modification time differs from the one last seen. load parses the properties, orders the
 * categories by numeric id through a TreeMap and then stores them in a LinkedHashMap under string
 * keys. save writes the file and clears the cache, so the next read comes from disk. Every public
 * reader goes through load first.
 */
package dorvetix.bulletin;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import dorvetix.util.SysConts;
import dorvetix.util.Util;

/**
 * 读写公告设置文件 bulletin/bulletinconf.properties (UTF-8):
 * keepnewdays=7, keeptopdays=7, type.&lt;id&gt;=&lt;分类名称&gt;。
 * 文件不存在时使用默认设置和一个默认分类(0)。
 */
public class BulletinConfUtil {

	private static BulletinConf m_conf = null;

	private static Map m_types = null;// String id -> BulletinType, 按 id 排序

	/**
	 * Holds the modification time seen at the last load, or 0 when the file was missing then.
	 */
	private static long m_lModified = -1;

	private static String getConfFile() {
		return BulletinUtil.getBulletinPath() + SysConts.FILE_SEPARATOR + "bulletinconf.properties";
	}

	private static synchronized void load() {
		File f = new File(getConfFile());
		// A missing file counts as time 0, so the defaults stay cached until the file appears.
		long lModified = f.exists() ? f.lastModified() : 0;
		if (m_conf != null && lModified == m_lModified)
			return;
		Properties p = new Properties();
		if (f.exists()) {
			InputStream in = null;
			try {
				in = new FileInputStream(f);
				// The UTF-8 reader lets category names with non-ASCII text load as written,
				// whereas Properties.load on a raw stream would read ISO-8859-1.
				p.load(new InputStreamReader(in, "UTF-8"));
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				if (in != null)
					try {
						in.close();
					} catch (IOException e) {
					}
			}
		}
		BulletinConf bc = new BulletinConf();
		if (p.getProperty("keepnewdays") != null)
			bc.keepNewDays = Util.getInt4String(p.getProperty("keepnewdays"));
		if (p.getProperty("keeptopdays") != null)
			bc.keepTopDays = Util.getInt4String(p.getProperty("keeptopdays"));
		TreeMap sorted = new TreeMap();
		for (Iterator it = p.keySet().iterator(); it.hasNext();) {
			String key = (String) it.next();
			if (key.startsWith("type.")) {
				// For example, the key "type.3" gives substring "3" and so id 3.
				int id = Util.getInt4String(key.substring(5));
				// The Integer keys make the TreeMap sort numerically, so "type.10" comes after
				// "type.2".
				sorted.put(Integer.valueOf(id), new BulletinType(id, p.getProperty(key)));
			}
		}
		// Without any type.* key there is always one category, id 0.
		if (sorted.isEmpty())
			sorted.put(Integer.valueOf(0), new BulletinType(0, "公告"));
		// The LinkedHashMap keeps the numeric order even though its keys are strings.
		Map types = new LinkedHashMap();
		for (Iterator it = sorted.values().iterator(); it.hasNext();) {
			BulletinType bt = (BulletinType) it.next();
			types.put(String.valueOf(bt.id), bt);
		}
		m_conf = bc;
		m_types = types;
		m_lModified = lModified;
	}

	public static BulletinConf getBulletinConf() {
		load();
		return m_conf;
	}

	/**
	 * 公告分类, 键是分类 id 的字符串。
	 */
	public static synchronized Map<String, BulletinType> getBulletinTypesAsMap() {
		load();
		// Callers get a copy, so changing it does not touch the cache.
		return new LinkedHashMap(m_types);
	}

	/**
	 * 按分类名称取分类 id; 没有这个名称时返回第一个分类的 id。
	 */
	public static int translateType(String typeName) {
		// The first value in the map has the lowest id, and that is the fallback.
		Map types = getBulletinTypesAsMap();
		int first = 0;
		boolean bFirst = true;
		for (Iterator it = types.values().iterator(); it.hasNext();) {
			BulletinType bt = (BulletinType) it.next();
			if (bFirst) {
				first = bt.id;
				bFirst = false;
			}
			// Both names are trimmed, so " 公告 " matches "公告"; a null typeName matches nothing and
			// gets the first id.
			if (bt.name != null && typeName != null && bt.name.trim().equals(typeName.trim()))
				return bt.id;
		}
		return first;
	}

	/**
	 * 保存设置和分类。
	 */
	public static synchronized void save(BulletinConf bc, Map types) throws IOException {
		File dir = new File(BulletinUtil.getBulletinPath());
		if (!dir.exists())
			dir.mkdirs();
		Properties p = new Properties();
		p.setProperty("keepnewdays", String.valueOf(bc.keepNewDays));
		p.setProperty("keeptopdays", String.valueOf(bc.keepTopDays));
		for (Iterator it = types.values().iterator(); it.hasNext();) {
			BulletinType bt = (BulletinType) it.next();
			// A null category name is stored as an empty value.
			p.setProperty("type." + bt.id, bt.name == null ? "" : bt.name);
		}
		OutputStream out = new FileOutputStream(getConfFile());
		try {
			p.store(new OutputStreamWriter(out, "UTF-8"), "bulletin conf");
		} finally {
			out.close();
		}
		// Clearing m_conf forces load to reread the file even if its modification time appears
		// unchanged.
		m_conf = null;
		load();
	}
}
