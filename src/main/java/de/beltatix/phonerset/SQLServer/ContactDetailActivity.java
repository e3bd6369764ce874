/*
 * Shows one contact read-only, taken from the "contact" Parcelable extra: names, an optional city
 * and one row per phone number. Tapping a number row sets RESULT_OK with the contact and that
 * number, then finishes. The edit button opens ContactEditActivity with the same contact. The
 * theme is chosen from a saved preference before any view is created.
 */
package de.beltatix.phonerset.SQLServer;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import de.beltatix.phonerset.R;
import de.beltatix.phonerset.data.models.Contact;
import de.beltatix.phonerset.data.models.PhoneNumber;

public class ContactDetailActivity extends AppCompatActivity {
    private static final String TAG = "ContactDetail";
    Contact contact;

    View rootView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Load preferences
        String stateBackground = "";
        try {
            SharedPreferences pref = getSharedPreferences("highBackground", MODE_PRIVATE);
            // A missing preference yields "", and a read failure is only logged. Both lead to the
            // light theme.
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

        // setTheme has to come before super.onCreate and setContentView so the inflated views use
        // the chosen theme.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact_detail);
        rootView = findViewById(android.R.id.content);

        findActiveElements();

        Intent intent = getIntent();
        this.contact = intent.getParcelableExtra("contact");
        // Without the extra, the fields keep their layout defaults and Edit passes a null contact
        // on.
        if (contact!=null) {
            this.displayContact(this.contact);
        }
        setTitle("View Details");
    }

    private void findActiveElements() {
        ImageButton btnClose = findViewById(R.id.btnClose);
        btnClose.setOnClickListener(v -> finish());

        ImageButton btnEdit = findViewById(R.id.btnEdit);
        btnEdit.setOnClickListener(v -> {
            Intent intent = new Intent(this, ContactEditActivity.class);
            intent.putExtra("contact", contact);
            // The editor is started without asking for a result, so saving there does not refresh
            // this screen.
            startActivity(intent);
        });

    }

    private void displayContact(Contact contact) {
        TextView tvFirstName = rootView.findViewById(R.id.contactDialogFirstName);
        TextView tvLastName = rootView.findViewById(R.id.contactDialogLastName);
        View cityRow = rootView.findViewById(R.id.rowCity);

        tvFirstName.setText(contact.getFirstName());
        tvLastName.setText(contact.getLastName());
        // An empty city name hides the whole row instead of showing a blank label.
        if (contact.getCity().getName().isEmpty()) {
            cityRow.setVisibility(View.GONE);
        } else {
            cityRow.setVisibility(View.VISIBLE);
            TextView tvCity = rootView.findViewById(R.id.contactDialogCity);
            tvCity.setText(contact.getCity().getName());
        }

        LinearLayout phoneContainer = findViewById(R.id.rowNumbers);
        boolean isFirst = true;
        for (PhoneNumber phoneNumber : contact.getPhoneNumbers()) {
            // Inflate row layout
            View row = getLayoutInflater().inflate(R.layout.phone_number_row, phoneContainer, false);

            // Each listener captures its own phoneNumber, so the result carries the number of the
            // tapped row.
            row.setOnClickListener(v -> {
                Intent result = new Intent();
                result.putExtra("contact", contact);
                result.putExtra("phoneNumber", phoneNumber.getNumber());
                setResult(RESULT_OK, result);
                finish();
            });

            // Populate phone number type
            TextView tvType = row.findViewById(R.id.phoneNumberType);
            tvType.setText(phoneNumber.getTypeLabel(true));

            // Populate phone number
            TextView tvPhoneNumber = row.findViewById(R.id.phoneNumber);
            tvPhoneNumber.setText(phoneNumber.getNumber());

            ImageView phoneIcon = row.findViewById(R.id.icPhone);
            // INVISIBLE keeps the icon's space, so every row's number lines up with the first.
            phoneIcon.setVisibility(isFirst ? View.VISIBLE : View.INVISIBLE);
            isFirst = false;

            // Rows are inflated with attachToRoot false, so this is the one place each row is
            // added.
            phoneContainer.addView(row);

        }
    }
}
