package de.beltatix.phonerset.PhonelightMessages;

import java.io.Serializable;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.List;

public abstract class PhonelightMessage implements Serializable {

    /**
     * Fills each slot of outputList with the next zero-terminated UTF-8 string, so the list's size
     * sets how many are read. Returns the bytes consumed including terminators: "ab\0\0" for two
     * slots gives "ab", "" and 4. The buffer must be array-backed.
     */
    protected static int readStrings(ByteBuffer msg, int initialByteOffset, List<String> outputList) {
        int idx = initialByteOffset;
        int curByteOffset = 0;
        short byteCount;
        int max = msg.limit() - 1;
        byte[] msg_bytes = msg.array();

        // read zero-terminated UTF-8 strings from message
        for (int i = 0; i < outputList.size(); i++) {
            byteCount = 0;
            while (idx < max && msg.get(idx) != 0){ // terminate on zero byte or end of message
                byteCount++;
                idx++;
            }
            idx++;
            String string = "";
            if (byteCount > 0) {
                string = new String(msg_bytes, initialByteOffset, byteCount, StandardCharsets.UTF_8);
            }

            outputList.set(i, string);
            curByteOffset += byteCount + 1;
            initialByteOffset += byteCount + 1;
        }
        return curByteOffset;
    }
}
