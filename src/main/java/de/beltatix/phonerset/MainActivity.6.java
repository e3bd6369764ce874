package de.beltatix.phonerset;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.navigation.NavigationView;
import de.beltatix.phonerset.CallerLine.CallerLine;
import de.beltatix.phonerset.Defines.LineStates;
import de.beltatix.phonerset.Defines.LineType;
import de.beltatix.phonerset.DeviceConfiguration.DeviceListDialog;
import de.beltatix.phonerset.LineCard.LineCard;
import de.beltatix.phonerset.PhonelightMessages.PhonelightDialAccept;
import de.beltatix.phonerset.PhonelightMessages.PhonelightDrop;
import de.beltatix.phonerset.PhonelightMessages.PhonelightLineStatus;
import de.beltatix.phonerset.PhonelightMessages.PhonelightMessage;
import de.beltatix.phonerset.PhonelightMessages.PhonelightOccupyChannel_Audioline;
import de.beltatix.phonerset.PhonelightMessages.PhonelightSendMessage;
import de.beltatix.phonerset.PhonelightMessages.PhonelightTransferChannel;
import de.beltatix.phonerset.Platform.Info;
import de.beltatix.phonerset.service.SqlConnectionListener;
import de.beltatix.phonerset.service.SqlService;
import de.beltatix.phonerset.studio.StudioConfig;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Main screen of the phoner set. It turns button, hook and menu events for the current caller line
 * into broadcast intents and keeps the buttons and menu in step with the line statuses.
 */
public class MainActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener, LineCard.OnLineCardInteractionListener,
        DialpadDialog.OnInputListener,
        KeyEvent.Callback, StudioListAdapter.StudiotagCallback, DeviceListDialog.OnDeviceListDialogListener, PopupMenu.OnMenuItemClickListener, SqlConnectionListener {

    String phoneNumber;
    boolean transferStateEnabled;
    boolean hasSQLAlarm;

    int databaseIndex;
    /**
     * Compared with a line's lineOwner. An owner of 0 or this value lets this workplace transfer,
     * drop or reuse the line.
     */
    private int occupationOwner;
    /**
     * Audio lines treated like the configured hold line when deciding whether a drop disconnects.
     */
    private final ArrayList<Integer> holdAudioLines;
    private int appWorkPlace;
    /**
     * Holds a View visibility constant. Only View.GONE is tested for.
     */
    int holdButtonVisibility;

    Button btnHold;
    Button btnCalldrop;
    ImageButton btnPretalk;
    ViewGroup btnOnAir1;
    ViewGroup btnOnAir2;
    ViewGroup btnOnAir3;
    ViewGroup btnOnAir4;

    PopupMenu functionPopupMenu;
    CallerLine currentCallerLine;
    Info platformInfo;
    StudioConfig currentStudio;

    private DeviceInfo deviceInfo;
    private SqlService sqlService;

    public  void onHookPickUp() {
        PhonelightMessage phonelightMessage;
        PhonelightLineStatus thisStatus = currentCallerLine.getLineStatus();
        Intent intent = new Intent();

        phoneNumber = getPhoneNumber();

        // Only a state-0 line with a non-empty number is recorded. A number of only spaces is
        // recorded but not dialled below, because this check does not trim.
        if ((phoneNumber.length() > 0) && (thisStatus != null) && (thisStatus.lineState == 0))
            addLastCallEntry(phoneNumber);

        // check pre-talk line conferencing state
        boolean pretalkConf = currentStudio.pretalkConferenceEnabled;
        if (thisStatus != null) {
            // In state 0 the voice call is switched even when no number was entered. In that case
            // nothing is dialled.
            if (thisStatus.lineState == 0) {
                if (phoneNumber.trim().length() > 0) {
                    // The conference check runs only when pretalk conferencing is disabled for the
                    // studio.
                    if (!pretalkConf)
                        checkConferenceState(currentCallerLine.getPretalkLine(), thisStatus);
                    phonelightMessage = new PhonelightDialAccept(appWorkPlace, currentCallerLine, currentCallerLine.getPretalkLine(), currentStudio.getStudioIdx(), occupationOwner, phoneNumber);
                    intent.setAction("DIAL_ACCEPT");
                    intent.putExtra("DIAL_ACCEPT_PRETALK", phonelightMessage);
                    sendBroadcast(intent);
                }
                switchVoiceCall(1);
            } else if (LineStates.INCOMING.contains(thisStatus.lineState)) {
                if (!pretalkConf)
                    checkConferenceState(currentCallerLine.getPretalkLine(), thisStatus);
                phonelightMessage = new PhonelightDialAccept(appWorkPlace, currentCallerLine, currentCallerLine.getPretalkLine(), currentStudio.getStudioIdx(), occupationOwner, "");
                intent.setAction("DIAL_ACCEPT");
                intent.putExtra("DIAL_ACCEPT_PRETALK", phonelightMessage);
                sendBroadcast(intent);
                switchVoiceCall(1);
            } else if ((thisStatus.lineState == 4) && (thisStatus.getAudio() == currentCallerLine.getHoldLine())) {
                // A held line is taken back only when its audio is on the line configured as hold
                // for this caller line.
                if (!pretalkConf)
                    checkConferenceState(currentCallerLine.getPretalkLine(), thisStatus);
                phonelightMessage = new PhonelightOccupyChannel_Audioline(appWorkPlace, currentCallerLine, currentCallerLine.getPretalkLine(), currentStudio.getStudioIdx(), occupationOwner, 1);
                intent.setAction("SET_AUDIO_LINE");
                intent.putExtra("AUDIO_LINE", phonelightMessage);
                sendBroadcast(intent);
                switchVoiceCall(1);
            }
        }
        // close dial pad ... GXV3350 and GXV3450 only
        if (platformInfo.is("GXV3350", "GXV3450")) closeDialPad();
    }

    // on drop button click
    public  void onDrop(View view) {
        // A button drop is always a soft drop with locking allowed.
        onDrop(false);
    }

    // on soft drop
    public  void onDrop() {
        onDrop(false);
    }

    public  void onDrop(boolean hook_drop) {
        // Always acts on the current caller line.
        onDrop(currentCallerLine, hook_drop, true);
    }

    public  void onDrop(CallerLine callerLine, boolean hook_drop, boolean allow_locking) {
        PhonelightSendMessage phonelightMessage;
        Intent intent = new Intent();
        // Read before the status check, so callerLine must not be null.
        int hold_cfg = callerLine.getHoldLine();

        if (callerLine.getLineStatus() != null) {
            PhonelightLineStatus thisStatus = callerLine.getLineStatus();

            // Locking replaces dropping only for a state-0 line on a soft drop, and only when the
            // caller allows it.
            if (allow_locking && (thisStatus.lineState == 0) && !hook_drop) {
                lockLine(callerLine);
            } else if ((thisStatus.lineState == 4) && !hook_drop && ((thisStatus.transferLineState == 2) || (thisStatus.transferLineState == 3) || (thisStatus.transferLineState == 4) || (thisStatus.transferLineState == 5))) {
                // The transfer message goes out only when the line has no owner (0) or belongs to
                // this workplace. Otherwise the drop does nothing.
                if ((thisStatus.lineOwner == 0) || (thisStatus.lineOwner == occupationOwner)) {
                    phonelightMessage = new PhonelightTransferChannel(appWorkPlace, callerLine, currentCallerLine.getPretalkLine(), currentStudio.getStudioIdx(), 0x43, "");
                    intent.setAction("TRANSFER_CALL");
                    intent.putExtra("TRANSFER_CALL", phonelightMessage);
                    sendBroadcast(intent);
                }
            } else if (LineStates.OUTGOING.contains(thisStatus.lineState) || LineStates.INCOMING.contains(thisStatus.lineState)) {
                disconnectLine(hook_drop);
            } else {

                // Non-AC lines fall through here when the state is 0 or below, or when the audio
                // is off the pretalk line or owned by another workplace, and one of these holds:
                // hook drop, audio on neither the configured hold line nor any entry in
                // holdAudioLines, or foreign ownership. Nothing is sent then, and only a hook drop
                // switches the voice call to mode 2.
                if ((thisStatus.getLineType() != LineType.AC) && ((thisStatus.lineState <= 0) || (((thisStatus.getAudio() != currentCallerLine.getPretalkLine()) || ((thisStatus.lineOwner != 0) && (thisStatus.lineOwner != occupationOwner))) && (hook_drop || ((thisStatus.getAudio() != hold_cfg) && !holdAudioLines.contains(thisStatus.getAudio())) || ((thisStatus.lineOwner != 0) && (thisStatus.lineOwner != occupationOwner)))))) {
                    if (hook_drop) switchVoiceCall(2);
                } else if ((thisStatus.getLineType() == LineType.AC) && (thisStatus.getAudio() != callerLine.getOnAirLine(0))) {
                    phonelightMessage = new PhonelightDrop(callerLine, thisStatus.location);
                    intent.setAction("DROP");
                    intent.putExtra("CALLER_LINE_TAG", CallerLine.getTag(thisStatus));
                    intent.putExtra("DROP", phonelightMessage);
                    sendBroadcast(intent);
                    if (hook_drop) switchVoiceCall(2);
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

    public  void updateUIElements(CallerLine callerLine) {
        // If the studio reports no statuses, both stay false. That hides "drop all" and titles the
        // lock item "unlock all".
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
                        || ((status.lineState == 4) && ((status.getAudio() == callerLine.getPretalkLine()) || (status.getAudio() == currentCallerLine.getHoldLine())));
            }
            // Button states are refreshed only for the current line. Line cards and the function
            // menu are refreshed for any line.
            if (callerLine == currentCallerLine)
                updateButtonState(callerLine);
            updateLineCards(callerLine);
            updateFunctionMenu(someLinesUnlocked, someLinesConnected);
        }
    }

    public  void updateFunctionMenu(boolean someLinesUnlocked, boolean someLinesConnected) {
        if (functionPopupMenu != null) {
            functionPopupMenu.getMenu().findItem(R.id.popup_item_dropall).setVisible(someLinesConnected);
            // Reads "lock all" while at least one line is unlocked, and "unlock all" only when
            // none is.
            functionPopupMenu.getMenu().findItem(R.id.popup_item_lockall).setTitle((someLinesUnlocked) ? R.string.lock_all : R.string.unlock_all);
            // The phone book item and the SQL alarm are refreshed only with database support and a
            // databaseIndex of 5 or less.
            if ((currentStudio.hasDatabaseSupport()) && (databaseIndex <= 5)) {
                functionPopupMenu.getMenu().findItem(R.id.popup_phoneBook).setVisible(currentStudio.hasDatabaseSupport());
                // The alarm flag and phone book colour follow the SQL connection on every UI
                // refresh, not only when it changes.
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
            functionPopupMenu.getMenu().findItem(R.id.popup_lastCalls).setVisible(!platformInfo.is("GXV3350", "GXV3450"));
        }
    }

    //END-SECTION: UI update

    public  void transferCall(View view) {
        // Uses the number currently entered as the transfer target.
        callTransfer(getPhoneNumber());
    }

    public  void callTransfer() {
        // An empty number ends transfer mode when the transfer state is 0.
        callTransfer("");
    }

    public  void callTransfer(String transferNumber) {
        PhonelightTransferChannel phonelightTransferChannel = null;
        PhonelightLineStatus thisStatus = currentCallerLine.getLineStatus();
        if (thisStatus != null) {
            // Transfer acts only on a state-4 line whose audio is on the pretalk line. Any other
            // state is ignored.
            if ((thisStatus.lineState == 4) && (thisStatus.getAudio() == currentCallerLine.getPretalkLine())) {
                // The first call only enters transfer mode and clears the number. Nothing is sent
                // until the next call.
                if (!transferStateEnabled) {
                    transferStateEnabled = true;
                    setPhoneNumber("");
                    updateUIElements();
                } else if ((thisStatus.transferLineState == 2) || (thisStatus.transferLineState == 4) || (thisStatus.transferLineState == 5)) {
                    phonelightTransferChannel = new PhonelightTransferChannel(appWorkPlace, currentCallerLine, currentCallerLine.getPretalkLine(), currentStudio.getStudioIdx(), 0x42, "");
                    transferStateEnabled = false;
                    updateUIElements();
                } else if (thisStatus.transferLineState == 0) {
                    // An empty number cancels transfer mode instead of sending. callTransfer()
                    // relies on this.
                    if (transferNumber.length() > 0) {
                        phonelightTransferChannel = new PhonelightTransferChannel(appWorkPlace, currentCallerLine, currentCallerLine.getPretalkLine(), currentStudio.getStudioIdx(), 0x40, transferNumber);
                    } else {
                        transferStateEnabled = false;
                        updateUIElements();
                    }
                }
            }

            // At most one message is built per call. No message means only local state changed.
            if (phonelightTransferChannel != null) {
                Intent intent = new Intent();
                intent.setAction("TRANSFER_CALL");
                intent.putExtra("TRANSFER_CALL", phonelightTransferChannel);
                sendBroadcast(intent);
            }
        }
    }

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
            // With two buttons available, both are hidden under these conditions, yet the method
            // still returns 2.
            if ((deviceInfo.softwareApplication == 53) && (holdButtonVisibility == View.GONE) && (platformInfo.is("GXV3370", "GXV3380", "GXV3480"))){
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
    public  List<ViewGroup> onAirButtonsListArray()
    {
        // Null buttons are dropped, so the list keeps the order but may hold fewer than four
        // entries.
        ViewGroup[] numOnAirButtons = {btnOnAir1, btnOnAir2, btnOnAir3, btnOnAir4};
        return  new ArrayList<ViewGroup>(Arrays.asList(numOnAirButtons).stream()
                .filter(padButton -> padButton != null)
                .collect(Collectors.toList()));

    }
    private  void onAir_table_layout_resizing(int resizeWidthLayout, int resizeHeightLayout, int resizeMarginLayout){
        ViewGroup onAirFrame = null;
        if (onAirFrame!= null) {
            onAirFrame.getLayoutParams().width = resizeWidthLayout;
            onAirFrame.getLayoutParams().height = resizeHeightLayout;
        }
    }
    private  void layoutResizing(int resizeWidthLayout, int resizeHeightLayout, int resizeMarginLayout) {
        // One LayoutParams instance is shared by the pretalk and hold buttons, so both get the
        // same size and start margin.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(resizeWidthLayout, resizeHeightLayout);
        layoutParams.setMarginStart(resizeMarginLayout);
        btnPretalk.setLayoutParams(layoutParams);
        btnHold.setLayoutParams(layoutParams);
        // Hold button visibility is enforced here only for software application 53. Otherwise it
        // is left as it was.
        if (deviceInfo.softwareApplication == 53) {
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
}
