/*
 * Builds a variable-length transfer command. It starts with a fixed command byte, then location,
 * caller line index, audio, studio and transfer command as one byte each, then the telephone
 * number's bytes, and ends with a zero byte. The array length is seven plus the number's byte
 * count. The constants give the command values that this class defines.
 */
package de.beltatix.phonerset.PhonelightMessages;

import de.beltatix.phonerset.CallerLine.CallerLine;

public class PhonelightTransferChannel extends PhonelightSendMessage {
    public static final byte INITIATE = 0x40;
    public static final byte RETRIEVE = 0x42;
    public static final byte TRANSFER_ATTENDED = 0x43;
    public static final byte TRANSFER_BLIND = 0x44;

    public int location;
    public CallerLine callerLine;
    public int audio;
    public int studio;
    public int transferCommand;
    public String transferTelephoneNumber;
    public PhonelightTransferChannel(int location, CallerLine callerLine, int audio, int studio, int transferCommand, String transferTelephoneNumber)
    {
        this.location = location;
        this.callerLine = callerLine;
        this.audio = audio;
        this.studio = studio;

        this.transferCommand = transferCommand;
        this.transferTelephoneNumber = transferTelephoneNumber;
    }

    @Override
    public byte[] toBytes() {
        // getBytes uses the platform default charset, and a null number throws here. For "123" the
        // array is 10 bytes long, with the digits at indexes 6 to 8 and the zero at 9; an empty
        // number gives 7 bytes with the zero at index 6.
        byte[] str_to_byte_number = transferTelephoneNumber.getBytes();
        byte[] byte_out = new byte[7 + str_to_byte_number.length];
        byte_out[0] = (byte)0x84;
        byte_out[1] = (byte)location;
        byte_out[2] = (byte)(callerLine.getLineIdx());
        byte_out[3] = (byte)audio;
        byte_out[4] = (byte)studio; // DB Studio
        byte_out[5] = (byte)transferCommand;
        System.arraycopy(str_to_byte_number, 0, byte_out, 6, str_to_byte_number.length);
        byte_out[byte_out.length -1] = (byte)0x00;
        return byte_out;
    }
}
