/*
 * Phone service on the Grandstream base service that turns hook events into app-local broadcasts:
 * going off hook sends GS_EVENT_HOOK_PICK_UP and going on hook sends GS_EVENT_HOOK_HANG_UP. The
 * EHS hook, line-state and emergency callbacks do nothing, and the emergency one returns false.
 */
package de.beltatix.phonerset;

import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.gs.phone.service.BasePhoneService;

public class GrandStreamPhoneService extends BasePhoneService {
    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return  super.onStartCommand(intent, flags, startId);
    }

    public void onEHSHookEvent(boolean offhook) {
    }

    @Override
    public void onHookEvent(boolean offhook) {
        super.onHookEvent(offhook);
        Intent intent = new Intent();
        if(offhook == true) {
            intent.setAction(PhonerCommands.GS_EVENT_HOOK_PICK_UP);
        }
        else {
            intent.setAction(PhonerCommands.GS_EVENT_HOOK_HANG_UP);
        }
        // LocalBroadcastManager delivers the broadcast only to receivers inside this app's
        // process.
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
    }

    public void onLineStateChanged(int lineId, int status) {

    }

    public boolean onEmergencyCallButtonClicked() {
        return false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
