package de.beltatix.phonerset;

import static de.beltatix.phonerset.LineJobsTest.card;
import static de.beltatix.phonerset.LineJobsTest.cardColor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Job 2: line status from the studio server (0xC3 one line, 0xC5 all lines) shows on the line cards and on the
 * Pretalk/Hold/On-air/Drop buttons of the selected line; a ringing line rings.
 */
@RunWith(RobolectricTestRunner.class)
public class LineStatusJobTest {
	@Rule
	public final AppFixture app = new AppFixture();

	@Test
	public void aCallRingsOnTheSelectedLineUntilTheCallerHangsUp() {
		MainActivity a = app.start();
		// The database information (0xC7) rebuilds the cards: ring once it has been taken.
		app.await("database connected", () -> a.sqlConnected);
		app.studio.ring(0, "0401234", "Doe");
		app.await("line 1 ringing", () -> cardColor(a, 0) == a.getColor(R.color.Ringing));
		View card = card(a, 0);
		assertNotNull("the card blinks", card.findViewById(R.id.lineCardColorContainer).getAnimation());
		assertEquals("Doe", shownText(card, R.id.tvCallerName));
		assertEquals("0401234", shownText(card, R.id.tvCallerNumber));
		// Line 1 is the selected line: every line button rings, Drop drops, transfer stays off.
		for (View button : new View[]{a.btnPretalk, a.btnHold, a.btnOnAir1, a.btnOnAir2, a.btnOnAir3, a.btnOnAir4, a.btnCalldrop}) {
			assertEquals(a.getColor(R.color.Ringing), Screens.color(button));
		}
		assertNotNull(a.btnPretalk.getAnimation());
		assertTrue(a.btnHold.isEnabled());
		assertFalse(a.btnTransferCall.isEnabled());
		assertEquals(a.getString(R.string.drop), a.btnCalldrop.getText().toString());
		assertFalse("rings", a.ringtoneInstanceCheck.isEmpty());
		assertEquals(a.getColor(R.color.Disconnected), cardColor(a, 1));

		app.studio.hangup(0);
		app.await("line 1 idle", () -> cardColor(a, 0) == a.getColor(R.color.Disconnected));
		assertNull(card.findViewById(R.id.lineCardColorContainer).getAnimation());
		assertNull(shownText(card, R.id.tvCallerNumber));
		for (View button : new View[]{a.btnPretalk, a.btnHold, a.btnOnAir1, a.btnCalldrop}) {
			assertEquals(a.getColor(R.color.PadColor), Screens.color(button));
		}
		assertNull(a.btnPretalk.getAnimation());
		assertTrue("rings no more", a.ringtoneInstanceCheck.isEmpty());

		// With no line busy, a call on another line selects that line.
		app.studio.ring(1, "0409876", "");
		app.await("line 2 ringing", () -> cardColor(a, 1) == a.getColor(R.color.Ringing));
		assertEquals("TH-1", a.currentCallerLine.getTag());
		assertEquals(View.VISIBLE, card(a, 1).findViewById(R.id.tvLineActive).getVisibility());
	}

	@Test
	public void aCallRingingBeforeLoginShowsOnItsCardFromTheAllLineStatus() {
		app.studio.ring(2, "0409876", "");
		MainActivity a = app.start();
		app.await("database connected", () -> a.sqlConnected);
		app.await("line 3 ringing", () -> cardColor(a, 2) == a.getColor(R.color.Ringing));
		View card = card(a, 2);
		// Without a name the number shows in the name field.
		assertEquals("0409876", shownText(card, R.id.tvCallerName));
		assertNull(shownText(card, R.id.tvCallerNumber));
		assertFalse("rings", a.ringtoneInstanceCheck.isEmpty());
		assertEquals(a.getColor(R.color.Disconnected), cardColor(a, 0));
	}

	@Test
	public void lineStatusesLeaveNoThreadsBehind() {
		MainActivity a = app.start();
		app.await("database connected", () -> a.sqlConnected);
		long before = poolThreads();
		for (int i = 0; i < 10; i++) {
			app.studio.ring(1, "0401234", "");
			app.studio.hangup(1);
		}
		// Each status is a read of its own (the server pauses between frames); all are taken within this time.
		app.host.pump(500);
		assertTrue("executor threads left by 20 line statuses: " + (poolThreads() - before), poolThreads() - before < 5);
	}

	private static long poolThreads() {
		return Thread.getAllStackTraces().keySet().stream().filter(t -> t.isAlive() && t.getName().startsWith("pool-")).count();
	}

	private static String shownText(View card, int id) {
		TextView t = card.findViewById(id);
		return t.isShown() && t.length() > 0 ? t.getText().toString() : null;
	}
}
