/*
 * A dialog fragment that shows the large dial pad layout inside an AlertDialog. It forwards what
 * the user does to an OnInputListener: the typed number, a DTMF value, or a request for the
 * last-calls list. enable_disable_icons switches the controls between dialing mode and DTMF mode
 * by reading the static PhonerCommands.showDtmfIcon. The contact buttons depend on whether
 * current_device equals PhonerCommands.DEVICE.THIPPRO. The Button, EditText and layout fields and
 * onInputListener must refer to real objects before these methods run, because each method uses
 * them directly.
 */
package de.beltatix.phonerset;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

public class DialpadDialogLarge extends DialogFragment {
    public static final String TAG = "DialpadDialogLarge";
    int GS_SCREEN_SIZE;
    int current_device = 0; // init
    /**
     * A color resource id, which updateCallIconColor overwrites based on
     * PhonerCommands.AUDIO_STATUS.
     */
    int active_audio_status_color = R.color.Pretalk; // init color pretalk

    private String telNumber;
    EditText dialpadEdit;
    Button phoneBook;
    Button lastcalls;
    Button cancel ;
    Button callout;
    Button btnDelete;
    Button btnDTMFicon;
    Button dtmfCancel;
    LinearLayout layoutEditText;
    LinearLayout extraDetailslinearLayout;
    /**
     * Public so the owner can assign it; send_ascii_values, call and pick_lastcalls_list all call
     * it without a null check.
     */
    public DialpadDialogLarge.OnInputListener onInputListener;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The dialog shows the layout that onCreateDialog set; the fragment adds no view of its own.
        return super.onCreateView(inflater, container, savedInstanceState);
    }
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());
        // Get the layout inflater
        LayoutInflater inflater = getActivity().getLayoutInflater();

        // The view is inflated with no parent and handed to the builder, so the AlertDialog owns
        // the layout.
        View view = inflater.inflate(R.layout.dialpad_dialog_large, null);
        // Inflate and set the layout for the dialog
        // Pass null as the parent view because its going in the dialog layout


        builder.setView(view);
        // Create the AlertDialog object
        return builder.create();
    }

    @Override
    public void onResume() {
        super.onResume();
    }
    @Override
    public void onStart(){
        super.onStart();
    }
    @Override
    public void onPause(){
        super.onPause();
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Implemented by the owner of the dialog; each method matches one user action forwarded by the
     * private helpers below.
     */
    public interface OnInputListener{
        void sendInput(String input);
        void senddtmftones_dialpad(int value);
        void sendLastCallList();
    }
    @Override
    public void show(FragmentManager manager, String tag) {
        // If the manager has already saved its state, the transaction throws
        // IllegalStateException. It is caught here, so the dialog is not added and the caller gets
        // no error.
        try {
            FragmentTransaction fragmentTransaction = manager.beginTransaction();
            fragmentTransaction.add(this, tag);
            fragmentTransaction.commit();
        } catch (IllegalStateException ignored) {
        }
    }
    private void send_ascii_values(int converted_value){
        onInputListener.senddtmftones_dialpad(converted_value);// Send DTMF value as integer to the listener
    }
    private void call() {
        // Sends the field's text exactly as typed, which may be an empty string.
        String number = dialpadEdit.getText().toString();
        onInputListener.sendInput(number);
    }
    void pick_lastcalls_list(){
        onInputListener.sendLastCallList();
    }
    public void enable_disable_icons(){// Dynamisch Textfeld und Buttons laden, je nachdem was genutzt werden soll.

        // Both branches set the same ten view properties, so either mode can safely follow the
        // other when the flag changes.
        if(PhonerCommands.showDtmfIcon) {
            btnDTMFicon.setVisibility(View.VISIBLE);
            dtmfCancel.setVisibility(View.VISIBLE);
            btnDelete.setVisibility(View.INVISIBLE);
            //Textfeld breit machen
            LinearLayout.LayoutParams lParams = new LinearLayout.LayoutParams(920, LinearLayout.LayoutParams.MATCH_PARENT);
            // Width 920 is in pixels, so in DTMF mode the field has a fixed width at every screen
            // density. The dialing branch instead uses width 0 with weight 1 to fill the rest of
            // the row.
            layoutEditText.setLayoutParams(lParams);
            //Verberge Details
            extraDetailslinearLayout.setVisibility(View.GONE);
            //Verbirg Phonebook und lastcall und cancel und callout
            phoneBook.setVisibility(View.GONE);
            lastcalls.setVisibility(View.GONE);
            cancel.setVisibility(View.GONE);
            callout.setVisibility(View.GONE);
            dialpadEdit.setHint(getString(R.string.send_dtmf));
        }
        else{
                btnDTMFicon.setVisibility(View.INVISIBLE);
                dtmfCancel.setVisibility(View.GONE);
                layoutEditText.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1));
                callout.setVisibility(View.VISIBLE);
                extraDetailslinearLayout.setVisibility(View.VISIBLE);
                // current_device starts at 0, so the phonebook stays hidden unless the field holds
                // the THIPPRO value.
                if(current_device == PhonerCommands.DEVICE.THIPPRO)
                    phoneBook.setVisibility(View.VISIBLE);
                else
                    phoneBook.setVisibility(View.GONE);
                lastcalls.setVisibility(View.VISIBLE);
                cancel.setVisibility(View.VISIBLE);
                btnDelete.setVisibility(View.VISIBLE);
                dialpadEdit.setHint(getString(R.string.phoneNumber));
        }
    }
    /**
     * Example: AUDIO_STATUS 3 stores R.color.OnAir, and 1 falls through to R.color.Pretalk. The
     * button tint, however, always comes from new_color.
     */
    public void updateCallIconColor(int new_color){
        // remember the color matching the current audio status
        if(PhonerCommands.AUDIO_STATUS == 0) active_audio_status_color = R.color.Hold;
        else
            if(PhonerCommands.AUDIO_STATUS == 3) active_audio_status_color = R.color.OnAir;
            else
                active_audio_status_color = R.color.Pretalk;

        // tint the call button with the given color
        callout.setBackgroundTintList(getContext().getColorStateList(new_color));

    }
    public void enable_contacts_buttons(){
        int active_phonebook = R.drawable.ic_baseline_phonebook_white;
        int active_lastcalls = R.drawable.ic_baseline_access_time_24;

        // Only the THIPPRO device gets both buttons enabled and restyled with the pad tint, the
        // default text color and their top icons.
        if(current_device == PhonerCommands.DEVICE.THIPPRO) {
            phoneBook.setEnabled(true);
            lastcalls.setEnabled(true);

            phoneBook.setBackgroundTintList(getActivity().getColorStateList(R.color.PadColor));
            phoneBook.setTextColor(ContextCompat.getColor(getContext(), R.color.DefaultButtonText));        // Set Textcolor to style defaults
            phoneBook.setCompoundDrawablesRelativeWithIntrinsicBounds(null, getActivity().getDrawable(active_phonebook), null, null);
            lastcalls.setBackgroundTintList(getActivity().getColorStateList(R.color.PadColor));
            lastcalls.setTextColor(ContextCompat.getColor(getContext(), R.color.DefaultButtonText));        // Set Textcolor to style defaults
            lastcalls.setCompoundDrawablesRelativeWithIntrinsicBounds(null, getActivity().getDrawable(active_lastcalls), null, null);
        }
        else
        {
            // On other devices lastcalls is left untouched; only the phonebook is disabled and
            // removed from the layout.
            phoneBook.setEnabled(false);
            phoneBook.setVisibility(View.GONE);// Hide it not usable
        }
    }
}
