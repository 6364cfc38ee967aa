package dorvetix.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The system config file (conf/server.xml): what TMConfig.save writes, TMConfig.init reads back. */
public class TMConfigTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void everySettingSavedIsReadBack() throws Exception {
		File conf = tmp.newFile("server.xml");
		// The fixture path is relative, so the test runs from the project root. save overwrites
		// only the temporary copy.
		Files.copy(new File("mailhome/conf/server.xml").toPath(), conf.toPath(), StandardCopyOption.REPLACE_EXISTING);
		TMConfig tmc = new TMConfig();
		tmc.init(conf.getAbsolutePath());
		assertEquals("TXT", tmc.USER_AUTH_TYPE);
		assertEquals(300, tmc.WM_MAX_INACTIVE_INTERVAL);
		assertEquals(true, tmc.WM_SHOW_BCC);
		assertEquals(false, tmc.TCPSERVER_ENABLE);

		// each plain setting gets a value of its own (a text, a number, the other truth value)
		List<Field> settings = new ArrayList<>();
		int n = 0;
		for (Field f : TMConfig.class.getFields()) {
			Class<?> t = f.getType();
			// Only instance fields with all-upper-case names count as settings.
			if (Modifier.isStatic(f.getModifiers()) || !f.getName().equals(f.getName().toUpperCase())
					|| f.getName().equals("USERUTIL_DB_PATH")) // declared, but no file key and no user
				continue;
			n++;
			if (t == String.class)
				f.set(tmc, "v" + n);
			else if (t == int.class)
				f.setInt(tmc, n);
			else if (t == long.class)
				f.setLong(tmc, n);
			else if (t == boolean.class)
				f.setBoolean(tmc, !f.getBoolean(tmc));
			else
				continue;
			settings.add(f);
		}
		// free text is escaped in the file
		tmc.WM_OUTSIDE_ADDRESS_URL = "http://addr.example.com/find?a=1&b=<2>";
		tmc.save();
		TMConfig back = new TMConfig();
		back.init(conf.getAbsolutePath());
		List<String> differ = new ArrayList<>();
		for (Field f : settings)
			if (!f.get(tmc).equals(f.get(back)))
				differ.add(f.getName() + ": " + f.get(tmc) + " -> " + f.get(back));
		assertTrue(differ.toString(), differ.isEmpty());
		// Guards against the filter matching nothing, which would leave differ empty and pass.
		assertTrue(settings.size() > 500);
	}
}
