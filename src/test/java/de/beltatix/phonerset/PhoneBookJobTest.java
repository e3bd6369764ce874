/*
 * Seeds two contacts with cities and numbers and opens the phone book from the main activity's
 * menu. Robolectric only records started activities, so each activity is built from its recorded
 * intent, and results are passed back with Screens.returnResult. openPhoneBook sets the shared
 * fields before each test and leaves the book listing both contacts. The tests cover search, the
 * contact detail, the long-press number list, a quick second tap and recreation.
 */
package de.beltatix.phonerset;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;

import de.beltatix.phonerset.SQLServer.ContactDetailActivity;
import de.beltatix.phonerset.SQLServer.NumberListDialog;
import de.beltatix.phonerset.SQLServer.PhoneBookActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Job 14: the phone book lists, searches and shows contacts, and calls a number of one. */
@RunWith(RobolectricTestRunner.class)
public class PhoneBookJobTest {
	@Rule
	public final AppFixture app = new AppFixture();

	private MainActivity main;
	private Intent bookIntent;
	/**
	 * Kept so a test can recreate the phone book; book must then be read again from the
	 * controller.
	 */
	private ActivityController<PhoneBookActivity> bookController;
	private PhoneBookActivity book;
	private ListView list;

	@Before
	public void openPhoneBook() throws Exception {
		// Anna has two numbers and Bernd has one; type ids 2 and 3 show as MOBILE and OFFICE in
		// the number list.
		app.sql.exec("INSERT INTO TH_City(City) VALUES ('Hamburg'); INSERT INTO TH_City(City) VALUES ('Bremen');"
				+ "INSERT INTO TH_Caller(FirstName, LastName, CityID) VALUES ('Anna', 'Meier', 1);"
				+ "INSERT INTO TH_Caller(FirstName, LastName, CityID) VALUES ('Bernd', 'Schulz', 2);"
				+ "INSERT INTO TH_PhoneNumber(CallerID, PhoneNumber, PhoneTypeID) VALUES (1, '040111', 2);"
				+ "INSERT INTO TH_PhoneNumber(CallerID, PhoneNumber, PhoneTypeID) VALUES (1, '040222', 3);"
				+ "INSERT INTO TH_PhoneNumber(CallerID, PhoneNumber, PhoneTypeID) VALUES (2, '0421333', 4)");
		main = app.start();
		app.await("database connected", () -> "GREEN".equals(main.alarmIndicator_sql));
		main.findViewById(R.id.btnListMenu).performClick();
		main.onMenuItemClick(main.functionPopupMenu.getMenu().findItem(R.id.popup_phoneBook));
		// The menu only records the started intent; the phone book is built from it in the next
		// line.
		bookIntent = shadowOf(main).getNextStartedActivityForResult().intent;
		bookController = Robolectric.buildActivity(PhoneBookActivity.class, bookIntent).setup();
		book = bookController.get();
		list = book.findViewById(R.id.table_list_view);
		// The list fills after setup, so the test waits for both rows before going on.
		app.await("contacts listed", () -> Screens.rows(list, R.id.contact_last).size() == 2);
	}

	@Test
	public void listsSearchesAndCallsANumberFromTheContactDetail() {
		assertEquals(List.of("Meier, Anna", "Schulz, Bernd"), Screens.rows(list, R.id.contact_last));

		SearchView search = book.findViewById(R.id.searchView);
		// "brem" matches Bernd's city Bremen, not a name, so this checks that the search also
		// covers cities.
		search.setQuery("brem", false);
		app.await("search by city", () -> Screens.rows(list, R.id.contact_last).equals(List.of("Schulz, Bernd")));
		search.setQuery("", false);
		app.await("whole list again", () -> Screens.rows(list, R.id.contact_last).size() == 2);

		// Row 0 is Anna Meier, as the order checked above shows.
		list.performItemClick(list.getChildAt(0), 0, 0);
		Intent detailIntent = shadowOf(book).getNextStartedActivityForResult().intent;
		ContactDetailActivity detail = Robolectric.buildActivity(ContactDetailActivity.class, detailIntent).setup().get();
		assertEquals("Hamburg", ((TextView) detail.findViewById(R.id.contactDialogCity)).getText().toString());
		LinearLayout numbers = detail.findViewById(R.id.rowNumbers);
		assertEquals(2, numbers.getChildCount());
		// Child 1 is Anna's second number.
		assertEquals("040222", ((TextView) numbers.getChildAt(1).findViewById(R.id.phoneNumber)).getText().toString());
		numbers.getChildAt(1).performClick();

		// Results pass back in order, from the detail to the book and then from the book to main,
		// which then dials on line index 0.
		Screens.returnResult(book, detail, detailIntent);
		Screens.returnResult(main, book, bookIntent);
		app.await("dial 040222", () -> "040222".equals(app.studio.line(0).number));
	}

	@Test
	public void longPressOffersTheContactsNumbersAndCallsOne() {
		ListView numbers = numberList();
		assertEquals(List.of("040111", "040222"), Screens.rows(numbers, R.id.numbers_list));
		assertEquals(List.of("MOBILE", "OFFICE"), Screens.rows(numbers, R.id.types));

		// Tapping the first number dials it and closes the dialog.
		numbers.performItemClick(numbers.getChildAt(0), 0, 0);
		app.await("dial 040111", () -> "040111".equals(app.studio.line(0).number));
		app.await("number list closed", () -> book.getSupportFragmentManager().findFragmentByTag("NumberListDialog") == null);
	}

	@Test
	public void aSecondTapWithinTheSecondCrashesNothing() throws InterruptedException {
		// Crashes on any thread are collected through the default handler, which is restored in
		// finally so that later tests keep the usual handler.
		List<Throwable> crashes = new CopyOnWriteArrayList<>();
		Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
		try {
			ListView numbers = numberList();
			numbers.performItemClick(numbers.getChildAt(0), 0, 0);
			// The second tap comes 900 ms after the first, within the one second named in the
			// test.
			Thread.sleep(900);
			numbers.performItemClick(numbers.getChildAt(1), 1, 1);
			Thread.sleep(200);
			app.await("number list closed", () -> book.getSupportFragmentManager().findFragmentByTag("NumberListDialog") == null);
			// Runs the app 2 s longer, so delayed work from either tap still has a chance to
			// throw.
			app.host.pump(2000);
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(before);
		}
		// An empty list means no thread threw.
		assertEquals(List.of(), crashes);
	}

	@Test
	public void theNumberListIsShownAgainWhenThePhoneBookIsRecreated() {
		numberList();
		// After recreate the old activity is gone, so book is fetched again before looking for the
		// dialog.
		bookController.recreate();
		book = bookController.get();
		ListView numbers = shownNumberList();
		assertEquals(List.of("040111", "040222"), Screens.rows(numbers, R.id.numbers_list));
	}

	/** Long-presses the first contact and gives the list of its numbers that the dialog shows. */
	private ListView numberList() {
		// Calls the long-click listener directly with row 0, Anna Meier.
		list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, 0);
		return shownNumberList();
	}

	/** The number list dialog's list, once the dialog shows with the contact's name as title. */
	private ListView shownNumberList() {
		app.await("number list", () -> Screens.shown(book, "NumberListDialog", NumberListDialog.class) != null);
		Dialog dialog = Screens.shown(book, "NumberListDialog", NumberListDialog.class);
		// The title check ties the dialog to the first contact.
		assertTrue(Screens.shows(dialog.getWindow().getDecorView(), "Meier, Anna"));
		return dialog.findViewById(R.id.numberListView);
	}
}
