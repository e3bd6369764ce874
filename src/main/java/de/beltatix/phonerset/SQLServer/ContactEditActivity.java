/*
 * Lets the user edit a contact's names, city and phone numbers, and writes the changes through a
 * bound SqlService. The service is bound in onStart and released in onStop. Its reference arrives
 * asynchronously through the ServiceConnection, and saving does nothing until it has arrived.
 * Apply builds a fresh Contact from the fields, keeping the IDs of the shown contact, city and
 * numbers. It then chains statements (city, caller, then each number in turn), each started from
 * the previous one's success callback. Only after the last number does the activity return the
 * contact with RESULT_OK and finish; an error or timeout stops the chain with a log line.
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
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;

import androidx.appcompat.app.AppCompatActivity;

import de.beltatix.phonerset.R;
import de.beltatix.phonerset.data.models.City;
import de.beltatix.phonerset.data.models.Contact;
import de.beltatix.phonerset.data.models.PhoneNumber;
import de.beltatix.phonerset.data.queries.CityQueries;
import de.beltatix.phonerset.data.queries.ContactQueries;
import de.beltatix.phonerset.service.QueryResult;
import de.beltatix.phonerset.service.SqlQueryCallback;
import de.beltatix.phonerset.service.SqlService;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

public class ContactEditActivity extends AppCompatActivity {
    private static final String TAG = "ContactEdit";
    Contact contact;

    View rootView;

    private SqlService sqlService;
    private boolean bound = false;

    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The cast expects the local binder that SqlService hands out in the same process.
            sqlService = ((SqlService.LocalBinder) service).getService();
            bound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            bound = false;
            sqlService = null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Load preferences
        String stateBackground = "";
        try {
            SharedPreferences pref = getSharedPreferences("highBackground", MODE_PRIVATE);
            stateBackground = pref.getString(getResources().getString(R.string.background_color_set), "");
        } catch (Exception e){
            Log.d(TAG, String.format("onCreate: Could not set AppTheme: %s", e));
        }

        // Set theme
        if (stateBackground.equals("dark")) {
            setTheme(R.style.AppTheme);
        } else {
            setTheme(R.style.LightAppTheme);
        }

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact_edit);
        rootView = findViewById(android.R.id.content);

        findActiveElements();

        Intent intent = getIntent();
        this.contact = intent.getParcelableExtra("contact");
        if (contact!=null) {
            this.displayContact(this.contact);
        }
        setTitle("Edit Caller Entry");

    }

    @Override
    protected void onStart() {
        super.onStart();
        bindService(new Intent(this, SqlService.class), serviceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (bound) {
            unbindService(serviceConnection);
            bound = false;
        }
    }

    private void findActiveElements() {
        ImageButton btnClose = findViewById(R.id.btnClose);
        btnClose.setOnClickListener(v -> finish());

        ImageButton btnApply = findViewById(R.id.btnApply);
        btnApply.setOnClickListener(v -> {
            // The edited fields go into a new contact with the ids of the shown one (none for a new
            // contact). Number rows are in the order displayContact added them.
            Contact shown = contact != null ? contact : Contact.getEmpty();
            // Uses the same getPhoneNumbers(true) call as displayContact, so list index i matches
            // row i. The two calls must stay in step, or get(i) goes wrong.
            List<PhoneNumber> shownNumbers = shown.getPhoneNumbers(true);
            List<PhoneNumber> numbers = new ArrayList<>();
            LinearLayout phoneContainer = findViewById(R.id.rowNumbers);
            for (int i = 0; i < phoneContainer.getChildCount(); i++) {
                View row = phoneContainer.getChildAt(i);
                // The selected spinner item can be cast to NUMBER_TYPE because the row's adapter
                // holds the enum values themselves.
                numbers.add(new PhoneNumber(shownNumbers.get(i).getId(),
                        ((EditText) row.findViewById(R.id.phoneNumber)).getText().toString(),
                        (PhoneNumber.NUMBER_TYPE) ((Spinner) row.findViewById(R.id.phoneNumberType)).getSelectedItem()));
            }
            // Replaces the field, so the result sent back in saveNumbers carries the edited
            // values.
            contact = Contact.createContact(shown.getId(), textOf(R.id.contactDialogFirstName), textOf(R.id.contactDialogLastName),
                    City.createCity(shown.getCity().getId(), textOf(R.id.contactDialogCity)));
            contact.setPhoneNumbers(numbers);
            Log.d(TAG, String.format("findActiveElements: apply Contact: %s", contact.getFullDetails()));

            saveContact(contact);
        });
    }

    private String textOf(int id) {
        return ((EditText) rootView.findViewById(id)).getText().toString();
    }

    /**
     * Saves as the old phone book did: the city first (found by name, or added), then the caller,
     * then its numbers (a number without id and text is left out). Each statement runs after the
     * one before; the last returns the contact to the phone book.
     */
    private void saveContact(Contact contact) {
        // When not yet bound, nothing is saved and the activity stays open.
        if (!bound || sqlService == null) {
            return;
        }
        City city = contact.getCity();
        if (city.getId() != null) {
            run(CityQueries.addOrUpdateCity(city), rows -> saveCaller(contact));
        } else {
            // Example: a city "Kiel" without an ID and not in TH_City is added. saveContact then
            // runs again, the lookup now returns its row, and the save continues with that CityID.
            run(CityQueries.findCity(city.getName()), rows -> {
                if (rows.isEmpty()) {
                    // Added, then found again for its id.
                    run(CityQueries.addOrUpdateCity(city), added -> saveContact(contact));
                } else {
                    // Only the first matching row is used. The cast to Number accepts any integer
                    // type the service returns.
                    contact.setCity(City.createCity(((Number) rows.get(0).get("CityID")).intValue(), city.getName()));
                    saveCaller(contact);
                }
            });
        }
    }

    private void saveCaller(Contact contact) {
        run(ContactQueries.addOrUpdateContact(contact), rows -> {
            // An existing caller keeps its ID. A new one first needs its generated ID so its
            // numbers can refer to it.
            if (contact.getId() != null) {
                saveNumbers(contact.getId(), contact.getPhoneNumbers());
            } else {
                // The id of the caller just added on this connection.
                run("SELECT @@IDENTITY AS CallerID", ids -> saveNumbers(((Number) ids.get(0).get("CallerID")).intValue(), contact.getPhoneNumbers()));
            }
        });
    }

    private void saveNumbers(int callerId, List<PhoneNumber> numbers) {
        // The recursion ends here. The result carries the field contact, which is the object Apply
        // passed to saveContact.
        if (numbers.isEmpty()) {
            Intent result = new Intent();
            result.putExtra("contact", contact);
            setResult(RESULT_OK, result);
            finish();
            return;
        }
        // Removes the head of the list, so each step handles one number and passes the rest on.
        PhoneNumber number = numbers.remove(0);
        // Example: [ID 4 "123", no ID "", no ID "555"] updates row 4, skips the empty entry,
        // inserts "555" for callerId, then finishes. A number with an ID is updated even if its
        // text is now empty.
        if (number.getId() != null) {
            run("UPDATE TH_PhoneNumber SET PhoneNumber = ?, PhoneTypeID = ? WHERE PhoneNumberID = ?",
                    rows -> saveNumbers(callerId, numbers), number.getNumber(), number.getType().numVal, number.getId());
        } else if (!number.getNumber().isEmpty()) {
            run("INSERT INTO TH_PhoneNumber(CallerID, PhoneNumber, PhoneTypeID) VALUES (?, ?, ?)",
                    rows -> saveNumbers(callerId, numbers), callerId, number.getNumber(), number.getType().numVal);
        } else {
            saveNumbers(callerId, numbers);
        }
    }

    /** Runs one statement through the SqlService; a failure is logged and ends the save. */
    private void run(String statement, Consumer<List<Map<String, Object>>> next, Object... params) {
        // Each statement gets a 5000 ms limit, and params are passed on with it.
        sqlService.executeQuery(statement, new SqlQueryCallback() {
            @Override
            public void onSuccess(QueryResult result) {
                next.accept(result.rows);
            }

            @Override
            public void onError(Exception e) {
                // An error or timeout only logs. next never runs, so no later statement executes
                // and the activity stays open.
                Log.w(TAG, String.format("saveContact: database errored: %s", e));
            }

            @Override
            public void onTimeout() {
                Log.w(TAG, "saveContact: database timed out");
            }
        }, 5000L, params);
    }

    private void displayContact(Contact contact) {
        EditText tvFirstName = rootView.findViewById(R.id.contactDialogFirstName);
        EditText tvLastName = rootView.findViewById(R.id.contactDialogLastName);
        EditText tvCity = rootView.findViewById(R.id.contactDialogCity);

        tvFirstName.setText(contact.getFirstName());
        tvLastName.setText(contact.getLastName());
        tvCity.setText(contact.getCity().getName());

        LinearLayout phoneContainer = findViewById(R.id.rowNumbers);
        boolean isFirst = true;
        // Must match the call in the Apply handler, which reads the rows back by index.
        for (PhoneNumber phoneNumber : contact.getPhoneNumbers(true)) {
            // Inflate row layout
            View row = getLayoutInflater().inflate(R.layout.phone_number_edit_row, phoneContainer, false);

            // Populate phone number type
            Spinner spinnerNumberType = row.findViewById(R.id.phoneNumberType);
            PhoneNumber.NUMBER_TYPE[] options = PhoneNumber.NUMBER_TYPE.values();
            ArrayAdapter<PhoneNumber.NUMBER_TYPE> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, options);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinnerNumberType.setAdapter(adapter);

            // getPosition finds the stored type among all enum values, so the spinner starts on
            // it.
            int position = adapter.getPosition(phoneNumber.getType());
            spinnerNumberType.setSelection(position);

            spinnerNumberType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    String selectedValue = options[position].label;
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });

            // Populate phone number
            EditText etPhoneNumber = row.findViewById(R.id.phoneNumber);
            etPhoneNumber.setText(phoneNumber.getNumber());
            etPhoneNumber.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    // Only logs. The edited text is read when Apply is pressed.
                    if (!hasFocus) {
                        Log.d(TAG, String.format("onFocusChange: The focus was lost"));
                    }
                }
            });

            ImageView phoneIcon = row.findViewById(R.id.icPhone);
            // Only the first row shows the phone icon. INVISIBLE keeps its space so the rows stay
            // aligned.
            phoneIcon.setVisibility(isFirst ? View.VISIBLE : View.INVISIBLE);
            isFirst = false;

            phoneContainer.addView(row);

        }
    }
}
