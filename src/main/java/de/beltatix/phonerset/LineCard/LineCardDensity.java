/*
 * Size classes, from smallest to largest, that LineCardSizeClassifier picks from a card's height.
 */
package de.beltatix.phonerset.LineCard;

public enum LineCardDensity {
	MINIMAL,
	COMPACT,
	MEDIUM,
	EXPANDED
}
