package de.beltatix.phonerset;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.PopupMenu;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.navigation.NavigationView;
import de.beltatix.phonerset.CallerLine.CallerLine;
import de.beltatix.phonerset.Defines.LineStates;
import de.beltatix.phonerset.Defines.LineType;
import de.beltatix.phonerset.DeviceConfiguration.DeviceListDialog;
import de.beltatix.phonerset.LineCard.LineCard;
import de.beltatix.phonerset.PhonelightMessages.PhonelightAudioCodecDialAccept;
import de.beltatix.phonerset.PhonelightMessages.PhonelightAudioCodecSetAudio;
import de.beltatix.phonerset.PhonelightMessages.PhonelightDialAccept;
import de.beltatix.phonerset.PhonelightMessages.PhonelightHoldReady;
import de.beltatix.phonerset.PhonelightMessages.PhonelightLineStatus;
import de.beltatix.phonerset.PhonelightMessages.PhonelightMessage;
import de.beltatix.phonerset.PhonelightMessages.PhonelightOccupyChannel_Audioline;
import de.beltatix.phonerset.Platform.Info;
import de.beltatix.phonerset.service.SqlConnectionListener;
import de.beltatix.phonerset.studio.StudioConfig;
import java.util.ArrayList;

/**
 * Main screen; the pretalk, hold and on-air buttons are handled here and turned into broadcasts
 * for each caller line's audio routing.
 */
public class MainActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener, LineCard.OnLineCardInteractionListener,
        DialpadDialog.OnInputListener, KeyEvent.Callback, StudioListAdapter.StudiotagCallback, DeviceListDialog.OnDeviceListDialogListener, PopupMenu.OnMenuItemClickListener, SqlConnectionListener {
    private DeviceInfo deviceInfo;
    private int appWorkPlace;
    /**
     * Extra channel numbers that count as on-air or hold channels, besides the four on-air slots
     * and the hold line of the current caller line.
     */
    private ArrayList<Integer> onAirAudioLines;
    private final ArrayList<Integer> holdAudioLines;
    Info platformInfo;
    boolean isDialpadDialogShown;
    String phoneNumber;
    StudioConfig currentStudio;
    CallerLine currentCallerLine;
    private int occupationOwner;
    boolean audioSwitchAvailable;
    int localWorkPlace_new;

    /**
     * Last on-air channel picked in onOnAir; it is only updated when the pressed view has a tag.
     */
    int on_air_number;

    /**
     * Pretalk button. It does nothing when the current line has no status. Only one action runs
     * per press: switch the audio, accept an incoming call, dial, or hand the call to the voice
     * path.
     */
    public void onPretalk(View v) {
        // A line whose audio is on any of these channels, or on a channel in holdAudioLines or
        // onAirAudioLines, is switched to pretalk rather than dialled.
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

            // A last-call entry is added only for an idle line (state 0) with a number, so
            // pressing on a busy line adds nothing.
            if (phoneNumber.length() > 0) {
                if (status.lineState == 0) {
                    addLastCallEntry(phoneNumber);
                }
            }

            PhonelightMessage msg = null;
            Intent intent = new Intent();
            // When false, other lines in talk on the pretalk channel are moved to hold before this
            // line takes it.
            boolean conference = currentStudio.pretalkConferenceEnabled;
            //GXV3350/GXV3450 while idle: open the dial pad if it is not shown yet
            if (status.lineState == 0 && (platformInfo.is("GXV3350", "GXV3450"))) {
                // The dial pad is opened only once, but AUDIO_STATUS is set on every press.
                // Pretalk uses 4, hold 0 and on-air 3.
                if (!isDialpadDialogShown){
                    showDialPad();
                    sendAudioStateInfo(0);
                }
                PhonerCommands.AUDIO_STATUS = 4;
            }

            //if in talk with call partner on hold or on-air -> switch audio to this channel
            if ((status.lineState == 4 || LineStates.OUTGOING.contains(status.lineState))
                    && ((status.getAudio() == holdCfg) || holdAudioLines.contains(status.getAudio()) ||
                    (status.getAudio() == onAir1Cfg) ||
                    (status.getAudio() == onAir2Cfg) ||
                    (status.getAudio() == onAir3Cfg) ||
                    (status.getAudio() == onAir4Cfg) ||
                    onAirAudioLines.contains(status.getAudio()))) {

                // This runs first, so the move-off broadcasts for other lines go out before this
                // line's occupy request.
                if (!conference) {
                    //avoid double audio on channel
                    checkConferenceState(currentCallerLine.getPretalkLine(), status);
                }

                // Only the switching branches take localWorkPlace_new. The accept and dial
                // branches send the previous appWorkPlace.
                appWorkPlace = localWorkPlace_new;

                // Audio codec lines get two broadcasts: the codec's own set-audio message first,
                // then the occupy request by absolute line index. The last argument is 0 when
                // softwareApplication is 53 and 1 otherwise; non-AC lines always send 1.
                if (currentCallerLine.getLineType() == LineType.AC) {
                    Intent audioLineIntent = new Intent();
                    audioLineIntent.setAction("SET_AUDIO_LINE");
                    PhonelightAudioCodecSetAudio audioCodecLine = new PhonelightAudioCodecSetAudio(appWorkPlace, currentCallerLine, 0, 0);
                    audioLineIntent.putExtra("AUDIO_LINE", audioCodecLine);
                    sendBroadcast(audioLineIntent);

                    msg = new PhonelightOccupyChannel_Audioline(appWorkPlace, currentCallerLine.getAbsoluteLineIdx(),
                            currentCallerLine.getPretalkLine(), currentStudio.getStudioIdx(), occupationOwner,
                            deviceInfo.softwareApplication == 53 ? 0 : 1);
                    intent.setAction("SET_AUDIO_LINE");
                } else {
                    msg = new PhonelightOccupyChannel_Audioline(appWorkPlace, currentCallerLine,
                            currentCallerLine.getPretalkLine(), currentStudio.getStudioIdx(), occupationOwner, 1);
                    intent.setAction("SET_AUDIO_LINE");
                }
                intent.putExtra("AUDIO_LINE", msg);
                sendBroadcast(intent);
            } else if (LineStates.INCOMING.contains(status.lineState)) {
                // An incoming call is accepted straight onto the pretalk channel.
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
                            deviceInfo.softwareApplication == 53 ? 0 : 1);
                    intent.setAction("SET_AUDIO_LINE");
                    intent.putExtra("AUDIO_LINE", msg);
                } else {
                    // Non-AC accepts send an empty number, while the codec accept above carries
                    // the trimmed phoneNumber.
                    msg = new PhonelightDialAccept(appWorkPlace, currentCallerLine,
                            currentCallerLine.getPretalkLine(), currentStudio.getStudioIdx(), occupationOwner,
                            "");
                    intent.setAction("DIAL_ACCEPT");
                    intent.putExtra("DIAL_ACCEPT_PRETALK", msg);
                }
                sendBroadcast(intent);
            } else {
                // Dialling needs a line that is not in talk and a number that is not blank after
                // trimming. The AC occupy request here always passes 1.
                if (status.lineState != 4 && phoneNumber.trim().length() > 0) {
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
                    // What is left is a line in talk that is already on pretalk, or a blank
                    // number. Only the first case with audioSwitchAvailable does anything.
                    if (audioSwitchAvailable) {
                        if (status.lineState == 4) {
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
     * Hold button, built like onPretalk but aimed at holdCfg. It never calls checkConferenceState,
     * so several lines can sit on the hold channel together.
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
                if (status.lineState == 0) {
                    addLastCallEntry(phoneNumber);
                }
            }

            Intent intent = new Intent();
            PhonelightMessage msg = null;

            //GXV3350/GXV3450 while idle: open the dial pad if it is not shown yet
            if (status.lineState == 0 && (platformInfo.is("GXV3350", "GXV3450"))) {
                if (!isDialpadDialogShown){
                    showDialPad();
                    // The audio state reported here is 1, against 0 for pretalk and 2 for on-air.
                    sendAudioStateInfo(1);
                }
                PhonerCommands.AUDIO_STATUS = 0;
            }

            //if in talk with call partner on pretalk or on-air -> switch audio to hold
            if ((status.lineState == 4 || LineStates.OUTGOING.contains(status.lineState))
                    && ((status.getAudio() == currentCallerLine.getPretalkLine()) ||
                    (status.getAudio() == onAir1Cfg) ||
                    (status.getAudio() == onAir2Cfg) ||
                    (status.getAudio() == onAir3Cfg) ||
                    (status.getAudio() == onAir4Cfg) ||
                    onAirAudioLines.contains(status.getAudio()))
            ) {

                // The switch test leaves out the hold channels, so a line already on hold falls to
                // the branch below. The non-AC occupy request passes 0 here.
                if (currentCallerLine.getLineType() == LineType.AC) {
                    Intent audioLineIntent = new Intent();
                    audioLineIntent.setAction("SET_AUDIO_LINE");
                    PhonelightAudioCodecSetAudio audioCodecLine = new PhonelightAudioCodecSetAudio(appWorkPlace, currentCallerLine, 0, 0);
                    audioLineIntent.putExtra("AUDIO_LINE", audioCodecLine);
                    sendBroadcast(audioLineIntent);

                    msg = new PhonelightOccupyChannel_Audioline(appWorkPlace, currentCallerLine.getAbsoluteLineIdx(),
                            holdCfg, currentStudio.getStudioIdx(), occupationOwner,
                            deviceInfo.softwareApplication == 53 ? 0 : 1);
                    intent.setAction("SET_AUDIO_LINE");
                } else {
                    msg = new PhonelightOccupyChannel_Audioline(appWorkPlace, currentCallerLine.getAbsoluteLineIdx(),
                            holdCfg, currentStudio.getStudioIdx(), occupationOwner, 0);
                    intent.setAction("SET_AUDIO_LINE");
                }
                intent.putExtra("AUDIO_LINE", msg);
                sendBroadcast(intent);

            } else {
                // A line already holding in talk gets a HOLD_READY message instead of being
                // occupied again. While onAirIndication is set, false is always sent; otherwise
                // the line's holdReady value is sent back.
                if (status.lineState == 4 && status.getAudio() == holdCfg) {

                    boolean hi = false;
                    if (!status.onAirIndication) {
                        hi = status.holdReady;
                    }

                    msg = new PhonelightHoldReady(appWorkPlace, currentCallerLine, hi);
                    intent.setAction("HOLD_READY");
                    intent.putExtra("HOLD_READY", msg);
                    sendBroadcast(intent);

                }
                else {
                    // Every other state, including idle and incoming, is dialled or accepted
                    // straight to hold. Unlike onPretalk, there is no check for an empty number.
                    // The non-AC message passes occupation owner 0 and uses the extra key
                    // DIAL_ACCEPT_HOLD.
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

    /**
     * Every other caller line in the studio that is in talk on currentAudioValue gets its own
     * SET_AUDIO_LINE broadcast, which moves it to the hold channel of currentCallerLine. Each
     * line's status is dereferenced, so every line in the studio needs a non-null status.
     */
    public void checkConferenceState(int currentAudioValue, PhonelightLineStatus thisStatus) {
        for (CallerLine cl : currentStudio.callerLines.getAll()) {
            PhonelightLineStatus status = cl.getLineStatus();
            //disable conference on same audio channel -> second channel will move off
            if (thisStatus.getCallerLineIdx() == status.getCallerLineIdx()) {
                continue;
            }

            // Only lines in talk are moved; lines ringing or dialling on the same channel stay
            // put.
            if ((status.lineState == 4) && (status.getAudio() == currentAudioValue)) {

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

    /**
     * On-air button. The view tag picks which of the four on-air slots is used.
     */
    public void onOnAir(View v) {
        int holdCfg = currentCallerLine.getHoldLine();
        int onAir1Cfg = currentCallerLine.getOnAirLine(0);
        int onAir2Cfg = currentCallerLine.getOnAirLine(1);
        int onAir3Cfg = currentCallerLine.getOnAirLine(2);
        int onAir4Cfg = currentCallerLine.getOnAirLine(3);

        int onAir = 0;

        // Conference also counts as enabled when isMagicCoreStudio() is true, and then no other
        // line is moved off the chosen channel.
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
                if (status.lineState == 0) {
                    addLastCallEntry(phoneNumber);
                }
            }

            // Tags 4, 3 and 2 pick those slots, and any other number picks slot 1. A non-numeric
            // tag makes Integer.parseInt throw NumberFormatException. With no tag, onAir stays 0,
            // no conference check runs, and 0 is sent as the target channel.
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
            if (status.lineState == 0 && (platformInfo.is("GXV3350", "GXV3450"))) {
                if (!isDialpadDialogShown){
                    showDialPad();
                    // The audio state reported here is 2, against 0 for pretalk and 1 for hold.
                    sendAudioStateInfo(2);
                }
                PhonerCommands.AUDIO_STATUS = 3;
            }
            //if in talk with call partner on pretalk, hold or on-air -> switch audio to this channel
            if ((status.lineState == 4 || LineStates.OUTGOING.contains(status.lineState))
                    && ((status.getAudio() == currentCallerLine.getPretalkLine()) ||
                    (status.getAudio() == holdCfg) ||
                    holdAudioLines.contains(status.getAudio()) ||
                    (status.getAudio() == onAir1Cfg) ||
                    (status.getAudio() == onAir2Cfg) ||
                    (status.getAudio() == onAir3Cfg) ||
                    (status.getAudio() == onAir4Cfg))) {

                // Unlike pretalk and hold, onAirAudioLines is not part of this test, so a line on
                // one of those channels falls through to the branches below. The codec message
                // gets 1 as its third argument here, against 0 for pretalk and hold.
                appWorkPlace = localWorkPlace_new;

                if (status.getLineType() == LineType.AC) {
                    Intent audioLineIntent = new Intent();
                    audioLineIntent.setAction("SET_AUDIO_LINE");
                    PhonelightAudioCodecSetAudio audioCodecLine = new PhonelightAudioCodecSetAudio(appWorkPlace, currentCallerLine, 1, 0);
                    audioLineIntent.putExtra("AUDIO_LINE", audioCodecLine);
                    sendBroadcast(audioLineIntent);

                    msg = new PhonelightOccupyChannel_Audioline(appWorkPlace, currentCallerLine.getAbsoluteLineIdx(),
                            onAir, currentStudio.getStudioIdx(), occupationOwner,
                            deviceInfo.softwareApplication == 53 ? 0 : 1);
                    intent.setAction("SET_AUDIO_LINE");
                } else {
                    msg = new PhonelightOccupyChannel_Audioline(appWorkPlace, currentCallerLine, onAir, currentStudio.getStudioIdx(),
                            occupationOwner, deviceInfo.softwareApplication == 53 ? 0 : 1);
                    intent.setAction("SET_AUDIO_LINE");
                }

                intent.putExtra("AUDIO_LINE", msg);
                sendBroadcast(intent);

            } else if (LineStates.INCOMING.contains(status.lineState)) {
                // An incoming call is accepted straight onto air. The occupation owner is forced
                // to 0 when softwareApplication is 53, with the same rule in the dial branch
                // below.
                msg = new PhonelightDialAccept(appWorkPlace, currentCallerLine, onAir, currentStudio.getStudioIdx(),
                        (deviceInfo.softwareApplication == 53 ? 0 :
                                occupationOwner), "");
                intent.setAction("DIAL_ACCEPT");
                intent.putExtra("DIAL_ACCEPT_ONAIR", msg);
                sendBroadcast(intent);

            } else if (phoneNumber.length() > 0) {
                // Dialling here checks the untrimmed length and not the line state. The non-AC
                // accept passes phoneNumber without trimming.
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
                            (deviceInfo.softwareApplication == 53 ? 0 : occupationOwner),
                            phoneNumber);
                    intent.setAction("DIAL_ACCEPT");
                    intent.putExtra("DIAL_ACCEPT_ONAIR", msg);
                }

                sendBroadcast(intent);

            }

        }

    }

}
