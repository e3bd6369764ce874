package de.beltatix.phonerset.ControlConnection;

/**
 * G.711 mu-law encoder: each 16-bit little-endian PCM sample becomes one byte.
 */
public class G711UCodec {

    private static final int BIAS = 0x84;
    private static final int CLIP = 32635;

    /**
     * Encodes lengthBytes bytes of pcm16le from offset into out and returns the number of bytes
     * written, one per whole sample. A trailing odd byte is ignored, and a length of 0 or less
     * writes nothing.
     */
    public int encode(byte[] pcm16le, int offset, int lengthBytes, byte[] out) {
        int written = 0;
        for (int i = 0; i + 1 < lengthBytes; i += 2) {
            int sample = (short) ((pcm16le[offset + i] & 0xFF) | (pcm16le[offset + i + 1] << 8));
            out[written++] = linearToUlaw(sample);
        }
        return written;
    }

    private static byte linearToUlaw(int sample) {
        int sign = (sample >> 8) & 0x80;
        if (sign != 0) {
            sample = -sample;
        }
        if (sample > CLIP) {
            sample = CLIP;
        }
        sample += BIAS;
        // The segment is the position of the highest set bit from bit 7 to bit 14.
        int exponent = 7;
        for (int mask = 0x4000; (sample & mask) == 0 && exponent > 0; mask >>= 1) {
            exponent--;
        }
        int mantissa = (sample >> (exponent + 3)) & 0x0F;
        return (byte) ~(sign | (exponent << 4) | mantissa);
    }
}
