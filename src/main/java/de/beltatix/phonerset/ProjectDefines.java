/*
 * Fixed bounds of audio line ranges, as FIRST/LAST pairs for on-air, pretalk, hold and phoner
 * pretalk lines, plus single values such as the magic core codec on-air line.
 */
package de.beltatix.phonerset;

public final class ProjectDefines {
    /**
     * 0xFF is 255.
     */
    public static final int STUDIO_HOLD_NOT_USED = 0xFF;
    public static final int FIRST_ONAIR_AUDIO_LINE = 3;
    public static final int LAST_ONAIR_AUDIO_LINE = 14;
    public static final int MAGIC_CORE_CODEC_ONAIR_AUDIO_LINE = 34;
    public static final int FIRST_PRETALK_AUDIO_LINE = 16;
    public static final int LAST_PRETALK_AUDIO_LINE = 27;
    public static final int FIRST_HOLD_AUDIO_LINE = 67;
    public static final int LAST_HOLD_AUDIO_LINE = 104;
    public static final int FIRST_PHONER_PRETALK_AUDIO_LINE = 120;
    public static final int LAST_PHONER_PRETALK_AUDIO_LINE = 151;
    public static final int DEFAULT_OCCUPATION_OWNER = 60;
}
