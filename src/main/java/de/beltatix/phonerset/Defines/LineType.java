/*
 * Two line kinds, TH and AC, each paired with a numeric id and its line-status message byte.
 */
package de.beltatix.phonerset.Defines;

public enum LineType {
    TH(0,(byte)0xC3),
    AC(1,(byte)0xC9);

    int id;
    byte statusId;


    private LineType(int id, byte statusId) {
        this.id = id;
        this.statusId = statusId;
    }

    int getId() {
        return this.id;
    }

    public boolean changed(LineType lineTypeB) {
        return this.id != lineTypeB.id || this.statusId != lineTypeB.statusId;
    }

    /**
     * The byte is sign-extended when widened, so TH yields -61, not 195 (0xC3).
     */
    public int getStatusId() {
        return this.statusId;
    }
}
