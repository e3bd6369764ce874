package de.beltatix.phonerset;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.ListView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.google.android.material.navigation.NavigationView;

import de.beltatix.phonerset.AlertDialogs.AlarmListDialog;
import de.beltatix.phonerset.AlertDialogs.AudioConfigDialog;
import de.beltatix.phonerset.AlertDialogs.ConfigErrorDialog;
import de.beltatix.phonerset.AlertDialogs.DropAllDialog;
import de.beltatix.phonerset.AlertDialogs.ErrorResponseDialog;
import de.beltatix.phonerset.AlertDialogs.PasswordDialog;
import de.beltatix.phonerset.AlertDialogs.ReconnectDialog;
import de.beltatix.phonerset.AlertDialogs.UnitBusyDialog;
import de.beltatix.phonerset.DeviceConfiguration.DeviceListDialog;
import de.beltatix.phonerset.LocalStorageData.LocalListDialog;
import de.beltatix.phonerset.SQLServer.ContactDetailActivity;
import de.beltatix.phonerset.SQLServer.ContactEditActivity;
import de.beltatix.phonerset.SQLServer.LastCallListDialog;
import de.beltatix.phonerset.SQLServer.NumberListDialog;
import de.beltatix.phonerset.SQLServer.PhoneBookActivity;
import de.beltatix.phonerset.data.models.City;
import de.beltatix.phonerset.data.models.Contact;
import de.beltatix.phonerset.data.models.PhoneNumber;
import de.beltatix.phonerset.service.SqlService;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.util.ArrayList;
import java.util.List;

/**
 * Every screen and dialog of the app opens with its resources, on a small and a large phone model
 * (screens: 5" 1280x720 and 8" 1280x800, landscape).
 */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
	@Rule
	public final AppFixture app = new AppFixture();

	@Test
	@Config(qualifiers = "w640dp-h360dp-land-xhdpi")
	public void smallModelOpensEveryScreen() throws Exception {
		opensEveryScreen("GXV3350");
	}

	@Test
	@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
	public void largeModelOpensEveryScreen() throws Exception {
		opensEveryScreen("GXV3380");
	}

	private void opensEveryScreen(String model) throws Exception {
		app.useModel(model);
		try {
			app.sql.exec("INSERT INTO TH_City (City) VALUES ('Berlin');"
					+ "INSERT INTO TH_Caller (FirstName, LastName, CityID) VALUES ('Anna', 'Berg', 1);"
					+ "INSERT INTO TH_PhoneNumber (CallerID, PhoneNumber, PhoneTypeID) VALUES (1, '0301234', 2);"
					+ "INSERT INTO TH_CallHistory (CallerID, DisplayName, PhoneNumber, CallState, CallStart, CallEnd, SystemIndex)"
					+ " VALUES (1, 'Anna Berg', '0301234', 128, '2024-05-02 10:00:00', '2024-05-02 10:05:00', 0);");
			MainActivity main = app.start();
			ConstraintLayout lines = main.findViewById(R.id.callerLinesContainer);
			app.await("line cards", () -> lines.getChildCount() == 5 && lines.getChildAt(1).getHeight() > 0);
			for (int id : new int[] {R.id.btnPretalk, R.id.btnHold, R.id.btnDrop, R.id.btnTransfer, R.id.btnListMenu}) {
				assertTrue(main.getResources().getResourceEntryName(id), main.findViewById(id).isShown());
			}
			// The small models dial in DialpadDialog; only the large ones have the dial pad on screen.
			boolean large = model.equals("GXV3380");
			assertEquals(large, main.findViewById(R.id.phone_dialpad_edit).isShown());
			assertEquals(large, main.findViewById(R.id.frameBtnOne).isShown());

			NavigationView drawer = main.findViewById(R.id.nav_view);
			main.onNavigationItemSelected(drawer.getMenu().findItem(R.id.studioSelection_header));
			assertTrue("studio selection", ShadowDialog.getLatestDialog().isShowing());
			main.showPopup(main.findViewById(R.id.btnListMenu));
			assertTrue("function menu", shadowOf(ShadowPopupMenu.getLatestPopupMenu()).isShowing());
			LastCallListDialog lastCalls = new LastCallListDialog(app.host.service(SqlService.class));
			for (DialogFragment dialog : new DialogFragment[] {new DialpadDialog(),
					new AlarmListDialog("GREEN", "RED", "GREEN", true), new ErrorResponseDialog("Error", "Login failed", "Check"),
					new ConfigErrorDialog(), new ReconnectDialog("1.0"), new AudioConfigDialog(), new UnitBusyDialog("Busy"),
					new DropAllDialog(), new PasswordDialog(), new DeviceListDialog(false, 0),
					new LocalListDialog(new ArrayList<>(List.of("0301234"))), lastCalls}) {
				shows(main, dialog);
			}
			ListView lastCallRows = lastCalls.getDialog().findViewById(R.id.dialogListView);
			app.await("last calls", () -> lastCallRows.getChildCount() == 1);

			SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
			assertTrue(settings.findViewById(R.id.btnSwitchHighContrast).isShown());
			settings.openPasswordDialog(null);
			Dialog password = ShadowDialog.getLatestDialog();
			assertTrue("password", password.isShowing());
			settings.findViewById(R.id.btnSwitchHighContrast).performClick();
			assertTrue("restart", ShadowDialog.getLatestDialog() != password && ShadowDialog.getLatestDialog().isShowing());
			shows(settings, new SettingsDeviceEditDialog("New", "NEW DEVICE", "", "", 1, 0, "", false));
			shows(settings, new DeviceListDialog(true, 0));

			PhoneBookActivity phoneBook = Robolectric.buildActivity(PhoneBookActivity.class).setup().get();
			ListView contacts = phoneBook.findViewById(R.id.table_list_view);
			app.await("phone book", () -> contacts.getChildCount() == 1);
			shows(phoneBook, new NumberListDialog("Berg, Anna", new ArrayList<>(List.of(new PhoneNumber(1, "0301234", PhoneNumber.NUMBER_TYPE.MOBILE)))));

			Contact contact = Contact.createContact(1, "Anna", "Berg", City.createCity(1, "Berlin"));
			contact.addPhoneNumber(new PhoneNumber(1, "0301234", PhoneNumber.NUMBER_TYPE.MOBILE));
			Intent intent = new Intent().putExtra("contact", contact);
			Activity detail = Robolectric.buildActivity(ContactDetailActivity.class, intent).setup().get();
			assertTrue(detail.findViewById(R.id.rowNumbers).isShown());
			Activity edit = Robolectric.buildActivity(ContactEditActivity.class, intent).setup().get();
			assertTrue(edit.findViewById(R.id.rowNumbers).isShown());
		} finally {
			app.useModel(null);
		}
	}

	private void shows(FragmentActivity activity, DialogFragment dialog) {
		String name = dialog.getClass().getSimpleName();
		dialog.show(activity.getSupportFragmentManager(), name);
		app.host.pump(0);
		Dialog shown = dialog.getDialog();
		assertNotNull(name, shown);
		assertTrue(name, shown.isShowing());
	}
}
