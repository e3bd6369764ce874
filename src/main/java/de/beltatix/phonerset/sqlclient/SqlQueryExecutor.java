/*
 * Runs parameterised SQL on the shared connection from SqlConnectionManager. executeQuery and
 * executeUpdate each prepare a statement, bind params positionally through setParameters, and
 * close the statement and result set after use while leaving the connection open. executeQuery
 * turns the rows into maps through resultSetToList. SQLExceptions become SqlException carrying the
 * driver message, and getConnection throws SqlException directly when no connection is held.
 */
package de.beltatix.phonerset.sqlclient;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SqlQueryExecutor {

    public static List<Map<String, Object>> executeQuery(String query, List<Object> params) throws SqlException {
        try {
            // The shared connection stays open; it is owned by SqlConnectionManager.
            Connection conn = SqlConnectionManager.getConnection();
            try (PreparedStatement stmt = conn.prepareStatement(query)) {

                setParameters(stmt, params);

                try (ResultSet rs = stmt.executeQuery()) {
                    return resultSetToList(rs);
                }
            }
        } catch (SQLException e) {
            throw new SqlException("Query failed: " + e.getMessage(), e);
        }
    }

    public static int executeUpdate(String query, List<Object> params) throws SqlException {
        try {
            // The shared connection stays open; it is owned by SqlConnectionManager.
            Connection conn = SqlConnectionManager.getConnection();
            try (PreparedStatement stmt = conn.prepareStatement(query)) {

                setParameters(stmt, params);
                // Returns the driver's affected-row count.
                return stmt.executeUpdate();
            }
        } catch (SQLException e) {
            throw new SqlException("Update failed: " + e.getMessage(), e);
        }
    }

    private static void setParameters(PreparedStatement stmt, List<Object> params) throws SQLException {
        // A null list binds nothing; list index 0 becomes JDBC parameter 1, because JDBC numbers
        // parameters from 1.
        if (params != null) {
            for (int i = 0; i < params.size(); i++) {
                stmt.setObject(i + 1, params.get(i));
            }
        }
    }

    private static List<Map<String, Object>> resultSetToList(ResultSet rs) throws SQLException {
        List<Map<String, Object>> list = new ArrayList<>();
        ResultSetMetaData meta = rs.getMetaData();
        int columnCount = meta.getColumnCount();

        while (rs.next()) {
            Map<String, Object> row = new HashMap<>();
            for (int i = 1; i <= columnCount; i++) {
                // Rows are keyed by column label, so an alias wins over the column name; two
                // columns with the same label keep only the later value, and the HashMap does not
                // preserve column order.
                row.put(meta.getColumnLabel(i), rs.getObject(i));
            }
            list.add(row);
        }
        return list;
    }
}
