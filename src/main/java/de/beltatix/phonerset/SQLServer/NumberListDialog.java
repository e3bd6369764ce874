/*
 * Lists a contact's phone numbers in a dialog and, after a tap, passes the chosen number to
 * MainActivity. The title and numbers are kept in the fragment arguments, and onCreateDialog reads
 * them back from there, so a dialog re-created through the no-argument constructor shows the same
 * content. A tap highlights the row and broadcasts the number locally at once; one second later,
 * on the main thread, the dialog closes and MainActivity is brought to the front. Showing goes
 * through a plain add transaction that gives up quietly when the state was already saved.
 */
package de.beltatix.phonerset.SQLServer;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import de.beltatix.phonerset.MainActivity;
import de.beltatix.phonerset.Platform.Info;
import de.beltatix.phonerset.R;
import de.beltatix.phonerset.data.models.PhoneNumber;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

//===============================================This class will display all available number for a selected contact===============//

public class NumberListDialog extends AppCompatDialogFragment {

    public static final String TAG = "NumberListDialog";
    private static final String ARG_TITLE = "title";
    private static final String ARG_NUMBERS = "numbers";

    private ListView listView;
    ArrayList<PhoneNumber> numbers;

    private Info platformInfo;

    /**
     * Both the fields and the arguments are set, but onCreateDialog overwrites the fields from the
     * arguments.
     */
    public NumberListDialog(String _title, ArrayList<PhoneNumber> _numbers) {
        this.dialog_title = _title;
        this.numbers = _numbers;
        Bundle args = new Bundle();
        args.putString(ARG_TITLE, _title);
        args.putParcelableArrayList(ARG_NUMBERS, _numbers);
        setArguments(args);
    }

    // Used when the framework re-creates the dialog; title and numbers come from the arguments.
    public NumberListDialog() {
    }
    int textSize = 18;
    int close_padding_left = 0;
    String dialog_title;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The arguments must be present: the two-argument constructor sets them, and the framework
        // restores them when it re-creates the fragment.
        dialog_title = getArguments().getString(ARG_TITLE);
        numbers = getArguments().getParcelableArrayList(ARG_NUMBERS);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        LayoutInflater inflater = getActivity().getLayoutInflater();

        View view = inflater.inflate(R.layout.number_list_view_dialog, null);

        listView = view.findViewById(R.id.numberListView);

        // Items are PhoneNumber objects.
        ArrayAdapter<String> arrayAdapter = new NumberListAdapter(getActivity(), android.R.layout.simple_list_item_1, numbers);

        listView.setAdapter(arrayAdapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Log.d(TAG, String.format("onItemClick: highlight ListItem %s \u2192 %s", parent, view));
                view.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.listview_choices_selected)); // set the color of an item, when it is clicked.
                // The adapter's items are PhoneNumber objects, so the cast reads the number
                // straight from the tapped item.
                String phoneNumber = ((PhoneNumber) parent.getItemAtPosition(position)).getNumber();
                // The 1000 ms delay keeps the highlighted row on screen for a second before the
                // dialog closes.
                lastCallNumber(phoneNumber, 1000);
            }
        });

        platformInfo = Info.getInstance();

        if(this.platformInfo.is("GXV3350", "GXV3450")) {
            this.close_padding_left = 335;
        } else {
            this.close_padding_left = 235;
        }

        TextView title = new TextView(getActivity());
        title.setText(this.dialog_title);
        title.setTypeface(null, Typeface.BOLD);

        // The title size depends on the device model: 24 for the first two models listed, 26 for
        // the third and 28 for any other.
        if(this.platformInfo.is("GXV3350", "GXV3450")) {
            this.textSize = 24;
        } else if(this.platformInfo.is("GXV3370")) {
            this.textSize = 26;
        } else {
            this.textSize = 28;
        }

        title.setPadding(50, 15, 10, 10);
        title.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        title.setTextColor(Color.WHITE);
        title.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.ic_sharp_clear_24), null);
        title.setTextSize(this.textSize);
        // A tap anywhere on the title, including its clear icon, closes the dialog.
        title.setOnClickListener(v -> dismiss());

        builder.setView(view);
        builder.setCustomTitle(title);

        return builder.create();
    }

    private void lastCallNumber(String number, int millis) {

        Intent sendContactIntent = new Intent();
        sendContactIntent.setAction("LAST_CALL_DETAILS");
        sendContactIntent.putExtra("Number", number);

        /** Send a request of last call number details to MainActivity to join a call for that numbers */
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(getActivity());
        // The broadcast is sent immediately and does not depend on the delayed routing below, so
        // MainActivity receives the number even if the dialog closes before the timer fires.
        localBroadcastManager.sendBroadcast(sendContactIntent);

        // java.util.Timer runs the task on its own background thread, which hands dismiss and
        // startActivity to the main thread.
        Timer timer = new Timer();
        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                new Handler(Looper.getMainLooper()).post(() -> routeToMainActivity());
            }
        };

        // Scheduled to run TimerTask after the millis param in the method argument
        timer.schedule(timerTask, millis);
    }

    private void routeToMainActivity() {
        // The dialog may be closed by then: by an earlier tap, or by its title.
        if (!isAdded()) return;
        dismiss();
        Intent intent = new Intent(getContext(), MainActivity.class);
        // CLEAR_TOP with SINGLE_TOP reuses an existing MainActivity in the task and removes the
        // screens above it.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);

    }

    @Override
    public void onResume() { super.onResume(); }

    @Override
    public void show(FragmentManager manager, String tag){

        // Adds the fragment by tag in a plain transaction; commit throws IllegalStateException
        // once the host has saved its state, and in that case the dialog is simply not shown.
        try {
            FragmentTransaction fragmentTransaction = manager.beginTransaction();
            fragmentTransaction.add(this, tag);
            fragmentTransaction.commit();
        } catch (IllegalStateException e) {}

    }
}
