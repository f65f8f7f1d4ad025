package es.selbezo.sete.secret;

import com.teldemex.jpivot.mondrian.MondrianModel;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Metodos y funciones comunes a los generadores de ecuaciones.
 */
public abstract class Genera {
	protected MondrianModel monModel; 
	
	/**
	 * Devuelve el nombre de la tabla donde
	 * se almacenan las claves de celdas secretas
	 * para un estadistica, esquema y cubo dado.
	 * @param estad
	 * @param scheme
	 * @param cube
	 * @return
	 */
	protected String getKeySecretTable(String estad, String scheme, String cube){
		// Yields "secreto__" + estad + "__" + scheme + "__" + cube + "__s", e.g. ("irpf_2008",
		// "m", "c") gives "secreto__irpf_2008__m__c__s". It is also the key of the secrets map in
		// populateSecrets.
		return new StringBuilder().append("secreto__").append(estad).
		append("__").append(scheme).append("__").append(cube).
		append("__").append("s").toString();
	}
	

	/**
	 * Elimina las celdas calculadas autocreatesCells de la tabla 
	 * de celdas de la estadistica.
	 * @param estad
	 * @return
	 */
	int deleteAutocreatesCells(final String estad){
		Connection connection = null;
		java.sql.Statement stmt = null;
		int result = 0;
		try {
			connection = ConnectionFactory.getConnectionStandalone();
			// Only rows with autoCreate = 0 remain. On SQLException the trace is printed and the
			// failure reaches the caller.
			String sql = "DELETE  FROM "+ Util.getAllCellsTableName(estad)+" WHERE autoCreate != 0";
			stmt = connection.createStatement();
			result = stmt.executeUpdate(sql);
		} catch (SQLException e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		} finally{
			close(connection, stmt, null);
		}
		return result;
	}
	
	/**
	 * Retorna un mapa cuyas claves son los nombres de los esquemas
	 * y sus correspondientes valeres son listas con los nombres de 
	 * cubos de cada esquema. Almacenando en memoria los nombres
	 * de cubos usados por celdas en la tabla de todas las celdas de la
	 * estadística.
	 * @param impuesto el nombre de la estadistica, sirve de sulfijo para
	 * recuperar los datos de la tabla de todas las celdas de la estadística.
	 * @return Map<String, List<String>> mapa cuyas calves son los nombres
	 * de los esquemas y los valores son los nombres de cubos. 
	 */
	protected Map<String, List<String>> getSchemesAndcubes(String impuesto){
		// The map is never null. On SQLException the failure reaches the caller instead of a
		// partial map.
		Map<String, List<String>> map = new HashMap<String, List<String>>();
		Connection connection = null;
		java.sql.Statement stmt = null;
		ResultSet resultSet = null;
		try {
			connection = ConnectionFactory.getConnectionStandalone();
			String sql = "SELECT distinct (scheme) FROM "+ Util.getAllCellsTableName(impuesto);
			stmt = connection.createStatement();
			resultSet = stmt.executeQuery(sql);
			
			while(resultSet.next()){
				String schemeName = resultSet.getString(1);
				map.put(schemeName, new ArrayList<String>());
			}
			// The first result set is closed so the same statement can run one query per scheme.
			// The key set is fixed from here on, so the loop below only fills the lists.
			close(null, resultSet);
			resultSet = null;
			
			for (Iterator<String> iterator = map.keySet().iterator(); iterator.hasNext();) {
				String schemeName = iterator.next();
				List<String> cubes = map.get(schemeName);
				StringBuilder sb = new StringBuilder();
				sb.append("SELECT distinct (cube) FROM ");
				sb.append(Util.getAllCellsTableName(impuesto));
				sb.append(" WHERE scheme");
				sb.append(" = '" + schemeName + "'");
				
				resultSet = stmt.executeQuery(sb.toString());
				while(resultSet.next()){
					String cube = resultSet.getString(1);
					// Null cube names are dropped, and the contains check keeps each list free of
					// repeats.
					if (cube != null && !cubes.contains(cube)){
						cubes.add(cube);
					}
				}
				close(null, resultSet);
				resultSet = null;
			}
		} catch (SQLException e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		} finally{
			close(connection, stmt, resultSet);
		}
				
		return map;
	}

	
	
	/**
	 * Cierra el ResultSet y el Statement.
	 * @param stmt
	 * @param resultSet
	 */
	protected void close(Statement stmt, ResultSet resultSet){
		// Null arguments are skipped, and a failed close is ignored so the next close still runs.
		if (resultSet != null){
			try {
				resultSet.close();
			} catch (SQLException e) {
				//Nothing to do.
			}
		}
		
		if (stmt != null){
			try {
				stmt.close();
			} catch (SQLException e) {
				//Nothing to do.
			}
		}
		}
	
	protected void close(Connection connection, Statement stmt, ResultSet resultSet){
		// Closes in dependency order: result set, then statement, then connection.
		if (resultSet != null){
			try {
				resultSet.close();
			} catch (SQLException e) {
				//Nothing to do.
			}
		}
		
		if (stmt != null){
			try {
				stmt.close();
			} catch (SQLException e) {
				//Nothing to do.
			}
		}
		
		if (connection != null){
			try {
				connection.close();
			} catch (SQLException e) {
				//Nothing to do.
			}
		}
	}

	/**
	 * Comprueba si hay duplicado bigHascCode para las celdas 
	 * de un esquema y cubo. En caso positivo aborta la aplicación.
	 * @param estad
	 * @param schemeName
	 * @param cube
	 */
	protected void checkDuplicateBigHashCode(String estad, String schemeName, String cube) {
		checkDuplicateBigHashCode(estad, schemeName, cube, 0);
	}
	
	/**
	 * Comprueba si hay duplicado bigHascCode para las celdas 
	 * de un esquema y cubo. En caso positivo aborta la aplicación.
	 * @param estad
	 * @param schemeName
	 * @param cube
	 * @param ident número de tabulaciones para el mensaje de salida.
	 */
	protected void checkDuplicateBigHashCode(String estad, String schemeName, String cube, int ident) {
		Connection connection = null;
		java.sql.Statement stmt = null;
		ResultSet resultSet = null;
		String sIdent = "";
		// One tab per unit of ident. Zero or a negative value gives no indent.
		for (int idx = 0; idx < ident; idx++){
			sIdent = sIdent + "\t";
		}
		String msg = "estadistica: " + estad + " esquema: " + schemeName + " cubo: " + cube;
		String info = "\n" + sIdent + "Buscando hash duplicado en " + msg;
		System.out.println(info);
		// A value of -1 stays only if a query returns no row, which makes the counters differ and
		// aborts the run.
		int hashCodeCounter = -1;
		int distinctHashCodeCounte = -1;
		StringBuilder sbShared = new StringBuilder();
		sbShared.append(" FROM ");
		sbShared.append(Util.getAllCellsTableName(estad));
		sbShared.append(" WHERE (scheme ='");
		sbShared.append(schemeName);
		sbShared.append("' AND cube ='");
		sbShared.append(cube);
		sbShared.append("' )");
		StringBuilder sbCounter = new StringBuilder(); 
		sbCounter.append("SELECT count(*)");
		sbCounter.append(sbShared);
		
		StringBuilder sbDistinctCounter = new StringBuilder();
		// Counts rows and distinct hashes over the same WHERE clause. For example, 10 rows with 9
		// distinct hashes throws. COUNT(DISTINCT) skips NULL hashes, so rows with a NULL hash also
		// make the counts differ.
		sbDistinctCounter.append("SELECT count(DISTINCT(hashCode))");
		sbDistinctCounter.append(sbShared);
		try {
			connection = ConnectionFactory.getConnectionStandalone();
			stmt = connection.createStatement();
			resultSet = stmt.executeQuery(sbCounter.toString());
			if (resultSet.next()){
				hashCodeCounter = resultSet.getInt(1);
			}
			// Only the result set is closed, so the statement stays open for the second query.
			close(null, resultSet);
			resultSet = stmt.executeQuery(sbDistinctCounter.toString());
			if (resultSet.next()){
				distinctHashCodeCounte = resultSet.getInt(1);
			}
			if (hashCodeCounter != distinctHashCodeCounte){
				String err = "Error: Hay hash repetidos " + msg;
				System.out.println(err);
				// Not caught by the SQLException handler. It reaches the caller after finally
				// releases the connection. An SQLException is printed and reaches the caller too.
				throw new RuntimeException(err);
			}
			info = sIdent + "OK No hay hash duplicado en " + msg;
			System.out.println(info);
		} catch (SQLException e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		} finally{
			close(connection, stmt, resultSet);
		}
	}
	
	
	//--------------------------------------------------------------
	//Para mantener separada las MDX, 
	//creamos un metodo que las devuelve.
	//--------------------------------------------------------------
	
	protected String getMdx(String cube){
		// MDX with no axes over the whole cube, used only to load the model for that cube.
		return "Select from [" + cube + "]";
	}
	

	/**
	 * Rellena un mapa con las medidas secretas para un cubo dado.
	 * <br> Clave del mapa: ejemplo secreto__alterIS1112__microdatos__IsRecipientes__s
	 * <br> valor: lista con las medidas secretas: ejemplo: [PP00000109, PP00000109, SIPTO1, VALOR1, VALOR2, VALOR3, VALOR4, VALOR5].
	 * @param secrets mapa a rellenar
	 * @param estad nombre de la estadística.
	 * @param schemeName nombre del esquema.
	 * @param cube nombre del cubo.
	 * @return false si no se encontraron claves para el cubo.
	 */
	protected boolean populateSecrets(Map<String, List<String>> secrets, String estad, String schemeName, String cube){
		// The keys table is read at most once per estad/scheme/cube, because a later call finds
		// the map entry already present.
		if (!secrets.containsKey(getKeySecretTable(estad, schemeName, cube))){
			KeysTableManagement creator = new KeysTableManagement();
			String[] result;
			try {
				result = creator.getContent(estad, schemeName, cube);
			} catch (SQLException e) {
				// Unlike the other queries in this class, an SQLException here stops the caller.
				throw new RuntimeException(e);
			}
			// Nothing is stored, so a later call queries again and returns false again.
			if (result == null || result[0] == null){
				String msg = new StringBuilder().append("----/tNo se econtraros keys para: '").append(estad).
				append("'").append(" scheme '").append(schemeName).append("' cube '").append(cube).append("'.").toString();
				System.out.println(msg);
				return false;
			}
			Set<String> sKeys = Util.getKeysPattern(result[0]);
			// Arrays.asList gives a fixed-size list, so add or remove on it throws
			// UnsupportedOperationException. Its order is the iteration order of the set.
			List<String> lKeys = Arrays.asList(sKeys.toArray(new String[sKeys.size()]));
			secrets.put(getKeySecretTable(estad, schemeName, cube), lKeys);
		}
		return true;
	}
}
