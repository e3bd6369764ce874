package de.beltatix.phonerset.sqlclient;

/**
 * Connection settings for the SQL Server database. The host is pasted into the jTDS URL as it is,
 * so it may carry a port ("host:1433"). Timeouts are in milliseconds; the URL takes whole seconds.
 */
public class SqlConfig {
    private final String host;
    private final String database;
    private final String username;
    private final String password;
    private final int connectTimeout = 10000;
    private final int socketTimeout = 30000;
    private final boolean useSSL = false;

    public SqlConfig(String server, String database, String user, String password) {
        this.host = server;
        this.database = database;
        this.username = user;
        this.password = password;
    }

    public String getHost() {
        return host;
    }

    public String getDatabase() {
        return database;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    public int getConnectTimeout() {
        return connectTimeout;
    }

    public int getSocketTimeout() {
        return socketTimeout;
    }

    public boolean isUseSSL() {
        return useSSL;
    }
}
