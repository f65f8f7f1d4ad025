package es.selbezo.sete.secret;

import java.io.File;
import java.sql.SQLException;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import joptsimple.OptionParser;
import joptsimple.OptionSet;

import org.apache.log4j.Logger;

/**
 * Saca ecuaciones para el analizador de ecuaciones del CSP,
 * agrupando en CSPs las medidas relacionadas mediante formulas.
 * 
 * @see #getHelpMessage()
 *
 */
public class GeneraCSP extends Genera {
	/** LOGGER log4j. */
	static final Logger LOGGER = Logger.getLogger(GeneraCSP.class);
	/** Numeros con cero a la izquierda. 001 .. 999.
	 *  Rellena con cero. Proposito: Ordenar los CSPs y las ecuaciones secretas.
	 */
	private static NumberFormat NF = NumberFormat.getInstance(Locale.ENGLISH);
	
	/** Si minorado = true se minoran las ecuaciones. */
	private boolean minorado;
	
	/** Si evitarTotales true se evita que los totales queden desprotegidos en los agrupamientos. */
	private boolean evitarTotales;
	
	static {
		// No grouping and at least three digits, so 7 gives "007" and 1234 gives "1234". Names
		// sort as text only while they stay within 999.
		NF.setGroupingUsed(false);
		NF.setParseIntegerOnly(true);
		NF.setMinimumIntegerDigits(3);
	}

	/**
	 * Obtiene las ecuaciones y las guarda en ficheros.
	 * @param estad nombre de la estadistica.
	 * @param olapDataBase nombre de la base de datos olap.
	 * @param limit limite de las formulas anidadas el minorar.
	 * @param ceroEsSecreto
	 * @param minorado si se minoran las ecuaciones.
	 * @param evitarTotales si se intenta evitar tapar totales.
	 * @throws Exception en caso de error.
	 */
	private void writeEquations(String estad, String olapDataBase, int limit, boolean ceroEsSecreto, boolean minorado, boolean evitarTotales) throws Exception{
		this.minorado = minorado;
		this.evitarTotales = evitarTotales;
		long time0 = System.currentTimeMillis();
		
		File folderEcuation = new File(SecretConst.FOLDER_EQUATIONS);
		if (folderEcuation.exists() == false){
			folderEcuation.mkdirs();
		}
		
		Map<String, List<String>> mapSchemesCubes = getSchemesAndcubes(estad);
		if (mapSchemesCubes == null){
			throw new Exception("Fallo cargando los esquemas y cubos.");
		}
		//Antes de empezar eliminamos todas las celdas automáticas de la tabla de todas las celdas.
		//Estas ecuaciones solo deben contener celdas creadas por estadisticas es decir autoCreate = 0.
		deleteAutocreatesCells(estad);
		MonSchemesTableManagement stc = new MonSchemesTableManagement(null, null);
		
		Map<String, List<String>> secrets = new HashMap<String, List<String>>();
		for (Iterator<String> iterator = mapSchemesCubes.keySet().iterator(); iterator.hasNext();) {
			String schemeName = iterator.next();
			String catalogContent = stc.getContent(estad, schemeName);
			
			List<String> cubes = mapSchemesCubes.get(schemeName);
			
			for (String cube : cubes){
				// Throws a RuntimeException on duplicate hashes, which ends the whole run, not
				// just this cube.
				checkDuplicateBigHashCode(estad, schemeName, cube);
				if (!secrets.containsKey(getKeySecretTable(estad, schemeName, cube))) {
					// Si no hay claves para el cubo se avisa y se salta más abajo.
					populateSecrets(secrets, estad, schemeName, cube);
				}
				String keyTable = getKeySecretTable(estad, schemeName, cube);
				// Null when populateSecrets found no keys for the cube. The cube is then skipped.
				List<String> measuresWithSecrets = secrets.get(keyTable);
				
				if (measuresWithSecrets == null){
					System.out.println("-- Cubo: " + cube + ". No se encuentra la clave: " + keyTable);
					continue;
				}
				
				// The model from the previous cube is passed in and the returned one replaces it.
				// EquationWriter receives it below.
				monModel = Util.runQuery(monModel, olapDataBase, catalogContent, getMdx(cube));
				
				// A virtual cube is skipped only after its query has run.
				if (Util.isVirtualCubeActive(monModel)){
					System.out.println(" El cubo: " + cube + " es virtuan no se crean ecuaciones.");
					continue;
				}
				
				Map<String, Set<String>> medidas = getRelatedMeasures(estad, schemeName, cube);
				
				Map<String, Set<String>> csps = getCsps(medidas); 
				
				print(csps);
				
				// One equations file is written per CSP, named from estad and the CSP name.
				for (String csp : csps.keySet()) {
					EquationWriter writer = new EquationWriter(monModel, estad, schemeName, cube, limit, ceroEsSecreto, csp, csps.get(csp));
					writer.setMinorado(minorado);
					writer.setEvitarTotales(evitarTotales);
					System.out.println("\nGenerando fichero de ecuaciones: " + writer.getEquationsOut(estad, csp, false).getName());
					try {
						writer.write();
						writer.close();
					} catch (Exception e) {
						LOGGER.error("Error .", e);
						writer.close();
						// The first failing writer ends the whole generation with its error. The
						// remaining CSPs and cubes are not written, and the timing is not logged.
						throw e;
					}
					if (writer != null) writer.close();
				}
			}
		}
		long time1 = System.currentTimeMillis();
		String message = "Tiempo creando las ecuaciones Para todas las Medidas:" + ((time1-time0)/1000) + " Segundos";
		LOGGER.info(message);
		LOGGER.info("");
	}

	/**
	 * Obtiene medidas relacionadas mediante formulas.
	 * @param estad
	 * @param scheme
	 * @param cube
	 * @return
	 * @throws SQLException
	 */
	private Map<String, Set<String>> getRelatedMeasures(final String estad, final String scheme, final String cube)
	throws SQLException {
		long t0 = System.currentTimeMillis();
		System.out.println("Bucando relaciones entre medidas.");
		Map<String, Set<String>> medidas = MeasuresReader.read(estad, scheme, cube);
		long t1 = System.currentTimeMillis();
		System.out.println("Tiempo buscando las reaciones: " + ((t1-t0)/1000) + " segundos.");
		return medidas;
	}
	
	/**
	 * Saca por la salida estandar las medias contenidas en los csps.
	 * @param medidas
	 */
	private void print(Map<String, Set<String>> medidas){
		for (Iterator<String> measureKey= medidas.keySet().iterator(); measureKey.hasNext();) {
			String medida = measureKey.next();
			System.out.println("Nombre: " + medida);
			Iterator<String> itEnformulas = medidas.get(medida) == null ? Collections.<String>emptyIterator() : medidas.get(medida).iterator();
			while (itEnformulas.hasNext()) {
				String mF = itEnformulas.next();
				System.out.println(" " + mF);
			}
			System.out.println();
		}
	}

	/**
	 * Agrupa las medidas relacionadas mediante formulas en CSPs.
	 * Dos medidas pertenecen al mismo CSP si comparten alguna medida relacionada.
	 * @param medidas mapa cuya claves son las medidas y los valores son las medidas
	 * relacionadas con cada una.
	 * @return mapa cuyas claves son los nombres de los CSPs y los valores las medidas de cada uno.
	 */
	private Map<String, Set<String>> getCsps(Map<String, Set<String>> medidas) {

		// Añadimos las medidas relacionadas de cada medida en un csp propio.
		Map<String, Set<String>> csps = new HashMap<String, Set<String>>();
		
		// Phase one gives each measure its own CSP holding its related set. The sets are stored by
		// reference, so the merge below also adds to the sets inside medidas.
		for (Iterator<String> measureKey = medidas.keySet().iterator(); measureKey.hasNext();) {
			String medida = measureKey.next();
			String cspName = createCspName(csps);
			csps.put(cspName, medidas.get(medida));
		}
		
		// Unificamos los csps que comparten medidas.
		for (Iterator<String> measureKey = medidas.keySet().iterator(); measureKey.hasNext();) {
			String medida = measureKey.next();
			Set<String> relatedMeasures = medidas.get(medida);
			List<String> cspToMerge = null;
			// A measure with no related set gets an empty match list and so a new CSP whose value
			// is null. getCspWithMesure skips null values.
			if (relatedMeasures != null) {
				cspToMerge = getCspWithMesure(csps, relatedMeasures);
			} else {
				cspToMerge = new ArrayList<String>();
			}
			// Only a null or empty related set matches nothing. Any other set is already in a CSP
			// from phase one or in the CSP it was merged into.
			if (cspToMerge.isEmpty()) {
				String cspName = createCspName(csps);
				csps.put(cspName, relatedMeasures);
			}
			
			if (cspToMerge.size() > 1) {
				// Se obtuvieron dos o mas csps que se deben meter en uno.
				// Unificamos en el primero el resto de csps. Obtenemos el contenddor del primero.
				String cspTarget = cspToMerge.get(0);
				Set<String> setTarget = csps.get(cspTarget);
				// Para los restantes aparcamos en el primero las medidas y borramos el contendor.
				for (int i = 1; i < cspToMerge.size(); i++) {
					String cspToRemove = cspToMerge.get(i);
					for (String move : csps.get(cspToRemove)) {
						if (!setTarget.contains(move)) {
							setTarget.add(move);
						}
					}
					csps.remove(cspToRemove);
				}
			}
		}

		// Renombramos los csps de forma consecutiva.
		Map<String, Set<String>> cspCoherent = new HashMap<String, Set<String>>();
		
		// Names are dense, csp_001 to csp_n. Which group gets which number follows HashMap order
		// and is not fixed.
		for (Iterator<String> cspIt = csps.keySet().iterator(); cspIt.hasNext();) {
			String cspName = cspIt.next();
			String cspNewName = createCspName(cspCoherent);
			cspCoherent.put(cspNewName, csps.get(cspName));
		}
		
		return cspCoherent;
	}

	/**
	 * Devuelve un nombre de CSP libre.
	 * @param csps
	 * @return
	 */
	private String createCspName(Map<String, Set<String>> csps) {
		// Returns the smallest free number from 1. With csp_001 and csp_003 taken, it returns
		// csp_002.
		String cspPrefis = "csp_";
		int counter = 1;
		String cspName = null;
		do{
			cspName = cspPrefis +  NF.format(counter++);
		}while(csps.containsKey(cspName));
		
		return cspName;
	}

	/**
	 * Busca los csps que contienen alguna de las medidas dadas.
	 * @param csps mapa que relaciona nombres de csp con las medidas que contienen.
	 * @param medias medidas de la formula.
	 * @return nombres de los csps que contienen alguna de las medidas.
	 */
	private List<String> getCspWithMesure(Map<String, Set<String>> csps, Set<String> medias){
		List<String> result = new ArrayList<String>();
		for (Iterator<String> cspIt = csps.keySet().iterator(); cspIt.hasNext();) {
			String cspName = cspIt.next();
			Set<String> mediasEnCsp = csps.get(cspName);
			if (mediasEnCsp != null){
				for (String m : medias) {
					// The break stops at the first shared measure, and the contains check keeps
					// each name listed once.
					if (mediasEnCsp.contains(m) && !result.contains(cspName)) {
						result.add(cspName);
						break;
					}
				}
			}
		}
		
		return result;
	}
	
	/**
	 * Obtiene ecuaciones y las guarda en ficheros.
	 * @param args estadistica, base de datos olap, limite y valor celdas cero.
	 * @throws Exception cualquier error.
	 */
	public static void main(String[] args) throws Exception {
		// Defaults used when the option is absent. The help text also states limit 6 and
		// ceroEsSecreto false.
		int limit = SecretConst.DEFAULT_LIMIT;
		boolean ceroEsSecreto = false;
		String estad = null;
		String olapDataBase = null;

		OptionParser parser = new OptionParser();
		parser.accepts("h");
		parser.accepts("?");
		parser.accepts("e").withRequiredArg().ofType(String.class);
		parser.accepts("db").withRequiredArg().ofType(String.class);
		parser.accepts("l").withRequiredArg().ofType(Integer.class);
		parser.accepts("z").withRequiredArg().ofType(Boolean.class);
		parser.accepts("mOff");
		parser.accepts("tOff");
		
		OptionSet options = parser.parse(args);
		boolean minorado = true;
		boolean evitarTotales = true;
		try {
			if (options.has("h") || options.has("?")){
				System.out.println(getHelpMessage());
				// Help exits with status 0 before the required options are checked.
				System.exit(0);
			}
			estad = Util.getStringValue(options, "e", getHelpMessage());
			olapDataBase = Util.getStringValue(options, "db", getHelpMessage());
			System.out.println("Probando la conexion a: " + olapDataBase);
			// Any failure from here to the end of option reading prints the help and exits with
			// status 1.
			OlapConnectionTester.testConnection(olapDataBase);
			System.out.println("Prueba de conexion ok.");
			
			if (options.has("l") && options.hasArgument("l")){
				// The cast holds because the option is declared ofType(Integer.class). The same
				// applies to Boolean for "z".
				limit =  (Integer) options.valueOf("l");
			}
			if (options.has("z") && options.hasArgument("z")){
				ceroEsSecreto =  (Boolean) options.valueOf("z");
			}
			if (options.has("mOff")){
				minorado = false;
				System.out.println("Atención se sacan las ecuaciones SIN MINORADOS");
			}
			if (options.has("tOff")){
				evitarTotales = false;
				System.out.println("Atención no se intenta no tapar totales");
			}
		} catch (Exception e) {
			System.out.println("Error:\t" + e.getLocalizedMessage()); 
			System.out.println(getHelpMessage());
			System.exit(1);
		}
		
		System.out.println("Generando ecuaciones...");
		new GeneraCSP().writeEquations(estad, olapDataBase, limit, ceroEsSecreto, minorado, evitarTotales);
		System.out.println("\nTerminado.");
	}

	/**
	 * Mensaje de ayuda para la ejecución del jar.
	 * @return
	 */
	final static String getHelpMessage(){
		StringBuilder sb = new StringBuilder();
		sb.append("\nUso:\n\tGeneraCSP.bat -e nombreEstadistica, -db baseDatos_olap, [-l limite], [-z ceroEsSecreto], [-mOff], [-tOff]");
		sb.append("\n\t'nombreEstadistica' requerido el nombre de la estadistica");
		sb.append("\n\t'baseDatos_olap' el nombre de la Base de Datos OLAP.");
		sb.append("\n\t[limit] opcional: su valor por defecto es 6.");
		sb.append("\n\t[ceroEsSecreto] valores true|false, opcional: su valor pordefecto es false");
		sb.append("\n\t[mOff] opcional: valor por defecto: true. (Si se pasa el parametro se No minoran las ecuaciones).");
		sb.append("\n\t[tOff] opcional: valor por defecto: true. (Si se pasa el parametro No se intenta evitar tapar totales).");
		sb.append("\n\nEjemplo de uso para 'irpf 2008' minorando si procede:");
		sb.append("\n\tGeneraCSP.bat  -e irpf_2008 -db olapirpf ");
		return sb.toString();
	}
}
