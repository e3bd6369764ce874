/*
 * Writes contact records to a database over java.sql. It either adds a new caller with a city, a
 * phone number and default history rows, or changes an existing caller's name, city and first
 * listed number. Each method that uses the database opens its own connection from the stored
 * server, database and credentials, and closes it when done, so the steps of one operation can run
 * on separate connections. Failures in the add and update paths are reported only through
 * isSuccess and ConnectionResult, while update_number_type and delete_existing_number throw. A new
 * caller's generated ID is also written to a static field of PhonerCommands.
 */
package de.beltatix.phonerset.SQLServer;

import android.os.StrictMode;

import de.beltatix.phonerset.PhonerCommands;
import de.beltatix.phonerset.data.models.PhoneNumber;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

/**
 * Only the four connection settings and the last outcome are kept between calls; no connection is
 * held.
 */
public class AddContact {

    String ip; //server
    String db; //database
    String un; //username
    String password; //password
    /**
     * Holds the message of the last exception caught by the contact insert, the city lookup or the
     * contact update.
     */
    String ConnectionResult = "";

    /**
     * Set to true only at the start of add_new_contact. The other methods only ever set it to
     * false, so after a successful update it still shows the earlier outcome.
     */
    Boolean isSuccess=false;

    private static final String TAG = "AddContact";

    public AddContact(String server_ip,String  _database, String user_name,String  _password){
        this.ip = server_ip;
        this.db = _database;
        this.un = user_name;
        this.password =_password;
    }


    public void add_update_contact_db(String first_name, String last_name, String phone_number, String number_type, String city, Integer callerID, String cityID,
                                      boolean add_new_contact, String date_time, ArrayList<PhoneNumber> numList){

        // When adding, callerID, cityID and numList are ignored. When updating, the city name is
        // written to the row named by cityID rather than looked up.
        if(!add_new_contact){
            update_existing_contact(first_name,last_name,phone_number,number_type,city,callerID,cityID,date_time,numList);

        }else{
            add_new_contact(first_name,last_name,phone_number,number_type,city,date_time);
        }

    }

    /**
     * Inserts the caller, a phone number and default TH_History and TH_CallHistory rows. isSuccess
     * stays true only if the city lookup and every insert succeed; an exception sets it to false
     * and leaves its message in ConnectionResult.
     */
    public void add_new_contact(String first_name, String last_name, String phone_number, String number_type, String city, String date_time){

        isSuccess = true;
        SQLserverConnection connectionClass = new SQLserverConnection(ip, db, un, password);
        // try-with-resources closes the connection even when a step throws.
        try (Connection connect = connectionClass.Connect()) {  // Connect to database

                //1. user information into the TH_Caller
                long cityID = search_preexisting_city(city);
                // The city lookup above runs on its own connection. If it fails it returns 0, and
                // this insert still stores 0 as CityID.
                String queryName = "INSERT INTO TH_Caller(FirstName, LastName, CityID, LastChange) VALUES (?, ?, ?, ?)";
                java.sql.Statement statement = connect.createStatement();

                // Generated keys are requested so the new CallerID can be read back below.
                PreparedStatement preparedStatement = connect.prepareStatement(queryName, statement.RETURN_GENERATED_KEYS);
                preparedStatement.setString(1, first_name);
                preparedStatement.setString(2, last_name);
                preparedStatement.setString(3, String.valueOf(cityID));
                preparedStatement.setString(4, date_time);

                int affectedRows = preparedStatement.executeUpdate();

                // Jumps to the catch below, which records the message and clears isSuccess.
                if (affectedRows == 0) {
                    throw new SQLException("Creating user failed, no rows affected.");
                }

                try (ResultSet generatedKeys = preparedStatement.getGeneratedKeys()) {
                    if (generatedKeys.next()) {
                        //retrieve the resulting callerID
                        long callerID = generatedKeys.getLong(1);

                        // Published before the phone insert, so it holds the new ID even if a
                        // later step fails.
                        store_recent_added_callerID(String.valueOf(callerID));

                        //2. phone number into the TH_PhoneNumber
                        String queryID = "INSERT INTO TH_PhoneNumber(CallerID, PhoneNumber, PhoneTypeID) VALUES (?, ?, ?)";
                        PreparedStatement phoneStatement = connect.prepareStatement(queryID);
                        phoneStatement.setString(1, String.valueOf(callerID));
                        // An empty number is stored as "***". A null number throws a
                        // NullPointerException, which the catch below records.
                        phoneStatement.setString(2, no_empty_number(phone_number));
                        phoneStatement.setString(3, number_type);

                        phoneStatement.execute();

                        //3. default in TH_History
                        String queryHistory = "INSERT INTO TH_History(CallerID) VALUES ('" + callerID + "')";
                        statement.execute(queryHistory);

                        //4. default in TH_CallHistory
                        String queryCallHistory = "INSERT INTO TH_CallHistory(CallerID) VALUES ('" + callerID + "')";
                        statement.execute(queryCallHistory);

                    } else {
                        throw new SQLException("Creating user failed, no ID obtained.");
                    }
                }

        } catch (Exception e)
        {
            // Any exception, runtime ones included, skips all remaining steps and lands here.
            isSuccess = false;
            ConnectionResult = e.getMessage();
        }

    }

    /**
     * Returns the ID of the first TH_City row whose City equals the name, and inserts a row when
     * none matches. Any failure returns 0 and is recorded as in the add path. Example: an absent
     * "Kiel" is inserted and its generated key, say 7, is returned; a second call then finds the
     * row and returns 7.
     */
    public long search_preexisting_city(String city){

        String existing_city_ID = "";
        long cityID = 0 ;
        SQLserverConnection connectionClass = new SQLserverConnection(ip, db, un, password);
        try (Connection connect = connectionClass.Connect()) {  // Connect to database

            java.sql.Statement stmt = connect.createStatement();

            String search_city = "SELECT * FROM TH_City WHERE City = ?";
            PreparedStatement searchStatement = connect.prepareStatement(search_city);
            searchStatement.setString(1, city);

            ResultSet rsCityResult = searchStatement.executeQuery();




            // If the name occurs more than once, only the first row is used.
            if(rsCityResult.next()){
                existing_city_ID = rsCityResult.getString("CityID");
            }


            // Still empty means no row matched. A null CityID in a found row throws here, and the
            // method returns 0.
            if(existing_city_ID.length() == 0){
                String queryCity = "INSERT INTO TH_City (City) VALUES (?)";
                PreparedStatement preparedStatement = connect.prepareStatement(queryCity, stmt.RETURN_GENERATED_KEYS);
                preparedStatement.setString(1, city);
                int affectedRows = preparedStatement.executeUpdate();

                if (affectedRows == 0) {
                    throw new SQLException("Creating user failed, no rows affected.");
                }

                try (ResultSet generatedKeys = preparedStatement.getGeneratedKeys()) {
                    if (generatedKeys.next()) {
                        //retrieve the resulting city ID
                        cityID = generatedKeys.getLong(1);

                    } else {
                        throw new SQLException("Creating user failed, no ID obtained.");
                    }

                }
            }else{
                // A non-numeric CityID throws NumberFormatException, and the method returns 0.
                cityID = Long.parseLong(existing_city_ID);
            }


        } catch (Exception e)
        {
            isSuccess = false;
            ConnectionResult = e.getMessage();
        }
        return cityID;
    }



    /**
     * The field is static, so the value is shared across the process and each call overwrites the
     * previous one.
     */
    public void store_recent_added_callerID(String callerid){

        // store the most recently added callerID globally
        PhonerCommands.universal_caller_id_check = callerid;
    }


    /**
     * Only the empty string is replaced. Whitespace such as " " is kept, and null throws a
     * NullPointerException.
     */
    String no_empty_number(String number){
        if(number.length() == 0){
            number = "***";
        }
        return number;
    }


    //EXISTING CONTACT UPDATE
    public void update_existing_contact(String first_name, String last_name, String phone_number, String number_type, String city,
                                        Integer callerID, String cityID, String date_time, ArrayList<PhoneNumber> numList){

        SQLserverConnection connectionClass = new SQLserverConnection(ip, db, un, password);
        try (Connection connect = connectionClass.Connect()) {  // Connect to database


            //1. update information in the TH_Caller
            String update_query_caller = "UPDATE TH_Caller SET FirstName = ?, LastName = ? WHERE CallerID = ?";
            // Both statements are bound to this connection; update_number_type below opens and
            // closes its own.
            PreparedStatement callerStatement = connect.prepareStatement(update_query_caller);
            callerStatement.setString(1, first_name);
            callerStatement.setString(2, last_name);
            callerStatement.setString(3, String.valueOf(callerID));

            PreparedStatement cityStatement = connect.prepareStatement("UPDATE TH_City SET City = ? WHERE CityID = ?");
            cityStatement.setString(1, city);
            // cityID is bound as given, so the city row is renamed in place for every caller whose
            // CityID points to it.
            cityStatement.setString(2, cityID);

            // Runs first, on its own connection. If it throws, for example
            // IndexOutOfBoundsException on an empty numList, the name and city updates below never
            // execute.
            update_number_type(callerID,date_time,numList);

            callerStatement.executeUpdate();
            cityStatement.executeUpdate();

        } catch (Exception e)
        {
            isSuccess = false;
            ConnectionResult = e.getMessage();
        }

    }

    //Add the first phone number of the list and update the caller's last change
    public void update_number_type(Integer callerID,  String date_time, ArrayList<PhoneNumber> numList) throws SQLException {

        // A failure, also of the connect, reaches the caller as an exception.
        SQLserverConnection connectionClass = new SQLserverConnection(ip, db, un, password);
        try (Connection connect = connectionClass.Connect()) {  // Connect to database
            //2. insert information in the TH_PhoneNumber
            String update_query_phonenumber = "INSERT INTO TH_PhoneNumber(CallerID, PhoneNumber, PhoneTypeID) VALUES (?, ?, ?)";
            PreparedStatement phoneStatement = connect.prepareStatement(update_query_phonenumber);
            phoneStatement.setString(1, String.valueOf(callerID));
            // Only numList.get(0) is written. Its PhoneTypeID is the type's numVal.
            phoneStatement.setString(2, no_empty_number(numList.get(0).getNumber()));
            phoneStatement.setString(3, String.valueOf(numList.get(0).getType().numVal));


            String update_time = "UPDATE TH_Caller SET LastChange = ? WHERE CallerID = ?";
            PreparedStatement timeStatement = connect.prepareStatement(update_time);
            timeStatement.setString(1, date_time);
            timeStatement.setString(2, String.valueOf(callerID));

            // LastChange is updated before the number is inserted, so a failing insert comes after
            // this update has already executed.
            timeStatement.executeUpdate();
            phoneStatement.executeUpdate();


        }

    }


    /**
     * Deletes every TH_PhoneNumber row matching all three values; no match is not an error. A
     * RuntimeException is wrapped as an SQLException, and SQLExceptions pass through unchanged.
     */
    public void delete_existing_number(Integer callerID, String number, String type) throws SQLException {

        SQLserverConnection connectionClass = new SQLserverConnection(ip, db, un, password);
        try (Connection connect = connectionClass.Connect()) {  // Connect to database

            java.sql.Statement stmt = connect.createStatement();


            String find_the_caller = "SELECT * FROM TH_PhoneNumber WHERE CallerID = '" + callerID + "'";


            String delete_query_phonenumber = "DELETE from TH_PhoneNumber WHERE CallerID = ? and PhoneNumber = ? and PhoneTypeID = ?";
            PreparedStatement deleteStatement = connect.prepareStatement(delete_query_phonenumber);
            deleteStatement.setString(1, String.valueOf(callerID));
            deleteStatement.setString(2, number);
            deleteStatement.setString(3, type);

            stmt.execute(find_the_caller);

            //DELETE EXISTING NUMBER
            deleteStatement.executeUpdate();


        } catch (RuntimeException e)
        {
            // reaches the caller as the declared SQLException, like a failed statement
            throw new SQLException(e);
        }

    }

    /**
     * Builds an UPDATE statement without running it. Single quotes are doubled, so "L'Aquila"
     * becomes 'L''Aquila', and a null argument appears as the text 'null'.
     */
    public String update_city(String city, String cityID){

        return "UPDATE TH_City SET City = '" + quoteLiteral(city) + "' WHERE CityID = '" + quoteLiteral(cityID) + "'";
    }

    private static String quoteLiteral(String value) {
        return value == null ? null : value.replace("'", "''");
    }


    /**
     * Replaces the calling thread's StrictMode policy with one that permits everything, including
     * network access on the main thread.
     */
    void policy(){
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
    }
}
