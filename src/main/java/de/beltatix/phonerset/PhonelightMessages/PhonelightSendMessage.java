/*
 * Base for outgoing messages; each subclass produces its wire bytes through toBytes.
 */
package de.beltatix.phonerset.PhonelightMessages;

public abstract class PhonelightSendMessage extends PhonelightMessage {
    abstract public byte[] toBytes();
}
