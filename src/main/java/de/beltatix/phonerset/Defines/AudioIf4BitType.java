package de.beltatix.phonerset.Defines;

import java.util.Arrays;
import java.util.List;

/**
 * Codes for a 4-bit audio interface field, 0 to 15.
 */
public class AudioIf4BitType {
    public static final int AI4_XLR = 0;     // XLR1/XLR2     - BaseBoard (XLR1A/B XLR2A/B)
    public static final int AI4_AES_EBU_1 = 1;  // AES/EBU       - BaseBoard
    public static final int AI4_AES_EBU_2 = 2;  // AES/EBU       - BaseBoard2
    /**
     * The AES67 numbering runs backwards: _1 is 6 and _3 is 4. The DHD variants do the same with
     * 13 to 11.
     */
    public static final int AI4_AES67_1 = 6;    // Phonerset D/A - BaseBoard2
    public static final int AI4_AES67_2 = 5;    // Phonerset D/A - BaseBoard2
    public static final int AI4_AES67_3 = 4;    // Phonerset D/A - BaseBoard2
    public static final int AI4_XLR_2 = 7;       // XLR           - BaseBoard2
    public static final int AI4_DHD_XLR = 8;     // DHD XLR       - BaseBoard
    public static final int AI4_DHD_AES_EBU_1 = 9;   // DHD AES/EBU   - BaseBoard
    public static final int AI4_DHD_AES_EBU_2 = 10;   // DHD AES/EBU   - BaseBoard2
    public static final int AI4_DHD_AES67_1 = 13;    // DHD D/A       - BaseBoard2
    public static final int AI4_DHD_AES67_2 = 12;    // DHD D/A       - BaseBoard2
    public static final int AI4_DHD_AES67_3 = 11;    // DHD D/A       - BaseBoard2
    public static final int AI4_DHD_XLR_2 = 14;  // DHD XLR       - BaseBoard2
    /**
     * OFF and UNASSIGNED share 15, so a value of 15 cannot be told apart as one or the other.
     */
    public static final int AI4_OFF = 15;
    public static final int AI4_UNASSIGNED = 15;

    /**
     * Holds every defined code except 3. The order has no effect on find because the values are
     * unique.
     */
    public static final List<Integer> all =
            Arrays.asList(AI4_OFF, AI4_XLR, AI4_AES_EBU_1, AI4_AES_EBU_2, AI4_AES67_3, AI4_AES67_2, AI4_AES67_1, AI4_XLR_2, AI4_DHD_XLR, AI4_DHD_AES_EBU_1, AI4_DHD_AES_EBU_2, AI4_DHD_AES67_3, AI4_DHD_AES67_2, AI4_DHD_AES67_1, AI4_DHD_XLR_2);

    /**
     * Returns the value unchanged if it is a known code, otherwise AI4_OFF. For example, find(7)
     * is 7, while find(3) and find(16) are both 15.
     */
    public static final int find(int value) {
        return all.stream().filter(v -> v == value).findFirst().orElse(AI4_OFF);
    }
}
