package de.beltatix.phonerset;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import de.beltatix.phonerset.LineCard.LineCard;
import de.beltatix.phonerset.studio.StudioInfo;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Job 1: the app logs in to the studio server and shows the first studio's caller lines as cards, connected. */
@RunWith(RobolectricTestRunner.class)
public class StartJobTest {
	@Rule
	public final AppFixture app = new AppFixture();

	@Test
	public void startLogsInAndShowsTheFirstStudiosLinesAsCards() {
		MainActivity a = app.start();
		// login 80, workplace 1, version 1000
		assertArrayEquals(new byte[]{(byte) 0x80, 1, 0, 0, 3, (byte) 0xE8}, app.studio.received().get(0));
		ProgressBar connection = a.findViewById(R.id.progressBar);
		app.await("connected state", () -> a.getSupportFragmentManager().findFragmentByTag("Alarm dialog") == null
				&& a.lineCardContainer.isShown() && a.hybridButtonContainer.isShown() && connection.getProgressTintList() != null
				&& connection.getProgressTintList().getDefaultColor() == a.getColor(R.color.AppConnected));
		assertEquals("Studio 1 - Workplace 2", a.getTitle().toString());

		// Studio 1 has lines 0-3: one idle card each, numbered from 1, in the lines container.
		List<String> cards = new ArrayList<>();
		for (Fragment f : a.getSupportFragmentManager().getFragments()) {
			if (f instanceof LineCard) {
				View card = f.getView();
				assertTrue(card.isShown());
				assertTrue(((View) card.getParent().getParent()).getId() == R.id.callerLinesContainer);
				assertEquals(a.getColor(R.color.Disconnected),
						((ColorDrawable) card.findViewById(R.id.lineCardColorContainer).getBackground()).getColor());
				cards.add(f.getTag() + " " + ((TextView) card.findViewById(R.id.tvLineNum)).getText());
			}
		}
		assertEquals(List.of("TH-0 1", "TH-1 2", "TH-2 3", "TH-3 4"), cards);
	}

	/** The studio data of a login reaches the main screen 200 ms after it, before the studio names asked for later. */
	@Test
	public void theLoginsStudiosReachTheMainScreenBeforeTheStudioNames() {
		List<Boolean> named = new ArrayList<>();
		BroadcastReceiver studioUpdates = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if (intent.hasExtra("StudioUpdate")) {
					named.add(((StudioInfo) intent.getSerializableExtra("StudioUpdate")).hasStudioNames());
				}
			}
		};
		LocalBroadcastManager.getInstance(app.app).registerReceiver(studioUpdates, new IntentFilter("API_UPDATE"));
		try {
			app.start();
			app.await("studio names", () -> named.contains(true));
			assertFalse("the first studio update comes before the names", named.get(0));
		} finally {
			LocalBroadcastManager.getInstance(app.app).unregisterReceiver(studioUpdates);
		}
	}

	/** A later login response read after another frame of the same read, with add-on on-air faders (four-fader mode). */
	@Test
	public void aLoginResponseAfterAnotherFrameGivesItsSystemIndexAndOnAirFaders() {
		MainActivity a = app.start();
		app.studio.setSystemIndex(5);
		byte[] login = app.studio.loginResponse();
		// Studio 1's add-on faders, low byte: 3 and 4 (its on-air 1 and 2) and 10, its on-air 3; no on-air 4.
		login[11 + 4 * 2 + 7] = (byte) 0x83;
		app.studio.send(new byte[]{(byte) 0xC6, 0, 0}, login);
		SharedPreferences studio = app.app.getSharedPreferences("selectedStudio", Context.MODE_PRIVATE);
		app.await("system index 5", () -> studio.getInt("systemIndex", 0) == 5);
		assertEquals(Arrays.asList(3, 4, 10, 0xFF), a.currentStudio.callerLines.find("TH-0").getOnAirLines());
	}
}
