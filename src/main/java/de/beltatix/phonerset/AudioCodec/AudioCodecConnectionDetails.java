/*
 * Carries the audio codec's connection list as a message. decode turns a flat string array into
 * four index-numbered ip/port entries, and encode flattens the held list back into ip, port pairs
 * in list order. Two static helpers split a bracketed, comma-separated string into integers or
 * strings.
 */
package de.beltatix.phonerset.AudioCodec;

import android.util.Log;

import de.beltatix.phonerset.ControlConnection.ConnectionDetails;
import de.beltatix.phonerset.PhonelightMessages.PhonelightMessage;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class AudioCodecConnectionDetails extends PhonelightMessage{
    private static final String TAG = "AudioCodecConnectionDet";

    /**
     * Stored as passed to the constructor, not copied. encode walks it in order, so its size sets
     * the length of the encoded array.
     */
    public List<ACConnectionConfig> connections;

    public AudioCodecConnectionDetails(List<ACConnectionConfig> connections) {
        this.connections = connections;
    }

    /**
     * Strips every bracket, splits on commas and parses each piece, so "[1,2,3]" gives [1, 2, 3].
     * An unparsable piece is logged and null is returned instead of a list. That includes a piece
     * with a space, as in "[1, 2]", and the single empty piece from "".
     */
    public static List<Integer> string_to_int_list(String data) throws NumberFormatException {
        String str_list = data.replaceAll("\\[", "").replaceAll("\\]","");
        String[] split_list = str_list.split(",");
        List<Integer> _list = null;
        try {
            _list = Stream.of(split_list).map(
                    (String str) -> {
                        return Integer.parseInt(str);
                    }).
                    collect(Collectors.toList());
        } catch (NumberFormatException e) {
            Log.d (TAG, "string_to_int_list: " + e);
        }
        return _list;
    }

    /**
     * Uses the same stripping and splitting as string_to_int_list, but keeps the pieces as strings
     * with their spaces, so "[a, b]" gives ["a", " b"].
     */
    public static List<String> int_to_string_list(String data) throws NumberFormatException {
        String str_list = data.replaceAll("\\[", "").replaceAll("\\]","");
        String[] split_list = str_list.split(",");
        List<String> _list = null;
        try {
            _list = Stream.of(split_list).map(
                    (String str) -> {
                        return String.valueOf(str);
                    }).
                    collect(Collectors.toList());
        } catch (NumberFormatException e) {
            Log.d (TAG, "int_to_string_list: " + e);
        }
        return _list;
    }

    public static AudioCodecConnectionDetails decode(String[] parameter) {
        List<ACConnectionConfig> connections = new ArrayList<>();
        int num_of_parameters = 2; // ipaddress(string), port(int)
        int _nb_connections = 4;
        int connection_idx;
        // parameter[0] is skipped. Connection i reads indices 1+2i and 2+2i, so connection 3 reads 7 and 8
        // and at least nine entries are needed. Each pair is an ip address and a port, as encode
        // writes them.
        for (connection_idx = 0; connection_idx < _nb_connections; connection_idx++) {
            String ipAddress = parameter[1 + connection_idx * num_of_parameters];
            String port = parameter[2 + connection_idx * num_of_parameters];
            // The loop counter becomes each entry's index, 0 to 3. A non-numeric port throws
            // NumberFormatException out of decode.
            connections.add(new ACConnectionConfig(connection_idx,
                    new ConnectionDetails(ipAddress, Integer.parseInt(port))));
        }

        return new AudioCodecConnectionDetails(connections);
    }
    @Override
    public String[] encode() {
        ArrayList<String> parameters = new ArrayList<>();

        // Each connection adds two entries, ip then port, so four connections yield eight strings
        // with nothing before them.
        for (int connection = 0; connection<connections.size(); connection++ ) {
            parameters.add(String.valueOf(connections.get(connection).connectionDetails.ip));
            parameters.add(String.valueOf(connections.get(connection).connectionDetails.port));
        }

        return parameters.toArray(new String[0]);
    }
}
