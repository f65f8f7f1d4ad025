/*
 * Checks that the OLAP database named by dbName can be reached: it loads the configured driver
 * class, opens a connection to the configured URL prefix plus dbName with the configured
 * credentials, and closes it at once. Any failure comes back as an exception; success returns
 * nothing.
 */
package es.selbezo.sete.secret;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

/**
 * Comprueba la conexión con la base de datos OLAP.
 */
class OlapConnectionTester {

    static void testConnection(String dbName) throws Exception {
        Connection connection = null;
        try {
            // Loading the class lets drivers that register themselves on class load join
            // DriverManager; a missing class becomes a plain Exception naming it.
            Class.forName(PropertiesProvider.getOlapDriverClass());
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
            throw new Exception("No se pudo cargar el dirver: " + PropertiesProvider.getOlapDriverClass());
        }

        try {
            String url = PropertiesProvider.getOlapUrlPrefix() + dbName;
            connection = DriverManager.getConnection(url, PropertiesProvider.getOlapUserValue(), PropertiesProvider.getOlapPasswordValue());
        } catch (SQLException e) {
            throw e;
        } finally {
            // Closed in finally, so the test never leaves a connection open.
            if (connection != null) {
                connection.close();
            }
        }

    }
}
