/*
 * Single-byte codes that identify message types: the login request, response and error, per-line
 * and all-line status, location, unit busy, database, content filter, audio codec line and studio
 * names and selection. The two line-status codes match the status bytes in LineType.
 */
package de.beltatix.phonerset.ControlProtocol;

public class PhonelightCommands {

    public static final byte STUDIO_SELECTION_STATUS = (byte)0xCC;
    public static final byte STUDIO_NAMES_INFO = (byte)0xCB;
    public static final byte AUDIO_CODEC_LINE_INFO = (byte)0xCA;
    public static final byte LINE_STATUS_AC = (byte)0xC9;
    public static final byte ALL_LINES_STATUS = (byte)0xC5;
    public static final byte CONTENT_FILTER_INFORMATION = (byte)0xC8;
    public static final byte DATABASE_INFORMATION = (byte)0xC7;
    public static final byte UNIT_BUSY_STATUS = (byte)0xC6;
    public static final byte LINE_STATUS_TH = (byte)0xC3;
    public static final byte LOCATION_STATUS = (byte)0xC4;
    public static final byte LOGIN_REQUEST = (byte)0xC2;
    public static final byte LOGIN_ERROR_RESPONSE = (byte)0xC1;
    public static final byte LOGIN_RESPONSE = (byte)0xC0;

}
