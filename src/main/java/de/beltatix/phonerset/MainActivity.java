/*
 * Turns what the user does on line cards, buttons, the dial pad, hardware keys, the hook and
 * programmable keys into broadcast intents that carry Phonelight messages. Status from the service
 * comes back through a local broadcast receiver and becomes line-card states, button colours, the
 * voice route, the LED and the ringtone. updateUI is the entry point for service data: a studio
 * update goes through selectStudio, which can rebuild the card fragments in createLines, and a
 * line update goes through updateLineStatus, which ends in updateUIElements, updateButtonState and
 * updateLineCards. Every action handler reads currentCallerLine, currentStudio, appWorkPlace and
 * occupationOwner, so settings must be loaded (onResume) and a studio selected before a card or
 * button does anything. The SQL service is bound in onStart and unbound in onStop; its connection
 * result drives the phonebook menu entry and the alarm marks in the drawer.
 */
package de.beltatix.phonerset;
import static android.Manifest.permission.READ_PHONE_STATE;
import static android.Manifest.permission.RECORD_AUDIO;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.helper.widget.Flow;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentContainerView;
import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.PreferenceManager;

import com.google.android.material.navigation.NavigationView;
import com.gs.core.light.GsLightsManager;
import com.gs.mpk.api.MpkApi;
import com.gs.mpk.entity.MpkEntity;
import com.gs.mpk.listener.MpkStatusListener;
import com.gs.phone.api.audio.AudioRouteApi;
import com.gs.phone.api.call.BaseCallApi;
import com.gs.phone.listener.CallStatusListener;
import de.beltatix.phonerset.AlertDialogs.AlarmListDialog;
import de.beltatix.phonerset.AlertDialogs.AudioConfigDialog;
import de.beltatix.phonerset.AlertDialogs.DropAllDialog;
import de.beltatix.phonerset.AlertDialogs.ErrorResponseDialog;
import de.beltatix.phonerset.AlertDialogs.PasswordDialog;
import de.beltatix.phonerset.AlertDialogs.ReconnectDialog;
import de.beltatix.phonerset.AlertDialogs.UnitBusyDialog;
import de.beltatix.phonerset.CallerLine.CallerLine;
import de.beltatix.phonerset.Defines.ClearCause;
import de.beltatix.phonerset.Defines.LineStates;
import de.beltatix.phonerset.Defines.LineType;
import de.beltatix.phonerset.Defines.TransferLineStates;
import de.beltatix.phonerset.DeviceConfiguration.DeviceListDialog;
import de.beltatix.phonerset.Helpers.Cache;
import de.beltatix.phonerset.LineCard.LineCard;
import de.beltatix.phonerset.LocalStorageData.LocalListDialog;
import de.beltatix.phonerset.PhonelightMessages.PhonelightAudioCodecDialAccept;
import de.beltatix.phonerset.PhonelightMessages.PhonelightAudioCodecSetAudio;
import de.beltatix.phonerset.PhonelightMessages.PhonelightContentFilterInformation;
import de.beltatix.phonerset.PhonelightMessages.PhonelightDTMF;
import de.beltatix.phonerset.PhonelightMessages.PhonelightDialAccept;
import de.beltatix.phonerset.PhonelightMessages.PhonelightDisconnectCallerLines;
import de.beltatix.phonerset.PhonelightMessages.PhonelightDrop;
import de.beltatix.phonerset.PhonelightMessages.PhonelightHoldReady;
import de.beltatix.phonerset.PhonelightMessages.PhonelightLineStatus;
import de.beltatix.phonerset.PhonelightMessages.PhonelightLocationStatus;
import de.beltatix.phonerset.PhonelightMessages.PhonelightLockAllLines;
import de.beltatix.phonerset.PhonelightMessages.PhonelightLockLine;
import de.beltatix.phonerset.PhonelightMessages.PhonelightLoginResponse;
import de.beltatix.phonerset.PhonelightMessages.PhonelightMessage;
import de.beltatix.phonerset.PhonelightMessages.PhonelightOccupyChannel_Audioline;
import de.beltatix.phonerset.PhonelightMessages.PhonelightSendMessage;
import de.beltatix.phonerset.PhonelightMessages.PhonelightTransferChannel;
import de.beltatix.phonerset.PhonelightMessages.PhonelightUnitBusyStatus;
import de.beltatix.phonerset.Platform.Info;
import de.beltatix.phonerset.SQLServer.LastCallListDialog;
import de.beltatix.phonerset.SQLServer.PhoneBookActivity;
import de.beltatix.phonerset.SQLite.DBManager;
import de.beltatix.phonerset.data.models.Contact;
import de.beltatix.phonerset.service.QueryResult;
import de.beltatix.phonerset.service.SqlConnectionListener;
import de.beltatix.phonerset.service.SqlQueryCallback;
import de.beltatix.phonerset.service.SqlService;
import de.beltatix.phonerset.studio.DatabaseConfig;
import de.beltatix.phonerset.studio.StudioConfig;
import de.beltatix.phonerset.studio.StudioInfo;
import de.beltatix.phonerset.studio.StudioSelectionEntry;
import de.beltatix.phonerset.studio.StudioSelectionInfo;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Main screen of the phoner set. It turns button, hook and menu events for the current caller line
 * into broadcast intents, mirrors each caller line's status onto its line card and keeps the buttons,
 * menu, microphone, ringtone, LED and voice route in step with all lines of the current studio. It
 * answers the callbacks of its line cards, dial pad, studio list, device list, popup menu and SQL
 * service. currentStudio and currentCallerLine are what every dial or transfer is built from.
 */
public class MainActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener,
        LineCard.OnLineCardInteractionListener,
        DialpadDialog.OnInputListener,
        KeyEvent.Callback,
        StudioListAdapter.StudioTagCallback,
        DeviceListDialog.OnDeviceListDialogListener,
        PopupMenu.OnMenuItemClickListener,
        SqlConnectionListener {
    private static final String TAG = "MainActivity";

    /**
     * Two flags. isAudioOnHandset is re-read from the audio route on each line update. isDTMFOn is
     * set only through enableDTMF; it gates sendDTMFTones and decides whether keypad presses are
     * echoed to the dial pad in DTMF mode.
     */
    boolean isAudioOnHandset, isDTMFOn;

    /**
     * Request code passed to requestPermissions. onRequestPermissionsResult ignores any result
     * that arrives with a different code.
     */
    final int REQUEST_PERMISSION_CODE = 1000;

    //preferences
    SharedPreferences background_shared_preferences;
    /**
     * True only while this activity is on top of its task, as found by currentActivityCheck in
     * onCreate and onResume; onPause sets it back to false. While it is false, closeDialPad and
     * the dismissal of the unit-busy dialog do nothing.
     */
    boolean is_current_activity = false;
    /**
     * Theme key read from the highBackground preferences. The value "dark" selects the dark
     * variants in appBackgroundTheme, setDialPadButtonEdges, setDtmfIndicatorBackground and
     * getStyle; any other value, including a missing key, selects the light ones.
     */
    String state_background = " ";

    /**
     * Lets a toggle request in switchVoiceCall move the voice between handset and speaker. It is
     * set by the hook listener, the hook keys and setAudioSwitchAvailable, and restored from the
     * SWITCH_ENABLED preference at start-up. Explicit handset or speaker targets ignore it.
     */
    boolean audioSwitchAvailable;
    SharedPreferences audio_switch;

    Info platformInfo;

    /**
     * Audio line numbers treated as on-air on top of each line's own four on-air lines. An update
     * intent with the OnAirLines extra replaces the whole list.
     */
    private ArrayList<Integer> onAirAudioLines = new ArrayList<>();
    /**
     * Audio line numbers treated as hold on top of a line's own hold line. It is filled once in
     * onCreate and never changed afterwards.
     */
    private final ArrayList<Integer> holdAudioLines = new ArrayList<>();
    boolean hasSQLSupport = false;
    /**
     * On-air audio line chosen by the last on-air button press. sendInput dials on it while
     * AUDIO_STATUS is 3.
     */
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

    /**
     * The studio whose lines are shown. It is null between the reset at the start of selectStudio
     * and the assignment near its end, and after a settings change. Action handlers read it
     * directly, so they assume a studio has been selected.
     */
    StudioConfig currentStudio;
    PhonelightLoginResponse currentConfig;
    /**
     * Only read by updateFunctionMenu, which manages the phonebook entry only while this is at
     * most 5.
     */
    int databaseIndex;
    boolean isTransferButtonActive = false;
    /**
     * Local codes for notificationElements and alarmStudioVisibility. They are separate from the
     * PhonerCommands connection states, which the receiver maps onto them.
     */
    int TCP_CONNECTED = 100;
    int TCP_NOT_CONNECTED = 101;

    // SQLite db

    DBManager dbManager;
    String phoneNumber;

    ProgressBar progressBar;
    private FragmentManager lineFragmentManager;
    /**
     * View ids of the FragmentContainerViews made by createLines, in line order. The Flow helper
     * lays out exactly these ids.
     */
    private final
    List<Integer> lineCardFragmentIds = new ArrayList<>();
    ImageButton btnPretalk;

    private String deviceIp;
    private int deviceControlPort;

    /**
     * appWorkPlace is the workplace number sent in every message. localWorkPlace_new keeps the
     * value last loaded, so pretalk and on-air presses can restore appWorkPlace from it.
     * occupationOwner is the workplace plus DEFAULT_OCCUPATION_OWNER; it is compared with a
     * status's lineOwner to tell this set's lines from lines occupied elsewhere, with 0 meaning no
     * owner.
     */
    private int appWorkPlace;
    int localWorkPlace_new;
    private int occupationOwner = ProjectDefines.DEFAULT_OCCUPATION_OWNER;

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

    /**
     * An ON broadcast sets this to 0 and an OFF broadcast sets it to 1.
     */
    int set_alarm_state_locally;

    /**
     * Number saved when the current line starts to ring or dial. The redial button puts it back
     * into the dial field.
     */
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
    /**
     * Newest-first list of numbers dialled from an idle line. addLocalLastCaller caps it at ten,
     * and localLastCallsList shows it when the studio has no database.
     */
    List<String> localLastcalledList = new ArrayList<>();
    ErrorResponseDialog errorDialog, configErrorDialog;
    UnitBusyDialog unitBusyDialog;

    Uri uri;
    Ringtone ringtone;
    /**
     * Rebuilt on each updateLineStatus with one entry per studio for every ringing line. onResume
     * fetches a new ringtone only while it is empty.
     */
    List<Integer> ringtoneInstanceCheck = new ArrayList<>();
    private SqlService sqlService;

    /**
     * Timer set by startPhonerService that only logs after 30 seconds. The first update carrying
     * LineUpdate cancels it and sets the field back to null.
     */
    private Timer serviceWatchdog;
    private MpkStatusListener mListener;
    /**
     * Handles the local broadcasts registered in onCreate. Actions are matched exactly, and an
     * intent without an action throws from requireNonNull. LocalBroadcastManager delivers on the
     * main thread, so views can be touched here directly.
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
                    // The service is started again 600 ms later; startPhonerService stops the
                    // running instance first.
                    startPhonerService(600);
                    break;
                }
                case "de.beltatix.phonerset.device.protocol": {
                    // The dialog is shown only when no error dialog is attached, so repeated
                    // protocol errors open one dialog at a time.
                    if (intent.hasExtra("ERROR") && !errorDialog.isAdded()) {
                        showErrorDialog(getResources().getString(R.string.dialogTitleConnectionError), intent.getStringExtra("ERROR"), "");
                    }
                    break;
                }
                case "de.beltatix.phonerset.device.connection": {
                    if (intent.hasExtra("STATE")) {
                        int connectionState = intent.getIntExtra("STATE", -1);
                        switch (connectionState) {
                            // A lost connection disables the controls, shows the reconnect dialog
                            // and hides the alarm and studio drawer entries. A regained connection
                            // only re-enables the controls; the drawer entries come back with the
                            // next line update, which calls alarmStudioVisibility with
                            // TCP_CONNECTED.
                            case PhonerCommands.DISCONNECTED:
                                notificationElements(TCP_NOT_CONNECTED);
                                alarmStudioVisibility(TCP_NOT_CONNECTED);
                                break;
                            case PhonerCommands.CONNECTED:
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
                    // Contact chosen in a contact list. phonebookCall places the call on the
                    // current line's pretalk line.
                    contactName = intent.getStringExtra("Name");
                    contactNumber = intent.getStringExtra("Number");
                    contactCity = intent.getStringExtra("City");
                    phonebookCall(contactNumber);
                    break;
                }
                case "LAST_CALL_DETAILS": {
                    contactNumber = intent.getStringExtra("Number");

                    // This local variable shadows the field, but getDialPad still returns the
                    // field's instance and creates it if needed. The dial pad is closed before the
                    // chosen number is dialled.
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
                        PhonelightUnitBusyStatus unitBusyStatus = (PhonelightUnitBusyStatus) intent.getSerializableExtra("PL_UNIT_BUSY");
                        // busy_status 1 shows the unit-busy dialog. Only busy_reason 1 replaces
                        // the dialog with a new one that carries a message; any other reason
                        // reuses the dialog already held, which onCreate created with empty text.
                        // Any other busy_status dismisses the dialog, but only while this activity
                        // is on top.
                        if (unitBusyStatus.busy_status == 1) {
                            if (unitBusyStatus.busy_reason == 1) {
                                unitBusyDialog = new UnitBusyDialog("Updating Configuration");
                            }
                            unitBusyDialog.show(getSupportFragmentManager(), "UnitBusy");
                        } else {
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
                        PhonelightContentFilterInformation contentFilterInformation = (PhonelightContentFilterInformation) intent.getSerializableExtra("PL_CONTENT_FILTER");
                        // All six studio filter ids are written in one apply, under the keys
                        // studio0 to studio5 in the ContentFilterID preferences.
                        saveContentFilterIds(contentFilterInformation.studio0, contentFilterInformation.studio1, contentFilterInformation.studio2, contentFilterInformation.studio3, contentFilterInformation.studio4, contentFilterInformation.studio5);
                    }

                    if (intent.hasExtra("PL_LOCATION_STATUS")) {
                        PhonelightLocationStatus locationStatus = (PhonelightLocationStatus) intent.getSerializableExtra("PL_LOCATION_STATUS");
                        // Any non-zero flag word turns its indicator RED; a word of 0 gives GREEN.
                        // These strings go to AlarmListDialog when the drawer's alarm entry is
                        // chosen, and nav_menu_alarm_status redraws the drawer entry.
                        alarmIndicator_system = locationStatus.systemAlarmFlags > 0 ? "RED" : "GREEN";
                        alarmIndicator_app = locationStatus.applicationAlarmFlags > 0 ? "RED" : "GREEN";
                        is_any_alarm_on = locationStatus.systemAlarmFlags > 0 || locationStatus.applicationAlarmFlags > 0;
                        nav_menu_alarm_status();
                    }

                    break;
                }
                case "OPERATION_MODE": {
                    if (configErrorDialog.isAdded()) closeErrorDialog();
                    break;
                }
                case "OPERATION_MODE_RESERVED": {
                    if (!isErrorDialogShown)
                        showConfigErrorDialog(getResources().getString(R.string.no_shared_mode), getResources().getString(R.string.check_mode_and_audio_th2));
                    break;
                }
                case "AUDIO_CONFIG_DIALOG": {
                    // The audio configuration dialog is shown only when the extra is present,
                    // equals 0 and no error dialog is up. Every other case closes it, including an
                    // intent without the extra.
                    if (intent.hasExtra("NO_CALLER_LINES_CONFIGURED") && intent.getIntExtra("NO_CALLER_LINES_CONFIGURED", 0) == 0 && !isErrorDialogShown) {
                        showAudioConfigDialog();
                    } else {
                        closeAudioConfigDialog();
                    }
                    break;
                }
                case "de.beltatix.phonerset.OFFHOOK_CALL": {
                    // A hook-off reported by the phone service is handled like the pick-up key:
                    // the current line is dialled or accepted, and the dial pad is toggled.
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

    private boolean bound = false;

    /**
     * Receives the SqlService bound in onStart. On connect it registers this activity for
     * connection events, then either connects to the current studio's database or drops any
     * earlier connection. This way the SQL state follows the studio chosen while the service was
     * unbound.
     */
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
                try {
                    // A RejectedExecutionException from disconnect is logged and otherwise
                    // ignored.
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
     * Points the service at the given server, then tests the connection. Success, error and
     * timeout all set sqlConnected, recompute the SQL alarm and redraw the buttons and menu, so a
     * timeout counts the same as an error.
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
     * Runs a trivial query after each connection and stores the result in sqlConnected on the UI
     * thread. The alarm and the menu pick up the value on the next setSqlAlarm call or line
     * update.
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

    /**
     * Connection errors and disconnects only clear sqlConnected. updateLineStatus turns it into
     * hasSQLAlarm on the next line update.
     */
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
     * Registered as a field initializer, so it runs before onCreate, as registerForActivityResult
     * needs. A RESULT_OK with data fills the contact fields from the returned Contact and dials
     * the returned number on the current line.
     */
    private ActivityResultLauncher<Intent> phoneBookLauncher =
            registerForActivityResult(
                    new ActivityResultContracts.StartActivityForResult(),
                    result -> {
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
     * Applies one API_UPDATE intent. Its extras are handled in a fixed order: device info first,
     * because createLines (reached through selectStudio) reads deviceInfo; then the on-air lines,
     * the studio update, the selection list, the system index, and last a line update. Preference
     * writes collect in one editor, which is applied only when the studio or system index update
     * reports a change.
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
            onAirAudioLines = (ArrayList<Integer>) intent.getSerializableExtra("OnAirLines");
        }

        if (intent.hasExtra("StudioUpdate")) {
            StudioInfo studioInfo = (StudioInfo) intent.getSerializableExtra("StudioUpdate");
            // An update with an empty studio list only shows the error; the previously selected
            // studio and its cards stay in place.
            if (studioInfo.getStudioConfigList().size() == 0) {
                showConfigErrorDialog("No Studio Assigned", "No studio assigned to this workplace.");
            } else {
                closeErrorDialog();
                // updateStudioInfo replaces the field. selectStudio then rebuilds the line cards
                // only when the previous StudioInfo reported a change or there was no previous
                // one.
                studioConfigChanged = updateStudioInfo(studioInfo, studioSelectionEditor);
                selectStudio(studioInfo.getCurrentStudio(), studioConfigChanged);
            }
        }

        if (intent.hasExtra("StudioInfo")) {
            studioSelectionInfo = (StudioSelectionInfo) intent.getSerializableExtra("StudioInfo");
            // The drawer's studio entry is shown only when there is more than one studio to choose
            // from.
            displayStudioSelectionEntry(studioSelectionInfo.size() > 1);
        }

        if (intent.hasExtra("SystemIndex")) {
            // This overwrites the result of the studio update, and updateSystemIndex always
            // returns true, so an intent with SystemIndex always applies the editor.
            studioConfigChanged = updateSystemIndex(intent.getIntExtra("SystemIndex", 0), studioSelectionEditor);
        }

        if (intent.hasExtra("LineUpdate")) {
            // A line update cancels the watchdog timer started by startPhonerService.
            if (serviceWatchdog != null) {
                serviceWatchdog.cancel();
                serviceWatchdog = null;
            }

            String lineTag = intent.getStringExtra("LineUpdate");
            if (currentStudio != null) {
                // The tag "all" refreshes every line of the studio. Any other tag is looked up in
                // the current studio; an unknown tag yields null, which the per-line loop in
                // updateLineStatus skips.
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

    /**
     * Hook callback registered with BaseCallApi. Lifting the handset moves the voice to the
     * handset; putting it down runs a hook drop on the current line, which also routes to the
     * speaker. audioSwitchAvailable then mirrors the hook, so toggling is allowed only while the
     * handset is lifted.
     */
    private class HookStatusListener extends CallStatusListener
    {
        public void onHookEventChanged(final int device, final boolean isOffHook)
        {
            if (isOffHook)
                switchVoiceCall(PhonerCommands.AUDIO_DEVICE_HANDSET);
            else
                onDrop(true);
            audioSwitchAvailable = isOffHook;
        }
    }

    private void startMonitorHandsetChange()
    {
        CallStatusListener hookStatusListener = new HookStatusListener();
        // A new listener is registered on each onCreate, under the name MonitorHandset with the
        // arguments shown.
        BaseCallApi.addStatusListener("MonitorHandset", hookStatusListener.callback, 1024, false);
    }

    /**
     * onCreate get the info when activity is first created
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Line cards are built anew for each studio; one restored with the activity has no line.
        for (Fragment fragment : getSupportFragmentManager().getFragments())
            if (fragment instanceof LineCard) getSupportFragmentManager().beginTransaction().remove(fragment).commitNow();

        Cache.deleteCache(getApplicationContext());

        // Monitor handset hook changes
        startMonitorHandsetChange();

        // load the app theme
        appBackgroundTheme();
        // appBackgroundTheme has to run before this call, because setTheme does not restyle views
        // that are already inflated.
        setContentView(R.layout.activity_main);

        //toolbar
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setBackgroundColor(Color.TRANSPARENT);
        setSupportActionBar(toolbar);

        // The toolbar is passed to the drawer toggle below; the action bar itself stays hidden.
        Objects.requireNonNull(getSupportActionBar()).hide();

        //navigation drawer
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        navigationView = (NavigationView) findViewById(R.id.nav_view);

        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar,
                R.string.navigation_drawer_open, R.string.navigation_drawer_close);

        drawerLayout.addDrawerListener(toggle);
        toggle.syncState();
        navigationView.setNavigationItemSelectedListener(this);

        // platformInfo answers the model checks (is(...)) used throughout this class to pick
        // layouts, sizes and behaviour.
        platformInfo = Info.getInstance(Objects.requireNonNull(getApplicationContext(),"No Application context found."));

        slideIndicator = (ImageView) findViewById(R.id.slideIndicator);

        if (slideIndicator != null)
        {
            // Tapping the slide indicator opens the drawer when it is closed and closes it
            // otherwise.
            slideIndicator.setOnClickListener(view -> {
                if(!drawerLayout.isDrawerOpen(GravityCompat.START))
                {
                    drawerLayout.openDrawer(GravityCompat.START);
                } else drawerLayout.closeDrawer(GravityCompat.START);
            });
        }

        // Looks up the views used by the handlers, so it runs before the receiver is registered
        // and before any broadcast can reach them.
        findActiveElements();

        // Every action handled by broadcastReceiver has to be listed here; an action not in this
        // filter never reaches its switch.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("de.beltatix.phonerset.device.connection");
        intentFilter.addAction("de.beltatix.phonerset.device.protocol");
        intentFilter.addAction("API_UPDATE");
        intentFilter.addAction("RESTART_SERVICE");
        intentFilter.addAction("STATUS_UPDATE");
        intentFilter.addAction("de.beltatix.phonerset.OFFHOOK_CALL");
        intentFilter.addAction("de.beltatix.phonerset.ONHOOK_DROP");
        intentFilter.addAction("DROPALL_LINES");
        intentFilter.addAction("CONTACT_DETAILS");
        intentFilter.addAction("AUDIO_CONFIG_DIALOG");
        intentFilter.addAction("LAST_CALL_DETAILS");
        intentFilter.addAction("ON");
        intentFilter.addAction("OFF");
        intentFilter.addAction("OPERATION_MODE_RESERVED");
        intentFilter.addAction("OPERATION_MODE");
        LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver, intentFilter);

        // The phone service is started only after the receiver is registered.
        startService(new Intent(this, GrandStreamPhoneService.class));

        // Programmable keys are listened to only on the GXV3350 and GXV3450.
        if (platformInfo.is("GXV3350", "GXV3450"))
        {
            statusListenerMPK();
        }

        buttonAnimation();
        iconAnimation();

        // request permissions if they are missing
        if (!checkPermissionFromDevice()) requestPermissions();

        if(errorDialog != null)
            if(errorDialog.getFragmentManager()!=null)
                errorDialog.dismissAllowingStateLoss();
        // The receiver, createLines and selectStudio call isAdded on errorDialog, so an instance
        // is created here even though nothing is shown yet. showErrorDialog later replaces it.
        errorDialog = new ErrorResponseDialog();

        //Configuration error
        configErrorDialog = new ErrorResponseDialog(
                getResources().getString(R.string.dialogTitleConfigurationError),
                getResources().getString(R.string.no_shared_mode),
                getResources().getString(R.string.check_mode_and_audio_th2));

        //find out if reconnect dialog is not shown; one restored with the activity is the one shown
        if (reconnectDialog == null && savedInstanceState != null) {
            reconnectDialog = (ReconnectDialog) getSupportFragmentManager().findFragmentByTag("Alarm dialog");
            isReconnectDialogShown = reconnectDialog != null;
        }
        if (reconnectDialog == null)
            reconnectDialog = new ReconnectDialog(PhonersetVersion + Info.getInstance().getVersionName());
        // The tag "Alarm dialog" matches showReconnectDialog, so a dialog restored with the
        // activity is found and not shown twice. A fresh activity shows the dialog until the first
        // TCP_CONNECTED notice closes it in notificationElements.
        if (!isReconnectDialogShown) showReconnectDialog();

        if(audioConfigDialog != null ) audioConfigDialog.dismiss();
        audioConfigDialog = new AudioConfigDialog();

        // Placeholder dialog reused by the PL_UNIT_BUSY handling when the busy reason carries no
        // message.
        unitBusyDialog = new UnitBusyDialog("");

        TextView tvVersionID = (TextView) findViewById(R.id.versionName);
        tvVersionID.setText(Info.getInstance().getVersionName());
        
        // Fill the hold audio lines 67 to 104
        for (int audioLine = ProjectDefines.FIRST_HOLD_AUDIO_LINE; audioLine <= ProjectDefines.LAST_HOLD_AUDIO_LINE; audioLine++)
            holdAudioLines.add(audioLine);

        currentActivityCheck();
    }

    /**
     * Looks the tag up in the current studio's lines. currentStudio must be set.
     */
    public CallerLine findCallerLine(String linecardTag)
    {
        return currentStudio.getCallerLines().find(linecardTag);
    }

    /**
     * function to switch the audio
     *
     * @param switch_channel audio device switch status
     */
    public void audio_channel_switch(boolean switch_channel)
    {
        // Writes the same SWITCH_ENABLED key that findActiveElements reads at start-up and
        // setAudioSwitchAvailable writes. Unlike the latter, it leaves the in-memory
        // audioSwitchAvailable flag unchanged.
        SharedPreferences audio = getApplicationContext().getSharedPreferences("switch_audio", MODE_PRIVATE);
        SharedPreferences.Editor audio_editor = audio.edit();
        audio_editor.putBoolean("SWITCH_ENABLED", switch_channel);
        audio_editor.apply();
    }

    /**
     * Saves the content filter ids of the six studios in the shared preferences.
     */
    public void saveContentFilterIds(int studio0, int studio1, int studio2, int studio3, int studio4, int studio5)
    {
        // apply updates the in-memory preferences at once and writes them to disk in the
        // background.
        SharedPreferences pref = getApplicationContext().getSharedPreferences("ContentFilterID", MODE_PRIVATE);

        SharedPreferences.Editor editor = pref.edit();

        editor.putInt("studio0", studio0);
        editor.putInt("studio1", studio1);
        editor.putInt("studio2", studio2);
        editor.putInt("studio3", studio3);
        editor.putInt("studio4", studio4);
        editor.putInt("studio5", studio5);
        editor.apply();
    }

    /**
     * Changing the theme of the application
     */
    void appBackgroundTheme()
    {
        // The key is read on each call. A missing key gives the empty default and therefore the
        // light theme.
        background_shared_preferences = getSharedPreferences("highBackground", MODE_PRIVATE);
        state_background = background_shared_preferences.getString(getResources().getString(R.string.background_color_set), "");
        if (Objects.requireNonNull(state_background).equals("dark"))
            setTheme(R.style.AppTheme);
        else
            setTheme(R.style.LightAppTheme);
    }

    /**
     * Changing edges of dial pad buttons
     */
    void setDialPadButtonEdges()
    {
        // The dark theme takes the light rounded ripple and the light theme the dark one, so the
        // buttons stand out from the background.
        int resId;

        background_shared_preferences = getSharedPreferences("highBackground", MODE_PRIVATE);
        state_background = background_shared_preferences.getString(getResources().getString(R.string.background_color_set), "");
        if (state_background.equals("dark"))
            resId = R.drawable.button_ripple_rounded_edges_light;
        else
            resId = R.drawable.button_ripple_rounded_edges_dark;

        for (Button dialBtn : dialPad_btns_list())
            setButtonEdge(dialBtn, resId);
        setButtonEdge(btnListMenu, resId);
    }

    /**
     * Setting an edge of a button for dial pad
     */
    void setButtonEdge(View btnElement, int resId)
    {
        // Accepts null because the dial pad buttons are only looked up on some models, and the
        // list can hold null entries.
        if (btnElement != null) btnElement.setBackgroundResource(resId);
    }

    /**
     * Get the buttons of the dial pad and put it into the array list
     */
    public List<Button> dialPad_btns_list()
    {
        // Order is 1 to 9, then 0, # and *. A new list is built on each call; its entries are null
        // where findActiveElements did not look the buttons up.
        Button[] dialPadButtons = {btnOne, btnTwo, btnThree, btnFour, btnFive, btnSix, btnSeven, btnEight, btnNine, btnZero, btnHash, btnAsterisk};
        return new ArrayList<>(Arrays.asList(dialPadButtons));
    }

    /**
     * setting the buttons of the dial pad and put it into the array list
     */
    public void setAudioCodecDialpad()
    {
        // Fixed pixel sizes per model: GXV3370 gets frames 100 high and 85x85 buttons, GXV3380 and
        // GXV3480 frames 120 high and 110x110 buttons. Other models keep the sizes from the
        // layout.
        FrameLayout[] layouts = {layout_one, layout_two, layout_three, layout_four, layout_five, layout_six, layout_seven, layout_eight, layout_nine, layout_zero, layout_hash, layout_astrk};
        ArrayList<FrameLayout> arrayList = new ArrayList<>(Arrays.asList(layouts));

        for (FrameLayout frameLayout : arrayList)
        {
            if (platformInfo.is("GXV3370"))
            {
                frameLayout.getLayoutParams().height = 100;
            }
            else if (platformInfo.is("GXV3380", "GXV3480"))
            {
                frameLayout.getLayoutParams().height = 120;
            }
        }

        for (Button dialBtn : dialPad_btns_list())
        {
            if (platformInfo.is("GXV3370"))
            {
                dialBtn.setLayoutParams(new FrameLayout.LayoutParams(85, 85));
            }
            else if (platformInfo.is("GXV3380", "GXV3480"))
            {
                dialBtn.setLayoutParams(new FrameLayout.LayoutParams(110, 110));
            }
        }
    }

    /**
     * Setting theme background of dtmf indicator
     *
     * @param btnDtmf represents the dtmf indicator icon
     */
    void setDtmfIndicatorBackground(ImageView btnDtmf)
    {
        background_shared_preferences = getSharedPreferences("highBackground", MODE_PRIVATE);
        state_background = background_shared_preferences.getString(getResources().getString(R.string.background_color_set), "");
        if(btnDtmf != null) {
            if (Objects.requireNonNull(state_background).equals("dark"))
                btnDtmf.setBackgroundColor(getResources().getColor(R.color.dark_backgroundColor));
            else
                btnDtmf.setBackgroundColor(getResources().getColor(R.color.backgroundColor));
        }
    }

    /**
     * Checks if it the current running activity
     */
    public void currentActivityCheck()
    {
        // Compares the short class name of the top activity in the most recent task with
        // ".MainActivity". getShortClassName returns the name relative to the package, with a
        // leading dot. On newer Android versions getRunningTasks still returns the caller's own
        // tasks, and get(0) needs at least one of them.
        String activity = ".MainActivity";
        ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> runningTaskInfo = am.getRunningTasks(1);
        ComponentName componentInfo = runningTaskInfo.get(0).topActivity;
        is_current_activity = activity.equals(componentInfo.getShortClassName());
    }

    /**
     * Finds the elements what current being used in the layout views and so other basic objects
     */
    private void findActiveElements()
    {
        // The default ringtone is loaded once here. onResume fetches it again when no line was
        // ringing at the last update.
        uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
        ringtone = RingtoneManager.getRingtone(this, uri);

        dialPadnumber = (EditText) findViewById(R.id.phone_dialpad_edit);
        btnPretalk = (ImageButton) findViewById(R.id.btnPretalk);
        btnHold = (Button) findViewById(R.id.btnHold);
        btnOnAir1 = (ViewGroup) findViewById(R.id.btnOnAir1);
        btnOnAir2 = (ViewGroup) findViewById(R.id.btnOnAir2);
        btnOnAir3 = (ViewGroup) findViewById(R.id.btnOnAir3);
        btnOnAir4 = (ViewGroup) findViewById(R.id.btnOnAir4);
        btnCalldrop = (Button) findViewById(R.id.btnDrop);
        btnTransferCall = (Button) findViewById(R.id.btnTransfer);
        // The transfer button label depends on the country setting reported by Info.
        btnTransferCall.setText(getResources().getText(Info.getInstance().isTCountry() ? R.string.t : R.string.r));

        btnDelete = (ImageView) findViewById(R.id.btnBackspace);
        btnRedial = (ImageView) findViewById(R.id.btnRedial);
        btnListMenu = (ImageView) findViewById(R.id.btnListMenu);

        // The frames and dial pad buttons are looked up only on these four models. Elsewhere the
        // fields stay null and numbers are entered through the DialpadDialog.
        if (platformInfo.is("GXV3370", "GXV3380", "GXV3470", "GXV3480"))
        {
            layout_one = (FrameLayout) findViewById(R.id.frameBtnOne);
            layout_two = (FrameLayout) findViewById(R.id.frameBtnTwo);
            layout_three = (FrameLayout) findViewById(R.id.frameBtnThree);
            layout_four = (FrameLayout) findViewById(R.id.frameBtnFour);
            layout_five = (FrameLayout) findViewById(R.id.frameBtnFive);
            layout_six = (FrameLayout) findViewById(R.id.frameBtnSix);
            layout_seven = (FrameLayout) findViewById(R.id.frameBtnSeven);
            layout_eight = (FrameLayout) findViewById(R.id.frameBtnEight);
            layout_nine = (FrameLayout) findViewById(R.id.frameBtnNine);
            layout_zero = (FrameLayout) findViewById(R.id.frameBtnZero);
            layout_hash = (FrameLayout) findViewById(R.id.frameBtnHash);
            layout_astrk = (FrameLayout) findViewById(R.id.frameBtnAst);

            btnOne = (Button) findViewById(R.id.btnOne);
            btnTwo = (Button) findViewById(R.id.btnTwo);
            btnThree = (Button) findViewById(R.id.btnThree);
            btnFour = (Button) findViewById(R.id.btnFour);
            btnFive = (Button) findViewById(R.id.btnFive);
            btnSix = (Button) findViewById(R.id.btnSix);
            btnSeven = (Button) findViewById(R.id.btnSeven);
            btnEight = (Button) findViewById(R.id.btnEight);
            btnNine = (Button) findViewById(R.id.btnNine);
            btnZero = (Button) findViewById(R.id.btnZero);
            btnHash = (Button) findViewById(R.id.btnHash);
            btnAsterisk = (Button) findViewById(R.id.btnAsterisk);

            setDialPadButtonEdges();
        }

        expListView = (ExpandableListView) findViewById(R.id.expanded_menu);
        btnDtmfIndicator = (ImageView) findViewById(R.id.btnDTMFindicator);
        mainLayout = (ViewGroup) findViewById(R.id.mainLayout);
        dialPadContainer = (ViewGroup) findViewById(R.id.dialpadContainer);
        hybridButtonContainer = (ViewGroup) findViewById(R.id.hybridButtonContainer);
        lineCardContainer = (ViewGroup) findViewById(R.id.frameLayoutContainerGrid);
        findViewById(R.id.callerLinesContainer).setVisibility(View.VISIBLE);

        // checking if the audio switch is enabled
        audio_switch = getApplicationContext().getSharedPreferences("switch_audio", MODE_PRIVATE);
        // Restores the flag saved by setAudioSwitchAvailable; it is false until something has been
        // saved.
        audioSwitchAvailable = audio_switch.getBoolean("SWITCH_ENABLED", false);

        if (platformInfo.is("GXV3370", "GXV3380", "GXV3470", "GXV3480"))
        {
            // Redial puts lastCallerNumber into the field as editable text. A long press on
            // backspace clears the field, and so does a tap on the DTMF indicator.
            btnRedial.setOnClickListener(view -> setPhoneNumber(lastCallerNumber, true));
            btnDelete.setOnLongClickListener( v -> {
                setPhoneNumber("");
                return true;
            });

            if(btnDtmfIndicator !=null){
                setDtmfIndicatorBackground(btnDtmfIndicator);
                btnDtmfIndicator.setOnClickListener( v -> setPhoneNumber(""));
            }

            // Opening and closing the local database once checks that it can be opened. A failure
            // only prints the stack trace.
            dbManager = new DBManager(this);
            try
            {
                dbManager.open();
                dbManager.close();

            }
            catch (SQLException e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * Function to request to open dial pad or accept phones when the hook pickup button is pressed
     */
    public void onGsHookPickUp()
    {
        // Handles a hook-off from the phone service. On the GXV3350 and GXV3450 the number is
        // taken from the dial pad dialog; on other models it is whatever phoneNumber last held. An
        // idle line with a non-blank number is dialled on its pretalk line; an AC line sends a
        // codec dial plus an audio line message.
        PhonelightLineStatus status = this.currentCallerLine.getLineStatus();

        if(platformInfo.is("GXV3350", "GXV3450"))
            phoneNumber = getDialPad().getPhoneNumber();

        Intent intent = new Intent();
        if (status.lineState == LineStates.DISCONNECTED && phoneNumber.trim().length() > 0)
        {
            if (this.currentCallerLine.getLineType() == LineType.AC)
            {
                // If the line is an audio codec line, we send two messages.
                // Send the dial accept
                Intent audioCodecIntent = new Intent();
                audioCodecIntent.setAction("DIAL_ACCEPT");
                PhonelightMessage phonelightMessage = new PhonelightAudioCodecDialAccept(appWorkPlace, this.currentCallerLine, 0, phoneNumber.trim());
                audioCodecIntent.putExtra("DIAL_ACCEPT_PRETALK", phonelightMessage);
                this.sendBroadcast(audioCodecIntent);
                // Send the audio line info

                phonelightMessage = new PhonelightOccupyChannel_Audioline
                        (appWorkPlace,
                                this.currentCallerLine.getAbsoluteLineIdx(),
                                this.currentCallerLine.getPretalkLine().intValue(),
                                currentStudio.getStudioIdx(),
                                occupationOwner,
                                1);

                intent.setAction("SET_AUDIO_LINE");
                intent.putExtra("AUDIO_LINE", phonelightMessage);
                this.sendBroadcast(intent);
            }
            else
            {
                // For all other line types, we just send dial accept.
                PhonelightMessage phonelightMessage = new PhonelightDialAccept
                        (appWorkPlace,
                        this.currentCallerLine,
                        this.currentCallerLine.getPretalkLine(),
                        currentStudio.getStudioIdx(),
                        occupationOwner,
                        phoneNumber.trim());

                intent.setAction("DIAL_ACCEPT");
                intent.putExtra("DIAL_ACCEPT_PRETALK", phonelightMessage);
                this.sendBroadcast(intent);
            }
        }

        // An empty, hidden dial field opens the pad; anything else closes it. closeDialPad only
        // acts on the GXV3350 and GXV3450.
        if(dialPadnumber !=null && dialPadnumber.isShown() == false && phoneNumber.trim().length() == 0)
            showDialPad();
        else closeDialPad();
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {

        // Every key press resets AUDIO_STATUS to 4. sendInput treats every value other than 0 and
        // 3 as a pretalk dial, so a key press undoes an earlier hold or on-air choice on the pad.
        PhonerCommands.AUDIO_STATUS = 4;

        String number    = "";
        int asciiCode    = 0;

        // Every branch below reads this status. Without a current line (before the first studio,
        // or after a switch of device) every key goes to the default handler.
        if (currentCallerLine == null) {
            return super.onKeyUp(keyCode, event);
        }
        PhonelightLineStatus status = currentCallerLine.getLineStatus();

        boolean handled;

        // Digit, star and pound keys go into the dial field and are sent as DTMF with their ASCII
        // code: 42 for *, 35 for #.
        if (PhonerCommands.NUMERIC_KEY_CODES.contains(keyCode) ||
                keyCode == KeyEvent.KEYCODE_STAR ||
                keyCode == KeyEvent.KEYCODE_POUND)
        {

            switch (keyCode) {
                case KeyEvent.KEYCODE_STAR:
                    number += "*";
                    asciiCode = 42;
                    break;
                case KeyEvent.KEYCODE_POUND:
                    number += "#";
                    asciiCode = 35;
                    break;
                default:
                    // keyCode minus KEYCODE_0 gives the digit, and 41 + keyCode gives its ASCII
                    // code because KEYCODE_0 is 7. Example: KEYCODE_5 is 12, so the digit is 5 and
                    // the code is 53, the character 5.
                    int digit = keyCode - KeyEvent.KEYCODE_0;
                    number += digit;
                    asciiCode = 41 + keyCode;
                    break;
            }

            setPhoneNumber(number);

            // The character is appended to the pad if it is open, or the pad opens with this
            // character; DTMF mode follows isDTMFOn.
            showDialPad(number, isDTMFOn);

            sendDTMFTones(asciiCode);

            handled = true;

        } else if (keyCode == PhonerCommands.GXV_KEYCODE_HOOK_PICK_UP) {
            // handset lifted
            setAudioSwitchAvailable(true);
            // onHookPickUp dials, accepts or takes a held call back to pretalk, and routes the
            // voice to the handset. On the GXV3350 and GXV3450 an idle line also opens the dial
            // pad.
            onHookPickUp();

            if (platformInfo.is("GXV3350", "GXV3450")) {
                if (status.lineState == LineStates.DISCONNECTED) {
                    showDialPad();
                }
            }

            handled = true;

        } else if (keyCode == PhonerCommands.GXV_KEYCODE_HOOK_HANG_UP) {
            // handset put down
            setAudioSwitchAvailable(false);
            // An incoming line keeps ringing and goes to the speaker. A call heard on the handset
            // is ended as a hook drop.
            if (LineStates.INCOMING.contains(status.lineState)) {
                switchVoiceCall(PhonerCommands.AUDIO_DEVICE_SPEAKER);

            } else if (AudioRouteApi.isVoiceOnHandset()) {
                onDrop(true);

            }
            handled = true;

        } else if (keyCode == PhonerCommands.GXV_KEYCODE_SPEAKER || keyCode == KeyEvent.KEYCODE_CALL) {
            // Speaker or call key. An idle line opens the dial pad. Otherwise the field's number
            // is read and the pad is closed before the line's state chooses the action.
            if (status.lineState == LineStates.DISCONNECTED) {
                showDialPad();

            } else {

                phoneNumber = getPhoneNumber();

                Intent intent = new Intent();

                closeDialPad();

                // Order of checks: a running transfer is completed as attended, a dialling line is
                // dropped, a ringing line is accepted on pretalk. On a connected line the speaker
                // key toggles the route, but only while switching is allowed and the audio is on
                // pretalk; the call key drops the line.
                if (status.transferLineState == TransferLineStates.CALLING || status.transferLineState == TransferLineStates.INCOMING || status.transferLineState == TransferLineStates.CONNECTED || status.transferLineState == TransferLineStates.CALL_SETUP) {
                    //StartTransfer
                    PhonelightMessage transferCall = new PhonelightTransferChannel(appWorkPlace, currentCallerLine, currentCallerLine.getPretalkLine(),
                            currentStudio.getStudioIdx(), PhonelightTransferChannel.TRANSFER_ATTENDED, "");
                    intent.setAction("TRANSFER_CALL");
                    intent.putExtra("TRANSFER_CALL", transferCall);
                    sendBroadcast(intent);

                } else if (LineStates.OUTGOING.contains(status.lineState)) {
                    //DROP
                    PhonelightMessage drop = new PhonelightDrop(currentCallerLine, appWorkPlace);
                    intent.setAction("DROP");
                    intent.putExtra("DROP", drop);
                    sendBroadcast(intent);

                } else if (LineStates.INCOMING.contains(status.lineState)) {
                    //ACCEPT
                    PhonelightMessage dial = new PhonelightDialAccept(appWorkPlace, currentCallerLine, currentCallerLine.getPretalkLine(),
                            currentStudio.getStudioIdx(), occupationOwner, "");
                    intent.setAction("DIAL_ACCEPT");
                    intent.putExtra("DIAL_ACCEPT_PRETALK", dial);
                    sendBroadcast(intent);

                    closeDialPad();

                } else if (status.lineState == LineStates.CONNECTED) {
                    if (keyCode == PhonerCommands.GXV_KEYCODE_SPEAKER) {
                        if (audioSwitchAvailable && status.getAudio() == currentCallerLine.getPretalkLine()) {
                            switchVoiceCall();
                        }

                    } else {
                        //DROP
                        PhonelightMessage drop = new PhonelightDrop(currentCallerLine, appWorkPlace);
                        intent.setAction("DROP");
                        intent.putExtra("DROP", drop);
                        sendBroadcast(intent);

                    }
                    closeDialPad();

                }

            }
            handled = true;

        } else if (PhonerCommands.FUNCTIONAL_KEY_CODES.contains(keyCode)) {
            closeDialPad();

            handled = true;

        } else if (keyCode == 376) {

            // This key code is consumed and does nothing.
            handled = true;

        } else if (keyCode == PhonerCommands.GXV_KEYCODE_TRANSFER) {
            //TRANSFER
            if (status.lineState == LineStates.CONNECTED) {
                // With no transfer calling or connected, the key opens the transfer dial pad, or
                // closes the pad if it is attached. During a transfer it goes to callTransfer with
                // an empty number.
                if (status.transferLineState != TransferLineStates.CALLING && status.transferLineState != TransferLineStates.CONNECTED) {
                    if (getDialPad().isAdded()) {
                        closeDialPad();
                    } else {
                        showTransferDialPad();
                    }

                } else {
                    callTransfer();
                }
            }
            handled = true;

        } else if (keyCode == PhonerCommands.GXV_KEYCODE_HEADSET) {
            // For an idle line the pad is shown, then closed again if the dial field is visible. A
            // connected line is moved to the handset.
            if (status.lineState == LineStates.DISCONNECTED) {
                showDialPad();
                if (dialPadnumber.isShown()) {
                    closeDialPad();
                }

            } else if (status.lineState == LineStates.CONNECTED) {
                switchVoiceCall(PhonerCommands.AUDIO_DEVICE_HANDSET);

            }
            handled = true;

        } else if (keyCode == PhonerCommands.GXV_KEYCODE_CONFERENCE) {

            handled = true;

        } else {
            handled = super.onKeyUp(keyCode, event);
        }
        // Runs after every key, including keys handed to the superclass, so the current card and
        // buttons show the key's effect.
        updateLineStatus();
        return handled;
    }

    /**
     * Returns the current line when it is not connected. Otherwise it returns the first line of
     * studioInfo's current studio that is not connected. findStudio reads studioInfo, not
     * currentStudio; selectStudio keeps the two the same.
     */
    public CallerLine pickFreeLine() {
        CallerLines callerLines = findStudio().getCallerLines();
        PhonelightLineStatus currentCallerLineStatus = currentCallerLine.getLineStatus();

        if (currentCallerLineStatus.lineState != LineStates.CONNECTED) return currentCallerLine;

        return callerLines.getAll().stream().filter(cLine -> cLine.getLineStatus().lineState != LineStates.CONNECTED).findFirst().orElse(null);

    }

    /**
     * A programmable key was pressed on the GXV3350 or GXV3450. The key's mode and number decide
     * what happens on the current line. The hold and on-air line numbers are read first because
     * mode 0 routes between them.
     */
    private void onMPKclickEvent(MpkEntity mpkEntity) {

        if (mpkEntity == null) {
            return;
        }

        String phoneNumber = mpkEntity.getNumber();

        PhonelightLineStatus status = currentCallerLine.getLineStatus();


        Intent intent = new Intent();


        int cfg_line = currentCallerLine.getHoldLine();
        int cfg_ext1 = currentCallerLine.getOnAirLine(0);
        int cfg_ext2 = currentCallerLine.getOnAirLine(1);
        int cfg_ext3 = currentCallerLine.getOnAirLine(2);
        int cfg_ext4 = currentCallerLine.getOnAirLine(3);

        // Mode 0 dials an idle line, drops a dialling one, and for a connected line toggles
        // between hold and pretalk. Mode 1 accepts a ringing line. The listed modes are ignored,
        // and any other mode shows a toast.
        switch (mpkEntity.getMode()) {
            case 0:
                if (status.lineState == LineStates.DISCONNECTED) {
                    PhonelightMessage dial = new PhonelightDialAccept(appWorkPlace, currentCallerLine, currentCallerLine.getPretalkLine(), currentStudio.getStudioIdx(), occupationOwner, phoneNumber);
                    intent.setAction("DIAL_ACCEPT");
                    intent.putExtra("DIAL_ACCEPT_PRETALK", dial);
                    sendBroadcast(intent);
                } else if (LineStates.OUTGOING.contains(status.lineState)) {
                    //DROP
                    PhonelightMessage drop = new PhonelightDrop(currentCallerLine, appWorkPlace);
                    intent.setAction("DROP");
                    intent.putExtra("DROP", drop);
                    sendBroadcast(intent);
                } else if (status.lineState == LineStates.CONNECTED) {
                    if (status.isOf(currentCallerLine)) {
                        if (status.getAudio() == currentCallerLine.getPretalkLine() || (status.getAudio() == cfg_ext1 || status.getAudio() == cfg_ext2 || status.getAudio() == cfg_ext3 || status.getAudio() == cfg_ext4)) {

                            PhonelightMessage occupyAudioline = new PhonelightOccupyChannel_Audioline(appWorkPlace, currentCallerLine.getLineIdx() + (currentCallerLine.getLineType() == LineType.AC ? 16 : 0), cfg_line, currentStudio.getStudioIdx(), occupationOwner, 0);
                            intent.setAction("SET_AUDIO_LINE");
                            intent.putExtra("AUDIO_LINE", occupyAudioline);
                            sendBroadcast(intent);
                        } else if (status.getAudio() == cfg_line) {

                            // Without pretalk conferencing, other lines on this pretalk line are
                            // moved to hold before this line takes it.
                            if (!currentStudio.pretalkConferenceEnabled) {
                                checkConferenceState(currentCallerLine.getPretalkLine(), status);
                            }

                            PhonelightMessage occupyAudioline = new PhonelightOccupyChannel_Audioline(appWorkPlace, currentCallerLine, currentCallerLine.getPretalkLine(), currentStudio.getStudioIdx(), occupationOwner, 1);
                            intent.setAction("SET_AUDIO_LINE");
                            intent.putExtra("AUDIO_LINE", occupyAudioline);
                            sendBroadcast(intent);
                        }

                    } else {
                        // The key belongs to another line while this one is busy, so the number is
                        // dialled on a free line. pickFreeLine returns null when every line is in
                        // state 4, and then nothing is dialled.
                        CallerLine line = pickFreeLine();
                        if (line == null) break;
                        PhonelightMessage dial = new PhonelightDialAccept(appWorkPlace, line, currentCallerLine.getPretalkLine(), currentStudio.getStudioIdx(), occupationOwner, phoneNumber);
                        intent.setAction("DIAL_ACCEPT");
                        intent.putExtra("DIAL_ACCEPT_PRETALK", dial);
                        sendBroadcast(intent);
                    }


                }
                break;
            case 1:
                if (LineStates.INCOMING.contains(status.lineState)) {

                    PhonelightMessage dial = new PhonelightDialAccept(appWorkPlace, currentCallerLine, currentCallerLine.getPretalkLine(), currentStudio.getStudioIdx(), occupationOwner, "");
                    intent.setAction("DIAL_ACCEPT");
                    intent.putExtra("DIAL_ACCEPT_PRETALK", dial);
                    sendBroadcast(intent);

                }
                break;
            case 5:
            case 8:
            case 9:
            case 10:
            case 13:
            case 15:
                break;
            default:
                Toast.makeText(this, "DEFAULT MODE", Toast.LENGTH_SHORT).show();
        }
    }

    private void loadSettings() {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        // Falls back to built-in defaults when nothing is saved: port 10300 and workplace 0.
        String new_deviceIp = sharedPreferences.getString(getString(R.string.device_ip_address), "192.168.96.102");
        int new_deviceControlPort = sharedPreferences.getInt(getString(R.string.device_control_port), 10300);
        int new_appLocation = sharedPreferences.getInt(getString(R.string.device_location), 0);

        setNewValues(new_deviceIp, new_deviceControlPort, new_appLocation);
    }

    /**
     * Restarts the phoner service only on the first call or when the address, port or workplace
     * changed. Example: workplace 0 changing to 2 sets occupationOwner to DEFAULT_OCCUPATION_OWNER
     * + 2 and clears the studio, line and config, so the handlers that check currentStudio ignore
     * taps until the service reports a studio again.
     */
    private void setNewValues(String newIp, int newPort, int newWorkPlace) {
        boolean restartService = (deviceIp == null
                || !deviceIp.equals(newIp)
                || deviceControlPort != newPort
                || appWorkPlace != newWorkPlace);

        deviceIp = newIp;
        deviceControlPort = newPort;
        appWorkPlace = newWorkPlace;
        localWorkPlace_new = newWorkPlace;
        occupationOwner = newWorkPlace + ProjectDefines.DEFAULT_OCCUPATION_OWNER;

        if (restartService) {
            currentStudio = null;
            currentCallerLine = null;
            currentConfig = null;

            // Starts after 100 ms; startPhonerService stops the running service first.
            startPhonerService(100);
        }
    }

    private void buttonAnimation() {
        // Shared by all blinking buttons and line cards: alpha runs from 0.2 to 1.0 over one
        // second after a 30 ms offset, reversing without end.
        animation = new AlphaAnimation(0.2f, 1.0f);
        animation.setDuration(1000);
        animation.setStartOffset(30);
        animation.setRepeatMode(Animation.REVERSE);
        animation.setRepeatCount(Animation.INFINITE);
        animation.setBackgroundColor(Color.GRAY);
    }

    private void iconAnimation() {
        // A similar pulse between 0.2 and 0.8 with a linear curve.
        caretAnimation = new AlphaAnimation(0.2f, 0.8f);
        caretAnimation.setDuration(1000);
        caretAnimation.setInterpolator(new LinearInterpolator());
        caretAnimation.setRepeatCount(Animation.INFINITE);
        caretAnimation.setRepeatMode(Animation.REVERSE);
    }

    /**
     * Every LineCard attached to this activity, including one the system recreates, gets this
     * activity as its interaction listener.
     */
    @Override
    public void onAttachFragment(Fragment fragment) {
        if (fragment instanceof LineCard) {
            LineCard lineCardFragment = (LineCard) fragment;
            lineCardFragment.setOnLineCardInteractionListener(this);
        }
    }

    /**
     * The flag stops a second show of the same instance; the fragment manager rejects adding a
     * fragment that is already added.
     */
    private void showReconnectDialog() {
        if (!isReconnectDialogShown) {
            reconnectDialog.show(getSupportFragmentManager(), "Alarm dialog");
            isReconnectDialogShown = true;
        }
    }

    private void closeReconnectDialog() {
        if (isReconnectDialogShown) {
            // dismissAllowingStateLoss lets this run from broadcasts that arrive after the
            // activity state was saved.
            reconnectDialog.dismissAllowingStateLoss();
            isReconnectDialogShown = false;
        }
    }

    private void showAudioConfigDialog() {
        if (!audioConfigDialog.isVisible() && !audioConfigDialog.isAdded() && !isErrorDialogShown) {
            audioConfigDialog.show(getSupportFragmentManager(), "Audio Config Dialog");
        }
    }

    private void closeAudioConfigDialog() {
        if (audioConfigDialog != null
                && audioConfigDialog.getDialog() != null
                && audioConfigDialog.getDialog().isShowing()
                && !audioConfigDialog.isRemoving()) {

            audioConfigDialog.dismiss();
        }
    }

    /**
     * One lazily created dialog, shared by every show and close call.
     */
    private DialpadDialog getDialPad() {
        if (dialpadDialog == null) {
            dialpadDialog = new DialpadDialog();
        }

        return dialpadDialog;
    }

    private void showDialPad() {
        showDialPad("", false);
    }

    /**
     * An open pad gets the characters appended; a closed one starts with them. The tag lookup
     * prevents a second show while the dialog is still attached.
     */
    private void showDialPad(String phoneNumber, boolean isDTMF) {
        DialpadDialog dialpadDialog = getDialPad();

        if (dialpadDialog.isAdded()) {
            dialpadDialog.addPhoneNumber(phoneNumber);

        } else {
            dialpadDialog.setPhoneNumber(phoneNumber);

        }

        dialpadDialog.setDtmfEnabled(isDTMF);

        String tag = "DialpadDialog";
        FragmentManager fragmentManager = getSupportFragmentManager();
        Fragment fragment = fragmentManager.findFragmentByTag(tag);

        if (fragment == null) {
            dialpadDialog.show(fragmentManager, tag);
        }
    }

    /**
     * Opens the pad in transfer mode: DTMF off, transferStateEnabled set, transfer colour and
     * hint. It is shown under a different tag from showDialPad, so that method's tag lookup does
     * not find it.
     */
    private void showTransferDialPad() {
        enableDTMF(false);
        transferStateEnabled = true;

        DialpadDialog dialpadDialog = getDialPad();

        dialpadDialog.setButtonColor(R.color.R_state);
        dialpadDialog.setHint("Transfer Call");
        dialpadDialog.setDtmfEnabled(false);
        dialpadDialog.show(getSupportFragmentManager(), "DialPad dialog");
    }

    private void closeDialPad() {
        // The flag is cleared on every model. The dialog itself is dismissed only on the GXV3350
        // and GXV3450, and only while this activity is on top.
        isDialpadDialogShown = false;
        DialpadDialog dialpadDialog = getDialPad();

        if (dialpadDialog != null && is_current_activity) {
            if (platformInfo.is("GXV3350", "GXV3450")) {
                if (dialpadDialog.isAdded()) {
                    dialpadDialog.dismiss();
                }
            }
        }

    }

    /**
     * The listener is created once and reused. Each key press goes to onMPKclickEvent after the
     * base handling.
     */
    private void statusListenerMPK() {

        if (mListener == null) {
            mListener = new MpkStatusListener() {
                @Override
                public void onExtItemClick(MpkEntity mpkEntity) {
                    super.onExtItemClick(mpkEntity);
                    onMPKclickEvent(mpkEntity);
                }
            };

        }

        // Registered under this class's name with the value 8 shown.
        MpkApi.addStatusListener(this.getClass().getName(), mListener.callback, 8);

    }

    /**
     * Selects a line without forcing a redraw when it is already current.
     */
    public CallerLine setCurrentCallerLine(CallerLine newCurrentCallerLine) {
        return setCurrentCallerLine(newCurrentCallerLine, false);
    }

    public CallerLine setCurrentCallerLine(CallerLine newCurrentCallerLine, boolean forceUpdate) {
        // Acts only for a non-null line that differs from the current one, or when forceUpdate is
        // set. The old card is deactivated; it stays active only when forceUpdate re-selects the
        // same line. Exceptions while finding or updating a card are swallowed, including a null
        // current line or a missing card. If the new line has no card, currentCallerLine ends up
        // null.
        if (newCurrentCallerLine != null && (newCurrentCallerLine != currentCallerLine || forceUpdate)) {
            //reset old layout
            try {
                ((LineCard) getSupportFragmentManager().findFragmentByTag(currentCallerLine.getTag())).setActive(newCurrentCallerLine == currentCallerLine);
            } catch (Exception lcex) {
            }
            //set new currentCallerLine
            currentCallerLine = newCurrentCallerLine;
            try {

                LineCard lc = (LineCard) getSupportFragmentManager().findFragmentByTag(currentCallerLine.getTag());
                lc.setActive(true);
            } catch (Exception lcex) {
                currentCallerLine = null;
            }
        }
        return currentCallerLine;
    }

    /**
     * Rebuilds the line cards for a studio. Old card fragments and their containers are removed,
     * the Flow wrap limit is set for the model and line count, then one FragmentContainerView with
     * a LineCard is added per line and the Flow is told the container ids.
     */
    private void createLines(CallerLines callerLines) {
        ConstraintLayout linesContainer = findViewById(R.id.callerLinesContainer);
        Flow flow = linesContainer.findViewById(R.id.linesFlow);  // flow view layouts the linecards

        if (lineFragmentManager == null) lineFragmentManager = getSupportFragmentManager();

        List<View> oldLines = new ArrayList<>();
        // Collects every child except the Flow. Its fragment is removed at once, and the view is
        // removed after the loop, because removing children while indexing them would shift the
        // indexes.
        for (int i = 0; i < linesContainer.getChildCount(); i++) {  // get all old lines
            View child = linesContainer.getChildAt(i);
            if (child != flow) {
                int childId = child.getId();
                Fragment fragment = lineFragmentManager.findFragmentById(childId);
                if (fragment != null) {
                    // commitNow detaches the fragment before its container view is removed below.
                    // A queued commit would run against a container that is already gone. It may
                    // run while the activity is stopped, after its state was saved.
                    lineFragmentManager.beginTransaction().remove(fragment).commitNowAllowingStateLoss();  // removes the fragment instance immediately from the lineFragmentManager
                }
                oldLines.add(child);  // store the children for removal later outside of this for loop
            }
        }
        oldLines.stream().forEach(line ->linesContainer.removeView(line));  // remove the old layouts from the view only, not from the fragment manager
        lineCardFragmentIds.clear();  // clear the old list of lines for the flow view

        // set max number of items per line in flow depending on platform and number of lines
        if (flow != null) {
            // Wrap limits: the GXV3350/GXV3450 with more than 8 lines get 3. Otherwise, except on
            // TH2PLUS devices, the limit is 2 when there are more than 2 lines (GXV3350/GXV3450),
            // more than 6 (GXV3470) or more than 8 (GXV3370/GXV3480). Every other case gets 1.
            // Example: a GXV3470 with 7 lines on a non-TH2PLUS device gets 2.
            if ((platformInfo.is("GXV3350", "GXV3450")) && callerLines.size() > 8) {
                flow.setMaxElementsWrap(3);
            } else if (deviceInfo.softwareApplication != PhonerCommands.DEVICE.TH2PLUS && ((platformInfo.is("GXV3350", "GXV3450") && callerLines.size() > 2) || (platformInfo.is("GXV3470") && callerLines.size() > 6) || (platformInfo.is("GXV3370", "GXV3480") && callerLines.size() > 8))) {
                flow.setMaxElementsWrap(2);
            } else {
                flow.setMaxElementsWrap(1);
            }
        }

        // The Flow is detached while the containers are added and put back at index 0 afterwards.
        linesContainer.removeView(flow);

        try {
            if (callerLines.size() > 0) {
                final int linecardLayout = R.layout.fragment_linecard_dynamic;

                // Running number from 1 for the card labels. It is an AtomicInteger because a
                // lambda can only capture effectively final locals.
                AtomicInteger linecardIdx = new AtomicInteger(1);
                callerLines.getAll().stream().forEach(callerLine -> {
                    try {
                        String callerLineTag = callerLine.getTag();

                        // Two new ids per card: one for the card's own view and one for its
                        // container, which the Flow references.
                        final int lineCardId = View.generateViewId();
                        FragmentContainerView container = new FragmentContainerView(this);
                        int containerViewId = View.generateViewId();
                        container.setId(containerViewId);

                        ConstraintLayout.LayoutParams params = new ConstraintLayout.LayoutParams(0, 0);
                        params.matchConstraintMaxHeight = 200;  // limit the height of the container/linecards
                        container.setLayoutParams(params);

                        linesContainer.addView(container);

                        LineCard lineCard;

                        // TH6 ISDN and POTS cards are created without the running number.
                        if (deviceInfo.softwareApplication == PhonerCommands.DEVICE.TH6_ISDN || deviceInfo.softwareApplication == PhonerCommands.DEVICE.TH6_POTS) {
                            lineCard = LineCard.create(callerLine, linecardLayout, lineCardId);
                        } else {
                            lineCard = LineCard.create(callerLine, linecardLayout, linecardIdx.toString(), lineCardId);
                        }
                        // Each card is added under its caller line's tag; setCurrentCallerLine,
                        // updateLineCards and updateLineStatus find cards by this tag. The commit
                        // is queued, so the cards are attached only once
                        // executePendingTransactions runs below.
                        lineFragmentManager.beginTransaction().replace(containerViewId, lineCard, callerLineTag).commit();
                        lineCardFragmentIds.add(containerViewId);
                    } catch (IllegalStateException e) {
                        Log.e("MainActivity", "createLines: fragment state exception ", e);
                    }
                    linecardIdx.getAndIncrement();
                });

                // re-add the flow layout after all linecards/fragments are added
                if (flow!=null) {
                    ViewParent parent;
                    parent = flow.getParent();
                    if (parent!= null && parent instanceof ViewGroup) {
                        ((ViewGroup)parent).removeView(flow);
                    }
                    linesContainer.addView(flow, 0);
                    flow.setReferencedIds(lineCardFragmentIds.stream().mapToInt(integer -> integer).toArray());
                    lineFragmentManager.executePendingTransactions();
                    linesContainer.invalidate();
                    flow.setReferencedIds(lineCardFragmentIds.stream().mapToInt(integer -> integer).toArray());
                }
                // When lines exist the error dialog is closed. An empty studio shows the no-lines
                // error unless another error dialog is attached.
                closeErrorDialog();
            } else if (!errorDialog.isAdded()) {
                showConfigErrorDialog(getResources().getString(R.string.no_caller_lines), getResources().getString(R.string.check_configurations));
            }
        } catch (NullPointerException e) {
            // A NullPointerException, for example from deviceInfo not yet being set, stops the
            // rest of the build and is only logged.
            Log.e("MainActivity", String.format("createLines: Failed to create lines %s", e));
        }
    }

    /**
     * Tap on a line card. The first tap on a different card only selects it (lineChanged), except
     * that an idle line with a number dials at once. A tap on the card that is already selected
     * acts on its state: dial, drop an own outgoing call, accept a ringing one, or move a
     * connected call between pretalk, on-air and hold.
     */
    @Override
    public void onLineSelected(String linecardTag) {
        boolean lineChanged = false;  // true if the line has changed after tapping on the linecard (new session)

        // After a switch of device the old cards show until the new studio arrives. A tap on one
        // does nothing until then.
        if (currentStudio == null) {
            return;
        }
        isLineCardClicked = true;
        CallerLine selectedCallerLine =  findCallerLine(linecardTag);
        if (currentCallerLine != selectedCallerLine && selectedCallerLine!=null) {
            lineChanged = true;
        }

        setCurrentCallerLine(selectedCallerLine);

        PhonelightLineStatus status = currentCallerLine.getLineStatus();

        // get the configured hold and onair lines
        int hold_cfg, onAir1_cfg, onAir2_cfg, onAir3_cfg = 255, onAir4_cfg = 255;
        hold_cfg =currentCallerLine.getHoldLine();
        onAir1_cfg = currentCallerLine.getOnAirLine(0);
        onAir2_cfg = currentCallerLine.getOnAirLine(1);
        if (deviceInfo.softwareApplication==PhonerCommands.DEVICE.THIPPRO) {
            onAir3_cfg = currentCallerLine.getOnAirLine(2);
            onAir4_cfg = currentCallerLine.getOnAirLine(3);
        }
        
        
        if (status != null) {
            // The number shown on the line takes priority; otherwise the dial field's content is
            // used.
            if (status.phoneNumber.length()>0) {
                phoneNumber = status.phoneNumber;
            } else {
                phoneNumber = getPhoneNumber();
            }
            Intent intent = new Intent();
            PhonelightMessage pho;

            if (platformInfo.is("GXV3350","GXV3450") && status.phoneNumber.length() ==0 && status.lineState == LineStates.DISCONNECTED)// special handling for GXV3350/GXV3450
            {
                PhonerCommands.AUDIO_STATUS = 4;
                showDialPad();
            }

            // When pretalk conferencing is off, accepting a ringing line first moves other lines
            // on this pretalk line to hold.
            boolean pretalkConf = currentStudio.pretalkConferenceEnabled;

            // An idle line with a number always starts a call, even when the tap only changed the
            // selection.
            if (status.lineState == LineStates.DISCONNECTED && phoneNumber.trim().length() > 0 ) {
                // if no line is currently on pretalk and there's a new number to dial -> new phone/pretalk session
                if (currentCallerLine.getLineType() == LineType.AC) {
                    Intent audioCodecIntent = new Intent("DIAL_ACCEPT");
                    audioCodecIntent.putExtra("DIAL_ACCEPT_PRETALK", new PhonelightAudioCodecDialAccept(appWorkPlace, currentCallerLine, 0, phoneNumber.trim()));
                    sendBroadcast(audioCodecIntent);

                    pho = new PhonelightOccupyChannel_Audioline(appWorkPlace, currentCallerLine.getAbsoluteLineIdx(), currentCallerLine.getPretalkLine(), currentStudio.getStudioIdx(), occupationOwner, (deviceInfo.softwareApplication == PhonerCommands.DEVICE.THIPPRO ? 0 : 1));
                    intent.setAction("SET_AUDIO_LINE");
                    intent.putExtra("AUDIO_LINE", pho);
                    sendBroadcast(intent); // route the audio to the pretalk line

                } else {
                    pho = new PhonelightDialAccept(appWorkPlace, currentCallerLine, currentCallerLine.getPretalkLine(), currentStudio.getStudioIdx(), occupationOwner, phoneNumber.trim());
                    intent.setAction("DIAL_ACCEPT");
                    intent.putExtra("DIAL_ACCEPT_PRETALK", pho);
                    sendBroadcast(intent);
                }

            } else if (LineStates.OUTGOING.contains(status.lineState) && !lineChanged && (status.lineOwner == occupationOwner || status.lineOwner == 0) &&  !onAirAudioLines.contains(status.getAudio())) {
                // if there is an outgoing ringing on the selected lines (ie not just the transition to a new line but new sessions, transitions are controlled by the lineChanged flag)
                pho = new PhonelightDrop(currentCallerLine, appWorkPlace);  // Drop the selected line
                intent.setAction("DROP");
                intent.putExtra("DROP", pho);
                sendBroadcast(intent);

            } else if (LineStates.INCOMING.contains(status.lineState) && !lineChanged) {
                // if the linecard has an incoming call going on and the line has not changed
                if (!pretalkConf) {
                    checkConferenceState(currentCallerLine.getPretalkLine(),  status);
                }
                if (currentCallerLine.getLineType() == LineType.AC) {
                    Intent audioCodecIntent = new Intent("DIAL_ACCEPT");
                    // for Audiocode lines an additional audio codec dial accept message is sent
                    audioCodecIntent.putExtra("DIAL_ACCEPT_PRETALK", new PhonelightAudioCodecDialAccept(appWorkPlace, currentCallerLine, 0, phoneNumber.trim()));
                    sendBroadcast(audioCodecIntent);

                    pho = new PhonelightOccupyChannel_Audioline(appWorkPlace, currentCallerLine.getAbsoluteLineIdx(), currentCallerLine.getPretalkLine(), currentStudio.getStudioIdx(), occupationOwner, (deviceInfo.softwareApplication == PhonerCommands.DEVICE.THIPPRO ? 0 : 1));
                    intent.setAction("SET_AUDIO_LINE");
                    intent.putExtra("AUDIO_LINE", pho);
                    sendBroadcast(intent); // route the audio to the pretalk line

                } else {
                    pho = new PhonelightDialAccept(appWorkPlace, currentCallerLine, currentCallerLine.getPretalkLine(), currentStudio.getStudioIdx(), occupationOwner, phoneNumber.trim());
                    intent.setAction("DIAL_ACCEPT");
                    intent.putExtra("DIAL_ACCEPT_PRETALK", pho);
                    sendBroadcast(intent);
                }
            } else if (status.lineState == LineStates.CONNECTED && !lineChanged) {
                // Use cases:
                // - Line is connected to the hold channel
                // - Line is connected to the pretalk channel
                // - Line is connected to an onair line

                if (phoneNumber.trim().length()>0) setPhoneNumber("");

                // On THIPPRO devices the hold and pretalk handlers do the switch. Both ignore
                // their View argument, so null is passed. As on other devices, this only happens
                // while the hold button is shown and enabled.
                if (deviceInfo.softwareApplication==PhonerCommands.DEVICE.THIPPRO && btnHold.isShown() && btnHold.isEnabled() ) {
                    // if it is connected to onair or pretalk switch to hold, if it is on hold switch to pretalk
                    if (status.getAudio()==currentCallerLine.getPretalkLine() || status.getAudio()==onAir1_cfg || status.getAudio()==onAir2_cfg || status.getAudio()==onAir3_cfg || status.getAudio()==onAir4_cfg) {
                        // change pretalk to hold
                        onHold(null);     // emulates tapping the hold button
                    } else if (status.getAudio()==hold_cfg) {
                          // from hold to pretalk
                        onPretalk(null);    // emulates tapping the pretalk button
                    }
                } else if ((status.getAudio() ==currentCallerLine.getPretalkLine() || status.getAudio()==onAir1_cfg || status.getAudio()==onAir2_cfg  || status.getAudio()==onAir3_cfg || status.getAudio()==onAir4_cfg) && (btnHold.isShown() && btnHold.isEnabled())) {
                    // set the hold channel
                    pho = new PhonelightOccupyChannel_Audioline(appWorkPlace, currentCallerLine, hold_cfg, currentStudio.getStudioIdx(), occupationOwner, 0);
                    intent.setAction("SET_AUDIO_LINE");
                    intent.putExtra("AUDIO_LINE", pho);
                    sendBroadcast(intent);
                } else if (status.getAudio()==hold_cfg) {

                    // set the pretalk line
                    pho = new  PhonelightOccupyChannel_Audioline(appWorkPlace, currentCallerLine, currentCallerLine.getPretalkLine(), currentStudio.getStudioIdx(), occupationOwner, 1);
                    intent.setAction("SET_AUDIO_LINE");
                    intent.putExtra("AUDIO_LINE", pho);
                    sendBroadcast(intent);
                }
            }
        }
        // Redraws the buttons and cards for the new current line, even when nothing was sent.
        updateUIElements();
    }

    @Override
    public boolean onLineLock(String linecardTag) {
        // Only GXV3350 and GXV3450 handle a long press, and only while a line is current.
        // Returning true consumes it on every platform.
        if (platformInfo.is("GXV3350","GXV3450") && currentCallerLine != null) {
            // if the current line is available, lock the selected line
            if (currentCallerLine.getLineStatus().lineState == LineStates.DISCONNECTED) {
                lockLine(findCallerLine(linecardTag));
            } else {  // otherwise drop the current line
                onDrop();
            }
        }
        return true;
    }

    /**
     * Line cards ask for the studio through this; it is null until a studio has been selected.
     */
    @Override
    public StudioConfig requestStudio() {
        return currentStudio;
    }

    /**
     * Toggle request. It only acts while audioSwitchAvailable is true.
     */
    public void switchVoiceCall() {
        switchVoiceCall(PhonerCommands.AUDIO_DEVICE_TOGGLE, false);
    }

    @Override
    public void switchVoiceCall(int targetAudioDevice) {
        switchVoiceCall(targetAudioDevice, false);
    }

    /**
     * Switches the voice between handset and speaker, either on user request (when tapping on the
     * speaker/handset button) or when a call is audibly ringing (isAudiblyRinging == true, ring on the speaker).
     */
    public void switchVoiceCall(int targetAudioDevice, boolean isAudiblyRinging) {
        if (audioSwitchAvailable || targetAudioDevice != PhonerCommands.AUDIO_DEVICE_TOGGLE) {  // switching is only done on capable platforms or for an explicit target device
            int onSpeaker = platformInfo.is("GXV3380", "GXV3480") ? R.drawable.ic_speaker_42 : R.drawable.ic_speaker_32;
            int onHandset = platformInfo.is("GXV3380", "GXV3480") ? R.drawable.ic_call_42 : R.drawable.ic_call_32dp;

            // && binds tighter than ||. The handset is chosen for an explicit handset request
            // while not ringing, or for a toggle while the voice is not on the handset. Otherwise
            // the speaker is chosen when ringing, for an explicit speaker request, or for a toggle
            // away from the handset. Example: ringing with target HANDSET fails the first test and
            // goes to the speaker.
            if (!isAudiblyRinging && targetAudioDevice==PhonerCommands.AUDIO_DEVICE_HANDSET || targetAudioDevice==PhonerCommands.AUDIO_DEVICE_TOGGLE  && !AudioRouteApi.isVoiceOnHandset()) {   // handset requested or toggling away from the speaker
                AudioRouteApi.switchVoiceToHandset();  // Switch to handset / headset
            } else if (isAudiblyRinging || targetAudioDevice==PhonerCommands.AUDIO_DEVICE_SPEAKER  || targetAudioDevice==PhonerCommands.AUDIO_DEVICE_TOGGLE  && !AudioRouteApi.isVoiceOnSpeaker())  {    // ringing, speaker requested or toggling away from the handset
                AudioRouteApi.switchVoiceToSpeaker();   // Switch to speaker
            }

            // The pretalk button shows the route in effect afterwards, with the 42 or 32 size icon
            // depending on the model.
            btnPretalk.setImageDrawable(getDrawable(AudioRouteApi.isVoiceOnHandset() ? onHandset : onSpeaker));
        }
    }

    /**
     * Dials the given number on the current line's pretalk channel. A null number sends nothing.
     */
    public void phonebookCall(String contactNumber) {
        Intent intent = new Intent();
        phoneNumber = contactNumber;
        if (phoneNumber != null) {
            if (phoneNumber.trim().length() > 0) {
                PhonelightMessage pho = new PhonelightDialAccept(appWorkPlace, currentCallerLine, currentCallerLine.getPretalkLine(), currentStudio.getStudioIdx(), occupationOwner, phoneNumber);
                intent.setAction("DIAL_ACCEPT");
                intent.putExtra("DIAL_ACCEPT_PRETALK", pho);
            }
            sendBroadcast(intent);
        }
    }

    /**
     * Pretalk button handler; onLineSelected also calls it with null. A connected or dialling call
     * on hold or on-air is moved to pretalk, a ringing call is accepted on pretalk, an idle line
     * with a number dials on pretalk. A connected call already on pretalk instead toggles handset
     * and speaker when switching is allowed. AC lines get a codec message before the audio line
     * message.
     */
    public void onPretalk(View v) {
        int holdCfg = currentCallerLine.getHoldLine();
        int onAir1Cfg = currentCallerLine.getOnAirLine(0);
        int onAir2Cfg = currentCallerLine.getOnAirLine(1);
        int onAir3Cfg = currentCallerLine.getOnAirLine(2);
        int onAir4Cfg = currentCallerLine.getOnAirLine(3);

        PhonelightLineStatus status = currentCallerLine.getLineStatus();

        if (status != null) {
            if (status.phoneNumber.length() > 0) {
                phoneNumber = status.phoneNumber;
            } else {
                phoneNumber = getPhoneNumber();
            }

            // A number dialled from an idle line goes into the last-calls list before anything is
            // sent.
            if (phoneNumber.length() > 0) {
                if (status.lineState == LineStates.DISCONNECTED) {
                    addLastCallEntry(phoneNumber);
                }
            }

            PhonelightMessage msg = null;
            Intent intent = new Intent();
            boolean conference = currentStudio.pretalkConferenceEnabled;
            //GXV3350/GXV3450 while idle: open the dial pad if it is not shown yet
            if (status.lineState == LineStates.DISCONNECTED && (platformInfo.is("GXV3350", "GXV3450"))) {
                if (!isDialpadDialogShown){
                    showDialPad();
                    sendAudioStateInfo(0);
                }
                // AUDIO_STATUS 4 makes a later sendInput dial on pretalk.
                PhonerCommands.AUDIO_STATUS = 4;
            }

            //if in talk with call partner on hold or on-air -> switch audio to this channel
            if ((status.lineState == LineStates.CONNECTED || LineStates.OUTGOING.contains(status.lineState))
                    && ((status.getAudio() == holdCfg) || holdAudioLines.contains(status.getAudio()) ||
                    (status.getAudio() == onAir1Cfg) ||
                    (status.getAudio() == onAir2Cfg) ||
                    (status.getAudio() == onAir3Cfg) ||
                    (status.getAudio() == onAir4Cfg) ||
                    onAirAudioLines.contains(status.getAudio()))) {

                if (!conference) {
                    //avoid double audio on channel
                    checkConferenceState(currentCallerLine.getPretalkLine(), status);
                }

                // The workplace is restored from the last loaded settings before the channel
                // change is sent.
                appWorkPlace = localWorkPlace_new;

                if (currentCallerLine.getLineType() == LineType.AC) {
                    Intent audioLineIntent = new Intent();
                    audioLineIntent.setAction("SET_AUDIO_LINE");
                    // The codec message carries 0 for pretalk here; onOnAir sends 1. The audio
                    // line message that follows carries 0 on THIPPRO devices and 1 on others.
                    PhonelightAudioCodecSetAudio audioCodecLine = new PhonelightAudioCodecSetAudio(appWorkPlace, currentCallerLine, 0, 0);
                    audioLineIntent.putExtra("AUDIO_LINE", audioCodecLine);
                    sendBroadcast(audioLineIntent);

                    msg = new PhonelightOccupyChannel_Audioline(appWorkPlace, currentCallerLine.getAbsoluteLineIdx(),
                            currentCallerLine.getPretalkLine(), currentStudio.getStudioIdx(), occupationOwner,
                            deviceInfo.softwareApplication == PhonerCommands.DEVICE.THIPPRO ? 0 : 1);
                    intent.setAction("SET_AUDIO_LINE");
                } else {
                    msg = new PhonelightOccupyChannel_Audioline(appWorkPlace, currentCallerLine,
                            currentCallerLine.getPretalkLine(), currentStudio.getStudioIdx(), occupationOwner, 1);
                    intent.setAction("SET_AUDIO_LINE");
                }
                intent.putExtra("AUDIO_LINE", msg);
                sendBroadcast(intent);
            } else if (LineStates.INCOMING.contains(status.lineState)) {
                if (!conference) {
                    checkConferenceState(currentCallerLine.getPretalkLine(), status);
                }

                if (currentCallerLine.getLineType() == LineType.AC) {
                    Intent audioLineIntent = new Intent();
                    audioLineIntent.setAction("DIAL_ACCEPT");
                    PhonelightAudioCodecDialAccept audioCodecDialAccept = new PhonelightAudioCodecDialAccept(appWorkPlace, currentCallerLine, 0, phoneNumber.trim());
                    audioLineIntent.putExtra("DIAL_ACCEPT_PRETALK", audioCodecDialAccept);
                    sendBroadcast(audioLineIntent);

                    msg = new PhonelightOccupyChannel_Audioline(appWorkPlace, currentCallerLine.getAbsoluteLineIdx(),
                            currentCallerLine.getPretalkLine(), currentStudio.getStudioIdx(), occupationOwner,
                            deviceInfo.softwareApplication == PhonerCommands.DEVICE.THIPPRO ? 0 : 1);
                    intent.setAction("SET_AUDIO_LINE");
                    intent.putExtra("AUDIO_LINE", msg);
                } else {
                    msg = new PhonelightDialAccept(appWorkPlace, currentCallerLine,
                            currentCallerLine.getPretalkLine(), currentStudio.getStudioIdx(), occupationOwner,
                            "");
                    intent.setAction("DIAL_ACCEPT");
                    intent.putExtra("DIAL_ACCEPT_PRETALK", msg);
                }
                sendBroadcast(intent);
            } else {
                if (status.lineState != LineStates.CONNECTED && phoneNumber.trim().length() > 0) {
                    if (!conference) {
                        checkConferenceState(currentCallerLine.getPretalkLine(), status);
                    }

                    if (currentCallerLine.getLineType() == LineType.AC) {
                        Intent audioLineIntent = new Intent();
                        audioLineIntent.setAction("DIAL_ACCEPT");
                        PhonelightAudioCodecDialAccept audioCodecDialAccept = new PhonelightAudioCodecDialAccept(appWorkPlace, currentCallerLine, 0, phoneNumber.trim());
                        audioLineIntent.putExtra("DIAL_ACCEPT_PRETALK", audioCodecDialAccept);
                        sendBroadcast(audioLineIntent);

                        msg = new PhonelightOccupyChannel_Audioline(appWorkPlace, currentCallerLine.getAbsoluteLineIdx(),
                                currentCallerLine.getPretalkLine(), currentStudio.getStudioIdx(), occupationOwner, 1);
                        intent.setAction("SET_AUDIO_LINE");
                        intent.putExtra("AUDIO_LINE", msg);
                    } else {
                        msg = new PhonelightDialAccept(appWorkPlace, currentCallerLine,
                                currentCallerLine.getPretalkLine(), currentStudio.getStudioIdx(), occupationOwner,
                                phoneNumber.trim());
                        intent.setAction("DIAL_ACCEPT");
                        intent.putExtra("DIAL_ACCEPT_PRETALK", msg);
                    }
                    sendBroadcast(intent);

                } else {
                    // Only a connected call already on pretalk reaches the toggle, and only while
                    // switching is allowed.
                    if (audioSwitchAvailable) {
                        if (status.lineState == LineStates.CONNECTED) {
                            if (status.getAudio() == currentCallerLine.getPretalkLine()) {
                                switchVoiceCall();
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Hold button handler; onLineSelected also calls it with null. A call on pretalk or on-air is
     * moved to the hold line, and a call already on hold sends a hold-ready message. In every
     * other case, such as an idle or ringing line, it dials or accepts straight onto the hold
     * line, with the number taken from the line or the dial field.
     */
    public void onHold(View v) {
        int holdCfg = currentCallerLine.getHoldLine();
        int onAir1Cfg = currentCallerLine.getOnAirLine(0);
        int onAir2Cfg = currentCallerLine.getOnAirLine(1);
        int onAir3Cfg = currentCallerLine.getOnAirLine(2);
        int onAir4Cfg = currentCallerLine.getOnAirLine(3);

        PhonelightLineStatus status = currentCallerLine.getLineStatus();

        if (status != null) {
            if (status.phoneNumber.length() > 0) {
                phoneNumber = status.phoneNumber;
            } else {
                phoneNumber = getPhoneNumber();
            }

            if (phoneNumber.length() > 0) {
                if (status.lineState == LineStates.DISCONNECTED) {
                    addLastCallEntry(phoneNumber);
                }
            }

            Intent intent = new Intent();
            PhonelightMessage msg = null;

            //GXV3350/GXV3450 while idle: open the dial pad if it is not shown yet
            if (status.lineState == LineStates.DISCONNECTED && (platformInfo.is("GXV3350", "GXV3450"))) {
                if (!isDialpadDialogShown){
                    showDialPad();
                    sendAudioStateInfo(1);
                }
                // AUDIO_STATUS 0 makes a later sendInput dial on the hold line.
                PhonerCommands.AUDIO_STATUS = 0;
            }

            //if in talk with call partner on pretalk or on-air -> switch audio to hold
            if ((status.lineState == LineStates.CONNECTED || LineStates.OUTGOING.contains(status.lineState))
                    && ((status.getAudio() == currentCallerLine.getPretalkLine()) ||
                    (status.getAudio() == onAir1Cfg) ||
                    (status.getAudio() == onAir2Cfg) ||
                    (status.getAudio() == onAir3Cfg) ||
                    (status.getAudio() == onAir4Cfg) ||
                    onAirAudioLines.contains(status.getAudio()))
            ) {

                if (currentCallerLine.getLineType() == LineType.AC) {
                    Intent audioLineIntent = new Intent();
                    audioLineIntent.setAction("SET_AUDIO_LINE");
                    PhonelightAudioCodecSetAudio audioCodecLine = new PhonelightAudioCodecSetAudio(appWorkPlace, currentCallerLine, 0, 0);
                    audioLineIntent.putExtra("AUDIO_LINE", audioCodecLine);
                    sendBroadcast(audioLineIntent);

                    msg = new PhonelightOccupyChannel_Audioline(appWorkPlace, currentCallerLine.getAbsoluteLineIdx(),
                            holdCfg, currentStudio.getStudioIdx(), occupationOwner,
                            deviceInfo.softwareApplication == PhonerCommands.DEVICE.THIPPRO ? 0 : 1);
                    intent.setAction("SET_AUDIO_LINE");
                } else {
                    msg = new PhonelightOccupyChannel_Audioline(appWorkPlace, currentCallerLine.getAbsoluteLineIdx(),
                            holdCfg, currentStudio.getStudioIdx(), occupationOwner, 0);
                    intent.setAction("SET_AUDIO_LINE");
                }
                intent.putExtra("AUDIO_LINE", msg);
                sendBroadcast(intent);

            } else {
                if (status.lineState == LineStates.CONNECTED && status.getAudio() == holdCfg) {

                    boolean holdReady = false;
                    // With the on-air indication set the message carries false; otherwise it
                    // carries the line's current holdReady value.
                    if (!status.onAirIndication) {
                        holdReady = status.holdReady;
                    }

                    msg = new PhonelightHoldReady(appWorkPlace, currentCallerLine, holdReady);
                    intent.setAction("HOLD_READY");
                    intent.putExtra("HOLD_READY", msg);
                    sendBroadcast(intent);

                }
                else {
                    if (currentCallerLine.getLineType() == LineType.AC) {
                        Intent audioLineIntent = new Intent();
                        audioLineIntent.setAction("DIAL_ACCEPT");
                        PhonelightAudioCodecDialAccept audioCodecDialAccept = new PhonelightAudioCodecDialAccept(appWorkPlace, currentCallerLine, 0, phoneNumber.trim());
                        audioLineIntent.putExtra("DIAL_ACCEPT_PRETALK", audioCodecDialAccept);
                        sendBroadcast(audioLineIntent);

                        msg = new PhonelightOccupyChannel_Audioline(appWorkPlace, currentCallerLine.getAbsoluteLineIdx(),
                                holdCfg, currentStudio.getStudioIdx(), occupationOwner, 0);
                        intent.setAction("SET_AUDIO_LINE");
                        intent.putExtra("AUDIO_LINE", msg);
                    } else {
                        // The non-AC dial on hold uses owner 0 and the DIAL_ACCEPT_HOLD extra,
                        // which the receiving side tells apart from pretalk and on-air dials.
                        msg = new PhonelightDialAccept(appWorkPlace, currentCallerLine,
                                holdCfg, currentStudio.getStudioIdx(), 0, phoneNumber.trim());
                        intent.setAction("DIAL_ACCEPT");
                        intent.putExtra("DIAL_ACCEPT_HOLD", msg);
                    }
                    sendBroadcast(intent);
                }
            }
        }
    }

    public void checkConferenceState(int currentAudioValue, PhonelightLineStatus thisStatus) {
        for (CallerLine cl : currentStudio.callerLines.getAll()) {
            PhonelightLineStatus status = cl.getLineStatus();
            //disable conference on same audio channel -> second channel will move off
            if (thisStatus.getCallerLineIdx() == status.getCallerLineIdx()) {
                continue;
            }

            if ((status.lineState == LineStates.CONNECTED) && (status.getAudio() == currentAudioValue)) {

                PhonelightMessage msg = null;
                msg = new PhonelightOccupyChannel_Audioline(appWorkPlace, cl,
                        currentCallerLine.getHoldLine(), currentStudio.getStudioIdx(), occupationOwner, 0);
                Intent intent = new Intent();
                intent.setAction("SET_AUDIO_LINE");
                intent.putExtra("AUDIO_LINE", msg);
                sendBroadcast(intent);
            }
        }
    }

    public void onOnAir(View v) {
        int holdCfg = currentCallerLine.getHoldLine();
        int onAir1Cfg = currentCallerLine.getOnAirLine(0);
        int onAir2Cfg = currentCallerLine.getOnAirLine(1);
        int onAir3Cfg = currentCallerLine.getOnAirLine(2);
        int onAir4Cfg = currentCallerLine.getOnAirLine(3);

        int onAir = 0;

        boolean conference = (currentStudio.onAirConferenceEnabled || currentStudio.isMagicCoreStudio());

        Intent intent = new Intent();
        PhonelightMessage msg = null;

        PhonelightLineStatus status = currentCallerLine.getLineStatus();

        if (status != null) {
            if (status.phoneNumber.length() > 0) {
                phoneNumber = status.phoneNumber;
            } else {
                phoneNumber = getPhoneNumber();
            }

            if (phoneNumber.length() > 0) {
                if (status.lineState == LineStates.DISCONNECTED) {
                    addLastCallEntry(phoneNumber);
                }
            }

            if (v.getTag() != null) {
                if (Integer.parseInt(v.getTag().toString()) == 4) {
                    onAir = onAir4Cfg;
                    if (!conference) {
                        checkConferenceState(onAir4Cfg, status);
                    }
                    on_air_number = onAir4Cfg;
                } else {
                    if (Integer.parseInt(v.getTag().toString()) == 3) {
                        onAir = onAir3Cfg;
                        if (!conference) {
                            checkConferenceState(onAir3Cfg, status);
                        }
                        on_air_number = onAir3Cfg;
                    } else {
                        if (Integer.parseInt(v.getTag().toString()) == 2) {
                            onAir = onAir2Cfg;
                            if (!conference) {
                                checkConferenceState(onAir2Cfg, status);
                            }
                            on_air_number = onAir2Cfg;
                        } else {
                            onAir = onAir1Cfg;
                            if (!conference) {
                                checkConferenceState(onAir1Cfg, status);
                            }
                            on_air_number = onAir1Cfg;
                        }
                    }
                }
            }
            //GXV3350/GXV3450 while idle: open the dial pad if it is not shown yet
            if (status.lineState == LineStates.DISCONNECTED && (platformInfo.is("GXV3350", "GXV3450"))) {
                if (!isDialpadDialogShown){
                    showDialPad();
                    sendAudioStateInfo(2);
                }
                // AUDIO_STATUS 3 makes a later sendInput dial on on_air_number.
                PhonerCommands.AUDIO_STATUS = 3;
            }
            //if in talk with call partner on pretalk, hold or on-air -> switch audio to this channel
            if ((status.lineState == LineStates.CONNECTED || LineStates.OUTGOING.contains(status.lineState))
                    && ((status.getAudio() == currentCallerLine.getPretalkLine()) ||
                    (status.getAudio() == holdCfg) ||
                    holdAudioLines.contains(status.getAudio()) ||
                    (status.getAudio() == onAir1Cfg) ||
                    (status.getAudio() == onAir2Cfg) ||
                    (status.getAudio() == onAir3Cfg) ||
                    (status.getAudio() == onAir4Cfg) ||
                    onAirAudioLines.contains(status.getAudio()))) {

                // As for pretalk and hold, a line on any of the onAirAudioLines is switched here.
                // The codec message gets 1 as its third argument here, against 0 for pretalk and
                // hold.
                appWorkPlace = localWorkPlace_new;

                if (status.getLineType() == LineType.AC) {
                    Intent audioLineIntent = new Intent();
                    audioLineIntent.setAction("SET_AUDIO_LINE");
                    PhonelightAudioCodecSetAudio audioCodecLine = new PhonelightAudioCodecSetAudio(appWorkPlace, currentCallerLine, 1, 0);
                    audioLineIntent.putExtra("AUDIO_LINE", audioCodecLine);
                    sendBroadcast(audioLineIntent);

                    msg = new PhonelightOccupyChannel_Audioline(appWorkPlace, currentCallerLine.getAbsoluteLineIdx(),
                            onAir, currentStudio.getStudioIdx(), occupationOwner,
                            deviceInfo.softwareApplication == PhonerCommands.DEVICE.THIPPRO ? 0 : 1);
                    intent.setAction("SET_AUDIO_LINE");
                } else {
                    msg = new PhonelightOccupyChannel_Audioline(appWorkPlace, currentCallerLine, onAir, currentStudio.getStudioIdx(),
                            occupationOwner, deviceInfo.softwareApplication == PhonerCommands.DEVICE.THIPPRO ? 0 : 1);
                    intent.setAction("SET_AUDIO_LINE");
                }

                intent.putExtra("AUDIO_LINE", msg);
                sendBroadcast(intent);

            } else if (LineStates.INCOMING.contains(status.lineState)) {
                // A ringing call is accepted straight onto the on-air line, with owner 0 on
                // THIPPRO devices.
                msg = new PhonelightDialAccept(appWorkPlace, currentCallerLine, onAir, currentStudio.getStudioIdx(),
                        (deviceInfo.softwareApplication == PhonerCommands.DEVICE.THIPPRO ? 0 :
                                occupationOwner), "");
                intent.setAction("DIAL_ACCEPT");
                intent.putExtra("DIAL_ACCEPT_ONAIR", msg);
                sendBroadcast(intent);

            } else if (phoneNumber.length() > 0) {
                // An idle line with a number dials onto the on-air line. An AC line sends a codec
                // dial with 1 and then an audio line message.
                if (currentCallerLine.getLineType() == LineType.AC) {
                    Intent audioLineIntent = new Intent();
                    audioLineIntent.setAction("DIAL_ACCEPT");
                    PhonelightAudioCodecDialAccept audioCodecDialAccept = new PhonelightAudioCodecDialAccept(appWorkPlace, currentCallerLine, 1, phoneNumber.trim());
                    audioLineIntent.putExtra("DIAL_ACCEPT_PRETALK", audioCodecDialAccept);
                    sendBroadcast(audioLineIntent);

                    msg = new PhonelightOccupyChannel_Audioline(appWorkPlace, currentCallerLine.getAbsoluteLineIdx(),
                            onAir, currentStudio.getStudioIdx(), occupationOwner, 0);
                    intent.setAction("SET_AUDIO_LINE");
                    intent.putExtra("AUDIO_LINE", msg);
                } else {
                    msg = new PhonelightDialAccept(appWorkPlace, currentCallerLine, onAir, currentStudio.getStudioIdx(),
                            (deviceInfo.softwareApplication == PhonerCommands.DEVICE.THIPPRO ? 0 : occupationOwner),
                            phoneNumber);
                    intent.setAction("DIAL_ACCEPT");
                    intent.putExtra("DIAL_ACCEPT_ONAIR", msg);
                }

                sendBroadcast(intent);

            }

        }

    }

    /**
     * The handset was lifted. An idle line with a number dials on pretalk, a ringing line is
     * accepted on pretalk, and a call on hold is taken back to pretalk. In each of these cases the
     * voice goes to the handset, also for an idle line without a number. Unless pretalk
     * conferencing is on, other lines on pretalk are moved to hold first.
     */
    public  void onHookPickUp() {
        PhonelightMessage phonelightMessage;
        PhonelightLineStatus thisStatus = currentCallerLine.getLineStatus();
        Intent intent = new Intent();

        phoneNumber = getPhoneNumber();

        if ((phoneNumber.length() > 0) && (thisStatus != null) && (thisStatus.lineState == LineStates.DISCONNECTED))
            addLastCallEntry(phoneNumber);

        // check pre-talk line conferencing state
        boolean pretalkConf = currentStudio.pretalkConferenceEnabled;
        if (thisStatus != null) {
            if (thisStatus.lineState == LineStates.DISCONNECTED) {
                if (phoneNumber.trim().length() > 0) {
                    if (!pretalkConf)
                        checkConferenceState(currentCallerLine.getPretalkLine(), thisStatus);
                    phonelightMessage = new PhonelightDialAccept(appWorkPlace, currentCallerLine, currentCallerLine.getPretalkLine(), currentStudio.getStudioIdx(), occupationOwner, phoneNumber);
                    intent.setAction("DIAL_ACCEPT");
                    intent.putExtra("DIAL_ACCEPT_PRETALK", phonelightMessage);
                    sendBroadcast(intent);
                }
                switchVoiceCall(PhonerCommands.AUDIO_DEVICE_HANDSET);
            } else if (LineStates.INCOMING.contains(thisStatus.lineState)) {
                if (!pretalkConf)
                    checkConferenceState(currentCallerLine.getPretalkLine(), thisStatus);
                phonelightMessage = new PhonelightDialAccept(appWorkPlace, currentCallerLine, currentCallerLine.getPretalkLine(), currentStudio.getStudioIdx(), occupationOwner, "");
                intent.setAction("DIAL_ACCEPT");
                intent.putExtra("DIAL_ACCEPT_PRETALK", phonelightMessage);
                sendBroadcast(intent);
                switchVoiceCall(PhonerCommands.AUDIO_DEVICE_HANDSET);
            } else if ((thisStatus.lineState == LineStates.CONNECTED) && (thisStatus.getAudio() == currentCallerLine.getHoldLine())) {
                if (!pretalkConf)
                    checkConferenceState(currentCallerLine.getPretalkLine(), thisStatus);
                phonelightMessage = new PhonelightOccupyChannel_Audioline(appWorkPlace, currentCallerLine, currentCallerLine.getPretalkLine(), currentStudio.getStudioIdx(), occupationOwner, 1);
                intent.setAction("SET_AUDIO_LINE");
                intent.putExtra("AUDIO_LINE", phonelightMessage);
                sendBroadcast(intent);
                switchVoiceCall(PhonerCommands.AUDIO_DEVICE_HANDSET);
            }
        }
        // close dial pad ... GXV3350 and GXV3450 only
        if (platformInfo.is("GXV3350", "GXV3450")) closeDialPad();
    }

    // on drop button click
    public  void onDrop(View view) {
        // Drop button and soft drop are not hook drops, so an idle line is locked or unlocked
        // instead.
        onDrop(false);
    }

    // on soft drop
    public  void onDrop() {
        onDrop(false);
    }

    /**
     * Hook drops pass true. The current line is used, and locking is allowed.
     */
    public  void onDrop(boolean hook_drop) {
        onDrop(currentCallerLine, hook_drop, true);
    }

    /**
     * Drop for one line. An idle line without a hook drop toggles its lock when allowed. A
     * connected line with a running transfer completes it as attended, when it is owned by this
     * workplace or nobody. A ringing or dialling line is disconnected. The remaining cases are
     * decided below.
     */
    public  void onDrop(CallerLine callerLine, boolean hook_drop, boolean allow_locking) {
        PhonelightSendMessage phonelightMessage;
        Intent intent = new Intent();
        int hold_cfg = callerLine.getHoldLine();

        if (callerLine.getLineStatus() != null) {
            PhonelightLineStatus thisStatus = callerLine.getLineStatus();

            // hook_drop keeps an idle line's lock state unchanged when the handset is put down.
            if (allow_locking && (thisStatus.lineState == LineStates.DISCONNECTED) && !hook_drop) {
                lockLine(callerLine);
            } else if ((thisStatus.lineState == LineStates.CONNECTED) && !hook_drop && ((thisStatus.transferLineState == TransferLineStates.CALLING) || (thisStatus.transferLineState == TransferLineStates.INCOMING) || (thisStatus.transferLineState == TransferLineStates.CONNECTED) || (thisStatus.transferLineState == TransferLineStates.CALL_SETUP))) {
                if ((thisStatus.lineOwner == 0) || (thisStatus.lineOwner == occupationOwner)) {
                    phonelightMessage = new PhonelightTransferChannel(appWorkPlace, callerLine, currentCallerLine.getPretalkLine(), currentStudio.getStudioIdx(), PhonelightTransferChannel.TRANSFER_ATTENDED, "");
                    intent.setAction("TRANSFER_CALL");
                    intent.putExtra("TRANSFER_CALL", phonelightMessage);
                    sendBroadcast(intent);
                }
            } else if (LineStates.OUTGOING.contains(thisStatus.lineState) || LineStates.INCOMING.contains(thisStatus.lineState)) {
                disconnectLine(hook_drop);
            } else {

                // A non-AC line is disconnected only when it is this set's own line on the current
                // line's pretalk, or its own line on hold and this is not a hook drop. In every
                // other non-AC case, including any state of 0 or below, only a hook drop's move to
                // the speaker happens.
                if ((thisStatus.getLineType() != LineType.AC) && ((thisStatus.lineState <= 0) || (((thisStatus.getAudio() != currentCallerLine.getPretalkLine()) || ((thisStatus.lineOwner != 0) && (thisStatus.lineOwner != occupationOwner))) && (hook_drop || ((thisStatus.getAudio() != hold_cfg) && !holdAudioLines.contains(thisStatus.getAudio())) || ((thisStatus.lineOwner != 0) && (thisStatus.lineOwner != occupationOwner)))))) {
                    if (hook_drop) switchVoiceCall(PhonerCommands.AUDIO_DEVICE_SPEAKER);
                } else if ((thisStatus.getLineType() == LineType.AC) && (thisStatus.getAudio() != callerLine.getOnAirLine(0))) {
                    // An AC line that is not on its first on-air line gets a drop message built
                    // with the status's location. An AC line on that on-air line falls through to
                    // disconnectLine.
                    phonelightMessage = new PhonelightDrop(callerLine, thisStatus.location);
                    intent.setAction("DROP");
                    intent.putExtra("CALLER_LINE_TAG", CallerLine.getTag(thisStatus));
                    intent.putExtra("DROP", phonelightMessage);
                    sendBroadcast(intent);
                    if (hook_drop) switchVoiceCall(PhonerCommands.AUDIO_DEVICE_SPEAKER);
                } else {
                    disconnectLine(hook_drop);
                }
            }
        }
    }

    //END-SECTION: on drop

    //START-SECTION: update UI elements
    // update UI elements for current active selected Line
    public  void updateUIElements() {
        updateUIElements(null);
    }

    /**
     * Without an argument the current line is used, or the studio's first line is made current.
     * The scan sets someLinesUnlocked when any line is unlocked, and someLinesConnected when any
     * line rings or dials, or is connected on the given line's pretalk or the current line's hold
     * line.
     */
    public  void updateUIElements(CallerLine callerLine) {
        boolean someLinesConnected = false;
        boolean someLinesUnlocked = false;

        // use current line if no line is given
        if (callerLine == null)
            callerLine = ((currentCallerLine != null) ? currentCallerLine : setCurrentCallerLine(currentStudio.callerLines.getFirst()) );

        //check callerLine again
        if (callerLine != null) {
            for (PhonelightLineStatus status : currentStudio.callerLines.getAllStatuses()) {
                someLinesUnlocked = someLinesUnlocked || !status.lineLocked;

                someLinesConnected = someLinesConnected
                        || LineStates.OUTGOING.contains(status.lineState)
                        || LineStates.INCOMING.contains(status.lineState)
                        || ((status.lineState == LineStates.CONNECTED) && ((status.getAudio() == callerLine.getPretalkLine()) || (status.getAudio() == currentCallerLine.getHoldLine())));
            }
            // Only the current line repaints the shared call buttons; other lines update only
            // their own cards and the menu.
            if (callerLine == currentCallerLine)
                updateButtonState(callerLine);
            updateLineCards(callerLine);
            updateFunctionMenu(someLinesUnlocked, someLinesConnected);
        }
    }

    /**
     * Does nothing until the popup has been created in showPopup.
     */
    public  void updateFunctionMenu(boolean someLinesUnlocked, boolean someLinesConnected) {
        if (functionPopupMenu != null) {
            functionPopupMenu.getMenu().findItem(R.id.popup_item_dropall).setVisible(someLinesConnected);
            functionPopupMenu.getMenu().findItem(R.id.popup_item_lockall).setTitle((someLinesUnlocked) ? R.string.lock_all : R.string.unlock_all);
            // The phonebook entry is managed only for studios with database support while
            // databaseIndex is at most 5. Its title colour, enabled state and hasSQLAlarm follow
            // the service's connection state at this moment.
            if ((currentStudio.hasDatabaseSupport()) && (databaseIndex <= 5)) {
                functionPopupMenu.getMenu().findItem(R.id.popup_phoneBook).setVisible(currentStudio.hasDatabaseSupport());
                if (!sqlService.isConnected()) {
                    hasSQLAlarm=true;
                    status_phonebook("#9f1314",false);
                }
                else
                {
                    hasSQLAlarm=false;
                    status_phonebook("#FFFFFF",true);
                }
            } else {
                functionPopupMenu.getMenu().findItem(R.id.popup_phoneBook).setVisible(false);
            }
            // The last-calls entry is hidden on the GXV3350 and GXV3450.
            functionPopupMenu.getMenu().findItem(R.id.popup_lastCalls).setVisible(!platformInfo.is("GXV3350", "GXV3450"));
        }
    }

    //END-SECTION: UI update

    public  void transferCall(View view) {
        // Transfer button: the dial field's content becomes the transfer number.
        callTransfer(getPhoneNumber());
    }

    /**
     * Transfer key path, without a number.
     */
    public  void callTransfer() {
        callTransfer("");
    }

    /**
     * Transfer cycle, only for a call connected on pretalk. The first press enters transfer mode
     * and clears the field. While a transfer is calling, connected or in setup, a press sends
     * RETRIEVE and leaves transfer mode. With no transfer line yet, a typed number sends INITIATE
     * with that number, and an empty field leaves transfer mode. Only INITIATE and RETRIEVE send a
     * message.
     */
    public  void callTransfer(String transferNumber) {
        PhonelightTransferChannel phonelightTransferChannel = null;
        PhonelightLineStatus thisStatus = currentCallerLine.getLineStatus();
        if (thisStatus != null) {
            if ((thisStatus.lineState == LineStates.CONNECTED) && (thisStatus.getAudio() == currentCallerLine.getPretalkLine())) {
                if (!transferStateEnabled) {
                    transferStateEnabled = true;
                    setPhoneNumber("");
                    updateUIElements();
                } else if ((thisStatus.transferLineState == TransferLineStates.CALLING) || (thisStatus.transferLineState == TransferLineStates.CONNECTED) || (thisStatus.transferLineState == TransferLineStates.CALL_SETUP)) {
                    phonelightTransferChannel = new PhonelightTransferChannel(appWorkPlace, currentCallerLine, currentCallerLine.getPretalkLine(), currentStudio.getStudioIdx(), PhonelightTransferChannel.RETRIEVE, "");
                    transferStateEnabled = false;
                    updateUIElements();
                } else if (thisStatus.transferLineState == TransferLineStates.DISCONNECTED) {
                    if (transferNumber.length() > 0) {
                        phonelightTransferChannel = new PhonelightTransferChannel(appWorkPlace, currentCallerLine, currentCallerLine.getPretalkLine(), currentStudio.getStudioIdx(), PhonelightTransferChannel.INITIATE, transferNumber);
                    } else {
                        transferStateEnabled = false;
                        updateUIElements();
                    }
                }
            }

            if (phonelightTransferChannel != null) {
                Intent intent = new Intent();
                intent.setAction("TRANSFER_CALL");
                intent.putExtra("TRANSFER_CALL", phonelightTransferChannel);
                sendBroadcast(intent);
            }
        }
    }

    /**
     * Counts the true flags and shows that many buttons, starting with the first. Which flags are
     * true does not matter, only how many. Example: true, false, false, true counts 2 and shows
     * buttons 1 and 2. The count is returned so updateButtonState can choose the icons.
     */
    public  int enableOnAirButtons(Boolean... showOnAirButtonFlags){
        // count the enabled on_Air buttons.
        int nOnAirAvailable = Stream.of(showOnAirButtonFlags).map(b->(b)? 1:0).reduce( 0, Integer::sum );

        // show buttons depending on the number of available on_Air buttons
        if (nOnAirAvailable == 0){
            btnOnAir1.setVisibility(View.GONE);
            btnOnAir2.setVisibility(View.GONE);
            btnOnAir3.setVisibility(View.GONE);
            btnOnAir4.setVisibility(View.GONE);
        }
        else if (nOnAirAvailable == 1) {
            btnOnAir1.setVisibility(View.VISIBLE);
            btnOnAir2.setVisibility(View.GONE);
            btnOnAir3.setVisibility(View.GONE);
            btnOnAir4.setVisibility(View.GONE);
        }
        else if (nOnAirAvailable == 2){
            if ((deviceInfo.softwareApplication == PhonerCommands.DEVICE.THIPPRO) && (holdButtonVisibility == View.GONE) && (platformInfo.is("GXV3370", "GXV3380", "GXV3480"))){
                btnOnAir1.setVisibility(View.GONE);
                btnOnAir2.setVisibility(View.GONE);
            }
            else{
                btnOnAir1.setVisibility(View.VISIBLE);
                btnOnAir2.setVisibility(View.VISIBLE);
            }
            btnOnAir3.setVisibility(View.GONE);
            btnOnAir4.setVisibility(View.GONE);
            // smaller button text on GXV3470
            if (platformInfo.is("GXV3470")) {
                float fontDimension = getResources().getDimension(R.dimen.gxv_3470_font_small);
                ((TextView) btnOnAir1.findViewById(R.id.btnOnAir1Text)).setTextSize(fontDimension);
                ((TextView) btnOnAir2.findViewById(R.id.btnOnAir2Text)).setTextSize(fontDimension);
            }
        }
        else if (nOnAirAvailable == 3){
            btnOnAir1.setVisibility(View.VISIBLE);
            btnOnAir2.setVisibility(View.VISIBLE);
            btnOnAir3.setVisibility(View.VISIBLE);
            btnOnAir4.setVisibility(View.GONE);

            // smaller button text on GXV3470
            if (platformInfo.is("GXV3470")) {
                float fontDimension = getResources().getDimension(R.dimen.gxv_3470_font_xsmall);
                ((TextView) btnOnAir1.findViewById(R.id.btnOnAir1Text)).setTextSize(fontDimension);
                ((TextView) btnOnAir2.findViewById(R.id.btnOnAir2Text)).setTextSize(fontDimension);
                ((TextView) btnOnAir3.findViewById(R.id.btnOnAir3Text)).setTextSize(fontDimension);
            }
        }
        else {
            btnOnAir1.setVisibility(View.VISIBLE);
            btnOnAir2.setVisibility(View.VISIBLE);
            btnOnAir3.setVisibility(View.VISIBLE);
            btnOnAir4.setVisibility(View.VISIBLE);
            // smaller button text on GXV3470, GXV3350 and GXV3450
            if (platformInfo.is("GXV3470")) {
                float fontDimension = getResources().getDimension(R.dimen.gxv_3470_font_xsmall);
                ((TextView) btnOnAir1.findViewById(R.id.btnOnAir1Text)).setTextSize(fontDimension);
                ((TextView) btnOnAir2.findViewById(R.id.btnOnAir2Text)).setTextSize(fontDimension);
                ((TextView) btnOnAir3.findViewById(R.id.btnOnAir3Text)).setTextSize(fontDimension);
                ((TextView) btnOnAir4.findViewById(R.id.btnOnAir4Text)).setTextSize(fontDimension);
            } else if (platformInfo.is("GXV3350", "GXV3450")) {
                float fontDimension = getResources().getDimension(R.dimen.gxv_3350_font_xsmall);
                ((TextView) btnOnAir1.findViewById(R.id.btnOnAir1Text)).setTextSize(fontDimension);
                ((TextView) btnOnAir2.findViewById(R.id.btnOnAir2Text)).setTextSize(fontDimension);
                ((TextView) btnOnAir3.findViewById(R.id.btnOnAir3Text)).setTextSize(fontDimension);
                ((TextView) btnOnAir4.findViewById(R.id.btnOnAir4Text)).setTextSize(fontDimension);
            }
        }
        return nOnAirAvailable;
    }

    /**
     * Lists the on-air button views that were found, so their animations can be cleared together.
     */
    public  List<ViewGroup> onAirButtonsListArray()
    {
        ViewGroup[] onAirButtons = {btnOnAir1, btnOnAir2, btnOnAir3, btnOnAir4};
        return  new ArrayList<ViewGroup>(Arrays.asList(onAirButtons).stream()
                .filter(onAirButton -> onAirButton != null)
                .collect(Collectors.toList()));

    }

    private  void onAir_table_layout_resizing(int resizeWidthLayout, int resizeHeightLayout, int resizeMarginLayout){
        ViewGroup onAirFrame = null;
        if (onAirFrame!= null) {
            onAirFrame.getLayoutParams().width = resizeWidthLayout;
            onAirFrame.getLayoutParams().height = resizeHeightLayout;
        }
    }

    /**
     * Gives pretalk and hold the same size and start margin. On THIPPRO devices the hold button's
     * visibility follows holdButtonVisibility.
     */
    private  void layoutResizing(int resizeWidthLayout, int resizeHeightLayout, int resizeMarginLayout) {
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(resizeWidthLayout, resizeHeightLayout);
        layoutParams.setMarginStart(resizeMarginLayout);
        btnPretalk.setLayoutParams(layoutParams);
        btnHold.setLayoutParams(layoutParams);
        if (deviceInfo.softwareApplication == PhonerCommands.DEVICE.THIPPRO) {
            if (holdButtonVisibility == View.GONE) btnHold.setVisibility(View.GONE);
            else btnHold.setVisibility(View.VISIBLE);
        }
    }

    private  void layoutOnAirResizing(Button btnOnAir, int resizeOnAirWidth, int resizeOnAirHeight){
        FrameLayout.LayoutParams layoutParamsHold_OnAir_table = new FrameLayout.LayoutParams(resizeOnAirWidth, resizeOnAirHeight);
        btnOnAir.setLayoutParams(layoutParamsHold_OnAir_table);
    }

    private  void layout_onAir1_resizing(int resizeOnAirWidth, int resizeOnAirHeight){
        FrameLayout.LayoutParams layoutParamsOnAir1 = new FrameLayout.LayoutParams(resizeOnAirWidth, resizeOnAirHeight);
        btnOnAir1.setLayoutParams(layoutParamsOnAir1);
    }

    private  void layout_onAir2_resizing(int resizeOnAirWidth, int resizeOnAirHeight, int resizeMarginLayout){
        FrameLayout.LayoutParams layoutParamsOnAir2 = new FrameLayout.LayoutParams(resizeOnAirWidth, resizeOnAirHeight);
        layoutParamsOnAir2.setMarginStart(resizeMarginLayout);
        btnOnAir2.setLayoutParams(layoutParamsOnAir2);
    }

    private  void layout_onAir3_resizing(int resizeOnAirWidth, int resizeOnAirHeight, int resizeMarginLayout){
        FrameLayout.LayoutParams layoutParamsOnAir3 = new FrameLayout.LayoutParams(resizeOnAirWidth, resizeOnAirHeight);
        layoutParamsOnAir3.setMarginStart(resizeMarginLayout);
        btnOnAir3.setLayoutParams(layoutParamsOnAir3);
    }

    private  void layout_onAir4_resizing(int resizeOnAirWidth, int resizeOnAirHeight, int resizeMarginLayout){
        FrameLayout.LayoutParams layoutParamsOnAir4 = new FrameLayout.LayoutParams(resizeOnAirWidth, resizeOnAirHeight);
        layoutParamsOnAir4.setMarginStart(resizeMarginLayout);
        btnOnAir4.setLayoutParams(layoutParamsOnAir4);
    }

    private  void layoutDropResizing(int resize_width_layout, int resize_height_layout, int resize_margin_layout) {
        FrameLayout.LayoutParams layoutDrop = new FrameLayout.LayoutParams(resize_width_layout, resize_height_layout);
        layoutDrop.setMarginStart(resize_margin_layout);
        btnCalldrop.setLayoutParams(layoutDrop);
    }

    // Updates colours, labels, badges and animations of the call buttons for the given line
    public void updateButtonState(CallerLine callerLine)
    {


        // Starts from default colours, overrides them by line state (idle, dialling, ringing or
        // connected), then applies colours, text colours and icons in one pass at the end. A null
        // status leaves every button as it was.
        PhonelightLineStatus status = callerLine.getLineStatus();

        // Set the default values
        int colorPretalk = R.color.PadColor;
        int colorHold = R.color.PadColor;
        int colorOnAir1 = R.color.PadColor;
        int colorOnAir2 = R.color.PadColor;
        int colorOnAir3 = R.color.PadColor;
        int colorOnAir4 = R.color.PadColor;
        int colorCalldrop = R.color.PadColor;
        int colorTransferCall = R.color.DisableColor;
        int colorTextPretalk = R.color.DefaultButtonText;
        int colorTextHold = R.color.DefaultButtonText;
        int colorTextOnAir1 = R.color.DefaultButtonText;
        int colorTextOnAir2 = R.color.DefaultButtonText;
        int colorTextOnAir3 = R.color.DefaultButtonText;
        int colorTextOnAir4 = R.color.DefaultButtonText;
        int colorTextCalldrop = R.color.DefaultButtonText;
        int colorTextTransferCall = R.color.DisabledButtonText;
        int iconOnAir1;
        int iconOnAir2;
        int iconOnAir3;
        int iconOnAir4;
        int iconBnOnAir ;



        int holdLine = callerLine.getHoldLine();
        int onAirLine1 = callerLine.getOnAirLine(0);
        int onAirLine2 = callerLine.getOnAirLine(1);
        int onAirLine3 = callerLine.getOnAirLine(2);
        int onAirLine4 = callerLine.getOnAirLine(3);

        if (platformInfo.is("GXV3380","GXV3480")) {
            iconOnAir1 = R.drawable.ic_one_36dp;
            iconOnAir2 = R.drawable.ic_two_36dp;
            iconOnAir3 = R.drawable.ic_three_36dp;
            iconOnAir4 = R.drawable.ic_four_36dp;
        } else {
            iconOnAir1 = R.drawable.ic_one_30dp;
            iconOnAir2 = R.drawable.ic_two_30dp;
            iconOnAir3 = R.drawable.ic_three_30dp;
            iconOnAir4 = R.drawable.ic_four_30dp;
        }
        btnTransferCall.setEnabled(false);
        if (status != null) {
            Boolean enableOnAir1;
            if (onAirLine1!=0 && onAirLine1!=255)
                enableOnAir1 =true;
            else
                enableOnAir1 =false;
            Boolean enableOnAir2;         // if the line is used for non AC calls.
            if (status.getLineType() == LineType.AC || onAirLine2==0 || onAirLine2==255)
                enableOnAir2=false;
            else
                enableOnAir2=true;
            Boolean enableOnAir3;         // if the line is used for non AC calls.
            if (status.getLineType() == LineType.AC || onAirLine3==0 || onAirLine3== 255)
                enableOnAir3=false;
            else
                enableOnAir3=true;
            Boolean enableOnAir4;         // if the line is used for non AC calls.
            if (status.getLineType() == LineType.AC || onAirLine4==0 || onAirLine4== 255)
                enableOnAir4=false;
            else
                enableOnAir4=true;
            holdButtonVisibility = holdLine;
            int nOnAirAvailable = enableOnAirButtons(enableOnAir1,enableOnAir2,enableOnAir3,enableOnAir4);

            // The hold label shows the on-air or hold-ready mark only while the audio is on the
            // hold line.
            if (status.getAudio()==holdLine) {
                if (status.onAirIndication) {
                    btnHold.setText(R.string.hold_air);
                    colorTextHold = R.color.holdOnAir;
                } else if (status.holdReady) {
                    btnHold.setText(R.string.hold_ready);
                    colorTextHold = R.color.holdready;
                } else
                    btnHold.setText(R.string.hold);
            } else
                btnHold.setText(R.string.hold);

            // A studio without a hold line greys out and disables the hold button.
            if (holdLine == ProjectDefines.STUDIO_HOLD_NOT_USED) {
                colorHold = R.color.DisableColor;
                colorTextHold = R.color.DisabledButtonText;
                btnHold.setEnabled(false);
            } else
                btnHold.setEnabled(true);

            // Idle line: dial pad and transfer flags are cleared, a locked line shows Lock on the
            // drop button, all animations stop and DTMF is turned off.
            if (status.lineState == LineStates.DISCONNECTED) {
                isDialpadDialogShown = false;
                isTransferButtonActive = false;
                if (status.lineLocked) {
                    colorCalldrop = R.color.Locked;
                    btnCalldrop.setText(R.string.lock);
                } else {
                    btnCalldrop.setText(R.string.drop);
                }
                btnPretalk.clearAnimation();
                btnHold.clearAnimation();
                for (ViewGroup viewButtonOnAir : onAirButtonsListArray())
                    viewButtonOnAir.clearAnimation();
                btnCalldrop.clearAnimation();
                btnTransferCall.setEnabled(false);
                btnTransferCall.clearAnimation();
                enableDTMF(false);
            } else if (LineStates.OUTGOING.contains(status.lineState)) {
                // For a dialling line, the button of the channel it uses gets that channel's
                // colour and the others the ringing colour. Audio on none of the known channels
                // gives ringing backgrounds with default text. The drop button blinks.
                if (status.getAudio()==callerLine.getPretalkLine()) {
                    colorCalldrop = R.color.Ringing;
                    colorOnAir4 = R.color.Ringing;
                    colorOnAir3 = R.color.Ringing;
                    colorOnAir2 = R.color.Ringing;
                    colorOnAir1 = R.color.Ringing;
                    colorHold = R.color.Ringing;
                    colorTextCalldrop = R.color.textColorPrimaryDark;
                    colorTextOnAir4 = R.color.textColorPrimaryDark;
                    colorTextOnAir3 = R.color.textColorPrimaryDark;
                    colorTextOnAir2 = R.color.textColorPrimaryDark;
                    colorTextOnAir1 = R.color.textColorPrimaryDark;
                    colorTextHold = R.color.textColorPrimaryDark;
                    colorPretalk = R.color.Pretalk;
                } else if (status.getAudio()==holdLine) {
                    colorCalldrop = R.color.Ringing;
                    colorOnAir4 = R.color.Ringing;
                    colorOnAir3 = R.color.Ringing;
                    colorOnAir2 = R.color.Ringing;
                    colorOnAir1 = R.color.Ringing;
                    colorPretalk = R.color.Ringing;
                    colorTextCalldrop = R.color.textColorPrimaryDark;
                    colorTextOnAir4 = R.color.textColorPrimaryDark;
                    colorTextOnAir3 = R.color.textColorPrimaryDark;
                    colorTextOnAir2 = R.color.textColorPrimaryDark;
                    colorTextOnAir1 = R.color.textColorPrimaryDark;
                    colorTextPretalk = R.color.textColorPrimaryDark;
                    colorHold = R.color.Hold;
                } else if (status.getAudio()==onAirLine1) {
                    colorCalldrop = R.color.Ringing;
                    colorOnAir4 = R.color.Ringing;
                    colorOnAir3 = R.color.Ringing;
                    colorOnAir2 = R.color.Ringing;
                    colorHold = R.color.Ringing;
                    colorPretalk = R.color.Ringing;
                    colorTextCalldrop = R.color.textColorPrimaryDark;
                    colorTextOnAir4 = R.color.textColorPrimaryDark;
                    colorTextOnAir3 = R.color.textColorPrimaryDark;
                    colorTextOnAir2 = R.color.textColorPrimaryDark;
                    colorTextHold = R.color.textColorPrimaryDark;
                    colorTextPretalk = R.color.textColorPrimaryDark;
                    colorOnAir1 = R.color.OnAir;
                } else if (status.getAudio()==onAirLine2) {
                    colorCalldrop = R.color.Ringing;
                    colorOnAir4 = R.color.Ringing;
                    colorOnAir3 = R.color.Ringing;
                    colorOnAir1 = R.color.Ringing;
                    colorHold = R.color.Ringing;
                    colorPretalk = R.color.Ringing;
                    colorTextCalldrop = R.color.textColorPrimaryDark;
                    colorTextOnAir4 = R.color.textColorPrimaryDark;
                    colorTextOnAir3 = R.color.textColorPrimaryDark;
                    colorTextOnAir1 = R.color.textColorPrimaryDark;
                    colorTextHold = R.color.textColorPrimaryDark;
                    colorTextPretalk = R.color.textColorPrimaryDark;
                    colorOnAir2 = R.color.OnAir;
                } else if (status.getAudio()==onAirLine3) {
                    colorCalldrop = R.color.Ringing;
                    colorOnAir4 = R.color.Ringing;
                    colorOnAir2 = R.color.Ringing;
                    colorOnAir1 = R.color.Ringing;
                    colorHold = R.color.Ringing;
                    colorPretalk = R.color.Ringing;
                    colorTextCalldrop = R.color.textColorPrimaryDark;
                    colorTextOnAir4 = R.color.textColorPrimaryDark;
                    colorTextOnAir2 = R.color.textColorPrimaryDark;
                    colorTextOnAir1 = R.color.textColorPrimaryDark;
                    colorTextHold = R.color.textColorPrimaryDark;
                    colorTextPretalk = R.color.textColorPrimaryDark;
                    colorOnAir3 = R.color.OnAir;
                } else if (status.getAudio()==onAirLine4) {
                    colorCalldrop = R.color.Ringing;
                    colorOnAir3 = R.color.Ringing;
                    colorOnAir2 = R.color.Ringing;
                    colorOnAir1 = R.color.Ringing;
                    colorHold = R.color.Ringing;
                    colorPretalk = R.color.Ringing;
                    colorTextCalldrop = R.color.textColorPrimaryDark;
                    colorTextOnAir3 = R.color.textColorPrimaryDark;
                    colorTextOnAir2 = R.color.textColorPrimaryDark;
                    colorTextOnAir1 = R.color.textColorPrimaryDark;
                    colorTextHold = R.color.textColorPrimaryDark;
                    colorTextPretalk = R.color.textColorPrimaryDark;
                    colorOnAir4 = R.color.OnAir;
                }
                else{
                    colorCalldrop = R.color.Ringing;
                    colorOnAir4 = R.color.Ringing;
                    colorOnAir3 = R.color.Ringing;
                    colorOnAir2 = R.color.Ringing;
                    colorOnAir1 = R.color.Ringing;
                    colorHold = R.color.Ringing;
                    colorPretalk = R.color.Ringing;
                    colorTextCalldrop = R.color.DefaultButtonText;
                    colorTextOnAir4 = R.color.DefaultButtonText;
                    colorTextOnAir3 = R.color.DefaultButtonText;
                    colorTextOnAir2 = R.color.DefaultButtonText;
                    colorTextHold = R.color.DefaultButtonText;
                    colorTextPretalk = R.color.DefaultButtonText;

                }

                // animate the CallDrop Button
                if (btnCalldrop.isShown())
                    btnCalldrop.startAnimation(animation);
                btnCalldrop.setText(R.string.drop);
            } else if (LineStates.INCOMING.contains(status.lineState)) {
                colorCalldrop = R.color.Ringing;
                colorOnAir4 = R.color.Ringing;
                colorOnAir3 = R.color.Ringing;
                colorOnAir2 = R.color.Ringing;
                colorOnAir1 = R.color.Ringing;
                colorHold = R.color.Ringing;
                colorPretalk = R.color.Ringing;
                colorTextCalldrop = R.color.textColorPrimaryDark;
                colorTextOnAir4 = R.color.textColorPrimaryDark;
                colorTextOnAir3 = R.color.textColorPrimaryDark;
                colorTextOnAir2 = R.color.textColorPrimaryDark;
                colorTextOnAir1 = R.color.textColorPrimaryDark;
                colorTextHold = R.color.textColorPrimaryDark;
                colorTextPretalk = R.color.textColorPrimaryDark;
                // animate all visible buttons
                btnPretalk.startAnimation(animation);
                if (btnHold.isShown())
                    btnHold.startAnimation(animation);
                if (btnOnAir1.isShown())
                    btnOnAir1.startAnimation(animation);
                if (btnOnAir2.isShown())
                    btnOnAir2.startAnimation(animation);
                if (btnOnAir3.isShown())
                    btnOnAir3.startAnimation(animation);
                if (btnOnAir4.isShown())
                    btnOnAir4.startAnimation(animation);
                if (btnCalldrop.isShown())
                    btnCalldrop.startAnimation(animation);
                btnCalldrop.setText(R.string.drop);
                // A ringing line blinks every shown button and resets the set's LED to the custom
                // setting given.
                GsLightsManager.instance().closeCustom();
                GsLightsManager.instance().openCustom(0xff00ff00,2);
            } else if (status.lineState == LineStates.CONNECTED) {
                btnCalldrop.setText(R.string.drop);
                enableDTMF(true);
                int audio = status.getAudio();
                // The line belongs to this workplace or to nobody, and its audio is not a pretalk
                // line other than this line's own. Otherwise every button is greyed out below.
                if ((status.lineOwner==0 || status.lineOwner==occupationOwner) &&
                    !(audio!=callerLine.getPretalkLine() && deviceInfo.getPretalkAudioLines().contains(audio))) {
                    // On pretalk the transfer button is enabled except for AC lines. In transfer
                    // mode it takes the transfer colour and is marked active.
                    if (audio == callerLine.getPretalkLine()) {
                        colorPretalk = R.color.Pretalk;
                        colorTextPretalk = status.onAirIndication ? R.color.holdOnAir : R.color.DefaultButtonText;
                        btnTransferCall.setEnabled(!(status.getLineType() == LineType.AC));
                        if (transferStateEnabled) {
                            colorTransferCall = R.color.R_state;
                            colorTextTransferCall = R.color.textColorPrimaryDark;
                            isTransferButtonActive = true;
                        } else {
                            colorTransferCall = (status.getLineType() == LineType.AC) ?
                                    R.color.DisableColor : R.color.PadColor;
                            colorTextTransferCall = (status.getLineType() == LineType.AC) ?
                                    R.color.DisabledButtonText : R.color.DefaultButtonText;
                            isTransferButtonActive =false;
                        }
                    } else if (status.getAcOnAir() || (audio == onAirLine1) || (audio == onAirLine2) ||
                            (audio == onAirLine3) || (audio == onAirLine4) ||
                            onAirAudioLines.contains(audio)) {
                            // On-air: the matching button is lit. A pending transfer mode is
                            // cancelled and the field cleared; otherwise the drop button is greyed
                            // out.
                            if (audio == onAirLine1) {
                                colorOnAir1 = R.color.OnAir;
                            }
                            if (audio == onAirLine2) {
                                colorOnAir2 = R.color.OnAir;
                            }
                            if (audio == onAirLine3) {
                                colorOnAir3 = R.color.OnAir;
                            }
                            if (audio == onAirLine4) {
                                colorOnAir4 = R.color.OnAir;
                            }
                        if (transferStateEnabled) {
                            setPhoneNumber("",false);
                            transferStateEnabled = false;

                        } else {
                            if (audio == onAirLine1) {
                                colorOnAir1 = R.color.OnAir;
                            }
                            if (audio == onAirLine2) {
                                colorOnAir2 = R.color.OnAir;
                            }
                            if (audio == onAirLine3) {
                                colorOnAir3 = R.color.OnAir;
                            }
                            if (audio == onAirLine4) {
                                colorOnAir4 = R.color.OnAir;
                            }
                            if (transferStateEnabled) {
                                setPhoneNumber("", false);
                            }
                            transferStateEnabled = false;
                            // disable the CallDrop button
                            colorCalldrop = R.color.DisableColor;
                            colorTextCalldrop = R.color.DisabledButtonText;
                        }

                        // On the magic core codec on-air line the first on-air icon shows the
                        // codec symbol.
                        if (audio == ProjectDefines.MAGIC_CORE_CODEC_ONAIR_AUDIO_LINE) {
                            iconOnAir1 = R.drawable.ic_ac_36_disabled;
                        }
                    } else if ((audio == holdLine) || holdAudioLines.contains(audio)) {             // hold
                        colorHold =  R.color.Hold;
                        if (transferStateEnabled) {
                            setPhoneNumber("", false);
                            transferStateEnabled = false;
                        }
                    }
                } else { // line owned by another owner or audio on another pretalk line
                    // A line owned elsewhere, or with audio on another pretalk line: every button
                    // is greyed out and the disabled icon set is used.
                    colorCalldrop = R.color.DisableColor;
                    colorOnAir4 = R.color.DisableColor;
                    colorOnAir3 = R.color.DisableColor;
                    colorOnAir2 = R.color.DisableColor;
                    colorOnAir1 = R.color.DisableColor;
                    colorHold = R.color.DisableColor;
                    colorPretalk = R.color.DisableColor;
                    colorTextCalldrop = R.color.DisabledButtonText;
                    colorTextOnAir4 = R.color.DisabledButtonText;
                    colorTextOnAir3 = R.color.DisabledButtonText;
                    colorTextOnAir2 = R.color.DisabledButtonText;
                    colorTextOnAir1 = R.color.DisabledButtonText;
                    colorTextHold = R.color.DisabledButtonText;
                    colorTextPretalk = R.color.DisabledButtonText;
                    if (platformInfo.is("GXV3380","GXV3480")) {
                        iconOnAir1 = R.drawable.ic_one_36_disabled;
                        iconOnAir2 = R.drawable.ic_two_36_disabled;
                        iconOnAir3 = R.drawable.ic_three_36_disabled;
                        iconOnAir4 = R.drawable.ic_four_36_disabled;
                    } else {
                        iconOnAir1 = R.drawable.ic_one_30_disabled;
                        iconOnAir2 = R.drawable.ic_two_30_disabled;
                        iconOnAir3 = R.drawable.ic_three_30_disabled;
                        iconOnAir4 = R.drawable.ic_four_30_disabled;
                    }
                }

                Log.d("MainActivity",String.format("updateButtonState: TransferButton: transferLineState %d",status.transferLineState));

                // A transfer in progress on an own line makes transfer and drop blink in the
                // ringing colour; on a line owned elsewhere both are greyed out. DTMF stays
                // enabled for any connected line.
                if (status.transferLineState==TransferLineStates.CALLING || status.transferLineState==TransferLineStates.INCOMING || status.transferLineState==TransferLineStates.CONNECTED || status.transferLineState==TransferLineStates.CALL_SETUP) {
                    if (status.lineOwner==0 || status.lineOwner==occupationOwner) {
                        colorCalldrop = R.color.Ringing;
                        colorTransferCall = R.color.Ringing;
                        colorTextTransferCall = R.color.textColorPrimaryDark;
                        colorTextCalldrop = R.color.textColorPrimaryDark;
                        isTransferButtonActive = true;
                        // animate RE-Transfer Button
                        if (btnTransferCall.isShown())
                            btnTransferCall.startAnimation(animation);
                        if (btnCalldrop.isShown())
                            btnCalldrop.startAnimation(animation);
                    } else {
                        colorCalldrop = R.color.DisableColor;
                        colorTransferCall = R.color.DisableColor;
                        isTransferButtonActive = false;
                    }
                } else {
                    btnTransferCall.clearAnimation();
                    btnCalldrop.clearAnimation();
                }
                btnPretalk.clearAnimation();
                btnHold.clearAnimation();
                for (ViewGroup viewButtonOnAir : onAirButtonsListArray())
                    viewButtonOnAir.clearAnimation();
            }

            // With only one on-air button its icon is hidden (-1); the other buttons keep the
            // icons chosen above.
            iconBnOnAir = nOnAirAvailable == 1 ? -1 : iconOnAir1;
            setButtonsIcons (iconBnOnAir, iconOnAir2, iconOnAir3, iconOnAir4);

            // colorise the Buttons
            btnPretalk.setBackgroundResource(colorPretalk);
            btnHold.setBackgroundResource(colorHold);
            btnOnAir1.setBackgroundResource(colorOnAir1);
            btnOnAir2.setBackgroundResource(colorOnAir2);
            btnOnAir3.setBackgroundResource(colorOnAir3);
            btnOnAir4.setBackgroundResource(colorOnAir4);
            btnCalldrop.setBackgroundResource(colorCalldrop);
            btnTransferCall.setBackgroundResource(colorTransferCall);

            // colorise the texts
            btnPretalk.setColorFilter(ContextCompat.getColor(getApplicationContext(), colorTextPretalk));
            btnHold.setTextColor(ContextCompat.getColor(getApplicationContext(), colorTextHold));
            ((TextView)btnOnAir1.findViewById(R.id.btnOnAir1Text)).setTextColor(ContextCompat.getColor(getApplicationContext(), colorTextOnAir1));
            ((ImageView)btnOnAir1.findViewById(R.id.btnOnAir1Icon)).setColorFilter(ContextCompat.getColor(getApplicationContext(), colorTextOnAir1));
            ((TextView)btnOnAir2.findViewById(R.id.btnOnAir2Text)).setTextColor(ContextCompat.getColor(getApplicationContext(), colorTextOnAir2));
            ((ImageView)btnOnAir2.findViewById(R.id.btnOnAir2Icon)).setColorFilter(ContextCompat.getColor(getApplicationContext(), colorTextOnAir2));
            ((TextView)btnOnAir3.findViewById(R.id.btnOnAir3Text)).setTextColor(ContextCompat.getColor(getApplicationContext(), colorTextOnAir3));
            ((ImageView)btnOnAir3.findViewById(R.id.btnOnAir3Icon)).setColorFilter(ContextCompat.getColor(getApplicationContext(), colorTextOnAir3));
            ((TextView)btnOnAir4.findViewById(R.id.btnOnAir4Text)).setTextColor(ContextCompat.getColor(getApplicationContext(), colorTextOnAir4));
            ((ImageView)btnOnAir4.findViewById(R.id.btnOnAir4Icon)).setColorFilter(ContextCompat.getColor(getApplicationContext(), colorTextOnAir4));
            btnCalldrop.setTextColor(ContextCompat.getColor(getApplicationContext(), colorTextCalldrop));
            btnTransferCall.setTextColor(ContextCompat.getColor(getApplicationContext(), colorTextTransferCall));
        }
    }

	/**
	 * setButtonsIcons sets new onAir Icons for the onAir Buttons
	 */
	public void setButtonsIcons(int onAirIcon1, int onAirIcon2, int onAirIcon3, int onAirIcon4) {
		// An icon id of -1 clears and hides the first icon. The other three are always set from
		// their ids.
		Drawable onAirDrawable1;
		if (onAirIcon1 != -1) {
			onAirDrawable1 = AppCompatResources.getDrawable(this, onAirIcon1);
		} else {
			onAirDrawable1 = null;
		}
		ImageView btnIcon = btnOnAir1.findViewById(R.id.btnOnAir1Icon);
		btnIcon.setImageDrawable(onAirDrawable1);
		btnIcon.setVisibility(onAirIcon1 != -1 ? View.VISIBLE : View.GONE);

		Drawable onAirDrawable2 = AppCompatResources.getDrawable(this, onAirIcon2);
		btnIcon = btnOnAir2.findViewById(R.id.btnOnAir2Icon);
		btnIcon.setImageDrawable(onAirDrawable2);

		Drawable onAirDrawable3 = AppCompatResources.getDrawable(this, onAirIcon3);
		btnIcon = btnOnAir3.findViewById(R.id.btnOnAir3Icon);
		btnIcon.setImageDrawable(onAirDrawable3);

		Drawable onAirDrawable4 = AppCompatResources.getDrawable(this, onAirIcon4);
		btnIcon = btnOnAir4.findViewById(R.id.btnOnAir4Icon);
		btnIcon.setImageDrawable(onAirDrawable4);
	}

	/**
	 * Wraps one line; the loop below skips a null line.
	 */
	public void updateLineCards(CallerLine callerLine) {
		updateLineCards(CallerLines.create(new CallerLine[]{callerLine}));
	}

	public void updateLineCards(CallerLines callerLines) {
		// Sets each card's state and badges from its line status: locked or idle, ringing with a
		// blinking colour area, occupied, pretalk, on-air or hold with their mark variants,
		// unknown for -1 and idle for anything else. Lines without a card are skipped.
		if (this.studioInfo.getCurrentStudio() == null) {
			return;
		}
		if (callerLines == null) {
			return;
		}
		for (CallerLine callerLine : callerLines.getAll()) {
			if (callerLine == null) {
				continue;
			}
			PhonelightLineStatus status  = callerLine.getLineStatus();
			int holdLineNumber  = callerLine.getHoldLine();
			int onAirLineNumber1 = callerLine.getOnAirLine(0);
			int onAirLineNumber2 = callerLine.getOnAirLine(1);
			int onAirLineNumber3 = callerLine.getOnAirLine(2);
			int onAirLineNumber4 = callerLine.getOnAirLine(3);

			boolean xFaderMode = this.studioInfo.getCurrentStudio().isxFaderEnabled();
			boolean hasTwoOnAirButtons = onAirLineNumber2 != 0 && onAirLineNumber2 != 255 && onAirLineNumber1 != 0 && onAirLineNumber1 != 255;
			boolean hasThreeOnAirButtons = hasTwoOnAirButtons && onAirLineNumber3 != 0 && onAirLineNumber3 != 255;
			boolean hasFourOnAirButtons = hasThreeOnAirButtons && onAirLineNumber4 != 0 && onAirLineNumber4 != 255;

			LineCard lc = (LineCard) getSupportFragmentManager().findFragmentByTag(callerLine.getTag());
			if (lc == null) {
				continue;
			}
			View lcView = lc.getView();

			// Active AC lines get their own card background.
			if (status.getLineType() == LineType.AC && status.lineState != LineStates.DISCONNECTED) {
				Log.d("MainActivity", String.format("updateLineCards: set background"));
				lc.setBackground(R.color.ACLinecard);
			}

			ImageView icon1 = lcView.findViewById(R.id.onAirIcon1);
			ImageView icon2 = lcView.findViewById(R.id.onAirIcon2);
			ImageView icon3 = lcView.findViewById(R.id.onAirIcon3);
			ImageView icon4 = lcView.findViewById(R.id.onAirIcon4);

			ImageView onAirIcons[] = {icon1, icon2, icon3, icon4};
			List<ImageView> onAirBadges = new ArrayList<>(Arrays.asList(onAirIcons));

			if (status.lineState == LineStates.DISCONNECTED) {
				if (status.lineLocked) {
					lc.setState(LineCard.LineCardState.LOCKED);
				} else {
					lc.setState(LineCard.LineCardState.IDLE);
				}
				lc.getView().findViewById(R.id.icHD).setVisibility(View.INVISIBLE);
				// remove all on-air icons
				for (ImageView badges: onAirBadges) {
					badges.setVisibility(View.INVISIBLE);
				}
			} else if (LineStates.OUTGOING.contains(status.lineState) || LineStates.INCOMING.contains(status.lineState)) {
				final View colorContainer = lcView.findViewById(R.id.lineCardColorContainer);
				if (colorContainer.getAnimation() == null) {
					colorContainer.startAnimation(animation);
				}
				lc.setState(LineCard.LineCardState.RINGING);
				lcView.findViewById(R.id.icHD).setVisibility(status.audioMode == 2 ? View.VISIBLE : View.INVISIBLE);

			} else if (status.lineState == LineStates.CONNECTED) {
				lcView.findViewById(R.id.lineCardColorContainer).clearAnimation();
				// connected line already in use/occupied by another device
				// set line color states according to current line status

				boolean isOccupied = status.lineOwner != 0 && status.lineOwner != occupationOwner;
				// A non-AC line owned elsewhere shows OCCUPIED whatever its audio. An own line on
				// a pretalk line that is not its own also counts as occupied. A transfer in
				// progress on its own pretalk shows RINGING.
				if (status.getLineType() != LineType.AC && isOccupied) {
					lc.setState(LineCard.LineCardState.OCCUPIED);

					// check if line is active in pretalk
				} else if ( status.getAudio() == callerLine.getPretalkLine() || deviceInfo.getPretalkAudioLines().contains(status.getAudio()) ) {
					isOccupied = isOccupied || (status.getAudio() != callerLine.getPretalkLine() && deviceInfo.getPretalkAudioLines().contains(status.getAudio()));
					if (status.transferLineState > 0 && !isOccupied) {
						lc.setState(LineCard.LineCardState.RINGING);
					} else {
						if (isOccupied) {
							lc.setState(LineCard.LineCardState.OCCUPIED);
						} else if (status.onAirIndication) {
							lc.setState(LineCard.LineCardState.PRETALK_AIR);
						} else {
							lc.setState(LineCard.LineCardState.PRETALK);
						}
					}

					// check if line is active with one of the four OA buttons
				} else if (status.getAudio() == onAirLineNumber1 || status.getAudio() == onAirLineNumber2
					|| status.getAudio() == onAirLineNumber3 || status.getAudio() == onAirLineNumber4
					|| onAirAudioLines.contains(status.getAudio())) {
					if (status.lineLocked) {
						lc.setState(LineCard.LineCardState.LOCKED);
					} else {
						lc.setState(LineCard.LineCardState.ON_AIR);
					}

					// check if line is active in hold
				} else if (status.getAudio() == holdLineNumber || holdAudioLines.contains(status.getAudio())) {
					if (status.onAirIndication) {
						lc.setState(LineCard.LineCardState.HOLD_AIR);
					} else {
						if (status.holdReady) {
							lc.setState(LineCard.LineCardState.HOLD_READY);
						} else {
							lc.setState(LineCard.LineCardState.HOLD);
						}
					}
				}


				lcView.findViewById(R.id.icHD).setVisibility(
					status.audioMode == 2 ? View.VISIBLE : View.INVISIBLE
				);

				// visualize onAir assignment
				boolean isOnAir = currentStudio.isMagicCoreStudio() && status.getAudio() == ProjectDefines.MAGIC_CORE_CODEC_ONAIR_AUDIO_LINE;
				((ImageView) lcView.findViewById(R.id.onAirIcon1)).setImageResource(
					isOnAir ? R.drawable.ic_ac_36_disabled : R.drawable.ic_one_36dp
				);

				// visualize onAir assignment with the onAir-buttons
				if (!xFaderMode) {
					// Badges show which on-air button the line is on, for as many buttons as are
					// configured. In xFader mode every badge is hidden.
					if (hasFourOnAirButtons) {
						lcView.findViewById(R.id.onAirIcon1).setVisibility((status.getAudio() == onAirLineNumber1 || isOnAir) ? View.VISIBLE : View.INVISIBLE);
						lcView.findViewById(R.id.onAirIcon2).setVisibility((status.getAudio() == onAirLineNumber2) ? View.VISIBLE : View.INVISIBLE);
						lcView.findViewById(R.id.onAirIcon3).setVisibility((status.getAudio() == onAirLineNumber3) ? View.VISIBLE : View.INVISIBLE);
						lcView.findViewById(R.id.onAirIcon4).setVisibility((status.getAudio() == onAirLineNumber4) ? View.VISIBLE : View.INVISIBLE);
					} else if (hasThreeOnAirButtons) {
						lcView.findViewById(R.id.onAirIcon1).setVisibility((status.getAudio() == onAirLineNumber1 || isOnAir) ? View.VISIBLE : View.INVISIBLE);
						lcView.findViewById(R.id.onAirIcon2).setVisibility((status.getAudio() == onAirLineNumber2) ? View.VISIBLE : View.INVISIBLE);
						lcView.findViewById(R.id.onAirIcon3).setVisibility((status.getAudio() == onAirLineNumber3) ? View.VISIBLE : View.INVISIBLE);
					} else if (hasTwoOnAirButtons) {
						lcView.findViewById(R.id.onAirIcon1).setVisibility((status.getAudio() == onAirLineNumber1 || isOnAir) ? View.VISIBLE : View.INVISIBLE);
						lcView.findViewById(R.id.onAirIcon2).setVisibility((status.getAudio() == onAirLineNumber2) ? View.VISIBLE : View.INVISIBLE);
					} else {
						for (ImageView badges: onAirBadges) {
							badges.setVisibility(View.INVISIBLE);
						}
					}
				} else {
					for (ImageView view: onAirBadges) {
						view.setVisibility(View.INVISIBLE);
					}
				}
				// unknown line state
			} else if (status.lineState == -1) {
				// -1 is the unknown state; any other unmatched value falls back to IDLE.
				lc.setState(LineCard.LineCardState.UNKNOWN);

			} else {
				lc.setState(LineCard.LineCardState.IDLE);
			}
		}
	}

	/**
	 * Refreshes the current line only.
	 */
	private void updateLineStatus() {
		updateLineStatus(currentCallerLine);
	}

	private void updateLineStatus(CallerLine callerLine) {
		updateLineStatus(new ArrayList<CallerLine>(Arrays.asList(callerLine)));
	}

	/**
	 * Refreshes the given lines after a status change. It first scans every line of the studio for
	 * what needs the whole picture (microphone, auto-select, LED, ringtone), then updates each
	 * given line's card, the dial field, the alarms, the buttons and the voice route.
	 */
	private void updateLineStatus(ArrayList<CallerLine> callerLines) {
		boolean isAnyDialStringSet = false;
		boolean isAnyLineUnlocked = false;
		boolean inPretalk = false;
		boolean ringtoneMuted = false;

		List<Integer> connectedLines = new ArrayList<>();
		List<Integer> pretalkLines = new ArrayList<>();


		// additional checks for line status
		for (CallerLine cl: currentStudio.callerLines.getAll()) {
			PhonelightLineStatus status = cl.getLineStatus();
			// Lines without a status, or in state -1, are left out of the flags.
			if (status == null || status.lineState == -1) {
				continue;
			}

			// Set when any line is connected off its own pretalk line, for example on hold or
			// on-air. It blocks the automatic selection of a ringing line below.
			isAnyDialStringSet = isAnyDialStringSet || (status.lineState == LineStates.CONNECTED && status.getAudio() != cl.getPretalkLine());
			isAnyLineUnlocked = isAnyLineUnlocked || !status.lineLocked;
			inPretalk = inPretalk || cl.isInPretalk();
			ringtoneMuted = ringtoneMuted || status.muteRingtone;
		}

		final List<Integer> checkRingingLines = new ArrayList<>();
		int checkRingingLine = 0;
		ringtoneInstanceCheck = new ArrayList<>();
		final List<Integer> outgoingLines = new ArrayList<>();
		int checkOutgoingLine = 0;
		boolean anyPretalkCheck = false;
		int checkPretalkLine = 0;

		// calc run through lines
		for (CallerLine cl: currentStudio.callerLines.getAll()) {
			PhonelightLineStatus lineStatus = cl.getLineStatus();
			if (lineStatus != null) {
				// Each line in a matching state adds one entry per studio in studioInfo. The lists
				// are therefore non-empty only when studioInfo holds at least one studio, and only
				// their being empty or not is used below.
				for (int calcRunThroughLines = 0; calcRunThroughLines < studioInfo.size(); calcRunThroughLines++) {
					// check for ringing
					if (LineStates.INCOMING.contains(lineStatus.lineState)) {
						// increment ringtone instance
						checkRingingLines.add(calcRunThroughLines);
						ringtoneInstanceCheck.add(calcRunThroughLines);
						checkRingingLine += calcRunThroughLines;

					}

					// check if line is connected
					if (lineStatus.lineState == LineStates.CONNECTED) {
						connectedLines.add(calcRunThroughLines);
						// check if pretalk line is active
						boolean isPretalk = lineStatus.getAudio() == cl.getPretalkLine();
						anyPretalkCheck = anyPretalkCheck || isPretalk;

						if (isPretalk) {
							pretalkLines.add(calcRunThroughLines);
							checkPretalkLine += calcRunThroughLines;
						}

					}

					// check for outgoing lines
					if (LineStates.OUTGOING.contains(lineStatus.lineState)) {
						outgoingLines.add(calcRunThroughLines);
						checkOutgoingLine += calcRunThroughLines;
					}
				}
			} else {
				Log.d("MainActivity", String.format("updateLineStatus: no lineState for callerLine %s", cl.getTag()));
			}
		}

		AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		// The microphone is muted unless some line is in pretalk.
		am.setMicrophoneMute(!inPretalk);

		for (CallerLine callerLine: callerLines) {
			if (callerLine == null) continue;
			if (callerLine.getLineStatus() == null) continue;
			PhonelightLineStatus status  = callerLine.getLineStatus();

			// A ringing line becomes current by itself only when the dial field is empty, the
			// current line is idle, no line is connected or off its pretalk, and the ringing line
			// is not already current.
			if (getPhoneNumber().trim().length() == 0 && (currentCallerLine != null && currentCallerLine.getLineStatus().lineState == LineStates.DISCONNECTED) && !(connectedLines.size() != 0 || isAnyDialStringSet) && LineStates.INCOMING.contains(status.lineState) && currentCallerLine.getLineIdx() != callerLine.getLineIdx()) {
				setCurrentCallerLine(callerLine);
				transferStateEnabled = false;
			}

			try {
				// The LED gets the custom setting shown while any line is connected and is closed
				// otherwise. A failure of the lights manager is only logged.
				if (connectedLines.size() > 0) {
					GsLightsManager.instance().openCustom(0xFF00FF00, 3);
				} else {
					GsLightsManager.instance().closeCustom();
				}
			} catch (Exception e) {
				Log.e("MainActivity", String.format("Could not enable integrated LED: %s", e.getMessage()));
			}

			// A missing current line is replaced with the first line. If that also fails, the
			// update stops here.
			if (currentCallerLine == null) {
				setCurrentCallerLine(currentStudio.callerLines.getFirst());
			}

			// check if currentCallerLine was retrieved successfully
			if (currentCallerLine == null) {
				Log.e("MainActivity", String.format("updateLineStatus: Failed to get current caller line."));
				return;
			}

			LineCard lc = (LineCard) getSupportFragmentManager().findFragmentByTag(callerLine.getTag());
			if (lc != null) {
				lc.setLineLabel(status.getLineLabel());

				final ClearCause clearCause = status.getClearCause();
				// A new clear cause on an idle line is shown on the card for 4000 ms. The Timer
				// thread posts the reset to the UI thread, and it clears only if the line is still
				// idle and the cause has not changed; a newer cause starts its own timer.
				if (status.lineState == LineStates.DISCONNECTED && callerLine.clearCauseChanged(clearCause)) {
					lc.setScreeningInformation(clearCause != null ? clearCause.getMessage() : "", "", "", "");
					// reset clear cause after a few seconds
					final Timer resetClearCauseTimer = new Timer();
					resetClearCauseTimer.schedule(new TimerTask() {
						public void run() {
							MainActivity.this.runOnUiThread(()-> {
								ClearCause recentClearCause = callerLine.getRecentClearCause();
								if (recentClearCause != null && !callerLine.clearCauseChanged(clearCause) && callerLine.getLineStatus().lineState == LineStates.DISCONNECTED) {
									lc.setScreeningInformation("", "", "", "");
									callerLine.resetClearCause();
								}
							});
						}
					}, 4000);
				} else {
					lc.setScreeningInformation(
						callerLine.getLineStatus().phoneNumber,
						callerLine.getLineStatus().firstName,
						callerLine.getLineStatus().name,
						callerLine.getLineStatus().city);
				}
			}

			if (currentCallerLine.getLineIdx() == callerLine.getLineIdx()) {
				// check transfer success
				if (transferStateEnabled) {
					boolean transferStartup = callerLine.getLineStatus().lineState == LineStates.CONNECTED && callerLine.getLineStatus().transferLineState == TransferLineStates.DISCONNECTED && callerLine.getLineStatus().transferLineState > 0;
					boolean abortTransfer = callerLine.getLineStatus().lineState == LineStates.DISCONNECTED;
					if (transferStartup) {
						transferStateEnabled = false;
						setPhoneNumber("", false);
					} else if (abortTransfer) {
						transferStateEnabled = false;
						setPhoneNumber("", true);
					}
				} else if ((callerLine.getLineStatus() == null || callerLine.getLineStatus().lineState > 0)
					&& callerLine.getLineStatus().lineState == LineStates.DISCONNECTED) {
					// clear callerID if call was cleared
					setPhoneNumber("");
				}

				// A ringing or dialling current line keeps its number in lastCallerNumber for
				// redial and shows a blank, read-only field.
				if (LineStates.OUTGOING.contains(callerLine.getLineStatus().lineState) || LineStates.INCOMING.contains(callerLine.getLineStatus().lineState) ) {
					// don't allow editing of phone number
					String telNumber = getPhoneNumber();
					// save current phone number
					lastCallerNumber = telNumber.length() > 0 ? telNumber : lastCallerNumber;
					setPhoneNumber(" ", false);
				} else if (callerLine.getLineStatus().lineState == LineStates.CONNECTED && !transferStateEnabled) {
					setPhoneNumber(true);
				} else {
					setPhoneNumber(true);
				}
			}

			// The SQL alarm is recomputed from the last connection result on every line update.
			hasSQLAlarm = !sqlConnected;
			nav_menu_alarm_status();

			notificationElements(TCP_CONNECTED);
			alarmStudioVisibility(TCP_CONNECTED);

			updateUIElements(callerLine);

			isAudioOnHandset = AudioRouteApi.isVoiceOnHandset();
			// The ringtone plays when a line rings, no line is on pretalk and no status asks for
			// mute; otherwise it is stopped. The same condition makes updateAudioRoutes force the
			// voice to the speaker.
			boolean playRingtone = checkRingingLines.size() > 0 && !anyPretalkCheck && !ringtoneMuted;
			if (AudioRouteApi.isVoiceOnHdmi()) {
				switchVoiceCall(isAudioOnHandset ? 1 : 2, playRingtone);
			}
			updateAudioRoutes(playRingtone);
			if (checkRingingLines.size() > 0 && !anyPretalkCheck && !ringtoneMuted) {
				if (ringtone != null && !ringtone.isPlaying()) {
					ringtone.play();
				}
			} else if (ringtone != null) {
				ringtone.stop();
			}
		}
	}

	/**
	 * Reapplies the current route. When playRingtone is true, switchVoiceCall takes its ringing
	 * branch, so a set on the handset is moved to the speaker while a line rings.
	 */
	private void updateAudioRoutes(boolean playRingtone) {
		if (AudioRouteApi.isVoiceOnSpeaker()) {
			switchVoiceCall(PhonerCommands.AUDIO_DEVICE_SPEAKER, playRingtone);
		} else {
			if (AudioRouteApi.isVoiceOnHandset()) {
				switchVoiceCall(PhonerCommands.AUDIO_DEVICE_HANDSET, playRingtone);
			}
		}
	}

	public void addLastCallEntry(String number){
		// Only studios without a database keep numbers in the local list.
		if (!currentStudio.hasDatabaseSupport()) {
			Log.d("MainActivity", String.format("addLastCallEntry [Local]: %s", number));
			addLocalLastCaller(number);
		} else {
			Log.d("MainActivity", String.format("addLastCallEntry [DB][NotImplemented]: %s", number));
			// TODO: implement remote "last caller" list
		}
	}

	public void addLocalLastCaller(String number) {
		Log.d("MainActivity", String.format("addLocalLastCaller: %s", number));
		// Newest first. An eleventh number pushes the oldest one out.
		localLastcalledList.add(0, number);
		// keep only the 10 most recent entries
		if (localLastcalledList.size() > 10) {
			localLastcalledList.subList(10,localLastcalledList.size()).clear();
		}
	}

    public void notificationElements(int state) { // layout with disable view if no connection

        // Shows the TCP state. Each direct child of mainLayout is enabled only while connected,
        // and the progress bar is coloured and filled. The button, pad and card areas are hidden
        // while disconnected, and the reconnect dialog follows the state.
        progressBar = findViewById(R.id.progressBar);
        for (int i = 0; i < mainLayout.getChildCount(); i++) { // disable control elements on ui if no TCP connection is present
            View controlElement = mainLayout.getChildAt(i);
            controlElement.setEnabled(state == TCP_CONNECTED);
        }
        int color = ContextCompat.getColor(this, state == TCP_CONNECTED ? R.color.AppConnected : R.color.AppDisconnected);
        progressBar.setProgressTintList(ColorStateList.valueOf(color));          // change color of progressbar
        progressBar.setProgress(100);
        hybridButtonContainer.setVisibility(state == TCP_CONNECTED ? View.VISIBLE : View.INVISIBLE);
        if (platformInfo.is("GXV3370", "GXV3380", "GXV3470", "GXV3480"))
            dialPadContainer.setVisibility(state == TCP_CONNECTED ? View.VISIBLE : View.INVISIBLE);
        lineCardContainer.setVisibility(state == TCP_CONNECTED ? View.VISIBLE : View.INVISIBLE);
        if (state == TCP_CONNECTED) {
            closeReconnectDialog();
        } else {
            showReconnectDialog();
        }
    }

    /**
     * Built once, with a theme from getStyle. The phonebook, last-calls, lock-all and drop-all
     * entries are set up from whether a studio exists at that moment; updateUIElements keeps them
     * current afterwards.
     */
    private void createPopup(View view) {
        if (functionPopupMenu == null) {
            int style = getStyle();
            Context wrapper = new ContextThemeWrapper(this, style);
            functionPopupMenu = new PopupMenu(wrapper, view);
            functionPopupMenu.setOnMenuItemClickListener(this);
            functionPopupMenu.inflate(R.menu.popup_menu);
            functionPopupMenu.setGravity(Gravity.END);
            if (currentStudio == null) {    // disable some views in popup if no studio selected
                functionPopupMenu.getMenu().findItem(R.id.popup_phoneBook).setVisible(false);
                functionPopupMenu.getMenu().findItem(R.id.popup_lastCalls).setVisible(false);
                functionPopupMenu.getMenu().findItem(R.id.popup_item_lockall).setEnabled(false);
                functionPopupMenu.getMenu().findItem(R.id.popup_item_dropall).setEnabled(false);
            } else {
                functionPopupMenu.getMenu().findItem(R.id.popup_phoneBook).setVisible(true);
                functionPopupMenu.getMenu().findItem(R.id.popup_lastCalls).setVisible(true);
            }
        }
    }

    public void showPopup(View view) {
        // The first show also runs updateUIElements, so the new menu reflects the current lines.
        if (functionPopupMenu == null) { //if popup not created create it now
            createPopup(view);
            updateUIElements();
        }
        functionPopupMenu.show();
    } // end showPopup

    /**
     * Menu theme per model group and background: GXV3350/GXV3450, GXV3370/GXV3470, and every other
     * model with the GXV3380 styles.
     */
    private int getStyle() {
        int style;
        if (platformInfo.is("GXV3350", "GXV3450")) {
            if (state_background.equals("dark")) {
                style = R.style.PopupMenuGXV3350;
            } else {
                style = R.style.LightPopupMenuGXV3350;
            }
        } else if (platformInfo.is("GXV3370", "GXV3470")) {
            if (state_background.equals("dark")) {
                style = R.style.PopupMenuGXV3370;
            } else {
                style = R.style.LightPopupMenuGXV3370;
            }
        } else {
            if (state_background.equals("dark")) {
                style = R.style.PopupMenuGXV3380;
            } else {
                style = R.style.LightPopupMenuGXV3380;
            }
        }
        return style;
    }

    /**
     * Enables or disables the phonebook entry and recolours its whole title with the given colour
     * string, which Color.parseColor has to accept.
     */
    public void status_phonebook(String color_status, boolean enable) {
        Log.d("MainActivity", String.format("status_phonebook: show phonebook item: %s", enable));
        MenuItem phonebookItem = functionPopupMenu.getMenu().findItem(R.id.popup_phoneBook).setEnabled(enable);
        String title = phonebookItem.getTitle().toString();
        SpannableString s = new SpannableString(title);
        s.setSpan(new ForegroundColorSpan(Color.parseColor(color_status)), 0, s.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        phonebookItem.setTitle(s);
    }

    @Override
    public boolean onMenuItemClick(MenuItem menuItem) {
        int id = menuItem.getItemId();

        if (id == R.id.popup_item_lockall) {
            // This flag becomes true as soon as any line is unlocked. If at
            // least one line is open, all are locked; only when every line is already locked are
            // they all unlocked.
            boolean someLinesUnlocked = false;
            for (PhonelightLineStatus status : currentStudio.callerLines.getAllStatuses()) {
                someLinesUnlocked = someLinesUnlocked || !status.lineLocked;
            }
            lockAllCallerLines(someLinesUnlocked);
        } else if (id == R.id.popup_item_dropall) {
            boolean some_droppable_lines = false;
            // The drop-all dialog opens only when some line rings or dials, or is connected on the
            // current line's pretalk or hold line. disconnCallerLines runs when a DROPALL_LINES
            // broadcast arrives.
            for (PhonelightLineStatus status : currentStudio.callerLines.getAllStatuses()) {
                final int hold_cfg = currentCallerLine.getHoldLine();

                some_droppable_lines = some_droppable_lines
                        || LineStates.OUTGOING.contains(status.lineState)
                        || LineStates.INCOMING.contains(status.lineState)
                        || ((status.lineState == LineStates.CONNECTED) && ((status.getAudio() == currentCallerLine.getPretalkLine()) || (status.getAudio() == hold_cfg)));

            }
            if (some_droppable_lines) {
                DropAllDialog dropAllDialog = new DropAllDialog();
                dropAllDialog.show(getSupportFragmentManager(), "DROPALL DIALOG");
            }
        } else if (id == R.id.popup_phoneBook) {
            // The chosen contact comes back through phoneBookLauncher.
            phoneBookLauncher.launch(new Intent(this, PhoneBookActivity.class));
        } else if (id == R.id.popup_lastCalls) {
            showLastCallsList();
        }
        return true;
    }

    private void showLastCallsList() {
        if (currentStudio.hasDatabaseSupport()) {
            lastCallsList();
        } else {
            localLastCallsList();
        }
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        int id = item.getItemId();
        int settings = R.id.action_settings;
        int studio = R.id.studioSelection_header;
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        // With no saved password the settings open directly; otherwise PasswordDialog asks for it
        // first.
        String provided_password = sharedPreferences.getString(getString(R.string.settingsPassword), "");

        if (id == studio) {
            showStudioSelectionList();
        } else if (id == settings) { // open settings, asking for the password if one is set
            if (Objects.requireNonNull(provided_password).length() == 0) {    // without PIN is getString = 0 length
                startActivity(new Intent(this, SettingsActivity.class));
            } else {
                PasswordDialog passwordDialog = new PasswordDialog();
                passwordDialog.show(getSupportFragmentManager(), "Password Dialog");
            }
        } else if (id == R.id.device_list) { // load Devices list dialog from Navigation menu
            load_device_list_dialog();
        } else if (id == R.id.alarm_settings) {
            AlarmListDialog alarmListDialog = new AlarmListDialog(alarmIndicator_app, alarmIndicator_system, alarmIndicator_sql, currentStudio != null && currentStudio.hasDatabaseSupport());
            alarmListDialog.show(getSupportFragmentManager(), "ALARM_LIST DIALOG");
        }
        drawerLayout.closeDrawer(GravityCompat.START); // close drawer after an item was selected
        return true;
    }

    private void lastCallsList() {
        LastCallListDialog lastCallListDialog = new LastCallListDialog(sqlService);
        lastCallListDialog.show(getSupportFragmentManager(), "LastCall Lists");
    }

    /**
     * Sends one disconnect message covering every droppable line of the studio as a bit mask. It
     * runs on the DROPALL_LINES broadcast.
     */
    public void disconnCallerLines() {                 // disconnect all droppable caller lines
        Intent intent = new Intent();
        PhonelightMessage phonelightMessage = new PhonelightDisconnectCallerLines(appWorkPlace, occupationOwner, lineMask_droplines());
        intent.setAction("DISCONNECT_CALLER_LINES");
        intent.putExtra("DISCONNECT_CALLER_LINES", phonelightMessage);
        sendBroadcast(intent);
    }

    /**
     * Bit n is set for caller line index n when the line rings or dials, is connected on its
     * pretalk line, or sits on its hold line, in the last two cases only when owned by this
     * workplace or nobody. Example: droppable indexes 0 and 3 give 1 | 8 = 9.
     */
    private int lineMask_droplines() {
        int lineMask = 0x00;

        for (CallerLine callerLine : currentStudio.callerLines.getAll()) {
            PhonelightLineStatus status = callerLine.getLineStatus();
            if ((status.lineState == LineStates.CONNECTED && status.getAudio() == callerLine.getPretalkLine() && (status.lineOwner == 0 || status.lineOwner == occupationOwner)) ||
                    (status.getAudio() == callerLine.getHoldLine() && (status.lineOwner == 0 || status.lineOwner == occupationOwner)) ||
                    LineStates.INCOMING.contains(status.lineState) ||
                    LineStates.OUTGOING.contains(status.lineState)) {
                lineMask = lineMask | (1 << status.getCallerLineIdx());
            }
        }
        return lineMask;
    }

    /**
     * Disconnects the current line through its mask; a hook drop then moves the voice to the
     * speaker.
     */
    public void disconnectLine(boolean hookdrop) {
        Intent intent = new Intent();
        PhonelightMessage phonelightMessage = new PhonelightDisconnectCallerLines(appWorkPlace, occupationOwner, lineMask_disconnect(hookdrop));
        intent.setAction("DISCONNECT_CALLER_LINES");
        intent.putExtra("DISCONNECT_CALLER_LINES", phonelightMessage);
        sendBroadcast(intent);
        if (hookdrop) {
            switchVoiceCall(PhonerCommands.AUDIO_DEVICE_SPEAKER);
        }
    }

    /**
     * Only the current line can be in this mask. Its bit is set when its state is above 0 and it
     * is owned on pretalk, is dialling or ringing, or is owned on hold and this is not a hook
     * drop. A hook drop therefore leaves a held call connected.
     */
    private int lineMask_disconnect(boolean hookdrop) {
        int lineMask = 0x00;
        final int hold_cfg = currentCallerLine.getHoldLine();

        PhonelightLineStatus status = currentCallerLine.getLineStatus();
        if (status.lineState > 0 && ((status.getAudio() == currentCallerLine.getPretalkLine() && (status.lineOwner == 0 || status.lineOwner == occupationOwner))
                || (LineStates.OUTGOING.contains(status.lineState))
                || (LineStates.INCOMING.contains(status.lineState))
                || ((!hookdrop && ((status.getAudio() == hold_cfg) || (holdAudioLines.contains(status.getAudio())))) && (status.lineOwner == 0 || status.lineOwner == occupationOwner)))) {
            lineMask = lineMask | (1 << status.getCallerLineIdx());
        }
        return lineMask;
    }

    /**
     * Sends a lock message only when the line's lock state differs from the requested one.
     */
    public void lockLine(final CallerLine callerLine, boolean locked) {
        if (callerLine.getLineStatus().lineLocked != locked) {
            Intent intent = new Intent();
            intent.putExtra("CALLER_LINE_TAG", callerLine.getTag());
            PhonelightMessage phonelightMessage = new PhonelightLockLine(callerLine, locked ? 1 : 0, appWorkPlace);
            intent.setAction("LOCK_LINE");
            intent.putExtra("LOCK_LINE", phonelightMessage);
            sendBroadcast(intent);
        }
    }

    /**
     * Toggles the line's lock.
     */
    public void lockLine(final CallerLine currentLine) {
        lockLine(currentLine, !currentLine.getLineStatus().lineLocked);
    }

    public void lockAllCallerLines(boolean locked) {
        Intent intent = new Intent();
        // The mask covers the studio's hybrid lines by getLineIdx, not by getCallerLineIdx as in
        // the disconnect masks.
        PhonelightMessage phonelightMessage = new PhonelightLockAllLines(appWorkPlace, occupationOwner, locked ? 1 : 0, getLinemask(findStudio().getHybridLines()));
        intent.setAction("LOCKALL_CALLER_LINES");
        intent.putExtra("LOCKALL_CALLER_LINES", phonelightMessage);
        sendBroadcast(intent);
    }

    private int getLinemask(final CallerLines callerLines) {
        return callerLines.getAll().stream()
                .map(CallerLine::getLineIdx)
                .reduce(0, (mask, callerLineNumber) -> mask | (1 << callerLineNumber));
    }

    /**
     * Back closes an open drawer first; only with the drawer closed does it reach the default
     * handling.
     */
    @Override
    public void onBackPressed() {
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START); // close drawer if open
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    /**
     * Opens the local database and counts the stored devices; the count decides whether the drawer
     * shows the device list. A failed open is printed, and the fetch still runs.
     */
    public int deviceListCount() {
        DBManager dbManager = new DBManager(this);
        try {
            dbManager.open();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        Cursor cursor = dbManager.fetchDevice();
        return cursor.getCount();
    }

    /**
     * While connected the alarm entry is shown, and the studio entry only when there is more than
     * one studio. While disconnected both are hidden.
     */
    public void alarmStudioVisibility(int tcp_status) {
        MenuItem alarm_status = navigationView.getMenu().findItem(R.id.alarm_settings);
        MenuItem studio_status = navigationView.getMenu().findItem(R.id.studioSelection_header);
        if (tcp_status == TCP_CONNECTED) {
            alarm_status.setVisible(true);
            studio_status.setVisible(studioInfo.size() > 1);
        } else {
            alarm_status.setVisible(false);
            studio_status.setVisible(false);
        }
    }

    void load_device_list_dialog() {
        // Opens the device list at the saved position, 0 by default.
        SharedPreferences mPref = getSharedPreferences("CurrentDevice", MODE_PRIVATE);
        int current_position = mPref.getInt("device_position", 0);

        DeviceListDialog deviceListDialog = new DeviceListDialog(false, current_position);
        deviceListDialog.show(getSupportFragmentManager(), "DEVICE DIALOG");
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        setContentView(R.layout.content_main);
    }

    public void dismissStudioDialog(View view) {
        studioExpanddialog.dismiss();
    }

    /**
     * Removes the last character, so "123" becomes "12". The result is set as editable.
     */
    public void btnDelete(View view) {
        String phoneNo = getPhoneNumber();
        if (phoneNo.length() > 0) {
            phoneNo = phoneNo.substring(0, phoneNo.length() - 1);
        } else {
            phoneNo = "";
        }
        this.setPhoneNumber(phoneNo);
    }

    /**
     * A tap on a pad frame uses the frame's first child button. The button's text is appended, and
     * its tag, parsed as an integer, is the ASCII value sent as DTMF. A view that is neither still
     * sends 0 through sendDTMFTones.
     */
    public void buttonClickEvent(View view) {
        String phoneNo = getPhoneNumber();
        Button btn = null;
        int asciiValue = 0;
        if (view instanceof FrameLayout) {
            btn = (Button) ((FrameLayout) view).getChildAt(0);
        } else if (view instanceof Button) {
            btn = (Button) view;
        }

        if (btn != null) {
            phoneNo = phoneNo + btn.getText();
            String value = String.valueOf(btn.getTag());
            asciiValue = Integer.parseInt(value);
        }
        this.setPhoneNumber(phoneNo, this.isPhoneNumberEditable());
        this.sendDTMFTones(asciiValue);
    }

    /**
     * Sends the tone only while DTMF is on, the current line is connected and owned by this
     * workplace or nobody, and no transfer is active.
     */
    @Override
    public void sendDTMFTones(int asciiValue) {

        if (isDTMFOn) {
            PhonelightLineStatus status = currentCallerLine.getLineStatus();
            if (status != null && status.lineState == LineStates.CONNECTED && !isTransferButtonActive && isDTMFOn && (status.lineOwner == 0 || status.lineOwner == occupationOwner)) {
                Intent intent = new Intent();
                PhonelightMessage phonelightMessage = new PhonelightDTMF(appWorkPlace, currentCallerLine, asciiValue);
                intent.setAction("DTMF");
                intent.putExtra("DTMF", phonelightMessage);
                sendBroadcast(intent);
            }
        }
    }

    /**
     * The indicator appears only on the GXV3370, GXV3380 and GXV3470, and only while DTMF is on,
     * no transfer is active and the field has text.
     */
    private void enableDTMF(boolean isEnable) {
        isDTMFOn = isEnable;
        if (platformInfo.is("GXV3370", "GXV3380", "GXV3470") && btnDtmfIndicator != null) {
            btnDtmfIndicator.setVisibility((isTransferButtonActive || getPhoneNumber().length() <= 0 || !isEnable) ? View.INVISIBLE : View.VISIBLE);
        }
    }

    /**
     * On the GXV3350 and GXV3450 the field counts only while it is shown; otherwise the result is
     * empty. The text is trimmed.
     */
    public String getPhoneNumber() {
        String phoneNumber = "";
        if (!platformInfo.is("GXV3350", "GXV3450") || (dialPadnumber != null && dialPadnumber.isShown())) {
            phoneNumber = dialPadnumber.getText().toString().trim();
        }
        return phoneNumber;
    }

    /**
     * Editability is read back from the buttons: setPhoneNumber shows delete for editable text and
     * redial otherwise.
     */
    public boolean isPhoneNumberEditable() {
        return (btnDelete.getVisibility() == View.VISIBLE || btnRedial.getVisibility() == View.VISIBLE);
    }

    public void setPhoneNumber(boolean isEditable) {
        this.setPhoneNumber(this.getPhoneNumber(), isEditable);
    }

    public void setPhoneNumber(String phoneNumber) {
        this.setPhoneNumber(phoneNumber, true);
    }

    /**
     * Stores the number, puts it into the field and moves the cursor to its end. On the four pad
     * models, delete is shown for editable non-empty text and redial otherwise.
     */
    public void setPhoneNumber(String phoneNumber, boolean isEditable) {
        this.phoneNumber = phoneNumber;
        if (dialPadnumber != null) {
            dialPadnumber.setText(phoneNumber);
            dialPadnumber.setSelection(phoneNumber.length());
            if (platformInfo.is("GXV3370", "GXV3380", "GXV3470", "GXV3480")) {
                boolean showDelete = isEditable && phoneNumber.length() > 0;
                btnDelete.setVisibility(showDelete ? View.VISIBLE : View.GONE);
                btnRedial.setVisibility(showDelete ? View.GONE : View.VISIBLE);
            }
        }
    }

    private void requestPermissions() {
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_PHONE_STATE, Manifest.permission.RECORD_AUDIO}, REQUEST_PERMISSION_CODE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Only the first result decides the message, which is READ_PHONE_STATE in the order
        // requested.
        if (requestCode == REQUEST_PERMISSION_CODE) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                displayToastMessage(" PERMISSION GRANTED ");
            } else {
                displayToastMessage(" PERMISSION DENIED ");
            }
        }
    }

    /**
     * Both permissions have to be granted.
     */
    private boolean checkPermissionFromDevice() {
        int record_audio_result = ContextCompat.checkSelfPermission(this, RECORD_AUDIO);
        int read_phone_state = ContextCompat.checkSelfPermission(this, READ_PHONE_STATE);
        return record_audio_result == PackageManager.PERMISSION_GRANTED && read_phone_state == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * The toast background is tinted with the line card transparency colour.
     */
    private void displayToastMessage(String errorMessage) {
        Toast toast;
        toast = Toast.makeText(this, errorMessage, Toast.LENGTH_SHORT);
        View view = toast.getView();
        view.getBackground().setColorFilter(getColor(R.color.lineCardTransparent), PorterDuff.Mode.SRC_IN);
        toast.show();
    }

    /**
     * The device list entry shows only when the local database holds devices. Binding creates the
     * SQL service if needed; the connection callback then connects to the current studio's
     * database.
     */
    @Override
    public void onStart() {
        super.onStart();
        // Bind to SQL Service

        navigationView.getMenu().findItem(R.id.device_list).setVisible(deviceListCount() > 0);
        Intent serviceIntent = new Intent(this, SqlService.class);
        bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);

    }

    /**
     * For a studio with a database, hasSQLAlarm decides the alarm icon, the slide indicator tint
     * and the title colour, and it sets PhonerCommands.phonebook_available_3350. Without a
     * database the neutral look is used and that flag is false.
     */
    public void nav_menu_alarm_status() {
        MenuItem drawerItemAlarms = navigationView.getMenu().findItem(R.id.alarm_settings);
        navigationView.setItemIconTintList(null);
        int active_state = ContextCompat.getColor(this, R.color.PadColor);
        @SuppressLint("ResourceAsColor") int alarm_state = ContextCompat.getColor(this, R.color.AppDisconnected);
        String title = drawerItemAlarms.getTitle().toString();
        SpannableString s = new SpannableString(title);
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

    /**
     * A number submitted from the dial pad dialog. On an idle line it dials where the last
     * pretalk, hold or on-air press pointed through AUDIO_STATUS: 0 dials on the hold line, 3 on
     * on_air_number, anything else on pretalk, with AC lines also getting the audio line message.
     * On a connected line it completes a running transfer or passes the number to callTransfer.
     */
    @Override
    public void sendInput(String input) {
        PhonelightLineStatus status = currentCallerLine.getLineStatus();
        if(input.length() > 0 && status.lineState == LineStates.DISCONNECTED)
            addLastCallEntry(input);
        Intent intent = new Intent();
        intent.putExtra("CALLER_LINE_TAG", currentCallerLine.getTag());

        closeDialPad();

        int hold_cfg = currentCallerLine.getHoldLine();
        boolean pretalkConf = currentStudio.pretalkConferenceEnabled;

        // With pretalk conferencing off, other lines are moved off pretalk before any dial, also
        // when the dial then goes to hold or on-air.
        if (status.lineState == LineStates.DISCONNECTED) {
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
                int active_caller = (deviceInfo.softwareApplication != PhonerCommands.DEVICE.THIPPRO) ? occupationOwner : 0;
                // THIPPRO devices dial on-air with owner 0; others use occupationOwner.
                PhonelightMessage phonelightMessage = new PhonelightDialAccept(appWorkPlace, currentCallerLine, on_air_number, currentStudio.getStudioIdx(), active_caller, input);
                intent.setAction("DIAL_ACCEPT");
                intent.putExtra("DIAL_ACCEPT_ONAIR", phonelightMessage);
            } else if (currentCallerLine.getLineType() == LineType.AC) {
                Intent audioCodecIntent = new Intent();
                // Audio codec line: dial on the pretalk channel
                audioCodecIntent.setAction("DIAL_ACCEPT");
                audioCodecIntent.putExtra("DIAL_ACCEPT_PRETALK", new PhonelightAudioCodecDialAccept(appWorkPlace, currentCallerLine, 0, input));
                sendBroadcast(audioCodecIntent);
                // Open Audioline also
                PhonelightMessage phonelightMessage = new PhonelightOccupyChannel_Audioline(appWorkPlace, currentCallerLine.getAbsoluteLineIdx(), currentCallerLine.getPretalkLine(), currentStudio.getStudioIdx(), occupationOwner, 1);
                intent.setAction("SET_AUDIO_LINE");
                intent.putExtra("AUDIO_LINE", phonelightMessage);
            } else {
                // Internal pretalk request
                PhonelightMessage phonelightMessage = new PhonelightDialAccept(appWorkPlace, currentCallerLine, currentCallerLine.getPretalkLine(), currentStudio.getStudioIdx(), occupationOwner, input);
                intent.setAction("DIAL_ACCEPT");
                intent.putExtra("DIAL_ACCEPT_PRETALK", phonelightMessage);
            }
            sendBroadcast(intent);
        } else if (status.lineState == LineStates.CONNECTED) {
            if (status.transferLineState == TransferLineStates.CALLING || status.transferLineState == TransferLineStates.INCOMING || status.transferLineState == TransferLineStates.CONNECTED || status.transferLineState == TransferLineStates.CALL_SETUP) {
                PhonelightMessage phonelightMessage = new PhonelightTransferChannel(appWorkPlace, currentCallerLine, currentCallerLine.getPretalkLine(), currentStudio.getStudioIdx(), PhonelightTransferChannel.TRANSFER_ATTENDED, "");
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
        // apply() writes asynchronously, so a read right after may still see the old value in
        // storage.
        SharedPreferences audio = this.getApplicationContext().getSharedPreferences("switch_audio", MODE_PRIVATE);
        SharedPreferences.Editor audio_editor = audio.edit();
        audio_editor.putBoolean("SWITCH_ENABLED", audioSwitchAvailable);
        audio_editor.apply();
    }

    @Override
    protected void onResume() {
        // loadSettings runs first and may restart the phoner service. A known studio is then
        // selected again with its cards rebuilt, and the cards and the current line are refreshed.
        super.onResume();
        loadSettings();
        forceUpdate = true;
        if (studioInfo != null) {
            selectStudio(studioInfo.getCurrentStudio(), true);
            updateLineCards(studioInfo.getCurrentStudio().getCallerLines());
            updateLineStatus();

        }
        currentActivityCheck();

        // A new ringtone is fetched only when the last line update saw no ringing line.
        if (ringtoneInstanceCheck.size() == 0)
            ringtone = RingtoneManager.getRingtone(this, uri);

        nav_menu_alarm_status();
    }

    @Override
    protected void onDestroy() {
        // Both services are stopped and the receiver is unregistered before the process is ended.
        super.onDestroy();
        stopService(new Intent(this, PhonerService.class));
        stopService(new Intent(this, GrandStreamPhoneService.class));
        forceUpdate = true;
        if (broadcastReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiver);
        }

        // killProcess ends the whole app process, including anything else running in it.
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Pairs with bindService in onStart; the flag prevents an unbind without a binding, which
        // the framework rejects.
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
        // With the flag false, closeDialPad and the unit-busy dismissal do nothing until onResume
        // checks the top activity again.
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

    /**
     * Asks the phoner service for another studio by its index.
     */
    public void requestStudioSelection(StudioSelectionEntry studioSelectionEntry) {
        Intent intent = new Intent();
        intent.setAction("API_REQUEST");
        intent.putExtra("StudioSelect", studioSelectionEntry.getStudioIdx());
        sendBroadcast(intent);
    }

    /**
     * Makes the given studio current. The current line and studio are cleared first, so the
     * handlers that check currentStudio do nothing while the new one is set up. The SQL connection
     * follows the studio's database setting, cards are rebuilt on request, and the first line is
     * made current. The title shows the studio label and workplace when there are several studios
     * or a label.
     */
    public void selectStudio(StudioConfig selectedStudioConfig, boolean reCreateLines) {
        String studioName = "";

        currentCallerLine = null;
        currentStudio = null;
        forceUpdate = true;

        // For a studio without configuration, or before any StudioInfo has arrived, only the title
        // is set.
        if (studioInfo != null && selectedStudioConfig.hasConfig()) {
            studioInfo.setCurrentStudio(selectedStudioConfig);
            if (selectedStudioConfig != null && selectedStudioConfig.hasDatabaseSupport()
                    && selectedStudioConfig.getDatabaseConfig() != null) {
                connectSqlServer(selectedStudioConfig.getDatabaseConfig());
            } else {
                try {
                    sqlService.disconnect();
                } catch (RejectedExecutionException e) {
                    Log.w("MainActivity", String.format("Failed to close previous database connection."));
                }
            }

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
                // currentCallerLine was cleared at the top, so this check is made with null.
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
            // Workplaces are numbered from 1 for display: workplace 0 in studio A shows "A -
            // Workplace 1".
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
     * Puts the current database index and the default studio index into the editor, which updateUI
     * applies only on a change. The change is read from the previous StudioInfo before it is
     * replaced; the first update counts as a change.
     */
    private boolean updateStudioInfo(StudioInfo newStudioInfo, SharedPreferences.Editor studioSelectionEditor) {
        if (newStudioInfo.getCurrentStudio() != null) {
            studioSelectionEditor.putInt("currentDatabase", newStudioInfo.getCurrentStudio().databaseIndex);
        }

        if (newStudioInfo.getDefaultStudio() != null) {
            studioSelectionEditor.putInt("defaultStudio", newStudioInfo.getDefaultStudio().getStudioIdx());
        }

        if (newStudioInfo.size() == 0) {
            Toast.makeText(this, "No Studio available. Please check the studio configuration,", Toast.LENGTH_SHORT).show();
        }

        boolean changeDecision = studioInfo == null || studioInfo.isChanged();
        studioInfo = newStudioInfo;
        return changeDecision;
    }

    /**
     * Always reports a change, so updateUI applies the editor.
     */
    private boolean updateSystemIndex(int systemIndex, SharedPreferences.Editor studioSelectionEditor) {
        studioSelectionEditor.putInt("systemIndex", systemIndex);
        return true;
    }

    @Override
    public void onStudioSelected(final StudioSelectionEntry studioSelectionEntry) {
        // Dismiss Studio Selection List in 300ms and send the selection request in 600ms.
        dismissStudioDialog(300);
        delayStudioSelection(studioSelectionEntry, 600);
    }

    // Dismiss Studio Selection List with Delay
    void dismissStudioDialog(int delay) {
        // The Handler uses the calling thread's looper, here the main thread, so the dialog is
        // dismissed there.
        Handler handler = new Handler();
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

    /**
     * Title size is 24 on the GXV3350/GXV3450, 26 on the GXV3370 and 28 elsewhere. The dialog is
     * kept in studioExpanddialog so the title's clear icon and onStudioSelected can dismiss it.
     * The list opens at the current studio index.
     */
    private void showStudioSelectionList() {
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
        expandableListView.setDivider(new ColorDrawable(Color.parseColor("#00ff0000")));
        // Setup Dialog View
        StudioListAdapter expandableListAdapter = new StudioListAdapter(this, studioSelectionInfo, this);
        expandableListView.setGroupIndicator(null);
        expandableListView.setAdapter(expandableListAdapter);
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
        return studioInfo.getCurrentStudio();
    }

    /**
     * Stops the service, sets the 30 second watchdog and starts the service again after the delay
     * on a Timer thread.
     */
    private void startPhonerService(int delay) {
        stopPhonerService();

        serviceWatchdog = new Timer();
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

    /**
     * The dialog gives the location before the port, while setNewValues takes the port before the
     * workplace, hence the reordering. The name is not used.
     */
    @Override
    public void sendDeviceDetails(String name, String ip_new, int location_new, int control_port) {
        setNewValues(ip_new, control_port, location_new);
    }

    void localLastCallsList() {
        LocalListDialog localListDialog = new LocalListDialog(localLastcalledList);
        localListDialog.show(getSupportFragmentManager(), "LocalCalls");

    }

    /**
     * Replaces any attached error dialog with a new one. isErrorDialogShown then keeps the audio
     * configuration dialog and the reserved-mode error from showing.
     */
    private void showErrorDialog(String title, String error, String subtext) {
        if (errorDialog != null && errorDialog.getFragmentManager() != null) {
            errorDialog.dismissAllowingStateLoss();
        }
        errorDialog = new ErrorResponseDialog(title, error, subtext);
        errorDialog.show(getSupportFragmentManager(), "ErrorResponseDialogFragment");
        isErrorDialogShown = true;
    }

    /**
     * The flag is cleared only when the dialog was attached or visible.
     */
    private void closeErrorDialog() {
        if (errorDialog.isAdded() || errorDialog.isVisible()) {
            errorDialog.dismiss();
            isErrorDialogShown = false;
        }
    }

    private void showConfigErrorDialog(final String errorMessage, final String subtext) {
        showErrorDialog(getResources().getString(R.string.dialogTitleConfigurationError), errorMessage, subtext);
    }

    /**
     * Sets the alarm from the connection state at call time and shows it in the drawer.
     */
    void setSqlAlarm() {
        // alarmIndicator_sql is also passed to AlarmListDialog from the drawer.
        if (!sqlService.isConnected()) {
            alarmIndicator_sql = "RED";
            hasSQLAlarm = true;
        } else {
            hasSQLAlarm = false;
            alarmIndicator_sql = "GREEN";
        }
        nav_menu_alarm_status();
    }

    private void handleDialPhoneNumber(String phoneNumber) {
        Log.d("MainActivity", String.format("handleDialPhoneNumber: dial phoneNumber %s", phoneNumber));
        // todo: we need to dial the phonenumber somehow
    }

}
