package de.beltatix.phonerset;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.material.navigation.NavigationView;
import com.gs.phone.api.call.BaseCallApi;
import com.gs.phone.listener.CallStatusListener;
import de.beltatix.phonerset.AlertDialogs.AudioConfigDialog;
import de.beltatix.phonerset.AlertDialogs.ErrorResponseDialog;
import de.beltatix.phonerset.AlertDialogs.ReconnectDialog;
import de.beltatix.phonerset.AlertDialogs.UnitBusyDialog;
import de.beltatix.phonerset.CallerLine.CallerLine;
import de.beltatix.phonerset.Defines.LineType;
import de.beltatix.phonerset.DeviceConfiguration.DeviceListDialog;
import de.beltatix.phonerset.Helpers.Cache;
import de.beltatix.phonerset.LineCard.LineCard;
import de.beltatix.phonerset.PhonelightMessages.PhonelightAudioCodecDialAccept;
import de.beltatix.phonerset.PhonelightMessages.PhonelightDialAccept;
import de.beltatix.phonerset.PhonelightMessages.PhonelightLineStatus;
import de.beltatix.phonerset.PhonelightMessages.PhonelightMessage;
import de.beltatix.phonerset.PhonelightMessages.PhonelightOccupyChannel_Audioline;
import de.beltatix.phonerset.Platform.Info;
import de.beltatix.phonerset.SQLite.DBManager;
import de.beltatix.phonerset.service.SqlConnectionListener;
import de.beltatix.phonerset.studio.StudioConfig;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

public class MainActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener,
        LineCard.OnLineCardInteractionListener, DialpadDialog.OnInputListener, KeyEvent.Callback,
        StudioListAdapter.StudiotagCallback, DeviceListDialog.OnDeviceListDialogListener,
        PopupMenu.OnMenuItemClickListener, SqlConnectionListener
{
    // UI Components
    ImageView slideIndicator;
    FrameLayout layout_one, layout_two, layout_three, layout_four, layout_five, layout_six, layout_seven, layout_eight, layout_nine, layout_zero, layout_hash, layout_astrk;
    Button btnOne, btnTwo, btnThree, btnFour, btnFive, btnSix, btnSeven, btnEight, btnNine, btnZero, btnHash, btnAsterisk;
    EditText dialPadnumber;
    DrawerLayout drawerLayout;
    NavigationView navigationView;
    ExpandableListView expListView;
    ViewGroup lineCardContainer, mainLayout;
    ViewGroup dialPadContainer, hybridButtonContainer;
    ViewGroup btnOnAir1, btnOnAir2, btnOnAir3, btnOnAir4;
    ImageButton btnPretalk;
    Button btnHold, btnCalldrop, btnTransferCall;
    ImageView btnRedial, btnDelete, btnListMenu, btnDtmfIndicator;
    private final ArrayList<Integer> holdAudioLines;

    // Rest Components
    SharedPreferences audio_switch, background_shared_preferences;
    boolean audioSwitchAvailable;
    boolean is_current_activity;
    boolean isReconnectDialogShown;
    String lastCallerNumber;
    String PhonersetVersion;
    String phoneNumber;
    private final BroadcastReceiver broadcastReceiver;

    //dialogs
    ErrorResponseDialog configErrorDialog;
    ReconnectDialog reconnectDialog;
    ErrorResponseDialog errorDialog;
    UnitBusyDialog unitBusyDialog;
    AudioConfigDialog audioConfigDialog;

    Ringtone ringtone;
    Uri uri;

    // Station Configuration Components
    Info platformInfo;
    private int appWorkPlace;
    private int occupationOwner;
    CallerLine currentCallerLine;
    StudioConfig currentStudio;

    DBManager dbManager;

    String state_background;

    /**
     * Off-hook switches to voice call 1 and on-hook drops, both before audioSwitchAvailable is
     * updated, so those calls still see the previous hook state.
     */
    private class HookStatusListener extends CallStatusListener
    {
        public void onHookEventChanged(final int device, final boolean isOffHook)
        {
            if (isOffHook)
                switchVoiceCall(1);
            else
                onDrop(true);
            audioSwitchAvailable = isOffHook;
        }
    }
    private void startMonitorHandsetChange()
    {
        CallStatusListener mHookStatusListener = new HookStatusListener();
        // Only the listener's callback is handed to BaseCallApi; the local listener object is not
        // kept by this activity.
        BaseCallApi.addStatusListener("MonitorHandset", mHookStatusListener.callback, 1024, false);
    }
    /**
     * onCreate get the info when activity is first created
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // Cache is cleared before any other initialization, so nothing set up later in onCreate
        // can be deleted by it.
        super.onCreate(savedInstanceState);

        // Delete old cache before initializing the system
        Cache.deleteCache(getApplicationContext());

        // Monitor handset hook changes
        startMonitorHandsetChange();

        // load the app theme
        appBackgroundTheme();
        // The theme is chosen before setContentView because a theme set after the layout is
        // inflated does not restyle the existing views.
        setContentView(R.layout.activity_main);

        //toolbar
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setBackgroundColor(Color.TRANSPARENT);
        setSupportActionBar(toolbar);

        // The action bar is hidden, but the toolbar still anchors the drawer toggle created below.
        Objects.requireNonNull(getSupportActionBar()).hide();

        //navigation drawer
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        navigationView = (NavigationView) findViewById(R.id.nav_view);

        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar,
                R.string.navigation_drawer_open, R.string.navigation_drawer_close);

        drawerLayout.addDrawerListener(toggle);
        toggle.syncState();
        navigationView.setNavigationItemSelectedListener(this);

        platformInfo = Info.getInstance(Objects.requireNonNull(getApplicationContext(),"No Application context found."));

        slideIndicator = (ImageView) findViewById(R.id.slideIndicator);

        if (slideIndicator != null)
        {
            slideIndicator.setOnClickListener(view -> {
                if(!drawerLayout.isDrawerOpen(GravityCompat.START))
                {
                    drawerLayout.openDrawer(GravityCompat.START);
                } else drawerLayout.closeDrawer(GravityCompat.START);
            });
        }

        // Must run after setContentView because every lookup here uses findViewById on the
        // inflated layout.
        findActiveElements();

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("de.beltatix.phonerset.device.connection");
        intentFilter.addAction("de.beltatix.phonerset.device.protocol");
        intentFilter.addAction("API_UPDATE");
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
        // Only broadcasts sent through LocalBroadcastManager reach this receiver; those sent with
        // Context.sendBroadcast do not.
        LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver, intentFilter);

        startService(new Intent(this, GrandStreamPhoneService.class));

        if (platformInfo.is("GXV3350", "GXV3450"))
        {
            statusListenerMPK();
        }

        buttonAnimation();
        iconAnimation();

        // request permissions if they are missing
        if (!checkPermissionFromDevice()) requestPermissions();

        // The old error dialog is dismissed only while attached to a fragment manager;
        // dismissAllowingStateLoss also tolerates a saved instance state.
        if(errorDialog != null)
            if(errorDialog.getFragmentManager()!=null)
                errorDialog.dismissAllowingStateLoss();
        errorDialog = new ErrorResponseDialog();

        //Configuration error
        configErrorDialog = new ErrorResponseDialog(
                getResources().getString(R.string.dialogTitleConfigurationError),
                getResources().getString(R.string.no_shared_mode),
                getResources().getString(R.string.check_mode_and_audio_th2));

        //find out if reconnect dialog is not shown
        if (reconnectDialog == null)
            reconnectDialog = new ReconnectDialog(PhonersetVersion + Info.getInstance().getVersionName());
        // The reconnect dialog is created once and kept when onCreate runs again on this instance;
        // it is shown only while isReconnectDialogShown is false.
        if (!isReconnectDialogShown) showReconnectDialog();

        if(audioConfigDialog != null ) audioConfigDialog.dismiss();
        audioConfigDialog = new AudioConfigDialog();

        unitBusyDialog = new UnitBusyDialog("");

        TextView tvVersionID = (TextView) findViewById(R.id.versionName);
        tvVersionID.setText(Info.getInstance().getVersionName());
        
        // Fill the hold audio lines 67 to 104
        for (int audioLine = 67; audioLine <= 104; audioLine++)
            holdAudioLines.add(audioLine);

        // Runs last so that is_current_activity reflects the activity once setup is complete.
        currentActivityCheck();
    }

    /**
     * currentStudio must be set before this is called.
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
        // Same file and key that findActiveElements reads into audioSwitchAvailable; apply()
        // writes asynchronously.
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
        // Stored under keys studio0 to studio5 in the ContentFilterID preferences, one per studio
        // index.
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
        background_shared_preferences = getSharedPreferences("highBackground", MODE_PRIVATE);
        // The default is the empty string, so a missing setting or any value other than "dark"
        // selects the light theme.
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
        int resId;

        background_shared_preferences = getSharedPreferences("highBackground", MODE_PRIVATE);
        state_background = background_shared_preferences.getString(getResources().getString(R.string.background_color_set), "");
        // The edge drawable is the inverse of the theme: dark background gets light edges and vice
        // versa.
        if (state_background.equals("dark"))
            resId = R.drawable.button_ripple_rounded_edges_light;
        else
            resId = R.drawable.button_ripple_rounded_edges_dark;

        // Buttons not looked up on this model are null; setButtonEdge skips them.
        for (Button dialBtn : dialPad_btns_list())
            setButtonEdge(dialBtn, resId);
        setButtonEdge(btnListMenu, resId);
    }

    /**
     * Setting an edge of a button for dial pad
     */
    void setButtonEdge(View btnElement, int resId)
    {
        if (btnElement != null) btnElement.setBackgroundResource(resId);
    }


    /**
     * Get the buttons of the dial pad and put it into the array list
     */
    public List<Button> dialPad_btns_list()
    {
        // Entries stay null on models where findActiveElements did not look the buttons up.
        Button[] numOfbtns = {btnOne, btnTwo, btnThree, btnFour, btnFive, btnSix, btnSeven, btnEight, btnNine, btnZero, btnHash, btnAsterisk};
        return new ArrayList<>(Arrays.asList(numOfbtns));
    }

    /**
     * setting the buttons of the dial pad and put it into the array list
     */
    public void setAudioCodecDialpad()
    {
        FrameLayout[] layouts = {layout_one, layout_two, layout_three, layout_four, layout_five, layout_six, layout_seven, layout_eight, layout_nine, layout_zero, layout_hash, layout_astrk};
        ArrayList<FrameLayout> arrayList = new ArrayList<>(Arrays.asList(layouts));

        for (FrameLayout frameLayout : arrayList)
        {
            // Sizes are raw pixels. Models other than those listed are left unchanged, and the
            // null views of those models are never dereferenced because the model check comes
            // first.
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
                // A new LayoutParams replaces the button's existing params, so margins or gravity
                // from the layout file are discarded.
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
        String activity = ".MainActivity";
        ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        // Only the single top task is requested; get(0) requires that at least one entry is
        // returned.
        List<ActivityManager.RunningTaskInfo> runningTaskInfo = am.getRunningTasks(1);
        ComponentName componentInfo = runningTaskInfo.get(0).topActivity;
        // getShortClassName drops this package's prefix, so ".MainActivity" matches only this
        // class when it is on top.
        is_current_activity = activity.equals(componentInfo.getShortClassName());
    }

    /**
     * Finds the elements what current being used in the layout views and so other basic objects
     */
    private void findActiveElements()
    {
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
        btnTransferCall.setText(getResources().getText(Info.getInstance().isTCountry() ? R.string.t : R.string.r));

        btnDelete = (ImageView) findViewById(R.id.btnBackspace);
        btnRedial = (ImageView) findViewById(R.id.btnRedial);
        btnListMenu = (ImageView) findViewById(R.id.btnListMenu);

        // Dial pad frames and buttons are looked up only on these four models; elsewhere those
        // fields stay null.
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

            // Called only after the dial pad buttons are assigned, since it styles them.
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
        // Defaults to false when audio_channel_switch has never stored a value.
        audioSwitchAvailable = audio_switch.getBoolean("SWITCH_ENABLED", false);

        if (platformInfo.is("GXV3370", "GXV3380", "GXV3470", "GXV3480"))
        {
            // Redial fills the dial pad with lastCallerNumber.
            btnRedial.setOnClickListener(view -> setPhoneNumber(lastCallerNumber, true));
            btnDelete.setOnLongClickListener( v -> {
                // A long press on backspace clears the whole number.
                setPhoneNumber("");
                return true;
            });

            if(btnDtmfIndicator !=null){
                setDtmfIndicatorBackground(btnDtmfIndicator);
                btnDtmfIndicator.setOnClickListener( v -> setPhoneNumber(""));
            }

            dbManager = new DBManager(this);
            try
            {
                // The database is opened and closed right away; an SQLException is only printed,
                // so startup continues without it.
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
        // currentCallerLine must be set before a hook pickup is handled.
        PhonelightLineStatus status = this.currentCallerLine.getLineStatus();

        if(platformInfo.is("GXV3350", "GXV3450"))
            phoneNumber = getDialPad().getPhoneNumber();

        Intent intent = new Intent();
        // Dial accept is sent only when lineState is 0 and the number is not blank after trimming.
        if (status.lineState == 0 && phoneNumber.trim().length() > 0)
        {
            if (this.currentCallerLine.getLineType() == LineType.AC)
            {
                // If the line is an audio codec line, we send two messages.
                // Send the dial accept
                Intent AuioCodecintent = new Intent();
                AuioCodecintent.setAction("DIAL_ACCEPT");
                // The dial accept is broadcast first and the audio line message second, each in
                // its own intent.
                PhonelightMessage phonelightMessage = new PhonelightAudioCodecDialAccept(appWorkPlace, this.currentCallerLine, 0, phoneNumber.trim());
                AuioCodecintent.putExtra("DIAL_ACCEPT_PRETALK", phonelightMessage);
                this.sendBroadcast(AuioCodecintent);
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

        // The dial pad opens only when it is hidden and no number was entered; in every other
        // case, including after a dial accept was sent, it is closed.
        if(dialPadnumber !=null && dialPadnumber.isShown() == false && phoneNumber.trim().length() == 0)
            showDialPad();
        else closeDialPad();
    }
}
