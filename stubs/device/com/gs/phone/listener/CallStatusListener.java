// Stand-in for the desk phone's vendor device SDK (com.gs.*), written from the app's calls, not the vendor's code.
package com.gs.phone.listener;

/**
 * Call status listener. Its {@link #callback} is what gets registered with
 * {@code BaseCallApi.addStatusListener}; the callback forwards to this listener.
 */
public class CallStatusListener {

    /**
     * Receiver of call status events, as registered with the call API.
     */
    public interface Callback {
        void onHookEventChanged(int device, boolean isOffHook);
    }

    public final Callback callback = (device, isOffHook) -> onHookEventChanged(device, isOffHook);

    public CallStatusListener() {
    }

    /**
     * Called when the handset goes on or off hook. Does nothing unless overridden.
     */
    public void onHookEventChanged(int device, boolean isOffHook) {
    }
}
