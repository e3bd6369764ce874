/*
 * Shows or hides a card's line label, caller number and caller city from a LineCardUiModel. The
 * three views are looked up once in the constructor, so the root must contain all of them.
 */
package de.beltatix.phonerset.LineCard;

import android.view.View;

import de.beltatix.phonerset.R;

public class LineCardRenderer {

	private final View lineLabel;
	private final View phoneNumber;
	private final View location;

	public LineCardRenderer(View root) {
		lineLabel = root.findViewById(R.id.tvLineLabel);
		phoneNumber = root.findViewById(R.id.tvCallerNumber);
		location = root.findViewById(R.id.tvCallerCity);
	}

	public void render(LineCardUiModel model) {
		lineLabel.setVisibility(model.showLineLabel ? View.VISIBLE : View.GONE);
		phoneNumber.setVisibility(model.showPhoneNumber ? View.VISIBLE : View.GONE);
		location.setVisibility(model.showLocation ? View.VISIBLE : View.GONE);
	}
}
