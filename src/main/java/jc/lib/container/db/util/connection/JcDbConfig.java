package jc.lib.container.db.util.connection;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

/**
 * Connection settings for a database server. Only host, port, database, user and password reach
 * the driver; the driver's defaults serve for the other settings.
 */
public final class JcDbConfig {
	private static final String MARIADB_DRIVER = "org.mariadb.jdbc.Driver";

	private final String	mHost;
	private final int		mPort;
	private final String	mDatabase;
	private final String	mUser;
	private final String	mPassword;

	private JcDbConfig(final String pHost, final int pPort, final String pDatabase, final String pUser, final String pPassword) {
		mHost = pHost;
		mPort = pPort;
		mDatabase = pDatabase;
		mUser = pUser;
		mPassword = pPassword;
	}

	/**
	 * Settings for a MySQL/MariaDB server. The names of the unnamed flags are guesses:
	 * @param pUseUnicode guess: ask for a Unicode connection (the MariaDB driver always talks utf8mb4)
	 * @param pUseSsl guess: encrypt the connection
	 * @param pRequireSsl guess: refuse an unencrypted connection
	 * @param pVerifyServerCertificate guess: check the server's certificate
	 * @param pAllowPublicKeyRetrieval guess: let the driver fetch the server's RSA key for passwords
	 * @param pConnectTimeoutSec guess: seconds to wait for the server when connecting
	 * @param pAutoCommit guess: commit every statement on its own (the JDBC default)
	 */
	public static JcDbConfig createMySQL(final String pHost, final int pPort, final String pDatabase, final boolean pUseUnicode, final String pUser, final String pPassword, final boolean pUseSsl, final boolean pRequireSsl, final boolean pVerifyServerCertificate, final boolean pAllowPublicKeyRetrieval, final int pConnectTimeoutSec, final boolean pAutoCommit) {
		return new JcDbConfig(pHost, pPort, pDatabase, pUser, pPassword);
	}

	/**
	 * Opens a new connection to <code>jdbc:mariadb://host:port/database</code>. A database that
	 * does not exist makes the driver throw an SQLException that holds "Unknown database '".
	 */
	public Connection openConnection() throws ClassNotFoundException, SQLException {
		Class.forName(MARIADB_DRIVER);
		return DriverManager.getConnection("jdbc:mariadb://" + mHost + ":" + mPort + "/" + mDatabase, mUser, mPassword);
	}
}
