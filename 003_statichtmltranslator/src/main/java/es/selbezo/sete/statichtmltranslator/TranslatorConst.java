package es.selbezo.sete.statichtmltranslator;

/**
 * Cunstantes de la aplicación.
 *
 */
public interface TranslatorConst {

	/**
	 * This value indicate if the application run with a connection or not.
	 */
	public static final boolean IS_DB_DEBUG = true;

	/**
	 * Fields of an interface are implicitly public static final, so every implementing class sees
	 * these as compile-time constants.
	 */
	public final String DRIVER_CLASS = "com.mysql.jdbc.Driver";

	public final String USER_VALUE = "web";
	public final String PASSWORD_VALUE = "<PASSWORD>";

	public final String LANG_DATABASE_DEBUG = "felixiva";
	public final String LANG_DATABASE = "felixiva";

	/**
	 * The database name is appended from LANG_DATABASE, so renaming the database means changing
	 * that constant, not this URL.
	 */
	public final String URL = "jdbc:mysql://db.example/" + LANG_DATABASE;

	/*
	 * El datasource del pool de conexión.
	 */
	public final String DATASOURCE_LANG = "java:comp/env/jdbc/translationDS";

	public final String T_TRANSLATIONS = "translations";
	public final String T_T_COLUM_PREFIX = "words_";

	public final String[] LANGS = new String[] { "es", "en", "fr" };

	/* table no_translations*/
	public final String T_NO_TRANSLATIONS = "no_translations";
	public final String T_NO_COLUM = "no_translations";

	/* table correcttions*/
	public final String T_CORRECTIONS = "corrections";
	public final String T_CORRECTIONS_COLUM_OK = "word_ok";
	public final String T_CORRECTIONS_COLUM_BAD = "word_bad";

	/* table patterns_translations*/
	public final String T_PATTERNS_TRANSLATIONS = "patterns_translations";
	public final String T_COL_PATTERNS_ES = "patterns_es";
	public final String T_COL_PATTERNS_EN = "patterns_en";
}
