/*
 * Builds a confirmation dialog whose message comes from the reused autosave_dialog layout and
 * whose dark custom title is sized per platform. Only the positive button does anything: it posts
 * a local broadcast through the hosting activity. The show override commits the add transaction
 * itself and swallows IllegalStateException, so a call made after the activity saved its state
 * leaves the dialog unshown instead of crashing.
 */
package de.beltatix.phonerset.AlertDialogs;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import de.beltatix.phonerset.PhonerCommands;
import de.beltatix.phonerset.Platform.Info;
import de.beltatix.phonerset.R;

/**
 * Asks before all droppable lines are dropped. "Yes" sends the local DROPALL_LINES broadcast,
 * which MainActivity answers by disconnecting the lines.
 */
public class DropAllDialog extends AppCompatDialogFragment {

    public static final String TAG = "DropAllDialog";
    private Info platformInfo;

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // The layout is shared with the autosave dialog; its restartText view holds the message
        // here.
        View view = getActivity().getLayoutInflater().inflate(R.layout.autosave_dialog, null);
        TextView textView = view.findViewById(R.id.restartText);
        textView.setText(getString(R.string.drop_all_lines_message));
        // Fetched on every dialog creation and used only for the title size below.
        platformInfo = Info.getInstance();

        // A custom title view replaces the builder's title so that its colours, padding and
        // boldness can be set directly.
        TextView title = new TextView(getActivity());
        title.setText("DROP ALL");
        title.setTypeface(null, Typeface.BOLD);
        title.setPadding(30, 20, 10, 20);
        title.setBackgroundColor(Color.DKGRAY);
        title.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        title.setTextColor(Color.WHITE);
        // Title text is 18 on GXV3350/GXV3450 and 24 on other platforms.
        title.setTextSize((platformInfo.is("GXV3350", "GXV3450") ? 18 : 24));
        builder.setCustomTitle(title);

        builder.setView(view)
                .setNeutralButton("No", (dialogInterface, i) -> {})
                .setPositiveButton("Yes", (dialogInterface, i) -> dropAllLines());
        return builder.create();
    }

    /**
     * The intent carries only the action, with no extras, and goes only to receivers registered
     * with LocalBroadcastManager in this process.
     */
    private void dropAllLines() {
        Intent intent = new Intent();
        intent.setAction(PhonerCommands.DROPALL_LINES);
        LocalBroadcastManager.getInstance(requireActivity()).sendBroadcast(intent);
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
