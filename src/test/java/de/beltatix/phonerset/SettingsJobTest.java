/*
 * Tests of the settings activity under Robolectric, sharing the AppFixture rule with its studio
 * server and app host. One test opens settings from the drawer, enters a second server's address
 * in the device settings, presses Connect, and checks that the app logs in there while the fixture
 * server loses its login. Another checks that an empty port leaves settings open and keeps the
 * saved port. A third checks that only the matching password starts settings. The last checks that
 * the theme switch either keeps the light theme or restarts the app in the dark one.
 */
package de.beltatix.phonerset;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.util.TypedValue;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Switch;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.preference.PreferenceManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import standin.StudioServer;

/** Job 17: the settings screen, opened from the drawer (with its password), Connect, and the theme switch. */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobTest {
	@Rule
	public final AppFixture app = new AppFixture();

	@Test
	public void connectInSettingsLogsTheAppInAtTheNewAddress() throws Exception {
		// Port 0 lets the system pick a free port, so this second server runs beside the
		// fixture's; the finally block stops it.
		StudioServer second = new StudioServer(0, "Studio B:2").start();
		try {
			MainActivity main = app.start();
			// Clearing the queue makes the next lookup return the intent the drawer item starts,
			// not one left from startup.
			shadowOf(main).clearNextStartedActivities();
			main.onNavigationItemSelected(main.navigationView.getMenu().findItem(R.id.action_settings));
			Intent started = shadowOf(main).getNextStartedActivity();
			assertEquals(SettingsActivity.class.getName(), started.getComponent().getClassName());
			// The main screen is paused and stopped as if settings covered it, so the later
			// restart and resume run as they would when settings closes.
			app.controller.pause().stop();

			// Settings is built from the very intent the drawer started.
			SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, started).setup().get();
			settings.findViewById(R.id.btnDeviceSettings).performClick();
			ListView list = settings.findViewById(R.id.list_view_settings);
			shadowOf(list).performItemClick(0);
			((EditText) settings.findViewById(R.id.deviceIp)).setText("127.0.0.1");
			((EditText) settings.findViewById(R.id.deviceControlPort)).setText(String.valueOf(second.getPort()));
			((Spinner) settings.findViewById(R.id.deviceLocation)).setSelection(2);
			// Connect is enabled once the address, the port and location index 2 are filled in;
			// pressing it must finish settings.
			assertTrue(settings.findViewById(R.id.btnConnect).isEnabled());
			settings.findViewById(R.id.btnConnect).performClick();
			app.await("settings closed", settings::isFinishing);

			app.controller.restart().resume();
			app.await("login at the new address", second::isLoggedIn);
			// Byte 1 of the first frame the second server received is the workplace, and it must
			// equal the chosen location index 2.
			assertEquals("workplace of the login", 2, second.received().get(0)[1]);
			app.await("old connection closed", () -> !app.studio.isLoggedIn());
		} finally {
			second.stop();
		}
	}

	@Test
	public void connectWithoutAPortKeepsSettingsOpenAndTheSavedPort() {
		// Built without an intent, settings opens directly, with no drawer or password on the way.
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		settings.findViewById(R.id.btnDeviceSettings).performClick();
		shadowOf((ListView) settings.findViewById(R.id.list_view_settings)).performItemClick(0);
		((EditText) settings.findViewById(R.id.deviceControlPort)).setText("");
		settings.findViewById(R.id.btnConnect).performClick();
		// The 100 ms pump gives a close time to happen, so isFinishing staying false means the
		// empty port was refused.
		app.host.pump(100);
		assertFalse(settings.isFinishing());
		// The stored port is still the fixture server's, so the empty field was not saved.
		assertEquals(app.studio.getPort(), PreferenceManager.getDefaultSharedPreferences(app.app)
				.getInt(app.app.getString(R.string.device_control_port), 0));
	}

	@Test
	public void settingsPasswordOpensSettingsOnlyWhenItMatches() {
		MainActivity main = app.start();
		shadowOf(main).clearNextStartedActivities();
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		settings.findViewById(R.id.passwordDisplayText).performClick();
		AlertDialog setPassword = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) setPassword.findViewById(R.id.settingsPasswordInput)).setText("4711");
		setPassword.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idling the main looper lets the new password be saved before the drawer checks it.
		shadowOf(Looper.getMainLooper()).idle();

		enterSettingsPassword(main, "4712");
		assertNull("a wrong password opens nothing", shadowOf(main).getNextStartedActivity());

		enterSettingsPassword(main, "4711");
		Intent started = shadowOf(main).getNextStartedActivity();
		assertNotNull("the right password opens settings", started);
		assertEquals(SettingsActivity.class.getName(), started.getComponent().getClassName());
	}

	/**
	 * Opens settings from the drawer, which must start nothing before a password is given, then
	 * types the password into the dialog tagged "Password Dialog" and confirms it. The 50 ms pumps
	 * let the dialog show and the confirm take effect; the caller reads which activity started.
	 */
	private void enterSettingsPassword(MainActivity main, String password) {
		main.onNavigationItemSelected(main.navigationView.getMenu().findItem(R.id.action_settings));
		assertNull("settings wait for the password", shadowOf(main).getNextStartedActivity());
		app.host.pump(50);
		DialogFragment fragment = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("Password Dialog");
		AlertDialog dialog = (AlertDialog) fragment.getDialog();
		assertTrue(dialog.isShowing());
		((EditText) dialog.findViewById(R.id.settingsPasswordInput)).setText(password);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		app.host.pump(50);
	}

	@Test
	public void themeSwitchRestartsInTheOtherTheme() {
		SettingsActivity light = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		assertEquals(R.color.backgroundColor, windowBackground(light));
		Switch themeSwitch = light.findViewById(R.id.btnSwitchHighContrast);
		assertTrue("light theme shows the switch on", themeSwitch.isChecked());

		// The first click asks to restart; its neutral button keeps the light theme, and a new
		// settings screen still resolves the light background.
		themeSwitch.performClick();
		Dialog restart = ShadowDialog.getLatestDialog();
		((AlertDialog) restart).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue("No keeps the light theme", themeSwitch.isChecked());
		assertEquals(R.color.backgroundColor, windowBackground(Robolectric.buildActivity(SettingsActivity.class).setup().get()));

		// Confirming with the positive button starts the main screen; settings built afterwards
		// resolve the dark background and show the switch off.
		themeSwitch.performClick();
		restart = ShadowDialog.getLatestDialog();
		((AlertDialog) restart).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent started = shadowOf(light).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
		SettingsActivity dark = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		assertEquals(R.color.dark_backgroundColor, windowBackground(dark));
		assertFalse("dark theme shows the switch off", ((Switch) dark.findViewById(R.id.btnSwitchHighContrast)).isChecked());
	}

	/**
	 * Returns the resource id that windowBackground resolves to, not a colour value, so it
	 * compares directly with R.color ids.
	 */
	private static int windowBackground(SettingsActivity activity) {
		TypedValue value = new TypedValue();
		activity.getTheme().resolveAttribute(android.R.attr.windowBackground, value, true);
		return value.resourceId;
	}
}
