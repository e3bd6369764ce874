/*
 * Declares a second empty final class, also without any members.
 */
package de.beltatix.phonerset.Platform;

public final /* synthetic */ class GSPlatform$$ExternalSyntheticBackport1 {
}
