/*
 * Checks two ends of the main activity's life: the permission request made on start, with the
 * toast shown when both permissions are denied, and the shutdown path. In that path, destroying
 * the activity sends the logout frame to the studio server, stops both app services and ends the
 * process.
 */
package de.beltatix.phonerset;

import static android.Manifest.permission.READ_PHONE_STATE;
import static android.Manifest.permission.RECORD_AUDIO;
import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Process;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.HashSet;

/** Job 19: the start asks for the audio and phone-state permissions; leaving the app logs out and stops its services. */
@RunWith(RobolectricTestRunner.class)
public class ExitJobTest {
	@Rule
	public final AppFixture app = new AppFixture();

	@Test
	public void startAsksForAudioAndPhoneStatePermissions() {
		MainActivity a = app.start();
		// The set comparison accepts the two permissions in either order.
		ShadowActivity.PermissionsRequest request = shadowOf(a).getLastRequestedPermission();
		assertEquals(1000, request.requestCode);
		assertEquals(new HashSet<>(Arrays.asList(READ_PHONE_STATE, RECORD_AUDIO)), new HashSet<>(Arrays.asList(request.requestedPermissions)));

		// Robolectric shows no prompt, so the result is fed back by hand under the same request
		// code; both entries are denied to reach the toast.
		a.onRequestPermissionsResult(1000, request.requestedPermissions, new int[] {PERMISSION_DENIED, PERMISSION_DENIED});
		assertEquals(" PERMISSION DENIED ", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void exitLogsOutAndStopsTheServices() {
		app.start();
		app.controller.pause().stop().destroy();
		app.controller = null; // already destroyed: nothing left for the fixture to end
		app.await("logout", () -> app.studio.receivedOpcodes().contains(0x81));
		app.await("services stopped", () -> app.host.service(PhonerService.class) == null
				&& app.host.service(GrandStreamPhoneService.class) == null);
		// ShadowProcess records the kill instead of ending the test JVM, so this checks that the
		// app targeted its own pid.
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
	}
}
