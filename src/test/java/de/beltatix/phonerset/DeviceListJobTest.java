/*
 * Tests the saved studio servers. SettingsActivity's device tab adds, edits and deletes rows
 * through the "Device Edit" dialog. The "DEVICE DIALOG" list, opened from the drawer, from the
 * reconnect dialog's neutral button, or when settings close after the current server is deleted,
 * switches the app to the picked server. Extra servers listen on free ports and are written with
 * DBManager before the activity starts, and each test stops its own in finally. Dialog fragments
 * show only after the main looper runs, so idle() comes before each lookup. The picked server's
 * login is checked by byte 1 of the first frame it received, the workplace.
 */
package de.beltatix.phonerset;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.preference.PreferenceManager;

import de.beltatix.phonerset.AlertDialogs.AlarmListDialog;
import de.beltatix.phonerset.AlertDialogs.ReconnectDialog;
import de.beltatix.phonerset.SQLite.DBManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Map;

import standin.StudioServer;

/** Job 18: the saved studio servers, kept in SettingsActivity and picked from the drawer, the reconnect dialog or settings. */
@RunWith(RobolectricTestRunner.class)
public class DeviceListJobTest {
	@Rule
	public final AppFixture app = new AppFixture();

	@Test
	public void settingsAddsEditsAndDeletesSavedServers() {
		SettingsActivity settings = devicesTab();
		ListView list = settings.findViewById(R.id.list_view_settings);
		// Before anything is added, the list holds only the default server.
		assertEquals("the default server is saved at first", 1, list.getCount());

		settings.findViewById(R.id.btnNewDevice).performClick();
		AlertDialog add = editDialog(settings);
		// Workplace spinner position 2 is listed as "3" in the row: position 1 becomes "2" and
		// position 2 becomes "3".
		fill(add, "Studio B", "127.0.0.1", "10301", 2);
		add.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertFalse(add.isShowing());
		assertEquals(2, list.getCount());
		assertRow(list, 1, "Studio B", "127.0.0.1", "3", "10301");

		// Tapping a row fills the settings screen's device fields, which Edit then takes into its
		// dialog.
		shadowOf(list).performItemClick(1);
		assertEquals("Studio B", ((EditText) settings.findViewById(R.id.deviceName)).getText().toString());
		settings.findViewById(R.id.btnEditDevice).performClick();
		AlertDialog edit = editDialog(settings);
		assertEquals("Studio B", ((EditText) edit.findViewById(R.id.deviceName)).getText().toString());
		// The edit dialog reopens with the stored workplace at spinner position 2.
		assertEquals(2, ((Spinner) edit.findViewById(R.id.deviceLocation)).getSelectedItemPosition());
		fill(edit, "Studio C", "127.0.0.1", "10302", 1);
		edit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(2, list.getCount());
		assertRow(list, 1, "Studio C", "127.0.0.1", "2", "10302");

		// Saved with the port cleared, as the settings screen's Connect: nothing is saved.
		settings.findViewById(R.id.btnEditDevice).performClick();
		AlertDialog noPort = editDialog(settings);
		fill(noPort, "Studio D", "127.0.0.1", "", 1);
		noPort.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		// The row still holds Studio C with port 10302, so neither the name nor the cleared port
		// was written.
		assertRow(list, 1, "Studio C", "127.0.0.1", "2", "10302");

		shadowOf(list).performItemClick(1);
		settings.findViewById(R.id.btnDeleteDevice).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(1, list.getCount());
		// The one row left is the default server, named by R.string.default_device.
		assertEquals(getString(R.string.default_device), row(list, 0).get("device_name"));
	}

	@Test
	public void drawerDevicesSwitchesTheAppToThePickedServer() throws Exception {
		// Port 0 lets the server take a free port; it has one studio with two lines.
		StudioServer second = new StudioServer(0, "Studio B:2").start();
		try {
			saveServer("Studio B", second.getPort(), 3);
			MainActivity main = app.start();
			MenuItem alarms = main.navigationView.getMenu().findItem(R.id.alarm_settings);
			// The alarm entry becomes visible only in the connected state, so the switch starts
			// from a logged-in app.
			app.await("alarm entry", alarms::isVisible);
			main.onNavigationItemSelected(main.navigationView.getMenu().findItem(R.id.device_list));
			pickServer(main, 0);

			// Until the picked server's studio arrives there is no current line or studio; the old cards still show.
			int handset = PhonerCommands.GXV_KEYCODE_HOOK_PICK_UP;
			// A false result means the hook key was not consumed while no line is current.
			assertFalse(main.onKeyUp(handset, new KeyEvent(KeyEvent.ACTION_UP, handset)));
			LineJobsTest.card(main, 1).performClick();
			// The long click on a card is still consumed, even with no current studio.
			assertTrue(LineJobsTest.card(main, 2).performLongClick());
			main.onNavigationItemSelected(alarms);
			idle();
			assertNotNull(Screens.shown(main, "ALARM_LIST DIALOG", AlarmListDialog.class));

			app.await("login at the picked server", second::isLoggedIn);
			// Saved with workplace 3, the login sends 2 in byte 1: the stored number less one.
			assertEquals("workplace of the login", 2, second.received().get(0)[1]);
			// Switching ends the login at the fixture's own server.
			app.await("old connection closed", () -> !app.studio.isLoggedIn());
		} finally {
			second.stop();
		}
	}

	@Test
	public void reconnectDialogDevicesSwitchesTheAppToThePickedServer() throws Exception {
		StudioServer second = new StudioServer(0, "Studio B:2").start();
		try {
			saveServer("Studio B", second.getPort(), 1);
			MainActivity main = app.start();
			// Stopping the first server loses the connection, which brings up the reconnect
			// dialog.
			app.studio.stop();
			app.await("the lost connection shows the reconnect dialog", () -> Screens.shown(main, "Alarm dialog", ReconnectDialog.class) != null);
			AlertDialog dialog = (AlertDialog) Screens.shown(main, "Alarm dialog", ReconnectDialog.class);
			// The neutral button of the reconnect dialog opens the device list.
			dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
			idle();
			pickServer(main, 0);
			app.await("login at the picked server", second::isLoggedIn);
			// Saved with workplace 1, the login sends 0.
			assertEquals("workplace of the login", 0, second.received().get(0)[1]);
			// The old connection's pending reconnect (2 s) has run out by then.
			app.host.pump(2500);
			// isShown needs the container and all its ancestors visible, so the full screen is
			// back.
			assertTrue("the connected state shows without waiting for a line status", main.lineCardContainer.isShown()
					&& Screens.shown(main, "Alarm dialog", ReconnectDialog.class) == null);
		} finally {
			second.stop();
		}
	}

	@Test
	public void deletingTheCurrentServerAsksForAnotherOnClose() throws Exception {
		StudioServer second = new StudioServer(0, "Studio B:2").start();
		try {
			// The fixture's own server is saved as well, so the row Connect picks and later
			// deletes is the one in use.
			saveServer("Studio A", app.studio.getPort(), 2);
			saveServer("Studio B", second.getPort(), 3);
			// Settings cover the main screen: it stops, and takes the studio updates while stopped.
			MainActivity main = app.start();
			// Stopped by hand, since Robolectric does not stop MainActivity when settings are
			// built over it.
			app.controller.pause().stop();
			SettingsActivity settings = devicesTab();
			ListView list = settings.findViewById(R.id.list_view_settings);
			shadowOf(list).performItemClick(0);
			// Connect makes the tapped row the current server and closes settings.
			settings.findViewById(R.id.btnConnect).performClick();
			app.await("settings closed", settings::isFinishing);

			settings = devicesTab();
			list = settings.findViewById(R.id.list_view_settings);
			shadowOf(list).performItemClick(0);
			settings.findViewById(R.id.btnDeleteDevice).performClick();
			((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			idle();
			assertEquals(1, list.getCount());
			settings.findViewById(R.id.btnClose).performClick();
			// Closing does not finish while the current server is gone; the device list opens
			// instead.
			assertFalse("the deleted server was the current one", settings.isFinishing());
			pickServer(settings, 0);
			// Picking a row fills the device fields with that server before settings close.
			assertEquals("Studio B", ((EditText) settings.findViewById(R.id.deviceName)).getText().toString());
			// A final copy lets the lambda below refer to this settings instance.
			SettingsActivity picked = settings;
			app.await("settings closed", picked::isFinishing);
			app.await("login at the picked server", second::isLoggedIn);
			assertEquals("workplace of the login", 2, second.received().get(0)[1]);
			// The picked server's port is now the one MainActivity connects to.
			assertEquals(second.getPort(), PreferenceManager.getDefaultSharedPreferences(app.app)
					.getInt(app.app.getString(R.string.device_control_port), 0));
			// The stopped main screen still takes the new studio, as its currentStudio shows.
			app.await("the stopped main screen took the new studio", () -> "Studio B".equals(main.currentStudio.getLabel()));
			// Back in front, the main screen must show the cards of the new studio without the
			// reconnect dialog.
			app.controller.restart().start().resume();
			app.await("back on the main screen, connected", () -> main.lineCardContainer.isShown()
					&& Screens.shown(main, "Alarm dialog", ReconnectDialog.class) == null && LineJobsTest.card(main, 1) != null);
		} finally {
			second.stop();
		}
	}

	/**
	 * Builds a fresh settings screen each time and switches it to the device tab.
	 */
	private SettingsActivity devicesTab() {
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		settings.findViewById(R.id.btnDeviceSettings).performClick();
		return settings;
	}

	/**
	 * Runs the pending fragment transaction first, so the dialog exists and is showing.
	 */
	private static AlertDialog editDialog(SettingsActivity settings) {
		idle();
		DialogFragment fragment = (DialogFragment) settings.getSupportFragmentManager().findFragmentByTag("Device Edit");
		AlertDialog dialog = (AlertDialog) fragment.getDialog();
		assertTrue(dialog.isShowing());
		return dialog;
	}

	/**
	 * The workplace is set by spinner position, not by the number shown in the list.
	 */
	private static void fill(AlertDialog dialog, String name, String ip, String port, int workplacePosition) {
		((EditText) dialog.findViewById(R.id.deviceName)).setText(name);
		((EditText) dialog.findViewById(R.id.deviceIp)).setText(ip);
		((EditText) dialog.findViewById(R.id.deviceControlPort)).setText(port);
		((Spinner) dialog.findViewById(R.id.deviceLocation)).setSelection(workplacePosition);
	}

	/**
	 * The list adapter's items are maps from column keys such as "device_name" to strings.
	 */
	@SuppressWarnings("unchecked")
	private static Map<String, String> row(ListView list, int position) {
		return (Map<String, String>) list.getAdapter().getItem(position);
	}

	private static void assertRow(ListView list, int position, String name, String ip, String workplace, String port) {
		Map<String, String> row = row(list, position);
		assertEquals(name, row.get("device_name"));
		assertEquals(ip, row.get("device_ip_address"));
		assertEquals(workplace, row.get("device_location"));
		assertEquals(port, row.get("device_control_port"));
	}

	/** Taps a row of the device list dialog the activity shows. */
	private static void pickServer(FragmentActivity activity, int position) {
		// The device dialog is a fragment, so it appears only once the looper runs.
		idle();
		DialogFragment fragment = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("DEVICE DIALOG");
		AlertDialog dialog = (AlertDialog) fragment.getDialog();
		assertTrue("the device list is shown", dialog.isShowing());
		ListView list = dialog.findViewById(R.id.configured_device_list);
		shadowOf(list).performItemClick(position);
	}

	/**
	 * Writes straight to the app's device table, so the server is listed before any screen opens.
	 */
	private void saveServer(String name, int port, int workplace) throws Exception {
		DBManager dbManager = new DBManager(app.app).open();
		dbManager.insertDevice(name, "127.0.0.1", workplace, port);
		dbManager.close();
	}

	private String getString(int id) {
		return app.app.getString(id);
	}

	/**
	 * Runs every task queued on the main looper, such as fragment transactions and dialog shows.
	 */
	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}
}
