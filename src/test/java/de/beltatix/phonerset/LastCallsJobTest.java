/*
 * Seeds the SQL database with a caller and call history, opens the last-calls dialog from the
 * function menu, and checks its rows and the dial a row tap causes. A second test shows the local
 * and database last-calls dialogs, recreates the activity and checks that both come back under
 * their tags with their content.
 */
package de.beltatix.phonerset;

import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;

import de.beltatix.phonerset.LocalStorageData.LocalListDialog;
import de.beltatix.phonerset.SQLServer.LastCallListDialog;
import de.beltatix.phonerset.service.SqlService;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** Job 16: the last-calls dialog lists the database's calls of the current system and calls one back. */
@RunWith(RobolectricTestRunner.class)
public class LastCallsJobTest {
	@Rule
	public final AppFixture app = new AppFixture();

	@Test
	public void listsTheCallsOfTheCurrentSystemAndCallsOneBack() throws Exception {
		// The big models offer "Last calls" in the function menu.
		app.useModel("GXV3380");
		// Three history rows: two on system index 1 and one on system 0. The first has a CallerID
		// that links it to Anna Meier; the second has only a display name.
		app.sql.exec("INSERT INTO TH_City(City) VALUES ('Hamburg');"
				+ "INSERT INTO TH_Caller(FirstName, LastName, CityID) VALUES ('Anna', 'Meier', 1);"
				+ "INSERT INTO TH_CallHistory(CallerID, DisplayName, PhoneNumber, CallState, CallStart, CallEnd, SystemIndex)"
				+ " VALUES (1, '', '040111', 128, '2024-05-02 10:00:00', '2024-05-02 10:05:00', 1);"
				+ "INSERT INTO TH_CallHistory(CallerID, DisplayName, PhoneNumber, CallState, CallStart, CallEnd, SystemIndex)"
				+ " VALUES (NULL, 'Hotline', '0800555', 0, '2024-05-01 09:00:00', '2024-05-01 09:01:00', 1);"
				+ "INSERT INTO TH_CallHistory(CallerID, DisplayName, PhoneNumber, CallState, CallStart, CallEnd, SystemIndex)"
				+ " VALUES (NULL, 'Other system', '0900666', 0, '2024-05-03 09:00:00', '2024-05-03 09:01:00', 0)");
		// The studio reports system index 1, so only the first two history rows belong to it.
		app.studio.setSystemIndex(1);
		MainActivity main = app.start();
		// The menu is used only once the SQL connection indicator shows GREEN.
		app.await("database connected", () -> "GREEN".equals(main.alarmIndicator_sql));

		main.findViewById(R.id.btnListMenu).performClick();
		main.onMenuItemClick(main.functionPopupMenu.getMenu().findItem(R.id.popup_lastCalls));
		app.await("last calls", () -> main.getSupportFragmentManager().findFragmentByTag("LastCall Lists") != null);
		Dialog dialog = ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag("LastCall Lists")).getDialog();
		ListView calls = dialog.findViewById(R.id.dialogListView);
		app.await("calls listed", () -> Screens.rows(calls, R.id.display_name).size() == 2);
		List<String> names = Screens.rows(calls, R.id.display_name);
		// A row with a caller shows "LastName, FirstName"; one without falls back to its
		// DisplayName. The row with the later CallStart comes first.
		assertEquals(List.of("Meier, Anna", "Hotline"), names);

		int hotline = names.indexOf("Hotline");
		// Both rows are on screen, so each position equals its child index and serves as the id
		// too.
		calls.performItemClick(calls.getChildAt(hotline), hotline, hotline);
		app.await("dial 0800555", () -> "0800555".equals(app.studio.line(0).number));
	}

	@Test
	public void bothLastCallsListsAreShownAgainWhenTheScreenIsRecreated() throws Exception {
		// Stops the studio server and builds the activity directly, so both dialogs are shown
		// without a connection.
		app.studio.stop();
		app.controller = Robolectric.buildActivity(MainActivity.class).setup();
		app.activity().localLastcalledList.add("0401");
		app.activity().localLastCallsList();
		// Shown under the same tag that the check after recreate looks for.
		new LastCallListDialog(app.host.service(SqlService.class)).show(app.activity().getSupportFragmentManager(), "LastCall Lists");
		// Recreate destroys and rebuilds the activity; app.activity() then returns the new
		// instance, on which both dialogs must reappear.
		app.controller.recreate();
		app.await("both lists again", () -> Screens.shown(app.activity(), "LocalCalls", LocalListDialog.class) != null
				&& Screens.shown(app.activity(), "LastCall Lists", LastCallListDialog.class) != null);
		ListView calls = Screens.shown(app.activity(), "LocalCalls", LocalListDialog.class).findViewById(R.id.dialogListView);
		// The local list keeps its single entry across the recreate.
		assertEquals("0401", calls.getAdapter().getItem(0));
	}
}
