package jc.lib.container.db;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

import jc.lib.container.db.util.connection.JcDbConfig;

/**
 * One open JDBC connection. Several threads may use it: every user of the connection
 * synchronizes on this object.
 */
public class JcDb {
	private final Connection mConnection;

	public JcDb(final JcDbConfig pConfig) throws ClassNotFoundException, SQLException {
		mConnection = pConfig.openConnection();
	}

	/**
	 * Runs one SQL statement without parameters.
	 * @return true if the statement gave a result set
	 */
	public boolean sqlExecute(final String pSql) throws SQLException {
		synchronized (this) {
			try (Statement st = mConnection.createStatement()) {
				return st.execute(pSql);
			}
		}
	}

	/**
	 * The connection itself. Callers must hold the lock on this JcDb while they use it.
	 */
	public Connection getConnection() {
		return mConnection;
	}

	/**
	 * Closes the connection.
	 */
	@SuppressWarnings({ "removal", "deprecation" })
	@Override
	public void finalize() throws SQLException {
		synchronized (this) {
			if (!mConnection.isClosed()) mConnection.close();
		}
	}
}
