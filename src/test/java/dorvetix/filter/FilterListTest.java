/*
 * Builds two filters, one with markup characters in its name, a CJK condition and a two-line
 * action. It saves them to a temp file and reads them back with a new FilterList, checking that
 * every field survives the escaping. It then moves the first filter by id and checks the order and
 * the indexes.
 */
package dorvetix.filter;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/** The filter file that the web side writes and the delivery agent applies: written, read back, reordered. */
public class FilterListTest {

	@Test
	public void writeReadAndReorder() throws Exception {
		File file = File.createTempFile("filter", ".xml");
		FilterList fl = new FilterList();
		fl.init(file.getPath());
		Filter f = new Filter();
		f.Name = "Boss <& \"co\">";
		f.bContinue = true;
		Cond c = new Cond();
		c.CondType = "subject";
		c.CondCond = "contain";
		c.CondContent = "\u5468\u62a5 & <urgent>";
		f.alCond.add(c);
		Action a = new Action();
		a.ActionName = "mms";
		a.ActionContent = "Subject line\r\nthe text";
		f.alAction.add(a);
		fl.alFilter.add(f);
		Filter g = new Filter();
		g.Name = "second";
		g.bEnable = false;
		fl.alFilter.add(g);
		fl.save();
		// The raw file must hold the escaped form, which shows that save escaped the text instead
		// of writing raw markup.
		assertTrue(new String(Files.readAllBytes(file.toPath()), "UTF-8").contains("&lt;urgent&gt;"));

		FilterList back = new FilterList();
		back.init(file.getPath());
		assertEquals(2, back.alFilter.size());
		Filter r = (Filter) back.alFilter.get(0);
		assertEquals("Boss <& \"co\">", r.Name);
		assertTrue(r.bEnable);
		assertTrue(r.bContinue);
		assertEquals("\u5468\u62a5 & <urgent>", r.getCond("subject").CondContent);
		assertEquals("subject contain \u5468\u62a5 & <urgent>", r.getShowCond());
		// splitActionContent splits the content at CRLF into the subject line and the text.
		String[] sms = Filter.splitActionContent(((Action) r.alAction.get(0)).ActionContent);
		assertEquals("Subject line", sms[0]);
		assertEquals("the text", sms[1]);
		assertFalse(((Filter) back.alFilter.get(1)).bEnable);
		// Saving gave the filter a non-empty id, which moveId needs.
		assertFalse(r.Id.equals(""));

		// order: up and down by one, not past the ends; the indexes follow
		back.moveId(r.Id, -1);
		// Moving the first filter up leaves it in place at index 0.
		assertSame(r, back.alFilter.get(0));
		back.moveId(r.Id, 1);
		assertSame(r, back.alFilter.get(1));
		// FilterIndex is 2 for the second position, so the indexes count from 1.
		assertEquals(2, r.FilterIndex);
		back.moveId("no-such-id", 1);
		// An unknown id leaves the order unchanged.
		assertSame(r, back.alFilter.get(1));
		file.delete();
	}
}
