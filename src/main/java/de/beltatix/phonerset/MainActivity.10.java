package de.beltatix.phonerset;
import static android.Manifest.permission.READ_PHONE_STATE;
import static android.Manifest.permission.RECORD_AUDIO;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.PreferenceManager;

import com.google.android.material.navigation.NavigationView;
import com.gs.phone.listener.CallStatusListener;
import de.beltatix.phonerset.AlertDialogs.ErrorResponseDialog;
import de.beltatix.phonerset.CallerLine.CallerLine;
import de.beltatix.phonerset.Defines.LineType;
import de.beltatix.phonerset.DeviceConfiguration.DeviceListDialog;
import de.beltatix.phonerset.LineCard.LineCard;
import de.beltatix.phonerset.LocalStorageData.LocalListDialog;
import de.beltatix.phonerset.PhonelightMessages.PhonelightAudioCodecDialAccept;
import de.beltatix.phonerset.PhonelightMessages.PhonelightDialAccept;
import de.beltatix.phonerset.PhonelightMessages.PhonelightLineStatus;
import de.beltatix.phonerset.PhonelightMessages.PhonelightMessage;
import de.beltatix.phonerset.PhonelightMessages.PhonelightOccupyChannel_Audioline;
import de.beltatix.phonerset.PhonelightMessages.PhonelightTransferChannel;
import de.beltatix.phonerset.Platform.Info;
import de.beltatix.phonerset.service.SqlConnectionListener;
import de.beltatix.phonerset.service.SqlService;
import de.beltatix.phonerset.studio.StudioConfig;
import de.beltatix.phonerset.studio.StudioInfo;
import de.beltatix.phonerset.studio.StudioSelectionEntry;
import de.beltatix.phonerset.studio.StudioSelectionInfo;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.RejectedExecutionException;

/**
 * Hosts the studio and caller-line screen and answers the callbacks of its line cards, dial pad,
 * studio list, device list, popup menu and SQL service. currentStudio and currentCallerLine are
 * what every dial or transfer is built from.
 */
public class MainActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener, LineCard.OnLineCardInteractionListener, DialpadDialog.OnInputListener, KeyEvent.Callback, StudioListAdapter.StudiotagCallback, DeviceListDialog.OnDeviceListDialogListener, PopupMenu.OnMenuItemClickListener, SqlConnectionListener {
    StudioConfig currentStudio;
    AlertDialog studioExpanddialog;
    boolean audioSwitchAvailable;
    NavigationView navigationView;
    int on_air_number;
    CallerLine currentCallerLine;
    Ringtone ringtone;
    Uri uri;
    boolean isErrorDialogShown;
    boolean hasSQLAlarm;
    ErrorResponseDialog errorDialog;
    Info platformInfo;
    ImageView slideIndicator;
    String alarmIndicator_sql;
    List<String> localLastcalledList;
    List<Integer> ringtoneInstanceCheck;
    boolean is_current_activity;
    private int occupationOwner;
    private boolean forceUpdate;
    private int appWorkPlace;
    private boolean bound;
    private SqlService sqlService;
    private StudioInfo studioInfo;
    private StudioSelectionInfo studioSelectionInfo;
    private DeviceInfo deviceInfo;
    private Timer serviceWatchdog;
    private final BroadcastReceiver broadcastReceiver;
    private final ServiceConnection serviceConnection;

    private boolean checkPermissionFromDevice() {
        int record_audio_result = ContextCompat.checkSelfPermission(this, RECORD_AUDIO);
        // Both RECORD_AUDIO and READ_PHONE_STATE must be granted for this to return true.
        int read_phone_state = ContextCompat.checkSelfPermission(this, READ_PHONE_STATE);
        return record_audio_result == PackageManager.PERMISSION_GRANTED && read_phone_state == PackageManager.PERMISSION_GRANTED;
    }

    private void displayToastMessage(String errorMessage) {
        Toast toast;
        toast = Toast.makeText(this, errorMessage, Toast.LENGTH_SHORT);
        View view = toast.getView();
        view.getBackground().setColorFilter(getColor(R.color.lineCardTransparent), PorterDuff.Mode.SRC_IN);
        toast.show();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Bind to SQL Service

        navigationView.getMenu().findItem(R.id.device_list).setVisible(deviceListCount() > 0);
        Intent serviceIntent = new Intent(this, SqlService.class);
        // Binding here pairs with the unbind in onStop. BIND_AUTO_CREATE creates the service if it
        // is not running yet.
        bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);

    }

    public void nav_menu_alarm_status() {
        MenuItem drawerItemAlarms = navigationView.getMenu().findItem(R.id.alarm_settings);
        // A null tint list lets the drawer icons keep their own colours, so the red alarm icon is
        // not tinted over.
        navigationView.setItemIconTintList(null);
        int active_state = ContextCompat.getColor(this, R.color.PadColor);
        @SuppressLint("ResourceAsColor") int alarm_state = ContextCompat.getColor(this, R.color.AppDisconnected);
        String title = drawerItemAlarms.getTitle().toString();
        SpannableString s = new SpannableString(title);
        // The phonebook flag follows the SQL alarm only for studios with database support. Without
        // it the phonebook is always marked unavailable and the item is drawn in the normal
        // colours.
        if (currentStudio != null && currentStudio.hasDatabaseSupport()) {
            PhonerCommands.phonebook_available_3350 = !hasSQLAlarm;
            drawerItemAlarms.setIcon(ContextCompat.getDrawable(this, hasSQLAlarm ? R.drawable.ic_round_alarm_red : R.drawable.ic_round_alarm));
            slideIndicator.setBackgroundTintList(ColorStateList.valueOf(hasSQLAlarm ? alarm_state : active_state));
            s.setSpan(new ForegroundColorSpan(getResources().getColor(hasSQLAlarm ? R.color.alarm_red : R.color.textColorPrimaryDark)), 0, s.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        } else {
            PhonerCommands.phonebook_available_3350 = false;
            drawerItemAlarms.setIcon(ContextCompat.getDrawable(this, R.drawable.ic_round_alarm));
            slideIndicator.setBackgroundTintList(ColorStateList.valueOf(active_state));
            s.setSpan(new ForegroundColorSpan(Color.parseColor("#000000")), 0, s.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        }
        drawerItemAlarms.setTitle(s);
    }

    @Override
    public void sendInput(String input) {
        PhonelightLineStatus status = currentCallerLine.getLineStatus();
        // Only non-empty input dialled while lineState is 0 goes into the last-calls list. Input
        // sent during a transfer is not recorded.
        if(input.length() > 0 && status.lineState == 0)
            addLastCallEntry(input);
        Intent intent = new Intent();
        intent.putExtra("CALLER_LINE_TAG", currentCallerLine.getTag());

        closeDialPad();

        int hold_cfg = currentCallerLine.getHoldLine();
        boolean pretalkConf = currentStudio.pretalkConferenceEnabled;

        // The target of the dial depends on PhonerCommands.AUDIO_STATUS. 0 dials on the hold line,
        // 3 on the on-air line, an AC line dials on the codec pretalk channel and opens its audio
        // line, and anything else sends an internal pretalk request.
        if (status.lineState == 0) {
            // The conference state is checked only when the studio does not allow pretalk
            // conferences.
            if (!pretalkConf) {
                checkConferenceState(currentCallerLine.getPretalkLine(), status);
            }
            if (PhonerCommands.AUDIO_STATUS == 0) {
                // No audio channel open: dial on the hold line
                PhonelightMessage phonelightMessage = new PhonelightDialAccept(appWorkPlace, currentCallerLine, hold_cfg, currentStudio.getStudioIdx(), 0, input);
                intent.setAction("DIAL_ACCEPT");
                intent.putExtra("DIAL_ACCEPT_HOLD", phonelightMessage);
            } else if (PhonerCommands.AUDIO_STATUS == 3) {
                // On-Air channel open: dial on the on-air line
                int active_caller = (deviceInfo.softwareApplication != 53) ? occupationOwner : 0;
                PhonelightMessage phonelightMessage = new PhonelightDialAccept(appWorkPlace, currentCallerLine, on_air_number, currentStudio.getStudioIdx(), active_caller, input);
                intent.setAction("DIAL_ACCEPT");
                intent.putExtra("DIAL_ACCEPT_ONAIR", phonelightMessage);
            } else if (currentCallerLine.getLineType() == LineType.AC) {
                // A separate intent carries the codec dial, because `intent` is reused for the
                // audio line occupation.
                Intent i_ac = new Intent();
                // Audio codec line: dial on the pretalk channel
                i_ac.setAction("DIAL_ACCEPT");
                i_ac.putExtra("DIAL_ACCEPT_PRETALK", new PhonelightAudioCodecDialAccept(appWorkPlace, currentCallerLine, 0, input));
                sendBroadcast(i_ac);
                // Open Audioline also
                PhonelightMessage phonelightMessage = new PhonelightOccupyChannel_Audioline(appWorkPlace, currentCallerLine.getAbsoluteLineIdx(), currentCallerLine.getPretalkLine(), currentStudio.getStudioIdx(), occupationOwner, 1);
                intent.setAction("SET_AUDIO_LINE");
                intent.putExtra("AUDIO_LINE", phonelightMessage);
                sendBroadcast(intent);
            } else {
                // Internal pretalk request
                PhonelightMessage phonelightMessage = new PhonelightDialAccept(appWorkPlace, currentCallerLine, currentCallerLine.getPretalkLine(), currentStudio.getStudioIdx(), occupationOwner, input);
                intent.setAction("DIAL_ACCEPT");
                intent.putExtra("DIAL_ACCEPT_PRETALK", phonelightMessage);
                sendBroadcast(intent);
            }
            sendBroadcast(intent);
        } else if (status.lineState == 4) {
            // Transfer line states 2 to 5 send a transfer message with code 67 and an empty
            // number. Any other state transfers to the dialled input.
            if (status.transferLineState == 2 || status.transferLineState == 3 || status.transferLineState == 4 || status.transferLineState == 5) {
                PhonelightMessage phonelightMessage = new PhonelightTransferChannel(appWorkPlace, currentCallerLine, currentCallerLine.getPretalkLine(), currentStudio.getStudioIdx(), 67, "");
                intent.setAction("TRANSFER_CALL");
                intent.putExtra("TRANSFER_CALL", phonelightMessage);
                sendBroadcast(intent);
                closeDialPad();
            } else {
                callTransfer(input);
            }
        }

    }

    @Override
    public void setAudioSwitchAvailable(boolean audioSwitchAvailable) {
        this.audioSwitchAvailable = audioSwitchAvailable;
        // Mode 0 is a private preference file. apply() writes asynchronously, so a read right
        // after may still see the old value in storage.
        SharedPreferences audio = this.getApplicationContext().getSharedPreferences("switch_audio", 0);
        SharedPreferences.Editor audio_editor = audio.edit();
        audio_editor.putBoolean("SWITCH_ENABLED", audioSwitchAvailable);
        audio_editor.apply();
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Settings are reloaded before the studio is reselected, so the lines are rebuilt from the
        // current configuration.
        loadSettings();
        forceUpdate = true;
        if (studioInfo != null) {
            selectStudio(studioInfo.getCurrentStudio(), true);
            updateLineCards(studioInfo.getCurrentStudio().getCallerLines());
            updateLineStatus();

        }
        currentActivityCheck();

        // A new Ringtone is fetched only while ringtoneInstanceCheck is empty, so a ringtone still
        // tracked there keeps its instance.
        if (ringtoneInstanceCheck.size() == 0)
            ringtone = RingtoneManager.getRingtone(this, uri);

        nav_menu_alarm_status();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Both phone services are stopped and the receiver unregistered before the process is
        // killed. Nothing after killProcess runs.
        stopService(new Intent(this, PhonerService.class));
        stopService(new Intent(this, GrandStreamPhoneService.class));
        forceUpdate = true;
        if (broadcastReceiver != null) {
            unregisterReceiver(broadcastReceiver);
        }

        android.os.Process.killProcess(android.os.Process.myPid());
    }

    @Override
    protected void onStop() {
        super.onStop();
        // unbindService throws if the connection is not bound. Resetting bound keeps a second
        // onStop from unbinding twice.
        if (bound) {
            unbindService(serviceConnection);
            bound = false;
        }
        forceUpdate = true;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        forceUpdate = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        is_current_activity = false;
        forceUpdate = true;
    }


    public void sendAudioStateInfo(int audioInfo) {
        DialpadDialog fragment = new DialpadDialog();
        Bundle args = new Bundle();
        args.putInt("AUDIOSTATECOLOR", audioInfo);
        fragment.setArguments(args);
        Intent intent = new Intent();
        intent.putExtra("AUDIOSTATECOLOR", audioInfo);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    @Override
    public void requestLastCallsList() {
        showLastCallsList();
    }


    public void requestStudioSelection(StudioSelectionEntry studioSelectionEntry) {
        Intent intent = new Intent();
        intent.setAction("API_REQUEST");
        intent.putExtra("StudioSelect", studioSelectionEntry.getStudioIdx());
        sendBroadcast(intent);
    }


    /**
     * Clears the current studio and caller line first. It then switches the database connection
     * and rebuilds the lines if asked, falling back to the studio's first caller line.
     */
    public void selectStudio(StudioConfig selectedStudioConfig, boolean reCreateLines) {
        String studioName = "";

        currentCallerLine = null;
        currentStudio = null;
        forceUpdate = true;

        if (studioInfo != null && selectedStudioConfig.hasConfig()) {
            studioInfo.setCurrentStudio(selectedStudioConfig);
            if (selectedStudioConfig != null && selectedStudioConfig.hasDatabaseSupport()
                    && selectedStudioConfig.getDatabaseConfig() != null) {
                connectSqlServer(selectedStudioConfig.getDatabaseConfig());
            } else {
                // A rejected disconnect is logged only, so switching to a studio without a
                // database still goes ahead.
                try {
                    sqlService.disconnect();
                } catch (RejectedExecutionException e) {
                    Log.w("MainActivity", String.format("Failed to close previous database connection."));
                }
            }

            // The label is shown only if there is more than one studio or this studio has its own
            // label. Otherwise the app name is used.
            if (studioInfo.getStudioConfigList().size() > 1 || selectedStudioConfig.hasLabel()) {
                studioName = selectedStudioConfig.getLabel();
            }

            if ((studioInfo.getCurrentStudio() == null || studioInfo.getCurrentStudio().getCallerLines() == null) && !errorDialog.isAdded()) {
                Log.d("MainActivity", String.format("createLines: NoCallerLines: studio: %s", currentStudio));
                showConfigErrorDialog(getResources().getString(studioInfo.getCurrentStudio() == null ? R.string.no_studio_config : R.string.no_caller_lines), getResources().getString(R.string.check_configurations));
            }

            if (reCreateLines) {
                createLines(selectedStudioConfig.getCallerLines());
            }

            currentStudio = selectedStudioConfig;

            if (currentStudio != null) {
                if (!currentStudio.contains(currentCallerLine)) {
                    try {
                        setCurrentCallerLine(currentStudio.callerLines.getFirst());
                    } catch (IllegalArgumentException e) {
                        Log.e("MainActivity", "selectStudio: Could not find valid caller line", e);
                        setCurrentCallerLine(null);
                    }
                } else {
                    setCurrentCallerLine(currentCallerLine, true);
                }
            }
        }

        if (!studioName.isEmpty()) {
            // The workplace is shown one-based: appWorkPlace 0 gives "Workplace 1". Locale.ENGLISH
            // keeps the digits independent of the device locale.
            setTitle(String.format(Locale.ENGLISH, "%s - Workplace %d", studioName, appWorkPlace + 1));
        } else {
            setTitle(getString(R.string.app_name));
        }

    }

    private void updateDeviceType(int deviceType) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        sharedPreferences.edit().putInt(getString(R.string.device_type), deviceType).apply();
    }


    /**
     * Stores the current database index and the default studio index when present. The return
     * value comes from the previous studioInfo, read before it is replaced: true if there was none
     * or it reports a change.
     */
    private boolean updateStudioInfo(StudioInfo newStudioInfo, SharedPreferences.Editor studioSelectionEditor) {
        if (newStudioInfo.getCurrentStudio() != null) {
            studioSelectionEditor.putInt("currentDatabase", newStudioInfo.getCurrentStudio().databaseIndex);
        }

        if (newStudioInfo.getDefaultStudio() != null) {
            studioSelectionEditor.putInt("defaultStudio", newStudioInfo.getDefaultStudio().getStudioIdx());
        }

        // An empty studio list only warns. The new info is still stored.
        if (newStudioInfo.size() == 0) {
            Toast.makeText(this, "No Studio available. Please check the studio configuration,", Toast.LENGTH_SHORT).show();
        }

        boolean changeDecision = studioInfo == null || studioInfo.isChanged();
        studioInfo = newStudioInfo;
        return changeDecision;
    }


    /**
     * Always returns true after queuing the index in the editor. The caller commits it.
     */
    private boolean updateSystemIndex(int systemIndex, SharedPreferences.Editor studioSelectionEditor) {
        studioSelectionEditor.putInt("systemIndex", systemIndex);
        return true;
    }


    @Override
    public void onStudioSelected(final StudioSelectionEntry studioSelectionEntry) {
        // Dismiss Studio Selection List in 300ms and send the selection request in 600ms.
        dismissStudioDialog(300);
        // 600 ms is later than the 300 ms dismissal, so the selection request goes out after the
        // list is closed.
        delayStudioSelection(studioSelectionEntry, 600);
    }

    // Dismiss Studio Selection List with Delay
    void dismissStudioDialog(int delay) {
        // new Handler() uses the calling thread's looper, so this must be called from the main
        // thread.
        Handler handler = new Handler();
        // The lambda reads studioExpanddialog when it runs, so it dismisses whichever dialog is
        // current then.
        handler.postDelayed(() -> studioExpanddialog.dismiss(), delay);
    }

    // Send Studio Selection request with Delay
    void delayStudioSelection(StudioSelectionEntry studioSelectionEntry, int delay) {
        Handler handler = new Handler();
        handler.postDelayed(() -> requestStudioSelection(studioSelectionEntry), delay);
    }


    private void displayStudioSelectionEntry(boolean isVisible) {
        MenuItem studioSelectionMenuItem = navigationView.getMenu().findItem(R.id.studioSelection_header);
        studioSelectionMenuItem.setVisible(isVisible);
    }

    private void showStudioSelectionList() {
        // The title is 28 sp by default, 24 on the first two models checked and 26 on the third.
        int textSize = 28;
        if (platformInfo.is("GXV3350", "GXV3450")) {
            textSize = 24;
        } else if (platformInfo.is("GXV3370")) {
            textSize = 26;
        }
        List<String> expandableListTitle = new ArrayList<>();
        expandableListTitle.add(" STUDIOS ");
        HashMap<String, StudioInfo> expandableListDetail = new HashMap<>();
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        ExpandableListView expandableListView = new ExpandableListView(this);
        // An alpha of 00 makes the divider fully transparent.
        expandableListView.setDivider(new ColorDrawable(Color.parseColor("#00ff0000")));
        // Setup Dialog View
        StudioListAdapter expandableListAdapter = new StudioListAdapter(this, studioSelectionInfo, this);
        expandableListView.setGroupIndicator(null);
        expandableListView.setAdapter(expandableListAdapter);
        // The list opens scrolled to the current studio's index.
        expandableListView.setSelection(studioInfo.getCurrentIndex());
        TextView title = new TextView(this);
        title.setText(R.string.studios);
        title.setTypeface(null, Typeface.BOLD);
        title.setPadding(50, 15, 10, 10);
        title.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        title.setTextColor(Color.WHITE);
        title.setTextSize(textSize);
        title.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.ic_sharp_clear_24), null);
        title.setOnClickListener(view -> studioExpanddialog.dismiss());
        builder.setCustomTitle(title);
        builder.setView(expandableListView);
        studioExpanddialog = builder.create();
        studioExpanddialog.show();

    }

    private StudioConfig findStudio() {
        StudioConfig studioConfig = studioInfo.getCurrentStudio();
        return studioConfig;
    }


    private void startPhonerService(int delay) {
        // The service is stopped first, so this always restarts it after `delay` milliseconds on a
        // timer thread.
        stopPhonerService();

        serviceWatchdog = new Timer();
        // This timer fires once after 30000 ms and only logs.
        serviceWatchdog.schedule(new TimerTask() {
            @Override
            public void run() {
                Log.d("MainActivity", String.format("startPhonerService: We should restart the service."));
            }
        }, 30000);

        Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                startService(new Intent(MainActivity.this, PhonerService.class));
            }
        }, delay);
    }


    private void stopPhonerService() {
        stopService(new Intent(this, PhonerService.class));
    }


    @Override
    public void sendDeviceDetails(String name, String ip_new, int location_new, int control_port) {
        setNewValues(ip_new, control_port, location_new);
    }

    void localLastCallsList() {
        LocalListDialog DialogFragment = new LocalListDialog(localLastcalledList);
        DialogFragment.show(getSupportFragmentManager(), "LocalCalls");

    }

    private void showErrorDialog(String title, String error, String subtext) {
        // A previous dialog is dismissed only while attached to a fragment manager.
        // dismissAllowingStateLoss lets this work after the state was saved.
        if (errorDialog != null && errorDialog.getFragmentManager() != null) {
            errorDialog.dismissAllowingStateLoss();
        }
        errorDialog = new ErrorResponseDialog(title, error, subtext);
        errorDialog.show(getSupportFragmentManager(), "ErrorResponseDialogFragment");
        isErrorDialogShown = true;
    }


    private void closeErrorDialog() {
        // Requires errorDialog to have been created by showErrorDialog.
        if (errorDialog.isAdded() || errorDialog.isVisible()) {
            errorDialog.dismiss();
            isErrorDialogShown = false;
        }
    }


    private void showConfigErrorDialog(final String errorMessage, final String subtext) {
        showErrorDialog(getResources().getString(R.string.dialogTitleConfigurationError), errorMessage, subtext);
    }

    /**
     * This only sets the alarm from the connection state at call time. nav_menu_alarm_status must
     * run afterwards for the drawer to show it.
     */
    void setSqlAlarm() {
        if (!sqlService.isConnected()) {
            alarmIndicator_sql = "RED";
            hasSQLAlarm = true;
        } else {
            hasSQLAlarm = false;
            alarmIndicator_sql = "GREEN";
        }
    }

    private void handleDialPhoneNumber(String phoneNumber) {
        Log.d("MainActivity", String.format("handleDialPhoneNumber: dial phoneNumber %s", phoneNumber));
        // todo: we need to dial the phonenumber somehow
    }

    private class HookStatusListener extends CallStatusListener {

        public void onHookEventChanged(int audioDevice, boolean isOffHook) {
            // On-hook drops the call with onDrop(true), and off-hook switches to voice call mode
            // 1.
            final boolean internal_ringtone = !isOffHook;
            if (internal_ringtone) {
                onDrop(true);
            } else {
                switchVoiceCall(1);
            }
            // The field is set directly, so this hook change is not written to the "switch_audio"
            // preferences.
            audioSwitchAvailable = isOffHook;
        }
    }

}
