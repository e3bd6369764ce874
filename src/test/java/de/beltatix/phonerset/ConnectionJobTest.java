package de.beltatix.phonerset;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.preference.PreferenceManager;

import de.beltatix.phonerset.AlertDialogs.ErrorResponseDialog;
import de.beltatix.phonerset.AlertDialogs.ReconnectDialog;
import de.beltatix.phonerset.AlertDialogs.UnitBusyDialog;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Jobs 3 and 4: the connection to the studio server is lost and comes back; the server's login error, login request and
 * unit busy status, and the configuration errors, each shown as the user sees them.
 */
@RunWith(RobolectricTestRunner.class)
public class ConnectionJobTest {
	@Rule
	public final AppFixture app = new AppFixture();

	@Test
	public void lostConnectionShowsTheNoConnectionStateThenReconnectsAndLogsInAgain() {
		MainActivity a = app.start();
		app.await("connected state", () -> Screens.shown(a, "Alarm dialog", ReconnectDialog.class) == null
				&& a.lineCardContainer.getVisibility() == View.VISIBLE);

		app.studio.closeConnection();
		// The app notices the loss only by its read watchdog (20 s without data), then reconnects 2 s later.
		assertTrue("no-connection state and reconnect dialog", app.host.await(() -> Screens.shown(a, "Alarm dialog", ReconnectDialog.class) != null
				&& a.lineCardContainer.getVisibility() == View.INVISIBLE
				&& !a.navigationView.getMenu().findItem(R.id.alarm_settings).isVisible(), 30000));

		app.await("second login", () -> app.studio.isLoggedIn() && Collections.frequency(app.studio.receivedOpcodes(), 0x80) >= 2);
		app.await("connected state again", () -> Screens.shown(a, "Alarm dialog", ReconnectDialog.class) == null
				&& a.lineCardContainer.getVisibility() == View.VISIBLE);
	}

	@Test
	public void unreachableServerAtStartShowsTheNoConnectionStateUntilItComesUp() throws Exception {
		app.studio.stop();
		app.controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity a = app.activity();
		app.await("no-connection state", () -> Screens.shown(a, "Alarm dialog", ReconnectDialog.class) != null
				&& a.lineCardContainer.getVisibility() == View.INVISIBLE);

		app.studio.start();
		app.await("login", () -> app.studio.isLoggedIn() && a.currentStudio != null);
		app.await("connected state", () -> Screens.shown(a, "Alarm dialog", ReconnectDialog.class) == null
				&& a.lineCardContainer.getVisibility() == View.VISIBLE);
	}

	@Test
	public void aRecreatedScreenShowsItsReconnectDialogAndCardsAgain() throws Exception {
		app.studio.stop();
		app.controller = Robolectric.buildActivity(MainActivity.class).setup();
		app.await("reconnect dialog", () -> Screens.shown(app.activity(), "Alarm dialog", ReconnectDialog.class) != null);
		app.controller.recreate();
		app.await("reconnect dialog again", () -> Screens.shown(app.activity(), "Alarm dialog", ReconnectDialog.class) != null);

		// Once connected, no reconnect dialog stays; recreated with its cards, the screen shows them again.
		app.studio.start();
		app.await("connected state", () -> app.activity().currentStudio != null && app.activity().currentStudio.hasDatabaseSupport()
				&& app.activity().getSupportFragmentManager().getFragments().stream().noneMatch(f -> f instanceof ReconnectDialog));
		app.controller.recreate();
		app.await("cards again", () -> app.activity().currentStudio != null && app.activity().lineCardContainer.getVisibility() == View.VISIBLE
				&& app.activity().getSupportFragmentManager().findFragmentByTag("TH-0") != null);
	}

	@Test
	public void loginErrorShowsTheErrorDialog() {
		MainActivity a = app.start();
		// The database information (0xC7) closes the error dialog: send the error once it has been taken.
		app.await("database connected", () -> a.sqlConnected);
		app.studio.sendLoginError(2);
		app.await("error dialog", () -> "Workplace already occupied.".equals(
				text(Screens.shown(a, "ErrorResponseDialogFragment", ErrorResponseDialog.class), R.id.tvErrorResponseMessage)));
	}

	@Test
	public void loginRequestRestartsTheServiceWhichLogsInAgain() {
		app.start();
		PhonerService first = app.host.service(PhonerService.class);
		app.studio.sendLoginRequest();
		app.await("login of a new service", () -> app.host.service(PhonerService.class) != first
				&& app.studio.isLoggedIn() && Collections.frequency(app.studio.receivedOpcodes(), 0x80) >= 2);
	}

	@Test
	public void unitBusyShowsTheBusyDialogUntilTheUnitIsFree() {
		MainActivity a = app.start();
		app.studio.sendUnitBusy(1, 1);
		app.await("busy dialog", () -> "Updating Configuration".equals(
				text(Screens.shown(a, "UnitBusy", UnitBusyDialog.class), R.id.restartText)));
		app.studio.sendUnitBusy(0, 0);
		app.await("busy dialog closed", () -> Screens.shown(a, "UnitBusy", UnitBusyDialog.class) == null);
	}

	/**
	 * A unit in shared operation mode: its login response brings up the config error dialog. (The studio update of the
	 * same login response closes it again right after, in MainActivity.updateUI.)
	 */
	@Test
	public void sharedOperationModeLoginBringsUpTheConfigErrorDialog() throws Exception {
		MainActivity a = app.start();
		List<String> errorsShown = new ArrayList<>();
		a.getSupportFragmentManager().registerFragmentLifecycleCallbacks(new FragmentManager.FragmentLifecycleCallbacks() {
			@Override
			public void onFragmentStarted(FragmentManager fm, Fragment f) {
				if (f instanceof ErrorResponseDialog) {
					errorsShown.add(text(((DialogFragment) f).getDialog(), R.id.tvErrorResponseMessage));
				}
			}
		}, false);
		app.studio.send(sharedModeLoginResponse());
		app.await("config error dialog", () -> errorsShown.contains(a.getString(R.string.no_shared_mode)));
	}

	/** A login response of another unit type, read after another frame of the same read: its system index and device type. */
	@Test
	public void aDefaultLayoutLoginResponseAfterAnotherFrameGivesItsSystemIndexAndDeviceType() {
		app.start();
		byte[] login = sharedModeLoginResponse();
		login[23] = 7; // system index
		app.studio.send(new byte[]{(byte) 0xC6, 0, 0}, login);
		SharedPreferences studio = app.app.getSharedPreferences("selectedStudio", Context.MODE_PRIVATE);
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(app.app);
		app.await("system index 7", () -> studio.getInt("systemIndex", 0) == 7);
		// Device types: 0 for application 53, 2 for 51, 1 for the others (0x39 here).
		assertEquals(1, settings.getInt(app.app.getString(R.string.device_type), -1));
	}

	/** A workplace with no studio assigned: the config error shows, and the line statuses that follow find no line. */
	@Test
	public void aLoginWithNoStudioShowsTheConfigErrorAndTakesTheLineStatusesThatFollow() {
		MainActivity a = app.start();
		byte[] login = sharedModeLoginResponse();
		login[10] = 0; // studio count
		app.studio.send(login);
		app.await("config error", () -> "No Studio Assigned".equals(
				text(Screens.shown(a, "ErrorResponseDialogFragment", ErrorResponseDialog.class), R.id.tvErrorResponseMessage)));
		app.studio.ring(0, "0401234", "");
		app.host.pump(500);
	}

	private static String text(Dialog d, int id) {
		TextView v = d == null ? null : d.findViewById(id);
		return v == null ? "" : v.getText().toString();
	}

	/**
	 * A login response (0xC0) of a unit of another type than the stand-in's (PhonelightLoginResponse.parseDefault): one
	 * studio with lines 0-5 in operation mode 5 (shared).
	 */
	private byte[] sharedModeLoginResponse() {
		byte[] p = new byte[32];
		p[0] = (byte) 0xC0;
		p[1] = 1; // location: the workplace the fixture sets
		p[2] = 0x39; // software application: six lines per studio
		p[6] = 1; // software version
		p[7] = (byte) (app.studio.getAudioPort() >> 8);
		p[8] = (byte) app.studio.getAudioPort();
		p[9] = 5; // operation mode: shared
		p[10] = 1; // studio count
		p[11] = 0x3F; // studio 0's line rights: lines 0-5
		p[16] = 1; // studio rights: studio 0
		p[20] = 0x3F; // line access mask, big-endian in p[19..20]
		return p;
	}
}
