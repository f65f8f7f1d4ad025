/*
 * Keeps a registry table, secreto_Databases, that maps each (estadistica, scheme, cubo) triple to
 * a generated table name. The constructor makes sure the registry exists. getDbName looks a name
 * up through getDbNameIfExist and a per-instance cache, and otherwise picks the next numbered name
 * as estadistica + "__" + n that no existing table uses. With create it records the name and has
 * ResultSecretsToDBWriter create the secrets table.
 */
package es.selbezo.sete.secret;

import com.teldemex.wcf.controller.RequestContext;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TableNameManagement extends JDBCBase {

	/**
	 * Static, so it is shared by all instances. Once it is true, later constructors skip the
	 * existence check and the creation.
	 */
	private static boolean existTableSecret = false;
	/**
	 * Cache of names found or created, keyed by getKeyNameTable.
	 */
	private Map<String, String> nombresDeTablasLeidos = new HashMap<String, String>();

	/**
	 * Constructor.
	 * 
	 */
	public TableNameManagement(String dataSourceName, RequestContext context) {
		super(dataSourceName, context);

		// If existTable fails, the flag stays false and creation is tried next; createTable checks
		// existence again before creating.
		if (existTableSecret == false){
			try {
				existTableSecret = existTable("secreto_Databases");
			} catch (SQLException e) { 	}
		}

		if (existTableSecret == false){ 
			try {
				createTable("secreto_Databases");
				existTableSecret = true;
			} catch (SQLException e) { 
				LOGGER.error(e);
			}
		}
	}



	public void createTableIfNoExist() throws SQLException {
		createTable("secreto_Databases");
	}

	/**
	 * A cached name is returned without a query. A miss is not cached here, and a triple with no
	 * row returns null. SQL failures, including failing to get a connection, are rethrown as
	 * RuntimeException, and a null connection gives null.
	 */
	public String getDbNameIfExist(String estadistica, String scheme, String cubo) {
		String key = getKeyNameTable(estadistica, scheme, cubo);
		if (nombresDeTablasLeidos.containsKey(key)) {
			return nombresDeTablasLeidos.get(key);
		}

		String dbName = null;

		StringBuilder sb = new StringBuilder();
		sb.append("SELECT dbName FROM ");
		sb.append("secreto_Databases");
		sb.append(" WHERE ( estadistica=? ");
		sb.append(" AND  scheme=? ");
		sb.append(" AND  cubo=? )");



		Connection connection;
		try {
			connection = getConnection();
		} catch (SQLException e) {throw new RuntimeException(e); }


		PreparedStatement stmt=null;
		ResultSet resultSet =null;
		try {

			if (connection != null) {


				stmt = connection.prepareStatement(sb.toString());
				stmt.setString(1, estadistica);
				stmt.setString(2, scheme);
				stmt.setString(3, cubo);
				resultSet = stmt.executeQuery();

				if(resultSet.next()) {
					dbName = resultSet.getString(1);

				}
			} 
		}	catch (SQLException e1) {
			throw new RuntimeException(e1);
		}
		finally {


			close(resultSet, stmt, connection);
		}
		
		return dbName;
	}

	/**
	 * For example ("E", "S", "C") gives "E__S__C__s".
	 */
	private String getKeyNameTable(String estadistica, String scheme, String cubo) {
		return new StringBuilder().append(estadistica).append("__")
				.append(scheme).append("__").append(cubo).append("__")
				.append("s").toString();
	}

	/**
	 * When no name is recorded, picks the next free numbered table name for the statistic. Only
	 * with create is it recorded, its secrets table created, and the name cached. Without create,
	 * the candidate is returned but neither recorded nor cached.
	 */
	public String getDbName(String estadistica, String scheme, String cubo,
			boolean create) throws SQLException {

		String key = getKeyNameTable(estadistica, scheme, cubo); 

		String dbName = getDbNameIfExist(estadistica, scheme, cubo);

		if (dbName == null) {
			String prefixName = estadistica + "__";
			// The candidate comes back upper-cased, e.g. "IPC__3" for estadistica "ipc".
			dbName = getCandidateName(prefixName);
			if ((create) && (dbName != null)) {
				setDbName(estadistica, scheme, cubo, dbName);
				ResultSecretsToDBWriter writer = new ResultSecretsToDBWriter();
				writer.createTableSecretos(dbName, estadistica, scheme, cubo);
				nombresDeTablasLeidos.put(key, dbName);
				return dbName;
			} 
			return dbName;

		} 

		// A name found in the registry is cached so later calls skip the query.
		if ( (dbName != null) && (nombresDeTablasLeidos.containsKey(key) == false)) {
			nombresDeTablasLeidos.put(key, dbName);
		}

		return dbName;
	}

	/**
	 * Inserts a row only when none exists for the triple, so an existing mapping is never changed.
	 */
	private void setDbName(String estadistica, String scheme, String cubo, String dbName) throws SQLException  {


		StringBuilder sb = new StringBuilder();
		sb.append("SELECT * FROM ");
		sb.append("secreto_Databases");
		sb.append( " WHERE (");
		sb.append("estadistica = ? AND scheme = ? AND cubo = ?");
		sb.append(")");

		boolean existRecord = false;
		Connection connection = getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = connection.prepareStatement(sb.toString());
			stmt.setString(1, estadistica);
			stmt.setString(2, scheme);
			stmt.setString(3, cubo);
			rs = stmt.executeQuery();
			while (rs.next() == true){
				existRecord =  true;
			}
		} finally {
			close(rs, stmt, connection);
		}

		if (existRecord == false) {
			sb=new StringBuilder();
			sb.append("INSERT INTO  ");
			sb.append("secreto_Databases");
			sb.append(" VALUES (");
			// Values are given in column order estadistica, scheme, cubo, dbName, each passed
			// through Util.escape.
			sb.append("'" + Util.escape(estadistica) + "', '" + Util.escape(scheme) + "', '" + Util.escape(cubo) + "', '" +  Util.escape(dbName) +  "' ");
			sb.append(")");

			List<String> batchs = new ArrayList<String>();
			batchs.add(sb.toString());
			writeBatch(batchs);
		}


	}

	/**
	 * Creates the registry with the triple as primary key, so each triple maps to at most one
	 * name; nothing is done if the table exists.
	 */
	private void createTable(String name) throws SQLException {


		boolean existe = existTable(name);

		if (existe == false) {
			StringBuilder sb = new StringBuilder();
			sb.append("CREATE TABLE ");
			sb.append(name);

			sb.append("( estadistica VARCHAR(64), scheme VARCHAR(60),  cubo VARCHAR(60), dbName VARCHAR(65) ");

			sb.append(", PRIMARY KEY (estadistica, scheme, cubo) ) ");

			List<String> batchs = new ArrayList<String>();
			batchs.add(sb.toString());
			writeBatch(batchs);

		}

	}

	/**
	 * Collects every table whose name starts with the prefix, ignoring case, and continues with
	 * only digits, upper-cased. It then returns the first of prefix+1, prefix+2, and so on that is
	 * not taken. At most n+1 candidates are tried for n names, so one is always free; e.g. IPC__1
	 * and IPC__3 give IPC__2.
	 */
	private String getCandidateName(String prefixName) throws SQLException {
		if (prefixName != null) {
			List<String> names = new ArrayList<String>();

			Connection connection = null;

			ResultSet resultSet = null;
			try {
				connection = getConnection();

				if (connection != null) {
					DatabaseMetaData meta = connection.getMetaData();

					resultSet = meta.getTables(null, null, "%",
							new String[] { "TABLE" });
					while (resultSet.next()) {
						String table = resultSet.getString("TABLE_NAME");
						if ((table != null)
								&& (table.toUpperCase().startsWith(prefixName
										.toUpperCase()))
										&& (table.length() > prefixName.length())) {
							String sufix = table.substring(prefixName.length());
							if (sufix.matches("[0-9]+")) {
								names.add(table.toUpperCase());
							}
						}
					}

				} 
			} catch (SQLException e1) {
				e1.printStackTrace();
				throw e1;
			}

			finally {
				if (resultSet != null) {
					try {
						resultSet.close();
					} catch (SQLException e) {}
				}

				close(null, connection);
			}

			String result = null;
			int i = 0;
			do {
				String candidate = prefixName.toUpperCase() + Integer.toString(++i);
				if (!names.contains(candidate))  {
					result = candidate;
				}
			}	while ((result == null) && (i <= names.size()));

			return result;
		}
		return null;
	}

}
