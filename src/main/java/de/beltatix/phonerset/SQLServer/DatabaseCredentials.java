/*
 * Groups the server, database, user and password for one database login into a single Serializable
 * object, so the four values travel together.
 */
package de.beltatix.phonerset.SQLServer;

import java.io.Serializable;

public class DatabaseCredentials implements Serializable {
    public String sql_server;
    public String sql_database;
    public String sql_user;
    public String password;
    public DatabaseCredentials(String sql_server, String sql_database, String sql_user, String password) {
        this.sql_server = sql_server;
        this.sql_database = sql_database;
        this.sql_user = sql_user;
        this.password = password;
    }
}
