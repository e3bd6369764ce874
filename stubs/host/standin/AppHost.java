// Stand-in for the part of Android that runs the app's services under Robolectric: Robolectric only records
// startService/stopService/bindService, so this host creates the services the app starts, stops the ones it
// stops, hands the bound SqlService's binder to bindService, and turns the main looper while the app's threads
// talk to the stand-in servers. Its microphone gives silence at the pace a real one does. Used by the start command
// (StartApp) and the tests.
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import de.beltatix.phonerset.service.SqlService;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowAudioRecord;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

public final class AppHost {
	private final Application app;
	private final ShadowApplication shadowApp;
	private final Map<String, ServiceController<? extends Service>> running = new HashMap<>();

	public AppHost(Application app) {
		this.app = app;
		this.shadowApp = shadowOf(app);
		// The app's task, as the launcher started it.
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.topActivity = new ComponentName(app, "de.beltatix.phonerset.MainActivity");
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
		ServiceController<SqlService> sql = Robolectric.buildService(SqlService.class).create();
		Intent bind = new Intent(app, SqlService.class);
		running.put(SqlService.class.getName(), sql);
		shadowApp.setComponentNameAndServiceForBindServiceForIntent(bind,
				new ComponentName(app, SqlService.class), sql.get().onBind(bind));
		// Robolectric's AudioRecord returns at once; a phone's blocks until the samples asked for were recorded
		// (16-bit PCM), so the pretalk stream goes out at its real rate instead of flooding the studio server.
		ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInByteArray(byte[] audioData, int offsetInBytes, int sizeInBytes, boolean isBlocking) {
				try {
					Thread.sleep(sizeInBytes * 1000L / (2L * record.getChannelCount() * record.getSampleRate()));
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
				return sizeInBytes;
			}
		});
	}

	/** Turns the main looper and runs the services' starts and stops for the given time. */
	public void pump(long millis) {
		long end = System.currentTimeMillis() + millis;
		do {
			step();
		} while (System.currentTimeMillis() < end);
	}

	/** Pumps until the condition holds; false when it does not within the time. */
	public boolean await(BooleanSupplier condition, long timeoutMillis) {
		long end = System.currentTimeMillis() + timeoutMillis;
		while (System.currentTimeMillis() < end) {
			step();
			if (condition.getAsBoolean()) {
				return true;
			}
		}
		return false;
	}

	@SuppressWarnings("unchecked")
	public <T extends Service> T service(Class<T> type) {
		ServiceController<? extends Service> controller = running.get(type.getName());
		return controller == null ? null : (T) controller.get();
	}

	/** Ends the services still running, as Android does when the app's process ends. */
	public void shutdown() {
		for (ServiceController<? extends Service> controller : running.values()) {
			controller.destroy();
		}
		running.clear();
	}

	@SuppressWarnings("unchecked")
	private void step() {
		Intent intent;
		while ((intent = shadowApp.getNextStoppedService()) != null) {
			ServiceController<? extends Service> controller = running.remove(intent.getComponent().getClassName());
			if (controller != null) {
				controller.destroy();
			}
		}
		while ((intent = shadowApp.getNextStartedService()) != null) {
			String name = intent.getComponent().getClassName();
			ServiceController<? extends Service> controller = running.get(name);
			if (controller == null) {
				try {
					controller = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
				} catch (ClassNotFoundException e) {
					throw new IllegalStateException(e);
				}
				running.put(name, controller);
			}
			controller.startCommand(0, 0);
		}
		shadowOf(Looper.getMainLooper()).idle();
		try {
			Thread.sleep(10);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
