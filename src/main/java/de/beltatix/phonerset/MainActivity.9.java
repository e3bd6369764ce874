package de.beltatix.phonerset;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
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
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.preference.PreferenceManager;

import com.google.android.material.navigation.NavigationView;

import de.beltatix.phonerset.AlertDialogs.AlarmListDialog;
import de.beltatix.phonerset.AlertDialogs.DropAllDialog;
import de.beltatix.phonerset.AlertDialogs.PasswordDialog;
import de.beltatix.phonerset.CallerLine.CallerLine;
import de.beltatix.phonerset.Defines.LineStates;
import de.beltatix.phonerset.DeviceConfiguration.DeviceListDialog;
import de.beltatix.phonerset.LineCard.LineCard;
import de.beltatix.phonerset.PhonelightMessages.PhonelightDTMF;
import de.beltatix.phonerset.PhonelightMessages.PhonelightDisconnectCallerLines;
import de.beltatix.phonerset.PhonelightMessages.PhonelightLineStatus;
import de.beltatix.phonerset.PhonelightMessages.PhonelightLockAllLines;
import de.beltatix.phonerset.PhonelightMessages.PhonelightLockLine;
import de.beltatix.phonerset.PhonelightMessages.PhonelightMessage;
import de.beltatix.phonerset.Platform.Info;
import de.beltatix.phonerset.SQLServer.LastCallListDialog;
import de.beltatix.phonerset.SQLServer.PhoneBookActivity;
import de.beltatix.phonerset.SQLite.DBManager;
import de.beltatix.phonerset.service.SqlConnectionListener;
import de.beltatix.phonerset.service.SqlService;
import de.beltatix.phonerset.studio.StudioConfig;
import de.beltatix.phonerset.studio.StudioInfo;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Objects;

public class MainActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener,
        LineCard.OnLineCardInteractionListener,
        DialpadDialog.OnInputListener,
        KeyEvent.Callback,
        StudioListAdapter.StudiotagCallback,
        DeviceListDialog.OnDeviceListDialogListener,
        PopupMenu.OnMenuItemClickListener,
        SqlConnectionListener {

    DrawerLayout drawerLayout;
    private int occupationOwner;
    CallerLine currentCallerLine;
    StudioConfig currentStudio;
    ImageView btnDtmfIndicator, btnDelete, btnRedial;
    EditText dialPadnumber;
    private StudioInfo studioInfo;
    PopupMenu functionPopupMenu;
    ViewGroup mainLayout;
    ViewGroup lineCardContainer, hybridButtonContainer, dialPadContainer;
    NavigationView navigationView;
    boolean isDTMFOn, isTransferButtonActive;
    private final ArrayList<Integer> holdAudioLines;
    Info platformInfo;
    int TCP_CONNECTED;
    String alarmIndicator_app, alarmIndicator_system, alarmIndicator_sql;
    String state_background;
    ProgressBar progressBar;
    AlertDialog studioExpanddialog;
    private int appWorkPlace;
    String phoneNumber;  // Telefonnummer die bei Wahlvorgang genutzt wird
    private SqlService sqlService;
    private ActivityResultLauncher<Intent> phoneBookLauncher;

    /**
     * Enables the main layout's children only when the state equals TCP_CONNECTED. When
     * disconnected, the containers become INVISIBLE rather than GONE, so they keep their space,
     * and the reconnect dialog is shown.
     */
    public void notificationElements(int state) { // layout with disable view if no connection

        progressBar = findViewById(R.id.progressBar);
        for (int i = 0; i < mainLayout.getChildCount(); i++) { // disable control elements on ui if no TCP connection is present
            View slinesCard = mainLayout.getChildAt(i);
            slinesCard.setEnabled(state == TCP_CONNECTED);
        }
        int color = ContextCompat.getColor(this, state == TCP_CONNECTED ? R.color.AppConnected : R.color.AppDisconnected);
        progressBar.setProgressTintList(ColorStateList.valueOf(color));          // change color of progressbar
        progressBar.setProgress(100);
        hybridButtonContainer.setVisibility(state == TCP_CONNECTED ? View.VISIBLE : View.INVISIBLE);
        // Only these models have a separate dial pad container to hide; other models leave it
        // untouched.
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
     * The popup is built once, so which items are visible is decided by currentStudio at that
     * moment only. Later calls return at once while the menu exists.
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
        // updateUIElements runs only right after the first build, so the new menu picks up the
        // current UI state before it is first shown.
        if (functionPopupMenu == null) { //if popup not created create it now
            createPopup(view);
            updateUIElements();
        }
        functionPopupMenu.show();
    } // end showPopup


    /**
     * Any model not matched by the first two checks falls through to the GXV3380 styles. Any
     * background value other than "dark" selects the light variant.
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
     * Needs functionPopupMenu to be built already. color_status goes through Color.parseColor,
     * which throws IllegalArgumentException for an unknown colour string. The span covers the
     * whole title.
     */
    public void status_phonebook(String color_status, boolean enable) {
        Log.d("MainActivity", String.format("status_phonebook: show phonebook item: %s", enable));
        MenuItem inactive_phonebook = functionPopupMenu.getMenu().findItem(R.id.popup_phoneBook).setEnabled(enable);
        String title = inactive_phonebook.getTitle().toString();
        SpannableString s = new SpannableString(title);
        s.setSpan(new ForegroundColorSpan(Color.parseColor(color_status)), 0, s.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        inactive_phonebook.setTitle(s);
    }


    @Override
    public boolean onMenuItemClick(MenuItem menuItem) {
        int id = menuItem.getItemId();

        if (id == R.id.popup_item_lockall) {
            // Despite its name, this flag becomes true as soon as any line is unlocked. If at
            // least one line is open, all are locked; only when every line is already locked are
            // they all unlocked.
            boolean allLinesLocked = false;
            for (PhonelightLineStatus status : currentStudio.callerLines.getAllStatuses()) {
                allLinesLocked = allLinesLocked || !status.lineLocked;
            }
            lockAllCallerLines(allLinesLocked);
        } else if (id == R.id.popup_item_dropall) {
            // Each status is checked against the current caller line's pretalk and hold audio. The
            // drop-all dialog opens only if at least one line qualifies.
            boolean some_droppable_lines = false;
            for (PhonelightLineStatus status : currentStudio.callerLines.getAllStatuses()) {
                final int hold_cfg = currentCallerLine.getHoldLine();

                some_droppable_lines = some_droppable_lines
                        || LineStates.OUTGOING.contains(status.lineState)
                        || LineStates.INCOMING.contains(status.lineState)
                        || ((status.lineState == 4) && ((status.getAudio() == currentCallerLine.getPretalkLine()) || (status.getAudio() == hold_cfg)));

            }
            if (some_droppable_lines) {
                DropAllDialog dropAllDialog = new DropAllDialog();
                dropAllDialog.show(getSupportFragmentManager(), "DROPALL DIALOG");
            }
        } else if (id == R.id.popup_phoneBook) {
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
        String provided_password = sharedPreferences.getString(getString(R.string.settingsPassword), "");

        if (id == studio) {
            showStudioSelectionList();
        } else if (id == settings) { // open settings, asking for the password if one is set
            // An empty stored password opens settings directly; any other value goes through the
            // password dialog first.
            if (Objects.requireNonNull(provided_password).length() == 0) {    // without PIN is getString = 0 length
                startActivity(new Intent(this, SettingsActivity.class));
            } else {
                PasswordDialog passwordDialog = new PasswordDialog();
                passwordDialog.show(getSupportFragmentManager(), "Password Dialog");
            }
        } else if (id == R.id.device_list) { // load Devices list dialog from Navigation menu
            load_device_list_dialog();
        } else if (id == R.id.alarm_settings) {
            AlarmListDialog alarmListDialog = new AlarmListDialog(alarmIndicator_app, alarmIndicator_system, alarmIndicator_sql, currentStudio.hasDatabaseSupport());
            alarmListDialog.show(getSupportFragmentManager(), "ALARM_LIST DIALOG");
        }
        // The drawer closes after every selection, including unmatched ids.
        drawerLayout.closeDrawer(GravityCompat.START); // close drawer after an item was selected
        return true;
    }

    private void lastCallsList() {
        LastCallListDialog lastCallListDialog = new LastCallListDialog(sqlService);
        lastCallListDialog.show(getSupportFragmentManager(), "LastCall Lists");
    }

    /**
     * The action and the extra key use the same string; receivers read the message under that key.
     */
    public void disconnCallerLines() {                 // disconnect all droppable caller lines
        Intent intent = new Intent();
        PhonelightMessage phonelightMessage = new PhonelightDisconnectCallerLines(appWorkPlace, occupationOwner, lineMask_droplines());
        intent.setAction("DISCONNECT_CALLER_LINES");
        intent.putExtra("DISCONNECT_CALLER_LINES", phonelightMessage);
        sendBroadcast(intent);
    }

    private int lineMask_droplines() {
        int lineMask = 0x00;

        for (CallerLine callerLine : currentStudio.callerLines.getAll()) {
            PhonelightLineStatus status = callerLine.getLineStatus();
            if ((status.lineState == 4 && status.getAudio() == callerLine.getPretalkLine() && (status.lineOwner == 0 || status.lineOwner == occupationOwner)) ||
                    (status.getAudio() == callerLine.getHoldLine() && (status.lineOwner == 0 || status.lineOwner == occupationOwner)) ||
                    LineStates.INCOMING.contains(status.lineState) ||
                    LineStates.OUTGOING.contains(status.lineState)) {
                lineMask = lineMask | (1 << status.getCallerLineIdx());
            }
        }
        return lineMask;
    }

    public void disconnectLine(boolean hookdrop) {
        Intent intent = new Intent();
        PhonelightMessage phonelightMessage = new PhonelightDisconnectCallerLines(appWorkPlace, occupationOwner, lineMask_disconnect(hookdrop));
        intent.setAction("DISCONNECT_CALLER_LINES");
        intent.putExtra("DISCONNECT_CALLER_LINES", phonelightMessage);
        sendBroadcast(intent);
        // The voice call switch happens after the disconnect broadcast has been sent.
        if (hookdrop) {
            switchVoiceCall(2);
        }
    }

    /**
     * Only the current caller line can set a bit, and only while its state is above 0. With
     * hookdrop, lines on hold audio (configured or in holdAudioLines) are left out, so a hook drop
     * keeps held calls.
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

    public void lockLine(final CallerLine callerLine, boolean locked) {
        // Nothing is sent when the line already has the requested lock state.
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
     * Toggles the line's current lock state.
     */
    public void lockLine(final CallerLine currentLine) {
        lockLine(currentLine, !currentLine.getLineStatus().lineLocked);
    }

    public void lockAllCallerLines(boolean locked) {
        Intent intent = new Intent();
        // The mask covers the hybrid lines of findStudio(), not only the lines in currentStudio.
        PhonelightMessage phonelightMessage = new PhonelightLockAllLines(appWorkPlace, occupationOwner, locked ? 1 : 0, getLinemask(findStudio().getHybridLines()));
        intent.setAction("LOCKALL_CALLER_LINES");
        intent.putExtra("LOCKALL_CALLER_LINES", phonelightMessage);
        sendBroadcast(intent);
    }

    /**
     * ORs one bit per line index. Example: indices 1 and 3 give 0b1010 = 10. An empty list gives
     * 0.
     */
    private int getLinemask(final CallerLines callerLines) {
        return callerLines.getAll().stream()
                .map(CallerLine::getLineIdx)
                .reduce(0, (mask, callerLineNumber) -> mask | (1 << callerLineNumber));
    }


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

    public int deviceListCount() {
        DBManager dbManager = new DBManager(this);
        try {
            dbManager.open();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        Cursor cursor = dbManager.fetchDevice();
        int deviceCount = cursor.getCount();
        return deviceCount;
    }


    /**
     * The studio entry is shown only when connected and more than one studio exists. Both entries
     * are hidden while disconnected.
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
        // Falls back to position 0 when no device position has been stored.
        SharedPreferences mPref = getSharedPreferences("CurrentDevice", 0);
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
     * Removes the last character, for example "123" becomes "12". An empty number stays empty. The
     * one-argument setter marks the number as editable.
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

    public void buttonClickEvent(View view) {
        String phoneNo = getPhoneNumber();
        Button btn = null;
        int asciiValue = 0;
        // Keys wrapped in a FrameLayout carry their Button as first child.
        if (view instanceof FrameLayout) {
            btn = (Button) ((FrameLayout) view).getChildAt(0);
        } else if (view instanceof Button) {
            btn = (Button) view;
        }

        if (btn != null) {
            phoneNo = phoneNo + btn.getText();
            // The button tag must parse as an integer, or Integer.parseInt throws
            // NumberFormatException. If no button is found, the number is unchanged and 0 is
            // passed on as the tone value.
            String value = String.valueOf(btn.getTag());
            asciiValue = Integer.parseInt(value);
        }
        this.setPhoneNumber(phoneNo, this.isPhoneNumberEditable());
        this.sendDTMFTones(asciiValue);
    }

    @Override
    public void sendDTMFTones(int asciiValue) {

        if (isDTMFOn) {
            PhonelightLineStatus status = currentCallerLine.getLineStatus();
            // A tone is sent only in state 4, with no transfer active, and when the line has owner
            // 0 or belongs to us.
            if (status != null && status.lineState == 4 && !isTransferButtonActive && isDTMFOn && (status.lineOwner == 0 || status.lineOwner == occupationOwner)) {
                Intent intent = new Intent();
                PhonelightMessage phonelightMessage = new PhonelightDTMF(appWorkPlace, currentCallerLine, asciiValue);
                intent.setAction("DTMF");
                intent.putExtra("DTMF", phonelightMessage);
                sendBroadcast(intent);
            }
        }
    }

    private void enableDTMF(boolean isEnable) {
        isDTMFOn = isEnable;
        if (platformInfo.is("GXV3370", "GXV3380", "GXV3470") && btnDtmfIndicator != null) {
            // The indicator is hidden while a transfer is active, while the number is empty, or
            // when DTMF is off.
            btnDtmfIndicator.setVisibility((isTransferButtonActive || getPhoneNumber().length() <= 0 || !isEnable) ? View.INVISIBLE : View.VISIBLE);
        }
    }

    public String getPhoneNumber() {
        String phoneNumber = "";
        // On GXV3350 and GXV3450, an empty string is returned unless the dial pad field is shown.
        // Other models read dialPadnumber directly, so it must be set. The result is trimmed.
        if (!platformInfo.is("GXV3350", "GXV3450") || (dialPadnumber != null && dialPadnumber.isShown())) {
            phoneNumber = dialPadnumber.getText().toString().trim();
        }
        return phoneNumber;
    }

    public boolean isPhoneNumberEditable() {
        // The number counts as editable when either the delete or the redial button is visible.
        return (btnDelete.getVisibility() == View.VISIBLE || btnRedial.getVisibility() == View.VISIBLE);
    }

    public void setPhoneNumber(boolean isEditable) {
        this.setPhoneNumber(this.getPhoneNumber(), isEditable);
    }

    public void setPhoneNumber(String phoneNumber) {
        this.setPhoneNumber(phoneNumber, true);
    }

    public void setPhoneNumber(String phoneNumber, boolean isEditable) {
        this.phoneNumber = phoneNumber;
        if (dialPadnumber != null) {
            dialPadnumber.setText(phoneNumber);
            // Puts the cursor after the last digit.
            dialPadnumber.setSelection(phoneNumber.length());
            if (platformInfo.is("GXV3370", "GXV3380", "GXV3470", "GXV3480")) {
                // Exactly one of delete and redial is visible: delete for an editable, non-empty
                // number, redial otherwise.
                boolean showDelete = isEditable && phoneNumber.length() > 0;
                btnDelete.setVisibility(showDelete ? View.VISIBLE : View.GONE);
                btnRedial.setVisibility(showDelete ? View.GONE : View.VISIBLE);
            }
        }
    }

    private void requestPermissions() {
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_PHONE_STATE, Manifest.permission.RECORD_AUDIO}, 1000);
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // 1000 must match the request code used in requestPermissions. Only the first result
        // decides the message, which is READ_PHONE_STATE in the order requested.
        if (requestCode == 1000) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                displayToastMessage(" PERMISSION GRANTED ");
            } else {
                displayToastMessage(" PERMISSION DENIED ");
            }
        }
    }


}// End class
