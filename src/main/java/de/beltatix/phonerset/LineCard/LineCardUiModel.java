/*
 * Turns a density into three visibility flags for LineCardRenderer. Every density shows the line
 * label, MEDIUM adds the number, EXPANDED also adds the city, and COMPACT behaves like MINIMAL.
 */
package de.beltatix.phonerset.LineCard;

public class LineCardUiModel {

	public final boolean showLineLabel;
	public final boolean showPhoneNumber;
	public final boolean showLocation;

	public LineCardUiModel(LineCardDensity density) {

		switch (density) {

			case EXPANDED:
				showLineLabel = true;
				showPhoneNumber = true;
				showLocation = true;
				break;

			case MEDIUM:
				showLineLabel = true;
				showPhoneNumber = true;
				showLocation = false;
				break;

			case COMPACT:
			case MINIMAL:
			default:
				showLineLabel = true;
				showPhoneNumber = false;
				showLocation = false;
				break;
		}
	}
}
