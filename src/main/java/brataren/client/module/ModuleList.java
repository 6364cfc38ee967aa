/*
 * Keeps the modules in display order and mirrors them to a Java properties XML file, where each
 * list position becomes the index n in module.n.field keys. load replaces the list with the file's
 * contents, and save writes the entire list back. The remaining methods find, remove or swap a
 * module by its id. All public methods are synchronized on the instance, and callers lock the same
 * object for multi-step changes. I/O errors are printed rather than thrown.
 */
package brataren.client.module;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Properties;

import dorvetix.util.Util;

/**
 * The ordered modules of the instant messaging client, kept in conf/brataren_module.xml (a
 * Java properties XML file: module.count and module.<n>.<field>).
 */
public class ModuleList {
	/**
	 * Raw list of BrataRenModule; it is public, so callers that change it directly lock this
	 * ModuleList.
	 */
	public ArrayList m_alModule = new ArrayList();
	private String m_File = null;

	public ModuleList(String file) {
		m_File = file;
	}

	public synchronized void load() {
		// Cleared first, so a missing or unparsable file leaves the list empty.
		m_alModule.clear();
		File f = new File(m_File);
		if (!f.exists()) {
			return;
		}
		Properties p = new Properties();
		InputStream in = null;
		try {
			in = new FileInputStream(f);
			p.loadFromXML(in);
		} catch (Exception e) {
			e.printStackTrace();
			return;
		} finally {
			try {
				if (in != null) {
					in.close();
				}
			} catch (Exception e) {
			}
		}
		// A missing module.count reads as 0. Entries with an empty id are skipped, so after the
		// next save the indexes close up.
		int iCount = Util.getInt4String(p.getProperty("module.count", "0"));
		for (int i = 0; i < iCount; i++) {
			String pre = "module." + i + ".";
			BrataRenModule m = new BrataRenModule();
			m.m_id = p.getProperty(pre + "id", "");
			m.m_name = p.getProperty(pre + "name", "");
			m.m_desc = p.getProperty(pre + "desc", "");
			m.m_url = p.getProperty(pre + "url", "");
			m.m_icon = p.getProperty(pre + "icon", "");
			// A missing enable key reads as false, unlike the true default of a new
			// BrataRenModule.
			m.m_enable = Util.getBool4String(p.getProperty(pre + "enable", "false"));
			m.m_cas = Util.getBool4String(p.getProperty(pre + "cas", "false"));
			try {
				// A modifytime that is not a number becomes 0.
				m.m_lModifyTime = Long.parseLong(p.getProperty(pre + "modifytime", "0"));
			} catch (Exception e) {
				m.m_lModifyTime = 0;
			}
			if (!m.m_id.equals("")) {
				m_alModule.add(m);
			}
		}
	}

	public synchronized void save() {
		Properties p = new Properties();
		// Example: two modules give module.count=2 with keys module.0.* and module.1.*, so saving
		// reorders nothing.
		p.setProperty("module.count", String.valueOf(m_alModule.size()));
		for (int i = 0; i < m_alModule.size(); i++) {
			BrataRenModule m = (BrataRenModule) m_alModule.get(i);
			String pre = "module." + i + ".";
			p.setProperty(pre + "id", Util.nullToEmpty(m.m_id));
			p.setProperty(pre + "name", Util.nullToEmpty(m.m_name));
			p.setProperty(pre + "desc", Util.nullToEmpty(m.m_desc));
			p.setProperty(pre + "url", Util.nullToEmpty(m.m_url));
			p.setProperty(pre + "icon", Util.nullToEmpty(m.m_icon));
			p.setProperty(pre + "enable", String.valueOf(m.m_enable));
			p.setProperty(pre + "cas", String.valueOf(m.m_cas));
			p.setProperty(pre + "modifytime", String.valueOf(m.m_lModifyTime));
		}
		OutputStream out = null;
		try {
			out = new FileOutputStream(m_File);
			// A write failure is only printed; the caller is not told.
			p.storeToXML(out, "brataren client modules", "UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (out != null) {
					out.close();
				}
			} catch (Exception e) {
			}
		}
	}

	/**
	 * A null id finds nothing; if ids repeat, the first match wins.
	 */
	public synchronized BrataRenModule findId(String id) {
		if (id == null) {
			return null;
		}
		for (int i = 0; i < m_alModule.size(); i++) {
			BrataRenModule m = (BrataRenModule) m_alModule.get(i);
			if (id.equals(m.m_id)) {
				return m;
			}
		}
		return null;
	}

	public synchronized boolean removeId(String id) {
		BrataRenModule m = findId(id);
		if (m == null) {
			return false;
		}
		return m_alModule.remove(m);
	}

	/** iStep 1: one place up (earlier), -1: one place down */
	public synchronized void moveId(String id, int iStep) {
		BrataRenModule m = findId(id);
		if (m == null) {
			return;
		}
		int i = m_alModule.indexOf(m);
		// Example: a module at index 2 with iStep 1 swaps with index 1. A target outside the list
		// does nothing, so the first module cannot move up.
		int j = i - iStep;
		if (j < 0 || j >= m_alModule.size()) {
			return;
		}
		m_alModule.set(i, m_alModule.get(j));
		m_alModule.set(j, m);
	}
}
