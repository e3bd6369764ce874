package de.beltatix.phonerset.SQLServer;

import java.sql.Connection;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DeleteContact {

    private static final String TAG = "DeleteContact";

    String serverIp;
    String database;
    String username;
    String password;

    String ConnectionResult="";
    Boolean isSuccess=false;

    public DeleteContact(String server_ip, String _database, String user_name, String _password) {
        this.serverIp = server_ip;
        this.database = _database;
        this.username = user_name;
        this.password = _password;
    }

    /**
     * Removes the caller and the rows with the same CallerID in three other tables. The result
     * list is always empty; isSuccess is set once the batch has run, and a failure's message is
     * kept in ConnectionResult.
     */
    public List<Map<String, String>> deleteContact(final Integer caller_id) {
        List<Map<String, String>> data = new ArrayList<Map<String, String>>();

        SQLserverConnection connectionClass = new SQLserverConnection(serverIp, database, username, password);
        try (Connection connect = connectionClass.Connect()) { // Connect to database

            // With no connection nothing is deleted and only the message is recorded.
            if (connect == null) {
                ConnectionResult = "Check Your Internet Access!";
            } else {

                // Create a statement object.
                Statement stmt = connect.createStatement();

                // Create and execute an SQL delete statement.
                String query_phoneNumber = "DELETE FROM TH_PhoneNumber WHERE CallerID = '" + caller_id + "' ";
                String query_history = "DELETE FROM TH_History WHERE CallerID = '" + caller_id + "' ";
                String query_call_history = "DELETE FROM TH_CallHistory WHERE CallerID = '" + caller_id + "' ";
                String query_caller = "DELETE FROM TH_Caller WHERE CallerID = '" + caller_id + "' ";

                // TH_Caller is queued last, after the tables keyed by the same CallerID. Keep that
                // order if those tables reference it.
                stmt.addBatch(query_phoneNumber);
                stmt.addBatch(query_history);
                stmt.addBatch(query_call_history);
                stmt.addBatch(query_caller);

                // All four statements go to the server as one batch.
                stmt.executeBatch();
                isSuccess = true;
            }
        }
        catch (Exception e)
        {
            isSuccess = false;
            ConnectionResult = e.getMessage();
        }
        return data;
    }
}
