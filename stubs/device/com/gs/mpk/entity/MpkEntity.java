// Stand-in for the desk phone's vendor device SDK (com.gs.*), written from the app's calls, not the vendor's code.
package com.gs.mpk.entity;

/**
 * A multi-purpose key (MPK): its number and its mode.
 */
public class MpkEntity {

    private final String number;
    private final int mode;

    public MpkEntity(String number, int mode) {
        this.number = number;
        this.mode = mode;
    }

    public String getNumber() {
        return number;
    }

    public int getMode() {
        return mode;
    }
}
