/*
 * Callbacks for connection success, connection failure and disconnection.
 */
package de.beltatix.phonerset.service;

public interface SqlConnectionListener {
    void onConnected();
    void onConnectionError(Exception e);
    void onDisconnected();
}
