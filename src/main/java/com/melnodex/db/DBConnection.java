/*
 * Opens a MariaDB JDBC connection with the URL and credentials held by the shared PropertyLoader
 * instance, logging any failure instead of throwing it.
 */
package com.melnodex.db;

import com.melnodex.entrypoint.PropertyLoader;

import java.sql.Connection;
import java.sql.DriverManager;

import org.apache.log4j.Logger;

public class DBConnection {
	private static final Logger LOGGER = Logger.getLogger(DBConnection.class);
	private PropertyLoader pLoader= PropertyLoader.getInstance();
	public Connection getConnection() {
		Connection con = null;
		try {
			Class.forName("org.mariadb.jdbc.Driver");
			con = DriverManager.getConnection(pLoader.dburl, pLoader.dbuser,
					pLoader.dbpassword);
		} catch (Exception e) {
			e.printStackTrace();
			LOGGER.error("DB Error",e);
		}
		// Stays null when the driver or connection fails, so callers must check before use.
		return con;

	}

}
