/*
 * Callback notified whenever a protocol object reports a status update.
 */
package de.beltatix.phonerset.ControlProtocol;

interface ConnectionStatusListener {
    public void updated();
}
