/*
 * Loads the cells marked as secret in solution files into per-cube secret tables in the database.
 * write scans the solutions folder for .sol files of the configured statistic and creates each
 * target table once, dropping it first when reset is set. It reads the ids flagged with 1 through
 * readSecrets and matches each one against that cube's cells loaded by readCellInfos. Matching
 * cells not yet stored, tracked by a per-table set seeded from getSecretosEnTable, are inserted in
 * batches with hash code, signature and 30 dimension members. The column order from getColumns
 * must match the positional INSERT from createUpdatePreparedStatement.
 */
package es.selbezo.sete.secret;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileReader;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ResultSecretsToDBWriter extends EquationWriter {

	/** Número de dimensiones que se escriben en la tabla de secretos. */
	private static final int NUM_DIMENSIONES = 30;

	/** Celdas leídas del último cubo procesado. */
	protected List<CellInfo> allCells;

	/**
	 * When true, createTableSecretos drops an existing secrets table before recreating it; write
	 * calls it at most once per table per call.
	 */
	protected boolean reset;

	/** Para obtener los nombres de las tablas que se están usando. */
	protected TableNameManagement tableNameManagement = new TableNameManagement(
			null, null);

	/**
	 * Selects which solution files write processes; with null no file passes the filter.
	 */
	private String estadName;

	/**
	 * With a null statistic name, write finds no files and stores nothing.
	 */
	public ResultSecretsToDBWriter() {
		this(null, SecretConst.DEFAULT_LIMIT);
	}

	public ResultSecretsToDBWriter(String estadName, int limit) {
		super(null, limit);
		this.estadName = estadName;
	}

	public boolean isReset() {
		return reset;
	}

	public void setReset(boolean reset) {
		this.reset = reset;
	}

	@Override
	@SuppressWarnings("resource")
	public String write() throws Exception {

		// Tables already prepared in this call, so each table is created, or dropped under reset,
		// only once even when several files target it.
		List<String> tablasCreadas = new ArrayList<String>();

		long time0 = System.currentTimeMillis();
		final File folder = new File(SecretConst.FOLDER_SOLUTIONS);

		if (!folder.exists()) {
			throw new Exception("La carpeta con las soluciones  '"
					+ folder.getAbsolutePath() + "' No existe.");
		}
		File[] files = folder.listFiles(new FileFilter() {
			@Override
			public boolean accept(File pathname) {
				// The prefix match ignores case; with no estadName no file matches. The exact name
				// is checked again further down.
				return estadName != null && pathname.getName().toUpperCase()
						.startsWith(estadName.toUpperCase());
			}
		});

		MonSchemesTableManagement stc = new MonSchemesTableManagement(null,
				context);

		Connection connection = getConnection();
		PreparedStatement pstmtUpdate = null;
		int i, total;
		String path;
		File file;
		String[] partes;
		String schemeContent, scheme, estad, cube;
		String catalogContent = null;
		String lastSchemeName = null;
		String keyUltimasCeldasLeidas = null;
		// Per table, the hash codes already in the database plus those queued in this call; the
		// hash column is the primary key, so skipping these avoids duplicate-key inserts.
		Map<String, Set<BigInteger>> mapSecretos = new HashMap<String, Set<BigInteger>>();
		try {
			for (i = 0, total = files.length; i < total; i++) {
				path = files[i].getName();
				file = files[i];
				// Se debe terminar con el sufijo ".sol"
				if (path.endsWith(SecretConst.RESULT_SUFIX)) {
					// A valid name has exactly four parts, e.g. "EST__sch__cube__x.sol" gives
					// estad "EST", scheme "sch", cube "cube"; other names are skipped.
					partes = path.split(SecretConst.SEPARATOR);
					if (partes.length == 4) {
						estad = partes[0];
						scheme = partes[1];
						cube = partes[2];
						if (estad.equalsIgnoreCase(estadName)) {
							// hay que crearla si no está creada
							String tableName = getTableSecret(estad,
									scheme, cube);
							if (!tablasCreadas.contains(tableName)) {
								createTableSecretos(estad, scheme, cube);
								tablasCreadas.add(tableName);
							}

							// The scheme content is fetched again only when the scheme changes, so
							// a null content skips every consecutive file of that scheme.
							if (!scheme.equals(lastSchemeName)) {
								lastSchemeName = scheme;
								schemeContent = stc.getContent(estad, scheme);
								catalogContent = schemeContent;
							}
							if (catalogContent == null) {
								System.out
										.println("\tERROR  catalogContent es nulo.");
								continue;
							}

							List<BigInteger> secretos = readSecrets(file);
							int counter = 0;

							String keyCells = estad + "_" + scheme + "_"
									+ cube;

							// listFiles gives no guaranteed order, so files of different cubes
							// that alternate make the cells reload at each switch.
							if (keyUltimasCeldasLeidas == null
									|| !keyUltimasCeldasLeidas.equals(keyCells)) {
								allCells = readCellInfos(estad, scheme, cube);
								keyUltimasCeldasLeidas = keyCells;
							}

							if (!mapSecretos.containsKey(tableName)) {
								mapSecretos.put(tableName,
										getSecretosEnTable(tableName));
							}

							// Manual commits let inserts be committed in groups of BATCH_SIZE;
							// autocommit is restored after the file is done.
							connection.setAutoCommit(false);
							pstmtUpdate = createUpdatePreparedStatement(
									connection, estad, scheme, cube);

							BigInteger id;
							long t1 = System.currentTimeMillis();
							CellInfo ci;
							System.out.print(String.format("%02d", i) + " de "
									+ String.format("%03d", files.length) + " "
									+ files[i].getName());
							for (Iterator<BigInteger> iterator = secretos
									.iterator(); iterator.hasNext();) {
								id = iterator.next();

								if (mapSecretos.get(tableName).contains(id))
									continue;

								CellInfo ciSecret = null;
								// Linear search over all cells of the cube for the one whose hash
								// code equals the id.
								for (Iterator<CellInfo> itCells = allCells
										.iterator(); itCells.hasNext();) {
									ci = itCells.next();

									if (ci.bigHashCode().equals(id)) {
										ciSecret = ci;
										break;
									}
								}

								if (ciSecret != null) {
									pstmtUpdate.setString(1,
											ciSecret.bigHashCode().toString());
									pstmtUpdate.setString(2,
											Util.escape(ciSecret.signature));
									String member;

									// Parameters 3 to 32 hold the members; slots past the cell's
									// member count receive an empty string because the Dim columns
									// are NOT NULL.
									int k, kk, nMem = ciSecret.getMembersCount();
									for (k = 0, kk = NUM_DIMENSIONES; k < kk; k++) {
										member = null;
										if (k < nMem) {
											member = ciSecret.getMember(k);
										}

										if (member == null) {
											pstmtUpdate.setString((3) + k, "");
										} else {
											// Dim columns are VARCHAR(250); a longer member is cut
											// to its first 248 characters before escaping.
											if (member.length() > 250) {
												member = member
														.substring(0, 248);
											}
											pstmtUpdate.setString((3) + k,
													Util.escape(member));
										}
									}

									try {
										counter++;

										// The hash is recorded before the batch runs, so a later
										// duplicate in this call is skipped even before the
										// commit.
										mapSecretos.get(tableName).add(
												ciSecret.bigHashCode());
										pstmtUpdate.addBatch();

									} catch (Exception e) {
										e.printStackTrace();
									}
								} else {
									System.out
											.println("Fallo cargando la celda con id="
													+ id
													+ " en la medida: "
													+ measure);
								}
								// counter only counts queued cells, so a commit happens after
								// every BATCH_SIZE inserted cells.
								if (counter % BATCH_SIZE == 0) {
									pstmtUpdate.executeBatch();
									connection.commit();
								}
							}// fin for

							// Sends and commits whatever remains after the last full group.
							pstmtUpdate.executeBatch();
							connection.commit();

							if (pstmtUpdate != null) {
								try {
									pstmtUpdate.close();
								} catch (Exception e) {
								}
							}
							connection.setAutoCommit(true);

							long t2 = System.currentTimeMillis();
							System.out.println("\tTiempo Guardando Celdas "
									+ ((t2 - t1) / 1000) + " Sg");

						}
					}
				}
			}
		} catch (Exception e) {
			// Only the uncommitted part of the current file is rolled back; groups committed
			// earlier stay in the table.
			if (!connection.getAutoCommit()) {
				connection.rollback();
				connection.setAutoCommit(true);
			}
			throw e;
		} finally {
			close(pstmtUpdate, connection);
		}

		long time1 = System.currentTimeMillis();

		String message = "Tiempo Guardando las celdas con secreto en la BD: "
				+ ((time1 - time0) / 1000) + " sg.";

		System.out.println(message + "\n");

		LOGGER.info(message);
		LOGGER.info("");

		return null;
	}

	/**
	 * Obtiene de la tabla table la lista de hashCode de todos los secretos
	 * guardados.
	 * 
	 * @param table
	 *            es el nombre de la tabla de secretos.
	 * @return la lista de hashCode de todos los secretos guardados.
	 */
	protected Set<BigInteger> getSecretosEnTable(String table) {
		// Returns the hash codes as a set so write can test membership before inserting.
		Set<BigInteger> result = new HashSet<BigInteger>();
		String sql = "SELECT " + SecretConst.HASH_CODE + " FROM " + table;

		Connection connection = null;
		Statement stmt = null;
		ResultSet resultSet = null;

		try {
			connection = getConnection();
			stmt = connection.createStatement();
			resultSet = stmt.executeQuery(sql);
			while (resultSet.next()) {
				// Each stored hash text must parse as an integer; a NumberFormatException is not
				// caught here.
				result.add(new BigInteger(resultSet.getString(1)));
			}
		} catch (SQLException e) {
			// si no se puede leer la tabla se devuelve lo leído hasta el momento
		} finally {
			if (resultSet != null) {
				try {
					resultSet.close();
				} catch (SQLException e) {
				}
			}
			if (connection != null) {
				close(stmt, connection);
			}
		}
		return result;

	}

	/**
	 * Reads hash code and signature of every cell of the given scheme and cube. An SQLException is
	 * printed and thrown.
	 */
	protected List<CellInfo> readCellInfos(String estad, String scheme,
			String cube) throws SQLException {

		// Only the rows of the given scheme and cube are selected from the statistic's all-cells
		// table.
		String sql = createSQL(estad, scheme, cube);

		List<CellInfo> list = new ArrayList<CellInfo>();

		Connection connection = getConnection();
		Statement stmt = null;
		ResultSet resultSet = null;

		try {
			stmt = connection.createStatement();
			resultSet = stmt.executeQuery(sql);

			int errores = 0;
			int total = 0;
			CellInfo cellInfo = null;
			while (resultSet.next()) {
				cellInfo = getCellInfo(resultSet);
				if (cellInfo != null) {
					list.add(cellInfo);
					total++;
				}
			}
			System.out.println("Total: " + total + " celdas. " + "Errores: "
					+ errores);

		} catch (SQLException e) {
			e.printStackTrace();
			throw e;
		} finally {
			if (resultSet != null) {
				try {
					resultSet.close();
				} catch (SQLException e) {
				}
			}
			close(stmt, connection);
		}
		return list;
	}

	@Override
	protected CellInfo getCellInfo(ResultSet resultSet) throws SQLException {
		CellInfo cellInfo = null;
		if (resultSet != null) {
			cellInfo = new CellInfo();

			// Only result columns 1 and 2 are read, matching the two columns selected by
			// createSQL.
			for (int i = 1; i <= COL_NAMES.length; i++) {
				switch (i) {
				case 1:
					// Parsing through BigDecimal accepts padded or decimal text, e.g. " 12345.0 "
					// becomes 12345, with any fraction dropped.
					cellInfo.bigHashCode = new BigDecimal(resultSet.getString(
							i).trim()).toBigInteger();
					break;
				case 2:
					cellInfo.signature = resultSet.getString(i);
					break;
				}
			}
		}
		return cellInfo;
	}

	/**
	 * Builds "SELECT c0, c1  FROM <table> where c6 ='scheme' AND c7 ='cube'" using COL_NAMES
	 * entries 0, 1, 6 and 7.
	 */
	protected String createSQL(String estad, String scheme, String cube) {
		StringBuilder sb = new StringBuilder();

		for (int i = 0; i < 2; i++) {
			if (i == 0) {
				sb.append("SELECT ");
				sb.append(COL_NAMES[0]);
				sb.append(", ");
			} else {
				sb.append(COL_NAMES[i]);
				sb.append(" ");
			}
		}
		sb.append(" FROM ");
		String tableCells = Util.getAllCellsTableName(estad);
		sb.append(tableCells);
		sb.append(" where ");
		sb.append(COL_NAMES[6]);
		// Quotes are doubled so the value stays inside the SQL literal, e.g. O'Neil becomes
		// 'O''Neil'.
		sb.append(" ='" + scheme.replace("'", "''") + "'");
		sb.append(" AND ");
		sb.append(COL_NAMES[7]);
		sb.append(" ='" + cube.replace("'", "''") + "'");

		return sb.toString();

	}

	/**
	 * Crea la tabla table.
	 * 
	 * @param table
	 *            es la tabla que se debe crear.
	 * @param estad
	 *            es la Estadística a la que pertenecen las celdas con secreto.
	 * @param scheme
	 *            es el esquema a la que pertenecen las celdas con secreto.
	 * @param cube
	 *            es el cubo al que pertenecen las celdas con secreto.
	 * @throws SQLException
	 */
	void createTableSecretos(String table, String estad, String scheme,
			String cube) throws SQLException {
		StringBuilder sb;

		Column[] columns = getColumns();
		List<String> batchs = new ArrayList<String>();

		StringBuilder builder = new StringBuilder();
		// The existence check is repeated after the drop, so under reset the table is recreated
		// empty.
		if (reset && existTable(table)) {
			sb = builder;
			sb.append("DROP TABLE ");
			sb.append(table);
			sb.append(";");
			batchs.add(builder.toString());
			writeBatch(batchs);
		}

		batchs.clear();

		if (!existTable(table)) {
			builder = new StringBuilder();
			sb = builder;
			sb.append("CREATE TABLE  ");
			sb.append(table);
			sb.append(" ( ");
			for (int i = 0; i < columns.length; i++) {
				sb.append(columns[i].name);
				switch (columns[i].type) {
				case NUMERIC:
					sb.append(" NUMERIC");
					sb.append(columns[i].size);
					break;
				case VARCHAR:
					sb.append(" VARCHAR ");
					sb.append(columns[i].size);
					sb.append(" NOT NULL ");
					break;
				case CHAR:
					sb.append(" CHAR ");
					sb.append(columns[i].size);
					sb.append(" NOT NULL ");
					break;
				}
				sb.append(", ");
			}
			// The first column, holding the hash code, is the primary key, so a cell can be stored
			// once per table.
			sb.append(" PRIMARY KEY (" + columns[0].name + ")");
			sb.append(" )");

			batchs.add(builder.toString());

			writeBatch(batchs);
		}
	}

	private void createTableSecretos(String estad, String scheme, String cube)
			throws SQLException {
		String table = getTableSecret(estad, scheme, cube);
		createTableSecretos(table, estad, scheme, cube);
	}

	@Override
	protected Column[] getColumns() {

		// Order is hash CHAR(51), signature VARCHAR(2000), then Dim0..Dim29 VARCHAR(250); the
		// INSERT lists no columns, so parameters 1, 2 and 3..32 rely on this order.
		List<Column> list = new ArrayList<Column>();
		Column column = new Column(COL_NAMES[0], Column.Type.CHAR, null);
		column.size = "(51)";
		list.add(column);

		column = new Column(COL_NAMES[1], Column.Type.VARCHAR, null);
		column.size = "(2000)";
		list.add(column);

		int i, total;
		for (i = 0, total = NUM_DIMENSIONES; i < total; i++) {
			column = new Column("Dim" + i, Column.Type.VARCHAR, null);
			column.size = "(250)";
			list.add(column);
		}

		return list.toArray(new Column[list.size()]);
	}

	private String getTableSecret(String estad, String scheme, String cube)
			throws SQLException {

		return tableNameManagement.getDbName(estad, scheme, cube, true);
	}

	private PreparedStatement createUpdatePreparedStatement(
			Connection connection, String estad, String scheme, String cube)
			throws SQLException {
		// Two placeholders plus one per dimension gives 32, one for each column of getColumns.
		String sql = "INSERT INTO " + getTableSecret(estad, scheme, cube)
				+ " VALUES (?, ?";
		StringBuilder sb = new StringBuilder();
		int i, total;
		for (i = 0, total = NUM_DIMENSIONES; i < total; i++) {
			sb.append(", ?");
		}
		sb.append(")");

		sql += sb.toString();

		return connection.prepareStatement(sql);
	}

	/**
	 * Devuelve la lista de identificadores que están marcados con 1 en el
	 * fichero de soluciones file.
	 * 
	 * @param file
	 *            es el fichero con un fichero de soluciones.
	 * @return lista de identificadores que están marcados con 1.
	 * @throws IOException
	 */
	private List<BigInteger> readSecrets(File file) throws IOException {
		List<BigInteger> result = new ArrayList<BigInteger>();
		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new FileReader(file));
			PairCellSecret pcs;
			String line;

			// Every line is parsed; only ids whose flag truncates to 1 are kept.
			while ((line = reader.readLine()) != null) {
				pcs = parseLineSecret(line);

				if (pcs != null && pcs.secret == 1) {
					result.add(pcs.id);
				}
			}
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
				}
			}
		}

		return result;

	}

	private PairCellSecret parseLineSecret(String line) {
		PairCellSecret pcs = null;

		if (line != null) {

			// Only lines with a single "=" qualify, e.g. "987=1.0" gives id 987 and flag 1, while
			// "a=b=c" yields null.
			String[] parts = line.split("=");
			if (parts.length == 2) {

				try {
					BigInteger id = new BigInteger(parts[0].trim());

					// The flag is read as a float and truncated, so "1.7" counts as 1 and "0.9" as
					// 0.
					int secret = (int) Float.parseFloat(parts[1].trim());

					pcs = new PairCellSecret();
					pcs.id = id;
					pcs.secret = secret;
				} catch (NumberFormatException e) {
					// las líneas mal formadas se ignoran
				}
			}
		}
		return pcs;
	}

	/**
	 * Holds one parsed line of a solution file: the cell's hash code and its integer flag.
	 */
	class PairCellSecret {
		/** HashCode de la celda. */
		BigInteger id;
		/**
		 * Flag from the solution line; readSecrets keeps only the value 1.
		 */
		int secret;
	}
}
