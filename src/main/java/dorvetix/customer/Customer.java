package dorvetix.customer;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;

import dorvetix.util.SysConts;
import dorvetix.web.MailMain;

/**
 * The customer day-record database (embedded H2 under customer/ of the mail-server home): one
 * row per account and day with its count of logins.
 */
public class Customer {
	public static String DB_URL = "";

	public static void init() {
		try {
			String path = MailMain.s_config.getMailServerPath() + SysConts.FILE_SEPARATOR + "customer";
			File f = new File(path);
			if (!f.exists()) {
				f.mkdirs();
			}
			// Loads the H2 driver so DriverManager can find it.
			Class.forName("org.h2.Driver");
			DB_URL = "jdbc:h2:" + path + SysConts.FILE_SEPARATOR + "dayrecord";
			Connection conn = DriverManager.getConnection(DB_URL, "sa", "");
			try {
				Statement stm = conn.createStatement();
				// "if not exists" lets this run at every start. The key allows one row per account
				// and day.
				stm.execute("create table if not exists dayrecord(recday varchar(8) not null, useraccount varchar(255) not null,"
					+ " logins int default 0, primary key(recday, useraccount))");
				stm.close();
			} finally {
				conn.close();
			}
		} catch (Exception e) {
			// Errors are only printed and not passed on.
			e.printStackTrace();
		}
	}
}
