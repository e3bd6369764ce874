package de.beltatix.phonerset.sqlclient;

/**
 * Failure of the SQL client: no configuration, no connection, or a failed statement.
 */
public class SqlException extends Exception {

    public SqlException(String message) {
        super(message);
    }

    public SqlException(String message, Throwable cause) {
        super(message, cause);
    }
}
