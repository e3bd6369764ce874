// Stand-in for the desk phone's vendor device SDK (com.gs.*), written from the app's calls, not the vendor's code.
package com.gs.mpk.listener;

import com.gs.mpk.entity.MpkEntity;

/**
 * MPK status listener. Its {@link #callback} is what gets registered with
 * {@code MpkApi.addStatusListener}; the callback forwards to this listener.
 */
public class MpkStatusListener {

    /**
     * Receiver of MPK events, as registered with the MPK API.
     */
    public interface Callback {
        void onExtItemClick(MpkEntity mpkEntity);
    }

    public final Callback callback = mpkEntity -> onExtItemClick(mpkEntity);

    public MpkStatusListener() {
    }

    /**
     * Called when an MPK key is pressed. Does nothing unless overridden.
     */
    public void onExtItemClick(MpkEntity mpkEntity) {
    }
}
