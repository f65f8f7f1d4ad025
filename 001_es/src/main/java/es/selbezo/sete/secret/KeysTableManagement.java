/*
 * Stores and reads three compressed text blobs, allKeys, pairs and exclusion, per (estadistica,
 * scheme, cubo) row of the secreto_keys table, using the connection helpers inherited from
 * JDBCBase. createTableIfNoExist creates the table with that triple as primary key when existTable
 * reports it missing. getContent returns the blobs decompressed with Util.uncompress. update
 * compresses strings with Util.compress and, after a lookup, either inserts a new row or updates
 * the existing one.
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
 * Gestión de la tabla de claves.
 */
public class KeysTableManagement extends JDBCBase {

    public KeysTableManagement(String dataSourceName, RequestContext context) {
        super(dataSourceName, context);
    }

    /**
     * Passes null for both the data source name and the request context to the main constructor.
     */
    public KeysTableManagement() {
        this(null, null);
    }

    public void createTableIfNoExist() throws SQLException {
        // The existence check means calling this on every start never tries to create a table that
        // is already there.
        if (!existTable("secreto_keys"))
            createTable("secreto_keys");
    }

    /**
     * Devuelve el contenido de la table keys para este scheme cubo.
     * 
     * En posición 0: Equation.All En posición 1: Equation.Pairs En posición 2:
     * Equation.Exclusion
     * 
     * @param estadistica
     * @param scheme
     * @param cubo
     * @return
     * @throws SQLException
     */
    public String[] getContent(String estadistica, String scheme, String cubo) throws SQLException {
        // allKeys, pairs, exclusion
        String[] result = new String[3];
        // All three primary-key columns are filtered, so at most one row can match and only that
        // first row is read.
        StringBuilder sb = new StringBuilder();
        sb.append("SELECT allKeys, pairs, exclusion FROM ");
        sb.append("secreto_keys");
        sb.append(" WHERE ( estadistica=?");
        sb.append(" AND  scheme=?");
        sb.append(" AND  cubo=? )");

        Connection connection = this.getConnection();
        PreparedStatement stmt = null;
        ResultSet resultSet = null;

        try {
            // With a null connection no query runs and the caller gets the array with all three
            // slots null; the same happens when no row matches.
            if (connection != null) {
                stmt = connection.prepareStatement(sb.toString());
                stmt.setString(1, estadistica);
                stmt.setString(2, scheme);
                stmt.setString(3, cubo);
                resultSet = stmt.executeQuery();

                if (resultSet.next()) {
                    Blob blob = resultSet.getBlob(1);
                    if (blob != null) {
                        // Blob positions are 1-based, so getBytes(1, length) reads the whole blob;
                        // a SQL NULL column leaves its slot null.
                        result[0] = Util.uncompress(blob.getBytes(1, (int) blob.length()));
                    } else {
                        result[0] = null;
                    }

                    blob = resultSet.getBlob(2);
                    if (blob != null) {
                        result[1] = Util.uncompress(blob.getBytes(1, (int) blob.length()));
                    } else {
                        result[1] = null;
                    }

                    blob = resultSet.getBlob(3);
                    if (blob != null) {
                        result[2] = Util.uncompress(blob.getBytes(1, (int) blob.length()));
                    } else {
                        result[2] = null;
                    }
                }
            }
        } finally {
            // Runs in finally, so the result set, statement and connection are released even when
            // the query or decompression throws.
            close(resultSet, stmt, connection);
        }
        return result;
    }

    public void update(String estadistica, String scheme, String cubo, String keys, String pairs, String exclusions) throws SQLException {

        // The lookup decides between INSERT and UPDATE, which also changes where each parameter is
        // bound.
        boolean exists = false;
        StringBuilder sb = new StringBuilder();
        sb.append("SELECT * FROM ");
        sb.append("secreto_keys");
        sb.append(" WHERE (");
        sb.append("estadistica=? AND scheme=? AND cubo=?)");

        Connection connection = this.getConnection();
        PreparedStatement st = null;
        ResultSet rs = null;
        PreparedStatement ps = null;
        try {
            st = connection.prepareStatement(sb.toString());
            st.setString(1, estadistica);
            st.setString(2, scheme);
            st.setString(3, cubo);
            rs = st.executeQuery();

            if (rs.next()) {
                exists = true;
            }

            // The lookup's result set and statement are closed here, before the write statement is
            // prepared on the same connection.
            rs.close();
            st.close();

            // index tracks the next parameter position: INSERT binds the key columns at 1-3 and
            // the blobs at 4-6, while UPDATE binds the blobs at 1-3 and the WHERE key columns at
            // 4-6.
            int index = 1;

            if (!exists) {
                sb = new StringBuilder();
                sb.append("INSERT INTO ");
                sb.append("secreto_keys");
                sb.append("(estadistica, scheme, cubo, allKeys, pairs, exclusion)");
                sb.append(" VALUES (?, ?, ?, ?, ?, ?)");
                ps = connection.prepareStatement(sb.toString());
                ps.setString(index++, estadistica);
                ps.setString(index++, scheme);
                ps.setString(index++, cubo);

            } else {
                sb = new StringBuilder();
                sb.append("UPDATE ");
                sb.append("secreto_keys");
                sb.append(" SET allKeys=?, pairs=?, exclusion=?");
                sb.append(" WHERE (");
                sb.append("estadistica=? AND scheme=? AND cubo=?)");
                ps = connection.prepareStatement(sb.toString());
            }

            Blob blobKeys = null;
            Blob blobPairs = null;
            Blob blobExclusions = null;
            // A null keys or pairs string binds a null blob; an empty string is still compressed
            // and stored.
            if (keys != null) {
                blobKeys = connection.createBlob();
                blobKeys.setBytes(1, Util.compress(keys));
            }

            if (pairs != null) {
                blobPairs = connection.createBlob();
                blobPairs.setBytes(1, Util.compress(pairs));
            }

            // Unlike keys and pairs, exclusions is also left null when empty, so "" and null store
            // the same value.
            if (exclusions != null && exclusions.length() > 0) {
                blobExclusions = connection.createBlob();
                blobExclusions.setBytes(1, Util.compress(exclusions));
            }

            ps.setBlob(index++, blobKeys);
            ps.setBlob(index++, blobPairs);
            ps.setBlob(index++, blobExclusions);
            if (exists) {
                // Parámetros de la cláusula WHERE del UPDATE
                ps.setString(index++, estadistica);
                ps.setString(index++, scheme);
                ps.setString(index++, cubo);
            }
            ps.execute();
        } catch (SQLException e) {
            throw e;
        } finally {
            // ps is closed on its own because the shared close helper only receives the lookup's
            // result set, statement and connection.
            if (ps != null) {
                ps.close();
            }

            close(rs, st, connection);
        }
    }

    private void createTable(String tableKeysName) throws SQLException {
        StringBuilder sb;

        // Se crea table keys
        sb = new StringBuilder();
        sb.append("CREATE TABLE ");
        sb.append(tableKeysName);
        // The three text columns form the primary key; the blob columns hold data compressed by
        // Util.compress.
        sb.append(" ( estadistica VARCHAR(64), scheme VARCHAR(60),  cubo VARCHAR(60), allKeys BLOB, pairs BLOB, exclusion BLOB  ");
        sb.append(", PRIMARY KEY (estadistica, scheme, cubo) )");

        List<String> batchs = new ArrayList<String>();
        // The DDL is logged before writeBatch runs it.
        LOGGER.info("Table keys:\n" + sb.toString());
        batchs.add(sb.toString());

        writeBatch(batchs);
    }

}
