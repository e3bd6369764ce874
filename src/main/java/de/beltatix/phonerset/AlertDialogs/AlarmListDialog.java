/*
 * Shows a dialog with three status rows, for system, app and database alarms, each coloured red,
 * green or grey from a string state. The states travel through the fragment arguments so the
 * framework can rebuild the dialog. onCreateDialog reads them back, inflates the layout, sizes a
 * custom title by device model and picks one indicator drawable per state. The database row
 * appears only when the database flag is set. show adds the fragment through its own transaction
 * and drops an IllegalStateException instead of passing it on.
 */
package de.beltatix.phonerset.AlertDialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import de.beltatix.phonerset.Platform.Info;
import de.beltatix.phonerset.R;

public class AlarmListDialog extends AppCompatDialogFragment{
public static final String TAG = "AlarmListDialog";
private static final String ARG_APP_ALARM = "appAlarm";
private static final String ARG_SYS_ALARM = "sysAlarm";
private static final String ARG_SQL_ALARM = "sqlAlarm";
private static final String ARG_SQL_ON = "sqlOn";
RelativeLayout sysAlarmContainer;
RelativeLayout appAlarmContainer;
RelativeLayout sqlAlarmContainer;
private Info platformInfo;
/**
 * Starting value only; onCreateDialog always replaces it with 24, 26 or 28 before the title is
 * sized.
 */
int text_size = 18;
TextView sysAlarmIndicator;
TextView appAlarmIndicator;
TextView sqlAlarmIndicator;

/**
 * Copies of the argument states, filled at the start of onCreateDialog and null before that.
 */
String app_alarm;
String sys_alarm;
String sql_alarm;
boolean database_activated;

    /**
     * The form the fragment framework uses when it recreates the dialog; the states come back from
     * the arguments.
     */
    public AlarmListDialog() {
    }

    /**
     * The SQL state is shown only when _is_sql_on is true. Otherwise _sql_alarm is never read. The
     * states are kept in the fragment's arguments, so a recreated dialog shows them too.
     */
    public AlarmListDialog(String _app_alarm, String _sys_alarm, String _sql_alarm, boolean _is_sql_on) {
        Bundle args = new Bundle();
        args.putString(ARG_APP_ALARM, _app_alarm);
        args.putString(ARG_SYS_ALARM, _sys_alarm);
        args.putString(ARG_SQL_ALARM, _sql_alarm);
        args.putBoolean(ARG_SQL_ON, _is_sql_on);
        setArguments(args);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // getArguments is dereferenced directly, so the dialog must carry arguments, such as those
        // set by the four-argument constructor. The app and system states must also be non-null,
        // because equals is called on them below.
        this.app_alarm = getArguments().getString(ARG_APP_ALARM);
        this.sys_alarm = getArguments().getString(ARG_SYS_ALARM);
        this.sql_alarm = getArguments().getString(ARG_SQL_ALARM);
        this.database_activated = getArguments().getBoolean(ARG_SQL_ON);
        appBackgroundTheme();
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        final View view = inflater.inflate(R.layout.alarm_list_container, null);
        sysAlarmIndicator = view.findViewById(R.id.sys_alarm);
        appAlarmIndicator = view.findViewById(R.id.app_alarm);
        sqlAlarmIndicator = view.findViewById(R.id.sql_alarm);
        sysAlarmContainer = view.findViewById(R.id.systemAlarmContainer);
        appAlarmContainer = view.findViewById(R.id.appAlarmContainer);
        sqlAlarmContainer = view.findViewById(R.id.sqlAlarmContainer);
        platformInfo = Info.getInstance();
        int light_blue = R.color.listview_choices_light;
        int dark_blue = R.color.listview_choices_dark;
        // The system and database rows get the dark shade and the app row the light one.
        sysAlarmContainer.setBackgroundColor(ContextCompat.getColor(getActivity(),dark_blue));
        appAlarmContainer.setBackgroundColor(ContextCompat.getColor(getActivity(),light_blue));
        sqlAlarmContainer.setBackgroundColor(ContextCompat.getColor(getActivity(),dark_blue));
        TextView title = new TextView(getActivity());
        title.setText(" Alarm Information ");
        title.setAllCaps(true);
        title.setTypeface(null, Typeface.BOLD);

        // Two listed models get 24, one other model gets 26, and every other device gets 28; for
        // example, an unlisted model titles at 28.
        if(platformInfo.is("GXV3350", "GXV3450")) text_size = 24;
        else if(platformInfo.is("GXV3370"))text_size= 26;
        else text_size= 28;
        title.setPadding(50, 15, 10, 10);
        title.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        title.setTextColor(Color.WHITE);
        // The trailing clear icon and the click listener below make the whole title work as a
        // close button that dismisses the fragment.
        title.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, this.getResources().getDrawable(R.drawable.ic_sharp_clear_24), null);
        title.setTextSize(text_size);
        title.setOnClickListener(v ->{
            AlarmListDialog.this.dismiss();
        });

        builder.setCustomTitle(title);
        // Matching is exact and case-sensitive: only "RED" and "GREEN" pick coloured drawables.
        // Any other string, such as "red" or "", falls through to the disabled drawable.
        if (this.app_alarm.equals("RED"))
            appAlarmIndicator.setBackground(this.getResources().getDrawable(R.drawable.rounded_tv_red));
        else if (this.app_alarm.equals("GREEN"))
            appAlarmIndicator.setBackground(this.getResources().getDrawable(R.drawable.rounded_tv_green));
        else
            appAlarmIndicator.setBackground(this.getResources().getDrawable(R.drawable.rounded_tv_disabled));

        if (this.sys_alarm.equals("RED"))
            sysAlarmIndicator.setBackground(this.getResources().getDrawable(R.drawable.rounded_tv_red));
        else
            if (this.sys_alarm.equals("GREEN"))
                sysAlarmIndicator.setBackground(this.getResources().getDrawable(R.drawable.rounded_tv_green));
            else
                sysAlarmIndicator.setBackground(this.getResources().getDrawable(R.drawable.rounded_tv_disabled));
        // When the flag is false the row is GONE and takes no space, and sql_alarm is not read, so
        // it may then be null.
        if (database_activated){
            sqlAlarmContainer.setVisibility(View.VISIBLE);
            if (this.sql_alarm.equals("RED"))
                sqlAlarmIndicator.setBackground(this.getResources().getDrawable(R.drawable.rounded_tv_red));
            else
                if (this.sql_alarm.equals("GREEN"))
                    sqlAlarmIndicator.setBackground(this.getResources().getDrawable(R.drawable.rounded_tv_green));
                else
                    sqlAlarmIndicator.setBackground(this.getResources().getDrawable(R.drawable.rounded_tv_disabled));

        }else sqlAlarmContainer.setVisibility(View.GONE);
        builder.setView(view);

        return builder.create();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    void appBackgroundTheme(){
        // Reads the stored background setting from the "highBackground" preferences; a missing
        // entry defaults to an empty string and so does not count as dark.
        SharedPreferences background_shared_preferences =  getActivity().getSharedPreferences("highBackground", Context.MODE_PRIVATE);
        boolean isThemeDark = background_shared_preferences.getString(getResources().getString(R.string.background_color_set),"").equals("dark");

    }
    @Override
    public void show(FragmentManager manager, String tag) {
        // Commits the transaction itself instead of using the base show. If beginTransaction, add
        // or commit throws IllegalStateException, the exception is swallowed and the dialog is not
        // added.
        try {
            FragmentTransaction fragmentTransaction = manager.beginTransaction();
            fragmentTransaction.add(this, tag);
            fragmentTransaction.commit();
        } catch (IllegalStateException e) {
        }
    }
}
