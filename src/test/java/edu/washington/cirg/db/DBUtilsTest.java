/*
 * Tests the DBUtils connection helpers against a local database. It covers a direct connection
 * from driver, host, database, user and password, a DataSource found by a JNDI name, credentials
 * containing URL-special characters, and an unknown driver class. connect is public and static so
 * other tests reach the same database.
 */
package edu.washington.cirg.db;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mysql.cj.jdbc.MysqlDataSource;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import javax.naming.NamingException;

import org.junit.jupiter.api.Test;
import org.springframework.mock.jndi.SimpleNamingContextBuilder;

/**
 * Runs against the local MariaDB that .ci/run prepares.
 */
public class DBUtilsTest {

	/**
	 * @return a connection to the database that BuildSchema names
	 */
	public static Connection connect() throws SQLException {
		// The arguments are, in order: the driver class, host, database, user and password.
		return DBUtils.getConnection("com.mysql.cj.jdbc.Driver", "localhost", "cnics", "root", "<password>");
	}

	@Test
	@SuppressWarnings("deprecation")
	public void jndiNameGivesAWorkingConnection() throws Exception {
		// Plays the servlet container's part: a DataSource bound under java:/comp/env
		MysqlDataSource dataSource = new MysqlDataSource();
		dataSource.setURL("jdbc:mysql://localhost/cnics");
		dataSource.setUser("root");
		dataSource.setPassword("<password>");
		// The builder installs an in-memory JNDI context that new InitialContext lookups reach,
		// standing in for a container. The SuppressWarnings covers Spring's deprecation of this
		// class.
		SimpleNamingContextBuilder builder = SimpleNamingContextBuilder.emptyActivatedContextBuilder();
		builder.bind("java:/comp/env/jdbc/cnics", dataSource);

		// Only "jdbc/cnics" is passed, yet it finds the DataSource bound as
		// "java:/comp/env/jdbc/cnics", so DBUtils adds that prefix.
		Connection conn = DBUtils.getConnection("jdbc/cnics");
		try {
			assertTrue(conn.createStatement().executeQuery("SELECT 1").next());
		} finally {
			DBUtils.closeConnection(conn);
		}
		assertThrows(NamingException.class, () -> DBUtils.getConnection("jdbc/unbound"));
		// Both an unbound name and a null name surface as NamingException.
		assertThrows(NamingException.class, () -> DBUtils.getConnection(null));
	}

	@Test
	public void credentialsWithUrlCharactersLogIn() throws Exception {
		String user = "cirg test";
		// A space, &, =, % and + would change meaning inside a URL query string, so a successful
		// login shows that DBUtils keeps them intact.
		String password = "a&b=c%d e+f";
		try (Connection root = connect();
				PreparedStatement create = root.prepareStatement("CREATE OR REPLACE USER ?@'localhost' IDENTIFIED BY ?")) {
			create.setString(1, user);
			create.setString(2, password);
			create.executeUpdate();
		}
		try {
			// information_schema is used so the new user needs no grants on another database.
			Connection conn = DBUtils.getConnection("com.mysql.cj.jdbc.Driver", "localhost", "information_schema", user, password);
			try {
				assertTrue(conn.createStatement().executeQuery("SELECT 1").next());
			} finally {
				DBUtils.closeConnection(conn);
			}
		} finally {
			// The finally block drops the user even when the login check fails, so the next run
			// can recreate it.
			try (Connection root = connect();
					PreparedStatement drop = root.prepareStatement("DROP USER ?@'localhost'")) {
				drop.setString(1, user);
				drop.executeUpdate();
			}
		}
	}

	@Test
	public void missingDriverClassGivesSQLException() {
		// An unloadable driver class is reported as SQLException, not as ClassNotFoundException.
		assertThrows(SQLException.class,
				() -> DBUtils.getConnection("no.such.Driver", "localhost", "cnics", "root", "<password>"));
	}
}
