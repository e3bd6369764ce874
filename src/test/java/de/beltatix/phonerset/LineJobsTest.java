package de.beltatix.phonerset;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import de.beltatix.phonerset.Defines.LineStates;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.List;

import standin.StudioServer;

/**
 * Jobs 7-9: select a line, accept and dial, hold / hold ready / pretalk / on air, drop and lock, through the main
 * screen's cards and buttons against the studio server stand-in (phone model GXV3350).
 */
@RunWith(RobolectricTestRunner.class)
public class LineJobsTest {
	@Rule
	public final AppFixture app = new AppFixture();

	@Test
	public void selectAcceptAndDialOut() throws Exception {
		// A studio without a phone-book database keeps the dialled numbers in the app's local last-calls list.
		int port = app.studio.getPort();
		app.studio.stop();
		app.studio = new StudioServer(port, "Studio 1:4,Studio 2:2").start();
		MainActivity a = app.start();

		card(a, 1).performClick();
		assertEquals("TH-1", a.currentCallerLine.getTag());
		assertEquals(View.VISIBLE, card(a, 1).findViewById(R.id.tvLineActive).getVisibility());
		assertEquals(View.INVISIBLE, card(a, 0).findViewById(R.id.tvLineActive).getVisibility());

		assertTrue(app.studio.ring(1, "0301234567", "Miller"));
		app.await("line 2 rings", () -> cardColor(a, 1) == a.getColor(R.color.Ringing));
		assertEquals("Miller", ((TextView) card(a, 1).findViewById(R.id.tvCallerName)).getText().toString());
		a.findViewById(R.id.btnPretalk).performClick();
		app.await("line 2 in pretalk", () -> cardColor(a, 1) == a.getColor(R.color.Pretalk));
		byte[] accept = last(app.studio, 0x86);
		assertEquals(1, accept[2]);
		assertEquals((int) a.currentCallerLine.getPretalkLine(), accept[3] & 0xFF);

		// Dial on line 1 with the phone's keys: the first tap selects the idle line and opens the dial pad.
		card(a, 0).performClick();
		app.await("dial pad", () -> a.getSupportFragmentManager().findFragmentByTag("DialpadDialog") != null);
		for (char digit : "0401".toCharArray()) {
			key(a, KeyEvent.KEYCODE_0 + digit - '0');
		}
		DialpadDialog pad = (DialpadDialog) a.getSupportFragmentManager().findFragmentByTag("DialpadDialog");
		assertEquals("0401", pad.getPhoneNumber());
		pad.getDialog().findViewById(R.id.callOut).performClick();
		app.await("line 1 dialled into pretalk, line 2 moved to hold", () -> cardColor(a, 0) == a.getColor(R.color.Pretalk)
				&& cardColor(a, 1) == a.getColor(R.color.Hold));
		assertEquals("one dial, one frame", 1, app.studio.received().stream()
				.filter(p -> (p[0] & 0xFF) == 0x86 && "0401".equals(number(p))).count());
		assertEquals("0401", app.studio.line(0).number);
		assertEquals("the calling line cleared the number", "", a.phoneNumber.trim());

		a.requestLastCallsList();
		app.await("last calls", () -> a.getSupportFragmentManager().findFragmentByTag("LocalCalls") != null);
		ListView calls = ((DialogFragment) a.getSupportFragmentManager().findFragmentByTag("LocalCalls")).getDialog()
				.findViewById(R.id.dialogListView);
		assertEquals(1, calls.getAdapter().getCount());
		assertEquals("0401", calls.getAdapter().getItem(0));
	}

	@Test
	public void holdHoldReadyPretalkAndOnAir() {
		MainActivity a = startSettled(app);
		acceptOnPretalk(app, a, 0);
		Button hold = a.findViewById(R.id.btnHold);

		hold.performClick();
		app.await("hold", () -> cardColor(a, 0) == a.getColor(R.color.Hold));
		assertEquals((int) a.currentCallerLine.getHoldLine(), last(app.studio, 0x85)[3] & 0xFF);

		hold.performClick();
		app.await("hold ready", () -> a.getString(R.string.hold_ready).contentEquals(hold.getText()));
		assertTrue(app.studio.line(0).holdReady);
		assertEquals(a.getColor(R.color.holdready), ((TextView) card(a, 0).findViewById(R.id.tvLineNum)).getCurrentTextColor());

		a.findViewById(R.id.btnPretalk).performClick();
		app.await("back to pretalk", () -> cardColor(a, 0) == a.getColor(R.color.Pretalk));

		int[] buttons = {R.id.btnOnAir1, R.id.btnOnAir2, R.id.btnOnAir3, R.id.btnOnAir4};
		for (int i = 0; i < 4; i++) {
			View onAir = a.findViewById(buttons[i]);
			assertTrue("on air " + (i + 1) + " shown", onAir.isShown());
			onAir.performClick();
			int fader = a.currentCallerLine.getOnAirLine(i);
			app.await("on air " + (i + 1), () -> app.studio.line(0).audio == fader && cardColor(a, 0) == a.getColor(R.color.OnAir));
			assertEquals(fader, last(app.studio, 0x85)[3] & 0xFF);
		}

		// The studio puts the line on another of its on-air channels (10): on air 1 takes it to fader 1.
		byte location = last(app.studio, 0x80)[1];
		app.studio.send(new byte[]{(byte) 0xC3, 0, LineStates.CONNECTED, 10, location, 0, 0, 0, 0, 0, 0, 0,
				0, 0, 0, 0, 0, 0, 0, 0, 0, (byte) 0xFD, 0, 0});
		app.await("on channel 10", () -> a.currentCallerLine.getLineStatus().getAudio() == 10);
		a.findViewById(buttons[0]).performClick();
		app.await("on air 1 again", () -> app.studio.line(0).audio == a.currentCallerLine.getOnAirLine(0));
		assertEquals((int) a.currentCallerLine.getOnAirLine(0), last(app.studio, 0x85)[3] & 0xFF);
	}

	@Test
	public void dropLockAndLockAll() {
		MainActivity a = startSettled(app);
		acceptOnPretalk(app, a, 0);

		a.findViewById(R.id.btnDrop).performClick();
		app.await("dropped", () -> cardColor(a, 0) == a.getColor(R.color.Disconnected));
		assertEquals(LineStates.DISCONNECTED, app.studio.line(0).state);
		assertEquals(1, last(app.studio, 0x88)[6]);

		card(a, 2).performLongClick();
		app.await("line 3 locked", () -> cardColor(a, 2) == a.getColor(R.color.Locked));
		assertEquals(2, last(app.studio, 0x05)[1]);
		card(a, 2).performLongClick();
		app.await("line 3 unlocked", () -> cardColor(a, 2) == a.getColor(R.color.Disconnected));

		a.showPopup(a.findViewById(R.id.btnListMenu));
		MenuItem lockAll = a.functionPopupMenu.getMenu().findItem(R.id.popup_item_lockall);
		assertEquals(a.getString(R.string.lock_all), lockAll.getTitle().toString());
		a.onMenuItemClick(lockAll);
		app.await("all lines locked", () -> allCards(a, R.color.Locked));
		assertEquals(a.getString(R.string.unlock_all), lockAll.getTitle().toString());
		a.onMenuItemClick(lockAll);
		app.await("all lines unlocked", () -> allCards(a, R.color.Disconnected));
	}

	@Test
	public void cardTapsAcceptThenSwitchHoldAndPretalk() {
		MainActivity a = startSettled(app);
		assertTrue(app.studio.ring(0, "0301234567", "Miller"));
		app.await("line 1 rings", () -> cardColor(a, 0) == a.getColor(R.color.Ringing));

		// A tap on the selected ringing card accepts the call; further taps move it to hold and back.
		card(a, 0).performClick();
		app.await("accepted", () -> cardColor(a, 0) == a.getColor(R.color.Pretalk));
		card(a, 0).performClick();
		app.await("hold", () -> cardColor(a, 0) == a.getColor(R.color.Hold));
		card(a, 0).performClick();
		app.await("pretalk", () -> cardColor(a, 0) == a.getColor(R.color.Pretalk));
	}

	@Test
	public void holdOrOnAirOnAnIdleLineDialsStraightThere() {
		MainActivity a = startSettled(app);

		// Hold on the idle line opens the dial pad; its number is dialled onto the hold fader for no workplace.
		a.findViewById(R.id.btnHold).performClick();
		dialOnPad(app, a, "0401");
		app.await("dialled to hold", () -> cardColor(a, 0) == a.getColor(R.color.Hold));
		byte[] dial = last(app.studio, 0x86);
		assertEquals((int) a.currentCallerLine.getHoldLine(), dial[3] & 0xFF);
		assertEquals(0, dial[5]);

		// On air 2 on another idle line dials its number straight onto that fader.
		card(a, 1).performClick();
		app.await("dial pad", () -> a.getSupportFragmentManager().findFragmentByTag("DialpadDialog") != null);
		a.findViewById(R.id.btnOnAir2).performClick();
		dialOnPad(app, a, "0402");
		app.await("dialled on air", () -> cardColor(a, 1) == a.getColor(R.color.OnAir));
		assertEquals((int) a.currentCallerLine.getOnAirLine(1), last(app.studio, 0x86)[3] & 0xFF);
		assertEquals("0402", app.studio.line(1).number);
	}

	@Test
	public void dropOnAnIdleLineLocksAndUnlocksIt() {
		MainActivity a = startSettled(app);
		Button drop = a.findViewById(R.id.btnDrop);
		drop.performClick();
		app.await("locked", () -> cardColor(a, 0) == a.getColor(R.color.Locked)
				&& a.getString(R.string.lock).contentEquals(drop.getText()));
		drop.performClick();
		app.await("unlocked", () -> cardColor(a, 0) == a.getColor(R.color.Disconnected)
				&& a.getString(R.string.drop).contentEquals(drop.getText()));
	}

	// the main screen as the user sees it, and the frames the server received

	static MainActivity startSettled(AppFixture app) {
		MainActivity a = app.start();
		// The database information re-selects the studio (and its first line) 1 s after login: let it pass first.
		app.await("database information", () -> a.currentStudio.hasDatabaseSupport());
		return a;
	}

	/** A call rings on the line; the user selects its card and takes it with the Pretalk button. */
	static void acceptOnPretalk(AppFixture app, MainActivity a, int line) {
		assertTrue(app.studio.ring(line, "0301234567", "Miller"));
		app.await("line rings", () -> cardColor(a, line) == a.getColor(R.color.Ringing));
		if (a.currentCallerLine.getLineIdx() != line) {
			card(a, line).performClick();
		}
		a.findViewById(R.id.btnPretalk).performClick();
		app.await("line in pretalk", () -> cardColor(a, line) == a.getColor(R.color.Pretalk));
	}

	/** Types the number into the open dial pad and presses its call button. */
	static void dialOnPad(AppFixture app, MainActivity a, String number) {
		app.await("dial pad", () -> a.getSupportFragmentManager().findFragmentByTag("DialpadDialog") != null);
		DialpadDialog pad = (DialpadDialog) a.getSupportFragmentManager().findFragmentByTag("DialpadDialog");
		((EditText) pad.getDialog().findViewById(R.id.et_dialpad_dialog)).append(number);
		pad.getDialog().findViewById(R.id.callOut).performClick();
	}

	static View card(MainActivity a, int line) {
		return a.getSupportFragmentManager().findFragmentByTag("TH-" + line).getView();
	}

	static int cardColor(MainActivity a, int line) {
		return Screens.color(card(a, line).findViewById(R.id.lineCardColorContainer));
	}

	static boolean allCards(MainActivity a, int color) {
		for (int line = 0; line < a.currentStudio.getCallerLines().size(); line++) {
			if (cardColor(a, line) != a.getColor(color)) {
				return false;
			}
		}
		return true;
	}

	static void key(MainActivity a, int keyCode) {
		a.onKeyUp(keyCode, new KeyEvent(KeyEvent.ACTION_UP, keyCode));
	}

	/** The payload of the last frame of this type the server received. */
	static byte[] last(StudioServer studio, int opcode) {
		List<byte[]> received = studio.received();
		for (int i = received.size() - 1; i >= 0; i--) {
			if ((received.get(i)[0] & 0xFF) == opcode) {
				return received.get(i);
			}
		}
		throw new AssertionError(String.format("no frame %02X received", opcode));
	}

	/** The number of a dial (0x86) or transfer (0x84) frame: from offset 6 up to its zero byte. */
	static String number(byte[] payload) {
		int end = 6;
		while (end < payload.length && payload[end] != 0) {
			end++;
		}
		return new String(payload, 6, end - 6, StandardCharsets.UTF_8);
	}
}
