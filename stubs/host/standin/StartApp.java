// The start command: runs the app as its host would, under Robolectric, against the stand-ins on 127.0.0.1 (the
// studio server, and the SQL server its database information points at; see AppFixture). It prints what the main
// screen shows whenever that changes and saves a screenshot of it at the end. Run only on request (README):
//   mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false -Dstart.seconds=20 -Dstart.ring=1:0401234
//       -Dstart.model=GXV3380 -Dstart.screenshot=target/main-screen.png
// start.ring is LINE:NUMBER[:NAME], the line numbered as on the cards; it rings once the cards are shown.
package standin;

import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import de.beltatix.phonerset.AppFixture;
import de.beltatix.phonerset.LineCard.LineCard;
import de.beltatix.phonerset.MainActivity;
import de.beltatix.phonerset.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w640dp-h360dp-land-xhdpi")
public class StartApp {
	/** Card colours as LineCard's styles set them, and the state each shows. */
	private static final int[] CARD_COLORS = {R.color.Disconnected, R.color.Locked, R.color.Ringing, R.color.Pretalk,
			R.color.Occupied, R.color.Hold, R.color.OnAir};
	private static final String[] CARD_STATES = {"idle", "locked", "ringing", "pretalk", "occupied", "hold", "on air"};

	@Rule
	public final AppFixture app = new AppFixture();

	@Test
	public void run() throws Exception {
		long seconds = Long.getLong("start.seconds", 20);
		String[] ring = System.getProperty("start.ring", "").isEmpty() ? null : System.getProperty("start.ring").split(":", 3);
		File screenshot = new File(System.getProperty("start.screenshot", "target/main-screen.png"));
		app.useModel(System.getProperty("start.model"));
		app.controller = Robolectric.buildActivity(MainActivity.class).setup();
		long start = System.currentTimeMillis();
		String shown = "";
		while (System.currentTimeMillis() - start < seconds * 1000) {
			String screen = screen(app.activity());
			if (!screen.equals(shown)) {
				System.out.printf("[start %5.1f s] %s%n", (System.currentTimeMillis() - start) / 1000.0, screen);
				shown = screen;
			}
			if (ring != null && screen.contains("line 1:")) {
				System.out.printf("[start] ringing line %s from %s%n", ring[0], ring[1]);
				app.studio.ring(Integer.parseInt(ring[0]) - 1, ring[1], ring.length > 2 ? ring[2] : "");
				ring = null;
			}
			app.host.pump(100);
		}
		View decor = app.activity().getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		File dir = screenshot.getAbsoluteFile().getParentFile();
		dir.mkdirs();
		try (OutputStream out = new FileOutputStream(screenshot)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.printf("[start] screenshot %s (%dx%d)%n", screenshot.getAbsolutePath(), bitmap.getWidth(), bitmap.getHeight());
	}

	/** The title, the connection state, the alarm indicator, open dialogs and each line card, as shown. */
	private static String screen(MainActivity a) {
		ColorStateList progress = ((ProgressBar) a.findViewById(R.id.progressBar)).getProgressTintList();
		ColorStateList indicator = a.findViewById(R.id.slideIndicator).getBackgroundTintList();
		StringBuilder s = new StringBuilder(String.valueOf(a.getTitle()));
		s.append(" | ").append(progress == null ? "connecting" : progress.getDefaultColor() == a.getColor(R.color.AppConnected)
				? "connected" : "not connected");
		s.append(" | alarm indicator ").append(indicator != null && indicator.getDefaultColor() == a.getColor(R.color.AppDisconnected)
				? "red" : "off");
		for (Fragment f : a.getSupportFragmentManager().getFragments()) {
			if (f instanceof DialogFragment && ((DialogFragment) f).getDialog() != null && ((DialogFragment) f).getDialog().isShowing()) {
				s.append(" | dialog ").append(f.getClass().getSimpleName());
			}
		}
		if (a.findViewById(R.id.frameLayoutContainerGrid).isShown()) {
			for (Fragment f : a.getSupportFragmentManager().getFragments()) {
				View v = f.getView();
				if (f instanceof LineCard && v != null) {
					s.append("\n    line ").append(text(v, R.id.tvLineNum)).append(": ").append(state(v))
							.append(text(v, R.id.tvLineLabel)).append(text(v, R.id.tvCallerName))
							.append(text(v, R.id.tvCallerNumber)).append(text(v, R.id.tvCallerCity));
				}
			}
		}
		return s.toString();
	}

	private static String state(View card) {
		Drawable background = card.findViewById(R.id.lineCardColorContainer).getBackground();
		int color = background instanceof ColorDrawable ? ((ColorDrawable) background).getColor() : 0;
		for (int i = 0; i < CARD_COLORS.length; i++) {
			if (card.getContext().getColor(CARD_COLORS[i]) == color) {
				return CARD_STATES[i];
			}
		}
		return String.format("#%08X", color);
	}

	private static String text(View card, int id) {
		TextView t = card.findViewById(id);
		return t.isShown() && t.getText().length() > 0 ? (id == R.id.tvLineNum ? "" : " ") + t.getText() : "";
	}
}
