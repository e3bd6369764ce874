/*
 * Shows a dialog listing the last called numbers; tapping a number broadcasts it locally under the
 * last-call action, closes the dialog and brings the main activity to the front. The numbers
 * travel in the fragment arguments, which onCreateDialog reads back into the list that the row
 * adapter shows. The title is a clickable text view with a clear icon that closes the dialog, and
 * its text size depends on the device model reported by the platform info. show adds the fragment
 * in its own transaction and drops the request when the state is already saved.
 */
package de.beltatix.phonerset.LocalStorageData;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import de.beltatix.phonerset.MainActivity;
import de.beltatix.phonerset.PhonerCommands;
import de.beltatix.phonerset.Platform.Info;
import de.beltatix.phonerset.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class LocalListDialog extends DialogFragment
{
    public static final String TAG = "LocalListDialog";
    private static final String ARG_LAST_CALLED = "lastCalled";
    private Info platformInfo;
    int text_size = 18;
    List<String> localLastCalledList;

    /**
     * The form the fragment framework uses when it recreates the dialog; the list comes back from
     * the arguments.
     */
    public LocalListDialog()
    {
    }

    /**
     * The numbers are kept in the fragment's arguments, as they are now, so a recreated dialog
     * lists them too.
     */
    public LocalListDialog(List<String> localLastCalledList)
    {
        Bundle args = new Bundle();
        // A copy is stored, so later changes to the caller's list do not reach the dialog.
        args.putStringArrayList(ARG_LAST_CALLED, new ArrayList<>(localLastCalledList));
        setArguments(args);
    }

    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        localLastCalledList = getArguments().getStringArrayList(ARG_LAST_CALLED);
        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.last_call_list_dialog, null);
        ListView listView = view.findViewById(R.id.dialogListView);
        // Set an Array list
        ArrayAdapter adapter = new LocalArrayAdapter(getActivity(),
                                                     R.layout.local_lastcall_layout,
                                                     R.id.tvLastCallNumber,
                                                     localLastCalledList);
        // The divider color has zero alpha, so rows are separated by no visible line.
        listView.setDivider(new ColorDrawable(Color.parseColor("#00ff0000")));
        listView.setAdapter(adapter);
        // The number is read from the tapped row's text view, which getView filled from the list
        // at that position.
        listView.setOnItemClickListener((parent, itemView, position, id) ->
        {
            // Getting the number text view of the clicked item
            TextView textView = itemView.findViewById(R.id.tvLastCallNumber);
            // Getting the stored string from getText()
            String number = textView.getText().toString();
            lastCallNumber(number);
        });

        platformInfo = Info.getInstance();
        // Title
        TextView title = new TextView(getActivity());
        title.setText(R.string.last_calls);
        title.setTypeface(null, Typeface.BOLD);
        // The title size depends on the model: 24 for the first two models checked, 26 for the
        // third and 28 for every other device, so the starting value 18 is always replaced before
        // it is used.
        if (platformInfo.is("GXV3350", "GXV3450"))
        {
            text_size = 24;
        }
        else if (platformInfo.is("GXV3370"))
        {
            text_size = 26;
        }
        else
        {
            text_size = 28;
        }
        title.setPadding(50, 15, 10, 10);
        title.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        title.setTextColor(Color.WHITE);
        title.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.ic_sharp_clear_24), null);
        title.setTextSize(text_size);
        // The whole title, not only the clear icon at its end, closes the dialog on a tap.
        title.setOnClickListener(v ->
        {
            // closing dialog
            dismiss();
        });

        builder.setCustomTitle(title);
        builder.setView(view);
        return builder.create();
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public void show(@NonNull FragmentManager manager, String tag)
    {
        // commit throws IllegalStateException once the activity state has been saved; that case is
        // caught and the dialog is then simply not shown.
        try
        {
            FragmentTransaction fragmentTransaction = manager.beginTransaction();
            fragmentTransaction.add(this, tag);
            fragmentTransaction.commit();
        }
        catch (IllegalStateException e)
        {
            // ignore state loss exception
        }
    }

    private void lastCallNumber(String number)
    {
        Intent sendContactIntent = new Intent();
        // The broadcast goes out before the dialog is dismissed, carrying the number under the
        // extra key Number, for receivers registered on the local broadcast manager.
        sendContactIntent.setAction(PhonerCommands.LAST_CALL_DETAILS);
        sendContactIntent.putExtra("Number", number);
        LocalBroadcastManager.getInstance(Objects.requireNonNull(getActivity())).sendBroadcast(sendContactIntent);
        routeToMainActivity();
    }

    private void routeToMainActivity()
    {
        dismiss();
        Intent intent = new Intent(getContext(), MainActivity.class);
        // With CLEAR_TOP and SINGLE_TOP, a running main activity has the activities above it
        // removed and gets the intent as a new intent instead of being created again.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
    }
}
