/*
 * Holds a system index as a list of integers and prints it. The list can be given directly or
 * built by copying an int array into a new list.
 */
package de.beltatix.phonerset.PhonelightMessages;

import java.util.ArrayList;
import java.util.List;

public class SystemIndex {
    private static final String TAG = "SystemIndex";

    public List<Integer> sys_idx;

    public SystemIndex(List<Integer> system_index) {
        init(system_index);
    }

    public SystemIndex(int[] system_index) {
        List<Integer> _sys_idx = new ArrayList<>(system_index.length);
        for (int val: system_index) {
            _sys_idx.add(val);
        }
        init(_sys_idx);
    }

    private void init(List<Integer> sys_index) {
        this.sys_idx = sys_index;
    }

    @Override
    public String toString() {
        // A null list, possible when the list constructor gets null, prints a fixed placeholder
        // instead.
        if (sys_idx!=null) {
            return sys_idx.toString(); }
        else {
            return "No system idx";
        }
    }
}
