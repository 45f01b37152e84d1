package edu.washington.cirg.db;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Static helpers for getting and closing JDBC connections and dumping table DDL. The private
 * constructor stops instantiation.
 */
public class DBUtils {

	private static Log log = LogFactory.getLog(DBUtils.class);

	private static InitialContext initialContext;
	private static Context envContext;

	/**
	 * List of DataSources mapped by their names
	 */
	private static Map<String, DataSource> mDataSources = new ConcurrentHashMap<String, DataSource>();

	/**
	 * Only the put into mDataSources is done while holding this lock. Reads rely on the map being
	 * concurrent.
	 */
	private static Object lock = new Object();

	private DBUtils() {

	}

	/**
	 * 
	 * Returns a DB connection from a JNDI DataSource (for webapps), do
	 * not use this in standalone java applications.
	 * 
	 * @param dataSourceName
	 *            JNDI name of the DataSource
	 * @return DB Connection
	 * @throws NamingException
	 * @throws SQLException
	 */
	public static Connection getConnection(String dataSourceName)
			throws NamingException, SQLException {
		DataSource dataSource = null;

		if (dataSourceName == null) {
			throw new NamingException("Null dataSourceName passed to method");
		}

		try {
			/* Instantiate an initial context if needed */
			if (initialContext == null) {
				initialContext = new InitialContext();
			}

			/* Obtain our environment naming context */
			if (envContext == null) {
				// dataSourceName is resolved relative to the java:/comp/env context, not as a
				// global JNDI name.
				envContext = (Context) initialContext.lookup("java:/comp/env");
			}

			/* Attempt to pull the requested data source from our map */
			dataSource = mDataSources.get(dataSourceName);

			/* If data source not in map, need to pull it from JNDI */
			if (dataSource == null) {
				// Only the first request for a name goes to JNDI. Later calls reuse the cached
				// DataSource, so a later rebinding in JNDI is not seen.
				dataSource = (DataSource) envContext.lookup(dataSourceName);
				if (dataSource == null) {
					throw new NamingException(
							"Unable to obtain a DataSource for "
									+ dataSourceName);
				}

				/*
				 * Since we have a new data source, we need to stash it in out
				 * map
				 */
				synchronized (lock) {
					mDataSources.put(dataSourceName, dataSource);
				}
			}
		} catch (NamingException e) {
			// Naming failures inside the try block are logged and rethrown unchanged. The
			// null-name check above is outside it and is not logged.
			log.error(e);
			throw e;
		}

		if (dataSource == null) {
			throw new NamingException("Null DataSource");
		}

		// The caller owns the returned connection and must close it, for example through
		// closeConnection.
		return dataSource.getConnection();
	}

	/**
	 * 
	 * Returns a DB connection for standalone Java applications and utilities
	 * 
	 * @param driverClassName
	 * @param host
	 * @param database
	 * @param user
	 * @param password
	 * @return DB Connection
	 * @throws SQLException
	 */
	public static Connection getConnection(String driverClassName, String host,
			String database, String user, String password) throws SQLException {

		try {
			// Loading the driver class registers it with DriverManager, and the created instance
			// is discarded. Each failure is rethrown as SQLException, so callers handle a single
			// exception type.
			Class.forName(driverClassName).newInstance();
		} catch (InstantiationException ie) {
			log.error(ie);
			throw new SQLException(
					"InstantiationException: Unable to instantiate driver class");
		} catch (IllegalAccessException iae) {
			log.error(iae);
			throw new SQLException(
					"IllegalAccessException: Unable to access driver class");
		} catch (ClassNotFoundException cnfe) {
			log.error(cnfe);
			throw new SQLException(
					"ClassNotFoundException: Unable to locate driver class");
		}

		StringBuffer url = new StringBuffer();
		url.append("jdbc:mysql://");
		url.append(host);
		url.append("/");
		url.append(database);
		// The credentials are URL-encoded, so reserved characters such as '&' stay in their value.
		url.append("?user=");
		url.append(URLEncoder.encode(user, StandardCharsets.UTF_8));
		url.append("&password=");
		url.append(URLEncoder.encode(password, StandardCharsets.UTF_8));

		return DriverManager.getConnection(url.toString());
	}

	/**
	 * 
	 * Closes a DB connection
	 * 
	 * @param conn
	 * @throws SQLException
	 */
	public static void closeConnection(Connection conn) throws SQLException {
		// Null is accepted and ignored, so callers can close unconditionally in a finally block.
		if (conn != null)
			conn.close();
	}

	/**
	 * Generates the DDL for a particular database.
	 * @param connection Connection to the database to generate the DDL for
	 * @return List containing the DDL statements (one per table)
	 * @throws SQLException
	 */
	public static List<String> generateSchema(Connection connection)
			throws SQLException {

		// One DDL string per table, in the order "show tables" returns them. An empty database
		// gives an empty list.
		List<String> ddlList = new ArrayList<String>();
		List<String> tablesList = new ArrayList<String>();
		
		Statement statement = connection.createStatement();
		// Closing the Statement, also when a query throws, closes its ResultSets.
		try {
			// Get a list of all of the tables in this database
			ResultSet tableResultSet = statement.executeQuery("show tables");		
			while (tableResultSet.next()) {
				tablesList.add(tableResultSet.getString(1));
			}
			
			// Running a new query on the same Statement closes its previous ResultSet. That is why the
			// table names are copied into tablesList before this loop.
			for (String table : tablesList) {
				ResultSet createTableResultSet = statement
						.executeQuery("show create table " + table);
				while (createTableResultSet.next()) {
					// Column 2 of "show create table" holds the CREATE TABLE statement, and column 1
					// holds the table name.
					ddlList.add(createTableResultSet.getString(2));
				}
			}
		} finally {
			statement.close();
		}

		return ddlList;
	}
}
