/*
 * Holds one process-wide JDBC connection to SQL Server through the jTDS driver and hands it to
 * callers. connect opens it from an SqlConfig only when no valid one is held; getConnection
 * returns it or throws, and disconnect closes and clears it. The async variants run their work on
 * a new single-thread executor: connectAsync reports on that worker thread, while
 * isConnectionValidAsync posts its result to the Android main looper. connect, getConnection and
 * disconnect synchronize on the class, but isConnected reads the field without locking.
 */
package de.beltatix.phonerset.sqlclient;

import android.os.Handler;
import android.os.Looper;

import de.beltatix.phonerset.data.queries.CommonQueries;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.concurrent.Executors;

public class SqlConnectionManager {
    private static Connection connection;

    public interface Callback {
        void onSuccess();
        void onError(Exception e);
    }

    public static void connectAsync(SqlConfig config, Callback callback) {
        Executors.newSingleThreadExecutor().execute(() -> {
            try {
                connect(config);
                // Both callbacks run on the executor thread, not the UI thread.
                callback.onSuccess();
            } catch (Exception e) {
                callback.onError(e);
            }
        });
    }

    public static synchronized void connect(SqlConfig config) throws SqlException {
        // Returns early while the held connection still validates, so repeated calls reuse it and
        // ignore a different config.
        if (connection != null && isConnected()) return;

        if (config == null) {
            throw new SqlException("No database configuration provided.");
        }

        String jdbcUrl = String.format(
                "jdbc:jtds:sqlserver://%s;DatabaseName=%s;loginTimeout=%d;socketTimeout=%d;%s",
                config.getHost(),
                config.getDatabase(),
                config.getConnectTimeout() / 1000,
                config.getSocketTimeout() / 1000,
                config.isUseSSL() ? "ssl=require;" : ""
        );

        try {
            // Loading the driver class registers it with DriverManager before getConnection looks
            // up the jtds URL.
            Class.forName("net.sourceforge.jtds.jdbc.Driver");
            connection = DriverManager.getConnection(
                    jdbcUrl,
                    config.getUsername(),
                    config.getPassword()
            );
        } catch (Exception e) {
            // Any failure, including a missing driver class, is wrapped into SqlException, and the
            // field keeps its previous value.
            throw new SqlException("Connection failed: " + e, e);
        }
    }

    public interface ValidationCallback {
        void onResult(boolean valid);
    }

    public static void isConnectionValidAsync(Connection conn, ValidationCallback callback) {
        Executors.newSingleThreadExecutor().execute(() -> {
            boolean valid;
            try (Statement stmt = conn.createStatement()) {
                stmt.executeQuery(CommonQueries.SELECT_1);
                valid = true;
            } catch (Exception e) {
                valid = false;
            }
            boolean finalValid = valid;
            // The result is posted to the main thread, so the callback may touch UI state.
            new Handler(Looper.getMainLooper()).post(() -> callback.onResult(finalValid));
        });
    }

    public static synchronized Connection getConnection() throws SqlException {
        if (connection == null || !isConnected()) {
            throw new SqlException("No active SQL connection.");
        }
        return connection;
    }

    public static boolean isConnected() {
        try {
            return connection != null && connection.isValid(2); // 2 Sekunden
        } catch (SQLException e) {
            return false;
        }
    }

    public static synchronized void disconnect() {
        if (connection != null) {
            try {
                // Close errors are ignored; the field is cleared anyway, so the next connect opens
                // a fresh connection.
                connection.close();
            } catch (SQLException ignored) {}
            connection = null;
        }
    }
}
