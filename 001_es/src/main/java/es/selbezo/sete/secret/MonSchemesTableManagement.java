/*
 * Keeps compressed Mondrian schema XML in the secreto_Mondrian_Schemes table, keyed by estadistica
 * and scheme, with a numeric time stored beside each file. update asks isUpdate how the stored
 * time compares with the given one, then inserts, rewrites or leaves the row. getContent lists one
 * estadistica's rows and returns the decompressed file of the first row whose scheme ends with the
 * requested name plus ".XML". SQL errors in getContent and isUpdate are rethrown as
 * RuntimeException, while update only logs them.
 */
package es.selbezo.sete.secret;

import com.teldemex.wcf.controller.RequestContext;

import java.sql.Blob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Gestión de la tabla de esquemas Mondrian.
 */
public class MonSchemesTableManagement extends JDBCBase {

    /**
     * Estado del esquema respecto al guardado en la base de datos.
     *
     */
    private enum Info {
        /**
         * isUpdate returns NOEXIT when no row matches, NOUPDATE when a row exists with a different
         * time, and UPDATE when a row has the given time; update inserts on NOEXIT, rewrites on
         * NOUPDATE and writes nothing on UPDATE.
         */
        NOEXIT,
        NOUPDATE,
        UPDATE
    }

    public MonSchemesTableManagement(String dataSourceName, RequestContext context) {
        super(dataSourceName, context);
    }

    /**
     * Crea la table si esta no existe.
     * 
     * @throws SQLException
     */
    public void createTableIfNoExist() throws SQLException {
        if (!existTable("secreto_Mondrian_Schemes"))
            createTable("secreto_Mondrian_Schemes");
    }

    /**
     * Devuelve el esquema su contenido xml para el scheme especificado.
     * 
     * @param estadistica
     * @param scheme
     * @return
     */
    public String getContent(String estadistica, String scheme) {
        // Stays null when there is no connection or no row's scheme matches.
        String result = null;
        StringBuilder sb = new StringBuilder();
        sb.append("SELECT scheme, file FROM ");
        sb.append("secreto_Mondrian_Schemes");
        sb.append(" WHERE  estadistica=?");

        try {
            Connection connection = this.getConnection();
            PreparedStatement stmt = null;
            ResultSet resultSet = null;

            if (connection != null) {
                stmt = connection.prepareStatement(sb.toString());
                stmt.setString(1, estadistica);
                resultSet = stmt.executeQuery();

                String schemeTable;
                while (resultSet.next()) {
                    schemeTable = resultSet.getString(1);
                    // Only estadistica is filtered in SQL; the scheme is matched here as a
                    // case-insensitive suffix, so "ventas" matches a stored "dir/Ventas.xml", and
                    // the first match wins.
                    if (schemeTable.toUpperCase().endsWith(scheme.toUpperCase() + ".XML")) {
                        Blob blob = resultSet.getBlob(2);
                        // The whole blob is read from position 1 and decompressed with
                        // Util.uncompress.
                        result = Util.uncompress(blob.getBytes(1, (int) blob.length()));
                        break;
                    }
                }
            }
            close(resultSet, stmt, connection);

        } catch (SQLException e) {
            // Wrapping the checked exception lets callers use this method without a throws clause.
            throw new RuntimeException(e);
        }
        return result;
    }

    /**
     * Ingresa el schema en la base de datos en caso de no existir o lo
     * actualiza en caso de haber cambiado.
     * 
     * @param estadistica
     * @param scheme
     * @param time
     * @param contentFile
     */
    public void update(String estadistica, String scheme, long time, String contentFile) {
        // The decision comes from a separate lookup with its own connection before any write
        // connection is opened.
        Info info = isUpdate(estadistica, scheme, time);
        Connection connection = null;
        PreparedStatement ps = null;

        if (Info.NOEXIT.equals(info)) {
            try {
                connection = this.getConnection();
                StringBuilder sb = new StringBuilder();
                sb.append("INSERT INTO  ");
                sb.append("secreto_Mondrian_Schemes");
                sb.append("(estadistica, scheme, time, file)");
                sb.append(" VALUES (?, ?, ?, ?)");
                ps = connection.prepareStatement(sb.toString());
                ps.setString(1, estadistica);
                ps.setString(2, scheme);
                // The time is bound as a long into the NUMERIC(31) column and later compared with
                // == in isUpdate.
                ps.setLong(3, time);

                Blob blob = connection.createBlob();
                blob.setBytes(1, Util.compress(contentFile));

                ps.setBlob(4, blob);

                ps.execute();

            } catch (SQLException e) {
                // Insert failures are only logged, so the caller cannot tell that the schema was
                // not stored.
                LOGGER.error(e);
            } finally {
                close(ps, connection);
            }
        } else if (Info.NOUPDATE.equals(info)) {
            // A stored row with a different time gets both its time and its file replaced.
            try {
                connection = this.getConnection();

                StringBuilder sb = new StringBuilder();
                sb.append("UPDATE ");
                sb.append("secreto_Mondrian_Schemes");
                sb.append(" SET time=?, file=?");
                sb.append(" WHERE (");
                sb.append("estadistica=? AND scheme=?)");
                ps = connection.prepareStatement(sb.toString());

                ps.setLong(1, time);

                Blob blob = connection.createBlob();
                blob.setBytes(1, Util.compress(contentFile));

                ps.setBlob(2, blob);
                ps.setString(3, estadistica);
                ps.setString(4, scheme);

                ps.execute();
            } catch (SQLException e) {
                LOGGER.error(e);
            } finally {
                close(ps, connection);
            }
        } else {
            // Matching times mean the stored file is left as it is.
            LOGGER.debug("La base de datos esta actualizada");
        }
    }

    private Info isUpdate(String estadistica, String scheme, long time) {
        StringBuilder sb = new StringBuilder();
        sb.append("SELECT time FROM ");
        sb.append("secreto_Mondrian_Schemes");
        sb.append(" WHERE  estadistica=?");
        sb.append(" AND  scheme=?");
        // Stays NOEXIT when there is no connection or no row matches.
        Info result = Info.NOEXIT;

        try {
            Connection connection = this.getConnection();
            PreparedStatement stmt = null;
            ResultSet resultSet = null;

            if (connection != null) {
                stmt = connection.prepareStatement(sb.toString());
                stmt.setString(1, estadistica);
                stmt.setString(2, scheme);
                resultSet = stmt.executeQuery();

                // Any row turns the result into NOUPDATE, and one whose time equals the given time
                // turns it into UPDATE and stops; e.g. stored 1000 and given 2000 gives NOUPDATE,
                // so update rewrites the row with 2000.
                while (resultSet.next()) {
                    result = Info.NOUPDATE;
                    long timeTable = resultSet.getLong(1);
                    if (timeTable == time) {
                        result = Info.UPDATE;
                        break;
                    }
                }
            }

            if (resultSet != null) {
                try {
                    resultSet.close();
                } catch (Exception e) {
                }
            }

            close(stmt, connection);
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }

        return result;
    }

    /**
     * @param tableSchemesName
     * @throws SQLException
     */
    private void createTable(String tableSchemesName) throws SQLException {
        StringBuilder sb;

        // Se crea la table.
        sb = new StringBuilder();
        sb.append("CREATE TABLE ");
        sb.append(tableSchemesName);
        sb.append(" ( estadistica VARCHAR(60), scheme VARCHAR(150), time NUMERIC(31), file BLOB  ");
        // The composite primary key allows one row per estadistica and scheme pair, so isUpdate
        // sees at most one time.
        sb.append(", PRIMARY KEY (estadistica, scheme) )");

        List<String> batchs = new ArrayList<String>();
        batchs.add(sb.toString());

        writeBatch(batchs);
    }

}
