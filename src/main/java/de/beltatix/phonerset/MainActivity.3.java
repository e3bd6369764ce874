package de.beltatix.phonerset;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.view.KeyEvent;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.Toast;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.preference.PreferenceManager;

import com.google.android.material.navigation.NavigationView;
import com.gs.mpk.api.MpkApi;
import com.gs.mpk.entity.MpkEntity;
import com.gs.mpk.listener.MpkStatusListener;
import com.gs.phone.api.audio.AudioRouteApi;
import de.beltatix.phonerset.AlertDialogs.AudioConfigDialog;
import de.beltatix.phonerset.AlertDialogs.ReconnectDialog;
import de.beltatix.phonerset.CallerLine.CallerLine;
import de.beltatix.phonerset.Defines.LineStates;
import de.beltatix.phonerset.Defines.LineType;
import de.beltatix.phonerset.DeviceConfiguration.DeviceListDialog;
import de.beltatix.phonerset.LineCard.LineCard;
import de.beltatix.phonerset.PhonelightMessages.PhonelightDialAccept;
import de.beltatix.phonerset.PhonelightMessages.PhonelightDrop;
import de.beltatix.phonerset.PhonelightMessages.PhonelightLineStatus;
import de.beltatix.phonerset.PhonelightMessages.PhonelightLoginResponse;
import de.beltatix.phonerset.PhonelightMessages.PhonelightMessage;
import de.beltatix.phonerset.PhonelightMessages.PhonelightOccupyChannel_Audioline;
import de.beltatix.phonerset.PhonelightMessages.PhonelightTransferChannel;
import de.beltatix.phonerset.Platform.Info;
import de.beltatix.phonerset.service.SqlConnectionListener;
import de.beltatix.phonerset.studio.StudioConfig;

public class MainActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener,
        LineCard.OnLineCardInteractionListener, DialpadDialog.OnInputListener, KeyEvent.Callback,
        StudioListAdapter.StudiotagCallback, DeviceListDialog.OnDeviceListDialogListener, PopupMenu.OnMenuItemClickListener, SqlConnectionListener {

    EditText dialPadnumber;
    StudioConfig currentStudio;
    CallerLine currentCallerLine;
    PhonelightLoginResponse currentConfig;
    String phoneNumber;

    Info platformInfo;

    DialpadDialog dialpadDialog;
    boolean isDTMFOn;
    boolean isDialpadDialogShown;
    boolean isReconnectDialogShown;
    boolean isErrorDialogShown;

    private MpkStatusListener mListener;
    private String deviceIp;
    private int deviceControlPort;
    private int occupationOwner;
    private int appWorkPlace;
    int localWorkPlace_new;
    boolean transferStateEnabled;
    boolean is_current_activity;

    Animation animation;

    AudioConfigDialog audioConfigDialog;
    ReconnectDialog reconnectDialog;
    boolean audioSwitchAvailable;


    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {

        PhonerCommands.AUDIO_STATUS = 4;

        String number    = "";
        int asciiCode    = 0;

        if (dialPadnumber != null) {
            dialPadnumber.getText().toString();
        }

        // Every branch below reads this status, so currentCallerLine must be set before any key is
        // handled.
        PhonelightLineStatus status = currentCallerLine.getLineStatus();

        boolean handled;

        if (PhonerCommands.NUMERIC_KEY_CODES.contains(keyCode) ||
                keyCode == KeyEvent.KEYCODE_STAR ||
                keyCode == KeyEvent.KEYCODE_POUND)
        {

            switch (keyCode) {
                // 42 and 35 are the ASCII codes of '*' and '#', which are sent as DTMF tones.
                case KeyEvent.KEYCODE_STAR:
                    number += "*";
                    asciiCode = 42;
                    break;
                case KeyEvent.KEYCODE_POUND:
                    number += "#";
                    asciiCode = 35;
                    break;
                default:
                    // Digit keys map by offset from KEYCODE_0 (7): KEYCODE_5 (12) gives digit 12 -
                    // 7 = 5 and ASCII 41 + 12 = 53, which is '5'. This assumes NUMERIC_KEY_CODES
                    // holds only KEYCODE_0 to KEYCODE_9.
                    int keyCode2 = keyCode - 7;
                    number += keyCode2;
                    asciiCode = 41 + keyCode;
                    break;
            }

            setPhoneNumber(number);

            showDialPad(number, isDTMFOn);

            sendDTMFTones(asciiCode);

            handled = true;

        } else if (keyCode == 1814) {
            // handset lifted
            setAudioSwitchAvailable(true);
            onHookPickUp();

            if (platformInfo.is("GXV3350", "GXV3450")) {
                if (status.lineState == 0) {
                    showDialPad();
                }
            }

            handled = true;

        } else if (keyCode == 1813) {
            // handset put down
            setAudioSwitchAvailable(false);
            // The audio switch is disabled first. An incoming call is switched with mode 2 rather
            // than dropped, and a call is dropped only if its voice was on the handset.
            if (LineStates.INCOMING.contains(status.lineState)) {
                switchVoiceCall(2);

            } else if (AudioRouteApi.isVoiceOnHandset()) {
                onDrop(true);

            }
            handled = true;

        } else if (keyCode == 1802 || keyCode == KeyEvent.KEYCODE_CALL) {
            if (status.lineState == 0) {
                showDialPad();

            } else {

                // The number is read before the dial pad is closed.
                phoneNumber = getPhoneNumber();

                Intent intent = new Intent();

                closeDialPad();

                // A transfer in states 2 to 5 takes priority over the line state, so the call key
                // completes the transfer even on an incoming or outgoing line.
                if (status.transferLineState == 2 || status.transferLineState == 3 || status.transferLineState == 4 || status.transferLineState == 5) {
                    //StartTransfer
                    PhonelightMessage transferCall = new PhonelightTransferChannel(appWorkPlace, currentCallerLine, currentCallerLine.getPretalkLine(),
                            currentStudio.getStudioIdx(), 67, "");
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

                } else if (status.lineState == 4) {
                    // On an established line (state 4), key 1802 only switches voice while the
                    // handset is lifted and audio is on the pretalk line. KEYCODE_CALL drops the
                    // call.
                    if (keyCode == 1802) {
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

            handled = true;

        } else if (keyCode == 1801) {
            //TRANSFER
            if (status.lineState == 4) {
                // Transfer states 2 and 4 complete the transfer. Any other state toggles the
                // transfer dial pad.
                if (status.transferLineState != 2 && status.transferLineState != 4) {
                    if (isDialpadDialogShown) {
                        closeDialPad();
                    } else {
                        showTransferDialPad();
                    }

                } else {
                    callTransfer();
                }
            }
            handled = true;

        } else if (keyCode == 1807) {
            if (status.lineState == 0) {
                showDialPad();
                if (dialPadnumber.isShown()) {
                    closeDialPad();
                }

            } else if (status.lineState == 4) {
                switchVoiceCall(1);

            }
            handled = true;

        } else if (keyCode == 1809) {

            handled = true;

        } else {
            handled = super.onKeyUp(keyCode, event);
        }
        // Runs after every key, including keys passed on to super.
        updateLineStatus();
        return handled;
    }

    /**
     * Keeps the current line unless it is established (state 4). Otherwise it takes the studio's
     * first line not in state 4, or null if there is none.
     */
    public CallerLine pickFreeLine() {
        CallerLines callerLines = findStudio().getCallerLines();
        PhonelightLineStatus currentCallerLineStatus = currentCallerLine.getLineStatus();

        if (currentCallerLineStatus.lineState != 4) return currentCallerLine;

        return (CallerLine) callerLines.getAll().stream().filter(cLine -> cLine.getLineStatus().lineState != 4).findFirst().orElse(null);

    }

    /**
     * Mode 0 dials, drops or moves audio depending on the line state. Mode 1 only accepts incoming
     * calls. The listed modes are ignored, and any other mode shows a toast.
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

        switch (mpkEntity.getMode()) {
            case 0:
                if (status.lineState == 0) {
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
                } else if (status.lineState == 4) {
                    if (status.isOf(currentCallerLine)) {
                        // Audio on the pretalk line or on any of the four on-air lines goes to the
                        // hold line. Audio already on the hold line goes back to pretalk.
                        if (status.getAudio() == currentCallerLine.getPretalkLine() || (status.getAudio() == cfg_ext1 || status.getAudio() == cfg_ext2 || status.getAudio() == cfg_ext3 || status.getAudio() == cfg_ext4)) {

                            PhonelightMessage occupyAudioline = new PhonelightOccupyChannel_Audioline(appWorkPlace, currentCallerLine.getLineIdx() + (currentCallerLine.getLineType() == LineType.AC ? 16 : 0), cfg_line, currentStudio.getStudioIdx(), occupationOwner, 0);
                            intent.setAction("SET_AUDIO_LINE");
                            intent.putExtra("AUDIO_LINE", occupyAudioline);
                            sendBroadcast(intent);
                        } else if (status.getAudio() == cfg_line) {

                            // The conference state is checked only when pretalk conferences are
                            // disabled, and before pretalk is reoccupied.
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
                        // state 4.
                        CallerLine line = pickFreeLine();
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
        // Defaults apply when these keys were never stored.
        String new_deviceIp = sharedPreferences.getString(getString(R.string.device_ip_address), "192.168.96.102");
        int new_deviceControlPort = sharedPreferences.getInt(getString(R.string.device_control_port), 10300);
        int new_appLocation = sharedPreferences.getInt(getString(R.string.device_location), 0);

        setNewValues(new_deviceIp, new_deviceControlPort, new_appLocation);
    }

    private void setNewValues(String newIp, int newPort, int newWorkPlace) {
        // The service restarts only when the address, port or workplace changes. The first call
        // always restarts, because deviceIp starts as null.
        boolean restartService = (deviceIp == null
                || !deviceIp.equals(newIp)
                || deviceControlPort != newPort
                || appWorkPlace != newWorkPlace);

        deviceIp = newIp;
        deviceControlPort = newPort;
        appWorkPlace = newWorkPlace;
        localWorkPlace_new = newWorkPlace;
        // The occupation owner is the workplace offset by 60: workplace 2 gives 62.
        occupationOwner = newWorkPlace + 60;

        if (restartService) {
            // Cleared so no studio, line or config from the previous device or workplace outlives
            // the restart.
            currentStudio = null;
            currentCallerLine = null;
            currentConfig = null;

            startPhonerService(100);
        }
    }

    private void buttonAnimation() {
        // Pulses from 20 % to full opacity over one second, reversing forever after a 30 ms
        // offset.
        animation = new AlphaAnimation(0.2f, 1.0f);
        animation.setDuration(1000);
        animation.setStartOffset(30);
        animation.setRepeatMode(Animation.REVERSE);
        animation.setRepeatCount(Animation.INFINITE);
        animation.setBackgroundColor(Color.GRAY);
    }

    Animation caretAnimation;

    private void iconAnimation() {
        // Pulses linearly between 20 % and 80 % opacity, one second each way, forever.
        caretAnimation = new AlphaAnimation(0.2f, 0.8f);
        caretAnimation.setDuration(1000);
        caretAnimation.setInterpolator(new LinearInterpolator());
        caretAnimation.setRepeatCount(Animation.INFINITE);
        caretAnimation.setRepeatMode(Animation.REVERSE);
    }

    @Override
    public void onAttachFragment(Fragment fragment) {
        // Every attached LineCard reports its interactions back to this activity.
        if (fragment instanceof LineCard) {
            LineCard lineCardFragment = (LineCard) fragment;
            lineCardFragment.setOnLineCardInteractionListener(this);
        }
    }

    private void showReconnectDialog() {
        // The flag keeps the same fragment from being shown twice and dismiss from running on one
        // not shown.
        if (!isReconnectDialogShown) {
            reconnectDialog.show(getSupportFragmentManager(), "Alarm dialog");
            isReconnectDialogShown = true;
        }
    }

    private void closeReconnectDialog() {
        if (isReconnectDialogShown) {
            reconnectDialog.dismiss();
            isReconnectDialogShown = false;
        }
    }

    private void showAudioConfigDialog() {
        // isAdded blocks adding the same fragment twice. The dialog is also held back while an
        // error dialog is shown.
        if (!audioConfigDialog.isVisible() && !audioConfigDialog.isAdded() && !isErrorDialogShown) {
            audioConfigDialog.show(getSupportFragmentManager(), "Audio Config Dialog");
        }
    }

    private void closeAudioConfigDialog() {
        // Each check skips dismissal when the dialog was never created, is not showing or is
        // already being removed.
        if (audioConfigDialog != null
                && audioConfigDialog.getDialog() != null
                && audioConfigDialog.getDialog().isShowing()
                && !audioConfigDialog.isRemoving()) {

            audioConfigDialog.dismiss();
        }
    }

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
     * Appends to the number when the pad is already added, otherwise replaces it. The tag lookup
     * prevents a second show of the same fragment.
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

    private void showTransferDialPad() {
        enableDTMF(false);
        transferStateEnabled = true;

        DialpadDialog dialpadDialog = getDialPad();

        // Uses the tag "DialPad dialog", so showDialPad's lookup by "DialpadDialog" does not see
        // this instance.
        dialpadDialog.setButtonColor(R.color.R_state);
        dialpadDialog.setHint("Transfer Call");
        dialpadDialog.setDtmfEnabled(false);
        dialpadDialog.show(getSupportFragmentManager(), "DialPad dialog");
    }

    private void closeDialPad() {
        isDialpadDialogShown = false;
        DialpadDialog dialpadDialog = getDialPad();

        // Dismissal happens only while this activity is current and only on GXV3350/GXV3450
        // devices.
        if (dialpadDialog != null && is_current_activity) {
            if (platformInfo.is("GXV3350", "GXV3450")) {
                if (isDialpadDialogShown) {
                    dialpadDialog.dismiss();
                }
            }
        }

    }

    private void statusListenerMPK() {

        // The listener is created once and reused when registration repeats. It is registered
        // under this class's name.
        if (mListener == null) {
            mListener = new MpkStatusListener() {
                @Override
                public void onExtItemClick(MpkEntity mpkEntity) {
                    super.onExtItemClick(mpkEntity);
                    onMPKclickEvent(mpkEntity);
                }
            };

        }

        MpkApi.addStatusListener(this.getClass().getName(), mListener.callback, 8);

    }

    public CallerLine setCurrentCallerLine(CallerLine newCurrentCallerLine) {
        return setCurrentCallerLine(newCurrentCallerLine, false);
    }

    /**
     * A null argument is ignored. The same line is re-applied only with forceUpdate. Returns the
     * resulting current line, which is null when the new line has no LineCard.
     */
    public CallerLine setCurrentCallerLine(CallerLine newCurrentCallerLine, boolean forceUpdate) {
        if (newCurrentCallerLine != null && (newCurrentCallerLine != currentCallerLine || forceUpdate)) {
            //reset old layout
            try {
                ((LineCard) getSupportFragmentManager().findFragmentByTag(currentCallerLine.getTag())).setActive(newCurrentCallerLine == currentCallerLine);
            } catch (Exception lcex) {
            }
            //set new currentCallerLine
            currentCallerLine = newCurrentCallerLine;
            // When no LineCard is tagged for the new line, the lookup fails and the current line
            // is cleared rather than left pointing at a line with no card.
            try {

                LineCard lc = (LineCard) getSupportFragmentManager().findFragmentByTag(currentCallerLine.getTag());
                lc.setActive(true);
            } catch (Exception lcex) {
                currentCallerLine = null;
            }
        }
        return currentCallerLine;
    }


}
