/*
 * Two callbacks that SqlConnectionMonitor's polling thread invokes when the connection state
 * changes.
 */
package de.beltatix.phonerset.sqlclient;

/**
 * Listener für Verbindungsstatus-Änderungen.
 */
public interface SqlConnectionListener {
    void onConnected();
    void onDisconnected();
}
