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

    public List<ACConnectionConfig> number;

    public AudioCodecConnectionDetails(List<ACConnectionConfig> connections) {
        this.number = connections;
    }

    /**
     * Strips every bracket and splits on commas. Returns null when any element fails to parse,
     * since parseInt does not trim: "[1, 2]" fails on " 2", and "[]" fails on "".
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
     * Same splitting as string_to_int_list, but elements stay strings with their spaces kept: "[a,
     * b]" gives "a" and " b".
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
        List<ACConnectionConfig> _studio_lines = new ArrayList<>();
        int num_of_parameters = 2; // ipaddress(string), port(int)
        int _nb_studios = 4;
        int studio_idx;
        // parameter[0] is skipped. Studio i reads indices 1+2i and 2+2i, so studio 3 reads 7 and 8
        // and at least nine entries are needed. Each pair is an ip address and a port, as encode
        // writes them.
        for (studio_idx = 0; studio_idx < _nb_studios; studio_idx++) {
            String linesString = parameter[1 + studio_idx * num_of_parameters];
            String onAir1String = parameter[2 + studio_idx * num_of_parameters];
            _studio_lines.add(new ACConnectionConfig(studio_idx,
                    new ConnectionDetails(linesString, Integer.parseInt(onAir1String))));
        }

        return new AudioCodecConnectionDetails(_studio_lines);
    }
    @Override
    public String[] encode() {
        ArrayList<String> parameters = new ArrayList<>();

        // Two entries per connection, ip then port, with no leading element before the first pair.
        for (int connection = 0; connection<number.size(); connection++ ) {
            parameters.add(String.valueOf(number.get(connection).connectionDetails.ip));
            parameters.add(String.valueOf(number.get(connection).connectionDetails.port));
        }

        return parameters.toArray(new String[0]);
    }
}
