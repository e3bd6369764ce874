/*
 * Declares a third empty final class, also without members.
 */
package de.beltatix.phonerset.Platform;

public final /* synthetic */ class LcidCountryMapper$$ExternalSyntheticBackport2 {
}
