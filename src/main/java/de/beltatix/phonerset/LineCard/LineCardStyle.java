/*
 * Holds what LineCard.setStyle applies for one state. That is the color resource ids for the line
 * number, caret and caller text, the background resources for the color container and caller
 * details, and whether caret and container pulse.
 */
package de.beltatix.phonerset.LineCard;

public class LineCardStyle {
	int colorLineNumber;
	int colorCaret;
	boolean animateCaret;
	int backgroundColorContainer;
	boolean animateColorContainer;
	int colorCallerInfo;
	int backgroundCallerInfo;
	public LineCardStyle(
			int colorLineNumber,
			int colorCaret,
			boolean animateCaret,
			int backgroundColorContainer,
			boolean animateColorContainer,
			int colorCallerInfo,
			int backgroundCallerInfo
	) {
		this.colorLineNumber = colorLineNumber;
		this.colorCaret = colorCaret;
		this.animateCaret = animateCaret;
		this.backgroundColorContainer = backgroundColorContainer;
		this.animateColorContainer = animateColorContainer;
		this.colorCallerInfo = colorCallerInfo;
		this.backgroundCallerInfo = backgroundCallerInfo;
	}
}
