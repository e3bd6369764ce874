/*
 * Implements a contact dialog fragment that shows, creates or edits one contact and its typed
 * phone numbers, depending on the ACTION it was built with. onCreateDialog fills the name and city
 * fields from the contact, loads the first entry of the working number list into a single number
 * field, and adapts the title and editability to the mode. Tapping the number field opens a second
 * dialog with a dialpad and a type menu, which rewrites the working list and may delete the old
 * number through AddContact. Results leave through the host's OnContactEditInteractionListener,
 * set in onAttach, and every exit path ends with dismiss().
 */
package de.beltatix.phonerset.SQLServer;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Layout;
import android.text.SpannableString;
import android.text.style.AlignmentSpan;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import de.beltatix.phonerset.PhonerCommands;
import de.beltatix.phonerset.Platform.Info;
import de.beltatix.phonerset.R;
import de.beltatix.phonerset.data.models.Contact;
import de.beltatix.phonerset.data.models.PhoneNumber;

import java.sql.SQLException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Both dialogs are non-cancelable, so only their own buttons close them, and each button path
 * either dismisses or reports to the listener first.
 */
public class ContactEditDialog extends AppCompatDialogFragment implements View.OnClickListener
{
    /**
     * Taken from the host activity in onAttach, or set through the setter; save_changes, callOut
     * and temp_callOut call it without a null check.
     */
    OnContactEditInteractionListener onContactListener;

    /**
     * Outgoing callbacks to the host; each one this class calls is followed by dismiss().
     */
    public interface OnContactEditInteractionListener {
        void dismissContactDialog();
        void sendContactDeleteCall();
        void sendSavedFirstName(String account_name);
        void temp_edit_call_number(String contact_name, String contact_number, String last_name);
        void callOutMessage(String contact_name, String contact_number, String last_name);
    }

    public static final String TAG = "Contact_Edit_Dialog";
    final int[] counter = {0};
    Button backwardClick, forwardClick, btnDisturb, btnMood, btnGender;
    ImageButton closeDialog, saveContact;
    EditText et_name, et_city, et_first_name, et_contact_details_number;
    /**
     * Snapshot of the four fields taken in onCreateDialog before the mode switch runs, so
     * undo_changes restores the number field to its text from before on_load_num_set filled it.
     */
    String state_background, current_first_name = "", current_last_name = "" , current_details_number = "", current_city= "";
    SharedPreferences background_shared_preferences;
    /**
     * Connection arguments handed to each new AddContact in save_changes and in the dialpad save
     * handler.
     */
    String path = " ", DB = " ", user = " ", password = " ";
    public Contact contact;
    /**
     * disabled and active hold color resource ids, not colors; active_audio_status_color starts at
     * Pretalk until updateCallIconColor reads the audio status.
     */
    int disabled, active, active_audio_status_color = R.color.Pretalk;
    public Integer caller_id;
    TextView contact_number_type;
    String temporary_contact_storage = "";
    /**
     * Chooses the title, editability and list handling in onCreateDialog; with no match the title
     * is left empty.
     */
    ACTION action;
    /**
     * Read from the selectedStudio preferences, defaulting to -1 when no database has been stored.
     */
    int databaseIndex;
    List<PhoneNumber> contact_numbers_array = new ArrayList<>();
    /**
     * numbers_array is the list given to the second constructor; contacts_with_type_array is the
     * working list whose first entry is treated as the contact's shown number.
     */
    ArrayList<PhoneNumber> numbers_array = new ArrayList<>(), contacts_with_type_array = new ArrayList<>();
    AddContact addContact;
    public boolean update;
    String DIALOG_TITLE = "CONTACT DETAILS";
    private Info platformInfo;
    /**
     * The dialpad sub-dialog, held in a field so its button handlers can dismiss it.
     */
    AlertDialog new_contact_dialog;

    enum ACTION {
        VIEW, NEW, EDIT
    }

    /**
     * Used when a full Contact is available; numbers_array stays an empty list, so EDIT and VIEW
     * find no number to load.
     */
    public ContactEditDialog(ACTION action, Contact contact, boolean update) {
        this.action = action;
        this.contact = contact;
        this.update = update;
    }

    /**
     * Keeps only the mode, caller id, update flag and number list; onCreateDialog still reads
     * names and city from the contact field.
     */
    public ContactEditDialog(ACTION action, String f_name, String l_name, String home_num, String mobile_num, String office_num, String unknown_num,
                             String c_city, Integer caller_id, String city_id, boolean update, String phoneType, ArrayList<PhoneNumber> _num_array) {
        this.action = action;
        this.caller_id = caller_id;
        this.update = update;
        this.numbers_array = _num_array;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Platform info is needed later by showNewContactDialog to pick popup styles and key
        // handling.
        platformInfo = Info.getInstance();
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        View view = getActivity().getLayoutInflater().inflate(R.layout.contact_edit_dialog, null);
        saveContact = view.findViewById(R.id.btnApply);
        closeDialog = view.findViewById(R.id.btnClose);

        et_first_name = view.findViewById(R.id.contactDialogFirstName);
        et_name = view.findViewById(R.id.contactDialogLastName);
        et_contact_details_number = view.findViewById(R.id.contactDetailsNumber);
        et_city = view.findViewById(R.id.contactDialogCity);
        contact_number_type = view.findViewById(R.id.contactType);

        et_first_name.setText(contact.getFirstName());
        et_name.setText(contact.getLastName());
        et_city.setText(contact.getCity().getName());

        background_shared_preferences = getActivity().getSharedPreferences("highBackground", Context.MODE_PRIVATE);
        // A "dark" background selects the light rounded drawable for the type label, and any other
        // value, including the "" default, selects the dark one.
        state_background = background_shared_preferences.getString(getResources().getString(R.string.background_color_set), "");

        if (state_background.equals("dark"))
        {
            contact_number_type.setBackgroundResource(R.drawable.button_rounded_edges_light);
        }
        else
        {
            contact_number_type.setBackgroundResource(R.drawable.button_rounded_edges_dark);
        }

        // Hide keyboard on opening Contact Edit Dialog
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // Default -1 means no studio database has been chosen in preferences.
        databaseIndex = getActivity().getSharedPreferences("selectedStudio", Context.MODE_PRIVATE).getInt("currentDatabase", -1);
        contact_numbers_array = contact.getPhoneNumbers();
        // This is the same list object the second constructor received, not a copy, so the adds
        // and removals below also change the caller's list. With the first constructor it starts
        // empty. EDIT and VIEW read it, so a number list must have been supplied for those modes.
        contacts_with_type_array = numbers_array;
        disabled = R.color.DisableColor;
        active = R.color.PadColor;
        // Enables the save button and tints it with the active color before any mode-specific
        // change, so VIEW can still hide it afterwards.
        active_state_buttons();

        current_first_name = et_first_name.getText().toString();
        current_last_name = et_name.getText().toString();
        current_details_number = et_contact_details_number.getText().toString();
        current_city = et_city.getText().toString();

        TextView titleCard_tv =  view.findViewById(R.id.contactTitle);
        // EDIT and VIEW load the first stored number into the field; NEW clears it and keeps the
        // list as supplied.
        switch (action) {
            case EDIT:
                on_load_num_set();
                titleCard_tv.setText(R.string.edit_contact);

                et_contact_details_number.setHint("New...");

                // Append an empty placeholder entry for adding a new number
                contacts_with_type_array.add(new PhoneNumber(null, "", PhoneNumber.NUMBER_TYPE.NO_TYPE));

                break;
            case NEW:
                titleCard_tv.setText(R.string.new_contact);
                et_contact_details_number.setHint("New...");
                et_contact_details_number.getText().clear();
                break;
            case VIEW:
                on_load_num_set();
                titleCard_tv.setText(R.string.view_contact);

                // VIEW only reads, so all four fields are disabled and the save button is removed
                // from the layout.
                et_first_name.setEnabled(false);
                et_name.setEnabled(false);
                et_contact_details_number.setEnabled(false);
                et_city.setEnabled(false);
                et_contact_details_number.setHint("");
                saveContact.setVisibility(View.GONE);
                break;
            default:
                titleCard_tv.setText("");
                break;
        }

        // Runs after the switch so the type label matches the final field text; in NEW the field
        // is always empty here, so the label is hidden.
        empty_num_type(et_contact_details_number);


        // Clears the dialpad buffer and replaces both list references before closing, so the list
        // passed in by the caller is not emptied.
        closeDialog.setOnClickListener(v -> {
            temporary_contact_storage = "";
            reset_arraylist();
            dismiss();
        });

        saveContact.setOnClickListener(v -> {
            save_changes();
        });

        // Setting the tap event of the Edit Text where the contact number is displayed as not focusable because we
        // are using it for the touch event load the numpad dialog
        et_contact_details_number.setFocusable(false);
        et_contact_details_number.setShowSoftInputOnFocus(false);
        // Passes the shown number and the type stored in the label's tag so the dialpad opens
        // prefilled.
        et_contact_details_number.setOnClickListener(v -> {
                    showNewContactDialog(et_contact_details_number.getText().toString(),
                            PhoneNumber.NUMBER_TYPE.findByValue(contact_number_type.getTag().toString()));
                }  );

        // Refreshes the audio-status color field from PhonerCommands.AUDIO_STATUS; the returned
        // dialog wraps the inflated layout.
        updateCallIconColor(active_audio_status_color);
        builder.setView(view);
        return builder.create();
    }

    /**
     * Save is enabled whatever the mode; the tint is resolved from the active color resource.
     */
    void active_state_buttons() {
        saveContact.setEnabled(true);
        saveContact.setBackgroundTintList(getContext().getColorStateList(this.active));
    }

    /**
     * The type label is hidden when there is no real number, that is, when the field is empty or
     * holds the "***" marker, and shown otherwise.
     */
    void empty_num_type(EditText editText) {
        if (editText.getText().length() == 0 || editText.getText().toString().equals("***"))
        {
            contact_number_type.setVisibility(View.INVISIBLE);
        } else {
            contact_number_type.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Reads the first list entry as "number:code" from its toString and shows the part before the
     * colon; the code maps 1 to unknown, 2 mobile, 3 office, 4 home, anything else to no label,
     * e.g. "0301234:2" shows 0301234 with the mobile label.
     */
    void on_load_num_set() {
        if (contacts_with_type_array.size() > 0) {
            String complete_details = contacts_with_type_array.get(0).toString();
            String[] split_details = complete_details.split(":");

            // Only the label text varies between cases; every branch writes the same number part
            // into the field.
            switch (split_details[1]) {
                case "1":
                    et_contact_details_number.setText(split_details[0]);
                    contact_number_type.setText(PhoneNumber.NUMBER_TYPE.UNKNOWN.label);
                    break;

                case "2":
                    et_contact_details_number.setText(split_details[0]);
                    contact_number_type.setText(PhoneNumber.NUMBER_TYPE.MOBILE.label);
                    break;

                case "3":
                    et_contact_details_number.setText(split_details[0]);
                    contact_number_type.setText(PhoneNumber.NUMBER_TYPE.OFFICE.label);
                    break;

                case "4":
                    et_contact_details_number.setText(split_details[0]);
                    contact_number_type.setText(PhoneNumber.NUMBER_TYPE.HOME.label);
                    break;
                default:
                    et_contact_details_number.setText(split_details[0]);
                    contact_number_type.setText(null);
                    break;
            }

            // Runs only when the list was non-empty, since otherwise the field keeps its earlier
            // text.
            empty_num_type(et_contact_details_number);
        }
    }

    /**
     * Wraps one string in a new single-element list.
     */
    public ArrayList<String> temporary_number_container(String temp_string) {

        ArrayList<String> contacts = new ArrayList<>();
        contacts.add(temp_string);
        return contacts;
    }

    /**
     * Builds a new single-element list holding one PhoneNumber with no id, the given number and
     * the given type.
     */
    public ArrayList<PhoneNumber> temporary_number_type_container(String temp_string, PhoneNumber.NUMBER_TYPE numberType) {

        ArrayList<PhoneNumber> contacts = new ArrayList<>();
        contacts.add(new PhoneNumber(null, temp_string, numberType));
        return contacts;
    }

    public void setContactEditInteractionListener(OnContactEditInteractionListener onContactListener) {
        this.onContactListener = onContactListener;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Widens the dialog to the full screen width with height fitted to content, then locks it
        // against back and outside taps.
        final AlertDialog dialog = (AlertDialog) getDialog();
        WindowManager.LayoutParams params = getDialog().getWindow().getAttributes();
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        getDialog().getWindow().setAttributes(params);
        if (dialog != null) {
            dialog.setCanceledOnTouchOutside(false);
            dialog.setCancelable(false);
            updateCallIconColor(active_audio_status_color);
            dialog.show();
        }
    }

    @Override
    public void dismiss() {
        super.dismiss();

    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Gives both fields new empty lists instead of clearing the old ones, so any list they shared
     * with a caller keeps its entries.
     */
    void reset_arraylist()
    {
        contact_numbers_array = new ArrayList<>();
        contacts_with_type_array = new ArrayList<>();
    }

    @Override
    public void onClick(View v) {
    }

    /**
     * Adds the fragment through its own transaction; commit throws IllegalStateException once the
     * host has saved its state, and the catch drops it, so the dialog simply doesn't appear.
     */
    @Override
    public void show(FragmentManager manager, String tag) {
        try {
            FragmentTransaction fragmentTransaction = manager.beginTransaction();
            fragmentTransaction.add(this, tag);
            fragmentTransaction.commit();
        } catch (IllegalStateException ignored) {
        }
    }

    /**
     * Passes this dialog's listener on to any child fragment that is also a ContactEditDialog, so
     * nested dialogs report to the same host.
     */
    @Override
    public void onAttachFragment(Fragment fragment) {
        if (!(fragment instanceof ContactEditDialog)) {
            return;
        }
        ContactEditDialog contactEditDialogFragment = (ContactEditDialog) fragment;
        contactEditDialogFragment.setContactEditInteractionListener(onContactListener);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // If the activity doesn't implement the interface, the cast fails, the error is logged
            // and any listener set earlier is kept.
            onContactListener = (OnContactEditInteractionListener) getActivity();
        } catch (ClassCastException e) {
            Log.e(TAG, "onAttach: " + TAG, e);
        }
    }

    /**
     * Reports the names and the number as currently typed, not the stored list, then closes.
     */
    public void callOut() {

        String save_first_name = et_first_name.getText().toString();
        String save_last_name = et_name.getText().toString();
        String save_home_number = et_contact_details_number.getText().toString();

        onContactListener.callOutMessage(save_first_name, save_home_number, save_last_name);
        dismiss();
    }

    /**
     * Prefers the first entry of the working list, which the dialpad save puts at index 0, and
     * falls back to the field text when the list is empty.
     */
    public void temp_callOut() {

        String save_first_name = et_first_name.getText().toString();
        String save_last_name = et_name.getText().toString();
        String save_home_number;

        if(contacts_with_type_array.size() > 0)
            save_home_number = contacts_with_type_array.get(0).getNumber();
        else
            save_home_number = et_contact_details_number.getText().toString();

        onContactListener.temp_edit_call_number(save_first_name, save_home_number, save_last_name);
        dismiss();
    }
    /**
     * Sets the color only from PhonerCommands.AUDIO_STATUS: 0 gives Hold, 3 gives OnAir, every
     * other value gives Pretalk.
     */
    public void updateCallIconColor(int color){
        if (PhonerCommands.AUDIO_STATUS == 0) {
            this.active_audio_status_color = R.color.Hold;
        } else if (PhonerCommands.AUDIO_STATUS == 3) {
            this.active_audio_status_color = R.color.OnAir;
        } else {
            this.active_audio_status_color = R.color.Pretalk;
        }
    }

    /**
     * For an existing contact the fields go back to the snapshot from onCreateDialog and the
     * working list is re-linked to the constructor's list, after reset_arraylist may have replaced
     * it; otherwise all fields are blanked.
     */
    public void undo_changes() {
        if(update)
        {
            et_first_name.setText(current_first_name);
            et_name.setText(current_last_name);
            et_contact_details_number.setText(current_details_number);
            et_city.setText(current_city);

            contact_numbers_array = contact.getPhoneNumbers();
            contacts_with_type_array = numbers_array;
        }
        else {
            et_first_name.setText("");
            et_name.setText("");
            et_contact_details_number.setText("");
            et_city.setText("");
        }
    }

    /**
     * Reads every field first so the values reflect the dialog just before it closes.
     */
    public void save_changes() {
        String save_first_name = et_first_name.getText().toString();
        String save_last_name = et_name.getText().toString();
        String save_home_number = et_contact_details_number.getText().toString();
        String save_city = et_city.getText().toString();
        String current_phone_type = contact_number_type.getText().toString();

        if(current_phone_type.equals(PhoneNumber.NUMBER_TYPE.UNKNOWN))
        {
        }
        else if(current_phone_type.equals(PhoneNumber.NUMBER_TYPE.MOBILE))
        {
        }
        else if(current_phone_type.equals(PhoneNumber.NUMBER_TYPE.OFFICE))
        {
        }
        else if(current_phone_type.equals(PhoneNumber.NUMBER_TYPE.HOME))
        {
        }

        addContact = new AddContact(path, DB, user, password);

        // A new contact reports only the last-name field through sendSavedFirstName; an update
        // reports first name, first list number and last name, so the working list must not be
        // empty in that case.
        if (!update) {
            onContactListener.sendSavedFirstName(save_last_name);
        } else {
            onContactListener.temp_edit_call_number(save_first_name, contacts_with_type_array.get(0).getNumber(), save_last_name);
        }

        dismiss();
    }

    /**
     * Formats the current moment in the device's default locale with the pattern year-month-day
     * hours:minutes:seconds, 24-hour clock.
     */
    String current_date_time() {
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        String currentDateAndTime = df.format(new Date());

        return currentDateAndTime;
    }


    void colour() {
    }

    /**
     * Builds the dialpad sub-dialog; current_phone_number and numberType are the values shown when
     * it opened and are used by undo, delete and save.
     */
    void showNewContactDialog(String current_phone_number, PhoneNumber.NUMBER_TYPE numberType) {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        View view = getLayoutInflater().inflate(R.layout.new_contact_dialog, null);
        EditText new_contact_dialpad = view.findViewById(R.id.new_contact_dialpad);
        Button btn_type_pop_down = view.findViewById(R.id.pop_down_type_btn);


        View cancel = view.findViewById(R.id.new_contact_cancel);
        View delete_contact = view.findViewById(R.id.new_contact_delete);
        View undo_changes = view.findViewById(R.id.new_contact_undo);
        View save_changes = view.findViewById(R.id.new_contact_save);
        View backspace = view.findViewById(R.id.new_contact_delete_num);

        new_contact_dialpad.setText(current_phone_number);


        // The type button's text shows the label and its tag holds numVal, which the save handler
        // turns back into a type; null or any other type starts as UNKNOWN.
        if(numberType == PhoneNumber.NUMBER_TYPE.MOBILE)
        {
            btn_type_pop_down.setText(PhoneNumber.NUMBER_TYPE.MOBILE.label);
            btn_type_pop_down.setTag(PhoneNumber.NUMBER_TYPE.MOBILE.numVal);
        }
        else if(numberType == PhoneNumber.NUMBER_TYPE.OFFICE)
        {
            btn_type_pop_down.setText(PhoneNumber.NUMBER_TYPE.OFFICE.label);
            btn_type_pop_down.setTag(PhoneNumber.NUMBER_TYPE.OFFICE.numVal);
        }
        else if(numberType == PhoneNumber.NUMBER_TYPE.HOME)
        {
            btn_type_pop_down.setText(PhoneNumber.NUMBER_TYPE.HOME.label);
            btn_type_pop_down.setTag(PhoneNumber.NUMBER_TYPE.HOME.numVal);
        }
        else {
            btn_type_pop_down.setText(PhoneNumber.NUMBER_TYPE.UNKNOWN.label);
            btn_type_pop_down.setTag(PhoneNumber.NUMBER_TYPE.UNKNOWN.numVal);
        }

        // The popup theme depends on both the background setting and whether platformInfo matches
        // the listed device models.
        int style;
        if (state_background.equals("dark")) {
            if (platformInfo.is("GXV3350", "GXV3450"))
                style = R.style.Popup_spinner_light_GXV3350;
            else
                style = R.style.Popup_spinner_light_GXV3380;
        } else {
            if (platformInfo.is("GXV3350", "GXV3450"))
                style = R.style.Popup_spinner_GXV3350;
            else
                style = R.style.Popup_spinner_GXV3380;
        }
        Context wrapper = new ContextThemeWrapper(getContext(), style);
        // The menu is anchored to the whole sub-dialog view and opened at its end edge from the
        // type button.
        PopupMenu menu = new PopupMenu(wrapper, view);

        menu.inflate(R.menu.dropdown_btn_type);

        menu.setGravity(Gravity.END);
        btn_type_pop_down.setOnClickListener(v -> menu.show());

        // Each of the four menu titles is replaced by its centered label from
        // PhoneNumber.NUMBER_TYPE.
        set_text_center(menu.getMenu().findItem(R.id.type_unknown), PhoneNumber.NUMBER_TYPE.UNKNOWN.label);
        set_text_center(menu.getMenu().findItem(R.id.type_mobile), PhoneNumber.NUMBER_TYPE.MOBILE.label);
        set_text_center(menu.getMenu().findItem(R.id.type_office), PhoneNumber.NUMBER_TYPE.OFFICE.label);
        set_text_center(menu.getMenu().findItem(R.id.type_home), PhoneNumber.NUMBER_TYPE.HOME.label);

        // Each menu item sets both the button text and the tag, keeping them paired for the save
        // handler.
        menu.getMenu().findItem(R.id.type_unknown).setOnMenuItemClickListener(item -> {
            btn_type_pop_down.setText(PhoneNumber.NUMBER_TYPE.UNKNOWN.label);
            btn_type_pop_down.setTag(PhoneNumber.NUMBER_TYPE.UNKNOWN.numVal);
            return true;
        });
        menu.getMenu().findItem(R.id.type_mobile).setOnMenuItemClickListener(item -> {
            btn_type_pop_down.setText(PhoneNumber.NUMBER_TYPE.MOBILE.label);
            btn_type_pop_down.setTag(PhoneNumber.NUMBER_TYPE.MOBILE.numVal);
            return true;
        });
        menu.getMenu().findItem(R.id.type_office).setOnMenuItemClickListener(item -> {
            btn_type_pop_down.setText(PhoneNumber.NUMBER_TYPE.OFFICE.label);
            btn_type_pop_down.setTag(PhoneNumber.NUMBER_TYPE.OFFICE.numVal);
            return true;
        });
        menu.getMenu().findItem(R.id.type_home).setOnMenuItemClickListener(item -> {
            btn_type_pop_down.setText(PhoneNumber.NUMBER_TYPE.HOME.label);
            btn_type_pop_down.setTag(PhoneNumber.NUMBER_TYPE.HOME.numVal);
            return true;
        });


        // Delete clears the dialpad and the main number field, then removes matching entries from
        // the working list; it does not touch the database.
        delete_contact.setOnClickListener(v -> {
            new_contact_dialpad.getText().clear();
            temporary_contact_storage = "";
            et_contact_details_number.setText(temporary_contact_storage);
            empty_num_type(et_contact_details_number);

            if (btn_type_pop_down.getText().toString().equals(PhoneNumber.NUMBER_TYPE.UNKNOWN)) {
                contact_number_type.setText(PhoneNumber.NUMBER_TYPE.UNKNOWN.label);
            } else if (btn_type_pop_down.getText().toString().equals(PhoneNumber.NUMBER_TYPE.MOBILE)) {
                contact_number_type.setText(PhoneNumber.NUMBER_TYPE.MOBILE.label);
            } else if (btn_type_pop_down.getText().toString().equals(PhoneNumber.NUMBER_TYPE.OFFICE)) {
                contact_number_type.setText(PhoneNumber.NUMBER_TYPE.OFFICE.label);
            } else if (btn_type_pop_down.getText().toString().equals(PhoneNumber.NUMBER_TYPE.HOME)) {
                contact_number_type.setText(PhoneNumber.NUMBER_TYPE.HOME.label);
            }
            else {
                contact_number_type.setText("");
            }

            // Modify the contact_with_types_array here
            contacts_with_type_array.removeIf(num -> num.getNumber().equals(current_phone_number));
            new_contact_dialog.dismiss();

        });

        // Undo resets only the dialpad text to the number shown at open; the chosen type stays as
        // it is.
        undo_changes.setOnClickListener(v -> {
            new_contact_dialpad.setText(current_phone_number);
        });

        // Trims before cutting, so "0301 " becomes "030"; on empty text the field is cleared and
        // set to "".
        backspace.setOnClickListener(v -> {
            String phoneNo = new_contact_dialpad.getText().toString().trim();

            if (phoneNo.length() > 0) {
                phoneNo = phoneNo.substring(0, phoneNo.length() - 1);
            } else {
                new_contact_dialpad.getText().clear();
            }

            new_contact_dialpad.setText(phoneNo);
            // Keeps the cursor after the last digit.
            new_contact_dialpad.setSelection(phoneNo.length());
        });

        // A long press clears the whole dialpad; returning true stops a normal click from also
        // firing.
        backspace.setOnLongClickListener(v -> {
            new_contact_dialpad.getText().clear();
            return true;
        });

        save_changes.setOnClickListener(v -> {

            // When number entered is saved the dialpad typed number would be set
            String number = new_contact_dialpad.getText().toString();
            et_contact_details_number.setText(number);
            // A tag with no matching type falls back to NO_TYPE, whose label is then shown.
            PhoneNumber.NUMBER_TYPE type = PhoneNumber.NUMBER_TYPE
                    .findByValue(btn_type_pop_down.getTag().toString());

            if(type == null) type = PhoneNumber.NUMBER_TYPE.NO_TYPE;

            contact_number_type.setText(type.label);

            // When the dialog opened with a number, that old number is deleted from the database
            // before the new one is stored; the type code sent is "1" to "4" for unknown, mobile,
            // office, home, else "5".
            if(current_phone_number.length() > 0) {
                String current_phone_type = "5";

                if (numberType.equals(PhoneNumber.NUMBER_TYPE.UNKNOWN))
                    current_phone_type = "1";
                else if (numberType.equals(PhoneNumber.NUMBER_TYPE.MOBILE))
                    current_phone_type = "2";
                else if (numberType.equals(PhoneNumber.NUMBER_TYPE.OFFICE))
                    current_phone_type = "3";
                else if (numberType.equals(PhoneNumber.NUMBER_TYPE.HOME))
                    current_phone_type = "4";

                // A failed delete is swallowed, so the list is still updated and the dialog still
                // closes.
                try {
                    addContact = new AddContact(path, DB, user, password);
                    addContact.delete_existing_number(caller_id, current_phone_number, current_phone_type);
                } catch (SQLException e) {
                }
            }

            temporary_contact_storage = number;
            // The new number goes to index 0 so it becomes the entry that save_changes and
            // temp_callOut read.
            contacts_with_type_array.add(0, new PhoneNumber(null, temporary_contact_storage, type));
            contacts_with_type_array.removeIf(num -> num.getNumber().equals("***"));
            // Removes the EDIT placeholder and any "***" marker; a number saved with NO_TYPE is
            // removed too, even though it was just added.
            contacts_with_type_array.removeIf(num -> num.getType() == PhoneNumber.NUMBER_TYPE.NO_TYPE);

            empty_num_type(et_contact_details_number);
            new_contact_dialog.dismiss();
        });

        cancel.setOnClickListener(v -> new_contact_dialog.dismiss());

        // On the listed models, hardware digit, star and pound key-downs append to the dialpad;
        // the listener returns true for every key event, so none reaches default handling.
        if (platformInfo.is("GXV3350", "GXV3450")) {
            builder.setOnKeyListener((dialog, keyCode, keyEvent) -> {
                // Each key press re-reads the dialpad, so typed digits follow backspace and undo
                // edits.
                final String[] num = {new_contact_dialpad.getText().toString()};
                if (keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
                    switch (keyEvent.getKeyCode()) {
                        case KeyEvent.KEYCODE_0:
                            num[0] += "0";
                            new_contact_dialpad.setText(num[0]);
                            break;
                        case KeyEvent.KEYCODE_1:
                            num[0] += "1";
                            new_contact_dialpad.setText(num[0]);
                            break;
                        case KeyEvent.KEYCODE_2:
                            num[0] += "2";
                            new_contact_dialpad.setText(num[0]);
                            break;
                        case KeyEvent.KEYCODE_3:
                            num[0] += "3";
                            new_contact_dialpad.setText(num[0]);
                            break;
                        case KeyEvent.KEYCODE_4:
                            num[0] += "4";
                            new_contact_dialpad.setText(num[0]);
                            break;
                        case KeyEvent.KEYCODE_5:
                            num[0] += "5";
                            new_contact_dialpad.setText(num[0]);
                            break;
                        case KeyEvent.KEYCODE_6:
                            num[0] += "6";
                            new_contact_dialpad.setText(num[0]);
                            break;
                        case KeyEvent.KEYCODE_7:
                            num[0] += "7";
                            new_contact_dialpad.setText(num[0]);
                            break;
                        case KeyEvent.KEYCODE_8:
                            num[0] += "8";
                            new_contact_dialpad.setText(num[0]);
                            break;
                        case KeyEvent.KEYCODE_9:
                            num[0] += "9";
                            new_contact_dialpad.setText(num[0]);
                            break;
                        case KeyEvent.KEYCODE_STAR:
                            num[0] += "*";
                            new_contact_dialpad.setText(num[0]);
                            break;
                        case KeyEvent.KEYCODE_POUND:
                            num[0] += "#";
                            new_contact_dialpad.setText(num[0]);
                            break;
                    }
                }
                return true;
            });
        }

        builder.setView(view);
        new_contact_dialog = builder.create();
        // Like the parent dialog, this one closes only through its own buttons.
        new_contact_dialog.setCanceledOnTouchOutside(false);
        new_contact_dialog.setCancelable(false);
        new_contact_dialog.show();
    }

    /**
     * Applies a centered alignment span over the whole name so the popup item title renders
     * centered.
     */
    void set_text_center(MenuItem item, String name) {
        SpannableString s = new SpannableString(name);
        s.setSpan(new AlignmentSpan.Standard(Layout.Alignment.ALIGN_CENTER), 0, s.length(), 0);
        item.setTitle(s);
    }
}
