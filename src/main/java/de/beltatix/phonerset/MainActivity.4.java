package de.beltatix.phonerset;
import android.content.Intent;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.PopupMenu;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.helper.widget.Flow;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentContainerView;
import androidx.fragment.app.FragmentManager;

import com.google.android.material.navigation.NavigationView;
import com.gs.phone.api.audio.AudioRouteApi;
import de.beltatix.phonerset.AlertDialogs.ErrorResponseDialog;
import de.beltatix.phonerset.CallerLine.CallerLine;
import de.beltatix.phonerset.Defines.LineStates;
import de.beltatix.phonerset.Defines.LineType;
import de.beltatix.phonerset.DeviceConfiguration.DeviceListDialog;
import de.beltatix.phonerset.LineCard.LineCard;
import de.beltatix.phonerset.PhonelightMessages.PhonelightAudioCodecDialAccept;
import de.beltatix.phonerset.PhonelightMessages.PhonelightDialAccept;
import de.beltatix.phonerset.PhonelightMessages.PhonelightDrop;
import de.beltatix.phonerset.PhonelightMessages.PhonelightLineStatus;
import de.beltatix.phonerset.PhonelightMessages.PhonelightMessage;
import de.beltatix.phonerset.PhonelightMessages.PhonelightOccupyChannel_Audioline;
import de.beltatix.phonerset.Platform.Info;
import de.beltatix.phonerset.service.SqlConnectionListener;
import de.beltatix.phonerset.studio.StudioConfig;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class MainActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener, LineCard.OnLineCardInteractionListener, DialpadDialog.OnInputListener, KeyEvent.Callback, StudioListAdapter.StudiotagCallback, DeviceListDialog.OnDeviceListDialogListener, PopupMenu.OnMenuItemClickListener, SqlConnectionListener {

    private FragmentManager lineFragmentManager;
    /**
     * Container view ids in creation order. The Flow lays cards out in this order.
     */
    private final List<Integer> lineCardFragmentIds;
    private int occupationOwner;  // phonelight owner value used when occupying lines
    private int appWorkPlace;
    private DeviceInfo deviceInfo;
    Button btnHold;
    ImageButton btnPretalk;
    StudioConfig currentStudio;
    ErrorResponseDialog errorDialog;
    Info platformInfo;

    /**
     * Consulted before dropping an outgoing line, so a ringing line routed on air is not dropped.
     */
    private ArrayList<Integer> onAirAudioLines;  // audio lines currently on air

    private void createLines(CallerLines callerLines) {
        ConstraintLayout linesContainer = findViewById(R.id.callerLinesContainer);
        Flow flow = linesContainer.findViewById(R.id.linesFlow);  // flow view layouts the linecards

        if (lineFragmentManager == null) lineFragmentManager = getSupportFragmentManager();

        List<View> oldLines = new ArrayList<>();
        for (int i = 0; i < linesContainer.getChildCount(); i++) {  // get all old lines
            View child = linesContainer.getChildAt(i);
            if (child != flow) {
                int childId = child.getId();
                Fragment fragment = lineFragmentManager.findFragmentById(childId);
                if (fragment != null) {
                    // commitNow detaches the fragment before its container view is removed below.
                    // A queued commit would run against a container that is already gone.
                    lineFragmentManager.beginTransaction().remove(fragment).commitNow();  // removes the fragment instance immediately from the lineFragmentManager
                }
                // Children are collected and removed after the loop, because removing inside it
                // would shift the indexes of getChildAt.
                oldLines.add(child);  // store the children for removal later outside of this for loop
            }
        }
        oldLines.stream().forEach(line ->linesContainer.removeView(line));  // remove the old layouts from the view only, not from the fragment manager
        lineCardFragmentIds.clear();  // clear the old list of lines for the flow view

        // set max number of items per line in flow depending on platform and number of lines
        if (flow != null) {
            // Worked example: GXV3450 with 10 lines gives 3 per row. With 5 lines and application
            // other than 51 it gives 2. Application 51 with 5 lines gives 1.
            if ((platformInfo.is("GXV3350", "GXV3450")) && callerLines.size() > 8) {
                flow.setMaxElementsWrap(3);
            } else if (deviceInfo.softwareApplication != 51 && ((platformInfo.is("GXV3350", "GXV3450") && callerLines.size() > 2) || (platformInfo.is("GXV3470") && callerLines.size() > 6) || (platformInfo.is("GXV3370", "GXV3480") && callerLines.size() > 8))) {
                flow.setMaxElementsWrap(2);
            } else {
                flow.setMaxElementsWrap(1);
            }
        }

        linesContainer.removeView(flow);

        try {
            if (callerLines.size() > 0) {
                final int linecardLayout = R.layout.fragment_linecard_dynamic;

                AtomicInteger linecardIdx = new AtomicInteger(1);
                callerLines.getAll().stream().forEach(callerLine -> {
                    try {
                        String callerLineTag = callerLine.getTag();

                        final int lineCardId = View.generateViewId();
                        FragmentContainerView container = new FragmentContainerView(this);
                        int containerViewId = View.generateViewId();
                        container.setId(containerViewId);

                        // Zero width and height mean match-constraint, so the Flow sizes the card.
                        // The height is then capped at 200 px.
                        ConstraintLayout.LayoutParams params = new ConstraintLayout.LayoutParams(0, 0);
                        params.matchConstraintMaxHeight = 200;  // limit the height of the container/linecards
                        container.setLayoutParams(params);

                        linesContainer.addView(container);

                        LineCard lineCard;

                        // Applications 57 and 50 get no index label on their cards.
                        if (deviceInfo.softwareApplication == 57 || deviceInfo.softwareApplication == 50) {
                            lineCard = LineCard.create(callerLine, linecardLayout, lineCardId);
                        } else {
                            lineCard = LineCard.create(callerLine, linecardLayout, linecardIdx.toString(), lineCardId);
                        }
                        lineFragmentManager.beginTransaction().replace(containerViewId, lineCard, callerLineTag).commit();
                        lineCardFragmentIds.add(containerViewId);
                    } catch (IllegalStateException e) {
                        Log.e("MainActivity", "createLines: fragment state exception ", e);
                    }
                    // Incremented even when the card failed, so the label follows the position in
                    // callerLines. For example, if the second line throws, the third card still
                    // shows "3".
                    linecardIdx.getAndIncrement();
                });

                // re-add the flow layout after all linecards/fragments are added
                if (flow!=null) {
                    ViewParent parent;
                    parent = flow.getParent();
                    if (parent!= null && parent instanceof ViewGroup) {
                        ((ViewGroup)parent).removeView(flow);
                    }
                    // The Flow goes back in at index 0, after the new containers exist, so its
                    // referenced ids resolve to views already in this layout.
                    linesContainer.addView(flow, 0);
                    // Referenced ids are set before and after executePendingTransactions, because
                    // the replace commits above are asynchronous and the fragment views may only
                    // attach while pending work is flushed.
                    flow.setReferencedIds(lineCardFragmentIds.stream().mapToInt(integer -> integer).toArray());
                    lineFragmentManager.executePendingTransactions();
                    linesContainer.invalidate();
                    flow.setReferencedIds(lineCardFragmentIds.stream().mapToInt(integer -> integer).toArray());
                }
                closeErrorDialog();
            } else if (!errorDialog.isAdded()) {
                showConfigErrorDialog(getResources().getString(R.string.no_caller_lines), getResources().getString(R.string.check_configurations));
            }
        } catch (NullPointerException e) {
            Log.e("MainActivity", String.format("createLines: Failed to create lines %s", e));
        }
    }

    boolean isLineCardClicked;
    CallerLine currentCallerLine;
    String phoneNumber;

    @Override
    public void onLineSelected(String linecardTag) {
        boolean lineChanged = false;  // true if the line has changed after tapping on the linecard (new session)

        isLineCardClicked = true;
        CallerLine selectedCallerLine =  findCallerLine(linecardTag);
        // Tapping the same card again leaves lineChanged false. Only that case may drop, accept or
        // switch hold and pretalk below. A first tap on another card only selects it.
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
        if (deviceInfo.softwareApplication==53) {
            onAir3_cfg = currentCallerLine.getOnAirLine(2);
            onAir4_cfg = currentCallerLine.getOnAirLine(3);
        }
        
        
        if (status != null) {
            // A number reported by the line status wins over the number typed into the dial input.
            if (status.phoneNumber.length()>0) {
                phoneNumber = status.phoneNumber;
            } else {
                phoneNumber = getPhoneNumber();
            }
            Intent intent = new Intent();
            PhonelightMessage pho;

            // On these models an idle line with no number opens the dialpad. Processing continues,
            // so a number already typed is still dialled below.
            if (platformInfo.is("GXV3350","GXV3450") && status.phoneNumber.length() ==0 && status.lineState == 0)// special handling for GXV3350/GXV3450
            {
                PhonerCommands.AUDIO_STATUS = 4;
                showDialPad();
            }

            boolean pretalkConf = currentStudio.pretalkConferenceEnabled;

            if (status.lineState == 0 && phoneNumber.trim().length() > 0 ) {
                // if no line is currently on pretalk and there's a new number to dial -> new phone/pretalk session
                if (currentCallerLine.getLineType() == LineType.AC) {
                    Intent temp = new Intent("DIAL_ACCEPT");
                    // Audio-codec lines need two broadcasts: the codec dial accept, then an
                    // explicit routing of the audio to the pretalk channel.
                    temp.putExtra("DIAL_ACCEPT_PRETALK", new PhonelightAudioCodecDialAccept(appWorkPlace, currentCallerLine, 0, phoneNumber.trim()));
                    sendBroadcast(temp);

                    // The last argument is 0 for application 53 and 1 for all others.
                    pho = new PhonelightOccupyChannel_Audioline(appWorkPlace, currentCallerLine.getAbsoluteLineIdx(), currentCallerLine.getPretalkLine(), currentStudio.getStudioIdx(), occupationOwner, (deviceInfo.softwareApplication == 53 ? 0 : 1));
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
                    // When pretalk conference is disabled, the conference state is checked before
                    // the call is accepted onto pretalk.
                    checkConferenceState(currentCallerLine.getPretalkLine(),  status);
                }
                if (currentCallerLine.getLineType() == LineType.AC) {
                    Intent temp = new Intent("DIAL_ACCEPT");
                    // for Audiocode lines an additional audio codec dial accept message is sent
                    temp.putExtra("DIAL_ACCEPT_PRETALK", new PhonelightAudioCodecDialAccept(appWorkPlace, currentCallerLine, 0, phoneNumber.trim()));
                    sendBroadcast(temp);

                    pho = new PhonelightOccupyChannel_Audioline(appWorkPlace, currentCallerLine.getAbsoluteLineIdx(), currentCallerLine.getPretalkLine(), currentStudio.getStudioIdx(), occupationOwner, (deviceInfo.softwareApplication == 53 ? 0 : 1));
                    intent.setAction("SET_AUDIO_LINE");
                    intent.putExtra("AUDIO_LINE", pho);
                    sendBroadcast(intent); // route the audio to the pretalk line

                } else {
                    pho = new PhonelightDialAccept(appWorkPlace, currentCallerLine, currentCallerLine.getPretalkLine(), currentStudio.getStudioIdx(), occupationOwner, phoneNumber.trim());
                    intent.setAction("DIAL_ACCEPT");
                    intent.putExtra("DIAL_ACCEPT_PRETALK", pho);
                    sendBroadcast(intent);
                }
            } else if (status.lineState == 4 && !lineChanged) {
                // Use cases:
                // - Line is connected to the hold channel
                // - Line is connected to the pretalk channel
                // - Line is connected to an onair line

                if (phoneNumber.trim().length()>0) setPhoneNumber("");

                // Application 53 reuses the button handlers with a null view, so hold and pretalk
                // follow the same path as a button tap.
                if (deviceInfo.softwareApplication==53 && btnHold.isShown() && btnHold.isEnabled() ) {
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
        // Runs for every tap, including when the line has no status.
        updateUIElements();
    }

    @Override
    public boolean onLineLock(String linecardTag) {
        // Only GXV3350 and GXV3450 handle a long press. Returning true consumes it on every
        // platform.
        if (platformInfo.is("GXV3350","GXV3450")) {
            // if the current line is available, lock the selected line
            if (currentCallerLine.getLineStatus().lineState == 0) {
                lockLine(findCallerLine(linecardTag));
            } else {  // otherwise drop the current line
                onDrop();
            }
        }
        return true;
    }

    @Override
    public StudioConfig requestStudio() {
        return currentStudio;
    }

    boolean audioSwitchAvailable;
    public void switchVoiceCall() {
        // Target 0 means toggle between handset and speaker.
        switchVoiceCall(0, false);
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
        // An explicit target device forces the switch even on platforms without audio switching.
        if (audioSwitchAvailable || targetAudioDevice != 0) {  // switching is only done on capable platforms or for an explicit target device
            int onSpeaker = platformInfo.is("GXV3380", "GXV3480") ? R.drawable.ic_speaker_42 : R.drawable.ic_speaker_32;
            int onHandset = platformInfo.is("GXV3380", "GXV3480") ? R.drawable.ic_call_42 : R.drawable.ic_call_32dp;

            // Java binds && tighter than ||, so the test reads (not ringing and target 1) or
            // (target 0 and voice not on handset). With target 0 and voice on the speaker, this
            // branch switches to handset even while ringing.
            if (!isAudiblyRinging && targetAudioDevice==1 || targetAudioDevice==0  && !AudioRouteApi.isVoiceOnHandset()) {   // handset requested or toggling away from the speaker
                AudioRouteApi.switchVoiceToHandset();  // Switch to handset / headset
            } else if (isAudiblyRinging || targetAudioDevice==2  || targetAudioDevice==0  && !AudioRouteApi.isVoiceOnSpeaker())  {    // ringing, speaker requested or toggling away from the handset
                AudioRouteApi.switchVoiceToSpeaker();   // Switch to speaker
            }

            // The icon is read back from the actual route after the switch, so it matches even
            // when neither branch ran.
            btnPretalk.setImageDrawable(getDrawable(AudioRouteApi.isVoiceOnHandset() ? onHandset : onSpeaker));
        }
    }

    public void phonebookCall(String contactNumber) {
        Intent intent = new Intent();
        // Overwritten even with null. In that case nothing is broadcast.
        phoneNumber = contactNumber;
        if (phoneNumber != null) {
            if (phoneNumber.trim().length() > 0) {
                // The number is sent untrimmed here, unlike the dial path in onLineSelected.
                PhonelightMessage pho = new PhonelightDialAccept(appWorkPlace, currentCallerLine, currentCallerLine.getPretalkLine(), currentStudio.getStudioIdx(), occupationOwner, phoneNumber);
                intent.setAction("DIAL_ACCEPT");
                intent.putExtra("DIAL_ACCEPT_PRETALK", pho);
            }
            sendBroadcast(intent);
        }
    }

}
