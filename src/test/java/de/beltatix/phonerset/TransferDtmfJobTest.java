package de.beltatix.phonerset;

import static de.beltatix.phonerset.LineJobsTest.acceptOnPretalk;
import static de.beltatix.phonerset.LineJobsTest.cardColor;
import static de.beltatix.phonerset.LineJobsTest.key;
import static de.beltatix.phonerset.LineJobsTest.last;
import static de.beltatix.phonerset.LineJobsTest.number;
import static de.beltatix.phonerset.LineJobsTest.startSettled;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

import de.beltatix.phonerset.Defines.LineStates;
import de.beltatix.phonerset.Defines.TransferLineStates;
import de.beltatix.phonerset.PhonelightMessages.PhonelightTransferChannel;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/**
 * Job 10: transfer and DTMF while connected: with the T/R button and the on-screen keypad of a GXV3380, and with the
 * phone's transfer and digit keys through the dial pad of a GXV3350.
 */
@RunWith(RobolectricTestRunner.class)
public class TransferDtmfJobTest {
	@Rule
	public final AppFixture app = new AppFixture();

	@Test
	public void transferAndDtmfWhileConnected() throws Exception {
		app.useModel("GXV3380");
		MainActivity a = startSettled(app);
		acceptOnPretalk(app, a, 0);

		// DTMF: the keypad's digits go to the far end while the line is connected.
		press(a, R.id.btnOne, R.id.btnHash);
		app.await("DTMF", () -> app.studio.dtmf().size() == 2);
		assertEquals(Arrays.asList("1", "#"), app.studio.dtmf());

		// T/R enters transfer mode, the number is typed, T/R again initiates the transfer.
		View transfer = a.findViewById(R.id.btnTransfer);
		assertTrue(transfer.isEnabled());
		initiateTransfer(a, "0409");
		assertEquals(2, app.studio.dtmf().size());

		// T/R during the transfer retrieves the caller.
		transfer.performClick();
		app.await("retrieved", () -> app.studio.line(0).transfer == TransferLineStates.DISCONNECTED
				&& Screens.color(transfer) == a.getColor(R.color.PadColor));
		assertEquals(PhonelightTransferChannel.RETRIEVE, last(app.studio, 0x84)[5]);

		// Drop during a transfer completes it: the line is handed over and left.
		initiateTransfer(a, "0409");
		a.findViewById(R.id.btnDrop).performClick();
		app.await("transferred", () -> cardColor(a, 0) == a.getColor(R.color.Disconnected));
		assertEquals(PhonelightTransferChannel.TRANSFER_ATTENDED, last(app.studio, 0x84)[5]);
		assertEquals(LineStates.DISCONNECTED, app.studio.line(0).state);
	}

	@Test
	public void phoneKeysSendDtmfThroughTheDialPad() {
		MainActivity a = startSettled(app);
		acceptOnPretalk(app, a, 0);

		// On a GXV3350 the first digit opens the dial pad in DTMF mode; the next ones reach the pad.
		key(a, KeyEvent.KEYCODE_5);
		app.await("dial pad", () -> a.getSupportFragmentManager().findFragmentByTag("DialpadDialog") != null);
		DialpadDialog pad = (DialpadDialog) a.getSupportFragmentManager().findFragmentByTag("DialpadDialog");
		assertTrue(pad.getDtmfEnabled());
		pad.getDialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_STAR));
		app.await("DTMF", () -> app.studio.dtmf().size() == 2);
		assertEquals(Arrays.asList("5", "*"), app.studio.dtmf());

		// Once the caller hung up, a digit turns the open pad back to dialling, shown as such when the screen resumes.
		app.studio.hangup(0);
		app.await("line idle", () -> cardColor(a, 0) == a.getColor(R.color.Disconnected));
		key(a, KeyEvent.KEYCODE_7);
		app.controller.pause().resume();
		assertEquals(View.VISIBLE, pad.getDialog().findViewById(R.id.cancel).getVisibility());
		assertEquals(0, pad.getDialog().findViewById(R.id.layoutEdittextsContainer).getLayoutParams().width);
	}

	@Test
	public void transferKeyOpensTheTransferPad() {
		MainActivity a = startSettled(app);
		acceptOnPretalk(app, a, 0);

		// The transfer key closes a pad that digits opened, then opens it as transfer pad (GXV3350); its call
		// button initiates the transfer.
		key(a, KeyEvent.KEYCODE_5);
		app.await("dial pad", () -> a.getSupportFragmentManager().findFragmentByTag("DialpadDialog") != null);
		key(a, PhonerCommands.GXV_KEYCODE_TRANSFER);
		app.await("dial pad closed", () -> a.getSupportFragmentManager().findFragmentByTag("DialpadDialog") == null);
		key(a, PhonerCommands.GXV_KEYCODE_TRANSFER);
		app.await("transfer pad", () -> a.getSupportFragmentManager().findFragmentByTag("DialPad dialog") != null);
		DialpadDialog pad = (DialpadDialog) a.getSupportFragmentManager().findFragmentByTag("DialPad dialog");
		((EditText) pad.getDialog().findViewById(R.id.et_dialpad_dialog)).setText("0409");
		pad.getDialog().findViewById(R.id.callOut).performClick();
		app.await("transfer connected", () -> app.studio.line(0).transfer == TransferLineStates.CONNECTED);
		assertEquals(PhonelightTransferChannel.INITIATE, last(app.studio, 0x84)[5]);
		assertEquals("0409", number(last(app.studio, 0x84)));

		// The transfer key during the transfer retrieves the caller.
		app.await("transfer shown", () -> Screens.color(a.findViewById(R.id.btnTransfer)) == a.getColor(R.color.Ringing));
		key(a, PhonerCommands.GXV_KEYCODE_TRANSFER);
		app.await("retrieved", () -> app.studio.line(0).transfer == TransferLineStates.DISCONNECTED);
		assertEquals(PhonelightTransferChannel.RETRIEVE, last(app.studio, 0x84)[5]);
	}

	private void initiateTransfer(MainActivity a, String number) {
		View transfer = a.findViewById(R.id.btnTransfer);
		transfer.performClick();
		app.await("transfer mode", () -> Screens.color(transfer) == a.getColor(R.color.R_state));
		int[] keys = {R.id.btnZero, R.id.btnOne, R.id.btnTwo, R.id.btnThree, R.id.btnFour, R.id.btnFive, R.id.btnSix,
				R.id.btnSeven, R.id.btnEight, R.id.btnNine};
		for (char digit : number.toCharArray()) {
			press(a, keys[digit - '0']);
		}
		transfer.performClick();
		app.await("transfer connected", () -> app.studio.line(0).transfer == TransferLineStates.CONNECTED
				&& Screens.color(transfer) == a.getColor(R.color.Ringing));
		byte[] initiate = last(app.studio, 0x84);
		assertEquals(PhonelightTransferChannel.INITIATE, initiate[5]);
		assertEquals(number, number(initiate));
	}

	private static void press(MainActivity a, int... buttons) {
		for (int button : buttons) {
			a.findViewById(button).performClick();
		}
	}
}
