/*
 * Pairs a fixed index with a replaceable ConnectionDetails reference; toString prints both, for
 * example "ACConnectionConfig #2: " followed by the details' own text.
 */
package de.beltatix.phonerset.AudioCodec;

import androidx.annotation.NonNull;

import de.beltatix.phonerset.ControlConnection.ConnectionDetails;

public class ACConnectionConfig {
    private static final String TAG = "ACConnectionConfig";

    private final int index;
    public ConnectionDetails connectionDetails;

    public ACConnectionConfig(int idx, ConnectionDetails connectionDetails) {
        this.index = idx;
        this.connectionDetails = connectionDetails;
    }

    public int getIndex() {
        return index;
    }

    @NonNull
    @Override
    public String toString() {
        return "ACConnectionConfig #" + index + ": " + this.connectionDetails;
    }
}
