/*
 * Dialog fragment for entering a phone number and placing the call, or for sending DTMF tones,
 * reporting each action to the hosting activity through OnInputListener. onAttach takes the
 * activity as listener and asks it for the current studio. onCreateDialog inflates the pad and
 * wires its buttons and hardware keys. onResume sizes the window and switches between the dialing
 * and DTMF layouts according to dtmfEnabled. The number lives in the phoneNumber field until the
 * view exists and in the EditText afterwards; call() stores what was dialled in
 * PhonerCommands.lastDialledNumber, which the redial button reads back.
 */
package de.beltatix.phonerset;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import com.gs.phone.api.audio.AudioRouteApi;

import de.beltatix.phonerset.SQLServer.PhoneBookActivity;
import de.beltatix.phonerset.studio.StudioConfig;

public class DialpadDialog extends DialogFragment {
    public static final String TAG = "DialpadDialog";
    /**
     * Set to the hosting activity in onAttach; call, DTMF, audio-route and last-calls requests all
     * go through it.
     */
    public OnInputListener onInputListener;
    private Button btnDelete;
    private ImageView btnRedial;
    private Button callout;
    private Button lastcalls;
    private Button phoneBook;
    private Button cancel;
    private ImageButton dtmfCancel;
    private ViewGroup extraDetailslinearLayout;
    private ViewGroup layoutEditText;
    /**
     * Stays false until setButtonColor is called; then the call button is tinted with buttonColor
     * instead of the audio-status color, in both onCreateDialog and onResume.
     */
    private boolean useCustomButtonColor;
    private int buttonColor;
    /**
     * Once setHint is called, hint replaces the default hint in both the dialing and DTMF layouts.
     */
    private boolean useCustomHint;
    private String hint;
    /**
     * The number shown when the dialog is built, and the fallback for getPhoneNumber before then;
     * the default constructor makes it empty so that addPhoneNumber appends to "" rather than
     * producing text that starts with "null".
     */
    private String phoneNumber;
    /**
     * Read through enable_disable_icons in onResume and by the key listener, so set it before the
     * dialog is shown or resumed for the layout to follow it.
     */
    private boolean dtmfEnabled;
    private ImageView btnDTMFicon;
    /**
     * A color resource id, recomputed from PhonerCommands.AUDIO_STATUS by updateCallIconColor.
     */
    private int active_audio_status_color = R.color.Pretalk;
    /**
     * Captured in onAttach; if it is null or the studio lacks database support, onCreateDialog
     * disables the phone book button.
     */
    private StudioConfig currentStudio = null;
    /**
     * Null until onCreateDialog runs, which is why the number setters and getPhoneNumber check it
     * first.
     */
    protected EditText dialpadEdit;

    public DialpadDialog() {
        phoneNumber = "";
    }

    public DialpadDialog(String number) {
        phoneNumber = number;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        try {
            // The host activity must implement OnInputListener; a failed cast is only logged.
            onInputListener = (OnInputListener) getActivity();
        } catch (ClassCastException e) {
            Log.e(TAG, "onAttach: dialpadDialog", e);
        }
        // Fetched once per attach, so onCreateDialog sees the studio that was selected at that
        // moment.
        currentStudio = onInputListener.requestStudio();
    }

    public void setButtonColor(int color) {
        this.useCustomButtonColor = true;
        this.buttonColor = color;
    }

    public void setHint(String hint) {
        useCustomHint = true;
        this.hint = hint;
    }

    /**
     * Trimmed, so a number typed with surrounding spaces is sent and measured without them. Before
     * onCreateDialog (the pad was never shown) it is the stored number, as in setPhoneNumber().
     */
    public String getPhoneNumber() {
        return (dialpadEdit != null ? dialpadEdit.getText().toString() : phoneNumber).trim();
    }

    public void setPhoneNumber(String number) {
        phoneNumber = number;
        setPhoneNumber();
    }

    /**
     * Pushes the stored number into the field and moves the cursor to its end; before the view
     * exists it does nothing, and onCreateDialog calls it later to show the value.
     */
    public void setPhoneNumber() {
        if (dialpadEdit != null) {
            dialpadEdit.setText(phoneNumber);
            dialpadEdit.setSelection(phoneNumber.length());
        }
    }

    /**
     * Appends to the stored number, not to the typed text: with phoneNumber "12" and "99" typed in
     * the field, adding "3" shows "123".
     */
    public void addPhoneNumber(String number) {
        phoneNumber = phoneNumber + number;
        setPhoneNumber();
    }

    public boolean getDtmfEnabled() {
        return dtmfEnabled;
    }

    public void setDtmfEnabled(boolean enabled) {
        this.dtmfEnabled = enabled;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());
        // Passing a null parent is fine here because the view is handed to the AlertDialog through
        // setView at the end.
        View view = getActivity().getLayoutInflater().inflate(R.layout.dialpad_dialog, null);
        dialpadEdit = view.findViewById(R.id.et_dialpad_dialog);
        dialpadEdit.requestFocus();
        btnDelete = view.findViewById(R.id.btnBackspace);
        btnDTMFicon = view.findViewById(R.id.btnDTMFindicator);
        btnRedial = view.findViewById(R.id.btnRedial);
        callout = view.findViewById(R.id.callOut);
        lastcalls = view.findViewById(R.id.lastCalls);
        phoneBook = view.findViewById(R.id.phoneBook);
        cancel = view.findViewById(R.id.cancel);
        dtmfCancel = view.findViewById(R.id.dtmfCancel);
        extraDetailslinearLayout = view.findViewById(R.id.layoutExtraDetails);
        layoutEditText = view.findViewById(R.id.layoutEdittextsContainer);

        /** 1. check studio capabilities if phonebook is supported by the server then call enable_phonebook() */
        if (currentStudio != null && currentStudio.hasDatabaseSupport()) {
            enable_phonebook();
        } else {
            disable_phonebook();
        }
        // Last calls is always enabled whatever the studio supports, unlike the phone book button.
        lastcalls.setEnabled(true);
        lastcalls.setBackgroundTintList(getActivity().getColorStateList(R.color.PadColor));
        lastcalls.setTextColor(ContextCompat.getColor(getContext(), R.color.DefaultButtonText));
        lastcalls.setCompoundDrawablesRelativeWithIntrinsicBounds(null, getActivity().getDrawable(R.drawable.ic_baseline_access_time_24), null, null);

        // Shows a number that was given through the constructor or a setter before the view
        // existed.
        setPhoneNumber();

        // Uses the color worked out before this call: updateCallIconColor applies its argument and
        // only then refreshes active_audio_status_color, so a status change shows from the next
        // call on, e.g. in onResume.
        updateCallIconColor(useCustomButtonColor ? buttonColor : active_audio_status_color);

        btnDelete.setOnClickListener(v -> {
            // Works on the trimmed text: with " 12 " one press leaves "1", since the spaces are
            // dropped before the last character is removed.
            String phoneNo = getPhoneNumber();
            if (phoneNo.length() > 0) {
                //remove last char when delete btn is clicked:
                phoneNo = phoneNo.substring(0, phoneNo.length() - 1);
                btnRedial.setVisibility(View.INVISIBLE);
            } else {
                dialpadEdit.getText().clear();
                btnRedial.setVisibility(View.VISIBLE);
                btnDelete.setVisibility(View.INVISIBLE);
            }
            dialpadEdit.setText(phoneNo);
            dialpadEdit.setSelection(phoneNo.length());
            // After the last digit is removed, e.g. "5" becomes "", the pad switches back to the
            // redial button.
            if(phoneNo.length() == 0) {
                btnRedial.setVisibility(View.VISIBLE);
                btnDelete.setVisibility(View.INVISIBLE);
            }
        });

        // Returning true consumes the long press, so no normal click follows it.
        btnDelete.setOnLongClickListener(v -> {
            dialpadEdit.getText().clear();
            btnRedial.setVisibility(View.VISIBLE);
            btnDelete.setVisibility(View.INVISIBLE);
            return true;
        });

        btnDTMFicon.setOnClickListener(v -> {
            dialpadEdit.getText().clear();
        });

        btnRedial.setOnClickListener(v -> {
            // Fills in the number from the last call() that had input; it is empty until then.
            dialpadEdit.setText(PhonerCommands.lastDialledNumber);
        });

        // A long press on redial empties the field instead.
        btnRedial.setOnLongClickListener(v -> {
            dialpadEdit.getText().clear();
            return true;
        });

        callout.setOnClickListener(v -> {
            // call() ignores an empty number, but the dialog closes either way.
            call();
            dismiss();
        });

        phoneBook.setOnClickListener(v -> {
            // Closes the pad before opening the phone book activity.
            dismiss();
            startActivity(new Intent(getActivity(), PhoneBookActivity.class));
        });

        lastcalls.setOnClickListener(v -> onLastCalls());

        cancel.setOnClickListener(v -> dismiss());

        dtmfCancel.setOnClickListener(v -> dismiss());

        // The call button icon follows the current audio route; if the voice is on neither speaker
        // nor handset, the icon from the layout stays.
        setSpeakerOrHandset();

        builder.setOnKeyListener((dialogInterface, i, keyEvent) -> {
            // Handling of numpad keys presses
            int keyCode = keyEvent.getKeyCode();
            int action = keyEvent.getAction();
            // Only key releases are handled, so each press acts once.
            if (action == KeyEvent.ACTION_UP) {
                if (dtmfEnabled) {
                    // Digit keys become ASCII codes by adding 41: KEYCODE_0 is 7, giving 48 ('0'),
                    // and KEYCODE_9 is 16, giving 57 ('9'). Digit, star and pound keys still
                    // return false, so the dialog's default key handling goes on.
                    if (PhonerCommands.NUMERIC_KEY_CODES.contains(keyCode))
                        onInputListener.sendDTMFTones(keyCode + 41);
                    else if (keyCode == KeyEvent.KEYCODE_STAR)
                        onInputListener.sendDTMFTones(42); // ASCII 42 = '*'
                    else if (keyCode == KeyEvent.KEYCODE_POUND)
                        onInputListener.sendDTMFTones(35); // ASCII 35 = '#'
                }
                // The call, hook pick-up, transfer and speaker keys all place the call and close
                // the dialog. Only call and pick-up select audio usage 1, and only speaker selects
                // 2; transfer leaves the audio route unchanged. Pick-up also makes switching available.
                if (keyCode == KeyEvent.KEYCODE_CALL || keyCode == PhonerCommands.GXV_KEYCODE_HOOK_PICK_UP || keyCode == PhonerCommands.GXV_KEYCODE_TRANSFER || keyCode == PhonerCommands.GXV_KEYCODE_SPEAKER) {
                    call();
                    dismiss();
                    if (keyCode == KeyEvent.KEYCODE_CALL || keyCode == PhonerCommands.GXV_KEYCODE_HOOK_PICK_UP) {
                        onInputListener.switchVoiceCall(PhonerCommands.AUDIO_DEVICE_HANDSET);
                    } else if (keyCode == PhonerCommands.GXV_KEYCODE_SPEAKER) {
                        onInputListener.switchVoiceCall(PhonerCommands.AUDIO_DEVICE_SPEAKER);
                    }
                    if (keyCode == PhonerCommands.GXV_KEYCODE_HOOK_PICK_UP) {
                        onInputListener.setAudioSwitchAvailable(true);
                    }
                    return true;
                }
                // Hang-up closes the pad without dialling.
                if (keyCode == PhonerCommands.GXV_KEYCODE_HOOK_HANG_UP) {
                    dismiss();
                    return true;
                }
                // The conference key is consumed and does nothing, so it has no default effect
                // while the pad is open.
                if (keyCode == PhonerCommands.GXV_KEYCODE_CONFERENCE)
                    return true;
            }
            return false;
        });

        builder.setView(view);
        return builder.create();
    }

    @androidx.annotation.Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @androidx.annotation.Nullable ViewGroup container, @androidx.annotation.Nullable Bundle savedInstanceState) {
        // The dialog shows the layout that onCreateDialog set; the fragment adds no view of its own.
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    void onLastCalls() {
        // The activity handles the last-calls list; the pad stays open.
        onInputListener.requestLastCallsList();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Stretches the dialog window to the full screen width with a height that fits its
        // content; this happens in onResume because the dialog window exists by then.
        ViewGroup.LayoutParams params = getDialog().getWindow().getAttributes();
        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        getDialog().getWindow().setAttributes((android.view.WindowManager.LayoutParams) params);
        // Re-run on every resume so that changes to the audio status, the button color or DTMF
        // mode made while the dialog was hidden show up.
        updateCallIconColor(useCustomButtonColor ? buttonColor : active_audio_status_color);
        enable_disable_icons();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    public void call() {
        String phoneNo = getPhoneNumber();
        // Empty or whitespace-only input sends nothing and leaves lastDialledNumber as it was.
        if (phoneNo.length() > 0) {
            PhonerCommands.lastDialledNumber = getPhoneNumber();
            onInputListener.sendInput(PhonerCommands.lastDialledNumber);
        }
    }

    /**
     * Outside DTMF mode it shows delete and hides redial, the state for a field with text; in DTMF
     * mode both stay as they are.
     */
    private void hideDeleteRedial() {
        if (!dtmfEnabled) {
            btnDelete.setVisibility(View.VISIBLE);
            btnRedial.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Called from onCreateDialog when the studio has database support. The button is enabled with
     * the white icon while PhonerCommands.phonebook_available_3350 is false; while that flag is
     * true it is disabled and shows the red icon and the holdOnAir text color.
     */
    public void enable_phonebook() {
        int active_phonebook = R.drawable.ic_baseline_phonebook_white;
        int inactive_phonebook = R.drawable.ic_baseline_phonebook_red;
        phoneBook.setBackgroundTintList(getActivity().getColorStateList(R.color.PadColor));
        if (!PhonerCommands.phonebook_available_3350) {
            phoneBook.setEnabled(true);
            phoneBook.setTextColor(ContextCompat.getColor(getContext(), R.color.DefaultButtonText));
            phoneBook.setCompoundDrawablesRelativeWithIntrinsicBounds(null, getActivity().getDrawable(active_phonebook), null, null);
        } else {
            phoneBook.setEnabled(false);
            phoneBook.setTextColor(ContextCompat.getColor(getContext(), R.color.holdOnAir));
            phoneBook.setCompoundDrawablesRelativeWithIntrinsicBounds(null, getActivity().getDrawable(inactive_phonebook), null, null);
        }
    }

    /**
     * DTMF mode hides the dialing controls and shows the DTMF indicator and cancel button. It also
     * fixes the input container to 920 px wide; outside DTMF mode it takes the remaining width again,
     * as in the layout. Outside DTMF mode, exactly one of delete or redial is visible, depending on
     * whether text is present.
     */
    public void enable_disable_icons() {
        if (dtmfEnabled) {
            btnDTMFicon.setVisibility(View.VISIBLE);
            dtmfCancel.setVisibility(View.VISIBLE);
            btnDelete.setVisibility(View.INVISIBLE);
            btnRedial.setVisibility(View.INVISIBLE);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(920, LinearLayout.LayoutParams.MATCH_PARENT);
            layoutEditText.setLayoutParams(layoutParams);
            extraDetailslinearLayout.setVisibility(View.GONE);
            phoneBook.setVisibility(View.GONE);
            lastcalls.setVisibility(View.GONE);
            cancel.setVisibility(View.GONE);
            callout.setVisibility(View.GONE);
            updateHint(useCustomHint ? hint : getString(R.string.send_dtmf));
        } else {
            btnDTMFicon.setVisibility(View.INVISIBLE);
            dtmfCancel.setVisibility(View.GONE);
            // Width 0 with weight 1 lets the LinearLayout give the container all the space its
            // siblings leave.
            layoutEditText.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1));
            callout.setVisibility(View.VISIBLE);
            extraDetailslinearLayout.setVisibility(View.VISIBLE);
            phoneBook.setVisibility(View.VISIBLE);
            lastcalls.setVisibility(View.VISIBLE);
            cancel.setVisibility(View.VISIBLE);
            if(getPhoneNumber().length() > 0) {
                btnDelete.setVisibility(View.VISIBLE);
                btnRedial.setVisibility(View.INVISIBLE);
            } else {
                btnDelete.setVisibility(View.INVISIBLE);
                btnRedial.setVisibility(View.VISIBLE);
            }
            updateHint(useCustomHint ? hint : getString(R.string.phoneNumber));
        }
    }

    /**
     * Tints the call button with the given color resource, then maps AUDIO_STATUS to
     * active_audio_status_color: 0 gives Hold, 3 gives OnAir, and anything else, including the
     * starting value 4, gives Pretalk. Callers without a custom color pass that mapped value the
     * next time.
     */
    public void updateCallIconColor(int color) {
        if (PhonerCommands.AUDIO_STATUS == 0) {
            active_audio_status_color = R.color.Hold;
        } else if (PhonerCommands.AUDIO_STATUS == 3) {
            active_audio_status_color = R.color.OnAir;
        } else {
            active_audio_status_color = R.color.Pretalk;
        }
        callout.setBackgroundTintList(getContext().getColorStateList(color));
    }

    private void updateHint(String hint) {
        dialpadEdit.setHint(hint);
    }

    public void setSpeakerOrHandset() {
        int onSpeaker = R.drawable.ic_volume_up_42dp;
        int onHandset = R.drawable.ic_call_42;
        if (AudioRouteApi.isVoiceOnSpeaker()) {
            callout.setCompoundDrawablesRelativeWithIntrinsicBounds(null, getActivity().getDrawable(onSpeaker), null, null);
        } else if (AudioRouteApi.isVoiceOnHandset()) {
            callout.setCompoundDrawablesRelativeWithIntrinsicBounds(null, getActivity().getDrawable(onHandset), null, null);
        }
    }

    /**
     * Used when there is no studio or it lacks database support; greys out the button and disables
     * it.
     */
    public void disable_phonebook() {
        phoneBook.setEnabled(false);
        phoneBook.setBackgroundTintList(getActivity().getColorStateList(R.color.DisableColor));
        phoneBook.setTextColor(ContextCompat.getColor(getContext(), R.color.DisabledButtonText));
        phoneBook.setCompoundDrawablesRelativeWithIntrinsicBounds(null, getActivity().getDrawable(R.drawable.ic_baseline_phonebook_disabled), null, null);
    }

    @Override
    public void dismiss() {
        // The text is cleared after closing; the phoneNumber field keeps its value and is shown
        // again the next time onCreateDialog runs.
        super.dismiss();
        dialpadEdit.getText().clear();
    }

    /**
     * Implemented by the hosting activity. sendDTMFTones receives an ASCII code, and
     * switchVoiceCall receives a PhonerCommands.AUDIO_DEVICE_* value.
     */
    public interface OnInputListener {
        void sendInput(String input);
        void sendDTMFTones(int ascii);
        void switchVoiceCall(int audioSwitchUsage);
        StudioConfig requestStudio();
        void setAudioSwitchAvailable(boolean availability);
        void requestLastCallsList();
    }
}
