package de.beltatix.phonerset;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

/** What the screens show (dialogs, list rows, colours), and the way back from an activity started for a result. */
final class Screens {
	private Screens() {
	}

	/** The dialog of the fragment under this tag while it shows, else null. */
	static Dialog shown(FragmentActivity activity, String tag, Class<? extends DialogFragment> type) {
		Fragment f = activity.getSupportFragmentManager().findFragmentByTag(tag);
		if (!type.isInstance(f) || !f.isAdded()) {
			return null;
		}
		Dialog d = ((DialogFragment) f).getDialog();
		return d != null && d.isShowing() ? d : null;
	}

	/** The colour of a view's plain colour background (line cards, line buttons). */
	static int color(View view) {
		return ((ColorDrawable) view.getBackground()).getColor();
	}

	/** The text of the given view in each row the list shows, after a frame has been drawn. */
	static List<String> rows(ListView list, int textId) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		List<String> texts = new ArrayList<>();
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			if (row.getVisibility() == View.VISIBLE) {
				texts.add(((TextView) row.findViewById(textId)).getText().toString());
			}
		}
		return texts;
	}

	/** Whether a TextView in the view tree shows exactly this text. */
	static boolean shows(View view, String text) {
		return find(view, v -> v instanceof TextView && text.equals(((TextView) v).getText().toString())) != null;
	}

	/** The first view of the tree, depth first, that matches; else null. */
	static View find(View view, Predicate<View> match) {
		if (match.test(view)) {
			return view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = find(((ViewGroup) view).getChildAt(i), match);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** Hands the finished child's result to the parent that started it with startIntent. */
	static void returnResult(Activity parent, Activity child, Intent startIntent) {
		assertTrue(child.isFinishing());
		shadowOf(parent).receiveResult(startIntent, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
	}
}
