/*
 * Shows a password prompt whose field underline follows the stored background theme and whose
 * title size depends on the platform. On OK the typed text is compared with the value stored under
 * the settingsPassword key in the default shared preferences; on a match SettingsActivity starts,
 * and otherwise the dialog just closes. With no stored password, the lookup default is "", so an
 * empty input opens the settings. The show override commits the add itself and swallows
 * IllegalStateException, so a call after the state is saved shows nothing.
 */
package de.beltatix.phonerset.AlertDialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.preference.PreferenceManager;

import de.beltatix.phonerset.Platform.Info;
import de.beltatix.phonerset.R;
import de.beltatix.phonerset.SettingsActivity;

/**
 * Asks for the settings password that SettingsActivity stores in the default preferences. The
 * settings open only when the input equals it; any other input just closes the dialog.
 */
public class PasswordDialog extends AppCompatDialogFragment {

    public static final String TAG = "PasswordDialog";
    private Info platformInfo;

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        View view = getActivity().getLayoutInflater().inflate(R.layout.settings_password_dialog, null);
        EditText passwordInput = view.findViewById(R.id.settingsPasswordInput);
        // The underline is the opposite shade of the theme, as in the settings password dialog.
        SharedPreferences background_shared_preferences = getActivity().getSharedPreferences("highBackground", Context.MODE_PRIVATE);
        // An unset value reads as "", so every state except "dark" gets the dark underline.
        String stateBackground = background_shared_preferences.getString(getString(R.string.background_color_set), "");
        if (stateBackground.equals("dark")) passwordInput.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.colored_underline_light));
        else passwordInput.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.colored_underline_dark));

        platformInfo = Info.getInstance();
        TextView title = new TextView(getActivity());
        title.setText("ENTER PASSWORD");
        title.setTypeface(null, Typeface.BOLD);
        title.setBackgroundColor(Color.DKGRAY);
        title.setPadding(30, 20, 10, 20);
        // Gravity.LEFT keeps the title on the left even in right-to-left layouts.
        title.setGravity(Gravity.LEFT);
        title.setTextColor(Color.WHITE);
        // These are the same sizes as the other dialog titles: 18 on the two listed models and 24
        // elsewhere.
        title.setTextSize((platformInfo.is("GXV3350", "GXV3450") ? 18 : 24));
        builder.setCustomTitle(title);

        builder.setView(view)
                .setNeutralButton(" Cancel ", (dialogInterface, i) -> {
                })
                .setPositiveButton(" OK ", (dialogInterface, i) -> {
                    // The preferences are read at click time, so a password changed since the
                    // dialog was built is the one compared.
                    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
                    String settings_password = preferences.getString(getString(R.string.settingsPassword), "");
                    // The comparison is exact and case-sensitive, with no trimming, so a leading
                    // or trailing space makes it fail.
                    if (passwordInput.getText().toString().equals(settings_password)) {
                        startActivity(new Intent(getActivity(), SettingsActivity.class));
                    }
                });
        return builder.create();
    }

    @Override
    public void show(@NonNull FragmentManager manager, String tag) {
        // The add is committed here instead of via super.show so the exception can be caught.
        try {
            FragmentTransaction fragmentTransaction = manager.beginTransaction();
            fragmentTransaction.add(this, tag);
            fragmentTransaction.commit();
        } catch (IllegalStateException ignored) {
        }
    }
}
