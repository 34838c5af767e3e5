/*
 * Empties one of the numbered MySQL test databases from the command line and resets it to a single
 * admin account. The arguments "empty" plus a digit from 1 to 7 select the database. main appends
 * that digit to the static database field before calling connect, which reads the field to build
 * the JDBC URL, so argument parsing must finish first. With the connection open, main clears three
 * tables, drops every per-user table, then recreates the admin user and its associated-users
 * table.
 */
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;

/**
 * Performs Various Maintenance Duties for the 3a04 Healthcare Projects.
 *
 */
public class DatabaseJanitor {

	/**
	 * Host and password come from the DB_HOST and DB_PASSWORD environment variables and fall back
	 * to the given defaults when unset.
	 */
	private final static String domain = System.getenv().getOrDefault("DB_HOST", "db.example");
	private final static String port = "3306";
	private final static String dbUser = "3a04";
	/**
	 * Not final because main appends the chosen digit: "empty 3" makes it 3a04test3 before connect
	 * reads it.
	 */
	private static String database = "3a04test";
	private final static String dbPassword = System.getenv().getOrDefault("DB_PASSWORD", "<DB_PASSWORD>");
	private final static CharSequence associatedUsersTableSuffix = "_associated_users";
	private final static String BMITableSuffix = "_bmi_table";

	public static void main(String[] args) {

		if (args.length == 0){
			System.out.println("need to provide arguments: Try 'help'");
			return;
		} else if (args[0].equals("help")){
			System.out.println("AVAILABLE COMMANDS:");
			System.out.println("     help    : display this help message");
			System.out.println("     empty # : empty the contents of a database specified by '#");
			System.out.println("");
			System.out.println("use 'empty' 'db#' to empty one of the testing databases.");
			System.out.println("Example, to empty 3a04test1, use \"database-janitor empty 1\" (without the quotes).");
			return;
		} else if (args[0].equals("empty")){
			if (args.length == 1) {
				System.out.println("Need to specify a database number: try 'help' for more info.");
				return;
			}
			// Only the exact strings "1" to "7" are accepted; any other value prints a message and
			// returns before a connection is opened.
			switch(args[1]){
			case "1": database += "1"; break;
			case "2": database += "2"; break;
			case "3": database += "3"; break;
			case "4": database += "4"; break;
			case "5": database += "5"; break;
			case "6": database += "6"; break;
			case "7": database += "7"; break;
			default: System.out.println("Unrecognized Data Base Number"); System.out.println("Exiting..."); return;
			}
		} else {
			System.out.println("Unrecognized arguments: Try 'help' for more information. \nExiting...");
			return;
		}


		// try-with-resources closes the statement and the connection when the block ends,
		// including when an exception is thrown.
		try (Connection con = connect(); Statement stmt = con.createStatement()) {
			String clearUserTable =
					"DELETE FROM users";
			String clearPatientTable = "DELETE FROM patients";
			String clearAppointments = "DELETE FROM appointments";
			String getTables = "SHOW TABLES";
			String addAdmin = "INSERT INTO users (User_ID,password,user_group,first_name,last_name,phone_number,email,address) VALUES ('firns','itl','ADMIN','FIRNS','ZXJW','>5:;;;;;<=','fzxjwEitrfns3htr','RhRfxyjw1%Mfrnqyts%Tsyfwnt');";
			// Rows are deleted first and the admin is inserted last, so if every statement
			// succeeds, users holds only that admin row.
			stmt.execute(clearUserTable);
			stmt.execute(clearPatientTable);
			stmt.execute(clearAppointments);

			// collect every table name, then pick the per-user tables to drop
			ResultSet rs = stmt.executeQuery(getTables);
			rs.next();
			Set<String> allTables = new TreeSet<String>();
			Set<String> tablesToDrop = new TreeSet<String>();
			// The loop adds each row while the cursor is not on the last one, and the statement
			// after the loop adds that last row; the TreeSet keeps the names sorted and unique.
			do {
				allTables.add(rs.getString(1));
				rs.next();
			} while (!rs.isLast());
			allTables.add(rs.getString(1));
			for (String table : allTables) {
				// contains is used rather than endsWith, so the suffix matches anywhere in a table
				// name.
				if (table.contains(associatedUsersTableSuffix)) {
					tablesToDrop.add(table);
				} else if (table.contains(BMITableSuffix)) {
					tablesToDrop.add(table);
				}
			}
			for (String table : tablesToDrop) {
				String dropTable = "DROP TABLE ";
				// Backticks quote the name as a MySQL identifier.
				dropTable += "`" + table + "`";
				stmt.execute(dropTable);
			}

			// restore the default admin account and its associated users table
			stmt.execute(addAdmin);
			// Reuses the variable for the table creation; the table name is the admin's User_ID
			// plus the same suffix used to pick tables to drop above.
			addAdmin = "CREATE TABLE `firns" + associatedUsersTableSuffix + "` (User_ID VARCHAR(10), PRIMARY KEY (User_ID));";
			stmt.execute(addAdmin);
			System.out.println("Database " + database + " Is Now Empty");
		} catch (SQLException e) {
			// Connection failures and failed statements end up here, so the run can stop partway
			// through; the cause is printed and the exit status is 1.
			System.out
			.println("SQLException, Please try again. \n Please ensure you have a reliable network connection.");
			System.out.println(e.getMessage());
			System.exit(1);
		} catch (Exception e) {
			System.out.println("Something bad happened.");
		}
	}


	private static Connection connect() throws SQLException {
		Connection conn = null;
		Properties connectionProps = new Properties();
		connectionProps.put("user", dbUser);
		connectionProps.put("password", dbPassword);
		conn = DriverManager.getConnection("jdbc:mysql://" + domain + ":"
				+ port + "/" + database, connectionProps);
		System.out.println("Connected to database");
		return conn;
	}
}
