/*
 * Android settings screen with two tabs. The first holds basic settings: connection fields, a
 * workplace spinner, a high-contrast theme switch and a settings password. The second holds a
 * device list read through DBManager. Tapping a row copies it into the fields and enables edit,
 * delete and connect. Connect writes the fields to the default SharedPreferences and to the
 * "CurrentDevice" file, then finishes the activity. Edits and new devices go through
 * SettingsDeviceEditDialog, which calls back through the OnDeviceListener methods. The theme is
 * read from the "highBackground" file before super.onCreate, so theme state is shared between
 * onCreate, the switch and the password dialog.
 */
package de.beltatix.phonerset;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.SpannableString;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;

import de.beltatix.phonerset.DeviceConfiguration.DeviceListDialog;
import de.beltatix.phonerset.Platform.Info;
import de.beltatix.phonerset.SQLite.DBManager;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The activity handles clicks for the tab, edit, delete, new and close buttons in onClick; the
 * connect button has its own lambda set in onCreate. The two listener interfaces let the dialogs
 * push back list reloads, delete requests, connect enabling and new field values.
 */
public class SettingsActivity extends AppCompatActivity implements  View.OnClickListener, SettingsDeviceEditDialog.OnDeviceListener, DeviceListDialog.OnDeviceListDialogListener {
    public static final String TAG = "SETTINGS_ACTIVITY";

    /**
     * Set true by a list row tap and cleared by either tab button; after the new-device dialog
     * opens, it decides whether edit and delete stay enabled.
     */
    boolean isDeviceSelected = false;
    boolean onLoadDevice = false;
    private DBManager dbManager;
    SharedPreferences preferences;
    SharedPreferences.Editor sharedPrefEditor;
    boolean is_background_theme_on;
    SharedPreferences background_shared_preferences;
    SharedPreferences.Editor background_shared_preferences_editor;
    /**
     * Id of the last tapped row, kept as text. It starts at "0" so the delete path always has a
     * number to parse.
     */
    String selectedDeviceId = "0";

    EditText deviceName, ipAddress,  controlPort;
    Spinner locationAvailable;
    ListView listView;
    ViewGroup listViewLayout, devicesContainer;
    ViewGroup grpBasicSettings, grpDevicesSettings;
    LinearLayout layoutClose2;

    //Resource IDs of device drawables
    int downward_3350_dark, downward_3350_light,
        upward_3350_dark, upward_3350_light,
        downward_3370_dark, downward_3370_light,
        upward_3370_dark, upward_3370_light,
        downward_3380_dark, downward_3380_light,
        upward_3380_dark, upward_3380_light;

    //Color resources for buttons and button texts.
    int colorNewDevice,                 //Background color for new device
            colorDeleteDevice,          //Background color for delete device
            colorEditDevice,            //Background color for edit device
            default_text,               //Shared Button Text color
            conn_device_text,           // Text color - Connect to this device button
            colorConnectDevice,         //Background Color - Connect to this device button
            bgColorDisabledButton,      //Background button color - for all disabled buttons (Edit, Delete, Connect button when disabled)
            colorDisabledButtonText;    //Text color - for all disabled buttons (Edit, Delete, Connect button when disabled)

    Button btnBasicSettings,
            btnDeviceSettings,
            btnConnectDevice;

    ImageButton btnEditDevice, btnDeleteDevice, btnNewDevice, btnClose;
    Info platformInfo;

    /**
     * Values the edit dialog opens with. setDeviceDetails copies them from the last row or dialog
     * result; before that they hold "", " ", 0 and 0.
     */
    String current_device_name = "", current_device_ip = " ";
    int  current_workplace, current_control_port;
    /**
     * The two arrays pair by index, so "_id" fills R.id.id and "DeviceType" fills the
     * R.id.control_port view. Both must keep the same length and order.
     */
    String[] from = {"_id", "DeviceName", "DeviceIP", "Workplace", "DeviceType" };
    int[] to = new int[] { R.id.id, R.id.device_name, R.id.ip_address, R.id.work_place, R.id.control_port};


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // setTheme has to run before super.onCreate and setContentView so the inflated views use
        // the chosen theme. It also sets stateBackground, which findActiveElements reads for the
        // switch.
        appBackgroundTheme();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        // Must be assigned before findActiveElements, because passwordDisplayText, called at its
        // end, reads preferences.
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        sharedPrefEditor = preferences.edit();

        //Widget element declaration
        locationAvailable = findViewById(R.id.deviceLocation);
        deviceName = findViewById(R.id.deviceName);
        ipAddress = findViewById(R.id.deviceIp);
        controlPort = findViewById(R.id.deviceControlPort);


        // Assigns btnConnectDevice and passwordDisplayView among others, so it must run before the
        // connect listener below is attached.
        findActiveElements();

        dbManager = new DBManager(this);
        // The database has to be opened before deviceList queries it; an SQLException is only
        // printed and startup continues.
        try{dbManager.open();}
        catch(SQLException e) {e.printStackTrace();}

        deviceList();

        btnConnectDevice.setOnClickListener(v -> {
            // Empty or non-numeric port text saves nothing and keeps the screen open.
            int c_port;
            try {
                // Integer.parseInt accepts a leading sign, so text such as "-1" parses and is
                // saved; only empty or non-digit text is rejected.
                c_port = Integer.parseInt(controlPort.getText().toString());
            } catch (NumberFormatException e) {
                return;
            }
            String name = deviceName.getText().toString();
            sharedPrefEditor.putString(getString(R.string.device_name), name);
            // Also sets the static name on PhonerCommands, so code that reads that field sees the
            // new name without reading preferences.
            PhonerCommands.PHONERSET_CURRENT_DEVICE_NAME = name;

            String ipaddress = ipAddress.getText().toString();
            sharedPrefEditor.putString(getString(R.string.device_ip_address), ipaddress);

            sharedPrefEditor.putInt(getString(R.string.device_control_port), c_port);

            Spinner location_available = findViewById(R.id.deviceLocation);
            // This is the same spinner as locationAvailable; the position is 0-based, with the
            // first workplace at 0.
            int selectedPosition = location_available.getSelectedItemPosition();
            sharedPrefEditor.putInt(getString(R.string.device_location), selectedPosition);

            // apply writes to disk in the background, but later reads of the same preferences
            // object see the new values at once.
            sharedPrefEditor.apply(); //commit the changes to SharedPreferences
            // The workplace is stored 1-based here (spinner position 0 becomes wp 1), the same
            // form as selectedDeviceWp from the list, which check_current_device compares against.
            saveActiveDeviceDetails(name, ipaddress, selectedPosition + 1, c_port);
            // Finishes after 50 ms. The call to finish is made from the Timer thread, not the main
            // thread.
            closeActivity(50);
        });
        onLoadDevice = false;
        // Refills the fields and the spinner from saved preferences. This overwrites any text set
        // during findActiveElements or deviceList.
        updateDefaultPreferences();
        setTitle("MAGIC PhonerSet");
    }

    /*********************************************************************
     *                       APP BACKGROUND THEME
     ********************************************************************/
    String stateBackground = "";
    /**
     * Only the exact value "dark" selects AppTheme. The empty default, used when nothing is saved,
     * and "light" both select LightAppTheme.
     */
    void appBackgroundTheme() {
        background_shared_preferences = getSharedPreferences("highBackground", Context.MODE_PRIVATE);
        background_shared_preferences_editor =  background_shared_preferences.edit();
        stateBackground = background_shared_preferences.getString(getResources().getString(R.string.background_color_set), "");
        setTheme(stateBackground.equals("dark")? R.style.AppTheme : R.style.LightAppTheme);
    }

    /*********************************************************************
     *                     CURRENT DEVICE
     ********************************************************************/
    public void saveActiveDeviceDetails(String name, String ip, int wp, int port) {
        // The "CurrentDevice" file holds name, ip, wp and port, which check_current_device reads
        // back. loadDeviceListDialog reads "device_position" from the same file, but that key is
        // not written here.
        SharedPreferences sharedPreferences = getSharedPreferences("CurrentDevice", Context.MODE_PRIVATE); // 0 - for private mode
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("name", name);
        editor.putString("ip", ip);
        editor.putInt("wp", wp);
        editor.putInt("port", port);
        editor.apply();
    }
    boolean isCurrentDevice;
    /**
     * Recomputes isCurrentDevice from the saved current device; the only caller is the delete
     * dialog's Yes button.
     */
    public void check_current_device() {
        SharedPreferences sharedPreferences = getSharedPreferences("CurrentDevice", Context.MODE_PRIVATE); // 0 - for private mode
        String name = sharedPreferences.getString("name", "no_name");
        String ip = sharedPreferences.getString("ip", "no_ip");
        int port = 0, wp = 0;
        // getInt throws ClassCastException when the key holds a String, so the value is parsed
        // from text instead. For example, a stored "10300" becomes 10300; non-numeric text would
        // throw NumberFormatException.
        try{
            port = sharedPreferences.getInt("port", 0);
        }
        catch(ClassCastException e) {
            port = Integer.parseInt(sharedPreferences.getString("port", "0"));
        }
        try{
            wp = sharedPreferences.getInt("wp", 0);
        }
        catch(ClassCastException e) {
            wp = Integer.parseInt(sharedPreferences.getString("wp", "0"));
        }

        // True only when all four fields of the device last picked in the list equal the saved
        // current device. The defaults "no_name" and "no_ip" apply when nothing is saved, and they
        // do not equal the initial selectedDeviceName "" or selectedDeviceIp " ".
        isCurrentDevice = selectedDeviceName.equals(name) &&
                selectedDeviceIp.equals(ip) &&
                selectedDeviceWp == wp &&
                selectedDevicePort == port;
    }

    /**
     * Binds the views, resource IDs, initial button states and click listeners. It must run after
     * setContentView and after preferences and stateBackground are set.
     */
    public void findActiveElements() {
        listView = findViewById(R.id.list_view_settings);

        grpBasicSettings = findViewById(R.id.grpBasicSettings);
        grpDevicesSettings = findViewById(R.id.grpDevicesSettings);

        //Resource IDs of device drawables
        downward_3350_dark = R.drawable.device_downward_slope_3350_dark;
        downward_3350_light = R.drawable.device_downward_slope_3350_light;
        upward_3350_dark = R.drawable.device_upward_slope_3350_dark;
        upward_3350_light = R.drawable.device_upward_slope_3350_light;
        downward_3370_dark = R.drawable.device_downward_slope_3370_dark;
        downward_3370_light = R.drawable.device_downward_slope_3370_light;
        upward_3370_dark = R.drawable.device_upward_slope_3370_dark;
        upward_3370_light = R.drawable.device_upward_slope_3370_light;
        downward_3380_dark = R.drawable.device_downward_slope_3380_dark;
        downward_3380_light = R.drawable.device_downward_slope_3380_light;
        upward_3380_dark = R.drawable.device_upward_slope_3380_dark;
        upward_3380_light = R.drawable.device_upward_slope_3380_light;

         /*********************************************************************
         *             SWITCH FOR HIGH CONTRAST APP THEME
         ********************************************************************/
        backgroundThemeSwitchButton = findViewById(R.id.btnSwitchHighContrast);
        // The switch shows the light theme as on: it is checked for any state other than "dark",
        // including the empty default.
        if(stateBackground.equals("dark")) backgroundThemeSwitchButton.setChecked(false);
        else backgroundThemeSwitchButton.setChecked(true);
        // Remembers the theme at open; the switch listener compares against it to decide whether
        // to offer a restart.
        is_background_theme_on = backgroundThemeSwitchButton.isChecked();
        // The listener is attached after setChecked, so setting the initial state neither writes
        // preferences nor opens the restart dialog.
        backgroundThemeSwitchListener(backgroundThemeSwitchButton);


        /* hide devices editor group layout*/
        if(devicesContainer != null) devicesContainer.setVisibility(View.GONE);

        //Color resources for buttons and button texts.
        colorNewDevice = R.color.PadColor;                  //Background color for new device
        // These fields hold color resource IDs, not color values; they are resolved later through
        // getColorStateList or ContextCompat.getColor.
        colorDeleteDevice = R.color.PadColor;               //Background color for delete device
        colorEditDevice =  R.color.PadColor;                //Background color for edit device
        default_text = R.color.DefaultButtonText;           //Shared Button Text color
        conn_device_text = R.color.DefaultButtonText;       // Text color - Connect to this device button
        colorConnectDevice = R.color.listview_choices_selected;   //Background Color - Connect to this device button
        bgColorDisabledButton = R.color.DisableColor;       //Background button color - for all disabled buttons (Edit, Delete, Connect button when disabled)
        colorDisabledButtonText = R.color.DisabledButtonText;//Text color - for all disabled buttons (Edit, Delete, Connect button when disabled)


        btnBasicSettings = findViewById(R.id.btnBasicSettings);
        btnBasicSettingsIndicator = findViewById(R.id.indicatorBtnBasicSettings);
        // The basic tab starts active: its indicator is shown and its button disabled, so tapping
        // it again does nothing.
        btnBasicSettingsIndicator.setVisibility(View.VISIBLE);
        btnBasicSettings.setEnabled(false);

        btnDeviceSettings = findViewById(R.id.btnDeviceSettings);
        btnDevicesSettingsIndicator = findViewById(R.id.indicatorBtnDeviceSettings);
        btnDevicesSettingsIndicator.setVisibility(View.GONE);

        btnEditDevice = findViewById(R.id.btnEditDevice);
        btnDeleteDevice = findViewById(R.id.btnDeleteDevice);
        btnNewDevice = findViewById(R.id.btnNewDevice);
        btnConnectDevice = findViewById(R.id.btnConnect);
        btnClose = findViewById(R.id.btnClose);


        // Start state: connect disabled and grey, edit disabled and grey, delete and new enabled
        // with the pad color, and all three device buttons visible.
        updateConnectionBtnStatus(bgColorDisabledButton, colorDisabledButtonText, false);
        updateButtonColors(bgColorDisabledButton, colorDeleteDevice, colorNewDevice);
        updateDeviceEditButtonStatus(false,true,true, true);

        btnBasicSettings.setOnClickListener(this);
        btnDeviceSettings.setOnClickListener(this);
        btnEditDevice.setOnClickListener(this);
        btnDeleteDevice.setOnClickListener(this);
        btnNewDevice.setOnClickListener(this);
        btnClose.setOnClickListener(this);
        passwordDisplayView = findViewById(R.id.passwordDisplayText);
        // With ADJUST_PAN the window pans to keep the focused field visible instead of resizing
        // when the keyboard opens.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        platformInfo = Info.getInstance();
        // Relies on passwordDisplayView, assigned just above, and on preferences from onCreate.
        passwordDisplayText();
    }

    /*********************************************************************
     *                       DEVICES DELETE ALERTDIALOG
     ********************************************************************/
    private void deleteCheckMessage() {
        // Each call builds a fresh dialog through deleteCheckDialog, so no dialog instance is kept
        // between calls.
        deleteCheckDialog().show();
    }
    private void closedeleteDialog(){
        deleteCheckDialog().dismiss();
    }

    Timer timer;
    TimerTask timerTask;
    /**
     * A new Timer is created on each call. The TimerTask calls finish once, delay milliseconds
     * later, on the Timer's own thread.
     */
    private void closeActivity(int delay) {
        timer = new Timer();
        timerTask = new TimerTask() {
            @Override
            public void run() {
                SettingsActivity.this.finish();
            }
        };
        timer.schedule(timerTask, delay);
    }

    /**
     * Defaults when a key is missing: default_device for the name, default_ip_address for the IP,
     * 10300 for the port and spinner position 0.
     */
    private void updateDefaultPreferences() {
        preferences = PreferenceManager.getDefaultSharedPreferences(this);

        String defaultAddress = preferences.getString(getString(R.string.device_ip_address), getString(R.string.default_ip_address));
        EditText textAddress = findViewById(R.id.deviceIp);
        textAddress.setText(defaultAddress);

        String defaultName = preferences.getString(getString(R.string.device_name), getString(R.string.default_device));
        EditText textName = findViewById(R.id.deviceName);
        textName.setText(defaultName);

        int defaultControlPort = preferences.getInt(getString(R.string.device_control_port), 10300);
        EditText controlPort = findViewById(R.id.deviceControlPort);
        controlPort.setText(String.valueOf(defaultControlPort));

        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, getResources().getStringArray(R.array.device_types));
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);


        ArrayAdapter<String> workplaces = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, getResources().getStringArray(R.array.workplace_selection));
        workplaces.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        Spinner deviceLocation = findViewById(R.id.deviceLocation);
        // The adapter must be attached before setSelection below, or the spinner has no items to
        // select.
        deviceLocation.setAdapter(workplaces);

        int item = preferences.getInt(getString(R.string.device_location), 0);
        // Restores the 0-based position the connect button saved under device_location.
        deviceLocation.setSelection(item);
    }


    /*********************************************************************
     *                       RESTART THEME DIALOG
     ********************************************************************/
    AlertDialog restart_check_dialog() {

        // A non-cancelable restart prompt shown when the theme switch ends up different from its
        // state at open.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View view = getLayoutInflater().inflate(R.layout.restart_check_dialog, null);

        TextView title = new TextView(this);
        // You Can Customise your Title here
        title.setText("RESTART APP");
        title.setTypeface(null, Typeface.BOLD);
        title.setPadding(30, 20, 10, 20);
        title.setBackgroundColor(Color.DKGRAY);
        title.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        title.setTextColor(Color.WHITE);
        title.setTextSize((platformInfo.is("GXV3350", "GXV3450") ? 18 : 24));

        builder.setCustomTitle(title);

        // Not cancelable, so the dialog can only be left through Yes or No, and No is what
        // restores the switch.
        builder.setCancelable(false);
        builder.setView(view)

                .setNeutralButton("No", (dialogInterface, i) -> {backgroundThemeSwitchButton.setChecked(is_background_theme_on); closeRestartDialog();})
                .setPositiveButton("Yes", (dialogInterface, i) -> restartActivity());

        return builder.create();
    }

    void restartActivity() {
        // Starts MainActivity on top of this one; this activity is not finished here.
        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
    }

    void closeRestartDialog() {
        restart_check_dialog().dismiss();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onResume() {
        super.onResume();
    }
    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    //Add default device to list
    public void addDefaultDevice() {
        String name = getString(R.string.default_device);
        String ip_addr = getString(R.string.default_ip_address);
        // Workplace is 1-based (1 is the first spinner entry) and port 10300 matches the
        // new-device dialog defaults.
        int location =  1;
        int c_port = 10300;
        dbManager.insertDevice(name, ip_addr, location, c_port);
    }

    public void deviceList() {
        // Every call builds a new adapter from a fresh database query, so the list always reflects
        // the current rows.
        listView.setAdapter(init_settings_list_adapter());
        //Add default device only once if there is 0 item in the list
        if(init_settings_list_adapter().getCount() == 0) addDefaultDevice();
        listView.setOnItemClickListener((parent, view, position, viewId) -> {
            isDeviceSelected = true;
            currently_selected_device_item = position;
            // Rows are HashMaps from the adapter; the location and port values are text and go
            // through Integer.parseInt, which throws NumberFormatException on non-numeric text.
            HashMap<String, String> row = (HashMap<String, String>) parent.getAdapter().getItem(position);

            selectedDeviceId = row.get("device_id");
            selectedDeviceName = row.get("device_name");
            selectedDeviceIp = row.get("device_ip_address");
            // The workplace stays 1-based, as stored in the database; setDeviceDetails subtracts 1
            // for the spinner.
            selectedDeviceWp = Integer.parseInt(row.get("device_location"));
            selectedDevicePort = Integer.parseInt(row.get("device_control_port"));
            setDeviceDetails(selectedDeviceName, selectedDeviceIp,  selectedDeviceWp,  selectedDevicePort);
        });
    }

    /**
     * Values of the last tapped row, changed only by the item listener. The delete path leaves
     * them in place after removing the row.
     */
    String  selectedDeviceName = "";
    String  selectedDeviceIp = " ";
    int selectedDevicePort = 0;
    int selectedDeviceWp = 0;
    /**
     * Called by the row tap and by sendDeviceDetails. It fills the fields, enables connect, edit
     * and delete, and records current_* for the edit dialog. The id comes from selectedDeviceId,
     * not from a parameter, so a dialog result keeps the last tapped row's id.
     */
    public void setDeviceDetails(String name, String ipAddress, int workplace, int port) {
        onLoadDevice = true;
        existing_device_undo_changes = true;
        deviceName.setText(name);
        this.ipAddress.setText(ipAddress);
        this.controlPort.setText(String.valueOf(port));
        updateConnectionBtnStatus(colorConnectDevice, conn_device_text, true);
        updateButtonColors(colorEditDevice, colorDeleteDevice ,colorNewDevice);
        updateDeviceEditButtonStatus(true,true, true, true);
        // Example: workplace 3 selects spinner position 2; workplace 0 would pass -1.
        this.locationAvailable.setSelection(workplace - 1);

        current_device_name = name;
        current_device_ip = ipAddress;
        current_workplace = workplace;
        current_control_port = port;
        current_device_id = selectedDeviceId;
    }

    View btnBasicSettingsIndicator, btnDevicesSettingsIndicator;
    int password_locked = R.drawable.ic_round_lock_24, password_unlocked = R.drawable.ic_round_lock_open_24;
    boolean existing_device_undo_changes = false;
    String current_device_id = " ";
    int  currently_selected_device_item;
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Switching to the basic tab refreshes the password text, swaps the groups and
            // disables this tab's own button while enabling the other.
            case R.id.btnBasicSettings:
                passwordDisplayText();

                grpDevicesSettings.setVisibility(View.GONE);
                grpBasicSettings.setVisibility(View.VISIBLE);
                btnBasicSettings.setTextColor(ContextCompat.getColor(getApplicationContext(), default_text));
                btnBasicSettings.setEnabled(false);
                btnBasicSettingsIndicator.setVisibility(View.VISIBLE);
                btnDeviceSettings.setTextColor(ContextCompat.getColor(getApplicationContext(), colorDisabledButtonText));
                btnDeviceSettings.setEnabled(true);
                btnDevicesSettingsIndicator.setVisibility(View.GONE);
                isDeviceSelected = false;
                break;
            // Switching to the device tab reloads the list and clears the selection, so edit,
            // delete and connect stay disabled until a row is tapped; new stays enabled.
            case R.id.btnDeviceSettings:
                deviceList();
                grpBasicSettings.setVisibility(View.GONE);
                grpDevicesSettings.setVisibility(View.VISIBLE);
                updateButtonColors(bgColorDisabledButton,bgColorDisabledButton,colorNewDevice);
                updateDeviceEditButtonStatus(false,false, true, true);
                updateConnectionBtnStatus(bgColorDisabledButton, colorDisabledButtonText ,false);
                btnBasicSettings.setTextColor(ContextCompat.getColor(getApplicationContext(), colorDisabledButtonText));
                btnBasicSettings.setEnabled(true);
                btnBasicSettingsIndicator.setVisibility(View.GONE);
                btnDeviceSettings.setTextColor(ContextCompat.getColor(getApplicationContext(), default_text));
                btnDeviceSettings.setEnabled(false);
                btnDevicesSettingsIndicator.setVisibility(View.VISIBLE);
                isDeviceSelected = false;
                break;
            case  R.id.btnClose:
                closeCurrentDevice();
                break;
            case  R.id.btnEditDevice:
                // Opens with the values from the last setDeviceDetails; the final true marks an
                // edit of an existing row.
                showDeviceEditDialog("EDIT_DEVICE", "EDIT DEVICE DETAILS",
                        current_device_name, current_device_ip,
                        current_workplace, current_control_port, selectedDeviceId, true);
                break;
            case R.id.btnNewDevice:
                // A blank device: empty name, IP and id, workplace 1, port 10300, and false to
                // mark it as new.
                showDeviceEditDialog("NEW_DEVICE", "NEW DEVICE DETAILS",
                        "", "", 1, 10300, "", false);
                // show only queues the dialog, so these button states apply right away, depending
                // on whether a row is still selected.
                if(isDeviceSelected) {
                    updateButtonColors(colorEditDevice,colorDeleteDevice,colorNewDevice);
                    updateDeviceEditButtonStatus(true,true, true, true);
                } else {
                    updateButtonColors(bgColorDisabledButton,bgColorDisabledButton,colorNewDevice);
                    updateDeviceEditButtonStatus(false,false, true, true);
                }
                break;
            case R.id.btnDeleteDevice:
                deleteCheckMessage();
                break;
        }
    }

    public void closeCurrentDevice() {
        // isCurrentDevice becomes true only after a delete whose row matched the saved current
        // device. In that case the device list dialog opens instead of finishing.
        if(isCurrentDevice) loadDeviceListDialog();
        else finish();
    }

    void loadDeviceListDialog()
    {
        SharedPreferences sharedPreferences = getSharedPreferences("CurrentDevice", Context.MODE_PRIVATE); // 0 - for private mode
        // Reads the saved position, defaulting to 0, and hands it with true to the
        // DeviceListDialog constructor.
        int current_position = sharedPreferences.getInt("device_position", 0);
        DeviceListDialog deviceListDialog = new DeviceListDialog(true, current_position);
        deviceListDialog.show(getSupportFragmentManager(), "DEVICE DIALOG");
    }

    /**
     * bgColor and textColor are resource IDs; the connect flag enables or disables the button.
     */
    public void updateConnectionBtnStatus(int bgColor, int textColor, boolean connect) {
        btnConnectDevice.setEnabled(connect);
        btnConnectDevice.setBackgroundTintList(getColorStateList(bgColor));
        btnConnectDevice.setTextColor(ContextCompat.getColor(getApplicationContext(), textColor));
    }
    /**
     * The flags enable edit, delete and new; every call in this file passes true for visibility.
     * Edit and delete also swap between their enabled and disabled icons.
     */
    public void updateDeviceEditButtonStatus(boolean edit, boolean delete, boolean newCont, boolean visibility) {

        if (visibility) {
            btnEditDevice.setVisibility(View.VISIBLE);
            btnDeleteDevice.setVisibility(View.VISIBLE);
            btnNewDevice.setVisibility(View.VISIBLE);
        } else {
            btnEditDevice.setVisibility(View.GONE);
            btnDeleteDevice.setVisibility(View.GONE);
            btnNewDevice.setVisibility(View.GONE);
        }

        btnEditDevice.setEnabled(edit);
        if (edit) btnEditDevice.setImageDrawable((getDrawable(R.drawable.ic_baseline_edit_3370)));
        else btnEditDevice.setImageDrawable((getDrawable(R.drawable.ic_baseline_edit_disabled)));

        btnDeleteDevice.setEnabled(delete);
        if (delete) btnDeleteDevice.setImageDrawable((getDrawable(R.drawable.ic_baseline_delete_3370)));
        else btnDeleteDevice.setImageDrawable((getDrawable(R.drawable.ic_baseline_delete_3370_disabled)));

        // The new button only changes its enabled state; its icon stays the same.
        btnNewDevice.setEnabled(newCont);
    }

    private void updateButtonColors(int edit, int delete, int newColor) {
        btnEditDevice.setBackgroundTintList(getColorStateList(edit));
        btnDeleteDevice.setBackgroundTintList(getColorStateList(delete));
        btnNewDevice.setBackgroundTintList(getColorStateList(newColor));
    }


    /*********************************************************************
     *                        DELETE DIALOG
     ********************************************************************/
    //Delete check dialog
    AlertDialog deleteCheckDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Reuses the autosave_dialog layout and puts the delete message into its restartText view.
        View view = getLayoutInflater().inflate(R.layout.autosave_dialog,null);
        TextView textView = view.findViewById(R.id.restartText);
        textView.setText(getString(R.string.DeviceDeleteMsg));

        builder.setView(view)
                .setNeutralButton("No", ((dialogInterface, i) -> {}))
                .setPositiveButton("Yes", ((dialogInterface, i) -> {
                // An empty selectedDeviceId is passed as id 0, and so is the initial "0" when no row was
                // ever picked.
                dbManager.deleteDevice(Long.parseLong((selectedDeviceId.isEmpty()) ? "0" : selectedDeviceId));
                deviceList();
                updateButtonColors(bgColorDisabledButton,bgColorDisabledButton,colorNewDevice);
                updateDeviceEditButtonStatus(false,false, true, true);
                updateConnectionBtnStatus(bgColorDisabledButton, colorDisabledButtonText ,false);
                // Runs after the list reload, while selectedDevice* still hold the deleted device's
                // values, so it tells whether the current device was removed.
                check_current_device();
            }));

        return builder.create();
    }

    TextView passwordDisplayView;
    public void passwordDisplayText(){
        // The password is read from the default preferences under settingsPassword; an empty
        // string means none is set.
        String password_display = preferences.getString(getString(R.string.settingsPassword), "");
        String string = getString(R.string.no_password);
        if(password_display.equals("")){
            SpannableString spanString = new SpannableString(string);
            passwordDisplayView.setText(spanString);
            passwordDisplayView.setTextColor(getColor(R.color.textColorDimmed));
        }else {
            // Shows five asterisks whatever the real length, so the display reveals only whether a
            // password exists.
            passwordDisplayView.setText("*****");
            passwordDisplayView.setTextColor(getColor(R.color.textColorPrimary));
        }
    }

    public void openPasswordDialog(View view) {
        admin_password_dialog().show();
    }

    /**
     * Builds the password dialog, prefilled with the stored password. Save stores the new text and
     * refreshes the display line; Cancel changes nothing.
     */
    AlertDialog admin_password_dialog() {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View view = getLayoutInflater().inflate(R.layout.settings_password_dialog,null);
        EditText settingsPasswordInput = view.findViewById(R.id.settingsPasswordInput);
        String set_password = preferences.getString(getString(R.string.settingsPassword), "");
        // The underline drawable is the opposite of the theme: a dark theme gets the light
        // underline, and any other state gets the dark one.
        if(stateBackground.equals("dark")) settingsPasswordInput.setBackground(ContextCompat.getDrawable(this, R.drawable.colored_underline_light));
        else settingsPasswordInput.setBackground(ContextCompat.getDrawable(this, R.drawable.colored_underline_dark));
        settingsPasswordInput.setText(set_password);
        TextView title = new TextView(this);

        title.setTypeface(null, Typeface.BOLD);
        title.setBackgroundColor(Color.DKGRAY);
        title.setPadding(30, 20, 10, 20);
        title.setGravity(Gravity.LEFT);
        title.setTextColor(Color.WHITE);
        title.setTextSize((platformInfo.is("GXV3350", "GXV3450") ? 18 : 24));

        builder.setView(view)
                .setNeutralButton(" Cancel ", (dialogInterface, i) -> {
                })
                .setPositiveButton(" Save ", (dialogInterface, i) -> {
                    // Stores the text exactly as typed. Saving an empty field clears the password,
                    // and passwordDisplayText then shows no_password.
                    sharedPrefEditor.putString(getString(R.string.settingsPassword), settingsPasswordInput.getText().toString());
                    sharedPrefEditor.apply();
                    passwordDisplayText();
                });
        String dialog_title;
        // The title is chosen after the field is prefilled, so it reflects the stored password: an
        // empty one gives NEW PASSWORD.
        if(settingsPasswordInput.getText().toString().equals("")) dialog_title = "NEW PASSWORD";
        else dialog_title = "CHANGE PASSWORD";

        title.setText(dialog_title);
        builder.setCancelable(false);
        builder.setCustomTitle(title);
        return builder.create();
    }

    /**
     * The view argument is not used; the listener is always attached to
     * backgroundThemeSwitchButton.
     */
    public void backgroundThemeSwitchListener(View view) {
        this.backgroundThemeSwitchButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // isChecked is true if the switch is in the On position
                if(isChecked) background_shared_preferences_editor.putString(getResources().getString(R.string.background_color_set), "light");
                else background_shared_preferences_editor.putString(getResources().getString(R.string.background_color_set), "dark");
                background_shared_preferences_editor.apply(); //commit the changes to SharedPreferences
                // The restart prompt opens only when the switch differs from its state at open;
                // switching back to the original saves the value but shows no dialog.
                if(is_background_theme_on != backgroundThemeSwitchButton.isChecked()) restart_check_dialog().show();
            }
        });
    }

    Switch backgroundThemeSwitchButton;
    public void showDeviceEditDialog(String type, String title, String d_name, String d_ip_addr, int d_wp, int d_port, String id, boolean edit) {
        // The dialog is a fragment; its results return through the OnDeviceListener methods below.
        SettingsDeviceEditDialog settingsDeviceEditDialog = new SettingsDeviceEditDialog(type, title,d_name ,d_ip_addr ,d_wp ,d_port, id, edit);
        settingsDeviceEditDialog.show(getSupportFragmentManager(),"Device Edit");
    }

    @Override
    public void sendDeviceListUpdateCall() {
        listView.setAdapter(init_settings_list_adapter());
        // Re-clicks the previously selected position, so the item listener reloads selectedDevice* and
        // the edit fields from the updated row.
        listView.performItemClick(listView.getChildAt(currently_selected_device_item), currently_selected_device_item, listView.getAdapter().getItemId(currently_selected_device_item));
        listView.invalidateViews();
    }

    @Override
    public void sendDeviceDeleteCall() {
        // Opens the same confirmation as the delete button, which deletes the row in
        // selectedDeviceId.
        deleteCheckMessage();
    }

    @Override
    public void sendConnectionButtonStatus() {
        // Re-enables connect with its active colors once the dialog reports a usable device.
        updateConnectionBtnStatus(colorConnectDevice, conn_device_text , true);
    }

    @Override
    public void sendDeviceDetails(String name, String ip, int location, int controlPort) {
        // Turns location into the 1-based workplace that setDeviceDetails expects. For example,
        // location 2 becomes workplace 3, which becomes spinner position 2 again.
        setDeviceDetails(name, ip, location + 1, controlPort);
    }

    /**
     * Builds a new adapter on each call from dbManager.arraylist_fetch_device, using the row
     * layout and the from and to arrays above. Every list reload in this activity goes through
     * here.
     */
    SettingsListAdapter init_settings_list_adapter() {
        SettingsListAdapter arrListAdapter = new SettingsListAdapter(
                this,
                dbManager.arraylist_fetch_device("",0),
                R.layout.activity_view_device,
                from, to);
        arrListAdapter.notifyDataSetChanged();
        return arrListAdapter;
    }
}
