/*
 * Base thread type for a device connection: connect, close, send and terminate do nothing here and
 * return fixed values (1, 1 and false), so real traffic depends on subclasses overriding them. It
 * holds the connection details, the current studio index, an alive-timer interval and a list of
 * managed AC connection indices. logout wraps a logout payload in a Message and passes it to send.
 * update calls every registered listener in the order they were added.
 */
package de.beltatix.phonerset.ControlProtocol;

import android.os.Message;

import de.beltatix.phonerset.ControlConnection.ConnectionDetails;
import de.beltatix.phonerset.PhonelightMessages.PhonelightLogout;
import de.beltatix.phonerset.PhonerCommands;
import de.beltatix.phonerset.ServiceAPI.ControlConnectionState;

import java.util.ArrayList;
import java.util.List;

/*
 * Basisklasse für Protokoll-Handling
 */
public class ControlProtocol extends Thread {

    protected ControlConnectionState connectionState;
    protected int softwareApplication;
    protected int location;
    protected int index;
    public ConnectionDetails connectionDetails;
    public int currentStudioIdx = 0;
    public int aliveTimerInterval = 0;
    private final List<ConnectionStatusListener> listeners = new ArrayList<>();
    /**
     * addManagedACConnectionIdx keeps this list free of duplicates, but the list is public, so
     * adding to it directly skips that check.
     */
    public List<Integer> managedACConnectionIdx = new ArrayList<>();

    public int getSoftwareApplication() {
        return softwareApplication;
    }

    public int getLocation() {
        return location;
    }

    public void addListener(ConnectionStatusListener toAdd) {
        listeners.add(toAdd);
    }

    /**
     * Uses the string form of the connection details as the key, so connectionDetails must be set
     * first or this throws NullPointerException.
     */
    public String getHash(){
        return connectionDetails.toString();
    }

    public int getIndex() {
        return index;
    }

    public void addManagedACConnectionIdx(int acConnectionIdx) {
        if(!managedACConnectionIdx.contains(acConnectionIdx)) {
            managedACConnectionIdx.add(acConnectionIdx);
        }
    }

    public int close(boolean reconnect) {
        return (1);
    }

    public void terminate() {
    }

    public int connect() {
        return (1);
    }

    /**
     * This overloads Object.equals rather than overriding it, and matches on IP string and port
     * only.
     */
    public boolean equals(ConnectionDetails connectionDetails) {
        return (this.connectionDetails.ip.equals(connectionDetails.ip) && this.connectionDetails.port == connectionDetails.port);
    }

    public void logout() {
        PhonelightLogout phonelightLogout = new PhonelightLogout();
        Message message = Message.obtain();
        // The message type is the ordinal of SET_LOGOUT, so reordering that enum changes the type
        // that receivers see.
        message.what = PhonerCommands.ACTIONS.SET_LOGOUT.ordinal();
        message.obj = phonelightLogout;
        send(message);
    }

    public boolean send(Message message) {
        return(false);
    }

    public void setCurrentStudioIdx(int newStudioIdx) {
        currentStudioIdx =  newStudioIdx;
    }

    public void setAliveTimer(int aliveTimerInterval) {
        this.aliveTimerInterval = aliveTimerInterval;
    }


    public void update() {
        for(ConnectionStatusListener csl : listeners) {
            csl.updated();
        }
    }



}
