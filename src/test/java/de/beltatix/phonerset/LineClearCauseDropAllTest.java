package de.beltatix.phonerset;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import de.beltatix.phonerset.AlertDialogs.DropAllDialog;
import de.beltatix.phonerset.Defines.LineStates;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;

/**
 * A cleared line shows the clear cause's text on its card for 4 s; "Drop all" asks first, then drops the busy lines of
 * the studio (0x88 with their mask).
 */
@RunWith(RobolectricTestRunner.class)
public class LineClearCauseDropAllTest {
	@Rule
	public final AppFixture app = new AppFixture();

	@Test
	public void clearCauseShowsItsTextOnTheCardForFourSeconds() throws Exception {
		MainActivity a = app.start();
		// The database information (1 s after login) is the start's last studio update; each builds the cards anew.
		app.await("database information", () -> a.currentStudio.getDatabaseConfig() != null);
		app.studio.send(idleLineStatusWithClearCause(1, 486));
		app.await("clear cause on the card", () -> "User Busy".equals(callerName(a, 1)));
		app.await("clear cause gone", () -> callerName(a, 1).isEmpty());
	}

	@Test
	public void dropAllConfirmedDropsTheRingingLines() {
		MainActivity a = app.start();
		app.studio.ring(0, "0301", "First");
		app.studio.ring(2, "0303", "Third");
		app.await("two ringing lines", () -> lineState(a, "TH-0") == LineStates.RINGING && lineState(a, "TH-2") == LineStates.RINGING);

		a.showPopup(a.findViewById(R.id.btnListMenu));
		MenuItem dropAll = a.functionPopupMenu.getMenu().findItem(R.id.popup_item_dropall);
		assertTrue(dropAll.isVisible());
		a.onMenuItemClick(dropAll);
		app.await("drop-all dialog", () -> dropAllDialog(a) != null);
		dropAllDialog(a).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

		app.await("disconnect lines", () -> app.studio.receivedOpcodes().contains(0x88));
		assertEquals(0b101, LineJobsTest.last(app.studio, 0x88)[6]); // the mask's low byte: lines 0 and 2
		app.await("lines dropped", () -> app.studio.line(0).state == LineStates.DISCONNECTED
				&& app.studio.line(2).state == LineStates.DISCONNECTED);
	}

	private static String callerName(MainActivity a, int line) {
		return ((TextView) LineJobsTest.card(a, line).findViewById(R.id.tvCallerName)).getText().toString();
	}

	private static int lineState(MainActivity a, String tag) {
		return a.currentStudio.callerLines.find(tag).getLineStatus().lineState;
	}

	private static AlertDialog dropAllDialog(MainActivity a) {
		return (AlertDialog) Screens.shown(a, "DROPALL DIALOG", DropAllDialog.class);
	}

	/**
	 * A line status (0xC3) of an idle line with a clear cause, laid out as the stand-in's own line status: the line record,
	 * five empty strings, clear cause and transfer clear cause (big-endian), no routing (FD), linked line 0, empty label.
	 */
	private static byte[] idleLineStatusWithClearCause(int line, int clearCause) {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		b.write(0xC3);
		b.write(line);
		b.writeBytes(new byte[]{LineStates.DISCONNECTED, 0, 1, 0, 0, 0, 0, 0, 0, 0});
		b.writeBytes(new byte[5]);
		b.writeBytes(new byte[]{(byte) (clearCause >> 8), (byte) clearCause, 0, 0, (byte) 0xFD, 0, 0});
		return b.toByteArray();
	}
}
