/*
 * Sends the phone's hook, speaker and headset key codes to the main activity's onKeyUp, and fires
 * hook and side-key events through the phone API classes. It then checks the audio route and the
 * frames the studio server received. Helpers come from LineJobsTest: startSettled waits for the
 * database information so its card rebuild cannot undo later taps, and last returns the newest
 * received frame of an opcode.
 */
package de.beltatix.phonerset;

import static de.beltatix.phonerset.LineJobsTest.acceptOnPretalk;
import static de.beltatix.phonerset.LineJobsTest.card;
import static de.beltatix.phonerset.LineJobsTest.cardColor;
import static de.beltatix.phonerset.LineJobsTest.key;
import static de.beltatix.phonerset.LineJobsTest.last;
import static de.beltatix.phonerset.LineJobsTest.number;
import static de.beltatix.phonerset.LineJobsTest.startSettled;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.widget.EditText;

import com.gs.mpk.api.MpkApi;
import com.gs.mpk.entity.MpkEntity;
import com.gs.phone.api.audio.AudioRouteApi;
import com.gs.phone.api.call.BaseCallApi;

import de.beltatix.phonerset.Defines.LineStates;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Job 12: the phone's handset, speaker and headset keys, its hook events and its MPK side keys (GXV3350).
 */
@RunWith(RobolectricTestRunner.class)
public class KeysJobTest {
	/**
	 * The key codes are read from PhonerCommands, so the tests follow those constants if they
	 * change.
	 */
	private static final int HOOK_PICK_UP = PhonerCommands.GXV_KEYCODE_HOOK_PICK_UP;
	private static final int SPEAKER = PhonerCommands.GXV_KEYCODE_SPEAKER;
	private static final int HEADSET = PhonerCommands.GXV_KEYCODE_HEADSET;

	@Rule
	public final AppFixture app = new AppFixture();

	@Test
	public void handsetKeysAndHookSwitchTheVoiceAndActOnTheLine() {
		MainActivity a = startSettled(app);

		// Lifting the handset (its key, then its hook change) takes the ringing line into pretalk, on the handset.
		assertTrue(app.studio.ring(0, "0301234567", "Miller"));
		app.await("line 1 rings", () -> cardColor(a, 0) == a.getColor(R.color.Ringing));
		// The route is set to the speaker first, so the later handset check proves that the
		// pick-up switched it.
		AudioRouteApi.switchVoiceToSpeaker();
		key(a, HOOK_PICK_UP);
		app.await("accepted", () -> cardColor(a, 0) == a.getColor(R.color.Pretalk));
		assertEquals(0, last(app.studio, 0x86)[2]);
		BaseCallApi.fireHookEvent(0, true);
		// The pump gives the app time to handle the hook event before the route is read.
		app.host.pump(100);
		assertTrue(AudioRouteApi.isVoiceOnHandset());

		key(a, SPEAKER);
		assertTrue(AudioRouteApi.isVoiceOnSpeaker());
		// The headset key ends on the handset route here, while the handset is lifted.
		key(a, HEADSET);
		assertTrue(AudioRouteApi.isVoiceOnHandset());

		// Putting the handset down drops the line and the voice goes back to the speaker.
		BaseCallApi.fireHookEvent(0, false);
		app.await("dropped", () -> cardColor(a, 0) == a.getColor(R.color.Disconnected));
		// Byte 6 of the disconnect frame (0x88) is the low byte of the line mask; 1 selects line
		// index 0.
		assertEquals(1, last(app.studio, 0x88)[6]);
		assertTrue(AudioRouteApi.isVoiceOnSpeaker());

		// A number typed on the dial pad is dialled when the handset is lifted.
		card(a, 0).performClick();
		app.await("dial pad", () -> a.getSupportFragmentManager().findFragmentByTag("DialpadDialog") != null);
		for (char digit : "0409".toCharArray()) {
			// Maps each character to its key code, e.g. '4' gives KEYCODE_0 + 4, which is
			// KEYCODE_4 because the digit key codes are consecutive.
			key(a, KeyEvent.KEYCODE_0 + digit - '0');
		}
		BaseCallApi.fireHookEvent(0, true);
		app.await("dialled", () -> cardColor(a, 0) == a.getColor(R.color.Pretalk));
		assertEquals("0409", number(last(app.studio, 0x86)));
		assertTrue(AudioRouteApi.isVoiceOnHandset());
		// Waits 300 ms; by then the dial must have dismissed the dial pad.
		app.host.pump(300);
		assertNull(a.getSupportFragmentManager().findFragmentByTag("DialpadDialog"));
	}

	@Test
	public void handsetLiftedOnTheDialPadDialsAndLetsTheSpeakerKeySwitch() {
		MainActivity a = startSettled(app);
		card(a, 0).performClick();
		app.await("dial pad", () -> a.getSupportFragmentManager().findFragmentByTag("DialpadDialog") != null);
		DialpadDialog pad = (DialpadDialog) a.getSupportFragmentManager().findFragmentByTag("DialpadDialog");
		((EditText) pad.getDialog().findViewById(R.id.et_dialpad_dialog)).append("0409");

		AudioRouteApi.switchVoiceToSpeaker();
		// The pick-up key goes to the dial pad's dialog window instead of the activity's onKeyUp,
		// so this covers the path where the open dialog receives the key.
		pad.getDialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, HOOK_PICK_UP));
		app.await("dialled", () -> cardColor(a, 0) == a.getColor(R.color.Pretalk));
		assertEquals("0409", app.studio.line(0).number);
		assertTrue(AudioRouteApi.isVoiceOnHandset());
		key(a, SPEAKER);
		assertTrue(AudioRouteApi.isVoiceOnSpeaker());
	}

	@Test
	public void handsetDownKeepsAHeldLine() {
		MainActivity a = startSettled(app);
		acceptOnPretalk(app, a, 0);
		a.findViewById(R.id.btnHold).performClick();
		app.await("hold", () -> cardColor(a, 0) == a.getColor(R.color.Hold));
		// Counts the frames received so far, so the later check looks only at frames sent after
		// the hook event.
		int before = app.studio.received().size();

		AudioRouteApi.switchVoiceToHandset();
		BaseCallApi.fireHookEvent(0, false);
		app.host.pump(300);
		assertTrue(AudioRouteApi.isVoiceOnSpeaker());
		// No disconnect frame (0x88) among the new frames: the held line survives the handset
		// going down.
		assertFalse(app.studio.receivedOpcodes().subList(before, app.studio.received().size()).contains(0x88));
		assertEquals(LineStates.CONNECTED, app.studio.line(0).state);
		assertEquals(a.getColor(R.color.Hold), cardColor(a, 0));
	}

	@Test
	public void mpkKeysDialToggleAndAccept() {
		MainActivity a = startSettled(app);

		// Mode 0 on an idle line dials the key's number.
		MpkApi.fireExtItemClick(new MpkEntity("0409", 0));
		app.await("dialled", () -> cardColor(a, 0) == a.getColor(R.color.Pretalk));
		assertEquals("0409", app.studio.line(0).number);

		// Mode 0 on the connected line moves it to hold and back.
		MpkApi.fireExtItemClick(new MpkEntity("0409", 0));
		app.await("hold", () -> cardColor(a, 0) == a.getColor(R.color.Hold));
		MpkApi.fireExtItemClick(new MpkEntity("0409", 0));
		app.await("pretalk", () -> cardColor(a, 0) == a.getColor(R.color.Pretalk));

		// Mode 1 accepts the selected ringing line.
		card(a, 1).performClick();
		assertTrue(app.studio.ring(1, "0301234567", "Miller"));
		app.await("line 2 rings", () -> cardColor(a, 1) == a.getColor(R.color.Ringing));
		MpkApi.fireExtItemClick(new MpkEntity("", 1));
		app.await("accepted", () -> app.studio.line(1).state == LineStates.CONNECTED);
		// Byte 2 being 1 shows the accept went to line index 1, not to the line dialled earlier.
		assertEquals(1, last(app.studio, 0x86)[2]);
	}
}
