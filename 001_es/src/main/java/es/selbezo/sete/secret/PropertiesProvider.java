/*
 * Gives static access to settings read once, at class load, from properties.xml through
 * Properties.loadFromXML. Each getter returns the raw value as a string, and the credential,
 * database and URL-prefix getters read a separate debug key instead when isDebug is true.
 */
package es.selbezo.sete.secret;

import java.io.File;
import java.io.FileInputStream;
import java.util.Properties;

/**
 * <b>Acceso</b> al fichero de propiedades.
 * 
 */
public class PropertiesProvider {

    private static final String FILE_PROPERTIES = "properties.xml";
    private static final Properties properties = new Properties();

    // Static constructor: carga el fichero de propiedades
    static {
        // The relative name is resolved against the working directory; if loading fails, the stack
        // trace is printed and properties stays empty, so isDebug returns false and String.valueOf
        // makes every other getter return the text "null".
        File fProperties = new File(FILE_PROPERTIES);
        try {
            properties.loadFromXML(new FileInputStream(fProperties));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static boolean isDebug() {
        // Only the exact string "true" turns debug on; "TRUE" or a missing key give false.
        return "true".equals(properties.get("IS_DEBUG"));
    }

    public static boolean isDebugJCsp() {
        return "true".equals(properties.get("IS_DEBUG_JCSP"));
    }

    public static String getOlapDriverClass() {
        return String.valueOf(properties.get("OLAP_DRIVER_CLASS"));
    }

    public static String getSecretDriverClass() {
        return String.valueOf(properties.get("SECRET_DRIVER_CLASS"));
    }

    public static String getOlapUserValue() {
        return String.valueOf(properties.get("OLAP_USER_VALUE"));
    }

    public static String getOlapPasswordValue() {
        return String.valueOf(properties.get("OLAP_PASSWORD_VALUE"));
    }

    public static String getSecretUserValue() {

        // IS_DEBUG is checked on every call, choosing between the _DEBUG key and the normal one.
        if (isDebug()) {
            return String.valueOf(properties.get("SECRET_USER_VALUE_DEBUG"));
        }

        return String.valueOf(properties.get("SECRET_USER_VALUE"));
    }

    public static String getSecretPasswordValue() {
        if (isDebug()) {
            return String.valueOf(properties.get("SECRET_PASSWORD_VALUE_DEBUG"));
        }

        return String.valueOf(properties.get("SECRET_PASSWORD_VALUE"));
    }

    public static String getSecretDatabase() {
        if (isDebug()) {
            return String.valueOf(properties.get("SECRET_DATABASE_DEBUG"));
        }

        return String.valueOf(properties.get("SECRET_DATABASE"));
    }

    public static String getOlapUrlPrefix() {
        if (isDebug()) {
            return String.valueOf(properties.get("OLAP_URL_PREFIX_DEBUG"));
        }

        return String.valueOf(properties.get("OLAP_URL_PREFIX"));
    }

    public static String getSecretUrlPrefix() {
        if (isDebug()) {
            // This debug key is SECRET_URL_DEBUG_PREFIX, with DEBUG before PREFIX, unlike
            // OLAP_URL_PREFIX_DEBUG.
            return String.valueOf(properties.get("SECRET_URL_DEBUG_PREFIX"));
        }

        return String.valueOf(properties.get("SECRET_URL_PREFIX"));
    }

}
