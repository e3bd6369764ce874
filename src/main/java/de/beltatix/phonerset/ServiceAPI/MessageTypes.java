/*
 * Holds package-private action strings that messages use as Intent actions.
 */
package de.beltatix.phonerset.ServiceAPI;

public abstract class MessageTypes {
    final static String ConnectionState    = "CONNECTION_STATE";
}
