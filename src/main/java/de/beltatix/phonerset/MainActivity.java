package de.beltatix.phonerset;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.media.Ringtone;
import android.net.Uri;
import android.os.IBinder;
import android.util.Log;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentManager;

import com.google.android.material.navigation.NavigationView;
import com.gs.mpk.listener.MpkStatusListener;
import de.beltatix.phonerset.AlertDialogs.AudioConfigDialog;
import de.beltatix.phonerset.AlertDialogs.ErrorResponseDialog;
import de.beltatix.phonerset.AlertDialogs.ReconnectDialog;
import de.beltatix.phonerset.AlertDialogs.UnitBusyDialog;
import de.beltatix.phonerset.CallerLine.CallerLine;
import de.beltatix.phonerset.DeviceConfiguration.DeviceListDialog;
import de.beltatix.phonerset.LineCard.LineCard;
import de.beltatix.phonerset.PhonelightMessages.PhonelightContentFilterInformation;
import de.beltatix.phonerset.PhonelightMessages.PhonelightLocationStatus;
import de.beltatix.phonerset.PhonelightMessages.PhonelightLoginResponse;
import de.beltatix.phonerset.PhonelightMessages.PhonelightUnitBusyStatus;
import de.beltatix.phonerset.Platform.Info;
import de.beltatix.phonerset.SQLite.DBManager;
import de.beltatix.phonerset.data.models.Contact;
import de.beltatix.phonerset.service.QueryResult;
import de.beltatix.phonerset.service.SqlConnectionListener;
import de.beltatix.phonerset.service.SqlQueryCallback;
import de.beltatix.phonerset.service.SqlService;
import de.beltatix.phonerset.studio.DatabaseConfig;
import de.beltatix.phonerset.studio.StudioConfig;
import de.beltatix.phonerset.studio.StudioInfo;
import de.beltatix.phonerset.studio.StudioSelectionInfo;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Timer;
import java.util.concurrent.RejectedExecutionException;

public class MainActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener,
        LineCard.OnLineCardInteractionListener,
        DialpadDialog.OnInputListener,
        KeyEvent.Callback,
        StudioListAdapter.StudiotagCallback,
        DeviceListDialog.OnDeviceListDialogListener,
        PopupMenu.OnMenuItemClickListener,
        SqlConnectionListener {
    private static final String TAG = "MainActivity";

    boolean isAudioOnHandset, isDTMFOn;

    final int REQUEST_PERMISSION_CODE = 1000;

    //preferences
    SharedPreferences background_shared_preferences;
    boolean is_current_activity = false;
    String state_background = " ";

    boolean audioSwitchAvailable;
    SharedPreferences audio_switch;

    Info platformInfo;

    private ArrayList<Integer> onAirAudioLines = new ArrayList<>();
    private final ArrayList<Integer> holdAudioLines = new ArrayList<>();
    boolean hasSQLSupport = false;
    int on_air_number = 0;
    int holdButtonVisibility = 0;

    // Notification elements
    ImageView slideIndicator, btnDtmfIndicator;

    // Drawer Layout
    DrawerLayout drawerLayout;
    NavigationView navigationView;
    ExpandableListView expListView;
    ImageView btnListMenu, btnRedial;
    AlertDialog studioExpanddialog;
    PopupMenu functionPopupMenu;

    Animation animation, caretAnimation;

    ViewGroup mainLayout;
    ViewGroup lineCardContainer;
    ViewGroup hybridButtonContainer;
    ViewGroup dialPadContainer;
    ViewGroup btnOnAir1, btnOnAir2, btnOnAir3, btnOnAir4;

    StudioConfig currentStudio;
    PhonelightLoginResponse currentConfig;
    int databaseIndex;
    boolean isTransferButtonActive = false;
    /**
     * These values are internal codes for notificationElements and alarmStudioVisibility. They are
     * not the 0/1 state carried in the connection broadcast.
     */
    int TCP_CONNECTED = 100;
    int TCP_NOT_CONNECTED = 101;

    // SQLite db

    DBManager dbManager;
    String phoneNumber;

    ProgressBar progressBar;
    private FragmentManager lineFragmentManager;
    private final
    List<Integer> lineCardFragmentIds = new ArrayList<>();
    ImageButton btnPretalk;

    private String deviceIp;
    private int deviceControlPort;

    private int appWorkPlace;
    int localWorkPlace_new;
    private int occupationOwner = 60;

    ReconnectDialog reconnectDialog;
    DialpadDialog dialpadDialog;

    private boolean forceUpdate = true;

    private DeviceInfo deviceInfo;
    private StudioInfo studioInfo;
    private StudioSelectionInfo studioSelectionInfo;

    boolean is_any_alarm_on = false;
    boolean hasSQLAlarm = false;
    boolean isDialpadDialogShown = false;
    boolean isReconnectDialogShown = false;
    boolean isErrorDialogShown = false;
    boolean transferStateEnabled = false;
    boolean isLineCardClicked = false;

    int set_alarm_state_locally;

    String lastCallerNumber = "";
    public String contactName;
    public String contactNumber;
    public String contactCity;
    String PhonersetVersion = "MAGIC PhonerSet - ";

    AudioConfigDialog audioConfigDialog;
    FrameLayout layout_one, layout_two, layout_three, layout_four, layout_five, layout_six, layout_seven, layout_eight, layout_nine, layout_zero, layout_hash, layout_astrk, layout_ac_unify, layout_ac_opus;
    Button btnTransferCall, btnHash, btnAsterisk, btnCalldrop, btnUnify, btnOpus, btnOne, btnTwo, btnThree, btnFour, btnFive, btnSix, btnSeven, btnEight, btnNine, btnZero;
    EditText dialPadnumber;

    ImageView btnDelete;
    Button btnHold;
    CallerLine currentCallerLine;

    // Alarm indicator elements
    String alarmIndicator_app = " ";
    String alarmIndicator_system = " ";
    String alarmIndicator_sql = " ";
    boolean sqlConnected = false;
    List<String> localLastcalledList = new ArrayList<>();
    ErrorResponseDialog errorDialog, configErrorDialog;
    UnitBusyDialog unitBusyDialog;

    Uri uri;
    Ringtone ringtone;
    List<Integer> ringtoneInstanceCheck = new ArrayList<>();
    private SqlService sqlService;

    private Timer serviceWatchdog;
    private MpkStatusListener mListener;
    /**
     * Broadcasts are dispatched on their action string. An intent with no action throws a
     * NullPointerException from requireNonNull. Unknown actions are ignored.
     */
    private final BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            switch (Objects.requireNonNull(intent.getAction())) {
                case "API_UPDATE": {
                    updateUI(intent);
                    break;
                }
                case "RESTART_SERVICE": {
                    startPhonerService(600);
                    break;
                }
                case "de.beltatix.phonerset.device.protocol": {
                    // errorDialog must already exist when a protocol error arrives. The isAdded
                    // check keeps a second copy from being shown while one is visible.
                    if (intent.hasExtra("ERROR") && !errorDialog.isAdded()) {
                        showErrorDialog(getResources().getString(R.string.dialogTitleConnectionError), intent.getStringExtra("ERROR"), "");
                    }
                    break;
                }
                case "de.beltatix.phonerset.device.connection": {
                    if (intent.hasExtra("STATE")) {
                        // The broadcast state is 0 or 1, or -1 when the extra is not an int. It is
                        // translated to the TCP_CONNECTED/TCP_NOT_CONNECTED codes, and any other
                        // value is only logged.
                        int connectionState = intent.getIntExtra("STATE", -1);
                        switch (connectionState) {
                            case 0:
                                notificationElements(TCP_NOT_CONNECTED);
                                // Only a lost connection also updates the alarm/studio visibility.
                                // Reconnecting leaves that to later updates.
                                alarmStudioVisibility(TCP_NOT_CONNECTED);
                                break;
                            case 1:
                                notificationElements(TCP_CONNECTED);
                                break;
                            default:
                                Log.w(TAG, String.format("Unknown connection state (%d)", connectionState));
                                break;
                        }
                    }
                    break;
                }
                case "CONTACT_DETAILS": {
                    contactName = intent.getStringExtra("Name");
                    contactNumber = intent.getStringExtra("Number");
                    contactCity = intent.getStringExtra("City");
                    phonebookCall(contactNumber);
                    break;
                }
                case "LAST_CALL_DETAILS": {
                    contactNumber = intent.getStringExtra("Number");

                    // The local variable hides the dialpadDialog field; the dialog comes from
                    // getDialPad(). Any open dialpad is dismissed before the call is placed.
                    DialpadDialog dialpadDialog = getDialPad();
                    if (dialpadDialog != null && dialpadDialog.isAdded()) {
                        dialpadDialog.dismiss();
                    }

                    phonebookCall(contactNumber);
                    break;
                }
                case "ON": {
                    set_alarm_state_locally = 0;
                    break;
                }
                case "OFF": {
                    set_alarm_state_locally = 1;
                    break;
                }
                case "STATUS_UPDATE": {
                    if (intent.hasExtra("PL_LOGIN_RESPONSE")) {
                        Log.d(TAG, String.format("[DEPRECATED][onReceive → PL_LOGIN_RESPONSE]"));
                    }
                    if (intent.hasExtra("PL_UNIT_BUSY")) {
                        PhonelightUnitBusyStatus _plubs = (PhonelightUnitBusyStatus) intent.getSerializableExtra("PL_UNIT_BUSY");
                        if (_plubs.busy_status == 1) {
                            // A new dialog with the configuration-update text replaces the held
                            // one only for busy_reason 1. Other reasons show whichever dialog is
                            // currently held.
                            if (_plubs.busy_reason == 1) {
                                unitBusyDialog = new UnitBusyDialog("Updating Configuration");
                            }
                            unitBusyDialog.show(getSupportFragmentManager(), "UnitBusy");
                        } else {
                            // The busy dialog is dismissed only while is_current_activity is set.
                            if (unitBusyDialog != null && is_current_activity) {
                                unitBusyDialog.dismiss();
                            }
                        }
                    }
                    if (intent.hasExtra("PL_DATABASE_INFORMATION")) {
                        Log.d(TAG, String.format("[DEPRECATED][onReceive → PL_DATABASE_INFORMATION]"));
                    }
                    if (intent.hasExtra("PL_CONTENT_FILTER")) {
                        Log.d(TAG, String.format("onReceive: ContentFilterHandling: PL_CONTENT_FILTER"));
                        PhonelightContentFilterInformation _plcfi = (PhonelightContentFilterInformation) intent.getSerializableExtra("PL_CONTENT_FILTER");
                        saveContentFilterIds(_plcfi.studio0, _plcfi.studio1, _plcfi.studio2, _plcfi.studio3, _plcfi.studio4, _plcfi.studio5);
                    }

                    if (intent.hasExtra("PL_LOCATION_STATUS")) {
                        PhonelightLocationStatus _plls = (PhonelightLocationStatus) intent.getSerializableExtra("PL_LOCATION_STATUS");
                        // A flag word counts as an alarm only when it is greater than zero, so
                        // zero and negative values both show GREEN. For example, systemAlarmFlags
                        // 4 and applicationAlarmFlags 0 give system RED, app GREEN, and
                        // is_any_alarm_on true.
                        alarmIndicator_system = _plls.systemAlarmFlags > 0 ? "RED" : "GREEN";
                        alarmIndicator_app = _plls.applicationAlarmFlags > 0 ? "RED" : "GREEN";
                        is_any_alarm_on = _plls.systemAlarmFlags > 0 || _plls.applicationAlarmFlags > 0;
                        nav_menu_alarm_status();
                    }

                    break;
                }
                case "OPERATION_MODE": {
                    // configErrorDialog must already exist. The error dialog is closed only when
                    // it is currently added.
                    if (configErrorDialog.isAdded()) closeErrorDialog();
                    break;
                }
                case "OPERATION_MODE_RESERVED": {
                    // The mode error is shown only while no error dialog is open, so repeated
                    // broadcasts do not stack dialogs.
                    if (!isErrorDialogShown)
                        showConfigErrorDialog(getResources().getString(R.string.no_shared_mode), getResources().getString(R.string.check_mode_and_audio_th2));
                    break;
                }
                case "AUDIO_CONFIG_DIALOG": {
                    // The audio config dialog opens only when the extra is present, equals 0, and
                    // no error dialog is open. Every other case, including a missing extra, closes
                    // it.
                    if (intent.hasExtra("NO_CALLER_LINES_CONFIGURED") && intent.getIntExtra("NO_CALLER_LINES_CONFIGURED", 0) == 0 && !isErrorDialogShown) {
                        showAudioConfigDialog();
                    } else {
                        closeAudioConfigDialog();
                    }
                    break;
                }
                case "de.beltatix.phonerset.OFFHOOK_CALL": {
                    onGsHookPickUp();
                    break;
                }
                case "de.beltatix.phonerset.ONHOOK_DROP": {
                    closeDialPad();
                    break;
                }
                case "DROPALL_LINES": {
                    disconnCallerLines();
                    break;
                }
            }
        }
    };

    /**
     * This is set only by the service connection callbacks. It is cleared when the service
     * disconnects unexpectedly.
     */
    private boolean bound = false;

    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            SqlService.LocalBinder localBinder = (SqlService.LocalBinder) binder;
            sqlService = localBinder.getService();
            sqlService.setConnectionListener(MainActivity.this);

            bound = true;

            // Now we can safely use the service
            if (studioInfo != null &&
                    studioInfo.getCurrentStudio() != null &&
                    studioInfo.getCurrentStudio().hasDatabaseSupport() &&
                    studioInfo.getCurrentStudio().getDatabaseConfig() != null) {
                connectSqlServer(studioInfo.getCurrentStudio().getDatabaseConfig());
            } else {
                // Without a usable database config, any earlier connection is closed. The service
                // may reject the work, and that is only logged, so startup continues with no
                // database.
                try {
                    sqlService.disconnect();
                } catch (RejectedExecutionException e) {
                    Log.w(TAG, String.format("Failed to close previous database connection."));
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            bound = false;
        }
    };

    /**
     * switchServer must come before testConnection so that the test runs against the new
     * configuration. Success, error and timeout all set sqlConnected, then refresh the SQL alarm
     * and the UI, in that order.
     */
    private void connectSqlServer(DatabaseConfig databaseConfig) {
        sqlService.switchServer(databaseConfig);
        sqlService.testConnection(new SqlQueryCallback() {
            @Override
            public void onSuccess(QueryResult result) {
                // Connection test successful
                sqlConnected = true;
                setSqlAlarm();
                updateUIElements();
            }

            @Override
            public void onError(Exception e) {
                // Connection test failed
                sqlConnected = false;
                setSqlAlarm();
                updateUIElements();
            }

            @Override
            public void onTimeout() {
                sqlConnected = false;
                setSqlAlarm();
                updateUIElements();
            }
        });
    }

    /**
     * A reported connection is not trusted on its own. sqlConnected becomes true only after a
     * "SELECT 1" probe succeeds. Each outcome posts its write to the UI thread.
     */
    @Override
    public void onConnected() {
        // Connection established
        sqlService.executeQuery("SELECT 1", new SqlQueryCallback() {
            @Override
            public void onSuccess(QueryResult result) {
                runOnUiThread(() -> sqlConnected = true);
            }

            @Override
            public void onError(Exception e) {
                runOnUiThread(() -> sqlConnected = false);
            }

            @Override
            public void onTimeout() {
                runOnUiThread(() -> sqlConnected = false);
            }
        });
    }

    @Override
    public void onConnectionError(Exception e) {
        runOnUiThread(() -> {
            sqlConnected = false;
        });
    }

    @Override
    public void onDisconnected() {
        runOnUiThread(() -> {
            sqlConnected = false;
        });
    }

    /**
     * This is registered as a field initializer because registerForActivityResult must be called
     * before the activity reaches STARTED. Registering later, for example from a click handler,
     * throws.
     */
    private ActivityResultLauncher<Intent> phoneBookLauncher =
            registerForActivityResult(
                    new ActivityResultContracts.StartActivityForResult(),
                    result -> {
                        // Only an OK result with data places a call. The contact extra's name and
                        // city become the caller details shown for this call.
                        if (result.getResultCode() == Activity.RESULT_OK) {
                            Intent data = result.getData();
                            if (data != null) {
                                String phoneNumber = data.getStringExtra("phoneNumber");
                                Contact contact = data.getParcelableExtra("contact");
                                this.contactName = contact.getFullName();
                                this.contactNumber = phoneNumber;
                                this.contactCity = contact.getCity().getName();
                                phonebookCall(contactNumber);
                            }
                        }
                    }
            );

    /**
     * Every preference edit goes into one editor that is applied only when studioConfigChanged
     * ends up true. If both StudioUpdate and SystemIndex are present, the SystemIndex result
     * overwrites the flag and alone decides whether the edits are written.
     */
    public void updateUI(Intent intent) {
        SharedPreferences prefs = getSharedPreferences("selectedStudio", MODE_PRIVATE);
        SharedPreferences.Editor studioSelectionEditor = prefs.edit();

        boolean studioConfigChanged = false;

        if (intent.hasExtra("DeviceInfo")) {
            deviceInfo = (DeviceInfo) intent.getSerializableExtra("DeviceInfo");
            if (deviceInfo != null) {
                updateDeviceType(deviceInfo.deviceType);
            }
        }

        if (intent.hasExtra("OnAirLines")) {
            // The list is replaced with the received instance, not merged into the existing one.
            onAirAudioLines = (ArrayList<Integer>) intent.getSerializableExtra("OnAirLines");
        }

        if (intent.hasExtra("StudioUpdate")) {
            StudioInfo studioInfo = (StudioInfo) intent.getSerializableExtra("StudioUpdate");
            // An empty studio list means no studio is assigned. In that case the config error is
            // shown and studio selection is skipped. Otherwise any open error dialog is closed
            // first.
            if (studioInfo.getStudioConfigList().size() == 0) {
                showConfigErrorDialog("No Studio Assigned", "No studio assigned to this workplace.");
            } else {
                closeErrorDialog();
                studioConfigChanged = updateStudioInfo(studioInfo, studioSelectionEditor);
                selectStudio(studioInfo.getCurrentStudio(), studioConfigChanged);
            }
        }

        if (intent.hasExtra("StudioInfo")) {
            studioSelectionInfo = (StudioSelectionInfo) intent.getSerializableExtra("StudioInfo");
            // The studio selection entry appears only when more than one studio is available.
            displayStudioSelectionEntry(studioSelectionInfo.size() > 1);
        }

        if (intent.hasExtra("SystemIndex")) {
            studioConfigChanged = updateSystemIndex(intent.getIntExtra("SystemIndex", 0), studioSelectionEditor);
        }

        if (intent.hasExtra("LineUpdate")) {
            // A line update stops and drops the watchdog timer, so it cannot fire afterwards.
            // Setting it to null makes later updates skip the cancel.
            if (serviceWatchdog != null) {
                serviceWatchdog.cancel();
                serviceWatchdog = null;
            }

            String lineTag = intent.getStringExtra("LineUpdate");
            // Line updates are ignored until a studio is selected. The tag "all" refreshes every
            // caller line; any other tag refreshes only the matching line.
            if (currentStudio != null) {
                if (lineTag.equals("all")) {
                    updateLineStatus(currentStudio.callerLines.getAll());
                } else {
                    CallerLine callerLine = currentStudio.callerLines.find(lineTag);
                    updateLineStatus(callerLine);
                }
            }
        }

        if (studioConfigChanged) {
            studioSelectionEditor.apply();
        }
    }

}
