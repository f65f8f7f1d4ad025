package es.selbezo.sete.statichtmltranslator.db;

import es.selbezo.sete.statichtmltranslator.Log;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;

public class JDBCBase {

	protected JDBCBase() {
	}

	protected Connection getConnection() throws SQLException {
		return ConnectionFactory.getConnection();
	}

	/**
	 * Checks whether the table already exists
	 * 
	 * @param name
	 * @return
	 * @throws SQLException
	 */
	protected boolean existTable(String name) throws SQLException {
		String table;
		boolean result=false;
		// Only tables in the 'felixiva' schema are listed. The name match below ignores case.
		String sql="SELECT table_name FROM information_schema.TABLES where table_schema = 'felixiva'";
		Connection connection = getConnection();
		ResultSet resultSet = null;
		Statement stmt = null;
		try {
			// With no connection, the method reports false.
			if (connection != null) {
				stmt = connection.createStatement();
				resultSet = stmt.executeQuery(sql);
				while (resultSet.next()) {
					table=resultSet.getString(1);
					if (table != null && table.equalsIgnoreCase(name)) {
						result=true;
						break;
					}
				}
			}
		} finally {
			// The result set is closed here because close() only handles the statement and connection.
			if (resultSet != null) {
				try {
					resultSet.close();
				} catch (Exception e) {}
			}
			close(stmt, connection);
		}
		return result;
	}
	/**
	 * Executes the given SQL statements with auto-commit disabled, as a single
	 * statement or as a batch, and logs the statements that failed or updated
	 * nothing.
	 * 
	 * @param batch a list of SQL statements
	 * @return the number of statements received
	 * @throws SQLException
	 */
	protected int writeBatch(List<String> batch) throws SQLException {
		int batchSize = batch.size();
		// An empty list opens no connection.
		if (batchSize == 0) {
			return 0;
		}
		Connection connection = this.getConnection();
		Statement stmt = null;
		try {
			// Auto-commit stays off until the end of the block. Switching it back on commits the
			// pending statements, per JDBC; a failure rolls them back instead.
			connection.setAutoCommit(false);
			stmt = connection.createStatement();
			// A single statement skips the batch API, so its update count is not checked.
			if (batchSize == 1) {
				stmt.execute(batch.get(0));
			} else {
				for (int i = 0; i < batchSize; i++) {
					stmt.addBatch(batch.get(i));
				}

				int[] updateCounts = new int[0];
				try {
					updateCounts = stmt.executeBatch();
				} catch (SQLException e) {
					// Every statement is logged because the failing one is not identified here.
					for (int i = 0; i < batchSize; i++) {
						Log.print("BatchUpdateException in SQL batch: " + batch.get(i));
					}
					throw e;
				}
				int updates = 0;
				for (int i = 0; i < updateCounts.length; i++) {
					// A count of 0 means no row was touched. SUCCESS_NO_INFO (-2) is not flagged and
					// lowers the sum.
					if (updateCounts[i] == 0) {
						Log.print("Error in SQL batch: " + batch.get(i));
					}
					updates += updateCounts[i];
				}
				// Expects one row per statement. For example, counts 1, 0, 1 for three statements sum
				// to 2 and trigger this log.
				if (updates < batchSize) {
					Log.print("Failed to execute batch: " + batchSize + " versus " + updates);
				}
			}
			connection.setAutoCommit(true);
		} catch (SQLException e) {
			connection.rollback();
			connection.setAutoCommit(true);
			throw e;
		} finally {
			close(stmt, connection);
		}
		// This is the number of statements sent, not rows updated.
		return batchSize;
	}

	/**
	 * This methods closes silently all connection elements received
	 * 
	 * @param stmt
	 * @param connection
	 */
	protected void close(Statement stmt, Connection connection) {
		if (stmt != null) {
			try {
				stmt.close();
			} catch (SQLException e) {}
		}
		if (connection != null) {
			try {
				connection.close();
			} catch (SQLException e) {}
		}
	}

	/**
	 * Escape a string in order to not to break the query syntax or to be prone to
	 * query injection
	 * 
	 * @param s the string which will be escaped
	 * @return the escaped string
	 */
	public String escape(String s) {
		// Backslashes are doubled first so the ones added before quotes are not doubled again. For
		// example, a'b\ becomes a\'b\\.
		s = s.replace("\\", "\\\\");
		return s.replace("'", "\\'");
	}
}
