/*
 * Maps a view height to a density using fixed thresholds; for example, 99 gives COMPACT and 100
 * gives MEDIUM.
 */
package de.beltatix.phonerset.LineCard;

public class LineCardSizeClassifier {

	public static LineCardDensity classify(int height) {
		if (height >= 150) return LineCardDensity.EXPANDED;
		if (height >= 100) return LineCardDensity.MEDIUM;
		if (height >= 70) return LineCardDensity.COMPACT;
		return LineCardDensity.MINIMAL;
	}
}
