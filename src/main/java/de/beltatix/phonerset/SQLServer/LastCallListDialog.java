/*
 * Shows the latest calls of the selected studio in a dialog and lets a tap call one back.
 * onCreateDialog builds the list with an empty adapter and starts the query at once; the service
 * callback later fills the adapter with both the caller maps and the Caller objects built from the
 * same rows, then refreshes it. A tapped row's number is broadcast locally to MainActivity, after
 * which the dialog closes and MainActivity is brought to the front. Without a service, as after
 * re-creation through the no-argument constructor, the query is skipped and the list stays empty.
 */
package de.beltatix.phonerset.SQLServer;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import de.beltatix.phonerset.MainActivity;
import de.beltatix.phonerset.Platform.Info;
import de.beltatix.phonerset.R;
import de.beltatix.phonerset.data.database.CallerRow;
import de.beltatix.phonerset.data.database.CallerRowFactory;
import de.beltatix.phonerset.data.mapper.CallerMapper;
import de.beltatix.phonerset.data.models.Caller;
import de.beltatix.phonerset.service.QueryResult;
import de.beltatix.phonerset.service.SqlQueryCallback;
import de.beltatix.phonerset.service.SqlService;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class LastCallListDialog extends AppCompatDialogFragment {

    private static final String TAG = "LastCallListDialog";

    private SqlService sqlService;
    private boolean bound = false;

    AlertDialog.Builder builder;
    private ListView listView;
    private Info platformInfo;
    int text_size = 18;
    String[] from = new String[]{"CallerFirstName", "CallerLastName", "CallerCity", "LastCall", "DirectionIcon", "LastCallEnd"};
    int[] to = new int[]{R.id.lastCalls_firstName, R.id.lastCalls_lastName, R.id.lastCalls_city, R.id.last_called_number, R.id.last_called_direction};
    LastCallsListAdapter adapter;
    Caller selectedCaller = null;
    boolean SQL_SERVER_IS_CONNECTED;
    int system_index;

    private CallerMapper callerMapper;
    List<Caller> callers;

    public LastCallListDialog(SqlService sqlService) {
        this.sqlService = sqlService;
        // Marks the service as usable; getLastCalls checks this flag together with a non-null
        // service.
        this.bound = true;
    }

    // Used when the framework re-creates the dialog; without the service it lists no calls.
    public LastCallListDialog() {
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        builder = new AlertDialog.Builder(requireActivity());

        LayoutInflater inflater = getActivity().getLayoutInflater();

        View view = inflater.inflate(R.layout.last_call_list_dialog, null);

        listView = view.findViewById(R.id.dialogListView);
        // Starts with an empty map list, so the list shows nothing until the query callback
        // replaces both adapter lists.
        adapter = new LastCallsListAdapter(getActivity(), new ArrayList<>(), R.layout.last_call_list_dialog, from, to);

        listView.setAdapter(adapter);
        listView.setTextFilterEnabled(true);
        // A tap calls the chosen caller's number back through MainActivity.
        listView.setOnItemClickListener((adapterView, view1, i, l) -> {
            // The click position indexes the adapter's Caller list, which the callback fills from
            // the same result as the row maps.
            selectedCaller = adapter.getCallerAt(i);
            Log.d(TAG, String.format("onSuccess: forward selected number to MainActivity to start a call: %s", selectedCaller));
            lastCallNumber(selectedCaller.getPhoneNumber());
        });
        callerMapper = new CallerMapper();
        // The current studio's system index, as MainActivity keeps it.
        system_index = requireActivity().getSharedPreferences("selectedStudio", Context.MODE_PRIVATE).getInt("systemIndex", 0);
        // system_index and callerMapper must be set before this call, since the query text and the
        // callback both use them.
        getLastCalls();
        Log.d(TAG, String.format("onCreateDialog: database query dispatched."));

        platformInfo = Info.getInstance();

        TextView title = new TextView(getActivity());
        title.setText(R.string.last_calls);
        title.setTypeface(null, Typeface.BOLD);

        // The title size depends on the device model: 24 for the first two models listed, 26 for
        // the third and 28 for any other.
        if(platformInfo.is("GXV3350", "GXV3450")) {
            this.text_size = 24;
        } else if(platformInfo.is("GXV3370")) {
            this.text_size = 26;
        } else {
            this.text_size = 28;
        }

        title.setPadding(50, 15, 10, 10);
        title.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        title.setTextColor(Color.WHITE);
        title.setTextSize(this.text_size);
        // The clear icon sits at the end of the title, and a click anywhere on the title closes
        // the dialog.
        title.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.ic_sharp_clear_24), null);
        title.setOnClickListener(v -> dismiss());

        builder.setCustomTitle(title);
        builder.setView(view);

        return builder.create();
    }

    private void lastCallNumber(String number) {

        Intent sendContactIntent = new Intent();
        sendContactIntent.setAction("LAST_CALL_DETAILS");
        sendContactIntent.putExtra("Number", number);

        /** Send a request of last call number details to MainActivity to join a call for that numbers */
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(requireActivity());
        localBroadcastManager.sendBroadcast(sendContactIntent);

        // The broadcast is sent first, while the fragment is still attached, since requireActivity
        // throws on a detached fragment.
        routeToMainActivity();
    }

    private void routeToMainActivity() {
        dismiss();
        Intent intent = new Intent(getContext(), MainActivity.class);
        // With CLEAR_TOP and SINGLE_TOP, an existing MainActivity in the task is reused and
        // everything above it is removed, rather than a new instance being stacked.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);

    }

    @Override
    public void onResume() { super.onResume(); }

    @Override
    public void show(FragmentManager manager, String tag) { super.show(manager, tag); }

    void getLastCalls() {

        String sqlStatement;

        // Runs only with a service from the first constructor; otherwise nothing is queried and no
        // callback fires.
        if(this.bound && this.sqlService != null) {
            // Picks calls of this system index whose CodecParameter is empty or null, newest
            // CallEnd first, capped at 50 rows. Callers and cities are left-joined, so calls
            // without a known caller still appear, with null name and city columns. With
            // system_index 3 the filter reads SystemIndex = '3'.
            sqlStatement = String.format("SELECT\n" +
                    "\tTH_CallHistory.CallID,\n" +
                    "\tTH_CallHistory.CallerID,\n" +
                    "\tTH_Caller.FirstName,\n" +
                    "\tTH_Caller.LastName,\n" +
                    "\tTH_CallHistory.DisplayName,\n" +
                    "\tTH_City.CityID,\n" +
                    "\tTH_City.City AS CityName,\n" +
                    "\tTH_CallHistory.PhoneNumber,\n" +
                    "\tTH_CallHistory.CallState,\n" +
                    "\tTH_CallHistory.CallStart,\n" +
                    "\tTH_CallHistory.CallEnd\n" +
                    "FROM TH_CallHistory\n" +
                    "LEFT JOIN TH_Caller\n" +
                    "\tON TH_CallHistory.CallerID = TH_Caller.CallerID\n" +
                    "LEFT JOIN TH_City\n" +
                    "\tON TH_Caller.CityID = TH_City.CityID\n" +
                    "WHERE\n" +
                    "\tTH_CallHistory.SystemIndex = '%d' AND\n" +
                    "\t(TH_CallHistory.CodecParameter = '' OR TH_CallHistory.CodecParameter IS NULL)\n" +
                    "ORDER BY CallEnd DESC OFFSET 0 ROWS\n" +
                    "FETCH NEXT 50 ROWS ONLY;", system_index);

            this.sqlService.executeQuery(sqlStatement, new SqlQueryCallback() {

                @Override
                public void onSuccess(QueryResult result) {
                    Log.d(TAG, String.format("onSuccess: database results %d", result.rows.size()));

                    // Each result row becomes a CallerRow, and the mapper then turns the whole
                    // list into Caller objects.
                    List<CallerRow> callerRows = new ArrayList<>();
                    for (Map<String, Object> row : result.rows) {
                        // Use CallerRowFactory to create CallerRow object
                        callerRows.add(CallerRowFactory.fromMap(row));
                    }
                    callers = callerMapper.map(callerRows);
                    // Both adapter lists come from the same callers list, so the counts, map
                    // lookups and getCallerAt stay aligned by position; notifyDataSetChanged must
                    // follow to redraw the rows.
                    adapter.setCallerList(callers.stream().map(caller -> callerMapper.toMap(caller)).collect(Collectors.toList()));
                    adapter.setCallers(callers);
                    adapter.notifyDataSetChanged();
                }

                @Override
                public void onError(Exception e) {
                    // Failures only log, and the list keeps whatever it showed before.
                    Log.w(TAG, "onError: Could not load last calls list from database");
                }

                @Override
                public void onTimeout() {
                    Log.w(TAG, "onError: Loading last calls list from database timed out");
                }

            }, true);

        }
    }
}
