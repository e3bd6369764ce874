/*
 * An Android screen that lists callers from an SQL Server database, lets the user search and
 * select one, and from there call, view, edit, add or delete contacts. On creation it reads a
 * stored database index, loads that database's connection settings from SharedPreferences into
 * shared fields, and fills the list through getData and filterData. Selecting a row runs the phone
 * and city lookups, which fill the current* fields the buttons act on. The Call button broadcasts
 * the chosen number and brings MainActivity forward. Every query runs synchronously on the calling
 * thread after the StrictMode thread policy is relaxed, and ContactEditDialog reports back through
 * the listener methods at the end.
 */
package de.beltatix.phonerset.SQLServer;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.StrictMode;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import de.beltatix.phonerset.MainActivity;
import de.beltatix.phonerset.PhonerCommands;
import de.beltatix.phonerset.R;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Acts as its own click, search-text and ContactEditDialog listener, so all button, query and
 * dialog callbacks arrive as methods of this one activity and share its fields.
 */
public class PhoneBook extends AppCompatActivity implements View.OnClickListener,
        SearchView.OnQueryTextListener,
        ContactEditDialog.OnContactEditInteractionListener {

    private static final String TAG = "PhoneBookActivity";
    int GS_SCREEN_SIZE;

    SearchView searchView;
    private ListView listView;
    Button btnCallContact, btnAddNewContact, btnDeleteContact, btnEditContact, btnViewContact, btnCloseActivity;

    ContactEditDialog contactEditDialog;
    DeleteContact deleteContact;

    LinearLayout layoutListView, layoutPhonebookDetails;

    /**
     * Last full list loaded by getData; query_searchview_string and sendSavedFirstName fall back
     * to it when there is no search text or no new CallerID, so searches do not change it.
     */
    List<Map<String, String>> data = new ArrayList<Map<String, String>>();
    /**
     * Numbers of the selected caller as (number, type) pairs; each click replaces it with a new
     * list before find_caller_phone_details appends to it, and it is handed on to the number-list
     * and contact dialogs.
     */
    ArrayList<CallerDetails> arrayList_numbers = new ArrayList<CallerDetails>();

    /**
     * Values of the selected row; callerID drives the phone lookup and the delete, and
     * delete_contact resets it to a single space.
     */
    String firstName = " ", lastName = " ", callerID = " ", cityID = " ", callerNoted = " ";

    /**
     * Connection settings are copied here from SharedPreferences by get_shared_server_strings and
     * again by each query helper, so every such call overwrites what the previous one loaded.
     */
    String ConnectionResult = " ", callerCity = "", path = " ", DB = " ", user = " ", password = " ", callerNumberType = "";
    /**
     * Gates every database access; only get_shared_server_strings and filter_caller_number_details
     * load it, so filterData and filter_caller_city use whatever value those last stored.
     */
    boolean isDatabaseActive = false;
    SQLserverConnection connectionClass;
    /**
     * Row index of the last short-clicked contact, used by getData to scroll back after a
     * deletion; long presses do not update it.
     */
    int selectedContactPosition = 0;

    boolean isSuccess = false, contactsFromDb = false;

    /**
     * The current* fields describe the contact the Call, Edit and View buttons act on; numToCall
     * replaces the priority choice while isContactUpdated is true.
     */
    String newContactEntry = "< NEW ENTRY >", numToCall = "", callOutNumber = "", currentLastName = "",
            currentFirstName = "", currentHomeNumber = "", currentMobileNumber = "",
            currentOfficeNumber = "", currentUnknownNumber = "", currentCity = "", currentNumberType = "";

    /**
     * from and to are paired by position: the value under from[i] in each row map is shown in the
     * view with id to[i].
     */
    String[] from = new String[]{"CallerFirstName",
            "CallerLastName", "CallerPhoneNumber", "CallerDetailID", "CallerCity"};

    int[] to = new int[]{R.id.contact_first, R.id.contact_last, R.id.contact_number, R.id.contact_id, R.id.contact_city};
    ContactListAdapter adapter;
    SharedPreferences background_shared_preferences;
    SharedPreferences.Editor background_shared_preferences_editor;
    /**
     * DEFAULT_CONN is the state value that makes accessingSQLServer reload settings; databaseIndex
     * selects which stored database configuration every query uses.
     */
    int DEFAULT_CONN = 1, indexNewlyAddedItem, databaseIndex;
    /**
     * is_contact_saved decides whether back and row selection act at once or first show a
     * confirmation dialog; isContactUpdated switches the Call button to numToCall.
     */
    boolean is_contact_saved = true, is_a_contact_deleted = false, isContactEditDialogVisible, isContactUpdated;

    /**
     * These hold color resource ids, not color values; they are resolved with getColorStateList or
     * ContextCompat.getColor when applied.
     */
    int new_contact, delete_contact, new_contact_text_color, delete_contact_text_color, default_color,
            view_contact, active_audio_status_color = R.color.Pretalk, edit_contact,
            edit_text_color, view_text_color, disable, disable_text_color, disabled_drawable_color;

    String state_background = " ";


    /**
     * Must run after setContentView, since every lookup reads the inflated phonebook layout; it
     * wires all six buttons to onClick and puts them into the no-selection state.
     */
    public void findActiveElements() {
        searchView = findViewById(R.id.searchView);
        listView = findViewById(R.id.table_list_view);
        btnCallContact = findViewById(R.id.btnCallDrawable);
        btnDeleteContact = findViewById(R.id.btn_deleteContact);
        btnAddNewContact = findViewById(R.id.btnNewContact);
        btnEditContact = findViewById(R.id.btnEditContact);
        btnViewContact = findViewById(R.id.btnViewContact);
        btnCloseActivity = findViewById(R.id.btnCloseActivity);
        layoutPhonebookDetails = findViewById(R.id.layoutPhonebookDetails);
        layoutListView = findViewById(R.id.layout_view_container);

        btnCallContact.setOnClickListener(this);
        btnDeleteContact.setOnClickListener(this);
        btnAddNewContact.setOnClickListener(this);
        btnEditContact.setOnClickListener(this);
        btnViewContact.setOnClickListener(this);
        btnCloseActivity.setOnClickListener(this);

        // pan the window so the focused field stays visible above the soft keyboard
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

        // Edit, View, Delete and New start on the same pad color with the default text color; the
        // style helpers later switch between these ids and the disabled ones.
        new_contact = R.color.PadColor;
        delete_contact = R.color.PadColor;
        view_contact = R.color.PadColor;
        edit_contact = R.color.PadColor;

        default_color = R.color.DefaultButtonText;
        new_contact_text_color = R.color.DefaultButtonText;
        delete_contact_text_color = R.color.DefaultButtonText;
        view_text_color = R.color.DefaultButtonText;
        edit_text_color = R.color.DefaultButtonText;
        disable = R.color.DisableColor;
        disabled_drawable_color = R.color.disabled_drawable_bg;
        disable_text_color = R.color.DisableButtonText;

        // setup default layout
        buttons_enable_disable(false, false, true, false);
        // The Call button starts disabled; its enabled tint depends on active_audio_status_color,
        // which is chosen only below, but the disabled branch does not read it.
        enable_disable_call_button(false);

        // Masking keeps only the size class, for example SCREENLAYOUT_SIZE_LARGE, and drops the
        // other screenLayout flags.
        GS_SCREEN_SIZE = getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;

        // Call button color follows the current audio status
        if (PhonerCommands.AUDIO_STATUS == 0) active_audio_status_color = R.color.Hold;
        else if (PhonerCommands.AUDIO_STATUS == 3) active_audio_status_color = R.color.OnAir;
        else if (PhonerCommands.AUDIO_STATUS == 4) active_audio_status_color = R.color.Pretalk;

        setTitle("MAGIC PhonerSet");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is picked from the stored background setting before super.onCreate and
        // setContentView, because a theme set after the layout is inflated would not apply to it;
        // any value other than dark, including the empty default, gives the light theme.
        background_shared_preferences = getSharedPreferences("highBackground", MODE_PRIVATE);
        background_shared_preferences_editor = background_shared_preferences.edit();
        state_background = background_shared_preferences.getString(getResources()
                .getString(R.string.background_color_set), "");
        if (state_background.equals("dark"))
            setTheme(R.style.AppTheme);
        else
            setTheme(R.style.LightAppTheme);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.phonebook_layout);
        // Views must exist before loadDBSettings, since getData sets the list adapter and the
        // search listener on them.
        findActiveElements();
        loadDBSettings();

    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Back is handled on key release; with unsaved changes the exit dialog decides whether to
        // finish, and returning true keeps the default back handling from also closing the
        // activity.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (is_contact_saved) finish();
            else
                autoSaveDialog(false);
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    /**
     * Reads the selected database index, loads and checks that database's connection, then fills
     * the list; delete_contact calls it again to reload after a deletion. With no stored index the
     * value is -1, so settings are looked up under names like DBConf-1 and path-1.
     */
    public void loadDBSettings() {
        // which Server DB to be loaded
        SharedPreferences shared_preferences = getSharedPreferences("selectedStudio", MODE_PRIVATE);
        databaseIndex = shared_preferences.getInt("currentDatabase", -1);
        // Must come before getData, because it is what sets isDatabaseActive and the credentials
        // that filterData relies on.
        accessingSQLServer(DEFAULT_CONN);
        contentFilterCheck();
        getData();
    }

    //check SQL database for Content Filter settings
    public String contentFilterCheck() {
        SharedPreferences shared_preferences = getSharedPreferences(String.format(Locale.ENGLISH,
                "DBConf%d", databaseIndex), MODE_PRIVATE);
        String contentFilterSet = shared_preferences.getString(String.format(Locale.ENGLISH,
                "CF-SET%d", databaseIndex), "No Filter");
        return contentFilterSet;
    }

    /**
     * Returns the first non-zero of the six stored values in order ST-1 to ST-6; for example ST-1
     * = 0, ST-2 = 7 and ST-3 = 5 give 7. If all six are 0 it returns 0, which is then bound as
     * FilterID 0.
     */
    public int filterID() {
        int ID = 0;
        SharedPreferences shared_preferences = getSharedPreferences("ContentFilterID", MODE_PRIVATE);
        int FT_ST_1 = shared_preferences.getInt("ST-1", 0);
        int FT_ST_2 = shared_preferences.getInt("ST-2", 0);
        int FT_ST_3 = shared_preferences.getInt("ST-3", 0);
        int FT_ST_4 = shared_preferences.getInt("ST-4", 0);
        int FT_ST_5 = shared_preferences.getInt("ST-5", 0);
        int FT_ST_6 = shared_preferences.getInt("ST-6", 0);
        if (FT_ST_1 != 0) ID = FT_ST_1;
        else if (FT_ST_2 != 0) ID = FT_ST_2;
        else if (FT_ST_3 != 0) ID = FT_ST_3;
        else if (FT_ST_4 != 0) ID = FT_ST_4;
        else if (FT_ST_5 != 0) ID = FT_ST_5;
        else if (FT_ST_6 != 0) ID = FT_ST_6;
        return ID;
    }

    /**
     * Deletes the selected caller by callerID with the given credentials, then clears the
     * selection and reloads the full list. Because callerID becomes a single space and the buttons
     * drop back to the no-selection state, a contact must be selected again before Edit, View or
     * Delete act on anything.
     */
    public void delete_contact(String serverPath, String DBname, String user, String password) {
        // The instance is kept in a field so delete_check_dialog can read its isSuccess and
        // ConnectionResult after this returns.
        deleteContact = new DeleteContact(serverPath, DBname, user, password);
        deleteContact.deleteContact(callerID);
        callerID = " ";
        contactsFromDb = false; // release permission to change buttons after Contact is deleted
        btns_edit_view_style(disable, disable, disable_text_color, disable_text_color);
        btns_delete_new_style(delete_contact, new_contact, delete_contact_text_color, new_contact_text_color);
        buttons_enable_disable(false,     // set Edit and Delete Contact buttons unclickable
                false,
                true,      // set New button clickable
                false);    // set View button unclickable
        loadDBSettings(); // re-loads SQLserver and reads data from database
    }

    /**
     * Only state 1, which is DEFAULT_CONN, reloads the stored settings; other values reuse the
     * fields as they are. When the database is inactive nothing is tried.
     */
    public void accessingSQLServer(int state) {
        if (state == DEFAULT_CONN) get_shared_server_strings();
        if (isDatabaseActive) {
            // A local connection object is used here, so the connectionClass field keeps the one
            // from the last query.
            SQLserverConnection connectionClass = new SQLserverConnection(path, DB, user, password);
            try (Connection connect = connectionClass.Connect()) {
                // Only tried and closed again; each query opens its own connection.
            } catch (Exception e) {
                // On failure the message is left in ConnectionResult.
                isSuccess = false;
                ConnectionResult = e.getMessage();
            }
        }
    }

    /**
     * Loads up to 250 callers into data, installs a fresh adapter and sets the click, long-click
     * and search listeners. In filter mode 1 the callers with the FilterID from filterID() are
     * read directly; otherwise only callers with at least one phone number appear, one row each
     * through the GROUP BY, sorted by last and first name.
     */
    public void getData() {
        String query;
        // An empty array binds nothing, which suits the unfiltered query that has no placeholders.
        String[] params = new String[0];

        // The mode is read again here, so a changed setting applies on the next reload.
        if(contentFilterCheck().equals("1")) {
            // SQL Server only accepts OFFSET ... FETCH after an ORDER BY, and the ordering also
            // decides which 250 rows are kept: the first ones by last name.
            query = "Select * from TH_Caller WHERE FilterID = ? " +
                    "and CallerID is not null AND LastName is not null AND FirstName is not null " +
                    "ORDER BY LastName ASC OFFSET 0 ROWS FETCH NEXT 250 ROWS ONLY";
            params = new String[]{String.valueOf(filterID())};
        } else
            query = "SELECT C.CallerID, LastName, FirstName, CityID FROM TH_Caller C INNER JOIN " +
                    "(SELECT * from TH_PhoneNumber where TH_PhoneNumber.PhoneNumberID is not null) PH On C.CallerID = PH.CallerID " +
                    "WHERE C.CallerID is not null AND LastName is not null AND FirstName is not null GROUP BY C.CallerID, C.LastName, " +
                    "C.FirstName, C.CityID ORDER BY LastName,FirstName ASC OFFSET 0 ROWS FETCH NEXT 250 ROWS ONLY";

        data = filterData(query, params);

        // A new adapter is built over the reloaded list each time, replacing any search result
        // shown before.
        adapter = new ContactListAdapter(this, data, R.layout.activity_view_contact, from, to);
        listView.setAdapter(adapter);

        listView.invalidateViews();
        listView.setTextFilterEnabled(true);


        // After a deletion the list is rebuilt from the top, so this scrolls back to the
        // previously selected row index, 5 px from the top over 5 ms.
        if (is_a_contact_deleted) listView.smoothScrollToPositionFromTop(selectedContactPosition, 5, 5);
        // on item click the contact is selected and its numbers and city are looked up
        listView.setOnItemClickListener((adapterView, view, i, l) -> {

            // Clear the previous contact's numbers first, also one edited for it.
            // find_caller_phone_details only assigns the types it finds, so a contact without,
            // say, a mobile number would otherwise keep the last contact's one.
            isContactUpdated = false;
            currentNumberType = "";
            currentUnknownNumber = "";
            currentOfficeNumber = "";
            currentMobileNumber = "";
            currentHomeNumber = "";

            // Replaced with a new list, so a list already handed to a dialog is left as it was.
            arrayList_numbers = new ArrayList<>();

            // Each row is one of the HashMaps built by filterData, so the keys read here are the
            // ones filterData puts.
            HashMap<String, String> retreive = (HashMap<String, String>) adapterView.getAdapter().getItem(i);
            firstName = retreive.get("CallerFirstName");
            lastName = retreive.get("CallerLastName");
            callerID = retreive.get("CallerDetailID");
            cityID = retreive.get("CallerCityID");
            selectedContactPosition = i;

            // The phone lookup runs first and may call set_contact; find_caller_city then
            // overwrites currentCity with the city it looks up.
            find_caller_phone_details(callerID);
            find_caller_city(cityID);

            // view is null when sendSavedFirstName clicks a row that is not laid out yet.
            if (view != null) view.findViewById(R.id.numToCall).setVisibility(View.INVISIBLE);
        });

        // long press shows all numbers of the Caller in a dialog
        listView.setOnItemLongClickListener((parent, view, position, id) -> {

            // Same reset and lookup as a short click, except the row position is not stored; the
            // numbers are then shown in NumberListDialog.
            isContactUpdated = false;
            currentNumberType = "";
            currentUnknownNumber = "";
            currentOfficeNumber = "";
            currentMobileNumber = "";
            currentHomeNumber = "";

            arrayList_numbers = new ArrayList<>();

            HashMap<String, String> retreive = (HashMap<String, String>) parent.getAdapter().getItem(position);
            firstName = retreive.get("CallerFirstName");
            lastName = retreive.get("CallerLastName");
            callerID = retreive.get("CallerDetailID");
            cityID = retreive.get("CallerCityID");

            find_caller_phone_details(callerID);
            find_caller_city(cityID);

            // The dialog receives arrayList_numbers after the lookup has filled it, titled as last
            // name, comma, first name.
            NumberListDialog numberListDialog = new NumberListDialog(lastName + ", " + firstName, arrayList_numbers);
            numberListDialog.show(getSupportFragmentManager(), "NumberListDialog");

            // Returning true consumes the long press, so no short click follows it.
            return true;
        });

        addSearchViewListener();
    }

    /**
     * Fetches all numbers of the caller and sorts them into the current* fields by type: 1
     * unknown, 2 mobile, 3 office, 4 or 0 home. Every row is also added to arrayList_numbers. If a
     * type appears twice the later row wins; for example two type 2 rows leave the second number
     * in currentMobileNumber.
     */
    void find_caller_phone_details(String CallerID) {
        String phonenumber = "";
        String phone_num_query = "select * from TH_PhoneNumber where CallerID = ?";

        List<Map<String, String>> find_numbers_data = filter_caller_number_details(phone_num_query, CallerID);
        for (int index = 0; index < find_numbers_data.size(); index++) {
            Map<String, String> retreive = find_numbers_data.get(index);
            phonenumber = retreive.get("CallerPhoneNumber");
            callerNumberType = retreive.get("CallerPhoneNumberType");

            // set number type when assigning Contact
            currentNumberType = callerNumberType;
            arrayList_numbers.add(new CallerDetails(phonenumber, currentNumberType));

            if (phonenumber != null && callerNumberType.equals("1"))
                currentUnknownNumber = phonenumber;
            if (phonenumber != null && callerNumberType.equals("2"))
                currentMobileNumber = phonenumber;
            if (phonenumber != null && callerNumberType.equals("3"))
                currentOfficeNumber = phonenumber;
            if (phonenumber != null && (callerNumberType.equals("4") || callerNumberType.equals("0")))
                currentHomeNumber = phonenumber;
        }

        // set CALL button as enabled if a non zero String number is available
        if (!is_contact_saved) autoSaveDialog(true);
        else {
            // set_contact receives currentHomeNumber as its number, so it stores the home number
            // again and marks the contact as selected.
            set_contact(firstName, currentHomeNumber, lastName, callerCity);
            // The test uses the number of the last row only; with no rows phonenumber stays empty
            // and the Call button is disabled.
            enable_disable_call_button(phonenumber != null && phonenumber.length() > 0);
        }
    }

    // SQL queries for Caller related Numbers - TH_PhoneNumber
    List<Map<String, String>> filter_caller_number_details(String query) {
        // For queries without ? placeholders; it binds an empty parameter list.
        return filter_caller_number_details(query, new String[0]);
    }

    /**
     * Reloads the full connection settings, including isDatabaseActive, before querying, then maps
     * each row to CallerDetailID, CallerPhoneNumber and CallerPhoneNumberType. On any failure the
     * stack trace is printed and the rows read so far are returned, so callers see a shorter or
     * empty list instead of an exception.
     */
    private List<Map<String, String>> filter_caller_number_details(String query, String... params) {
        SharedPreferences shared_preferences = getSharedPreferences(String.format(Locale.ENGLISH,
                "DBConf%d", databaseIndex), MODE_PRIVATE);
        isDatabaseActive = shared_preferences.getBoolean(String.format(Locale.ENGLISH, "DB-ACTIVE%d", databaseIndex),
                false);
        path = shared_preferences.getString(String.format(Locale.ENGLISH,
                "path%d", databaseIndex), "no_path");
        DB = shared_preferences.getString(String.format(Locale.ENGLISH,
                "db%d", databaseIndex), "no_db");
        user = shared_preferences.getString(String.format(Locale.ENGLISH,
                "user%d", databaseIndex), "no_user");
        password = shared_preferences.getString(String.format(Locale.ENGLISH,
                "password%d", databaseIndex), "no_password");

        List<Map<String, String>> contact_details = new ArrayList<Map<String, String>>();

        if (isDatabaseActive) {
            connectionClass = new SQLserverConnection(path, DB, user, password);
            // The JDBC work below runs on the calling thread, which is the UI thread for the list
            // and search callbacks, so the thread policy is relaxed first.
            policy();
            // Closing the connection also closes its statement and result set.
            try (Connection connect = connectionClass.Connect()) {
                PreparedStatement stmt = connect.prepareStatement(query);
                bindParameters(stmt, params);
                ResultSet rs = stmt.executeQuery();
                while (rs.next()) {
                    Map<String, String> datanum = new HashMap<String, String>();
                    datanum.put("CallerDetailID", rs.getString("CallerID"));
                    datanum.put("CallerPhoneNumber", rs.getString("PhoneNumber"));
                    datanum.put("CallerPhoneNumberType", rs.getString("PhoneTypeID"));
                    contact_details.add(datanum);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return contact_details;
    }

    /**
     * JDBC parameters are numbered from 1, so params[0] goes to the first ?; for example {"7",
     * "%ab%"} binds 1 = 7 and 2 = %ab%. All values are bound as strings, FilterID too, and the
     * array length must match the number of placeholders in the query.
     */
    private static void bindParameters(PreparedStatement stmt, String[] params) throws SQLException {
        for (int i = 0; i < params.length; i++) {
            stmt.setString(i + 1, params[i]);
        }
    }

    //allow network communication despite
    //android.os.NetworkOnMainThreadException
    void policy() {
        // setThreadPolicy applies to the current thread only, and the relaxed policy stays in
        // effect there after the query since it is not restored here.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
    }

    // SQL queries for Caller's City
    void find_caller_city(String CityID) {
        String city = "";
        String city_query = "select * from TH_City where CityID = ?";

        List<Map<String, String>> find_city_data = filter_caller_city(city_query, CityID);
        if (find_city_data.size() > 0) {
            Map<String, String> retreive = find_city_data.get(0);
            city = retreive.get("CallerCity");
            String areaCode = retreive.get("CallerAreaCode");
        }
        currentCity = city;
    }

    List<Map<String, String>> filter_caller_city(String query) {
        // For queries without ? placeholders; it binds an empty parameter list.
        return filter_caller_city(query, new String[0]);
    }

    /**
     * Unlike filter_caller_number_details this does not reload isDatabaseActive; it depends on the
     * value left by an earlier call, which in the click listeners is the phone lookup just before.
     */
    private List<Map<String, String>> filter_caller_city(String query, String... params) {
        SharedPreferences shared_preferences = getSharedPreferences(String.format(Locale.ENGLISH,
                "DBConf%d", databaseIndex), MODE_PRIVATE);

        path = shared_preferences.getString(String.format(Locale.ENGLISH,
                "path%d", databaseIndex), "no_path");
        DB = shared_preferences.getString(String.format(Locale.ENGLISH,
                "db%d", databaseIndex), "no_db");
        user = shared_preferences.getString(String.format(Locale.ENGLISH,
                "user%d", databaseIndex), "no_user");
        password = shared_preferences.getString(String.format(Locale.ENGLISH,
                "password%d", databaseIndex), "no_password");

        List<Map<String, String>> contact_details = new ArrayList<Map<String, String>>();

        if (isDatabaseActive) {
            connectionClass = new SQLserverConnection(path, DB, user, password);
            policy();
            // Closing the connection also closes its statement and result set.
            try (Connection connect = connectionClass.Connect()) {
                PreparedStatement stmt = connect.prepareStatement(query);
                bindParameters(stmt, params);
                ResultSet rs = stmt.executeQuery();
                while (rs.next()) {
                    Map<String, String> datanum = new HashMap<String, String>();
                    datanum.put("CallerCity", rs.getString("City"));
                    datanum.put("CallerAreaCode", rs.getString("AreaCodeID"));
                    contact_details.add(datanum);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return contact_details;
    }

    // SQL queries for Caller - Main Data
    List<Map<String, String>> filterData(String query) {
        // For queries without ? placeholders; it binds an empty parameter list.
        return filterData(query, new String[0]);
    }

    /**
     * Shared by the list load, the search and the new-contact lookup. Each row becomes a map with
     * CallerFirstName, CallerLastName, CallerDetailID and CallerCityID, so every query passed in
     * must return FirstName, LastName, CallerID and CityID columns. isDatabaseActive is not
     * reloaded here.
     */
    private List<Map<String, String>> filterData(String query, String... params) {
        SharedPreferences shared_preferences = getSharedPreferences(String.format(Locale.ENGLISH,
                "DBConf%d", databaseIndex), MODE_PRIVATE);
        path = shared_preferences.getString(String.format(Locale.ENGLISH,
                "path%d", databaseIndex), "no_path");
        DB = shared_preferences.getString(String.format(Locale.ENGLISH,
                "db%d", databaseIndex), "no_db");
        user = shared_preferences.getString(String.format(Locale.ENGLISH,
                "user%d", databaseIndex), "no_user");
        password = shared_preferences.getString(String.format(Locale.ENGLISH,
                "password%d", databaseIndex), "no_password");

        List<Map<String, String>> contact_details = new ArrayList<>();

        if (isDatabaseActive) {
            connectionClass = new SQLserverConnection(path, DB, user, password);
            policy();
            // Closing the connection also closes its statement and result set.
            try (Connection connect = connectionClass.Connect()) {
                PreparedStatement stmt = connect.prepareStatement(query);
                bindParameters(stmt, params);
                ResultSet rs = stmt.executeQuery();

                while (rs.next()) {
                    Map<String, String> datanum = new HashMap<>();
                    datanum.put("CallerFirstName", rs.getString("FirstName"));
                    datanum.put("CallerLastName", rs.getString("LastName"));
                    datanum.put("CallerDetailID", rs.getString("CallerID"));
                    datanum.put("CallerCityID", rs.getString("CityID"));
                    contact_details.add(datanum);
                    // indexOf compares maps by content, so this is normally the index of the last
                    // row, for example 3 after four distinct rows; if an earlier row has identical
                    // values, that earlier index is stored instead. With no rows the previous
                    // value remains.
                    indexNewlyAddedItem = contact_details.indexOf(datanum);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return contact_details;
    }

    /**
     * Called at the end of each getData, so the hint, colors and listener are set again on every
     * reload.
     */
    private void addSearchViewListener() {

        searchView.setQueryHint(" Name, City, Number ");

        // the SearchView's inner text field is only reachable through its framework id
        int tv_id = searchView.getContext().getResources()
                .getIdentifier("android:id/search_src_text", null, null);
        TextView textView = searchView.findViewById(tv_id);
        textView.setTextColor(Color.WHITE);
        textView.setHintTextColor(ContextCompat.getColor(getApplicationContext(), R.color.white));
        // Keeps the search field expanded, so it can be typed into without first tapping the icon.
        searchView.setIconifiedByDefault(false);
        searchView.setOnQueryTextListener(this);
        searchView.setSubmitButtonEnabled(true);
    }

    @Override
    public boolean onQueryTextSubmit(String newText) {
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        query_searchview_string(newText);
        return true;
    }

    /**
     * Broadcasts the contact inside the app under the action CONTACT_DETAILS and then brings
     * MainActivity forward. The third argument goes out under the City key, and the callers here
     * pass the last name there.
     */
    public void feedContact(String firstName, String number, String lastName) {
        Intent sendContactIntent = new Intent();
        sendContactIntent.setAction("CONTACT_DETAILS");
        sendContactIntent.putExtra("Name", firstName);
        sendContactIntent.putExtra("Number", number);
        sendContactIntent.putExtra("City", lastName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(sendContactIntent);
        routeToMainActivity();
    }

    /**
     * Marks a contact as selected and enables all four contact buttons with their active colors.
     * The number is stored as currentHomeNumber, so passing another number would replace the home
     * number the Call button prefers.
     */
    public void set_contact(String firstName, String number, String lastName, String city) {
        // tell the Buttons as all Contact return items must be enabled
        contactsFromDb = true;

        // set Caller's details as currently viewed
        // for feed to MainActivity in case Call button pressed
        is_contact_saved = true;

        currentFirstName = firstName;
        currentLastName = lastName;
        currentHomeNumber = number;
        currentCity = city;

        buttons_enable_disable(true, // enable Edit Contact button
                true,   // enable Delete Contact button
                true,    // enable New Contact button
                true);   // View contact button
        // set button style colors
        btns_edit_view_style(edit_contact, view_contact, edit_text_color, view_text_color);
        btns_delete_new_style(delete_contact, new_contact, delete_contact_text_color, new_contact_text_color);
    }

    /**
     * true asks whether to save changes before another contact is selected; false asks before
     * leaving the phone book.
     */
    public void autoSaveDialog(boolean autoSave) {
        if (autoSave) saveChangesDialog().show();
        else
            safe_exit_PhoneBook().show();
    }

    /**
     * CLEAR_TOP with SINGLE_TOP reuses a running MainActivity, finishes the activities above it in
     * the task, and delivers the intent to its onNewIntent instead of creating a new instance.
     */
    void routeToMainActivity() {
        Intent intent = new Intent(getApplicationContext(), MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
    }

    /**
     * All values come from the preferences file DBConf<index>, with keys suffixed by the same
     * index, for example DB-ACTIVE2 and path2 for index 2; missing keys give an inactive database
     * and placeholder strings.
     */
    void get_shared_server_strings() {
        SharedPreferences shared_preferences = getSharedPreferences(String.format(Locale.ENGLISH,
                "DBConf%d", databaseIndex), MODE_PRIVATE);
        isDatabaseActive = shared_preferences.getBoolean(String.format(Locale.ENGLISH, "DB-ACTIVE%d", databaseIndex),
                false);
        path = shared_preferences.getString(String.format(Locale.ENGLISH,
                "path%d", databaseIndex), "no_path");
        DB = shared_preferences.getString(String.format(Locale.ENGLISH,
                "db%d", databaseIndex), "no_db");
        user = shared_preferences.getString(String.format(Locale.ENGLISH,
                "user%d", databaseIndex), "no_user");
        password = shared_preferences.getString(String.format(Locale.ENGLISH,
                "password%d", databaseIndex), "no_password");
    }

    /**
     * Picks the first non-empty of home, mobile, office and unknown; for example an empty home
     * number and mobile 555 return 555. If all are empty it returns an empty string, which the
     * Call button still broadcasts.
     */
    String number_priority_call() {
        String number_to_call = "";
        if (currentHomeNumber.length() > 0) number_to_call = currentHomeNumber;
        else if (currentMobileNumber.length() > 0)
            number_to_call = currentMobileNumber;
        else if (currentOfficeNumber.length() > 0)
            number_to_call = currentOfficeNumber;
        else if (currentUnknownNumber.length() > 0)
            number_to_call = currentUnknownNumber;
        return number_to_call;
    }

    @Override
    public void onClick(View view) {
        // Settings are reloaded before every button action, so the credentials the delete dialog
        // later uses come from the stored configuration.
        get_shared_server_strings();
        switch (view.getId()) {
            case R.id.btnCallDrawable: {
                // priority in the way to choose and feed a number to MainActivity for call:
                // Home number, Mobile, Office, Unknown numbers
                String call_out = "";
                // Once temp_edit_call_number has stored an edited number, it takes precedence over
                // the priority order until another contact is selected.
                if (isContactUpdated) call_out = numToCall;
                else call_out = number_priority_call();

                // feed number to MainActivity for call
                feedContact(currentFirstName, call_out, currentLastName);
                break;
            }
            case R.id.btnNewContact:
                // A new contact starts from blank fields with update false; contactsFromDb is
                // cleared and the contact counts as saved.
                contactsFromDb = false;
                is_contact_saved = true;
                show_contact_dialog("NEW CONTACT", "",
                        "", "", "",
                        "", " ", "", " ", " ",
                        false, currentNumberType, new ArrayList<>());
                break;
            case R.id.btn_deleteContact:
                set_delete_contact();
                break;
            case R.id.btnEditContact:
                // Edit and View open the same dialog with identical data and update true; only the
                // title differs.
                show_contact_dialog("EDIT CONTACT", currentFirstName,
                        currentLastName, currentHomeNumber, currentMobileNumber, currentOfficeNumber, currentUnknownNumber,
                        currentCity, callerID, cityID, true, currentNumberType, arrayList_numbers);
                break;
            case R.id.btnViewContact:
                show_contact_dialog("VIEW CONTACT", currentFirstName,
                        currentLastName, currentHomeNumber, currentMobileNumber, currentOfficeNumber, currentUnknownNumber,
                        currentCity, callerID, cityID, true, currentNumberType, arrayList_numbers);
                break;
            case R.id.btnCloseActivity:
                finish();
                break;
            default:
                break;
        }
    }

    /**
     * A callerNoted value of 1 shows only the noted-caller notice, which offers no delete; any
     * other value, null included, shows the delete confirmation.
     */
    public void set_delete_contact() {
        boolean isPrivateCaller = false;
        if (callerNoted != null && callerNoted.equals("1")) isPrivateCaller = true;
        show_caller_private_check_dialog(isPrivateCaller);
    }

    /**
     * Arguments are color resource ids; background tints and text colors are resolved from them.
     */
    private void btns_edit_view_style(int edit, int view, int edit_text, int view_text) {
        btnEditContact.setBackgroundTintList(getColorStateList(edit));
        btnViewContact.setBackgroundTintList(getColorStateList(view));
        btnEditContact.setTextColor(ContextCompat.getColor(getApplicationContext(), edit_text));
        btnViewContact.setTextColor(ContextCompat.getColor(getApplicationContext(), view_text));
    }

    public void btns_delete_new_style(int delete, int newCon, int delete_text_color, int new_con_text_color) {
        btnDeleteContact.setBackgroundTintList(getColorStateList(delete));
        btnAddNewContact.setBackgroundTintList(getColorStateList(newCon));
        btnDeleteContact.setTextColor(ContextCompat.getColor(getApplicationContext(), delete_text_color));
        btnAddNewContact.setTextColor(ContextCompat.getColor(getApplicationContext(), new_con_text_color));
    }

    /**
     * Sets the enabled state and swaps each icon between its normal and disabled drawable, so icon
     * and state match. The New button only changes its enabled state; its icon is left as it is.
     */
    public void buttons_enable_disable(boolean edit, boolean delete, boolean newCont, boolean view) {

        btnEditContact.setEnabled(edit);
        if (edit) btnEditContact.setCompoundDrawablesRelativeWithIntrinsicBounds(getDrawable(R.drawable.ic_baseline_edit_3370), null, null, null);
        else btnEditContact.setCompoundDrawablesRelativeWithIntrinsicBounds(getDrawable(R.drawable.ic_baseline_edit_disabled), null, null, null);

        btnDeleteContact.setEnabled(delete);
        if (delete) btnDeleteContact.setCompoundDrawablesRelativeWithIntrinsicBounds(getDrawable(R.drawable.ic_baseline_delete_3370), null, null, null);
        else btnDeleteContact.setCompoundDrawablesRelativeWithIntrinsicBounds(getDrawable(R.drawable.ic_baseline_delete_3370_disabled), null, null, null);

        btnViewContact.setEnabled(view);
        if (view) btnViewContact.setCompoundDrawablesRelativeWithIntrinsicBounds(getDrawable(R.drawable.ic_eye_42), null, null, null);
        else btnViewContact.setCompoundDrawablesRelativeWithIntrinsicBounds(getDrawable(R.drawable.ic_eye_disabled_42), null, null, null);

        btnAddNewContact.setEnabled(newCont);
    }

    /**
     * When enabled, the tint follows the audio status color chosen in findActiveElements; that
     * field is set once there, so a later audio status change does not recolor the button.
     */
    public void enable_disable_call_button(boolean set) {
        int active_call_drawable = R.drawable.ic_call_42,
                deactive_call_drawable = R.drawable.ic_call_42_disabled,
                active_text = R.color.DefaultButtonText, deactive = R.color.DisableColor,
                deactive_text = R.color.DisableButtonText;
        if (set) {
            btnCallContact.setBackgroundTintList(getColorStateList(active_audio_status_color));
            btnCallContact.setCompoundDrawablesRelativeWithIntrinsicBounds(getDrawable(active_call_drawable),
                    null, null, null);
            btnCallContact.setTextColor(ContextCompat.getColor(getApplicationContext(), active_text));
            btnCallContact.setEnabled(true);
        } else {
            btnCallContact.setBackgroundTintList(getColorStateList(deactive));
            btnCallContact.setCompoundDrawablesRelativeWithIntrinsicBounds(getDrawable(deactive_call_drawable),
                    null, null, null);
            btnCallContact.setTextColor(ContextCompat.getColor(getApplicationContext(), deactive_text));
            btnCallContact.setEnabled(false);
        }
    }

    /**
     * Both answers mark the contact as saved. No also resets the New and Delete colors to
     * colorPrimary and returns the buttons to the no-selection state; Yes changes nothing else.
     */
    AlertDialog saveChangesDialog() {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        View runningCallWindow = getLayoutInflater().inflate(R.layout.autosave_dialog, null);
        TextView textView = runningCallWindow.findViewById(R.id.restartText);
        textView.setText(getString(R.string.NotificationSave));
        builder.setView(runningCallWindow)
                .setNeutralButton("No", (dialogInterface, i) -> {
                    is_contact_saved = true;
                    // return buttons back to default colors
                    new_contact = R.color.colorPrimary;
                    delete_contact = R.color.colorPrimary;
                    new_contact_text_color = R.color.DefaultButtonText;
                    delete_contact_text_color = R.color.DefaultButtonText;
                    buttons_enable_disable(false, false, true, false);
                    btns_delete_new_style(delete_contact, new_contact, delete_contact_text_color, new_contact_text_color);
                })
                .setPositiveButton("Yes", (dialogInterface, i) ->
                        is_contact_saved = true);

        return builder.create();
    }

    /**
     * No finishes the activity; Yes only closes the dialog and stays in the phone book.
     */
    AlertDialog safe_exit_PhoneBook() {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        View runningCallWindow = getLayoutInflater().inflate(R.layout.autosave_dialog, null);
        TextView textView = runningCallWindow.findViewById(R.id.restartText);
        textView.setText(getString(R.string.saveChanges));
        builder.setView(runningCallWindow)
                .setNeutralButton("No", (dialogInterface, i) ->
                        finish())
                .setPositiveButton("Yes", (dialogInterface, i) -> {
                });
        return builder.create();
    }

    /**
     * The parameter shadows the callerNoted field and carries the private flag already worked out
     * by set_delete_contact.
     */
    public void show_caller_private_check_dialog(boolean callerNoted) {
        // dialog to confirm deletion of Noted caller
        if (callerNoted) noted_caller_check_dialog().show();
            // dialog to confirm deletion of standard type contact
        else
            delete_check_dialog().show();
    }

    /**
     * Yes deletes with the credentials loaded in onClick, shows the result as a toast, closes an
     * open contact dialog and reapplies the current search text; No only resets the flags.
     */
    AlertDialog delete_check_dialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View runningCallWindow = getLayoutInflater().inflate(R.layout.delete_check_layout, null);
        builder.setView(runningCallWindow)
                .setNeutralButton("No", (dialogInterface, i) -> {
                    is_contact_saved = true;
                    is_a_contact_deleted = false;
                })
                .setPositiveButton("Yes", (dialogInterface, i) -> {
                    delete_contact(path, DB, user, password);
                    // The DeleteContact instance's own isSuccess and ConnectionResult decide the
                    // message; on failure its error text is shown.
                    displayToastMessage(deleteContact.isSuccess ? " Contact Removed " : deleteContact.ConnectionResult);

                    // if a contact has been deleted then the ListView must stay fixed
                    // at the position of the deleted contact otherwise
                    // it goes to its start position after the data is reloaded.
                    is_a_contact_deleted = true;
                    is_contact_saved = true;

                    // if Edit Contact dialog is displayed at the time of a Delete
                    // call then dialog must be forcefully closed
                    if (isContactEditDialogVisible) dismissContactDialog();
                    // reload the search with the String from SearchView
                    query_searchview_string(searchview_string());
                });
        return builder.create();
    }

    @Override
    public void dismissContactDialog() {
        contactEditDialog.dismiss();
        isContactEditDialogVisible = false;
    }

    /**
     * Returns the text currently typed, which the delete flow passes to query_searchview_string to
     * rebuild the list.
     */
    String searchview_string() {

        // the SearchView's inner text field is only reachable through its framework id
        int id = searchView.getContext().getResources()
                .getIdentifier("android:id/search_src_text", null, null);
        TextView textView = searchView.findViewById(id);

        String newText = textView.getText().toString();
        return newText;
    }

    /**
     * Non-empty text is wrapped in % wildcards and matched against last name, first name, phone
     * number and city; for example mei becomes %mei%. A % or _ typed by the user still acts as a
     * LIKE wildcard. Empty text restores data and resets the buttons to the no-selection state.
     */
    public void query_searchview_string(String newText) {
        List<Map<String, String>> filtered_details;

        String search_query;
        String[] search_params;
        if (newText.length() > 0) {
            String pattern = "%" + newText + "%";
            if (contentFilterCheck().equals("1")) {
                // The history subquery joins each caller's latest entry; grouping by caller merges
                // the duplicate rows that several numbers produce, and this mode also requires the
                // FilterID.
                search_query = "SELECT C.CallerID, LastName, FirstName, C.CityID FROM TH_Caller C " +
                        "JOIN TH_PhoneNumber PH On C.CallerID = PH.CallerID " +
                        "LEFT JOIN  ( SELECT * FROM TH_History H1 INNER JOIN " +
                        "(SELECT CallerID H2CallerId, max(EntryDateTime) as LatestEntryDate " +
                        "FROM TH_History WHERE EntryDateTime IS NOT NULL GROUP BY CallerID) H2 " +
                        "ON H1.CallerId = H2CallerID AND H1.EntryDateTime = H2.LatestEntryDate) H on " +
                        "H.CallerID = C.CallerID LEFT JOIN TH_City TC on C.CityID = TC.CityID " +
                        "WHERE FilterID = ? AND (LastName LIKE ? " +
                        "OR PhoneNumber LIKE ? " +
                        "OR FirstName LIKE ? " +
                        "OR City LIKE ?) GROUP BY " +
                        "C.CallerID, C.LastName, C.FirstName, C.CityID ORDER BY LastName ASC " +
                        "OFFSET 0 ROWS FETCH NEXT 250 ROWS ONLY";
                // Order matches the placeholders: FilterID first, then the pattern for LastName,
                // PhoneNumber, FirstName and City.
                search_params = new String[]{String.valueOf(filterID()), pattern, pattern, pattern, pattern};
            } else {
                // Without a filter the OR conditions stand alone, so all callers are searched.
                search_query = "SELECT C.CallerID, LastName, FirstName, C.CityID FROM TH_Caller C " +
                        "JOIN TH_PhoneNumber PH On C.CallerID = PH.CallerID LEFT JOIN " +
                        " ( SELECT * FROM TH_History H1 INNER JOIN (SELECT CallerID H2CallerId, " +
                        "max(EntryDateTime) as LatestEntryDate FROM TH_History WHERE EntryDateTime IS " +
                        "NOT NULL GROUP BY CallerID) H2 ON H1.CallerId = H2CallerID AND " +
                        "H1.EntryDateTime = H2.LatestEntryDate) H on H.CallerID = C.CallerID " +
                        "LEFT JOIN TH_City TC on C.CityID = TC.CityID WHERE LastName " +
                        "LIKE ? " + "OR PhoneNumber LIKE ? " +
                        "OR FirstName LIKE ? " +
                        "OR City LIKE ? " +
                        "GROUP BY C.CallerID, C.LastName, C.FirstName, C.CityID " +
                        "ORDER BY LastName ASC OFFSET 0 ROWS FETCH NEXT 250 ROWS ONLY";
                search_params = new String[]{pattern, pattern, pattern, pattern};
            }
            filtered_details = filterData(search_query, search_params);
            adapter = new ContactListAdapter(this, filtered_details, R.layout.activity_view_contact, from, to);

        } else {
            adapter = new ContactListAdapter(this, data, R.layout.activity_view_contact, from, to);
            buttons_enable_disable(false, false, true, false);
            enable_disable_call_button(false);
        }
        listView.setAdapter(adapter);
        listView.invalidateViews();
    }


    /**
     * Only informs; Close marks the contact saved and nothing is deleted.
     */
    AlertDialog noted_caller_check_dialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View runningCallWindow = getLayoutInflater().inflate(R.layout.noted_caller_layout, null);
        builder.setView(runningCallWindow)
                .setPositiveButton("Close", (dialogInterface, i) -> {
                    is_contact_saved = true;
                });
        return builder.create();
    }

    /**
     * Creates a new dialog on each call and records it as visible, so dismissContactDialog and the
     * delete flow act on the latest one.
     */
    public void show_contact_dialog(String title, String first, String last, String home_num,
                                    String mobile_num, String office_num, String unknown_num, String city,
                                    String caller_id, String city_id, boolean update, String phone_type,
                                    ArrayList<CallerDetails> numArray) {
        contactEditDialog = new ContactEditDialog(title,
                first,
                last,
                home_num,
                mobile_num,
                office_num,
                unknown_num,
                city,
                caller_id,
                city_id,
                update,
                phone_type,
                numArray);
        contactEditDialog.show(getSupportFragmentManager(), "contact edit");
        isContactEditDialogVisible = true;
    }

    @Override
    public void sendContactDeleteCall() {
        set_delete_contact();
    }

    /**
     * After the dialog saves a contact, narrows the list to the CallerID kept in
     * PhonerCommands.universal_caller_id_check and clicks its row, which runs the normal selection
     * lookup.
     */
    @Override
    public void sendSavedFirstName(String name) {

        // the SearchView's inner text field is only reachable through its framework id
        int id = searchView.getContext().getResources()
                .getIdentifier("android:id/search_src_text", null, null);
        TextView textView = searchView.findViewById(id);
        // Shows a marker text in the search field while the list below is narrowed to the new
        // contact.
        textView.setText(newContactEntry);

        List<Map<String, String>> filtered_details;
        String caller_id = PhonerCommands.universal_caller_id_check;

        // an empty CallerID means the newly created contact was not inserted
        if (caller_id.length() > 0) {
            String filter_query;
            String[] filter_params;
            // LIKE with %id% also matches longer ids that contain it; for example 12 matches 112
            // and 120.
            String caller_pattern = "%" + caller_id + "%";
            if (contentFilterCheck().equals("1")) {
                filter_query = "SELECT * FROM TH_Caller C FULL JOIN TH_PhoneNumber PH On C.CallerID = PH.CallerID " +
                        "LEFT JOIN TH_History H on PH.CallerID = H.CallerID " +
                        "LEFT JOIN TH_City TC on C.CityID = TC.CityID " +
                        "WHERE FilterID = ?" +
                        " AND C.CallerID LIKE ?" +
                        " ORDER BY LastName ASC OFFSET 0 ROWS FETCH NEXT 250 ROWS ONLY";
                // FilterID is bound first, then the CallerID pattern, in placeholder order.
                filter_params = new String[]{String.valueOf(filterID()), caller_pattern};
            } else {
                filter_query = "SELECT * FROM TH_Caller C FULL JOIN TH_PhoneNumber PH On C.CallerID = PH.CallerID " +
                        "LEFT JOIN TH_History H on PH.CallerID = H.CallerID " +
                        "LEFT JOIN TH_City TC on C.CityID = TC.CityID " +
                        "WHERE C.CallerID LIKE ?" +
                        " ORDER BY LastName ASC OFFSET 0 ROWS FETCH NEXT 250 ROWS ONLY";
                filter_params = new String[]{caller_pattern};
            }

            // filter the list down to the newly saved contact via CallerID
            filtered_details = filterData(filter_query, filter_params);
            adapter = new ContactListAdapter(this, filtered_details, R.layout.activity_view_contact, from, to);

        } else adapter = new ContactListAdapter(this, data, R.layout.activity_view_contact, from, to);

        listView.setAdapter(adapter);

        // indexNewlyAddedItem comes from the last filterData call, that is the last row of the
        // filtered result. In the else branch, or with no rows, it is whatever the previous query
        // left, so it is only clicked if the list has that row.
        if (indexNewlyAddedItem < adapter.getCount()) listView.performItemClick(
                listView.getChildAt(indexNewlyAddedItem),
                indexNewlyAddedItem, listView.getAdapter().getItemId(indexNewlyAddedItem)
        );

        listView.invalidateViews();
    }


    @Override
    public void callOutMessage(String first_name, String number, String last_name) {
        // Stores the number and sends it to MainActivity at once, without the Call button's
        // priority choice.
        callOutNumber = number;
        feedContact(first_name, number, last_name);
    }


    // stores a number edited in the contact dialog to be used by the Call button
    @Override
    public void temp_edit_call_number(String first_name, String number, String last_name) {
        // The Call button uses this number instead of the priority order until another contact
        // is selected.
        isContactUpdated = true;
        numToCall = number;
    }

    /**
     * SRC_IN keeps the shape of the toast's background and fills it with the given color.
     */
    private void displayToastMessage(String message) {
        int LightGrey = 858383;
        Toast toast = Toast.makeText(this, message, Toast.LENGTH_SHORT);
        View view = toast.getView();
        view.getBackground().setColorFilter(LightGrey, PorterDuff.Mode.SRC_IN);
        toast.show();
    }

    AlertDialog contact_edit_dialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View runningCallWindow = getLayoutInflater().inflate(R.layout.contact_edit_dialog, null);
        Button okButton = runningCallWindow.findViewById(R.id.contactDialogClose);

        // The close button of this layout only writes a debug log line.
        okButton.setOnClickListener(v -> Log.d(TAG, "onClick: contact_dialog"));

        return builder.create();
    }

    public void adjustDrawables(int color, int drawable) {
        Drawable unwrappedDrawable = AppCompatResources.getDrawable(this,
                drawable);
        Drawable wrappedDrawable = DrawableCompat.wrap(unwrappedDrawable);
        DrawableCompat.setTint(wrappedDrawable, color);
    }
}
