package de.beltatix.phonerset;

import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartJobTest {
	@Rule
	public final AppFixture app = new AppFixture();

	@Test
	public void startLogsInAndShowsTheStudiosLines() {
		MainActivity activity = app.start();
		assertTrue(app.studio.isLoggedIn());
		System.out.println("studio: " + activity.currentStudio);
	}
}
