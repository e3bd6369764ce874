/*
 * Mutable holder for one database entry of a studio setup: server, database, credentials and
 * several extra settings. export passes only server, database, user and password to a new
 * SqlConfig, so connectionProperties, autoLockDataPeriod, useContentFilter and databaseParameters
 * do not reach a connection built from it. StudioConfig.setDatabaseConfig reads isActive to decide
 * whether the studio has database support.
 */
package de.beltatix.phonerset.studio;

import de.beltatix.phonerset.sqlclient.SqlConfig;

public class DatabaseConfig {
    private int index;
    private boolean isActive;
    private String server,database,user,password,connectionProperties;
    private boolean useContentFilter;
    private int autoLockDataPeriod,databaseParameters;

    DatabaseConfig(int index, boolean isActive, String server, String database, String user, String password,int autoLockDataPeriod, boolean useContentFilter, int databaseParameters) {
        // Delegates with an empty connectionProperties string.
        this(index, isActive, server, database, user, password, "", autoLockDataPeriod, useContentFilter, databaseParameters);
    }

    DatabaseConfig(int index, boolean isActive, String server, String database, String user, String password, String connectionProperties, int autoLockDataPeriod, boolean useContentFilter, int databaseParameters) {
        this.index = index;
        this.isActive = isActive;
        this.server = server;
        this.database = database;
        this.user = user;
        this.connectionProperties = connectionProperties;
        this.password = password;
        this.autoLockDataPeriod = autoLockDataPeriod;
        this.useContentFilter = useContentFilter;
        this.databaseParameters = databaseParameters;
    }

    public static DatabaseConfig getEmpty(int index) {
        // Placeholder entry: inactive, empty strings and zero numbers, so a studio given it
        // reports no database support.
        return new DatabaseConfig(index, false, "", "", "", "", "", 0, false, 0);
    }

    public int getIndex() {
        return index;
    }

    public boolean isActive() {
        return isActive;
    }

    public void setActive(boolean active) {
        isActive = active;
    }

    public void setServer(String server) {
        this.server = server;
    }

    public void setDatabase(String database) {
        this.database = database;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setUseContentFilter(boolean useContentFilter) {
        this.useContentFilter = useContentFilter;
    }

    public SqlConfig export() {
        // A new SqlConfig is built on every call; later setter calls here change only exports made
        // after them.
        return new SqlConfig(server, database, user, password);
    }

    @Override
    public String toString() {
        return "DatabaseConfig{" +
                "index=" + index +
                ", isActive=" + isActive +
                ", server='" + server + '\'' +
                ", database='" + database + '\'' +
                ", user='" + user + '\'' +
                ", password='****'" +
                ", autoLockDataPeriod=" + autoLockDataPeriod +
                ", connectionProperties='" + connectionProperties + '\'' +
                ", useContentFilter=" + useContentFilter +
                ", databaseParameters=" + databaseParameters +
                '}';
    }
}
