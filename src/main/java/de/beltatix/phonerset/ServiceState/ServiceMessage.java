/*
 * Empty serializable base type that declares no members.
 */
package de.beltatix.phonerset.ServiceState;

import java.io.Serializable;

public abstract class ServiceMessage implements Serializable {
}
