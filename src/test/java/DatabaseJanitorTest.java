/*
 * Tests launch the janitor program as a separate process, check its printed output and exit
 * status, then look at the database directly over JDBC to confirm what it changed. run builds the
 * java command from the current JVM's home and classpath, merges stderr into stdout, passes host
 * and password through the environment, and stores the exit code in a static field. connect and
 * abortedClients let a test take a snapshot of the database before a run and compare it
 * afterwards.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.junit.jupiter.api.Test;

/**
 * Runs DatabaseJanitor in a child JVM, one run per process, against the databases that setup.sh
 * made.
 */
public class DatabaseJanitorTest {

	/**
	 * The child process and the direct connections get the same password, so both see the same
	 * database.
	 */
	private final static String password = System.getenv().getOrDefault("DB_PASSWORD", "janitor-local");
	/**
	 * Each call to run overwrites this, so it only holds the status of the most recent run.
	 */
	private static int exitCode;

	private static String run(String dbPassword, String... args) throws Exception {
		List<String> command = new ArrayList<String>(List.of(System.getProperty("java.home") + "/bin/java",
				"-cp", System.getProperty("java.class.path"), "DatabaseJanitor"));
		command.addAll(List.of(args));
		ProcessBuilder builder = new ProcessBuilder(command).redirectErrorStream(true);
		builder.environment().put("DB_HOST", "127.0.0.1");
		builder.environment().put("DB_PASSWORD", dbPassword);
		Process process = builder.start();
		// All output is read before waitFor so the child cannot block on a full pipe.
		String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		exitCode = process.waitFor();
		return output;
	}

	private static long abortedClients(Statement stmt) throws Exception {
		// The status row has the variable name in column 1 and its count in column 2.
		ResultSet rs = stmt.executeQuery("SHOW GLOBAL STATUS LIKE 'Aborted_clients'");
		rs.next();
		return rs.getLong(2);
	}

	private static Connection connect() throws Exception {
		return DriverManager.getConnection("jdbc:mysql://127.0.0.1:3306/3a04test1", "3a04", password);
	}

	@Test
	public void emptyClearsTablesAndRestoresAdmin() throws Exception {
		long aborted;
		try (Connection con = connect(); Statement stmt = con.createStatement()) {
			// INSERT IGNORE keeps setup from failing when a users row with this id already exists.
			for (String sql : new String[] { "INSERT IGNORE INTO users (User_ID) VALUES (?)",
					"INSERT INTO patients (User_ID) VALUES (?)", "INSERT INTO appointments (User_ID) VALUES (?)" }) {
				try (PreparedStatement insert = con.prepareStatement(sql)) {
					insert.setString(1, "u1");
					insert.executeUpdate();
				}
			}
			// The expected table set checked after the run leaves out the first two of these
			// tables and keeps z_kept.
			for (String table : new String[] { "x_associated_users", "y_bmi_table", "z_kept" }) {
				stmt.execute("CREATE TABLE IF NOT EXISTS `" + table + "` (User_ID VARCHAR(10))");
			}
			// This connection closes normally before the child runs, so the counter only changes
			// if the child aborts.
			aborted = abortedClients(stmt);
		}
		// Database number 1 is the one the success message names and connect opens.
		String output = run(password, "empty", "1");
		assertTrue(output.contains("Connected to database"), output);
		assertTrue(output.contains("Database 3a04test1 Is Now Empty"), output);
		try (Connection con = connect(); Statement stmt = con.createStatement()) {
			ResultSet rs = stmt.executeQuery("SELECT User_ID FROM users");
			// Exactly one users row is expected to remain after the run.
			assertTrue(rs.next());
			assertEquals("firns", rs.getString(1));
			assertFalse(rs.next());
			for (String table : new String[] { "patients", "appointments" }) {
				rs = stmt.executeQuery("SELECT COUNT(*) FROM " + table);
				rs.next();
				assertEquals(0, rs.getInt(1), table);
			}
			Set<String> tables = new TreeSet<String>();
			rs = stmt.executeQuery("SHOW TABLES");
			while (rs.next()) {
				tables.add(rs.getString(1));
			}
			assertEquals(Set.of("appointments", "firns_associated_users", "patients", "users", "z_kept"), tables);
			// the program closes its connection instead of leaving it to be aborted at exit
			assertEquals(aborted, abortedClients(stmt));
		}
	}

	@Test
	public void helpListsCommands() throws Exception {
		String output = run(password, "help");
		assertTrue(output.startsWith("AVAILABLE COMMANDS:"), output);
		assertTrue(output.contains("empty # : empty the contents"), output);
	}

	@Test
	public void argumentMistakesConnectToNothing() throws Exception {
		// The whole output is matched, including the trailing newline, because these argument
		// mistakes print a single message.
		assertEquals("need to provide arguments: Try 'help'\n", run(password));
		assertEquals("Need to specify a database number: try 'help' for more info.\n", run(password, "empty"));
		assertEquals("Unrecognized Data Base Number\nExiting...\n", run(password, "empty", "8"));
		assertTrue(run(password, "clean").startsWith("Unrecognized arguments:"));
	}

	@Test
	public void wrongPasswordEndsInSQLException() throws Exception {
		// Prefixing the real password makes it wrong whatever its value is.
		String output = run("wrong-" + password, "empty", "1");
		assertTrue(output.startsWith("SQLException, Please try again."), output);
		assertTrue(output.contains("Access denied"), output);
		assertEquals(1, exitCode);
	}
}
