package de.beltatix.phonerset;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.Ringtone;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.PopupMenu;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.content.res.AppCompatResources;

import com.google.android.material.navigation.NavigationView;
import com.gs.core.light.GsLightsManager;
import com.gs.phone.api.audio.AudioRouteApi;
import de.beltatix.phonerset.CallerLine.CallerLine;
import de.beltatix.phonerset.Defines.ClearCause;
import de.beltatix.phonerset.Defines.LineStates;
import de.beltatix.phonerset.Defines.LineType;
import de.beltatix.phonerset.DeviceConfiguration.DeviceListDialog;
import de.beltatix.phonerset.LineCard.LineCard;
import de.beltatix.phonerset.PhonelightMessages.PhonelightLineStatus;
import de.beltatix.phonerset.service.SqlConnectionListener;
import de.beltatix.phonerset.studio.StudioConfig;
import de.beltatix.phonerset.studio.StudioInfo;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Central screen that mirrors each caller line's status onto its line card and keeps the
 * microphone, ringtone, LED and voice route in step with all lines of the current studio.
 */
public class MainActivity extends AppCompatActivity
	implements
	NavigationView.OnNavigationItemSelectedListener,
	LineCard.OnLineCardInteractionListener,
	DialpadDialog.OnInputListener,
	KeyEvent.Callback,
	StudioListAdapter.StudiotagCallback,
	DeviceListDialog.OnDeviceListDialogListener,
	PopupMenu.OnMenuItemClickListener,
	SqlConnectionListener {
	Animation animation;
	ViewGroup btnOnAir1;
	ViewGroup btnOnAir2;
	ViewGroup btnOnAir3;
	ViewGroup btnOnAir4;

	StudioConfig currentStudio;

	boolean isAudioOnHandset;
	String phoneNumber;
	Ringtone ringtone;
	private ArrayList<Integer> onAirAudioLines;
	private final ArrayList<Integer> holdAudioLines;
	int TCP_CONNECTED;
	boolean hasSQLAlarm;
	List<String> localLastcalledList;
	List<Integer> ringtoneInstanceCheck;

	// evaluate this in case of "L2 = CallTransfer" mode, where
	// only "Transfer" is active and no other line can be selected
	boolean transferStateEnabled = false;

	CallerLine currentCallerLine;

	/**
	 * setButtonsIcons sets new onAir Icons for the onAir Buttons
	 */
	public void setButtonsIcons(int onAirIcon1, int onAirIcon2, int onAirIcon3, int onAirIcon4) {
		// -1 means no icon, but only for the first button, which is then hidden with GONE so it
		// takes no space.
		Drawable oa1;
		if (onAirIcon1 != -1) {
			oa1 = AppCompatResources.getDrawable(this, onAirIcon1);
		} else {
			oa1 = null;
		}
		ImageView btnIcon = btnOnAir1.findViewById(R.id.btnOnAir1Icon);
		btnIcon.setImageDrawable(oa1);
		btnIcon.setVisibility(onAirIcon1 != -1 ? View.VISIBLE : View.GONE);

		Drawable oa2 = AppCompatResources.getDrawable(this, onAirIcon2);
		btnIcon = btnOnAir2.findViewById(R.id.btnOnAir2Icon);
		btnIcon.setImageDrawable(oa2);

		Drawable oa3 = AppCompatResources.getDrawable(this, onAirIcon3);
		btnIcon = btnOnAir3.findViewById(R.id.btnOnAir3Icon);
		btnIcon.setImageDrawable(oa3);

		Drawable oa4 = AppCompatResources.getDrawable(this, onAirIcon4);
		btnIcon = btnOnAir4.findViewById(R.id.btnOnAir4Icon);
		btnIcon.setImageDrawable(oa4);
	}

	/**
	 * Wraps a single line so it takes the same null and missing-card handling as the set version.
	 */
	public void updateLineCards(CallerLine callerLine) {
		updateLineCards(CallerLines.create(new CallerLine[]{callerLine}));
	}

	/**
	 * Nothing changes without a current studio or with a null set. Null entries and lines without
	 * a card fragment are skipped.
	 */
	public void updateLineCards(CallerLines callerLines) {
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

			// The AC background is set only while the line is not idle, and nothing in this method
			// resets it.
			if (status.getLineType() == LineType.AC && status.lineState != 0) {
				Log.d("MainActivity", String.format("updateLineCards: set background"));
				lc.setBackground(R.color.ACLinecard);
			}

			ImageView icon1 = lcView.findViewById(R.id.onAirIcon1);
			ImageView icon2 = lcView.findViewById(R.id.onAirIcon2);
			ImageView icon3 = lcView.findViewById(R.id.onAirIcon3);
			ImageView icon4 = lcView.findViewById(R.id.onAirIcon4);

			ImageView onAirIcons[] = {icon1, icon2, icon3, icon4};
			List<ImageView> onAirBadges = new ArrayList<>(Arrays.asList(onAirIcons));

			if (status.lineState == 0) {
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
				// The blink starts only when no animation is running, so repeated updates do not
				// restart it.
				if (colorContainer.getAnimation() == null) {
					colorContainer.startAnimation(animation);
				}
				lc.setState(LineCard.LineCardState.RINGING);
				// Only audioMode 2 shows the HD icon.
				lcView.findViewById(R.id.icHD).setVisibility(status.audioMode == 2 ? View.VISIBLE : View.INVISIBLE);

			} else if (status.lineState == 4) {
				lcView.findViewById(R.id.lineCardColorContainer).clearAnimation();
				// connected line already in use/occupied by another device
				// set line color states according to current line status

				boolean isOccupied = status.lineOwner != 0 && status.lineOwner != occupationOwner;
				// AC lines never go to OCCUPIED here, even with a foreign owner.
				if (status.getLineType() != LineType.AC && isOccupied) {
					lc.setState(LineCard.LineCardState.OCCUPIED);

					// check if line is active in pretalk
				} else if ( status.getAudio() == callerLine.getPretalkLine() || deviceInfo.getPretalkAudioLines().contains(status.getAudio()) ) {
					// Audio on a pretalk line that is not this line's own still counts as
					// occupied.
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
				boolean isOnAir = currentStudio.isMagicCoreStudio() && status.getAudio() == 34;
				((ImageView) lcView.findViewById(R.id.onAirIcon1)).setImageResource(
					isOnAir ? R.drawable.ic_ac_36_disabled : R.drawable.ic_one_36dp
				);

				// visualize onAir assignment with the onAir-buttons
				if (!xFaderMode) {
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
				lc.setState(LineCard.LineCardState.UNKNOWN);

			} else {
				lc.setState(LineCard.LineCardState.IDLE);
			}
		}
	}


	private void updateLineStatus() {
		updateLineStatus(currentCallerLine);
	}

	private void updateLineStatus(CallerLine callerLine) {
		updateLineStatus(new ArrayList<CallerLine>(Arrays.asList(callerLine)));
	}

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
			if (status == null || status.lineState == -1) {
				continue;
			}

			// This is set when a connected line carries audio other than its own pretalk line.
			isAnyDialStringSet = isAnyDialStringSet || (status.lineState == 4 && status.getAudio() != cl.getPretalkLine());
			isAnyLineUnlocked = isAnyLineUnlocked || !status.lineLocked;
			inPretalk = inPretalk || cl.isInPretalk();
			ringtoneMuted = ringtoneMuted || status.muteRingtone;
		}

		final List<Integer> checkRingingLines = new ArrayList<>();
		int checkRingingLine = 0;
		// This is rebuilt on every update, so it holds only the current pass.
		ringtoneInstanceCheck = new ArrayList<>();
		final List<Integer> outgoingLines = new ArrayList<>();
		int checkOutgoingLine = 0;
		boolean anyPretalkCheck = false;
		int checkPretalkLine = 0;

		// calc run through lines
		for (CallerLine cl: currentStudio.callerLines.getAll()) {
			PhonelightLineStatus lineStatus = cl.getLineStatus();
			if (lineStatus != null) {
				// Only whether these lists are empty, and anyPretalkCheck, are read below. If
				// studioInfo.size() is 0, all of them stay empty and no ringtone plays.
				for (int calcRunThroughLines = 0; calcRunThroughLines < studioInfo.size(); calcRunThroughLines++) {
					// check for ringing
					if (LineStates.INCOMING.contains(lineStatus.lineState)) {
						// increment ringtone instance
						checkRingingLines.add(calcRunThroughLines);
						ringtoneInstanceCheck.add(calcRunThroughLines);
						checkRingingLine += calcRunThroughLines;

					}

					// check if line is connected
					if (lineStatus.lineState == 4) {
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
		// The microphone stays muted unless at least one line is in pretalk.
		am.setMicrophoneMute(!inPretalk);

		for (CallerLine callerLine: callerLines) {
			if (callerLine == null) continue;
			if (callerLine.getLineStatus() == null) continue;
			PhonelightLineStatus status  = callerLine.getLineStatus();

			if (getPhoneNumber().trim().length() == 0 && (status != null && status.lineState == 0) && !(connectedLines.size() != 0 || isAnyDialStringSet) && LineStates.INCOMING.contains(status.lineState) && currentCallerLine.getLineIdx() != callerLine.getLineIdx()) {
				setCurrentCallerLine(callerLine);
				transferStateEnabled = false;
			}

			// The LED is on while any line is connected. Failures are only logged, so the rest of
			// the status update still runs.
			try {
				if (connectedLines.size() > 0) {
					GsLightsManager.instance().openCustom(0xFF00FF00, 3);
				} else {
					GsLightsManager.instance().closeCustom();
				}
			} catch (Exception e) {
				Log.e("MainActivity", String.format("Could not enable integrated LED: %s", e.getMessage()));
			}

			// Fall back to the first line of the studio. If that is null too, the whole update
			// stops and later lines in the list are not processed.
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
				// A clear cause is shown only on an idle line and only when it changed.
				if (status.lineState == 0 && callerLine.clearCauseChanged(clearCause)) {
					lc.setScreeningInformation(clearCause != null ? clearCause.getMessage() : "", "", "", "");
					// reset clear cause after a few seconds
					final Timer resetClearCauseTimer = new Timer();
					resetClearCauseTimer.schedule(new TimerTask() {
						public void run() {
							MainActivity.this.runOnUiThread(()-> {
								ClearCause recentClearCause = callerLine.getRecentClearCause();
								if (recentClearCause != null && !callerLine.clearCauseChanged(clearCause) && callerLine.getLineStatus().lineState == 0) {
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
					boolean transferStartup = callerLine.getLineStatus().lineState == 4 && callerLine.getLineStatus().transferLineState == 0 && callerLine.getLineStatus().transferLineState > 0;
					boolean abortTransfer = callerLine.getLineStatus().lineState == 0;
					if (transferStartup) {
						transferStateEnabled = false;
						setPhoneNumber("", false);
					} else if (abortTransfer) {
						transferStateEnabled = false;
						setPhoneNumber("", true);
					}
				} else if ((callerLine.getLineStatus() == null || callerLine.getLineStatus().lineState > 0)
					&& callerLine.getLineStatus().lineState == 0) {
					// clear callerID if call was cleared
					setPhoneNumber("");
				}

				if (LineStates.OUTGOING.contains(callerLine.getLineStatus().lineState) || LineStates.INCOMING.contains(callerLine.getLineStatus().lineState) ) {
					// don't allow editing of phone number
					String telNumber = getPhoneNumber();
					// save current phone number
					lastCallerNumber = telNumber.length() > 0 ? telNumber : lastCallerNumber;
					// A single space locks the number field while still trimming to length 0 for
					// the empty-number check above.
					setPhoneNumber(" ", false);
				} else if (callerLine.getLineStatus().lineState == 4 && !transferStateEnabled) {
					setPhoneNumber(true);
				} else {
					setPhoneNumber(true);
				}
			}

			hasSQLAlarm = !sqlConnected;
			nav_menu_alarm_status();

			notificationElements(TCP_CONNECTED);
			alarmStudioVisibility(TCP_CONNECTED);

			updateUIElements(callerLine);

			isAudioOnHandset = AudioRouteApi.isVoiceOnHandset();
			// The ringtone plays only when some line rings, no line is in pretalk and no line asks
			// for a muted ringtone.
			boolean playRingtone = checkRingingLines.size() > 0 && !anyPretalkCheck && !ringtoneMuted;
			// On HDMI, route code 1 is used for the handset and 2 otherwise.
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
	 * Speaker is checked before handset. Code 2 is speaker and 1 is handset. With neither active,
	 * the route is left unchanged.
	 */
	private void updateAudioRoutes(boolean playRingtone) {
		if (AudioRouteApi.isVoiceOnSpeaker()) {
			switchVoiceCall(2, playRingtone);
		} else {
			if (AudioRouteApi.isVoiceOnHandset()) {
				switchVoiceCall(1, playRingtone);
			}
		}
	}

	/**
	 * Studios with database support only log the number, and no entry is stored.
	 */
	public void addLastCallEntry(String number){
		if (!currentStudio.hasDatabaseSupport()) {
			Log.d("MainActivity", String.format("addLastCallEntry [Local]: %s", number));
			addLocalLastCaller(number);
		} else {
			Log.d("MainActivity", String.format("addLastCallEntry [DB][NotImplemented]: %s", number));
			// TODO: implement remote "last caller" list
		}
	}

	/**
	 * Newest entries go first and the list is capped at 10. Adding an eleventh entry drops the
	 * oldest one.
	 */
	public void addLocalLastCaller(String number) {
		Log.d("MainActivity", String.format("addLocalLastCaller: %s", number));
		localLastcalledList.add(0, number);
		// keep only the 10 most recent entries
		if (localLastcalledList.size() > 10) {
			localLastcalledList.subList(10,localLastcalledList.size()).clear();
		}
	}

	String lastCallerNumber;
	/**
	 * This is compared with a line's owner to decide whether another device occupies the line.
	 */
	private int occupationOwner;
	boolean sqlConnected;
	private StudioInfo studioInfo;
	private DeviceInfo deviceInfo;
}
