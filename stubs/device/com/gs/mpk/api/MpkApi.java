// Stand-in for the desk phone's vendor device SDK (com.gs.*), written from the app's calls, not the vendor's code.
package com.gs.mpk.api;

import com.gs.mpk.entity.MpkEntity;
import com.gs.mpk.listener.MpkStatusListener;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * MPK API. It keeps the registered callbacks, one per tag (registering a tag again replaces its
 * callback). The event mask is not looked at: the only event this stand-in delivers is the key
 * press.
 */
public final class MpkApi {

    private static final Map<String, MpkStatusListener.Callback> listeners = new ConcurrentHashMap<>();

    private MpkApi() {
    }

    public static void addStatusListener(String tag, MpkStatusListener.Callback callback, int mask) {
        listeners.put(tag, callback);
    }

    /**
     * Host side: an MPK key is pressed. Calls every registered callback on the calling thread.
     */
    public static void fireExtItemClick(MpkEntity mpkEntity) {
        for (MpkStatusListener.Callback callback : listeners.values()) {
            callback.onExtItemClick(mpkEntity);
        }
    }
}
