/*
 * Shows the phone book from a bound SQL service as a searchable list and returns the contact and
 * number the user picks to the calling activity. Binding in onStart triggers onServiceConnected,
 * which creates the mapper and runs the first load; each load converts result rows to ContactRow,
 * then Contact, then adapter maps. Every text change in the search view runs a fresh load with
 * that text. Tapping a row opens a detail screen, and an OK result from it is passed back through
 * setResult before the activity finishes. Long-pressing a row shows a dialog with that contact's
 * phone numbers.
 */
package de.beltatix.phonerset.SQLServer;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ListView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import de.beltatix.phonerset.PhonerCommands;
import de.beltatix.phonerset.R;
import de.beltatix.phonerset.data.database.ContactRow;
import de.beltatix.phonerset.data.database.ContactRowFactory;
import de.beltatix.phonerset.data.mapper.ContactMapper;
import de.beltatix.phonerset.data.models.Contact;
import de.beltatix.phonerset.data.models.PhoneNumber;
import de.beltatix.phonerset.data.queries.ContactQueries;
import de.beltatix.phonerset.service.QueryResult;
import de.beltatix.phonerset.service.SqlQueryCallback;
import de.beltatix.phonerset.service.SqlService;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class PhoneBookActivity extends AppCompatActivity implements View.OnClickListener, SearchView.OnQueryTextListener {

    private static final String TAG = "PhoneBookActivity";

    SearchView searchView;
    private ListView listView;
    ContactListAdapter adapter;
    List<Map<String, String>> data = new ArrayList<>();
    ArrayList<PhoneNumber> arrayList_numbers = new ArrayList<>();

    String firstName = " ";
    String lastName = " ";
    int selectedContactPosition = 0;
    String currentHomeNumber = "", currentMobileNumber = "", currentOfficeNumber = "", currentUnknownNumber = "", currentNumberType = "";
    ImageButton btnAddNewContact;

    /**
     * Paired by index with the view ids in to, so "FirstName" fills R.id.contact_first and "City"
     * fills R.id.contact_city; both arrays must keep the same length and order.
     */
    String[] from = {"FirstName", "LastName", "CallerPhoneNumber", "CallerID", "City"};
    int[] to = {R.id.contact_first, R.id.contact_last, R.id.contact_number, R.id.contact_id, R.id.contact_city};
    int new_contact, delete_contact, view_contact, edit_contact;
    int new_contact_text_color, delete_contact_text_color, view_text_color, edit_text_color;
    int default_color;

    int disable, disabled_drawable_color, disable_text_color, active_audio_status_color;
    /**
     * When true, a successful load scrolls back to selectedContactPosition.
     */
    boolean is_a_contact_deleted = false;

    // Register ActivityResultLauncher for viewing contact details
    private ActivityResultLauncher<Intent> detailLauncher = registerForActivityResult(
        new ActivityResultContracts.StartActivityForResult(),
        result -> {
            // Runs when ContactDetailActivity returns; only an OK result carrying data is
            // forwarded, and anything else leaves the phone book open.
            if (result.getResultCode() == RESULT_OK) {
                Intent data = result.getData();
                if (data != null) {
                    Contact contact = data.getParcelableExtra("contact");
                    String phoneNumber = data.getStringExtra("phoneNumber");

                    handleSelectedPhoneNumber(contact, phoneNumber);
                }
            }
        });

    // Register ActivityResultLauncher for editing contact
    private ActivityResultLauncher<Intent> editLauncher = registerForActivityResult(
        new ActivityResultContracts.StartActivityForResult(),
        result -> {
            // An OK result from the editor is only logged here.
            if (result.getResultCode() == RESULT_OK) {
                Intent data = result.getData();
                if (data != null) {
                    Contact contact = data.getParcelableExtra("contact");

                    Log.d(TAG, String.format("Returned from editor: %s", contact.getFullName()));
                }
            }
        });

    private ContactMapper contactMapper;
    private SqlService sqlService;
    private boolean bound = false;
    Contact selectedContact;

    public PhoneBookActivity() {
        // Default colour, which findActiveElements may replace depending on the audio status.
        this.active_audio_status_color = R.color.Pretalk;
    }

    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The cast holds only for the in-process binder that SqlService returns.
            SqlService.LocalBinder binder = (SqlService.LocalBinder) service;
            sqlService = binder.getService();
            bound = true;

            // Now that the service is bound, we can execute queries
            contactMapper = new ContactMapper();
            // Runs on every connection, and onStart binds each time the activity starts, so the
            // list is reloaded whenever the activity comes back to the foreground.
            loadContacts();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Clearing both makes loadContacts and query_searchview_string skip their queries
            // until the service connects again.
            bound = false;
            sqlService = null;
        }
    };

    public void findActiveElements() {
        searchView = findViewById(R.id.searchView);
        listView = findViewById(R.id.table_list_view);
        btnAddNewContact = findViewById(R.id.btnNewContact);
        ImageButton btnClose = findViewById(R.id.btnClose);
        btnClose.setOnClickListener(this);
        btnAddNewContact.setOnClickListener(this);
        // Pan mode keeps the search field visible above the soft keyboard without resizing the
        // list.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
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
        disable_text_color = R.color.DisabledButtonText;
        // Status 0 gives Hold, 3 gives OnAir and 4 gives Pretalk; any other value keeps the colour
        // already set.
        if (PhonerCommands.AUDIO_STATUS == 0)
            this.active_audio_status_color = R.color.Hold;
        else if (PhonerCommands.AUDIO_STATUS == 3)
            this.active_audio_status_color = R.color.OnAir;
        else if (PhonerCommands.AUDIO_STATUS == 4)
            this.active_audio_status_color = R.color.Pretalk;
        this.setTitle("MAGIC PhonerSet");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Stays empty if reading the preference throws, which selects the light theme below.
        String stateBackground = "";
        try {
            SharedPreferences pref = this.getSharedPreferences("highBackground", MODE_PRIVATE);
            stateBackground = pref.getString(getResources().getString(R.string.background_color_set), "");
        } catch (Exception e) {
            Log.d(TAG, String.format("onCreate: Could not set AppTheme: %s", e));
        }
        if (stateBackground.equals("dark")) {
            // The theme is set before super.onCreate and setContentView so that the inflated views
            // pick it up.
            setTheme(R.style.AppTheme);
        } else {
            setTheme(R.style.LightAppTheme);
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.phonebook_layout);
        findActiveElements();

        // The plate id is looked up by name in the platform package; if the lookup yields no view,
        // the default background stays.
        View searchPlate = searchView.findViewById(getResources().getIdentifier("search_plate", "id", "android"));
        if (searchPlate!=null) {
            searchPlate.setBackgroundColor(ContextCompat.getColor(this, R.color.listview_choices_light));
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStart() {
        super.onStart();
        Intent intent = new Intent(this, SqlService.class);
        // bound becomes true only once onServiceConnected runs, not when this call returns.
        bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Guarding on bound avoids unbinding a connection that never completed.
        if (bound) {
            unbindService(serviceConnection);
            bound = false;
        }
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
        // Back is handled on key release and closes the activity without setting a result.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            this.finish();
            return (true);
        }
        return super.onKeyUp(keyCode, event);
    }

    public boolean hasContentFilter() {
        Log.w(TAG, String.format("hasContentFilter: Evaluation of ContentFilter not implemented yet."));

        // Always false, so loadContacts passes a null filter id and query_searchview_string omits
        // the FilterID condition.
        return false;
    }

    public Integer filterID() {
        Integer ID = null;
        SharedPreferences sharedPreferences = this.getSharedPreferences("ContentFilterID", MODE_PRIVATE);
        // A missing key reads as 0, which counts as unset.
        int ID_studio0 = sharedPreferences.getInt("studio0", 0);
        int ID_studio1 = sharedPreferences.getInt("studio1", 0);
        int ID_studio2 = sharedPreferences.getInt("studio2", 0);
        int ID_studio3 = sharedPreferences.getInt("studio3", 0);
        int ID_studio4 = sharedPreferences.getInt("studio4", 0);
        int ID_studio5 = sharedPreferences.getInt("studio5", 0);

        // Returns the first non-zero id in order studio0 to studio5, e.g. studio0=0, studio1=7,
        // studio2=3 yields 7; null if all six are 0.
        if (ID_studio0 != 0) {
            ID = ID_studio0;
        } else if (ID_studio1 != 0) {
            ID = ID_studio1;
        } else if (ID_studio2 != 0) {
            ID = ID_studio2;
        } else if (ID_studio3 != 0) {
            ID = ID_studio3;
        } else if (ID_studio4 != 0) {
            ID = ID_studio4;
        } else if (ID_studio5 != 0) {
            ID = ID_studio5;
        }
        return ID;
    }

    public void loadContacts() {
        loadContacts(null);
    }

    // An empty or null search text lists the whole phone book.
    public void loadContacts(String searchQuery) {
        String query;
        // With no connected service the call returns without querying or changing the list.
        if (bound && sqlService != null) {
            query = ContactQueries.getContacts(hasContentFilter() ? filterID() : null, searchQuery);
            sqlService.executeQuery(query, new SqlQueryCallback() {
                @Override
                public void onSuccess(QueryResult result) {
                    // Map rows to ContactRow
                    List<ContactRow> contactRows = new ArrayList<>();
                    // Each row is converted on its own, so the contact list follows the order of
                    // the result rows.
                    for (Map<String, Object> row : result.rows) {
                        contactRows.add(ContactRowFactory.fromMap(row));
                    }
                    
                    // Map ContactRows to Contact
                    List<Contact> contacts = contactMapper.map(contactRows);

                    // Convert to list of maps for the adapter
                    List<Map<String,Object>> hashlist = contacts.stream()
                            .map(contact -> contactMapper.toMap(contact))
                            .collect(Collectors.toList());

                    // Set up adapter
                    adapter = new ContactListAdapter(PhoneBookActivity.this, hashlist, R.layout.activity_view_contact, from, to);
                    // A new adapter is built on every load, replacing the previous one and its
                    // data.
                    adapter.setContacts(contacts);
                    listView.setAdapter(adapter);
                    Log.d(TAG,String.format("onSuccess: database listview: %d",listView.getAdapter().getCount()));
                    listView.invalidateViews();
                    listView.setTextFilterEnabled(true);

                    // If we deleted a contact, scroll to where it was
                    if (is_a_contact_deleted) {
                        // Scrolls so that row sits 5 pixels below the top, animating over 5
                        // milliseconds.
                        listView.smoothScrollToPositionFromTop(selectedContactPosition, 5, 5);
                    }

                    // Set up click handler for selection
                    listView.setOnItemClickListener((parent, view, position, id) -> {
                        selectedContact = contacts.get(position);
                        Intent intent = new Intent(PhoneBookActivity.this, ContactDetailActivity.class);
                        intent.putExtra("contact", selectedContact);
                        detailLauncher.launch(intent);
                    });

                    // Set up long-click handler showing the number list dialog
                    listView.setOnItemLongClickListener((parent, view, position, id) -> {
                        // Clears the per-number selection state left from an earlier long press.
                        currentNumberType = currentUnknownNumber = currentOfficeNumber = currentMobileNumber = currentHomeNumber = "";
                        Contact contact = contacts.get(position);
                        // A copy, so the dialog works on its own list rather than the contact's.
                        arrayList_numbers = new ArrayList<>(contact.getPhoneNumbers());
                        NumberListDialog numberListDialog = new NumberListDialog(
                                contact.getFullName(), arrayList_numbers);
                        numberListDialog.show(getSupportFragmentManager(), "NumberListDialog");
                        // Returning true consumes the long press, so the item click that opens the
                        // detail screen does not also fire.
                        return true;
                    });

                    // Registered only after the first successful load, so typing cannot trigger
                    // queries before contacts are shown; repeating it replaces the listener with
                    // the same one.
                    addSearchViewListener();
                }

                @Override
                public void onError(Exception e) {
                    // Errors are only logged and the previous list stays on screen; a timeout is
                    // ignored entirely.
                    Log.d(TAG,String.format("onError: database errored: %s",e));
                }

                @Override
                public void onTimeout() {}
            });
        }
    }

    /**
     * Hands the chosen contact and number back to whoever started this activity and closes it.
     */
    private void handleSelectedPhoneNumber(Contact contact, String phoneNumber) {
        Intent resultIntent = new Intent();
        resultIntent.putExtra("phoneNumber", phoneNumber);
        resultIntent.putExtra("contact", contact);
        setResult(RESULT_OK, resultIntent);
        finish();
    }

    private void addSearchViewListener() {
        // Keeps the search field expanded instead of collapsing it to an icon.
        searchView.setIconifiedByDefault(false);
        searchView.setOnQueryTextListener(this);
        searchView.setSubmitButtonEnabled(true);
    }

    @Override
    public boolean onQueryTextSubmit(String newText) {
        // Returning false leaves submit to the search view's default handling; the list is already
        // updated from text changes.
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Each keystroke issues a new database query with the current text; an empty string lists
        // every contact.
        loadContacts(newText);
        return true;
    }

    /**
     * Delivers the contact through an in-process broadcast with action CONTACT_DETAILS instead of
     * an activity result, so only receivers registered with LocalBroadcastManager in this process
     * get it, then closes the activity.
     */
    public void feedContact(String name, String number, String city) {
        Intent MagicApp = new Intent();
        MagicApp.setAction("CONTACT_DETAILS");
        MagicApp.putExtra("Name", name);
        MagicApp.putExtra("Number", number);
        MagicApp.putExtra("City", city);
        LocalBroadcastManager.getInstance(this).sendBroadcast(MagicApp);
        finish();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btnClose:
                this.finish();
                break;

            case R.id.btnNewContact:
                Intent intent = new Intent(this, ContactEditActivity.class);
                // The editor starts from an empty contact, which makes it create rather than edit.
                intent.putExtra("contact", Contact.getEmpty());
                editLauncher.launch(intent);
                break;
        }
    }

    public void query_searchview_string(String searchviewString) {
        if (searchviewString.length() > 0) {
            // Escape single quotes so the search text stays inside the SQL string literals
            String escaped = searchviewString.replace("'", "''");
            // Joins each caller to their phone numbers, their latest history entry and their city,
            // matches the text against last name, number, first name or city, groups so a caller
            // with several numbers appears once, sorts by last name and returns at most the first
            // 250 rows.
            String query = "SELECT C.CallerID,LastName, FirstName, C.CityID FROM TH_Caller C JOIN TH_PhoneNumber PH ON C.CallerID = PH.CallerID "
                    + "LEFT JOIN ( SELECT * FROM TH_History H1 INNER JOIN ( SELECT CallerID H2CallerId, max(EntryDateTime) as "
                    + "LatestEntryDate FROM TH_History WHERE EntryDateTime IS NOT NULL GROUP BY CallerID ) H2 ON H1.CallerId = H2CallerID "
                    + "AND H1.EntryDateTime = H2.LatestEntryDate ) H ON H.CallerID = C.CallerID LEFT JOIN TH_City TC ON C.CityID = TC.CityID "
                    + "WHERE " + (hasContentFilter() ? "FilterID = '0' AND " : "")
                    + "LastName LIKE '%" + escaped + "%' OR PhoneNumber LIKE '%" + escaped + "%' OR "
                    + "FirstName LIKE '%" + escaped + "%' OR City LIKE '%" + escaped + "%' "
                    + "GROUP BY C.CallerID, C.LastName, C.FirstName, C.CityID ORDER BY LastName ASC OFFSET 0 ROWS FETCH NEXT 250 ROWS ONLY";

            if (bound && sqlService != null) {
                sqlService.executeQuery(query, new SqlQueryCallback() {
                    @Override
                    public void onSuccess(QueryResult result) {
                        Log.d(TAG,String.format("query_searchview_string#onSuccess: database query successful: %d rows",result.rows.size()));
                        if (!result.rows.isEmpty()) {
                            Log.d(TAG,String.format("query_searchview_string#onSuccess: database query successful: row#0: %s",result.rows.get(0)));
                        }
                        // Raw result rows go straight to the adapter without Contact mapping or
                        // setContacts.
                        adapter = new ContactListAdapter(PhoneBookActivity.this, result.rows, R.layout.activity_view_contact, from, to);
                        listView.setAdapter(adapter);
                        listView.invalidateViews();
                    }

                    @Override
                    public void onError(Exception e) {
                        // A failed search is logged and the current list stays unchanged.
                        Log.d(TAG,String.format("onError: database errored: %s",e));
                    }

                    @Override
                    public void onTimeout() {}
                });
            }
        } else {
            // Empties the list before the full reload so stale search results are not shown while
            // it runs.
            adapter = new ContactListAdapter(this, new ArrayList<>(), R.layout.activity_view_contact, from, to);
            listView.setAdapter(adapter);
            listView.invalidateViews();
            // No search text lists the whole phone book again.
            loadContacts();
        }
    }
}
