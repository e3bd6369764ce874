/*
 * Line-state codes for transfers, using the same numbers as LineStates, except that 3 is named
 * INCOMING.
 */
package de.beltatix.phonerset.Defines;

public class TransferLineStates {

    public static final int DISCONNECTED = 0;
    public static final int CALLING = 2;
    public static final int INCOMING = 3;
    public static final int CONNECTED = 4;
    public static final int CALL_SETUP = 5;
}
