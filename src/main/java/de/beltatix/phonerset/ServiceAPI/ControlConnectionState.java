/*
 * Carries a connection state and an optional text message. It packages itself into an Intent whose
 * action is the connection-state type and whose STATE extra is this serializable object.
 */
package de.beltatix.phonerset.ServiceAPI;

import android.content.Intent;

public class ControlConnectionState extends Message{

    public enum STATE {
        DISCONNECTED,
        CONNECTING,
        CONNECTED,
        SYNC          ,
        SYNC_LOSS     ,
        DISCONNECTING
    }

    private STATE state;
    private String message;

    /**
     * The factory overloads default to DISCONNECTED and an empty message.
     */
    public static ControlConnectionState create() { return create(STATE.DISCONNECTED); }
    public static ControlConnectionState create(STATE state) { return create(state, ""); }
    public static ControlConnectionState create(STATE state, String message) { return new ControlConnectionState(state, message); }

    ControlConnectionState() {
        this(STATE.DISCONNECTED);
    }
    ControlConnectionState(STATE connectionState) {
        this(connectionState, "");
    }
    ControlConnectionState(STATE state, String message) {
        this.set(state, message);
    }

    @Override
    public String getAction() {
        return MessageTypes.ConnectionState;
    }

    @Override
    public Intent getIntent() {
        Intent intent = new Intent();
        intent.setAction(getAction());
        intent.putExtra("STATE", this);
        return intent;
    }

    /**
     * Setting only the state sets the message to null, not to the empty string the factories use.
     * set(String) keeps the current state and replaces only the message.
     */
    public void set(STATE state) { set(state, null); }
    public void set(String message) { set(state, message); }
    public void set(STATE state, String message) {
        this.state = state;
        this.message = message;
    }
}
