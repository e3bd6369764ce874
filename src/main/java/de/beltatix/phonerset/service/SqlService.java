/*
 * Bound Android service that runs JDBC work against a SQL Server database through the jTDS driver
 * and posts query results to the main thread. Connecting, disconnecting and every query run one at
 * a time on a single-threaded executor, so they run in submission order and share one Connection
 * without locking. A second scheduler enforces query timeouts. A query issued while disconnected
 * first reconnects with the last successful configuration and then retries itself. Switching
 * servers discards queued work, replaces the executor, closes the old connection and opens the new
 * one.
 */
package de.beltatix.phonerset.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import de.beltatix.phonerset.sqlclient.SqlConfig;
import de.beltatix.phonerset.studio.DatabaseConfig;

import java.lang.ref.WeakReference;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public class SqlService extends Service{


    /**
     * Converts one result row, keyed by column name as executeQuery builds it, into a typed
     * object.
     */
    public interface RowMapper<T> {
        T mapRow(Map<String, Object> row);
    }

    private Connection connection;
    private SqlConfig lastConfig;
    /**
     * Runs only the timeout checks, so a timeout fires even while the SQL thread is blocked in a
     * JDBC call.
     */
    private final ScheduledExecutorService timeoutExecutor =
            Executors.newSingleThreadScheduledExecutor();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<Future<?>> runningTimeouts =
            Collections.synchronizedList(new ArrayList<>());
    private final IBinder binder = new LocalBinder();
    /**
     * Single worker that runs every connection and query task in turn. It is not final because
     * cancelQueryQueue swaps in a fresh one.
     */
    private ExecutorService sqlExecutor = Executors.newSingleThreadExecutor();
    /**
     * Held weakly, so a listener with no other strong reference can be collected and is then
     * simply not notified.
     */
    private WeakReference<SqlConnectionListener> connectionListener;

    /**
     * Volatile because it is written on the SQL thread and read from callers' threads through
     * isConnected.
     */
    private volatile boolean connected = false;

    public class LocalBinder extends Binder {
        public SqlService getService() {
            return SqlService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    public void connect(SqlConfig sqlConfig){
        sqlExecutor.execute(() -> open(sqlConfig));
    }

    // Connects on the calling thread (the SQL executor) and tells the listener how it went.
    private void open(SqlConfig sqlConfig) {
            try {
                // Load the jTDS driver explicitly
                Class.forName("net.sourceforge.jtds.jdbc.Driver");

                String host = sqlConfig.getHost();
                String database = sqlConfig.getDatabase();
                // Each timeout is divided by 1000 with integer truncation, so 15000 becomes 15 and
                // 1500 becomes 1.
                Integer connectionTimeout= sqlConfig.getConnectTimeout() /1000;
                Integer socketTimeout= sqlConfig.getSocketTimeout() /1000;
                boolean useSsl = sqlConfig.isUseSSL();
                String sslString = "";
                // With SSL the URL ends in ssl=require; otherwise the trailing %s is empty.
                if (useSsl) {sslString="ssl=require;";}



                String connectionString = String.format(
                        "jdbc:jtds:sqlserver://%s;DatabaseName=%s;loginTimeout=%d;socketTimeout=%d;%s",
                        host,
                        database,
                        connectionTimeout,
                        socketTimeout,
                        sslString
                );

                // Logs the URL and user name with the password masked.
                Log.d("SqlService", String.format("connect: database: %s ['%s':'****']", connectionString, sqlConfig.getUsername()));

                connection = DriverManager.getConnection(
                        connectionString,
                        sqlConfig.getUsername(),
                        sqlConfig.getPassword()
                );

                // lastConfig is set only after a successful connect, so reconnects reuse a
                // configuration that has worked.
                connected = true;
                // Store the SqlConfig used for this connection so callers can re-use it later if needed
                this.lastConfig = sqlConfig;
                SqlConnectionListener listener = getConnectionListener();
                if (listener != null) {
                    listener.onConnected();
                }
            } catch (Exception e) {
                // Any failure lands here, including a null config or a missing driver. The
                // listener is told on the SQL thread, not the main thread.
                connected = false;
                SqlConnectionListener listener = getConnectionListener();
                if (listener != null) {
                    listener.onConnectionError(e);
                }
            }
    }

    //establishes connection to SQL database with the last config, if not already connected.
    public synchronized void ensureConnected(SqlConnectionListener callback) {
        // When already connected, the callback runs at once on the calling thread, unlike the
        // posted callbacks below.
        if (connection != null && this.isConnected()) {
            if (callback != null) callback.onConnected();
            return;
        }
        // A reconnect is already queued, so this call returns without scheduling another one and
        // without calling back.
        if (reconnecting) {return;}
        reconnecting = true;
        sqlExecutor.execute(() -> {
            // A connect queued before this task (switchServer) has run by now; the callback gets
            // the outcome of the connection, not of the queuing.
            if (!connected) {
                // If nothing has connected yet, lastConfig is null and open reports the failure,
                // leaving connected false.
                open(lastConfig);
            }
            reconnecting = false;
            if (connected) {
                if (callback != null) mainHandler.post(callback::onConnected);
            } else {
                if (callback != null) mainHandler.post(() -> callback.onConnectionError(new IllegalStateException("Not connected to SQL Server")));
            }
        });
    }

    private SqlConnectionListener getConnectionListener() {
        return connectionListener != null ? connectionListener.get() : null;
    }

    public void setConnectionListener(SqlConnectionListener listener) {
        this.connectionListener = new WeakReference<>(listener);
    }

    /**
     * Set by ensureConnected and cleared by its queued task, so concurrent callers cannot queue
     * more than one reconnect.
     */
    private volatile boolean reconnecting = false;



//closes the connection to the SQL database and runs afterDisconnect when done.

    public void disconnect(Runnable afterDisconnect) {

        // Queued behind any pending queries, so those run on the open connection before it closes.
        sqlExecutor.execute(() -> {
            try {
                if (connection != null && !connection.isClosed()) {
                    connection.close();
                }
            } catch (Exception e) {
                // Cleanup happens in finally
            } finally {
                // The finally block resets state even if close throws. The listener and
                // afterDisconnect run on the SQL thread, which lets switchServer open the next
                // connection in the same task.
                connection = null;
                connected = false;
                SqlConnectionListener listener = getConnectionListener();
                if (listener != null) listener.onDisconnected();

                if (afterDisconnect != null) {
                    afterDisconnect.run();
                }
            }
        });
    }

    public void disconnect() {
        disconnect(null);
    }

    public boolean isConnected() {
        return connected;
    }

//triggers a SQL Query and forwards callback to the mainLooper.
    public void executeQuery(String query, SqlQueryCallback callback) {
        executeQuery(query, callback, false);
    }

    /**
     * The debug flag only logs the text; the query runs with the 5000 ms default and no bound
     * parameters.
     */
    public void executeQuery(String query, SqlQueryCallback callback, boolean debug) {
        if (debug) {
            Log.d("SqlService", String.format("executeQuery: %s", query));
        }

        // Default timeout 5 s
        executeQuery(query, callback, 5000L);
    }

    public void executeQuery(String query, SqlQueryCallback callback, long timeout_ms, Object... params) {
        if (!isConnected()) {
            // The retry listener re-enters this method after reconnecting, so the query gets a
            // fresh timeout counted from that point.
            ensureConnected(new SqlConnectionListener() {
                @Override
                public void onConnected() {
                    // Retry the query after connecting
                    SqlService.this.executeQuery(query, callback, timeout_ms, params);
                }
                @Override
                public void onConnectionError(Exception e) {
                    // This error comes from ensureConnected's posted failure, so callback.onError
                    // runs on the main thread.
                    callback.onError(e);
                }
                @Override
                public void onDisconnected() {
                    // Ignore disconnects during connect retries
                }
            });
            return;
        }

        if (switchingServer) {
            if (callback != null) {
                mainHandler.post(() -> callback.onError(new IllegalStateException("Server is being switched")));
            }
            return;
        }


        // Execute query. The callback hears only the first of its outcome and the timeout: the
        // JDBC call runs on when interrupted.
        AtomicBoolean answered = new AtomicBoolean();
        // The timeout counts from submission, so time spent waiting in the single-thread queue
        // uses it up. With 5000 ms and a previous query holding the thread for 4 s, this query has
        // about 1 s.
        Future<?> future = sqlExecutor.submit(() -> {
            try {
                if (connection == null || connection.isClosed()) {
                    throw new IllegalStateException("Not connected to SQL Server");
                }

                PreparedStatement statement = connection.prepareStatement(query);
                for (int i = 0; i < params.length; i++) {
                    // params are bound in order to the statement's ? markers, starting at index 1.
                    statement.setObject(i + 1, params[i]);
                }
                // A statement without rows (INSERT, UPDATE) gives the empty generated-keys set.
                ResultSet resultSet = statement.execute() ? statement.getResultSet() : statement.getGeneratedKeys();

                // Convert ResultSet to something usable
                List<Map<String, Object>> rows = new ArrayList<>();
                int columnCount = resultSet.getMetaData().getColumnCount();
                while (resultSet.next()) {
                    Map<String, Object> row = new HashMap<>();
                    for (int i = 1; i <= columnCount; i++) {
                        // Column names key each row map. If two selected columns share a name, the
                        // later column's value replaces the earlier one.
                        row.put(resultSet.getMetaData().getColumnName(i),
                                resultSet.getObject(i));
                    }
                    rows.add(row);
                }
                // Closing the statement also closes its result set.
                statement.close();

                // compareAndSet lets only the first of success, error or timeout reach the
                // callback, so a result that arrives after the timeout is dropped.
                if (callback != null && answered.compareAndSet(false, true)) {
                    mainHandler.post(() -> callback.onSuccess(new QueryResult(rows)));
                }


            } catch (Exception e) {
                if (callback != null && answered.compareAndSet(false, true)) {
                    mainHandler.post(() -> callback.onError(e));
                }
            }
        });

        // Timeout monitoring
        timeoutExecutor.schedule(() -> {
            // If the task never started, for example because cancelQueryQueue discarded it, cancel
            // keeps it from running and the caller still hears onTimeout.
            if (answered.compareAndSet(false, true)) {
                future.cancel(true); // attempt interruption
                if (callback != null) {
                    mainHandler.post(() -> callback.onTimeout());
                }
            }
        }, timeout_ms, TimeUnit.MILLISECONDS);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // shutdownNow interrupts the running task and drops queued ones, including pending timeout
        // checks, so their callbacks may never fire.
        sqlExecutor.shutdownNow();
        timeoutExecutor.shutdownNow();
    }

/**
 * Order matters: the old executor is cleared first, then disconnect and the new open run as one
 * task on the fresh executor. Queries submitted afterwards therefore queue behind the new
 * connection.
 */
public synchronized void switchServer(DatabaseConfig databaseConfig) {
    cancelQueryQueue();
    disconnect(() -> {
        SqlConfig newConfig = databaseConfig.export();
        Log.d("SqlService", String.format("switchServer: database: %s", databaseConfig.toString()));
        // open stores newConfig as lastConfig only if it connects. On failure, later reconnects
        // still use the previous server's settings.
        open(newConfig);
        switchingServer = false;
    });
}



    /**
     * executeQuery checks this flag to reject queries with an error; switchServer clears it after
     * opening the new connection.
     */
    private volatile boolean switchingServer = false;

    /**
     * Tests the connection by running a simple query.
     */
    public synchronized void testConnection(SqlQueryCallback callback) {
        // Runs through the normal query path, so it reconnects first if needed and times out after
        // 5000 ms.
        executeQuery("SELECT 1;", callback, 5000L);
    }

    /**
     * Cancels all queued or running query tasks. Used when switching servers.
     */
    private void cancelQueryQueue() {
        // Cancel all running timeout/query futures
        synchronized (runningTimeouts) {
            // Each future in this list is cancelled with interruption before the executor itself
            // is replaced.
            for (Future<?> future : runningTimeouts) {
                future.cancel(true);
            }
            runningTimeouts.clear();
        }
        // Shutdown and replace the sqlExecutor to clear queued tasks
        sqlExecutor.shutdownNow();
        try {
            // Waits up to 500 ms for an interrupted task to stop. A JDBC call that ignores
            // interruption may still be running on the old thread while the new executor starts.
            if (!sqlExecutor.awaitTermination(500, TimeUnit.MILLISECONDS)) {
                sqlExecutor.shutdownNow();
            }
        } catch (InterruptedException ignored) {
            sqlExecutor.shutdownNow();
        }
        // Re-create the executor for future queries
        sqlExecutor = Executors.newSingleThreadExecutor();
    }

}
