package de.beltatix.phonerset;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.view.View;

import androidx.fragment.app.DialogFragment;

import de.beltatix.phonerset.AlertDialogs.AudioConfigDialog;
import de.beltatix.phonerset.AlertDialogs.ConfigErrorDialog;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * What no job test shows: the on-screen dial pad, which only the large models have (screens: 5" 1280x720 and
 * 8" 1280x800, landscape), and the dialogs and the call recorder that no job of the app opens.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
	@Rule
	public final AppFixture app = new AppFixture();

	@Test
	@Config(qualifiers = "w640dp-h360dp-land-xhdpi")
	public void smallModelDialsInTheDialPadDialogOnly() throws Exception {
		assertFalse(dialPadShown("GXV3350"));
	}

	@Test
	@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
	public void largeModelShowsTheDialPadAndTheDialogsNoJobOpens() throws Exception {
		assertTrue(dialPadShown("GXV3380"));
		for (DialogFragment dialog : new DialogFragment[] {new ConfigErrorDialog(), new AudioConfigDialog()}) {
			String name = dialog.getClass().getSimpleName();
			dialog.show(app.activity().getSupportFragmentManager(), name);
			app.host.pump(0);
			Dialog shown = dialog.getDialog();
			assertNotNull(name, shown);
			assertTrue(name, shown.isShowing());
		}
	}

	@Test
	public void callRecorderStopsEachRecordingItStarts() {
		shadowOf(app.app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		CallRecorder recorder = Robolectric.buildActivity(CallRecorder.class).setup().get();
		View record = recorder.findViewById(R.id.btnRecord);
		View stop = recorder.findViewById(R.id.btnStoprecord);
		for (int i = 0; i < 2; i++) {
			record.performClick();
			assertFalse("no second recorder while one records", record.isEnabled());
			assertTrue(stop.isEnabled());
			stop.performClick();
			assertTrue(record.isEnabled());
		}
	}

	/** Starts the app as the model; whether its on-screen dial pad shows (the number field with its keys). */
	private boolean dialPadShown(String model) throws Exception {
		app.useModel(model);
		MainActivity main = app.start();
		app.await("line cards", () -> main.lineCardContainer.isShown());
		assertEquals(main.findViewById(R.id.phone_dialpad_edit).isShown(), main.findViewById(R.id.frameBtnOne).isShown());
		return main.findViewById(R.id.phone_dialpad_edit).isShown();
	}
}
