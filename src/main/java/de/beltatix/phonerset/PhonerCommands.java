/*
 * Constants and shared static state for the app: broadcast actions and message tags, Grandstream
 * model and key codes, contact type codes and protocol action names. The mutable statics act as
 * global state between components. DialpadDialog.call() writes lastDialledNumber and the redial
 * button reads it, updateCallIconColor maps AUDIO_STATUS to a color, enable_phonebook reads
 * phonebook_available_3350, and GrandStreamPhoneService broadcasts the GS_EVENT hook actions.
 */
package de.beltatix.phonerset;

import de.beltatix.phonerset.ServiceAPI.MessageTypes;

import java.util.Arrays;
import java.util.List;

import static android.view.KeyEvent.KEYCODE_0;
import static android.view.KeyEvent.KEYCODE_1;
import static android.view.KeyEvent.KEYCODE_2;
import static android.view.KeyEvent.KEYCODE_3;
import static android.view.KeyEvent.KEYCODE_4;
import static android.view.KeyEvent.KEYCODE_5;
import static android.view.KeyEvent.KEYCODE_6;
import static android.view.KeyEvent.KEYCODE_7;
import static android.view.KeyEvent.KEYCODE_8;
import static android.view.KeyEvent.KEYCODE_9;
import static android.view.KeyEvent.KEYCODE_BACK;
import static android.view.KeyEvent.KEYCODE_MUTE;
import static android.view.KeyEvent.KEYCODE_VOLUME_DOWN;
import static android.view.KeyEvent.KEYCODE_VOLUME_UP;

public class PhonerCommands {
    /**
     * Plain string tags compared as text, so a changed value must match wherever it is sent and
     * wherever it is received.
     */
    public static final String UI_REQUEST = "API_REQUEST";
    public static final String UI_UPDATE = "API_UPDATE";
    public static final String CALLER_LINE_TAG = "CALLER_LINE_TAG";
    public static final String FEED_CONTACT_DETAILS = "CONTACT_DETAILS";
    public static final String PL_LOGIN_RESPONSE = "PL_LOGIN_RESPONSE";
    public static final String PL_LOGIN_ERROR_RESPONSE = "PL_LOGIN_ERROR_RESPONSE";
    public static final String PL_CONTENT_FILTER = "PL_CONTENT_FILTER";
    public static final String PL_DATABASE_INFORMATION = "PL_DATABASE_INFORMATION";
    public static final String PL_DIAL_ACCEPT = "PL_DIAL_ACCEPT";
    public static final String PL_AUDIO_CODEC_RESPONSE = "PL_AUDIO_CODEC_RESPONSE";
    public static final String PL_LOCATION_STATUS = "PL_LOCATION_STATUS";
    public static final String PL_ALL_LINES_STATUS = "PL_ALL_LINES_STATUS";
    public static final String PL_LOGIN_REQUEST = "PL_LOGIN_REQUEST";
    public static final String PL_UNIT_BUSY = "PL_UNIT_BUSY";
    public static final String OPERATION_MODE = "OPERATION_MODE";
    public static final String OPERATION_MODE_RESERVED = "OPERATION_MODE_RESERVED";
    public static final String DISCONN_CALLER_LINES = "DISCONNECT_CALLER_LINES";
    public static final String LOCKALL_CALLER_LINES = "LOCKALL_CALLER_LINES";
    public static final String NUM_CALLER_LINES = "NO_CALLER_LINES_CONFIGURED";
    public static final String ALL_LINES_TAG = "all";
    /**
     * CONNECTION and PROTOCOL carry the app's package prefix, which keeps them apart from names
     * used by other apps.
     */
    public static final String CONNECTION = "de.beltatix.phonerset.device.connection";
    public static final String CONNECTION_STATE = "STATE";
    public static final String PROTOCOL = "de.beltatix.phonerset.device.protocol";
    public static final int CONNECTED = 1;
    public static final int DISCONNECTED = 0;
    public static final String LAST_CALL_DETAILS = "LAST_CALL_DETAILS";
    public static final String NEW_CONTACT = "NEW CONTACT";
    public static final String STUDIO_SELECT = "STUDIO_SELECT";
    public static final String EDIT_CONTACT = "EDIT CONTACT";
    public static final String VIEW_CONTACT = "VIEW CONTACT";
    public static final String NEW_DEVICE = "NEW DEVICE DETAILS";
    public static final String EDIT_DEVICE = "EDIT DEVICE DETAILS";
    /**
     * UNKNOWN and the GXV model numbers are int ids; the labelGXV strings below name the models,
     * including three 34xx models that have no id here.
     */
    public final static int UNKNOWN = -1;
    public final static int GXV_3350 = 2;
    public final static int GXV_3370 = 3;
    public final static int GXV_3380 = 4;
    public static final String PHONERSET_CURRENT_NAME = "MAGIC PhonerSet";
    /**
     * Not final: a device name that stays empty until something assigns it.
     */
    public static String PHONERSET_CURRENT_DEVICE_NAME = "";
    /**
     * Vendor key codes compared with KeyEvent.getKeyCode() in DialpadDialog's key listener:
     * pick-up, transfer and speaker place the call, hang-up closes the pad and conference is
     * swallowed. The listener does not check the headset code.
     */
    public static final int GXV_KEYCODE_HEADSET = 1807;
    public static final int GXV_KEYCODE_SPEAKER = 1802;
    public static final int GXV_KEYCODE_HOOK_PICK_UP = 1814;
    public static final int GXV_KEYCODE_HOOK_HANG_UP = 1813;
    public static final int GXV_KEYCODE_TRANSFER = 1801;
    public static final int GXV_KEYCODE_CONFERENCE = 1809;
    /**
     * Type codes are strings, not ints, so they must be compared with equals.
     */
    public static final String TYPE_HOME = "4";
    public static final String TYPE_MOBILE = "2";
    public static final String TYPE_OFFICE = "3";
    public static final String TYPE_UNKNOWN = "1";
    public static final String NO_TYPE = "5";

    public static final String labelGXV3350 = "GXV3350";
    public static final String labelGXV3370 = "GXV3370";
    public static final String labelGXV3380 = "GXV3380";
    public static final String labelGXV3450 = "GXV3450";
    public static final String labelGXV3470 = "GXV3470";
    public static final String labelGXV3480 = "GXV3480";
    /**
     * Digit keys 0 to 9 in order; DialpadDialog sends keyCode + 41 as the DTMF ASCII code for
     * each. Arrays.asList returns a fixed-size list, so add or remove throws.
     */
    public static final List<Integer> NUMERIC_KEY_CODES = Arrays.asList(KEYCODE_0, KEYCODE_1, KEYCODE_2, KEYCODE_3, KEYCODE_4, KEYCODE_5, KEYCODE_6, KEYCODE_7, KEYCODE_8, KEYCODE_9);
    public static final List<Integer> FUNCTIONAL_KEY_CODES = Arrays.asList(KEYCODE_MUTE, KEYCODE_BACK, KEYCODE_VOLUME_DOWN, KEYCODE_VOLUME_UP);
    public static final int ONAIR1 = 1;
    public static final int ONAIR2 = 2;
    public static final int ONAIR3 = 3;
    public static final int ONAIR4 = 4;
    public static final int HOLD = 0;
    public static final String DIAL_ACCEPT = "DIAL_ACCEPT";
    public static final String DIAL_ACCEPT_PRETALK = "DIAL_ACCEPT_PRETALK";
    public static final String DIAL_ACCEPT_HOLD = "DIAL_ACCEPT_HOLD";
    public static final String DIAL_ACCEPT_ONAIR = "DIAL_ACCEPT_ONAIR";
    public static final String DROPALL_LINES = "DROPALL_LINES";
    public static final String LOCKLINE = "LOCK_LINE";
    public static final String DTMF = "DTMF";
    /**
     * Actions sent by GrandStreamPhoneService.onHookEvent through LocalBroadcastManager; a
     * receiver must register there for these exact strings to get them.
     */
    public static final String GS_EVENT_HOOK_PICK_UP = "de.beltatix.phonerset.OFFHOOK_CALL";
    public static final String GS_EVENT_HOOK_HANG_UP = "de.beltatix.phonerset.ONHOOK_DROP";
    public static final String ALARM_ON = "ON";
    public static final String ALARM_OFF = "OFF";
    public static final String RED = "RED";
    public static final String GREEN = "GREEN";
    public static final String WARNING = "warning";
    public static final String ERROR = "ERROR";
    public static final String TRANSFER_CALL = "TRANSFER_CALL";
    public static final String DROP_CALL = "DROP";
    public static final String AUDIO_LINE = "AUDIO_LINE";
    public static final String SET_AUDIO_LINE = "SET_AUDIO_LINE";
    public static final String LINE_STATUS = "LINE_STATUS";
    public static final String STATUS_UPDATE = "STATUS_UPDATE";
    public static final String RESTART_SERVICE = "RESTART_SERVICE";
    public static final String SEND_DATABASE_INFORMATION = "SEND_DATABASE_INFORMATION";
    public static final int PHONELIGHT_MESSAGE = 100;
    public static final int DEFAULT_REFRESH_INTERVAL = 10000;
    public static final String HOLD_READY = "HOLD_READY";
    public static final String AUDIO_CONFIG_DIALOG = "AUDIO_CONFIG_DIALOG";
    /**
     * Read by DialpadDialog.enable_phonebook: while false the phone book button is enabled, while
     * true it is shown disabled.
     */
    public static boolean phonebook_available_3350 = false;

    /**
     * Audio usage values for OnInputListener.switchVoiceCall; the dialpad passes HANDSET for the
     * call and pick-up keys and SPEAKER for the speaker key.
     */
    public static final int AUDIO_DEVICE_TOGGLE = 0;
    public static final int AUDIO_DEVICE_HANDSET = 1;
    public static final int AUDIO_DEVICE_SPEAKER = 2;
    /**
     * Holds the four-letter text "null", not a null reference.
     */
    public static     String universal_caller_id_check = "null";
    /**
     * Starts at 4, which updateCallIconColor, like any value other than 0 or 3, maps to the
     * Pretalk color.
     */
    public static int AUDIO_STATUS = 4;
    public static boolean showDtmfIcon = false;
    /**
     * Written by DialpadDialog.call() with the trimmed number; redial copies it into the field, so
     * redial empties the field until the first call is placed.
     */
    public static String lastDialledNumber = "";

    /**
     * Numeric device type codes grouped in a nested class so they read as DEVICE.MAGIC_CORE and so
     * on.
     */
    public static final class DEVICE {
        public static final int MAGIC_CORE = 74;
        public static final int TH6_POTS = 50;
        public static final int TH2PLUS = 51;
        public static final int THIPPRO = 53;
        public static final int TH6_ISDN = 57;
        public static final int ACIP3 = 62;
    }
    /**
     * Declaration order fixes each constant's ordinal, so reordering changes ordinal() and
     * compareTo results.
     */
    public enum ACTIONS {
        DIALACCEPT,
        DROP,
        AUDIO_COMMAND,
        GET_LOCATION_STATUS,
        GET_LINE_STATUS,
        GET_ALL_LINE_STATUS,
        LOCK_LINE,
        SET_CONFERENCE,
        SET_LOGIN,
        SET_LOGOUT,
        SET_DTMF_TONES,
        SET_TRANSFER_CALL,
        SET_HOLD_READY,
        LOCKAll_CALLER_LINES,
        SET_DISCONN_CALLER_LINES,
        STUDIO_NAME_INFO,
        STUDIO_SELECTION
    }
    /**
     * Adds these message type names to those inherited from MessageTypes; note that
     * OnAirAudioLines holds the text "OnAirLines", not its field name.
     */
    public static class API extends MessageTypes {
        public static final String DeviceInfo = "DeviceInfo";
        public static final String StudioSelect = "StudioSelect";
        public static final String SystemIndex = "SystemIndex";
        public static final String StudioInfo = "StudioInfo";
        public static final String OnAirAudioLines = "OnAirLines";
        public static final String LineInfo = "LineInfo";
        public static final String StudioUpdate = "StudioUpdate";
        public static final String LineUpdate = "LineUpdate";
    }
}
