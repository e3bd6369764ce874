/*
 * Integer line-state codes. INCOMING groups RINGING (3) and RINGING_SETUP (12), OUTGOING groups
 * CALLING (2) and CALL_SETUP (5), and CONNECTED and DISCONNECTED are in neither group.
 */
package de.beltatix.phonerset.Defines;

import java.util.Arrays;
import java.util.List;

public class LineStates {

    public static final List<Integer> INCOMING = Arrays.asList(3, 12);

    public static final List<Integer> OUTGOING = Arrays.asList(2, 5);

    public static final int DISCONNECTED = 0;
    public static final int CALLING = 2;
    public static final int RINGING = 3;
    public static final int CONNECTED = 4;
    public static final int CALL_SETUP = 5;
    public static final int RINGING_SETUP = 12;
}
