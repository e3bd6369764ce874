/*
 * Follows the SQL side after login, when the studio server sends the database information. With
 * the right password the SqlService connects, the SQL alarm reads GREEN, the slide indicator takes
 * the pad color and the phone-book item is enabled. With a wrong password the alarm stays RED and
 * the item stays visible but disabled. A further test puts a slow query with a 50 ms timeout ahead
 * of a quick one. The drawer's alarm list is opened last to see which drawable the SQL indicator
 * was built from.
 */
package de.beltatix.phonerset;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.MenuItem;
import android.view.View;

import androidx.fragment.app.DialogFragment;

import de.beltatix.phonerset.service.QueryResult;
import de.beltatix.phonerset.service.SqlQueryCallback;
import de.beltatix.phonerset.service.SqlService;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * Job 13: the database information (0xC7) connects the SQL service; the SQL alarm and the phone-book
 * menu item follow the connection.
 */
@RunWith(RobolectricTestRunner.class)
public class DatabaseJobTest {
	@Rule
	public final AppFixture app = new AppFixture();

	@Test
	public void databaseInformationConnectsAndTurnsTheSqlAlarmOff() {
		MainActivity main = app.start();
		// Opening the list menu once fills functionPopupMenu, whose phone-book item is checked
		// below.
		main.findViewById(R.id.btnListMenu).performClick();
		app.await("sql alarm off", () -> "GREEN".equals(main.alarmIndicator_sql));
		// The slide indicator follows at once, not at the next location status.
		assertEquals(main.getColor(R.color.PadColor), main.slideIndicator.getBackgroundTintList().getDefaultColor());
		assertTrue(app.host.service(SqlService.class).isConnected());
		MenuItem phoneBook = main.functionPopupMenu.getMenu().findItem(R.id.popup_phoneBook);
		assertTrue(phoneBook.isVisible());
		assertTrue(phoneBook.isEnabled());
		assertEquals(R.drawable.rounded_tv_green, sqlAlarmShown(main));
	}

	@Test
	public void aDatabaseThatRefusesTheLoginKeepsTheAlarmOn() {
		// Set before start, so the database information sent at login carries the wrong password
		// and the SQL login fails.
		app.studio.setDatabase("127.0.0.1", app.sql.getPort(), "PhoneBook", AppFixture.DB_USER, "wrong");
		MainActivity main = app.start();
		main.findViewById(R.id.btnListMenu).performClick();
		app.await("sql alarm on", () -> "RED".equals(main.alarmIndicator_sql));
		assertEquals(main.getColor(R.color.AppDisconnected), main.slideIndicator.getBackgroundTintList().getDefaultColor());
		assertFalse(app.host.service(SqlService.class).isConnected());
		MenuItem phoneBook = main.functionPopupMenu.getMenu().findItem(R.id.popup_phoneBook);
		assertTrue(phoneBook.isVisible());
		assertFalse(phoneBook.isEnabled());
		assertEquals(R.drawable.rounded_tv_red, sqlAlarmShown(main));
	}

	@Test
	public void aQueryPastItsTimeoutReportsTheTimeoutOnly() {
		MainActivity main = app.start();
		app.await("sql connected", () -> "GREEN".equals(main.alarmIndicator_sql));
		SqlService sql = app.host.service(SqlService.class);
		List<String> answers = new ArrayList<>();
		// MOD(X, 5000001) is never 0 for X from 1 to 5000000, so the query returns no rows but
		// must scan all five million, far past its 50 ms timeout.
		sql.executeQuery("SELECT 1 AS N FROM SYSTEM_RANGE(1, 5000000) WHERE MOD(X, 5000001) = 0", answer(answers, "slow"), 50L);
		// Runs when the slow query has ended.
		sql.executeQuery("SELECT 1 AS N", answer(answers, "next"), 60000L);
		// Waiting for "next" as the last answer means any late answer of the slow query would
		// already be in the list.
		app.await("next answered", () -> answers.size() > 1 && answers.get(answers.size() - 1).startsWith("next"));
		// Exactly these two entries: the slow query gives its timeout and nothing after it, and
		// the next one still succeeds.
		assertEquals(List.of("slow timeout", "next success"), answers);
	}

	/**
	 * Each callback records "query outcome", so the order and number of answers can be compared as
	 * strings.
	 */
	private static SqlQueryCallback answer(List<String> answers, String query) {
		return new SqlQueryCallback() {
			@Override
			public void onSuccess(QueryResult result) {
				answers.add(query + " success");
			}

			@Override
			public void onError(Exception e) {
				answers.add(query + " error");
			}

			@Override
			public void onTimeout() {
				answers.add(query + " timeout");
			}
		};
	}

	/** Opens the drawer's "Alarms" and gives the drawable of its SQL indicator. */
	private int sqlAlarmShown(MainActivity main) {
		// The drawer item is handed straight to the activity's handler, with no drawer animation
		// involved.
		main.onNavigationItemSelected(main.navigationView.getMenu().findItem(R.id.alarm_settings));
		app.await("alarm list", () -> main.getSupportFragmentManager().findFragmentByTag("ALARM_LIST DIALOG") != null);
		View indicator = ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag("ALARM_LIST DIALOG"))
				.getDialog().findViewById(R.id.sql_alarm);
		// Robolectric records the resource a drawable was inflated from, which is compared with
		// R.drawable.rounded_tv_green or rounded_tv_red.
		return shadowOf(indicator.getBackground()).getCreatedFromResId();
	}
}
