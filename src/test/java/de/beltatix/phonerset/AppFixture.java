package de.beltatix.phonerset;

import android.app.Application;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import de.beltatix.phonerset.Platform.Info;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import standin.AppHost;
import standin.StudioServer;
import standin.TdsServer;

/**
 * The app as its host runs it, against the stand-ins on 127.0.0.1: a studio server with two studios
 * (lines 0-3 and 4-5), a phone-book SQL server, and MainActivity started with its settings pointing at them.
 */
public class AppFixture extends ExternalResource {
	public static final String DB_USER = "phoner";
	public static final String DB_PASSWORD = "s3cret";

	public StudioServer studio;
	public TdsServer sql;
	public AppHost host;
	public Application app;
	public ActivityController<MainActivity> controller;

	@Override
	protected void before() throws Throwable {
		app = RuntimeEnvironment.getApplication();
		useModel(null);
		sql = new TdsServer("127.0.0.1", 0, "PhoneBook", DB_USER, DB_PASSWORD);
		sql.start();
		studio = new StudioServer(0, "Studio 1:4,Studio 2:2").start();
		studio.setDatabase("127.0.0.1", sql.getPort(), "PhoneBook", DB_USER, DB_PASSWORD);
		SharedPreferences.Editor prefs = PreferenceManager.getDefaultSharedPreferences(app).edit();
		prefs.putString(app.getString(R.string.device_ip_address), "127.0.0.1");
		prefs.putInt(app.getString(R.string.device_control_port), studio.getPort());
		prefs.putInt(app.getString(R.string.device_location), 1);
		prefs.commit();
		host = new AppHost(app);
	}

	/**
	 * Sets the phone model that the device stand-in reports (null: its default). Info keeps the model it read first,
	 * and Robolectric keeps the app's classes from test to test, so Info reads it again.
	 */
	public void useModel(String model) throws ReflectiveOperationException {
		if (model == null) {
			System.clearProperty("gs.product");
		} else {
			System.setProperty("gs.product", model);
		}
		Field instance = Info.class.getDeclaredField("INSTANCE");
		instance.setAccessible(true);
		instance.set(null, null);
	}

	/**
	 * Starts MainActivity and waits until it shows the first studio's line cards with the studio's name (the login's
	 * studio data comes 200 ms before the names, and the names rebuild the cards).
	 */
	public MainActivity start() {
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		await("login and studio", () -> studio.isLoggedIn() && activity().currentStudio != null && activity().currentStudio.hasLabel());
		return activity();
	}

	public MainActivity activity() {
		return controller.get();
	}

	public void await(String what, BooleanSupplier condition) {
		if (!host.await(condition, 30000)) {
			throw new AssertionError("timed out waiting for " + what);
		}
	}

	@Override
	protected void after() {
		// Destroyed, MainActivity leaves the app-wide LocalBroadcastManager; only stopped, it would take the next
		// test's broadcasts.
		if (controller != null) {
			controller.pause().stop().destroy();
		}
		host.shutdown();
		try {
			studio.stop();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		sql.stop();
		// A frame read just before the stop may still reach the destroyed service (a login response starts a 200 ms
		// studio timer); the main looper runs it here, not in the next test, whose MainActivity has no SqlService yet.
		host.pump(500);
		host.shutdown();
	}
}
