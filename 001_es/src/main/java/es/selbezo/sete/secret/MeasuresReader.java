/*
 * Builds, for one scheme and cube, a map from each value of the first selected column to the set
 * of bracketed names found in the second column's text, reading the all-cells table that
 * Util.getAllCellsTableName picks for the estadistica. The static read method creates a throwaway
 * instance and calls getContent, which runs one query and scans each row with patternMeasureName.
 * Each set also contains its own key, so a measure with no text still maps to itself.
 */
package es.selbezo.sete.secret;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * <b>Calcula</b> las medidas que contiene una formula.
 *
 */
class MeasuresReader extends JDBCBase {

    // Expresiones regulares para el nombre de una Medida
    private static Pattern patternMeasureName = Pattern.compile("\\[[^\\[^]+\\]");

    /**
     * Private, so instances exist only inside read; it passes null data source and context to
     * JDBCBase.
     */
    private MeasuresReader() {
        super(null, null);
    }

    static Map<String, Set<String>> read(String estadistica, String scheme, String cube) throws SQLException {
        return new MeasuresReader().getContent(estadistica, scheme, cube);
    }

    /**
     * Devuelve las medidas que contiene una formula.
     * 
     * @param estadistica
     * @param scheme
     * @param cube
     * @return
     * @throws SQLException
     */
    private Map<String, Set<String>> getContent(String estadistica, String scheme, String cube) throws SQLException {
        Map<String, Set<String>> result = new HashMap<String, Set<String>>();
        // The table name is concatenated into the SQL, while scheme and cube are bound as
        // parameters.
        String table = Util.getAllCellsTableName(estadistica);

        StringBuilder sb = new StringBuilder();
        sb.append("SELECT ");
        sb.append(AbtractWriter.COL_NAMES[2] + ", ");
        sb.append(AbtractWriter.COL_NAMES[9]);
        sb.append(" FROM ");
        sb.append(table);
        sb.append(" WHERE (");
        sb.append(AbtractWriter.COL_NAMES[6] + " =?");
        sb.append(" AND ");
        sb.append(AbtractWriter.COL_NAMES[7] + " =?)");

        Connection connection = this.getConnection();
        PreparedStatement stmt = null;
        ResultSet resultSet = null;

        // A null connection skips the query and returns an empty map.
        if (connection != null) {
            stmt = connection.prepareStatement(sb.toString());
            stmt.setString(1, scheme);
            stmt.setString(2, cube);
            resultSet = stmt.executeQuery();

            while (resultSet.next()) {
                String measure = resultSet.getString(1);
                String list = resultSet.getString(2);
                Set<String> medidas = null;
                // The first row for a key seeds its set with the key itself; later rows with the
                // same key add to that same set.
                if (result.containsKey(measure)) {
                    medidas = result.get(measure);
                } else {
                    medidas = new HashSet<String>();
                    medidas.add(measure);
                    result.put(measure, medidas);
                }

                if (list != null && list.length() > 0) {
                    // Each match of "[" followed by characters other than "[" or "^" and a closing
                    // "]" is one name; "[Ventas]-[Coste]" yields "[Ventas]" and "[Coste]".
                    Matcher matchMeasureName = patternMeasureName.matcher(list);
                    while (matchMeasureName.find()) {
                        String name = matchMeasureName.group();
                        name = getName(name);
                        if (name != null && !medidas.contains(name))
                            medidas.add(name);
                    }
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
        return result;
    }

    /**
     * Strips the first and last characters, e.g. "[Ventas]" becomes "Ventas"; null or strings of
     * two characters or fewer give null.
     */
    private String getName(String medida) {
        // 0: [
        // 1: nombre def
        // ultimo: ]
        if (medida != null && medida.length() > 2) {
            return medida.substring(1, medida.length() - 1);
        }
        return null;
    }
}
