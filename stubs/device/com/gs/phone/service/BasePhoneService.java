// Stand-in for the desk phone's vendor device SDK (com.gs.*), written from the app's calls, not the vendor's code.
package com.gs.phone.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Phone service base class. A created service (from onCreate until onDestroy) gets the hook
 * events fired through {@code BaseCallApi.fireHookEvent} in {@link #onHookEvent}.
 */
public class BasePhoneService extends Service {

    private static final Set<BasePhoneService> running = new CopyOnWriteArraySet<>();

    public BasePhoneService() {
    }

    @Override
    public void onCreate() {
        super.onCreate();
        running.add(this);
    }

    @Override
    public void onDestroy() {
        running.remove(this);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Called when the handset goes off hook ({@code offhook} true) or on hook. Does nothing
     * unless overridden.
     */
    public void onHookEvent(boolean offhook) {
    }

    /**
     * Hands a hook event to every running service. Called by {@code BaseCallApi.fireHookEvent}.
     */
    public static void dispatchHookEvent(boolean offhook) {
        for (BasePhoneService service : running) {
            service.onHookEvent(offhook);
        }
    }
}
