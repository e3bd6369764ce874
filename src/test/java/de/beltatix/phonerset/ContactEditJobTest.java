/*
 * Drives the phone book under Robolectric. The fixture's SQL server is seeded with one contact,
 * MainActivity's function menu opens PhoneBookActivity, and each later screen (detail, editor) is
 * built by hand from the intent the screen before it started, since Robolectric records started
 * activities but does not launch them. While another screen is up, the tests pause and stop the
 * book themselves, then restart and resume it and wait for its list to show the saved contact.
 * Results are read from the list's rows and from the detail screen's number rows.
 */
package de.beltatix.phonerset;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import de.beltatix.phonerset.SQLServer.ContactDetailActivity;
import de.beltatix.phonerset.SQLServer.ContactEditActivity;
import de.beltatix.phonerset.SQLServer.PhoneBookActivity;
import de.beltatix.phonerset.data.models.PhoneNumber;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

/** Job 15: "+" and "Edit" open the contact editor, and Apply saves the contact to the phone book. */
@RunWith(RobolectricTestRunner.class)
public class ContactEditJobTest {
	/**
	 * A new fixture runs for each test, so every test starts with its own servers and preferences.
	 */
	@Rule
	public final AppFixture app = new AppFixture();

	/**
	 * Set by openPhoneBook before each test and reused by openDetail, which reads the book's next
	 * started activity.
	 */
	private ActivityController<PhoneBookActivity> bookController;
	private PhoneBookActivity book;
	private ListView list;

	@Before
	public void openPhoneBook() throws Exception {
		// The literal IDs 1 point at the city and caller inserted just before, which holds only
		// while they are the first rows of their tables.
		app.sql.exec("INSERT INTO TH_City(City) VALUES ('Hamburg');"
				+ "INSERT INTO TH_Caller(FirstName, LastName, CityID) VALUES ('Anna', 'Meier', 1);"
				+ "INSERT INTO TH_PhoneNumber(CallerID, PhoneNumber, PhoneTypeID) VALUES (1, '040111', 2)");
		MainActivity main = app.start();
		// The phone-book menu item is only enabled once the SQL connection is up, so the test
		// waits for the GREEN alarm first.
		app.await("database connected", () -> "GREEN".equals(main.alarmIndicator_sql));
		main.findViewById(R.id.btnListMenu).performClick();
		// The popup is opened so functionPopupMenu holds its items, then the item is handed
		// straight to the click handler.
		main.onMenuItemClick(main.functionPopupMenu.getMenu().findItem(R.id.popup_phoneBook));
		// The intent MainActivity started for a result carries whatever extras the book needs, so
		// the book is built from it rather than from a bare intent.
		bookController = Robolectric.buildActivity(PhoneBookActivity.class, shadowOf(main).getNextStartedActivityForResult().intent).setup();
		book = bookController.get();
		list = book.findViewById(R.id.table_list_view);
		// Rows arrive from an asynchronous query; one row matches the single seeded contact.
		app.await("contacts listed", () -> Screens.rows(list, R.id.contact_last).size() == 1);
	}

	@Test
	public void editSavesNameCityAndNumberAndTheListShowsThem() {
		list.performItemClick(list.getChildAt(0), 0, 0);
		Intent detailIntent = shadowOf(book).getNextStartedActivityForResult().intent;
		// The detail screen now covers the book, so the book is stopped as Android would stop it,
		// and restarted after the detail closes.
		bookController.pause().stop();
		ContactDetailActivity detail = Robolectric.buildActivity(ContactDetailActivity.class, detailIntent).setup().get();
		// Edit uses a plain start, not a start for result, hence getNextStartedActivity below.
		detail.findViewById(R.id.btnEdit).performClick();
		ContactEditActivity edit = Robolectric.buildActivity(ContactEditActivity.class,
				shadowOf(detail).getNextStartedActivity()).setup().get();
		((EditText) edit.findViewById(R.id.contactDialogFirstName)).setText("Anne");
		((EditText) edit.findViewById(R.id.contactDialogLastName)).setText("Maier");
		((EditText) edit.findViewById(R.id.contactDialogCity)).setText("Altona");
		// The editor's first number row holds the contact's existing number, 040111, which is
		// overwritten here.
		LinearLayout rows = edit.findViewById(R.id.rowNumbers);
		((EditText) rows.getChildAt(0).findViewById(R.id.phoneNumber)).setText("040999");
		edit.findViewById(R.id.btnApply).performClick();
		// Saving runs in the background; the editor finishing marks the save as done.
		app.await("saved", edit::isFinishing);

		detail.findViewById(R.id.btnClose).performClick();
		bookController.restart().resume();
		// Each row reads "last name, first name", so the edit shows as "Maier, Anne".
		app.await("changed contact listed", () -> Screens.rows(list, R.id.contact_last).equals(List.of("Maier, Anne")));
		ContactDetailActivity changed = openDetail(0);
		assertEquals("Altona", ((TextView) changed.findViewById(R.id.contactDialogCity)).getText().toString());
		// A single number proves the edit replaced 040111 rather than adding a second row.
		assertEquals(List.of("040999"), numbers(changed));
	}

	@Test
	public void plusAddsANewContactAndTheListShowsIt() {
		book.findViewById(R.id.btnNewContact).performClick();
		Intent editIntent = shadowOf(book).getNextStartedActivityForResult().intent;
		bookController.pause().stop();
		ContactEditActivity edit = Robolectric.buildActivity(ContactEditActivity.class, editIntent).setup().get();
		((EditText) edit.findViewById(R.id.contactDialogFirstName)).setText("Carla");
		((EditText) edit.findViewById(R.id.contactDialogLastName)).setText("Vogt");
		((EditText) edit.findViewById(R.id.contactDialogCity)).setText("Kiel");
		LinearLayout rows = edit.findViewById(R.id.rowNumbers);
		((EditText) rows.getChildAt(0).findViewById(R.id.phoneNumber)).setText("0431444");
		((Spinner) rows.getChildAt(0).findViewById(R.id.phoneNumberType)).setSelection(PhoneNumber.NUMBER_TYPE.OFFICE.ordinal());
		edit.findViewById(R.id.btnApply).performClick();
		app.await("saved", edit::isFinishing);

		Screens.returnResult(book, edit, editIntent);
		bookController.restart().resume();
		// Both the seeded and the new contact must be listed, Meier in row 0 and Vogt in row 1.
		app.await("new contact listed", () -> Screens.rows(list, R.id.contact_last).equals(List.of("Meier, Anna", "Vogt, Carla")));
		ContactDetailActivity added = openDetail(1);
		assertEquals("Kiel", ((TextView) added.findViewById(R.id.contactDialogCity)).getText().toString());
		assertEquals(List.of("0431444"), numbers(added));
		assertEquals("Office", ((TextView) ((LinearLayout) added.findViewById(R.id.rowNumbers)).getChildAt(0)
				.findViewById(R.id.phoneNumberType)).getText().toString());
	}

	/**
	 * The book must be resumed before this is called, as it is in both tests.
	 */
	private ContactDetailActivity openDetail(int position) {
		list.performItemClick(list.getChildAt(position), position, position);
		return Robolectric.buildActivity(ContactDetailActivity.class,
				shadowOf(book).getNextStartedActivityForResult().intent).setup().get();
	}

	/**
	 * Collects the number shown in each detail row, in display order.
	 */
	private static List<String> numbers(ContactDetailActivity detail) {
		LinearLayout rows = detail.findViewById(R.id.rowNumbers);
		String[] numbers = new String[rows.getChildCount()];
		for (int i = 0; i < numbers.length; i++) {
			numbers[i] = ((TextView) rows.getChildAt(i).findViewById(R.id.phoneNumber)).getText().toString();
		}
		return List.of(numbers);
	}
}
