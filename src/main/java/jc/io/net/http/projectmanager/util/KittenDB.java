/*
 * Opens one MySQL database per alias, named from a shared prefix and the alias. When the server
 * reports an unknown database, it connects to the prefix database, issues CREATE DATABASE and
 * reconnects.
 */
package jc.io.net.http.projectmanager.util;

import java.sql.SQLException;

import jc.lib.container.db.JcDb;
import jc.lib.container.db.util.connection.JcDbConfig;

public class KittenDB {
	private static final String BASE   = "httpkitten";
	
	private static final String USER   = BASE;
	// Host and password are settings (system properties); the values here are the defaults.
	private static final String HOST   = System.getProperty("kittendb.host", "db.example");
	private static final String PW     = System.getProperty("kittendb.password", "<db-password>");
	
	public static JcDb initDB(String pAlias) throws ClassNotFoundException, SQLException {
		String dbName = BASE + "_" + pAlias;
		try {
			return tryConnect(dbName);
		}
		catch (SQLException | ClassNotFoundException e) {
			// database does not exist yet: create it via the base database
			if (e.toString().contains("Unknown database '")) {
				// The prefix database must already exist, and any failure here propagates out of
				// the catch block.
				JcDb db = tryConnect(BASE);
				db.sqlExecute("CREATE DATABASE " + dbName);
				return tryConnect(dbName);
			}
				
			// Any other error is printed and rethrown unchanged.
			e.printStackTrace();
			throw e;
		}
	}
	private static JcDb tryConnect(String pDbName) throws ClassNotFoundException, SQLException {
		// Every connection uses the same host, port 3306, user and password, and only the database
		// name varies.
		JcDbConfig dbConfig = JcDbConfig.createMySQL(HOST, 3306, pDbName, true, USER, PW, false, false, false, false, 6, true);
		return new JcDb(dbConfig);
	}
	public static void main(String[] args) throws Throwable {
		System.out.println("KittenDB.main(START)");
		JcDb db = initDB("ficken");
		db.finalize();
		db = null;
		System.gc();
		System.out.println("KittenDB.main(END)");
	}
}
