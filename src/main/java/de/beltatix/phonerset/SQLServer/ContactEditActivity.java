package de.beltatix.phonerset.SQLServer;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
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
import de.beltatix.phonerset.data.models.Contact;
import de.beltatix.phonerset.data.models.PhoneNumber;

public class ContactEditActivity extends AppCompatActivity {
    private static final String TAG = "ContactEdit";
    Contact contact;

    View rootView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Load preferences
        String stateBackground = "";
        try {
            // A missing or unreadable preference leaves stateBackground empty, which selects the
            // light theme.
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

        // The apply listener reads the contact field when clicked, so it sees the contact loaded
        // below.
        findActiveElements();

        Intent intent = getIntent();
        this.contact = intent.getParcelableExtra("contact");
        // Without a contact extra the fields stay empty.
        if (contact!=null) {
            this.displayContact(this.contact);
        }
        setTitle("Edit Caller Entry");

    }

    private void findActiveElements() {
        ImageButton btnClose = findViewById(R.id.btnClose);
        btnClose.setOnClickListener(v -> finish());

        ImageButton btnApply = findViewById(R.id.btnApply);
        btnApply.setOnClickListener(v -> {
            Log.d(TAG, String.format("findActiveElements: apply Contact: %s", contact.getFullDetails()));

            finish();
        });
    }

    private void saveContact(Contact contact) {
    }

    private void displayContact(Contact contact) {
        EditText tvFirstName = rootView.findViewById(R.id.contactDialogFirstName);
        EditText tvLastName = rootView.findViewById(R.id.contactDialogLastName);
        EditText tvCity = rootView.findViewById(R.id.contactDialogCity);

        tvFirstName.setText(contact.getFirstName());
        tvLastName.setText(contact.getLastName());
        // getCity() must not return null here; unlike the detail screen, there is no empty-name
        // check.
        tvCity.setText(contact.getCity().getName());

        LinearLayout phoneContainer = findViewById(R.id.rowNumbers);
        boolean isFirst = true;
        for (PhoneNumber phoneNumber : contact.getPhoneNumbers(true)) {
            // Inflate row layout
            View row = getLayoutInflater().inflate(R.layout.phone_number_edit_row, phoneContainer, false);

            // Populate phone number type
            Spinner spinnerNumberType = row.findViewById(R.id.phoneNumberType);
            // Every NUMBER_TYPE value is offered; the position in this array is the spinner
            // position used below.
            PhoneNumber.NUMBER_TYPE[] options = PhoneNumber.NUMBER_TYPE.values();
            ArrayAdapter<PhoneNumber.NUMBER_TYPE> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, options);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinnerNumberType.setAdapter(adapter);

            // ArrayAdapter.getPosition returns -1 when the type is not among the options.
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
                    if (!hasFocus) {
                        Log.d(TAG, String.format("onFocusChange: The focus was lost"));
                    }
                }
            });

            ImageView phoneIcon = row.findViewById(R.id.icPhone);
            // Only the first row shows the icon. INVISIBLE keeps its space so the rows stay
            // aligned.
            phoneIcon.setVisibility(isFirst ? View.VISIBLE : View.INVISIBLE);
            isFirst = false;

            phoneContainer.addView(row);

        }
    }
}
