package de.beltatix.phonerset;
import android.util.Log;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.google.android.material.navigation.NavigationView;
import com.gs.core.light.GsLightsManager;
import de.beltatix.phonerset.CallerLine.CallerLine;
import de.beltatix.phonerset.Defines.LineStates;
import de.beltatix.phonerset.Defines.LineType;
import de.beltatix.phonerset.DeviceConfiguration.DeviceListDialog;
import de.beltatix.phonerset.LineCard.LineCard;
import de.beltatix.phonerset.PhonelightMessages.PhonelightLineStatus;
import de.beltatix.phonerset.Platform.Info;
import de.beltatix.phonerset.service.SqlConnectionListener;
import java.util.ArrayList;

public class MainActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener, LineCard.OnLineCardInteractionListener, DialpadDialog.OnInputListener,
        KeyEvent.Callback, StudioListAdapter.StudiotagCallback, DeviceListDialog.OnDeviceListDialogListener, PopupMenu.OnMenuItemClickListener,
        SqlConnectionListener {
    Button btnTransferCall;
    /**
     * This is set while a transfer is being prepared and cleared once the audio moves to an on-air
     * or hold line.
     */
    boolean transferStateEnabled;
    ImageButton btnPretalk;
    Button btnHold;
    ViewGroup btnOnAir1;
    ViewGroup btnOnAir2;
    ViewGroup btnOnAir3;
    ViewGroup btnOnAir4;
    Button btnCalldrop;
    /**
     * This is compared with a line's owner. Owner 0 counts as free, and any other owner greys out
     * the buttons.
     */
    private int occupationOwner;
    /**
     * These audio line numbers count as on air in addition to the four on-air lines of the caller
     * line.
     */
    private ArrayList<Integer> onAirAudioLines;
    /**
     * These audio line numbers count as hold in addition to the caller line's hold line.
     */
    private final ArrayList<Integer> holdAudioLines;
    private DeviceInfo deviceInfo;
    boolean isDialpadDialogShown;
    boolean isTransferButtonActive;
    int holdButtonVisibility;


    Animation animation;

    Info platformInfo;

    // Updates colours, labels, badges and animations of the call buttons for the given line
    public void updateButtonState(CallerLine callerLine)
    {


        // All colours are first worked out in locals and applied once at the end. With a null
        // status only the transfer button is disabled and every other view keeps its previous
        // look.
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

        // Two device models get the 36dp icon set and all others get the 30dp set.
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
        // This runs before the null check, so the transfer button is disabled on every update.
        // Only the pretalk case of the connected state enables it again.
        btnTransferCall.setEnabled(false);
        if (status != null) {
            Boolean enableOnAir1;
            // Slot 1 is enabled for any line type. It is enabled only when its line number is
            // neither 0 nor 255.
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
            // This stores the raw hold line number, which may be 255.
            holdButtonVisibility = holdLine;
            int nOnAirAvailable = enableOnAirButtons(enableOnAir1,enableOnAir2,enableOnAir3,enableOnAir4);

            // The hold label changes only while the audio is on the hold line. On-air indication
            // wins over hold-ready when both are set.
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

            if (holdLine == 255) {
                colorHold = R.color.DisableColor;
                colorTextHold = R.color.DisabledButtonText;
                btnHold.setEnabled(false);
            } else
                btnHold.setEnabled(true);

            // In the idle state the dialpad and transfer flags are reset, DTMF is turned off and
            // all animations stop. The call-drop button shows the lock label while the line is
            // locked.
            if (status.lineState == 0) {
                isDialpadDialogShown = false;
                isTransferButtonActive = false;
                if (status.lineLocked) {
                    colorCalldrop = R.color.Locked;
                    btnCalldrop.setText(R.string.lock);
                } else {
                    btnCalldrop.setText(R.string.drop);
                }
                // Every animation is cleared here because earlier incoming or outgoing updates may
                // have started it on the shared Animation object.
                btnPretalk.clearAnimation();
                btnHold.clearAnimation();
                for (ViewGroup viewButtonOnAir : onAirButtonsListArray())
                    viewButtonOnAir.clearAnimation();
                btnCalldrop.clearAnimation();
                btnTransferCall.setEnabled(false);
                btnTransferCall.clearAnimation();
                enableDTMF(false);
            } else if (LineStates.OUTGOING.contains(status.lineState)) {
                // For an outgoing call, the button whose line carries the audio gets its own
                // colour and all others ring with dark text. The checks run in the order pretalk,
                // hold, then on-air 1 to 4, so the first matching line number wins.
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
                // The custom light is closed before it is reopened, so each incoming update starts
                // it again.
                GsLightsManager.instance().closeCustom();
                GsLightsManager.instance().openCustom(0xff00ff00,2);
            } else if (status.lineState == 4) {
                btnCalldrop.setText(R.string.drop);
                enableDTMF(true);
                int audio = status.getAudio();
                // In the connected state the buttons stay usable only if the line is free (owner
                // 0) or owned by this occupationOwner, and the audio is not a pretalk line
                // belonging to the device other than this line's own pretalk line. Otherwise every
                // button is greyed out in the else branch.
                if ((status.lineOwner==0 || status.lineOwner==occupationOwner) &&
                    !(audio!=callerLine.getPretalkLine() && deviceInfo.getPretalkAudioLines().contains(audio))) {
                    // On the pretalk line the transfer button is enabled for non-AC lines only.
                    // While transferStateEnabled is set, it is highlighted and marked active.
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
                        // When the audio leaves pretalk for an on-air line, a pending transfer is
                        // dropped and the phone number is cleared.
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

                        // Audio 34 swaps the first on-air icon for the disabled AC icon.
                        if (audio == 34) {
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
                    // Foreign-owned lines also get the disabled icon set that matches the device
                    // model.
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

                // Transfer line states 2 to 5 are checked after the ownership branch, so for an
                // owned line they override the call-drop colour set above and make both call-drop
                // and transfer ring and animate.
                if (status.transferLineState==2 || status.transferLineState==3 || status.transferLineState==4 || status.transferLineState==5) {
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
                // In the connected state the pretalk, hold and on-air buttons never animate. Only
                // the transfer and call-drop buttons may keep blinking.
                btnPretalk.clearAnimation();
                btnHold.clearAnimation();
                for (ViewGroup viewButtonOnAir : onAirButtonsListArray())
                    viewButtonOnAir.clearAnimation();
            }

            // When exactly one on-air slot is available, -1 is passed instead of the first icon
            // id. With more slots, the first icon is kept, which may be the AC or disabled variant
            // chosen above.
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
}
