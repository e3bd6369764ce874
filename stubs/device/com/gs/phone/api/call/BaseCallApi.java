// Stand-in for the desk phone's vendor device SDK (com.gs.*), written from the app's calls, not the vendor's code.
package com.gs.phone.api.call;

import com.gs.phone.listener.CallStatusListener;
import com.gs.phone.service.BasePhoneService;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Call API. It keeps the registered status callbacks, one per name (registering a name again
 * replaces its callback). The event mask and the flag are not looked at: the only event this
 * stand-in delivers is the hook change.
 */
public final class BaseCallApi {

    private static final Map<String, CallStatusListener.Callback> listeners = new ConcurrentHashMap<>();

    private BaseCallApi() {
    }

    public static void addStatusListener(String name, CallStatusListener.Callback callback, int mask, boolean b) {
        listeners.put(name, callback);
    }

    /**
     * Host side: the handset of audio device {@code device} goes off hook ({@code offHook} true)
     * or on hook. Calls every registered callback, then onHookEvent of every running
     * BasePhoneService, on the calling thread.
     */
    public static void fireHookEvent(int device, boolean offHook) {
        for (CallStatusListener.Callback callback : listeners.values()) {
            callback.onHookEventChanged(device, offHook);
        }
        BasePhoneService.dispatchHookEvent(offHook);
    }
}
