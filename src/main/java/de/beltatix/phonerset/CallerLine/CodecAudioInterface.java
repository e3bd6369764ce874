/*
 * Wraps an audio interface code. The enum maps each named interface to a 4-bit value, and any code
 * the table does not know becomes UNASSIGNED.
 */
package de.beltatix.phonerset.CallerLine;

import java.io.Serializable;

public class CodecAudioInterface implements Serializable {
    public enum AudioInterface {
        ANALOGUE_1(0x0),
        AESEBU_1(0x1),
        AESEBU_2(0x2),
        AES67_3(0x4),
        AES67_2(0x5),
        AES67_1(0x6),
        ANALOGUE_2(0x7),
        DHD_ANALOGUE_1(0x8),
        DHD_AESEBU_1(0x9),
        DHD_AESEBU_2(0xA),
        DHD_AES67_3(0xB),
        DHD_AES67_2(0xC),
        DHD_AES67_1(0xD),
        DHD_ANALOGUE_2(0xE),
        UNASSIGNED(0xF);


        /**
         * A linear search over the constants. It returns null for codes that have no entry, such
         * as 0x3.
         */
        public static AudioInterface InterfaceOfValue(int v) {
            for (AudioInterface e : AudioInterface.values()) {
                if (e.value == v) return e;
            }
            return null;
        }

        public final int value;

        AudioInterface(int value) {
            this.value = value;
        }
    }

    private AudioInterface interfaceValue;

    /**
     * With no code given, the interface is UNASSIGNED.
     */
    public CodecAudioInterface() {
        interfaceValue = AudioInterface.UNASSIGNED;
    }

    public CodecAudioInterface(byte interfaceValue) {
        setInterface(interfaceValue);
    }

    public AudioInterface getInterface() {
        return interfaceValue;
    }

    /**
     * The byte widens to int with its sign, so negative bytes never match an entry and fall back
     * to UNASSIGNED, just as unknown codes like 0x3 do.
     */
    private void setInterface(byte interfaceValue) {
        AudioInterface i = AudioInterface.InterfaceOfValue(interfaceValue);
        this.interfaceValue = i != null ? i : AudioInterface.UNASSIGNED;
    }


}
