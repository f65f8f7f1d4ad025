package es.selbezo.sete.secret;

/**
 * Interface fields are implicitly public static final. The folder paths are relative to the
 * working directory and end in the OS user name: user "x" gives "soluciones/x".
 */
public interface SecretConst {
	
	public final static String USER = "user";
	public final static String PASSWORD = "password";
	
	//////////////////////////////////////////
	//// PROPIEDADES PERSONALES    ///////////	
	//////////////////////////////////////////

	// Carpeta donde están las ecuaciones	
	public static final String FOLDER_EQUATIONS = "ecuaciones/" + System.getProperty("user.name");  	

	// Carpeta donde están las soluciones	
	public static final String FOLDER_SOLUTIONS = "soluciones/"  + System.getProperty("user.name");  	

	///////////////////////////////////////////
    ///  FIN PROPIEDADES PERSONALES          //	
	///////////////////////////////////////////
	
	/** Límite por defecto. */
	public final static int DEFAULT_LIMIT = 6;
	
	// Constantes de tipo String
	public final static String HASH_CODE = "hashCode";	
	public final static String STATISTICS = "estad";	
	public final static String ALL_CELLS_ESTAD = "Celdas";	
	/**
	 * String.split takes a regex, but "__" has no special characters, so it matches literally. A
	 * file name with more separators gives more parts and is skipped by the writer.
	 */
	public static final String SEPARATOR = "__";
	public final static String SECRET = "secreto";
	public final static String SECRETS = "s";

	/** Clave del parámetro que indica si hay que borrar previamente los datos. */
	public final static String KEY_RESET = "resetSecret";
	public final static String SCHEME = "scheme";
	public final static String CUBE = "cube";
	/** Indica que el fichero posee una lista de claves de celdas. */
	public final static String KEYS_PATTERN = "keys";
	
	/** Indica que el fichero posee una lista de celdas que pertenecen a la misma medida. (no necesitan el valor de las variables na) */
	public final static String PAIRS_PATTERN = "pairs";
	/** Indica que el fichero posee una lista de celdas  (no necesitan el valor de las variables na) */
	public final static String MEMBERPAIRS = "members";
	
	/** Comodín que representa todos los pares. */
	public final static String COMODIN_FOR_ALL_PAIRS = "*";

	/** Indica que el fichero posee una lista de celdas a excluir (no necesitan el valor de las variables na) */
	public final static String EXCLUSION = "exclusion";
	
	public final static String LIMIT = "limit";
	public final static String ECUATION_SUFIX = ".ecu";
	public final static String EQUATION_SUFIX_ERROR = ".error";
	
	/** Sufijo de los ficheros de soluciones. */
	public final static String RESULT_SUFIX = ".sol";

	/**
	 * This is a JNDI name in the java:comp/env namespace, resolved by the container.
	 */
	public final static String DATASOURCE_SECRET = "java:comp/env/jdbc/secretoDS";
	/** Nombre de la tabla que contiene los nombres de los catalogos (JNDI) usados por 
	 * los esquemas de Mondrian.
	 */
	public final static String TABLE_MON_SCHEMES_NAME = "secreto_Mondrian_Schemes";
	/** Nombre de la tabla que contiene los datos de los catalogos (JNDI) usados por 
	 * los esquemas de Mondrian.
	 */
	public final static String TABLE_SECRETS_NAME = "secreto_Databases";
	/**
	 * Nombre de la tabla que almacena algunos parámetros del proceso de
	 * actualización.
	 */
	public final static String TABLE_KEYS_NAME = "secreto_keys";
	
}
