/*
 * Robolectric tests that drive MainActivity against a StudioServer through the AppFixture rule and
 * check what the screen shows. They cover the alarm colours in the alarm list, that list surviving
 * recreation, a studio switch rebuilding the line cards, long studio names in the selection, and
 * the default studio stored after a later login. Each test starts the activity through the
 * fixture, changes the server's state or sends it a frame, then polls with app.await until the
 * activity reflects it. Dialogs are located with Screens helpers, and line cards are read from the
 * fragment manager by tag.
 */
package de.beltatix.phonerset;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.os.Looper;
import android.view.MenuItem;
import android.widget.ExpandableListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import de.beltatix.phonerset.AlertDialogs.AlarmListDialog;
import de.beltatix.phonerset.LineCard.LineCard;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import standin.StudioServer;

/**
 * Job 5: the location status sets the alarm indicators and the drawer's alarm list shows them. Job 6: the drawer's studio
 * selection switches to another studio and rebuilds the line cards.
 */
@RunWith(RobolectricTestRunner.class)
public class AlarmsStudioJobTest {
	/**
	 * These are the expected ARGB background colours of the red and green alarm indicators.
	 */
	private static final int RED = 0xFFD32F2F;
	private static final int GREEN = 0xFF388E3C;

	@Rule
	public final AppFixture app = new AppFixture();

	@Test
	public void locationStatusAlarmsShowInTheAlarmList() {
		MainActivity a = app.start();
		app.studio.setAlarms(4, 0);
		app.await("alarm indicators", () -> "RED".equals(a.alarmIndicator_system) && "GREEN".equals(a.alarmIndicator_app));

		MenuItem alarms = a.navigationView.getMenu().findItem(R.id.alarm_settings);
		assertTrue(alarms.isVisible());
		a.onNavigationItemSelected(alarms);
		// The dialog is added through a fragment transaction, so the test waits before reading it.
		app.await("alarm list", () -> Screens.shown(a, "ALARM_LIST DIALOG", AlarmListDialog.class) != null);
		Dialog list = Screens.shown(a, "ALARM_LIST DIALOG", AlarmListDialog.class);
		assertEquals(RED, color(list, R.id.sys_alarm));
		assertEquals(GREEN, color(list, R.id.app_alarm));
	}

	@Test
	public void alarmListIsShownAgainWhenTheScreenIsRecreated() throws Exception {
		// No server is needed here; the dialog gets its states directly from its constructor.
		app.studio.stop();
		app.controller = Robolectric.buildActivity(MainActivity.class).setup();
		new AlarmListDialog("GREEN", "RED", "GREEN", true).show(app.activity().getSupportFragmentManager(), "ALARM_LIST DIALOG");
		app.controller.recreate();
		// After recreate the fragment manager restores the dialog, and it must still show the red
		// system indicator.
		app.await("alarm list again", () -> Screens.shown(app.activity(), "ALARM_LIST DIALOG", AlarmListDialog.class) != null);
		assertEquals(RED, color(Screens.shown(app.activity(), "ALARM_LIST DIALOG", AlarmListDialog.class), R.id.sys_alarm));
	}

	@Test
	public void pickingStudio2RebuildsTheLinesForIt() {
		MainActivity a = app.start();
		assertEquals(Arrays.asList("TH-0", "TH-1", "TH-2", "TH-3"), lineCards(a));
		// This is a baseline count of 0x89 frames, so the last assertion demands exactly one more
		// after the switch.
		int lineStatusRequests = Collections.frequency(app.studio.receivedOpcodes(), 0x89);

		MenuItem studios = a.navigationView.getMenu().findItem(R.id.studioSelection_header);
		assertTrue(studios.isVisible());
		a.onNavigationItemSelected(studios);
		ExpandableListView list = (ExpandableListView) Screens.find(a.studioExpanddialog.getWindow().getDecorView(),
				ExpandableListView.class::isInstance);
		// Child 1 of group 0 is the second studio entry; getChildView builds its row so that it
		// can be clicked.
		TextView studio2 = list.getExpandableListAdapter().getChildView(0, 1, true, null, list).findViewById(R.id.childListSelector);
		assertEquals("Studio 2", studio2.getText().toString());
		studio2.performClick();
		// The list closes after 300 ms and the selection goes out after 600 ms (main-thread delays).
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));

		app.await("lines of studio 2", () -> lineCards(a).equals(Arrays.asList("TH-4", "TH-5")));
		assertEquals("Studio 2", a.currentStudio.getLabel());
		assertTrue(a.getTitle().toString().startsWith("Studio 2"));
		// The switch must send exactly one more 0x89 frame than the baseline count taken before
		// it.
		assertEquals(lineStatusRequests + 1, Collections.frequency(app.studio.receivedOpcodes(), 0x89));
	}

	/** Six studios with long names: the names reply is a version-2 frame (over 255 bytes). */
	@Test
	public void sixStudiosWithLongNamesShowTheirNamesInTheStudioSelection() throws Exception {
		List<String> names = new ArrayList<>();
		StringBuilder spec = new StringBuilder();
		for (int s = 1; s <= 6; s++) {
			names.add("Studio " + s + " - Morning Show with News and Traffic Desk");
			// Studios are separated by commas, with ":3" for studios 1 to 4 and ":2" for 5 and 6;
			// for example, s=5 appends ",Studio 5 - ...:2".
			spec.append(s > 1 ? "," : "").append(names.get(s - 1)).append(s < 5 ? ":3" : ":2");
		}
		// The new server reuses the same port, so the app connects to it unchanged.
		int port = app.studio.getPort();
		app.studio.stop();
		app.studio = new StudioServer(port, spec.toString()).start();
		MainActivity a = app.start();
		app.await("studio names", () -> names.get(0).equals(a.currentStudio.getLabel()));

		a.onNavigationItemSelected(a.navigationView.getMenu().findItem(R.id.studioSelection_header));
		ExpandableListView list = (ExpandableListView) Screens.find(a.studioExpanddialog.getWindow().getDecorView(),
				ExpandableListView.class::isInstance);
		List<String> shown = new ArrayList<>();
		for (int s = 0; s < 6; s++) {
			// The isLastChild flag is true only for the sixth entry (s == 5).
			shown.add(((TextView) list.getExpandableListAdapter().getChildView(0, s, s == 5, null, list)
					.findViewById(R.id.childListSelector)).getText().toString());
		}
		assertEquals(names, shown);
	}

	/** A later login response (as after a reconnect) names another default studio. */
	@Test
	public void aLaterLoginWithAnotherDefaultStudioStoresThatDefault() {
		app.start();
		byte[] login = app.studio.loginResponse();
		login[10 + 20 * 2 + 3] = 1; // default studio: Studio 2
		app.studio.send(login);
		// The stored index is zero-based, so Studio 2 is 1; the lookup default of -1 means nothing
		// has been stored yet.
		app.await("default studio 2", () -> app.app.getSharedPreferences("selectedStudio", Context.MODE_PRIVATE)
				.getInt("defaultStudio", -1) == 1);
	}

	private static int color(Dialog d, int id) {
		// This cast assumes the indicator background is a GradientDrawable; any other drawable
		// throws ClassCastException.
		return ((GradientDrawable) d.findViewById(id).getBackground()).getColor().getDefaultColor();
	}

	/** The tags of the line cards on screen, in order. */
	private static List<String> lineCards(MainActivity a) {
		// Only added fragments with a view are counted, so cards removed with the previous studio
		// drop out.
		return a.getSupportFragmentManager().getFragments().stream()
				.filter(f -> f instanceof LineCard && f.isAdded() && f.getView() != null)
				.map(Fragment::getTag).collect(Collectors.toList());
	}
}
