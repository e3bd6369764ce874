package de.beltatix.phonerset.Helpers;

import androidx.core.graphics.ColorUtils;

public class Misc {
	public static int adjustedColors(int color, int reference_color) {
		/* Check if the color is visible on the reference color.
		 * Otherwise, adjust the brightness of the color to half.
		 */
		if (!canDisplayOnBackground(color, reference_color))
			color = adjustLightness(color, 0.5f);
		return color;
	}

	private static int adjustLightness(int color, float lightnessFactor) {
		/* Adjusts the lightness of a color by a part */
		float[] hsl = new float[3];
		ColorUtils.colorToHSL(color, hsl);
		// Only lightness is scaled; hue and saturation stay as they are. For example, a lightness
		// of 0.8 becomes 0.4.
		hsl[2] = hsl[2] * lightnessFactor;
		return ColorUtils.HSLToColor(hsl);
	}
	private static boolean canDisplayOnBackground(int foreground_color, int background_color) {
		/* Checks whether the contrast exceeds the minimum required contrast */
		double contrast = ColorUtils.calculateContrast(foreground_color, background_color);
		// ColorUtils contrast ratios run from 1 (identical colors) to 21, so 1.5 accepts anything
		// but near-identical pairs.
		return contrast > 1.5f;
	}
	public static String stringToRGB(String s, boolean include_hash) {
		/* Derive an RGB color from the lower three bytes of the string's hash code */
		final int hash = s.hashCode();
		// The top byte of the hash is dropped. For example, hash 0x12345678 gives "345678", or
		// "#345678" with the hash sign. Equal strings always give the same color.
		return String.format("%s%02x%02x%02x", include_hash ? "#" : "", (hash >> 16) & 0xff, (hash >> 8) & 0xff, hash & 0xff);
	}
}
